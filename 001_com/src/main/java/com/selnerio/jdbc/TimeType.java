/*
 * Handles TIME columns, stored as numeric data, by reading and writing them as text through the
 * codec's date-time routines with the format argument 13. getTime turns that text into
 * java.sql.Time, with a warning when a nonzero fraction is dropped, and getTimestamp prefixes the
 * connection's session date. All numeric and boolean reads and writes are rejected with -22006.
 * Writes go through writeString, which also accepts a full timestamp and keeps only its time part.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/* Meta-data for TIME column type */
final class TimeType extends NumericColumn {

    TimeType(IntMap map, int startPos, int ordNum, int mappedType,
	     int dataPos, boolean isnullable, int domain)
	throws java.sql.SQLException
    {
	super(map, startPos, ordNum, mappedType, dataPos, isnullable, domain);
    }

    @Override
    final int getDisplaySize()
    {
	// Scale 0 gives "hh:mm:ss", 8 characters; otherwise a point and scale digits follow, so scale
	// 3 gives 12.
	if (scale == 0)
	    return 8;

	return 9 + scale;
    }

    @Override
    final int getJdbcType() {
	return java.sql.Types.TIME;
    }

    @Override
    final String getTypeName() {
	return "TIME(" + scale + ")";
    }

    @Override
    final Object readValue(StatementContext stmtctx, ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	return getTime(codec);
    }

    @Override
    final String getJavaClassName() throws java.sql.SQLException {
	return "java.sql.Time";
    }

    // 4. Accessor methods...
    @Override
    final String getString(ColumnValueCodec codec) throws java.sql.SQLException
    {
	return codec.getDateTimeString(this, precision, scale,
				       13);
    }

    @Override
    final Time getTime(ColumnValueCodec codec) throws java.sql.SQLException
    {
	String s;
	if ((s = getString(codec)) == null)
	    return null;

	if (scale > 0) {
	    // Fraction digits start at index 9 and stop by index 18, so at most 9 are parsed;
	    // "12:34:56.789" yields 789, a warning, and 12:34:56.
	    int maxpos = Math.min(18, s.length());

	    /* java.sql.Time can't hold fractions of a second, so add a
	     * warning when the fractional part is not zero
	     */
	    if (Integer.valueOf(s.substring(9, maxpos)) != 0) {
	        java.sql.SQLException wex =
		    wrapError(false,
			      DriverUtil.createException(-22040));
	        warnings.addWarning(DriverUtil.toSqlWarning(wex));
	    }

	    return Time.valueOf(s.substring(0, 8));
	}
	else
	    return Time.valueOf(s);
    }

    @Override
    final Timestamp getTimestamp(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	String s;
	if ((s = getString(codec)) == null)
	    return null;

	// The stored value has no date, so the session date supplies it, giving the session date plus
	// " 12:34:56".
	Date date = codec.getConnection().getSessionDate();
	return Timestamp.valueOf(date.toString() + " " + s);
    }

    @Override
    final long getLong(ColumnValueCodec codec) throws java.sql.SQLException {
	throw wrapError(false,
			DriverUtil.createException(-22006));
    }

    @Override
    final double getDouble(ColumnValueCodec codec) throws java.sql.SQLException
    {
	throw wrapError(false,
			DriverUtil.createException(-22006));
    }

    @Override
    final float getFloat(ColumnValueCodec codec) throws java.sql.SQLException {
	throw wrapError(false,
			DriverUtil.createException(-22006));
    }

    @Override
    final BigDecimal getBigDecimal(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	throw wrapError(false,
			DriverUtil.createException(-22006));
    }

    @Override
    final BigDecimal getScaledBigDecimal(ColumnValueCodec codec, int scale)
	throws java.sql.SQLException
    {
	throw wrapError(false,
			DriverUtil.createException(-22006));
    }

    @Override
    final boolean getBoolean(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	throw wrapError(false,
			DriverUtil.createException(-22006));
    }

    // 5. Modifier methods...
    @Override
    final void setString(StatementContext stmtctx, ColumnValueCodec codec,
			 String s) throws java.sql.SQLException
    {
	writeString(codec, s);
    }

    @Override
    final void writeString(ColumnValueCodec codec, String s)
	throws java.sql.SQLException
    {
	/* Be permissive and accept full timestamp when setting
	 * TIME column
	 */
	try {
	    codec.setDateTimeFromString(this, precision, scale,
					13, s);
	}
	catch (java.sql.SQLException sqlex) {
	    // Only SQLSTATE 22018 triggers the retry; any other failure is rethrown unchanged.
	    if (sqlex.getSQLState().equals("22018")) {
		// The timestamp check only validates; if it fails, the original codec error is thrown, not
		// the parse error.
		try {
		    // throws IllegalArgumentException if the
		    // string is not a valid timestamp either
		    Timestamp.valueOf(s);
		}
		catch (IllegalArgumentException ex) {
		    throw sqlex;
		}

		// Index 11 skips "yyyy-mm-dd ", leaving the time and any fraction.
		codec.setDateTimeFromString(this, precision, scale,
					    13,
					    s.substring(11));
	    }
	    else
		throw sqlex;
	}
    }

    @Override
    final void setBoolean(ColumnValueCodec codec, boolean b)
	throws java.sql.SQLException
    {
	throw wrapSetError(DriverUtil.createException(-22006));
    }

    @Override
    final void setTime(ColumnValueCodec codec, Time time)
	throws java.sql.SQLException
    {
	// Null stores SQL NULL; otherwise the standard hh:mm:ss text is written.
	if (time != null)
	    writeString(codec, time.toString());
	else
	    codec.setNull(this);
    }

    @Override
    final void setTimestamp(ColumnValueCodec codec, Timestamp timestamp)
	throws java.sql.SQLException
    {
	// padDecimalPoint runs on the whole timestamp text before the date and space are cut off at
	// index 11.
	if (timestamp != null) {
	    /* Check if the string contains a decimal point and if not add one */
	    String s = padDecimalPoint(timestamp.toString());
	    /* Set only the time part */
	    writeString(codec, s.substring(11));
	}
	else
	    codec.setNull(this);
    }

    @Override
    final void setBigDecimal(ColumnValueCodec codec, BigDecimal bigDecimal)
	throws java.sql.SQLException
    {
	throw wrapSetError(DriverUtil.createException(-22006));
    }

    @Override
    final void setFloat(ColumnValueCodec codec, float f)
	throws java.sql.SQLException
    {
	throw wrapSetError(DriverUtil.createException(-22006));
    }

    @Override
    final void setDouble(ColumnValueCodec codec, double d)
	throws java.sql.SQLException
    {
	throw wrapSetError(DriverUtil.createException(-22006));
    }

    @Override
    final void setLong(ColumnValueCodec codec, long l)
	throws java.sql.SQLException
    {
	throw wrapSetError(DriverUtil.createException(-22006));
    }
}
