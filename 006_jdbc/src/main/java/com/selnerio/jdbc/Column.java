/*
 * Column is the abstract base for result and parameter columns. The constructor reads the column's
 * metadata (table id, column number, domain id, flags and name) from an IntMap. Subclasses
 * override the typed getters and setters, which move values through a ValueAccessor; the defaults
 * here throw the exception built from code -22006. Byte, short and int reads narrow getLong with a
 * range check, and decimal and floating reads parse getString. writeTo emits the column
 * description, and readFrom records buffer offsets that the domain, table, schema and
 * declared-type name getters later read lazily, so readFrom must run before those getters.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Subclasses of this class know how to describe themselves in terms of
 * JDBC types, and how to retrieve data (in various formats) from a result set.
 */
abstract class Column {

  /** Receives warnings raised while reading values */
  protected WarningSink warningSink = null;

  /**
   * Set by readFrom; the lazy name getters read from it, so it is null until readFrom has run.
   */
  protected IntMap buffer;

  protected String name;
  private int tableId;
  private int columnNumber;
  private int domainId;
  private int flags;
  /**
   * isNullValue tests nulls at dataOutOffset; setDataOffsets replaces both offsets after
   * construction.
   */
  protected int dataOffset, dataOutOffset; // offset of the column's data
  private boolean nullable;
  protected int bufferLength;

  private String domainName = null;
  private String tableName = null;
  private String schemaName = null;
  protected String declaredTypeName = null;

  /**
   * Filled by readFrom; each one indexes the first of two consecutive ints that give a string's
   * start and end.
   */
  private int domainOffset;
  private int tableOffset;
  private int schemaOffset;
  private int typeOffset;

  /**
   * The metadata sits at base+6 through base+9; setIntPos must run before the name is read so that
   * the read starts at pos, using the position value at base+4 and the character count at base+5.
   */
  Column(IntMap buf, int pos, int base, int offs, boolean nullable, 
         int length) {
    tableId      = buf.getInt(base+1+5);
    columnNumber = buf.getInt(base+1+6);
    domainId     = buf.getInt(base+1+7);
    flags        = buf.getInt(base+1+8);
    buf.setIntPos(pos, buf.getInt(base+1+3));
    name         = buf.readStrLatin1orNcharChars(buf.getInt(base+1+4));
    dataOffset   = offs;
    this.nullable = nullable;
    bufferLength  = length;
  }

  /**
   * Builds a column with no metadata: empty name, zero ids and flags, nullable.
   */
  Column(int offs) {
    dataOffset   = offs;
    tableId      = 0;
    columnNumber = 0;
    domainId     = 0;
    flags        = 0;
    name         = "";
    nullable    = true;
    bufferLength = 0;
  }

  void setWarningSink(WarningSink ws) {
    warningSink = ws;
  }

  /**
   * Any exception from getTypeName is caught and shown as "ERROR!", so building this text never
   * throws.
   */
  public String toString(){
    String tp;
    try{
      tp = getTypeName();
    }catch(Exception e){
      tp = "ERROR!";
    }      
    return "Column "+name+
           "\nType name:     "+tp+
           (nullable ? " " : " NOT ")+"NULL"+
           "\nTable id:      "+tableId+
           "\nColumn number: "+columnNumber+
           "\nDomain id:     "+domainId+
           "\nUnnamed:       "+flags+
           "\nData offset:   "+dataOffset+
           "\nData out offset:   "+dataOutOffset+
           "\nData length:   "+getDataLength();
  }

  /** Returns the number of characters needed in the memory buffer in order
      to hold the column's contents. */
  abstract int getDataLength();

  abstract int getPrecision() throws SQLException;

  abstract int getJdbcType() throws SQLException;

  abstract String getTypeName() throws SQLException;

  abstract Object getObject(StatementContext sc, ValueAccessor das) throws SQLException;

  abstract String getJavaClassName() throws SQLException;

  final boolean isUpdatable(){ return nullable; }

  /** By default columns can't be streamed. */
  boolean isStreamable(){ return false; }

  /** Most columns are searchable. */
  boolean isSearchable() {
    return true;
  };

