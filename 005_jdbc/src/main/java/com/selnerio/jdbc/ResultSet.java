/*
 * Serves the rows of a forward-only, read-only cursor to JDBC callers, pulling them from the
 * server in batches into a buffer held by rowFetcher. next() advances currentRow and, when it
 * passes the buffered rows, has fetchRowsFrom send a request through cursorFactory and record
 * which row numbers the buffer now holds; it then points rowFetcher at the current row's record.
 * Typed getters check that the cursor is open and on a row, close any stream handed out before,
 * and delegate to the column object at the 1-based index. The cursor is registered in
 * connection.openStatements by name and closes itself once the connection's transaction count
 * moves past the value recorded at construction. Scrolling and update methods throw.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Besides the JDBC interface it acts as a ColumnVisitor, and the constructor binds it to the
 * metadata so the column objects can reach this result set.
 */
public class ResultSet implements ColumnVisitor, java.sql.ResultSet
{
   /**
    * Holds the output column objects that every getter delegates to; it is set to null by close(),
    * so any use after close must go through checkOpen first.
    */
   protected ResultSetMetaData metaData;
   /**
    * Server-side cursor number, sent with each fetch request and used to build the default cursor
    * name.
    */
   protected int cursorId;
   protected Statement statement;
   protected Connection connection;
   protected InputStream stream;
   protected Reader reader;
   /**
    * Reported by wasNull(); it only changes through setWasNull, and no method in this class resets
    * it between rows.
    */
   protected boolean lastWasNull = false;
   /**
    * Sends the fetch requests and creates the row buffer; its buffer is handed back to the
    * connection's buffer pool in close().
    */
   protected Mimbuf cursorFactory;
   /**
    * Buffer holding the fetched rows, positioned on the current row's record; null before the
    * first fetch and after releaseCursor() or close(), which isRowOutOfRange treats as not
    * positioned on a row.
    */
   protected ColumnValueRow rowFetcher;
   protected SQLWarning warnings = null;
   /**
    * maxRows of 0 or less means no row cap, because next() only limits the batch when maxRows > 0;
    * firstFetch and fetchMode keep their starting values until the first request and are restored
    * by restartCursor().
    */
   protected int fetchSize, maxRows, firstFetch = 1, fetchMode = 33;
   /**
    * Rows are numbered from 1: firstRow is the number of the first row in the buffer,
    * lastRowFetched the number of the last one (-1 before any fetch), and currentRow is 0 while
    * before the first row.
    */
   protected int firstRow = 0, lastRowFetched = -1, currentRow = 0;
   /**
    * -1 while the end of the result is not yet known; set once a fetch reply shows the end has
    * been reached.
    */
   protected int lastRow = -1;
   /**
    * Cleared by close() or when the connection check fails; checkOpen() then rejects further use.
    */
   private boolean open = true;

   /** Transaction number for connection when cursor was opened. */
   private long connectionVersion;

   /** Name of the cursor: the statement's cursor name, or a generated
   name if the statement has none. */
   private String cursorName;

   /** Concurrency mode - CONCUR_* */
   protected int concurrency;

   /**
    * The only constructor.
    */
   ResultSet(Statement statement, Connection connection, int cursorId,
	     ResultSetMetaData metaData, int concurrency, int fetchSize,
	     int maxRows, Mimbuf factory, ColumnValueRow rowFetcher)
      throws SQLException
   {
      // The statement and connection are kept so getters can reach the statement and lock the
      // connection; stream starts empty so closeStreams() has nothing to close on the first read.
      this.statement   = statement;
      this.connection  = connection;
      this.metaData    = metaData;
      this.cursorId    = cursorId;
      this.maxRows     = maxRows;
      this.fetchSize   = fetchSize;
      this.rowFetcher  = rowFetcher;
      this.stream      = null;
      this.cursorFactory = factory;
      
      // Gives the metadata's columns a way back to this result set, for example for reporting
      // warnings and null values.
      metaData.bindVisitor(this);
      this.concurrency = concurrency;
      // Remembers the connection's transaction count so checkOpen() can close this cursor once the
      // count has moved on.
      connectionVersion = connection.txnCount;
      // With no statement cursor name, a name is built from the cursor number, e.g. cursorId 7
      // gives "CURSOR_7".
      if (statement.cursorName == null)
	 cursorName = "CURSOR_" + cursorId;
      else
	 cursorName = statement.cursorName;
      // Registers this result set under its name; close() removes the same key.
      connection.openStatements.put(cursorName, this);
   }
   
