/*
 * Adds an XA resource to the pooled connection: getXAResource creates one XAResourceImpl bound to
 * this object and returns that same instance on every later call.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class XAConnectionImpl extends PooledConnectionImpl implements XAConnection
{
    // XA support switch
    static final boolean XA_ENABLED = true;

    private XAResourceImpl xaResource = null;

    // constructor
    XAConnectionImpl(String serverHost, int serverPort, String databaseName, String userName,
                      String password, int loginTimeoutSec) throws SQLException
    {
        super(serverHost, serverPort, databaseName, userName, password, loginTimeoutSec);
    }


    // ---------------------------------------------------------------------------
    public synchronized XAResource getXAResource() throws SQLException
    {
        // Created on the first request only; synchronization keeps two threads from each creating
        // one.
        if (xaResource == null)
            xaResource = new XAResourceImpl(this);
        return xaResource;
    }

}
