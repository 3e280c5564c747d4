package com.belvenix.hibernate;

import com.belvenix.base.Reflection;
import com.belvenix.datasource.DSTransaction;
import com.belvenix.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Utilities for dealing with Hibernate transactions 
 */
public class HibernateTransaction {

    protected static Logger log = new Logger(HibernateTransaction.class.getName());

    /**
     * The key in the DSTransaction under which the Hibernate transactional object is stashed
     */
    public static final String TRANSACTION_ATTR = "_isc_hibernate_transaction_";

    public static final String SHORT_TRANSACTION_ATTR = "hibernate";

    /**
     * Session / Transaction information is stored in a HashMap<br>
     * Keys are Transaction objects<br>
     * Values are a Map of:<br>
     * "session"           -> Session object <br>
     * "transaction"       -> Transaction Object <br>
     * "operationCount"    -> Integer <br>
     */
    protected static Map transactionInfo = new HashMap();

    /**
     * The session is obtained through Reflection rather than a direct call, so the
     * SessionFactory's own openSession resolves at run time.
     */
    public static Session openSession(SessionFactory sessionFactory) throws Exception {
        Session session = (Session) Reflection.invokeMethod(sessionFactory, "openSession");
        return session;
    }
 
    /** 
     * Starts a new transaction and stashes the resulting Transaction and Session objects
     * @see #commitTransaction(DSTransaction)
     * @see #rollbackTransaction(DSTransaction)
     * @see #closeSession(DSTransaction)    
     *
     * @param dsTransaction - stores a Transaction object so that it can be retrieved with
     *                        calls to get a Hibernate session.  You can pass in null here,
     *                        but be sure to use a call to closeSession passing in a Transaction
     *                        object. 
     */
    public synchronized static Transaction startTransaction(DSTransaction dsTransaction) throws Exception {
        return startTransaction(dsTransaction, null);
    }

    /** 
     * Starts a new transaction and stashes the resulting Transaction and Session objects
     * @see #commitTransaction(DSTransaction)
     * @see #rollbackTransaction(DSTransaction)
     * @see #closeSession(DSTransaction)    
     *
     * @param dsTransaction - stores a Transaction object so that it can be retrieved with
     *                        calls to get a Hibernate session.  You can pass in null here,
     *                        but be sure to use a call to closeSession passing in a Transaction
     *                        object. 
     * @param hds - the Hibernate DataSource whose configuration supplies the SessionFactory;
     *          if null, the default SessionFactory is used.
     * 
     */
    public synchronized static Transaction startTransaction(DSTransaction dsTransaction, HibernateDataSource hds) throws Exception {
       
        // One info map per transaction holds its session, the transaction itself and an operation
        // counter starting at 0.
        Map trxInfo = new HashMap();

        SessionFactory sessionFactory;
        if (hds == null) {
            sessionFactory = HB.get();
        } else {
            sessionFactory = HB.get(hds.getConfigName());
        }
        final Session session = HibernateTransaction.openSession(sessionFactory);

        Transaction trx = session.beginTransaction();

        trxInfo.put("session", session);
        trxInfo.put("transaction", trx);
        trxInfo.put("operationCount", 0);

        // The Transaction object is the registry key, so every later lookup must pass the same
        // instance that was returned here.
        transactionInfo.put(trx, trxInfo);
        
        log.debug("Started new transaction \"" + trx.hashCode() + "\"");
        
        // With a null DSTransaction nothing is stashed, and the caller must keep the returned
        // Transaction to commit, roll back or close it.
        if (dsTransaction != null) {
            dsTransaction.setAttribute(TRANSACTION_ATTR, trx);
        }

        return trx;
    }

    /**
     * Returns null for a transaction that was never registered or has already been removed by
     * closeSession.
     */
    public static Session getTransactionSession(Transaction trx) {
        Map trxInfo = (Map) transactionInfo.get(trx);
        if (trxInfo == null) {
            return null;
        }

        Session session = (Session) trxInfo.get("session");
        return session;
    }

    /**
     * Utility method: retrieve number of operations contained in this transaction
     */
    public static Integer getTransactionOpCount(Transaction trx) {
        Map trxInfo = (Map) transactionInfo.get(trx);
        if (trxInfo == null) {
            return null;
        }

        Integer opCount = (Integer) trxInfo.get("operationCount");
        return opCount;
    }

    /**
     * Silently does nothing for an unknown transaction; the count is kept as a boxed Integer and
     * replaced on each call, e.g. 2 becomes 3.
     */
    public static void incrementTransactionOpCount(Transaction trx) {
        Map trxInfo = (Map) transactionInfo.get(trx);
        if (trxInfo == null) {
            return;
        }

        int opCount = (Integer) trxInfo.get("operationCount");
        trxInfo.put("operationCount", opCount + 1);
    }

    /**
     * Only drops the registry entry; the session is not closed here, so closeSession closes it
     * before calling this.
     */
    public static void removeTransaction(Transaction trx) {
        transactionInfo.remove(trx);
        log.debug("Removed transaction \"" + trx.hashCode() + "\"");
    }

