package com.wellerix.keytrustee;

import com.wellerix.keytrustee.util.ConfigUpdate;
import com.wellerix.keytrustee.util.Environment;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.CanReadFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.ProviderUtils;

/**
 * Configuration class for the {@link TrusteeKeyProvider}. This class isolates
 * configuration loading and validation to a single class.
 *
 * This class first looks for known environment variables to configure the
 * {@link TrusteeKeyProvider}. If they are not found, this class will then
 * attempt to read from a configuration file, {@literal kts-site.xml} as
 * specified by the system property {@literal kts.config.dir}.
 *
 * The configuration keys in this class are prefixed by:
 * {@value CONFIG_PREFIX}
 *
 * Constant values defined in this class reflect the relevant
 * {@link TrusteeKeyProvider} and KMS configuration settings.
 */
public class TrusteeKeyProviderConfiguration {
  public static final String KTS_CONFIG_DIR = "kts.config.dir";
  public static final String KTS_SITE_XML = "kts-site.xml";
  public static final String KTS_ACLS_XML = "kms-acls.xml";
  public static final String CONFIG_PREFIX = "cloudera.trustee.keyprovider.";
  public static final String ACL_CONFIG_PREFIX = "keytrustee.kms.";

  public static final String KEYTRUSTEE_CONF_DIR_ENV_VAR = "KEYTRUSTEE_CONF_DIR";
  public static final String KEYTRUSTEE_CONF_DIR_KEY = "hadoop.security.keystore.conf-dir";
  public static final String DEFAULT_KEYTRUSTEE_CONF_DIR_VALUE = "/var/lib/kms-keytrustee/keytrustee/.keytrustee";
  public static final String DEFAULT_PARCEL_LOCATION = "/opt/cloudera/parcels";
  public static final String DEFAULT_KEYTRUSTEE_55_PARCEL = "KEYTRUSTEE-5.5.0-1.cdh5.5.0.p0.215";

  public static final String KEYTRUSTEE_SERVER_ACTIVE_HOST_ENV_VAR = "KEYTRUSTEE_HOSTNAME_ACTIVE";
  public static final String KEYTRUSTEE_SERVER_PASSIVE_HOST_ENV_VAR = "KEYTRUSTEE_HOSTNAME_PASSIVE";
  public static final String KEYTRUSTEE_SERVER_ORG_ENV_VAR = "KEYTRUSTEE_ORG";
  public static final String KEYTRUSTEE_SERVER_AUTH_ENV_VAR = "KEYTRUSTEE_AUTH";
  public static final String KEYTRUSTEE_SERVER_CERT_FILE_ENV_VAR = "KEYTRUSTEE_CERT";
  public static final String KEYTRUSTEE_SERVER_KEY_LENGTH_ENV_VAR = "KEYTRUSTEE_KEYLENGTH";
  public static final String KEYTRUSTEE_SERVER_INSECURE_ENV_VAR = "KEYTRUSTEE_INSECURE";
  public static final String KEYTRUSTEE_SERVER_PROTOCOL_ENV_VAR = "KEYTRUSTEE_PROTOCOL";
  public static final String KEYTRUSTEE_SERVER_TOKEN_SYNC_ENV_VAR = "KEYTRUSTEE_TOKENSYNC";
  public static final String KEYTRUSTEE_SERVER_ROUND_ROBIN_ENV_VAR = "KEYTRUSTEE_ROUND_ROBIN";
  public static final String KEYTRUSTEE_SERVER_HKP_PORT_ENV_VAR = "KEYTRUSTEE_HKP_PORT";
  public static final String KEYTRUSTEE_SERVER_KTS_PORT_ENV_VAR = "KEYTRUSTEE_KTS_PORT";
  public static final String KEYTRUSTEE_SERVER_HKP_SSL_ENV_VAR = "KEYTRUSTEE_HKP_SSL";
  public static final String KEYTRUSTEE_CLIENT_USE_POOL_ENV_VAR = "KEYTRUSTEE_USE_POOL";
  public static final String KEYTRUSTEE_CLIENT_STRONG_LOCKING_ENV_VAR = "KEYTRUSTEE_STRONG_LOCKING";
  public static final String KEYTRUSTEE_SERVER_ACTIVE_HOST_KEY = CONFIG_PREFIX + "hostname-ACTIVE";
  public static final String KEYTRUSTEE_SERVER_PASSIVE_HOST_KEY = CONFIG_PREFIX + "hostname-PASSIVE";
  public static final String KEYTRUSTEE_SERVER_ORG_KEY = CONFIG_PREFIX + "org";
  public static final String KEYTRUSTEE_SERVER_AUTH_KEY = CONFIG_PREFIX + "auth";
  public static final String KEYTRUSTEE_SERVER_CERT_FILE_KEY = CONFIG_PREFIX + "cert";
  public static final String KEYTRUSTEE_SERVER_KEY_LENGTH_KEY = CONFIG_PREFIX + "keylength";
  public static final String KEYTRUSTEE_SERVER_INSECURE_KEY = CONFIG_PREFIX + "insecure";
  public static final String KEYTRUSTEE_SERVER_PROTOCOL_KEY = CONFIG_PREFIX + "protocol";
  public static final String KEYTRUSTEE_SERVER_TOKEN_SYNC_KEY = CONFIG_PREFIX + "tokensync";
  public static final String KEYTRUSTEE_SERVER_ROUND_ROBIN_KEY = CONFIG_PREFIX + "roundrobin";
  public static final String KEYTRUSTEE_SERVER_HKP_PORT_KEY = CONFIG_PREFIX + "hkpport";
  public static final String KEYTRUSTEE_SERVER_KTS_PORT_KEY = CONFIG_PREFIX + "ktsport";
  public static final String KEYTRUSTEE_SERVER_HKP_SSL_KEY = CONFIG_PREFIX + "hkpssl";
  public static final String KEYTRUSTEE_CLIENT_USE_POOL_KEY = CONFIG_PREFIX + "usepool";
  public static final String KEYTRUSTEE_CLIENT_STRONG_LOCKING_KEY = CONFIG_PREFIX + "stronglocking";

  public static final String KEYTRUSTEE_CLIENT_POOL_MAX_SIZE_ENV_VAR = "KEYTRUSTEE_POOL_MAX";
  public static final String KEYTRUSTEE_CLIENT_POOL_MIN_IDLE_ENV_VAR = "KEYTRUSTEE_POOL_MIN_IDLE";
  public static final String KEYTRUSTEE_CLIENT_POOL_MAX_IDLE_ENV_VAR = "KEYTRUSTEE_POOL_MAX_IDLE";
  public static final String KEYTRUSTEE_CLIENT_POOL_ABANDONED_TIMEOUT_ENV_VAR = "KEYTRUSTEE_POOL_ABANDONED_TIMEOUT";
  public static final String KEYTRUSTEE_CLIENT_POOL_MAX_SIZE_KEY = CONFIG_PREFIX + "pool.max";
  public static final String KEYTRUSTEE_CLIENT_POOL_MIN_IDLE_KEY = CONFIG_PREFIX + "pool.min.idle";
  public static final String KEYTRUSTEE_CLIENT_POOL_MAX_IDLE_KEY = CONFIG_PREFIX + "pool.max.idle";
  public static final String KEYTRUSTEE_CLIENT_POOL_ABANDONED_TIMEOUT_KEY = CONFIG_PREFIX + "pool.abandoned.timeout";

  public static final String KEYTRUSTEE_CLIENT_READ_CONNECTION_TIMEOUT_ENV_VAR = "KEYTRUSTEE_HTTP_READ_TIMEOUT";
  public static final String KEYTRUSTEE_CLIENT_READ_CONNECTION_TIMEOUT_KEY = "cloudera.keytrustee.http.read.connectiontimeout";

  public static final String KEYTRUSTEE_CLIENT_SSL_PROTOCOL_ENV_VAR = "KEYTRUSTEE_SSL_PROTOCOL";
  public static final String KEYTRUSTEE_CLIENT_SSL_PROTOCOL_KEY = CONFIG_PREFIX + "ssl.protocol";

