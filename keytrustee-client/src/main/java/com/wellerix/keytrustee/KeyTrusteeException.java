package com.wellerix.keytrustee;

/**
 * Exceptions from the key trustee server and client are reported using this
 * exception.
 */
public class KeyTrusteeException extends Exception
{
  private static final long serialVersionUID = 7209400806778246772L;

  public KeyTrusteeException(Throwable cause)
  {
    super(cause.getMessage(), cause);
  }

  public KeyTrusteeException(String message, Throwable cause)
  {
    super(message + ":\n" + cause.getMessage(), cause);
  }

  public KeyTrusteeException(String message)
  {
    super(message);
  }
}
