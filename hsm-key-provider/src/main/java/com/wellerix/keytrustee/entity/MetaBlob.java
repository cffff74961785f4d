/*
 * Stores a named binary blob in the metablob table through JDO/DataNucleus, with a generated uuid
 * as primary key, creation and expiration dates, an integer state and a version column for
 * optimistic locking. Public accessors go through static dn helpers. While no state manager is
 * attached, the helpers touch the fields directly; once one is attached, they fetch unloaded
 * values from it and hand writes to it. The state manager loads and saves the six fields by
 * number, 0 to 5 in field-name order, and attaches through dnReplaceStateManager or dnNewInstance.
 * Object ids are StringId values that wrap the uuid.
 */
package com.wellerix.keytrustee.entity;

import com.wellerix.keytrustee.dao.ClouderaKMSDao;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.PrimaryKey;
import javax.xml.bind.annotation.XmlRootElement;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

/**
 * VERSION_NUMBER keeps a counter in the locking_version column, which is not a field of this
 * class; dnGetVersion obtains it from the state manager.
 */
@PersistenceCapable(table = "metablob")
@javax.jdo.annotations.Cacheable("true")
@javax.jdo.annotations.Version(strategy = javax.jdo.annotations.VersionStrategy.VERSION_NUMBER, column = "locking_version")
@XmlRootElement
public class MetaBlob implements Serializable, com.wellerix.keytrustee.dao.DaoInterface, org.datanucleus.enhancement.Persistable 
{
  private static final long serialVersionUID = 1L;

  public MetaBlob() 
  {
    // Runs after the field initializers, so createTime already holds the current time and state is
    // 0; dnNewInstance and class registration also pass through here.
    uuid = ClouderaKMSDao.genUuid();
  }

  public MetaBlob(String name, byte[] blob) 
  {
    // Calling this() first gives the object a uuid and creation time before name and bytes are
    // stored; the array is kept by reference, not copied.
    this();
    this.name = name;
    this.blob = blob;
  }

  @PrimaryKey
  @Column(name = "uuid")
  protected String uuid;

  @Override
  public String getUuid() 
  {
    return dnGetuuid(this);
  }

  public void setUuid(String uuid) 
  {
    dnSetuuid(this, uuid);
  }
  
  @Column(name = "creation")
  protected Date createTime = new Date();

  public Date getCreateTime() 
  {
    return dnGetcreateTime(this);
  }

  public void setCreateTime(Date createTime) 
  {
    dnSetcreateTime(this, createTime);
  }

  @Column(name = "expiration")
  protected Date expirationTime;

  public Date getExpirationTime() 
  {
    return dnGetexpirationTime(this);
  }

  public void setExpirationTime(Date expirationTime) 
  {
    dnSetexpirationTime(this, expirationTime);
  }

  @Column(name = "state")
  protected int state = 0;

  public int getState() 
  {
    return dnGetstate(this);
  }

  public void setState(int state) 
  {
    dnSetstate(this, state);
  }

  @Column(name = "name")
  protected String name;

  public String getName() 
  {
    return dnGetname(this);
  }

  public void setName(String name) 
  {
    dnSetname(this, name);
  }

  @Column(name = "blob", jdbcType = "LONGVARBINARY")
  protected byte[] blob;

  public byte[] getBlob() {
    return dnGetblob(this);
  }

  public void setBlob(byte[] blob) {
    dnSetblob(this, blob);
  }
  
  //***************************************************
  // Datanucleus Code
  //***************************************************
  @Override
  public void dnCopyKeyFieldsFromObjectId (ObjectIdFieldConsumer fc, Object oid)
  {
     if (fc == null) throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
     if (!(oid instanceof org.datanucleus.identity.StringId)) throw new ClassCastException("oid is not instanceof org.datanucleus.identity.StringId");
     org.datanucleus.identity.StringId o = (org.datanucleus.identity.StringId) oid;
     fc.storeStringField(5, o.getKey());
  }

  protected void dnCopyKeyFieldsFromObjectId (Object oid)
  {
     if (!(oid instanceof org.datanucleus.identity.StringId)) throw new ClassCastException("key class is not org.datanucleus.identity.StringId or null");
     org.datanucleus.identity.StringId o = (org.datanucleus.identity.StringId) oid;
     // Writes the field without going through the state manager; dnNewInstance(sm, obj) relies on
     // this so the new instance takes its uuid from the object id instead of the one its
     // constructor generated.
     this.uuid = o.getKey();
  }
  
  @Override
  public void dnCopyKeyFieldsToObjectId (Object oid)
  {
     // With single-field identity the id is built from uuid by dnNewObjectIdInstance, so copying
     // key fields into an existing id is never valid; both overloads always throw.
     throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }
  
