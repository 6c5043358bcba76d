/*
 * Keeps one cached array per kind (two for chars) and hands it out until it is released, falling
 * back to fresh arrays when the cache is busy or the request is large. Release compares by
 * identity, so releasing an array the cache did not hand out changes nothing.
 */
package com.selnerio.jdbc;

/** Size-limited reusable buffers for bytes, chars and longs. */
final class ReusableBuffers extends BufferAllocator {

    private byte[] byteBuffer = null;
    private boolean byteBufferFree = true;

    private char[] charBuffer = null;
    private boolean charBufferFree = true;
    private char[] altCharBuffer = null;
    private boolean altCharBufferFree = true;

    private long[] longBuffer = null;
    private boolean longBufferFree = true;

    final byte[] allocBytes(int size){
	// Requests of 10000 bytes or more bypass the cache; the cached array only grows, so it may be
	// longer than size.
	if (!byteBufferFree || size >= 10000)
	    return new byte[size];
	if (byteBuffer == null)
	    byteBuffer = new byte[size];
	if (byteBuffer.length < size)
	    byteBuffer = new byte[size];
	byteBufferFree = false;
	return byteBuffer;
    }

    final void releaseBytes(byte[] data) {
	byteBufferFree |= (byteBuffer == data);
    }

    final char[] allocChars(int size) {
	// A second char request under 5000 gets the alternate buffer, and a third gets a fresh array.
	if (!charBufferFree || size >= 5000) {
	    if (altCharBufferFree && size < 5000) {
		if (altCharBuffer == null ||
		    altCharBuffer.length < size)
		    altCharBuffer = new char[size];
		altCharBufferFree = false;
		return altCharBuffer;
	    }
	    return new char[size];
	}
	if (charBuffer == null)
	    charBuffer = new char[size];
	if (charBuffer.length < size)
	    charBuffer = new char[size];
	charBufferFree = false;
	return charBuffer;
    }

    final void releaseChars(char[] data) {
	charBufferFree |= (charBuffer == data);
	altCharBufferFree |= (altCharBuffer == data);
    }

    final long[] allocLongs(int size) {
	if (!longBufferFree)
	    return new long[4];
	if (longBuffer == null)
	    longBuffer = new long[4];
	if (longBuffer.length < 4)
	    longBuffer = new long[4];
	longBufferFree = false;
	return longBuffer;
    }

    final void releaseLongs(long[] data) {
	longBufferFree |= (longBuffer == data);
    }
}
