package com.selnerio.jdbc;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

final class ProgramIdentListeners {

    // Maps Integers of sessionCtl-hashCodes to its current WeakReferences
    private Hashtable listeners = new Hashtable(10);

    ProgramIdentListeners(ProgramIdentRegistry registry) { }

    // Calls all the SessionContext:s that have been added to the listener group
    final void notifyEnter(int programId) throws SQLException {
        SessionContext sessionCtl;
        for (Enumeration enm = listeners.elements(); enm.hasMoreElements(); ) {
            // Contexts already collected are skipped but stay in the table.
            if ((sessionCtl = (SessionContext) ((WeakReference) enm.nextElement()).get()) != null)
                sessionCtl.enterProgramIdent(programId);
        }
    }

    // Tells all live listeners that the program_ident is being left.
    final void notifyLeave(boolean reentry) throws SQLException {
        SessionContext sessionCtl;
        for (Enumeration enm = listeners.elements(); enm.hasMoreElements(); ) {
            if ((sessionCtl = (SessionContext) ((WeakReference) enm.nextElement()).get()) != null)
                sessionCtl.leaveProgramIdent(reentry);
        }
    }

    // Adds a listener to the group
    final void add(SessionContext sessionCtl) {
        // Keyed by hash code, so a second context with the same hash code replaces the first.
        listeners.put(new Integer(sessionCtl.hashCode()),
                new WeakReference(sessionCtl));
    }

    // Removes a listener from the group
    final void remove(SessionContext sessionCtl) {
        // Removes whichever entry has this hash code, even if another context added it.
        listeners.remove(new Integer(sessionCtl.hashCode()));
    }
}
