/*
 * STAND-IN for Ingrian NAE's key generation parameters (the NAE key server can't be had here):
 * the name and size under which the server makes a key for the session's user.
 */
package com.ingrian.security.nae;

import java.security.spec.AlgorithmParameterSpec;

public class NAEParameterSpec implements AlgorithmParameterSpec {
  private final String keyName;
  private final int keySize;
  private final NAESession session;

  public NAEParameterSpec(String keyName, boolean exportable, boolean deletable, boolean versioned,
      int keySize, CustomAttributes attributes, NAESession session) {
    this.keyName = keyName;
    this.keySize = keySize;
    this.session = session;
  }

  String getKeyName() {
    return keyName;
  }

  int getKeySize() {
    return keySize;
  }

  NAESession getSession() {
    return session;
  }
}
