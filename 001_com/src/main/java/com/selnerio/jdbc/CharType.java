/*
 * Describes a CHARACTER or NATIONAL CHARACTER column, fixed or varying, and moves its values
 * between the row buffer and Java types through a ColumnValueCodec. The column owns
 * length*charSize bytes of character data followed by one more byte and, for varying columns, a
 * NumericColumn that stores the current length. The typed getters read the text with getString
 * first and then parse it into a long, date, time, timestamp or boolean. The setters format
 * non-null values as text and pass them to the private setString or to a codec stream write, which
 * then records the written length in the varying part. setOffsets must move both parts together so
 * the length field keeps its place after the data.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/* Meta-data for CHARACTER, CHARACTER VARYING and their NATIONAL
 * column types.
 */
class CharType extends ColumnMetaData {
    // 1. Instance variables...
    private int length;
    private boolean national;
    /**
     * Bytes per character: 3 for national columns and 1 otherwise, so the capacity in bytes is
     * length*charSize; for example, NATIONAL CHARACTER(10) takes 30 bytes.
     */
    private int   charSize;
    /**
     * Null for fixed-length columns; each method that touches it checks for null, so fixed columns
     * skip all varying-length handling.
     */
    private NumericColumn varyingPart = null;

    // 3. Constructors...
    CharType(IntMap map, int startPos, int ordNum, int mappedType,
	     int dataPos, boolean isnullable, int domain,
	     boolean national, boolean varying)
	throws java.sql.SQLException
    {
	super(map, startPos, ordNum, mappedType, dataPos, isnullable, domain);

	assert mappedType >= 2 &&
	       mappedType >= 3 &&
	       mappedType > 0;

	// The declared length in characters, read two slots after ordNum in the map; getDisplaySize
	// reports it unchanged.
	length = map.getInt(ordNum + 1 + 1); // deposited length
	this.national = national;
	charSize = (national ? 3 : 1);

	if (varying)
	{
	    // The count returned for the length must be between 1 and 5, otherwise construction fails
	    // with error -22080 naming the type and the length; that count sizes the NumericColumn
	    // that stores the current length.
	    int digits_in_first_word = DriverUtil.decimalDigits((long) length);
	    if (digits_in_first_word > 5 || digits_in_first_word <= 0)
		throw DriverUtil.createExceptionWithTwoArgs(-22080,
							    "CHARACTER",
							    (new Integer(length)).toString());

	    // The length field starts right after the character bytes and the extra byte, so
	    // VARYING(20) with dataPos 100 puts it at 121; setOffsets repeats this formula.
	    varyingPart =
	      new NumericColumn(dataPos + length * charSize + 1,
				digits_in_first_word, 0);
	}
    }

    // 4. Accessor methods...
    @Override
    final int getDataLength() {
	// Fixed CHARACTER(20) gives 20 + 1 = 21 bytes; a varying column adds the byte size of its
	// length field.
	return length * charSize + 1 +
	    (varyingPart != null ? varyingPart.getDataLength() : 0);
    }

    /**
     * Fixed columns use the full capacity; varying columns read the stored character count and
     * multiply it by 3 when national, so a stored 4 gives 12 bytes.
     */
    private int getByteLength(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	if (varyingPart == null)
	    return length * charSize;

	return national ?
	    varyingPart.getInt(codec) * 3 : varyingPart.getInt(codec);
    }

    /**
     * Does nothing for fixed columns, so callers can call it whatever the column kind.
     */
    private void setVaryingLength(ColumnValueCodec codec, int n)
	throws java.sql.SQLException
    {
	if (varyingPart != null)
	    varyingPart.setInt(codec, n);
    }

    @Override
    final int getDisplaySize() { return length; }

    @Override
    final int getJdbcType() {
        // Picks one of four JDBC types from the national and varying flags.
        if (national)
	    return varyingPart == null ? java.sql.Types.NCHAR : java.sql.Types.NVARCHAR;
        else
	    return varyingPart == null ? java.sql.Types.CHAR : java.sql.Types.VARCHAR;
    }

    @Override
    final String getTypeName() {
	// A national varying column of length 30 yields "NATIONAL CHARACTER VARYING(30)".
	return  (national ? "NATIONAL " : "") +
	        "CHARACTER" +
	        (varyingPart != null ? " VARYING" : "") +
	        "(" + length + ")";
    }

    @Override
    final Object readValue(StatementContext stmtctx, ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	return getString(codec);
    }

    @Override
    final String getJavaClassName() throws java.sql.SQLException {
	return "java.lang.String";
    }

    @Override
    final long getLong(ColumnValueCodec codec) throws java.sql.SQLException {
	String s;

	// A null value reads as 0; surrounding blanks are trimmed, so " 42 " gives 42, while any
	// non-integer text raises -22047.
	if ((s = getString(codec)) == null)
	    return 0;

    	try {
	    return Long.parseLong(s.trim());
	}
	catch (NumberFormatException ex) {
	    throw wrapError(false,
			    DriverUtil.createException(-22047));
	}
    }

