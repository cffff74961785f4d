package com.wellerix.keytrustee;

import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.crypto.PGPKeyRingHolder;

import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * This contains information about a Java process needing to interact with the
 * server to deposit and retrieve files.  This information includes the client
 * keys and fingerprint, along with one or more servers to be contacted as needed.
 */
public interface ClientInfo {
    
    /**
     * This returns the primary and subkey fingerprints for this client.
     * 
     * @return The client's key fingerprints
     */
    Fingerprint getFingerprint();

    /**
     * This returns the client's PGP key rings.
     * @return A ring of rings...
     */
    PGPKeyRingHolder getKeyRings();

    /**
     * This returns whether a value has been stored locally for the key with the
     * provided name.
     * @param name
     * @return True if there is a value.
     */
    boolean hasLocal(String name);
    
    /**
     * This returns the value stored locally under the provided key.
     * @param name The string identifier
     * @return The value
     * @throws KeyTrusteeException
     */
    Object getLocal(String name) throws KeyTrusteeException;

    /**
     * This saves the provided value under the provided key locally.
     * @param name
     * @param value
     * @throws KeyTrusteeException
     */
    void putLocal(String name, Object value) throws KeyTrusteeException;

    /**
     * Save the client configuration and keys back to their source.
     * @param source
     * @throws KeyTrusteeException
     */
    void saveConfig(File source) throws KeyTrusteeException;
    
    /**
     * Write the client configuration and keys to the provided stream.
     * @param out
     * @throws KeyTrusteeException
     */
    void writeConfigFile(OutputStream out) throws KeyTrusteeException;

    /**
     * This iterates through known servers for this client.
     * @return An iterator
     * @throws KeyTrusteeException 
     */
    Iterator<ServerInfo> serversIterator() throws KeyTrusteeException;
    
    /**
     * This is the default server.
     * @return The default server information
     * @throws KeyTrusteeException 
     */
    ServerInfo getServerInfo() throws KeyTrusteeException;
    
    /**
     * Find the server information with the given name.
     * @param name
     * @return The associated server information
     * @throws KeyTrusteeException 
     */
    ServerInfo getServerInfo(String name) throws KeyTrusteeException;

    /**
     * Find out if the server information with the given name is known.
     * @param name
     * @return true if the server information exists
     * @throws KeyTrusteeException 
     */
    boolean hasServerInfo(String name) throws KeyTrusteeException;

    /**
     * Put the new server information under an internal name for later reference.
     * If replacing server information, be sure to set the same name.
     * @param info
     * @throws KeyTrusteeException 
     */
    void putServerInfo(ServerInfo info) throws KeyTrusteeException;
    
    /**
     * Remove the server information with a given name.
     * @param name
     * @throws KeyTrusteeException
     */
    void removeServerInfo(String name) throws KeyTrusteeException;

    /**
     * Set the default server information from an alternative
     * @param name
     * @throws KeyTrusteeException 
     */
    void setDefaultServerInfo(String name) throws KeyTrusteeException;

    /**
     * Import the in-memory public key rings from this collection.
     * @param newRings
     * @throws KeyTrusteeException
     */
    void importPublicKeyRings(PGPPublicKeyRingCollection newRings) throws KeyTrusteeException;

    /**
     * This is a bulk getter for key rings to compare with acquired client or service
     * keys received over the network.
     * @return A collection of relevant {@link PGPPublicKeyRing} instances.
     */
    PGPPublicKeyRingCollection getPublicKeyRings();

    /**
     * Attempt to locate an unexpired, unrevoked public key by its fingerprint.
     * @param fingerprint The fingerprint to search for.
     */
    PGPPublicKeyRing lookupValidPublicKey(Fingerprint fingerprint) throws KeyTrusteeException;

}
