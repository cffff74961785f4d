package com.wellerix.keytrustee;

import com.wellerix.keytrustee.impl.FailoverServerInfoImpl;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and sends requests to a key server, optionally failing over across the hosts supplied by
 * a FailoverServerInfo. The read timeout is static, so all instances share it.
 */
public class URLConnector implements Connector {
  private Logger log = LoggerFactory.getLogger( URLConnector.class );

  /*
   * Default timeout of 2 minutes.
   */
  public final static int         DEFAULT_TIMEOUT = 120000;

  /**
   * Available for use as a System env variable key for setting URLConnector.timeout.
   */
  public final static String KEYTRUSTEE_API_READ_TIMEOUT_KEY = "TRUSTEE_API_READ_TIMEOUT";
  /**
   * Timeout value used by new connections. Defaults to DEFAULT_TIMEOUT.
   */
  private static int timeout;

  private final String            host;
  private final String            scheme;
  private Certificate             certificate;
  private final int               port;
  private boolean                 sslInsecure         = false;

  /*
   * Optional server info providing the SSL context and failover configuration for connections made by this connector.
   */
  private ServerInfo              serverInfo          = null;

  /*
   * Initialized lazily in resetHostnameDispenser method.
   */
  private FailoverServerInfoImpl.HostnameDispenser hostnameDispenser = null;

  /*
   * Flags test connections (as opposed to live ones).
   */
  private boolean useMockConnection = false;

  /*
   * Handle on test connection.
   */
  private KeyTrusteeMockConnection mockConnection = null;

  /**
   * Creates an instance of <code>Connector</code> for use in a single request/response session.
   *
   * @param scheme   Scheme used for URL; i.e. <code>http</code> or <code>https</code>.
   * @param host     Host used for URL. May be <code>hostname</code> or <code>hostname:port</code>.
   * @param port     Port used for URL. If -1, the default port for the protocol is used.
   */
  public URLConnector(String scheme, String host, int port) {
    this.scheme = scheme;
    this.host = host;
    this.port = port;

    // Every construction resets the shared timeout. It comes from the system property or the
    // environment if that value parses, and otherwise from DEFAULT_TIMEOUT, so a value given earlier through setTimeout is
    // overwritten by the next new connector.
    boolean timeoutSet = false;
    timeoutSet = isTimeoutSetFromEnv(timeoutSet);

    /* Keep hard coded default value if timeout has not been set from the property or ENV */
    if (! timeoutSet) {
      URLConnector.timeout = DEFAULT_TIMEOUT;
    }
  }

  public String getHost() {
    return host;
  }

  public String getScheme() {
    return scheme;
  }
  public Certificate getCertificate() {
    return certificate;
  }

  public int getPort() {
    return port;
  }

  public boolean isSslInsecure() { return sslInsecure; }

  /**
   * Creates an instance of <code>Connector</code> for use in a single request/response session.
   *
   * @param protocol Protocol used for URL; i.e. <code>http</code> or <code>https</code>.
   * @param host     Host used for URL. May be <code>hostname</code> or <code>hostname:port</code>.
   * @param port     Port used for URL. If -1, the default port for the protocol is used.
   */
  public URLConnector(String protocol, String host, int port, boolean sslInsecure) {
    this(protocol, host, port);
    this.sslInsecure = sslInsecure;
  }

  public URLConnector( String protocol, String host, int port, boolean sslInsecure, Certificate certificate) throws URISyntaxException {
    this(protocol, host, port, sslInsecure);
    this.certificate = certificate;
  }

  /**
   * @param getArgs Optional GET-style String of arguments; i.e. param1=value1&param2=value2
   */
  @Override
  public Response execQuery(String getArgs) throws URISyntaxException, IOException {
    return execQuery(getArgs, null);
  }

  /**
   * @param getArgs Optional GET-style String of arguments; i.e. param1=value1&param2=value2
   * @param postArgs Optional POST-style Map of arguments
   */
  @Override
  public Response execQuery(String getArgs, Map<String,String> postArgs) throws URISyntaxException, IOException {
    return execQuery("/", getArgs, postArgs);
  }

