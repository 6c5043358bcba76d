package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Provides access to Column-data.
 * The position-variable in the base class IntMap defines the first
 * element in the array.
 */
class ColumnValueRow extends IntMap {
  /**
   * Only toString reads this flag.
   */
  private boolean forParameter;                     // Parameter Flag

  private final static byte NIBBLE_FIFTEEN = 15;
  private final static byte NEGATIVE_NIBBLE_MASK = (byte) 0xF0;  // 11110000
  /**
   * C'tor - encapsulates the column data for later easier handling.
   *
   * @param buffer     the column buffer holding data in column format.
   * @param offset     offset in the array for the first column.
   * @param parameter  if true this row is a parameter rather than columns
   */
  ColumnValueRow(Mimbuf buffer, int offset, boolean parameter) {
    super(buffer, offset);
    this.forParameter=parameter;
  }

  /**
   * Returns a one-line description of this column row.
   *
   * @return a short description of this column row.
   */
  public String toString() {
    // baseOffset/4+1 is the 1-based index in 4-byte units: baseOffset 8 gives 3.
    return (forParameter ? "Parameter" : "Column")+" row beginning at index "+(baseOffset/4+1)
            +", "+describe(300);
  }

  /**
   * Sets indicator to be NULL.
   *
   * @param descriptor the formal description of a value.
   */
  void setNull(ColumnBase descriptor) {
    // Every byte of the value, indicator included, becomes 0xFF, so values without a separate
    // indicator byte also read back as NULL.
    int offset=position+descriptor.dataOffset;
    for (int i = descriptor.getDataLength(); i-- > 0; ) {
      data[offset++]=-1;
    }
  }

  /**
   * Reads column data as a string.
   *
   * @param descriptor the formal description of the column.
   * @param valueOffset the column offset.
   * @param valueLength the value length in bytes.
   * @param type 1 for single-byte characters, 3 for three-byte characters.
   * @return a string representation of the indicated column.
   * @exception SQLException if an error occurred.
   */
  String readString(ColumnBase descriptor, int valueOffset, int valueLength, int type) throws SQLException {
    // position+valueOffset is the indicator byte and the text starts one byte after it.
    // valueLength is in bytes, so type 3 yields valueLength/3 characters.
    switch(type) {
      case 1:
        return isNull(descriptor, valueOffset)
                ? null
                : DriverUtils.toJavaString(data, position+valueOffset+1, valueLength);
      case 3:
        return isNull(descriptor, valueOffset)
                ? null
                : DriverUtils.unpackUtf3(data, position+valueOffset+1, valueLength);
      default:
        throw DriverUtils.createExceptionWithArg(-22046, "Row.getSelnerioChar");
    }
  }

  /**
   * Returns an ascii stream for the given descriptor.
   *
   * @param descriptor the column to encapsulate.
   * @param valueLength the value length in bytes.
   * @param charSize number of bytes per character.
   * @return an ascii stream for the given descriptor.
   * @exception SQLException if the driver has been closed, this method is called.
   */
  InputStream openStream(ColumnBase descriptor, int valueLength, int charSize) throws SQLException {
    // valueLength is in bytes and the stream gets a character count: 30 bytes with charSize 3
    // gives 10 characters.
    if (charSize!=1 && charSize!=3) {
      throw DriverUtils.createExceptionWithArg(-22046, "Row.getSelnerioChar");
    }
    return isNull(descriptor, descriptor.dataOutOffset)
            ? null
            : new ColumnInputStream(this, position+descriptor.dataOutOffset+1, valueLength/charSize,
                                    charSize==3,false);
  }

  /**
   * Returns a character reader for the given descriptor.
   *
   * @param descriptor the column to encapsulate.
   * @param length the value length in bytes.
   * @return a character reader for the given descriptor.
   * @exception SQLException if the driver has been closed, this method is called.
   */
  Reader openReader(ColumnBase descriptor, int length) throws SQLException {
    // length is in bytes of three-byte characters, so the reader gets length/3 characters.
    return isNull(descriptor, descriptor.dataOutOffset)
            ? null
            : new ColumnReader(this, position+descriptor.dataOutOffset+1, length/3, true);
  }

  InputStream openBinaryStream(ColumnBase descriptor, int length) throws SQLException {
    return isNull(descriptor, descriptor.dataOutOffset)
            ? null
            : new ColumnInputStream(this, position+descriptor.dataOutOffset+1, length, false, true);
  }

  InputStream openCharacterStream(ColumnBase descriptor, int length) throws SQLException {
    return isNull(descriptor, descriptor.dataOutOffset)
            ? null
            : new ColumnInputStream(this, position+descriptor.dataOutOffset+1, length/3,
                                    true, true);
  }

  private void fillSpaces(int writeOffset, int length, int max) {
    for(int i=length; i<max; i++) {
      data[writeOffset++]=32;
    }
  }

  private void fillZeros(int writeOffset, int length, int max) {
    for(int i=length; i<max; i++) {
      data[writeOffset++]=0;
    }
  }

  /**
   * Writes the contents of an input stream to a Selnerio column.
   * Because char/binary columns in SelnerioC have a strict length requirement
   * we excpect the input stream length to be identical to the column length
   * (shorter is okay;). If the input stream is longer a data truncation 
   * exception will be thrown.
   *  
   * @param qualifier The formal description of a value.
   * @param columnLength Length of target Selnerio column.
   * @param inputStream Input stream containing data.
   * @param streamLength Length of the input stream.
   * @param streamOffset Stream offset.
   * @return Number of bytes read.
   * @exception SQLException If there was a problem with writing the data.
   */
  int writeStream(ColumnBase qualifier,
                  int columnLength,
                  InputStream inputStream,
                  int streamLength,
                  int streamOffset) throws SQLException {
    if(inputStream==null) {
      setNull(qualifier);
      return -1;
    }

    // streamLength may be shorter than the column; the rest is padded below.
    if(streamLength>columnLength) {
      throw new DataTruncation(qualifier.columnOptions, true, false, streamLength, columnLength);
    }

    // initial position
    int start=position+qualifier.dataOffset;

    // skip the indicator byte
    data[start++] = 0;

    // read all of the bytes
    int bytesRead;
    try {
      // read() is called until streamLength bytes have arrived or the stream ends. Any count
      // other than streamLength is reported as an error.
      bytesRead=0;
      int n;
      while(bytesRead<streamLength
              && (n=inputStream.read(data, start+bytesRead, streamLength-bytesRead))!=-1) {
        bytesRead+=n;
      }
    }
    catch(IOException e) {
      throw DriverUtils.createException(-22046);
    }

    if(bytesRead!=streamLength
            || bytesRead==-1) {
      if (bytesRead==-1) {
        bytesRead=0;
      }
      throw DriverUtils.createExceptionWith2Args(-22089,
                                                 String.valueOf(bytesRead),
                                                 String.valueOf(streamLength));
    }

    // fill the rest of the bytes with spaces or zeros if necessary
    if(bytesRead!=-1) {
      int bytesLeft=start+bytesRead;
      // Char columns are padded with spaces and binary columns with zeros; other column types are
      // left unpadded.
      if(qualifier instanceof CharColumn) {
        fillSpaces(bytesLeft, bytesRead, columnLength);
      }
      else if(qualifier instanceof BinaryColumn) {
        fillZeros(bytesLeft, bytesRead, columnLength);
      }
	}
    return bytesRead;
  }

  InputStream openLobStream(StatementContext context,
                            ColumnBase descriptor,
                            long streamLength) throws SQLException {
    // A locator is 12 bytes. A NULL column yields null and no stream is opened.
    byte[] lobLocator=new byte[12];
    if(readLobLocator(descriptor, lobLocator, 0)) {
      return new LobStream(mimbuf,
                           context,
                           context.getStatementId(),
                           descriptor.columnOptions,
                           lobLocator,
                           streamLength);
    }
    else {
      return null;
    }
  }

  long writeLobStream(StatementContext context,
                      ColumnBase descriptor,
                      long columnLength,	// Length of current value in LOB columns (unused).
                      InputStream inputStream,
                      long streamLength) throws SQLException {
    // The locator field's position in data is passed so writeLob can work on the row in place.
    // Writing starts at position 1 and the whole streamLength is sent.
    if(inputStream!=null) {
      // pass the reference to the locator field to C
      return writeLob(context,
                      context.getStatementId(),
                      descriptor.columnOptions,
                      data,
                      position+descriptor.dataOffset,
                      streamLength,
                      inputStream,
                      1L,
                      streamLength);
    }
    setNull(descriptor);
    // Returns -1 for NULL, as writeStream does.
    return -1;
  }

