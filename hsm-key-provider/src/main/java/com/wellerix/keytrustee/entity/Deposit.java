/*
 * Maps one row of the deposit table to a Java object and implements the Persistable contract so
 * that a JDO state manager can track, load and save it. Each persistent field has a fixed number
 * from 0 to 21. That number is its position in the name, type and flag arrays and the case label
 * used for it in every switch. The public getters and setters call static dnGet/dnSet helpers.
 * These go through the attached StateManager when the rules for that field allow it, and otherwise
 * read or write the field directly. The state manager reads values out through dnProvideField,
 * writes loaded values in through dnReplaceField and copies between instances with dnCopyFields,
 * all keyed by the same numbers. The class registers this metadata with EnhancementHelper once,
 * when the class is initialised.
 */
package com.wellerix.keytrustee.entity;

import com.wellerix.keytrustee.dao.ClouderaKMSDao;
import com.wellerix.keytrustee.dao.DaoInterface;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.Order;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Sequence;
import javax.jdo.annotations.SequenceStrategy;
import javax.jdo.annotations.Version;
import javax.jdo.annotations.VersionStrategy;
import javax.xml.bind.annotation.XmlRootElement;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.StringId;

/**
 * This is an entity/persistence JAVA model
 * representing a key deposit into the key trustee kms. A deposit is a managed
 * key item, belonging to a group with management/audit options.
 * It has a uuid (primary key), a state and an expiration date.
 * It has a version, a name, a longer description and a type name.
 */
@PersistenceCapable(table="deposit")
@Cacheable("true")
@Sequence(
  name="DepositSequence",
  datastoreSequence="deposit_seq",
  strategy=SequenceStrategy.CONTIGUOUS, allocationSize=10)
@Version( // this is for locking capabilities
  strategy=VersionStrategy.VERSION_NUMBER,
  column="locking_version")
@XmlRootElement
public class Deposit implements Serializable, DaoInterface, Persistable {
  private static final long serialVersionUID = 1L;

  /**
   * This is a relationship field (number 15), like group, keyOption, metaBlob and
   * deleteStatusChanges. Its accessors use the state manager whenever one is attached, whatever
   * dnFlags holds.
   */
  @Column(name = "server_uuid")
  protected Server server;
  @Column(name = "group_uuid")
  protected DepositGroup group;

  /**
   * Under JDO dependent-field semantics, deleting this Deposit also deletes the KeyOption it
   * references.
   */
  @Column(name = "option_uuid")
  @Persistent(dependent = "true")
  protected KeyOption keyOption;

  @Column(name = "metablob_id")
  protected MetaBlob metaBlob;

  /**
   * Field initializers have already run when this body starts: createTime is now, the int and long
   * counters are 0 and deleteStatusChanges is an empty list. This body only adds a fresh uuid from
   * the DAO helper. dnNewInstance and the static registration block also build instances through
   * this constructor, so each of them calls genUuid too.
   */
  public Deposit() {
    this.uuid = ClouderaKMSDao.genUuid();
  }

  @Persistent(mappedBy="deposit")
  @Order // javax.jdo.annotations
  List<DeleteStatusChange> deleteStatusChanges = new ArrayList<>();

  /**
   * This is field number 20 and the key wrapped in the StringId object id by
   * dnNewObjectIdInstance.
   */
  @PrimaryKey // for JDO
  @Column(name="uuid")
  protected String  uuid;

  /**
   * The uuid is taken as given and genUuid is not called. name and content are turned into Strings
   * with toString, so a null for either throws NullPointerException. The signature argument is
   * stored as sha512. Fields not set here keep their initializer values, for example createTime
   * set to the construction time.
   */
  public Deposit(
      String uuid,
      Long semnuence_number,
      CharSequence name,
      CharSequence content,
      Integer state,
      String signature,
      String description
  ) {
    this.uuid =  uuid;
    this.sequenceNumber = semnuence_number;
    this.name = name.toString();
    this.content = content.toString();
    this.state = state;
    this.sha512 = signature;
    this.description = description;
  }

  /**
   * Only the key is set here; every other field keeps its initializer default.
   */
  public Deposit(String uuid) {
    this.uuid =  uuid;
  }

  /**
   * When the state manager reports field 3 as not loaded, it supplies the list, which may be
   * loaded at this point.
   */
  public List<DeleteStatusChange> getDeleteStatusChanges() {
    return dnGetdeleteStatusChanges(this);
  }

  public void setDeleteStatusChanges(
      List<DeleteStatusChange> deleteStatusChanges) {
    dnSetdeleteStatusChanges(this, deleteStatusChanges);
  }

  public MetaBlob getMetaBlob() {
    return dnGetmetaBlob(this);
  }

  public void setMetaBlob(MetaBlob metaBlob) {
    dnSetmetaBlob(this, metaBlob);
  }

  /**
   * Once a state manager is attached, the change goes through it even if dnFlags is 0, unlike the
   * setters for the simple fields.
   */
  public void setKeyOption(KeyOption keyOption) {
    dnSetkeyOption(this, keyOption);
  }

