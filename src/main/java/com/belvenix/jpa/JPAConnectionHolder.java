/*
 * Holds an EntityManager together with a transaction object and an operation counter that starts
 * at zero. Callers step the counter with increaseOpCount or overwrite it with setOpCount.
 */
package com.belvenix.jpa;

import jakarta.persistence.EntityManager;

public class JPAConnectionHolder {

    private EntityManager em;

    /**
     * Typed as Object, so callers must cast it back to whatever transaction type they stored.
     */
    private Object tx;

    private int opCount;

    public JPAConnectionHolder(EntityManager em, Object tx) {
        this.em = em;
        this.tx = tx;
        this.opCount = 0;
    }

    public EntityManager getEntityManager() {
        return em;
    }

    public void setEntityManager(EntityManager em) {
        this.em = em;
    }

    public Object getTransaction() {
        return tx;
    }

    public void setTransaction(Object tx) {
        this.tx = tx;
    }

    public int getOpCount() {
        return opCount;
    }

    public void setOpCount(int opCount) {
        this.opCount = opCount;
    }

    public void increaseOpCount() {
        opCount++;
    }

}
