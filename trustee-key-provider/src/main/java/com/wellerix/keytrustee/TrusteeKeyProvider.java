package com.wellerix.keytrustee;

import com.wellerix.keytrustee.impl.ClientFactoryImpl;
import com.wellerix.keytrustee.impl.FileTokenStore;
import com.wellerix.keytrustee.impl.HostnameResolver;
import com.wellerix.keytrustee.util.Environment;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;
import javax.xml.ws.http.HTTPException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.imps.DefaultACLProvider;
import org.apache.curator.retry.RetryNTimes;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.KeyProviderFactory;
import org.apache.hadoop.security.Groups;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authorize.AuthorizationException;
import org.apache.hadoop.security.token.delegation.ZKDelegationTokenSecretManager;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs.Perms;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;

/**
 * Trustee key provider provides a mechanism for storing encryption
 * materials in a service backed by Cloudera Navigator KeyTrustee Server.
 *
 * An access key (client certificate) is required to access the provider.
 * This access key is generated locally by the client, and durably registers
 * itself with the service. If successful, the service provides a unique
 * client identifier and authentication token. This authentication material
 * is also persisted locally, in the Trustee Key Provider configuration
 * directory.
 *
 * The provider does not cache encryption materials on the system, and ensures
 * the Cloudera Navigator KeyTrustee Server remains the only STORAGE system required.
 */
public class TrusteeKeyProvider extends KeyProvider {

  /**
   * The name of KeyTrusteeProvider scheme, 'keytrustee'.
   */
  public static final String SCHEME_NAME = "keytrustee";

  /**
   * String constant reserved for use by Cloudera Navigator KeyTrustee Server. This String
   * Object represents that an escrowed object is enabled for usage.
   */
  public static final String DEPOSIT_STATE_ENABLED = "Enabled";

  /**
   * String constant used internally by Cloudera Navigator KeyTrustee Server to store the current
   * number of versions of any given escrowed object in server metadata.
   */
  public static final String VERSIONS_ATTRIBUTE = "_keytrusteeversions";

  /**
   * String constant reserved for internal usage by Cloudera Navigator KeyTrustee Server. Stores
   * the creation date of an object in Cloudera Navigator KeyTrustee Server metadata.
   */
  public static final String CREATED_ATTRIBUTE  = "_keytrusteecreated";

  /**
   * String constant NOT reserved but currently used internally by Cloudera Navigator KeyTrustee
   * Server. Stores the cipher used for an object in Cloudera Navigator KeyTrustee Server
   * metadata.
   */
  public static final String CIPHER_ATTRIBUTE  = "_keytrusteecipher";

  /**
   * String constant reserved for use by Cloudera Navigator KeyTrustee Server. Stores the
   * bit length of the key stored in a given deposit.
   */
  public static final String BIT_LENGTH_ATTRIBUTE = "_keytrustee_bit_length";

  /**
   * String constant reserved for use by Cloudera Navigator KeyTrustee Server to store the
   * description of an object in server metadata.
   */
  public static final String DESCRIPTION_ATTRIBUTE = "_keytrusteedescription";

  private static final String FINGERPRINT_VALIDATION_KEY = "FINGERPRINT_VALIDATED";

  private static final String FIRST_STARTUP_KEY = "INITIAL_STARTUP";

  private static final String ZOOKEEPER_ERROR = "Make sure Zookeeper service is running and network communication between local host and Zookeeper host is open.";

  private static final Log LOG = LogFactory.getLog(TrusteeKeyProvider.class);

  private static final DepositSearch QUERY_ALL_DEPOSITS = new DepositSearch.Builder().build();

  private static final DepositSearch QUERY_ALL_ENABLED_DEPOSITS = 
    new DepositSearch.Builder().enabled(true).build();

  private final File keyTrusteeConfDir;

  /**
   * Reference to the environment. This is a nullable field.
   */
  Environment env;

  // URIs passed to Hadoop and used to specify options and key/value pairs for
  // the provider.
  private URI[] uris;

  // Used to retrieve group associated with a given user to check whether the
  // current user is authorized to create/modify an encryption zone on HDFS
  private Groups groupsMapping;

  /**
   * This handler abstracts out all interactions with the Cloudera Navigator KeyTrustee
   * Server. 
   */
  private final ClientConnection keyTrusteeConnectionProxy;

  /**
   * True if a CDH Cloudera Navigator KeyTrustee Server client connection pool should 
   * be used in interacting with Cloudera Navigator KeyTrustee Server.
   */
  private final boolean useKeyTrusteeConnectionPool;

  /**
   * True if strong locking is required around KeyProvider methods.
   */
  private final boolean strongLocking;

  private final Lock readLock;
  private final Lock writeLock;
  private FileTokenStore tokenStore = null;

  private static final String JAAS_LOGIN_ENTRY_NAME =
      "ZKSignerSecretProviderClient";

  private static final int ZK_LOOKUP_WAIT_INTERVAL_MILLIS = 500;

  private static final int ZK_CONN_BLOCK_SECS = 5;

  /**
   * Create a new TrusteeKeyProvider based on the supplied argument.
   *
   * @param uri String containing URI of Cloudera Navigator KeyTrustee Key Provider service.
   * @param conf The Hadoop Configuration to pass to the KeyProvider.
   * @throws IOException Thrown on failure to read or write from/to the local file system.
   */
  public TrusteeKeyProvider(URI uri, Configuration conf) throws IOException {
    this(null, uri, conf);
  }

  /**
   * Create a new TrusteeKeyProvider based on the supplied argument.
   *
   * @param env The reference to the environment.
   * @param uri String containing URI of Cloudera Navigator KeyTrustee Key Provider service.
   * @param conf The Hadoop Configuration to pass to the KeyProvider.
   * @throws IOException Thrown on failure to read or write from/to the local file system.
   */
  public TrusteeKeyProvider(Environment env, URI uri, Configuration conf)
      throws IOException {
    super(conf);
    TrusteeKeyProviderConfiguration tkpConfig =
        new TrusteeKeyProviderConfiguration(env, uri, conf);
    boolean isNewClientSetup = false;
    this.uris = tkpConfig.getSpecifiedProviderURIs();
    this.keyTrusteeConfDir = tkpConfig.getKeyTrusteeConfDir();
    this.groupsMapping = Groups.getUserToGroupsMappingService(conf);

    int maxKeyLength = -1;
    try {
      // no keysize limitation except AES due to Oracle JDK/JCE policy bundled
      maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
    } catch (NoSuchAlgorithmException e) {
      throw new Error("No support for AES algorithm. Unexpected.");
    }
    // JCE reports Integer.MAX_VALUE for AES when the unlimited policy is in effect. A limit of 128
    // or less stops construction with an Error, not an IOException.
    if (maxKeyLength <= 128) {
      throw new Error("Max key length is: " + maxKeyLength + ". JCE " +
          "Unlimited Strength Policy files are not detected. JCE Unlimited " +
          "Strength policy files are required to use Trustee key provider.");
    }

    // Must run first. The config update, the connection setup and the fingerprint check below all
    // open the client config that this call creates or registers.
    createInitialClient(tkpConfig, isNewClientSetup);
    // Look for failure-validation, fail-good in case of issue.
    try {
      // A failed config update is not fatal. The existing on-disk settings are used and the update
      // is tried again on the next start.
      this.updateClientConfiguration(tkpConfig, new ClientFactoryImpl());
    } catch (KeyTrusteeException e) {
      // Continue with the existing settings, will retry on subsequent runs.
      if (LOG.isErrorEnabled()) {
        LOG.error("Attempt to verify and/or update client security settings " +
            "failed. Continuing with existing settings.");
      }
    }

    this.useKeyTrusteeConnectionPool = tkpConfig.isUseKeyTrusteeConnectionPool();
    this.strongLocking = tkpConfig.isStrongLocking();

    // Create the Cloudera Navigator KeyTrustee client connection, or a connection pool.
    try {
      if (!useKeyTrusteeConnectionPool) {
        ClientConnection keyTrusteeConnection = 
            getConnection(new ClientFactoryImpl(), tkpConfig);
        this.keyTrusteeConnectionProxy = 
            ClientConnectionInvocationHandler.createClientConnection(
                keyTrusteeConnection);
      } else {
        TrusteeClientConnectionPool keyTrusteeConnectionPool = 
            initializeConnectionPool(keyTrusteeConfDir, tkpConfig);
        this.keyTrusteeConnectionProxy = 
            ClientConnectionInvocationHandler.createClientConnection(
                keyTrusteeConnectionPool);
      }
    } catch (KeyTrusteeException e) {
      sendDebugInformationToLog("TrusteeKeyProvider(Environment, URI, Configuration)", e);
      throw new IOException("Could not open KeyTrustee client.", e);
    }

    // Fair ordering, so a waiting writer is not starved by a steady stream of readers.
    ReadWriteLock lock = new ReentrantReadWriteLock(true);
    this.readLock = lock.readLock();
    this.writeLock = lock.writeLock();

    if (LOG.isDebugEnabled()) {
      LOG.debug("keytrustee conf dir: " + keyTrusteeConfDir);
    }

    // Load the error codes into error code parser
    InputStream codesInputStream =
        getClass().getClassLoader().getResourceAsStream("META-INF/error_codes.properties");
    // The error code file is optional. Without it the ErrorParser keeps whatever codes it already
    // has.
    if (null != codesInputStream) {
      Properties properties = new Properties();
      properties.load(codesInputStream);
      codesInputStream.close();
      ErrorParser.getInstance().initErrorCodes(properties);
    }

    // Fingerprint consistency is only checked with more than one key provider host. A single host
    // has nothing to compare with.
    if (isHA(tkpConfig.getKeyProviderHosts())) {
      validateFingerprintConsistency(tkpConfig, new ClientFactoryImpl());
    }
  }

  /**
   * Determine if the listed servers indicate that we are in a High Availability
   * scenario by inspecting the number of hosts.
   *
   * @return true if assume we are in an HA scenario.
   */
  private boolean isHA(String[] keyProviderHosts) {
    return keyProviderHosts != null && keyProviderHosts.length > 1;
  }

