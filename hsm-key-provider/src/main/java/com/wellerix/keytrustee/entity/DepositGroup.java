/*
 * Persists a named group that links a set of servers, the deposits that point back to it, an
 * ordered list of key/value attributes and an optional metadata blob, with a generated uuid as
 * primary key and a version-number column for optimistic locking. Public getters and setters never
 * touch fields directly; they call static dn accessors, which use the field itself while no state
 * manager is attached and otherwise go through the attached DataNucleus StateManager so it can
 * load values lazily and track changes. The other dn methods implement the Persistable contract: a
 * state manager attaches through dnReplaceStateManager, then pulls and pushes field values by
 * index 0 to 8, in the alphabetical order set in __dnFieldNamesInit. The static initializer
 * registers the names, types and flags with EnhancementHelper, and JAXB can marshal the object as
 * a root XML element.
 */
package com.wellerix.keytrustee.entity;

import com.wellerix.keytrustee.dao.ClouderaKMSDao;
import com.wellerix.keytrustee.dao.DaoInterface;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.Element;
import javax.jdo.annotations.Join;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Unique;
import javax.jdo.annotations.Version;
import javax.jdo.annotations.VersionStrategy;
import javax.xml.bind.annotation.XmlRootElement;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.StringId;

/*
 * DepositGroup Entity. A mapping of Deposits and Servers.
 */
@PersistenceCapable(table="depositgroup")
@Version(strategy=VersionStrategy.VERSION_NUMBER, column="locking_version")
@XmlRootElement
public class DepositGroup implements Serializable, DaoInterface, Persistable
{
    /**
     * The state manager and flags are transient, so Java serialization writes only the nine
     * persistent field values.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every instance gets a fresh uuid here, including the prototype built in the static
     * initializer and the instances made by dnNewInstance; for a loaded object dnNewInstance(sm,
     * obj) then overwrites it with the stored key.
     */
    public DepositGroup()
    {
        uuid = ClouderaKMSDao.genUuid();
    }

    /**
     * Chains to the no-argument constructor first so a uuid is assigned before the name; the name
     * column is unique, so storing two groups with the same name fails in the datastore.
     */
    public DepositGroup(String name) {
        this();
        this.name = name;
    }

    /**
     * Many-to-many link: rows in groups_servers pair this group's uuid with each server's uuid. It
     * starts as an empty set rather than null.
     */
    @Persistent(table = "groups_servers")
    @Join(column = "group_uuid")
    @Element(column = "server_uuid")
    protected Set<Server> servers = new HashSet<Server>();

    // Mapped by "group" field in Deposit entity
    @Persistent(mappedBy = "group")
    Set<Deposit> deposits;

    /**
     * Ordered list stored through a join; the dependent element mapping makes these attribute
     * objects owned by the group under JDO rules, and setAttributes(Map) swaps in a whole new list
     * rather than merging.
     */
    @Join (column = "depositgroup_id_oid")
    @Element (column = "depositgroup_attr_id_eid", dependent="true")
    protected List<DepositGroupAttribute> attributes = new ArrayList<DepositGroupAttribute>();

    /**
     * Single reference stored as the MetaBlob's id in metablob_id; null until set.
     */
    @Column (name = "metablob_id")
    protected MetaBlob metaBlob;

    /**
     * Primary key, and also the key that dnNewObjectIdInstance wraps in a StringId, so it must be
     * set before the object is stored.
     */
    @PrimaryKey
    @Column(name="uuid")
    protected String uuid;

    /**
     * Defaults to the moment the Java object is built, not the moment it is first stored.
     */
    @Column(name="creation")
    protected Date createTime = new Date();

    @Column(name="expiration")
    protected Date expirationTime;

    /**
     * Starts at 0; this class gives no meaning to any other value.
     */
    @Column(name="state")
    protected int state = 0;

    @Unique
    @Column(name="name")
    protected String name;

    public MetaBlob getMetaBlob() {
        return dnGetmetaBlob(this);
    }

    public void setMetaBlob(MetaBlob metaBlob) {
        dnSetmetaBlob(this, metaBlob);
    }

    public Set<Server> getServers() {
        return dnGetservers(this);
    }

    public void setServers(Set<Server> servers) {
        dnSetservers(this, servers);
    }

    public Set<Deposit> getDeposits() {
        return dnGetdeposits(this);
    }

    public void setDeposits(Set<Deposit> deposits) {
        dnSetdeposits(this, deposits);
    }

