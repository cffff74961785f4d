/*
 * Persists a key option record: a uuid primary key, creation and expiration times, state, cipher
 * name, bit length, description, a version number and a list of KeyOptionAttribute entries kept
 * through a join table. The public getters and setters go through static dn accessors. These read
 * or write the raw field when no state manager is bound, and otherwise pass the current value, or
 * the old and new values, to the state manager. Each managed field has a fixed index, the position
 * of its name in dnFieldNames, and the replace, provide, copy and accessor methods switch on that
 * index. Object identity is a StringId built from uuid alone.
 */
package com.wellerix.keytrustee.entity;

import com.wellerix.keytrustee.dao.ClouderaKMSDao;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.Element;
import javax.jdo.annotations.Join;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Version;
import javax.jdo.annotations.VersionStrategy;
import javax.xml.bind.annotation.XmlRootElement;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.StringId;

/**
 * The optimistic-lock version lives in the locking_version column, which is separate from the
 * mapped version field at index 8.
 */
@PersistenceCapable(table="keyOption")
@Cacheable(value="true")
@Version(strategy=VersionStrategy.VERSION_NUMBER,column = "locking_version")
@XmlRootElement
public  class KeyOption implements java.io.Serializable, Persistable
{
  private static final long serialVersionUID = 1L;

  /**
   * This is the only identity field. dnNewObjectIdInstance wraps it in a StringId, and
   * dnCopyKeyFieldsFromObjectId writes an id's key back into it.
   */
  @PrimaryKey
  @Column(name="uuid")
  protected String uuid;

  /**
   * Each new object gets a generated uuid before any state manager or object id can replace it.
   * createTime and attributes take their defaults from their declarations.
   */
  public KeyOption()
  {
    this.uuid = ClouderaKMSDao.genUuid();
  }

  /**
   * The join table links the owner through keyoption_id_oid and each element through
   * keyoption_attr_id_eid, and the elements are marked dependent. The list starts empty, not null.
   */
  @Join(column="keyoption_id_oid")
  @Element(column="keyoption_attr_id_eid", dependent="true")
  protected List<KeyOptionAttribute> attributes = new ArrayList();

  public String getUuid()
  {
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

  public String getCipher() {
    return dnGetcipher(this);
  }
  public void setCipher(String cipher) {
    dnSetcipher(this, cipher);
  }

  public int getBitLength() {
    return dnGetbitLength(this);
  }
  public void setBitLength(int bitLength) {
    dnSetbitLength(this, bitLength);
  }

  public String getDescription() {
    return dnGetdescription(this);
  }
  public void setDescription(String description) {
    dnSetdescription(this, description);
  }

  /**
   * Callers should use these accessors so that a bound state manager sees each read and write.
   * Code in this class that reads a field such as uuid directly bypasses the manager.
   */
  public List<KeyOptionAttribute> getAttributes() {
    return dnGetattributes(this); } 
  public void setAttributes(List<KeyOptionAttribute> attributes) { dnSetattributes(this, attributes); } 

  @Column(name="creation")
  protected Date createTime = new Date();
  @Column(name="expiration")
  protected Date expirationTime;
  @Column(name="state")
  protected int state;
  @Column(name="cipher")
  protected String cipher;
  @Column(name="bitlength")
  protected int bitLength;
  @Column(name="description")
  protected String description;
  /**
   * A plain mapped column, distinct from the version object that dnGetVersion returns.
   */
  @Column(name="version")
  protected int version;
  /**
   * Both fields are transient, so Java serialization never writes them. A null state manager means
   * the object is unmanaged, and every accessor then uses the raw field.
   */
  protected transient StateManager dnStateManager;
  protected transient byte dnFlags;

  private static final byte[] dnFieldFlags;
  private static final Class dnPersistableSuperclass;
  private static final Class[] dnFieldTypes;
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  private static final int dnInheritedFieldCount;

  // Builds the field metadata and registers this class with DataNucleus
  static
  {
    // dnFieldNames is already filled when this runs, because its initializer appears earlier.
    // Registering a sample instance runs the constructor, and so calls genUuid, while the class
    // loads.
    dnFieldTypes = __dnFieldTypesInit();
    dnFieldFlags = __dnFieldFlagsInit();
    dnInheritedFieldCount = __dnGetInheritedFieldCount();
    dnPersistableSuperclass = __dnPersistableSuperclassInit();
    EnhancementHelper.registerClass(___dn$loadClass("com.wellerix.keytrustee.entity.KeyOption"), dnFieldNames,
      dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new KeyOption());
  }

  public int getVersion()
  {
    return dnGetversion(this); } 
  public void setVersion(int version) { dnSetversion(this, version); } 
  /**
   * Reads the key out of a StringId and gives it to the consumer as field 7, the uuid's index. A
   * null consumer or any other id type is rejected.
   */
  public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid) { if (fc == null)
      throw new IllegalArgumentException(
        "ObjectIdFieldConsumer is null");
    if (!(oid instanceof StringId)) {
      throw new ClassCastException(
        "oid is not instanceof org.datanucleus.identity.StringId");
    }
    StringId o = (StringId)oid;
    fc.storeStringField(7, o.getKey());
  }

