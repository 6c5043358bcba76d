/*
 * Holds connection settings as JavaBean properties and opens a new driver Connection from them on
 * every getConnection call. Settings can be stored in JNDI through getReference as string
 * addresses and rebuilt by the factory named there. logWriter and loginTimeout are transient, so
 * after deserialization they are back to null and 0, and getReference does not carry the timeout.
 */
package com.selnerio.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

public class SelnerioDataSource
    implements DataSource, Referenceable, Serializable {
    private transient PrintWriter logWriter = null;
    transient int loginTimeout = 0;
    String description = "Selnerio SQL server";
    String serverName = "localhost";
    /**
     * Same default port as the Driver's defaults when a URL gives none.
     */
    int portNumber = 1360;
    String databaseName = "";
    String user = "";
    String password = "";


    //-------------------------- JDBC 2.0 Optional -----------------------------


    public java.sql.Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    /**
     * The parameters shadow the user and password fields, so the given credentials are used and
     * the stored ones stay unchanged; the port is turned into a string for the Connection
     * constructor.
     */
    public java.sql.Connection getConnection(String user,
                                             String password) throws SQLException {
        java.sql.Connection con =
            new Connection(serverName,
                           String.valueOf(portNumber),
                           databaseName,
                           user,
                           password,
                           loginTimeout);
        return con;
    }

    public void setLogWriter(PrintWriter out) {
        this.logWriter = out;
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    /**
     * Zero, the initial value, is accepted; a negative value throws and keeps the old timeout.
     */
    public void setLoginTimeout(int seconds)
        throws SQLException {
        if (seconds < 0) {
            throw ErrorFactory.createException(-22034);
        }
        loginTimeout = seconds;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    //---------------------- JDBC 2.0 Required (Referenceable) -----------------

    /**
     * Returns a JNDI reference describing this data source.
     */
    public Reference getReference() throws NamingException {
        // com.selnerio.jdbc.SelnerioFactory is named as the object factory. The class name comes from
        // getClass, so a subclass is rebuilt as that subclass. The port is stored as a string.
        Reference ref =
            new Reference(getClass().getName(),
                          "com.selnerio.jdbc.SelnerioFactory", null);
        // Each setting becomes a string address keyed by its bean property name.
        ref.add(new StringRefAddr("description", description));
        ref.add(new StringRefAddr("serverName", serverName));
        ref.add(new StringRefAddr("portNumber",
                                  String.valueOf(portNumber)));
        ref.add(new StringRefAddr("databaseName", databaseName));
        ref.add(new StringRefAddr("user", user));
        ref.add(new StringRefAddr("password", password));
        return ref;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getDescription() {
        return description;
    }

    public void setServerName(String value) {
        this.serverName = value;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * No range check here: any int is kept and passed as text on the next connect.
     */
    public void setPortNumber(int value) {
        this.portNumber = value;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setDatabaseName(String value) {
        this.databaseName = value;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public String getUser() {
        return user;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password field is shown as ****, so its value never appears in the text.
     */
    public String toString() {
        return this.getClass().getName() + " Description=" + description +
            " serverName=" + serverName + " portNumber=" + portNumber +
            " databaseName=" + databaseName + " user=" + user + " password=****";
    }
}
