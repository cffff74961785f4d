package com.wellerix.keytrustee.util;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the configuration for the HSM key provider. This is used to access the various environment and
 * configuration values.
 */
public class HSMKeyProviderConfiguration {
  // Trying to use the KMS Configuration files
  private static final String CONFIG_FILE = "kms-site.xml";
  private static final String KTS_ACLS_XML = "kms-acls.xml";

  // Various Configurations values
  private static final String HSMPASSWORD = "cloudera.hsmkp.hsm.password";
  private static final String HSMPASSWORD_ENV = "HSM_PASSWORD";

  private static final String KEYSTORE_PASSWORD = "cloudera.hsmkp.keystore.password";
  private static final String KEYSTORE_PASSWORD_ENV = "KEYSTORE_PASSWORD";

  private static final String HSM_SLOT = "cloudera.hsmkp.hsm.slot";
  private static final String HSM_SLOT_ENV = "HSM_LUNA_SLOT";

  private static final String HSM_THALES_CLIENT_DIR = "cloudera.hsmkp.hsm.thales.client_dir";
  private static final String HSM_THALES_CLIENT_DIR_ENV = "HSM_THALES_CLIENT_DIR";

  private static final String HSM_THALES_DATA_DIR = "cloudera.hsmkp.hsm.thales.kmdata.local";
  private static final String HSM_THALES_DATA_DIR_ENV = "HSM_THALES_KMDATA_LOCAL";

  private static final String HSM_THALES_PROTECT = "cloudera.hsmkp.hsm.thales.protect";
  private static final String HSM_THALES_PROTECT_ENV = "HSM_THALES_PROTECT";

  private static final String HSMPROVIDER = "cloudera.hsmkp.hsm.provider";
  private static final String HSMPROVIDER_ENV = "HSM_PROVIDER";

  private static final String NOHSM = "cloudera.hsmkp.nohsm";
  private static final String NOHSM_ENV = "NOHSM";

  private static final String INITIATEMIGRATION = "cloudera.hsmkp.initiatemigration";
  private static final String INITIATEMIGRATION_ENV = "HSM_INITIATE_MIGRATION";

  private static final String KTKMS_CONFIG_DIR = "cloudera.hsmkp.ktkms.config.dir";
  private static final String KTKMS_CONFIG_DIR_ENV = "HSM_KTKMS_CONFIG_DIR";

  private static final String HSM_USERNAME_ENV = "HSM_USERNAME";
  private static final String HSM_USERNAME = "cloudera.hsmkp.hsm.username";

  private static final String HSM_PASSWORD_CALLBACK_ENV = "HSM_PASSWORD_CALLBACK";
  private static final String HSM_PASSWORD_CALLBACK = "cloudera.hsmkp.hsm.passwordcallback";

  private static final String KEYSTORE_PASSWORD_CALLBACK_ENV = "KEYSTORE_PASSWORD_CALLBACK";
  private static final String KEYSTORE_PASSWORD_CALLBACK = "cloudera.hsmkp.keystore.passwordcallback";

  private static final String CONNECTION_URL =
      "cloudera.hsmkp.metastore.connectionurl";
  private static final String CONNECTION_URL_ENV =
      "CONNECTION_URL";

  private static final String CONNECTION_DRIVER =
      "cloudera.hsmkp.metastore.connectiondriver";
  private static final String CONNECTION_DRIVER_ENV =
      "CONNECTION_DRIVER";

  private static final String MAPPING =
      "cloudera.hsmkp.metastore.mapping";

  private static final String DB_PASSWD =
      "cloudera.hsmkp.metastore.passwordcallback";
  private static final String DB_PASSWD_ENV =
      "PGPASSWORD";
  private static final String DB_PASSWD_PLAIN =
      "cloudera.hsmkp.metastore.passwd";
  private static final String DB_USER =
      "cloudera.hsmkp.metastore.user";
  private static final String DB_PORT =
      "cloudera.hsmkp.metastore.port";
  private static final String DB_PORT_ENV = "PGPORT";

  private static final String DB_USER_ENV =
      "PGUSER";
  private static final String MAPPING_ENV =
          "MAPPING";

  public static final String HSMKP_DATA_DIR =
          "cloudera.hsmkp.data_dir";
  public static final String HSMKP_DATA_DIR_ENV =
      "HSMKP_DATA_DIR";

  private static final Logger LOG = LoggerFactory.getLogger(HSMKeyProviderConfiguration.class);

