/*
 * Overrides the base allocator so that arrays get reused. For each element type it keeps one
 * cached small array that is lent to one holder at a time, and the matching release call frees it
 * only when passed that same array. Separately, takeBytes and offerBytes share a ten-slot pool of
 * byte arrays. All of this state lives on the instance, so every caller of one pool shares it.
 */
package com.selnerio.jdbc;

/* package */ final class CachingArrayPool extends ArrayPool
{
    /**
     * cachedBytes is lent out at most once at a time. bytesAvailable is false from allocateBytes
     * until releaseBytes receives that array.
     */
    private byte[]  cachedBytes  = null;
    private boolean bytesAvailable = true;
    private char[]  cachedChars  = null;
    private boolean charsAvailable = true;
    private long[]  cachedLongs  = null;
    private boolean longsAvailable = true;
    private byte[][] pooledBytes = new byte[10][];

    @Override
    final byte[] allocateBytes (int length)
    {
        // Only requests under 100 bytes use the cache. A request for 120 bytes, or a second
        // request made before the first is released, gets a new array. The array handed out may be
        // longer than asked for, because it is replaced only when it is too short.
        if (bytesAvailable && length < 100) {
            // Hand out the cached small array
            if (cachedBytes == null) {
                cachedBytes = new byte[length];
            }
            // This replaces the cache with a larger array. The older, shorter array is no longer
            // tracked, so releasing it later leaves the flag unchanged.
            if (cachedBytes.length < length) {
                cachedBytes = new byte[length];
            }
            bytesAvailable = false;
            return cachedBytes;
        }
        else {
            return new byte[length];
        }
    }

    @Override
    final void releaseBytes (byte[] bytes)
    {
        // This is an identity comparison. Releasing any other array leaves availability as it was,
        // and because of the |= a release can never mark the cache busy.
        bytesAvailable |= (cachedBytes == bytes);
    }

    @Override
    final char[] allocateChars (int length)
    {
        // Uses the same scheme as the byte cache, with a limit of under 50 chars.
        if (charsAvailable && length < 50) {
            // Hand out the cached small array
            if (cachedChars == null) {
                cachedChars = new char[length];
            }
            if (cachedChars.length < length) {
                cachedChars = new char[length];
            }
            charsAvailable = false;
            return cachedChars;
        }
        else {
            return new char[length];
        }
    }

    @Override
    final void releaseChars (char[]chars)
    {
        charsAvailable |= (cachedChars == chars);
    }

    @Override
    final long[] allocateLongs (int length)
    {
        // Uses the same scheme for long arrays, with a limit of under 12 elements.
        if (longsAvailable && length < 12) {
            // Hand out the cached small array
            if (cachedLongs == null) {
                cachedLongs = new long[length];
            }
            if (cachedLongs.length < length) {
                cachedLongs = new long[length];
            }
            longsAvailable = false;
            return cachedLongs;
        }
        else {
            return new long[length];
        }
    }

    @Override
    final void releaseLongs (long[]longs)
    {
        longsAvailable |= (cachedLongs == longs);
    }

    @Override
    final byte[] takeBytes (int length)
    {
        byte[] result = null;
        for (int i = 0; i < pooledBytes.length; i++) {
            // A pooled array qualifies only if its length is between length and twice length. For
            // length 10, arrays of 10 to 20 bytes qualify and the first such slot wins. The slot
            // is then cleared so the array is handed out only once.
            if (pooledBytes[i] != null   &&
                pooledBytes[i].length >= length  &&
                pooledBytes[i].length <= length<<1) {
                result = pooledBytes[i];
                pooledBytes[i] = null;
                break;
            }
        }
        if (result == null) {
            result = new byte[length];
        }
        return result;
    }

    @Override
    final boolean offerBytes (byte[] bytes)
    {
        // Stores the array in the first empty slot. When all ten slots are full it returns false
        // and the array is not kept.
        for (int i = 0; i < pooledBytes.length; i++) {
            if (pooledBytes[i] == null) {
                pooledBytes[i] = bytes;
                return true;
            }
        }
        return false;
    }

}
