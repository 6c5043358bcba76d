package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Base class for Column implementations. Contains the information that is common
 * for different Column implementations. Those column methods that are not applicable
 * on a column are implemented here by throwing a -22006 (like unsupported operation).
 */
abstract class ColumnBase implements Cloneable {
  private IntMap    buffer;                     // buffer which contains unparsed descriptor data
  private int       bufferPos;                  // position in buffer where the raw name data starts
  private int       rowOffset;                  // offset of the row where the data is located
  private int       nameLength;                 // length of the name
  private String    name = null;                // Column/parameter name

  private int       tableId;                    // OCT of the table that the column is part of
  private int       columnNumber;               // Ordinal number of the column (within the table)
  private int       domainId;                   // OCT of the domain used by the column
  protected int     typeCode;                   // Type code
  private int       flags;                      // Other flags
  protected int     variableIndex = -1;         // Index among variable length fields
  protected int     dataOffset = 0;             // Byte offset where we will place data in row buffer. Set by setLocation.
  private boolean   nullable;                   // Flag whether this column/parameter is nullable
  protected int     ordinal;                    // The one-based column index in the SqlaResultTupleDescriptor. User-defined for parameters.
  protected RowWriter warnings = null;          // Receiver of conversion warnings
  private boolean   isParameter = false;        // True if this is a parameter, false if it's a column
  protected IntMap  rowBuffer;                  // Reference to row buffer (used when looking up table and domain names)
  private int       tableNameOffset;            // Offset of table name in 'rowBuffer'
  private int       schemaNameOffset;           // Offset of schema name in 'rowBuffer'
  private int       catalogNameOffset;          // Offset of catalog name in 'rowBuffer'
  private int       typeNameOffset;             // Offset of type name in 'rowBuffer' (only for domain names)
  private String    tableNameCache = null;      // Cache of table name (can be shared among columns)
  private String    schemaNameCache = null;     // Cache of schema name (can be shared among columns)
  private String    catalogNameCache = null;    // Cache of catalog name (can be shared among columns)
  protected String  typeNameCache = null;       // Cache of type name (only for domain names, built-in types are stored in each instance)
  protected boolean relocatable = false;        // Set to true in constructor by derived classes of they support relocation of the data

  /**
   * Values set up here rather than read from a descriptor. The name is already present, so
   * getName() never reads from a buffer.
   */
  ColumnBase() {
    tableId      = 0;
    columnNumber = 0;
    domainId     = 0;
    flags        = 0;
    name         = "";
    nullable     = true;
    ordinal      = 0;
  }

  /** Create a column base instance
   * @param buffer raw buffer containing the unparsed name to be constructed lazily
   * @param bufferPos position in buffer where name starts
   * @param offset position of data in buffer
   * @param fieldCount the number of fields in the column descriptor
   * @param nullable true if value is nullable
   * @param ordinal one-based index of this column**/
  ColumnBase(IntMap buffer, int bufferPos, int offset,
             int fieldCount, boolean nullable, int ordinal) {
    this.buffer  = buffer;
    this.bufferPos = bufferPos;
    // The sign of the type code is discarded, so negative and positive codes map to the same type.
    typeCode = Math.abs(buffer.getInt(offset + 1));
    // Fields beyond fieldCount are absent from the descriptor and keep their default of 0. Field k
    // is read at offset + 1 + k.
    if (fieldCount >= 6) tableId      = buffer.getInt(offset + 1 + 5);
    if (fieldCount >= 7) columnNumber = buffer.getInt(offset + 1 + 6);
    if (fieldCount >= 8) domainId     = buffer.getInt(offset + 1 + 7);
    if (fieldCount >= 9) {
      flags = buffer.getInt(offset + 1 + 8);
      // Without hex flags the server sends the flags as a decimal number. Each of the lowest three
      // decimal digits is moved into its own nibble. For example, 321 becomes 0x321, so the 0xf0
      // nibble is 2 and the 0xf00 nibble is 3. The thousands value is shifted without a modulo.
      if(!buffer.hasHexFlags()) {
        // Decimal digits are packed into one nibble each
        flags =
          flags % 10 |
          (flags / 10 % 10) << 4 |
          (flags / 10 / 10 % 10) << 8 |
          (flags / 10 / 10 / 10) << 12;
      }
    }
    if (fieldCount >= 4) rowOffset = buffer.getInt(offset + 1 + 3);
    if (fieldCount >= 5) nameLength = buffer.getInt(offset + 1 + 4);

    this.nullable = nullable;
    this.ordinal  = ordinal;

    // These checks run only when assertions are enabled.
    assert nameLength >= 0;
    assert ordinal    >= 0;
  }

