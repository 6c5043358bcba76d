package com.selnerio.jdbc;

interface ConnectionListener {

    /**
     * Called when the connection closes, so listeners can release what depends on it.
     */
    public void connectionClosed();

    /**
     * Called when the channel failed and the connection can no longer be used.
     */
    public void connectionErrorOccurred(java.sql.SQLException e);
}
