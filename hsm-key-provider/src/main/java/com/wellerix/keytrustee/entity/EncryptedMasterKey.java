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
import org.datanucleus.identity.StringId;

/**
 * The master key of the metastore, stored encrypted under the keystore password, in table
 * "masterkey".
 */
@PersistenceCapable(table = "masterkey")
@XmlRootElement
public class EncryptedMasterKey implements Serializable, com.wellerix.keytrustee.dao.DaoInterface, Persistable {
  private static final long serialVersionUID = 1L;

  public EncryptedMasterKey() {
    uuid = ClouderaKMSDao.genUuid();
  }

  public EncryptedMasterKey(String key) {
    this();
    this.key = key;
  }

  @PrimaryKey
  @Column(name = "uuid")
  protected String uuid;

  @Column(name = "creation")
  protected Date createTime = new Date();

  @Column(name = "encrypted_key", jdbcType = "LONGVARCHAR")
  protected String key;

  @Override
  public String getUuid() {
    return dnGetuuid(this);
  }

  public Date getCreateTime() {
    return dnGetcreateTime(this);
  }

  public String getKey() {
    return dnGetkey(this);
  }

  //***************************************************
  // Datanucleus Code
  //***************************************************
  @Override
  public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
    if (fc == null) throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    if (!(oid instanceof StringId)) throw new ClassCastException("oid is not instanceof org.datanucleus.identity.StringId");
    fc.storeStringField(2, ((StringId) oid).getKey());
  }

  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    if (!(oid instanceof StringId)) throw new ClassCastException("key class is not org.datanucleus.identity.StringId or null");
    this.uuid = ((StringId) oid).getKey();
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public final Object dnGetObjectId() {
    return dnStateManager != null ? dnStateManager.getObjectId(this) : null;
  }

  @Override
  public final Object dnGetVersion() {
    return dnStateManager != null ? dnStateManager.getVersion(this) : null;
  }

  protected final void dnPreSerialize() {
    if (dnStateManager != null)
      dnStateManager.preSerialize(this);
  }

  @Override
  public final ExecutionContextReference dnGetExecutionContext() {
    return dnStateManager != null ? dnStateManager.getExecutionContext(this) : null;
  }

  @Override
  public final Object dnGetTransactionalObjectId() {
    return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
  }

  @Override
  public final boolean dnIsDeleted() {
    return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
  }

  @Override
  public final boolean dnIsDirty() {
    return dnStateManager != null ? dnStateManager.isDirty(this) : false;
  }

  @Override
  public final boolean dnIsNew() {
    return dnStateManager != null ? dnStateManager.isNew(this) : false;
  }

  @Override
  public final boolean dnIsPersistent() {
    return dnStateManager != null ? dnStateManager.isPersistent(this) : false;
  }

  @Override
  public final boolean dnIsTransactional() {
    return dnStateManager != null ? dnStateManager.isTransactional(this) : false;
  }

  @Override
  public boolean dnIsDetached() {
    return false;
  }

  @Override
  public void dnMakeDirty(String fieldName) {
    if (dnStateManager != null)
      dnStateManager.makeDirty(this, fieldName);
  }

  @Override
  public Object dnNewObjectIdInstance() {
    return new StringId(this.getClass(), uuid);
  }

  @Override
  public Object dnNewObjectIdInstance(Object key) {
    if (key == null) throw new IllegalArgumentException("key is null");
    return new StringId(this.getClass(), (String) key);
  }

  @Override
  public final void dnProvideFields(int[] fieldNumbers) {
    if (fieldNumbers == null) throw new IllegalArgumentException("argment is null");
    for (int i = fieldNumbers.length - 1; i >= 0; --i)
      dnProvideField(fieldNumbers[i]);
  }

  @Override
  public final void dnReplaceFields(int[] fieldNumbers) {
    if (fieldNumbers == null) throw new IllegalArgumentException("argument is null");
    for (int i = 0; i < fieldNumbers.length; ++i)
      dnReplaceField(fieldNumbers[i]);
  }

  @Override
  public final void dnReplaceFlags() {
    if (dnStateManager != null)
      dnFlags = dnStateManager.replacingFlags(this);
  }

  @Override
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    if (dnStateManager != null)
      dnStateManager = dnStateManager.replacingStateManager(this, sm);
    else {
      EnhancementHelper.checkAuthorizedStateManager(sm);
      dnStateManager = sm;
      dnFlags = 1;
    }
  }

  protected transient StateManager dnStateManager;
  protected transient byte dnFlags;
  private static final byte[] dnFieldFlags;
  private static final Class dnPersistableSuperclass;
  private static final Class[] dnFieldTypes;
  private static final String[] dnFieldNames;
  private static final int dnInheritedFieldCount;

  public Persistable dnNewInstance(StateManager sm) {
    EncryptedMasterKey result = new EncryptedMasterKey();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  public Persistable dnNewInstance(StateManager sm, Object oid) {
    EncryptedMasterKey result = new EncryptedMasterKey();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public void dnCopyFields(Object obj, int[] fieldNumbers) {
    if (dnStateManager == null) throw new IllegalStateException("state manager is null");
    if (fieldNumbers == null) throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof EncryptedMasterKey)) throw new IllegalArgumentException("object is not an object of type com.wellerix.keytrustee.entity.EncryptedMasterKey");
    EncryptedMasterKey other = (EncryptedMasterKey) obj;
    if (dnStateManager != other.dnStateManager) throw new IllegalArgumentException("state managers do not match");
    for (int i = fieldNumbers.length - 1; i >= 0; --i)
      dnCopyField(other, fieldNumbers[i]);
  }

  public void dnReplaceField(int dnFieldNumber) {
    if (dnStateManager == null) throw new IllegalStateException("state manager is null");
    switch (dnFieldNumber) {
    case 0:
      createTime = (java.util.Date) dnStateManager.replacingObjectField(this, dnFieldNumber);
      break;
    case 1:
      key = dnStateManager.replacingStringField(this, dnFieldNumber);
      break;
    case 2:
      uuid = dnStateManager.replacingStringField(this, dnFieldNumber);
      break;
    default:
      throw new IllegalArgumentException("out of field index :" + dnFieldNumber);
    }
  }

  public void dnProvideField(int dnFieldNumber) {
    if (dnStateManager == null) throw new IllegalStateException("state manager is null");
    switch (dnFieldNumber) {
    case 0:
      dnStateManager.providedObjectField(this, dnFieldNumber, createTime);
      break;
    case 1:
      dnStateManager.providedStringField(this, dnFieldNumber, key);
      break;
    case 2:
      dnStateManager.providedStringField(this, dnFieldNumber, uuid);
      break;
    default:
      throw new IllegalArgumentException("out of field index :" + dnFieldNumber);
    }
  }

  protected final void dnCopyField(EncryptedMasterKey obj, int index) {
    switch (index) {
    case 0:
      this.createTime = obj.createTime;
      break;
    case 1:
      this.key = obj.key;
      break;
    case 2:
      this.uuid = obj.uuid;
      break;
    default:
      throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  private static final String[] __dnFieldNamesInit() {
    return new String[] {"createTime", "key", "uuid"};
  }

  private static final Class[] __dnFieldTypesInit() {
    return new Class[] {___dn$loadClass("java.util.Date"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String")};
  }

  private static final byte[] __dnFieldFlagsInit() {
    return new byte[] {21, 21, 24};
  }

  protected static int __dnGetInheritedFieldCount() {
    return 0;
  }

  protected static int dnGetManagedFieldCount() {
    return 3;
  }

  private static Class __dnPersistableSuperclassInit() {
    return null;
  }

  static {
    dnFieldFlags = __dnFieldFlagsInit();
    dnFieldTypes = __dnFieldTypesInit();
    dnFieldNames = __dnFieldNamesInit();
    dnInheritedFieldCount = __dnGetInheritedFieldCount();
    dnPersistableSuperclass = __dnPersistableSuperclassInit();
    EnhancementHelper.registerClass(___dn$loadClass("com.wellerix.keytrustee.entity.EncryptedMasterKey"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new EncryptedMasterKey());
  }

  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private Object dnSuperClone() throws CloneNotSupportedException {
    EncryptedMasterKey o = (EncryptedMasterKey) super.clone();
    o.dnFlags = 0;
    o.dnStateManager = null;
    return o;
  }

  private void writeObject(java.io.ObjectOutputStream objectOutputStream) throws java.io.IOException {
    dnPreSerialize();
    objectOutputStream.defaultWriteObject();
  }

  protected static java.util.Date dnGetcreateTime(EncryptedMasterKey objPC) {
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0) ? (java.util.Date) objPC.dnStateManager.getObjectField(objPC, 0, objPC.createTime) : objPC.createTime;
  }

  protected static void dnSetcreateTime(EncryptedMasterKey objPC, java.util.Date val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.createTime = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.createTime, val);
    }
  }

  protected static String dnGetkey(EncryptedMasterKey objPC) {
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 1) ? objPC.dnStateManager.getStringField(objPC, 1, objPC.key) : objPC.key;
  }

  protected static void dnSetkey(EncryptedMasterKey objPC, String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.key = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 1, objPC.key, val);
    }
  }

  protected static String dnGetuuid(EncryptedMasterKey objPC) {
    return objPC.uuid;
  }

  protected static void dnSetuuid(EncryptedMasterKey objPC, String val) {
    if (objPC.dnStateManager == null) {
      objPC.uuid = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 2, objPC.uuid, val);
    }
  }
}

