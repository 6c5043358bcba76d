/*
 * Describes one column or statement parameter and converts its values to and from Java types
 * through a ColumnCodec. The constructor pulls descriptor ints out of an IntMap, and getName2
 * decodes the column name from that map on its first call. readDescriptor records where the table,
 * schema, type and domain name strings sit in a second IntMap, and the name getters decode and
 * cache them from there later. Most base getters and setters either throw a -22006 error built by
 * wrapError or derive their value from another accessor: byte, short and int narrow getLong;
 * double, float and BigDecimal parse getString; and the calendar variants shift the plain date and
 * time values. Subclasses override the accessors their type supports. readDescriptor must run
 * before the name getters when tableId is nonzero, setWarnings must run before a scaled BigDecimal
 * read can warn, and setOffsets must run before checkNull.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Abstract so that each concrete column type supplies its data length, SQL type, scale, type name,
 * class name and value; the other accessors are defaults that subclasses replace.
 */
abstract class ColumnInfo {
    /**
     * Index shown in the messages built by wrapError; the first constructor asserts it is
     * non-negative and the second sets it to 0.
     */
    protected int columnIndex;
    /**
     * Position the column's data is read from; setOffsets can replace it together with
     * dataOutOffset.
     */
    protected int dataOffset;
    /**
     * Position that checkNull passes to the codec; only setOffsets assigns it, so it stays 0 until
     * then.
     */
    protected int dataOutOffset;
    /**
     * Decides whether checkNotParameter accepts a null or raises -22029.
     */
    private boolean nullable;
    /**
     * Offset of the name string inside intMap, read from the descriptor slot at the constructor's
     * nameOffset plus 5, not the constructor argument itself.
     */
    private int nameOffset;
    /**
     * Stays null until getName2 decodes it, or is set to an empty string by the descriptor-less
     * constructor.
     */
    private String columnName = null;
    private int nameLength;  // for getName2
    /**
     * Zero means no table: writeDescriptor writes nothing, readDescriptor claims no slots, and the
     * table, schema and type name getters return empty strings.
     */
    private int tableId;
    private int columnNumber;
    /**
     * Nonzero adds a domain slot in both descriptor methods; zero makes getDomainName fall back to
     * getTypeName.
     */
    private int domainId;
    /**
     * Packed as decimal digits: flags / 10 masked to its three low bits gives the write mode, and
     * the hundreds digit gives the nullability class.
     */
    private int flags;
    /**
     * Held only until getName2 has decoded the name, then dropped.
     */
    private IntMap intMap;
    /**
     * Position passed to setIntPos before the name is read in getName2.
     */
    private int dataOffsetBase;
    /**
     * Receiver for conversion warnings; getScaledBigDecimal calls it directly, so setWarnings must
     * run before such a read.
     */
    protected WasNullSetter warnings = null;
    /**
     * Switches the word in wrapError messages from column to parameter once markParameter has run.
     */
    private boolean isParameter = false;
    /**
     * Map that readDescriptor was given, holding the name strings; it is set only when tableId is
     * nonzero.
     */
    protected IntMap intMapRef;
    /**
     * Slot positions recorded by readDescriptor; the slot right after each one holds the end
     * position of that string.
     */
    private int tableNameOffset;
    private int typeNameOffset;
    private int schemaNameOffset;
    private int domainNameOffset;
    /**
     * Cached decoded strings; null means the string has not been decoded yet.
     */
    private String tableName = null;
    private String typeName = null;
    private String schemaName = null;
    protected String domainName = null;


    /**
     * Decodes the name only once: the first call positions intMap at dataOffsetBase with
     * nameLength, reads the string at nameOffset, then drops the map reference so that later calls
     * return the cached string. The first assert states the precondition that either a name or a
     * map is present.
     */
    final String getName2() {
        assert(columnName != null || intMap != null);
        if (columnName == null) {
            intMap.setIntPos(dataOffsetBase, nameLength);
            columnName = intMap.readStrLatin1orNcharChars(nameOffset);
            intMap = null;
        }
        assert(columnName != null);
        return columnName;
    }

