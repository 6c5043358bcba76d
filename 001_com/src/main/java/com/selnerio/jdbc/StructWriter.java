/*
 * Serves as the SQLOutput that StructColumn.setObject passes to SQLData.writeSQL. Each written
 * value is stored into the next attribute column through that column's own setter, against the
 * shared codec. Values must be written in attribute order, one call per attribute. attributeIndex
 * advances on every call that passes checkIndex, and checkIndex rejects a write beyond the last
 * attribute with -22097. A setter failure is rethrown with the attribute name prefixed, keeping
 * the SQLState, error code, position and length.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLOutput;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

final class StructWriter implements SQLOutput {

    /**
     * The attribute columns of the calling StructColumn, shared with it and not copied; every
     * setter writes into the codec held in target.
     */
    private ColumnMetaData[] cols;
    private ColumnValueCodec target;
    /**
     * The next attribute to fill. It starts at 0 and only grows, so a writer serves a single
     * writeSQL call.
     */
    private int attributeIndex;

    StructWriter(ColumnMetaData[] columns, ColumnValueCodec target) {
        this.cols = columns;
        this.target = target;
        this.attributeIndex = 0;
    }

    /**
     * With three attributes, indices 0 to 2 pass, and a fourth write sees 3 >= 3 and fails.
     * Writing fewer values than there are attributes is not detected here.
     */
    private final void checkIndex() throws java.sql.SQLException {
        if (this.attributeIndex >= this.cols.length) {
            throw DriverUtil.createException(-22097);
        }
    }

    public final void writeArray(Array x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // The Array argument is not used; the column's setUnsupported decides the outcome.
            this.cols[this.attributeIndex++].setUnsupported();
        }
        catch (SQLException e1) {
            // attributeIndex has already been advanced, so the failed attribute is at
            // attributeIndex - 1. That attribute stays consumed: a caller that catches the error
            // and continues moves on to the next attribute.
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeAsciiStream(InputStream x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setBinaryStream(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeBigDecimal(BigDecimal x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setBigDecimal(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeBinaryStream(InputStream x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setAsciiStream(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeBlob(java.sql.Blob x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // Setters that take a statement context get null, since the writer holds none; the
            // same holds for bytes, clobs, strings and nested objects.
            this.cols[this.attributeIndex++].setBlob(null, this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeBoolean(boolean x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // For example, writeBoolean on a DATE attribute makes DateType.setBoolean throw
            // -22006, rethrown below as "On attribute", the column name and the original message.
            this.cols[this.attributeIndex++].setBoolean(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeByte(byte x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setByte(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeBytes(byte[] x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setBytes(null, this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeCharacterStream(Reader x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setCharacterStream(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeClob(java.sql.Clob x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setClob(null, this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeDate(Date x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // A null Date reaches the column setter as is; on a DATE attribute, DateType.setDate
            // then stores SQL NULL.
            this.cols[this.attributeIndex++].setDate(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeDouble(double x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // A DATE attribute refuses doubles, floats, longs and BigDecimals with -22006, so
            // those writes fail against it with the attribute name prefixed.
            this.cols[this.attributeIndex++].setDouble(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeFloat(float x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setFloat(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeInt(int x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setInt(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeLong(long x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setLong(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeObject(SQLData x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // On a structured attribute this reaches StructColumn.setObject, which writes the
            // nested SQLData through a new StructWriter over that attribute's own columns.
            this.cols[this.attributeIndex++].setObject(null, this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeRef(Ref x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // The Ref argument is not used; the column's setArray decides the outcome.
            this.cols[this.attributeIndex++].setArray();
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeShort(short x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setShort(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeString(String x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // On a DATE attribute this goes through DateType.setString, including its fallback
            // that accepts timestamp text only at midnight.
            this.cols[this.attributeIndex++].setString(null, this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeStruct(java.sql.Struct x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // StructColumn.setObject then checks the given Struct's type id and attribute count
            // against the attribute's type.
            this.cols[this.attributeIndex++].setObject(null, this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeTime(Time x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            this.cols[this.attributeIndex++].setTime(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeTimestamp(Timestamp x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // On a DATE attribute, a Timestamp is kept if the codec takes its text or if it is
            // exactly midnight; otherwise the write fails with -22061, prefixed with the attribute
            // name.
            this.cols[this.attributeIndex++].setTimestamp(this.target, x);
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeURL(URL x) throws java.sql.SQLException {
        this.checkIndex();
        try {
            // The URL argument is not used; the column's setURL decides the outcome.
            this.cols[this.attributeIndex++].setURL();
        }
        catch (SQLException e1) {
            throw new SQLException("On attribute " + this.cols[this.attributeIndex - 1].getColumnName() + ": " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), e1.getErrorPosition(), e1.getErrorLength());
        }
    }

    public final void writeNString(String x) throws java.sql.SQLException {
        // These four writers throw before checkIndex and leave attributeIndex unchanged.
        throw new SQLFeatureNotSupportedException();
    }

    public final void writeNClob(NClob x) throws java.sql.SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public final void writeRowId(RowId x) throws java.sql.SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public final void writeSQLXML(SQLXML x) throws java.sql.SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
