package com.wellerix.keytrustee;

/**
 * Stores the tokens exchanged between a client and the server.
 * Implementations are responsible for persistence and thread-safety.
 */
public interface TokenStore {
  /**
   * Return the last token received from the server.
   */
  public String getLastToken() throws KeyTrusteeException;

  /**
   * Stores the token to use in the next request.
   *
   * @param nextToken The next token we (the client) should send to the server.
   */
  public void setNextToken(String nextToken) throws KeyTrusteeException;
}
