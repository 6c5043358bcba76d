/*
 * Re-encodes a byte stream: each fill gathers count big-endian bytes from source into one value,
 * turns it into up to width bytes, returns the first and keeps the rest in buffer, where pos
 * counts how many are still pending.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

final class DecodingInputStream extends InputStream
{

  private InputStream source;
  private long        remaining;
  private int         width;
  private int         count;
  private byte[]      buffer;
  private int         pos;
  private boolean     eof = false;

  public DecodingInputStream(InputStream source, long len, int count, int width)
  {
    this.source = source;
    this.remaining = len;
    this.count = count;
    this.width = width;
    buffer = new byte[this.width-1];
    pos = 0;

  }

  public final int read() throws IOException
  {
    if (pos==0)
    {
      int value = 0;
      
      for(int k=0; k<count; k++)
      {
        int ch = source.read();
        // Thanks to short-circuiting, remaining drops only for a real byte, so with len 3 the
        // fourth byte drives it to -1; once eof is set, every later fill returns -1.
        if (eof || ch == -1 || (--remaining)==-1)
        {
          eof = true;
          return -1;
        }
        else
        {
          value = (value <<8 | (ch & 255));
        }
      }

      if (width == 4)
      {
        // The return value of encodeChar is taken as the number of bytes written; after --pos the
        // first is returned now and the others are shuffled so buffer[--pos] yields them in order.
        pos = SqlErrors.encodeChar(buffer, 0, value);

        value = SqlErrors.toUnsigned(buffer[0]);
        switch (--pos)
        {
          case 1:
            buffer[0] = buffer[1];
            break;
          case 2:
            buffer[0] = buffer[2];
            break;
          case 3:
            buffer[0] = buffer[3]; buffer[3] = buffer[1]; buffer[1] = buffer[2]; buffer[2] = buffer[3];
            break;
        }
      }
      else
      {
        // Stores value little-endian and leaves its top byte in value; for width 3 and value
        // 0x123456 the calls return 0x12, then 0x34, then 0x56.
        for (int k = 0; k < buffer.length; k++)
        {
          buffer[pos++] = (byte)(value & 255);
          value = value >> 8;
        }
      }
      
      if (value > 255)
      { 
        return 63; // values above 255 are returned as '?'
      }
      return value;
    }
    else
    {
      return SqlErrors.toUnsigned(buffer[--pos]);
    }
  }
}
