/*
 * Implements a Hadoop KMS key provider whose key material lives either in an HSM key store,
 * reached through HsmHelper, or in a local database-backed metadata key store when useHSM is
 * false. Key metadata, version lists and deposit records always live in metaKeyStore, which is
 * persisted through JDO. Local writes run under one shared write lock, store the new entry, send a
 * deposit to peers through PeerHelper, then flush and apply any remote deposits or deletes that
 * were queued while the lock was busy. Remote peers reach this class through MessageServer
 * callbacks served by a Netty Avro server started in the constructor. Encrypted-key operations use
 * AES/CTR on the HSM or a Hadoop CryptoCodec locally, and an optional source provider supplies
 * fallback lookups, key migration and re-encryption.
 */
package com.wellerix.keytrustee;

import clouderakp.avro.DepositGroupProtocol;

import com.wellerix.keytrustee.dao.DaoManager;
import com.wellerix.keytrustee.dao.DaoUtil;
import com.wellerix.keytrustee.entity.DeleteStatusChange;
import com.wellerix.keytrustee.entity.Deposit;
import com.wellerix.keytrustee.entity.DepositGroupAttribute;
import com.wellerix.keytrustee.entity.KeyOption;
import com.wellerix.keytrustee.entity.KeyOptionAttribute;
import com.wellerix.keytrustee.entity.MetaBlob;
import com.wellerix.keytrustee.hsm.HsmHelper;
import com.wellerix.keytrustee.sync.MessageServer;
import com.wellerix.keytrustee.sync.PeerHelper;
import com.wellerix.keytrustee.util.ClouderaSecretKey;
import com.wellerix.keytrustee.util.Environment;
import com.wellerix.keytrustee.util.HSMKeyProviderConfiguration;
import com.wellerix.keytrustee.util.HsmKPConstants;
import com.wellerix.keytrustee.util.SelfTrustingSSLChannelPipelineFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

import org.apache.avro.ipc.NettyServer;
import org.apache.avro.ipc.Server;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.CryptoCodec;
import org.apache.hadoop.crypto.Decryptor;
import org.apache.hadoop.crypto.Encryptor;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension;
import org.apache.hadoop.crypto.key.KeyProviderFactory;
import org.apache.hadoop.crypto.key.kms.server.KMSConfiguration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.ProviderUtils;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a HSM-backed implementation of the KMS Key Provider API.
 * This class interfaces with the following components:
 *  * HSM
 *  * the metadata KeyStore
 *  * the PeerHelper layer
 */

