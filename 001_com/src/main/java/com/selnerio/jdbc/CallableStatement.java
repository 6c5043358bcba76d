/*
 * Exposes the OUT values of a prepared procedure call through the JDBC CallableStatement
 * interface, addressed by 1-based parameter position. The constructor prepares the statement
 * through the superclass and then applies the first column metadata to this object.
 * registerOutParameter records a java.sql.Types code per parameter in parameterStatus, which only
 * getObject(int) consults. Each value getter checks the statement, the buffer and the index, then
 * decodes from sendBuffer using the matching entry of firstColumnMeta().extraColumns. The reading
 * getters and the registrations lock on the shared connection object, while access by parameter
 * name and several stream, XML and row-id operations throw.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/** Implementation of a JDBC CallableStatement. */
public final class CallableStatement extends PreparedStatement implements WasNullSetter, java.sql.CallableStatement {

    /**
     * Starts false, so wasNull returns false until setWasNull has stored something else; no other
     * method in this class writes it.
     */
    private boolean lastValueNull = false;

    /** Prepare a callable statement. */
    CallableStatement(Connection conn,
		      char[] sqlString,
		      int type, int concurrency, int holdability,
		      int fetchDirection, int fetchSize)
    throws SQLException {

	// All type, concurrency, holdability and fetch settings pass through unchanged, and Java runs
	// this call before any line below.
	super(conn, sqlString, type, concurrency, holdability, fetchDirection, fetchSize);

	// Set only after super() returns, so any value the superclass assigned is replaced before
	// applyTo runs.
	stateCode = 213;

	// This call happens only after super() has prepared the statement and stateCode has been
	// assigned. The getters below rely on firstColumnMeta().extraColumns having one entry per
	// parameter.
	firstColumnMeta().applyTo(this);
    }

    /***** CallableStatement methods *****/

    public final BigDecimal getBigDecimal(int parameterIndex, int scale)
    throws SQLException {
	BigDecimal res;

	// Locking on the connection makes the open check, the index check and the buffer read one step
	// with respect to other threads sharing that connection.
	synchronized(connection) {
	    // Throws before any array access if the statement is closed, no buffer exists or the index
	    // is out of range, so the index - 1 below never runs on unchecked input.
	    prepareParameter(parameterIndex);
	    // Parameter positions are 1-based while extraColumns is 0-based, so parameter 3 reads
	    // extraColumns[2]; the caller's scale is handed to the column decoder rather than applied
	    // here.
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getScaledBigDecimal(sendBuffer, scale);
	}
	return res;
    }

