package com.selnerio.jdbc;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

/** Handle registry represented as hashtable of weak handles. */
final class WeakHandleRegistry {
    /** Handle table, maps from the hash code of a statement to a weak reference to it. */
    private Hashtable handles = new Hashtable(10);

    /**
     * Create handle registry.
     * @param cache not used.
     */
    WeakHandleRegistry(LobRegistry cache) {
    }

    /** Enter ident to all currently referenced statements. */
    final void enterAll(int ident) throws java.sql.SQLException {
        // Weak references let statements be collected without unregister. Cleared references are
        // skipped here, not removed.
        Enumeration elements = handles.elements();
        while (elements.hasMoreElements()) {
            WeakReference wr = (WeakReference)elements.nextElement();
            StatementContext s = (StatementContext)wr.get();
            if (s != null)
                s.enterProgramIdent(ident);
        }
    }

    /** Leave ident for all currently referenced statements.
     * @param keepLobs passed on to each statement. */
    final void leaveAll(boolean keepLobs) throws java.sql.SQLException {
        Enumeration elements = handles.elements();
        while (elements.hasMoreElements()) {
            WeakReference wr = (WeakReference)elements.nextElement();
            StatementContext s = (StatementContext)wr.get();
            if (s != null)
                s.leaveProgramIdent(keepLobs);
        }
    }

    /** Put statement in registry. */
    final void register(StatementContext statement) {
        // key = hash code of the statement
        handles.put(Integer.valueOf(statement.hashCode()),
                    new WeakReference(statement));
    }

    /** Remove statement from registry. */
    final void unregister(StatementContext statement) {
        // Keys are hash codes, so two statements with equal hash codes share one entry.
        handles.remove(Integer.valueOf(statement.hashCode()));
    }
}