    @Override
    final String getString(ColumnValueCodec codec) throws java.sql.SQLException {
	// Reads only the current byte length, so a varying column returns just its stored characters;
	// getNString below is identical.
	return codec.getString(this, dataOutOffset, getByteLength(codec), charSize);
    }

    @Override
    final String getNString(ColumnValueCodec codec) throws java.sql.SQLException {
	return codec.getString(this, dataOutOffset, getByteLength(codec), charSize);
    }

    @Override
    final int getChars(ColumnValueCodec codec, char cs[])
	throws java.sql.SQLException
    {
	return codec.readChars(cs, this, dataOutOffset, getByteLength(codec),
			       charSize);
    }

    @Override
    final java.sql.Date getDate(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	String s;

	if ((s = getString(codec)) == null)
	    return null;

	s = s.trim(); // strip any blankspaces around value

	// Tries a plain date first; failing that, a full timestamp is accepted, but its time of day is
	// dropped.
	try {
	    // First see if 's' is a valid date
	    return java.sql.Date.valueOf(s);
	}
	catch (IllegalArgumentException date_ex) {
	    // It is not - try parsing a full timestamp
	    java.sql.Timestamp ts;

	    try {
		ts = java.sql.Timestamp.valueOf(s);
	    }
	    catch (IllegalArgumentException ts_ex) {
		// Illegal argument for date or timestamp; reject the
		// String in the same manner as in java.sql.Timestamp.valueOf()
		throw wrapError(false,
				DriverUtil.createExceptionWithTwoArgs(-22021,
								      DriverUtil.truncateWithEllipsis(s, 30),
								      "java.sql.Date"));
	    }

	    // Timestamp.valueOf also accepts shorter forms, so this guards the fixed positions 11 to
	    // 19 and 0 to 10 used below.
	    if (s.length() < 19)
		throw wrapError(false,
				DriverUtil.createExceptionWithTwoArgs(-22021,
								      DriverUtil.truncateWithEllipsis(s, 30),
								      "java.sql.Date"));

	    // Positions 11 to 18 hold hh:mm:ss; a non-midnight time or a nonzero fraction adds warning
	    // -22040, but the date is still returned.
	    if (!s.substring(11, 19).equals("00:00:00") ||
		ts.getNanos() != 0) {
		// Warn that the time of day is lost in the conversion
		java.sql.SQLException wex =
		    wrapError(false,
			      DriverUtil.createException(-22040));

		warnings.addWarning(DriverUtil.toSqlWarning(wex));
	    }

	    return java.sql.Date.valueOf(s.substring(0, 10));
	}
    }

    @Override
    final java.sql.Time getTime(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	String s;

	if ((s = getString(codec)) == null)
	    return null;

	s = s.trim(); // strip any blankspaces around value

	try {
	    // First, if s has length between 9 and 18 characters with a point
	    // in index position 8 accept it as java.sql.Time value and check
	    // for conversion errors in sub-second part
	    if (s.length() > 8 && s.length() < 19)
	    {
		// A string of 9 to 18 characters must have its point at index 8, otherwise -22021 is
		// thrown; being an SQLException, it skips the catch below.
		if (s.charAt(8) != '.')
		    throw wrapError(false,
				    DriverUtil.createExceptionWithTwoArgs(-22021,
									  DriverUtil.truncateWithEllipsis(s, 30),
									  "java.sql.Time"));

		// The fraction after the point is parsed as an integer, so "10:20:30.5" gives 5 and a
		// -22040 warning, and only the first 8 characters become the Time. A fraction with
		// non-digits throws NumberFormatException, an IllegalArgumentException, and falls into the
		// timestamp path.
		if (Integer.valueOf(s.substring(9, s.length())) != 0) {
		    // Sub-second part is not 0, add a conversion warning
		    java.sql.SQLException wex =
		        wrapError(false,
				  DriverUtil.createException(-22040));

		    warnings.addWarning(DriverUtil.toSqlWarning(wex));
		}

		return java.sql.Time.valueOf(s.substring(0, 8));
	    }
	    else {
		// Second, see if 's' is a plain valid time
		return java.sql.Time.valueOf(s);
	    }
	}
	catch (IllegalArgumentException ex) {
	    // It is not - try parsing a full timestamp
	    java.sql.Timestamp ts;

	    try {
		ts = java.sql.Timestamp.valueOf(s);
	    }
	    catch (IllegalArgumentException tsex) {
		// Illegal argument for time or timestamp; reject the
		// String in the same manner as in java.sql.Timestamp.valueOf()
		throw wrapError(false,
				DriverUtil.createExceptionWithTwoArgs(-22021,
								      DriverUtil.truncateWithEllipsis(s, 30),
								      "java.sql.Time"));
	    }

	    // Only strings of at least 19 characters are cut below, where the time is taken from
	    // positions 11 to 19.
	    if (s.length() < 19)
		throw wrapError(false,
				DriverUtil.createExceptionWithTwoArgs(-22021,
								      DriverUtil.truncateWithEllipsis(s, 30),
								      "java.sql.Time"));

	    // Warn if the timestamp has a sub-second part
	    if (ts.getNanos() != 0) {
		java.sql.SQLException wex =
		    wrapError(false,
			      DriverUtil.createException(-22040));

		warnings.addWarning(DriverUtil.toSqlWarning(wex));
	    }

	    return java.sql.Time.valueOf(s.substring(11, 19));
	}
    }

