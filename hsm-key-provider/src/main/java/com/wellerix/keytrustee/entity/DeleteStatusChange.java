package com.wellerix.keytrustee.entity;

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
 * The deletion of a deposit: a deposit with one of these is no longer active. Stored in the table
 * of its {@link StatusChange} superclass.
 */
@PersistenceCapable
@Cacheable("true")
@Inheritance(strategy = InheritanceStrategy.SUPERCLASS_TABLE)
@XmlRootElement
public class DeleteStatusChange extends StatusChange implements Serializable, Persistable {
  private static final long serialVersionUID = 1L;
  private static final byte[] dnFieldFlags;
  private static final Class dnPersistableSuperclass;
  private static final Class[] dnFieldTypes;
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  private static final int dnInheritedFieldCount;

  static {
    dnFieldTypes = __dnFieldTypesInit();
    dnFieldFlags = __dnFieldFlagsInit();
    dnInheritedFieldCount = __dnGetInheritedFieldCount();
    dnPersistableSuperclass = __dnPersistableSuperclassInit();
    EnhancementHelper.registerClass(___dn$loadClass("com.wellerix.keytrustee.entity.DeleteStatusChange"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new DeleteStatusChange());
  }

  public DeleteStatusChange() {
    super();
  }

  public DeleteStatusChange(Deposit deposit) {
    this();
    this.deposit = deposit;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm) {
    DeleteStatusChange result = new DeleteStatusChange();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm, Object obj) {
    DeleteStatusChange result = new DeleteStatusChange();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  @Override
  public void dnReplaceField(int index) {
    // Every field number belongs to StatusChange, so the work is passed up unchanged.
    super.dnReplaceField(index);
  }

  @Override
  public void dnProvideField(int index) {
    super.dnProvideField(index);
  }

  protected final void dnCopyField(DeleteStatusChange obj, int index) {
    super.dnCopyField(obj, index);
  }

  @Override
  public void dnCopyFields(Object obj, int[] fieldNumbers) {
    if (dnStateManager == null) throw new IllegalStateException("state manager is null");
    if (fieldNumbers == null) throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof DeleteStatusChange)) throw new IllegalArgumentException("object is not an object of type com.wellerix.keytrustee.entity.DeleteStatusChange");
    DeleteStatusChange other = (DeleteStatusChange) obj;
    if (dnStateManager != other.dnStateManager) throw new IllegalArgumentException("state managers do not match");
    for (int i = fieldNumbers.length - 1; i >= 0; --i)
      dnCopyField(other, fieldNumbers[i]);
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
    return StatusChange.dnGetManagedFieldCount();
  }

  protected static int dnGetManagedFieldCount() {
    return 0 + StatusChange.dnGetManagedFieldCount();
  }

  private static Class __dnPersistableSuperclassInit() {
    return ___dn$loadClass("com.wellerix.keytrustee.entity.StatusChange");
  }

  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private Object dnSuperClone() throws CloneNotSupportedException {
    DeleteStatusChange o = (DeleteStatusChange) super.clone();
    o.dnFlags = 0;
    o.dnStateManager = null;
    return o;
  }
}