  /**
   * Sets uuid straight from the StringId without the state manager, as dnNewInstance does for a
   * known id. A null id fails the instanceof test and throws ClassCastException.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object oid)
  {
    if (!(oid instanceof StringId)) {
      throw new ClassCastException(
        "key class is not org.datanucleus.identity.StringId or null");
    }
    StringId o = (StringId)oid;
    this.uuid = o.getKey();
  }

  /**
   * Always throws, because with single-field identity the id is built from the key and never
   * filled from this object's fields.
   */
  public void dnCopyKeyFieldsToObjectId(Object oid)
  {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object oid)
  {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
   * These lifecycle queries all delegate to the state manager. With no manager, the object reports
   * no id, version, context or transactional id, and reports itself as not deleted, dirty, new,
   * persistent or transactional.
   */
  public final Object dnGetObjectId()
  {
    return this.dnStateManager != null ? this.dnStateManager.getObjectId(this) : null;
  }

  /**
   * Returns the state manager's version object, which is separate from the int that getVersion
   * reads.
   */
  public final Object dnGetVersion()
  {
    return this.dnStateManager != null ? this.dnStateManager.getVersion(this) : null;
  }

  protected final void dnPreSerialize()
  {
    if (this.dnStateManager != null)
      this.dnStateManager.preSerialize(this);
  }

  public final ExecutionContextReference dnGetExecutionContext()
  {
    return this.dnStateManager != null ? this.dnStateManager.getExecutionContext(this) : null;
  }

  public final Object dnGetTransactionalObjectId()
  {
    return this.dnStateManager != null ? this.dnStateManager.getTransactionalObjectId(this) : null;
  }

  public final boolean dnIsDeleted()
  {
    return this.dnStateManager != null ? this.dnStateManager.isDeleted(this) : false;
  }

  public final boolean dnIsDirty()
  {
    return this.dnStateManager != null ? this.dnStateManager.isDirty(this) : false;
  }

  public final boolean dnIsNew()
  {
    return this.dnStateManager != null ? this.dnStateManager.isNew(this) : false;
  }

  public final boolean dnIsPersistent()
  {
    return this.dnStateManager != null ? this.dnStateManager.isPersistent(this) : false;
  }

  public final boolean dnIsTransactional()
  {
    return this.dnStateManager != null ? this.dnStateManager.isTransactional(this) : false;
  }

  /**
   * Has no effect when the object is unmanaged.
   */
  public void dnMakeDirty(String fieldName)
  {
    if (this.dnStateManager != null)
      this.dnStateManager.makeDirty(this, fieldName);
  }

  public Object dnNewObjectIdInstance()
  {
    return new StringId(getClass(), this.uuid);
  }

  /**
   * A null key is rejected. Otherwise the key is cast to String and paired with this object's
   * class.
   */
  public Object dnNewObjectIdInstance(Object key)
  {
    if (key == null)
      throw new IllegalArgumentException("key is null");
    if (!(key instanceof String)) {
      return new StringId(getClass(), (String)key);
    }
    return new StringId(getClass(), (String)key);
  }

  /**
   * Provides fields from the last index to the first. An empty array does nothing, and a null one
   * throws.
   */
  public final void dnProvideFields(int[] indices)
  {
    if (indices == null) {
      throw new IllegalArgumentException("argment is null");
    }
    for (int i = indices.length - 1; i >= 0; --i)
      dnProvideField(indices[i]);
  }

  /**
   * Replaces fields in array order, the opposite direction to dnProvideFields. The length check
   * skips the do-while loop for an empty array.
   */
  public final void dnReplaceFields(int[] indices)
  {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    int i = indices.length;
    if (i > 0) {
      int j = 0;
      do
        dnReplaceField(indices[j]);
      while (++j < i);
    }
  }

  /**
   * Refreshes dnFlags from the state manager; the getters and setters below test this value to
   * choose between the raw field and the manager.
   */
  public final void dnReplaceFlags()
  {
    if (this.dnStateManager != null)
      this.dnFlags = this.dnStateManager.replacingFlags(this);
  }

  /**
   * Synchronized so that two threads cannot attach managers at once. A current manager decides
   * what replaces it. An unmanaged object first has sm checked by EnhancementHelper, then takes it
   * with dnFlags set to 1.
   */
  public final synchronized void dnReplaceStateManager(StateManager sm)
  {
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
    }
    else {
      EnhancementHelper.checkAuthorizedStateManager(sm);
      this.dnStateManager = sm;
      this.dnFlags = 1;
    }
  }

