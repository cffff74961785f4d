/*
 * Describes a server reached through a list of hostnames instead of one, and builds that
 * description from settings or JSON. The builder collects the hostnames and the round-robin flag
 * on top of the common server fields. It builds the plain description first and wraps it in the
 * failover implementation only when a hostname list was given. toJSONObject writes the same two
 * keys that fromJSONObject reads, so a description survives a round trip.
 */
package com.wellerix.keytrustee;

import com.wellerix.keytrustee.impl.FailoverServerInfoImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface FailoverServerInfo extends ServerInfo {

    /**
     * These JSON keys are shared by fromJSONObject and toJSONObject, so written settings read back
     * unchanged.
     */
    static final String REMOTE_SERVERS = "REMOTE_SERVERS";
    static final String ROUND_ROBIN = "ROUND_ROBIN";

    List<String> getHostnames();

    String getMasterHostname();

    FailoverServerInfoImpl.HostnameDispenser getHostnameDispenser();

    void setHostname(String s) throws InvalidHostException, MalformedURLException;

    FailoverServerInfoImpl.Scheduler getScheduler();

    boolean isRoundRobinActive();


    public class InvalidHostException extends Exception {
        public InvalidHostException(String hostname) {
            super("There is no host named '" + hostname + "' in the configuration.");
        }
    }

    public static class Builder extends ServerInfo.Builder {
        private List<String> hostnames;
        private boolean isRoundRobin = false;


        /**
         * The list is kept as given, without a copy, and its first entry becomes the primary
         * hostname; for ["kts1", "kts2"] the primary is "kts1". A null or empty list leaves the
         * primary hostname as it was, but a non-null empty list still makes build return the
         * failover type.
         */
        public Builder hostnames (List<String> hosts) {
            hostnames = hosts;
            if (null != hosts && hosts.size() >= 1) {
                super.hostname(hosts.get(0));
            }
            return this;
        }

        public Builder setRoundRobin (boolean roundRobin) {
            isRoundRobin = roundRobin;
            return this;
        }

        //Wraps the parent's result in a failover implementation when hostnames are set.
        @Override
        public ServerInfo build() throws KeyTrusteeException {
            try {
                ServerInfo serverInfo = super.build();
                // Without a hostname list the parent's result is returned unchanged, so this
                // builder also serves single-host settings.
                if (this.hostnames == null) {
                    return serverInfo;
                } else {
                    // Every other setting is copied from the description already built, so its
                    // defaults and checks come from the parent builder.
                    return new FailoverServerInfoImpl(this.hostnames,
                            serverInfo.getFingerprint(),
                            serverInfo.getCertificatePath(),
                            serverInfo.isSslInsecure(),
                            serverInfo.getProtocol(),
                            serverInfo.isTokenSync(),
                            this.isRoundRobin,
                            serverInfo.isSingleServerPort(),
                            serverInfo.getKtsPort(),
                            serverInfo.getHkpPort());
                }

            } catch (IOException e) {
                throw new KeyTrusteeException("Failed to read the certificate from the path "
                        + "specified.", e);
            } catch (CertificateException e) {
                throw new KeyTrusteeException("Failed to decode Certificate.", e);
            }

        }

        @Override
        public Builder fromJSONObject(JSONObject remote) throws JSONException, MalformedURLException, ParseException {
            // The parent reads the common fields first. The array then goes through hostnames(),
            // so its first entry replaces the primary hostname the parent read.
            super.fromJSONObject(remote);
            if (remote.has(REMOTE_SERVERS)) {
                JSONArray hostnameArray = remote.getJSONArray(REMOTE_SERVERS);
                List<String> hostnames = new ArrayList<String>(hostnameArray.length());
                for(int i = 0; i < hostnameArray.length(); i++) {
                    hostnames.add(hostnameArray.getString(i));
                }
                hostnames(hostnames);
            }
            // A missing key keeps the earlier value, which is false by default.
            if (remote.has(ROUND_ROBIN)) {
                boolean isRoundRobin = remote.getBoolean(ROUND_ROBIN);
                this.isRoundRobin = isRoundRobin;
            }
            return this;
        }

        @Override
        public Builder serverInfo(ServerInfo info) {
            super.serverInfo(info);
            // Copying from a failover description also brings its hostname list and round-robin
            // flag; any other description leaves both as they were.
            if (info instanceof FailoverServerInfo) {
                Builder builder = this.hostnames(((FailoverServerInfo) info).getHostnames());
                return builder.setRoundRobin(((FailoverServerInfo) info).isRoundRobinActive());
            }
            return this;
        }

        static public JSONObject toJSONObject(ServerInfo info) throws JSONException {
            JSONObject remote = ServerInfo.Builder.toJSONObject(info);
            if (info instanceof FailoverServerInfo) {
                FailoverServerInfo failoverServerInfo = (FailoverServerInfo) info;
                remote.put(REMOTE_SERVERS, failoverServerInfo.getHostnames());
                remote.put(ROUND_ROBIN, failoverServerInfo.isRoundRobinActive());
            }
            return remote;
        }
    }

}