  /**
   * Open or create the Cloudera Navigator KeyTrustee client configuration if the client
   * is not yet registered, and then register the client with the server.
   */
  private void createInitialClient(TrusteeKeyProviderConfiguration tkpConfig,
      boolean isNewClientSetup) throws IOException {
    ClientFactory keyTrusteeClientFactory = new ClientFactoryImpl();
    try {
      // Set as a JVM-wide system property, so it affects every client in the process, including
      // the connections of an already registered client.
      System.setProperty("TRUSTEE_API_READ_TIMEOUT", String.valueOf(tkpConfig.getHttpReadConnectionTimeout()));
      // Already set up. Both config creation and registration are skipped, and no server settings
      // are re-read.
      if (keyTrusteeClientFactory.clientExists(keyTrusteeConfDir) &&
          isRegistered(keyTrusteeClientFactory, keyTrusteeConfDir)) {
        return;
      }
      int keyLength = tkpConfig.getKeyLength();

      // Either an existing client config to open or create a new one
      ClientInfo keyTrusteeClient;
      if (keyTrusteeClientFactory.clientExists(keyTrusteeConfDir)) {
        keyTrusteeClient = keyTrusteeClientFactory.openClient(keyTrusteeConfDir);
      } else {
        keyTrusteeClient = keyTrusteeClientFactory
            .createNewClient(KeyLength.of(keyLength), keyTrusteeConfDir);
        isNewClientSetup = true;
      }

      TrusteeKeyProviderConfiguration.Register register =
          tkpConfig.getRegisterCommand().invoke();
      register.invariant();
      try {
        FailoverServerInfo.Builder builder =
            (FailoverServerInfo.Builder) new FailoverServerInfo.Builder().hostnames(Arrays
                .asList(register.getHostnames()))
                .setRoundRobin(register.isRoundRobin())
                .certificate(register.getCertPath())
                .sslInsecure(register.isInsecure())
                .protocol(register.getProtocol())
                .tokenSync(register.isTokenSync());
        if (null != register.getHkpPort()) {
          builder.hkpPort(register.getHkpPort());
        }
        if (null != register.getKtsPort()) {
          builder.ktsPort(register.getKtsPort());
        }
        if (null != register.getHkpSsl()) {
          builder.singleServerPort(register.getHkpSsl());
        }
        FailoverServerInfo serverInfo = (FailoverServerInfo) builder.build();

        ClientConnection conn =
            register.isTokenSync() ?
                keyTrusteeClientFactory.connect(keyTrusteeClient, serverInfo, new FileTokenStore(
                    keyTrusteeConfDir, serverInfo)) :
                keyTrusteeClientFactory.connect(keyTrusteeClient, serverInfo);

        // Without an organization the client is neither activated nor saved, so the next start
        // goes through this path again.
        if (null == register.getOrg() || register.getOrg().isEmpty()) {
          // No-op if no organization value was specified.
          return;
        }

        ActivationRequest activationRequest =
            new ActivationRequest.Builder().org(register.getOrg())
                .auth(register.getAuth())
                .cert(register.getCertPath()).build();
        conn.registerAndActivate(activationRequest);
        keyTrusteeClient.saveConfig(keyTrusteeConfDir);
      } catch (Exception e) {
        // Only a config directory created by this call is removed, so an existing client is never
        // deleted on a failed registration.
        if (isNewClientSetup) {
          removeConfDir(keyTrusteeConfDir);
        }
        throw new IOException(e);
      }
    } catch (KeyTrusteeException e) {
      sendDebugInformationToLog("createInitialClient", e);
      throw new IOException("TrusteeKeyProvider initialization failed.", e);
    }

    return;
  }

  private ClientConnection getConnection(
      ClientFactory keyTrusteeClientFactory,
      TrusteeKeyProviderConfiguration tkpConfig)
          throws KeyTrusteeException, IOException {
    ClientInfo keyTrusteeClient =
        keyTrusteeClientFactory.openClient(keyTrusteeConfDir);
    ServerInfo keyTrusteeServer = keyTrusteeClient.getServerInfo();
    keyTrusteeServer.setSSLContext(tkpConfig.getSSLContext());
    ClientConnection keyTrusteeConnection = null;
    // tokenStore is only assigned when token sync is on and stays null otherwise.
    if (keyTrusteeServer.isTokenSync()) {
      tokenStore = new FileTokenStore(keyTrusteeConfDir, keyTrusteeServer);
      keyTrusteeConnection =
          keyTrusteeClientFactory.connect(
              keyTrusteeClient, keyTrusteeServer, tokenStore);
    } else {
      keyTrusteeConnection =
          keyTrusteeClientFactory.connect(keyTrusteeClient, keyTrusteeServer);
    }
    return keyTrusteeConnection;
  }

  private void updateClientConfiguration(
      TrusteeKeyProviderConfiguration tkpConfig,
      ClientFactory keyTrusteeClientFactory)
      throws KeyTrusteeException, IOException {
    ClientInfo keyTrusteeClient =
        keyTrusteeClientFactory.openClient(keyTrusteeConfDir);
    boolean updatedClientConfig = tkpConfig.updateClientConfiguration(keyTrusteeClient);
    if (updatedClientConfig) {
      // Written back only when something actually changed, so an unchanged config is never
      // rewritten.
      keyTrusteeClient.saveConfig(keyTrusteeConfDir);
      if (LOG.isWarnEnabled()) {
        LOG.warn("Client configuration has been updated in the " +
            "keytrustee client configuration at " + keyTrusteeConfDir);
      }
    }
  }


  private void validateFingerprintConsistency(TrusteeKeyProviderConfiguration tkpConfig,
      ClientFactory keyTrusteeClientFactory)
      throws IOException {
    LOG.debug("Establishing connection to zookeeper.");
    // True unless the client config holds FINGERPRINT_VALIDATED parsed as true. An unreadable
    // config also counts as required, so that path fails closed.
    boolean validationRequired = isValidationRequired();
    // True only when the INITIAL_STARTUP marker is absent. An unreadable config counts as a later
    // startup, which makes a timeout abort when validation is also required.
    boolean firstStartup = isFirstStartup();
    if (validationRequired) {
      LOG.warn("Attempting validation of private key files across all KMS hosts. If private key " +
          "fingerprint consistency cannot be validated, startup will abort.");
    }

    CuratorFramework zkClient = null;

    String zNodePrefix = "/keytrustee/fingerprint/";
    try {
      zkClient = createCuratorClient(tkpConfig);
      zkClient.start();
      // Waits at most five seconds for the session. After that, the failure is thrown or only
      // logged, depending on whether validation is required.
      boolean connected = zkClient.blockUntilConnected(ZK_CONN_BLOCK_SECS, TimeUnit.SECONDS);
      if (!connected) {
        throw new Exception("Could not establish connection to ZooKeeper to verify KMS host " +
            "private key consistency.");
      }
      LOG.debug("zkClient started");
    } catch (Exception e) {
      if (zkClient != null) {
        zkClient.close();
      }
      handleZkValidationError("Could not start Curator Framework. " + ZOOKEEPER_ERROR,
          validationRequired, e);
      return;
    }

    String localhost;
    String fingerprint;
    try {
      localhost = new HostnameResolver().getLongHostname();
      ClientInfo keyTrusteeClient =
          keyTrusteeClientFactory.openClient(keyTrusteeConfDir);
      fingerprint = keyTrusteeClient.getFingerprint().toString();
      String nodePath = zNodePrefix + localhost;
      // Overwrites this host's node on every startup, so a regenerated private key replaces the
      // old fingerprint instead of leaving a stale one.
      if (zkClient.checkExists().forPath(nodePath) != null) {
        zkClient.setData().forPath(nodePath, fingerprint.getBytes()).setVersion(-1);
      } else {
        zkClient.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).
            forPath(nodePath, fingerprint.getBytes());
      }
      LOG.debug("Saved private key fingerprint in zookeeper at zNode " + nodePath);
    } catch (Exception e) {
      zkClient.close();
      handleZkValidationError(
          "Could not establish connection to ZooKeeper to verify KMS host private key " +
              "consistency. " + ZOOKEEPER_ERROR,
          validationRequired, e);
      return;
    }

