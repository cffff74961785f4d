/*
 * Static helpers over BouncyCastle OpenPGP objects. They read public key ring collections from
 * text or streams, write a ring as ASCII armor, and pick signing or master keys. They also find a
 * key by Fingerprint and merge two versions of one key ring. Key selection and lookup go through
 * isValid, which rejects revoked keys and keys outside their creation-to-expiry window computed by
 * getExpiryDate. mergeRings identifies signatures by their encoded bytes, using mapSigs and
 * certifiedUserID with the same keying so their results can be compared.
 */
package com.wellerix.keytrustee.crypto;

import com.wellerix.keytrustee.KeyTrusteeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyFlags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * Using BouncyCastle
 */
public final class KeyManager {

  /**
   * Only static methods; no instances are made.
   */
  private KeyManager() {
  }

  public static PGPPublicKeyRingCollection readPublicKeyRingCollection(
      String in) throws IOException, PGPException {
    return readPublicKeyRingCollection(new ByteArrayInputStream(in.getBytes()));
  }

  public static PGPPublicKeyRingCollection readPublicKeyRingCollection(
      InputStream in) throws IOException, PGPException {
    // PGPUtil.getDecoderStream accepts both armored and binary input and strips the armor, so
    // either form can be passed.
    return new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in),
        Crypto.FP_CALC);
  }

  public static String toAsciiArmoredString(PGPPublicKeyRing keyRing)
      throws IOException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    ArmoredOutputStream armoredOut = new ArmoredOutputStream(byteOut);
    keyRing.encode(armoredOut);
    armoredOut.flush();
    byteOut.flush();
    // Closing the armored stream writes the armor footer, so the bytes are read only after the
    // close; reading earlier would miss the end line.
    armoredOut.close();
    byteOut.close();
    return new String(byteOut.toByteArray());
  }

  /**
   * Returns the first key in the ring's iteration order that is both valid and signing-capable, or
   * null if none is.
   */
  public static PGPPublicKey getFirstSigningKey(PGPPublicKeyRing keyRing) {
    @SuppressWarnings("unchecked")
    Iterator<PGPPublicKey> it = keyRing.getPublicKeys();
    while (it.hasNext()) {
      PGPPublicKey key = it.next();
      if (isValid(key) && isSigningKey(key)) {
        return key;
      }
    }
    return null;
  }

  public static boolean isSigningKey(PGPPublicKey key) {
    if (isValid(key)) {
      // Keys of version 3 or lower, and keys whose algorithm is RSA_SIGN, count as signing keys
      // without looking at key flags.
      if (key.getVersion() <= 3) {
        return true;
      } else if (key.getAlgorithm() == PGPPublicKey.RSA_SIGN) {
        return true;
      }
      @SuppressWarnings("unchecked")
      Iterator<PGPSignature> signatures = key.getSignatures();
      while (signatures.hasNext()) {
        PGPSignature sig = signatures.next();
        // For the master key, only its self-signatures, whose issuer ID equals its own, are
        // consulted. For a subkey, every signature is checked.
        if (!key.isMasterKey() || (sig.getKeyID() == key.getKeyID())) {
          {
            PGPSignatureSubpacketVector hashed = sig.getHashedSubPackets();
            if ((hashed != null)
                && ((hashed.getKeyFlags() & PGPKeyFlags.CAN_SIGN) != 0)) {
              return true;
            }
          }
          {
            // The CAN_SIGN flag is accepted from either the hashed or the unhashed subpackets; the
            // first signature carrying it ends the search.
            PGPSignatureSubpacketVector unhashed = sig.getUnhashedSubPackets();
            if ((unhashed != null)
                && ((unhashed.getKeyFlags() & PGPKeyFlags.CAN_SIGN) != 0)) {
              return true;
            }
          }

        }
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  public static PGPSecretKey getSigningKey(PGPSecretKeyRing keyRing) {
    if (keyRing == null) {
      return null;
    }
    Iterator<PGPSecretKey> i = keyRing.getSecretKeys();
    while (i.hasNext()) {
      PGPSecretKey k = i.next();
      // Uses BouncyCastle's own isSigningKey on the secret key, not this class's key-flag check.
      if (isValid(k) && k.isSigningKey()) {
        return k;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public static String getMainUserId(PGPSecretKey key) {
    // First user ID in iteration order, or null when the key has none.
    Iterator<String> it = key.getUserIDs();
    if (it.hasNext()) {
      return it.next();
    }
    return null;
  }
  
  /**
   * Returns the master key for a given key ring.
   * There should be only one master key.
   * @param keyRing The key ring to search.
   * @return The master key or null if none is found.
   */
  public static PGPSecretKey getMasterKey(PGPSecretKeyRing keyRing) {
    if (keyRing == null) {
      return null;
    }
    @SuppressWarnings("unchecked")
    Iterator<PGPSecretKey> it = keyRing.getSecretKeys();
    while (it.hasNext()) {
      PGPSecretKey key = it.next();
      if (isValid(key) && key.isMasterKey()) {
        return key;
      }
    }
    return null;
  }
  
  public static boolean isExpired(PGPPublicKey key) {
    Date creationDate = getCreationDate(key);
    Date expiryDate = getExpiryDate(key);
    Date now = new Date();
    // A creation time later than now also counts as expired. A null expiry date means the key
    // never expires.
    if (now.compareTo(creationDate) < 0
        || (expiryDate != null && now.compareTo(expiryDate) > 0)) {
      return true;
    }
    return false;
  }

  public static boolean isValid(PGPSecretKey key) {
    return isValid(key.getPublicKey());
  }

  public static boolean isValid(PGPPublicKey key) {
    return (isExpired(key) || key.isRevoked()) ? false : true;
  }

  public static Date getCreationDate(PGPPublicKey key) {
    return key.getCreationTime();
  }

  public static Date getExpiryDate(PGPPublicKey key) {
    Date creationDate = getCreationDate(key);
    Date expiryDate;
    // Zero valid days means no expiry. Otherwise the expiry is the creation time plus that many
    // calendar days in the default time zone, e.g. 30 days after creation at the same time of day.
    if (key.getValidDays() == 0) {
      expiryDate = null;
    } else {
      Calendar calendar = GregorianCalendar.getInstance();
      calendar.setTime(creationDate);
      calendar.add(Calendar.DATE, key.getValidDays());
      expiryDate = calendar.getTime();
    }
    return expiryDate;
  }

  public static Date getCreationDate(PGPSecretKey masterKey) {
    return getCreationDate(masterKey.getPublicKey());
  }

  
  @SuppressWarnings("unchecked")
  public static PGPPublicKey getKey(
      PGPPublicKeyRingCollection publicKeyRings, Fingerprint fingerprint) {
    // Walks every ring and every key in it, subkeys included. Invalid keys are skipped, so an
    // expired or revoked key never matches even when its fingerprint is equal. A match needs equal
    // length, algorithm and hex digits; null is returned when nothing matches.
    Iterator<PGPPublicKeyRing> ringI = publicKeyRings.getKeyRings();
    while (ringI.hasNext()) {
      PGPPublicKeyRing ring = ringI.next();
      Iterator<PGPPublicKey> keyI = ring.getPublicKeys();
      while (keyI.hasNext()) {
        PGPPublicKey key = keyI.next();
        if (KeyManager.isValid(key)) {
          if (Fingerprint.of(key).equals(fingerprint)) {
            return key;
          }
        }
      }
    }
    return null;
  }

  /**
   * Merge srcRing into dstRing.
   * Return the union of all sub-keys and user IDs.
   *
   * Constraints:
   * - dstRing and srcRing must have matching master key fingerprints.
   * - If a srcKey is found within dstRing, the srcKey is merged with the matching dstKey
   *
   * @param dstRing Destination key ring
   * @param srcRing Source key ring
   * @return dstKey with merged sub-keys and user IDs
   */
  public static PGPPublicKeyRing mergeRings(PGPPublicKeyRing dstRing,
      PGPPublicKeyRing srcRing) throws KeyTrusteeException  {

    // Only the master keys' fingerprints are compared; subkeys may differ freely.
    if (!Fingerprint.of(dstRing.getPublicKey()).equals(Fingerprint.of(srcRing.getPublicKey()))) {
      throw new KeyTrusteeException("Cannot merge keyrings, primary key fingerprints do not match");
    }

    for (Iterator<PGPPublicKey> srcKeyI = srcRing.getPublicKeys(); srcKeyI.hasNext();) {
      PGPPublicKey srcKey = srcKeyI.next();
      PGPPublicKey dstKey = dstRing.getPublicKey(srcKey.getKeyID());
      if (dstKey == null) {
        // A key absent from the destination is inserted whole, together with all its signatures.
        dstRing = PGPPublicKeyRing.insertPublicKey(dstRing, srcKey);
      } else {
        Map<String, PGPSignature> srcSigs = mapSigs(srcKey);
        Map<String, PGPSignature> dstSigs = mapSigs(dstKey);
        for (Map.Entry<String, PGPSignature> srcSigEnt : srcSigs.entrySet()) {
          // Signatures are keyed by their encoded bytes, so one already present in the destination
          // is skipped and is never added twice.
          if (!dstSigs.containsKey(srcSigEnt.getKey())) {
            // A certification of a user ID is added with that user ID, which the destination key
            // then gains if it lacked it; any other signature is added to the key itself.
            String userID = certifiedUserID(srcKey, srcSigEnt.getKey());
            dstKey = (userID == null) ? PGPPublicKey.addCertification(dstKey, srcSigEnt.getValue())
                : PGPPublicKey.addCertification(dstKey, userID, srcSigEnt.getValue());
          }
        }
        // addCertification returns a new key object, so the rebuilt dstKey must be inserted back.
        // Insertion replaces the destination entry that has the same key ID.
        dstRing = PGPPublicKeyRing.insertPublicKey(dstRing, dstKey);
      }
    }
    // The result is a new ring object; callers must use it rather than the dstRing they passed in.
    return dstRing;
  }

  /**
   * The user ID of pubkey that the signature (keyed as in mapSigs) certifies, or null.
   */
  @SuppressWarnings({"unchecked"})
  private static String certifiedUserID(PGPPublicKey pubkey, String sigKey)
      throws KeyTrusteeException {
    try {
      // Searches each user ID's certifications for one whose encoding equals sigKey. A signature
      // not tied to any user ID, such as a subkey binding, yields null.
      for (Iterator<String> idI = pubkey.getUserIDs(); idI.hasNext();) {
        String userID = idI.next();
        for (Iterator<PGPSignature> sigI = pubkey.getSignaturesForID(userID); sigI.hasNext();) {
          if (new String(sigI.next().getEncoded()).equals(sigKey)) {
            return userID;
          }
        }
      }
      return null;
    } catch (IOException e) {
      throw new KeyTrusteeException(e);
    }
  }

  @SuppressWarnings({"unchecked"})
  private static Map<String, PGPSignature> mapSigs(PGPPublicKey pubkey)
      throws KeyTrusteeException {
    try {
      Map<String, PGPSignature> result = new HashMap<>();
      // getSignatures includes user ID certifications, so those are compared too. Signatures with
      // identical encodings collapse into one map entry.
      for (Iterator<PGPSignature> sigI = pubkey.getSignatures(); sigI.hasNext();) {
        PGPSignature sig = sigI.next();
        result.put(new String(sig.getEncoded()), sig);
      }
      return result;
    } catch (IOException e) {
      throw new KeyTrusteeException(e);
    }
  }
}
