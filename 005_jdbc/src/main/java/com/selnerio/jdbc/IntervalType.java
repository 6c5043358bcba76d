/*
 * Describes a result column that holds SQL intervals. It derives the display width, the SQL type
 * code and the INTERVAL type name from the interval kind code given at construction, plus the
 * precision and scale kept by ColumnDescriptor. Values are read and written only as strings,
 * through ColumnValueRow's interval routines. Every numeric or boolean getter and setter throws.
 * Kind codes outside 15 to 27 make the metadata methods throw.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Description of an INTERVAL type.
 * 
 */
class IntervalType extends ColumnDescriptor {

	/**
	 * Interval kind code. getTypeName maps 15 to 20 to YEAR, MONTH, DAY, HOUR, MINUTE and SECOND,
	 * and 21 to 27 to ranged forms such as YEAR TO MONTH.
	 */
	private int intervalType;

	IntervalType(IntMap map, int off, int prec, int scal, boolean nul, int address, int intervType) throws SQLException {
		super(map, off, prec, scal, nul, address);
		intervalType = intervType;
	}

	/**
	 * The width starts from the leading-field precision that getTypeName reports (precision minus
	 * that kind's skip value and the scale). It then adds 3 for each field after the first, plus
	 * 1, plus scale + 1 when scale is positive. Example: kind 24 (DAY TO SECOND) with precision 12
	 * and scale 3 gives 12 - 3 - 5 + 3 + 3 + 3 + 1 = 14, then 14 + 4 = 18.
	 */
	int getDisplaySize() throws SQLException {
		int dispSize = 0;

		switch (intervalType) {
		case 21:
			dispSize = precision - 2 + 3 + 1;
			break;

		case 15:
			dispSize = precision - 2 + 1;
			break;

		case 16:
			dispSize = precision + 1;
			break;

		case 17:
			dispSize = precision - 5 + 1;
			break;

		case 18:
			dispSize = precision - 4 + 1;
			break;

		case 19:
			dispSize = precision - 2 + 1;
			break;

		case 20:
			// Kind 20 (SECOND) with precision 12 and scale 6 gives 12 - 6 + 1 = 7, then 7 + 7 = 14
			// once the fractional part is added.
			dispSize = precision - scale + 1;     
			if (scale > 0)
				dispSize += scale + 1;
			break;

		case 22:
			dispSize = precision - 5 + 3 + 1;
			break;

		case 23:
			dispSize = precision - 5 + 3 + 3 + 1;
			break;

		case 24:
			dispSize = precision - scale - 5 + 3 + 3 + 3 + 1;
			if (scale > 0) 
				dispSize += scale + 1;
			break;

		case 25:
			dispSize = precision - 4 + 3 + 1;
			break;

		case 26:
			dispSize = precision - scale - 4 + 3 + 3 + 1;
			if (scale > 0)
				dispSize += scale + 1;
			break;

		case 27:
			dispSize = precision - scale - 2 + 3 + 1;
			if (scale > 0)
				dispSize += scale + 1;
			break;

		default:
			throw DriverUtils.createException(-22046);
		}

		return dispSize;
	}

	int getSqlType() throws SQLException {
		// Maps kinds 15 to 27 onto the consecutive codes 101 to 113, so kind 20 gives 106.
		if (intervalType >= 15 && intervalType <= 27)
			return 101 + (intervalType - 15);

		throw DriverUtils.createException(-22046);
	}