    public List<DepositGroupAttribute> getAttributes() {
        return dnGetattributes(this);
    }

    public void setAttributes(List<DepositGroupAttribute> attributes) {
        dnSetattributes(this, attributes);
    }

    /**
     * Builds one DepositGroupAttribute for each map entry, in the map's iteration order, then
     * replaces the whole list through dnSetattributes so an attached state manager sees the
     * change. Example: {"a":"1","b":"2"} yields two attributes and drops all earlier ones; an
     * empty map gives an empty list, and a null map throws NullPointerException at keySet().
     */
    public void setAttributes(Map<String, String> map) {
        List<DepositGroupAttribute> newAttributes = new ArrayList<DepositGroupAttribute>();
        Set<String> mapKeys = map.keySet();
        for (String mapKey : mapKeys) {
            DepositGroupAttribute depositGroupAttribute =
                    new DepositGroupAttribute(mapKey, map.get(mapKey));
            newAttributes.add(depositGroupAttribute);
        }
        dnSetattributes(this, newAttributes);
    }

    /**
     * Satisfies DaoInterface; unlike the other getters, the uuid accessor reads the field without
     * asking the state manager.
     */
    @Override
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

    public Date getExpirationTime() {
        return dnGetexpirationTime(this);
    }

    public void setExpirationTime(Date expirationTime) {
        dnSetexpirationTime(this, expirationTime);
    }

    public int getState() {
        return dnGetstate(this);
    }

    public void setState(int state) {
        dnSetstate(this, state);
    }

    public String getName() {
        return dnGetname(this);
    }

    public void setName(String name) {
        dnSetname(this, name);
    }
    /**
     * Takes a StringId identity and pushes its key into field index 8, the uuid, through the
     * consumer rather than by assigning it. Any other identity type throws ClassCastException.
     */
    public void dnCopyKeyFieldsFromObjectId (ObjectIdFieldConsumer fc, Object oid) {
      if (fc == null)
          throw new IllegalArgumentException (
              "ObjectIdFieldConsumer is null");

      if (!(oid instanceof StringId))
          throw new ClassCastException(
                  "oid is not instanceof org.datanucleus.identity.StringId");
      StringId o = (StringId) oid;
      fc.storeStringField (8, o.getKey());

  } // end of dnCopyKeyFieldsFromObjectId


  /**
   * Direct form used by dnNewInstance(sm, obj): it assigns the StringId key straight to uuid
   * without the state manager. A null oid fails the instanceof test and throws ClassCastException.
   */
  protected void dnCopyKeyFieldsFromObjectId (Object oid) {

      if (!(oid instanceof StringId))
          throw new ClassCastException(
                  "key class is not org.datanucleus.identity.StringId or null"); // No I18N
      StringId o = (StringId) oid;
      this.uuid = o.getKey();

  } // end of dnCopyKeyFieldsFromObjectId


  /**
   * Identity is the single String field, so the id object is built from uuid by
   * dnNewObjectIdInstance; copying fields into an existing id is refused with
   * JDOFatalInternalException.
   */
  public void dnCopyKeyFieldsToObjectId (ObjectIdFieldSupplier fs, Object oid) {

      throw new JDOFatalInternalException(
          "It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity."); // No I18N

  } // end of dnCopyKeyFieldsToObjectId


  public void dnCopyKeyFieldsToObjectId (Object oid) {

      throw new JDOFatalInternalException(
          "It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity."); // No I18N

  } // end of dnCopyKeyFieldsToObjectId

  /**
   * This and the lifecycle queries below return null or false while no state manager is attached,
   * as for a plain new object; otherwise the state manager answers.
   */
  public final Object dnGetObjectId() {
      if (this.dnStateManager != null)
          return this.dnStateManager.getObjectId(this);
      return null;
  }

  /**
   * Gives the optimistic-locking version number held in locking_version, as tracked by the state
   * manager.
   */
  public final Object dnGetVersion() {
      if (this.dnStateManager != null)
          return this.dnStateManager.getVersion(this);
      return null;
  }

  /**
   * Lets the state manager ready the object before writeObject writes its fields.
   */
  protected final void dnPreSerialize() {
      if (this.dnStateManager != null)
          this.dnStateManager.preSerialize(this);
  }

  public final ExecutionContextReference dnGetExecutionContext() {
      return this.dnStateManager != null?this.dnStateManager.getExecutionContext(this):null;
  }

