package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Hashtable;

/** A Connection-local container of program_ident listeners.
 * Maps program_id:s associated with this connection to all
 * SessionContexts that are currently interested in being told
 * if/when the server enters the program in question. */
final class ProgramIdentRegistry {

    // Maps Integers to ProgramIdentListeners
    private Hashtable table = null;

    /**
     * Counts enter calls not yet matched by a leave; isInUse is true while it is positive.
     */
    private int depth = 0;

    // Constructs a fresh registry that has no references to any
    // SessionContext.
    ProgramIdentRegistry() {
	table = new Hashtable(2);
    }

    final int size() {
	return table.size();
    }

    final boolean isInUse() {
	return depth > 0;
    }

    // Calls all listeners of the specified program_ident that have been
    // added this far, or starts a new group for it.
    final void enterProgramIdent(int programId) throws SQLException {
	Integer key = new Integer(programId);
	// The first entry only creates the group; its listeners are told only on later entries of the
	// same id.
	if (!table.containsKey(key))
	    table.put(key, new ProgramIdentListeners(this));
	else
	    ((ProgramIdentListeners) table.get(key)).notifyEnter(programId);
	depth++;
    }

    // Notifies the current set of listeners, and removes them from the
    // local repository unless the program_ident may be reentered.
    final void leaveProgramIdent(int programId, boolean reentry)
	throws SQLException {
	Integer key = new Integer(programId);
	// enterProgramIdent must have run for this id; otherwise the group is null and notifyLeave
	// throws NullPointerException.
	ProgramIdentListeners ps = (ProgramIdentListeners) table.get(key);
	ps.notifyLeave(reentry);
	// With reentry the group stays, so later entries notify the same listeners.
	if (!reentry)
	    table.remove(key);
	depth--;
    }

    // Adds a SessionContext (to a specified program_ident)
    final void addListener(int programId, SessionContext sessionCtl) {
	Integer key = new Integer(programId);
	ProgramIdentListeners listeners =
	    (ProgramIdentListeners) table.get(key);
	// The group must exist, that is, the id was entered and not left for good.
	listeners.add(sessionCtl);
    }

    // Removes a SessionContext (from a specified program_ident)
    final void removeListener(int programId, SessionContext sessionCtl) {
	ProgramIdentListeners listeners =
	    (ProgramIdentListeners) table.get(new Integer(programId));
	listeners.remove(sessionCtl);
    }
}
