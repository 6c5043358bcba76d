/*
 * Carries the driver's byte traffic over a plain TCP socket. The constructor parses the port,
 * connects, and wraps the socket's streams, mapping each failing stage to its own error code
 * (-22016, -22017, -22018). Reads, skips, writes and flushes delegate to those streams and turn
 * any failure into an SQLException. Only read lets an InterruptedIOException through, so a timeout
 * set by setTimeout reaches the caller unchanged. writeStream reuses one buffer across calls to
 * copy an InputStream after a block of header bytes.
 */
package com.selnerio.jdbc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Arrays;

class SocketTransport extends Transport {

    private Socket      socket = null;
    private InputStream input;
    private OutputStream output;
    private int         soTimeout = 0; // current value, 0 if none
    private byte[]      buffer;        // (shared) buffer for writeStream()

    protected SocketTransport(String ip, String port, String spec)
	throws SQLException {
	int portNumber;
	try {
	    portNumber = Integer.parseInt(port);
	} catch (Throwable t) {
	    throw SqlErrors.create(-22016, port, t);
	}
	try {
	    socket = new Socket(ip, portNumber);
	} catch (Throwable t) {
	    throw SqlErrors.create(-22017,
					   spec, ip, port, t);
	}
	try {
	    // bufferSize is inherited from Transport and taken from the socket's send buffer size.
	    bufferSize = socket.getSendBufferSize();
	    input = new BufferedInputStream(socket.getInputStream());
	    output = socket.getOutputStream();
	} catch (Throwable t) {
	    // The socket is already open at this stage, so it is closed before the error is thrown.
	    try {
		socket.close();
	    } catch (IOException e) { }
	    throw SqlErrors.create(-22018,
					   ip, port, t);
	}
    }

    final int read(byte[] data, int offset, int len)
	throws SQLException, InterruptedIOException {
	try {
	    return input.read(data, offset, len);
	} catch (InterruptedIOException iioe) {
	    throw iioe;
	} catch (Throwable t) {
	    throw SqlErrors.create(-22014, t);
	}
    }

    final long skip(long atMost) throws SQLException {
	try {
	    return input.skip(atMost);
	} catch (Throwable t) {
	    throw SqlErrors.create(-22014, t);
	}
    }

    final void write(byte[] data, int offset, int len) throws SQLException {
	try {
	    output.write(data, offset, len);
	} catch (Throwable t) {
	    throw SqlErrors.create(-22013, t);
	}
    }

    final void writeStream(byte[] data, int offset, int len, InputStream is,
			   int streamedLength) throws SQLException {
	assert offset >= 0 && len >= 0 && streamedLength >= 0;

	try {
	    try {
		output.write(data, offset, len);
		if (is != null) {
		    // The replacement buffer's size comes from getBufferSize, not from streamedLength.
		    if (buffer != null && buffer.length < streamedLength)
			buffer = null; // drop a buffer shorter than the stream
		    if (buffer == null)
			buffer = new byte[getBufferSize()];
		    while (streamedLength > 0) {
			int read, att;
			att = Math.min(buffer.length, streamedLength);
			// An early end of stream returns here, but the finally block still pads the missing
			// bytes.
			if ((read = is.read(buffer, 0, att)) < 0)
			    return;
			output.write(buffer, 0, read);
			streamedLength -= read;
		    }
		}
	    } catch (UnsupportedEncodingIOException usee) {
		throw SqlErrors.forCode(-22052);
	    } finally {
		// This also runs after a return or an exception. For example, with streamedLength 10 and a
		// stream that yields 6 bytes and then ends, 4 zero bytes are written, so the amount
		// written matches the declared length.
		if (streamedLength > 0) {
		    // The stream held fewer than streamedLength bytes, so the
		    // rest is padded with zeroes.
		    if (buffer == null)
			buffer = new byte[getBufferSize()];
		    Arrays.fill(buffer, 0, buffer.length, (byte) 0);
		    while (streamedLength > 0) {
			int zapLen = Math.min(buffer.length, streamedLength);
			output.write(buffer, 0, zapLen);
			streamedLength -= zapLen;
		    }
		}
	    }
	} catch (Throwable t) {
	    throw SqlErrors.create(-22013, t);
	}
    }

    final void flush() throws SQLException {
	try {
	    output.flush();
	} catch (Throwable t) {
	    throw SqlErrors.create(-22013, t);
	}
    }

    /**
     * Errors while closing are ignored; the fields are cleared, so no other method may be used
     * afterwards.
     */
    final void close() {
	try {
	    socket.close();
	} catch (IOException ioe) { }
	try {
	    input.close();
	} catch (IOException ioe) { }
	try {
	    output.close();
	} catch (IOException ioe) { }
	socket = null;
	input = null;
	output = null;
    }

    final void setTimeout(int ms) throws SQLException {
	// The socket is touched only when the value changes, and soTimeout is updated only after
	// setSoTimeout succeeds.
	if (soTimeout != ms)
	    try {
		socket.setSoTimeout(ms);
		soTimeout = ms;
	    } catch (Throwable t) {
		throw SqlErrors.create(-22056, t);
	    }
    }
}
