/*
 * Handles integer columns whose subType is passed as the size argument to ColumnValue's raw long
 * reader and writer. Setters turn floating, decimal and string input into a long and store it with
 * setLongValue. Failures from that call are rethrown or rewrapped according to their SQLState.
 * Getters read the raw long and widen or box it. The metadata methods clear subType's low bit and
 * map the result to SMALLINT, INTEGER or BIGINT.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

class IntegerType extends AbstractColumn {

    private int	subType;
    private int	typeCode4;

    IntegerType(IntMap dataFormat, int typeCode,
		int startIndex, int index, boolean nullable, int key) {

        super(dataFormat, typeCode, startIndex, index, nullable, key);

	assert (index >= 2 && index >= 3 && index > 0);

	// The descriptor slot that other numeric types read as precision is kept here as the size.
	// Slot +3 is not read, and slot +8 is read and dropped.
	subType = dataFormat.getInt(startIndex + 1 + 1);
	typeCode4 = Math.abs(dataFormat.getInt(startIndex + 1));
	if (index >= 8) dataFormat.getInt(startIndex + 1 + 7); // unused
    }

    /**
     * Leaves typeCode4 at 0; that field is used only in the conversion errors built by setString.
     */
    IntegerType(int subType) {
	this.subType = subType;
    }



    protected final int getDataSize() {
	return subType;
    }

    /**
     * A NULL slot reads as 0, so callers need isNull to tell NULL from zero.
     */
    final long getLong(ColumnValue ev) throws SQLException {
        if (ev.isNull(this, getAbsoluteOffset(ev))) {
            return 0L;
        }
	return ev.readLongRaw(getAbsoluteOffset(ev), subType);
    }

    final void setLong(ColumnValue ev, long val) throws SQLException {
        ev.setLongValue(getAbsoluteOffset(ev), subType, val);
    }

    final void setFloat(ColumnValue ev, float val) throws SQLException {

            // Only sizes of 8 and above get a range check here; any overflow of a narrower column
            // is left to setLongValue. The long cast truncates toward zero, so 3.9f stores 3 and
            // -3.9f stores -3.
            if (Float.isInfinite(val) || (Float.isNaN(val)) || (subType >= 8 && (val>Long.MAX_VALUE || val<Long.MIN_VALUE )) )
	    throw describeError(SqlErrors.newError(-22047));
        try {
            ev.setLongValue(this.getAbsoluteOffset(ev), subType, (long)val);
        } catch(SQLException extraE) {


            // SQLStates 22001 and 22003 are rethrown with column details. Any other failure
            // becomes -22046, whose text keeps the original message, SQLState and code as "message
            // (state,code)".
            if (extraE.getSQLState().equals("22001") || extraE.getSQLState().equals("22003") )
                 throw describeError(extraE);

            throw describeError
                (SqlErrors.newErrorWithText
                    (-22046,(extraE.getMessage()+" ("+extraE.getSQLState()+","+
					     extraE.getErrorCode()+")")));
        }
    }

    final void setDouble(ColumnValue ev, double val) throws SQLException {
	if (Double.isInfinite(val) || (Double.isNaN(val)) || (subType >= 8 && (val>Long.MAX_VALUE || val<Long.MIN_VALUE)) )
	    throw describeError(SqlErrors.newError(-22047));
	try {
            ev.setLongValue(this.getAbsoluteOffset(ev), subType, (long)val);
	} catch(SQLException extraE) {

            if (extraE.getSQLState().equals("22001") || extraE.getSQLState().equals("22003") )
                throw describeError(extraE);

          throw describeError
	    (SqlErrors.newErrorWithText
	     (-22046,(extraE.getMessage()+" ("+extraE.getSQLState()+","+extraE.getErrorCode()+")")));
        }
    }

    final void setBigDecimal(ColumnValue ev, BigDecimal val)
	throws SQLException {
	if (val != null) {
	    try {
                // longValue drops any fraction, so 12.7 gives 12. For values beyond long range it
                // returns only the low 64 bits of the integer part.
                ev.setLongValue(this.getAbsoluteOffset(ev), subType, val.longValue());
            } catch (SQLException extraE) {

                if (extraE.getSQLState().equals("22001") || extraE.getSQLState().equals("22003") )
                    throw describeError(extraE);

                throw describeError
		    (SqlErrors.newErrorWithText(-22046,
			 (extraE.getMessage() + " (" +
			  extraE.getSQLState() + "," +
			  extraE.getErrorCode() + ")")));
            }
        }
        else
            ev.setNull(this);
    }

    final void setStringFor(SessionContext session, ColumnValue ev, String val)
	throws SQLException
    {
        setString(ev, val);
    }

    final void setString(ColumnValue ev, String val) throws SQLException {
	if (val != null) {
	    try {
                // Plain integer text is tried first. If Long.valueOf rejects it, the text is
                // parsed as a double and truncated, so "12.7" stores 12, "1e3" stores 1000, and
                // "1e30" clamps to Long.MAX_VALUE before setLongValue sees it.
                try {
                    ev.setLongValue(this.getAbsoluteOffset(ev),
                                    subType, Long.valueOf(val).longValue());
                }  catch (NumberFormatException nfE2) {
                    try {
                        ev.setLongValue(this.getAbsoluteOffset(ev),
                                        subType, Double.valueOf(val).longValue());
                    } catch (NumberFormatException nfE) {
                        throw SqlErrors.conversionError(val, typeCode4, "Not an integer value");
                    }
                }
            } catch (SQLException extraE) {
                // Error -22047 from the store is rewrapped as a conversion error carrying the
                // input text; anything else is rethrown unchanged.
                if (extraE.getErrorCode() == -22047) {
                    throw SqlErrors.conversionError
                        (val, typeCode4, extraE.getMessage());
                }
                throw extraE;
            }
        }
        else
            ev.setNull(this);
    }

    final int getMaxLength() {
	// Clearing the low bit pairs up sizes: 2 and 3 give 5 digits, and 4 and 5 give 10. Any other
	// size falls to 19, which the assert limits to 8 or 9 when assertions are enabled.
	switch (subType & ~1) {
	case 2: return 5;
        case 4: return 10;
        default:
            assert subType == 8 || subType == 9;
            return 19;
        }
    }

    final int getNullOffset() {
        return 0;
    }

    final int getPrecision()throws SQLException {
	// Adds one to the digit count, so subType 4 gives 11.
	return (getMaxLength() + 1);
    }

    final int getScale()throws SQLException {
	// Unlike getMaxLength, this throws -22046 for any size other than 2–5 and 8–9 instead of
	// falling back to a default.
	switch (subType & ~1) {
	case 2: return 5;
	case 4: return 4;
        case 8: return -5;
	default: throw describeError(SqlErrors.newError(-22046));
        }
    }

    final String readTypeName() throws SQLException {
	switch (subType & ~1) {
	case 2: return "SMALLINT";
        case 4: return "INTEGER";
        case 8: return "BIGINT";
	default: throw describeError(SqlErrors.newError(-22046));
        }
    }

    final Object getValue(SessionContext session, ColumnValue ev)
	throws SQLException
    {
	if (ev.isNull(this, getAbsoluteOffset(ev))) return null;
	switch (subType & ~1) {
	// Sizes 2 and 3 box as Short, 4 and 5 as Integer and 8 and 9 as Long, matching getClassName.
	case 2: return new Short((short)getInt(ev));
        case 4: return new Integer(getInt(ev));
        case 8: return new Long(getLong(ev));
	default: throw describeError(SqlErrors.newError(-22046));
        }
    }

    final String getClassName() throws SQLException
    {
	switch (subType & ~1) {
	case 2: return "java.lang.Short";
        case 4: return "java.lang.Integer";
        case 8: return "java.lang.Long";
	default: throw describeError(SqlErrors.newError(-22046));
        }
    }

    final String getString(ColumnValue ev) throws SQLException {
	if (ev.isNull(this, getAbsoluteOffset(ev))) return null;

	// Returns null for NULL, unlike getFloat and getDouble, which return 0.
	return String.valueOf(ev.readLongRaw(getAbsoluteOffset(ev), subType));
    }

    final float getFloat(ColumnValue ev) throws SQLException {
	if (ev.isNull(this, getAbsoluteOffset(ev))) return 0f;
	// The conversion is exact only up to 2^24 in magnitude for float; getDouble below is exact up
	// to 2^53.
	return new Long(ev.readLongRaw(getAbsoluteOffset(ev), subType)).floatValue();
    }

    final double getDouble(ColumnValue ev) throws SQLException {
	if (ev.isNull(this, getAbsoluteOffset(ev))) return 0d;
	return new Long(ev.readLongRaw(getAbsoluteOffset(ev), subType)).doubleValue();
    }
}