	String getTypeName() throws SQLException {
		// Indexed by kind minus 11, so kind 15 uses entry 4 (value 2) and kind 24 uses entry 13
		// (value 5). getDisplaySize subtracts the same amounts for each kind.
		final int[] skip = { 0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2 };
		// Leading-field precision. For kind 20 with precision 12 and scale 6 this is 12 - 0 - 6 =
		// 6, giving INTERVAL SECOND(6,6).
		int prec = precision - skip[intervalType - 11] - scale;
		String interval;
		String typeName = "INTERVAL ";

		switch (intervalType) {
		case 15:
			interval = typeName + "YEAR(" + prec + ")";
			break;

		case 16:
			interval = typeName + "MONTH(" + prec + ")";
			break;

		case 17:
			interval = typeName + "DAY(" + prec + ")";
			break;

		case 18:
			interval = typeName + "HOUR(" + prec + ")";
			break;

		case 19:
			interval = typeName + "MINUTE(" + prec + ")";
			break;

		case 20:
			interval = typeName + "SECOND(" + prec + "," + scale + ")";
			break;

		case 21:
			interval = typeName + "YEAR(" + prec + ") TO MONTH";
			break;

		case 22:
			interval = typeName + "DAY(" + prec + ") TO HOUR";
			break;

		case 23:
			interval = typeName + "DAY(" + prec + ") TO MINUTE";
			break;

		case 24:
			interval = typeName + "DAY(" + prec + ") TO SECOND(" + scale + ")";
			break;

		case 25:
			interval = typeName + "HOUR(" + prec + ") TO MINUTE";
			break;

		case 26:
			interval = typeName + "HOUR(" + prec + ") TO SECOND(" + scale + ")";
			break;

		case 27:
			interval = typeName + "MINUTE(" + prec + ") TO SECOND(" + scale + ")";
			break;

		default:
			throw DriverUtils.createException(-22046);
		}

		return interval;
	}

	Object getObject(StatementContext context, ColumnValueRow b) throws SQLException {
		// Interval values come back as formatted strings, which matches the class name reported by
		// getJavaClassName.
		return getString(b);
	}

	String getJavaClassName() throws SQLException {
		return "java.lang.String";
	}

	/*
	 * Functions accessing a column value, with an expected data type
	 * 
	 * Called by the functions:   getString ()   getLong ()   getDouble()   etc.
	 */

	String getString(ColumnValueRow b) throws SQLException {
		// Decoding is left to the row buffer, which receives this descriptor along with its
		// precision, scale and kind.
		return b.readInterval(this, precision, scale, intervalType);
	}

	long getLong(ColumnValueRow b) throws SQLException {
		// Only string access is supported, so this getter and the other numeric and boolean
		// getters all throw the same error.
		throw DriverUtils.createException(-22006);
	}

	double getDouble(ColumnValueRow b) throws SQLException {
		throw DriverUtils.createException(-22006);
	}

	float getFloat(ColumnValueRow b) throws SQLException {
		throw DriverUtils.createException(-22006);
	}

	BigDecimal getBigDecimal(ColumnValueRow b) throws SQLException {
		throw DriverUtils.createException(-22006);
	}

	BigDecimal getBigDecimalScaled(ColumnValueRow b, int forcedScale) throws SQLException {
		throw DriverUtils.createException(-22006);
	}

	boolean getBoolean(ColumnValueRow b) throws SQLException {
		throw DriverUtils.createException(-22006);
	}

	/*
	 * Function updating a column value, with an expected data type
	 * 
	 * Called by the functions:   updateString ()  updateLong ()   etc.
	 */

	void writeString(ColumnValueRow b, String str) throws SQLException {
		// Writes go through the row buffer's interval encoder, the only supported update path; the
		// setters below all throw.
		b.writeInterval(this, precision, scale, intervalType, str);
	}

	void setBoolean(ColumnValueRow b, boolean val) throws SQLException {
		throw DriverUtils.createException(-22006);
	}

	void setBigDecimal(ColumnValueRow b, BigDecimal x) throws SQLException {
		throw DriverUtils.createException(-22006);
	}

	void setFloat(ColumnValueRow b, float x) throws SQLException {
		throw DriverUtils.createException(-22006);
	}

	void setDouble(ColumnValueRow b, double x) throws SQLException {
		throw DriverUtils.createException(-22006);
	}

	void setLong(ColumnValueRow b, long val) throws SQLException {
		throw DriverUtils.createException(-22006);
	}
}
