package com.wellerix.keytrustee.util;

import java.util.Map;

/**
 * The process environment, from which a setting is taken before the Hadoop configuration.
 */
public class Environment {
  private final Map<String, String> variables = System.getenv();

  public boolean containsKey(String name) {
    return variables.containsKey(name);
  }

  public String get(String name) {
    return variables.get(name);
  }
}
