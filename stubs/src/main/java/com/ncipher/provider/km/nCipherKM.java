/*
 * STAND-IN for Thales/nCipher's nCipherKM JCE provider (the HSM and its library can't be had
 * here). As on a Security World, every key is a blob file key_jcecsp_<ident> in the kmdata/local
 * folder (system property or environment variable NFAST_KMLOCAL, default /opt/nfast/kmdata/local),
 * and a "ncipher.sworld" keystore is the file key_jcecsp_<id> of its aliases; its id is what store
 * writes and load reads. Crypto is the JDK's own.
 */
package com.ncipher.provider.km;

import hsm.standin.StandInServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.SecretKey;

public class nCipherKM extends Provider {
  private static final long serialVersionUID = 1L;
  private static final String BLOB_PREFIX = "key_jcecsp_";

  public nCipherKM() {
    super("nCipherKM", 1.0, "Stand-in for the nCipherKM JCE provider");
    putService(StandInServices.service(this, "KeyStore", "ncipher.sworld", SecurityWorldKeyStore::new));
    putService(StandInServices.service(this, "KeyGenerator", "AES", () -> new StandInServices.AesKeyGenerator() {
      @Override
      protected SecretKey engineGenerateKey() {
        return new KMKey(newIdent(), super.engineGenerateKey());
      }
    }));
    for (String transformation : new String[] {"AES/CTR/NoPadding", "AES/CBC/PKCS5Padding",
        "RSA/ECB/OAEPWithSHA1AndMGF1Padding", "RSA/ECB/PKCS1Padding"}) {
      putService(StandInServices.service(this, "Cipher", transformation,
          () -> new StandInServices.CipherService(transformation)));
    }
    putService(StandInServices.service(this, "KeyPairGenerator", "RSA", StandInServices.RsaKeyPairGenerator::new));
    putService(StandInServices.service(this, "KeyFactory", "RSA", StandInServices.RsaKeyFactory::new));
    // Random bytes come from the JDK's SecureRandom in this stub, unlike the nCipherKM provider,
    // whose RNG service draws them from the nCipher module's hardware generator.
    putService(StandInServices.service(this, "SecureRandom", "RNG", StandInServices.RandomService::new));
  }

  private static String newIdent() {
    return new BigInteger(160, new SecureRandom()).toString(16);
  }

  private static File blob(String suffix) {
    String dir = System.getProperty("NFAST_KMLOCAL", System.getenv("NFAST_KMLOCAL"));
    File kmLocal = new File(dir == null ? "/opt/nfast/kmdata/local" : dir);
    kmLocal.mkdirs();
    return new File(kmLocal, BLOB_PREFIX + suffix);
  }

  static class SecurityWorldKeyStore extends StandInServices.SecretKeyStoreSpi {
    private String id;

    @Override
    protected SecretKey toStoredKey(SecretKey key) {
      return key instanceof KMKey ? key : new KMKey(newIdent(), key);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
      keys.clear();
      if (stream == null) {
        id = newIdent();
        return;
      }
      id = StandInServices.text(stream);
      Properties aliases = StandInServices.read(blob(id));
      for (String alias : aliases.stringPropertyNames()) {
        String ident = aliases.getProperty(alias);
        Properties key = StandInServices.read(blob(ident));
        if (key.getProperty("key") != null) {
          keys.put(alias, new KMKey(ident, StandInServices.decode(key.getProperty("key"))));
        }
      }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
      Properties aliases = new Properties();
      for (String alias : keys.keySet()) {
        KMKey key = (KMKey) keys.get(alias);
        String ident = key.getKey().getIdent();
        aliases.setProperty(alias, ident);
        if (!blob(ident).exists()) {
          Properties blob = new Properties();
          blob.setProperty("key", StandInServices.encode(key));
          StandInServices.store(blob(ident), blob);
        }
      }
      StandInServices.store(blob(id), aliases);
      StandInServices.write(stream, id);
    }
  }
}
