/*
 * Column metadata for numeric SQL types, built either from a header in an integer map or directly
 * from a type, precision and scale. The absolute type code, together with the precision and a
 * second flag value, decides the JDBC type, the type name, the Java class, the display size and
 * the kind of object readValue returns. Reads and writes go through the ColumnValueCodec, which
 * converts between the column's decimal encoding and longs, doubles, strings and BigDecimals.
 * Conversion failures from setFloat, setDouble and setBigDecimal are folded into two driver error
 * codes. The type-dependent metadata and read methods throw the -22046 error for codes they do not
 * handle.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

/* package */ class NumericColumn extends ColumnMetaData
{
    /**
     * Holds the absolute value of the header's type entry, so its sign is dropped. It stays 0 when
     * the three-argument constructor is used, so the type switches take their default branch for
     * such columns.
     */
    private int typeCode;
    /**
     * Read only when the header has at least 8 entries, otherwise it is 0. The values 251 and 253
     * select the tinyint and bit handling of type codes 3 and 28.
     */
    private int flags2;
    protected int precision;
    protected int scale;

    NumericColumn(IntMap map, int index, int dataOff, int headLen, int dataLen,
                  boolean readOnly, int nodeID)
    {
        super(map, index, dataOff, headLen, dataLen, readOnly, nodeID);

        // The condition reduces to headLen >= 3, which is enough for the type, precision and scale
        // entries read below.
        assert (headLen>=2 && headLen>=3 && headLen>0);
        /*
         * 1: Type
         * 2: Precision
         * 3: Scale
         * 8: Encoded flags
         */
        this.precision = map.getInt(dataOff+1+1);
        this.scale     = map.getInt(dataOff+1+2);
        // Header entry n sits at dataOff+n. So the type is at dataOff+1, precision at dataOff+2,
        // scale at dataOff+3 and the flags at dataOff+8.
        this.typeCode  = Math.abs(map.getInt(dataOff+1));
        // With a shorter header, flags2 stays 0 and matches neither 251 nor 253, so codes 3 and 28
        // fall through to the precision-based integer mapping.
        if (headLen >= 8) {
            this.flags2 = map.getInt(dataOff+1+7);
        }
    }

    /* package */ NumericColumn (int type, int precision, int scale)
    {
        super(type);
        this.precision = precision;
        this.scale = scale;
    }

    @Override
    final int getDataLength()
    {
        // The storage size depends on the precision alone, not on the type code or the scale.
        return DriverUtil.dataLengthForPrecision(precision);
    }

    @Override
    /* package */ long getLong(ColumnValueCodec av)
        throws SQLException
    {
        // The codec decodes the value using the column's precision. No range check is done here.
        return av.getLong2(this, precision);
    }

    @Override
    /* package */ boolean getBoolean(ColumnValueCodec av)
        throws SQLException
    {
        long value = getLong(av);
        // Only exactly 0 and 1 convert. A stored 2 or -1 raises the -22047 error instead of
        // counting as true.
        if (value == 1) {
            return true;
        } else if (value == 0) {
            return false;
        } else {
            throw wrapError(false, DriverUtil.createException(-22047));
        }
    }

    @Override
    void setBoolean(ColumnValueCodec av, boolean value)
        throws SQLException
    {
        // Writes 1 or 0 through setLong, the only two values getBoolean accepts back.
        if (value) {
            setLong(av, 1);
        } else {
            setLong(av, 0);
        }
    }

    @Override
    void setLong(ColumnValueCodec av, long value)
        throws SQLException
    {
        av.setDecimalFromLong(this, value);
    }

    @Override
    void setFloat(ColumnValueCodec av, float value)
        throws SQLException
    {
        // Infinity and NaN have no decimal text, so they are refused before formatting.
        if (Float.isInfinite(value) || Float.isNaN(value)) {
            throw wrapSetError(DriverUtil.createException(-22047));
        }
        try {
            // The value is passed as its String.valueOf text, so 0.1f arrives as "0.1" rather than
            // as its exact binary expansion.
            av.setDecimalFromString(this, String.valueOf(value));
        }
        catch (SQLException e) {
            // SQLState 22001 from the codec is reported as -22047. Any other codec failure becomes
            // -22046.
            if (e.getSQLState().equals("22001")) {
                throw wrapSetError(DriverUtil.createException(-22047));
            }
            else {
                throw wrapSetError(DriverUtil.createException(-22046));
            }
        }
    }

    @Override
    void setDouble(ColumnValueCodec av, double value)
        throws SQLException
    {
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            throw wrapSetError(DriverUtil.createException(-22047));
        }
        try {
            // Uses the same text conversion and error mapping as setFloat, with the double's text,
            // e.g. "1.0E20" for 1e20.
            av.setDecimalFromString(this, String.valueOf(value));
        }
        catch (SQLException e) {
            if (e.getSQLState().equals("22001")) {
                throw wrapSetError(DriverUtil.createException(-22047));
            }
            else {
                throw wrapSetError(DriverUtil.createException(-22046));
            }
        }
    }

    @Override
    void setBigDecimal(ColumnValueCodec av, BigDecimal value)
        throws SQLException
    {
        // A null BigDecimal stores SQL NULL instead of being converted.
        if (value != null) {
            try {
                // toString can produce exponent notation, e.g. "1E+3", and the codec receives that
                // text unchanged.
                av.setDecimalFromString(this, value.toString());
            }
            catch (SQLException e) {
                if (e.getSQLState().equals("22001")) {
                    throw wrapSetError(DriverUtil.createException(-22047));
                }
                else {
                    throw wrapSetError(DriverUtil.createException(-22046));
                }
            }
        }
        else {
            av.setNull(this);
        }
    }

    @Override
    void setString(StatementContext ctx, ColumnValueCodec av, String value)
        throws SQLException
    {
        // The context is not used. The value goes through writeString, which is non-final.
        writeString(av, value);
    }

    void writeString(ColumnValueCodec av, String value)
        throws SQLException
    {
        av.setDecimalFromString(this, value);
    }

    final int getPrecision()
    {
        return precision;
    }

    final int getScale()
    {
        return scale;
    }

    @Override
    /* package */ int getDisplaySize()
        throws SQLException
    {
        // Codes 31 and 2 give precision+2, so precision 10 gives 12. Codes 4, 8, 9 and 10 give
        // precision+7. Codes 28 and 3 give precision+1, or just precision when flags2 is 253. The
        // remaining integer codes give precision+1.
        switch (typeCode) {
            case 31:
            case 2:
                return precision+2;
            case 4:
            case 10:
            case 8:
            case 9:
                return precision+7;
            case 28:
            case 3:
                return flags2 == 253 ? precision : precision + 1;
            case 33:
            case 6:
            case 32:
            case 7:
            case 29:
            case 30:
                return precision + 1;
            default:
                throw DriverUtil.createException(-22046);
        }
    }

    // Returns the java.sql.Types code of the column
    @Override
    /* package */ int getJdbcType()
        throws SQLException
    {
        switch (typeCode) {
            case 2:
                return java.sql.Types.DECIMAL;
            case 3:
            case 28:
                // flags2 is tested before precision, so 251 and 253 win whatever the precision is.
                // Otherwise the precision picks the type: under 5 gives SMALLINT, 5 to 9 gives
                // INTEGER, 10 to 18 gives BIGINT, and 19 or more gives DECIMAL. For example,
                // precision 12 gives BIGINT.
                if (flags2 == 251) {
                    return java.sql.Types.TINYINT; // ODBC.TINYINT
                } else if (flags2 == 253) {
                    return java.sql.Types.BIT; // ODBC.BIT
                } else if (precision < 5) {
                    return java.sql.Types.SMALLINT;
                } else if (precision < 10) {
                    return java.sql.Types.INTEGER;
                } else if (precision < 19) {
                    return java.sql.Types.BIGINT;
                } else {
                    return java.sql.Types.DECIMAL;
                }
            case 4:
                return java.sql.Types.DECIMAL;
            case 6:
            case 29:
                return java.sql.Types.INTEGER;
            case 7:
            case 30:
                return java.sql.Types.SMALLINT;
            case 8:
                return java.sql.Types.FLOAT;
            case 9:
                return java.sql.Types.REAL;
            case 10:
                return java.sql.Types.DOUBLE;
            case 31:
                return java.sql.Types.NUMERIC;
            case 32:
            case 33:
                return java.sql.Types.BIGINT;
            default:
                throw DriverUtil.createException(-22046);
        }
    }

    @Override
    /* package */ String getTypeName()
        throws SQLException
    {
        switch (typeCode) {
            case 3:
            case 28:
                if (flags2 == 251) {
                    return "ODBC.TINYINT";
                } else if (flags2 == 253) {
                    return "ODBC.BIT";
                } else {
                    // The name carries the precision, e.g. "INTEGER(12)", even where getJdbcType
                    // reports BIGINT or DECIMAL.
                    return "INTEGER(" + precision + ')';
                }
            case 6:
            case 29:
                return "INTEGER";
            case 7:
            case 30:
                return "SMALLINT";
            case 32:
            case 33:
                return "BIGINT";
            case 4:
                return "FLOAT(" + precision + ')';
            case 10:
                return "DOUBLE PRECISION";
            case 9:
                return "REAL";
            case 8:
                return "FLOAT";
            case 2:
                return "DECIMAL(" + precision + ',' + scale + ')';
            case 31:
                return "NUMERIC(" + precision + ',' + scale + ')';
            default:
                throw DriverUtil.createException(-22046);
        }
    }

    @Override
    /* package */ Object readValue(StatementContext ctx, ColumnValueCodec av)
        throws SQLException
    {
        // NULL is checked first, so a NULL column returns null rather than a zero value.
        if (av.isNull(this, dataOutOffset)) {
            return null;
        }
        switch (typeCode) {
            case 31:
            case 2:
                return getBigDecimal(av);
            case 4:
                return getBigDecimal(av);
            case 10:
                return new Double(getDouble(av));
            case 8:
                return new Double(getDouble(av));
            case 9:
                return new Float(getFloat(av));
            case 28:
            case 3:
                // The branch order is the same as in getJavaClassName: 251 gives Integer, 253
                // gives Boolean, a precision under 10 gives Integer, under 19 gives Long, and
                // anything else gives BigDecimal. A precision under 5 also yields Integer here.
                if (flags2 == 251) {
                    return getInt(av);
                }
                if (flags2 == 253) {
                    // This goes through getBoolean, so a stored value other than 0 or 1 raises
                    // -22047 during the read.
                    return new Boolean(getBoolean(av));
                }
                if (precision < 10) {
                    return getInt(av);
                }
                if (precision < 19) {
                    return (Long)new Long(getLong(av));
                }
                return getBigDecimal(av);
            case 33:
            case 32:
                return new Long(getLong(av));
            case 6:
            case 7:
            case 29:
            case 30:
                return getInt(av);
            default:
                // Unknown codes throw -22046 wrapped by wrapSetError, while the metadata methods
                // throw the plain exception.
                throw wrapSetError(DriverUtil.createException(-22046));
        }
    }

    @Override
    /* package */ String getJavaClassName()
        throws SQLException
    {
        // For each code this must name the class that readValue actually returns, since both
        // follow the same code, flags2 and precision rules.
        switch (typeCode) {
            case 31:
            case 2:
                return "java.math.BigDecimal";
            case 4:
                return "java.math.BigDecimal";
            case 10:
                return "java.lang.Double";
            case 8:
                return "java.lang.Double";
            case 9:
                return "java.lang.Float";
            case 28:
            case 3:
                if (flags2 == 251) {
                    return "java.lang.Integer";
                } else if (flags2 == 253) {
                    return "java.lang.Boolean";
                } else if (precision < 10) {
                    return "java.lang.Integer";
                } else if (precision < 19) {
                    return "java.lang.Long";
                } else {
                    return "java.math.BigDecimal";
                }
            case 33:
            case 32:
                return "java.lang.Long";
            case 6:
            case 7:
            case 29:
            case 30:
                return "java.lang.Integer";
            default:
                throw DriverUtil.createException(-22046);
        }
    }

    @Override
    String getString(ColumnValueCodec av)
        throws SQLException
    {
        // The local scale shadows the field and tells the codec how to format the value. It is -1
        // for codes 8, 9, 10 and 4, the column scale for 31 and 2, and -2 for the integer codes
        // and any other code, including an unset 0.
        int scale;
        switch (typeCode) {
            case 8:
            case 9:
            case 10:
            case 4:
                scale = -1;
                break;
            case 31:
            case 2:
                scale = this.scale;
                break;
            case 33:
            case 6:
            case 32:
            case 7:
            case 3:
            case 29:
            case 30:
            case 28:
            default:
                scale = -2;
                break;
        }
        return av.getDecimalString(this, precision, scale);
    }

    @Override
    float getFloat(ColumnValueCodec av)
       throws SQLException
    {
        // Reads the value as a double and narrows it to float, so magnitudes beyond float range
        // become infinity.
        return (float) av.getDouble(this, precision);
    }

    @Override
    double getDouble(ColumnValueCodec av)
        throws SQLException
    {
        return av.getDouble(this, precision);
    }
}
