/*
 * Describes one numeric column's type, either read from a packet buffer or built from a column
 * number, precision and scale. It maps the type code and subtype to a JDBC type, display size, SQL
 * type name and Java class. Values pass through a ColumnBuffer: longs and booleans as decimal
 * longs, and strings as decimal text whose digit mode readString picks from the type code. Every
 * type-code branch in getValue returns an object of the class that getClassName names for it, so
 * the two switches must be changed together.
 */
package com.selnerio.jdbc;

import java.sql.Types;

class ColumnType extends ColumnBase {

    /**
     * Holds the absolute value of the word at primaryOffset+1 and selects the branch in every
     * switch below; unknown codes raise -22046.
     */
    protected int typeCode;
    /**
     * Read only for type codes 3 and 28, where 251 and 253 select tiny-integer and bit handling.
     */
    protected int subType;
    protected int precision;
    protected int scale;

    ColumnType(PacketBuffer pb,int i, int primaryOffset, int offsetFixed,
	       boolean useWide, int ce) {
        
        super(pb, i, primaryOffset, offsetFixed, useWide, ce);
        
        // Reads the type words at primaryOffset+2, +3, +1 and +8 of the packet after the base
        // constructor has taken its own fields.
        precision = pb.readInt(primaryOffset + 2);
        scale     = pb.readInt(primaryOffset + 3);
        // Math.abs makes a code stored as -6 behave the same as 6.
        typeCode  = Math.abs(pb.readInt(primaryOffset + 1));
        subType   = pb.readInt(primaryOffset + 8);
    }
    
    /**
     * Leaves typeCode and subType at 0, which no switch accepts. As a result getDisplaySize,
     * getJdbcType, getTypeName, getClassName and getValue for a non-null column throw -22046
     * unless a subclass overrides them.
     */
    ColumnType(int columnNumber, int precision, int scale) {
        super(columnNumber);
        this.precision = precision;
        this.scale = scale;
    }
    
    int getSqlCode() {
        return Util.precisionCode(precision);
    }
    
    long readLong(ColumnBuffer buf) throws SQLException {
        return buf.getDecimalLong(this, precision);
    }
    
    /**
     * Only 1 and 0 are accepted; any other stored number, such as 2, raises -22047 instead of
     * counting as true.
     */
    boolean readBoolean(ColumnBuffer buf) throws SQLException {
        long value = readLong(buf);
        if (value == 1)
            return true;
        else if (value == 0)
            return false;
        else
            throw Util.createException(-22047);
    }
    
    void setBoolean(ColumnBuffer buf, boolean value) throws SQLException {
        if (value)
            setLong(buf, 1);
        else
            setLong(buf, 0);
    }
    
    void setLong(ColumnBuffer buf, long value) throws SQLException {
        buf.setDecimalLong(this, value);
    }
    
    /**
     * Ignores the statement info and stores the text the same way as setString.
     */
    void setStringParam(StatementInfo si, ColumnBuffer buf, String value)
        throws SQLException {
        setString(buf, value);
    }

    void setString(ColumnBuffer buf, String value) throws SQLException {
        buf.setDecimal(this, value);
    }
    
    int getPrecision() {
        return precision;
    }
    
    int getScale() {
        return scale;
    }
    
    int getDisplaySize() throws SQLException {
        // Display width derived from the type code and precision
        switch (typeCode) {
        // For example, code 2 with precision 10 gives 12; the bit subtype 253 uses the precision
        // as it is, and other integer subtypes add 1.
        case 2:
        case 31: return precision + 2;
        case 3:
        case 28:
            switch (subType) {
            case 253: return precision;
            default:  return precision+1;
            }
        case 4:
        case 8:
        case 9:
        case 10: return precision+7;
        case 6:
        case 7:
        case 29:
        case 30:
        case 32:
        case 33: return precision+1;
        default:
            throw Util.createException(-22046);
        }
    }
    
