package com.wellerix.keytrustee;

import com.wellerix.keytrustee.error.DatabaseWriteTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyTrusteeHttpConnection implements URLConnector.KeyTrusteeConnection {
    private Logger log = LoggerFactory.getLogger(KeyTrusteeHttpConnection.class);

    private URLConnector urlConnector;

    // Properties of this method return invocation.
    private boolean connectionFailed;

    private String location;
    private String getArgs;
    private Map<String, String> postArgs;
    private String hostname;

    private Certificate certificate;

    private URLResponse response;
    private ConnectException annotatedException;

    private int readTimeout;

    // When non-null, will call this MockHttpUrlConnection's constructor.
    private Class<MockHttpUrlConnection> mockHttpUrlConnectionClass;

    private SSLContext sslContext;

    public KeyTrusteeHttpConnection(URLConnector urlConnector, String location, String getArgs,
                                    Map<String, String> postArgs, String hostname, Certificate certificate) {
        this(urlConnector, location, getArgs, postArgs, hostname, certificate, URLConnector.getTimeout());
    }

    public KeyTrusteeHttpConnection(URLConnector urlConnector, String location, String getArgs,
                                    Map<String, String> postArgs, String hostname, Certificate certificate, int timeout) {
        this(urlConnector, location, getArgs, postArgs, hostname, certificate, null, timeout);
    }

    public KeyTrusteeHttpConnection(URLConnector urlConnector, String location, String getArgs,
                                    Map<String, String> postArgs, String hostname, Certificate certificate,
                                    SSLContext sslContext, int timeout) {
        this.urlConnector = urlConnector;
        this.location = location;
        this.getArgs = getArgs;
        this.postArgs = postArgs;
        this.hostname = hostname;
        this.certificate = certificate;
        this.sslContext = sslContext;
        this.readTimeout = timeout;
    }

    public void setMockHttpUrlConnection(Class mockHttpUrlConnectionClass) {
        this.mockHttpUrlConnectionClass = mockHttpUrlConnectionClass;
    }

    @Override
    public boolean isFailedConnection() {
        return connectionFailed;
    }

    @Override
    public URLResponse getResponse() {
        return response;
    }

    @Override
    public ConnectException getAnnotatedException() {
        return annotatedException;
    }

    /**
     * If postArgs is null, a GET is formed. Otherwise a POST is formed with the respective form-encoded parameters.
     */
    @Override
    public KeyTrusteeHttpConnection invoke() throws URISyntaxException, IOException {
        URL url = makeUri(location, getArgs, hostname);

        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) url.openConnection();

            /* If a mock class is set, attempt to use it.  */
            if (null != mockHttpUrlConnectionClass) {
                try {
                    Constructor<MockHttpUrlConnection> constructor =
                            mockHttpUrlConnectionClass.getDeclaredConstructor(URL.class);

                    conn = constructor.newInstance(url);

                    if (log.isWarnEnabled()) {
                        log.warn("Using MockHttpUrlConnection class: " + mockHttpUrlConnectionClass.getName());
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    if (log.isErrorEnabled()) {
                        log.error("Attempt to use MockHttpUrlConnection class failed: " + e.getMessage());
                        log.error("Reverting to standard HttpUrlConnection class.");
                    }
                }
            }

            conn.setReadTimeout(readTimeout);

            if (conn instanceof HttpsURLConnection) {
                /* conn will be an HttpsURLConnection if the connector's scheme is "https" */

                /* If insecure is set to true, ignore any server side certificate errors like invalid certificate or */
                /* host name mismatch. */
                if (urlConnector.isSslInsecure()) {
                    SSLSocketFactory socketFactory = new InsecureSSLSocketFactory(sslContext);
                    ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
                    ((HttpsURLConnection) conn).setHostnameVerifier(new InsecureHostnameVerifier());
                } else if (certificate != null) {
                    SSLSocketFactory socketFactory = new CertVerifyingSSLSocketFactory(sslContext, certificate);
                    ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
                    ((HttpsURLConnection) conn).setHostnameVerifier(new InsecureHostnameVerifier());
                }
            }

            try {
                if (postArgs == null) {
                    conn.setRequestMethod("GET");
                } else {
                    byte[] formData = toFormData(postArgs);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", Integer.toString(formData.length));
                    conn.setRequestProperty("Content-Language", "en-US");
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    OutputStream reqStream = conn.getOutputStream();
                    reqStream.write(formData);
                    reqStream.flush();
                    reqStream.close();
                }

                String respOutContents = null;
                String respErrContents = null;
                InputStream respOut = null;
                InputStream respErr = null;
                try {
                    respOut = conn.getInputStream();
                    if (respOut != null) {
                        respOutContents = IOUtils.toString(respOut);
                    }
                } catch (IOException e) {
                    // Ignored; the response is built from whatever could be read.
                } finally {
                    IOUtils.closeQuietly(respOut);
                }
                try {
                    respErr = conn.getErrorStream();
                    if (respErr != null) {
                        respErrContents = IOUtils.toString(respErr);
                    }
                } catch (IOException e) {
                    // Ignored; the response is built from whatever could be read.
                } finally {
                    IOUtils.closeQuietly(respErr);
                }
                response = new URLResponse(conn.getResponseCode(), conn.getResponseMessage(),
                        StringUtils.defaultString(respOutContents), StringUtils.defaultString(respErrContents),
                        conn.getContentType());
                if (conn.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
                    log.error("The Key Trustee Server cannot decrypt a HSM Deposit and therefore cannot release it.  Check the Key Trustee Server logs for information to help troubleshoot this.");
                    throw new ConnectException("HTTP " + response.getStatusCode() + ": " + response.getStatusText()
                            + ".");
                } else if (conn.getResponseCode() > 499 && conn.getResponseCode() < 600) {
                    ErrorParser.getInstance().parseHtmlError(response);
                }

            } catch (SocketException se) {
                if (se instanceof DatabaseWriteTimeoutException) {
                    log.error("Received a database write timeout error from KTS. If synchronous replication is " +
                            "enabled, check state of passive database.");
                } else {
                    log.debug("Socket Exception occurred. Verify connectivity.");
                }
                log.warn(se.getMessage());
                this.annotatedException = new ConnectException(se.getMessage() + " on ["
                        + hostname + "].");
                annotatedException.initCause(se);
                connectionFailed = true;
                return this;

            } catch (SSLPeerUnverifiedException e) {
                // Thrown when the server certificate cannot be verified.
                throw new IOException("SSL verification failed on " + url, e);
            }


        } catch (UnknownHostException e) {
            throw new IOException("The host server couldn't be resolved '" + hostname + "'", e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        connectionFailed = false;
        return this;

    }


    /**
     * Builds the URL from the connector's scheme and port and the given location, query and hostname.
     */
    @Override
    public URL makeUri(final String location, final String getArgs, final String hostname)
            throws URISyntaxException, MalformedURLException {
        URI uri = new URI(urlConnector.getScheme(), null, hostname, urlConnector.getPort(), location, getArgs, null);

        return uri.toURL();
    }

    /**
     * Encodes the arguments as application/x-www-form-urlencoded data.
     */
    private byte[] toFormData(Map<String, String> postArgs) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        OutputStreamWriter sw = new OutputStreamWriter(result);
        boolean first = true;
        for (Map.Entry<String, String> e : postArgs.entrySet()) {
            if (first) {
                first = false;
            } else {
                sw.write("&");
            }
            sw.write(URLEncoder.encode(e.getKey(), KeyTrusteeConstants.ENCODING));
            sw.write("=");
            sw.write(URLEncoder.encode(e.getValue(), KeyTrusteeConstants.ENCODING));
        }
        sw.flush();
        return result.toByteArray();
    }

    /**
     * Defines an abstract class which can be used as a mocking mechanism for the HttpUrlConnection.
     */
    public static abstract class MockHttpUrlConnection extends HttpURLConnection {
        private HttpURLConnection connection;

        public MockHttpUrlConnection(URL url) throws IOException {
            super(url);
            connection = (HttpURLConnection) url.openConnection();
        }

        @Override
        public void disconnect() {
            connection.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return connection.usingProxy();
        }

        @Override
        public void connect() throws IOException {
            connection.connect();
        }
    }
}
