/*
 * Turns fixed-size groups of bytes from a source stream into longer groups. Each group of
 * lengthBytes bytes is read as one big-endian number and returned as totalLength bytes, most
 * significant first.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

class ChunkedInputStream extends InputStream {
    InputStream source;
    int totalLength, lengthBytes;
    byte[] buffer;
    int bufferPos;

    public ChunkedInputStream(InputStream source, int lengthBytes,
                              int totalLength) {
        this.source = source;
        this.lengthBytes = lengthBytes;
        this.totalLength = totalLength;
        buffer = new byte[this.totalLength - 1];
        bufferPos = 0;
    }

    public int read() throws IOException {
        if (bufferPos == 0) {
            int value = 0;
            for (int i = 0; i < lengthBytes; i++) {
                int data = source.read();
                if (data == -1) return -1;
                value = (value << 8) | (data & 0xff);
            }
            for (int i = 0; i < buffer.length; i++) {
                buffer[bufferPos++] = (byte)(value & 0xff);
                value = (value >> 8);
            }
            // If the number needs more than totalLength bytes, '?' is returned in place of the
            // first byte. For example, with lengthBytes 2 and totalLength 2, input 0x12 0x34
            // returns 0x12 and then 0x34.
            if (value > 0xff) return '?';
            return value;
        }
        return Util.unsignedByte(buffer[--bufferPos]);
    }
}
