// Stand-in for the com.veldetix.dbvis database tool, which is not served: only what 009_wrapper calls.
package com.veldetix.dbvis.db;

import com.veldetix.dbvis.K.F;
import com.veldetix.dbvis.db.A.H;

import java.io.IOException;
import java.sql.SQLException;

/** The tool calls this to save an edited LOB cell. */
public interface LobHandler {
    int updateLOB(H session, F objectFilter, String tableName, String sqlWhereClause)
    throws SQLException, IOException;
}
