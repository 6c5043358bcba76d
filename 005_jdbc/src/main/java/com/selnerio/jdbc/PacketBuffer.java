/*
 * Adds a header region of headerOffset bytes and a read/write cursor to the byte buffer inherited
 * from Protocol. The column calls (readInt, writeInt, seekToColumn, copyColumn) treat the area
 * after the header as 4-byte words numbered from 1. The stream calls read or write at position and
 * advance it, with position kept as an absolute index into the buffer. The byte order of the word
 * calls follows the inherited autoCommit flag, and writeHeader fills words 1 to 3 with
 * continuation, type and length.
 */
package com.selnerio.jdbc;

/**
   PacketBuffer - a buffer with same methods
   as Protocol.
   */

class PacketBuffer extends Protocol {

  protected int headerOffset = 0;
  protected int position= 0;
  protected static int alignment = 3;

  PacketBuffer(Connection ac, 
	       int initSize, boolean first, int sHeaderSize)
  {
    super(ac, initSize, first);
    // A header size of n words reserves 4*(n-1) bytes, so sHeaderSize 3 gives headerOffset 8.
    headerOffset = 4 * (sHeaderSize - 1);
  }
  
  PacketBuffer(Protocol p,int sHeaderSize){
    super(p);
    headerOffset = 4 * (sHeaderSize - 1);
  }
  
  /**
   * Word number offset covers bytes headerOffset+4*(offset-1) through +3. With autoCommit the most
   * significant byte is stored first, otherwise the least significant, so 0x01020304 becomes 01 02
   * 03 04 or 04 03 02 01.
   */
  public final void writeInt(int offset, int start)
  {
    if (autoCommit) {
      offset = headerOffset +  4 * offset;
      buffer[--offset] = (byte) start; start >>= 8;
      buffer[--offset] = (byte) start; start >>= 8;
      buffer[--offset] = (byte) start; start >>= 8;
      buffer[--offset] = (byte) start;
    } else {
      offset = headerOffset +  4 * (offset - 1);
      buffer[offset++] = (byte) start; start >>= 8;
      buffer[offset++] = (byte) start; start >>= 8;
      buffer[offset++] = (byte) start; start >>= 8;
      buffer[offset] = (byte) start;
    }
  }
  
  /**
   * Uses the same byte order as writeInt for the same autoCommit value, so a word written and read
   * under one setting comes back unchanged.
   */
  public final int readInt(int offset)
  {
    int i;
    if (autoCommit) {
      offset = headerOffset +  4 * (offset - 1);
      i = (buffer[offset++] & 255); i <<= 8;
      i |= (buffer[offset++] & 255); i <<= 8;
      i |= (buffer[offset++] & 255); i <<= 8;
      i |= (buffer[offset] & 255);
    } else {
      offset = headerOffset +  4 * offset;
      i = (buffer[--offset] & 255); i <<= 8;
      i |= (buffer[--offset] & 255); i <<= 8;
      i |= (buffer[--offset] & 255); i <<= 8;
      i |= (buffer[--offset] & 255);
    }
    return i;
  }
  
  /**
   * A long takes two neighbouring words, firstHalf at column and secondHalf at column+1, and
   * readLong joins them in the same order.
   */
  public final void writeLong(int column, long value) {
    writeInt(column, Util.firstHalf(value));
    writeInt(column+1, Util.secondHalf(value));
  }
  
  public final long readLong(int column) {
    long value = Util.joinHalves(readInt(column), readInt(column+1));
    return value;
  }
  
  final int writeBytes(byte[] data) throws SQLException {
    int size = data.length;
    
    // Data that does not fit in the rest of the buffer raises error 44.
    if (position + size <= buffer.length) {
      /* ---- Copy data ---- */
      System.arraycopy(data, 0, buffer, position, size);
      // When the data does not fit, nothing is copied and position is left unchanged.
      position += size;
      return size;
    }
    throw Util.createExceptionWithText(44, "Populating network buffer (size insufficient)");
  }

  final void copyOut(int offset, int length, byte[] dst,
		     int startAt)
  {
    System.arraycopy(buffer, offset, dst, startAt, length);
  }

  final void readBytes(int size, byte[] dst, int offset) 
  {
    copyOut(position, size, dst, offset);
    position += size;
  }

  final byte[] readByteArray(int size)
  {
    byte dst[] = new byte[size];
    readBytes(size, dst, 0);
    return dst;
  }

  /**
   * Has no capacity check of its own, so a range past the end makes System.arraycopy throw
   * IndexOutOfBoundsException instead of error 44.
   */
  final void writeBytesRange(byte[] data, int offset,
			     int range)
  {
    System.arraycopy(data, offset, buffer, position, range);
    position += range;
  }

  final int writeString (String strdata) throws SQLException {
    return(writeBytes(Util.toBytes(strdata)));
  }

  final int writeUnicodeString(String strdata) throws SQLException {
    int strSize = writeBytes(Util.toUnicodeBytes(strdata));
    // Unicode data accept three byte long chars
    // so string size should be a third of total size
    strSize /= 3;
    return strSize;

  }
  
