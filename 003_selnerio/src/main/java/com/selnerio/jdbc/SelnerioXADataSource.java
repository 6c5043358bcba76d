/*
 * An XA data source that hands out only XA connections. Both plain getConnection forms throw, and
 * each getXAConnection call creates a new connection from the inherited server, port, database and
 * timeout settings.
 */
package com.selnerio.jdbc;

import java.io.Serializable;
import java.sql.SQLException;

import javax.naming.Referenceable;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class SelnerioXADataSource extends SelnerioDataSource implements XADataSource, Serializable, Referenceable {
	public java.sql.Connection getConnection() throws SQLException {
		throw DriverUtil.createExceptionWithArg(-22074, "getConnection");
	}

	public java.sql.Connection getConnection(String s, String s1) throws SQLException {
		// Ignores the given credentials and always throws, like the no-argument form.
		return getConnection();
	}

	public javax.sql.XAConnection getXAConnection() throws SQLException {
		// Uses the user and password held by the data source.
		return getXAConnection(user, password);
	}

	public javax.sql.XAConnection getXAConnection(String user, String password) throws SQLException {
		return new com.selnerio.jdbc.MimXAConnection(serverName, portNumber, databaseName, user, password, loginTimeout);
	}
}
