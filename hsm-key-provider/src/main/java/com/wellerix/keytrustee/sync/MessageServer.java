/*
 * Serves the deposit-group sync protocol that peer servers call remotely: joining a deposit group,
 * exchanging server details, pulling deposits and delete statuses after a sequence offset, and
 * pushing deposits or deletions. joinGroup first checks that the requester holds the same
 * passphrase by decrypting the encrypted group name it sent. Then, while holding the syncHelper
 * lock, it registers or reactivates the sender and decides whose deposit group both nodes keep.
 * Metastore access goes through a SyncHelper built from the DaoManager, while deposit storage and
 * sequence numbers come from the injected DepositConsumerProducer. Most failures come back as a
 * "FAIL" error record in the response, and the pull methods send SKIP_SYNC or SYNC_ERR in the
 * sequence field when both nodes are running a full sync at once.
 */
package com.wellerix.keytrustee.sync;

import clouderakp.avro.DeleteStatusChange;
import clouderakp.avro.DeleteStatuses;
import clouderakp.avro.DeleteStatusesRequest;
import clouderakp.avro.Deposit;
import clouderakp.avro.DepositGroupProtocol;
import clouderakp.avro.DepositGroupRequest;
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
import clouderakp.avro.UpdateServerRequest;
import clouderakp.avro.UpdateServerResponse;

import com.wellerix.keytrustee.HSMKeyProvider;
import com.wellerix.keytrustee.dao.DaoManager;
import com.wellerix.keytrustee.entity.DepositGroup;
import com.wellerix.keytrustee.entity.Server;
import com.wellerix.keytrustee.util.AvroToEntity;
import com.wellerix.keytrustee.util.DepositGroupUtility;
import com.wellerix.keytrustee.util.EntityToAvro;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.avro.AvroRemoteException;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the MessageServer class that processes
 * requests from other servers.
 */

public class MessageServer implements DepositGroupProtocol {

    /**
     * Maximum number of leading passphrase characters used as the decryption key in joinGroup; for
     * example, a 24-character passphrase is cut to its first 16 characters, while a 12-character
     * one is used whole.
     */
    public static final int CM_GENERATED_PASSWORD_TRUNCATION_LENGTH = 16;

    /**
     * Sentinel that getDeposits and getStatuses send in place of the responder sequence number
     * when a concurrent-sync tie-break goes against this node's pending local read.
     */
    public static final long SKIP_SYNC = -2;

    /**
     * Sentinel sent in place of the responder sequence number when the sender reports the same
     * UUID as this node during a concurrent full sync.
     */
    public static final long SYNC_ERR = -4;

    private String org;

    /**
     * Deposit-group passphrase; only its first CM_GENERATED_PASSWORD_TRUNCATION_LENGTH characters
     * are used to decrypt the group name in join requests.
     */
    private String key;

    /**
     * Persistence layer for deposits and status changes; joinGroup and putDeposit check it for
     * null and answer with a configuration error, while the other handlers call it directly.
     */
    private DepositConsumerProducer depositConsumerProducer;

    /**
     * Besides giving access to the metastore, this object is the monitor that serializes joinGroup
     * and updateServer, so their reads and rewrites of group and server rows do not interleave.
     */
    private final SyncHelper syncHelper;

    /**
     * Handed to SyncHelper whenever the local deposit group is replaced by a peer's, so runtime
     * state can follow the change.
     */
    private PeerHelper.DepositGroupRuntimeStateListener depositGroupRuntimeStateListener;

    private static final Logger LOG = LoggerFactory.getLogger(
            MessageServer.class);

    /**
     * Instantiate a MessageServer.
     * @param org Organization name
     * @param key Deposit group passphrase
     * @param daoManager A Dao Manager
     * @param depositGroupRuntimeStateListener A listener to change the runtime deposit group state.
     * @param depositConsumerProducer The thing consuming and producing deposits.
     */
    public MessageServer(String org, String key, DaoManager daoManager,
            PeerHelper.DepositGroupRuntimeStateListener depositGroupRuntimeStateListener,
            DepositConsumerProducer depositConsumerProducer) {
        this.key = key;
        // A single SyncHelper is built per server, so every handler shares the same DAO-backed
        // helper and the same lock object.
        this.syncHelper = new SyncHelper(daoManager);
        this.depositConsumerProducer = depositConsumerProducer;
        this.org = org;
        this.depositGroupRuntimeStateListener = depositGroupRuntimeStateListener;
    }