    /**
     * Utility method: roll back the DataSource transaction.
     * Typically called from catch blocks in operations that perform the database updates,
     * and is a 'no-op' if the transaction was never started / is not in-progress.
     *
     * @param dsTransaction - the DataSource Transaction
     */

    public static void rollbackTransaction(DSTransaction dsTransaction) throws Exception {
        rollbackTransaction(null, dsTransaction);
    }

    public static void rollbackTransaction(Transaction trx) throws Exception {
        rollbackTransaction(trx, null);
    }

    /**
     * An explicit Transaction wins over the DSTransaction; the DSTransaction is consulted only
     * when trx is null.
     */
    public synchronized static void rollbackTransaction(Transaction trx, DSTransaction dsTransaction) throws Exception {
        if (trx == null) {
            if (dsTransaction == null) {
                throw new Exception("Both Transaction and DSTransaction were null in rollbackTransaction");
            }
            trx = (Transaction) dsTransaction.getAttribute(TRANSACTION_ATTR);
        }
        
        // Unlike commit and close, rollback also requires the transaction to be registered, so an
        // already-closed transaction is ignored with a warning.
        if (trx == null || transactionInfo.get(trx) == null) {
            log.warn("Attempted to roll back null transaction");
            return;
        }

        if (!trx.isActive()) {
            log.warn("Attempted to roll back inactive transaction");
            return;
        }
        
        log.warn("Rolling back " + getTransactionOpCount(trx) + " database update(s)");
        log.debug("Rolling back transaction \"" + trx.hashCode() + "\"");
        try {
            trx.rollback();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Commit (ie, if isomorphic list of modifications has no failures) a transaction:
     * On failure to commit the DataSource transaction, will attempt to
     * roll back the transaction (this is much like running an UPDATE or INSERT statement in s
     * SQL database - the changes aren't truly committed to the database until the
     * commit method is called on the current transaction).
     *
     * @param dsTransaction Isomorphic's representation of the current transaction
     */
    public static void commitTransaction(DSTransaction dsTransaction) throws Exception {
        commitTransaction(null, dsTransaction);
    }

    public static void commitTransaction(Transaction trx) throws Exception {
        commitTransaction(trx, null);
    }

    /**
     * Lookup order and null handling match rollbackTransaction, except that an unregistered
     * transaction is still committed.
     */
    public synchronized static void commitTransaction(Transaction trx, DSTransaction dsTransaction) throws Exception {
        if (trx == null) {
            if (dsTransaction == null) {
                throw new Exception("Both Transaction and DSTransaction were null in commitTransaction");
            }
            trx = (Transaction) dsTransaction.getAttribute(TRANSACTION_ATTR);
        }
        
        if (trx == null) {
            log.warn("Attempted to commit null transaction");
            return;
        }

        if (!trx.isActive()) {
            log.warn("Attempted to commit inactive transaction");
            return;
        }
        
        // For an unregistered transaction the op count logs as null.
        log.info("Attempting to commit " + getTransactionOpCount(trx) + " database update(s)");
        log.debug("Committing transaction \"" + trx.hashCode() + "\"");
        try {
            trx.commit();
        } catch (Exception e) {
            // The rollback runs before the original exception is rethrown; if rollback itself
            // throws, that exception replaces the commit failure.
            log.warn("Could not commit, attempting to rollback " + getTransactionOpCount(trx) + " database update(s)");
            trx.rollback();

            //re-throw exception
            throw e;
        }
    }

    /**
     * Closes the Hibernate session belonging to a transaction, committing the transaction
     * first if it is still active, and forgets the stashed transaction information.
     *
     * @param dsTransaction Isomorphic's representation of the current transaction
     */
    public static void closeSession(DSTransaction dsTransaction) throws Exception {
        closeSession(null, dsTransaction);
    }

    public static void closeSession(Transaction trx) throws Exception {
        closeSession(trx, null);
    }

    /**
     * Commits an active transaction, then always closes the session and unregisters it, even when
     * the commit fails.
     */
    public synchronized static void closeSession(Transaction trx, DSTransaction dsTransaction) throws Exception {
        if (trx == null) {
            if (dsTransaction == null) {
                throw new Exception("Both Transaction and DSTransaction were null in closeSession");
            }
            trx = (Transaction) dsTransaction.getAttribute(TRANSACTION_ATTR);
        }
        
        if (trx == null) {
            log.warn("Attempted to close session for null transaction.");
            return;
        }

        try {
            //if the transaction hasn't been committed, attempt to commit it
            if (trx.isActive()) {
                log.debug("Attempting to close session when transaction is still active - commit it first.");
                commitTransaction(trx);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            log.debug("Closing session \"" + trx.hashCode() + "\"");
            Session s = getTransactionSession(trx);
            if (s != null) {
                s.close();
            }
            removeTransaction(trx);
        }
    }
}
