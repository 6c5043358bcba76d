package com.selnerio.jdbc;

import java.util.Comparator;

/**
 * compare puts larger buffers first. equals looks only at buffer length, so two different buffers
 * of equal size are equal.
 */
final class PooledBuffer implements Comparator {

	protected byte[] buffer;
	/**
	 * If true, this buffer is not in use and can be allocated to a new request.
	 */
	protected boolean available;
	/** The number of times this buffer has been used. */
	private int useCount;	

	/** The pool owning this buffer. */
	private final BufferPool pool;

	PooledBuffer(BufferPool pool, int size) {
		this.pool   = pool;
		this.buffer = new byte[size];
		available = true;
		useCount  = 0;
		BufferPool.registerBuffer(pool);
	}

	/**
	 * Marks the buffer taken and reports both the acquire and one use to the owning pool.
	 */
	final byte[] acquire() {
		available = false;
		useCount++;
		BufferPool.countAcquire(pool);
		BufferPool.countUse(pool);
		return buffer;
	}

	/**
	 * Reports the release to the pool before the buffer is marked available again.
	 */
	final void release() {
		BufferPool.countRelease(pool);
		available = true;
	}

	// --- Comparator ---

	public final int compare(Object p1, Object p2) {
		/* Larger buffers first. */
		return ((PooledBuffer)p2).buffer.length - ((PooledBuffer)p1).buffer.length;
	}

	public final boolean equals(Object o) {
		if (((PooledBuffer)o).buffer.length == buffer.length) {
			return true;
		} else {
			return false;
		}
	}
}
