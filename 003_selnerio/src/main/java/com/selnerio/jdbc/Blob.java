/*
 * Read-only java.sql.Blob over a server-side value named by lobid. It captures the connection's
 * transaction number and the communicator's comp number at creation. length, getBinaryStream and
 * getBytes refuse with -22087 once the transaction has advanced, or, while dbAutoCommit is 89,
 * once the comp number has advanced. Writes, searches, free and ranged streams all throw -22000.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public final class Blob implements java.sql.Blob {

	protected Connection con;
	protected Communicator communicator;
	protected int statementId;
	protected int columnNumber;
	protected byte [] lobid;
	protected long lobLength;
	private long txNumber;
	private long compNumber;

	Blob (Connection con, Communicator communicator, int columnNumber,
		  byte [] lobid, long lobLength) {
		this.con = con;
		this.communicator = communicator;
		this.statementId = communicator.getStatementId();
		this.columnNumber = columnNumber;
		this.lobid = lobid;
		this.lobLength = lobLength;
		compNumber = communicator.getCompNumber();
		// These snapshots are compared against current values in the staleness checks before each
		// read.
		txNumber = con.txNumber;
	}

	//   java.sql.Blob methods
	//

	public long length() throws SQLException {
		if (txNumber < con.txNumber  ||
			con.dbAutoCommit == 89 &&
			compNumber < communicator.getCompNumber())
			throw JDBC.newException(-22087, "Blob");
		return lobLength;
	}

	public InputStream getBinaryStream() throws SQLException {
		if (txNumber < con.txNumber  ||
			con.dbAutoCommit == 89 &&
			compNumber < communicator.getCompNumber())
			throw JDBC.newException(-22087, "Blob");
		return new LobStream(con, communicator,
							 statementId, columnNumber, lobid, lobLength);
	}

	public byte[] getBytes(long index, int length) throws SQLException {
		// The lock on con serialises use of the connection's shared smallBuf.
		synchronized(con) {
			if (txNumber < con.txNumber  ||
				con.dbAutoCommit == 89 &&
				compNumber < communicator.getCompNumber())
				throw JDBC.newException(-22087, "Blob");

			// Sized by actualLengthFromPos, so reading past the end returns an empty array.
			byte [] buffer = new byte[actualLengthFromPos(index, length)];
			con.smallBuf.lobGetBytes(statementId, columnNumber, lobLength,
									 lobid, buffer, 0, index, buffer.length);
			return buffer;
		}
	}

	public long position(java.sql.Blob pattern, long start)
		throws SQLException {
		throw JDBC.newException(-22000, "Blob.position");
	}

	public long position(byte [] pattern, long start)
		throws SQLException {
		throw JDBC.newException(-22000, "Blob.position");
	}

	public int setBytes(long pos, byte [] bytes) throws SQLException {
		throw JDBC.newException(-22000, "Blob.setBytes");
	}

	public int setBytes(long pos, byte [] bytes, int offset, int len) throws SQLException {
		throw JDBC.newException(-22000, "Blob.setBytes");
	}

	public OutputStream setBinaryStream(long pos) throws SQLException {
		throw JDBC.newException(-22000, "Blob.setBinaryStream");
	}

	public void truncate(long len) throws SQLException {
		throw JDBC.newException(-22000, "Blob.truncate");
	}

	public void free() throws SQLException {
		throw JDBC.newException(-22000, "Blob.free");
	}

	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		throw JDBC.newException(-22000, "Blob.getBinaryStream");
	}

	/**
	 * pos is 1-based. For example, lobLength 100, pos 91 and length 20 give min(10, 20) = 10, and
	 * a pos of 150 gives a negative count that clamps to 0.
	 */
	protected int actualLengthFromPos(long pos, int length) {
		return (int)Math.max(Math.min(lobLength-(pos-1), length), 0);
	}
}
