/*
 * Holds the settings needed to reach one key server and offers static probes that find working KTS
 * and HKP ports by trying candidate ports in a fixed fallback order. The constructor loads the
 * X.509 certificate when a path is given, and every value except the SSL context is fixed once
 * construction ends. The SSL context starts null and is set later through its setter.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.Connector;
import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.KeyTrusteeException;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.URLConnector;
import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.crypto.certs.CertLoader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The KeyTrustee server info required to contact a KeyTrustee server.
 */
public final class ServerInfoImpl implements ServerInfo {

  private final String hostname;
  private final Fingerprint fingerprint;
  private final String certificatePath;
  private final Certificate certificate;
  private final boolean sslInsecure;
  private String protocol;
  private boolean tokenSync;
  /**
   * These initial values are always overwritten, because the single constructor assigns all three
   * fields.
   */
  private boolean singleServerPort = false;
  private int ktsPort = KeyTrusteeConstants.KTS_PORT;
  private int hkpPort = KeyTrusteeConstants.HKP_PORT;
  private SSLContext sslContext;

  private static Logger LOG = LoggerFactory.getLogger(ServerInfoImpl.class);

  /**
   * Returns {ktsPort, hkpPort}, with -1 in a slot whose port was not found. HKP is probed only
   * against a verified KTS port, so when KTS fails both slots stay -1.
   */
  public static int[] checkServerPorts(String hostname, int ktsPort, int hkpPort, boolean sslInsecure) throws KeyTrusteeException {
    int[] ports = {-1, -1};
    // Try and find KTS port
    int verifiedKtsPort = checkForKTSPort(hostname, ktsPort, sslInsecure);
    ports[0] = verifiedKtsPort;

    // Only check if the KTS port has been verified
    if (verifiedKtsPort > 0) {
      int verifiedHkpPort = checkForHKPPort(hostname, verifiedKtsPort, hkpPort, sslInsecure);
      ports[1] = verifiedHkpPort;
    }
    return ports;
  }

  /**
   * A negative port means none was given, and probing starts at KTS_PORT. A port counts as found
   * only on HTTP 200 for an HTTPS request to "/" with query a=fingerprint. Any other status,
   * IOException or URISyntaxException falls through to the fallback chain. For example, a failing
   * 8443 leads to KTS_PORT, then COMBINED_PORT, then -1, which is at most three probes.
   */
  static int checkForKTSPort(String hostname, int ktsPort, boolean sslInsecure) {
    int foundKtsPort = ktsPort;
    if (ktsPort < 0) {
      // Begin with standard SSL port
      return checkForKTSPort(hostname, KeyTrusteeConstants.KTS_PORT, sslInsecure);
    } else {
      URLConnector ktsUrlConnector = new URLConnector("https", hostname, ktsPort, sslInsecure);
      String ktsLocation = "/";
      String ktsQuery = "a=fingerprint";
      try {
        Connector.Response ktsResp = ktsUrlConnector.execQuery(ktsLocation, ktsQuery, null);
        int ktsResponseCode = ktsResp.getStatusCode();
        if (ktsResponseCode == HttpURLConnection.HTTP_OK) {
          return foundKtsPort;
        }
      } catch (IOException e) {
        if (e instanceof SSLException && LOG.isWarnEnabled()) {
          LOG.warn("SSL failure on attempt to contact KTS. To debug, re-run JVM with '-Djavax.net.debug=ssl:handshake'");
        }
        if (LOG.isWarnEnabled()) LOG.warn("Could not connect to KTS on port [" + ktsPort + "]. Attempting to resolve. " + e.getMessage());
      } catch (URISyntaxException e) {
        if (LOG.isErrorEnabled()) LOG.error("Could not connect to KTS. " + e.getMessage());
      }
    }

    // If we are still here, the ktsPort we were passed did not work. Try other ports.
    // 443 falls back to 11371, 11371 gives up, any other port falls back to 443.
    if (ktsPort == KeyTrusteeConstants.COMBINED_PORT) {
      return -1;
    } else if (ktsPort == KeyTrusteeConstants.KTS_PORT) {
      return checkForKTSPort(hostname, KeyTrusteeConstants.COMBINED_PORT, sslInsecure);
    } else {
      return checkForKTSPort(hostname, KeyTrusteeConstants.KTS_PORT, sslInsecure);
    }
  }

