/*
 * Maps REAL and DOUBLE PRECISION columns onto JDBC getters and setters, using float handling for
 * type codes under 8 and double handling otherwise. Writes take the IEEE bit pattern, flip every
 * bit except the sign for negative values, and store it through the codec at dataOffset. Reads at
 * dataOutOffset undo the same flip, so setFloat with getFloat, and setDouble with getDouble, must
 * change together. Other setters convert to the column's width and call those two, and most other
 * getters derive from getFloat or getDouble.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

//
// general REAL and DOUBLE column type
//
class RealType extends ColumnBase {

    private int typeCode;
    private int precision;

    /**
     * As in the integer type, the type code read at dataSize + 2 doubles as the data length.
     * Precision appears only in setString's error messages.
     */
    RealType(IntMap buffer, int byteOrder, int dataSize, int protocolNumber,
             int sqlLongMax, boolean querable, int fbuflen) {
        super(buffer, byteOrder, dataSize, protocolNumber, sqlLongMax, querable, fbuflen);
        assert protocolNumber >= 2;
        assert protocolNumber >= 3;
        assert protocolNumber > 0;

        typeCode           = buffer.getInt(dataSize + 1 + 1);
        buffer.getInt(dataSize + 1 + 2);

        precision          = Math.abs(buffer.getInt(dataSize + 1));

        if(protocolNumber >= 8){
            buffer.getInt(dataSize + 1 + 7);
        }
    }

    final int getDataLength() {
        return typeCode;
    }

    final long getLong(ColumnCodec codec) throws SQLException {
        double dvalue = getDouble(codec);
        // A NULL column reads as 0.0 and so returns 0. Values beyond the long range throw -22047.
        // NaN fails both comparisons and is turned into 0 below.
        if (dvalue > Long.MAX_VALUE || dvalue < Long.MIN_VALUE) {
            throw wrapError(ErrorFactory.errorOf(-22047));
        }
        if(Double.isNaN(dvalue) || Double.isInfinite(dvalue)){
            dvalue = 0 ;
        }
        long lvalue = (long)dvalue;
        // A fractional part is dropped with a warning rather than an error; for example, 2.5
        // returns 2 and adds one warning.
        if (lvalue != dvalue) {
            warnings.addWarning(ErrorFactory.toWarning(wrapError(ErrorFactory.errorOf(-22040))));
        }
        return lvalue;
    }

    final void setLong(ColumnCodec codec, long value) throws SQLException {
        // Narrow columns go through float, which can round large longs; for example, 16777217 is
        // stored as 16777216.0f.
        if (typeCode < 8) {
            setFloat(codec, (float) value);
        } else {
            setDouble(codec, (double) value);
        }
    }

    final void setFloat(ColumnCodec codec, float fvalue) throws SQLException {
        if(Float.isInfinite(fvalue) || Float.isNaN(fvalue)){
           throw wrapError(ErrorFactory.errorOf(-22047));
        }
        if (typeCode < 8) {
            int ivalue = Float.floatToIntBits(fvalue);  // 32-bit value
            // Complement the low 31 bits for negative numbers
            if ((ivalue & 0x80000000) != 0) {
                // XOR with 0x7fffffff keeps the sign bit and inverts the rest, so -1.0f with bits
                // 0xBF800000 becomes 0xC07FFFFF. Applying the XOR again restores the original
                // bits, which getFloat relies on. Non-negative values are stored as their plain
                // bits.
                ivalue ^= 0x7fffffff;
            }
            codec.writeInteger(dataOffset, typeCode, ivalue);
        } else {
            setDouble(codec, (double) fvalue);
        }
    }

    final void setDouble(ColumnCodec codec, double dvalue) throws SQLException {
        if(Double.isInfinite(dvalue) || Double.isNaN(dvalue)){
           throw wrapError(ErrorFactory.errorOf(-22047));
        }
        if (typeCode < 8) {
            // Narrowing a double beyond float range yields an infinity, which setFloat then
            // rejects with -22047; for example, 1e39.
            setFloat(codec, (float) dvalue);
        } else {
            long lvalue = Double.doubleToLongBits(dvalue); // 64-bit value
            // Complement the low 63 bits for negative numbers
            if ((lvalue & 0x8000000000000000L) != 0) {
                // The same sign-preserving flip, over the low 63 bits, which getDouble undoes.
                lvalue ^= 0x7fffffffffffffffL;
            }
            codec.writeLong(dataOffset, typeCode, lvalue);
        }
    }

    final void setBigDecimal(ColumnCodec codec, BigDecimal value)
            throws SQLException {
        if (value != null) {
            if (typeCode < 8) {
                setFloat(codec, value.floatValue());
            } else {
                setDouble(codec, value.doubleValue());
            }
        } else {
            codec.setNull(this);
        }
    }

    final void setString(StatementHandle conn, ColumnCodec codec, String value)
            throws SQLException {
        if (value != null) {
            try {
                // The parse matches the column width. A parse failure becomes -22038 carrying the
                // text, and a -22047 range error is rebuilt with the text and precision.
                if (typeCode < 8) {
                    setFloat(codec, (Float.valueOf(value)).floatValue());
                } else {
                    setDouble(codec, (Double.valueOf(value)).doubleValue());
                }
            } catch (NumberFormatException e) {
                throw ErrorFactory.errorOf(-22038, value);
            } catch (SQLException e) {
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
        if (typeCode < 8) {
            return 8;
        } else {
            return 16;
        }
    }

    final int getDisplaySize() throws SQLException {
        // Gives 15 for REAL and 23 for DOUBLE PRECISION.
        return getBitLength() + 7;
    }

    final int getJdbcType() throws SQLException {
        if (typeCode < 8) {
            return 7;
        } else {
            return 8;
        }
    }

    final String getTypeName() throws SQLException {
        if (typeCode < 8) {
            return "REAL";
        } else {
            return "DOUBLE PRECISION";
        }
    }

    final Object getObject(StatementHandle conn, ColumnCodec codec)
            throws SQLException {
        // The NULL check comes before boxing, so a NULL column yields null rather than a boxed
        // zero.
        if (codec.checkNull(this, dataOutOffset)) {
            return null;
        }
        if (typeCode < 8) {
            return new Float(getFloat(codec));
        } else {
            return new Double(getDouble(codec));
        }
    }

    final String getColumnClassName() throws SQLException {
        if (typeCode < 8) {
            return "java.lang.Float";
        } else {
            return "java.lang.Double";
        }
    }

    final String getString(ColumnCodec codec) throws SQLException {
        if (codec.checkNull(this, dataOutOffset)) {
            return null;
        }
        if (typeCode < 8) {
            return String.valueOf(getFloat(codec));
        } else {
            return String.valueOf(getDouble(codec));
        }
    }

    final float getFloat(ColumnCodec codec) throws SQLException {
        if (typeCode < 8) {
            if (codec.checkNull(this, dataOutOffset)) {
                return 0.0f;
            }
            // 32-bit value
            int ivalue = codec.readInt(dataOutOffset, typeCode);
            // Negative values are stored with the low 31 bits complemented
            if ((ivalue & 0x80000000) != 0) {
                ivalue ^= 0x7fffffff;
            }
            return Float.intBitsToFloat(ivalue);
        } else {
            // A wide column narrows the double, so large or very precise values are rounded to the
            // nearest float.
            return (float) getDouble(codec);
        }
    }

    final double getDouble(ColumnCodec codec) throws SQLException {
        if (typeCode < 8) {
            return (double) getFloat(codec);
        } else {
            if (codec.checkNull(this, dataOutOffset)) {
                return 0.0;
            }
            // 64-bit value
            long lvalue = codec.readLong(dataOutOffset, typeCode);
            // Negative values are stored with the low 63 bits complemented
            if ((lvalue & 0x8000000000000000L) != 0) {
                lvalue ^= 0x7fffffffffffffffL;
            }
            return Double.longBitsToDouble(lvalue);
        }
    }

    /** Method to convert the value of the DB data to boolean
     */
    final boolean getBoolean(ColumnCodec codec) throws SQLException {
        // NULL reads as 0.0, so both NULL and zero give false. NaN compares unequal to 0 and gives
        // true.
        double d = getDouble(codec);
        if (d == 0) {
            return false;
        } else {
            return true;
        }
    }

    /** Method to convert the value of the DB data to BigDecimal
     */
    protected final BigDecimal readBigDecimal(ColumnCodec codec) throws SQLException {
        BigDecimal result = null;

        if (!codec.checkNull(this, dataOutOffset)) {
            double val = getDouble(codec);
            // new BigDecimal(double) keeps the exact binary value, so a stored 0.1 yields
            // 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
            result = new BigDecimal(val);
        }
        return result;
    }
}
