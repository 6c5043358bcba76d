/*
 * Base allocator for byte, char and long arrays: every allocate and take call returns a fresh
 * array of exactly the requested length, the release methods do nothing, and offerBytes accepts
 * any array by returning true without keeping it.
 */
package com.selnerio.jdbc;

/* package */ class ArrayPool
{
    /* package */ byte[] allocateBytes(int length)
    {
        return new byte[length];
    }

    /* package */ void releaseBytes(byte[] array)
    {
    }

    /* package */ char[] allocateChars(int length)
    {
        return new char[length];
    }

    /* package */ void releaseChars(char[] array)
    {
    }

    /* package */ long[] allocateLongs(int length)
    {
        return new long[length];
    }

    /* package */ void releaseLongs(long[] array)
    {
    }

    /* package */ byte[] takeBytes(int length)
    {
        return new byte[length];
    }

    /* package */ boolean offerBytes(byte[] array)
    {
        return true;
    }
}
