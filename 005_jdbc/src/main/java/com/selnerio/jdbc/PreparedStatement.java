/*
 * Sends the SQL to the server once, when the object is built, and keeps two things from the reply:
 * the descriptor `results[0]`, which holds one column object per parameter, and a `session` buffer
 * whose shape depends on the statement kind. Each setter locks the connection and calls
 * `markParameter` to position the session. It then lets that parameter's column object write the
 * value and flags the parameter in `paramSet`. `execute` checks the flags before
 * `processResponse`. For batches, a `BlockIterator` over the same session moves each added row to
 * its own offset. `executeBatch` flushes the rows, runs a copy of the session and resets the
 * iterator in a `finally` block.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class PreparedStatement extends Statement implements java.sql.PreparedStatement{

    /**
     * One flag per parameter, set only after a setter's write returns. `checkParametersSet`
     * requires it for every column that is not `isKind2`.
     */
    protected boolean[] paramSet;
    /**
     * Reset to 0 by `clearParameters`. `checkParametersSet` rejects a 0 here for any column that
     * is `isKind2` or `isKind3` (error -22051).
     */
    protected short[] paramFlags;
    /**
     * True between a setter touching the current row and that row being accepted or cleared. While
     * it is true, `executeBatch` refuses to run (-22065).
     */
    boolean batchDirty;
    /**
     * Stays null until the first `addBatchRow`. After that it is a `BlockIterator` over `session`;
     * it is typed `Object`, so every use casts it.
     */
    protected Object batch;

    /**
     * Constructor to set the connection
     */
    public PreparedStatement(Connection conn, String sql) throws SQLException{
	super(conn);
	// `prepare` needs the connection set up by `super`. It fills `results`, `session`, `paramSet`
	// and `paramFlags`, which every other method reads.
	prepare(sql);
    }
    
    private void prepare(String sql) throws SQLException {
        closedErrorCode = 207;
	sendQuery(sql, true, 0);
	
	// Picks the session buffer from the statement kind. Each buffer is sized from the descriptor,
	// with 100 extra passed to `newMimBuf`.
	switch(results[0].getKind()) {
	case 1:
	    int length = results[0].getLength(1);
	    session = connection.newMimBuf(length+100).createLongBuffer(length);
	    // Writes a word count into slot 1, adding 2 when the statement is scrollable.
	    session.writeInt(1, ErrorFactory.wordCount(length)+3 + (isScrollable()?2:0));
	    break;
	    
	case 2:
	    session = connection.newMimBuf(results[0].count+100).createIntBuffer(results[0].count);
	    break;
	    
	case 3:
	    session = connection.newMimBuf(results[0].count+100).createLargeBuffer(results[0].count, results[0].hasVarying);
	    break;

	// Kind 4 keeps the SQL text in `sqlText` and only a one-unit buffer.
	case 4:
	    session = new ColumnValueRow(connection.newMimBuf(1), 1, false);
	    sqlText = sql;
	    break;
	    
	case 5:
	    session = connection.newMimBuf(results[0].count+100).createStreamBuffer(results[0].count);
	    break;
	    
	case 7:
	    session = connection.newMimBuf(400).createRequest();
	    break;
	    
	// Kind 8 allocates no session buffer here.
	case 8:
	    break;

	// Unknown kinds are rejected. Type codes 1 to 117 select message strings 88 to 204 (for
	// example, code 5 gives string 92); other codes are reported as "Type n".
	default:
	    if (results[0].typeCode >= 1 && results[0].typeCode <= 117) {
		throw ErrorFactory.createExceptionWithArg(-22054,
					     StringConstants.getString(88+
								 (results[0].typeCode - 1)));
	    } else {
		throw ErrorFactory.createExceptionWithArg(-22054,
					     "Type " + results[0].typeCode);
	    }
	}

	// Both arrays match the descriptor's parameter count. With no parameters they are empty, and
	// the check loops do nothing.
	paramSet = new boolean[results[0].columns.length];
	paramFlags = new short[results[0].columns.length];

	// `clearBatch` also runs `clearParameters`, so a new statement starts with no batch and no
	// flags set.
	clearBatch();
    }
    
    public PreparedStatement(Connection conn, String sql,
			     int resultSetType, int resultSetConcurrency) throws SQLException{
        super(conn, resultSetType, resultSetConcurrency);
        prepare(sql);
    }
    /**
     * Clears all parameters
     */
    public void clearParameters() throws SQLException{
        synchronized (connection){
            // Using any is illegal on a closed prepared statement
            ensureOpen();

            for (int i = 0; i < paramSet.length; i++){
                paramSet[i] = false;
                paramFlags[i] = 0;
            }

            // Clearing the parameters discards the pending row, so `executeBatch` no longer sees
            // it as dirty.
            batchDirty = false;
        }
    }

    public void close() throws SQLException{
        synchronized (connection){
            // Releases the buffer and flag arrays before the inherited close runs.
            session = null;
            paramSet = null;
            paramFlags = null;
            super.close();
        }
    }

    public boolean execute(String sql) throws SQLException{
        // The SQL was fixed at preparation, so this SQL-string form is refused;
        // `executeQuery(String)`, `executeUpdate(String)` and `addBatch(String)` are refused the
        // same way.
        throw ErrorFactory.createExceptionWithArg(-22001, 
                            "PreparedStatement." + "execute");
    }

    public boolean execute() throws SQLException{	
        synchronized (connection){
            // A single execution is refused (-22066) while the batch iterator still reports
            // unfinished rows.
            if (batch != null && ! ((BlockIterator) batch).isFinished()){
                throw ErrorFactory.createException(-22066);
            }

            ensureOpen();
            // The parameter check runs before `clearStatement`, so a missing parameter throws
            // while the previous statement state is still intact.
            checkParametersSet();

            clearStatement();

           return processResponse();
        }
    }

    public java.sql.ResultSet executeQuery(String sql) throws SQLException{
        throw ErrorFactory.createExceptionWithArg(-22001, 
                            "PreparedStatement." + "executeQuery");
    }

    public java.sql.ResultSet executeQuery() throws SQLException{
        synchronized (connection){
            ensureOpen();
            
            // Only kind 1 statements are accepted here; this is the same kind for which
            // `getMetaData` returns a descriptor.
            if (results[0].getKind() != 1) {
		throw ErrorFactory.createException(-22004);
            }
	    
	    // `execute` leaves its result in the `resultSet` field, which is returned below.
	    execute();

            return resultSet;
        }
    }

    public int executeUpdate(String sql) throws SQLException{
        throw ErrorFactory.createExceptionWithArg(-22001, 
                            "PreparedStatement." + "executeUpdate");
    }

    public int executeUpdate() throws SQLException{
        synchronized (connection){
            ensureOpen();

            // A kind 1 statement is refused here. For the others, `execute` fills `updateCount`.
            if (results[0].getKind() == 1) {
		throw ErrorFactory.createException(-22003);
            }
            
	    execute();

            return updateCount;
        }
    }

    // ---------------- PreparedStatement implementation -------------------------------

    /**
     * Sets the designated parameter to the given input stream, which will have the specified number
     * of bytes. The given Java object will be converted to the Selnerio database type before being sent to the database.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException{
        synchronized (connection){
            // `parameterIndex` is 1-based, and every array is indexed with `parameterIndex-1`.
            // `markParameter` checks the statement is open, points the session at this parameter's
            // slot in the current row and selects the descriptor. `paramSet` is flagged only after
            // the write returns, so a write that throws leaves the parameter unset.
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setBinaryStreamN(this, session, x, length);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to the given BigDecimal value. The given Java object will be converted to
     * the Selnerio database type before being sent to the database.
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
	    
	    results[0].columns[parameterIndex-1].setBigDecimal(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to the given input stream
     */
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setBinaryStream(this, session, x, length);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to the given boolean value. 
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setBoolean(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to the given byte value. 
     */
    public void setByte(int parameterIndex, byte x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setByte(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to a array of bytes
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setBytes(this, session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to a <TT>java.sql.Date</TT> value.
     */
    public void setDate(int parameterIndex, Date x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setDate(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to the given value. 
     */
    public void setDouble(int parameterIndex, double x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setDouble(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to the given value. 
     */
    public void setFloat(int parameterIndex, float x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setFloat(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to the given value. 
     */
    public void setInt(int parameterIndex, int x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setInt(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to the given value. 
     */
    public void setLong(int parameterIndex, long x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setLong(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to SQL <TT>NULL</TT>.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setNull(session, sqlType);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to an object
     */
    public void setObject(int parameterIndex, Object x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            // The three `setObject` forms map to `setObject`, `setObjectScaled` (with a target
            // type) and `setObjectPrecision` (with a target type and scale).
            results[0].columns[parameterIndex-1].setObject(this, session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Set an object with a target SQL type
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setObjectScaled(this, session, x, targetSqlType);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Set an object with a target SQL type and scale
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setObjectPrecision(this, session, x, targetSqlType, scale);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to the given short value.
     */
    public void setShort(int parameterIndex, short x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setShort(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Set a string to the data you input
     */
    public void setString(int parameterIndex, String x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setString(this, session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Set a time
     */
    public void setTime(int parameterIndex, Time x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setTime(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Set a timestamp
     */
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setTimestamp(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Sets the designated parameter to the given Unicode input stream
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            // Unicode streams are written through the column's `setAsciiStream`. ASCII streams,
            // above, go through `setBinaryStreamN`.
            results[0].columns[parameterIndex-1].setAsciiStream(this, session, x, length);
            paramSet[parameterIndex - 1] = true;
        }
    }

    public void addBatch(String sql) throws SQLException{
        throw ErrorFactory.createExceptionWithArg(-22001, 
                            "PreparedStatement." + "addBatch");
    }

    protected final void addBatchRow() throws SQLException {
	// The iterator is created lazily over the same session buffer, using the descriptor's count.
	if (batch == null)
	    batch = new BlockIterator(session, results[0].count, false);

	// A row is accepted only once it is complete, so an incomplete row throws here and is not
	// queued.
	checkParametersSet();
	
	// Moves to the next row slot, then clears the flags so the next row starts with every
	// parameter unset.
	batchDirty = false;
	((BlockIterator)batch).advance();
	clearParameters();
    }

    public void addBatch() throws SQLException{
	synchronized (connection) {
	    ensureOpen();
	    
	    // Only kind 5 statements can be batched here. The error is wrapped as a batch update
	    // exception with no update counts.
	    if (results[0].getKind() != 5) {
		throw ErrorFactory.toBatchUpdateException(ErrorFactory.createException(-22067), 
				      new int[0]);
	    }
	    
	    addBatchRow();
	}
    }

    public int[] executeBatch() throws SQLException{
	synchronized (connection){				    
	    ensureOpen();
	    
	    // When nothing is queued, an empty array is returned without a server call.
	    if (batch == null || ((BlockIterator)batch).isFinished()) {
		return new int[0];
	    } 
	    
	    if (batchDirty) {
		throw ErrorFactory.createException(-22065);
	    }
	    
	    // This local holds the row count and hides the `results` field, which is why the switch
	    // below reads `this.results[0]`.
	    int results = ((BlockIterator)batch).counter;
	    
	    ((BlockIterator)batch).flush();
	    
	    ColumnValueRow prow;
	    int count = 0;
	    
	    try {
		// The session copy is what gets executed. A copy failure is reported as -22046.
		prow = (ColumnValueRow)session.copy(); 
	    } catch (Exception e) {
		throw ErrorFactory.createExceptionWithArg(-22046, 
					     "PreparedStatement.executeBatch() prow.copy");
	    } 

	    try {
		switch(this.results[0].getKind()) {
		    
		case 5:

		    // Kind 5 returns a count, which `toUpdateCounts` turns into the returned array.
		    count = prow.executeBatchCount(this, prow, 0, statementId, results);
		    break;

		    
		case 3:

		    // Kind 3 refuses a batch when any column is `isKind2` or `isKind3`, and reports every
		    // row as `SUCCESS_NO_INFO`; for example, 3 rows give an array of three such entries.
		    checkParametersUnset();

		    prow.executeBatchStatus(this, prow, 0, statementId, results);

		    int[] batchResult = new int[results];

		    for (int i = 0; i < results; i++) {
			batchResult[i] = Statement.SUCCESS_NO_INFO;
		    }

		    ((BlockIterator)batch).reset();
		    return batchResult;

		// For any other kind, `count` stays 0 before `toUpdateCounts`.
		default: 
		    break;
		}
		
	    } finally {
		((BlockIterator)batch).reset();
	    }

	    return prow.toUpdateCounts(count);
	}
    }
    
    public void setArray(int parameterIndex, Array x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setArray(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    public void setBlob(int parameterIndex, java.sql.Blob x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setBlob(this, session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setCharacterStream(this, session, reader, length);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Get an resultset metadata object
     * */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException{
        // Not synchronized, unlike the setters. Returns the descriptor as metadata only for kind 1
        // statements; for any other kind it returns null.
        ensureOpen();
        if (results[0].getKind() != 1) {
            return null;
        }
        return results[0];
    }

    public void setClob(int parameterIndex, java.sql.Clob x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setClob(this, session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setDateCal(session, x, cal);
            paramSet[parameterIndex - 1] = true;
        }
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setNullNamed(session, sqlType, typeName);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Set a reference
     * */
    public void setRef(int parameterIndex, Ref x) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setRef(session, x);
            paramSet[parameterIndex - 1] = true;
        }
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setTimeCal(session, x, cal);
            paramSet[parameterIndex - 1] = true;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException{
        synchronized (connection){
            markParameter( parameterIndex);
            results[0].columns[parameterIndex-1].setTimestampCal(session, x, cal);
            paramSet[parameterIndex - 1] = true;
        }
    }

    /**
     * Clears the batch
     */
    public void clearBatch() throws SQLException{
        
        // Using any is illegal on a closed prepared statement
	ensureOpen();

        // Resets the iterator before clearing the parameters, so rows and flags are dropped
        // together.
        batchDirty = false;
        if (batch != null) {
	    ((BlockIterator)batch).reset();
	}
        clearParameters();
    }


    /**
     * Walks every parameter: an unset one that is not `isKind2` fails with -22031, and a 0 in
     * `paramFlags` on an `isKind2` or `isKind3` column fails with -22051. Both report the 1-based
     * position; for example, a missing second parameter reports 2.
     */
    protected void checkParametersSet() throws SQLException{
	// Using any is illegal on a closed prepared statement
	ensureOpen();

	int length = results[0].columns.length;
	
	for (int i = 0; i < length; i++){
	    if (!paramSet[i] && ! results[0].columns[i].isKind2()) {
		throw ErrorFactory.createExceptionWithLong(-22031, 
					    (long) i+1);
	    } else if ((paramFlags[i] == 0) && (results[0].columns[i].isKind2() || results[0].columns[i].isKind3())) {
		throw ErrorFactory.createExceptionWithLong(-22051,
					    (long) i+1);
	    }
	}
    }

    /**
     * Fails with -22069 if any column is `isKind2` or `isKind3`, whether or not it was set.
     */
    protected void checkParametersUnset() throws SQLException{
	// Using any is illegal on a closed prepared statement
	ensureOpen();

	int length = results[0].columns.length;
	
	for (int i = 0; i < length; i++){
	    if (results[0].columns[i].isKind2() || results[0].columns[i].isKind3()) {
		throw ErrorFactory.createException(-22069);
	    }
	}
    }	


    protected void markParameter(int parameterIndex) throws SQLException{
        // Using any is illegal on a closed prepared statement
	ensureOpen();
	
	// With a batch, the offset follows the iterator's current row, so a setter writes into that
	// row. Without a batch, it adds 7 for scrollable statements.
	if (batch != null)
	    session.setOffset(ErrorFactory.timesFour(IntMap.defaultValue)+((BlockIterator)batch).getOffset());
	else 
	    session.setOffset(ErrorFactory.timesFour(IntMap.defaultValue)+(isScrollable()?7:0));
	results[0].selectParameter(parameterIndex);
        // Marked dirty before the value is written, so even a failed write blocks `executeBatch`
        // until the row is added or cleared.
        batchDirty = true;
    }

    /**
     * Only drops the result set reference.
     */
    protected void clearResults() {
        resultSet = null;
    }

    protected void releaseResources() throws SQLException {
    }
}
