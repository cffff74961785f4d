package com.wellerix.keytrustee.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.keytrustee.ActivationRequest;
import com.wellerix.keytrustee.ClientConnection;
import com.wellerix.keytrustee.ClientInfo;
import com.wellerix.keytrustee.Deposit;
import com.wellerix.keytrustee.DepositReleaseDenied;
import com.wellerix.keytrustee.DepositSearch;
import com.wellerix.keytrustee.KeyLength;
import com.wellerix.keytrustee.KeyTrusteeException;
import com.wellerix.keytrustee.Request;
import com.wellerix.keytrustee.RequestInfo;
import com.wellerix.keytrustee.ServerInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.ws.http.HTTPException;

import keyserver.StandInKeyServer;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientConnectionImplTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static StandInKeyServer keyServer;
  private static ClientInfo client;
  private static ClientConnection conn;

  @BeforeClass
  public static void registerClient() throws Exception {
    keyServer = new StandInKeyServer(folder.newFolder("state"));
    keyServer.start(0);
    File confDir = new File(folder.getRoot(), "client");
    client = new ClientFactoryImpl().createNewClient(KeyLength.L_1024, confDir);
    conn = connect(client, "json-encrypt", null);
    client.saveConfig(confDir);
  }

  @AfterClass
  public static void stopServer() {
    keyServer.stop();
  }

  private static ClientConnection connect(ClientInfo client, String protocol, File tokenFile) throws Exception {
    ServerInfo server = new ServerInfo.Builder().hostname("localhost").ktsPort(keyServer.getPort())
        .hkpPort(keyServer.getPort()).singleServerPort(true).sslInsecure(true).protocol(protocol)
        .tokenSync(tokenFile != null).build();
    ClientConnection connection = tokenFile == null ? new ClientConnectionImpl(client, server)
        : new ClientConnectionImpl(client, server, new FileTokenStore(tokenFile));
    connection.registerAndActivate(new ActivationRequest.Builder().org("org").auth("auth").build());
    assertTrue(connection.isRegistered());
    assertEquals(keyServer.getFingerprint(), connection.getServerInfo().getFingerprint());
    return connection;
  }

  private static String put(ClientConnection connection, Deposit.Builder deposit) throws KeyTrusteeException {
    return connection.put(deposit.build()).getUuid();
  }

  private static String contents(ClientConnection connection, String uuid) throws Exception {
    return IOUtils.toString(connection.get(new Request.Builder().uuid(uuid).build()).getContents(), "UTF-8");
  }

  @Test
  public void escrowDepositComesBackDecrypted() throws Exception {
    String uuid = put(conn, new Deposit.Builder().handle("escrow")
        .content(new ByteArrayInputStream("secret one".getBytes("UTF-8"))));

    assertEquals(43, uuid.length());
    assertEquals("secret one", contents(conn, uuid));
  }

  @Test
  public void disabledDepositIsNotReleased() throws Exception {
    String uuid = put(conn, new Deposit.Builder().handle("disabled")
        .content(new ByteArrayInputStream("gone".getBytes("UTF-8"))));
    conn.disable(uuid);
    try {
      contents(conn, uuid);
      fail("released a disabled deposit");
    } catch (KeyTrusteeException e) {
      assertEquals(404, ((HTTPException) e.getCause()).getStatusCode());
    }
  }

  /** Waits for the release request of the deposit to reach the trustee, then answers it. */
  private static void answer(ClientConnection trustee, String deposit, boolean authorize) throws Exception {
    while (true) {
      for (RequestInfo request : trustee.getPending()) {
        if (request.getUuid().equals(deposit)) {
          if (authorize) {
            trustee.authorize(request.getRequestUuid());
          } else {
            trustee.deny(request.getRequestUuid());
          }
          return;
        }
      }
      Thread.sleep(200);
    }
  }

  @Test
  public void trusteeDecidesTheRelease() throws Exception {
    String authorized = put(conn, new Deposit.Builder().handle("trusted")
        .trustees(client.getFingerprint().toString())
        .content(new ByteArrayInputStream("needs a vote".getBytes("UTF-8"))));
    String denied = put(conn, new Deposit.Builder().handle("denied")
        .trustees(client.getFingerprint().toString())
        .content(new ByteArrayInputStream("never".getBytes("UTF-8"))));
    // The trustee works in its own process: its own client state, read from the saved folder.
    ClientConnection trustee = new ClientConnectionImpl(
        new ClientFactoryImpl().openClient(new File(folder.getRoot(), "client")), conn.getServerInfo());

    ExecutorService background = Executors.newSingleThreadExecutor();
    Future<String> released = background.submit(() -> contents(conn, authorized));
    answer(trustee, authorized, true);
    assertEquals("needs a vote", released.get());

    Future<String> refused = background.submit(() -> contents(conn, denied));
    answer(trustee, denied, false);
    try {
      refused.get();
      fail("released a denied deposit");
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof DepositReleaseDenied);
    }
    assertTrue(trustee.getPending().isEmpty());
    background.shutdown();
  }

  @Test
  public void signedProtocolWithTokenSyncCarriesRecoverableDeposits() throws Exception {
    File confDir = new File(folder.getRoot(), "signer");
    ClientInfo signer = new ClientFactoryImpl().createNewClient(KeyLength.L_1024, confDir);
    ClientConnection signed = connect(signer, "json-sign", new File(confDir, "token.lock"));

    String uuid = put(signed, new Deposit.Builder().recoverable(true).handle("split")
        .content(new ByteArrayInputStream("recoverable text".getBytes("UTF-8"))));
    assertEquals("recoverable text", contents(signed, uuid));
    assertEquals(1, signed.getDeposits(new DepositSearch.Builder()
        .keyword("split").handle(true).build()).size());
  }
}