  boolean readLobLocator(ColumnBase descriptor, byte[] dst, int dstOffset) {
    if (isNull(descriptor, descriptor.dataOutOffset)) {
      return false;
    }
    // The 12 bytes are copied from the value's offset, which is the same byte isNull just tested.
    copyOut(position+descriptor.dataOutOffset, 12, dst, dstOffset);
    return true;
  }

  void writeBytes(ColumnBase descriptor, int columnLength, byte[] src)
          throws SQLException {
    // Too long a value is rejected before anything is written, so the row keeps its old contents.
    if (src.length>columnLength) {
      throw DriverUtils.createException(-22048);
    }

    int writeOffset=position+descriptor.dataOffset;

    // indicator byte
    data[writeOffset++]=0;

    int length = src.length;
    for (int i = 0; i < length; ++i){
      data[writeOffset++]=src[i];
    }

    // Padding uses spaces (32), which writeString relies on for character columns.
    for (int i = length; i < columnLength; ++i) {
      data[writeOffset++]=32;
    }
  }

  /**
   * Writes a the given string (padded with white-space characters) in the
   * column specified by the given descriptor. If the string value is
   * null, the entire column is set to NULL.
   *
   * @param descriptor The column descriptor for the column.
   * @param columnLength Length of the column value.
   * @param value Value to be inserted.
   * @exception SQLException Thrown if value is not null and has a length
   *                         exceeding the column length.
   */
  void writeString(ColumnBase descriptor, int columnLength, String value)
          throws SQLException {
    if (value==null) {
      setNull(descriptor);
    }
    else {
      byte[] buffer = DriverUtils.getAsciiBytes(value);
      writeBytes(descriptor, columnLength, buffer);
    }
  }

  /**
   * Writes the specified string into the column as three-byte characters,
   * padded with spaces.
   *
   * @param descriptor The column descriptor.
   * @param columnLength length in bytes of the column.
   * @param value a string value.
   * @exception SQLException if an error occurred.
   */
  void writeEncodedString(ColumnBase descriptor, int columnLength, String value) throws SQLException {
    if (value!=null) {
      byte[] byteBuffer = DriverUtils.toUtf3Bytes(value);
      // columnLength is in bytes, not characters.
      if (byteBuffer.length>columnLength) {
        throw DriverUtils.createException(-22048);
      }

      int writeOffset=position+descriptor.dataOffset;

      // indicator byte
      data[writeOffset++]=0;

      int length = byteBuffer.length;
      for(int i=0; i<length; ) {
        data[writeOffset++]=byteBuffer[i++];
      }

      // Padding counts three-byte characters, and each pad character is the bytes 0, 0, 32. A
      // 12-byte column holding "ab" (6 bytes) gets two pad triples.
      for(int i=length/3; i<columnLength/3; ++i) {
        data[writeOffset++]=0;
        data[writeOffset++]=0;
        data[writeOffset++]=32;
      }
    }
    else {
      setNull(descriptor);
    }
  }

  /**
   * Returns an array of bytes representing the value of the column
   * designated by the given column descriptor.
   * @param descriptor The formal description of a value.
   * @return an array of bytes, or null.
   */
  byte[] readBytes(ColumnBase descriptor, int valueLength) {
    if (isNull(descriptor, descriptor.dataOutOffset)) {
      return null;
    }
    else {
      byte[] target = new byte[valueLength];
      int offset=position+descriptor.dataOutOffset+1;
      for (int i = 0; i < valueLength; ++i) {
        target[i] = data[offset++];
      }
      return target;
    }
  }

  /**
   * Reads BigDecimals and decimals
   * @param descriptor The formal description of the column.
   * @param precision Number of decimal digits.
   * @param scale Number of decimals (specified in Column meta data or -1 indicating floating point value or -2 indicating there is no scale)
   * @return String representation of the BigDecimal.
   */
  String readDecimal(ColumnBase descriptor,
                     int precision,
                     int scale) {

    if (isNull(descriptor, descriptor.dataOutOffset)){
      return null;
    }

    int valueOffset=position+descriptor.dataOutOffset;

    // zero value?
    if(data[valueOffset]==(byte)0x80){
      // Zero is the single byte 0x80 followed by zeros, and it is formatted to match the non-zero
      // layouts for the same scale.
      if (scale==-2){
        return "0";
      }
      else if (scale==-1){
        return "0.0";
      }
      else {
        return "0." + DriverUtils.repeatChar('0', scale);
      }
    }

    // Positive values begin with a byte 0x81..0xFE, which is negative as a signed byte; negative
    // values begin with its complement. mask undoes the complement on every digit read.
    boolean negative=data[valueOffset] > 0;
    int exponent=readExponent(valueOffset);
    int mask=negative ? 0xFF : 0x00;

    StringBuffer stringBuffer = new StringBuffer(precision+8);

    byte digit;

    // zeros to write before the first stored digit
    int leadingZeros;

    // where to insert the '.'
    int dotPosition;

    // how many digits
    int numberOfDigits;

    // Layouts for 123 with precision 5: scale -2 gives "123" (integer digits only, and dotPosition
    // -1 never reaches 0); scale -1 gives "1.2300E2"; scale 2 gives "123.00". For 0.05 with scale
    // 3, leadingZeros is 2 and the result is "0.050".
    if (scale==-2){
      if (exponent<=0){
        return "0";
      }
      leadingZeros=0;
      dotPosition=-1;
      numberOfDigits=exponent;
    }
    else if (scale==-1){
      leadingZeros=0;
      dotPosition=1;
      numberOfDigits=precision;
    }
    else if (exponent>0){
      leadingZeros=0;
      dotPosition=exponent;
      numberOfDigits=exponent+scale;
    }
    else {
      leadingZeros=1-exponent;
      dotPosition=1;
      numberOfDigits=scale+1;
    }

    // Insert minus sign for negative numbers.
    if (negative){
      stringBuffer.append('-');
    }

    // The first digit is the low nibble of the byte after the exponent byte. After that, reads
    // alternate between the high nibble of the next byte and its low nibble. While upperNibble is
    // true the low nibble is taken and index advances.
    int index=valueOffset+1;
    boolean upperNibble=true;

    while (numberOfDigits>0){
      if (dotPosition--==0){
        stringBuffer.append('.');
      }
      if (--leadingZeros>=0) {
        stringBuffer.append('0');
      }
      else if (--precision>=0) {
        if (upperNibble) {
          digit = (byte) ((data[index++] ^ mask) & 0x0F);
        }
        else {
          digit = (byte) (((data[index] ^ mask) >> 4) & 0x0F);
        }
        stringBuffer.append((char)('0'+digit));
        upperNibble = !upperNibble;
      }
      else {
        stringBuffer.append('0');
      }
      --numberOfDigits;
    }

    // The stored exponent counts the digits before the point in 0.d form, so d.ddd notation needs
    // exponent-1.
    if (scale==-1){
      stringBuffer.append('E');
      stringBuffer.append(exponent-1);
    }

    return stringBuffer.toString();
  }

  /**
   * Writes a SELNERIO Decimal to the position in the data-array as indicated by
   * the QualifiedColumn element.
   *
   * @param qualifier    The formal description of the column.
   * @param value        The value to store in the indicated column.
   * @exception SQLException if an error occurred.
   */
  void writeDecimal(ColumnDescriptor qualifier, String value) throws SQLException {
    if (value==null) {
      setNull(qualifier);
    }
    else {
      encodeDecimal(qualifier.dataOffset,qualifier.columnOptions,
                    qualifier.getPrecision(),qualifier.getScale(),value);
    }
  }

