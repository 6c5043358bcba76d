/*
 * Declares one callback, saveToBuffer, which may fail with an SQLException.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

interface BufferSaver {

    void saveToBuffer() throws SQLException;
}
