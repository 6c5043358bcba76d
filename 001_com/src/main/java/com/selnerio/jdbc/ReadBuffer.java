package com.selnerio.jdbc;

/**
 * The structure of a readbuffer.
 */
final class ReadBuffer {

    /** The codec reading into this buffer. */
    ColumnValueCodec owner;

    /** Number of bytes still pending. */
    int pending;

    /** The current position in the buffer. */
    int position;

    /** The current limit of this buffer. */
    int limit;

    /** The length rounded up to a multiple of 4. */
    int paddedSize;

    /** Completion flag, false on creation. */
    boolean done;

    ReadBuffer(ColumnValueCodec codec, int length, boolean multiplexed) {
        owner = codec;
        // Example: length 5 gives 8, and length 8 stays 8.
        paddedSize = DriverUtil.ceilDiv4(length) << 2;
        done = false;
    }

    final boolean isDrained() {
        // pending, position and limit start at 0, so a new buffer counts as drained until they are
        // set.
        return (pending == 0) && (position == limit);
    }
}
