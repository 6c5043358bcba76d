/*
 * Tracks a position and limit over a ValueAccessor, with chunkSize kept as a multiple of four.
 * reset sets pendingCount to zero and position equal to limit, so isExhausted holds right after
 * it.
 */
package com.selnerio.jdbc;

final class ChunkWindow {
	
	ValueAccessor accessor;
	int position, limit, pendingCount, chunkSize;
	boolean streaming;
	
	ChunkWindow(ValueAccessor accessor, int chunkSize, boolean streaming) {
		this.accessor = accessor;
		this.chunkSize = ErrorUtil.wordCount(chunkSize) << 2;
		this.streaming = streaming;
	}
	
	final void reset() {
		pendingCount = 0;
		if (!streaming && chunkSize != 0) {
			// Rounds down to a chunk multiple; for example, size 1000 and chunk 100 give
			// (1000-100-12)/100*100 = 800.
			limit = (accessor.size() - chunkSize - 12) / chunkSize * chunkSize;
		} else {
			limit = 0;
		}
		position = limit;		
	}

	final boolean isExhausted() {
		return pendingCount == 0 && position == limit;
	}		
	
}
