package com.wellerix.keytrustee;

import com.wellerix.keytrustee.crypto.Fingerprint;

import java.util.Collection;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;

/**
 * This represents an out-of-JVM connection to the server using
 * the client credentials defined by the {@link ClientInfo} from which the
 * connection was constructed.  This information is used to authenticate to the
 * server, which replies with its information so the return path is authenticated.
 * Key messages are encrypted for the target recipients (or individual
 * recipient for direct replies).
 */
public interface ClientConnection {
    /**
     * This is the client connection information being used by this client.
     * @return The client information
     */
    ClientInfo getClientInfo();

    /**
     * This is the server connection information being used by this client.
     * @return The server information
     */
    ServerInfo getServerInfo();

    /**
     * This contains persistence for temporary authentication token information
     * related to this client/server connection.
     * @return The token store
     */
    TokenStore getTokenStore();

    /**
     * Register the client with the default ActivationRequest.
     * @throws KeyTrusteeException
     */
    void register() throws KeyTrusteeException;
    
    /**
     * Register the client with the service, requesting activation based on
     * the provided information.
     * @param request
     * @throws KeyTrusteeException
     */
    void register(ActivationRequest request) throws KeyTrusteeException;
    
    /**
     * Check if the client is registered with the default server.
     * @return True if registered
     * @throws KeyTrusteeException
     */
    boolean isRegistered() throws KeyTrusteeException;
    
    /**
     * Log an activation request to the default server.
     * @param request
     * @throws KeyTrusteeException
     */
    void requestActivation(ActivationRequest request) throws KeyTrusteeException;
    
    /**
     * Convenience method to request an activation and also wait for notification of
     * a favorable response.
     * @param request
     * @throws KeyTrusteeException
     */
    void registerAndActivate(ActivationRequest request) throws KeyTrusteeException;
    
    /**
     * Store a deposit of an arbitrary piece of file-based information.
     * @param deposit Information about the deposit
     * @return Information about the deposit from the server
     * @throws KeyTrusteeException
     */
    DepositInfo put(Deposit deposit) throws KeyTrusteeException;
    
    /**
     * Get the deposit and information about it from the server based on its key.
     * @param request
     * @return The released deposit
     * @throws KeyTrusteeException
     * @throws TimeoutException
     */
    DepositRelease get(Request request) throws KeyTrusteeException, TimeoutException;
    
    DepositRelease[] getHandleDeposits(Request request) throws DepositReleaseDenied, KeyTrusteeException, TimeoutException;

    /**
     * Get information about deposits on the server.
     * @param search The search parameters
     * @return The collection of deposits
     * @throws KeyTrusteeException
     */
    Collection<DepositInfo> getDeposits(DepositSearch search) throws KeyTrusteeException;

    /**
     * Get information about deposits formatted as JSON on the server.
     * @param search
     * @return The JSON deposit array
     * @throws KeyTrusteeException
     */
    JSONArray getDepositsJSON(DepositSearch search) throws KeyTrusteeException;

    /**
     * Enable the deposits on the server so they can be seen in the getDeposits search and can be
     * retrieved later.
     * @param uuids The identifiers of deposits to enable
     * @throws KeyTrusteeException
     */
    void enable(String... uuids) throws KeyTrusteeException;

    /**
     * Request entropy from the server.
     * @return the number and quality of bytes
     */
    byte[] entropy(final int bytes) throws KeyTrusteeException;

    /**
     * Request entropy from the server and get the result in a format.
     * @return the number and quality of bytes, formatted for output
     */
    String entropyString(final int bytes, final EntropyFormat format) throws KeyTrusteeException;

    /**
     * Disable the deposits on the server so they won't show up in getDeposits unless explicitly
     * requested and they can't be retrieved normally.
     * @param uuids
     * @throws KeyTrusteeException
     */
    void disable(String... uuids) throws KeyTrusteeException;

    /**
     * Delete the deposit data from the server permanently.
     * @param uuids
     * @throws KeyTrusteeException
     */
    void purge(String... uuids) throws KeyTrusteeException;
    
    Collection<RequestInfo> getPending() throws KeyTrusteeException;

    /**
     * Get information about pending requests formatted as JSON on the server.
     * @return The JSON pending requests array
     * @throws KeyTrusteeException
     */
    JSONArray getPendingJSON() throws KeyTrusteeException;

    void authorize(String requestId) throws KeyTrusteeException;
    
    void deny(String requestId) throws KeyTrusteeException;

    void refreshKeys() throws KeyTrusteeException;
    
    /**
     * This lets the client get the fingerprint of an unknown remote server
     * in order to prepare to import its public key.
     * @param remote The remote KTS location
     * @return The remote KTS server's key fingerprint
     * @throws KeyTrusteeException 
     */
    Fingerprint readRemoteFingerprint(ServerInfo remote) throws KeyTrusteeException;
    
}
