package com.wellerix.keytrustee.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.keytrustee.ClientInfo;
import com.wellerix.keytrustee.KeyLength;
import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.impl.ClientFactoryImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.SignatureException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static ClientInfo client;
  private static ClientInfo server;

  @BeforeClass
  public static void createClients() throws Exception {
    ClientFactoryImpl factory = new ClientFactoryImpl();
    File clientDir = new File(folder.getRoot(), "client");
    ClientInfo created = factory.createNewClient(KeyLength.L_1024, clientDir);
    client = factory.openClient(clientDir);
    assertEquals(created.getFingerprint(), client.getFingerprint());
    server = factory.createNewClient(KeyLength.L_1024, new File(folder.getRoot(), "server"));
    client.importPublicKeyRings(server.getPublicKeyRings());
    server.importPublicKeyRings(client.getPublicKeyRings());
  }

  private String encryptedPayload() throws Exception {
    Map<String, Object> args = new HashMap<String, Object>();
    args.put("handle", "key1");
    args.put("metadata", Collections.singletonMap("cipher", "AES"));
    args.put("client_fingerprint", client.getFingerprint());
    Map<String, Object> form = Crypto.getInstance().encryptPayload(args, client.getPublicKeyRings(),
        client.getKeyRings().getSecretKeyRing(), server.getFingerprint());
    assertEquals(client.getFingerprint().toString(), form.get("client_fingerprint"));
    return (String) form.get("payload");
  }

  @Test
  public void payloadDecryptsOnTheOtherSideAndVerifiesAgainstTheSender() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Crypto.getInstance().decryptString(encryptedPayload(),
        server.getKeyRings().getPublicKeyRing(client.getFingerprint()),
        server.getKeyRings().getSecretKeyRing(), KeyTrusteeConstants.defaultPassphrase(), out);

    JSONObject json = new JSONObject(out.toString("UTF-8"));
    assertEquals("key1", json.getString("handle"));
    assertEquals("AES", json.getJSONObject("metadata").getString("cipher"));
  }

  @Test(expected = SignatureException.class)
  public void payloadFailsAgainstAnotherSignersKey() throws Exception {
    Crypto.getInstance().decryptString(encryptedPayload(), server.getKeyRings().getPublicKeyRing(),
        server.getKeyRings().getSecretKeyRing(), KeyTrusteeConstants.defaultPassphrase(),
        new ByteArrayOutputStream());
  }

  @Test
  public void detachedSignatureOnlyVerifiesTheSignedText() throws Exception {
    String signature = Crypto.getInstance().detachSign("payload text",
        client.getKeyRings().getSecretKeyRing(), null);
    PGPKeyRingHolder rings = server.getKeyRings();

    assertTrue(Crypto.getInstance().verifySignature("payload text", signature,
        rings.getPublicKeyRing(client.getFingerprint())));
    assertFalse(Crypto.getInstance().verifySignature("payload text!", signature,
        rings.getPublicKeyRing(client.getFingerprint())));
  }

  @Test
  public void signedServerKeyCarriesTheClientCertification() throws Exception {
    PGPKeyRingHolder rings = client.getKeyRings();
    assertTrue(Crypto.getInstance().verifySelfSignature(server.getKeyRings().getPublicKeyRing().getPublicKey()));
    assertFalse(Crypto.getInstance().verifyKeySignature(rings.getPublicKeyRing().getPublicKey(),
        server.getKeyRings().getPublicKeyRing().getPublicKey()));

    PGPPublicKey signed = Crypto.getInstance().signPublicKey(
        server.getKeyRings().getPublicKeyRing().getPublicKey(),
        rings.getPrimaryKeyPair(KeyTrusteeConstants.defaultPassphrase()),
        PGPSignature.DEFAULT_CERTIFICATION);
    assertTrue(Crypto.getInstance().verifyKeySignature(rings.getPublicKeyRing().getPublicKey(), signed));

    // Merged into the unsigned ring, the certification stays on the user ID it certifies.
    PGPPublicKeyRing unsigned = server.getKeyRings().getPublicKeyRing();
    PGPPublicKeyRing merged = KeyManager.mergeRings(unsigned, PGPPublicKeyRing.insertPublicKey(unsigned, signed));
    assertTrue(Crypto.getInstance().verifyKeySignature(rings.getPublicKeyRing().getPublicKey(), merged.getPublicKey()));
  }

  @Test
  public void serverKeyIsFoundByItsFingerprintInEitherCase() throws Exception {
    Fingerprint fingerprint = server.getFingerprint();
    Fingerprint lowerCase = new Fingerprint(fingerprint.getKeyLength() + "" + fingerprint.getAlgorithm()
        + "/" + fingerprint.getUnqualified().toLowerCase());
    assertEquals(fingerprint, lowerCase);

    // A remote whose server ring this client does not hold is passed over in the check.
    client.putServerInfo(new ServerInfo.Builder().hostname("unheld").ktsPort(1).hkpPort(1)
        .fingerprint("1024R/0123456789ABCDEF0123456789ABCDEF01234567").build());
    assertNotNull(client.lookupValidPublicKey(lowerCase));
  }

  @Test
  public void defaultClientFolderIsFoundFromAnyWorkingDirectory() throws Exception {
    String home = System.getProperty("user.home");
    String workingDirectory = System.getProperty("user.dir");
    System.setProperty("user.home", folder.newFolder("home").getPath());
    try {
      new ClientFactoryImpl().createNewClient(KeyLength.L_1024);
      System.setProperty("user.dir", folder.newFolder("elsewhere").getPath());
      assertTrue(new ClientFactoryImpl().clientExists());
    } finally {
      System.setProperty("user.home", home);
      System.setProperty("user.dir", workingDirectory);
    }
  }
}
