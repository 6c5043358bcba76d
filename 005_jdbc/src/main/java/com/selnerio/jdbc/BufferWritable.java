package com.selnerio.jdbc;

import java.sql.SQLException;

/** Interface for objects that can save themselves to a buffer. */

interface BufferWritable {
    /**
     * Writes this object's state into its buffer; failures are reported as SQLException.
     */
    void saveToBuffer() throws SQLException;
};
