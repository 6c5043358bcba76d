/*
 * Buffers a whole source stream in memory when constructed, so the source is read to its end
 * before the first read call returns. The data is kept as a queue of byte arrays of at most 4096
 * bytes, each trimmed to what one source read returned. The three read methods drain that queue
 * front to back through current and offset.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

final class ChunkedInputStream extends InputStream {
    /**
     * Chunks not yet started; the front one moves into current once the previous chunk is used up.
     */
    private List chunks = new LinkedList();
    private byte[] current = null;
    private int offset = 0;
    /**
     * Sum of all buffered bytes, set once by the constructor and not lowered by reads.
     */
    long totalLength = 0;

    public ChunkedInputStream (InputStream stream) throws IOException {
        byte[] chunk;
        int chunkSize;
        // Loops until the source returns -1; a zero-length result adds no chunk and the loop
        // continues.
        for (chunkSize = 0 ; chunkSize >= 0 ; ) {
            chunk = new byte[4096];
            chunkSize = stream.read(chunk);
            if (chunkSize > 0) {
                if (chunkSize < 4096) {
                    byte[] b = chunk;
                    chunk = new byte[chunkSize];
                    System.arraycopy(b, 0, chunk, 0, chunkSize);
                }
                chunks.add(chunk);
                totalLength += chunk.length;
            }
        }
    }

    private void advanceChunk () {
        if ((current == null || offset == current.length) && chunks.size() > 0) {
            current = (byte[])chunks.get(0);
            chunks.remove(0);
            offset = 0;
        }
    }

    public final int read () throws IOException {
        int r = -1;
        advanceChunk();
        if (current != null && offset < current.length) r = current[offset++] & 0xFF;
        return r;
    }

    public final int read (byte[] buf) throws IOException {
        int r = -1;
        advanceChunk();
        if (current != null && offset < current.length) {
            // Copies only from the current chunk, so one call returns at most one chunk, e.g. 4096
            // bytes even for an 8192-byte buffer.
            r = Math.min(current.length-offset, buf.length);
            System.arraycopy(current, offset, buf, 0, r);
            offset += r;
        }
        return r;
    }

    public final int read (byte[] buf, int off, int len) throws IOException {
        int r = -1;
        advanceChunk();
        if (current != null && offset < current.length) {
            r = Math.min(current.length-offset, len);
            System.arraycopy(current, offset, buf, off, r);
            offset += r;
        }
        return r;
    }
}
