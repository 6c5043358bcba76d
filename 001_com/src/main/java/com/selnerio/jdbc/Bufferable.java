/*
 * Declares one operation that saves state into a buffer and may fail with SQLException.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

interface Bufferable
{
    void saveToBuffer() throws SQLException;
}
