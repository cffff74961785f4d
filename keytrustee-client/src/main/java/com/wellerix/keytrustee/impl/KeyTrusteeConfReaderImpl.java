/*
 * Holds three caller-supplied input streams, for the configuration, the public key ring and the
 * secret key ring, and returns them unchanged. It never opens, reads or closes them, so the caller
 * keeps ownership of their lifecycle.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.KeyTrusteeConfReader;

import java.io.InputStream;

public class KeyTrusteeConfReaderImpl implements KeyTrusteeConfReader {

    private final InputStream conf;
    private final InputStream pub;
    private final InputStream sec;

    /**
     * Arguments are stored as given, including null, with no validation.
     */
    public KeyTrusteeConfReaderImpl(InputStream conf, InputStream pub, InputStream sec) {
        this.conf = conf;
        this.pub = pub;
        this.sec = sec;
    }

    public InputStream getConfInputStream() {
        return conf;
    }

    public InputStream getPublicKeyRingInputStream() {
        return pub;
    }

    public InputStream getSecretKeyRingInputStream() {
        return sec;
    }
}
