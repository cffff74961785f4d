package com.wellerix.keytrustee;

import com.wellerix.keytrustee.dao.ClouderaKMSDao;
import com.wellerix.keytrustee.dao.DaoManager;
import com.wellerix.keytrustee.entity.DeleteStatusChange;
import com.wellerix.keytrustee.entity.Deposit;
import com.wellerix.keytrustee.entity.KeyOption;
import com.wellerix.keytrustee.entity.KeyOptionAttribute;
import com.wellerix.keytrustee.entity.MetaBlob;
import com.wellerix.keytrustee.util.ClouderaSecretKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The metastore keystore of HSMKeyProvider: every key version is a deposit, named by the key and
 * identified by the version name, whose key option holds the key's cipher, bit length, description
 * and attributes. Without an HSM the deposit content is the key material, encrypted under the
 * master key; with one it is empty and the HSM holds the key. A deleted key's deposits are kept
 * with a delete status change.
 *
 * Versions added since the last store are pending: they are seen by every lookup, and written to
 * the metastore by engineStore.
 */
public class ClouderaKeyStore {

  private static final Logger LOG = LoggerFactory.getLogger(ClouderaKeyStore.class);
  private static final String ORIGINAL_CREATION_TIMESTAMP = "original_deposit_creation_timestamp";
  private static final int IV_LENGTH = 12;

  /**
   * Lets the owner of the keystore complete a version's attributes and blob before it is stored.
   */
  public interface KeyStoreAttributeStorageHelper {
    void updateDeltaEntryAttributesBeforeStore(Map<String, String> attributes) throws IOException;

    MetaBlob getMetaBlobForHsmKeyName(String hsmKeyName) throws IOException;
  }

  /**
   * The metadata of a key, or of one of its versions.
   */
  public static class MetadataKeyEntry {
    private final String cipher;
    private final int bitLength;
    private final String description;
    private final Map<String, String> attributes;
    private final Date created;
    private final int versions;

    MetadataKeyEntry(String cipher, int bitLength, String description, Map<String, String> attributes,
        Date created, int versions) {
      this.cipher = cipher;
      this.bitLength = bitLength;
      this.description = description;
      this.attributes = attributes;
      this.created = created;
      this.versions = versions;
    }

    public String getCipher() {
      return cipher;
    }

    public int getBitLength() {
      return bitLength;
    }

    public String getDescription() {
      return description;
    }

    public Map<String, String> getAttributes() {
      return attributes;
    }

    public Date getCreated() {
      return created;
    }

    public int getVersions() {
      return versions;
    }
  }

  /** One version, read out of its deposit so that any thread may use it. */
  private static class VersionEntry {
    private final String name;
    private final String versionName;
    private final String content;
    private final Date created;
    private final MetadataKeyEntry metadata;

    VersionEntry(Deposit deposit) {
      KeyOption option = deposit.getKeyOption();
      Map<String, String> attributes = new HashMap<String, String>();
      for (KeyOptionAttribute attribute : option.getAttributes()) {
        attributes.put(attribute.getKey(), attribute.getValue());
      }
      this.name = deposit.getName();
      this.versionName = deposit.getUuid();
      this.content = deposit.getContent();
      this.created = deposit.getCreateTime();
      this.metadata = new MetadataKeyEntry(option.getCipher(), option.getBitLength(), option.getDescription(),
          attributes, created, 1);
    }
  }

  private final ClouderaKMSDao dao;
  private KeyStoreAttributeStorageHelper storageHelper;
  /** Active versions of each key, oldest first, stored and pending. */
  private volatile Map<String, List<VersionEntry>> keys = new LinkedHashMap<String, List<VersionEntry>>();
  private final List<Deposit> pending = Collections.synchronizedList(new ArrayList<Deposit>());

  public ClouderaKeyStore(DaoManager daoManager) {
    this.dao = new ClouderaKMSDao(daoManager);
  }

  public void setStorageHelper(KeyStoreAttributeStorageHelper storageHelper) {
    this.storageHelper = storageHelper;
  }

