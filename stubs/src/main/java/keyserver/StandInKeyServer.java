/*
 * STAND-IN for the key server (its HTTPS deposit API and its HKP key server), which can't be had
 * here. Written from what the client library in keytrustee-client sends and reads; it uses the
 * project's own Crypto class for OpenPGP. State is kept in the folder given at start.
 */
package keyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wellerix.keytrustee.DateFormats;
import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.crypto.Crypto;
import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.crypto.KeyManager;
import com.wellerix.keytrustee.crypto.PGPKeyRingHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One HTTPS port serves both the deposit API (/?a=action) and HKP (/pks/lookup, /pks/add,
 * /ping), as a key server with a single server port does. Usage: StandInKeyServer PORT STATE_DIR.
 */
public class StandInKeyServer {
  private static final Logger LOG = LoggerFactory.getLogger(StandInKeyServer.class);
  private static final char[] STORE_PASSWORD = "standin".toCharArray();
  private static final String ENABLED = "Enabled";
  private static final String DISABLED = "Disabled";
  private static final String PENDING = "pending";
  private static final String AUTHORIZED = "authorized";
  private static final String DENIED = "denied";

  private final File stateDir;
  private final SecureRandom random = new SecureRandom();
  private PGPKeyRingHolder serverKeys;
  private JSONObject state;
  private HttpsServer server;

  /** An error answered to the client with an HTTP status and a reason. */
  private static class ApiError extends Exception {
    private final int status;

    ApiError(int status, String reason) {
      super(reason);
      this.status = status;
    }
  }

  public StandInKeyServer(File stateDir) throws Exception {
    this.stateDir = stateDir;
    stateDir.mkdirs();
    File secring = new File(stateDir, "secring.gpg");
    if (!secring.exists()) {
      PGPKeyRingHolder keys = Crypto.getInstance().buildSecretKey(
          Collections.singletonList("keytrustee server <keytrustee@localhost>"), 1, 2048,
          KeyTrusteeConstants.defaultPassphrase(), true, true, null);
      try (OutputStream sec = new FileOutputStream(secring);
           OutputStream pub = new FileOutputStream(new File(stateDir, "pubring.gpg"))) {
        keys.writeKeyRings(sec, pub);
      }
    }
    serverKeys = new PGPKeyRingHolder(new FileInputStream(secring),
        new FileInputStream(new File(stateDir, "pubring.gpg")), null);
    File stateFile = new File(stateDir, "state.json");
    state = stateFile.exists() ? new JSONObject(FileUtils.readFileToString(stateFile, "UTF-8")) : new JSONObject();
    for (String part : new String[] {"keys", "clients", "deposits", "requests"}) {
      if (!state.has(part)) {
        state.put(part, new JSONObject());
      }
    }
    storeKey(serverKeys.getPublicKeyRing());
  }

  public static void main(String[] args) throws Exception {
    StandInKeyServer keyServer = new StandInKeyServer(new File(args[1]));
    keyServer.start(Integer.parseInt(args[0]));
    System.out.println("Key server stand-in on https://localhost:" + keyServer.getPort()
        + ", fingerprint " + keyServer.getFingerprint() + ", certificate "
        + new File(args[1], "server.crt"));
  }

