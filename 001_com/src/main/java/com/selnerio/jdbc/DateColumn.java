/*
 * DATE column built on LengthIndicator, whose offset and length locate the value; text is read and
 * written through Row, passing 12 with them. Reads turn the text into java.sql.Date, or into a
 * Timestamp at midnight. Writes accept strings, Dates and Timestamps, falling back to the date
 * part when the text is a midnight timestamp. Numeric and boolean access throws -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

final class DateColumn extends LengthIndicator {

	DateColumn(IntMap buffer, int ix, int len, int offsetOfData,
			   boolean nullable, int charLen) throws SQLException {
		super(buffer, ix, len, offsetOfData, nullable, charLen);
	}

	final int getTypeId () { return 10; }

	final int getSqlType() { return Types.DATE; }

	final String getTypeName() { return "DATE"; }

	final Object getObject(Communicator connection, Row row) throws SQLException {
		return getDate(row);
	}
	
	final String getJavaClassName() throws SQLException {
		return "java.sql.Date";
	}

	final String getRawString(Row row) throws SQLException {
		return row.getDateTimeString(this, valueOffset, length, 12);
	}
	
	/**
	 * Date.valueOf expects yyyy-[m]m-[d]d and throws IllegalArgumentException, not SQLException,
	 * on other text.
	 */
	final Date getDate(Row row) throws SQLException {
		String value = getRawString(row);

		if (value == null) return null;

		return Date.valueOf(value);
	}
	
	/**
	 * Appends midnight with a nine-digit fraction, so yyyy-mm-dd becomes yyyy-mm-dd
	 * 00:00:00.000000000.
	 */
	final Timestamp getTimestamp(Row row) throws SQLException {
		String value = getRawString(row);

		if (value == null) return null;

		StringBuffer sbuf = new StringBuffer();
		sbuf.append(value).append(" 00:00:00.000000000");

		return Timestamp.valueOf(sbuf.toString());
	}

	final long getLong(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final double getDouble(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final float getFloat(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final BigDecimal getBigDecimal(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final BigDecimal getBigDecimalScaled(Row row, int scale) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final boolean getBoolean(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}
		
	final void setString(Communicator connection, Row row, String x) throws SQLException {
		setDateString(row, x);
	}

	/**
	 * Only a failure with SQLSTATE 22018 tries the fallback; other errors, and text that
	 * Timestamp.valueOf rejects, rethrow the first error. Example: yyyy-mm-dd 00:00:00 is written
	 * as its first ten characters, while yyyy-mm-dd 12:30:00 throws -22061.
	 */
	final void setDateString(Row row, String value) throws SQLException {
		try {
			row.setDateTimeString(this, dataOffsetOf(), length, 12, value);
		} catch (SQLException cause) {
			/* Fall back to the date part when the value is a timestamp at midnight. */
			if (!cause.getSQLState().equals("22018")) throw cause;

			Timestamp ts;
			try {
				ts = Timestamp.valueOf(value);
			} catch (IllegalArgumentException e) {
				throw cause;
			}

			// Characters 11 to 18 of the normalised Timestamp text are hh:mm:ss. Any nonzero time
			// or fraction is rejected with -22061, so no time of day is silently lost.
			value = ts.toString();
			if (!value.substring(11, 19).equals("00:00:00") || ts.getNanos() != 0) 
				throw SqlErrors.createError(-22061);

			value = value.substring(0, 10);

			/* Write again with the date part only. */
			row.setDateTimeString(this, valueOffset, length, 12, value);
		}
	}
	
	/**
	 * A null argument goes straight to row.setNull; non-null text is left-padded to ten characters
	 * first.
	 */
	final void setDate(Row row, Date x) throws SQLException {
		if (x != null) setDateString(row, padDate(x.toString()));
		else row.setNull(this);
	}

	/**
	 * The padded text keeps its time and fraction; if the row rejects it with 22018, setDateString
	 * keeps the date part of a midnight value.
	 */
	final void setTimestamp(Row row, Timestamp x) throws SQLException {
		if (x != null) setDateString(row, padTimestamp(x.toString()));
		else row.setNull(this);
	}	

	final void setBoolean(Row row, boolean x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final void setBigDecimal(Row row, BigDecimal x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final void setFloat(Row row, float x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final void setDouble(Row row, double x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final void setLong(Row row, long x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}
}
