package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * BufferedResultSet is a subclass of ScrollableResultSet that keeps the fetch
 * blocks it has read in memory, so that rows already fetched can be visited
 * again without fetching them from the database.
 * <p>
 * Row blocks are stored in "rowBuffers", a list of RowCursor objects. This list
 * covers the rows that have been fetched from the database so far.
 * When seeking to a row beyond the end of the stored row blocks, a new fetch
 * block is added. When the list is full it is replaced by a larger one (twice
 * the size plus ten) and its contents copied.
 */
public class BufferedResultSet extends ScrollableResultSet
{
  /** Number of rows to fetch in the next fetch block. */
  private int fetchLimit;
  /** Saved fetch blocks. */
  private RowCursor[] rowBuffers = new RowCursor[2];
  /** Actual number of rows, when the end of result set is known, -1 otherwise*/
  protected int lastRow;
  /** Fetch direction hint. */
  private int fetchDirection;
  
  /**
   * Creates a new row-buffering resultset for the specified statement
   * 
   * @param statement
   *                the statement which created this resultset
   */
  BufferedResultSet(Statement statement)
  {
    super(statement);
    this.typeName = "buffered forward only";
    // getType reports this value only while saved blocks exist.
    this.type = -1009;
  }
  
  /**
   * Initializes the current resultset with the given parameters and resets
   * the known number of rows and the fetch direction.
   */
  final void init(ResultSetMetaData metaData, int isoLevel, int finalCommand,
    int resultHandle, MimBuf buffer, ColumnValue columns) throws SQLException
  {
    super.init(metaData, isoLevel, finalCommand, resultHandle, buffer, columns);
    // -1 means the row count is not yet known. It is set once the last block has been fetched.
    this.lastRow = -1;
    this.fetchDirection = FETCH_FORWARD;
  }
  
  /**
   * Checks that the given row is available in the stored fetch blocks,
   * otherwise fetch new blocks. row may also be a negative number to
   * represent the number of rows before the end of the result.
   * 
   * @param row
   *                the row that is wanted.
   */
  private void checkColumn(int row) throws SQLException
  {
    if (!seekCached(row)) {
      // The requested row is recorded before the fetch loop, and each fetched block then replaces
      // it with its own first row.
      rowsBeforeBatch = row;
      
      // Add the next fetch block to the rowBuffers array.
      do {
        int index = rowBuffers.length - 1;
        while (index >= 0 && rowBuffers[index] == null) {
            index--;
        }
        // The newest saved block is reloaded so that the next fetch continues after it. If no
        // block is saved yet, the current buffer is used unchanged.
        loadBuffer(index < 0 ? null : rowBuffers[index]);
        
        // Once a block has been saved, fetch into a new buffer so that the
        // saved block is kept
        if (rowBuffers[0] != null) {
          // allocate the new buffer...
          buffer = statement.connection.ensureBuffer(null, fetchSize + 100);
          // ...and set up the row layout
          buffer.prepareDescribe();
          // Once any block is saved, each fetch goes into a freshly allocated buffer, so the saved
          // blocks are never overwritten.
          currentRow = buffer.openDescribeCursor();
          // write the new column descripters...
          if (currentRow.isVariableLength()) {
            RowDescriptor.encodeIntroLayout(metaData.dataColumns, currentRow);
          }
        }
        // Get the fetch block
        super.fetchBlock(currentRow);
        // check if we have reached the end of the resultset
        if (!moreRows && lastRow == -1) {
          // When the server reports no more rows, the highest row reached becomes the known row
          // count.
          lastRow = isRowCurrent();
        }
        // add the saved buffer to the vector
        MimBuf srcBuffer = buffer;
        // The block's buffer, cursor and row numbering are captured before they are stored in a
        // free slot.
        ColumnValue cursor = currentRow;
        int rowIndex = rowsBeforeBatch;
        int rowBase = batchRows;
        int slot;
        for (slot = 0; slot < rowBuffers.length
            && rowBuffers[slot] != null; slot++);
        // The array grows to twice its length plus ten when full, for example 2, 14, 38.
        if (slot >= rowBuffers.length) {
          RowCursor[] biggerBuffers =
              new RowCursor[(rowBuffers.length << 1) + 10];
          System.arraycopy(rowBuffers, 0, biggerBuffers, 0, rowBuffers.length);
          rowBuffers = biggerBuffers;
        }
        rowBuffers[slot] = new RowCursor(this);
        rowBuffers[slot].buffer = srcBuffer;
        rowBuffers[slot].row = cursor;
        rowBuffers[slot].index = rowIndex;
        rowBuffers[slot].base = rowBase;
      } while ((row > isRowCurrent() || row < 0) && lastRow == -1);
    }
    
    // transform negative row-numbers to positive ones
    if (row < 0) {
      assert lastRow != -1;
      // position cursor in a cached buffer that can fulfil negative offset
      int rowNumber = lastRow + 1 + row;
      if (rowNumber < 1) {
        rowNumber = 1;
      }
      boolean seekSuccessful = seekCached(rowNumber);
      // will always succeed because row is negative
      //	 but end of result has been read
      assert seekSuccessful;
    }
    
    // remember the largest resultset - resultsetmetadata needs this in some
    // cases
    if (statement.largestResultSet < isRowCurrent()) {
      // Tracks the furthest row reached across result sets of this statement.
      statement.largestResultSet = isRowCurrent();
    }
  }
  
