/*
 * Connects a client to a deposit server that holds keys and secrets. It registers the client's
 * OpenPGP key, stores deposits, requests and polls for their release, searches and changes stored
 * deposits, and fetches server entropy. Each operation builds a map of named parameters, sends it
 * as one action through PayloadConnection.fetchData, and checks the HTTP status with
 * requireStatus, which turns any other status into a KeyTrusteeException. The fields clientInfo,
 * serverInfo and tokenStore are shared by all calls, and register replaces serverInfo with a copy
 * that carries the server fingerprint. Most operations first call requireRegistered, so register
 * must have succeeded for the current hostname. A release goes through registerRequest or
 * registerHandleRequest, then either decodes content the server returned at once or polls until
 * the server answers 200/202, 403 or the timeout passes.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.ActivationRequest;
import com.wellerix.keytrustee.AnnotatedDepositRelease;
import com.wellerix.keytrustee.ClientConnection;
import com.wellerix.keytrustee.ClientInfo;
import com.wellerix.keytrustee.Connector;
import com.wellerix.keytrustee.DateFormats;
import com.wellerix.keytrustee.Deposit;
import com.wellerix.keytrustee.DepositInfo;
import com.wellerix.keytrustee.DepositRelease;
import com.wellerix.keytrustee.DepositReleaseDenied;
import com.wellerix.keytrustee.DepositSearch;
import com.wellerix.keytrustee.EntropyFormat;
import com.wellerix.keytrustee.FailoverServerInfo;
import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.KeyTrusteeException;
import com.wellerix.keytrustee.Request;
import com.wellerix.keytrustee.RequestInfo;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.TokenStore;
import com.wellerix.keytrustee.URLConnector;
import com.wellerix.keytrustee.crypto.Crypto;
import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.crypto.HkpKeyServer;
import com.wellerix.keytrustee.crypto.KeyManager;
import com.wellerix.keytrustee.crypto.analyze.ContentAnalysis;
import com.wellerix.keytrustee.crypto.analyze.tools.KeyValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.xml.ws.http.HTTPException;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to one server at a time, the one held in serverInfo. Every public operation opens its own
 * PayloadConnection and does not reuse one from an earlier call.
 */
public class ClientConnectionImpl implements ClientConnection {
  /**
   * Keys read from the JSON data or params of server responses.
   */
  private static final String RESP_MATCHES = "matches";
  private static final String RESP_CONTENT_SIG_FINGERPRINT = "content_sig_fingerprint";
  private static final String RESP_STATUS = "status";
  private static final String RESP_REASON = "reason";
  private static final String RESP_CHALLENGE = "challenge";
  private static final String RESP_REQUESTS = "requests";
  private static final String RESP_SHA512 = "sha512";
  private static final String RESP_RECOVERABLE = "recoverable";
  private static final String RESP_DEPOSIT_UUID = "deposit_uuid";
  private static final String RESP_ARCHIVE = "archive";
  private static final String RESP_CONTENT = "content";
  private static final String RESP_RECOVERABLE_SIGNATURE = "recoverable_signature";
  private static final String RESP_REQUEST_UUID = "request_uuid";
  private static final String RESP_REQUEST_UUIDS = "request_uuids";
  private static final String RESP_URL = "url";

  private static final String RESP_ENTROPY = "entropy";
  /**
   * Action names passed to fetchData. The enable, disable and purge actions are written as
   * literals in their own methods instead.
   */
  private static final String ACTION_DENY = "deny";
  private static final String ACTION_AUTHORIZE = "authorize";
  private static final String ACTION_PENDING = "pending";
  private static final String ACTION_SEARCH = "search";
  private static final String ACTION_REQUEST = "request";
  private static final String ACTION_HANDLE_REQUEST = "request_handle_deposits";
  private static final String ACTION_GET = "get";
  private static final String ACTION_GET_HANDLE_DEPOSITS = "get_handle_deposits";
  private static final String ACTION_PUT = "put";
  private static final String ACTION_REQUEST_ACTIVATION = "request_activation";
  private static final String ACTION_VERIFY = "verify";
  private static final String ACTION_REGISTER = "register";
  private static final String ACTION_ENTROPY = "entropy";

  /**
   * Parameter names sent with actions. Several share a value, such as PARAM_HANDLE and
   * PARAM_HANDLE_BOOL ("handle"), and which one applies depends on the action.
   */
  private static final String PARAM_BEFORE = "before";
  private static final String PARAM_AFTER = "after";
  /**
   * Carries the request UUID for the authorize and deny actions.
   */
  private static final String PARAM_REQUEST_TO_TRUSTEE_UUID = "r";
  private static final String PARAM_DEPOSIT_UUIDS = "deposit_uuids";
  private static final String PARAM_STRING = "string";
  private static final String PARAM_TIMEOUT = "timeout";
  private static final String PARAM_CLIENT = "client";
  private static final String PARAM_HOSTNAME = "hostname";
  private static final String PARAM_DEPOSIT_UUID = "deposit_uuid";
  private static final String PARAM_DISABLE = "disable";
  private static final String PARAM_REQUEST_UUID = "request_uuid";
  private static final String PARAM_REQUEST_UUIDS = "request_uuids";
  private static final String PARAM_RECOVERABLE_SIGNATURE = "recoverable_signature";
  private static final String PARAM_CONTENT = "content";
  private static final String PARAM_LABEL = "label";
  private static final String PARAM_SHA512 = "sha512";
  private static final String PARAM_ARCHIVE = "archive";
  private static final String PARAM_VOTES = "votes";
  private static final String PARAM_TTB = "ttb";
  private static final String PARAM_TTL = "ttl";
  private static final String PARAM_RETRIEVALS = "retrievals";
  private static final String PARAM_URL = "url";
  private static final String PARAM_RECOVERABLE = "recoverable";
  private static final String PARAM_DESCRIPTION = "description";
  private static final String PARAM_HANDLE = "handle";
  private static final String PARAM_ORIGINAL_ID = "original_id";
  private static final String PARAM_CLIENTS = "clients";
  private static final String PARAM_TRUSTEES = "trustees";
  private static final String PARAM_NOTIFY = "notify";
  private static final String PARAM_JUSTIFICATION = "justification";
  private static final String PARAM_CONTACT = "contact";
  private static final String PARAM_RESPONSE = "response";
  private static final String PARAM_FINGERPRINT = "fingerprint";
  private static final String PARAM_PROTOCOL = "protocol";
  private static final String PARAM_DEPOSIT_GROUP = "deposit_group";
  private static final String PARAM_GROUP_NAME = "group_name";
  private static final String PARAM_GROUP = "group";
  private static final String PARAM_TOKEN_SYNC = "token_sync";
  private static final String PARAM_COUNT = "count";
  private static final String PARAM_ORG = "org";
  private static final String PARAM_AUTH = "auth";
  private static final String PARAM_ANALYZE = "analyze";
  private static final String PARAM_METADATA = "metadata";
  private static final String PARAM_CERT = "cert";
  private static final String PARAM_HANDLE_BOOL = "handle";
  private static final String PARAM_UUID_BOOL = "uuid";
  private static final String PARAM_ENABLED_BOOL = "enabled";
  private static final String PARAM_DISABLED_BOOL = "disabled";
  private static final String PARAM_META_BOOL = "meta";
  private static final String PARAM_INCLUDE_META_BOOL = "include_meta";

