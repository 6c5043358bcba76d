/*
 * Callback that receives the reason when a close happens; it may throw SQLException.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

/* package */interface CloseListener {
	void closeReason(String reason) throws SQLException;
}
