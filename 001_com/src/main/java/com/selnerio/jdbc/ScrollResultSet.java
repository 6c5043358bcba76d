package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Class representing a scrollable cursor.
 */

final public class ScrollResultSet extends ResultSet {

    /* The fetch direction for this ResultSet. */
    private int fetchDirection;

    /* The size rowData was last allocated with in moveToRow. */
    private int rowDataSize;

    /* Constructor. */

    public ScrollResultSet(Statement stmt, Connection conn, int resID, 
			   ResultSetMetaData resultSetMetaData,
			   int initialFetch, int maxRows,
			   int nRowsInDown,
			   int rowLength, 
			   MimBuf buffer, ColumnValueCodec valueCodec) 
	throws SQLException {
	super(stmt, conn, resID, resultSetMetaData, initialFetch, maxRows, 
	      rowLength,
	      buffer, valueCodec);
	// The initial direction is taken from nRowsInDown as given; only setFetchDirection checks it
	// against the allowed values.
	fetchDirection = nRowsInDown;
	errorCode = 215;
	typeName = "scrollable";
	type = 1004;
    }


    //=======================================================
    // Interface implementation for cursor movement.
    //=======================================================

    @Override
    public final void setFetchDirection(int direction) throws SQLException {
	// The accepted values are the java.sql.ResultSet fetch constants FORWARD (1000), REVERSE
	// (1001) and UNKNOWN (1002); moveToRow treats 1001 as backwards and 1002 as centred.
	if (direction != 1000 && 
	    direction != 1001 &&
	    direction != 1002)
	    throw DriverUtil.createExceptionWithArg(-22081, 
						    String.valueOf(direction));
	fetchDirection = direction;
    }
    

    @Override
    public final int getFetchDirection() throws SQLException {
	return fetchDirection;
    }
    

    /**
     * Releases resources belonging to this ResultSet.
     */
    @Override
    final protected void releaseResources() throws SQLException {
	/* Nothing to do for a scrollable cursor. */
    }

    
    @Override
    public final boolean next() throws SQLException {
	// Serializes cursor movement with other work on the same connection.
	synchronized (connection) {
	    closeStreams(columnNotRetrievedMessage);
	    return moveToRow(rowIndex+1);
	}
    }


    @Override
    public final boolean previous() throws SQLException {
	synchronized (connection) {
	    closeStreams(columnNotRetrievedMessage);
	    // Stepping back from row 1 or earlier lands before the first row without fetching.
	    if (rowIndex - 1 <= 0) {
		rowIndex = 0;
		return false;
	    }
	    return moveToRow(rowIndex-1);
	}
    }


    
    @Override
    public final boolean absolute(int row) throws SQLException {
	synchronized (connection) {
	    closeStreams(columnNotRetrievedMessage);

	    // With a known lastRow, -1 maps to lastRow, and values beyond -lastRow land before the
	    // first row. With an unknown lastRow, the negative value goes to moveToRow, which fetches
	    // from the end.
	    if (row < 0 && lastRow > 0) {
		if (lastRow + row + 1 <= 0) {
		    rowIndex = 0;
		    return false;
		}
		return moveToRow(lastRow + row + 1);
	    }
	    if (row == 0) {
		beforeFirst();
		return false;
	    }
	    return moveToRow(row);
	}
    }


    
    @Override
    public final boolean relative(int row) throws SQLException {
	synchronized (connection) {
	    int absolutePosition = rowIndex + row;

	    closeStreams(columnNotRetrievedMessage);

	    /* Position before first - return false */	
	    if (absolutePosition <= 0) {
		rowIndex = 0;
		return false;
	    }

	    /* Negative lastRow means that we don't know the last
	       row in server. */
	    if (lastRow < 0) {
		return moveToRow(absolutePosition);
	    }

	    /* Skip row after last */
	    if (absolutePosition > lastRow) {
		rowIndex = lastRow+1;
		return false;
	    }
	    
	    /* Position ok. */
	    return moveToRow(absolutePosition);
	}
    }


    
    @Override
    public final void afterLast() throws SQLException {
	synchronized (connection) {
	    closeStreams(columnNotRetrievedMessage);

	    /* If we don't know where to be after last just
	       move to last. */
	    if (lastRow < 0) {
		// Fetching the last row is the only way to learn lastRow before positioning after it.
		moveToRow(-1);;
	    }

	    // An empty result stays at 0, so isAfterLast() is false as for the other moves.
	    rowIndex = lastRow + (lastRow > 0 ? 1 : 0);
	}
    }


    
    @Override
    public final void beforeFirst() throws SQLException {
	synchronized (connection) {
	    closeStreams(columnNotRetrievedMessage);
	    rowIndex = 0;
	}
    }

    
    @Override
    public final boolean first() throws SQLException {
	synchronized (connection) {
	    closeStreams(columnNotRetrievedMessage);

	    /* If we don't know where last is, just move to row 1. */
	    
	    if (lastRow < 0) {
		return moveToRow(1);
	    }
	    if (lastRow == 0) {
		rowIndex = 0;
		return false;
	    }
	    return moveToRow(1);
	}
    }


