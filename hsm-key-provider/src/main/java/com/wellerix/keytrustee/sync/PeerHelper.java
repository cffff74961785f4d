/*
 * Keeps this server's list of peer key servers in step with the metastore and exchanges deposits
 * and delete statuses with those peers over the deposit-group protocol. The constructor loads the
 * configured peers. confirmServers then registers new peers, confirms this server's hostname on
 * them and deactivates stored servers that no longer match the configuration. bootStrap and
 * syncAllToPeers pull and push changes by sequence number. updateDeposit and deleteDeposit push
 * one change to every peer while holding the write lock. SyncHelper does the database and RPC work
 * underneath.
 */
package com.wellerix.keytrustee.sync;

import clouderakp.avro.DeleteStatusChange;
import clouderakp.avro.DeleteStatuses;
import clouderakp.avro.DeleteStatusesRequest;
import clouderakp.avro.Deposit;
import clouderakp.avro.DepositGroup;
import clouderakp.avro.DepositGroupProtocol;
import clouderakp.avro.DepositGroupResponse;
import clouderakp.avro.Deposits;
import clouderakp.avro.DepositsRequest;
import clouderakp.avro.Header;
import clouderakp.avro.Operation;
import clouderakp.avro.PutDeleteStatusResponse;
import clouderakp.avro.PutDeleteStatusesResponse;
import clouderakp.avro.PutDepositRequest;
import clouderakp.avro.PutDepositResponse;
import clouderakp.avro.PutDepositsResponse;

