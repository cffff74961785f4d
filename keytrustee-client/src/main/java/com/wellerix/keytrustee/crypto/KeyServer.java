package com.wellerix.keytrustee.crypto;

import com.wellerix.keytrustee.KeyTrusteeException;

import org.bouncycastle.openpgp.PGPPublicKeyRing;

/**
 * Key server contract: get returns an ASCII-armored key block for a fingerprint, and put uploads a
 * public key ring. Failures surface as QueryException.
 */
public abstract class KeyServer {
  
  /**
   * Generic Query Exception
   */
  public static class QueryException extends KeyTrusteeException {
    private static final long serialVersionUID = 2703768928624654512L;

    /**
     * Carries only a message; no cause is kept.
     */
    public QueryException(String message) {
      super(message);
    }
  }
  
  /**
   * Generic key server GET method.
   *
   * @param fingerprint Unique user fingerprint (used as a query)
   * @return Matching user public key (if exists)
   * @throws QueryException if the server returns a non-200 status code
   */
  public abstract String get(Fingerprint fingerprint) throws QueryException;

  /**
   * Generic key server POST method.
   * 
   * @param key Public key object
   * @throws QueryException if the server returns a non-200 status code
   */
  public abstract void put(PGPPublicKeyRing key) throws QueryException;
}
