/*
 * Maps fixed and varying character columns, plain or national, onto row storage. Each column
 * occupies length characters of charlen bytes (3 for national, 1 otherwise) plus one byte. A
 * varying column also has a numeric length field, vlen, placed right after that area, which
 * records how many characters are in use. Getters read text through frow at dataOutOffset and
 * parse it into numbers, booleans, dates, times or timestamps. Setters format each value as a
 * string and write it through setString, which also updates vlen. setOffset must keep vlen's
 * offsets in step with the column's own.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

class CharacterColumn extends Column {

  private int length;
  boolean nchar;
  /**
   * Bytes per character: 3 for national columns, 1 otherwise.
   */
  int charlen;
  /**
   * Present only for varying columns; null means fixed width.
   */
  private MimNumericColumn vlen = null;

  CharacterColumn(IntMap map, int infoIndex, int descrIndex, int offset, boolean isNullable, 
                  int description, boolean nchar, boolean varying) throws SQLException {
    super(map, infoIndex, descrIndex, offset, isNullable, description);
    length = map.getInt(descrIndex + 2);
    this.nchar = nchar;
    charlen = nchar ? 3 : 1;
    if (varying) {
      // The length field's precision must be between 1 and 5, otherwise construction fails with
      // -22080. The field sits after the character bytes plus one: for a national column of length
      // 10 it starts at offset + 31.
      int precision = JDBC.toVarFieldPrecision(length);
      if (precision > 5 || precision < 1) {
        throw JDBC.newException(-22080, "CHARACTER", Integer.toString(length));
      }
      vlen = new MimNumericColumn(offset + length * charlen + 1, precision, 0);
    }
  }

  /**
   * Total storage in bytes. For a plain varying column of length 10 this is 10 + 1 plus the width
   * of vlen.
   */
  int getLength() {
    return length * charlen + 1 + (vlen != null ? vlen.getLength() : 0);
  }

  /**
   * Returns bytes, not characters. A fixed column always reports its full width. A varying
   * national column multiplies the stored count by 3, so a stored 4 gives 12 bytes.
   */
  private int getActualLength(Row frow) throws SQLException {
    if (vlen == null) {
      return length * charlen;
    } else {
      if (nchar) {
	return (vlen.getInt(frow) * 3);
      } else {
	return vlen.getInt(frow);
      }
    }
  }

  private void setActualLength(Row frow, int length) throws SQLException {
    if (vlen != null) {
      vlen.setInt(frow, length);
    }
  }

  int getColumnDisplaySize() {
    return length;
  }

  int getColumnType() {
    return (vlen == null ? Types.CHAR : Types.VARCHAR);
  }

  String getColumnTypeName() {
    // Builds names such as NATIONAL CHARACTER VARYING(20) or CHARACTER(5).
    return new StringBuffer().append(nchar?"NATIONAL ":"").append("CHARACTER").append(vlen != null ? " VARYING" : "").append("(").append(length).append(")").toString();
  }

  Object getObject(Communicator com, Row frow) throws SQLException {
    return getString(frow);
  }

  String getClassName() throws SQLException {
    return "java.lang.String";
  }
  
  /**
   * Null text gives 0. Surrounding whitespace is trimmed before parsing, and non-numeric text
   * fails with -22047.
   */
  long getLong(Row frow) throws SQLException {
    String val = getString(frow);
    if (val == null) {
      return 0;
    }
    try {
      return Long.parseLong(val.trim());
    } catch (NumberFormatException e) {
      throw JDBC.newException(-22047);
    }
  }

  String getString(Row frow) throws SQLException {
    return frow.getSelnerioChar(this, dataOutOffset, getActualLength(frow), charlen);
  }

  /**
   * Same decoding as getString, but reads from the input area at dataOffset instead of
   * dataOutOffset.
   */
  String getStringFromInput(Row frow) throws SQLException {
    return frow.getSelnerioChar(this, dataOffset, getActualLength(frow), charlen);
  }

  /**
   * First tries plain date text. If that fails, it accepts full timestamp text of at least 19
   * characters and keeps only the first 10. For example, yyyy-mm-dd 10:30:00 returns the date and
   * adds warning -22040, because characters 11 to 19 are not 00:00:00.
   */
  Date getDate(Row frow) throws SQLException {
    String dateStr = getString(frow);
    if (dateStr == null) {
      return null;
    }
    dateStr = dateStr.trim();

    try {
      return Date.valueOf(dateStr);
    } catch (IllegalArgumentException e) {}

    // Failed to create Date object (assume failure was due to
    // Date object not able to hold time of day, and try to create
    // a Timestamp object).
    Timestamp ts;
    try {
      ts = Timestamp.valueOf(dateStr);
    } catch (IllegalArgumentException ex) {
      throw JDBC.newException(-22021);
    }
	   
    if (dateStr.length() < 19) {
      // Too short to hold both a full date and a time of day.
      throw JDBC.newException(-22021);
    }
	   
    String dateTime = dateStr.substring(11, 19);

    if (!dateTime.equals("00:00:00") || ts.getNanos() != 0) {
      accessor.addWarning(JDBC.toWarning(JDBC.newException(-22040)));
    }
	   
    return Date.valueOf(dateStr.substring(0, 10));
  }

  /**
   * Text of 9 to 18 characters is read as hh:mm:ss followed by a fraction. For 10:30:00.5 the
   * fraction is 5, so warning -22040 is added and 10:30:00 is returned. A non-numeric fraction
   * raises NumberFormatException, an IllegalArgumentException, and so falls into the catch below.
   */
  Time getTime(Row frow) throws SQLException {
    String tmpStr = getString(frow);
    if (tmpStr == null) {
      return null;
    }

    try {
      tmpStr = tmpStr.trim();
      if (tmpStr.length() > 8 && tmpStr.length() < 19) {
	if (tmpStr.charAt(8) != '.') {
          throw JDBC.newException(-22021);
	}
	int fractionSec = new Integer(tmpStr.substring(9, tmpStr.length())).intValue();
	if (fractionSec != 0) {
	  accessor.addWarning(JDBC.toWarning(JDBC.newException(-22040)));
	}
	return Time.valueOf(tmpStr.substring(0, 8));
      } else {
	return Time.valueOf(tmpStr);
      }
    } catch (IllegalArgumentException iae) { 
      // Try to parse the string with Timestamp.valueOf().
      // If successful, extract the time of day from the Timestamp.
      Timestamp ts;
      // Fallback for full timestamp text: the time is taken from characters 11 to 19 and the date
      // part is dropped without a warning. Only nonzero nanoseconds warn.
      try { 
	ts = Timestamp.valueOf(tmpStr); 
      } catch (IllegalArgumentException e) {
        throw JDBC.newException(-22021);
      }
      if (tmpStr.length() < 19) {
	// Too short to hold both a full date and a time of day.
        throw JDBC.newException(-22021);
      }
      if (ts.getNanos() != 0) {
        accessor.addWarning(JDBC.toWarning(JDBC.newException(-22040)));
      }
      return Time.valueOf(tmpStr.substring(11, 19));
    }
  }

  /**
   * Tries three forms in turn: a timestamp; a date of exactly 10 characters, taken as midnight;
   * and finally time-of-day text combined with the connection's current date. A shorter date form
   * such as yyyy-m-d passes Date.valueOf but then fails with -22021, and that exception is not
   * caught here.
   */
  Timestamp getTimestamp(Row frow) throws SQLException {
    String tmpStr = getString(frow);
    if (tmpStr == null) {
      return null;
    }
    try {
      tmpStr = tmpStr.trim();
      Timestamp ts = Timestamp.valueOf(tmpStr);
      return ts;
    } catch (IllegalArgumentException e) { }
    // tmpStr did not represent a timestamp directly - check if it represents
    // a date.
    try {
      Date.valueOf(tmpStr);
      if (tmpStr.length()!= 10) {
	throw JDBC.newException(-22021);
      }
      Timestamp ts = Timestamp.valueOf(tmpStr + " 00:00:00");
      return ts;
    } catch (IllegalArgumentException e) { }
    // tmpStr did not represent a date directly - check if it represents
    // a time. We need to find out the current date from the server first.
    Date todaysDate = frow.getConnection().getCurrentDate();
    // Try to create a timestamp based on todays date and tmpStr.
    Timestamp ts = null;
    try {
      ts = Timestamp.valueOf(todaysDate.toString() + " " + tmpStr);
    } catch (IllegalArgumentException e) {
      throw JDBC.newException(-22021);
    }
    return ts;
  }

  InputStream getAsciiStream(Communicator com, Row frow) throws SQLException {
    return frow.getSelnerioCharAsAsciiStream(this, getActualLength(frow), charlen);
  }

  /**
   * Null text gives false. Otherwise only trimmed text equal to true, ignoring case, gives true.
   */
  boolean getBoolean(Row frow) throws SQLException {
    String val = getString(frow);
    if (val == null) {
      return false;
    }
    return Boolean.valueOf(val.trim()).booleanValue();
  }

  boolean isCaseSensitive() {
    return true;
  }

  boolean isSigned() {
    return false;
  }

  void setString(Communicator com, Row frow, String str) throws SQLException {
    setString(frow, str);
  }

  /**
   * Writes the full byte width. The varying length is set to str.length() in characters, which is
   * why getActualLength multiplies by 3 for national columns. For null, vlen is left unchanged.
   */
  void setString(Row frow, String str) throws SQLException {
    if (nchar) {
      frow.setSelnerioNChar(this, length*charlen, str);
    } else {
      frow.setSelnerioChar(this, length*charlen, str);
    }
    if (str != null) {
      setActualLength(frow, str.length());
    }
  }

  /**
   * Null values become SQL null; other dates are written as text after correctDate.
   */
  void setDate(Row frow, Date value) throws SQLException {
    if (value != null) {
      setString(frow, correctDate(value.toString()));
    } else {
      frow.setSelnerioNull(this);
    }
  }

  void setTime(Row frow, Time value) throws SQLException {
    if (value != null) {
      setString(frow, value.toString());
    } else {
      frow.setSelnerioNull(this);
    }
  }
	
  void setTimestamp(Row frow, Timestamp value) throws SQLException {
    if (value != null) {
      setString(frow, correctTimestamp(value.toString()));
    } else {
      frow.setSelnerioNull(this);
    }
  }

  /**
   * The stored length is updated only when setStream returns a non-negative count.
   */
  void setAsciiStream(Communicator com, Row frow, InputStream value, int length) throws SQLException {
    int truncLen = frow.setStream(this, this.length * charlen, value, length, 1);
    if (truncLen >= 0) {
      setActualLength(frow, truncLen);
    }
  }

  void setLong(Row frow, long value) throws SQLException {
    setString(frow, Long.toString(value));
  }

  /**
   * NaN and infinities are rejected with -22047 before any text is written.
   */
  void setDouble(Row frow, double value) throws SQLException { 
    if (Double.isInfinite(value) || Double.isNaN(value)) {
      throw JDBC.newException(-22047);
    } else {
      String str = Double.toString(value);
      setString(frow, str);
    }
  }

  void setFloat(Row frow, float value) throws SQLException { 
    if (Float.isInfinite(value) || Float.isNaN(value)) {
      throw JDBC.newException(-22047);
    } else {
      String str = Float.toString(value);
      setString(frow, str);
    }
  }

  void setBigDecimal(Row frow, BigDecimal value) throws SQLException { 
    if (value != null) {
      setString(frow, value.toString());
    } else {
      frow.setSelnerioNull(this);
    }
  }
	
  void setBoolean(Row frow, boolean value) throws SQLException { 
    setString(frow, (new Boolean(value)).toString());
  }

  /**
   * Keeps vlen after the character area plus one byte in both the input and the output buffers,
   * matching the layout set up in the constructor.
   */
  void setOffset(int dataOffset, int dataOutOffset) {
    this.dataOffset = dataOffset;
    this.dataOutOffset = dataOutOffset;
    if (vlen != null) {
      this.vlen.setOffset(dataOffset + length * charlen + 1, dataOutOffset + length * charlen + 1);
    }
  }

  InputStream getUnicodeStream(Communicator com, Row frow) throws SQLException {
    if (!nchar) {
      return frow.getSelnerioCharAsUnicodeStream(this, getActualLength(frow));
    } else {
      return frow.getSelnerioNCharAsUnicodeStream(this, getActualLength(frow));
    }
  }

  void setUnicodeStream(Communicator com, Row frow, InputStream value, int length) throws SQLException {
    int truncLen = frow.setStream(this, this.length*charlen, new InputStreamInputStream(value, 2, charlen), length, 0);
    if (truncLen >= 0) {
      setActualLength(frow, truncLen);
    }    

  }

  /**
   * National columns are read directly as characters. Plain columns are read as an ASCII stream
   * and wrapped in a reader; a null stream gives a null reader.
   */
  Reader getCharacterStream(Communicator com, Row frow) throws SQLException {
    if (nchar) {
      return frow.getSelnerioNCharAsReader(this, getActualLength(frow));
    } else {
      InputStream stream = frow.getSelnerioCharAsAsciiStream(this, getActualLength(frow), charlen);
      if (stream != null) {
        return new InputStreamReader(stream, charlen);
      } else {
        return null;
      }
    }
  }

  /**
   * A null reader stores SQL null instead of streaming.
   */
  void setCharacterStream(Communicator com, Row frow, Reader value, int length) throws SQLException {
    if (value != null) {
      ReaderInputStream inputStream = new ReaderInputStream(value, charlen);
      int truncLen = frow.setStream(this, this.length * charlen, inputStream, length, 0);
      if (truncLen >= 0) {
        setActualLength(frow, truncLen);
      }    
    } else {
      frow.setSelnerioNull(this);
    }
  }

}
