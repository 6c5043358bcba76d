package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * This class defines a buffer ("container") for data,
 * and a number of methods to read/write data from/to this buffer.
 *
 * This buffer is used as an intermediate storage for result rows or
 * parameter values.
 *
 * Data in the buffer is stored according to the SELNERIO protocol.
 */

class ColumnBuffer extends PacketBuffer {
    private static final byte typeCharCode = (byte)0xF0;
    private static final byte typeCaseCode = (byte)0x0F;

    private boolean padded;

    ColumnBuffer(Protocol protocol, int aSize, boolean aPadded) {
	super(protocol, aSize);
	padded = aPadded;
    }

   /**
    * Write a null to the specified column.
    */
    void setNull(ColumnBase aColumn) {
	int pos = position + aColumn.dataOffset;

	int left = aColumn.getByteSize();
	while (left-- > 0) {
	    data[pos++] = -1;
	}
    }
    
   /**
    * Get a string value for the data at the specified column
    * in the current row.
    *
    *  Returns the requested value or null if wasNull is true.
    */
    String getString(ColumnBase aColumn, int aOffset, int aLength, int aByteSize) {
	if (isNull(aColumn, aOffset)) {
	    return null;
	}
	if (aByteSize == 1) {
	    return ErrorFactory.decodeSingleByte(data, position + aOffset+1, aLength);
	}
	return ErrorFactory.decodeBytes(data, position + aOffset+1, aLength);
    }

   /**
    * Get an inputstream for the data at the specified column
    * in the current row.
    *
    *  Returns the requested value or null if wasNull is true.
    */
    InputStream getBinaryStream(ColumnBase aColumn, int aLength, int aByteSize) {
	if (isNull(aColumn, aColumn.nullOffset)) {
	    return null;
	}
	return new ColumnInputStream(
			this,
			position + aColumn.nullOffset + 1,
			aLength/aByteSize,
			(aByteSize == 3),
			false);
    }

   /**
    * Get a reader for the data at the specified column
    * in the current row.
    *
    *  Returns the requested value or null if wasNull is true.
    */
    Reader getCharacterStream(ColumnBase aColumn, int aLength) throws SQLException {
	if (isNull(aColumn, aColumn.nullOffset)) {
	    return null;
	}
	return new UnicodeReader(
		    this,
		    position + aColumn.nullOffset + 1,
		    aLength/3,
		    true);
    }

   /**
    * Fills the given destination data with space padding.
    */
    private void padWithSpaces(int pos, int offset, int length) {
	for (int i=offset; i<length; i++) {
	    data[pos++] = ' ';
	}
    }

   /**
    * Fills the given destination data with zero padding.
    */
    private void padWithZeros(int dst, int offset, int length) {
	for (int i=offset; i<length; i++) {
	    data[dst++] = 0;
	}
    }

   /**
    * Retrieve a long binary string from an InputStream and write it to the given column.
    * @param aColumn    The column to write the data to.
    * @param aAvail     The maximum available length in the column.
    *                   Note that this does not include the nullbyte.
    * @param aStream    The stream to read data from.
    * @param aLength    The number of bytes to read from the stream.
    */
    int writeStream(ColumnBase aColumn, int aAvail, InputStream aStream, int aLength, int aByteSize) throws SQLException {
	if (aStream == null) {
	    // Write a NULL value instead of the data
 	    setNull(aColumn);
	    return -1;
	} else if (aLength > aAvail) {
	    throw new DataTruncationWarning(aColumn.columnIndex, true, false, aLength, aAvail);
	} else {
	    int pos = position+aColumn.dataOffset;
	    // Set NULL byte to indicate existing value
	    data[pos++] = 0;
	    int n = 0;
	    try {
		while (n < aLength) {
		    int r = aStream.read(data, pos + n, aLength - n);
		    if (r == -1) break;
		    n += r;
		}
	    } catch (IOException ex) {
		throw ErrorFactory.createError(-22046);
	    }
	    if (n == aLength && n != -1) {
		pos += n;
		// Fill with padding of the correct type
		if (aColumn instanceof CharColumn) {
		    padWithSpaces(pos, aLength, aAvail);
		} else if (aColumn instanceof BinaryColumn) {
		    padWithZeros(pos, aLength, aAvail);
		}
		return n;
	    } else {
		if (n == -1) {
		    n = 0;
		}
		throw ErrorFactory.createError(-22089,
					       String.valueOf(n),
					       String.valueOf(aLength));
	    }
	}
    }

   /**
    * Get an inputstream for the LOB from the specified column in the current row.
    */
    InputStream getLobStream(StatementInfo aStatement, ColumnBase aColumn, long aLength) throws SQLException {
	byte[] locator = new byte[12];
	if (writeLobLocator(aColumn, locator, 0)) {
	    return new LobStream(protocol,
				 aStatement,
				 aStatement.getStatementId(),
				 aColumn.columnIndex,
				 locator,
				 aLength);
	}
	return null;
    }

