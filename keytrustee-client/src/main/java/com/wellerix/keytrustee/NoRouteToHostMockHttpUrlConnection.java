package com.wellerix.keytrustee;

import java.io.IOException;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.net.URL;

// This class is a mocking test harness used for URLConnector testing.
public class NoRouteToHostMockHttpUrlConnection extends KeyTrusteeHttpConnection.MockHttpUrlConnection {
    public NoRouteToHostMockHttpUrlConnection(URL url) throws IOException {
        super(url);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new NoRouteToHostException("MockHttpUrlConnection threw NoRouteToHostException on getOutputStream.");
    }
}
