package com.wellerix.keytrustee.util;

import com.wellerix.keytrustee.hsm.HsmHelper;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLS-related settings read from the environment and the KMS configuration files.
 */
public class TLSConfiguration {
  /**
   * Order matters: a Hadoop Configuration lets a later resource override an earlier one, so a key
   * set in both files takes its value from ssl-server.xml.
   */
  private static final String[] CONFIG_FILE = {"kms-site.xml", "ssl-server.xml"};
  private Environment env;
  private Configuration conf;
  private SecureRandom secureRandom;

  static Configuration getConfiguration(boolean loadHadoopDefaults,
                                        String ... resources) {
    // true also loads Hadoop's own default resources beneath the named files.
    Configuration conf = new Configuration(loadHadoopDefaults);
    String confDir = System.getProperty("kms.config.dir");
    if (LOG.isDebugEnabled()){
      LOG.debug("Will load the properties from the directory " + confDir);
    }
    if (confDir != null) {
      try {
        // Thrown inside the try but not caught there, so a relative path propagates as a
        // RuntimeException.
        if (!confDir.startsWith("/")) {
          throw new RuntimeException("System property 'kms.config.dir'" +
                                             " must be an absolute path: " + confDir);
        }
        // Without the trailing slash, the resource name would be joined onto the last directory
        // name.
        if (!confDir.endsWith("/")) {
          confDir = confDir + "/";
        }
        for (String resource: resources) {
          if (LOG.isDebugEnabled()){
            LOG.debug("Loading from file : " + resource);
          }
          conf.addResource(new URL("file://" + confDir + resource));
          System.err.println(confDir);
        }
      } catch (MalformedURLException ex) {
        throw new RuntimeException(ex);
      }
    } else {
      for (String resource: resources) {
        conf.addResource(resource);
      }
    }
    return conf;
  }

  private static Configuration getTLSConfigs() {
    return getConfiguration(true, CONFIG_FILE);
  }

  /**
   * A null env falls back to a fresh Environment. A null conf throws NullPointerException.
   */
  public TLSConfiguration(Environment env, Configuration conf) {
    if (null == env) {
      this.env = new Environment();
    } else {
      this.env = env;
    }
    Preconditions.checkNotNull(conf,
                               "Null configuration passed to constructor.");
    // Copy, so the resources added below do not alter the caller's Configuration.
    this.conf = new Configuration(conf);
    this.conf.addResource(getTLSConfigs());
    // Replaced only by initSecureRandom, and only when the HSM option is true and the helper
    // succeeds.
    this.secureRandom = new SecureRandom();  // Until an HSM Secure Random can be obtained.
  }

  private static final Logger LOG = LoggerFactory.getLogger(TLSConfiguration.class);

  /**
   * If an env property is defined, returns its value. Otherwise, returns the
   * value of the specified Hadoop property.
   *
   * @param conf        Hadoop configuration.
   * @param env         Opensource Environment.
   * @param envValue    name of env property.
   * @param configValue name of hadoop property.
   * @return value of property.
   */
  public static String Value(Configuration conf, Environment env,
      String envValue, String configValue) {
    // Plain configuration lookup, without credential providers.
    return Value(conf, env, envValue, configValue, false);
  }

  /**
   * If an env property is defined, returns its value. Otherwise, returns the
   * value of the specified Hadoop property.
   * @param conf Hadoop configuration.
   * @param env Opensource Environment.
   * @param envValue name of env property.
   * @param configValue name of hadoop property.
   * @param isCredentialProviderPassword obtain the password from a credential 
   *                                     provider if it is available.
   * @return value of property.
   */
  public static String Value(Configuration conf, Environment env,
                             String envValue, String configValue,
                             boolean isCredentialProviderPassword) {
    // An env key that is present always wins, even over a credential provider. The result is null
    // when neither source has a value, when configValue is null on the credential path, or when
    // reading the provider fails. Callers treat null as unset.
    String value = null;
    if (env.containsKey(envValue)) {
      value = env.get(envValue);
    } else {
      if (!isCredentialProviderPassword) {
        value = conf.get(configValue);
      } else {
        // Obtain the password through the credential provider.
        try {
          if (null != configValue) {
            char[] password = conf.getPassword(configValue);
            if (null != password) {
              value = String.valueOf(password);
            }
          }
        } catch (IOException e) {
            LOG.error("Could not read configuration value [{}]",
                configValue, e);
        }
      }
    }
    return value;
  }

