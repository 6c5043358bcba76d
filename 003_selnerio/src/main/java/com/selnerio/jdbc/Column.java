/*
 * Column descriptions of a server result set, together with the default typed get and set
 * conversions that per-type subclasses override. A description is read from the result buffer or
 * built for a given data offset, and each value method takes the Row holding the data. The byte,
 * short, int, BigDecimal, double, float and Calendar getters are built on the subclass's getLong,
 * getString, getDate, getTime or getTimestamp. The setByte, setShort, setInt, setObject and
 * Calendar setters funnel into other setters, so a subclass that overrides a few base methods
 * gains the rest. Defaults with nothing to call throw an exception from JDBC.newException.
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
import java.util.Map;

/*  Column is an abstract class. Its sub-classes are used to represent the
 *  columns of the result set retrieved from the server and methods for getting
 *  data from, and setting data in, the result set.
 */

abstract class Column {

  protected String label;
  protected int tableId, columnNumber;
  /**
   * unnamed packs flags in decimal digits: the writable checks use (unnamed / 10) & 7, the
   * parameter-mode checks use the hundreds digit.
   */
  protected int domainId, unnamed;
  /**
   * Both offsets are replaced together by setOffset; toString reports them side by side.
   */
  protected int dataOffset, dataOutOffset;
  protected boolean nullable;
  protected int index;  // index in result set

    protected Accessor accessor = null;
    // receives warnings raised while converting values

  /*  Reads the column description from the result buffer.
   */

  Column (IntMap resultBuf, int lfields, int fldoff, int doff, boolean nullAllowed,
      int idx) {
    // These four words sit at fldoff + 6 to fldoff + 9 of the column description.
    tableId = resultBuf.getInt (fldoff + 6);
    columnNumber = resultBuf.getInt (fldoff + 7);
    domainId = resultBuf.getInt (fldoff + 8);
    unnamed = resultBuf.getInt (fldoff + 9);

    // The buffer is repositioned with the word at fldoff + 4 before readStr is given the word at
    // fldoff + 5, so these two calls keep their order.
    resultBuf.setIntPos (lfields, resultBuf.getInt (fldoff + 4));
    label = resultBuf.readStr (resultBuf.getInt (fldoff + 5));
    dataOffset = doff;
    nullable = nullAllowed;
    index = idx;
  }

  /*  Creates an unnamed, nullable column at the given data offset.
   */

  Column (int offs) {
    dataOffset = offs;

    // With unnamed left at zero, isReadOnly reports true and none of the parameter-mode checks
    // match.
    tableId = 0;
    columnNumber = 0;
    domainId = 0;
    unnamed = 0;
    label = "";
    nullable = true;
    index = 0;
  }

  /*  Access methods of Column.
   */

  int getTableId () {
    return tableId;
  }

  int getColumnNr () {
    return columnNumber;
  }


  void setAccessor(Accessor acc) {
      accessor = acc;
  }

  /*  Returns a string containing all available information about this
   *  column.
   */

  public String toString () {

    String typStr;
    try {
      // A failing getColumnTypeName is replaced by the text ERROR!, so the type name cannot make
      // toString fail.
      typStr = getColumnTypeName ();
    } catch (Exception e) {
      typStr = "ERROR!";
    }

    // The nullable flag prints as "X NULL" or "X NOT NULL" after the type name.
    return new StringBuffer ().append ("Column ").append (label).append ("\n")
	.append ("Type name:     ").append (typStr).append (nullable?" ":" NOT ").
	append ("NULL").append ("\n")
	.append ("Table id:      ").append (tableId).append ("\n")
	.append ("Column number: ").append (columnNumber).append ("\n")
	.append ("Domain id:     ").append (domainId).append ("\n")
	.append ("Unnamed:       ").append (unnamed).append ("\n")
	.append ("Data offset:   ").append (dataOffset).append ("\n")
	.append ("Data out offset:   ").append (dataOutOffset).append ("\n")
	.append ("Data length:   ").append (getLength ()).toString ();
    }

  /*  Abstract access methods.
   */