  /**
   * Reads the active versions from the metastore; pending versions stay.
   */
  public void engineLoad(InputStream stream, char[] masterKey)
      throws IOException, NoSuchAlgorithmException, CertificateException {
    load();
  }

  private void load() {
    Map<String, List<VersionEntry>> loaded = new LinkedHashMap<String, List<VersionEntry>>();
    List<Deposit> deposits = new ArrayList<Deposit>(dao.getAllActiveDeposits());
    synchronized (pending) {
      deposits.addAll(pending);
    }
    deposits.sort(Comparator.comparing(Deposit::getCreateTime));
    for (Deposit deposit : deposits) {
      List<VersionEntry> versions = loaded.get(deposit.getName());
      if (versions == null) {
        versions = new ArrayList<VersionEntry>();
        loaded.put(deposit.getName(), versions);
      }
      versions.add(new VersionEntry(deposit));
    }
    keys = loaded;
  }

  /**
   * Writes the pending versions to the metastore.
   */
  public void engineStore(OutputStream stream, char[] masterKey)
      throws IOException, NoSuchAlgorithmException, CertificateException {
    synchronized (pending) {
      for (Deposit deposit : pending) {
        addMetaBlob(deposit);
        dao.create(deposit);
      }
      pending.clear();
    }
  }

  /**
   * Drops the pending versions and every loaded one, until the next load.
   */
  public void clearEntries() {
    pending.clear();
    keys = new LinkedHashMap<String, List<VersionEntry>>();
  }

  /**
   * Adds a version as pending. The material, if any, is stored encrypted under the master key.
   */
  public void addKeyEntry(String name, SecretKey material, char[] masterKey, String cipher, int bitLength,
      String description, String versionName, Map<String, String> attributes) throws KeyStoreException {
    Map<String, String> versionAttributes = new HashMap<String, String>(attributes);
    Deposit deposit = new Deposit(versionName);
    deposit.setName(name);
    try {
      storageHelper.updateDeltaEntryAttributesBeforeStore(versionAttributes);
      deposit.setContent(material == null ? "" : encrypt(material.getEncoded(), masterKey));
    } catch (IOException | GeneralSecurityException e) {
      throw new KeyStoreException("Could not add version " + versionName + " of key " + name, e);
    }
    String created = versionAttributes.get(ORIGINAL_CREATION_TIMESTAMP);
    deposit.setOriginalCreationTime(new Timestamp(created == null ? System.currentTimeMillis() : Long.parseLong(created)));
    deposit.setDescription(description);
    KeyOption option = new KeyOption();
    option.setCipher(cipher);
    option.setBitLength(bitLength);
    option.setDescription(description);
    for (Map.Entry<String, String> attribute : versionAttributes.entrySet()) {
      option.getAttributes().add(new KeyOptionAttribute(attribute.getKey(), attribute.getValue()));
    }
    deposit.setKeyOption(option);
    pending.add(deposit);

    Map<String, List<VersionEntry>> updated = new LinkedHashMap<String, List<VersionEntry>>(keys);
    List<VersionEntry> versions = new ArrayList<VersionEntry>();
    if (updated.containsKey(name)) {
      versions.addAll(updated.get(name));
    }
    versions.add(new VersionEntry(deposit));
    updated.put(name, versions);
    keys = updated;
  }

  /**
   * The pending deposit of the newest version of the key, as it is sent to peers.
   */
  public Deposit createKmsDeposit(String name, char[] masterKey) throws NoSuchAlgorithmException, IOException {
    synchronized (pending) {
      for (int i = pending.size() - 1; i >= 0; i--) {
        if (pending.get(i).getName().equals(name)) {
          addMetaBlob(pending.get(i));
          return pending.get(i);
        }
      }
    }
    List<Deposit> stored = dao.findActiveByName(name);
    return stored.isEmpty() ? null : stored.get(0);
  }

