/*
 * Describes one result column or parameter and converts its value between JDBC types and the
 * driver's row codec. Subclasses supply the data length, type information and readValue, plus
 * whichever getters and setters their type supports. The base versions of most accessors throw
 * error -22006, wrapped with the column index and type name. The narrow integer getters and
 * setters all go through getLong and setLong, and the Calendar variants shift the millisecond
 * value by the calendar's zone and DST offsets. Column, table, schema, catalog and domain names
 * are read lazily from IntMap buffers and cached, and readFrom must have run before the
 * table-level name getters are used on a column with a nonzero table id.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Base for all column meta classes
 */

abstract class ColumnMetaData
{
    /**
     * Cached name: null until getColumnName decodes it, or "" for the dummy column.
     */
    private String columnName = null;

    /**
     * Raw column metadata, held only until the name is decoded; it is then set to null so it can
     * be released.
     */
    private IntMap buffer;

    /**
     * Name length and start come from ints 4 and 3 after the length field of the column data, and
     * both stay 0 when the data is too short to hold them.
     */
    private int nameLength;
    private int bufferOffset;   // If buffer is set, the current offset
    private int nameStart;      // Name start offset in buffer

    private int tableId;            // Id of table
	private int columnNumber;       // ColumnMetaData number within that table
	private int domainId;           // Domain id
	private int flags;              // ColumnMetaData properties flags

    protected int dataOffset;       // offset to first data byte, within container
    /**
     * Output offset used by wasNull and getAbsoluteOffset; only setOffsets assigns it, so it stays
     * 0 until that is called.
     */
    protected int dataOutOffset;

    private boolean nullable;

    protected int columnIndex;     // Index of this column in row

    /**
     * Receives the scale-truncation warning from getScaledBigDecimal; it is null until setParent
     * is called.
     */
    protected WasNullSetter warnings = null; // Possible warnings attached to this column (decimal truncation)

    private boolean loaded = false;

    /**
     * Set by readFrom only when tableId is nonzero, and read by the table, schema, catalog and
     * domain name getters.
     */
    protected IntMap tableBuffer;   // Table name etc. buffer, if not stored individually

    // Str offsets in tableBuffer, when stored there
    private int tableNamePos;
    /**
     * Each position is the slot of a name's start, and the int right after it holds that name's
     * end, or -1 when the name is empty; see getTableName.
     */
    private int schemaNamePos;
    private int catalogNamePos;
    /**
     * Only assigned when domainId is nonzero; otherwise getDomainName falls back to the type name.
     */
    private int domainNamePos;

    // Name strings, when parsed
	private String tableName = null;    // Table name this column is from
	private String schemaName = null;   // Schema name this column is from
	private String catalogName = null;  // Catalog name this column is from
	/**
	 * Protected so subclasses can fill it; getDomainName returns any non-null value here without
	 * touching the buffer.
	 */
	protected String domainName = null;

    // Constructor for real columns
    ColumnMetaData(IntMap buffer, // Buffer for mim_column data
                   int bufferOffset,  // Row index
                   int offset,  // Offset of this column's data in above buffer
                   int noInts, // Ints in this column's data section (could vary)
                   int dataOffset, // Offset to field data in fetch/insert buffer
                   boolean nullable,
                   int columnIndex) // Index of column in row
    {
        // Fields are read by position: offset points at the packet length int, so field k sits at
        // offset + 1 + k. Fields beyond noInts are not read and keep their default 0. For example,
        // noInts 5 yields a name but tableId 0, which makes the table, schema and catalog getters
        // return empty strings.
        this.buffer = buffer;
        this.bufferOffset = bufferOffset;
        if (noInts >= 6)
            tableId = buffer.getInt(offset + 1 + 5);   // First field is (packet) length, skip it with +1

        if (noInts >= 7)
            columnNumber = buffer.getInt(offset + 1 + 6);

        if (noInts >= 8)
            domainId = buffer.getInt(offset + 1 + 7);

		if (noInts >= 9)
            flags = buffer.getInt(offset + 1 + 8);

        if (noInts >= 4)
            nameStart = buffer.getInt(offset + 1 + 3);
        if (noInts >= 5)
            nameLength = buffer.getInt(offset + 1 + 4);

        this.dataOffset = dataOffset;

        this.nullable = nullable;
        this.columnIndex = columnIndex;

        assert nameLength >= 0;
        assert columnIndex >= 0;
    }