  /**
   * Return the local data dir where any HSMKP-specific stuff is kept.
   * @return the path of the local data dir. If unspecified, the default
   * will be "/var/lib/hsmkp"
   */
  public String getLocalDataDir() {
    // The HSMKP_DATA_DIR environment variable overrides the config key.
    String dataDir = Value(this.conf, this.env, "HSMKP_DATA_DIR",
        "cloudera.hsmkp.data_dir");
    if (dataDir == null) {
      dataDir = "/var/lib/hsmkp";
      LOG.debug("No local HSMKP Data Dir set. Will use default : " +
          "/var/lib/hsmkp");
    }
    return dataDir;
  }

  /**
   * Return the SSL Version to be used.
   * @return the SSL Version to be used.
   */
  public String getSSLVersion() {
      String sslVersion = Value(this.conf, this.env,
          "HSMKP_SSL_VERSION", HSMKP_SSL_VERSION);
      if (sslVersion == null) {
          sslVersion = HSMKP_SSL_VERSION_DEFAULT;
          LOG.info("Using default SSL version [{}]. " +
              "Set [{}] config value or [{}] environment variable to override.",
              sslVersion, HSMKP_SSL_VERSION, HSMKP_SSL_VERSION_ENV);
      }

      return sslVersion;
  }

  /**
   * Get the name of the Trust Manager Factory to be used.
   * @return the name of the Trust Manager Factory to be used.
   * @see javax.net.ssl.TrustManagerFactory
   */
  public String getTrustManagerFactoryName() {
      String trustManagerFactoryName = Value(this.conf, this.env,
          "HSMKP_TRUST_MANAGER_FACTORY", HSMKP_TRUST_MANAGER_FACTORY_NAME);
      if (trustManagerFactoryName == null) {
          trustManagerFactoryName = HSMKP_TRUST_MANAGER_FACTORY_NAME_DEFAULT;
          LOG.info("Using default Trust Manager Factory [{}]. " +
                  "Set [{}] config value or [{}] environment variable to override.",
                  trustManagerFactoryName, HSMKP_TRUST_MANAGER_FACTORY_NAME,
                  HSMKP_TRUST_MANAGER_FACTORY_NAME_ENV);
      }

      return trustManagerFactoryName;
  }

  // HSMKP-specific: Used for SSL/TLS connections.
  public static final String HSMKP_MSG_SSL_ENABLED_CM = "cloudera.hsmkp.ssl.enabled";
  public static final String HSMKP_MSG_SSL_ENABLED_CM_ENV = "SSL_ENABLED";

  private static final String HSMKP_MSG_KEYSTORE_FILE =
      "ssl.server.keystore.location";
  private static final String HSMKP_MSG_KEYSTORE_FILE_ENV = "KMS_SSL_KEYSTORE_FILE";
  private static final String HSMKP_MSG_KEYSTORE_PASSWORD =
      "ssl.server.keystore.password";
  private static final String HSMKP_MSG_KEYSTORE_PASSWORD_ENV = "KMS_SSL_KEYSTORE_PASS";
  private static final String HSMKP_MSG_KEYSTORE_PASSWORD_PLAIN = "ssl.server.keystore.password";
  private static final String HSMKP_MSG_KEYSTORE_KEY_PASSWORD =
      "ssl.server.keystore.keypassword";
  private static final String HSMKP_MSG_KEYSTORE_KEY_PASSWORD_ENV = "KMS_SSL_KEYSTORE_KEYPASS";
  private static final String HSMKP_MSG_KEYSTORE_KEY_PASSWORD_PLAIN = "ssl.server.keystore.keypassword";
  private static final String HSMKP_MSG_TRUSTSTORE_FILE =
      "ssl.server.truststore.location";
  private static final String HSMKP_MSG_TRUSTSTORE_FILE_ENV = "KMS_SSL_TRUSTSTORE_FILE";
  private static final String HSMKP_MSG_TRUSTSTORE_PASSWORD =
      "ssl.server.truststore.password";
  private static final String HSMKP_MSG_TRUSTSTORE_PASSWORD_ENV = "KMS_SSL_TRUSTSTORE_PASS";
  private static final String HSMKP_MSG_TRUSTSTORE_PASSWORD_PLAIN =
      "ssl.server.truststore.password";

