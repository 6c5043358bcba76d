package com.selnerio.jdbc;

import java.sql.SQLException;

/**
* The SelnerioConnectionPoolDataSource can be used to obtain physical connections
* to a Selnerio SQL server in the form of PooledConnection objects. Each
* PooledConnection object may then be managed by a connection pool in
* application server software.<br>
* <br>
* An example of how to build a pool with the SelnerioConnectionPoolDataSource class:<br>
* <br>
* SelnerioConnectionPoolDataSource cpds = new SelnerioConnectionPoolDataSource();<br>
* PooledConnection pc = cpds.getPooledConnection();<br>
* The application can then use the PooledConnection object as pool element.<br>
*/
public class SelnerioConnectionPoolDataSource
    extends SelnerioDataSource
    implements javax.sql.ConnectionPoolDataSource,
               java.io.Serializable,
               javax.naming.Referenceable
{
    /*
     *  Creates a PooledConnection object based on the current property
     *  values of the SelnerioConnectionPoolDataSource from which this method is
     *  called.
     */
    public javax.sql.PooledConnection getPooledConnection()
           throws SQLException
    {
          // Uses the user and password properties inherited from SelnerioDataSource.
          return getPooledConnection(user, password);
    }

    /*
     *  Creates a PooledConnection object based on the current property
     *  values of the SelnerioConnectionPoolDataSource from which this method is
     *  called.
     *
     *  Parameters:
     *
     *     user - User name
     *     password - Password assigned with the user
     */
    public javax.sql.PooledConnection
           getPooledConnection(String user, String password)
           throws SQLException
    {
          // Each call opens a new physical connection, using the login timeout in seconds from
          // this data source.
          return new com.selnerio.jdbc.MimPooledConnection(serverName,
                                                        portNumber,
                                                        databaseName,
                                                        user,
                                                        password,
                                                        loginTimeout);
    }

    // --- getConnection/getConnection ---------------------------------------

    /*
     * Both methods throw an exception on this data source.
     */

    public java.sql.Connection getConnection()
           throws SQLException
    {
        // This data source hands out pooled connections only. Plain getConnection is always
        // refused with -22074, with or without credentials.
        throw DriverUtil.createExceptionWithArg(-22074, "getConnection");
    }
    public java.sql.Connection getConnection(String user, String password)
           throws SQLException 
    { 
        return getConnection(); 
    }
}
