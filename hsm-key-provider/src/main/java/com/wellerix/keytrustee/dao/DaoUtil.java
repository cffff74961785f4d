/*
 * Generates random identifiers of 43 characters drawn from 62 digits and letters, using one secure
 * random byte per character.
 */
package com.wellerix.keytrustee.dao;

import java.security.SecureRandom;

public class DaoUtil {

    private static final String _BASE62_ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int _UUID_LENGTH = 43;

    public static String genUuid() {
        return genBase62Random(_UUID_LENGTH);
    }

    private static String genBase62Random(int length) {
        String retVal = "";

        SecureRandom sr = new SecureRandom();
        for (int i = 0; i < length; i++) {
            int randomNumber;
            // rejection sampling keeps the modulo below unbiased
            do {
                byte[] oneByte = new byte[1];
                sr.nextBytes(oneByte);
                randomNumber = oneByte[0] & 0xFF;
            } while (randomNumber >= 248);

            retVal = retVal + _BASE62_ALPHABET.charAt(randomNumber % 62);
        }

        return retVal;
    }
}