  // KMS hosts that share this client configuration, and the ZooKeeper they check it through.
  // The ZooKeeper settings mirror those of the KMS signer secret provider in kms-site.xml.
  public static final String KEYTRUSTEE_KMS_HOSTS_ENV_VAR = "KEYTRUSTEE_KMS_HOSTS";
  public static final String KEYTRUSTEE_KMS_HOSTS_KEY = CONFIG_PREFIX + "kms.hosts";
  public static final String KEYTRUSTEE_ZK_CONN_WAIT_SEC_ENV_VAR = "KEYTRUSTEE_ZK_CONN_WAIT_SEC";
  public static final String KEYTRUSTEE_ZK_CONN_WAIT_SEC_KEY = CONFIG_PREFIX + "zk.conn.wait.sec";
  public static final String KMS_ZK_CONFIG_PREFIX = "hadoop.kms.authentication.signer.secret.provider.zookeeper.";
  public static final String KEYTRUSTEE_ZK_CONNECTION_STRING_ENV_VAR = "KEYTRUSTEE_ZK_CONNECTION_STRING";
  public static final String KEYTRUSTEE_ZK_CONNECTION_STRING_KEY = KMS_ZK_CONFIG_PREFIX + "connection.string";
  public static final String KEYTRUSTEE_ZK_AUTH_TYPE_ENV_VAR = "KEYTRUSTEE_ZK_AUTH_TYPE";
  public static final String KEYTRUSTEE_ZK_AUTH_TYPE_KEY = KMS_ZK_CONFIG_PREFIX + "auth.type";
  public static final String KEYTRUSTEE_ZK_KERBEROS_KEYTAB_ENV_VAR = "KEYTRUSTEE_ZK_KERBEROS_KEYTAB";
  public static final String KEYTRUSTEE_ZK_KERBEROS_KEYTAB_KEY = KMS_ZK_CONFIG_PREFIX + "kerberos.keytab";
  public static final String KEYTRUSTEE_ZK_KERBEROS_PRINCIPAL_ENV_VAR = "KEYTRUSTEE_ZK_KERBEROS_PRINCIPAL";
  public static final String KEYTRUSTEE_ZK_KERBEROS_PRINCIPAL_KEY = KMS_ZK_CONFIG_PREFIX + "kerberos.principal";

  // Logger
  private static final Log LOG = LogFactory.getLog(TrusteeKeyProviderConfiguration.class);

  private Environment env;
  private Configuration conf;
  private URI[] uris;
  private File keyTrusteeConfDir;
  private URL keyTrusteeURL;

  /**
   * Return a configuration instance containing the specified configuration resources.
   * If the 'kts.config.dir' (or, failing that, 'kms.config.dir') system property is set,
   * the resources are loaded from that directory; otherwise they are loaded from the classpath.
   *
   * @param loadHadoopDefaults indicates if the default Hadoop
   *                           configuration resources should be loaded
   * @param resources the specified configuration resources
   *
   * @return the configuration instance
   */
  static Configuration getConfiguration(boolean loadHadoopDefaults, String... resources) {
    Configuration conf = new Configuration(loadHadoopDefaults);
    // kts.config.dir takes precedence over kms.config.dir. With neither set, the resources come
    // from the classpath.
    String confDir = System.getProperty(KTS_CONFIG_DIR);
    if (null == confDir) {
      confDir = System.getProperty("kms.config.dir");
    }
    if (confDir != null) {
      try {
        // Only a leading slash counts as absolute.
        if (!confDir.startsWith("/")) {
          throw new RuntimeException("System property '" + KTS_CONFIG_DIR + "' must be an absolute path: " + confDir);
        }

        if (!confDir.endsWith("/")) {
          confDir = confDir + "/";
        }

        for (String resource : resources) {
          conf.addResource(new URL("file://" + confDir + resource));
          System.err.println(confDir);
        }
      } catch (MalformedURLException ex) {
        // A malformed URL surfaces as an unchecked RuntimeException.
        throw new RuntimeException(ex);
      }
    } else {
      for (String resource : resources) {
        conf.addResource(resource);
      }
    }
    return conf;
  }

  /**
   * Return the KTS configuration. This configuration will be loaded
   * from the {@link #KTS_CONFIG_DIR} directory.
   *
   * This method will load the default Hadoop configuration settings,
   * in addition to the {@literal kts-site} settings.
   *
   * @return the KTS configuration instance.
   */
  public static Configuration getKTSConf() {
    return getConfiguration(true, KTS_SITE_XML);
  }

  /**
   * Return the KMS ACLs configuration. This configuration will be loaded
   * from the {@link #KTS_CONFIG_DIR} directory.
   *
   * @return the KMS ACLs configuration instance.
   */
  public static Configuration getACLsConf() {
    return getConfiguration(false, KTS_ACLS_XML);
  }

  /**
   * Construct a new {@link TrusteeKeyProviderConfiguration} instance using the
   * given environment and/or configuration settings.
   *
   * @param env runtime {@link Environment} variables
   * @param uri URI of the {@link TrusteeKeyProvider} as specified in
   *            {@literal core-site.xml}
   * @param conf {@link Configuration} instance containing settings from
   *            {@literal kts-site.xml}
   * @throws IOException if copying a previous KeyTrustee configuration
   *                     directory fails
   */
  public TrusteeKeyProviderConfiguration(Environment env, URI uri, Configuration conf) throws IOException {
    // A null environment falls back to a fresh Environment, so the instance getters always pass a
    // non-null one to the static lookups.
    if (null == env) {
      this.env = new Environment();
    } else {
      this.env = env;
    }
    Preconditions.checkNotNull(conf, "Null configuration passed to constructor.");
    // Working on a copy keeps the kts-site resource added next out of the caller's Configuration.
    this.conf = new Configuration(conf);
    this.conf.addResource(TrusteeKeyProviderConfiguration.getKTSConf());
    setKeyTrusteeConfDirAndURL(uri);
    // The directory must be resolved before the move, which reads keyTrusteeConfDir.
    moveDefaultConfigurationDir();
  }

  /**
   * Get the KeyTrustee configuration directory.
   *
   * @return {@link File} object for the KeyTrustee configuration directory.
   */
  public File getKeyTrusteeConfDir() {
    return keyTrusteeConfDir;
  }

  /**
   * Get the KeyTrustee key provider URL.
   *
   * @return {@link URL} of the key provider, or null if the configuration
   *         directory was taken from the environment
   */
  public URL getKeyTrusteeURL() {
    return keyTrusteeURL;
  }

  /**
   * Return the KeyTrustee key provider URI objects.
   *
   * @return {@link URI} key provider URIs generated from
   * {@link TrusteeKeyProviderConfiguration#setKeyTrusteeConfDirAndURL(java.net.URI)} method
   */
  public URI[] getSpecifiedProviderURIs() {
    return uris;
  }

  /**
   * Get the key length for the current configuration.
   *
   * @return int key length
   */
  public int getKeyLength() {
    return getKeyLength(conf, env);
  }

  /**
   * Determine if connection pooling should be enabled for the KeyTrustee HTTP client.
   *
   * @return boolean use connection pool
   */
  public boolean isUseKeyTrusteeConnectionPool() {
    return isUseKeyTrusteeConnectionPool(conf, env);
  }

  /**
   * Determine if KeyTrustee client operations should use strong unique locking.
   *
   * @return boolean use strong locking
   */
  public boolean isStrongLocking() {
    return isStrongLocking(conf, env);
  }

  /**
   * Retrieve a {@link Register} object that can be used to retrieve and validate
   * KeyTrustee server information.
   *
   * NOTE: This method instantiates a new {@link Register} each time it is invoked.
   *
   * @return {@link Register}
   */
  public Register getRegisterCommand() {
    // Each call returns an unfilled Register; invoke() must run before its getters return any
    // values.
    return new Register(conf, env);
  }

  /**
   * Get value for {@code cloudera.trustee.keyprovider.pool.max.idle}.
   *
   * @return int max idle instances in the pool
   */
  public int getMaxIdle() {
    return getMaxIdle(conf, env);
  }

  /**
   * Get value for {@code cloudera.trustee.keyprovider.pool.min.idle}.
   *
   * @return int min idle instances in the pool
   */
  public int getMinIdle() {
    return getMinIdle(conf, env);
  }

