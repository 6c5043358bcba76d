/*
 * Maps a fixed-length or varying-length binary column onto JDBC getters and setters. The
 * constructor reads the declared byte length from the column descriptor. For a varying column it
 * also builds a length-prefix field that sits right after the data bytes. setOffsets must be
 * called so both the data and that prefix know where they sit in the row buffers. Reads take the
 * byte count from the prefix when there is one and hand it to the codec for raw bytes, a hex
 * string or a stream; writes give the codec the declared length, then store the actual count in
 * the prefix. Numeric getters throw.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

class BinaryType extends ColumnInfo {

    private ColumnType varyingPart = null;
    private int        length;

    /**
     * The declared length is read from the descriptor at dataSize + 2. For a varying column,
     * ErrorFactory.lengthOf sizes the prefix from that length, and a size outside 1 to 5 rejects
     * the column with error -22080 naming the length. So a varying instance that was constructed
     * always has a prefix.
     */
    BinaryType(IntMap buffer, int byteOrder, int dataSize, int protocolNumber,
               int sqlLongMax, boolean querable, int fbuflen, boolean varying) throws SQLException {
        super(buffer, byteOrder, dataSize, protocolNumber, sqlLongMax, querable, fbuflen);
        assert protocolNumber >= 2;
        assert protocolNumber >= 3;
        assert protocolNumber > 0;

        length = buffer.getInt(dataSize + 1 + 1);
        if (varying) {
            int prefixLengthSize = ErrorFactory.lengthOf((long) length);
            if (prefixLengthSize <= 5 && prefixLengthSize > 0) {
                varyingPart =
                        new ColumnType(sqlLongMax + length + 1,
                        prefixLengthSize, 0);
            } else {
                throw ErrorFactory.errorOf(-22080, "BINARY", Integer.toString(length));
            }
        }
    }

    /**
     * Row space is the declared bytes plus one, plus the prefix width when varying. For example,
     * length 10 with a prefix whose getMaxLength is 2 needs 13 bytes.
     */
    final int getDataLength() {
        return length + 1 + ((varyingPart != null) ? varyingPart.getMaxLength() : 0);
    }

    /**
     * A fixed column always reports its declared length. A varying one reads the stored count from
     * the current row, so the codec must already be positioned on a row.
     */
    private int readLength(ColumnCodec codec) throws SQLException {
        if (varyingPart==null) return length;
        return varyingPart.getInt(codec);
    }

    private void writeLength(ColumnCodec codec, int len) throws SQLException {
        if (varyingPart!=null) varyingPart.writeLength(codec, len);
    }

    // shown as hex digits, two per byte
    final int getDisplaySize() {
        return length << 1;
    }

    final int getJdbcType() {
        return (varyingPart==null) ? -2 : -3;
    }

    final String getTypeName() {
        if (varyingPart==null) {
            return "BINARY(" + length + ")";
        } else {
            return "BINARY VARYING(" + length + ")";
        }
    }

    /**
     * Reads the length prefix from the row when the type is varying
     * @return an object (byte[] for this binary type)
     */
    final Object getObject(StatementHandle stmt, ColumnCodec codec)
            throws SQLException{
        return codec.getBytes(this, readLength(codec));
    }

    final String getColumnClassName() throws SQLException {
        return "[B";
    }

    final String getString(ColumnCodec codec)
            throws SQLException {
        return codec.getHexString(this, readLength(codec));
    }

    final java.io.InputStream getBinaryStream( StatementHandle stmt, ColumnCodec codec)
            throws SQLException {
        return codec.openBinaryStream(this, readLength(codec), 1);
    }

    final byte[] getBytes(ColumnCodec codec)
            throws SQLException {
        return codec.getBytes(this, readLength(codec));
    }

    final float getFloat(ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.errorOf(-22006));
    }

    final double getDouble(ColumnCodec codec) throws SQLException {
        throw wrapError(false, ErrorFactory.errorOf(-22006));
    }


    final BigDecimal getBigDecimal(ColumnCodec codec)
            throws java.sql.SQLException{
        throw wrapError(false, ErrorFactory.errorOf(-22006));
    }

    final BigDecimal getScaledBigDecimal(ColumnCodec codec, int scale )
            throws java.sql.SQLException{
        throw wrapError(false, ErrorFactory.errorOf(-22006));
    }

    final boolean isSigned() {
        return false;
    }

    final boolean isSearchable() {
        return false;
    }

    /**
     * The codec receives the declared length, not content.length, as the size limit. The prefix is
     * written only for non-null content, so a null writes no prefix.
     */
    final void setBytes(StatementHandle stmt, ColumnCodec codec, byte[] content)
            throws SQLException {
        codec.setBytes(this, length, content);
        if (content != null) {
            writeLength(codec, content.length);
        }
    }

    /**
     * @param stmt not used by binary types
     */
    final void setString(StatementHandle stmt, ColumnCodec codec, String content)
            throws SQLException {
        // The stored byte count is half the character count, since two hex digits make one byte;
        // for example "0AFF" stores 2.
        codec.setHexString(this, length, content);
        if (content != null) {
            writeLength(codec, content.length() / 2);
        }
    }

    /**
     * A negative count from the codec skips the prefix write. Otherwise the number of bytes the
     * codec reports reading becomes the stored length.
     */
    final void setAsciiStreamWithLength(StatementHandle stmt, ColumnCodec codec, java.io.InputStream desc, int byteLength)
            throws SQLException {
        int streamBytesReadLength = codec.setStreamWithLength(this, length, desc, byteLength);
        if(streamBytesReadLength >= 0){
           writeLength(codec, streamBytesReadLength);
        }

    }

    final void setAsciiStream(ColumnCodec codec, java.io.InputStream desc)
            throws java.sql.SQLException{
        int streamBytesReadLength = codec.setStream(this, length, desc);
        if(streamBytesReadLength >= 0){
           writeLength(codec, streamBytesReadLength);
        }
    }

    /**
     * In both the input and output buffers the prefix sits length + 1 bytes past the data start,
     * which matches the layout getDataLength sizes. For example, data at 100 with length 10 puts
     * the prefix at 111.
     */
    final void setOffsets(int decoupleMe, int decoupleYou) {
        dataOffset    = decoupleMe;
        dataOutOffset = decoupleYou;
        if (varyingPart!=null) {
            varyingPart.setOffsets(decoupleMe + length + 1, decoupleYou + length + 1);
        }
    }
}
