/*
 * Handles TIMESTAMP columns the way TimeType handles TIME, reading and writing text through the
 * codec's date-time routines with format argument 14. getDate and getTime cut the date or the time
 * out of that text and add warning -22040 when something nonzero is dropped, while getTimestamp
 * parses it whole. writeString retries a rejected string first as a date with midnight appended,
 * then as a time prefixed with a date. Numeric and boolean conversions are rejected with -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

/* Meta-data for TIMESTAMP column type */
final class TimestampType extends NumericColumn {
    TimestampType(IntMap map, int startPos, int ordNum, int mappedType,
		  int dataPos, boolean isnullable, int domain)
	throws java.sql.SQLException
    {
	super(map, startPos, ordNum, mappedType, dataPos, isnullable, domain);
    }

    @Override
    final int getDisplaySize()
    {
	// Scale 0 uses precision + 5 characters; a nonzero scale adds one more.
	if (scale == 0)
	    return precision + 5;

	return precision + 6;
    }

    @Override
    final int getJdbcType() {
	return java.sql.Types.TIMESTAMP;
    }

    @Override
    final String getTypeName() {
	return "TIMESTAMP(" + scale + ")";
    }

    @Override
    final Object readValue(StatementContext stmtctx, ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	return getTimestamp(codec);
    }

    @Override
    final String getJavaClassName() throws java.sql.SQLException {
	return "java.sql.Timestamp";
    }

    // 4. Accessor methods...
    @Override
    final String getString(ColumnValueCodec codec) throws java.sql.SQLException
    {
	return codec.getDateTimeString(this, precision, scale,
				       14);
    }

    @Override
    final Date getDate(ColumnValueCodec codec) throws java.sql.SQLException {
	String s;
	if ((s = getString(codec)) == null)
	    return null;

	// Index 11 skips the "yyyy-mm-dd " prefix, so sub starts with hh:mm:ss.
	String sub = s.substring(11);

	// A non-midnight time warns and skips the fraction check; only at midnight with scale above 0
	// is the fraction checked, so "00:00:00.000001" parses as 1 and also warns.
	if (!sub.substring(0, 8).equals("00:00:00")) {
	    java.sql.SQLException wex =
		wrapError(false,
			  DriverUtil.createException(-22040));
	    warnings.addWarning(DriverUtil.toSqlWarning(wex));
	}
	else if (scale > 0) {
	    if (Long.valueOf(sub.substring(9, sub.length())) != 0) {
	        java.sql.SQLException wex =
	      	    wrapError(false,
			      DriverUtil.createException(-22040));
	        warnings.addWarning(DriverUtil.toSqlWarning(wex));
	    }
	}

	// The first 10 characters are returned as the date whatever was dropped.
	return Date.valueOf(s.substring(0, 10));
    }

    @Override
    final Time getTime(ColumnValueCodec codec) throws java.sql.SQLException {
	String s;
	if ((s = getString(codec)) == null)
	    return null;

	String sub = s.substring(11);

	if (scale > 0)
	{
	    // As in TimeType, at most 9 fraction digits from index 9 are parsed; a nonzero fraction
	    // warns, and only hh:mm:ss is kept.
	    int maxpos = Math.min(18, sub.length());

	    /* java.sql.Time can't hold fractions of a second, so add a
	     * warning when the fractional part is not zero
	     */
	    if (Integer.valueOf(sub.substring(9, maxpos)) != 0) {
	        java.sql.SQLException wex =
	      	    wrapError(false,
			      DriverUtil.createException(-22040));
                warnings.addWarning(DriverUtil.toSqlWarning(wex));
	    }

	    return Time.valueOf(sub.substring(0, 8));
	}
	else
	    return Time.valueOf(sub);
    }

    @Override
    final Timestamp getTimestamp(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	String s;
	if ((s = getString(codec)) == null)
	    return null;

	return Timestamp.valueOf(s);
    }

    @Override
    final long getLong(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	throw wrapError(false,
			DriverUtil.createException(-22006));
    }

    @Override
    final double getDouble(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	throw wrapError(false,
			DriverUtil.createException(-22006));
    }

    @Override
    final float getFloat(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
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
			 String s)
	throws java.sql.SQLException
    {
	writeString(codec, s);
    }

    @Override
    final void writeString(ColumnValueCodec codec, String s)
	throws java.sql.SQLException
    {
	// Up to three writes are tried, each moving on only when the previous one failed with SQLSTATE
	// 22018.
	try {
	    codec.setDateTimeFromString(this, precision, scale,
					14, s);
	}
	catch (java.sql.SQLException sqlex) {
	    if (sqlex.getSQLState().equals("22018")) {
		/* Be permissive and accept a date when setting TIMESTAMP
		 * column
		 */
		try {
		    // A bare date becomes that date plus " 00:00:00.000000000".
		    codec.setDateTimeFromString(this, precision, scale,
						14,
						s + " 00:00:00.000000000");

		    return;
		}
		catch (java.sql.SQLException dex) {
		    // A failure other than 22018 on the date retry is thrown as is.
		    if (dex.getSQLState().equals("22018")) {
			/* Be permissive and accept a time when setting
			 * TIMESTAMP column, prefixed with the session date
			 * or else the current date
			 */
			Date idate = (codec.getConnection().isDateAware()
				      ? codec.getConnection().getSessionDate()
				      : new java.sql.Date(new GregorianCalendar().getTimeInMillis()));

			// The prefix is the session date when the connection is date aware, otherwise the
			// current date from a new GregorianCalendar, with the time text joined after a space.
			try {
			    codec.setDateTimeFromString(this, precision, scale,
							14,
							padLeftTo10(idate.toString()) + " " + s);

			    return;
			}
			catch (java.sql.SQLException idex) {
			    // report the original error below
			}
		    }
		    else
			throw dex;
		}

		// If every retry failed with 22018, the first error is reported rather than a later one.
		throw sqlex;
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
    final void setDate(ColumnValueCodec codec, Date date)
	throws java.sql.SQLException
    {
	// A date is written with midnight and nine zero fraction digits.
	if (date != null)
	    writeString(codec,
			padLeftTo10(date.toString()) + " 00:00:00.000000000");
	else
	    codec.setNull(this);
    }

    @Override
    final void setTime(ColumnValueCodec codec, Time time)
	throws java.sql.SQLException
    {
	if (time != null) {
	    // Unlike the writeString fallback, this always uses the session date, without checking
	    // date awareness.
	    Date date = codec.getConnection().getSessionDate();

	    writeString(codec,
			padLeftTo10(date.toString()) + " " + time.toString());
	}
	else
	    codec.setNull(this);
    }

    @Override
    final void setTimestamp(ColumnValueCodec codec, Timestamp timestamp)
	throws java.sql.SQLException
    {
	if (timestamp != null) {
	    /* Check if the string contains a decimal point and if not add one */
	    writeString(codec,
			padDecimalPoint(timestamp.toString()));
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
