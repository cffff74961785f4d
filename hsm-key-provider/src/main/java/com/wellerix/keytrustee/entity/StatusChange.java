package com.wellerix.keytrustee.entity;

import com.wellerix.keytrustee.dao.ClouderaKMSDao;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.Discriminator;
import javax.jdo.annotations.DiscriminatorStrategy;
import javax.jdo.annotations.Inheritance;
import javax.jdo.annotations.InheritanceStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Sequence;
import javax.jdo.annotations.SequenceStrategy;
import javax.xml.bind.annotation.XmlRootElement;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.StringId;

/**
 * A change of a deposit's status, numbered from StatusChangeSequence so that peers can ask for
 * the changes after the last number they have seen. Subclasses share the table "statuschange".
 */
@PersistenceCapable(table = "statuschange")
@Cacheable("true")
@Inheritance(strategy = InheritanceStrategy.NEW_TABLE)
@Discriminator(strategy = DiscriminatorStrategy.CLASS_NAME, column = "discriminator")
@Sequence(
  name = "StatusChangeSequence",
  datastoreSequence = "statuschange_seq",
  strategy = SequenceStrategy.CONTIGUOUS, allocationSize = 10)
@XmlRootElement
public abstract class StatusChange implements Serializable, Persistable {
  private static final long serialVersionUID = 1L;

  public StatusChange() {
    uuid = ClouderaKMSDao.genUuid();
  }

  @PrimaryKey
  @Column(name = "uuid")
  protected String uuid;

  @Column(name = "deposit_uuid")
  protected Deposit deposit;

  @Column(name = "seq")
  protected long sequenceNumber;

  /**
   * When the change was first made, on whichever peer made it.
   */
  @Column(name = "original_creation_time")
  protected Timestamp originalCreationTime;

  public String getUuid() {
    return dnGetuuid(this);
  }

  public void setUuid(String uuid) {
    dnSetuuid(this, uuid);
  }

  public Deposit getDeposit() {
    return dnGetdeposit(this);
  }

  public void setDeposit(Deposit deposit) {
    dnSetdeposit(this, deposit);
  }

  public long getSequenceNumber() {
    return dnGetsequenceNumber(this);
  }

  public void setSequenceNumber(long sequenceNumber) {
    dnSetsequenceNumber(this, sequenceNumber);
  }

  public Timestamp getOriginalCreationTime() {
    return dnGetoriginalCreationTime(this);
  }

  public void setOriginalCreationTime(Timestamp originalCreationTime) {
    dnSetoriginalCreationTime(this, originalCreationTime);
  }

  //***************************************************
  // Datanucleus Code
  //***************************************************
  @Override
  public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
    if (fc == null) throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    if (!(oid instanceof StringId)) throw new ClassCastException("oid is not instanceof org.datanucleus.identity.StringId");
    fc.storeStringField(3, ((StringId) oid).getKey());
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

