package com.wellerix.keytrustee.sync;

import clouderakp.avro.DeleteStatusChange;
import clouderakp.avro.Deposit;
import clouderakp.avro.DepositGroupProtocol;
import clouderakp.avro.DepositGroupRequest;
import clouderakp.avro.DepositGroupResponse;
import clouderakp.avro.Deposits;
import clouderakp.avro.Header;
import clouderakp.avro.MetaBlob;
import clouderakp.avro.Operation;
import clouderakp.avro.UpdateServerRequest;
import clouderakp.avro.UpdateServerResponse;

import com.wellerix.keytrustee.dao.DaoManager;
import com.wellerix.keytrustee.dao.DepositGroupDao;
import com.wellerix.keytrustee.dao.ServerDao;
import com.wellerix.keytrustee.entity.DepositGroup;
import com.wellerix.keytrustee.entity.DepositGroupAttribute;
import com.wellerix.keytrustee.entity.Server;
import com.wellerix.keytrustee.entity.ServerState;
import com.wellerix.keytrustee.util.AvroToEntity;
import com.wellerix.keytrustee.util.DepositGroupUtility;
import com.wellerix.keytrustee.util.EntityToAvro;
import com.wellerix.keytrustee.util.SSLClientChannelInitializer;
import com.wellerix.keytrustee.util.TLSConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.avro.util.Utf8;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.socket.SocketChannel;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncHelper {

  private static final Logger LOG = LoggerFactory.getLogger(SyncHelper.class);

  private final ServerDao serverDao;
  private final DepositGroupDao depositGroupDao;
  private SSLClientChannelInitializer sslChannelInitializer;
  private HashMap<String, SSLClientChannelFactory> sslClientChannelFactoryTable;
  // One proxy, and so one connection, per peer host and port, reused for every request to it.
  private HashMap<String, DepositGroupProtocol> proxyTable;

  SyncHelper(DaoManager daoManager) {
    serverDao =  new ServerDao(daoManager);
    depositGroupDao = new DepositGroupDao(daoManager);
    sslChannelInitializer = null;
    sslClientChannelFactoryTable = new HashMap<String, SyncHelper.SSLClientChannelFactory>();
    proxyTable = new HashMap<String, DepositGroupProtocol>();
  }

  /**
   * Updates the sequence number in the database of a server with uuid "uuid"
   * @param uuid UUID of the server to be updated
   * @param seqnum The new sequence number value to be updated to
   */
  void updateServerDepositSeqNumber(String uuid, Long seqnum) {
    //Open a database connection. With the server's uuid as a key, update with the new seqnum.
    Server incoming = getServer(uuid);

    LOG.debug("Updating the sequence number of server {} to {}.", uuid, seqnum);
    updateServerDepositSeqNum(incoming, seqnum);
  }

  Server getServer(String uuid) {
    return serverDao.findbyUuid(uuid);
  }

  private void updateServerDepositSeqNum(Server server, Long seqnum) {
    LOG.debug("Updating {} sequence number to {}", server.getUuid(),
        seqnum);
    server.setDepositSeq(seqnum);
    Server updated = updateServer(server);
    assert updated.getDepositSeq().equals(seqnum);
  }

  /**
   * Creates a Transit Deposit message from a deposit saved in the database.
   * @param deposit Deposit to be sent
   * @param keyVersion Key version whose material is sent in the deposit
   * @return Deposit on the wire
   */
  Deposit createSendDeposit(com.wellerix.keytrustee.entity.Deposit deposit,
      KeyProvider.KeyVersion keyVersion) {
    Deposit sendDeposit = EntityToAvro.convert(deposit);
    if (null != keyVersion && null != keyVersion.getMaterial()) {
      // ISO-8859-1 maps each byte to one char and back, so random key bytes arrive unchanged.
      sendDeposit.setContent(new String(keyVersion.getMaterial(), StandardCharsets.ISO_8859_1));
    }
    return sendDeposit;
  }

  void updateServerDepositSeqNumber(String hostname, int portNumber, long seqNum) {
    Server incoming = getServerByHostnameAndPort(hostname, portNumber);
    updateServerDepositSeqNum(incoming, seqNum);
  }

  Server getServerByHostnameAndPort(String hostname, int portNumber) {
    return serverDao.findByHostnameAndPort(hostname, portNumber);
  }

  void deactivateServer(Server server) {
    server.setState(ServerState.DEACTIVATED);
    Server updated = updateServer(server);
    //Log message as debug
    LOG.debug("Deactivated Server [{}], hostname [{}], port [{}]",
        new Object[] {
          server.getUuid(), server.getHostname(), server.getPort()
        });
    assert ServerState.DEACTIVATED.equals(updated.getState());
  }

  Server activateServer(Server server) {
    server.setState(ServerState.NORMAL);
    Server updated = updateServer(server);
    //Log message as debug
    LOG.debug("Activated Server [{}], hostname [{}], port [{}]",
        new Object[]{
          server.getUuid(), server.getHostname(), server.getPort()
        });
    assert ServerState.NORMAL.equals(updated.getState());
    return updated;
  }

  Server updateServer(Server server) {
    return serverDao.updateServer(server);
  }

  Server getSelfServer() {
    return serverDao.findSelf();
  }

  //TODO: Put in an avro hat, since all KeyTrusteeServer - to - KeyTrusteeServer
  //communication is in Avro
  List<Server> getServersFromDb() {
    //Return a new List<Server> which contains a list of TrusteeServers fetched from the database.
    return serverDao.findActive();
  }

  //TODO: Put in an avro hat, since all KeyTrusteeServer - to - KeyTrusteeServer
  //communication is in Avro
  List<Server> getAllOtherServers() {
    List<Server> servers = getServersFromDb();
    List<Server> otherServers = new ArrayList<Server>();
    for (Server server : servers) {
      if (!server.isSelf()) {
        otherServers.add(server);
      }
    }
    return otherServers;
  }

  Server addServer(String uuid, String hostname, String port) {
    return serverDao.addServer(uuid, hostname, port);
  }

  Server addSelfServer(int messagePort) {
    return serverDao.addSelfServer(messagePort);
  }

  DepositGroup findDepositGroupByName(String org) {
    return depositGroupDao.findByName(org);
  }

  DepositGroup getDepositGroupInfo(String name) {
      return depositGroupDao.findByName(name);
  }

  List<DepositGroupAttribute> getDepositGroupAttributes(String name) {
    return depositGroupDao.getAttributes(name);
  }

  long getServerDepositSeqNum(String uuid) {
    return serverDao.getServerDepositSeqNum(uuid);
  }

  long getStatusChangeSeqNum(String uuid) {
    return serverDao.getServerStatusChangeSeqNum(uuid);
  }

  /**
   *
   * @param deposits Deposits sent by peers. The format of the deposits sent is Avro, since Avro is being used to communicate
   *                 between Trustees.
   * @return true if every received deposit was consumed
   * @throws IOException- In case the keys could not be opened and stored in the database.
   */
  public boolean consumeDeposits(Deposits deposits, MessageServer.DepositConsumerProducer depositConsumerProducer) throws IOException, AvroRemoteException {
    //Iterate "deposits" and store them into the database.
    int consumedDepositCount=0;
    String senderUuid = deposits.getHeader().getSender().getUuid().toString();
    Long requesterSeqNum = deposits.getRequesterSeqNum();
    //Consume each deposit.
    for (Deposit deposit : deposits.getDeposits()) {
      String targetUUID = null;
      if(null == depositConsumerProducer) {
        String error = "This peerHelper has no deposit consumer.";
        LOG.warn(error);
        throw new IOException(error);
      }
     targetUUID = depositConsumerProducer.getDepositUUID(deposit.getUuid().toString());
    if(targetUUID == null) {
      /* Deposit is not already present in the database. The syncAllToPeers protocol will first provide all distinct deposits but
         will then provide peer specific deposits. We don't want that. i.e we don't want a deposit deposited by trustee 1 to trustee 2
         to be syncAllToPeers back to trustee 1.
         Here, we just have to check if the deposit has already been saved, no need to search for deposit sharedKEK
         id in this device. Doing that is the job of syncFromPeer.
       */
      //Deposit has not been consumed by this trustee.
      LOG.info("[{}] is a new deposit. Will consume it.", deposit.getUuid().toString());
      targetUUID = depositConsumerProducer.consumeDeposit(AvroToEntity.convert(deposit));
    }
    if(targetUUID.equals(deposit.getUuid().toString())) {
      updateServerDepositSeqNumber(senderUuid, requesterSeqNum);
      consumedDepositCount++;
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("Cannot syncAllToPeers deposit ").append(deposit.getUuid())
          .append(" to target ").append(targetUUID);
      LOG.error(sb.toString());
      throw new IOException(sb.toString());
    }
    }
    return consumedDepositCount==deposits.getDeposits().size();
  }

  List<Deposit> createDepositList(Long seqNum, MessageServer.DepositConsumerProducer depositConsumerProducer)
      throws IOException {
    try {
      depositConsumerProducer.readLock();
      List<Deposit> responseList = new ArrayList<Deposit>();
      //Open "deposit" database and fetch everything with deposit.seqNum > serverSequenceNumber
      List<com.wellerix.keytrustee.entity.Deposit> deposits = depositConsumerProducer
          .findDepositSeqNumGreaterThan(seqNum);
      LOG.debug("Found {} deposits with sequence number greater than {}.",
          deposits.size(), seqNum);

      //Create a list of Deposits to return the the caller.
      for (com.wellerix.keytrustee.entity.Deposit deposit : deposits) {
        try {
          KeyProvider.KeyVersion keyVersion = depositConsumerProducer
              .getKeyVersion(deposit.getUuid(), false, false);
          Deposit sendDeposit = createSendDeposit(deposit, keyVersion);
          responseList.add(sendDeposit);
        } catch (IOException e) {
          // No list is sent without it, or the peer would record a sequence number past it.
          throw new IOException("Could not read deposit [" + deposit.getUuid() + "] to send it.", e);
        }
      }
      LOG.debug("Will send response with {} deposits.", responseList.size());
      return responseList;
    } finally {
      depositConsumerProducer.readUnlock();
    }
  }

  public List<DeleteStatusChange> createDeleteStatusChangeList(Long seqNum, MessageServer.DepositConsumerProducer depositConsumerProducer) {
    List<DeleteStatusChange> responseList = new ArrayList<DeleteStatusChange>();

    List<com.wellerix.keytrustee.entity.DeleteStatusChange> statusChanges =
        depositConsumerProducer.findDeleteStatusChangeGreaterThanSeqNum(seqNum);

    LOG.debug("Found {} statuses with sequence number greater than {}.",
        statusChanges.size(), seqNum);

    List<String> deletedUuids = new ArrayList<String>();
    for(com.wellerix.keytrustee.entity.DeleteStatusChange change : statusChanges) {
      String depositUuid = change.getDeposit().getUuid();
      if (!deletedUuids.contains(depositUuid)) {
        DeleteStatusChange changeToReturn = EntityToAvro.convert(change);
        responseList.add(changeToReturn);
        deletedUuids.add(depositUuid);
      }
    }
    LOG.debug("Will send response with {} delete status changes.", responseList.size());
    return responseList;
  }

  /**
   * Adds a server registered as a peer server, but as unreachable( because it just doesn't respond to "join" messages).
   * Note that this method should be called only when the peer server is not reachable but still needs to be added to the list
   * of peer servers present in this server's configuration file.
   * @param hostname Hostname of peer server
   * @param port port number that is used to talk to the peer server.
   * @return The added deactivated server
   */
  public Server addDeactivatedServer(String hostname, int port) {
    return serverDao.addDeactivatedServer(hostname, String.valueOf(port));
  }

  /**
   * Try to join a group with an existing server.
   * @param hostname Hostname of the server to be joined
   * @param port Port of the server to be joined
   * @param groupName Name of the group as agreed on by the client. Note that this group name should be the same in order to
   *                  join the same group.
   * @param auth Authorization given by this peer.
   * @param depositCount Number of deposits in this group on this peer.
   * @param tlsConfiguration Configuration for trustee TLS connections
   * @return Response of the peer server to the join request
   * @throws IOException
   */
  DepositGroupResponse joinGroupWithPeer(String hostname, int port, String groupName, String auth,
      Long depositCount, TLSConfiguration tlsConfiguration) throws IOException {
    DepositGroupProtocol proxy = createProxy(hostname, port, tlsConfiguration);
    LOG.debug("Messaging client built, got proxy.");
    //Message building piece

    DepositGroupRequest depositGroupRequest = new DepositGroupRequest();
    depositGroupRequest.setName(new Utf8(groupName));
    try {
      depositGroupRequest.setEncryptedName(new Utf8(
          DepositGroupUtility.encryptString(groupName, auth.substring(0, MessageServer.CM_GENERATED_PASSWORD_TRUNCATION_LENGTH))));
    } catch (InvalidKeyException e) {
      throw new IOException("Attempt to join group with peer failed: " + e);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("Attempt to join group with peer failed: " + e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new IOException("Attempt to join group with peer failed: " + e);
    }
    depositGroupRequest.setRequesterDepositCount(depositCount);
    Header header = createHeader(hostname);
    depositGroupRequest.setHeader(header);
    //Send group name to authenticate join with the same group.
    //Send self deposit group to sync the group if joining is successful.
    DepositGroup depositGroupFromDb = getDepositGroupInfo(groupName);
    if(depositGroupFromDb != null) {
      clouderakp.avro.DepositGroup depositGroupRecord = getDepositGroupMessage(depositGroupFromDb, groupName);
      depositGroupRequest.setDepositGroup(depositGroupRecord);
    }

    //Try sending join message to the server.
    return proxy.joinGroup(depositGroupRequest);

  }


  /**
   * Sends this server's entry and deposit group to a peer server.
   * @param peerServer Hostname of the server being updated.
   * @param port port number used to reach the peer server.
   * @param tlsConfiguration The TLS configuration this Trustee uses.
   * @param groupName DepositGroup name.
   * @param auth DepositGroup Authorization
   * @param selfServer Reference to this server's database entry.
   * @return Response of the peer server to the update request.
   * @throws IOException
   */
  public UpdateServerResponse updateServerOnPeer(String peerServer, int port,
      TLSConfiguration tlsConfiguration, String groupName, String auth, Server selfServer) throws IOException {
    DepositGroupProtocol proxy = createProxy(peerServer, port, tlsConfiguration);
    UpdateServerRequest updateServerRequest = new UpdateServerRequest();
    //Set the groupName and its encrypted form in the request.
    updateServerRequest.setName(new Utf8(groupName));
    try {
      updateServerRequest.setEncryptedName(new Utf8(
          DepositGroupUtility.encryptString(groupName, auth.substring(0, MessageServer.CM_GENERATED_PASSWORD_TRUNCATION_LENGTH))));
    } catch (InvalidKeyException e) {
      throw new IOException("Attempt to update server on peer failed: " + e);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("Attempt to update server on peer failed: " + e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new IOException("Attempt to update server on peer failed: " + e);
    }
    Header header = createHeader(peerServer);
    updateServerRequest.setHeader(header);

    //Send self deposit group to sync the group if joining is successful.
    DepositGroup depositGroupFromDb = getDepositGroupInfo(groupName);
    if(depositGroupFromDb != null) {
      clouderakp.avro.DepositGroup depositGroupRecord =  getDepositGroupMessage(depositGroupFromDb, groupName);
      updateServerRequest.setDepositGroup(depositGroupRecord);
    }

    updateServerRequest.setServer(EntityToAvro.convert(selfServer));

    //Try sending update message to the server.
    return proxy.updateServer(updateServerRequest);
  }

  DepositGroupProtocol createProxy(String hostname, int port,
      TLSConfiguration tlsConfiguration)
      throws IOException {
    NettyTransceiver client = null;
    DepositGroupProtocol proxy = null;

    // The transceiver of a cached proxy reconnects by itself when its connection has closed.
    synchronized (proxyTable) {
      String key = hostname.toLowerCase() + ":" + port;
      proxy = proxyTable.get(key);
      if (null == proxy) {
        client = new NettyTransceiver(
            new InetSocketAddress(hostname, port),
            getSSLClientChannelFactory(getSSLClientChannelInitializer(tlsConfiguration), hostname, port),
            60000L);
        proxy = SpecificRequestor.getClient(DepositGroupProtocol.class, client);
        proxyTable.put(key, proxy);
      }
    }
    return proxy;
  }

  private SSLClientChannelInitializer getSSLClientChannelInitializer(TLSConfiguration tlsConfiguration) {
    if(null == sslChannelInitializer) {
      sslChannelInitializer = new SSLClientChannelInitializer(tlsConfiguration);
    }
    return sslChannelInitializer;
  }

  private SSLClientChannelFactory getSSLClientChannelFactory
      (SSLClientChannelInitializer initializer, String hostname, int port) {
    String hostnameLowerCase = hostname.toLowerCase();
    String key = hostnameLowerCase + ":" + port;

    SSLClientChannelFactory factory = null;
    if(sslClientChannelFactoryTable.containsKey(key)) {
      factory = sslClientChannelFactoryTable.get(key);
    } else {
      factory = new SSLClientChannelFactory(initializer, hostname, port);
      sslClientChannelFactoryTable.put(key, factory);
    }
    return factory;
  }
  /**
   * Parameters are passed by Avro layer.
   * @param hostname Hostname of peer server from which the update is being received/pulled.
   * @param port port number to talk to peer servers.
   * @param groupName DepositGroup   Name of Trustee Deposit Group.
   * @param depositGroupFromPeer DepositGroup objected pulled from peerServer side.
   * @param serverFromPeer Remote Trustee Server object.
   * @param depositGroupRuntimeStateListener Utility to manage state of this Trustee.
   */
  boolean updateFromPeer(String hostname, int port, String groupName,
      clouderakp.avro.DepositGroup depositGroupFromPeer,
      clouderakp.avro.Server serverFromPeer,
      PeerHelper.DepositGroupRuntimeStateListener depositGroupRuntimeStateListener)
      throws IOException {

    boolean peerUpdateSuccess = true;
    //We try to update the depositGroup
    DepositGroup depositGroupFromDb = findDepositGroupByName(groupName);
    //Compare the uuids to check for a change in deposit group.
    if(depositGroupFromDb != null && depositGroupFromDb.getUuid().equals(depositGroupFromPeer.getUuid().toString())) {
      /*Log the fact that the following depositGroup is the same as the one received in
      messages from the peer.*/
      StringBuilder sb = new StringBuilder();
      sb.append("The depositGroup from this server has been selected by peer [" +serverFromPeer.getHostname()+ "]. No update needed.");
      LOG.debug(sb.toString());
      LOG.debug("Deposit group is: " + depositGroupFromDb.getName());
      if (depositGroupFromDb.getMetaBlob() != null) {
        LOG.debug("Metablob is: " + depositGroupFromDb.getMetaBlob().getName());
      }
    } else {
      LOG.debug("Updating the depositGroup on this server from peer [{}].", serverFromPeer.getHostname());
      //We need to sync the depositGroup on the db.
      updateDepositGroupInDbFromPeer(depositGroupFromPeer, depositGroupRuntimeStateListener);
      LOG.debug("Deposit group is: " + depositGroupFromPeer.getName());
      if (depositGroupFromPeer.getMetablob() != null) {
        LOG.debug("Metablob is: " + depositGroupFromPeer.getMetablob().getName());
      }
    }

    //Check whether the server from the peer is this server.
    boolean updateSelf = isUpdateSelf(hostname,
        serverFromPeer);


    if(!updateSelf) {
      Server checkServer = getServer(serverFromPeer
          .getUuid().toString());
      if(checkServer != null) {
        LOG.debug("Server with uuid [{}] found. Will reuse that.",
            checkServer.getUuid());
        checkServer.setState(ServerState.NORMAL);
        checkServer.setHostname(hostname);
        checkServer.setPort(Integer.toString(port));
        updateServer(checkServer);
      } else {
        Server newServer = addServer(serverFromPeer.getUuid().toString(), hostname, Integer.toString(port));
        LOG.debug("Created new server entry for hostname {}.", newServer.getHostname());
      }
    }

    return peerUpdateSuccess;
  }


  /**
   * Fetch the up to date reference (dbEntry) to self server.
   * @param hostname hostname of the peer server being updated
   * @param serverFromPeer Avro server record from the peer server being updated.
   * @return true if the server from the peer is this server
   */
  boolean isUpdateSelf(String hostname, clouderakp.avro.Server serverFromPeer) {
    Server selfServer = getSelfServer();
    boolean updateSelf = selfServer.getUuid().equals(serverFromPeer
        .getUuid().toString());
    if(updateSelf) {
      LOG.debug("Self server is at {}. Updating the hostname to {}",
          selfServer.getUuid(), hostname);
      selfServer.setHostname(hostname);
      updateServer(selfServer);
    }
    return updateSelf;
  }


  void updateDepositGroupInDbFromPeer(clouderakp.avro.DepositGroup depositGroupFromPeer, PeerHelper.DepositGroupRuntimeStateListener depositGroupRuntimeStateListener) throws IOException {
    //Update the group and keep it ready for storing into the db.
    LOG.debug("Updating the deposit Group from the peer.");
    List<DepositGroupAttribute> depositGroupAttributesToStoreInDb = AvroToEntity.convert(depositGroupFromPeer);
    depositGroupRuntimeStateListener.updateDepositGroupAttributes(depositGroupAttributesToStoreInDb);
    //We need to update the metablobs as well.
    MetaBlob metablobFromPeer = depositGroupFromPeer.getMetablob();
    if(null != metablobFromPeer) {
      com.wellerix.keytrustee.entity.MetaBlob metaBlobCopyToStoreInDb = new com.wellerix.keytrustee.entity.MetaBlob
          (metablobFromPeer.getName().toString(), metablobFromPeer.getBlob().array());
      LOG.debug("Will update the metablob name to {}.",
          metablobFromPeer.getName());
      depositGroupRuntimeStateListener.updateDepositGroupMetaBlob(metaBlobCopyToStoreInDb);
    }
  }

  Header createHeader(String receiver, Operation context)
      throws AvroRemoteException {
    return new Header(EntityToAvro.convert(getSelfServer()), receiver, (new Date()).getTime(), context);
  }

  Header createHeader(String receiver)
      throws AvroRemoteException {
    return createHeader(receiver, null);
  }

  clouderakp.avro.DepositGroup getDepositGroupMessage(DepositGroup depositGroup, String decryptedDepositGroupName) {
    List<DepositGroupAttribute> depositGroupAttributesFromDb =
        getDepositGroupAttributes(decryptedDepositGroupName);
    clouderakp.avro.DepositGroup depositGroupMessage = new clouderakp.avro.DepositGroup();
    depositGroupMessage.setUuid(depositGroup.getUuid());
    depositGroupMessage.setName(decryptedDepositGroupName);
    depositGroupMessage.setCreatetime(depositGroup.getCreateTime().getTime());
    //The message always carries a seqnum of 1.
    depositGroupMessage.setSeqnum(1);
    Map attributesForMsg = new HashMap<String, String>();
    for (DepositGroupAttribute attributeFromDb : depositGroupAttributesFromDb) {
      attributesForMsg.put(attributeFromDb.getKey(), attributeFromDb.getValue());
    }
    depositGroupMessage.setAttributes(attributesForMsg);
    com.wellerix.keytrustee.entity.MetaBlob metaBlobFromDb = depositGroup.getMetaBlob();
    if (null != metaBlobFromDb) {
      //Convert Database entity meta-blob to Avro wire record.
      MetaBlob metaBlob = new MetaBlob();
      metaBlob.setUuid(metaBlobFromDb.getUuid());
      metaBlob.setCreatetime(metaBlobFromDb.getCreateTime().getTime());
      metaBlob.setName(metaBlobFromDb.getName().toString());
      ByteBuffer buffer = ByteBuffer.wrap(metaBlobFromDb.getBlob());
      metaBlob.setBlob(buffer);
      depositGroupMessage.setMetablob(metaBlob);
    }
    return depositGroupMessage;
  }

  List<com.wellerix.keytrustee.entity.DeleteStatusChange> createDeleteStatusList(Long seqNum, MessageServer.DepositConsumerProducer depositConsumerProducer) {
    List<com.wellerix.keytrustee.entity.DeleteStatusChange> deletedDeposit = depositConsumerProducer
        .getDeletedDepositUUIDsGreaterThanSeqNum(seqNum);
    LOG.debug("Deleted deposits are of size {}.", deletedDeposit.size());
    return deletedDeposit;
  }

  boolean consumeDeleteStatusChanges(List<DeleteStatusChange> deletedUUID, MessageServer.DepositConsumerProducer depositConsumerProducer) throws IOException {
    LOG.debug("Received {} deposits to delete", deletedUUID.size());
    boolean deleted = false;
    if(deletedUUID.size() > 0) {
      ArrayList<com.wellerix.keytrustee.entity.DeleteStatusChange> delete =
          new ArrayList<com.wellerix.keytrustee.entity.DeleteStatusChange>();
      List<String> deletedUuids = new ArrayList<String>();
      for(DeleteStatusChange change : deletedUUID) {
        String depositUuid = change.getDeposit().getUuid().toString();
        if (!deletedUuids.contains(depositUuid)) {
          delete.add(AvroToEntity.convert(change));
          deletedUuids.add(depositUuid);
        }
      }
      depositConsumerProducer.handleDeleteDeposit(delete);
      deleted = true;
    } else {
      LOG.debug("Zero deposits to delete.");
      deleted = true;
    }
    return deleted;
  }

  public void updateServerStatusChangeSeqNumber(String uuid, long seqnum) {
    Server server = getServer(uuid);
    updateServerStatusChangeSeqNumber(server, seqnum);
  }

  public void updateServerStatusChangeSeqNumber(String hostname, int port, long seqnum) {
    Server incoming = getServerByHostnameAndPort(hostname, port);
    updateServerStatusChangeSeqNumber(incoming, seqnum);
  }

  private void updateServerStatusChangeSeqNumber(Server server, long seqnum) {
    LOG.debug("Updating {} sequence number to {}", server.getUuid(),
        seqnum);
    server.setStatusChangeSeq(seqnum);
    Server updated = updateServer(server);
    assert updated.getStatusChangeSeq()
                  .equals(seqnum);
  }

  public static class SSLClientChannelFactory extends NioClientSocketChannelFactory {

    public final static String sslVersionDefault = "TLSv1.2";
    public final static String trustManagerFactoryNameDefault = "SunX509";
    public final static int NULL_PORT_VALUE = -35;

    private boolean realTrust = false;
    private boolean verifyHostname = false;
    private SecureRandom secureRandom = null;
    private String sslVersion = null;
    private String trustManagerFactoryName = null;
    private KeyStore truststore = null;
    private String hostname;
    private int port;

    public SSLClientChannelFactory() {
      this(null);
    }

    public SSLClientChannelFactory(TLSConfiguration tlsConfiguration) {
      this(tlsConfiguration, null, NULL_PORT_VALUE);
    }

    public SSLClientChannelFactory(TLSConfiguration tlsConfiguration, String hostname, int port) {
      this(new SSLClientChannelInitializer(tlsConfiguration), hostname, port);
    }

    public SSLClientChannelFactory(SSLClientChannelInitializer initializer, String hostname, int port) {
      this(initializer, hostname, port, Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
    }

    public SSLClientChannelFactory(SSLClientChannelInitializer initializer, String hostname, int port,
         Executor bossExecutor, Executor workerExecutor) {
      super(bossExecutor, workerExecutor);
      realTrust = initializer.isRealTrust();
      verifyHostname = initializer.isVerifyHostname();
      secureRandom = initializer.getSecureRandom();
      sslVersion = initializer.getSslVersion();
      truststore = initializer.getTruststore();
      trustManagerFactoryName = initializer.getTrustManagerFactoryName();
      if(null == trustManagerFactoryName) {
        trustManagerFactoryName = trustManagerFactoryNameDefault;
      }
      this.hostname = hostname;
      this.port = port;
    }

    @Override
    public SocketChannel newChannel(ChannelPipeline pipeline) {
      try {
        SSLContext sslContext = SSLContext.getInstance(sslVersion);

        if (realTrust) {
          if(truststore != null) {
              LOG.info("Initializing client SSLContext with truststore [{}] " +
                  "JVM default keystore and specified random number generator.", truststore);
              TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryName);
              trustManagerFactory.init(truststore);
              sslContext.init(null, trustManagerFactory.getTrustManagers(), secureRandom);
          } else {
            LOG.info("Initializing client SSLContext with JVM default truststore [{}], " +
                "JVM default keystore and specified random number generator.", System
                .getProperty("javax.net.ssl.trustStore"));
          sslContext
              .init(null, null, null); // No keystore or truststore explicitly specified. Using the default ones.
          }
        } else {
          LOG.warn("Initializing client SSLContext with BogusTrustManager. All certificates are trusted.");
          sslContext.init(null, new TrustManager[]{new BogusTrustManager()}, secureRandom);
        }

        SSLEngine sslEngine = null;
        if(hostname != null && !hostname.equals("") && port != NULL_PORT_VALUE) {
          LOG.info("Initializing client SSL Engine with hostname [{}] and port [{}].", hostname,
              port);
          sslEngine = sslContext.createSSLEngine(hostname, port);
        } else {
          LOG.warn("Initializing client SSL Engine without hostname or port. Hostname verification " +
              "will fail if enabled.");
          sslEngine = sslContext.createSSLEngine();
        }

        SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
        sslEngine.setUseClientMode(true);

        if (verifyHostname) {
          sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        }
        sslEngine.setSSLParameters(sslParameters);

        SslHandler sslHandler = new SslHandler(sslEngine);
        pipeline.addFirst("ssl", sslHandler);
        return super.newChannel(pipeline);
      } catch (Exception ex) {
        throw new RuntimeException("Cannot create SSL channel", ex);
      }
    }
  }

  private static class BogusTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
      LOG.warn("Using BogusTrustManager for self-signed certificates. All clients trusted.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
      LOG.warn("Using BogusTrustManager for self-signed certificates. All servers trusted.");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

}