   public String toString()
   {
      // Builds a multi-line dump of the cursor position fields and metadata, then appends each
      // output column's own description.
      String out = getClass().getName() + "\n" +
			"Name: " + cursorName + "\n" +
			"Fetch size: " + fetchSize + "\n" +
			"Max rows: " + maxRows + "\n" + 
			"First row fetched: " + firstRow + "\n" +
			"Last row fetched: " + lastRowFetched + "\n" +
			"Current row: " + currentRow + "\n" +
			"Last row: " + lastRow + "\n\n" +
			metaData.toString();
      for (int i = 0; i < metaData.outputColumns.length; i++) {
	    out = out + "\n\n" + metaData.outputColumns[i].toString();
      }
      return out;
   }
   
   // =======================================================================
   // ResultSet methods
   
   public void clearWarnings() throws SQLException
   {
       // Locks on the connection, like the other shared-state methods, so warnings are not cleared
       // while another thread adds to them.
       synchronized (connection) {
	   warnings = null;
       }
   }
   
   public void close() throws SQLException
   {
      // The open flag makes a second close a no-op; the streams, statement results and warnings
      // are cleared before references are dropped, since those steps still use statement and
      // connection.
      synchronized(connection) {
	 if (open)
	 {
	    closeStreams();
	    statement.clearResults();
	    clearWarnings();
	    metaData=null;
	    statement=null;
	    // Returns the fetch buffer to the connection's pool, which is why cursorFactory is only
	    // nulled after this call.
	    connection.bufferPool.release(cursorFactory.buffer);
	    cursorFactory=null;
	    rowFetcher=null;
	    currentRow=0;
	    open=false;
	    connection.openStatements.remove(cursorName);
	 }
      }
   }
   
   /**
    * checkOpen runs before the lookup because metaData is null after close; every label-based
    * getter goes through here before its int overload.
    */
   public int findColumn(String columnLabel) throws SQLException
   {
      checkOpen();
      return metaData.findColumn(columnLabel);
   }
   
   public InputStream getAsciiStream(int columnIndex) throws SQLException
   {
       // Pattern shared by the int-index getters: checkColumn verifies the cursor is open, the
       // index valid and a row current, then closeStreams invalidates any stream from an earlier
       // read before the column reads from the buffer.
       synchronized(connection) {
	checkColumn( columnIndex );
	closeStreams();
	// Column indexes are 1-based as in JDBC, so index 1 reads outputColumns[0].
	stream = metaData.outputColumns[columnIndex-1]
	    .getBinaryStream(statement, rowFetcher);
	return stream;
   }
   }
   
   public InputStream getAsciiStream(String columnLabel) throws SQLException
   {
      return getAsciiStream(findColumn(columnLabel));
   }
   
