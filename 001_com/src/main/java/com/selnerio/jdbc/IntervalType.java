package com.selnerio.jdbc;

import java.math.BigDecimal;

/**
 * A class for the interval data types.
 * @exclude
 */

final class IntervalType extends ColumnType {
    private int typeCode;

    /**
     * Creates an IntervalType instance with the specified properties.
     */

    IntervalType(IntMap varIntMap,
		 int type,
		 int precision,
		 int scale,
		 int checkOption,
		 boolean isWriteable,
		 int hasDefault,
		 int typeCode)
	throws java.sql.SQLException {
	super(varIntMap, type, precision, scale,
	      checkOption, isWriteable, hasDefault);
	this.typeCode = typeCode;
    }

    /**
     * Width of the formatted interval. Precision minus the fixed digits gives the leading field.
     * Each trailing field adds 3, a positive scale adds scale + 1, and every case adds 1. Example:
     * DAY TO SECOND with precision 14 and scale 2 gives 14-2-5+9+1+3 = 20.
     */
    final int getDisplaySize()
	throws java.sql.SQLException {

	int dispSize;
	switch (typeCode) {
	case 15: /* YEAR            */
	    dispSize = precision - 2 + 1;
	    break;
	case 21: /* YEAR TO MONTH   */
	    dispSize = precision - 2 + 3 + 1;
	    break;
	case 16: /* MONTH */
	    dispSize = precision + 1;
	    break;
	case 17: /* DAY             */
	    dispSize = precision - 5 + 1;
	    break;
	case 18: /* HOUR            */
	    dispSize = precision - 4 + 1;
	    break;
	case 19: /* MINUTE          */
	    dispSize = precision - 2 + 1;
	    break;
	case 20: /* SECOND          */
	    // Example: SECOND with precision 5 and scale 2 gives 5-2+1+3 = 7. With scale 0 no fraction
	    // part is added.
	    dispSize = precision - scale + 1 + (scale > 0 ? scale + 1 : 0);
	    break;
	case 22: /* DAY TO HOUR     */
	    dispSize = precision - 5 + 3 + 1;
	    break;
	case 23: /* DAY TO MINUTE   */
	    dispSize = precision - 5 + 3 + 3 + 1;
	    break;
	case 24: /* DAY TO SECOND   */
	    dispSize = precision - scale - 5 + 3 + 3 + 3 + 1
		+ (scale > 0 ? scale + 1 : 0);
	    break;
	case 25: /* HOUR TO MINUTE  */
	    dispSize = precision - 4 + 3 + 1;
	    break;
	case 26: /* HOUR TO SECOND  */
	    dispSize = precision - scale - 4 + 3 + 3 + 1
		+ (scale > 0 ? scale + 1 : 0);
	    break;
	case 27: /* MINUTE TO SECOND  */
	    dispSize = precision - scale - 2 + 3 + 1
		+ (scale > 0 ? scale + 1 : 0);
	    break;
	default:
	    throw ErrorFactory.createException(-22046);
	}

	return dispSize;
    }

    /**
     * Returns the JDBC type of the column. The driver's internal type numbers
     * are adapted to adhere to JDBC specifications.
     *
     * @return the JDBC type number
     */

    final int getJdbcType()
	throws java.sql.SQLException {
	// Codes 15 to 27 map one to one onto 101 to 113. For example SECOND (20) gives 106, and any
	// other code fails with -22046.
	if ((typeCode >= 15) &&
	    (typeCode <= 27))
	    return (101 +
		    (typeCode - 15));
	throw ErrorFactory.createException(-22046);
    }

