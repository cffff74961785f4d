package com.wellerix.keytrustee;

import com.wellerix.keytrustee.crypto.certs.CertLoader;
import com.wellerix.keytrustee.impl.ActivationRequestImpl;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activation details for when a new client connects to the server, requesting the server
 * to accept its public key and allow it to deposit and retrieve keys.
 */
public interface ActivationRequest {

    /**
     * An email or phone number where the requesting user can be reached; optional
     * @return The contact
     */
    String getContact();

    /**
     * The reason for requesting activation; optional.
     * @return The justification
     */
    String getJustification();

    /**
     * A list of users being notified that the current user wants to become a trustee of keys
     * in a group; optional.
     * @return The notified list
     */
    List<String> getNotified();

    /**
     * The group of keys that the requesting client proposes to help protect.
     * @return The client's new group
     */
    String getGroup();

    /**
     * The organization or sponsoring entity of the group.
     * @return The sponsoring organization
     */
    String getOrg();

    /**
     * An authorization code for extra security; optional.
     * @return The authorization code
     */
    String getAuth();

    /**
     * The certificate that the client needs to use to prove its public key to the server.
     * @return The client's public key certificate
     */
    Certificate getCert();

    /**
     * Whether a label has been set; if this is true, then {@link #label()} will return a non-null result.
     * @return True IFF {@link #label()} would return a non-null result.
     */
	boolean hasLabel();

    /**
     * The client's self-identifying label.
     * @return The client's label
     */
    String label();

    /**
     * Utility to help build a new ActivationRequest.
     */
    final class Builder {
        private String contact;
        private String justification;
        private List<String> notified = new ArrayList<String>();
        private String group;
        private String org;
        private String auth = "";
        private Certificate certificate;
        private String label;

        /**
         * Set the contact.
         */
        public Builder contact(String contact) {
            this.contact = contact;
            return this;
        }

        /**
         * Set the justification.
         */
        public Builder justification(String justification) {
            this.justification = justification;
            return this;
        }

        /**
         * Set the notified list to the given values.
         */
        public Builder notified(String... notified) {
            return notified(Arrays.asList(notified));
        }

        /**
         * Clear out the notified list, and set it to the given values.
         */
        public Builder notified(List<String> notified) {
            this.notified.clear();
            this.notified.addAll(notified);
            return this;
        }

        /**
         * Set the group for the activation request.
         */
        public Builder group(String group) {
            this.group = group;
            return this;
        }

        /**
         * Set the label for the activation request.
         */
        public Builder label(String label) {
            this.label = label;
            return this;
        }

        /**
         * Set the org name.
         */
        public Builder org(String org) {
            this.org = org;
            return this;
        }

        /**
         * Set the certificate.
         */
        public Builder cert(Certificate certificate) {
            this.certificate = certificate;
            return this;
        }

        /**
         * Load an X.509 certificate from the specified filesystem path.
         * @param path The path to the certificate
         * @return Fluent
         * @throws IOException If the file can't be read
         * @throws CertificateException If it can't be decoded as a certificate
         */
        public Builder cert(String path) throws IOException, CertificateException {
            if (path == null || path.trim().isEmpty()) {
                return this;  // a null or blank path leaves the certificate unchanged
            }
            return cert(CertLoader.loadX509Cert(path));
        }

        /**
         * Set the authorization code.
         */
        public Builder auth(String auth) {
            this.auth = auth;
            return this;
        }

        /**
         * Build the requested object.
         * @return The new activation request
         * @throws KeyTrusteeException If there was a problem building the request
         */
        public ActivationRequest build() throws KeyTrusteeException {
            return new ActivationRequestImpl(contact, justification, notified, group, org, auth, certificate, label);
        }
    }
}