  abstract int getLength ();
  /**
   * Each subclass supplies its length, display size, SQL type code, type name, value object and
   * Java class name; toString relies on getColumnTypeName and getLength.
   */
  abstract int getColumnDisplaySize () throws SQLException;
  abstract int getColumnType () throws SQLException;
  abstract String getColumnTypeName () throws SQLException;
  abstract Object getObject (Communicator comm, Row row) throws SQLException;
  abstract String getClassName ()  throws SQLException;

  /*  These methods all return their corresponding values from MetaData.
   */

  boolean isNullable () {
    return nullable;
  }

  /**
   * Fixed answers unless a subclass overrides them.
   */
  boolean isCaseSensitive () {
    return false;
  }

  boolean isSearchable () {
    return true;
  }

  boolean isSigned () {
    return true;
  }

  boolean isReadOnly ()  {
      // Example: unnamed = 125 gives 12 & 7 = 4, so the column is read-only; unnamed = 30 gives 3,
      // so it is writable and definitely writable.
      if (((unnamed / 10) & 0x7) == 2)
          return false;

      if (((unnamed / 10) & 0x7) == 3)
          return false;

      return true;
  }

  boolean isWritable () {
    return (((unnamed / 10) & 0x7) == 2) || (((unnamed / 10) & 0x7) == 3);
  }

  boolean isDefinitelyWritable () {
    // Only the value 3 counts here, while isWritable also accepts 2.
    return (((unnamed / 10) & 0x7) == 3);
  }

  boolean isParamIn() {
      // The hundreds digit selects the mode, 1 in, 2 out, 3 in/out: for unnamed = 215, (215 / 100)
      // % 10 = 2, so only isParamOut is true.
      return (((unnamed / 100) % 10) == 1);
  }

  boolean isParamOut() {
      return (((unnamed / 100) % 10) == 2);
  }

  boolean isParamInOut() {
      return (((unnamed / 100) % 10) == 3);
  }

  /*  These methods return values from the column.
   */

  InputStream getAsciiStream (Communicator comm, Row row)
      throws SQLException {
    // The getters that only throw are defaults for types a subclass does not support.
    throw JDBC.newException (-22006);
  }

  protected BigDecimal getBigDecimalNoscale (Row row)
      throws SQLException {
    // Parsing goes through the subclass's getString; SQL NULL comes back as null, and surrounding
    // whitespace is dropped so " 12.50 " parses as 12.50.
    String ret = getString (row);
    if (ret == null)
        return null;
    // trim whitespace
    ret = ret.trim();
    // An all-blank string is reported with the same exception as unparsable text.
    if (ret.length() == 0)
        throw JDBC.newException (-22021);
    try {
        return new BigDecimal(ret);
    } catch (NumberFormatException e) {
        throw JDBC.newException (-22021);
    }
  }
  
  protected BigDecimal applyBigDecimalScale(BigDecimal retVal, int scale) 
    throws SQLException {
	// Only a loss of digits warns: with scale 2, 1.235 warns and rounds half-even to 1.24, 1.225
	// rounds to 1.22, and 1.5 becomes 1.50 silently. The accessor must have been set through
	// setAccessor before a value needing rounding reaches this line.
	if (retVal.scale() > scale)
	    accessor.addWarning(JDBC.toWarning(JDBC.newException(-22040)));
        return retVal.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
  }

  BigDecimal getBigDecimal (Row row)
      throws SQLException {
    return getBigDecimalNoscale(row);
  }

  BigDecimal getBigDecimal (Row row, int scale)
      throws SQLException {
    BigDecimal retVal = getBigDecimalNoscale(row);
    // A NULL value skips scaling and is returned as null.
    if (retVal != null)
        return applyBigDecimalScale(retVal, scale);
    return retVal;
  }

  InputStream getBinaryStream (Communicator comm, Row row)
      throws SQLException {
    throw JDBC.newException (-22006);
  }

  boolean getBoolean (Row row) throws SQLException {
    throw JDBC.newException (-22006);
  }