    /**
     * Each descriptor int is read only when readFields is large enough to include it, at
     * nameOffset + 1 + k for slot k, and unread fields keep 0. With readFields 7, tableId,
     * columnNumber, nameLength and the name offset are read while domainId and flags stay 0, so
     * isUpdatable reports true and getDomainName falls back to the type name.
     */
    ColumnInfo(IntMap intMap,
               int dataOffsetBase,
               int nameOffset,
               int readFields,
               int dataOffset,
               boolean nullable,
               int columnIndex) {
        this.intMap = intMap;
        this.dataOffsetBase = dataOffsetBase;
        if (readFields >= 6)
            tableId = intMap.getInt(nameOffset + 1 + 5);
        if (readFields >= 7)
            columnNumber = intMap.getInt(nameOffset + 1 + 6);
        if (readFields >= 8)
            domainId = intMap.getInt(nameOffset + 1 + 7);
        if (readFields >= 9)
            flags = intMap.getInt(nameOffset + 1 + 8);
        if (readFields >= 4)
            nameLength = intMap.getInt(nameOffset + 1 + 3);
        if (readFields >= 5)
            this.nameOffset = intMap.getInt(nameOffset + 1 + 4);
        this.dataOffset = dataOffset;
        this.nullable = nullable;
        this.columnIndex = columnIndex;
        assert(this.nameOffset >= 0);
        assert(columnIndex >= 0);
    }

    /**
     * Sets the data offset and the data out offset.
     * @param dataOffset Where to find the data
     * @param dataOutOffset Where to store the data
     */
    void setOffsets(int dataOffset, int dataOutOffset) {
        this.dataOffset = dataOffset;
        this.dataOutOffset = dataOutOffset;
    }

    /**
     * Builds a column with no descriptor: the empty name satisfies getName2's assertion without an
     * IntMap, tableId 0 makes the table, schema and type name getters return empty strings, and
     * the column accepts nulls.
     */
    ColumnInfo(int dataOffset) {
        this.dataOffset = dataOffset;
        tableId = 0;
        columnNumber = 0;
        domainId = 0;
        flags = 0;
        columnName = "";
        this.nullable = true;
        this.columnIndex = 0;
    }

    void setWarnings(WasNullSetter warnings) {
        this.warnings = warnings;
    }

    /**
     * Prints the columnName field as it stands, so before getName2 has run it shows null; a
     * failing getTypeName is caught so that toString itself does not throw.
     */
    public String toString() {
        String typeName;
        try {
            typeName = getTypeName();
        } catch (Exception e) {
            typeName = "ERROR!";
        }
        return "Column " + columnName +
            "\nType name:     " + typeName + (nullable? " " : " NOT ") + "NULL" +
             "\nTable id:      " + tableId +
             "\nColumn number: " + columnNumber +
             "\nDomain id:     " + domainId +
             "\nUnnamed:       " + flags +
             "\nData offset:   " + dataOffset +
             "\nData out offset:   " + dataOutOffset +
             "\nData length:   " + getDataLength();
    }

    abstract int getDataLength();

    abstract int getColumnType() throws SQLException;

    abstract int getScale() throws SQLException;

    abstract String getTypeName() throws SQLException;

    abstract Object getValue(Session session, ColumnCodec codec) throws SQLException;

    abstract String getColumnClassName() throws SQLException;



    final boolean isNullable() {
        return nullable;
    }

    /**
     * Is the column signed? Defaults to <code>false</code>.
     * This method should be overridden in the classes where the
     * column type can be signed.
     */
    boolean isSigned() {
        return false;
    }

    /**
     * Is the column searchable? Defaults to <code>true</code>.
     * This method should be overridden in the classes where the
     * column type cannot be used in where clauses.
     */
    boolean isSearchable()
    {
        return true;
    }

    final boolean isUpdatable() {
        // (flags / 10) & 7 takes the three low bits of flags / 10. For flags 35 that is 3, so the
        // column is read-only, not updatable and definitely writable; a value of 2 gives not
        // updatable and definitely writable but not read-only.
        if (
            (flags / 10 & 0x07) == 2 ||
            (flags / 10 & 0x07) == 3)
            return false;
        else
            return true;
    }

    final boolean isDefinitelyWritable() {
        if (
            (flags / 10 & 0x07) == 2 ||
            (flags / 10 & 0x07) == 3)
            return true;
        else
            return false;
    }

    final boolean isReadOnly() {
        if ((flags / 10 & 0x07) == 3)
            return true;
        else
            return false;
    }

    final boolean isNullableFlagA() {
        // The hundreds digit picks the class: flags 235 gives 2, so only isNullableFlagB is true,
        // while a digit of 0 or 1 makes isNullableFlagA true.
        if ((flags / 100 % 10) < 2)
            return true;
        else
            return false;
    }

