package com.selnerio.jdbc;

/**
 * Simple buffer implementation that always allocates new arrays and
 * never reuses them.
 */
class MemBufLean {
  /**
   * Every acquire returns a fresh array and every release does nothing. MemBuf overrides these
   * methods to reuse arrays.
   */
  byte[] acquireByte(int size) {
    return new byte[size];
  }

  void release(byte[] toRelease) {
  }

  char[] acquireChar(int size) {
    return new char[size];
  }

  void release(char[] toRelease) {
  }

  int[] acquireInt(int size) {
    return new int[size];
  }

  void release(int[] toRelease) {
  }

  long[] acquireLong(int size) {
    return new long[size];
  }

  void release(long[] toRelease) {
  }

  void release() {
  }

  /**
   * Get a buffer of atleast size bytes.
   */
  byte[] getBuffer(int size) {
    // Exactly size bytes here, while the pooled subclass may return a longer array.
    return new byte[size];
  }

  /**
   * Return a buffer.
   */
  void returnBuffer(byte[] buffer) {
  }

}