  /**
   * Encode a string into a BinaryDecimal, using the specified precision and scale (negative scale - exponential notation )
   * @param dataOffset position in the buffer
   * @param options columnOptions
   * @param precision requested precision
   * @param scale requested scale, or negative
   * @param str String to encode
   * @throws SQLException if encoding is not possible
   */
  void encodeDecimal(int dataOffset, int options, int precision,int scale,String str) throws SQLException {

    // Create buffer with one extra char for the terminating '\0'
    int initialCapacity = str.length();

    // Allocate from buffer pool
    char[] buffer = mimbuf.bufferPool.takeChars(initialCapacity +1);

    int index = 0;
    char currentChar;
    // startDecimals stays -1 until a '.' is seen, then counts fraction digits, including zeros
    // skipped right after the point. Digits are copied back into the front of buffer, which the
    // parse has already read past. notZero records that any digit, even a zero, was seen.
    int startDecimals = -1;
    int startDigits = 0;
    int digitCount = 0;
    int trailingZeroes = 0;
    boolean negative = false;  // default is positive
    boolean notZero = false;
    int decimals = 0;

    str.getChars(0, initialCapacity, buffer, 0);
    buffer[initialCapacity]='\0';

    // The '\0' added after the text stops every lookahead. A string ending in anything other than
    // digits or an exponent leaves currentChar non-zero and is rejected at the end of the parse.
    currentChar=buffer[index++];

    // Parse string

    // Skip leading spaces, if any
    while(Character.isSpaceChar(currentChar)) {
      currentChar=buffer[index++];
    }
    if (currentChar=='-') {
      negative=true;
      currentChar=buffer[index++];
    }
    else if (currentChar=='+') {
      currentChar=buffer[index++];
    }

    // Skip zeros
    while (currentChar=='0'){
      currentChar=buffer[index++];
      notZero=true;
    }
    // Zeros right after the point only move the exponent down and are not stored: "0.0012" has
    // startDecimals 2 before its digits 1 and 2 are read.
    if (currentChar=='.') {
      currentChar=buffer[index++];
      startDecimals = startDigits;
      while (currentChar=='0'){
        currentChar=buffer[index++];
        startDecimals++;
        notZero=true;
      }
    }
    while ((currentChar >= '0') && (currentChar <= '9')) {
      // Digits beyond the precision are dropped. For a fixed scale only zeros may be dropped; for
      // a negative scale any digit may, which truncates the value.
      if (startDigits<precision) {
        buffer[startDigits++] = currentChar;
      }
      else if (scale >= 0 && currentChar != '0') {
        // digits beyond the precision may only be dropped when they are zeros or the value is floating point
        throw DriverUtils.createExceptionWith3Args(-22039, str, String.valueOf(precision), String.valueOf(scale));
      }
      notZero = true;

      if (startDecimals>=0){
        ++startDecimals;
      }
      ++digitCount;
      // Count number of trailing zeroes
      if (currentChar=='0') {
        trailingZeroes++;
      } else {
        trailingZeroes = 0;
      }
      currentChar=buffer[index++];
    }
    if (currentChar=='.') {
      if (startDecimals>=0) {
        throw DriverUtils.createExceptionWithArg(-22038, str);
      }
      startDecimals = 0;
      currentChar=buffer[index++];
    }
    while ((currentChar >= '0') && (currentChar <= '9')) {
      if (startDigits<precision) {
        buffer[startDigits++] = currentChar;
      }
      else if (scale >= 0 && currentChar != '0') {
        // digits beyond the precision may only be dropped when they are zeros or the value is floating point
        throw DriverUtils.createExceptionWith3Args(-22039, str, String.valueOf(precision), String.valueOf(scale));
      }
      if(startDecimals>=0) {
        ++startDecimals;
      }
      ++digitCount;
      // Count number of trailing zeroes
      if (currentChar=='0') {
        trailingZeroes++;
      } else {
        trailingZeroes = 0;
      }
      currentChar = buffer[index++];
    }
    // Input with no digit at all, such as "-" or ".", is rejected here. Input made only of zeros,
    // such as "0.00", passes and is written as zero because digitCount stays 0.
    if (!notZero) {
      throw DriverUtils.createExceptionWithArg(-22038, str);
    }
    if (currentChar=='e' || currentChar=='E') {
      if (digitCount==0) {
        throw DriverUtils.createExceptionWithArg(-22038, str);
      }
      currentChar = buffer[index++];
      boolean negativeExp=false;
      if (currentChar=='-') {
        negativeExp=true;
        currentChar = buffer[index++];
      }
      else if (currentChar=='+') {
        currentChar = buffer[index++];
      }
      while ((currentChar >= '0') && (currentChar <= '9')) {
        decimals = decimals * 10 + (currentChar - '0');
        // The cap keeps the int from overflowing while digits are accumulated; any result outside
        // ±999 is rejected after the exponent is combined.
        if(decimals>1000000) {
          throw DriverUtils.createExceptionWithArg(-22038, str);
        }
        currentChar = buffer[index++];
      }
      if (negativeExp==true) {
        decimals=-decimals;
      }
    }
    if (currentChar!='\0') {
      throw DriverUtils.createExceptionWithArg(-22038, str);
    }
    if (digitCount==0) {
      writeZeroDecimal(dataOffset, precision);
      return;
    }
    // Both -1 (no point) and 0 mean there are no fraction digits.
    if(startDecimals <=0) {
      startDecimals = 0;
    }
    // The exponent counts the digits before the point in 0.d1d2... form. "123.45" gives 0+5-2 = 3,
    // "0.0012" gives 0+2-4 = -2, and "1.5E2" gives 2+2-1 = 3.
    int exp = decimals + digitCount - startDecimals;

    // Check number of decimals against scale.
    if (scale>=0 &&
            (scale < digitCount - trailingZeroes-exp ||
             exp > precision-scale)) {
      // For a fixed scale, digitCount-trailingZeroes-exp is the number of significant fraction
      // digits and exp is the number of integer digits. With precision 6 and scale 2, "123.45"
      // fits (2 and 3), "123.456" has 3 fraction digits and "12345.6" has 5 integer digits, so
      // both are rejected.
      throw DriverUtils.createExceptionWith3Args(-22039, str, String.valueOf(precision), String.valueOf(scale));
    }

    // Within ±999 the biased exponent stays in 2073..4071. The first byte is then 0x81..0xFE, or
    // 0x01..0x7E when complemented, so it never equals the 0x80 zero marker or the 0xFF NULL
    // marker.
    if(exp > 999 || exp < -999) {
      throw DriverUtils.createExceptionWithArg(-22038, str);
    }
    
    // The encoded value spans precision/2+2 bytes from here: two bytes for sign, exponent and
    // first digit, then two digits per byte. writeZeroDecimal and encodeLong fill the same span.
    int startPos = position + dataOffset;

    // end of the digit area
    int lastPos = startPos+precision/2+2;

    // add the sign and exponent bits.
    writeSignAndExponent(startPos, exp, negative, buffer[0]-'0');
    startPos+=2;

    // A zero is appended so that the last digit pair is complete when the number of digits after
    // the first is odd. Those digits are packed two per byte, high nibble first: 12345 gives 0x23,
    // 0x45 after the exponent bytes, and 1234 gives 0x23, 0x40.
    buffer[startDigits] = '0';
    if (negative) { // negative value, complement the resulting bytes
      for (int i = 1; i < startDigits; i+=2) {
        data[startPos++] = (byte)~((byte)((buffer[i]-'0') << 4) |(byte)(buffer[i+1]-'0') );
      }
      for(int i=startPos; i<lastPos; ) {
        data[i++]=(byte)-1;
      }
    }
    else {
      for (int i = 1; i < startDigits; i+=2) {
        data[startPos++] = (byte)(((buffer[i]-'0') << 4) |(buffer[i+1]-'0'));
      }
      for(int i=startPos; i<lastPos; ) {
        data[i++]=(byte)0;
      }
    }
    
    // Release buffer obtained from buffer pool
    mimbuf.bufferPool.release(buffer);
  }

  /**
   * Writes the specified long to the column.
   *
   * @param descriptor The formal description of a value.
   * @param value      The long to store in the indicated column
   * @exception SQLException if an error occurred.
   */
  void writeLong(ColumnDescriptor descriptor, long value)
          throws SQLException {
    encodeLong(descriptor.dataOffset, descriptor.columnOptions,
               descriptor.getPrecision(), descriptor.getScale(), value);
  }

