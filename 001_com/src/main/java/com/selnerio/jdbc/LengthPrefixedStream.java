/*
 * Reads a big-endian length header of headerSize bytes from source and yields that value again as
 * size bytes, most significant first.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

final class LengthPrefixedStream extends InputStream {

	InputStream source;
	int size;
	int headerSize;
	byte[] buffer;
	int bufferCount;
	
	public LengthPrefixedStream(InputStream s, int headerSize, int size) {
		this.source = s;
		this.headerSize = headerSize;
		this.size = size;
		this.buffer = new byte[this.size-1];
		this.bufferCount = 0;
	}

	/**
	 * An empty buffer triggers a header read (end gives -1), pushes the low size-1 bytes, and
	 * returns the rest, or '?' above 0xff. Example: size 2, header 01 02 returns 1, then 2.
	 */
	public final int read() throws IOException {
		int length = 0;
		if (this.bufferCount == 0) {
			for (int i=0; i<this.headerSize; i++) {
				int b;
				if ((b=this.source.read()) == -1) {
					return -1;
				}
				length = (length<<8)|(b&0xff);
			}
			for (int i=0; i<this.buffer.length; i++) {
				this.buffer[this.bufferCount++] = (byte)(length&0xff);
				length >>= 8;
			}
			return (length > 0xff) ? '?' : length;
		}
		return SqlErrors.toUnsigned(this.buffer[--this.bufferCount]);
	}
}
