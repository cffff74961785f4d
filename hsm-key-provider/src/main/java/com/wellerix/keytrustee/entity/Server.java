package com.wellerix.keytrustee.entity;

import com.wellerix.keytrustee.dao.ClouderaKMSDao;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Version;
import javax.jdo.annotations.VersionStrategy;
import javax.xml.bind.annotation.XmlRootElement;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

/**
 * Rows are versioned with an incrementing number in the locking_version column, and instances may
 * be cached by the JDO layer.
 */
@PersistenceCapable(table = "server")
@Cacheable(value = "true")
@Version(strategy = VersionStrategy.VERSION_NUMBER, column = "locking_version")
@XmlRootElement
public class Server implements Serializable, Persistable {

  private static final long serialVersionUID = 1L;

  /**
   * Inverse side of the servers relation in DepositGroup; this is field index 4 in the tables
   * below.
   */
  @Persistent(mappedBy = "servers")
  protected  DepositGroup group;

  /**
   * Single-field primary key; dnNewObjectIdInstance wraps it in a StringId, and
   * dnCopyKeyFieldsFromObjectId reads it back out.
   */
  @PrimaryKey
  @Column(name = "uuid")
  protected  String uuid;

  /**
   * The name argument goes into hostname, and state is stored as its int value, so a null state
   * throws NullPointerException. createTime is set by its field initializer before this body runs.
   */
  public Server(String uuid, String name, String port, ServerState state) {
    super();
    this.uuid = uuid;
    this.hostname = name;
    this.port = port;
    this.state = state.getValue();
  }

  /**
   * dnNewInstance and the static registration block use this constructor; it assigns a fresh uuid
   * from the DAO, which dnNewInstance(sm, obj) then overwrites with the key from the object id.
   */
  public Server() {
    super();
    this.uuid = ClouderaKMSDao.genUuid();
  }

  public DepositGroup getGroup() {
    return dnGetgroup(this);
  }

  public void setGroup(DepositGroup group) {
    dnSetgroup(this, group);
  }

  public String getUuid() {
    return dnGetuuid(this);
  }

  public void setUuid(String uuid) {
    dnSetuuid(this, uuid);
  }

  public Date getCreateTime() {
    return dnGetcreateTime(this);
  }

  public void setCreateTime(Date createTime) {
    dnSetcreateTime(this, createTime);
  }

  public String getHostname() {
    return dnGethostname(this);
  }

  public void setDepositSeq(Long seq) {
    dnSetdepositSeq(this, seq);
  }

  public Long getDepositSeq() {
    return dnGetdepositSeq(this);
  }

  public Date getExpirationTime() {
    return dnGetexpirationTime(this);
  }

  public void setExpirationTime(Date expirationTime) {
    dnSetexpirationTime(this, expirationTime);
  }

  /**
   * Throws RuntimeException if the stored int is not -1, 0 or 2; for example, a row holding state
   * 1 fails here.
   */
  public ServerState getState() {
    return ServerState.convert(dnGetstate(this));
  }

  /**
   * A null state throws NullPointerException before anything is written.
   */
  public void setState(ServerState state) {
    dnSetstate(this, state.getValue());
  }

  public String getPort() {
    return dnGetport(this);
  }

  public void setPort(String port) {
    dnSetport(this, port);
  }

  public void setHostname(String hostname) {
    dnSethostname(this, hostname);
  }

  public String getDescription() {
    return dnGetdescription(this);
  }

  public void setDescription(String description) {
    dnSetdescription(this, description);
  }

  @Column(name = "creation")
  protected Date createTime = new Date();

  @Column(name = "expiration")
  protected Date expirationTime;

  @Column(name = "state")
  protected int state;

  @Column(name = "hostname")
  protected String hostname;

  @Column(name = "port")
  protected String port;

  /**
   * The description property is persisted in the fingerprint column.
   */
  @Column(name = "fingerprint")
  protected String description;

  @Column(name = "deposit_seq")
  protected Long depositSeq;

  @Column(name = "status_change_seq")
  protected Long statusChangeSeq;

  /**
   * Only a stored value of -1 (DEACTIVATED) makes this false; NORMAL and SELF both count as
   * active.
   */
  public boolean isActive() {
    return ServerState.isActive(ServerState.convert(dnGetstate(this)));
  }

  public boolean isSelf() {
    return ServerState.isSelf(ServerState.convert(dnGetstate(this)));
  }

  public Long getStatusChangeSeq() {
    return dnGetstatusChangeSeq(this);
  }

  public void setStatusChangeSeq(Long statusChangeSeq) {
    dnSetstatusChangeSeq(this, statusChangeSeq);
  }

