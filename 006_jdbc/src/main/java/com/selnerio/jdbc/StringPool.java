/*
 * Fetches a string buffer from the connection once, then reads strings whose start and end sit at
 * consecutive ints, starting one past the index stored at int 2.
 */
package com.selnerio.jdbc;

/**
 * Reads strings from a shared string buffer.
 */
final class StringPool {

  private IntMap buffer = null;

  private int nextPos;

  StringPool(Connection conn) throws java.sql.SQLException {
    buffer = conn.newMimBuf(1000 * 5).fetchWithRetry(22);

    nextPos = buffer.getInt(2) + 1;
  }
  
  /**
   * Synchronized because setting the read position and reading must happen together on the one
   * shared buffer.
   */
  final synchronized String readString(int ofs) {
    int len = buffer.getInt(ofs);
    int end = buffer.getInt(ofs + 1);
    buffer.setIntPos(nextPos, len);
    return buffer.readStr(end);
  }

  final int getInt(int ofs) {
    return buffer.getInt(ofs);
  }
}