  public final Object dnGetTransactionalObjectId() {
      return this.dnStateManager != null?this.dnStateManager.getTransactionalObjectId(this):null;
  }

  public final boolean dnIsDeleted() {
      return this.dnStateManager != null?this.dnStateManager.isDeleted(this):false;
  }

  public final boolean dnIsDirty() {
      return this.dnStateManager != null?this.dnStateManager.isDirty(this):false;
  }

  public final boolean dnIsNew() {
      return this.dnStateManager != null?this.dnStateManager.isNew(this):false;
  }

  public final boolean dnIsPersistent() {
      return this.dnStateManager != null?this.dnStateManager.isPersistent(this):false;
  }

  public final boolean dnIsTransactional() {
      return this.dnStateManager != null?this.dnStateManager.isTransactional(this):false;
  }

  /**
   * Marks a field changed by name, as needed when a mutable value such as one of the collections
   * is changed in place rather than through a setter; it does nothing without a state manager.
   */
  public void dnMakeDirty (String fieldName) {
      if (this.dnStateManager != null)
          this.dnStateManager.makeDirty(this, fieldName);
  } // end of dnMakeDirty

  /**
   * Wraps the current uuid in a StringId tied to this class, giving the identity used to find the
   * row.
   */
  public Object dnNewObjectIdInstance () {
      return new StringId (this.getClass(), this.uuid);

  } // end of dnNewObjectIdInstance

  public Object dnNewObjectIdInstance (Object key) {
      if (key == null)
          throw new IllegalArgumentException ("key is null");

      if (!(key instanceof String))
          return new StringId (this.getClass(), (String)key);
      return new StringId (this.getClass(), (String) key);

  } // end of dnNewObjectIdInstance

  /**
   * Hands the current value of each requested field to the state manager, walking the index array
   * from last to first; the indices follow the numbering in dnReplaceField.
   */
  public final void dnProvideFields (int[] indices) {
      if (indices == null)
          throw new IllegalArgumentException("argment is null");
      for (int i = indices.length - 1; i >= 0; --i)
          dnProvideField (indices[i]);

  } // end of dnProvideFields

  /**
   * Asks the state manager for a new value for each listed field, first to last, and stores each
   * one through dnReplaceField.
   */
  public final void dnReplaceFields (int[] indices) {
      if (indices == null)
          throw new IllegalArgumentException("argument is null");
      for (int i = 0, n = indices.length; i < n; ++i)
          dnReplaceField (indices[i]);

  } // end of dnReplaceFields

  /**
   * Refreshes dnFlags from the state manager; the accessors for createTime, expirationTime, name
   * and state test these flags.
   */
  public final void dnReplaceFlags() {
      if (this.dnStateManager != null)
          this.dnFlags = this.dnStateManager.replacingFlags(this);
  }

  /**
   * Synchronized so two threads cannot attach managers at once. A manager already attached decides
   * the handover through replacingStateManager; on first attach EnhancementHelper checks that sm
   * may manage the object before it is stored and dnFlags is set to 1.
   */
  public final synchronized void dnReplaceStateManager(StateManager sm)
  {
      if (this.dnStateManager != null)
          this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
      else
      {
          EnhancementHelper.checkAuthorizedStateManager(sm);
          this.dnStateManager = sm;
          this.dnFlags = 1;
      }
  }

  /**
   * Instances never report themselves as detached; the class keeps no detached state.
   */
  public boolean dnIsDetached()
  {
      return false;
  }

  /**
   * Factory called on the registered prototype: builds a fresh instance bound to sm, with flags
   * set as in dnReplaceStateManager.
   */
  public Persistable dnNewInstance(StateManager sm) {
      DepositGroup result = new DepositGroup();
      result.dnFlags = 1;
      result.dnStateManager = sm;
      return result;
  } // end of dnNewInstance

  /**
   * Same as above, then replaces the uuid that the constructor generated with the key from the
   * StringId obj, so the instance matches the stored row.
   */
  public Persistable dnNewInstance (StateManager sm, Object obj) {
      DepositGroup result = new DepositGroup();
      result.dnFlags = 1;
      result.dnStateManager = sm;
      result.dnCopyKeyFieldsFromObjectId(obj);
      return result;

  } // end of dnNewInstance

