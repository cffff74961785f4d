package com.wellerix.keytrustee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.keytrustee.impl.ClientFactoryImpl;
import com.wellerix.keytrustee.impl.HostnameResolver;
import com.wellerix.keytrustee.util.Environment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import keyserver.StandInKeyServer;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.KeyProvider.KeyVersion;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrusteeKeyProviderTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static StandInKeyServer keyServer;
  private static File confDir;
  private static TrusteeKeyProvider provider;

  /** Settings of kts-site.xml for a stand-in on the given port. */
  public static Configuration keyServerConf(int port) {
    Configuration conf = new Configuration(false);
    String prefix = TrusteeKeyProviderConfiguration.CONFIG_PREFIX;
    conf.set(prefix + "hostname-ACTIVE", "localhost");
    conf.set(prefix + "ktsport", String.valueOf(port));
    conf.set(prefix + "hkpport", String.valueOf(port));
    conf.set(prefix + "hkpssl", "true");
    conf.set(prefix + "insecure", "true");
    conf.set(prefix + "org", "myorg");
    conf.set(prefix + "auth", "myauth");
    conf.set(prefix + "keylength", "1024");
    return conf;
  }

  private static TrusteeKeyProvider open(File dir, Configuration conf) throws IOException {
    return (TrusteeKeyProvider) new TrusteeKeyProvider.Factory().createProvider(
        URI.create("keytrustee://file@" + dir.getAbsolutePath() + "/"), conf);
  }

  @BeforeClass
  public static void startKeyServer() throws Exception {
    keyServer = new StandInKeyServer(folder.newFolder("state"));
    keyServer.start(0);
    confDir = new File(folder.getRoot(), "client");
    provider = open(confDir, keyServerConf(keyServer.getPort()));
  }

  @AfterClass
  public static void stopKeyServer() {
    keyServer.stop();
  }

  @Test
  public void firstStartRegistersTheClientAndARestartReusesIt() throws Exception {
    ClientInfo client = new ClientFactoryImpl().openClient(confDir);
    assertTrue(client.hasServerInfo("localhost"));
    assertEquals(keyServer.getFingerprint(), client.getServerInfo().getFingerprint());

    open(confDir, keyServerConf(keyServer.getPort()));
    assertEquals(client.getFingerprint(), new ClientFactoryImpl().openClient(confDir).getFingerprint());
  }

  @Test
  public void keysAreCreatedReadAndRolled() throws Exception {
    byte[] material = new byte[16];
    Arrays.fill(material, (byte) 7);
    KeyProvider.Options options = new KeyProvider.Options(new Configuration(false)).setBitLength(128)
        .setDescription("given").setAttributes(Collections.singletonMap("team", "a"));
    KeyVersion given = provider.createKey("given", material, options);
    KeyVersion generated = provider.createKey("generated", options);

    assertArrayEquals(material, provider.getCurrentKey("given").getMaterial());
    assertArrayEquals(generated.getMaterial(), provider.getKeyVersion(generated.getVersionName()).getMaterial());
    assertTrue(provider.getKeys().containsAll(Arrays.asList("given", "generated")));
    KeyProvider.Metadata metadata = provider.getMetadata("given");
    assertEquals("given", metadata.getDescription());
    assertEquals(128, metadata.getBitLength());
    assertEquals(Collections.singletonMap("team", "a"), metadata.getAttributes());

    KeyVersion rolled = provider.rollNewVersion("given");
    assertEquals(rolled.getVersionName(), provider.getCurrentKey("given").getVersionName());
    assertEquals(2, provider.getKeyVersions("given").size());
    assertEquals(2, provider.getMetadata("given").getVersions());
    assertArrayEquals(material, provider.getKeyVersion(given.getVersionName()).getMaterial());
    assertNull(provider.getCurrentKey("unknown"));
    assertNull(provider.getMetadata("unknown"));
  }

  @Test
  public void deletedKeysCanBeUndeletedOrPurged() throws Exception {
    KeyProvider.Options options = new KeyProvider.Options(new Configuration(false));
    provider.createKey("deleted", options);
    provider.rollNewVersion("deleted");
    provider.deleteKey("deleted");

    assertNull(provider.getCurrentKey("deleted"));
    assertFalse(provider.getKeys().contains("deleted"));
    assertEquals("Key exists but has been disabled. Use undelete to enable.",
        provider.keyExists("deleted").getReason());
    try {
      provider.createKey("deleted", options);
      fail("created a key over a deleted one");
    } catch (TrusteeKeyProvider.DuplicateKeyException expected) {
    }
    try {
      provider.deleteKey("deleted");
      fail("deleted a deleted key");
    } catch (IOException expected) {
    }

    provider.unDeleteKey("deleted");
    assertEquals(2, provider.getKeyVersions("deleted").size());

    provider.purgeKey("deleted");
    assertFalse(provider.keyExists("deleted").isExisting());
  }

  @Test
  public void poolAndSingleConnectionServeTheSameCalls() throws Exception {
    provider.getKeys();
    assertEquals(0, provider.getActiveConnectionCount());
    assertTrue(provider.getIdleConnectionCount() > 0);

    Configuration single = keyServerConf(keyServer.getPort());
    single.set(TrusteeKeyProviderConfiguration.KEYTRUSTEE_CLIENT_USE_POOL_KEY, "false");
    final TrusteeKeyProvider singleProvider = open(confDir, single);
    final KeyVersion created = singleProvider.createKey("single", new KeyProvider.Options(single));
    assertArrayEquals(created.getMaterial(), provider.getCurrentKey("single").getMaterial());
    assertEquals(0, singleProvider.getIdleConnectionCount());

    // KMS calls its provider from several threads at once; the one connection serves them in turn.
    ExecutorService threads = Executors.newFixedThreadPool(16);
    List<Future<KeyVersion>> results = new ArrayList<Future<KeyVersion>>();
    for (int i = 0; i < 16; i++) {
      final String name = "single" + i;
      results.add(threads.submit(new Callable<KeyVersion>() {
        @Override
        public KeyVersion call() throws Exception {
          KeyVersion own = singleProvider.createKey(name, new KeyProvider.Options(new Configuration(false)));
          assertArrayEquals(created.getMaterial(), singleProvider.getCurrentKey("single").getMaterial());
          return singleProvider.getKeyVersion(own.getVersionName());
        }
      }));
    }
    threads.shutdown();
    for (Future<KeyVersion> result : results) {
      assertEquals(16, result.get().getMaterial().length);
    }
  }

  @Test
  public void poolTakesBackAConnectionNotReturnedInTime() throws Exception {
    Configuration conf = keyServerConf(keyServer.getPort());
    conf.set(TrusteeKeyProviderConfiguration.KEYTRUSTEE_CLIENT_POOL_ABANDONED_TIMEOUT_KEY, "1");
    TrusteeClientConnectionPool pool = new PooledClientConnectionFactory(confDir, new TrusteeKeyProviderConfiguration(
        new Environment(), URI.create("keytrustee://file@" + confDir.getAbsolutePath() + "/"), conf))
        .getKeyTrusteeConnectionPool();
    pool.borrowConnection();
    assertEquals(1, pool.getNumActive());
    for (int i = 0; i < 50 && pool.getNumActive() > 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(0, pool.getNumActive());
  }

  @Test
  public void changedServerSettingsAreCheckedAndSaved() throws Exception {
    File dir = folder.newFolder("changed");
    open(dir, keyServerConf(keyServer.getPort()));
    Configuration changed = keyServerConf(keyServer.getPort());
    changed.set(TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_PASSIVE_HOST_KEY, "127.0.0.1");

    open(dir, changed);
    FailoverServerInfo saved = (FailoverServerInfo) new ClientFactoryImpl().openClient(dir).getServerInfo();
    assertEquals(Arrays.asList("localhost", "127.0.0.1"), saved.getHostnames());

    // An HKP port where no key server answers fails the check; the saved settings stay.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    changed.set(TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_HKP_PORT_KEY, String.valueOf(closedPort));
    open(dir, changed);
    assertEquals(keyServer.getPort(), new ClientFactoryImpl().openClient(dir).getServerInfo().getHkpPort());
  }

  @Test
  public void oldConfigurationFolderIsMovedToTheDefaultOne() throws Exception {
    File parcels = folder.newFolder("parcels");
    File oldDir = new File(new File(parcels, TrusteeKeyProviderConfiguration.DEFAULT_KEYTRUSTEE_55_PARCEL),
        TrusteeKeyProviderConfiguration.DEFAULT_KEYTRUSTEE_CONF_DIR_VALUE);
    FileUtils.copyDirectory(confDir, oldDir);
    File defaultDir = new File(TrusteeKeyProviderConfiguration.DEFAULT_KEYTRUSTEE_CONF_DIR_VALUE);
    FileUtils.deleteDirectory(defaultDir);
    System.setProperty("cdh.parcel.root", parcels.getAbsolutePath());
    try {
      open(defaultDir, keyServerConf(keyServer.getPort())).getKeys();
      assertEquals(new ClientFactoryImpl().openClient(confDir).getFingerprint(),
          new ClientFactoryImpl().openClient(defaultDir).getFingerprint());
    } finally {
      System.clearProperty("cdh.parcel.root");
      FileUtils.deleteDirectory(defaultDir);
    }
  }

  @Test
  public void registrationNeedsHostOrgAndAuth() throws Exception {
    Configuration conf = keyServerConf(keyServer.getPort());
    conf.unset(TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_ORG_KEY);
    File dir = new File(folder.getRoot(), "unregistered");
    try {
      open(dir, conf);
      fail("registered without an org");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains(TrusteeKeyProviderConfiguration.KEYTRUSTEE_SERVER_ORG_KEY));
    }
  }

  @Test
  public void kmsHostsMustShareTheClientKeyThroughZooKeeper() throws Exception {
    File dataDir = folder.newFolder("zookeeper");
    ServerCnxnFactory zooKeeper = ServerCnxnFactory.createFactory(0, 60);
    zooKeeper.startup(new ZooKeeperServer(dataDir, dataDir, 2000));
    String connectString = "localhost:" + zooKeeper.getLocalPort();
    CuratorFramework zkClient = CuratorFrameworkFactory.newClient(connectString, new RetryNTimes(3, 100));
    zkClient.start();
    try {
      String fingerprint = new ClientFactoryImpl().openClient(confDir).getFingerprint().toString();
      String otherHost = "/keytrustee/fingerprint/kms2.example";
      zkClient.create().creatingParentsIfNeeded().forPath(otherHost, fingerprint.getBytes());
      Configuration ha = keyServerConf(keyServer.getPort());
      ha.set(TrusteeKeyProviderConfiguration.KEYTRUSTEE_KMS_HOSTS_KEY,
          new HostnameResolver().getLongHostname() + ",kms2.example");
      ha.set(TrusteeKeyProviderConfiguration.KEYTRUSTEE_ZK_CONNECTION_STRING_KEY, connectString);
      ha.set(TrusteeKeyProviderConfiguration.KEYTRUSTEE_ZK_CONN_WAIT_SEC_KEY, "2");

      open(confDir, ha);
      assertEquals("True", new ClientFactoryImpl().openClient(confDir).getLocal("FINGERPRINT_VALIDATED"));

      zkClient.setData().forPath(otherHost, "2048R/0123".getBytes());
      try {
        open(confDir, ha);
        fail("started with another host's client key");
      } catch (IOException e) {
        assertTrue(e.getMessage().startsWith("Unable to verify private key match"));
      }
    } finally {
      zkClient.close();
      zooKeeper.shutdown();
    }
  }
}
