package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads from a ColumnValueRow. The main difference between this and a
 * normal InputStream is that this stream is also able to convert data. If the source column is 
 * defined as Unicode, then the output will be bytes in UTF-16 form if destWide is true. If destWide is 
 * false, then the output will be Latin 1 (i.e. truncated). Unicode characters that can't be 
 * represented in Latin 1 will give a -22052 IOException.
 */
public class ColumnInputStream extends InputStream {
  /** The ColumnValueRow that is read */
  protected ColumnValueRow source;

  /** The offset into the ColumnValueRows' data array */
  protected int offset;
  
  /** The number of elements in the column value */
  protected int end;
  
  /** 3 if the source is unicode, otherwise 1 */
  protected int stride;

  /** 
   * 2 if this stream is converting to unicode format, 1 if no conversion needs to be done.
   */
  protected int outputStride;

  /** The current position in the columnvaluerow */
  protected int position;

  /** The mark position */
  protected int markPosition;

  /** The number of converted bytes still waiting in buffer when mark was called */
  private int markPending;

  /** 
   * Storage for the bytes of a converted character that have not been read yet.
   */
  protected byte[] buffer; 

  /** The number of bytes stored in the buffer */
  protected int bufferEnd;

  /** The next byte of the buffer to read */
  protected int bufferPos;

  ColumnInputStream(ColumnValueRow source,int offset,int end, boolean srcWide, boolean destWide) {
    this.source = source;
    this.offset = offset;
    this.end = end;
    this.stride = srcWide ? 3 : 1;
    this.outputStride = destWide ? 2 : 1;
    this.position = 0;
    this.markPosition = 0;
    // Four bytes hold the largest output unit, a surrogate pair of two 16-bit values.
    this.buffer = new byte[4];                                 // enough for a surrogate pair
    this.bufferPos = 0;
    this.bufferEnd = 0;
  }
  
  void release() {
    source = null;
  }
  
  protected void checkOpen() throws IOException {
    if(source==null)
      throw ErrorFactory.toIOException(ErrorFactory.createException(-22076));
  }
  
  public int available() throws IOException {
    checkOpen();
    // Counts only source characters not yet consumed, times the output bytes per character; bytes
    // waiting in buffer are not included.
    return (end-position)*outputStride;
  }
  
  public void close() {
    source = null;
  }
  
  public void mark(int readlimit) {
    markPosition = position;
    markPending = bufferEnd - bufferPos;
  }

  public boolean markSupported() {
    return true;
  }
  
  /**
   * Rewinds to the start and replays the stream up to the mark with read, because the
   * conversion state cannot be restored directly.
   */
  public void reset() throws IOException {
    position = 0;
    bufferPos = 0;
    bufferEnd = 0;
    while(position < markPosition || bufferEnd - bufferPos > markPending)
      read();
  }
  
  /**
   * Output is big-endian UTF-16. A code with needsSurrogate gives four bytes, high unit then low
   * unit; otherwise two bytes, so 0xE9 becomes 0x00, 0xE9.
   */
  private void fillBuffer(long code) {
    if(ErrorFactory.needsSurrogate(code)) {
      char high = ErrorFactory.highSurrogate(code);
      buffer[bufferEnd++] = (byte)((high & 0xff00) >> 8);
      buffer[bufferEnd++] = (byte)(high & 0x00ff);
      char low = ErrorFactory.lowSurrogate(code);
      buffer[bufferEnd++] = (byte)((low & 0xff00) >> 8);
      buffer[bufferEnd++] = (byte)(low & 0x00ff);
    }
    else {
      buffer[bufferEnd++] = (byte)((code & 0x0000ff00) >> 8);
      buffer[bufferEnd++] = (byte)(code & 0x000000ff);
    }
  }

  public int read() throws IOException {
    checkOpen();
    if(bufferPos < bufferEnd)
      return ErrorFactory.unsignedByte(buffer[bufferPos++]);
    if(position>=end)
      return -1;
    // The buffer is fully drained at this point, so it restarts empty for the next character.
    bufferEnd = bufferPos = 0;
    if(1==stride) {
      byte out = source.data[offset+position];
      position += 1;
      if(1==outputStride)
        return out & 0xff;
      else {
	// Latin-1 widened to UTF-16: the zero high byte is returned now and the character byte waits
	// in buffer.
	buffer[bufferEnd++] = out;
        return 0;
      }
    }
    else {
      long code =  ErrorFactory.read3Bytes(source.data, offset+position*stride);
      position += 1;
      if(1==outputStride) {
        // Latin-1 output cannot hold codes above 0xFF, so such a character fails with -22052.
        if(code > 0x00ff)
          throw ErrorFactory.toIOException(ErrorFactory.createException(-22052));
        return (int)code;
      }
      else {
	fillBuffer(code);
	return ErrorFactory.unsignedByte(buffer[bufferPos++]);
      }
    }
  }

