/*
 * Contract for objects that collect SQL warnings, return them and clear them.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

interface WarningHolder {
    void addWarning(SQLWarning w);

    void clearWarnings() throws SQLException;

    SQLWarning getWarnings() throws SQLException;
}