    @Override
    final java.sql.Timestamp getTimestamp(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	String s;

	if ((s = getString(codec)) == null)
	    return null;

	s = s.trim(); // strip any blankspaces around value

	// Three forms are tried in order: a full timestamp, a 10-character date padded with midnight,
	// and a bare time joined to the connection's session date.
	try {
	    // First see if s is a valid timestamp
	    return java.sql.Timestamp.valueOf(s);
	}
	catch (IllegalArgumentException ts_ex) {
	    // It is not - try parsing a date
	    try {
		// Date.valueOf only validates here; a date that is not exactly 10 characters raises -22021
		// as an SQLException, which the IllegalArgumentException handler below does not catch.
		java.sql.Date.valueOf(s);

		// Accept a plain date and append 00:00:00
		if (s.length() != 10)
		    throw wrapError(false,
				    DriverUtil.createExceptionWithTwoArgs(-22021,
									  DriverUtil.truncateWithEllipsis(s, 30),
									  "java.sql.Timestamp"));

		return java.sql.Timestamp.valueOf(s + " 00:00:00");
	    }
	    catch(IllegalArgumentException date_ex) {
		// Try the session date with the time string be accepted:
		java.sql.Date sessDate =
		    codec.getConnection().getSessionDate();

		try {
		    // "10:15:00" becomes the session date plus " 10:15:00"; if that still does not parse,
		    // control falls through to the -22021 error.
		    return java.sql.Timestamp.valueOf(sessDate.toString() +
						      " " + s);
		}
		catch (IllegalArgumentException time_ex) {
		    // rejected below
		}
	    }
	}

	throw wrapError(false,
			DriverUtil.createExceptionWithTwoArgs(-22021,
							      DriverUtil.truncateWithEllipsis(s, 30),
							      "java.sql.Timestamp"));
    }

    @Override
    final InputStream getAsciiStream(StatementContext stmtctx,
				      ColumnValueCodec codec) throws java.sql.SQLException {
	return codec.getBinaryStream(this, getByteLength(codec), charSize);
    }

    @Override
    final boolean getBoolean(ColumnValueCodec codec) throws java.sql.SQLException
    {
	String bval;

	// Null reads as false; after trimming, only "true" in any letter case gives true, and any
	// other text gives false.
	if ((bval = getString(codec)) == null)
	    return false;

	// Throws no exceptions
	return Boolean.valueOf(bval.trim());
    }

    @Override
    final boolean isAutoIncrement() {
	return true;
    }

    @Override
    final boolean isSearchable() {
	return false;
    }

    @Override
    final void setString(StatementContext stmtctx, ColumnValueCodec codec,
			 String s) throws java.sql.SQLException {
	setString(codec, s);
    }

    private void setString(ColumnValueCodec codec, String s)
	throws java.sql.SQLException
    {
	int len;

	// National text is written with setPackedString and other text with setString, both limited to
	// length characters; a non-negative result is stored as the varying length, while a negative
	// one leaves it unchanged.
	if (national)
	    len = codec.setPackedString(this, length, s);
	else
	    len = codec.setString(this, length, s);

	if (len >= 0)
	    setVaryingLength(codec, len);
    }

    @Override
    final void setDate(ColumnValueCodec codec, java.sql.Date date)
	throws java.sql.SQLException
    {
        // Null stores SQL NULL; other dates are written as their padLeftTo10 text.
        if (date != null)
	    setString(codec, padLeftTo10(date.toString()));
	else
	    codec.setNull(this);
    }

    @Override
    final void setTime(ColumnValueCodec codec, Time time)
	throws java.sql.SQLException
    {
        if (time != null)
	    setString(codec, time.toString());
	else
	    codec.setNull(this);
    }

    @Override
    final void setTimestamp(ColumnValueCodec codec, Timestamp timestamp)
	throws java.sql.SQLException
    {
	if (timestamp != null) {
	    // Check if the string contains a decimal point and if not add one
	    setString(codec, padDecimalPoint(timestamp.toString()));
	}
	else
	    codec.setNull(this);
    }

