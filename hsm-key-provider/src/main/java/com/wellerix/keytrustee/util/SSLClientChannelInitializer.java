/*
 * Collects the TLS settings a client channel needs: trust mode, hostname verification, random
 * source, protocol version, trust manager factory name and a truststore. Either all six values are
 * given directly, or they are taken from a TLSConfiguration, which also supplies the truststore
 * file path. The values are kept in fields and read back only through the getters.
 */
package com.wellerix.keytrustee.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLClientChannelInitializer {
  public static final String KEYSTORE_TYPE = "jks";
  private static Logger LOG = LoggerFactory.getLogger(SSLClientChannelInitializer.class);
  public boolean isRealTrust() {
    return realTrust;
  }

  public boolean isVerifyHostname() {
    return verifyHostname;
  }

  public SecureRandom getSecureRandom() {
    return secureRandom;
  }

  public String getSslVersion() {
    return sslVersion;
  }

  public KeyStore getTruststore() {
    return truststore;
  }

  public String getTrustManagerFactoryName() {
    return trustManagerFactoryName;
  }

  /**
   * The field initializers are overwritten by both constructors, so they matter only as a reading
   * aid.
   */
  private boolean realTrust = false;
  private boolean verifyHostname = false;
  private SecureRandom secureRandom = null;
  private String sslVersion = null;
  private String trustManagerFactoryName = null;
  private KeyStore truststore = null;

  public SSLClientChannelInitializer(boolean realTrust, boolean verifyHostname, SecureRandom secureRandom,
                                     String sslVersion, String trustManagerFactoryName, KeyStore truststore) {
    this.realTrust = realTrust;
    this.verifyHostname = verifyHostname;
    this.secureRandom = secureRandom;
    this.sslVersion = sslVersion;
    this.trustManagerFactoryName = trustManagerFactoryName;
    this.truststore = truststore;
  }

  /**
   * A null configuration is accepted. It yields fixed client defaults: no real trust, no hostname
   * verification, TLSv1.2 and SunX509.
   */
  public SSLClientChannelInitializer(TLSConfiguration tlsConfiguration) {
    if (null != tlsConfiguration) {
      realTrust = tlsConfiguration.isTLSEnabledInCM();
      verifyHostname = tlsConfiguration.isTLSHostnameVerificationDesired();
      secureRandom = tlsConfiguration.getSecureRandom();
      sslVersion = tlsConfiguration.getSSLVersion();
      trustManagerFactoryName = tlsConfiguration.getTrustManagerFactoryName();
      // Only the file path comes from the configuration. The keystore itself is built here and may
      // stay null or unloaded.
      truststore = createTrustStore(tlsConfiguration.getTLSTrustStoreFile());
    } else {
      realTrust = false;
      verifyHostname = false;
      // The null branch never assigns the truststore, so getTruststore returns null in this case.
      secureRandom = new SecureRandom();
      sslVersion = "TLSv1.2";
      trustManagerFactoryName = "SunX509";
    }
  }

  /**
   * Creates a JKS keystore and loads it from the file only if the file exists. Otherwise the
   * keystore is returned without ever being loaded. Without a file name the truststore stays null.
   */
  private KeyStore createTrustStore(String certTrustStoreFile) {
    KeyStore ks = null;
    if (certTrustStoreFile == null) {
      return ks;
    }
    try {
      ks = KeyStore.getInstance(KEYSTORE_TYPE);
    } catch (KeyStoreException e) {
      // The failure is only logged, and ks is left null.
      LOG.error("Could not create client trust store object", e);
    }
    File certFile = new File(certTrustStoreFile);
    if (certFile.exists()) {
      LOG.info("Using client truststore found at [" + certTrustStoreFile + "].");
      try (FileInputStream certStream = new FileInputStream(certFile)) {
        // Passing a null password loads the entries without checking the keystore's integrity.
        ks.load(certStream, null);
      } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
        // A load failure is only logged, and the created keystore object is still returned.
        LOG.error("Could not load trust store file [" + certFile + "].", e);
      }
    }
    return ks;
  }
}
