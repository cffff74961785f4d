/*
 * Generic JDO data-access base: a subclass fixes the entity type, and the base supplies create,
 * update and remove, lookups by id and by named query, bulk deletes and transaction helpers. All
 * of them use the persistence manager that DaoManager keeps for the current thread.
 * beginTransaction reports whether it opened a transaction, and each method commits or rolls back
 * only when it did, so calls made inside a caller's transaction leave the outcome to that caller.
 * Many operations first write an audit Transaction entity with the calling method's name, a
 * reference and a class name, joining any open transaction or else committing on their own.
 */
package com.wellerix.keytrustee.dao;

import com.wellerix.keytrustee.entity.Deposit;
import com.wellerix.keytrustee.entity.Transaction;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dao<T> {

    private static final Logger LOG = LoggerFactory.getLogger(Dao.class);
    protected DaoManager daoManager;

    /**
     * The entity class used by getObjectById and as the candidate class of the queries built here,
     * except the Transaction delete. init sets it once.
     */
    protected Class<T> clazz;

    public Dao(DaoManager daoManager) {
        this.init(daoManager);
    }

    // Resolves the entity class from the generic type argument of the subclass
    private void init(DaoManager daoManager) {
        this.daoManager = daoManager;
        // This works only when the runtime class directly extends Dao with a type argument. For
        // ClouderaKMSDao extends Dao<Deposit> it yields Deposit.class. A plain new Dao<X>(...) has
        // Object as its generic superclass, and the cast throws ClassCastException.
        ParameterizedType genericSuperclass = (ParameterizedType) this.getClass().getGenericSuperclass();

        Type type = genericSuperclass.getActualTypeArguments()[0];
        // A parameterized argument such as List<String> resolves to its raw class, List.
        if (type instanceof ParameterizedType) {
            clazz = (Class<T>) ((ParameterizedType) type).getRawType();
        } else {
            clazz = (Class<T>) type;
        }
    }

    public static String genUuid() {
        return DaoUtil.genUuid();
    }

    public PersistenceManager getPersistenceManager() {
        return daoManager.getPersistenceManager();
    }

    // overridden
    public T create(T object) {
        T retVal = null;

        boolean txStarted = beginTransaction();
        try {
            getPersistenceManager().makePersistent(object);
            // The audit row joins the same transaction as the insert, so a rollback discards both.
            writeTransaction(object);
        } catch (RuntimeException e) {
            // A transaction opened here is not left active for the next call.
            if (txStarted) {
                rollbackTransaction();
            }
            throw e;
        }
        if (txStarted) {
            commitTransaction();
        }

        retVal = object;

        return retVal;
    }

    public T update(T object) {
        boolean txStarted = beginTransaction();
        // makeTransactional enlists the object in the current transaction, so its field changes
        // are written when that transaction commits. No rollback is attempted here on failure.
        getPersistenceManager().makeTransactional(object);
        writeTransaction(object);
        if (txStarted) {
            commitTransaction();
        }

        return object;
    }

    public boolean remove(String uuid) {
        // getById(null) returns null and remove(null) returns true, so a null uuid reports success
        // without touching the store.
        return remove(getById(uuid));
    }

    public boolean remove(T object) {
        if (object == null) {
            return true;
        }

        boolean retVal = false;

        boolean txStarted = beginTransaction();
        // The audit row and the delete commit together when this method opened the transaction.
        writeTransaction(object);
        getPersistenceManager().deletePersistent(object);
        if (txStarted) {
            commitTransaction();
        }

        retVal = true;

        return retVal;
    }

    public T getById(String uuid) {
        if (uuid == null) {
            return null;
        }

        // JDO's getObjectById throws JDOObjectNotFoundException, rather than returning null, when
        // no object has this id.
        T retVal = getPersistenceManager().getObjectById(clazz, uuid);

        return retVal;
    }

    public List<T> getAll() {
        List<T> retVal = null;

        Query<T> qry = this.getPersistenceManager().newQuery(clazz);
        retVal = (List<T>) qry.execute();

        return retVal;
    }

    public Long getAllCount() {
        Long retVal = null;

        Query<T> qry = this.getPersistenceManager().newQuery(clazz);
        // count(this) makes execute return a single Long instead of a list.
        qry.setResult("count(this)");
        retVal = (Long) qry.execute();

        return retVal;
    }

    public T getUniqueResult(Query<T> qry) {
        T retVal = (T) qry.execute();

        return retVal;
    }

    public List<T> executeQuery(Query<T> qry) {
        List<T> retVal = null;

        retVal = (List<T>) qry.execute();

        return retVal;
    }

    /**
     * paramName is a full JDO parameter declaration such as "String name". A null query name
     * returns an empty list without touching the store.
     */
    public List<T> findByNamedQuery(String namedQuery, String paramName, Object refId) {
        List<T> retVal = new ArrayList<T>();

        if (namedQuery == null) {
            return retVal;
        }

        Query<T> qry = this.getPersistenceManager().newNamedQuery(clazz, namedQuery);
        qry.declareParameters(paramName);
        retVal = (List<T>) qry.execute(refId);

        return retVal;
    }

    public List<T> findByName(String namedQuery, String name) {
        List<T> retVal = new ArrayList<T>();

        writeTransaction(name, clazz.getName());

        Query<T> qry = this.getPersistenceManager().newNamedQuery(clazz, namedQuery);
        qry.declareParameters("String name");
        qry.setOrdering("version desc");
        qry.compile();
        retVal = (List<T>) qry.execute(name);
        return retVal;
    }

    /**
     * Returns a Deposit whatever T is, because the result is cast to Deposit.
     */
    public Deposit findByVersion(String namedQuery, String version) {
        writeTransaction(version, clazz.getName());

        Query<T> qry = this.getPersistenceManager().newNamedQuery(clazz, namedQuery);
        qry.declareParameters("String version");
        qry.setUnique(true);
        qry.compile();
        Deposit retVal = (Deposit) qry.execute(version);
        if (retVal != null) {
            LOG.debug("retrieved object: {} ", retVal.toString());
        } else {
            LOG.debug("Couldn't find version {}", version);
        }

        return retVal;
    }

    public T findActiveByVersion(String namedQuery, String version) {
        writeTransaction(version, clazz.getName());

        Query<T> qry = this.getPersistenceManager().newNamedQuery(clazz, namedQuery);
        qry.declareParameters("String version");
        qry.setUnique(true);
        qry.compile();
        T retVal = (T) qry.execute(version);
        return retVal;
    }

    public long deleteByName(String namedQuery, String name) {
        boolean txStarted = beginTransaction();
        writeTransaction(name, clazz.getName());

        Query<T> qry = this.getPersistenceManager().newNamedQuery(clazz, namedQuery);
        qry.declareParameters("String name");
        // A zero-row delete logs an error and rolls back a transaction opened here, which also
        // discards the audit row written above; an outer transaction is left to its caller.
        long count = qry.deletePersistentAll(name);
        if (count < 1l) {
            LOG.error("Could not find name " + name + " to delete.");
            if (txStarted) {
                rollbackTransaction();
                txStarted = false;
            }
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Deleted all " + count + " deposits with name " + name + ".");
        }
        if (txStarted) {
            commitTransaction();
        }

        return count;
    }

    public long deleteByVersion(String namedQuery, String version) {
        boolean txStarted = beginTransaction();
        writeTransaction(version, clazz.getName());

        Query<T> qry = this.getPersistenceManager().newNamedQuery(clazz, namedQuery);
        qry.declareParameters("String version");
        long count = qry.deletePersistentAll(version);
        // Exactly one row is expected. A delete of zero or of several rows rolls back the
        // transaction if it was opened here; an outer transaction is left to its caller.
        if (count < 1l) {
            LOG.error("Could not find version " + version + " to delete. Rolling back transaction.");
            if (txStarted) {
                rollbackTransaction();
                txStarted = false;
            }
        }
        if (count > 1l) {
            LOG.error("Found " + count + " occurrences of version " + version + ". One expected. Rolling back transaction.");
            if (txStarted) {
                rollbackTransaction();
                txStarted = false;
            }
        }
        if (txStarted) {
            commitTransaction();
        }

        // The raw count is returned even when the delete was rolled back; for example, a
        // duplicated version returns 2. Only a result of 1 means the delete was kept.
        return count;
    }

    public List<T> getAllDeposits(String namedQuery) {
        List<T> retVal = new ArrayList<T>();

        Query<T> qry = this.getPersistenceManager().newNamedQuery(clazz, namedQuery);
        // Here the audit reference is the query name itself, not a value.
        writeTransaction(namedQuery, clazz.getName());
        retVal = (List<T>) qry.execute();
        return retVal;
    }

    public T getUUIDActiveDeposit(String namedQuery, String uuid) {
        Query<T> qry = this.getPersistenceManager().newNamedQuery(clazz, namedQuery);
        writeTransaction(namedQuery, clazz.getName());
        qry.declareParameters("String uuid");
        // Without setUnique, returning a single T relies on the named query itself yielding one
        // object rather than a list.
        T retVal = (T) qry.execute(uuid);
        return retVal;
    }
    public T getUUIDDeposit(String namedQuery, String uuid) {
        Query<T> qry = this.getPersistenceManager().newNamedQuery(clazz, namedQuery);
        writeTransaction(namedQuery, clazz.getName());
        qry.declareParameters("String uuid");
        T retVal = (T) qry.execute(uuid);
        return retVal;
    }

    /**
     * Clears the audit log itself. No audit row is written for this delete.
     */
    public long deleteAllTransactions(String namedQuery) {

        List<Transaction> retVal = new ArrayList<Transaction>();

        Query<Transaction> qry = this.getPersistenceManager().newNamedQuery(Transaction.class, namedQuery);
        boolean txStarted = beginTransaction();
        long count = qry.deletePersistentAll();

        if (txStarted) {
            commitTransaction();
        }

        return count;
    }

    /**
     * Returns true only when it began a transaction itself, and false when one is already active
     * or there is no persistence manager. Callers keep this flag to decide whether to commit.
     */
    public boolean beginTransaction() {
        boolean retVal = false;

        javax.jdo.Transaction tx = getTransaction();
        if (tx != null && !tx.isActive()) {
            tx.begin();
            retVal = true;
        }

        return retVal;
    }

    /**
     * Commits whatever transaction is current, whoever opened it, which is why callers guard the
     * call with their own started flag.
     */
    public void commitTransaction() {
        javax.jdo.Transaction tx = getTransaction();
        if (tx != null) {
            tx.commit();
        }
    }

    public void rollbackTransaction() {
        javax.jdo.Transaction tx = getTransaction();
        if (tx != null) {
            tx.rollback();
        }
    }

    private javax.jdo.Transaction getTransaction() {
        // the current transaction is retrieved through the PersistenceManager
        javax.jdo.Transaction tx = null;
        PersistenceManager pm = this.getPersistenceManager();
        if (pm != null) {
            // Flushing first pushes pending changes to the datastore before any begin, commit or
            // rollback. A null persistence manager yields a null transaction, so beginTransaction
            // returns false and commit and rollback do nothing.
            pm.flush();
            tx = pm.currentTransaction();
        }
        return tx;
    }

    protected void writeTransaction(T object) {
        // Only objects implementing DaoInterface have a uuid to record; for any other object no
        // audit row is written.
        if (object instanceof DaoInterface) {
            boolean txStarted = this.beginTransaction();
            // Frame 0 is getStackTrace and frame 1 is writeTransaction, so frame 2 names the
            // method that called writeTransaction, such as create or update.
            Transaction tl = new Transaction(Thread.currentThread().getStackTrace()[2].getMethodName(), ((DaoInterface) object).getUuid(), object.getClass().getName());
            this.getPersistenceManager().makePersistent(tl);
            if (txStarted) {
                this.commitTransaction();
            }
        }
    }

    /**
     * The clazz parameter shadows the field and is stored as given, so callers pass a class name
     * string.
     */
    protected void writeTransaction(String reference, String clazz) {
        boolean txStarted = this.beginTransaction();
        Transaction tl = new Transaction(Thread.currentThread().getStackTrace()[2].getMethodName(), reference, clazz);
        this.getPersistenceManager().makePersistent(tl);
        if (txStarted) {
            this.commitTransaction();
        }
    }
}