  private void addMetaBlob(Deposit deposit) throws IOException {
    if (deposit.getMetaBlob() == null) {
      for (KeyOptionAttribute attribute : deposit.getKeyOption().getAttributes()) {
        if (HSMKeyProvider.HSM_KEY_NAME_KEY.equals(attribute.getKey())) {
          deposit.setMetaBlob(storageHelper.getMetaBlobForHsmKeyName(attribute.getValue()));
        }
      }
    }
  }

  /**
   * Deletes the key: each of its versions gets a delete status change at the given time.
   */
  public void engineDeleteEntry(String name, long deleteTimestamp) throws KeyStoreException {
    synchronized (pending) {
      pending.removeIf(deposit -> deposit.getName().equals(name));
    }
    dao.deactivateByName(name, deleteTimestamp);
    Map<String, List<VersionEntry>> updated = new LinkedHashMap<String, List<VersionEntry>>(keys);
    updated.remove(name);
    keys = updated;
  }

  /**
   * Deletes the versions that peers deleted, by the deposits of their status changes; versions
   * already deleted here are left as they are.
   *
   * @return how many versions were deleted
   */
  public long handleDeleteDeposit(List<DeleteStatusChange> deleteStatusChanges) throws IOException {
    long count = 0;
    for (DeleteStatusChange change : deleteStatusChanges) {
      String versionName = change.getDeposit().getUuid();
      if (dao.findActiveByVersion(versionName) != null) {
        dao.deactivateByVersion(versionName, change.getOriginalCreationTime().getTime());
        count++;
      }
    }
    load();
    return count;
  }

  public boolean engineContainsAlias(String name) {
    return keys.containsKey(name);
  }

  /**
   * True when the key has deleted versions and no active one.
   */
  public boolean engineContainsDeletedAlias(String name) {
    return !keys.containsKey(name) && !dao.findInactiveByName(name).isEmpty();
  }

  public Enumeration<String> engineAliases() {
    return Collections.enumeration(new ArrayList<String>(keys.keySet()));
  }

  /**
   * The key of an active version, or null when it has none; a version not loaded here is looked
   * up in the metastore.
   */
  public String getKeyName(String versionName) {
    VersionEntry version = findVersion(versionName);
    if (version != null) {
      return version.name;
    }
    Deposit deposit = dao.findActiveByVersion(versionName);
    return deposit == null ? null : deposit.getName();
  }

  /**
   * The active versions of the key, oldest first, or null when it has none.
   */
  public List<String> getVersions(String name) {
    List<VersionEntry> versions = keys.get(name);
    if (versions == null) {
      return null;
    }
    List<String> versionNames = new ArrayList<String>();
    for (VersionEntry version : versions) {
      versionNames.add(version.versionName);
    }
    return versionNames;
  }

  /**
   * Every version of the key, deleted ones too, newest first.
   */
  public List<String> getAllVersions(String name) {
    return dao.getVersionsForName(name);
  }

  public String getLatestVersion(String name) {
    List<VersionEntry> versions = keys.get(name);
    return versions == null ? null : versions.get(versions.size() - 1).versionName;
  }

  /**
   * The material of an active version, or null when the version is unknown or kept on an HSM.
   */
  public Key engineGetKey(String versionName, char[] masterKey)
      throws NoSuchAlgorithmException, UnrecoverableKeyException {
    VersionEntry version = findVersion(versionName);
    if (version == null || version.content == null || version.content.isEmpty()) {
      return null;
    }
    try {
      return new ClouderaSecretKey(version.metadata.getCipher(), "RAW", decrypt(version.content, masterKey));
    } catch (GeneralSecurityException e) {
      UnrecoverableKeyException unrecoverable = new UnrecoverableKeyException(
          "Could not decrypt version " + versionName + " under the master key");
      unrecoverable.initCause(e);
      throw unrecoverable;
    }
  }

