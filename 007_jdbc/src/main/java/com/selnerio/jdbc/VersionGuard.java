package com.selnerio.jdbc;

import java.sql.SQLException;

/** A utility for "versioned" entities to consistently check for changes
 * in server versions. */
abstract class VersionGuard {

    protected SessionContext owner;
    protected Connection connection;
    private long startVersion;
    private long compNumber;

    VersionGuard(Connection conn, SessionContext forOwner) {
	this.connection = conn;
	this.owner = forOwner;
	this.compNumber = forOwner.getCompNumber();
	this.startVersion = conn.commitCount;
    }

    // checkSupported -
    // Throws if the connection or the owner has changed since this object
    // was created.
    protected final void checkSupported(String what) throws SQLException {
	// Passes only when nothing was committed since creation, and either sentAutoCommit is 88 or
	// the owner's comp number has not advanced.
	if (startVersion >= connection.commitCount
	    && (connection.sentAutoCommit == 88
		|| compNumber >= owner.getCompNumber()))
	    return;
	else
	    throw SqlErrors.create(-22087, what);
    }
}
