/*
 * Holds a client's configuration as a JSON object together with its PGP key rings. These are
 * loaded from a configuration stream plus public and secret ring streams, or from the three files
 * in a config directory, and saveConfig writes them back to the same three files. Registered
 * servers live in the "REMOTES" object, keyed by hostname. getRemotes creates that object on first
 * use, and each server method works on that shared, mutable object, so changes reach the next
 * save. Server lookups match each entry's "REMOTE_FINGERPRINT" against the held public rings. Key
 * validation combines a key's self-signature with this client's signature on keys of registered
 * servers.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.ClientInfo;
import com.wellerix.keytrustee.KeyTrusteeException;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.crypto.Crypto;
import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.crypto.KeyManager;
import com.wellerix.keytrustee.crypto.PGPKeyRingHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientInfoImpl implements ClientInfo {
  private Logger log = LoggerFactory.getLogger(ClientInfo.class);

  protected PGPKeyRingHolder keyRings;
  private JSONObject data;

  /**
   * Uses the given key ring holder and JSON object directly, so changes made later through
   * putLocal or the server methods show up in the caller's JSON object too.
   */
  protected ClientInfoImpl(PGPKeyRingHolder keyRings,
                           JSONObject confData) {
    this.keyRings = keyRings;
    this.data = confData;
  }

  /**
   * The whole configuration stream is read as JSON text first, because the key rings are built
   * using its "LOCAL_FINGERPRINT" value. Unreadable or invalid JSON, a missing fingerprint entry,
   * or a fingerprint that fails to parse all end in KeyTrusteeException. Each of the three streams
   * is closed on every path.
   */
  protected ClientInfoImpl(InputStream confIn,
                           InputStream pubringIn,
                           InputStream secringIn)
      throws KeyTrusteeException {
    try {
      String jsonText = IOUtils.toString(confIn);
      data = new JSONObject(jsonText);
      confIn.close();
    } catch (Exception e) {
      IOUtils.closeQuietly(pubringIn);
      IOUtils.closeQuietly(secringIn);
      throw new KeyTrusteeException("Failed to read configuration");
    } finally {
      // The configuration stream is closed whether or not parsing succeeds; the ring streams are
      // closed above on failure and otherwise passed to PGPKeyRingHolder.
      IOUtils.closeQuietly(confIn);
    }

    try {
      Fingerprint localFp = new Fingerprint(data.getString("LOCAL_FINGERPRINT"));
      keyRings = new PGPKeyRingHolder(secringIn, pubringIn, localFp);
    } catch (ParseException e) {
      throw new KeyTrusteeException(e);
    } catch (JSONException e) {
      throw new KeyTrusteeException(e);
    } finally {
      // PGPKeyRingHolder closes the ring streams itself; this covers a failure before it runs.
      IOUtils.closeQuietly(pubringIn);
      IOUtils.closeQuietly(secringIn);
    }

    if (keyRings == null) {
      throw new KeyTrusteeException("Client public key identity not found");
    }
  }

  /**
   * Sets owner permissions on the file through ClientFactoryImpl before opening it. A missing file
   * becomes KeyTrusteeException.
   */
  private static InputStream fileToFileInputStream(File confDir,
                                                   String path)
      throws KeyTrusteeException {
    File f = new File(confDir, path);
    ClientFactoryImpl.setOwnerPermissions(f);
    try {
      return new FileInputStream(f);
    } catch (FileNotFoundException e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Reads the three fixed file names that saveConfig writes, in the order configuration, public
   * ring, secret ring.
   */
  protected ClientInfoImpl(File confDir)
      throws KeyTrusteeException {
    this(fileToFileInputStream(confDir, "keytrustee.conf"),
        fileToFileInputStream(confDir, "pubring.gpg"),
        fileToFileInputStream(confDir, "secring.gpg"));
  }

  @Override
  public Fingerprint getFingerprint() {
    // The client's identity is the fingerprint of the master key of the local public ring held by
    // keyRings.
    return Fingerprint.of(keyRings.getPublicKeyRing().getPublicKey());
  }

  @Override
  public PGPKeyRingHolder getKeyRings() {
    return keyRings;
  }

  /**
   * Local values are top-level keys of the same JSON object that holds "LOCAL_FINGERPRINT" and
   * "REMOTES", so these names reach that data as well.
   */
  @Override
  public boolean hasLocal(String key) {
    return data.has(key);
  }

  @Override
  public Object getLocal(String key) throws KeyTrusteeException {
    try {
      return data.get(key);
    } catch (JSONException e) {
      throw new KeyTrusteeException(e);
    }
  }

  @Override
  public void putLocal(String key,
                       Object value) throws KeyTrusteeException {
    try {
      data.put(key, value);
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Writes the JSON indented by four spaces in UTF-8. The writer is flushed but not closed, so the
   * caller keeps ownership of the stream.
   */
  @Override
  public void writeConfigFile(OutputStream conf)
      throws KeyTrusteeException {
    try {
      OutputStreamWriter confOut = new OutputStreamWriter(conf, "UTF-8");
      confOut.write(data.toString(4));
      confOut.flush();
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Overwrites keytrustee.conf, pubring.gpg and secring.gpg in confDir. The configuration is
   * written and flushed before the rings. Every stream is closed in the finally block even when a
   * write fails, so some files may already have been rewritten by then.
   */
  @Override
  public void saveConfig(File confDir)
      throws KeyTrusteeException {
    File configFile = new File(confDir, "keytrustee.conf");
    File pubRing = new File(confDir, "pubring.gpg");
    File secRing = new File(confDir, "secring.gpg");

    FileOutputStream confOut = null;
    FileOutputStream secOut = null;
    FileOutputStream pubOut = null;
    try {
      confOut = new FileOutputStream(configFile);
      pubOut = new FileOutputStream(pubRing);
      secOut = new FileOutputStream(secRing);
      writeConfigFile(confOut);
      confOut.flush();
      keyRings.writeKeyRings(secOut, pubOut);
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    } finally {
      IOUtils.closeQuietly(confOut);
      IOUtils.closeQuietly(pubOut);
      IOUtils.closeQuietly(secOut);
    }
  }

  /**
   * Each call to next() resolves one remote name through getServerInfo(String). A remote with no
   * fingerprint, no matching public ring, or a lookup that throws yields null instead of ending
   * the iteration, so callers must check each element for null.
   */
  @Override
  public Iterator<ServerInfo> serversIterator()
      throws KeyTrusteeException {
    try {
      JSONObject remotes = getRemotes();
      final Iterator<String> i = remotes.keys();
      return new Iterator<ServerInfo>() {
        @Override
        public boolean hasNext() {
          return i.hasNext();
        }

        @Override
        public ServerInfo next() {
          try {
            return getServerInfo(i.next());
          } catch (Exception e) {
            return null;
          }
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Returns the first remote marked DEFAULT true, otherwise the first entry with non-null info, in
   * the order remotes.keys() yields. For example, with remotes a (no flag) and b (DEFAULT true) it
   * returns b's info; with neither flagged it returns a's. An empty remotes object gives null.
   */
  @Override
  public ServerInfo getServerInfo()
      throws KeyTrusteeException {
    try {
      JSONObject remotes = getRemotes();
      ServerInfo first = null;
      Iterator<String> i = remotes.keys();
      while (i.hasNext()) {
        String key = i.next();
        ServerInfo server = getServerInfo(key);
        JSONObject remote = remotes.getJSONObject(key);
        if (isDefault(remote)) {
          return server;
        }
        if (first == null)
          first = server;
      }
      return first;
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  private boolean isDefault(JSONObject remote)
      throws JSONException {
    // A missing flag counts as not default. A value getBoolean cannot read throws JSONException,
    // which the caller turns into KeyTrusteeException.
    return remote.has("DEFAULT") && remote.getBoolean("DEFAULT");
  }

  /**
   * Returns null when the name is not registered, when its entry has no "REMOTE_FINGERPRINT", or
   * when no public ring matches that fingerprint. Only when all three checks pass is the
   * ServerInfo built from the entry's JSON. A fingerprint string that fails to parse raises
   * KeyTrusteeException.
   */
  @Override
  public ServerInfo getServerInfo(String serverName)
      throws KeyTrusteeException {
    try {
      JSONObject remotes = getRemotes();
      if (!remotes.has(serverName))
        return null;
      JSONObject remote = remotes.getJSONObject(serverName);
      Fingerprint qfp = null;
      if (!remote.has("REMOTE_FINGERPRINT"))
        return null;
      qfp = new Fingerprint(remote.getString("REMOTE_FINGERPRINT"));
      ServerInfo.Builder builder = new ServerInfo.Builder();
      PGPPublicKeyRing serverKeyRing = keyRings.getPublicKeyRing(qfp);
      if (serverKeyRing == null)
        return null;
      return builder.fromJSONObject(remote).build();
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Returns the ring only when its master key passes KeyManager.isValid, carries the signatures
   * hasValidSignatures demands, and has a fingerprint equal to qfp. Otherwise it returns null.
   */
  @Override
  public PGPPublicKeyRing lookupValidPublicKey(Fingerprint qfp)
      throws KeyTrusteeException {
    PGPPublicKeyRing pk = keyRings.getPublicKeyRing(qfp);
    if (pk == null
        || !KeyManager.isValid(pk.getPublicKey())
        || !hasValidSignatures(pk.getPublicKey())
        || !Fingerprint.of(pk.getPublicKey()).equals(qfp))
      return null;
    return pk;
  }

  /*
   * A key must carry a valid self-signature; a key belonging to a registered
   * server must also be signed by this client's own key.
   */
  private boolean hasValidSignatures(PGPPublicKey publicKey) {
    Fingerprint fp = Fingerprint.of(publicKey);
    PGPPublicKey signingKey = getKeyRings().getPublicKeyRing().getPublicKey();
    try {
      boolean result = Crypto.getInstance().verifySelfSignature(publicKey);

      // Only a key that belongs to a registered server also needs this client's signature. Any
      // other key passes on its self-signature alone. Remotes that give no server info are
      // skipped. The loop stops once a check fails, and any exception is logged and counts as
      // failure.
      Iterator<ServerInfo> si = serversIterator();
      while (result && si.hasNext()) {
        ServerInfo s = si.next();
        if (s != null && s.getFingerprint().equals(fp)) {
          result = Crypto.getInstance().verifyKeySignature(signingKey, publicKey);
        }
      }
      return result;
    } catch (Exception e) {
      log.error("Error verifying key signature on " + Fingerprint.of(publicKey)
          + " by " + Fingerprint.of(signingKey), e);
    }
    return false;
  }

  /**
   * Each imported ring is stored under its master key ID. A ring whose ID is already held is
   * merged with the existing ring. The first failure stops the import, and rings handled before it
   * stay in place.
   */
  @Override
  public void importPublicKeyRings(
      PGPPublicKeyRingCollection importPubrings)
      throws KeyTrusteeException {
    Iterator<PGPPublicKeyRing> i = importPubrings.getKeyRings();
    while (i.hasNext()) {
      PGPPublicKeyRing importRing = i.next();
      try {
        long importKeyID = importRing.getPublicKey().getKeyID();
        if (!keyRings.getPublicKeyRingCollection().contains(importKeyID)) {
          keyRings.addKeyRing(importRing);
        } else {
          PGPPublicKeyRing matchRing =
              keyRings.getPublicKeyRingCollection().getPublicKeyRing(importKeyID);
          // The rings are merged before the old ring is removed, so a failed merge keeps it; the
          // merged ring then takes its place under the same key ID.
          PGPPublicKeyRing mergedRing = KeyManager.mergeRings(matchRing, importRing);
          keyRings.removeKeyRing(matchRing);
          keyRings.addKeyRing(mergedRing);
        }
      } catch (Exception e) {
        log.error("Failed to update public key ring", e);
        throw new KeyTrusteeException(e);
      }
    }
  }

  @Override
  public boolean hasServerInfo(String serverName)
      throws KeyTrusteeException {
    try {
      JSONObject remotes = getRemotes();
      return remotes.has(serverName);
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Stores the server's JSON under its hostname, replacing any entry already held under that name.
   */
  @Override
  public void putServerInfo(ServerInfo serverInfo)
      throws KeyTrusteeException {
    try {
      JSONObject remotes = getRemotes();
      JSONObject remote = ServerInfo.Builder.toJSONObject(serverInfo);
      remotes.put(serverInfo.getHostname(), remote);
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Creates an empty "REMOTES" object the first time it is needed, so callers never see it
   * missing. Read-only calls such as hasServerInfo therefore also add that key to the
   * configuration.
   */
  protected JSONObject getRemotes()
      throws JSONException {
    if (!data.has("REMOTES"))
      data.put("REMOTES", new JSONObject());
    return data.getJSONObject("REMOTES");
  }

  @Override
  public void removeServerInfo(String serverName)
      throws KeyTrusteeException {
    try {
      JSONObject remotes = getRemotes();
      remotes.remove(serverName);
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  /**
   * Sets DEFAULT true on the entry named hostname and false on every other entry. For example,
   * with entries a and b, passing "b" sets a=false and b=true. A hostname that is not registered
   * leaves every entry false.
   */
  @Override
  public void setDefaultServerInfo(String hostname)
      throws KeyTrusteeException {
    try {
      JSONObject remotes = getRemotes();
      Iterator<String> i = remotes.keys();
      while (i.hasNext()) {
        String serverName = i.next();
        JSONObject serverData = remotes.getJSONObject(serverName);
        serverData.put("DEFAULT", serverName.equals(hostname));
      }
    } catch (Exception e) {
      throw new KeyTrusteeException(e);
    }
  }

  @Override
  public PGPPublicKeyRingCollection getPublicKeyRings() {
    return keyRings.getPublicKeyRingCollection();
  }
}