  /**
   * In pollDepositRelease, 200 and 202 both mean the release is ready, 201 means wait and ask
   * again, and 403 means the release was denied.
   */
  private static final int HTTP_OK = 200;
  private static final int HTTP_CREATED = 201;
  private static final int HTTP_ACCEPTED = 202;
  private static final int HTTP_FORBIDDEN = 403;

  private static final int MSECS_PER_SEC = 1000;
  private static final int SECS_PER_MIN = 60;
  /**
   * The value is in seconds: 12*60*60 = 43,200. It is sent to the server as the request timeout
   * and also bounds client-side polling. Polling multiplies it by 1000, which gives 43,200,000 ms.
   */
  private static final int DEFAULT_TIMEOUT = 12 * 60 * 60; // 12 hours

  /**
   * The logger is named after the ClientConnection interface, not this class.
   */
  private Logger log = LoggerFactory.getLogger(ClientConnection.class);

  private ClientInfo clientInfo;
  private ServerInfo serverInfo;
  /**
   * Stays null when the two-argument constructor is used. It is still passed to every
   * PayloadConnection.create call.
   */
  private TokenStore tokenStore;

  /**
   * The server key is checked only when serverInfo has a fingerprint and the client's key rings
   * already hold a ring for it. Otherwise the constructor returns without checks, as happens
   * before the first registration. A known key must be valid and must pass verifyKeySignature
   * against the client's own public key, which matches the certification register adds to the
   * server key.
   */
  public ClientConnectionImpl(ClientInfo clientInfo, ServerInfo serverInfo) throws KeyTrusteeException {
    this.clientInfo = clientInfo;
    this.serverInfo = serverInfo;

    // Runs on every construction, so creating any instance changes this JVM-wide system property.
    disableSNIExtensions();

    Fingerprint serverFingerprint = serverInfo.getFingerprint();
    if (serverFingerprint == null) {
      return;
    }
    // A null result means this server's key has not been imported yet, so there is nothing to
    // verify.
    PGPPublicKeyRing serverKeyRing = clientInfo.getKeyRings().getPublicKeyRing(serverFingerprint);
    if (serverKeyRing == null) {
      return;
    }
    PGPPublicKey serverKey = serverKeyRing.getPublicKey();
    PGPPublicKey clientKey = clientInfo.getKeyRings().getPublicKeyRing().getPublicKey();

    try {
      if (!KeyManager.isValid(serverKeyRing.getPublicKey()) ||
              !Crypto.getInstance().verifyKeySignature(clientKey, serverKey)) {
        throw new KeyTrusteeException("Invalid server key");
      }
    } catch (Exception e) {
      // This also catches the "Invalid server key" exception thrown just above, so that failure
      // reaches the caller wrapped inside a second KeyTrusteeException.
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * The store is assigned after the delegated constructor runs. The key checks there do not use
   * it.
   */
  public ClientConnectionImpl(ClientInfo clientInfo, ServerInfo serverInfo, TokenStore store) throws KeyTrusteeException {
    this(clientInfo, serverInfo);
    tokenStore = store;
  }


  public void disableSNIExtensions() {
   // Turns off the TLS SNI extension for all JSSE connections in this JVM.
   System.setProperty("jsse.enableSNIExtension","false");
  }

  @Override
  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  @Override
  public ServerInfo getServerInfo() {
    return serverInfo;
  }

  @Override
  public void register() throws KeyTrusteeException {
    // An empty ActivationRequest carries no org and no label, so requestRegistration sends only
    // the fingerprint, the protocol and the optional token_sync flag.
    register(new ActivationRequest.Builder().build());
  }

  @Override
  public void register(ActivationRequest request) throws KeyTrusteeException {
    // Registration runs in this order: upload the client key over HKP, learn the server
    // fingerprint over HTTPS, fetch and certify the server key, import it, then run the encrypted
    // challenge and the verify round trip. Each step needs the keys imported by the steps before
    // it.
    try {
      HkpKeyServer hkp = new HkpKeyServer(serverInfo);
      // Publishes the client's public key ring to the server's HKP key server, so the server can
      // encrypt the registration challenge to it.
      hkp.put(clientInfo.getKeyRings().getPublicKeyRing());

      if (log.isInfoEnabled()) {
        log.info("Public key [" + clientInfo.getFingerprint() + "] successfully sent to server [" + serverInfo.getHostname() + "]");
      }

      // Uses the certificate configured in serverInfo, if there is one, for the HTTPS fingerprint
      // query.
      Fingerprint fingerprint = readRemoteFingerprint(serverInfo, serverInfo.getCertificate());
      // The armored reply may hold several key rings, so the loop below keeps only the first ring
      // whose fingerprint equals the one the server reported.
      String pubKeyRingsArmor = hkp.get(fingerprint);

      // Always verify the server key
      PGPPublicKeyRingCollection pubKeyRings
              = KeyManager.readPublicKeyRingCollection(pubKeyRingsArmor);

      PGPPublicKeyRing serverKeyRing = null;
      Iterator<PGPPublicKeyRing> i = pubKeyRings.getKeyRings();
      while (i.hasNext()) {
        PGPPublicKeyRing kr = i.next();
        if (Fingerprint.of(kr).equals(fingerprint)) {
          serverKeyRing = kr;
          break;
        }
      }
      // No ring matched the reported fingerprint, so the key returned cannot be tied to this
      // server.
      if (serverKeyRing == null) {
        throw new KeyTrusteeException("Server failed to provide a valid public key");
      }

      // Sign server pub key:
      PGPPublicKey signedServerPubKey = Crypto.getInstance().signPublicKey(
              serverKeyRing.getPublicKey(),
              clientInfo.getKeyRings().getPrimaryKeyPair(KeyTrusteeConstants.defaultPassphrase()),
              PGPSignature.DEFAULT_CERTIFICATION);

      // Replace pub key in pub key ring:
      serverKeyRing = PGPPublicKeyRing.insertPublicKey(serverKeyRing, signedServerPubKey);

      // Import key ring:
      getClientInfo().getKeyRings().mergeKeyRing(serverKeyRing);

      // Builds a copy of the current server info plus the fingerprint. This local shadows the
      // field, which changes only after verification passes. The server key merged above stays in
      // the key rings even if a later step fails.
      ServerInfo.Builder builder = new FailoverServerInfo.Builder()
                                                  .serverInfo(serverInfo)
                                                  .fingerprint(fingerprint);
      ServerInfo serverInfo = builder.build();
      // Challenge and response: requestRegistration returns the decrypted challenge text, and
      // verifyRegistration sends that same text back to the server.
      String cleartext = requestRegistration(serverInfo, request);
      verifyRegistration(serverInfo, cleartext);
      // Storing the server info makes isRegistered, and so requireRegistered, pass for this
      // hostname.
      clientInfo.putServerInfo(serverInfo);
      this.serverInfo = serverInfo;
    } catch (Exception e) {
      // Every failure, including KeyTrusteeExceptions from the steps above, is wrapped under the
      // message "Registration failed".
      throw new KeyTrusteeException("Registration failed", e);
    }
  }

  @Override
  public void registerAndActivate(ActivationRequest req) throws KeyTrusteeException {
    // Only the org is checked here. register runs first, so the server info that requireRegistered
    // looks up is already stored when requestActivation runs.
    if (StringUtils.isBlank(req.getOrg())) {
      throw new KeyTrusteeException("To activate, an organization and authorization are required");
    }

    this.register(req);
    this.requestActivation(req);
  }

  /**
   * Uses an EncryptedPayloadConnection built with the fingerprint-bearing serverInfo from
   * register. The server answers with an encrypted challenge and the SHA-512 of its cleartext. The
   * method decrypts the challenge, hashes it, and accepts the result only if both digests match.
   */
  private String requestRegistration(ServerInfo serverInfo, ActivationRequest request) throws Exception {
    // Encrypted payload connection to verify server able to encrypt messages:
    EncryptedPayloadConnection conn = new EncryptedPayloadConnection(
            clientInfo,
            serverInfo,
            tokenStore);

    Map<String, String> props = new HashMap<String, String>();
    props.put(PARAM_FINGERPRINT, clientInfo.getFingerprint().toString());
    props.put(PARAM_PROTOCOL, serverInfo.getProtocol());

    // When token sync is off, the token_sync key is left out entirely rather than sent as "0".
    if (serverInfo.isTokenSync()) {
      props.put(PARAM_TOKEN_SYNC, "1");
    }

    if (request.getOrg() != null) {
      props.put(PARAM_ORG, request.getOrg());
    }

    if (request.hasLabel()) {
      props.put(PARAM_LABEL, request.label());
    }

    PayloadConnection.PayloadResponse resp = conn.fetchData(ACTION_REGISTER, props);
    requireStatus(resp, HTTP_OK);
    // getString throws JSONException if the challenge is missing. register wraps that as a
    // registration failure.
    String challenge = resp.getParams().getString(RESP_CHALLENGE);
    String cleartext = conn.decryptRequest(challenge);
    String sha512 = hashSha512(cleartext);

    // bytesToHex always gives lowercase hex, so the case-insensitive compare also accepts an
    // uppercase digest from the server.
    if (!StringUtils.equalsIgnoreCase(sha512, resp.getParams().getString(RESP_SHA512))) {
      throw new KeyTrusteeException("Invalid registration challenge from server");
    }
    log.info("Client decrypted server challenge verification");
    return cleartext;
  }

  /**
   * Hashes the UTF-8 bytes of the string, so the digest matches one computed over the same text in
   * UTF-8 elsewhere.
   */
  private static String hashSha512(String contents) throws Exception {
    return hashSha512(contents.getBytes("UTF-8"));
  }

  /**
   * Returns 128 lowercase hex characters, two for each of the 64 digest bytes. A new Bouncy Castle
   * provider instance is passed on each call.
   */
  private static String hashSha512(byte[] contents) throws Exception {
    MessageDigest mda = MessageDigest.getInstance("SHA-512", new BouncyCastleProvider());
    byte[] digest = mda.digest(contents);

    return bytesToHex(digest);
  }

  /**
   * Turns each byte into two lowercase hex characters, high nibble first. For example, 0x0A
   * becomes "0a" and 0xFF becomes "ff". An empty array gives "".
   */
  private static String bytesToHex(byte[] bytes) {
    char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
            'b', 'c', 'd', 'e', 'f'};
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      // The mask maps signed bytes to 0..255. Without it, byte -1 widens to int -1, and -1 >>> 4
      // is 0x0FFFFFFF, an index far outside hexArray.
      int v = bytes[j] & 0xFF;
      hexChars[j*2] = hexArray[v >>> 4];
      hexChars[j*2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Sends the decrypted challenge back over an ordinary PayloadConnection. Only a "verified" value
   * whose string form is exactly "true" counts as success. A missing key or any other value
   * throws.
   */
  private void verifyRegistration(ServerInfo serverInfo, String cleartext) throws Exception {
    PayloadConnection conn = PayloadConnection.create(
            clientInfo,
            serverInfo,
            getTokenStore());

    Map<String, String> props = new HashMap<String, String>();
    props.put(PARAM_RESPONSE, cleartext);
    PayloadConnection.PayloadResponse resp = conn.fetchData(ACTION_VERIFY, props);
    requireStatus(resp, HTTP_OK);
    JSONObject result = resp.getData();
    if (result.has("verified") && result.getString("verified").equals("true")) {
      log.info("Client/Server cryptographic handshake successful!");
    } else {
      throw new KeyTrusteeException("Server could not verify the client signed encryption");
    }
  }

  /**
   * Asks the server over HTTPS for its key fingerprint with the query a=fingerprint. If a
   * certificate is given, it is passed to URLConnector, and the insecure-SSL flag always comes
   * from serverInfo. The trimmed body becomes the Fingerprint. KeyTrusteeExceptions pass through
   * unchanged, and any other failure is wrapped.
   */
  public Fingerprint readRemoteFingerprint(ServerInfo s, Certificate certificate) throws KeyTrusteeException {
    try {
      URLConnector c;
      if (certificate == null) {
        c = new URLConnector(
                "https",
                s.getHostname(),
                s.getKtsPort(),
                s.isSslInsecure());
      } else {
        c = new URLConnector(
                "https",
                s.getHostname(),
                s.getKtsPort(),
                s.isSslInsecure(),
                certificate);
      }

      c.setServerInfo(s);
      Connector.Response resp = c.execQuery("a=fingerprint");
      String content = resp.getContent();
      // For this plain connector response, the raw body also serves as the error message.
      requireStatus(resp, content, HTTP_OK);

      // trim removes surrounding whitespace such as a trailing newline, which the Fingerprint
      // constructor would otherwise receive.
      Fingerprint fp = new Fingerprint(content.trim());
      log.info("Successfully imported server public key, fingerprint [" + fp + "]");
      return fp;
    } catch (KeyTrusteeException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  @Override
  public Fingerprint readRemoteFingerprint(ServerInfo s) throws KeyTrusteeException {
    return readRemoteFingerprint(s, null);
  }

  /**
   * Picks the best error text before checking the status: first a "reason" in the response data,
   * then a "reason" in the params, then the raw body, and last the HTTP status text. A
   * JSONException while reading a reason is ignored, and the next source is tried.
   */
  private static void requireStatus(PayloadConnection.PayloadResponse resp, int... status)
          throws KeyTrusteeException {

    String message = null;
    try {
      if (resp.getData() != null && resp.getData().has(RESP_REASON)) {
        message = resp.getData().getString(RESP_REASON);
      } else if (resp.getParams() != null && resp.getParams().has(RESP_REASON)) {
        message = resp.getParams().getString(RESP_REASON);
      }
    } catch (JSONException e) {
      // ignore
    }
    if (message == null) {
      message = resp.getHttpResponse().getContent();
      if (message == null || message.isEmpty()) {
        message = resp.getHttpResponse().getStatusText();
      }
    }
    requireStatus(resp.getHttpResponse(), message, status);
  }

  /**
   * Returns as soon as the status matches any listed code. Otherwise it throws with an
   * HTTPException cause that carries the code. For example, a 500 with a null or empty message is
   * reported with the response's status text.
   */
  private static void requireStatus(
          Connector.Response resp, String message, int... status)
          throws KeyTrusteeException {
    for (int i = 0; i < status.length; i++) {
      if (resp.getStatusCode() == status[i]) {
        return;
      }
    }

    HTTPException httpException = new HTTPException(resp.getStatusCode());
    if (StringUtils.defaultString(message).isEmpty()) {
      throw new KeyTrusteeException(resp.getStatusText(), httpException);
    } else {
      throw new KeyTrusteeException(message, httpException);
    }
  }

  @Override
  public boolean isRegistered() throws KeyTrusteeException {
    // Registration is keyed only by the server hostname in clientInfo, not by port or fingerprint.
    return clientInfo.hasServerInfo(serverInfo.getHostname());
  }

  @Override
  public void requestActivation(ActivationRequest request) throws KeyTrusteeException {
    requireRegistered();

    try {
      PayloadConnection conn = PayloadConnection.create(
              clientInfo,
              serverInfo,
              getTokenStore());

      Map<String, String> props = new HashMap<String, String>();
      if (request.getContact() != null && !request.getContact().isEmpty()) {
        props.put(PARAM_CONTACT, request.getContact());
      }

      props.put(PARAM_JUSTIFICATION, request.getJustification());
      props.put(PARAM_NOTIFY, StringUtils.join(request.getNotified(), ","));

      if(request.getOrg() != null && !request.getOrg().isEmpty()) {
        props.put(PARAM_ORG, request.getOrg());
        if(request.getAuth() != null && !request.getAuth().isEmpty()) {
          props.put(PARAM_AUTH, request.getAuth());
        } else {
          props.put(PARAM_AUTH, "");
        }
      }
      if (request.getGroup() != null) {
        props.put(PARAM_GROUP, request.getGroup());
      }

      PayloadConnection.PayloadResponse resp = conn.fetchData(ClientConnectionImpl.ACTION_REQUEST_ACTIVATION, props);
      requireStatus(resp, HTTP_OK);
    } catch (Exception e) {
      // Every failure is wrapped here, including the KeyTrusteeException from requireStatus, so
      // callers find the server's message in the cause.
      throw new KeyTrusteeException(e);
    }
  }

  private void requireRegistered() throws KeyTrusteeException {
    if (!isRegistered()) {
      throw new KeyTrusteeException("Client registration required");
    }
  }

  /**
   * Sends a PUT request to the server. The request includes
   * encrypted content and metadata for the deposit. For split key deposits
   * the content is simply a Base 64 encoding of the uploaded file.
   *
   * @param deposit the deposit to store
   * @return information about the stored deposit
   * @throws KeyTrusteeException if the deposit could not be stored
   */
  @Override
  public DepositInfo put(Deposit deposit) throws KeyTrusteeException {
    // Registration is checked before any connection is opened.
    requireRegistered();

    try {
      PayloadConnection conn = PayloadConnection.create(
              clientInfo,
              serverInfo,
              getTokenStore());

      // The values have mixed types: joined strings, booleans, integers and a metadata map.
      // PayloadConnection is left to serialize them.
      Map<String, Object> props = new HashMap<String, Object>();
      // Fingerprint lists are sent as comma-joined strings. An empty list gives "".
      props.put(PARAM_TRUSTEES, StringUtils.join(deposit.getTrustees(), ","));
      props.put(PARAM_CLIENTS, StringUtils.join(deposit.getClients(), ","));
      props.put(PARAM_HANDLE, deposit.getHandle());
      props.put(PARAM_DESCRIPTION, deposit.getDescription());
      props.put(PARAM_RECOVERABLE, deposit.isRecoverable());
      props.put(PARAM_HOSTNAME, new HostnameResolver().getHostname());
      props.put(PARAM_URL, deposit.isUrl());
      // The deposit's metadata is copied, so analysis entries added below do not change the
      // deposit. An analysis entry with the same key overwrites the caller's metadata value.
      Map<String, String> entries = new HashMap<String, String>(deposit.getMetadata());
      if (deposit.hasAnalysis()) {
        props.put(PARAM_ANALYZE, deposit.hasAnalysis());
        ContentAnalysis analysis = deposit.analysis();
        for (KeyValuePair<String, String> entry : analysis.entries()) {
          entries.put(entry.key(), entry.value());
        }
      }
      props.put(PARAM_METADATA, entries);

      if (deposit.getCert() != null) {
        props.put(PARAM_CERT, deposit.getCert());
      }
      if (deposit.getRetrievals() != null) {
        props.put(PARAM_RETRIEVALS, deposit.getRetrievals());
      }
      if (deposit.getTtl() != null) {
        props.put(PARAM_TTL, deposit.getTtl());
      }
      if (deposit.getTtb() != null) {
        props.put(PARAM_TTB, deposit.getTtb());
      }

      if (deposit.getVotes() != null) {
        props.put(PARAM_VOTES, deposit.getVotes());
      }
      // Archive goes out as the string "1" or "0", while recoverable and url go out as booleans.
      // populateDepositRelease reads the archive flag back as an integer.
      props.put(PARAM_ARCHIVE, deposit.isArchive() ? "1" : "0");
      // The depositing client's own fingerprint is the sole recipient only when no clients are
      // listed. Otherwise only the listed fingerprints are used, and recvPublicKey is called for
      // each one, the same call loadSigKeyRing uses to get a signer's key ring.
      List<Fingerprint> clients = new ArrayList<Fingerprint>();
      if (deposit.getClients().isEmpty()) {
        clients.add(clientInfo.getFingerprint());
      } else {
        for (String clientFpStr : deposit.getClients()) {
          Fingerprint clientFp = new Fingerprint(clientFpStr);
          clients.add(clientFp);
          conn.recvPublicKey(clientFp);
        }
      }

      // Recoverable deposits are not encrypted here. The content is Base64-encoded, and both the
      // SHA-512 and the detached signature cover those Base64 bytes, the same text
      // populateDepositRelease later verifies before decoding.
      if (deposit.isRecoverable()) { // Split key deposit
        ByteArrayOutputStream base64Bytes = new ByteArrayOutputStream();

        // Base 64 encode key content:
        Base64OutputStream base64Converter = new Base64OutputStream(base64Bytes);
        IOUtils.copy(deposit.getContent(), base64Converter);
        // close writes the final Base64 block and padding. Reading the buffer before closing could
        // drop the last few encoded bytes.
        base64Converter.flush();
        base64Converter.close();
        base64Bytes.flush();

        byte[] contentBytes = base64Bytes.toByteArray();
        props.put(PARAM_SHA512, hashSha512(contentBytes));
        props.put(PARAM_CONTENT, new String(contentBytes, "UTF-8"));

        // Create detatched signature for base 64 encoded content
        String detachedSig = IOUtils.toString(
                Crypto.getInstance().createSignature(
                        new ByteArrayInputStream(contentBytes),
                        clientInfo.getKeyRings().getSecretKeyRing(),
                        KeyTrusteeConstants.defaultPassphrase()));
        // Signed with the client's secret key ring, so the release side needs this client's public
        // key to verify it.
        props.put(PARAM_RECOVERABLE_SIGNATURE, detachedSig);

        if (deposit.getGroup() != null) {
          props.put(PARAM_DEPOSIT_GROUP, deposit.getGroup());
        }
      } else { // Escrow deposit
        // Encrypt content:
        byte[] contentBytes = IOUtils.toByteArray(Crypto.getInstance().encryptInputStream(
                deposit.getContent(),
                clientInfo.getPublicKeyRings(),
                clientInfo.getKeyRings().getSecretKeyRing(),
                KeyTrusteeConstants.defaultPassphrase(),
                clients.toArray(new Fingerprint[0])));

        // For escrow deposits the digest covers the encrypted bytes sent as content, not the
        // plaintext.
        props.put(PARAM_SHA512, hashSha512(contentBytes));
        props.put(PARAM_CONTENT, new String(contentBytes, "UTF-8"));
      }

      PayloadConnection.PayloadResponse resp = conn.fetchData(ClientConnectionImpl.ACTION_PUT, props);
      requireStatus(resp, HTTP_OK);
      // A missing or empty deposit_uuid is treated the same way, and the raw body is quoted in the
      // message.
      if (!resp.getData().has(RESP_DEPOSIT_UUID)) {
        throw new KeyTrusteeException("Deposit UUID missing from response: " + resp.getHttpResponse().getContent());
      }
      String depositUuid = resp.getData().getString(RESP_DEPOSIT_UUID);
      if (depositUuid.isEmpty()) {
        throw new KeyTrusteeException("Deposit UUID missing from response: " + resp.getHttpResponse().getContent());
      }
      String depositUrlId = resp.getData().has(RESP_URL) ? resp.getData().getString(RESP_URL) : null;
      String depositUrl = "https://" + serverInfo.getHostname() + ":" + serverInfo.getKtsPort() + "/?d=" + depositUrlId;
      // Only the UUID and URL are filled in. The other fields are null.
      return new DepositInfoImpl(depositUuid, depositUrl, null, null, null, null, null);
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Logic is as follows:
   *  1. Send deposit request to server.
   *  2. If the response already holds the deposit, decrypt and return it.
   *  3.  Otherwise, poll the server with a growing delay.
   *  4.  Stop trying after <code>timeout</code>.
   *
   * @param request the request
   * @return the decrypted deposit
   * @throws KeyTrusteeException
   */
  @Override
  public DepositRelease get(Request request)
          throws DepositReleaseDenied, KeyTrusteeException, TimeoutException {
    requireRegistered();
    // A null UUID or handle counts as empty. At least one of the two must be non-empty.
    if (StringUtils.defaultString(request.getUuid()).isEmpty() && StringUtils.defaultString(request.getHandle()).isEmpty()) {
      throw new KeyTrusteeException("Deposit UUID or handle is required");
    }

    // Send request to server:
    JSONObject requestResponse = registerRequest(request);

    // Return an immediate release, otherwise poll server for response until available or timeout:
    if (isDepositRelease(requestResponse)) {
      try {
        // With a null key ring, populateDepositRelease loads the signing key ring named in this
        // response itself.
        DepositRelease depositRelease = populateDepositRelease(requestResponse, null);
        return depositRelease;
      } catch (Exception e) {
        throw new KeyTrusteeException(e);
      }
    } else {
      String requestUuid = null;
      try {
       // Without content, the server answered with a request UUID, and that UUID is polled with
       // the get action.
       requestUuid = requestResponse.getString("request_uuid");
      } catch (JSONException e) {
        throw new KeyTrusteeException(e);
      }
      // The get action always yields an array of length 1, so element 0 is the single release.
      return pollDepositRelease(request, requestUuid)[0];
    }
  }

  // For get deposits.
  private DepositRelease[] pollDepositRelease(Request request, String requestUuid)
          throws KeyTrusteeException, TimeoutException {
    // Parameters for polling one request with the get action.
    Map<String, Object> props = new HashMap<String, Object>();
    props.put(PARAM_REQUEST_UUID, requestUuid);
    props.put(PARAM_DISABLE, request.isDisable());
    props.put(PARAM_INCLUDE_META_BOOL, request.isMetadataIncluded());

    return pollDepositRelease(request, props, ACTION_GET);
  }

  // For get deposits by handle.
  private DepositRelease[] pollDepositRelease(Request request, String[] requestUuids)
          throws KeyTrusteeException, TimeoutException {
    Map<String, Object> props = new HashMap<String, Object>();
    // The UUID array is put as a Java String[]. Encoding it is left to PayloadConnection.
    props.put(PARAM_REQUEST_UUIDS, requestUuids);
    props.put(PARAM_DISABLE, request.isDisable());
    props.put(PARAM_INCLUDE_META_BOOL, request.isMetadataIncluded());

    return pollDepositRelease(request, props, ACTION_GET_HANDLE_DEPOSITS);
  }

  /**
   * Polls until a deadline. Each round opens a new connection, and a "status" or "reason" in the
   * response data overrides the HTTP code and status text. On 201 the delay grows by 1 s per
   * round, capped at 60 s, so the sleeps are 2 s, 3 s, … 60 s, then 60 s each. The sleeps before
   * the cap total 2+…+60 = 1829 s, about 30.5 minutes.
   */
  private DepositRelease[] pollDepositRelease(Request request, Map<String, Object> props, String action)
          throws KeyTrusteeException, TimeoutException {
    int sleepTime = MSECS_PER_SEC;
    long startTime = System.currentTimeMillis();
    // The timeout is in seconds and is multiplied into an int. A timeout above 2,147,483 seconds
    // overflows the product.
    int timeoutMillis = (request.getTimeout() != null ? request.getTimeout() : DEFAULT_TIMEOUT) * MSECS_PER_SEC;
    // The deadline is checked only before each round, so a sleep can run past it before
    // TimeoutException is thrown.
    while (System.currentTimeMillis() - startTime < timeoutMillis) {
      try {
        PayloadConnection conn = PayloadConnection.create(clientInfo, serverInfo, getTokenStore());

        PayloadConnection.PayloadResponse resp = conn.fetchData(action, props);
        int respCode = resp.getHttpResponse().getStatusCode();
        if (resp.getData().has(RESP_STATUS)) {
          respCode = resp.getData().getInt(RESP_STATUS);
        }
        String reason = resp.getHttpResponse().getStatusText();
        if (resp.getData().has(RESP_REASON)) {
          reason = resp.getData().getString(RESP_REASON);
        }

        DepositRelease[] releases;
        switch (respCode) {
          case HTTP_OK:
          case HTTP_ACCEPTED:
            // The signing key ring is looked up once, from the top-level response data, for both
            // actions. A null result lets each release load its own.
            PGPPublicKeyRing sigKeyRing = loadSigKeyRing(conn, resp.getData());
            // Length 1 fits the get action. The handle action replaces the array with one sized to
            // release_statuses.
            releases = new DepositRelease[1];
            if (action.equals(ACTION_GET)) {
               JSONObject jsonData = resp.getData();
               DepositRelease release =  populateDepositRelease(jsonData, sigKeyRing);

               releases[0] = release;
            }
            if (action.equals(ACTION_GET_HANDLE_DEPOSITS)) {
                JSONObject jsonObject = resp.getData();
                // The handle action carries one entry per deposit under release_statuses, each
                // decoded like a single release.
                JSONArray jsonArray = jsonObject.getJSONArray("release_statuses");
                releases = populateDepositReleases(jsonArray, sigKeyRing);
            }
            return releases;
          case HTTP_CREATED:
            sleepTime = sleepTime < 60 * MSECS_PER_SEC ? sleepTime + MSECS_PER_SEC : sleepTime;
            Thread.sleep(sleepTime);
            break;
          case HTTP_FORBIDDEN:
            throw new DepositReleaseDenied(reason);
          default:
            throw new KeyTrusteeException(reason);
        }
      } catch (KeyTrusteeException e) {
        throw e;
      } catch (Exception e) {
        throw new KeyTrusteeException(e);
      }
    }
    // The message reports the timeout in seconds, for example 43200 for the default.
    throw new TimeoutException("Deposit request timed out (" + (timeoutMillis / MSECS_PER_SEC) + " seconds)");
  }

  /**
   * Returns null when the data names no content-signing fingerprint. When a fingerprint is named,
   * recvPublicKey must return its ring or this throws.
   */
  private PGPPublicKeyRing loadSigKeyRing(PayloadConnection conn, JSONObject data)
          throws JSONException, KeyTrusteeException, ParseException {
     PGPPublicKeyRing sigKeyRing = null;
     if (data.has(RESP_CONTENT_SIG_FINGERPRINT)) {
        sigKeyRing = conn.recvPublicKey(new Fingerprint(data.getString(RESP_CONTENT_SIG_FINGERPRINT)));
        if (null == sigKeyRing) {
          throw new KeyTrusteeException("Content signature key not found: " + data.getString(RESP_CONTENT_SIG_FINGERPRINT));
        }
     }
     return sigKeyRing;
  }

  /**
   * Once a signing key ring is loaded, it is reused for every later entry. Only entries seen while
   * it is still null trigger a new lookup and connection. An empty array gives an empty result.
   */
  private DepositRelease[] populateDepositReleases(JSONArray jsonArray, PGPPublicKeyRing sigKeyRing)
          throws Exception {
    DepositRelease[] depositReleases = new DepositRelease[jsonArray.length()];
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject jsonData = jsonArray.getJSONObject(i);

      if (null == sigKeyRing) {
        PayloadConnection conn = PayloadConnection.create(clientInfo, serverInfo, getTokenStore());
        sigKeyRing = loadSigKeyRing(conn, jsonData);
      }
      DepositRelease depositRelease = populateDepositRelease(jsonData, sigKeyRing);
      depositReleases[i] = depositRelease;
    }
    return depositReleases;
  }

  /**
   * Recoverable releases are verified against the detached signature over the Base64 text and then
   * decoded. Other releases are decrypted with this client's own key rings. If the data sets
   * include_meta, the release is wrapped together with a DepositInfo built from the same JSON.
   */
  private DepositRelease populateDepositRelease(JSONObject json_data, PGPPublicKeyRing sigKeyRing)
          throws Exception {
    if (null == sigKeyRing) {
      PayloadConnection conn = PayloadConnection.create(clientInfo, serverInfo, getTokenStore());
      sigKeyRing = loadSigKeyRing(conn, json_data);
    }

    // Missing flags default to false, so a response without "recoverable" is treated as encrypted
    // escrow content.
    boolean recoverable = json_data.has(RESP_RECOVERABLE) ? json_data.getBoolean(RESP_RECOVERABLE) : false;
    // Only the integer 1 means archive. 0, any other number, or a missing key gives false.
    boolean isArchive = json_data.has(RESP_ARCHIVE) ? (json_data.getInt(RESP_ARCHIVE) == 1 ? true : false) : false;

    DepositRelease release;
    if (recoverable) {
       String content = json_data.getString(RESP_CONTENT);
       String detachedSig = json_data.getString(RESP_RECOVERABLE_SIGNATURE);

       // The signature is checked on the exact Base64 string put signed, before decoding. A
       // mismatch throws instead of returning content.
       boolean isValid = Crypto.getInstance().verifySignature(content, detachedSig, sigKeyRing);
       if (isValid) {
         release = new DepositReleaseImpl(Base64.decode(content.getBytes("UTF-8")), isArchive);
       } else {
         throw new KeyTrusteeException("Invalid signature on recoverable deposit");
       }
     } else {
       String encryptedContent = json_data.getString(RESP_CONTENT);
       ByteArrayOutputStream out = new ByteArrayOutputStream();
       Crypto.getInstance().decryptString(
                 encryptedContent,
                 clientInfo.getKeyRings().getPublicKeyRing(),
                 clientInfo.getKeyRings().getSecretKeyRing(),
                 KeyTrusteeConstants.defaultPassphrase(),
                 out);
       release =  new DepositReleaseImpl(out.toByteArray(), isArchive);
     }
    // include_meta in the response data, not the request flag, decides whether metadata is
    // attached.
    if (json_data.has("include_meta") ? json_data.getBoolean("include_meta") : false) {
      DepositInfo info = new DepositInfoImpl(json_data);
      AnnotatedDepositRelease annotatedRelease = new AnnotatedDepositReleaseImpl(release, info);
      release = annotatedRelease;
    }
     return release;
  }

  /**
   * Checks the existence of a "content" fields to determine whether the JSONObject is a deposit release or
   * a DepositReleaseResult.
   */
  private static boolean isDepositRelease(JSONObject json_data) {
    if (json_data.has(RESP_CONTENT)) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether the JSONObject contains deposit releases.
   */
  private static boolean containsDepositReleases(JSONObject json_data) {
    if (json_data.has("responses")) {
      return true;
    }
    return false;
  }

  /**
   * Sends the release request for one deposit. UUID, handle and original id are put even when
   * null. Client, group and disable are added only when set. An unset timeout is sent as
   * DEFAULT_TIMEOUT, matching the deadline pollDepositRelease uses. Status must be 200, and the
   * data is returned for get to inspect.
   */
  private JSONObject registerRequest(Request request) throws KeyTrusteeException {
    try{
      PayloadConnection conn = PayloadConnection.create(
              clientInfo,
              serverInfo,
              getTokenStore());

      Map<String, Object> props = new HashMap<String, Object>();
      props.put(PARAM_DEPOSIT_UUID, request.getUuid());
      props.put(PARAM_HANDLE, request.getHandle());
      props.put(PARAM_ORIGINAL_ID, request.getOriginalId());
      if (request.getClient() != null) {
        props.put(PARAM_CLIENT, request.getClient());
      }
      if (request.getGroup() != null) {
        props.put(PARAM_GROUP_NAME, request.getGroup());
      }
      if (request.isDisable()) {
        props.put(PARAM_DISABLE, request.isDisable());
      }
      props.put(PARAM_TIMEOUT, request.getTimeout() == null ? DEFAULT_TIMEOUT : request.getTimeout());
      props.put(PARAM_JUSTIFICATION, request.getJustification());
      props.put(PARAM_INCLUDE_META_BOOL, request.isMetadataIncluded());

      PayloadConnection.PayloadResponse resp = conn.fetchData(ClientConnectionImpl.ACTION_REQUEST, props);
      requireStatus(resp, HTTP_OK);
      return resp.getData();
    } catch (KeyTrusteeException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Logic is as follows:
   *  1. Send get deposits by handle request to server.
   *  2. If the response already holds the deposits, decrypt and return them.
   *  3.  Otherwise, poll the server with a growing delay.
   *  4.  Stop trying after <code>timeout</code>.
   *
   * @param request the request
   * @return the decrypted deposits
   * @throws KeyTrusteeException
   */
  @Override
  public DepositRelease[] getHandleDeposits(Request request)
          throws DepositReleaseDenied, KeyTrusteeException, TimeoutException {
    requireRegistered();
    // Any non-null UUID is rejected, including an empty string.
    if (null != request.getUuid()) {
      throw new KeyTrusteeException("Deposit UUID not supported.");
    }
    if (StringUtils.defaultString(request.getHandle()).isEmpty()) {
      throw new KeyTrusteeException("Handle is required");
    }

    try {
      // Send request to server:
      JSONObject requestResponse = registerHandleRequest(request);

      // Return immediate releases, otherwise poll server for response until available or timeout:
      if (containsDepositReleases(requestResponse)) {
        try {
          // A null key ring makes populateDepositReleases load the signing ring from the first
          // entry.
          return populateDepositReleases(requestResponse.getJSONArray("responses"), null);
        } catch (KeyTrusteeException e) {
          throw e;
        } catch (Exception e) {
          throw new KeyTrusteeException(e);
        }
      } else {
        // Each request UUID is polled together in one get_handle_deposits action.
        JSONArray requestUuids = requestResponse.getJSONArray("request_uuids");
        String[] requestUuids_str = convertToStringArray(requestUuids);
        return pollDepositRelease(request, requestUuids_str);
      }
    } catch (JSONException e) {
      // JSON errors from this method are wrapped with a parse message. Polling wraps its own
      // errors.
      throw new KeyTrusteeException("Could not parse server response to deposit request.", e);
    }
  }

  /**
   * Same as registerRequest, but for every deposit under a handle: it sends no UUID or original id
   * and uses the request_handle_deposits action.
   */
  private JSONObject registerHandleRequest(Request request) throws KeyTrusteeException {
    try {
      PayloadConnection conn = PayloadConnection.create(
              clientInfo,
              serverInfo,
              getTokenStore());

      Map<String, Object> props = new HashMap<String, Object>();
      props.put(PARAM_HANDLE, request.getHandle());
      if (request.getClient() != null) {
        props.put(PARAM_CLIENT, request.getClient());
      }
      if (request.getGroup() != null) {
        props.put(PARAM_GROUP_NAME, request.getGroup());
      }
      if (request.isDisable()) {
        props.put(PARAM_DISABLE, request.isDisable());
      }
      props.put(PARAM_TIMEOUT, request.getTimeout() == null ? DEFAULT_TIMEOUT : request.getTimeout());
      props.put(PARAM_JUSTIFICATION, request.getJustification());
      props.put(PARAM_INCLUDE_META_BOOL, request.isMetadataIncluded());

      PayloadConnection.PayloadResponse resp = conn.fetchData(ClientConnectionImpl.ACTION_HANDLE_REQUEST, props);
      requireStatus(resp, HTTP_OK);
      return resp.getData();
    } catch (KeyTrusteeException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * getString throws JSONException for a missing element, and getHandleDeposits reports that as a
   * parse failure.
   */
  private String[] convertToStringArray(JSONArray array) throws JSONException {
    String[] stringArray = new String[array.length()];
    for (int i = 0; i < array.length(); i++) {
      String str = array.getString(i);
      stringArray[i] = str;
    }
    return stringArray;
  }

  /**
   * Any entry that fails to convert aborts the whole call, so no partial list is returned.
   */
  @Override
  public Collection<DepositInfo> getDeposits(DepositSearch search) throws KeyTrusteeException {
    JSONArray matches = getDepositsJSON(search);
    List<DepositInfo> result = new ArrayList<DepositInfo>();
    for (int i = 0; i < matches.length(); ++i) {
      try {
        result.add(new DepositInfoImpl(matches.getJSONObject(i)));
      } catch (Exception e) {
        throw new KeyTrusteeException(e);
      }
    }
    return result;
  }

  @Override
  public JSONArray getDepositsJSON(DepositSearch search) throws KeyTrusteeException {
    // The keyword is always sent. Dates are sent only when set. The boolean filters are sent only
    // when true, so false and null both mean the key is absent.
    requireRegistered();
    try {
      PayloadConnection conn = PayloadConnection.create(clientInfo, serverInfo, getTokenStore());

      Map<String, Object> props = new HashMap<String, Object>();
      props.put(PARAM_STRING, search.getKeyword());

      if (search.getAfter() != null) {
        props.put(PARAM_AFTER, DateFormats.formatDateTime(search.getAfter()));
      }
      if (search.getBefore() != null) {
        props.put(PARAM_BEFORE, DateFormats.formatDateTime(search.getBefore()));
      }
      if (search.getGroup() != null) {
        props.put(PARAM_GROUP, search.getGroup());
      }
      if (search.isHandle()) {
        props.put(PARAM_HANDLE_BOOL, search.isHandle());
      }
      if (search.isUUID()) {
        props.put(PARAM_UUID_BOOL, search.isUUID());
      }
      // These getters return Boolean, and the null check avoids an unboxing NullPointerException.
      if (null != search.isEnabled() && search.isEnabled()) {
        props.put(PARAM_ENABLED_BOOL, search.isEnabled());
      }
      if (null != search.isDisabled() && search.isDisabled()) {
        props.put(PARAM_DISABLED_BOOL, search.isDisabled());
      }
      if (null != search.includeMeta() && search.includeMeta()) {
        props.put(PARAM_META_BOOL, search.includeMeta());
      }

      PayloadConnection.PayloadResponse resp = conn.fetchData(ACTION_SEARCH, props);
      requireStatus(resp, HTTP_OK);
      return resp.getData().getJSONArray(RESP_MATCHES);
    } catch (KeyTrusteeException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Shared by enable, disable and purge. The UUIDs go out as a JSONArray under deposit_uuids, and
   * an empty argument list sends an empty array.
   */
  private void updateDeposit(String action, String... depositUuids) throws KeyTrusteeException {
    requireRegistered();
    try {
      ArrayList<String> l = new ArrayList<String>();
      PayloadConnection conn = PayloadConnection.create(
              clientInfo,
              serverInfo,
              getTokenStore());

      Map<String, Object> props = new HashMap<String, Object>();
      Collections.addAll(l, depositUuids);
      props.put(PARAM_DEPOSIT_UUIDS, new JSONArray(l));

      PayloadConnection.PayloadResponse resp = conn.fetchData(action, props);
      requireStatus(resp, HTTP_OK);
    } catch (KeyTrusteeException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  @Override
  public void enable(String... depositUuids) throws KeyTrusteeException {
    // The action string is passed straight to the server.
    updateDeposit("enable", depositUuids);
  }

  /**
   * Also writes the server bytes into /dev/urandom when that file exists and is writable. On Linux
   * this mixes them into the kernel pool. The same bytes are returned either way, and a write
   * failure is reported as an exception.
   */
  @Override
  public byte[] entropy(int count) throws KeyTrusteeException {
    byte[] raw = fetchEntropy(count);

    File urandom = new File("/dev/urandom");
    if (urandom.exists() && urandom.canWrite()) {
      try {
        FileOutputStream uw = new FileOutputStream(urandom);
        try {
          uw.write(raw);
        } finally {
          if (uw != null) {
            uw.close();
          }
        }
      } catch (IOException e) {
        throw new KeyTrusteeException(e);
      }
    }

    return raw;
  }

  @Override
  public String entropyString(int count, EntropyFormat format) throws KeyTrusteeException {
    // Local seed mixed into the digest
    SecureRandom sr = new SecureRandom();
    byte[] seed = sr.generateSeed(4096);
    // RAW returns the server bytes as hex: count bytes from the server give 2*count hex
    // characters.
    if (format == EntropyFormat.RAW) {
      return bytesToHex(entropy(count));
    }
    try {
      MessageDigest mda = null;
      // Hashed formats digest the local seed followed by the server bytes. The output length is
      // fixed by the algorithm, 32 hex characters for MD5 and 128 for SHA-512, whatever the count.
      if (format == EntropyFormat.MD5) {
        mda = MessageDigest.getInstance("MD5", new BouncyCastleProvider());
      } else if (format == EntropyFormat.SHA512) {
        mda = MessageDigest.getInstance("SHA512", new BouncyCastleProvider());
      } else {
        // This exception is thrown inside the try, so the caller receives it wrapped in a
        // KeyTrusteeException.
        throw new UnsupportedOperationException("Unsupported format type " + format);
      }
      mda.update(seed);
      byte[] digest = mda.digest(entropy(count));
      return bytesToHex(digest);
    } catch (KeyTrusteeException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Asks the server for count units of entropy and Base64-decodes the "entropy" string into raw
   * bytes. No registration check is made here.
   */
  private byte[] fetchEntropy(int count) throws KeyTrusteeException {
    try {
      PayloadConnection conn = PayloadConnection.create(clientInfo, serverInfo, getTokenStore());

      Map<String, Object> props = new HashMap<String, Object>();
      props.put(PARAM_COUNT, count);

      PayloadConnection.PayloadResponse resp = conn.fetchData(ACTION_ENTROPY, props);
      requireStatus(resp, HTTP_OK);
      String encoded = resp.getData().getString(RESP_ENTROPY);

      Base64InputStream base64Input = new Base64InputStream(
              new ByteArrayInputStream(encoded.getBytes("UTF-8")));
      return IOUtils.toByteArray(base64Input);
    } catch (KeyTrusteeException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  @Override
  public void disable(String... depositUuids) throws KeyTrusteeException {
    updateDeposit("disable", depositUuids);
  }

  @Override
  public void purge(String... depositUuids) throws KeyTrusteeException {
    updateDeposit("purge", depositUuids);
  }

  /**
   * Any request entry that fails to convert aborts the whole call.
   */
  @Override
  public Collection<RequestInfo> getPending() throws KeyTrusteeException {
    JSONArray requests = getPendingJSON();
    List<RequestInfo> result = new ArrayList<>();
    for (int i = 0; i < requests.length(); ++i) {
      try {
        result.add(new RequestInfoImpl(requests.getJSONObject(i)));
      } catch (Exception e) {
        throw new KeyTrusteeException(e);
      }
    }
    return result;
  }

  @Override
  public JSONArray getPendingJSON() throws KeyTrusteeException {
    requireRegistered();
    try {
      PayloadConnection conn = PayloadConnection.create(clientInfo, serverInfo, getTokenStore());
      // The pending action is sent with no parameters and returns the requests waiting for this
      // client.
      PayloadConnection.PayloadResponse resp = conn.fetchData(ACTION_PENDING);
      requireStatus(resp, HTTP_OK);
      return resp.getData().getJSONArray(RESP_REQUESTS);
    } catch (KeyTrusteeException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  @Override
  public void authorize(String uuid) throws KeyTrusteeException {
    requireRegistered();
    try {
      PayloadConnection conn = PayloadConnection.create(
              clientInfo,
              serverInfo,
              getTokenStore());

      Map<String, Object> props = new HashMap<String, Object>();
      // The request UUID goes out under the short name "r".
      props.put(PARAM_REQUEST_TO_TRUSTEE_UUID, uuid);

      PayloadConnection.PayloadResponse resp = conn.fetchData(ACTION_AUTHORIZE, props);
      requireStatus(resp, HTTP_OK);
    } catch (Exception e) {
      // Every failure is wrapped here, including KeyTrusteeException from requireStatus. deny, by
      // contrast, rethrows those unchanged.
      throw new KeyTrusteeException(e);
    }
  }

  @Override
  public void deny(String uuid) throws KeyTrusteeException {
    requireRegistered();
    try {
      PayloadConnection conn = PayloadConnection.create(
              clientInfo,
              serverInfo,
              getTokenStore());

      Map<String, Object> props = new HashMap<String, Object>();
      props.put(PARAM_REQUEST_TO_TRUSTEE_UUID, uuid);

      PayloadConnection.PayloadResponse resp = conn.fetchData(ACTION_DENY, props);
      requireStatus(resp, HTTP_OK);
    } catch (KeyTrusteeException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Calls recvPublicKey for the fingerprint of every key ring in the client's public key rings and
   * ignores the returned rings. It does not check registration.
   */
  @Override
  public void refreshKeys() throws KeyTrusteeException {
    try {
      PayloadConnection conn = PayloadConnection.create(clientInfo, serverInfo, getTokenStore());
      Iterator<PGPPublicKeyRing> ringI = clientInfo.getPublicKeyRings().getKeyRings();
      while (ringI.hasNext()) {
        PGPPublicKeyRing ring = ringI.next();

        conn.recvPublicKey(Fingerprint.of(ring));
      }
    } catch (KeyTrusteeException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Returns null when the instance was built without a token store.
   */
  @Override
  public TokenStore getTokenStore() {
    return tokenStore;
  }
}
