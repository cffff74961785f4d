package com.wellerix.keytrustee.crypto;

import com.wellerix.keytrustee.KeyTrusteeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * Holds an encapsulated KeyRing consisting of a secret key ring collection
 * and a public key ring collection.
 *
 */
public class PGPKeyRingHolder {

  private PGPSecretKeyRingCollection secrings;
  private PGPPublicKeyRingCollection pubrings;
  private PGPPublicKeyRing defaultKeyRing;

  /**
   * Picks the default ring. Afterwards defaultKeyRing is non-null with a valid master key, or an
   * exception has been thrown.
   */
  private void initDefaultKeyRing(Fingerprint defaultKeyFp) throws KeyTrusteeException {

    if (defaultKeyFp != null) {
      // Use specified key for defaultKeyRing
      @SuppressWarnings("unchecked")
      Iterator<PGPPublicKeyRing> i = pubrings.getKeyRings();
      while (i.hasNext()) {
        PGPPublicKeyRing keyRing = i.next();
        // Matches a ring holding the key ID as master or subkey. The loop keeps going, so the last
        // matching ring wins.
        if (keyRing.getPublicKey(defaultKeyFp.getKeyId()) != null) {
          defaultKeyRing = keyRing;
        }
      }
    } else {
      // Use existing key for defaultKeyRing
      boolean fallback = true;
      // Only a single secret ring names the default unambiguously. With none or several, the first
      // public ring is used.
      if (secrings.size() == 1 && secrings.getKeyRings().hasNext()) {
        Fingerprint fingerprint = Fingerprint.of(secrings.getKeyRings().next().getPublicKey());
        try {
          defaultKeyRing = pubrings.getPublicKeyRing(fingerprint.getKeyId());
          fallback = false;
        } catch (PGPException e) {
          fallback = true;
        }
      }

      // Use the first key for defaultKeyRing (fallback)
      if (fallback && pubrings.getKeyRings().hasNext()) {
        defaultKeyRing = pubrings.getKeyRings().next();
      }
    }

    if (defaultKeyRing == null) {
      throw new KeyTrusteeException("Default key not found");
    }
    // Only the master key's validity is checked.
    if (!KeyManager.isValid(defaultKeyRing.getPublicKey())) {
      throw new KeyTrusteeException("Invalid client key");
    }
  }

  public PGPKeyRingHolder(PGPSecretKeyRingCollection secKey,
                          PGPPublicKeyRingCollection pubKey,
                          Fingerprint defaultKeyFp)
          throws KeyTrusteeException, PGPException {

    secrings = secKey;
    pubrings = pubKey;
    defaultKeyRing = null;

    initDefaultKeyRing(defaultKeyFp);
  }

  public PGPKeyRingHolder(PGPSecretKeyRingCollection secKey,
                          PGPPublicKeyRingCollection pubKey)
          throws KeyTrusteeException, PGPException {
    this(secKey, pubKey, null);
  }

  /**
   * Public rings are read before secret rings. Both streams are closed whether reading succeeds or
   * fails.
   */
  public PGPKeyRingHolder(InputStream secringIn, InputStream pubringIn, Fingerprint defaultKey)
          throws KeyTrusteeException {
    try {
      pubrings = new PGPPublicKeyRingCollection(pubringIn, Crypto.FP_CALC);
      secrings = new PGPSecretKeyRingCollection(secringIn, Crypto.FP_CALC);
    } catch (Exception e) {
      throw new KeyTrusteeException("Failed to read keyring file(s)", e);
    } finally {
      IOUtils.closeQuietly(pubringIn);
      IOUtils.closeQuietly(secringIn);
    }

    initDefaultKeyRing(defaultKey);
  }

  public PGPPublicKeyRingCollection getPublicKeyRingCollection() {
    return pubrings;
  }

  public PGPSecretKeyRingCollection getSecretKeyRingCollection() {
    return secrings;
  }

  /**
   * Get the default secret key ring.
   */
  public PGPSecretKeyRing getSecretKeyRing() throws PGPException {
    // Finds the secret ring by the default ring's master key ID.
    return secrings.getSecretKeyRing(defaultKeyRing.getPublicKey().getKeyID());
  }

