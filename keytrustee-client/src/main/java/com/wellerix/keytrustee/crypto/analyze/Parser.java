package com.wellerix.keytrustee.crypto.analyze;

import com.wellerix.keytrustee.crypto.analyze.tools.KeyValuePair;
import com.wellerix.keytrustee.crypto.analyze.tools.KeyValueSet;

/**
 * Represents a class for extracting raw data from an X500 distinguished name.
 */
public class Parser {

    /**
     * Position of the next unread character. It is shared by every parse method and only moves
     * forward.
     */
    private int index = 0;
    private final String cert;
    private final KeyValueSet<String, String> entries = new KeyValueSet<String, String>();

    /**
     * Gets the meta data keys and values from the provided X500 distinguished name.
     * @param cert
     */
    public Parser(String cert) {
        this.cert = cert;
        // Parsing happens in the constructor, so entries are complete once it returns.
        parseEntries();
    }

    private void parseEntries() {
        while (index < cert.length()) {
            parseEntry();
        }
    }

    /**
     * Get the next entry and advance the index.
     */
    private void parseEntry() {
        String key = parseKey();
        index++; // skip equal
        String value = parseValue();
        // Skips the comma and then one more character, the space in ", " separators. For "CN=a,
        // O=b", index moves from the comma to 'O'. After the last entry, index passes the end and
        // the loop stops.
        if (index < cert.length() && cert.charAt(index) == ',') {
            index++;
        }
        index++;
        entries.add(key, value);
    }

    /**
     * Extract an X500 DN key where the starting index is at the start of the
     * key.
     *
     * @return the next X500 DN key and advance the index to the '='
     */
    private String parseKey() {
        StringBuilder sb = new StringBuilder();
        while (cert.charAt(index) != '=') {
            sb.append(cert.charAt(index));
            index++;
        }
        return sb.toString();
    }

    /**
     * Extract an X500 DN value. The starting index needs to be directly after the
     * equal.
     * @return the next X500 DN value and advance index to the next comma, if present.
     */
    private String parseValue() {
        StringBuilder sb = new StringBuilder();
        // A quoted value drops its quotes and keeps any commas inside them.
        if (cert.charAt(index) == '"') {
            index++;
            while (cert.charAt(index) != '"') {
                sb.append(cert.charAt(index));
                index++;
            }
            index++;
        } else {
            // An unquoted value ends at the next comma or at the end of the string.
            while (index < cert.length() && cert.charAt(index) != ',') {
                sb.append(cert.charAt(index));
                index++;
            }
        }
        return sb.toString();
    }

    /**
     * Gets the X500 distinguished name key value pairs parsed by this class.
     * @return keyvalue pairs of meta data
     */
    public Iterable<KeyValuePair<String, String>> getMetaData() {
        // Pairs are in DN order, and repeated attributes are kept.
        return entries;
    }
}