  /**
   * Always writes exactly width bytes, padding with filler. It returns 1 when the string has more
   * characters than width and 0 otherwise; for example, "ab" with width 4 and a space filler
   * writes a, b, space, space and returns 0.
   */
  final int writeFixedString (String strdata, int width, byte filler)
     throws SQLException {

    int inputCount = strdata.length();
    int result = 0;
    
    if (inputCount > width)
      result = 1;
    
    byte[] data = Util.toBytes(strdata);
    
    for (int c = 0; c < width; c++) {
      if (c < inputCount)
	buffer[position + c] = data[c];
      else
	buffer[position + c] = filler;
    }
    
    position += width;
    return result;
  }


  public final String readFixedString (int size)
  {
    String s = Util.fromBytes(buffer, position, size);
    position += size;
    return s;
  }
    
  /**
   * Decodes the bytes before the first zero byte at or after position and moves position past that
   * zero.
   */
  public final String readNullTerminated ()
  {
    int i;
    /* ---- Compute string size ---- */
    for (i = 0; buffer[position + i] != 0; i++);     
	
    /* ---- Convert to string ---- */
    String s = Util.fromBytes(buffer, position, i);
    
    /* ---- NULL-terminator ---- */
    position += i + 1;
    
    return s;
  }

  /**
   * Stops at byte 0xff, which compares equal to -1 because Java bytes are signed.
   */
  public final String readTerminatedString ()
  {
    int i;
    
    /* ---- Compute string size ---- */
    for (i = 0; buffer[position + i] != -1; i++);     
	
    /* ---- Convert to string ---- */
    String s = Util.fromBytes(buffer, position, i);
    
    
    /* ---- 0xff-terminator ---- */
    position += i + 1;
		      
    return s;
  }


  // seek to (remember header, HEADER_LENGTH bytes).
  final void seekToColumn(int column) {
    position = headerOffset + 4 * (column - 1);
  }
  
  // seek to (remember header, HEADER_LENGTH bytes).

  public final void seekToColumnOffset(int column,int skips) {
    // skips is a byte count added after the start of the word, for reading inside or past it.
    position = headerOffset + 4 * (column - 1) + skips;
  }
  
  /**
   * Takes an offset relative to the header, the same terms getPosition returns, so
   * seekTo(getPosition()) restores the cursor.
   */
  final void seekTo(int offset) {
    position = headerOffset + offset;
  }

  final int getPosition() {
    return position - headerOffset;
  }

  final void copyColumn(int thisColumn, PacketBuffer origin, 
			int otherColumn, int size) {
      // Converts word numbers to relative byte offsets; copyFrom then adds each buffer's own
      // headerOffset, so buffers with different header sizes line up.
      copyFrom(4 * (thisColumn - 1), origin, 4 * (otherColumn - 1), size);
  }

  final void copyFrom(int thisOffset, PacketBuffer origin, 
			int otherOffset, int size) {
      System.arraycopy(origin.buffer, origin.headerOffset + otherOffset, 
		       buffer, headerOffset + thisOffset, size);
  }
  
  void ensureCapacity(int newSize) {
	resize(newSize, 0);
  }
  
  /**
   * The position parameter shadows the field and does not move the cursor. It is where the old
   * body lands relative to the header, and at most newSize-position bytes are copied so the body
   * fits; ensureCapacity passes 0 to keep the body in place.
   */
  void resize(int newSize, int position) {
		byte[] newBuf = new byte[newSize + headerOffset];
		System.arraycopy(buffer, 0, newBuf, 0, headerOffset);
		int toCopy = Math.min(buffer.length - headerOffset, newSize - position);
		System.arraycopy(buffer, headerOffset, newBuf, position + headerOffset, toCopy);
		buffer = newBuf;
  }
  
  boolean isValidPosition(int pos) {
	  return hasCapacity(pos + headerOffset);
  }
  
  int getHeaderOffset() {
	  return headerOffset;
  }
  
  /**
   * Counts every byte after the header, not the bytes left past position.
   */
  int remaining() {
	  return buffer.length - headerOffset;
  }
 
  protected PacketBuffer() {}
 
  final void writeHeader(int continuation, int type, int length) {
	  writeInt(1, continuation);
	  writeInt(2, type);
	  writeInt(3, length);
  }

  final void writeSegment(int continuation, int type) {
	  writeHeader(continuation, type, Util.encodeLength((buffer.length - headerOffset)));
  }
 
  final void writeLengthPrefixed(int type) {
      // The continuation word gets the encoded count of bytes written after the header plus one,
      // and writeSegment puts the encoded body size in the length word.
      writeSegment(Util.encodeLength((position - headerOffset + 1)), type);
  }
 
  final void writeInitialHeader() {
    // alignment is static, so every instance writes the same value into both the continuation and
    // type words.
    writeSegment(alignment, alignment);
  }

  final int getFirstRecordOffset() {
      // Reads word 1 as a count of words and returns an absolute byte index; with word 1 equal to
      // 3 and headerOffset 8 it gives 20.
      return headerOffset + 4 * (readInt(1));
  }
  
}