   /**
    * The scale is passed to the column object, which does the rounding; this class only selects
    * the column.
    */
   public BigDecimal getBigDecimal(int columnIndex, int scale)
      throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1]
	    .getBigDecimalScaled(rowFetcher, scale);
   }
   }

   public BigDecimal getBigDecimal(String columnLabel, int scale)
      throws SQLException
   {
      return getBigDecimal(findColumn(columnLabel), scale);
   }

   public InputStream getBinaryStream(int columnIndex) throws SQLException
   {
       synchronized(connection) {
	checkColumn( columnIndex );
	closeStreams();
	stream = metaData.outputColumns[columnIndex-1]
	    .getCharacterStream(statement, rowFetcher);
	return stream;
   }
   }
   
   public InputStream getBinaryStream(String columnLabel) throws SQLException
   {
      return getBinaryStream(findColumn(columnLabel));
   }
   
   public boolean getBoolean(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getBoolean(rowFetcher);
   }
   }

   public boolean getBoolean(String columnLabel) throws SQLException
   {
      return getBoolean( findColumn( columnLabel ) );
   }

   public byte getByte(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getByte(rowFetcher);
   }
   }

   public byte getByte(String columnLabel) throws SQLException
   {
      return getByte(findColumn(columnLabel));
   }

   public byte[] getBytes(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	    return metaData.outputColumns[columnIndex - 1]
		.getBytes(rowFetcher);
   }
   }

   public byte[] getBytes(String columnLabel) throws SQLException
   {
      return getBytes(findColumn(columnLabel));
   }
   
   /**
    * Never null while the constructor has run, since it always sets a name; the check only guards
    * the field itself.
    */
   public String getCursorName() throws SQLException
   {
      if (cursorName == null) {
	    throw ErrorFactory.createExceptionWithArg( -22046, "cursorName==null" );
      }
      return cursorName;
   }
   
   public Date getDate(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getDate(rowFetcher);
   }
   }
   
   public Date getDate(String columnLabel) throws SQLException
   {
      return getDate(findColumn(columnLabel));
   }
   
   public double getDouble(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getDouble(rowFetcher);
   }
   }
   
   public double getDouble(String columnLabel) throws SQLException
   {
      return getDouble(findColumn(columnLabel));
   }

   public float getFloat(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getFloat(rowFetcher);
   }
   }

   public float getFloat(String columnLabel) throws SQLException
   {
      return getFloat(findColumn(columnLabel));
   }
   
   public int getInt(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getInt(rowFetcher);
   }
   }

   public int getInt(String columnLabel) throws SQLException
   {
      return getInt(findColumn(columnLabel));
   }
   
   public long getLong(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getLong(rowFetcher);
   }
   }
   
   public long getLong(String columnLabel) throws SQLException
   {
      return getLong(findColumn(columnLabel));
   }
   
   public java.sql.ResultSetMetaData getMetaData() throws SQLException
   {
      checkOpen();
      return metaData;
   }
   
   public Object getObject(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn(columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getObject( statement, rowFetcher );
   }
   }
   
   public Object getObject(String columnLabel) throws SQLException
   {
      return getObject(findColumn(columnLabel));
   }
   
   public short getShort(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getShort(rowFetcher);
   }
   }

   public short getShort(String columnLabel) throws SQLException
   {
      return getShort(findColumn(columnLabel));
   }
   
   public String getString(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getString(rowFetcher);
   }
   }

   public String getString(String columnLabel) throws SQLException
   {
      return getString(findColumn(columnLabel));
   }
   
   public Time getTime(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getTime2(rowFetcher);

   }
   }

   public Time getTime(String columnLabel) throws SQLException
   {
      return getTime(findColumn(columnLabel));
   }

   public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	return metaData.outputColumns[columnIndex-1].getTimestamp(rowFetcher);
   }
   }

   public java.sql.Timestamp getTimestamp(String columnLabel)
      throws SQLException
   {
      return getTimestamp(findColumn(columnLabel));
   }

   public InputStream getUnicodeStream(int columnIndex) throws SQLException
   {
       synchronized(connection) {   
	checkColumn( columnIndex );
	closeStreams();
	stream = metaData.outputColumns[columnIndex - 1].getAsciiStream(
	    statement, rowFetcher);
	return stream;
   }
   }

   public InputStream getUnicodeStream(String columnLabel) throws SQLException
   {
      return getUnicodeStream(findColumn(columnLabel));
   }

   public SQLWarning getWarnings() throws SQLException
   {
      synchronized(connection) {
	 return warnings;
      }
   }
   
   /**
    * All work happens under the connection lock so the buffer, the row counters and the warnings
    * stay consistent with concurrent getters.
    */
   public boolean next() throws SQLException
   {
       synchronized (connection) {	
	checkOpen();	
	// Moving to another row invalidates streams and warnings that belong to the previous row.
	closeStreams();
	clearWarnings();
	// Rows count from 1, so the first call moves currentRow from 0 to 1.
	currentRow++;
	// Only applies once the end is known (lastRow >= 0); currentRow is clamped to lastRow + 1 so
	// repeated calls keep isAfterLast() true instead of counting further.
	if (currentRow > lastRow && lastRow >= 0)
	{
	    currentRow = lastRow+1;
	    // Notify statement the result set is no longer active.
	    releaseCursor();
	    return false;
	}
	    // Fetching is needed only when the new row lies past the rows held in the buffer.
	    if ( currentRow > lastRowFetched )
	{
	    // A fetch size of 0 falls back to the largest batch the metadata allows for a bound of
	    // 500000.
	    int rows = fetchSize > 0 ? fetchSize : metaData.maxFetchRows(500000);
	    if ( maxRows > 0 ) {
		// Caps the batch so no row past maxRows is requested, e.g. maxRows 10, currentRow 9 and
		// fetchSize 5 give min(5, 2) = 2 rows; at currentRow 11 the result is 0 and no request is
		// sent.
		rows = Math.min(rows, (maxRows - currentRow) + 1);
	    }
	    // With no rows to request the buffer is left as is, so the check below finds the row
	    // missing and ends the result.
	    if ( rows > 0 )
	    {
		// The buffer must fit both the input record and the output records for the batch, so the
		// larger of the two lengths is used, with the batch again bounded by the metadata's
		// maximum.
		int     colsLen = metaData.inRecordOffset( 1 ),
		rowsLen = metaData.outRecordOffset(Math.min(rows,
			   metaData.maxFetchRows(500000))),
		allocLen = Math.max( colsLen, rowsLen );

		// Allocate buffer if needed.
		if (rowFetcher == null)
		{
		    // Created lazily on the first fetch and again after releaseCursor() set it to null.
		    rowFetcher = cursorFactory.createLongBuffer(allocLen);
		}

		// First fetch resets cursor.
		if (firstFetch > 0)
		{
		    // Only the first request carries the column length with the cursor position parameter;
		    // later requests send the position tag alone.
		    rowFetcher.bindString(1, Protocol.LON_CURPOS + ErrorFactory.start(colsLen));
		}
		else
		{
		    rowFetcher.bindString(1, Protocol.LON_CURPOS);
		}

		// Parameter 3 tells the server how much room the buffer has for the reply.
		rowFetcher.bindString(3, Protocol.LON_CURPOS + ErrorFactory.start(allocLen));
		
		// Set cursor action.
		rowFetcher.setAction(4);

		// Fill buffer with rows.
		fetchRowsFrom(currentRow);
	    }
	}
	
	    // After a fetch, lastRowFetched says whether the reply reached the requested row; if it
	    // did not, the result is exhausted.
	    if ( currentRow <= lastRowFetched )
	{
	    // Points the buffer at the current row's record, e.g. firstRow 1, currentRow 3 and a
	    // record length of 20 give offset 40.
	    rowFetcher.setOffset(4, (currentRow - firstRow) * metaData.outRecordLength);
	    return true;
	}
	
	// Notify statement if end of result set has been reached.
	releaseCursor();
	return false;
   }
   }
   
   
   /**
    * Dropping the buffer makes isRowOutOfRange() true, so later getters fail until a new fetch,
    * and the statement is told it can free what it holds for this cursor.
    */
   protected void releaseCursor() throws SQLException
   {
       rowFetcher=null;
       statement.releaseResources();
   }
   
   /**
    * Reports the flag last set through setWasNull by a column read.
    */
   public boolean wasNull() throws SQLException
   {
       synchronized(connection) {  
	return lastWasNull;
   }
   }

   // Close open streams invalidated by new operations on result set.
   protected void closeStreams() throws SQLException
   {
      // Called before each read and each move; closing errors are swallowed so a stream that
      // failed to close cannot block the next getter.
      try {
	 if (stream != null) {
	     // Streams of this driver's own LOB type are closed through closeStream(); any other
	     // stream uses the standard close().
	     if (stream instanceof LobStream) {
		 ((LobStream)stream).closeStream();
	     } else {
		 stream.close();
	     }
	    stream = null;
	 }
	 if (reader != null) {
	    reader.close();
	    reader = null;
	 }
      }
      catch (IOException e) { }
   }

   /**
    * The cursor is forward-only, so every positioning call other than next() throws.
    */
   @Override
