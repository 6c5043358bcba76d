/*
 * Keeps one ProgramIdentNotifier for each integer handle, together with a count of acquires not
 * yet released. acquire creates the notifier on first use and calls notifyEnter on later uses.
 * release calls notifyLeave and drops the entry unless hold is set. update adds a StatementContext
 * listener. release and update expect the handle to have been acquired first.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * This table contains all currently working ProgramIdentNotifiers.
 */
final class HandleTable {

  private Hashtable entries = null; // Key is an Integer, value is a PIN
  private int count = 0; // number of acquires not yet released

  HandleTable() {
    entries = new Hashtable(2);
  }

  final int size() {
    return entries.size();
  }

  /**
   * Tests the acquire count, not the map size; a release with hold keeps the entry but still
   * lowers the count.
   */
  final boolean hasEntries() {
    if (count > 0) return true;
    else return false;
  }

  final void acquire(int irh) throws SQLException {
    Integer key = new Integer(irh);
    if (! entries.containsKey(key))
      entries.put(key, new ProgramIdentNotifier(this));
    else
      ((ProgramIdentNotifier)entries.get(key)).notifyEnter(irh);
    count++;
  }

  final void release(int irh,boolean hold) throws SQLException {
    Integer key = new Integer(irh);
    ProgramIdentNotifier pin = (ProgramIdentNotifier)entries.get(key);
    pin.notifyLeave(hold);
    if (!hold) entries.remove(key);
    count--;
  }

  final void update(int irh, StatementContext sc) {
    Integer key = new Integer(irh);
    ProgramIdentNotifier pin = (ProgramIdentNotifier)entries.get(key);
    pin.addListener(sc);
  }
}