  @Override
  public void dnCopyKeyFieldsToObjectId (ObjectIdFieldSupplier fs, Object oid)
  {
     throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }
  
  @Override
  public final Object dnGetObjectId ()
  {
     // An unmanaged instance yields null here and in the id and context queries nearby, and false
     // from the boolean status queries, instead of failing.
     return dnStateManager != null ? dnStateManager.getObjectId(this) : null;
  }
  
  @Override
  public final Object dnGetVersion ()
  {
     return dnStateManager != null ? dnStateManager.getVersion(this) : null;
  }
  
  protected final void dnPreSerialize ()
  {
     if (dnStateManager != null)
        dnStateManager.preSerialize(this);
  }
  
  @Override
  public final ExecutionContextReference dnGetExecutionContext ()
  {
     return dnStateManager != null ? dnStateManager.getExecutionContext(this) : null;
  }
  
  @Override
  public final Object dnGetTransactionalObjectId ()
  {
     return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
  }
  
  @Override
  public final boolean dnIsDeleted ()
  {
     return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
  }
  
  @Override
  public final boolean dnIsDirty ()
  {
     return dnStateManager != null ? dnStateManager.isDirty(this) : false;
  }
  
  @Override
  public final boolean dnIsNew ()
  {
     return dnStateManager != null ? dnStateManager.isNew(this) : false;
  }
  
  @Override
  public final boolean dnIsPersistent ()
  {
     return dnStateManager != null ? dnStateManager.isPersistent(this) : false;
  }
  
  @Override
  public final boolean dnIsTransactional ()
  {
     return dnStateManager != null ? dnStateManager.isTransactional(this) : false;
  }
  
  @Override
  public void dnMakeDirty (String fieldName)
  {
     if (dnStateManager != null)
        dnStateManager.makeDirty(this, fieldName);
  }
  
  @Override
  public Object dnNewObjectIdInstance ()
  {
     return new org.datanucleus.identity.StringId(this.getClass(), uuid);
  }
  
  @Override
  public Object dnNewObjectIdInstance (Object key)
  {
     // A null key is rejected and a String key becomes a StringId; any other type fails at the
     // String cast with ClassCastException.
     if (key == null) throw new IllegalArgumentException("key is null");
     if (key instanceof String) {
        return new org.datanucleus.identity.StringId(this.getClass(), (String) key);
     }
     return new org.datanucleus.identity.StringId(this.getClass(), (String) key);
  }
  
  @Override
  public final void dnProvideFields (int[] fieldNumbers)
  {
     if (fieldNumbers == null) throw new IllegalArgumentException("argment is null");
     // Fields are provided from the last number to the first, while dnReplaceFields below goes
     // first to last; an empty array does nothing in either.
     int i = fieldNumbers.length - 1;
     if (i >= 0) {
        do dnProvideField(fieldNumbers[i]); while (--i >= 0);
     }
  }
  
  @Override
  public final void dnReplaceFields (int[] fieldNumbers)
  {
     if (fieldNumbers == null) throw new IllegalArgumentException("argument is null");
     int i = 0, c = fieldNumbers.length;
     if (c > 0) {
        do {
           dnReplaceField(fieldNumbers[i]);
        } while (++i < c);
     }
  }
  
  @Override
  public final void dnReplaceFlags ()
  {
     if (dnStateManager != null)
        dnFlags = dnStateManager.replacingFlags(this);
  }
  
  @Override
  public final synchronized void dnReplaceStateManager (StateManager sm)
  {
     // Synchronized so two threads cannot attach state managers to one instance at once. An
     // existing manager decides the handover and returns the one to keep. A first attachment is
     // checked by EnhancementHelper and installed with dnFlags 1, which makes the flag-checking
     // accessors route through it.
     if (dnStateManager != null)
        dnStateManager = dnStateManager.replacingStateManager (this, sm);
     else
     {
        EnhancementHelper.checkAuthorizedStateManager(sm);
        dnStateManager = sm;
        dnFlags = 1;
     }        
  }
  
  /**
   * Transient, so Java serialization writes neither value; a deserialized copy starts unmanaged
   * with dnFlags 0.
   */
  protected transient StateManager dnStateManager;
  protected transient byte dnFlags;
  /**
   * Parallel arrays indexed by field number; for example, index 4 pairs "state" with Integer.TYPE,
   * which is why field 4 uses the int variants of replace and provide.
   */
  private static final byte[] dnFieldFlags;
  private static final Class dnPersistableSuperclass;
  private static final Class[] dnFieldTypes;
  private static final String[] dnFieldNames;
  private static final int dnInheritedFieldCount;
  
