/*
 * Implemented by streams that can move pending server bytes into a local buffer on request.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

interface MimConnectionOccupiedHandler {
  void saveToBuffer() throws SQLException;
}
