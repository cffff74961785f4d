/*
 * A ConnectException subtype marking a database write timeout. getErrorType is static and returns
 * one fixed tag string for every instance.
 */
package com.wellerix.keytrustee.error;

import java.net.ConnectException;

public class DatabaseWriteTimeoutException extends ConnectException {
  private static final long serialVersionUID = -2835818956691062130L;
  private static final String ERROR_TYPE = "DATABASE_WRITE_TIMEOUT";

  public DatabaseWriteTimeoutException(String msg) {
    super(msg);
  }

  public DatabaseWriteTimeoutException() {}

  public static String getErrorType() {
    return ERROR_TYPE;
  }
}