    int getJdbcType() throws SQLException {
        // Maps the type code to a java.sql.Types value
        switch (typeCode) {
        case 2: return Types.DECIMAL;
        case 3:
        case 28:
            switch (subType) {
            case 251: return Types.TINYINT;
            case 253: return Types.BIT;
            default: 
                // Plain integer subtypes choose the width from precision: 4 gives SMALLINT, 9
                // gives INTEGER, and 10 or more gives BIGINT.
                if (precision < 5)
                    return Types.SMALLINT;
                else if (precision < 10)
                    return Types.INTEGER;
                else
                    return Types.BIGINT;
            }
        case 4:
        case 8: return Types.FLOAT;
        case 6:
        case 29: return Types.INTEGER;
        case 7:
        case 30: return Types.SMALLINT;
        case 9: return Types.REAL;
        case 10: return Types.DOUBLE;
        case 31: return Types.NUMERIC;
        case 32:
        case 33: return Types.BIGINT;
        default:
            throw Util.createException(-22046);
        }    	
    }
    
    /**
     * Builds the SQL type name, with precision and scale for decimal and numeric codes and
     * precision for sized integers and code 4. For example, code 2 with precision 10 and scale 2
     * gives DECIMAL(10,2).
     */
    String getTypeName() throws SQLException {
        switch (typeCode) {
            case 2: return 
                "DECIMAL(" + precision + "," + scale + ")";
            case 3:
            case 28:
 	      switch (subType) {
 	      case 251: return "ODBC.TINYINT";
 	      case 253: return "ODBC.BIT";
 	      default: return "INTEGER(" + precision + ")";  
 	      }
            case 4: return 
                "FLOAT(" + precision + ")";
            case 6:
            case 29: return "INTEGER";
            case 7:
            case 30: return "SMALLINT";
            case 8: return "FLOAT";
            case 9: return "REAL";
            case 10: return "DOUBLE PRECISION";
            case 31: return 
                "NUMERIC(" + precision + "," + scale + ")";
            case 32:
            case 33: return "BIGINT";
            default:
                throw Util.createException(-22046);
	}
    }

    Object getValue(StatementInfo statInfo, ColumnBuffer buf) throws SQLException {
        Object value;
        // Checked before the type code, so a null column returns null even when its type code is
        // unsupported.
        if (buf.wasNull(this))
            return null;
        
        switch (typeCode) {
        case 2:
        case 31: 
            return readString(buf);
        case 3:
	case 28:
            switch (subType) {
	    case 251:
		value = new Integer(readInt(buf)); break;
	    case 253:
		value = new Boolean(readBoolean(buf)); break;
	    default:
		// Precision under 10 fits an Integer and under 20 a Long; wider integers come back as
		// decimal text, so precision 25 yields a String.
		if (precision < 10)
		    value = new Integer(readInt(buf));
		else if (precision < 20)
		    value = new Long(readLong(buf));
		else
		    value = readString(buf);
		break;
	    }
	    break;
        case 4:
        case 8:
        case 9:
        case 10: 
            // Floating-point codes are returned as decimal text read in the -1 digit mode chosen
            // by readString.
            value = new String(readString(buf)); break;
        case 6:
        case 7:
        case 29:
        case 30:
            value = new Integer(readInt(buf));
            break;
        case 32:
        case 33:
            value = new Long(readLong(buf));
            break;
        default:
            throw Util.createException(-22046);
        }
        return value;
    }
    
    String getClassName() throws SQLException {
        // Name of the class returned by getValue for this type code
         switch (typeCode) {
        case 2:
        case 31: 
            return "java.lang.String";
        case 3:
	case 28:
            switch (subType) {
            case 251: return "java.lang.Integer";
            case 253: return "java.lang.Boolean";
            default:
                if (precision < 10) return "java.lang.Integer";
		else if (precision < 20) return "java.lang.Long";
		else return "java.lang.String";
            }
        case 4:
        case 8:
        case 9:
        case 10: 
	    return "java.lang.String";
        case 6:
        case 7:
        case 29:
        case 30: 
            return "java.lang.Integer";
        case 32:
        case 33: return "java.lang.Long";
        default:
            throw Util.createException(-22046);
        }     
    }
    
    String readString(ColumnBuffer buf) throws SQLException {
        int dec_digits;
        switch (typeCode) {
        // The third argument to getDecimalString is the scale for codes 2 and 31, -1 for floating
        // codes 4, 8, 9 and 10, and -2 for every other code, including the integers.
        case 2: case 31:
        dec_digits = scale;
        break;
        case 4: case 8:
        case 9: case 10:
        dec_digits = -1;
        break;
        default:
        dec_digits = -2;
        }
        return buf.getDecimalString(this, precision, dec_digits);
    }
}