public boolean absolute(int row) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22057, "absolute()" );
   }

   @Override
public void afterLast() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22057, "afterLast()" );
   }

   @Override
public void beforeFirst() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22057, "beforeFirst()" );
   }

   /**
    * The result set is read-only, so each row-editing method throws the same error.
    */
   @Override
public void cancelRowUpdates() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( 
	    -22000, "updatable cursor" );
   }

   @Override
public void deleteRow() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }
   @Override
public boolean first() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22057, "first()" );
   }

   /**
    * Same check-close-delegate steps as the other int-index getters, without taking the connection
    * lock.
    */
   @Override
public Array getArray( int columnIndex ) throws SQLException
   {
      checkColumn( columnIndex );
      closeStreams();
      return metaData.outputColumns[ columnIndex - 1 ].getArray( rowFetcher );
   }

   @Override
public Array getArray( String columnLabel ) throws SQLException
   {
      return getArray( findColumn ( columnLabel ) );
   }

   @Override
public BigDecimal getBigDecimal( int columnIndex ) throws SQLException
   {
      checkColumn( columnIndex );
      closeStreams();
      return metaData.outputColumns[ columnIndex - 1 ].getBigDecimal( rowFetcher );
   }

   @Override
public BigDecimal getBigDecimal( String columnLabel ) throws SQLException
   {
      return getBigDecimal( findColumn ( columnLabel ) );
   }

   /**
    * The LOB object is built by the column from the statement and the buffer.
    */
   @Override
