package com.wellerix.keytrustee.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.keytrustee.entity.DeleteStatusChange;
import com.wellerix.keytrustee.entity.Deposit;
import com.wellerix.keytrustee.entity.DepositGroup;
import com.wellerix.keytrustee.entity.KeyOption;
import com.wellerix.keytrustee.entity.KeyOptionAttribute;
import com.wellerix.keytrustee.entity.Server;
import com.wellerix.keytrustee.entity.ServerState;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DAOs on the PostgreSQL metastore that .ci/run starts (hsm-key-provider/conf/postgres.sh), in
 * a database of their own that each run empties first.
 */
public class MetastoreTest {

  public static final String TEST_DATABASE_URL = "jdbc:postgresql://localhost:27606/ckms_test";

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static PersistenceManagerFactory pmf;
  private static DaoManager daoManager;

  /** The connection settings that HSMKeyProvider hands to the "ckms" factory, on an empty database. */
  public static Properties emptyDatabase(String url) throws Exception {
    try (Connection connection = DriverManager.getConnection(url, "keytrustee", "")) {
      connection.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
    }
    Properties properties = new Properties();
    properties.put("javax.jdo.option.ConnectionURL", url);
    properties.put("javax.jdo.option.ConnectionDriverName", "org.postgresql.Driver");
    properties.put("javax.jdo.option.ConnectionUserName", "keytrustee");
    properties.put("javax.jdo.option.ConnectionPassword", "");
    properties.put("javax.jdo.option.Mapping", "postgresql");
    return properties;
  }

  @BeforeClass
  public static void openMetastore() throws Exception {
    pmf = JDOHelper.getPersistenceManagerFactory(emptyDatabase(TEST_DATABASE_URL), "ckms");
    daoManager = new DaoManager();
    daoManager.setPersistenceManagerFactory(pmf);
  }

  @AfterClass
  public static void closeMetastore() {
    pmf.close();
  }

  private static Deposit deposit(String name, DepositGroup group) {
    Deposit deposit = new Deposit();
    deposit.setName(name);
    deposit.setContent("material of " + name);
    deposit.setGroup(group);
    deposit.setOriginalCreationTime(new Timestamp(System.currentTimeMillis()));
    KeyOption option = new KeyOption();
    option.setCipher("AES/CTR/NoPadding");
    option.setBitLength(128);
    option.getAttributes().add(new KeyOptionAttribute("team", name));
    deposit.setKeyOption(option);
    return deposit;
  }

  @Test
  public void depositsAreVersionedAndDeactivatedByName() throws Exception {
    DepositGroup group = new DepositGroupDao(daoManager).create("group", folder.getRoot().getAbsolutePath());
    group.setAttributes(Collections.singletonMap("THALES_KEYSTORE_ID", "42"));
    ClouderaKMSDao dao = new ClouderaKMSDao(daoManager);
    Deposit first = dao.create(deposit("key", group));
    Deposit second = dao.create(deposit("key", group));
    dao.create(deposit("other", group));

    assertEquals(1, second.getVersion());
    assertEquals(2, dao.findActiveByName("key").size());
    assertEquals(second.getUuid(), dao.findActiveByName("key").get(0).getUuid());
    assertEquals("key", dao.getDeposit(first.getUuid()).getKeyOption().getAttributes().get(0).getValue());
    assertEquals("42", new DepositGroupDao(daoManager).getAttributes("group").get(0).getValue());
    long before = dao.getMaxStatusChangeSeqNum();

    assertEquals(2, dao.deactivateByName("key", 1234L));

    assertTrue(dao.findActiveByName("key").isEmpty());
    assertEquals(2, dao.findInactiveByName("key").size());
    assertNull(dao.findActiveByVersion(first.getUuid()));
    assertNull(dao.getActiveDeposits(first.getUuid()));
    assertEquals(1, dao.getAllActiveDeposits().size());
    assertEquals(2, dao.getVersionsForName("key").size());
    List<DeleteStatusChange> changes = dao.findDeleteStatusChangeGreaterThan(before);
    assertEquals(2, changes.size());
    assertEquals("key", changes.get(0).getDeposit().getName());
    assertEquals(1234L, changes.get(0).getOriginalCreationTime().getTime());
    assertTrue(dao.findDeleteStatusChangeGreaterThan(changes.get(1).getSequenceNumber()).isEmpty());
    assertNotNull(dao.getStatusChange(first.getUuid(), 1234L));
    assertEquals(before + 2, dao.getMaxStatusChangeSeqNum());
    assertEquals(1, dao.findVersionsGreaterThan(second.getSequenceNumber()).size());
    assertEquals(second.getSequenceNumber() + 1, dao.getMaxDepositSeqNam());

    // A version with no active deposit is left as it is; new versions count the deactivated ones.
    dao.deactivateByVersion(first.getUuid(), 1235L);
    assertEquals(2, dao.create(deposit("key", group)).getVersion());
    assertEquals(0, dao.deleteByName("no such name"));
    assertEquals(0, dao.deleteByVersion("no such version"));
  }

  @Test
  public void groupIsNotCreatedWithoutItsIdentifierFile() throws Exception {
    try {
      new DepositGroupDao(daoManager).create("unwritten", folder.newFile("not-a-folder").getAbsolutePath());
      fail("created a group without writing its identifier file");
    } catch (IOException expected) {
    }
  }

  @Test
  public void serversAreFoundByStateHostAndPort() {
    ServerDao dao = new ServerDao(daoManager);
    Server self = dao.addSelfServer(11371);
    Server peer = dao.addServer(ClouderaKMSDao.genUuid(), "peer.example", "11372");
    dao.addDeactivatedServer("old.example", "11373");

    assertEquals(self.getUuid(), dao.findSelf().getUuid());
    assertEquals(ServerState.SELF, dao.findSelf().getState());
    assertEquals(2, dao.findActive().size());
    assertEquals(Collections.singletonList(peer.getUuid()), uuids(dao.findOtherActive()));
    assertEquals(Collections.singletonList(peer.getUuid()), uuids(dao.findByHostname("peer.example")));
    assertEquals(peer.getUuid(), dao.findByHostnameAndPort("peer.example", 11372).getUuid());
    assertNull(dao.findByHostnameAndPort("peer.example", 11373));
    assertEquals(peer.getUuid(), dao.findbyUuid(peer.getUuid()).getUuid());

    // A failed create leaves no open transaction behind for the next one.
    try {
      dao.addServer(peer.getUuid(), "copy.example", "11374");
      fail("stored a second server under one uuid");
    } catch (RuntimeException expected) {
    }
    dao.addServer(ClouderaKMSDao.genUuid(), "next.example", "11375");
    assertEquals(3, dao.findActive().size());
  }

  private static List<String> uuids(List<Server> servers) {
    List<String> uuids = new ArrayList<String>();
    for (Server server : servers) {
      uuids.add(server.getUuid());
    }
    return uuids;
  }
}
