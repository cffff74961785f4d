/*
 * Unchecked exception DepositImpl throws when deposit settings conflict.
 */
package com.wellerix.keytrustee.impl;

public class DepositException extends RuntimeException {
  public DepositException(String message) {
    super(message);
  }
}