   /**
    * Write a LOB to the server over an inputstream.
    */
    long writeLob(StatementInfo aStatement, ColumnBase aColumn, long aAvail, InputStream aInput, long aLength) throws SQLException {
	if (aInput != null) {
	    return writeLob(aStatement,
			    aStatement.getStatementId(),
			    aColumn.columnIndex,
			    data,
			    position+aColumn.dataOffset,
			    aLength,
			    aInput,
			    1,
			    aLength);
	} else {
	    // Write a NULL value instead of the data
 	    setNull(aColumn);
	    return -1;
	}
    }

   boolean writeLobLocator(ColumnBase aColumn, byte[] aLocator, int aPos) {
      	if (isNull(aColumn, aColumn.nullOffset)) {
	    return false;
	}
	copyOut(position+aColumn.nullOffset, 12, aLocator, aPos);
	return true;
     }

   /**
    * Write the given bytes as a String.
    *
    * If the String is too short for the given type,
    * it will be padded.
    */
    void setBytesPadded(ColumnBase aColumn, int aAvail, byte anArr[]) throws SQLException {
	// SQLException thrown if data is too long
	// Set NULL byte to indicate data
	if (anArr.length > aAvail) {
	    throw ErrorFactory.createError(-22048);
	} else {
	    // Write prefix byte, data bytes and padding
	    int pos = position + aColumn.dataOffset;
	    data[pos++] = 0;

	    int length = anArr.length;
	    for (int i=0; i<length; i++) {
		data[pos++] = anArr[i];
	    }

	    for (int i=length; i<aAvail; i++) {
		data[pos++] = ' ';
	    }
	}
    }

   /**
    * Write a null or non-long string to a CharColumn.
    */
    void setStringPadded(ColumnBase aColumn, int aByteSize, String aString) throws SQLException {
	if (aString == null) {
	    // Write a NULL value instead of the data
 	    setNull(aColumn);
	} else {
	    setBytesPadded(aColumn, aByteSize, ErrorFactory.toBytes(aString));
	}
    }

   /**
    * Write an UNICODE UCS-3 string to the column.
    */
    void setCharsPadded(ColumnBase aColumn, int aByteSize, String aString) throws SQLException {
	if (aString == null) {
	    // Write a NULL value instead of the data
 	    setNull(aColumn);
	} else {
	    byte[] arr = ErrorFactory.encodeUnicode(aString);
	    if (arr.length > aByteSize) {
		throw ErrorFactory.createError(-22048);
	    }

	    // Write prefix byte, data bytes and padding
	    int pos = position + aColumn.dataOffset;

	    data[pos++] = 0;

	    int length = arr.length;
	    for (int i=0; i<length; i++) {
		data[pos++] = arr[i];
	    }

	    for (int i=length/3; i<aByteSize/3; i++) {
		data[pos++] = 0;
		data[pos++] = 0;
		data[pos++] = ' ';
	    }
	}
    }

   /**
    * Retrieves the requested value as an unformated byte array.
    *
    * Returns null if the value is NULL.
    */
    byte[] getBytes(ColumnBase aColumn, int aByteSize) {
	if (isNull(aColumn, aColumn.nullOffset)) {
	    return null;
	}

	byte[] arr = new byte[aByteSize];
	int pos = position + aColumn.nullOffset + 1;
	for (int i=0; i<aByteSize; i++) {
	    arr[i] = data[pos++];
	}
	return arr;
    }

   /** 
    * Returns the DECIMAL data at the specified offset as a String.
    *
    * Returns null if the value is NULL.
    */
    String getDecimalString(ColumnBase aColumn, int aMaxDigit, int aScale) {
	if (isNull(aColumn, aColumn.nullOffset)) {
	    return null;
	}
	int pos = position+aColumn.nullOffset;
	if (data[pos] == -128) {
	    // This data is a "zero"
	    if (aScale == -2) {
		return "0";
	    }
	    if (aScale == -1) {
		return "0.0";
	    }
	    return "0." + ErrorFactory.repeatChar('0', aScale);
	}
	// take flags
	boolean negativeFlag = (data[pos]>0);
	
	// New "BigEndian" exponent
	int exp = readDecimalExponent(pos);
	int orFlag  = (negativeFlag? 0xff:0x00);

	// Now we can start creating the String
	StringBuffer sb = new StringBuffer(aMaxDigit+8);

	// Leading zeros, digits before the decimal point and total digits to print
	int expSkipDigit, fracDigit, fractionDigit;
	if (aScale == -2) {
	    if (exp <= 0) {
		return "0";
	    }
	    expSkipDigit = 0;
	    fracDigit = -1;
	    fractionDigit = exp;
	} else if (aScale == -1) {
	    expSkipDigit = 0;
	    fracDigit = 1;
	    fractionDigit = aMaxDigit;
	} else {
	    if (exp > 0) {
		expSkipDigit = 0;
		fracDigit = exp;
		fractionDigit = exp+aScale;
	    } else {
		expSkipDigit = 1 - exp;
		fracDigit = 1;
		fractionDigit = aScale+1;
	    }
	}

	if (negativeFlag) sb.append('-');

	int mask1 = 0x0000000f;
	boolean evenflag = true;

	pos++;
	for (; fractionDigit>0; fractionDigit--) {
	    if (fracDigit-- == 0) {
		sb.append('.');
	    }
	    if (expSkipDigit-- > 0) {
		sb.append('0');
		continue;
	    }
	    if (--aMaxDigit < 0) {
		sb.append('0');
		continue;
	    }
	    int d;
	    if (evenflag) {
		d = (orFlag ^ data[pos++]) & mask1;
	    } else {
		d = ((orFlag ^ data[pos]) & (mask1<<4))>>4;
	    }
	    evenflag = !evenflag;
	    d += '0';
	    sb.append((char)d);
	}
	if (aScale == -1) {
	    sb.append('E');
	    sb.append(exp-1);
	}
	return sb.toString();
	
    }
    
