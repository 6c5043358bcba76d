/*
 * Reuses memory buffers in two ways. The acquire methods keep one cached array per element type,
 * handed out while it is free and the request is below maxSize in bytes, and otherwise return a
 * fresh array; the matching release marks it free again. getBuffer and returnBuffer keep a pool of
 * byte areas, taking the first free area large enough and adding a new one when none fits. The
 * counters track pool size and usage, and no method removes areas from the pool.
 */
package com.selnerio.jdbc;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Subclass of MemBufLean, providing real functionallity, with allocation and
 * reuse of buffers.
 */
class MemBuf extends MemBufLean {
  private int maxSize = 1000;

  private byte[] bufByte = null;
  private boolean bufByteAvailable = true;
  private char[] bufChar = null;
  private boolean bufCharAvailable = true;
  private int[] bufInt = null;
  private boolean bufIntAvailable = true;
  private long[] bufLong = null;
  private boolean bufLongAvailable = true;

  private int totalUse = 0;
  private int inUse = 0;
  private int total = 0;

  private LinkedList pool = new LinkedList();

  byte[] acquireByte(int size) {
    // The limit is in bytes: 999 is served from the cache, 1000 gets a new array. A too-small
    // cached array is replaced, a larger one is kept, so the caller may receive more than size
    // elements.
    if (bufByteAvailable && size < maxSize) {
      if (bufByte == null) bufByte = new byte[size];
      if (bufByte.length < size) bufByte = new byte[size];
      bufByteAvailable = false;
      return bufByte;
    }
    return new byte[size];
  }

  void release(byte[] toRelease) {
    // Availability becomes whether the argument is the cached array itself.
    bufByteAvailable = (bufByte == toRelease);
  }

  char[] acquireChar(int size) {
    // maxSize / 2 keeps the char limit at the same byte count, 500 chars of 2 bytes; the int and
    // long versions divide by 4 and 8 likewise.
    if (bufCharAvailable && size < maxSize / 2) {
      if (bufChar == null) bufChar = new char[size];
      if (bufChar.length < size) bufChar = new char[size];
      bufCharAvailable = false;
      return bufChar;
    }
    return new char[size];
  }

  void release(char[] toRelease) {
    bufCharAvailable = (bufChar == toRelease);
  }

  int[] acquireInt(int size) {
    if (bufIntAvailable && size < maxSize / 4) {
      if (bufInt == null) bufInt = new int[size];
      if (bufInt.length < size) bufInt = new int[size];
      bufIntAvailable = false;
      return bufInt;
    }
    return new int[size];
  }

  void release(int[] toRelease) {
    bufIntAvailable = (bufInt == toRelease);
  }

  long[] acquireLong(int size) {
    if (bufLongAvailable && size < maxSize / 8) {
      if (bufLong == null) bufLong = new long[size];
      if (bufLong.length < size) bufLong = new long[size];
      bufLongAvailable = false;
      return bufLong;
    }
    return new long[size];
  }

  void release(long[] toRelease) {
    bufLongAvailable = (bufLong == toRelease);
  }

  /**
   * Frees all four cached arrays at once, without checking whether callers still hold them.
   */
  void release() {
    bufLongAvailable = true;
    bufIntAvailable = true;
    bufCharAvailable = true;
    bufByteAvailable = true;
  }

  // Private methods

  private ByteArea find(int size) {
    // First fit in insertion order, not smallest fit.
    Iterator i = pool.listIterator(0);
    while (i.hasNext()) {
      ByteArea ba = (ByteArea)i.next();
      if (ba.available && ba.area.length >= size) {
        return ba;
      }
    }
    return null;
  }

  private ByteArea find(byte[] area) {
    Iterator i = pool.listIterator(0);
    while (i.hasNext()) {
      ByteArea ba = (ByteArea)i.next();
      // Matches by identity, so returnBuffer ignores any array not handed out by getBuffer.
      if (ba.area == area) {
        return ba;
      }
    }
    return null;
  }

  private ByteArea allocateNew(int size) {
    ByteArea ba = new ByteArea(size);
    pool.add(ba);
    return ba;
  }

  // Pooled buffer methods

  byte[] getBuffer(int size) {
    ByteArea ba = find(size);
    if (ba == null) {
      // Allocate new
      ba = allocateNew(size);
    }
    return ba.get();
  }

  void returnBuffer(byte[] area) {
    ByteArea ba = find(area);
    if (ba != null) ba.retur();
  }
  
  class ByteArea
    implements Comparator
  {
    protected byte[] area;
    protected boolean available;
    protected int useCount;
    protected int lastUsage;

    ByteArea(int size) {
      area = new byte[size];
      available = true;
      useCount = 0;
      lastUsage = 0;
      total++;
    }

    byte[] get() {
      available = false;
      useCount++;
      totalUse++;
      // lastUsage records the shared totalUse counter at this hand-out.
      lastUsage = totalUse;
      inUse++;
      return area;
    }

    void retur() {
      inUse--;
      available = true;
    }

    public int compare(Object o1, Object o2) {
      // Orders larger areas first.
      return ((ByteArea)o2).area.length - ((ByteArea)o1).area.length;
    }

    public boolean equals(Object o) {
      return ((ByteArea)o).area.length == area.length;
    }
  }
}
