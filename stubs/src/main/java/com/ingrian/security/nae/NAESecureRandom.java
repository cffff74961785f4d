/*
 * STAND-IN for Ingrian NAE's random number source (the NAE key server can't be had here): the
 * JDK's SecureRandom.
 */
package com.ingrian.security.nae;

import java.security.SecureRandom;

public class NAESecureRandom extends SecureRandom {
  private static final long serialVersionUID = 1L;

  public NAESecureRandom(NAESession session) {
    super();
  }
}
