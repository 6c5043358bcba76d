package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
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
 *  The public <b>java.sql.ResultSet</b> class.
 *  The ResultSet implements the RowProvider interface.
 */

public class ResultSet implements
        RowProvider,
        java.sql.ResultSet         // The result set interface
{

    // Fields
    // ======

    /** Information or history of rows fetched, columns etc.*/
    protected ResultSetMetaData metaData;
    /** The Selnerio SQL id of this result set.*/
    protected int id;
    /** The statement this result set is from.*/
    protected Statement statement;
    /** The connection this result set belongs to.*/
    protected Connection connection;
    /** The current stream for any column that has been returned as a stream.*/
    private InputStream currentStream;
    /** The current reader for any column that has been returned as a Reader.*/
    private Reader currentReader;
    /** Shows if the last read column was NULL.*/
    private boolean wasNull = false;

    /** The communication buffer we use.*/
    protected MimBuf buffer;
    /** The row cache; allocated from <b>buffer</b>*/
    protected RowBuffer rowBuffer;

    /** SQL warning (linked list).*/
    private SQLWarning warnings = null;

    /** The desired fetch size of the result set.*/
    protected int fetchSize;
    /** The current max row fetch limit.*/
    protected int maxRows;
    /** When 1, the next fetch also requests the row buffer information*/
    protected int initialFetch = 1;
    /** The fetch flags used in all fetch calls (32 or 33).*/
    protected int fetchFlags = 33;
    /** The row number of the first row in the cache.*/
    protected int fetchOffset = 0;
    /** The last row number held in the cache.*/
    protected int lastFetched = -1;
    /** The current row number (0 before the first row).*/
    protected int row = 0;

    /** The last row of the result set, -1 while unknown.*/
    protected int lastRow = -1;
    /** Is this result set open?*/
    private boolean open = true;
    /** The reason code the result set was closed with (0 if none).*/
    private int closeReason = 0;
    /** A stamp of the connection; is monotonically increasing.*/
    private long connectionStamp;
    /** The cursor name associated with this result set.*/
    private String cursorName;

    /** MessageCode, by which JDBC method could close further access to result set*/
    protected int messageCode = 210;
    /** Error text constant (no other column alowed).*/
    protected String anotherColumnMsg = "another column was retrieved";
    /** Error text constant (close-result op).*/
    private String closedMsg = "the result set was closed";

    /** The concurrency of this result set.*/
    private int concurrency;

    // Other Methods
    // =============

    /** When we create a result set with a MetaData block, we let it connect itself to us through here.*/

    ResultSet( Statement stmt, Connection conn, int id, ResultSetMetaData colList, int concurrency,
                int fetchSize, int maxRows, MimBuf buffer,  RowBuffer rowBuffer )
    {
        this.statement = stmt;
        this.connection = conn;
        this.metaData = colList;
        this.id = id;
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
        this.rowBuffer = rowBuffer;
        currentStream = null;
        this.buffer = buffer;
        colList.a( this );
        this.concurrency = concurrency;
        // Snapshot that checkOpen compares against the connection's current value to see whether
        // the connection was activated since this set was opened.
        connectionStamp = conn.a_10;

        // When the statement carries no name, the cursor is named after the id, e.g. id 7 gives
        // "CURSOR_7".
        if ( stmt.a_9 == null )
            cursorName = new StringBuffer().append( "CURSOR_" ).append( this.id ).toString();
        else
            cursorName = stmt.a_9;
        // Registered under its cursor name; closeWith removes the entry with the same key.
        conn.a_12.put( cursorName, this );
    }

    /** SQL warning interface*/
    public void clearWarnings()
    {
        synchronized ( connection ) {
            warnings = null;
        }
    }


    /** Close with a reason code */

    final void closeWith( int code ) throws SQLException
    {
        // The open flag makes repeated closes a no-op, so the first reason code is the one kept.
        if ( open ) {
            closeStreams( closedMsg );
            // statement.c_2() and the hand-back of buffer.a below both need references that are
            // cleared right after them, so they must run first.
            statement.c_2();  // let go of current cursor
            this.clearWarnings();
            metaData = null;
            statement = null;
            connection.a_15.b( buffer.a );
            buffer = null;
            rowBuffer = null;
            row = 0;
            open = false;
            // Undoes the registration made in the constructor, under the same cursor name.
            connection.a_12.remove( cursorName );
            // Read by checkOpen to choose the message for any later call on the closed set.
            closeReason = code;
        }
    }

    /** Close the result set*/

    public void close() throws SQLException
    {
        synchronized ( connection ) {
            // 287 is the user-close reason listed in checkOpen's documentation.
            closeWith( 287 );
        }
    }

    /** Look up the column number of a named column.*/

    public int findColumn( String name ) throws SQLException
    {
        checkOpen();
        return metaData.a( name );
    }


    /** InputStream from column returned as an ASCII Stream*/

    public InputStream getAsciiStream( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            // Column numbers are 1-based, so column 1 is element 0 of metaData.b.
            currentStream = metaData.b[colNum - 1].a_16( statement, rowBuffer );
            return currentStream;
        }
    }

    public InputStream getAsciiStream( String name ) throws SQLException
    {
        return getAsciiStream( findColumn( name ) );
    }


    /** Number, scaled BigDecimal*/

    public BigDecimal getBigDecimal( int colNum, int scale ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_12( rowBuffer, scale );
        }
    }

    public BigDecimal getBigDecimal( String name, int scale ) throws SQLException
    {
        return getBigDecimal( findColumn( name ), scale );
    }


    /** Binary data from column returned as an InputStream.*/

    public InputStream getBinaryStream( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            currentStream = metaData.b[colNum - 1].c( statement, rowBuffer );
            return currentStream;
        }
    }

    public InputStream getBinaryStream( String name ) throws SQLException
    {
        return getBinaryStream( findColumn( name ) );
    }


    /** Get the value of a column as a boolean.*/

    public boolean getBoolean( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_4( rowBuffer );
        }
    }

    public boolean getBoolean( String name ) throws SQLException
    {
        return getBoolean( findColumn( name ) );
    }

    /** Get the value of a column as a byte.*/

    public byte getByte( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return this.metaData.b[colNum - 1].a( rowBuffer );
        }
    }

    public byte getByte( String name ) throws SQLException
    {
        return getByte( findColumn( name ) );
    }


    /** Get the value of a column as binary data, in a byte array.*/

    public byte[] getBytes( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_19( rowBuffer );
        }
    }

    public byte[] getBytes( String name ) throws SQLException
    {
        return getBytes( findColumn( name ) );
    }


    /** Retrieve the cursor name of the result set*/

    public String getCursorName()
    {
        return cursorName;
    }


    /** Return the value of a date column as a <b>java.sql.Date</b>*/

    public Date getDate( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_13( rowBuffer );
        }
    }

    public Date getDate( String name ) throws SQLException
    {
        return getDate( findColumn( name ) );
    }


    /** Retrieve a value as a Java Double*/

    public double getDouble( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_8( rowBuffer );
        }
    }

    public double getDouble( String name ) throws SQLException
    {
        return getDouble( findColumn( name ) );
    }


    /** Retrieve a value as a floating number.*/

    public float getFloat( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_9( rowBuffer );
        }
    }

    public float getFloat( String name ) throws SQLException
    {
        return getFloat( findColumn( name ) );
    }


    /** Retrieve a value as a Java int*/

    public int getInt( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_3( rowBuffer );
        }
    }

    public int getInt( String name ) throws SQLException
    {
        return getInt( findColumn( name ) );
    }


    /** Retrieve a value as a Java long*/

    public long getLong( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_7( rowBuffer );
        }
    }

    public long getLong( String name ) throws SQLException
    {
        return getLong( findColumn( name ) );
    }


    /** The meta data belonging to a result set*/

    public java.sql.ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return metaData;
    }


    /** Retrieve a value as a Java object*/

    public Object getObject( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_6( statement, rowBuffer );
        }
    }

    public Object getObject( String name ) throws SQLException
    {
        return getObject( findColumn( name ) );
    }


    /** Retrieve a value as a short*/

    public short getShort( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_14( rowBuffer );
        }
    }

    public short getShort( String name ) throws SQLException
    {
        return getShort( findColumn( name ) );
    }


    /** Retrieve a value as a String*/

    public String getString( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_15( rowBuffer );
        }
    }

    public String getString( String name ) throws SQLException
    {
        return getString( findColumn( name ) );
    }


    /** Retrieve a value as a Time*/

    public Time getTime( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_17( rowBuffer );
        }
    }

    public Time getTime( String name ) throws SQLException
    {
        return getTime( findColumn( name ) );
    }


    /** Return the value as a timestamp*/

    public Timestamp getTimestamp( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            return metaData.b[colNum - 1].a_18( rowBuffer );
        }
    }

    public Timestamp getTimestamp( String name ) throws SQLException
    {
        return getTimestamp( findColumn( name ) );
    }


    /** The InputStream defined column value is returned as a stream of two byte Unicode characters*/

    public InputStream getUnicodeStream( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            closeStreams( anotherColumnMsg );
            currentStream = metaData.b[colNum - 1].b( statement, rowBuffer );
            return currentStream;
        }
    }

    public InputStream getUnicodeStream( String name ) throws SQLException
    {
        return getUnicodeStream( findColumn( name ) );
    }


    /** Return as a chain of warnings (or null)*/

    public SQLWarning getWarnings()
    {
        synchronized ( connection ) {
            return warnings;
        }
    }


    // Cursor movement
    // ===============

    /**
     *  Move to the next row: read data from the next row into our row cache (rowBuffer).
     *  <p>
     *  Get next from rowBuffer, if no more, release that, and get new block of rows. Release if current is the last.
     */

    public boolean next() throws SQLException
    {
        int id;

        // drop any cancelled cursors

        {
            Connection conn = connection;
            synchronized ( conn ) {
                // Runs before checkOpen, so ids queued on the connection are processed even when
                // this result set is already closed. Each id taken from conn.a_19 is also handed
                // to conn.b_6, so the second loop below handles it as well.
                while ((id = conn.a_19.a()) != 0) {
                    conn.b_6.b(id);
                    // A failing call for one id is ignored so the remaining ids and the row move
                    // still proceed.
                    try {conn.a_8.g(id);
                    } catch (SQLException e2) {};
                }
                // Drains conn.b_6 until it yields 0. finalize() of an open result set hands its id
                // to the same object, so any result set's next() processes it. Errors for a single
                // id are ignored and the loop continues.
                while ((id = conn.b_6.a()) != 0) {
                    try {
                        MimBuf buf = conn.a_8;
                        IntMap map = buf.intMap( 3 );
                        map.setInt( 1, 1 );
                        map.setInt( 2, buf.a_3.a() );
                        map.setInt( 3, id );
                        buf.a_3.a( buf, null, Errors.d( 5 ), 119 );
                        buf.a_3.a( map.getInt( 1 ), null, null );
                    } catch (SQLException e2) {};
                }
            }
        }

        synchronized ( connection ) {
            checkOpen();
            // Streams and readers from the previous row are closed before the row moves, and its
            // warnings are cleared as well.
            closeStreams( anotherColumnMsg );   // drop current values
            clearWarnings();

            row++;

            // Once the end is known, row is pinned at lastRow + 1. Repeated next() calls then keep
            // returning false and isAfterLast() stays true.
            if ( row > lastRow && lastRow >= 0 ) {  // outside set
                row = lastRow + 1;
                release();
                return false;
            }

            // The cache holds rows fetchOffset to lastFetched, and a fetch happens only when row
            // passes its end. lastFetched starts at -1, so the first call always fetches.
            if ( row > lastFetched ) {      // we must fetch more

                int fetch = fetchSize > 0 ? fetchSize : Integer.MAX_VALUE;      // how much to fetch (0: as much as the buffer cap allows)

                if ( maxRows > 0 )                    // consider max rows in result
                    fetch = Math.min( fetch, maxRows - row + 1 );

                if ( fetch > 0 ) {  // fetch some rows

                    int minLength = metaData.b_2;  // minimum length of row buffer
                    // The row count passed to metaData.a_3 is capped at 500000 / metaData.c, e.g.
                    // at most 500 rows when metaData.c is 1000. The resulting length is never
                    // below minLength.
                    int maxLength = Math.max( minLength, metaData.a_3( Math.min( fetch, 500000 / metaData.c ) ) );

                    if ( rowBuffer == null )  // get new area from cache
                        rowBuffer = buffer.a_2( maxLength );

                    // Only the first fetch of a result set adds Errors.c(minLength) to slot 1.
                    // fetchRows clears initialFetch, so later fetches send IntMap.b alone.
                    if ( initialFetch > 0 )  // fetch ids + row buffers
                        rowBuffer.setInt( 1, IntMap.b + Errors.c( minLength ) );
                    else  // repeat fetching, just rows
                        rowBuffer.setInt( 1, IntMap.b );

                    rowBuffer.setInt( 3, IntMap.b + Errors.c( maxLength ) );

                    rowBuffer.a_6( 4 );     // resize to null position block;

                    // fetchRows moves fetchOffset and lastFetched, so the check below decides from
                    // the new block whether this row was delivered.
                    fetchRows( row );  // block starting at the current row
                }
            }
            if ( row <= lastFetched ) {           // maybe we created a new block
                // Position of the current row inside the cached block, counted from fetchOffset.
                // With fetchOffset = 11, row = 13 and metaData.c = 40 the position is 80, and row
                // == fetchOffset gives 0.
                rowBuffer.setIntPos( 4, ( row - fetchOffset ) * metaData.c );  // set "current row pos"
                return true;
            } else {
                // Reached when a fetch delivered nothing for this position or no fetch was
                // allowed. rowBuffer becomes null, so column getters fail from here on.
                release();          // we reached and fetched across the last row (so no more)
                return false;
            }
        }
    }

    /** On no row (or last row), we can turn in the current row buffer, but not in connection.*/

    protected void release()
    {
        // Only the reference is dropped. The communication buffer stays with this result set until
        // closeWith hands buffer.a back.
        rowBuffer = null;
        statement.a_2();
    }


    /** Was the last load column NULL*/

    public boolean wasNull()
    {
        synchronized ( connection ) {
            return wasNull;
        }
    }

    /**
     *  Closes any streams accessed from the previous column.  <p>
     *  Streams from a result are usually retrieved from one column at a time. When a new column is accessed
     *  any reference to a previously accessed stream will be
     *  closed.  Closed on InputStream, Reader and also on lobiostream - if it's still open.
     *  <br>
     *  closeStreams is called from getXXX calls, from next() and when the result set is closed.
     */

    protected final void closeStreams( String msg ) throws SQLException
    {
        // close instring stream

        try {
            // IO errors are swallowed, so a getter, next() or close is never failed by the
            // previous column's stream.
            if ( currentStream != null ) {
                // Lob and column streams receive the reason text msg when closed; other streams
                // and readers get a plain close.
                if (currentStream instanceof LobStream)         // Lob io-streams have their own close
                   ((LobStream)currentStream).a( msg );
                else if (currentStream instanceof ColumnInputStream)
                   ((ColumnInputStream)currentStream).a( msg );
                else
                   currentStream.close();
                currentStream = null;
            }
            if ( currentReader != null ) {
                currentReader.close();
                currentReader = null;
            }
        } catch ( IOException ie ) {} //dont report io errors here..
    }

    // Unimplemented methods, these always throw an exception.

    /** Not implemented in scrollable version: unsupported command*/

    public boolean absolute( int row ) throws SQLException
    {
        throw Errors.a( -22057, "absolute()" );
    }

    /** Not implemented in scrollable version: unsupported command*/

    public void afterLast() throws SQLException
    {
        throw Errors.a( -22057, "afterLast()" );
    }

    /** Not implemented in scrollable version: unsupported command*/

    public void beforeFirst() throws SQLException
    {
        throw Errors.a( -22057, "beforeFirst()" );
    }

    /** Not implemented in updatable version: unsupported command*/

    public void cancelRowUpdates() throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    /** Not implemented in updatable version: unsupported command*/

    public void deleteRow() throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    /** Not implemented in scrollable version: unsupported command*/

    public boolean first() throws SQLException
    {
        throw Errors.a( -22057, "first()" );
    }

    /** Not supported: always throws after the column check*/

    public Array getArray( int column ) throws SQLException
    {
        checkColumn( column );
        closeStreams( anotherColumnMsg );
        throw Errors.a_3( -22006 );
    }

    public Array getArray( String colName ) throws SQLException
    {
        return getArray( findColumn( colName ) );
    }

    /** returns column data as a BigDecimal. */

    public BigDecimal getBigDecimal( int columnIndex ) throws SQLException
    {
        checkColumn( columnIndex );
        closeStreams( anotherColumnMsg );
        return metaData.b[columnIndex - 1].a_10( rowBuffer );
    }

    /** returns column as a BigDecimal*/

    public BigDecimal getBigDecimal( String columnName ) throws SQLException
    {
        return getBigDecimal( findColumn( columnName ) );
    }

    /** returns the value of a Blob.*/

    public java.sql.Blob getBlob( int i ) throws SQLException
    {
        checkColumn( i );
        closeStreams( anotherColumnMsg );
        java.sql.Blob b = metaData.b[i - 1].a_21(statement, rowBuffer );
        if (connection.a_5 == 88)
            statement.a_4 = true;
        return b;
    }

    public java.sql.Blob getBlob( String colName ) throws SQLException
    {
        return getBlob( findColumn( colName ) );
    }

    /** Returns a column as a Reader. */

    public Reader getCharacterStream( int columnIndex ) throws SQLException
    {
        checkColumn( columnIndex );
        closeStreams( anotherColumnMsg );
        currentReader = metaData.b[columnIndex - 1].a_22(statement, rowBuffer );
        return currentReader;
    }

    public Reader getCharacterStream( String columnName ) throws SQLException
    {
        return getCharacterStream( findColumn( columnName ) );
    }

    public java.sql.Clob getClob( int i ) throws SQLException
    {
        checkColumn( i );
        closeStreams( anotherColumnMsg );
        java.sql.Clob clob = metaData.b[i - 1].a(statement, rowBuffer);
        if (connection.a_5 == 88)
            statement.a_4 = true;
        return clob;
    }

    public java.sql.Clob getClob( String colName ) throws SQLException
    {
        return getClob( findColumn( colName ) );
    }


    // parameters to result sets.

    /** Returns the concurrency given when the result set was created.*/

    public int getConcurrency()
    {
        return concurrency;
    }

    /** same as getDate, but using the given calendar*/

    public Date getDate( int columnIndex, Calendar cal ) throws SQLException
    {
        checkColumn( columnIndex );
        closeStreams( anotherColumnMsg );
        return metaData.b[columnIndex - 1].a( rowBuffer, cal );
    }

    /** same as getDate, but using the given calendar*/

    public Date getDate( String columnName, Calendar cal ) throws SQLException
    {
        return getDate( findColumn( columnName ), cal );
    }

    /** Always returns FETCH_FORWARD.*/

    public int getFetchDirection()
    {
        return FETCH_FORWARD;
    }

    /** Returns the fetch size of the result. See also the setter-method.*/

    public int getFetchSize()
    {
        return fetchSize;
    }

    /**
     This method returns a column as an object with respect to the given type map.
     Not implemented and always throws after the column check.
    */

    public Object getObject( int column, Map map ) throws SQLException
    {
        checkColumn( column );
        closeStreams( anotherColumnMsg );
        throw Errors.a_3( -22006 );
    }

    /**
     This method returns a named column as an object with respect to the given type map.
     Not implemented and always throws even if the connection has been closed.
    */

    public Object getObject( String columnName, Map map ) throws SQLException
    {
        throw Errors.a( -22000, "type maps" );
    }

    /** Not implemented, always throws after the column check.*/

    public Ref getRef( int i ) throws SQLException
    {
        checkColumn( i );
        closeStreams( anotherColumnMsg );
        throw Errors.a_3( -22006 );
    }

    /** Not implemented, always throws. */

    public Ref getRef( String colName ) throws SQLException
    {
        // Unknown names fail in findColumn before the unsupported error is reached.
        return getRef( findColumn( colName ) );
    }

    /** Returns the current row number.*/

    public int getRow()
    {
        // 0 before the first row, lastRow + 1 after the end.
        return row;
    }

    /** Retrieves the Statement object used to create this ResultSet object.*/

    public java.sql.Statement getStatement()
    {
        return statement;
    }

    /** same as getTime, but with a calendar argument*/

    public Time getTime( int columnIndex, Calendar cal ) throws SQLException
    {
        checkColumn( columnIndex );
        closeStreams( anotherColumnMsg );
        return metaData.b[columnIndex - 1].a_23( rowBuffer, cal );
    }

    /** same as getTime, but with a calendar argument*/

    public Time getTime( String columnName, Calendar cal ) throws SQLException
    {
        return getTime( findColumn( columnName ), cal );
    }

    /** same as getTimestamp, but with a calendar argument*/

    public Timestamp getTimestamp( int columnIndex, Calendar cal ) throws SQLException
    {
        checkColumn( columnIndex );
        closeStreams( anotherColumnMsg );
        return metaData.b[columnIndex - 1].a_24( rowBuffer, cal );
    }

    /** same as getTimestamp, but with a calendar argument*/

    public Timestamp getTimestamp( String columnName, Calendar cal ) throws SQLException
    {
        return getTimestamp( findColumn( columnName ), cal );
    }

    /** Returns the ResultSet object type.*/

    public int getType()
    {
        return TYPE_FORWARD_ONLY;
    }

    /** Not implemented in updatable version: unsupported command*/

    public void insertRow() throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    /** Is the row number right behind the last.*/

    public boolean isAfterLast()
    {
        // Can only be true after a fetch has set lastRow; while lastRow is -1 this returns false.
        return ( lastRow != -1 && row == lastRow + 1 );
    }

    /** Is the row number right before the first*/

    public boolean isBeforeFirst()
    {
        return ( row == 0 );
    }

    /** Is the row number 1*/

    public boolean isFirst()
    {

        return ( row == 1 );
    }

    /** Is the row the last in this set*/

    public boolean isLast()
    {

        // False even on the final row while lastRow is still unknown.
        return ( lastRow != -1 && row == lastRow );
    }

    /** Not implemented in scrollable version: unsupported command*/

    public boolean last() throws SQLException
    {
        throw Errors.a( -22057, "last()" );
    }

    /** Not implemented in updatable version: unsupported command*/

    public void moveToCurrentRow() throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    /** Not implemented in updatable version: unsupported command*/

    public void moveToInsertRow() throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    /** Not implemented in scrollable version: unsupported command*/

    public boolean previous() throws SQLException
    {
        throw Errors.a( -22057, "previous()" );
    }


    /** Not implemented in updatable version: unsupported command*/

    public void refreshRow() throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }


    /** Not implemented in scrollable version: unsupported command*/

    public boolean relative( int rows ) throws SQLException
    {
        throw Errors.a( -22057, "relative(n)" );
    }

    /** Not implemented in updatable version: unsupported command*/

    public boolean rowDeleted() throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    /** Not implemented in updatable version: unsupported command*/

    public boolean rowInserted() throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    /** Not implemented in updatable version: unsupported command*/

    public boolean rowUpdated() throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void setFetchDirection( int direction ) throws SQLException
    {
        // FETCH_FORWARD is accepted and changes nothing, since the set is forward only.
        if ( direction != FETCH_FORWARD)
            throw new SQLException( "Fetch direction must be FETCH_FORWARD on a TYPE_FORWARD_ONLY ResultSet",
              "@@@@@");
    }

    public void setFetchSize( int cnt ) throws SQLException
    {
        // Zero is accepted. The new size takes effect at the next block fetch, not on rows already
        // cached.
        if (cnt < 0) throw Errors.a_3( -22085 );
        fetchSize = cnt;
    }

    /** Not implemented in updatable version: unsupported command*/

    public void updateAsciiStream( int column, InputStream x, int length ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateAsciiStream( String colName, InputStream x, int length ) throws SQLException
    {
        updateAsciiStream( findColumn( colName ), x, length );
    }

    /** Not implemented in updatable version: unsupported command*/

    public void updateBigDecimal( int column, BigDecimal y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateBigDecimal( String colName, BigDecimal y ) throws SQLException
    {
        updateBigDecimal( findColumn( colName ), y );
    }

    /** Not implemented in updatable version: unsupported command*/

    public void updateBinaryStream( int column, InputStream x, int length ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateBinaryStream( String colName, InputStream x, int length ) throws SQLException
    {
        updateBinaryStream( findColumn( colName ), x, length );
    }

    public void updateBoolean( int column, boolean y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateBoolean( String colName, boolean y ) throws SQLException
    {
        updateBoolean( findColumn( colName ), y );
    }

    public void updateByte( int column, byte y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }


    public void updateByte( String colName, byte y ) throws SQLException
    {
        updateByte( findColumn( colName ), y );
    }


    public void updateBytes( int column, byte[] y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateBytes( String colName, byte[] y ) throws SQLException
    {
        updateBytes( findColumn( colName ), y );
    }


    public void updateCharacterStream( int column, Reader x, int length ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateCharacterStream( String colName, Reader x, int length ) throws SQLException
    {
        updateCharacterStream( findColumn( colName ), x, length );
    }

    public void updateDate( int column, Date y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateDate( String colName, Date y ) throws SQLException
    {
        updateDate( findColumn( colName ), y );
    }

    public void updateDouble( int column, double y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateDouble( String colName, double y ) throws SQLException
    {
        updateDouble( findColumn( colName ), y );
    }

    public void updateFloat( int column, float y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateFloat( String colName, float y ) throws SQLException
    {
        updateFloat( findColumn( colName ), y );
    }

    public void updateInt( int column, int y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateInt( String colName, int y ) throws SQLException
    {
        updateInt( findColumn( colName ), y );
    }

    public void updateLong( int column, long y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateLong( String colName, long y ) throws SQLException
    {
        updateLong( findColumn( colName ), y );
    }

    public void updateNull( int column ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateNull( String colName ) throws SQLException
    {
        updateNull( findColumn( colName ) );
    }

    public void updateObject( int column, Object y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateObject( int column, Object y, int scale ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateObject( String colName, Object y ) throws SQLException
    {
        updateObject( findColumn( colName ), y );
    }

    public void updateObject( String colName, Object y, int scale ) throws SQLException
    {
        updateObject( findColumn( colName ), y, scale );
    }

    public void updateRow() throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateShort( int column, short y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateShort( String colName, short y ) throws SQLException
    {
        updateShort( findColumn( colName ), y );
    }

    public void updateString( int column, String y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateString( String colName, String y ) throws SQLException
    {
        updateString( findColumn( colName ), y );
    }

    public void updateTime( int column, Time y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateTime( String colName, Time y ) throws SQLException
    {
        updateTime( findColumn( colName ), y );
    }

    public void updateTimestamp( int column, Timestamp y ) throws SQLException
    {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateTimestamp( String colName, Timestamp y ) throws SQLException
    {
        updateTimestamp( findColumn( colName ), y );
    }


    // our routines
    // ============

    /** Add a warning to the end of our list*/

    public void addWarning( SQLWarning w ) {
        if (warnings == null) {
            warnings = w;
        } else {
            // setNextWarning appends to the end of the existing chain, so warnings stay in arrival
            // order.
            warnings.setNextWarning(w);
        }
    }

    /** Set the wasNull variable*/

    public void setWasNull( boolean nullValue )
    {
        wasNull = nullValue;
    }

    /**
     * Convenience routine: check for legal column number.  <p>
     * Next to the check of open connection,  We check that the row position is legal: Before-first position and after-last position
     * are always out-of-bounds, i.e. even if the row buffer seems to be valid.  <br>
     * All column-fetching methods call this routine, and for that reason also casues columns in a closed connection to throw exception.
     *
     * @param  colNum  The column number (1 to numCols)
     * @exception  SQLException
     */

    private void checkColumn( int colNum ) throws SQLException
    {
        checkOpen();
        metaData.a( colNum );  // check valid column
        // rowBuffer is null after release(), row is 0 before the first next() and lastRow + 1
        // after the end. All three states reject column access, even if data remains in the cache.
        if (rowBuffer == null || 
            row <= 0 || ( row > lastRow && lastRow != -1 ))  // check column is in the fetch row
            throw Errors.a_3( -22030 );
    }

    /**
     * Convenience routine for row methods: check for a legal row.  <p>
     * Next to the check of open connection
     * we check that the row position now is in the fetched row set: Before-first position and after-last position
     * are always out-of-bounds, i.e. even if the row buffer seems to be valid.
     *
     * @exception  SQLException
     */

    protected final void checkRow() throws SQLException
    {
        checkOpen();
        if (rowBuffer == null || 
            row <= 0 || ( row > lastRow && lastRow != -1 ))  // check column is in the fetch row
            throw Errors.a_3( -22030 );
    }

    /**
     * Sends a fetch for a block of rows starting at the given row number and updates
     * the range of rows held in the row cache. When the server reports that no more
     * rows follow, the last row of the result set becomes known.
     * The row buffer must be prepared by the calling method.
     */

    private void fetchRows( int firstRow )
    {
        IntMap fetchMessage = buffer.a_3( statement, rowBuffer, initialFetch, id, fetchFlags );

        int returnStatus = fetchMessage.getInt( 4 );
        int rowsReturned = fetchMessage.getInt( 5 );
        fetchMessage.getInt( 6 );

        // done first time, don't request the row buffer information again

        initialFetch = 0;
        // After the first fetch the flags drop from 33 to 32, and the row-buffer information is no
        // longer requested.
        fetchFlags = 32;// flags for sending fetch message
        // Row number held at position 0 of the cache; next() subtracts it when positioning.
        fetchOffset = firstRow;
        // Java's minus binds tighter than the shift, so this is (rowBuffer.getInt(1) - 3) * 4
        // divided by metaData.c. For example, with getInt(1) = 103 and metaData.c = 40, 400 / 40 =
        // 10 rows are cached, so firstRow = 11 gives lastFetched = 20.
        lastFetched = firstRow - 1 + ( rowBuffer.getInt( 1 ) - 3 << 2 ) / metaData.c;

        // Only a return status of 0 makes the last row known. Otherwise lastRow stays -1 and the
        // end is found by a later fetch.
        if ( returnStatus == 0 )
            lastRow = lastFetched;

    }

    /**
     *  check if this result set is open.  <br>
     *
     * A result set can be closed with a reason stored in a close reason variable.  <br>
     * Reasons: close by user (287), statement no longer open (290),
     * connection activated since we opened (288), connection closed (291).
     *
     * First check if Connection is open, close with reason 291 if not and throw.
     * Secondly check if the Statement is still open (otherwise close result set with 290).
     * And in the case when we can't keep the cursor over the connection activation, close with 288.
     *
     * @exception  SQLException
     */

    protected final void checkOpen() throws SQLException
    {

        // Checked first because a closed connection ends the result set regardless of the
        // statement. This is the only branch that throws at once; the others only close, and the
        // throw comes from the !open check below.
        if ( !connection.b || !connection.a )   // connection closed
        {
            closeWith( 291 );
            throw Errors.a_3( -22042 );
        }
        else if ( statement != null && !statement.b_3 ) // statement closed
        {
            closeWith( 290 );
        }

        // A conn.a_10 newer than the one taken at construction closes the result set, unless the
        // statement is still present and statement.c differs from CLOSE_CURSORS_AT_COMMIT.
        if ( connectionStamp < connection.a_10 &&  // connection was activated since we opened
             ( statement == null || statement.c == ResultSet.CLOSE_CURSORS_AT_COMMIT )) // unrecoverable
        {
            closeWith( 288 );
        }
        // Must come before the statement.c_2 check, because closeWith sets statement to null and a
        // closed result set has to throw here first. The reason code stored by closeWith selects
        // the message text.
        if ( !open )
            throw Errors.a( -22044, closeReason > 0 ? ErrorText.a_2( closeReason ) : "" );

        // Throws even when the current row lies inside the result set; messageCode chooses the
        // reason text.
        if ( statement.c_2 )  // dont allow even when row is in result set
            throw Errors.a( -22071, ErrorText.a_2(messageCode) );
    }

    /** Release a cursor number if the finalizer runs. Finalizer method is called by garbage collection*/

    protected void finalize()
    {
        // Only a set that was never closed hands its id on. After closeWith the id has already
        // been released through statement.c_2().
        if ( open )
            connection.b_6.a( id );
    }


    /* refreshFetch requests the row buffer information again and fetches from the first row.
     */

    void refreshFetch()
    {
        if ( rowBuffer != null ) {
            rowBuffer.setInt( 1, IntMap.b + Errors.c( metaData.b_2 ) );
            // Refills the cache from row 1, so fetchOffset moves back to 1. Nothing happens once
            // release() has dropped the row buffer.
            fetchRows( 1 );  // new block at first-block start
        }
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw Errors.a( -22000, "SQL DATALINK type");
    }
    public URL getURL(String columnName) throws SQLException {
        throw Errors.a( -22000, "SQL DATALINK type");
    }

        // Updatable result sets (not implemented)
    public void updateRef(int columnIndex, Ref x)
      throws SQLException {
      throw Errors.a( -22000, "updatable cursor" );
    }
    public void updateRef(String columnName, Ref x)
      throws SQLException{
      throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateBlob(int columnIndex, java.sql.Blob x)
        throws SQLException {
        throw Errors.a( -22000, "updatable cursor" );
    }
    public void updateBlob(String columnName, java.sql.Blob x)
        throws SQLException {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateClob(int columnIndex, java.sql.Clob x)
        throws SQLException {
        throw Errors.a( -22000, "updatable cursor" );
    }
    public void updateClob(String columnName, java.sql.Clob x)
        throws SQLException {
        throw Errors.a( -22000, "updatable cursor" );
    }

    /** returns true if column is NULL*/

    public boolean isNull( int colNum ) throws SQLException
    {
        synchronized ( connection ) {
            checkColumn( colNum );
            return metaData.b[colNum - 1].b_5( rowBuffer );
        }
    }

    /**
     * Not implemented on updatable result sets.
     */

    public void updateArray(int columnIndex, Array x)
        throws SQLException {
        throw Errors.a( -22000, "updatable cursor" );
    }

    public void updateArray(String columnName, Array x)
        throws SQLException {
        throw Errors.a( -22000, "updatable cursor" );
    }

}