  byte getByte (Row row) throws SQLException {
    // Narrowing is checked by casting back: 300 casts to 44, which differs, so an exception is
    // thrown, while -128 passes.
    long lv = getLong (row);
    byte bv = (byte) lv;
    if ((long)bv != lv)
        throw JDBC.newException(-22047);
    return (bv);
  }

  byte[] getBytes (Row row) throws SQLException {
    throw JDBC.newException (-22006);
  }

  Date getDate (Row row) throws SQLException {
    throw JDBC.newException (-22006);
  }

  double getDouble (Row row) throws SQLException {
    String rs;
    Double rd;

    rs = getString (row);
    // SQL NULL, seen as a null string, reads as 0.
    if (rs == null)
        return 0;
    try {
        rd = Double.valueOf (rs);
    }
    catch (NumberFormatException e) {
        throw JDBC.newException (-22021);
    }
    double rx = rd.doubleValue();
    // Double.valueOf accepts text such as "1e400" or "Infinity", which yields an infinite value
    // and is rejected here; "NaN" is rejected with a separate error.
    if (Double.isInfinite(rx))
        throw JDBC.newException(-22047);
    if (Double.isNaN(rx))
        throw JDBC.newException(-22046);
    return (rx);
  }

  float getFloat (Row row) throws SQLException {
    String rs;
    Float rf;

    rs = getString (row);
    if (rs == null)
        return 0;
    try {
        rf = Float.valueOf (rs);
    }
    catch (NumberFormatException e) {
        throw JDBC.newException (-22021);
    }
    float rx = rf.floatValue();
    // The same checks at float range: "1e39" parses to infinity and is refused even though a
    // double could hold it.
    if (Float.isInfinite(rx))
        throw JDBC.newException(-22047);
    if (Float.isNaN(rx))
        throw JDBC.newException(-22046);
    return (rx);
  }

  int getInt (Row row) throws SQLException {
    // Same round-trip check as getByte at int range: 3000000000 fails, 2147483647 passes.
    long lv = getLong (row);
    int iv = (int) lv;
    if ((long)iv != lv)
        throw JDBC.newException(-22047);
    return (iv);
  }
 
  long getLong (Row row) throws SQLException {
    throw JDBC.newException (-22006);
  }

  short getShort (Row row) throws SQLException {
    long lv = getLong (row);
    // At short range 40000 casts to -25536 and fails.
    short sv = (short)lv;
    if ((long)sv != lv)
        throw JDBC.newException(-22047);
    return (sv);
  }

  String getString (Row row) throws SQLException {
    throw JDBC.newException (-22006);
  }

  String getStringFromInput (Row row) throws SQLException {
    throw JDBC.newException (-22006);
  }

  Time getTime (Row row) throws SQLException {
    throw JDBC.newException (-22006);
  }

  Timestamp getTimestamp (Row row) throws SQLException {
    throw JDBC.newException (-22006);
  }

  InputStream getUnicodeStream (Communicator comm, Row row)
     throws SQLException {
    throw JDBC.newException (-22006);
  }


  /*  By default the set-methods throw an exception.
   */

  void setAsciiStream (Communicator comm, Row row, InputStream x, int length)
      throws SQLException {
    throw JDBC.newException (-22006);
  }

  void setBigDecimal (Row row, BigDecimal x)
      throws SQLException {
    throw JDBC.newException (-22006);
  }

  void setBinaryStream (Communicator comm, Row row, InputStream x, int length)
      throws SQLException{
    throw JDBC.newException (-22006);
  }

  void setBoolean (Row row, boolean x)
      throws SQLException {
    throw JDBC.newException (-22006);
  }

  void setByte (Row row, byte x)
      throws SQLException {
    // setByte, setInt and setShort widen to long, so overriding setLong alone makes all four work.
    setLong (row, x);
  }

  void setBytes (Communicator comm, Row row, byte[] m)
      throws SQLException{
    throw JDBC.newException (-22006);
  }

  void setCharacterStream (Communicator comm, Row row, Reader reader, int length)
    throws SQLException {
    throw JDBC.newException (-22006);
  }

  void setDate (Row row, Date date)
      throws SQLException {
    throw JDBC.newException (-22006);
  }

  void setDouble (Row row, double x)
      throws SQLException {
    throw JDBC.newException (-22006);
  }

