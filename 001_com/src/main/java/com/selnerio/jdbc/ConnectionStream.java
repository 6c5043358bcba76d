package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

abstract class ConnectionStream {

    /**
     * An empty name or "tcp" opens a socket stream. "nativetcp" reaches the native layer as "tcp",
     * and any other name is passed there unchanged. protocol must be non-null, since its length is
     * read first.
     */
    static ConnectionStream open(String protocol, String serverName,
        String driverName, String databaseName, int connectTimeoutMillis)
    throws java.sql.SQLException {
        ConnectionStream instance;

        if (protocol.length() == 0 || protocol.equals("tcp")) {
            instance = new SocketStream(serverName, driverName, databaseName);
        }
        else {
            String selnerioProtocol = protocol.equals("nativetcp") ? "tcp" : protocol;
            instance = NativeConnection.open(selnerioProtocol, serverName, driverName, databaseName);
        }

        return instance;
    }

    /**
     * 8 * 1024 = 8192 bytes unless a subclass changes it.
     */
    protected int bufferSize = 8 * 1024;

    final int getBufferSize() {
        return bufferSize;
    }

    abstract int read(byte[] buffer, int index, int width)
    throws java.sql.SQLException, InterruptedIOException;

    abstract long skip(long m) throws java.sql.SQLException;

    /** Write data, throw exception if write failed
     */
    abstract void write(byte[] buffer, int offset, int len) throws java.sql.SQLException;

    /**
     * Write data followed by an appendix.
     * <p>The default implementation just performs two writes; the appendix
     * is always written from index 0.
     * @param appendix   internal java array
     * @param appendixOffset  not used
     * @param appendixLength  java length
     */
    void writeWithTrailer(byte [] buffer, int offset, int len,
                          byte[] appendix, int appendixOffset, int appendixLength)
        throws java.sql.SQLException {

        write(buffer, offset, len);
        // The appendix is written from index 0, so appendixOffset has no effect here.
        write(appendix,0,appendixLength);
    }

    /**
     * Reads readLen bytes from reader into a new array before writing anything, then sends buffer
     * and array together through writeWithTrailer. The loop is needed because a single read may
     * return fewer bytes than requested.
     */
    void writeFromStream(byte [] buffer, int offset, int len,
                         InputStream reader, int readLen)
        throws java.sql.SQLException {
        byte [] appendix = new byte[readLen];
        try {
            int pos = 0;
            int n = 0;
            while (readLen > 0 && n >= 0) {
                n = reader.read(appendix, pos, readLen);
                pos += n;
                readLen -= n;
            }
        }
        catch (java.io.UnsupportedEncodingException ex) {
            throw DriverUtil.createException(-22052);
        }
        catch (IOException ex) {
            throw DriverUtil.createException(-22046);
        }
        writeWithTrailer(buffer, offset, len, appendix, 0, appendix.length);
    }

    /** Flush buffered data if any, throw exception if write failed
     */
    abstract void flush() throws java.sql.SQLException;

    /** Close the connection.
     */
    abstract void close();

    /** Modify the current timeout, may throw an exception upon failure.
     */
    abstract void setTimeout(int millis) throws java.sql.SQLException;

    /**
     * Plain streams report false; subclasses override this.
     */
    boolean isEncrypted()
    {
        return false;
    }
}
