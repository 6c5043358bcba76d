package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Very simple interface to support close operations performed on connections created as pooled connections.
 */

interface PooledConnectionListener
{
    /**
     * Reports that the pooled connection was closed by its user.
     */
    public void connectionClosed2();
    public void connectionErrorOccurred2(SQLException e);
}
