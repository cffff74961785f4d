package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.FailoverServerInfo;
import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.crypto.certs.CertLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains information about a specific failover KTS server.<p>
 * 
 * This class permits the caller to define a specific active server, as well as a set of additional failover KTS servers. 
 * It is up to the caller to manage server failover. When requests fail on a given server, the caller can request the next 
 * server from the HostnameDispenser accessed by the getHostnameDispenser() method. Then, after having the
 * new hostname, the caller can issue a setHostname() call to the KTS client to connect to the new server. 
 * 
 */
public final class FailoverServerInfoImpl implements FailoverServerInfo {

  private static Logger log = LoggerFactory.getLogger(FailoverServerInfoImpl.class);
  
  // this list of methods indicate read-only operations, currently identified by function names.
  // this list needs to be updated by developers if the list of KTS server methods changes.
  private static final String[] READ_ONLY_SERVER_METHODS = {"entropy", "fingerprint",
      "get", "get_handle_deposits", "request", "request_handle_deposits", "search"};
  
  /**
   * Stored as given; the array constructors wrap the caller's array with Arrays.asList, so the
   * list has a fixed size. Index 0 is the master host.
   */
  private final List<String> hostList;
  private String  hostname;
  /**
   * Index of hostname within hostList. setHostname and every HostnameDispenser move it, so all
   * users of this object see the change.
   */
  private int     hostnamePosition;
  private final Fingerprint fingerprint;
  private final String certificatePath;
  private final Certificate certificate;
  private final boolean sslInsecure;
  private String  protocol;
  private boolean tokenSync;
  private boolean isRoundRobin;
  private boolean singleServerPort = false;
  private int ktsPort = KeyTrusteeConstants.KTS_PORT;
  private int hkpPort = KeyTrusteeConstants.HKP_PORT;
  private SSLContext sslContext;
  /**
   * Always a RoundRobinScheduler, even when isRoundRobin is false; whether it is used is up to the
   * caller.
   */
  private final Scheduler scheduler;
  
  /**
   * Create a new ServerInfo object. 
   * 
   * @param hostname The hostname or IP address of the KTS server
   * @param fingerprint The fingerprint for the KTS server
   * @param certPath The path to a certificate for the KTS server. Can be null if not using SSL
   * @param protocol The protocol used to access the KTS server (https/http)
   * @param tokenSync Whether to use tokensync on this server
   * @param singleServerPort Whether to use single server port mode
   * @param ktsPort KTS port
   * @param hkpPort HKP port
   * @throws IOException
   * @throws CertificateException
   */
  public FailoverServerInfoImpl( String[] hostname, Fingerprint fingerprint, String certPath, 
                          boolean sslInsecure, String protocol, boolean tokenSync, boolean singleServerPort, int ktsPort, int hkpPort )
    	                              throws IOException, CertificateException{    
    this(hostname, fingerprint, certPath, sslInsecure, protocol, tokenSync, false, singleServerPort, ktsPort, hkpPort ); 
  }

  /**
   * Create a new ServerInfo object with the optional Scheduler active. Actual use of the scheduler is determined by using
   * the Scheduler class retrieved via the getScheduler method.
   * 
   * @param hostname The hostname or IP address of the KTS server
   * @param fingerprint The fingerprint for the KTS server
   * @param certPath The path to a certificate for the KTS server. Can be null if not using SSL
   * @param protocol The protocol used to access the KTS server (https/http)
   * @param tokenSync Whether to use tokensync on this server
   * @param singleServerPort Whether to use single server port mode
   * @param isRoundRobin Whether to use the RoundRobin scheduler
   * @param ktsPort KTS port
   * @param hkpPort HKP port
   * @throws IOException
   * @throws CertificateException
   */
  public FailoverServerInfoImpl( String[] hostname, Fingerprint fingerprint, String certPath, 
                          boolean sslInsecure, String protocol, boolean tokenSync, boolean isRoundRobin, boolean singleServerPort, 
                          int ktsPort, int hkpPort )
                                  throws IOException, CertificateException{    

    this(Arrays.asList(hostname), fingerprint, certPath, sslInsecure, protocol, tokenSync, isRoundRobin, singleServerPort, ktsPort, hkpPort);
  }

