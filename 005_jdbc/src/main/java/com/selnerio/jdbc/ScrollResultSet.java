/*
 * Provides a scrollable result set in which every positioning call ends in moveTo. moveTo fetches
 * a block of rows into the request buffer when the target lies outside the cached block
 * [blockOffset, lastFetchedRow], then seeks to the row inside it. Row 0 means before the first row
 * and lastRow + 1 means after the last, while a negative lastRow means the row count is not yet
 * known. Each navigation method closes open streams under the connection lock before moving.
 */
package com.selnerio.jdbc;

public final class ScrollResultSet extends ResultSet
{
  /**
   * Decides where the target row sits within a newly fetched block in moveTo.
   */
  protected int fetchDirection;
  /**
   * Capacity of the current request buffer; a new block is opened only when a fetch needs more
   * than this.
   */
  private int requestSize;

  /**
   * Constructs a new ScrollResultSet with the given fetch direction.
   */
  public ScrollResultSet(Statement statement,Connection connection,int cursor,
          ResultSetMetaData metaData,int updatable, int cursorNumber,
          int direction, int fetchMode, Protocol protocol,ColumnBuffer request)
          throws SQLException {

    super(statement, connection, cursor, metaData, updatable, cursorNumber, fetchMode,
            protocol, request);
    fetchDirection = direction;
  }


  public void setFetchDirection(int direction) throws SQLException
  {
    // Only 1000, 1001 and 1002 are accepted; any other value raises -22081.
    if (direction == 1000 || direction == 1001
      || direction == 1002)
      fetchDirection = direction;
    else
      throw ErrorFactory.create(-22081, String.valueOf(direction));
  }

  public int getFetchDirection() throws SQLException
  {
    return fetchDirection;
  }

  protected void releaseRows() throws SQLException {
  }

  public boolean next() throws SQLException
  {
    synchronized (connection)
    {
      closeStreams();
      return moveTo(row+1);
    }
  }

  public boolean previous() throws SQLException
  {
    synchronized (connection)
    {
      closeStreams();
      // From row 1 or before it, the cursor goes to before-first without any fetch.
      if (row - 1 < 1) {
        row = 0;
        releaseRows();
        return false;
      }
      else
        return moveTo(row-1);
    }
  }

  public boolean absolute(int position) throws SQLException
  {
    synchronized (connection)
    {
      closeStreams();
      // Example with lastRow 10: -1 goes to row 10 and -3 to row 8, while 0 raises -22072.
      if (position > 0)
        return moveTo(position);
      else if (position < 0 && lastRow != -1)
        return moveTo(lastRow+position+1);
      else if (position >= 0)
        throw ErrorFactory.createException(-22072);
      else {
        boolean result = false;

        // With the count unknown, moveTo with the negative position is tried first so the server
        // can report lastRow; if it is still unknown, -22046 is raised.
        if (lastRow == -1)
          result = moveTo(position);
        if (lastRow == -1)
          throw ErrorFactory.create(-22046, "absolute");
        int absolutePosition = lastRow+position+1;
        if (absolutePosition < 1) {
          row = 0;
          releaseRows();
          return false;
        }
        else
          result = moveTo(absolutePosition);
        return result;
      }
    }
  }

  public boolean relative(int delta) throws SQLException
  {
    synchronized (connection)
    {
      // Example: row 8, delta 5 and lastRow 10 give candidate 13, which puts the cursor after the
      // last row (row 11) and returns false.
      int candidate = row+delta;
      closeStreams();
      if (candidate < 1)
      {
        row = 0;
        releaseRows();
        return false;
      }
      else if (lastRow < 0) {
        return moveTo(candidate);
      }
      else if (candidate > lastRow)
      {
        row = lastRow + 1;
        releaseRows();
        return false;
      }
      else
        return moveTo(candidate);
    }
  }

  public void afterLast() throws SQLException
  {
    synchronized (connection)
    {
      closeStreams();
      // With the count unknown, moving to -1 lets the fetch report lastRow before the cursor is
      // placed after it.
      if (lastRow < 0)
        moveTo(-1);
      row = lastRow + 1;
      releaseRows();
    }
  }

  public void beforeFirst() throws SQLException
  {
    synchronized (connection)
    {
      closeStreams();
      row = 0;
      releaseRows();
    }
  }

  public boolean first() throws SQLException
  {
    synchronized (connection)
    {
      closeStreams();
      if (lastRow < 0)
        return moveTo(1);
      else if (lastRow == 0) {
        row = 0;
        releaseRows();
        return false;
      }
      else
        return moveTo(1);
    }
  }

