/*
 * Supplies the persistence hooks for a key option attribute that declares no managed fields of its
 * own. Every field number is handled by the Attribute superclass, so the replace, provide and copy
 * calls forward there. This class adds its own instance factories, its own type check in
 * dnCopyFields and its own class registration. On loading, it registers empty name, type and flag
 * arrays with the DataNucleus EnhancementHelper and names Attribute as its persistable superclass,
 * so the field numbering it exposes is exactly the superclass's.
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

/**
 * Key option attribute, persisted in the table of its {@link Attribute} superclass.
 */
@PersistenceCapable
@Cacheable("true")
@Inheritance(strategy=InheritanceStrategy.SUPERCLASS_TABLE)
@XmlRootElement
public class KeyOptionAttribute extends Attribute implements Serializable, Persistable {
  private static final long serialVersionUID = 1L;
  private static final byte[] dnFieldFlags;
  private static final Class dnPersistableSuperclass;
  private static final Class[] dnFieldTypes;
  /**
   * Assigned at its declaration, which runs before the static block below because static
   * initializers execute in textual order; the array is empty because this class adds no managed
   * fields.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  private static final int dnInheritedFieldCount;

  static {
    // All four values must be set before registerClass reads them; registration also builds an
    // extra instance, so loading the class runs the no-argument constructor and one genUuid call.
    dnFieldTypes = __dnFieldTypesInit();
    dnFieldFlags = __dnFieldFlagsInit();
    dnInheritedFieldCount = __dnGetInheritedFieldCount();
    dnPersistableSuperclass = __dnPersistableSuperclassInit();
    EnhancementHelper.registerClass(___dn$loadClass("com.wellerix.keytrustee.entity.KeyOptionAttribute"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new KeyOptionAttribute());
  }

  public KeyOptionAttribute() {
    super();
    // Gives each instance built this way, including those from dnNewInstance, a fresh uuid; the
    // two-argument constructor below assigns none itself.
    this.uuid = ClouderaKMSDao.genUuid();
  }

  public KeyOptionAttribute(String key, String value) {
    super(key, value);
  }

  @Override
  public boolean dnIsDetached() {
    return false;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm) {
    KeyOptionAttribute result = new KeyOptionAttribute();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm, Object obj) {
    KeyOptionAttribute result = new KeyOptionAttribute();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  @Override
  public void dnReplaceField(int index) {
    super.dnReplaceField(index);
  }

  @Override
  public void dnProvideField(int index) {
    super.dnProvideField(index);
  }

  /**
   * With no own fields, every index goes straight to the superclass's copy method.
   */
  protected final void dnCopyField(KeyOptionAttribute obj, int index) {
    super.dnCopyField(obj, index);
  }

  @Override
  public void dnCopyFields(Object obj, int[] fieldNumbers) {
    // Rejects an unmanaged instance, a null array (as IllegalStateException, not
    // IllegalArgumentException) and a source of another type; the check below also rejects a
    // source held by a different state manager.
    if (dnStateManager == null) throw new IllegalStateException("state manager is null");
    if (fieldNumbers == null) throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof KeyOptionAttribute)) throw new IllegalArgumentException("object is not an object of type com.wellerix.keytrustee.entity.KeyOptionAttribute");
    KeyOptionAttribute other = (KeyOptionAttribute) obj;

    if (dnStateManager != other.dnStateManager) throw new IllegalArgumentException("state managers do not match");

    // Walks the numbers from last to first, so for {2, 5} field 5 is copied before field 2; an
    // empty array copies nothing.
    int i = fieldNumbers.length - 1;
    if (i >= 0) {
      do dnCopyField(other, fieldNumbers[i]); while (--i >= 0);
    }
  }

  private static final String[] __dnFieldNamesInit() {
    return new String[0];
  }

  private static final Class[] __dnFieldTypesInit() {
    return new Class[0];
  }

  private static final byte[] __dnFieldFlagsInit() {
    return new byte[0];
  }

  protected static int __dnGetInheritedFieldCount() {
    return Attribute.dnGetManagedFieldCount();
  }

  /**
   * Own count 0 plus the superclass count, so if Attribute manages N fields this class also
   * reports N.
   */
  protected static int dnGetManagedFieldCount() {
    return 0 + Attribute.dnGetManagedFieldCount();
  }

  private static Class __dnPersistableSuperclassInit() {
    return ___dn$loadClass("com.wellerix.keytrustee.entity.Attribute");
  }

  /**
   * Converts ClassNotFoundException into the unchecked NoClassDefFoundError, so the lookups can
   * run inside static initializers, which cannot throw checked exceptions.
   */
  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The clone has no state manager and dnFlags 0, so it is no longer tied to the persistence
   * layer.
   */
  private Object dnSuperClone() throws CloneNotSupportedException {
    KeyOptionAttribute o = (KeyOptionAttribute) super.clone();
    o.dnFlags = 0;
    o.dnStateManager = null;
    return o;
  }
}
