package com.selnerio.jdbc;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

final class ProgramIdentListeners {

    // Maps each WeakReference of a sessionCtl to itself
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
        // Keyed by reference identity, so each context is held once.
        for (Enumeration enm = listeners.keys(); enm.hasMoreElements(); ) {
            if (((WeakReference) enm.nextElement()).get() == sessionCtl)
                return;
        }
        WeakReference ref = new WeakReference(sessionCtl);
        listeners.put(ref, ref);
    }

    // Removes a listener from the group
    final void remove(SessionContext sessionCtl) {
        // Removes only the entry that refers to this context.
        for (Enumeration enm = listeners.keys(); enm.hasMoreElements(); ) {
            WeakReference ref = (WeakReference) enm.nextElement();
            if (ref.get() == sessionCtl) {
                listeners.remove(ref);
                break;
            }
        }
    }
}
