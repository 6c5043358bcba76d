package com.selnerio.jdbc;

interface ConnectionListener {

    /**
     * Called when the connection closes, so listeners can release what depends on it.
     */
    public void connectionClosed();
}
