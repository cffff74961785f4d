package com.wellerix.keytrustee.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The deposit group name challenge of a join request: the name, encrypted with AES/GCM under a
 * key of 16 characters (the start of the deposit group password), so that only a peer holding the
 * same password can read it. The text form is Base64 of the IV followed by the sealed name.
 */
public class DepositGroupUtility {

  private static final int IV_LENGTH = 12;
  private static final SecureRandom RANDOM = new SecureRandom();

  public static String encryptString(String plainText, String key)
      throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(iv);
    byte[] sealed;
    try {
      sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      // Encryption with GCM needs no padding and reads no tag, so neither can happen here.
      throw new InvalidKeyException(e);
    }
    byte[] message = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
    System.arraycopy(sealed, 0, message, IV_LENGTH, sealed.length);
    return Base64.getEncoder().encodeToString(message);
  }

  /**
   * A text encrypted under another key fails the GCM tag check with a GeneralSecurityException.
   */
  public static String decryptString(String cipherText, String key)
      throws GeneralSecurityException, UnsupportedEncodingException {
    byte[] message = Base64.getDecoder().decode(cipherText);
    if (message.length <= IV_LENGTH) {
      throw new GeneralSecurityException("Encrypted text is too short");
    }
    byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(message, IV_LENGTH))
        .doFinal(message, IV_LENGTH, message.length - IV_LENGTH);
    return new String(plain, "UTF-8");
  }

  private static Cipher cipher(int mode, String key, byte[] iv)
      throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    Cipher cipher;
    try {
      cipher = Cipher.getInstance("AES/GCM/NoPadding");
    } catch (NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e);
    }
    cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }
}