  public boolean last() throws SQLException
  {
    // With the count unknown, this goes through absolute(-1), which fetches from the end.
    if (lastRow < 0)
      return absolute(-1);
    else
    {
      synchronized (connection) {
        closeStreams();
        return moveTo(lastRow);
      }
    }
  }

  protected boolean moveTo(int newPosition) throws SQLException
  {
    ensureOpen();
    clearWarnings();
    int absolutePosition = newPosition;

    // A target past a known end moves the cursor after the last row without fetching.
    if (newPosition > lastRow && lastRow >= 0) {
      row = lastRow + 1;
      releaseRows();
      return false;
    }
    else if (maxRows > 0 && newPosition < 0) {
      absolutePosition = Math.max(0, maxRows+1+newPosition);
      if (absolutePosition < 1) {
        row = 0;
        releaseRows();
        return false;
      }
    }

    if (newPosition > lastFetchedRow || newPosition < blockOffset) { /* need fetch */
      int fetch = fetchSize;

      if (maxRows > 0)
      {
        // Caps the block at the rows left before maxRows; maxRows 100, position 95 and fetchSize
        // 20 give 6.
        fetch = Math.min(fetch, maxRows-Math.abs(absolutePosition)+1);
      }
      // Near a known end (unless the direction is 1001), the block is made to end at lastRow;
      // lastRow 50, fetch 20 and target 45 start at 31. Direction 1001 makes the block end at the
      // target (target 40 starts at 21), and 1002 centres it (40 starts at 30). Otherwise the
      // block starts at the target.
      if (lastRow > 0 && newPosition >= lastRow-fetch+1 && fetchDirection != 1001)
        absolutePosition = Math.max(1,lastRow-fetch+1); //fetch last fetchSize rows
      else if (newPosition > 0 && newPosition <= fetch
        && fetchDirection == 1001)
        {
        absolutePosition = 1; //fetch first rows
        }
      else if (newPosition > 0 && fetchDirection == 1001)
        absolutePosition = newPosition-fetch+1; // fetch row which is last in packet
      else if (newPosition > 0 && fetchDirection == 1002)
        absolutePosition = Math.max(1, newPosition-fetch/2); // fetch fetchSize rows with new row in the middle

      // A negative start counts from the end, fetching at most that many rows; otherwise the block
      // is clipped so it does not run past a known lastRow.
      if (absolutePosition < 0)
        fetch = Math.min(fetchSize, -absolutePosition);
      else if (lastRow > 0)
        fetch = Math.min(fetch, lastRow-absolutePosition+1);

      if (fetch > 0)
      {
        int rowLength = metaData.rowOffset(1);
        // The buffer holds at least one row plus 7 bytes, even when the padded block would be
        // smaller.
        int size = Math.max(rowLength + 7, metaData.getPaddedLength(fetch));
        if (request == null || size > requestSize) {
          request = cursorInfo.openCaseBlock(size);
          requestSize = size;
        }

        request.writeInt(1,PacketBuffer.alignment+ErrorFactory.alignUp(rowLength + 7));
        request.writeInt(3,PacketBuffer.alignment+ErrorFactory.alignUp(size));
        request.setType(4);
        fetchRows(absolutePosition);
      }
    }
    if (newPosition <= lastFetchedRow && newPosition >= blockOffset)
    { /* have fetched it, move there */
      // The byte position inside the block is (target - blockOffset) * totalLength; block start
      // 31, row 45 and totalLength 16 give 224.
      request.seekToColumnOffset(4,(newPosition-blockOffset)*metaData.totalLength);
      row = newPosition;
      return true;
    }
    else {
      row = lastRow + 1;
      releaseRows();
      return false;
    }
  }

  protected void fetchRows(int startingRow) throws SQLException
  {
    // The starting row is written as a long into the request before it is sent.
    new ColumnType(0,10,0).setLong(request, startingRow);
    PacketBuffer xc = cursorInfo.sendWithBlock(statement,request,firstFetch,
      cursorNumber,fetchMode);
    xc.readInt(4);
    // A row count of -1 leaves lastRow unchanged, so the total stays unknown.
    int rowCount = xc.readInt(5);
    xc.readInt(6);
    // Later fetches use mode 32 and are no longer first fetches.
    firstFetch = 0;
    fetchMode = 32;
    blockOffset = startingRow;
    // The rows returned are derived from slot 1 of the request after the send; a value of 67 with
    // totalLength 16 gives (64 * 4) / 16 = 16 rows, so a block starting at 31 ends at 46.
    lastFetchedRow = startingRow-1+(request.readInt(1)-3)*4/metaData.totalLength;
      if (rowCount != -1) lastRow = rowCount;
  }

  void refreshCurrentRow() throws SQLException
  {
  }

  public int getType() throws SQLException
  {
    return 1004;
  }

}
