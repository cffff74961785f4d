/*
 * Reads X.509 certificates from a file path or an input stream with the JDK CertificateFactory.
 * The isX509 checks report whether parsing succeeds, turning any exception into false.
 */
package com.wellerix.keytrustee.crypto.certs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class CertLoader {
  public static Certificate loadX509Cert(String path) throws IOException, CertificateException {
    // try-with-resources closes the file whether parsing succeeds or throws.
    try (InputStream stream = new FileInputStream(path)) {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");

      Certificate c = factory.generateCertificate(stream);

      return c;
    }
  }

  /**
   * The stream is read but not closed here; the caller keeps ownership of it.
   */
  public static Certificate parseX509Cert(InputStream stream) throws CertificateException {
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    return factory.generateCertificate(stream);

  }

  /**
   * Parsing reads from the stream, so its position moves even when the answer is true.
   */
  public static boolean isX509(InputStream stream) {
    try {
      parseX509Cert(stream);
    } catch (Exception ex) {
      return false;
    }

    return true;
  }

  public static boolean isX509(String path) {
    try {
      loadX509Cert(path);
    } catch (Exception e) {
      return false;
    }
    return true;
  }
}