  void encodeLong(int dataOffset,
                  int options,
                  int precision,
                  int scale,
                  long value) throws SQLException {
    if (value!=0) {
      boolean negative;
      int exp = 0;
      byte[] buffer = mimbuf.bufferPool.takeBytes(25);
      long v = value;
      int startPos = position+dataOffset;

      if (value<0) {
        negative=true;
        v = -value;
      }
      else {
        negative=false;
      }

      // buffer[0] stays 0 so that an even digit count pairs its last digit with a zero low nibble.
      buffer[0] = 0;

      // Extract digits from least to most significant
      while (v != 0) {
        // Digits are stored least significant first from index 1, so exp ends as the digit count
        // and buffer[exp] is the leading digit. For 12345, buffer[1..5] holds 5,4,3,2,1.
        buffer[++exp] = (byte)Math.abs(v%10L);
        v /= 10;
      }
      // exp is the number of integer digits; it must fit in precision-scale.
      if (scale>=0 && exp>precision-scale) {
        throw DriverUtils.createException(-22047);
      }

      writeSignAndExponent(startPos, exp, negative, buffer[exp]);
      startPos+=2;

      int lastPos = startPos+precision/2;
      if (negative) { // negative
        // Pairs are taken from the high end downward: 12345 packs (2,3) and (4,5), while 1234
        // packs (2,3) and (4,0).
        while (exp>1) {
          exp -=2;
          data[startPos++] = (byte)~(buffer[exp+1]<<4 | buffer[exp]);
        }
        while (startPos<lastPos) {
          data[startPos++] = (byte)-1;
        }
      }
      else {
        while (exp>1) {
          exp -=2;
          data[startPos++]=(byte)(buffer[exp+1]<<4 | buffer[exp]);
        }
        while (startPos<lastPos) {
          data[startPos++]=0;
        }
      }

      // Release byte buffer obtained from buffer pool
      mimbuf.bufferPool.release(buffer);
    }
    else {
      writeZeroDecimal(dataOffset, precision);
    }
  }

  /**
   * Reads a value from the column
   *
   * @param qualifier        The formal description of a value.
   * @param precision       The precision in digits of the requested value.
   */
  long readLong(ColumnBase qualifier, int precision) throws SQLException {

    // A NULL reads as 0; callers tell it apart through the wasNull flag that isNull has just set.
    if (isNull(qualifier, qualifier.dataOutOffset)) {
      return 0;
    }
    int startPos=position+qualifier.dataOutOffset;
    // zero value?
    if (data[startPos]==(byte)0x80)
    {
      return 0 ;
    }

    // Decode Binary Decimal to long; digits are accumulated as a negative
    // value so that Long.MIN_VALUE can be represented
    boolean negative=data[startPos] > 0;
    int mask=negative?0xFF:0x00;
    long buffer = 0;
    // Digits are subtracted, so the accumulator runs negative and is negated at the end for
    // positive values. The bound is Long.MIN_VALUE for negatives and -Long.MAX_VALUE for
    // positives, so each sign stays within the long range.
    long min= negative?Long.MIN_VALUE:-Long.MAX_VALUE;
    long minDivByTen = min/10;

    int exp = readExponent(startPos);
    boolean skippedOnly = true;

    startPos++;
    // Each pass reads up to two digits: the low nibble of the current byte, then the high nibble
    // of the next. The inner ++i and the loop's i++ together step i by two. Digits read after exp
    // reaches 0 are fraction digits and are dropped.
    for (int i = 0; i < precision; i++) {
      byte digit;
      digit = (byte)((data[startPos++] ^ mask) & NIBBLE_FIFTEEN);

      if (exp>0){
        // buffer<minDivByTen means buffer*10 would fall below min.
        if (buffer<minDivByTen){
          throw DriverUtils.createException(-22047) ;  // Overflow
        }
        buffer *= 10;
        exp--;
        // buffer<min+digit means buffer-digit would fall below min.
        if(buffer<min+digit) {
          throw DriverUtils.createException(-22047);
        }
        buffer-=digit;
      }
      else if (digit>0){
        // If decimals is not skipped, remember that
        skippedOnly = false;
      }

      if (++i>=precision){
        break;
      }
      digit=(byte)(((data[startPos] ^ mask) >> 4) & 0x0F);
      if (exp>0){
        if (buffer<minDivByTen){
          throw DriverUtils.createException(-22047) ;  // Overflow
        }
        buffer *= 10;
        exp--;
        if(buffer<min+digit) {
          throw DriverUtils.createException(-22047);
        }
        buffer-=digit;
      }
      else if (digit>0){
        // If decimals is not skipped, remember that
        skippedOnly = false;
      }
    }
    // Synthesize a SQLWarning if warnings are enabled and the we got a fraction that we throw away.
    if (!skippedOnly && qualifier.warnings!=null) {
      // The warning is raised only when a nonzero digit was dropped: 12.00 reads as 12 silently,
      // while 12.5 reads as 12 with a warning.
      qualifier.warnings.addWarning(DriverUtils.toSQLWarning(DriverUtils.createException(-22040)));
    }

    
    // Pad with zeros for the remaining exponent
    while (exp>0){
      // Exponent left over after the stored digits stands for unstored trailing zeros: digits 1, 2
      // with exponent 4 give 1200.
      --exp;
      if (buffer<minDivByTen){
        throw DriverUtils.createException(-22047) ;  // Test for overflow
      }
      buffer *= 10;
    }

    // buffer has now been assembled
    if (!negative) {
      buffer = -buffer;
    }
    
    return buffer;
  }

  /**
   * Helper function to store a decimal zero value at the position
   * indicated by the given offset.
   *
   * @param offset the offset in the data array
   * @param length how many digits the value contains
   */
  private void writeZeroDecimal(int offset,int length) {
    int startPos=position+offset;
    // package negation as byte -128
    data[startPos++]=(byte)0x80;

    // The span is 1 + (length/2+1) = length/2+2 bytes, the same as a non-zero value of that
    // precision.
    length /=2;
    for (int i = 0; i <= length; ++i){
      // the rest of the packages contains zeros
      data[startPos++]=(byte)0;
    }

  }

  /**
   * Writes the sign and exponent bits to the specified position in the
   * data array, according to the numbers sign-bit, exponent and first
   * digit.
   *
   * @param absolutePos position in the data array
   * @param exponent the decimal exponent
   * @param sign true for negative values
   * @param firstDigit the most significant digit
   */
  private void writeSignAndExponent(int absolutePos, int exponent, boolean sign, int firstDigit) {
    // The exponent is stored biased by 3072 in 12 bits. The first byte gets its top 8 bits, and
    // the high nibble of the second byte gets its low 4 bits; the low nibble of that second byte
    // holds the most significant digit. For 123 (0.123 x 10^3) the biased exponent is 3075 =
    // 0xC03, so the bytes are 0xC0 and 0x31. A negative value stores the bitwise complement of
    // both bytes, so -123 begins 0x3F, 0xCE. The byte casts drop everything above those 12 bits.
    exponent += 3072;

    // store exponent and sign in the first bytes
    if (sign) {
      data[absolutePos] = (byte)~(exponent>>4);
      data[absolutePos+1] = (byte)~(exponent<<4 | firstDigit);
    }
    else {
      data[absolutePos] = (byte)(exponent>>4);
      data[absolutePos+1] = (byte)(exponent<<4 | firstDigit);
    }
  }

  /**
   * Reads the exponent from the specified position in the data array
   * and returns it as an int value.
   *
   * @param absolutePos position in the data array
   */
  private int readExponent(int absolutePos) {
    // Exponent
    int exponent = ((data[absolutePos] & 0xFF)<<4 | (data[absolutePos+1] & 0xF0)>>4);
    // A complemented (negative) value has the top exponent bit clear, so XOR with 4095 undoes the
    // complement before the 3072 bias is removed. The bytes 0x3F, 0xCE read as 0x3FC = 1020, which
    // becomes 3075 and then 3.
    if(exponent<2048){
      exponent^=4095;
    }

    exponent-=3072;

    return exponent;
  }


  /**
   * Determines whether the value at the given offset is NULL and records
   * the result in the qualifier's warning holder, if there is one.
   *
   * @return true if the indicator byte marks the value as NULL.
   */
  protected boolean isNull(ColumnBase qualifier, int offset) {
    // A first byte of 0xFF means NULL. For character and binary values that is the indicator byte
    // before the data; for numeric, datetime and interval values it is the first value byte
    // itself. Every call overwrites wasNull in the warning holder, so the holder reports the
    // outcome of the latest check.
    boolean indicator=data[position+offset]==(byte)-1;
          
    if (qualifier.warnings!=null) {
      qualifier.warnings.setWasNull(indicator);
    }
    return indicator;
  }
  
  /**
   * Test if the column without a given offset isNull().
   * 
   * @param qualifier a ColumnBase object.
   * @return true if column is null, else false.
   */
  protected boolean isNullColumn(ColumnBase qualifier) {
    return isNull(qualifier, qualifier.dataOutOffset);
  }

