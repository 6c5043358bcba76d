/*
 * Presents rows fetched from the server in blocks as a forward-only, read-only java.sql.ResultSet.
 * Each block lands in a MimBuf buffer, and a ColumnValue cursor (currentRow) steps through the
 * encoded rows in it. advanceRow moves within a block. When a block is used up and moreRows
 * allows, next() asks fetchBlock for the next one. Every column getter runs checkColumn, then
 * closeStreams, then the column decoder taken from metaData. init builds the object and
 * reopen/markOpen opens it. The set is closed by release, which checkOpen also calls on a commit,
 * a lost connection or an inactive statement. Scrolling and updating methods always throw.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Column readers and other driver code report back through setWasNull and addWarning, which come
 * from the two driver interfaces. Most reads lock the connection object, while release locks this
 * object.
 */
public class ResultSet
    implements com.selnerio.jdbc.WasNullSetter, com.selnerio.jdbc.WarningSink, java.sql.ResultSet {
    /**
     * Column descriptions used by every getter; the columns list is zero-based, so getters
     * subtract one from the JDBC index. release sets it to null.
     */
    protected ResultSetMetaData metaData;
    protected Statement statement;
    /**
     * The most recent stream, reader and LOB handed out; closeStreams ends or notifies each one
     * before another column or row is read.
     */
    private java.io.InputStream stream;
    private Reader reader;
    private com.selnerio.jdbc.VersionGuard lobHolder;
    private boolean wasNull;
    /**
     * Row block borrowed from the connection; it is owned here until releaseBuffer or release
     * hands it back and sets this field to null.
     */
    protected MimBuf buffer;
    /**
     * Cursor over the current block; position is where the current row starts and limit is the
     * last valid start, so position greater than limit means there is no current row; a block's
     * first row is always at position 4.
     */
    protected ColumnValue currentRow;
    /**
     * Set by fetchBlock; isBeforeFirst uses it to fetch the first block on demand.
     */
    protected boolean fetched;
    private java.sql.SQLWarning warning;
    protected int fetchSize;
    protected int maxRows;
    /**
     * firstFetch is 1 and fetchMode 33 only for the first request after init; fetchBlock switches
     * them to 0 and 32 for all later blocks.
     */
    private int firstFetch;
    private int fetchMode;
    /**
     * True while the server reports further blocks; cleared from the fetch reply.
     */
    protected boolean moreRows;
    /**
     * One-based number of the current row across all blocks; 0 before the first next(), and one
     * past the last row once next() has returned false.
     */
    protected int rowIndex;
    /**
     * open is set only by markOpen and cleared only by release; closeReason keeps the code passed
     * to release so checkOpen can describe why the set is closed, and 0 means no reason was
     * recorded.
     */
    private boolean open;
    private int closeReason;
    /**
     * Connection commit count taken at init; checkOpen compares it with the current count to
     * detect a commit since opening.
     */
    private long generation;
    private String cursorName;
    protected String typeName = "forward only";
    protected int type = java.sql.ResultSet.TYPE_FORWARD_ONLY;
    /**
     * Passed to CloseReasons.describe when the statement has been cancelled.
     */
    protected int errorCode = 216;
    /**
     * Bit from the last fetch reply, handed to statement.markRecompile on release.
     */
    private boolean lastRowFlag;
    /**
     * Driver-specific type codes: setType names them, and checkOpen exempts -1010 from the close
     * on commit.
     */
    public static final int TYPE_BUFFERED_FORWARD_ONLY = -1009;
    public static final int TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY = -1010;
    /**
     * Close reasons passed to closeStreams: this one when another column is read, the next when
     * next() moves on, and closedMessage on release.
     */
    protected String columnNotRetrievedMessage = "another column was retrieved";
    protected String rowNotRetrievedMessage = "another row was retrieved";
    private String closedMessage = "the result set was closed";
    private int concurrency;

    /**
     * Stores only the statement; init must then run and markOpen (directly or through reopen) must
     * follow, because open starts false and checkOpen rejects every call until then.
     */
    ResultSet(Statement statement) {
        this.statement = statement;
    }

    /**
     * Binds the set to its metadata and buffer and resets all cursor state to "before first row";
     * fetchSize is stored exactly as passed, without the per-row scaling setFetchSize applies.
     */
    void init(ResultSetMetaData metaData, int concurrency, int fetchSize, int maxRows, MimBuf buffer, ColumnValue layout) throws SQLException {
        this.metaData = metaData;
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
        // The buffer is prepared first so the cursor opened on it starts on a fresh describe area,
        // and currentRow is then that cursor.
        buffer.prepareDescribe();
        this.currentRow = buffer.openDescribeCursor();
        // A supplied layout is copied; without one, the row layout is encoded from the metadata's
        // data columns.
        if (layout != null) {
            this.currentRow.initFrom(layout);
        } else {
            ColumnList.encodeRowLayout(metaData.dataColumns, this.currentRow);
        }

        this.stream = null;
        this.buffer = buffer;
        metaData.attachTo(this);
        this.concurrency = concurrency;
        // Snapshot for the commit check in checkOpen.
        this.generation = this.statement.connection.commitCount;
        this.cursorName = this.statement.cursorName;
        // A statement-level cursor name is registered in the connection cache right away; without
        // one, only concurrency 1008 (CONCUR_UPDATABLE in java.sql.ResultSet) makes getCursorName
        // generate and register a name now.
        if (this.cursorName == null) {
            if (concurrency == 1008) {
                this.cursorName = this.getCursorName();
            }
        } else {
            this.statement.connection.statementCache.put(this.cursorName, this);
        }

        this.lastRowFlag = false;
        this.rowIndex = 0;
        // First-request values for fetchBlock; moreRows starts true so the first next() may fetch
        // even before the server has answered.
        this.fetchMode = 33;
        this.warning = null;
        this.moreRows = true;
        this.fetched = false;
        this.wasNull = false;
        this.firstFetch = 1;
    }

    public void clearWarnings() throws SQLException {
        this.warning = null;
    }

    /**
     * Closes the set once: a second call finds open false and does nothing, so the first reason
     * code is kept. It tells outstanding streams why they end, returns the buffer, informs the
     * statement of lastRowFlag and drops the cursor-name registration.
     */
    final synchronized void release(int reason) throws SQLException {
        if (this.open) {
            // Streams are notified while metaData and the buffer still exist.
            this.closeStreams(this.closedMessage);
            this.clearWarnings();
            this.metaData = null;
            if (this.buffer != null) {
                this.statement.connection.releaseBuffer(this.buffer);
                this.buffer = null;
            }

            // Runs before currentRow is cleared, using the flag from the latest fetch reply.
            this.statement.markRecompile(this.lastRowFlag);
            this.currentRow = null;
            this.rowIndex = 0;
            this.open = false;
            // Removes the name so the connection cache no longer maps it to this closed set.
            if (this.cursorName != null) {
                this.statement.connection.statementCache.remove(this.cursorName);
            }

            this.closeReason = reason;
        }
    }

    public void close() throws SQLException {
        // 306 is the close code that a later checkOpen reports through CloseReasons.describe.
        this.release(306);
    }

    public int findColumn(String columnName) throws SQLException {
        this.checkOpen();
        // Any failure of the lookup itself comes from the metadata; checkOpen runs first so a
        // closed set fails with its close reason.
        return this.metaData.findColumnIndex(columnName);
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        InputStream result;
        // Shared pattern of the typed getters: lock the connection, check that the set is open,
        // the index valid and a row current, end any stream from an earlier column, and then
        // decode the value from currentRow.
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            // JDBC indexes are one-based and the column list zero-based, so column 1 reads entry
            // 0.
            this.stream = this.metaData.columns.getColumn(columnIndex - 1).getAsciiStream(this.statement, this.currentRow);
            // Kept in the field so that the next getter or next() can end it through closeStreams.
            result = this.stream;
        }
        return result;
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        return this.getAsciiStream(this.findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            // The scale is passed through to the column decoder, which applies it to the value.
            result = this.metaData.columns.getColumn(columnIndex - 1).readScaledBigDecimal(this.currentRow, scale);
        }
        return result;
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return this.getBigDecimal(this.findColumn(columnName), scale);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        InputStream result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            this.stream = this.metaData.columns.getColumn(columnIndex - 1).getBinaryStream(this.statement, this.currentRow);
            result = this.stream;
        }
        return result;
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        return this.getBinaryStream(this.findColumn(columnName));
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        boolean result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readBoolean(this.currentRow);
        }
        return result;
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return this.getBoolean(this.findColumn(columnName));
    }

    public byte getByte(int columnIndex) throws SQLException {
        byte result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readByte(this.currentRow);
        }
        return result;
    }

    public byte getByte(String columnName) throws SQLException {
        return this.getByte(this.findColumn(columnName));
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        byte[] result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readBytes(this.currentRow);
        }
        return result;
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return this.getBytes(this.findColumn(columnName));
    }

    /**
     * Builds a name from the statement id on first use, for example id 7 gives "CURSOR_7", and
     * registers it under the connection lock; later calls return the same name.
     */
    public String getCursorName() throws SQLException {
        if (this.cursorName == null) {
            this.cursorName = (new StringBuffer("CURSOR_")).append(this.statement.getStatementId()).toString();
            synchronized(this.statement.connection) {
                this.statement.connection.statementCache.put(this.cursorName, this);
            }
        }

        return this.cursorName;
    }

    public Date getDate(int columnIndex) throws SQLException {
        Date result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readDate(this.currentRow);
        }
        return result;
    }

    public Date getDate(String columnName) throws SQLException {
        return this.getDate(this.findColumn(columnName));
    }

    public double getDouble(int columnIndex) throws SQLException {
        double result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readDouble(this.currentRow);
        }
        return result;
    }

    public double getDouble(String columnName) throws SQLException {
        return this.getDouble(this.findColumn(columnName));
    }

    public float getFloat(int columnIndex) throws SQLException {
        float result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readFloat(this.currentRow);
        }
        return result;
    }

    public float getFloat(String columnName) throws SQLException {
        return this.getFloat(this.findColumn(columnName));
    }

    public int getInt(int columnIndex) throws SQLException {
        int result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readInt(this.currentRow);
        }
        return result;
    }

    public int getInt(String columnName) throws SQLException {
        return this.getInt(this.findColumn(columnName));
    }

    public long getLong(int columnIndex) throws SQLException {
        long result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readLong(this.currentRow);
        }
        return result;
    }

    public long getLong(String columnName) throws SQLException {
        return this.getLong(this.findColumn(columnName));
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        this.checkOpen();
        return this.metaData;
    }

    public Object getObject(int columnIndex) throws SQLException {
        Object result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            // The statement is passed because some column types need it to build their object.
            result = this.metaData.columns.getColumn(columnIndex - 1).readObject(this.statement, this.currentRow);
        }
        return result;
    }

    public Object getObject(String columnName) throws SQLException {
        return this.getObject(this.findColumn(columnName));
    }

    public short getShort(int columnIndex) throws SQLException {
        short result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readShort(this.currentRow);
        }
        return result;
    }

    public short getShort(String columnName) throws SQLException {
        return this.getShort(this.findColumn(columnName));
    }

    public String getString(int columnIndex) throws SQLException {
        String result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readString(this.currentRow);
        }
        return result;
    }

    public int copyChars(char[] target, int columnIndex) throws SQLException {
        int result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            // Decodes the column into the caller's array and returns the count reported by the
            // column reader.
            result = this.metaData.columns.getColumn(columnIndex - 1).copyChars(this.currentRow, target);
        }
        return result;
    }

    public int copyChars(char[] target, String columnName) throws SQLException {
        return this.copyChars(target, this.findColumn(columnName));
    }

    public String getString(String columnName) throws SQLException {
        return this.getString(this.findColumn(columnName));
    }

    public Time getTime(int columnIndex) throws SQLException {
        Time result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readTime(this.currentRow);
        }
        return result;
    }

    public Time getTime(String columnName) throws SQLException {
        return this.getTime(this.findColumn(columnName));
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Timestamp result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            result = this.metaData.columns.getColumn(columnIndex - 1).readTimestamp(this.currentRow);
        }
        return result;
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        return this.getTimestamp(this.findColumn(columnName));
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        InputStream result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            this.closeStreams(this.columnNotRetrievedMessage);
            this.stream = this.metaData.columns.getColumn(columnIndex - 1).getUnicodeStream(this.statement, this.currentRow);
            result = this.stream;
        }
        return result;
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        return this.getUnicodeStream(this.findColumn(columnName));
    }

    public java.sql.SQLWarning getWarnings() throws SQLException {
        return this.warning;
    }

    /**
     * Tells whether the buffer holds a row after the current one without moving the cursor. Before
     * the first row (rowIndex 0), any position not past limit counts. Otherwise the next row's
     * start must be no later than limit: at position 10 with a 12-byte row the next start is 10 +
     * (12+3)/4 = 13, which is valid only if limit is at least 13.
     */
    protected boolean hasBufferedRows() {
        boolean result = false;
        if (this.currentRow != null) {
            int position = this.currentRow.position();
            int limit = this.currentRow.limit();
            // position - 1 < limit is position <= limit, and the second term is the same test
            // applied to the next row's start, matching the test advanceRow applies.
            result = position - 1 < limit && (this.rowIndex == 0 || position - 1 + (ColumnList.getEncodedSize(this.metaData.columns, this.currentRow) + 3) / 4 < limit);
        }

        return result;
    }

    /**
     * Moves currentRow to the next row inside the current block and counts it. It returns false
     * when there is no cursor, when maxRows (when positive) has been reached, or when the block is
     * used up. It never fetches.
     */
    protected final boolean advanceRow() {
        boolean advanced = false;
        if (this.currentRow != null && (this.maxRows <= 0 || this.rowIndex < this.maxRows)) {
            int position = this.currentRow.position();
            int limit = this.currentRow.limit();
            if (position <= limit) {
                // The first row of a block always starts at 4, the same place fetchBlock seeks to.
                int target = 4;
                if (this.rowIndex != 0) {
                    int size = ColumnList.getEncodedSize(this.metaData.columns, this.currentRow);

                    assert limit > position;

                    // The row's encoded byte size is rounded up to whole four-byte units: a
                    // 10-byte row advances the position by (10+3)/4 = 3.
                    target = position + (size + 3) / 4;
                }

                // The seek happens even when target passes limit, which leaves position beyond
                // limit so isRowCurrent reports no current row; with limit 20, position 18 and
                // size 12, target 21 leaves the cursor at 21 and returns false.
                this.currentRow.seek(target);
                advanced = limit >= target;
                if (advanced) {
                    ++this.rowIndex;
                }
            }
        }

        return advanced;
    }

    /**
     * Advances within the block when possible. Otherwise it ends the set (no more server rows or
     * maxRows reached) or fetches the next block. The buffer is released as soon as false is
     * returned.
     */
    public boolean next() throws SQLException {
        synchronized (this.statement.connection) {
            this.checkOpen();
            // Streams from the row being left are told their row is gone before the cursor moves.
            this.closeStreams(this.rowNotRetrievedMessage);
            this.clearWarnings();
            if (!this.advanceRow()) {
                // A positive maxRows stops the set even while the server still has rows.
                if (!this.moreRows || this.maxRows > 0 && this.rowIndex >= this.maxRows) {
                    // Moves the counter past the last row once, as the empty-block path below does.
                    if (this.buffer != null && this.rowIndex > 0) {
                        ++this.rowIndex;
                    }
                    // Releasing the buffer also nulls currentRow, so a repeated next() cannot
                    // advance and the bump above is skipped because buffer is null.
                    this.releaseBuffer();
                    return false;
                }
                // Reuses the same buffer: a fresh cursor is opened on it, and the row layout is
                // refreshed only when the buffer reports that it changed.
                this.buffer.prepareDescribe();
                this.currentRow = this.buffer.openDescribeCursor();
                if (this.buffer.layoutChanged()) {
                    ColumnList.refreshRowLayout(this.metaData.dataColumns, this.currentRow);
                }
                // Positions the cursor at 4, so the fetched block's first row becomes current
                // without calling advanceRow.
                this.fetchBlock(this.currentRow);
                // Counts that first row of the new block.
                ++this.rowIndex;
                // An empty block leaves position past limit; rowIndex was already bumped, which
                // gives the same one-past-last count as the end path above.
                if (this.currentRow.position() > this.currentRow.limit()) {
                    this.releaseBuffer();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns the block to its connection and lets the statement release its server side; the null
     * check makes repeated calls do nothing.
     */
    protected void releaseBuffer() throws SQLException {
        if (this.buffer != null) {
            this.buffer.connection.releaseBuffer(this.buffer);
            this.buffer = null;
            this.currentRow = null;
            this.statement.releaseStatement();
        }

    }

    /**
     * Reports the flag most recently stored through setWasNull, read under the connection lock.
     */
    public boolean wasNull() throws SQLException {
        synchronized(this.statement.connection) {
            return this.wasNull;
        }
    }

    /**
     * Ends whatever earlier reads handed out. Objects that implement CloseListener receive the
     * reason text instead of being closed; plain streams and readers are closed. The LOB is only
     * notified when it implements CloseListener. An IOException stops the remaining steps and is
     * not passed on.
     */
    protected final void closeStreams(String reason) throws SQLException {
        try {
            if (this.stream != null) {
                // The reason string lets a listening stream report why it was invalidated.
                if (this.stream instanceof CloseListener) {
                    ((CloseListener)this.stream).closeReason(reason);
                } else {
                    this.stream.close();
                }
            }

            this.stream = null;
            if (this.reader != null) {
                if (this.reader instanceof CloseListener) {
                    ((CloseListener)this.reader).closeReason(reason);
                } else {
                    this.reader.close();
                }
            }

            this.reader = null;
            // A LOB that does not listen is only forgotten here, not closed.
            if (this.lobHolder != null && this.lobHolder instanceof CloseListener) {
                ((CloseListener)this.lobHolder).closeReason(reason);
            }

            this.lobHolder = null;
        } catch (IOException e) {
            // ignored
        }

    }

    /**
     * Positioning methods other than next() always fail with -22057 and the method's name, since
     * the set only moves forward.
     */
    public boolean absolute(int row) throws SQLException {
        throw SqlErrors.create(-22057, "absolute()");
    }

    public void afterLast() throws SQLException {
        throw SqlErrors.create(-22057, "afterLast()");
    }

    public void beforeFirst() throws SQLException {
        throw SqlErrors.create(-22057, "beforeFirst()");
    }

    /**
     * Every update, insert, delete and row-state method fails with -22000, so the set is read-only
     * whatever concurrency was stored.
     */
    public void cancelRowUpdates() throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void deleteRow() throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public boolean first() throws SQLException {
        throw SqlErrors.create(-22057, "first()");
    }

    public Array getArray(int columnIndex) throws SQLException {
        this.checkColumn(columnIndex);
        this.closeStreams(this.columnNotRetrievedMessage);
        // Array decoding needs no row data here; the column's own getArray is used.
        return this.metaData.columns.getColumn(columnIndex - 1).getArray();
    }

    public Array getArray(String columnName) throws SQLException {
        return this.getArray(this.findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        this.checkColumn(columnIndex);
        this.closeStreams(this.columnNotRetrievedMessage);
        return this.metaData.columns.getColumn(columnIndex - 1).readBigDecimal(this.currentRow);
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return this.getBigDecimal(this.findColumn(columnName));
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        this.checkColumn(columnIndex);
        this.closeStreams(this.columnNotRetrievedMessage);
        com.selnerio.jdbc.AbstractBlob blob = this.metaData.columns.getColumn(columnIndex - 1).getLob(this.statement, this.currentRow);
        // Stored so the next column read or next() passes it the close reason through
        // closeStreams.
        this.lobHolder = blob;
        if (this.statement.connection.sentAutoCommit == 88) {
            this.statement.keepStatement = true;
        }

        return blob;
    }

    public Blob getBlob(String columnName) throws SQLException {
        return this.getBlob(this.findColumn(columnName));
    }

    /**
     * The reader is remembered in the same way the stream getters remember their stream.
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        this.checkColumn(columnIndex);
        this.closeStreams(this.columnNotRetrievedMessage);
        this.reader = this.metaData.columns.getColumn(columnIndex - 1).getCharacterStream(this.statement, this.currentRow);
        return this.reader;
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        return this.getCharacterStream(this.findColumn(columnName));
    }

    public Clob getClob(int columnIndex) throws SQLException {
        this.checkColumn(columnIndex);
        this.closeStreams(this.columnNotRetrievedMessage);
        com.selnerio.jdbc.ClobBase clob = this.metaData.columns.getColumn(columnIndex - 1).getLobValue(this.statement, this.currentRow);
        this.lobHolder = clob;
        if (this.statement.connection.sentAutoCommit == 88) {
            this.statement.keepStatement = true;
        }

        return clob;
    }

    public Clob getClob(String columnName) throws SQLException {
        return this.getClob(this.findColumn(columnName));
    }

    public int getConcurrency() throws SQLException {
        return this.concurrency;
    }

    public Date getDate(int columnIndex, Calendar calendar) throws SQLException {
        this.checkColumn(columnIndex);
        this.closeStreams(this.columnNotRetrievedMessage);
        return this.metaData.columns.getColumn(columnIndex - 1).getDateWithCalendar(this.currentRow, calendar);
    }

    public Date getDate(String columnName, Calendar calendar) throws SQLException {
        return this.getDate(this.findColumn(columnName), calendar);
    }

    /**
     * 1000 is FETCH_FORWARD in java.sql.ResultSet, the only direction offered.
     */
    public int getFetchDirection() throws SQLException {
        return 1000;
    }

    public int getFetchSize() throws SQLException {
        // fetchSize is kept scaled by the summed header lengths of the result columns; with a sum
        // of 40, a stored 400 reports 10 rows. Integer division drops any remainder.
        return this.fetchSize / ColumnList.sumHeaderLengths(this.statement.getResultMetaData().columns);
    }

    public Object getObject(int columnIndex, Map map) throws SQLException {
        this.checkColumn(columnIndex);
        this.closeStreams(this.columnNotRetrievedMessage);
        return this.metaData.columns.getColumn(columnIndex - 1).getObjectWithMap(this.statement, this.currentRow, map);
    }

    public Object getObject(String columnName, Map map) throws SQLException {
        throw SqlErrors.create(-22000, "type maps");
    }

    public Ref getRef(int columnIndex) throws SQLException {
        this.checkColumn(columnIndex);
        this.closeStreams(this.columnNotRetrievedMessage);
        return this.metaData.columns.getColumn(columnIndex - 1).getRef();
    }

    public Ref getRef(String columnName) throws SQLException {
        return this.getRef(this.findColumn(columnName));
    }

    public int getRow() throws SQLException {
        // After next() has returned false the buffer and cursor are gone, so the row number reads
        // 0.
        return this.currentRow != null ? this.rowIndex : 0;
    }

    public java.sql.Statement getStatement() throws SQLException {
        return this.statement;
    }

    public Time getTime(int columnIndex, Calendar calendar) throws SQLException {
        this.checkColumn(columnIndex);
        this.closeStreams(this.columnNotRetrievedMessage);
        return this.metaData.columns.getColumn(columnIndex - 1).getTimeWithCalendar(this.currentRow, calendar);
    }

    public Time getTime(String columnName, Calendar calendar) throws SQLException {
        return this.getTime(this.findColumn(columnName), calendar);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
        this.checkColumn(columnIndex);
        this.closeStreams(this.columnNotRetrievedMessage);
        return this.metaData.columns.getColumn(columnIndex - 1).getTimestampWithCalendar(this.currentRow, calendar);
    }

    public Timestamp getTimestamp(String columnName, Calendar calendar) throws SQLException {
        return this.getTimestamp(this.findColumn(columnName), calendar);
    }

    public int getType() throws SQLException {
        return this.type;
    }

    public void insertRow() throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public boolean isAfterLast() throws SQLException {
        // True only after at least one next() and with no current row, that is, the cursor has
        // moved off the end.
        return this.rowIndex > 0 && !this.isRowCurrent();
    }

    public boolean isBeforeFirst() throws SQLException {
        // Asking this question may trigger the first block fetch, a server round trip, when none
        // has happened yet.
        if (!this.fetched) {
            this.fetchBlock(this.currentRow);
        }

        return this.rowIndex == 0 && this.hasBufferedRows();
    }

    public boolean isFirst() throws SQLException {
        // True only while the first row overall is current, not the first row of later blocks.
        return this.rowIndex == 1 && this.isRowCurrent();
    }

    public boolean isLast() throws SQLException {
        // The last row is one with no further row in the buffer and no further block on the
        // server.
        return this.isRowCurrent() && !this.hasBufferedRows() && !this.moreRows;
    }

    public boolean last() throws SQLException {
        throw SqlErrors.create(-22057, "last()");
    }

    public void moveToCurrentRow() throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void moveToInsertRow() throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public boolean previous() throws SQLException {
        throw SqlErrors.create(-22057, "previous()");
    }

    public void refreshRow() throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public boolean relative(int rows) throws SQLException {
        throw SqlErrors.create(-22057, "relative(n)");
    }

    public boolean rowDeleted() throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public boolean rowInserted() throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public boolean rowUpdated() throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void setFetchDirection(int direction) throws SQLException {
        if (direction != 1000) {
            // Only forward fetching is accepted; any other direction fails with -22100.
            throw SqlErrors.ofCode(-22100);
        }
    }

    public void setFetchSize(int rows) throws SQLException {
        if (rows < 0) {
            throw SqlErrors.ofCode(-22085);
        }
        // A request for 10 rows over columns whose header lengths sum to 40 stores 400; zero is
        // allowed, negative counts fail with -22085.
        this.fetchSize = rows * ColumnList.sumHeaderLengths(this.statement.getResultMetaData().columns);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateAsciiStream(String columnName, java.io.InputStream x, int length) throws SQLException {
        this.updateAsciiStream(this.findColumn(columnName), x, length);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        this.updateBigDecimal(this.findColumn(columnName), x);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateBinaryStream(String columnName, java.io.InputStream x, int length) throws SQLException {
        this.updateBinaryStream(this.findColumn(columnName), x, length);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        this.updateBoolean(this.findColumn(columnName), x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        this.updateByte(this.findColumn(columnName), x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        this.updateBytes(this.findColumn(columnName), x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateCharacterStream(String columnName, Reader x, int length) throws SQLException {
        this.updateCharacterStream(this.findColumn(columnName), x, length);
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateDate(String columnName, Date x) throws SQLException {
        this.updateDate(this.findColumn(columnName), x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        this.updateDouble(this.findColumn(columnName), x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        this.updateFloat(this.findColumn(columnName), x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateInt(String columnName, int x) throws SQLException {
        this.updateInt(this.findColumn(columnName), x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateLong(String columnName, long x) throws SQLException {
        this.updateLong(this.findColumn(columnName), x);
    }

    public void updateNull(int columnIndex) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateNull(String columnName) throws SQLException {
        this.updateNull(this.findColumn(columnName));
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateObject(String columnName, Object x) throws SQLException {
        this.updateObject(this.findColumn(columnName), x);
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException {
        this.updateObject(this.findColumn(columnName), x, scale);
    }

    public void updateRow() throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateShort(String columnName, short x) throws SQLException {
        this.updateShort(this.findColumn(columnName), x);
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateString(String columnName, String x) throws SQLException {
        this.updateString(this.findColumn(columnName), x);
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateTime(String columnName, Time x) throws SQLException {
        this.updateTime(this.findColumn(columnName), x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
        this.updateTimestamp(this.findColumn(columnName), x);
    }

    /**
     * Warnings are chained in arrival order; next() clears the chain before each move.
     */
    public void addWarning(java.sql.SQLWarning newWarning) {
        if (this.warning == null) {
            this.warning = newWarning;
        } else {
            this.warning.setNextWarning(newWarning);
        }

    }

    /**
     * Called through WasNullSetter to record whether the last value read was SQL NULL.
     */
    public void setWasNull(boolean wasNull) {
        this.wasNull = wasNull;
    }

    /**
     * Checks that must all pass before any column is read: the set is open, the index is valid for
     * the metadata, and a row is current; otherwise -22030 is thrown.
     */
    private void checkColumn(int columnIndex) throws SQLException {
        this.checkOpen();
        this.metaData.checkColumnIndex(columnIndex);
        if (!this.isRowCurrent()) {
            throw SqlErrors.ofCode(-22030);
        }
    }

    /**
     * Same as checkColumn without the index check, for callers that read the row as a whole.
     */
    protected final void checkReadable() throws SQLException {
        this.checkOpen();
        if (!this.isRowCurrent()) {
            throw SqlErrors.ofCode(-22030);
        }
    }

    /**
     * A row is current only after a successful move (rowIndex > 0) and while the cursor position
     * is still within the block's limit.
     */
    private boolean isRowCurrent() {
        boolean current = false;
        if (this.currentRow != null && this.rowIndex > 0 && this.currentRow.position() < this.currentRow.limit() + 1) {
            current = true;
        }

        return current;
    }

    /**
     * Requests the next block from the server through the buffer and updates the fetch state from
     * the reply. Integer 4 of the reply decides moreRows and bit 1 of integer 6 decides
     * lastRowFlag. The cursor is then put on the block's first row.
     */
    protected IntMap fetchBlock(ColumnValue row) throws SQLException {
        IntMap reply = this.buffer.fetchRows(this.statement, row, this.firstFetch, this.statement.getStatementId(), this.fetchMode);
        int more = reply.getInt(4);
        // After the first request the first-fetch marker and mode change, so only the first call
        // sends 1 and 33.
        this.firstFetch = 0;
        this.fetchMode = 32;
        this.moreRows = more != 0;
        // Extracts bit 1: a reply value of 6 gives (6 & 2) >> 1 = 1, so true; 5 gives 0, so false.
        this.lastRowFlag = (reply.getInt(6) & 2) >> 1 == 1;
        // Puts the cursor at the fixed start of a block's first row, so callers need not move it.
        row.seek(4);
        this.fetched = true;
        return reply;
    }

    /**
     * Throws unless the set can still be read, closing it first where the state requires. A commit
     * since init closes a cursor whose holdability is 2 (CLOSE_CURSORS_AT_COMMIT) unless its type
     * is -1010. A cancelled statement raises -22071. A lost connection closes with 310 and raises
     * -22042. An inactive statement or closed set raises -22044 with the recorded reason.
     */
    protected final void checkOpen() throws SQLException {
        if (this.statement != null && this.statement.active && this.open) {
            if (this.statement.connection != null && this.statement.connection.open && this.statement.connection.connected) {
                // a commit since this result set was opened closes non-holdable cursors
                if (this.generation < this.statement.connection.commitCount && this.type != -1010
                        && (this.statement == null || this.statement.holdability == 2)) {
                    // 307 is the commit close code reported by the check just below.
                    this.release(307);
                }
                if (!this.open) {
                    // Text comes from the stored close code, or is empty when none was recorded.
                    throw SqlErrors.create(-22044, this.closeReason > 0 ? CloseReasons.describe(this.closeReason) : "");
                }
                if (this.statement.cancelled) {
                    // Cancellation is checked only after the set is known to be open.
                    throw SqlErrors.create(-22071, CloseReasons.describe(this.errorCode));
                }
                return;
            }
            // Released before the throw so buffer and cache entry do not outlive the connection.
            this.release(310);
            throw SqlErrors.ofCode(-22042);
        }
        // Records 309 only when no reason exists yet. release does nothing for a set that is
        // already closed, so after close() the message still describes 306.
        if (this.closeReason == 0) {
            this.release(309);
        }
        throw SqlErrors.create(-22044, this.closeReason > 0 ? CloseReasons.describe(this.closeReason) : "");
    }

    /**
     * When the object is collected while still open, it only logs under tracing and queues its
     * statement id on the connection; it does not call release itself.
     */
    protected void finalize() throws SQLException {
        if (this.open) {
            if (com.selnerio.jdbc.Tracer.traceEnabled) {
                com.selnerio.jdbc.Tracer.logError((new StringBuffer("MIMJDBC ResultSet ")).append(this.statement.getStatementId()).append(" is finalized").toString());
            }

            Connection connection = this.statement.connection;
            int statementId = this.statement.getStatementId();
            // Statement id is pushed so the connection can act on it later.
            connection.completedActions.push(statementId);
        }
    }

    /**
     * Fetches the first block and then opens the set; fetchBlock already seeks to 4, so the cursor
     * sits on the block's first row with rowIndex unchanged.
     */
    void reopen() throws SQLException {
        this.fetchBlock(this.currentRow);
        this.currentRow.seek(4);
        this.markOpen();
    }

    /**
     * Clearing closeReason stops checkOpen from reporting a stale reason from an earlier close.
     */
    protected final void markOpen() throws SQLException {
        this.open = true;
        this.closeReason = 0;
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw SqlErrors.create(-22000, "SQL DATALINK type");
    }

    public URL getURL(String columnName) throws SQLException {
        throw SqlErrors.create(-22000, "SQL DATALINK type");
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateRef(String columnName, Ref x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateBlob(String columnName, Blob x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateClob(String columnName, Clob x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    public void updateArray(String columnName, Array x) throws SQLException {
        throw SqlErrors.create(-22000, "updatable cursor");
    }

    /**
     * Reflects only the open flag; it does not run the commit or connection checks that checkOpen
     * applies.
     */
    public boolean isClosed() throws SQLException {
        return !this.open;
    }

    /**
     * Unlike the typed getters, this does not call closeStreams, so a stream returned for another
     * column stays usable.
     */
    public boolean isNull(int columnIndex) throws SQLException {
        boolean result;
        synchronized (this.statement.connection) {
            this.checkColumn(columnIndex);
            result = this.metaData.columns.getColumn(columnIndex - 1).isNull(this.currentRow);
        }
        return result;
    }

    public boolean isNull(String columnName) throws SQLException {
        return this.isNull(this.findColumn(columnName));
    }

    /**
     * Returns -1 while the server may still send rows. Otherwise the total is rows already passed
     * plus rows left in the current block. For example, three rows read, then a fourth next()
     * returning false, leaves rowIndex 4 with no current row, giving 3.
     */
    public int getRowCount() throws SQLException {
        int count = 0;
        if (!this.moreRows) {
            if (this.rowIndex > 0 && !this.isRowCurrent()) {
                // rowIndex is one past the last row here, so subtract that extra step.
                count = this.rowIndex - 1;
            } else {
                int position = this.currentRow.position();
                int limit = this.currentRow.limit();
                count = this.rowIndex;

                // count the rows still buffered after the current one
                int next = this.rowIndex == 0 ? position : position + (ColumnList.getEncodedSize(this.metaData.columns, this.currentRow) + 3) / 4;
                // Walks the remaining rows: with limit 17 and the current row at 10 with size 16,
                // the next start is 14 (count 3), a size-8 row there leads to 16 (count 4), and a
                // further size-8 row gives 18, past the limit, so the count is 4.
                while(next <= limit) {
                    ++count;
                    this.currentRow.seek(next);
                    next += (ColumnList.getEncodedSize(this.metaData.columns, this.currentRow) + 3) / 4;
                }
                // Moves the cursor back to the current row so the walk has no effect on later
                // reads.
                this.currentRow.seek(position);
            }
        } else {
            count = -1;
        }

        return count;
    }

    /**
     * Accepts only the type already set; any other type fails with -22103. The switch only picks
     * the label for the requested type: 1003 is forward-only and 1004 and 1005 are the two
     * scrollable types in java.sql.ResultSet.
     */
    public void setType(int newType) throws SQLException {
        this.checkOpen();
        if (this.type != newType) {
            String requested;
            switch(newType) {
            case -1010:
                requested = "holdable buffered forward only";
                break;
            case 1003:
                requested = this.typeName;
                break;
            case 1004:
            case 1005:
                requested = "scrollable";
                break;
            default:
                assert newType == -1009;

                requested = "buffered forward only";
                break;
            }

            // The message names both the current type and the requested one.
            throw SqlErrors.create(-22103, this.typeName, requested);
        }
    }

    /**
     * Empty hook in this class.
     */
    void onClose() throws SQLException {
    }

    /**
     * Descriptor bytes and offset come from the statement's result descriptor, not from the
     * current row.
     */
    public byte[] getNamingDescriptor() throws SQLException {
        return this.statement.resultDescriptor.getDescriptor();
    }

    public int getNamingDescriptorOffset() throws SQLException {
        return this.statement.resultDescriptor.offset;
    }

    /**
     * Descriptor of the block under the cursor; it reads currentRow, which release and
     * releaseBuffer set to null.
     */
    public byte[] getRowDescriptor() throws SQLException {
        return this.currentRow.getDescriptor();
    }

    public int getRowDescriptorOffset() throws SQLException {
        return this.currentRow.offset;
    }

}
