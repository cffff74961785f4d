package com.wellerix.keytrustee;

import com.wellerix.keytrustee.crypto.Fingerprint;
import com.wellerix.keytrustee.impl.ServerInfoImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public interface ServerInfo {
  public static final String PROTOCOL_JSON_ENCRYPT  = "json-encrypt";
  public static final String PROTOCOL_JSON_SIGN  = "json-sign";

  public String getHostname();

  public Fingerprint getFingerprint();

  public boolean isSslInsecure();

  public String getProtocol();

  public boolean isTokenSync();

  public boolean hasCertificate();

  public String getCertificatePath();

  public Certificate getCertificate();

  public boolean isSingleServerPort();

  public int getHkpPort();

  public int getKtsPort();

  public void setSSLContext(SSLContext sslContext);

  public SSLContext getSSLContext();

  public static class Builder {
    public static final Set<String> SUPPORTED_PROTOCOLS;
    public static final String DEFAULT_PROTOCOL = "json-encrypt";

    // JSON keys of the remote server configuration.
    private static final String SSL_INSECURE = "SSL_INSECURE";
    private static final String REMOTE_FINGERPRINT = "REMOTE_FINGERPRINT";
    private static final String REMOTE_SERVER = "REMOTE_SERVER";
    private static final String PROTOCOL = "PROTOCOL";
    private static final String TOKEN_SYNC = "TOKEN_SYNC";
    private static final String CA_CERT_FILE = "CA_CERT_FILE";
    private static final String SINGLE_SERVER_PORT = "SINGLE_SERVER_PORT";
    private static final String HKP_PORT = "HKP_PORT";
    private static final String KTS_PORT = "KTS_PORT";

    private String hostname;
    private Fingerprint fingerprint;
    private String certificate;
    private boolean sslInsecure;
    private String protocol = DEFAULT_PROTOCOL;
    private boolean tokenSync;
    private boolean singleServerPort = false;
    private int ktsPort = -1;
    private int hkpPort = -1;

    static {
      Set<String> supportedProtocols = new HashSet<>();
      supportedProtocols.add(PROTOCOL_JSON_ENCRYPT);
      supportedProtocols.add(PROTOCOL_JSON_SIGN);
      SUPPORTED_PROTOCOLS = Collections.unmodifiableSet(supportedProtocols);
    }

    public Builder hostname(String hostname) {
      this.hostname = hostname;
      return this;
    }

    public Builder fingerprint(String fingerprint) throws ParseException {
      this.fingerprint = new Fingerprint(fingerprint);
      return this;
    }

    public Builder fingerprint(Fingerprint fingerprint) {
      this.fingerprint = fingerprint;
      return this;
    }

    public Builder certificate(String certificate) {
      this.certificate = certificate;
      return this;
    }

    public Builder sslInsecure(boolean sslInsecure) {
      this.sslInsecure = sslInsecure;
      return this;
    }

    public Builder protocol(String protocol) {
      if (!SUPPORTED_PROTOCOLS.contains(protocol)) {
        throw new RuntimeException("Unsupported protocol: " + protocol);
      }
      this.protocol = protocol;
      return this;
    }

    public Builder tokenSync(boolean tokenSync) {
      this.tokenSync = tokenSync;
      return this;
    }

    public Builder singleServerPort(boolean singleServerPort) {
      this.singleServerPort = singleServerPort;
      return this;
    }

    public Builder ktsPort(int ktsPort) {
      if(ktsPort<0) {
        throw new IndexOutOfBoundsException("KTS port (" + ktsPort + ") must be a positive value.");
      }
      this.ktsPort = ktsPort;
      return this;
    }

    public Builder hkpPort(int hkpPort) {
      if(hkpPort<0) {
        throw new IndexOutOfBoundsException("HKP port (" + hkpPort + ") must be a positive value.");
      }
      this.hkpPort = hkpPort;
      return this;
    }

    public ServerInfo build() throws KeyTrusteeException {
      if(this.ktsPort<0 || this.hkpPort<0) {
        int[] serverPorts;
        serverPorts = ServerInfoImpl.checkServerPorts(hostname, this.ktsPort, this.hkpPort, sslInsecure);
        if(serverPorts[0]==serverPorts[1]) {
          this.singleServerPort = true;
        } else {
          this.singleServerPort = false;
        }
        this.ktsPort = serverPorts[0];
        this.hkpPort = serverPorts[1];
      }
      try {
        return new ServerInfoImpl(hostname, fingerprint, certificate, sslInsecure, protocol, tokenSync, this.singleServerPort, this.ktsPort, this.hkpPort);
      } catch (IOException e) {
        throw new KeyTrusteeException("Failed to read the certificate from the path specified.", e);
      } catch (CertificateException e) {
        throw new KeyTrusteeException("Failed to decode Certificate.", e);
      }
    }

    public Builder fromJSONObject(JSONObject remote) throws JSONException, MalformedURLException, ParseException {
      String urlStr = remote.getString(REMOTE_SERVER);
      URL url = new URL(urlStr);
      hostname(url.getHost())
              .fingerprint(remote.getString(REMOTE_FINGERPRINT))
              .sslInsecure(remote.has(SSL_INSECURE) ? remote.getBoolean(SSL_INSECURE) : false)
              .protocol(remote.has(PROTOCOL) ? remote.getString(PROTOCOL) : DEFAULT_PROTOCOL)
              .tokenSync(remote.has(TOKEN_SYNC) ? remote.getBoolean(TOKEN_SYNC) : false)
              .certificate(remote.has(CA_CERT_FILE) ? remote.getString(CA_CERT_FILE) : null)
              .singleServerPort(remote.has(SINGLE_SERVER_PORT) ? remote.getBoolean(SINGLE_SERVER_PORT) : false);
      if(remote.has(HKP_PORT)) {
        int hkpPort = remote.getInt(HKP_PORT);
        this.hkpPort=hkpPort;
      } else if (this.singleServerPort) {
        this.hkpPort=KeyTrusteeConstants.COMBINED_PORT;
      } else {
        this.hkpPort=KeyTrusteeConstants.HKP_PORT;
      }
      if(remote.has(KTS_PORT)) {
        int ktsPort = remote.getInt(KTS_PORT);
        this.ktsPort=ktsPort;
      } else if (this.singleServerPort) {
        this.ktsPort=KeyTrusteeConstants.COMBINED_PORT;
      } else {
        this.ktsPort=KeyTrusteeConstants.KTS_PORT;
      }

      return this;
    }

    public Builder serverInfo(ServerInfo serverInfo) {
      return hostname(serverInfo.getHostname())
              .fingerprint(serverInfo.getFingerprint())
              .certificate(serverInfo.getCertificatePath())
              .sslInsecure(serverInfo.isSslInsecure())
              .protocol(serverInfo.getProtocol())
              .tokenSync(serverInfo.isTokenSync())
              .singleServerPort(serverInfo.isSingleServerPort())
              .hkpPort(serverInfo.getHkpPort())
              .ktsPort(serverInfo.getKtsPort());
    }


    public static JSONObject toJSONObject(ServerInfo serverInfo) throws JSONException{
      JSONObject remote = new JSONObject();
      remote.put(REMOTE_SERVER, KeyTrusteeConstants.SECURE_PROTOCOL + "://" + serverInfo.getHostname());
      remote.put(REMOTE_FINGERPRINT, serverInfo.getFingerprint());
      remote.put(SSL_INSECURE, serverInfo.isSslInsecure());
      remote.put(PROTOCOL, serverInfo.getProtocol());
      remote.put(TOKEN_SYNC, serverInfo.isTokenSync());
      if (serverInfo.getCertificate() != null) {
        remote.put(CA_CERT_FILE, serverInfo.getCertificatePath());
      }
      remote.put(SINGLE_SERVER_PORT, serverInfo.isSingleServerPort());
      remote.put(HKP_PORT, serverInfo.getHkpPort());
      remote.put(KTS_PORT, serverInfo.getKtsPort());
      return remote;
    }
  }
}