public java.sql.Blob getBlob( int columnIndex ) throws SQLException
   {
      checkColumn( columnIndex );
      closeStreams();
      java.sql.Blob result = metaData.outputColumns[ columnIndex - 1 ].getBlob(statement, rowFetcher);
      // When the connection's lastAutoCommit is 'X', the statement is marked reusable after a LOB
      // is handed out.
      if (connection.lastAutoCommit == 'X') {
	    statement.reusable = true;
      }
      return result;
   }

   @Override
public java.sql.Blob getBlob( String columnLabel ) throws SQLException
   {
      return getBlob( findColumn ( columnLabel ) );
   }

   @Override
public Reader getCharacterStream( int columnIndex ) throws SQLException
   {
      checkColumn( columnIndex );
      closeStreams();
      reader = metaData.outputColumns[ columnIndex - 1 ].getCharacterStreamN( statement,
	    rowFetcher );
      return reader;
   }

   @Override
public Reader getCharacterStream( String columnLabel ) throws SQLException
   {
      return getCharacterStream( findColumn ( columnLabel ) );
   }

   @Override
public java.sql.Clob getClob( int columnIndex ) throws SQLException
   {
      checkColumn( columnIndex );
      closeStreams();
      java.sql.Clob result = metaData.outputColumns[ columnIndex - 1 ].getClob(
	    statement, rowFetcher );
      if (connection.lastAutoCommit == 'X') {
	    statement.reusable = true;
      }
      return result;
   }

   @Override
public java.sql.Clob getClob( String columnLabel ) throws SQLException
   {
      return getClob( findColumn ( columnLabel ) );
   }

   /**
    * Returns the mode given at construction; it does not change the read-only behaviour of this
    * class.
    */
   public int getConcurrency() throws SQLException
   {
      return concurrency;
   }

   @Override
public Date getDate( int columnIndex, Calendar cal ) throws SQLException {
      checkColumn( columnIndex );
      closeStreams();
      return (metaData.outputColumns[ columnIndex - 1 ]).getDateCal( rowFetcher, cal );
   }

   @Override
public Date getDate( String columnLabel, Calendar cal ) throws SQLException
   {
      return getDate( findColumn ( columnLabel ), cal );
   }

   /**
    * Always forward, matching getType() and the check in setFetchDirection().
    */
   public int getFetchDirection() throws SQLException
   {
      return java.sql.ResultSet.FETCH_FORWARD;
   }

   public int getFetchSize() throws SQLException
   {
      return fetchSize;
   }

   /**
    * The map is handed to the column object, which decides how to use it.
    */
   public Object getObject( int columnIndex, Map map ) throws SQLException
   {
      checkColumn( columnIndex );
      closeStreams();
      return metaData.outputColumns[ columnIndex - 1 ].getObjectMap( statement, rowFetcher, map );
   }

   /**
    * The label form throws instead of resolving the label and delegating like the other label
    * overloads.
    */
   public Object getObject( String columnLabel, Map map ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "type maps" );
   }

   public Ref getRef( int columnIndex ) throws SQLException
   {
      checkColumn( columnIndex );
      closeStreams();
      return metaData.outputColumns[ columnIndex - 1 ].getRef( rowFetcher );
   }

   public Ref getRef( String columnLabel ) throws SQLException
   {
      return getRef( findColumn ( columnLabel ) );
   }

   /**
    * Returns the 1-based row number, which is 0 before the first next() and lastRow + 1 once the
    * end has been passed.
    */
   @Override