  /**
   * @return the server
   */
  public Server getServer() {
    return dnGetserver(this);
  }

  /**
   * @param server the server to set
   */
  public void setServer(Server server) {
    dnSetserver(this, server);
  }

  /**
   * @return the group
   */
  public DepositGroup getGroup() {
    return dnGetgroup(this);
  }

  /**
   * @param group the group to set
   */
  public void setGroup(DepositGroup group) {
    dnSetgroup(this, group);
  }

  public KeyOption getKeyOption() {
    return dnGetkeyOption(this);
  }

  /**
   * Reads the raw uuid field through dnGetuuid, without asking the state manager.
   */
  @Override
  public String getUuid() {
    return dnGetuuid(this);
  }

  public void setUuid(String uuid) {
    dnSetuuid(this, uuid);
  }

  // populated with the construction time by default
  public Date getCreateTime() {
    return dnGetcreateTime(this);
  }
  /**
   * createTime is mapped with updatable=false, so a new value set here on a stored row is not
   * meant to reach the column on update.
   */
  public void setCreateTime(Date createTime) {
    dnSetcreateTime(this, createTime);
  }

  public Date getExpirationTime() {
    return dnGetexpirationTime(this);
  }
  public void setExpirationTime(Date expirationTime) {
    dnSetexpirationTime(this, expirationTime);
  }

  /**
   * Defaults to 0 by its field initializer. When the instance is managed and field 17 is not
   * loaded, the value comes from the state manager.
   */
  public int getState() {
    return dnGetstate(this);
  }
  public void  setState(int state) {
    dnSetstate(this, state);
  }

  public String getContent() {
    return dnGetcontent(this);
  }
  public void setContent(String content) {
    dnSetcontent(this, content);
  }

  public String getSha512() {
    return dnGetsha512(this);
  }
  /**
   * The four-argument-plus constructor fills this same field from its signature parameter.
   */
  public void setSha512(String signature) {
    dnSetsha512(this, signature);
  }

  public String getDescription() {
    return dnGetdescription(this);
  }
  public void setDescription(String description) {
    dnSetdescription(this, description);
  }

  public String getType() {
    return dnGettype(this);
  }
  public void setType(String type) {
    dnSettype(this, type);
  }

  // the alias is stored as the name
  public String getAlias() {
    return dnGetname(this);
  }

  public void setAlias(String alias) {
    dnSetname(this, alias);
  }

  /**
   * getName and getAlias both read field 9, so a value set through either setter is seen by both
   * getters.
   */
  public String getName() {
    return dnGetname(this);
  }
  public void setName(String name) {
    dnSetname(this, name);
  }

  public String getUrl() {
    return dnGeturl(this);
  }
  public void setUrl(String url) {
    dnSeturl(this, url);
  }

  /**
   * This is the persistent "version" column (field 21). It is separate from the optimistic-locking
   * value kept in locking_version, which dnGetVersion returns.
   */
  public int getVersion() {
    return dnGetversion(this);
  }

  public void setVersion(int version) {
    dnSetversion(this, version);
  }

  public int getArchive() {
    return dnGetarchive(this);
  }

  public void setArchive(int archive) {
    dnSetarchive(this, archive);
  }

  /**
   * @return the retrieval_count
   */
  public long getRetrieval_count() {
    return dnGetretrieval_count(this);
  }

  /**
   * @param retrieval_count the retrieval_count to set
   */
  public void setRetrieval_count(long retrieval_count) {
    dnSetretrieval_count(this, retrieval_count);
  }

  /**
   * @return the retrieval_limit
   */
  public long getRetrieval_limit() {
    return dnGetretrieval_limit(this);
  }

  /**
   * @param retrieval_limit the retrieval_limit to set
   */
  public void setRetrieval_limit(long retrieval_limit) {
    dnSetretrieval_limit(this, retrieval_limit);
  }

  /**
   * @return the sequence number
   */
  public long getSequenceNumber() {
    return dnGetsequenceNumber(this);
  }

  /**
   * @param sequenceNumber the sequence number to set
   */
  public void setSequenceNumber(long sequenceNumber) {
    dnSetsequenceNumber(this, sequenceNumber);
  }

  /**
   * @return the original_uuid
   */
  public String getOriginal_uuid() {
    return dnGetoriginal_uuid(this);
  }

  /**
   * @param original_uuid the original_uuid to set
   */
  public void setOriginal_uuid(String original_uuid) {
    dnSetoriginal_uuid(this, original_uuid);
  }

  /**
   * Set to the construction time by the initializer on every constructor path. The
   * javax.persistence Column marks it not-null and not updatable.
   */
  @javax.persistence.Column(updatable=false, name="creation", nullable=false)
  protected Date createTime = new Date();

  @Column(name = "expiration")
  protected Date expirationTime;

  @Column(name = "state")
  protected int state = 0;

  @Column(name = "content", jdbcType="LONGVARCHAR")
  protected String content;

