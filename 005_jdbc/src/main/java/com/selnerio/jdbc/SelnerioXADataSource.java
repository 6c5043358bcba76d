package com.selnerio.jdbc;

import javax.sql.XAConnection;

/**
 * A factory for XA connections.
 *  <p>
 * For PooledConnections see SelnerioConnectionPoolDataSource.java
 * For usual connections see SelnerioDataSource.java
 * */

public class SelnerioXADataSource extends SelnerioDataSource implements javax.sql.XADataSource, java.io.Serializable, javax.naming.Referenceable {

    // ------------------ XADataSource implementation ---------------------

    /**
     * Attempts to establish a database connection.
     */
    public XAConnection getXAConnection() throws java.sql.SQLException{
	// Uses the user and password already stored on this data source.
	return getXAConnection(user, password);
    }

    /**
     *	Attempts to establish a database connection with specified user name and password.
     */
    public XAConnection getXAConnection(String user, String password) throws java.sql.SQLException{
	// Each call opens a new XA connection with the stored server, port, database and login
	// timeout.
	return new SelnerioXAConnection(serverName, portNumber, databaseName, user, password, loginTimeout); // pass the information to the xaconnection
    }
    
    /**
     * Plain connections are refused; only XA connections come from this class.
     */
    public java.sql.Connection getConnection() throws java.sql.SQLException{
        throw ErrorFactory.createExceptionWithArg(-22074, "getConnection");
    }

    /**
     * The credentials are ignored. This always throws, through getConnection().
     */
    public java.sql.Connection getConnection(String user, String password) throws java.sql.SQLException{
        return getConnection();
    }

}
