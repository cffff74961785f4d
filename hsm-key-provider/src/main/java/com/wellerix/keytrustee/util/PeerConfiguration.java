package com.wellerix.keytrustee.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Stores the configuration for any peer KMS instance that this KMS will be setting up a channel to share
 *  keys with.
 *  Peers configuration is read from the kms_server.properties file, one "host:key=value" entry per line.
 */
public class PeerConfiguration {

  private static final String CONFIG_FILE = "kms_server.properties";

  public static final String SERVER_COMMUNICATION_PORT =
      "cloudera.hsmkp.message.port";

  private static final Logger LOG = LoggerFactory.getLogger(PeerConfiguration.class);

  private HashMap<String, HashMap> peerServerInfo;

  /**
   * Fills peerServerInfo from the file, so the map must already exist. A missing file leaves the
   * peer list empty, while a read error becomes a RuntimeException.
   */
  void getValues(String resource)  {
    String confDir = System.getProperty("kms.config.dir");
    if (LOG.isDebugEnabled()) {
      LOG.debug("Attempting to load the PeerConfiguration properties from the directory " + confDir);
    }
    try {
      if (confDir != null) {
        if (!confDir.startsWith("/")) {
          throw new RuntimeException(
                  "System property 'kms.config.dir' must be" +
                          " an absolute path: " + confDir);
        }
        if (!confDir.endsWith("/")) {
          confDir = confDir + "/";
        }
      }

      String fileName = confDir+resource;
      if(!new File(fileName).exists()) {
        LOG.debug("File {} does not exist. Will return empty peer list.", fileName);
        return;
      }
      try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {

        String hostConfigLine;
        while((hostConfigLine = br.readLine()) != null) {
          // Blank lines, such as a trailing one, name no peer.
          if (hostConfigLine.trim().isEmpty()) {
            continue;
          }
          // Only the first two pieces around ':' and '=' are used, so a host or value containing
          // either character is cut at that point.
          String[] hostConfigLineArray = hostConfigLine.split(":");
          assert (hostConfigLineArray.length == 2): true;
          HashMap<String, String> peerConfigMap = new HashMap<>();
          String hostname = hostConfigLineArray[0];
          // Lines for the same host merge into one map. A repeated key on a later line overwrites
          // the earlier value.
          if (peerServerInfo.containsKey(hostname)) {
            peerConfigMap = peerServerInfo.get(hostname);
          }
          String[] configPair = hostConfigLineArray[1].split("=");
          assert (configPair.length == 2): true;
          peerConfigMap.put(configPair[0], configPair[1]);
          peerServerInfo.put(hostname, peerConfigMap);
        }
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    return;
  }

  /**
   * Constructor that will read the configuration file and stores all the configs into Key-Value pairs.
   */
  public PeerConfiguration() {
    // The map must be created before getValues runs, because getValues writes into it.
    this.peerServerInfo = new HashMap<>();
    getValues(CONFIG_FILE);
  }


  /**
   * Returns the list of servers which are eligible to share keys with this server.
   * @return a list of server names
   */
  public List<String> getServers() {
    // Returns a copy, so changes to the list do not affect the stored peers.
    return new ArrayList<>(peerServerInfo.keySet());
  }

  /**
   * Returns all the details about authorized peers
   * @return peer details as a HashMap
   */
  public HashMap<String, HashMap> getAllInfo() {
    // Returns the stored map itself, so a caller's changes are visible here.
    return peerServerInfo;
  }

}
