/*
 * Converts a TIMESTAMP column between the row's datetime text and JDBC Date, Time and Timestamp
 * values. Getters read the full text through getString and split it at index 11, where the time
 * follows the "yyyy-mm-dd " date. setDate, setTime and setTimestamp each build a full string and
 * pass it to setString, which tries looser forms when the first one is rejected. Numeric and
 * boolean conversions throw instead of converting.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

class TimestampColumn extends MimNumericColumn {

  TimestampColumn(IntMap accessor, int ix, int precision, int scale,
        boolean nullable, int empSize) throws SQLException {
    super(accessor, ix, precision, scale, nullable, empSize);
  }

  int getColumnDisplaySize() {
    return (scale == 0) ? precision + 5 : precision + 6;
  }

  int getColumnType() {
    return 93;
  }

  String getColumnTypeName() {
    return "TIMESTAMP(" + scale + ")";
  }

  Object getObject(Communicator comm, Row row) throws SQLException {
    return getTimestamp(row);
  }

  String getClassName() throws SQLException {
    return "java.sql.Timestamp";
  }

  String getString(Row row) throws SQLException {
    return row.getSelnerioDatetimeAsString(this, precision, scale, 14);
  }

  Date getDate(Row row) throws SQLException {
    String str = getString(row);
    if (str == null) { return null; }
    // Everything from index 11 on is the time of day, so hh:mm:ss takes its first eight characters
    // and any fraction starts at index 9.
    String time =str.substring(11);
    // Date cannot keep a time of day. A non-midnight time, or a non-zero fraction when scale is
    // positive, only adds a warning, and the date part is still returned.
    if (!time.substring(0,8).equals("00:00:00")){
        accessor.addWarning(JDBC.toWarning(JDBC.newException(-22040)));
    } else if (scale > 0){
        long nanos = Long.valueOf(time.substring(9,time.length())).longValue();
        if (nanos != 0) accessor.addWarning(JDBC.toWarning(JDBC.newException(-22040)));
    }

    return Date.valueOf(str.substring(0, 10));
  }

  Time getTime(Row row) throws SQLException {
    String str = getString(row);
    if (str == null) { return null; }
    String time =str.substring(11);
    if (scale > 0) {

      // This is the same check as in TimeColumn.getTime. The fraction digits are parsed only to
      // compare them with zero, and Math.min caps them at nine.
      int nanos = Integer.valueOf(time.substring(9, Math.min(18, time.length()))).intValue();
      if (nanos != 0) accessor.addWarning(JDBC.toWarning(JDBC.newException(-22040)));
      return Time.valueOf(time.substring(0,8));
    } else {
      return Time.valueOf(time);
    }
  }

  Timestamp getTimestamp(Row row) throws SQLException {
    String str = getString(row);
    if (str == null) { return null; }

    return Timestamp.valueOf(str);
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


  void setString(Communicator comm, Row row, String x) throws SQLException {
    setString(row, x);
  }

  void setString(Row row, String x) throws SQLException {

    try {
      row.setSelnerioDatetime(this, precision, scale, 14, x);
    } catch (SQLException e) {
      // Three attempts run in order. First the text as given. Then the text with a midnight time
      // appended, treating it as a date alone. Then the text with a date put in front, treating it
      // as a time alone. Only SQL state 22018 moves on to the next attempt.
      if (!(e.getSQLState().equals("22018"))){
          throw e;
      }
      // Retry as a date only, then as a time only
      try {
        row.setSelnerioDatetime(this, precision, scale, 14, x + " 00:00:00.000000000");
      } catch (SQLException ex) {
        if (!(ex.getSQLState().equals("22018"))){
            throw ex;
        } else {
          java.util.Date date;
          // In TM mode the date put in front is a constant. Otherwise it is the current day from a
          // new GregorianCalendar in the default time zone. Either way it passes through
          // correctDate.
          if (row.getConnection().getTMMode()) date = java.sql.Date.valueOf("1990-12-24");
          else {
            GregorianCalendar cal = new GregorianCalendar();
            date = new java.sql.Date(cal.getTimeInMillis());
          }
          row.setSelnerioDatetime(this, precision, scale, 14, correctDate(date.toString()) + " " + x);
        }
      }
    }
  }

  void setBoolean(Row row, boolean b) throws SQLException {
    throw JDBC.newException(-22006);
  }

  void setDate(Row row, Date x) throws SQLException {
    if (x != null) {
      // A midnight time with nine zero fraction digits is appended, so the first attempt in
      // setString gets a full timestamp.
      setString(row, correctDate(x.toString()) + " 00:00:00.000000000");
    } else {
      row.setSelnerioNull(this);
    }
  }

  void setTime(Row row, Time x) throws SQLException {
    if (x != null) {
      // The connection's current date supplies the date part that a Time lacks.
      Date date = row.getConnection().getCurrentDate();
      setString(row, correctDate(date.toString()) + " " + x.toString());
    } else {
      row.setSelnerioNull(this);
    }
  }

  void setTimestamp(Row row, Timestamp x) throws SQLException {
    if (x != null) {
      setString(row, correctTimestamp(x.toString()));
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
