/*
 * Packs consecutive batch parameter rows, each rowSize bytes, into one Row buffer, filling either
 * forward or backward. clear sets the starting position. next advances one row, growing the buffer
 * and setting its descriptor. complete moves backward-filled rows down to offset 12.
 */
package com.selnerio.jdbc;

/**
 * INTERNAL:
 *
 * Lays out consecutive parameter rows of a batch inside one Row buffer.
 *
 * BatchRow is only meant for internal use by the Selnerio JDBC driver.
 */


final class BatchRow {
	Row row;
	int startOffset;
	int setOffset;
	int rowSize;
	int rowCount;
	boolean forwardOrder;

	BatchRow(Row row, int rowSize, boolean forwardOrder) {
		this.row = row;
		this.rowSize = rowSize;
		this.forwardOrder = forwardOrder;
	}

	void next() {
		int nextBlock = rowCount+1;
		rowCount = nextBlock;
		int blockOffset = nextBlock * rowSize;
		int endOffset = blockOffset + rowSize;
		// Backward filling also regrows once setOffset reaches 0, because the front of the buffer
		// is used up. For example, with rowSize 8 and a first call, endOffset 16 gives
		// headerOffset 172, so setOffset becomes 152.
		if (!row.isLargeEnough(endOffset) || (!forwardOrder && setOffset == 0)) {
			int headerOffset = endOffset*10 + 12;
			if (forwardOrder)
				row.expand(headerOffset);
			else {
				row.expand(Math.max(headerOffset, nextBlock*8+12), headerOffset-blockOffset-12);
				setOffset = headerOffset-blockOffset-12;
				startOffset = setOffset+blockOffset-rowSize;
			}
		}
		row.setDescriptor(JDBC.nrOfWords(blockOffset)+3, 3);
		if (forwardOrder)
			setOffset += rowSize;
		else
			setOffset -= rowSize;
	}

	void complete() {
		// Copies rowCount*rowSize bytes from just above setOffset down to offset 12, so the rows
		// end up packed at the front.
		if (!forwardOrder && setOffset != 0)
			row.copyBytesFromB(12, row, setOffset+rowSize+12, rowCount*rowSize);
	}


	int getOffset() {
		return setOffset;
	}

	void clear() {
		rowCount = 0;
		// In backward mode, starts at the highest multiple of rowSize that fits below the total
		// data size minus one row and 12.
		if (forwardOrder || rowSize == 0)
			startOffset = 0;
		else
			startOffset =
				((row.getTotalDataSize()-rowSize-12)/rowSize)*rowSize;
		setOffset = startOffset;
	}

	boolean isCleared() {
		return (rowCount == 0) && (setOffset == startOffset);
	}
}