  /**
   * Index map shared by dnReplaceField, dnProvideField and dnCopyField: 0 attributes, 1
   * createTime, 2 deposits, 3 expirationTime, 4 metaBlob, 5 name, 6 servers, 7 state, 8 uuid.
   * Adding or reordering fields means changing all three switches, the name, type and flag arrays,
   * and the count from dnGetManagedFieldCount. Index 9 or more throws IllegalArgumentException.
   */
  public void dnReplaceField (int index) {
      if (this.dnStateManager == null)
          throw new IllegalStateException("state manager is null");
      switch (index) {
          case 0:
              this.attributes = ((List)this.dnStateManager.replacingObjectField(this, index));
              return;
          case 1:
              this.createTime = ((java.util.Date)this.dnStateManager.replacingObjectField(this, index));
              return;
          case 2:
              this.deposits = ((Set)this.dnStateManager.replacingObjectField(this, index));
              return;
          case 3:
              this.expirationTime = ((java.util.Date)this.dnStateManager.replacingObjectField(this, index));
              return;
          case 4:
              this.metaBlob = ((com.wellerix.keytrustee.entity.MetaBlob)this.dnStateManager.replacingObjectField(this, index));
              return;
          case 5:
              this.name = this.dnStateManager.replacingStringField(this, index);
              return;
          case 6:
              this.servers = ((Set)this.dnStateManager.replacingObjectField(this, index));
              return;
          case 7:
              this.state = this.dnStateManager.replacingIntField(this, index);
              return;
          case 8:
              this.uuid = this.dnStateManager.replacingStringField(this, index);
              return;
      }
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
  }

  /**
   * Inverse of dnReplaceField: reports one field's current value to the state manager, using the
   * typed calls for the String and int fields.
   */
  public void dnProvideField (int index) {
      if (this.dnStateManager == null)
          throw new IllegalStateException("state manager is null");
      switch (index) {
          case 0:
              this.dnStateManager.providedObjectField(this, index, this.attributes);
              return;
          case 1:
              this.dnStateManager.providedObjectField(this, index, this.createTime);
              return;
          case 2:
              this.dnStateManager.providedObjectField(this, index, this.deposits);
              return;
          case 3:
              this.dnStateManager.providedObjectField(this, index, this.expirationTime);
              return;
          case 4:
              this.dnStateManager.providedObjectField(this, index, this.metaBlob);
              return;
          case 5:
              this.dnStateManager.providedStringField(this, index, this.name);
              return;
          case 6:
              this.dnStateManager.providedObjectField(this, index, this.servers);
              return;
          case 7:
              this.dnStateManager.providedIntField(this, index, this.state);
              return;
          case 8:
              this.dnStateManager.providedStringField(this, index, this.uuid);
              return;
      }
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
  }

  /**
   * Copies one field by reference from another instance without any state manager, so the two
   * objects then share the same collection objects.
   */
  protected final void dnCopyField (DepositGroup obj, int index) {
      switch (index) {
          case 0:
              this.attributes = obj.attributes;
              return;
          case 1:
              this.createTime = obj.createTime;
              return;
          case 2:
              this.deposits = obj.deposits;
              return;
          case 3:
              this.expirationTime = obj.expirationTime;
              return;
          case 4:
              this.metaBlob = obj.metaBlob;
              return;
          case 5:
              this.name = obj.name;
              return;
          case 6:
              this.servers = obj.servers;
              return;
          case 7:
              this.state = obj.state;
              return;
          case 8:
              this.uuid = obj.uuid;
              return;
      }
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
  }

  /**
   * Both objects must be DepositGroups and share the same state manager; fields are then copied by
   * reference in reverse index order.
   */
  public void dnCopyFields (Object obj, int[] indices) {
      if (this.dnStateManager == null)
          throw new IllegalStateException ("state manager is null");
      if (indices == null)
          throw new IllegalStateException ("fieldNumbers is null");
      if (!(obj instanceof DepositGroup))
          throw new IllegalArgumentException (
              "object is not an object of type com.wellerix.keytrustee.entity.DepositGroup");
      DepositGroup other = (DepositGroup)obj;
      if (this.dnStateManager != other.dnStateManager)
          throw new IllegalArgumentException ("state managers do not match");

      for (int i = indices.length - 1; i >= 0; --i)
          dnCopyField (other, indices[i]);

  } // end of dnCopyFields

  /**
   * The order here sets the field indices, and it is alphabetical, not declaration order. Example:
   * name is index 5 because attributes, createTime, deposits, expirationTime and metaBlob come
   * before it.
   */
  private static final String[] __dnFieldNamesInit() {
      return new String [] {
          "attributes", "createTime", "deposits", "expirationTime",
          "metaBlob", "name", "servers", "state", "uuid"};

  } // end of __dnFieldNamesInit()