    /**
     * Handles a peer's join: it proves the shared passphrase, registers the sender, and picks the
     * deposit group both nodes keep, based on which side holds deposits and on group creation
     * time.
     */
    @Override
    public DepositGroupResponse joinGroup(DepositGroupRequest joinRequest) throws AvroRemoteException {
        DepositGroupResponse depositGroupResponse = new DepositGroupResponse();
        CharSequence depositGroupName = joinRequest.getName();
        // The requester sends the group name both in plain form and encrypted with the passphrase;
        // decrypting it here and matching it against the plain name shows that both sides use the
        // same passphrase.
        String encryptedDepositGroupName = joinRequest.getEncryptedName().toString();

        // Only the leading characters of the key are used for decryption
        String smallKey = key;
        // For example, with a 20-character key, smallKey holds characters 0 through 15; keys of 16
        // characters or fewer are used unchanged.
        if (key.length() > CM_GENERATED_PASSWORD_TRUNCATION_LENGTH) {
            smallKey = key.substring(0, CM_GENERATED_PASSWORD_TRUNCATION_LENGTH);
        }

        String decryptedDepositGroupName = null;
        String decryptionErrorMessage = "Decryption failure. " +
                "Deposit group password on receiver may differ from the deposit group password on requester.";
        try {
            // Both exception types produce the same message, because either one means the
            // ciphertext cannot be read with this node's key.
            decryptedDepositGroupName = DepositGroupUtility.decryptString(encryptedDepositGroupName, smallKey);
        } catch (GeneralSecurityException e) {
            depositGroupResponse = getDepositGroupErrorResponse(decryptionErrorMessage, e);
        } catch (UnsupportedEncodingException e) {
            depositGroupResponse = getDepositGroupErrorResponse(decryptionErrorMessage, e);
        }
        // The null check also catches a decryption that returns nothing without throwing; in that
        // case no error has been set, and the response goes back with neither an error nor a
        // group.
        if (decryptedDepositGroupName == null || depositGroupResponse.getError() != null) {
            StringBuilder sb = new StringBuilder(decryptionErrorMessage);
            sb.append("Returning empty deposit group response.");
            LOG.error(sb.toString());
            return depositGroupResponse;
        } else if (!decryptedDepositGroupName.equals(depositGroupName.toString())) {
            String errorMessage = MessageFormat.format(
                    "Deposit group name [{0}] in request does not match encrypted deposit group name in request.", depositGroupName);
            LOG.error(errorMessage +  " Returning empty deposit group response.");
            depositGroupResponse = getDepositGroupErrorResponse(errorMessage, null);
            return depositGroupResponse;
        }

        LOG.info("Decryption was successful.");

        // Everything after the passphrase check runs under the syncHelper lock, so two joins, or a
        // join and an updateServer, cannot read and rewrite the deposit group and server rows at
        // the same time.
        synchronized (syncHelper) {

            // The group is looked up by the decrypted name; if it is absent, this node has nothing
            // to offer, and the else branch returns an error.
            DepositGroup depositGroupFromDb = syncHelper.getDepositGroupInfo(decryptedDepositGroupName);
            if (null != depositGroupFromDb) {

                /* Get deposit group from database */
                clouderakp.avro.DepositGroup depositGroupRecord =
                        syncHelper.getDepositGroupMessage(depositGroupFromDb, decryptedDepositGroupName);
                // The default answer is this node's own group; the deposit-count branches below
                // may replace it with the peer's group or with an error response.
                depositGroupResponse.setDepositGroup(depositGroupRecord);

                /* Get server from database */
                Server selfServerFromDb = syncHelper.getSelfServer();
                // Without a self-server row, the node cannot describe itself to the requester, so
                // the join fails with an error response.
                if (selfServerFromDb == null) {
                    /* Bad Configuration; Abort. */
                    String nullSelfServerErrorMessage = "There is no self server in metastore. " +
                            "Registration cannot continue.";
                    LOG.error(nullSelfServerErrorMessage);
                    depositGroupResponse = getDepositGroupErrorResponse(nullSelfServerErrorMessage, null);
                    return depositGroupResponse;
                }

                // The reply lists only this node, converting entity fields into the Avro record,
                // with the create time given as epoch milliseconds.
                clouderakp.avro.Server serverRecord = new clouderakp.avro.Server(
                        selfServerFromDb.getUuid(),
                        selfServerFromDb.getCreateTime().getTime(),
                        EntityToAvro.convert(selfServerFromDb.getState()),
                        selfServerFromDb.getHostname(),
                        selfServerFromDb.getPort());
                List<clouderakp.avro.Server> serverRecords = new ArrayList<clouderakp.avro.Server>();
                serverRecords.add(serverRecord);
                depositGroupResponse.setServers(serverRecords);

                /* Register the sender if it is not yet known; reactivate it if it is an inactive peer. */
                Header header = joinRequest.getHeader();
                clouderakp.avro.Server sender = header.getSender();
                String uuid = sender.getUuid().toString();
                CharSequence senderHostnameChar = sender.getHostname();
                // The sender's hostname may be absent; an empty string lets it still be stored and
                // logged.
                String senderHostname = (senderHostnameChar == null) ? "" : senderHostnameChar.toString();
                String senderPort = sender.getPort().toString();
                LOG.info(
                    "Join Request for [{}] came from server with hostname [{}] and port [{}].",
                    uuid, senderHostname, senderPort);
                // A sender UUID not yet in the metastore is inserted as a new server, and a known
                // one is kept and possibly reactivated.
                Server senderServerfromDb = syncHelper.getServer(uuid);
                if (senderServerfromDb == null) {
                    LOG.info("Adding server with hostname [{}] and port [{}] into database.",
                            senderHostname, senderPort);
                    Server senderServer = syncHelper.addServer(uuid, senderHostname, senderPort);
                    // Checked only when assertions are enabled; confirms that the stored row
                    // carries the UUID taken from the request header.
                    assert senderServer.getUuid().toString().equals(uuid);
                } else {
                    /* Server already exists; so, let it complete federate, if it can. */
                    if (senderServerfromDb.isSelf()) {
                        LOG.info("Recognized self on hostname [{}] and port [{}]. Continuing.", senderHostname, senderPort);
                    } else {
                        LOG.info("Recognized existing peer on hostname [{}] and port [{}]. Continuing.", senderHostname,
                                senderPort);
                        if (!senderServerfromDb.isActive()) {
                            LOG.info("Existing peer is inactive. Attempting activation.");
                            syncHelper.activateServer(senderServerfromDb);
                        }
                    }
                }

                /* Check for exceptional conditions */
                Long peerDepositCount = joinRequest.getRequesterDepositCount();
                Long selfDepositCount = 0L;

                if (null == depositConsumerProducer) {
                    String nullDepositConsumerErrorMessage = "This message server has no deposit consumer.";
                    LOG.error(nullDepositConsumerErrorMessage);
                    depositGroupResponse = getDepositGroupErrorResponse(nullDepositConsumerErrorMessage, null);
                    return depositGroupResponse;

                } else {
                    // This node's highest deposit sequence number is compared with zero to decide
                    // whether it already holds deposits.
                    selfDepositCount = depositConsumerProducer.getMaxDepositSeqNum();
                }

                // For example, a peer reporting 5 and this node reporting 3 are refused, because
                // the two sets of deposits cannot be combined into one group.
                if ((peerDepositCount != 0) && (selfDepositCount != 0)) {
                    // Both peer & self already hold deposits; they cannot be federated
                    StringBuilder sb = new StringBuilder();
                    sb.append("Node on hostname [")
                            .append(senderHostname)
                            .append("] and port [")
                            .append(senderPort)
                            .append("] cannot be federated with this node. Both nodes contain ")
                            .append("existing deposits. Only one of n nodes being ")
                            .append("federated can contain existing deposits.");
                    LOG.error(sb.toString());
                    depositGroupResponse = getDepositGroupErrorResponse(sb.toString(), null);
                    return depositGroupResponse;
                }

                // The peer has deposits and this node has none, so this node's metastore group is
                // overwritten with the peer's group and the peer's record is echoed back, leaving
                // both sides with the same group.
                if ((selfDepositCount == 0) && (peerDepositCount != 0)) {
                    // Join request containing deposits from virgin seeker; update DB with deposit group from peer
                    LOG.info("Updating deposit group from peer [{}] with [{}] deposits.", senderHostname, peerDepositCount);

                    clouderakp.avro.DepositGroup depositGroupFromPeer = joinRequest.getDepositGroup();
                    try {
                        syncHelper.updateDepositGroupInDbFromPeer(depositGroupFromPeer, depositGroupRuntimeStateListener);
                        depositGroupResponse.setDepositGroup(depositGroupFromPeer);
                    } catch (IOException e) {
                        String writeFailure = MessageFormat.format(
                                "Could not update deposit group in metastore from peer with {0, number, integer}.", peerDepositCount);
                        LOG.error(writeFailure, e);
                        depositGroupResponse = getDepositGroupErrorResponse(writeFailure, e);
                    }
                    // The method returns here even on failure; in that case the error response
                    // carries no deposit group or servers.
                    return depositGroupResponse;
                }

                if ((peerDepositCount == 0) && (selfDepositCount == 0)) {
                    // Join request from virgin seeker and this node is also virgin; use the older deposit group
                    clouderakp.avro.DepositGroup depositGroupFromPeer = joinRequest.getDepositGroup();
                    // Creation times are compared as epoch milliseconds. For example, local 2000
                    // and peer 1500 means the local group is newer, so the peer's group is
                    // adopted; local 1500 and peer 2000 keeps the local group and sends it back.
                    if (depositGroupFromDb.getCreateTime().after(new Date(depositGroupFromPeer.getCreatetime()))) {
                        // Use deposit group from peer (created earlier)
                        LOG.info("Updating deposit group from peer [{}] with zero deposits.", senderHostname);
                        try {
                            syncHelper.updateDepositGroupInDbFromPeer(depositGroupFromPeer, depositGroupRuntimeStateListener);
                            depositGroupResponse.setDepositGroup(depositGroupFromPeer);
                        } catch (IOException e) {
                            String writeFailure =
                                    "Could not update deposit group in metastore from peer with zero deposits.";
                            LOG.error(writeFailure, e);
                            depositGroupResponse = getDepositGroupErrorResponse(writeFailure, e);
                        }
                    } else {
                        // Equal creation times are accepted only when the sender is this node
                        // itself. Between distinct nodes, including a sender added just above
                        // (whose earlier lookup was null), the tie cannot be broken, so the method
                        // throws instead of returning an error record.
                        if (depositGroupFromDb.getCreateTime().equals(new Date(depositGroupFromPeer.getCreatetime()))
                                && (senderServerfromDb == null || !senderServerfromDb.isSelf())) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Unexpected : DepositGroups were created at the exact ")
                                    .append("same time on different nodes");
                            LOG.warn(sb.toString());
                            throw new AvroRemoteException(sb.toString());
                        }
                        LOG.info("Using this machine's depositGroup and sending to peer [{}].", senderHostname);
                    }
                    return depositGroupResponse;
                }

            } else {

                /* Could not find a deposit group to send back, because deposit group not in DB */
                String nullDepositGroup =
                        "Found no deposit group in metastore. Returning empty deposit group response.";
                LOG.debug(nullDepositGroup);
                depositGroupResponse = getDepositGroupErrorResponse(nullDepositGroup, null);
                return depositGroupResponse;
            }
        }
        // Reached when this node has deposits and the peer has none: the peer receives this node's
        // group and self-server record unchanged.
        return depositGroupResponse;
    }

    /**
     * Refreshes a stored server's hostname from a peer's report and returns the stored record, but
     * only for a deposit group this node knows.
     */
    @Override
    public UpdateServerResponse updateServer(UpdateServerRequest serverUpdate)
            throws AvroRemoteException {

        UpdateServerResponse updateServerResponse = new UpdateServerResponse();
        List<clouderakp.avro.Server> responseServers = new ArrayList<clouderakp.avro.Server>();

        Header incomingHeader = serverUpdate.getHeader();
        String incomingDepositGroupName = serverUpdate.getDepositGroup().getName().toString();

        synchronized (syncHelper) {
            // The group is looked up by the name sent in the request; an unknown name yields a
            // "FAIL" error with an empty server list.
            DepositGroup depositGroupFromDb = syncHelper.getDepositGroupInfo(incomingDepositGroupName);
        if (depositGroupFromDb != null) {
            updateServerResponse.setDepositGroup(syncHelper.getDepositGroupMessage(depositGroupFromDb,
                    depositGroupFromDb.getName()));
            clouderakp.avro.Server incomingServer = serverUpdate.getServer();
            LOG.info("Updating server information for server [{}] " +
                            "with information received from [{}]",
                    incomingServer.getUuid(),
                    incomingHeader.getSender().getHostname());
            String incomingUuid = serverUpdate.getServer().getUuid().toString();

            if (incomingUuid != null) {
                // Only servers already in the metastore are handled; an unknown UUID adds nothing,
                // and the returned server list stays empty.
                Server existingServer = syncHelper.getServer(incomingUuid);
                if (existingServer != null) {
                    LOG.debug("Found server entry that may need updating.");
                    // Check if hostname requires update
                    String existingHostname = existingServer.getHostname();
                    String incomingHostname = incomingServer.getHostname().toString();
                    // Because && binds tighter than ||, the hostname is replaced when the stored
                    // one is null, or when it is empty and differs from the incoming one; for
                    // example, a stored "" with incoming "hostA" is updated, while a stored
                    // "hostB" is left as is.
                    if (existingHostname == null || (existingHostname.equals("")) &&
                            !existingHostname.equals(incomingHostname)) {
                        LOG.info("Updating hostname for server [{}] from [{}] to [{}]",
                                existingServer.getUuid(),
                                existingHostname,
                                incomingHostname);
                        existingServer.setHostname(incomingServer.getHostname().toString());
                        // The changed entity is written back through SyncHelper while the lock is
                        // still held.
                        syncHelper.updateServer(existingServer);
                    } else {
                        LOG.debug("Hostname [{}] for [{}] already matches information received from [{}]",
                                existingHostname,
                                incomingServer.getUuid(),
                                incomingHostname);
                    }
                    // Always return server information in UpdateServerResponse, even if update is not necessary
                    responseServers.add(EntityToAvro.convert(existingServer));
                }
            }

        } else {
            String errorMessage = MessageFormat.format("Deposit group name [{0}] in request does not exist on this server.",
                    incomingDepositGroupName);
            clouderakp.avro.Error updateServerError = new clouderakp.avro.Error();
            updateServerError.setCode("FAIL");
            updateServerError.setMessage(errorMessage);
            updateServerError.setTime(System.currentTimeMillis());
            updateServerResponse.setError(updateServerError);
        }
        // Set in both branches under the lock, so the response always carries a server list,
        // possibly empty.
        updateServerResponse.setServers(responseServers);
        }

        return updateServerResponse;
    }

    /**
     * Builds a fresh response whose only content is the error, so any deposit group or servers set
     * on the earlier response object are dropped.
     */
    private DepositGroupResponse getDepositGroupErrorResponse(String message, Exception e) {
        DepositGroupResponse depositGroupResponse = new DepositGroupResponse();
        return getDepositGroupErrorResponse(message, e, depositGroupResponse);
    }

    /**
     * Fills a "FAIL" error record on the given response; the exception class and message are added
     * only when an exception is passed, and the time is the current epoch milliseconds.
     */
    private DepositGroupResponse getDepositGroupErrorResponse(String message, Exception e,
                                                              DepositGroupResponse depositGroupResponse) {
        clouderakp.avro.Error joinGroupError = new clouderakp.avro.Error();
        joinGroupError.setCode("FAIL");
        joinGroupError.setMessage(message);
        if (e != null) {
            joinGroupError.setJavaExceptionClass(e.getClass().getCanonicalName());
            joinGroupError.setJavaExceptionMessage(e.getMessage());
        }
        joinGroupError.setTime(System.currentTimeMillis());
        depositGroupResponse.setError(joinGroupError);
        return depositGroupResponse;
    }

    /**
     * Returns this node's deposits with sequence numbers after the requester's offset, together
     * with this node's max deposit sequence number and the sequence number stored here for the
     * requester.
     */
    @Override
    public Deposits getDeposits(DepositsRequest depositsrequest)
            throws AvroRemoteException {
        Header header = depositsrequest.getHeader();
        Long incomingSeqNum = depositsrequest.getSeqOffset();
        boolean read = true;
        Long seqNum = null;
        List<Deposit> responseList = new ArrayList<Deposit>();

        // When this node has a full sync pending and the request is itself part of a sync, only
        // one side proceeds, and a case-insensitive UUID comparison breaks the tie. For example,
        // sender "b1" against self "a9" is positive, so no deposits are read and SKIP_SYNC is
        // sent; sender "a9" against self "b1" is served normally.
        if ((depositConsumerProducer.isSyncAllPending()) &&
                (header.getContext().equals(Operation.SYNC))) {
            String senderUuid = header.getSender().getUuid().toString();
            String senderHostname = header.getSender().getHostname().toString();
            String selfUuid = syncHelper.getSelfServer().getUuid().toString();
            LOG.info("Get deposits request during remote sync from [{}] on [{}] received " +
                            "while local sync is pending.", senderUuid, senderHostname);
            int senderValue = senderUuid.compareToIgnoreCase(selfUuid);

            if (senderValue > 0) {
                LOG.info("Pending local getDeposits operation will be skipped. Remote operation must sync.");
                read = false;
                seqNum = SKIP_SYNC;
            } else if (senderValue < 0) {
                LOG.info("Expect remote getDeposits operation to be skipped. Local operation will sync.");
            } else if (senderValue == 0) {
                LOG.error("Unexpected. Local and remote servers have same UUID. " +
                        "Skipping getDeposits operation and sync.");
                read = false;
                seqNum = SYNC_ERR;
            }
        }

        if (read) {
            try {
                // An IOException is rethrown as an AvroRemoteException, so the caller sees a
                // remote failure rather than an error record.
                responseList = syncHelper.createDepositList(incomingSeqNum, depositConsumerProducer);
            } catch (IOException e) {
                throw new AvroRemoteException(e);
            }
            seqNum = depositConsumerProducer.getMaxDepositSeqNum();
            // A null maximum means this node holds no deposits, and it is reported as 0.
            seqNum = (seqNum == null) ? 0 : seqNum;
            LOG.debug("Max deposit seqNumber is {}.", seqNum);
        }

        String incomingServerName = "";
        long seqNumOfSender = 0;
        // Without a header, the sender's stored sequence number stays 0 and the reply header is
        // addressed to an empty hostname.
        if (header != null) {
            clouderakp.avro.Server incomingServer = header.getSender();
            seqNumOfSender = syncHelper.getServerDepositSeqNum(incomingServer.getUuid().toString());
            incomingServerName = incomingServer.getHostname().toString();
        }

        LOG.info("Sending response from getDeposits of size {}.", responseList.size());
        // A new reply header addressed to the sender's hostname replaces the request header.
        header = syncHelper.createHeader(incomingServerName);
        // Carries the reply header, the deposit list (empty when the read was skipped), the
        // requester's sequence number as recorded here, and this node's maximum or a sentinel.
        Deposits depositResponse = new Deposits(header, responseList,
                seqNumOfSender, seqNum, null);

        return depositResponse;
    }

    /**
     * Mirrors getDeposits for delete status changes: it lists changes after the requester's offset
     * and reports this node's max status sequence number and the requester's stored one.
     */
    @Override
    public DeleteStatuses getStatuses(DeleteStatusesRequest statusRequest)
            throws AvroRemoteException {

        Header header = statusRequest.getHeader();
        Long incomingSeqNum = statusRequest.getSeqOffset();
        boolean read = true;
        Long seqNum = null;
        List<DeleteStatusChange> statusList = new ArrayList<DeleteStatusChange>();

        // Uses the same UUID tie-break as getDeposits, so a sender whose UUID sorts higher gets
        // SKIP_SYNC and an empty list.
        if ((depositConsumerProducer.isSyncAllPending()) &&
                (header.getContext().equals(Operation.SYNC))) {
            String senderUuid = header.getSender().getUuid().toString();
            String senderHostname = header.getSender().getHostname().toString();
            String selfUuid = syncHelper.getSelfServer().getUuid().toString();
            LOG.info("Get statuses request during remote sync from [{}] on [{}] received " +
                            "while local sync is pending.", senderUuid, senderHostname);
            int senderValue = senderUuid.compareToIgnoreCase(selfUuid);

            if (senderValue > 0) {
                LOG.info("Pending local getStatuses operation will be skipped. Remote operation must sync.");
                read = false;
                seqNum = SKIP_SYNC;
            } else if (senderValue < 0) {
                LOG.info("Expect remote getStatuses operation to be skipped. Local operation will sync.");
            } else if (senderValue == 0) {
                LOG.error("Unexpected. Local and remote servers have same UUID. " +
                        "Skipping getStatuses operation and sync.");
                read = false;
                seqNum = SYNC_ERR;
            }
        }

        if (read) {
            // Unlike the deposit read, this call declares no IOException, so there is no wrapping
            // into AvroRemoteException.
            statusList = syncHelper.createDeleteStatusChangeList(incomingSeqNum, depositConsumerProducer);
            seqNum = depositConsumerProducer.getMaxStatusChangeSeqNum();
            // A null maximum status sequence number is reported as 0.
            seqNum = (seqNum == null) ? 0 : seqNum;
            LOG.debug("Max status seqNumber is {}.", seqNum);
        }

        String incomingServerName = "";
        long seqNumOfSender = 0;
        if (header != null) {
            clouderakp.avro.Server incomingServer = header.getSender();
            incomingServerName = incomingServer.getHostname().toString();
            // The requester's status-change sequence number, as recorded here, is read from its
            // own counter, separate from its deposit sequence number.
            seqNumOfSender = syncHelper.getStatusChangeSeqNum(incomingServer.getUuid().toString());
            LOG.debug("Status Sequence Number of peer is{}", seqNumOfSender);
        }

        LOG.info("Sending response from getStatuses of size {}.", statusList.size());
        header = syncHelper.createHeader(incomingServerName);
        DeleteStatuses response = new DeleteStatuses(header, statusList, seqNumOfSender, seqNum, null);

        return response;
    }

    /**
     * Applies a peer's batch of delete status changes and, on success, records how far that peer's
     * status sequence has been consumed.
     */
    @Override
    public PutDeleteStatusesResponse putDeleteStatuses(DeleteStatuses deleteDeposits)
            throws AvroRemoteException {

        List<DeleteStatusChange> statusChanges = deleteDeposits.getStatuses();
        // Checked only when assertions are enabled; otherwise an empty list is passed straight to
        // consumeDeleteStatusChanges.
        assert statusChanges.size() > 0;
        LOG.debug("Inside delete deposits.");
        String senderUUID = deleteDeposits.getHeader().getSender().getUuid().toString();
        Long senderStatusSeqNum = deleteDeposits.getRequesterSeqNum();
        PutDeleteStatusesResponse response = new PutDeleteStatusesResponse();

        boolean consumeDeletes = false;
        try {
            consumeDeletes = syncHelper.consumeDeleteStatusChanges(statusChanges, depositConsumerProducer);
        } catch (IOException e) {
            // The helper sets the error on the same response object, so the error still reaches
            // the caller even though the return value is not assigned.
            getPutDeleteStatusesErrorResponse("Consumption of delete statuses from [" +
                            deleteDeposits.getHeader().getSender().getHostname() + "] failed."
                    , e, response);
        }

        if (consumeDeletes) {
            // Recorded only once consumed, so failed deletes are asked for again.
            syncHelper.updateServerStatusChangeSeqNumber(senderUUID, senderStatusSeqNum);
            // The responder sequence number is set only after a successful consume; a failed or
            // false consume returns a response with no sequence number.
            long seqNum = depositConsumerProducer.getMaxStatusChangeSeqNum();
            response.setResponderSeqNum(seqNum);

        }
        return response;
    }

    /**
     * Same error-record layout as the other builders, but it writes onto the given delete-statuses
     * response.
     */
    private PutDeleteStatusesResponse getPutDeleteStatusesErrorResponse(String message, Exception e,
                                                              PutDeleteStatusesResponse putDeleteStatusesResponse) {
        clouderakp.avro.Error putDeleteStatusError = new clouderakp.avro.Error();
        putDeleteStatusError.setCode("FAIL");
        putDeleteStatusError.setMessage(message);
        if (e != null) {
            putDeleteStatusError.setJavaExceptionClass(e.getClass().getCanonicalName());
            putDeleteStatusError.setJavaExceptionMessage(e.getMessage());
        }
        putDeleteStatusError.setTime(System.currentTimeMillis());
        putDeleteStatusesResponse.setError(putDeleteStatusError);
        return putDeleteStatusesResponse;
    }
    
    /**
     * Stores a single deposit pushed by a peer unless its UUID is already known, and replies with
     * the UUID it is held under and this node's max deposit sequence number.
     */
    @Override
    public PutDepositResponse putDeposit(PutDepositRequest putDepositRequest)
            throws AvroRemoteException {

        Deposit deposit = putDepositRequest.getDeposit();
        Header header = putDepositRequest.getHeader();
        LOG.debug("Incoming message from {}.", header.getSender());
        PutDepositResponse depositResponse = new PutDepositResponse();

        com.wellerix.keytrustee.entity.Deposit newDeposit =
                AvroToEntity.convert(deposit);

        String sourceUuid = newDeposit.getUuid();
        String targetUuid = null;

        try {
            if (null == depositConsumerProducer) {
                String error = "This message server has no deposit consumer.";
                LOG.error(error);
                String putDepositErrorMessage = "Responder has a configuration error (there is no deposit consumer). " +
                        "Registration cannot continue.";
                depositResponse = getPutDepositErrorResponse(putDepositErrorMessage, null, depositResponse);
                return depositResponse;
            } else {
                // A null result from getDepositUUID means the deposit is unknown here; a deposit
                // already known is not consumed again, and its local UUID is returned instead.
                targetUuid = depositConsumerProducer.getDepositUUID(newDeposit.getUuid());
                if (targetUuid == null) {
                    /* Deposit is not known locally; consume it. */
                    LOG.info("[{}] is a new deposit. Will consume it.", newDeposit.getUuid().toString());
                    targetUuid = depositConsumerProducer.consumeDeposit(newDeposit);
                }
                depositResponse.setId(targetUuid);
                // The id and sequence number are set whether the deposit was new or already
                // present.
                depositResponse.setSeqNum(depositConsumerProducer.getMaxDepositSeqNum());
            }

            // A UUID that differs from the one sent means the deposit is not held under the
            // sender's identity; the error is added to the same response, so the id and sequence
            // number already set remain.
            if (!sourceUuid.equals(targetUuid)) {
                String consumptionError = MessageFormat.format("Attempt to consume deposit from [{0}] " +
                        "failed. Received deposit uuid [{1}] doesn''t match sent deposit uuid [{2}].",
                        header.getSender(), sourceUuid, targetUuid);
                LOG.error(consumptionError);
                depositResponse = getPutDepositErrorResponse(consumptionError, null, depositResponse);
            }
        } catch (IOException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Attempt to consume deposit failed from [")
                    .append(header.getSender())
                    .append("] failed.")
                    .append(e);
            LOG.error(sb.toString());
            depositResponse = getPutDepositErrorResponse(sb.toString(), e, depositResponse);
        }
        return depositResponse;
    }

    /**
     * Same error-record layout, applied to the given single-deposit response.
     */
    private PutDepositResponse getPutDepositErrorResponse(String message, Exception e,
                                                              PutDepositResponse putDepositResponse) {
        clouderakp.avro.Error putDepositError = new clouderakp.avro.Error();
        putDepositError.setCode("FAIL");
        putDepositError.setMessage(message);
        if (e != null) {
            putDepositError.setJavaExceptionClass(e.getClass().getCanonicalName());
            putDepositError.setJavaExceptionMessage(e.getMessage());
        }
        putDepositError.setTime(System.currentTimeMillis());
        putDepositResponse.setError(putDepositError);
        return putDepositResponse;
    }

    /**
     * Bulk counterpart of putDeposit: SyncHelper consumes the whole batch, and this node's max
     * deposit sequence number is returned only if that succeeds.
     */
    @Override
    public PutDepositsResponse putDeposits(Deposits deposits)
            throws AvroRemoteException {

        List<Deposit> incomingDeposits = deposits.getDeposits();
        // Checked only when assertions are enabled; otherwise an empty batch goes to
        // consumeDeposits.
        assert incomingDeposits.size() > 0;
        LOG.debug("Inside put deposits.");
        boolean consumeDeposits = false;
        PutDepositsResponse putDepositsResponse = new PutDepositsResponse();
        try {
            consumeDeposits = syncHelper.consumeDeposits(deposits, depositConsumerProducer);
        } catch (IOException e) {
            // The error is written onto putDepositsResponse itself, which is what the method
            // returns.
            getPutDepositsErrorResponse("putDeposits call to consumeDeposits failed.", e, putDepositsResponse);
        }

        if (consumeDeposits) {
            long seqNum = depositConsumerProducer.getMaxDepositSeqNum();
            putDepositsResponse.setResponderSeqNum(seqNum);
        }

        return putDepositsResponse;
    }

    /**
     * Same error-record layout, applied to the bulk-deposit response.
     */
    private PutDepositsResponse getPutDepositsErrorResponse(String message, Exception e,
                                                          PutDepositsResponse putDepositsResponse) {
        clouderakp.avro.Error putDepositError = new clouderakp.avro.Error();
        putDepositError.setCode("FAIL");
        putDepositError.setMessage(message);
        if (e != null) {
            putDepositError.setJavaExceptionClass(e.getClass().getCanonicalName());
            putDepositError.setJavaExceptionMessage(e.getMessage());
        }
        putDepositError.setTime(System.currentTimeMillis());
        putDepositsResponse.setError(putDepositError);
        return putDepositsResponse;
    }

    /**
     * Deletes a key by name and original creation time at a peer's request, records the sender's
     * status sequence number, and returns the deleted versions.
     */
    @Override
    public PutDeleteStatusResponse putDeleteStatus(DeleteStatusChange deleteStatusChange)
            throws AvroRemoteException {
        List<String> versions = new ArrayList<String>();
        List<CharSequence> retVersions = new ArrayList<CharSequence>();
        String keyName = deleteStatusChange.getDeposit().getName().toString();
        PutDeleteStatusResponse deleteResponse = new PutDeleteStatusResponse();

        try {
            // The key is matched on its original creation time as well as its name, as sent in the
            // status change.
            versions = depositConsumerProducer.deleteDeposit(keyName,
                    deleteStatusChange.getOriginalCreationTime());
        } catch (IOException e) {
            LOG.debug("Attempt to delete deposit failed.", e);
            clouderakp.avro.Error deleteError = new clouderakp.avro.Error();
            deleteError.setCode("FAIL");
            deleteError.setMessage("Attempt to delete deposit failed.");
            deleteError.setJavaExceptionClass(e.getClass().getCanonicalName());
            deleteError.setJavaExceptionMessage(e.getMessage());
            deleteResponse.setError(deleteError);
            return deleteResponse;
        }

        // A null result means nothing was deleted, because the key is absent or already deleted;
        // an empty list is still treated as success.
        if (versions != null) {
            for (String version : versions) {
                retVersions.add(version);
            }
            LOG.debug("Deleted key with name: {}. Versions: {}.", keyName, versions);
            // The sender's status sequence number advances only after a successful delete, so a
            // failed delete leaves its position unchanged.
            syncHelper.updateServerStatusChangeSeqNumber(deleteStatusChange.getHeader().
                    getSender().getUuid().toString(), deleteStatusChange.getStatusChangeSeqNum());
            deleteResponse.setVersion(retVersions);
            deleteResponse.setStatusChangeSeqNum(depositConsumerProducer.getMaxStatusChangeSeqNum());
        } else {
            String errMsg = "Received request to delete key with name [{" + keyName + "}] from peer [{" +
                    deleteStatusChange.getHeader().getSender().getHostname() +
                    "}]. This key either does not exist or is already deleted.";
            LOG.debug(errMsg);
            clouderakp.avro.Error deleteError = new clouderakp.avro.Error();
            deleteError.setCode("FAIL");
            deleteError.setMessage(errMsg);
            deleteResponse.setError(deleteError);
        }

        return deleteResponse;
    }

    /**
     * Interface to integrate with a Deposit Persistence Layer.
     */
    public interface DepositConsumerProducer {

        /**
         * Stores a deposit and returns the UUID it is kept under; putDeposit compares that UUID
         * with the one the peer sent.
         */
        String consumeDeposit(com.wellerix.keytrustee.entity.Deposit deposit) throws IOException;

        /**
         * Returns the deleted versions, or null when nothing matched, which putDeleteStatus
         * reports as an error.
         */
        List<String> deleteDeposit(String keyName, long putDepositCreateTime) throws IOException;

        HSMKeyProvider.SecretKeyVersion getKeyVersion(String name, boolean expand, boolean forceExpand)
                throws IOException;

        com.wellerix.keytrustee.entity.Deposit findActiveDepositByVersion(String version);

        /**
         * getDeposits treats a null result as 0, and joinGroup compares the result with 0 to
         * decide whether this node holds deposits.
         */
        Long getMaxDepositSeqNum();

        /**
         * True while this node has a full sync outstanding; getDeposits and getStatuses then apply
         * the UUID tie-break against a syncing peer.
         */
        boolean isSyncAllPending();

        List<com.wellerix.keytrustee.entity.Deposit> findDepositSeqNumGreaterThan(Long seqNum);

        List<KeyProvider.KeyVersion> getKeyVersionsWithSeqNumGreaterThan(Long seqNum);

        List<com.wellerix.keytrustee.entity.DeleteStatusChange> getDeletedDepositUUIDsGreaterThanSeqNum(Long seqNum);

        long handleDeleteDeposit(List<com.wellerix.keytrustee.entity.DeleteStatusChange> deleteDeposits)
            throws IOException;

        /**
         * getStatuses treats a null result as 0 when reporting this node's status sequence.
         */
        Long getMaxStatusChangeSeqNum();

        List getUUIDs();

        List<com.wellerix.keytrustee.entity.DeleteStatusChange> findDeleteStatusChangeGreaterThanSeqNum(Long seqNum);

        /**
         * Maps an incoming deposit UUID to the local one, returning null when the deposit is
         * unknown here.
         */
        String getDepositUUID(String uuid);

        void readUnlock();

        void readLock();

    }


}
