/*
 * STAND-IN for SafeNet Luna's JCE provider (the HSM and its library can't be had here). A
 * partition ("slot:N") is a file of keys in the stand-in device folder (see hsm.standin); keys are
 * kept there as they are set, as on the HSM. Ciphers, key generation and random numbers are the
 * JDK's own.
 */
package com.safenetinc.luna.provider;

import hsm.standin.StandInServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.util.Properties;

public class LunaProvider extends Provider {
  private static final long serialVersionUID = 1L;

  public LunaProvider() {
    super("LunaProvider", 1.0, "Stand-in for the Luna JCE provider");
    putService(StandInServices.service(this, "KeyStore", "Luna", SlotKeyStore::new));
    putService(StandInServices.service(this, "KeyGenerator", "AES", StandInServices.AesKeyGenerator::new));
    putService(StandInServices.service(this, "Cipher", "AES/CTR/NoPadding",
        () -> new StandInServices.CipherService("AES/CTR/NoPadding")));
    putService(StandInServices.service(this, "SecureRandom", "LunaRNG", StandInServices.RandomService::new));
  }

  /** The keys of one slot; load and store streams carry the slot ("slot:N"). */
  static class SlotKeyStore extends StandInServices.SecretKeyStoreSpi {
    private String slot = "slot:0";

    private File slotFile() {
      return new File(StandInServices.deviceDir("luna"), slot.replace(':', '-') + ".keys");
    }

    @Override
    protected void changed() throws IOException {
      Properties stored = new Properties();
      for (String alias : keys.keySet()) {
        stored.setProperty(alias, StandInServices.encode(keys.get(alias)));
      }
      StandInServices.store(slotFile(), stored);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
      if (stream != null) {
        slot = StandInServices.text(stream);
      }
      keys.clear();
      Properties stored = StandInServices.read(slotFile());
      for (String alias : stored.stringPropertyNames()) {
        keys.put(alias, StandInServices.decode(stored.getProperty(alias)));
      }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
      changed();
      StandInServices.write(stream, slot);
    }
  }
}