  // TLS Secure Random - To be passed in via the passed in Environment object.
  private static final String HSMKP_USE_HSM_SECURE_RANDOM = "cloudera.hsmkp.use.hsm.securerandom";
  private static final String HSMKP_USE_HSM_SECURE_RANDOM_ENV =
          "HSMKP_SSL_USE_HSM_SECURERANDOM";

  // TLS Version - To be passed in via the passed in Environment object.
  private static final String HSMKP_SSL_VERSION = "cloudera.hsmkp.ssl.version";
  private static final String HSMKP_SSL_VERSION_ENV = "HSMKP_SSL_VERSION";

  // Hostname verification of TLS servers - To be passed in via the passed in Environment object.
  private static final String HSMKP_SSL_HOSTNAME_VERIFICATION = "cloudera.hsmkp" +
          ".ssl.verify.hostnames";
  private static final String HSMKP_SSL_HOSTNAME_VERIFICATION_ENV =
          "HSMKP_SSL_VERIFY_HOSTNAMES";

  // Trust Manager Factory - To be passed in via the passed in Environment object.
  private static final String HSMKP_TRUST_MANAGER_FACTORY_NAME = "cloudera.hsmkp.trust.manager" +
          ".factory";
  private static final String HSMKP_TRUST_MANAGER_FACTORY_NAME_ENV = "HSMKP_TRUST_MANAGER_FACTORY";

  // Defaults
  public static final String HSMKP_SSL_VERSION_DEFAULT = "TLSv1.2";
  public static final boolean HSMKP_SSL_HOSTNAME_VERIFICATION_DEFAULT = true;
  public static final String HSMKP_TRUST_MANAGER_FACTORY_NAME_DEFAULT = "SunX509";

  // HSMKP-specific: Default keystore file for Java-based TLS-connections between HSMKP and client machines
  public static final String HSMKP_KEYSTORE_FILENAME_DEFAULT = "hsmkp.keystore";
  public static final String HSMKP_KEYSTORE_PASSWORD_DEFAULT = "0923847";

  /**
   * Return the TLS keystore file to use for Java-based TLS-connections
   * between HSMKP and client machines
   * @return the path to the keystore to use
   */
  public String getTLSKeyStoreFile() {
    // The default is the data dir plus the file name, e.g. "/var/lib/hsmkp/hsmkp.keystore". The
    // password getters compare against this exact string.
    String keystoreFile = Value(this.conf, this.env, HSMKP_MSG_KEYSTORE_FILE_ENV,
        HSMKP_MSG_KEYSTORE_FILE);
    if (keystoreFile == null) {
      keystoreFile = this.getLocalDataDir() + File.separator + HSMKP_KEYSTORE_FILENAME_DEFAULT;
      LOG.debug("Key store file for HSM key provider TLS unspecified. Using default : " + keystoreFile);
    }
    return keystoreFile;
  }

  /**
   * Return the password for the TLS keystore file to use for Java-based
   * TLS-connections between HSMKP and client machines
   * @return the password for the keystore to use
   */
  public String getTLSKeyStorePassword() {
    // Tries credential providers first, then the plain config value.
    String keystorePassword = Value(this.conf, this.env, HSMKP_MSG_KEYSTORE_PASSWORD_ENV,
        HSMKP_MSG_KEYSTORE_PASSWORD, true);
    if (keystorePassword == null) {
      LOG.debug("No callback. Will use password if present.");
      keystorePassword = Value(this.conf, this.env, HSMKP_MSG_KEYSTORE_PASSWORD_ENV,
          HSMKP_MSG_KEYSTORE_PASSWORD);
      if (keystorePassword == null) {
        // HSMKP_KEYSTORE_FILENAME_DEFAULT is generated in this codebase. Hence, it's okay to
        // store its password here. But if the keystore file is different, there shouldn't
        // be a default one.
        if (!this.getTLSKeyStoreFile().equals(this.getLocalDataDir() + File.separator + HSMKP_KEYSTORE_FILENAME_DEFAULT)) {
          keystorePassword = "";
          LOG.warn("Key store password for HSM key provider unspecified but key store is specified. " +
              "Assuming empty string for password.");
        } else {
          keystorePassword = HSMKP_KEYSTORE_PASSWORD_DEFAULT;
          LOG.warn("Key store password for HSM key provider unspecified. Using default");
        }
      }
    }
    return keystorePassword;
  }