  /**
   * 'size' becomes the byte offset of this value within variable field 'variableIndex'.
   */
  void setLocation(int variableIndex, int size) {
    this.variableIndex = variableIndex;
    this.dataOffset    = size;
  }


  /** Return size of column data. */
  int getSize() {
    return getDataSize();
  }
  int getLength() {return getDataSize();}
  int getSizeFor(ColumnValue vals) {
    return getDataSize();
  }

  /** Return the column/parameter name, reading it lazily from the descriptor buffer. */
  final String getName() {
    assert name != null || buffer != null;
    // The name is null only after the buffer constructor. The first call reads it, and the buffer
    // reference is then dropped, so the read happens once. The read moves the shared buffer's
    // position.
    if (name == null) {
      buffer.setIntPos(bufferPos, rowOffset);
      name = buffer.readStrLatin1orNcharChars(nameLength);
      buffer = null;
    }
    assert name != null;
    return name;
  }

  void setWarnings(RowWriter warnings) {
    this.warnings = warnings;
  }

  public String toString() {
    String type;
    try {
      type = typeName();
    } catch (Exception e) {
      type = getClass().getName();
    }
    // Reads the field directly rather than calling getName(), so printing never triggers the lazy
    // read. The name appears as empty until getName() has run.
    return "Column" + (name != null ? " " + name : "") +
           "\nType name=" + type + (nullable ? " " : " NOT ") + "NULL" +
           "\nTable id=" + tableId +
           "\nColumn number=" + columnNumber +
           "\nDomain id=" + domainId +
           "\nUnnamed=" + flags +
           "\nVariable index=" + variableIndex +
           "\nData offset=" + dataOffset +
           "\nData size=" + getDataSize();
  }

  /** Retrieve actual size of the column data. */
  protected abstract int getDataSize();


  abstract int getPrecision() throws SQLException;
  abstract int getScale() throws SQLException;


  /** Get the type name for this column.
   * This is a non-caching method to be overriden in subclasses.
   * @return The type name for this column */
  abstract String readTypeName() throws SQLException;

  /** Returns the column value as an object.
   * @param thisSession The session context which is currently used
   * @param buffer Buffer containing the current row
   * @return The column value, null will be returned if the value is SQL NULL. */
  abstract Object getValue(SessionContext thisSession, ColumnValue buffer) throws SQLException;

  /** Returns the name of the class that the getValue() method will use to represent the column
   * value.
   * @return the name of the class that the getValue() method will use to represent the column value.
   * @see #getValue */
  abstract String getClassName() throws SQLException;

  /** Check to see if this column can contain SQL null values.
   *
   * @return true if the column is nullable. */
  final boolean isNullable() {
    return nullable;
  }

  /** Check to see if this column is definitely not writable.
   *
   * @return true if the column is not writable. */
  final boolean isReadOnly() {
    // Derived from the flags through isWritable().
    return !isWritable();
  }

  /** Check to see if this column is case sensitive.
   *
   * @return true. */
  static boolean isCaseSensitive() {
    return true;
  }

  /** Check if values of this column type have fixed length.
   * @return false for Column classes. */
  boolean isFixedLength() {
    return false;
  }

  /** Check if this column type can be searched efficiently by internal indexes.
   * @return true for Column classes. */
  boolean isSearchable() {
    return true;
  }

  /** Check to see if this column is definitely writable.
   * @return <code>true</code> unless a TIMESTAMP GENERATED AS ROW ALWAYS or ROW CLIENT HOST is on a view.*/
  final boolean isWritable() {
    // Tests the 0xf0 nibble of the flags: 2 or 3 means not writable, and any other value means
    // writable. For example, flags 0x321 has nibble 2, so the column is read-only.
    return ((flags & 0xf0) != 0x20 &&  // Not TIMESTAMP GENERATED AS ROW ALWAYS on a view
            (flags & 0xf0) != 0x30);   // Not ROW CLIENT HOST on a view
  }

