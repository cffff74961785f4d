/*
 * Shared base for the client's request/response exchange with the key server. The constructor
 * builds one HTTPS connector from the ServerInfo, and create picks the concrete subclass from the
 * server's protocol string. Subclasses implement fetchData, which uses recvPublicKey to make sure
 * the needed public keys are present, encryptRequest to wrap outgoing arguments, and
 * decodeContents to turn the form-encoded reply into JSON wrapped in a PayloadResponse. The
 * protected client, server, connector and token store fields are the state that subclasses share.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.ClientInfo;
import com.wellerix.keytrustee.Connector;
import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.KeyTrusteeException;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.TokenStore;
import com.wellerix.keytrustee.URLConnector;
import com.wellerix.keytrustee.crypto.Crypto;
import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.crypto.HkpKeyServer;
import com.wellerix.keytrustee.crypto.KeyManager;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.json.JSONObject;

/**
 * Abstract class that provides payload connection support to implementation
 * classes. This is different from URLConnector in that it is more focused on
 * the details of GET and POST arguments, and the ClientInfo and ServerInfo
 * classes are passed into the constructor to allow encryption/signing of
 * payloads.
 */
public abstract class PayloadConnection {
  /**
   * Wraps one server reply. The "payload" value is parsed a second time as a nested JSON document,
   * so a payload that is not valid JSON makes the constructor throw. Without a payload, getData
   * returns an empty object rather than null.
   */
  public static class PayloadResponse {
    private final Connector.Response httpResponse;
    private final JSONObject params;
    private final JSONObject data;

    PayloadResponse(Connector.Response httpResponse, JSONObject respArgs) throws Exception {

      this.httpResponse = httpResponse;
      this.params = respArgs;
      // the "payload" field, when present, holds the interesting details
      if (respArgs.has("payload")) {
        String payload = respArgs.getString("payload");
        data = new JSONObject(payload);
      } else {
        data = new JSONObject();
      }
    }

    public Connector.Response getHttpResponse() {
      return httpResponse;
    }

    public JSONObject getParams() {
      return params;
    }

    public JSONObject getData() {
      return data;
    }
  }
  protected ClientInfo client;
  protected ServerInfo server;
  protected URLConnector urlConn;
  protected TokenStore tokenStore;

  /**
   * Computed once from the client settings. When true, the one-argument recvPublicKey always
   * contacts the keyserver and merges, even if a valid key is already held locally.
   */
  private boolean updateFingerprintFromServer;

  public PayloadConnection(
      ClientInfo client, ServerInfo server, TokenStore tokenStore)
      throws KeyTrusteeException {

    this.client = client;
    this.server = server;
    this.tokenStore = tokenStore;

    try {
      // With a certificate the connector is given it for server verification. Without one it
      // relies on its default trust, and the sslInsecure flag is passed through in both cases.
      if (server.hasCertificate()) {
        urlConn = new URLConnector("https", server.getHostname(), server.getKtsPort(), server.isSslInsecure(), server.getCertificate());
      } else {
        urlConn = new URLConnector("https", server.getHostname(), server.getKtsPort(), server.isSslInsecure());
      }
      urlConn.setServerInfo(server);
    } catch (URISyntaxException e) {
      // A bad host or port combination surfaces here as a URISyntaxException and is rethrown
      // wrapped.
      throw new KeyTrusteeException(e);
    }

    updateFingerprintFromServer = !FailoverClientInfoImpl.isDisableUpdateFingerprintFromServerClient(client);
  }

  protected PGPPublicKeyRing recvPublicKey(Fingerprint fp)
          throws KeyTrusteeException {
    return recvPublicKey(fp, updateFingerprintFromServer);
  }

