package com.wellerix.keytrustee.crypto.analyze.tools;

/**
 * One entry of a KeyValueSet.
 */
public class KeyValuePair<T, U> {

    private final T key;
    private final U value;

    public KeyValuePair(T key, U value) {
        this.key = key;
        this.value = value;
    }

    public T key() {
        return key;
    }

    public U value() {
        return value;
    }
}
