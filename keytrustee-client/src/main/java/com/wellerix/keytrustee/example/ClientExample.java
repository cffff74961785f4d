package com.wellerix.keytrustee.example;

import com.wellerix.keytrustee.ActivationRequest;
import com.wellerix.keytrustee.ClientConnection;
import com.wellerix.keytrustee.ClientInfo;
import com.wellerix.keytrustee.Deposit;
import com.wellerix.keytrustee.DepositInfo;
import com.wellerix.keytrustee.DepositRelease;
import com.wellerix.keytrustee.DepositSearch;
import com.wellerix.keytrustee.EntropyFormat;
import com.wellerix.keytrustee.KeyLength;
import com.wellerix.keytrustee.Request;
import com.wellerix.keytrustee.RequestInfo;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.crypto.analyze.ContentAnalyzer;
import com.wellerix.keytrustee.impl.ClientFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

/**
 * Runs the client library against a key server: creates a client in CONF_DIR, registers and
 * requests activation, asks for entropy, deposits FILE with its content analysis under a trustee
 * (the client itself), searches, and authorizes the pending release of the deposit.
 *
 * Usage: ClientExample HOST PORT CONF_DIR FILE ORG AUTH
 */
public class ClientExample {

  public static void main(String[] args) throws Exception {
    String host = args[0];
    int port = Integer.parseInt(args[1]);
    File confDir = new File(args[2]);
    String file = args[3];

    ClientFactoryImpl factory = new ClientFactoryImpl();
    ClientInfo client = factory.createNewClient(KeyLength.L_2048, confDir);
    System.out.println("Created client " + client.getFingerprint() + " in " + confDir);

    ServerInfo server = new ServerInfo.Builder().hostname(host).ktsPort(port).hkpPort(port)
        .singleServerPort(true).sslInsecure(true).build();
    ClientConnection conn = factory.connect(client, server);
    conn.registerAndActivate(new ActivationRequest.Builder().org(args[4]).auth(args[5]).build());
    client.saveConfig(confDir);
    System.out.println("Registered and activated with " + host + ":" + port);

    System.out.println("Entropy: " + conn.entropyString(16, EntropyFormat.RAW));

    Deposit deposit = new Deposit.Builder().content(new FileInputStream(file))
        .handle(new File(file).getName()).description("Example deposit")
        .trustees(client.getFingerprint().toString())
        .analysis(new ContentAnalyzer(file).analysis()).build();
    String uuid = conn.put(deposit).getUuid();
    System.out.println("Deposited " + file + " as " + uuid);

    Collection<DepositInfo> found = conn.getDeposits(
        new DepositSearch.Builder().keyword(new File(file).getName()).meta(true).build());
    for (DepositInfo info : found) {
      System.out.println("Found " + info.getUuid() + " (" + info.getState() + ") " + info.getMeta());
    }

    // The release waits for a trustee, so it is asked for in the background while this client,
    // the trustee, authorizes it through its own client state, as another process would.
    ClientConnection trustee = factory.connect(factory.openClient(confDir), conn.getServerInfo());
    ExecutorService background = Executors.newSingleThreadExecutor();
    Future<DepositRelease> release = background.submit(
        () -> conn.get(new Request.Builder().uuid(uuid).justification("example").build()));
    Collection<RequestInfo> pending = trustee.getPending();
    while (pending.isEmpty()) {
      Thread.sleep(500);
      pending = trustee.getPending();
    }
    RequestInfo request = pending.iterator().next();
    System.out.println("Pending request " + request.getRequestUuid() + " for " + request.getUuid());
    trustee.authorize(request.getRequestUuid());
    System.out.println("Authorized; released " + IOUtils.toByteArray(release.get().getContents()).length
        + " bytes");
    background.shutdown();
  }
}
