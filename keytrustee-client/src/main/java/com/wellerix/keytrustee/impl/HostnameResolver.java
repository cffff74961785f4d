/*
 * Resolves the local machine's short and fully qualified host names once, when the object is
 * built, and keeps both for the getters. Each form is looked up through the JVM's local-host name
 * lookup first, and the hostname command is used only if that lookup yields null. If neither
 * source gives a name for either form, construction fails with KeyTrusteeException, so an instance
 * always holds two non-null names.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.KeyTrusteeException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostnameResolver {

    private final String hostname;
    private final String longHostname;

    public HostnameResolver() throws KeyTrusteeException {
        // The short name is resolved before the fully qualified one. A failure in either call
        // aborts the constructor, so callers never see a half-filled resolver.
        hostname = resolveHostname(false);
        longHostname = resolveHostname(true);
    }

    public String getHostname() {
        return hostname;
    }

    public String getLongHostname() {
        return longHostname;
    }

    /**
     * The system command is reached only when getHostnameByNameServer returns null. That happens
     * only on UnknownHostException, because the InetAddress methods otherwise return a string.
     */
    private String resolveHostname(boolean fullyqualified) throws KeyTrusteeException {
        String hostnameByNameServer = getHostnameByNameServer(fullyqualified);
        if (hostnameByNameServer != null) {
            return hostnameByNameServer;
        }

        String hostnameFromSystem = getHostnameFromSystem(fullyqualified);
        if (hostnameFromSystem != null) {
            return hostnameFromSystem;
        }
        throw new KeyTrusteeException("Unable to resolve hostname");
    }

    /**
     * Returns the first line the command prints. Gives null when the command prints nothing or
     * when running or reading it throws. destroy closes the process streams once the line is read.
     */
    private String getHostnameFromSystem(boolean fullyqualified) {
        try {
            Process process;
            if (fullyqualified) {
                // The -f flag asks the command for the fully qualified form, matching the
                // getCanonicalHostName branch of the name-server lookup.
                process = Runtime.getRuntime().exec("hostname -f");
            } else {
                process = Runtime.getRuntime().exec("hostname");
            }
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String hostname = reader.readLine();
            process.destroy();
            return hostname;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Only UnknownHostException is turned into null, and any other exception propagates to the
     * constructor. The JDK's getCanonicalHostName can return the textual IP address when reverse
     * lookup fails, and that string is still returned as the long name.
     */
    private String getHostnameByNameServer(boolean fullyqualified) {
        try {
            if (fullyqualified) {
                return InetAddress.getLocalHost().getCanonicalHostName();
            } else {
                return InetAddress.getLocalHost().getHostName();
            }
        } catch (UnknownHostException ex) {
            return null;
        }
    }

}