    // Name read on demand
    final String getColumnName()
    {
        // Either the name is already cached or the buffer is still held; the dummy constructor
        // sets the name to "" so it never needs a buffer.
        assert columnName != null || buffer != null;
        if (columnName == null) // Read name on demand if not done before
        {
            // Positions the buffer using the stored row offset and name start before reading
            // nameLength characters. Clearing the buffer afterwards means every later call relies
            // on the cache alone.
            buffer.setIntPos(bufferOffset, nameStart);
            columnName = buffer.readStrLatin1orNcharChars(nameLength);
            buffer = null; // Buffer no longer needed
        }

        assert columnName != null;
        return columnName;
    }

    // Constructor for the dummy output column approximation
    ColumnMetaData(int dataOffset)
    {
        // No metadata buffer is involved: every id and the flags are 0, so the column reports no
        // table, no LOB and fixed width, and it accepts null.
        this.dataOffset = dataOffset;

        tableId = 0;
	    columnNumber = 0;
	    domainId = 0;
	    flags = 0;

        columnName = "";

        nullable = true;

        columnIndex = 0;
    }

    /**
     * Must be called before getScaledBigDecimal can report a truncation warning.
     */
    void setParent(WasNullSetter rs)
    {
        warnings = rs;
    }

    @Override
    public String toString()
    {
        String typeName;

        try
        {
            // getTypeName may throw, so it is guarded to keep toString from failing. The name is
            // printed from the cache, which is null until getColumnName has run.
            typeName = getTypeName();
        }
        catch (Exception e)
        {
            typeName = "ERROR!";
        }

        return "Column " + columnName +
			   "\nType name:     " + typeName +
			   (nullable ? " "  :  " NOT ") + "NULL" +
			   "\nTable id:      " + tableId +
			   "\nColumn number: " + columnNumber +
			   "\nDomain id:     " + domainId +
			   "\nUnnamed:       " + flags +
			   "\nData offset:   " + dataOffset +
               "\nData out offset:   " + dataOutOffset +
			   "\nData length:   " + getDataLength();
    }

    // Length of data fields in bytes (might not make sense with strings)
    abstract int getDataLength();

    //-----Methods needed to determine column type -------------------------------------------
    
    abstract int getDisplaySize() throws java.sql.SQLException;

    abstract int getJdbcType() throws java.sql.SQLException;

    abstract String getTypeName() throws java.sql.SQLException;
    
    //---------------------------------------------------------------------------------------

    // Read value of this column from byte buffer
    abstract Object readValue(StatementContext statement, ColumnValueCodec codec) throws java.sql.SQLException;

    abstract String getJavaClassName() throws java.sql.SQLException;

    final boolean isNullable()
    {
        return nullable;
    }

    boolean isAutoIncrement()
    {
        return false;
    }

    boolean isSearchable()
    {
        // Return false if types that do not support LIKE is implemented
        return true;
    }

    final boolean isNotLob()
    {
        // Tests the tens digit of flags: 2 and 3 are LOBs. Flags 0, as on dummy columns, is not a
        // LOB.
        if (((flags /10) % 10) == 2 || ((flags /10) % 10) == 3)
            return false;
        else
            return true;
    }
    
    final boolean isLob()
    {
        // Exact inverse of isNotLob, using the same tens-digit test.
        if (((flags /10) % 10) == 2 || ((flags /10) % 10) == 3)
            return true;
        else
            return false;
    }
    
