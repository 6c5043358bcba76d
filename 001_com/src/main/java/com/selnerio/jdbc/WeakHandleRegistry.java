package com.selnerio.jdbc;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

/** Handle registry represented as hashtable of weak handles. */
final class WeakHandleRegistry {
    /** Handle table, maps from a weak reference to a statement to that same weak reference. */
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
        // key = weak reference to the statement, one entry per statement
        if (find(statement) == null) {
            WeakReference wr = new WeakReference(statement);
            handles.put(wr, wr);
        }
    }

    /** Find the weak reference registered for a statement, or null. */
    private Object find(StatementContext statement) {
        Enumeration keys = handles.keys();
        while (keys.hasMoreElements()) {
            WeakReference wr = (WeakReference)keys.nextElement();
            if (wr.get() == statement)
                return wr;
        }
        return null;
    }

    /** Remove statement from registry. */
    final void unregister(StatementContext statement) {
        // Keys are weak references, so only the entry of this statement is removed.
        Object wr = find(statement);
        if (wr != null)
            handles.remove(wr);
    }
}
