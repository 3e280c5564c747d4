/*
 * Mutable holder pairing one Hibernate session with its transaction and an operation counter that
 * starts at zero. The counter changes only through setOpCount or increaseOpCount, which adds one
 * to it.
 */
package com.belvenix.hibernate;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class HBConnectionHolder {
	private Session session;
	private org.hibernate.Transaction tx;
	private int opCount;

	public HBConnectionHolder(org.hibernate.Session session, org.hibernate.Transaction tx) {
		this.session = session;
		this.tx = tx;
		this.opCount = 0;
	}

	public org.hibernate.Session getSession() {
		return session;
	}

	public void setSession(org.hibernate.Session em) {
		this.session = em;
	}

	public org.hibernate.Transaction getTransaction() {
		return tx;
	}

	public void setTransaction(org.hibernate.Transaction tx) {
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
