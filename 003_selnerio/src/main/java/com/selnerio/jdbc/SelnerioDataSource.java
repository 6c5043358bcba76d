/*
 * Holds connection properties as bean fields with defaults and opens a new driver Connection from
 * them on each getConnection call; no connection is cached or shared. getReference exports the
 * same properties as string addresses for JNDI, and toString prints them with the password masked.
 * The login timeout and log writer are transient, so a deserialized instance has a timeout of 0
 * and no log writer.
 */
package com.selnerio.jdbc;

import java.io.PrintWriter;
import java.sql.SQLException;

/*
 * The SelnerioDataSource  provides standard JDBC data source interface.
 */
public class SelnerioDataSource implements javax.sql.DataSource,
                                        javax.naming.Referenceable,
                                        java.io.Serializable {

    // --- Members -----------------------------------------------------------

    // Seconds before login time out
    transient int          loginTimeout        = 0;
              /**
               * Stored and returned by the accessors but never passed to the Connection this class
               * creates.
               */
              transient private PrintWriter    log                 = null;
       
    /**
     * Defaults used when a property is never set: port 1360 on localhost, with empty database,
     * user and password strings.
     */
    String                 description         = "Selnerio SQL server";
    String                 serverName          = "localhost";
    int                    portNumber          = 1360;
    String                 databaseName        = "";
    String                 user                = "";
    String                 password            = "";

    // --- getConnection/getConnection ---------------------------------------

    /**
     * Create a connection instance.
     *
     * @return                  Connection
     * @exception SQLException
     */
    public java.sql.Connection getConnection()
           throws SQLException 
    { 
        // Uses the stored user and password; the pooled subclass overrides both overloads so that
        // either one throws.
        return getConnection(user, password); 
    }

    public java.sql.Connection getConnection(String user, String password)
           throws SQLException {
        // Each call opens a separate Connection; the port is passed as decimal text, e.g. 1360
        // becomes "1360", and the timeout in seconds.
        return new com.selnerio.jdbc.Connection(serverName,
                                             Integer.toString(portNumber),
                                             databaseName,
                                             user,
                                             password,
                                             loginTimeout);
    }

    // --- (set/get)LogWriter ------------------------------------------------

    /**
     * Sets the logging output stream.
     *
     * @param log       Stream
     */
    public void setLogWriter(PrintWriter log){
       this.log = log;
    }

    // @returns                Output stream
    public PrintWriter getLogWriter() {
        return log;
    }

    // --- Set/Get LoginTimeout ----------------------------------------------

    public void setLoginTimeout(int seconds) throws SQLException {
        // Negative values are rejected with -22034; zero is accepted and is also the default.
        if (seconds < 0) {
            throw DriverUtil.createException(-22034);
        }
        loginTimeout = seconds;
    }

    public int getLoginTimeout(){
        return loginTimeout;
    }

    /**
     * Logging through java.util.logging is not offered, so this always throws.
     */
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
    }

    /**
     * Wrapping is not supported: isWrapperFor and unwrap both throw -22000 for any interface,
     * including this class's own.
     */
    public boolean isWrapperFor(Class iface) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
    }

    public Object unwrap(Class iface) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
    }
    // --- getReference ----------------------------------------------------------
    /**
     * Gives a representation of this DataSource.
     */
    public javax.naming.Reference getReference() throws javax.naming.NamingException
    {
        // JNDI rebuilds the data source through SelnerioFactory from these string properties. The
        // port is stored as decimal text, and loginTimeout is not included.
        javax.naming.Reference ref 
            = new javax.naming.Reference(this.getClass().getName(),
                                     "com.selnerio.jdbc.SelnerioFactory",
                                     null);
        ref.add(new javax.naming.StringRefAddr("description", description));
        ref.add(new javax.naming.StringRefAddr("serverName",  serverName));
        ref.add(new javax.naming.StringRefAddr("portNumber",  ""+portNumber));
        ref.add(new javax.naming.StringRefAddr("databaseName",  databaseName));
        ref.add(new javax.naming.StringRefAddr("user",  user));
        // The password goes into the reference as given, unlike toString, which masks it.
        ref.add(new javax.naming.StringRefAddr("password",  password));
        return ref;
    }

    // --- setDescription/getDescription --------------------------------------

    public void setDescription(String value) {
        description = value;
    }
    public String getDescription() {
        return description;
    }

    // --- setServerName/getServerName --------------------------------------

    public void setServerName(String value) {
        serverName = value;
    }
    public String getServerName() {
        return serverName;
    }

    // --- setPortNumber/getPortNumber --------------------------------------

    public void setPortNumber(int value) {
        // Setters store values as given, without range or null checks.
        portNumber = value;
    }
    public int getPortNumber() {
        return portNumber;
    }

    // --- setDatabaseName/getDatabaseName --------------------------------------

    public void setDatabaseName(String value) {
        databaseName = value;
    }
    public String getDatabaseName() {
        return databaseName;
    }

    // --- setUser/getUser ----------------------------------------------------

    public void setUser(String value) {
        user = value;
    }
    public String getUser() {
        return user;
    }

    // --- setPassword/getPassword --------------------------------------------

    public void setPassword(String value) {
        password = value;
    }
    public String getPassword() {
        return password;
    }

    // ---  toString --------------------------------------------------------------
    /**
     * Gives a the values for this DataSource in a String format.
     */
    public String toString()
    {
        String name = this.getClass().getName();
        StringBuffer    sb = new StringBuffer();

        sb.append(name);
        sb.append(" Description=");
        sb.append(description);
        sb.append(" serverName=");
        sb.append(serverName);
        sb.append(" portNumber=");
        sb.append(portNumber);
        sb.append(" databaseName=");
        sb.append(databaseName);
        sb.append(" user=");
        sb.append(user);
        sb.append(" password=");
        // A fixed mask replaces the password, so neither its length nor its content appears in the
        // output.
        sb.append("********");

        return sb.toString();
    }

}
