package com.selnerio.jdbc;

// Callback interface used by column read methods to report warnings and null status
// back to the enclosing result set or statement.
interface ResultCallback {
    void addWarning(SQLWarning se);
    /**
     * b is true when the value just read was SQL NULL.
     */
    void setWasNull(boolean b);
}
