/*
 * Column type for TIMESTAMP values held as text in the row, read via readText and written via
 * writeText. getDate and getTime cut the date or the time part out of the text and warn when the
 * part being dropped is non-zero, while getTimestamp parses the whole text. setString retries a
 * failed write first as a date at midnight and then as a time on the current date. The typed
 * setters build the text and route it through setString.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

final class TimestampType extends ColumnBase {

	TimestampType(IntMap intmap, int fieldlengthpos, int datalength, int fieldtype,
		boolean core_type, int arrsize) {
		super(intmap, fieldlengthpos, datalength, fieldtype, core_type, arrsize);
	}

	final int getDisplaySize() {
		if (fractionDigits == 0) {
			return offset + 5;
		}
		return offset + 6;
	}

	final int getTypeCode() {
		return java.sql.Types.TIMESTAMP;
	}

	final String getTypeName() {
		StringBuffer buf = new StringBuffer();
		buf.append("TIMESTAMP(").append(fractionDigits).append(")");
		return buf.toString();
	}

	final Object getObject(StatementContext statementContext, ValueAccessor row) {
		return getTimestamp(row);
	}

	final String getString(ValueAccessor row) {
		return row.readText(this, offset, fractionDigits, 14);
	}

	final Date getDate(ValueAccessor row) {
		String text = getString(row);
		if (text == null) {
			return null;
		}
		// From index 11 on, the text is the time, after the ten-character date and its separating
		// space.
		String timePart = text.substring(11);
		
		/* Check if time is zero, issue warning if not */
		if (!timePart.substring(0, 8).equals("00:00:00")) {
			warningSink.addWarning(ErrorUtil.toWarning(ErrorUtil.createError(-22040)));
		} else if (fractionDigits > 0) {
			long decimals = Long.valueOf(timePart.substring(9, timePart.length())
				).longValue();
			if (decimals != 0) {
				warningSink.addWarning(ErrorUtil.toWarning(ErrorUtil.createError(-22040)));
			}
		}
		// The date comes from the first ten characters and is returned even when a warning was
		// issued.
		return Date.valueOf(text.substring(0, 10));				
	}

	final Time getTime(ValueAccessor row) {
		String text = getString(row);
		if (text == null) {
			return null;
		}
		String timePart = text.substring(11);
		if (fractionDigits > 0) {
			// Reads at most nine fraction digits, indexes 9 to 18 of the time part, so the value
			// fits in an int.
			int decimal = Integer.valueOf(timePart.substring(9, Math.min(18, timePart.length())
				), 10).intValue();
			if (decimal != 0) {
				/* Signal a warning if the fractional part is non-zero. */
				warningSink.addWarning(ErrorUtil.toWarning(ErrorUtil.createError(-22040)));
			}
			/* Correct format, but strip fractional seconds */
			return Time.valueOf(timePart.substring(0, 8));				
		} else {
			/* Normal format */
			return Time.valueOf(timePart);
		}
	}
	
	final Timestamp getTimestamp(ValueAccessor row) {
		String text = getString(row);
		if (text == null) {
			return null;
		}
		// The whole stored text is parsed directly, keeping its fractional seconds.
		return Timestamp.valueOf(text);
	}

	final String getJavaClassName() {
		return "java.sql.Timestamp";
	}

	/**
	 * Numeric and boolean conversions are not supported for TIMESTAMP and fail with -22006.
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
			// Tries the value as given; on SQLState 22018 it retries as a date plus midnight, then
			// as a time after the current date, and if every attempt fails it rethrows the first
			// error.
			row.writeText(this, offset, fractionDigits, 14, value);
		} catch (SQLException e) {
			if (e.getSQLState().equals("22018")) {
				/* Check if we got a valid date instead and assume midnight */
				try {
					row.writeText(this, offset, fractionDigits, 14,
						new StringBuffer().append(value).append(" 00:00:00.000000000").toString());
					return;
				} catch (SQLException e2) {
					if (!e2.getSQLState().equals("22018")) {
						/* Some other error, pass it upwards */
						throw e2;
					}
				}
				/* Check if we got a valid time instead and assume today */
				java.sql.Date now;
				// Prefers the server's date when the connection has one and otherwise uses the
				// local clock, so an input of 10:20:30 becomes yyyy-mm-dd 10:20:30 for that day.
				if (row.connection.hasServerDate()) {
					now = row.connection.getServerDate();
				} else {
					now = new Date(new GregorianCalendar().getTimeInMillis());
				}
				try {
					row.writeText(this, offset, fractionDigits, 14,
						new StringBuffer(padDate(now.toString()))
							.append(" ").append(value).toString());
				} catch (SQLException e3) {
					/* Invalid both as date and time. Propagate the first error. */
					throw e;
				}
			} else {
				/* Some other error. */
				throw e;
			}
		}
	}

	final void setDate(ValueAccessor row, java.sql.Date value) throws SQLException {
		if (value != null) {
			// Date.toString gives yyyy-mm-dd; the text is passed through padDate and then gets a
			// midnight time with a nine-digit zero fraction.
			setString(row, new StringBuffer(padDate(value.toString()))
				.append(" 00:00:00.000000000").toString());
		} else {
			row.setNull(this);
		}
	}

	final void setTime(ValueAccessor row, java.sql.Time value) throws SQLException {
		if (value != null) {
			// Uses the connection's server date as the day; Time.toString supplies hh:mm:ss with
			// no fraction.
			setString(row, new StringBuffer(padDate(row.connection.getServerDate().toString()))
				.append(" ").append(value.toString()).toString());
		} else {
			row.setNull(this);
		}
	}

	final void setTimestamp(ValueAccessor row, java.sql.Timestamp value) throws SQLException {
		if (value != null) {
			// The padded timestamp text goes through setString, so the same date and time
			// fallbacks apply; a null argument stores NULL.
			setString(row, padTimestamp(value.toString()));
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
