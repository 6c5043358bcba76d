/*
 * Reads a column's characters as Java chars through a ColumnInputStream opened in two-byte mode,
 * joining each big-endian byte pair into one char; marking, resetting and closing are delegated to
 * that stream.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.Reader;

public class ColumnReader extends Reader {

  ColumnInputStream cis;
  byte[] wrkbuf;

  ColumnReader (Row row, int offset, int length, boolean isMultitype) {
    cis = new ColumnInputStream (row, offset, length, isMultitype, true);
    wrkbuf = new byte[50];
  }

  void closeUnsynchronized () {
    cis.closeUnsynchronized();
  }
    
  public void close() {
    cis.close();
  }
  
  public void mark (int readAheadLimit) {
    // The limit is doubled since each char takes two bytes in the stream.
    cis.mark(readAheadLimit*2);
  }
  
  public boolean markSupported () {
    return cis.markSupported();
  }
  
  public void reset() throws IOException {
    cis.reset();
  }
  
  public int read() throws IOException {
    // Must ensure bigendian
    int i1,i2;
    i1 = cis.read();
    i2 = cis.read();
    if (i1==-1)
      return -1;
    else
      return ((i1<<8)&0xff00)|i2;
  }
  public int read(char b[], int off, int len) throws IOException {
    int localOff = off;
    int localLen = len;
    int n = 0;
    int i;

    while (localLen > 0 && n >= 0) {
      // At most 50 bytes per pass: len 30 asks for 50 bytes, giving 25 chars, then 10 bytes for
      // the last 5.
      n = cis.read (wrkbuf, 0, Math.min (wrkbuf.length, localLen*2));
      for (i = 0; i < n; i += 2) {
	b[localOff++] = (char)(((wrkbuf[i+1]&0xff)|((wrkbuf[i]<<8)&0xff00)));
        localLen--;
      }
    }
    // -1 is returned only when the stream ended before any char was stored.
    if (localOff == off && n == -1)
      return -1;
    else
      return len - localLen;
  }
  
  public long skip(long l) throws IOException {
    long left = l;
    int c = 0;
    while (left > 0 && c != -1) {
      c = read();
      if (c != -1)
        left--;
    }
    return l-left;
  }
  public boolean ready() throws IOException {
    return true;
  }
}
