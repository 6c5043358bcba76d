// Stand-in for the com.veldetix.dbvis database tool, which is not served: only what 009_wrapper calls.
package com.veldetix.dbvis.db;

import com.veldetix.dbvis.db.A.H;
import com.veldetix.dbvis.sql.A;

import java.sql.ResultSet;
import java.sql.SQLException;

/** The tool calls this to read a cell of a vendor-specific type. */
public interface ResultSetHandler {
    Object getValue(H session, ResultSet rs, A column, int colIdx) throws SQLException;
}
