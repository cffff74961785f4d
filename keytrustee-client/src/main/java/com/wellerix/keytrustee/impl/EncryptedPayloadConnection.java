package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.ClientInfo;
import com.wellerix.keytrustee.Connector;
import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.KeyTrusteeException;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.TokenStore;
import com.wellerix.keytrustee.crypto.Crypto;
import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.html.TagRemover;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.openpgp.PGPException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection using an encryption and digital signature on client side which is verifiable on server side.
 * 
 * The client is identified to the server by the POST query argument "client_fingerprint". Some actions
 * (register, fingerprint) are sent unencrypted.
 */
public class EncryptedPayloadConnection extends PayloadConnection {
    /**
     * Sent as a plain POST argument, outside the encrypted payload, so the server can tell which
     * client sent the request.
     */
    private static final String CLIENT_FINGERPRINT = "client_fingerprint";

    /**
     * Logger instance
     */
    private Logger log = LoggerFactory.getLogger(EncryptedPayloadConnection.class);
    
    /**
     * Actions in this set skip request encryption and response decryption entirely; their
     * responses are parsed directly as JSON.
     */
    private static final Set<String> unencryptedActions;
    static {
        unencryptedActions = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("register", "fingerprint")));
    }

    /**
     * Constructor
     * @param client - The Client Information for this client sending the payload
     * @param server - The Server Information that is receiving the payload from this client.
     * @param tokenStore The token store for this client
     */
    public EncryptedPayloadConnection(ClientInfo client, ServerInfo server, TokenStore tokenStore) throws KeyTrusteeException {
		super(client, server, tokenStore );
    }

    /**
     * Decrypt the response using the client private key and server public key
     * @param data the ascii armored encrypted and signed response data
     * @return the decrypted response data
     */
    protected String decryptRequest(String data) throws SignatureException, IOException, PGPException, NoSuchProviderException, KeyTrusteeException {
	// Passes Crypto the server's public key ring, looked up by the server fingerprint's key id,
	// plus the client's secret ring and the default passphrase. Surrounding whitespace is trimmed
	// before the armored text is handed over, and the result is decoded as UTF-8.
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	// Decrypt the response
	Crypto.getInstance().decryptString(
		data.trim(),
		client.getKeyRings().getPublicKeyRingCollection().getPublicKeyRing(server.getFingerprint().getKeyId()), 
		client.getKeyRings().getSecretKeyRing(), 
		KeyTrusteeConstants.defaultPassphrase(),
		out
	);

	// Dump the output to a string
	return new String(out.toByteArray(), "UTF-8");
    }
    
    /**
     * Adds the fingerprint to the given map in place and returns that same map. A null fingerprint
     * leaves the map unchanged.
     */
    private Map<String, String> appendFingerprintToPostArguments(Fingerprint clientFingerprint, Map<String, String> args)
    {
	if (clientFingerprint != null)
	{
	    args.put( CLIENT_FINGERPRINT, clientFingerprint.toString());
	}
	return args;
    }
    
    /**
     * Fetch data from the server
     * 
     * @param action The action to perform
     * @param postArgs The paramaters to the action
     * @return A response object
     */
    @Override
    protected PayloadConnection.PayloadResponse fetchData(String action, Map<String,?> postArgs) throws Exception {
	Connector.Response result = null;
	String getArgs = "a=" + action;
        PayloadConnection.PayloadResponse resp = null;
        
        String contents = null;
        try{
	    // For these actions next_token is read from the response params; the encrypted path below
	    // reads it from the response data instead.
	    if ( unencryptedActions.contains( action ) ) {
		result = urlConn.execQuery( getArgs, (Map<String,String>) postArgs);
		JSONObject respArgs = new JSONObject(result.getContent());
                resp = new PayloadConnection.PayloadResponse( result, respArgs );
                
                if ( server.isTokenSync() && tokenStore != null && resp.getParams().has("next_token") ) {
                  tokenStore.setNextToken( resp.getParams().getString("next_token") );
                }                                                        
                return resp;
	    }
	    
	    // Get the server and client fingerprints
	    Fingerprint serverFingerprint = server.getFingerprint();
	    Fingerprint clientFingerprint = client.getFingerprint();
	    
	    // Fetch the public keys
	    recvPublicKey( serverFingerprint );
	    // Both public keys are fetched before encryptRequest runs. The client fingerprint is
	    // appended only after encryption, so it travels outside the encrypted arguments.
	    recvPublicKey( clientFingerprint );
	    
	    // Encrypt the request parameters
	    postArgs = encryptRequest( (Map<String,Object>)postArgs );
	    
	    // Append client_fingerprint to the argument list
	    postArgs = appendFingerprintToPostArguments( clientFingerprint, (Map<String, String>)postArgs );
	    
	    // Do the request
	    result = urlConn.execQuery( getArgs, (Map<String,String>) postArgs);
	    contents = result.getContent();
	    
	    // Decode the contents
	    JSONObject respArgs = decodeContents( contents );
	    
	    // If we have a payload, then decrypt
	    if (respArgs.has("payload")){
		// Only the payload field is decrypted; all other response fields are used exactly as
		// decoded.
		String payload = decryptRequest( respArgs.getString("payload") );
		respArgs.put("payload", payload );
	    }
	    
	    resp = new PayloadConnection.PayloadResponse( result, respArgs );
	    
	    if (resp != null && resp.getData() != null && resp.getData().has("reason"))
	    {
		// HTML tags are stripped from the server's reason before it is logged at info level.
		TagRemover tagRemover = new TagRemover(resp.getData().getString("reason"));
		String responseWithHTMLTagsRemoved =  tagRemover.text();
		log.info(responseWithHTMLTagsRemoved);
	    }
	    
	    if (server.isTokenSync() && tokenStore != null && resp.getData().has("next_token")) {
	      tokenStore.setNextToken( resp.getData().getString("next_token") );
	    }
	    
	    return resp;
        } catch( Exception e ){
            // Once a response has arrived, any later failure (decoding, decryption, token store)
            // becomes a response whose reason is the status text plus the raw body. If no response
            // arrived, the exception propagates unchanged.
            JSONObject errData = new JSONObject();
            
            if ( result != null){
        	errData.put("reason", result.getStatusText() + ": " + contents);
        	resp = new PayloadConnection.PayloadResponse(result, errData);
            } else{
        	// Rethrow the exception
        	throw e;
            }
        }
        
        return resp;
    }
}
