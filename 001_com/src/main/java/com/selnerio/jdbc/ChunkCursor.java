/*
 * Moves block by block through a Row, growing it as needed; backward cursors fill from the tail,
 * so reset must precede advancing and flush then moves their blocks to the front.
 */
package com.selnerio.jdbc;

/**
 * The purpose of this cursor is to keep track of positioning within a
 * Row for Chunk operations.  
 */
final class ChunkCursor {
  Row row;
  int position;
  int offset;
  int end;
  int blockSize;
  boolean forward;
  
  ChunkCursor(
      final Row row, 
      final int blockSize, 
      final boolean forward) {
    this.row = row;
    this.blockSize = Util.blockSize(blockSize) * 4; 
    this.forward = forward;
  } // ChunkCursor
  
  final void advance() {
    this.position++;
    final int slen = this.position * this.blockSize;
    final int mlen = slen + this.blockSize;
    // Regrows when the row lacks room for the next block, and on a backward cursor whose offset
    // has reached zero.
    if (!this.row.hasRoomFor(mlen) || (this.forward == false && this.offset == 0)) {
      final int llen = mlen * 10;
      final int rlen = llen + 12;
      if (this.forward)
        this.row.setLength(rlen);
      else {
        this.row.resize(
            Math.max(rlen, this.position * 8 + 12), 
            rlen - slen - 12);
        // The offset is placed slen bytes from the end; with a block size of 16 and position 1,
        // rlen is 332, so offset and end are both 304.
        this.offset = rlen - slen - 12;
        this.end = this.offset + slen - blockSize;
      } // else
    } // if
    this.row.fill(3 + Util.blockSize(slen), 3);
    this.offset += this.forward ? this.blockSize : -this.blockSize;
  } // advance
  
  final void flush() {
    if (!this.forward) { 
      // The copy starts one block past the offset, skipping the unused slot.
      final int refStart = this.offset + this.blockSize;
      this.row.copyFrom(12, this.row, refStart + 12, 
        this.position * this.blockSize);
    } // if
  } // flush
  
  final void reset() {
    this.position = 0;
    // For backward cursors, end is the last block-aligned offset leaving one block plus 12 bytes;
    // for example, length 332 and block size 16 give 304.
    this.end = (this.forward || this.blockSize == 0) ? 0 : 
      ((this.row.getLength() - this.blockSize - 12) / 
        this.blockSize) * this.blockSize;
    this.offset = this.end;
  } // reset
  
  final boolean atEnd() {
    // Holds only before any advance.
    if (this.position == 0 && this.offset == this.end)
      return true;
    else
      return false;
  } // atEnd
} // End class ChunkCursor
