/*
 * Maps a fixed-length CHARACTER or NATIONAL CHARACTER column onto JDBC getters and setters,
 * converting every value through its string form. Reads go through getString, which hands the
 * column's absolute offset, declared length and byte multiplier to the ColumnValue. The numeric,
 * boolean and date-time getters then parse that string. Setters format their argument as a string
 * and write it, or stream bytes in, capped at length times multiplier bytes. Setters that get back
 * a non-negative stored length pass it to afterRead, a hook that does nothing here and that
 * subclasses may override.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/* package */class CharacterColumn extends ColumnBase {
	/**
	 * Declared length in characters; the byte capacity is this times multiplier.
	 */
	protected int           length;
	/* package */ boolean   national;
	/* package */ int       multiplier;

	@SuppressWarnings("deprecation")
	/* package */CharacterColumn(IntMap buffer, int parameterNumber, int offset, int nullBits, boolean isPrimaryKey,
	    int length,
	    boolean national) throws SQLException {
		super(buffer, parameterNumber, offset, nullBits, isPrimaryKey, length);
		assert (nullBits >= 2 && nullBits >= 3 && nullBits > 0);
		this.length = buffer.getInt(offset + 1 + 1);
		this.national = national;
		// Three bytes per character for national columns, one otherwise; every byte-size
		// calculation and ColumnValue call uses this factor.
		multiplier = national ? 3 : 1;
	}

	protected int getDataSize() {
		// One leading byte comes before the character data, which is why the stream readers start
		// at offset + 1; a national column of length 10 needs 1 + 10 * 3 = 31 bytes.
		return 1 + length * multiplier;
	}

	protected int getDeclaredLength(ColumnValue ctx) throws SQLException {
		return length;
	}

	/**
	 * Called by the setters with a non-negative stored length; empty here, so only overriding
	 * subclasses react.
	 */
	protected void afterRead(ColumnValue ctx, int actualLen) throws SQLException {}

	Object getValue(SessionContext session, ColumnValue ctx) throws SQLException {
		return getString(ctx);
	}

	String getClassName() throws SQLException {
		return "java.lang.String";
	}

	/**
	 * A null value reads as 0; surrounding blanks are trimmed, so " 42 " gives 42, and text that
	 * is not a whole long fails with error -22047.
	 */
	final long getLong(ColumnValue ctx) throws SQLException {
		String s = getString(ctx);

		if (s == null) {
			return 0;
		}

		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw describeException(false, SqlErrors.fromCode(-22047));
		}
	}

	String getString(ColumnValue ctx) throws SQLException {
		return ctx.getStringValue(this, getAbsoluteOffset(ctx), getDeclaredLength(ctx), multiplier);
	}

	final int getChars(ColumnValue ctx, char[] buffer) throws SQLException {
		return ctx.readChars(buffer, this, getAbsoluteOffset(ctx), getDeclaredLength(ctx), multiplier);
	}

	@SuppressWarnings("deprecation")
	final Date getDate(ColumnValue ctx) throws SQLException {
		String s = getString(ctx);
		String msg = "Date not on yyyy-mm-dd format";

		if (s == null) {
			return null;
		}

		s = s.trim();

		// Plain yyyy-mm-dd is tried first; if that fails, the value may be a full timestamp, from
		// which only the date part is kept.
		try {
			return Date.valueOf(s);
		} catch (IllegalArgumentException e) {
			Timestamp stamp;

			try {
				stamp = Timestamp.valueOf(s);
			} catch (IllegalArgumentException e2) {
				throw describeException(false,
				    SqlErrors.create(-22021, SqlErrors.truncate(s, 30), "java.sql.Date", msg));
			}

			// e was thrown but e2 seems ok!
			if (s.length() < 19) {
				throw describeException(false,
				    SqlErrors.create(-22021, SqlErrors.truncate(s, 30), "java.sql.Date", msg));
			}

			// A timestamp is accepted only with its full hh:mm:ss part (19 characters or more). A
			// non-midnight time or a non-zero fraction is dropped with a -22040 warning, yet the
			// first 10 characters are still returned as the date.
			if (!s.substring(11, 19).equals("00:00:00") || stamp.getNanos() != 0) {
				warnings.addWarning(SqlErrors.toWarning(describeException(false, SqlErrors.fromCode(-22040))));
			}

			return Date.valueOf(s.substring(0, 10));
		}
	}

	@SuppressWarnings("deprecation")
	final Time getTime(ColumnValue ctx) throws SQLException {
		String s = getString(ctx);

		if (s == null) {
			return null;
		}

		String msg = "Time not on hh:mm:ss[.x] format";

		s = s.trim();

		try {
			// Up to 8 characters is plain hh:mm:ss; 19 or more cannot be a Time, so Time.valueOf
			// throws and the value goes to the timestamp path in the catch.
			if (s.length() <= 8 || s.length() >= 19) {
				return Time.valueOf(s);
			}

			// Lengths 9 to 18 must be hh:mm:ss, a dot and a fraction; for example 10:15:30.500
			// warns with -22040 because 500 is non-zero, and returns 10:15:30.
			if (s.charAt(8) != '.') {
				throw describeException(false,
				    SqlErrors.create(-22021, SqlErrors.truncate(s, 30), "java.sql.Time", msg));
			}

			String fracSec = s.substring(9, s.length());

			// A non-numeric fraction throws NumberFormatException, a subclass of
			// IllegalArgumentException, so it also reaches the timestamp fallback below.
			Integer i = Integer.valueOf(fracSec);

			if (i.intValue() != 0) {
				warnings.addWarning(
				    SqlErrors.toWarning(describeException(false, SqlErrors.fromCode(-22040))));
			}

			return Time.valueOf(s.substring(0, 8));
		} catch (IllegalArgumentException e) {
			Timestamp stamp;

			try {
				stamp = Timestamp.valueOf(s);
			} catch (IllegalArgumentException e2) {
				throw describeException(false,
				    SqlErrors.create(-22021, SqlErrors.truncate(s, 30), "java.sql.Time", msg));
			}

			// e was thrown but e2 seems ok!
			if (s.length() < 19) {
				throw describeException(false,
				    SqlErrors.create(-22021, SqlErrors.truncate(s, 30), "java.sql.Time", e.getMessage()));
			}

			// Only the hh:mm:ss slice at 11..19 of a full timestamp is kept; a non-zero fraction
			// is dropped with a warning.
			if (stamp.getNanos() != 0) {
				warnings.addWarning(
				    SqlErrors.toWarning(describeException(false, SqlErrors.fromCode(-22040))));
			}

			return Time.valueOf(s.substring(11, 19));
		}
	}

	final Timestamp getTimestamp(ColumnValue ctx) throws SQLException {
		String s = getString(ctx);
		String msg = "Timestamp not on yyyy-mm-dd hh:mm:ss[.x] format";

		if (s == null) {
			return null;
		}

		s = s.trim();

		try {
			// Tried in order: a full timestamp, then a bare date, then a bare time.
			return Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			try {
				Date.valueOf(s);

				// A date of exactly 10 characters becomes midnight of that day. Any other
				// date-parsable text fails here with an SQLException, which the
				// IllegalArgumentException catch below does not intercept.
				if (s.length() != 10) {
					throw describeException(false, SqlErrors.create(-22021, SqlErrors.truncate(s, 30),
					    "java.sql.Timestamp", msg));
				}

				return Timestamp.valueOf(s + " 00:00:00");
			} catch (IllegalArgumentException e2) {
				// Ok, not a date. Assume time.
			}

			// Text that is neither a timestamp nor a date is taken as a time of day on the
			// connection's session date.
			Date date = ctx.connection.getSessionDate();

			try {
				return Timestamp.valueOf(date.toString() + " " + s);
			} catch (IllegalArgumentException e3) {
				throw describeException(false,
				    SqlErrors.create(-22021, SqlErrors.truncate(s, 30), "java.sql.Timestamp", msg));
			}
		}
	}

	InputStream getBinaryStream(SessionContext session, ColumnValue ctx) throws SQLException {
		return ctx.getBinaryStream(session, this, getDeclaredLength(ctx), multiplier);
	}

	final boolean getBoolean(ColumnValue ctx) throws SQLException {
		String s = getString(ctx);

		if (s == null) {
			return false;
		}

		// Null reads as false; after trimming, only text equal to true (ignoring case) gives true,
		// and anything else gives false.
		Boolean b = Boolean.valueOf(s.trim());

		return b.booleanValue();
	}

	final boolean isFixedLength() {
		return true;
	}

	final boolean isSearchable() {
		return false;
	}

	void setStringFor(SessionContext session, ColumnValue ctx, String s) throws SQLException {
		// National columns are written through setNumberString, others through setStringFixed; a
		// negative result skips the afterRead hook.
		int len = national ? ctx.setNumberString(this, length, s) : ctx
		    .setStringFixed(this, length, s);

		if (len >= 0) {
			afterRead(ctx, len);
		}
	}

	final void setDate(ColumnValue ctx, Date date) throws SQLException {
		if (date != null) {
			String s = date.toString();

			// Pads the Date.toString output on the left with zeros to 10 characters.
			if (s.length() < 10) {
				s = SqlErrors.repeat('0', 10 - s.length()) + s;
			}

			setString(ctx, s);
		} else {
			ctx.setNull(this);
		}
	}

	final void setTime(ColumnValue ctx, Time time) throws SQLException {
		if (time != null) {
			setString(ctx, time.toString());
		} else {
			ctx.setNull(this);
		}
	}

	final void setTimestamp(SessionContext session, ColumnValue ctx, Timestamp stamp) throws SQLException {
		if (stamp != null) {
			String s = stamp.toString();

			int dot = s.lastIndexOf('.');

			// Left-pads with zeros until the fraction dot sits at index 19, the width of
			// yyyy-mm-dd hh:mm:ss; for example, a dot at index 18 gets one leading zero.
			if (dot < 19) {
				s = SqlErrors.repeat('0', 19 - dot) + s;
			}

			setString(ctx, s);
		} else {
			ctx.setNull(this);
		}
	}

	final void setBinaryStream(SessionContext session, ColumnValue ctx, InputStream value, int length) throws SQLException {
		// The stream is capped at the column's byte capacity, length times multiplier.
		int len = ctx.setBytesFromStream(this, this.length * multiplier, value, length);

		if (len >= 0) {
			afterRead(ctx, len);
		}
	}

	final void setBinaryStreamNoLength(ColumnValue ctx, InputStream value) throws SQLException {
		int len = ctx.setStreamUnbounded(this, this.length * multiplier, value);

		if (len >= 0) {
			afterRead(ctx, len);
		}
	}

	final void setLong(ColumnValue ctx, long v) throws SQLException {
		setString(ctx, Long.toString(v));
	}

	final void setDouble(ColumnValue ctx, double v) throws SQLException {
		// Infinity and NaN are rejected with -22047 before anything is written.
		if (Double.isInfinite(v) || Double.isNaN(v)) {
			throw describeError(SqlErrors.fromCode(-22047));
		}

		setString(ctx, Double.toString(v));
	}

	final void setFloat(ColumnValue ctx, float v) throws SQLException {
		if (Float.isInfinite(v) || Float.isNaN(v)) {
			throw describeError(SqlErrors.fromCode(-22047));
		}

		setString(ctx, Float.toString(v));
	}

	final void setBigDecimal(ColumnValue ctx, BigDecimal v) throws SQLException {
		if (v != null) {
			setString(ctx, v.toString());
		} else {
			ctx.setNull(this);
		}
	}

	final void setBoolean(ColumnValue ctx, boolean v) throws SQLException {
		setString(ctx, new Boolean(v).toString());
	}

	InputStream getAsciiStream(SessionContext session, ColumnValue ctx) throws SQLException {
		// National columns are streamed in mode 3, others in mode 1.
		if (national) {
			int length = getDeclaredLength(ctx);

			// A null column yields a null stream rather than an empty one.
			if (ctx.checkNull(this, getAbsoluteOffset(ctx))) {
				return null;
			}

			// The stream begins one byte past the column's absolute offset, after the leading
			// byte, and reads length characters in mode 3 for national columns.
			return new ColumnInputStream(session, ctx, ctx.base + getAbsoluteOffset(ctx) + 1, length, 3, true);
		} else {
			int length = getDeclaredLength(ctx);

			if (ctx.checkNull(this, getAbsoluteOffset(ctx))) {
				return null;
			}

			return new ColumnInputStream(session, ctx, ctx.base + getAbsoluteOffset(ctx) + 1, length, 1, true);
		}
	}

	final void setUnicodeStream(SessionContext session, ColumnValue ctx, InputStream value, int length) throws SQLException {
		// The caller's stream is wrapped in a DecodingInputStream before the copy into the column,
		// which is limited to the column's byte capacity.
		int len = ctx.setBytesFromStream(this, this.length * multiplier, new DecodingInputStream(value, length,
		    2, multiplier), length);

		if (len >= 0) {
			afterRead(ctx, len);
		}
	}

	Reader getCharacterStream(SessionContext session, ColumnValue ctx) throws SQLException {
		int length = getDeclaredLength(ctx);
		boolean national = this.national;

		if (ctx.checkNull(this, getAbsoluteOffset(ctx))) {
			return null;
		}

		// Like getAsciiStream, the reader starts after the leading byte and uses 3 for national
		// columns, 1 otherwise.
		return new ColumnReader(ctx, ctx.base + getAbsoluteOffset(ctx) + 1, length, national ? 3 : 1);
	}

	final void setCharacterStream(SessionContext session, ColumnValue ctx, Reader reader, int length) throws SQLException {
		if (reader != null) {
			// ReaderInputStream turns a non-null reader into bytes using the multiplier, and those
			// bytes are copied into at most length * multiplier bytes; a null reader stores SQL
			// NULL.
			int len = ctx.setBytesFromStream(this, this.length
			    * multiplier, new ReaderInputStream(reader, multiplier, null), length);

			if (len >= 0) {
				afterRead(ctx, len);
			}
		} else {
			ctx.setNull(this);
		}
	}

	final void setCharacterStreamNoLength(ColumnValue ctx, Reader reader) throws SQLException {
		if (reader != null) {
			// Same as setCharacterStream, but with no length hint, through setStreamUnbounded.
			int len = ctx.setStreamUnbounded(this, this.length * multiplier, new ReaderInputStream(reader, multiplier, null));

			if (len >= 0) {
				afterRead(ctx, len);
			}
		} else {
			ctx.setNull(this);
		}
	}

	String readTypeName() {
		// For example, a national column of length 10 is named NATIONAL CHARACTER(10).
		return (national ? "NATIONAL " : "") + "CHARACTER(" + length + ")";
	}

	int getScale() {
		return 1;
	}

	int getPrecision() {
		// Precision is the declared length in characters, not in bytes.
		return length;
	}
}
