package com.wellerix.keytrustee;

import com.wellerix.keytrustee.dao.DaoManager;
import com.wellerix.keytrustee.dao.MasterKeyDao;
import com.wellerix.keytrustee.entity.EncryptedMasterKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The master key, under which the metastore keystore keeps key material. It is made once, at the
 * first start, and stored as an EncryptedMasterKey: encrypted with AES/GCM under a key derived
 * from the keystore password (PBKDF2), as Base64 of salt, IV and sealed key.
 */
public class ClouderaMasterKey {

  private static final Logger LOG = LoggerFactory.getLogger(ClouderaMasterKey.class);
  private static final int SALT_LENGTH = 16;
  private static final int IV_LENGTH = 12;
  private static final int ITERATIONS = 65536;

  private final MasterKeyDao masterKeyDao;

  public ClouderaMasterKey(DaoManager daoManager) {
    this.masterKeyDao = new MasterKeyDao(daoManager);
  }

  /**
   * Makes and stores a new master key, unless one is stored already.
   */
  public void generateKey(String password) throws IOException {
    if (!masterKeyDao.getAll().isEmpty()) {
      return;
    }
    try {
      byte[] masterKey = new byte[32];
      SecureRandom random = new SecureRandom();
      random.nextBytes(masterKey);
      byte[] salt = new byte[SALT_LENGTH];
      random.nextBytes(salt);
      byte[] iv = new byte[IV_LENGTH];
      random.nextBytes(iv);
      byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, iv)
          .doFinal(Base64.getEncoder().encodeToString(masterKey).getBytes(StandardCharsets.UTF_8));
      byte[] stored = new byte[SALT_LENGTH + IV_LENGTH + sealed.length];
      System.arraycopy(salt, 0, stored, 0, SALT_LENGTH);
      System.arraycopy(iv, 0, stored, SALT_LENGTH, IV_LENGTH);
      System.arraycopy(sealed, 0, stored, SALT_LENGTH + IV_LENGTH, sealed.length);
      masterKeyDao.create(new EncryptedMasterKey(Base64.getEncoder().encodeToString(stored)));
    } catch (GeneralSecurityException e) {
      throw new IOException("Could not create the master key", e);
    }
    LOG.info("Created the master key.");
  }

  /**
   * The stored master key, or null when the password does not decrypt it.
   */
  public String getMasterKey(String password) throws GeneralSecurityException {
    List<EncryptedMasterKey> keys = masterKeyDao.getAll();
    if (keys.isEmpty()) {
      return null;
    }
    byte[] stored = Base64.getDecoder().decode(keys.get(0).getKey());
    try {
      byte[] masterKey = cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(stored, SALT_LENGTH),
          Arrays.copyOfRange(stored, SALT_LENGTH, SALT_LENGTH + IV_LENGTH))
          .doFinal(stored, SALT_LENGTH + IV_LENGTH, stored.length - SALT_LENGTH - IV_LENGTH);
      return new String(masterKey, StandardCharsets.UTF_8);
    } catch (AEADBadTagException e) {
      return null;
    }
  }

  private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }
}
