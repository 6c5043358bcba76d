/*
 * Abstract base for Clob implementations: it leaves every Clob operation to subclasses and
 * supplies shared checks. checkOpen delegates to the inherited checkSupported with the name Clob.
 * checkRange rejects positions below 1 with -22112 and negative lengths with -22113, matching the
 * one-based positions of the Clob API.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/* package */abstract class ClobBase extends VersionGuard implements Clob {
	/* package */ ClobBase(Connection connection, SessionContext session) {
		super(connection, session);
	}

	protected final void checkOpen() throws SQLException {
		checkSupported("Clob");
	}

	public abstract long length() throws SQLException;

	public abstract InputStream getAsciiStream() throws SQLException;

	public abstract Reader getCharacterStream() throws SQLException;

	public abstract String getSubString(long pos, int length) throws SQLException;

	protected static void checkRange(long pos, int length) throws SQLException {
		if (pos < 1) {
			throw SqlErrors.create(-22112, String.valueOf(pos));
		}

		if (length < 0) {
			throw SqlErrors.create(-22113, String.valueOf(length));
		}
	}

	public abstract long position(Clob pattern, long pos) throws SQLException;

	public abstract long position(String pattern, long pos) throws SQLException;

	public abstract int setString(long pos, String str) throws SQLException;

	public abstract int setString(long pos, String str, int offset, int length) throws SQLException;

	public abstract OutputStream setAsciiStream(long pos) throws SQLException;

	public abstract Writer setCharacterStream(long pos) throws SQLException;

	public abstract void truncate(long length) throws SQLException;

	/**
	 * Counts Unicode code points in a char range by skipping low surrogates, so a surrogate pair
	 * counts once; for example, a letter followed by one pair is 3 chars and gives a count of 2.
	 */
	protected static int countCodePoints(char[] buffer, int offset, int length) {
		int count = 0;

		for (int i = 0; i < length; i++) {
			char c = buffer[offset + i];

			/*
			 * Ignore all low surrogates.
			 */
			if (c < '\uDC00' || c > '\uDFFF') {
				++count;
			}
		}

		return count;
	}
}