    public final boolean getBoolean(int parameterIndex) throws SQLException {
	boolean res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // Decodes straight from sendBuffer whatever type registerOutParameter recorded; the typed
	    // getters never read parameterStatus.
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getBoolean(sendBuffer);
	}
	return res;
    }

    public final byte getByte(int parameterIndex) throws SQLException {
	byte res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // Any conversion to byte happens in the column's getByte; this method only selects the
	    // column and returns its result.
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getByte(sendBuffer);
	}
	return res;
    }

    public final byte[] getBytes(int parameterIndex) throws SQLException {
	byte[] res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // The array returned by the decoder is passed back as is; this method makes no copy of its
	    // own.
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getBytes(sendBuffer);
	}
	return res;
    }

    public final Date getDate(int parameterIndex) throws SQLException {
	Date res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // Same path as the other typed getters; the Calendar overload further down differs only by
	    // passing a Calendar to the decoder.
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getDate(sendBuffer);
	}
	return res;
    }

    public final double getDouble(int parameterIndex) throws SQLException {
	double res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getDouble(sendBuffer);
	}
	return res;
    }

    public final float getFloat(int parameterIndex) throws SQLException {
	float res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getFloat(sendBuffer);
	}
	return res;
    }

    public final int getInt(int parameterIndex) throws SQLException {
	int res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // Parameter 1 maps to extraColumns[0]; an index of 0 is rejected by prepareParameter
	    // before this line.
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getInt(sendBuffer);
	}
	return res;
    }

    public final long getLong(int parameterIndex) throws SQLException {
	long res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getLong(sendBuffer);
	}
	return res;
    }

    public final Object getObject(int parameterIndex) throws SQLException {

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // Resolved once so every branch of the switch reads from the same column entry.
	    ColumnMetaData fcm = firstColumnMeta().extraColumns[parameterIndex - 1];
	    // Branches on the code stored by registerOutParameter rather than on the column metadata,
	    // so the registered type decides which Java class comes back.
	    switch(parameterStatus[parameterIndex - 1]) {
	    case Types.CHAR:
	    case Types.VARCHAR:
	    case Types.LONGVARCHAR:
		// Returning inside the synchronized block releases the connection lock as the method
		// exits.
		return fcm.getString(sendBuffer);
	    case Types.BIT:
	    case Types.BOOLEAN:
		// BIT and BOOLEAN both yield a Boolean object.
		return new Boolean(fcm.getBoolean(sendBuffer));
	    case Types.INTEGER:
	    case Types.TINYINT:
	    case Types.SMALLINT:
		// getInt's result is autoboxed, so TINYINT, SMALLINT and INTEGER all come back as Integer;
		// a SMALLINT parameter is never returned as a Short here.
		return fcm.getInt(sendBuffer);
	    case Types.BIGINT:
		return new Long(fcm.getLong(sendBuffer));
	    case Types.NUMERIC:
	    case Types.DECIMAL:
		return fcm.getBigDecimal(sendBuffer);
	    case Types.REAL:
		// Only REAL yields a Float; FLOAT is grouped with DOUBLE below and yields a Double.
		return new Float(fcm.getFloat(sendBuffer));
	    case Types.DOUBLE:
	    case Types.FLOAT:
		return new Double(fcm.getDouble(sendBuffer));
	    case Types.BINARY:
	    case Types.VARBINARY:
	    case Types.LONGVARBINARY:
		return fcm.getBytes(sendBuffer);
	    case Types.DATE:
		return fcm.getDate(sendBuffer);
	    case Types.TIME:
		return fcm.getTime(sendBuffer);
	    case Types.TIMESTAMP:
		return fcm.getTimestamp(sendBuffer);
	    case Types.BLOB:
		// The LOB readers receive this statement as well as the buffer, unlike the scalar
		// decoders.
		return fcm.getBlob(this, sendBuffer);
	    case Types.CLOB:
		return fcm.getClob(this, sendBuffer);
	    case Types.STRUCT:
		// STRUCT and OTHER share the generic readValue path.
		return fcm.readValue(this, sendBuffer);
	    case Types.OTHER:
	    {
	    	return fcm.readValue(this, sendBuffer);
	    }
	    default:
		// Any other registered code, for example Types.ARRAY, fails with -22082 and the numeric
		// code as text, such as "2003".
		throw DriverUtil.createExceptionWithArg(-22082, String.valueOf(parameterStatus[parameterIndex-1]));
	    }
	}
    }

    public final short getShort(int parameterIndex) throws SQLException {
	short res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getShort(sendBuffer);
	}
	return res;
    }

    public final String getString(int parameterIndex) throws SQLException {
	String res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // getNString(int) reuses this method, so both return the same decoded string.
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getString(sendBuffer);
	}
	return res;
    }

    public final Time getTime(int parameterIndex) throws SQLException {
	Time res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getTime(sendBuffer);
	}
	return res;
    }

    public final Timestamp getTimestamp(int parameterIndex) throws SQLException {
	Timestamp res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getTimestamp(sendBuffer);
	}
	return res;
    }

    public final void registerOutParameter(int parameterIndex, int sqlType)
    throws SQLException {

	synchronized(connection) {
	    // Registration needs an open statement but, unlike the getters, does not require
	    // sendBuffer to exist.
	    checkOpen();
	    firstColumnMeta().checkExtraColumnIndex(parameterIndex);
	    // Stored without checking that getObject can handle it, so an unsupported code only fails
	    // later in getObject; the cast to short is needed for the array and fits the standard
	    // java.sql.Types constants.
	    parameterStatus[parameterIndex - 1] = (short)sqlType;
	}
    }

    public final void registerOutParameter(int parameterIndex, int sqlType, int scale)
    throws SQLException {

	synchronized(connection) {
	    checkOpen();
	    firstColumnMeta().checkExtraColumnIndex(parameterIndex);
	    // Records the type exactly as the two-argument overload does, under the same lock and
	    // checks.
	    parameterStatus[parameterIndex - 1] = (short)sqlType;
	}
    }

    public final boolean wasNull() throws SQLException {
	boolean res;

	synchronized(connection) {
	    // Reports the flag last stored by setWasNull; isNull is separate and asks the column
	    // decoder directly.
	    res = lastValueNull;
	}
	return res;
    }

    public final Array getArray(int parameterIndex) throws SQLException {
	Array res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // getArray is called without the buffer, yet prepareParameter still demands a non-null
	    // sendBuffer first.
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getArray();
	}
	return res;
    }

    public final BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
	BigDecimal res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getBigDecimal(sendBuffer);
	}
	return res;
    }

    public final Blob getBlob(int parameterIndex) throws SQLException {
	Blob res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getBlob(this, sendBuffer);
	    // Tested after the Blob is built and while the lock is still held; when the connection's
	    // lastCommitMode is 88 the inherited reuseStatementId flag is set to true, otherwise it
	    // keeps its current value.
	    if (connection.lastCommitMode == 88) {
		reuseStatementId = true;
	    }
	}
	return res;
    }

    public final Clob getClob(int parameterIndex) throws SQLException {
	Clob res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getClob(this, sendBuffer);
	    // Same rule as getBlob: a lastCommitMode of 88 sets reuseStatementId to true.
	    if (connection.lastCommitMode == 88) {
		reuseStatementId = true;
	    }
	}
	return res;
    }

    public final Date getDate(int parameterIndex, Calendar cal) throws SQLException {
	Date res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // The caller's Calendar reaches the decoder untouched.
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getDate(sendBuffer, cal);
	}
	return res;
    }

    public final Object getObject(int parameterIndex, Map typeMap) throws SQLException {
	Object res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // Type selection is left to the column decoder together with the caller's map;
	    // parameterStatus is not read here, unlike getObject(int).
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getObject(this, sendBuffer, typeMap);
	}
	return res;
    }

    public final Ref getRef(int parameterIndex) throws SQLException {
	Ref res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    // Like getArray, getRef takes no buffer, but the buffer check in prepareParameter still
	    // applies.
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getRef();
	}
	return res;
    }

    public final Time getTime(int parameterIndex, Calendar cal) throws SQLException {
	Time res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getTime(sendBuffer, cal);
	}
	return res;
    }

    public final Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
	Timestamp res;

	synchronized(connection) {
	    prepareParameter(parameterIndex);
	    res = firstColumnMeta().extraColumns[parameterIndex - 1].getTimestamp(sendBuffer, cal);
	}
	return res;
    }

    public final void registerOutParameter(int parameterIndex, int sqlType, String typeName)
    throws SQLException {
	// typeName is not forwarded; only the index and type are recorded, and the delegate takes the
	// lock.
	registerOutParameter(parameterIndex, sqlType);
    }

    /***** PreparedStatement methods *****/

    public final void addBatch() throws SQLException {
	synchronized(connection) {
	    // A closed statement fails here before the type category is looked at.
	    checkOpen();
	    // Only statements of type category 3 can be batched.
	    if (ResultSetMetaData.mapTypeCategory(firstColumnMeta().type) == 3) {
		// On success this override only clears the current results; nothing else is recorded by
		// this method.
		clearResults();
	    }
	    else {
		// Any category other than 3 throws -22068 and leaves the current results in place.
		throw DriverUtil.createException(-22068);
	    }
	}
    }

    /***** ResultSetBase methods *****/

    public final void setWasNull(boolean value) {
	// The WasNullSetter hook, and the only way lastValueNull changes after construction.
	lastValueNull = value;
    }

    /***** Local methods *****/

    /** Prepare for a method call with parameter set. */
    private void prepareParameter(int parameterIndex) throws SQLException {
	// Callers must already hold the connection lock, since this method takes none; the checks run
	// in a fixed order: closed statement, then missing buffer, then index range.
	checkOpen();
	if (sendBuffer == null) {
	    // A null sendBuffer throws -22070 before the index is even checked, so an out-of-range
	    // index on such a statement reports this error instead.
	    throw DriverUtil.createException(-22070);
	}
	firstColumnMeta().checkExtraColumnIndex(parameterIndex);
    }

    public final java.net.URL getURL(int parameterIndex) throws SQLException {
	// Throws for every index without checking whether the statement is open.
	throw DriverUtil.createExceptionWithArg(-22000, "SQL DATALINK type");
    }

    public final boolean isWrapperFor(Class iface) throws java.sql.SQLException {
	// Throws rather than returning false, so a caller probing for a wrapper gets an exception.
	throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
    }

    public final Object unwrap(Class iface) throws java.sql.SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
    }

    public final RowId getRowId(int parameterIndex) throws java.sql.SQLException {
	// Row ids are unavailable by position as well as by name.
	throw DriverUtil.createExceptionWithArg(-22000, "rowid");
    }

    /***** Methods not implemented for CallableStatement *****/

    public final void registerOutParameter(String parameterName, int sqlType) throws SQLException {
	// This registration and each name-based setter after it fail with -22000 and the same
	// "procedure parameter names" text; only positional access is implemented.
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setURL(String parameterName, java.net.URL val) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setNull(String parameterName, int sqlType) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setBoolean(String parameterName, boolean value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setByte(String parameterName, byte value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setShort(String parameterName, short value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setInt(String parameterName, int value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setLong(String parameterName, long value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setFloat(String parameterName, float value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setDouble(String parameterName, double value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setBigDecimal(String parameterName, BigDecimal value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setString(String parameterName, String value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setBytes(String parameterName, byte[] value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setDate(String parameterName, Date value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setTime(String parameterName, Time value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setTimestamp(String parameterName, Timestamp value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setAsciiStream(String parameterName, java.io.InputStream value, int length) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setBinaryStream(String parameterName, java.io.InputStream value, int length) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setObject(String parameterName, Object value, int targetSqlType, int scale) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setObject(String parameterName, Object value, int targetSqlType) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setObject(String parameterName, Object value) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setCharacterStream(String parameterName, java.io.Reader value, int length) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setDate(String parameterName, Date value, Calendar cal) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setTime(String parameterName, Time value, Calendar cal) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final void setTimestamp(String parameterName, Timestamp value, Calendar cal) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final String getString(String parameterName) throws SQLException {
	// Name-based getters fail the same way, so callers must use the positional overloads.
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final boolean getBoolean(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final byte getByte(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final short getShort(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final int getInt(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final long getLong(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final float getFloat(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final double getDouble(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final byte[] getBytes(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Date getDate(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Time getTime(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Timestamp getTimestamp(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Object getObject(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final BigDecimal getBigDecimal(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Object getObject(String parameterName, Map map) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Ref getRef(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Blob getBlob(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Clob getClob(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Array getArray(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Date getDate(String parameterName, Calendar cal) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Time getTime(String parameterName, Calendar cal) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

    public final java.net.URL getURL(String parameterName) throws SQLException {
	throw DriverUtil.createExceptionWithArg(-22000, "procedure parameter names");
    }

	public final RowId getRowId(String parameterName) throws java.sql.SQLException {
		// Row-id access fails with the "rowid" text here, not with the parameter-names text.
		throw DriverUtil.createExceptionWithArg(-22000, "rowid");
	}

	public final void setRowId(String parameterName, RowId x) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "rowid");
	}

	public final void setNString(String parameterName, String value) throws java.sql.SQLException {
        // Delegates to setString(String, String), which throws, so this call fails with the
        // parameter-names error.
        setString(parameterName, value);
    }

	public final void setNCharacterStream(String parameterName, Reader value, long length) throws java.sql.SQLException {
        // Forwards to the long-length setCharacterStream, which throws -22000 naming
        // setCharacterStream.
        setCharacterStream(parameterName, value, length);
    }

	public final void setNClob(String parameterName, NClob value) throws java.sql.SQLException {
		if (value == null) {
			// A null NClob goes to setNull(String, int), which throws the parameter-names error.
			setNull(parameterName, Types.NCLOB);
			return;
		}
		// For a non-null value the NClob's stream and length are read first, so an exception from
		// those surfaces before the delegated call, which forwards to setClob and throws.
		setNClob(parameterName, value.getCharacterStream(), value.length());
	}

	public final void setClob(String parameterName, Reader reader, long length) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setClob");
	}

	public final void setBlob(String parameterName, InputStream inputStream, long length) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setBlob");
	}

	public final void setNClob(String parameterName, Reader reader, long length) throws java.sql.SQLException {
        // Forwarding to setClob makes the error text name setClob rather than setNClob.
        setClob(parameterName, reader, length);
	}  

	public final NClob getNClob(int parameterIndex) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "");
	}

	public final NClob getNClob(String parameterName) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "");
	}

	public final void setSQLXML(String parameterName, SQLXML value) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "SQLXML datatype");
    }

	public final SQLXML getSQLXML(int parameterIndex) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "SQLXML datatype");
	}  

	public final SQLXML getSQLXML(String parameterName) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "SQLXML datatype");
	}

	public final String getNString(int parameterIndex) throws java.sql.SQLException {
        // Uses the same decoding as getString; no separate national-character handling happens
        // here.
        return getString(parameterIndex);
    }

	public final String getNString(String parameterName) throws java.sql.SQLException {
        // Goes to the name-based getString, which throws the parameter-names error.
        return getString(parameterName);
    }

	public final java.io.Reader getNCharacterStream(int parameterIndex) throws java.sql.SQLException {
        // Forwards to getCharacterStream, which throws, so national streams are not available by
        // position either.
        return getCharacterStream(parameterIndex);
    }
	public final java.io.Reader getNCharacterStream(String parameterName) throws java.sql.SQLException {
        return getCharacterStream(parameterName);
    }

	public final java.io.Reader getCharacterStream(int parameterIndex) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "character stream");
	}

	public final java.io.Reader getCharacterStream(String parameterName) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "character stream");
	}

	public final void setBlob(String parameterName, Blob x) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setBlob");
	}

	public final void setClob(String parameterName, Clob x) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setClob");
	}

	public final void setAsciiStream(String parameterName, java.io.InputStream x, long length) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setAsciiStream"); }

	public final void setBinaryStream(String parameterName, java.io.InputStream x, long length) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setBinaryStream");

	}
	public final void setCharacterStream(String parameterName, java.io.Reader x, long length) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setCharacterStream");
	}

	public final void setAsciiStream(String parameterName, java.io.InputStream x) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setAsciiStream");
	}

	public final void setBinaryStream(String parameterName, java.io.InputStream x) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setBinaryStream");
	}

	public final void setCharacterStream(String parameterName, java.io.Reader reader) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setCharacterStream");
	}

	public final void setNCharacterStream(String parameterName, Reader value) throws java.sql.SQLException {
        // The two-argument setCharacterStream throws, so this fails with the setCharacterStream
        // text.
        setCharacterStream(parameterName, value);
	}

	public final void setClob(String parameterName, Reader reader) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setClob");
	}

	public final void setNClob(String parameterName, Reader reader) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setNClob");
	}

	public final void setBlob(String parameterName, InputStream binaryStream) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "setBlob");
	}

    public final boolean isNull(int parameterIndex) throws java.sql.SQLException {
    	boolean res;

    	synchronized(connection) {
    	    prepareParameter(parameterIndex);
    	    // Reads nullness from the buffer through the column decoder rather than from
    	    // lastValueNull, so it does not depend on a previous getter call for that parameter.
    	    res=firstColumnMeta().extraColumns[parameterIndex - 1].wasNull(sendBuffer);
    	}
    	return res;
    }


    public final <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // type.cast passes null through and throws ClassCastException on a mismatch; for a
        // parameter registered as Types.INTEGER, asking for Long.class fails because getObject
        // returns an Integer.
        return type.cast(getObject(parameterIndex));
    }

    public final <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        // The name-based getObject throws first, so the cast is never reached.
        return type.cast(getObject(parameterName));
    }
}