  /**
   * Return the password for the TLS keystore file that contains the
   * private key.
   * Use this function only if the keypassword is different from the
   * keystore password.
   * @return the password for the keystore
   */
  public String getTLSKeyStoreKeyPassword() {
    // Same lookup order and fallbacks as getTLSKeyStorePassword.
    String keystorePassword = Value(this.conf, this.env, HSMKP_MSG_KEYSTORE_KEY_PASSWORD_ENV,
        HSMKP_MSG_KEYSTORE_KEY_PASSWORD, true);
    if (keystorePassword == null) {
      LOG.debug("No callback. Will use password if present.");
      keystorePassword = Value(this.conf, this.env, HSMKP_MSG_KEYSTORE_KEY_PASSWORD_ENV,
          HSMKP_MSG_KEYSTORE_KEY_PASSWORD);
      if (keystorePassword == null) {
        // HSMKP_KEYSTORE_FILENAME_DEFAULT is generated in this codebase. Hence, it's okay to
        // store its password here. But if the keystore file is different, there shouldn't
        // be a default one.
        if (!this.getTLSKeyStoreFile().equals(this.getLocalDataDir() + File.separator + HSMKP_KEYSTORE_FILENAME_DEFAULT)) {
          keystorePassword = "";
          LOG.warn("Key store key password for HSM key provider unspecified but key store is specified. " +
              "Assuming empty string for password.");
        } else {
          keystorePassword = HSMKP_KEYSTORE_PASSWORD_DEFAULT;
          LOG.warn("Key store key password for HSM key provider unspecified. Using default");
        }
      }
    }
    return keystorePassword;
  }

  /**
   * Return the TLS truststore file to use for Java-based TLS-connections
   * between HSMKP and client machines
   * @return the path to the truststore to use
   */
  public String getTLSTrustStoreFile() {
    // null means no trust store, and the pipeline factory then uses the JVM default trust
    // managers.
    String keystoreFile = Value(this.conf, this.env, HSMKP_MSG_TRUSTSTORE_FILE_ENV,
        HSMKP_MSG_TRUSTSTORE_FILE);
    // No real default, just log the debug message and return.
    if (keystoreFile == null) {
      LOG.debug("Key store file for HSM key provider TLS unspecified. Passing null.");
    }
    return keystoreFile;
  }

  /**
   * Return the password for the TLS truststore file to use for Java-based
   * TLS-connections between HSMKP and client machines
   * @return the password for the truststore to use
   */
  public String getTLSTrustStorePassword() {
    // There is no default here: null is returned when neither source has a value.
    String keystorePassword = Value(this.conf, this.env, HSMKP_MSG_TRUSTSTORE_PASSWORD_ENV,
        HSMKP_MSG_TRUSTSTORE_PASSWORD, true);
    if (keystorePassword == null) {
      LOG.debug("No callback. Will use password if present.");
      keystorePassword = Value(this.conf, this.env, HSMKP_MSG_TRUSTSTORE_PASSWORD_ENV,
          HSMKP_MSG_TRUSTSTORE_PASSWORD);
      // No real default, just log the debug message and return.
      if (keystorePassword == null) {
        LOG.debug("Key store password for HSM key provider TLS unspecified. Passing null.");
      }
    }
    return keystorePassword;
  }

  /**
   * Return whether TLS has been enabled in CM.
   * @return If TLS has been enabled in CM.
   */
  public boolean isTLSEnabledInCM() {
    boolean tlsEnabled = false;
    String tlsEnabledString = Value(this.conf, this.env, HSMKP_MSG_SSL_ENABLED_CM_ENV,
        HSMKP_MSG_SSL_ENABLED_CM);
    if (tlsEnabledString == null) {
      LOG.info("TLS not set in Cloudera Manager.");
    } else {
      // parseBoolean gives true only for "true" in any case. Unset, or any other text such as
      // "yes", gives false.
      tlsEnabled = Boolean.parseBoolean(tlsEnabledString);
      LOG.info("TLS set to [" + tlsEnabled + "] in Cloudera Manager.");
    }
    return tlsEnabled;
  }

