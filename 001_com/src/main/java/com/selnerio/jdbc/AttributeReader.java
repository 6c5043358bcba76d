/*
 * Implements the JDBC SQLInput stream over the attribute columns of a StructColumn, handing out
 * its attributes one at a time in declaration order. Each typed read checks the shared cursor
 * row.attributeIndex against row.attributes.length. It then calls that attribute column's getter
 * with the ColumnValueCodec given at construction. Once the check passes, the cursor advances in a
 * finally block, even when the getter throws. A getter failure is rethrown as a new SQLException
 * that keeps the original state, code, position and length, with the attribute's column name put
 * before the message. wasNull looks back at the attribute that was consumed last.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.sql.Array;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInput;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

/**
 * Holds no cursor of its own, because all position state lives in StructColumn.attributeIndex. Two
 * readers interleaving reads over one row therefore move the same cursor.
 */
final class AttributeReader implements SQLInput {

    /**
     * The StructColumn whose attributes array is read. Its attributeIndex field is the cursor that
     * every read method advances.
     */
    private StructColumn row;
    /**
     * Passed to every attribute getter that takes a codec. readArray, readRef and readURL call
     * their getters without it.
     */
    private ColumnValueCodec context;
    /**
     * Raw map forwarded only by readObject; every other read ignores it.
     */
    private Map typeMap;

    /**
     * Rewinds the row's cursor to attribute 0, so reads start from the first attribute however far
     * an earlier reader on the same StructColumn got.
     */
    AttributeReader(StructColumn r, ColumnValueCodec ctx, Map map) {
        row = r;
        context = ctx;
        typeMap = map;
        r.attributeIndex = 0;
    }

    /**
     * Throws driver error -22097 once every attribute has been consumed. Callers run it before
     * their try block, so an over-read does not move the cursor any further. Example: with 3
     * attributes, the fourth read sees index 3 >= 3 and throws.
     */
    private final void checkIndex() throws java.sql.SQLException {
        if (row.attributeIndex >= row.attributes.length)
            throw DriverUtil.createException(-22097);
    }

    /**
     * Unlike most reads, the array getter takes no codec and no context argument.
     */
    @Override
    public final Array readArray() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getArray();
        }
        catch (SQLException e) {
            // The finally block runs only after this new exception has been built, so
            // attributeIndex still points at the failing attribute. The message reads "On
            // attribute <name>: " followed by the original text.
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            // Because the cursor advances in finally, a failed read still consumes its attribute,
            // and the next call reads the following attribute instead of retrying.
            ++row.attributeIndex;
        }
    }

    @Override
    public final InputStream readAsciiStream() throws java.sql.SQLException {
        checkIndex();
        try {
            // The stream, blob and clob getters get null as their first argument and the codec as
            // their second; readBinaryStream, readBlob, readCharacterStream and readClob do the
            // same.
            return row.attributes[row.attributeIndex].getAsciiStream(null, context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final java.math.BigDecimal readBigDecimal() throws java.sql.SQLException  {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getBigDecimal(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final InputStream readBinaryStream() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getBinaryStream(null, context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final java.sql.Blob readBlob() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getBlob(null, context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    /**
     * Primitive reads return whatever the column getter yields for SQL NULL, so a caller can tell
     * NULL apart only by calling wasNull right afterwards.
     */
    @Override
    public final boolean readBoolean() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getBoolean(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final byte readByte() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getByte(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final byte[] readBytes() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getBytes(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final java.io.Reader readCharacterStream() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getCharacterStream(null, context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final java.sql.Clob readClob() throws java.sql.SQLException  {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getClob(null, context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final Date readDate() throws java.sql.SQLException {
        checkIndex();
        try {
            // Date, time and timestamp conversion is left entirely to the column getter and the
            // codec; this reader applies no calendar.
            return row.attributes[row.attributeIndex].getDate(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final double readDouble() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getDouble(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final float readFloat() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getFloat(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final int readInt() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getInt(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final long readLong() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getLong(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    /**
     * readNClob, readNString, readRowId and readSQLXML throw SQLFeatureNotSupportedException
     * without calling checkIndex, so they leave the cursor on the same attribute.
     */
    @Override
    public final NClob readNClob() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public final String readNString() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    /**
     * The only read that forwards typeMap, passing it to getObject together with a null first
     * argument and the codec.
     */
    @Override
    public final Object readObject() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getObject(null, context, typeMap);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final Ref readRef() throws java.sql.SQLException  {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getRef();
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final RowId readRowId() throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    @Override
    public final short readShort() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getShort(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final SQLXML readSQLXML() throws java.sql.SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public final String readString() throws java.sql.SQLException {
        checkIndex();
        try {
            // Returns the attribute column's string form. For an interval attribute this is the
            // route to its text, since its numeric getters refuse.
            return row.attributes[row.attributeIndex].getString(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final Time readTime() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getTime(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    @Override
    public final Timestamp readTimestamp() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getTimestamp(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

    /**
     * Reports on the attribute read last, which sits at attributeIndex - 1 because every read that
     * passed checkIndex has advanced the cursor, whether it succeeded or failed.
     */
    @Override
    public final boolean wasNull() throws java.sql.SQLException {
        // Before any read since construction the cursor is 0 and there is no previous attribute,
        // so the answer is false rather than a lookup at index -1.
        if (row.attributeIndex == 0) return false;
        try {
            // The unsupported reads do not advance the cursor, so after one of them this still
            // reports on the attribute before it.
            return row.attributes[row.attributeIndex - 1].wasNull(context);
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex-1].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
    }

    /**
     * Like readArray and readRef, this passes no codec to the column getter.
     */
    @Override
    public final java.net.URL readURL() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.attributeIndex].getURL();
        }
        catch (SQLException e) {
            throw new SQLException("On attribute " + row.attributes[row.attributeIndex].getColumnName()
                    + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(),
                    e.getErrorPosition(), e.getErrorLength());
        }
        finally {
            ++row.attributeIndex;
        }
    }

}
