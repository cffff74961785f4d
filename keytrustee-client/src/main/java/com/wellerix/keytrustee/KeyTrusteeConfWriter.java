package com.wellerix.keytrustee;

import java.io.OutputStream;

public interface KeyTrusteeConfWriter {
  OutputStream getPublicKeyRingOutputStream();

  OutputStream getSecretKeyRingOutputStream();

  OutputStream getConfigOutputStream();
}
