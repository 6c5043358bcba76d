/*
 * Abstract byte transport for a connection. connect picks an implementation from the transport
 * name, and subclasses supply read, skip, write, flush, close and timeout. writeBuffers and
 * writeStream build on write to send a header followed by a payload.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

abstract class Transport {
							    
    static Transport connect(String transport,
				 String dbName,
				 String url,
				 String export,
				 int retries)
	    throws java.sql.SQLException {

	Object tmp;
	// An empty name or "tcp" selects the socket stream; any other name goes to the native factory,
	// with "nativetcp" renamed to "tcp" first.
	if (transport.length() == 0 ||
	    transport.equals("tcp")) {
	    tmp = new SocketStream(dbName, url, export);
	} else {
	    String t = transport;
	    if (transport.equals("nativetcp"))
		t = "tcp";
	    tmp = NativeConnection.createTransport
		(t, dbName, url, export);
	}

	return (Transport)tmp;
    }

    protected int bufferSize = 8192;
    final int getBufferSize() {
	return bufferSize;
    }

    abstract int read(byte[] dest, int off, int l)
	throws java.sql.SQLException, InterruptedIOException;

    abstract long skip(long n)
	throws java.sql.SQLException;

    abstract void write(byte[] src, int off, int l)
	throws java.sql.SQLException;

    void writeBuffers(byte[] buffer1, int offset1, int length1,
                      byte[] buffer2, int offset2, int length2) throws java.sql.SQLException {
        write(buffer1, offset1, length1);
        write(buffer2, 0, length2);
    }

    void writeStream(byte[] buffer, int offs, int len,
                     InputStream is, int l)
        throws java.sql.SQLException {

        byte[] inBuffer = new byte[l];
        int inOffs = 0;
        try {
            int bytesRead = 0;
            // Loops because one read may return fewer bytes than asked for; it stops when l
            // reaches 0 or read returns -1.
            while (l > 0 && bytesRead>=0) {
                bytesRead = is.read(inBuffer, inOffs, l);
                inOffs += bytesRead;
		l -= bytesRead;
            }
        } catch (UnsupportedEncodingIOException uee) {
	    // This catch comes before the general IOException one so that encoding failures map to
	    // their own error code.
	    throw ErrorFactory.createException(-22052); 
        } catch (IOException e) {
	    throw ErrorFactory.createException(-22046); 
        }

        // The header region is written first, then the whole inBuffer, through two calls to write.
        writeBuffers(buffer, offs, len, inBuffer, 0, inBuffer.length);
    }

    abstract void flush() throws java.sql.SQLException;
    abstract void close();
    abstract void setTimeout(int timeout) throws java.sql.SQLException;
    boolean isSecure() {
	return false;
    }
}
