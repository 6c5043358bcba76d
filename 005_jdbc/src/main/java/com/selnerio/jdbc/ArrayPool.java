/*
 * Hands out new byte, char, int and long arrays of the requested size. Every release method and
 * reset has an empty body, so released arrays are neither kept nor reused.
 */
package com.selnerio.jdbc;

/**  Simple array pool used to allocate arrays.
 *   Currently, no pooling is implemented.
 */
class ArrayPool {

  byte[] newByteArray(int size) {
    return new byte[size];
  }


  void releaseByteArray(byte[] array) {
  }


  char[] newCharArray(int size) {
    return new char[size];
  }


  void releaseCharArray(char[] array) {
  }


  int[] newIntArray(int size) {
    return new int[size];
  }


  void releaseIntArray(int[] array) {
  }


  long[] newLongArray(int size) {
    return new long[size];
  }


  void releaseLongArray(long[] array) {
  }


  void reset() {
  }


  byte[] newPinnedByteArray(int size) {
    return new byte[size];
  }


  void releasePinnedByteArray(byte[] array) {
  }
}
