/*
 * Maps a one-byte BOOLEAN column onto JDBC getters and setters, with every value access going
 * through the codec's boolean read or write. Numeric getters turn the stored flag into 1 or 0, and
 * numeric setters store true for any non-zero value. Strings read as "TRUE" or "FALSE". When
 * writing, "1", "0", "true" and "false" are accepted in any case, with surrounding whitespace
 * ignored, and parsing uses a char buffer borrowed from the session's array pool. getBytes always
 * throws.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * This is the class that implements the Types data type BOOLEAN.
 */
final class BooleanType extends ColumnInfo {

    BooleanType(IntMap buffer, int byteOrder, int dataSize, int protocolNumber,
            int sqlLongMax, boolean querable, int bufferlen) throws SQLException {
        super(buffer, byteOrder, dataSize, protocolNumber, sqlLongMax, querable, bufferlen);
    }

    /**
     * Returns the number of bytes that this data type occupies
     */
    final int getDataLength() {
        return 1;
    }

    /**
     * Returns the display size.
     */
    final int getDisplaySize() {
        // Five is the length of "FALSE", the longer of the two strings getString returns.
        return 5;
    }

    final int getJdbcType() {
        return 16;
    }

    final String getTypeName() {
        return "BOOLEAN";
    }

    final String getColumnClassName() throws SQLException {
        return "java.lang.Boolean";
    }

    final byte[] getBytes(ColumnCodec codec)
            throws java.sql.SQLException {
        throw wrapError(false, ErrorFactory.errorOf(-22006));
    }

    final String getString(ColumnCodec codec)
            throws java.sql.SQLException {
        // The NULL test at dataOutOffset comes first, so a NULL column yields null rather than
        // either string.
        if (codec.checkNull(this, dataOutOffset)) {
            return null;
        } else {
            return (codec.getBoolean(this) ? "TRUE" : "FALSE");
        }
    }

    /**
     * Unlike getString and getObject, this reads the flag with no NULL check. Whatever
     * codec.getBoolean gives for a NULL column is passed on, and the int, long, float and double
     * getters inherit that.
     */
    final boolean getBoolean(ColumnCodec codec)
            throws java.sql.SQLException {
        return codec.getBoolean(this);
    }

    final void setBoolean(ColumnCodec codec, boolean boo)
            throws java.sql.SQLException {
        codec.setBoolean(this, boo);
    }

    final int getInt(ColumnCodec codec)
            throws java.sql.SQLException {
        return (codec.getBoolean(this) ? 1 : 0);
    }

    final long getLong(ColumnCodec codec)
            throws java.sql.SQLException {
        return (codec.getBoolean(this) ? 1l : 0l);
    }

    /**
     * Any non-zero value stores true; for example, -5 and 2 both become true.
     */
    final void setLong(ColumnCodec codec, long value)
            throws java.sql.SQLException {
        codec.setBoolean(this, (value != 0));
    }

    final float getFloat(ColumnCodec codec)
            throws java.sql.SQLException {
        return (codec.getBoolean(this) ? 1.0f : 0.0f);
    }

    final void setFloat(ColumnCodec codec, float value)
            throws java.sql.SQLException {
        codec.setBoolean(this, (value != 0.0f));
    }

    final double getDouble(ColumnCodec codec)
            throws java.sql.SQLException {
        return (codec.getBoolean(this) ? 1.0 : 0.0);
    }

    final void setDouble(ColumnCodec codec, double value)
            throws java.sql.SQLException {
        codec.setBoolean(this, (value != 0.0));
    }

    final BigDecimal getBigDecimal(ColumnCodec codec)
            throws java.sql.SQLException {
        BigDecimal result = null;

        if (codec.checkNull(this, dataOutOffset)) {
            return result;
        } else {
            // new BigDecimal(1.0) and new BigDecimal(0.0) produce 1 and 0 with no fractional
            // digits.
            result = (codec.getBoolean(this) ? new BigDecimal(1.0) : new BigDecimal(0.0));
        }
        return result;
    }

    final BigDecimal getScaledBigDecimal(ColumnCodec codec, int scale)
            throws java.sql.SQLException {
        // The scale argument is ignored, so the result is always 1, 0 or null, as getBigDecimal
        // gives.
        return getBigDecimal(codec);
    }

    final void setBigDecimal(ColumnCodec codec, BigDecimal bd)
            throws java.sql.SQLException {
        if (bd == null) {
            codec.setNull(this);
        } else {
            // compareTo ignores scale, so 0.00 counts as zero and stores false, while 0.01 stores
            // true.
            codec.setBoolean(this, (bd.compareTo(new BigDecimal(0.0)) != 0));
        }
    }

    final boolean isSearchable() {
        return false;
    }

    final void setString(StatementHandle stmt, ColumnCodec codec, String content)
            throws SQLException {
        if (content == null) {
            codec.setNull(this);
        } else {
            int length = content.length();
            // The pooled buffer must go back to the pool on every exit, so both the accepting path
            // and the rejecting branch release it.
            char[] chars = codec.session.arrayPool.newChars(length);
            content.getChars(0, length, chars, 0);
            int i = 0;
            int j = length - 1;

            // skip leading and trailing whitespace
            while (i < length && Character.isWhitespace(chars[i]))
                i++;
            // This loop stops at i, so an empty or all-whitespace string leaves a span of zero and
            // falls through to the error. For example, "" gives i = 0 and j = -1.
            while (j > i && Character.isWhitespace(chars[j]))
                j--;

            // The trimmed span is chars[i..j]. For example, "  True " gives i = 2, j = 5 and span
            // length 4, so it matches the TRUE branch. toUpperCase leaves '1' and '0' unchanged.
            if ((j - i + 1 == 1) && Character.toUpperCase(chars[i]) == '1') {
                codec.setBoolean(this, true);
            } else if ((j - i + 1 == 1) && Character.toUpperCase(chars[i]) == '0') {
                codec.setBoolean(this, false);
            } else if (j - i + 1 == 4 && Character.toUpperCase(chars[i]) == 'T'
                    && Character.toUpperCase(chars[i + 1]) == 'R'
                    && Character.toUpperCase(chars[i + 2]) == 'U'
                    && Character.toUpperCase(chars[i + 3]) == 'E') {
                codec.setBoolean(this, true);
            } else if (j - i + 1 == 5 && Character.toUpperCase(chars[i]) == 'F'
                    && Character.toUpperCase(chars[i + 1]) == 'A'
                    && Character.toUpperCase(chars[i + 2]) == 'L'
                    && Character.toUpperCase(chars[i + 3]) == 'S'
                    && Character.toUpperCase(chars[i + 4]) == 'E') {
                codec.setBoolean(this, false);
            } else {
                // The buffer is released before the throw so it is not lost when the text is
                // rejected. The error message quotes the original, untrimmed content.
                codec.session.arrayPool.releaseChars(chars);
                throw wrapError(ErrorFactory.errorOf(-22094, "java.lang.String", "\"" + content + "\"", "BOOLEAN"));
            }

            codec.session.arrayPool.releaseChars(chars);
        }
    }

    final Object getObject(StatementHandle stmt, ColumnCodec codec)
            throws SQLException {
        if (codec.checkNull(this, dataOutOffset)) {
            return null;
        } else {
            // The shared Boolean.TRUE and Boolean.FALSE constants are returned rather than new
            // instances.
            return (getBoolean(codec) ? Boolean.TRUE : Boolean.FALSE);
        }
    }
}