   /**
    * Write a decimal from a String value.
    */
    void setDecimal(ColumnType aColumn, String aVal) throws SQLException {
	if (aVal == null) {
	    setNull(aColumn);
	    return;
	}
	writeDecimalString(aColumn.dataOffset, aColumn.columnIndex, aColumn.getPrecision(), aColumn.getScale(), aVal);
    }

   /**
    * Write a decimal given as a String from a specific position.
    */
    void writeDecimalString(int aStart, int aColumn, int aMaxDigit, int aScale, String aVal) throws SQLException {
	int len = aVal.length();
	char[] digit = protocol.pool.takeChars(len + 1);
	int digits = 0;	 // Does not depend on the sign (precision counter)
	int printed = 0; // Actual output counter
	int trailingZeros = 0;
	int mainExp = 0; // Explicit exponent

	String error = aVal;

	boolean negFlag, digitFlag;
	boolean decimalPointSeen = false;
	int exp = -1;	 // Assume no digit after decimal point

	aVal.getChars(0, len, digit, 0);  // Copy to character array
	digit[len] = 0;			  // End with NULL

	int ix = 0;
	char ch;

	// look for sign
	do ch = digit[ix++]; while (ch == ' ');
	if (ch == '-') {
	    negFlag = true;
	    ch = digit[ix++];
	} else {
	    negFlag = false;
	    if (ch == '+') {
		ch = digit[ix++];
	    }
	}
	digitFlag = false;
	// Skip leading zeroes
	while (ch == '0') {
	    digitFlag = true; // It is a number but zero
	    ch = digit[ix++];
	}
	if (ch == '.') {
	    decimalPointSeen = true;
	    ch = digit[ix++];
	    exp = 0;
	    while (ch == '0') {
		digitFlag = true;
		++exp;
		ch = digit[ix++];
	    }
	}
	while (true) {
	    if (ch >= '0' && ch <= '9') {
		if (digits < aMaxDigit) {
		    digit[printed++] = ch;
		} else if (aScale >=0) {
		    if (ch != '0') {
			// Data will be truncated and the data type has a limited number
			// of fraction digits.
			throw ErrorFactory.createError(-22039,
						       error,
						       String.valueOf(aMaxDigit),
						       String.valueOf(aScale));
		    }
		}
		digitFlag = true;
		if (exp>=0) ++exp;
		++digits;
		if ((ch == '0')) {
		    trailingZeros++;
		} else {
		    trailingZeros = 0;
		}
	    } else {
		if (decimalPointSeen || ch != '.') {
		    // Second decimalPoint means incorrect format
		    break;
		}
		if (exp>=0) {  
		    // Exponent already set meaning second decimal point
		    // is illegal format
		    break;
		}
		exp = 0;
		decimalPointSeen = true;
	    }
	    ch = digit[ix++];
	}
	if (!digitFlag) {
	    throw ErrorFactory.createError(-22038, error);
	}
	if (ch == 'E' || ch =='e') {
	    // If E then previous char must have been a digit. Otherwise it is not
	    // correct format.
	    if (digits == 0) {
	        throw ErrorFactory.createError(-22038, error);
	    }
	    ch = digit[ix++];

	    // exponent might have a sign
	    boolean negExp = (ch == '-');
	    if (negExp || (ch == '+')) {
	    	ch = digit[ix++];
	    }
	    // exponent must be at most 6 digits
	    while (ch >= '0' && ch <= '9') {
	    	// this check will reject any exponent over 6 digits,
	    	// but catches it as soon as possible
	    	mainExp = 10 * mainExp + (ch - '0');
	    	if (mainExp > 1000000) {
	    	    throw ErrorFactory.createError(-22038, error);
	    	}
	    	ch = digit[ix++];
	    }
	    // Exponent must be negated if negative, otherwise it's not valid format.
	    if (negExp) {
	    	mainExp = -mainExp;
	    }
	}
	if (ch != 0) {
	    // At this point we should have reached end of String, if not -- incorrect format.
	    throw ErrorFactory.createError(-22038, error);
	}
	// if no digits, it is "zero"
	if (digits == 0) {
	    writeZeroDecimal(aStart, aMaxDigit);
	    return;
	}
	
	if (exp < 0) exp = 0;
	// Exponent of the value to store
	int decExp = mainExp + digits - exp;
	if (aScale >= 0) {
	    if (aScale < digits-(trailingZeros+decExp)
		|| decExp > aMaxDigit-aScale) {
		throw ErrorFactory.createError(-22039,
					       error,
					       String.valueOf(aMaxDigit),
					       String.valueOf(aScale));
	    }
	}
	
	if (decExp>999 || decExp<-999) throw ErrorFactory.createError(-22038, aVal);
	
	// Storage position
	int pos = position + aStart;
	// End position
	int last = pos + aMaxDigit/2 + 2;
	// Write sign, exponent and first digit
	writeDecimalHeader(pos, decExp, negFlag, digit[0]-'0');	
	pos+=2;
	digit[printed] = '0';
	int digix = 1;
	if (negFlag) {
	    while (digix < printed) {
		data[pos++] = (byte) ~((digit[digix]-'0') << 4 | (digit[digix+1]-'0'));
		digix += 2;
	    }
	    // Fill tail end with 0xff
	    while (pos < last) {
		data[pos++] = (byte)0xff;
	    }
	} else {
	    while (digix < printed) {
		data[pos++] = (byte) ((digit[digix]-'0') << 4 | (digit[digix+1]-'0'));
		digix += 2;
	    }
	    // Fill tail end with 0x00
	    while (pos < last) {
		data[pos++] = 0;
	    }
	}
        protocol.pool.release(digit);
    }

