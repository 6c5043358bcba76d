/*
 * Tracks large-object handles by mapping each integer handle to a WeakHandleRegistry of the
 * StatementContexts attached to it, and keeps a running count of registrations not yet released. A
 * handle has to be registered before release, attach or detach, because those look up its entry
 * and a missing one causes a NullPointerException.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Hashtable;

final class LobRegistry {

  private final Hashtable entries = new Hashtable(2);
  private int activeCount = 0;

  final int size() {
    return entries.size();
  }

  final boolean hasActive() {
    if (activeCount > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The first registration creates the entry, and a repeat calls enterAll on the existing one.
   * Each call raises activeCount by one.
   */
  final void register(int lobHandle)
    throws SQLException {
    Integer i = lobHandle;
    if (!entries.containsKey(i)) {
      entries.put(i, new WeakHandleRegistry(this));
    } else {
      ((WeakHandleRegistry)entries.get(i)).enterAll(lobHandle);
    }
    ++activeCount;
  }

  final void release(int lobHandle, boolean doDelete)
    throws SQLException {
    Integer i = lobHandle;

    WeakHandleRegistry weakRegistry =
      ((WeakHandleRegistry)entries.get(i));

    weakRegistry.leaveAll(doDelete);

    // When doDelete is set, the entry stays in the table after leaveAll; otherwise it is dropped.
    if (!doDelete) {
      entries.remove(i);
    }
    --activeCount;
  }

  final void attach(int lobHandle, StatementContext registry) {
    Integer i = lobHandle;

    WeakHandleRegistry weakRegistry =
      ((WeakHandleRegistry)entries.get(i));

    weakRegistry.register(registry);
  }

  final void detach(int lobHandle, StatementContext registry) {
    WeakHandleRegistry weakRegistry =
      ((WeakHandleRegistry)entries.get(lobHandle));

    weakRegistry.unregister(registry);
  }
}
