/*
 * Implements the json-sign exchange with the key server. Most requests are signed as a detached
 * signature over a JSON payload, while the "verify" action is encrypted through the base class
 * instead. Every reply must carry a payload signed by the server's key. When token sync is on, the
 * next token from a verified reply is saved for the following request.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.ClientInfo;
import com.wellerix.keytrustee.Connector;
import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.KeyTrusteeException;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.TokenStore;
import com.wellerix.keytrustee.crypto.Crypto;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignedPayloadConnection extends PayloadConnection {
    private Logger log = LoggerFactory.getLogger(SignedPayloadConnection.class);

    public SignedPayloadConnection(ClientInfo client, ServerInfo server, TokenStore tokenStore)
            throws KeyTrusteeException {
        super(client, server, tokenStore);
    }

  /**
   * Mutates the caller's map by adding the version, the signer fingerprint and an optional auth
   * token. It then serializes the map once and signs that exact string, so the server must check
   * the signature against the payload text before parsing it. The returned map holds only payload,
   * payload_sig and client_fingerprint.
   */
  protected Map<String, ?> signRequest(Map<String, Object> postArgs) throws Exception {
    Map<String, Object> result = new HashMap<String, Object>();
    postArgs.put("version", KeyTrusteeConstants.getVersionedName());
    postArgs.put("sig_fingerprint", client.getFingerprint());
    if (server.isTokenSync() && tokenStore != null) {
        postArgs.put("auth_token", tokenStore.getLastToken());
    }
    JSONObject payloadObj = new JSONObject(postArgs);
    String payload = payloadObj.toString();
    result.put("payload", payload);
    result.put("payload_sig",
               Crypto.getInstance().detachSign(payload,
                                               client.getKeyRings().getSecretKeyRing(), null));
    result.put("client_fingerprint", client.getFingerprint().toString());
    return result;
  }

  /**
   * Both strings are read as UTF-8 bytes, so the check runs over the same bytes the server signed.
   */
  private boolean verifyRequest(String payload, String payloadSig, PGPPublicKeyRing serverKeyRing)
          throws Exception {
    InputStream payloadIn = IOUtils.toInputStream(payload, "UTF-8");
    InputStream sigIn = IOUtils.toInputStream(payloadSig, "UTF-8");
    return Crypto.getInstance().verifySignature(payloadIn, sigIn, serverKeyRing);
  }

  /**
   * The action becomes the "a=" query argument. Both the server's and the client's public rings
   * are made available before the request is built. A reply missing payload or payload_sig, or
   * carrying a bad signature, throws inside the try block.
   */
  protected PayloadResponse fetchData(String action, Map<String, ?> postArgs) throws Exception {
    Connector.Response result = null;
    String getArgs = "a=" + action;
    PayloadResponse resp = null;
    String contents = null;
    try {
      PGPPublicKeyRing serverKeyRing = recvPublicKey(server.getFingerprint());
      recvPublicKey(client.getFingerprint()); // Ensure the client's own public keyring is available

      if (action.equals("verify")) {
        // "verify" requests are encrypted to the server rather than signed, and they use the same
        // query and verification path as other actions.
        postArgs = encryptRequest((Map<String, Object>) postArgs);
      } else {
        postArgs = signRequest((Map<String, Object>) postArgs);
      }

      result = urlConn.execQuery(getArgs, (Map) postArgs);
      contents = result.getContent();
      JSONObject respArgs = decodeContents(contents);
      resp = new PayloadResponse(result, respArgs);
      if (!verifyRequest(respArgs.getString("payload"),
          respArgs.getString("payload_sig"), serverKeyRing)) {
        throw new KeyTrusteeException("Bad payload signature from server");
      }
      resp = new PayloadResponse(result, respArgs);
      if (resp != null && resp.getData() != null && resp.getData().has("reason")){
          log.info(resp.getData().getString("reason"));
      }
      // The next token is stored only after the reply's signature has been verified.
      if (server.isTokenSync() && tokenStore != null) {
          if (resp.getData().has("next_token")) {
              tokenStore.setNextToken(resp.getData().getString("next_token"));
          }
      }
    } catch (Exception e) {
      // If an HTTP reply was received, any later failure becomes a PayloadResponse whose params
      // hold only reason = "status text: body". Its getData is empty, so callers must read the
      // reason from getParams. Failures that happen before any reply arrives are rethrown.
      JSONObject errData = new JSONObject();
      if (result != null) {
        errData.put("reason", result.getStatusText() + ": " + contents);
        resp = new PayloadResponse(result, errData);
      } else {
        throw e;
      }
    }

    return resp;
  }
}
