/*
 * STAND-IN for Ingrian/SafeNet NAE's session (the NAE key server and its client library can't be
 * had here; sign-in is not rebuilt). A session names the user whose keys it reaches.
 */
package com.ingrian.security.nae;

public class NAESession {
  private final String username;

  private NAESession(String username) {
    this.username = username;
  }

  public static NAESession getSession(String username, char[] password) {
    return new NAESession(username);
  }

  String getUsername() {
    return username;
  }
}