  /**
   * Returns true if the column's type is not LOB.
   */
  final boolean isNotLobType() {
    // LOB kinds are the tens digit of flags: 2 or 3 is LOB, and only 3 is BLOB. For example,
    // flags 31 gives 3, which is BLOB.
    if (((flags/10)%10) == 2 || ((flags/10)%10) == 3 )
      return false;
    return true;
  }

  /**
   * Returns true if the column's type is LOB.
   */
  final boolean isLobType() {
    // Uses the same tens-digit test as isNotLobType and returns its opposite.
    if (((flags/10)%10) == 2 || ((flags/10)%10) == 3 )
      return true;
    return false;
  }

  /**
   * Returns true if the column's type is BLOB.
   */
  final boolean isBlobType() {
    if (((flags/10)%10) == 3)
      return true;
    return false;
  }
 
  /** Returns true iff this is a column which does not allow NULL. */
  final boolean isNotNullable() {
    // The hundreds digit of flags carries nullability: 0 or 1 is NOT NULL, 2 is nullable and 3 is
    // unknown. For example, flags 231 gives (231/100)%10 = 2, so isNullable is true and the other
    // two are false.
    if ((flags/100)%10<2) return true;
    return false;
  }

  /** Returns true iff this is a column which allows NULL. */
  final boolean isNullable() {
    if ((flags/100)%10==2) return true;
    return false;
  }

  /** Returns true iff this is a column where we don't know if it's NOT NULL
      or NULL. */
  final boolean isNullableUnknown() {
    if ((flags/100)%10==3) return true;
    return false;
  }

  InputStream getAsciiStream(StatementContext sc,ValueAccessor das)
  throws SQLException{
    throw Util.makeException(
        -22006);
  }

  /**
   * A null string from getString gives null. Otherwise the text is trimmed and parsed; empty or
   * unparsable text reaches throwConversionError, which always throws, so yield is only returned
   * once parsing has succeeded.
   */
  private BigDecimal readDecimal(ValueAccessor das) throws SQLException {
    BigDecimal yield = null;

    String dec = getString(das);
    if (dec != null) {

      String cleaned = dec.trim();
      if (cleaned.length() == 0) {
        throwConversionError(dec);
      }

      try {
        yield = new BigDecimal(cleaned);
      }
      catch (NumberFormatException nfe) {
        throwConversionError(dec);
      }
    }
    
    return yield;
  }

  BigDecimal getBigDecimal(ValueAccessor das) throws SQLException {
    return readDecimal(das);
  }

  /**
   * If the value has more fraction digits than scale, a warning goes to warningSink, which must
   * already be set, and the value is then rounded half-even. For example, 2.345 at scale 2 adds a
   * warning and gives 2.34.
   */
  BigDecimal getScaledBigDecimal(ValueAccessor das, int scale) 
    throws SQLException {
    
    BigDecimal yield = readDecimal(das);
    
    if (yield != null) {
      if (yield.scale() > scale) {
        warningSink.addWarning(Util.toWarning(Util.makeException(
           -22040)));
      }
      yield = yield.setScale(scale,
                             BigDecimal.ROUND_HALF_EVEN);
    }
    
    return yield;
  }

  InputStream getUnicodeStream(StatementContext sc, ValueAccessor das)
  throws SQLException{
    throw Util.makeException(
        -22006);
  }

  boolean getBoolean(ValueAccessor das) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  /**
   * The cast back and compare detects overflow. For example, 300 casts to the byte 44, which
   * differs from 300, so -22047 is thrown.
   */
  final byte getByte(ValueAccessor das) throws SQLException{
    long tmp = getLong(das);
    byte ret = (byte)tmp;
    if(tmp!=ret)
      throw Util.makeException(
          -22047);
    return ret;
  }

