/*
 * Allocates new byte, char and long arrays of exactly the requested length. Callers hand each
 * array back through the matching release method when they are done with it.
 */
package com.selnerio.jdbc;

class ArrayAllocator {

	byte[] allocateBytes(int minSize) {
		return new byte[minSize];
	}

	void releaseBytes(byte[] bytes) {
		
	}

	char[] allocateChars(int minSize) {
		return new char[minSize];
	}

	void releaseChars(char[] chars) {

	}

	long[] allocateLongs(int minSize) {
		return new long[minSize];
	}

	void releaseLongs(long[] longs) {
		
	}
	
	byte[] allocateByteArray(int minSize) {
		return new byte[minSize];
	}
	
	void releaseByteArray(byte[] bytes) {
		
	}

}
