/*
 * Stores and looks up Deposit records through JDO, adding what the generic Dao base does not:
 * gap-free versions per name, datastore sequence numbers for deposits and status changes,
 * deactivation by attaching a DeleteStatusChange, and queries keyed on sequence numbers. Most
 * lookups bind a named query to a helper here or in Dao, and those helpers write an audit
 * Transaction row before running the query. Transactions are shared by ownership: a method commits
 * or rolls back only a transaction that its own beginTransaction call opened. Calls made inside
 * create, deactivateByName or deactivateByVersion therefore join that outer transaction.
 */
package com.wellerix.keytrustee.dao;

import com.wellerix.keytrustee.entity.DeleteStatusChange;
import com.wellerix.keytrustee.entity.Deposit;
import com.wellerix.keytrustee.entity.StatusChange;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClouderaKMSDao extends Dao<Deposit> {
    
    private static final Logger LOG = LoggerFactory.getLogger(ClouderaKMSDao.class);
    /**
     * Both sequences are looked up once, in the constructor, from the persistence manager that
     * DaoManager holds for the constructing thread. Each nextValue call hands out the next number
     * of that sequence.
     */
    private javax.jdo.datastore.Sequence depositSequence;
    private javax.jdo.datastore.Sequence statusChangeSequence;

    public ClouderaKMSDao(DaoManager daoManager) {
        super(daoManager);
        depositSequence = this.getPersistenceManager().getSequence("DepositSequence");
        statusChangeSequence = this.getPersistenceManager().getSequence("StatusChangeSequence");
    }

    /**
     * When the name is null, no transaction is opened here and no version check runs, so
     * super.create opens and commits its own. A first deposit for a name gets version 0, because
     * the count is then 0.
     */
    @Override
    public Deposit create(Deposit newDeposit) {
        // Rewrites the caller's version so that versions for a name run without gaps. For example,
        // three deposits named "a", active or not, make the new one version 3, whatever version it
        // arrived with.
        String newName = newDeposit.getName();
        int newVersion = newDeposit.getVersion();
        Deposit createdDeposit = null;

        boolean startedTransaction = false;

        // Make sure there are no gaps in versions
        if (null != newName) {
            // The transaction is opened before counting so the count and the insert commit
            // together. super.create then finds it active, does not commit, and leaves the commit
            // to this method.
            startedTransaction = super.beginTransaction();

            // Deactivated deposits are counted too, so no version number is given twice.
            long nextVersion = getNameCount(newName);
            if (nextVersion != newVersion) {
                newDeposit.setVersion((int) nextVersion);
                LOG.trace("Deposit with uuid [{}] had version [{}] for name [{}]. Version was updated to [{}].",
                        newDeposit.getUuid(), newVersion, newName, nextVersion);
            }
        }

        // If there is no sequence number, assign one
        if (newDeposit.getSequenceNumber() == 0l) {
            newDeposit.setSequenceNumber(getNextDepositSequenceNumber());
        }

        // Create the Deposit; a transaction opened here is rolled back if that fails
        try {
            createdDeposit = super.create(newDeposit);
        } catch (RuntimeException e) {
            // super.create found this transaction already active and did not roll back, so the
            // rollback happens here.
            if (startedTransaction) {
                super.rollbackTransaction();
            }
            throw e;
        }

        // Commit all changes
        if (startedTransaction) {
            super.commitTransaction();
        }

        return createdDeposit;
    }

    /**
     * Used by create for deposits that arrive with sequence number 0.
     */
    public long getNextDepositSequenceNumber() {
        return depositSequence.nextValue();
    }

    /**
     * Used by deactivateDeposits to number each new DeleteStatusChange.
     */
    public long getNextStatusChangeSequenceNumber() {
        return statusChangeSequence.nextValue();
    }

    /**
     * Counts every deposit for the name, deactivated ones too, using the same query as findByName.
     */
    public long getNameCount(String name) {
        String query = "Deposit.findByName";
        List<Deposit> retVal = queryByName(query, name);
        // An empty result gives 0, which create turns into version 0.
        return retVal.size();
    }

    public List<Deposit> queryByName(String query, String name) {
        List<Deposit> retVal = new ArrayList<Deposit>();

        // Writes the audit row first. Frame 2 of the stack inside writeTransaction is this method,
        // so the row records "queryByName" with the name as its reference.
        writeTransaction(name, clazz.getName());

        Query<Deposit> qry = this.getPersistenceManager().newNamedQuery(clazz, query);
        qry.declareParameters("String name");
        // Sorted newest version first, so element 0 holds the highest version.
        qry.setOrdering("version desc");
        qry.compile();
        retVal = (List<Deposit>) qry.execute(name);
        return retVal;
    }

    public List<String> queryByNameForStrings(String query, String name) {
        List<String> retVal = new ArrayList<String>();

        writeTransaction(name, clazz.getName());

        Query<Deposit> qry = this.getPersistenceManager().newNamedQuery(clazz, query);
        qry.declareParameters("String name");
        qry.setOrdering("version desc");
        qry.compile();
        // The cast is unchecked, so the elements are checked only when a caller reads them as
        // strings.
        retVal = (List<String>) qry.execute(name);
        return retVal;
    }

    /*
     * query versions with sequence number greater than seqNum
     */
    public List<Deposit> queryBySeqNum(String query, String seqNum) {

        writeTransaction(seqNum, clazz.getName());

        Query<Deposit> qry = this.getPersistenceManager().newNamedQuery(clazz, query);
        qry.declareParameters("String seq");
        // In the order they were stored, so a peer that consumes them keeps each key's versions in order.
        qry.setOrdering("sequenceNumber asc");
        qry.compile();
        List<Deposit> retVal = (List<Deposit>) qry.execute(seqNum);
        return retVal;

    }

    /**
     * Takes a single aggregate result. When the store is empty it may be null, which
     * getMaxDepositSeqNam turns into 0.
     */
    public Long queryByMostSeq(String query) {

        Query<Deposit> qry = this.getPersistenceManager().newNamedQuery(clazz, query);
        writeTransaction(query, clazz.getName());
        qry.setUnique(true);
        qry.compile();
        Long retVal = (Long) qry.execute();
        return retVal;

    }

    public Long queryByMostSeqStatus(String query) {

        // Same as queryByMostSeq, but the named query is looked up on StatusChange;
        // getMaxStatusChangeSeqNum maps a null result to 0.
        Query<StatusChange> qry = this.getPersistenceManager().newNamedQuery(StatusChange.class, query);
        writeTransaction(query, StatusChange.class.getName());
        qry.setUnique(true);
        qry.compile();
        Long retVal = (Long) qry.execute();
        System.out.println(retVal);
        return retVal;

    }

    /* retrieves the status changes of a deposit */
    public List<StatusChange> queryByDepositUUIDAndTime(String query, String uuid) {

        // The audit row carries the Deposit class name and the deposit uuid as its reference, even
        // though the query runs on StatusChange.
        writeTransaction(uuid, clazz.getName());

        Query<StatusChange> qry = this.getPersistenceManager().newNamedQuery(StatusChange.class, query);
        qry.declareParameters("String depositUUID");
        qry.compile();
        List<StatusChange> retVal = (List<StatusChange>) qry.execute(uuid);
        return retVal;

    }

    public List queryStatusBySeqNum(String query, String seqNum) {

        Query<Deposit> qry = this.getPersistenceManager().newNamedQuery(clazz, query);
        writeTransaction(query, clazz.getName());
        qry.declareParameters("String seqNum");
        qry.compile();

        List retVal = (List) qry.execute(seqNum);
        return retVal;

    }

    /* the method retrieves all Deposit UUID in the system */
    public List queryAllUUID(String query) {
        Query<Deposit> qry = this.getPersistenceManager().newNamedQuery(clazz, query);
        writeTransaction(query, clazz.getName());
        qry.compile();
        List retVal = (List) qry.execute();
        return retVal;

    }

    private Deposit queryByNameAndVersion(String query, String name, int version) {

        writeTransaction(name, clazz.getName());
        Query<Deposit> qry = this.getPersistenceManager().newNamedQuery(clazz, query);
        qry.declareParameters("String name, int version");
        qry.setUnique(true);
        qry.compile();
        Deposit retVal = (Deposit) qry.execute(name, version);
        return retVal;

    }

    /**
     * Each finder here binds a fixed named-query name to queryByName or to a base-class helper.
     * The helper adds the parameter declaration, the ordering and the audit row.
     */
    public List<Deposit> findByName(String name) {
        return queryByName("Deposit.findByName", name);
    }

    public Deposit findActiveByVersion(String version) {
        return super.findActiveByVersion("Deposit.findActiveByVersion2", version);
    }

    public List<Deposit> findActiveByName(String name) {
        return queryByName("Deposit.findActiveByName2", name);
    }

    public Deposit findByVersion(String version) {
        return super.findByVersion("Deposit.findByVersion", version);
    }

    public List<Deposit> findInactiveByName(String name) {
        return queryByName("Deposit.findInactiveByName2", name);
    }

    /**
     * Goes through queryByNameForStrings, so the versions come back as strings, highest first.
     */
    public List<String> getVersionsForName(String name) {
        return queryByNameForStrings("Deposit.findVersionsByName", name);
    }

    public long deleteByName(String name) {
        return super.deleteByName("Deposit.deleteByName", name);
    }

    public long deleteByVersion(String version) {
        return super.deleteByVersion("Deposit.deleteByVersion", version);
    }

    /**
     * In one transaction when none is open, every deposit for the name that the active query
     * returns gets a delete status change, and all of them commit together. It returns how many
     * were changed, which is 0 when none are active.
     */
    public long deactivateByName(String name, long deletionTimestamp) {
        boolean startedTransaction = super.beginTransaction();
        List<Deposit> activeDeposits = findActiveByName(name);
        long count = deactivateDeposits(activeDeposits, deletionTimestamp);

        // Commit all changes
        if (startedTransaction) {
            super.commitTransaction();
        }

        return count;
    }

    /**
     * Wraps the single looked-up deposit in a list so it can reuse deactivateDeposits. A version
     * with no active deposit leaves the list empty.
     */
    public void deactivateByVersion(String version, long deletionTimestamp) {
        boolean startedTransaction = super.beginTransaction();
        Deposit activeDeposit = findActiveByVersion(version);
        List<Deposit> depositWrapperList = new ArrayList<Deposit>();
        if (null != activeDeposit) {
            depositWrapperList.add(activeDeposit);
        }
        // An empty list makes deactivateDeposits do nothing, so an unknown version still commits
        // an otherwise empty transaction.
        deactivateDeposits(depositWrapperList, deletionTimestamp);

        // Commit all changes
        if (startedTransaction) {
            super.commitTransaction();
        }
    }

    /**
     * Each deposit gets its own DeleteStatusChange with a fresh status-change sequence number. The
     * deposit stays stored, and the change is appended to its collection.
     */
    public long deactivateDeposits(List<Deposit> deposits, long deletionTimestamp) {
        long count = 0;
        for (Deposit deposit : deposits) {
            DeleteStatusChange deleteStatusChange = new DeleteStatusChange(deposit);
            deleteStatusChange.setSequenceNumber(getNextStatusChangeSequenceNumber());
            // The deletion time in milliseconds becomes the change's creation time.
            // getStatusChange later matches on this exact value.
            deleteStatusChange.setOriginalCreationTime(new Timestamp(deletionTimestamp));
            deposit.getDeleteStatusChanges().add(deleteStatusChange);
            // Inside an open transaction, update only enlists the deposit. Called with no
            // transaction open, each update begins and commits on its own.
            update(deposit);
            count++;
        }
        return count;
    }

    public List<Deposit> getAllDeposits() {
        List<Deposit> deposits = super.getAllDeposits("Deposit.getAll");
        return deposits;
    }

    public List<Deposit> getAllActiveDeposits() {
        List<Deposit> deposits = super.getAllDeposits("Deposit.getAllActive2");
        return deposits;
    }

    public List<Deposit> getAllInactiveDeposits() {
        List<Deposit> deposits = super.getAllDeposits("Deposit.getAllInactive2");
        return deposits;
    }

    /**
     * Returns one Deposit, so the named query must produce a single object rather than a list.
     */
    public Deposit getActiveDeposits(String uuid) {
        Deposit deposits = super.getUUIDActiveDeposit("Deposit.getUUIDActive2", uuid);
        return deposits;
    }

    public Deposit getDeposit(String uuid) {
        // Used by getDepositUUID to test whether a uuid exists.
        Deposit deposit = super.getUUIDDeposit("Deposit.getUUID", uuid);
        return deposit;
    }

    public long deleteAllTransactions() {
        long transactionCount = super.deleteAllTransactions("Transaction.deleteAll");
        return transactionCount;
    }

    public List findVersionsGreaterThan(Long seqNum) {
        // queryBySeqNum declares a String parameter, so the Long is passed as its decimal text;
        // for example, 42 becomes "42".
        List<Deposit> deposits = this.queryBySeqNum("Deposit.getBySeq", String.valueOf(seqNum));
        return deposits;

    }

    public long getMaxDepositSeqNam() {

        Long maxSeqNumDeposit = this.queryByMostSeq("Deposit.getMaxSeq");
        // An empty store gives a null maximum, which becomes 0 here, so callers always get a
        // number.
        maxSeqNumDeposit = (maxSeqNumDeposit == null ? 0 : maxSeqNumDeposit);
        LOG.debug("Max deposit change:" + maxSeqNumDeposit);
        return maxSeqNumDeposit;
    }

    @Deprecated
    public List<StatusChange> findStatusChangeGreaterThan(Long seqNum) {
        List<StatusChange> UUIDs = this.queryStatusBySeqNum("StatusChange.getStatusBySeq", String.valueOf(seqNum));
        return UUIDs;

    }

    public List getAllUUIDs() {
        List UUIDS = this.queryAllUUID("Deposit.getAllUUID");
        return UUIDS;

    }

    public long getMaxStatusChangeSeqNum() {

        Long maxSeqNumStatus = this.queryByMostSeqStatus("StatusChange.getMaxSeqStatus");
        maxSeqNumStatus = (maxSeqNumStatus == null ? 0 : maxSeqNumStatus);
        LOG.debug("Max status change:" + maxSeqNumStatus);
        return maxSeqNumStatus;

    }

    /**
     * Loads every status change of the deposit and filters by time in memory. For example, a
     * deposit deactivated with deletionTimestamp 5000 has a change whose original creation time is
     * 5000 ms, and getStatusChange(uuid, 5000) returns that change. Any other value returns null.
     */
    public StatusChange getStatusChange(String depositUUID, long time) {
        List<StatusChange> statusChanges = this.queryByDepositUUIDAndTime("StatusChange.getStatusByDepositAndTime",
                depositUUID);
        LOG.debug("For depositUUID [{}] and timestamp [{}] found [{}] entries.", depositUUID, time,
                statusChanges.size());
        StatusChange retval = null;
        // The loop does not stop at the first match, so when two changes share the timestamp, the
        // last one in query order wins.
        for (StatusChange sc : statusChanges) {
            if (sc.getOriginalCreationTime().getTime() == time) {
                retval = sc;
            }
        }
        return retval;

    }

    public List<DeleteStatusChange> findDeleteStatusChangeGreaterThan(Long seqNum) {

        String query = "DeleteStatusChange.getStatusBySeq";
        Query<DeleteStatusChange> qry = this.getPersistenceManager().newNamedQuery(DeleteStatusChange.class, query);
        writeTransaction(query, DeleteStatusChange.class.getName());
        // Unlike findVersionsGreaterThan, this passes the sequence number as a Long, matching the
        // declared parameter type.
        qry.declareParameters("Long seqNum");
        qry.compile();
        List retVal = (List) qry.execute(seqNum);
        return retVal;
    }

    public DeleteStatusChange findDeleteStatusChangeByDepositName(String name) {
        Query<DeleteStatusChange> qry = this.getPersistenceManager()
                .newNamedQuery(DeleteStatusChange.class, "DeleteStatusChange.getByDepositName");
        writeTransaction("DeleteStatusChange.getByDepositName", DeleteStatusChange.class.getName());
        qry.declareParameters("String depositName");
        qry.compile();
        List<DeleteStatusChange> statusChanges = (List<DeleteStatusChange>) qry.execute(name);
        // No ordering is set here, so when several changes exist, the named query decides which
        // one comes first. An empty result gives null.
        if (statusChanges.size() > 0) {
            return statusChanges.get(0);
        }
        return null;
    }

    /**
     * Acts as an existence check: it returns the given uuid when a deposit has it, and null
     * otherwise.
     */
    public String getDepositUUID(String uuid) {
        String retVal = null;
        Deposit deposit = getDeposit(uuid);
        if (deposit != null) {
            retVal = deposit.getUuid();
        }
        return retVal;
    }

}
