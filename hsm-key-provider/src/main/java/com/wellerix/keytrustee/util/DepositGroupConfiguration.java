package com.wellerix.keytrustee.util;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DepositGroupConfiguration {

  private static final String CONFIG_FILE = "kms-site.xml";
  private static final String DEPOSIT_GROUP_NAME_ENV = "DEPOSIT_GROUP_NAME";
  private static final String DEPOSIT_GROUP_NAME = "cloudera.trustee.keyprovider.org";
  private static final String DEPOSIT_GROUP_AUTH_ENV = "DEPOSIT_GROUP_PASSWORD";
  private static final String DEPOSIT_GROUP_AUTH = "cloudera.trustee.keyprovider.auth";

  private static final String DEPOSIT_GROUP_AUTH_CALLBACK_ENV = "DEPOSIT_GROUP_PASSWORD_CALLBACK";
  private static final String DEPOSIT_GROUP_AUTH_CALLBACK = "cloudera.kp.deposit.group.authcallback";

  private static final Logger LOG = LoggerFactory
      .getLogger(DepositGroupConfiguration.class);

  private Environment env;
  private Configuration conf;

  /**
   * Build a configuration from the given resources, read from the directory
   * in the system property kms.config.dir when it is set
   *
   * @param loadHadoopDefaults
   *          (not loaded if false)
   * @param resources
   *          the resources to be loaded
   * @return the configuration
   */
  static Configuration getConfiguration(boolean loadHadoopDefaults,
      String... resources) {
    Configuration conf = new Configuration(loadHadoopDefaults);
    String confDir = System.getProperty("kms.config.dir");
    if (LOG.isDebugEnabled()) {
      LOG.debug("Will load the properties from the directory " + confDir);
    }
    if (confDir != null) {
      try {
        if (!confDir.startsWith("/")) {
          throw new RuntimeException("System property '"
              + "kms.config.dir" + "' must be an absolute path: "
              + confDir);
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
    } else {
      for (String resource : resources) {
        conf.addResource(resource);
      }
    }
    return conf;
  }

  private static Configuration getDepositGroupConfigs() {
    return getConfiguration(true, CONFIG_FILE);
  }

  /**
   * A null environment falls back to a fresh Environment; the configuration is copied, so adding
   * kms-site.xml never changes the caller's instance.
   */
  public DepositGroupConfiguration(Environment env, Configuration conf) {
    if (null == env) {
      this.env = new Environment();
    } else {
      this.env = env;
    }
    Preconditions.checkNotNull(conf,
        "Null configuration passed to constructor.");
    this.conf = new Configuration(conf);
    this.conf.addResource(getDepositGroupConfigs());

  }

  /**
   * A variable present in the environment wins over the configuration even when empty; the result
   * is null when neither has it.
   */
  public static String Value(Configuration conf, Environment env,
      String envValue, String configValue) {
    String value = null;
    if (env.containsKey(envValue)) {
      value = env.get(envValue);
    } else {
      value = conf.get(configValue);
    }
    return value;
  }

  public String getGroupName() {
    return Value(conf, env, DEPOSIT_GROUP_NAME_ENV, DEPOSIT_GROUP_NAME);
  }

  /**
   * The callback setting alone decides the path: without it the plain password is read, with it
   * the password comes from getPassword on the callback key, or is the callback value itself when
   * that key has neither a credential nor a configuration value (as when it is set in the
   * environment).
   */
  public String getPassword() {
    String passwordCallback = Value(conf, env, DEPOSIT_GROUP_AUTH_CALLBACK_ENV,
        DEPOSIT_GROUP_AUTH_CALLBACK);
    if (null == passwordCallback) {
      LOG.debug("No callback. Will use the password if available.");
      return Value(conf, env, DEPOSIT_GROUP_AUTH_ENV, DEPOSIT_GROUP_AUTH);
    }

    String password = null;
    try {
      char[] credential = conf.getPassword(DEPOSIT_GROUP_AUTH_CALLBACK);
      password = (null == credential) ? passwordCallback : new String(credential);
    } catch (IOException e) {
      e.printStackTrace();
    }
    // A blank password is only logged, not rejected.
    if ("".equals(password)) {

      LOG.warn("Deposit Group Auth password has been set to blank. This is a problem!");
    }
    return password;
  }
}
