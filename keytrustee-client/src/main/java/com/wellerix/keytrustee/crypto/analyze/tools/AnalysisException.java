package com.wellerix.keytrustee.crypto.analyze.tools;

/**
 * Represents a class for describing an exception that occurs while analyzing content.
 */
public class AnalysisException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. It keeps a message but no cause.
     */
    public AnalysisException(String message) {
        super(message);
    }
}
