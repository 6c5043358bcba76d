/*
 * Gives read-only JDBC access to a character large object whose bytes stay on the server and are
 * fetched on demand through the owning connection. Each instance records the connection's
 * transaction counter and the statement context's comp number when it is built. Every read method
 * compares these with the current values first, so the value can only be used in the transaction
 * that fetched it. Lengths and positions from the server are byte counts, converted to characters
 * by dividing or multiplying by charWidth. The search, positioned-update, truncate, free and
 * ranged-reader methods throw error -22000.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class Clob implements java.sql.Clob {
	/**
	 * Statement context the value came from; its comp number is read again on each access to
	 * detect a commit made since construction.
	 */
	private StatementContext locator;	
	private Connection connection;
	private int statementId;
	private int columnIndex;
	/**
	 * Server-side identifier of the LOB, passed back unchanged on every fetch.
	 */
	private byte[] lobId;
	/**
	 * Length in bytes as stored, not in characters; with wide values each character takes three
	 * bytes.
	 */
	private long lobLength;
    /**
     * Value of connection.txCounter when this object was built; a higher counter later means
     * another transaction has started and the object is stale.
     */
    private long sessionCounter;
	private long compNumber;
    private boolean wide;
    private int charWidth;  //1 for ASCII (8859-1) or 3 for UTF8
	
	Clob(Connection connection, StatementContext locator, int columnIndex, byte[] lobId, long lobLength, boolean wide) {
		this.connection = connection;
		this.statementId = locator.getStatementId();
		this.columnIndex = columnIndex;
		this.lobId = lobId;
		this.lobLength = lobLength;
		this.locator = locator;
		this.compNumber = locator.getCompNumber();
        this.wide = wide;
        this.charWidth = this.wide ? 3 : 1;
        this.sessionCounter = connection.txCounter;
	}

	/**
	 * Returns the character count by dividing the byte length, so 30 bytes of wide data give 10
	 * characters; no server call is made.
	 */
	public long length() throws java.sql.SQLException {
		// Can only be called in the same transaction as when we fetched the 
		// value and before a possible commit of a new transaction with that change
    		if (sessionCounter < connection.txCounter ||
             	    (connection.lastCommitMode == 'Y' && compNumber < locator.getCompNumber()))
			throw DriverUtil.createExceptionWithArg(-22087, "Clob");

        return lobLength / charWidth;
	}

    public InputStream getAsciiStream() throws java.sql.SQLException {
        // Holds the connection's monitor while checking validity and building the stream, as the
        // other read methods do.
        synchronized(connection) {

            if (sessionCounter < connection.txCounter ||
                    (connection.lastCommitMode == 'Y' && compNumber < locator.getCompNumber()))
                throw DriverUtil.createExceptionWithArg(-22087, "Clob");

            LobStream input = new LobStream(connection, locator, statementId,
                    columnIndex, lobId, lobLength);
            // Wide data is three bytes per character, so it is decoded to characters and exposed
            // again as a byte stream; narrow data is already one byte per character and is
            // returned as is.
            if (wide) {
                return new ReaderInputStream(new InputStreamReader(input, charWidth), 1, true);
            } else {
                return input;
            }
        }
    }

	public Reader getCharacterStream() throws java.sql.SQLException {
        synchronized(connection) {

            if (sessionCounter < connection.txCounter ||
                    (connection.lastCommitMode == 'Y' && compNumber < locator.getCompNumber()))
                throw DriverUtil.createExceptionWithArg(-22087, "Clob");

            LobStream input = new LobStream(connection, locator, statementId,
                    columnIndex, lobId, lobLength);
            return new InputStreamReader(input, charWidth);
        }
	}

	public String getSubString(long pos, int length) throws java.sql.SQLException {
            synchronized(connection) {

                if (sessionCounter < connection.txCounter ||
                        (connection.lastCommitMode == 'Y' && compNumber < locator.getCompNumber()))
                    throw DriverUtil.createExceptionWithArg(-22087, "Clob");

                // Converts the 1-based character position to a 1-based byte position; with wide
                // data, pos 3 gives byte (3-1)*3+1 = 7.
                long readFrom = (pos - 1) * charWidth + 1;
                int byteLength = length * charWidth;
                // Make sure we are not reading outside the string
                int charLength = (int)Math.max(Math.min(lobLength - (readFrom - 1), byteLength), 0) / charWidth;
                // Worked example with wide data, lobLength 30, pos 10, length 5: readFrom is 28,
                // 30-27 = 3 bytes remain, min(3, 15) = 3, so charLength is 1; a start past the end
                // clamps to 0 and gives an empty string. The byte buffer is sized to exactly
                // charLength characters.
                byte[] bytes = connection.protocol.allocateBytes(charLength*charWidth);
                // Fills bytes from the server starting at the same byte position as readFrom, for
                // exactly charLength*charWidth bytes.
                connection.stateBuf.writeLobAll(statementId, columnIndex, lobLength, lobId,
                        bytes, 0, (pos - 1) * charWidth + 1, charLength * charWidth);
                char[] chars = connection.protocol.allocateChars(charLength);
                // Wide bytes are decoded as UTF-8 over the whole byte range; narrow bytes map one
                // to one onto characters.
                if (wide)
                    DriverUtil.decodeUtf8Into(chars, 0, bytes, 0, charLength*charWidth);
                else
                    DriverUtil.bytesToChars(chars, 0, bytes, 0, charLength);
                // The String copies the chars, so both pooled buffers can be handed back to the
                // protocol afterwards and must not be touched after release.
                String retval = new String(chars, 0, charLength);
                connection.protocol.releaseChars(chars);
                connection.protocol.releaseBytes(bytes);
                return retval;
            }
        }

	public long position(java.sql.Clob searchstr, long start) throws java.sql.SQLException {
		// According to Selnerio SQL not supported
		throw DriverUtil.createExceptionWithArg(-22000, "Clob.position");
	}

	public long position(String searchstr, long start) throws java.sql.SQLException {
		// According to Selnerio SQL not supported
		throw DriverUtil.createExceptionWithArg(-22000, "Clob.position");
	}

	public int setString(long pos, String str) throws java.sql.SQLException {
		// Positioned update not supported
		throw DriverUtil.createExceptionWithArg(-22000, "positioned Clob updates");
	}

	public int setString(long pos, String str, int offset, int len) throws java.sql.SQLException {
		// Positioned update not supported
		throw DriverUtil.createExceptionWithArg(-22000, "positioned Clob updates");
	}

	public OutputStream setAsciiStream(long pos) throws java.sql.SQLException {
		// Positioned update not supported
		throw DriverUtil.createExceptionWithArg(-22000, "positioned Clob updates");
	}

	public Writer setCharacterStream(long pos) throws java.sql.SQLException {
		// Positioned update not supported
		throw DriverUtil.createExceptionWithArg(-22000, "positioned Clob updates");
	}

	public void truncate(long length) throws java.sql.SQLException {
		// Not supported
		throw DriverUtil.createExceptionWithArg(-22000, "Clob.truncate");
	}

	public void free() throws java.sql.SQLException {
		// Not supported
		throw DriverUtil.createExceptionWithArg(-22000, "Blob.free");
	}

	public Reader getCharacterStream(long pos, long length) throws java.sql.SQLException {
		// Not supported
		throw DriverUtil.createExceptionWithArg(-22000, "Blob.getBinaryStream");
	}
}
