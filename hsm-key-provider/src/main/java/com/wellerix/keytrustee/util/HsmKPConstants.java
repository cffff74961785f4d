package com.wellerix.keytrustee.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to deal with any constants used in the Project.
 * Currently, this is used to fetch the version of the Project.
 */
public final class HsmKPConstants {
  private static Properties projectProperties;
  private static Logger log = LoggerFactory.getLogger(HsmKPConstants.class);

  static{
    // Loaded once when the class is initialised. A missing resource or a read error leaves the
    // properties empty.
    projectProperties =  new Properties();
    InputStream is = null;
    try {
      is = HsmKPConstants.class.getClassLoader().getResourceAsStream("hsmkpproject.properties");
      if (is != null) {
        projectProperties.load(is);
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    } finally {
      IOUtils.closeQuietly(is);
    }

  }


  public static String getVersion() {
    // Returns "UNKNOWN" when the properties file could not be read or has no version entry.
    return projectProperties.getProperty("hsmkp.version", "UNKNOWN");
  }
}
