/*
 * Persists an attribute kind that stores nothing beyond what Attribute holds, sharing Attribute's
 * table through superclass-table inheritance. Its field name, type and flag arrays are empty and
 * its managed count adds zero, so field replacement, provision and copying pass straight to
 * Attribute's versions. This class supplies its own instances to the state manager and checks
 * types when copying fields.
 */
package com.wellerix.keytrustee.entity;

import com.wellerix.keytrustee.dao.ClouderaKMSDao;

import java.io.Serializable;

import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.Inheritance;
import javax.jdo.annotations.InheritanceStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.xml.bind.annotation.XmlRootElement;

import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

@PersistenceCapable
@Cacheable(value="true")
@Inheritance(strategy=InheritanceStrategy.SUPERCLASS_TABLE)
@XmlRootElement
public  class DepositGroupAttribute extends com.wellerix.keytrustee.entity.Attribute implements java.io.Serializable, Persistable
{
  private static final long serialVersionUID = 1L;
  private static final byte[] dnFieldFlags;
  private static final Class dnPersistableSuperclass;
  private static final Class[] dnFieldTypes;
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  private static final int dnInheritedFieldCount;

  // Builds the field metadata and registers this class with DataNucleus
  static
  {
    // dnFieldNames is already set when these run, because its initializer comes earlier in the
    // source. Registering a sample instance runs the no-argument constructor, and so calls
    // genUuid, while the class loads.
    dnFieldTypes = __dnFieldTypesInit();
    dnFieldFlags = __dnFieldFlagsInit();
    dnInheritedFieldCount = __dnGetInheritedFieldCount();
    dnPersistableSuperclass = __dnPersistableSuperclassInit();
    EnhancementHelper.registerClass(___dn$loadClass("com.wellerix.keytrustee.entity.DepositGroupAttribute"),
      dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new DepositGroupAttribute());
  }

  /**
   * Every instance made this way gets a fresh uuid before any object id can overwrite it,
   * including those built by dnNewInstance.
   */
  public DepositGroupAttribute()
  {
    this.uuid = ClouderaKMSDao.genUuid();
  }

  public DepositGroupAttribute(String key, String value)
  {
    super(key, value);
  }

  public boolean dnIsDetached()
  {
    return false;
  }

  public Persistable dnNewInstance(StateManager sm)
  {
    DepositGroupAttribute result = new DepositGroupAttribute();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  /**
   * Builds a blank instance bound to sm, then takes its key from the object id through the
   * inherited key-copy method.
   */
  public Persistable dnNewInstance(StateManager sm, Object oid)
  {
    DepositGroupAttribute result = new DepositGroupAttribute();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  /**
   * This class declares no fields, so every index belongs to Attribute; replacement and provision
   * delegate unchanged.
   */
  public void dnReplaceField(int index)
  {
    super.dnReplaceField(index);
  }

  public void dnProvideField(int index)
  {
    super.dnProvideField(index);
  }

  protected final void dnCopyField(DepositGroupAttribute obj, int index)
  {
    super.dnCopyField(obj, index);
  }

  /**
   * Both objects must share one non-null state manager. Indices are copied from the last to the
   * first, each through Attribute's field copy.
   */
  public void dnCopyFields(Object obj, int[] indices)
  {
    if (this.dnStateManager == null)
      throw new IllegalStateException("state manager is null");
    if (indices == null)
      throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof DepositGroupAttribute))
      throw new IllegalArgumentException(
        "object is not an object of type com.wellerix.keytrustee.entity.DepositGroupAttribute");
    DepositGroupAttribute other = (DepositGroupAttribute)obj;
    if (this.dnStateManager != other.dnStateManager)
      throw new IllegalArgumentException(
        "state managers do not match");
    for (int i = indices.length - 1; i >= 0; --i)
      dnCopyField(other, indices[i]);
  }

  private static final String[] __dnFieldNamesInit()
  {
    return new String[0];
  }

  private static final Class[] __dnFieldTypesInit() {
    return new Class[0];
  }

  private static final byte[] __dnFieldFlagsInit() {
    return new byte[0];
  }

  protected static int __dnGetInheritedFieldCount() {
    return com.wellerix.keytrustee.entity.Attribute.dnGetManagedFieldCount();
  }

  /**
   * Equals Attribute's count because this class adds no managed fields, matching the empty name,
   * type and flag arrays.
   */
  protected static int dnGetManagedFieldCount()
  {
    return com.wellerix.keytrustee.entity.Attribute.dnGetManagedFieldCount() + 0;
  }

  private static Class __dnPersistableSuperclassInit()
  {
    return ___dn$loadClass("com.wellerix.keytrustee.entity.Attribute");
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so static
   * initializers can call it.
   */
  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Clears the flags and the state manager on the copy, so it is not tied to the original's
   * persistence context.
   */
  private Object dnSuperClone()
    throws CloneNotSupportedException
  {
    DepositGroupAttribute o = (DepositGroupAttribute)super.clone();
    o.dnFlags = 0;
    o.dnStateManager = null;
    return o;
  }
}
