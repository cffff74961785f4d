/*
 * Holds the outcome of one content analysis: the ordered key/value pairs, the detected file type
 * and MIME type, and a map built once at construction for lookup by key.
 */
package com.wellerix.keytrustee.crypto.analyze;

import com.wellerix.keytrustee.crypto.analyze.tools.KeyValuePair;
import com.wellerix.keytrustee.crypto.analyze.tools.KeyValueSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the analysis of certificate content.
 */
public class ContentAnalysis {

    private final KeyValueSet<String, String> entries;
    private final Map<String, String> entriesAsMap;
    private final String filetype;
    private final String mimetype;

    public ContentAnalysis(KeyValueSet<String, String> entries, String filetype, String mimetype) {
        this.entries = entries;
        this.filetype = filetype;
        this.mimetype = mimetype;
        // The map is built from the same pairs that entries() returns. When a key repeats, for
        // example two "_subject_orgunit" entries from a DN with two OU attributes, the map keeps
        // only the last value while entries() still returns both.
        this.entriesAsMap = dumpEntriesToMap(entries);
    }

    private Map<String, String> dumpEntriesToMap(KeyValueSet<String, String> entries) {
        Map<String, String> entriesAsMap = new HashMap<String, String>();
        for (KeyValuePair<String, String> entry : entries) {
            entriesAsMap.put(entry.key(), entry.value());
        }
        return entriesAsMap;
    }

    public boolean containsKey(String key) {
        return entriesAsMap.containsKey(key);
    }

    public String get(String key) {
        return entriesAsMap.get(key);
    }

    public KeyValueSet<String, String> entries() {
        return entries;
    }

    public String filetype() {
        return filetype;
    }

    public String mimetype() {
        return mimetype;
    }

}