   /**
    * Write a decimal from a long value.
    */
    void setDecimalLong(ColumnType aColumn, long aValue) throws SQLException {
	writeDecimalLong(aColumn.dataOffset, aColumn.columnIndex, aColumn.getPrecision(), aColumn.getScale(), aValue);
    }
    
    void writeDecimalLong(int aStart, int aColumn, int aPrecision, int aScale, long aValue) throws SQLException {
	if (aValue != 0) {	
	    long dVal = aValue;
	    byte[] buf = protocol.pool.takeBytes(25);
	    int digitCount = 0;

	    int pos = position + aStart;
	
	    // Save the sign bit ...
	    boolean negativeFlag = (aValue < 0);
	    // Also compute the absolute value.
	    if (negativeFlag) dVal = -dVal; 
	
	    // Now created BCD value, reversed order
	    buf[0] = 0;
	    while (dVal != 0) {
		digitCount++;
		buf[digitCount] = (byte)Math.abs(dVal%10);
		dVal /= 10;
	    }
	    if (aScale >=0 && digitCount > aPrecision-aScale) { 
		throw ErrorFactory.createError(-22047);
	    } 
	    writeDecimalHeader(pos, digitCount, negativeFlag, buf[digitCount]);
	    
	    pos += 2;
	    int last = pos + aPrecision/2;
	    if (negativeFlag) {
		while (digitCount>1) {
		    digitCount -= 2;
           	    data[pos++] = (byte) ~(buf[digitCount] | (buf[digitCount+1]<<4));
		}
		// If there is buffer left, pad with FF
		while (pos<last) {
		    data[pos++] = (byte)0xff;
		}
	    } else {
		while (digitCount>1) {
		    digitCount -= 2;
		    data[pos++] = (byte) (buf[digitCount] | (buf[digitCount+1]<<4));
		}
		// If there is buffer left, pad with 0
		while (pos<last) {
		    data[pos++] = 0x00;
		}
	    }
            protocol.pool.release(buf);
	} else {
	    // We have a "zero"
	    writeZeroDecimal(aStart, aPrecision);
	}
    }

    
   /**
    * Read the decimal integers at the given column into a long.
    */
    long getDecimalLong(ColumnBase aColumn, int aLength) throws SQLException {
	if (isNull(aColumn, aColumn.nullOffset)) {
	    return 0;
	}

	int pos = position + aColumn.nullOffset;
	if (data[pos] == -128) {
	    // This data is a "zero"
	    return 0;
	}

	boolean negFlag = (data[pos]>0);
	int maskFlag = (negFlag?0xff:0x00);
	long max;
	if (negFlag) max=Long.MIN_VALUE; // May as well keep the negative range
	else max = -9223372036854775807L;
	long maxdiv10 = max/10;

	int exp = readDecimalExponent(pos);

	long val = 0;
	int digitCount = 0;
	boolean overflow = false;

	pos++;
	while (digitCount<aLength) {
	    int dVal = (data[pos++] ^ maskFlag) & 0xf;

	    if (exp>0) {
		// Real overflow is only if the value do not fit within a long 
		if (val<maxdiv10) {
		    throw ErrorFactory.createError(-22047);
		}
		long val10 = 10*val;
		exp--;
		if (val10<max+dVal) {
		    throw ErrorFactory.createError(-22047);
		}
		val = val10 - dVal;
	    } else if (dVal>0) {
		overflow = true;
	    }
	    // Stop when the requested number of digits has been read
	    if (++digitCount >= aLength) {
		break;
	    }
	    
	    dVal = ((data[pos] ^ maskFlag) & 0xf0)>>4;
	    
	    if (exp>0) {
		if (val<maxdiv10) {
		    throw ErrorFactory.createError(-22047);
		}
		long val10 = 10*val;
		exp--;
		if (val10<max+dVal) {
		    throw ErrorFactory.createError(-22047);
		}
		val = val10 - dVal;
	    } else if (dVal>0) {
		overflow = true;
	    }
	    digitCount++;
	}
	if (overflow && aColumn.statement != null) {
	    SQLException ex = ErrorFactory.createError(-22040);
	    aColumn.statement.addWarning(ErrorFactory.toWarning(ex));
	}
	while (exp>0) {
	    exp--;
	    if (val<maxdiv10) {
		throw ErrorFactory.createError(-22047);
	    }
	    val = 10*val;
	}
	return negFlag ? val : -val;
    }
    
