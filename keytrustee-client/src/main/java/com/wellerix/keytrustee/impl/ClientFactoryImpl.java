/*
 * Creates, opens and connects keytrustee clients. Creating a client builds a new PGP key ring for
 * one user id and puts its fingerprint in a JSON config. It then writes the config, the secret
 * ring and the public ring to the given streams or to files in a config directory. Opening loads a
 * plain client first and reloads it as a failover client when that client's config marks it as
 * one. connect pairs a client with a server description in a connection object.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.ClientConnection;
import com.wellerix.keytrustee.ClientFactory;
import com.wellerix.keytrustee.ClientInfo;
import com.wellerix.keytrustee.KeyLength;
import com.wellerix.keytrustee.KeyTrusteeConfReader;
import com.wellerix.keytrustee.KeyTrusteeConfWriter;
import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.KeyTrusteeException;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.TokenStore;
import com.wellerix.keytrustee.crypto.Crypto;
import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.crypto.PGPKeyRingHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientFactoryImpl implements ClientFactory {
  private Logger log =  LoggerFactory.getLogger(ClientFactoryImpl.class);

  /**
   * Resolved against the user's home directory, so it is the same wherever the process starts.
   */
  public File getDefaultConfDir() {
    return new File(System.getProperty("user.home"), ".keytrustee");
  }

  @Override
  public boolean clientExists() {
    return clientExists(getDefaultConfDir());
  }

  @Override
  public boolean clientExists(File confDir) {
    // A directory counts as a client only if all three files exist; their contents are not
    // checked.
    for (String name: new String[] {"pubring.gpg", "secring.gpg", "keytrustee.conf"}) {
      if (!new File(confDir, name).exists()) {
        return false;
      }
    }

    return true;
  }

  @Override
  public ClientInfo createNewClient() throws KeyTrusteeException {
    return createNewClient(DEFAULT_KEY_LENGTH);
  }

  @Override
  public ClientInfo createNewClient(KeyLength keyLength) throws KeyTrusteeException {
    return createNewClient(keyLength, getDefaultConfDir());
  }

  /**
   * The email joins the OS user name and the resolved hostname with '@', so user ops on host db1
   * gives ops@db1.
   */
  public ClientInfo createNewClient(KeyLength keyLength, OutputStream confOut, OutputStream pubOut,
                                    OutputStream secOut) throws KeyTrusteeException {
    String localHostname;

    try {
      HostnameResolver hostnameResolver = new HostnameResolver();
      localHostname = hostnameResolver.getHostname();
    } catch(KeyTrusteeException e) {
      throw new KeyTrusteeException(e);
    }

    String email = System.getProperty("user.name") + "@" + localHostname;

    return createNewClient(keyLength, "keytrustee (client)", email, confOut, pubOut, secOut);
  }

  @Override
  public ClientInfo createNewClient(KeyLength keyLength, String userName, String email,
                                    KeyTrusteeConfWriter ktConf) throws KeyTrusteeException {
    return createNewClient(keyLength, userName, email, ktConf.getConfigOutputStream(), ktConf.getPublicKeyRingOutputStream(),
                           ktConf.getSecretKeyRingOutputStream());
  }

  public ClientInfo createNewClient(KeyLength keyLength, String userName, String email, OutputStream confOut,
                                    OutputStream pubOut, OutputStream secOut) throws KeyTrusteeException {
    try {

      List<String> uids = new ArrayList<>();
      // One user id in the form "Name <email>".
      uids.add(userName + " <" + email + ">");

      PGPKeyRingHolder keyRings = Crypto.getInstance().buildSecretKey(uids, 1, keyLength.getLen(),
        KeyTrusteeConstants.defaultPassphrase(), true, true, null);

      JSONObject data = new JSONObject();
      // The new config holds only the local key's fingerprint.
      data.put("LOCAL_FINGERPRINT", Fingerprint.of(keyRings.getPublicKeyRing().getPublicKey()));

      // The failover wrapper is built first so its mode can be read; when failover is off, the
      // inner plain client replaces it, and that object's config and keys are what get written.
      ClientInfo clientInfo = new FailoverClientInfoImpl(keyRings, data);
      FailoverClientInfoImpl failoverClientInfo = (FailoverClientInfoImpl) clientInfo;

      if (!failoverClientInfo.isFailoverModeEnabled()) {
        clientInfo = failoverClientInfo.getClientInfoImpl();
      }

      clientInfo.writeConfigFile(confOut);
      clientInfo.getKeyRings().writeKeyRings(secOut, pubOut);

      return clientInfo;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  @Override
  public ClientInfo createNewClient(KeyLength keyLength, File confDir) throws KeyTrusteeException {
    try {
      // The result of mkdirs is not checked, so an existing directory is reused and its
      // permissions reset.
      confDir.mkdirs();
      setOwnerPermissions(confDir);

      File pubringFile = new File(confDir, "pubring.gpg");
      File secringFile = new File(confDir, "secring.gpg");
      File confFile = new File(confDir, "keytrustee.conf");

      // These run before the streams below create the files, so a file that does not exist yet is
      // left unchanged; the directory's own restriction still applies.
      setOwnerPermissions(pubringFile);
      setOwnerPermissions(secringFile);
      setOwnerPermissions(confFile);

      FileOutputStream confOut = null;
      FileOutputStream pubOut = null;
      FileOutputStream secOut = null;

      try {
        confOut = new FileOutputStream(confFile);
        pubOut = new FileOutputStream(pubringFile);
        secOut = new FileOutputStream(secringFile);
        // The streams are opened inside this try, so any stream opened before a failure is still
        // closed.
        return createNewClient(keyLength, confOut, pubOut, secOut);
      } finally {
        // closeQuietly skips nulls and ignores close errors, so all three closes are attempted.
        IOUtils.closeQuietly(confOut);
        IOUtils.closeQuietly(pubOut);
        IOUtils.closeQuietly(secOut);
      }
    } catch (IOException e) {
      throw new KeyTrusteeException(e);
    }
  }

  // Restricts access to the owner only.
  protected static void setOwnerPermissions(File file) {
    // Each permission is removed for everyone and then given back to the owner only, so a 0644
    // file becomes 0600. A directory gets its execute bit back so the owner can still enter it.
    file.setReadable(false, false);
    file.setWritable(false, false);
    if (file.isDirectory() || file.canExecute()) {
      file.setExecutable(false, false);
    }

    file.setReadable(true, true);
    file.setWritable(true, true);
    if (file.isDirectory() || file.canExecute()) {
      file.setExecutable(true, true);
    }
  }

  @Override
  public ClientInfo openClient() throws KeyTrusteeException {
    return openClient(getDefaultConfDir());
  }

  @Override
  public ClientInfo openClient(File confDir) throws KeyTrusteeException {
    // The plain client is loaded first to read its config; for a failover client the directory is
    // read a second time.
    ClientInfoImpl client = new ClientInfoImpl(confDir);

    if (FailoverClientInfoImpl.isFailoverClient(client)) {
      // The debug checks affect logging only; the switch to failover happens at any log level.
      if (log.isDebugEnabled()) {
        log.debug("Failover mode: true");

        if (FailoverClientInfoImpl.isDisableUpdateFingerprintFromServerClient(client)) {
          log.debug("Disabling update fingerprint from server: true");
        }
      }

      client = new FailoverClientInfoImpl(confDir);
    }

    return client;
  }


  @Override
  public ClientInfo createClient(PGPKeyRingHolder keyRings, JSONObject config) {
    // Unlike openClient, this does no failover check and always returns a plain ClientInfoImpl.
    return new ClientInfoImpl(keyRings, config);
  }

  @Override
  public ClientInfo openClient(KeyTrusteeConfReader confReader) throws KeyTrusteeException {
    // The reader's stream getters are called a second time below, so the failover load depends on
    // them returning streams that can still be read.
    ClientInfoImpl client = new ClientInfoImpl(confReader.getConfInputStream(), confReader.getPublicKeyRingInputStream(),
      confReader.getSecretKeyRingInputStream());

    if (FailoverClientInfoImpl.isFailoverClient(client)) {
      if (log.isDebugEnabled()) {
        log.debug("Failover mode: true");

        if (FailoverClientInfoImpl.isDisableUpdateFingerprintFromServerClient(client)) {
          log.debug("Disabling update fingerprint from server: true");
        }
      }

      client = new FailoverClientInfoImpl(confReader.getConfInputStream(), confReader.getPublicKeyRingInputStream(),
        confReader.getSecretKeyRingInputStream());
    }

    return client;
  }

  @Override
  public ClientConnection connect(ClientInfo clientInfo, ServerInfo serverInfo) throws KeyTrusteeException {
    ClientConnection conn = new ClientConnectionImpl(clientInfo, serverInfo);
    return conn;
  }

  @Override
  public ClientConnection connect(ClientInfo clientInfo, ServerInfo serverInfo, TokenStore store) throws KeyTrusteeException {
    // Same as the two-argument connect, with the TokenStore also handed to the connection.
    ClientConnection conn = new ClientConnectionImpl(clientInfo, serverInfo, store);
    return conn;
  }
}
