/*
 * Reads characters from a String using a movable position and a mark. close drops the text, after
 * which every method except close and markSupported throws IOException. Calling reset without a
 * mark returns to the start, because markPosition begins at 0.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.Reader;

public class StringCharReader extends Reader {
	private String text;
	private int length;
	private int position = 0;
	private int markPosition = 0;

	public StringCharReader(String text) {
		this.text = text;
		this.length = text.length();
	}

        private void checkOpen() throws IOException {
            if (text == null)
                throw new IOException("Stream closed");
	}

        public int read() throws IOException {
            checkOpen();
            if (position >= length) {
                return -1;
            }
            return text.charAt(position++);
	}


        /**
         * Copies no more than the characters left. It returns 0 for len 0 even at the end of the
         * text, and -1 only when len is positive and no characters remain.
         */
        public int read(char[] cbuf, int off, int len) throws IOException {
            checkOpen();
            if (off < 0 || off > cbuf.length ||
		len < 0 || off + len > cbuf.length  ||
		off + len < 0) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            if (position >= length)
                return -1;
            int n = Math.min(length - position, len);
            text.getChars(position, position + n, cbuf, off);
            position += n;
            return n;
        }

	public long skip(long n) throws IOException {
            checkOpen();
            if (position >= length) {
                return 0;
            }
            // A negative n gives a negative count and moves position backward by that amount.
            long r = Math.min(length - position, n);
            position += r;
            return r;
	}

        public boolean ready() throws IOException {
            checkOpen();
            return true;
        }

        public boolean markSupported() {
            return true;
        }

        public void mark(int readAheadLimit) throws IOException {
	    // The limit is checked only for sign; the whole string stays in memory, so any limit can
	    // be reset to.
	    if (readAheadLimit < 0)
		throw new IllegalArgumentException("Read-ahead limit < 0");
            checkOpen();
            markPosition = position;
        }

        public void reset() throws IOException {
            checkOpen();
            position = markPosition;
        }

        public void close() {
            text = null;
	}
}
