package com.wellerix.keytrustee;

import com.wellerix.keytrustee.crypto.analyze.ContentAnalysis;
import com.wellerix.keytrustee.crypto.analyze.tools.MemoryStream;
import com.wellerix.keytrustee.impl.DepositImpl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This provides a single stream to encrypt and store in its entirety on the
 * server along with other information about it.
 */
public interface Deposit {
    
    /**
     * If a content path is specified, then this method will return true here.
     * @return Whether the content path has been provided.
     */
    boolean hasContentPath();

    /**
     * If a content path has been provided for the deposit, then it will be uploaded
     * using this path to read it in.  So you can either do a normal deposit using
     * {@link #getContent()} or you can use this path instead.
     * @return The path, or null if none was provided.
     */
    String getContentPath();

    /**
     * This is a stream of data containing the deposit to be encrypted and stored on the server.
     * @return A {@link MemoryStream} with deposit data
     */
    MemoryStream getContent();
    
    /**
     * This will be a list of user ids or keys to send the message to.
     * @return A list of string containing recipients
     */
    List<String> getTrustees();
    
    List<String> getClients();
    
    /**
     * This will contain a string that identifies the deposit vs. other deposits
     * from the same depositor in some human-readable way.  It is not mandatory.
     * @return The handle or null.
     */
    String getHandle();
    
    /**
     * This contains a free-text optional description of the deposit.
     * @return The description or null.
     */
    String getDescription();
    
    /**
     * This returns whether the data client wants to be able to automatically recover
     * the data on the server later or whether it will never be retrieved and is just
     * stored for some reason such as long-term auditing.
     * @return True if recoverable.
     */
    boolean isRecoverable();
    
    boolean isUrl();

    /**
     * This specifies how long it will be until the expiration of the deposit.
     * @return The time to live, or null if not specified
     */
    Integer getTtl();
    
    Integer getTtb();
    
    Integer getRetrievals();
    
    /**
     * This allows the agent to override the default number of votes for retrieval.
     * @return The number of votes requested
     */
    Integer getVotes();
    
    /**
     * This contains parameter to indicate that the data chunk should be
     * auto-unpacked at the destination agent.
     * @return True if auto-unpack was requested on retrieval of the contents.
     */
    boolean isArchive();
    
    String getGroup();
    
    Map<String,String> getMetadata();
    
    boolean hasAnalysis();
    
    ContentAnalysis analysis();

    /**
     * A certificate for depositors to identify themselves.
     * 
     * @return The encoded certificate, or null
     */
    String getCert();

    /**
     * Utility for building a deposit object.
     */
    public static class Builder {
        private InputStream content;
        private List<String> trustees = new ArrayList<String>();
        private List<String> clients = new ArrayList<String>();
        private String handle;
        private String description;
        private boolean recoverable;
        private boolean url;
        private Integer ttl;
        private Integer ttb;
        private Integer retrievals;
        private Integer votes;
        private boolean archive;
        private String group;
        private String contentPath;
        private Map<String,String> metadata = new HashMap<String, String>();
        private String cert;
        private ContentAnalysis analysis;

        public Builder content(InputStream content) {
            this.content = content;
            return this;
        }
        
        public Builder trustees(String... trustees) {
            return trustees(Arrays.asList(trustees));
        }
        
        public Builder trustees(List<String> trustees) {
            this.trustees.clear();
            this.trustees.addAll(trustees);
            return this;
        }
        
        public Builder clients(String... clients) {
            // a single null or blank entry counts as no clients
            if (clients != null &&
                    (clients.length != 1 || clients[0] != null) &&
                    (clients.length != 1 || !clients[0].trim().equals("") )) {
                return clients(Arrays.asList(clients));
            }
            return clients((List<String>)null);
        }
        
        public Builder clients(List<String> clients) {
            this.clients.clear();
            if (clients != null) {
                this.clients.addAll(clients);
            }
            return this;
        }
        
        public Builder handle(String handle) {
            this.handle = handle;
            return this;
        }
        
        public Builder description(String description) {
            this.description = description;
            return this;
        }
        
        public Builder recoverable(boolean recoverable) {
            this.recoverable = recoverable;
            if (!recoverable) this.url = false;
            return this;
        }
        
        public Builder url(boolean url) {
            this.url = url;
            if (url) this.recoverable = true;
            return this;
        }
        
        public Builder ttl(int ttl) {
            this.ttl = ttl;
            return this;
        }
        
        public Builder ttb(int ttb) {
            this.ttb = new Integer(ttb);
            return this;
        }
        
        public Builder retrievals(int retrievals) {
            this.retrievals = new Integer(retrievals);
            return this;
        }
        
        public Builder votes(int votes) {
            this.votes = new Integer(votes);
            return this;
        }
        
        public Builder archive(boolean archive) {
            this.archive = archive;
            return this;
        }
        
        public Builder group(String group) {
            this.group = group;
            return this;
        }
        
        public Builder contentPath(String path) {
            this.contentPath = path;
            return this;
        }
        
        public Builder metadata(Map<String,String> metadata) {
            this.metadata.clear();
            this.metadata.putAll(metadata);
            return this;
        }
        
        public Builder cert(String cert) {
            this.cert = cert;
            return this;
        }
        
        public Builder analysis(ContentAnalysis analysis) {
            this.analysis = analysis;
            return this;
        }

        public Deposit build() {
            return new DepositImpl(
                    content, trustees, clients,
                    handle, description,
                    recoverable, url,
                    ttl, ttb, retrievals, votes,
                    archive, group, metadata, cert, contentPath, analysis);
        }
    }

}
