/*
 * Maps a one-unit boolean column in a row buffer to Java values through a ColumnValueCodec.
 * Numeric getters turn the stored flag into 1 or 0, and numeric setters store true for any
 * non-zero value. Strings are accepted only as 1, 0, TRUE or FALSE. getString, getBigDecimal and
 * readValue first ask the codec whether the value at dataOutOffset is null and return null if so;
 * the other getters read the flag directly.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

final class BooleanColumn extends ColumnMetaData {

  BooleanColumn(IntMap localBuffer, int localColumnIndex,
		int localDataOffset, int localColumnLength,
		int localInvariantOffset,
		boolean localNullable, int localReturnedColumnNo)
   throws SQLException {

    super(localBuffer,
	  localColumnIndex, localDataOffset,
	  localColumnLength, localInvariantOffset,
	  localNullable, localReturnedColumnNo);
  }


  @Override
  final int getDataLength() {
    return
      1;
  }

  @Override
  final int getDisplaySize() {
    // Five characters fit FALSE, the longest text that getString returns.
    return
      5
      ;
  }

  @Override
  final int getJdbcType() {
    return
      java.sql.Types.BOOLEAN;
  }

  final 
  @Override
  String getTypeName() {
    return "BOOLEAN";
  }

  @Override
  final String getJavaClassName() throws SQLException {
    return "java.lang.Boolean";
  }


  @Override
  final byte [] getBytes(ColumnValueCodec codec) throws SQLException {
    throw wrapError(false, DriverUtil.createException(-22006));
  }

  @Override
  final String getString(ColumnValueCodec codec) throws SQLException {
    // The null check comes first so that a null column yields null rather than FALSE.
    if(codec.isNull
       (this,
	dataOutOffset))
      return null;

    if(codec.getBoolean
       (this)
       )
      return "TRUE";
    else
      return "FALSE";
  }


  @Override
  final boolean getBoolean(ColumnValueCodec codec) throws SQLException {
    return codec.getBoolean
      (this);
    
  }
  
  @Override
  final void setBoolean(ColumnValueCodec codec, boolean x) throws SQLException {
    codec.setBoolean
      (this, x);
  }

  @Override
  final int getInt(ColumnValueCodec codec) throws SQLException {
      if(codec.getBoolean
	 (this))
      return 1;
    else
      return 0;
  }
  
  @Override
  final long getLong(ColumnValueCodec codec) throws SQLException {
    if(codec.getBoolean
       (this))
      return 1;
    else
      return 0;
  }
  
  @Override
  final void setLong(ColumnValueCodec codec, long x) throws SQLException {
    codec.setBoolean
      (this, x != 0);
  }


  @Override
  final float getFloat(ColumnValueCodec codec) throws SQLException {
    if(codec.getBoolean
       (this))
      return 1;
    else
      return 0;
  }
  
  @Override
  final void setFloat(ColumnValueCodec codec, float x) throws SQLException {
    codec.setBoolean
	(this, x != 0);
  }

  @Override
  final double getDouble(ColumnValueCodec codec) throws SQLException {
    if(codec.getBoolean
          (this))
      return 1;
    else
      return 0;
  }
  
  @Override
  final void setDouble(ColumnValueCodec codec, double x) throws SQLException {
    codec.setBoolean
      (this, x != 0);
  }
  
  @Override
  final BigDecimal getBigDecimal(ColumnValueCodec codec) throws SQLException {
    if(codec.isNull
       (this, dataOutOffset))
      return null;

    // The result is built from a double, so it is 1 or 0 with scale 0.
    if(codec.getBoolean
       (this))
      return new BigDecimal(1.0);
    else
      return new BigDecimal(0.0);    
  }

  @Override
  final BigDecimal getScaledBigDecimal(ColumnValueCodec codec, int scale)
   throws SQLException {
    // The scale argument is ignored, so the result is always 0, 1 or null.
    return getBigDecimal(codec);
  }

  @Override
  final void setBigDecimal(ColumnValueCodec codec, 
			   BigDecimal x) 
   throws SQLException {
    if(x == null) {
      codec.setNull
	(this);
    } else {
      // compareTo ignores scale, so 0.00 stores false and 0.5 stores true.
      codec.setBoolean
	(this,
	 x.compareTo(new BigDecimal(0)) != 0);
    }
  }

  @Override
  final boolean isSearchable() {
    return false;
  }

  @Override
  final void setString(StatementContext statementContext, 
		       ColumnValueCodec codec, 
		       String x)
    throws SQLException {
    if(x == null) {
      codec.setNull
	(this);
    } else {
      // The working buffer comes from the protocol's pool and is handed back on both the success
      // path and the error path.
      char chars[] =
	codec.connection.protocol.allocateChars
	(x.length());
    
      x.getChars(0, x.length(), chars, 0);

      // trim surrounding whitespace
      int b = 0;
      int e = x.length() - 1;
      // Trims both ends. For "  true " this leaves b=2 and e=5, a 4-character span that is matched
      // against TRUE. An all-blank string leaves e below b, a span of 0, which falls through to
      // the error.
      while(b <= e && Character.isWhitespace(chars[b]))
	b++;
      while(e >= b && Character.isWhitespace(chars[e]))
	e--;

      // Matching is case-insensitive through toUpperCase, so "True", "tRuE" and "1" all store
      // true.
      if(e - b + 1 == 1 &&
	 Character.toUpperCase(chars[b]) == '1') {
	codec.setBoolean
	  (this, true);
      } else if(e - b + 1 == 1 && 
		Character.toUpperCase(chars[b]) == '0') {
	codec.setBoolean
	  (this, false);
      } else if(e - b + 1 == 4 && 
		Character.toUpperCase(chars[b]) == 'T' &&
		Character.toUpperCase(chars[b + 1]) == 'R' &&
		Character.toUpperCase(chars[b + 2]) == 'U' &&
		Character.toUpperCase(chars[b + 3]) == 'E'
		) {
	codec.setBoolean
	  (this, true);
      } else if(e - b + 1 == 5 && 
		Character.toUpperCase(chars[b]) == 'F' &&
		Character.toUpperCase(chars[b + 1]) == 'A' &&
		Character.toUpperCase(chars[b + 2]) == 'L' &&
		Character.toUpperCase(chars[b + 3]) == 'S' &&
		Character.toUpperCase(chars[b + 4]) == 'E'
		) {
	codec.setBoolean
	  (this, false);
      } else {
        // The chars are released before throwing, and the error reports the original untrimmed
        // string in quotes.
        codec.connection.protocol.releaseChars(chars);
        throw wrapSetError
	  (DriverUtil.createExceptionWithThreeArgs
	   (-22094,
	    "java.lang.String", '\"' + x + '\"', "BOOLEAN"));
      }
      codec.connection.protocol.releaseChars(chars);
    }
  }
  

  @Override
  final Object readValue(StatementContext statementContext,
			 ColumnValueCodec codec)
   throws SQLException {
	  
    // Returns the shared Boolean constants rather than new instances.
    if(codec.isNull(this, dataOutOffset) )
      return null;

    if(codec.getBoolean(this))
      return java.lang.Boolean.TRUE;
    else
      return java.lang.Boolean.FALSE;
  }

} // BooleanColumn