  public void start(int port) throws Exception {
    server = HttpsServer.create(new InetSocketAddress(port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public Fingerprint getFingerprint() {
    return Fingerprint.of(serverKeys.getPublicKeyRing());
  }

  /**
   * A self-signed certificate for localhost, made on the first start and kept in the state
   * folder (tls.p12, and server.crt for clients that pin it).
   */
  private SSLContext tlsContext() throws Exception {
    File storeFile = new File(stateDir, "tls.p12");
    KeyStore store = KeyStore.getInstance("PKCS12");
    if (storeFile.exists()) {
      try (FileInputStream in = new FileInputStream(storeFile)) {
        store.load(in, STORE_PASSWORD);
      }
    } else {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair pair = generator.generateKeyPair();
      X500Name name = new X500Name("CN=localhost");
      Date now = new Date();
      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
          new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now,
              new Date(now.getTime() + 3650L * 24 * 3600 * 1000), name, pair.getPublic())
              .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
      store.load(null, null);
      store.setKeyEntry("server", pair.getPrivate(), STORE_PASSWORD, new X509Certificate[] {cert});
      try (FileOutputStream out = new FileOutputStream(storeFile)) {
        store.store(out, STORE_PASSWORD);
      }
      FileUtils.writeByteArrayToFile(new File(stateDir, "server.crt"), cert.getEncoded());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(store, STORE_PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    return context;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
      Map<String, String> form = parseForm(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
      synchronized (this) {
        if (path.equals("/ping")) {
          reply(exchange, 200, "text/plain", "OK");
        } else if (path.equals("/pks/lookup")) {
          lookupKey(exchange, query);
        } else if (path.equals("/pks/add")) {
          for (PGPPublicKeyRing ring : KeyManager.readPublicKeyRingCollection(form.get("keytext"))) {
            storeKey(ring);
          }
          save();
          reply(exchange, 200, "text/plain", "Key added");
        } else if ("fingerprint".equals(query.get("a"))) {
          reply(exchange, 200, "text/plain", getFingerprint().toString());
        } else if ("register".equals(query.get("a"))) {
          register(exchange, form);
        } else if (query.containsKey("a")) {
          api(exchange, query.get("a"), form);
        } else {
          reply(exchange, 404, "text/plain", "Not found");
        }
      }
    } catch (Exception e) {
      LOG.error("Request failed", e);
      reply(exchange, 400, "text/plain", "Bad request: " + e);
    }
  }

  private void lookupKey(HttpExchange exchange, Map<String, String> query) throws Exception {
    String search = query.get("search");
    if (!"get".equals(query.get("op")) || search == null) {
      reply(exchange, 400, "text/plain", "Bad HKP request");
      return;
    }
    String hex = search.replaceFirst("^0x", "").toUpperCase();
    for (Iterator<String> i = state.getJSONObject("keys").keys(); i.hasNext();) {
      String fingerprint = i.next();
      if (fingerprint.endsWith(hex)) {
        reply(exchange, 200, "application/pgp-keys", state.getJSONObject("keys").getString(fingerprint));
        return;
      }
    }
    reply(exchange, 404, "text/plain", "No key found");
  }

  /** Keeps the union of the certifications already stored and the uploaded ones. */
  private void storeKey(PGPPublicKeyRing ring) throws Exception {
    String fingerprint = Fingerprint.of(ring).getUnqualified();
    PGPPublicKeyRing stored = publicRing(fingerprint);
    JSONObject keys = state.getJSONObject("keys");
    keys.put(fingerprint, KeyManager.toAsciiArmoredString(stored == null ? ring : KeyManager.mergeRings(stored, ring)));
  }

  private PGPPublicKeyRing publicRing(String unqualifiedFingerprint) throws Exception {
    JSONObject keys = state.getJSONObject("keys");
    if (!keys.has(unqualifiedFingerprint)) {
      return null;
    }
    return KeyManager.readPublicKeyRingCollection(keys.getString(unqualifiedFingerprint)).getKeyRings().next();
  }

  /**
   * Challenge of the registration: random text encrypted to the client key from HKP and signed
   * by the server, with its SHA-512, which the client answers through verify.
   */
  private void register(HttpExchange exchange, Map<String, String> form) throws Exception {
    Fingerprint fingerprint = new Fingerprint(form.get("fingerprint"));
    PGPPublicKeyRing ring = publicRing(fingerprint.getUnqualified());
    if (ring == null) {
      reply(exchange, 400, "application/json", new JSONObject().put("reason", "Client key not on key server").toString());
      return;
    }
    String challenge = Hex.encodeHexString(randomBytes(32));
    JSONObject client = new JSONObject();
    client.put("protocol", form.containsKey("protocol") ? form.get("protocol") : "json-encrypt");
    client.put("token_sync", "1".equals(form.get("token_sync")));
    client.put("org", form.get("org"));
    client.put("label", form.get("label"));
    client.put("challenge", challenge);
    client.put("verified", false);
    client.put("activated", false);
    state.getJSONObject("clients").put(fingerprint.toString(), client);

    JSONObject response = new JSONObject();
    response.put("challenge", encryptTo(ring, challenge));
    response.put("sha512", Hex.encodeHexString(MessageDigest.getInstance("SHA-512").digest(
        challenge.getBytes(StandardCharsets.UTF_8))));
    if (client.getBoolean("token_sync")) {
      response.put("next_token", newToken(client));
    }
    save();
    reply(exchange, 200, "application/json", response.toString());
  }

  /**
   * Reads the request payload (encrypted to the server, or signed when payload_sig is present),
   * checks the sender and its token, runs the action and answers in the client's protocol.
   */
  private void api(HttpExchange exchange, String action, Map<String, String> form) throws Exception {
    String clientFingerprint = form.get("client_fingerprint");
    JSONObject client = clientFingerprint == null ? null : state.getJSONObject("clients").optJSONObject(clientFingerprint);
    PGPPublicKeyRing clientRing = client == null ? null
        : publicRing(new Fingerprint(clientFingerprint).getUnqualified());
    if (clientRing == null) {
      reply(exchange, 403, "text/plain", "Unknown client");
      return;
    }
    JSONObject args;
    if (form.containsKey("payload_sig")) {
      if (!Crypto.getInstance().verifySignature(form.get("payload"), form.get("payload_sig"), clientRing)) {
        reply(exchange, 403, "text/plain", "Bad payload signature");
        return;
      }
      args = new JSONObject(form.get("payload"));
    } else {
      ByteArrayOutputStream plain = new ByteArrayOutputStream();
      Crypto.getInstance().decryptString(form.get("payload"), clientRing, serverKeys.getSecretKeyRing(),
          KeyTrusteeConstants.defaultPassphrase(), plain);
      args = new JSONObject(plain.toString("UTF-8"));
    }

    JSONObject data = new JSONObject();
    int status = 200;
    try {
      if (client.getBoolean("token_sync") && !client.getString("token").equals(text(args, "auth_token"))) {
        throw new ApiError(403, "Invalid auth token");
      }
      if (!action.equals("verify") && !client.getBoolean("verified")) {
        throw new ApiError(403, "Client registration required");
      }
      dispatch(action, clientFingerprint, client, args, data);
      if (client.getBoolean("token_sync")) {
        data.put("next_token", newToken(client));
      }
    } catch (ApiError e) {
      status = e.status;
      data = new JSONObject().put("reason", e.getMessage());
    }
    save();

    String payload = data.toString();
    String body;
    if ("json-sign".equals(client.getString("protocol"))) {
      body = "payload=" + urlencode(payload) + "&payload_sig="
          + urlencode(Crypto.getInstance().detachSign(payload, serverKeys.getSecretKeyRing(), null));
    } else {
      body = "payload=" + urlencode(encryptTo(clientRing, payload));
    }
    reply(exchange, status, "application/x-www-form-urlencoded", body);
  }

  private void dispatch(String action, String caller, JSONObject client, JSONObject args, JSONObject data)
      throws Exception {
    JSONObject deposits = state.getJSONObject("deposits");
    JSONObject requests = state.getJSONObject("requests");
    switch (action) {
      case "verify":
        if (!client.getString("challenge").equals(text(args, "response"))) {
          throw new ApiError(403, "Challenge response does not match");
        }
        client.put("verified", true);
        data.put("verified", "true");
        break;
      case "request_activation":
        if (text(args, "org") != null) {
          client.put("org", text(args, "org"));
          client.put("auth", text(args, "auth"));
        }
        client.put("activated", true);
        break;
      case "put":
        data.put("deposit_uuid", put(caller, args));
        data.put("url", data.getString("deposit_uuid"));
        break;
      case "request": {
        JSONObject deposit = findDeposit(caller, args);
        if (trustees(deposit).isEmpty()) {
          copy(release(deposit, args.optBoolean("include_meta"), args.optBoolean("disable")), data);
        } else {
          data.put("request_uuid", newRequest(caller, deposit, args, PENDING));
        }
        break;
      }
      case "get":
        copy(releaseForRequest(caller, text(args, "request_uuid")), data);
        break;
      case "request_handle_deposits": {
        List<JSONObject> found = depositsOfHandle(caller, text(args, "handle"));
        boolean needsTrustee = false;
        for (JSONObject deposit : found) {
          needsTrustee |= !trustees(deposit).isEmpty();
        }
        JSONArray list = new JSONArray();
        for (JSONObject deposit : found) {
          list.put(needsTrustee
              ? newRequest(caller, deposit, args, trustees(deposit).isEmpty() ? AUTHORIZED : PENDING)
              : release(deposit, args.optBoolean("include_meta"), args.optBoolean("disable")));
        }
        data.put(needsTrustee ? "request_uuids" : "responses", list);
        break;
      }
      case "get_handle_deposits": {
        JSONArray ids = args.getJSONArray("request_uuids");
        JSONArray statuses = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
          JSONObject release = releaseForRequest(caller, ids.getString(i));
          if (release.optInt("status", 200) != 200) {
            copy(release, data);
            return;
          }
          statuses.put(release);
        }
        data.put("status", 200);
        data.put("release_statuses", statuses);
        break;
      }
      case "search":
        data.put("matches", search(caller, args));
        break;
      case "enable":
      case "disable":
      case "purge": {
        JSONArray ids = args.getJSONArray("deposit_uuids");
        for (int i = 0; i < ids.length(); i++) {
          JSONObject deposit = deposits.optJSONObject(ids.getString(i));
          if (deposit == null || !deposit.getString("owner").equals(caller)) {
            throw new ApiError(404, "Deposit not found: " + ids.getString(i));
          }
        }
        for (int i = 0; i < ids.length(); i++) {
          if (action.equals("purge")) {
            deposits.remove(ids.getString(i));
          } else {
            deposits.getJSONObject(ids.getString(i)).put("state", action.equals("enable") ? ENABLED : DISABLED);
          }
        }
        break;
      }
      case "entropy":
        data.put("entropy", Base64.encodeBase64String(randomBytes(args.getInt("count"))));
        break;
      case "pending": {
        JSONArray pending = new JSONArray();
        for (Iterator<String> i = requests.keys(); i.hasNext();) {
          JSONObject request = requests.getJSONObject(i.next());
          JSONObject deposit = deposits.optJSONObject(request.getString("deposit_uuid"));
          if (PENDING.equals(request.getString("status")) && deposit != null && isTrustee(deposit, caller)) {
            JSONObject info = new JSONObject();
            info.put("uuid", request.getString("deposit_uuid"));
            info.put("request_uuid", request.getString("request_uuid"));
            info.put("role", "trustee");
            info.put("creation", DateFormats.formatDateTime(new Date(request.getLong("created"))));
            info.put("expiration", DateFormats.formatDateTime(new Date(request.getLong("expires"))));
            info.put("justification", request.opt("justification"));
            info.put("client_fingerprint", request.getString("requester"));
            pending.put(info);
          }
        }
        data.put("requests", pending);
        break;
      }
      case "authorize":
      case "deny": {
        JSONObject request = requests.optJSONObject(text(args, "r"));
        JSONObject deposit = request == null ? null : deposits.optJSONObject(request.getString("deposit_uuid"));
        if (deposit == null || !PENDING.equals(request.getString("status"))) {
          throw new ApiError(404, "No pending request " + text(args, "r"));
        }
        if (!isTrustee(deposit, caller)) {
          throw new ApiError(403, "Not a trustee of the deposit");
        }
        request.put("status", action.equals("authorize") ? AUTHORIZED : DENIED);
        break;
      }
      default:
        throw new ApiError(400, "Unknown action " + action);
    }
  }

  /** Stores an escrow or recoverable deposit after checking its hash and, when recoverable, its signature. */
  private String put(String caller, JSONObject args) throws Exception {
    String content = args.getString("content");
    String sha512 = Hex.encodeHexString(MessageDigest.getInstance("SHA-512").digest(content.getBytes(StandardCharsets.UTF_8)));
    if (!sha512.equalsIgnoreCase(text(args, "sha512"))) {
      throw new ApiError(400, "Content does not match its sha512");
    }
    boolean recoverable = args.optBoolean("recoverable");
    if (recoverable && !Crypto.getInstance().verifySignature(content, args.getString("recoverable_signature"),
        publicRing(new Fingerprint(caller).getUnqualified()))) {
      throw new ApiError(400, "Invalid recoverable signature");
    }
    String uuid = Base64.encodeBase64URLSafeString(randomBytes(32));
    JSONObject deposit = new JSONObject();
    deposit.put("uuid", uuid);
    deposit.put("owner", caller);
    deposit.put("handle", text(args, "handle"));
    deposit.put("description", text(args, "description"));
    deposit.put("content", content);
    deposit.put("recoverable", recoverable);
    deposit.put("recoverable_signature", args.opt("recoverable_signature"));
    deposit.put("archive", "1".equals(text(args, "archive")) ? 1 : 0);
    deposit.put("cert", text(args, "cert"));
    deposit.put("metadata", args.optJSONObject("metadata") == null ? new JSONObject() : args.getJSONObject("metadata"));
    deposit.put("trustees", split(text(args, "trustees")));
    deposit.put("clients", split(text(args, "clients")));
    deposit.put("state", ENABLED);
    deposit.put("created", System.currentTimeMillis());
    deposit.put("seq", state.optLong("seq") + 1);
    state.put("seq", deposit.getLong("seq"));
    state.getJSONObject("deposits").put(uuid, deposit);
    return uuid;
  }

  /** The enabled deposit named by uuid, handle (the newest) or original_id that the caller may read. */
  private JSONObject findDeposit(String caller, JSONObject args) throws Exception {
    String uuid = text(args, "deposit_uuid");
    String handle = text(args, "handle");
    String originalId = text(args, "original_id");
    for (JSONObject deposit : sortedDeposits()) {
      if (ENABLED.equals(deposit.getString("state")) && mayRead(deposit, caller)
          && ((uuid != null && uuid.equals(deposit.getString("uuid")))
              || (uuid == null && handle != null && handle.equals(text(deposit, "handle")))
              || (uuid == null && handle == null && originalId != null
                  && originalId.equals(deposit.getJSONObject("metadata").optString("original_id", null))))) {
        return deposit;
      }
    }
    throw new ApiError(404, "Deposit not found");
  }

  /** The enabled deposits of the handle that the caller may read, newest first; none is no error. */
  private List<JSONObject> depositsOfHandle(String caller, String handle) throws Exception {
    List<JSONObject> found = new ArrayList<JSONObject>();
    for (JSONObject deposit : sortedDeposits()) {
      if (ENABLED.equals(deposit.getString("state")) && mayRead(deposit, caller)
          && handle != null && handle.equals(text(deposit, "handle"))) {
        found.add(deposit);
      }
    }
    return found;
  }

  /**
   * Deposits of the caller, newest first: all of them without a keyword, otherwise those whose
   * handle (handle flag) or uuid (uuid flag) equals it, or whose handle, description or uuid
   * contains it; enabled or disabled ones only when one of those flags is set.
   */
  private JSONArray search(String caller, JSONObject args) throws Exception {
    String keyword = text(args, "string");
    boolean enabledOnly = args.optBoolean("enabled") && !args.optBoolean("disabled");
    boolean disabledOnly = args.optBoolean("disabled") && !args.optBoolean("enabled");
    Date after = text(args, "after") == null ? null : DateFormats.parseDateTime(text(args, "after"));
    Date before = text(args, "before") == null ? null : DateFormats.parseDateTime(text(args, "before"));
    JSONArray matches = new JSONArray();
    for (JSONObject deposit : sortedDeposits()) {
      String state = deposit.getString("state");
      Date created = new Date(deposit.getLong("created"));
      String handle = text(deposit, "handle");
      boolean keywordMatches = keyword == null || keyword.isEmpty()
          || (args.optBoolean("handle") ? keyword.equals(handle)
          : args.optBoolean("uuid") ? keyword.equals(deposit.getString("uuid"))
          : (String.valueOf(handle) + " " + text(deposit, "description") + " " + deposit.getString("uuid")).contains(keyword));
      if (mayRead(deposit, caller) && keywordMatches
          && !(enabledOnly && !ENABLED.equals(state)) && !(disabledOnly && !DISABLED.equals(state))
          && (after == null || created.after(after)) && (before == null || created.before(before))) {
        matches.put(info(deposit, args.optBoolean("meta")));
      }
    }
    return matches;
  }

  private String newRequest(String caller, JSONObject deposit, JSONObject args, String status) throws Exception {
    String uuid = Base64.encodeBase64URLSafeString(randomBytes(16));
    long now = System.currentTimeMillis();
    JSONObject request = new JSONObject();
    request.put("request_uuid", uuid);
    request.put("deposit_uuid", deposit.getString("uuid"));
    request.put("requester", caller);
    request.put("justification", text(args, "justification"));
    request.put("status", status);
    request.put("created", now);
    request.put("expires", now + 1000L * args.optInt("timeout", 43200));
    request.put("include_meta", args.optBoolean("include_meta"));
    request.put("disable", args.optBoolean("disable"));
    state.getJSONObject("requests").put(uuid, request);
    return uuid;
  }

  /** Status 201 while a trustee has not answered, 403 once one denied, else the release. */
  private JSONObject releaseForRequest(String caller, String requestUuid) throws Exception {
    JSONObject request = state.getJSONObject("requests").optJSONObject(requestUuid);
    if (request == null || !request.getString("requester").equals(caller)) {
      throw new ApiError(404, "No request " + requestUuid);
    }
    if (PENDING.equals(request.getString("status"))) {
      return new JSONObject().put("status", 201);
    } else if (DENIED.equals(request.getString("status"))) {
      return new JSONObject().put("status", 403).put("reason", "Deposit release denied by trustee");
    }
    JSONObject deposit = state.getJSONObject("deposits").optJSONObject(request.getString("deposit_uuid"));
    if (deposit == null || !ENABLED.equals(deposit.getString("state"))) {
      throw new ApiError(404, "Deposit not found");
    }
    state.getJSONObject("requests").remove(requestUuid);
    return release(deposit, request.getBoolean("include_meta"), request.getBoolean("disable")).put("status", 200);
  }

  private JSONObject release(JSONObject deposit, boolean includeMeta, boolean disable) throws Exception {
    JSONObject release = info(deposit, includeMeta);
    release.put("content", deposit.getString("content"));
    release.put("recoverable", deposit.getBoolean("recoverable"));
    release.put("archive", deposit.getInt("archive"));
    release.put("include_meta", includeMeta);
    if (deposit.getBoolean("recoverable")) {
      release.put("recoverable_signature", deposit.getString("recoverable_signature"));
      release.put("content_sig_fingerprint", deposit.getString("owner"));
    }
    if (disable) {
      deposit.put("state", DISABLED);
    }
    return release;
  }

  private JSONObject info(JSONObject deposit, boolean includeMeta) throws Exception {
    JSONObject info = new JSONObject();
    info.put("uuid", deposit.getString("uuid"));
    info.put("url", deposit.getString("uuid"));
    info.put("state", deposit.getString("state"));
    info.put("creation", DateFormats.formatDateTime(new Date(deposit.getLong("created"))));
    info.put("description", text(deposit, "description"));
    info.put("handle", text(deposit, "handle"));
    info.put("cert", text(deposit, "cert"));
    if (includeMeta) {
      JSONArray meta = new JSONArray();
      JSONObject metadata = deposit.getJSONObject("metadata");
      for (Iterator<String> i = metadata.keys(); i.hasNext();) {
        String key = i.next();
        meta.put(new JSONObject().put("key", key).put("value", metadata.getString(key)));
      }
      info.put("meta", meta);
    }
    return info;
  }

  private List<JSONObject> sortedDeposits() throws Exception {
    List<JSONObject> list = new ArrayList<JSONObject>();
    JSONObject deposits = state.getJSONObject("deposits");
    for (Iterator<String> i = deposits.keys(); i.hasNext();) {
      list.add(deposits.getJSONObject(i.next()));
    }
    list.sort((a, b) -> Long.compare(b.optLong("seq"), a.optLong("seq")));
    return list;
  }

  private boolean mayRead(JSONObject deposit, String caller) throws Exception {
    return deposit.getString("owner").equals(caller) || contains(deposit.getJSONArray("clients"), caller)
        || isTrustee(deposit, caller);
  }

  /** A trustee is named by its fingerprint or by (part of) a user ID of its key. */
  private boolean isTrustee(JSONObject deposit, String caller) throws Exception {
    PGPPublicKey key = publicRing(new Fingerprint(caller).getUnqualified()).getPublicKey();
    for (String trustee : trustees(deposit)) {
      if (trustee.equals(caller) || trustee.equalsIgnoreCase(new Fingerprint(caller).getUnqualified())) {
        return true;
      }
      for (Iterator<String> ids = key.getUserIDs(); ids.hasNext();) {
        if (ids.next().contains(trustee)) {
          return true;
        }
      }
    }
    return false;
  }

  private List<String> trustees(JSONObject deposit) throws Exception {
    List<String> trustees = new ArrayList<String>();
    JSONArray array = deposit.getJSONArray("trustees");
    for (int i = 0; i < array.length(); i++) {
      trustees.add(array.getString(i));
    }
    return trustees;
  }

  private static boolean contains(JSONArray array, String value) throws Exception {
    for (int i = 0; i < array.length(); i++) {
      if (array.getString(i).equals(value)) {
        return true;
      }
    }
    return false;
  }

  private static JSONArray split(String list) {
    JSONArray array = new JSONArray();
    if (list != null) {
      for (String item : list.split(",")) {
        if (!item.trim().isEmpty()) {
          array.put(item.trim());
        }
      }
    }
    return array;
  }

  private static void copy(JSONObject from, JSONObject to) throws Exception {
    for (Iterator<String> i = from.keys(); i.hasNext();) {
      String key = i.next();
      to.put(key, from.get(key));
    }
  }

  /** The string value, or null when the key is missing or JSON null. */
  private static String text(JSONObject object, String key) {
    return object.isNull(key) ? null : object.optString(key);
  }

  private String newToken(JSONObject client) throws Exception {
    String token = Hex.encodeHexString(randomBytes(16));
    client.put("token", token);
    return token;
  }

  private String encryptTo(PGPPublicKeyRing recipient, String text) throws Exception {
    PGPPublicKeyRingCollection rings = PGPPublicKeyRingCollection.addPublicKeyRing(
        serverKeys.getPublicKeyRingCollection(), recipient);
    return IOUtils.toString(Crypto.getInstance().encryptInputStream(IOUtils.toInputStream(text, "UTF-8"),
        rings, serverKeys.getSecretKeyRing(), KeyTrusteeConstants.defaultPassphrase(),
        Fingerprint.of(recipient)), "UTF-8");
  }

  private byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    return bytes;
  }

  private void save() throws Exception {
    FileUtils.writeStringToFile(new File(stateDir, "state.json"), state.toString(), "UTF-8");
  }

  private static Map<String, String> parseForm(String form) throws IOException {
    Map<String, String> values = new HashMap<String, String>();
    if (form != null && !form.isEmpty()) {
      for (String pair : form.split("&")) {
        String[] keyValue = pair.split("=", 2);
        values.put(URLDecoder.decode(keyValue[0], "UTF-8"),
            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
      }
    }
    return values;
  }

  private static String urlencode(String value) throws IOException {
    return URLEncoder.encode(value, "UTF-8");
  }

  private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
