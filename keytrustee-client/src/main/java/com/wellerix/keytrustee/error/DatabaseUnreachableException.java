/*
 * A ConnectException subtype marking an unreachable database. getErrorType is static and returns
 * one fixed tag string for every instance.
 */
package com.wellerix.keytrustee.error;

import java.net.ConnectException;

public class DatabaseUnreachableException extends ConnectException {
  private static final long serialVersionUID = -8429273733312523095L;
  private static final String ERROR_TYPE = "DATABASE_UNREACHABLE";

  public DatabaseUnreachableException(String msg) {
    super(msg);
  }

  public DatabaseUnreachableException() {}

  public static String getErrorType() {
    return ERROR_TYPE;
  }

}