   /**
    * Write a decimal corresponding to zero.
    */
    private void writeZeroDecimal(int aPos, int aPrecision) {

	int pos = position + aPos;

	data[pos++] = (byte)0x80;
	for (int i=0; i<=aPrecision/2; i++) {
	    data[pos++] = 0;
	}
    }

   /**
    * Write the header for a decimal.
    */
    private void writeDecimalHeader(int aPos, int aExp, boolean aNegFlag, int aNextDigit) {
	// Get the exponent
	aExp += 3072;
	if (aNegFlag) {
	    data[aPos] = (byte)~(aExp>>4);
	    data[aPos+1] = (byte)~(aExp<<4 | aNextDigit);
	} else {
	    data[aPos] = (byte)(aExp>>4);
	    data[aPos+1] = (byte)(aExp<<4 | aNextDigit);
	}
    }

   /**
    * Reads the exponent part of the decimal calculated as 3072 less than the
    * normal value.
    */
    private int readDecimalExponent(int pos) {
	int exp = (data[pos]&0xff)<<4 | (data[pos+1]&0xf0)>>4;
	if (exp<2048) exp^=0xfff;
	return (exp - 3072);
    }

   /**
    * Test to see if the specified column is null. The null
    * test is done by checking if the byte at the given offset
    * is equal to 0xFF.
    * @return	returns true if the column in null
    */
    protected boolean isNull(ColumnBase aColumn, int aOffset) {
	boolean wasNull = (data[position+aOffset]==-1);
	if (aColumn.statement != null) {
	    aColumn.statement.setWasNull(wasNull);
	}
	return wasNull;
    }

    protected boolean wasNull(ColumnBase aColumn) {
	return isNull(aColumn, aColumn.nullOffset);
    }

    public String getDateTimeString(ColumnBase aColumn, int aLength, int aScale, int aDataType) throws SQLException {
	if (isNull(aColumn, aColumn.nullOffset)){
	    return null;
	}
	int startpos = position + aColumn.nullOffset;
	int exp = readDecimalExponent(startpos);

	String val = "";
	String sep="";
	int ch = 0;
	int pos = startpos + 1;
	int digits = 1;

	// Set variable integral and fractions depending on type
	int integral; // Digit position for integral part
	int fractions; // Digit position for a fraction
	switch (aDataType) {
	    case 12: // DATE
	        integral = 8;
	        fractions = 0;
		break;
	    case 13: // TIME
	        integral = 6;
	        fractions = aScale;
		break;
	    case 14: // TIMESTAMP
	        integral = 14;
	        fractions = aScale;
		break;
	    default:
		throw ErrorFactory.createError(-22046);
	}
	if (exp < 0) {
	    val= ErrorFactory.repeatChar('0', integral-exp-1) + sep;
	    aLength = aLength - (integral - exp - 1);
	} else {
	    val= ErrorFactory.repeatChar('0', integral-exp) + sep;
	    aLength = aLength - (integral - exp);
	}
	while (digits <= aLength) {
	    byte part = data[pos + digits/2];
	    if (digits % 2 == 0) {
		ch = (part>>4) & 0x0f;
		val = val + (byte)ch;
	    } else {
		ch = part & 0x0f;
		val = val + (byte)ch;
	    }
	    digits++;
	}
	String result;
	switch (aDataType) {
	    case 12: // DATE
		String yyyy = val.substring(0, 4) + "-";
		String mm = yyyy + val.substring(4, 6) + "-";
		result = mm + val.substring(6, 8);
		break;
	    case 13: // TIME
		String hh = val.substring(0, 2) + ":";
		String min = hh + val.substring(2, 4) + ":";
		result = min + val.substring(4,6);
		if (fractions > 0) {
		    result = result + "." + val.substring(6, 6 + fractions);
		}
		break;
	    case 14: // TIMESTAMP
		yyyy = val.substring(0, 4) + "-";
		mm = yyyy + val.substring(4, 6) + "-";
		String dd = mm + val.substring(6, 8) + " ";	
		hh = dd + val.substring(8, 10) + ":";
		min = hh + val.substring(10, 12) + ":";
		result = min + val.substring(12, 14);
		if (fractions > 0) {
		    result = result + "." + val.substring(14, 14 + fractions);
		}
		break;
	    default:
		throw ErrorFactory.createError(-22046);
	}
	return result;
    }

