package com.wellerix.keytrustee.crypto;

import com.wellerix.keytrustee.Connector;
import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.URLConnector;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.openpgp.PGPPublicKeyRing;

/**
 * HKP key server interface
 */
public class HkpKeyServer extends KeyServer {
  // Default PGP public key block regex (used to parse HKP response)
  private static final Pattern PGP_PUBLIC_KEY = Pattern.compile(
      ".*?(-----BEGIN PGP PUBLIC KEY BLOCK-----.*?-----END PGP PUBLIC KEY BLOCK-----).*", Pattern.DOTALL);
  /**
   * Scheme and port used by the constructors that take no protocol.
   */
  private static final String PROTOCOL = "http";
  private static final int PORT = 11371;
  private static final int INCREMENTAL_RETRIES = 10;
  // HKP connector
  private final Connector m_Connector;

  /**
   * Create a HKPKeyServer object
   *
   * @param host Server URL
   */
  public HkpKeyServer(String host) {
    this(PROTOCOL, host, PORT);
  }

  /**
   * Create a HKPKeyServer object
   *
   * @param host Server URL
   * @param port Server HTTP port
   */
  public HkpKeyServer(String host, int port) {
    this(PROTOCOL, host, port);
  }

  /**
   * Create a HKPKeyServer object
   *
   * @param protocol Server protocol (http/https)
   * @param host     Server URL
   * @param port     Server HTTP port
   */
  public HkpKeyServer(String protocol, String host, int port) {
    m_Connector = new URLConnector(protocol, host, port);
  }

  /**
   * Create a HKPKeyServer object
   *
   * @param protocol     Server protocol (http/https)
   * @param host         Server URL
   * @param port         Server HTTP port
   * @param sslInsecure  SSL check disable flag (true/false)
   */
  public HkpKeyServer(String protocol, String host, int port, boolean sslInsecure) {
    m_Connector = new URLConnector(protocol, host, port, sslInsecure);
  }

  /**
   * Create a HKPKeyServer object
   *
   * @param connector Connector object
   */
  public HkpKeyServer(Connector connector) {
    m_Connector = connector;
  }

  /**
   * Initialize a HKPKeyServer object from ServerInfo object
   *
   * @param serverInfo
   */
  public HkpKeyServer(ServerInfo serverInfo) {
    // Single-port servers are reached over https. A non-positive HKP port falls back to 80. The
    // server info is set only after the delegated constructor has built the connector.
    this((serverInfo.isSingleServerPort() ? "https" : "http"),
        serverInfo.getHostname(),
        serverInfo.getHkpPort() > 0 ? serverInfo.getHkpPort() : KeyTrusteeConstants.HKP_PORT,
        serverInfo.isSslInsecure());
    m_Connector.setServerInfo(serverInfo);
  }

  /**
   * Get the ASCII-armored public key block matching the client's fingerprint
   * 
   * @param fingerprint Client key fingerprint
   * @return ASCII-armored public key block
   */
  @Override
  public String get(Fingerprint fingerprint) throws QueryException {
    return get(fingerprint, INCREMENTAL_RETRIES);
  }

  /**
   * Get the ASCII-armored public key block matching the client's fingerprint
   *
   * @param fingerprint Client key fingerprint
   * @return ASCII-armored public key block
   */
  public String get(Fingerprint fingerprint, int incrementalRetries) throws QueryException {
    String ret = null;
    String location = "/pks/lookup";
    // HKP lookup asking for machine-readable output, searching by the hex fingerprint prefixed
    // with 0x.
    String query = "op=get&options=mr&search=0x" + fingerprint.getUnqualified();
    try {
      do {
        // Get client public key
        Connector.Response resp = m_Connector.execQuery(location, query, null);
        // Parse client public key
        Matcher matcher = PGP_PUBLIC_KEY.matcher(resp.getContent());
        // Needs both a 200 status and an armored block. The block is cut out of any surrounding
        // text.
        if (matcher.find() && resp.getStatusCode() == 200) {
          ret = matcher.group(1);
          break;
        } else {
          // incremental backoff
          incrementalRetries--;
          // The delay grows by one second per failure, counted from INCREMENTAL_RETRIES. With the
          // default of 10, a key that is never found costs 11 requests and sleeps of 1 to 11
          // seconds, 66 s in all. A smaller argument starts with longer sleeps: 3 gives 8, 9, 10
          // and 11 s over 4 requests.
          Thread.sleep((INCREMENTAL_RETRIES - incrementalRetries) * 1000);
        }
      }
      // retry until the attempts are exhausted
      while (incrementalRetries >= 0);
    } catch (Exception e) {
      // Every failure, including interruption during the sleep, becomes a QueryException carrying
      // only the message.
      throw new QueryException(e.getMessage());
    }

    // Reached only when every attempt failed.
    if (ret == null) {
      throw new QueryException("Request failed: Timed out while retrieving key from server");
    }

    return ret;
  }

  /**
   * Post Client key to the HKP server
   *
   * @param key Client public key ring
   */
  public void put(PGPPublicKeyRing key, int incrementalRetries) throws QueryException {
    int status = 0;
    String location = "/pks/add";
    String asciiKey = null;
    try {
      asciiKey = KeyManager.toAsciiArmoredString(key);
      // Construct POST form data
      Map<String, String> postArgs = new HashMap<>();
      // HKP add expects the armored key in the keytext form field.
      postArgs.put("keytext", asciiKey);
      do {
        // A null query with form data posts to /pks/add.
        status = m_Connector.execQuery(location, null, postArgs).getStatusCode();
        if (status == 200) {
          break;
        } else {
          // incremental backoff
          incrementalRetries--;
          Thread.sleep((INCREMENTAL_RETRIES - incrementalRetries) * 1000);
        }
      } while (incrementalRetries >= 0);
    } catch (Exception e) {
      throw new QueryException(e.getMessage());
    }

    // Success leaves through the break with the counter at zero or above, so only a negative
    // counter marks exhaustion.
    if (incrementalRetries < 0) {
      throw new QueryException("Request failed: Timed out while sending key to server");
    }
  }

  /**
   * Post Client key to the HKP server
   * @param key Client public key ring
   */
  @Override
  public void put(PGPPublicKeyRing key) throws QueryException {
    put(key, INCREMENTAL_RETRIES);
  }
}
