/*
 * Converts a TIME column with a fractional-second scale between the row's datetime text and JDBC
 * values. Reads call getString, and each typed getter parses that text. Writes go through
 * setString(Row, String), which also accepts a full timestamp string. Numeric and boolean
 * conversions throw instead of converting.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

class TimeColumn extends MimNumericColumn {

  TimeColumn(IntMap accessor, int ix, int precision, int scale,
        boolean nullable, int empSize) throws SQLException {
    super(accessor, ix, precision, scale, nullable, empSize);
  }

  int getColumnDisplaySize() {
    // Eight characters for hh:mm:ss, plus a point and one digit per scale place, so scale 3 gives
    // 12.
    return (scale == 0) ? 8 : 9 + scale;
  }

  int getColumnType() {
    return 92;
  }

  String getColumnTypeName() {
    return "TIME(" + scale + ")";
  }

  Object getObject(Communicator comm, Row row) throws SQLException {
    return getTime(row);
  }

  String getClassName() throws SQLException {
    return "java.sql.Time";
  }

  String getString(Row row) throws SQLException {
    return row.getSelnerioDatetimeAsString(this, precision, scale, 13);
  }

  Time getTime(Row row) throws SQLException {
    String str = getString(row);
    if (str == null) { return null; }
    // Time holds whole seconds only. The up to nine digits after the point at index 9 are parsed
    // just to test them against zero, and a non-zero fraction adds a warning rather than failing.
    // For example, "12:34:56.500" warns and returns 12:34:56.
    if (scale > 0) {
      int nanos = Integer.valueOf(str.substring(9, Math.min(18, str.length()))).intValue();
      if (nanos != 0) accessor.addWarning(JDBC.toWarning(JDBC.newException(-22040)));
      return Time.valueOf(str.substring(0,8));
    } else {
      return Time.valueOf(str);
    }
  }

  Timestamp getTimestamp(Row row) throws SQLException {
    String str = getString(row);
    if (str == null) { return null; }

    // The stored value has no date, so the connection's current date is put in front of it to form
    // a full timestamp string.
    Date date = row.getConnection().getCurrentDate();

    return Timestamp.valueOf(date.toString() + " " + str);
  }

  long getLong(Row row) throws SQLException {
    throw JDBC.newException(-22006);
  }

  double getDouble(Row row) throws SQLException {
    throw JDBC.newException(-22006);
  }

  float getFloat(Row row) throws SQLException {
    throw JDBC.newException(-22006);
  }

  BigDecimal getBigDecimal(Row row) throws SQLException {
    throw JDBC.newException(-22006);
  }

  BigDecimal getBigDecimal(Row row, int ignoredScale) throws SQLException {
    throw JDBC.newException(-22006);
  }

  boolean getBoolean(Row row) throws SQLException {
    throw JDBC.newException(-22006);
  }

  void setString(Communicator comm, Row row, String x)
        throws SQLException {
    setString(row, x);
  }

  void setString(Row row, String x) throws SQLException {
    try {
      row.setSelnerioDatetime(this, precision, scale, 13, x);
    } catch (SQLException e) {
      // Only state 22018 leads to the fallback below, and every other error propagates.
      if (!(e.getSQLState().equals("22018"))){
          throw e;
      }
      // Accept a full timestamp string and keep only its time part
      try {
        // Timestamp.valueOf is used only to check the format. If the text does not parse, the
        // original error is rethrown. Otherwise the text from index 11 on, past the "yyyy-mm-dd "
        // prefix, is stored.
        Timestamp.valueOf(x);
      }
      catch (IllegalArgumentException ex){
        throw e;
      }
      row.setSelnerioDatetime(this, precision, scale, 13, x.substring(11));
    }
  }

  void setBoolean(Row row, boolean b) throws SQLException {
    throw JDBC.newException(-22006);
  }

  void setTime(Row row, Time x) throws SQLException {
    if (x != null) {
      setString(row, x.toString());
    } else {
      row.setSelnerioNull(this);
    }
  }

  void setTimestamp(Row row, Timestamp x) throws SQLException {
    if (x != null) {
      // correctTimestamp runs on the full string before the 11-character date prefix is cut off.
      setString(row, correctTimestamp(x.toString()).substring(11));
    } else {
      row.setSelnerioNull(this);
    }
  }

  void setBigDecimal(Row row, BigDecimal x) throws SQLException {
    throw JDBC.newException(-22006);
  }

  void setFloat(Row row, float x) throws SQLException {
    throw JDBC.newException(-22006);
  }

  void setDouble(Row row, double x) throws SQLException {
    throw JDBC.newException(-22006);
  }

  void setLong(Row row, long x) throws SQLException {
    throw JDBC.newException(-22006);
  }

}
