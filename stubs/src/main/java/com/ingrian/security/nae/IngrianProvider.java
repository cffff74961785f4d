/*
 * STAND-IN for Ingrian/SafeNet NAE's JCE provider (the NAE key server and its library can't be had
 * here). The server's keys of a user are a file in the stand-in device folder (see hsm.standin):
 * a key generated with an NAEParameterSpec is made there under its name, and the "NAE" keystore,
 * loaded from a stream carrying the user name, lists them. Crypto is the JDK's own.
 */
package com.ingrian.security.nae;

import hsm.standin.StandInServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Properties;

import javax.crypto.SecretKey;

public class IngrianProvider extends Provider {
  private static final long serialVersionUID = 1L;

  public IngrianProvider() {
    super("IngrianProvider", 1.0, "Stand-in for the Ingrian NAE JCE provider");
    putService(StandInServices.service(this, "KeyStore", "NAE", ServerKeyStore::new));
    putService(StandInServices.service(this, "KeyGenerator", "AES", ServerKeyGenerator::new));
    putService(StandInServices.service(this, "Cipher", "AES/CTR/NoPadding",
        () -> new StandInServices.CipherService("AES/CTR/NoPadding")));
  }

  private static File userFile(String username) {
    return new File(StandInServices.deviceDir("ingrian"), username + ".keys");
  }

  private static void save(String username, String keyName, SecretKey key) throws IOException {
    Properties keys = StandInServices.read(userFile(username));
    keys.setProperty(keyName, StandInServices.encode(key));
    StandInServices.store(userFile(username), keys);
  }

  /** Makes the key on the server, under the name and for the user of its NAEParameterSpec. */
  static class ServerKeyGenerator extends StandInServices.AesKeyGenerator {
    private NAEParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof NAEParameterSpec)) {
        super.engineInit(params, random);
      }
      spec = (NAEParameterSpec) params;
      engineInit(spec.getKeySize(), random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
      SecretKey key = super.engineGenerateKey();
      if (spec != null) {
        try {
          save(spec.getSession().getUsername(), spec.getKeyName(), key);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
      return key;
    }
  }

  /** The keys of one user on the server; load and store streams carry the user name. */
  static class ServerKeyStore extends StandInServices.SecretKeyStoreSpi {
    private String username = "";

    @Override
    protected void changed() throws IOException {
      Properties stored = new Properties();
      for (String alias : keys.keySet()) {
        stored.setProperty(alias, StandInServices.encode(keys.get(alias)));
      }
      StandInServices.store(userFile(username), stored);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
      if (stream != null) {
        username = StandInServices.text(stream);
      }
      keys.clear();
      Properties stored = StandInServices.read(userFile(username));
      for (String alias : stored.stringPropertyNames()) {
        keys.put(alias, StandInServices.decode(stored.getProperty(alias)));
      }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
      changed();
      StandInServices.write(stream, username);
    }
  }
}
