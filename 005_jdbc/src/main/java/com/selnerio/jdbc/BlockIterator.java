package com.selnerio.jdbc;

/**  Block iterator on a column buffer.
 *   It moves forward block by block, or backwards from the end
 *   of the buffer when not forward.
 */
final class BlockIterator {

  /**  Target buffer.
   */
  ColumnValueRow buffer;

  /**  Direction flag.
   */
  boolean forward;

  /**  Block counter, counting from 0 and up.
   */
  int counter;

  /**  Current offset.
   */
  int offset;

  /**  Offset limit (different depending on direction).
   */
  int limit;

  /**  Block size.
   */
  int blockSize;


  /**  Constructor initializes the fields.
   */
  BlockIterator(ColumnValueRow buffer, int blockSize, boolean forward) {
    this.buffer = buffer;
    this.blockSize = blockSize;
    this.forward = forward;
  }


  /**  Advances counter to next block, growing or rearranging the buffer when needed.
   */
  void advance() {
    counter++;
    int current = counter * blockSize;
    int nextEnd = current + blockSize;
    int remaining = nextEnd * 10 + 12;
    // Enlarge when the next block does not fit, or set up the
    // backwards area the first time when not forward.
    if (!buffer.forParameter(nextEnd) || !forward && offset == 0) {
      if (forward)
        buffer.grow(remaining);
      else {
        buffer.resize(Math.max(remaining, counter * 8 + 12), remaining - current - 12);
        offset = remaining - current - 12;
        limit = offset + current - blockSize;
      }
    }
    buffer.writeTrailer(3 + ErrorFactory.wordCount(current), 3);
    // Move to next block. When forward the offset grows,
    // otherwise it moves backwards.
    if (forward)
      offset += blockSize;
    else
      offset -= blockSize;
  }


  /**  Moves the filled blocks to the start of the data area, when not forward.
   */
  void flush() {
    if (!forward && offset != 0)
      buffer.copyBytesFrom(      12,
                           buffer, 12 + offset + blockSize,
                           counter * blockSize);
  }


  /**  Obtain offset for the current block.
   */
  int getOffset() {
    return offset;
  }


  /**  Reset this iterator.
   */
  void reset() {
    counter = 0;
    // Set up limit(diff depending on direction)
    if (forward || blockSize == 0)
      limit = 0;
    else
      limit = (buffer.remaining() - blockSize - 12) / blockSize * blockSize;

    offset = limit;
  }


  /**  Tells whether this iterator is at its start position.
   */
  boolean isFinished() {
    return counter == 0 && offset == limit;
  }
}
