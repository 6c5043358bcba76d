package com.selnerio.jdbc;

/** Allocates fresh buffers for bytes, chars and longs; releasing
 * does nothing. */
class BufferAllocator {

    byte[] allocBytes(int size) {
	return new byte[size];
    }

    void releaseBytes(byte[] data) {
    }

    char[] allocChars(int size) {
	return new char[size];
    }

    void releaseChars(char[] data) {
    }

    /**
     * The size is ignored; always returns a new array of length 4, like ReusableBuffers.
     */
    long[] allocLongs(int size) {
	return new long[4];
    }

    void releaseLongs(long[] data) {
    }
}
