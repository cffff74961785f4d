package com.wellerix.keytrustee;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines common constants used by the keytrustee-core project.
 * This class is final and cannot be extended.
 */
public final class KeyTrusteeConstants {

  /**
   * The project name.
   */
  public static final String NAME = "keytrustee";

  /**
   * The default encoding used to read/write data.
   */
  public static final String ENCODING = "UTF-8";

  private static Properties projectProperties = new Properties();
  private static Logger log = LoggerFactory.getLogger(KeyTrusteeConstants.class);

  /**
   * Loads project.properties from the classpath, if present.
   */
  static {
    InputStream is = null;
    try {
      is = KeyTrusteeConstants.class.getClassLoader().getResourceAsStream("project.properties");
      if (is != null) {
        projectProperties.load(is);
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  private KeyTrusteeConstants() {
    // nothing to do
  }

  /**
   * Returns the "keytrustee.version" value from project.properties, or "UNKNOWN" if it is not set.
   */
  public static String getVersionedName() {
    return projectProperties.getProperty("keytrustee.version", "UNKNOWN");
  }

  /**
   * Constant containing default passphrase. Currently empty.
   * @return char[]
   */
  public static char[] defaultPassphrase() {
    return new char[0];
  }

  // Http/Https Request variables.
  public static final int HKP_PORT = 80;
  public static final int KTS_PORT = 443;
  public static final int COMBINED_PORT = 11371;

  public static final String SECURE_PROTOCOL = "https";
  public static final String INSECURE_PROTOCOL = "http";
}
