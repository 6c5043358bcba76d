/*
 * Extends the plain data source so that its settings (server, port, database, user, password and
 * login timeout) open pooled connections, while both plain getConnection overloads throw.
 * Serializable and Referenceable come from the parent, whose getReference names the runtime class,
 * so a JNDI lookup rebuilds this subclass.
 */
package com.selnerio.jdbc;

import java.io.Serializable;
import java.sql.SQLException;

import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class SelnerioConnectionPoolDataSource
    extends SelnerioDataSource implements ConnectionPoolDataSource,
                                       Serializable,
                                       Referenceable {

    /**
     * Uses the user and password stored on this object, not ones from a caller.
     */
    public PooledConnection getPooledConnection() throws SQLException {
        PooledConnection pcon = getPooledConnection(user, password);
        return pcon;
    }

    public PooledConnection getPooledConnection(String user,
                                                String password) throws SQLException {
        // Every call opens a new SelnerioPooledConnection built from this object's settings and
        // loginTimeout.
        PooledConnection pcon =
            new SelnerioPooledConnection(serverName,
                                      portNumber,
                                      databaseName,
                                      user,
                                      password,
                                      loginTimeout);
        return pcon;
    }

    //------------------------- JDBC 2.0 Optional -----------------------------

    public java.sql.Connection getConnection() throws SQLException {
        throw ErrorFactory.createExceptionWithArg(-22074, "getConnection");
    }

    public java.sql.Connection getConnection(String user,
                                             String password) throws SQLException {
        // Delegates, so this overload throws the same exception as the no-argument form.
        return getConnection();
    }
}
