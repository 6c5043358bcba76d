/*
 * A forward-only, read-only JDBC result set that pulls rows from the server in blocks into a
 * shared row buffer and decodes column values through the column accessors held in its metadata.
 * next() advances the 1-based rowIndex, calls fetchBlock when rowIndex passes blockEnd, and then
 * points rowData at that row's offset inside the block. Each positioned getter runs checkColumn,
 * invalidates any stream or reader handed out earlier, and decodes the value from rowData. Many
 * methods lock the connection, which also supplies the transaction counter checked against
 * snapshotTime and the pendingBatches map where the cursor name is registered. Scrolling, updating
 * and several newer JDBC features throw instead of acting.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Implements WasNullSetter and WarningHolder through setWasNull and addWarning, which let other
 * driver code record the null flag and warnings for this result set.
 */
public class ResultSet implements WasNullSetter, WarningHolder,
        java.sql.ResultSet {
    /**
     * Set to null by closeWithReason, so code that runs after close must not dereference it
     * without checking open first.
     */
    protected Statement statement;

    /**
     * Identifies the server-side result in fetch requests, forms the generated cursor name
     * "CURSOR_" + id, and is queued for closing by finalize.
     */
    int resultSetId;

    /**
     * Serves as the lock for most accessors and for next(), and is kept after close so that
     * checkOpen can still read txCounter and the open flags.
     */
    protected Connection connection;

    /** Column metadata and column accessors for this ResultSet */
    protected ResultSetMetaData metaData;

    /** 1 until the first fetch has been done, 0 afterwards */
    protected int fetchPhase = 1;

    /** Fetch mode sent with the fetch request, 33 for the first fetch, 32 afterwards */
    protected int fetchMode = 33;

    /** Current stream associated with the ResultSet */
    private InputStream currentStream;

    /**
     * Last reader returned by getCharacterStream, kept so the next column read or row move can
     * invalidate it.
     */
    private Reader currentReader;

    /** True if the last row retrieved was null */
    private boolean wasNull = false;

    /** Buffer that holds the fetched rows */
    protected MimBuf buffer;

    /** Stores the current row of data in a byte array */
    protected ColumnValueCodec rowData;
    /** The size rowData was last allocated with in next() */
    private int rowDataSize;

    /** Link to the first warning in the chain, if any */
    private SQLWarning warning = null;

    /** Number of rows to fetch per request */
    protected int fetchSize;

    /** Maximum number of rows, 0 for no limit */
    protected int maxRows;

    /**
     * Row number of the first row held in the current block; next() subtracts it from rowIndex to
     * find the row's offset in the buffer.
     */
    protected int blockStart = 0;

    /**
     * Row number of the last row held in the current block; the initial -1 makes the first next()
     * call (rowIndex 1) trigger a fetch.
     */
    protected int blockEnd = -1;

    /**
     * 1-based position: 0 before the first next(), then the current row, and lastRow + 1 once the
     * end has been passed.
     */
    protected int rowIndex = 0;

    /**
     * Stays -1 while the total row count is unknown; fetchBlock sets it to blockEnd when the fetch
     * reports code 0.
     */
    protected int lastRow = -1;

    /** is the resultset still open?
     *
     */
    private boolean open = true;

    /** Reason the result set was closed */
    private int closeReasonCode = 0;

    /**
     * txCounter at time we found the cursor declared. (For hold over
     * commit checking).
     */
    private long snapshotTime;

    /**
     * The Server cursor name, may be set by user, or by driver
     */
    private String cursorName;

    /** Name of the cursor type, used in error messages */
    protected String typeName = "forward only";

    /**
     * setType accepts only this current value, so it never changes in the code shown.
     */
    protected int type = TYPE_FORWARD_ONLY;

    /** Error text code used by checkOpen */
    protected int errorCode = 214;

    /**
     * Driver-specific type code outside the JDBC constants; setType treats any unrecognised value
     * as this one.
     */
    public static final int TYPE_BUFFERED_FORWARD_ONLY = -1009;

    /**
     * The only type that checkOpen exempts from being closed when a commit has happened since the
     * cursor was opened.
     */
    public static final int TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY = -1010;

    /**
     * Reason handed to invalidated streams when a different column of the same row is read.
     */
    protected String columnNotRetrievedMessage = "another column was retrieved";

    /**
     * Reason handed to invalidated streams when next() moves off the row.
     */
    private String rowNotRetrievedMessage = "another row was retrieved";

    /**
     * Reason handed to invalidated streams when the result set is closed.
     */
    private String closedMessage = "the result set was closed";

    /**
     * When this is CONCUR_UPDATABLE and the statement has no cursor name, the constructor
     * generates and registers one.
     */
    protected int concurrency; // May have CONCUR_READ_ONLY and CONCUR_UPDATABLE

    /** Constructor for a connected and open ResultSet */
    ResultSet(Statement statement,
              Connection connection,
              int resultSetId,
              ResultSetMetaData metaData,
              int concurrency,
              int fetchSize,
              int maxRows,
              MimBuf buffer,
              ColumnValueCodec rowData) throws SQLException {
        this.statement = statement;
        this.connection = connection;
        this.metaData = metaData;
        this.resultSetId = resultSetId;
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
        this.rowData = rowData;
        currentStream = null;
        this.buffer = buffer;
        // applyTo receives this object only after statement, connection, buffer and rowData have
        // been assigned.
        metaData.applyTo(this);

        this.concurrency = concurrency;
        // Captures the connection's transaction counter; checkOpen later closes the result set
        // once txCounter moves past this value, unless the type or holdability exempts it.
        snapshotTime = connection.txCounter;
        cursorName = statement.cursorName;
        // A cursor name from the statement is registered in pendingBatches right away; with no
        // name, only an updatable result set gets one now, for example "CURSOR_7" for resultSetId
        // 7, and otherwise the name stays null until getCursorName is called.
        if (cursorName == null) {
            if (concurrency == CONCUR_UPDATABLE) {
                cursorName = getCursorName();
            }
        } else
            connection.pendingBatches.put(cursorName, this);
    }

    public void clearWarnings() throws SQLException {
        synchronized (this.connection) {
            warning = null;
        }
    }

    /**
     * Closes the resultSet and releases the statement's resources. The reason code is
     * reported in the exception that is thrown on a closed ResultSet
     * @param reason Integer coded cause of the close
     * @throws SQLException As closeStreams throws
     */
    final void closeWithReason(int reason) throws SQLException {
        // Acts only on the first call, so later closes keep the first reason code. It takes no
        // lock itself; close() holds the connection lock around it.
        if (open) {
            // Streams and readers are invalidated before statement, buffer and rowData are dropped
            // below.
            closeStreams(closedMessage);

            /* Not all rows have been read, or the result has stream columns */
            statement.releaseResources(lastRow == -1 || metaData.hadStreamColumn);
            // clearWarnings locks the connection, which is re-entrant when the caller already
            // holds it.
            clearWarnings();
            // With metaData null, the column getters fail in checkOpen before they reach the
            // column array.
            metaData = null;
            statement = null;
            if (buffer != null) {
                buffer.releaseBuffer();
                buffer = null;
            }
            rowData = null;
            rowIndex = 0;
            open = false;
            // Removes the name so pendingBatches no longer maps it to this closed result set.
            if (cursorName != null)
                connection.pendingBatches.remove(cursorName);
            // checkOpen turns this code into the error text of the -22044 exception thrown on any
            // later use.
            closeReasonCode = reason;
        }
    }

    /**
     * Closes the resultSet and the statement
     * @throws SQLException As closeWithReason throws
     */
    public void close() throws SQLException {
        // Reason 291 marks an explicit close by the caller, as opposed to 292, 294 and 295 set in
        // checkOpen.
        synchronized (connection) {
            closeWithReason(291);
        }
    }

    /**
     * Checks only that the result set is open, not that it is on a row; every name-based getter
     * resolves its column through here before calling the index-based variant.
     */
    public int findColumn(String columnName) throws SQLException {
        checkOpen();
        return metaData.findColumnIndex(columnName);
    }

    /**
     * Positioned getters share one order: checkColumn validates open state, column index and
     * position, closeStreams invalidates any stream from an earlier column, and then the column
     * accessor decodes from rowData. The returned stream is kept so the next read or next() can
     * invalidate it.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            currentStream = metaData.columns[columnIndex - 1].getAsciiStream(
                    statement, rowData);
            return currentStream;
        }
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale)
    throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            // The scale argument is passed to the column's getScaledBigDecimal, unlike
            // getBigDecimal(int), which lets the column choose the scale.
            return metaData.columns[columnIndex - 1].getScaledBigDecimal(rowData, scale);
        }
    }

    public BigDecimal getBigDecimal(String columnName, int scale)
    throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    /**
     * Stores the stream so that a later getter or next() invalidates it through closeStreams.
     */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            currentStream = metaData.columns[columnIndex - 1]
                    .getBinaryStream(statement, rowData);
            return currentStream;
        }
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getBoolean(rowData);
        }
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getByte(rowData);
        }
    }

    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            byte[] bytes = metaData.columns[columnIndex - 1].getBytes(rowData);
            return bytes;
        }
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    /**
     * Generates "CURSOR_" + resultSetId on first use and registers it in pendingBatches under the
     * connection lock; later calls return the same name.
     */
    public String getCursorName() throws SQLException {
        if (cursorName == null) {
            cursorName = "CURSOR_" + resultSetId;
            synchronized (connection) {
                connection.pendingBatches.put(cursorName, this);
            }
        }
        return cursorName;
    }

    public Date getDate(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getDate(rowData);
        }
    }

    public Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    public double getDouble(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getDouble(rowData);
        }
    }

    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    public float getFloat(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getFloat(rowData);
        }
    }

    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    public int getInt(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getInt(rowData);
        }
    }

    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public long getLong(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getLong(rowData);
        }
    }

    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    /**
     * checkOpen throws after close, so callers never receive the metaData reference that
     * closeWithReason set to null.
     */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return metaData;
    }

    public Object getObject(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            // readValue receives the statement as well as the row buffer, whereas the typed
            // getters above pass only rowData.
            return metaData.columns[columnIndex - 1].readValue(statement, rowData);
        }
    }

    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    public short getShort(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getShort(rowData);
        }
    }

    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    public String getString(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getString(rowData);
        }
    }

    /**
     * Fills the caller's array through the column's getChars and returns whatever that call
     * returns, without creating a String.
     */
    public int copyChars(char[] result, int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getChars(rowData, result);
        }
    }

    public int copyChars(char[] result, String columnName) throws SQLException {
        return copyChars(result, findColumn(columnName));
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public Time getTime(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getTime(rowData);
        }
    }

    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            return metaData.columns[columnIndex - 1].getTimestamp(rowData);
        }
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    /**
     * Same pattern as getAsciiStream: the stream is remembered in currentStream so it can be
     * invalidated later.
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            closeStreams(columnNotRetrievedMessage);
            currentStream = metaData.columns[columnIndex - 1]
                    .getUnicodeStream(statement, rowData);
            return currentStream;
        }
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        return getUnicodeStream(findColumn(columnName));
    }

    public SQLWarning getWarnings() throws SQLException {
        synchronized (connection) {
            return warning;
        }
    }

    /**
     * Moves to the next row, fetching a new block from the server when the cursor runs past the
     * one in the buffer, and returns false once no row is left.
     */
    public boolean next() throws SQLException {
        // flush pending closes before taking the connection's lock
        connection.flushCloseQueues();

        synchronized (connection) {
            // May close the result set (after a commit, a closed statement or a lost connection)
            // and throw before the row moves.
            checkOpen();

            // Streams and readers from the previous row are invalidated before rowIndex changes.
            closeStreams(rowNotRetrievedMessage);
            clearWarnings();
            rowIndex++;

            /* Have all the rows already been retrieved ? */
            if (rowIndex > lastRow && lastRow >= 0) {
                // Clamps the position so repeated calls past the end keep rowIndex at lastRow + 1;
                // with lastRow 10, every call after the tenth row leaves rowIndex 11, and
                // isAfterLast stays true.
                rowIndex = lastRow + 1;
                releaseResources();
                return false;
            }

            /* Is there need to fetch new rows ? */
            if (rowIndex > blockEnd) {
                // With a maxRows limit, the request shrinks to the rows still allowed: fetchSize
                // 100, maxRows 250 and rowIndex 201 give min(100, 50) = 50; at rowIndex 251 it
                // gives 0, no fetch is made, and the method returns false below.
                int resSetFetchSize = fetchSize;
                if (maxRows > 0)
                    resSetFetchSize = Math.min(resSetFetchSize, maxRows
                            - rowIndex + 1);

                if (resSetFetchSize > 0) {
                    /* Put the rowlength alignment in the row vector header */
                    int rowLen = metaData.getRowLength(1);

                    // The smaller of the remaining request size and this metadata bound is what
                    // getBufferSize sizes the buffer for.
                    int maxSpace = metaData.getMaxRows(500000);

                    int bufferSize = metaData.getBufferSize(Math.min(
                            resSetFetchSize, maxSpace));
                    // Ensures the buffer can hold at least one row of rowLen.
                    bufferSize = Math.max(rowLen, bufferSize);
                    // The row buffer is reused for later blocks and, once the first fetch is done,
                    // allocated again when a larger block is needed, until releaseResources()
                    // drops it.
                    if (rowData == null || (fetchPhase == 0 && bufferSize > rowDataSize)) {
                        rowData = buffer.newReadRequest(bufferSize);
                        rowDataSize = bufferSize;
                    }

                    // Before the first fetch the header word at 1 also carries ceilDiv4(rowLen) on
                    // top of IntMap.tailLength; later fetches send tailLength alone.
                    if (fetchPhase > 0) { // first fetch not done yet
                        rowData.setInt(1, IntMap.tailLength
                                + DriverUtil.ceilDiv4(rowLen));
                    } else {
                        rowData.setInt(1, IntMap.tailLength);
                    }

                    /* resize the buffer to its full capacity */
                    rowData.setInt(3,IntMap.tailLength + DriverUtil.ceilDiv4(bufferSize));
                    rowData.seekToRow(4);

                    /* Fetch the rows */
                    fetchBlock(rowIndex);
                }
            }
            // The row's byte offset inside the block goes in header position 4; with blockStart
            // 101, rowIndex 103 and rowAlignedLength 40 it is 80.
            if (rowIndex <= blockEnd) {
                rowData
                        .setIntPos(4, (rowIndex - blockStart)
                                * metaData.rowAlignedLength);
                return true;
            }

            // Reached when the new block holds no row or the maxRows limit stopped the fetch;
            // lastRow may still be -1 here, but rowData is now null, so checkColumn rejects the
            // getters.
            releaseResources();
            return false;
        }
    }

    /**
     * Frees the fetch buffer, drops the row buffer and resets the statement while the result set
     * itself stays open; after this, checkColumn throws -22030 because rowData is null.
     */
    protected void releaseResources() throws SQLException {
        if (buffer != null) {
            buffer.releaseBuffer();
            buffer = null;
        }
        rowData = null;
        statement.resetState();
    }

    public boolean wasNull() throws SQLException {
        synchronized (connection) {
            return wasNull;
        }
    }

    /**
     * Closes the stream and reader that may be open and sets them to null.
     * @param message Reason given to driver streams and readers that are invalidated
     * @throws SQLException
     */
    protected final void closeStreams(String message) throws SQLException {
        // Driver streams (LobStream, ColumnInputStream) are invalidated with the given reason
        // instead of closed, and a ColumnReader loses its data and records the reason; other
        // streams and readers are closed. An IOException from close is ignored.
        try {
            if (currentStream != null) {
                if (currentStream instanceof LobStream)
                    ((LobStream)currentStream).invalidate(message);
                else if (currentStream instanceof ColumnInputStream)
                    ((ColumnInputStream)currentStream).invalidate(message);
                else
                    currentStream.close();
                currentStream = null;
            }
            if (currentReader != null) {
                if (currentReader instanceof ColumnReader) {
                    ColumnReader icr = (ColumnReader)currentReader;
                    icr.data = null;
                    icr.closeReason = message;
                } else {
                    currentReader.close();
                }
                currentReader = null;
            }
        } catch (IOException ex) {
        }
    }

    public boolean absolute(int row) throws SQLException {
        // Forward-only: every scroll method throws -22057 with its own method name as the
        // argument.
        throw DriverUtil.createExceptionWithArg(-22057, "absolute()");
    }

    public void afterLast() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22057, "afterLast()");
    }

    public void beforeFirst() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22057, "beforeFirst()");
    }

    public void cancelRowUpdates() throws SQLException {
        // The update methods throw -22000 with the argument "updatable cursor".
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void deleteRow() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public boolean first() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22057, "first()");
    }

    public Array getArray(int columnIndex) throws SQLException {
        // Unlike the getters above, this and the other getters down to getTimestamp(int, Calendar)
        // run without the connection lock; getArray also passes no row buffer to the column.
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        return metaData.columns[columnIndex - 1].getArray();
    }

    public Array getArray(String columnName) throws SQLException {
        return getArray(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        // The column picks the scale here; getBigDecimal(int, int) passes an explicit scale
        // instead.
        return metaData.columns[columnIndex - 1].getBigDecimal(rowData);
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        java.sql.Blob blob = metaData.columns[columnIndex - 1]
                .getBlob(statement, rowData);
        // When connection.lastCommitMode is 88, the statement is flagged with reuseStatementId
        // after the locator is built; getClob applies the same rule.
        if (connection.lastCommitMode == 88) {
            statement.reuseStatementId = true;
        }
        return blob;
    }

    public java.sql.Blob getBlob(String columnName) throws SQLException {
        return getBlob(findColumn(columnName));
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        // Stored in currentReader so the next column read or next() invalidates it.
        currentReader = metaData.columns[columnIndex - 1]
                .getCharacterStream(statement, rowData);
        return currentReader;
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(findColumn(columnName));
    }

    /**
     *
     * @param columnIndex first column is 1, second is 2...
     */
    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        java.sql.Clob clobInfo = metaData.columns[columnIndex - 1].getClob(statement, rowData);
        if (connection.lastCommitMode == 88) {
            statement.reuseStatementId = true;
        }
        return clobInfo;
    }

    public java.sql.Clob getClob(String columnName) throws SQLException {
        return getClob(findColumn(columnName));
    }

    public int getConcurrency() throws SQLException {
        return concurrency;
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        return metaData.columns[columnIndex - 1].getDate(rowData, cal);
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
        return getDate(findColumn(columnName), cal);
    }

    public int getFetchDirection() throws SQLException {
        // Always FETCH_FORWARD, matching setFetchDirection, which rejects every other direction.
        return FETCH_FORWARD;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public Object getObject(int columnIndex, Map map) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        // The type map is passed to the column's getObject together with the statement and row
        // buffer.
        return metaData.columns[columnIndex - 1].getObject(statement, rowData, map);
    }

    public Object getObject(String columnName, Map map) throws SQLException {
        // Does not resolve the name; this variant always throws -22000 "type maps".
        throw DriverUtil.createExceptionWithArg(-22000, "type maps");
    }

    public Ref getRef(int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        return metaData.columns[columnIndex - 1].getRef();
    }

    public Ref getRef(String columnName) throws SQLException {
        return getRef(findColumn(columnName));
    }

    public int getRow() throws SQLException {
        // Returns rowIndex unchanged: 0 before the first next() and lastRow + 1 after the end has
        // been passed.
        return rowIndex;
    }

    public java.sql.Statement getStatement() throws SQLException {
        return statement;
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        return metaData.columns[columnIndex - 1].getTime(rowData, cal);
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        return getTime(findColumn(columnName), cal);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        return metaData.columns[columnIndex - 1].getTimestamp(rowData, cal);
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    public int getType() throws SQLException {
        return type;
    }

    public void insertRow() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public boolean isAfterLast() throws SQLException {
        // True only when the total is known and the cursor sits one past it, for example lastRow
        // 10 and rowIndex 11.
        if (lastRow != -1 && rowIndex == lastRow + 1) {
            return true;
        }
        return false;
    }

    public boolean isBeforeFirst() throws SQLException {
        // True only before the first next(), since next() always increments rowIndex.
        if (rowIndex == 0) {
            return true;
        }
        return false;
    }

    public boolean isFirst() throws SQLException {
        // Checks the position only, so it does not tell whether row 1 actually exists.
        if (rowIndex == 1) {
            return true;
        }
        return false;
    }

    public boolean isLast() throws SQLException {
        // lastRow becomes known when the final block is fetched, so this can report the last row
        // only while the cursor is inside that block.
        if (lastRow != -1 && rowIndex == lastRow) {
            return true;
        }
        return false;
    }

    public boolean last() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22057, "last()");
    }

    public void moveToCurrentRow() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void moveToInsertRow() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public boolean previous() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22057, "previous()");
    }

    public void refreshRow() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public boolean relative(int rows) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22057, "relative(n)");
    }

    public boolean rowDeleted() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public boolean rowInserted() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public boolean rowUpdated() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void setFetchDirection(int direction) throws SQLException {
        // Any direction other than FETCH_FORWARD is rejected with -22100.
        if (direction != FETCH_FORWARD) {
            throw DriverUtil.createException(-22100);
        }
    }

    public void setFetchSize(int fetchSize) throws SQLException {
        // Zero is accepted and keeps the current size; a new size applies from the next block fetch.
        if (fetchSize < 0)
            throw DriverUtil.createException(-22085);
        // With maxRows set, next() may still request fewer rows than this size.
        if (fetchSize > 0)
            this.fetchSize = fetchSize;
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateAsciiStream(String columnName, InputStream x, int length)
    throws SQLException {
        // The name-based update methods resolve the name first, so a closed result set or an
        // unknown name raises that error instead of -22000.
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateBigDecimal(String columnName, BigDecimal x)
    throws SQLException {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateBinaryStream(String columnName, InputStream x, int length)
    throws SQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateBoolean(String columnName, boolean x)
    throws SQLException {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        updateByte(findColumn(columnName), x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        updateBytes(findColumn(columnName), x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateCharacterStream(String columnName, Reader reader,
            int length)
    throws SQLException {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateDate(String columnName, Date x) throws SQLException {
        updateDate(findColumn(columnName), x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        updateDouble(findColumn(columnName), x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        updateFloat(findColumn(columnName), x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateInt(String columnName, int x) throws SQLException {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateLong(String columnName, long x) throws SQLException {
        updateLong(findColumn(columnName), x);
    }

    public void updateNull(int columnIndex) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateNull(String columnName) throws SQLException {
        updateNull(findColumn(columnName));
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateObject(int columnIndex, Object x, int scale)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateObject(String columnName, Object x) throws SQLException {
        updateObject(findColumn(columnName), x);
    }

    public void updateObject(String columnName, Object x, int scale)
    throws SQLException {
        updateObject(findColumn(columnName), x, scale);
    }

    public void updateRow() throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateShort(String columnName, short x) throws SQLException {
        updateShort(findColumn(columnName), x);
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateString(String columnName, String x) throws SQLException {
        updateString(findColumn(columnName), x);
    }

    public void updateTime(int columnIndex, java.sql.Time x)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateTime(String columnName, java.sql.Time x)
    throws SQLException {
        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateTimestamp(String columnName, Timestamp x)
    throws SQLException {
        updateTimestamp(findColumn(columnName), x);
    }

    /** Adds a new warning to the end of the current warning (if any) */
    public void addWarning(SQLWarning warning) {
        // setNextWarning appends to the end of the existing chain, so every warning added stays
        // reachable from the first one.
        if (this.warning == null)
            this.warning = warning;
        else
            this.warning.setNextWarning(warning);
    }

    /** Sets the wasNull variable */
    public void setWasNull(boolean wasNull) {
        // Stores the flag that wasNull() returns.
        this.wasNull = wasNull;
    }

    /**
     * Throws -22030 when there is no current row: before the first next() (rowIndex 0), after
     * releaseResources (rowData null), or past a known end (rowIndex > lastRow).
     */
    private void checkColumn(int columnIndex) throws SQLException {
        checkOpen();
        // The column index is checked before the position, so an out-of-range index is reported
        // even when the cursor is not on a row.
        metaData.checkColumnIndex(columnIndex);

        /* check if application is positioned on a row */
        if (rowData == null || rowIndex <= 0
        /* check if all rows have been retrieved */
        || (rowIndex > lastRow && lastRow != -1))
        throw DriverUtil.createException(-22030);
    }

    /**
     * Checks that the ResultSet is open and positioned on a row.
     */
    protected final void checkPositioned() throws SQLException {
        checkOpen();

        // The same position rule as checkColumn, without any column index check.
        boolean precondition = rowData != null && rowIndex > 0
                && (rowIndex <= lastRow || lastRow == -1);
        if (!precondition)
            throw DriverUtil.createException(-22030);
    }

    /**
     * Fetches a block of rows and sets lastRow when the returned code is 0
     * @throws SQLException If the fetch fails
     */
    protected void fetchBlock(int rowNum) throws SQLException {
        /* Result vector address */
        IntMap buffertail = buffer.fetchLobLocator(statement, rowData, fetchPhase,
                resultSetId, fetchMode);
        // Word 4 of the returned tail is the fetch's return code; 0 means the block reaches the
        // end of the result.
        int sqlCode = buffertail.getInt(4);
        buffertail.getInt(5);
        buffertail.getInt(6);
        // Later fetches use phase 0 and mode 32, which makes next() send the shorter header and
        // lets it allocate a larger buffer.
        fetchPhase = 0;
        fetchMode = 32;
        blockStart = rowNum;
        // The row count comes from header word 1: with word 1 = 103 and rowAlignedLength 40, (103
        // - 3) << 2 = 400 bytes, or 10 rows, so a block starting at row 21 ends at row 30.
        blockEnd = rowNum - 1 + (((rowData.getInt(1) - 3) << 2) / metaData.rowAlignedLength);

        // lastRow is set only here, so the total stays unknown (-1) until the server reports the
        // end.
        if (sqlCode == 0)
            lastRow = blockEnd;
        // Keeps the statement's high-water mark of the largest row number fetched.
        if (statement.largestResultSet < blockEnd)
            statement.largestResultSet = blockEnd;
    }

    /*
     * Checks that the connection, the statement and the ResultSet are still
     * usable, closing the ResultSet when they are not.
     */
    protected final void checkOpen() throws SQLException {
        // A connection that is inactive or closed closes this result set with reason 295 and
        // throws -22042 at once.
        if (!connection.active || !connection.open) {
            closeWithReason(295);
            throw DriverUtil.createException(-22042);
        }

        /* Close the resultset if its statement is no longer open */
        if (statement != null && !statement.open) {
            // A closed statement closes the result set with reason 294; the open check below then
            // throws.
            closeWithReason(294);
        }
        if (snapshotTime < connection.txCounter && //transaction has been committed
                type != TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY //not holdable type resultset
                && (statement == null || statement.resultSetHoldability == CLOSE_CURSORS_AT_COMMIT)
        ) {
            // After a commit (for example snapshotTime 5 and txCounter 6), a result set whose type
            // is not holdable closes with reason 292 when its statement uses
            // CLOSE_CURSORS_AT_COMMIT or is already gone.
            closeWithReason(292);
        }

        if (!open) {
            // The message argument is the text for the stored close reason, or empty when no
            // reason code was set.
            throw DriverUtil.createExceptionWithArg(-22044,
                    closeReasonCode > 0 ? ErrorTextLoader.getErrorText(closeReasonCode) : "");
        }
        // Reached only while open, so statement is non-null; the -22071 message uses the text for
        // errorCode (214 by default).
        if (statement.inProgramIdent)
            throw DriverUtil.createExceptionWithArg(-22071,
                    ErrorTextLoader.getErrorText(errorCode));
    }

    protected void finalize() throws SQLException {
        // An unclosed result set is not closed here; only its id is passed to
        // connection.queueResultClose.
        if (open) {
            if (Trace.finalizeTracing)
                Trace.trace("MIMJDBC ResultSet " + resultSetId
                            + " is finalized");
            connection.queueResultClose(resultSetId);
        }
    }

    /**
     * Fetches again from row 1 with a header word 1 built as on the first fetch, but with the
     * current fetchPhase and fetchMode. rowIndex is left unchanged, and nothing happens when
     * rowData has already been released.
     */
    void refetchFromStart() throws SQLException {
        if (rowData != null) {
            int baseRow = metaData.getRowLength(1);
            rowData.setInt(1, IntMap.tailLength + DriverUtil.ceilDiv4(baseRow));
            fetchBlock(1);
        }
    }

    // -----------------------------------------------------------------
    // JDBC 2.0 API operations
    // -----------------------------------------------------------------

    public URL getURL(int arg0) throws SQLException {
        // DATALINK values are not supported; both getURL variants throw -22000.
        throw DriverUtil.createExceptionWithArg(-22000, "SQL DATALINK type");
    }

    public URL getURL(String arg0) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "SQL DATALINK type");
    }

    public void updateRef(int arg0, Ref arg1) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateRef(String arg0, Ref arg1) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateBlob(int arg0, java.sql.Blob arg1) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateBlob(String arg0, java.sql.Blob arg1) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateClob(int arg0, java.sql.Clob arg1) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateClob(String arg0, java.sql.Clob arg1) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateArray(int arg0, Array arg1) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    public void updateArray(String arg0, Array arg1) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "updatable cursor");
    }

    //-----------------------------------------------------------------
    // JDBC 4.0 API operations
    //-----------------------------------------------------------------

    public boolean isWrapperFor(Class arg0) throws SQLException {
        // Both wrapper methods throw -22000 rather than reporting false or unwrapping.
        throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
    }

    public Object unwrap(Class arg0) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
    }

    public RowId getRowId(int arg0) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "rowid");
    }

    public RowId getRowId(String arg0) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "rowid");
    }

    public void updateRowId(int arg0, RowId arg1) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "rowid");
    }

    public void updateRowId(String arg0, RowId arg1) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "rowid");
    }

    public int getHoldability() throws SQLException {
        // Throws instead of returning a holdability value.
        throw DriverUtil.createExceptionWithArg(-22000, "holdability");
    }

    /**
     * Returns true if the ResultSet is closed
     */
    public boolean isClosed() throws SQLException {
        // Reads only the open flag, so a lost connection or a commit is not reflected until a
        // method that calls checkOpen runs.
        if (!open) {
            return true;
        }
        return false;
    }

    public void updateNString(int columnIndex, String nString) throws SQLException {
        // Delegates to updateString, which throws -22000.
        updateString(columnIndex, nString);
    }

    public void updateNString(String columnLabel, String nString) throws SQLException {
        updateString(columnLabel, nString);
    }

    public void updateNClob(int columnIndex, NClob NClob) throws SQLException {
        updateClob(columnIndex, NClob);
    }

    public void updateNClob(String columnLabel, NClob NClob) throws SQLException {
        updateClob(columnLabel, NClob);
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        // Both getNClob variants throw -22000 with an empty argument.
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "SQLXML datatype");
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "SQLXML datatype");
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "SQLXML datatype");
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "SQLXML datatype");
    }

    public String getNString(int columnIndex) throws SQLException {
        // National character strings are read with the same decoding as getString.
        return getString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return getString(columnLabel);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        // Returns the reader from getCharacterStream, so it is tracked and invalidated the same
        // way.
        return getCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(columnLabel);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length)
    throws SQLException {
        // Resolves to the long-length updateCharacterStream, which throws -22000 with an empty
        // argument.
        updateCharacterStream(columnIndex, x, length);
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length)
    throws SQLException {
        updateCharacterStream(columnLabel, x, length);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateBinaryStream(String columnLabel, InputStream x,
            long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateClob(int columnIndex, Reader reader, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateClob(String columnLabel, Reader reader, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateNClob(int columnIndex, Reader reader, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateNClob(String columnLabel, Reader reader, long length)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateNCharacterStream(int columnIndex, Reader x)
    throws SQLException {
        // Forwards to the length-less updateCharacterStream, which throws -22000.
        updateCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(String columnLabel, Reader reader)
    throws SQLException {
        updateCharacterStream(columnLabel, reader);
    }

    public void updateAsciiStream(int columnIndex, InputStream x)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateBinaryStream(int columnIndex, InputStream x)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateCharacterStream(int columnIndex, Reader x)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateAsciiStream(String columnLabel, InputStream x)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateBinaryStream(String columnLabel, InputStream x)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateCharacterStream(String columnLabel, Reader reader)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateBlob(int columnIndex, InputStream inputStream)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateBlob(String columnLabel, InputStream inputStream)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateClob(String columnLabel, Reader reader)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateNClob(int columnIndex, Reader reader)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    public void updateNClob(String columnLabel, Reader reader)
    throws SQLException {
        throw DriverUtil.createExceptionWithArg(-22000, "");
    }

    /**
     * Tests the column through its wasNull with the row buffer; unlike the getters it does not
     * close an open stream.
     */
    public boolean isNull(int columnIndex) throws SQLException {
        synchronized (connection) {
            checkColumn(columnIndex);
            return metaData.columns[columnIndex - 1].wasNull(rowData);
        }
    }

    // Methods not in the official API


    public int getRowCount() throws SQLException {
        // Returns -1 until the block containing the end has been fetched, then the total row
        // count.
        return lastRow;
    }

    /**
     * Returns the raw buffer for the current row
     * @return raw buffer for the current row
     * @throws SQLException if the resultset is closed or closing a stream is needed
     */
    public byte[] getRawBuf(int columnIndex) throws SQLException {
        // Returns the backing array for the whole row; getRawOffset and getRawSize give the
        // position and length of one column inside it.
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        return ColumnMetaData.getBuffer(rowData);
    }

    /**
     * Returns the offset of the column in the raw buffer for the current row
     * @return offset for ColumnMetaData.getBuffer(rowData)
     * @throws SQLException if the resultset is closed or closing a stream is needed
     */
    public int getRawOffset(int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        // The column computes its absolute offset within the array that getRawBuf returns.
        return metaData.columns[columnIndex - 1].getAbsoluteOffset(rowData);
    }

    /**
     * Returns the size of the column in the raw buffer for the current row
     * @return size for ColumnMetaData.getBuffer(rowData)
     * @throws SQLException if the resultset is closed or closing a stream is needed
     */
    public int getRawSize(int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        closeStreams(columnNotRetrievedMessage);
        return metaData.columns[columnIndex - 1].getLength(rowData);
    }

    /**
     * Sets the cursorType. Any change from the current cursor type
     * is rejected.
     * @param newType the new cursor type
     * @exception SQLException if the object is closed or if
     * <code>newType</code> differs from the current type
     */
    public void setType(int newType) throws SQLException {
        // Returns quietly when newType equals the current type; any other value throws -22103
        // naming both types, for example "forward only" and "scrollable" for
        // TYPE_SCROLL_INSENSITIVE.
        checkOpen();
        if (type == newType) {
            return;
        }

        String to;
        switch (newType) {
            case TYPE_FORWARD_ONLY:
                to = typeName;
                break;
            case TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY:
                to = "holdable buffered forward only";
                break;
            case TYPE_SCROLL_INSENSITIVE: //Not implemented
            case TYPE_SCROLL_SENSITIVE: //Not implemented
                to = "scrollable";
                break;
            default:
                // When assertions are disabled, any unrecognised value is reported as "buffered
                // forward only".
                assert newType == TYPE_BUFFERED_FORWARD_ONLY;
                to = "buffered forward only";
                break;
        }
        throw DriverUtil.createExceptionWithTwoArgs(-22103,
                typeName, to);
    }

    /**
     * Does nothing in this class.
     */
    void releaseResourcesOnReleased() throws SQLException {
    }

    public byte[] getNamingDescriptor() throws SQLException {
        // Returns the statement's response array; getNamingDescriptorOffset gives where the data
        // starts in it.
        return statement.responseMap.data;
    }

    public int getNamingDescriptorOffset() throws SQLException {
        return statement.responseMap.baseOffset;
    }

    public byte[] getRowDescriptor() throws SQLException {
        // Returns the current row buffer's array, which next() reuses for later blocks.
        return rowData.data;
    }

    public int getRowDescriptorOffset() throws SQLException {
        return rowData.baseOffset;
    }

    /**
     * Moves the cursor to the last row of the current block.
     * @return  <code>true</code> if the total row count is known,
     *          <code>false</code> otherwise.
     * @throws SQLException
     */
    public boolean lastInArray() throws SQLException {
        // Jumps to the last row of the buffered block without fetching or checking open; the
        // result is true exactly when lastRow is known, because rowIndex always equals blockEnd
        // after the assignment.
        rowIndex = blockEnd;
        if (lastRow != -1 && rowIndex == blockEnd) {
            return true;
        }
        return false;
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Class.cast passes null through and throws ClassCastException when the value is not of
        // the requested type.
        return type.cast(getObject(columnIndex));
    }

    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
        return type.cast(getObject(columnName));
    }

    /**
     * Called when the connection releases its open result sets; only buffered result sets act.
     */
    void onReleased() throws SQLException {
    }
}
