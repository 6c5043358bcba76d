/*
 * Read-only java.sql.Blob over a server-side large object, identified by statement id, lob id and
 * locator. At creation it records the connection's transaction counter and the statement's comp
 * number. length, getBinaryStream and getBytes throw -22087 once that counter has moved on, or
 * when the connection's lastCommitMode is 89 and the comp number has moved on. getBinaryStream
 * reads through a LobStream, and getBytes reads through the connection's stateBuf under the
 * connection lock. Positioned search, updates, truncate, free and the ranged stream all throw
 * -22000.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public final class Blob implements java.sql.Blob {
    private Connection connection;
    private StatementContext state;
    private int statementId;
    private int lobId;
    private byte[] locator;
    private long lobLength;
    /**
     * Snapshots of the live counters, taken at creation; a live value larger than its snapshot
     * marks this object as stale.
     */
    private long connectionCounter;
    private long compNumber;

    Blob(Connection connection, StatementContext state, int lobId, byte[] locator, long lobLength) {
        this.connection = connection;
        this.state = state;
        this.statementId = state.getStatementId();
        this.lobId = lobId;
        this.locator = locator;
        this.lobLength = lobLength;
        this.compNumber = state.getCompNumber();
        this.connectionCounter = connection.txCounter;
    }

    @Override
    public final long length() throws SQLException {
        // The same two staleness checks open length, getBinaryStream and getBytes, so the stored
        // length is returned only while both snapshots are still current.
        if (connectionCounter < connection.txCounter) {
            throw DriverUtil.createExceptionWithArg(-22087, "Blob");
        } else if (connection.lastCommitMode == 89 && compNumber < state.getCompNumber()) {
            throw DriverUtil.createExceptionWithArg(-22087, "Blob");
        } else {
            return lobLength;
        }
    }

    @Override
    public final InputStream getBinaryStream() throws SQLException {
        if (connectionCounter < connection.txCounter) {
            throw DriverUtil.createExceptionWithArg(-22087, "Blob");
        } else if (connection.lastCommitMode == 89 && compNumber < state.getCompNumber()) {
            throw DriverUtil.createExceptionWithArg(-22087, "Blob");
        } else {
            // Each call builds a new LobStream from the stored lob identity and length.
            return (new LobStream(connection, state, statementId, lobId, locator, lobLength));
        }
    }

    @Override
    public final byte[] getBytes(long position, int length) throws SQLException {
        // Locked on the connection because the read goes through the connection's shared stateBuf.
        synchronized (connection) {
            if (connectionCounter < connection.txCounter) {
                throw DriverUtil.createExceptionWithArg(-22087, "Blob");
            }
            else if (connection.lastCommitMode == 89 && compNumber < state.getCompNumber()) {
                throw DriverUtil.createExceptionWithArg(-22087, "Blob");
            }
            else {
                // position is 1-based, so lobLength-(position-1) is the number of bytes left from
                // it: lobLength 10, position 4, length 20 gives 7; position 12 gives -1, clamped
                // to an empty array.
                byte[] outbuf = new byte[(int)Math.max(Math.min(lobLength-(position-1), length),0)];
                // outbuf.length bounds how many bytes writeLobAll is asked to store.
                connection.stateBuf.writeLobAll(statementId, lobId, lobLength, locator, outbuf, 0, position, outbuf.length);
                return outbuf;
            }
        }
    }

    @Override
    public final long position(java.sql.Blob pattern, long start) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "Blob.position");
    }

    @Override
    public final long position(byte[] pattern, long start) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "Blob.position");
    }

    @Override
    public final int setBytes(long index, byte[] bytes) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "positioned Blob updates");
    }

    @Override
    public final int setBytes(long index, byte[] bytes,
            int offset, int len) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "positioned Blob updates");
    }

    @Override
    public final OutputStream setBinaryStream(long pos) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "positioned Blob updates");
    }

    @Override
    public final void truncate(long position) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "Blob.truncate");
    }

    @Override
    public final void free() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "Blob.free");
    }

    @Override
    public final InputStream getBinaryStream(long start, long length) 
            throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "Blob.getBinaryStream");
    }
}
