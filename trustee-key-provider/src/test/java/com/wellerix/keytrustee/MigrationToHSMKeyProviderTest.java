package com.wellerix.keytrustee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.keytrustee.dao.MetastoreTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;

import keyserver.StandInKeyServer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension.EncryptedKeyVersion;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HSMKeyProvider starting in migration mode takes over the keys of a TrusteeKeyProvider listed
 * after it in its URI, and decrypts what was encrypted under them through that provider.
 */
public class MigrationToHSMKeyProviderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static void writeXml(Configuration conf, File file) throws Exception {
    try (OutputStream out = new FileOutputStream(file)) {
      conf.writeXml(out);
    }
  }

  @Test
  public void keytrusteeKeysAreMigrated() throws Exception {
    StandInKeyServer keyServer = new StandInKeyServer(folder.newFolder("state"));
    keyServer.start(0);
    File kmsConfigDir = folder.newFolder("kms");
    try {
      Configuration ktsSite = TrusteeKeyProviderTest.keyServerConf(keyServer.getPort());
      String keytrusteeUri = "keytrustee://file@" + new File(folder.getRoot(), "client").getAbsolutePath() + "/";
      KeyProviderCryptoExtension keytrustee = KeyProviderCryptoExtension.createKeyProviderCryptoExtension(
          new TrusteeKeyProvider(URI.create(keytrusteeUri), ktsSite));
      keytrustee.createKey("legacy", new KeyProvider.Options(ktsSite));
      EncryptedKeyVersion encrypted = keytrustee.generateEncryptedKey("legacy");
      String legacyVersion = keytrustee.getCurrentKey("legacy").getVersionName();
      keytrustee.createKey("wide", new KeyProvider.Options(ktsSite).setBitLength(256));

      File ktsSiteFile = new File(folder.newFolder("ktkms"), TrusteeKeyProviderConfiguration.KTS_SITE_XML);
      writeXml(ktsSite, ktsSiteFile);
      for (String file : new String[] {"core-site.xml", "kms-site.xml", "ssl-server.xml"}) {
        writeXml(new Configuration(false), new File(kmsConfigDir, file));
      }
      System.setProperty("kms.config.dir", kmsConfigDir.getAbsolutePath());
      Configuration conf = com.wellerix.keytrustee.HSMKeyProviderTest.settings(folder.newFolder("data"),
          MetastoreTest.TEST_DATABASE_URL);
      conf.set("cloudera.hsmkp.initiatemigration", "true");
      conf.set(HSMKeyProvider.REENCRYPTION_CRYPTO_ENABLE, "true");
      conf.set("cloudera.hsmkp.ktkms.config.dir", ktsSiteFile.getAbsolutePath());
      HSMKeyProvider hsm = (HSMKeyProvider) new HSMKeyProvider.Factory().createProvider(
          URI.create("cloudera.hsmkp://localhost/," + keytrusteeUri), conf);
      try {
        assertTrue(hsm.getKeys().contains("legacy"));
        assertTrue(hsm.getMetadata("legacy").getAttributes().containsValue(legacyVersion));
        assertArrayEquals(keytrustee.decryptEncryptedKey(encrypted).getMaterial(),
            hsm.decryptEncryptedKey(encrypted).getMaterial());
        assertEquals(256, hsm.getMetadata("wide").getBitLength());
        assertEquals(32, hsm.getCurrentKey("wide").getMaterial().length);
      } finally {
        hsm.close();
      }
    } finally {
      System.clearProperty("kms.config.dir");
      keyServer.stop();
    }
  }
}
