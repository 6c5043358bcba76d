/*
 * Maps a DATE column between its stored form of eight digit values (year, month and day as
 * YYYYMMDD) and JDBC values. Reads go through getCharsFixed into a char buffer borrowed from the
 * session state, which is released in a finally block. getString formats that buffer as text,
 * while getDate and getTimestamp build local midnight from it. Writes from a String, Date or
 * Timestamp all end in setFromChars, with a buffer whose offsets 0 and 1 hold the start and end of
 * the digits. Numeric and boolean conversions are refused with one error code, both for reads and
 * for writes.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;

final class 
DateType
    extends TemporalType
{
    DateType(IntMap store,
	     int    level,
	     int    msgId,
	     int    type,

	     boolean nullable,
	     int     length)
	 					throws SQLException
    {
	super(store, level, msgId, type, nullable, length);
    }

    /**
     * These are the separators parseDecimal expects after the year and after the month. The third
     * group gets separator 0, which stops parsing after the day digits.
     */
    private final static char[]
    DASHES = new char[] { '-', '-' };

    final int
    getPrecision()
    {
	return 10;
    }

    final int
    getScale() 
    { 
	return 91; 
    }

    final String 
    readTypeName() 
    {
	return "DATE";
    }

    final Object 
    getValue(SessionContext session, ColumnValue image)
		       					throws SQLException
    {
	return getDate(image);
    }

    final String
    getClassName()
					     		throws SQLException
    { 
	return "java.sql.Date";
    };
    
    final String
    getString(ColumnValue image)
					    		 throws SQLException
    {
	// Digits YYYYMMDD at the start, formatted as YYYY-MM-DD from offset 8
	
	char[] fileValue, decimalDigits = image.connection.sessionState.borrowChars(18);
	// The 18 borrowed chars hold the eight digit values at offsets 0 to 7 and the formatted text
	// at offsets 8 to 17, so one buffer serves both. A null from getCharsFixed is passed on as a
	// null string.
	try {
	    if ((fileValue = image.getCharsFixed(decimalDigits, this, 
						 precision, this.columnId)) == null)
		return null;
	    
	    // The stored entries are digit values, not characters, so adding '0' turns each one into
	    // its character. For example, values 1,5,8,3 at offsets 0 to 3 give the year text "1583".
	    fileValue[8] = (char)('0' + fileValue[0]);
	    fileValue[9] = (char)('0' + fileValue[1]);
	    fileValue[10]= (char)('0' + fileValue[2]);
	    fileValue[11]= (char)('0' + fileValue[3]);
	    fileValue[12]= '-';
	    fileValue[13]= (char)('0' + fileValue[4]);
	    fileValue[14]= (char)('0' + fileValue[5]);
	    fileValue[15]= '-';
	    fileValue[16]= (char)('0' + fileValue[6]);
	    fileValue[17]= (char)('0' + fileValue[7]);
	    return(new String(fileValue, 8, 10));
	    
	} finally {
	    image.connection.sessionState.releaseChars(decimalDigits);
	}
    }
    
    final Date
    getDate(ColumnValue image)
					    		 throws SQLException
    {
	// YYYYMMDD

	char[] fileValue, decimalDigits = image.connection.sessionState.borrowChars(8);
	try {
	    if ((fileValue = image.getCharsFixed(decimalDigits, this, 
						    precision, this.columnId)) == null)
		return null;
	    // Digit values are weighted by place: 1,5,8,3 gives 1*1000 + 5*100 + 8*10 + 3 = 1583,
	    // which is the first year that takes the epoch path.
	    int year = fileValue[0]*1000 + fileValue[1]*100 +
		fileValue[2]*10 + fileValue[3];
	    int month = fileValue[4]*10 + fileValue[5];
	    int day = fileValue[6]*10 + fileValue[7];
    
	    // From year 1583 on, the date is midnight UTC computed by toEpochSecond, shifted by the
	    // default zone offset to local midnight. Earlier years use the deprecated constructor,
	    // which works in the default time zone.
	    if (year > 1582) {
		// toEpochSecond counts the seconds from the epoch to this proleptic Gregorian date at UTC
		// midnight, and multiplying by 1000 turns that into milliseconds.
		long timeMillis = toEpochSecond(year, month, day, 0, 0, 0) * 1000;
		// Subtracting the default zone's offset moves the instant to local midnight. In a zone one
		// hour ahead of UTC the offset is 3600000 ms, so the result is 23:00 UTC on the previous
		// day.
		int offset = TimeZone.getDefault().getOffset(timeMillis);
		return new java.sql.Date(timeMillis - offset);
	    } else
		return(new java.sql.Date(year - 1900, month - 1, day));
	    
	} finally {
	    image.connection.sessionState.releaseChars(decimalDigits);
	}
    }
   
    final Timestamp
    getTimestamp(ColumnValue image)
					    		 throws SQLException
    {
	int year, month, day;
	char[] fileValue, decimalDigits = image.connection.sessionState.borrowChars(18);
        try {
	    if ((fileValue = image.getCharsFixed(decimalDigits, this, 
						    precision, this.columnId)) == null)
		return null;

            year = fileValue[0]*1000 + fileValue[1]*100 +
                fileValue[2]*10 + fileValue[3];
            month = fileValue[4]*10 + fileValue[5];
            day = fileValue[6]*10 + fileValue[7];

            // This uses the same split as getDate. From year 1583 on, the epoch arithmetic gives
            // local midnight; earlier years use the deprecated Timestamp constructor in the
            // default zone, with the time and nanos set to zero.
            if (year > 1582) {
                long timeMillis = toEpochSecond(year, month, day, 0, 0, 0) * 1000;

                TimeZone tz = TimeZone.getDefault();
                int offset = tz.getOffset(timeMillis);
                return new java.sql.Timestamp(timeMillis - offset);
            } else
                return(new java.sql.Timestamp(year - 1900, month - 1, day, 0, 0, 0, 0));
        } finally {
            image.connection.sessionState.releaseChars(decimalDigits);
	}
    }
   
    final long
    getLong(ColumnValue image)
				             throws SQLException
    { 
	// Every numeric and boolean getter refuses a DATE with this same error. The getters pass false
	// to describeException, while the setters further down use describeError instead.
	throw describeException(false, SqlErrors.error(-22006));
    }

    final double
    getDouble(ColumnValue image)
				             throws SQLException
    { 
	throw describeException(false, SqlErrors.error(-22006));
    }
    
    final float
    getFloat(ColumnValue image)
				             throws SQLException
    { 
	throw describeException(false, SqlErrors.error(-22006));
    }
    
    final BigDecimal
    readBigDecimal(ColumnValue image)
    				             throws SQLException
    {
	throw describeException(false, SqlErrors.error(-22006));
    }
    
    final BigDecimal
    getBigDecimalScaled(ColumnValue image,
			int         scale)
				                      throws SQLException
    {
	throw describeException(false, SqlErrors.error(-22006));
    }
    
    final boolean
    getBoolean(ColumnValue image)
				             throws SQLException
    {
	throw describeException(false, SqlErrors.error(-22006));
    }
    
    final void
    setStringFor(SessionContext session,
	         ColumnValue    dest, String value)
    		 				     throws SQLException
    {
	// A null string stores SQL NULL without borrowing any buffer.
	if (value == null) {
	    dest.setNull(this);
	    return;
	}

	try {
	    int length = value.length();
	    char[] sourceImage = dest.connection.sessionState.borrowChars(length);
	    try {
		value.getChars(0, length, sourceImage, 0);
		// parseDecimal writes group end offsets at positions 0 to 9 and copies the digits from
		// offset 10 onward, so length + 20 leaves room for the header plus every char of the
		// input.
		char[] tempImage = dest.connection.sessionState.borrowChars(length + 20);
	    
		try {
		    parseDecimal(tempImage, DateType.DASHES, 
				 sourceImage, 0, length);
		
		    // Expect YYYY-MM-DD

		    if (!(tempImage[1] - tempImage[0] == 4 &&
			  tempImage[2] - tempImage[1] == 2 &&
			  tempImage[3] - tempImage[2] == 2))
			throw SqlErrors.badValue(value, this.columnId,
					  "Date not on YYYY-MM-DD format.");

		    /* Year */
		    int year = parseDigits(tempImage, 
					   tempImage[0],
					   tempImage[1]);

		    // Month and day each read the digits between the next pair of group bounds, for
		    // example offsets 14 to 16 and 16 to 18.
		    int month = parseDigits(tempImage, 
					    tempImage[1],
					    tempImage[2]);
		    
		    int day = parseDigits(tempImage, 
					  tempImage[2],
					  tempImage[3]);

		    // The accepted ranges are year 1 to 9999, month 1 to 12, and day 1 to
		    // DAYS_IN_MONTH[month]. That table gives February 28 days, so day 29 passes only in a
		    // leap year. Year 1900 is divisible by 100 but not by 400, so February 29 of 1900
		    // fails with -22045.
		    if (year > 9999
			|| year <= 0 || month > 12 || month <= 0 ||
			(day <= 0 ||
			 (day > DateType.DAYS_IN_MONTH[month] &&
			  !(month == 2 && day == 29 && isLeapYear(year))))) {
			throw SqlErrors.error(-22045);
		    }

		    // Let the first segment span all the digits

		    tempImage[1] = tempImage[3];

		    // Offset 0 still holds 10 and offset 1 now holds the end of the day digits, so
		    // setFromChars sees eight contiguous digits YYYYMMDD. This is the same start-and-end
		    // header that setDate builds.
		    dest.setFromChars(this, this.precision, 
				      this.scale, tempImage);

		} finally {
		    dest.connection.sessionState.releaseChars(tempImage);
		}
	    } finally {
		dest.connection.sessionState.releaseChars(sourceImage);
	    }
	} catch (SQLException e) {
	    // Accept a timestamp string as well
	    if (e.getSQLState().equals("22018")) {
		// A failure with SQL state 22018 gets a second try. Timestamp.valueOf accepts the JDBC
		// timestamp escape form, and setTimestamp keeps only its date part. If valueOf rejects the
		// text as well, the first error is rethrown rather than the parse failure.
		try {
		    setTimestamp(session, dest, Timestamp.valueOf(value));
		} catch (IllegalArgumentException ee) {
		    throw e;
		}		
	    } else
		throw e;
	}
    }
    
    final void 
    setDate(ColumnValue dest, Date value)
				               throws SQLException
    { 
	if (value != null) {
	    // Twenty chars fit the two header chars and the eight digits.
	    char[] fileImage = dest.connection.sessionState.borrowChars(20);
	    try {
		// Digits start at offset 2; offset 1 holds their end
		int r = 2;
		fileImage[0] = (char)2; 
		// The deprecated getters count years from 1900 and months from 0, so both are adjusted,
		// and they read the date in the default time zone. r advances by whatever putDigits
		// returns, ending just past the day digits, which offset 1 then records.
		r += SqlErrors.putDigits(fileImage, r, 4, value.getYear() + 1900);
		r += SqlErrors.putDigits(fileImage, r, 2, value.getMonth() + 1);
		r += SqlErrors.putDigits(fileImage, r, 2, value.getDate());
		fileImage[1] = (char)r;

		dest.setFromChars(this, this.precision, this.scale, fileImage);
	    } finally {
		dest.connection.sessionState.releaseChars(fileImage);
	    }
	} else
	    dest.setNull(this);
    }

    final void
    setTimestamp(SessionContext session,
		 ColumnValue    dest, 
		 Timestamp value)
				               throws SQLException
    {
	if (value != null) {
	    char[] fileImage = dest.connection.sessionState.borrowChars(20);
	    try {
		// Digits start at offset 2; offset 1 holds their end
		int r = 2;
		fileImage[0] = (char)2; 
		// The connection is checked before any digits are written to dest.
		dest.connection.checkOpen();
		r += SqlErrors.putDigits(fileImage, r, 4, value.getYear() + 1900);
		r += SqlErrors.putDigits(fileImage, r, 2, value.getMonth() + 1);
		r += SqlErrors.putDigits(fileImage, r, 2, value.getDate());
		fileImage[1] = (char)r;

		dest.setFromChars(this, this.precision, this.scale, fileImage);
	  
		// Only the date part is stored. A nonzero hour, minute, second or nano adds warning
		// -22117, which names the value and the column. With a null session the time is dropped
		// without any warning.
		if ((value.getHours() != 0 || value.getMinutes()  != 0 ||
		     value.getSeconds() != 0 || value.getNanos()   != 0) 
		    && session != null)
		    session.addWarning
			(SqlErrors.warning
			 (SqlErrors.message
			  (-22117, value.toString(), SqlErrors.columnLabel(this.columnId))));
	    } finally {
		dest.connection.sessionState.releaseChars(fileImage);
	    }
	} else
	    dest.setNull(this);
    }

    final void 
    setBoolean(ColumnValue dest, boolean value)
				                throws SQLException
    { 
	// Like the getters, every numeric and boolean setter fails with the same error, here through
	// describeError.
	throw describeError(SqlErrors.error(-22006));
    }
    
    final void 
    setBigDecimal(ColumnValue dest, BigDecimal value)
				                 throws SQLException
    {
	throw describeError(SqlErrors.error(-22006));
    }
    
    final void 
    setFloat(ColumnValue dest, float value)
				            throws SQLException
    { 
	throw describeError(SqlErrors.error(-22006));
    }

    final void 
    setDouble(ColumnValue dest, double value)
				              throws SQLException
    { 
	throw describeError(SqlErrors.error(-22006));
    }

    final void 
    setLong(ColumnValue dest, long value)
				          throws SQLException
    { 
	throw describeError(SqlErrors.error(-22006));
    }

}