  /**
   * Create a new ServerInfo object. 
   * 
   * @param hostname The hostname or IP address of the KTS server
   * @param fingerprint The fingerprint for the KTS server
   * @param certPath The path to a certificate for the KTS server. Can be null if not using SSL
   * @param protocol The protocol used to access the KTS server (https/http)
   * @param tokenSync Whether to use tokensync on this server
   * @param singleServerPort Whether to use single server port mode
   * @param ktsPort KTS port
   * @param hkpPort HKP port
   * @throws IOException
   * @throws CertificateException
   */
	public FailoverServerInfoImpl( List<String> hostname, Fingerprint fingerprint, String certPath, 
                          boolean sslInsecure, String protocol, boolean tokenSync, boolean singleServerPort,
                          int ktsPort, int hkpPort ) 
	                  throws IOException, CertificateException{	    
	    this(hostname, fingerprint, certPath, sslInsecure, protocol, tokenSync, false, singleServerPort, ktsPort, hkpPort ); 
	}
    
    /**
     * Create a new ServerInfo object with the optional Scheduler active. Actual use of the scheduler is determined by using
     * the Scheduler class retrieved via the getScheduler method.
     * 
     * @param hostnames The hostnames or IP addresses of the KTS servers
     * @param fingerprint The fingerprint for the KTS server
     * @param certPath The path to a certificate for the KTS server. Can be null if not using SSL
     * @param protocol The protocol used to access the KTS server (https/http)
     * @param tokenSync Whether to use tokensync on this server
     * @param isRoundRobin Whether to use the RoundRobin scheduler
     * @param singleServerPort Whether to use single server port mode
     * @param ktsPort KTS port
     * @param hkpPort HKP port
     * @throws IOException
     * @throws CertificateException
     */
  public FailoverServerInfoImpl( List<String> hostnames, Fingerprint fingerprint, String certPath, 
                          boolean sslInsecure, String protocol, boolean tokenSync, boolean isRoundRobin, boolean singleServerPort,
                          int ktsPort, int hkpPort )
                                  throws IOException, CertificateException{  
    super();
    
    // A null or empty list is rejected because its first entry becomes both the current and the
    // master host.
    if (null == hostnames) throw new NullPointerException( "Null hostname passed to constructor.");
    if (hostnames.size() == 0) throw new IllegalArgumentException("Empty hostname array passed to constructor.");
    
    this.hostnamePosition = 0;
    this.hostname = hostnames.get(hostnamePosition);
    this.hostList = hostnames; 
    this.fingerprint = fingerprint;
    this.certificatePath = certPath;
    // A null, empty or whitespace-only path means no certificate. Otherwise the file is loaded
    // now, so a bad path fails construction.
    if (this.certificatePath != null && !this.certificatePath.trim().isEmpty()){
      this.certificate = CertLoader.loadX509Cert(this.certificatePath);
    } else {
      this.certificate = null;
    }
    this.sslInsecure = sslInsecure;
  
    this.protocol = protocol;
    this.tokenSync = tokenSync;
    this.isRoundRobin = isRoundRobin;
    // Must come after the hostname and hostList assignments, because the Scheduler constructor
    // copies both.
    this.scheduler = new RoundRobinScheduler();
    
    this.singleServerPort = singleServerPort;
    this.ktsPort = ktsPort;
    this.hkpPort = hkpPort;
    
  }
  	
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getHostname()
   */
  @Override
  public String getHostname() {
    return this.hostname;
  }
    
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getMasterHostname()
   */
  @Override
  public String getMasterHostname() {
    return hostList.get(0);
  }
    
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#setHostname(java.lang.String)
   */
  @Override
  public void setHostname(String hostname) throws InvalidHostException, MalformedURLException{
    // Matching ignores case, but the spelling from the list is stored. An unknown host leaves both
    // position and hostname unchanged.
    boolean foundHost = false;
    
    
    for(int i = 0; i < this.hostList.size(); i++){
      String host = this.hostList.get(i);
      if (host.equalsIgnoreCase(hostname)){
        this.hostnamePosition = i;
        this.hostname = this.hostList.get(i);
        foundHost = true;
        break;
      }
    }
    
    if (!foundHost){
      throw new InvalidHostException(hostname);
    }
    
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getHostnameDispenser()
   */
  @Override
  public HostnameDispenser getHostnameDispenser(){
    // Each dispenser starts at the current position; a new one is needed to begin another pass.
    return new HostnameDispenser();    
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getScheduler()
   */
  @Override
  public Scheduler getScheduler() {
    return this.scheduler;
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getHostnames()
   */
  @Override
  public List<String> getHostnames(){
    return this.hostList;
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getFingerprint()
   */
  @Override
  public Fingerprint getFingerprint() {
    return this.fingerprint;
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#isSslInsecure()
   */
  @Override
  public boolean isSslInsecure() {
	return this.sslInsecure;
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getProtocol()
   */
  @Override
  public String getProtocol() {
    return this.protocol;
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#isTokenSync()
   */
  @Override
  public boolean isTokenSync() {
    return this.tokenSync;
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#hasCertificate()
   */
  @Override
  public boolean hasCertificate(){
    return this.certificate != null;
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getCertificatePath()
   */
  @Override
  public String getCertificatePath(){
    return this.certificatePath;
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getCertificate()
   */
  @Override
  public Certificate getCertificate() {
    return this.certificate;
  }

  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#isRoundRobinActive()
   */
  @Override
  public boolean isRoundRobinActive() {
    return this.isRoundRobin;
  }
    
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#isSingleServerPort()
   */
  @Override
  public boolean isSingleServerPort()
  {
      return singleServerPort;
  }

  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getKtsPort()
   */
  @Override
  public int getKtsPort()
  {
      return ktsPort;
  }
  
  /* (non-Javadoc)
   * @see com.wellerix.keytrustee.FailoverServerInfo#getHkpPort()
   */
  @Override
  public int getHkpPort()
  {
      return hkpPort;
  }

  /**
   * Get a hostname from a URL. If the url cannot be parsed, the passed
   * in default hostname will be used.
   * 
   * @param url
   * @param defaultHost default hostname
   * @return a hostname
   */
  public static String getHostname(String url, String defaultHost){
    String hostname = defaultHost;
    try {
      // uri.getHost() returns null for a parseable URI without a host, such as a relative path;
      // the default hostname is then kept.
      URI uri = new URI(url);
      if (null != uri.getHost()) {
        hostname = uri.getHost();
      }
      
    } catch (URISyntaxException e) {
      if (log.isWarnEnabled())
        log.warn("Invalid URL: " + e.getMessage());
      
      // The assignment above never ran, so hostname still holds defaultHost. Only a null default
      // turns the parse error into a RuntimeException.
      if (null == hostname)
        throw new RuntimeException( e );
    }
    return hostname;
  }
  
  /**
   * Gets the SSL socket context.
   * @return the context
   */
  @Override
  public SSLContext getSSLContext(){
    return this.sslContext;
  }
  
  /**
   * Sets the SSL socket context.
   * 
   * @param sslContext the socket context  
   */
  @Override
  public void setSSLContext(SSLContext sslContext){
    this.sslContext = sslContext;
  }
  

  /**
   * Checks if the methodArg passed in is a read-only method identified by the 'a' query parameter, or a read-only 
   * OP call identified by the 'op' query parameter.
   * 
   * @param getArgs
   * @param postArgs
   * @return true if method is read-only.
   */
  public static boolean isReadOnlyCall(String getArgs, Map<String,String> postArgs){

    boolean retVal = false;
    
    // A null query string counts as read-only. An op query qualifies by prefix, case-sensitively,
    // so "op=getall" matches too. An action must equal "a=<method>" exactly, ignoring case, so
    // "a=get&x=1" does not match.
    if (null == getArgs){
      return true;
    }
    
    if (getArgs.startsWith("op=get")){
      return true;
    }
    
    if (null != getArgs){
      for (int i = 0; i < READ_ONLY_SERVER_METHODS.length; i++) {
          String method = "a=" + READ_ONLY_SERVER_METHODS[i];
          if (getArgs.equalsIgnoreCase(method)) {   
            return true;
          }           
      }
    }
    
    return retVal;    
  }
  
  /**
   * HostnameDispenser will return hosts in a circular way if first hostname already used and successive calls are made. 
   * To reuse this class, another instance should be created by calling getHostnameDispenser() on the FailoverServerInfo
   * instance.
   */
  public class HostnameDispenser{
  
    /**
     * Position this dispenser started from; stepping back onto it ends the pass.
     */
    private int startPosition;
    private boolean first;
    private boolean failedOver;
      
    /**
     * Create a new dispenser starting at the current host
     */
    public HostnameDispenser(){
      this.startPosition = hostnamePosition;
      first = true;
      failedOver = false;
    }
      
    /**
     * Get the next hostname to use
     * 
     * @return the next hostname
     */
    public String nextHostname() throws ArrayIndexOutOfBoundsException{
      // The first call returns the current host without moving, so that host is tried first.
      if (first){
        first = false;
        return hostname;
      }
      incrementHostname();
      
      return hostname;  
    }
      
    /**
     * @return true if the dispenser has moved on from the starting host
     */
    public boolean isFailedOver(){
      return failedOver;
    }
    
    /**
     * Bump the current KTS server to the next available server in the list.
     */
    private void incrementHostname() {
      // Example with hosts [a, b, c] and current b: successive calls return b, c, a, and then the
      // step back to b throws "No more hosts", with the shared hostname already set to b. With a
      // single host, the second call throws "No passive hosts available".
      int max = hostList.size()-1;
      if (max <= 0){
        throw new ArrayIndexOutOfBoundsException("No passive hosts available.");
      } else {
       hostnamePosition = (++hostnamePosition) % hostList.size();
       hostname = hostList.get(hostnamePosition);
       if (hostnamePosition == startPosition){
         throw new ArrayIndexOutOfBoundsException("No more hosts.");
       }
       failedOver = true;
      }
    }
  }

  /**
   * Schedulers are usually hostname selection providers that operates based on details the instance
   * is pre-configured to understand.
   */
  public abstract class Scheduler{
    private Logger log = LoggerFactory.getLogger(Scheduler.class);
    private String defaultHost;
    private List<String> schedulerHostList;

    public Scheduler(){
      // Captured once, so chooseHost() keeps using the host that was current when this object was
      // built, even after later setHostname calls.
      defaultHost = hostname;
      // A separate copy, so later changes to hostList do not reach the scheduler.
      schedulerHostList = new ArrayList<String>(hostList);
    }

    /**
     * Choose the next hostname to attempt a connection to.
     * @return hostname
     */ 
    public String chooseHost(){
      String hostname = defaultHost;
      return chooseHost(hostname);
    }

    /**
     * Choose the next hostname to attempt a connection to. The implementation is based on the scheduler logic that
     * is pre-configured.
     * @param preferredHost
     * @return hostname
     */
    public abstract String chooseHost(String preferredHost);

    /**
     * Getter for the full list of hosts.
     * @return the scheduler's copy of the host list
     */
    protected List<String> getHostList(){
      return this.schedulerHostList;
    }
  }

  /**
   * RoundRobinScheduler takes in a list of hosts, and generates a choose()'d list of them. A request with the preferred
   * host will start the schedule at the point in the list where the host is located.
   */
  public class RoundRobinScheduler extends Scheduler{
    private Logger log = LoggerFactory.getLogger(RoundRobinScheduler.class);
    /**
     * Negative until a schedule has started.
     */
    private int lastPosition = -1;

    public RoundRobinScheduler(){
      super();
    }

    @Override
    public String chooseHost(String preferredHost){
      String retVal = preferredHost;
      List<String> hostList = super.getHostList();

      // The first call starts at the preferred host's index; later calls ignore preferredHost and
      // step forward with wraparound. Example with [a, b, c]: chooseHost("b") gives b, then c, a,
      // b. If the preferred host is not in the list, indexOf gives -1 and every call returns
      // preferredHost.
      if (lastPosition < 0){
        lastPosition = hostList.indexOf(preferredHost);
        retVal = preferredHost;
      } else {
        lastPosition = (++lastPosition) % hostList.size();
        retVal = hostList.get(lastPosition);
      }

      if (log.isDebugEnabled()){
        log.debug("Scheduler requesting host "+retVal+" at position "+lastPosition);
      }

      return retVal;
    }
  }
}