public int getRow() throws SQLException
   {
      return currentRow;
   }

   public java.sql.Statement getStatement() throws SQLException
   {
      return statement;
   }

   public Time getTime( int columnIndex, Calendar cal ) throws SQLException
   {
      checkColumn( columnIndex );
      closeStreams();
      return metaData.outputColumns[ columnIndex-1 ].getTimeCal(
	    rowFetcher, cal);
   }

   public Time getTime( String columnLabel, Calendar cal ) throws SQLException
   {
      return getTime( findColumn ( columnLabel ), cal );
   }

   public Timestamp getTimestamp( int columnIndex, Calendar cal )
      throws SQLException
   {
      checkColumn( columnIndex );
      closeStreams();
      return metaData.outputColumns[ columnIndex-1 ].getTimestampCal( rowFetcher, cal );
   }

   public Timestamp getTimestamp(String columnLabel, Calendar cal)
      throws SQLException
   {
      return getTimestamp( findColumn ( columnLabel ), cal );
   }

   /**
    * Fixed to forward-only, since every scrolling method throws.
    */
   public int getType() throws SQLException
   {
      return java.sql.ResultSet.TYPE_FORWARD_ONLY;
   }

   public void insertRow() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   /**
    * Needs a known end; e.g. lastRow 5 and currentRow 6, the value next() clamps to, gives true,
    * while lastRow -1 always gives false.
    */
   @Override
public boolean isAfterLast() throws SQLException
   {
      return ( lastRow != -1 && currentRow == lastRow + 1 );
   }
   /**
    * True only before the first successful next(), as currentRow starts at 0.
    */
   @Override
public boolean isBeforeFirst() throws SQLException
   {
      return ( currentRow == 0 );
   }
   @Override
public boolean isFirst() throws SQLException
   {
      return ( currentRow == 1 );
   }
   /**
    * Only true once a fetch has set lastRow, so on the last row of a batch that has not yet
    * revealed the end this still returns false.
    */
   @Override
public boolean isLast() throws SQLException
   {
      return ( lastRow != -1 && currentRow == lastRow );
   }

   @Override
public boolean last() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22057, "last()" );
   }

   @Override
public void moveToCurrentRow() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void moveToInsertRow() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public boolean previous() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22057, "previous()" );
   }

   @Override
public void refreshRow()
   throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, "updatable cursor" );
   }

   @Override
public boolean relative( int rows ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22057, "relative(n)" );
   }

   @Override
public boolean rowDeleted() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }
   @Override
public boolean rowInserted() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }
   @Override
public boolean rowUpdated() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }
   /**
    * Only FETCH_FORWARD passes; any other value throws, matching the forward-only type.
    */
   public void setFetchDirection( int dir ) throws SQLException
   {
      if ( dir != java.sql.ResultSet.FETCH_FORWARD )
      {
	 throw new SQLException(
	 "Fetch direction must be FETCH_FORWARD on a TYPE_FORWARD_ONLY " +
	 "ResultSet", "@@@@@" );
      }
   }
   @Override
public void setFetchSize( int size ) throws SQLException
   {
      // Negative sizes are rejected and zero keeps the current size. A new size applies from the
      // next batch fetch.
      if ( size < 0 ) throw ErrorFactory.createException(
	    -22085);
      if ( size > 0 ) fetchSize = size;
   }

   /**
    * Each int-index update method throws at once; the label overloads call them through
    * findColumn, so an unknown label fails with the lookup error first.
    */
   @Override
public void updateAsciiStream( int columnIndex, InputStream x, int length )
   throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateAsciiStream( String columnLabel, InputStream x, int length )
   throws SQLException
   {
      updateAsciiStream( findColumn ( columnLabel ), x, length );
   }

   @Override
public void updateBigDecimal( int columnIndex, BigDecimal x )
   throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateBigDecimal( String columnLabel, BigDecimal x )
   throws SQLException
   {
      updateBigDecimal( findColumn ( columnLabel ), x );
   }

   @Override
