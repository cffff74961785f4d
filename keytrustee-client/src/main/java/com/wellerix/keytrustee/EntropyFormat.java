package com.wellerix.keytrustee;

import java.text.ParseException;

/**
 * Output format for entropy requests.
 */
public enum EntropyFormat {
    RAW,
    MD5,
    SHA512;

    /**
     * Parse a string into a format.
     *
     * @param format The format name, case-insensitive
     * @return The matching format
     * @throws java.text.ParseException If the format is not supported
     */
    static public EntropyFormat of(String format) throws ParseException {
        format = format.toLowerCase();
        if ("raw".equals(format)) {
            return RAW;
        } else if ("md5".equals(format)) {
            return MD5;
        } else if ("sha512".equals(format)) {
            return SHA512;
        }
        throw new ParseException("Unsupported format: " + format, 0);
    }

}
