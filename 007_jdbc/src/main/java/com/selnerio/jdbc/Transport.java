/*
 * Abstract byte transport for the connection. Subclasses implement read, write, flush, close, skip
 * and timeouts, while the defaults here report an 8 KiB buffer, no encryption, no pending bytes
 * and unchanged lengths. create picks a SocketTransport for an empty or tcp protocol and a native
 * connection otherwise, mapping nativetcp to the tcp family.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.sql.SQLException;

abstract class Transport {
	protected int bufferSize = 8 * 1024;

	final int getBufferSize() {
		return bufferSize;
	}

	boolean isEncrypted() {
		return false;
	}

	int toWireLength(int documentedLength) {
		return documentedLength;
	}

	int getPendingCount() {
		return 0;
	}

	int clampLength(byte[] buffer, int offset, int start, int documentedLength) {
		return documentedLength;
	}

	abstract int read(byte[] buffer, int offset, int length) throws SQLException, InterruptedIOException;

	abstract void write(byte[] buffer, int offset, int length) throws SQLException;

	abstract void flush() throws SQLException;

	abstract void close();

	abstract void setTimeout(int milliseconds) throws SQLException;

	static Transport create(String protocol, String address, String gateway, String parameter, int flags)
	    throws SQLException {
		if (protocol.length() == 0 || protocol.equals("tcp")) {
			return new SocketTransport(address, gateway, parameter);
		}

		String family = protocol;

		if (protocol.equals("nativetcp")) {
			family = "tcp";
		}

		return NativeConnection.connect(family, address, gateway, parameter);
	}

	abstract long skip(long count) throws SQLException;

	/**
	 * Sends the given range of other, then the first length bytes of buffer, as two writes;
	 * subclasses may override this to combine them.
	 */
	void writePair(byte[] other, int otherOffset, int otherLength, byte[] buffer, int offset, int length)
	    throws SQLException {
		write(other, otherOffset, otherLength);
		write(buffer, 0, length);
	}

	@SuppressWarnings("deprecation")
	void writeStream(byte[] buffer, int offset, int length, InputStream source, int byteCount) throws SQLException {
		// Reads byteCount bytes from source into a temporary array, stopping early only at end of
		// stream, then sends the caller's block followed by that payload.
		byte[] temp = new byte[byteCount];

		try {
			int index = 0;

			for (int count = 0; byteCount > 0 && count >= 0; byteCount -= count) {
				count = source.read(temp, index, byteCount);
				index += count;
			}
		} catch (UnsupportedEncodingIOException exception) {
			throw SqlErrors.fromCode(-22052);
		} catch (IOException exception) {
			throw SqlErrors.fromCode(-22046);
		}

		writePair(buffer, offset, length, temp, 0, temp.length);
	}
}