  /**
   *  Return the DateTime or Timestamp result as formated String.
   * @param descriptor the formal description of the column.
   * @param valueLength number of digits in value+exponent bytes.
   * @param fraction number of digits in the fractional seconds part - specified in column meta data
   * @param dataType 12 (date), 13 (time) or 14 (timestamp).
   * @return string representation of the DateTime or Timestamp (returns null if internal indicator says null).
   */
  public String readDateTime(ColumnBase descriptor, int valueLength,
                             int fraction, int dataType) throws SQLException {

    if (isNull(descriptor, descriptor.dataOutOffset)){
      return null;
    }
    int startPos=position+descriptor.dataOutOffset;

    // Exponent
    int exponent = readExponent(startPos);

    byte digit;
    startPos++;
    String strDigits = "";

    int  i=1;
    int endLen;
    int digitsInValue;

    switch (dataType){
      // date: yyyymmdd
      case 12:
         digitsInValue=8;
         break;
      // time: hhmmss
      case 13:
         digitsInValue=6;
         break;
      // timestamp: yyyymmddhhmmss
      case 14:
         digitsInValue=14;
         break;
      default:
         throw DriverUtils.createException(-22046);
    }

    // pad leading zeros according to the exponent
    if (exponent<0) {
      // An exponent below digitsInValue means leading zeros were not stored. For a time with
      // exponent 5, one '0' is prepended and endLen drops by one, so the string still holds
      // valueLength digits.
      strDigits = DriverUtils.repeatChar('0', digitsInValue -exponent-1) + strDigits;
      endLen = valueLength - (digitsInValue -exponent-1);
   }
   else {
      strDigits = DriverUtils.repeatChar('0', digitsInValue -exponent) + strDigits;
      endLen = valueLength - (digitsInValue -exponent);
   }

    // i=1 reads the low nibble of the byte after the exponent byte, even i reads the high nibble
    // of the next byte, and odd i its low nibble. No mask is applied because writeDateTime always
    // stores positive values.
    for (;i<=endLen; i++){
      digit = data[startPos+i/2];
      if (i%2==0) {
         strDigits += (byte)((digit >> 4) & 0x0F);
      }
      else {
         strDigits += (byte)(digit & 0x0F);
      }
   }

      switch (dataType){
      case 12:
         // Integer digits are laid out yyyymmdd, hhmmss or yyyymmddhhmmss, followed by fraction
         // digits.
         return strDigits.substring(0,4) + "-"
            + strDigits.substring(4,6) + "-"
            + strDigits.substring(6,8);
      case 13:
         {
            String result = strDigits.substring(0,2) + ":"
               + strDigits.substring(2,4) + ":"
               + strDigits.substring(4,6);
            if (fraction > 0) {
               result = result + "." + strDigits.substring(6, 6+fraction);
            }
            return result;
         }
      case 14:
         {
            String result = strDigits.substring(0,4) + "-"
               + strDigits.substring(4,6) + "-"
               + strDigits.substring(6,8) + " "
               + strDigits.substring(8,10) + ":"
               + strDigits.substring(10,12) + ":"
               + strDigits.substring(12,14);
            if (fraction > 0) {
               result = result + "." + strDigits.substring(14, 14+fraction);
            }
            return result;
         }
      default:
         throw DriverUtils.createException(-22046);
      }
  }

  /**
   * Writes the given timestamp/datetime/time to the indicated column
   *
   * @param valueLength is required by the Selnerio Storage format.
   * @param value is the value to store in the indicated column according to Selnerio rules.
   * @param dataType the DateTime or Timestamp type
   * @exception SQLException if an error occurred.
   */
  void writeDateTime(ColumnBase descriptor, int valueLength, int scale,
                     int dataType, String value)
          throws SQLException{
    if (value == null){
       setNull(descriptor);
       return;
    }
    // Surrounding blanks are dropped, but splitDateTime rejects blanks inside the value except the
    // one between date and time.
    value = value.trim();

    int start;
    String strVal = null;

    String[] parse = splitDateTime(dataType,scale,value);
    long[] d=mimbuf.bufferPool.takeLongs(10);

    final byte daysArray[]={ 0,31,28,31,30,31,30,31,31,30,31,30,31 };

    switch(dataType){
       case 12:
          if (parse[0].length()!=4 ||
              parse[1].length()!=2 ||
              parse[2].length()!=2) {
             throw DriverUtils.createException(-22021);
          }
          try {
              d[0] = Long.parseLong(parse[0]);
              d[1] = Long.parseLong(parse[1]);
              d[2] = Long.parseLong(parse[2]);
          }
          catch (NumberFormatException e) {
              throw DriverUtils.createException(-22021);
          }
          if (d[0] > 9999 || d[0] < 1 || d[1] > 12 || d[1] < 1) {
              throw DriverUtils.createException(-22045);
          }
          // daysArray is indexed by month 1..12 with February at 28; February 29 passes only in a
          // leap year.
          if (d[2] < 1 || d[2] > daysArray[(int)d[1]]
              && ((d[1] != 2) || (d[2] != 29) || (!isLeapYear((int)d[0]))) ) {
              throw DriverUtils.createException(-22045);
          }
          strVal = parse[0]+parse[1]+parse[2];
          break;

       case 13:
          if (parse[0].length()!=2 ||
              parse[1].length()!=2 ||
              parse[2].length()!=2) {
             throw DriverUtils.createException(-22021);
          }
          try {
              d[0] = Long.parseLong(parse[0]);
              d[1] = Long.parseLong(parse[1]);
              d[2] = Long.parseLong(parse[2]);
              if(parse[3].length()>0) {
                  d[3] = Long.parseLong(parse[3]);
                  // Note! Special handling for padding of fraction needs to be done before strVal concatenation bellow
              }
          }
          catch (NumberFormatException e) {
              throw DriverUtils.createException(-22021);
          }
          if (d[0] > 23 || d[0] < 0 ||
              d[1] > 59 || d[1] < 0 ||
              d[2] > 59 || d[2] < 0 ||
              d[3] > 999999999 || d[3] < 0 ) {
             throw DriverUtils.createException(-22045);
          }
          // Any fraction already holds at least scale digits because splitDateTime pads it. A
          // longer one is accepted only if it is all zeros, and is then cut to scale digits.
          if (parse[3].length() > scale) {
             // a longer fraction is only accepted when it is zero
             if (d[3] != 0) {
                throw DriverUtils.createException(-22061);
             }
             else {
                parse[3] = DriverUtils.repeatChar('0',scale);
             }
          }
          strVal = parse[0]+parse[1]+parse[2]+parse[3];
          break;
       case 14:
          if (parse[0].length()!=4 ||
              parse[1].length()!=2 ||
              parse[2].length()!=2 ||
              parse[3].length()!=2 ||
              parse[4].length()!=2 ||
              parse[5].length()!=2){
             throw DriverUtils.createException(-22021);
          }
          try {
              d[0] = Long.parseLong(parse[0]);
              d[1] = Long.parseLong(parse[1]);
              d[2] = Long.parseLong(parse[2]);
              d[3] = Long.parseLong(parse[3]);
              d[4] = Long.parseLong(parse[4]);
              d[5] = Long.parseLong(parse[5]);
              if(parse[6].length()>0) {
                  d[6] = Long.parseLong(parse[6]);
                  // Note! Special handling for padding of fraction needs to be done before strVal concatenation bellow
              }
          }
          catch (NumberFormatException e) {
              throw DriverUtils.createException(-22021);
          }
          if (d[0] > 9999 || d[0] < 1 ||
              d[1] > 12 || d[1] < 1) {
             throw DriverUtils.createException(-22045);
          }
          if ((d[2] < 1 || d[2] > daysArray[(int)d[1]]) && 
              ((d[1] != 2) || (d[2] != 29) || (!isLeapYear((int)d[0]))) 
             ) {
             throw DriverUtils.createException(-22045);
          }
          if (d[3] > 23 || d[3] < 0 ||
              d[4] > 59 || d[4] < 0 ||
              d[5] > 59 || d[5] < 0 ||
              d[6] > 999999999 || d[6] < 0) {
             throw DriverUtils.createException(-22045);
          }
          if (parse[6].length() > scale) {
             // a longer fraction is only accepted when it is zero
             if (d[6] != 0) {
                throw DriverUtils.createException(-22061);
             }
             else {
                parse[6] = DriverUtils.repeatChar('0',scale);
             }
          }
          strVal = parse[0]+parse[1]+parse[2]+parse[3]+parse[4]+parse[5]+parse[6];
          break;
       default:
          throw DriverUtils.createException(-22046);
    }

    byte[] ch=mimbuf.bufferPool.takeBytes(25);
    int didx=0;

    byte[] chv = DriverUtils.getAsciiBytes(strVal);

    // Digits go in reversed into ch from index 1, least significant first, so ch[didx] is the
    // leading digit.
    for(int i=chv.length; i--> 0 ;){
       // Note: Assumes ASCII character coding (or subset)
       ch[++didx] =(byte)(chv[i]-0x30);
    }

    // valueLength is the largest digit count the column holds.
    if (didx>valueLength) {
       throw DriverUtils.createException(-22046);
    }

    start = position+descriptor.dataOffset;

    // The exponent is the number of integer digits. A date has 8 digits and exponent 8; a
    // timestamp with scale 3 has 17 digits and exponent 14.
    writeSignAndExponent(start, didx-scale, false, ch[didx]);
    start+=2;

    int lastPos = start+valueLength/2;

    while (didx>1) {
       didx -=2;
       data[start++]=(byte)(ch[didx+1]<<4 | ch[didx]);
    }
    while (start<lastPos) {
       data[start++]=0;
    }

    // Release buffers obtained from buffer pool
    mimbuf.bufferPool.release(ch);
    mimbuf.bufferPool.release(d);
  }

