/*
 * Makes a result set scrollable by buffering a block of consecutive rows and fetching another
 * block whenever the target row falls outside it. Each move method first closes any open stream,
 * and most of them then go through moveCursor. moveCursor picks a start row and block size, sizes
 * the row buffer, calls fetchData and points the row buffer at the wanted row. Row numbers are
 * 1-based: currentRowno 0 is before the first row and lastRowno+1 is after the last, and lastRowno
 * stays -1 until a fetch reports the total. The cursor fields come from the ResultSet base class,
 * and the move methods change them while holding the connection's monitor.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

//=============================================================================
// CLASS    ScrollResultSet
//
// Description:
//   Implement a ResultSet supporting absolute and relative positioning.
//   
//=============================================================================

public final class ScrollResultSet extends ResultSet
{

   /**
    * Stored and reported by getFetchDirection; the movement code here does not read it.
    */
   protected int fetchDirection;
   /**
    * Size of the allocated row buffer, compared with each new block's required size.
    */
   private int rowSize;

 //----------------------------------------------------------------------------
   public ScrollResultSet(Statement s,
                          Connection con,
                          int stmId,
                          ResultSetMetaData sndstm,
                          int axfFunc,
                          int axfAuc,
                          int fetchDirection,
                          int fetchSize,
                          MimBuf fetchBuf,
                          Row row) throws SQLException
   {
      super(s,con,stmId,sndstm,axfFunc,axfAuc,fetchSize,fetchBuf,row);
      this.fetchDirection = fetchDirection;
   }

 //-----------------------------------------------------------------------------
 // Description:
 //    Method used to set the preferred direction for processing rows
 //-----------------------------------------------------------------------------
   public void setFetchDirection(int dir) throws SQLException {

      // Only the three JDBC direction constants are accepted; anything else raises -22081.
      switch(dir) {
         case java.sql.ResultSet.FETCH_FORWARD:
         case java.sql.ResultSet.FETCH_REVERSE:
         case java.sql.ResultSet.FETCH_UNKNOWN:
            fetchDirection = dir;
            break;
         default:
            throw JDBC.newException(-22081, String.valueOf(dir));
      }
   }

 //-----------------------------------------------------------------------------
   public int getFetchDirection() throws SQLException
   {
      return fetchDirection;
   }

 //-----------------------------------------------------------------------------
  /* package */ void initiateOperations() throws SQLException {}

 //-----------------------------------------------------------------------------
 // Description:
 //   Hook called when the cursor is moved outside the rows of the result set
 //-----------------------------------------------------------------------------
   protected void eventEndOfResultSet() throws SQLException {}

 //=============================================================================
 // Scrollable operations inherited from ResultSet making scrollable instances
 //=============================================================================
   public boolean next() throws SQLException {
      synchronized(con) {
        closeStream();
        // Past a known last row, moveCursor places the cursor after the last row and returns
        // false.
        return moveCursor(currentRowno+1);
      }
   }

   public boolean previous() throws SQLException
   {
      synchronized(con) {
         closeStream();
         // Moving back from row 1, or from before the first row, lands before the first row
         // without fetching.
         if(currentRowno-1 < 1) {
            currentRowno = 0;
            eventEndOfResultSet();
            return false;
         }
         return moveCursor(currentRowno-1);
      }
   }

 //-----------------------------------------------------------------------------
 // Description:
 //   Positions the cursor on the wanted rowno
 //
 // Return:
 //   true if operation is successful else false
 //-----------------------------------------------------------------------------
   public boolean absolute(int rowno) throws SQLException
   {
      synchronized(con)
      {
         closeStream();
         // Positive cursor position
         if(rowno > 0) {
            // Positive rows go straight to moveCursor, which returns false and sets the cursor
            // after the last row if the row lies beyond a known end.
            return moveCursor(rowno);
         }

      // Negative cursor position
         else if(rowno < 0 && lastRowno != -1) {
            // With the end known, -1 is the last row: lastRowno 50 and rowno -3 give row 48.
            return moveCursor(lastRowno + rowno +1);
         }
         else if(rowno < 0)
         {
            int fetchPos = rowno;
            boolean result = false;
            // Until a fetch reports lastRowno, rows are fetched from near the end; without maxRows
            // the negative row is passed on unchanged, so moveCursor fetches from a negative
            // start.
            while(lastRowno == -1) {

               /* Calculate rownumber to be used in the next moveCursor*/
               if(maxRows > 0) { //If a row limit is set
                  // With a row limit the fetch is aimed at the limit: maxRows 100, fetchSize 20
                  // and rowno -5 give row 96, while rowno -30 gives row 80.
                  if(fetchSize > -rowno) {
                     fetchPos =  Math.max(1, maxRows + rowno + 1);
                  }
                  else {
                     fetchPos =  Math.max(1, maxRows - fetchSize);
                  }

               } else fetchPos = rowno;
               result = moveCursor(fetchPos);
            }
            fetchPos = lastRowno + rowno + 1;
            // A negative position that reaches before row 1 leaves the cursor before the first
            // row.
            if(fetchPos < 1) {
               currentRowno = 0;
               eventEndOfResultSet();
               return false;
            }
            else {
                return moveCursor(fetchPos);
            }
         }
         else {
           // Error Cannot position to rowno 0
           throw JDBC.newException(-22072);
         }
      }
   }

 //-----------------------------------------------------------------------------
 // Description:
 //   Relative move rs rows from current
 // return
 //   true if operation was successful else false
 //-----------------------------------------------------------------------------
   public boolean relative(int rs) throws SQLException
   {
      synchronized(con) {
         // The target is computed before the stream is closed; currentRowno 10 and rs -15 give -5,
         // which lands before the first row.
         int fetchPos = currentRowno + rs;
         closeStream();
         if(fetchPos < 1)
         {
            currentRowno = 0;
            eventEndOfResultSet();
            return false;
         }
         else if(lastRowno < 0)
         {
            // With the end unknown, moveCursor decides whether the row exists.
            return moveCursor(fetchPos);
         }
         else if(fetchPos > lastRowno)
         {
            currentRowno = lastRowno+1;
            eventEndOfResultSet();
            return false;
         }
         else
         {
            return moveCursor(fetchPos);
         }
      }
   }

 //-----------------------------------------------------------------------------
 // Description:
 //   Set cursor after last row
 //-----------------------------------------------------------------------------
   public void afterLast() throws SQLException
   {
      synchronized(con)
      {
         closeStream();
         // An unknown end is found by fetching from a negative start, which lets fetchData record
         // lastRowno.
         if (lastRowno < 0) moveCursor(-1);
         currentRowno = lastRowno+1;
         eventEndOfResultSet();
      }
   }

 //-----------------------------------------------------------------------------
 // Description:
 //   Set cursor before first row
 //-----------------------------------------------------------------------------
   public void beforeFirst() throws SQLException
   {
      synchronized(con)
      {
         closeStream();
         // Going before the first row needs no fetch.
         currentRowno = 0;
         eventEndOfResultSet();
      }
   }

 //-----------------------------------------------------------------------------
 // Description:
 //   Set cursor on first row
 //-----------------------------------------------------------------------------
   public boolean first() throws SQLException
   {
      synchronized(con)
      {
         closeStream();
         if(lastRowno < 0)
         {
            return moveCursor(1);
         }
         else if(lastRowno == 0)
         {
            // lastRowno 0 means a known empty result, so there is no first row.
            currentRowno = 0;
            eventEndOfResultSet();
            return false;
         }
         else
         {
            return moveCursor(1);
         }
      }
   }

 //-----------------------------------------------------------------------------
 // Description:
 //   Set cursor on last row
 //-----------------------------------------------------------------------------
   public boolean last() throws SQLException
   {
      // An unknown end is resolved through absolute(-1), which keeps fetching until the total is
      // known.
      if(lastRowno < 0)
      {
         return absolute(-1);
      }
      else
      {
         synchronized(con)
         {
            closeStream();
            return moveCursor(lastRowno);
         }
      }
   }

 //-----------------------------------------------------------------------------
 // Description:
 //   Move cursor to wanted rowno
 //-----------------------------------------------------------------------------
   protected boolean moveCursor(int rowno) throws SQLException
   {
      checkOpen();
      clearWarnings();

      // Rows past a known end are rejected without fetching.
      if(rowno > lastRowno && lastRowno >= 0)
      {
         currentRowno = lastRowno+1;
         eventEndOfResultSet();
         return false;
      }

      // Rows from firstRownoFetched to lastRownoFetched are already buffered; only a row outside
      // that range triggers a fetch.
      if(rowno > lastRownoFetched || rowno < firstRownoFetched)
      {
                                             //Calculation of correct start position
         int startRowno = rowno;
         int fetch_size = fetchSize;
         if(maxRows > 0)
         {
            // A row limit shrinks the block: fetchSize 50, maxRows 100 and rowno 80 give min(50,
            // 21) = 21 rows.
            fetch_size = Math.min(fetch_size, maxRows - Math.abs(startRowno) + 1);
         }

         // Near a known end, the block is aligned to finish on the last row: lastRowno 200, 50
         // rows and rowno 190 start at 151.
         if(lastRowno > 0 && rowno >= lastRowno - fetch_size)
         {
            startRowno = Math.max(1,lastRowno - fetch_size+1);
         }
         else if(rowno > 0 && rowno < firstRownoFetched)
         {
            // Moving back before the buffer centres the block on the target: rowno 30 with 50 rows
            // starts at 5.
            startRowno = Math.max(1,rowno - fetch_size / 2);
         }

         // A negative start asks for that many rows from the end, so -1 fetches at most one row;
         // with a known end the block is clipped to finish at lastRowno.
         if(startRowno < 0) {
            fetch_size = Math.min(fetchSize,-startRowno);
         }
         else if(lastRowno>0) {
            fetch_size = Math.min(fetch_size,lastRowno - startRowno +1);
         }

         if(fetch_size > 0)
         {
            int aux = sndstm.getTotalInputDataSize(1);
            // The buffer must hold the larger of two sizes: the input record plus seven bytes, or
            // the whole output block.
            int datasize = Math.max(aux+7,
                                    sndstm.getTotalOutputDataSize(fetch_size));
            // The row buffer is allocated on the first fetch, reused after that, and allocated
            // again when a larger block is needed.
            if(row == null || datasize > rowSize) {
               row = fetchBuf.DSAXF3_data(datasize);
               rowSize = datasize;
            }
            // Entries 1 and 3 receive the descriptor size plus the word count of each region
            // before the fetch is sent.
            row.setInt(1, IntMap.descriptorFixedSize + JDBC.nrOfWords(aux+7));
            row.setInt(3, IntMap.descriptorFixedSize + JDBC.nrOfWords(datasize));
            row.setIntPos(4);
            fetchData(startRowno);
         }
      }

      if(rowno <= lastRownoFetched && rowno >= firstRownoFetched)
      {
         // Points the row data at this row within the block: first row 151, rowno 190 and 16-byte
         // records give offset 624.
         row.setIntPos(4, (rowno-firstRownoFetched)*sndstm.outputRecordLength);
         currentRowno = rowno;
         return true;
      }
      else
      {
         // If the fetch did not cover the row, the cursor is left after the last row.
         currentRowno = lastRowno+1;
         eventEndOfResultSet();
         return false;
      }
   }


 //----------------------------------------------------------------------------
 // Description:
 //   Fetches a block of rows starting at rowno
 //----------------------------------------------------------------------------
   protected void fetchData(int rowno) throws SQLException
   {
      // The starting row number is written into the row buffer through a numeric column before the
      // fetch call.
      MimNumericColumn col = new MimNumericColumn(0, 10, 0);
      col.setLong(row,rowno);
      IntMap m = fetchBuf.DSAXF3(statement, row, axfFunc, stmId, axfAuc);

      m.getInt(4);
      int os = m.getInt(5);
      m.getInt(6);
      // Later fetches on this cursor use these function and option values instead of the ones
      // given to the constructor.
      axfFunc = 0;
      axfAuc = 32;
      firstRownoFetched = rowno;
      // The number of rows received is the reply size in bytes divided by the record length:
      // row.getInt(1) of 35 gives (35-3)*4 = 128 bytes, which is 8 rows of 16 bytes, so a fetch
      // from row 1 ends at row 8.
      lastRownoFetched = firstRownoFetched + ((row.getInt(1)-3)*4)/(sndstm.outputRecordLength) -1;
      // Position 5 of the reply gives the total row count whenever it is not -1.
      if(os!=-1) lastRowno = os;
   }

  //=============================================================================
  // Scrollable operations not inherited from ResultSet
  //=============================================================================
  public int getType() throws SQLException {
     // Every instance reports this fixed type.
     return java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
  }


}
