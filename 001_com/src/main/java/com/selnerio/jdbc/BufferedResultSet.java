/*
 * Result set that keeps a copy of each fetched row block, so the cursor can move backward, jump
 * and revisit rows without fetching them again. fetchBlock always requests the block after the
 * highest row fetched so far and copies it into bufferEntries. isRowBuffered copies a matching
 * block back into the shared buffer and sets blockStart, blockEnd and rowIndex. The scrolling
 * methods turn their target into a row number and call moveToRow, which sizes the request, calls
 * fetchBlock and points rowData at the row. Once the type becomes TYPE_FORWARD_ONLY, most movement
 * defers to the superclass and blocks already passed are discarded.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

public class BufferedResultSet extends ResultSet {
    private int fetchDirection = FETCH_FORWARD;
    /**
     * Highest row number fetched so far; fetchBlock always asks for the block after it, so blocks
     * arrive strictly in row order.
     */
    private int maxFetchedRow = 0;
    /**
     * Row count for the next request, set by moveToRow and reused by fetchBlock to size a
     * follow-up request.
     */
    private int pendingRowCount;
    /**
     * Saved blocks. New ones go into the first null slot and the array grows when full;
     * forward-only mode nulls slots it has passed.
     */
    private RowBuffer bufferEntries[] = new RowBuffer[2];

    BufferedResultSet(Statement st, Connection con, int icomp, ResultSetMetaData metaData, 
            int type, int concurrency, int fetchDirection,
            MimBuf tempBuf, ColumnValueCodec caltzChanger) throws java.sql.SQLException {
        super(st, con, icomp, metaData, type, concurrency, fetchDirection, tempBuf, caltzChanger);
        this.typeName = "buffered forward only";
        // -1009: buffered, -1010: holdable buffered
        this.type = ResultSet.TYPE_BUFFERED_FORWARD_ONLY;
    }

    @Override
    protected final void fetchBlock(int anchor) throws SQLException {
        if (!isRowBuffered(anchor)) {
            // Fetches block after block until one reaches anchor or the end becomes known: with
            // 100-row blocks, maxFetchedRow 200 and anchor 450, it fetches rows 201-300, 301-400
            // and 401-500. A negative anchor counts from the end, so fetching goes on until
            // lastRow is set.
            do {
                super.fetchBlock(maxFetchedRow+1);
                if (blockEnd > maxFetchedRow) {
                    maxFetchedRow = blockEnd;
                }
                moveRowToBufferArea(buffer, blockStart, blockEnd);
                // Another round follows, so the request in rowData is re-prepared as moveToRow
                // prepares the first one, sized for min(pendingRowCount, getMaxRows(500000)) rows.
                if ((anchor > blockEnd || anchor < 0) && lastRow==-1) {
                    int preambleLength = metaData.getRowLength(1);
                    int maxRows = metaData.getMaxRows(500000);
                    int estimatedMaxBlockSize = metaData.getBufferSize(Math.min(this.pendingRowCount, maxRows));
                    int allocatedRowLength = Math.max(preambleLength, estimatedMaxBlockSize);
                    if (rowData==null)
                        rowData = this.buffer.newReadRequest(allocatedRowLength);
                    if (fetchPhase > 0)
                        rowData.setInt(1, IntMap.tailLength + DriverUtil.ceilDiv4(preambleLength));
                    else
                        rowData.setInt(1, IntMap.tailLength);
                    rowData.setInt(3, IntMap.tailLength + DriverUtil.ceilDiv4(allocatedRowLength));
                    rowData.seekToRow(4);
                }
            } while ((anchor > blockEnd || anchor < 0) && lastRow==-1);
        }
        if (anchor < 0) {
            assert this.lastRow >= 0;
            // Row counted from the end: lastRow 300 and anchor -1 give 300; an anchor reaching
            // before the first row is clamped to 1.
            int index = this.lastRow+1+anchor;
            if (index < 1)
                index = 1;
            // Kept outside the assert so it also runs with assertions off; it loads the block
            // holding that row and sets rowIndex.
            boolean buffered = isRowBuffered(index);
            assert buffered;
        }
        // blockEnd is a row number, so the statement keeps the furthest row any fetch has reached.
        if (statement.largestResultSet < blockEnd) {
            statement.largestResultSet = blockEnd;
        }
    }

    /**
     * Saves the block held in tmpBuf, copying only the used length read from intMap(1).getInt(1).
     * rowCount receives the block's last row number, which is what isRowBuffered compares against.
     */
    private void moveRowToBufferArea(MimBuf tmpBuf, int firstRow, int rowCount) {
        int i = 0;
        while (i < bufferEntries.length && bufferEntries[i] != null) {
            if (i < bufferEntries.length)
                i++;
            else
                break;
        }
        if (i >= bufferEntries.length) {
            // Growth from the initial 2 slots goes to 14, then 38.
            RowBuffer tmpBuffer[] = new RowBuffer[bufferEntries.length*2 + 10];
            System.arraycopy(bufferEntries, 0, tmpBuffer, 0, bufferEntries.length);
            bufferEntries = tmpBuffer;
        }
        bufferEntries[i] = new RowBuffer(this);
        int intMapOffset = tmpBuf.intMap(1).getInt(1);
        bufferEntries[i].rowData = new byte[intMapOffset];
        System.arraycopy(tmpBuf.data, 0, bufferEntries[i].rowData, 0, intMapOffset);
        assert tmpBuf.data==this.rowData.data;
        bufferEntries[i].firstRow = firstRow;
        bufferEntries[i].rowCount = rowCount;
    }

    /**
     * Returns true when a saved block covers row; as a side effect it copies that block into
     * buffer and sets blockStart, blockEnd and rowIndex. In TYPE_FORWARD_ONLY mode, entries
     * checked before a match are dropped if their last row is at or before row; an entry ending
     * exactly at row matches first and is kept.
     */
    private boolean isRowBuffered(int row) {
        for (int i=0;i<bufferEntries.length;i++) {
            if (bufferEntries[i] != null) {
                if (bufferEntries[i].firstRow <= row && bufferEntries[i].rowCount >= row) {
                    System.arraycopy(bufferEntries[i].rowData, 0, this.buffer.data, 0, bufferEntries[i].rowData.length);
                    blockStart = bufferEntries[i].firstRow;
                    blockEnd = bufferEntries[i].rowCount;
                    rowIndex = row;
                    return true;
                } else if (this.type == ResultSet.TYPE_FORWARD_ONLY &&
                        bufferEntries[i].rowCount <= row) {
                    bufferEntries[i] = null;
                }
            }
        }
        return false;
    }

    @Override
    public boolean next() throws java.sql.SQLException {
        synchronized (this.connection) {
            // Forward-only mode uses saved blocks until they run out, then the superclass takes
            // over.
            if (this.type == ResultSet.TYPE_FORWARD_ONLY) {
                if (!isRowBuffered(rowIndex+1))
                    return (super.next());
                return true;
            }
            closeStreams(columnNotRetrievedMessage);
            // Past a known end the cursor parks after the last row.
            if (lastRow != -1 && rowIndex+1 > lastRow) {
                rowIndex = lastRow+1;
                return false;
            }
            return moveToRow(rowIndex + 1);
        }
    }

    @Override
    public boolean previous () throws java.sql.SQLException {
        if (this.type == ResultSet.TYPE_FORWARD_ONLY) {
            return (super.previous ());
        }
        synchronized (this.connection) {
            closeStreams(columnNotRetrievedMessage);
            // Row 0 is the before-first position.
            if (rowIndex -1 <= 0) {
                rowIndex = 0;
                return false;
            }
            return moveToRow(rowIndex -1);
        }
    }

    @Override
    public boolean absolute (int row) throws java.sql.SQLException {
        if (this.type == ResultSet.TYPE_FORWARD_ONLY) {
            return (super.absolute (row));
        }
        synchronized (this.connection) {
            closeStreams(columnNotRetrievedMessage);
            // With lastRow above 0, a negative row becomes a forward one: lastRow 50 and row -1
            // give 50, while row -51 gives 0 and leaves the cursor before the first row. Otherwise
            // the negative value goes to moveToRow, which fetches to the end to resolve it.
            if (row<0 && lastRow > 0) {
                if (lastRow + row +1 <= 0) {
                    rowIndex = 0;
                    return false;
                }
                return moveToRow(lastRow + row + 1);
            } else if (row == 0) {
                beforeFirst();
                return false;
            }
            return moveToRow(row);
        }
    }

    @Override
    public boolean relative (int rows) throws java.sql.SQLException {
        if (this.type == ResultSet.TYPE_FORWARD_ONLY) {
            return (super.relative (rows));
        }
        synchronized (this.connection) {
            // Targets at or below 0 mean before-first, and targets past a known end mean
            // after-last.
            int row = rowIndex + rows;
            closeStreams(columnNotRetrievedMessage);
            if (row <= 0) {
                rowIndex = 0;
                return false;
            }
            if (lastRow < 0) {
                return moveToRow(row);
            }
            if (row > lastRow) {
                rowIndex = lastRow+1;
                return false;
            }
            return moveToRow(row);
        }
    }

    @Override
    public void afterLast () throws java.sql.SQLException {
        if (this.type == ResultSet.TYPE_FORWARD_ONLY) {
            super.afterLast ();
            return;
        }
        synchronized (this.connection) {
            closeStreams(columnNotRetrievedMessage);
            // moveToRow(-1) fetches through to the end, so lastRow is known before rowIndex is set
            // past it.
            if (lastRow < 0) {
                moveToRow(-1);
            }
            rowIndex = lastRow + 1;
        }
    }

    @Override
    public void beforeFirst () throws java.sql.SQLException {
        if (this.type == ResultSet.TYPE_FORWARD_ONLY) {
            super.beforeFirst ();
            return;
        }
        synchronized (this.connection) {
            closeStreams(columnNotRetrievedMessage);
            rowIndex = 0;
        }
    }

    @Override
    public boolean first () throws java.sql.SQLException {
        if (this.type == ResultSet.TYPE_FORWARD_ONLY) {
            return (super.first ());
        }
        synchronized (this.connection) {
            closeStreams(columnNotRetrievedMessage);
            if (lastRow < 0) {
                return moveToRow(1);
            }
            // lastRow 0 means the result has no rows.
            if (lastRow==0) {
                rowIndex=0;
                return false;
            }
            return moveToRow(1);
        }
    }

    @Override
    public boolean last () throws java.sql.SQLException {
        if (this.type == ResultSet.TYPE_FORWARD_ONLY) {
            return (super.last ());
        }
        // With the end unknown, absolute(-1) fetches to the end; it takes the connection lock
        // itself.
        if (lastRow < 0) {
            return absolute(-1);
        }
        synchronized (this.connection) {
            closeStreams(columnNotRetrievedMessage);
            return moveToRow(lastRow);
        }
    }

    /**
     * Common target of the scrolling methods. Returns true and points rowData at the row when,
     * after any fetch, the row lies in the current block; otherwise it leaves rowIndex at 0 for
     * rows at or below 0, or at lastRow+1, and returns false.
     */
    private boolean moveToRow(int row) throws SQLException {
        checkOpen();
        clearWarnings();
        if (row > lastRow && lastRow >= 0) {
            rowIndex = lastRow+1;
            return false;
        }
        // Under a maxRows limit a negative row counts back from the limit: maxRows 100 and row -1
        // give 100, while row -101 gives 0, which is before-first.
        if (maxRows > 0 && row < 0) {
            row = Math.max(0, maxRows + 1 + row);
            if (row <= 0) {
                rowIndex = 0;
                return false;
            }
        }
        int anchor = row;
        if (row > blockEnd || row < blockStart) {
            // Request size starts at fetchSize and is capped by the rows left under maxRows
            // (maxRows 100, anchor 95 and fetchSize 50 give 6). A negative anchor instead gives
            // min(fetchSize, -anchor), and a known end caps it at the rows left before that end.
            pendingRowCount = this.fetchSize;
            if (maxRows > 0)
                pendingRowCount = Math.min(pendingRowCount, 
                        maxRows - Math.abs(anchor) + 1);
            if (anchor < 0) {
                pendingRowCount = Math.min(fetchSize, -anchor);
            } else if (lastRow > 0) 
                pendingRowCount = Math.min(pendingRowCount, lastRow-anchor+1);
            // A size of 0 or less skips the fetch, and the row then falls through to the
            // before-first or after-last result.
            if (pendingRowCount>0)
            {
                int preambleLength = metaData.getRowLength(1);
                int estimatedMaxBlockSize = metaData.getBufferSize(pendingRowCount);
                int allocatedRowLength = Math.max(preambleLength, estimatedMaxBlockSize);
                if (rowData==null)
                    rowData = this.buffer.newReadRequest(allocatedRowLength);
                if (fetchPhase > 0)
                    rowData.setInt(1, IntMap.tailLength + DriverUtil.ceilDiv4(preambleLength));
                else
                    rowData.setInt(1, IntMap.tailLength);
                rowData.setInt(3, IntMap.tailLength + DriverUtil.ceilDiv4(allocatedRowLength));
                rowData.seekToRow(4);
                fetchBlock(anchor);
                // A negative anchor can only become a row once the end is known: lastRow 300 and
                // row -2 give 299.
                if (anchor < 0) {
                    if (lastRow < 0)
                        throw DriverUtil.createExceptionWithArg(-22046, "moveCursor");
                    row = lastRow +1+row;
                }
                // Holding lastRow at maxRows makes rows past the limit count as beyond the end.
                if (maxRows > 0 && (lastRow == -1 || lastRow > maxRows) )
                    lastRow = maxRows;
            }
        }
        if (row <= blockEnd && row >= blockStart) {
            // Byte offset of the row inside the block: blockStart 101, row 103 and
            // rowAlignedLength 40 give 80.
            rowData.setIntPos(4, (row - blockStart)*metaData.rowAlignedLength);
            rowIndex = row;
            return true;
        } 
        if (row <= 0)
            rowIndex = 0;
        else
            rowIndex = lastRow+1;
        return false;
    }

    @Override
    public void setFetchDirection(int direction) throws java.sql.SQLException {
        // Only the three JDBC fetch directions are accepted; the value is stored and returned by
        // getFetchDirection.
        if (direction!=FETCH_FORWARD && direction!=FETCH_REVERSE && 
                direction!=FETCH_UNKNOWN)
            throw DriverUtil.createExceptionWithArg(-22081, String.valueOf(direction));
        this.fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws java.sql.SQLException {
        return this.fetchDirection;
    }

    @Override
    public int getType() throws java.sql.SQLException {
        // After close nulls bufferEntries, the type reads as TYPE_FORWARD_ONLY.
        if (this.bufferEntries != null)
            return this.type;
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    /**
     * Does nothing, so saved blocks stay in place until close or setType drops them.
     */
    @Override
    protected final void releaseResources() throws SQLException {
    }

    @Override
    public void close() throws SQLException {
        synchronized(connection) {
            super.close();
            // A holdable buffered result set is registered with the connection through
            // trackResultSet, so close removes it there.
            if (this.type == ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY)
                this.connection.untrackResultSet(this);
            this.bufferEntries = null;
        }
    }

    @Override
    public void setType(int newType) throws SQLException {
        checkOpen();
        // Switching to forward-only drops leading saved blocks that end before the current row,
        // stopping at the first one that does not, and unregisters a holdable result set.
        if (newType == ResultSet.TYPE_FORWARD_ONLY) {
            assert (this.type==ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY || 
                    this.type==ResultSet.TYPE_BUFFERED_FORWARD_ONLY ||
                    this.type==ResultSet.TYPE_FORWARD_ONLY);
            if (this.type==ResultSet.TYPE_BUFFERED_FORWARD_ONLY || 
                    this.type==ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY) {
                // Optimize and release data that is already past this position.
                int i=0;
                while (i < bufferEntries.length && bufferEntries[i] != null
                        && bufferEntries[i].rowCount < rowIndex)
                    bufferEntries[i++] = null;
                if (this.type==ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY)
                    connection.untrackResultSet(this);
                this.type=ResultSet.TYPE_FORWARD_ONLY;
                this.typeName=this.typeName;
            }
        } else if (newType == ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY) {
            assert (this.type==ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY || 
                    this.type==ResultSet.TYPE_BUFFERED_FORWARD_ONLY ||
                    this.type==ResultSet.TYPE_FORWARD_ONLY);
            // An updatable result set cannot become holdable buffered.
            if (concurrency == ResultSet.CONCUR_UPDATABLE)
                throw DriverUtil.createException(-22104);
            if (this.type==ResultSet.TYPE_BUFFERED_FORWARD_ONLY ||
                    this.type==ResultSet.TYPE_FORWARD_ONLY) {
                this.type=ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY;
                this.typeName="holdable buffered forward only";
                // Registered with the connection only while the end of the result is still
                // unknown.
                if (this.lastRow==-1)
                    connection.trackResultSet(this);
            }
        } else if (newType != ResultSet.TYPE_BUFFERED_FORWARD_ONLY ||
                this.type==ResultSet.TYPE_FORWARD_ONLY) {
            // Reached for any type outside the buffered ones, or for buffered mode when the type
            // is currently forward-only; asking for buffered mode while already buffered or
            // holdable changes nothing.
            super.setType(newType);
        }
        assert (this.type==ResultSet.TYPE_BUFFERED_FORWARD_ONLY || this.type==ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY ||
                this.type==ResultSet.TYPE_FORWARD_ONLY);
    }

    /**
     * When the end is still unknown, last() fetches every remaining row into saved blocks, and
     * absolute(row) then returns the cursor to the row getRow reported; a row of 0 goes back to
     * before-first.
     */
    @Override
    final void onReleased() throws SQLException {
        if (this.lastRow < 0) {
            int row = getRow();
            if (last()) {
                absolute(row);
            }
        }
    }
}