  /**
   * Seek the requested absolute (positive) row number in the saved fetch
   * blocks.
   * 
   * @row Absolute row number that is wanted.
   * @returns True if the row was found in a saved fetch block, false
   *          otherwise.
   */
  private boolean seekCached(int row)
  {
    boolean cached = false;
    
    // check if row has been buffered
    for (int index = 0; index < rowBuffers.length && !cached; index++) {
      if (rowBuffers[index] != null
          && (rowBuffers[index].index <= row &&
              rowBuffers[index].getEnd() >= row)) {
        
        // Read the buffer block
        loadBuffer(rowBuffers[index]);
        
        // Place currentrow in correct position for either rowbuffer type
        if (currentRow.isVariableLength()) {
          rowIndex = rowsBeforeBatch;
          // Row data starts after a 4-byte header. Variable-length rows can only be located by
          // walking forward, adding each row's word-rounded size.
          int firstDataRow = 4;
          currentRow.setPosition(firstDataRow);
          while (rowIndex < row) {
            firstDataRow += SqlErrors.roundUpToWord(RowDescriptor.getEncodedSize(
                metaData.columns, currentRow));
            currentRow.setPosition(firstDataRow);
            rowIndex++;
          }
        } else {
          rowIndex = row;
          int encodedRowSize = ((RowDescriptor.getEncodedSize(
              metaData.columns, currentRow) + 3) / 4) << 2;
          currentRow.setPosition(4 + (rowIndex - rowsBeforeBatch) * encodedRowSize);
        }
        cached = true;
      } else if (rowBuffers[index] != null) {
        // A cursor named FORWARD_ONLY does not cache evicted row-buffers as
        // this cursor is not defined for random access one row-block stored in
        // memory is enough
        if (type == TYPE_FORWARD_ONLY
            && rowBuffers[index].getEnd() <= row) {
          // A forward-only cursor never goes back, so blocks that end at or before the wanted row
          // are dropped.
          rowBuffers[index] = null;
        }
      }
    }
    
    return cached;
  }
  
  /**
   * Replaces this.buffer, currentRow, rowsBeforeBatch and batchRows with the
   * values from the supplied saved fetch block.
   * 
   * @param position
   *                The saved fetch block
   */
  private void loadBuffer(RowCursor position)
  {
    if (position != null) {
      buffer = position.buffer;
      currentRow = position.row;
      rowsBeforeBatch = position.index;
      batchRows = position.base;
    }
  }
  
  public boolean next() throws SQLException
  {
    synchronized (statement.connection) {
      boolean anyNext = super.next();
      // The normal next() handles searching in last read buffer.
      if (!anyNext) {
        if (type == TYPE_FORWARD_ONLY) {
          // Check if next row is in a saved fetch block
          if (!seekCached(rowIndex + 1)) {
            // None of the saved fetch blocks contained the new row either.
            anyNext = super.next();
          } else {
            // New fetchblock was cached in memory, thus the rowIndex was
            // incremented logically. Success
            anyNext = true;
          }
        } else {
          // Move to the next row through the buffered fetch blocks
          fetchBlock(columnNotRetrievedMessage);
          anyNext = seekTo(rowIndex + 1);
        }
      }
      return anyNext;
    }
  }
  
  public boolean previous() throws SQLException
  {
    if (type == TYPE_FORWARD_ONLY) {
      return super.previous();
    }
    synchronized (statement.connection) {
      fetchBlock(columnNotRetrievedMessage);
      // Moving back from row 1 or from before the first row leaves the cursor before the first
      // row.
      if (rowIndex - 1 <= 0) {
        rowIndex = 0;
        return false;
      }
      
      return seekTo(rowIndex - 1);
    }
  }
  