    /**
     * Returns a string describing the interval in the
     * most specific terms possible.
     * @return The type name.
     */
    final String getTypeName() throws java.sql.SQLException { 
	// Digits taken by the fixed parts of each interval type, indexed by typeCode - 11
	int[] fixedDigits = {0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};
	// typeCode must lie in 11 to 27 to index the table. Example: HOUR TO SECOND with precision 10
	// and scale 3 gives 10-4-3 = 3, so "INTERVAL HOUR(3) TO SECOND(3)".
	int unsigned =
	    precision - fixedDigits[typeCode - 11] - scale;
    String prefix = 
	"INTERVAL ";
	switch (typeCode) {
	case 15: /* YEAR */
	    return prefix + "YEAR(" + unsigned + ")";
	case 16: /* MONTH */
	    return prefix + "MONTH(" + unsigned + ")";
	case 17: /* DAY */
	    return prefix + "DAY(" + unsigned + ")";
	case 18: /* HOUR */
	    return prefix + "HOUR(" + unsigned + ")";
	case 19: /* MINUTE */
	    return prefix + "MINUTE(" + unsigned + ")";
	case 20: /* SECOND */
	    return prefix + "SECOND(" + unsigned + "," + scale + ")";
	case 21: /* YEAR TO MONTH */
	    return prefix + "YEAR(" + unsigned + ") TO MONTH";
	case 22: /* DAY TO HOUR */
	    return prefix + "DAY(" + unsigned + ") TO HOUR";
	case 23: /* DAY TO MINUTE */
	    return prefix + "DAY(" + unsigned + ") TO MINUTE";
	case 24: /* DAY TO SECOND */
	    return prefix + "DAY(" + unsigned + ") TO SECOND("+ scale + ")";
	case 25: /* HOUR TO MINUTE */
	    return prefix + "HOUR(" + unsigned + ") TO MINUTE";
	case 26: /* HOUR TO SECOND */
	    return prefix + "HOUR(" + unsigned + ") TO SECOND("+ scale + ")";
	case 27: /* MINUTE TO SECOND */
	    return prefix + "MINUTE(" + unsigned + ") TO SECOND("+ scale + ")";
	default:
	    throw ErrorFactory.createException(-22046);
	}
    }

    /**
     *
     * Returns the value of the interval column as a string.
     *
     * @param codec codec for byte conversion
     *
     * @param handle handle from which data is read.
     *
     * @return an object representing the value of the field.
     */
    final Object getObject(ValueHandle handle, Codec codec)
	throws java.sql.SQLException {
	// Intervals are always exposed as their string form, which matches getJavaClassName.
	return getString(codec);
    }

    final String getJavaClassName() throws java.sql.SQLException {
            return "java.lang.String";
    }

    final String getString(Codec codec) throws java.sql.SQLException {
	return codec.getInterval(this, scale, typeCode);
    }

    final long getLong(Codec codec) throws java.sql.SQLException {
	// Intervals convert only to and from strings, so numeric and boolean getters always fail with
	// -22006.
	throw wrapError(false, 
			ErrorFactory.createException(-22006));
    }

    final double getDouble(Codec codec) throws java.sql.SQLException {
	throw wrapError(false, 
			ErrorFactory.createException(-22006));
    }

    final float getFloat(Codec codec) throws java.sql.SQLException {
	throw wrapError(false, 
			ErrorFactory.createException(-22006));
    }

    final BigDecimal getBigDecimal(Codec codec) throws java.sql.SQLException {
	throw wrapError(false, 
			ErrorFactory.createException(-22006));
    }

    final BigDecimal getScaledBigDecimal(Codec codec, int scale)
	throws java.sql.SQLException {
	throw wrapError(false, 
			ErrorFactory.createException(-22006));
    }

    final boolean getBoolean(Codec codec) throws java.sql.SQLException {
	throw wrapError(false, 
			ErrorFactory.createException(-22006));
    }

    final void setString(Codec codec, String str) throws java.sql.SQLException {
	// Unlike getString, storing also passes precision to the codec, so the value can be checked
	// against the column.
	codec.setInterval(this, precision, scale, typeCode, str);
    }

    final void setBoolean(Codec codec, boolean x) throws java.sql.SQLException {
	// setString is the only setter that stores a value. The others always fail with -22006.
	throw wrapErrorAsGet(ErrorFactory.createException(-22006));
    }

    final void setBigDecimal(Codec codec, BigDecimal x)
	throws java.sql.SQLException {
	throw wrapErrorAsGet(ErrorFactory.createException(-22006));
    }

    final void setFloat(Codec codec, float x) throws java.sql.SQLException {
	throw wrapErrorAsGet(ErrorFactory.createException(-22006));
    }

    final void setDouble(Codec codec, double x) throws java.sql.SQLException {
	throw wrapErrorAsGet(ErrorFactory.createException(-22006));
    }

    final void setLong(Codec codec, long x) throws java.sql.SQLException {
	throw wrapErrorAsGet(ErrorFactory.createException(-22006));
    }
}
