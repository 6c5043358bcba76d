/*
 * Describes and converts a result column whose value is an SQL interval, selected by an interval
 * type code from 15 to 27. getDisplaySize, getTypeName and getTypeCode each derive metadata from
 * that code together with the inherited precision and scale. Values cross the row buffer only as
 * strings, through Row.readInterval and Row.writeInterval. Every numeric and boolean getter or
 * setter throws the same conversion error instead of converting, so callers must use strings or
 * getObject.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * This is the class representing a column of SQL type INTERVAL.
 */
final class IntervalColumn extends ColumnBase {
    /**
     * Interval kind, set once by the constructor; the switches below accept 15 to 27 and reject
     * anything else with an error.
     */
    private int typeCode;

    IntervalColumn(IntMap columnInfo, int resultSetNumber, int columnNumber, 
		   int bufLoc, boolean nullable, int numberLength, int typeCode) 
	throws SQLException {
	
        super(columnInfo, resultSetNumber, columnNumber, 
	      bufLoc, nullable, numberLength);
        this.typeCode = typeCode;
    }
    
    /**
     * Get number of characters for display
     */ 
    final int getDisplaySize() throws SQLException {
	int answer;
	// Room for the decimal point plus the fractional digits, only when there is a fractional part;
	// scale 6 gives 7, scale 0 gives 0.
	int extra = (scale > 0) ? scale + 1 : 0; // dec pt, frac length
	// Each case strips the non-leading field digits from precision, then adds a sign position and
	// the separators; for example code 24 with precision 14 and scale 6 gives 14 - 6 - 5 + 3 + 3 +
	// 3 + 1 + 7 = 20.
	switch (typeCode) {
	case 15: 
	    answer = precision - 2 + 1; // sign
	    break;
	case 21: 
	    answer = precision - 2 + 3 + 1; // month, sign
	    break;
	case 16: 
	    answer = precision + 1; // sign 
	    break;
	case 17: 
	    answer = precision - 5 + 1; // sign
	    break;
	case 18: 
	    answer = precision - 4 + 1; // sign
	    break;
	case 19: 
	    answer = precision - 2 + 1; // sign
	    break;
	case 20: 
	    answer = precision - scale + // = leading field precision
		  1 +          // sign
		  extra;       // dot and fraction
	    break;
	case 22: 
	    answer = precision - 5 + 3 + 1;
	    break;
	case 23: 
	    answer = precision - 5 + 3 + 3 + 1;
	    break;
	case 24: 
	    answer = precision - scale - 5 + 3 + 3 + 3 + 1 + extra;
	    break;
	case 25: 
	    answer = precision - 4 + 3 + 1;
	    break;
	case 26: 
	    answer = precision - scale - 4 + 3 + 3 + 1 + extra;
	    break;
	case 27: 
	    answer = precision - scale - 2 + 3 + 1 + extra;
	    break;
	default:
	    throw ErrorFactory.createSimpleError(-22046);
	}
	return answer;
    }

    /**
     * Returns the JDBC type code
     */
    final int getTypeCode() throws SQLException {
	if (typeCode < 15 || 
	    typeCode > 27) {
	    throw ErrorFactory.createSimpleError(-22046);
	}

	// Codes map consecutively onto 101 upward, so 15 returns 101 and 21 returns 107.
	int jdbcCode = 101 +
		       typeCode - 15;

	return jdbcCode;
    }

    /**
     * Return column type name
     */
    final String getTypeName() throws SQLException {
	// Offsets from the precision to the leading field precision,
	// indexed by type code - 11
	int[] fieldOffsets = {0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};
	String retval;
	// Leading field precision is what remains after removing the trailing-field digits and the
	// scale; code 24 reads index 13, offset 5, so precision 14 and scale 6 give 14 - 5 - 6 = 3 and
	// the name INTERVAL DAY(3) TO SECOND(6). A code below 11 or above 27 fails on this lookup
	// before the switch's default case is reached.
	int leadingPrecision = precision - fieldOffsets[typeCode - 11] - scale;

	switch (typeCode) {
	case 15:
	    retval = "INTERVAL YEAR(" + leadingPrecision +")";
	    break;
	case 21:
	    retval = "INTERVAL YEAR(" + leadingPrecision +") TO MONTH";
	    break;
	case 16:
	    retval = "INTERVAL MONTH(" + leadingPrecision +")";
	    break;
	case 17:
	    retval = "INTERVAL DAY(" + leadingPrecision +")";
	    break;
	case 22:
	    retval = "INTERVAL DAY(" + leadingPrecision +") TO HOUR";
	    break;
	case 23:
	    retval = "INTERVAL DAY(" + leadingPrecision +") TO MINUTE";
	    break;
	case 24:
	    retval = "INTERVAL DAY(" + leadingPrecision 
		     + ") TO SECOND(" + scale + ")";
	    break;
	case 18:
	    retval = "INTERVAL HOUR(" + leadingPrecision +")";
	    break;
	case 25:
	    retval = "INTERVAL HOUR(" + leadingPrecision + 
		     ") TO MINUTE";
	    break;
	case 26:
	    retval = "INTERVAL HOUR(" + leadingPrecision 
		     + ") TO SECOND(" + scale +")";
	    break;
	case 19:
	    retval = "INTERVAL MINUTE(" + leadingPrecision +")";
	    break;
	case 27:
	    retval = "INTERVAL MINUTE(" + leadingPrecision 
		     + ") TO SECOND(" + scale + ")";
	    break;
	case 20:
	    retval = "INTERVAL SECOND(" + leadingPrecision + "," + scale + ")";
	    break;
	default:
	    throw ErrorFactory.createSimpleError(-22046);
	}
	return retval;
    }

    /**
     * Returns the value as an object
     */
    final Object getObject(Communicator c, Row row) throws SQLException {
	// Interval values are exposed only as strings, matching getJavaClassName.
	return (Object) getString(row);
    }

    /**
     * Returns the java class
     */
    final String getJavaClassName() throws SQLException {
	return "java.lang.String";
    }

    /**
     * Returns the value as a String
     */
    final String getString(Row row) 
	throws SQLException {
	// Scale and type code tell the row how to format the fields and fractional seconds.
	return row.readInterval(this, scale, typeCode);
    }
    
    /**
     * Intervals have no numeric or boolean form; each such accessor here and each such setter
     * below throws the conversion error.
     */
    final long getLong(Row row) throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }

    final double getDouble(Row row) throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }

    final float getFloat(Row row) throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }

    final BigDecimal getBigDecimal(Row row) 
	throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }

    final BigDecimal getBigDecimalScaled(Row row, int scale) 
	throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }

    final boolean getBoolean(Row row) throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }

    // Setters
    final void setString(Row row, String value) 
	throws SQLException {
        // Unlike reading, writing also passes precision, giving the row the full field width
        // alongside scale and type code.
        row.writeInterval(this, precision, scale, typeCode, value);
    }

    final void setBoolean(Row row, boolean value) 
	throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }

    final void setBigDecimal(Row row, BigDecimal value) 
	throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }

    final void setFloat(Row row, float value) 
	throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }

    final void setDouble(Row row, double value) 
	throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }

    final void setLong(Row row, long value) 
	throws SQLException {
	throw ErrorFactory.createSimpleError(-22006);
    }
}
