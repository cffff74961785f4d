/*
 * Maps server states to the ints stored in the state column and back, with helpers for the two
 * checks that Server uses.
 */
package com.wellerix.keytrustee.entity;

public enum ServerState {

  NORMAL(0),
  DEACTIVATED(-1),
  SELF(2);

  private int val;

  ServerState(int val) {
    this.val = val;
  }

  public int getValue() {
    return val;
  }

  /**
   * Inverse of getValue; any int other than -1, 0 or 2 throws RuntimeException.
   */
  public static ServerState convert(int val) throws RuntimeException {
    ServerState state;
    switch (val) {
    case -1:
      state = DEACTIVATED;
      break;
    case 0:
      state = NORMAL;
      break;
    case 2:
      state = SELF;
      break;
    default:
      throw new RuntimeException("Unknown value{" + val + "} to convert to enum");
    }

    return state;
  }

  public static boolean isSelf(ServerState state) {
    return SELF.equals(state);
  }

  /**
   * Because DEACTIVATED.equals(null) is false, a null state counts as active.
   */
  public static boolean isActive(ServerState state) {
    return !ServerState.DEACTIVATED.equals(state);
  }
}
