/*
 * Converts characters from a Reader into bytes, emitting each character as charenc bytes with the
 * most significant byte first. The lower bytes wait in excess, and later read calls return them
 * before the next character is taken. mark and reset save and restore that pending state along
 * with the Reader's own mark.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * ReaderInputStream: Wrap a Reader into a InputStream. */
public class ReaderInputStream extends InputStream {
	Reader source;
	int charenc;
	byte[] excess;
	int excess_offset;
	byte[] mark_excess;
	int mark_offset;

	/**
	 * Wrap a Reader into a InputStream.
	 * @param charenc character encoding in bytes. */
	public ReaderInputStream(Reader source, int charenc) {
		this.source = source;
		this.charenc = charenc;
		// charenc must be at least 1; with 1 the pending arrays are empty and each character
		// becomes a single byte.
		this.excess = new byte[charenc - 1];
		this.excess_offset = 0;
		this.mark_excess = new byte[charenc - 1];
		this.mark_offset = 0;
	}
	public int read() throws IOException {
		if (excess_offset == 0) {
			int c = source.read();
			if (c == -1) {
				return -1;
			}
			// With charenc 2 and char 0x20AC, excess[0] gets 0xAC and 0x20 is returned now, and
			// the next read returns 0xAC; with charenc 1 the same char exceeds 0xff.
			for(int i = 0; i < excess.length; i++) {
				excess[excess_offset++] = (byte)(c & 0xff);
				c >>= 8;
			}
			if (c > 0xff) {
				// Characters that do not fit are replaced by '?'.
				c = 0x3f;
			}
			return c;
		}
		// Pending bytes are stored lowest first and taken from the end, which keeps the
		// high-to-low order.
		return excess[--excess_offset] & 0xff;
	}
    public void close() throws IOException {
    	source.close();
    }
    public boolean ready() throws IOException {
    	return source.ready();
    }
   	public void mark(int readAheadLimit) {
   		try {
   			source.mark(readAheadLimit);
   			System.arraycopy(excess, 0, mark_excess, 0, excess.length);
   			// The pending bytes are saved too, so reset can return to a position inside a
   			// multi-byte character.
   			mark_offset = excess_offset;
   		} catch (IOException e) {
   		}
   	}
   	public boolean markSupported() {
   		return source.markSupported();
   	}
   	public void reset() throws IOException {
   		source.reset();
   		System.arraycopy(mark_excess, 0, excess, 0, excess.length);
   		excess_offset = mark_offset;
   	}
}
