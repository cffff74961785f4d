/*
 * An unchecked exception whose default message reports a server certificate that differs from the
 * expected one.
 */
package com.wellerix.keytrustee.crypto.certs;

public class InvalidCertException extends RuntimeException {
  public InvalidCertException(String message) {
    super(message);
  }

  public InvalidCertException() {
    super("The certificate received from the server does not match the one specified.");
  }
}