  /**
   * Return whether certificate hostname verification will be performed.
   * @return hostname verification.
   */
  public boolean isTLSHostnameVerificationDesired() {
    // Unlike the other flags, unset means true here. Any text other than "true" turns verification
    // off.
    boolean hostnameVerificationEnabled = false;
    String hostnameVerificationEnabledString = Value(this.conf, this.env,
        HSMKP_SSL_HOSTNAME_VERIFICATION_ENV, HSMKP_SSL_HOSTNAME_VERIFICATION);
    if (hostnameVerificationEnabledString == null) {
      hostnameVerificationEnabled = HSMKP_SSL_HOSTNAME_VERIFICATION_DEFAULT;
      LOG.info("Hostname verification set to default [" + hostnameVerificationEnabled + "].");
    } else {
      hostnameVerificationEnabled = Boolean.parseBoolean(hostnameVerificationEnabledString);
      LOG.info("Hostname verification set to [" + hostnameVerificationEnabled + "].");
    }
    return hostnameVerificationEnabled;
  }

  /**
   * Return whether an HSM Secure Random should be explicitly obtained.
   * If false, the JVM default secure random number generator will be used.
   * @return whether an HSM Secure Random should be explicitly obtained.
   * @see javax.net.ssl.SSLContext#init(javax.net.ssl.KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)
   */
  public boolean getUseHSMSecureRandom() {
    boolean useHSMSecureRandom =  false;
    String useHSMSecureRandomString = Value(this.conf, this.env,
        HSMKP_USE_HSM_SECURE_RANDOM_ENV, HSMKP_USE_HSM_SECURE_RANDOM);
    if (useHSMSecureRandomString == null) {
      LOG.info("SecureRandom option not set. Using JVM default " +
      "secure random number generator.");
    } else {
      useHSMSecureRandom = Boolean.parseBoolean(useHSMSecureRandomString);
      if (useHSMSecureRandom) {
        LOG.info("SecureRandom option set to true. Using HSM " +
        "vendor secure random number generator.");
      } else {
        LOG.info("SecureRandom option set to false. Using JVM default " +
        "secure random number generator.");
      }
    }
    return useHSMSecureRandom;
  }

  /**
   * Initialize the Secure Random
   * @param hsmHelper hsmHelper: A class that implements HsmHelper including
   *                            a way to get the secure random.
   */
  public void initSecureRandom(HsmHelper hsmHelper) {

    // hsmHelper is used only when the option is true, so it may be null otherwise. On failure, the
    // JVM SecureRandom from the constructor stays. This must run before the pipeline factory is
    // built, because that factory reads getSecureRandom once.
    if (getUseHSMSecureRandom()) {
      try {
        this.secureRandom = hsmHelper.getHSMSecureRandom();
      } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
        LOG.error("Could not get HSM Secure Random. Using JVM default " +
            "secure random.", e);
      }
    }
  }

  /**
   * Get the secure random.
   * @return the Secure Random to be used to create a random number
   * generator for Java-based TLS connections.
   */
  public SecureRandom getSecureRandom() { return this.secureRandom; }

  /**
   * Returns an error if there's an issue with the keystore file.
   * @return error if applicable
   */
  public String validate() {
    // An empty string means no problem was found. A missing file is not an error, because the
    // pipeline factory generates one at that path.
    String error = "";
    File tlsKeyStoreFile = new File(getTLSKeyStoreFile());
    if (tlsKeyStoreFile.exists()) {
      if (!tlsKeyStoreFile.canRead()) {
        error = "Cannot read TLS Key Store File: [" + tlsKeyStoreFile + "]";
      } else {
        try (FileInputStream is = new FileInputStream(tlsKeyStoreFile)) {
          KeyStore keystore = KeyStore.getInstance("jks");
          // A wrong password surfaces as an IOException and is reported below.
          keystore.load(is, getTLSKeyStorePassword().toCharArray());
        } catch(FileNotFoundException e) {
          error = "Cannot find TLS Key Store File: [" + tlsKeyStoreFile +"]";
        } catch (KeyStoreException | CertificateException |
                 NoSuchAlgorithmException | IOException e) {
          LOG.error("Cannot load TLS Key Store [" + tlsKeyStoreFile + "] : ", e);
          error = "Cannot load TLS Key Store [" + tlsKeyStoreFile + "] : " +
            e.getMessage();
        }
      }
    }
    return error;
  }


}
