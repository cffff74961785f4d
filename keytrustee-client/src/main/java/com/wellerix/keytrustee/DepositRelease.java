package com.wellerix.keytrustee;

import java.io.InputStream;

/**
 * This contains the result of an agent getting back content from the system.
 */
public interface DepositRelease {
    
    /**
     * This is the decrypted contents.
     * @return The stream
     */
    InputStream getContents();
    
    /**
     * Whether the deposit was flagged as a candidate for automatic unpack
     * on retrieval.
     * @return True if it is suggested that data be unpacked.
     */
    boolean isArchive();
    
    /**
     * Once the contents have been exhausted, you should call dispose to make sure that
     * the contents have been fully released.
     */
    void dispose();

}