    final boolean isNullableFlagB() {
        if ((flags / 100 % 10) == 2)
            return true;
        else
            return false;
    }

    final boolean isNullableFlagC() {
        if ((flags / 100 % 10) == 3)
            return true;
        else
            return false;
    }

    /**
     *  Only applicable for non-parameters. Parameters cannot be empty.
     */
    boolean getBoolean(ColumnCodec codec) throws SQLException {
        // This and the other throwing default getters report -22006, wrapped as a getting error; a
        // subclass overrides the ones its type can convert.
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     * This method should be overridden in the classes where conversion
     * to InputStream can be done.
     */
    InputStream getAsciiStream(Session session, ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Reads a BigDecimal from the string value of the column.
     * Parameters cannot be empty in jdbc.
     */
    protected BigDecimal readBigDecimal(ColumnCodec codec) throws SQLException {
        // A null string stands for SQL NULL and yields null. A blank string goes to
        // reportInvalidValue, which always throws, so parsing is reached only with non-blank text.
        // For " 12.50 " the trimmed text gives 12.50 with scale 2.
        String bigDecStr = getString(codec);
        BigDecimal temp = null;
        if(bigDecStr != null) {
            String trimedBigDecStr = bigDecStr.trim();
            if (trimedBigDecStr.length() == 0)
                reportInvalidValue(bigDecStr);
            try {
                temp = new BigDecimal(trimedBigDecStr);
            }
            catch(NumberFormatException nfe) {
                reportInvalidValue(bigDecStr);
            }
        }
        return temp;
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     * @return A BigDecimal.
     */
    BigDecimal getBigDecimal(ColumnCodec codec) throws SQLException {
        return readBigDecimal(codec);
    }


    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    BigDecimal getScaledBigDecimal(ColumnCodec codec, int scale) throws SQLException {
        BigDecimal temp = readBigDecimal(codec);

        if(temp != null) {
            // The warning fires whenever the parsed scale exceeds the target, even if the extra
            // digits are zeros: "2.340" at scale 2 warns although the value stays 2.34.
            if (temp.scale() > scale)
                warnings.addWarning(ErrorFactory.toWarning(ErrorFactory.create(-22040)));

            // The number is rounded with ROUND_HALF_EVEN.
            temp = temp.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }

        return temp;
    }


    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     * This method should be overridden in the classes where conversion
     * to InputStream can be done.
     */
    InputStream getBinaryStream(Session session, ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    final byte getByte(ColumnCodec codec) throws SQLException {
        long temp = getLong(codec);
        // Narrowing and then comparing back to the long catches out-of-range values: 300 casts to
        // 44, which differs, so -22047 is thrown, while -128 passes unchanged.
        byte b = (byte) temp;

        if(temp != b) {
            throw wrapError(
                false, 
                ErrorFactory.create(-22047));
        }
        return b;
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    byte[] getBytes(ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    Date getDate(ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Parameters cannot be empty in jdbc.
     */
    double getDouble(ColumnCodec codec) throws SQLException {
        // A null string yields 0.0 rather than an error. Text such as "1e999" parses to infinity
        // and raises -22047, "NaN" parses and raises -22046, and unparsable text goes to
        // reportInvalidValue, which throws. The SQLExceptions pass through because the catch takes
        // only NumberFormatException.
        String temp = getString(codec);
        double res = 0.0;

        if(temp != null) {
            try {
                res = Double.parseDouble(temp);
                if (Double.isInfinite(res))
                    throw wrapError(
                        false, 
                        ErrorFactory.create(-22047));
                if (Double.isNaN(res))
                    throw wrapError(
                        false, 
                        ErrorFactory.create(-22046));
            }
            catch(NumberFormatException nfe) {
                reportInvalidValue(temp);
            }
        }

        return res;
    }

    /**
     * Parameters cannot be empty in jdbc.
     */
    float getFloat(ColumnCodec codec) throws SQLException {
        // Applies the same checks as getDouble at float range, so "1e39" overflows to infinity and
        // raises -22047 even though a double could hold it.
        String temp = getString(codec);
        float res = 0.0f;

        if(temp != null) {
            try {
                res = Float.valueOf(temp).floatValue();
                if (Float.isInfinite(res))
                    throw wrapError(
                        false, 
                        ErrorFactory.create(-22047));
                if (Float.isNaN(res))
                    throw wrapError(
                        false, 
                        ErrorFactory.create(-22046));
            }
            catch(NumberFormatException nfe) {
                reportInvalidValue(temp);
            }
        }
        return res;
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    int getInt(ColumnCodec codec) throws SQLException {
        // 3000000000 casts to a negative int, differs from the long, and raises -22047.
        long tmpReturn = getLong(codec);
        int returnInt = (int)tmpReturn;

        if (tmpReturn != returnInt)
            throw wrapError(
                false, 
                ErrorFactory.create(-22047));
        return returnInt;
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    long getLong(ColumnCodec codec) throws SQLException {
        // getByte, getShort and getInt all call this, so a subclass that overrides it gains all
        // three integral getters unless it also overrides getInt.
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    final short getShort(ColumnCodec codec) throws SQLException {
        long tmpReturn = getLong(codec);
        short returnInt = (short)tmpReturn;

        if (tmpReturn != returnInt)
            throw wrapError(
                false, 
                ErrorFactory.create(-22047));
        return returnInt;
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    String getString(ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    String getNString(ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    int getChars(ColumnCodec codec, char[] buffer) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    Time getTime(ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    Timestamp getTimestamp(ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     * This method should be overridden in the classes where conversion
     * to InputStream can be done.
     */
    InputStream getUnicodeStream(Session session, ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    void setBinaryStreamWithLength(
        Session session, ColumnCodec codec, InputStream in, int length) throws SQLException {
        // The default setters throw -22006 marked as a setting error, so the message reads "When
        // setting".
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    /**
    * @exception SQLException if the value cannot be set into the column.
    */
    void setBinaryStream(ColumnCodec codec, InputStream x) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setBigDecimal(ColumnCodec codec, BigDecimal x) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setAsciiStreamWithLength(
        Session session, ColumnCodec codec, InputStream x, int length) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setAsciiStream(ColumnCodec codec, InputStream x) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setBoolean(ColumnCodec codec, boolean x) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    final void setByte(ColumnCodec codec, byte x) throws SQLException {
        // Widens to long; setByte, setShort and setInt are final and all funnel into setLong, so a
        // subclass overrides only that method.
        setLong(codec, x);
    }

    void setBytes(Session session, ColumnCodec codec, byte [] x) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setCharacterStreamWithLength(
        Session session, ColumnCodec codec, Reader reader, int length) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setCharacterStream(ColumnCodec codec, Reader reader) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setDate(ColumnCodec codec, Date date) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setDouble(ColumnCodec codec, double x) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setFloat(ColumnCodec codec, float x) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    final void setInt(ColumnCodec codec, int x) throws SQLException {
        setLong(codec, x);
    }

    void setLong(ColumnCodec codec, long x) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    final void checkNotParameter(ColumnCodec codec) throws SQLException {
        // A NOT NULL column rejects the null with -22029 before anything is written; otherwise the
        // codec records the null for this column.
        if (!nullable)
            throw wrapError(
                true, 
                ErrorFactory.create(-22029));
        codec.setNull(this);
    }

    final void setNullAt(ColumnCodec codec, int parameterIndex) throws SQLException {
        // parameterIndex is not used; the null goes through the same NOT NULL check as setObject
        // with null.
        checkNotParameter(codec);
    }

    /**
    * Set the value of a parameter using an object; use the
    * java.lang equivalent objects for integral values.
    *
    * @param x the object containing the input parameter value
    * @exception SQLException if a database access error occurs
    * @exception SQLException if the types are not compatible
    */
    void setObject(
        Session session, ColumnCodec codec, Object x) throws SQLException {
        // A null object goes through checkNotParameter, which applies the NOT NULL check.
        // Time and Timestamp are not subclasses of java.sql.Date, so the Date
        // branch does not capture them. Any type not listed, such as java.util.Date or Character,
        // raises -22006.
        if (x == null) {
            checkNotParameter(codec);
        }
        else if (x instanceof String) {
            setString(session, codec, (String) x);
        }
        else if (x instanceof BigDecimal) {
            setBigDecimal(codec, (BigDecimal) x);
        }
        else if (x instanceof Boolean) {
            setBoolean(codec, ((Boolean) x).booleanValue());
        }
        else if (x instanceof Byte) {
            // Byte, Short and Integer reach setLong through the final widening setters, so all
            // three share setLong's handling.
            setByte(codec, ((Byte) x).byteValue());
        }
        else if (x instanceof Short) {
            setShort(codec, ((Short) x).shortValue());
        }
        else if (x instanceof Integer) {
            setInt(codec, ((Integer) x).intValue());
        }
        else if (x instanceof Long) {
            setLong(codec, ((Long) x).longValue());
        }
        else if (x instanceof Float) {
            setFloat(codec, ((Float) x).floatValue());
        }
        else if (x instanceof Double) {
            setDouble(codec, ((Double) x).doubleValue());
        }
        else if (x instanceof byte[]) {
            setBytes(session, codec, (byte [])x);
        }
        else if (x instanceof Date) {
            setDate(codec, (Date) x);
        }
        else if (x instanceof Time) {
            setTime(codec, (Time) x);
        }
        else if (x instanceof Timestamp) {
            setTimestamp(codec, (Timestamp) x);
        }
        else if (x instanceof java.sql.Clob) {
            setClob(session, codec, (java.sql.Clob)x);
        }
        else if (x instanceof java.sql.Blob) {
            setBlob(session, codec, (java.sql.Blob)x);
        }
        else {
            throw wrapError(
                true, 
                ErrorFactory.create(-22006));
        }
    }

    /**
     * Both aliases forward unchanged to setObject, so overriding setObject changes them too.
     */
    final void setObjectAlias(
        Session session, ColumnCodec codec, Object x) throws SQLException {
        setObject(session, codec, x);
    }

    final void setObjectAliasB(
        Session session, ColumnCodec codec, Object x)
        throws SQLException {
        setObject(session, codec, x);
    }

    final void setShort(ColumnCodec codec, short x) throws SQLException {
        setLong(codec, x);
    }

    void setString(Session session, ColumnCodec codec, String x) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setTime(ColumnCodec codec, Time time) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setTimestamp(ColumnCodec codec, Timestamp timestamp) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setUnicodeStream(
        Session session, ColumnCodec codec, InputStream x, int length) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    final Array getArray() throws SQLException {
        // Final, so no column type can return an array; getRef and getUrl are fixed the same way.
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     */
    java.sql.Blob getBlob(Session session, ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     * This method should be overridden in the classes where conversion
     * to Reader can be done.
     */
    Reader getCharacterStream(Session session, ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    /**
     * Only applicable for non-parameters. Parameters cannot be empty.
     * This method should be overridden in the classes where conversion
     * to Clob can be done.
     */
    java.sql.Clob getClob(Session session, ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    final Date getDateWithCalendar(ColumnCodec codec, Calendar cal) throws SQLException {
        Date result = getDate(codec);
        if (result == null) {
            return null;
        }
        // The calendar's zone and daylight offsets are added to the returned Date in place; with a
        // one-hour zone and no daylight saving, 3600000 ms is added. The daylight part comes from
        // the calendar's own current time, not from the value being shifted.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        result.setTime(result.getTime() + offset);
        return result;
    }

    Object getObjectWithMap(
        Session session,
        ColumnCodec codec,
        Map map) throws SQLException {
        // The type map is not consulted, so the result is the same as getValue.
        return getValue(session, codec);
    }

    final Ref getRef() throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    final Time getTimeWithCalendar(ColumnCodec codec, Calendar cal) throws SQLException {
        Time result = getTime(codec);
        if (result == null) {
            return null;
        }
        // Applies the same in-place shift as getDateWithCalendar.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        result.setTime(result.getTime() + offset);
        return result;
    }

    final Timestamp getTimestampWithCalendar(ColumnCodec codec, Calendar cal) throws SQLException {
        Timestamp result = getTimestamp(codec);
        if (result == null) {
            return null;
        }
        // Applies the same in-place shift, to the Timestamp returned by getTimestamp.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        result.setTime(result.getTime() + offset);
        return result;
    }

    /**
     * Final and always throws, like setNullFlagB and setNullFlagC.
     */
    final void setNullFlag() throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setBlob(Session session, ColumnCodec codec, java.sql.Blob blob) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    void setClob(Session session, ColumnCodec codec, java.sql.Clob clob) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    final void setDateWithCalendar(ColumnCodec codec, Date date, Calendar cal) throws SQLException {
        // The calendar setters subtract the offset that the calendar getters add, on a copy, so
        // the caller's object is left unchanged.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        setDate(codec, new Date(date.getTime() - offset));
    }

    final void setNullFlagB() throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    final void setTimeWithCalendar(ColumnCodec codec, Time time, Calendar cal) throws SQLException {
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        setTime(codec, new Time(time.getTime() - offset));
    }

    final void setTimestampWithCalendar(ColumnCodec codec, Timestamp timestamp, Calendar cal) throws SQLException {
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        setTimestamp(codec, new Timestamp(timestamp.getTime() - offset));
    }

    final void setNullFlagC() throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.create(-22006));
    }

    /**
     * "123" becomes "0000000123"; strings of ten or more characters come back unchanged.
     */
    static String padLeft10(String s) {
        if (s.length() < 10) {
            return ErrorFactory.repeat('0', 10 - s.length()) + s;
        } else return s;
    }

    static String padLeft19(String s) {
        // Pads by the position of the last dot so that the part before it reaches 19 characters:
        // "12.5" has the dot at 2 and gains 17 zeros. Without a dot, p is -1 and 20 zeros are
        // added.
        int p = s.lastIndexOf('.');
        if (p < 19) {
            return ErrorFactory.repeat('0', 19 - p) + s;
        } else return s;
    }

    /**
     * Always throws, so callers never go on to use a value after calling it. The message holds the
     * type name, the input passed through ErrorFactory.truncate with 20, and java.math.BigDecimal.
     */
    private void reportInvalidValue(String x) throws SQLException {
        throw wrapError(
            true, 
            ErrorFactory.createFormatted(
                -22093, 
                getTypeName(), 
                ErrorFactory.truncate(x, 20), 
                "java.math.BigDecimal"));
    }

    /** Asks the codec whether the value at dataOutOffset is null.
    */
    final boolean checkNull(ColumnCodec codec) throws SQLException {
        return codec.checkNull(this, dataOutOffset);
    }

    int writeDescriptor(IntMap io, int pos) {
        // If hasCapacity rejects the shifted position, the buffer doubles once before writing.
        // Nothing is written for tableId 0; otherwise a marker int, tableId and columnNumber
        // follow, plus a second marker and domainId when domainId is nonzero, so pos advances by
        // 0, 3 or 5.
        if (!io.hasCapacity((pos + 5) << 6)) {
            io.resize(io.data.length * 2);
        }
        if (tableId != 0) {
            io.setInt(pos++, 147464);
            io.setInt(pos++, tableId);
            io.setInt(pos++, columnNumber);
            if (domainId != 0) {
                io.setInt(pos++, 69642);
                io.setInt(pos++, domainId);
            }
        }
        return pos;
    }

    int readDescriptor(IntMap io, int pos) {
        // Claims four consecutive slots for a column with a table, the fourth skipped without a
        // name, plus a fifth for the domain name when domainId is nonzero, and returns the
        // position after them. A column with tableId 0 claims none and leaves intMapRef unset.
        if (tableId != 0) {
            tableNameOffset = pos++;
            typeNameOffset = pos++;
            schemaNameOffset = pos++;
            pos++;
            if (domainId != 0) {
                domainNameOffset = pos++;
            }
            intMapRef = io;
        }
        return pos;
    }

    final String getTableName() throws SQLException {
        if (tableId == 0) return "";
        if (tableName == null) {
            // Decodes once and caches. The slot after tableNameOffset holds the end of the string,
            // and -1 means empty. The start is the nearest non-negative value found walking back
            // from tableNameOffset itself, stopping below slot 4 and clamped at 0.
            int endSQLpos = intMapRef.getInt(tableNameOffset + 1);
            if (endSQLpos == -1) {
                tableName = "";
            } else {
                // Walk back to the previous non-negative end position
                int prevIndexVal = -1;
                int row = tableNameOffset;
                while (row >= 4 && prevIndexVal < 0) {
                    prevIndexVal = intMapRef.getInt(row--);
                }
                int startSQLpos = Math.max(0, prevIndexVal);
                int dataZonePos = intMapRef.getInt(2);
                // The map is positioned from the data zone position kept in slot 2 plus one,
                // together with the start. With 10 found walking back and 17 as the end, seven
                // bytes are read.
                intMapRef.setIntPos(dataZonePos + 1, startSQLpos);
                tableName = intMapRef.readStrLatin1orNcharBytes(endSQLpos - startSQLpos);
            }
        }
        return tableName;
    }

    final String getSchemaName() throws SQLException {
        if (tableId == 0) return "";
        // Works like getTableName, but decodes from typeNameOffset and caches the result in
        // typeName.
        if (typeName == null) {
            int endSQLpos = intMapRef.getInt(typeNameOffset + 1);
            if (endSQLpos == -1) {
                typeName = "";
            } else {
                int prevIndexVal = -1;
                int row = typeNameOffset;
                while (row >= 4 && prevIndexVal < 0) {
                    prevIndexVal = intMapRef.getInt(row--);
                }
                int startSQLpos = Math.max(0, prevIndexVal);
                int dataZonePos = intMapRef.getInt(2);
                intMapRef.setIntPos(dataZonePos + 1, startSQLpos);
                typeName = intMapRef.readStrLatin1orNcharBytes(endSQLpos - startSQLpos);
            }
        }
        return typeName;
    }

    final String getTypeNameBytes() throws SQLException {
        if (tableId == 0) return "";
        // Uses the same decoding from schemaNameOffset, cached in schemaName.
        if (schemaName == null) {
            int endSQLpos = intMapRef.getInt(schemaNameOffset + 1);
            if (endSQLpos == -1) {
                schemaName = "";
            } else {
                int prevIndexVal = -1;
                int row = schemaNameOffset;
                while (row >= 4 && prevIndexVal < 0) {
                    prevIndexVal = intMapRef.getInt(row--);
                }
                int startSQLpos = Math.max(0, prevIndexVal);
                int dataZonePos = intMapRef.getInt(2);
                intMapRef.setIntPos(dataZonePos + 1, startSQLpos);
                schemaName = intMapRef.readStrLatin1orNcharBytes(endSQLpos - startSQLpos);
            }
        }
        return schemaName;
    }

    final String getDomainName() throws SQLException {
        // Without a domain, the type name from getTypeName is cached instead. The domain branch
        // reads intMapRef, so readDescriptor must have run for this column.
        if (domainName == null) {
            if (domainId != 0) {
                int endSQLpos = intMapRef.getInt(domainNameOffset + 1);
                if (endSQLpos == -1) {
                    domainName = "";
                } else {
                    int prevIndexVal = -1;
                    int row = domainNameOffset;
                    while (row >= 4 && prevIndexVal < 0) {
                        prevIndexVal = intMapRef.getInt(row--);
                    }
                    int startSQLpos = Math.max(0, prevIndexVal);
                    int dataZonePos = intMapRef.getInt(2);
                    intMapRef.setIntPos(dataZonePos + 1, startSQLpos);
                    domainName = intMapRef.readStrLatin1orNcharBytes(endSQLpos - startSQLpos);
                }
            } else {
                domainName = getTypeName();
            }
        }
        return domainName;
    }

    final URL getUrl() throws SQLException {
        throw wrapError(false, ErrorFactory.create(-22006));
    }

    protected final SQLException wrapError(boolean setting, SQLException e) throws SQLException {
        // Builds and returns a new exception rather than throwing it, which is why callers write
        // throw wrapError(...). The message gains a prefix such as "When getting column 3 of type
        // X: ", and SQLState and error code carry over. The driver's own subclass also keeps error
        // position and length, so its type survives wrapping. getTypeName may itself throw while
        // the message is built.
        if (e instanceof com.selnerio.jdbc.SQLException) {
            // If subclass of SQLException, subclass must be returned
            com.selnerio.jdbc.SQLException ee = (com.selnerio.jdbc.SQLException) e;
            SQLException wrap = new com.selnerio.jdbc.SQLException(
                "When " + (setting ? "setting" : "getting") + 
                " " + (isParameter ? "parameter" : "column") +
                    " " + columnIndex + 
                    " of type " + getTypeName() +
                    ": " + e.getMessage(),
                    e.getSQLState(),
                    e.getErrorCode(),
                    ee.getErrorPosition(),
                    ee.getErrorLength());
            return wrap;
        } else {
            SQLException wrap = new SQLException(
                "When " + (setting ? "setting" : "getting") + 
                " " + (isParameter ? "parameter" : "column") +
                    " " + columnIndex + 
                    " of type " + getTypeName() +
                    ": " + e.getMessage(),
                    e.getSQLState(),
                    e.getErrorCode());
            return wrap;
        }
    }
    
    protected final SQLException wrapErrorAsGet(SQLException e) throws SQLException {
        return wrapError(true, e);
    }

    /**
     * After this call, wrapError messages name a parameter instead of a column.
     */
    final void markParameter() {
        isParameter = true;
    }
}
