/*
 * Holds an OpenPGP key fingerprint as a key length, a one-letter algorithm code and upper-case hex
 * digits. It is built either by parsing the "2048R/ABCD…" text form or from a BouncyCastle public
 * key. toString writes back the same form that parsing reads. equals and hashCode compare all
 * three parts, so a parsed fingerprint and one computed from the matching key are interchangeable
 * as map keys. getKeyId derives the 64-bit key ID from the hex digits.
 */
package com.wellerix.keytrustee.crypto;

import com.wellerix.keytrustee.KeyTrusteeException;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.util.encoders.Hex;

/**
 * Encapsulates a fingerprint.
 * 
 */
public final class Fingerprint implements PublicKeyAlgorithmTags {
  private static final Pattern RE = Pattern
      .compile("([0-9]+)([A-Za-z])/([A-Fa-f0-9]+)");
  /**
   * Sentinel returned by algorithmChar for algorithm tags outside the RSA, DSA and ElGamal
   * families; getAlgorithmChar turns it into an exception.
   */
  private static char NO_SUCH_ALGORITHM = (char) 0xff;
  private int keyLength;
  private char algorithm;
  private String unqualified;

  public static char getAlgorithmChar(int algorithm)
      throws NoSuchAlgorithmException {
    char result = algorithmChar(algorithm);
    if (result == NO_SUCH_ALGORITHM) {
      throw new NoSuchAlgorithmException(Integer.toString(algorithm));
    }
    return result;
  }

  private static char algorithmChar(int algorithm) {
    switch (algorithm) {
    case RSA_GENERAL:
    case RSA_ENCRYPT:
    case RSA_SIGN:
      return 'R';
    case DSA:
      return 'D';
    case ELGAMAL_GENERAL:
    case ELGAMAL_ENCRYPT:
      return 'g';
    default:
      return NO_SUCH_ALGORITHM;
    }
  }

  private static void validateAlgorithm(char c)
      throws NoSuchAlgorithmException {
    switch (c) {
    case 'R':
    case 'D':
    case 'g':
      return;
    default:
      throw new NoSuchAlgorithmException("Unknown algorithm: " + c);
    }
  }

  public Fingerprint(String qualified) throws ParseException {
    parseQualified(qualified);
  }

  private Fingerprint(int keyLength, char algorithm, String unqualified) {
    this.keyLength = keyLength;
    this.algorithm = algorithm;
    this.unqualified = unqualified.toUpperCase();
  }

  private void parseQualified(String qualified) throws ParseException {
    Matcher m = RE.matcher(qualified);
    // find() matches anywhere in the input, so surrounding text is ignored: "key 2048R/ab12 x"
    // yields length 2048, algorithm 'R' and hex "AB12". A digit run too large for an int fails in
    // parseInt with NumberFormatException, not ParseException.
    if (!m.find() || m.groupCount() != 3) {
      throw new ParseException("Invalid qualified fingerprint: " + qualified,
          0);
    }
    keyLength = Integer.parseInt(m.group(1));
    algorithm = m.group(2).charAt(0);
    try {
      validateAlgorithm(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new ParseException(e.getMessage(), 0);
    }
    // Upper-cased as in of(), so a parsed fingerprint equals the one built from its key.
    unqualified = m.group(3).toUpperCase();
  }

  public static Fingerprint of(PGPPublicKey key) {
    try {
      // Uses algorithmChar rather than getAlgorithmChar, so a key with an unlisted algorithm gets
      // the sentinel char instead of an exception.
      return new Fingerprint(key.getBitStrength(), algorithmChar(key
          .getAlgorithm()), new String(Hex.encode(key.getFingerprint()),
          "UTF-8").toUpperCase());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static Fingerprint of(PGPPublicKeyRing keyring) {
    return of(keyring.getPublicKey());
  }

  public int getKeyLength() {
    return keyLength;
  }
  
  /**
   * Calculate the Key ID.
   * The Key ID is the low 64 bits of the fingerprint.
   * @return GPG Long Key ID 
   * @throws KeyTrusteeException 
   */
  public long getKeyId() throws KeyTrusteeException {
    long ret = 0;
    try {
      // The last 16 of 40 hex digits form the key ID: digits 24–31 become the high 32 bits and
      // 32–39 the low 32 bits. For example, a fingerprint ending 89ABCDEF01234567 gives
      // 0x89ABCDEF01234567, a negative long. Fewer than 40 digits make substring throw, which is
      // reported as KeyTrusteeException.
      String LowerTwo = this.unqualified.substring(24, 32);
      String UpperTwo = this.unqualified.substring(32, 40);
      
      // concatenate
      ret = Long.parseLong(LowerTwo, 16) << 32;
      ret += Long.parseLong(UpperTwo, 16);
    } catch (StringIndexOutOfBoundsException ex) {
      throw new KeyTrusteeException("404 Not found. Invalid client fingerprint.");
    }
    return ret;
  }

  public char getAlgorithm() {
    return algorithm;
  }

  public String getUnqualified() {
    return unqualified;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(keyLength);
    sb.append(algorithm);
    sb.append('/');
    sb.append(unqualified);
    return sb.toString();
  }

  @Override
  public int hashCode() {
    // Mixes the same three fields that equals compares, so equal fingerprints always hash equally.
    return unqualified.hashCode() ^ keyLength ^ algorithm;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof Fingerprint) {
      Fingerprint fpOther = (Fingerprint) other;
      return (fpOther.keyLength == keyLength)
          && (fpOther.algorithm == algorithm)
          && (fpOther.unqualified.equals(unqualified));
    } else {
      return false;
    }
  }
}