    @Override
    final void setBinaryStream(StatementContext stmtctx, ColumnValueCodec codec,
			       InputStream is, int length)
	throws java.sql.SQLException
    {
	// The write is capped at the byte capacity length*charSize, while the parameter length is the
	// caller's stream length; a non-negative count is stored as the varying length.
	int len = codec.setStreamLength(this, this.length * charSize, is, length);

	if (len >= 0)
	    setVaryingLength(codec, len);
    }

    @Override
    final void setBinaryStream(ColumnValueCodec codec, InputStream is)
	throws java.sql.SQLException
    {
	int len = codec.setStream(this, this.length * charSize, is);

	if (len >= 0)
	    setVaryingLength(codec, len);
    }

    // 5. Modifier methods...
    @Override
    final void setLong(ColumnValueCodec codec, long n)
	throws java.sql.SQLException
    {
        setString(codec, Long.toString(n));
    }

    @Override
    final void setDouble(ColumnValueCodec codec, double n)
	throws java.sql.SQLException
    {
        // Infinite and NaN values have no numeric text, so they are rejected with -22047 before
        // formatting.
        if (Double.isInfinite(n) || Double.isNaN(n))
	    throw wrapSetError(DriverUtil.createException(-22047));

	setString(codec, Double.toString(n));
    }

    @Override
    final void setFloat(ColumnValueCodec codec, float n)
	throws java.sql.SQLException
    {
        if (Float.isInfinite(n) || Float.isNaN(n))
	    throw wrapSetError(DriverUtil.createException(-22047));

	setString(codec, Float.toString(n));
    }

    @Override
    final void setBigDecimal(ColumnValueCodec codec, BigDecimal bd)
	throws java.sql.SQLException
    {
        if (bd != null)
	    setString(codec, bd.toString());
	else
	    codec.setNull(this);
    }

    @Override
    final void setBoolean(ColumnValueCodec codec, boolean b)
	throws java.sql.SQLException
    {
        setString(codec, new Boolean(b).toString());
    }

    /* Sets the input and output offsets, also for the length part
     * of a varying column
     */
    @Override
    final void setOffsets(int dataPos, int outputPos)
    {
	// Shifts the length field with the same offset formula as the constructor, so later reads and
	// writes find it after the new data position.
	this.dataOffset = dataPos;
	dataOutOffset = outputPos;
	if (varyingPart != null)
	    varyingPart.setOffsets(dataPos + length * charSize + 1,
				   outputPos + length * charSize + 1);
    }

    @Override
    final InputStream getUnicodeStream(StatementContext stmtctx,
				       ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	// Non-national text comes back as an ASCII stream and national text as a long binary stream,
	// both of the current byte length.
	return !national ? codec.getAsciiStream(this, getByteLength(codec)) :
	    codec.getLongBinaryStream(this, getByteLength(codec));
    }

    @Override
    final void setUnicodeStream(StatementContext stmtctx, ColumnValueCodec codec,
				InputStream is, int length)
	throws java.sql.SQLException
    {
	int len = codec.setStreamLength(this, this.length * charSize,
					new IntBytesInputStream(is, 2, charSize),
					length);

	if (len >= 0)
	    setVaryingLength(codec, len);
    }

    @Override
    final Reader getCharacterStream(StatementContext stmtctx, ColumnValueCodec codec)
	throws java.sql.SQLException
    {
	return codec.getCharacterStream(this, getByteLength(codec), national);
    }

    @Override
    final void setCharacterStream(StatementContext stmtctx, ColumnValueCodec codec,
				  Reader r, int length)
	throws java.sql.SQLException
    {
	// A null reader stores SQL NULL; otherwise the reader is wrapped with charSize and written up
	// to the column capacity.
	if (r != null) {
	    int len = codec.setStreamLength(this, this.length * charSize,
					    new ReaderInputStream(r,
								  charSize,
								  false),
					    length);

	    if (len >= 0)
		setVaryingLength(codec, len);
	}
	else
	    codec.setNull(this);
    }

    @Override
    final void setCharacterStream(ColumnValueCodec codec, Reader r)
	throws java.sql.SQLException
    {
	if (r != null) {
	    int len = codec.setStream(this, this.length * charSize,
				      new ReaderInputStream(r,
							    charSize,
							    false));

	    if (len >= 0)
		setVaryingLength(codec, len);
	}
	else
	    codec.setNull(this);
    }

    @Override
    final int getAbsoluteOffset(ColumnValueCodec codec)
	throws java.sql.SQLException
    {
        // One past the output offset, counted from the codec's current position.
        return codec.position + dataOutOffset + 1;
    }

    @Override
    final int getLength(ColumnValueCodec codec) throws java.sql.SQLException
    {
	return getByteLength(codec);
    }
}