  public static final String HSM_THALES_CLIENT_DIR_DEFAULT = "/opt/nfast";
  public static final String HSM_THALES_RELATIVE_DATA_DIR_DEFAULT = "kmdata/local";
  public static final String HSM_THALES_DATA_DIR_DEFAULT = HSM_THALES_CLIENT_DIR_DEFAULT + "/" + HSM_THALES_RELATIVE_DATA_DIR_DEFAULT;
  public static final String HSM_THALES_PROTECT_DEFAULT = "cardset";
  public static final String HSMKP_DATA_DIR_DEFAULT = "/var/lib/hsmkp";

  public static final String CONNECTION_URL_DEFAULT =
      "jdbc:postgresql://localhost:27606/ckms";
  public static final String CONNECTION_DRIVER_DEFAULT =
      "org.postgresql.Driver";
  public static final String MAPPING_DEFAULT =
      "postgresql";
  public static final String DB_USER_DEFAULT =
      "keytrustee";

  public static final String DB_PASSWORD_DEFAULT = "";


  public static final String DEFAULT_PORT = "27606";

  private static final String MESSAGE_PORT_ENV = "MSG_PORT";

  private static final String DEFAULT_MESSAGE_PORT = "65111";
  private static final String MESSAGE_PORT = "cloudera.hsmkp.message.port";

  private Environment env;
  private Configuration conf;
  private URI[] uris;
  private DepositGroupConfiguration depositGroupConfiguration;
  private TLSConfiguration tlsConfiguration;

  public final static String ACL_CONFIG_PREFIX = "keytrustee.kms.";