  public boolean absolute(int row) throws SQLException
  {
    if (type == TYPE_FORWARD_ONLY) {
      return super.absolute(row);
    }
    synchronized (statement.connection) {
      fetchBlock(columnNotRetrievedMessage);
      boolean rowpos;
      // A negative row is converted here only when the row count is known. For example, lastRow 20
      // gives 20 for -1, and -21 gives 0, which means before the first row. Otherwise seekTo
      // handles the negative row itself.
      if (row < 0 && lastRow != -1) {
        if (lastRow + row + 1 <= 0) {
          rowIndex = 0;
          return false;
        } else {
          rowpos = seekTo(lastRow + row + 1);
        }
      } else if (row == 0) {
        beforeFirst();
        return false;
      } else {
        rowpos = seekTo(row);
      }
      return rowpos;
    }
  }
  
  public boolean relative(int rows) throws SQLException
  {
    if (type == TYPE_FORWARD_ONLY) {
      return super.relative(rows);
    }
    synchronized ( statement.connection ) {
      int curpos = rowIndex;
      fetchBlock(columnNotRetrievedMessage);
      // Any target at or before row 0 leaves the cursor before the first row and returns false.
      if (curpos + rows <= 0) {
        rowIndex = 0;
        return false;
      } else {
        return seekTo(curpos + rows);
      }
    }
  }
  
  public void afterLast() throws SQLException
  {
    if (type == TYPE_FORWARD_ONLY) {
      super.afterLast();
      return;
    }
    synchronized ( statement.connection ) {
      fetchBlock(columnNotRetrievedMessage);
      if (lastRow == -1) {
        // Seeking row -1 fetches up to the end, so lastRow is known before the cursor is placed
        // after it.
        seekTo(-1); // do dummy movment to make sure we always hit lastRow
        // here
      }
      seekTo(lastRow + 1);
    }
  }
  
  public void beforeFirst() throws SQLException
  {
    if (type == TYPE_FORWARD_ONLY) {
      super.beforeFirst();
      return;
    }
    synchronized ( statement.connection ) {
      fetchBlock(columnNotRetrievedMessage);
      rowIndex = 0;
    }
  }
  
  public boolean first() throws SQLException
  {
    if (type == TYPE_FORWARD_ONLY) {
      return super.first();
    }
    synchronized ( statement.connection ) {
      fetchBlock(columnNotRetrievedMessage);
      if (lastRow == -1) {
        return seekTo(1);
      } else {
        // Check if lastRow is 0, that makes the rowset empty => no movement
        if (lastRow == 0) {
          rowIndex = 0;
          return false;
        }
      }
      // Both branches seek row 1. A known empty result returns false above without seeking.
      return seekTo(1);
    }
  }
  
  public boolean last() throws SQLException
  {
    if (type == TYPE_FORWARD_ONLY) {
      return super.last();
    }
    
    // Move to end
    if (lastRow == -1) {
      // Seeking the last row also fetches to the end and sets lastRow.
      return absolute(-1); // Sets lastRow
      
    }
    // Go to last row
    synchronized ( statement.connection ) {
      fetchBlock(columnNotRetrievedMessage);
      
      return seekTo(lastRow);
    }
  }
  
