package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * A result set that can always be scrolled both forwards and backwards.
 */

public final class ScrollResultSet extends ScrollableResultSet {

    
    /**
     * the fetch direction as returned by getFetchDirection
     */
    private int fetchDirection;
    
    /**
     * reflects the amount of rows. If set to -1, the value is unknown
     */
    private int knownRowCount;
   
    ScrollResultSet(Statement stmt) {
        super(stmt);
        typeName = "scrollable";
        errorCode = 217;
        type = ResultSet.TYPE_SCROLL_INSENSITIVE;
        }
    
    /** 
     * Initializes the result set and takes the fetch direction from the statement.
     */
    
    final void init(ResultSetMetaData meta, int length, int offset, int rows, 
                    MimBuf resultBuf, ColumnValue reply) throws SQLException {
        super.init(meta, length, offset, rows, resultBuf, reply);
        fetchDirection = statement.getFetchDirection(); //must be the value as on the stmt
        // -1 until a fetch reports the total row count.
        this.knownRowCount = -1;
    }
    
    /** see {@link ResultSet#setFetchDirection}
     * @param direction the direction as taken by setFetchDirection
     * @throws SQLException if direction is incorrect 
     */
    public final void setFetchDirection(int direction) throws SQLException {
        if (direction == ResultSet.FETCH_FORWARD || 
            direction == ResultSet.FETCH_REVERSE || 
            direction == ResultSet.FETCH_UNKNOWN) {
            this.fetchDirection = direction;
        } else {
            throw SqlErrors.create(-22081, String.valueOf(direction));
        }
    }

    /** see {@link ResultSet#getFetchDirection} 
     * @return the getFetchDirection as set 
     * @throws SQLException
     */
    public final int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    /**
     * Kept empty because backward moves reread rows already loaded into the buffer.
     */
    protected final void releaseBuffer() throws SQLException {       
            //nothing, we want the resultBuffer to stick around
    }

    /**  see {@link ResultSet#next} 
     * @return true if the next row exists; false otherwise
     * @throws SQLException 
     */
    public final boolean next() throws SQLException {
        synchronized (statement.connection) {
            if (super.next()) {
                return true;
            }
            // When super.next() fails, checkColumn tries the following row and loads a new page if
            // needed.
            return checkColumn(rowIndex + 1); //rowIndex gets updated in checkColumn
        }
    }

    /** see {@link ResultSet#previous} 
     * @return true if the previous row exists; false otherwise
     * @throws SQLException
     */
    public final boolean previous() throws SQLException {
    
        synchronized (statement.connection) {
            closeStreams(columnNotRetrievedMessage);
            // From row 1 or before first, moving back lands before first.
            if (rowIndex - 1 <= 0) { //already at the beginning
                rowIndex = 0;
                return false;
            }
            return checkColumn(rowIndex - 1);
        }
    }

    /** see {@link ResultSet#absolute} 
     * @param row the row to move the resultset cursor to
     * @return true if the move succeeded; false otherwise
     * @throws SQLException
     */
    public final boolean absolute(int row) throws SQLException {
        synchronized (statement.connection) {
            closeStreams(columnNotRetrievedMessage);
            // A negative row with a known count becomes absolute: count 10 and -3 give 8, -11
            // gives before first. With the count unknown, checkColumn loads from the end instead.
            if (row < 0 && knownRowCount >= 0) {
                if (knownRowCount+row+1 <= 0) {
                    rowIndex = 0;
                    return false;
                }
                return checkColumn(knownRowCount + row + 1);
            } else if (row == 0) {
                beforeFirst();
                return false;
            } else {
                return checkColumn(row);
            }
        }
    }
    
    /** see {@link ResultSet#relative} 
     * @param offset tells how many rows to move the cursor
     * @return true if the move succeeded; false otherwise
     * @throws SQLException
     */
    public final boolean relative(int offset) throws SQLException {
        synchronized (statement.connection) {
            int requestedRow = rowIndex + offset;
            closeStreams(columnNotRetrievedMessage);
            if (requestedRow <= 0) { 
                rowIndex = 0;
                return false;
            } else if (knownRowCount < 0) {
                return checkColumn(requestedRow);
            } else if (requestedRow > knownRowCount) {
                // Past the known end: after last, except that an empty result stays at 0.
                currentRow.seek(currentRow.position() + 1);
                rowIndex = knownRowCount + (knownRowCount > 0 ? 1 : 0); //knownRowCount + 1. taking 0 into consideration
                return false;
            } else {
                return checkColumn(requestedRow);
            }
        }
    }
    