  /**
   * Must match the names position by position; state is the only primitive, so it uses int.class
   * directly.
   */
  private static final Class[] __dnFieldTypesInit() {
      return new Class [] {
          ___dn$loadClass("java.util.List"), ___dn$loadClass("java.util.Date"),
          ___dn$loadClass("java.util.Set"), ___dn$loadClass("java.util.Date"),
          ___dn$loadClass("com.wellerix.keytrustee.entity.MetaBlob"), ___dn$loadClass("java.lang.String"),
          ___dn$loadClass("java.util.Set"), int.class, ___dn$loadClass("java.lang.String")};

  } // end of __dnFieldTypesInit()


  /**
   * One flag byte for each field, in the same order as the names.
   */
  private static final byte[] __dnFieldFlagsInit() {
      return new byte[] {
          (10), (21), (10),
          (21), (26), (21),
          (10), (21), (24)};

  } // end of __dnFieldFlagsInit()


  /**
   * No persistable superclass adds fields, so this class's indices start at 0.
   */
  protected static int __dnGetInheritedFieldCount()
  {
      return 0;
  }

  /**
   * Must equal the length of the name, type and flag arrays, nine, and cover the highest switch
   * case, 8.
   */
  protected static int dnGetManagedFieldCount() {
      // use hardcoded constant rather than field assignment
      return 9;
  } // end of dnGetManagedFieldCount


  private static Class __dnPersistableSuperclassInit() {
      return null;
  } // end of __dnPersistableSuperclassInit()


  /**
   * Turns a missing class into NoClassDefFoundError, so class initialization fails instead of
   * registering incomplete metadata.
   */
  public static Class ___dn$loadClass(String className) {
      try
      {
          return Class.forName(className);
      }
      catch (ClassNotFoundException ex)
      {
          throw new NoClassDefFoundError(ex.getMessage());
      }
  }

  /**
   * Null while the object is unmanaged; attached only through dnReplaceStateManager or
   * dnNewInstance. Being transient, neither it nor dnFlags is serialized.
   */
  protected transient StateManager dnStateManager;
  protected transient byte dnFlags;
  private static final byte[] dnFieldFlags;
  private static final Class dnPersistableSuperclass;
  private static final Class[] dnFieldTypes;
  /**
   * Initialized before the static block runs because it comes earlier in the source, so the
   * registration below sees it filled.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  private static final int dnInheritedFieldCount;

  /**
   * Fills the type and flag arrays first, then registers the class with EnhancementHelper along
   * with a prototype instance; building that prototype runs the no-argument constructor, and so
   * genUuid, during class initialization.
   */
  static
  {
      dnFieldTypes = __dnFieldTypesInit();
      dnFieldFlags = __dnFieldFlagsInit();
      dnInheritedFieldCount = __dnGetInheritedFieldCount();
      dnPersistableSuperclass = __dnPersistableSuperclassInit();
      EnhancementHelper.registerClass(
          ___dn$loadClass("com.wellerix.keytrustee.entity.DepositGroup"),
          dnFieldNames,
          dnFieldTypes,
          dnFieldFlags,
          dnPersistableSuperclass,
          new DepositGroup());

  } // end of <clinit>


  /**
   * Clears the flags and state manager on the copy so the clone starts unmanaged instead of
   * sharing this object's manager.
   */
  private Object dnSuperClone()
    throws CloneNotSupportedException
  {
      DepositGroup o = (DepositGroup)super.clone();
      o.dnFlags = 0;
      o.dnStateManager = null;
      return o;
  }

