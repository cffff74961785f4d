package com.wellerix.keytrustee;

/**
 * This is a list of supported key lengths for a key generation request.
 */
public enum KeyLength {
    
    L_1024 (1024),
    L_2048 (2048),
    L_4096 (4096);
    
    private final int len;
    
    public static KeyLength of(int len) throws KeyTrusteeException {
        switch (len) {
        case 1024:  return L_1024;
        case 2048:  return L_2048;
        case 4096:  return L_4096;
        }
        throw new KeyTrusteeException("Unsupported key length "+len);
    }
    
    private KeyLength(int len) {
        this.len = len;
    }

    /**
     * The key length in bits.
     * @return the length
     */
    public int getLen() {
        return len;
    }
     
}