  byte[] getBytes(ValueAccessor das) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  Date getDate(ValueAccessor das) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  /**
   * A null string yields 0.0. Text that overflows, such as "1e400", parses to infinity and throws
   * -22047. NaN throws -22046, and unparsable text goes to throwConversionError.
   */
  double getDouble(ValueAccessor das) throws SQLException{
    String s = getString(das);
    double ret = 0D;
    if(s != null)
      try{
        ret = Double.parseDouble(s);
        if(Double.isInfinite(ret))
          throw Util.makeException(
              -22047);
        if(Double.isNaN(ret))
          throw Util.makeException(
              -22046);
      }catch(NumberFormatException e){
        throwConversionError(s);
      }
    return ret;
  }

  /**
   * Same rules as getDouble at float range; for example, "1e39" becomes infinity and throws
   * -22047.
   */
  float getFloat(ValueAccessor das) throws SQLException{
    String s = getString(das);
    float ret = 0F;
    if(s != null)
      try{
        ret = Float.valueOf(s).floatValue();
        if(Float.isInfinite(ret)){
          throw Util.makeException(
              -22047);
        }
        if(Float.isNaN(ret)){
          throw Util.makeException(
              -22046);
        }
      }catch(NumberFormatException e){
        throwConversionError(s);
      }
    return ret;
  }

  /**
   * Narrows getLong the same way as getByte; for example, 3000000000 casts to a negative int, so
   * -22047 is thrown.
   */
  int getInt(ValueAccessor das) throws SQLException{
    long tmp = getLong(das);
    int ret = (int)tmp;
    if(tmp!=ret)
      throw Util.makeException(
          -22047);
    return ret;
  }

  long getLong(ValueAccessor das) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  final short getShort(ValueAccessor das) throws SQLException{
    long tmp = getLong(das);
    short ret = (short)tmp;
    if(tmp!=ret)
      throw Util.makeException(
          -22047);
    return ret;
  }

  String getString(ValueAccessor das) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  /** Raw string access; not supported by default. */
  String getRawString(ValueAccessor das) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  Time getTime(ValueAccessor das) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  Timestamp getTimestamp(ValueAccessor das) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  InputStream getBinaryStream(StatementContext sc, ValueAccessor das)
  throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setBinaryStream(StatementContext sc, ValueAccessor das,
                       InputStream x, int length)
  throws SQLException {
    throw Util.makeException(
        -22006);
  }

  void setBigDecimal(ValueAccessor das, BigDecimal bd) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setAsciiStream(StatementContext sc, ValueAccessor das,
                      InputStream aStream, int length) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setBoolean(ValueAccessor das, boolean aBool)throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setBytes(StatementContext sc, ValueAccessor das, byte[] aByteArray)
  throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setCharacterStream(StatementContext sc, ValueAccessor das,
                          Reader aReader, int length)
  throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setDate(ValueAccessor das, Date date) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setDouble(ValueAccessor das, double d) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setFloat(ValueAccessor das, float f) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setLong(ValueAccessor das, long aLong) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  /**
   * Rejects NULL for a non-nullable column with -22029.
   */
  final void bindNull(ValueAccessor das) throws SQLException{
    if(!nullable)
      throw Util.makeException(
          -22029);
    // Only reached when the column is nullable.
    das.setNull(this);
  }

  /**
   * The SQL type argument is ignored; the nullability check in bindNull still applies.
   */
  final void setNull(ValueAccessor das, int type) throws SQLException{
    bindNull(das);
  }

  /**
   * Dispatches on the runtime class in the order shown. Integer is widened and sent to setLong,
   * null goes through bindNull and its nullability check, and any class not listed throws -22006.
   */
  final void setObject(StatementContext sc,ValueAccessor das, Object x)
  throws SQLException{
    if(x == null)
      bindNull(das);
    else if(x instanceof String)
      setString(sc,das,(String) x);
    else if(x instanceof BigDecimal)
      setBigDecimal(das,(BigDecimal) x);
    else if(x instanceof Boolean)
      setBoolean(das,((Boolean) x).booleanValue());
    else if(x instanceof Integer)
      setLong(das,((Integer) x).intValue());
    else if(x instanceof Long)
      setLong(das,((Long) x).longValue());
    else if(x instanceof Float)
      setFloat(das,((Float) x).floatValue());
    else if(x instanceof Double)
      setDouble(das,((Double) x).doubleValue());
    else if(x instanceof byte[])
      setBytes(sc,das,(byte[]) x);
    else if(x instanceof Date)
      setDate(das,(Date) x);
    else if(x instanceof Time)
      setTime(das,(Time) x);
    else if(x instanceof Timestamp)
      setTimestamp(das,(Timestamp) x);
    else if(x instanceof java.sql.Clob)
      setClob(sc,das,(java.sql.Clob) x);
    else if(x instanceof java.sql.Blob)
      setBlob(sc,das,(java.sql.Blob) x);
    else
      throw Util.makeException(
          -22006);
  }

