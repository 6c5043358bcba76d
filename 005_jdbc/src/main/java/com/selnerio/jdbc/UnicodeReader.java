/*
 * Decodes characters stored as two bytes each, high byte first, from a ColumnInputStream opened
 * over a ColumnBuffer. mark, reset, close and release are passed on to that stream, and mark
 * doubles the limit because each char takes two bytes.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.Reader;

/**
 * A Reader that decodes two-byte characters from a column stream.
 */
public class UnicodeReader extends Reader {
    
    // The underlying data InputStream
    ColumnInputStream byteStream;
    // Internal buffer
    byte[] buffer;
    
    UnicodeReader(ColumnBuffer buffer, int offset, 
                         int decimalLength, boolean notify) {
	byteStream = new ColumnInputStream(buffer, offset, decimalLength,
					   notify, true);
	// Create internal buffer
	this.buffer = new byte[50];
    }
    
    /**
     * Releases the underlying stream.
     */
    void release() {
	byteStream.release();
    }
    
    public void close() {
	byteStream.close();
    }
    
    public void mark(int readlimit) {
	byteStream.mark(readlimit*2);
    }
    
    public boolean markSupported() {
	return byteStream.markSupported();
    }
    
    public void reset() throws IOException {
	byteStream.reset();
    }
    
    public int read() throws IOException {
        int hbyte = byteStream.read();
        int lbyte = byteStream.read();
        if (hbyte == -1) return -1;
        return (lbyte | ((hbyte << 8) & 0xFF00));
    }
    
    /**
     * Fills the 50-byte buffer repeatedly, asking for at most twice the chars still wanted (l=10
     * asks for 20 bytes), and pairs the bytes into chars. It returns the number of chars stored,
     * or -1 when the stream ended before any char.
     */
    public int read(char[] dest, int offset, int l)
	throws IOException {
	
	int count = 0;
	int pos = offset;
	int toRead = l;
	while (toRead > 0 && count >= 0) {
	    count = byteStream.read(buffer, 0, 
				    Math.min(buffer.length, toRead*2));
	    for (int i = 0; i < count ; i+=2) {
		dest[pos++] = (char)(((buffer[i+1] & 0xFF) | ((buffer[i] << 8) & 0xFF00)));
		toRead--;
	    }
	}
	if (pos == offset && count == -1)
            return -1;
	return l-toRead;
    }
    
    /**
     * Skips one char per read call and returns how many were consumed, which is fewer than l if
     * the stream ends first.
     */
    public long skip(long l) throws IOException {
	long left = l;
	int hbyte = 0;
	while (left > 0 && hbyte != -1) {
	    // read() already consumes both bytes of one character
	    hbyte = read();
	    if (hbyte != -1)
		left--;
	}
	return (l-left);
    }
    
    /**
     * Answers true without checking the underlying stream.
     */
    public boolean ready() throws IOException {
	return true;
    }
    
}