  /**
   * The StateManager calls this to load the primary key from an object id: the StringId's key is
   * handed to the consumer as field 9 (uuid). A null consumer or any other id type throws.
   */
  @Override
  public void dnCopyKeyFieldsFromObjectId(
      Persistable.ObjectIdFieldConsumer fc, Object oid) {
    if (fc == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (!(oid instanceof org.datanucleus.identity.StringId)) {
      throw new ClassCastException(
          "oid is not instanceof org.datanucleus.identity.StringId");
    }
    org.datanucleus.identity.StringId o = (org.datanucleus.identity.StringId) oid;
    fc.storeStringField(9, o.getKey());
  }

  /**
   * Sets uuid directly, bypassing dnSetuuid, so no change is reported. A null oid fails the
   * instanceof test and throws ClassCastException.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    if (!(oid instanceof org.datanucleus.identity.StringId)) {
      throw new ClassCastException("key class is not org.datanucleus.identity.StringId or null");
    }
    org.datanucleus.identity.StringId o = (org.datanucleus.identity.StringId) oid;
    this.uuid = o.getKey();
  }

  /**
   * With single-field identity, keys flow only from the object id into the fields, so both
   * overloads of this method throw.
   */
  @Override
  public void dnCopyKeyFieldsToObjectId(Object oid) {
    throw new JDOFatalInternalException(
        "It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(
      Persistable.ObjectIdFieldSupplier fs, Object paramObject) {
    throw new JDOFatalInternalException(
        "It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
   * Object id and version come from the StateManager; an instance with no StateManager attached
   * returns null.
   */
  @Override
  public final Object dnGetObjectId() {
    if (this.dnStateManager != null) {
      return this.dnStateManager.getObjectId(this);
    }
    return null;
  }

  @Override
  public final Object dnGetVersion() {
    if (this.dnStateManager != null) {
      return this.dnStateManager.getVersion(this);
    }
    return null;
  }

  /**
   * Gives the StateManager a chance to prepare the fields before default serialization;
   * writeObject calls it.
   */
  protected final void dnPreSerialize() {
    if (this.dnStateManager != null) {
      this.dnStateManager.preSerialize(this);
    }
  }

  @Override
  public final ExecutionContextReference dnGetExecutionContext() {
    return this.dnStateManager != null ? this.dnStateManager
        .getExecutionContext(this) : null;
  }

  @Override
  public final java.lang.Object dnGetTransactionalObjectId() {
    return this.dnStateManager != null ? this.dnStateManager
        .getTransactionalObjectId(this) : null;
  }

  /**
   * These status checks all report false when no StateManager is attached.
   */
  @Override
  public final boolean dnIsDeleted() {
    return this.dnStateManager != null ? this.dnStateManager.isDeleted(this)
        : false;
  }

  @Override
  public final boolean dnIsDirty() {
    if (this.dnStateManager != null) {
      return this.dnStateManager.isDirty(this);
    }
    return false;
  }

  @Override
  public final boolean dnIsNew() {
    return this.dnStateManager != null ? this.dnStateManager.isNew(this)
        : false;
  }

  @Override
  public final boolean dnIsPersistent() {
    return this.dnStateManager != null ? this.dnStateManager
        .isPersistent(this) : false;
  }

  @Override
  public final boolean dnIsTransactional() {
    return this.dnStateManager != null ? this.dnStateManager
        .isTransactional(this) : false;
  }

  /**
   * Does nothing without a StateManager, so changes to an unmanaged instance are not tracked.
   */
  @Override
  public void dnMakeDirty(String fieldName) {
    if (this.dnStateManager != null) {
      this.dnStateManager.makeDirty(this, fieldName);
    }
  }

  /**
   * Builds the id from the raw uuid field, not through dnGetuuid.
   */
  @Override
  public Object dnNewObjectIdInstance() {
    return new org.datanucleus.identity.StringId(this.getClass(), this.uuid);
  }

  /**
   * A null key is rejected; otherwise the key is cast to String and wrapped in a StringId for this
   * class.
   */
  @Override
  public Object dnNewObjectIdInstance(Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    if (!(key instanceof String)) {
      return new org.datanucleus.identity.StringId(this.getClass(), (String) key);
    } else {
      return new org.datanucleus.identity.StringId(this.getClass(), (String) key);
    }
  }

  /**
   * Hands the listed fields to the StateManager one at a time, from the last array element down to
   * the first; an empty array does nothing.
   */
  @Override
  public final void dnProvideFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argment is null");
    }
    int i = indices.length - 1;
    if (i >= 0) {
      do {
        dnProvideField(indices[i]);
      } while (--i >= 0);
    }
  }

  /**
   * Asks the StateManager for a new value for each listed field, in array order; an empty array
   * does nothing.
   */
  @Override
  public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    int i = 0, count = indices.length;
    if (count > 0) {
      do {
        dnReplaceField(indices[i]);
      } while (++i < count);
    }
  }

  /**
   * Refreshes dnFlags from the StateManager; the accessor helpers check dnFlags to decide whether
   * to go through it.
   */
  @Override
  public final void dnReplaceFlags() {
    if (this.dnStateManager != null) {
      this.dnFlags = this.dnStateManager.replacingFlags(this);
    }
  }

  /**
   * Synchronized so that concurrent attaches cannot interleave. On the first attach, the new
   * StateManager is checked for authorization and dnFlags is set to 1 so the accessors route
   * through it; on later calls, the current StateManager returns the replacement.
   */
  @Override
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
    } else {
      EnhancementHelper.checkAuthorizedStateManager(sm);
      this.dnStateManager = sm;
      this.dnFlags = 1;
    }
  }

  @Override
  public boolean dnIsDetached() {
    return false;
  }

  /**
   * Creates a managed instance for sm by setting dnFlags to 1 and the StateManager directly,
   * without the authorization check in dnReplaceStateManager.
   */
  @Override
  public Persistable dnNewInstance(StateManager sm) {
    Server result = new Server();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  /**
   * Same as above, then overwrites the uuid produced by the constructor with the key from obj,
   * which must be a StringId.
   */
  @Override
  public Persistable dnNewInstance(StateManager sm, Object obj) {
    Server result = new Server();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  /**
   * Loads one field from the StateManager by index and writes the raw field with no change
   * tracking. Strings and the int state use typed calls; other fields use replacingObjectField
   * with a cast. Any index outside 0 to 9 throws.
   */
  @Override
  public void dnReplaceField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        this.createTime = (java.util.Date) this.dnStateManager.replacingObjectField(this,
            index);
        break;
      case 1:
        this.depositSeq = (java.lang.Long) this.dnStateManager.replacingObjectField(this,
            index);
        break;
      case 2:
        this.description = this.dnStateManager.replacingStringField(this, index);
        break;
      case 3:
        this.expirationTime = (java.util.Date) this.dnStateManager.replacingObjectField(this,
            index);
        break;
      case 4:
        this.group = (com.wellerix.keytrustee.entity.DepositGroup) this.dnStateManager
            .replacingObjectField(this, index);
        break;
      case 5:
        this.hostname = this.dnStateManager.replacingStringField(this, index);
        break;
      case 6:
        this.port = this.dnStateManager.replacingStringField(this, index);
        break;
      case 7:
        this.state = this.dnStateManager.replacingIntField(this, index);
        break;
      case 8:
        this.statusChangeSeq = (java.lang.Long) this.dnStateManager.replacingObjectField(this,
            index);
        break;
      case 9:
        this.uuid = this.dnStateManager.replacingStringField(this, index);
        break;
      default:
        throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
    }
  }

  /**
   * Reverse of dnReplaceField: reports the raw value of the indexed field to the StateManager.
   */
  @Override
  public void dnProvideField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        this.dnStateManager.providedObjectField(this, index, this.createTime);
        break;
      case 1:
        this.dnStateManager.providedObjectField(this, index, this.depositSeq);
        break;
      case 2:
        this.dnStateManager.providedStringField(this, index, this.description);
        break;
      case 3:
        this.dnStateManager.providedObjectField(this, index, this.expirationTime);
        break;
      case 4:
        this.dnStateManager.providedObjectField(this, index, this.group);
        break;
      case 5:
        this.dnStateManager.providedStringField(this, index, this.hostname);
        break;
      case 6:
        this.dnStateManager.providedStringField(this, index, this.port);
        break;
      case 7:
        this.dnStateManager.providedIntField(this, index, this.state);
        break;
      case 8:
        this.dnStateManager.providedObjectField(this, index, this.statusChangeSeq);
        break;
      case 9:
        this.dnStateManager.providedStringField(this, index, this.uuid);
        break;
      default:
        throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
    }
  }

  /**
   * Copies one raw field from obj without involving the StateManager, using the same index order.
   */
  protected final void dnCopyField(Server obj, int index) {
    switch (index) {
      case 0:
        this.createTime = obj.createTime;
        break;
      case 1:
        this.depositSeq = obj.depositSeq;
        break;
      case 2:
        this.description = obj.description;
        break;
      case 3:
        this.expirationTime = obj.expirationTime;
        break;
      case 4:
        this.group = obj.group;
        break;
      case 5:
        this.hostname = obj.hostname;
        break;
      case 6:
        this.port = obj.port;
        break;
      case 7:
        this.state = obj.state;
        break;
      case 8:
        this.statusChangeSeq = obj.statusChangeSeq;
        break;
      case 9:
        this.uuid = obj.uuid;
        break;
      default:
        throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
    }
  }

  /**
   * Copies the listed fields from another Server under the same StateManager, last index first.
   * Null indices throw IllegalStateException, and a non-Server obj or a different StateManager
   * throws IllegalArgumentException.
   */
  @Override
  public void dnCopyFields(Object obj, int[] indices) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (indices == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof Server)) {
      throw new IllegalArgumentException(
          "object is not an object of type com.wellerix.keytrustee.entity.Server");
    }
    Server other = (Server) obj;
    if (this.dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    int i = indices.length - 1;
    if (i >= 0) {
      do {
        dnCopyField(other, indices[i]);
      } while (--i >= 0);
    }
  }

  /**
   * Field names by index; they are registered with EnhancementHelper in the static block, so their
   * order must match the switch cases.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();

  private static final String[] __dnFieldNamesInit() {
    return new String[] { "createTime", "depositSeq", "description", "expirationTime",
        "group", "hostname", "port", "state", "statusChangeSeq", "uuid" };
  }

  /**
   * Field types in the same index order; state is the only primitive.
   */
  private static final Class[] dnFieldTypes = __dnFieldTypesInit();

  private static final Class[] __dnFieldTypesInit() {
    return new Class[] { ___dn$loadClass("java.util.Date"),
        ___dn$loadClass("java.lang.Long"), ___dn$loadClass("java.lang.String"),
        ___dn$loadClass("java.util.Date"),
        ___dn$loadClass("com.wellerix.keytrustee.entity.DepositGroup"),
        ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"),
        int.class, ___dn$loadClass("java.lang.Long"),
        ___dn$loadClass("java.lang.String") };
  }

  /**
   * Per-field flags in the same index order, registered together with the names and types.
   */
  private static final byte[] dnFieldFlags = __dnFieldFlagsInit();

  private static final byte[] __dnFieldFlagsInit() {
    return new byte[] { 21, 21, 21, 21, 26, 21, 21, 21, 21, 24 };
  }

  protected static int __dnGetInheritedFieldCount() {
    return 0;
  }

  /**
   * Ten managed fields and none inherited; this count must equal the length of each table.
   */
  protected static int dnGetManagedFieldCount() {
    return 10;
  }

  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  private static Class __dnPersistableSuperclassInit() {
    return null;
  }

  private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();

  /**
   * Null while the instance is unmanaged; marked transient so it is not serialized.
   */
  protected transient StateManager dnStateManager;

  /**
   * At 0 the accessors use the raw fields. It becomes 1 when a StateManager first attaches and is
   * otherwise taken from replacingFlags.
   */
  protected transient byte dnFlags;

  /**
   * Converts a missing class into NoClassDefFoundError, so the static tables can be built inside
   * field initializers.
   */
  public static java.lang.Class ___dn$loadClass(String className) {
    try {
      return java.lang.Class.forName(className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }

  static {
    // Registers the field metadata and a prototype instance when the class loads; the new Server()
    // here runs the no-arg constructor, so genUuid is called once during class initialization.
    EnhancementHelper.registerClass(___dn$loadClass("com.wellerix.keytrustee.entity.Server"),
        dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass,
        new Server());
  }

  /**
   * The clone is cut off from any StateManager and its flags are reset to 0, so accessors on it
   * work on the raw fields.
   */
  private Object dnSuperClone() throws java.lang.CloneNotSupportedException {
    Server o = (Server) super.clone();
    o.dnFlags = 0;
    o.dnStateManager = null;
    return o;
  }

  /**
   * Runs dnPreSerialize before default serialization; dnStateManager and dnFlags are transient and
   * are not written.
   */
  private void writeObject(java.io.ObjectOutputStream out)
      throws java.io.IOException {
    dnPreSerialize();
    out.defaultWriteObject();
  }

  /**
   * Pattern for the getters below: the value is read through the StateManager only when flags are
   * set, a StateManager is attached and the field is not yet loaded; otherwise the raw field is
   * returned.
   */
  protected static java.util.Date dnGetcreateTime(Server objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 0)) {
      return (java.util.Date) objPC.dnStateManager.getObjectField(objPC, 0,
          objPC.createTime);
    }
    return objPC.createTime;
  }

  /**
   * Pattern for the setters below: assign directly when unmanaged or when flags are 0; otherwise
   * pass the old and new values to the StateManager, which applies the write.
   */
  protected static void dnSetcreateTime(Server objPC, java.util.Date val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.createTime = val;
      return;
    }
    objPC.dnStateManager.setObjectField(objPC, 0, objPC.createTime, val);
  }

  protected static java.lang.Long dnGetdepositSeq(Server objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 1)) {
      return (java.lang.Long) objPC.dnStateManager.getObjectField(objPC, 1,
          objPC.depositSeq);
    }
    return objPC.depositSeq;
  }

  protected static void dnSetdepositSeq(Server objPC, java.lang.Long val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.depositSeq = val;
      return;
    }
    objPC.dnStateManager.setObjectField(objPC, 1, objPC.depositSeq, val);
  }

  protected static java.lang.String dnGetdescription(Server objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 2)) {
      return objPC.dnStateManager.getStringField(objPC, 2,
          objPC.description);
    }
    return objPC.description;
  }

  protected static void dnSetdescription(Server objPC,
      java.lang.String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.description = val;
      return;
    }
    objPC.dnStateManager.setStringField(objPC, 2, objPC.description, val);
  }

  protected static java.util.Date dnGetexpirationTime(Server objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 3)) {
      return (java.util.Date) objPC.dnStateManager.getObjectField(objPC, 3,
          objPC.expirationTime);
    }
    return objPC.expirationTime;
  }

  protected static void dnSetexpirationTime(Server objPC, java.util.Date val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.expirationTime = val;
      return;
    }
    objPC.dnStateManager.setObjectField(objPC, 3, objPC.expirationTime, val);
  }

  /**
   * Unlike the other fields, group ignores dnFlags and checks only for an attached StateManager
   * and the field's load state.
   */
  protected static com.wellerix.keytrustee.entity.DepositGroup dnGetgroup(
      Server objPC) {
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 4)) {
      return (com.wellerix.keytrustee.entity.DepositGroup) objPC.dnStateManager
          .getObjectField(objPC, 4, objPC.group);
    }
    return objPC.group;
  }

  /**
   * The setter also skips the dnFlags test; any attached StateManager receives the change.
   */
  protected static void dnSetgroup(Server objPC,
      com.wellerix.keytrustee.entity.DepositGroup val) {
    if (objPC.dnStateManager == null) {
      objPC.group = val;
      return;
    }
    objPC.dnStateManager.setObjectField(objPC, 4, objPC.group, val);
  }

  protected static java.lang.String dnGethostname(Server objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 5)) {
      return objPC.dnStateManager.getStringField(objPC, 5,
          objPC.hostname);
    }
    return objPC.hostname;
  }

  protected static void dnSethostname(Server objPC, java.lang.String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.hostname = val;
      return;
    }
    objPC.dnStateManager.setStringField(objPC, 5, objPC.hostname, val);
  }

  protected static java.lang.String dnGetport(Server objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 6)) {
      return objPC.dnStateManager.getStringField(objPC, 6,
          objPC.port);
    }
    return objPC.port;
  }

  protected static void dnSetport(Server objPC, java.lang.String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.port = val;
      return;
    }
    objPC.dnStateManager.setStringField(objPC, 6, objPC.port, val);
  }

  protected static int dnGetstate(Server objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 7)) {
      return objPC.dnStateManager.getIntField(objPC, 7,
          objPC.state);
    }
    return objPC.state;
  }

  protected static void dnSetstate(Server objPC, int val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.state = val;
      return;
    }
    objPC.dnStateManager.setIntField(objPC, 7, objPC.state, val);
  }

  protected static java.lang.Long dnGetstatusChangeSeq(Server objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 8)) {
      return (java.lang.Long) objPC.dnStateManager.getObjectField(objPC, 8,
          objPC.statusChangeSeq);
    }
    return objPC.statusChangeSeq;
  }

  protected static void dnSetstatusChangeSeq(Server objPC,
      java.lang.Long val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.statusChangeSeq = val;
      return;
    }
    objPC.dnStateManager.setObjectField(objPC, 8, objPC.statusChangeSeq, val);
  }

  /**
   * Always returns the raw uuid field, with no StateManager lookup.
   */
  protected static java.lang.String dnGetuuid(Server objPC) {
    return objPC.uuid;
  }

  /**
   * As with group, only the StateManager check applies; when one is attached, the key change is
   * passed to it.
   */
  protected static void dnSetuuid(Server objPC, java.lang.String val) {
    if (objPC.dnStateManager == null) {
      objPC.uuid = val;
      return;
    }
    objPC.dnStateManager.setStringField(objPC, 9, objPC.uuid, val);
  }
}