  /**
   * Place the current row at row number row, even if it has not been fetched.
   * 
   * @param row
   *                The row to make current; a negative number counts back
   *                from the end of the result
   * @return true if the row could be positioned at row, else false
   */
  private boolean seekTo(int row) throws SQLException
  {
    checkOpen();
    clearWarnings();
    
    int targetRow = row;
    
    // Check if there are any rows, if not return false
    if ((row > lastRow && lastRow != -1) || lastRow == 0) {
      currentRow.setPosition(currentRow.getLimit() + 1);
      rowIndex = lastRow + 1;
      return false;
    }
    // With maxRows set, a negative row counts back from maxRows
    if (maxRows > 0 && row < 0) {
      // For example, maxRows 100 gives 100 for -1, and -101 gives 0.
      row = Math.max(0, maxRows + 1 + row);
      targetRow = row;
      if (row <= 0) {
        currentRow.setPosition(4);
        rowIndex = 0;
        return false;
      }
    }
    
    // A fetch is needed only when the row lies outside the rows of the loaded block.
    if ((row) > isRowCurrent() || row < rowsBeforeBatch) {
      // Set fetch limit (Number of rows to be fetched)
      fetchLimit = fetchSize;
      if (maxRows > 0) {
        // For example, maxRows 100, target 95 and fetchSize 50 give min(50, 6) = 6 rows.
        fetchLimit = Math.min(fetchLimit, maxRows - Math.abs(targetRow)
            + 1);
      }
      if (targetRow < 0) {
        fetchLimit = Math.min(fetchSize, -targetRow);
      } else if (lastRow != -1) {
        // For example, lastRow 40 and target 35 cap the fetch at 6 rows.
        fetchLimit = Math.min(fetchLimit, lastRow - targetRow + 1);
      }
      
      // Nothing is fetched when there are no rows left to fetch
      if (fetchLimit > 0) {
        // When fetchLimit is 0 or less nothing is fetched, and the range test below decides the
        // result.
        checkColumn(targetRow);
        
        // reset row counter to first row:
        currentRow.setPosition(4);
        
        // Make positive row if we're seeking back a relative amount
        if (targetRow < 0) {
          if (lastRow == -1) {
            throw SqlErrors.create(-22046,
                "moveCursor");
          }
          // The negative row is made absolute only after fetching, because lastRow is unknown
          // before that.
          row = lastRow + 1 + row;
        }
        
        // if we have passed the end of the result (requested exactly)
        if (maxRows > 0
            && (lastRow == -1 || lastRow > maxRows)) {
          // Set lastRow to maxRows as it seems the cursor has reached this
          // point:
          lastRow = maxRows;
        }
      }
    }
    
    if (row <= isRowCurrent() && row >= rowsBeforeBatch) {
      // Place cursor in position one row before designated position
      if (currentRow.isVariableLength()) {
        int nextRowPos = currentRow.getPosition();
        
        // We seem to have to step through the row-data
        if (row < rowIndex || rowIndex <= 0 || rowIndex < rowsBeforeBatch) {
          // Start again from the first row of the block.
          nextRowPos = 4; // Size of first index
          // Variable-length rows cannot be walked backward, so the walk restarts from the block's
          // first row.
          rowIndex = rowsBeforeBatch;
          currentRow.setPosition(4);
        }
        while (rowIndex < row) {
          nextRowPos += SqlErrors.roundUpToWord(RowDescriptor.getEncodedSize(
              metaData.columns, currentRow));
          currentRow.setPosition(nextRowPos);
          rowIndex++;
        }
      } else {
        // Read row-index in buffer.
        // Round rowsize up (padding and such)
        int rowSize =
            ((RowDescriptor.getEncodedSize(metaData.columns, currentRow) + 3) / 4)
                << 2;
        // The row size is rounded up to a whole number of 4-byte words. For example, an encoded
        // size of 10 gives 12, so row r of the block lies at (r - rowsBeforeBatch) * 12.
        currentRow.setIntPos(4, (row - rowsBeforeBatch) * rowSize);
        rowIndex = row;
      }
      return true;
    } else {
      // An unreachable negative row leaves the cursor before the first row. Any other unreachable
      // row leaves it after the last row.
      if (row < 0) {
        rowIndex = 0;
      } else {
        rowIndex = lastRow + 1;
      }
      
      currentRow.setPosition(currentRow.getLimit() + 1);
      return false;
    }
  }
  
  public void setFetchDirection(int direction) throws SQLException
  {
    switch ( direction ) {
      case FETCH_FORWARD:
      case FETCH_REVERSE:
      case FETCH_UNKNOWN:
        break;
      default:
        // Only the three standard directions are accepted. The value is a hint and is only stored.
        throw SqlErrors.create(-22081,
            String.valueOf(direction));
    }
    fetchDirection = direction;
  }
  
  public int getFetchDirection() throws SQLException
  {
    return fetchDirection;
  }
  
  public int getType() throws SQLException
  {
    // After close the saved blocks are gone, so TYPE_FORWARD_ONLY is reported.
    if (rowBuffers != null) {
      return -1009;
    } else {
      return TYPE_FORWARD_ONLY;
    }
  }
  
  /**
   * Left empty so that saved fetch blocks stay in memory for later revisits.
   */
  protected final void releaseBuffer() throws SQLException
  {
    /*
     * The saved fetch blocks are kept; nothing is released here.
     */
  }
  
  /**
   * Closes the resultset. This calls the parent class and then clears the
   * array of saved fetch blocks, so no residual buffers are left in the
   * memory after the resultset is closed.
   */
  public void close() throws SQLException
  {
    synchronized ( statement.connection ) {
      super.close();
      
      rowBuffers = null;
    } 
  }
  
  final void reopen() throws SQLException 
  {
    // Row 1 is loaded before the result set is marked open, fetching the first block if it is not
    // saved.
    checkColumn(1);
    markOpen();
  }
}
