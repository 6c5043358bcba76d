/*
 * Numeric column descriptor that maps a server type code, plus an optional ODBC subtype, to JDBC
 * types, SQL type names, display sizes, Java classes and boxed values. The first constructor reads
 * the code, precision, scale and, for descriptors of eight or more entries, the subtype from an
 * IntMap; the second takes precision and scale directly. Value reads and writes go to a
 * ColumnCodec along with this column and its precision, and codec failures on writes are rethrown
 * as column-tagged SQL exceptions. The metadata methods and getObject throw for type codes they do
 * not list.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

class ColumnType extends ColumnBase {
    private int typeCode;
    private int odbcType;
    protected int precision;
    protected int scale;
    
    /**
     * Reads entries relative to offset: type code at offset+1, precision at offset+2, scale at
     * offset+3 and subtype at offset+8.
     */
    ColumnType(IntMap bd, int i, int offset, int size, 
            int recordsize, boolean kind, int version) {
        super(bd, i, offset, size, recordsize, kind, version);

        assert size >= 2;
        assert size >= 3;
        assert size > 0;
        
        this.precision = bd.getInt(offset + 1 + 1);
        this.scale = bd.getInt(offset + 1 + 2);
        
        this.typeCode = bd.getInt(offset + 1);
        // The stored sign is dropped, so a stored -2 is handled as DECIMAL.
        this.typeCode = Math.abs(this.typeCode);
        
        // the ODBC subtype is only present in longer descriptors
        if (size >= 8) {
            this.odbcType = bd.getInt(offset + 1 + 7);
        }
    }

    ColumnType(int i, int p, int s) {
        super(i);
        precision = p;
        this.scale = s;
    }

    final int getMaxLength() {
        return Mimerjdbc3.maxLength(this.precision);
    }

    /**
     * Reads take the codec's precision-aware long path, while setLong writes through the decimal
     * setter whatever the type code.
     */
    long getLong(ColumnCodec decoder) throws SQLException {
        return decoder.getLong2(this, this.precision);
    }

    void setLong(ColumnCodec decoder, long value) throws SQLException {
        decoder.setDecimalLong(this, value);
    }

    void setFloat(ColumnCodec decoder, float value) throws SQLException {
        // NaN and infinities are rejected before formatting, because String.valueOf would turn
        // them into text such as "NaN" instead of a number; finite values go over as decimal text,
        // e.g. 1.5f becomes "1.5".
        if (Float.isInfinite(value) || Float.isNaN(value)) {
            throw this.withColumnInfo(Mimerjdbc3.createException(-22047));
        }
        try {
            decoder.setDecimal(this, String.valueOf(value));
            return;
        } catch (SQLException num) {
            // A codec failure with SQLSTATE 22001 maps to error -22047, the same code used for
            // infinite input; any other failure maps to -22046.
            if (num.getSQLState().equals("22001")) {
                throw this.withColumnInfo(Mimerjdbc3.createException(-22047));
            }
            throw this.withColumnInfo(Mimerjdbc3.createException(-22046));
        }
    }

    void setDouble(ColumnCodec decoder, double value) throws SQLException {
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            throw this.withColumnInfo(Mimerjdbc3.createException(-22047));
        }
        try {
            decoder.setDecimal(this, String.valueOf(value));
            return;
        } catch (SQLException num) {
            if (num.getSQLState().equals("22001")) {
                throw this.withColumnInfo(Mimerjdbc3.createException(-22047));
            }
            throw this.withColumnInfo(Mimerjdbc3.createException(-22046));
        }
    }

    void setBigDecimal(ColumnCodec decoder, BigDecimal value) throws SQLException {
        // Null becomes SQL NULL through the codec instead of going through the decimal setter.
        if (value != null) {
            try {
                decoder.setDecimal(this, value.toString());
                return;
            } catch (SQLException ex) {
                if (ex.getSQLState().equals("22001")) {
                    throw this.withColumnInfo(Mimerjdbc3.createException(-22047));
                }
                throw this.withColumnInfo(Mimerjdbc3.createException(-22046));
            }
        } else {
            decoder.setNull(this);
        }
    }
	
	/**
	 * Typed string writes take the same path as setString, passing the text to the codec's decimal
	 * setter.
	 */
	void setStringTyped(StatementHandle stm, ColumnCodec dec, String s) throws SQLException {
		setString(dec, s);
	}
	
    void setString( ColumnCodec dec, String s ) throws SQLException {
        dec.setDecimal( this, s );
    }

    final int getPrecision() {
        return this.precision;
    }

    final int getScale() {
        return this.scale;
    }

    /**
     * Width is precision plus a margin that depends on the type: precision 10 gives 12 for DECIMAL
     * or NUMERIC, 11 for integer types and 17 for floating types, while the BIT subtype gives the
     * bare precision.
     */
    int getDisplaySize() throws SQLException {
        switch (this.typeCode) {
          case DECIMAL:
          case NUMERIC:
            return this.precision + 2;
          case INTEGER_PRECISION:
          case INTEGER_PRECISION_V3:
            if (this.odbcType == SELNERIO_BIT) {
                return this.precision;
            }
            return this.precision + 1;
          case FLOAT_PRECISION:
          case FLOAT:
          case REAL:
          case DOUBLE:
            return this.precision + 7;
          case INTEGER:
          case SMALLINT:
          case INTEGER_V3:
          case SMALLINT_V3:
          case BIGINT:
          case BIGINT_V3:
			return this.precision + 1;
        }
        throw Mimerjdbc3.createException(-22046);
    }

    int getJdbcType() throws SQLException {
        switch (this.typeCode) {
          case DECIMAL:
        	return Types.DECIMAL;
          case INTEGER_PRECISION:
          case INTEGER_PRECISION_V3:
            if (this.odbcType == SELNERIO_TINYINT) {
                return Types.TINYINT;
            }
            if (this.odbcType == SELNERIO_BIT) {
                return Types.BIT;
            }
            // Without a subtype, integer-with-precision columns are classed by precision: 4 gives
            // SMALLINT, 9 gives INTEGER, 18 gives BIGINT, and 19 or more gives DECIMAL.
            if (this.precision < 5) {
                return Types.SMALLINT;
            }
            if (this.precision < 10) {
                return Types.INTEGER;
            }
            if (this.precision < 19) {
            	return Types.BIGINT;
            }
            return Types.DECIMAL;
          case FLOAT_PRECISION:
            return Types.DECIMAL;
          case INTEGER:
          case INTEGER_V3:
            return Types.INTEGER;
          case SMALLINT:
          case SMALLINT_V3:
            return Types.SMALLINT;
          case FLOAT:
            return Types.FLOAT;
          case REAL:
            return Types.REAL;
          case DOUBLE:
            return Types.DOUBLE;
          case NUMERIC:
            return Types.NUMERIC;
          case BIGINT:
          case BIGINT_V3:
            return Types.BIGINT;
        }
        throw Mimerjdbc3.createException(-22046);
    }

    String getTypeName() throws SQLException {
        switch (this.typeCode) {
          case DECIMAL:
            return "DECIMAL(" + this.precision + "," + this.scale + ")";
          case INTEGER_PRECISION:
          case INTEGER_PRECISION_V3:
            if (this.odbcType == SELNERIO_TINYINT) {
                return "ODBC.TINYINT";
            }
            if (this.odbcType == SELNERIO_BIT) {
                return "ODBC.BIT";
            }
            return "INTEGER(" + this.precision + ")";
          case FLOAT_PRECISION:
            return "FLOAT(" + this.precision + ")";
          case INTEGER:
          case INTEGER_V3:
            return "INTEGER";
          case SMALLINT:
          case SMALLINT_V3:
            return "SMALLINT";
          case FLOAT:
            return "FLOAT";
          case REAL:
            return "REAL";
          case DOUBLE:
            return "DOUBLE PRECISION";
          case NUMERIC:
            return "NUMERIC(" + this.precision + "," + this.scale + ")";
          case BIGINT:
          case BIGINT_V3:
            return "BIGINT";
        }
        throw Mimerjdbc3.createException(-22046);
    }
    
    Object getObject(StatementHandle stm, ColumnCodec dec) throws SQLException {
        // The null indicator is checked first, so the typed getters below run only for non-null
        // values.
        if (dec.checkNull(this, this.nullIndex)) {
            return null;	// the nice NULL
        } else {
            switch (this.typeCode) {
              case DECIMAL:
              case NUMERIC:
            	return getBigDecimal(dec);
              case INTEGER_PRECISION:
              case INTEGER_PRECISION_V3:
                if (this.odbcType == SELNERIO_TINYINT) {
                    return new Integer( getInt(dec));
                }
                if (this.odbcType == SELNERIO_BIT) {
                    return new Boolean( getBoolean(dec));
                }
                // Unlike getJdbcType, precisions below 5 also give an Integer here, matching
                // getJavaClassName; precision 12 gives a Long.
                if (this.precision < 10) {
                    return new Integer(getInt(dec));
                }
                if (this.precision < 19) {
                	return new Long( getLong(dec));
                }
                return getBigDecimal(dec);
              case FLOAT_PRECISION:
                return getBigDecimal(dec);
              case INTEGER:
              case SMALLINT:
              case INTEGER_V3:
              case SMALLINT_V3:
        		return new Integer( getInt(dec));
              case FLOAT:
              case DOUBLE:
                return new Double(getDouble(dec));
              case REAL:
                return new Float(getFloat(dec));
              case BIGINT:
              case BIGINT_V3:
                return new Long(getLong(dec));
            }
            throw withColumnInfo(Mimerjdbc3.createException(-22046));
        }
    }

    /**
     * Must stay in step with getObject, since it names the class that method returns for each type
     * code and subtype.
     */
    String getJavaClassName() throws SQLException {
        switch (this.typeCode) {
          case DECIMAL:
          case NUMERIC:
            return "java.math.BigDecimal";
          case INTEGER_PRECISION:
          case INTEGER_PRECISION_V3:
            if (this.odbcType == SELNERIO_TINYINT) {
                return "java.lang.Integer";
            }
            if (this.odbcType == SELNERIO_BIT) {
                return "java.lang.Boolean";
            }
            if (this.precision < 10) {
                return "java.lang.Integer";
            }
            if (this.precision < 19) {
            	return "java.lang.Long";
            }
            return "java.math.BigDecimal";
          case FLOAT_PRECISION:
            return "java.math.BigDecimal";
          case INTEGER:
          case SMALLINT:
          case INTEGER_V3:
          case SMALLINT_V3:
            return "java.lang.Integer";
          case FLOAT:
          case DOUBLE:
            return "java.lang.Double";
          case REAL:
            return "java.lang.Float";
          case BIGINT:
          case BIGINT_V3:
            return "java.lang.Long";
        }
        throw Mimerjdbc3.createException(-22046);
    }

    String getString(ColumnCodec dec) throws SQLException {
        // Passes a scale hint to the codec: the column's own scale for DECIMAL and NUMERIC, -1 for
        // the floating types and -2 for all other codes, including the integer types.
        int scale = -2;
        switch (this.typeCode) {
          case DECIMAL:
          case NUMERIC:
            scale = this.scale;
            break;
          case FLOAT_PRECISION:
          case FLOAT:
          case REAL:
          case DOUBLE:
            scale = -1;
            break;
        }
        return dec.getDecimalString(this, this.precision, scale);
    }

    float getFloat(ColumnCodec dec) throws SQLException {
    	// Narrows the codec's double, so a value beyond float range becomes infinity.
    	return (float) dec.getDouble(this, this.precision);
    }
    
    double getDouble(ColumnCodec dec) throws SQLException {
    	return dec.getDouble(this, this.precision);
    }

    //TINYINT, SMALLINT, INTEGER, BIGINT, FLOAT, REAL, DOUBLE, DECIMAL, NUMERIC or BIT
    private static final int DECIMAL = 2;
    /**
     * Compared against the absolute typeCode; each _V3 code shares every switch branch with its
     * unsuffixed counterpart.
     */
    private static final int INTEGER_PRECISION = 3;
    private static final int FLOAT_PRECISION = 4;
    private static final int INTEGER = 6;
    private static final int SMALLINT = 7;
    private static final int FLOAT = 8;
    private static final int REAL = 9;
    private static final int DOUBLE = 10;
    private static final int INTEGER_PRECISION_V3 = 28;
    private static final int INTEGER_V3 = 29;
    private static final int SMALLINT_V3 = 30;
    private static final int NUMERIC = 31;
    private static final int BIGINT = 32;
    private static final int BIGINT_V3 = 33;

    //ODBC extensions
    private static final int SELNERIO_TINYINT = 251; // type = INTEGER
    private static final int SELNERIO_BIT = 253;     // type = BIT
}