    /**
     * Moves the cursor to the last row in this
     * <code>ResultSet</code> object.
     *
     * @return <code>true</code> if the cursor is on a valid row,
     *         otherwise <code>false</code>
     */
    @Override
    public final boolean last() throws SQLException {
	/* If we don't know where last is, move to -1 */
	if (lastRow < 0) 
	    return absolute(-1);

	synchronized (connection) {
	    closeStreams(columnNotRetrievedMessage);
	    return moveToRow(lastRow);
	}
    }


    private boolean moveToRow(int newPosition) throws SQLException {
	
	checkOpen();
	clearWarnings();

	/*
	 * Moving to row after last of large result set. Not much we can 
	 * do without moving to the end first.
	 */
	if (newPosition > lastRow && lastRow >= 0) {
	    rowIndex = lastRow + (lastRow > 0 ? 1 : 0);
	    return false;
	}

	/* 
	 * If result set has a row max, we might need to map negative
	 * row positions if they fall after row max.
         */
	if (maxRows > 0 && newPosition < 0) {
	    // Negative positions count back from maxRows: with maxRows 100, -1 maps to 100, -100 to 1
	    // and -101 to 0.
	    newPosition = Math.max(0, maxRows + 1 + newPosition);
	    if (newPosition <= 0) {
		rowIndex = 0;
		return false;
	    }
	}

	/* No need to fetch if requested position is in current block */
	if (newPosition > blockEnd || newPosition < blockStart) {
	    int upos = newPosition;
	    int fetchSz = fetchSize;
	    
	    /* Compute fetchSz if resultset will end before fetchSize rows
	       from requested position. */
	    if (maxRows > 0)
		fetchSz = Math.min(fetchSz, 
				   maxRows - Math.abs(upos) + 1);

	    /* Adjust the block start for special fetch direction cases */
	    if (lastRow > 0 && 
		newPosition >= lastRow - fetchSz + 1 && 
		fetchDirection != 1001) {
		/* If we are near last row and we are not moving backwards
		   start the block so that it ends at the last row */
	        upos = Math.max(1, lastRow - fetchSz + 1);
	    } else if (newPosition > 0 && newPosition <= fetchSz &&
		       fetchDirection == 1001) {
		/* Moving backwards within fetchSz rows of the first row,
		   read from row 1. */
		upos = 1;
	    } else if (newPosition > 0 && fetchDirection == 1001) {
		/* Moving backwards fetchSz rows direction before requested
		   row (no chance to go before 1 here) */
		upos = newPosition - fetchSz + 1;
	    } else if (newPosition > 0 && fetchDirection == 1002) {
		/* Center the block around the requested row. */
		upos = Math.max(1, newPosition - fetchSz/2);
	    }

	    /* Adjust fetch size if resultset ends before fetchsize */
	    if (upos < 0) 
		fetchSz = Math.min(fetchSize, -upos ) ;
	    else if (lastRow > 0) 
		fetchSz = Math.min(fetchSz, lastRow-upos+1);
	    
	    /* Do the fetch if suitable */
	    if (fetchSz > 0) {
		
		int rowLenNr = metaData.getRowLength(1);
		
		/* Allocate the maximum size of input data needed for
		   this ResultSet - all columns for all requested rows */
		int receiveBuffSize = Math.max(rowLenNr + 7, metaData.getBufferSize(fetchSz));
		// rowData is reused for later blocks and reallocated when a larger block is needed.
		if (rowData == null || receiveBuffSize > rowDataSize) {
		    rowData = buffer.newReadRequest(receiveBuffSize);
		    rowDataSize = receiveBuffSize;
		}
		
		
		/* Do the column setup */
		rowData.setInt(1, IntMap.tailLength + DriverUtil.ceilDiv4(rowLenNr + 7));
		rowData.setInt(3, IntMap.tailLength + DriverUtil.ceilDiv4(receiveBuffSize));
		rowData.seekToRow(4);
		
		fetchBlock(upos);

		/* If fetching backwards from the end, make
		   sure that the requested position is correct */
		if (upos < 0) {
		    if (lastRow < 0) {
			throw  DriverUtil.createExceptionWithArg(-22046,"moveCursor");
		    }

		    // Convert the end-relative request to an absolute row now that lastRow is known:
		    // lastRow 100 and -1 give 100.
		    newPosition = lastRow + 1 + newPosition;
		}
		
		/* If stmt or conn has a fetch limit take that into account */
		if (maxRows > 0 && (lastRow == -1 || lastRow > maxRows)) {
		    lastRow = maxRows;
		}
	    }
	}
	
	/*
	 * We have now done the fetch if necessary so go to the requested
	 * row in the block
	 */
	if (newPosition <= blockEnd && newPosition >= blockStart) {
	    // Point the row buffer at the requested row's offset inside the current block.
	    rowData.setIntPos(4, 
			      (newPosition-blockStart)*metaData.rowAlignedLength);
	    rowIndex = newPosition;
	    return true;
	} 

	/* 
	 * If we end up outside of result set that's because the request
	 * is outside result set.
	 */
	if (newPosition < 0)
	    rowIndex = 0;
	else
	    rowIndex = lastRow + 1;

	return false;
    }


