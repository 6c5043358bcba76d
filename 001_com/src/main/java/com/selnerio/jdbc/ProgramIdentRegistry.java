package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reference counts program idents: each value maps to the communicators registered under it, and
 * nesting counts the enters that still lack a matching leave.
 */
final class ProgramIdentRegistry {

	/*
	 * Basic refcounting facility to manage program ident.
	 */

	protected Hashtable entries = null;
	protected int nesting = 0;

	ProgramIdentRegistry() {
		/* Synchronization policy: Registry is not thread-safe and should only be accessed from one thread at a time. */
		entries = new Hashtable(2);
	}

	final int entryCount() {
		return entries.size();
	}

	final boolean isNested() { 
		if (nesting > 0) return true; 
		return false; 
	}

	final void enterProgram(int value) throws SQLException {
		ProgramIdentListeners listeners;
		Integer hashValue = new Integer(value);

		// The first enter for a value creates an empty listener list. A repeated enter passes the
		// value to every communicator already registered.
		if (!entries.containsKey(hashValue)) {
			/* No such entry */
			listeners = new ProgramIdentListeners();
			entries.put(hashValue, listeners);
		} else {
			/* Existing entry -> refcount */
			listeners = (ProgramIdentListeners)entries.get(hashValue);
			listeners.enterAll(value);
		}
		// Every enter counts, whether new or repeated, so isNested stays true until each enter has
		// its leave.
		nesting++;
	}

	/**
	 * The value must already have an entry. Listeners are told first; a commit keeps the entry and
	 * its communicators, while a rollback drops them.
	 */
	final void leaveProgram(int value, boolean commit) throws SQLException {
		Integer hashValue = new Integer(value);

		/* Note: Expects valid entry associated with value! */
		ProgramIdentListeners listeners = 
			(ProgramIdentListeners)entries.get(hashValue);
		
		listeners.leaveAll(commit);

		/* The entry is dropped unless committing */
		if (!commit) entries.remove(hashValue);
		nesting--;
	}

	/**
	 * Needs an existing entry, so call this after enterProgram for the same value.
	 */
	final void addCommunicator(int value, Communicator listener) {
		Integer hashValue = new Integer(value);

		ProgramIdentListeners l = 
			(ProgramIdentListeners)entries.get(hashValue);

		l.addCommunicator(listener);
	}
	
	static final class ProgramIdentListeners {
		protected Vector communicators = new Vector(10);

		final void enterAll(int value) throws SQLException {
			Communicator c;
			Enumeration e = communicators.elements();

			while (e.hasMoreElements()) {
				c = (Communicator)e.nextElement();
				c.enterProgramIdent(value);
			}
		}

		final void leaveAll(boolean commit) throws SQLException {
			Communicator c;
			Enumeration e = communicators.elements();

			while (e.hasMoreElements()) {
				c = (Communicator)e.nextElement();
				c.leaveProgramIdent(commit);
			}
		}	

		final void addCommunicator(Communicator c) {
			communicators.addElement(c);
		}
	}
}