  /**
   * Get value for {@code cloudera.trustee.keyprovider.pool.max}.
   *
   * @return int max total Trustee key providers
   */
  public int getMaxTotal() {
    return getMaxTotal(conf, env);
  }

  /**
   * Get value for {@code cloudera.trustee.keyprovider.pool.abandoned.timeout}.
   *
   * @return int seconds timeout before considering a Trustee key provider abandoned
   */
  public int getAbandonedTimeout() {
    return getAbandonedTimeout(conf, env);
  }

  /**
   * Get value for {@code cloudera.keytrustee.http.read.connectiontimeout}.
   *
   * @return int milliseconds timeout for a read connection
   */
  public int getHttpReadConnectionTimeout() {
    return getHttpReadConnectionTimeout(conf, env);
  }

  /**
   * The SSL context of connections to the key server, for the protocol of
   * {@code cloudera.trustee.keyprovider.ssl.protocol} (default TLSv1.2).
   *
   * @return SSLContext initialized with the JVM's default key and trust material
   * @throws IOException if the protocol is not supported
   */
  public SSLContext getSSLContext() throws IOException {
    String protocol = getStringValueFromConfigOrEnv(conf, env, KEYTRUSTEE_CLIENT_SSL_PROTOCOL_KEY,
      KEYTRUSTEE_CLIENT_SSL_PROTOCOL_ENV_VAR, "TLSv1.2");
    try {
      SSLContext sslContext = SSLContext.getInstance(protocol);
      sslContext.init(null, null, null);
      return sslContext;
    } catch (GeneralSecurityException e) {
      throw new IOException("SSL protocol " + protocol + " is not supported.", e);
    }
  }

  /**
   * Get the KMS hosts of {@code cloudera.trustee.keyprovider.kms.hosts}, a comma separated list.
   *
   * @return the hosts, or null if none are set
   */
  public String[] getKeyProviderHosts() {
    String hosts = getStringValueFromConfigOrEnv(conf, env, KEYTRUSTEE_KMS_HOSTS_KEY, KEYTRUSTEE_KMS_HOSTS_ENV_VAR, "");
    return hosts.trim().isEmpty() ? null : hosts.trim().split("\\s*,\\s*");
  }

  /**
   * Get the seconds to wait for the fingerprints of the other KMS hosts in ZooKeeper.
   *
   * @return int seconds, 30 by default
   */
  public int getZkConnWaitSec() {
    return getIntValueFromConfigOrEnv(conf, env, KEYTRUSTEE_ZK_CONN_WAIT_SEC_KEY, KEYTRUSTEE_ZK_CONN_WAIT_SEC_ENV_VAR, 30);
  }

  public String getZkConnectionString() {
    return getStringValueFromConfigOrEnv(conf, env, KEYTRUSTEE_ZK_CONNECTION_STRING_KEY,
      KEYTRUSTEE_ZK_CONNECTION_STRING_ENV_VAR, "localhost:2181");
  }

  /**
   * @return "sasl" or "none" (the default)
   */
  public String getZkAuthType() {
    return getStringValueFromConfigOrEnv(conf, env, KEYTRUSTEE_ZK_AUTH_TYPE_KEY, KEYTRUSTEE_ZK_AUTH_TYPE_ENV_VAR, "none");
  }

  public String getZkKerberosKeytab() {
    return getStringValueFromConfigOrEnv(conf, env, KEYTRUSTEE_ZK_KERBEROS_KEYTAB_KEY,
      KEYTRUSTEE_ZK_KERBEROS_KEYTAB_ENV_VAR, null);
  }

  public String getZkKerberosPrincipal() {
    return getStringValueFromConfigOrEnv(conf, env, KEYTRUSTEE_ZK_KERBEROS_PRINCIPAL_KEY,
      KEYTRUSTEE_ZK_KERBEROS_PRINCIPAL_ENV_VAR, null);
  }

  /**
   * Check for configuration changes related to this {@link TrusteeKeyProviderConfiguration} instance
   * and update the specified {@link ClientInfo} instance accordingly.
   *
   * NOTE: This method will only update the current configuration. Updating the KeyTrustee key
   * provider configuration settings is still required outside of this class.
   *
   * @param keyTrusteeClient {@link ClientInfo} object
   * @return boolean indicating if the specified {@link ClientInfo} instance was updated
   * @throws KeyTrusteeException for illegal state upon comparison of current and specified configuration values
   */
  public boolean updateClientConfiguration(ClientInfo keyTrusteeClient) throws KeyTrusteeException, IOException {
    return updateClientConfiguration(keyTrusteeClient, false);
  }

  /**
   * Check for configuration changes related to this {@link TrusteeKeyProviderConfiguration} instance
   * and update the specified {@link ClientInfo} instance accordingly. If {@code forceUpdate} is true,
   * the update is processed even when no configuration change is detected.
   *
   * NOTE: This method will only update the current configuration. Updating the KeyTrustee key
   * provider configuration settings is still required outside of this class.
   *
   * @param keyTrusteeClient {@link ClientInfo} object
   * @param forceUpdate force an update to all configuration settings and specified {@link ClientInfo}
   * @return boolean indicating if the specified {@link ClientInfo} instance was updated
   * @throws KeyTrusteeException for illegal state upon comparison of current and specified configuration values
   */
  public boolean updateClientConfiguration(ClientInfo keyTrusteeClient, boolean forceUpdate) throws KeyTrusteeException, IOException {
    return updateClientConfiguration(conf, env, keyTrusteeClient, forceUpdate);
  }