    long maxWaitMills = TimeUnit.SECONDS.toMillis(tkpConfig.getZkConnWaitSec());
    long currentWait = 0;
    // Every listed host except this one must report the same fingerprint. With three KMS hosts
    // that is two matches. This count only works when the local long hostname appears in the host
    // list; otherwise one match is always missing.
    int requiredMatches = tkpConfig.getKeyProviderHosts().length - 1;
    Set<String> matchedHosts = new HashSet<String>();
    Set<String> mismatches = new HashSet<String>();
    // Polls every host until all remote hosts have matched or the configured wait is used up. With
    // a wait of 30 seconds and a 500 ms interval, that is at most 60 passes.
    while (currentWait < maxWaitMills && matchedHosts.size() < requiredMatches) {
      for (String host : tkpConfig.getKeyProviderHosts()) {
        // Hosts already matched are not asked again. A host in the mismatch set is retried on
        // every pass, and one later match removes it from that set.
        if (host.equals(localhost) || matchedHosts.contains(host)) {
          continue;
        }
        try {
          // Validate with "long name" zNode first
          String nodePath = zNodePrefix + host;
          // Each host publishes its fingerprint under its long hostname. A long-name node that is
          // missing or different falls back to the node named by the first label of the host only,
          // so "a.b.c" is looked up as "a".
          if (!checkForFingerprintMatch(nodePath, zkClient, fingerprint, host, mismatches,
              matchedHosts)) {
            // If not found, try "short name" zNode (previous release behavior).
            String shortNodePath = zNodePrefix + host.split("\\.")[0];
            checkForFingerprintMatch(shortNodePath, zkClient, fingerprint, host, mismatches,
                matchedHosts);
          }
        } catch (Exception e) {
          // Will retry until timeout
        }
      }

      // Will always sleep once, but will ensure we don't exceed ZK timeout.
      try {
        Thread.sleep(ZK_LOOKUP_WAIT_INTERVAL_MILLIS);
        currentWait += ZK_LOOKUP_WAIT_INTERVAL_MILLIS;
      } catch (InterruptedException e) {
        // In this case, we can't guarantee that the private key setups will match.
        zkClient.close();
        handleZkValidationError(
            "Wait for ZooKeeper lookup during KMS private key consistency check failed.",
            validationRequired, e);
        return;
      }
    }
    zkClient.close();
    // Recorded before the outcome is judged, so even an unverified run counts as the first
    // startup. The next run is then treated as a later startup. The early returns above skip this,
    // so a run that could not reach ZooKeeper is still first startup next time.
    saveFirstStartupSetting();
    // Decision order matters. A full match marks the keys as validated. A seen mismatch, or a
    // timeout once a previous run left validation pending, always aborts startup. A timeout on the
    // first startup only warns. A timeout after an earlier successful validation continues.
    if (matchedHosts.size() == requiredMatches) {
      saveFingerprintValidationSetting(true);
      LOG.info("Successfully validated all KMS host fingerprints.");
    } else if (mismatches.size() > 0 || (validationRequired && !firstStartup)) {
      // We either have a mismatch, or we had a timeout on a later run, which we treat as a
      // possible mismatch. In the latter case, we were unable to verify a match on the last run,
      // so the possibility of mis-matched hosts is still present.
      saveFingerprintValidationSetting(false);
      handleZkValidationError(
          "Unable to verify private key match between KMS hosts. If the system has been recently " +
              "upgraded, DO NOT TAKE FURTHER ACTION and contact your support representative as " +
              "soon as possible. If this is a new installation, verify private key files have " +
              "been synced between all KMS hosts. Aborting to prevent data inconsistency.", true);
    } else if (firstStartup) {
      handleZkValidationError(
          "Unable to verify private key match between KMS hosts. Will retry on next startup.",
          false);
    } else { // This isn't first startup, we've verified a match after the most recent upgrade.
      handleZkValidationError(
          "Unable to verify private key match between KMS hosts. Fingerprint match has been " +
              "verified on previous run, so continuing normally.", false);
    }
  }

  private CuratorFramework createCuratorClient(TrusteeKeyProviderConfiguration tkpConfig)
      throws IllegalArgumentException {
    String connString = tkpConfig.getZkConnectionString();
    String authType = tkpConfig.getZkAuthType();
    ACLProvider aclProvider;
    // Any auth type other than "sasl" connects without authentication and with open ACLs.
    if (authType.equals("sasl")) {
      LOG.debug("Connecting to ZooKeeper with SASL/Kerberos and using 'sasl' ACLs");
      // Installs a process-wide JAAS configuration and sets ZooKeeper system properties, so these
      // settings apply to every ZooKeeper client in the JVM.
      String principal = setJaasConfiguration(tkpConfig);
      System.setProperty("zookeeper.sasl.clientconfig",
          JAAS_LOGIN_ENTRY_NAME);
      System.setProperty("zookeeper.authProvider.1",
          "org.apache.zookeeper.server.auth.SASLAuthenticationProvider");
      aclProvider = new SASLOwnerACLProvider(principal);
    } else { // "none"
      LOG.debug("Connecting to ZooKeeper without authentication");
      aclProvider = new DefaultACLProvider(); // open to everyone
    }

    return CuratorFrameworkFactory.builder()
        .connectString(connString)
        .retryPolicy(new RetryNTimes(3, 1000))
        .aclProvider(aclProvider)
        .build();
  }

  private String setJaasConfiguration(TrusteeKeyProviderConfiguration tkpConfig)
      throws IllegalArgumentException {
    String keytabFile = tkpConfig.getZkKerberosKeytab();
    if (keytabFile == null || keytabFile.length() == 0) {
      throw new IllegalArgumentException("hadoop.kms.authentication.signer.secret.provider." +
          "zookeeper.kerberos.keytab must be specified");
    }
    String principal = tkpConfig.getZkKerberosPrincipal();
    if (principal == null || principal.length() == 0) {
      throw new IllegalArgumentException("hadoop.kms.authentication.signer.secret.provider." +
          "zookeeper.kerberos.principal must be specified");
    }

    ZKDelegationTokenSecretManager.JaasConfiguration jConf =
        new ZKDelegationTokenSecretManager.JaasConfiguration(
            JAAS_LOGIN_ENTRY_NAME, principal, keytabFile);
    javax.security.auth.login.Configuration.setConfiguration(jConf);
    // The ACL identity is the primary part of the principal, so "user/host@REALM" becomes "user".
    return principal.split("[/@]")[0];
  }

  private boolean isValidationRequired() {
    try {
      ClientInfo keyTrusteeClient =
          new ClientFactoryImpl().openClient(keyTrusteeConfDir);
      // Boolean.parseBoolean ignores case, so the stored "True" written by
      // saveFingerprintValidationSetting reads as true. Any other value, such as "False", keeps
      // validation required.
      return !(keyTrusteeClient.hasLocal(FINGERPRINT_VALIDATION_KEY) && Boolean.parseBoolean(
          keyTrusteeClient.getLocal(FINGERPRINT_VALIDATION_KEY).toString()));
    } catch (KeyTrusteeException e) {
      LOG.debug(
          "Unable to look up fingerprint validation setting. Assuming fingerprint must be " +
              "validated.");
      return true;
    }
  }

  private boolean isFirstStartup() {
    try {
      ClientInfo keyTrusteeClient = new ClientFactoryImpl().openClient(keyTrusteeConfDir);
      return !keyTrusteeClient.hasLocal(FIRST_STARTUP_KEY);
    } catch (KeyTrusteeException e) {
      // If we can't look up the value, we'll assume this is not the first startup.
      return false;
    }
  }

  private void handleZkValidationError(String errorMessage, boolean validationRequired)
      throws IOException {
    handleZkValidationError(errorMessage, validationRequired, null);
  }

  /**
   * Throws when validation is required and aborts provider construction. Otherwise it only logs a
   * warning and startup goes on.
   */
  private void handleZkValidationError(String errorMessage, boolean validationRequired,
      Exception e) throws IOException {
    if (validationRequired) {
      if (e != null) {
        throw new IOException(errorMessage, e);
      } else {
        throw new IOException(errorMessage);
      }
    } else {
      if (e != null) {
        LOG.warn(errorMessage + " : " + e.getMessage());
      } else {
        LOG.warn(errorMessage);
      }
    }
  }

  private void saveFingerprintValidationSetting(boolean validated) {
    try {
      ClientInfo keyTrusteeClient =
          new ClientFactoryImpl().openClient(keyTrusteeConfDir);
      if (validated) {
        keyTrusteeClient.putLocal(FINGERPRINT_VALIDATION_KEY, "True");
      } else {
        keyTrusteeClient.putLocal(FINGERPRINT_VALIDATION_KEY, "False");
      }
      keyTrusteeClient.saveConfig(keyTrusteeConfDir);
    } catch (KeyTrusteeException e) {
      LOG.debug("Unable to save " + FINGERPRINT_VALIDATION_KEY + " setting.");
    }
  }

  private void saveFirstStartupSetting() {
    try {
      ClientInfo keyTrusteeClient =
          new ClientFactoryImpl().openClient(keyTrusteeConfDir);
      keyTrusteeClient.putLocal(FIRST_STARTUP_KEY, "completed");
      keyTrusteeClient.saveConfig(keyTrusteeConfDir);
      return;
    } catch (KeyTrusteeException e) {
      LOG.debug("Unable to save " + FIRST_STARTUP_KEY + " setting.");
    }
  }

  private boolean checkForFingerprintMatch(String nodePath, CuratorFramework zkClient,
      String fingerprint, String remotehost, Set<String> mismatches, Set<String> matchedHosts)
      throws Exception {
    LOG.debug("Looking for remote fingerprint at zNode " + nodePath);
    if (zkClient.checkExists().forPath(nodePath) != null) {
      String remoteFingerprint =
          new String(zkClient.getData().forPath(nodePath));
      if (!remoteFingerprint.equals(fingerprint)) {
        LOG.debug("Initial private key comparison with " + remotehost + " did not match. " +
            "Retrying.");
        mismatches.add(remotehost);
        return false;
      } else {
        LOG.debug("Verified private key match with host " + remotehost);
        matchedHosts.add(remotehost);
        mismatches.remove(remotehost);
        return true;
      }
    }
    LOG.debug("Could not find zNode " + nodePath);
    return false;

  }

  /**
   * Create a new key with the specified name and cipher material, with the specified options.
   *
   * @param name The unique name of the key.
   * @param material The byte array containing the cipher material. For example, an 
   * AES key's String or byte representation.
   * @return a Cloudera KeyTrustee KeyProvider KeyVersion object, with the same information 
   * stored on the server.
   * @param options The Options used to generate the KeyVersion... customized.
   */
  @Override
  public KeyVersion createKey(
      String name, byte[] material, Options options) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering createKey method.");
    }
    Preconditions.checkNotNull(name, "Null name passed to createKey.");
    Preconditions.checkNotNull(material, "Null material passed to createKey.");
    Preconditions.checkNotNull(options, "Null options passed to createKey.");

    try {
      // Held across the existence check and the put, so two concurrent creates of the same name
      // cannot both pass keyExists. The nested read and write lock calls made under strongLocking
      // succeed because the thread already owns the write lock, and a write holder may also take
      // the read lock.
      writeLock.lock();
      KeyExistsResult keyExistsResult = keyExists(name);
      if (keyExistsResult.isExisting()) {
        // key already exists... can't create
        final String message = "Key with name \"" + name + "\" already exists in "
            + "\"" + this + ". ";
        final String detail = keyExistsResult.getReason();
        throw new DuplicateKeyException(message + detail);
      }

      // not currently enforcing AES cipher spec...
      Deposit deposit = createHandleDeposit(name, material, options);
      String versionName = null;
      try {
        versionName = putDeposit(deposit);
      } catch (KeyTrusteeException e) {
        sendDebugInformationToLog("createKey", e);
        throw new IOException("Creation of key named " + name + " failed.", e);
      }
      return new KeyTrusteeKeyVersion(name, versionName, material);
    } finally {
      writeLock.unlock();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Exiting createKey method.");
      }
    }
  }

  /**
   * Get the key associated with the key name that is currently active.
   * 
   * @param name The name of the KeyTrustee Escrow object being accessed. Also the 
   * handle of the object in the Cloudera Navigator KeyTrustee Server.
   *
   * @return The current KeyVersion object associated with the key named @param name,
   * or null if the key is not found.
   */
  @Override
  public KeyVersion getCurrentKey(String name) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering getCurrentKey method [" + name + "].");
    }
    long start = System.currentTimeMillis();
    Preconditions.checkNotNull(name, "Null name passed to getCurrentKey.");
    KeyVersion keyVersion = null;
    try {
      // getCurrentKey is not available anywhere, so use getKeyVersions and
      // retrieve the first version returned.
      List<KeyVersion> keyVersions = getKeyVersions(name);
      if (!keyVersions.isEmpty()) {
        // The first returned version is taken as current, so this relies on the server's ordering.
        // An empty list or a not-found error both return null.
        keyVersion = keyVersions.get(0);
      }
    } catch (KeyNotFoundException e) {
      keyVersion = null;
    } finally {
      long finish = System.currentTimeMillis();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Exiting getCurrentKey method [" + name + "], Time: [" + 
          (finish - start) + "] ms.");
      }
    }

    return keyVersion;
  }

  /**
   * Returns a KeyTrusteeKeyVersion associated with the @param versionName specified.
   *
   * @param versionName The UUID (identifier) of the object to retrieve... do not confuse this
   * with the common memnonic name for Key Material (like 'my_superawesome_AES_key', or 
   * something lame like that).
   *
   * @return A KeyTrusteeKeyVersion associated with the @param versionName specified (identified by 
   * KeyTrusteeKeyVersion.versionName received from the Cloudera Navigator KeyTrustee Server.
   */
  @Override
  public KeyVersion getKeyVersion(String versionName)
      throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering getKeyVersion method [" + versionName + "].");
    }
    long start = System.currentTimeMillis();
    Preconditions.checkNotNull(versionName, 
        "Null versionName passed to getKeyVersion.");
    byte[] material = null;
    DepositRelease depositRelease;
    AnnotatedDepositRelease annotatedRelease;
    Request request = createDepositRequest(versionName);
    String name = null;
    boolean readLocked = false;
    try {
      if (strongLocking) {
        readLock.lock();
        readLocked = true;
      }
      // Under strongLocking only the remote call is guarded. The lock is released right after, and
      // readLocked tells the finally block whether it is still held when an exception escapes.
      depositRelease = this.keyTrusteeConnectionProxy.get(request);
      if (strongLocking) {
        readLock.unlock();
        readLocked = false;
      }
      annotatedRelease = convert(depositRelease);
      material = IOUtils.toByteArray(depositRelease.getContents());
      name = annotatedRelease.getHandle();
    } catch (KeyTrusteeException e) {
      sendDebugInformationToLog("getKeyVersion", e);
      checkForKeyNotFound(versionName, e);
      throw new IOException("Key retrieval failed.", e);
    } catch (TimeoutException e) {
      throw new IOException("Key retrieval timed out.", e);
    } finally {
      if (readLocked) {
        readLock.unlock();
      }
      long finish = System.currentTimeMillis();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Exiting getKeyVersion method [" + versionName + "], Time: [" + 
          (finish - start) + "] ms.");
      }
    }

    return new KeyTrusteeKeyVersion(name, versionName, material);
  }

  /**
   * Returns a List<KeyTrusteeKeyVersion> containing all versions of @param name 
   * Cloudera KeyTrustee object.
   *
   * @param name The memnonic name used to identify a KeyTrusteeKeyVersion.
   * @return List<KeyTrusteeKeyVersion> containing all versions of the @param name KeyTrustee
   * Key Material.
   */
  @Override
  public List<KeyVersion> getKeyVersions(String name) throws IOException {
    Preconditions.checkNotNull(name, "Null name passed to getKeyVersions.");
    return getKeyVersions(name, true);
  }

  /**
   * Returns a List<KeyTrusteeKeyVersion> containing all versions of @param name 
   * Cloudera KeyTrustee object.
   *
   * @param name The memnonic name used to identify a KeyTrusteeKeyVersion.
   * @return List<KeyTrusteeKeyVersion> containing all versions of the @param name KeyTrustee
   * Key Material.
   */
  private List<KeyVersion> getKeyVersions(String name, boolean enabledOnly) 
      throws IOException {

    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering getKeyVersions method [" + name + "].");
    }
    long start = System.currentTimeMillis();
    ArrayList<KeyVersion> keyVersionList = new ArrayList<KeyVersion>(0);
    boolean readLocked = false;
    try {
      Collection<DepositInfo> deposits = getHandleDeposits(name, enabledOnly);
      List<DepositInfo> depositList = new ArrayList<DepositInfo>(deposits);
      // The insertion-ordered set keeps the server's version order, which getCurrentKey depends
      // on.
      Set<KeyVersion> keyVersions = 
          new LinkedHashSet<KeyVersion>(depositList.size());
      Iterator<DepositInfo> iterator = depositList.iterator();
      // On the enabled-only path, getHandleDeposits has already converted every element through
      // convert(), so this cast always holds.
      if (enabledOnly) {
        while (iterator.hasNext()) {
          // convert DepositRelease and AnnotatedDepositRelease objects
          // to KeyVersion objects
          AnnotatedDepositRelease annotatedDeposit = 
            (AnnotatedDepositRelease)iterator.next();
          String uuid = annotatedDeposit.getUuid();
          byte[] material = IOUtils.toByteArray(annotatedDeposit.getContents());
          KeyVersion keyVersion = new KeyTrusteeKeyVersion(
            name, uuid, material);
          keyVersions.add(keyVersion);
        }
      } else {
        while (iterator.hasNext()) {
          DepositInfo deposit = iterator.next();
          String uuid = deposit.getUuid();
          byte[] material = null;
          // Disabled versions are listed with null material and are never fetched. keyExists reads
          // null material as "disabled".
          if (deposit.getState().contains(DEPOSIT_STATE_ENABLED)) {
            Request request = createDepositRequest(uuid);
            DepositRelease depositRelease;
            if (strongLocking) {
              readLock.lock();
              readLocked = true;
            }
            depositRelease = this.keyTrusteeConnectionProxy.get(request);
            if (strongLocking) {
              readLock.unlock();
              readLocked = false;
            }
            material = IOUtils.toByteArray(depositRelease.getContents());
          }
          KeyVersion keyVersion = new KeyTrusteeKeyVersion(
            name, uuid, material);
          keyVersions.add(keyVersion);
        }
      }
      keyVersionList = new ArrayList<KeyVersion>(keyVersions);
    } catch (KeyTrusteeException e) {
      sendDebugInformationToLog("getKeyVersions", e);
      checkForKeyNotFound(name, e);
      throw new IOException("Retrieval of keys named " + name + " failed.", 
          e);
    } catch (TimeoutException e) {
      throw new IOException("Retrieval of keys named " + name + " timed out.", 
          e);
    } finally {
      if (readLocked) {
        readLock.unlock();
      }
      long finish = System.currentTimeMillis();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Exiting getKeyVersions method [" + name + "], Time: [" + 
          (finish - start) + "] ms.");
      }
    }

    return keyVersionList;
  }

  /**
   * Rolls a new version of the existing KeyTrusteeKeyVersion named @param name with the 
   * @param material (cipher key material) and persists it on the Cloudera Navigator KeyTrustee 
   * Server.
   *
   * @param name The name of the KeyTrusteeKeyVersion to increment version for.
   * @param material The new version of the cipher key material to be stored on the
   * KeyTrustee server for KeyTrusteeKeyVersion @param name.
   */
  @Override
  public KeyVersion rollNewVersion(String name, byte[] material)
      throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering rollNewVersion(String,byte[]) method.");
    }
    Preconditions.checkNotNull(name, "Null name passed to rollNewVersion.");
    Preconditions.checkNotNull(material, "Null material passed to rollNewVersion.");
    try {
      // Same locking as createKey. The existence check, metadata read and put happen under one
      // write lock, so concurrent rolls of one key read distinct version counts.
      writeLock.lock();
      // make sure the key exists
      List<KeyVersion> keyVersions = getKeyVersions(name);
      if (keyVersions.size() < 1) {
        throw new KeyNotFoundException("Key with name " + name + " not found in "
            + this);
      }

      Metadata metadata = getMetadata(name);
      Deposit deposit = createHandleDeposit(name, material, metadata);
      String versionName = null;
      try {
        versionName = putDeposit(deposit);
      } catch (KeyTrusteeException e) {
        sendDebugInformationToLog("rollNewVersion(String,byte[])", e);
        throw new IOException("New version of key named " + name + 
          " could not be rolled.", e);
      }

      return new KeyTrusteeKeyVersion(name, versionName, material);
    } finally {
      writeLock.unlock();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Exiting rollNewVersion(String,byte[]) method.");
      }
    }
  }

  @Override
  public KeyProvider.KeyVersion rollNewVersion(String name)
      throws NoSuchAlgorithmException, IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering rollNewVersion(String) method.");
    }
    Preconditions.checkNotNull(name, "Null name passed to rollNewVersion.");
    boolean readLocked = false;
    try {
      // make sure the key exists
      // use readLock to prevent key exists race condition
      readLock.lock();
      readLocked = true;
      List<KeyVersion> keyVersions = getKeyVersions(name);
      if (keyVersions.size() < 1) {
        throw new KeyNotFoundException("Key with name " + name + " not found in "
            + this);
      } else {
        // The read lock is dropped before delegating. Hadoop's rollNewVersion(String) generates
        // material and calls rollNewVersion(String, byte[]), which takes the write lock. A
        // ReentrantReadWriteLock cannot upgrade a held read lock to a write lock, so holding it
        // here would block forever.
        readLock.unlock();
        readLocked = false;
        return super.rollNewVersion(name);
      }
    } finally {
      if (readLocked) {
        readLock.unlock();
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Exiting rollNewVersion(String) method.");
      }
    }
  }

  /**
   * Returns a list of the "Handle" names (Strings) of all enabled deposits.
   *
   * @return List<String> of Handle Objects (Strings)
   */
  @Override
  public List<String> getKeys() throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering getKeys method.");
    }
    ArrayList<String> handleList = new ArrayList<String>();
    try {
      // use a set to filter duplicates
      Set<String> handles = new HashSet<String>();
      Collection<DepositInfo> deposits = getAllDeposits();
      Iterator<DepositInfo> iterator = deposits.iterator();
      while (iterator.hasNext()) {
        DepositInfo deposit = iterator.next();
        String handle = deposit.getHandle();
        // Deposits without a handle cannot be addressed by name and are left out. The set removes
        // duplicate handles across versions, so the order of the list is not defined.
        if (null == handle || handle.equals("")) {
          continue;
        }
        handles.add(handle);
      }
      handleList = new ArrayList<String>(handles);
    } catch (KeyTrusteeException e) {
      sendDebugInformationToLog("getKeys", e);
      throw new IOException("Retrieval of all keys failed.", e);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Exiting getKeys method.");
    }
    return handleList;
  }

  /**
   * Gets metadata for the latest version of the @param name KeyTrustee object from the KeyProvider.
   *
   * @return A Metadata object containing metadata from the Cloudera Navigator KeyTrustee Server.
   */
  @Override
  public Metadata getMetadata(String name) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering getMetadata method [" + name + "].");
    }
    long start = System.currentTimeMillis();
    Preconditions.checkNotNull(name, "Null name passed to getMetadata.");
    Metadata meta = null;
    try {
      Collection<DepositInfo> deposits = getHandleMetadata(name, true);
      LOG.debug("getMetadata method [" + name + "] found [" + deposits.size() + "] deposits.");
      // Only the first returned deposit is read, so the server's order decides which version
      // supplies the metadata. No deposits also yields null.
      if (deposits.size() > 0) {
        Iterator<DepositInfo> iterator = deposits.iterator();
        DepositInfo deposit = iterator.next();
        // map the metadata table for the deposit object
        Map<String,String> metaMap = deposit.getMeta();
        // fetch the cipher from the metadata
        String cipher = metaMap.remove(CIPHER_ATTRIBUTE);
        // fetch the bit length from metadata
        int bitLength = Integer.parseInt(metaMap.remove(BIT_LENGTH_ATTRIBUTE));
        // fetch the description from metadata
        String description = metaMap.remove(DESCRIPTION_ATTRIBUTE);
        // fetch the created date from metadata
        Date created = new Date();
        try {
          // The pattern matches the one used by createHandleDeposit and also the layout of
          // Date.toString(). That is why both new keys and rolled versions, which store
          // String.valueOf(created), can be parsed. Locale.ENGLISH keeps day and month names
          // parseable whatever the default locale is.
          created = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH).parse(
              metaMap.remove(CREATED_ATTRIBUTE));
        } catch (ParseException e) {
          throw new IOException("Could not parse stored date for " + name, e);
        }
        // fetch the number of versions from metadata
        int versions = Integer.parseInt(metaMap.remove(VERSIONS_ATTRIBUTE));
        // create the metadata
        meta = new KeyTrusteeMetadata(cipher, bitLength, description,
            metaMap, created, versions);
      }
    } catch (KeyTrusteeException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("getMetadata threw KeyTrusteeException. Possibly " +
            "expected. If unexpected an IOException will be thrown.");
      }
      try {
        checkForKeyNotFound(name, e);
      } catch (KeyNotFoundException knfe) {
        // A 404 somewhere in the cause chain means the key is absent, which is reported as null
        // rather than an error.
        return meta;
      }
      throw new IOException("Could not retrieve metadata for " + name, e);
    }
    long finish = System.currentTimeMillis();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Exiting getMetadata method [" + name + "], Time: [" + 
        (finish - start) + "] ms.");
    }
    return meta;
  }

  /**
   * Delete all versions of a key by disabling them on the server. The name should be the
   * same passed to getKeyVersion() or createKey(String, byte[], Options). A deleted key can be
   * brought back with unDeleteKey or destroyed with purgeKey.
   *
   * @param name The Cloudera KeyTrustee name of the KeyProviderObj to delete
   */
  @Override
  public void deleteKey(String name) throws IOException {
    if(LOG.isDebugEnabled()) {
      LOG.debug("Entering deleteKey method. Will exit from toggleKeyEnabledStatus.");
    }
    toggleKeyEnabledStatus(Preconditions.checkNotNull(name, "Null name passed to deleteKey."), false);
  }

  public void unDeleteKey(String name) throws IOException {
    if(LOG.isDebugEnabled()) {
      LOG.debug("Entering unDeleteKey method. Will exit from toggleKeyEnabledStatus.");
    }
    toggleKeyEnabledStatus(Preconditions.checkNotNull(name, "Null name passed to unDeleteKey."), true);
  }

  /**
   * Purge all versions of a key, enabled or disabled, from the server. Versions purged before a
   * failed request stay purged; an empty list purges nothing and raises no error.
   *
   * @param name The Cloudera KeyTrustee name of the KeyProviderObj to purge
   */
  public void purgeKey(String name) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering purgeKey method.");
    }
    Preconditions.checkNotNull(name, "Null name passed to purge key.");
    List<KeyVersion> keyVersions = getKeyVersions(name, false);
    Iterator<KeyVersion> keyVersionIterator = keyVersions.iterator();
    while (keyVersionIterator.hasNext()) {
      KeyVersion keyVersion = keyVersionIterator.next();
      String uuid = keyVersion.getVersionName();
      boolean writeLocked = false;
      try {
        // Under strong locking the write lock covers each purge call, not the whole loop.
        if (strongLocking) {
          writeLock.lock();
          writeLocked = true;
        }
        this.keyTrusteeConnectionProxy.purge(new String[]{uuid});
        if (strongLocking) {
          writeLock.unlock();
          writeLocked = false;
        }
      } catch (KeyTrusteeException e) {
        sendDebugInformationToLog("purgeKey", e);
        throw new IOException("Purge of key(s) named " + name + " failed.", e);
      } finally {
        if (writeLocked) {
          writeLock.unlock();
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("Exiting purgeKey method.");
        }
      }
    }
  }

  public void migrateKeys(KeyProvider provider) throws IOException {
    if(LOG.isDebugEnabled()) {
      LOG.debug("Entering migrateKeys method.");
    }
    /** iterate over all keys and versions in origin provider */
    List<String> keyNames = provider.getKeys();
    List<String> summaryMessages = new ArrayList<String>();
    for(String keyName : keyNames) {
      List<KeyVersion> keyVersions = provider.getKeyVersions(keyName);
      KeyProvider.Metadata metadata = provider.getMetadata(keyName);

      try {
        // Source keys, versions and metadata are read before this lock is taken. The lock
        // covers only the checks and puts against this provider, one key at a time.
        writeLock.lock();

        /** get existing key versions from this provider and perform pre-migration checks */
        List<KeyVersion> existingKeyVersions;
        try {
          existingKeyVersions = getKeyVersions(keyName);
        } catch (KeyNotFoundException e) {
          // Not yet in this provider: every version is migrated.
          existingKeyVersions = new ArrayList<KeyVersion>();
        }
        // The original_id of each existing version, by version name.
        Map<String, String> existingOriginalIds = new HashMap<String, String>();
        if (!existingKeyVersions.isEmpty()) {
          try {
            for (DepositInfo deposit : getHandleMetadata(keyName, true)) {
              existingOriginalIds.put(deposit.getUuid(), deposit.getMeta().get("original_id"));
            }
          } catch (KeyTrusteeException e) {
            throw new IOException("Could not retrieve metadata for " + keyName, e);
          }
        }
        List<KeyVersion> vettedKeyVersions = checkKeyVersions(keyVersions, existingKeyVersions, metadata, existingOriginalIds, summaryMessages);

        /** iterate over vetted key versions and migrate */
        for(KeyVersion keyVersion : vettedKeyVersions) {
          String name = keyVersion.getName();
          String versionName = keyVersion.getVersionName();
          byte[] material = keyVersion.getMaterial();
          migrateKey(name, material, metadata, versionName);
        }
      } finally {
        writeLock.unlock();
      }
    }
    // Failures are only logged. The method still returns normally when some versions were
    // skipped with differing material.
    if(summaryMessages.size() > 0) {
      if(LOG.isErrorEnabled()) {
        LOG.error("Summary of migration failures ( " + summaryMessages.size() + " ).");
        LOG.error("----------------------------------------");
        for(String message : summaryMessages) {
          LOG.error(message);
          LOG.error(System.getProperty("line.separator"));
        }
      }
    }
    if(LOG.isDebugEnabled()) {
      LOG.debug("Exiting migrateKeys method.");
    }
  }

  public URI[] getSpecifiedProviderURIs() {
    return uris;
  }

  /**
   * Determines if there is a KeyTrustee object associated with the
   * KeyTrusteeKeyVersion associated with the handle name 
   * @param name. The KeyTrustee.KeyProvider.KeyTrusteeKeyVersion name is also
   * the name of the Cloudera Navigator KeyTrustee Server Object/Handle.
   *
   * @param name The name to be verified as existing. 
   *
   * @return A KeyExistsResult telling whether the named key exists, and why.
   */
  public KeyExistsResult keyExists(String name) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Entering keyExists method.");
    }
    Preconditions.checkNotNull(name, "Null name passed to keyExists.");
    // Includes disabled versions, so a name whose versions are all disabled still counts as
    // existing, and createKey refuses to reuse it.
    List<KeyVersion> keyVersions = getKeyVersions(name, false);
    String reason = "Key does not exist.";
    if (keyVersions.size() > 0) {
      reason = "Key exists and is active.";
      KeyVersion keyVersion = keyVersions.get(0);
      byte[] material = keyVersion.getMaterial();
      if (null == material) {
        reason = "Key exists but has been disabled. Use undelete to enable.";
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Exiting keyExists method.");
      }
      return new KeyExistsResult(true, reason);
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Exiting keyExists method.");
      }
      return new KeyExistsResult(false, reason);
    }
  }

  /**
   * Every change is sent to the server in the call that makes it, so nothing is buffered here.
   */
  @Override
  public void flush() throws IOException {
    // NO-OP
  }

  private KeyVersion migrateKey(String name, byte[] material, Metadata metadata, String oldVersionName) throws IOException {
    Preconditions.checkNotNull(name, "Null name passed to migrateKey.");
    Preconditions.checkNotNull(material, "Null material passed to migrateKey.");
    Preconditions.checkNotNull(metadata, "Null metadata passed to migrateKey.");

    try {
      List<KeyVersion> existingKeyVersions = getKeyVersions(name);
      int versions = existingKeyVersions.size();
      if(LOG.isInfoEnabled()) {
        LOG.info("Number of existing key versions named " + name + ": " + versions);
      }
      Deposit deposit = migrateHandleDeposit(name, material, metadata, oldVersionName, versions);
      String versionName = null;
      try {
        versionName = putDeposit(deposit);
      } catch (KeyTrusteeException e) {
        sendDebugInformationToLog("migrateKey", e);
        throw new IOException("Migration of key named " + name + " failed.", e);
      }
      if(LOG.isInfoEnabled()) {
        LOG.info("Migrated key named " + name + ". New version name: " + versionName + ". Old version name: " + oldVersionName + ".");
      }
      return new KeyTrusteeKeyVersion(name, versionName, material);
    } finally {
    }
  }

  /**
  * Create a deposit with the original UUID in the metdata so we know if it's already been migrated or not.
  */
  private Deposit migrateHandleDeposit(String name, byte[] material, Metadata metadata, String originalVersionName, int versionCount) {
    /** 5 for the keytrustee-specific metadata attributes */
    int metadataSize = 5;
    Map<String, String> attributes = metadata.getAttributes();
    if(null != attributes) {
      metadataSize += attributes.size();
    }
    Map<String, String> map = new HashMap<String, String>(metadataSize);
    // versionCount is the number of enabled versions already in this provider; for example,
    // two existing versions give "3".
    map.put(VERSIONS_ATTRIBUTE, String.valueOf(versionCount + 1));
    map.put(CREATED_ATTRIBUTE, String.valueOf(metadata.getCreated()));
    map.put(BIT_LENGTH_ATTRIBUTE, String.valueOf(metadata.getBitLength()));
    map.put(CIPHER_ATTRIBUTE, metadata.getCipher());
    if(null != metadata.getDescription()) {
      map.put(DESCRIPTION_ATTRIBUTE, metadata.getDescription());
    }
    if(null != attributes) {
      map.putAll(attributes);
    }
    // Put last so that it replaces any original_id carried over in the source attributes.
    // checkKeyVersions compares against this value to skip versions that were already
    // migrated.
    map.put("original_id", originalVersionName);
    Deposit deposit = createHandleDeposit(name, material, map);

    return deposit;

  }

  /**
   * Initialize a client connection pool.
   * @return an initialized pool of client connections to the server
   *
   * @throws KeyTrusteeException Thrown on failure to instantiateKey Trustee client.
   * @throws IOException Thrown on failure to read the client configuration
   * info from the local file system.
   */
  private TrusteeClientConnectionPool initializeConnectionPool(
      File keyTrusteeConfDir, TrusteeKeyProviderConfiguration tkpConfig)
          throws KeyTrusteeException, IOException {
    PooledClientConnectionFactory pooledClientConnectionFactory =
        new PooledClientConnectionFactory(keyTrusteeConfDir, tkpConfig);
    return pooledClientConnectionFactory.getKeyTrusteeConnectionPool();
  }

  /**
   * Determine if the client instance is registered with the Cloudera Navigator 
   * KeyTrustee Server.
   * @param keyTrusteeClientFactory the factory that creates a client instance
   * @return true if the Key Trustee client is registered with the Key Trustee 
   * Server.
   *
   * @throws IOException Thrown on failure if KeyProvider could not perform registration check.
   */
  private boolean isRegistered(ClientFactory keyTrusteeClientFactory, 
      File keyTrusteeConfDir) throws IOException {
    try {
      ClientInfo keyTrusteeClient = keyTrusteeClientFactory.openClient(keyTrusteeConfDir);
      ServerInfo keyTrusteeServer = keyTrusteeClient.getServerInfo();
      // A config with no server info has never been pointed at a server, so it is treated as
      // unregistered without any network call.
      if (null == keyTrusteeServer) {
        return false;
      }
      ClientConnection zTrusteeConnection =
          keyTrusteeClientFactory.connect(keyTrusteeClient, keyTrusteeServer);
      return zTrusteeConnection.isRegistered();
    } catch (KeyTrusteeException e) {
      sendDebugInformationToLog("isRegistered", e);
      throw new IOException("KeyProvider failed during registration check.", e);
    }
  }

  /**
   * Detect a scenario (a 404 walking a chain) of Exceptions in which the root
   * cause is the inability to find a key associated with a UUID specified in a client request. If
   * asked to check an Exception cause chain that doesn't contain a root case, simply return
   * without taking action.
   *
   * @param name  The handle/name associated with the KeyVersion being checked... useful when
   *              throwing an accurate KeyNotFoundException.
   * @param e     A KeyTrusteeException to retrieve data from when investigating root causes
   */
  private void checkForKeyNotFound(String name, KeyTrusteeException e) throws KeyNotFoundException {
    // Walks causes only while they are KeyTrusteeExceptions. Only an HTTP 404 becomes
    // KeyNotFoundException; any other cause returns quietly so the caller throws its own
    // IOException.
    if (null != e.getCause() && e.getCause() instanceof HTTPException) {
      HTTPException httpException = (HTTPException) e.getCause();

      if (httpException.getStatusCode() == 404) {
        // Corresponds to a UUID not found
        throw new KeyNotFoundException("Key " + name + " not found.", e);
      }
    } else if (null != e.getCause() && e.getCause() instanceof KeyTrusteeException) {
      checkForKeyNotFound(name, (KeyTrusteeException) e.getCause());
    }
  }

  /**
   * Delete the generated configuration directory.
   */
  private static void removeConfDir(File keyTrusteeConfDir) {
    // Delete the file.
    keyTrusteeConfDir.delete();
  }

  public class KeyNotFoundException extends IOException {
    public KeyNotFoundException(String message) {
      super(message);
    }

    public KeyNotFoundException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  public class KeyExistsResult {

    private boolean existing;
    private String reason;

    public KeyExistsResult(boolean exists, String reason) {
      existing = exists;
      this.reason = reason;
    }

    public boolean isExisting() {
      return existing;
    }

    public String getReason() {
      return reason;
    }
  }

  public class DuplicateKeyException extends IOException {
    public DuplicateKeyException(String message) {
      super(message);
    }

    public DuplicateKeyException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Assert that a user may access a key. Throws an AuthorizationException if access is denied.
   * @param keyName key name
   * @param keyGroup key group
   * @throws AuthorizationException if access is denied
   */
  private void assertKeyAccess(String keyName, String keyGroup) throws IOException {
    // Membership is checked through the Hadoop group mapping for the caller's short user name. Not
    // being in keyGroup raises AuthorizationException.
    String userName = UserGroupInformation.getCurrentUser().getShortUserName();
    List<String> groups = groupsMapping.getGroups(userName);
    if (!groups.contains(keyGroup)) {
      throw new AuthorizationException(MessageFormat.format("User:{0} not allowed to access key ''{1}'', not in ''{2}'' group",
          userName, keyName, keyGroup));
    }
  }

  /**
   * Ensure that a valid KeyTrustee UUID (HFE/KTE or JKS) is used.
   * @param uuid the uuid to verify
   * @throws java.io.IOException
   */
  private static void assertKeyTrusteeUUID(String uuid) throws IOException {
    if (!verifyKeyTrusteeUUID(uuid) && !verifyJKSUUID(uuid)) {
      throw new IOException("Invalid uuid: " + uuid);
    }
  }

  /**
   * Check to see if @param uuid is a Cloudera KeyTrustee UUID... The method checks the 
   * length to see if is possibly a Key Trustee Server UUID Object.
   *
   * @param uuid Checks to see that @param uuid is a VALID KeyTrustee Server UUID.
   * @return true if UUID found to be KEY Trustee UUID.
   */
  private static boolean verifyKeyTrusteeUUID(String uuid) {
    // Accepts any string of exactly 43 characters. The content is not checked.
    return !(uuid.length() != 43);
  }

  /**
   * Check to see if @param id is a Java KeyStore UUID (alias), i.e. ends with '@' and a digit.
   *
   * @param id The alias to check
   *
   * @return true if the id has the form of a Java KeyStore alias.
   */
  private static boolean verifyJKSUUID(String id) {
    // Needs at least one character, then '@', then exactly one digit at the end. So "k@0" passes,
    // while "k@12" and "@1" do not.
    return id.matches("^.+?@\\d$");
  }

  /**
  * Filter out proposed key versions that are already present in this provider,
  * recording a summary when their material differs.
  *
  * @return the proposed key versions that still need migrating
  */
  private List<KeyVersion> checkKeyVersions(List<KeyVersion> proposedKeyVersions, List<KeyVersion> existingKeyVersions, KeyProvider.Metadata proposedMetadata, Map<String, String> existingOriginalIds, List<String> summaries) {
    List<KeyVersion> vettedKeyVersions = new ArrayList<KeyVersion>();
    for(KeyVersion proposedKeyVersion : proposedKeyVersions) {
      vettedKeyVersions.add(proposedKeyVersion);
      for(KeyVersion existingKeyVersion : existingKeyVersions) {

        String proposedVersionName = proposedKeyVersion.getVersionName();
        String existingVersionName = existingKeyVersion.getVersionName();
        String originalId = existingOriginalIds.get(existingVersionName);

        // Matching ignores case and tests both the target's version name and the
        // original_id that the existing version was migrated from.
        if(proposedVersionName.equalsIgnoreCase(existingKeyVersion.getVersionName()) || proposedVersionName.equalsIgnoreCase(originalId)) {
          vettedKeyVersions.remove(proposedKeyVersion);
          String message = "Found proposed key version name (" + proposedKeyVersion.getVersionName() + ") in target provider already. Skipping.";
          String detail = "Existing key version name: " + existingKeyVersion.getVersionName() + ". Existing original_id: " + originalId + ".";
          if(LOG.isWarnEnabled()) {
            LOG.warn(message);
            LOG.warn(detail);
          }
          byte[] proposedMaterial = proposedKeyVersion.getMaterial();
          byte[] existingMaterial = existingKeyVersion.getMaterial();
          String inconsistency = "Existing material in provider does not match proposed key material.";
          String inconsistencyDetail = "Existing key material: " + existingMaterial + ". Proposed key material: " + proposedMaterial + ".";
          // Matching material is skipped with warnings only. Differing material is also
          // added to the summary that migrateKeys logs at the end.
          if(! Arrays.equals(proposedMaterial,existingMaterial) ) {
            if(LOG.isWarnEnabled()) {
              LOG.warn(inconsistency);
              LOG.warn(inconsistencyDetail);
            }
            // add summary messages 
            String sep = System.getProperty("line.separator");
            summaries.add(message+sep+detail+sep+inconsistency+sep+inconsistencyDetail);
          }
        }
      }

    }

    return vettedKeyVersions;
  }

  /**
   * Retrieves all enabled Deposits from the Cloudera Navigator KeyTrustee Server.
   *
   * @return A Collection holding the Cloudera Navigator KeyTrustee Server
   * response representing all enabled keys.
   */
  private Collection<DepositInfo> getAllDeposits()
      throws KeyTrusteeException {
    return getAllDeposits(true);
  }

  /**
   * Retrieves a Collection<DepositInfo> of all enabled Deposits; @param enabledOnly is
   * currently not used.
   *
   * @return A Collection holding the Cloudera Navigator KeyTrustee Server
   * response representing all enabled keys.
   */
  private Collection<DepositInfo> getAllDeposits(boolean enabledOnly) 
      throws KeyTrusteeException {
    // Always queries enabled deposits only, whatever enabledOnly holds.
    return getAllDeposits(QUERY_ALL_ENABLED_DEPOSITS);
  }

  /**
   * Retrieves the Deposits associated with the handle from the Cloudera Navigator
   * KeyTrustee Server.
   *
   * @param handleName The name of the remote KeyTrustee Server object whose 
   * related Deposits are being retrieved.
   *
   * @return A Collection holding the Cloudera Navigator KeyTrustee Server
   * response representing keys associated with handle.
   */
  private Collection<DepositInfo> getHandleDeposits(String handleName, boolean enabledOnly) 
      throws IOException, KeyTrusteeException {
    // default = enabled only
    if (enabledOnly) {
      Request request = createHandleDepositRequest(handleName);
      DepositRelease[] depositReleases;
      AnnotatedDepositRelease[] annotatedReleases;
      boolean readLocked = false;
      try {
        if (strongLocking) {
          readLock.lock();
          readLocked = true;
        }
        depositReleases = this.keyTrusteeConnectionProxy.getHandleDeposits(request);
        if (strongLocking) {
          readLock.unlock();
          readLocked = false;
        }
        annotatedReleases = convert(depositReleases);
        return new ArrayList<DepositInfo>(Arrays.asList(annotatedReleases));
      } catch (TimeoutException e) {
        throw new IOException("Key retrieval timed out.", e);
      } finally {
        if (readLocked) {
          readLock.unlock();
        }
      }
    } else {
      DepositSearch query = new DepositSearch.Builder().handle(true)
          .keyword(handleName)
          .enabled(enabledOnly)
          .build();
      // This path returns DepositInfo search results, not releases, so its elements are not
      // AnnotatedDepositRelease instances.
      return getAllDeposits(query);
    }
  }

  private AnnotatedDepositRelease[] convert(DepositRelease[] releases)
      throws IOException {
    AnnotatedDepositRelease[] annotatedReleases =
        new AnnotatedDepositRelease[releases.length];
    for (int i = 0; i < releases.length; i++) {
      annotatedReleases[i] = convert(releases[i]);
    }

    return annotatedReleases;
  }

  private AnnotatedDepositRelease convert(DepositRelease release)
      throws IOException {
    AnnotatedDepositRelease annotatedRelease;
    if (release instanceof AnnotatedDepositRelease) {
      annotatedRelease = (AnnotatedDepositRelease)release;
    } else {
      // Handle and metadata are read from the annotated form, so a plain release cannot be used.
      throw new IOException("Expected AnnotatedDepositRelease but found " +
          "DepositRelease.");
    }
    return annotatedRelease;
  }

  private Collection<DepositInfo> getHandleMetadata(String handleName, boolean enabledOnly) 
      throws IOException, KeyTrusteeException {
    // default = enabled only
    if (enabledOnly) {
      Request request = createHandleDepositRequest(handleName);
      DepositRelease[] depositReleases;
      AnnotatedDepositRelease[] annotatedReleases;
      boolean readLocked = false;
      try {
        if (strongLocking) {
          readLock.lock();
          readLocked = true;
        }
        depositReleases = this.keyTrusteeConnectionProxy.getHandleDeposits(request);
        if (strongLocking) {
          readLock.unlock();
          readLocked = false;
        }
        annotatedReleases = convert(depositReleases);
        return new ArrayList<DepositInfo>(Arrays.asList(annotatedReleases));
      } catch (TimeoutException e) {
        throw new IOException("Key retrieval timed out.", e);
      } finally {
        if (readLocked) {
          readLock.unlock();
        }
      }
    } else {
      DepositSearch query = new DepositSearch.Builder().handle(true)
          .keyword(handleName)
          .enabled(enabledOnly)
          .meta(true)
          .build();
      return getAllDeposits(query);
    }
  }

  /**
   * Retrieves a Collection<DepositInfo> of Deposits from the server.
   *
   * @return A Collection holding the Cloudera Navigator KeyTrustee Server
   * response representing keys associated with handle.
   */
  private Collection<DepositInfo> getAllDeposits(DepositSearch query) 
      throws KeyTrusteeException {
    boolean readLocked = false;
    try {
      if (strongLocking) {
        readLock.lock();
        readLocked = true;
      }
      Collection<DepositInfo> deposits =
          this.keyTrusteeConnectionProxy.getDeposits(query);
      if (strongLocking) {
        readLock.unlock();
        readLocked = false;
      }
      return deposits;
    } finally {
      if (readLocked) {
        readLock.unlock();
      }
    }
  }

  private String getDepositInfoByUUID(String uuid) throws KeyTrusteeException, IOException {
    String name;
    DepositSearch.Builder builder = new DepositSearch.Builder();
    builder.keyword(uuid);
    DepositSearch query = builder.build();
    Collection<DepositInfo> depositInfos = getAllDeposits(QUERY_ALL_ENABLED_DEPOSITS);
    if(depositInfos.size() > 1) {
      throw new IOException("Found multiple deposits for uuid " + uuid);
    } else if(depositInfos.size() < 1) {
      throw new IOException("Found no deposit for uuid " + uuid);
    } else {
      Iterator<DepositInfo> iterator = depositInfos.iterator();
      DepositInfo depositInfo = iterator.next();
      name = depositInfo.getHandle();
    }
    return name;
  }

  /**
   * Creates a Request for the specified UUID.
   *
   * @param uuid the unique identifier of the object to be retrieved
   * @return Returns the Cloudera Navigator KeyTrustee Server request object representing keys
   *         associated with this UUID key store object.
   */
  private Request createDepositRequest(String uuid) throws IOException {
    Request.Builder requestBuilder = new Request.Builder();
    // Rejects malformed version names before any server call, as an IOException.
    assertKeyTrusteeUUID(uuid);
    requestBuilder.uuid(uuid);
    requestBuilder.include_meta(true);
    return requestBuilder.build();
  }

  /**
   * Creates a Request for the handle specified.
   *
   * @param handleName the unique identifier of the object to be retrieved
   * @return Returns the Cloudera Navigator KeyTrustee Server request object representing 
   * keys associated with this UUID key store object.
   */
  private Request createHandleDepositRequest(String handleName) throws IOException {
    Request.Builder requestBuilder = new Request.Builder();
    // handle... not assertKeyTrusteeUUID(uuid);
    requestBuilder.handle(handleName);
    requestBuilder.include_meta(true);
    return requestBuilder.build();
  }

  private Request createOriginalIdDepositRequest(String originalId) throws IOException {
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.originalId(originalId);
    requestBuilder.include_meta(true);
    return requestBuilder.build();
  }

  /**
   * @param name The logical handle of the key object stored in Cloudera Navigator KeyTrustee
   * with a String representation of the UUID associated with this object.
   * @param material The cipher material (byte array)... for the KeyTrustee
   * provider, this would be an AES encryption key.
   * @param options Options used to configure the KeyVersion.
   * @return The Deposit representation of the KeyTrustee object, including metadata
   * and cipher materials.
   */
  private Deposit createHandleDeposit(String name, byte[] material,
      Options options) {
    // set some defaults for metadata
    // The default is to add the following metadata:
    //
    // VERSIONS_ATTRIBUTE // currently just the integer 1
    // CREATED_ATTRIBUTE // i.e. Fri Feb 13 01:11:54 PAC 2015
    // BIT_LENGTH_ATTRIBUTE // the BIT_LENGTH_ATTRIBUTE of the SecretKeySpec
    // CIPHER_ATTRIBUTE // the CIPHER_ATTRIBUTE used to generate the SecretKeySpec
    // DESCRIPTION_ATTRIBUTE // the DESCRIPTION_ATTRIBUTE of the SecretKeySpec

    Map<String,String> metadata = new HashMap<String, String>();
    if (null != options) {
      // Capacity for the five reserved entries plus any user attributes.
      int metadataSize = 5;
      int bitLength = options.getBitLength();
      String cipher = options.getCipher();
      String description = options.getDescription();
      // and capture any user provided metadata...
      Map<String,String> attributes = options.getAttributes();
      if (null != attributes) {
        metadataSize += attributes.size();
      }
      metadata = new HashMap<String,String>(metadataSize);
      // versions... 1 atm
      metadata.put(VERSIONS_ATTRIBUTE, "1");
      // created... now
      metadata.put(CREATED_ATTRIBUTE,
          new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH).format(new Date()));
      // add bit length
      metadata.put(BIT_LENGTH_ATTRIBUTE, String.valueOf(bitLength));
      // add cipher
      metadata.put(CIPHER_ATTRIBUTE, cipher);
      // add description
      if (null != description) {
        metadata.put(DESCRIPTION_ATTRIBUTE, description);
      }
      // add user provided data
      if (null != attributes) {
        // Added last, so a user attribute with a reserved name overrides the value set above.
        metadata.putAll(attributes);
      }
    } else if (LOG.isWarnEnabled()) {
      LOG.warn("Null options passed to createHandleDeposit. This should throw an exception before " +
          "release.");
    }
    return createHandleDeposit(name, material, metadata);
  }

  /**
   * @param name The name of a Deposit Object.
   * @param material The cipher key material.
   * @param metadata Takes an already created KeyTrustee KeyProvider Metadata object and converts
   * it to a Deposit entry.
   * @return The Deposit representation of the KeyTrustee object, including metadata
   * and cipher materials.
   */
  private Deposit createHandleDeposit(String name, byte[] material,
      Metadata metadata) {
    // get current metadata
    int metadataSize = 5;
    Map<String,String> attributes = metadata.getAttributes();
    if (null != attributes) {
      metadataSize += attributes.size();
    }
    Map<String,String> map = new HashMap<String,String>(metadataSize);
    // versions... incremented by one
    map.put(VERSIONS_ATTRIBUTE, String.valueOf(metadata.getVersions() + 1));
    // created... from the existing metadata
    map.put(CREATED_ATTRIBUTE, String.valueOf(metadata.getCreated()));
    // add bit length
    map.put(BIT_LENGTH_ATTRIBUTE, String.valueOf(metadata.getBitLength()));
    // add cipher
    map.put(CIPHER_ATTRIBUTE, metadata.getCipher());
    // add description
    if (null != metadata.getDescription()) {
      map.put(DESCRIPTION_ATTRIBUTE, metadata.getDescription());
    }
    // add user provided metadata
    if (null != attributes) {
      map.putAll(attributes);
    }
    return createHandleDeposit(name, material, map);
  }

  private Deposit createHandleDeposit(String name, byte[] material,
      Map<String,String> map) {
    Deposit.Builder depositBuilder = new Deposit.Builder();
    // don't add uuid, generated when uploaded to the server
    depositBuilder.handle(name);
    // No uuid is set here. The server assigns one on put, and putDeposit returns it as the version
    // name.
    depositBuilder.content(new ByteArrayInputStream(material));
    depositBuilder.metadata(map);
    return depositBuilder.build();
  }

  /**
   * Puts the provided deposit on the Cloudera Navigator KeyTrustee Server.
   *
   * @param deposit The deposit to add to the store.
   *
   * @return A String representation of the UUID associated with this Deposit entry.
   * @throws KeyTrusteeException Underlying Cloudera Navigator KeyTrustee client exception.
   */
  private String putDeposit(Deposit deposit) throws KeyTrusteeException {
    String uuid;
    boolean writeLocked = false;
    try {
      if (strongLocking) {
        writeLock.lock();
        writeLocked = true;
      }
      // The server's DepositInfo carries the uuid that becomes the KeyVersion's version name.
      DepositInfo info =
          this.keyTrusteeConnectionProxy.put(deposit);
      if (strongLocking) {
        writeLock.unlock();
        writeLocked = false;
      }
      uuid = info.getUuid();
    } finally {
      if (writeLocked) {
        writeLock.unlock();
      }
    }
    return uuid;
  }

  private List<DepositInfo> getSortedDepositInfoList(Collection<DepositInfo> deposits) {
    /** sort with latest creation date first in list */
    List<DepositInfo> depositList = new ArrayList<DepositInfo>(deposits.size());
    depositList.addAll(deposits);
    Comparator<DepositInfo> depositInfoComparator = new Comparator<DepositInfo>() {
      // The arguments are reversed so that the newest creation time sorts first.
      public int compare(DepositInfo deposit1, DepositInfo deposit2) {
        return deposit2.getCreation().compareTo(deposit1.getCreation());
      }
    };

    Collections.sort(depositList, depositInfoComparator);
    return depositList;
  }

  private void toggleKeyEnabledStatus(String name, boolean enable) throws IOException {

    try {
      // One write lock covers the lookup and every enable or disable, so no other call on
      // this provider adds or toggles versions partway through.
      writeLock.lock();
      boolean enabledonly = false;
      List<KeyVersion> keyVersions = getKeyVersions(name, enabledonly);
      String message = "Key with name " + name + " not found in " + this + ". ";
      // An unknown name raises a plain IOException, not KeyNotFoundException.
      if(keyVersions.size() < 1) {
        throw new IOException(message);
      }

      Iterator<KeyVersion> keyVersionIterator = keyVersions.iterator();
      while(keyVersionIterator.hasNext()) {
        KeyVersion keyVersion = keyVersionIterator.next();
        String uuid = keyVersion.getVersionName();
        byte[] material = keyVersion.getMaterial();

        try {
          // Undelete enables every version, including ones that are already enabled.
          if(enable) { 
            keyTrusteeConnectionProxy.enable(new String[] { uuid });
          } else { 
            // Delete stops at the first version that is already disabled. Versions
            // disabled earlier in this loop stay disabled.
            if(null == material) {
              throw new IOException("Key named " + name + " was already deleted but is disabled. Use purge to destroy all traces or undelete to reactivate.");
            } else {
              keyTrusteeConnectionProxy.disable(new String[] { uuid });
            }
          }
        } catch (KeyTrusteeException e) {
          sendDebugInformationToLog("toggleKeyEnabledStatus", e);
          if(enable) {
            throw new IOException("Un-deletion of key(s) named " + name + " failed.", e);
          } else {
            throw new IOException("Deletion of key(s) named " + name + " failed.", e);
          }
        }
      }
    } finally {
      writeLock.unlock();
      String methodName = "deleteKey method.";
      if(enable) {
        methodName = "unDeleteKey method.";
      }
      if(LOG.isDebugEnabled()) {
        LOG.debug("Exiting toggleKeyEnabledStatus method. Entered from " + methodName);
      }
    }
  }

  /**
   * Wrap the log output for debugging Cloudera Navigator KeyTrustee Server.
   *
   * @param methodName The name of the TrusteeKeyProvider (calling) method.
   * @param keyTrusteeException The Exception to send to the log if the DEBUG flag is set for
   * the Cloudera Navigator KeyTrustee library.
   */
  private void sendDebugInformationToLog(String methodName, KeyTrusteeException keyTrusteeException) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(methodName + " threw KeyTrusteeException: " + keyTrusteeException.getMessage());
    }
  }

  /**
   * Get current number of idle connections to the KeyTrustee server.
   * @return connection count
   */
  public int getIdleConnectionCount() {
    // Relies on the constructor always building this field with
    // ClientConnectionInvocationHandler.createClientConnection. Proxy.getInvocationHandler
    // throws IllegalArgumentException for an object that is not a proxy.
    ClientConnectionInvocationHandler handler = (ClientConnectionInvocationHandler) Proxy.getInvocationHandler(keyTrusteeConnectionProxy);
    return handler.getIdleConnectionCount();
  }

  /**
   * Get current number of active connections to the KeyTrustee server.
   * @return connection count
   */
  public int getActiveConnectionCount() {

    // The cast only holds because the constructor always builds this field through
    // ClientConnectionInvocationHandler.createClientConnection. Proxy.getInvocationHandler rejects
    // any object that is not a proxy.
    final ClientConnectionInvocationHandler handler =
        (ClientConnectionInvocationHandler)
        Proxy.getInvocationHandler(keyTrusteeConnectionProxy);

    return handler.getActiveConnectionCount();
  }

  /**
   * KeyProvider factory for Cloudera KeyTrustee Server. Creates a TrusteeKeyProvider
   * for URIs with the 'keytrustee' scheme.
   */
  public static class Factory extends KeyProviderFactory {
    @Override
    public KeyProvider createProvider(URI providerName, Configuration conf)
        throws IOException {
      Preconditions.checkNotNull(providerName, "Null providerName passed to " +
        "KeyProvider.Factory.createProvider.");
      if (SCHEME_NAME.equals(providerName.getScheme())) {
        return new TrusteeKeyProvider(providerName, conf);
      }
      // Returning null for other schemes lets Hadoop's KeyProviderFactory try the next registered
      // factory.
      return null;
    }
  }

  /**
   * The 'Keystore Item' to be stored in Cloudera Navigator KeyTrustee Server.
   */
  public static class KeyTrusteeKeyVersion extends KeyVersion {

    public KeyTrusteeKeyVersion(String name, String versionName,
        byte[] material) {
      super(name, versionName, material);
    }

  }

  /**
   * KeyTrustee Server Metadata handler.
   *
   * KeyTrustee Server Metadata is attached to each KeyTrustee Escrow object
   * found in the KeyTrustee provider.
   */
  public static class KeyTrusteeMetadata extends Metadata {

    public KeyTrusteeMetadata(String cipher, int bitLength, String description,
        Map<String,String> attributes, Date created, int versions) {
      super(cipher, bitLength, description, attributes, created, versions);
    }

  }

  /**
   * KerberosAuthenticationHandler logic
   * extracted to set SASL ACLs
   */
  private static class SASLOwnerACLProvider implements ACLProvider {
    private final List<ACL> saslACL;

    private SASLOwnerACLProvider(String principal) {
      // Every node created by this client is fully accessible only to that SASL identity.
      this.saslACL = Collections.singletonList(
          new ACL(Perms.ALL, new Id("sasl", principal)));
    }

    @Override
    public List<ACL> getDefaultAcl() {
      return saslACL;
    }

    @Override
    public List<ACL> getAclForPath(String path) {
      return saslACL;
    }
  }
}