    final boolean isBlob()
    {
        // Only 3 counts as BLOB, e.g. flags 230 gives 230/10 % 10 = 3.
        if (((flags /10) % 10) == 3)
            return true;
        else
            return false;
    }

    final boolean isFixedWidth()
    {
        // The hundreds digit of flags encodes width: 0 or 1 is fixed width, 2 is Unicode and 3 is
        // binary. For example, flags 215 gives 215/100 % 10 = 2, so the column is Unicode and not
        // fixed width.
        if ((flags/100) % 10 < 2)
            return true;
        else
            return false;
    }
    final boolean isUnicode()
    {
        if ((flags /100) % 10 == 2)
            return true;
        else
            return false;
    }
    final boolean isBinary()
    {
        if ((flags /100) % 10 == 3)
            return true;
        else
            return false;
    }

    //-----Methods needed to get column value from database-----------------------------------------------

    InputStream getAsciiStream(StatementContext statement, ColumnValueCodec codec) throws java.sql.SQLException
    {
        // Getters pass false to wrapError so the message says "getting"; setters pass true.
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    /**
     * Parses the getString form. A null string gives null, and whitespace is trimmed first, so "
     * 1.50 " gives 1.50. An all-blank or unparsable string raises the invalid-number error.
     */
    private BigDecimal parseBigDecimal(ColumnValueCodec codec) throws java.sql.SQLException
    {
        String s = getString(codec);
        BigDecimal res = null;
        if (s != null)
        {
            String trimmed = s.trim();
            // throwInvalidNumber always throws, so no BigDecimal is ever built from an empty
            // string.
            if (trimmed.length() == 0) throwInvalidNumber(s);
            try
            {
                res = new BigDecimal(trimmed);
            }
            catch (NumberFormatException x)
            {
                throwInvalidNumber(s);
            }
        }
        return res;
	}

    BigDecimal getBigDecimal(ColumnValueCodec codec) throws java.sql.SQLException
    {
        return parseBigDecimal(codec);
    }

    BigDecimal getScaledBigDecimal(ColumnValueCodec codec, int scale) throws java.sql.SQLException
    {
        // Warns only when digits are dropped, then rounds half-even. For example, 1.235 at scale 2
        // warns and gives 1.24, 1.225 gives 1.22, and 1.5 at scale 3 becomes 1.500 with no
        // warning. The warning needs setParent to have been called.
        BigDecimal bd = parseBigDecimal(codec);
        if (bd != null)
        {
            if (bd.scale() > scale)
                warnings.addWarning(DriverUtil.toSqlWarning(DriverUtil.createException(-22040)));
            bd = bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }
        return bd;
    }

    InputStream getBinaryStream(StatementContext statement, ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
   }

    boolean getBoolean(ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    final byte getByte(ColumnValueCodec codec) throws java.sql.SQLException
    {
        // Narrows the getLong result and checks that it survives the round trip. For example, 300
        // narrows to 44, which differs, so error -22047 is raised, while -128 passes.
        long x;
        byte y = (byte)(x = getLong(codec));
        if (x != y) throw wrapError(false, DriverUtil.createException(-22047));
        return y;
    }

    byte[] getBytes(ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    Date getDate(ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    double getDouble(ColumnValueCodec codec) throws java.sql.SQLException
    {
        // A null string yields 0. Double.parseDouble also accepts "Infinity" and "NaN", and text
        // such as "1e400" overflows to infinity, so these values reach the checks below: infinite
        // values raise -22047 and NaN raises -22046.
        String s = getString(codec);
        double d = 0;
        if (s != null)
        {
            try
            {
                d = Double.parseDouble(s);
                if (Double.isInfinite(d)) throw wrapError(false, DriverUtil.createException(-22047));
                if (Double.isNaN(d)) throw wrapError(false, DriverUtil.createException(-22046));
            }
            catch (NumberFormatException x)
            {
                throwInvalidNumber(s);
            }
        }
        return d;
    }

    float getFloat(ColumnValueCodec codec) throws java.sql.SQLException
    {
        String s = getString(codec);
        float f = 0;
        if (s != null)
        {
            try
            {
                // Parses as a double and then narrows, so "1e39" fits a double but becomes
                // infinite as a float and raises -22047.
                f = Double.valueOf(s).floatValue();
                if (Float.isInfinite(f)) throw wrapError(false, DriverUtil.createException(-22047));
                if (Float.isNaN(f)) throw wrapError(false, DriverUtil.createException(-22046));
            }
            catch (NumberFormatException x)
            {
                throwInvalidNumber(s);
            }
        }
        return f;
    }

    int getInt(ColumnValueCodec codec) throws java.sql.SQLException
    {
        long x;
        // Same round-trip check as getByte: 2147483648 narrows to -2147483648 and is rejected.
        int y = (int)(x = getLong(codec));
        if (x != y) throw wrapError(false, DriverUtil.createException(-22047));
        return y;
    }

    long getLong(ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    final short getShort(ColumnValueCodec codec) throws java.sql.SQLException
    {
        long x;
        // For example, 40000 narrows to -25536 and is rejected with -22047.
        short y = (short)(x = getLong(codec));
        if (x != y) throw wrapError(false, DriverUtil.createException(-22047));
        return y;
    }

    String getString(ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    String getNString(ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    int getChars(ColumnValueCodec codec, char[] buf) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    Time getTime(ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    Timestamp getTimestamp(ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    InputStream getUnicodeStream(StatementContext statement, ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    //-----Methods needed to set column value in database-----------------------------

    // Upload binary stream of known length
    void setBinaryStream(StatementContext statement, ColumnValueCodec codec, InputStream inputstream, int l) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    // Upload binary stream of unknown length
    void setBinaryStream(ColumnValueCodec codec, InputStream inputstream) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    void setBigDecimal(ColumnValueCodec codec, BigDecimal bigdecimal) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    // Upload ascii stream of known length
    void setAsciiStream(StatementContext statement, ColumnValueCodec codec, InputStream inputstream, int l) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    // Upload ascii stream of unknown length
    void setAsciiStream(ColumnValueCodec codec, InputStream inputstream) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    void setBoolean(ColumnValueCodec codec, boolean b) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    final void setByte(ColumnValueCodec codec, byte byte0) throws java.sql.SQLException
    {
        // Widened to long, so a subclass that overrides setLong accepts setByte, setShort and
        // setInt as well.
        setLong(codec, byte0);
    }

    void setBytes(StatementContext statement, ColumnValueCodec codec, byte[] abyte0) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    // Upload character stream of known length
    void setCharacterStream(StatementContext statement, ColumnValueCodec codec, Reader reader, int l) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    // Upload character stream of unknown length
    void setCharacterStream(ColumnValueCodec codec, Reader reader) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    void setDate(ColumnValueCodec codec, Date date) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    void setDouble(ColumnValueCodec codec, double d) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    void setFloat(ColumnValueCodec codec, float f) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    final void setInt(ColumnValueCodec codec, int i) throws java.sql.SQLException
    {
        setLong(codec, i);
    }

    void setLong(ColumnValueCodec codec, long l) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    final void setNull(ColumnValueCodec codec) throws java.sql.SQLException
    {
        // Nullability is checked here, so a NOT NULL column raises -22029 before the codec is
        // touched.
        if (!nullable)
            // Null into a non-nullable column
            throw wrapError(true, DriverUtil.createException(-22029));

        codec.setNull(this);
    }

    final void setNullOfType(ColumnValueCodec codec, int sqlType) throws java.sql.SQLException
    {
        // sqlType is ignored; every typed null gets the same nullability check.
        setNull(codec);
    }

    // Determine correct set method on basis of java class
    void setObject(StatementContext statement, ColumnValueCodec codec, Object o) throws java.sql.SQLException
    {
        // Dispatches on the runtime class. Byte, Short and Integer all widen to setLong. Null goes
        // through setNull and its nullability check. Any class not listed, such as a plain
        // java.util.Date, raises -22006.
        if (o == null)
            setNull(codec);
        else if (o instanceof String)
            setString(statement, codec, (String)o);
        else if (o instanceof BigDecimal)
            setBigDecimal(codec, (BigDecimal)o);
        else if (o instanceof Boolean)
            setBoolean(codec, ((Boolean)o).booleanValue());
        else if (o instanceof Byte)
            setLong(codec, ((Byte)o).intValue());
        else if (o instanceof Short)
            setLong(codec, ((Short)o).intValue());
        else if (o instanceof Integer)
            setLong(codec, ((Integer)o).intValue());
        else if (o instanceof Long)
            setLong(codec, ((Long)o).longValue());
        else if (o instanceof Float)
            setFloat(codec, ((Float)o).floatValue());
        else if (o instanceof Double)
            setDouble(codec, ((Double)o).doubleValue());
        else if (o instanceof byte[])
            setBytes(statement, codec, (byte[])o);
        else if (o instanceof Date)
            setDate(codec, (Date)o);
        else if (o instanceof Time)
            setTime(codec, (Time)o);
        else if (o instanceof Timestamp)
            setTimestamp(codec, (Timestamp)o);
        else if (o instanceof java.sql.Clob)
            setClob(statement, codec, (java.sql.Clob)o);
	    else if (o instanceof java.sql.Blob)
                setBlob(statement, codec, (java.sql.Blob)o);            
        else
            throw wrapSetError(DriverUtil.createException(-22006));
    }

    final void setObjectVariant(StatementContext statement, ColumnValueCodec codec, Object o) throws java.sql.SQLException
    {
        // This method and setObjectWrapper both share setObject's dispatch unchanged.
        setObject(statement, codec, o);
    }

    final void setObjectWrapper(StatementContext statement, ColumnValueCodec codec, Object o) throws java.sql.SQLException
    {
        setObject(statement, codec, o);
    }

    final void setShort(ColumnValueCodec codec, short word0) throws java.sql.SQLException
    {
        setLong(codec, word0);
    }

    void setString(StatementContext statement, ColumnValueCodec codec, String s) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    void setTime(ColumnValueCodec codec,Time time) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    void setTimestamp(ColumnValueCodec codec, Timestamp timestamp) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    void setUnicodeStream(StatementContext statement, ColumnValueCodec codec,  InputStream inputstream, int l) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }

    //-----Methods needed for JDBC 2.0-----------------------------------------------
    
    final Array getArray() throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }
    
    java.sql.Blob getBlob(StatementContext statement, ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }
    
    Reader getCharacterStream(StatementContext statement, ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }
    
    java.sql.Clob getClob(StatementContext statement, ColumnValueCodec codec) throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }
    
    final Date getDate(ColumnValueCodec codec, Calendar cal) throws java.sql.SQLException
    {   
        // Shifts the returned value in place by adding the calendar's zone and DST offsets. Both
        // offsets are taken at the calendar's own current time, not at the value's date. For
        // example, a UTC+1 calendar outside DST adds 3,600,000 ms.
        Date date = getDate(codec);
        if (date == null)
            return null;
        
        int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
        int dstoffset = cal.get(Calendar.DST_OFFSET);
        date.setTime(date.getTime() + (zoneoffset + dstoffset));
        return date;
    }
        
    Object getObject(StatementContext statement, ColumnValueCodec codec, Map typeMap) throws java.sql.SQLException
    {
        // typeMap is ignored; the subclass's readValue decides which Java object is returned.
        return readValue(statement, codec);
    }
    
    final Ref getRef() throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }
    
    final Time getTime(ColumnValueCodec codec, Calendar cal) throws java.sql.SQLException
    {
        // Same in-place shift as the Calendar variant of getDate; a null value returns before the
        // calendar is read.
        Time time = getTime(codec);
        if (time == null)
            return null;

        int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
        int dstoffset = cal.get(Calendar.DST_OFFSET);
        time.setTime(time.getTime() + (zoneoffset + dstoffset));
        
        return time; 
    }

    final Timestamp getTimestamp(ColumnValueCodec codec, Calendar cal) throws java.sql.SQLException
    {   
        // Same in-place shift as the Calendar variant of getDate, applied to the Timestamp's
        // millisecond value.
        Timestamp ts = getTimestamp(codec);
        if (ts == null)
            return null;
        
        int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
        int dstoffset = cal.get(Calendar.DST_OFFSET);
        ts.setTime(ts.getTime() + (zoneoffset + dstoffset));
        return ts;
    }
    
    final void setUnsupported() throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }   

    void setBlob(StatementContext statement, ColumnValueCodec codec, java.sql.Blob value) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    } 
    void setClob(StatementContext statement, ColumnValueCodec codec, java.sql.Clob value) throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }     
    final void setDate(ColumnValueCodec codec, Date date, Calendar cal) throws java.sql.SQLException
    {
        // Stores a shifted copy; the caller's Date is left as it is. So do the Time and Timestamp
        // variants.
        int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
        int dstoffset = cal.get(Calendar.DST_OFFSET);
        setDate(codec, new Date(date.getTime() - (zoneoffset + dstoffset)));
    }
    final void setArray() throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    } 
    /**
     * Subtracts the same sum the Calendar getter adds, so setting and then getting with the same
     * calendar state returns the original millis.
     */
    final void setTime(ColumnValueCodec codec, Time time,Calendar cal) throws java.sql.SQLException
    {
        int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
        int dstoffset = cal.get(Calendar.DST_OFFSET);
        setTime(codec, new Time(time.getTime() - (zoneoffset + dstoffset)));
    }
    final void setTimestamp(ColumnValueCodec codec, Timestamp timestamp, Calendar cal) throws java.sql.SQLException
    {
        int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
        int dstoffset = cal.get(Calendar.DST_OFFSET);
        setTimestamp(codec, new Timestamp(timestamp.getTime() - (zoneoffset + dstoffset)));
    }
    final void setURL() throws java.sql.SQLException
    {
        throw wrapError(true, DriverUtil.createException(-22006));
    }
    
    /**
     * Updates both the input data offset and the output offset used by wasNull and
     * getAbsoluteOffset.
     */
    void setOffsets(int dataOffset, int outDataOffset)
    {
        this.dataOffset = dataOffset;
        dataOutOffset = outDataOffset;
    }

    // Static helpers:

    static String padLeftTo10(String s)
    {
        // Left-pads with zeros to at least 10 characters, so "123" becomes "0000000123"; longer
        // strings are returned as they are.
        if (s.length() < 10)
            return DriverUtil.repeatChar('0', 10 - s.length()) + s;
        else
            return s;
    }

    static String padDecimalPoint(String s)
    {
        int point;
        // Prepends zeros until the last '.' sits at index 19. For example, "12.5" has its point at
        // 2, so 17 zeros are added. With no '.', lastIndexOf returns -1 and 20 zeros are added.
        if ((point = s.lastIndexOf('.')) < 19)
            return DriverUtil.repeatChar('0', 19 - point) + s;
        else
            return s;
    }

    private void throwInvalidNumber(String s) throws java.sql.SQLException
    {
        // Always throws. The offending text passes through truncateWithEllipsis with limit 20
        // before it goes into the message.
        throw wrapError(true, DriverUtil.createExceptionWithThreeArgs(-22093, getTypeName(), DriverUtil.truncateWithEllipsis(s, 20), "java.math.BigDecimal"));
    }

    final boolean wasNull(ColumnValueCodec codec) throws java.sql.SQLException
    {
        // Null state is kept by the codec and looked up by this column and its output offset, not
        // derived from the last getter's result.
        return codec.isNull(this, dataOutOffset);
    }

    // Default methods for input parameters and dummy output columns

    int writeTo(IntMap buf, int offset)
    {
        // Grows buf to twice its current array length when the availability check fails, before
        // any int is written.
        if (!buf.isAvailable(offset + 5 << 6))
            buf.resize((buf.data.length << 1));

        // A column with no table id writes nothing and returns offset unchanged. Otherwise a fixed
        // header int goes into the caller's slot, followed by the table id and column number. A
        // nonzero domainId adds a second header int and the id, so writing from offset 10 returns
        // 15.
        if (tableId != 0)
        {
            ++offset;
            buf.setInt(offset - 1, 147464);

            // Write table id, column number and, if set, domain id
            buf.setInt(offset++, tableId);
            buf.setInt(offset++, columnNumber);

            if (domainId != 0)
            {
                buf.setInt(offset++, 69642);
                buf.setInt(offset++, domainId);
            }
        }

        return offset;
    }

    /**
     * Records where this column's name strings sit in tableBuf instead of decoding them now. A
     * column with a table id takes four slots (table, schema, catalog and one skipped), plus one
     * for the domain when domainId is nonzero. With no table id nothing is consumed and
     * tableBuffer is not assigned.
     */
    int readFrom(IntMap tableBuf, int offset)
    {
        // Do we have a result?
        if (tableId != 0)
        {
            // Remember offsets to table name etc. strs if any
            tableNamePos = offset++;
            schemaNamePos = offset++;
            catalogNamePos = offset++;
            offset++;

            if (domainId != 0)
                domainNamePos = offset++;

            tableBuffer = tableBuf;
        }

        return offset;
    }

    /**
     * Decodes the name on the first call and caches it. The int after the name's slot is the end
     * position, or -1 for an empty name. The start is the first non-negative value found scanning
     * back from the slot to index 4, or 0 if none is found. For example, slot 10 holding -1, slot
     * 9 holding 7 and slot 11 holding 25 reads 18 bytes from position 7.
     */
    final String getTableName() throws java.sql.SQLException
    {
        if (tableId == 0)
            return "";

        if (tableName == null)
        {
            int end;
            if ((end = tableBuffer.getInt(tableNamePos + 1)) == -1)
            {
                tableName = "";
            }
            else
            {
                int start = -1;

                for (int pos = tableNamePos; pos >= 4 && start < 0; --pos)
                    start = tableBuffer.getInt(pos);

                start = Math.max(0, start);
                int end2 = tableBuffer.getInt(2);
                // Positions the buffer using the int at index 2 plus one and the start found
                // above, then reads end - start bytes.
                tableBuffer.setIntPos(end2 + 1, start);
                tableName = tableBuffer.readStrLatin1orNcharBytes(end - start);
            }
        }
        return tableName;
    }

    /**
     * Same lookup and caching as getTableName, using the schema slot.
     */
    final String getSchemaName() throws java.sql.SQLException
    {
        if (tableId == 0)
            return "";

        if (schemaName == null)
        {
            int end;
            if ((end = tableBuffer.getInt(schemaNamePos + 1)) == -1)
            {
                schemaName = "";
            }
            else
            {
                int start = -1;

                for (int pos = schemaNamePos; pos >= 4 && start < 0; --pos)
                    start = tableBuffer.getInt(pos);

                start = Math.max(0, start);
                int end2 = tableBuffer.getInt(2);
                tableBuffer.setIntPos(end2 + 1, start);
                schemaName = tableBuffer.readStrLatin1orNcharBytes(end - start);
            }
        }
        return schemaName;
    }

    /**
     * Same lookup and caching as getTableName, using the catalog slot.
     */
    final String getCatalogName() throws java.sql.SQLException
    {
        if (tableId == 0)
            return "";

        if (catalogName == null)
        {
            int end;
            if ((end = tableBuffer.getInt(catalogNamePos + 1)) == -1)
            {
                catalogName = "";
            }
            else
            {
                int start = -1;

                for (int pos = catalogNamePos; pos >= 4 && start < 0; --pos)
                    start = tableBuffer.getInt(pos);

                start = Math.max(0, start);
                int end2 = tableBuffer.getInt(2);
                tableBuffer.setIntPos(end2 + 1, start);
                catalogName = tableBuffer.readStrLatin1orNcharBytes(end - start);
            }
        }
        return catalogName;
    }

    final String getDomainName() throws java.sql.SQLException
    {
        // Unlike the other name getters, this one does not check tableId. A zero domainId falls
        // back to getTypeName, and a domainName already set by a subclass is returned as is.
        if (domainName == null)
        {
            if (domainId != 0)
            {
                int end;
                if ((end = tableBuffer.getInt(domainNamePos + 1)) == -1)
                {
                    domainName = "";
                }
                else
                {
                    int start = -1;

                    for (int pos = domainNamePos; pos >= 4 && start < 0; --pos)
                        start = tableBuffer.getInt(pos);

                    start = Math.max(0, start);
                    int end2 = tableBuffer.getInt(2);
                    tableBuffer.setIntPos(end2 + 1, start);
                    domainName = tableBuffer.readStrLatin1orNcharBytes(end - start);
                }
            }
            else
                domainName = getTypeName();
        }
        return domainName;
    }

    final URL getURL() throws java.sql.SQLException
    {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    // Optimized access methods for replaying statements

    // Get the buffer where data fields of this column resides
    // Must be used together with getDataOffset and getDataLength to avoid copying.
    // Fetch buffer for BASE tables, out buffer for parameters
    static byte[] getBuffer(ColumnValueCodec codec) throws java.sql.SQLException
    {
        // Returns the codec's data array itself, not a copy.
        return codec.data;
    }

    // Get the offset of data for this column in the buffer
    // (an offset that is increased with amount user has read)
    int getAbsoluteOffset(ColumnValueCodec codec) throws java.sql.SQLException
    {
        // For parameters, the amount read is 0 and we get the offset in the out data buffer as before
        return codec.position + dataOutOffset;
    }

    // Get length of this column's data in the buffer
    int getLength(ColumnValueCodec codec) throws java.sql.SQLException
    {
        // Ignores the codec and returns the type's data length from getDataLength.
        return getDataLength();
    }

    /**
     * Returns the wrapped exception rather than throwing it, so callers write "throw
     * wrapError(...)". It can itself throw if getTypeName fails. The message is "When getting
     * column 3 of type " plus the type name, a colon and the original text, and the SQL state and
     * error code are kept.
     */
    protected final java.sql.SQLException wrapError(boolean isSetting, java.sql.SQLException e) throws java.sql.SQLException
    {
        // The package's own SQLException type also carries an error position and length, which are
        // copied over; a plain java.sql.SQLException keeps only its state and code.
        if (e instanceof SQLException)
        {
            SQLException selnerioException = (SQLException) e;
            return new SQLException("When " + (isSetting ? "setting" : "getting") + " " + "column" + " " + columnIndex + " of type " + getTypeName() + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(), selnerioException.getErrorPosition(), selnerioException.getErrorLength());
        } else
        {
            return new java.sql.SQLException("When " + (isSetting ? "setting" : "getting") + " " + "column" + " " + columnIndex + " of type " + getTypeName() + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode());
        }
    }

    protected final java.sql.SQLException wrapSetError(java.sql.SQLException e) throws java.sql.SQLException
    {
        // Shorthand for wrapError with the "setting" wording.
        return wrapError(true, e);
    }
}
