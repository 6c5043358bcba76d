package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * An input stream that fetches it's data from a stream on the server.
 * When the server stream is exhausted, it fetches the next block.
 */

public class LobStream extends InputStream
                       implements ConnectionOccupant {

    protected Connection connection;
    protected StatementHandle component;

    protected Mimbuf lobAccessor;
    protected int lobNumber;              /* Locator to be read */
    protected int columnIndex;            /* Column to be read */
    protected byte[] lobKey;              /* LOB key */
    protected long totalLength;           /* The total length of the LOB on the server side. */
    private long connectionVersion;
    private long componentVersion;
    protected int pendingLength;          /* Number of bytes left to read from the server side. */
    protected byte[] bufferData;          /* Data excerpt */
    protected int bufferedLength;         /* Length of data excerpt */
    protected int bufferOffset;           /* Where to start in the buffer */
    protected long requestedPosition;     /* Next position to request from the server */
    protected long position;

    protected long markPosition;
    protected int markLimit;

    public LobStream(Connection connection,
                      StatementHandle component,
                      int lobNumber,
                      int columnIndex,
                      byte[] lobKey,
                      long lobLength) {
        this.connection = connection;
        this.component = component;                       // Version control.
        // These snapshots are compared in checkValid. Once the connection's txnCount or the
        // component's number moves past them, the stream is closed.
        this.connectionVersion = connection.txnCount;
        if (component != null)
            this.componentVersion = component.getCompNumber();

        this.lobAccessor = connection.newMimBuf(ErrorFactory.timesFour(14));

        this.lobNumber = lobNumber;
        this.columnIndex = columnIndex;
        this.lobKey = lobKey;
        this.totalLength = lobLength;

        bufferData = null;
        bufferedLength = 0;
        pendingLength = 0;
        requestedPosition = 0;            // Position requested. (0 based)
        position = 0;                     // Current position. (0 based)

        // Initialize mark
        markPosition = 0;
        markLimit = 0;
    }

    /**
     * Available bytes in stream.
     */
    public int available() throws IOException {
        // This counts locally buffered bytes plus the bytes of the current chunk still waiting on
        // the socket. It does not count the rest of the LOB on the server.
        return bufferedLength + pendingLength;
    }

    /**
     * Close LOB stream and free buffers.
     */
    public void close() throws IOException {
        try {
            closeLocked();
        } catch (SQLException ex) {
            throw ErrorFactory.toIOException(ex);
        }
    }

    /**
     * Close LOB stream and free buffers while holding the lock
     * of the connection.
     */
    protected void closeLocked() throws SQLException {
        if (connection != null) {
            // closeStream reads from the shared socket, so it runs under the connection's lock.
            synchronized (connection) {
                closeStream();
            }
        }
    }

    /**
     * Close LOB stream and free buffers.
     */
    protected void closeStream() throws SQLException {
        // Skip over data so that the tcp/ip can be used by other threads
        skipPendingData();

        // Free the streams data.
        bufferData = null;
        // Clearing connection below makes every later read or skip fail in checkValid with -22076.
        bufferedLength = 0;
        markPosition = 0;

        // Release this stream and stop further reads.
        connection = null;
    }

    /**
     * Marks the current position in this input stream and remembers how
     * many bytes may be read before the mark is dropped.
     */
    public void mark(int markLimit) {
        // Remember the current position.
        markPosition = position;
        // read counts markLimit down as it copies bytes into bufferData. At 0, no further bytes
        // are saved for reset.
        this.markLimit = markLimit;
    }

    /**
     * Tests if this input stream supports the mark and reset methods.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Repositions this stream to the position at the time the mark method was
     * last called on this input stream.
     */
    public void reset() throws IOException {
        // If the stream has moved back no further than bufferOffset, the bytes still sit in
        // bufferData and are reused. For example, with bufferOffset 100 and 40 bytes read since
        // the mark, the offset becomes 60 and bufferedLength grows by 40. Otherwise the chunk is
        // dropped, and the next read refetches from markPosition.
        try {
            // Did we move at all?
            if (position != markPosition) {
                // Did we move within bufferData? Then reuse the data.
                if (bufferedLength > 0 && (position - markPosition) <= bufferOffset) {
                    // Yes, move back to markPosition
                    bufferOffset = (int)(bufferOffset - (position - markPosition));
                    bufferedLength = (int)(bufferedLength + (position - markPosition));
                    // Just move back markPosition
                    position = markPosition;
                } else {
                    // No, reposition where mark was set.
                    skipPendingData();
                    bufferedLength = 0;
                    requestedPosition = markPosition;
                    position = markPosition;
                }
            }
        } catch (SQLException ex) {
            throw ErrorFactory.toIOException(ex);
        }
    }

   /**
     * Skips over and discards n bytes of data from this input stream.
     */
    public long skip(long n) throws IOException {
        // A negative n is treated as 0. Bytes are skipped from the buffer first, then from the
        // socket, then from data not yet requested, up to totalLength.
        long skipped = Math.max(0, n);
        n = skipped;

        checkValid();

        try {
            if (bufferedLength > 0 && n > 0) {
                long localSkip = Math.min(bufferedLength, n);
                bufferedLength = (int)(bufferedLength - localSkip);
                bufferOffset = (int)(bufferOffset + localSkip);
                position += localSkip;
                n -= localSkip;
            }
            if (pendingLength > 0 && n > 0) {
                long remoteSkip = Math.min(pendingLength, n);
                synchronized (connection) {
                    connection.skipServerData(null, remoteSkip);
                }
                pendingLength = (int)(pendingLength - remoteSkip);
                position += remoteSkip;
                n -= remoteSkip;
            }

            if (n > 0) {
                // Advance past data not yet requested from the server
                long virtualSkip = Math.min(totalLength - position, n);
                position += virtualSkip;
                n -= virtualSkip;
            }

            // Once no buffered or pending bytes remain, the next fetchChunk starts right after the
            // skipped range. The value returned is smaller than n only at the end of the LOB.
            if (bufferedLength == 0 && pendingLength == 0) {
                requestedPosition = position;
            }

            return (skipped - n);

        } catch (SQLException ex) {
            throw ErrorFactory.toIOException(ex);
        }
    }

    /**
     * Read one single byte.
     * Note that this is rather inefficient. If the stream can be buffered, use
     * a BufferedInputStream instead.
     */
    public int read() throws IOException {
        checkValid();

        if (bufferedLength == 0) {
            try {
                // Up to 4096 bytes of the current chunk are moved into bufferData before the
                // one-byte read.
                synchronized (connection) {
                    fillBuffer(4096);
                }
            } catch (SQLException ex) {
                throw ErrorFactory.toIOException(ex);
            }
        }
        byte[] b = connection.bufferPool.getBuffer(3);
        return (read(b, 0, 1) == 1) ? ErrorFactory.unsignedByte(b[0]) : -1;
    }

    /**
     * Reads some number of bytes from the input stream and stores them into
     * the buffer array b. Must be thread safe.
     */
    public int read(byte[] b, int offset, int len) throws IOException {
        int currentOffset = offset;
        int requestedLen = len;
        int bytesRead = 0;
        boolean endOfData = false;

        checkValid();

        // Lock such that only one thread can read at a time. This might
        // reuse buffer space that the other one is also using.
        synchronized (connection) {

            try {
                while (requestedLen > 0 && !endOfData) {

                    // Copy from buffered data
                    if (bufferedLength > 0 && requestedLen > 0) {

                        int realReadLen = Math.min(bufferedLength, requestedLen);

                        System.arraycopy(bufferData, bufferOffset, b, currentOffset, realReadLen);
                        currentOffset += realReadLen;
                        requestedLen -= realReadLen;
                        bufferedLength -= realReadLen;
                        bufferOffset += realReadLen;
                        bytesRead += realReadLen;
                    }

                    // Still some data that is requested and there might also be more.
                    if (requestedLen > 0 && !endOfData) {

                        // Some internal error checking...
                        // If we have something in the buffer, no need to fetch data.
                        if (bufferedLength > 0) {
                            // The buffer is full but there is more data requested.
                            throw ErrorFactory.toIOException(ErrorFactory.createExceptionWithArg(-22046,
                                    "LobStreamm.read(byte[],int,int) " +
                                    "bufferedDataLen ("+bufferedLength+")>0"));
                        }

                        // Data can only come from the server.
                        if (pendingLength == 0) {
                            // Nothing in the buffer so we have to fetch it.
                            if (requestedPosition >= totalLength) {
                                // The end is reached only when nothing is pending and every byte
                                // up to totalLength has been requested.
                                endOfData = true;
                            } else {
                                fetchChunk(connection.socketTimeout);
                                // fetchChunk realigns position past the bytes already copied in
                                // this call; they are added again below.
                                position -= bytesRead;
                            }
                        }

                        // Read data directly from server connection
                        int realReadLen = Math.min(pendingLength, requestedLen);

                        // Chunk bytes go straight into the caller's array. bufferData gets a copy
                        // only while a mark is active.
                        int actuallyRead = connection.readSocket(null, b, currentOffset, realReadLen);

                        // Build the buffer data if someone has called mark().
                        // Never store more than the buffer can hold
                        if (markLimit > 0 && bufferData != null) {
                            // When the copy would overflow bufferData, saving for the mark stops
                            // (markLimit 0), so a later reset must refetch from the server.
                            if (bufferOffset + actuallyRead <= bufferData.length) {
                                // Still within buffer, save data
                                System.arraycopy(b, currentOffset, bufferData, bufferOffset, actuallyRead);
                                markLimit -= actuallyRead;
                            } else {
                                bufferOffset = 0;
                                markLimit = 0;
                            }
                        } else {
                            bufferOffset = 0;
                        }

                        currentOffset += actuallyRead;
                        requestedLen -= actuallyRead;
                        pendingLength -= actuallyRead;
                        bytesRead += actuallyRead;
                    }
                }
            } catch (SQLException ex) {
                throw ErrorFactory.toIOException(ex);
            }
        }

        // -1 is returned only when the end was reached with nothing read. A partial read returns
        // its count.
        if (endOfData && bytesRead == 0) {
            return -1;
        } else {
            position += bytesRead;

            return bytesRead;
        }
    }

    /**
     * Skip the pending data.
     */
    protected void skipPendingData() throws SQLException {
        // Drains the rest of the current chunk from the socket, so that the connection's next
        // reply starts at a clean point.
        if (pendingLength > 0) {
            connection.skipServerData(null, pendingLength);
            pendingLength = 0;
        }
    }

    /**
     * Fills data buffer for later use.
     */
    private void fillBuffer(int maxLength) throws SQLException {
        int remainingLength;

        // Before we can perform a mark(), we need to get some data
        if (pendingLength > 0) {
            // We still have some data
            remainingLength = Math.min(maxLength, pendingLength);
            // Allocate buffer
            if (bufferData == null) {
                // The first fill sizes the buffer to the requested length. Later fills grow it to
                // bufferedLength + remainingLength and move the unread bytes to the front.
                bufferData = new byte[remainingLength];
                bufferOffset = 0;
            } else if (bufferData.length < bufferOffset + bufferedLength + remainingLength) {
                // Current buffer is not large enough. Reallocate buffer space
                // for the combined length of requested buffer data and
                // buffered data.
                byte[] tmpLob = new byte[bufferedLength + remainingLength];
                System.arraycopy(bufferData, bufferOffset, tmpLob, 0, bufferedLength);
                bufferData = tmpLob;
                bufferOffset = 0;
            }
            // readSocket may return fewer bytes than asked, so the loop repeats until
            // remainingLength reaches 0.
            while (remainingLength > 0) {
                int actuallyRead = connection.readSocket(null, bufferData, bufferOffset + bufferedLength, remainingLength);
                pendingLength -= actuallyRead;
                remainingLength -= actuallyRead;
                bufferedLength += actuallyRead;
                if (markLimit > 0) {
                    markLimit -= actuallyRead;
                }
            }
            if (markLimit < 0) {
                markLimit = 0;
            }
        }
    }

    /**
     * Reads all pending data from the server into the buffer.
     */
    public void saveToBuffer() throws SQLException {

        // Pulls the whole pending chunk into bufferData. Any byte left behind is reported as error
        // -22046.
        fillBuffer(Integer.MAX_VALUE);

        if (pendingLength > 0) {
            throw ErrorFactory.createExceptionWithArg(-22046,
                                                      "LobStream.saveToBuffer() " +
                                                      "iStreamLen ("+pendingLength+")>0");
        }
    }

    /**
     * Actually execute a read on the server side.
     */
    protected void fetchChunk(int tryRead) throws IOException {
        int readLen;

        try {
            // Stream positions are 0-based, while the server position passed here is
            // requestedPosition + 1.
            readLen = lobAccessor.readLob(null,
                                          lobNumber,
                                          columnIndex,
                                          lobKey,
                                          0,
                                          totalLength,
                                          requestedPosition+1,
                                          tryRead);


            // Occupy the connection again.
            connection.setOccupant(this);

        }
        catch (SQLException ex) {
            // Only the message of the SQLException is kept in the IOException.
            throw new IOException(ex.getMessage());
        }

        // position is realigned to the start of the new chunk. Its readLen bytes wait on the
        // socket, and the next request starts after them.
        position = requestedPosition;
        pendingLength = readLen;
        requestedPosition += readLen;
    }

    /**
     * Free the streams data.
     */
    protected void finalize() throws Throwable {
        close();
    }

    /**
     * Make sure this stream doesn't become a zombie.
     */
    private void checkValid() throws IOException {
        // A stream whose transaction or statement has moved on is closed here, and every call
        // after that fails with -22076.
        try {
            // Check transaction.
            if ((connection != null &&
                    connectionVersion < connection.txnCount) ||
                // Check statement.
                (component != null &&
                    componentVersion < component.getCompNumber())) {
                closeStream();
            }
            if (connection == null) {
                throw ErrorFactory.createException(-22076);
            }
        } catch (SQLException ex) {
            throw ErrorFactory.toIOException(ex);
        }
    }

    /**
     * Access method for InputStreamReader.ready()
     * @return true if there is any data that can be read without causing a blocking I/O
     */
    boolean hasBufferedData() throws IOException {
        // Pending socket bytes count as available, because they belong to a chunk the server has
        // already sent.
        return pendingLength > 0 || bufferedLength > 0;
    }
}