  @Column(name = "sha512")
  protected String sha512;

  @Column(name = "description")
  protected String description;

  @Column(name = "type")
  protected String type;

  @Column(name = "name")
  protected String name;

  @Column(name = "url")
  protected String url;

  @Column(name = "version")
  protected int version = 0;

  @Column(name = "archive")
  protected int archive = 0;

  @Column(name = "retrieval_count")
  protected long retrieval_count = 0;

  /**
   * There is no initializer, so this takes the long default of 0 until it is set.
   */
  @Column(name = "retrieval_limit")
  protected long retrieval_limit;

  @Column(name = "seq")
  protected long sequenceNumber;

  @Column(name = "original_uuid")
  protected String original_uuid;

  /**
   * There is no initializer, so this stays null on every constructor path until
   * setOriginalCreationTime is called. It is package-private and has field number 10.
   */
  @javax.persistence.Column(updatable=false, name = "original_creation_time",
      nullable = false)
  Timestamp originalCreationTime;

  public Timestamp getOriginalCreationTime() {
    return dnGetoriginalCreationTime(this);
  }

  public void setOriginalCreationTime(Timestamp originalCreationTime) {
    dnSetoriginalCreationTime(this, originalCreationTime);
  }

  // the following are all datanucleus enhancement overrides.

  protected transient StateManager dnStateManager;
  /**
   * While this is 0, the simple-field accessors bypass the state manager. It is set to 1 when a
   * manager is first attached in dnReplaceStateManager or dnNewInstance, refreshed by
   * dnReplaceFlags and reset to 0 in dnSuperClone. Getters need a value above 0, while setters
   * need any value other than 0. Like dnStateManager, it is transient and is not serialized.
   */
  protected transient byte dnFlags;