  public boolean dnIsDetached()
  {
    return false;
  }

  /**
   * The state manager uses this as a factory. The constructor gives the fresh object a new uuid,
   * which the overload that takes an id then overwrites with the id's key.
   */
  public Persistable dnNewInstance(StateManager sm) {
    KeyOption result = new KeyOption();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  public Persistable dnNewInstance(StateManager sm, Object obj)
  {
    KeyOption result = new KeyOption();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  /**
   * Pulls one field's value from the state manager and stores it; the index follows dnFieldNames
   * order. For example, index 2 loads cipher through replacingStringField. An index outside 0 to
   * 8, such as 9, throws IllegalArgumentException.
   */
  public void dnReplaceField(int index)
  {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index)
    {
    case 8:
      this.version = this.dnStateManager.replacingIntField(this, index);
      break;
    case 0:
      this.attributes = ((List)this.dnStateManager.replacingObjectField(this, index));
      break;
    case 1:
      this.bitLength = this.dnStateManager.replacingIntField(this, index);
      break;
    case 2:
      this.cipher = this.dnStateManager.replacingStringField(this, index);
      break;
    case 3:
      this.createTime = ((Date)this.dnStateManager.replacingObjectField(this, index));
      break;
    case 4:
      this.description = this.dnStateManager.replacingStringField(this, index);
      break;
    case 5:
      this.expirationTime = ((Date)this.dnStateManager.replacingObjectField(this, index));
      break;
    case 6:
      this.state = this.dnStateManager.replacingIntField(this, index);
      break;
    case 7:
      this.uuid = this.dnStateManager.replacingStringField(this, index);
      break;
    default:
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index)
        .toString());
    }
  }

  /**
   * Mirrors dnReplaceField. It pushes the current value of the field at the index to the state
   * manager, using the int, String or Object call that matches the field's type.
   */
  public void dnProvideField(int index)
  {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index)
    {
    case 8:
      this.dnStateManager.providedIntField(this, index, this.version);
      break;
    case 0:
      this.dnStateManager.providedObjectField(this, index, this.attributes);
      break;
    case 1:
      this.dnStateManager.providedIntField(this, index, this.bitLength);
      break;
    case 2:
      this.dnStateManager.providedStringField(this, index, this.cipher);
      break;
    case 3:
      this.dnStateManager.providedObjectField(this, index, this.createTime);
      break;
    case 4:
      this.dnStateManager.providedStringField(this, index, this.description);
      break;
    case 5:
      this.dnStateManager.providedObjectField(this, index, this.expirationTime);
      break;
    case 6:
      this.dnStateManager.providedIntField(this, index, this.state);
      break;
    case 7:
      this.dnStateManager.providedStringField(this, index, this.uuid);
      break;
    default:
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index)
        .toString());
    }
  }

  /**
   * Copies by reference, so after index 0 or 3 is copied, both objects share the same attributes
   * list or createTime Date.
   */
  protected final void dnCopyField(KeyOption obj, int index)
  {
    switch (index)
    {
    case 8:
      this.version = obj.version;
      break;
    case 0:
      this.attributes = obj.attributes;
      break;
    case 1:
      this.bitLength = obj.bitLength;
      break;
    case 2:
      this.cipher = obj.cipher;
      break;
    case 3:
      this.createTime = obj.createTime;
      break;
    case 4:
      this.description = obj.description;
      break;
    case 5:
      this.expirationTime = obj.expirationTime;
      break;
    case 6:
      this.state = obj.state;
      break;
    case 7:
      this.uuid = obj.uuid;
      break;
    default:
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index)
        .toString());
    }
  }

  /**
   * Requires a non-null index array and a non-null state manager shared by both objects. Indices
   * are applied from last to first.
   */
  public void dnCopyFields(Object obj, int[] indices)
  {
    if (this.dnStateManager == null)
      throw new IllegalStateException("state manager is null");
    if (indices == null)
      throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof KeyOption))
      throw new IllegalArgumentException(
        "object is not an object of type com.wellerix.keytrustee.entity.KeyOption");
    KeyOption other = (KeyOption)obj;
    if (this.dnStateManager != other.dnStateManager)
      throw new IllegalArgumentException(
        "state managers do not match");
    for (int i = indices.length - 1; i >= 0; --i)
      dnCopyField(other, indices[i]);
  }

  private static final String[] __dnFieldNamesInit()
  {
    // This order fixes every field index in the class: attributes 0, bitLength 1, cipher 2,
    // createTime 3, description 4, expirationTime 5, state 6, uuid 7, version 8.
    return new String[] { "attributes", "bitLength", "cipher", "createTime", "description", "expirationTime", "state", "uuid", "version" };
  }

  private static final Class[] __dnFieldTypesInit()
  {
    // Each type matches the name at the same position; the int fields use Integer.TYPE.
    return new Class[] { ___dn$loadClass("java.util.List"), Integer.TYPE, ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.util.Date"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.util.Date"), Integer.TYPE, ___dn$loadClass("java.lang.String"), Integer.TYPE };
  }

  private static final byte[] __dnFieldFlagsInit()
  {
    // One byte per field, in the same order as the names and types, passed to registerClass
    // together with them.
    return new byte[] { 10, 21, 21, 21, 21, 21, 21, 24, 21 };
  }

  protected static int __dnGetInheritedFieldCount() {
    return 0;
  }

  /**
   * Nine, the length of the name array. There is no persistable superclass and the inherited count
   * is 0, so indices start at 0.
   */
  protected static int dnGetManagedFieldCount() {
    return 9;
  }

  private static Class __dnPersistableSuperclassInit() {
    return null;
  }

  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private Object dnSuperClone()
    throws CloneNotSupportedException
  {
    KeyOption o = (KeyOption)super.clone();
    o.dnFlags = 0;
    o.dnStateManager = null;
    return o;
  }

  /**
   * Gives the state manager a chance to act on the object before default serialization, which
   * skips the transient dnStateManager and dnFlags.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    dnPreSerialize();
    out.defaultWriteObject();
  }

  /**
   * Unlike the other getters, this one ignores dnFlags. It asks the state manager whenever one is
   * bound and field 0 is not loaded, passing the current list for the manager to return or
   * replace.
   */
  protected static List dnGetattributes(KeyOption objPC) {
    if ((objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 0))) {
      return (List)objPC.dnStateManager.getObjectField(objPC, 0, objPC.attributes);
    }
    return objPC.attributes;
  }

  protected static void dnSetattributes(KeyOption objPC, List val)
  {
    if (objPC.dnStateManager == null) {
      objPC.attributes = val;
    }
    else {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.attributes, val);
    }
  }

  /**
   * All the non-key getters follow this rule. The raw field is returned when dnFlags is 0 or
   * below, when no manager is bound, or when the field is loaded; otherwise the manager supplies
   * the value and receives the current one. For example, a managed object with dnFlags 1 and
   * bitLength not loaded reads through getIntField(objPC, 1, ...).
   */
  protected static int dnGetbitLength(KeyOption objPC)
  {
    if ((objPC.dnFlags <= 0) || (objPC.dnStateManager == null) || (objPC.dnStateManager.isLoaded(objPC, 1))) {
      return objPC.bitLength;
    }
    return objPC.dnStateManager.getIntField(objPC, 1, objPC.bitLength);
  }

  /**
   * All the non-key setters follow this rule. The field is written directly only when dnFlags is 0
   * or no manager is bound; otherwise the change goes through the manager, which receives both the
   * old and the new value.
   */
  protected static void dnSetbitLength(KeyOption objPC, int val)
  {
    if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null))
      objPC.bitLength = val;
    else
      objPC.dnStateManager.setIntField(objPC, 1, objPC.bitLength, val);
  }

  protected static String dnGetcipher(KeyOption objPC)
  {
    if ((objPC.dnFlags <= 0) || (objPC.dnStateManager == null) || (objPC.dnStateManager.isLoaded(objPC, 2))) {
      return objPC.cipher;
    }
    return objPC.dnStateManager.getStringField(objPC, 2, objPC.cipher);
  }

  protected static void dnSetcipher(KeyOption objPC, String val)
  {
    if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null))
      objPC.cipher = val;
    else
      objPC.dnStateManager.setStringField(objPC, 2, objPC.cipher, val);
  }

  protected static Date dnGetcreateTime(KeyOption objPC)
  {
    if ((objPC.dnFlags <= 0) || (objPC.dnStateManager == null) || (objPC.dnStateManager.isLoaded(objPC, 3))) {
      return objPC.createTime;
    }
    return (Date)objPC.dnStateManager.getObjectField(objPC, 3, objPC.createTime);
  }

  protected static void dnSetcreateTime(KeyOption objPC, Date val)
  {
    if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null))
      objPC.createTime = val;
    else
      objPC.dnStateManager.setObjectField(objPC, 3, objPC.createTime, val);
  }

  protected static String dnGetdescription(KeyOption objPC)
  {
    if ((objPC.dnFlags <= 0) || (objPC.dnStateManager == null) || (objPC.dnStateManager.isLoaded(objPC, 4))) {
      return objPC.description;
    }
    return objPC.dnStateManager.getStringField(objPC, 4, objPC.description);
  }

  protected static void dnSetdescription(KeyOption objPC, String val)
  {
    if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null))
      objPC.description = val;
    else
      objPC.dnStateManager.setStringField(objPC, 4, objPC.description, val);
  }

  protected static Date dnGetexpirationTime(KeyOption objPC)
  {
    if ((objPC.dnFlags <= 0) || (objPC.dnStateManager == null) || (objPC.dnStateManager.isLoaded(objPC, 5))) {
      return objPC.expirationTime;
    }
    return (Date)objPC.dnStateManager.getObjectField(objPC, 5, objPC.expirationTime);
  }

  protected static void dnSetexpirationTime(KeyOption objPC, Date val)
  {
    if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null))
      objPC.expirationTime = val;
    else
      objPC.dnStateManager.setObjectField(objPC, 5, objPC.expirationTime, val);
  }

  protected static int dnGetstate(KeyOption objPC)
  {
    if ((objPC.dnFlags <= 0) || (objPC.dnStateManager == null) || (objPC.dnStateManager.isLoaded(objPC, 6))) {
      return objPC.state;
    }
    return objPC.dnStateManager.getIntField(objPC, 6, objPC.state);
  }

  protected static void dnSetstate(KeyOption objPC, int val)
  {
    if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null))
      objPC.state = val;
    else
      objPC.dnStateManager.setIntField(objPC, 6, objPC.state, val);
  }

  /**
   * Returns the key with no state-manager check, so it reads the same whether or not the object is
   * managed.
   */
  protected static String dnGetuuid(KeyOption objPC)
  {
    return objPC.uuid;
  }

  /**
   * Checks only for a manager and not dnFlags, so a managed object always routes a key change
   * through setStringField at index 7.
   */
  protected static void dnSetuuid(KeyOption objPC, String val)
  {
    if (objPC.dnStateManager == null)
      objPC.uuid = val;
    else
      objPC.dnStateManager.setStringField(objPC, 7, objPC.uuid, val);
  }

  /**
   * Reads the mapped version column at index 8 by the same rule as the other getters,
   * independently of the locking version that dnGetVersion reports.
   */
  protected static int dnGetversion(KeyOption objPC)
  {
    if ((objPC.dnFlags <= 0) || (objPC.dnStateManager == null) || (objPC.dnStateManager.isLoaded(objPC, 8))) {
      return objPC.version;
    }
    return objPC.dnStateManager.getIntField(objPC, 8, objPC.version);
  }

  /**
   * Writes index 8 by the shared setter rule; this int is not the optimistic-lock value kept in
   * locking_version.
   */
  protected static void dnSetversion(KeyOption objPC, int val)
  {
    if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null))
      objPC.version = val;
    else
      objPC.dnStateManager.setIntField(objPC, 8, objPC.version, val);
  }
}