   private boolean isLeapYear(int year) {
      // Gregorian rule: divisible by 4 but not by 100, or divisible by 400. So year 400 is a leap
      // year and year 100 is not.
      if (((year % 4 == 0) && (!(year % 100 == 0)) )
          ||
          (year % 400 == 0)) {
         return true;
      }
      else {
         return false;
      }
   }



  /**
   *  Return the Interval result as formated String.
   *
   * @param descriptor the formal description of the column.
   * @param valueLength number of digits in value+exponent bytes.
   * @param fraction number of digits in the fractional seconds part - specified in column meta data
   * @param dataType one of the interval types 15 to 27.
   * @return string representation of the interval (returns null if internal indicator says null).
   */
  public String readInterval(ColumnBase descriptor, int valueLength,
                             int fraction, int dataType) throws SQLException {

    if (isNull(descriptor, descriptor.dataOutOffset)){
      return null;
    }

    // Prepare
    int startPos=position+descriptor.dataOutOffset;
    // The integer part is counted in months for types 15, 16 and 21, and in seconds for the other
    // interval types. Each case divides it back into fields.
    int exponent = readExponent(startPos);
    boolean negative=data[startPos] > 0;
    int mask=negative?0xFF:0x00;
    long millis = 0;
    String tmpTime = "";

    byte digit;

    int  i=1;
    boolean isZero = data[startPos]==(byte)0x80;

    if(!isZero) {
       startPos++;
       // As for decimals, i=1 is the low nibble of the first digit byte and the following digits
       // alternate high and low nibbles. The mask undoes the complement of negative values.
       for (; i <= exponent; i++){
          digit = (byte)(data[startPos+i/2]^mask);
          millis *= 10;
          if (i%2==0)
          {
             millis +=(byte)((digit >> 4) & 0x0F);
          }
          else {
             millis +=(byte)(digit & 0x0F);
          }
       }

       // A negative exponent means the fraction begins with that many zeros that were not stored.
       if (exponent < 0) {
          tmpTime += DriverUtils.repeatChar('0', -exponent);
       }
       
       for (; i <= exponent+fraction; i++){
          digit = (byte)(data[startPos+i/2]^mask);
          if (i%2==0)
          {
             tmpTime += (byte)((digit >> 4) & 0x0F);
          }
          else {
             tmpTime += (byte)(digit & 0x0F);
          }
       }
    }
    // else: millis is 0, tmpTime needs padding:
    else {
       millis = 0;
       tmpTime = DriverUtils.repeatChar('0', fraction);
    }
    
    String tmpTime2;

    switch (dataType){
    case 15: // years
       tmpTime2= "" + (millis/12);
       break;
    case 16: // months
       tmpTime2= "" + millis;
       break;
    case 17: // days
       tmpTime2= "" + (millis/86400);
       break;
    case 18: // hours
       tmpTime2= "" + (millis/3600);
       break;
    case 19: // minutes
       tmpTime2= "" + (millis/60);
       break;
    case 20: // seconds
       tmpTime2= "" + millis;
       if (fraction > 0) tmpTime2 += "." + tmpTime;
       break;
    case 21: // years-months
       tmpTime2= (millis/12) + "-" + DriverUtils.zeroPad(millis%12, 2);
       break;
    case 22: // days hours
       {
          long days = millis/86400;
          long hours = (millis-86400*days)/3600;
          tmpTime2= days + " " + DriverUtils.zeroPad(hours, 2);
          break;
       }
    case 23: // days hours:minutes
       {
          long days = millis/86400;
          long hours = (millis-86400*days)/3600;
          long minutes = (millis-86400*days-hours*3600)/60;
          tmpTime2= days + " " + DriverUtils.zeroPad(hours, 2) + ":" + DriverUtils.zeroPad(minutes, 2);
          break;
       }
    case 24: // days hours:minutes:seconds
       {
          // For 93784 seconds this gives days 1, hours 2, minutes 3, seconds 4, shown as "1
          // 02:03:04".
          long days = millis/86400;
          long hours = (millis-86400*days)/3600;
          long minutes = (millis-86400*days-hours*3600)/60;
          tmpTime2= days + " " + DriverUtils.zeroPad(hours, 2) + ":" + DriverUtils.zeroPad(minutes, 2)
             + ":" + DriverUtils.zeroPad(millis-86400*days-hours*3600-minutes*60, 2);
          if (fraction > 0) tmpTime2 += "." + tmpTime;
          break;
       }
    case 25: // hours:minutes
       {
          long hours = millis/3600;
          long minutes = (millis-hours*3600)/60;
          tmpTime2 = hours + ":" + DriverUtils.zeroPad(minutes, 2);
          break;
       }
    case 26: // hours:minutes:seconds
       {
          long hours = millis/3600;
          long minutes = (millis-hours*3600)/60;
          long seconds = millis-hours*3600-minutes*60;
          tmpTime2 = hours + ":" + DriverUtils.zeroPad(minutes, 2) + ":" + DriverUtils.zeroPad(seconds, 2);
          if (fraction > 0) tmpTime2 += "." + tmpTime;
          break;
       }
    case 27: // minutes:seconds
       {
          long minutes = millis/60;
          tmpTime2 = minutes + ":" + DriverUtils.zeroPad(millis-minutes*60, 2);
          if (fraction > 0) tmpTime2 += "." + tmpTime;
          break;
       }
    default:
       throw DriverUtils.createException(-22046);
    }

    if (negative) tmpTime2 = "-" + tmpTime2;

    return tmpTime2;
  }

