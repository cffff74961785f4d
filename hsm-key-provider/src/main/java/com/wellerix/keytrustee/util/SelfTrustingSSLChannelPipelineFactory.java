/*
 * Builds Netty server pipelines whose only handler is an SslHandler, creating a fresh SSLContext
 * on every getPipeline call. Paths, passwords, protocol and random source are copied from
 * TLSConfiguration once, in the constructor. The host's canonical name is also resolved there, for
 * use in any generated certificate. createServerSSLContext loads the JKS keystore if the file
 * exists; otherwise generateSelfSignedCertUsingBC makes an RSA key and self-signed certificate,
 * which are stored to that path. A truststore is used only when its path is set and the file
 * exists.
 */
package com.wellerix.keytrustee.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for preparing SSL pipelines for listeners
 */

public class SelfTrustingSSLChannelPipelineFactory implements
  ChannelPipelineFactory {

  // TLS Version for the KMS.
  public static final String sslVersionDefault = "TLSv1.2";

  /**
   * Store type for loading, creating and saving the keystore and for loading the truststore.
   */
  public static final String KEYSTORE_TYPE = "jks";

  private static Logger LOG =
      LoggerFactory.getLogger(SelfTrustingSSLChannelPipelineFactory.class);

  private HSMKeyProviderConfiguration hsmkpConfig;
  /**
   * Captured once at construction, so a later swap inside TLSConfiguration is not seen here; used
   * both for RSA key generation and SSLContext.init.
   */
  private SecureRandom secureRandom;

  /**
   * Built in the constructor as "cn=" plus hostname and used as both subject and issuer of a
   * generated certificate.
   */
  private String commonName = null; // Name of entity to be part of the self signed cert
  private String hostname = null; // FQDN of the KMS host where the TLS connection will be made
  private String orgUnitName = "Eng";
  private String orgName = "Cloudera";
  private String city = "Austin";
  private String state = "TX";
  private String country = "US";
  /**
   * Days; turned into milliseconds when the end date is computed.
   */
  private long validity = 365 * 10; // 10 years

  private InetAddress inetAddress = null;
  private String certKeyStoreFile;
  private String certKeyStorePassword;
  private String certKeyStoreKeyPassword;
  private String certTrustStoreFile;
  /**
   * Passed to SSLContext.getInstance, so an unknown protocol name surfaces as an Error from
   * getPipeline.
   */
  private String sslVersion; // TLS version to be used

  /**
   * Construct an SSLChannelPipelineFactory
   * @param tlsConfiguration TLS configuration for current installation
   * @throws java.io.IOException if could not construct pipeline factory
   */
  public SelfTrustingSSLChannelPipelineFactory(TLSConfiguration tlsConfiguration)
      throws IOException {
    this.secureRandom =  tlsConfiguration.getSecureRandom();
    try {
      // Failure here is turned into an IOException, so construction fails rather than leaving
      // hostname unset.
      inetAddress = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      String errMsg = "Could not resolve localhost to prepare SSLChannelPipelineFactory.";
      LOG.error(errMsg);
      throw new IOException(errMsg);
    }

    this.certKeyStoreFile = tlsConfiguration.getTLSKeyStoreFile();
    this.certKeyStorePassword = tlsConfiguration.getTLSKeyStorePassword();
    this.certKeyStoreKeyPassword = tlsConfiguration.getTLSKeyStoreKeyPassword();
    this.certTrustStoreFile = tlsConfiguration.getTLSTrustStoreFile();

    this.sslVersion = tlsConfiguration.getSSLVersion();

    // Reverse lookup of the local address; e.g. "kms01" gives commonName "cn=kms01" and the
    // dNSName entry "kms01".
    this.hostname = inetAddress.getCanonicalHostName();
    LOG.debug("Canonical hostname for SSLChannelPipelineFactory is : " +
        this.hostname);
    this.commonName = "cn=" + this.hostname;
    LOG.debug("Common name for SSLChannelPipelineFactory is : " +
        this.commonName);
  }

  /**
   * Any failure, including keystore I/O or a wrong password, is wrapped in an Error, which reaches
   * getPipeline's caller.
   */
  private SSLContext createServerSSLContext() {
    try {
      KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
      File certFile = new File(this.certKeyStoreFile);
      // File existence alone decides between loading and generating; an existing but unreadable or
      // corrupt file is not regenerated.
      if(certFile.exists()) {
        LOG.info("Using server keystore found at [" + this.certKeyStoreFile +
            "].");
        try (FileInputStream in = new FileInputStream(certFile)) {
          ks.load(in, this.certKeyStorePassword.toCharArray());
        }
      } else {
        LOG.warn("No server keystore found at [" + this.certKeyStoreFile + "]" +
            ". Generating self-signed certificate and keystore at this " +
            "location to use.");
        // Initializes an empty store; setKeyEntry would throw on an unloaded KeyStore.
        ks.load(null, null);
        X509Certificate[] certificateChain = new X509Certificate[1];
        // Fills certificateChain[0] and returns the matching private key.
        PrivateKey privateKey = generateSelfSignedCertUsingBC(certificateChain);
        // The key entry uses the store password, which kmf.init later uses to recover it.
        ks.setKeyEntry("self", privateKey,
            this.certKeyStorePassword.toCharArray(), certificateChain);
        // Persisting the store makes later calls load this certificate instead of generating a new
        // one each time.
        try (FileOutputStream out = new FileOutputStream(certFile)) {
          ks.store(out, this.certKeyStorePassword.toCharArray());
        }
      }
      String trustStoreMessage = "JVM default truststore,";

      TrustManager[] trustManagers = null;

        // Load the truststore
      KeyStore ts = KeyStore.getInstance(KEYSTORE_TYPE);
      // With no usable truststore, trustManagers stays null and SSLContext.init falls back to the
      // JVM default trust managers.
      File certTrustFile = this.certTrustStoreFile == null ? null
          : new File(this.certTrustStoreFile);
      if (certTrustFile != null && certTrustFile.exists()) {
          LOG.info("Using server truststore found at [" +
              this.certTrustStoreFile + "].");
          try (FileInputStream in = new FileInputStream(certTrustFile)) {
            // A null password loads the entries without an integrity check.
            ts.load(in, null);
          }
          trustStoreMessage = "truststore at [" +
              this.certTrustStoreFile + "]";

          TrustManagerFactory tmf =
              TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
          tmf.init(ts);
          trustManagers = tmf.getTrustManagers();
      }

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(
          KeyManagerFactory.getDefaultAlgorithm());
      LOG.info("Initializing server SSLContext with " + trustStoreMessage +
          " keystore at [" + this.certKeyStoreFile + "] and specified random " +
          "number generator.");

      // Every key entry must be protected by the keystore password, or key recovery fails.
      kmf.init(ks, this.certKeyStorePassword.toCharArray());
      SSLContext serverContext = SSLContext.getInstance(this.sslVersion);
      /*  ----
       Use the secure random if specified; else the JVM default.
       ----  */
      serverContext.init(kmf.getKeyManagers(), trustManagers, this.secureRandom);
      return serverContext;
    } catch (Exception e) {
        throw new Error("Failed to initialize the server SSLContext", e);
    }
  }


  /**
   * Creates a 2048-bit RSA pair via the BouncyCastle provider and a SHA256withRSA certificate with
   * identical subject and issuer. Its serial is the current time in milliseconds, and it carries a
   * critical subjectAltName holding the hostname. The encoded certificate is reparsed through the
   * JCA X.509 factory so the caller gets a standard X509Certificate.
   */
  private PrivateKey generateSelfSignedCertUsingBC(X509Certificate[]
      certificateChain) throws NoSuchAlgorithmException,
      OperatorCreationException, CertificateException, NoSuchProviderException,
      SignatureException, InvalidKeyException, IOException {

    // Add the BouncyCastle provider
    Provider bcProvider = new BouncyCastleProvider();
    // Makes the "BC" name resolvable below; adding an already installed provider is ignored, so
    // repeated calls do not stack.
    Security.addProvider(bcProvider);

    // Signing algorithm
    String sigName = "SHA256withRSA";

    // Generate a 2048-bit key-pair
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");

    kpg.initialize(2048, this.secureRandom);

    KeyPair keyPair = kpg.generateKeyPair();

    // Build subject alt_name
    GeneralName altName = new GeneralName(GeneralName.dNSName, this.hostname);
    GeneralNames subjectAltName = new GeneralNames(altName);

    // Example end date: 3650 * 24 * 60 * 60 * 1000L = 315,360,000,000 ms after now; the L keeps
    // the product in long arithmetic.
    X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
        new X500Name(this.commonName),  // Common Name
        BigInteger.valueOf(System.currentTimeMillis()),  // Cert serial number (UNIX epoch)
        new Date(System.currentTimeMillis()),  // Cert activity start date (now)
        new Date(System.currentTimeMillis() + (this.validity * 24 * 60 * 60 * 1000L)),  // Cert activity end date
        new X500Name(this.commonName), // Common Name (again)
        SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded())
    );

    // Add subjectAltName ext
    certificateBuilder.addExtension(Extension.subjectAlternativeName, true, subjectAltName);

    JcaContentSignerBuilder builder = new JcaContentSignerBuilder(sigName);

    ContentSigner signer = builder.build(keyPair.getPrivate());

    byte[] certBytes = certificateBuilder.build(signer).getEncoded();

    CertificateFactory certificateFactory =
        CertificateFactory.getInstance("X.509");

    X509Certificate x509Certificate = (X509Certificate)
        certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));

    // The array is an out parameter; the caller must pass one with at least one slot.
    certificateChain[0] = x509Certificate;
    return keyPair.getPrivate();
  }

  /**
   * Uses the security property ssl.KeyManagerFactory.algorithm when set, otherwise "SunX509".
   */
  private String getAlgorithm() {
    // Try to get the algorithm set using this JVM property first.
    String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
    if (algorithm == null) {
      algorithm = "SunX509";
    }
    return algorithm;
  }

  /**
   * @return the resulting pipeline
   * @throws Exception on failure to create pipeline
   */
  @Override public ChannelPipeline getPipeline() throws Exception {
    ChannelPipeline pipeline = Channels.pipeline();
    // A new context per pipeline means the keystore file is read, or created on first use, for
    // each call.
    SSLContext sslContext = createServerSSLContext();

    // The returned parameters are a copy; the change to them only applies once passed back through
    // setSSLParameters.
    SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
    SSLEngine sslEngine = sslContext.createSSLEngine();
    // Server mode must be set before the handshake starts.
    sslEngine.setUseClientMode(false);

    // set the Endpoint Identification Algorithm to HTTPS, so that hostname
    // verification is performed.
    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
    sslEngine.setSSLParameters(sslParameters);

    // Named "ssl" and placed first, so handlers added later see decrypted data.
    pipeline.addLast("ssl", new SslHandler(sslEngine));

    return pipeline;
  }
}
