/*
 * Keeps key/value pairs in insertion order as a plain list. Duplicate keys are allowed and there
 * is no lookup by key, so consumers must iterate.
 */
package com.wellerix.keytrustee.crypto.analyze.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeyValueSet<T, U> implements Iterable<KeyValuePair<T, U>>{

    List<KeyValuePair<T, U>> items = new ArrayList<KeyValuePair<T, U>>();

    public void add(KeyValuePair<T, U> item) {
        items.add(item);
    }

    public void add(T key, U value) {
        add(new KeyValuePair<T, U>(key, value));
    }

    @Override
    public Iterator<KeyValuePair<T, U>> iterator() {
        return items.iterator();
    }
}