  /** Returns true if the value of the object is a blob
   * type value. */
  final boolean isBlobType() {
    return (flags & 0xf00) == 0x300;
  }

  /** Returns true if the value of the column can not be found
   * in the SYSTEM_ view on which the object is defined on.
   * Always false for parameters. */
  final boolean isGenerated() {
    // Parameters never report generated, since the flag cannot be checked for them.
    return (!isParameter &&       // We cannot check this flag for parameters in functions
            (flags & 0xf0) == 0x30); // ROW CLIENT HOST in view
  }

  /** Check if this column has a simple, built-in type. */
  final boolean isSimpleType() {
    // The 0xf00 nibble classifies the type: 0 or 1 means simple, 2 means text, 3 means blob.
    return ((flags & 0xf00) == 0x100 ||
            (flags & 0xf00) == 0x000);
  }

  /** Check if this column has a text type. */
  final boolean isTextType() {
    return (flags & 0xf00) == 0x200;
  }

  InputStream getUnicodeStream(SessionContext thisSession, ColumnValue buffer) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  /** Returns the value of the column as a BigDecimal, parsed from its string representation.
   * @param buffer A row buffer containing the fetched row
   * @return the value, or null if the string representation is null
   */
  protected BigDecimal getBigDecimal (ColumnValue buffer)
    throws SQLException {

    // SQL NULL returns null. A blank string is reported with the untrimmed text instead of
    // reaching the BigDecimal parser.
    BigDecimal result = null;
    String     s = getString(buffer);

    if (s != null) {
      String trimmed = s.trim();
      if (trimmed.length() == 0) {
        throwNumberFormatError(s);
      }

      try {
        result = new BigDecimal(trimmed);
      } catch (NumberFormatException e) {
        throwNumberFormatError(s);
      }
    }
    return result;
  }

  BigDecimal readBigDecimal (ColumnValue buffer)
    throws SQLException {
    return getBigDecimal(buffer);
  }

  /**
   * A warning is added only when fraction digits are dropped. For example, 1.235 at scale 2 gives
   * 1.24 and 1.225 gives 1.22 under half-even rounding. 'warnings' must have been set through
   * setWarnings before such a value arrives. Increasing the scale adds no warning.
   */
  BigDecimal getBigDecimalScaled(ColumnValue buffer, int scale) throws SQLException {
    BigDecimal bd = getBigDecimal(buffer);
    if (bd != null) {
      if (bd.scale() > scale) {
        warnings.addWarning(SqlErrors.toWarning(SqlErrors.error(-22040)));
      }
      bd = bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
    }
    return bd;
  }

  /** Returns the value as a binary stream.
   * @param thisSession The current session
   * @param buffer A row buffer containing the fetched row
   * @throws SQLException if the conversion is not supported
   */
  InputStream getBinaryStream (SessionContext thisSession, ColumnValue buffer)
          throws SQLException {

    throw describeException(false, SqlErrors.error(-22006));

  }

