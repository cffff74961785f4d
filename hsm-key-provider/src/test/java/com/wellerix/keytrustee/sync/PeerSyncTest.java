package com.wellerix.keytrustee.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.keytrustee.HSMKeyProvider;
import com.wellerix.keytrustee.HSMKeyProviderTest;
import com.wellerix.keytrustee.dao.MetastoreTest;
import com.wellerix.keytrustee.util.SelfTrustingSSLChannelPipelineFactory;
import com.wellerix.keytrustee.util.TLSConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.KeyProvider.KeyVersion;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension.EncryptedKeyVersion;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two HSMKeyProvider instances in one group, each on its own metastore and message port, listing
 * each other (as localhost and 127.0.0.1) in their kms_server.properties.
 */
public class PeerSyncTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private Configuration instance(String name, String databaseUrl, int messagePort, String peers) throws Exception {
    File configDir = folder.newFolder(name + "-conf");
    FileUtils.writeStringToFile(new File(configDir, "kms_server.properties"), peers, "UTF-8");
    for (String file : new String[] {"kms-site.xml", "ssl-server.xml"}) {
      try (OutputStream out = new FileOutputStream(new File(configDir, file))) {
        new Configuration(false).writeXml(out);
      }
    }
    Configuration conf = HSMKeyProviderTest.settings(folder.newFolder(name + "-data"), databaseUrl);
    conf.set("cloudera.hsmkp.message.port", String.valueOf(messagePort));
    conf.set("cloudera.hsmkp.ssl.verify.hostnames", "false");
    conf.set("kms.config.dir", configDir.getAbsolutePath());
    return conf;
  }

  /** Each instance reads its peers from the kms.config.dir it starts with. */
  private static HSMKeyProvider open(Configuration conf) throws Exception {
    System.setProperty("kms.config.dir", conf.get("kms.config.dir"));
    try {
      return (HSMKeyProvider) new HSMKeyProvider.Factory().createProvider(URI.create("cloudera.hsmkp://localhost/"), conf);
    } finally {
      System.clearProperty("kms.config.dir");
    }
  }

  private static int openFiles() {
    return new File("/proc/self/fd").list().length;
  }

  @Test
  public void messageServerChannelsLeaveTheKeystoresClosed() throws Exception {
    File dataDir = folder.newFolder("tls");
    Configuration conf = new Configuration(false);
    conf.set("cloudera.hsmkp.data_dir", dataDir.getAbsolutePath());
    // The key store generated for the first channel then serves as trust store too.
    conf.set("ssl.server.truststore.location", new File(dataDir, "hsmkp.keystore").getAbsolutePath());
    SelfTrustingSSLChannelPipelineFactory pipelines = new SelfTrustingSSLChannelPipelineFactory(
        new TLSConfiguration(null, conf));
    pipelines.getPipeline();
    int openBefore = openFiles();
    for (int i = 0; i < 10; i++) {
      pipelines.getPipeline();
    }
    assertTrue(openFiles() - openBefore < 10);
  }

  @Test
  public void keysMadeOnOnePeerAreServedByTheOther() throws Exception {
    int portA = freePort();
    int portB = freePort();
    String peers = "localhost:cloudera.hsmkp.message.port=" + portA + "\n"
        + "127.0.0.1:cloudera.hsmkp.message.port=" + portB + "\n\n";
    Configuration confA = instance("a", MetastoreTest.TEST_DATABASE_URL, portA, peers);
    Configuration confB = instance("b", MetastoreTest.TEST_DATABASE_URL + "_peer", portB, peers);
    HSMKeyProvider a = open(confA);
    HSMKeyProvider b = open(confB);
    try {
      KeyVersion created = a.createKey("shared", new KeyProvider.Options(confA).setBitLength(128));
      assertArrayEquals(created.getMaterial(), b.getCurrentKey("shared").getMaterial());
      EncryptedKeyVersion encrypted = a.generateEncryptedKey("shared");
      assertArrayEquals(a.decryptEncryptedKey(encrypted).getMaterial(), b.decryptEncryptedKey(encrypted).getMaterial());

      KeyVersion rolled = a.rollNewVersion("shared");
      assertEquals(rolled.getVersionName(), b.getCurrentKey("shared").getVersionName());

      b.close();
      b = open(confB);
      assertArrayEquals(rolled.getMaterial(), b.getCurrentKey("shared").getMaterial());

      a.deleteKey("shared");
      assertFalse(b.getKeys().contains("shared"));
      assertTrue(a.getKeys().isEmpty());

      // Each key is sent to the peer over the connection already open to it.
      int openBefore = openFiles();
      for (int i = 0; i < 10; i++) {
        a.createKey("many" + i, new KeyProvider.Options(confA).setBitLength(128));
      }
      assertTrue(b.getKeys().contains("many9"));
      assertTrue(openFiles() - openBefore < 10);

      // A new peer on an empty metastore takes every version, the newest as current.
      a.createKey("later", new KeyProvider.Options(confA).setBitLength(128));
      KeyVersion newest = a.rollNewVersion("later");
      b.close();
      b = open(instance("c", MetastoreTest.TEST_DATABASE_URL + "_peer", portB, peers));
      assertEquals(newest.getVersionName(), b.getCurrentKey("later").getVersionName());
    } finally {
      a.close();
      b.close();
    }
  }
}