  /**
   * Checks the client's local store first and returns that ring only when one exists and merge is
   * false. Otherwise it fetches the armored rings for fp over HKP, imports the whole collection
   * into the client, and returns a fresh local lookup, so the result reflects the store after the
   * import. Every exception, including the one for an empty keyserver response, leaves wrapped in
   * a new KeyTrusteeException.
   */
  protected PGPPublicKeyRing recvPublicKey(Fingerprint fp, boolean merge)
          throws KeyTrusteeException {
    try {
      PGPPublicKeyRing keyRing = client.lookupValidPublicKey(fp);
      if ((keyRing != null) && !merge) {
        return keyRing;
      }
      HkpKeyServer hkp = new HkpKeyServer(server);
      String pubKeyRingsArmor = hkp.get(fp);
      if (pubKeyRingsArmor == null){
          throw new KeyTrusteeException("Failed to retrieve key [" + fp + "]: empty response from keyserver [" + server.getHostname());
      }
      PGPPublicKeyRingCollection pubKeyRings =
              KeyManager.readPublicKeyRingCollection(pubKeyRingsArmor);
      client.importPublicKeyRings(pubKeyRings);

      return client.lookupValidPublicKey(fp);
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  protected PayloadResponse fetchData(String getArgs) throws Exception {
    // A mutable empty map is passed because the request builders put fields into the map they are
    // given.
    return fetchData(getArgs, new HashMap<String, Object>());
  }

  protected abstract PayloadResponse fetchData(String getArgs, Map<String, ?> postArgs) throws Exception;

  /**
   * The protocol string is matched exactly and case-sensitively; for example "json-sign" yields a
   * SignedPayloadConnection. A null protocol throws NullPointerException before any branch is
   * chosen.
   */
  public static PayloadConnection create(ClientInfo clientInfo, ServerInfo serverInfo, TokenStore tokenStore)
          throws KeyTrusteeException {
    if (serverInfo.getProtocol().equals("json-encrypt")) {
      return new EncryptedPayloadConnection(clientInfo, serverInfo, tokenStore);
    } else if (serverInfo.getProtocol().equals("json-sign")) {
      return new SignedPayloadConnection(clientInfo, serverInfo, tokenStore);
    } else {
      throw new KeyTrusteeException("Unsupported protocol: " + serverInfo.getProtocol());
    }
  }

  /**
   * When postArgs is non-null, the caller's map is mutated before encryption. sig_fingerprint
   * comes from the first signing key of the client's public ring, while client_fingerprint comes
   * from client.getFingerprint(). The method returns whatever map Crypto.encryptPayload builds
   * from the args, the client's public rings and secret ring, and the server fingerprint.
   */
  protected Map<String, Object> encryptRequest(Map<String, Object> postArgs) throws Exception {

    PGPPublicKey clientKey = KeyManager.getFirstSigningKey(client.getKeyRings().getPublicKeyRing());
    Fingerprint fingerprint = Fingerprint.of(clientKey);

    if (postArgs == null) {
      postArgs = new HashMap<String, Object>();
    }
    postArgs.put("version", KeyTrusteeConstants.getVersionedName());
    postArgs.put("sig_fingerprint", fingerprint);
    postArgs.put("client_fingerprint", client.getFingerprint());
    // The auth token is sent only when the server uses token sync and a store was supplied.
    // Otherwise the request carries no token.
    if (server.isTokenSync() && tokenStore != null) {
      postArgs.put("auth_token", tokenStore.getLastToken());
    }

    postArgs = Crypto.getInstance().encryptPayload(postArgs,
            client.getPublicKeyRings(),
            client.getKeyRings().getSecretKeyRing(),
            server.getFingerprint());

    return postArgs;
  }

  /**
   * Splits the body on '&' and then each pair on its first '=' only. For example "a=b=c&x" gives
   * {"a":"b=c"}, because "x" has no '=' and is dropped. Keys are not URL-decoded, a repeated key
   * keeps its last value, and an empty body yields an empty JSON object.
   */
  protected static JSONObject decodeContents(String contents) throws Exception {
    Map<String, String> result = new HashMap<String, String>();
    String[] keyValues = contents.split("&");
    for (String kv : keyValues) {
      // split on the first '=' only, then URL-decode the value
      String[] fields = kv.split("=", 2);
      if (fields.length >= 2) {
        result.put(fields[0], urldecode(fields[1]));
      }
    }
    return new JSONObject(result);
  }

  protected static String urldecode(String content) throws UnsupportedEncodingException {
    // URLDecoder turns '+' into a space and %XX escapes into UTF-8 bytes. A malformed escape
    // throws IllegalArgumentException.
    return URLDecoder.decode(content, "UTF-8");
  }

}
