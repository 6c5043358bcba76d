/*
 * Column type for BOOLEAN values, read and written through a ValueAccessor row. Numeric setters
 * store true for any non-zero value, and numeric getters return 1 or 0. Strings are accepted only
 * as TRUE or FALSE, ignoring case and surrounding whitespace. getString, getBigDecimal and
 * getObject check for SQL NULL first and return null in that case. Byte access always fails with
 * error -22006.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Handles BOOLEAN data
 */

final class BooleanType extends Column {

	BooleanType(IntMap intmap, int fieldlengthpos, int datalength, int fieldtype,
		boolean core_type, int arrsize) {
		super(intmap, fieldlengthpos, datalength, fieldtype, core_type, arrsize);
	}

	/** Returns the logical size of data for this column. */
	final int getDataLength() {
		return 1;
	}

	final int getDisplaySize() {
		// Five characters, the length of the longer rendering, FALSE.
		return 5;
	}

	final int getTypeCode() { return java.sql.Types.BOOLEAN; }

	final String getTypeName() {
		return "BOOLEAN";
	}

	final String getJavaClassName() {
		return "java.lang.Boolean";
	}

	/** This operation is not implemented */
	final byte[] getBytes(ValueAccessor row) throws SQLException {
		throw ErrorUtil.createError(-22006);
	}

	final String getString(ValueAccessor row) {
		if (row.isNullAt(this, dataOutOffset)) {
			return null;
		}
		else {
			if (row.readBoolean(this)) {
				return "TRUE";
			}
			else {
			    return "FALSE";
			}
		}
	}

	final boolean getBoolean(ValueAccessor row) {
		return row.readBoolean(this);
	}

	final void setBoolean(ValueAccessor row, boolean value) {
		row.writeBoolean(this, value);
	}
	
	final int getInt(ValueAccessor row) {
		if (row.readBoolean(this))
			return 1;
		else
			return 0;
	}

	final long getLong(ValueAccessor row) {
		return row.readBoolean(this) ? 1 : 0;
	}
	
	final void setLong(ValueAccessor row, long value) {
		// Any non-zero value stores true, so 5 or -1 both become TRUE and only 0 stores FALSE.
		row.writeBoolean(this, value != 0);
	}	
	
	final float getFloat(ValueAccessor row) {
		return (float) (row.readBoolean(this) ? 1.0 : 0.0);
	}
	final void setFloat(ValueAccessor row, float value) {
		row.writeBoolean(this, value != 0.0f);
	}
	
	final double getDouble(ValueAccessor row) {
		if (row.readBoolean(this))
			return 1.0;
		else
			return 0.0;
	}
	final void setDouble(ValueAccessor row, double value) {
		row.writeBoolean(this, value != 0.0);
	}

	final java.math.BigDecimal getBigDecimal(ValueAccessor row) {
		if (row.isNullAt(this, dataOutOffset)) {
			return null;
		} else {
			if (row.readBoolean(this)) {
				return new java.math.BigDecimal((double) 1);
			} else {
				return new java.math.BigDecimal((double) 0);
			}
		}
	}

	final java.math.BigDecimal getScaledBigDecimal(ValueAccessor row, int scale) {
		return getBigDecimal(row);
	}

	final void setBigDecimal(ValueAccessor row, java.math.BigDecimal value) {
		if (value == null) {
			row.setNull(this);
		} else {
			// compareTo ignores scale, so 0.00 counts as zero and stores false while 0.5 stores
			// true; a null value marks the column NULL instead.
			row.writeBoolean(this, value.compareTo(new java.math.BigDecimal((double) 0)) != 0);
		}
	}

	final boolean isSearchable() {
		return false;
	}

	final void setString(StatementContext ctx, ValueAccessor row, String value)
		throws SQLException {
		if (value == null) {
			row.setNull(this);
		} else {		
			// Copies the value into a char array from the connection's allocator so it can be
			// scanned by index; the array is released once the value has been written.
			char[] chars = row.connection.arrays.allocateChars(value.length());
			value.getChars(0, value.length(), chars, 0);
			
			int startPos = 0;
			int endPos   = value.length() - 1;
			
			// Trims whitespace from both ends by moving the two indexes inward. For an empty or
			// all-blank string, endPos ends below startPos, the length works out to zero and the
			// error branch is taken.
			while (startPos <= endPos && Character.isWhitespace(chars[startPos])) {
				startPos++;
			}
			while (endPos >= startPos && Character.isWhitespace(chars[endPos])) {
				endPos--;
			}
								
			// Matches the trimmed text without regard to case; for example " True " trims to
			// indexes 1..4, length 4, and stores true.
			if (endPos-startPos+1 == 4 &&
				Character.toUpperCase(chars[startPos])   == 'T' &&
				Character.toUpperCase(chars[startPos+1]) == 'R' &&
				Character.toUpperCase(chars[startPos+2]) == 'U' &&
				Character.toUpperCase(chars[startPos+3]) == 'E') {
				row.writeBoolean(this, true);
			} else if (
					endPos - startPos + 1 == 5 &&
					Character.toUpperCase(chars[startPos]) == 'F' &&
					Character.toUpperCase(chars[startPos+1]) == 'A' &&
					Character.toUpperCase(chars[startPos+2]) == 'L' &&
					Character.toUpperCase(chars[startPos+3]) == 'S' &&
					Character.toUpperCase(chars[startPos+4]) == 'E') {
				row.writeBoolean(this, false);
			} else {
			    // Anything else, such as "yes" or "1", raises -22094, naming String as the source
			    // type, the quoted value and BOOLEAN as the target.
			    throw ErrorUtil.createTypeError(
						-22094,
						"java.lang.String",
						new StringBuffer().append("\"").append(value).append("\"").toString(),
						"BOOLEAN");
			}
			
			row.connection.arrays.releaseChars(chars);
		}
	}

	/**
	 * Returns a boolean or null object depending on the data.
	 */
	final Object getObject(StatementContext statementContext, ValueAccessor row) {
		if (row.isNullAt(this, dataOutOffset)) {
			return null;
		} else {
			return row.readBoolean(this) ? Boolean.TRUE : Boolean.FALSE;
		}
	}

}
