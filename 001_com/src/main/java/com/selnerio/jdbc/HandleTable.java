/*
 * Counts references to integer handles for one connection. It keeps one HandleEntry per distinct
 * handle in a Hashtable keyed by the boxed handle. register creates the entry the first time a
 * handle is seen and forwards repeat registrations to that entry. refCount rises with every
 * register and falls with every unregister, across all handles. bindValue and unbindValue pass a
 * statement to the handle's entry.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Hashtable;

/**
Per-connection register of handles with a count of open references.

See also the HandleEntry class
**/
final class HandleTable {
    private Hashtable entries = null;
    private int refCount = 0;

    HandleTable() {
        entries = new Hashtable(2);
    }

    final int getSize() {
        return entries.size();
    }

    final boolean hasOpenRefs() {
        return (refCount > 0);
    }

    final void register( int jHandle)
            throws SQLException {
        Integer obj = new Integer(jHandle);
        if(!entries.containsKey(obj)) {
            entries.put(obj, new HandleEntry(this  ));
        } else {
            HandleEntry entry = (HandleEntry)entries.get(obj);
            entry.register(jHandle);
        }
        refCount++;
    }

    /**
     * The handle must already be registered, since the looked-up entry is used directly. With used
     * false the whole entry is removed from the table, and refCount drops by one in either case.
     */
    final void unregister(int jHandle, boolean used)
            throws SQLException {
        Integer obj = new Integer(jHandle);
        HandleEntry entry = (HandleEntry)entries.get(obj);
        entry.unregister(used);
        if(!used) {
            entries.remove(obj);
        }
        refCount--;
    }

    final void bindValue(int jHandle, StatementHandle stmt) {
        Integer obj = new Integer(jHandle);
        HandleEntry entry = (HandleEntry)entries.get(obj);
        entry.bindValue(stmt);
    }

    final void unbindValue(int jHandle, StatementHandle stmt) {
        HandleEntry entry = (HandleEntry)entries.get(new Integer(jHandle));
        entry.unbindValue(stmt);
    }
}
