package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A reader that reads a byte stream and converts it to characters.
 * This is done by grouping up charWidth bytes into one character. In
 * most cases charWidth will be equal to 1 but in some cases it will
 * be equal to 3.
 */

public class InputStreamReader extends Reader {

    protected InputStream input;
    protected int charWidth;
    byte[] buffer;

    public InputStreamReader(InputStream input, int  charWidth) {
        this.input = input;
        this.charWidth = charWidth;
        // 2049 = 3 × 683, so a full buffer holds whole characters: 683 at width 3, or 2049 at
        // width 1.
        buffer = new byte[2049];
    }

    /**
     * Reads and converts at most len characters and stores them in buf.
     * @return count of read characters or -1 in case of the end of the stream has been reached.
     */
    public int read (char[] buf, int start, int len) throws IOException {
        int charsRead;
        int nbytes = 0;
        int i;

        // The byte request is capped at len * charWidth so that no more than len characters are
        // produced. For example, len 10 at width 3 asks for at most 30 bytes.
        nbytes = input.read(buffer, 0, Math.min(len * charWidth, buffer.length));
        if (nbytes == -1) {
            return nbytes;
        }
        while (nbytes % charWidth != 0) {
            int more = input.read(buffer, nbytes, charWidth - nbytes % charWidth);
            if (more == -1) {
                break;
            }
            nbytes += more;
        }
        // Only complete byte groups are converted. With nbytes 7 and width 3, i takes the values 0
        // and 3, giving 2 characters.
        for (i = 0, charsRead = 0; i < nbytes - (charWidth-1); i += charWidth, charsRead++) {
            if (charWidth == 1) {
                buf[start + charsRead] = ((char) ErrorFactory.unsignedByte(buffer[i]));
            } else {
                buf[start + charsRead] = ((char) ErrorFactory.read3Bytes(buffer, i));
            }
        }
        return charsRead;
    }

    /**
     * Closes this stream resource, and releases related resources.
     */
    public void close() throws IOException {
           input.close();
    }

    public boolean ready() throws IOException {
           // Only a LobStream can report data that is readable without blocking. Every other
           // stream reports false.
           if (input instanceof LobStream)
                return ((LobStream) input).hasBufferedData();

        return false;
    }

    public void mark(int readAheadLimit) throws IOException {

        input.mark(readAheadLimit);
    }

    public boolean markSupported() {
           return input.markSupported();
    }

    public void reset() throws IOException {
        input.reset();
    }
}
