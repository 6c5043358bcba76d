package com.selnerio.jdbc;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class MimXAConnection extends MimPooledConnection implements
   XAConnection
{
    final static boolean isXA = true;

    /**
     * An XAResource object used for running global transactions.
     */
    private MimXAResource xar = null;

    // --- Constructor -------------------------------------------------------

    MimXAConnection(String server, int port,
                    String database,
                    String user, String password,
                    int timeout)
             throws SQLException 
    {
        super(server, port, database, user, password, timeout);
    }

    /**
     * Get an XAResource object to use for global transactions.
     * One MimXAResource is created for each MimXAConnection object.
     */
    public synchronized XAResource getXAResource()
	throws SQLException
    {
        /* If not already created, create an XAResource for application use. */
        if (xar == null)
        {
            // Created on first request and then reused, so all callers on this connection share
            // one resource and its recover scan position.
            xar = new MimXAResource (this);
        }
        return xar;
    }
}
