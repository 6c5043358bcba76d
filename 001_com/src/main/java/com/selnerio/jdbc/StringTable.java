/*
 * Loads a buffer from the connection once and reads strings from it by offset, where each entry
 * gives a position relative to a base read from the buffer, followed by a length.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

final class StringTable {

  private IntMap buffer;
  private int pos;

  StringTable(Connection remote)
      throws SQLException {
    buffer = remote.newMimBuf(5000)
	.fetchWithRetry(22);
    pos = buffer.getInt(2) + 1;
  }

  /**
   * Synchronized because it moves the shared buffer's read position before reading.
   */
  final synchronized String readString(int offset) {
    buffer.setIntPos(pos, buffer.getInt(offset));
    int length = buffer.getInt(offset + 1);
    return buffer.readStr(length);
  }	 

  final int getInt(int offset) {
    return buffer.getInt(offset);
  }	 
}
