package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte stream over a column value held in the codec's byte array. When charWidth is 3, each
 * character is a 24-bit code point. When unitBytes is 2, each character is emitted as big-endian
 * UTF-16 bytes; otherwise one byte per character is emitted.
 */
public class ColumnInputStream extends InputStream {

	private ColumnValueCodec data;
	private int offset;
	private int columnLength;
	private int charWidth;	// = 1 for ASCII ( ISO 8859-1 ), = 3 for UTF-8
	private int unitBytes;	// 1 or 2, depending on what's needed on the receiving end
	private int position;
	private int markPosition;
	private int markRemaining;
	private byte[] buffer;
	private int bufferEnd;
	private int bufferPos;
	private String closeReason = null;

	ColumnInputStream(ColumnValueCodec data, int position, int length,
			boolean wide, boolean usingMimcomm) {
		this.data = data;
		this.offset = position;
		this.columnLength = length;
		this.charWidth = wide ? 3 : 1;
		this.unitBytes = usingMimcomm ? 2 : 1;
		this.position = 0;
		this.markPosition = 0;
		this.buffer = new byte[4]; // need 4 bytes if 1 UCS4 character is
									// encoded to two UCS2 words
		this.bufferPos = 0;
		this.bufferEnd = 0;
	}

	// Invalidate this stream and optionally specify the reason why
	final void invalidate(String reason) {
		// Every later read, available or skip call fails with -22076 and this reason.
		data = null;
		closeReason = reason;
	}

	private void checkOpen() throws IOException {
		if (data == null)
			throw DriverUtil.toIOException(DriverUtil.createExceptionWithArg(
					-22076, closeReason != null ? closeReason : "of unknown reason"));
	}

	public int available() throws IOException {
		checkOpen();
		// Remaining characters times output bytes per character. For example, 10 characters left
		// with unitBytes 2 gives 20.
		return (this.columnLength - this.position) * this.unitBytes;
	}

	public void close() {
		data = null;
		closeReason = "close() was called";
	}

	public void mark(int readAheadLimit) {
		markPosition = position;
		markRemaining = bufferEnd - bufferPos;
	}

	public boolean markSupported() {
		return true;
	}

	/**
	 * Rewinds to the column start and drops any buffered partial character, then reads forward
	 * again to reach the mark.
	 */
	public void reset() throws IOException {
		position = 0;
		bufferEnd = 0;
		bufferPos = 0;
		while (position < markPosition || bufferEnd - bufferPos > markRemaining)
			read();
	}

	// Assumes that there is room in the buffer for the new data
	private void bufferChar(long c) {
		// A supplementary code point becomes a surrogate pair and fills all 4 buffer bytes. Any
		// other code point takes 2 bytes.
		if (DriverUtil.needsSurrogates(c)) {
			char surrogate = DriverUtil.highSurrogate(c);
			buffer[bufferEnd++] = (byte) ((surrogate >> 8) & 0xFF);
			buffer[bufferEnd++] = (byte) (surrogate & 0xFF);
			surrogate = DriverUtil.lowSurrogate(c);
			buffer[bufferEnd++] = (byte) ((surrogate >> 8) & 0xFF);
			buffer[bufferEnd++] = (byte) (surrogate & 0xFF);
		} else {
			buffer[bufferEnd++] = (byte) ((c & 0xFF00) >> 8);
			buffer[bufferEnd++] = (byte) (c & 0xFF);
		}
	}

	public int read() throws IOException {
		checkOpen();
		int retval;

		if (bufferPos < bufferEnd) {
			retval = buffer[bufferPos++];
		} else if (position >= columnLength) {
			return -1;
		} else {
			// Read a new data, or the next part of it
			bufferEnd = 0;
			bufferPos = 0;

			if (1 == charWidth) {
				// Read one byte
				byte b = data.data[offset + position++];
				if (1 == unitBytes) {
					return DriverUtil.unsignedByte(b);
				} else {
					buffer[bufferEnd++] = b;
					// In two-byte output, the high byte 0 is returned now and the low byte is kept
					// for the next read.
					return 0;
				}
			} else {
				// Read one UTF-8 word
				long c = DriverUtil.readUInt24(data.data, offset + position * charWidth);
				position++;
				if (1 == unitBytes) {
					// Single-byte output can only carry code points up to 0xFF. Larger values
					// raise -22052.
					if (c > 0xFF) {
						throw DriverUtil.toIOException(DriverUtil.createException(-22052));
					} else
						return (int) c;
				} else {
					bufferChar(c);
					retval = buffer[bufferPos++]; 
				}
			}
		}
		return DriverUtil.unsignedByte((byte) retval);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		checkOpen();
		int bytesRead = 0;
		int start = off;
		int length = len;

		if (bufferPos < bufferEnd) {
			int c = Math.min(bufferEnd - bufferPos, length);
			System.arraycopy(buffer, bufferPos, b, start, c);
			start += c;
			length -= c;
			bytesRead += c;
			bufferPos += c;
		}
		if (bytesRead < len && position < columnLength) {
			bufferEnd = 0;
			bufferPos = 0;

			// c counts output bytes. It is bounded by the remaining characters times unitBytes and
			// by the caller's room.
			int c = Math.min((columnLength - position) * unitBytes, length);

			if (1 == charWidth) {
				// One input character per byte
				if (1 == unitBytes) {
					// Values are single bytes, one char per byte transfer
					System.arraycopy(data.data, offset + position, b, start, c);
					position += c;
					bytesRead += c;
				} else {
					// Unpack the values to two byte wide space
					int i;
					for (i = 0; i < (c - 1); i += 2) {
						byte value = data.data[offset + position++];
						// ISO8859-1: Upper byte is 00
						b[start++] = 0;
						b[start++] = value;
					}

					// When c is odd, the last character's zero high byte goes to b and its low
					// byte waits in buffer for the next call.
					if (i == (c - 1)) {
						//One character left	
						byte value = data.data[offset + position++];
						// ISO8859-1: Upper byte is 00
						b[start] = 0;
						// Save the lower byte in the buffer
						buffer[bufferEnd++] = value;
						bytesRead++;
					}
					bytesRead += i;
				}
			} else {
				// UTF8 integers
				while (c > 0) {
					long e = DriverUtil.readUInt24(data.data, offset + position * charWidth);
					position++;
					if (1 == unitBytes) {
						if (e > 255) {
							throw DriverUtil.toIOException(DriverUtil.createException(-22052));
						} else {
							b[start++] = (byte) e;
							bytesRead++;
							c--;
						}
					} else {
						bufferEnd = 0;
						bufferPos = 0;
						// Copies as many of the character's 2 or 4 bytes as fit. Whatever is left
						// stays in buffer for the next read.
						bufferChar(e);
						int i;
						for (i = 0; i < c; i++) {
							if (i >= bufferEnd)
								break;
							b[start++] = buffer[bufferPos++];
						}
						bytesRead += i;
						c -= i;
					}
				}
			}
		}

		// Returns -1 only when the column is exhausted and this call produced nothing.
		if (position >= columnLength && bytesRead == 0)
			bytesRead = -1;

		return bytesRead;
	}

	public long skip(long n) throws IOException {
		long i = n;
		int c = 0;
		// Skips by calling read(), so bytes still in the buffer are counted too. The loop stops
		// early at end of data.
		while (i > 0 && c != -1) {
			if ((c = read()) != -1)
				--i;
			}
		
		return n - i;
	}
}
