/*
 * Translates X.500 distinguished-name attribute abbreviations, such as CN or OU, into the readable
 * names used in analysis keys.
 */
package com.wellerix.keytrustee.crypto.analyze.tools;

import java.util.HashMap;
import java.util.Map;

public class DNToKeyTrusteeNameMap {

    public static class NameMapException extends RuntimeException {

        public NameMapException(String message) {
            super(String.format("Key '%s' does not exist.", message));
        }
    }

    private static final Map<String, String> names = new HashMap<String, String>();
    static {
        names.put("CN", "name");
        names.put("EMAILADDRESS", "email");
        names.put("O", "organization");
        names.put("OU", "orgunit");
        names.put("C", "country");
        names.put("ST", "state");
        names.put("STREET", "street");
        names.put("L", "city");
    }

    public static String mapName(String name) {
        // The lookup is case-sensitive, so an unknown name, including "cn" in lower case, is
        // returned unchanged rather than rejected.
        if (names.containsKey(name)) {
            return names.get(name);
        }
        return name;
    }
}
