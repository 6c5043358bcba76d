/*
 * Maps SMALLINT, INTEGER and BIGINT columns onto JDBC getters and setters. The descriptor's type
 * code is both the byte width of the value and, with its low bit cleared, the selector of SQL type
 * name, Java class and object wrapper. getLong, getString, getFloat and getDouble read through
 * codec.readLong at dataOutOffset, and the non-NULL setter paths write through codec.writeLong at
 * dataOffset. Floating-point, BigDecimal and string setters convert to long first and translate
 * codec errors. NULL reads give 0 from the numeric getters and null from getString and getObject.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

//
// general SMALLINT, INTEGER and BIGINT column type
//
class IntegerType extends ColumnBase {

    private int typeCode;
    private int precision;

    /**
     * The type code, read at dataSize + 2, is kept and also returned as the data length. Precision
     * is the absolute value of the entry at dataSize + 1 and appears only in setString's error
     * messages.
     */
    IntegerType(IntMap buffer, int byteOrder, int dataSize, int protocolNumber,
            int sqlLongMax, boolean querable, int fbuflen) {
        super(buffer, byteOrder, dataSize, protocolNumber, sqlLongMax, querable, fbuflen);

        assert protocolNumber >= 2;
        assert protocolNumber >= 3;
        assert protocolNumber > 0;

        typeCode           = buffer.getInt(dataSize + 1 + 1);
        buffer.getInt(dataSize + 1 + 2);
        precision         = Math.abs(buffer.getInt(dataSize + 1));

        if(protocolNumber >= 8){
           buffer.getInt(dataSize + 1 + 7);
        }
    }

    /**
     * The type code also serves as the width argument passed to readLong and writeLong.
     */
    final int getDataLength() {
        return typeCode;
    }

    final long getLong(ColumnCodec codec) throws SQLException {
        return (codec.checkNull(this, dataOutOffset))
                ? 0
                : codec.readLong(dataOutOffset, typeCode);
    }

    final void setLong(ColumnCodec codec, long value) throws SQLException {
        codec.writeLong(dataOffset, typeCode, value);
    }

    final void setFloat(ColumnCodec codec, float value) throws SQLException {
        if(Float.isInfinite(value) || Float.isNaN(value)){
           throw wrapError(ErrorFactory.errorOf(-22047));
        }
        // NaN and infinities have already been rejected. For type codes under 8 the long-range
        // check is skipped and the truncated value goes straight to writeLong; for wider codes, a
        // value outside the long range is rejected with -22047.
        if (typeCode < 8 || (value <= Long.MAX_VALUE && value >= Long.MIN_VALUE)) {
            try {
                // The cast truncates toward zero, so 2.9f becomes 2 and -2.9f becomes -2.
                codec.writeLong(dataOffset, typeCode, (long) value);
            } catch (SQLException e) {
                // Codec errors with SQL state 22001 or 22003 are rethrown wrapped. Any other error
                // becomes -22046, with the original message, state and error code appended in
                // parentheses.
                if (e.getSQLState().equals("22001") ||
                        e.getSQLState().equals("22003")) {
                    throw wrapError(e);
                } else {
                    throw wrapError(ErrorFactory.errorOf(-22046, e.getMessage() + " (" + e.getSQLState() + "," + e.getErrorCode() + ")"));
                }
            }
        } else {
            throw wrapError(ErrorFactory.errorOf(-22047));
        }
    }

    /**
     * Mirrors setFloat for doubles, with the same NaN check, range check and error mapping.
     */
    final void setDouble(ColumnCodec codec, double value) throws SQLException {
        if(Double.isInfinite(value) || Double.isNaN(value)){
           throw wrapError(ErrorFactory.errorOf(-22047));
        }
        if (typeCode < 8 || (value <= Long.MAX_VALUE && value >= Long.MIN_VALUE)) {
            try {
                codec.writeLong(dataOffset, typeCode, (long) value);
            } catch (SQLException e) {
                if (e.getSQLState().equals("22001") ||
                        e.getSQLState().equals("22003")) {
                    throw wrapError(e);
                } else {
                    throw wrapError(ErrorFactory.errorOf(-22046, e.getMessage() + " (" + e.getSQLState() + "," + e.getErrorCode() + ")"));
                }
            }
        } else {
            throw wrapError(ErrorFactory.errorOf(-22047));
        }
    }

    final void setBigDecimal(ColumnCodec codec, BigDecimal value)
            throws SQLException {
        if (value != null) {
            try {
                // longValue drops any fraction, so 7.9 becomes 7. BigDecimal.longValue keeps only
                // the low 64 bits of a larger value and does not report an overflow.
                codec.writeLong(dataOffset, typeCode, value.longValue());
            } catch (SQLException e) {
                if (e.getSQLState().equals("22001") ||
                        e.getSQLState().equals("22003")) {
                    throw wrapError(e);
                } else {
                    throw wrapError(ErrorFactory.errorOf(-22046, e.getMessage() + " (" + e.getSQLState() + "," + e.getErrorCode() + ")"));
                }
            }
        } else {
            codec.setNull(this);
        }
    }

    final void setString(StatementHandle conn, ColumnCodec codec, String value)
            throws SQLException {
        if (value != null) {
            try {
                try {
                    // An exact long parse is tried first, so values beyond double precision keep
                    // every digit. Text such as "4.7" or "1e3" falls back to a double parse and
                    // truncates to 4 or 1000. Text that neither parse accepts raises "Not an
                    // integer value".
                    codec.writeLong(dataOffset, typeCode, (Long.valueOf(value)).longValue());
                } catch (NumberFormatException e) {
                    try {
                        codec.writeLong(dataOffset, typeCode, (long) (Double.valueOf(value)).doubleValue());
                    } catch (NumberFormatException ee) {
                        throw ErrorFactory.errorOf(value, precision, "Not an integer value");
                    }
                }
            } catch (SQLException e) {
                // Only errors with code -22047 are rebuilt to carry the input text and precision;
                // all others propagate unchanged.
                if (e.getErrorCode() == -22047) {
                    throw ErrorFactory.errorOf(value, precision, e.getMessage());
                } else {
                    throw e;
                }
            }
        } else {
            codec.setNull(this);
        }
    }

    final int getBitLength() {
        // Clearing the low bit folds each pair of codes together: 5 & ~1 is 4, so 2 and 3, 4 and
        // 5, and 8 and 9 each share a branch. Any other code reaches the default.
        switch (typeCode & ~1) {
            default:
                assert typeCode == 8 || typeCode == 9;
                return 19;
            case 2:
                return 5;
            case 4:
                return 10;
        }
    }

    /**
     * Adds one to getBitLength, giving 11 for type code 4. Type code 8 also gives 20.
     */
    final int getDisplaySize() throws SQLException {
        if (typeCode == 8) {
            return 1 + 19;
        } else {
            return 1 + getBitLength();
        }
    }

    /**
     * Codes outside the three folded pairs throw -22046 here, as they do in getTypeName, getObject
     * and getColumnClassName.
     */
    final int getJdbcType() throws SQLException {
        switch (typeCode & ~1) {
            default:
                throw wrapError(ErrorFactory.errorOf(-22046));
            case 2:
                return 5;
            case 4:
                return 4;
            case 8:
                return -5;
        }
    }

    final String getTypeName() throws SQLException {
        switch (typeCode & ~1) {
            default:
                throw wrapError(ErrorFactory.errorOf(-22046));
            case 2:
                return "SMALLINT";
            case 4:
                return "INTEGER";
            case 8:
                return "BIGINT";
        }
    }

    final Object getObject(StatementHandle conn, ColumnCodec codec)
            throws SQLException {
        // The NULL check comes before the switch, so a NULL column yields null even for an
        // unrecognised type code. The 2 and 4 branches narrow the inherited getInt result.
        if (codec.checkNull(this, dataOutOffset)) {
            return null;
        }
        switch (typeCode & ~1) {
            default:
                throw wrapError(ErrorFactory.errorOf(-22046));
            case 2:
                return new Short((short) getInt(codec));
            case 4:
                return new Integer(getInt(codec));
            case 8:
                return new Long(getLong(codec));
        }
    }

    final String getColumnClassName() throws SQLException {
        switch (typeCode & ~1) {
            default:
                throw wrapError(ErrorFactory.errorOf(-22046));
            case 2:
                return "java.lang.Short";
            case 4:
                return "java.lang.Integer";
            case 8:
                return "java.lang.Long";
        }
    }

    final String getString(ColumnCodec codec) throws SQLException {
        if (codec.checkNull(this, dataOutOffset)) {
            return null;
        }
        return String.valueOf(codec.readLong(dataOutOffset, typeCode));
    }

    final float getFloat(ColumnCodec codec) throws SQLException {
        // Long.floatValue rounds large magnitudes; for example, 16777217 reads as 16777216.0f.
        return (codec.checkNull(this, dataOutOffset))
                ? 0.0f
                : (new Long(codec.readLong(dataOutOffset, typeCode))).floatValue();
    }

    final double getDouble(ColumnCodec codec) throws SQLException {
        return (codec.checkNull(this, dataOutOffset))
                ? 0.0d
                : (new Long(codec.readLong(dataOutOffset, typeCode))).doubleValue();
    }
}
