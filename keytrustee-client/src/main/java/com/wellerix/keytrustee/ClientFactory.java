package com.wellerix.keytrustee;

import com.wellerix.keytrustee.crypto.PGPKeyRingHolder;

import java.io.File;

import org.json.JSONObject;

/**
 * Base interface for creating and connecting to a client.
 */
public interface ClientFactory {

    public static final KeyLength DEFAULT_KEY_LENGTH = KeyLength.L_2048;
    
    public static final String DEFAULT_CONFDIR_NAME = ".keytrustee";
    
    public static final String KEYTRUSTEE_CONF = "keytrustee.conf";
    
    public static final String SECRING_GPG = "secring.gpg";
    
    public static final String PUBRING_GPG = "pubring.gpg";
    
    /**
     * Check whether a client seems to exist at the default location,
     * configured in the default key trustee configuration file location.
     * @return True if the config seems to exist.
     */
    boolean clientExists();
    
    /**
     * Check whether a client seems to exist at the provided directory.
     * @param parent The parent of the config file
     * @return True if the config seems to exist.
     */
    boolean clientExists(File parent);
    
    /**
     * Create a new client, including a configuration file, using the
     * default new client defaults and the default directory.
     * 
     * @return The new client
     * @throws KeyTrusteeException
     */
    ClientInfo createNewClient() throws KeyTrusteeException;
    
    /**
     * Create a new client, including a configuration file, using the
     * provided key length and the default directory.
     * 
     * @param keyLength The length of the generated keys
     * @return The new client
     * @throws KeyTrusteeException
     */
    ClientInfo createNewClient(KeyLength keyLength) throws KeyTrusteeException;
    
    /**
     * Create a new client, including a configuration file, using the
     * provided key length and directory.
     * 
     * @param keyLength The length of the generated keys
     * @param parent The directory in which the files should be created
     * @return The new client
     * @throws KeyTrusteeException
     */
    ClientInfo createNewClient(KeyLength keyLength, File parent) throws KeyTrusteeException;
  
    /**
     * Create a new client, including a configuration file, using the provided arguments.
     * 
     * @param keyLength The length of the generated keys
     * @param passphrase The passphrase used to secure the secret ring and client configuration
     * @param clientName The name of the client
     * @param confWriter The destination of the client configuration
     * @return The new client
     * @throws KeyTrusteeException
     */
    ClientInfo createNewClient(KeyLength keyLength, String passphrase, String clientName,
            KeyTrusteeConfWriter confWriter) throws KeyTrusteeException;

    /**
     * Open a client configuration from the default location.
     * @return The client
     * @throws KeyTrusteeException
     */
    ClientInfo openClient() throws KeyTrusteeException;
    
    /**
     * Open a client configuration from the provided directory.
     * @param parent The parent of the config file
     * @return The client
     * @throws KeyTrusteeException
     */
    ClientInfo openClient(File parent) throws KeyTrusteeException;
    
    /**
     * Open a client from the provided configuration reader.
     * 
     * @param confReader The reader of the client configuration
     * @return The loaded client config
     * @throws KeyTrusteeException
     */
    ClientInfo openClient(KeyTrusteeConfReader confReader) throws KeyTrusteeException;
    
    /**
     * Create a client with actual keys and configuration details.
     * 
     * @param keyRings The client's keyrings
     * @param config The client's configuration
     * @return The client
     */
    ClientInfo createClient(PGPKeyRingHolder keyRings, JSONObject config);
    
    /**
     * Connect from a client to a server.
     * 
     * @param client The client
     * @param server The server
     * @return The connection
     * @throws KeyTrusteeException
     */
    ClientConnection connect(ClientInfo client, ServerInfo server) throws KeyTrusteeException;
    
    /**
     * Connect from a client to a server.
     * 
     * @param client The client
     * @param server The server
     * @param previousStore The tokens to start with
     * @return The connection
     * @throws KeyTrusteeException
     */
    ClientConnection connect(ClientInfo client, ServerInfo server, TokenStore previousStore) throws KeyTrusteeException;
    
}
