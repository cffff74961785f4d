package com.wellerix.keytrustee;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory that trusts only the pinned server certificate.
 */
class CertVerifyingSSLSocketFactory extends DelegatingSSLSocketFactory {

    CertVerifyingSSLSocketFactory(SSLContext sslContext, Certificate certificate) throws IOException {
        super(sslContext, trustOnly(certificate).getTrustManagers());
    }

    private static TrustManagerFactory trustOnly(Certificate certificate) throws IOException {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            trustStore.setCertificateEntry("server", certificate);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            return factory;
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not trust the server certificate", e);
        }
    }
}