    /** {@link ResultSet#afterLast} */
    public final void afterLast() throws SQLException {
        synchronized (statement.connection) {
            closeStreams(columnNotRetrievedMessage);
            // With the count unknown, loading the last row makes the fetch report the count used
            // below.
            if (knownRowCount < 0)
                checkColumn(-1);
            currentRow.seek(currentRow.position() + 1);
            rowIndex = knownRowCount + (knownRowCount > 0 ? 1 : 0);
        }
    }

    /** {@link ResultSet#beforeFirst} */
    public final void beforeFirst() throws SQLException {
        synchronized (statement.connection) {
            closeStreams(columnNotRetrievedMessage);
            rowIndex = 0;
            // Offset 4 is the start of the first row in the buffer.
            currentRow.seek(4);
        }
    }

    /** {@link ResultSet#first} 
     * @return true if the move succeeded; false otherwise
     * @throws SQLException
     */
    public final boolean first() throws SQLException {
        synchronized (statement.connection) {
            closeStreams(columnNotRetrievedMessage);
            if (knownRowCount < 0) { 
                return checkColumn(1);
            } else if (knownRowCount == 0) {
                rowIndex = 0;
                return false;
            } else {
                return checkColumn(1);
            }
        }
    }

    /** {@link ResultSet#last} 
     * @return true if the move succeeded; false otherwise
     * @throws SQLException
     */
    public final boolean last() throws SQLException {
        if (knownRowCount < 0) {
            // With the count unknown, absolute(-1) loads from the end and learns the count.
            return absolute(-1);
        } else {
            synchronized (statement.connection) {
                closeStreams(columnNotRetrievedMessage);
                return checkColumn(knownRowCount);
            }
        }
    }
    
