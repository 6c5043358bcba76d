/*
 * Implements a JDBC prepared statement. The constructor compiles the SQL once, then uses the
 * compiled statement's simplified kind to build the parameter buffer prow. Each setter positions
 * prow through prepareSet, has the matching descriptor in sndstm[0].inputs write the value into
 * it, and marks that parameter in parameterFlag. execute checks that every parameter is set before
 * it runs the statement. The batch path instead appends filled rows to bRow with addBatchPrepared
 * and sends them all in executeBatch. All public state changes run under a lock on the connection.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class PreparedStatement extends Statement implements java.sql.PreparedStatement {
	/**
	 * One entry per input descriptor of sndstm[0]; an entry becomes true once a setter has stored
	 * a value, and clearParameters and each addBatch reset it to false.
	 */
	protected boolean parameterFlag[];
	/**
	 * A nonzero entry marks a registered output parameter; checkAllParametersSet requires it for
	 * out and in/out parameters, and this class only ever resets it to 0.
	 */
	protected short paramRegisterFlag[];
	/**
	 * True from the moment a setter positions prow until the row is added to the batch or the
	 * parameters are cleared; executeBatch refuses to run while it is true, so values set after
	 * the last addBatch are not silently dropped.
	 */
	boolean rowPositioned;
	/**
	 * Created on the first addBatch over the same prow buffer; while it holds rows, execute
	 * refuses to run and prepareSet writes at the batch row's offset.
	 */
	protected Object bRow;// valid if a non cleared BatchRow

	/**
	 * Shares compilation and row setup with the four-argument constructor through
	 * PreparedStatementX.
	 */
	public PreparedStatement(Connection con, String nonQuotedNonSemicolonedSQL) throws SQLException {
		super(con);
		PreparedStatementX(nonQuotedNonSemicolonedSQL);
	}

	private void PreparedStatementX(String nonQuotedNonSemicolonedSQL) throws SQLException {
		objectNameId = 207;
		// Fills sndstm; from here on only the first compiled statement, sndstm[0], is used.
		realCompile(nonQuotedNonSemicolonedSQL, true, 0);
		switch(sndstm[0].getSimplifiedSty()) {
		default:
			// Kinds outside 1..117 are reported by number; the others are reported by string entry
			// sty - 1 + 88, so sty 3 reports entry 90.
			if((sndstm[0].sty < 1) || (sndstm[0].sty > 117))
				throw JDBC.newException(-22054, new StringBuffer().append("Type ").append(sndstm[0].sty).toString());
			throw JDBC.newException(-22054, StringConstants.getString(sndstm[0].sty - 1 + 88));
		case 1:
			{
				// The buffer is sized from the total input data size, and the int at position 1
				// records the row length in words; for example, 10 words gives 13, or 15 when
				// scrollable.
				int messageSize = sndstm[0].getTotalInputDataSize(1);
				int numberOfWords = com.selnerio.jdbc.JDBC.nrOfWords(messageSize);
				prow = con.newMimBuf(messageSize + 100).DSAXF3_data(messageSize);
				if(isScrollable())
					prow.setInt(1, 3 + numberOfWords + 2/*for scroll*/);
				else
					prow.setInt(1, 3 + numberOfWords);
				break;
			}

		case 2:
			// Kinds 2, 3 and 5 size the buffer to the input record length plus 100 bytes, and kind
			// 3 also passes the output record length.
			prow = con.newMimBuf(sndstm[0].inputRecordLength + 100).DSAXC3_data(sndstm[0].inputRecordLength);
			break;

		case 3:
			prow = con.newMimBuf(sndstm[0].inputRecordLength + 100).DSARC3_data(sndstm[0].inputRecordLength, sndstm[0].outputRecordLength);
			break;

		case 4:
			// This kind gets only a one-byte row, and the SQL text is kept in ddlSQL.
			prow = new Row(con.newMimBuf(1), 1, false);
			ddlSQL = nonQuotedNonSemicolonedSQL;
			break;

		case 5:
			prow = con.newMimBuf(sndstm[0].inputRecordLength + 100).DSARX3_data(sndstm[0].inputRecordLength);
			break;

		case 8:
			break;

		// A fixed 400-byte buffer is used here, whatever the input record length.
		case 7:
			prow = con.newMimBuf(400).DSENTER3_dscp();
			break;
		}
		// Both arrays start all false or 0, with one slot per input; clearBatch can then run
		// because bRow is still null, so it only clears parameters.
		parameterFlag = new boolean[sndstm[0].inputs.length];
		paramRegisterFlag = new short[sndstm[0].inputs.length];
		clearBatch();
	}

	public PreparedStatement(Connection con, String nonQuotedNonSemicolonedSQL, int rsType, int concurrency) throws SQLException {
		super(con, rsType, concurrency);
		PreparedStatementX(nonQuotedNonSemicolonedSQL);
	}

	public void clearParameters() throws SQLException {
		int i;
		// Also clears rowPositioned, so executeBatch accepts the batch again after a reset.
		synchronized(con) {
			checkOpen();
			for(i = 0; i < parameterFlag.length; i++) {
				parameterFlag[i] = false;
				paramRegisterFlag[i] = 0;
			}
			rowPositioned = false;
		}
	}

	public void close() throws SQLException {
		synchronized(con) {
			// The row and flag arrays are dropped under the connection lock before the base
			// statement closes.
			prow = null;
			parameterFlag = null;
			paramRegisterFlag = null;
			super.close();
		}
	}
	
	/**
	 * A prepared statement only runs its compiled SQL, so every form that takes an SQL string
	 * throws.
	 */
	public boolean execute(String s) throws SQLException {
		throw JDBC.newException(-22001, "PreparedStatement.execute");
	}

	public boolean execute() throws SQLException {
		synchronized(con) {
			// Running the statement while uncleared batch rows are pending is rejected;
			// executeBatch or clearBatch must empty the batch first.
			if(bRow == null || ((BatchRow)bRow).isCleared())
				checkOpen();
			else
				throw JDBC.newException(-22066);
			checkAllParametersSet();
			// The previous result state is cleared only after the parameter check passes, so a
			// failed check leaves it in place.
			clearStatement();
			return realExecute();
		}
	}

	public java.sql.ResultSet executeQuery(String s) throws SQLException {
		throw JDBC.newException(-22001, "PreparedStatement.executeQuery");
	}

	public java.sql.ResultSet executeQuery() throws SQLException {
		synchronized(con) {
			checkOpen();
			// Only kind 1 yields a result set; execute leaves it in rs, which this method returns.
			if(sndstm[0].getSimplifiedSty() != 1)
				throw JDBC.newException(-22004);
			execute();
			return rs;
		}
	}

	public int executeUpdate(String s) throws SQLException {
		throw JDBC.newException(-22001, "PreparedStatement.executeUpdate");
	}

	public int executeUpdate() throws SQLException {
		synchronized(con) {
			checkOpen();
			// Kind 1 is refused here, and every other kind returns the updateCount that execute
			// left.
			if(sndstm[0].getSimplifiedSty() == 1)
				throw JDBC.newException(-22003);
			execute();
			return updateCount;
		}
	}

	/**
	 * Every setter repeats three steps: prepareSet checks the 1-based index and positions prow,
	 * the descriptor at index - 1 writes the value, and the flag is set last, so a write that
	 * throws leaves the parameter counted as unset.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setAsciiStream(this, prow, x, length);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setBigDecimal(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setBinaryStream(this, prow, x, length);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setBoolean(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setByte(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setBytes(int parameterIndex, byte x[]) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setBytes(this, prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setDate(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setDouble(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setFloat(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setInt(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setLong(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setNull(prow, sqlType);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setObject(this, prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setObject(this, prow, x, targetSqlType);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setObject(this, prow, x, targetSqlType, scale);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setShort(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setString(this, prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setTime(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setTimestamp(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setUnicodeStream(this, prow, x, length);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void addBatch(String s) throws SQLException {
		throw JDBC.newException(-22001, "PreparedStatement.addBatch");
	}

	/**
	 * Assumes the caller holds the connection lock and has checked that batching is allowed.
	 */
	protected final void addBatchPrepared() throws SQLException {
		// The batch row wraps the same prow buffer, so the values the setters wrote become this
		// batch entry.
		if(bRow == null)
			bRow = new BatchRow(prow, sndstm[0].inputRecordLength, false);
		checkAllParametersSet();
		rowPositioned = false;
		((BatchRow)bRow).next();
		clearParameters();
	}

	public void addBatch() throws SQLException {
		synchronized(con) {
			checkOpen();
			// Only kind 5 accepts batch rows; the error is wrapped as a BatchUpdateException with
			// an empty count array.
			if(sndstm[0].getSimplifiedSty() != 5)
				throw JDBC.toBatchUpdateException(JDBC.newException(-22067), new int[0]);
			addBatchPrepared();
		}
	}

	public int[] executeBatch() throws SQLException {
		synchronized(con) {
			checkOpen();
			// With no pending rows, an empty count array is returned.
			if(bRow == null || ((BatchRow)bRow).isCleared())
				return new int[0];
			if(rowPositioned)
				throw JDBC.newException(-22065);
			// The row count is read before complete(), and it decides how many rows are sent and
			// how many counts come back.
			int countsLength = ((BatchRow)bRow).rowCount;
			((BatchRow)bRow).complete();

			Row calcCopyRow;
			int totals;
			try {
				// The rows are sent from a copy of prow; a failed copy is reported as -22046.
				calcCopyRow = (Row)prow.copy();
				totals = 0;
			} catch(Exception e) {
				throw JDBC.newException(-22046, "PreparedStatement.executeBatch() prow.copy");
			}
			try {
				// if you add more SQL-statments here then
				// make sure that addBatch() never goes here.
				// addBatch() with specified SQL-string must set Class too.
				switch(sndstm[0].getSimplifiedSty()) {
					default:
						// For any kind other than 3 or 5, counts are built from a total of 0.
						return calcCopyRow.getRowCountArray(totals);
	
					case 3:
						// Kind 3 batches allow only input parameters; each of the countsLength
						// rows is reported as SUCCESS_NO_INFO.
						checkAllParametersInput();
						calcCopyRow.DSARC3(this, calcCopyRow, 0, stm, countsLength);
						int intArray[] = new int[countsLength];
						for(int i = 0; i < countsLength; i++)
							intArray[i] = Statement.SUCCESS_NO_INFO;
	
						return intArray;
	
					case 5:
						// The total returned by DSARX3 is expanded into one count per row by
						// getRowCountArray.
						totals = calcCopyRow.DSARX3(this, calcCopyRow, 0, stm, countsLength);
						return calcCopyRow.getRowCountArray(totals);
				}
			} finally {
				((BatchRow)bRow).clear();
			}
		}
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setArray(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setBlob(int parameterIndex, java.sql.Blob x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setBlob(this, prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setCharacterStream(this, prow, reader, length);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public java.sql.ResultSetMetaData getMetaData() throws SQLException {
		// The compiled statement itself serves as the metadata, but only for kind 1; every other
		// kind returns null.
		checkOpen();
		if(sndstm[0].getSimplifiedSty() != 1)
			return null;
		else
			return sndstm[0];
	}

	public void setClob(int parameterIndex, java.sql.Clob x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setClob(this, prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setDate(prow, x, cal);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setNull(prow, sqlType, typeName);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setRef(prow, x);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setTime(prow, x, cal);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		synchronized(con) {
			prepareSet(parameterIndex);
			sndstm[0].inputs[parameterIndex - 1].setTimestamp(prow, x, cal);
			parameterFlag[parameterIndex - 1] = true;
		}
	}

	public void clearBatch() throws SQLException {
		// Also called by the constructor; it resets the batch and the parameters, leaving prow's
		// buffer as it is.
		checkOpen();
		rowPositioned = false;
		if(bRow != null)
			((BatchRow)bRow).clear();
		clearParameters();
	}

	// Every input parameter must be set and every output parameter registered.
	protected void checkAllParametersSet() throws SQLException {
		// An out-only parameter needs no value but must be registered; an in/out parameter needs
		// both. The error carries the 1-based index, so an unset inputs[2] reports 3.
		checkOpen();
		int parameterFlagLength = sndstm[0].inputs.length;
		for(int i = 0; i < parameterFlagLength; i++) {
			if(!parameterFlag[i] && !sndstm[0].inputs[i].isParamOut())
				throw JDBC.newException(-22031, i + 1);
			if(paramRegisterFlag[i] == 0 && (sndstm[0].inputs[i].isParamOut() || sndstm[0].inputs[i].isParamInOut()))
				throw JDBC.newException(-22051, i + 1);
		}

	}

	/**
	 * Used only by kind 3 batches: any out or in/out parameter, set or not, is rejected with
	 * -22069.
	 */
	protected void checkAllParametersInput() throws SQLException {
		checkOpen();
		int parameterFlagLength = sndstm[0].inputs.length;
		for(int i = 0; i < parameterFlagLength; i++)
			if(sndstm[0].inputs[i].isParamOut() || sndstm[0].inputs[i].isParamInOut())
				throw JDBC.newException(-22069);

	}

	/**
	 * The write position is the descriptor's fixed size in bytes plus the current batch row
	 * offset, or plus 7 when scrollable and not batching.
	 */
	protected void prepareSet(int parameterIndex) throws SQLException {
		checkOpen();
		if(bRow != null)
			prow.setBytePos(JDBC.nrOfBytes(IntMap.descriptorFixedSize) + ((BatchRow)bRow).getOffset());
		else
			prow.setBytePos(JDBC.nrOfBytes(IntMap.descriptorFixedSize) + (isScrollable() ? 7 : 0));
		// The index is checked after positioning; an invalid index throws before rowPositioned is
		// set.
		sndstm[0].checkParameterIndex(parameterIndex);
		rowPositioned = true;
	}

	/**
	 * Drops the reference to the closed result set, so executeQuery cannot return it again.
	 */
	protected void rsClosed() {
		rs = null;
	}
	
	protected void closeSTMIfEndResult() throws SQLException {
		// The prepared statement stays open for re-execution.
	}
}