  /**
   * Builds a Configuration from the named resources. When the system property kms.config.dir is
   * set, each resource is read as a file from that directory; otherwise each name is looked up on
   * the classpath.
   */
  static Configuration getConfiguration(boolean loadHadoopDefaults, String... resources) {
    Configuration conf = new Configuration(loadHadoopDefaults);
    String confDir = System.getProperty("kms.config.dir");
    if (LOG.isDebugEnabled()) {
      LOG.debug("Will load the properties from the directory " + confDir);
    }
    if (confDir != null) {
      try {
        if (!confDir.startsWith("/")) {
          throw new RuntimeException(
                  "System property 'kms.config.dir' must be" +
                          " an absolute path: " + confDir);
        }
        if (!confDir.endsWith("/")) {
          confDir = confDir + "/";
        }
        for (String resource : resources) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Loading from file : " + resource);
          }
          conf.addResource(new URL("file://" + confDir + resource));
          System.err.println(confDir);
        }
      } catch (MalformedURLException ex) {
        throw new RuntimeException(ex);
      }
    }
    else {
      for (String resource : resources) {
        conf.addResource(resource);
      }
    }
    return conf;
  }


  /**
   * Read the HSM configurations.
   * @return the conf with the configuration from the appropriate files.
   */
  private static Configuration getHSMConfigs() {
    // Hadoop defaults are loaded here, unlike the ACL configuration.
    return getConfiguration(true, CONFIG_FILE);
  }

  /**
   * Read the ACLs configuration.
   * @return the conf with the configuration from the appropriate ACL file
   */
  static public Configuration getACLsConf() {
    // Hadoop defaults are not loaded, so this holds only the entries from kms-acls.xml.
    return getConfiguration(false, KTS_ACLS_XML);
  }

  /**
   * Constructor. Takes environment variable map and a configuration.
   * @param env the map of environment variables
   * @param uri the provider URI, possibly a comma-separated list of URIs
   * @param conf a configuration object storing additional configuration parameters
   */
  public HSMKeyProviderConfiguration(Environment env, URI uri, Configuration conf) {
    // A null env is replaced by a new Environment, so the getters can call env methods without
    // null checks.
    if(null == env) {
      this.env = new Environment();
    } else {
      this.env = env;
    }
    Preconditions.checkNotNull(conf, "Null configuration passed to constructor.");
    // The caller's configuration is copied, so adding kms-site.xml below does not change the
    // caller's object.
    this.conf = new Configuration(conf);
    this.conf.addResource(getHSMConfigs());
    depositGroupConfiguration = new DepositGroupConfiguration(env, conf);
    tlsConfiguration = new TLSConfiguration(env, conf);

    // uris stays null when no URI is given or one part fails to parse, so getSpecifiedProviderURIs
    // may return null.
    uris = null;
    if (null != uri) {
      try {
        uris = splitUri(uri);
      } catch (URISyntaxException e) {
        LOG.error("Could not split URI [{}]", uri, e);
      }
    }
  }

  /**
   * May return null. See the constructor.
   */
  public URI[] getSpecifiedProviderURIs() {
    return uris;
  }

  public DepositGroupConfiguration getDepositGroupConfiguration() {
    return depositGroupConfiguration;
  }

  public TLSConfiguration getTlsConfiguration() {
    return tlsConfiguration;
  }

  /**
   * Get HSM Provider Type
   * @return String containing HSM provider type
   */
  public String getHSMProvider() {
    return Value(this.conf, this.env, HSMPROVIDER_ENV, HSMPROVIDER);
  }

  /**
   * Get a value from either the specified environment or configuration.
   * If both configuration and environment are specified for a variable,
   * environment takes precedence.
   * @param conf Configuration object
   * @param env Environment variable Map object
   * @param envValue Name of environment variable
   * @param configValue Name of configuration value sought
   * @return String value sought. null if not found
   */
  public static String Value(Configuration conf, Environment env, String envValue, String configValue) {
    // Once env contains the variable name, the configuration is not consulted at all, whatever the
    // env value is.
    String value = null;
    if (env.containsKey(envValue)) {
      value = env.get(envValue);
    } else {
      value = conf.get(configValue);
    }
    return value;
  }

  /**
   * Method to get the slot number.
   * @return int indicating the slot number.
   */
  public int getSlot(){
    try {
      // A missing slot also fails here, since Integer.parseInt(null) throws NumberFormatException.
      // The exception is logged and rethrown to the caller.
      int slot = Integer.parseInt(Value(this.conf, this.env, HSM_SLOT_ENV, HSM_SLOT));
      return slot;
    } catch (NumberFormatException nfe) {
      LOG.warn("Slot number incorrect.", nfe);
      throw nfe;
    }
  }

  /**
   * Method to get the username used by HSM for crypto operations.
   * @return String containing username
   */
  public String getUsername() {
    return Value(this.conf,this.env, HSM_USERNAME_ENV, HSM_USERNAME);
  }

  /**
   * Method to get the path to Thales nfast client dir.
   * @return String consisting of the Thales client dir
   */
  public String getThalesClientDir() {
    String clientDir = Value(this.conf, this.env, HSM_THALES_CLIENT_DIR_ENV, HSM_THALES_CLIENT_DIR);
    if (clientDir == null) {
      if (LOG.isDebugEnabled())
        LOG.debug("No Thales Client Dir set. Will use default : " + HSM_THALES_CLIENT_DIR_DEFAULT);
      clientDir = HSM_THALES_CLIENT_DIR_DEFAULT;
    }
    return clientDir;
  }

  /**
   * Method to get the path to Thales nfast data dir.
   * @return String consisting of the Thales data dir
   */
  public String getThalesDataDir() {
    // An explicit setting is returned as is. When it is unset, the result is "kmdata/local" in the
    // Thales client dir, "/opt/nfast/kmdata/local" by default.
    String dataDir = Value(this.conf, this.env, HSM_THALES_DATA_DIR_ENV, HSM_THALES_DATA_DIR);
    if (dataDir==null) {
      String clientDir = getThalesClientDir();
      if (null != clientDir) {
        dataDir = clientDir + "/" + HSM_THALES_RELATIVE_DATA_DIR_DEFAULT;
        LOG.debug("No Thales Data Dir set. Will use default relative to Client Dir : " + dataDir);
      } else {
        dataDir = HSM_THALES_DATA_DIR_DEFAULT;
        LOG.debug("No Thales Data Dir set. Will use default : " + dataDir);
      }
    }
    return dataDir;
  }

  /**
   * Method to get path to local HSM Key Provider data.
   * Note that this is specific to HsmKP, and not Thales or Luna.
   */
  public String getLocalDataDir() {
    String dataDir = Value(this.conf, this.env, HSMKP_DATA_DIR_ENV, HSMKP_DATA_DIR);
    if(dataDir==null) {
      dataDir = HSMKP_DATA_DIR_DEFAULT;
      LOG.debug("No local HSMKP Data Dir set. Will use default : " + HSMKP_DATA_DIR_DEFAULT);
    }
    return dataDir;
  }

  /**
   * Method to get path to Thales nfast protect property.
   * @return String consisting of the Thales protect property
   */
  public String getThalesProtectProperty() {
    String thalesProtect = Value(this.conf, this.env, HSM_THALES_PROTECT_ENV, HSM_THALES_PROTECT);
    if (thalesProtect == null) {
      LOG.debug("No Thales protect property set. Will use default : " + HSM_THALES_PROTECT_DEFAULT);
      thalesProtect = HSM_THALES_PROTECT_DEFAULT;
    }
    return thalesProtect;
  }

  /**
   * Method to get HSM password.
   * @return String consisting of the password.
   */
  public String getHSMPassword() {
    // The presence of a callback setting decides the source of the password. Without it, the plain
    // password value is returned, and that may be null.
    String passwordCallback = Value(this.conf, this.env, HSM_PASSWORD_CALLBACK_ENV, HSM_PASSWORD_CALLBACK);
    if (null == passwordCallback) {
      if (LOG.isDebugEnabled())
        LOG.debug("No callback. Will use the password if available.");
      return Value(this.conf, this.env, HSMPASSWORD_ENV, HSMPASSWORD);
    }
    String password = null;
    try {
      // Configuration.getPassword consults configured credential providers before the plain config
      // entry; with neither, the callback value (from the environment) is the password. On
      // IOException the stack trace is printed and null is returned.
      char[] credential = conf.getPassword(HSM_PASSWORD_CALLBACK);
      password = (null == credential) ? passwordCallback : new String(credential);
    } catch (IOException e) {
        e.printStackTrace();
    }
    return password;
  }

  /**
   * Method to get password.
   * @return String consisting of the password.
   */
  public String getPassword() {
    // Same lookup order as getHSMPassword, but with the keystore keys.
    String passwordCallback = Value(this.conf, this.env, KEYSTORE_PASSWORD_CALLBACK_ENV, KEYSTORE_PASSWORD_CALLBACK);
    if (null == passwordCallback) {
      LOG.debug("No callback. Will use the password if available.");
      return Value(this.conf, this.env, KEYSTORE_PASSWORD_ENV, KEYSTORE_PASSWORD);
    }
    String password = null;
    try {
      char[] credential = conf.getPassword(KEYSTORE_PASSWORD_CALLBACK);
      password = (null == credential) ? passwordCallback : new String(credential);
    } catch (IOException e) {
      e.printStackTrace();
    }
    // A blank keystore password only causes a warning. It is still returned.
    if ("".equals(password)) {
      LOG.warn("Keystore password has been set to blank. This is a problem!");
    }
    return password;
  }

  /**
   * Method to get the RDBMS connection URL.
   * @return String consisting of URL to connect to RDBMS instance.
   */
  public String getConnectionURL() {
    // An explicit connection URL is returned unchanged, and the port setting is then ignored.
    String connectionURL = Value(this.conf, this.env,
       CONNECTION_URL_ENV, CONNECTION_URL);
    String port = Value(this.conf, this.env, DB_PORT_ENV, DB_PORT);
    if (port == null) {
      port = DEFAULT_PORT;
    }
    if (connectionURL == null) {
      LOG.debug("No Connection URL set. Will use default {}.", CONNECTION_URL_DEFAULT);
      if (port.equalsIgnoreCase(DEFAULT_PORT)) {
        LOG.debug("No port set. Will use default connection URL.");
        return CONNECTION_URL_DEFAULT;
      } else {
        connectionURL = CONNECTION_URL_DEFAULT.replace(DEFAULT_PORT, port);
        LOG.debug("Port has been set. Will use {} as connection URL.", connectionURL);
        return connectionURL;
      }
    }
    return connectionURL;
  }

  /**
   * Method to get the RDBMS connection driver name.
   * @return String consisting of the connection driver name to connect to RDBMS.
   */
  public String getConnectionDriverName() {
    String connectionDriver = Value(this.conf, this.env, CONNECTION_DRIVER_ENV, CONNECTION_DRIVER);
    if (connectionDriver==null) {
      if (LOG.isDebugEnabled())
        LOG.debug("No Connection Driver set. Will use default : " + CONNECTION_DRIVER_DEFAULT);
      return CONNECTION_DRIVER_DEFAULT;
    }
    return connectionDriver;
  }

  /**
   * Method to determine if noHSM mode is set.
   * @return boolean indicating if a noHSM variant is specified.
   */
  public boolean isNoHSM(){
    // An unset value parses as false. Only "true", in any case, gives true.
    boolean noHsm = Boolean.parseBoolean(Value(this.conf, this.env, NOHSM_ENV, NOHSM));
    return noHsm;
  }

  /**
   * Method to determine whether to initiate migration.
   * @return boolean indicating whether migration is to be initiated
   */
  public boolean isInitiateMigration(){
    boolean initiateMigration = Boolean.parseBoolean(Value(this.conf, this.env, INITIATEMIGRATION_ENV, INITIATEMIGRATION));
    return initiateMigration;
  }

  /**
   * Method to get configuration files directory.
   * @return String containing directory with conf files, empty if not set.
   */
  public String getKTKMSDataDir() {
    // Never returns null: an unset or all-whitespace value becomes "".
    String ktKmsDataDir = StringUtils.trimToEmpty(Value(this.conf, this.env, KTKMS_CONFIG_DIR_ENV, KTKMS_CONFIG_DIR));
    return ktKmsDataDir;
  }

  /**
   * Method to get the database mapping name for the appropriate DB
   * persistence class.
   * @return String containing the mapping name.
   */
  public String getMapping(){
    String mapping = Value(this.conf, this.env, MAPPING_ENV, MAPPING);
    if (mapping==null) {
      if (LOG.isDebugEnabled())
        LOG.debug("No Mapping set. Will use default : " + MAPPING_DEFAULT);
      return MAPPING_DEFAULT;
    }
    return mapping;
  }

  /**
   * Method to get the database user name.
   * @return String containing the database user name
   */
  public String getDBUser() {
    String user = Value(this.conf, this.env, DB_USER_ENV, DB_USER);
    if (user == null) {
      if (LOG.isDebugEnabled())
        LOG.debug("No user set. Will use default : " + DB_USER_DEFAULT);
      return DB_USER_DEFAULT;
    }
    // Long user names are treated as CM-generated and shortened to
    // lowercase letters only
    if (user.length() > 16) {
      LOG.warn("Detected what appears to be CM-generated db username [{}]", user);
      user = user.substring(0, 16);
      user = user.toLowerCase();
      user = user.replaceAll("[^A-Za-z]", "");
      LOG.warn("Converted CM-generated db username to [{}].", user);
    }
    return user;
  }

  /**
   * Method to get the database user password.
   * @return String containing the database password.
   */
  public String getDBPassword() {
    // The PGPASSWORD environment variable is checked before either the callback key or the plain
    // password key.
    String password = Value(this.conf, this.env,
        DB_PASSWD_ENV, DB_PASSWD);
    if (null == password) {
      LOG.debug("No callback. Will use password if present.");
      password = Value(this.conf, this.env, DB_PASSWD_ENV, DB_PASSWD_PLAIN);
      if (null == password) {
        // When nothing is configured, the empty default is returned, never null.
        password = DB_PASSWORD_DEFAULT;
      }
      return password;
    }
    try {
      // An empty password read through the credential path only causes a warning. It is still
      // returned. Without a credential or configuration value, the PGPASSWORD value is kept.
      char[] credential = conf.getPassword(DB_PASSWD);
      if (null != credential) {
        password = new String(credential);
      }
      if(null==password || password.isEmpty()) {
        LOG.warn("Database password is empty. This makes your database" +
            "vulnerable.");
      }
      return password;
    } catch (IOException e) {
      e.printStackTrace();
      LOG.debug("Returning default password for DB.");
      return password;
    }
  }

  /**
   * Retrieve the port on which the HSMKeyProvider instance listens for control messages
   * @return int containing the port number
   */
  public int getMessagePort() {
    String port = Value(this.conf, this.env, MESSAGE_PORT_ENV, MESSAGE_PORT);
    LOG.debug("Message Port is set to {}.", port);
    // Falls back to port 65111. A value that is not numeric throws NumberFormatException to the
    // caller.
    if (null==port) {
      port = DEFAULT_MESSAGE_PORT;
    }
    int retPort = Integer.parseInt(port);
    LOG.debug("Using {} as message port.", retPort);
    return retPort;
  }

  private static URI[] splitUri(URI uri) throws URISyntaxException {
    String uriString = uri.toString();
    String[] uriStrings = uriString.split(",");
    URI[] uris = new URI[uriStrings.length];
    for(int i =0 ; i < uriStrings.length; i++) {
      uris[i] = new URI(uriStrings[i]);
    }
    return uris;
  }
}