  void setFloat (Row row, float x)
      throws SQLException {
    throw JDBC.newException (-22006);
  }

  void setInt (Row row, int x) throws SQLException {
    setLong (row, x);
  }

  void setLong (Row row, long x)
      throws SQLException {
    throw JDBC.newException (-22006);
  }

      void setNull(Row row, int sqlType) throws SQLException{
          // The sqlType argument is ignored; only the column's nullable flag decides whether the
          // row may take a NULL.
          if(!nullable){
              throw JDBC.newException(-22029);
          }
          row.setSelnerioNull(this);
      }

  void setNull (Row row, int sqlType, String typeName)
      throws SQLException {
    // The type name is ignored as well.
    setNull (row, sqlType);
  }

  void setObject (Communicator comm, Row row, Object x)
      throws SQLException {
      
      // Dispatch is by the value's runtime class in this order and the first matching branch wins;
      // a class not listed, for example Short or Byte, ends in the exception at the bottom.
      if (x == null) {
          setNull(row, java.sql.Types.NULL);
      }
      else if (x instanceof String) {
	 setString (comm, row,(String)x);
      }
      else if (x instanceof BigDecimal) {
	 setBigDecimal (row,(BigDecimal)x);
      }
      else if (x instanceof Boolean) {
	 setBoolean (row,((Boolean)x).booleanValue());
      }
      else if (x instanceof Integer) {
	 setInt (row, ((Integer)x).intValue());
      }
      else if (x instanceof Long) {
	 setLong (row, ((Long)x).longValue());
      }
      else if (x instanceof Float) {
	 setFloat (row, ((Float)x).floatValue());
      }
      else if (x instanceof Double) {
	 setDouble (row, ((Double)x).doubleValue());
      }
      else if (x instanceof byte[]) {
	 setBytes (comm, row, (byte[])x);
      }
      else if (x instanceof Date) {
	 // Date here is java.sql.Date, so Time and Timestamp objects, which are not java.sql.Date,
	 // reach their own branches.
	 setDate (row, (Date)x);
      }
      else if (x instanceof Time) {
	 setTime (row, (Time)x);
      }
      else if (x instanceof Timestamp) {
	 setTimestamp (row, (Timestamp)x);
      }
      else if (x instanceof java.sql.Clob) {
	 setClob (comm, row, (java.sql.Clob)x);
      }
      else if (x instanceof java.sql.Blob) {
	 setBlob (comm, row, (java.sql.Blob)x);
      }
      else
	throw JDBC.newException (-22006);
  }

  void setObject (Communicator comm, Row row, Object x, int targetSqlType)
      throws SQLException {
    // The target SQL type, and in the next overload also the scale, are ignored; conversion
    // depends only on the object's class.
    setObject (comm, row, x);
  }

  void setObject (Communicator comm, Row row, Object x, int targetSqlType, int scale)
      throws SQLException {
    setObject (comm, row, x);
  }

  void setShort (Row row, short x) throws SQLException {
    setLong (row, x);
  }

  void setString (Communicator comm, Row row, String X) throws SQLException {
    throw JDBC.newException (-22006);
  }

  void setTime (Row row, Time time) throws SQLException {
    throw JDBC.newException (-22006);
  }

  void setTimestamp (Row row, Timestamp timestamp)
      throws SQLException {
    throw JDBC.newException (-22006);
  }

  void setUnicodeStream (Communicator comm, Row row, InputStream x, int length)
      throws SQLException {
    throw JDBC.newException (-22006);
  }

      Array getArray(Row row) throws SQLException {
	  throw JDBC.newException (-22006);
      }
      
      java.sql.Blob getBlob(Communicator comm, Row row) throws SQLException {
	  throw JDBC.newException (-22006);
      }

      Reader getCharacterStream(Communicator comm, Row row) throws SQLException {
	  throw JDBC.newException (-22006);
      }
      
      java.sql.Clob getClob(Communicator comm, Row row) throws SQLException {
	  throw JDBC.newException (-22006);
      }
      