    void setDateTime(ColumnBase aColumn, int aLength, int aScale, int aDataType, String aValue) throws SQLException {
	if (aValue == null) {
	    setNull(aColumn);
	    return;
	} 
	aValue = aValue.trim();
	String[] datetime = splitDateTime(aDataType, aScale, aValue);
	long[] digits = protocol.pool.takeLongs(10);
	String sep="";
	byte[] monthDays = {0,31,28,31,30,31,30,31,31,30,31,30,31};
	switch (aDataType) {
	    case 12: // DATE
		if (datetime[0].length() == 4
		    && datetime[1].length() == 2
		    && datetime[2].length() == 2) {
		    try {
			digits[0] = Long.parseLong(datetime[0]);
			digits[1] = Long.parseLong(datetime[1]);
			digits[2] = Long.parseLong(datetime[2]);
		    } catch (NumberFormatException ex) {
			throw ErrorFactory.createError(-22021);
		    }
		    if (digits[0] > 9999 || digits[0] < 1
			|| digits[1] > 12 || digits[1] < 1
			|| !(digits[2] >= 1
			   && digits[2] <= monthDays[(int)digits[1]]
			   || digits[1] == 2
			   && digits[2] == 29
			   && isLeapYear((int)digits[0]))) {
			throw ErrorFactory.createError(-22045);
		    } else {
			aValue = datetime[0]+datetime[1]+datetime[2];
		    }
		} else {
		    throw ErrorFactory.createError(-22021);
		}
		break;
	    case 13: // TIME
	        if (datetime[0].length() == 2
		    && datetime[1].length() == 2
		    && datetime[2].length() == 2) {
		    try {
			digits[0] = Long.parseLong(datetime[0]);
			digits[1] = Long.parseLong(datetime[1]);
			digits[2] = Long.parseLong(datetime[2]);
			if (datetime[3].length() > 0) {
			    digits[3] = Long.parseLong(datetime[3]);
			}
		    } catch (NumberFormatException ex) {
			throw ErrorFactory.createError(-22021);
		    }
		    if (digits[0] > 23 || digits[0] < 0
			|| digits[1] > 59 || digits [1] < 0
			|| digits[2] > 59 || digits[2] < 0
			|| digits[3] > 999999999 || digits[3] < 0) {
			throw ErrorFactory.createError(-22045);
		    }
		    if (datetime[3].length() > aScale) {
			if (digits[3] != 0) {
			    throw ErrorFactory.createError(-22061);
			} else {
			    datetime[3] = ErrorFactory.repeatChar('0',aScale);
			}
		    }
		    aValue = datetime[0]+datetime[1]+datetime[2]+datetime[3];
		} else {
		    throw ErrorFactory.createError(-22021);
		}
		break;
	    case 14: // TIMESTAMP
	        if (datetime[0].length() == 4
		    && datetime[1].length() == 2
		    && datetime[2].length() == 2
		    && datetime[3].length() == 2
		    && datetime[4].length() ==2
		    && datetime[5].length() == 2) {
		    try {
			digits[0] = Long.parseLong(datetime[0]);
			digits[1] = Long.parseLong(datetime[1]);
			digits[2] = Long.parseLong(datetime[2]);
			digits[3] = Long.parseLong(datetime[3]);
			digits[4] = Long.parseLong(datetime[4]);
			digits[5] = Long.parseLong(datetime[5]);
			if (datetime[6].length() > 0) {
			    digits[6] = Long.parseLong(datetime[6]);
			}
		    }
		    catch (NumberFormatException ex) {
			throw ErrorFactory.createError(-22021);
		    }
		    if (digits[0] > 9999 || digits[0] < 1
			|| digits[1] > 12 || digits[1] < 1
			|| !(digits[2] >= 1
			   && digits[2] <= monthDays[(int)digits[1]]
			   || digits[1] == 2
			   && digits[2] == 29
			   && isLeapYear((int)digits[0]))) {
			throw ErrorFactory.createError(-22045);
		    } else if (digits[3] > 23 || digits[3] < 0
			|| digits[4] > 59 || digits[4] < 0
			|| digits[5] > 59 || digits[5] < 0
			|| digits[6] > 999999999 || digits[6] < 0) {
			throw ErrorFactory.createError(-22045);
		    } else { 
			if (datetime[6].length() > aScale) {
			    if (digits[6] == 0) {
				datetime[6] = ErrorFactory.repeatChar('0', aScale);
			    } else {
				throw ErrorFactory.createError(-22061);
			    }
			}
			aValue = datetime[0]+datetime[1]+datetime[2]+datetime[3]+datetime[4]+datetime[5]+datetime[6];
		    }
		} else {
		    throw ErrorFactory.createError(-22021);
		}
		break;
	    default:
		throw ErrorFactory.createError(-22046);
	}

	// Now convert aValue String to Selnerio data.
   	byte[] arr = protocol.pool.takeBytes(25);
	int digitCount = 0;

	// First, create a digit array
	// We create it right->left
	byte[] chunk = ErrorFactory.toBytes(aValue);
	int len = chunk.length;
	// Loop over chunk from the end
	while (len>0) {
	    len--;
	    digitCount++;
	    arr[digitCount] = (byte)(chunk[len]-'0');
	}
	if (digitCount > aLength) {
	    // Given string is too long compared to the given type
	    throw ErrorFactory.createError(-22046);
	}
	// Storage position
	int pos = position + aColumn.dataOffset;
	writeDecimalHeader(pos, digitCount-aScale, false, arr[digitCount]);
	// Data bytes
	pos += 2;
	int last = pos + aLength/2;
	while (digitCount>1) {
	    digitCount -= 2;
	    data[pos++] = (byte)(arr[digitCount] | (arr[digitCount+1]<<4));
	}
	// If there is buffer left, pad with 0
	while (pos<last) {
	    data[pos++] = 0x00;
	}
	protocol.pool.release(arr);
	protocol.pool.release(digits);
    }

