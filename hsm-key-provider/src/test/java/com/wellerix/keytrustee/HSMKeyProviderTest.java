package com.wellerix.keytrustee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.keytrustee.dao.MetastoreTest;
import com.wellerix.keytrustee.util.Environment;
import com.wellerix.keytrustee.util.HSMKeyProviderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.KeyProvider.KeyVersion;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension.EncryptedKeyVersion;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HSMKeyProvider on the PostgreSQL metastore (an empty database for each test), without an HSM
 * and with each HSM helper on its vendor stand-in.
 */
public class HSMKeyProviderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void loadDriver() throws Exception {
    Class.forName("org.postgresql.Driver");
  }

  /** The settings of kms-site.xml for one instance, on an empty metastore. */
  public static Configuration settings(File dataDir, String databaseUrl) throws Exception {
    Properties database = MetastoreTest.emptyDatabase(databaseUrl);
    Configuration conf = new Configuration(false);
    conf.set("cloudera.hsmkp.metastore.connectionurl", database.getProperty("javax.jdo.option.ConnectionURL"));
    conf.set("cloudera.hsmkp.keystore.password", "keystore-password");
    conf.set("cloudera.hsmkp.nohsm", "true");
    conf.set("cloudera.hsmkp.message.port", "0");
    conf.set("cloudera.hsmkp.data_dir", dataDir.getAbsolutePath());
    conf.set("cloudera.trustee.keyprovider.org", "group");
    conf.set("cloudera.trustee.keyprovider.auth", "deposit-group-password");
    return conf;
  }

  private static HSMKeyProvider open(Configuration conf) throws IOException {
    return (HSMKeyProvider) new HSMKeyProvider.Factory().createProvider(URI.create("cloudera.hsmkp://localhost/"), conf);
  }

  private Configuration hsmSettings(String provider) throws Exception {
    File device = folder.newFolder("device");
    System.setProperty("hsm.standin.dir", device.getAbsolutePath());
    System.setProperty("NFAST_KMLOCAL", device.getAbsolutePath());
    Configuration conf = settings(folder.newFolder("data"), MetastoreTest.TEST_DATABASE_URL);
    conf.set("cloudera.hsmkp.nohsm", "false");
    conf.set("cloudera.hsmkp.hsm.provider", provider);
    conf.set("cloudera.hsmkp.hsm.password", "hsm-password");
    conf.set("cloudera.hsmkp.hsm.slot", "1");
    conf.set("cloudera.hsmkp.hsm.username", "kms");
    conf.set("cloudera.hsmkp.hsm.thales.kmdata.local", device.getAbsolutePath());
    return conf;
  }

  private static KeyProvider.Options options(Configuration conf) {
    return new KeyProvider.Options(conf).setBitLength(128).setDescription("test key");
  }

  @Test
  public void keysWithoutAnHsmSurviveARestartUnderTheMasterKey() throws Exception {
    Configuration conf = settings(folder.newFolder("data"), MetastoreTest.TEST_DATABASE_URL);
    HSMKeyProvider provider = open(conf);
    KeyVersion first = provider.createKey("generated", options(conf));
    byte[] material = new byte[16];
    Arrays.fill(material, (byte) 3);
    provider.createKey("given", material, options(conf));
    KeyVersion rolled = provider.rollNewVersion("generated");
    EncryptedKeyVersion encrypted = provider.generateEncryptedKey("generated");
    byte[] decrypted = provider.decryptEncryptedKey(encrypted).getMaterial();
    provider.close();

    provider = open(conf);
    try {
      assertEquals(Arrays.asList("generated", "given"), sorted(provider.getKeys()));
      assertArrayEquals(material, provider.getCurrentKey("given").getMaterial());
      assertArrayEquals(first.getMaterial(), provider.getKeyVersion(first.getVersionName()).getMaterial());
      assertEquals(rolled.getVersionName(), provider.getCurrentKey("generated").getVersionName());
      assertEquals(2, provider.getKeyVersions("generated").size());
      assertEquals(2, provider.getMetadata("generated").getVersions());
      assertEquals("test key", provider.getMetadata("generated").getDescription());
      assertArrayEquals(decrypted, provider.decryptEncryptedKey(encrypted).getMaterial());
      EncryptedKeyVersion reencrypted = provider.reencryptEncryptedKey(encrypted);
      assertEquals(rolled.getVersionName(), reencrypted.getEncryptionKeyVersionName());
      assertArrayEquals(decrypted, provider.decryptEncryptedKey(reencrypted).getMaterial());
      assertEquals(3, provider.getKeyVersionsWithSeqNumGreaterThan(0L).size());

      provider.deleteKey("given");
      assertEquals(Collections.singletonList("generated"), provider.getKeys());
      assertNull(provider.getCurrentKey("given"));
      try {
        provider.createKey("given", material, options(conf));
        fail("created over a deleted key");
      } catch (IOException e) {
        assertTrue(e.getMessage().contains("deleted but not purged"));
      }
    } finally {
      provider.close();
    }
  }

  @Test
  public void anotherKeystorePasswordCannotOpenTheMasterKey() throws Exception {
    Configuration conf = settings(folder.newFolder("data"), MetastoreTest.TEST_DATABASE_URL);
    open(conf).close();
    conf.set("cloudera.hsmkp.keystore.password", "another-password");
    try {
      open(conf);
      fail("opened with another password");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("Incorrect KeyStore Password"));
    }
  }

  @Test
  public void migrationWithoutReencryptionLeavesTheStartRunning() throws Exception {
    Configuration conf = settings(folder.newFolder("data"), MetastoreTest.TEST_DATABASE_URL);
    conf.set("cloudera.hsmkp.initiatemigration", "true");
    File ktsSite = new File(folder.newFolder("kt-kms"), "kts-site.xml");
    File kmsConfigDir = folder.newFolder("kms");
    for (File file : new File[] {ktsSite, new File(kmsConfigDir, "kms-site.xml"), new File(kmsConfigDir, "ssl-server.xml")}) {
      try (OutputStream out = new FileOutputStream(file)) {
        new Configuration(false).writeXml(out);
      }
    }
    conf.set("cloudera.hsmkp.ktkms.config.dir", ktsSite.getAbsolutePath());
    System.setProperty("kms.config.dir", kmsConfigDir.getAbsolutePath());
    try {
      open(conf).close();
    } finally {
      System.clearProperty("kms.config.dir");
    }
  }

  @Test
  public void passwordsSetOnlyInTheEnvironmentAreUsed() {
    final Map<String, String> variables = new HashMap<String, String>();
    variables.put("PGPASSWORD", "database-password");
    variables.put("DEPOSIT_GROUP_PASSWORD_CALLBACK", "deposit-group-password");
    HSMKeyProviderConfiguration config = new HSMKeyProviderConfiguration(new Environment() {
      @Override
      public boolean containsKey(String name) {
        return variables.containsKey(name);
      }

      @Override
      public String get(String name) {
        return variables.get(name);
      }
    }, URI.create("cloudera.hsmkp://localhost/"), new Configuration(false));
    assertEquals("database-password", config.getDBPassword());
    assertEquals("deposit-group-password", config.getDepositGroupConfiguration().getPassword());
  }

  private void hsmKeyDecryptsWhatItEncrypted(String hsmProvider) throws Exception {
    final Configuration conf = hsmSettings(hsmProvider);
    final HSMKeyProvider first = open(conf);
    // As in KMS, the keys are made in another thread than the provider.
    ExecutorService requests = Executors.newSingleThreadExecutor();
    final EncryptedKeyVersion encrypted = requests.submit(() -> {
      assertNull(first.createKey("hsm-key", options(conf)).getMaterial());
      EncryptedKeyVersion generated = first.generateEncryptedKey("hsm-key");
      first.rollNewVersion("hsm-key");
      return generated;
    }).get();
    byte[] decrypted = requests.submit(() -> first.decryptEncryptedKey(encrypted).getMaterial()).get();
    requests.shutdown();
    first.close();

    HSMKeyProvider provider;

    provider = open(conf);
    try {
      Map<String, String> attributes = provider.getMetadata("hsm-key").getAttributes();
      assertTrue(attributes.get(HSMKeyProvider.HSM_KEY_NAME_KEY).startsWith("hsm-key-"));
      assertEquals(2, provider.getKeyVersions("hsm-key").size());
      assertArrayEquals(decrypted, provider.decryptEncryptedKey(encrypted).getMaterial());
      assertFalse(Arrays.equals(decrypted, provider.decryptEncryptedKey(
          provider.generateEncryptedKey("hsm-key")).getMaterial()));
    } finally {
      provider.close();
    }
  }

  @Test
  public void lunaKeyDecryptsWhatItEncrypted() throws Exception {
    hsmKeyDecryptsWhatItEncrypted("Luna");
  }

  @Test
  public void nCipherKeyDecryptsWhatItEncrypted() throws Exception {
    hsmKeyDecryptsWhatItEncrypted("nCipher");
  }

  @Test
  public void ingrianKeyDecryptsWhatItEncrypted() throws Exception {
    hsmKeyDecryptsWhatItEncrypted("IngrianProvider");
  }

  private static List<String> sorted(List<String> names) {
    Collections.sort(names);
    return names;
  }
}