      Date getDate(Row row, Calendar cal) throws SQLException {
	  // The Date from getDate(row) is shifted in place by the calendar's zone and DST offsets in
	  // milliseconds: a calendar at UTC+1 whose fields report DST adds 3600000 + 3600000 = 7200000
	  // ms.
	  Date date = getDate(row);
	  if (date == null)
	      return null;
	  int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
	  int dstOffset = cal.get(Calendar.DST_OFFSET);
	  date.setTime(date.getTime() + zoneOffset + dstOffset);
	  return date;
      }
      
      Object getObject(Communicator comm, Row row, Map map) throws SQLException {
	  throw JDBC.newException (-22006);
      }
      
      Ref getRef(Row row) throws SQLException {
	  throw JDBC.newException (-22006);
      }

 
      Time getTime(Row row, Calendar cal) throws SQLException {
	  // Same shift as getDate(Row, Calendar), applied to the Time in place.
	  Time time = getTime(row);
	  if (time == null)
	      return null;
	  int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
	  int dstOffset = cal.get(Calendar.DST_OFFSET);
	  time.setTime(time.getTime() + zoneOffset + dstOffset);
	  return time;
      }

      Timestamp getTimestamp(Row row, Calendar cal) throws SQLException {
	  // Same shift again, applied to the Timestamp in place.
	  Timestamp timestamp = getTimestamp(row);
	  if (timestamp == null)
	      return null;
	  int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
	  int dstOffset = cal.get(Calendar.DST_OFFSET);
	  timestamp.setTime(timestamp.getTime() + zoneOffset + dstOffset);
	  return timestamp;
      }
      
      void setArray(Row row, Array x) throws SQLException {
	  throw JDBC.newException (-22006);
      }

      void setBlob(Communicator comm, Row row, java.sql.Blob blob) throws SQLException {
	  throw JDBC.newException (-22006);
      }

      void setClob(Communicator comm, Row row, java.sql.Clob clob) throws SQLException {
	  throw JDBC.newException (-22006);
      }

      void setDate(Row row, Date date, Calendar cal) throws SQLException {
	  // Inverse of getDate(Row, Calendar): the offsets are subtracted from a copy, which is stored.
	  int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
	  int dstOffset = cal.get(Calendar.DST_OFFSET);
	  setDate(row, new Date(date.getTime() - zoneOffset - dstOffset));
      }
      
      void setRef(Row row, Ref x) throws SQLException {
	  throw JDBC.newException (-22006);
      }
      
void setTime(Row row, Time time, Calendar cal) throws SQLException {
    // As in setDate with a Calendar, the offsets are subtracted into a new Time, so the caller's
    // object is left unchanged.
    int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
    int dstOffset = cal.get(Calendar.DST_OFFSET);
    setTime(row, new Time(time.getTime() - zoneOffset - dstOffset));
}

void setTimestamp(Row row, Timestamp timestamp, Calendar cal) throws SQLException {
    // The subtraction goes into a new Timestamp, leaving the caller's object unchanged.
    int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
    int dstOffset = cal.get(Calendar.DST_OFFSET);
    setTimestamp(row, new Timestamp(timestamp.getTime() - zoneOffset - dstOffset));
}

  void setOffset (int curOffs, int curLen) {
    // curLen becomes dataOutOffset.
    dataOffset = curOffs;
    dataOutOffset = curLen;
  }

  String correctDate (String ds) {

    // A string of length 8 is prefixed with JDBC.repeatChar('0', 2); strings of length 10 or more
    // are returned as they are.
    if (ds.length () < 10)
	return new StringBuffer ().append
	  (JDBC.repeatChar('0', 10 - ds.length ())).
	  append (ds).toString ();
    else return ds;
  }

  String correctTimestamp (String ts) {

    // The padding count is 19 minus the position of the last '.', so "1-01-01 00:00:00.5" with its
    // '.' at 16 gets repeatChar('0', 3); text without '.' gives -1 and a count of 20.
    int i = ts.lastIndexOf('.');

    if (i < 19)
	return new StringBuffer ().append
	  (JDBC.repeatChar('0', 19 - i)).
	  append (ts).toString ();
    else return ts;
  }
}
