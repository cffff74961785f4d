package org.apache.hadoop.crypto.key.kms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.keytrustee.TrusteeKeyProviderTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

import keyserver.StandInKeyServer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.KeyProvider.KeyVersion;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension.EncryptedKeyVersion;
import org.apache.hadoop.crypto.key.KeyProviderFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Hadoop KMS with TrusteeKeyProvider on the key-server stand-in, used through KMS's REST API, as
 * its clients (KMSClientProvider, the trustee operations) use it.
 */
public class TrusteeKmsTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static StandInKeyServer keyServer;
  private static KMSWebServer kms;
  private static KeyProvider source;
  private static KeyProviderCryptoExtension client;

  private static void writeXml(Configuration conf, File file) throws Exception {
    try (OutputStream out = new FileOutputStream(file)) {
      conf.writeXml(out);
    }
  }

  @BeforeClass
  public static void startKms() throws Exception {
    keyServer = new StandInKeyServer(folder.newFolder("state"));
    keyServer.start(0);
    String sourceUri = "jceks://file@" + new File(folder.getRoot(), "source.jceks").getAbsolutePath();
    source = KeyProviderFactory.get(URI.create(sourceUri), new Configuration(false));
    source.createKey("migrated", new KeyProvider.Options(new Configuration(false)));
    source.rollNewVersion("migrated");
    source.flush();

    File confDir = folder.newFolder("conf");
    writeXml(TrusteeKeyProviderTest.keyServerConf(keyServer.getPort()), new File(confDir, "kts-site.xml"));
    Configuration kmsSite = new Configuration(false);
    kmsSite.set(KMSConfiguration.KEY_PROVIDER_URI, "keytrustee://file@"
        + new File(folder.getRoot(), "client").getAbsolutePath() + "/," + sourceUri);
    kmsSite.set("hadoop.kms.http.port", "0");
    writeXml(kmsSite, new File(confDir, "kms-site.xml"));
    writeXml(new Configuration(false), new File(confDir, "core-site.xml"));
    Configuration acls = new Configuration(false);
    for (String type : new String[] {"MANAGEMENT", "GENERATE_EEK", "DECRYPT_EEK", "READ"}) {
      acls.set("default.key.acl." + type, "*");
    }
    for (TrusteeACLs.Type type : TrusteeACLs.Type.values()) {
      acls.set("keytrustee.kms.acl." + type.name(), "admin");
    }
    writeXml(acls, new File(confDir, "kms-acls.xml"));
    System.setProperty(KMSConfiguration.KMS_CONFIG_DIR, confDir.getAbsolutePath());

    kms = new KMSWebServer(KMSConfiguration.getKMSConf(), new Configuration(false));
    kms.start();
    client = KeyProviderCryptoExtension.createKeyProviderCryptoExtension(KeyProviderFactory.get(
        URI.create("kms://http@localhost:" + kms.getKMSUrl().getPort() + "/kms"), new Configuration()));
  }

  @AfterClass
  public static void stopKms() throws Exception {
    kms.stop();
    keyServer.stop();
    System.clearProperty(KMSConfiguration.KMS_CONFIG_DIR);
  }

  private static int trusteeOp(String key, String op, String user) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(kms.getKMSUrl() + "/v1/trustee/key/" + key
        + "?trusteeOp=" + op + "&user.name=" + user).openConnection();
    conn.setRequestMethod("POST");
    return conn.getResponseCode();
  }

  @Test
  public void keysAndEncryptedKeysThroughKms() throws Exception {
    KeyVersion created = client.createKey("kms-key", new KeyProvider.Options(new Configuration(false)));
    KeyVersion rolled = client.rollNewVersion("kms-key");

    assertEquals(rolled.getVersionName(), client.getCurrentKey("kms-key").getVersionName());
    assertArrayEquals(created.getMaterial(), client.getKeyVersion(created.getVersionName()).getMaterial());
    assertEquals(2, client.getMetadata("kms-key").getVersions());
    EncryptedKeyVersion encrypted = client.generateEncryptedKey("kms-key");
    assertEquals(rolled.getVersionName(), encrypted.getEncryptionKeyVersionName());
    assertEquals(16, client.decryptEncryptedKey(encrypted).getMaterial().length);
  }

  @Test
  public void undeleteAndPurgeFollowTheirAcls() throws Exception {
    KeyVersion created = client.createKey("acl-key", new KeyProvider.Options(new Configuration(false)));
    client.deleteKey("acl-key");
    assertNull(client.getCurrentKey("acl-key"));

    assertEquals(403, trusteeOp("acl-key", "undelete", "bob"));
    assertEquals(200, trusteeOp("acl-key", "undelete", "admin"));
    assertArrayEquals(created.getMaterial(), client.getCurrentKey("acl-key").getMaterial());

    assertEquals(403, trusteeOp("acl-key", "purge", "bob"));
    assertEquals(200, trusteeOp("acl-key", "purge", "admin"));
    assertFalse(client.getKeys().contains("acl-key"));
  }

  @Test
  public void migrateCopiesTheKeysOfTheSecondProvider() throws Exception {
    assertEquals(403, trusteeOp("any", "migrate", "bob"));
    assertEquals(200, trusteeOp("any", "migrate", "admin"));

    List<KeyVersion> migrated = client.getKeyVersions("migrated");
    List<KeyVersion> original = source.getKeyVersions("migrated");
    assertEquals(2, migrated.size());
    assertArrayEquals(original.get(1).getMaterial(), client.getCurrentKey("migrated").getMaterial());
    assertTrue(migrated.get(0).getVersionName().length() == 43);

    // A second migration finds every version already migrated.
    assertEquals(200, trusteeOp("any", "migrate", "admin"));
    assertEquals(2, client.getKeyVersions("migrated").size());
  }
}
