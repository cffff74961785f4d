package com.wellerix.keytrustee.entity;

import com.wellerix.keytrustee.dao.ClouderaKMSDao;
import com.wellerix.keytrustee.util.HsmKPConstants;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Version;
import javax.jdo.annotations.VersionStrategy;
import javax.xml.bind.annotation.XmlRootElement;

import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

@PersistenceCapable(table = "Transaction")
@Cacheable("true")
@Version(strategy = VersionStrategy.VERSION_NUMBER, column = "locking_version")
@XmlRootElement
public class Transaction implements Serializable, Persistable {

  @PrimaryKey
  @Column(name = "uuid")
    protected String uuid;
    
  public Transaction() {
    this.uuid = ClouderaKMSDao.genUuid();
  }

  public Transaction(String operation, String uuid, String entity) {
    this.uuid = ClouderaKMSDao.genUuid();
    this.operation = operation;
    this.obj_reference = uuid;
    this.entity = entity;
    this.client_version = HsmKPConstants.getVersion();
  }
  
  public String getUuid() {
    return this.uuid;
  }

  public void setUuid(String uuid) {
    dnSetuuid(this, uuid);
  }
    
  @Column(name = "creation")
  protected Date createTime = new Date();
  public Date getCreateTime() {
    return dnGetcreateTime(this);
  }

  public void setCreateTime(Date createTime) {
    dnSetcreateTime(this, createTime);
  }

  @Column(name="expiration")
  protected Date expirationTime;
  public Date getExpirationTime() {
    return dnGetexpirationTime(this);
  }

  public void setExpirationTime(Date expirationTime) {
    dnSetexpirationTime(this, expirationTime);
  }

  @Column(name = "state")
  protected int state;
  
  @Column(name = "operation")
    protected String operation;
  public void setOperation(String operation) {
    dnSetoperation(this, operation);
  }

  @Column(name = "entity")
    protected String entity;

  @Column(name="object_reference")
  protected String obj_reference;

  @Column (name="client_version")
  protected String client_version;

  private static final long serialVersionUID = 7643853239556655321L;

// Inserted transient and static fields
/* (enhanced by DataNucleus - do not edit) */
  protected transient StateManager dnStateManager;

/* (enhanced by DataNucleus - do not edit) */
  protected transient byte dnFlags;

/* (enhanced by DataNucleus - do not edit) */
  private static final byte[] dnFieldFlags;

/* (enhanced by DataNucleus - do not edit) */
  private static final java.lang.Class dnPersistableSuperclass;

/* (enhanced by DataNucleus - do not edit) */
  private static final java.lang.Class[] dnFieldTypes;

/* (enhanced by DataNucleus - do not edit) */
  private static final String[] dnFieldNames = __dnFieldNamesInit();

/* (enhanced by DataNucleus - do not edit) */
  private final static int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  /* (enhanced by DataNucleus - do not edit) */
    private static java.lang.Class[] __dnFieldTypesInit() {
    return new java.lang.Class[] {___dn$loadClass("java.lang.String"), ___dn$loadClass("java.util.Date"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.util.Date"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"), Integer.TYPE, ___dn$loadClass("java.lang.String")};
  }

/* (enhanced by DataNucleus - do not edit) */
    private static byte[] __dnFieldFlagsInit() {
    return new byte[]{(byte) 21, (byte) 21, (byte) 21, (byte) 21, (byte) 21, (byte) 21, (byte) 21, (byte) 24};
  }

  /* (enhanced by DataNucleus - do not edit) */
  protected static int __dnGetInheritedFieldCount()
  {
    return 0;
  }

  /* (enhanced by DataNucleus - do not edit) */
  protected static int dnGetManagedFieldCount()
  {
    return 8;
  }

    private static java.lang.Class __dnPersistableSuperclassInit() {
    return null;
  }