    private boolean isLeapYear(int year) {
	boolean isLeapYear;
	if (year % 4 == 0 && !(year % 100 == 0) 
	    || year % 400 == 0) {
    	    isLeapYear = true;
	} else {
	    isLeapYear = false;
	}
	return isLeapYear;
    }

    private String[] splitDateTime(int aDataType, int aScale, String aValue) throws SQLException {
	String[] datetime = new String[13];
	char[] dt = new char[aValue.length()];
	int pos = 0;
	char delimiter = '\u0001';

	aValue.getChars(0, aValue.length(), dt, 0);
	char[][] normalDelimiters = new char[][]{
		{'-', '-'},		// Index 0 for DATE
		{':', ':', '.'},	// Index 1 for TIME
		{'-', '-', ' ', ':', ':', '.'}};// Index 2 for TIMESTAMP
	int delCount = 0;

	if (aDataType-12 >= 0 && aDataType-12 < normalDelimiters.length) {
	    int cutAt = 0;
	    char del = 'X';
	    while (pos < dt.length && delimiter != 0) {
		// Set when the missing fraction part has been filled in
		int skip = 0;
		if (normalDelimiters[aDataType-12].length > delCount) {
		    del = normalDelimiters[aDataType-12][delCount];
		} else {
		    del = 0;
		}
		
		cutAt = 0;
		while (pos+cutAt < dt.length && (
		    dt[pos+cutAt] != '-' 
		    && dt[pos+cutAt] != ':' 
		    && dt[pos+cutAt] != '.'
		    && dt[pos+cutAt] != ' ')) {
		    cutAt++;
		}
		if (del == '.' && pos+cutAt >= dt.length) {
		    datetime[delCount+1] = ErrorFactory.repeatChar('0', aScale);
		    del = 0;
		    skip = 1;
		}
		if (del == 0 || pos + cutAt >= dt.length || dt[pos+cutAt] == del) {
		    datetime[delCount] = String.valueOf(dt, pos, cutAt);
		    if (delimiter == '.') {
			datetime[delCount] = datetime[delCount]+ErrorFactory.repeatChar('0', aScale-datetime[delCount].length());
		    }
		} else {
		    throw ErrorFactory.createError(-22021);
		}
		pos+=cutAt+1;
		delimiter = del;
		delCount++;
		delCount += skip;
	    }
	}
	if (pos >= dt.length && delimiter == 0) {
	    return datetime;
	} else {
	    throw ErrorFactory.createError(-22021);
	}
    }
	