    /**
     * See ResultSet.fetchBlock
     *
     */

    @Override
    final protected void fetchBlock(int position) 
	throws SQLException {
	IntMap pi;

	/* Setup absolute fetch parameters */
	NumericColumn row = new NumericColumn(0, 10, 0);
	
	row.setLong(rowData, (long) position);
	/* Perform the DSAXF3 and locate main sections. */
	pi = buffer.fetchLobLocator(statement, rowData, 
			      fetchPhase, resultSetId, fetchMode);

	pi.getInt(4); 
	int _lastRow  = pi.getInt(5);
	pi.getInt(6); 
	// Later calls on this cursor must not repeat the initial fetch phase.
	fetchPhase = 0;  /* Fetch db call is done now */
	fetchMode = 32; /* Set the fetch mode to record fetch for next calls */ 
	    
	/* Compute current start position. Fetch direction is down */
	if (position >= 0)
	    blockStart = position;            
	else {
	    if (_lastRow < 0)
		throw  DriverUtil.createExceptionWithArg(-22046, "DSAXF3 fetchData");
	    // An end-relative start: _lastRow 100 and position -20 start the block at row 81.
	    blockStart = (_lastRow + (position+1));
	}

	/*
	 * In fetchDown, end row is the number of rows entirely
	 * in block plus start minus one.
	 */ 
	blockEnd = blockStart-1 + 
	    ((rowData.getInt(1)-3)*4/metaData.rowAlignedLength);
	/*
	 * If the server reported a last row, use it.
	 */
	if (_lastRow != -1) {
	    lastRow = _lastRow;
	}
    }


    @Override
    final void refetchFromStart() throws SQLException {}

}
