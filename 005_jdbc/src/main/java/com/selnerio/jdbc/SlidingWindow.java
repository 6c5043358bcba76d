/*
 * Tracks fixed-size chunks placed into a ColumnBuffer, either moving forward from the start or
 * backward from a limit that reset computes. reset must run first; advance then steps one chunk
 * and grows or resizes the block as needed, and flushWindow copies backward-filled data to offset
 * 12.
 */
package com.selnerio.jdbc;

final class SlidingWindow
{
    ColumnBuffer block;
    int offset;
    int position;
    int limit;
    int chunkSize;
    boolean forward;

    SlidingWindow(ColumnBuffer a_block, int a_chunkSize, boolean a_forward) {
        block = a_block;
        chunkSize = a_chunkSize;
        forward = a_forward;
    }

    void advance() {
        ++position;

        int start = position * chunkSize;
        int end = start + chunkSize;

        // The block grows to 12 + 10 × end bytes when the next chunk's end is not a valid
        // position, or when a backward window has reached 0; chunkSize 4 at position 2 gives start
        // 8, end 12 and a size of 132.
        if (!block.isValidPosition(end) || (!forward && offset == 0)) {
            int tentative = 12 + 10 * end;
            if (forward) {
				block.ensureSize(tentative);
			} else {
                block.resize(Math.max(tentative, 12 + 8*position), tentative - start - 12);
                offset = tentative - start - 12;
                limit = offset + start - chunkSize;
            }
        }

        block.writeSegment(3 + ErrorFactory.alignedLength(start), 3);

        if (forward) {
			offset += chunkSize;
		} else {
			offset -= chunkSize;
		}
    }

    void flushWindow() {
        if (!forward && offset != 0) {
            int start = offset + chunkSize;
            block.copyFrom(12, block, 12 + start, chunkSize*position);
        }
    }

    int getOffset() {
        return offset;
    }

    void reset() {
        position = 0;

        if (!forward && chunkSize != 0) {
            // Backward windows start at the largest multiple of chunkSize that fits in the
            // remaining space less one chunk and 12 bytes; 100 remaining with chunk 8 gives 80.
            limit = ((block.remaining() - chunkSize - 12) / chunkSize) * chunkSize;
        } else {
            limit = 0;
        }

        offset = limit;
    }

    boolean isDone() {
            return (position == 0 && offset == limit);
    }    
}