  public boolean dnIsDetached() {
    return false;
  }
  
  public Persistable dnNewInstance(StateManager sm) {
    // Built through the no-argument constructor, so the instance gets a fresh uuid and creation
    // time before it is bound to sm.
    MetaBlob result=new MetaBlob();
    result.dnFlags=1;
    result.dnStateManager=sm;
    return result;
  }

  public Persistable dnNewInstance(StateManager sm, Object obj) {
    MetaBlob result=new MetaBlob();
    result.dnFlags=1;
    result.dnStateManager=sm;
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  public void dnReplaceField(int dnFieldNumber) {
    // Pulls one field's value from the state manager and stores it. Name and uuid use the String
    // variant, state uses the int variant, and the array and dates use the object variant cast
    // back. Numbers outside 0 to 5 are rejected.
    if (dnStateManager == null)throw new IllegalStateException("state manager is null");

    switch (dnFieldNumber) {
    case 0:
      blob = (byte[]) dnStateManager.replacingObjectField(this, dnFieldNumber);
      break;
    case 1:
      createTime = (java.util.Date) dnStateManager.replacingObjectField(this, dnFieldNumber);
      break;
    case 2:
      expirationTime = (java.util.Date) dnStateManager.replacingObjectField(this, dnFieldNumber);
      break;
    case 3:
      name = dnStateManager.replacingStringField(this, dnFieldNumber);
      break;
    case 4:
      state = dnStateManager.replacingIntField(this, dnFieldNumber);
      break;
    case 5:
      uuid = dnStateManager.replacingStringField(this, dnFieldNumber);
      break;
    default:
      throw new IllegalArgumentException ("out of field index :" + dnFieldNumber);
    }
  }

  public void dnProvideField(int dnFieldNumber) {
    if (dnStateManager == null) throw new IllegalStateException("state manager is null");
    switch (dnFieldNumber) {
    case 0:
      dnStateManager.providedObjectField(this, dnFieldNumber, blob);
      break;
    case 1:
      dnStateManager.providedObjectField(this, dnFieldNumber, createTime);
      break;
    case 2:
      dnStateManager.providedObjectField(this, dnFieldNumber, expirationTime);
      break;
    case 3:
      dnStateManager.providedStringField(this, dnFieldNumber, name);
      break;
    case 4:
      dnStateManager.providedIntField(this, dnFieldNumber, state);
      break;
    case 5:
      dnStateManager.providedStringField(this, dnFieldNumber, uuid);
      break;
    default:
      throw new IllegalArgumentException ("out of field index :" + dnFieldNumber);
    }
  }

  protected final void dnCopyField(MetaBlob obj, int index) {
      // Plain assignment, so blob arrays and Date objects end up shared between the two instances;
      // dnCopyFields checks the state manager before calling this.
      switch (index) {
    case 0:
      this.blob = obj.blob;
      break;
    case 1:
      this.createTime = obj.createTime;
      break;
    case 2:
      this.expirationTime = obj.expirationTime;
      break;
    case 3:
      this.name = obj.name;
      break;
    case 4:
      this.state = obj.state;
      break;
    case 5:
      this.uuid = obj.uuid;
      break;
    default:
      throw new IllegalArgumentException ("out of field index :" + index);
    }
  }

  public void dnCopyFields(Object obj, int[] fieldNumbers) {
    if (dnStateManager == null) throw new IllegalStateException("state manager is null");
    if (fieldNumbers == null) throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof MetaBlob)) throw new IllegalArgumentException("object is not an object of type com.wellerix.keytrustee.entity.MetaBlob");
    MetaBlob other = (MetaBlob) obj;
    
    if (dnStateManager != other.dnStateManager) throw new IllegalArgumentException("state managers do not match");
    
