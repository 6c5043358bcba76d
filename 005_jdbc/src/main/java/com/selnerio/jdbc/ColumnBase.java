/*
 * ColumnBase holds the metadata shared by every column type and the default behaviour for reading
 * and writing its values. The packet constructor fills the metadata from fixed slots of a column
 * descriptor. The plain constructor sets neutral defaults. Each read and write that is not
 * overridden throws error -22006, so a subclass overrides only the conversions it supports. Byte,
 * short and int reads narrow the result of readLong with a range check, and the matching writes
 * widen to writeLong. writeObject chooses a typed writer from the runtime class of the value.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

// Abstract base class for all column type implementations.
abstract class ColumnBase {
    
    // Callback for receiving warnings and null status from column reads.
    protected ResultCallback listener;
    protected String columnName;
    protected int displaySize;
    protected int index;
    /**
     * Decimal digit fields: the tens digit marks LOB kinds (2, or 3 for blob) and the hundreds
     * digit marks fixed (1), variable (2) or stream (3) length, so 230 is a variable-length blob.
     */
    protected int flags;
    protected boolean nullable;
    /**
     * No constructor sets this, so it stays 0 until setIndexAndPosition is called.
     */
    protected int position;
    protected int scale;
    protected int precision;
    protected int mode;
    
    /**
     * Metadata comes from descriptor slots base+6 to base+9. Slot base+4 gives the offset of the
     * name and slot base+5 gives its length, so the seek has to come before readFixedString, which
     * is passed only a length.
     */
    ColumnBase(PacketBuffer buf, int offset, int base, int idx, boolean isNullable, int rdMode) {
        listener = null;
        displaySize = buf.readInt(base + 6);
        precision = buf.readInt(base + 7);
        scale = buf.readInt(base + 8);
        flags = buf.readInt(base + 9);
        buf.seekToColumnOffset(offset, buf.readInt(base + 4));
        columnName = buf.readFixedString(buf.readInt(base + 5));
        index = idx;
        nullable = isNullable;
        mode = rdMode;
    }
    
    /**
     * Builds a column with no descriptor: empty name, zero sizes and flags, mode 0, and nullable
     * set to true, so writeNull and writeObject(null) are accepted.
     */
    ColumnBase(int idx) {
        listener = null;
        displaySize = 0;
        precision = 0;
        scale = 0;
        flags = 0;
        columnName = "";
        index = idx;
        nullable = true;
        mode = 0;
    }
    
    int getDisplaySize() {
        return displaySize;
    }
    
    int getPrecision() {
        return precision;
    }
    
    /**
     * Both constructors leave the listener null, so it stays null until this is called.
     */
    void setListener(ResultCallback listener) {
        this.listener = listener;
    }
    
    abstract int getMode();
    
    abstract int getFieldLength()
    throws SQLException;
    
    abstract int getSqlType()
    throws SQLException;
    
    abstract String describe()
    throws SQLException;
    
    abstract Object readValue(StatementInfo statStat, ColumnBuffer col)
    throws SQLException;
    
    abstract String getJavaClassName()
    throws SQLException;
    
    boolean isNullable() {
        return nullable;
    }
    
    /**
     * These defaults describe a writable, searchable, signed column, and a subclass overrides any
     * that differ.
     */
    boolean isReadOnly() {
        return false;
    }
    
    boolean isSearchable() {
        return true;
    }
    
    boolean isSigned() {
        return true;
    }

    /**
     * Exact negation of isLobKind. (flags / 10) % 10 is the tens digit, so flags 30 and 230 both
     * give 3.
     */
    boolean isScalarKind() {
        return (((flags / 10) % 10) != 2 && ((flags / 10) % 10) != 3);
    }

    boolean isLobKind() {
        return (((flags / 10) % 10) ==  2 || ((flags / 10) % 10) == 3);
    }

    boolean isBlobKind() {
        return (((flags / 10) % 10) ==  3);
    }

    boolean isFixedLengthKind() {
        // Only hundreds digits 1, 2 and 3 are recognised, so with flags 30 (hundreds digit 0) none
        // of the three length-kind checks is true.
        return ((flags / 100) % 10) ==  1;
    }

    boolean isVariableLengthKind() {
        return ((flags / 100) % 10) ==  2;
    }

    boolean isStreamKind() {
        return ((flags / 100) % 10) ==  3;
    }

    InputStream readBinaryStream(StatementInfo statStat, ColumnBuffer buf)
    throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    InputStream readAsciiStream(StatementInfo statStat, ColumnBuffer buf)
    throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    boolean readBoolean(ColumnBuffer buf) throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    /**
     * Narrows through readLong and checks the round trip: a stored 300 casts to byte 44, the two
     * differ, and error -22047 is thrown instead of a wrapped value.
     */
    byte readByte(ColumnBuffer buf) throws SQLException {
        long l = readLong(buf);
        byte b = (byte)l;
        if(l != b) {
            throw ErrorFactory.createSqlExceptionByCode(-22047);
        }
        return b;
    }
    
    byte[] readBytes(ColumnBuffer buf) throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    /**
     * Same round-trip check as readByte: 3000000000 casts to a different int and gives -22047.
     */
    int readInt(ColumnBuffer buf) throws SQLException {
        long l = readLong(buf);
        int i = (int)l;
        if(l != i) {
            throw ErrorFactory.createSqlExceptionByCode(-22047);
        }
        return i;
    }
    
    long readLong(ColumnBuffer buf) throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    /**
     * 40000 does not fit a short, and the cast changes it, so -22047 is thrown.
     */
    short readShort(ColumnBuffer buf) throws SQLException {
        long l = readLong(buf);
        short s = (short)l;
        if(l != s) {
            throw ErrorFactory.createSqlExceptionByCode(-22047);
        }
        return s;
    }
    
    String readString(ColumnBuffer buf) throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    String readText(ColumnBuffer buf) throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    void writeAsciiStream(StatementInfo statInfo, ColumnBuffer buf, InputStream x, int length)
    throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    void writeBinaryStream(StatementInfo statInfo, ColumnBuffer buf, InputStream x, int length)
    throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    void writeBoolean(ColumnBuffer buf, boolean x)
    throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    /**
     * A subclass that overrides writeLong also gets writeByte, writeShort and writeInt, because
     * each one widens to it.
     */
    void writeByte(ColumnBuffer buf, byte x)
    throws SQLException {
        writeLong(buf, x);
    }
    
    void writeBytes(StatementInfo statInfo, ColumnBuffer buf, byte x[])
    throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    void writeCharacterStream(StatementInfo statInfo, ColumnBuffer buf, Reader reader, int length)
    throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    void writeInt(ColumnBuffer buf, int x) throws SQLException {
        writeLong(buf, x);
    }
    
    void writeLong(ColumnBuffer buf, long x) throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    /**
     * jdbcsType is not used here. A column that is not nullable rejects the write with -22029, and
     * any other column marks itself null in the buffer.
     */
    void writeNull(ColumnBuffer buf, int jdbcsType)
    throws SQLException {
        if (!nullable) {
            throw ErrorFactory.createSqlExceptionByCode(-22029);
        }
        else {
            buf.setNull(this);
        }
    }
    
    /**
     * The string is ignored, and this behaves exactly like writeNull.
     */
    void writeNullString(ColumnBuffer buf, int jdbcsType, String s)
    throws SQLException {
        writeNull(buf, jdbcsType);
    }
    
    /**
     * Null is checked before any type test, so a null on a non-nullable column gives -22029 rather
     * than -22006. Types without a branch here, such as Short or Double, get -22006 and are not
     * widened.
     */
    void writeObject(StatementInfo statInfo, ColumnBuffer buf, Object obj) throws SQLException{
       if (obj == null) {
           if (!nullable) {
               throw ErrorFactory.createSqlExceptionByCode(-22029);
           }
           buf.setNull(this);
       }
       else if (obj instanceof String) {
           writeString(statInfo, buf, (String)obj);
       }
       else if (obj instanceof Boolean) {
           writeBoolean(buf, ((Boolean)obj).booleanValue());
       }
       else if (obj instanceof Integer) {
           writeInt(buf, ((Integer)obj).intValue());
       }
       else if (obj instanceof Long) {
           writeLong(buf, ((Long)obj).longValue());       
       }
       else if (obj instanceof byte[]) {
           writeBytes(statInfo, buf, (byte[]) obj);
       }
       else if (obj instanceof Clob) {
           writeClob(statInfo, buf, (Clob)obj);
       }
       else if (obj instanceof Blob) {
           writeBlob(statInfo, buf, (Blob)obj);
       }
       else {
           throw ErrorFactory.createSqlExceptionByCode(-22006);
       }
    }
    
    /**
     * The decimals argument is dropped, and the value is written as writeObject writes it.
     */
    void writeObjectScaled(StatementInfo statInfo, ColumnBuffer buf, Object obj, int decimals)
    throws SQLException {
        writeObject(statInfo, buf, obj);
    }
    
    /**
     * Scale and precision are dropped as well, since the value goes straight to writeObject.
     */
    void writeObjectScaledPrecision(StatementInfo statInfo, ColumnBuffer buf, Object obj, int scale, int precision)
    throws SQLException {
        writeObject(statInfo, buf, obj);
    }
    
    void writeShort(ColumnBuffer buf, short x)
    throws SQLException {
        writeLong(buf, x);
    }
    
    void writeString(StatementInfo statInfo, ColumnBuffer buf, String s) throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    Blob readBlob(StatementInfo statInfo, ColumnBuffer buf) throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    Reader readCharacterStream(StatementInfo statInfo, ColumnBuffer buf) throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    Clob readClob(StatementInfo statInfo, ColumnBuffer buf) throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    void writeBlob(StatementInfo statInfo, ColumnBuffer buf, Blob x)
    throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    void writeClob(StatementInfo statInfo, ColumnBuffer buf, Clob x)
    throws SQLException {
        throw ErrorFactory.createSqlExceptionByCode(-22006);
    }
    
    /**
     * This is the only place where position is set, and it also replaces the index given to the
     * constructor.
     */
    void setIndexAndPosition(int idx, int pos) {
        index = idx;
        position = pos;
    }
    
    /**
     * Left-pads with zeros to ten characters, so "42" becomes "0000000042", and a string of ten or
     * more characters is returned unchanged.
     */
    String padToTenDigits(String s) {
        if (s.length() < 10)
            return ((new StringBuffer()).append(ErrorFactory.repeatChar('0', 10 - s.length())).append(s)).toString();
        else
            return s;
    }
    
    /**
     * Adds 19 - j zeros so the '.' ends up at index 19. For "123.45", j is 3, so 16 zeros are
     * added. A string with no dot has j equal to -1 and gets 20 zeros.
     */
    String padToNineteenChars(String s) {
        int j = s.lastIndexOf('.');
        if (j < 19)
            return ((new StringBuffer()).append(ErrorFactory.repeatChar('0', 19 - j)).append(s)).toString();
        else
            return s;
    }
}
