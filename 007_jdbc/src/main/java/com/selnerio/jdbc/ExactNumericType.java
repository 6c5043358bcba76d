/*
 * Maps fixed-point and integer columns onto JDBC conversions, with all storage done by
 * ColumnValue's decimal readers and writers. The constructor takes the type code, precision, scale
 * and, for long descriptors, an extended subtype out of the IntMap format. The metadata methods
 * (precision, scale, type name, class name) and getValue then branch on that code. Setters turn
 * floats, doubles and BigDecimals into text and store it with setDecimalFromString, relabelling
 * failures by SQLState. Getters read the decimal back as a long, double or string.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

class ExactNumericType extends AbstractColumn {

    private int	typeCode2;	// type code of the column

    /**
     * Stays 0 unless the descriptor has at least 8 entries. Only 251 and 253 are tested, and for
     * type codes 3 and 28 they take precedence over the precision-based branches.
     */
    private int	extendedType;	// for TINYINT (251), BIT (253)

    protected int precision;

    protected int scale;


    ExactNumericType(IntMap dataFormat, int typeCode,
		     int startIndex, int index, boolean nullable,
		     int key) {
	super(dataFormat, typeCode, startIndex, index, nullable, key);

	assert (index >= 2 && index >= 3 && index > 0);

	// Descriptor layout read here: startIndex+1 holds the type code (sign dropped), +2 the
	// precision, +3 the scale and +8 the extended type.
	precision = dataFormat.getInt(startIndex + 1 + 1);
	scale = dataFormat.getInt(startIndex + 1 + 2);
	typeCode2 = Math.abs(dataFormat.getInt(startIndex + 1));
        // Shorter descriptors have no slot +8, so the read is skipped and extendedType keeps its
        // default of 0, which matches neither subtype test.
        if (index >= 8)
            extendedType = dataFormat.getInt(startIndex + 1 + 7);
    }

    /**
     * Leaves typeCode2 at 0, so every switch on it takes its default. The metadata methods and
     * getValue throw the -22046 error, and getString reads with the -2 marker.
     */
    ExactNumericType(int prec, int sc) {
	this.precision = prec;
	this.scale = sc;
    }

    public final int getDataSize() {
	return SqlErrors.bytesForPrecision(precision);
    }

    long getLong(ColumnValue ev) throws SQLException {
        return (ev.readDecimalAsLong(this, precision));
    }

    void setLong(ColumnValue ev, long val) throws SQLException {
        ev.setDecimalFromLong(this, val);
    }

    void setFloat(ColumnValue ev, float val) throws SQLException {
	// NaN and infinities have no decimal text, so they are rejected before any string is built.
	if(Float.isInfinite(val) || Float.isNaN(val)) {
	    throw describeError(SqlErrors.newError(-22047));
	}
        try {
            // The float is stored through its shortest decimal text: 1.5f becomes "1.5" and 1e10f
            // becomes "1.0E10". The stored value therefore follows that text, not the exact binary
            // value.
            ev.setDecimalFromString(this, String.valueOf(val));
        } catch (SQLException extraE) {
            // A failure with SQLState 22001 is reported as -22047, and any other failure becomes
            // -22046. Either way the original error code and message are not passed on.
            if (extraE.getSQLState().equals("22001")) {
                throw describeError(SqlErrors.newError(-22047));
            }
            throw describeError(SqlErrors.newError(-22046));
        }
    }

    void setDouble(ColumnValue ev, double val) throws SQLException {

	if(Double.isInfinite(val) || Double.isNaN(val)) {
	    throw describeError(SqlErrors.newError(-22047));
	}

        try {
            // Takes the same text path as setFloat, using the double's shortest decimal form.
            ev.setDecimalFromString(this, String.valueOf(val));
        } catch (SQLException extraE) {
            if (extraE.getSQLState().equals("22001")) {
                throw describeError(SqlErrors.newError(-22047));
            }
            throw describeError(SqlErrors.newError(-22046));
        }
    }

    void setBigDecimal(ColumnValue ev, BigDecimal val)
	throws SQLException {
	// A null BigDecimal stores SQL NULL instead. Otherwise toString is passed on as is, and it may
	// be in exponent form, such as "1E+3".
	if (val != null) {
            try {
                ev.setDecimalFromString(this, val.toString());
            } catch (SQLException extraE) {
                if (extraE.getSQLState().equals("22001"))
                    throw describeError(SqlErrors.newError(-22047));
                throw describeError(SqlErrors.newError(-22046));
            }
        }
        else
            ev.setNull(this);
    }

    void setStringFor(SessionContext session, ColumnValue ev, String val)
        throws SQLException
    {
        try {
            ev.setDecimalFromString(this, val);
        } catch (SQLException extraE) {

            // Only error -22039 on type codes 6, 7, 29 and 30 is rewrapped as a conversion error
            // naming the input text. readTypeName reports those codes as INTEGER or SMALLINT.
            // Every other failure is rethrown unchanged.
            if (extraE.getErrorCode() == -22039
                    && (typeCode2 == 6
                            || typeCode2 == 7
                            || typeCode2 == 29
                            || typeCode2 == 30)) {
                throw SqlErrors.conversionError
                    (val, typeCode2, extraE.getMessage());
            }
            throw extraE;
        }
    }

    final int getMaxLength() {
        return precision;
    }

    final int getNullOffset() {
        return scale;
    }

    /**
     * Adds a per-family amount to the declared precision. DECIMAL(10,2) (code 2) gives 12,
     * INTEGER(9) (code 3) gives 10, and a code 4 column with precision 15 gives 22. A BIT subtype
     * returns the precision itself.
     */
    int getPrecision() throws SQLException {

	switch (typeCode2) {
	case 2:
	case 31:
            return (precision + 2);

	case 3:
	case 28:
            if (extendedType == 253) return precision; // BIT
            return (precision + 1);

	case 4:
	case 8:
	case 9:
	case 10:
            return (precision + 7);

	case 6:
	case 7:
	case 29:
	case 30:
	case 32:
	case 33:
            return (precision + 1);

	default: throw SqlErrors.newError(-22046);
	}
    }

    int getScale() throws SQLException {

	switch(typeCode2) {
	case 2: return 3;

	// The subtype checks come first; otherwise the thresholds are tried in order. Precision 7
	// fails "< 5", passes "< 10" and returns 4, while precision 12 returns -5.
	case 3:
	case 28:
            if (extendedType == 251) return -6; // TINYINT
            if (extendedType == 253) return -7; // BIT
            if (precision < 5) return 5;
            if (precision < 10) return 4;
            if (precision < 19) return -5;
            return 3;

	case 4: return 3;

	case 6:
	case 29: return 4;

	case 7:
	case 30: return 5;

	case 8:    return 6;
	case 9:    return 7;
	case 10:   return 8;

	case 31:   return 2;

	case 32:
	case 33:   return -5;

	default: throw SqlErrors.newError(-22046);
	}
    }

    String readTypeName() throws SQLException {

	switch(typeCode2) {
	case 2:
	    // Builds the name from the stored precision and scale, so precision 10 and scale 2 give
	    // "DECIMAL(10,2)".
	    return (new StringBuffer("DECIMAL(").append(precision).append(",")
		    .append(scale).append(")")).toString();
	case 3:
	case 28:
            if (extendedType == 251) return "ODBC.TINYINT"; // TINYINT
            if (extendedType == 253) return "ODBC.BIT"; // BIT
	    return (new StringBuffer("INTEGER(")
		    .append(precision).append(")")).toString();
	case 4:
	    return (new StringBuffer("FLOAT(")
		    .append(precision).append(")")).toString();
	case 6:
	case 29:
            return "INTEGER";
	case 7:
	case 30:
            return "SMALLINT";
	case 8:
	    return "FLOAT";
	case 9:
	    return "REAL";
	case 10:
	    return "DOUBLE PRECISION";
	case 31:
	    return (new StringBuffer("NUMERIC(").append(precision).append(",")
		    .append(scale).append(")")).toString();
	case 32:
	case 33:
            return "BIGINT";
	default: throw SqlErrors.newError(-22046);
	}
    }

    Object getValue(SessionContext session, ColumnValue ev)
	throws SQLException
    {
	// Null is tested before the switch, so no branch reads a NULL slot.
	if (ev.isNull(this, getAbsoluteOffset(ev))) return null;

	switch (typeCode2) {
	case 2:
	case 31:
	    return readBigDecimal(ev);
	case 3:
	case 28:
            // Uses the same extendedType checks and precision thresholds as getClassName, so the
            // two must change together. Precision 12 yields a Long, and 19 digits or more are
            // parsed from getString into a BigInteger.
            if (extendedType == 251) return new Integer(getInt(ev)); // TINYINT
            if (extendedType == 253) return new Boolean(getBoolean(ev)); // BIT
            if (precision < 10) return new Integer(getInt(ev));
            if (precision < 19) return new Long(getLong(ev));
	    return new BigInteger(getString(ev));
	case 4:
	    return readBigDecimal(ev);
	case 6:
	case 30:
            return new Integer(getInt(ev));
	case 7:
            return new Short((short) getInt(ev));
	case 8:
	case 10:
	    return new Double(getDouble(ev));
	case 9:
	    return new Float(getFloat(ev));
	case 29:
            return new Long(getLong(ev));
	case 32:
            return new Long(getLong(ev));
	case 33:
	    return new BigInteger(getString(ev));
	}
	throw describeError(SqlErrors.newError(-22046));
    }

    /**
     * Names the class of the object getValue builds for each type code, and throws the same -22046
     * error for unknown codes.
     */
    String getClassName() throws SQLException
    {
	switch (typeCode2) {
	case 2:
	case 31:
            return "java.math.BigDecimal";
	case 3:
	case 28:
            if (extendedType == 251) return "java.lang.Integer"; // TINYINT
            if (extendedType == 253) return "java.lang.Boolean"; // BIT
            if (precision < 10) return  "java.lang.Integer";
            if (precision < 19) return  "java.lang.Long";
	    return "java.math.BigInteger";
	case 4:
            return "java.math.BigDecimal";
	case 6:
	case 30:
            return "java.lang.Integer";
	case 7:
            return "java.lang.Short";
	case 8:
	case 10:
	    return "java.lang.Double";
	case 9:
	    return "java.lang.Float";
	case 29:
            return "java.lang.Long";
	case 32:
            return "java.lang.Long";
	case 33:
            return "java.math.BigInteger";
	}
	throw SqlErrors.newError(-22046);
    }

    String getString(ColumnValue ev) throws SQLException {

        switch(typeCode2) {
            case 2:
            case 31:
                // The third argument selects the formatting: the column scale for codes 2 and 31,
                // -1 for the float codes, and -2 (no decimal places) for everything else.
                return ev.readDecimalAsString(this, precision, scale);

            case 4:
            case 8:
            case 9:
            case 10:
                return ev.readDecimalAsString(this, precision, -1); // for float types

            default:
                return ev.readDecimalAsString(this, precision, -2); // no decimal places
        }
    }

    float getFloat(ColumnValue ev) throws SQLException
    {
	// Narrows the decoded double, so values beyond float range or with more significant digits
	// lose precision.
	return (float) ev.readDecimalAsDouble(this, precision);
    }

    double getDouble(ColumnValue ev) throws SQLException
    {
        return ev.readDecimalAsDouble(this, precision);
    }

}
