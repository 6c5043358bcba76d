/*
 * Callback contract for being told a connection failed with an error or was closed.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

interface MimConnectionEventListener {
  void connectionErrorOccurred(SQLException e);
  void connectionClosed();
}