  /**
   * Writes an interval value to the indicated column.
   *
   * @param qualifier The formal description of a value.
   * @param length is required by the Selnerio Storage format.
   * @param scale number of digits in the fractional seconds part.
   * @param dataType the interval type
   * @param value is the value to store in the indicated column according to Selnerio rules.
   * @exception SQLException if an error occurred.
   */
  void writeInterval(ColumnBase qualifier,int length,int scale, int dataType, String value)
          throws SQLException {
     if (value==null) {
        setNull(qualifier);
        return;
     }
     // digit counts subtracted from the leading field's precision, indexed by dataType-11
     byte[] digCount={0,0,0,0,2,0,5,4,2,0,2,5,5,5,4,4,2};
     boolean isPositive= true;

     value=value.trim();
     if (value.length()==0) {
        throw DriverUtils.createException(-22021);
     }
     // The sign is removed before splitting because '-' is also a separator token, for example in
     // "1-06".
     if (value.charAt(0)=='-') {
        isPositive=false;
        value=value.substring(1);
     }
     String[] parse = splitDateTime(dataType,scale,value);
     long[] d=mimbuf.bufferPool.takeLongs(10);
     String fraction="";
     // precision is the number of digits left for the leading field after the other fields' digits
     // and the fraction.
     int precision = length-digCount[dataType-11]-scale;
     long val;

     try {
         d[0] = Long.parseLong(parse[0]);
         switch(dataType){
             case 15: // years
                 checkIntervalRange(dataType,precision,scale,d,"");
                 val = d[0]*12;
                 break;
             case 16: // months
                 checkIntervalRange(dataType,precision,scale,d,"");
                 val = d[0];
                 break;
             case 17: // days
                 checkIntervalRange(dataType,precision,scale,d,"");
                 val = d[0]*86400;
                 break;
             case 18: // hours
                 checkIntervalRange(dataType,precision,scale,d,"");
                 val = d[0]*3600;
                 break;
             case 19: // minutes
                 checkIntervalRange(dataType,precision,scale,d,"");
                 val = d[0]*60;
                 break;
             case 20: // seconds
                 fraction = parse[1];
                 checkIntervalRange(dataType,precision,scale,d,fraction);
                 val = d[0];
                 break;
             case 21: // years-months
                 d[1] = Long.parseLong(parse[1]);
                 checkIntervalRange(dataType,precision,scale,d,"");
                 val = d[0]*12+d[1];
                 break;
             case 22: // days hours
                 d[1] = Long.parseLong(parse[1]);
                 checkIntervalRange(dataType,precision,scale,d,"");
                 val = d[0]*86400+d[1]*3600;
                 break;
             case 23: // days hours:minutes
                 d[1] = Long.parseLong(parse[1]);
                 d[2] = Long.parseLong(parse[2]);
                 checkIntervalRange(dataType,precision,scale,d,"");
                 val = d[0]*86400+d[1]*3600+d[2]*60;
                 break;
             case 24: // days hours:minutes:seconds
                 d[1] = Long.parseLong(parse[1]);
                 d[2] = Long.parseLong(parse[2]);
                 d[3] = Long.parseLong(parse[3]);
                 fraction = parse[4];
                 checkIntervalRange(dataType,precision,scale,d,fraction);
                 val = d[0]*86400+d[1]*3600+d[2]*60+d[3];
                 break;
             case 25: // hours:minutes
                 d[1] = Long.parseLong(parse[1]);
                 checkIntervalRange(dataType,precision,scale,d,"");
                 val = d[0]*3600+d[1]*60;
                 break;
             case 26: // hours:minutes:seconds
                 d[1] = Long.parseLong(parse[1]);
                 d[2] = Long.parseLong(parse[2]);
                 fraction = parse[3];
                 checkIntervalRange(dataType,precision,scale,d,fraction);
                 val = d[0]*3600+d[1]*60+d[2];
                 break;
             case 27: // minutes:seconds
                 d[1] = Long.parseLong(parse[1]);
                 fraction = parse[2];
                 checkIntervalRange(dataType,precision,scale,d,fraction);
                 val = d[0]*60+d[1];
                 break;
             default:{
                 throw DriverUtils.createException(-22006);
             }
         }
     }
     catch (NumberFormatException e) {
         throw DriverUtils.createException(-22021);
     }
     mimbuf.bufferPool.release(d);

     byte[] ch=mimbuf.bufferPool.takeBytes(25);
     int didx=0;

     // Fraction digits are stored first as the least significant ones, followed by the integer
     // digits of val.
     if (scale>0) {
         byte[] chv0 = DriverUtils.getAsciiBytes(fraction);

         for(int i=scale; i-->0;) {
             // Note: Assumes ASCII character coding (or subset)
             if (chv0[i]<'0' || chv0[i]>'9') {
                 mimbuf.bufferPool.release(ch);
                 throw DriverUtils.createException(-22021);
             }
             ch[++didx] =(byte)(chv0[i]-0x30);
         }
     }

     while (val>0){
         ch[++didx]=(byte)(val % 10);
         val = val / 10;
     }


     if (didx>length) {
         throw DriverUtils.createException(-22046);
     }

     int start = position+qualifier.dataOffset;

     // The exponent is the number of integer digits. For type 27 "2:05.5" with scale 1, val is
     // 125, ch holds 5,5,2,1, didx is 4 and the exponent is 3.
     writeSignAndExponent(start, didx-scale, !isPositive, ch[didx]);

     start+=2;

     int lastPos = start+length/2;
     if (isPositive) {
         while (didx>1) {
             didx -=2;
             data[start++]=(byte)(ch[didx+1]<<4 | ch[didx]);
         }
         while (start<lastPos) {
             data[start++]=0;
         }
     }
     else {
         while (didx>1) {
             didx -=2;
             data[start++]=(byte)~(ch[didx+1]<<4 | ch[didx]);
         }
         while (start<lastPos) {
             data[start++]=(byte)-1;
         }
     }
     // Release byte buffer obtained from buffer pool
     mimbuf.bufferPool.release(ch);
  }

  private String[] splitDateTime(int dataType, int scale, String value)
          throws SQLException {
     StringTokenizer tokenizer;
     String[] parse  = new String[13];
     // With returnDelims set, each separator comes back as its own token, so every separator
     // position is checked for the exact character.
     tokenizer = new StringTokenizer(value, " -:.", true);

     try {
        parse[0] = tokenizer.nextToken();
        switch(dataType){
           case 12: {
              if (!tokenizer.nextToken().equals("-"))throw DriverUtils.createException(-22021);
              parse[1] = tokenizer.nextToken();
              if (!tokenizer.nextToken().equals("-"))throw DriverUtils.createException(-22021);
              parse[2] = tokenizer.nextToken();
              break;
           }
           case 13: {
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[1] = tokenizer.nextToken();
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[2] = tokenizer.nextToken();
              if (tokenizer.hasMoreTokens()) {
                 if (!tokenizer.nextToken().equals(".")) {
                    throw DriverUtils.createException(-22021);
                 }
                 parse[3] = tokenizer.nextToken();

                 // A fraction shorter than scale is padded on the right with zeros, so ".5" at
                 // scale 3 becomes "500". A missing fraction becomes scale zeros.
                 parse[3] = parse[3] + DriverUtils.repeatChar('0', scale-parse[3].length());
              }
              else {
                 parse[3] = DriverUtils.repeatChar('0',scale);
              }
              break;
           }
           case 14: {
              if (!tokenizer.nextToken().equals("-"))throw DriverUtils.createException(-22021);
              parse[1] = tokenizer.nextToken();
              if (!tokenizer.nextToken().equals("-"))throw DriverUtils.createException(-22021);
              parse[2] = tokenizer.nextToken();
              if (!tokenizer.nextToken().equals(" "))throw DriverUtils.createException(-22021);
              parse[3] = tokenizer.nextToken();
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[4] = tokenizer.nextToken();
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[5] = tokenizer.nextToken();
              if (tokenizer.hasMoreTokens()) {
                 if (!tokenizer.nextToken().equals(".")) {
                    throw DriverUtils.createException(-22021);
                 }
                 parse[6] = tokenizer.nextToken();

                 parse[6] = parse[6] + DriverUtils.repeatChar('0', scale-parse[6].length());
              }
              else {
                 parse[6] = DriverUtils.repeatChar('0',scale);
              }
              break;
           }
           case 20:
           {
              if (tokenizer.hasMoreTokens()) {
                 if (!tokenizer.nextToken().equals("."))throw DriverUtils.createException(-22021);
                 parse[1] = tokenizer.nextToken();
                 parse[1] = parse[1] + DriverUtils.repeatChar('0', scale-parse[1].length());
              }
              else {
                 parse[1] = DriverUtils.repeatChar('0',scale);
              }

              break;
           }
           case 21:
           {
              if (!tokenizer.nextToken().equals("-"))throw DriverUtils.createException(-22021);
              parse[1] = tokenizer.nextToken();
              break;
           }
           case 22:
           {
              if (!tokenizer.nextToken().equals(" "))throw DriverUtils.createException(-22021);
              parse[1] = tokenizer.nextToken();
              break;
           }
           case 23:
           {
              if (!tokenizer.nextToken().equals(" "))throw DriverUtils.createException(-22021);
              parse[1] = tokenizer.nextToken();
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[2] = tokenizer.nextToken();
              break;
           }
           case 24:
           {
              if (!tokenizer.nextToken().equals(" "))throw DriverUtils.createException(-22021);
              parse[1] = tokenizer.nextToken();
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[2] = tokenizer.nextToken();
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[3] = tokenizer.nextToken();
              if (tokenizer.hasMoreTokens()) {
                 if (!tokenizer.nextToken().equals(".")) {
                    throw DriverUtils.createException(-22021);
                 }
                 parse[4] = tokenizer.nextToken();

                 parse[4] = parse[4] + DriverUtils.repeatChar('0', scale-parse[4].length());
              }
              else {
                 parse[4] = DriverUtils.repeatChar('0',scale);
              }

              break;
           }
           case 25:
           {
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[1] = tokenizer.nextToken();
              break;
           }
           case 26:
           {
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[1] = tokenizer.nextToken();
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[2] = tokenizer.nextToken();
              if (tokenizer.hasMoreTokens()) {
                 if (!tokenizer.nextToken().equals(".")) {
                    throw DriverUtils.createException(-22021);
                 }
                 parse[3] = tokenizer.nextToken();

                 parse[3] = parse[3] + DriverUtils.repeatChar('0', scale-parse[3].length());
              }
              else {
                 parse[3] = DriverUtils.repeatChar('0',scale);
              }
              break;
           }
           case 27:
           {
              if (!tokenizer.nextToken().equals(":"))throw DriverUtils.createException(-22021);
              parse[1] = tokenizer.nextToken();
              if (tokenizer.hasMoreTokens()) {
                 if (!tokenizer.nextToken().equals(".")) {
                    throw DriverUtils.createException(-22021);
                 }
                 parse[2] = tokenizer.nextToken();

                 parse[2] = parse[2] + DriverUtils.repeatChar('0', scale-parse[2].length());
              }
              else {
                 parse[2] = DriverUtils.repeatChar('0',scale);
              }
              break;
           }
           default:
              break;
        }
     }
     catch (NoSuchElementException e) {
         throw DriverUtils.createException(-22021);
     }
     // Check if there are remaining tokens
     if (tokenizer.hasMoreTokens()) {
         throw DriverUtils.createException(-22021);
     }
     return parse;
  }