  static
    {
      dnFieldTypes = __dnFieldTypesInit();
      dnFieldFlags = __dnFieldFlagsInit();
      dnPersistableSuperclass = __dnPersistableSuperclassInit();
      EnhancementHelper.registerClass(___dn$loadClass("com.wellerix.keytrustee.entity.Transaction"),dnFieldNames,dnFieldTypes,dnFieldFlags,dnPersistableSuperclass,new com.wellerix.keytrustee.entity.Transaction());
    }

/* (enhanced by DataNucleus - do not edit) */
    private static String[] __dnFieldNamesInit() {
    return new String[]{"client_version", "createTime", "entity", "expirationTime", "obj_reference", "operation", "state", "uuid"};
  }

  // Methods

/* (enhanced by DataNucleus - do not edit) */
  public void dnCopyKeyFieldsFromObjectId(org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer fc, java.lang.Object oid)
  {
    if (fc == null)
      {
	throw new java.lang.IllegalArgumentException("ObjectIdFieldConsumer is null");
      }
    if (!(oid instanceof org.datanucleus.identity.StringId))
      {
	throw new ClassCastException("oid is not instanceof org.datanucleus.identity.StringId");
      }
    org.datanucleus.identity.StringId o = (org.datanucleus.identity.StringId)oid;
    fc.storeStringField(7, o.getKey());
  }

/* (enhanced by DataNucleus - do not edit) */
  protected void dnCopyKeyFieldsFromObjectId(java.lang.Object oid)
  {
    if (!(oid instanceof org.datanucleus.identity.StringId))
      {
	throw new ClassCastException("key class is not org.datanucleus.identity.StringId or null");
      }
    org.datanucleus.identity.StringId o = (org.datanucleus.identity.StringId)oid;
    this.uuid = o.getKey();
  }

/* (enhanced by DataNucleus - do not edit) */
  public void dnCopyKeyFieldsToObjectId(java.lang.Object oid)
  {
    throw new javax.jdo.JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

/* (enhanced by DataNucleus - do not edit) */
  public void dnCopyKeyFieldsToObjectId(org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier fs, java.lang.Object oid)
  {
    throw new javax.jdo.JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

/* (enhanced by DataNucleus - do not edit) */
  public final java.lang.Object dnGetObjectId()
  {
    return (this.dnStateManager != null ? this.dnStateManager.getObjectId(this) : null);
  }

/* (enhanced by DataNucleus - do not edit) */
  public final java.lang.Object dnGetVersion()
  {
    return (this.dnStateManager != null ? this.dnStateManager.getVersion(this) : null);
  }

/* (enhanced by DataNucleus - do not edit) */
  protected final void dnPreSerialize()
  {
    if (this.dnStateManager != null)
      {
	this.dnStateManager.preSerialize(this);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  public final org.datanucleus.enhancement.ExecutionContextReference dnGetExecutionContext()
  {
    return (this.dnStateManager != null ? this.dnStateManager.getExecutionContext(this) : null);
  }

/* (enhanced by DataNucleus - do not edit) */
  public final java.lang.Object dnGetTransactionalObjectId()
  {
    return (this.dnStateManager != null ? this.dnStateManager.getTransactionalObjectId(this) : null);
  }

/* (enhanced by DataNucleus - do not edit) */
  public final boolean dnIsDeleted()
  {
    return (this.dnStateManager != null ? this.dnStateManager.isDeleted(this) : false);
  }

/* (enhanced by DataNucleus - do not edit) */
  public final boolean dnIsDirty()
  {
    return (this.dnStateManager != null ? this.dnStateManager.isDirty(this) : false);
  }

/* (enhanced by DataNucleus - do not edit) */
  public final boolean dnIsNew()
  {
    return (this.dnStateManager != null ? this.dnStateManager.isNew(this) : false);
  }

/* (enhanced by DataNucleus - do not edit) */
  public final boolean dnIsPersistent()
  {
    return (this.dnStateManager != null ? this.dnStateManager.isPersistent(this) : false);
  }

/* (enhanced by DataNucleus - do not edit) */
  public final boolean dnIsTransactional()
  {
    return (this.dnStateManager != null ? this.dnStateManager.isTransactional(this) : false);
  }

/* (enhanced by DataNucleus - do not edit) */
  public void dnMakeDirty(String fieldName)
  {
    if (this.dnStateManager != null)
      {
	this.dnStateManager.makeDirty(this, fieldName);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  public java.lang.Object dnNewObjectIdInstance()
  {
    return new org.datanucleus.identity.StringId(this.getClass(), this.uuid);
  }

/* (enhanced by DataNucleus - do not edit) */
  public java.lang.Object dnNewObjectIdInstance(java.lang.Object key)
  {
    if (key == null)
      {
	throw new IllegalArgumentException("key is null");
      }
    if (key instanceof java.lang.String)
      {
	return new org.datanucleus.identity.StringId(this.getClass(), (String)key);
      }
    return new org.datanucleus.identity.StringId(this.getClass(), (String)key);
  }

/* (enhanced by DataNucleus - do not edit) */
  public final void dnProvideFields(int[] fieldNumbers)
  {
    if (fieldNumbers == null)
      {
	throw new IllegalArgumentException("argment is null");
      }
    for (int i = fieldNumbers.length - 1;i >= 0;--i)
      {
	this.dnProvideField(fieldNumbers[i]);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  public final void dnReplaceFields(int[] fieldNumbers)
  {
    if (fieldNumbers == null)
      {
	throw new IllegalArgumentException("argument is null");
      }
    for (int i = 0, c = fieldNumbers.length;i < c;++i)
      {
	this.dnReplaceField(fieldNumbers[i]);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  public final void dnReplaceFlags()
  {
    if (this.dnStateManager != null)
      {
	this.dnFlags = this.dnStateManager.replacingFlags(this);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  public final synchronized void dnReplaceStateManager(org.datanucleus.enhancement.StateManager sm)
  {
    if (this.dnStateManager != null)
      {
	this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
      }
    else
      {
	EnhancementHelper.checkAuthorizedStateManager(sm);

	this.dnStateManager = sm;
	this.dnFlags = 1;
      }
  }

  /* (enhanced by DataNucleus - do not edit) */
    public boolean dnIsDetached()
  {
    return false;
  }

  /* (enhanced by DataNucleus - do not edit) */
    public org.datanucleus.enhancement.Persistable dnNewInstance(org.datanucleus.enhancement.StateManager sm)
  {
    Transaction result = new Transaction();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

/* (enhanced by DataNucleus - do not edit) */
    public org.datanucleus.enhancement.Persistable dnNewInstance(org.datanucleus.enhancement.StateManager sm, java.lang.Object oid)
  {
    Transaction result = new Transaction();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(oid);
    return result;
  }

/* (enhanced by DataNucleus - do not edit) */
  public void dnReplaceField(int index)
  {
    if (this.dnStateManager == null)
      {
	throw new IllegalStateException("state manager is null");
      }
    switch (index)
      {
      case 0:
	this.client_version = this.dnStateManager.replacingStringField(this, index);
	return;
      case 1:
	this.createTime = (java.util.Date)this.dnStateManager.replacingObjectField(this, index);
	return;
      case 2:
	this.entity = this.dnStateManager.replacingStringField(this, index);
	return;
      case 3:
	this.expirationTime = (java.util.Date)this.dnStateManager.replacingObjectField(this, index);
	return;
      case 4:
	this.obj_reference = this.dnStateManager.replacingStringField(this, index);
	return;
      case 5:
	this.operation = this.dnStateManager.replacingStringField(this, index);
	return;
      case 6:
	this.state = this.dnStateManager.replacingIntField(this, index);
	return;
      case 7:
	this.uuid = this.dnStateManager.replacingStringField(this, index);
	return;
      default:
	throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  public void dnProvideField(int index)
  {
    if (this.dnStateManager == null)
      {
	throw new IllegalStateException("state manager is null");
      }
    switch (index)
      {
      case 0:
	this.dnStateManager.providedStringField(this, index, this.client_version);
	return;
      case 1:
	this.dnStateManager.providedObjectField(this, index, this.createTime);
	return;
      case 2:
	this.dnStateManager.providedStringField(this, index, this.entity);
	return;
      case 3:
	this.dnStateManager.providedObjectField(this, index, this.expirationTime);
	return;
      case 4:
	this.dnStateManager.providedStringField(this, index, this.obj_reference);
	return;
      case 5:
	this.dnStateManager.providedStringField(this, index, this.operation);
	return;
      case 6:
	this.dnStateManager.providedIntField(this, index, this.state);
	return;
      case 7:
	this.dnStateManager.providedStringField(this, index, this.uuid);
	return;
      default:
	throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  protected final void dnCopyField(Transaction o, int index)
  {
    switch (index)
      {
      case 0:
	this.client_version = o.client_version;
	return;
      case 1:
	this.createTime = o.createTime;
	return;
      case 2:
	this.entity = o.entity;
	return;
      case 3:
	this.expirationTime = o.expirationTime;
	return;
      case 4:
	this.obj_reference = o.obj_reference;
	return;
      case 5:
	this.operation = o.operation;
	return;
      case 6:
	this.state = o.state;
	return;
      case 7:
	this.uuid = o.uuid;
	return;
      default:
	throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  public void dnCopyFields(java.lang.Object pc, int[] fieldNumbers)
  {
    if (this.dnStateManager == null)
      {
	throw new IllegalStateException("state manager is null");
      }
    if (fieldNumbers == null)
      {
	throw new IllegalStateException("fieldNumbers is null");
      }
    if (!(pc instanceof Transaction))
      {
	throw new IllegalArgumentException("object is not an object of type com.wellerix.keytrustee.entity.Transaction");
      }
    Transaction other = (Transaction)pc;
    if (this.dnStateManager != (other.dnStateManager))
      {
	throw new IllegalArgumentException("state managers do not match");
      }
    for (int i = fieldNumbers.length - 1;i >= 0;--i)
      {
	this.dnCopyField(other, fieldNumbers[i]);
      }
  }

  // Utilities

/* (enhanced by DataNucleus - do not edit) */
  public static java.lang.Class ___dn$loadClass(String className)
  {
    try
      {
	return java.lang.Class.forName(className);
      }
    catch (ClassNotFoundException e)
      {
	throw new NoClassDefFoundError(e.getMessage());
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  private java.lang.Object dnSuperClone()
    throws
      java.lang.CloneNotSupportedException
  {
    Transaction o = (Transaction)super.clone();
    o.dnFlags = 0;
    o.dnStateManager = null;
    return o;
  }

/* (enhanced by DataNucleus - do not edit) */
  private void writeObject(java.io.ObjectOutputStream out)
    throws
      java.io.IOException
  {
    this.dnPreSerialize();
    out.defaultWriteObject();
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static String dnGetclient_version(Transaction objPC)
  {
    if (objPC.dnFlags > 0)
      {
	org.datanucleus.enhancement.StateManager sm = objPC.dnStateManager;
	if (sm != null && !sm.isLoaded(objPC, 0))
	  {
	    return sm.getStringField(objPC, 0, objPC.client_version);
	  }
      }
    return objPC.client_version;
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static void dnSetclient_version(Transaction objPC, String val)
  {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null)
      {
	objPC.client_version = val;
      }
    else
      {
	objPC.dnStateManager.setStringField(objPC, 0, objPC.client_version, val);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static java.util.Date dnGetcreateTime(Transaction objPC)
  {
    if (objPC.dnFlags > 0)
      {
	org.datanucleus.enhancement.StateManager sm = objPC.dnStateManager;
	if (sm != null && !sm.isLoaded(objPC, 1))
	  {
	    return (java.util.Date)sm.getObjectField(objPC, 1, objPC.createTime);
	  }
      }
    return objPC.createTime;
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static void dnSetcreateTime(Transaction objPC, java.util.Date val)
  {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null)
      {
	objPC.createTime = val;
      }
    else
      {
	objPC.dnStateManager.setObjectField(objPC, 1, objPC.createTime, val);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static String dnGetentity(Transaction objPC)
  {
    if (objPC.dnFlags > 0)
      {
	org.datanucleus.enhancement.StateManager sm = objPC.dnStateManager;
	if (sm != null && !sm.isLoaded(objPC, 2))
	  {
	    return sm.getStringField(objPC, 2, objPC.entity);
	  }
      }
    return objPC.entity;
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static void dnSetentity(Transaction objPC, String val)
  {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null)
      {
	objPC.entity = val;
      }
    else
      {
	objPC.dnStateManager.setStringField(objPC, 2, objPC.entity, val);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static java.util.Date dnGetexpirationTime(Transaction objPC)
  {
    if (objPC.dnFlags > 0)
      {
	org.datanucleus.enhancement.StateManager sm = objPC.dnStateManager;
	if (sm != null && !sm.isLoaded(objPC, 3))
	  {
	    return (java.util.Date)sm.getObjectField(objPC, 3, objPC.expirationTime);
	  }
      }
    return objPC.expirationTime;
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static void dnSetexpirationTime(Transaction objPC, java.util.Date val)
  {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null)
      {
	objPC.expirationTime = val;
      }
    else
      {
	objPC.dnStateManager.setObjectField(objPC, 3, objPC.expirationTime, val);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static String dnGetobj_reference(Transaction objPC)
  {
    if (objPC.dnFlags > 0)
      {
	org.datanucleus.enhancement.StateManager sm = objPC.dnStateManager;
	if (sm != null && !sm.isLoaded(objPC, 4))
	  {
	    return sm.getStringField(objPC, 4, objPC.obj_reference);
	  }
      }
    return objPC.obj_reference;
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static void dnSetobj_reference(Transaction objPC, String val)
  {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null)
      {
	objPC.obj_reference = val;
      }
    else
      {
	objPC.dnStateManager.setStringField(objPC, 4, objPC.obj_reference, val);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static String dnGetoperation(Transaction objPC)
  {
    if (objPC.dnFlags > 0)
      {
	org.datanucleus.enhancement.StateManager sm = objPC.dnStateManager;
	if (sm != null && !sm.isLoaded(objPC, 5))
	  {
	    return sm.getStringField(objPC, 5, objPC.operation);
	  }
      }
    return objPC.operation;
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static void dnSetoperation(Transaction objPC, String val)
  {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null)
      {
	objPC.operation = val;
      }
    else
      {
	objPC.dnStateManager.setStringField(objPC, 5, objPC.operation, val);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static int dnGetstate(Transaction objPC)
  {
    if (objPC.dnFlags > 0)
      {
	org.datanucleus.enhancement.StateManager sm = objPC.dnStateManager;
	if (sm != null && !sm.isLoaded(objPC, 6))
	  {
	    return sm.getIntField(objPC, 6, objPC.state);
	  }
      }
    return objPC.state;
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static void dnSetstate(Transaction objPC, int val)
  {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null)
      {
	objPC.state = val;
      }
    else
      {
	objPC.dnStateManager.setIntField(objPC, 6, objPC.state, val);
      }
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static String dnGetuuid(Transaction objPC)
  {
    return objPC.uuid;
  }

/* (enhanced by DataNucleus - do not edit) */
  protected static void dnSetuuid(Transaction objPC, String val)
  {
    if (objPC.dnStateManager == null)
      {
	objPC.uuid = val;
      }
    else
      {
	objPC.dnStateManager.setStringField(objPC, 7, objPC.uuid, val);
      }
  }
}
