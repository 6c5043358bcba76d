/*
 * Tracks statements through weak references, so registering one does not keep it reachable, and
 * passes program-ident enter and leave events on to each statement still alive. register and
 * unregister both find a statement by a linear identity scan over the keys, and the broadcasts
 * skip entries whose statement has been collected.
 */
package com.selnerio.jdbc;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

final class StatementRegistry {
    // Statements are held weakly, each keyed by its own weak reference.
    private Hashtable activeStatements = new Hashtable(10);

    StatementRegistry(ConnectionContext session) {
    }

    final void broadcastEnterIdent(int ident) throws SQLException {
        RegisteredStatement statement;
        for(Enumeration enumeration = activeStatements.elements();
        enumeration.hasMoreElements();) {
            WeakReference reference = (WeakReference) enumeration.nextElement();
            if((statement = (RegisteredStatement) reference.get()) != null)
                statement.enterProgramIdent(ident);
        }
    }

    final void broadcastLeaveIdent(boolean flag) throws SQLException {
        RegisteredStatement statement;
        for(Enumeration enumeration = activeStatements.elements();
        enumeration.hasMoreElements();) {
            WeakReference reference = (WeakReference) enumeration.nextElement();
            if((statement = (RegisteredStatement) reference.get()) != null)
                statement.leaveProgramIdent(flag);
        }
    }

    final void register(RegisteredStatement statement) {
        // One entry per statement, found by identity, so equal hash codes do not collide.
        if(find(statement) == null) {
            WeakReference reference = new WeakReference(statement);
            // WeakReference does not override equals or hashCode, so this key matches only this
            // exact reference object; that is why unregister has to find it first rather than
            // building a new one.
            activeStatements.put(reference, reference);
        }
    }

    private Object find(RegisteredStatement statement) {
        for(Enumeration enumeration = activeStatements.keys();
        enumeration.hasMoreElements();) {
            WeakReference reference = (WeakReference) enumeration.nextElement();
            // Compares by ==, not equals, so two distinct but equal statements each get their own
            // entry.
            if(reference.get() == statement)
                return reference;
        }
        return null;
    }

    final void unregister(RegisteredStatement statement) {
        Object reference = find(statement);
        if(reference != null)
            activeStatements.remove(reference);
    }
}