@InterfaceAudience.Private
public class HSMKeyProvider extends KeyProvider implements KeyProviderCryptoExtension.CryptoExtension,
        ClouderaKeyStore.KeyStoreAttributeStorageHelper,
        MessageServer.DepositConsumerProducer,
        PeerHelper.DepositGroupRuntimeStateListener {

  /**
   * Format name that KeyMetadata.getFormat reports for serialized metadata entries.
   */
  private static final String KEY_METADATA = "ClouderaKeyMetadata";

  /**
   * False if we are performing key operations on the local metastore.
   */
  private boolean useHSM = true;

  private static Logger LOG = LoggerFactory.getLogger(HSMKeyProvider.class);

  /**
   * Scheme accepted by Factory.createProvider, and required of the first URI when a source
   * provider is loaded.
   */
  public static final String SCHEME_NAME = "cloudera.hsmkp";
  public static final String META_SCHEME_NAME = "ckshsm";

  /**
   * Attribute keys that migrateKeys writes into a migrated key's attribute map to carry the source
   * key's bit length, cipher and description.
   */
  public static final String BIT_LENGTH_ATTRIBUTE =
          "_cloudera.hsmkp_bit_length";
  public static final String CIPHER_ATTRIBUTE = "_cloudera.hsmkpcipher";
  public static final String DESCRIPTION_ATTRIBUTE =
          "_cloudera.hsmkpdescription";
  public static final String VERSIONS_ATTRIBUTE =
          "_cloudera.hsmkpversions";
  public static final String CREATED_ATTRIBUTE =
          "_cloudera.hsmkpcreated";
  /**
   * Attribute key under which a key's metadata records the HSM alias of its version; createKey and
   * the roll methods set it, and getKeyVersion reads it back from the versioned metadata.
   */
  public static final String HSM_KEY_NAME_KEY = "hsm.key.name";

  public static final String CONFIG_PREFIX = "hadoop.kms.";

  /* Provider of the source for key re-encryption.  */
  public static final String KEY_PROVIDER_REENCRYPTION_SOURCE_URI =
      CONFIG_PREFIX + "key.provider.reencryption.source.uri";

  // Crypto configuration properties
  public static final String REENCRYPTION_CRYPTO_ENABLE =
      CONFIG_PREFIX + "reencryption.crypto.enable";

  public static final String KEYSTORE_PASSWORD_FILE_KEY =
      "hadoop.security.keystore.java-keystore-provider.password-file";

  public static final String KEYSTORE_PASSWORD_ENV_VAR =
      "HADOOP_KEYSTORE_PASSWORD";
  public static final char[] KEYSTORE_PASSWORD_DEFAULT =
      "none".toCharArray();

  /**
   * Prefix for attributes that record source-provider version names; migrateKeys writes
   * legacy_id0, legacy_id1 and so on, and getKeyVersions collects every attribute starting with
   * this prefix.
   */
  public static final String LEGACY_KEY_VERSION_NAME = "legacy_id";

  /**
   * Set only by loadSourceProvider; while it stays null, getKeyVersion, getKeyVersions and
   * decryptEncryptedKey never attempt a fallback lookup.
   */
  private KeyProvider srcProvider;

  /**
   * Copies the JDO connection URL, driver, user, password and mapping from the configuration into
   * props; the constructor hands the result to JDOHelper, and getConnectionURLString reads the URL
   * back for error messages.
   */
  public static void setProperties(Properties props,
                                   HSMKeyProviderConfiguration hsmkpConfig) {
    props.put("javax.jdo.option.ConnectionURL",
            hsmkpConfig.getConnectionURL());
    props.put("javax.jdo.option.ConnectionDriverName",
            hsmkpConfig.getConnectionDriverName());
    props.put("javax.jdo.option.ConnectionUserName", hsmkpConfig.getDBUser());
    props.put("javax.jdo.option.ConnectionPassword",
            hsmkpConfig.getDBPassword());
    props.put("javax.jdo.option.Mapping", hsmkpConfig.getMapping());
  }

  private final URI uri;
  private final ClouderaKeyStore metaKeyStore;
  /**
   * Filled once by setProperties during construction and kept so error messages can quote the
   * connection URL.
   */
  private Properties dbConnectionProperties = new Properties();
  private PersistenceManagerFactory pmf;
  private DepositGroupManager depositGroupManager = null;

  /**
   * Characters of the master key string returned at startup; every load, store and read on
   * metaKeyStore passes it as the key store password.
   */
  private char[] masterKey;
  private char[] password;

  /**
   * Required at startup when useHSM is true, and passed as the entry password each time an HSM key
   * is stored or read.
   */
  private String hsmPassword;
  private String hsmUsername;

  /**
   * Set by every write path; flush does nothing while it is false and clears it only after both
   * stores were written.
   */
  private boolean changed = false;
  /**
   * Both locks come from one fair ReentrantReadWriteLock built in the constructor and are also
   * given to PeerHelper, so peer work and local calls serialize on the same lock; the write lock
   * is reentrant, so create and roll paths can call flush and getMetadata while holding it.
   */
  private Lock readLock;
  private Lock writeLock;

  private HsmHelper helper;
  private PeerHelper peerHelper;

  private Server messagingServer;

  /**
   * Provider URIs from the configuration; loadSourceProvider requires element 0 to use SCHEME_NAME
   * and treats later elements as source providers.
   */
  private URI[] uris;
  private boolean initiateMigration;

  // Entities waiting to be processed or in the process of seeing being processed Map<depositUUID, Deposit>.
  private Map<String, Deposit> queuedRemoteDeposits = Collections.synchronizedMap(new HashMap<String, Deposit>());

  // Entities waiting to be processed or in the process of being processed Map<depositName, timestamp>
  private Map<String, Long> queuedRemoteDeletes = Collections.synchronizedMap(new HashMap<String, Long>());

  /**
   * True while a create or roll holds the write lock, reported to peer code through
   * isSyncAllPending.
   */
  private boolean syncAllPending = false;

  private Long nextSeqNum;

  /**
   * Caches metadata and avoids JDO calls.
   */
  private final Map<String, KeyProvider.Metadata> cache = new ConcurrentHashMap<String, KeyProvider.Metadata>();

  /**
   * Copies only the URI, key store, password, changed flag and locks; masterKey, pmf, helper and
   * peerHelper stay unset here, so only methods that touch the copied fields can run on the copy.
   */
  @VisibleForTesting
  /**
   * This constructor just does a shallow copy.
   * @param other
   */
  HSMKeyProvider(HSMKeyProvider other) {
    super(new Configuration());
    this.uri = other.uri;
    this.metaKeyStore = other.metaKeyStore;
    this.password = other.password;
    this.changed = other.changed;
    this.readLock = other.readLock;
    this.writeLock = other.writeLock;
  }

  /**
   * Allow a way for tests to set useHSM.
   * @param use
   */
  @VisibleForTesting
  public void setUseHSM(boolean use) {
    this.useHSM = use;
  }

  /**
   * Needed for tests.
   * @return
   */
  @VisibleForTesting
  public boolean getUseHSM() {
    return this.useHSM;
  }

  /**
   * Needed for tests.
   * @return
   */
  @VisibleForTesting
  public PeerHelper getPeerHelper() {
    return this.peerHelper;
  }

  /**
   * Uses no Environment; this is the constructor Factory calls.
   */
  public HSMKeyProvider(URI uri, Configuration conf) throws IOException {
    this(null, uri, conf);
  }

  /**
   * Startup order matters: validate TLS and passwords, open the JDO factory, build the deposit
   * group manager and metadata store, recover the master key, load metadata, register with peers,
   * load the HSM store, start the message server, confirm peers, then bootstrap and optionally
   * load a source provider.
   */
  public HSMKeyProvider(Environment env, URI uri, Configuration conf) throws IOException {
    super(conf);
    this.uri = uri;
    HSMKeyProviderConfiguration hsmkpConfig = new HSMKeyProviderConfiguration(env, uri, conf);

    // validate returns an empty string when the TLS settings are consistent; any other text aborts
    // construction with that text in the message.
    String tlsConfigError = hsmkpConfig.getTlsConfiguration().validate();
    if (!tlsConfigError.isEmpty()) {
      throw new IOException("TLS Configuration is specified but invalid: " + tlsConfigError);
    }

    // useHSM is the inverse of the noHSM setting, and decides every later branch between HSM and
    // local key material.
    boolean noHSM = hsmkpConfig.isNoHSM();
    this.initiateMigration = hsmkpConfig.isInitiateMigration();
    useHSM = !noHSM;

    this.hsmPassword = hsmkpConfig.getHSMPassword();
    this.password = hsmkpConfig.getPassword().toCharArray();
    if (password == null) {
      throw new IOException("Key store password is null.");
    }
    if (useHSM && hsmPassword == null) {
      throw new IOException("HSM password is null.");
    }

    // Kept for getSpecifiedProviderURIs, which loadSourceProvider reads.
    this.uris = hsmkpConfig.getSpecifiedProviderURIs();

    // A fair lock grants waiting threads in arrival order, so a steady stream of readers cannot
    // keep a writer waiting forever.
    ReadWriteLock lock = new ReentrantReadWriteLock(true);
    this.readLock = lock.readLock();
    this.writeLock = lock.writeLock();
    try {
      // The property is set before any HSM helper is built, from the configuration value.
      System.setProperty("protect", hsmkpConfig.getThalesProtectProperty());
      HSMKeyProvider.setProperties(this.dbConnectionProperties, hsmkpConfig);
      // The properties name the database; "ckms" is passed as the persistence-unit name for the
      // JDO factory.
      this.pmf = JDOHelper.getPersistenceManagerFactory(this.dbConnectionProperties, "ckms");
      try {
        // On Linux /proc/self resolves to a directory named after the process id, e.g. /proc/4242
        // gives 4242; where that name is not a number, only a warning is logged and startup goes
        // on.
        int pid = Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        LOG.info("HSM Key Provider running on process [{}].", pid);
      } catch (NumberFormatException e) {
        LOG.warn("Could not retrieve process ID.");
      }
      LOG.info("Connection to database [{}] using [{}] driver.", pmf.getConnectionURL(), pmf.getConnectionDriverName());
      DaoManager daoManager = new DaoManager();
      daoManager.setPersistenceManagerFactory(pmf);
      // The deposit group manager shares the DAO manager with the metadata store and is later
      // handed to the HSM helper.
      this.depositGroupManager = new DepositGroupManager(
              hsmkpConfig.getDepositGroupConfiguration(),
              daoManager,
              hsmkpConfig.getTlsConfiguration().getLocalDataDir()
      );
      // The metadata store calls back into this provider as its storage helper, which routes
      // attribute and meta-blob requests to the HSM helper when useHSM is set.
      this.metaKeyStore = new ClouderaKeyStore(daoManager);
      this.metaKeyStore.setStorageHelper(this);

      // generateKey is called with the key store password on every start, before getMasterKey
      // reads the master key back with the same password.
      ClouderaMasterKey clouderaMasterKey = new ClouderaMasterKey(daoManager);
      clouderaMasterKey.generateKey(new String(password));

      String encryptedMasterKey = null;
      try {
        encryptedMasterKey = clouderaMasterKey.getMasterKey(new String(password));
        // A null master key is reported as a wrong key store password.
        if (encryptedMasterKey == null) {
          String error = "The Master Key is null because: Incorrect KeyStore Password";
          LOG.error(error);
          throw new IOException(error);
        }
        this.masterKey = encryptedMasterKey.toCharArray();
      } catch (Throwable t) {
        LOG.error("Unable to decrypt master key.", t);
        throw new IOException("Could not retrieve master key: " + t.getMessage());
      }
      // First load of the metadata store with the recovered master key; later lookups reload it
      // the same way when an alias is missing.
      this.metaKeyStore.engineLoad(null, masterKey);

      // PeerHelper receives this provider as both its deposit consumer and its runtime-state
      // listener, and the shared locks, so peer work runs under the same lock as local calls.
      peerHelper = new PeerHelper(daoManager, this, this, hsmkpConfig.getTlsConfiguration(), readLock, writeLock);
      // Registers this node under its message port; failure stops construction.
      boolean success = peerHelper.selfRegister(hsmkpConfig.getMessagePort());
      if (!success) {
        LOG.warn("Self registration failed. Can not continue.");
        throw new IOException("Self registration failed. This is fatal.");
      }

      // helper stays null in local mode, and every later call on it is guarded by useHSM.
      helper = null;
      if (useHSM) {
        helper = HsmHelper.getHsmHelper(hsmkpConfig);
        helper.setDepositGroupManager(this.depositGroupManager);
        helper.loadKeyStore();
      }

      // Netty takes one pool for accepting connections and one for worker I/O; both grow as
      // needed.
      ExecutorService serverExecutors = Executors.newCachedThreadPool();
      ExecutorService workerExecutors = Executors.newCachedThreadPool();
      ChannelFactory channelFactory = new
              NioServerSocketChannelFactory(serverExecutors, workerExecutors);
      ExecutionHandler executionHandler = null;

      // The secure random is set up with helper, which is null in local mode.
      hsmkpConfig.getTlsConfiguration().initSecureRandom(helper);

      // Peers reach this node through an Avro responder for DepositGroupProtocol backed by a
      // MessageServer that calls back into this provider, served over TLS by the pipeline factory
      // on the configured message port.
      this.messagingServer = new NettyServer(
              new SpecificResponder(DepositGroupProtocol.class,
                      new MessageServer(
                              hsmkpConfig.getDepositGroupConfiguration().getGroupName(),
                              hsmkpConfig.getDepositGroupConfiguration().getPassword(),
                              daoManager,
                              this,
                              this
                      )
              ),
              new InetSocketAddress(hsmkpConfig.getMessagePort()), channelFactory,
              new SelfTrustingSSLChannelPipelineFactory(hsmkpConfig.getTlsConfiguration()),
              executionHandler);

      // After peers are confirmed in HSM mode, the deposit group runtime state is refreshed and
      // the HSM key store reloaded so the local view matches what peers shared.
      boolean confirmServers = peerHelper.confirmServers(
              hsmkpConfig.getDepositGroupConfiguration().getGroupName(),
              hsmkpConfig.getDepositGroupConfiguration().getPassword()
      );

      if (confirmServers && useHSM) {
        helper.refreshDepositGroupRuntimeState();
        helper.loadKeyStore();
      }
    } catch (NoSuchAlgorithmException e) {
      String failedKeyStoreType = "meta";
      if (helper != null) {
        failedKeyStoreType = "HSM";
      }
      LOG.error("Could not load [{}] keystore: [{}]", failedKeyStoreType, e);
      String exceptionName = (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
      throw new IOException("Can't load keystore due to " + exceptionName + ".", e);
    } catch (CertificateException e) {
      String failedKeyStoreType = "meta";
      if (helper != null) {
        failedKeyStoreType = "HSM";
      }
      LOG.error("Could not load [{}] keystore: [{}]", failedKeyStoreType, e);
      String exceptionName = (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
      throw new IOException("Can't load keystore due to " + exceptionName + ".", e);
    }

    // Runs outside the try, so any exception from bootstrapping propagates to the caller
    // unchanged.
    peerHelper.bootStrap();

    // In migration or re-encryption mode, copy the Key Trustee KMS config into
    // the KMS config dir and load the source provider.
    if (initiateMigration || conf.getBoolean(HSMKeyProvider.REENCRYPTION_CRYPTO_ENABLE, false)) {
      String tkpConfigFileName = hsmkpConfig.getKTKMSDataDir();
      File tkpConfigFile = new File(tkpConfigFileName);
      // The kms.config.dir system property names the destination directory; copyFileToDirectory is
      // asked to keep the file's modification date.
      String kmsConfigDirName = System.getProperty("kms.config.dir");
      File kmsConfigDir = new File(kmsConfigDirName);

      LOG.info("Copying KT KMS config [{}] to KMS Config Dir [{}].",
              tkpConfigFile, kmsConfigDir);
      FileUtils.copyFileToDirectory(tkpConfigFile, kmsConfigDir, true);

      // Loads a source provider only when re-encryption is enabled; with migration alone
      // requested, srcProvider stays null and initiateMigration only logs an error.
      loadSourceProvider(conf);

      if (this.initiateMigration) {
        initiateMigration();
      }
    }
  }

  /**
   * Migrates every key from the source provider into this one, or returns after logging when no
   * source provider was loaded.
   */
  private void initiateMigration() throws IOException {
    LOG.info("Migration attempt on provider: [{}]", srcProvider);
    if (null == srcProvider) {
      // As loadSourceProvider reports its errors, the start goes on without the migration.
      LOG.error("No source provider loaded (is {} true?). Keys are not migrated.", REENCRYPTION_CRYPTO_ENABLE);
      return;
    }
    migrateKeys(srcProvider);
  }

  /**
   * Reads the URI list only when re-encryption is enabled; errors reported as IOException are
   * logged and leave srcProvider unset, so startup continues without fallback.
   */
  private void loadSourceProvider(Configuration conf) {

    if (conf.getBoolean(HSMKeyProvider.REENCRYPTION_CRYPTO_ENABLE, false)) {
      try {
        URI[] uris = getSpecifiedProviderURIs();
        Preconditions.checkNotNull(uris, "Migration URI array is null.");
        if (uris.length < 2) {
          throw new IOException("Migration URI array must contain at least two entries (HSMKP and " +
                  "one or more others).");
        }

        // Each later URI replaces srcProvider in turn, so with several sources the last one is
        // kept.
        for (int i = 0; i < uris.length; i++) {
          URI targetUri = uris[i];
          LOG.info("Migration attempt on URI: [{}]", targetUri);

          // must be one of the HSMKP's
          if (i == 0) {
            if (!SCHEME_NAME.equals(targetUri.getScheme())) {
              throw new IOException("First element in Migration URI array must be a cloudera.hsmkp:// URI.");
            }
          } else {
            Configuration kmsConf = KMSConfiguration.getKMSConf();
            // URIs with this scheme point at a configuration directory that must already hold the
            // three expected files before the provider is created.
            if ("keytrustee".equals(targetUri.getScheme())) {
              Path path = ProviderUtils.unnestUri(targetUri);
              File keyTrusteeConfDir = new File(path.toUri().toURL().getPath());
              // Accepts only the three file names, ignoring case; list returns null when the path
              // is not a readable directory.
              FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                  if (!name.equalsIgnoreCase("keytrustee.conf") &&
                          !name.equalsIgnoreCase("pubring.gpg") &&
                          !name.equalsIgnoreCase("secring.gpg")) {
                    return false;
                  }
                  return true;
                }
              };

              String[] keyTrusteeConfDirContents = keyTrusteeConfDir.list(filter);
              // Fewer than three matches, e.g. a directory missing secring.gpg, halts with an
              // IOException that the catch below logs.
              if (null == keyTrusteeConfDirContents || keyTrusteeConfDirContents.length < 3) {
                String message = "Key Trustee Conf Dir for HSM KMS migration, " +
                        " re-encryption and fallback is empty. " +
                        "Unexpected in migration and/or re-encryption modes. " +
                        "Halting HSM KMS.";
                throw new IOException(message);
              } else {
                LOG.info("Found expected Key Trustee Conf Dir state.");
              }
            }
            // The KMS configuration, not this provider's configuration, is passed to the factory
            // for the source provider.
            this.srcProvider = KeyProviderFactory.get(targetUri, kmsConf);
          }
        }
      } catch (IOException e) {
        LOG.error("Could not load source provider [{}].", this.uris, e);
      }
    }
  }

  /**
   * Get the key version for the given version name.
   */
  @Override
  public SecretKeyVersion getKeyVersion(String versionName) throws
          IOException {
    return getKeyVersion(versionName, true, true);
  }

  /**
   * Maps the version name to its key name through metaKeyStore, then reads that key's version;
   * print picks debug or trace logging, and attemptFallback allows a lookup in srcProvider when
   * the version is unknown here.
   */
  @Override
  public SecretKeyVersion getKeyVersion(String versionName, boolean print, boolean attemptFallback) throws
          IOException {
    String keyName = metaKeyStore.getKeyName(versionName);
    if (!print) {
      LOG.trace("Version {} maps to key {}", versionName, keyName);
    } else {
      LOG.debug("Version {} maps to key {}", versionName, keyName);
    }
    if (null == keyName) {
      if (!attemptFallback || null == this.srcProvider) {
        return null;
      } else {
        LOG.info("Found no key version [{}] in this provider but will attempt " +
                "to fallback to legacy provider.", versionName);
        // The source provider is only asked for the key name of the legacy version; the lookup
        // below then runs under that name.
        KeyVersion legacyKeyVersion = srcProvider.getKeyVersion(versionName);
        if (null == legacyKeyVersion) {
          LOG.info("Found no key version [{}] in legacy provider.", versionName);
          return null;
        } else {
          String legacyKeyName = legacyKeyVersion.getName();
          LOG.info("Found legacy key version [{}] for key name [{}].", legacyKeyVersion, legacyKeyName);
          keyName = legacyKeyName;
        }
      }
    }
    return getKeyVersion(keyName, versionName, print, attemptFallback);
  }


  /**
   * Runs under the read lock: finds the version's metadata, then reads the key from the HSM store
   * by its recorded alias or from the metadata store by version name.
   */
  public SecretKeyVersion getKeyVersion(String name, String versionName, boolean print, boolean attemptFallback)
          throws IOException {
    readLock.lock();
    try {
      Metadata versionedMetadata = getVersionedMetadata(name, versionName);
      // In fallback mode a version found only through the fallback metadata query returns a
      // SecretKeyVersion with no material and no key, which callers treat as a marker that the
      // version exists.
      if (attemptFallback && versionedMetadata == null && this.srcProvider != null) {
        LOG.debug("Attempting fallback on versioned metadata fetch for key [{}] and versionname [{}]",
                name, versionName);
        versionedMetadata = getVersionedMetadata(name, versionName, true);
        // We only need to know if the key is there.
        if (null != versionedMetadata) {
          return new SecretKeyVersion(name, versionName, null, null);
        }
      }
      String newHsmKeyName = null;
      // The HSM alias comes from the version's own metadata attributes, so each rolled version can
      // name a different HSM entry.
      if (useHSM && null != versionedMetadata) {
        newHsmKeyName = versionedMetadata.getAttributes().get(HSM_KEY_NAME_KEY);
      }
      if (!print) {
        LOG.trace("Current HSM key name is {} for {}.", newHsmKeyName, versionName);
      } else {
        LOG.debug("Current HSM key name is {} for {}.", newHsmKeyName, versionName);
      }

      SecretKey key = null;
      try {
        if (useHSM) {
          if (metaKeyStore.engineContainsAlias(name) && null == newHsmKeyName
                  || !helper.getKeyStore().containsAlias(newHsmKeyName)) {
            StringBuilder sb = new StringBuilder("Key is present in the");
            sb.append("metaKeyStore and not in keyStore. The reason for the ");
            sb.append("same is that the key originated on the ");
            sb.append("peer.");
            LOG.debug(sb.toString());
            reloadKeys();
          }

          // After the reload, a missing alias returns null rather than an error.
          if (null == newHsmKeyName ||
                  !helper.getKeyStore().containsAlias(newHsmKeyName)) {
            LOG.debug("Key is not present in the keystore.");
            return null;
          }

          // The HSM key is read with hsmPassword; its raw bytes are never copied into the returned
          // material.
          key = (SecretKey) helper.getKeyStore().getKey(newHsmKeyName, this.hsmPassword.toCharArray());
        } else {
          // In local mode a missing alias triggers one metadata reload before giving up with null.
          if (!metaKeyStore.engineContainsAlias(name)) {
            metaKeyStore.engineLoad(null, masterKey); //Reload metadata keystore.
            if (!metaKeyStore.engineContainsAlias(name)) {
              LOG.debug("Metadata KeyStore doesnt contain the Alias");
              return null;
            }
          }
          // Local key entries are stored under the version name, not the key name.
          key = (SecretKey) metaKeyStore.engineGetKey(versionName, masterKey); //Every version has a key.
        }
      } catch (KeyStoreException e) {
        throw new IOException("Can't get hsm key " + newHsmKeyName +
                " for key " + versionName +
                " from " +
                getConnectionURLString(), e);
      } catch (NoSuchAlgorithmException e) {
        throw new IOException("Can't get algorithm for key " + key +
                " from " + getConnectionURLString(), e);
      } catch (UnrecoverableKeyException e) {
        throw new IOException("Can't recover key " + key + " from " +
                getConnectionURLString(), e);
      } catch (CertificateException e) {
        throw new IOException("Certificate exception storing key", e);
      }

      // Only local mode fills material; in HSM mode callers get null material and must use
      // getSecretKey.
      byte[] storedMaterial = null;
      if (!useHSM && null != key) {
        storedMaterial = key.getEncoded();
      }

      return new SecretKeyVersion(name, versionName, storedMaterial, key);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Reloads both stores, which also empties the metadata cache, then collects every alias; the set
   * drops any duplicates before the list is returned.
   */
  @Override
  public List<String> getKeys() throws IOException {
    readLock.lock();
    try {
      HashSet<String> set = new HashSet<String>();
      String alias = null;
      reloadKeys();
      Enumeration<String> e = metaKeyStore.engineAliases();
      while (e.hasMoreElements()) {
        alias = e.nextElement();
        set.add(alias);
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Get keys returned with {} keys.",set.size());
      }
      return new ArrayList<String>(set);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Collects each version recorded in metaKeyStore, then, when a source provider is loaded, each
   * legacy version named by a legacy_id attribute, resolved through the fallback path of
   * getKeyVersion.
   */
  @Override
  public List<KeyVersion> getKeyVersions(String name) throws IOException {
    readLock.lock();
    try {
      List<KeyVersion> list = new ArrayList<KeyVersion>();
      Metadata km = getMetadata(name);
      if (km != null) {
        List<String> versions = metaKeyStore.getVersions(name);

        KeyVersion v = null;
        for (String version : versions) {
          v = getKeyVersion(version);
          list.add(v);
        }
      }
      if (null != this.srcProvider && km != null) {
        Map<String, String> attributes = km.getAttributes();

        for (String attributeName : attributes.keySet()) {
          // Matches legacy_id0, legacy_id1 and so on; each attribute value is a version name in
          // the source provider.
          if (attributeName.startsWith(LEGACY_KEY_VERSION_NAME)) {
            LOG.info("Adding legacy version name [{}] to list.", attributeName);
            String legacyVersionName = attributes.get(attributeName);
            KeyVersion legacyKeyVersion = getKeyVersion(legacyVersionName);
            list.add(legacyKeyVersion);
          }
        }
      }
      if (LOG.isDebugEnabled())
        LOG.debug("Key with name {} and size of the keyVersion list is {}.",
          name, list.size());
      return list;
    } finally {
      readLock.unlock();
    }
  }


  /**
   * Get the current key version or null if it does not exist.
   * @param name the base name of the key
   * @return the current key version or null if the key does not exist.
   */
  @Override
  public SecretKeyVersion getCurrentKey(String name) throws IOException {
    return getCurrentKey(name,true);
  }

  /**
   * Resolves the latest version name from metaKeyStore and returns null when the key has no
   * metadata; print false keeps the lookup's logging at trace level.
   */
  public SecretKeyVersion getCurrentKey(String name, boolean print) throws IOException {
    Metadata meta = getMetadata(name);
    String version = metaKeyStore.getLatestVersion(name);

    if (meta == null) {
      return null;
    }

    return getKeyVersion(version,print,true);
  }

  /**
   * Get the metadata for the named key.
   * @param name the base name of the key
   * @return the key metadata
   * @throws java.io.IOException
   */
  @Override
  public Metadata getMetadata(String name) throws IOException {
    // Serves from the cache when possible; a miss reloads the metadata store once, and a found
    // entry is cached until reloadKeys clears the cache or deleteKey removes it.
    readLock.lock();
    try {
      if (cache.containsKey(name)) {
        // Signal that we did NOT go out to JDO layer.
        LOG.debug("Key metadata found in cache.");
        return cache.get(name);
      }

      try {
        if (!metaKeyStore.engineContainsAlias(name)) {
          metaKeyStore.engineLoad(null, masterKey); //Reload metadata keystore.
          if (!metaKeyStore.engineContainsAlias(name)) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Metadata KeyStore doesnt contain the Alias");
            }
            return null;
          }

        }
        ClouderaKeyStore.MetadataKeyEntry keyMetadata = metaKeyStore.engineGetMetadata(name,
            masterKey);
        if (keyMetadata != null) {
          // The wrapped entry is cached by key name, so later calls skip the database until the
          // next reload.
          Metadata meta = new ClouderaKeyStoreProvider.ClouderaKeyMetadata(keyMetadata);
          cache.put(name, meta);
          return meta;
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("KeyMetadata is null.");
          }
          return null;
        }
      } catch (ClassCastException e) {
        throw new IOException("Can't cast key for " + name +
                " in keystore " +
                getConnectionURLString()
                + " to a KeyMetadata. Key may have been added using " +
                " keytool or some other non-Hadoop method.", e);

      } catch (NoSuchAlgorithmException e) {
        throw new IOException("Can't get algorithm for " + name + " from " +
                "keystore " +
                getConnectionURLString(), e);
      } catch (CertificateException e) {
        throw new IOException("Certificate problem " +
                getConnectionURLString(), e);
      }
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Same lookup with fallback disabled.
   */
  Metadata getVersionedMetadata(final String name, String versionName) throws IOException {
     return getVersionedMetadata(name, versionName, false);
  }

  /**
   * Retrieves metadata entry corresponding to the supplied versionName.
   * @param name - the name of the key.
   * @param versionName - the version name of the key the query is for.
   * @param fallback - wether to query this provider or a provider used for migration or dual-mode queries.
   * @return metadata
   */
  Metadata getVersionedMetadata(final String name, String versionName, boolean fallback) throws IOException {
    // Not cached, since the result depends on the version; the fallback flag is passed through to
    // the metadata store's lookup.
    String toggle = fallback ? "in" : "not in";
    LOG.debug("Entered getVersionedMetadata [{}] fallback mode.", toggle);
    readLock.lock();
    try {
      if (!metaKeyStore.engineContainsAlias(name)) {
        metaKeyStore.engineLoad(null, masterKey); //Reload metadata keystore.
        if (!metaKeyStore.engineContainsAlias(name)) {
          LOG.trace("Found no alias named [{}].", name);
          return null;
        }
      }
      ClouderaKeyStore.MetadataKeyEntry keyMetadata = metaKeyStore.engineGetMetadata(name, versionName, masterKey,
              fallback);
      if (keyMetadata != null) {
        Metadata meta = new ClouderaKeyStoreProvider.ClouderaKeyMetadata(keyMetadata);
        return meta;
      } else {
        LOG.trace("Found no key metadata for key [{}] with version [{}].", name, versionName);
        return null;
      }
    } catch (ClassCastException e) {
      throw new IOException("Can't cast key for " + versionName +
              " in keystore " +
              getConnectionURLString()
              + " to a KeyMetadata. Key may have been added using " +
              " keytool or some other non-Hadoop method.", e);

    } catch (NoSuchAlgorithmException e) {
      throw new IOException("Can't get algorithm for " + versionName +
              " from " + "keystore " + getConnectionURLString(), e);
    } catch (CertificateException e) {
      throw new IOException("Certificate problem " +
              getConnectionURLString(), e);
    } finally {
      readLock.unlock();
    }

  }

  /**
   * Create a new key with supplied name and options.
   * @param name The base name of the key to create.
   * @param options KeyProvider.Options object with key metadata (i.e. cipher and bit length).
   * @return
   * @throws java.security.NoSuchAlgorithmException
   * @throws java.io.IOException
   */
  @Override
  public KeyVersion createKey(String name, Options options)
          throws NoSuchAlgorithmException, IOException {
    // A random UUID becomes the version name, and the HSM alias is built from the key name and
    // that UUID, so each created key gets a distinct HSM entry.
    String versionName = DaoUtil.genUuid();
    String newHsmKeyName = generateHsmKeyName(name, versionName);
    Map<String, String> attributes;
    // A non-empty caller map is used as is and gets hsm.key.name added, so the caller's options
    // object also sees the alias; an empty map is replaced by a new one.
    if (!options.getAttributes().isEmpty())
      attributes = options.getAttributes();
    else {
      attributes = new HashMap<String, String>();
      LOG.debug("options.getAttribute is empty. Creating a new Hashmap.");
    }

    attributes.put(HSM_KEY_NAME_KEY, newHsmKeyName);
    options.setAttributes(attributes);
    SecretKey material = null;

    try {
      if (useHSM) {
        LOG.debug("Generating secret key on HSM.");
        // In HSM mode the key is generated on the HSM under the new alias, with the bit length and
        // cipher from the options.
        material = helper.generateSecretKey(newHsmKeyName, options.getBitLength(), options.getCipher());
      } else {
        LOG.debug("Generating secret key locally.");
        // In local mode the inherited generator makes the bytes, wrapped as a secret key in RAW
        // format.
        byte[] encoded = super.generateKey(options.getBitLength(), options.getCipher());
        LOG.trace("Generated key with cipher {} and length {}. Encoded size is {}.", options.getCipher(),
                options.getBitLength(), encoded.length);
        SecretKey secretKey = new ClouderaSecretKey(options.getCipher(), "RAW", encoded);
        LOG.trace("Secret Key has format [{}] and encoded length [{}].", secretKey.getFormat(),
                secretKey.getEncoded().length);
        material = secretKey;
      }
    } catch (InvalidAlgorithmParameterException e) {
      throw new NoSuchAlgorithmException(e);
    }

    LOG.debug("Creating key with name [{}] and the hsmKeyName is [{}].", name, newHsmKeyName);
    logCacheInformation();
    // Key material is made before the write lock is taken; the four-argument createKey then stores
    // it under the lock.
    return createKey(name, versionName, material, options);
  }

  /**
   * Logs the four encrypted-key cache settings from the configuration; unset keys log as null.
   */
  private void logCacheInformation() {
    Configuration conf = getConf();

    LOG.info("hadoop.security.kms.encrypted.key.cache.size : {}", conf.get("hadoop.security.kms.encrypted.key.cache" +
            ".size"));
    LOG.info("hadoop.security.kms.encrypted.key.cache.low.watermark : {}",
            conf.get("hadoop.security.kms.encrypted.key.cache" +
                    ".low.watermark"));
    LOG.info("hadoop.security.kms.client.encrypted.key.cache.size : {}",
            conf.get("hadoop.security.kms.client.encrypted.key.cache" +
                    ".size"));
    LOG.info("hadoop.security.kms.client.encrypted.key.cache.low-watermark : {}",
            conf.get("hadoop.security.kms.client.encrypted.key.cache" +
                    ".low-watermark"));
  }

  /**
   * Keeps at most the first 28 characters of the key name, e.g. "payroll" gives "payroll-" plus
   * the version UUID, and a 40-character name is cut to 28 before the dash.
   */
  private String generateHsmKeyName(String keyName, String versionName) {
    String baseName = keyName.substring(0, Math.min(28, keyName.length()));
    String separator = "-";
    return baseName + separator + versionName;
  }

  @Override
  /**
   * Creates a key from the supplied material. Not supported when keys
   * are held on an HSM.
   */
  public KeyVersion createKey(String name, byte[] material,
                              Options options)
          throws IOException {
    // Order: mark a sync as pending, refuse HSM mode, reload, reject duplicates, check length,
    // cache the metadata, then store under a new version UUID.
    try {
      writeLock.lock();
      this.setSyncAllPending(true);

      if (useHSM) {
        throw new IOException("Method unsupported on HSMKeyProvider.");
      }
      reloadKeys();

      // A name is taken if its alias is active, its metadata is cached, or it was deleted but not
      // yet purged.
      if (metaKeyStore.engineContainsAlias(name) ||
              cache.containsKey(name)) {
        throw new IOException("Key " + name + " already exists");
      } else if (metaKeyStore.engineContainsDeletedAlias(name)) {
        throw new IOException("Key " + name + " already exists. Key has been deleted but not purged.");
      }

      Metadata meta = new HSMProviderMetadata(options.getCipher(), options.getBitLength(),
             options.getDescription(), options.getAttributes(), new Date(), 1);
      // The bit length must equal eight times the byte count, e.g. 128 bits needs a 16-byte array.
      if (options.getBitLength() != 8 * material.length) {
        throw new IOException("Wrong key length. Required " +
                options.getBitLength() + ", but got " + (8 * material.length));
      }
      cache.put(name, meta);
      String versionUUID = DaoUtil.genUuid();
      SecretKeySpec secretKeySpec = new SecretKeySpec(material, options.getCipher());
      return innerSetKeyVersion(name, versionUUID, secretKeySpec, meta.getCipher(),
                meta.getBitLength(), meta.getDescription(), meta.getAttributes());
    } finally {
      this.setSyncAllPending(false);
      writeLock.unlock();
    }
  }

  /**
   * Shared storage step for createKey(name, options) and migrateKeys; it takes the write lock,
   * reloads, rejects names already in use, caches new metadata with version count 1 and stores it
   * through innerSetKeyVersion.
   */
  public KeyVersion createKey(String name, String versionName, SecretKey material,
                              Options options) throws IOException {
    writeLock.lock();
    this.setSyncAllPending(true);
    try {
      reloadKeys();
      if (metaKeyStore.engineContainsAlias(name) ||
              cache.containsKey(name)) {
        throw new IOException("Key " + name + " already exists in " + this);
      } else if (metaKeyStore.engineContainsDeletedAlias(name)) {
        throw new IOException("Key " + name + " already exists. Key has been deleted but not purged.");
      }
      Metadata meta = new HSMProviderMetadata(options.getCipher(), options.getBitLength(),
              options.getDescription(), options.getAttributes(), new Date(), 1);
      cache.put(name, meta);
      return innerSetKeyVersion(name, versionName, material, meta.getCipher(), meta.getBitLength(),
              meta.getDescription(), meta.getAttributes());
    } finally {
      this.setSyncAllPending(false);
      writeLock.unlock();
    }
  }


  /**
   * Called for deposits from peers; tryLock does not wait, so a busy lock leads to queuing, and
   * the version name is returned in both cases.
   */
  @Override
  public String consumeDeposit(Deposit receivedEntity) throws IOException {
    KeyVersion keyVersion = null;
    // Use writeLock because we call flush if we succeed in acquiring the lock.
    // Implicit tryLock call in if statement.
    if (writeLock.tryLock()) {
      try {
        keyVersion = createKey(receivedEntity);
        flush();
      } finally {
        writeLock.unlock();
      }
    } else {
      // Could not get lock. Queue and inform invoker to hold off persisting.
      LOG.info(
              "Deposit received from remote peer while local write in progress." +
                      " Queueing remote deposit [{}]." +
                      " Later error will be reported if deposit consumption fails.",
              receivedEntity.getUuid());

      // Queued deposits are created later by consumeQueuedRemoteDeposits, after the next local
      // write completes.
      keyVersion = queueDeposit(receivedEntity);
    }

    return keyVersion.getVersionName();
  }

  @Override
  public Deposit findActiveDepositByVersion(String version) {
    return metaKeyStore.findActiveDepositByVersion(version);
  }

  @Override
  public Long getMaxDepositSeqNum() {
    return metaKeyStore.getMaxDepositSeqNum();
  }

  @Override
  public List<Deposit> findDepositSeqNumGreaterThan(Long seqNum) {
    return metaKeyStore.findDepositSeqNumGreaterThan(seqNum);
  }

  /**
   * The deposit UUID is used as the version name; a lookup that throws is printed and skipped, so
   * the list can be shorter than the deposit list.
   */
  @Override
  public List<KeyVersion> getKeyVersionsWithSeqNumGreaterThan(Long seqNum) {
    List<KeyVersion> responseList = new ArrayList<KeyVersion>();
    List<Deposit> deposits = findDepositSeqNumGreaterThan(seqNum);
    LOG.debug("Found {} deposits with seqNum greater than {}.", deposits.size(), seqNum);
    for (Deposit deposit : deposits) {
      try {
        responseList.add(getKeyVersion(deposit.getUuid()));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return responseList;
  }

  @Override
  public List<DeleteStatusChange> getDeletedDepositUUIDsGreaterThanSeqNum(Long seqNum) {
    return metaKeyStore.getStatusChangeGreaterThan(seqNum);
  }


  /**
   * Waits up to 60 seconds for the write lock so metadata and HSM deletes happen together; a
   * timeout or interrupt becomes an IOException.
   */
  @Override
  public long handleDeleteDeposit(List<DeleteStatusChange> deletedUUID) throws IOException {
    try {
      // Writelock to ensure both meta and HSM deletes happen.
      if (!writeLock.tryLock(60, TimeUnit.SECONDS)) {
        throw new IOException("Failure to acquire writelock for delete processing. This usually means a large number" +
                " of new keys are being synchronized. Try re-starting this node.");
      }
      // Acquired Lock - return when finished.
      try {
        return metaKeyStore.handleDeleteDeposit(deletedUUID);
      } finally {
        writeLock.unlock();
      }
    } catch (InterruptedException e) {
      throw new IOException("Interrupted while waiting to acquire writelock for delete processing. This usually " +
              "means a large number of new keys are being synchronized. " +
              "Try re-starting this node.");
    }
  }

  @Override
  public Long getMaxStatusChangeSeqNum() {
    return metaKeyStore.getMaxStatusChangeSeqNum();
  }

  @Override
  public List getUUIDs() {
    return metaKeyStore.getAllUUIDs();
  }


  @Override
  public List<DeleteStatusChange> findDeleteStatusChangeGreaterThanSeqNum(Long seqNum) {
    return metaKeyStore.findDeleteStatusChangeSeqNumGreaterThan(seqNum);
  }

  @Override
  public String getDepositUUID(String uuid) {
    return metaKeyStore.getDepositUUID(uuid);
  }

  /**
   * Expose the shared read lock to peer code; each readLock call must be paired with a readUnlock
   * on the same thread.
   */
  @Override
  public void readUnlock() {
    readLock.unlock();
  }

  @Override
  public void readLock() {
    readLock.lock();
  }

  /**
   * Applies a delete received from a peer; sync is false in the deleteKey call, so the delete is
   * not sent back out.
   */
  @Override
  public List<String> deleteDeposit(String depositName, long deletionTimestamp) throws IOException {
    List<String> versionsDeleted = null;
    // Implicit tryLock call in if statement.
    if (writeLock.tryLock()) {
      versionsDeleted = metaKeyStore.getVersions(depositName);
      try {
        // Null versions means the key is already gone here, so all recorded versions are returned
        // for the peer to match.
        if (null != versionsDeleted) {
          deleteKey(depositName, false, deletionTimestamp);
        } else {
          // Key has either already been deleted and sync is being performed.
          versionsDeleted = metaKeyStore.getAllVersions(depositName);
        }
      } finally {
        writeLock.unlock();
      }
    } else {
      // Could not get lock. Queue and inform invoker to hold off persisting.
      LOG.info(
              "DeleteStatusChange received from remote peer while local write in progress." +
                      " Queueing remote delete [{}]." +
                      " Later error will be reported if status change consumption fails.",
              depositName);

      // When the lock is busy the current versions are reported now and the delete is queued for
      // consumeQueuedRemoteDeletes.
      versionsDeleted = metaKeyStore.getVersions(depositName);

      queueDelete(depositName, deletionTimestamp);
    }

    return versionsDeleted;
  }

  /**
   * Queues by deposit UUID, so a second arrival with the same UUID replaces the first; the
   * returned version carries no material.
   */
  private KeyVersion queueDeposit(Deposit receivedEntity) {
    KeyVersion version;
    synchronized (this.queuedRemoteDeposits) {
      String name = receivedEntity.getName();
      String versionName = receivedEntity.getUuid();
      byte[] material = null;
      this.queuedRemoteDeposits.put(versionName, receivedEntity);
      version = new HSMProviderKeyVersion(name, versionName, material);
    }
    return version;
  }


  /**
   * Create a key using the data from a received entity.
   * @param receivedEntity
   * @return
   */
  KeyVersion createKey(Deposit receivedEntity) throws IOException {
    // Callers hold the write lock, either consumeDeposit or the queue drain inside
    // innerSetKeyVersion.
    String name = receivedEntity.getName();
    String versionName = receivedEntity.getUuid();
    SecretKey material = null;
    String hsmKeyName = null;
    // Set the seq number of the entity before storing. Seq num is local to this server.
    receivedEntity.setSequenceNumber(metaKeyStore.getNextDepositSeqNum());
    if (useHSM) {
      // We won't have the HSM key until we load it from HSM.
      hsmKeyName = getHSMKeyNameFromReceivedEntity(receivedEntity);
      LOG.info("Received entity for HSM key name [" + hsmKeyName + "].");
    }
    KeyOption keyOption = receivedEntity.getKeyOption();

    try {
      // Looks up the version with fallback disabled; a version already present only logs and
      // leaves changed unset.
      SecretKeyVersion keyVersion = getKeyVersion(versionName, true, false);
      if (null != keyVersion) {
        LOG.info("Attempting to consume deposit {} that is already synced", name);
      } else {
        Map<String, String> keyOptionAttributeMap = getKeyOptionAttributesMap(keyOption);
        // The peer's original creation time is kept as milliseconds since the epoch under
        // original_deposit_creation_timestamp.
        keyOptionAttributeMap.put("original_deposit_creation_timestamp", String.valueOf(receivedEntity.getOriginalCreationTime().getTime()));
        Metadata meta = new HSMProviderMetadata(keyOption.getCipher(), keyOption.getBitLength(),
                   keyOption.getDescription(), keyOptionAttributeMap,
                   new Date(), 1);
        cache.put(name, meta);

        // Add key to local keyfile and local DB.
        MetaBlob metaBlob = receivedEntity.getMetaBlob();
        // The meta blob is written as a key file and registered under the HSM alias, then the HSM
        // store is saved and reloaded so the new alias becomes visible.
        if (useHSM) {
          if (null != metaBlob) {
            helper.loadKeyStore();
            helper.saveKeyFile(metaBlob);
            helper.addToBlobFilenameSuffixMap(hsmKeyName, metaBlob.getName());
            helper.storeKeyStore();
            helper.loadKeyStore();
          }
          if (null == hsmKeyName || !helper.getKeyStore().containsAlias(hsmKeyName)) {
            LOG.error("Key is not present in the keystore. Sync/save was insufficient. Will try writing it now");
          }
          material = (SecretKey) helper.getKeyStore().getKey(hsmKeyName, this.hsmPassword.toCharArray());
          // In HSM mode the metadata entry carries no material; the metadata store is written and
          // both stores reloaded right away.
          metaKeyStore.addKeyEntry(name, null, masterKey, receivedEntity.getKeyOption().getCipher(),
                  receivedEntity.getKeyOption().getBitLength(),
                  receivedEntity.getDescription(),
                  versionName, keyOptionAttributeMap);
          metaKeyStore.engineStore((OutputStream) null, masterKey);
          reloadKeys();
        } else {
          // In local mode the deposit content carries the raw key material, one char per byte.
          SecretKeySpec secretKeySpec = new SecretKeySpec(receivedEntity.getContent().getBytes(StandardCharsets.ISO_8859_1), keyOption.getCipher());
          material = secretKeySpec;
          // In local mode the entry is only added in memory here; changed is set, and the flush in
          // consumeDeposit writes it.
          metaKeyStore.addKeyEntry(name, material, masterKey,
                  receivedEntity.getKeyOption().getCipher(),
                  receivedEntity.getKeyOption().getBitLength(),
                  receivedEntity.getKeyOption().getDescription(),
                  versionName, keyOptionAttributeMap);
        }
        changed = true;
      }
    } catch (UnrecoverableKeyException e) {
      throw new IOException("Could not recover HSM key [" + hsmKeyName + "] from HSM keystore.", e);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("No algorithm available on HSM to support key [" + hsmKeyName + "].", e);
    } catch (KeyStoreException e) {
      throw new IOException("Error loading HSM keystore or adding entry to metadata store.", e);
    } catch (CertificateException e) {
      throw new IOException("Certificate Exception on ", e);
    }

    byte[] storedMaterial = null;
    if (!useHSM && null != material) {
      storedMaterial = material.getEncoded();
    }
    // Material is returned only in local mode, as in the other create paths.
    return new HSMProviderKeyVersion(name, versionName, storedMaterial);
  }

  private Map<String, String> getKeyOptionAttributesMap(KeyOption keyOption) {
    // Later attributes with the same key overwrite earlier ones.
    Map<String, String> keyOptionAttributeMap = new HashMap<String, String>(keyOption.getAttributes().size());
    List<KeyOptionAttribute> keyOptionAttributeList = keyOption.getAttributes();
    for (KeyOptionAttribute keyOptionAttribute : keyOptionAttributeList) {
      keyOptionAttributeMap.put(keyOptionAttribute.getKey(), keyOptionAttribute.getValue());
    }
    return keyOptionAttributeMap;
  }

  /**
   * Scans all attributes and keeps the last hsm.key.name value; null when none is present.
   */
  private String getHSMKeyNameFromReceivedEntity(Deposit receivedEntity) {
    String name = null;
    // Iterate through here to get the attribute value for HSM key name.
    List<KeyOptionAttribute> keyOptionAttributes = receivedEntity.getKeyOption().getAttributes();
    for (KeyOptionAttribute keyOptionAttribute : keyOptionAttributes) {
      String k = keyOptionAttribute.getKey();
      if (k.equals("hsm.key.name")) {
        String v = keyOptionAttribute.getValue();
        name = v;
      }
    }
    return name;
  }

  /**
   * This method creates the Key Version with the given
   * name, material, and its metadata.
   * @param name    - name of the Key
   * @param versionName - versionName of the key being set. It must be the next version of the
   *                    key name so this version should have been obtained prior.
   * @param material - the secret key.
   * @param cipher - the name of the cipher used by the key.
   * @param bitLength - the expected length in bits of the key.
   * @param description - The user specified description.
   * @param attributes - Map of attribute entries.
   * @return
   * @throws java.io.IOException
   */

  KeyVersion innerSetKeyVersion(String name, String versionName, SecretKey material, String cipher,
                                      int bitLength, String description, Map<String,String> attributes) throws IOException {

    // Callers hold the write lock; the steps run in order: add the entry, mark changed, save the
    // HSM store, send the deposit to peers, then flush, drain queued remote work and push
    // everything to peers.
    try {
      String newHsmKeyName = attributes.get(HSM_KEY_NAME_KEY);
      if (useHSM) {
        // The key goes into the HSM under the alias from the attributes, and the metadata entry is
        // stored without material; in local mode the metadata store keeps the material itself.
        helper.setKeyEntry(newHsmKeyName, material,
                this.hsmPassword.toCharArray(), null);
        this.metaKeyStore.addKeyEntry(name, null, masterKey, cipher, bitLength, description, versionName, attributes);
      } else {
        this.metaKeyStore.addKeyEntry(name, material, masterKey, cipher, bitLength, description, versionName, attributes);
      }
    } catch (KeyStoreException e) {
      throw new IOException("Can't store key " + name + " in " + this,
      e);
    }

    changed = true;
    byte[] storedMaterial = null;
    if (!useHSM && null != material) {
      storedMaterial = material.getEncoded();
    }

    // Saves the HSM key store right away; a NoSuchAlgorithmException is turned into an IOException
    // that carries only its message.
    if (useHSM) {
      try {
        helper.storeKeyStore();
      } catch (CertificateException e) {
        e.printStackTrace();
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        throw new IOException(e.getMessage());

      }
    }

    // When peers do not confirm the deposit, entries are cleared and both stores reloaded before
    // the IOException is raised.
    boolean sync = syncInnerSetKeyVersion(name, versionName);
    if (!sync) {
      metaKeyStore.clearEntries();
      reloadKeys();

      String errorMsg = String.format("Unable to sync key version [%s, %s] with peer.",
              name, versionName);
      throw new IOException(errorMsg);
    }

    flush();

    // Remote work queued while this thread held the lock is applied only after the local flush.
    consumeQueuedRemoteDeposits();
    consumeQueuedRemoteDeletes();

    // NOTE: Must be called AFTER flush() is called to trigger latest member list to be passed to peers.
    peerHelper.syncAllToPeers();

    return new HSMProviderKeyVersion(name, versionName, storedMaterial);
  }

  /**
   * Each entry is removed only after it was handled, so an exception from createKey stops the
   * drain and leaves that entry and the rest queued.
   */
  private void consumeQueuedRemoteDeposits() throws IOException {
    // Check the queue of remote deposits and apply them.
    synchronized (this.queuedRemoteDeposits) {
      Iterator<Map.Entry<String, Deposit>> queuedUuidIterator = queuedRemoteDeposits.entrySet().iterator();
      while (queuedUuidIterator.hasNext()) {
        Map.Entry<String, Deposit> entry = queuedUuidIterator.next();
        String remoteUuid = entry.getKey();
        Deposit remoteDeposit = entry.getValue();
        LOG.debug("Attempting to store queued remote deposit [{}].", remoteUuid);
        // A deposit whose UUID is already recorded locally is dropped from the queue without being
        // created again.
        String targetUUID = this.getDepositUUID(remoteDeposit.getUuid());
        // Only deposits not yet stored locally are created.
        if (null == targetUUID) {
          this.createKey(remoteDeposit);
        }
        LOG.debug("Stored queued remote deposit [{}].", remoteUuid);
        queuedUuidIterator.remove();
      }
    }
  }

  /**
   * Builds a deposit for the key from the metadata store and asks PeerHelper to update peers;
   * algorithm and datastore errors are logged and reported as false.
   */
  private boolean syncInnerSetKeyVersion(String name, String versionName) throws IOException {
    boolean sync = false;
    try {
      Deposit createdDeposit = metaKeyStore.createKmsDeposit(name, masterKey);
      sync = peerHelper.updateDeposit(versionName, createdDeposit);
    } catch (NoSuchAlgorithmException e) {
      String errorMsg = String.format("Sync key version failed for [%s, %s].",
              name, versionName);
      LOG.error(errorMsg, e);
    } catch (JDODataStoreException e) {
      String errorMsg = "Local store unavailable. Is metastore service running?";
      LOG.error(errorMsg, e);
    }
    return sync;
  }

  /**
   * A second delete for the same name replaces the queued timestamp.
   */
  private void queueDelete(String name, Long timestamp) {
    synchronized (this.queuedRemoteDeletes) {
      this.queuedRemoteDeletes.put(name, timestamp);
    }
  }

  /**
   * Need a wrapper method to this.
   * Always called from a user of the API (cli) so ensures that it
   * will be synced and return a timestamp of now as the deletion time.
   * @param name
   * @throws java.io.IOException
   */
  public void deleteKey(String name) throws IOException {
    // The lock is held across the synced delete and the queue drain, so no remote deposit or
    // delete is applied between them.
    try {
      writeLock.lock();
      deleteKey(name, true, new Date().getTime());
      consumeQueuedRemoteDeletes();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Applies queued peer deletes without syncing them back; entries are removed after handling, and
   * names with no metadata are skipped.
   */
  private void consumeQueuedRemoteDeletes() throws IOException {
    // Check the queue of remote deletes and apply them.
    synchronized (this.queuedRemoteDeletes) {
      Iterator<Map.Entry<String, Long>> queuedDeleteIterator = queuedRemoteDeletes.entrySet().iterator();
      while (queuedDeleteIterator.hasNext()) {
        Map.Entry<String, Long> entry = queuedDeleteIterator.next();
        String deleteDepositName = entry.getKey();
        Long timestamp = entry.getValue();
        // This delete is NOT to be synced out.
        LOG.debug("Attempting to store queued remote delete [{}].", deleteDepositName);
        // Only keys that still exist locally are deleted.
        if (null != this.getMetadata(deleteDepositName)) {
          this.deleteKey(deleteDepositName, false, timestamp);
        }
        LOG.debug("Stored queued remote delete [{}].", deleteDepositName);
        queuedDeleteIterator.remove();
      }
    }
  }

  /**
   * Callers hold the write lock; the versions are read before the entry is deleted so the synced
   * call can name them.
   */
  public void deleteKey(String name, boolean sync, long deleteTimestamp) throws IOException {
    reloadKeys();
    Metadata meta = getMetadata(name);
    if (meta == null) {
      throw new IOException("Key " + name + " does not exist in " + this);
    }
    List<String> versions = metaKeyStore.getVersions(name);
    boolean deleteSuccess = false;

    try {
      if (metaKeyStore.engineContainsAlias(name)) {
        // The entry is removed locally before peers are contacted.
        metaKeyStore.engineDeleteEntry(name, deleteTimestamp);
      }
    } catch (KeyStoreException e) {
      throw new IOException("Problem removing " + name + " from " + this, e);
    }

    if (sync) {
      // This delete call, if successful, will set status to DELETE
      // pending async update from peers.
      deleteSuccess = peerHelper.deleteDeposit(name, versions, deleteTimestamp);
      if (!deleteSuccess) {
        String errorMessage = "Unable to complete delete on all nodes. Sync responded with a failure. Minimum " +
                "persistence not reached.";
        LOG.warn(errorMessage);
        throw new IOException(errorMessage);
      }
    }

    cache.remove(name);
    changed = true;
  }

  /**
   * Generates new material outside the lock using the key's current cipher and bit length, then
   * stores it as a new version with a fresh UUID and HSM alias through the four-argument
   * rollNewVersion.
   */
  @Override
  /**
   * This is the wrapper for rollNewVersion(String, String, String, SecretKey).
   */
  public KeyVersion rollNewVersion(String name) throws NoSuchAlgorithmException,
          IOException {
    Metadata meta = getMetadata(name);
    if (meta == null) {
      throw new IOException("Can't find Metadata for key " + name);
    }

    String versionName = DaoUtil.genUuid();
    String newHsmKeyName = generateHsmKeyName(name, versionName);

    SecretKey material = null;
    LOG.debug("Rolling the key with name {} for hsmKeyName {}", name, newHsmKeyName);
    try {
      if (useHSM) {
        material = helper.generateSecretKey(newHsmKeyName, meta.getBitLength(), meta.getCipher());
      } else {
        byte[] encoded = super.generateKey(meta.getBitLength(), meta.getCipher());

        // Local roll material has a null format, unlike the RAW format used by createKey.
        SecretKey secretKey = new ClouderaSecretKey(meta.getCipher(), null, encoded);
        material = secretKey;
      }
    } catch (InvalidAlgorithmParameterException e) {
      throw new NoSuchAlgorithmException(e);
    }

    logCacheInformation();
    return rollNewVersion(name, versionName, newHsmKeyName, material);
  }


   @Override
  /**
   * @see org.apache.hadoop.crypto.key.KeyProvider
   * @see {@link org.apache.hadoop.crypto.key.KeyProvider#close()}
   */
  public void close() throws IOException {
    // Closes the JDO factory and the peer message server after the base class.
    super.close();
    LOG.warn("HSM Key Provider is being closed. Closing metastore connection.");
    this.pmf.close();
    this.messagingServer.close();
  }

  /**
   * Local mode only; the new material must match the key's bit length, e.g. 256 bits needs 32
   * bytes, and gets a fresh version UUID.
   */
  public KeyVersion rollNewVersion(String name, byte[] material) throws IOException {
    if (this.useHSM) {
      throw new IOException("Unimplemented.");
    }

    writeLock.lock();
    try {
      this.setSyncAllPending(true);

      reloadKeys();
      Metadata meta = getMetadata(name);
      if (meta == null) {
        throw new IOException("Key " + name + " not found");
      }
      if (meta.getBitLength() != 8 * material.length) {
        throw new IOException("Wrong key length. Required " +
                meta.getBitLength() + ", but got " + (8 * material.length));
      }
      String nextUUID = DaoUtil.genUuid();
      SecretKeySpec secretKeySpec = new SecretKeySpec(material, meta.getCipher());
      return innerSetKeyVersion(name, nextUUID, secretKeySpec, meta.getCipher(), meta.getBitLength(),
              meta.getDescription(), meta.getAttributes());
    } finally {
      this.setSyncAllPending(false);
      writeLock.unlock();
    }
  }

  /**
   * This is the implementation of rollNewVersion. It is called
   * by rollNewVersion(String name) with the attributes passed on
   * from the metadata.
   * @param name
   * @param versionName
   * @param newHsmKeyName
   * @param material
   * @return
   * @throws java.io.IOException
   */
  public KeyVersion rollNewVersion(String name, String versionName, String newHsmKeyName,
                                   SecretKey material) throws IOException {
    // The reload clears the cache, so getMetadata returns a fresh object whose attribute map is
    // updated with the new HSM alias before being stored with the new version.
    writeLock.lock();
    this.setSyncAllPending(true);

    try {
      reloadKeys();
      Metadata meta = getMetadata(name);
      if (meta == null) {
        throw new IOException("Key " + name + " not found");
      }

      LOG.debug("Rolling the key with name {} and version {}.", name, versionName);

      Map<String, String> attributes = meta.getAttributes();
      if (useHSM && null != newHsmKeyName) {
        attributes.put(HSM_KEY_NAME_KEY, newHsmKeyName);
      }

      SecretKeySpec secretKeySpec = null;
      return innerSetKeyVersion(name, versionName, material, meta.getCipher(), meta.getBitLength(),
              meta.getDescription(), meta.getAttributes());
    } finally {
      this.setSyncAllPending(false);
      writeLock.unlock();
    }
  }

  /**
   * @see org.apache.hadoop.crypto.key.KeyProvider
   */
  public void flush() throws IOException {
    // Writes the HSM store first, then the metadata store, then reloads; a failure reloads and
    // rethrows, and changed stays true so a later flush tries again.
    writeLock.lock();
    try {
      if (!changed) {
        return;
      }
      // put all of the updates into the keystore

      try {
        if (useHSM) {
          helper.storeKeyStore();
        }

        metaKeyStore.engineStore((OutputStream) null, masterKey);
        this.nextSeqNum = null;

        reloadKeys();

      } catch (NoSuchAlgorithmException e) {
        throw new IOException("No such algorithm storing key", e);
      } catch (CertificateException e) {
        throw new IOException("Certificate exception storing key", e);
      }
      changed = false;
    } catch (IOException ioe) {
      // If we failed to write to the key store we need to get back in sync.
      reloadKeys();
      throw ioe;
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Implementation of callback from peer helper that keys in the deposit group have been updated.
   */
  @Override
  public void updateDepositGroupAttributes(List<DepositGroupAttribute> depositGroupAttributes) throws IOException {
    // In local mode these callbacks from peer and key store code do nothing.
    if (useHSM) {
      helper.updateDepositGroupAttributes(depositGroupAttributes);
    }
  }

  @Override
  public void updateDepositGroupMetaBlob(MetaBlob metaBlob) throws IOException {
    if (useHSM) {
      helper.updateDepositGroupMetaBlob(metaBlob);
    }
  }

  @Override
  public void updateDeltaEntryAttributesBeforeStore(Map<String, String> attributes) throws IOException {
    if (useHSM) {
      helper.updateAttributesAfterHsmStore(attributes);
    }
  }

  @Override
  public MetaBlob getMetaBlobForHsmKeyName(String hsmKeyName) throws IOException {
    MetaBlob retVal = null;
    if (useHSM) {
      // Returns null in local mode.
      retVal = helper.getMetaBlobForHsmKeyName(hsmKeyName);
    }
    return retVal;
  }

  @Override
  protected byte[] generateKey(int size, String algorithm)
          throws NoSuchAlgorithmException {
    // HSM mode cannot produce raw key bytes; createKey and rollNewVersion call the HSM helper
    // there and call the inherited generator directly in local mode.
    if (this.useHSM) {
      throw new NoSuchAlgorithmException("HSMKeyProvider.generateKey unimplemented. " +
              "Use HSMKeyProvider.generateSecretKey.");
    }
    return super.generateKey(size, algorithm);
  }

  /**
   * cipher is the full cipher string with mode. Just extract
   * the cipher algorithm information from the full string.
   *
   * @param cipher - the possibly fully specified cipher algorithm.
   * @return - the algorithm string, extructed from the full
   *           cipher name.
   */
  private String getAlgorithm(String cipher) {
    // Returns the part before the first slash, e.g. "AES/CTR/NoPadding" gives "AES", while "AES"
    // comes back unchanged.
    int slash = cipher.indexOf('/');
    if (slash == -1) {
      if (LOG.isDebugEnabled())
        LOG.debug("Using cipher {}.", cipher);
      return cipher;
    }
    return cipher.substring(0, slash);
  }

  /**
   * This is called after verification that an alias
   * is present in the metastore.
   * @param masterKey
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   * @throws IOException
   */
  private void loadKeys(char[] masterKey) throws NoSuchAlgorithmException, CertificateException, IOException {
    // Reloads the metadata store from the database with the master key.
    metaKeyStore.engineLoad(null, masterKey);
  }

  private void reloadKeys() throws IOException {
    try {
      // Clearing the cache first makes the next getMetadata read from the store; checked load
      // errors become an IOException without a cause.
      cache.clear();
      loadKeys(masterKey);
      if (useHSM) {
        helper.loadKeyStore();
      }
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("Can't load Keys");
    } catch (CertificateException e) {
      throw new IOException("Can't load Keys");
    }
  }

  private String getConnectionURLString() {
    String retVal = (String) dbConnectionProperties.get("javax.jdo.option.ConnectionURL");
    return retVal;
  }

  public String toString() {
    // The provider URI, which also appears in error messages that print this.
    return uri.toString();
  }

  /**
   * Needs a current version of the key; a new data key and IV are made and encrypted under it.
   */
  @Override
  public KeyProviderCryptoExtension.EncryptedKeyVersion generateEncryptedKey(String encryptionKeyName)
          throws IOException, GeneralSecurityException {
    SecretKeyVersion encryptionKey = null;

    encryptionKey = getCurrentKey(encryptionKeyName, false);

    Preconditions.checkNotNull(encryptionKey, "No KeyVersion exists for key '%s' ", encryptionKeyName);

    LOG.trace("Generating Encrypted Key for key name [{}] and versionName [{}]",
            encryptionKeyName, encryptionKey.getVersionName());

    // Generate random bytes for new key and IV
    Cipher encryptCipher = null;
    Encryptor encryptor = null;
    byte[] newKey;
    byte[] iv;

    if (useHSM) {
      // In HSM mode the data key is 16 bytes and the IV is one cipher block, 16 bytes for AES,
      // both from the HSM's random source.
      encryptCipher = helper.getCipherInstance("AES/CTR/NoPadding");
      newKey = new byte[16];
      iv = new byte[encryptCipher.getBlockSize()];
      helper.getNextSecureRandomBytes(newKey);
      helper.getNextSecureRandomBytes(iv);
    } else {
      CryptoCodec cc = CryptoCodec.getInstance(getConf());

      // In local mode the data key matches the encryption key's length, e.g. 32 bytes for a
      // 256-bit key, and the IV length comes from the codec's cipher suite.
      newKey = new byte[encryptionKey.getSecretKey().getEncoded().length];
      cc.generateSecureRandom(newKey);
      iv = new byte[cc.getCipherSuite().getAlgorithmBlockSize()];
      cc.generateSecureRandom(iv);
      // Encryption uses the derived IV; the returned version keeps the raw iv, and decryption
      // derives the same value from it again.
      byte[] encryptionIV = HSMProviderEncryptedKeyVersion.deriveIV(iv);
      encryptor = cc.createEncryptor();
      cc.close();
      LOG.trace("Key length is [{}]. IV length is [{}].", encryptionKey.getSecretKey().getEncoded().length, iv
              .length);
      encryptor.init(encryptionKey.getSecretKey().getEncoded(), encryptionIV);
    }

    return generateEncryptedKey(encryptor, encryptCipher, encryptionKey, newKey, iv);
  }

  /**
   * Decrypts with the named encryption key version, or hands the whole request to the source
   * provider when that version is unknown here.
   */
  @Override
  public KeyVersion decryptEncryptedKey(
      KeyProviderCryptoExtension.EncryptedKeyVersion encryptedKeyVersion)
      throws IOException, GeneralSecurityException {

    boolean fallbackKeyInUse = false;
    String encryptionKeyVersionName = encryptedKeyVersion.getEncryptionKeyVersionName();
    SecretKeyVersion encryptionKey = getKeyVersion(encryptionKeyVersionName);
    // Falls back when the version is missing, or when it has no material and the metadata store
    // cannot map its name to a key, and a source provider is loaded.
    if ((null == encryptionKey || (encryptionKey.getMaterial() == null &&
          (metaKeyStore.getKeyName(encryptionKeyVersionName) == null)))
          && null != srcProvider) {
      LOG.info("No key version [{}] found. Falling back to configured " +
              "reencryption source [{}].",
          encryptedKeyVersion, this.srcProvider.getConf().get("hadoop.kms.key.provider.uri"));
      fallbackKeyInUse = true;
      KeyProviderCryptoExtension keyProviderCryptoExtension = KeyProviderCryptoExtension.
              createKeyProviderCryptoExtension(this.srcProvider);

      return keyProviderCryptoExtension.decryptEncryptedKey(encryptedKeyVersion);
    }
    LOG.debug("Decrypting Encrypted Key for {}", encryptionKeyVersionName);
    // The version name of the encrypted part must equal EEK, the marker encrypted key versions
    // carry.
    Preconditions.checkNotNull(encryptionKey, "KeyVersion name '%s' does not exist",
            encryptionKeyVersionName);
    Preconditions.checkArgument(encryptedKeyVersion.getEncryptedKeyVersion().getVersionName()
                    .equals(
                            KeyProviderCryptoExtension.EEK),
            "encryptedKey version name must be '%s', is '%s'",
            KeyProviderCryptoExtension.EEK,
            encryptedKeyVersion.getEncryptedKeyVersion().getVersionName()
    );

    byte[] encryptionIV = HSMProviderEncryptedKeyVersion.deriveIV(encryptedKeyVersion.getEncryptedKeyIv());
    if (useHSM && !fallbackKeyInUse) {
      // AES/CTR decrypts with the HSM key handle; CTR keeps the output as long as the input, so
      // the copy is keyLen bytes.
      Cipher decryptCipher = helper.getCipherInstance("AES/CTR/NoPadding");
      decryptCipher.init(Cipher.DECRYPT_MODE, encryptionKey.getSecretKey(),
              new IvParameterSpec(encryptionIV));
      KeyVersion encryptedKV = encryptedKeyVersion.getEncryptedKeyVersion();
      int keyLen = encryptedKV.getMaterial().length;
      ByteBuffer bbIn = ByteBuffer.allocateDirect(keyLen);
      ByteBuffer bbOut = ByteBuffer.allocateDirect(keyLen);
      bbIn.put(encryptedKV.getMaterial());
      bbIn.flip();
      byte[] bIn = new byte[keyLen];
      bbIn.get(bIn);
      byte[] rawDecryptedKey = decryptCipher.doFinal(bIn);
      byte[] decryptedKey = new byte[keyLen];
      bbOut.put(rawDecryptedKey);
      bbOut.flip();
      bbOut.get(decryptedKey);
      return new HSMProviderKeyVersion(encryptionKey.getName(),
              KeyProviderCryptoExtension.EK, decryptedKey);
    } else {
      // The codec is closed once the decryptor exists; the decryptor works from the raw key bytes
      // and the derived IV.
      CryptoCodec cc = CryptoCodec.getInstance(getConf());
      Decryptor decryptor = cc.createDecryptor();
      cc.close();
      decryptor.init(encryptionKey.getSecretKey().getEncoded(), encryptionIV);
      KeyVersion encryptedKV = encryptedKeyVersion.getEncryptedKeyVersion();
      int keyLen = encryptedKV.getMaterial().length;
      ByteBuffer bbIn = ByteBuffer.allocateDirect(keyLen);
      ByteBuffer bbOut = ByteBuffer.allocateDirect(keyLen);
      bbIn.put(encryptedKV.getMaterial());
      bbIn.flip();
      decryptor.decrypt(bbIn, bbOut);
      bbOut.flip();
      byte[] decryptedKey = new byte[keyLen];
      bbOut.get(decryptedKey);
      return new HSMProviderKeyVersion(encryptionKey.getName(),
              KeyProviderCryptoExtension.EK, decryptedKey);
    }
  }

  /**
   * Returns the input unchanged when it is already under the current version; otherwise decrypts
   * the data key and encrypts it again under the current version, keeping the original IV.
   */
  @Override
  public KeyProviderCryptoExtension.EncryptedKeyVersion reencryptEncryptedKey(
          KeyProviderCryptoExtension.EncryptedKeyVersion ekv) throws IOException, GeneralSecurityException {
    String ekName = ekv.getEncryptionKeyName();
    SecretKeyVersion ekNow = getCurrentKey(ekName);
    com.google.common.base.Preconditions.checkNotNull(ekNow,
            "KeyVersion name '%s' does not exist", ekName);
    com.google.common.base.Preconditions.checkArgument(
            ekv.getEncryptedKeyVersion().getVersionName().equals(KeyProviderCryptoExtension.EEK),
            "encryptedKey version name must be '%s', is '%s'",
            KeyProviderCryptoExtension.EEK,
            ekv.getEncryptedKeyVersion().getVersionName()
    );
    if (ekv.getEncryptedKeyVersion().equals(ekNow)) {
      return ekv;
    }
    KeyVersion dek = decryptEncryptedKey(ekv);
    CryptoCodec cc = CryptoCodec.getInstance(getConf());
    try {
      Cipher encryptCipher = null;
      if (useHSM) {
        encryptCipher =
                helper.getCipherInstance("AES/CTR/NoPadding");
      }
      Encryptor encryptor = cc.createEncryptor();
      return generateEncryptedKey(encryptor, encryptCipher, ekNow,
              dek.getMaterial(), ekv.getEncryptedKeyIv());
    } finally {
      cc.close();
    }
  }

  /**
   * Replaces each list element in place with one shared codec and encryptor; a failure stops the
   * loop with earlier elements already replaced, and an error while closing the codec is attached
   * as suppressed.
   */
  @Override
  public void reencryptEncryptedKeys(List<KeyProviderCryptoExtension.EncryptedKeyVersion> ekvs)
          throws IOException, GeneralSecurityException {
    com.google.common.base.Preconditions.checkNotNull(ekvs, "Input list is null");
    CryptoCodec cc = CryptoCodec.getInstance(getConf());
    Throwable e = null;
    try {
      Encryptor encryptor = cc.createEncryptor();
      ListIterator<KeyProviderCryptoExtension.EncryptedKeyVersion> iter =
              ekvs.listIterator();
      while (iter.hasNext()) {
        KeyProviderCryptoExtension.EncryptedKeyVersion ekv = iter.next();
        com.google.common.base.Preconditions.checkNotNull(ekv, "EncryptedKeyVersion is null");
        String ekName = ekv.getEncryptionKeyName();
        com.google.common.base.Preconditions.checkNotNull(ekName, "Key name is null");
        SecretKeyVersion ekNow = getCurrentKey(ekName);
        com.google.common.base.Preconditions.checkNotNull(ekNow,
                "KeyVersion name '%s' does not exist", ekName);
        com.google.common.base.Preconditions.checkArgument(
                ekv.getEncryptedKeyVersion().getVersionName().equals(KeyProviderCryptoExtension.EEK),
                "encryptedKey version name must be '%s', is '%s'",
                KeyProviderCryptoExtension.EEK,
                ekv.getEncryptedKeyVersion().getVersionName());
        if (ekv.getEncryptedKeyVersion().equals(ekNow)) {
          continue;
        }
        Cipher encryptCipher = null;
        if (useHSM) {
          encryptCipher =
                  helper.getCipherInstance("AES/CTR/NoPadding");
        }
        KeyVersion dek = decryptEncryptedKey(ekv);
        iter.set(generateEncryptedKey(encryptor, encryptCipher, ekNow,
                dek.getMaterial(), ekv.getEncryptedKeyIv()));
      }
    } catch (Throwable t) {
      e = t;
      throw t;
    } finally {
      if (cc != null) {
        if (e != null) {
          try {
            cc.close();
          } catch (Throwable suppressed) {
            e.addSuppressed(suppressed);
          }
        } else {
          cc.close();
        }
      }
    }
  }

  /**
   * Shared by generateEncryptedKey and the re-encryption methods; HSM mode encrypts with
   * encryptCipher, local mode with encryptor, and both return the raw iv, not the derived one.
   */
  private KeyProviderCryptoExtension.EncryptedKeyVersion generateEncryptedKey(Encryptor encryptor,
                                                     Cipher encryptCipher, SecretKeyVersion encryptionKey,
                                                     byte[] newKey, byte[] iv) throws IOException,
          GeneralSecurityException {

    int keyLen = newKey.length;
    ByteBuffer bbIn = ByteBuffer.allocateDirect(keyLen);
    ByteBuffer bbOut = ByteBuffer.allocateDirect(keyLen);
    bbIn.put(newKey);
    bbIn.flip();

    byte[] bIn = new byte[keyLen];
    bbIn.get(bIn);
    byte[] encryptionIV =
            HSMProviderEncryptedKeyVersion.deriveIV(iv);

    if (useHSM) {
      LOG.trace("Generating encrypted key using encryption key [{}] with secret [{}].", encryptionKey,
              encryptionKey.getSecretKey());

      encryptCipher.init(Cipher.ENCRYPT_MODE, encryptionKey.getSecretKey(),
              new IvParameterSpec(encryptionIV));

      // AES/CTR keeps the ciphertext length equal to the plaintext length, so copying keyLen bytes
      // keeps the whole result.
      byte[] rawEncryptedKey = encryptCipher.doFinal(bIn);
      bbOut.put(rawEncryptedKey);
      bbOut.flip();
      byte[] encryptedKey = new byte[keyLen];
      bbOut.get(encryptedKey);
      return new HSMProviderEncryptedKeyVersion(
              encryptionKey.getName(), encryptionKey.getVersionName(), iv,
              new HSMProviderKeyVersion(encryptionKey.getName(),
                      KeyProviderCryptoExtension.EEK,
                      encryptedKey));
    } else {
      encryptor.init(encryptionKey.getSecretKey().getEncoded(), encryptionIV);
      // bbIn was drained into bIn above; rewind it so the key bytes get encrypted.
      bbIn.rewind();
      encryptor.encrypt(bbIn, bbOut);
      bbOut.flip();
      byte[] encryptedKey = new byte[keyLen];
      bbOut.get(encryptedKey);
      return new HSMProviderEncryptedKeyVersion(
              encryptionKey.getName(), encryptionKey.getVersionName(), iv,
              new HSMProviderKeyVersion(encryptionKey.getName(),
                      KeyProviderCryptoExtension.EEK,
                      encryptedKey));
    }
  }

  @Override
  public void warmUpEncryptedKeys(String... keyNames) throws IOException {
    // Do NOTHING.  If there is special work to do to performantly
    // warm up this entity, it would be done here.
  }

  @Override
  public void drain(String keyName) {
    // Do NOTHING
    // If there is special work to do to performantly
    // quiesce this entity, it would be done here.
  }

  /**
   * Read by peer-sync code to learn whether a local create or roll holds the write lock.
   */
  @Override
  public boolean isSyncAllPending() {
    return syncAllPending;
  }

  private void setSyncAllPending(boolean pending) {
    this.syncAllPending = pending;
  }

  /**
   * Each source key that is absent here is created again with fresh material and its source
   * options, plus attributes naming every source version so old encrypted keys can still be
   * resolved through fallback.
   */
  public void migrateKeys(KeyProvider provider) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering migrateKeys method.");
    }
    List<String> keyNames = provider.getKeys();
    LOG.info("Attempting to migrate [{}] keys.", keyNames.size());

    // Each key may have one-many versions, differentiated by unique KeyVersion.
    int keyCount = 0;
    int keyVersionCount = 0;
    List<String> summaryMessages = new ArrayList<String>();
    for (String keyName : keyNames) {
      LOG.info("Attempting to migrate key [{}] of [{}].", ++keyCount, keyNames.size());
      List<KeyVersion> keyVersions = provider.getKeyVersions(keyName);
      Metadata metadata = provider.getMetadata(keyName);
      try {
        writeLock.lock();
        // The write lock is taken once per key, and the nested createKey takes it again
        // reentrantly.
        SecretKeyVersion currentKey = getCurrentKey(keyName);
        if (null == currentKey) {
          LOG.info("Migrating key [{}].", keyName);
          Options options = getKeyOptions(metadata);
          // Example: a key with 2 attributes gives an initial capacity of 6.
          int metadataSize = 4; // For cipher, bitlength, description and legacy key version.
          Map<String, String> attributes = options.getAttributes();
          if (null != attributes) {
            metadataSize += attributes.size();
          }
          Map<String, String> map = new HashMap<String, String>(metadataSize);
          map.put(HSMKeyProvider.BIT_LENGTH_ATTRIBUTE, String.valueOf(metadata.getBitLength()));
          map.put(HSMKeyProvider.CIPHER_ATTRIBUTE, metadata.getCipher());
          if (null != metadata.getDescription()) {
            map.put(HSMKeyProvider.DESCRIPTION_ATTRIBUTE, metadata.getDescription());
          }
          if (null != attributes) {
            map.putAll(attributes);
          }
          for (KeyVersion originalKeyVersion : keyVersions) {
            LOG.info("Saving legacy key version name [{}] in key attributes.", originalKeyVersion.getVersionName());
            // The counter runs across all keys, e.g. key A with two versions gets legacy_id0 and
            // legacy_id1, then key B's first version gets legacy_id2.
            map.put(LEGACY_KEY_VERSION_NAME + keyVersionCount, originalKeyVersion.getVersionName());
            keyVersionCount ++;
          }
          options.setAttributes(map);
          createKey(keyName, options);

        } else {
          LOG.warn("Key [{}] already exists. Skipping migration.", keyName);
        }
      } catch (NoSuchAlgorithmException e) {
        String message = String.format("Error during migration of key [%s]", keyName);
        LOG.error(message, e);
        String sep = System.getProperty("line.separator");
        summaryMessages.add(message + sep + e.getMessage());
      } finally {
        writeLock.unlock();
      }
    }

    if (summaryMessages.size() > 0 && LOG.isErrorEnabled()) {
      LOG.error("Summary of migration failures ( " + summaryMessages.size() + " ).");
      LOG.error("----------------------------------------");
      for (String message : summaryMessages) {
        LOG.error(message);
        LOG.error(System.getProperty("line.separator"));
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Exiting migrateKeys method.");
    }
  }

  /**
   * Copies the attribute map, so later changes to the options do not reach the source provider's
   * metadata.
   */
  private Options getKeyOptions(Metadata metadata) {
    Options newOptions = new Options(getConf());
    newOptions.setBitLength(metadata.getBitLength());
    newOptions.setCipher(metadata.getCipher());
    Map<String, String> existingAttributes = metadata.getAttributes();
    if (null != existingAttributes) {
      Map<String, String> newAttributes = new HashMap<String, String>(existingAttributes.size());
      for (String key : existingAttributes.keySet()) {
        String value = existingAttributes.get(key);
        newAttributes.put(key, value);
      }
      newOptions.setAttributes(newAttributes);
    }
    if (null != metadata.getDescription()) {
      newOptions.setDescription(metadata.getDescription());
    }
    return newOptions;
  }

  public URI[] getSpecifiedProviderURIs() {
    return this.uris;
  }

  public static class Factory extends KeyProviderFactory {
    @Override
    public KeyProvider createProvider(URI providerName, Configuration conf) throws IOException {
      // Other schemes return null, so KeyProviderFactory can offer the URI to other factories.
      if (SCHEME_NAME.equals(providerName.getScheme())) {
        LOG.debug("Starting Key Provider with name {} ", providerName);
        LOG.info("Current version of the Key Provider is {} ", HsmKPConstants.getVersion());
        return new HSMKeyProvider(providerName, conf);
      }
      return null;
    }
  }

  public static class HSMProviderEncryptedKeyVersion extends KeyProviderCryptoExtension.EncryptedKeyVersion {
    protected HSMProviderEncryptedKeyVersion(String keyName,
                                             String encryptionKeyVersionName, byte[] encryptedKeyIv,
                                             KeyVersion encryptedKeyVersion) {
      super(keyName, encryptionKeyVersionName, encryptedKeyIv, encryptedKeyVersion);
    }

    /**
     * Widens access to the inherited IV derivation so this class can use it.
     */
    protected static byte[] deriveIV(byte[] encryptedKeyIV) {
      return KeyProviderCryptoExtension.EncryptedKeyVersion.deriveIV(encryptedKeyIV);
    }
  }

  /**
   * Public wrapper that gives this class access to the metadata constructors and serialize.
   */
  public static class HSMProviderMetadata extends KeyProvider.Metadata {
    public HSMProviderMetadata(String cipher, int bitLength, String description, Map<String, String> attributes,
                               Date created, int versions) {
      super(cipher, bitLength, description, attributes, created, versions);
    }
    protected HSMProviderMetadata(byte[] bytes) throws IOException {
      super(bytes);
    }

    @Override
    protected byte[] serialize() throws IOException {
      return super.serialize();
    }
  }

  /**
   * Marking a secret as a KeyMetadata
   */
  public static class KeyMetadata implements Key, Serializable {
    /**
     * The wrapped metadata; it is what writeObject and readObject serialize.
     */
    private HSMProviderMetadata metadata;
    private static final long serialVersionUID = -7278785649500394508L;

    private KeyMetadata(HSMProviderMetadata meta) {
      this.metadata = meta;
    }

    @Override
    public String getAlgorithm() {
      return metadata.getCipher();
    }

    @Override
    public String getFormat() {
      return KEY_METADATA;
    }

    @Override
    public byte[] getEncoded() {
      // Carries no key bytes; the metadata is serialized through writeObject instead.
      return new byte[0];
    }

    /**
     * Writes a length prefix and then the serialized metadata bytes, which readObject reads in the
     * same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
      byte[] serialized = metadata.serialize();
      out.writeInt(serialized.length);
      out.write(serialized);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
      // Allocates exactly the length written by writeObject, then reads that many bytes.
      byte[] buf = new byte[in.readInt()];
      in.readFully(buf);
      metadata =
              new HSMProviderMetadata(buf);
    }
  }

  /**
   * Public wrapper that lets this class build KeyVersion objects from a name, version name and
   * material.
   */
  public static class HSMProviderKeyVersion extends KeyVersion {
    public HSMProviderKeyVersion(String name, String versionName, byte[] material) {
      super(name, versionName, material);
    }
  }

  /**
   * Class to allow both a key material and the underlying SecretKey
   * object to be surfaced.
   */
  public static class SecretKeyVersion extends KeyVersion {
    /**
     * Holds the key object alongside the material: material is null in HSM mode, and both are null
     * in the fallback marker returned by getKeyVersion.
     */
    private final SecretKey secretKey;
    protected SecretKeyVersion(String name, String versionName, byte[] material, SecretKey secretKey) {
      super(name, versionName, material);
      this.secretKey = secretKey;
    }
    public SecretKey getSecretKey() {
      return secretKey;
    }

    public String toString() {
      return super.toString();
    }
  }
}