   /**  
    * this is where the magic happens regarding scrolling. checkColumn gets called from many 
    * different movement operations.
    * 
    * @param rIndex is the new row index
    * @return true if the move succeeded; false otherwise
    * @throws SQLException
    */
    private boolean checkColumn(int rIndex) throws SQLException {
        checkOpen();
        clearWarnings();
        // With the row count known, any target past the end leaves the cursor after last: count 10
        // and target 12 gives rowIndex 11, while an empty result keeps rowIndex at 0.
        if (knownRowCount >= 0 && rIndex > knownRowCount) {
                currentRow.seek(currentRow.position() + 1);
                rowIndex = knownRowCount + (knownRowCount > 0 ? 1 : 0);
                return false;
        } if (maxRows > 0 && rIndex < 0) {
            rIndex = Math.max(0, maxRows + 1 + rIndex);
            if (rIndex <= 0) {
                currentRow.seek(4);
                rowIndex = 0;
                return false;
            }
        }
        // Target lies in the loaded batch but behind the cursor, or the cursor is before the
        // batch, so rewind to the batch's first row; advanceRow can only walk forward.
        if (fetched && rIndex >= rowsBeforeBatch
            && (rIndex < rowIndex || rowIndex < rowsBeforeBatch)) {
            currentRow.seek(4);
            rowIndex = rowsBeforeBatch;
            }

        // Try to reach the target by stepping through the loaded page; if advanceRow runs out
        // first, fall through and load a new page.
        if (fetched && rIndex >= rowsBeforeBatch
            && rIndex > rowIndex) {
            // can this page accommodate the requested row?
            boolean advanced = true;
            while (rIndex > rowIndex && (advanced = advanceRow()));                  
            if (advanced) {
                return true; // yes
            }
        }
        
        int startRow = rIndex; 
        if ((rIndex <= isRowCurrent()) && (rIndex >= rowsBeforeBatch)) {
            ;
        } else {    
            // Page size in rows; with maxRows the page never reaches past the limit, e.g. maxRows
            // 100 and startRow 95 allow 6 rows.
            int rowSize = currentRow.capacity() / currentRow.getLength();
            if (maxRows > 0)
                rowSize = Math.min(rowSize, maxRows - Math.abs(startRow) + 1);
            
            // decide start position to load:
            if (knownRowCount > 0 && rIndex >= (knownRowCount - rowSize + 1) 
                && fetchDirection != ResultSet.FETCH_REVERSE) {
                // for forward mode requesting last rows ...
                startRow = Math.max(1, knownRowCount - rowSize + 1);
            } else if (rIndex > 0 && rIndex <= rowSize && fetchDirection == ResultSet.FETCH_REVERSE) {
                // for reverse, start requesting first rows ...
                startRow = 1;
            } else if (rIndex > 0 && fetchDirection == ResultSet.FETCH_REVERSE) 
                // for reverse, is it enough with one fetch going backwards?
                startRow = rIndex - rowSize + 1;
            else if (rIndex > 0 && fetchDirection == ResultSet.FETCH_UNKNOWN)
                // for unknown, start our current row and go backwards ...
                startRow = Math.max(1, rIndex - rowSize / 2);
            // else ... start our current row. 
            
            // decide RowSize ...            
            if (startRow < 0) {    // some rows before end of data
                // A negative start counts from the end, so fetch no more than the rows left: start
                // -3 loads at most 3 rows, also bounded by fetchSize.
                rowSize = Math.min(fetchSize, -startRow); 
            } else if (knownRowCount > 0) {
                // Count 100 and start 95 load at most 6 rows.
                rowSize = Math.min(rowSize, knownRowCount - startRow + 1); //avoid unneccessary fetch for rows that we for sure knows is not there        
            }

            if (rowSize > 0) {
                // Once the buffer has been fetched, the page is loaded through the describe
                // cursor, and the data columns must be reattached to it before loadPage writes
                // into it.
                if (fetched) { //we need to detach and prepare our Describe-cursor that
                               //is used when the buffer is shared
                    
                    buffer.prepareDescribe(); //Describe cursor
                    currentRow = buffer.openDescribeCursor(); 
                    ColumnList.attach(metaData.dataColumns, currentRow);         
                }
                //Load new data into the currentRow-(ColumnValue)
                //startRow is the position to load from
                loadPage(currentRow, startRow);
                // Offset 4 is where the first row of the page starts, as in beforeFirst.
                currentRow.seek(4);
                if (startRow < 0) {
                    // adjust negative row numbers, before end ...
                    if (knownRowCount < 0) {
                        // Converting a row counted from the end needs the row count, which the
                        // fetch may have just reported.
                        throw SqlErrors.create(-22046, "moveCursor"); 
                        //can not fetch backward a result set without knowing the 
                        //row count.
                    }
                    
                    // Count 100 and target -1 give row 100.
                    rIndex = knownRowCount + 1 + rIndex;
                } // if    

                // The visible count never exceeds maxRows.
                if (maxRows > 0 && (knownRowCount == -1 || knownRowCount > maxRows))
                    maxRowSeen = knownRowCount = maxRows;
            }
        }        
        if (rIndex <= isRowCurrent() && rIndex >= rowsBeforeBatch) {
            if(!currentRow.isEmpty()) {
                ResultSetMetaData meta = metaData;
        
                int rowSize = SqlErrors.rowWidth(ColumnList.totalWidth(meta.columns));
                
                // Rows have a fixed width, so seek directly: width 40, batch start 81 and target
                // 83 give offset 4 + 2 * 40 = 84.
                currentRow.seek(4 + (rIndex - rowsBeforeBatch) * rowSize);
            } else {
                // Without row data in currentRow, walk row by row, rewinding first if the target
                // is behind the cursor.
                if (rIndex < rowIndex) {
                    rowIndex = rowsBeforeBatch;
                    currentRow.seek(4);
                } //if                
                while (rIndex != rowIndex)  
                    advanceRow();  
            }     
            rowIndex = rIndex;
 
            return true; //rIndex is inside of the loaded page
        } else {
            // Outside the page: before first for targets at or below 0 or an empty result,
            // otherwise after last.
            if (rIndex <= 0 || knownRowCount == 0) {
                rowIndex = 0;
            } else  {
                rowIndex = knownRowCount + 1;
            }     
        }
        return false;        
    }

    final void reopen() throws SQLException {
        markOpen();
    }  
    
    /** {@link ResultSet#isAfterLast} 
     * @return true if the absolute position is one more than last row; false otherwise
     * @throws SQLException
     */
    public final boolean isAfterLast() throws SQLException {
          if (knownRowCount != -1 && rowIndex == knownRowCount + 1)
              return true;
          
        return false;
    }

