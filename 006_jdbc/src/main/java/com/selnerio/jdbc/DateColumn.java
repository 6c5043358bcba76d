/*
 * DATE column that reads its value from the accessor as VARCHAR text and turns it into Date or
 * Timestamp objects with the standard valueOf parsers. Writes from strings, Dates and Timestamps
 * all pass through setDateString. That method writes the text, and when the accessor rejects it
 * with SQLState 22018 it retries only if the text is a timestamp at exact midnight, trimmed to its
 * date part. Numeric and boolean getters and setters throw -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Class for DATE columns.
 */
final class DateColumn extends ColumnBase {

  DateColumn(IntMap buf, int pos, int base, int offs, boolean nullable, int length) {
    super(buf, pos, base, offs, nullable, length);
  }

  /**
   * 10 is the length of the "YYYY-MM-DD" text form.
   */
  final int getPrecision() {
    return 10;
  }

  final int getJdbcType() {
    return java.sql.Types.DATE;
  }

  final String getTypeName() {
    return "DATE";
  }

  final Object getObject(StatementContext sc, ValueAccessor das) {
    return getDate(das);
  }

  final String getJavaClassName() {
    return "java.sql.Date";
  }

  final String getString(ValueAccessor das) {
    return das.readString(this, tableId, columnNumber,
        java.sql.Types.VARCHAR);
  }

  /**
   * A null string gives null; text that is not in yyyy-[m]m-[d]d form makes Date.valueOf throw
   * IllegalArgumentException.
   */
  final Date getDate(ValueAccessor das) {
    String s = getString(das);
    if (s == null) return null;
    return Date.valueOf(s);
  }

  /**
   * Appending a midnight time part lets Timestamp.valueOf parse the date text as a timestamp at
   * 00:00:00 with zero nanos.
   */
  final Timestamp getTimestamp(ValueAccessor das) {
    String s = getString(das);
    if (s == null) return null;

    // Append a zero time part
    return Timestamp.valueOf(s + " 00:00:00.000000000");
  }

  final long getLong(ValueAccessor das) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  final double getDouble(ValueAccessor das) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  final float getFloat(ValueAccessor das) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  final BigDecimal getBigDecimal(ValueAccessor das) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  final BigDecimal getScaledBigDecimal(ValueAccessor das, int scale) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  final boolean getBoolean(ValueAccessor das) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  final void setString(StatementContext sc, ValueAccessor das, String aString) throws SQLException {
    setDateString(das, aString);
  }

  /**
   * The first write is tried as given. Only SQLState 22018 triggers the timestamp fallback; any
   * other failure, or text that Timestamp.valueOf rejects, rethrows the original exception.
   */
  final void setDateString(ValueAccessor das, String aString) throws SQLException {
    try{
      das.writeString(this, tableId, columnNumber,
          java.sql.Types.VARCHAR, aString);
    } catch (SQLException e) {
      if (e.getSQLState().equals("22018")) {
        // Check if the value is of the form 'YYYY-MM-DD hh:mm:ss.fffffff'
        Timestamp t;
        try {
          t = Timestamp.valueOf(aString);
        }
        catch (IllegalArgumentException iae) {
          throw e;
        }
        // Positions 11 to 18 of the normalised Timestamp text hold hh:mm:ss.
        aString = t.toString();
        // Only a time of exactly 00:00:00 with zero nanos is accepted, and the first 10 characters
        // are then written. For example, "YYYY-MM-DD 00:00:00.0" becomes "YYYY-MM-DD", while any
        // other time throws -22061.
        if (aString.substring(11,19).equals("00:00:00") &&
            t.getNanos() == 0) {
          // Undeclared timestamp attached to date, drop it.
          aString = aString.substring(0, 10);

          das.writeString(this, tableId, columnNumber,
              java.sql.Types.VARCHAR, aString);
        }
        else {
          throw Util.makeException(-22061);
        }
      }
      else {
        throw e;
      }
    }
  }

  /**
   * Non-null dates are padded to 10 characters first; null goes straight to das.setNull.
   */
  final void setDate(ValueAccessor das, Date date) throws SQLException {
    if (date != null)
      setDateString(das, padDate(date.toString()));
    else
      das.setNull(this);
  }

  /**
   * Timestamp text is padded and sent to setDateString, so it is stored only when its time is
   * exactly midnight.
   */
  final void setTimestamp(ValueAccessor das, Timestamp ts) throws SQLException {
    if (ts != null)
      setDateString(das, padTimestamp(ts.toString()));
    else
      das.setNull(this);
  }

  final void setBoolean(ValueAccessor das, boolean aBool) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  final void setBigDecimal(ValueAccessor das, BigDecimal bd) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  final void setFloat(ValueAccessor das, float f) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  final void setDouble(ValueAccessor das, double d) throws SQLException {
    throw Util.makeException(
        -22006);
  }

  final void setLong(ValueAccessor das, long aLong) throws SQLException {
    throw Util.makeException(
        -22006);
  }
}