  /**
   * The key's metadata: that of its newest version, created when its oldest active version was,
   * counting its active versions.
   */
  public MetadataKeyEntry engineGetMetadata(String name, char[] masterKey) {
    List<VersionEntry> versions = keys.get(name);
    if (versions == null) {
      return null;
    }
    MetadataKeyEntry latest = versions.get(versions.size() - 1).metadata;
    return new MetadataKeyEntry(latest.getCipher(), latest.getBitLength(), latest.getDescription(),
        new HashMap<String, String>(latest.getAttributes()), versions.get(0).created, versions.size());
  }

  /**
   * The metadata of one version of the key. With fallback, the version is one that the key was
   * migrated from (named in a legacy_id attribute), and the key's metadata is returned.
   */
  public MetadataKeyEntry engineGetMetadata(String name, String versionName, char[] masterKey, boolean fallback) {
    List<VersionEntry> versions = keys.get(name);
    if (versions == null) {
      return null;
    }
    for (VersionEntry version : versions) {
      if (fallback) {
        for (Map.Entry<String, String> attribute : version.metadata.getAttributes().entrySet()) {
          if (attribute.getKey().startsWith(HSMKeyProvider.LEGACY_KEY_VERSION_NAME)
              && attribute.getValue().equals(versionName)) {
            return engineGetMetadata(name, masterKey);
          }
        }
      } else if (version.versionName.equals(versionName)) {
        MetadataKeyEntry metadata = version.metadata;
        return new MetadataKeyEntry(metadata.getCipher(), metadata.getBitLength(), metadata.getDescription(),
            new HashMap<String, String>(metadata.getAttributes()), version.created, versions.size());
      }
    }
    return null;
  }

  private VersionEntry findVersion(String versionName) {
    for (List<VersionEntry> versions : keys.values()) {
      for (VersionEntry version : versions) {
        if (version.versionName.equals(versionName)) {
          return version;
        }
      }
    }
    return null;
  }

  public Deposit findActiveDepositByVersion(String version) {
    return dao.findActiveByVersion(version);
  }

  public Long getMaxDepositSeqNum() {
    return dao.getMaxDepositSeqNam();
  }

  public long getNextDepositSeqNum() {
    return dao.getNextDepositSequenceNumber();
  }

  public List<Deposit> findDepositSeqNumGreaterThan(Long seqNum) {
    return dao.findVersionsGreaterThan(seqNum);
  }

  public List<DeleteStatusChange> getStatusChangeGreaterThan(Long seqNum) {
    return dao.findDeleteStatusChangeGreaterThan(seqNum);
  }

  public List<DeleteStatusChange> findDeleteStatusChangeSeqNumGreaterThan(Long seqNum) {
    return dao.findDeleteStatusChangeGreaterThan(seqNum);
  }

  public Long getMaxStatusChangeSeqNum() {
    return dao.getMaxStatusChangeSeqNum();
  }

  public List getAllUUIDs() {
    return dao.getAllUUIDs();
  }

  public String getDepositUUID(String uuid) {
    return dao.getDepositUUID(uuid);
  }

  /** AES/GCM under the SHA-256 of the master key, which is itself random. */
  private static Cipher masterKeyCipher(int mode, char[] masterKey, byte[] iv) throws GeneralSecurityException {
    byte[] key = MessageDigest.getInstance("SHA-256").digest(new String(masterKey).getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }

  private static String encrypt(byte[] material, char[] masterKey) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    new SecureRandom().nextBytes(iv);
    byte[] sealed = masterKeyCipher(Cipher.ENCRYPT_MODE, masterKey, iv).doFinal(material);
    byte[] content = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
    System.arraycopy(sealed, 0, content, IV_LENGTH, sealed.length);
    return Base64.getEncoder().encodeToString(content);
  }

  private static byte[] decrypt(String content, char[] masterKey) throws GeneralSecurityException {
    byte[] sealed = Base64.getDecoder().decode(content);
    return masterKeyCipher(Cipher.DECRYPT_MODE, masterKey, Arrays.copyOf(sealed, IV_LENGTH))
        .doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
  }
}
