/*
 * Presents one column of a ColumnValueRow as characters by wrapping a ColumnInputStream and
 * combining each pair of bytes into one char, high byte first. All reads, marks and skips go
 * through that stream, so char counts and positions are twice as many bytes underneath.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.Reader;

/**
 * Extends the Reader class to allow reading column data passed in chunks from
 * a ColumnValueRow object.
 *
 */
public class ColumnCharReader extends Reader {
    ColumnInputStream stream;
    byte[] buffer;

    ColumnCharReader(ColumnValueRow row, int colNo,
        int srcCharset, boolean doDecode) {
        stream = new ColumnInputStream(row, colNo, srcCharset,
            doDecode,
            true);
        buffer = new byte[50];
    }

    void releaseStream() {
        stream.release();
    }

    public void close() {
        stream.close();
    }

    public void mark(int readAheadLimit) {
        // The limit is doubled because the stream counts bytes and every char uses two of them.
        stream.mark(readAheadLimit * 2);
    }

    public boolean markSupported() {
        return stream.markSupported();
    }

    public void reset() throws IOException {
        stream.reset();
    }

    public int read() throws IOException {
        int toptwo = stream.read();
        int bottomtwo = stream.read();
        if (toptwo == -1)  return -1;

        return (((toptwo << 8) & 0xFF00) | bottomtwo);
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        int bytesRead = 0;
        int pos = off;
        int remaining = len;

        while (remaining > 0 && bytesRead >= 0) {
            //Read 2 bytes for each char
            bytesRead =
                 stream.read(buffer, 0, Math.min(buffer.length, remaining * 2));
            for (int i=0; i < bytesRead; i += 2) {
                //Convert each char from byte array to char array.
                cbuf[pos] = (char)(((buffer[i] << 8) & 0xFF00) | (buffer[i + 1] & 0xFF));
                pos ++;
                remaining--;
            }
        }
        // -1 is returned only when no char was stored and the stream reported its end, so a
        // partial fill returns its count.
        if (pos == off && bytesRead == -1) {
            return -1; // No more chars
        } else {
            return len - remaining;
        }
   }

    public long skip(long n) throws IOException {
         long remaining = n;
         int charRead = 0;
         // Reads one char at a time and stops at the end of data, so the result can be less than
         // n.
         while (remaining > 0 && charRead != -1) {
             charRead = read();
             if (charRead != -1) { // not end of data
                  remaining--;
             }
         }
         return n - remaining;
   }

   public boolean ready() throws IOException{
       return true;
   }
}