  /**
   * Get the default public key ring.
   */
  public PGPPublicKeyRing getPublicKeyRing() {
    return defaultKeyRing;
  }

  /**
   * Returns null when the lookup throws PGPException. A fingerprint shorter than 40 hex digits
   * throws KeyTrusteeException instead.
   */
  public PGPSecretKeyRing getSecretKeyRing(Fingerprint fp) throws KeyTrusteeException {
    try {
      return secrings.getSecretKeyRing(fp.getKeyId());
    } catch (PGPException ex) {
      return null;
    }
  }

  public PGPPublicKeyRing getPublicKeyRing(Fingerprint fp) throws KeyTrusteeException {
    try {
      return pubrings.getPublicKeyRing(fp.getKeyId());
    } catch (PGPException ex) {
      return null;
    }
  }

  /**
   * Get the default key pair.
   */
  public PGPKeyPair getPrimaryKeyPair(char[] passphrase) throws PGPException {
    // A wrong passphrase surfaces as a PGPException from extractPrivateKey.
    return
        new PGPKeyPair(getPublicKeyRing().getPublicKey(),
            getSecretKeyRing().getSecretKey()
                .extractPrivateKey(Crypto.decryptorBuilderFor(passphrase)));
  }

  /**
   * Add the key ring to the list of known key rings
   */
  public void addKeyRing(PGPPublicKeyRing keyRing) {
    // Collections are immutable, so every change replaces the field.
    pubrings = PGPPublicKeyRingCollection.addPublicKeyRing(pubrings, keyRing);
  }

  /**
   * Add the key ring to the list of known key rings
   */
  public void addKeyRing(PGPSecretKeyRing keyRing) {
    secrings = PGPSecretKeyRingCollection.addSecretKeyRing(secrings, keyRing);
  }

  /**
   * Remove the key ring from the list of known key rings
   */
  public void removeKeyRing(PGPPublicKeyRing keyRing) {
    pubrings = PGPPublicKeyRingCollection.removePublicKeyRing(pubrings, keyRing);
  }

  /**
   * Adds a key to the default key ring
   */
  public void addKey(PGPPublicKey key) {
    // BouncyCastle rejects adding a ring whose master key ID is already present, so the old
    // default ring is removed before the enlarged one is added.
    pubrings = PGPPublicKeyRingCollection.removePublicKeyRing(pubrings, defaultKeyRing);
    defaultKeyRing = PGPPublicKeyRing.insertPublicKey(defaultKeyRing, key);
    pubrings = PGPPublicKeyRingCollection.addPublicKeyRing(pubrings, defaultKeyRing);
  }

  /**
   * Encodes the keyRings to the OutputStreams.
   *
   * @param secringOut
   * @param pubringOut
   * @throws IOException
   */
  public void writeKeyRings(OutputStream secringOut, OutputStream pubringOut)
          throws IOException {
    // Streams are flushed but not closed; the caller owns them.
    getPublicKeyRingCollection().encode(pubringOut);
    pubringOut.flush();
    getSecretKeyRingCollection().encode(secringOut);
    secringOut.flush();
  }

  /**
   * Check to see if the held ring contains a key ring with the same master key fingerprint.
   * If not, add the key ring to the held rings. If so, merge.
   * @param keyRing Key ring to merge
   */
  public void mergeKeyRing(PGPPublicKeyRing keyRing) throws KeyTrusteeException {
    Fingerprint fp = Fingerprint.of(keyRing);
    // The lookup is by key ID, so a ring holding that ID only as a subkey can match. mergeRings
    // then rejects it because the master fingerprints differ.
    PGPPublicKeyRing match = getPublicKeyRing(fp);
    if (match == null) {
      addKeyRing(keyRing);
    } else {
      PGPPublicKeyRing merged = KeyManager.mergeRings(match, keyRing);
      // Removed before adding, for the same key ID reason as in addKey.
      removeKeyRing(match);
      addKeyRing(merged);
    }
  }
}