    /** {@link ResultSet#isBeforeFirst} 
     * @return true if the absolute position is zero; false otherwise
     * @throws SQLException
     */
    public final boolean isBeforeFirst() throws SQLException {
        // Once rows have been seen, the answer comes from rowIndex alone; otherwise the first page
        // is fetched to find out whether any row exists.
        if (maxRowSeen > 0)
            if (rowIndex == 0)
                return true;
            else
                return false;

        if (!fetched) {
            //Go and fetch first to discover at zero
            loadPage(currentRow, 1);
            rowIndex = 0;
        }
        return super.isBeforeFirst();
    }  
    
    /** {@link ResultSet#isFirst}
     * @return true if the current row is 1; false otherwise
     */
    public final boolean isFirst() throws SQLException {
        if (knownRowCount != 0 && rowIndex == 1)
            return true;
          
        return false;
    }

    /** {@link ResultSet#isLast} 
     * @return true if current row is equal to final row; false otherwise
     * @throws SQLException
     */
    public final boolean isLast() throws SQLException {
        if (knownRowCount > 0 && rowIndex == knownRowCount)
            return true;
        else
            return false;
    }  

    /** 
     * see {@link ResultSet#getRow} 
     * @return info of which row cursor is placed upon. The absolute position
     */
    public final int getRow() throws SQLException {
        // After last, JDBC reports no current row as 0.
        if (knownRowCount != -1 && rowIndex > knownRowCount)
           return 0; 
        else
           return rowIndex;
    }
    
    /** 
     * return knownRowCount
     * 
     * NOTE: if the method is called without knowing the amount of rows in the 
     * resultset -1 is returned
     *
     * @return knownRowCount, which is the amount of rows on the executed resultset.
     * Not always complete.  
     * @throws SQLException
     */
    public final int getRowCount() throws SQLException {
        return knownRowCount;  
    }  
    
    /**
     * loads the passed ColumnValue with rows starting at the given row.
     * A negative row counts from the end of the result.
     *
     * @param target the ColumnValue to load the rows into
     * @param targetRow the targeted row to load from
     * @return the int map returned by the fetch
     * @throws SQLException
     */ 
    
    private IntMap loadPage(ColumnValue target, int targetRow) throws SQLException {        
                
        // The start row goes into the intro column so the fetch request carries it; a negative
        // value counts from the end.
        metaData.dataColumns.getIntroColumn().setLong(target, (long) targetRow);
        IntMap rMap;
        rowsBeforeBatch = targetRow;
        batchRows = 0;
        
        if (!target.isEmpty()) {
            //shrink the buffer when fewer rows than it holds remain
            int bufLength = target.getLength();
            ResultSetMetaData meta = metaData;
            int rowWidth = SqlErrors.rowWidth(ColumnList.totalWidth(meta.columns));         
            // Rows still available from targetRow on: count 100 and targetRow 95 give 6, so a
            // buffer longer than 6 row widths is shrunk. With the count unknown no shrinking
            // happens.
            int rows = (knownRowCount - targetRow) +1;
            
            if ((knownRowCount >= 0) && bufLength > rows * rowWidth) 
                    target.reserve(rowWidth * rows + 3);              
            }
        //fetchBlock makes the request
        rMap =  fetchBlock(target);
        // The reply's total row count; -1 leaves knownRowCount unchanged and unknown.
        int totalRows = rMap.getInt(5);
                    
        if (totalRows != -1) {
            knownRowCount = totalRows;
            maxRowSeen = totalRows;
            if (maxRows > 0 && knownRowCount > maxRows)
                maxRowSeen = knownRowCount = maxRows;
            }            
        
        // A negative start becomes absolute once the count is known: count 100 and start -20 give
        // 81. A start past the end places the batch after last.
        if (targetRow < 0 && rowsBeforeBatch <= 0 && batchRows > 0) {
            rowsBeforeBatch = (knownRowCount + targetRow + 1);
        }
        else if ( knownRowCount >= 0 && targetRow > knownRowCount )
            rowsBeforeBatch = knownRowCount + 1;
        else
            rowsBeforeBatch = targetRow;        

        // The cursor sits on the batch's first row, matching the seek(4) callers do after loading.
        rowIndex = rowsBeforeBatch;
        return rMap;
    }   
 
}