  /**
   * The scheme depends on the port: when hkpPort equals the verified KTS port it probes over
   * HTTPS, otherwise over plain HTTP. A 200 from /ping accepts the port. A 404 there leads to a
   * parameterless /pks/lookup, whose 400 reply is taken as a sign of an HKP endpoint. Any other
   * status or an exception moves on to the next candidate.
   */
  static int checkForHKPPort(String hostname, int ktsPort, int hkpPort, boolean sslInsecure) {
    int foundHkpPort = hkpPort;
    if (hkpPort < 0) {
      // Start with standard non-SSL HKP port
      return checkForHKPPort(hostname, ktsPort, KeyTrusteeConstants.HKP_PORT, sslInsecure);
    } else {
      // Assume that if HKP is on the same port as the KTS port, it is a secure port
      URLConnector hkpUrlConnector;
      if (ktsPort == hkpPort) {
        hkpUrlConnector = new URLConnector("https", hostname, hkpPort, sslInsecure);
      } else {
        hkpUrlConnector = new URLConnector("http", hostname, hkpPort, sslInsecure);
      }

      // Try to perform a ping on standard HKP /ping url
      // If that is not found, attempt a query to /pks/lookup
      try {
        String hkpLocation = "/ping";
        String hkpQuery = "";
        Connector.Response hkpResp = hkpUrlConnector.execQuery(hkpLocation, hkpQuery, null);
        int hkpResponseCode = hkpResp.getStatusCode();
        if (hkpResponseCode == HttpURLConnection.HTTP_OK) {
          return foundHkpPort;
        } else if (hkpResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
          hkpLocation = "/pks/lookup";
          hkpQuery = "";
          hkpResp = hkpUrlConnector.execQuery(hkpLocation, hkpQuery, null);
          hkpResponseCode = hkpResp.getStatusCode();
          if (hkpResponseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            return foundHkpPort;
          }
        }
      } catch (IOException e) {
        if (LOG.isWarnEnabled()) LOG.warn("Could not connect to HKP on port [" + hkpPort + "]. Attempting to resolve. " + e.getMessage());
      } catch (URISyntaxException e) {
        if (LOG.isErrorEnabled()) LOG.error("Could not connect to HKP. " + e.getMessage());
      }
    }

    // If we are still here, the hkpPort we were passed did not work. Try other ports.
    // 80 falls back to the KTS port, the KTS port falls back to 11371,
    // 11371 gives up, any other port falls back to 80.
    if (hkpPort == KeyTrusteeConstants.COMBINED_PORT) {
      return -1;
    } else if (hkpPort == ktsPort) {
      return checkForHKPPort(hostname, ktsPort, KeyTrusteeConstants.COMBINED_PORT, sslInsecure);
    } else if (hkpPort == KeyTrusteeConstants.HKP_PORT) {
      return checkForHKPPort(hostname, ktsPort, ktsPort, sslInsecure);
    } else {
      return checkForHKPPort(hostname, ktsPort, KeyTrusteeConstants.HKP_PORT, sslInsecure);
    }
  }

  /**
   * A null or blank certPath leaves no certificate, so hasCertificate is false. Otherwise the
   * certificate is loaded from the path, and IOException or CertificateException propagate. The
   * ports are stored as given and are not probed here.
   */
  public ServerInfoImpl(String hostname, Fingerprint fingerprint,
                        String certPath, boolean sslInsecure, String protocol, boolean tokenSync,
                        boolean singleServerPort, int ktsPort, int hkpPort) throws IOException, CertificateException {
    this.hostname = hostname;
    this.fingerprint = fingerprint;
    this.certificatePath = certPath;
    if (certificatePath == null || certificatePath.trim().isEmpty()) {
      this.certificate = null;
    } else {
      this.certificate = CertLoader.loadX509Cert(certificatePath);
    }
    this.sslInsecure = sslInsecure;
    this.protocol = protocol;
    this.tokenSync = tokenSync;
    this.singleServerPort = singleServerPort;
    this.ktsPort = ktsPort;
    this.hkpPort = hkpPort;
  }

  @Override
  public String getHostname() {
    return hostname;
  }

  @Override
  public Fingerprint getFingerprint() {
    return fingerprint;
  }

  @Override
  public Certificate getCertificate() {
    return certificate;
  }

  public String getCertPath() {
    return certificatePath;
  }

  @Override
  public boolean isSslInsecure() {
    return sslInsecure;
  }

  @Override
  public String getProtocol() {
    return protocol;
  }

  @Override
  public boolean isTokenSync() {
    return tokenSync;
  }

  @Override
  public boolean hasCertificate() {
    return certificate != null;
  }

  @Override
  public String getCertificatePath() {
    return certificatePath;
  }

  @Override
  public boolean isSingleServerPort() {
    return singleServerPort;
  }

  @Override
  public int getKtsPort() {
    return this.ktsPort;
  }

  @Override
  public int getHkpPort() {
    return this.hkpPort;
  }

  @Override
  public SSLContext getSSLContext() {
    return this.sslContext;
  }

  @Override
  public void setSSLContext(SSLContext sslContext) {
    // The context is stored as given; this setter is the only way the field changes after
    // construction.
    this.sslContext = sslContext;
  }
}