import com.wellerix.keytrustee.dao.ClouderaKMSDao;
import com.wellerix.keytrustee.dao.DaoManager;
import com.wellerix.keytrustee.entity.DepositGroupAttribute;
import com.wellerix.keytrustee.entity.MetaBlob;
import com.wellerix.keytrustee.entity.Server;
import com.wellerix.keytrustee.entity.ServerState;
import com.wellerix.keytrustee.util.EntityToAvro;
import com.wellerix.keytrustee.util.PeerConfiguration;
import com.wellerix.keytrustee.util.TLSConfiguration;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.crypto.key.KeyProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeerHelper {

    /**
     * The number of peers that must acknowledge an outgoing deposit or delete for isSuccess to
     * report success, unless no peers remain configured.
     */
    private static final int MINIMUM_PERSISTANCE = 1;
    // host name -> peer properties from the configuration file
    HashMap<String, HashMap> peerServers = new HashMap<String, HashMap>();
    PeerConfiguration peerConfiguration;
    DaoManager daoManager;
    DepositGroupRuntimeStateListener depositGroupRuntimeStateListener;
    private Server selfServer;
    private MessageServer.DepositConsumerProducer depositConsumerProducer;
    private TLSConfiguration tlsConfiguration;
    public final SyncHelper syncHelper;

    /**
     * Hostnames that registerWithPeer accepted during confirmServers. confirmSelfServerNameOnPeers
     * contacts only these hosts, so it must run after the registration loop has filled this list.
     */
    private List<String> registeredServers = new ArrayList<String>();
    /**
     * Passed in by the caller so that locking can be shared with other components. The shown code
     * takes only writeLock, around the per-peer pushes in updateDeposit and deleteDeposit.
     */
    private Lock readLock;
    private Lock writeLock;

    private static Logger LOG = LoggerFactory.getLogger(PeerHelper.class);

    /**
     * Builds a fresh PeerConfiguration and takes every configured host, including this one, as
     * peerServers. A size of 1 therefore means this server alone, which is why that case is logged
     * as high availability being inactive.
     */
    public PeerHelper(DaoManager daoManager, DepositGroupRuntimeStateListener depositGroupRuntimeStateListener,
            MessageServer.DepositConsumerProducer depositConsumerProducer, TLSConfiguration tlsConfiguration, Lock readLock, Lock writeLock) {
        this.peerConfiguration = new PeerConfiguration();
        this.peerServers = this.peerConfiguration.getAllInfo();
        this.daoManager = daoManager;
        this.depositGroupRuntimeStateListener = depositGroupRuntimeStateListener;
        this.depositConsumerProducer = depositConsumerProducer;
        syncHelper = new SyncHelper(daoManager);
        this.tlsConfiguration = tlsConfiguration;
        this.readLock = readLock;
        this.writeLock = writeLock;
        if (peerServers.size() == 0) {
            LOG.warn("Incorrect server size [0]. Minimum size is 1.");
        }
        if (peerServers.size() == 1) {
            LOG.debug("There is only one server present. High availability is inactive.");
        } else {
            LOG.debug("More than one server present. Size of the server list : {}. The peerServers are : {}.",
                    peerServers.size(), peerServers.toString());
        }
    }

    /**
     * Updates the keytrustee database with the servers from the configuration
     * file.
     *
     * @return True if the configured ports match the metastore and new peers
     *         registered successfully. False otherwise.
     * @throws IOException
     *             if this server's hostname cannot be identified.
     */
    public boolean confirmServers(String org, String auth) throws IOException {
        // Stored servers are reduced to a hostname-to-port map so that each configured host can be
        // looked up by name. A null list leaves the map empty, and then every configured host is
        // treated as new.
        List<Server> activeServersFromDb = syncHelper.getServersFromDb();
        boolean retVal = true;
        HashMap<String, String> hostToPortMapFromDb = new HashMap<String, String>();
        if (activeServersFromDb != null) {
            for (Server activeServer : activeServersFromDb) {
                hostToPortMapFromDb.put(activeServer.getHostname(), activeServer.getPort());
            }
        }
        // More stored hosts than configured hosts is only logged here. Stored hosts missing from
        // the configuration are handled later by deactivateServers.
        if (hostToPortMapFromDb.size() > peerServers.size()) {
            LOG.info("There are more hosts in the metastore [{}] than in the peer configuration file [{}].",
                    hostToPortMapFromDb.size(), peerServers.size());
        }
        // Each configured host falls into one of two cases. A stored host has its port compared,
        // and a mismatch makes the result false without changing anything. An unstored host is
        // registered through registerWithPeer. For example, stored a:9000 with configured a:9001
        // returns false, while a configured b:9000 that is not stored gets registered.
        for (Object peerServer : peerServers.keySet()) {
            HashMap<String, Object> hostToPortMapFromConfig = peerServers.get(peerServer);
            if (hostToPortMapFromDb.containsKey(peerServer)) {
                String peerServerPortFromDb = hostToPortMapFromDb.get(peerServer);
                String peerServerPortFromConfig = (String) hostToPortMapFromConfig.get("cloudera.hsmkp.message.port");
                // Ports are compared as strings, so "9000" and " 9000" count as different.
                if (!peerServerPortFromDb.equals(peerServerPortFromConfig)) {
                    LOG.warn(
                            "The port value in the configuration file [{}] doesn't match the port value in the metastore [{}] for hostname {}.",
                            peerServerPortFromConfig, peerServerPortFromDb, peerServer.toString());
                    retVal = false;
                } else {
                    LOG.info(
                            "Metastore already contains port value [{}] for peer host [{}]. No update from configuration file required.",
                            peerServerPortFromConfig, peerServer.toString());
                }
            } else {
                // The configured port is parsed to an int for the RPC. A non-numeric value throws
                // NumberFormatException out of confirmServers.
                String port = hostToPortMapFromConfig.get("cloudera.hsmkp.message.port").toString();
                LOG.info("Registering new peer on host {} and port {}.", peerServer.toString(), port);
                // registerWithPeer retries on its own and records a deactivated server on failure.
                // Here a failure only turns the overall result false, and the loop goes on to the
                // remaining hosts.
                boolean registered = registerWithPeer(peerServer.toString(), Integer.parseInt(port), org, auth);
                if (registered) {
                    registeredServers.add(peerServer.toString());
                } else {
                    retVal = false;
                }
                LOG.info("confirmServer result: {} ", registered);
            }
        }
        // Self confirmation runs only when every configured port matched and every new
        // registration succeeded. A single failure skips it for all peers.
        if (retVal) {
            // if update from config had all successful updates from registered
            // servers - then confirm with each peer
            // if this is the successfully registered peer
            confirmSelfServerNameOnPeers(org, auth);

        }
        LOG.debug("Finished confirming servers.");
        // The call is kept outside the assert so that deactivation still runs when assertions are
        // disabled. Only the check of its result depends on -ea.
        boolean deactivate = deactivateServers();
        assert deactivate;
        return retVal;
    }

    /*
     * If any of the peers don't have self server defined in the Server table of
     * keytrustee.
     */

    private void confirmSelfServerNameOnPeers(String org, String auth) throws IOException {
        // getSelfServer is dereferenced directly, so selfRegister must have created the self row
        // before this runs.
        Server selfServer = syncHelper.getSelfServer();
        String selfHostname = selfServer.getHostname();
        // With only this host configured there is nobody to tell, so a missing hostname is an
        // error only in a multi-server setup.
        if (peerServers.keySet().size() > 1) {
            if (null == selfHostname || selfHostname.equals("")) {
                throw (new IOException("This server could not identify its hostname during registration."));
            }
            for (Object peerServer : peerServers.keySet()) {
                // no need to call on self or any servers that failed
                // registration
                if (!peerServer.toString().equals(selfHostname) && registeredServers.contains(peerServer.toString())) {
                    LOG.info("Updating hostname of this server [{}] on peer [{}].", selfHostname,
                            peerServer.toString());
                    HashMap<String, Object> hostToPortMapFromConfig = peerServers.get(peerServer);
                    String port = hostToPortMapFromConfig.get("cloudera.hsmkp.message.port").toString();
                    syncHelper.updateServerOnPeer(peerServer.toString(), Integer.parseInt(port), tlsConfiguration, org,
                            auth, selfServer);
                }
            }
        }
    }

    /**
     * Every stored server other than the self row is deactivated when its hostname is no longer
     * configured, or when it is configured with a different port. For example, stored b:9000 with
     * configured b:9001 is deactivated, and stored c:9000 with no configured c is too. Always
     * returns true.
     */
    public boolean deactivateServers() {
        List<Server> serversfromDb = syncHelper.getServersFromDb();
        Preconditions.checkNotNull(serversfromDb);
        for (Server server : serversfromDb) {
            // dont touch self - already updated
            if (!ServerState.isSelf(server.getState())) {
                // A hostname that is still configured is kept only when its stored port equals the
                // configured message port.
                if (peerServers.containsKey(server.getHostname())) {
                    // possible that hostname got reused on different
                    // port
                    HashMap map = peerServers.get(server.getHostname());
                    String peerPort = (String) map.get("cloudera.hsmkp.message.port");
                    if (!peerPort.equals(server.getPort())) {
                        syncHelper.deactivateServer(server);
                    }
                } else {
                    // The hostname was removed from the configuration file.
                    syncHelper.deactivateServer(server);
                }
            }
        }
        return true;
    }

    /**
     * Synchronizes deposits and deletes with all other known servers.
     */
    public boolean bootStrap() throws IOException {
        // Pulls and then pushes both deposits and delete statuses with every other stored server,
        // counting which peers answered. Failures only produce warnings: the method always returns
        // true so that the KMS can start with whatever peers are reachable.
        LOG.debug("Entering bootStrap.");
        int activeServerDepositResponseCount = 0;
        int activeServerDeleteResponseCount = 0;
        // Other servers come from the database rather than from the configuration, so a peer must
        // have been stored by confirmServers or registration to take part.
        List<Server> activeServersFromDb = syncHelper.getAllOtherServers();
        // reconcile the ones from the db with what we have
        if (activeServersFromDb.size() > 0) {
            for (Server server : activeServersFromDb) {
                String hostname = server.getHostname();
                try {
                    Header header = syncHelper.createHeader(hostname);
                    // The same Header object is passed to both syncs. syncDeposits and syncDeletes
                    // refresh its time with setTime before their push steps, so the second call
                    // sees the time written by the first.
                    activeServerDepositResponseCount += syncDeposits(server, header);
                    activeServerDeleteResponseCount += syncDeletes(server, header);
                } catch (IOException e) {
                    // An IOException from one peer skips only that peer. Its counts stay
                    // unincremented, which lowers the totals checked below.
                    LOG.error("Unable to bootstrap with the peer [{}].", hostname);
                    LOG.debug("Root cause: ", e);
                }
            }
            // Each peer adds at most one to each count. For example, with 3 other servers of which
            // 2 answered the deposit sync, 2 < 3 triggers the warning, and it reports 2 + 1 = 3
            // servers, counting this one.
            int minimumActiveServersFromDB = activeServersFromDb.size();
            if (activeServerDepositResponseCount < minimumActiveServersFromDB) {
                StringBuilder s = new StringBuilder();
                s.append("Only able to bootstrap with ");
                s.append(activeServerDepositResponseCount + 1); // add current
                                                                // server
                s.append(" server(s) for Deposits. The KMS will start. However, to");
                s.append(" create or roll a key you will need to have at least ");
                s.append(2);
                s.append(" servers communicating with each other.");
                LOG.warn(s.toString());
            }
            if (activeServerDeleteResponseCount < minimumActiveServersFromDB) {
                StringBuilder s = new StringBuilder();
                s.append("Only able to bootstrap with ");
                s.append(activeServerDeleteResponseCount + 1); // add current
                                                               // server
                s.append(" server(s) for Deletes. The KMS will start. However, to");
                s.append(" delete a key you will need to have at least ");
                s.append(2);
                s.append(" servers communicating with each other.");
                LOG.warn(s.toString());
            }
        } else {
            LOG.info(
                    "Only 1 node is configured. At least two nodes are required for high availability (HA). Skipping bootstrap.");
        }
        return true;
    }

    /**
     * Pulls the peer's deposits newer than the stored watermark, consumes them, stores the peer's
     * reported sequence number, then pushes to the peer any of this server's deposits beyond what
     * the peer says it holds. Returns 1 when the peer's answer counts as a response and 0
     * otherwise.
     */
    private int syncDeposits(Server server, Header header) throws IOException {
        int activeServerResponseCount = 0;
        boolean sync = true;

        String hostname = server.getHostname();
        // A peer that has never been synced has a null watermark, so it starts from 0 and the peer
        // returns everything it has.
        Long depositSeqNum = (server.getDepositSeq() == null) ? 0L : server.getDepositSeq();
        LOG.debug("Requesting deposits with sequence number higher than {} for {} at port {}", depositSeqNum, hostname,
                server.getPort());
        DepositsRequest depositRequest = new DepositsRequest(header, depositSeqNum);
        DepositGroupProtocol proxy = syncHelper.createProxy(hostname, Integer.parseInt(server.getPort()),
                tlsConfiguration);
        // An IOException from the proxy or the call propagates to the caller, which counts the
        // peer as not responding.
        Deposits depositResponse = proxy.getDeposits(depositRequest);
        List<Deposit> deposits = depositResponse.getDeposits();
        LOG.debug("Received {} deposits from {}", deposits.size(), hostname);
        // A non-empty batch counts as a response only if every deposit was consumed. An empty
        // batch always counts.
        if (deposits.size() > 0) {
            LOG.debug("Attempting to consume {} deposits.", deposits.size());
            boolean consumeDeposits = syncHelper.consumeDeposits(depositResponse, depositConsumerProducer);
            if (consumeDeposits) {
                activeServerResponseCount++;
                LOG.debug("Successfully consumed {} deposits.", deposits.size());
            } else {
                LOG.debug("Failed or incomplete consumption of {} deposits.", deposits.size());
            }
        } else {
            // no new deposits from the other server still counts as a response
            activeServerResponseCount++;
            LOG.debug("No incoming deposit to add.");
            // With an empty batch, a responder sequence number of -2 or -4 is the peer's error
            // marker. In that case the watermark is left as it is and nothing is pushed back.
            long responderSeqNum = depositResponse.getResponderSeqNum();
            // error sequence numbers reported by the peer
            if ((responderSeqNum == -2L)
                    || (responderSeqNum == -4L)) {
                LOG.info("Skipping sync.");
                sync = false;
            }
        }
        // reconcile sequence numbers
        if (sync) {
            // The peer's own highest sequence number becomes this server's watermark for it, so
            // the next pull asks only for newer deposits. A null value is stored as 0.
            depositSeqNum = depositResponse.getResponderSeqNum();
            depositSeqNum = (depositSeqNum == null) ? 0L : depositSeqNum;
            syncHelper.updateServerDepositSeqNumber(server.getUuid(), depositSeqNum);
            // The peer's requesterSeqNum is how far it has seen this server's deposits. For
            // example, with a local maximum of 10 and a peer value of 7, the deposits after 7 are
            // sent along with 10 and 7. If the peer value is 10 or more, nothing is sent.
            long maxDepositSeqNum = depositConsumerProducer.getMaxDepositSeqNum();
            long whatTheyThinkIHave = depositResponse.getRequesterSeqNum();
            LOG.debug("Deposit sequence number of this server on {} is {}. Updating to {}.", hostname, whatTheyThinkIHave,
                    maxDepositSeqNum);
            if (maxDepositSeqNum > whatTheyThinkIHave) {
                List responseList = syncHelper.createDepositList(whatTheyThinkIHave, depositConsumerProducer);
                // The shared header is stamped with the current time before the push because it
                // may have been created well before the pull finished.
                header.setTime(new Date().getTime());
                Deposits putDeposits = new Deposits(header, responseList, maxDepositSeqNum, whatTheyThinkIHave,
                        null);
                PutDepositsResponse putDepositsResponse = proxy.putDeposits(putDeposits);
                // TODO: do something about the return code. Right now,
                // warning
                if (putDepositsResponse.getError() != null) {
                    LOG.warn("Received error response from [{}]:", server.getUuid());
                    LOG.warn(putDepositsResponse.getError().getMessage().toString());
                }
            }
        }
        return activeServerResponseCount;
    }

    /**
     * Mirrors syncDeposits for delete status changes: pull newer changes, consume them, store the
     * peer's sequence number, then push this server's newer changes. After a successful push it
     * stores the sequence number the peer returns.
     */
    private int syncDeletes(Server server, Header header) throws IOException {
        int activeServerDeleteResponse = 0;
        boolean sync = true;
        // A null status-change watermark starts from 0, so the first sync requests every status
        // change the peer holds.
        Long statusChangeSeqNum = (server.getStatusChangeSeq() == null) ? 0L : server.getStatusChangeSeq();
        LOG.debug("Requesting statuses with sequence number higher than {} for {} at port {}", statusChangeSeqNum,
                server.getHostname(), server.getPort());
        DeleteStatusesRequest deleteStatusesRequest = new DeleteStatusesRequest(header, statusChangeSeqNum);
        DepositGroupProtocol proxy = syncHelper.createProxy(server.getHostname(), Integer.parseInt(server.getPort()),
                tlsConfiguration);
        DeleteStatuses statusResponse = proxy.getStatuses(deleteStatusesRequest);
        List<DeleteStatusChange> statusChanges = statusResponse.getStatuses();
        LOG.debug("Received {} statuses from {}", statusChanges.size(), server.getHostname());
        // Counts as a response only when every received change is consumed. An empty list always
        // counts, unless the peer's error markers stop the push below.
        if (statusChanges.size() > 0) {
            LOG.debug("Attempting to consume {} statuses.", statusChanges.size());
            boolean consumeStatuses = syncHelper.consumeDeleteStatusChanges(statusChanges, depositConsumerProducer);
            if (consumeStatuses) {
                activeServerDeleteResponse++;
                LOG.debug("Successfully consumed {} statuses.", statusChanges.size());
            } else {
                LOG.debug("Failed or incomplete consumption of {} statuses.", statusChanges.size());
            }
        } else {
            // no new statuses from the other server still counts as a response
            activeServerDeleteResponse++;
            LOG.debug("No incoming statuses to add.");
            // -2 and -4 are the peer's error sequence numbers. They disable both the watermark
            // update and the push.
            long responderSeqNum = statusResponse.getResponderSeqNum();
            // error sequence numbers reported by the peer
            if ((responderSeqNum == -2L)
                    || (responderSeqNum == -4L)) {
                LOG.info("Skipping sync.");
                sync = false;
            }
        }
        if (sync) {
            // Stores the peer's current status-change number as the watermark, with null stored as
            // 0. A successful push below may overwrite it with the value the peer returns
            // afterwards.
            statusChangeSeqNum = statusResponse.getResponderSeqNum();
            statusChangeSeqNum = (statusChangeSeqNum == null) ? 0L : statusChangeSeqNum;
            syncHelper.updateServerStatusChangeSeqNumber(server.getUuid(), statusChangeSeqNum);
            // The push happens only when this server holds status changes beyond the peer's
            // requesterSeqNum. For example, a local maximum of 12 against a peer value of 12 sends
            // nothing.
            long myTotalDeletes = depositConsumerProducer.getMaxStatusChangeSeqNum();
            long whatTheyThinkIHave = statusResponse.getRequesterSeqNum();
            LOG.debug("Status sequence number of this server on {} is {}. Updating to {}.", server.getHostname(),
                    whatTheyThinkIHave, myTotalDeletes);
            if (myTotalDeletes > whatTheyThinkIHave) {
                List<com.wellerix.keytrustee.entity.DeleteStatusChange> toBeDeleted = syncHelper
                        .createDeleteStatusList(whatTheyThinkIHave, depositConsumerProducer);
                List<com.wellerix.keytrustee.entity.DeleteStatusChange> toBeDeletedUnique = new ArrayList<com.wellerix.keytrustee.entity.DeleteStatusChange>();
                List<String> deletedUuids = new ArrayList<String>();
                // remove duplicates in toBeDeleted
                for (com.wellerix.keytrustee.entity.DeleteStatusChange change : toBeDeleted) {
                    // Several changes can refer to the same deposit. Only the first change for
                    // each deposit UUID, in list order, is sent. For example, changes for X, Y, X
                    // become X, Y.
                    String depositUuid = change.getDeposit().getUuid();
                    if (!deletedUuids.contains(depositUuid)) {
                        toBeDeletedUnique.add(change);
                        deletedUuids.add(depositUuid);
                    }
                }
                // Converts entity changes to protocol records. The message carries the local
                // maximum and the peer's value so that the peer can reconcile both counters.
                List<DeleteStatusChange> deleteStatusChanges = EntityToAvro
                        .convertStatusChangeToDeleteStatusChange(toBeDeletedUnique);
                header.setTime(new Date().getTime());
                DeleteStatuses deleteDeposits = new DeleteStatuses(header, deleteStatusChanges, myTotalDeletes,
                        whatTheyThinkIHave, null);
                PutDeleteStatusesResponse response = proxy.putDeleteStatuses(deleteDeposits);

                // TODO: do something about the return code. Right now,
                // warning
                if (response.getError() != null) {
                    // On error the watermark set above stays. On success the peer's returned
                    // number replaces it.
                    LOG.warn("Received error response from [{}]:", server.getUuid());
                    LOG.warn(response.getError().getMessage().toString());
                } else {
                    // update seq num
                    syncHelper.updateServerStatusChangeSeqNumber(server.getUuid(), response.getResponderSeqNum());
                }
            }
        }
        return activeServerDeleteResponse;
    }

    /*
     * The self info may be in the peerServers list too, and we don't talk to
     * ourself.
     *
     * Get the server instance about this server from the database and if the
     * hostname is present in the keyset of the peerServers then remove
     * that.
     */
    private HashMap removeServerSelfFromMap() {
        // listtoTalk is the peerServers map itself, so the self hostname is removed from
        // peerServers too. After the first call this host is no longer in peerServers, and later
        // calls take the warning branch.
        HashMap<String, HashMap> listtoTalk = peerServers;
        Server serverSelf = syncHelper.getSelfServer();
        if (!peerServers.containsKey(serverSelf.getHostname())) {
            LOG.warn(
                    "The self server is not present in the peerServers list before"
                    + "reconciliation. Unexpected.");
        } else {
            LOG.debug("Self server detected at : {}. Will remove it.", serverSelf.getHostname());
            // Removing the self entry keeps updateDeposit and deleteDeposit from sending RPCs to
            // this server.
            listtoTalk.remove(serverSelf.getHostname());
        }
        return listtoTalk;
    }


    /*
     * Make the PutDepositResponse and validate
     *
     * Assert uuid in PutDepositResponse and the uuid in the Deposit are same
     * (since same instance of Deposit will be in the proxy.putDeposit)
     */
    public boolean updateDeposit(String versionName, com.wellerix.keytrustee.entity.Deposit deposit) {
        // The write lock is held across every peer call, so one pushed deposit finishes on all
        // peers before another push under the same lock can start.
        try {
            writeLock.lock();
            int success = 0;
            // The map returned here no longer contains this host. The port lookup below uses
            // peerServers, which holds the same entries.
            HashMap<String, HashMap> listtoTalk = removeServerSelfFromMap();

            // Each peer is tried independently. An IOException for one peer is logged and the loop
            // moves on, so the result depends only on how many peers acknowledged.
            for (Object peerServer : listtoTalk.keySet()) {
                HashMap<String, Object> hostToPortMapFromConfig = peerServers.get(peerServer);
                String hostname = peerServer.toString();
                int peerServerPortInfo = Integer.parseInt(
                        hostToPortMapFromConfig.get("cloudera.hsmkp.message.port").toString());
                LOG.debug("Will attempt to make connection to {} at port number {}.", hostname, peerServerPortInfo);
                try {
                    DepositGroupProtocol proxy = syncHelper.createProxy(hostname, peerServerPortInfo, tlsConfiguration);
                    // The key version is looked up by deposit UUID and combined with the deposit
                    // entity into the protocol message sent to each peer.
                    KeyProvider.KeyVersion keyVersion = depositConsumerProducer.getKeyVersion(deposit.getUuid(), false, false);
                    Deposit sendDeposit = syncHelper.createSendDeposit(deposit, keyVersion);
                    // Trace logging shows the full message. Debug logging shows it with key
                    // content and key bytes redacted. Neither is logged at other levels.
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Outgoing message : {} ", sendDeposit.toString());
                    } else if (LOG.isDebugEnabled()) {
                        LOG.debug("Outgoing message : {} ", redactSendDepositString(sendDeposit.toString()));
                    }
                    Header header = syncHelper.createHeader(hostname);
                    PutDepositRequest putDepositRequest = new PutDepositRequest(header, sendDeposit);
                    PutDepositResponse putDepositResponse = proxy.putDeposit(putDepositRequest);
                    // A peer acknowledges by echoing the deposit UUID in the response id. A null
                    // id or a different UUID counts as a failure for that peer.
                    if ((null != putDepositResponse.getId()) && (putDepositResponse.getId().toString()
                            .equals(sendDeposit.getUuid().toString()))) {
                        success++;
                    } else {
                        LOG.warn("Failed to put deposit with uuid [{}] on [{}] port [{}].", versionName, hostname,
                                peerServerPortInfo);
                    }
                } catch (IOException e) {
                    LOG.warn("Exception while trying to put deposit to [{}] @ [{}].", hostname, peerServerPortInfo);
                    LOG.debug("Root cause: {}", e);
                }
            }
            // With MINIMUM_PERSISTANCE at 1, one acknowledging peer is enough. For example, 1 of 2
            // peers yields true, and 0 of 2 yields false.
            boolean retVal = isSuccess(success);
            return retVal;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Applies both redactions in turn to the text of a deposit message. A null string is returned
     * unchanged.
     */
    private static String redactSendDepositString(String sendDepositString) {
        String retVal = sendDepositString;
        if (null != retVal) {
            retVal = redactContent(retVal);
            retVal = redactBytes(retVal);
        }
        return retVal;
    }

    private static String redactContent(String sendDepositString) {
        String retVal = sendDepositString;
        Pattern p = Pattern.compile("(\\\"content\\\"\\:\\s\\\")(\\S+)(\\\")");

        Matcher m = p.matcher(retVal);
        boolean foundContent = m.find();
        int groupCount = m.groupCount();
        // groupCount is taken from the pattern, which always has 3 groups, so in practice the
        // branch depends only on whether find matched.
        if (foundContent && (groupCount == 3)) {
            int replStartIndex = m.start(2);
            int replEndIndex = m.end(2);
            retVal = retVal.substring(0, replStartIndex) + " CONTENT REDACTED FOR BREVITY (USE TRACE DEBUG TO "
                    + "UNREDACT)" + retVal.substring(replEndIndex);
        } else {
            LOG.debug("Attempt to redact SendDeposit message content for brevity failed. Pattern contains {} groups.",
                    groupCount);
        }
        return retVal;
    }

    private static String redactBytes(String sendDepositString) {
        String retVal = sendDepositString;
        // DOTALL lets group 3 span line breaks. The greedy (.+) extends to the last occurrence of
        // the key class name, so everything between the datafile marker and that name is replaced.
        Pattern p = Pattern.compile(
                "(\\\"bytes\\\"\\:\\s\\\")(nCipher KM datafile)(.+)(com\\.ncipher\\.provider\\.km\\.KMRijndaelKey.*\")",
                Pattern.DOTALL);
        Matcher m = p.matcher(retVal);
        boolean foundContent = m.find();
        int groupCount = m.groupCount();
        // This pattern always has 4 groups, so a missed match is the only way into the else
        // branch. That branch logs at trace level only.
        if (foundContent && (groupCount == 4)) {
            int replStartIndex = m.start(3);
            int replEndIndex = m.end(3);
            retVal = retVal.substring(0, replStartIndex) + " BYTES REDACTED FOR BREVITY (USE TRACE DEBUG TO UNREDACT) "
                    + retVal.substring(replEndIndex);
        } else {
            LOG.trace("Attempt to redact SendDeposit message ncipher bytes for brevity failed. Pattern contains {} "
                    + "groups.", groupCount);
        }
        return retVal;
    }

    /**
     * Also returns true when peerServers is empty. That happens when only this host was configured
     * and removeServerSelfFromMap removed it, so a single-node setup reports success with zero
     * acknowledgements.
     */
    private boolean isSuccess(int success) {
        boolean retVal = false;
        if (peerServers.size() == 0 || success >= MINIMUM_PERSISTANCE) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Joins the deposit group of the given peer, retrying on communication
     * failures. If registration does not succeed the peer is recorded as
     * deactivated.
     *
     * @param hostname
     * @param port
     * @param org
     * @param auth
     * @return True if the registration succeeded.
     * @throws IOException
     */
    public boolean registerWithPeer(String hostname, int port, String org, String auth) throws IOException {
        // Allows up to 3 attempts. An IOException waits 10 seconds before the next attempt. An org
        // mismatch or a false updateFromPeer retries immediately.
        int retry = 0, numOfRetry = 3;
        boolean retVal = false;
        Exception commException = null;
        while ((retry < numOfRetry) && (!retVal)) {
            try {
                // (I) Try to make the connection
                DepositGroupResponse depositGroupResponse = syncHelper.joinGroupWithPeer(hostname, port, org, auth,
                        depositConsumerProducer.getMaxDepositSeqNum(), tlsConfiguration);
                // The join response carries the peer's deposit group and a list of servers. Only
                // the first server is read, and an empty list would throw
                // IndexOutOfBoundsException.
                DepositGroup depositGroupFromPeer = depositGroupResponse.getDepositGroup();
                // only the first server of the response is used
                clouderakp.avro.Server serverFromPeer = depositGroupResponse.getServers().get(0);

                // The peer's group name must equal this server's org. Otherwise nothing is updated
                // and the attempt counts as failed.
                if (org.equals(depositGroupFromPeer.getName().toString())) {
                    LOG.info("Found org [{}] on peer host [{}] and port [{}].", org, hostname, port);
                    retVal = syncHelper.updateFromPeer(hostname, port, org, depositGroupFromPeer, serverFromPeer,
                            depositGroupRuntimeStateListener);
                } else {
                    LOG.warn("Org on host [{}] and port [{}] does not match org [{}] on localhost.", hostname, port,
                            org);
                }
                if (!retVal) {
                    retry++;
                }
            } catch (IOException e) {
                // The retry number logged is the count before this failure, starting at 0. The
                // exception is passed as the last array element so that the logger can print it.
                LOG.warn("Attempting to register with peer. Retry attempt {}/{}",
                        new Object[] { retry, numOfRetry, e });
                retry++;
                try {
                    // An interrupt during the wait is only logged: the loop goes on, and the
                    // thread's interrupt flag is not restored.
                    Thread.sleep(10000);
                } catch (InterruptedException e1) {
                    LOG.warn("Interrupt: ", e1);
                }
                commException = e;
            }
        }
        // Reached only after all 3 attempts fail. The peer is then stored as a deactivated server
        // so that it is not treated as active. The last communication exception, if any, is
        // logged.
        if (retry == numOfRetry && retVal == false) {
            LOG.error("Unable to register with peer [{}] at [{}]:", hostname, port);
            if (null != commException) {
                LOG.error("Communication failure during registration:", commException);
            }
            syncHelper.addDeactivatedServer(hostname, port);
        }
        return retVal;
    }

    /**
     * Ensures the self row exists and carries the current message port. A missing row is created,
     * and a row with another port is updated in place. Every branch returns true.
     */
    public boolean selfRegister(int messagePort) {
        String port = Integer.toString(messagePort);
        boolean selfRegistration = false;
        Server selfServer = syncHelper.getSelfServer();
        if (selfServer != null) {
            // if hostname is same, ports could have changed
            if (selfServer.getPort().equals(port)) {
                selfRegistration = true;
            } else {
                String oldPort = selfServer.getPort();
                LOG.warn(
                        "Self port has changed. This is will be updated. Old value [{}] and new value is [{}].",
                        oldPort, port);
                // Only the port changes. The hostname and UUID are expected to survive the update,
                // which the following asserts check when assertions are enabled.
                selfServer.setPort(port);
                Server updatedServer = syncHelper.updateServer(selfServer);
                assert selfServer.getHostname() == updatedServer.getHostname();
                assert selfServer.getUuid() == updatedServer.getUuid();
                assert updatedServer.getPort() == port;
                selfRegistration = true;
            }
        } else {
            // Used on first start, when no self row exists yet.
            selfServer = syncHelper.addSelfServer(messagePort);
            assert selfServer.getPort().equals(port);
            selfRegistration = true;
        }
        return selfRegistration;
    }

    /**
     * Scans the group's attributes for the keystore-id key and returns its value, or null when it
     * is absent. Keys are compared through toString because the map holds CharSequence keys.
     */
    private String extractKeystoreValue(DepositGroup depositGroupRecord) {
        Map<CharSequence, CharSequence> attributes = depositGroupRecord.getAttributes();
        String thalesKeystoreId = null;
        // Stops at the first matching key. The attribute map is not checked for null.
        for (Map.Entry entry : attributes.entrySet()) {
            Object key = entry.getKey();
            if (key.toString().equals("THALES_KEYSTORE_ID")) {
                thalesKeystoreId = entry.getValue().toString();
                break;
            }
        }
        LOG.debug("The incoming keystore value is [{}]", thalesKeystoreId);
        return thalesKeystoreId;
    }

    /*
     * Sends the delete status change of the named deposit to each peer and
     * checks that every version the peer reports as deleted is one of the
     * given versions.
     */
    public boolean deleteDeposit(String name, List versions, long deleteTimestamp) {
        // The write lock serialises this with updateDeposit, so a delete push and a deposit push
        // under the same lock never interleave.
        try {
            writeLock.lock();

            int success = 0;
            HashMap<String, HashMap> listtoTalk = removeServerSelfFromMap();

            // Each peer is contacted on its configured port. A failure for one peer is logged, and
            // the remaining peers are still tried.
            for (Object peerServer : listtoTalk.keySet()) {
                HashMap<String, Object> hostToPortMapFromConfig = peerServers.get(peerServer);
                String hostname = peerServer.toString();
                int peerServerPortInfo = Integer.parseInt(
                        hostToPortMapFromConfig.get("cloudera.hsmkp.message.port").toString());
                LOG.debug("Will attempt to make connection to [{}] at port number [{}].", hostname, peerServerPortInfo);
                try {
                    DepositGroupProtocol proxy = syncHelper.createProxy(hostname, peerServerPortInfo, tlsConfiguration);
                    LOG.debug("Outgoing delete keyName: {} ", name);
                    // The delete status change for the named deposit is read from the database
                    // once per peer. Every peer receives the same change, stamped with this
                    // server's current maximum status-change number.
                    ClouderaKMSDao clouderaKMSDao = new ClouderaKMSDao(daoManager);
                    com.wellerix.keytrustee.entity.DeleteStatusChange deleteStatusChange
                            = clouderaKMSDao.findDeleteStatusChangeByDepositName(name);
                    DeleteStatusChange sendDeleteStatusChange = EntityToAvro.convert(deleteStatusChange);
                    // Uses the two-argument header with no operation, unlike the SYNC header in
                    // syncAllToPeers.
                    Header header = syncHelper.createHeader(hostname, null);
                    sendDeleteStatusChange.setHeader(header);
                    sendDeleteStatusChange
                            .setStatusChangeSeqNum(depositConsumerProducer.getMaxStatusChangeSeqNum());
                    PutDeleteStatusResponse response = proxy.putDeleteStatus(sendDeleteStatusChange);
                    boolean expectedResult = false;
                    // A response without error is accepted only if every version the peer reports
                    // as deleted is in versions, compared as strings. An empty reported list
                    // counts as accepted.
                    if (response.getError() == null) {
                        LOG.debug("Deleted keyVersions: {}", response.getVersion().toString());
                        expectedResult = true;
                        for (CharSequence version : response.getVersion()) {
                            if (!versions.contains(version.toString())) {
                                expectedResult = false;
                                LOG.warn("Failed to delete deposit with uuid [{}] on [{}] port [{}].", version,
                                        hostname, peerServerPortInfo);
                            }
                        }
                    } else {
                        clouderakp.avro.Error error = response.getError();
                        LOG.warn("Received error result from peer [{}]:", header.getReceiver());
                        LOG.warn(error.getMessage().toString());
                    }
                    if (expectedResult) {
                        // On acceptance the peer's returned status-change number is stored for the
                        // server matching this hostname and port. The next syncDeletes then
                        // requests only changes after it.
                        success++;
                        // Need to record the status change seq
                        syncHelper.updateServerStatusChangeSeqNumber(hostname, peerServerPortInfo,
                                response.getStatusChangeSeqNum());
                    }
                } catch (IOException e) {
                    LOG.warn("Exception while trying to delete deposit on [{}] @ [{}].", hostname, peerServerPortInfo);
                    LOG.debug("Root cause: {}", e);
                }
            }
            boolean retVal = isSuccess(success);
            return retVal;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Runs the same pull-and-push syncDeposits and syncDeletes as bootStrap for every other stored
     * server, with a header marked as a SYNC operation. Response counts are ignored, and per-peer
     * IOExceptions are only logged.
     */
    public void syncAllToPeers() {
        LOG.debug("In syncAllToPeers");
        List<Server> activeServersFromDb = syncHelper.getAllOtherServers();

        for (Server server : activeServersFromDb) {
            String hostname = server.getHostname();
            try {
                Header header = syncHelper.createHeader(hostname, Operation.SYNC);
                syncDeposits(server, header);
                syncDeletes(server, header);
            } catch (IOException e) {
                LOG.error("Unable to sync with peer [{}].", hostname);
                LOG.debug("Root cause: {}", e);
            }
        }
    }

    /**
     * Receives the deposit group attributes and the meta blob taken from a peer. It is passed to
     * updateFromPeer during registerWithPeer. Either method may throw IOException, which aborts
     * that update.
     */
    public interface DepositGroupRuntimeStateListener {
        /** Called with deposit group attributes received from a peer. */
        public void updateDepositGroupAttributes(List<DepositGroupAttribute> attributes) throws IOException;
        public void updateDepositGroupMetaBlob(MetaBlob metaBlob) throws IOException;
    }
}
