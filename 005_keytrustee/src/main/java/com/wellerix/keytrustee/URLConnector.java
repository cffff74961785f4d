package com.wellerix.keytrustee;

import com.wellerix.keytrustee.impl.FailoverServerInfoImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLConnector implements Connector {
  private Logger log = LoggerFactory.getLogger(URLConnector.class);

  private final String host;

  private final String scheme;

  private Certificate certificate;

  private final int port;

  private boolean sslInsecure = false;

  private ServerInfo serverInfo = null;

  private FailoverServerInfoImpl.HostnameDispenser hostnameDispenser = null;

  // For debugging with mock connection.
  private boolean useMockConnection = false;
  private KeyTrusteeMockConnection mockConnection = null;

  private static class URLResponse implements Response {
    private int responseCode;
    private String responseMessage;
    private String out;
    private String err;
    private String contentType;

    public URLResponse(int responseCode, String responseMessage, String out,
        String err, String contentType) {
      this.responseCode = responseCode;
      this.responseMessage = responseMessage;
      this.out = out;
      this.err = err;
      this.contentType = contentType;
    }

    @Override public int getStatusCode() {
      return responseCode;
    }

    @Override public String getStatusText() {
      StringBuilder sb = new StringBuilder();
      sb.append(getStatusCode());
      sb.append(' ');
      sb.append(responseMessage);
      return sb.toString();
    }

    @Override public String getContent() {
      return (responseCode < 400) ? out : err;
    }

    @Override public String getContentType() {
      return contentType;
    }
  }

  /**
   * Create a connector for the given scheme, host and port.
   */
  public URLConnector(String scheme, String host, int port) {
    this.scheme = scheme;
    this.host = host;
    this.port = port;
  }

  /**
   * Create a connector, optionally skipping SSL verification.
   */
  public URLConnector(String protocol, String host, int port, boolean sslInsecure) {
    this(protocol, host, port);
    this.sslInsecure = sslInsecure;
  }

  /**
   * Create a connector using an https connection with certificate verification.
   */
  public URLConnector(String protocol, String host, int port, boolean sslInsecure, Certificate certificate) throws URISyntaxException {
    this(protocol, host, port, sslInsecure);
    this.certificate = certificate;
  }


  /**
   * Perform the GET request to {scheme}://{host}/?{query}
   */
  @Override
  public Connector.Response execQuery(String getArgs) throws URISyntaxException, IOException {
    return execQuery(getArgs, null);
  }

  /**
   * Perform the POST request to {scheme}://{host}/?{query} with POST arguments {postArgs}
   */
  @Override
  public Connector.Response execQuery(String getArgs, Map<String, String> postArgs) throws URISyntaxException, IOException {
    return execQuery("/", getArgs, postArgs);
  }

  /**
   * Perform the POST request to {scheme}://{host}{location}?{query} with POST arguments {postArgs}
   */
  @Override
  public Connector.Response execQuery(String location, String getArgs,
      Map<String, String> postArgs) throws URISyntaxException, IOException {
    return execQuery(location, getArgs, postArgs, true, null);
  }

  public Connector.Response execQuery(String location, String getArgs, Map<String, String> postArgs,
    boolean resetDispenser, IOException failure) throws URISyntaxException, IOException {

    URLResponse response = null;

    if(resetDispenser) { resetHostnameDispenser(getArgs, postArgs);}

    String hostname = getNextHostname(failure, getArgs, postArgs);

    KeyTrusteeConnection keyTrusteeConnection = useMockConnection ?
      mockKeyTrusteeConnection(location, getArgs, postArgs, hostname, certificate) :
      makeKeyTrusteeConnection(location, getArgs, postArgs, hostname, certificate);

    /** Attempt request. **/
    keyTrusteeConnection.invoke();

    /** Connection refused, re-attempt operation. **/
    if (keyTrusteeConnection.isFailedConnection()) {
      return attemptFailover(hostname, location, getArgs, postArgs, keyTrusteeConnection.getAnnotatedException());
    }
    /** Success, return response. **/
    else {
      response = keyTrusteeConnection.getResponse();
    }
    return response;
  }


  KeyTrusteeConnection makeKeyTrusteeConnection(String location, String getArgs,
                                                        Map<String, String> postArgs,
                                                        String hostname, Certificate certificate) {
    return new KeyTrusteeHttpConnection(location, getArgs, postArgs, hostname, certificate);
  }

  KeyTrusteeConnection mockKeyTrusteeConnection(String location, String getArgs,
                                             Map<String, String> postArgs,
                                             String hostname, Certificate certificate) {
    if (null == mockConnection) {
      mockConnection = new KeyTrusteeMockConnection(location, getArgs, postArgs, hostname, certificate);
    }
    else { mockConnection.resetTarget(location, getArgs, postArgs, hostname, certificate); }
    return mockConnection;
  }

  public void setUseNewMockConnection(boolean use) {
    useMockConnection = use;
    if (!use) { mockConnection = null; }
    else { mockConnection = new KeyTrusteeMockConnection(); }
  }

  public KeyTrusteeMockConnection getMockConnection() { return mockConnection; }

  private String getNextHostname(IOException cause, String getArgs, Map<String, String> postArgs) throws IOException {
    String nextHostname = host;

    if (null != hostnameDispenser) {
      try {
        nextHostname = hostnameDispenser.nextHostname();
        if (hostnameDispenser.isFailedOver()) {

          // Inform user of hostname used.
          if (log.isErrorEnabled()) {
            log.error("Failing over to host [" + nextHostname + "] due to " + cause.getMessage() + ".");
          }

          // Warn user if failing over a write operation.
          if (log.isWarnEnabled() && !FailoverServerInfoImpl.isReadOnlyCall(getArgs, postArgs)) {
            log.warn("Call to write operation [ " + getArgs + " ] may fail. Passive servers support only read operations.");
          }

          // Log trace of original failure.
          if (log.isDebugEnabled()) { log.debug("Failover stack trace: " + cause.getStackTrace().toString()); }
        }
      }
      /** Uh oh, out of hostnames. **/
      catch(ArrayIndexOutOfBoundsException e) {
        String msg = "Final failover attempt failed.";

        // Log attempt fail.
        if (log.isErrorEnabled()) {
          log.error(msg, e);
        }

        // Should not get here.
        if (null == cause) {
          throw new IOException("This should not have happened.", e);
        }

        // Throw with the original exception as cause.
        throw new IOException(msg, cause);
      }
    }

    return nextHostname;
  }

  private Response attemptFailover(String failedHostname, String location,
      String getArgs, Map<String, String> postArgs, IOException failure) throws URISyntaxException, IOException {
    if (null != hostnameDispenser) {
      // Inform user of connection error an attempt to failover.
      if (log.isErrorEnabled()) {
        String op = (null != getArgs) ? getArgs : "no-op";
        log.error("Connection failure occurred on host [" + failedHostname + "] for operation [ " + op + " ]. Re-attempting operation via failover.");
      }
      return execQuery(location, getArgs, postArgs, false, failure);
    }
    else { throw failure; }
  }

  @Override
  public void setServerInfo(ServerInfo serverInfo) {
    this.serverInfo = serverInfo;
  }

  public void resetHostnameDispenser(String getArgs, Map<String, String> postArgs) throws IOException {
    if (null != serverInfo && serverInfo instanceof FailoverServerInfo) {
      FailoverServerInfo failoverServerInfo = (FailoverServerInfo) serverInfo;
      try {
        String masterHost = (String) failoverServerInfo.getHostnames().get(0);
        String requestedHost = failoverServerInfo.getScheduler().chooseHost();
        boolean isRoundRobinActive = failoverServerInfo.isRoundRobinActive();
        boolean isReadOnlyCall = FailoverServerInfoImpl.isReadOnlyCall(getArgs, postArgs);

        if (isRoundRobinActive && isReadOnlyCall) {
          if (log.isDebugEnabled()) {
            log.debug("Fulfilling scheduler request. Connecting to host " + requestedHost + ".");
          }
          resetHostnameDispenser(requestedHost);
        }
        else {
          if (log.isDebugEnabled()) {
            String reason = "Round robin is not enabled.";
            if (isRoundRobinActive && !isReadOnlyCall) {
              reason = "Round robin not supported for write call [ " + getArgs + "].";
            }
            String message = "Ignoring scheduler. " + reason + " Connecting to host ";
            log.debug(message + masterHost + ".");
          }
          resetHostnameDispenser(masterHost);
        }
      }
      catch (FailoverServerInfo.InvalidHostException e) {
        throw new IOException("Server configuration is corrupt.", e);
      }
    }
  }

  public void resetHostnameDispenser(String preferredHost) throws FailoverServerInfo.InvalidHostException, MalformedURLException {
    if (null != serverInfo && serverInfo instanceof FailoverServerInfo) {
      FailoverServerInfo failoverServerInfo = ((FailoverServerInfo)serverInfo);
      failoverServerInfo.setHostname(preferredHost);
      hostnameDispenser = failoverServerInfo.getHostnameDispenser();
    }
  }

  private class KeyTrusteeHttpConnection implements KeyTrusteeConnection {
    private boolean connectionFailed;
    private String location;
    private String getArgs;
    private Map<String, String> postArgs;
    private String hostname;
    private Certificate certificate;
    private URLResponse response;
    private ConnectException annotatedException;

    public KeyTrusteeHttpConnection(String location, String getArgs,
                                    Map<String, String> postArgs,
                                    String hostname, Certificate certificate) {
      this.location = location;
      this.getArgs = getArgs;
      this.postArgs = postArgs;
      this.hostname = hostname;
      this.certificate = certificate;
    }

    @Override
    public boolean isFailedConnection() { return connectionFailed; }

    @Override
    public URLResponse getResponse() { return response; }

    @Override
    public ConnectException getAnnotatedException() { return annotatedException; }

    @Override
    public KeyTrusteeHttpConnection invoke() throws URISyntaxException, IOException {
      URL url = makeUri(location, getArgs, hostname);
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) url.openConnection();

        if (conn instanceof HttpsURLConnection) {
          if (sslInsecure) {
            SSLSocketFactory socketFactory = new InsecureSSLSocketFactory();
            ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
            ((HttpsURLConnection) conn).setHostnameVerifier(new InsecureHostnameVerifier());
          }
          else if (certificate != null) {
            SSLSocketFactory socketFactory = new CertVerifyingSSLSocketFactory(certificate);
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

            conn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length",
                Integer.toString(formData.length));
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
            // Ignore
          } finally {
            IOUtils.closeQuietly(respOut);
          }
          try {
            respErr = conn.getErrorStream();
            if (respErr != null) {
              respErrContents = IOUtils.toString(respErr);
            }
          } catch (IOException e) {
            // Ignore
          } finally {
            IOUtils.closeQuietly(respErr);
          }

          response =
              new URLResponse(conn.getResponseCode(), conn.getResponseMessage(), StringUtils
                  .defaultString(respOutContents), StringUtils.defaultString(
                  respErrContents), conn.getContentType());

          if (conn.getResponseCode() > 499 && conn.getResponseCode() < 600) {
            throw new ConnectException("HTTP " + response.getStatusCode() + ": " + response.getStatusText() + ".");
          }
        } catch (SSLPeerUnverifiedException e) {
          throw new IOException("SSL verification failed on " + url, e);
        }

        /** Connection refused or server error, record annotated ConnectException. **/
        catch (ConnectException e) {
          annotatedException = new ConnectException(e.getMessage() + " on [" + hostname + "].");
          annotatedException.initCause(e);
          connectionFailed = true;
          return this;
        }
      } catch (UnknownHostException e) {
        throw new IOException("The host server couldn't be resolved '" + hostname + "'", e);
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
      connectionFailed = false;
      return this;
    }

    /** Build URL. **/
    @Override
    public URL makeUri(String location, String getArgs, String hostname) throws URISyntaxException, MalformedURLException {
      URI uri = new URI(scheme, null, hostname, port, location, getArgs, null);
      return uri.toURL();
    }

    private byte[] toFormData(Map<String, String> postArgs) throws IOException {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      OutputStreamWriter sw = new OutputStreamWriter(result);
      boolean first = true;
      for (Map.Entry<String, String> e : postArgs.entrySet()) {
        if (first){
          first = false;
        } else {
          sw.write("&");
        }
        sw.write(URLEncoder.encode(e.getKey(), "UTF-8"));
        sw.write("=");
        sw.write(URLEncoder.encode(e.getValue(), "UTF-8"));
      }
      sw.flush();
      return result.toByteArray();
    }
  }

  interface KeyTrusteeConnection {

    boolean isFailedConnection();

    URLResponse getResponse();

    ConnectException getAnnotatedException();

    KeyTrusteeConnection invoke() throws URISyntaxException, IOException;

    URL makeUri(String location, String getArgs, String hostname) throws URISyntaxException, MalformedURLException;

  }


  /**
   * Mock connection object.
   * Use to simulate remote calls for testing failover.
   */
  public class KeyTrusteeMockConnection implements KeyTrusteeConnection {
    private URI uri;
    private String location;
    private String getArgs;
    private Map<String, String> postArgs;
    private String hostname;
    private Certificate certificate;
    private boolean connectionFailed = false;

    private Map<String, HostResponse> responses = new HashMap<String, HostResponse>();
    private Map<String, Integer> hits = new HashMap<String, Integer>();

    public KeyTrusteeMockConnection() { }

    public KeyTrusteeMockConnection(String location, String getArgs, Map<String, String> postArgs, String hostname, Certificate certificate) {
      resetTarget(location, getArgs, postArgs, hostname, certificate);
    }

    public void resetTarget(String location, String getArgs, Map<String, String> postArgs, String hostname, Certificate certificate) {
      this.location = location;
      this.getArgs = getArgs;
      this.postArgs = postArgs;
      this.hostname = hostname;
      this.certificate = certificate;
      this.connectionFailed = false;
    }

    public void setHostResponse(String hostname, int responseCode, String responseMessage, String out,
                                String err, String contentType, String exceptionMessage, Exception exceptionCause) {
      URLResponse response = new URLResponse(responseCode, responseMessage, out, err, contentType);

      ConnectException connectException = null;
      if (null != exceptionMessage) {
        connectException = new ConnectException(exceptionMessage);
        if (null != exceptionCause) {
          connectException.initCause(exceptionCause);
        }
      }

      responses.put(hostname, new HostResponse(response, connectException));
      if (null == hits.get(hostname)) {
        hits.put(hostname, 0);
      }
    }

    @Override
    public boolean isFailedConnection() { return connectionFailed; }

    @Override
    public URLResponse getResponse() {
      HostResponse hostResponse = getHostResponse(hostname);
      return hostResponse.getUrlResponse();
    }

    @Override
    public ConnectException getAnnotatedException() {
      HostResponse hostResponse = getHostResponse(hostname);
      return hostResponse.getConnectException();
    }

    @Override
    public KeyTrusteeConnection invoke() throws URISyntaxException, IOException {
      incrementHits(hostname);
      makeUri(location, getArgs, hostname);
      HostResponse response = getHostResponse(hostname);

      if (response.getConnectException() != null) { connectionFailed = true; }

      return this;
    }

    public int getHits(String hostname) throws Exception {
      Integer hits = this.hits.get(hostname);
      if (null == hits) { throw new Exception("KeyTrusteeMockConnection contains no hit counts for "
          + hostname + ". Use setHostResponse method to initialize object before use."); }
      return hits;
    }

    @Override
    public URL makeUri(String location, String getArgs, String hostname) throws URISyntaxException, MalformedURLException {
      URI uri = new URI(scheme, null, hostname, port, location, getArgs, null);
      this.uri = uri;
      return uri.toURL();
    }

    public URI getUri() { return uri; }

    public String getLocation() { return location; }
    public String getGetArgs() { return getArgs; }
    public Map<String, String> getPostArgs() { return postArgs; }
    public String getHostname() { return hostname; }
    public Certificate getCertificate() { return certificate; }
    void incrementHits(String hostname) {
      Integer count = hits.get(hostname);
      if (null == count) {
        count = 0;
        hits.put(hostname, count);
      }
      ++count;
      hits.put(hostname, count);
    }
    HostResponse getHostResponse(String hostname) {
      HostResponse hostResponse  = responses.get(hostname);
      if (null == hostResponse) {
        throw new RuntimeException("KeyTrusteeMockConnection contains no host response for "
            + this.hostname + ". Use setHostResponse method to initialize object before use.");
      }
      return hostResponse;
    }

    class HostResponse {
      private URLResponse urlResponse;
      private ConnectException connectException;

      HostResponse(URLResponse urlResponse, ConnectException connectException) {
        this.urlResponse = urlResponse;
        this.connectException = connectException;
      }

      URLResponse getUrlResponse() { return urlResponse; }
      ConnectException getConnectException() { return connectException; }
    }
  }

}
