package com.wellerix.keytrustee;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory that accepts any server certificate, for the sslInsecure setting.
 */
class InsecureSSLSocketFactory extends DelegatingSSLSocketFactory {

    InsecureSSLSocketFactory(SSLContext sslContext) throws IOException {
        super(sslContext, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }});
    }
}