  void setString(StatementContext sc,ValueAccessor das, String aString)
  throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setTime(ValueAccessor das, Time time) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setTimestamp(ValueAccessor das, Timestamp ts) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  void setUnicodeStream(StatementContext sc, ValueAccessor das,
                        InputStream x, int length)
  throws SQLException{
    throw Util.makeException(
        -22006);
  }

  java.sql.Blob getBlob(StatementContext sc,ValueAccessor das) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  Reader getCharacterStream(StatementContext sc, ValueAccessor das)
  throws SQLException{
    throw Util.makeException(
        -22006);
  }

  java.sql.Clob getClob(StatementContext sc,ValueAccessor das) throws SQLException{
    throw Util.makeException(
        -22006);
  }

  /**
   * Adds the calendar's zone and DST offsets, in milliseconds, to the Date that getDate returned,
   * changing that object in place. For example, +1h zone and +1h DST add 7,200,000 ms. A null
   * value passes through.
   */
  final Date getDateWithCalendar(ValueAccessor das, Calendar cal)
  throws SQLException {
    Date ret = getDate(das);
    if (ret == null) return null;
    int tZoneOffset1 = cal.get(Calendar.ZONE_OFFSET);
    int tZoneOffset2 = cal.get(Calendar.DST_OFFSET);
    ret.setTime(ret.getTime() + tZoneOffset1 + tZoneOffset2);
    return ret;
  }

  /**
   * Same offset arithmetic as getDateWithCalendar, applied to getTime.
   */
  final Time getTimeWithCalendar(ValueAccessor das, Calendar cal)
  throws SQLException {
    Time ret = getTime(das);
    if (ret == null) return null;
    int tZoneOffset1 = cal.get(Calendar.ZONE_OFFSET);
    int tZoneOffset2 = cal.get(Calendar.DST_OFFSET);
    ret.setTime(ret.getTime() + tZoneOffset1 + tZoneOffset2);
    return ret;
  }

  /**
   * Same offset arithmetic as getDateWithCalendar, applied to getTimestamp; the nanos field is
   * left as it was.
   */
  final Timestamp getTimestampWithCalendar(ValueAccessor das, Calendar cal)
  throws SQLException {
    Timestamp ret = getTimestamp(das);
    if (ret == null) return null;
    int tZoneOffset1 = cal.get(Calendar.ZONE_OFFSET);
    int tZoneOffset2 = cal.get(Calendar.DST_OFFSET);
    ret.setTime(ret.getTime() + tZoneOffset1 + tZoneOffset2);
    return ret;
  }

  void setBlob(StatementContext sc, ValueAccessor das, java.sql.Blob x)
    throws SQLException {
    throw Util.makeException(
        -22006);
  }

  void setClob(StatementContext sc, ValueAccessor das, java.sql.Clob x)
    throws SQLException {
    throw Util.makeException(
        -22006);
  }

  void setDataOffsets(int offs, int offs_out) {
    dataOffset = offs;
    dataOutOffset = offs_out;
  }

  /**
   * Text shorter than 10 characters is left-padded with '0'; for example, a 9-character
   * "YYY-MM-DD" gets one leading zero. Longer text is returned unchanged.
   */
  static String padDate(String aStr) {
    // We should have pattern "YYYY-MM-DD".

    // This can be fixed just by left padding
    if (aStr.length() < 10)
      return Util.repeat('0',
          10 - aStr.length()) + aStr;
    return aStr;
  }