   /**
    * Get a hex string for binary data.
    */
    String getHexString(ColumnBase aColumn, int aLength) {
	if (isNull(aColumn, aColumn.nullOffset)) {
	    return null;
	}
	int pos = position + aColumn.nullOffset + 1;
	int last = pos + aLength;

	StringBuffer hex = new StringBuffer(last*2);
	while (pos<last) {
	    hex.append(ErrorFactory.hexHigh(data[pos]));
	    hex.append(ErrorFactory.hexLow(data[pos++]));
	}
	return hex.toString();
    }

   /**
    * Write a binary string
    */
    void setBytes(ColumnBase aColumn, int aAvail, byte[] aValue) throws SQLException {
	if (aValue == null) {
	    // Write a NULL value instead of the data
 	    setNull(aColumn);
	} else if (aValue.length > aAvail) {
	    throw new DataTruncationWarning(aColumn.columnIndex, true, false, aValue.length, aAvail);
	} else {
	    // Calculate the position and length for the data and padding
	    int pos = position + aColumn.dataOffset;
	    // Set NULL byte to indicate existing value
	    data[pos++] = 0;
	    // Write the data
	    int length = aValue.length;
	    for (int i=0; i<length; i++) {
		data[pos++] = aValue[i]; 
	    }
	    // Fill with padding of the correct type
	    for (int i=length; i<aAvail; i++) {
		data[pos++] = 0; 
	    }
	}
    }

    void setHexString(ColumnBase aColumn, int aAvail, String aValue) throws SQLException {
	if (aValue == null) {
	    // Write a NULL value instead of the data
 	    setNull(aColumn);
	} else {
	    // Allocate enough to store the String, divided by 2.
	    byte[] arr = ErrorFactory.toBytes(aValue);
	    byte[] buf = protocol.pool.takeBytes(arr.length/2);
	    // Convert each pair of hex digits to a byte
	    int j=0;
	    int iLen = (arr.length%2==0 ? arr.length : arr.length-1);
	    for (int i=0; i<iLen; i+=2) {
		if (arr[i] >= '0' && arr[i] <= '9') {
		    buf[j] = (byte) (arr[i] - '0'); 
		} else if (arr[i] >= 'A' && arr[i] <= 'F') { 
		    buf[j] = (byte) (arr[i] - 'A' + 10); 
		} else if (arr[i] >= 'a' && arr[i] <= 'f') { 
		    buf[j] = (byte) (arr[i] - 'a' + 10); 
		} else {
		    protocol.pool.release(buf);
		    throw ErrorFactory.createError(-22021);
		}
		buf[j] *= 0x10;
		if (arr[i+1] >= '0' && arr[i+1] <= '9') {
		    buf[j] += arr[i+1] - '0'; 
		} else if (arr[i+1] >= 'A' && arr[i+1] <= 'F') { 
		    buf[j] += arr[i+1] - 'A' + 10; 
		} else if (arr[i+1] >= 'a' && arr[i+1] <= 'f') { 
		    buf[j] += arr[i+1] - 'a' + 10; 
		} else {
		    protocol.pool.release(buf);
		    throw ErrorFactory.createError(-22021);
		}
		j++;
	    }
	    if (arr.length > aAvail*2) {
		// Given string is too long for the given type.
		protocol.pool.release(buf);
		throw new DataTruncationWarning(aColumn.columnIndex, true, false, arr.length/2, aAvail);
	    }
	    // Calculate the position and length for the data and padding
	    int pos = position + aColumn.dataOffset;
	    // Set NULL byte to indicate existing value
	    data[pos++] = 0;
	    int length = arr.length/2;
	    for (int i=0; i<length; i++) {
		data[pos++] = buf[i]; 
	    }
	    // Fill with padding of the correct type
	    for (int i=length; i<aAvail; i++) {
		data[pos++] = 0; 
	    }
            protocol.pool.release(buf);
       }
    }
    
   
    protected int[] readIntArray(int aCount) {
	int[] arr = new int[aCount];
	for (int i=0; i<aCount; i++) {
	    arr[i] = readInt(4+2*i);
	}
	return arr;
    }

    // Used in method cloneBuffer
    protected ColumnBuffer() {}

    // Creates a copy of this buffer
    Object cloneBuffer() throws Exception {
	ColumnBuffer clonedBuffer = new ColumnBuffer();
	
	clonedBuffer.padded = padded;
	clonedBuffer.headerOffset = headerOffset;
	clonedBuffer.position = position;
	clonedBuffer.data = new byte[data.length];
	System.arraycopy(data, 0, clonedBuffer.data, 0, data.length);
	clonedBuffer.capacity = capacity;
	clonedBuffer.scratch = scratch;
	clonedBuffer.protocol = protocol;
	if (spare != null) {
	   clonedBuffer.spare = new byte[spare.length];
	}
	return clonedBuffer;
    }
}