  public void dnCopyFields(Object obj, int[] fieldNumbers) {
    if (dnStateManager == null) throw new IllegalStateException("state manager is null");
    if (fieldNumbers == null) throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof StatusChange)) throw new IllegalArgumentException("object is not an object of type com.wellerix.keytrustee.entity.StatusChange");
    StatusChange other = (StatusChange) obj;
    if (dnStateManager != other.dnStateManager) throw new IllegalArgumentException("state managers do not match");
    for (int i = fieldNumbers.length - 1; i >= 0; --i)
      dnCopyField(other, fieldNumbers[i]);
  }

  public void dnReplaceField(int dnFieldNumber) {
    if (dnStateManager == null) throw new IllegalStateException("state manager is null");
    switch (dnFieldNumber) {
    case 0:
      deposit = (com.wellerix.keytrustee.entity.Deposit) dnStateManager.replacingObjectField(this, dnFieldNumber);
      break;
    case 1:
      originalCreationTime = (java.sql.Timestamp) dnStateManager.replacingObjectField(this, dnFieldNumber);
      break;
    case 2:
      sequenceNumber = dnStateManager.replacingLongField(this, dnFieldNumber);
      break;
    case 3:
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
      dnStateManager.providedObjectField(this, dnFieldNumber, deposit);
      break;
    case 1:
      dnStateManager.providedObjectField(this, dnFieldNumber, originalCreationTime);
      break;
    case 2:
      dnStateManager.providedLongField(this, dnFieldNumber, sequenceNumber);
      break;
    case 3:
      dnStateManager.providedStringField(this, dnFieldNumber, uuid);
      break;
    default:
      throw new IllegalArgumentException("out of field index :" + dnFieldNumber);
    }
  }

  protected final void dnCopyField(StatusChange obj, int index) {
    switch (index) {
    case 0:
      this.deposit = obj.deposit;
      break;
    case 1:
      this.originalCreationTime = obj.originalCreationTime;
      break;
    case 2:
      this.sequenceNumber = obj.sequenceNumber;
      break;
    case 3:
      this.uuid = obj.uuid;
      break;
    default:
      throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  private static final String[] __dnFieldNamesInit() {
    return new String[] {"deposit", "originalCreationTime", "sequenceNumber", "uuid"};
  }

  private static final Class[] __dnFieldTypesInit() {
    return new Class[] {___dn$loadClass("com.wellerix.keytrustee.entity.Deposit"), ___dn$loadClass("java.sql.Timestamp"), Long.TYPE, ___dn$loadClass("java.lang.String")};
  }

  private static final byte[] __dnFieldFlagsInit() {
    return new byte[] {26, 21, 21, 24};
  }

  protected static int __dnGetInheritedFieldCount() {
    return 0;
  }

  protected static int dnGetManagedFieldCount() {
    return 4;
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
    EnhancementHelper.registerClass(___dn$loadClass("com.wellerix.keytrustee.entity.StatusChange"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, null);
  }

  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private Object dnSuperClone() throws CloneNotSupportedException {
    StatusChange o = (StatusChange) super.clone();
    o.dnFlags = 0;
    o.dnStateManager = null;
    return o;
  }

  private void writeObject(java.io.ObjectOutputStream objectOutputStream) throws java.io.IOException {
    dnPreSerialize();
    objectOutputStream.defaultWriteObject();
  }

  protected static com.wellerix.keytrustee.entity.Deposit dnGetdeposit(StatusChange objPC) {
    return objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0) ? (com.wellerix.keytrustee.entity.Deposit) objPC.dnStateManager.getObjectField(objPC, 0, objPC.deposit) : objPC.deposit;
  }

  protected static void dnSetdeposit(StatusChange objPC, com.wellerix.keytrustee.entity.Deposit val) {
    if (objPC.dnStateManager == null) {
      objPC.deposit = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.deposit, val);
    }
  }

  protected static java.sql.Timestamp dnGetoriginalCreationTime(StatusChange objPC) {
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 1) ? (java.sql.Timestamp) objPC.dnStateManager.getObjectField(objPC, 1, objPC.originalCreationTime) : objPC.originalCreationTime;
  }

  protected static void dnSetoriginalCreationTime(StatusChange objPC, java.sql.Timestamp val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.originalCreationTime = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 1, objPC.originalCreationTime, val);
    }
  }

  protected static long dnGetsequenceNumber(StatusChange objPC) {
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 2) ? objPC.dnStateManager.getLongField(objPC, 2, objPC.sequenceNumber) : objPC.sequenceNumber;
  }

  protected static void dnSetsequenceNumber(StatusChange objPC, long val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.sequenceNumber = val;
    } else {
      objPC.dnStateManager.setLongField(objPC, 2, objPC.sequenceNumber, val);
    }
  }

  protected static String dnGetuuid(StatusChange objPC) {
    return objPC.uuid;
  }

  protected static void dnSetuuid(StatusChange objPC, String val) {
    if (objPC.dnStateManager == null) {
      objPC.uuid = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 3, objPC.uuid, val);
    }
  }
}