  private void checkIntervalRange(int dataType, int precision, int scale, long[] d, String fraction) throws SQLException {
      long[] maxValues = {9L, 99L, 999L, 9999L, 99999L, 999999L, 9999999L, 99999999L, 999999999L, 9999999999L,
                          99999999999L, 999999999999L};
      // maxValues[precision-1] is the largest number with precision digits, for example 999 for
      // precision 3. A precision outside 1..12 throws ArrayIndexOutOfBoundsException.
      if(d[0]>maxValues[precision-1]) {
          throw DriverUtils.createException(-22049);
      }
      // Check field constraints
      switch(dataType) {
          // Fields after the leading one are limited to their calendar range: months 0..11, hours
          // 0..23, minutes and seconds 0..59.
          case 21:
              if (d[1] > 11) {
                  throw DriverUtils.createException(-22049);
              }
              break;
          case 22:
              if (d[1] > 23) {
                  throw DriverUtils.createException(-22049);
              }
              break;
          case 23:
              if (d[1] > 23 || d[2] > 59) {
                  throw DriverUtils.createException(-22049);
              }
              break;
          case 24:
              if (d[1] > 23 || d[2] > 59 || d[3] > 59) {
                  throw DriverUtils.createException(-22049);
              }
              break;
          case 25:
              if (d[1] > 59) {
                  throw DriverUtils.createException(-22049);
              }
              break;
          case 26:
              if (d[1] > 59 || d[2] > 59) {
                  throw DriverUtils.createException(-22049);
              }
              break;
          case 27:
              if (d[1] > 59) {
                  throw DriverUtils.createException(-22049);
              }
              break;
          default:
              break;
      }
      if(fraction.length()>scale) {
          throw DriverUtils.createException(-22049);
      }
      
  }


  /**
   * Returns hexadecimal string representation.
   *
   * @param length number of bytes to read.
   * @return hexadecimal string representation.
   */
  String readHex(ColumnBase qualifier, int length) {
    if (isNull(qualifier, qualifier.dataOutOffset)) {
      return null;
    }
    else {
      int offset = position+qualifier.dataOutOffset+1;
      int limit = offset+length;
      StringBuffer buffer=new StringBuffer(limit*2);
      for(int i=offset; i<limit; ) {
        buffer.append(DriverUtils.hexHighDigit(data[i]));
        buffer.append(DriverUtils.hexLowDigit(data[i++]));
      }
      return buffer.toString();
    }
  }

  /**
   * Write ByteString to the column
   *
   * @param qualifier        The formal description of a value.
   * @param length           The length of the binary value to read.
   * @param value            The value to insert.
   */
  void writeBinary(ColumnBase qualifier, int length, byte[] value) throws SQLException {

    if (value==null) {
      setNull(qualifier);
    }
    else {
      if(value.length>length) {
        throw new DataTruncation(qualifier.columnOptions, true, false, value.length, length);
            }

      int startPos=position+qualifier.dataOffset;
      // indicator byte
      data[startPos++]=0;
      int vl = value.length;
      for(int i=0; i<vl; ) {
        data[startPos++]=value[i++];
      }
      // Binary values are padded with zero bytes, unlike writeBytes which pads with spaces.
      for(int i=vl; i<length; i++) {
        data[startPos++]=(byte)0;
      }
    }

  }
  
  /**
   * Writes a the given hexdecimal string value to the column specified
   * by a column descriptor.
   *
   * @param descriptor a column descriptor.
   * @param length number of bytes to write.
   * @param value a nullable hexadecimal string value.
   * @exception SQLException if an error occurred.
   */
  void writeHex(ColumnBase descriptor, int length, String value) throws SQLException {
    if (value == null) {
      setNull(descriptor);
    }
    else {
      byte[] buffer = DriverUtils.getAsciiBytes(value);
      int valueLength=buffer.length/2;
      byte[] byteBuffer = mimbuf.bufferPool.takeBytes(valueLength);

      int bound;
      // An odd trailing hex digit is ignored: "ABC" writes the single byte 0xAB.
      if(buffer.length%2==0) {
        bound = buffer.length;
      } else {
        bound = buffer.length-1;
      }

      byte cursor1;
      byte cursor2;
      byte value1;
      byte value2;
      for(int i=0, j=0; i<bound;) {
        cursor1=buffer[i];
        cursor2=buffer[i+1];

        if(cursor1>='0' && cursor1<='9'){
          value1=(byte)(cursor1-'0');
        }
        else if(cursor1>='A' && cursor1<='F') {
          value1=(byte)(cursor1-'A'+10);
        }
        else if(cursor1>='a' && cursor1<='f') {
          value1=(byte)(cursor1-'a'+10);
        }
        else {
          mimbuf.bufferPool.release(byteBuffer);
          throw DriverUtils.createException(-22021);
        }

        if(cursor2>='0' && cursor2<='9'){
          value2=(byte)(cursor2-'0');
        }
        else if(cursor2>='A' && cursor2<='F') {
          value2=(byte)(cursor2-'A'+10);
        }
        else if(cursor2>='a' && cursor2<='f') {
          value2=(byte)(cursor2-'a'+10);
        }
        else {
          mimbuf.bufferPool.release(byteBuffer);
          throw DriverUtils.createException(-22021);
        }

        // The byte arithmetic wraps, so "FF" stores (byte)0xFF.
        byteBuffer[j]=value1;
        byteBuffer[j]*=16;
        byteBuffer[j]+=value2;

        // step one byte in the buffer
        j++;
        
        // and two bytes in the input value.
        i+=2;
      }

      // The length check comes after decoding, so invalid characters are reported before
      // truncation.
      if(buffer.length>length*2) {
        mimbuf.bufferPool.release(byteBuffer);
        throw new DataTruncation(descriptor.columnOptions, true, false, valueLength, length);
      }

      int writeOffset=position+descriptor.dataOffset;

      // indicator byte
      data[writeOffset++]=0;

      for(int i=0; i<valueLength; ) {
        data[writeOffset++]=byteBuffer[i++];
      }

      for(int i=valueLength; i<length; i++, writeOffset++){
        data[writeOffset]=0;
      }
      mimbuf.bufferPool.release(byteBuffer);
    }
  }

  /**
   * Returns an array of ints that is calculated from the short
   * values in the buffer.
   *
   * @param valueLength The number of ints to read.
   * @return An array of ints.
   */
  protected int[] readShortArray(int valueLength) {
    int[] target=new int[valueLength];
    for (int i=0; i < valueLength; i++) {
      // Reads at offsets 4, 6, 8 and so on: valueLength 3 reads offsets 4, 6 and 8.
      target[i] = readInt(4+i*2);
    }
    return target;
  }

}