  /**
   * For example, text whose last '.' is at index 18 gets one leading '0', so the '.' moves to
   * index 19.
   */
  static String padTimestamp(String aStr) {
    // We should have pattern "YYYY-MM-DD hh:mm:ss[.f...]"

    // Left pad so that the fraction separator lands at position 19
    int frac = aStr.lastIndexOf('.');
    if (frac < 19)
      return Util.repeat('0',
                 19 - frac) + aStr;

    return aStr;
  }

  /**
   * Always throws. The detail holds the type name, at most 20 characters of the offending text and
   * the target class.
   */
  private void throwConversionError(String data) 
    throws SQLException {
    
    throw Util.makeDetailedException(-22093,
        getTypeName(),
        Util.truncate(data,20),
        "java.math.BigDecimal");
  }

  /**
   * Nulls are looked up at dataOutOffset, not dataOffset.
   */
  final boolean isNullValue(ValueAccessor das) {
    return das.isNull(this,dataOutOffset);
  }

  /** Writes the column description into the buffer and returns the next
      free position. */
  int writeTo(IntMap buf, int pos) {
    buf.setInt(pos++,147464);
    buf.setInt(pos++,tableId);
    buf.setInt(pos++,columnNumber);
    if(domainId != 0){
      buf.setInt(pos++,69642);
      buf.setInt(pos++,domainId);
    }
    return pos;
  }

  /**
   * Offsets of consecutive ints are recorded, so the end of one name is the start of the next. The
   * return value is pos+4 when domainId is zero and pos+5 otherwise, and typeOffset is set only in
   * the second case.
   */
  int readFrom(IntMap buf, int pos) {
    domainOffset = pos;
    tableOffset = pos + 1;
    schemaOffset = pos + 2;
    int len = pos+3;
    if(domainId != 0){
      typeOffset = len +1;
      len++;
    }
    buffer = buf;
    return len+1;
  }
  
  /**
   * Cached after the first call. The read position is set to one past the index stored at int 2,
   * using the recorded start, and end-start bytes are read; this moves the buffer's shared read
   * position.
   */
  final String getDomainName() {
    if (domainName == null) {
      int len = buffer.getInt(domainOffset);
      int end = buffer.getInt(domainOffset + 1);
      
      int index = buffer.getInt(2);
      
      // Set the read position
      buffer.setIntPos(index+1, len);
      
      domainName = 
         buffer.readStrLatin1orNcharBytes(end-len);
    }

    return domainName;
  }

  /**
   * Same lookup as getDomainName, using the pair at tableOffset.
   */
  final String getTableName() {
    if (tableName == null) {
      int len = buffer.getInt(tableOffset);
      int end = buffer.getInt(tableOffset + 1);
      
      int index = buffer.getInt(2);
      
      // Set the read position
      buffer.setIntPos(index+1, len);
      
      tableName = 
         buffer.readStrLatin1orNcharBytes(end-len);
    }

    return tableName;
  }

  /**
   * Same lookup as getDomainName, using the pair at schemaOffset.
   */
  final String getSchemaName() {
    if (schemaName == null) {
      int len = buffer.getInt(schemaOffset);
      int end = buffer.getInt(schemaOffset + 1);

      int index = buffer.getInt(2);

      // Set the read position
      buffer.setIntPos(index+1, len);

      schemaName = 
         buffer.readStrLatin1orNcharBytes(end-len);
    }

    return schemaName;
  }

  /**
   * With a domain, the name is read from the pair at typeOffset; without one, the built-in type
   * name is cached instead.
   */
  String getDeclaredTypeName()
    throws SQLException {
    if (declaredTypeName == null) {
      if(domainId != 0){
        int len = buffer.getInt(typeOffset);
        int end = buffer.getInt(typeOffset + 1);

        int index = buffer.getInt(2);

        // Set the read position
        buffer.setIntPos(index+1, len);
        
        declaredTypeName = 
          buffer.readStrLatin1orNcharBytes(end-len);
      } else {
        declaredTypeName = getTypeName();
      }
    }

    return declaredTypeName;
  }

}
