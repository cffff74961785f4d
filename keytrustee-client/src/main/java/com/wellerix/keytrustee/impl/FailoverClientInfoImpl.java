package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.ClientInfo;
import com.wellerix.keytrustee.FailoverServerInfo;
import com.wellerix.keytrustee.KeyTrusteeException;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.crypto.PGPKeyRingHolder;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A failover aware implementation of client info 
 */
public class FailoverClientInfoImpl extends ClientInfoImpl {
  /**
   * Stored as the string "True"; isFailoverClient reads it with Boolean.parseBoolean, which
   * ignores case.
   */
  public static String FAILOVER_KEY = "FAILOVER";
  /*
   * Local setting key that controls whether fingerprint updates from the
   * server are disabled for this client.
   */
  public static String DISABLE_UPDATE_FINGERPRINTS_FROM_SERVER_KEY =
      "DISABLE_UPDATE_FINGERPRINTS";

  /**
   * local logger instance
   */
  private Logger log = LoggerFactory.getLogger(FailoverClientInfoImpl.class);

  /**
   * Stays true unless the key ring constructor fails to store the local flags; the other
   * constructors never clear it.
   */
  private boolean failoverModeEnabled = true;

  /**
   * Set only when failover setup fails in the key ring constructor; null otherwise.
   */
  private ClientInfoImpl baseClientInfo = null;

  /**
   * Constructor 
   * @param keyRings the key rings configured for this client
   * @param confData the configuration data
   */
  protected FailoverClientInfoImpl(PGPKeyRingHolder keyRings, JSONObject confData) {
    super(keyRings, confData);

    // Only this constructor writes the FAILOVER and DISABLE_UPDATE_FINGERPRINTS flags; the stream
    // and directory constructors do not write them.
    try {
      super.putLocal(FAILOVER_KEY, "True");
      super.putLocal(DISABLE_UPDATE_FINGERPRINTS_FROM_SERVER_KEY, "False");

      

    } catch ( KeyTrusteeException e ) {
      // On failure, a plain ClientInfoImpl built from the same key rings and configuration is kept
      // as the fallback.
      this.failoverModeEnabled = false;
      this.baseClientInfo = new ClientInfoImpl(keyRings, confData);
      if (this.log.isErrorEnabled())
        this.log.error("Could not create client with failover support. Regular client will be used.");
    }

  }

  /**
   * Sets neither the failover flags nor the fallback client.
   */
  protected FailoverClientInfoImpl(InputStream confIn, InputStream pubringIn, InputStream secringIn) throws KeyTrusteeException {
    super(confIn, pubringIn, secringIn);
  }

  protected FailoverClientInfoImpl(File confDir) throws KeyTrusteeException{
    super(confDir);
  }

