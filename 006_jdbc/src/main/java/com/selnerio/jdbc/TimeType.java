/*
 * Column type for TIME values held as text in the row. Getters parse the text returned by readText
 * into a Time, or into a Timestamp on the server's date, and setters write text back through
 * writeText. Fractional seconds are dropped on conversion to Time, with a warning when they are
 * non-zero. setString also accepts a full timestamp string and keeps only its time part. The
 * numeric and boolean getters and setters here throw -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

final class TimeType extends ColumnBase {

	TimeType(IntMap intmap, int fieldpos, int fieldlen, int dataout,
		boolean updateable, int arrSize) {
		super(intmap, fieldpos, fieldlen, dataout, updateable, arrSize);
	}

	/**
	 * TIME(0)    -- 99:59:59
	 * TIME(1...) -- 99:59:59.000000000000000-001
	 */
	final int getDisplaySize() {
		// Eight characters for hh:mm:ss; otherwise a dot plus one character per fraction digit is
		// added, so TIME(3) gives 9 + 3 = 12.
		if (fractionDigits == 0) {
			return 8;
		}
		return 9 + fractionDigits; 
	}

	final int getTypeCode() {
		return java.sql.Types.TIME;
	}

	final String getTypeName() {
		StringBuffer buf = new StringBuffer();
		buf.append("TIME(").append(fractionDigits).append(")");
		return buf.toString();
	}

	final Object getObject(StatementContext statementContext, ValueAccessor row) {
		return getTime(row);
	}

	final String getString(ValueAccessor row) {
		return row.readText(this, offset, fractionDigits, 13);
	}

	final Time getTime(ValueAccessor row) {
		String text = getString(row);
		// A null text means the column is NULL, so no parsing is attempted.
		if (text == null) {
			return null;
		}
		if (fractionDigits > 0) {
			// Parses the fraction from index 9, after hh:mm:ss and the dot, capped at index 18 so
			// at most nine digits reach the int; for example 10:20:30.500 gives 500, raises a
			// warning and returns Time 10:20:30.
			int decimal = Integer.valueOf(text.substring(9,Math.min(18, text.length()))
				).intValue();
			if (decimal != 0) {
				/* Signal a warning if the fractional part is non-zero. */
				warningSink.addWarning(ErrorUtil.toWarning(ErrorUtil.createError(-22040)));
			}
			/* Correct format, but strip fractional seconds */
			return Time.valueOf(text.substring(0, 8));				
		} else {
			/* Normal format */
			return Time.valueOf(text);
		}
	}

	final Timestamp getTimestamp(ValueAccessor row) {
		String text = getString(row);
		if (text == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		// Joins the connection's server date with the stored time, giving the yyyy-mm-dd hh:mm:ss
		// form that Timestamp.valueOf parses.
		buf.append(row.connection.getServerDate().toString());
		buf.append(" ").append(text);
		return Timestamp.valueOf(buf.toString());
	}
	
	final String getJavaClassName() {
		return "java.sql.Time";
	}

	/**
	 * Numeric and boolean conversions are not supported for TIME and fail with -22006.
	 */
	final long getLong(ValueAccessor row) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final double getDouble(ValueAccessor row) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final float getFloat(ValueAccessor row) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final BigDecimal getBigDecimal(ValueAccessor row) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final BigDecimal getScaledBigDecimal(ValueAccessor row, int scale) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final boolean getBoolean(ValueAccessor row) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final void setString(StatementContext statementContext, ValueAccessor row, String value)
		throws SQLException {
		setString(row, value);
	}

	final void setString(ValueAccessor row, String value) throws SQLException {
		try {
			row.writeText(this, offset, fractionDigits, 13, value);
		} catch (SQLException e) {
			// Only SQLState 22018 from writeText starts the fallback that treats the value as a
			// full timestamp string.
			if (e.getSQLState().equals("22018")) {
				/* Check if we got a valid timestamp and if so convert it. */
				try {
					Timestamp.valueOf(value);
				} catch (IllegalArgumentException e2) {
					/* Not a timestamp either; propagate the original error. */
					throw e;
				}
				/* Yes, it was a timestamp. Cut the date off */
				row.writeText(this, offset, fractionDigits, 13, value.substring(11));
			} else {
				/* Some other error situation. */
				throw e;
			}
		}
	}

	final void setTime(ValueAccessor row, java.sql.Time value) throws SQLException {
		if (value != null) {
			// Time.toString yields hh:mm:ss, so a Time never carries fractional digits into the
			// column.
			setString(row, value.toString());
		} else {
			row.setNull(this);
		}
	}

	final void setTimestamp(ValueAccessor row, java.sql.Timestamp value) throws SQLException {
		if (value != null) {
			// Drops the first 11 characters, the yyyy-mm-dd date and its space, and keeps the time
			// portion of the padded text; a null argument stores NULL.
			setString(row, padTimestamp(value.toString()).substring(11));
		} else {
			row.setNull(this);
		}
	}

	final void setBoolean(ValueAccessor row, boolean value) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final void setLong(ValueAccessor row, long value) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final void setFloat(ValueAccessor row, float value) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final void setDouble(ValueAccessor row, double value) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final void setBigDecimal(ValueAccessor row, BigDecimal value) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}
}
