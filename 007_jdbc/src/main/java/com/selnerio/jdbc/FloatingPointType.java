/*
 * Stores binary floating-point columns as raw IEEE bit patterns through ColumnValue, using single
 * precision when precision is below 8 and double precision otherwise. The constructor keeps only
 * the precision and the type code from the IntMap descriptor. Setters funnel into setFloat or
 * setDouble, which encode the bits, and getFloat and getDouble decode them. Most other getters are
 * built on those two. The metadata methods derive size, precision, scale and names from the same
 * precision split.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

class FloatingPointType extends AbstractColumn {

    private int	typeCode3;
    private int precision;

    FloatingPointType(IntMap dataFormat, int typeCode,
		      int startIndex, int index, boolean nullable,
		     int key) {
	super(dataFormat, typeCode, startIndex, index, nullable, key);
	assert (index >= 2 && index >= 3 && index > 0);

	// Slots +3 and +8 are read but not kept; only the precision and the type code are stored.
	precision = dataFormat.getInt(startIndex + 1 + 1);
	dataFormat.getInt(startIndex + 1 + 2); // scale, unused
	typeCode3 = Math.abs(dataFormat.getInt(startIndex + 1));
	if (index >= 8) dataFormat.getInt(startIndex + 1 + 7); // subtype, unused
    }

    public final int getDataSize() {
        return precision;
    }

    final long getLong(ColumnValue ev) throws SQLException {
	double d = getDouble(ev);
	// NaN fails both comparisons and falls through to the next line, where it becomes 0. Values
	// outside long range throw -22047.
	if (d > Long.MAX_VALUE || d < Long.MIN_VALUE)
	    throw describeError(SqlErrors.newError(-22047));
        if (Double.isNaN(d) || Double.isInfinite(d)) d = 0.0;
        // The cast truncates toward zero. If that changed the value, for example 2.5 becoming 2, a
        // truncation warning is added and the truncated value is still returned.
        long l = (long)d;
        if ((double)l != d) {
            // add warning, truncation
            warnings.addWarning(SqlErrors.toWarning(describeError(SqlErrors.newError(-22040))));
        }
        return l;
    }

    final void setLong(ColumnValue ev, long val) throws SQLException {
	// The cast can drop low digits of large longs; for example, 2^53+1 becomes 2^53 as a double.
	if (precision < 8) {
	    setFloat(ev, (float)val);
	} else {
	    setDouble(ev, (double)val);
	}
    }

    final void setFloat(ColumnValue ev, float val) throws SQLException {
	if(Float.isInfinite(val) || Float.isNaN(val)) {
	    throw describeError(SqlErrors.newError(-22047));
	}
        if (precision < 8) {
            // For negative values, every bit except the sign is inverted, so larger magnitudes
            // become smaller signed integers. The stored words therefore compare as signed
            // integers in the same order as the floats. For example, -1.0f has bits 0xBF800000 and
            // is stored as 0xC07FFFFF.
            int bi = Float.floatToIntBits(val);
            if ((bi & Integer.MIN_VALUE) != 0) {
                bi = (bi ^ Integer.MAX_VALUE);
            }
            // The int widens to long with sign extension before it is written.
            ev.setLongValue(this.getAbsoluteOffset(ev), precision, 0L | bi);
        } else {
            setDouble(ev, val);
        }
    }

    final void setDouble(ColumnValue ev, double val) throws SQLException {
	if(Double.isInfinite(val) || Double.isNaN(val)) {
	    throw describeError(SqlErrors.newError(-22047));
	}

	// Narrows to float and reuses the float encoding. setFloat calls setDouble only when precision
	// is 8 or more, and setDouble calls setFloat only below 8, so the two never call each other in
	// a loop.
	if (precision < 8) {
	    setFloat(ev, (float)val);
	} else {
            // Applies the same sign-ordered encoding to the 64-bit pattern. Because XOR with
            // Long.MAX_VALUE is its own inverse, getDouble undoes it with the same step.
            long bi = Double.doubleToLongBits(val);
            if ((bi & Long.MIN_VALUE) != 0) {
                bi = (bi ^ Long.MAX_VALUE);
            }
            ev.setLongValue(getAbsoluteOffset(ev), precision, bi);
        }
    }

    final void setBigDecimal(ColumnValue ev, BigDecimal val)
	throws SQLException {
	if (val != null) {
	    if (precision < 8) {
		setFloat(ev, val.floatValue());
	    } else {
		setDouble(ev, val.doubleValue());
	    }
        }
        else
            ev.setNull(this);
    }

    final void setStringFor(SessionContext session, ColumnValue ev, String val)
	throws SQLException
    {
        // The text is parsed as a float or a double according to precision. An overflowing parse,
        // such as "1e40" as a float, yields Infinity; setFloat rejects that with -22047, and the
        // catch below turns it into a conversion error naming the input.
        if (val != null)  {
            try {
                if (precision < 8) {
                    setFloat(ev, Float.valueOf(val).floatValue());
                } else {
                    setDouble(ev, Double.valueOf(val).doubleValue());
                }
            } catch (NumberFormatException nfE) {
                // if the number is malformed (eg "5.6.4")
                // the parsing above throws NumberFormatException
                throw SqlErrors.newErrorWithText(-22038,
                            val);
            } catch (SQLException extraE) {
                if (extraE.getErrorCode() == -22047) {
                    throw SqlErrors.conversionError
                        (val, typeCode3, extraE.getMessage());
                }
                throw extraE;
            }
        } else
            ev.setNull(this);
    }

    final int getMaxLength() {
	// Single-precision columns report 8 and the rest 16, so getPrecision returns 15 or 23.
	return (precision < 8) ? 8 : 16;
    }

    final int getNullOffset() {
        return 0;
    }

    final int getPrecision() throws SQLException {
	return getMaxLength() + 7;
    }

    final int getScale() throws SQLException {
	return (precision < 8) ? 7 : 8;
    }

    final String readTypeName() throws SQLException {
	return (precision < 8) ? "REAL" : "DOUBLE PRECISION";
    }

    final Object getValue(SessionContext session, ColumnValue ev)
	throws SQLException
    {
	if (ev.isNull(this, getAbsoluteOffset(ev))) return null;
        return (precision < 8)	? new Float(getFloat(ev))
	                		    : new Double(getDouble(ev));
    }

    final String getClassName() throws SQLException
    {
	return (precision < 8) ? "java.lang.Float" : "java.lang.Double";
    }

    final String getString(ColumnValue ev) throws SQLException {
	// Unlike getFloat and getDouble, which return 0 for NULL, this returns null.
	if (ev.isNull(this, getAbsoluteOffset(ev))) return null;
        if (precision < 8) {
            return String.valueOf(getFloat(ev));
        } else {
            return String.valueOf(getDouble(ev));
        }
    }

    final float getFloat(ColumnValue ev) throws SQLException {
	if (precision >= 8) {
	    return (float)getDouble(ev);
	} else {

	    if (ev.isNull(this, getAbsoluteOffset(ev))) return 0f;

            // Decoding the single-precision bits is left to ColumnValue.readFloat.
            return ColumnValue.readFloat(ev, this.getAbsoluteOffset(ev), precision);
        }
    }

    final double getDouble(ColumnValue ev) throws SQLException {
	if (precision < 8) {
	    return getFloat(ev);
        } else {

	    if (ev.isNull(this, getAbsoluteOffset(ev))) return 0d;

            // Reads the raw 64-bit word that setDouble wrote; the sign check below reverses its
            // encoding.
            long value = ev.readLongRaw(this.getAbsoluteOffset(ev), precision);
            // Check the sign bit
            if ((value & Long.MIN_VALUE) != 0) // Negative?
                value = value ^ Long.MAX_VALUE;
            return Double.longBitsToDouble(value);
        }
    }

    final boolean getBoolean(ColumnValue ev) throws SQLException
    {
	// A NULL reads as 0 in getDouble and so gives false. NaN is not equal to 0 and gives true.
	double tmp = getDouble(ev);
	return (tmp != 0d);
    }

    protected final BigDecimal getBigDecimal(ColumnValue ev)
	throws SQLException
    {
	if (!(ev.isNull(this, getAbsoluteOffset(ev)))) {
	    double dbl = getDouble(ev);
	    // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
	    // 0.1000000000000000055511151231257827021181583404541015625, not 0.1.
	    return new BigDecimal(dbl);
	}
	return null;
    }
}
