package com.wellerix.keytrustee.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class DepositGroupUtilityTest {

  @Test
  public void onlyTheSamePasswordReadsTheGroupName() throws Exception {
    String challenge = DepositGroupUtility.encryptString("group1", "0123456789abcdef");

    assertNotEquals(challenge, DepositGroupUtility.encryptString("group1", "0123456789abcdef"));
    assertEquals("group1", DepositGroupUtility.decryptString(challenge, "0123456789abcdef"));
    try {
      DepositGroupUtility.decryptString(challenge, "0123456789abcdeX");
      throw new AssertionError("read with another password");
    } catch (GeneralSecurityException expected) {
    }
  }
}
