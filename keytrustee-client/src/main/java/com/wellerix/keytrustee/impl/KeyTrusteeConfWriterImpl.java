/*
 * Holds three caller-supplied output streams, for the configuration, the public key ring and the
 * secret key ring, and returns them unchanged. It never writes, flushes or closes them, so the
 * caller keeps ownership of their lifecycle.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.KeyTrusteeConfWriter;

import java.io.OutputStream;

public class KeyTrusteeConfWriterImpl implements KeyTrusteeConfWriter {

    private final OutputStream confOut;
    private final OutputStream pubOut;
    private final OutputStream secOut;

    /**
     * Arguments are stored as given, including null, with no validation.
     */
    public KeyTrusteeConfWriterImpl(OutputStream confOut, OutputStream pubOut, OutputStream secOut) {
        this.confOut = confOut;
        this.pubOut = pubOut;
        this.secOut = secOut;
    }

    public OutputStream getConfigOutputStream() {
        return confOut;
    }

    public OutputStream getPublicKeyRingOutputStream() {
        return pubOut;
    }

    public OutputStream getSecretKeyRingOutputStream() {
        return secOut;
    }

}
