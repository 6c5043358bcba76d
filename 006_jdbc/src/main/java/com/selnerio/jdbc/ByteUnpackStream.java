package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
   Reads characters of a fixed byte width from another stream and
   returns them re-encoded as characters of another byte width.
 */
final class ByteUnpackStream extends java.io.InputStream {
  
  private java.io.InputStream is;
  private int charSize;
  private int destCharSize;
  private byte[] buf;
  private int count;
  
  public ByteUnpackStream(java.io.InputStream aStream, int theCharSize,
                          int theDestCharSize)
  {
    is = aStream;
    charSize = theCharSize;
    destCharSize = theDestCharSize;
    // Holds every output byte except the leading one, which is returned at once.
    buf = new byte[destCharSize-1];
    count = 0;
  }
  
  /**
   * Each source character is read as charSize bytes, most significant first. It is then returned
   * as destCharSize bytes, again most significant first. The leading output byte becomes '?' if
   * the value does not fit. For example, with sizes 4 and 2, 0x00000041 yields 0x00 then 0x41. EOF
   * in mid-character drops the partial character.
   */
  public final int read() throws java.io.IOException{
    if (count==0) {
      int c = 0;
      for (int i=0;i<charSize;i++) {
        int b = is.read();
        if (b==-1) 
          return -1;
        c = (c<<8) | (b & 0xff);
      }
      for (int i=0;i<buf.length;i++) {
        buf[count++] = (byte)c;
        c = c>>8;
      }
      return (c > 0xff) ? '?' : c;
    }
    return SqlErrors.toUnsigned(buf[--count]);
  }
}
