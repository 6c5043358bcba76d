/*
 * Hands out scratch arrays, reusing one cached byte, char and long array for small requests and a
 * ten-slot pool of larger byte buffers for bigger ones. A new call on a cached array marks it busy
 * until the matching release call gets that same array back; any other array passed to release
 * leaves the flag as it is. newByteBuffer takes an array out of the pool, and canRecycle puts one
 * back into an empty slot.
 */
package com.selnerio.jdbc;

final class BufferPool extends ArrayPool {
    private byte[] byteBuffer;
    private boolean byteBufferFree;
    private char[] charBuffer;
    private boolean charBufferFree;
    private long[] longBuffer;
    private boolean longBufferFree;
    private byte[][] bytePool;
    
    BufferPool() {
        this.byteBuffer = null;
        this.byteBufferFree = true;
        this.charBuffer = null;
        this.charBufferFree = true;
        this.longBuffer = null;
        this.longBufferFree = true;
        this.bytePool = new byte[10][];
    }

    final byte[] newBytes(int n) {
        // Only requests under 100 bytes use the cached array, and the array may be longer than n,
        // so callers cannot rely on its length; e.g. after newBytes(80) and a release,
        // newBytes(10) returns the 80-byte array.
        if (this.byteBufferFree && n < 100) {
            if (this.byteBuffer == null) {
                this.byteBuffer = new byte[n];
            }
            if (this.byteBuffer.length < n) {
                this.byteBuffer = new byte[n];
            }
            this.byteBufferFree = false;
            return this.byteBuffer;
        }
        return new byte[n];
    }

    final void releaseBytes(byte[] b) {
        // The or-assignment means a foreign array never marks the cache busy, and a free cache
        // stays free.
        this.byteBufferFree |= (this.byteBuffer == b);
    }

    final char[] newChars(int n) {
        if (this.charBufferFree && n < 50) {
            if (this.charBuffer == null) {
                this.charBuffer = new char[n];
            }
            if (this.charBuffer.length < n) {
                this.charBuffer = new char[n];
            }
            this.charBufferFree = false;
            return this.charBuffer;
        }
        return new char[n];
    }

    final void releaseChars(char[] b) {
        this.charBufferFree |= (this.charBuffer == b);
    }

    final long[] newLongs(int n) {
        if (this.longBufferFree && n < 12) {
            if (this.longBuffer == null) {
                this.longBuffer = new long[n];
            }
            if (this.longBuffer.length < n) {
                this.longBuffer = new long[n];
            }
            this.longBufferFree = false;
            return this.longBuffer;
        }
        return new long[n];
    }
    
    final void releaseLongs(long[] b) {
        this.longBufferFree |= (this.longBuffer == b);
    }
    
    final byte[] newByteBuffer(int n) {
        int j = n;
        byte[] b = null;
        for (int i = 0; i < this.bytePool.length; ++i) {
            if (this.bytePool[i] != null) {
                if (this.bytePool[i].length >= j) {
                    // A pooled array is taken only if its length is between n and 2n: for n=100 a
                    // 150-byte array fits but a 250-byte one does not. Its slot is cleared so the
                    // array is not handed out twice.
                    if (this.bytePool[i].length <= j << 1) {
                        b = this.bytePool[i];
                        this.bytePool[i] = null;
                        break;
                    }
                }
            }
        }
        if (b == null) {
            b = new byte[n];
        }
        return b;
    }
    
    final boolean canRecycle( byte[] b )
	{
		for (int i = 0; i < this.bytePool.length; ++i)
		{
			// Returns false once all ten slots are filled, leaving b outside the pool.
			if (this.bytePool[i] == null)
			{
				this.bytePool[i] = b;
				return (true);
			}
		}
		return (false);
	}
}