  boolean getBoolean(ColumnValue buffer) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }


  /**
   * getLong is narrowed and compared with the original, so out-of-range values fail with -22047.
   * For example, 300 casts to 44, which differs, so the call fails.
   */
  final byte getByte(ColumnValue buffer) throws SQLException {
    long value = getLong(buffer);
    byte result = ((byte) value);
    if (value != result) {
      throw describeException(false, SqlErrors.error(-22047));
    }

    return result;
  }

  byte[] getBytes(ColumnValue buffer) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  Date getDate(ColumnValue buffer) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  /**
   * SQL NULL returns 0.0. "1e400" parses to infinity and fails with -22047. "NaN" fails with
   * -22046. These SQLExceptions are not caught by the NumberFormatException handler.
   */
  double getDouble(ColumnValue buffer) throws SQLException {
    String s = getString(buffer);
    double result = 0.;

    if (s != null) {
      try {
        result = Double.parseDouble(s);
        if (Double.isInfinite(result)) throw describeException(false, SqlErrors.error(-22047));
        if (Double.isNaN(result)) throw describeException(false, SqlErrors.error(-22046));
      } catch (NumberFormatException e) {
        throwNumberFormatError(s);
      }
    }

    return result;
  }

  float getFloat(ColumnValue buffer) throws SQLException {
    String s = getString(buffer);
    float result = 0.f;

    if (s != null) {
      try {
        // Values past the float range, such as "1e39", become infinite and fail with -22047.
        result = Float.valueOf(s).floatValue();
        if (Float.isInfinite(result)) throw describeException(false, SqlErrors.error(-22047));
        if (Float.isNaN(result)) throw describeException(false, SqlErrors.error(-22046));
      } catch (NumberFormatException e) {
        throwNumberFormatError(s);
      }
    }

    return result;
  }


  int getInt(ColumnValue columnBuffer) throws SQLException {
    long value = getLong(columnBuffer);
    int result = ((int) value);
    if (value != result) {
      throw describeException(false, SqlErrors.error(-22047));
    }
    return result;
  }

  long getLong(ColumnValue buffer) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }


  final short getShort(ColumnValue buffer) throws SQLException {
    long value = getLong(buffer);
    short result = ((short) value);
    if (value != result) {
      throw describeException(false, SqlErrors.error(-22047));
    }

    return result;
  }

  String getString(ColumnValue columnBuffer) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  int getChars(ColumnValue columnBuffer, char[] chs) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  int getNullOffset() {
    return 0;
  }

  Time getTime(ColumnValue columnBuffer) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  Timestamp getTimestamp(ColumnValue columnBuffer) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  InputStream getAsciiStream(SessionContext thisSession, ColumnValue buffer) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  void setBinaryStream (SessionContext thisSession,
                        ColumnValue columnBuffer,
                        InputStream x,
                        int length) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setBinaryStreamLong (SessionContext thisSession,
                            ColumnValue columnBuffer,
                            InputStream x,
                            long length) throws SQLException {
     throw describeError(SqlErrors.error(-22006));
  }

  void setBinaryStreamNoLength (ColumnValue columnBuffer, InputStream x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setBigDecimal(ColumnValue columnBuffer, BigDecimal x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));

  }

  void setAsciiStream (SessionContext thisSession,
                       ColumnValue columnBuffer,
                       InputStream x,
                       int length) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setAsciiStreamLong (SessionContext thisSession,
                           ColumnValue columnBuffer,
                           InputStream x,
                           long length) throws SQLException {
      throw describeError(SqlErrors.error(-22006));
  }

  void setAsciiStreamNoLength (ColumnValue columnBuffer, InputStream x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }


  void setBoolean(ColumnValue columnBuffer, boolean x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setBytes(SessionContext thisSession,
                ColumnValue columnBuffer,
                byte[] x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setCharacterStream (SessionContext thisSession,
                           ColumnValue columnBuffer,
                           Reader x,
                           int length) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setCharacterStreamLong (SessionContext thisSession,
                               ColumnValue columnBuffer,
                               Reader x,
                               long length) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setCharacterStreamNoLength(ColumnValue columnBuffer, Reader x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setDate(ColumnValue columnBuffer, Date x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setDouble(ColumnValue columnBuffer, double x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setFloat(ColumnValue columnBuffer, float x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setLong(ColumnValue columnBuffer, long x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  /**
   * Columns declared NOT NULL reject null with -22029.
   */
  final void setNull(ColumnValue columnBuffer) throws SQLException {
    if (nullable) {
      columnBuffer.setNull(this);
    } else {
      throw describeError(SqlErrors.error(-22029));
    }
  }

  final void setNullWithType(ColumnValue columnBuffer, int jdbcType) throws SQLException {
    // ignore the hint...
    setNull(columnBuffer);
  }

  void setObject (SessionContext thisSession,
                  ColumnValue columnBuffer,
                  Object x)  throws SQLException {

    // Byte, Short and Integer are widened and routed through setLong. java.sql.Date, Time and
    // Timestamp are siblings, so their order here does not matter. Any unlisted type fails with
    // -22006.
    if (x == null) {
      setNull(columnBuffer);
    } else if (x instanceof String) {
      setStringFor(thisSession, columnBuffer, (String)x);
    } else if (x instanceof BigDecimal) {
      setBigDecimal(columnBuffer,(BigDecimal)x);
    } else if (x instanceof Boolean) {
      setBoolean(columnBuffer, ((Boolean)x).booleanValue());
    } else if (x instanceof Byte) {
      setLong(columnBuffer,((Byte)x).intValue());
    } else if (x instanceof Short) {
      setLong(columnBuffer,((Short)x).intValue());
    } else if (x instanceof Integer) {
      setLong(columnBuffer,((Integer)x).intValue());
    } else if (x instanceof Long) {
      setLong(columnBuffer,((Long)x).longValue());
    } else if (x instanceof Float) {
      setFloat(columnBuffer,((Float)x).floatValue());
    } else if (x instanceof Double) {
      setDouble(columnBuffer,((Double)x).doubleValue());
    } else if (x instanceof byte[]) {
      setBytes(thisSession, columnBuffer, (byte[])x);
    } else if (x instanceof Date) {
      setDate(columnBuffer, (Date)x);
    } else if (x instanceof Time) {
      setTime(columnBuffer, (Time)x);
    } else if (x instanceof Timestamp) {
      setTimestamp (thisSession, columnBuffer, (Timestamp)x);
    } else if (x instanceof Clob) {
      setClob(thisSession, columnBuffer, (Clob)x);
    } else if (x instanceof Blob) {
      setBlob(thisSession, columnBuffer, (Blob)x);
    } else {
      // throw a -22006
      throw describeError(SqlErrors.error(-22006));
    }
  }

  void setStringFor(SessionContext thisSession,
                    ColumnValue columnBuffer,
                    String x)
    throws SQLException {

    throw describeError(SqlErrors.error(-22006));
  }

  void setString(ColumnValue columnBuffer, String x) throws SQLException {
    // No session is available on this path, so null is passed.
    setStringFor(null, columnBuffer, x);
  }

  void setTime(ColumnValue columnBuffer, Time x) throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setTimestamp (SessionContext thisSession,
                     ColumnValue columnBuffer,
                     Timestamp x) throws SQLException {

    throw describeError(SqlErrors.error(-22006));
  }

  void setUnicodeStream (SessionContext thisSession,
                         ColumnValue columnBuffer,
                         InputStream x,
                         int length)  throws SQLException {

    throw describeError(SqlErrors.error(-22006));
  }

  void setUnicodeStreamLong (SessionContext thisSession,
                             ColumnValue columnBuffer,
                             InputStream x,
                             long length)  throws SQLException {

    throw describeError(SqlErrors.error(-22006));
  }

  final Array getArray() throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  AbstractBlob getLob(SessionContext thisSession,
                      ColumnValue columnBuffer) throws SQLException {

    throw describeException(false, SqlErrors.error(-22006));
  }

  Reader getCharacterStream (SessionContext thisSession, ColumnValue columnBuffer) throws SQLException {

    throw describeException(false, SqlErrors.error(-22006));
  }

  ClobBase getLobValue (SessionContext thisSession, ColumnValue columnBuffer) throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  /**
   * Returns the date value adjusted by the zone and daylight saving offsets of the given calendar.
   */
  final Date getDateWithCalendar (ColumnValue columnBuffer, Calendar cal) throws SQLException {
    // The zone and DST offsets are those of the calendar's own set time, not of the fetched value.
    // The fetched object is shifted in place; for example, +1h zone and +1h DST add 7200000 ms.
    Date date = getDate(columnBuffer);
    if (date == null) {
      return null;
    }
    // Set the calendar to the appropriate date
    // First, determine time zone offset for the specified date
    int offset = cal.get(Calendar.ZONE_OFFSET);
    // Plus dst offset
    offset += cal.get(Calendar.DST_OFFSET);

    // Now adjust the value of date to what the calendar expects.
    date.setTime(date.getTime() + offset);

    return date;
  }

  Object getObjectWithMap(SessionContext thisSession, ColumnValue columnBuffer, Map map) throws SQLException {
    return getValue(thisSession, columnBuffer);
  }

  final Ref getRef() throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  final Time getTimeWithCalendar (ColumnValue columnBuffer, Calendar cal) throws SQLException {
    // Same shift as getDateWithCalendar, applied to the fetched Time object in place.
    Time time = getTime(columnBuffer);
    if (time == null) {
      return null;
    }
    // Set the calendar to the appropriate date
    // First, determine time zone offset for the specified date
    int offset = cal.get(Calendar.ZONE_OFFSET);

    // Plus dst offset
    offset += cal.get(Calendar.DST_OFFSET);

    // Now adjust the value of date to what the calendar expects.
    time.setTime(time.getTime() + offset);

    return time;
  }

  final Timestamp getTimestampWithCalendar (ColumnValue columnBuffer, Calendar cal) throws SQLException {
    // Same shift as getDateWithCalendar, applied to the fetched Timestamp object in place.
    Timestamp timestamp = getTimestamp(columnBuffer);
    if (timestamp == null) {
      return null;
    }

    // Set the calendar to the appropriate date
    // First, determine time zone offset for the specified date
    int offset = cal.get(Calendar.ZONE_OFFSET);

    // Plus dst offset
    offset += cal.get(Calendar.DST_OFFSET);

    // Now adjust the value of date to what the calendar expects.
    timestamp.setTime(timestamp.getTime() + offset);
    return timestamp;
  }

  final void setRefUnsupported () throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  void setBlob(SessionContext session,
                               ColumnValue       columnBuffer,
                               Blob              value)
    throws SQLException {
      throw describeError(SqlErrors.error(-22006));
  }

  void setClob(SessionContext session,
                               ColumnValue       columnBuffer,
                               Clob              value)
    throws SQLException {
      throw describeError(SqlErrors.error(-22006));
  }

  final void setArrayUnsupported() throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  final void setRowIdUnsupported() throws SQLException {
    throw describeError(SqlErrors.error(-22006));
  }

  /** Called from getBigDecimal(), getDouble() and getFloat() if the string extracted from the DBMS
   * could not be parsed. */
  private void throwNumberFormatError(String s) throws SQLException {
    // The value is truncated to 20 characters in the message.
    throw describeError(SqlErrors.errorWithArgs(-22093, typeName(), SqlErrors.truncate(s, 20), "java.math.BigDecimal"));
  }

  final boolean isNullValue(ColumnValue vals) throws SQLException {
    return vals.checkNull(this, getAbsoluteOffset(vals));
  }

  /** Writes the column descriptor to the 'buffer'. */
  void writeDescriptor(IntMap buffer) {
    // Nothing is written when the table is unknown (tableId 0). Otherwise the capacity is doubled
    // once when fewer than 116 free units remain, before the table ints and the optional domain
    // ints are written.
    if (tableId != 0) {
      // Resize if needed
      if (buffer.freeSpace() < 116) {
        buffer.resize(buffer.capacity() << 1);
      }

      buffer.putInt(147464);
      buffer.putInt(tableId);
      buffer.putInt(columnNumber);

      if (domainId != 0) {
        buffer.putInt(69642);
        buffer.putInt(domainId);
      }

      // Mark the last written item
      buffer.markLast(buffer.count()-1);
    }
  }

  /**
   * Reserve space for all the extra fields we need
   */
  int assignOffsets(IntMap buffer, int index) {
    // Reserves consecutive slots for the table, schema and catalog names, skips one slot, and adds
    // a type name slot only for domains. For example, index 10 with a domain gives 10, 11, 12,
    // type 14, and returns 15; without a domain it returns 14. With tableId 0 the index is
    // unchanged and rowBuffer stays unset.
    if (tableId != 0) {
      tableNameOffset    = index;
      index++;
      schemaNameOffset   = index;
      index++;
      catalogNameOffset  = index;
      index++;
      // One slot is skipped here
      index++;
      if (domainId != 0) {
        typeNameOffset   = index;
        index++;
      }

      rowBuffer = buffer;
    }

    return index;
  }

  final String tableName() throws SQLException {
    String  result;

    if (tableId == 0) {
      // Result not available for this column/parameter
      result = "";
    } else {
      if (tableNameCache == null) {
        int length = this.rowBuffer.getInt(this.tableNameOffset + 1);
        // A length of -1 means the name did not fit. The empty string is cached, so the row is
        // never read for it again.
        if (length == -1) {
          // Name is too large to fit in the buffer
          tableNameCache = "";
        } else {
          // Name is found in row
          int indexLocation = -1;
          // Scans backwards from this name's slot, stopping at slot 4, for the first non-negative
          // int. That int is where the name starts. If none is found, reading starts at 0. The
          // length slot holds an end position, so start 12 and end 20 read 8 bytes.
          for (int i = this.tableNameOffset ; i >= 4 && indexLocation < 0 ; i--) {
            indexLocation = this.rowBuffer.getInt(i);
          }

          // Find out where we need to look to find this data
          int tableNameIndex = indexLocation;
          if (tableNameIndex < 0) tableNameIndex = 0;

          int rowIndex = this.rowBuffer.getInt(1 + 1);
          this.rowBuffer.setIntPos(rowIndex + 1, tableNameIndex);

          tableNameCache = this.rowBuffer.readStrLatin1orNcharBytes(length - tableNameIndex);
        }
      }
      result = tableNameCache;
    }
    return result;
  }

  final String schemaName() throws SQLException {
    String  result;

    if (tableId == 0) {
      // Result not available for this column/parameter
      result = "";
    } else {
      if (schemaNameCache == null) {
        int length = this.rowBuffer.getInt(this.schemaNameOffset + 1);
        if (length == -1) {
          // Name is too large to fit in the buffer
          schemaNameCache = "";
        } else {
          // Name is found in row
          int indexLocation = -1;
          for (int i = this.schemaNameOffset ; i >= 4 && indexLocation < 0 ; i--) {
            indexLocation = this.rowBuffer.getInt(i);
          }

          // Find out where we need to look to find this data
          int schemaNameIndex = indexLocation;
          if (schemaNameIndex < 0) schemaNameIndex = 0;

          int rowIndex = this.rowBuffer.getInt(1 + 1);
          this.rowBuffer.setIntPos(rowIndex + 1, schemaNameIndex);

          schemaNameCache = this.rowBuffer.readStrLatin1orNcharBytes(length - schemaNameIndex);
        }
      }
      result = schemaNameCache;
    }
    return result;
  }


  final String catalogName() throws SQLException {
    String  result;

    if (tableId == 0) {
      // Result not available for this column/parameter
      result = "";
    } else {
      if (catalogNameCache == null) {
        int length = this.rowBuffer.getInt(this.catalogNameOffset + 1);
        if (length == -1) {
          // Name is too large to fit in the buffer
          catalogNameCache = "";
        } else {
          // Name is found in row
          int indexLocation = -1;
          for (int i = this.catalogNameOffset ; i >= 4 && indexLocation < 0 ; i--) {
            indexLocation = this.rowBuffer.getInt(i);
          }

          // Find out where we need to look to find this data
          int catalogNameIndex = indexLocation;
          if (catalogNameIndex < 0) catalogNameIndex = 0;

          int rowIndex = this.rowBuffer.getInt(1 + 1);
          this.rowBuffer.setIntPos(rowIndex + 1, catalogNameIndex);

          catalogNameCache = this.rowBuffer.readStrLatin1orNcharBytes(length - catalogNameIndex);
        }
      }
      result = catalogNameCache;
    }
    return result;
  }


  final String typeName() throws SQLException {
    String  result;

    // Both domain names and built-in names are cached after the first call. Only domains read from
    // rowBuffer, which requires assignOffsets to have run first.
    if (typeNameCache == null) {
      if (this.domainId != 0) {
        // This is a domain-based column and it has a name
        int length = this.rowBuffer.getInt(this.typeNameOffset + 1);
        if (length == -1) {
          // Name is too large to fit in the buffer
          typeNameCache = "";
        } else {
          // Name is found in row
          int indexLocation = -1;
          for (int i = this.typeNameOffset ; i >= 4 && indexLocation < 0 ; i--) {
            indexLocation = this.rowBuffer.getInt(i);
          }

          // Find out where we need to look to find this data
          int typeNameIndex = indexLocation;
          if (typeNameIndex < 0) typeNameIndex = 0;

          int rowIndex = this.rowBuffer.getInt(1 + 1);
          this.rowBuffer.setIntPos(rowIndex + 1, typeNameIndex);

          typeNameCache = this.rowBuffer.readStrLatin1orNcharBytes(length - typeNameIndex);
        }
      } else {
        // This is a column of built-in type or a parameter. Ask type name
        // directly from the type object
        typeNameCache = readTypeName();
      }
    }

    result = typeNameCache;
    return result;
  }

  final URL getUrl() throws SQLException {
    throw describeException(false, SqlErrors.error(-22006));
  }

  /**
   * Returns rather than throws, so callers write 'throw describe...'. It prefixes the message with
   * direction, kind and ordinal, and keeps the error position and length for the driver's own
   * exception type. It calls readTypeName(), which is not cached, and any exception from it
   * replaces the original one.
   */
  protected final SQLException describeException(boolean isSet, SQLException ex) throws SQLException {
    if (ex instanceof com.selnerio.jdbc.SQLException) {
      com.selnerio.jdbc.SQLException mdbsEx = (com.selnerio.jdbc.SQLException) ex;
      return new com.selnerio.jdbc.SQLException("When " + (isSet ? "setting" : "getting") + " " +
                               (isParameter ? "parameter" : "column") + " " +
                               ordinal + " of type " + readTypeName() + ": " + ex.getMessage(),
                              ex.getSQLState(), ex.getErrorCode(),
                              mdbsEx.getErrorPosition(),
                              mdbsEx.getErrorLength());
    } else {
      return new SQLException("When " + (isSet ? "setting" : "getting") + " " +
                               (isParameter ? "parameter" : "column") + " " +
                               ordinal + " of type " + readTypeName() + ": " + ex.getMessage(),
                              ex.getSQLState(), ex.getErrorCode());
    }
  }


  /**
   * Used by the setters, so messages read "When setting".
   */
  protected final SQLException describeError(SQLException ex) throws SQLException {
    return describeException(true, ex);
  }

  final void markAsParameter() {
    isParameter = true;
  }

  final boolean isColumn() {
    return !isParameter;
  }

  /**
   * variableIndex stays -1 until setLocation is called. The result is dataOffset plus the start of
   * that variable field in the row.
   */
  final int getAbsoluteOffset(ColumnValue vals) {
    return dataOffset + vals.getRowValue(variableIndex);
  }


  /**
   * Object.clone is shallow, so the copy shares rowBuffer, the descriptor buffer and any cached
   * names.
   */
  public final ColumnBase copy() {
    try {
      return (ColumnBase) this.clone();
    } catch (CloneNotSupportedException e) {
      // Can't really happen
      throw new Error("Exception "+ e.getClass().getName() + " was unexpectedlyt caught");
    }
  }

  /**
   * When a value's size changes, the bytes after this value are shifted so they start right after
   * the new size, and the start of every later variable field is moved by the difference. For
   * example, old size 8 and new size 12 move each later field by +4. Nothing happens unless the
   * subclass set 'relocatable' and the value has a row buffer.
   */
  final void updateRowOffset(ColumnValue vals, int newSize) {
    if (vals.hasRowBuffer() && this.relocatable) {
      int oldSize = getSizeFor(vals);
      if (newSize != oldSize) {
        int keepLength = getAbsoluteOffset(vals)+oldSize;
        // The row int at index 1 is a byte count, so it is divided by 4 to get ints; the int at
        // that index gives the row size used to compute how many bytes follow this value.
        int rowLength = vals.getRowInt(1) / 4; // in 'ints'
        int rowSize = vals.getRowInt(rowLength);
        vals.moveBytes(getAbsoluteOffset(vals)+newSize, getAbsoluteOffset(vals)+oldSize, rowSize - keepLength);
        for (int j=variableIndex+1; j<rowLength; j++) {
          vals.setRowInt(1+j, vals.getRowInt(1+j) + newSize - oldSize);
        }
      }
    }
  }

}