  /**
   * Hands the StringId key to the consumer as field 20 (uuid). A null consumer throws
   * IllegalArgumentException, and an oid that is not a StringId throws ClassCastException.
   */
  public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc,
      Object oid) {
    if (fc == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (oid instanceof StringId == false) {
      throw new ClassCastException("oid is not instanceof " +
          StringId.class.getName());
    }
    StringId o = (StringId) oid;
    fc.storeStringField(20, o.getKey());
  }

  /**
   * A null oid also fails the instanceof test, so null gives a ClassCastException rather than a
   * NullPointerException.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    if (oid instanceof StringId == false) {
      throw new ClassCastException("key class is not " +
          StringId.class.getName() + " or null");
    }
    StringId o = (StringId) oid;
    this.uuid = o.getKey();
  }

  /**
   * The id is a StringId, which carries a single key, so no fields are copied into it. The id is
   * built from uuid by dnNewObjectIdInstance instead.
   */
  public void dnCopyKeyFieldsToObjectId(Object oid) {
    throw new JDOFatalInternalException(
        "It's illegal to call dnCopyKeyFieldsToObjectId"
        + " for a class with single-field identity.");
  }

  public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs,
      Object paramObject) {
    throw new JDOFatalInternalException(
        "It's illegal to call dnCopyKeyFieldsToObjectId"
        + " for a class with single-field identity.");
  }

  /**
   * Returns null while no state manager is attached.
   */
  public final Object dnGetObjectId() {
    if (this.dnStateManager != null) {
      return this.dnStateManager.getObjectId(this);
    }
    return null;
  }

  /**
   * This is the state manager's locking version for this object, not the int version field.
   */
  public final Object dnGetVersion() {
    if (this.dnStateManager != null) {
      return this.dnStateManager.getVersion(this);
    }
    return null;
  }

  /**
   * writeObject calls this so the attached manager can act before the default serialization runs.
   */
  protected final void dnPreSerialize() {
    if (this.dnStateManager != null) {
      this.dnStateManager.preSerialize(this);
    }
  }

  /**
   * This and the dnIs* queries below return null or false when no manager is attached, and
   * otherwise ask the manager.
   */
  public final ExecutionContextReference dnGetExecutionContext() {
    return this.dnStateManager != null ? this.dnStateManager
        .getExecutionContext(this) : null;
  }

  public final Object dnGetTransactionalObjectId() {
    return this.dnStateManager != null ? this.dnStateManager
        .getTransactionalObjectId(this) : null;
  }

  public final boolean dnIsDeleted() {
    return this.dnStateManager != null ? this.dnStateManager.isDeleted(this)
        : false;
  }

  public final boolean dnIsDirty() {
    if (this.dnStateManager != null) {
      return this.dnStateManager.isDirty(this);
    }
    return false;
  }

  public final boolean dnIsNew() {
    return this.dnStateManager != null ? this.dnStateManager.isNew(this)
        : false;
  }

  public final boolean dnIsPersistent() {
    return this.dnStateManager != null ? this.dnStateManager.isPersistent(this)
        : false;
  }

  public final boolean dnIsTransactional() {
    return this.dnStateManager != null ? this.dnStateManager
        .isTransactional(this) : false;
  }

  /**
   * Does nothing on an unmanaged instance.
   */
  public void dnMakeDirty(String fieldName) {
    if (this.dnStateManager != null) {
      this.dnStateManager.makeDirty(this, fieldName);
    }
  }

  /**
   * Wraps the current uuid with the runtime class, so a uuid "abc" gives a StringId for Deposit
   * (or the subclass) with key "abc".
   */
  public Object dnNewObjectIdInstance() {
    return new StringId(getClass(), this.uuid);
  }

  /**
   * A null key throws IllegalArgumentException before any id is built.
   */
  public Object dnNewObjectIdInstance(Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    if (key instanceof String == false) {
      return new StringId(getClass(), (String) key);
    }
    return new StringId(getClass(), (String) key);
  }

  /**
   * Walks the indices from last to first, so {2, 9} provides field 9 and then field 2. An empty
   * array does nothing and null throws.
   */
  public final void dnProvideFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argment is null");
    }
    int i = -1 + indices.length;
    if (i >= 0) {
      do {
        dnProvideField(indices[i]);
        i--;
      } while (i >= 0);
    }
  }

  /**
   * Unlike dnProvideFields, this walks the indices from first to last, so {2, 9} replaces field 2
   * and then field 9.
   */
  public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    int i = 0;
    int j = indices.length;
    if (j > 0) {
      do {
        dnReplaceField(indices[i]);
        i++;
      } while (i < j);
    }
  }

  public final void dnReplaceFlags() {
    if (this.dnStateManager != null) {
      this.dnFlags = this.dnStateManager.replacingFlags(this);
    }
  }

  /**
   * Synchronized so that two threads cannot both see a null manager and attach at the same time.
   * If a manager is already attached, it decides what replaces it. The first attach checks
   * authorisation through EnhancementHelper and then sets dnFlags to 1 so the accessors start
   * routing through the manager.
   */
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager
          .replacingStateManager(this, sm);
    } else {
      EnhancementHelper.checkAuthorizedStateManager(sm);
      this.dnStateManager = sm;
      this.dnFlags = 1;
    }
  }

  /**
   * Always returns false, so an instance never reports itself as detached.
   */
  public boolean dnIsDetached() {
    return false;
  }

  /**
   * Built through the no-arg constructor, so it gets a fresh uuid. The manager is attached
   * directly with dnFlags 1, without the authorisation check in dnReplaceStateManager.
   */
  public Persistable dnNewInstance(StateManager sm) {
    Deposit result = new Deposit();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  /**
   * The uuid generated by the constructor is overwritten with the key of obj, which must be a
   * StringId.
   */
  public Persistable dnNewInstance(StateManager sm, Object obj) {
    Deposit result = new Deposit();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  /**
   * The manager writes a value into the field with this number. The casts assume the manager
   * returns the type listed at the same index in dnFieldTypes. An index outside 0..21 throws
   * IllegalArgumentException, and so does calling this with no manager attached.
   */
  public void dnReplaceField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
    case 0:
      this.archive = this.dnStateManager.replacingIntField(this, index);
      break;

    case 1:
      this.content = this.dnStateManager.replacingStringField(this, index);
      break;

    case 2:
      this.createTime = (Date) this.dnStateManager.replacingObjectField(
          this, index);
      break;

    case 3:
      this.deleteStatusChanges = (List<DeleteStatusChange>)
          this.dnStateManager.replacingObjectField(this, index);
      break;

    case 4:
      this.description =
          this.dnStateManager.replacingStringField(this, index);
      break;

    case 5:
      this.expirationTime = (Date) this.dnStateManager
          .replacingObjectField(this, index);
      break;

    case 6:
      this.group = (DepositGroup) this.dnStateManager
          .replacingObjectField(this, index);
      break;

    case 7:
      this.keyOption = (KeyOption) this.dnStateManager.replacingObjectField(
          this, index);
      break;

    case 8:
      this.metaBlob = (MetaBlob) this.dnStateManager.replacingObjectField(
          this, index);
      break;

    case 9:
      this.name = this.dnStateManager.replacingStringField(this, index);
      break;

    case 10:
      this.originalCreationTime = (Timestamp) this.dnStateManager
          .replacingObjectField(this, index);
      break;

    case 11:
      this.original_uuid = this.dnStateManager.replacingStringField(this,
          index);
      break;

    case 12:
      this.retrieval_count =
          this.dnStateManager.replacingLongField(this, index);
      break;

    case 13:
      this.retrieval_limit =
          this.dnStateManager.replacingLongField(this, index);
      break;

    case 14:
      this.sequenceNumber = this.dnStateManager.replacingLongField(this, index);
      break;

    case 15:
      this.server = (Server) this.dnStateManager.replacingObjectField(this, index);
      break;

    case 16:
      this.sha512 =
          this.dnStateManager.replacingStringField(this, index);
      break;

    case 17:
      this.state = this.dnStateManager.replacingIntField(this, index);
      break;

    case 18:
      this.type = this.dnStateManager.replacingStringField(this, index);
      break;

    case 19:
      this.url =
          this.dnStateManager.replacingStringField(this, index);
      break;

    case 20:
      this.uuid =
          this.dnStateManager.replacingStringField(this, index);
      break;

    case 21:
      this.version =  this.dnStateManager.replacingIntField(this, index);
      break;

    default:
      throw new IllegalArgumentException(
          new StringBuffer("out of field index :").append(index).toString());
    }
  }

  /**
   * Sends the raw field value to the manager without going through the getters, so it never
   * triggers a load for that field.
   */
  public void dnProvideField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
    case 0:
      this.dnStateManager.providedIntField(this, index, this.archive);
      break;

    case 1:
      this.dnStateManager.providedStringField(this, index, this.content);
      break;

    case 2:
      this.dnStateManager.providedObjectField(this, index, this.createTime);
      break;

    case 3:
      this.dnStateManager.providedObjectField(this, index,
          this.deleteStatusChanges);
      break;

    case 4:
      this.dnStateManager.providedStringField(this, index, this.description);
      break;

    case 5:
      this.dnStateManager.providedObjectField(this, index, this.expirationTime);
      break;

    case 6:
      this.dnStateManager.providedObjectField(this, index, this.group);
      break;

    case 7:
      this.dnStateManager.providedObjectField(this, index, this.keyOption);
      break;

    case 8:
      this.dnStateManager.providedObjectField(this, index, this.metaBlob);
      break;

    case 9:
      this.dnStateManager.providedStringField(this, index, this.name);
      break;

    case 10:
      this.dnStateManager.providedObjectField(this, index,
          this.originalCreationTime);
      break;

    case 11:
      this.dnStateManager.providedStringField(this, index, this.original_uuid);
      break;

    case 12:
      this.dnStateManager.providedLongField(this, index, this.retrieval_count);
      break;

    case 13:
      this.dnStateManager.providedLongField(this, index, this.retrieval_limit);
      break;

    case 14:
      this.dnStateManager.providedLongField(this, index, this.sequenceNumber);
      break;

    case 15:
      this.dnStateManager.providedObjectField(this, index, this.server);
      break;

    case 16:
      this.dnStateManager.providedStringField(this, index, this.sha512);
      break;

    case 17:
      this.dnStateManager.providedIntField(this, index, this.state);
      break;

    case 18:
      this.dnStateManager.providedStringField(this, index, this.type);
      break;

    case 19:
      this.dnStateManager.providedStringField(this, index, this.url);
      break;

    case 20:
      this.dnStateManager.providedStringField(this, index, this.uuid);
      break;

    case 21:
      this.dnStateManager.providedIntField(this, index, this.version);
      break;

    default:
      throw new IllegalArgumentException(
          new StringBuffer("out of field index :").append(index).toString());
    }
  }

  /**
   * Copies by reference, so after copying field 3 both objects share one deleteStatusChanges list.
   * It does not check the state manager; dnCopyFields does that before calling it.
   */
  protected final void dnCopyField(Deposit obj, int index) {
    switch (index) {
    case 0:
      this.archive = obj.archive;
      break;

    case 1:
      this.content = obj.content;
      break;

    case 2:
      this.createTime = obj.createTime;
      break;

    case 3:
      this.deleteStatusChanges = obj.deleteStatusChanges;
      break;

    case 4:
      this.description = obj.description;
      break;

    case 5:
      this.expirationTime = obj.expirationTime;
      break;

    case 6:
      this.group = obj.group;
      break;

    case 7:
      this.keyOption = obj.keyOption;
      break;

    case 8:
      this.metaBlob = obj.metaBlob;
      break;

    case 9:
      this.name = obj.name;
      break;

    case 10:
      this.originalCreationTime = obj.originalCreationTime;
      break;

    case 11:
      this.original_uuid = obj.original_uuid;
      break;

    case 12:
      this.retrieval_count = obj.retrieval_count;
      break;

    case 13:
      this.retrieval_limit = obj.retrieval_limit;
      break;

    case 14:
      this.sequenceNumber = obj.sequenceNumber;
      break;

    case 15:
      this.server = obj.server;
      break;

    case 16:
      this.sha512 = obj.sha512;
      break;

    case 17:
      this.state = obj.state;
      break;

    case 18:
      this.type = obj.type;
      break;

    case 19:
      this.url = obj.url;
      break;

    case 20:
      this.uuid = obj.uuid;
      break;

    case 21:
      this.version =  obj.version;
      break;

    default:
      throw new IllegalArgumentException(
          new StringBuffer("out of field index :").append(index).toString());
    }
  }

  /**
   * Both instances must share the same state manager. Indices are processed from last to first, as
   * in dnProvideFields.
   */
  public void dnCopyFields(Object obj, int[] indices) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (indices == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (obj instanceof Deposit == false) {
      throw new IllegalArgumentException("object is not an object of type "
          + Deposit.class.getName());
    }
    Deposit other = (Deposit) obj;
    if (this.dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    int i = -1 + indices.length;
    if (i >= 0) {
      do {
        dnCopyField(other, indices[i]);
        i--;
      } while (i >= 0);
    }
  }

  /**
   * The names are listed in field-number order, which here is alphabetical. A new field needs one
   * index used the same way in all three arrays, in the dnReplaceField, dnProvideField and
   * dnCopyField switches and in its own dnGet/dnSet helpers.
   */
  private static final String[] __dnFieldNamesInit()
  {
    return new String[] { "archive", "content", "createTime", "deleteStatusChanges",
      "description", "expirationTime", "group", "keyOption", "metaBlob", "name",
      "originalCreationTime", "original_uuid", "retrieval_count",
      "retrieval_limit", "sequenceNumber", "server", "sha512", "state", "type", "url",
      "uuid", "version" };
  }

  /**
   * Types use the same indices as the names, with primitives given through Integer.TYPE and
   * Long.TYPE. For example, index 0 (archive) is int and index 12 (retrieval_count) is long.
   */
  private static final Class[] __dnFieldTypesInit() {
    return new Class[] { Integer.TYPE, ___dn$loadClass("java.lang.String"),
        ___dn$loadClass("java.util.Date"),
        ___dn$loadClass("java.util.List"),
        ___dn$loadClass("java.lang.String"),
        ___dn$loadClass("java.util.Date"),
        ___dn$loadClass("com.wellerix.keytrustee.entity.DepositGroup"),
        ___dn$loadClass("com.wellerix.keytrustee.entity.KeyOption"),
        ___dn$loadClass("com.wellerix.keytrustee.entity.MetaBlob"),
        ___dn$loadClass("java.lang.String"),
        ___dn$loadClass("java.sql.Timestamp"),
        ___dn$loadClass("java.lang.String"), Long.TYPE, Long.TYPE, Long.TYPE,
        ___dn$loadClass("com.wellerix.keytrustee.entity.Server"),
        ___dn$loadClass("java.lang.String"), Integer.TYPE,
        ___dn$loadClass("java.lang.String"),
        ___dn$loadClass("java.lang.String"),
        ___dn$loadClass("java.lang.String"), Integer.TYPE };
  }

  // persistence flags per managed field, in field-number order
  private static final byte[] __dnFieldFlagsInit()
  {
    return new byte[] { 21, 21, 21, 10, 21, 21, 26,
        26, 26, 21, 21, 21, 21,
        21, 21, 26, 21, 21, 21, 21, 24, 21 };
  }

  /**
   * There is no persistable superclass, so numbering starts at 0 and no inherited fields come
   * first.
   */
  protected static int __dnGetInheritedFieldCount()
  {
    return 0;
  }

  /**
   * Gives 22, the number of names in dnFieldNames.
   */
  protected static int dnGetManagedFieldCount()
  {
    return 0 + dnFieldNames.length;
  }

  private static Class __dnPersistableSuperclassInit()
  {
    return null;
  }

  /**
   * Static initializers run in source order, so these arrays are filled before the static block
   * below reads them. Moving that block above these lines would register null arrays.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  private static final Class[] dnFieldTypes = __dnFieldTypesInit();
  private static final byte[] dnFieldFlags = __dnFieldFlagsInit();
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();
  private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();

  static
  {
    // Registers the metadata together with a prototype instance. Building that prototype runs the
    // no-arg constructor, so genUuid is called once when the class is initialised.
    EnhancementHelper.registerClass(___dn$loadClass(
        "com.wellerix.keytrustee.entity.Deposit"),
        dnFieldNames, dnFieldTypes,
        dnFieldFlags, dnPersistableSuperclass,
        new com.wellerix.keytrustee.entity.Deposit());
  }

  /**
   * A missing class is reported as NoClassDefFoundError, an Error, so static initialisation fails
   * instead of continuing with a null class.
   */
  public static Class ___dn$loadClass(String paramString)
  {
    try
    {
      return Class.forName(paramString);
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
    }
  }

  /**
   * Object.clone makes a shallow copy. Clearing the manager and setting dnFlags to 0 leaves the
   * copy unmanaged, so its accessors work on its own fields directly.
   */
  private Object dnSuperClone()
    throws CloneNotSupportedException
  {
    Deposit localDeposit = (Deposit)super.clone();
    localDeposit.dnFlags = 0;
    localDeposit.dnStateManager = null;
    return localDeposit;

  }

  /**
   * dnPreSerialize lets an attached manager act before the fields are written. The transient
   * dnStateManager and dnFlags are not written.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    dnPreSerialize();
    out.defaultWriteObject();
  }

  /**
   * Simple-field getter pattern: ask the manager only when dnFlags is above 0, a manager is
   * attached and field 0 is not loaded; otherwise return the raw field. For example, an unmanaged
   * Deposit returns its archive value directly.
   */
  protected static int dnGetarchive(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 0)) {
      return objPC.dnStateManager.getIntField(objPC, 0, objPC.archive);
    }
    return objPC.archive;
  }

  /**
   * Simple-field setter pattern: when managed, the manager receives the old and new value and
   * decides how to store them, and the field is not assigned here; otherwise the value is assigned
   * directly.
   */
  protected static void dnSetarchive(Deposit objPC, int val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setIntField(objPC, 0, objPC.archive, val);
      return;
    }
    objPC.archive = val;
  }

  protected static String dnGetcontent(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 1)) {
      return objPC.dnStateManager.getStringField(objPC, 1, objPC.content);
    }
    return objPC.content;
  }

  protected static void dnSetcontent(Deposit objPC, String val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 1, objPC.content, val);
      return;
    }
    objPC.content = val;
  }

  protected static Date dnGetcreateTime(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 2)) {
      return (Date) objPC.dnStateManager.getObjectField(objPC, 2,
          objPC.createTime);
    }
    return objPC.createTime;
  }

  protected static void dnSetcreateTime(Deposit objPC, Date val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.createTime, val);
      return;
    }
    objPC.createTime = val;
  }

  /**
   * Unlike the simple fields, this relationship getter does not check dnFlags, only that a manager
   * is attached and field 3 is not loaded.
   */
  static List dnGetdeleteStatusChanges(Deposit objPC) {
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 3)) {
      return (List) objPC.dnStateManager.getObjectField(objPC, 3,
          objPC.deleteStatusChanges);
    }
    return objPC.deleteStatusChanges;
  }

  /**
   * Any attached manager receives the change, whatever dnFlags holds.
   */
  static void dnSetdeleteStatusChanges(Deposit objPC, List val) {
    if (objPC.dnStateManager == null) {
      objPC.deleteStatusChanges = val;
      return;
    }
    objPC.dnStateManager.setObjectField(objPC, 3, objPC.deleteStatusChanges,
        val);
  }

  protected static String dnGetdescription(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 4)) {
      return objPC.dnStateManager.getStringField(objPC, 4, objPC.description);
    }
    return objPC.description;
  }

  protected static void dnSetdescription(Deposit objPC, String val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 4, objPC.description, val);
      return;
    }
    objPC.description = val;
  }

  protected static Date dnGetexpirationTime(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 5)) {
      return (Date) objPC.dnStateManager.getObjectField(objPC, 5,
          objPC.expirationTime);
    }
    return objPC.expirationTime;
  }

  protected static void dnSetexpirationTime(Deposit objPC, Date val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setObjectField(objPC, 5, objPC.expirationTime, val);
      return;
    }
    objPC.expirationTime = val;
  }

  /**
   * Relationship getter for field 6, using the same attached-and-not-loaded test as
   * dnGetdeleteStatusChanges.
   */
  protected static DepositGroup dnGetgroup(Deposit objPC) {
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 6)) {
      return (DepositGroup) objPC.dnStateManager.getObjectField(objPC, 6,
          objPC.group);
    }
    return objPC.group;
  }

  protected static void dnSetgroup(Deposit objPC, DepositGroup val) {
    if (objPC.dnStateManager == null) {
      objPC.group = val;
      return;
    }
    objPC.dnStateManager.setObjectField(objPC, 6, objPC.group, val);
  }

  protected static KeyOption dnGetkeyOption(Deposit objPC) {
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 7)) {
      return (KeyOption) objPC.dnStateManager.getObjectField(objPC, 7,
          objPC.keyOption);
    }
    return objPC.keyOption;
  }

  /**
   * With no manager the KeyOption is assigned directly; otherwise the manager handles it as field
   * 7.
   */
  protected static void dnSetkeyOption(Deposit objPC, KeyOption val) {
    if (objPC.dnStateManager == null) {
      objPC.keyOption = val;
      return;
    }
    objPC.dnStateManager.setObjectField(objPC, 7, objPC.keyOption, val);
  }

  protected static MetaBlob dnGetmetaBlob(Deposit objPC) {
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 8)) {
      return (MetaBlob) objPC.dnStateManager.getObjectField(objPC, 8,
          objPC.metaBlob);
    }
    return objPC.metaBlob;
  }

  protected static void dnSetmetaBlob(Deposit objPC, MetaBlob val) {
    if (objPC.dnStateManager == null) {
      objPC.metaBlob = val;
      return;
    }
    objPC.dnStateManager.setObjectField(objPC, 8, objPC.metaBlob, val);
  }

  protected static String dnGetname(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 9)) {
      return objPC.dnStateManager.getStringField(objPC, 9, objPC.name);
    }
    return objPC.name;
  }

  /**
   * Both setName and setAlias end here, writing field 9.
   */
  protected static void dnSetname(Deposit objPC, String val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 9, objPC.name, val);
      return;
    }
    objPC.name = val;
  }

  /**
   * Package-private, like the field it reads, which is field 10.
   */
  static Timestamp dnGetoriginalCreationTime(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 10)) {
      return (Timestamp) objPC.dnStateManager.getObjectField(objPC, 10,
          objPC.originalCreationTime);
    }
    return objPC.originalCreationTime;
  }

  static void dnSetoriginalCreationTime(Deposit objPC, Timestamp val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setObjectField(objPC, 10,
          objPC.originalCreationTime, val);
      return;
    }
    objPC.originalCreationTime = val;
  }

  protected static String dnGetoriginal_uuid(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 11)) {
      return objPC.dnStateManager.getStringField(objPC, 11,
          objPC.original_uuid);
    }
    return objPC.original_uuid;
  }

  protected static void dnSetoriginal_uuid(Deposit objPC, String val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 11, objPC.original_uuid, val);
      return;
    }
    objPC.original_uuid = val;
  }

  protected static long dnGetretrieval_count(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 12)) {
      return objPC.dnStateManager.getLongField(objPC, 12,
          objPC.retrieval_count);
    }
    return objPC.retrieval_count;
  }

  /**
   * Each change to the retrieval count goes through this helper, so when managed the manager sees
   * both the old and the new count for field 12.
   */
  protected static void dnSetretrieval_count(Deposit objPC, long val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setLongField(objPC, 12, objPC.retrieval_count, val);
      return;
    }
    objPC.retrieval_count = val;
  }

  protected static long dnGetretrieval_limit(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 13)) {
      return objPC.dnStateManager.getLongField(objPC, 13,
          objPC.retrieval_limit);
    }
    return objPC.retrieval_limit;
  }

  protected static void dnSetretrieval_limit(Deposit objPC, long val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setLongField(objPC, 13, objPC.retrieval_limit, val);
      return;
    }
    objPC.retrieval_limit = val;
  }

  protected static long dnGetsequenceNumber(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 14)) {
      return objPC.dnStateManager.getLongField(objPC, 14,
          objPC.sequenceNumber);
    }
    return objPC.sequenceNumber;
  }

  protected static void dnSetsequenceNumber(Deposit objPC, long val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setLongField(objPC, 14, objPC.sequenceNumber, val);
      return;
    }
    objPC.sequenceNumber = val;
  }

  /**
   * Relationship getter for field 15, with no dnFlags check.
   */
  protected static Server dnGetserver(Deposit objPC) {
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 15)) {
      return (Server) objPC.dnStateManager.getObjectField(objPC, 15,
          objPC.server);
    }
    return objPC.server;
  }

  protected static void dnSetserver(Deposit objPC, Server val) {
    if (objPC.dnStateManager == null) {
      objPC.server = val;
      return;
    }
    objPC.dnStateManager.setObjectField(objPC, 15, objPC.server, val);
  }

  protected static String dnGetsha512(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 16)) {
      return objPC.dnStateManager.getStringField(objPC, 16, objPC.sha512);
    }
    return objPC.sha512;
  }

  protected static void dnSetsha512(Deposit objPC, String val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 16, objPC.sha512, val);
      return;
    }
    objPC.sha512 = val;
  }

  protected static int dnGetstate(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 17)) {
      return objPC.dnStateManager.getIntField(objPC, 17, objPC.state);
    }
    return objPC.state;
  }

  protected static void dnSetstate(Deposit objPC, int val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setIntField(objPC, 17, objPC.state, val);
      return;
    }
    objPC.state = val;
  }

  protected static String dnGettype(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 18)) {
      return objPC.dnStateManager.getStringField(objPC, 18, objPC.type);
    }
    return objPC.type;
  }

  protected static void dnSettype(Deposit objPC, String val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 18, objPC.type, val);
      return;
    }
    objPC.type = val;
  }

  protected static String dnGeturl(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 19)) {
      return objPC.dnStateManager.getStringField(objPC, 19, objPC.url);
    }
    return objPC.url;
  }

  protected static void dnSeturl(Deposit objPC, String val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 19, objPC.url, val);
      return;
    }
    objPC.url = val;
  }

  // the primary key is always loaded, so it is read directly
  protected static String dnGetuuid(Deposit objPC) {
    return objPC.uuid;
  }

  /**
   * Changing the key of a managed instance is passed to the manager as field 20 rather than
   * assigned directly. Without a manager the key is simply replaced.
   */
  protected static void dnSetuuid(Deposit objPC, String val) {
    if (objPC.dnStateManager == null) {
      objPC.uuid = val;
      return;
    }
    objPC.dnStateManager.setStringField(objPC, 20, objPC.uuid, val);
  }

  /**
   * The nested ifs apply the same three conditions as the other simple-field getters, for field
   * 21.
   */
  protected static int dnGetversion(Deposit objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null)
      if (!objPC.dnStateManager.isLoaded(objPC, 21))
          return objPC.dnStateManager.getIntField(objPC, 21, objPC.version);
    return objPC.version;
  }

  /**
   * Same pattern as the other simple-field setters, for field 21.
   */
  protected static void dnSetversion(Deposit objPC, int val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setIntField(objPC, 21, objPC.version, val);
      return;
    }
    objPC.version = val;
  }

}