public void updateBinaryStream( int columnIndex, InputStream x, int length )
   throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateBinaryStream( String columnLabel, InputStream x,
	 int length )
   throws SQLException
   {
      updateBinaryStream( findColumn ( columnLabel ), x, length );
   }

   @Override
public void updateBoolean( int columnIndex, boolean x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateBoolean( String columnLabel, boolean x ) throws SQLException
   {
      updateBoolean( findColumn ( columnLabel ), x );
   }

   @Override
public void updateByte( int columnIndex, byte x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateByte( String columnLabel, byte x ) throws SQLException
   {
      updateByte( findColumn ( columnLabel ), x );
   }

   @Override
public void updateBytes( int columnIndex, byte[] x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateBytes( String columnLabel, byte[] x ) throws SQLException
   {
      updateBytes( findColumn ( columnLabel ), x );
   }

   @Override
public void updateCharacterStream( int columnIndex, Reader x, int length )
   throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateCharacterStream( String columnLabel, Reader reader, int length )
   throws SQLException
   {
      updateCharacterStream( findColumn ( columnLabel ), reader, length );
   }

   @Override
public void updateDate( int columnIndex, Date x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateDate( String columnLabel, Date x ) throws SQLException
   {
      updateDate( findColumn ( columnLabel ), x );
   }

   @Override
public void updateDouble( int columnIndex, double x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateDouble( String columnLabel, double x ) throws SQLException
   {
      updateDouble( findColumn ( columnLabel ), x );
   }

   @Override
public void updateFloat( int columnIndex, float x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateFloat( String columnLabel, float x ) throws SQLException
   {
      updateFloat( findColumn ( columnLabel ), x );
   }

   @Override
public void updateInt( int columnIndex, int x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateInt( String columnLabel, int x ) throws SQLException
   {
      updateInt( findColumn ( columnLabel ), x );
   }

   @Override
public void updateLong( int columnIndex, long x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateLong( String columnLabel, long x ) throws SQLException
   {
      updateLong( findColumn ( columnLabel ), x );
   }

   @Override
public void updateNull( int columnIndex ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateNull( String columnLabel ) throws SQLException
   {
      updateNull( findColumn ( columnLabel ) );
   }

   @Override
public void updateObject( int columnIndex, Object x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateObject( int columnIndex, Object x, int scale )
   throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateObject( String columnLabel, Object x ) throws SQLException
   {
      updateObject( findColumn ( columnLabel ), x );
   }

   @Override
public void updateObject( String columnLabel, Object x, int scale )
   throws SQLException
   {
      updateObject( findColumn ( columnLabel ), x, scale );
   }

   @Override
public void updateRow() throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateShort( int columnIndex, short x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateShort( String columnLabel, short x ) throws SQLException
   {
      updateShort( findColumn ( columnLabel ), x );
   }

   @Override
public void updateString( int columnIndex, String x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateString( String columnLabel, String x ) throws SQLException
   {
      updateString( findColumn ( columnLabel ), x );
   }

   @Override
public void updateTime( int columnIndex, Time x ) throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateTime( String columnLabel, Time x ) throws SQLException
   {
      updateTime( findColumn ( columnLabel ), x );
   }

   @Override
public void updateTimestamp( int columnIndex, Timestamp x )
   throws SQLException
   {
      throw ErrorFactory.createExceptionWithArg( -22000, 
	    "updatable cursor" );
   }

   @Override
public void updateTimestamp( String columnLabel, Timestamp x )
   throws SQLException
   {
      updateTimestamp( findColumn ( columnLabel ), x );
   }

   // =======================================================================
   // Package methods

   // Add warnings to the list.
   public void addWarning(SQLWarning warn) {
       // The first warning becomes the head of the chain and later ones are linked through
       // setNextWarning, which adds them to the end of the chain.
       if (warnings == null) {
	 warnings = warn;
      } else {
	 warnings.setNextWarning(warn);
      }
   }

   /** Set if the previous getter returned a NULL value. */
   public void setWasNull(boolean wasNull) {
      // Public so the column objects can record whether the value they just read was NULL.
      lastWasNull = wasNull;
   }

   /**
    * Checks the cursor is open before touching the metadata, which close() nulls.
    */
   void setColumnLabel(int colIndex, String name) throws SQLException {
      checkOpen();
      metaData.setParameterName(colIndex, name);
   }
   
   // =======================================================================
   // Private methods

   private void checkColumn( int colNr ) throws SQLException
   {
      // Order matters: checkOpen first, as metaData is null after close, then the index, then
      // whether a row is current.
      checkOpen();
      metaData.checkColumnIndex( colNr );
      if ( isRowOutOfRange() )
         throw ErrorFactory.createException(
	 -22030);
   }

   /**
    * Same checks as checkColumn without a column index, for callers that only need a current row.
    */
   protected void checkValid() throws SQLException
   {
      checkOpen();
      if ( isRowOutOfRange() )
         throw ErrorFactory.createException(
	 -22030 );
   }

   /**
   * Return true if cursor is not positioned in a row.
   *
   */
   private boolean isRowOutOfRange()
   {
      // True with no buffer, before the first row, or past a known last row; e.g. lastRow 5 and
      // currentRow 6 is out of range, while with lastRow -1 only the first two tests apply.
      return
         rowFetcher == null ||
         currentRow <  1 ||
         currentRow >  lastRow && lastRow != -1;
   }

   private void fetchRowsFrom( int startRow ) throws SQLException
   {
       // The request takes firstFetch and fetchMode, so the first request differs from the later
       // ones.
       Protocol logon = cursorFactory.sendRequest(statement, rowFetcher,
						      firstFetch, cursorId,
						      fetchMode);
      // The first value of the reply decides below whether the end of the result has been reached;
      // the next two are read but not used.
      int     colCount = logon.readInt( 4 );
      logon.readInt( 5 );
      logon.readInt( 6 );
      
      // Later requests use these values until restartCursor() restores the starting ones.
      firstFetch = 0;
      fetchMode = 32;

      firstRow = startRow;
      // The row count comes from parameter 1 of the buffer and the record length, e.g. startRow 1,
      // a parameter of 43 and record length 20 give 1 - 1 + 40 * 4 / 20 = 8.
      lastRowFetched = startRow - 1 +
         ( ( rowFetcher.readParam( 1 ) - 3 ) *
         4 / metaData.outRecordLength );

      // A zero value marks this batch as the last, so the last buffered row becomes the last row
      // of the result.
      if ( colCount == 0 )
         lastRow = lastRowFetched;

   }
   /**
    * Guards every read: a failing connection check marks the cursor closed before the error
    * propagates.
    */
   protected void checkOpen() throws SQLException
   {
       try {
	   connection.checkOpen();
       } catch (SQLException se) {
	   open = false;
	   throw se;
       }

       // A transaction count above the one recorded at construction closes this cursor, and the
       // !open check below then throws.
       if (connectionVersion < connection.txnCount) {
	    close();
       }
       
       if (!open) {
	    throw ErrorFactory.createException(
		    -22044);
       }
       // The statement's sequence must still match the connection's, otherwise the cursor is
       // rejected even while open.
       if (statement.lastSequence != connection.programIdentId)
	 throw ErrorFactory.createException(
	       -22071);
   }
   
   /**
    * Finalize.
    */
   protected void finalize() throws SQLException
   {
      // Closing from finalization returns the buffer and unregisters the cursor if the caller
      // never closed it; close() does nothing when already closed.
      close();
   }

    /**
     * Restart the cursor on the server and refill the buffer from the
     * first row.
     */
    void restartCursor() throws SQLException
    {
	// Only acts while a buffer exists; after releaseCursor() or close() the call does nothing.
	if(rowFetcher != null) {
	    int     colsLen = metaData.inRecordOffset( 1 );

	    // First fetch resets cursor.
	    rowFetcher.bindString(1, Protocol.LON_CURPOS + ErrorFactory.start(colsLen));
	    
	    // Fill buffer with rows.
	    firstFetch = 1;
	    // Restores the first-request values so the next request resets the cursor, as on the very
	    // first fetch.
	    fetchMode = 33;
	    // With currentRow back at 0 and rows refetched from 1, the next call to next() lands on
	    // row 1 inside the new buffer without another request.
	    currentRow = 0;
	    lastRow = -1;
	    fetchRowsFrom(1);
	}
    }
	
}
