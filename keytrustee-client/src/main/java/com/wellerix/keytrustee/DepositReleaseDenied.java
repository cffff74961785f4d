package com.wellerix.keytrustee;

/**
 * Signals that the release of a deposit was denied rather than timed out.
 */
public class DepositReleaseDenied extends KeyTrusteeException {
    private static final long serialVersionUID = 4178980220255029494L;
    
    public DepositReleaseDenied(String s) {
        super(s);
    }
    
}
