package com.wellerix.keytrustee;

import java.io.InputStream;

public interface KeyTrusteeConfReader {
  InputStream getPublicKeyRingInputStream();

  InputStream getSecretKeyRingInputStream();

  InputStream getConfInputStream();
}
