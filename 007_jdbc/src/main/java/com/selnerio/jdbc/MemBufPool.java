/*
 * Hands out reusable arrays in two ways. allocBytes, allocChars and allocLongs each keep one
 * cached array that serves a single caller at a time under a size threshold, with a flag cleared
 * on handout and restored by the matching release call; larger requests, or requests while the
 * cache is out, get a fresh array. borrowBytes and returnBytes instead manage a growing list of
 * PooledBuffer entries found by linear scan. The counters record allocations, acquisitions and
 * currently active buffers.
 */
package com.selnerio.jdbc;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class provides a lean single instance membuffer as well as an extended with
 * buffer pool
 */
final class MemBufPool extends MemBufLean {
    private int byteThreshold = 1000; // max reuse buffer or fresh alloc
    private byte[] cachedBytes = null;
    private boolean bytesAvailable = true;

    private char[] cachedChars = null;
    private boolean charsAvailable = true;

    private long[] cachedLongs = null;
    private boolean longsAvailable = true;

    /**
     * Counts every acquire and is never decremented, unlike activeCount.
     */
    private int outstandingBuffers = 0;
    private int activeCount = 0;
    private int allocationCount = 0;

    /**
     * Wraps one pooled array with its free flag and how many times it has been handed out;
     * construction and each acquire or release update the enclosing pool's counters.
     */
    private final class PooledBuffer implements Comparator {
	protected byte[] buffer;
	protected boolean free;
	protected int useCount;

	PooledBuffer(int size) {
	    buffer = new byte[size];
	    free = true;
	    useCount = 0;
	    incrementAllocations(MemBufPool.this);
	}

	final byte[] acquire() {
	    free = false;
	    useCount++;
	    incrementInUse(MemBufPool.this);
	    incrementActive(MemBufPool.this);
	    return buffer;
	}

	final void release() {
	    decrementActive(MemBufPool.this);
	    free = true;
	}

	public final int compare(Object o1, Object o2) {
	    // Orders longer buffers first.
	    return ((PooledBuffer)o2).buffer.length - ((PooledBuffer)o1).buffer.length;
	}

	public final boolean equals(Object other) {
	    if (((PooledBuffer)other).buffer.length == this.buffer.length)
		return true;
	    else
		return false;
	}
    }

    private LinkedList pool = new LinkedList();
	
    final byte[] allocBytes(int len) {

        // Strictly below the threshold, so a 1000-byte request always gets a new array; the cached
        // array only grows, so after a 200-byte request a later 50-byte request receives the
        // 200-byte array.
        if (bytesAvailable && len < byteThreshold) {
	    if(cachedBytes == null) {
		cachedBytes = new byte[len];
	    }
	    if (cachedBytes.length < len) {
		cachedBytes = new byte[len];
	    }
	    bytesAvailable=false;
	    return cachedBytes;
	} else {
	    return new byte[len];
	}
    }


    final void releaseBytes(byte[] b) {
	// Availability returns only when the very array from the cache comes back; releasing any other
	// array marks the cache as in use.
	bytesAvailable = cachedBytes == b;
    }


    final char[] allocChars(int len) {
	// The threshold is halved for chars and divided by eight for longs, giving limits of 500 and
	// 125 elements.
	if (charsAvailable && len < byteThreshold/2) {
	    if (cachedChars == null) {
		cachedChars=new char[len];
	    }
	    if (cachedChars.length < len) {
		cachedChars=new char[len];
	    }
	    charsAvailable=false;
	    return cachedChars;
        } else {
	    return new char[len];
	}
    }


    final void releaseChars(char[] b) {
	charsAvailable=cachedChars==b;
    }

    
    final long[] allocLongs(int len) {
	if (longsAvailable && len < byteThreshold/8) {
	    if (cachedLongs == null) {
		cachedLongs=new long[len];
	    }
	    if (cachedLongs.length < len) {
		cachedLongs=new long[len];
	    }
	    longsAvailable=false;
	    return cachedLongs;
	} else {
	    return new long[len];
	}
    }
    

    final void releaseLongs(long[] b) {
	longsAvailable = cachedLongs == b;
    }


    private PooledBuffer findFreeBuffer(int size) {
	Iterator it = pool.listIterator(0);
	while (it.hasNext()) {
	    PooledBuffer pb = (PooledBuffer)it.next();
	    // First fit in insertion order, so a small request may take a much larger free buffer.
	    if (pb.free && pb.buffer.length >= size)
		return pb;
	}
	return null;
    }

    private PooledBuffer findBuffer(byte[] buf) {
	Iterator it = pool.listIterator(0);
	while (it.hasNext()) {
	    PooledBuffer pb = (PooledBuffer)it.next();
	    if (pb.buffer == buf)
		return pb;
	}
	return null;
    }

    private PooledBuffer createBuffer(int size) {
	PooledBuffer pb = new PooledBuffer(size);
	pool.add(pb);
	return pb;
    }

    final byte[] borrowBytes(int size) {
	PooledBuffer pb = findFreeBuffer(size);
	if (pb == null) {
	    pb = createBuffer(size);
	}
	return pb.acquire();
    }

    final void returnBytes(byte[] buf) {
	PooledBuffer pb = findBuffer(buf);
	// Arrays that did not come from the pool are ignored.
	if (pb != null)
	    pb.release();
    }

    static int incrementAllocations(MemBufPool p) {
        return p.allocationCount++;
    }

    static int incrementInUse(MemBufPool p) {
        // Returns the new count, whereas the other counters return the value before the change.
        return ++p.outstandingBuffers;
    }

    static int incrementActive(MemBufPool p) {
	return p.activeCount++;
    }

    static int decrementActive(MemBufPool p) {
	return p.activeCount--;
    }
}
