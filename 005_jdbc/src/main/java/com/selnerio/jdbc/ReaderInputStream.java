/*
 * Turns characters from a Reader into bytes. Each character becomes `bufferSize` bytes: the
 * highest part is returned at once, and the lower bytes are queued and handed out most significant
 * first. `mark` and `reset` pass to the reader and also save and restore the queue.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Input stream which obtains data from a character reader.
 */
public class ReaderInputStream extends InputStream
{
    Reader reader;
    int bufferSize;
    byte[] buffer;
    int bufferPos;
    byte[] markBuffer;
    int markPos;

    public ReaderInputStream(Reader reader, int size)
    {
        this.reader = reader;
        this.bufferSize = size;
        // `size` must be at least 1, or this allocation throws.
        this.buffer = new byte[this.bufferSize -1];       
        this.bufferPos = 0;
        this.markBuffer = new byte[this.bufferSize -1];
        this.markPos = 0;
    }
 
    public int read() throws IOException
    {
        // An empty queue means the next character must be read.
        if (this.bufferPos == 0) {
            int data = this.reader.read();
            if (data == -1) {
                return -1;
            }
            for (int i = 0; i < this.buffer.length; i++) {
                // With size 3, the character 0x41 queues 0x41 and then 0x00, and the first read
                // returns 0. The next reads return 0x00, then 0x41.
                buffer[this.bufferPos++] = (byte)(data & 0xff);
                data >>= 8;
            }
            // A value left over above 255 becomes 63, the ASCII '?'.
            if (data > 255) {
                return 63; // Replacement 
            }
            return data;
        } else {
            return buffer[--this.bufferPos] & 0xff;
        }
    }

    public void close() throws IOException
    {
        this.reader.close();
    }

    public boolean ready() throws IOException
    {
        return this.reader.ready();
    }

    public void mark(int limit)
    {
        try {
            this.reader.mark(limit);
            // The queue and its position are saved with the mark, so `reset` replays the pending
            // bytes. An IOException from the reader is dropped.
            System.arraycopy(this.buffer, 0, this.markBuffer, 0, this.buffer.length);
            this.markPos = this.bufferPos;
        } catch (IOException ignore) {}
    }

    public boolean markSupported()
    {
        return this.reader.markSupported();
    }

    public void reset() throws IOException
    {
        this.reader.reset();
        System.arraycopy(this.markBuffer, 0, this.buffer, 0, this.buffer.length);
        this.bufferPos = this.markPos;
    }
}
