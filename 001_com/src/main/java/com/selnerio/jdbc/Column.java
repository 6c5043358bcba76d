/*
 * Abstract base for one column of a result or parameter row: most conversion getters and setters
 * default to throwing SQL error -22006, and a subclass overrides only the conversions its type
 * supports. The metadata constructor reads ids, flags and the name from an IntMap descriptor,
 * while the offset-only constructor builds an unnamed, nullable column. Byte, short and int
 * getters narrow the result of getLong, and the matching setters widen into setLong. BigDecimal,
 * double and float getters parse the text from getRawString. setObject picks a setter from the
 * argument's runtime class, and the Calendar variants shift values by the calendar's zone and DST
 * offsets.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

abstract class Column {

	protected String name;
	protected int tableId;
	protected int columnNumber;
	protected int domainId;
	/**
	 * unnamed packs flags into positions of its value: the tens position drives isScalar,
	 * isCollection and isReference, and the hundreds digit drives the null-flag tests.
	 */
	protected int unnamed;
	
	/* The byte offset in the data part of a buffer for this column's value. */
	protected int dataOffset;
	
	/**
	 * Output offset, set together with the data offset.
	 */
	protected int dataOutOffset; 
	
	/**
	 * Whether the column accepts null.
	 */
	protected boolean nullable; 
	protected int columnSize;
	protected ResultSetBase warnings = null;
		
	/**
	 * Reads consecutive descriptor slots after offsetInCd: +6 table id, +7 column number, +8
	 * domain id, +9 the unnamed flags, +4 an offset handed to buffer.setIntPos at mappingOffset,
	 * and +5 the offset of the name string.
	 */
	Column(IntMap buffer, int mappingOffset, int offsetInCd, int offsetOfData,
			boolean isOut, int size) {
		tableId = buffer.getInt(offsetInCd + 6);
		columnNumber = buffer.getInt(offsetInCd + 7);
		domainId = buffer.getInt(offsetInCd + 8);
		unnamed = buffer.getInt(offsetInCd + 9);
		
		int cdOffset = buffer.getInt(offsetInCd + 4);
		buffer.setIntPos(mappingOffset, cdOffset);
		int nameOffset = buffer.getInt(offsetInCd + 5);
		name = buffer.readStr(nameOffset);
		this.dataOffset = offsetOfData;
		// nullable takes the isOut argument, and setNull rejects nulls when it is false.
		this.nullable = isOut;
		this.columnSize = size;
	}
	
	/**
	 * Leaves all metadata zero and the name empty and marks the column nullable, so setNull is
	 * accepted; dataOutOffset stays 0 until setOffsets runs.
	 */
	Column(int offset) {
		dataOffset = offset;
		tableId = 0;
		columnNumber = 0;
		domainId = 0;
		unnamed = 0;
		name = "";
		nullable = true;
		columnSize = 0;
	}
	
	public String toString() {
		String type;
		// A failing getTypeName is shown as ERROR! instead of being thrown, so the dump still
		// prints the remaining fields.
		try { type = getTypeName(); } catch(Exception e) { type = "ERROR!"; }
		
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append("Column ").append(name)
		    .append("\nType name:     ").append(type)
				.append((nullable ? " " : " NOT ")).append("NULL")
				.append("\nTable id:      ").append(tableId)
				.append("\nColumn number: ").append(columnNumber)
				.append("\nDomain id:     ").append(domainId)
				.append("\nUnnamed:       ").append(unnamed)
				.append("\nData offset:   ").append(dataOffset)
				.append("\nData out offset:   ").append(dataOutOffset)
				.append("\nData length:   ").append(getDataLength());

		return sbuf.toString();
	}
	
	abstract int getDataLength();
	
	abstract int getTypeId () throws SQLException;
	
	abstract int getSqlType () throws SQLException;
	
	abstract String getTypeName() throws SQLException;
	
	abstract Object getObject(Communicator connection, Row row) throws SQLException; 
	
	boolean isStreamed() { return false; }
	
	abstract String getJavaClassName() throws SQLException; 

	static boolean supportsLocator() { return true; }
	
	boolean isUpdatable() { return true; }

	/**
	 * Uses the low three bits of unnamed/10, not its decimal digit, and 2 or 3 means a collection,
	 * so isScalar and isCollection are exact complements. Example: unnamed 30 gives 3, a
	 * collection and a reference; 125 gives 12&7 = 4, scalar; 100 gives 10&7 = 2, a collection.
	 */
	final boolean isScalar() {
		if ((((unnamed/10)&07) == 2) || (((unnamed/10)&07) == 3)) return false;
		return true;
	}

	final boolean isCollection() {
		if ((((unnamed/10)&07) == 2) || (((unnamed/10)&07) == 3)) return true;
		return false;
	}

	final boolean isReference() {
		if (((unnamed/10)&07) == 3) return true;
		return false;
	}

	/**
	 * Tests the hundreds decimal digit: 0 or 1 counts as clear, while 2 and 3 have their own tests
	 * below. Example: unnamed 250 gives 2, so isNullFlagTwo is true and this is false. A negative
	 * unnamed yields a negative remainder and counts as clear.
	 */
	final boolean hasNullBitClear() {
		if (((unnamed/(10*10))%10) < 2) return true;
		return false;
	}

	final boolean isNullFlagTwo() {
		if (((unnamed/(10*10))%10) == 2) return true;
		return false;
	}
	
	final boolean isNullFlagThree() {
		if (((unnamed/(10*10))%10) == 3) return true;
		return false;
	}

	InputStream getAsciiStream(Communicator connection, Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	/**
	 * Returns null when the raw text is null. Blank or unparsable text throws through
	 * throwConversionError with the untrimmed text, while parsing uses the trimmed text, so " 1.50
	 * " gives 1.50.
	 */
	protected final BigDecimal readBigDecimal(Row row) throws SQLException {
		String value = getRawString(row);
		BigDecimal obj = null;
		if (value != null) {
			String trimmed = value.trim();
			if (trimmed.length() == 0) // an empty string is reported as a conversion error
				throwConversionError(value);

			try {
				obj = new BigDecimal(trimmed);
			} catch (NumberFormatException e) {
				throwConversionError(value);
			}
		}
		return obj;
	}

	/**
	 * Rounds half to even, so 2.345 at scale 2 gives 2.34 and 2.355 gives 2.36. Warning -22040 is
	 * added only when fraction digits are dropped; raising the scale, as 2.5 to 2.50, adds none.
	 * The warnings field starts null, so it must be assigned before a value is scaled down.
	 */
	protected final BigDecimal scaleTo(BigDecimal obj, int scale) throws SQLException {
		if (obj.scale() > scale) {
			warnings.addWarning(SqlErrors.toWarning(SqlErrors.createError(-22040)));
		}
		return obj.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
	}

	BigDecimal getBigDecimal(Row row) throws SQLException {
		return readBigDecimal(row);
	}

	/**
	 * A null value skips scaling and is returned as null.
	 */
	BigDecimal getBigDecimalScaled(Row row, int scale) throws SQLException {
		BigDecimal obj = readBigDecimal(row);
		if (obj != null) return scaleTo(obj, scale);
		return null;
	}

	InputStream getUnicodeStream(Communicator connection, Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	boolean getBoolean(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	/**
	 * Narrows getLong by a cast and checks the round trip: 300 casts to 44, which differs, so
	 * -22047 is thrown; -128 survives and is returned.
	 */
	final byte getByte(Row row) throws SQLException {
		long temp = getLong(row);
		byte ret = (byte)temp;
		if ((long)ret!=temp) throw SqlErrors.createError(-22047);
		return ret;
	}

	byte[] getBytes(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	Date getDate(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	/**
	 * A null raw value gives 0.0. parseDouble accepts text such as Infinity, NaN or 1e400, which
	 * overflows to infinity; these throw -22047 for infinite and -22046 for NaN, and those
	 * SQLExceptions pass through because only NumberFormatException is caught.
	 */
	double getDouble(Row row) throws SQLException {
		// The raw value is a string and is converted here.
		double value = 0.0;
		String str = getRawString(row);
		if (str != null) {
			try {
				value = Double.parseDouble(str);
				if (Double.isInfinite(value)) throw SqlErrors.createError(-22047);
				if (Double.isNaN(value)) throw SqlErrors.createError(-22046);
			} catch(NumberFormatException e) {
				throwConversionError(str);
			}
		}
		return value;
	}

	/**
	 * Same rules at float range: 1e39 parses to float infinity and throws -22047, and a null raw
	 * value gives 0.0f.
	 */
	float getFloat(Row row) throws SQLException {
		// The raw value is a string and is converted here.
		float value = 0.0f;
		String str = getRawString(row);
		if (str != null) {
			try {
				value = Float.valueOf(str).floatValue();
				if (Float.isInfinite(value)) throw SqlErrors.createError(-22047);
				if (Float.isNaN(value)) throw SqlErrors.createError(-22046);
			} catch(NumberFormatException e) {
				throwConversionError(str);
			}
		}
		return value;
	}

	/**
	 * Same round-trip check at int range: 3000000000 casts to a different int and throws -22047.
	 */
	int getInt(Row row) throws SQLException {
		long temp = getLong(row);
		int ret = (int)temp;
		if ((long)ret!=temp) throw SqlErrors.createError(-22047);
		return ret;
	}

	/**
	 * getByte, getShort and getInt derive from this, so one override enables all four integer
	 * getters.
	 */
	long getLong(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final short getShort(Row row) throws SQLException {
		long temp = getLong(row);
		short ret = (short)temp;
		if ((long)ret!=temp) throw SqlErrors.createError(-22047);
		return ret;
	}

	/**
	 * readBigDecimal, getDouble and getFloat read their text through this method, so overriding it
	 * enables those conversions.
	 */
	String getRawString (Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}
	
	String getString(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	Time getTime(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}
	
	Timestamp getTimestamp(Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	InputStream getBinaryStream(Communicator connection, Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	/*********
	 * SET *
	 *********/

	void setBinaryStream(Communicator connection, Row row, InputStream x, int length) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setBigDecimal(Row row, BigDecimal x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setUnicodeStream(Communicator connection, Row row, InputStream in, int length) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setBoolean(Row row, boolean x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	/**
	 * setByte, setShort and setInt are final and widen into setLong, so a subclass supports them
	 * only by overriding setLong.
	 */
	final void setByte(Row row, byte x) throws SQLException {
		setLong(row, x);
	}

	void setBytes(Communicator connection, Row row, byte[] x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setCharacterStream(Communicator connection, Row row, Reader x, int length) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setDate(Row row, Date x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setDouble(Row row, double x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setFloat(Row row, float x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final void setInt(Row row, int x) throws SQLException {
		setLong(row, x);
	}

	void setLong(Row row, long x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	/**
	 * The nullable flag is checked here, and -22029 is thrown before the row is touched.
	 */
	final void setNull(Row row) throws SQLException {
		if (!nullable) throw SqlErrors.createError(-22029);
		row.setNull(this);
	}

	final void setNullTyped(Row row, int nullType) throws SQLException {
		// nullType is not in use
		setNull(row);
	}

	/**
	 * Checks run in order with null first; Short, Byte, Character and any other class fall through
	 * to -22006. An Integer goes through setInt and so ends in setLong.
	 */
	final void setObject(Communicator connection, Row row, Object x) throws SQLException {
		if (x == null) {setNull(row); return;}
		if (x instanceof String) {setString(connection,row,(String)x); return;}
		if (x instanceof BigDecimal) {setBigDecimal(row,(BigDecimal)x); return;}
		if (x instanceof Boolean) {setBoolean(row,((Boolean)x).booleanValue()); return;}
		if (x instanceof Integer) {setInt(row,((Integer)x).intValue()); return;}
		if (x instanceof Long) {setLong(row,((Long)x).longValue()); return;}
		if (x instanceof Float) {setFloat(row,((Float)x).floatValue()); return;}
		if (x instanceof Double) {setDouble(row,((Double)x).doubleValue()); return;}
		if (x instanceof byte[]) {setBytes(connection,row,(byte[])x); return;}
		if (x instanceof Date) {setDate(row,(Date)x); return;}
		if (x instanceof Time) {setTime(row,(Time)x); return;}
		if (x instanceof Timestamp) {setTimestamp(row,(Timestamp)x); return;}
		if (x instanceof java.sql.Clob) {setClob(connection, row, ((java.sql.Clob)(x))); return;}
		if (x instanceof java.sql.Blob) {setBlob(connection, row, ((java.sql.Blob)(x))); return;}
		throw SqlErrors.createError(-22006);
	}

	/**
	 * setObjectValue and setObjectInput add nothing beyond setObject.
	 */
	final void setObjectValue(Communicator connection, Row row, Object o) throws SQLException {
		setObject(connection, row, o);
	}

	final void setObjectInput(Communicator connection, Row row, Object o) throws SQLException {
		setObject(connection, row, o);
	}

	final void setShort(Row row, short x) throws SQLException {
		setLong(row, x);
	}

	void setString(Communicator connection, Row row, String x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setTime(Row row, Time x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setTimestamp(Row row, Timestamp x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setAsciiStream(Communicator con, Row row, InputStream x, int length) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	/**
	 * The static getters and checkers in this class always throw -22006 and read no column state.
	 */
	static Array getArray() throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	java.sql.Blob getBlob(Communicator con, Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	Reader getCharacterStream(Communicator con, Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	java.sql.Clob getClob(Communicator con, Row row) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final Date getDateCalendar(Row row, Calendar cal) throws SQLException {
		Date ret = getDate(row); // we have special error handling in getDate
								 // - this operation is not supported for all
		// types
		if (ret == null) return null;
		// Adds the calendar's current ZONE_OFFSET plus DST_OFFSET in milliseconds and changes the
		// object from getDate in place; one hour ahead with no DST adds 3,600,000. The offsets
		// come from the calendar's own fields, not from the value's date.
		int offset =
			cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

		ret.setTime(ret.getTime() + offset);
		return ret;
	}

	static Object getUnsupportedObject() throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	static Ref getRef() throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	final Time getTimeCalendar(Row row, Calendar cal) throws SQLException {
		Time ret = getTime(row);
		if (ret == null) return null;

		int offset =
			cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		ret.setTime(ret.getTime() + offset);
		return ret;
	}

	final Timestamp getTimestampCalendar(Row row, Calendar cal)
			throws SQLException {
		Timestamp ret = getTimestamp(row);
		if (ret == null) return null;

		int offset =
			cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		ret.setTime(ret.getTime() + offset);
		return ret;
	}

	static void verifySupported() throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setBlob(Communicator con, Row row, java.sql.Blob x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	void setClob(Communicator con, Row row, java.sql.Clob x) throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	/**
	 * Inverse of getDateCalendar: the same offset is subtracted from a copy, so the caller's Date
	 * is left unchanged, then the copy goes to setDate.
	 */
	final void setDateCalendar(Row row, Date x, Calendar cal) throws SQLException {
		int offset =
			cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

		Date tmp = new Date(x.getTime());

		tmp.setTime(tmp.getTime() - offset);

		this.setDate(row, tmp);

		// we have special error handling in setDate - this operation
		// is not supported for all types
	}

	static void unsupportedOperation() throws SQLException {
		throw SqlErrors.createError(-22006);
	}

	/**
	 * Same subtraction on a copy as setDateCalendar, handed to setTime; setTimestampCalendar below
	 * does the same for setTimestamp.
	 */
	final void setTimeCalendar(Row row, Time x, Calendar cal) throws SQLException {
		Time tmp = new Time(x.getTime());
		int offset =
			cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

		tmp.setTime(tmp.getTime() - offset);
		this.setTime(row, tmp);
	}

	final void setTimestampCalendar(Row row, Timestamp x, Calendar cal)
			throws SQLException {
		Timestamp tmp = new Timestamp(x.getTime());

		int offset =
			cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

		tmp.setTime(tmp.getTime() - offset);
		this.setTimestamp(row, tmp);
	}

	/**
	 * Within this class dataOutOffset is assigned only here, while both constructors set
	 * dataOffset alone.
	 */
	void setOffsets(int offsetIn, int offsetOut) {
		dataOffset = offsetIn;
		dataOutOffset = offsetOut;
	}

	/* Left-pad a date string with zeros to ten characters. */
	static String padDate(String src) {
		if (src.length() < 10)
			return (SqlErrors.repeatChar('0',(10-(src.length())))+src);
		return src;
	}

	/* Left-pad a timestamp string with zeros so the fraction point is at index 19. */
	static String padTimestamp(String src) {
		// Example: a point at index 18 prepends one zero; text without a point gives -1 and
		// prepends 20 zeros.
		int point = src.lastIndexOf('.');
		if ( point < 19) return (SqlErrors.repeatChar('0',(19-point))+src);
		return src;
	}

	/**
	 * Always throws -22093 carrying the type name, the value cut to 20 by SqlErrors.truncate, and
	 * java.math.BigDecimal as target name, so callers continue only if no error is raised.
	 */
	final void throwConversionError(String s) throws SQLException {
		throw SqlErrors.createConversionError(-22093, getTypeName(), SqlErrors.truncate(s, 20), "java.math.BigDecimal");
	}

}
