/*
 * Connects through URLConnector to the host the failover description currently reports. It keeps
 * that description along with the scheme, port, SSL setting and certificate it was built with.
 */
package com.wellerix.keytrustee;

import java.net.URISyntaxException;
import java.security.cert.Certificate;

public class FailoverURLConnector extends URLConnector {

    private FailoverServerInfo serverInfo;
    private String scheme;
    private int port;
    private boolean sslInsecure;
    private Certificate certificate;

    /**
     * Defaults to https on KeyTrusteeConstants.KTS_PORT.
     */
    public FailoverURLConnector(FailoverServerInfo serverInfo) {
        this("https", serverInfo, KeyTrusteeConstants.KTS_PORT);
    }

    public FailoverURLConnector(String scheme, FailoverServerInfo serverInfo) {
        this(scheme, serverInfo, KeyTrusteeConstants.KTS_PORT);
    }

    /**
     * This path leaves sslInsecure false and certificate null in the local fields.
     */
    public FailoverURLConnector(String scheme, FailoverServerInfo serverInfo, int port) {
        super(scheme, serverInfo.getHostname(), port);
        this.scheme = scheme;
        this.serverInfo = serverInfo;
        this.port = port;
    }

    public FailoverURLConnector(String scheme,
                                FailoverServerInfo serverInfo,
                                boolean sslInsecure) throws URISyntaxException {
        this(scheme, serverInfo, sslInsecure, null);
    }

    public FailoverURLConnector(String protocol,
                                FailoverServerInfo serverInfo,
                                boolean sslInsecure,
                                Certificate certificate) throws URISyntaxException {
        // The port is fixed to KeyTrusteeConstants.KTS_PORT here; only the constructor that takes
        // a port can choose another.
        super(protocol, serverInfo.getHostname(), KeyTrusteeConstants.KTS_PORT, sslInsecure, certificate);
        this.scheme = protocol;
        this.serverInfo = serverInfo;
        this.port = KeyTrusteeConstants.KTS_PORT;
        this.sslInsecure = sslInsecure;
        this.certificate = certificate;
    }
}