  /**
   * Get information about the given server.
   * @param serverName - The name of the server for information to be retrieved
   * @return The server information. If the server is unknown, has no fingerprint or its public key
   *         ring is missing, null will be returned. 
   */
  @Override
  public ServerInfo getServerInfo(String serverName) throws KeyTrusteeException {
    // Returns null, rather than throwing, when the server is unknown, has no REMOTE_FINGERPRINT,
    // or no public key ring matches that fingerprint. Any other failure, including malformed JSON,
    // is wrapped in KeyTrusteeException.
    try {
      JSONObject remotes = getRemotes();

      if (!remotes.has(serverName))
        return null;

      JSONObject remote = remotes.getJSONObject(serverName);
      Fingerprint qfp = null;

      if(!remote.has("REMOTE_FINGERPRINT"))
        return null;

      // Pull out the fingerprint
      qfp = new Fingerprint(remote.getString("REMOTE_FINGERPRINT"));

      // Generate the server information object
			FailoverServerInfo.Builder builder = new FailoverServerInfo.Builder();

      // Sanity check
      PGPPublicKeyRing serverKeyRing = this.keyRings.getPublicKeyRing(qfp);

      if (serverKeyRing == null)
        return null;

			// The fingerprint above only gates the result; the returned object is built entirely
			// from the stored JSON.
			return builder.fromJSONObject(remote).build();

    }catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Check if information is available for a given server. If the server is not a primary server and failover mode is enabled, then the serverinfo for secondary servers will be checked.
   * 
   * @param serverName The server to check
   * @return true if we have information for the server and false if no information is available
   */
  @Override
  public boolean hasServerInfo(String serverName) throws KeyTrusteeException {

    boolean hasInfo = super.hasServerInfo(serverName);

    if ( hasInfo )
      return hasInfo;

    // A name also counts as known if it appears, compared case-insensitively, in the
    // REMOTE_SERVERS list of any stored remote.
    if ( this.isFailoverModeEnabled() ) {
      try {
        JSONObject remotes = getRemotes();
        @SuppressWarnings("unchecked")
        Iterator<String> i = remotes.keys();
        while (i.hasNext()){
          String primaryServerName = i.next();

          JSONObject remote = remotes.getJSONObject(primaryServerName);
          if(!remote.has("REMOTE_SERVERS"))
            continue;

          JSONArray hostnameArray = remote.getJSONArray("REMOTE_SERVERS");

          for (int j = 0; j < hostnameArray.length(); j++) {
            if ( hostnameArray.getString(j).equalsIgnoreCase(serverName))
              return true;
          }

        }
      }catch (JSONException e) {
        throw new KeyTrusteeException(e);
      }
    }

    return hasInfo;
  }

  /**
   * Save information about a server under its hostname.
   * @param serverInfo The information about the new server
   * @throws KeyTrusteeException If there is an error saving the credentials
   */
  @Override
  public void putServerInfo(ServerInfo serverInfo) throws KeyTrusteeException {
    try {
      JSONObject remotes = getRemotes();

      // A FailoverServerInfo is serialized with its own builder, replacing the plain form. Either
      // way the entry is keyed by the current hostname.
      JSONObject remote = ServerInfo.Builder.toJSONObject(serverInfo);
      if ( serverInfo instanceof FailoverServerInfo) {
        FailoverServerInfo failoverServerInfo = (FailoverServerInfo) serverInfo;
        remote = FailoverServerInfo.Builder.toJSONObject(failoverServerInfo);
      }

      remotes.put(serverInfo.getHostname(), remote);
    }catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Gets whether this client has failover enabled
   * @param clientInfo - The client information
   * @return true if this client is failover enabled, false if not
   */
  public static boolean isFailoverClient(ClientInfo clientInfo) {
    boolean retVal = false;
    try {
      Object failover_val = clientInfo.getLocal(FailoverClientInfoImpl.FAILOVER_KEY);

      // Any value other than a case-insensitive "true" yields false, as does a KeyTrusteeException
      // from getLocal.
      if( Boolean.parseBoolean(failover_val.toString()) )
        retVal = true;

    } catch (KeyTrusteeException e) {
      return false;
    }

    return retVal;
  }

  /**
   * Gets whether the clientInfo is set to disable fingerprint updates from the server
   * @param clientInfo The client information
   * @return true if fingerprint updates from the server are disabled, false if not
   */
  public static boolean isDisableUpdateFingerprintFromServerClient(ClientInfo clientInfo) {
    boolean retVal = false;
    try {
      Object disableUpdateFingerprint_val =
          clientInfo.getLocal(FailoverClientInfoImpl.DISABLE_UPDATE_FINGERPRINTS_FROM_SERVER_KEY);

      if(Boolean.parseBoolean(disableUpdateFingerprint_val.toString()))
        retVal = true;

    } catch (KeyTrusteeException e) {
      return false;
    }
    return retVal;
  }


  /**
   * @return Failover mode enabled status.
   */
  boolean isFailoverModeEnabled() {
    return this.failoverModeEnabled;
  }

  /**
   * @return base clientInfo instance which is used when failover is not enabled.
   */
  ClientInfo getClientInfoImpl() {
    return baseClientInfo;
  }

}