  /**
   * Check for configuration changes related to this {@link TrusteeKeyProviderConfiguration} instance
   * and update the specified {@link ClientInfo} instance accordingly. If {@code forceUpdate} is true,
   * the update is processed even when no configuration change is detected.
   *
   * @param conf instance of {@link Configuration}
   * @param env instance of {@link Environment}
   * @param keyTrusteeClient {@link ClientInfo} object
   * @param forceUpdate force an update to all configuration settings and specified {@link ClientInfo}
   * @return boolean indicating if the specified {@link ClientInfo} instance was updated
   * @throws KeyTrusteeException for illegal state upon comparison of current and specified configuration values
   */
  public static boolean updateClientConfiguration(Configuration conf, Environment env, ClientInfo keyTrusteeClient, boolean forceUpdate) throws KeyTrusteeException, IOException {
    // Builds one ConfigUpdate per server setting, each pairing the value the client holds with the
    // value from the environment or configuration. The server entry is rebuilt when any pair
    // differs or forceUpdate is set. Returns true only when a rebuilt entry was installed.
    List<ConfigUpdate<?>> updates;
    String targetMasterHostname = getMasterHostname(conf, env);
    // The lookup uses the configured active hostname. Entries must be FailoverServerInfo, or the
    // cast fails.
    FailoverServerInfo keyTrusteeServer = (FailoverServerInfo)keyTrusteeClient.getServerInfo(targetMasterHostname);
    if (null == keyTrusteeServer) {
      // Use default as discovered server information doesn't match config
      keyTrusteeServer = (FailoverServerInfo)keyTrusteeClient.getServerInfo();
    }

    updates = new ArrayList<ConfigUpdate<?>>();

    updates.add(new ConfigUpdate<Boolean>(
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_ROUND_ROBIN_KEY,
              keyTrusteeServer.isRoundRobinActive(),
              TrusteeKeyProviderConfiguration.isRoundRobin(conf, env),
              "Client round robin request scheduling"));

    updates.add(new ConfigUpdate<Boolean>(
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_INSECURE_KEY,
              keyTrusteeServer.isSslInsecure(),
              TrusteeKeyProviderConfiguration.isSslInsecure(conf, env),
              "Client SSL insecurity"));

    updates.add(new ConfigUpdate<Integer>(
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_HKP_PORT_KEY,
      keyTrusteeServer.getHkpPort(),
      TrusteeKeyProviderConfiguration.getHkpPort(conf, env),
      "Client HKP port"));

    updates.add(new ConfigUpdate<Integer>(
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_KTS_PORT_KEY,
      keyTrusteeServer.getKtsPort(),
      TrusteeKeyProviderConfiguration.getKtsPort(conf, env),
      "Client KTS port"));

    // The hkpssl setting is compared with the server's single-server-port flag and is fed back
    // into singleServerPort below.
    updates.add(new ConfigUpdate<Boolean>(
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_HKP_SSL_KEY,
      keyTrusteeServer.isSingleServerPort(),
      TrusteeKeyProviderConfiguration.isHkpSsl(conf, env),
      "Client HKP SSL"));

    updates.add(new ConfigUpdate<String>(
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_ACTIVE_HOST_KEY,
      keyTrusteeServer.getMasterHostname(),
      targetMasterHostname,
      "Active Hostname"));

    updates.add(new ConfigUpdate<List<String>>(
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_PASSIVE_HOST_KEY,
      keyTrusteeServer.getHostnames(),
      TrusteeKeyProviderConfiguration.getHostnames(conf, env),
      "Passive Hostname(s)",
      true));

    // Detect changes between the current server information and the configuration
    boolean processUpdates = forceUpdate;
    // Keyed by config key. The builder and validUpdates fetch all seven keys by name, so every
    // setting added above must stay in this map.
    HashMap<String, ConfigUpdate<?>> updateMap = new HashMap<String, ConfigUpdate<?>>();
    for (ConfigUpdate<?> update : updates) {
      if (update.updateRequired()) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Update detected for [" + update.getConfigKey() + "]");
        }
        processUpdates = true;
      }
      updateMap.put(update.getConfigKey(), update);
    }
    if (processUpdates) {
      if (validUpdates(updateMap)) {
        // Certificate, protocol, token sync and fingerprint are carried over from the current
        // entry, not read again from configuration.
        FailoverServerInfo.Builder builder = (FailoverServerInfo.Builder) new FailoverServerInfo.Builder()
                .hostnames((List<String>) updateMap.get(KEYTRUSTEE_SERVER_PASSIVE_HOST_KEY).getUpdate())
                .setRoundRobin((Boolean) updateMap.get(KEYTRUSTEE_SERVER_ROUND_ROBIN_KEY).getUpdate())
                .hostname((String) updateMap.get(KEYTRUSTEE_SERVER_ACTIVE_HOST_KEY).getUpdate())
                .hkpPort((Integer) updateMap.get(KEYTRUSTEE_SERVER_HKP_PORT_KEY).getUpdate())
                .ktsPort((Integer) updateMap.get(KEYTRUSTEE_SERVER_KTS_PORT_KEY).getUpdate())
                .singleServerPort((Boolean) updateMap.get(KEYTRUSTEE_SERVER_HKP_SSL_KEY).getUpdate())
                .certificate(keyTrusteeServer.getCertificatePath())
                .sslInsecure((Boolean) updateMap.get(KEYTRUSTEE_SERVER_INSECURE_KEY).getUpdate())
                .protocol(keyTrusteeServer.getProtocol())
                .tokenSync(keyTrusteeServer.isTokenSync())
                .fingerprint(keyTrusteeServer.getFingerprint());
        FailoverServerInfo serverInfo = (FailoverServerInfo) builder.build();

        // Update client configuration without initiating a restart.
        if (keyTrusteeServer.getHostname().equals(serverInfo.getHostname())) {
          // When the hostname is unchanged, the old entry is removed first so the rebuilt one
          // replaces it. Under a new hostname the old entry stays registered next to the new one.
          keyTrusteeClient.removeServerInfo(keyTrusteeServer.getHostname());
        }
        keyTrusteeClient.putServerInfo(serverInfo);
        // The rebuilt entry becomes the default, so later calls use it without a restart.
        keyTrusteeClient.setDefaultServerInfo(serverInfo.getHostname());

        // Log each applied update
        for (ConfigUpdate<?> update : updates) {
          if (LOG.isInfoEnabled()) {
            LOG.info(update.getMessage());
          }
        }
        return true;
      } else {
        if (LOG.isErrorEnabled()) {
          LOG.error("Configuration update(s) failed due to previously logged warning(s) and/or error(s).");
        }
        if (LOG.isWarnEnabled()) {
          LOG.warn("Trustee Key Provider runtime configuration may not reflect Cloudera Manager settings.");
        }
      }
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No configuration updates to process.");
      }
    }
    return false;
  }

  /**
   * Checks that the new settings describe a consistent server set before they are applied. Servers
   * are contacted only when a host, port, HKP SSL or insecure setting changes, so a round robin
   * change alone returns true with no network traffic. Each passive host is compared with the
   * active host by KTS fingerprint and by HKP public key block, and any mismatch or failed lookup
   * makes the result false.
   */
  private static boolean validUpdates(Map<String, ConfigUpdate<?>> updateMap) throws IOException {
    boolean retVal = true;
    // Every one of these keys must be in the map, or the lookup below throws NullPointerException.
    String[] hostUpdateCandidates = {KEYTRUSTEE_SERVER_ACTIVE_HOST_KEY, KEYTRUSTEE_SERVER_PASSIVE_HOST_KEY, KEYTRUSTEE_SERVER_KTS_PORT_KEY, KEYTRUSTEE_SERVER_HKP_PORT_KEY, KEYTRUSTEE_SERVER_HKP_SSL_KEY, KEYTRUSTEE_SERVER_INSECURE_KEY};
    boolean hostUpdate = false;
    for (String hostUpdateCandidate : hostUpdateCandidates) {
      ConfigUpdate configUpdate = updateMap.get(hostUpdateCandidate);
      if (configUpdate.updateRequired()) {
        hostUpdate = true;
      }
    }

    if (hostUpdate) {
      String hkpScheme = "http";
      boolean hkpSecure = (Boolean) updateMap.get(KEYTRUSTEE_SERVER_HKP_SSL_KEY).getUpdate();
      if (hkpSecure) {
        hkpScheme = "https";
      }
      boolean insecureSsl = (Boolean) updateMap.get(KEYTRUSTEE_SERVER_INSECURE_KEY).getUpdate();
      String activeHost = (String) updateMap.get(KEYTRUSTEE_SERVER_ACTIVE_HOST_KEY).getUpdate();
      List<String> passiveHostList = (List<String>) updateMap.get(KEYTRUSTEE_SERVER_PASSIVE_HOST_KEY).getUpdate();
      int ktsPort = (Integer) updateMap.get(KEYTRUSTEE_SERVER_KTS_PORT_KEY).getUpdate();
      int hkpPort = (Integer) updateMap.get(KEYTRUSTEE_SERVER_HKP_PORT_KEY).getUpdate();
      Iterator<String> passiveHostIterator = passiveHostList.listIterator();
      URLConnector hkpConnector1 = new URLConnector(hkpScheme, activeHost, hkpPort, insecureSsl);
      // KTS is always queried over https; only the HKP connectors follow the hkpssl setting.
      URLConnector ktsConnector1 = new URLConnector("https", activeHost, ktsPort, insecureSsl);
      Connector.Response kts1Resp = null;
      try {
        kts1Resp = ktsConnector1.execQuery("/", "a=fingerprint", null);
      } catch (IOException e) {
        retVal = false;
        if (LOG.isErrorEnabled()) {
          LOG.error("Fingerprint lookup failed on a KTS server: " + e.getMessage());
        }
        // The IOException is logged and rethrown, so it reaches the caller of
        // updateClientConfiguration instead of only turning the result false.
        throw e;
      } catch (Exception e) {
        retVal = false;
        if (LOG.isErrorEnabled()) {
          LOG.error("Fingerprint lookup failed on a KTS server: " + e.getMessage());
        }
        // Without the active host's fingerprint there is nothing to compare with.
        return retVal;
      }
      while (passiveHostIterator.hasNext()) {
        String passiveHost = passiveHostIterator.next();
        // A passive entry equal to the active host is skipped, so a list holding only the active
        // host makes no comparisons.
        if (!activeHost.equals(passiveHost)) {
          URLConnector hkpConnector2 = new URLConnector(hkpScheme, passiveHost, hkpPort, insecureSsl);
          URLConnector ktsConnector2 = new URLConnector("https", passiveHost, ktsPort, insecureSsl);
          Connector.Response kts2Resp = null;
          try {
            kts2Resp = ktsConnector2.execQuery("/", "a=fingerprint", null);
          } catch (IOException e) {
            retVal = false;
            if (LOG.isErrorEnabled()) {
              LOG.error("Fingerprint lookup failed on a KTS server: " + e.getMessage());
            }
            throw e;
          } catch (Exception e) {
            retVal = false;
            if (LOG.isErrorEnabled()) {
              LOG.error("Fingerprint lookup failed on a KTS server: " + e.getMessage());
            }
            // This passive host has no fingerprint to compare; the next one is checked.
            continue;
          }
          String kts1Fingerprint = kts1Resp.getContent();
          String kts2Fingerprint = kts2Resp.getContent();
          // Fingerprints are compared ignoring case. A mismatch is logged and the loop goes on, so
          // every passive host is still checked.
          if (!kts1Fingerprint.equalsIgnoreCase(kts2Fingerprint)) {
            retVal = false;
            if (LOG.isWarnEnabled()) {
              LOG.warn(new StringBuilder()
                .append("Fingerprint on active host [")
                .append(activeHost)
                .append(" (")
                .append(kts1Fingerprint)
                .append(") ] does not equal ")
                .append("fingerprint on passive host [")
                .append(passiveHost)
                .append(" (")
                .append(kts2Fingerprint)
                .append(") ]")
                .toString());
            }
          }
          // The HKP lookup searches both hosts by the fingerprint the active KTS returned.
          String hkpQueryFragment = "op=get&options=mr&search=0x";
          String rawFingerprint = kts1Fingerprint.substring(kts1Fingerprint.indexOf("/") + 1);
          String hkpQuery = hkpQueryFragment + rawFingerprint;
          Connector.Response hkp1Resp = null;
          Connector.Response hkp2Resp = null;
          try {
            hkp1Resp = hkpConnector1.execQuery("/pks/lookup", hkpQuery, null);
            hkp2Resp = hkpConnector2.execQuery("/pks/lookup", hkpQuery, null);
          } catch (Exception e) {
            retVal = false;
            if (LOG.isErrorEnabled()) {
              LOG.error("Public key lookup failed on an HKP server: " + e.getMessage());
            }
            continue;
          }
          String hkp1PublicKeyBlock = hkp1Resp.getContent();
          String hkp2PublicKeyBlock = hkp2Resp.getContent();
          // The public key blocks are also compared ignoring case.
          if (!hkp1PublicKeyBlock.equalsIgnoreCase(hkp2PublicKeyBlock)) {
            retVal = false;
            if (LOG.isWarnEnabled()) {
              LOG.warn("Public key blocks on active and passive hosts do not match.");
            }
          }
        }
      }
    }
    return retVal;
  }

  private static URI[] splitUri(URI uri) throws URISyntaxException {
    String uriString = uri.toString();
    String[] uriStrings = uriString.split(",");
    URI[] uris = new URI[uriStrings.length];
    for (int i = 0; i < uriStrings.length; i++) {
      uris[i] = new URI(uriStrings[i]);
    }
    return uris;
  }

  private void setKeyTrusteeConfDirAndURL(URI uri) throws MalformedURLException {
    // The environment variable wins over the URI; in that case uris and keyTrusteeURL stay null.
    if (env.containsKey(KEYTRUSTEE_CONF_DIR_ENV_VAR)) {
      keyTrusteeConfDir = new File(env.get(KEYTRUSTEE_CONF_DIR_ENV_VAR));
    } else {
      Preconditions.checkNotNull(uri, "Null uri passed to constructor and no"
        + KEYTRUSTEE_CONF_DIR_ENV_VAR + " environment variable set.");
      try {
        // A comma-separated provider URI yields several entries; only the first sets the directory
        // and the URL.
        uris = splitUri(uri);
        // A URI string made only of commas splits into zero entries and fails here.
        Preconditions.checkState(uris.length > 0, "URI could not be processed: %s", uri);
        Path path = ProviderUtils.unnestUri(uris[0]);
        keyTrusteeConfDir = new File(path.toUri().toURL().getPath());
        keyTrusteeURL = path.toUri().toURL();
      } catch (URISyntaxException e) {
        throw new Error("URI could not be processed: " + uri);
      }
    }
  }

  private void moveDefaultConfigurationDir() throws IOException {
    // Only the exact default path triggers migration; a directory taken from the environment or
    // from a provider URI elsewhere skips it.
    if (keyTrusteeConfDir.getAbsolutePath().equals(DEFAULT_KEYTRUSTEE_CONF_DIR_VALUE)) {
      // Migration runs only when the current directory is missing or holds no bytes, so content
      // already there is never overwritten by the copy.
      if (emptyOrNonExistentDirectory(keyTrusteeConfDir)) {
        if (LOG.isInfoEnabled()) {
          LOG.info("KT configuration directory is empty and default.");
        }
        String parcelRoot = determineParcelPath();
        File oldParcel = new File(parcelRoot, DEFAULT_KEYTRUSTEE_55_PARCEL);
        if (oldParcel.exists() && oldParcel.isDirectory()) {
          if (LOG.isInfoEnabled()) {
            LOG.info("Found existing parcel at " + oldParcel.getAbsolutePath() + ".");
          }
          // The default directory is absolute, yet File still joins it under the parcel, for
          // example
          // /opt/cloudera/parcels/KEYTRUSTEE-5.5.0-1.cdh5.5.0.p0.215/var/lib/kms-keytrustee/keytrustee/.keytrustee.
          File oldConfigDir = new File(oldParcel, DEFAULT_KEYTRUSTEE_CONF_DIR_VALUE);
          if (oldConfigDir.exists() && oldConfigDir.isDirectory()) {
            if (LOG.isInfoEnabled()) {
              LOG.info("Found existing KT configuration directory at " + oldConfigDir.getAbsolutePath() + ".");
            }
            if (FileUtils.sizeOfDirectory(oldConfigDir) > 0) {
              if (LOG.isInfoEnabled()) {
                LOG.info("Existing KT configuration directory at " + oldConfigDir.getAbsolutePath() + " contains content.");
                LOG.info("Attempting copy of content from previous KT configuration directory ("
                  + oldConfigDir.getAbsolutePath()
                  + ") to current KT configuration directory at ("
                  + keyTrusteeConfDir
                  + ").");
              }
              try {
                // Only readable files and directories are copied, and file dates are kept.
                FileUtils.copyDirectory(oldConfigDir, keyTrusteeConfDir, CanReadFileFilter.CAN_READ, true);
              }
              catch (IOException e) {
                String errorMessage = "Failure during copy of previous configuration directory contents "
                        + "to new configuration directory. "
                        + "Please contact Cloudera support for assistance before proceeding to avoid key loss.";
                if (LOG.isErrorEnabled()) {
                  LOG.error(errorMessage, e);
                }
                // Rethrowing makes the constructor fail instead of carrying on with a partly
                // copied directory.
                throw new IOException(errorMessage, e);
              }
            } else {
              if (LOG.isWarnEnabled()) {
                LOG.warn("Existing KT configuration directory is empty.");
              }
            }
          } else {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Found no existing KT configuration directory at " + oldConfigDir.getAbsolutePath() + ".");
            }
          }
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Found no parcel at " + oldParcel.getAbsolutePath() + ".");
          }
        }
      } else {
        if (LOG.isInfoEnabled()) {
          LOG.info("Current configuration directory (" + keyTrusteeConfDir.getAbsolutePath() + ") is not empty.");
          LOG.info("Content in current configuration directory will not be overwritten.");
        }
      }
    } else {
      if (LOG.isInfoEnabled()) {
        LOG.info("Skipping configuration move.");
        LOG.info("Current configuration directory: " + keyTrusteeConfDir.getAbsolutePath());
      }
    }
  }

  private String determineParcelPath() {
    String parcelPath = DEFAULT_PARCEL_LOCATION;
    String parcelRoot = System.getProperty("cdh.parcel.root");
    if (LOG.isDebugEnabled()) {
      LOG.debug("CDH PARCEL ROOT: " + parcelRoot);
    }
    if (null != parcelRoot && !parcelRoot.isEmpty()) {
      parcelPath = parcelRoot;
    }
    return new File(parcelPath).getAbsolutePath();
  }

  private boolean emptyOrNonExistentDirectory(File directory) {
    boolean returnValue = false;
    long sizeOfDir = -1L;
    try {
      // sizeOfDirectory sums file lengths, so a directory that holds only zero-length files also
      // counts as empty.
      sizeOfDir = FileUtils.sizeOfDirectory(directory);
    } catch (IllegalArgumentException e) {
      // Thrown when the directory does not exist
      sizeOfDir = 0L;
    } finally {
      if (sizeOfDir == 0) {
        returnValue = true;
      }
    }
    return returnValue;
  }

  /*****************************************************************************
   *
   *                     Static Configuration Methods
   *
   *****************************************************************************/

  /**
   * Get key length for the current (or default) configuration.
   *
   * @return int key length.
   */
  public static int getKeyLength(Configuration conf, Environment env) {
    // The environment wins over configuration. A value that is present but not an integer throws
    // NumberFormatException instead of falling back to the default.
    int keyLength = ClientFactory.DEFAULT_KEY_LENGTH.getLen();
    if (env.containsKey(KEYTRUSTEE_SERVER_KEY_LENGTH_ENV_VAR)) {
      keyLength = Integer.parseInt(env.get(KEYTRUSTEE_SERVER_KEY_LENGTH_ENV_VAR));
    } else if (null != conf.get(KEYTRUSTEE_SERVER_KEY_LENGTH_KEY)) {
      keyLength = Integer.parseInt(conf.get(KEYTRUSTEE_SERVER_KEY_LENGTH_KEY));
    }
    return keyLength;
  }

  /**
   * Determine if connection pooling is enabled for the {@link TrusteeKeyProvider}.
   *
   * @param conf Hadoop configuration instance
   * @param env instance of {@link Environment}
   * @return boolean use connection pool
   */
  public static boolean isUseKeyTrusteeConnectionPool(Configuration conf, Environment env) {
    // Pooling is on by default. parseBoolean treats anything but "true" (in any case) as false, so
    // a value like "yes" turns pooling off.
    boolean useConnectionPool = true;
    if (env.containsKey(KEYTRUSTEE_CLIENT_USE_POOL_ENV_VAR)) {
      useConnectionPool = Boolean.parseBoolean(env.get(KEYTRUSTEE_CLIENT_USE_POOL_ENV_VAR));
    } else if (null != conf.get(KEYTRUSTEE_CLIENT_USE_POOL_KEY)) {
      useConnectionPool = Boolean.parseBoolean(conf.get(KEYTRUSTEE_CLIENT_USE_POOL_KEY));
    }
    return useConnectionPool;
  }

  /**
   * Determine if KeyTrustee client operations should use strong unique locking.
   *
   * @param conf Hadoop configuration instance
   * @param env instance of {@link Environment}
   * @return boolean use strong locking
   */
  public static boolean isStrongLocking(Configuration conf, Environment env) {
    boolean strongLocking = false;
    if (env.containsKey(KEYTRUSTEE_CLIENT_STRONG_LOCKING_ENV_VAR)) {
      strongLocking = Boolean.parseBoolean(env.get(KEYTRUSTEE_CLIENT_STRONG_LOCKING_ENV_VAR));
    } else if (null != conf.get(KEYTRUSTEE_CLIENT_STRONG_LOCKING_KEY)) {
      strongLocking = Boolean.parseBoolean(conf.get(KEYTRUSTEE_CLIENT_STRONG_LOCKING_KEY));
    }
    return strongLocking;
  }

  /**
   * Get the {@literal insecure} configuration value.
   *
   * @return boolean indicating whether any certificate is acceptable for SSL
   */
  public static boolean isSslInsecure(Configuration conf, Environment env) {
    boolean insecure = false;
    if (env.containsKey(KEYTRUSTEE_SERVER_INSECURE_ENV_VAR)) {
      insecure = Boolean.parseBoolean(env.get(KEYTRUSTEE_SERVER_INSECURE_ENV_VAR));
    } else {
      // parseBoolean(null) is false, so a missing key leaves certificate checks on.
      insecure = Boolean.parseBoolean(conf.get(KEYTRUSTEE_SERVER_INSECURE_KEY));
    }
    return insecure;
  }

  /**
   * Get the {@literal roundrobin} configuration value.
   *
   * @return boolean indicating whether load balancing should be enabled.
   */
  public static boolean isRoundRobin(Configuration conf, Environment env) {
    boolean roundRobin = false;
    if (env.containsKey(KEYTRUSTEE_SERVER_ROUND_ROBIN_ENV_VAR)) {
      roundRobin = Boolean.parseBoolean(env.get(KEYTRUSTEE_SERVER_ROUND_ROBIN_ENV_VAR));
    } else {
      // A missing key gives false.
      roundRobin = Boolean.parseBoolean(conf.get(KEYTRUSTEE_SERVER_ROUND_ROBIN_KEY));
    }
    return roundRobin;
  }

  /**
   * Get the HKP port specified in {@literal kts-site.xml}.
   *
   * @return Integer HKP port
   */
  public static Integer getHkpPort(Configuration conf, Environment env) {
    Integer hkpPort = null;
    try {
      if (env.containsKey(KEYTRUSTEE_SERVER_HKP_PORT_ENV_VAR)) {
        hkpPort = Integer.parseInt(env.get(KEYTRUSTEE_SERVER_HKP_PORT_ENV_VAR));
      } else {
        // parseInt(null) also throws NumberFormatException, so a missing key gives null just as a
        // bad value does.
        hkpPort = Integer.parseInt(conf.get(KEYTRUSTEE_SERVER_HKP_PORT_KEY));
      }
    } catch (NumberFormatException e) {
      hkpPort = null;
    }
    return hkpPort;
  }

  /**
   * Get the KTS port specified in {@literal kts-site.xml}.
   *
   * @return Integer KTS port
   */
  public static Integer getKtsPort(Configuration conf, Environment env) {
    Integer ktsPort = null;
    try {
      if (env.containsKey(KEYTRUSTEE_SERVER_KTS_PORT_ENV_VAR)) {
        ktsPort = Integer.parseInt(env.get(KEYTRUSTEE_SERVER_KTS_PORT_ENV_VAR));
      } else {
        // Same rules as the HKP port: a missing or non-numeric value gives null.
        ktsPort = Integer.parseInt(conf.get(KEYTRUSTEE_SERVER_KTS_PORT_KEY));
      }
    } catch (NumberFormatException e) {
      ktsPort = null;
    }
    return ktsPort;
  }

  /**
   * Get the HKP SSL setting. This is different from the
   * other similar methods as it will return null or
   * the boolean value of the setting from configuration
   * (hkpssl). This is due to ambiguity of an intentional
   * vs. unintentional false setting for
   * {@literal cloudera.trustee.keyprovider.hkpssl}.
   *
   * @return boolean indicating whether HKP port is over SSL
   */
  public static Boolean isHkpSsl(Configuration conf, Environment env) {
    // Three states: null means unset, which an empty string also counts as. This lets callers tell
    // an unset value from an explicit false.
    Boolean hkpSsl = null;
    if (env.containsKey(KEYTRUSTEE_SERVER_HKP_SSL_ENV_VAR)) {
      hkpSsl = Boolean.parseBoolean(env.get(KEYTRUSTEE_SERVER_HKP_SSL_ENV_VAR));
    } else {
      String hkpSslString = conf.get(KEYTRUSTEE_SERVER_HKP_SSL_KEY);
      if (null != hkpSslString && !hkpSslString.equals("")) {
        hkpSsl = Boolean.parseBoolean(hkpSslString);
      } else {
        hkpSsl = null;
      }
    }
    return hkpSsl;
  }

  /**
   * Get the master hostname for the specified configuration
   * or environment settings.
   *
   * @param conf Hadoop configuration instance
   * @param env instance of {@link Environment}
   * @return String master hostname
   */
    public static String getMasterHostname(Configuration conf, Environment env) {
      String hostname = null;
      // An environment variable that is present wins even when its value is empty.
      if (env.containsKey(KEYTRUSTEE_SERVER_ACTIVE_HOST_ENV_VAR)) {
        hostname = env.get(KEYTRUSTEE_SERVER_ACTIVE_HOST_ENV_VAR);
      } else {
        hostname = conf.get(KEYTRUSTEE_SERVER_ACTIVE_HOST_KEY);
      }
      return hostname;
    }

  /**
   * Get the hostname(s) for the specified configuration
   * or environment settings, with the master hostname first.
   *
   * @param conf Hadoop configuration instance
   * @param env instance of {@link Environment}
   * @return List of hostnames, or null if no master hostname is set
   */
  public static List<String> getHostnames(Configuration conf, Environment env) {
    List<String> hostnames = null;
    String masterHostname = null;
    if (env.containsKey(KEYTRUSTEE_SERVER_ACTIVE_HOST_ENV_VAR)) {
      masterHostname = env.get(KEYTRUSTEE_SERVER_ACTIVE_HOST_ENV_VAR);
    } else {
      masterHostname = conf.get(KEYTRUSTEE_SERVER_ACTIVE_HOST_KEY);
    }

    // A missing or empty master leaves the result null, and the passive hosts are then not read.
    if (null != masterHostname && !masterHostname.equals("")) {
      String passiveHostValue = null;
      if (env.containsKey(KEYTRUSTEE_SERVER_PASSIVE_HOST_ENV_VAR)) {
        passiveHostValue = env.get(KEYTRUSTEE_SERVER_PASSIVE_HOST_ENV_VAR);
      } else {
        passiveHostValue = conf.get(KEYTRUSTEE_SERVER_PASSIVE_HOST_KEY);
      }
      // Arrays.asList returns a fixed-size list, so callers cannot add or remove hosts.
      hostnames = Arrays.asList(
        rationalizeHostnames(
          passiveHostValue,
          masterHostname
        )
      );
    } else {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Master hostname is empty in configuration. Ignoring passive hostname(s) lacking validation criteria.");
      }
    }
    return hostnames;
  }

  /**
   * Returns the hosts with the master first. With master "a": passive "b,a,c" gives [a, b, c];
   * passive "b,c" gives [a, b, c]; a null or empty passive value gives [a]. Split does not trim,
   * so "b, a" keeps " a", which does not match "a", and the result is [a, b, " a"].
   */
  static String[] rationalizeHostnames(String passiveHostValue, String hostname) {
    // Convert single string to array
    String[] hostnames = null;
    if (null != passiveHostValue && !passiveHostValue.equals("")) {
      hostnames = passiveHostValue.split(",");
      boolean contained = false;
      int containedIndex = 0;
      // ID master hostname
      for (int i = 0; i < hostnames.length; i++) {
        // Matching ignores case.
        if (hostnames[i].equalsIgnoreCase(hostname)) {
          contained = true;
          containedIndex = i;
        }
      }
      if (!contained) {
        // Add it as the head of the list
        List<String> hostList = new ArrayList<String>(Arrays.asList(hostnames));
        hostList.add(0, hostname);
        hostnames = hostList.toArray(new String[hostList.size()]);
      } else {
        // Move it to the head of the list
        if (containedIndex != 0) {
          List<String> hostList = new ArrayList<String>(Arrays.asList(hostnames));
          hostList.remove(containedIndex);
          hostList.add(0, hostname);
          hostnames = hostList.toArray(new String[hostList.size()]);
        }
      }
    } else {
      // Assume singular hostname if only one is specified
      hostnames = new String[1];
      hostnames[0] = hostname;
    }
    return hostnames;
  }

  /**
   * Get the maximum number of objects in the
   * pool that may be idle at any one time.
   *
   * @param conf Hadoop configuration instance
   * @return int max idle objects
   */
  public static int getMaxIdle(Configuration conf, Environment env) {
    return getIntValueFromConfigOrEnv(
      conf,
      env,
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_CLIENT_POOL_MAX_IDLE_KEY,
      KEYTRUSTEE_CLIENT_POOL_MAX_IDLE_ENV_VAR,
      5
    );
  }

  /**
   * Get the minimum number of objects in the
   * pool that may be idle at any one time.
   *
   * @param conf Hadoop configuration instance
   * @return int min idle objects
   */
  public static int getMinIdle(Configuration conf, Environment env) {
    return getIntValueFromConfigOrEnv(
      conf,
      env,
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_CLIENT_POOL_MIN_IDLE_KEY,
      KEYTRUSTEE_CLIENT_POOL_MIN_IDLE_ENV_VAR,
      2
    );
  }

  /**
   * Get the maximum number of objects in the pool.
   *
   * @param conf Hadoop configuration instance
   * @param env instance of {@link Environment}
   * @return int max total objects
   */
  public static int getMaxTotal(Configuration conf, Environment env) {
    return getIntValueFromConfigOrEnv(
      conf,
      env,
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_CLIENT_POOL_MAX_SIZE_KEY,
      KEYTRUSTEE_CLIENT_POOL_MAX_SIZE_ENV_VAR,
      10
    );
  }

  /**
   * Get the maximum duration in seconds clients may borrow
   * a connection without pool considering it to be abandoned.
   *
   * @param conf Hadoop configuration instance
   * @param env instance of {@link Environment}
   * @return int timeout interval in seconds
   */
  public static int getAbandonedTimeout(Configuration conf, Environment env) {
    return getIntValueFromConfigOrEnv(
      conf,
      env,
      TrusteeKeyProviderConfiguration.KEYTRUSTEE_CLIENT_POOL_ABANDONED_TIMEOUT_KEY,
      KEYTRUSTEE_CLIENT_POOL_ABANDONED_TIMEOUT_ENV_VAR,
      180
    );
  }

  /**
   * Get the timeout duration in milliseconds used when
   * requesting data from an instance of
   * {@link java.net.URLConnection#getInputStream()}.
   *
   * @param conf instance of {@link Configuration}
   * @param env instance of {@link Environment}
   * @return int timeout duration in milliseconds
   */
  public static int getHttpReadConnectionTimeout(Configuration conf, Environment env) {
    // 120000 ms is two minutes.
    return getIntValueFromConfigOrEnv(
      conf,
      env,
      KEYTRUSTEE_CLIENT_READ_CONNECTION_TIMEOUT_KEY,
      KEYTRUSTEE_CLIENT_READ_CONNECTION_TIMEOUT_ENV_VAR,
      120000
    );
  }

  private static int getIntValueFromConfigOrEnv(Configuration conf, Environment env, String confKeyName, String envKeyName, int defaultValue) {
    int retVal = defaultValue;
    // Shared by the pool and timeout getters: environment first, then configuration, then the
    // default. A value that is present but not an integer throws NumberFormatException.
    if (env.containsKey(envKeyName)) {
      retVal = Integer.parseInt(env.get(envKeyName));
    } else if (null != conf.get(confKeyName)) {
      retVal = Integer.parseInt(conf.get(confKeyName));
    }
    return retVal;
  }

  private static String getStringValueFromConfigOrEnv(Configuration conf, Environment env, String confKeyName, String envKeyName, String defaultValue) {
    if (env.containsKey(envKeyName)) {
      return env.get(envKeyName);
    }
    return conf.get(confKeyName, defaultValue);
  }

  /**
   * Container class for server information required to register
   * a {@link TrusteeKeyProvider} client.
   */
  public final class Register {
    /**
     * Inner class, so it needs an enclosing instance. Fields stay null or false until invoke()
     * fills them from the given conf and env.
     */
    private Configuration conf;
    private Environment env;
    private String hostname;
    private String[] hostnames;
    private String certPath;
    private String protocol;
    private String org;
    private String auth;
    private boolean insecure;
    private boolean tokenSync;
    private boolean roundRobin;
    private Integer hkpPort;
    private Integer ktsPort;
    private Boolean hkpSsl;
    private boolean failed = false;

    /**
     * Create a new {@link Register} instance.
     *
     * @param conf Hadoop configuration instance
     * @param env instance of {@link Environment}
     */
    public Register(
      Configuration conf,
      Environment env) {
      this.conf = conf;
      this.env = env;
    }

    public String getHostname() {
      return hostname;
    }

    public String[] getHostnames() {
      return hostnames;
    }

    public String getCertPath() {
      return certPath;
    }

    public String getProtocol() {
      return protocol;
    }

    public String getOrg() {
      return org;
    }

    public String getAuth() {
      return auth;
    }

    public boolean isInsecure() {
      return insecure;
    }

    public boolean isTokenSync() {
      return tokenSync;
    }

    public boolean isRoundRobin() {
      return roundRobin;
    }

    public Integer getHkpPort() {
      return hkpPort;
    }

    public Integer getKtsPort() {
      return ktsPort;
    }

    public Boolean getHkpSsl() {
      return hkpSsl;
    }

    /**
     * Compose the information needed for the {@link TrusteeKeyProvider}
     * registration call. Uses values obtained from the {@link Environment}
     * to override any configuration settings.
     *
     * @return this {@link Register} instance
     */
    public Register invoke() {
      // The hostname must be set before rationalizeHostnames, which places it at the head of
      // hostnames.
      if (env.containsKey(KEYTRUSTEE_SERVER_ACTIVE_HOST_ENV_VAR)) {
        hostname = env.get(KEYTRUSTEE_SERVER_ACTIVE_HOST_ENV_VAR);
      } else {
        hostname = conf.get(KEYTRUSTEE_SERVER_ACTIVE_HOST_KEY);
      }
      String passiveHostValue = null;
      if (env.containsKey(KEYTRUSTEE_SERVER_PASSIVE_HOST_ENV_VAR)) {
        passiveHostValue = env.get(KEYTRUSTEE_SERVER_PASSIVE_HOST_ENV_VAR);
      } else {
        passiveHostValue = conf.get(KEYTRUSTEE_SERVER_PASSIVE_HOST_KEY);
      }
      rationalizeHostnames(passiveHostValue);

      if (env.containsKey(KEYTRUSTEE_SERVER_CERT_FILE_ENV_VAR)) {
        certPath = env.get(KEYTRUSTEE_SERVER_CERT_FILE_ENV_VAR);
      } else {
        certPath = conf.get(KEYTRUSTEE_SERVER_CERT_FILE_KEY);
        // An empty certificate path from configuration becomes null, while a value from the
        // environment is kept as given.
        if (null != certPath && certPath.equals("")) {
          certPath = null;
        }
      }

      if (env.containsKey(KEYTRUSTEE_SERVER_PROTOCOL_ENV_VAR)) {
        protocol = env.get(KEYTRUSTEE_SERVER_PROTOCOL_ENV_VAR);
      } else {
        protocol = conf.get(KEYTRUSTEE_SERVER_PROTOCOL_KEY);
        // json-encrypt is the default only on the configuration path; an empty environment value
        // is kept.
        if (null == protocol || protocol.equals("")) {
          protocol = "json-encrypt";
        }
      }

      if (env.containsKey(KEYTRUSTEE_SERVER_ORG_ENV_VAR)) {
        org = env.get(KEYTRUSTEE_SERVER_ORG_ENV_VAR);
      } else {
        org = conf.get(KEYTRUSTEE_SERVER_ORG_KEY);
      }

      if (env.containsKey(KEYTRUSTEE_SERVER_AUTH_ENV_VAR)) {
        auth = env.get(KEYTRUSTEE_SERVER_AUTH_ENV_VAR);
      } else {
        auth = conf.get(KEYTRUSTEE_SERVER_AUTH_KEY);
      }

      if (env.containsKey(KEYTRUSTEE_SERVER_INSECURE_ENV_VAR)) {
        insecure = Boolean.parseBoolean(env.get(KEYTRUSTEE_SERVER_INSECURE_ENV_VAR));
      } else {
        insecure = Boolean.parseBoolean(conf.get(KEYTRUSTEE_SERVER_INSECURE_KEY));
      }

      if (env.containsKey(KEYTRUSTEE_SERVER_TOKEN_SYNC_ENV_VAR)) {
        tokenSync = Boolean.parseBoolean(env.get(KEYTRUSTEE_SERVER_TOKEN_SYNC_ENV_VAR));
      } else {
        tokenSync = Boolean.parseBoolean(conf.get(KEYTRUSTEE_SERVER_TOKEN_SYNC_KEY));
      }

      if (env.containsKey(KEYTRUSTEE_SERVER_ROUND_ROBIN_ENV_VAR)) {
        roundRobin = Boolean.parseBoolean(env.get(KEYTRUSTEE_SERVER_ROUND_ROBIN_ENV_VAR));
      } else {
        roundRobin = Boolean.parseBoolean(conf.get(KEYTRUSTEE_SERVER_ROUND_ROBIN_KEY));
      }

      try {
        if (env.containsKey(KEYTRUSTEE_SERVER_HKP_PORT_ENV_VAR)) {
          hkpPort = Integer.parseInt(env.get(KEYTRUSTEE_SERVER_HKP_PORT_ENV_VAR));
        } else {
          hkpPort = Integer.parseInt(conf.get(KEYTRUSTEE_SERVER_HKP_PORT_KEY));
        }
      } catch (NumberFormatException e) {
        // A missing or non-numeric port becomes null, which the warning below treats as left to
        // negotiation with the server.
        hkpPort = null;
        if (LOG.isDebugEnabled()) {
          LOG.debug(e);
        }
        if (LOG.isWarnEnabled()) {
          LOG.warn("Could not find and/or parse HKP port in configuration. Setting hkpPort to null. Expect auto-negotiation with server.");
        }
      }

      try {
        if (env.containsKey(KEYTRUSTEE_SERVER_KTS_PORT_ENV_VAR)) {
          ktsPort = Integer.parseInt(env.get(KEYTRUSTEE_SERVER_KTS_PORT_ENV_VAR));
        } else {
          ktsPort = Integer.parseInt(conf.get(KEYTRUSTEE_SERVER_KTS_PORT_KEY));
        }
      } catch (NumberFormatException e) {
        ktsPort = null;
        if (LOG.isDebugEnabled()) {
          LOG.debug(e);
        }
        if (LOG.isWarnEnabled()) {
          LOG.warn("Could not find and/or parse KTS port in configuration. Setting ktsPort to null. Expect auto-negotiation with server.");
        }
      }

      // Null when neither the environment nor the configuration sets it.
      hkpSsl = TrusteeKeyProviderConfiguration.isHkpSsl(conf, env);
      if (null == hkpSsl) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("Could not find HKP SSL setting in configuration. Setting hkpSsl to null. Expect auto-negotiation with server.");
        }
      }
      return this;
    }

    private String getFromEnvironmentOrConfiguration(String environmentVariable, String configKey) {
      if (env.containsKey(environmentVariable)) {
        return env.get(environmentVariable);
      }
      return conf.get(configKey);
    }

    private void rationalizeHostnames(String passiveHostValue) {
      hostnames = TrusteeKeyProviderConfiguration.rationalizeHostnames(passiveHostValue, hostname);
    }

    /**
     * Verify that this object contains all required information.
     *
     * @throws IOException if the hostname, org or auth setting is not set,
     *                     or evaluates to {@code null} or an empty {@link String}.
     */
    public void invariant() throws IOException {
      // Resetting makes each call report only the current state. All missing settings are gathered
      // into one message before the throw.
      failed = false;
      String message = "TrusteeKeyProvider registration aborted: \n";
      if (empty(hostname)) {
        message = fail(message, KEYTRUSTEE_SERVER_ACTIVE_HOST_ENV_VAR, KEYTRUSTEE_SERVER_ACTIVE_HOST_KEY);
      }
      // A missing certificate path only warns; hostname, org and auth are required.
      if (empty(certPath)) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("No KeyTrustee key provider certPath specified. Using JVM default trust store.");
        }
      }
      if (empty(org)) {
        message = fail(message, KEYTRUSTEE_SERVER_ORG_ENV_VAR, KEYTRUSTEE_SERVER_ORG_KEY);
      }
      if (empty(auth)) {
        message = fail(message, KEYTRUSTEE_SERVER_AUTH_ENV_VAR, KEYTRUSTEE_SERVER_AUTH_KEY);
      }

      if (failed) {
        throw new IOException(message);
      }
    }

    /**
     * Null and "" both count as empty.
     */
    private boolean empty(String candidate) {
      if (null != candidate && !candidate.equals("")) {
        return false;
      } else {
        return true;
      }
    }

    private String fail(String currentMessage, String envVar, String confKey) {
      failed = true;
      String message = currentMessage + "Set " + envVar + " environment variable OR " + confKey + " key in Hadoop KMS configuration file. \n";
      return message;
    }
  }
}