  /**
   * Gives the state manager its turn through dnPreSerialize, then writes the non-transient fields.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
      dnPreSerialize();
      out.defaultWriteObject();
  }
    /**
     * Accessor pattern for attributes, deposits, metaBlob and servers: when a state manager is
     * attached and the field is not yet loaded, the manager supplies the value and is given the
     * current one; otherwise the field is returned.
     */
    protected static List dnGetattributes(DepositGroup objPC)
    {
        if ((objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 0)))
            return (List)objPC.dnStateManager.getObjectField(objPC, 0, objPC.attributes);
        return objPC.attributes;
     } 
     protected static void dnSetattributes(DepositGroup objPC, List val) 
     {
        // Without a state manager the field is assigned directly; with one, the manager gets the
        // old and new values and records the change.
        if (objPC.dnStateManager == null)
            objPC.attributes = val;
         else
             objPC.dnStateManager.setObjectField(objPC, 0, objPC.attributes, val);
    }protected static Date dnGetcreateTime(DepositGroup objPC)
    {
        // Accessors for createTime, expirationTime, name and state also need dnFlags above 0
        // before asking the state manager; with flags at 0 the field is read directly even while a
        // manager is attached.
        if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 1)))
            return (Date)objPC.dnStateManager.getObjectField(objPC, 1, objPC.createTime);
         else
             return objPC.createTime;
     } 
     protected static void dnSetcreateTime(DepositGroup objPC, Date val) 
     {
        // Writes go through the state manager only when dnFlags is non-zero and a manager exists;
        // otherwise the field is set directly.
        if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null))
            objPC.dnStateManager.setObjectField(objPC, 1, objPC.createTime, val);
         else
        	 objPC.createTime = val;
    }static Set dnGetdeposits(DepositGroup objPC)
    {
        if ((objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 2)))
            return (Set)objPC.dnStateManager.getObjectField(objPC, 2, objPC.deposits);
        return objPC.deposits;
     } 
     static void dnSetdeposits(DepositGroup objPC, Set val) 
     {
        if (objPC.dnStateManager == null)
            objPC.deposits = val;
         else
             objPC.dnStateManager.setObjectField(objPC, 2, objPC.deposits, val);
    }protected static Date dnGetexpirationTime(DepositGroup objPC)
    {
        if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 3)))
            return (Date)objPC.dnStateManager.getObjectField(objPC, 3, objPC.expirationTime);
         else
             return objPC.expirationTime;
     } 
     protected static void dnSetexpirationTime(DepositGroup objPC, Date val) 
     {
        if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null))
            objPC.dnStateManager.setObjectField(objPC, 3, objPC.expirationTime, val);
         else
        	 objPC.expirationTime = val;
    }protected static MetaBlob dnGetmetaBlob(DepositGroup objPC)
    {
        if ((objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 4)))
            return (MetaBlob)objPC.dnStateManager.getObjectField(objPC, 4, objPC.metaBlob);
        return objPC.metaBlob;
     } 
     protected static void dnSetmetaBlob(DepositGroup objPC, MetaBlob val) 
     {
        if (objPC.dnStateManager == null)
            objPC.metaBlob = val;
         else
             objPC.dnStateManager.setObjectField(objPC, 4, objPC.metaBlob, val);
    }protected static String dnGetname(DepositGroup objPC)
    {
        if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 5)))
            return objPC.dnStateManager.getStringField(objPC, 5, objPC.name);
         else
             return objPC.name;
     } 
     protected static void dnSetname(DepositGroup objPC, String val) 
     {
        if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null))
            objPC.dnStateManager.setStringField(objPC, 5, objPC.name, val);
         else
        	 objPC.name = val;
    }protected static Set dnGetservers(DepositGroup objPC)
    {
        if ((objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 6)))
            return (Set)objPC.dnStateManager.getObjectField(objPC, 6, objPC.servers);
        return objPC.servers;
     } 
     protected static void dnSetservers(DepositGroup objPC, Set val) 
     {
        if (objPC.dnStateManager == null)
            objPC.servers = val;
         else
             objPC.dnStateManager.setObjectField(objPC, 6, objPC.servers, val);
    }protected static int dnGetstate(DepositGroup objPC)
    {
        // state is a primitive, so it uses the int form of the state manager calls, with the
        // current value as the fallback.
        if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 7)))
            return objPC.dnStateManager.getIntField(objPC, 7, objPC.state);
         else
             return objPC.state;
     } 
     protected static void dnSetstate(DepositGroup objPC, int val) 
     {
        if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null))
            objPC.dnStateManager.setIntField(objPC, 7, objPC.state, val);
         else
        	 objPC.state = val;
    }protected static String dnGetuuid(DepositGroup objPC)
    {
        // The key is read straight from the field whether or not a state manager is attached.
        return objPC.uuid;
    } 
     protected static void dnSetuuid(DepositGroup objPC, String val) 
     {
        // On a managed object the change is handed to the state manager as field 8; on an
        // unmanaged one it simply overwrites the generated key.
        if (objPC.dnStateManager == null)
            objPC.uuid = val;
         else
             objPC.dnStateManager.setStringField(objPC, 8, objPC.uuid, val);
    }
}
