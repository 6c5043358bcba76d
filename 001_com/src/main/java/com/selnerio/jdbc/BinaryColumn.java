/*
 * Describes a binary column stored in a row buffer and converts its bytes to and from Java values
 * through a ColumnValueCodec. The declared length is read from the buffer at construction. When
 * the data is out of line, a NumericColumn placed right after the length+1 data bytes carries the
 * actual length, and the column then reports VARBINARY instead of BINARY. Readers fetch that
 * actual length first and pass it to the codec, while setters write the bytes and then record the
 * new length. setOffsets has to be rerun whenever the column moves so that the pointer keeps
 * following the data.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

class BinaryColumn extends ColumnMetaData {

  // Holds the actual length of a varying value, null for fixed length
  private NumericColumn lobPointer = null;
  private int length;

  BinaryColumn(IntMap localBuffer, int localColumnIndex,
	       int localDataOffset, int localColumnLength,
	       int localInvariantOffset,
	       boolean localNullable, int localReturnedColumnNo,
	       boolean outOfLineData)
   throws SQLException {

    super(localBuffer,
	  localColumnIndex, localDataOffset,
	  localColumnLength, localInvariantOffset,
	  localNullable, localReturnedColumnNo);

    assert localColumnLength >= 2;
    assert localColumnLength >= 3;
    assert localColumnLength > 0;

    // The declared length comes from the buffer int two positions past the data offset; it sizes
    // the data area and the display width and serves as the limit for every setter.
    length =
      localBuffer.getInt(localDataOffset + 1 + 1)
      ;

    if (outOfLineData) {
      // The pointer needs enough decimal digits to hold the declared length, so a length of 1000
      // gives 4 digits. A count above 5 digits, or one that is not positive, fails with -22080.
      int decimalDigits = DriverUtil.decimalDigits((long) length);
      if (decimalDigits > 5
	  ||
	  decimalDigits <= 0)
	throw com.selnerio.jdbc.DriverUtil.createExceptionWithTwoArgs
	  (-22080,
	   "BINARY", Integer.toString(length));

      // The pointer sits after the length data bytes plus one, which is the same layout that
      // getDataLength and setOffsets use.
      lobPointer = new NumericColumn(localInvariantOffset +
				     length + 1, decimalDigits, 0);

    }
  }

  @Override
  final int getDataLength() {
    // Total buffer span: a declared length of 10 gives 11 without a pointer, and 11 plus the
    // pointer's own length with one.
    return
      length +
      1 +
      (lobPointer != null
       ?
       lobPointer.getDataLength() : 0)
      ;
  }

  /**
   * Fixed-length columns report the declared length, while varying ones read the current length
   * stored in the pointer.
   */
  int getLength(ColumnValueCodec codec) throws SQLException {
    if(lobPointer == null)
      return length;
    else
      return (int) lobPointer.getInt(codec);
  }

  /**
   * Does nothing for fixed-length columns, so their reported length stays the declared one after
   * any write.
   */
  private void setLength(ColumnValueCodec codec, int length) 
    throws SQLException {
    if(lobPointer != null)
	lobPointer.setInt(codec, length);
  }
  
  @Override
  final int getDisplaySize() {
    // The value is shown as two hex digits per byte, as getString returns it, so a length of 10
    // displays as 20 characters.
    return
      (length << 1)
      ;
  }

  @Override
  final int getJdbcType() {
    if(lobPointer == null)
      return java.sql.Types.BINARY;
    else
      return java.sql.Types.VARBINARY;
  }

  final 
  @Override
  String getTypeName() {
    if(lobPointer == null)
      return "BINARY(" + length + ')';
    else
      return "BINARY VARYING(" + length + ')';
  }

  @Override
  final Object readValue(StatementContext statementContext, 
			 ColumnValueCodec codec)
   throws SQLException {
    int len = getLength(codec);
    return codec.getBytes(this, len);
  }

  @Override
  final String getJavaClassName() throws SQLException {
    return "[B";
  }


  @Override
  final byte [] getBytes(ColumnValueCodec codec) throws SQLException {
    int len = getLength(codec);
    return codec.getBytes(this, len);
  }

  @Override
  final String getString(ColumnValueCodec codec) throws SQLException {
    int len = getLength(codec);
    return codec.getHexString(this, len);
  }

  @Override
  final InputStream getBinaryStream(StatementContext statementContext,
				   ColumnValueCodec codec)
   throws SQLException {
    int len = getLength(codec);
    return
      codec.getBinaryStream(this, len, 1);
  }


  @Override
  final float getFloat(ColumnValueCodec codec) throws SQLException {
    throw wrapError(false, DriverUtil.createException(-22006));
  }


  @Override
  final double getDouble(ColumnValueCodec codec) throws SQLException {
    throw wrapError(false,  DriverUtil.createException(-22006));
  }
  
  @Override
  final BigDecimal getBigDecimal(ColumnValueCodec codec) throws SQLException {
    throw wrapError(false,  DriverUtil.createException(-22006));
  }

  @Override
  final BigDecimal getScaledBigDecimal(ColumnValueCodec codec, int scale)
   throws SQLException {
    throw wrapError(false,  DriverUtil.createException(-22006));
  }

  @Override
  final boolean isAutoIncrement() {
    return false;
  }

  @Override
  final boolean isSearchable() {
    return false;
  }

  @Override
  final void setBytes(StatementContext statementContext, 
		      ColumnValueCodec codec, byte[] x)
    throws SQLException {
    
    // The declared length is passed as the limit. The actual length is recorded only for a
    // non-null array, so a null leaves the pointer unchanged.
    codec.setBytes(this, length, x);

    if (x != null) {
      setLength(codec, x.length);
    }
  }

  @Override
  final void setString(StatementContext statementContext, 
		       ColumnValueCodec codec, String x)
    throws SQLException {

    codec.setHexString
      (this, length, x);

    // two hex digits per byte
    if(x != null)
	setLength(codec, x.toCharArray().length / 2);
  }

  @Override
  final void setAsciiStream(StatementContext statementContext, 
			    ColumnValueCodec codec, 
			    InputStream x, int length)
    throws SQLException {
    int transferred;

    transferred =
        codec.setStreamLength
        (this, this.length, x, length);

    // A negative transfer count leaves the stored length untouched; any other count becomes the
    // new actual length.
    if (transferred >= 0) {
      setLength(codec, transferred);
    }
  }


  @Override
  final void setAsciiStream(ColumnValueCodec codec,
			    InputStream x)
    throws SQLException {
    int transferred;

    transferred =
        codec.setStream
        (this, this.length, x);

    if (transferred >= 0) {
      setLength(codec, transferred);
    }
  }

  /**
   * Set the offsets in the data and output buffers.
   *
   * @param dataOffset  the offset in the internal buffer.
   * @param outOffset   the output offset.
   */
  @Override
  final void setOffsets(int dataOffset, int outOffset) {
    this.dataOffset    = dataOffset;
    this.dataOutOffset = outOffset;
    // Keeps the pointer just past the data bytes, so data at 40 with length 10 puts the pointer at
    // 51.
    if(lobPointer != null)
      lobPointer.setOffsets(dataOffset + length + 1,
			    outOffset + length + 1);
  }

} // BinaryColumn
