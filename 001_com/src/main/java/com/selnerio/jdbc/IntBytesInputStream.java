package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values of originalNoBytes big-endian bytes and hands each back as single bytes. The buffer
 * holds noBytes - 1 of those bytes.
 */
final class IntBytesInputStream extends InputStream {
    private InputStream stream;
    private int originalNoBytes;
    private int noBytes;
    private byte[] buffer;
    private int bufferPos;

    public IntBytesInputStream(InputStream from, int originalNoBytes, int noBytes) {
        this.stream = from;
        this.originalNoBytes = originalNoBytes;
        this.noBytes = noBytes;
        // noBytes must be at least 1. With 1, each whole value is returned as one byte.
        this.buffer = new byte[this.noBytes - 1];
        this.bufferPos = 0;
    }

    @Override
    public final int read() throws IOException {
        // When the buffer is empty a whole value is read; its low bytes are kept
        // in the buffer for the following calls and the remaining high part is returned
        int value;
        if (this.bufferPos == 0) {
            value = 0;
            for (int i = 0; i < originalNoBytes; i++) {
                int res = this.stream.read();
                if (res == -1) {
                    // End of stream inside a value returns -1, and the bytes already read are
                    // dropped.
                    return -1;
                }

                value <<= 8;
                value |= res & 0xFF;
            }
            for (int i = 0; i < this.buffer.length; i++) {
                this.buffer[this.bufferPos++] = (byte) value;
                value >>= 8;
            }

            if (value > 255) {
                return (int) '?'; // does not fit in one byte
            }
        } else {
            // Buffered bytes come back from the highest index down, most significant first. With 2
            // and 2, the input 0x01 0x41 yields 0x01 and then 0x41.
            value = DriverUtil.unsignedByte(this.buffer[--this.bufferPos]);
        }
        return value;
    }
}
