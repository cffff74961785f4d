package com.wellerix.keytrustee;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * This contains methods to support queries of a KeyTrustee service that is either local or across the
 * network.
 * <p>
 * This is not a singleton.
 */
public interface Connector {
    
    /**
     * Any response from the system at the HTTP connection itself.
     */
    public static interface Response {
        /**
         * Get the status code from the response.
         * @return The status
         */
        int getStatusCode();
        
        /**
         * 
         * Get the status text from the response.
         * @return The text
         */
        String getStatusText();
        
        /**
         * Get the content if it exists.
         * @return The content or null if there is none.
         */
        String getContent();

        /**
         * Get the content type if this is a valid response type.
         * @return The content type
         */
        String getContentType();
    }
    
    /**
     * This uses the local tokens and server information.
     */
    Response execQuery(String op) throws URISyntaxException, IOException;
    
    /**
     * This uses the local tokens and server information.
     */
    Response execQuery(String op, Map<String, String> query) throws URISyntaxException, IOException;

    /**
     * This uses the local tokens and server information.
     */
    Response execQuery(String op, String json, Map<String,String> query) throws URISyntaxException, IOException;

    /**
     * Set the server info on the connector, changing to a new target.
     * @param info
     */
    void setServerInfo(ServerInfo info);

}
