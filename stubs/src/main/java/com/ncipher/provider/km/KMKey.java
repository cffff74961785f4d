/*
 * STAND-IN for nCipher's KMKey (the Thales HSM library can't be had here): a secret key of the
 * stand-in nCipherKM provider, known on the device by its ident.
 */
package com.ncipher.provider.km;

import javax.crypto.SecretKey;

public class KMKey implements SecretKey {
  private static final long serialVersionUID = 1L;

  private final SecretKey key;
  private final KeyData data;

  KMKey(String ident, SecretKey key) {
    this.key = key;
    this.data = new KeyData(ident);
  }

  public KeyData getKey() {
    return data;
  }

  @Override
  public String getAlgorithm() {
    return key.getAlgorithm();
  }

  @Override
  public String getFormat() {
    return key.getFormat();
  }

  @Override
  public byte[] getEncoded() {
    return key.getEncoded();
  }

  /** The device's record of the key. */
  public static class KeyData implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String ident;

    KeyData(String ident) {
      this.ident = ident;
    }

    public String getIdent() {
      return ident;
    }
  }
}
