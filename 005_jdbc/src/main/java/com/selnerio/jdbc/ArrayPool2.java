/*
 * Lends byte, char, int and long arrays from one cached array per element type, and keeps a list
 * of pinned byte buffers that are reused by size. A typed slot is lent only while its flag is set
 * and the request is under a byte budget scaled by element width. Otherwise a fresh array is
 * allocated and not cached. A lent array must come back through the matching release method before
 * its slot can be lent again, and reset() frees every slot at once. Pinned buffers are never
 * removed from the entry list and are found again by identity on release.
 */
package com.selnerio.jdbc;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Object pooling for arrays of different sizes.
 *
 * @see ArrayPool
 */

class ArrayPool2 extends ArrayPool {
    /**
     * Byte budget for the single-slot pools, divided by element width: bytes must be under 1000
     * elements, chars under 500, ints under 250 and longs under 125.
     */
    private int poolLimit = 1000; // limit in blocksize.

    /**
     * Cached byte array; the char, int and long pairs below follow the same pattern.
     */
    private byte[] bytePool = null;
    /**
     * True while the cached byte array may be lent.
     */
    private boolean byteAvailable = true;

    private char[] charPool = null;
    private boolean charAvailable = true;

    private int[] intPool = null;
    private boolean intAvailable = true;

    private long[] longPool = null;
    private boolean longAvailable = true;

    /**
     * Counter stamped into PoolEntry.lastAllocation on every acquire, so a higher stamp means a
     * more recent acquire.
     */
    private int allocationCount = 0;
    /**
     * Pinned buffers acquired and not yet released.
     */
    private int outstandingCount = 0;
    /**
     * Incremented once per PoolEntry created.
     */
    private int totalEntries = 0;
    /**
     * PoolEntry objects in creation order, searched linearly.
     */
    private LinkedList entries = new LinkedList();

    byte[] newByteArray(int size) {
        // The slot only grows, so the array returned may be longer than size: after a request for
        // 800 bytes, a request for 100 bytes gets the same 800-byte array.
        if (byteAvailable && size < poolLimit) {
            if (bytePool == null)
                bytePool = new byte[size];
            if (bytePool.length < size)
                bytePool = new byte[size];
            // Marks the slot lent, so further requests fall through to plain allocation until it
            // is released.
            byteAvailable = false;
            return bytePool;
        } else {
            return new byte[size];
        }
    }

    void releaseByteArray(byte[] b) {
        // Compares by reference, so the slot is free again only when the exact pooled instance
        // comes back.
        byteAvailable = (bytePool == b);
    }

    char[] newCharArray(int size) {
        if (charAvailable && size < poolLimit / 2) {
            if (charPool == null)
                charPool = new char[size];
            if (charPool.length < size)
                charPool = new char[size];
            charAvailable = false;
            return charPool;
        } else {
            return new char[size];
        }
    }

    void releaseCharArray(char[] c) {
        charAvailable = (charPool == c);
    }

    int[] newIntArray(int size) {
        if (intAvailable && size < poolLimit / 4) {
            if (intPool == null)
                intPool = new int[size];
            if (intPool.length < size)
                intPool = new int[size];
            intAvailable = false;
            return intPool;
        } else {
            return new int[size];
        }
    }

    void releaseIntArray(int[] i) {
        intAvailable = (intPool == i);
    }

    long[] newLongArray(int size) {
        if (longAvailable && size < poolLimit / 8) {
            if (longPool == null)
                longPool = new long[size];
            if (longPool.length < size)
                longPool = new long[size];
            longAvailable = false;
            return longPool;
        } else {
            return new long[size];
        }
    }

    void releaseLongArray(long[] l) {
        longAvailable = (longPool == l);
    }

    void reset() {
        // Frees all four slots without checking whether the lent arrays are still in use.
        longAvailable = intAvailable = charAvailable = byteAvailable = true;
    }

    /*
     * pinned byte arrays, tracked as pool entries
     */

    private PoolEntry findFreeEntry(int size) {
        // Returns the first entry in list order that is flagged free and holds at least size
        // bytes, so a small request can take a large buffer.
        Iterator i = entries.listIterator (0);
        for (;;) {
            if (!i.hasNext())
                return null;
            PoolEntry p = (PoolEntry)i.next();
            if (p.inUse && p.buffer.length >= size)
                return p;
        }
    }

    /**
     * Matches by identity, so only the exact buffer that acquire handed out is found.
     */
    private PoolEntry findEntryFor(byte[] b) {
        Iterator i = entries.listIterator(0);
        while(true) {
            if (!i.hasNext())
                return null;
            PoolEntry p = (PoolEntry)i.next();
            if (p.buffer == b)
                return p;
        }
    }

    private PoolEntry createEntry(int size) {
        PoolEntry p = new PoolEntry(size);
        entries.add(p);
        return p;
    }

    /**
     * Reuses a free buffer that is long enough, or else appends a new entry of exactly size bytes;
     * either way acquire marks it taken.
     */
    byte[] newPinnedByteArray(int size) {
        PoolEntry p = findFreeEntry(size);
        if (p == null)
            p = createEntry(size);
        return p.acquire();
    }

    /**
     * Arrays that did not come from this pool are ignored.
     */
    void releasePinnedByteArray(byte[] b) {
        PoolEntry p = findEntryFor(b);
        if (p != null)
            p.release();
    }

    /**
     * Tracks one pinned buffer. compare orders entries by descending buffer length, and equals
     * treats entries of equal length as equal.
     */
    class PoolEntry implements Comparator {

        protected byte[] buffer;
        /**
         * True while the buffer is free to hand out: the constructor and release set it, and
         * acquire clears it.
         */
        protected boolean inUse;
        protected int useCount;
        protected int lastAllocation;

        PoolEntry (int size) {
            buffer = new byte[size];
            inUse = true;
            useCount = 0;
            lastAllocation = 0;
            totalEntries++;
        }

        /**
         * Marks the entry taken and updates the enclosing pool's shared counters.
         */
        byte[] acquire() {
            inUse = false;
            useCount++;
            lastAllocation = ++allocationCount;
            outstandingCount++;
            return buffer;
        }

        void release() {
            outstandingCount--;
            inUse = true;
        }

        /**
         * Returns a positive result when o2's buffer is longer, so longer buffers sort first.
         */
        public int compare (Object o1, Object o2) {
            return ((PoolEntry)o2).buffer.length - ((PoolEntry)o1).buffer.length;
        }

        public boolean equals (Object o) {
            return (((PoolEntry)o).buffer.length == buffer.length);
        }

    } // class PoolEntry

} // class ArrayPool2