  public int read(byte[] buf,int off,int len) throws IOException {
    int offset = off;
    int len2 = len;
    int res = 0;
    checkOpen();
    // See if we have something in the buffer
    if(bufferPos<bufferEnd) {
      int r = Math.min(bufferEnd-bufferPos,len2);
      System.arraycopy(buffer,bufferPos,buf,offset,r);
      offset += r;
      len2 -= r;
      res += r;
      bufferPos += r;
    }
    // A drained buffer is required before new characters are converted, or pending bytes would be
    // overwritten; -22046 guards this.
    if(res < len && position < end) {
      if(bufferPos < bufferEnd)
 	throw ErrorFactory.toIOException(ErrorFactory.createExceptionWithArg(-22046,
									 "ColumnInputStream.read"));
      bufferEnd = bufferPos = 0;
      // l2 is the number of output bytes still allowed. With 5 characters left, 2 output bytes
      // each, and 7 requested, l2 = min(10, 7) = 7.
      int l2 = Math.min((end-position)*outputStride,len2);
      if(1!=stride) {
        // Unicode source
	while(l2>0) {
          long code = ErrorFactory.read3Bytes(source.data, this.offset+position*stride);
          position ++;
          if(1==outputStride) {
            // Latin1 output
            if(code > 0x00ff)
              throw ErrorFactory.toIOException(ErrorFactory.createException(-22052));
            buf[offset++] = (byte)code;
            len2 --;
            res ++;
	    l2 --;
          }
          else {
            // Unicode output
	    if(bufferPos != bufferEnd)
	      throw ErrorFactory.toIOException(ErrorFactory.createExceptionWithArg(-22046,
										   "ColumnInputStream.read2"));
	    bufferEnd = bufferPos = 0;
	    fillBuffer(code);
	    int i;
	    // Copies only what fits. The rest of a character's bytes stay in buffer, and l2 reaching 0
	    // ends the loop.
	    for(i=0;i<l2 && i<bufferEnd;i++)
	      buf[offset++] = buffer[bufferPos++];
	    len2 -= i;
	    res += i;
	    l2 -= i;
          }
        }
      }
      else {
        // Latin1 source
        int i;
        if(1!=outputStride) {
	  // Latin1 -> UTF-16
	  for(i=0;i<l2-1;i+=2) {
	    byte code =  (source.data)[this.offset+position];
	    position += 1;
	    buf[offset++] = 0;
	    buf[offset++] = code;
	  }
	  // An odd l2 leaves room for just the zero byte. The character byte is buffered and counted
	  // with the one emitted here.
	  if(i==l2-1) {
	    // Only room for the high byte, keep the low byte for the next read
	    byte code = source.data[this.offset+position];
	    position += 1;
	    buf[offset++] = 0;
	    buffer[bufferEnd++] = code;
	    res ++;
	  }
	  else {
	    if(i != l2)            // We can only get here if the loop above stops in the middle...
	      throw ErrorFactory.toIOException(ErrorFactory.createExceptionWithArg(-22046,
										   "ColumnInputStream.read2"));
	  }
	  len2 -= i;
	  res += i;
        }
        else {
	  // Latin1 -> Latin1
	  System.arraycopy(source.data,this.offset+position,buf,offset,l2);
	  position += l2;
	  offset += l2;
	  len2 -= l2;
	  res += l2;
        }
      }
    }
    // -1 is returned only when the source is exhausted and nothing was copied in this call.
    if(position>=end && res == 0)
      return -1;
    return res;
  }

  /**
   * Skips through read(), so n counts output bytes, not source characters. Reaching the end stops
   * early and the count reflects bytes actually skipped.
   */
  public long skip(long n) throws IOException {
    int res = 0;
    long rest = n;
    while(rest > 0 && res != -1) {
      res = read();
      if(res!=-1) {
        rest --;
      }
    }
    return n - rest;
  }
	
}
