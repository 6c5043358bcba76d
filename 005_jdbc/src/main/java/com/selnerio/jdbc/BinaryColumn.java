/*
 * Describes a fixed or varying binary column in a row buffer and converts its bytes to and from
 * Java values. The varying form keeps a nested ColumnDescriptor holding the actual byte count just
 * past the data area. Writers update that count after storing non-null data, and readers fetch it
 * to know how many bytes to read. Numeric getters are refused and strings travel as hex text.
 * setOffsets must place both the data and the count field in the parameter and result layouts.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

// ---------------------------------------------------------------------------
class BinaryColumn extends ColumnBase {

    /**
     * Declared size in bytes, read from the type entry two slots past typeIndex.
     */
    private int length;
    /**
     * Count field for BINARY VARYING. It is null for fixed BINARY, and every method uses that null
     * check to tell the two forms apart.
     */
    private ColumnDescriptor varyingPart = null;

    BinaryColumn(IntMap map, int index, int typeIndex, int posIndex, boolean nullable, int block, 
                 boolean varying) throws SQLException {
        super(map, index, typeIndex, posIndex, nullable, block);
        length = map.readInt(typeIndex + 2);
        if (varying) {
            int l = DriverUtils.decimalDigitCount(length);
            // The width that DriverUtils.decimalDigitCount gives for the length must be 1 to 5;
            // otherwise construction fails with -22080, naming the type and length.
            if (l > 5 || l < 1) {
                throw DriverUtils.createExceptionWith2Args(-22080, "BINARY", Integer.toString(length));
            }
            // The count field sits after the data bytes plus one extra byte, so a length of 300
            // puts it at posIndex + 301; its width is l.
            varyingPart = new ColumnDescriptor(posIndex + length + 1, l, 0);
        }
    }


    // ---------------------------------------------------------------------------
    int getDataLength() {
        // Total buffer space: data bytes, the extra byte, and the count field's width when the
        // column is varying.
        return length + 1 + (varyingPart != null ? varyingPart.getDataLength() : 0);
    }


    // ---------------------------------------------------------------------------
    private int getDataLength(ColumnValueRow r) throws SQLException {
        // Bytes actually present: the full declared size for fixed columns, the stored count for
        // varying ones.
        if (varyingPart == null)
            return length;
        else
            return varyingPart.getInt(r);
    }


    // ---------------------------------------------------------------------------
    private void updateVaryingLength(ColumnValueRow r, int offset) throws SQLException {
        // Does nothing for fixed columns, whose size never changes.
        if (varyingPart != null)
            varyingPart.setInt(r, offset);
    }


    // ---------------------------------------------------------------------------
    int getDisplaySize()
    {
        // Allows two display characters per byte, matching the hex text that getString produces.
        return length * 2;
    }


    // ---------------------------------------------------------------------------
    int getSqlType() {
        if (varyingPart == null)
            return Types.BINARY;
        else
            return Types.VARBINARY;
    }


    // ---------------------------------------------------------------------------
    String getTypeName() {
        if (varyingPart == null)
            return "BINARY(" + length + ")";
        else
            return "BINARY VARYING(" + length + ")";
    }


    // ---------------------------------------------------------------------------
    Object getObject(StatementContext context, ColumnValueRow r) throws SQLException
    {
        return r.readBytes(this, getDataLength(r));
    }


    // ---------------------------------------------------------------------------
    String getJavaClassName() throws SQLException
    {
        return "[B";
    }


    // ---------------------------------------------------------------------------
    byte[] getBytes(ColumnValueRow r) throws SQLException
    {
        return r.readBytes(this, getDataLength(r));
    }


    // ---------------------------------------------------------------------------
    String getString(ColumnValueRow r) throws SQLException
    {
        // Renders the bytes through readHex rather than decoding them as characters.
        return r.readHex(this, getDataLength(r));
    }


    // ---------------------------------------------------------------------------
    InputStream getCharacterStream(StatementContext context, ColumnValueRow r) throws SQLException {
        return r.openStream(this, getDataLength(r), 1);
    }


    // ---------------------------------------------------------------------------
    float getFloat(ColumnValueRow r) throws SQLException
    {
        // Binary data has no numeric reading: float, double and both BigDecimal getters fail with
        // -22006.
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    double getDouble(ColumnValueRow r) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    BigDecimal getBigDecimal(ColumnValueRow r) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    BigDecimal getBigDecimalScaled(ColumnValueRow r, int paramScale) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    boolean isCaseSensitive()
    {
        return false;
    }


    // ---------------------------------------------------------------------------
    boolean isSigned()
    {
        return false;
    }


    // ---------------------------------------------------------------------------
    void setBinaryStreamValue(ColumnValueRow r, java.io.InputStream in, int length) throws SQLException
    {
        // writeStream receives the declared length as capacity along with the caller's length.
        // Only a non-negative result is recorded as the new count.
        int n = r.writeStream(this, this.length, in, length, 1);
        if (n >= 0) 
            updateVaryingLength(r, n);
    }


    // ---------------------------------------------------------------------------
    void setBinaryStream(StatementContext context, ColumnValueRow r, java.io.InputStream in, int length) throws SQLException
    {
        // Differs from setBinaryStreamValue only in the mode argument passed to writeStream.
        int n = r.writeStream(this, this.length, in, length, 3);
        if (n >= 0) 
            updateVaryingLength(r, n);
    }
    

    // ---------------------------------------------------------------------------
    void setBytes(StatementContext context, ColumnValueRow r, byte[] bytes) throws SQLException
    {
        // A null array still goes to writeBinary but leaves the varying count as it was.
        r.writeBinary(this, length, bytes);
        if (bytes != null)
            updateVaryingLength(r, bytes.length);
    }


    // ---------------------------------------------------------------------------
    void setString(StatementContext context, ColumnValueRow r, String value) throws SQLException
    {
        // Treats string input as hex text, not as characters.
        setHexString(r, value);
    }


    // ---------------------------------------------------------------------------
    void setHexString(ColumnValueRow r, String value) throws SQLException
    {
        r.writeHex(this, length, value);
        // The count is half the ASCII byte length of the hex text, so a four-character string
        // records 2 bytes.
        if (value != null)
            updateVaryingLength(r, DriverUtils.getAsciiBytes(value).length / 2);
    }


    // ---------------------------------------------------------------------------
    void setOffsets(int params, int results)
    {
        dataOffset = params;
        dataOutOffset = results;
        // Mirrors the constructor: the count field sits length + 1 bytes after each data offset.
        if (varyingPart != null)
            varyingPart.setOffsets(params + length + 1, results + length + 1);
    }
}
