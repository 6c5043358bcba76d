package com.selnerio.jdbc;

/*
 * An XADataSource for Selnerio SQL that hands out XAConnection objects.
 */

public class SelnerioXADataSource extends SelnerioDataSource
                               implements java.io.Serializable,
                                          javax.naming.Referenceable, javax.sql.XADataSource
{

  private static final long serialVersionUID = 1L;
/*
 * getXAConnection: This method returns the XAConnection object created via
 * a call to getXAConnection(String username, String password) on the
 * object SelnerioXADataSource with the user and password properties of this
 * object.
 */
  public javax.sql.XAConnection getXAConnection()
    throws java.sql.SQLException
  {
    return getXAConnection(user, password);
  }
/*
 * getXAConnection(String, String): This method creates an XAConnection object.
 * The given user and password specify a Selnerio SQL user and the password for
 * that user. The database name property must be set, else an exception is
 * thrown.
 */
  public javax.sql.XAConnection getXAConnection(String user, String password) throws java.sql.SQLException {
    // An empty database name is rejected before any connection object is built. The error text
    // names this class as the source.
    if (databaseName.equals("")) throw SqlErrors.newException(-22091, "the com.selnerio.jdbc.SelnerioXADataSource object");
    return new MimXAConnection(protocol, networkProtocol, serverName, portNumber, databaseName, user, password, service, logWriter);
  }

/*
 * getConnection: Not supported for this data source, it always throws;
 * use getXAConnection() instead.
 */
  public java.sql.Connection getConnection()
    throws java.sql.SQLException
  {
    throw SqlErrors.newException(-22074, "getConnection");
  }

  /**
   * Ignores both arguments and delegates, so this overload always throws as well.
   */
  public java.sql.Connection getConnection(String user, String password)
    throws java.sql.SQLException
  {
    return getConnection();
  }
}