    int i = fieldNumbers.length - 1;
    if (i >= 0) {
      do dnCopyField(other, fieldNumbers[i]); while (--i >= 0);
    }
  }

  private static final String[] __dnFieldNamesInit() {
    // Alphabetical order fixes the numbers used in every switch: blob 0, createTime 1,
    // expirationTime 2, name 3, state 4, uuid 5.
    return new String[] {"blob", "createTime", "expirationTime", "name", "state", "uuid"};}

  private static final Class[] __dnFieldTypesInit() {
    // "[B" is the JVM name of byte[]; int uses Integer.TYPE because primitive classes cannot be
    // loaded by name.
    return new Class[] {___dn$loadClass("[B"), ___dn$loadClass("java.util.Date"), ___dn$loadClass("java.util.Date"), ___dn$loadClass("java.lang.String"), Integer.TYPE, ___dn$loadClass("java.lang.String")};}

  private static final byte[] __dnFieldFlagsInit() {
    return new byte[] {26, 21, 21, 21, 21, 24};}

  protected static int __dnGetInheritedFieldCount() {
    return 0;}

  /**
   * No inherited fields, so numbering starts at 0 and the six own fields make up the whole count.
   */
  protected static int dnGetManagedFieldCount() {
    return 6;}

  private static Class __dnPersistableSuperclassInit() {
    return null;}

  static {
    // All five values must be set before registerClass reads them; the extra MetaBlob built for
    // registration runs the constructor, so class loading itself calls genUuid once.
    dnFieldFlags = __dnFieldFlagsInit();
    dnFieldTypes = __dnFieldTypesInit();
    dnFieldNames = __dnFieldNamesInit();
    dnInheritedFieldCount = __dnGetInheritedFieldCount();
    dnPersistableSuperclass = __dnPersistableSuperclassInit();
    org.datanucleus.enhancer.EnhancementHelper.registerClass(___dn$loadClass("com.wellerix.keytrustee.entity.MetaBlob"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new MetaBlob()); }
  public static Class ___dn$loadClass(String string) {
    try {
      return Class.forName(string);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError (e.getMessage()); }

  }
  
  /**
   * A null state manager and dnFlags 0 make the clone's accessors read and write its fields
   * directly.
   */
  private Object dnSuperClone() throws CloneNotSupportedException {
    MetaBlob o = (MetaBlob) super.clone();
    o.dnFlags = 0;
    o.dnStateManager = null;
    return o;
  }
  
  private void writeObject(java.io.ObjectOutputStream objectOutputStream)
  throws java.io.IOException {dnPreSerialize();
                              objectOutputStream.defaultWriteObject();}
  
  protected static byte[] dnGetblob(MetaBlob objPC) {
    // Asks the state manager only when the instance is managed and field 0 is not loaded; unlike
    // the date, name and state getters, this check ignores dnFlags.
    return objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0) ? (byte[]) objPC.dnStateManager.getObjectField(objPC, 0, objPC.blob) : objPC.blob;
  }
  
  protected static void dnSetblob(MetaBlob objPC, byte[] val) {
    if (objPC.dnStateManager == null) {
      objPC.blob = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.blob, val);
    }
  }
  
  protected static java.util.Date dnGetcreateTime(MetaBlob objPC) {
    // Lazy load for field 1: only with dnFlags above 0, a state manager and the field not yet
    // loaded does the value come from the state manager; otherwise the field is read. Fields 2 to
    // 4 follow the same pattern.
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 1) ? (java.util.Date) objPC.dnStateManager.getObjectField(objPC, 1, objPC.createTime) : objPC.createTime;
  }
  
  protected static void dnSetcreateTime(MetaBlob objPC, java.util.Date val) {
    // Writes straight to the field when dnFlags is 0 or nothing manages the instance; otherwise
    // the state manager receives the field number plus old and new values, and assigns nothing
    // here.
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.createTime = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 1, objPC.createTime, val);
    }
  }
  
  protected static java.util.Date dnGetexpirationTime(MetaBlob objPC) {
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 2) ? (java.util.Date) objPC.dnStateManager.getObjectField(objPC, 2, objPC.expirationTime) : objPC.expirationTime;
  }
  
  protected static void dnSetexpirationTime(MetaBlob objPC, java.util.Date val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.expirationTime = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.expirationTime, val);
    }
  }
  
  protected static String dnGetname(MetaBlob objPC) {
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 3) ? objPC.dnStateManager.getStringField(objPC, 3, objPC.name) : objPC.name;
  }
  
  protected static void dnSetname(MetaBlob objPC, String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.name = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 3, objPC.name, val);
    }
  }
  
  protected static int dnGetstate(MetaBlob objPC) {
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 4) ? objPC.dnStateManager.getIntField(objPC, 4, objPC.state) : objPC.state;
  }
  
  protected static void dnSetstate(MetaBlob objPC, int val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.state = val;
    } else {
      objPC.dnStateManager.setIntField(objPC, 4, objPC.state, val);
    }
  }
  
  protected static String dnGetuuid(MetaBlob objPC) {
    // The primary key is never lazily loaded, so getUuid returns the field as it is, even when
    // managed.
    return objPC.uuid;
  }
  
  protected static void dnSetuuid(MetaBlob objPC, String val) {
    // A managed instance passes a key change to the state manager under field 5, whatever dnFlags
    // holds.
    if (objPC.dnStateManager == null) {
      objPC.uuid = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 5, objPC.uuid, val);
    }
  }
}
