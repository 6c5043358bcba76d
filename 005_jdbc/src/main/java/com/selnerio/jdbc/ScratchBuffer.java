package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * A class for managing a scratch buffer. Only one API call is supported, i.e.
 * read an entry at a given offset. The buffer is acquired in the constructor.
 */
final class ScratchBuffer {

    private RowBuffer buffer;
    private int startOffset;

    ScratchBuffer(Connection conn) throws SQLException {
        buffer = conn.newMimBuf(5000).fetchWithRetry(22);
        // The string area begins on the entry after the one named by entry 2. Entry 2 = 10 puts it
        // at entry 11, byte base+40.
        startOffset = buffer.readInt(2) + 1;
    }

    /**
     * Synchronized because the seek and read share the buffer's cursor. Entry 'offset' holds the
     * byte offset and entry offset+1 holds the length.
     */
    synchronized String readStringAt(int offset) {
        buffer.seekEntryOffset(startOffset, buffer.readInt(offset));
        return buffer.readString(buffer.readInt(offset+1));
    }

    /**
     * Does not move the cursor, so it needs no lock.
     */
    int readIntAt(int offset) {
        return buffer.readInt(offset);
    }
};