  /**
   * @param location Location of servlet; i.e., <code>/kt/kmsapi</code>.
   * @param getArgs  Optional GET-style String of arguments; i.e. param1=value1&param2=value2
   * @param postArgs Optional POST-style Map of arguments
   * @return <code>Response<code> object
   */
  @Override
  public Response execQuery(String location, String getArgs, Map<String,String> postArgs) throws URISyntaxException, IOException {
    return execQuery(location, getArgs, postArgs, true, null);
  }

  /**
   * Executes a query to the configured destination.
   *
   * @param location Location of servlet; i.e., <code>/kt/kmsapi</code>.
   * @param getArgs  Optional GET-style String of arguments; i.e. param1=value1&param2=value2.
   * @param postArgs Optional POST-style Map of arguments.
   * @param resetDispenser Whether to reset the hostname dispenser before connecting.
   * @param failure Optional IOException that caused failover attempt.
   * @return <code>Response<code> object
   */
  public Response execQuery(String location, String getArgs, Map<String,String> postArgs, boolean resetDispenser, IOException failure) throws URISyntaxException, IOException {
    URLResponse  response = null;

    // Only the first attempt resets the dispenser. Failover retries pass false so the dispenser
    // keeps its position and moves on instead of starting over.
    if (resetDispenser) {
      resetHostnameDispenser(getArgs, postArgs);
    }

    // On the first attempt failure is null; it is only set on retries made through
    // attemptFailover.
    String hostname = getNextHostname(failure, getArgs, postArgs);
    KeyTrusteeConnection keyTrusteeConnection = (useMockConnection)
            ? mockKeyTrusteeConnection(location, getArgs, postArgs, hostname, certificate)
            : makeKeyTrusteeConnection(location, getArgs, postArgs, hostname, certificate);
    keyTrusteeConnection.invoke();

    // A failed connection recurses through attemptFailover until a host answers or the dispenser
    // runs out. Running out surfaces as an IOException from getNextHostname.
    if (keyTrusteeConnection.isFailedConnection()) {
      return attemptFailover(hostname, location, getArgs, postArgs, keyTrusteeConnection.getAnnotatedException());
    } else {
      response = keyTrusteeConnection.getResponse();
    }

    return response;
  }

  KeyTrusteeConnection makeKeyTrusteeConnection(String location, String getArgs, Map<String,String> postArgs, String hostname, Certificate certificate) {
    SSLContext sslContext = null;
    // sslContext stays null when no server info has been set.
    if (null != serverInfo) {
      sslContext = serverInfo.getSSLContext();
    }
    return new KeyTrusteeHttpConnection(this, location, getArgs, postArgs, hostname, certificate, sslContext, timeout);
  }

  KeyTrusteeConnection mockKeyTrusteeConnection(String location, String getArgs, Map<String,String> postArgs, String hostname, Certificate certificate) {
    // One mock instance is reused for every attempt, so hit counts build up across failover
    // retries. resetTarget also clears the failed flag left by the previous attempt.
    if (null == mockConnection) {
      mockConnection = new KeyTrusteeMockConnection(location, getArgs, postArgs, hostname, certificate, timeout);
    } else {
      mockConnection.resetTarget(location, getArgs, postArgs, hostname, certificate, timeout);
    }
    return mockConnection;
  }

  public void setUseNewMockConnection( boolean b ) {
    this.useMockConnection = b;

    // Turning mocks on always starts a fresh mock, discarding any host responses and hit counts
    // registered before.
    if (false == b) {
      mockConnection = null;
    } else {
      mockConnection = new KeyTrusteeMockConnection();
    }
  }

  public KeyTrusteeMockConnection getMockConnection() {
    return mockConnection;
  }

