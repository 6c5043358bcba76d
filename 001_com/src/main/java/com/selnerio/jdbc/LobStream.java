/*
 * Presents a LOB value as an InputStream whose bytes arrive from the server in parts.
 * getAnotherPacket writes a request for the part starting at the 1-based offset pos+1 and records
 * in packetRemaining how many of its bytes are waiting on the connection. read copies from the
 * local cache first and then straight off the connection with readChannel. fillCache and
 * saveToBuffer move waiting packet bytes into the cache, and reset can step back within it. The
 * stream becomes invalid through close, when the connection's txCounter passes the value captured
 * at construction, or when the statement's compNumber grows; checkValid then throws.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class LobStream extends InputStream implements PacketSource
{
    /**
     * invalidate sets this to null, and checkValid treats null as the invalid state.
     */
    private Connection connection;
    private StatementContext statement;
    private MimBuf lobBuffer;
    private int locatorType;
    private int lobFlag;
    private byte[] locatorBytes;
    private long totalLength;
    private long transactionNumber;
    private long compNumber;
    /**
     * Bytes of the current server reply still waiting on the connection, not yet read or cached.
     */
    private int packetRemaining;
    private byte[] cache;
    /**
     * cache holds cachedLength unread bytes starting at cacheOffset; the bytes before cacheOffset
     * were already consumed, and reset can step back over them.
     */
    private int cachedLength;
    private int cacheOffset;
    /**
     * 0-based offset of the next byte to request; getAnotherPacket sends pos+1 and then adds the
     * size of the reply.
     */
    private long pos;
    /**
     * 0-based offset of the caller's read point, used by mark, reset and skip.
     */
    private long position;
    private long markPosition;
    /**
     * Number of bytes that may still be kept in the cache for a later reset; read and fillCache
     * count it down.
     */
    private int markLimit;
    private String errorMessage;
 
    public LobStream(Connection connection_, StatementContext statement_, int locatorType_,
                     int lobFlag_, byte[] locatorBytes_, long totalLength_)
    {
        connection = connection_;
        statement = statement_;
        // The transaction counter and statement compile number seen now are the baselines that
        // checkValid compares against.
        transactionNumber = connection.txCounter;
        if (statement != null) {
            compNumber = statement.getCompNumber();
        }
        lobBuffer = connection.newMimBuf(DriverUtil.times4(14));
        locatorType = locatorType_;
        lobFlag = lobFlag_;
        locatorBytes = locatorBytes_;
        totalLength = totalLength_;
        cache = null;
        cachedLength = 0;
        packetRemaining = 0;
        pos = position = markPosition = 0;
        markLimit = 0;
    }
    
    public int available() throws IOException
    {
        return(availableNoException());
    }

    public int availableNoException()
    {
        // Counts only bytes already held locally or already sent by the server, so it never makes
        // a request.
        return(cachedLength + packetRemaining);
    }
    
    public void close() throws IOException
    {
        try {
            String errorMessage = "close() was called";
            // A null connection means the stream was already invalidated, so a second close does
            // nothing.
            if (connection == null) {
                return;
            }
            synchronized(connection) {
                invalidate(errorMessage);
            }
        } catch (SQLException ec) {
            throw DriverUtil.toIOException(ec);
        }
    }

    protected final void invalidate(String errorMessage_) throws SQLException
    {
        // The unread packet bytes are skipped on the connection first, because once connection is
        // null nothing else can drain them.
        flushPending();
        cache = null;
        cachedLength = 0;
        markPosition = 0;
        connection = null;
        errorMessage = errorMessage_;
    }

    public void mark(int readlimit_)
    {
        markPosition = position;
        markLimit = readlimit_;
    }

    public boolean markSupported()
    {
        return(true);
    }

    public void reset() throws IOException
    {
        try {
            // There are three cases. The stream may already be at the mark. The mark may lie
            // before the consumed part of the cache, so the packet is dropped and pos is moved
            // back, and the next read requests from the mark. Otherwise the mark is inside the
            // consumed cache bytes: for example, position 100, mark 90, cacheOffset 20 and
            // cachedLength 5 become cacheOffset 10, cachedLength 15 and position 90.
            if (position == markPosition) {
                ;   // OK
            } else if (cachedLength <= 0 || (position - markPosition) > cacheOffset) {
                // Lets forget about cached data
                flushPending();
                pos = markPosition;
                position = markPosition;
                cachedLength = 0;
            } else {
                // Lets use the cache to move to mark position
                cacheOffset -= (position - markPosition);
                cachedLength += (position - markPosition);
                position = markPosition;
            }
        } catch (SQLException ec) {
            throw DriverUtil.toIOException(ec);
        }
    }

    public long skip(final long n) throws IOException
    {
        // A negative n skips nothing and returns 0.
        long bytesToSkip = Math.max(0, n);
        long bytesToForget = bytesToSkip;
        checkValid();
        try {
            // First lets see if we can handle it with something cached
            if (cachedLength > 0 && bytesToForget > 0) {
                long bytesFromCurrent = Math.min(cachedLength,bytesToForget);
                cachedLength -= (int) bytesFromCurrent;
                cacheOffset += (int) bytesFromCurrent;
                bytesToForget -= bytesFromCurrent;
                position += bytesFromCurrent;
            }
            // Anything left in current packet?
            if (packetRemaining > 0 && bytesToForget > 0) {
                long bytesFromCurrent = Math.min(packetRemaining,bytesToForget);
                synchronized (connection) {
                    // The skipped packet bytes still have to be consumed from the connection, so
                    // this step runs under its lock.
                    connection.skipBytes(bytesFromCurrent);
                }
                packetRemaining -= (int) bytesFromCurrent;
                bytesToForget -= bytesFromCurrent;
                position += bytesFromCurrent;
            }
            // Do we have more packets to skip?
            if (bytesToForget > 0) {
                // Bytes past the current packet are not fetched, only counted, up to the LOB's
                // end. For example, with 10 bytes cached, 50 in the packet, position 0,
                // totalLength 1000 and n of 100, the three steps move position to 10, 60 and 100,
                // and the method returns 100.
                long bytesToEnd = totalLength - position;
                long bytesToSkipFromPackets = Math.min(bytesToEnd,bytesToForget);
                bytesToForget -= bytesToSkipFromPackets;
                position += bytesToSkipFromPackets;
            }
            // Once nothing is buffered, the next fetch starts at the new position.
            if (cachedLength == 0 && packetRemaining == 0) {
                pos = position;
            }
            return (bytesToSkip - bytesToForget);
        } catch (SQLException ec) {
            throw DriverUtil.toIOException(ec);
        }
    }

    public int read() throws IOException
    {
        int result;
        byte[] buf;
        checkValid();
        if (cachedLength==0) {
            try {
                synchronized (this.connection) {
                    // An empty cache is topped up with at most 4096 bytes from the waiting packet;
                    // with no packet waiting, fillCache does nothing and the read below fetches
                    // one.
                    fillCache(4096);
                }
            } catch (SQLException ec) {
                throw DriverUtil.toIOException(ec);
            }
        }
        buf = this.connection.protocol.takeBytes(3);
        if ((result = read(buf, 0, 1)) == 1) {
            // The byte is widened as unsigned, so data bytes give 0 to 255 and only end of stream
            // gives -1.
            result = DriverUtil.unsignedByte(buf[0]);
        } else {
            result = -1;
        }
        return(result);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int nn = 0;
        int len_ = len;
        int off_ = off;
        int bytesCopied = 0;
        boolean eofSeen = false;
        checkValid();
        synchronized (this.connection) {
            try {
                // A len of 0 skips the loop and returns 0 without touching the connection.
                while (nn < len && !eofSeen) {
                    // If there is something cached we copy that to the buffer
                    if (cachedLength > 0 && nn < len) {
                        final int cLength = Math.min(cachedLength, len - nn);
                        System.arraycopy(cache, cacheOffset, b, off_, cLength);
                        off_ += cLength;
                        nn += cLength;
                        cachedLength -= cLength;
                        cacheOffset += cLength;
                        bytesCopied += cLength;
                    }
                    // Now we read from the network
                    if (nn < len && !eofSeen) {
                        if (packetRemaining == 0) {
                            // With no packet waiting and pos already at totalLength, the LOB is
                            // exhausted and the loop ends.
                            if (pos >= totalLength) {
                                // This should really not happen, just a safety net
                                eofSeen = true;
                                continue;
                            }
                            getAnotherPacket(this.connection.bufferSize);
                            // Bytes copied earlier in this call are added to position at the end.
                            position -= bytesCopied;
                        }
                        // Read as much as you have in the packet
                        final int length = Math.min(packetRemaining, len - nn);
                        int readanotherone = this.connection.readChannel(null, b, off_, length);
                        // While a mark budget remains and a cache exists, bytes read from the
                        // network are also copied into the cache if they fit; if they don't fit,
                        // markLimit is cleared.
                        if (markLimit > 0 && cache != null) {
                            if (cacheOffset + readanotherone <= cache.length ) {
                                System.arraycopy(b, off_, cache, cacheOffset, readanotherone);
                                markLimit -= readanotherone;
                            } else {
                                // To avoid losing data we invalidate the mark
                                cacheOffset = 0;
                                markLimit = 0;
                                
                            }
                        } else {
                            cacheOffset = 0;
                        }
                        off_ += readanotherone;
                        nn += readanotherone;
                        packetRemaining -= readanotherone;
                        bytesCopied += readanotherone;
                    }
                }
            } catch (SQLException ec) {
                throw DriverUtil.toIOException(ec);
            }
        }
        // -1 is returned only when the LOB end was reached with nothing copied; a partial read
        // returns its count.
        if (eofSeen && bytesCopied == 0) {
            // All we wanted didn't come.
            return(-1);
        }
        // Bytes from the cache and from the network are added together here, balanced by the
        // subtraction made after each getAnotherPacket.
        position += bytesCopied;
        return(bytesCopied);
    }

    private void flushPending() throws SQLException
    {
        if (packetRemaining > 0) {
            connection.skipBytes((long)packetRemaining);
            packetRemaining = 0;
        }
    }


    /**
     * Pulls up to fromExpectedBytes of the waiting packet into the cache, after the bytes already
     * there. If the array lacks room, a new one sized for the cached bytes plus the new ones
     * receives the cached bytes at its start. For example, cacheOffset 100, cachedLength 20, a
     * 200-byte array and 150 bytes wanted give a 170-byte array with cacheOffset 0.
     */
    private void fillCache(int fromExpectedBytes) throws SQLException
    {
        if (packetRemaining > 0) {
            if (cachedLength == 0) {
                // An empty cache fills from its start.
                cacheOffset = 0;
            }
            int fromPacketBytes = Math.min(fromExpectedBytes, packetRemaining);
            if (cache == null) {
                cache = new byte[fromPacketBytes];
            } else if (cache.length < cacheOffset + cachedLength + fromPacketBytes) {
                byte[] newCache = new byte[cachedLength+fromPacketBytes];
                System.arraycopy(cache, cacheOffset, newCache, 0, cachedLength);
                cache = newCache;
                cacheOffset = 0;
            }
            // The loop repeats until the requested amount has arrived, whatever count each
            // readChannel call returns.
            while (fromPacketBytes > 0) {
                int got = this.connection.readChannel(null, cache, cacheOffset + cachedLength, fromPacketBytes);
                packetRemaining -= got;
                fromPacketBytes -= got;
                cachedLength += got;
                if (markLimit > 0) {
                    markLimit -= got;
                }
            }
            // The mark budget is clamped at 0 when this fill used more than it allowed.
            if (markLimit < 0) {
                markLimit = 0;
            }
        }
    }

    public void saveToBuffer() throws SQLException
    {
        // Integer.MAX_VALUE is capped by packetRemaining, so the whole waiting packet moves into
        // the cache and nothing is left pending on the connection; InputStreamReader forwards its
        // own saveToBuffer here.
        fillCache(Integer.MAX_VALUE);
    }
    
    public void getAnotherPacket(int hint_) throws SQLException
    {
        // hint_ goes to writeLobPart together with the 1-based start pos+1, and the count it
        // returns becomes the bytes now waiting. position is set to where this part begins, and
        // pos moves past it.
        int howmuch = lobBuffer.writeLobPart((StatementContext) null, locatorType, lobFlag, locatorBytes, 0, totalLength, pos+1, hint_);
        this.connection.trackResultSet(this);
        position = pos;
        packetRemaining = howmuch;
        pos += howmuch;
    }

    protected void finalize() throws Throwable 
    {
        if ((connection != null) && Trace.finalizeTracing
             ) {
            Trace.trace("MIMJDBC LobStream is finalized");
        }
        try { 
            // Errors from close are ignored here; a stream already invalidated returns from close
            // at once.
            close(); 
        } catch (Exception e) {} 
    }

    final void checkValid() throws IOException
    {
        try {
            // A newer transaction counter or a higher statement compile number invalidates the
            // stream with a message. The check below then carries that message as error -22076,
            // wrapped in an IOException.
            if (connection != null && transactionNumber < connection.txCounter) {
                invalidate("the transaction was committed");
            } else if (statement != null && compNumber < statement.getCompNumber()) {
                invalidate("the statement was recompiled");
            }
            if (connection == null) {
                throw DriverUtil.createExceptionWithArg(-22076, errorMessage);
            }
        } catch (SQLException ec) {
            throw DriverUtil.toIOException(ec);
        }
    }

    final boolean hasData() throws IOException
    {
        // InputStreamReader.ready uses this to tell whether bytes can be read without sending a
        // new request.
        return(packetRemaining > 0 || cachedLength > 0);
    }

    public boolean usesSameConnection(Connection connection_)
    {
        // Compares by identity; after invalidate the connection is null, so a non-null argument
        // gives false.
        if (connection_ == connection) {
            return true;
        }
        return false;
    }
}
