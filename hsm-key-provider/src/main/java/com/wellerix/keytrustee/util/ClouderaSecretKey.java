/*
 * Holds an algorithm name, a format and a private copy of the key bytes behind the SecretKey
 * interface.
 */
package com.wellerix.keytrustee.util;

import javax.crypto.SecretKey;

/**
 * Simple implementation of SecretKey holding a copy of the given encoded key
 * bytes
 *
 */
public class ClouderaSecretKey implements SecretKey {

  private String algorithm;
  private String format;
  private byte[] encoded;

  public ClouderaSecretKey(String algorithm, String format,
      byte[] encoded) {
    this.algorithm = algorithm;
    this.format = format;
    // Copying means later changes to the caller's array leave this key unchanged.
    byte[] newArray = new byte[encoded.length];
    System.arraycopy(encoded, 0, newArray, 0, encoded.length);
    this.encoded = newArray;
  }

  @Override
  public String getAlgorithm() {
    return algorithm;
  }

  @Override
  public String getFormat() {
    return format;
  }

  @Override
  public byte[] getEncoded() {
    return encoded;
  }
}