  /**
   * Returns hostname if connector is not configured for failover; otherwise, the next host in failover sequence.
   *
   * @param cause IOException that caused failover attempt.
   * @param getArgs Optional GET-style String of arguments; i.e. param1=value1&param2=value2
   * @param postArgs Optional POST-style Map of arguments
   * @return String - hostname to use in failover context; otherwise, original hostname.
   * @throws IOException if the final failover attempt failed
   */
  private String getNextHostname(IOException cause, String getArgs, Map<String,String> postArgs) throws IOException {
    // Without a dispenser the configured host is used for every attempt.
    String nextHostname = this.host;

    if (null != hostnameDispenser) {
      try {
        nextHostname = hostnameDispenser.nextHostname();

        if (hostnameDispenser.isFailedOver()) {
          if (this.log.isErrorEnabled()) {
            this.log.error("Failing over to host [" + nextHostname + "] due to " + cause.getMessage() + ".");
          }

          if (this.log.isWarnEnabled() && !FailoverServerInfoImpl.isReadOnlyCall(getArgs, postArgs)) {
            this.log.warn("Call to write operation [ " + getArgs + " ] may fail. Passive servers support only read operations.");
          }

          if (this.log.isDebugEnabled()) {
            String stackTrace = ExceptionUtils.getStackTrace(cause);
            this.log.debug("Failover stack trace: " + stackTrace);
          }
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        String msg = "Final failover attempt failed.";
        if (this.log.isErrorEnabled()) {
          this.log.error(msg, e);
        }

        // A null cause means the hosts ran out before any connection attempt had failed.
        if (null == cause) {
          throw new IOException("This should not have happened.", e);
        } else {
          throw new IOException(msg, cause);
        }
      }
    }
    return nextHostname;
  }

  private Response attemptFailover(String failedHostname, String location, String getArgs, Map<String, String> postArgs, IOException failure) throws URISyntaxException, IOException {
    // Failover applies only when resetHostnameDispenser created a dispenser, which needs a
    // FailoverServerInfo. Otherwise the connection failure is thrown to the caller unchanged.
    if (null != hostnameDispenser) {

      if (this.log.isErrorEnabled()) {
        String op = (null != getArgs) ? getArgs : "no-op";
        int port = this.getPort();
        this.log.error("Connection failure occurred on host [" + failedHostname + "] on port [" +  port + "] for operation [ " + op + " ]. Re-attempting operation via failover.");
      }

      // Passing false keeps the dispenser's position, so the retry goes to the host it hands out
      // next.
      return execQuery(location, getArgs, postArgs, false, failure);

    } else {
      throw failure;
    }
  }

  /**
   * Sets the server info used for the SSL context and failover configuration.
   */
  @Override
  public void setServerInfo( ServerInfo serverInfo ) {
    this.serverInfo = serverInfo;
  }

  /**
   * Refreshes hostname dispenser handle for current request.
   */
  public void resetHostnameDispenser(String getArgs, Map<String,String> postArgs) throws IOException {

    // Round robin spreads only read-only calls. Write calls, and all calls while round robin is
    // off, go to the first configured hostname. InvalidHostException is reported as an
    // IOException.
    if ((null != serverInfo) && (serverInfo instanceof FailoverServerInfo)) {
      FailoverServerInfo failoverServerInfo = (FailoverServerInfo) serverInfo;
      try {
        // Index 0 assumes at least one hostname is configured.
        String masterHost = failoverServerInfo.getHostnames().get( 0 );
        String requestedHost = failoverServerInfo.getScheduler().chooseHost();
        boolean isRoundRobinActive = failoverServerInfo.isRoundRobinActive();
        boolean isReadOnlyCall = FailoverServerInfoImpl.isReadOnlyCall(getArgs, postArgs);

        if (isRoundRobinActive && isReadOnlyCall) {
          if ( log.isDebugEnabled() ) {
            log.debug("Fulfilling scheduler request. Connecting to host " + requestedHost + ".");
          }
          resetHostnameDispenser(requestedHost);
        } else {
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
      } catch (FailoverServerInfo.InvalidHostException e) {
        throw new IOException("Server configuration is corrupt.", e);
      }
    }
  }

  /**
   * Refreshes hostname dispenser handle for current request.
   */
  public void resetHostnameDispenser(String preferredHost) throws FailoverServerInfo.InvalidHostException, MalformedURLException {
    // For any other server info type the current dispenser is left as it is.
    if ((null != serverInfo) && (serverInfo instanceof FailoverServerInfo)) {
      FailoverServerInfo failoverServerInfo = (FailoverServerInfo) serverInfo;
      failoverServerInfo.setHostname(preferredHost);
      // The dispenser is fetched only after the preferred host has been set on the server info.
      hostnameDispenser = failoverServerInfo.getHostnameDispenser();
    }
  }

  /**
   * Changes the timeout for all instances, but only until the next connector is constructed.
   */
  public static void setTimeout(int timeout) {
    URLConnector.timeout = timeout;
  }

  public static int getTimeout() {
    return URLConnector.timeout;
  }

  /**
   * Attempt to load value for timeout from the system property {@link #KEYTRUSTEE_API_READ_TIMEOUT_KEY},
   * or else from the environment variable of that name
   *
   * @param timeoutSet initial result, returned unchanged if the value is not set here
   * @return true if {@link #timeout} was set by this method
   */
  private boolean isTimeoutSetFromEnv(boolean timeoutSet) {
    // An unset variable leaves the result unchanged. A set but unparsable value, such as "2m",
    // logs a warning and also leaves it unchanged, so the default then applies.
    String timeoutStr = System.getProperty(KEYTRUSTEE_API_READ_TIMEOUT_KEY, System.getenv(KEYTRUSTEE_API_READ_TIMEOUT_KEY));
    if (timeoutStr != null) {

      try {
        int timeout = Integer.parseInt(timeoutStr);
        // Logged only when the value differs from the current shared timeout, so repeated
        // construction with the same environment stays quiet.
        if (timeout != URLConnector.timeout && this.log.isInfoEnabled()) {
          this.log.info("Found system property [" + KEYTRUSTEE_API_READ_TIMEOUT_KEY +  "] with value ["
                  + timeoutStr + "]");
        }
        URLConnector.timeout = timeout;
        timeoutSet = true;
      } catch (NumberFormatException e) {
        if (this.log.isWarnEnabled()) {
          this.log.warn("Could not set read timeout to [" + timeoutStr + "] from system property ["
                  + KEYTRUSTEE_API_READ_TIMEOUT_KEY + "]");
        }
      }
    }
    return timeoutSet;
  }

  /**
   * One connection attempt to a single host. Callers run invoke, then check isFailedConnection
   * before reading the response or the exception.
   */
  interface KeyTrusteeConnection {
    boolean isFailedConnection();
    URLResponse getResponse();
    ConnectException getAnnotatedException();
    KeyTrusteeConnection invoke() throws URISyntaxException, IOException;
    URL makeUri(String location, String getArgs, String hostname) throws URISyntaxException, MalformedURLException;
  }

  /**
   * Test double that answers from responses registered per hostname with setHostResponse instead
   * of opening a network connection.
   */
  public class KeyTrusteeMockConnection implements KeyTrusteeConnection {

    private URI uri;
    private String location;
    private String getArgs;
    private Map<String,String> postArgs;
    private String hostname;
    private Certificate certificate;
    private int readTimeout;
    private boolean connectionFailed = false;

    private Map<String, HostResponse> responses = new HashMap<String, HostResponse>();
    private Map<String, Integer> hits = new HashMap<String, Integer>();

    public KeyTrusteeMockConnection() {

    }

    public KeyTrusteeMockConnection(String location, String getArgs, Map<String,String> postArgs, String hostname, Certificate certificate) {
      this(location, getArgs, postArgs, hostname, certificate, URLConnector.timeout);
    }

    public KeyTrusteeMockConnection(String location, String getArgs, Map<String,String> postArgs, String hostname, Certificate certificate, int timeout) {
      resetTarget(location, getArgs, postArgs, hostname, certificate, timeout);
    }

    public void resetTarget(String location, String getArgs, Map<String, String> postArgs, String hostname, Certificate certificate) {
      resetTarget(location, getArgs, postArgs, hostname, certificate, URLConnector.timeout);
    }

    public void resetTarget(String location, String getArgs, Map<String,String> postArgs, String hostname, Certificate certificate, int timeout) {
      this.location = location;
      this.getArgs = getArgs;
      this.postArgs = postArgs;
      this.hostname = hostname;
      this.certificate = certificate;
      this.connectionFailed = false;
      this.readTimeout = timeout;
    }

    /**
     * A non-null exceptionMessage makes this host fail with a ConnectException; otherwise the
     * given response is returned. Registering a host again keeps its existing hit count.
     */
    public void setHostResponse(String hostname, int responseCode, String responseMessage, String out, String err, String contentType, String exceptionMessage, Exception exceptionCause) {
      URLResponse response = new URLResponse(responseCode, responseMessage, out, err, contentType);
      ConnectException connectException = null;

      if (null != exceptionMessage) {
        connectException = new ConnectException(exceptionMessage);

        if (null != exceptionCause) {
          connectException.initCause(exceptionCause);
        }
      }

      this.responses.put(hostname, new HostResponse(response, connectException));

      if (null == this.hits.get(hostname)) {
        this.hits.put(hostname, 0);
      }
    }

    @Override
    public boolean isFailedConnection() {
      return this.connectionFailed;
    }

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
      // Hits are counted before the response lookup, so a call to an unregistered host is still
      // counted before the RuntimeException.
      incrementHits(hostname);
      // The URI is built so getUri can report it and so a malformed location or arguments throw
      // URISyntaxException.
      makeUri(location, getArgs, hostname);

      HostResponse response = getHostResponse(hostname);

      if (response.getConnectException() != null) {
        connectionFailed = true;
      }

      return this;
    }

    /**
     * Throws for a host that was neither registered nor hit.
     */
    public int getHits(String hostname) throws Exception {
      Integer hits = this.hits.get(hostname);

      if (null == hits) {
        throw new Exception("KeyTrusteeMockConnection contains no hit counts for " + hostname + ". Use setHostResponse method to initialize object before use.");
      }

      return hits;
    }

    @Override
    public URL makeUri(String location, String getArgs, String hostname) throws URISyntaxException, MalformedURLException {
      // The host comes from the caller, usually the dispenser, while scheme and port stay the
      // connector's. A port of -1 leaves the port out of the URI.
      URI uri = new URI(URLConnector.this.scheme, null, hostname, URLConnector.this.port, location, getArgs, null);
      this.uri = uri;
      return uri.toURL();
    }

    public URI getUri() {
      return uri;
    }

    public String getLocation() {
      return location;
    }

    public String getGetArgs() {
      return getArgs;
    }

    public Map<String, String> getPostArgs() {
      return postArgs;
    }

    public String getHostname() {
      return hostname;
    }

    public Certificate getCertificate() {
      return certificate;
    }

    void incrementHits(String hostname) {
      Integer count = this.hits.get(hostname);

      // A first hit stores 0 and then 1.
      if (null == count) {
        count = 0;
        this.hits.put(hostname, count);
      }

      this.hits.put(hostname, ++count);
    }

    HostResponse getHostResponse(String hostname) {

      HostResponse hostResponse = this.responses.get(hostname);

      if (null == hostResponse) {
        throw new RuntimeException("KeyTrusteeMockConnection contains no host response for " + this.hostname + ". Use setHostResponse method to initialize object before use.");
      }

      return hostResponse;
    }

    /**
     * Pairs the canned response with the failure to report for one host.
     */
    class HostResponse {

      private URLResponse urlResponse;
      private ConnectException connectException;

      HostResponse(URLResponse urlResponse, ConnectException connectException) {
        this.urlResponse = urlResponse;
        this.connectException = connectException;
      }

      URLResponse getUrlResponse() {
        return urlResponse;
      }

      ConnectException getConnectException() {
        return connectException;
      }
    }
  }
}
