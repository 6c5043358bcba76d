/*
 * Provides a forward-only, read-only JDBC result set that pulls rows from the server in batches
 * into a buffer and serves the current row's columns through the column objects held in the
 * metadata (sndstm.outputs). next() advances a 1-based row counter. When the counter passes the
 * buffered window it calls fetchData, and it then points the row's read position at the record for
 * the current row. Each index-based column getter first checks open state, column index and
 * current row, closes any stream handed out earlier, and delegates to outputs[columnIndex-1],
 * mostly while holding the Connection's monitor. The instance registers itself in con.cursors
 * under its cursor name when constructed and removes itself on close. initiateOperations fetches
 * the first batch at row 1 when a row buffer is already present; otherwise next() allocates one on
 * its first fetch.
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

public
class ResultSet implements Accessor, java.sql.ResultSet 
{
    /**
     * Column metadata: it holds the per-column output objects in outputs and the fixed
     * outputRecordLength used to locate each row inside a fetched batch, and it is handed this
     * object as its Accessor.
     */
    protected ResultSetMetaData sndstm;
    protected int stmId;
    protected Statement statement;
    protected Connection con;
    protected InputStream openStream;
    protected Reader openReader;
    protected boolean lastGetWasNull = false;
    /**
     * Buffer that issues the fetch calls and allocates the row area; its byte array is handed back
     * to con.memBuf on close, so it must not be used after that.
     */
    protected MimBuf fetchBuf;
    protected Row row;
    protected SQLWarning warnings = null;
    protected int fetchSize;
    protected int maxRows;
    /**
     * Starting values passed to the first fetch; fetchData replaces them with 0 and 32 after the
     * first batch, and next() tests axfFunc to choose how word 1 of the row descriptor is filled.
     */
    protected int axfFunc   = 1;
    protected int axfAuc    = 33;
    /**
     * 1-based row numbers: firstRownoFetched..lastRownoFetched is the window currently in the
     * buffer. The initial 0..-1 is empty, so the first next() always fetches.
     */
    protected int firstRownoFetched = 0;
    protected int lastRownoFetched = -1;
    /**
     * 0 means before the first row; after the end is reached it rests at lastRowno+1.
     */
    protected int currentRowno = 0;
    /**
     * Stays -1 until a fetch reports no more rows; from then on it holds the number of the final
     * row.
     */
    protected int lastRowno = -1;
    private boolean isOpen = true;
    /**
     * Connection transaction counter captured at construction; checkOpen closes this result set
     * once the connection's counter has moved past it.
     */
    private long txNumber;
    private String cursorName;
    protected int resultSetConcurrency;
    
    /**
     * Captures the statement's fetch settings and the buffers prepared by the caller, then
     * registers itself with the connection. The row argument may be null, in which case next()
     * allocates one from fetchBuf.
     */
    ResultSet(Statement statement, Connection con, int stmId, ResultSetMetaData sndstm,
              int resultSetConcurrency, int fetchSize, int maxRows, MimBuf fetchBuf, Row row)
            throws SQLException {
        this.statement = statement;
        this.con = con;
        this.sndstm = sndstm;
        this.stmId = stmId;
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
        this.row = row;
        this.openStream = null;
        this.fetchBuf = fetchBuf;
        // Makes this object the Accessor of the metadata, so column reads can report through
        // setWasNull and addWarning.
        sndstm.setAccessor(this);

        this.resultSetConcurrency = resultSetConcurrency;
        txNumber = con.txNumber;
        // Without a name set on the statement, a default is built from the statement id; for
        // example, stmId 7 gives "CURSOR_7".
        if (statement.cursorName == null) {
            cursorName = new StringBuffer("CURSOR_").append(this.stmId).toString();
        } else {
            cursorName = statement.cursorName;
        }
        // Registration lets the connection look this result set up by cursor name; close removes
        // the same key.
        con.cursors.put(cursorName, this);
    }
    
    public String toString() {
        // Builds a diagnostic dump of the cursor name, fetch limits and row counters, followed by
        // the metadata and then each output column's own description.
        String s = new StringBuffer(getClass().getName())
                .append("\nName: ").append(cursorName)
                .append("\nFetch size: ").append(fetchSize)
                .append("\nMax rows: ").append(maxRows)
                .append("\nFirst row fetched: ").append(firstRownoFetched)
                .append("\nLast row fetched: ").append(lastRownoFetched)
                .append("\nCurrent row: ").append(currentRowno)
                .append("\nLast row: ").append(lastRowno)
                .append("\n\n").append(sndstm.toString()).toString();
        for (int i = 0; i < sndstm.outputs.length; i++) {
            s = new StringBuffer(s).append("\n\n").append(sndstm.outputs[i].toString()).toString();
        }
        return s;
    }

    public void clearWarnings() throws SQLException {
        synchronized (con) {
            warnings = null;
        }
    }

    /**
     * Runs only once: the isOpen flag makes later calls do nothing. The open stream is closed
     * before the statement is told and before the references are dropped, and the fetch buffer
     * goes back to the connection's pool. Resetting currentRowno to 0 makes isBeforeFirst report
     * true afterwards.
     */
    public void close() throws SQLException {
        synchronized (con) {
            if (isOpen) {
                closeStream();
                statement.rsClosed();
                clearWarnings();
                sndstm = null;
                statement = null;
                con.memBuf.returnBuffer(fetchBuf.buf);
                fetchBuf = null;
                row = null;
                currentRowno = 0;
                isOpen = false;
                con.cursors.remove(cursorName);
            }
        }
    }

    /**
     * Checks only that the result set is open, not the current row, so it works before the first
     * next() call.
     */
    public int findColumn(String columnName) throws SQLException {
        checkOpen();
        return sndstm.findColumn(columnName);
    }

    /**
     * The stream is kept in openStream, so the next getter, next() or close() closes it; only one
     * stream is open at a time.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            openStream = sndstm.outputs[columnIndex-1].getAsciiStream(statement, row);
            return openStream;
        }
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    /**
     * Validates the column and current row under the connection lock, closes any earlier stream,
     * and lets the column object read the value from the current row with the given scale.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale)  throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getBigDecimal(row, scale);
        }
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
       return getBigDecimal(findColumn(columnName), scale);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            openStream = sndstm.outputs[columnIndex-1].getBinaryStream(statement, row);
            return openStream;
        }
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
       return getBinaryStream(findColumn(columnName));
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();        
            return sndstm.outputs[columnIndex-1].getBoolean(row);
        }
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getByte(row);
        }
    }

    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getBytes(row);
        }
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    /**
     * Both constructor branches assign a name, so the exception guards the case where none is
     * held.
     */
    public String getCursorName() throws SQLException {
        if (cursorName == null) {
            throw JDBC.newException(-22046, "cursorName==null");
        }
        return cursorName;
    }

    public Date getDate(int columnIndex) throws SQLException
    {	
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getDate(row);
        }
    }

    public Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    public double getDouble(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getDouble(row);
        }
    }

    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    public float getFloat(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getFloat(row);
        }
    }

    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    public int getInt(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getInt(row);
        }
    }

    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public long getLong(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getLong(row);
        }
    }

    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    /**
     * Returns the same metadata object the column reads use, after an open check; once closed,
     * checkOpen throws instead.
     */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return sndstm;
    }

    public Object getObject(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getObject(statement, row);
        }
    }

    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    public short getShort(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getShort(row);
        }
    }

    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    public String getString(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getString(row);
        }
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public Time getTime(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getTime(row);
        }
    }

    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            return sndstm.outputs[columnIndex-1].getTimestamp(row);
        }
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }
    
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        synchronized (con) {
            checkAccess(columnIndex);
            closeStream();
            openStream = sndstm.outputs[columnIndex - 1].getUnicodeStream(statement, row);
            return openStream;
        }
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException
    {
       return getUnicodeStream(findColumn(columnName));
    }

    /**
     * Returns the chain built by addWarning since the last clearWarnings; next() clears it on
     * every move.
     */
    public SQLWarning getWarnings() throws SQLException {
        synchronized (con) {
            return warnings;
        }
    }

    /**
     * Moves to the next row and returns false at the end. Rows already in the buffer are served by
     * moving the read offset. Past the buffer it fetches a batch whose size is limited by
     * fetchSize, the remaining maxRows and the metadata's output row limit. Any open stream and
     * the warnings are discarded first.
     */
    public boolean next() throws SQLException {
        synchronized (con) {
            checkOpen();
            closeStream();
            clearWarnings();
            currentRowno++;
            // Once the end is known, the counter is pinned at lastRowno+1; with lastRowno 5, a
            // call at row 5 or later leaves it at 6 and returns false, so isAfterLast stays true.
            if (currentRowno > lastRowno && lastRowno >= 0) {
                currentRowno = lastRowno + 1;
                eventEndOfResultSet();
                return false;
            } 
            if (currentRowno > lastRownoFetched) {
                // A fetchSize of 0 means no client limit on the batch.
                int fetchRows = fetchSize > 0 ? fetchSize : Integer.MAX_VALUE;
                if (maxRows > 0) {
                    // Caps the batch at the rows still allowed; with maxRows 100, currentRowno 91
                    // and fetchSize 25 it asks for min(25, 10) = 10 rows, and at row 101 the
                    // result 0 skips the fetch.
                    fetchRows = Math.min(fetchRows, (maxRows - currentRowno + 1));
                }
                if (fetchRows > 0) {
                    int inputSize = sndstm.getTotalInputDataSize(1);
                    int maxOutputRows = sndstm.getOutputRowLimitation(500000);
                    fetchRows = Math.min(fetchRows, maxOutputRows);
                    // The buffer must hold whichever is larger, the request's input data or the
                    // output of fetchRows records.
                    int n = Math.max(inputSize, sndstm.getTotalOutputDataSize(fetchRows));
                    // The row area is allocated once and reused for later batches; it is only null
                    // again after eventEndOfResultSet or close.
                    if (row == null) {
                        row = fetchBuf.DSAXF3_data(n);
                    }
                    // While axfFunc is still positive (the first request), word 1 covers the input
                    // data as well; afterwards only the fixed descriptor size is sent.
                    if (axfFunc > 0) {
                        row.setInt(1, IntMap.descriptorFixedSize + JDBC.nrOfWords(inputSize));
                    } else {
                        row.setInt(1, IntMap.descriptorFixedSize);
                    }
                    // Word 3 tells the server how much output space the descriptor plus n bytes,
                    // counted in words, provides.
                    row.setInt(3, IntMap.descriptorFixedSize + JDBC.nrOfWords(n));
                    row.setIntPos(4);
                    fetchData(currentRowno);
                }
            }
            // A fetch can return fewer rows than requested, so the window is checked again rather
            // than assumed.
            if (currentRowno <= lastRownoFetched) {
                //Set row offset
                row.setIntPos(4, (currentRowno - firstRownoFetched) * sndstm.outputRecordLength);	
                return true;
            } else {
                // Reached when the maxRows cap left nothing to fetch or the fetch returned no row
                // for this number.
                eventEndOfResultSet();
                return false;
            }
        }
    }

    /**
     * Drops the row so isRowInvalid reports true and getters fail, then lets the statement close
     * itself if it is at its end result.
     */
    protected void eventEndOfResultSet() throws SQLException {
        row = null;
        statement.closeSTMIfEndResult();
    }

    /**
     * Reports the flag last set through setWasNull by a column read.
     */
    public boolean wasNull() throws SQLException {
       synchronized (con) {
           return lastGetWasNull;
       }
    }

    /**
     * Closes whichever of the byte stream and the reader is open and clears the fields. LobStream
     * instances are closed through closeUnsynchronized, other streams through close. An
     * IOException is ignored, so a failed close does not fail the getter or next() that called it.
     */
    protected void closeStream() throws SQLException {
        try {
            if (openStream != null) {
                if (openStream instanceof LobStream) {
                    ((LobStream)openStream).closeUnsynchronized();
                } else {
                    openStream.close();
                }
                openStream = null;
            }
            if (openReader != null) {
                openReader.close();
                openReader = null;
            }
        } catch (IOException e) {}
    }

    //SCROLL METHODS - UNSUPPORTED.
    public boolean absolute(int row) throws SQLException {
        // Only forward movement through next() is provided; every positioning call of this kind
        // throws.
        throw JDBC.newException(-22057, "absolute()");
    }

    public void afterLast()  throws SQLException {
        throw JDBC.newException(-22057, "afterLast()");
    }

    public void beforeFirst()  throws SQLException {
        throw JDBC.newException(-22057, "beforeFirst()");
    }

    public void cancelRowUpdates()  throws SQLException {
        // Row updates are not available; all update, insert, delete and refresh calls throw.
        throw JDBC.newException(-22000, "updatable cursor");
    }

    //Updateable methods, unsupported.
    public void deleteRow()  throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public boolean first() throws SQLException {
        throw JDBC.newException(-22057, "first()");
    }

    public Array getArray(int columnIndex) throws SQLException {
        checkAccess(columnIndex);
        closeStream();
        return sndstm.outputs[columnIndex-1].getArray(row);
    }

    public Array getArray(String columnName) throws SQLException {
        return getArray(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        checkAccess(columnIndex);
        closeStream();
        return sndstm.outputs[columnIndex-1].getBigDecimal(row);
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    /**
     * The flag on the statement is set only after the Blob is obtained, so a failing read leaves
     * it unchanged.
     */
    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        checkAccess(columnIndex);
        closeStream();
        java.sql.Blob blob = sndstm.outputs[columnIndex-1].getBlob(statement, row);
        //With autocommit on, the statement is kept open until commit
        if (con.dbAutoCommit == 88) {
            statement.STMclose_pending_until_commit = true;
        }
        return blob;
    }

    public java.sql.Blob getBlob(String columnName) throws SQLException {
        return getBlob(findColumn(columnName));
    }

    /**
     * The reader is kept in openReader so the next getter, next() or close() closes it.
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        checkAccess(columnIndex);
        closeStream();
        openReader = sndstm.outputs[columnIndex-1].getCharacterStream(statement, row);
        return openReader;
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(findColumn(columnName));
    }

    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        checkAccess(columnIndex);
        closeStream();
        java.sql.Clob clob = sndstm.outputs[columnIndex-1].getClob(statement, row);
        //With autocommit on, the statement is kept open until commit
        if (con.dbAutoCommit == 88) {
            statement.STMclose_pending_until_commit = true;
        }
        return clob;
    }

    public java.sql.Clob getClob(String columnName) throws SQLException {
        return getClob(findColumn(columnName));
    }

    public int getConcurrency() throws SQLException {
        // Returns the concurrency value given to the constructor, unchanged.
        return resultSetConcurrency;
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        checkAccess(columnIndex);
        closeStream();
        return sndstm.outputs[columnIndex-1].getDate(row, cal);
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
        return getDate(findColumn(columnName), cal);
    }
    
    public int getFetchDirection() throws SQLException {
        // Fixed to FETCH_FORWARD; setFetchDirection rejects any other value.
        return FETCH_FORWARD;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    /**
     * The type map is passed to the column object together with the statement and the current row.
     */
    public Object getObject(int columnIndex, Map typeMap) throws SQLException {
        checkAccess(columnIndex);
        closeStream();
        return sndstm.outputs[columnIndex-1].getObject(statement, row, typeMap);
    }

    public Object getObject(String columnName, Map typeMap) throws SQLException {
        throw JDBC.newException(-22000, "type maps");
    }

    public Ref getRef(int i) throws SQLException {
        checkAccess(i);
        closeStream();
        return sndstm.outputs[i-1].getRef(row);
    }

    public Ref getRef(String colName) throws SQLException {
        return getRef(findColumn(colName));
    }

    public int getRow() throws SQLException {
        // Returns the raw counter: 0 before the first row, and lastRowno+1 after the end was
        // reached.
        return currentRowno;
    }

    public java.sql.Statement getStatement() throws SQLException {
        return statement;
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
          checkAccess(columnIndex);
          closeStream();
          return sndstm.outputs[columnIndex-1].getTime(row, cal);
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
          return getTime(findColumn(columnName), cal);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        checkAccess(columnIndex);
        closeStream();
        return sndstm.outputs[columnIndex-1].getTimestamp(row, cal);
    }
     
    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
    	return getTimestamp(findColumn(columnName), cal);
    }

    public int getType() throws SQLException {
        return TYPE_FORWARD_ONLY;
    }

    public void insertRow() throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public boolean isAfterLast() throws SQLException {
        // False until a fetch has reported the end; with lastRowno 5 it is true only at row 6.
        return lastRowno!=-1 && currentRowno==lastRowno+1;
    }

    public boolean isBeforeFirst() throws SQLException {
        // Also true after close, which resets the counter to 0.
        return currentRowno==0;
    }

    public boolean isFirst() throws SQLException {
        return currentRowno==1;
    }

    public boolean isLast() throws SQLException {
        // Only known once the final batch has arrived; on the true last row of a batch fetched
        // with more rows pending, it returns false.
        return lastRowno!=-1 && currentRowno==lastRowno;
    }

    public boolean last() throws SQLException {
        throw JDBC.newException(-22057, "last()");
    }

    public void moveToCurrentRow() throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void moveToInsertRow() throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public boolean previous() throws SQLException {
        throw JDBC.newException(-22057, "previous()");
    }

    public void refreshRow() throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public boolean relative(int rows) throws SQLException {
        throw JDBC.newException(-22057, "relative(n)");
    }

    public boolean rowDeleted() throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public boolean rowInserted() throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public boolean rowUpdated() throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void setFetchDirection(int direction) throws SQLException {
        if (direction != FETCH_FORWARD) {
            throw new SQLException("Fetch direction must be FETCH_FORWARD on a TYPE_FORWARD_ONLY ResultSet", "@@@@@");
        }
    }

    /**
     * A new size takes effect at the next batch fetch in next(); rows already buffered are not
     * refetched.
     */
    public void setFetchSize(int rows) throws SQLException {
        // Negative sizes are rejected. Zero keeps the current size.
        if (rows < 0) {
            throw JDBC.newException(-22085);
        }
        if (rows > 0) fetchSize = rows;
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        updateByte(findColumn(columnName), x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        updateBytes(findColumn(columnName), x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateDate(String columnName, Date x) throws SQLException {
        updateDate(findColumn(columnName), x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        updateDouble(findColumn(columnName), x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        updateFloat(findColumn(columnName), x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateInt(String columnName, int x) throws SQLException {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateLong(String columnName, long x) throws SQLException {
        updateLong(findColumn(columnName), x);
    }

    public void updateNull(int columnIndex) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateNull(String columnName) throws SQLException {
        updateNull(findColumn(columnName));
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }
    
    public void updateObject(String columnName, Object x) throws SQLException {
        updateObject(findColumn(columnName), x);
    }
    
    public void updateObject(String columnName, Object x, int scaleOrLength) throws SQLException {
        updateObject(findColumn(columnName), x, scaleOrLength);
    }

    public void updateRow() throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateShort(String columnName, short x) throws SQLException {
        updateShort(findColumn(columnName), x);
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateString(String columnName, String x) throws SQLException {
        updateString(findColumn(columnName), x);
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateTime(String columnName, Time x) throws SQLException {
        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw JDBC.newException(-22000, "updatable cursor");
    }

    public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
        updateTimestamp(findColumn(columnName), x);
    }
    
    //Accessor interface
    public void addWarning(SQLWarning warning) {
        // The first warning becomes the head of the chain, and later ones are appended through the
        // head's setNextWarning.
        if (warnings == null) {
            warnings = warning;
        } else {
            warnings.setNextWarning(warning);
        }
    }
        
    public void setWasNull(boolean wasNull) {
        this.lastGetWasNull = wasNull;
    }
    
    /**
     * Renames a column in the metadata after checking that the result set is open.
     */
    void setColumnName(int columnIndex, String columnName) throws SQLException {
        checkOpen();
        sndstm.setColumnName(columnIndex, columnName);			
    }
    
    /* Checks whether this ResultSet is open and if the specified column index is valid*/
    private void checkAccess(int columnIndex) throws SQLException {
        checkOpen();
        sndstm.checkColumnIndex(columnIndex);
        if (isRowInvalid()) {
            throw JDBC.newException(-22030);
        }
    }

    /* Checks whether this ResultSet is open and if current row is valid */
    protected void checkValidRow() throws SQLException {
        checkOpen();
        if (isRowInvalid()) {
            throw JDBC.newException(-22030);
        }
    }

    /**
     * A row is invalid before the first next(), after eventEndOfResultSet drops the buffer, or
     * once the counter has passed a known final row.
     */
    private boolean isRowInvalid() {
        return row == null ||
               currentRowno < 1 ||
               (currentRowno > lastRowno && lastRowno != -1);
    }

    /**
     * Sends the fetch request through fetchBuf with the current mode values and reads the reply
     * descriptor. It records the new window of rows held in row and marks the end when the server
     * reports no more rows.
     */
    private void fetchData(int rownoToFetch) throws SQLException {
        IntMap outDesc = fetchBuf.DSAXF3(statement, row, axfFunc, stmId, axfAuc);
        int more = outDesc.getInt(4);
        int axfTup = outDesc.getInt(5);
        int inReused = outDesc.getInt(6);

        // Later requests use the follow-up values, which also makes next() size word 1 without
        // input data.
        axfFunc = 0;
        axfAuc  = 32;
        firstRownoFetched = rownoToFetch;
        // The row count comes from word 1 of the row after the call: (words - 3) * 4 bytes divided
        // by the record length. With 103 words and a 40-byte record that is 10 rows, so fetching
        // from row 1 sets lastRownoFetched to 10.
        lastRownoFetched = rownoToFetch - 1 + (((row.getInt(1) - 3) * 4) / sndstm.outputRecordLength);
        // A zero in word 4 of the reply means nothing is left, so the final row number becomes
        // known.
        if (more == 0) {
            lastRowno = lastRownoFetched;
        } 
    }

    /**
     * Checks the connection first and marks this result set closed for good if that fails. It
     * closes itself when the connection's transaction counter has advanced, then throws if closed.
     * Last, it rejects use from a different entry level than the statement's. The close must come
     * before the isOpen test so that a stale result set reports closed.
     */
    protected void checkOpen() throws SQLException {
        try {
            con.checkOpen();
        } catch (SQLException e) {
            isOpen = false;
            throw e;
        }
        if (txNumber < con.txNumber) {
            close();
        }
        if (!isOpen) {
            throw JDBC.newException(-22044);
        }
        if (statement.enterLevel != con.currentEnterId) {
            throw JDBC.newException(-22071);
        }
    }

    protected void finalize() throws SQLException {
        // Closes the result set when it is garbage collected, which returns its buffer and removes
        // its cursor entry; close does nothing if already closed.
        close();
    }

    /**
     * Performs the first fetch at row 1 when a row buffer was supplied, setting word 1 from the
     * input data size as next() does on its first request.
     */
    void initiateOperations() throws SQLException {
        /* Get first data fetched */
        if (row != null) {
            int inputSize = sndstm.getTotalInputDataSize(1);
            row.setInt(1, IntMap.descriptorFixedSize + JDBC.nrOfWords(inputSize));
            fetchData(1);
        }
    }
}
