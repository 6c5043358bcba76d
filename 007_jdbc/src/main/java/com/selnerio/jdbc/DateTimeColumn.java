package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.TimeZone;

/**
 * Maps a TIMESTAMP column to Java types. Stored digits are plain values 0-9, YYYYMMDDHHMMSS
 * followed by fractionDigits fraction digits.
 */
final class DateTimeColumn extends TemporalType {
  /**
   * Order matches YYYY-MM-DD HH:MM:SS.fraction, so parseDecimal marks seven boundaries in that
   * order.
   */
  private static final char[] SEPARATORS = {'-', '-', ' ', ':', ':', '.'};

  /** DateTime types.
  *
  * TIMESTAMP([fractional-seconds-precision])
  *
  * NOTE: All date-time values are treated as wall-clock time,
  * disregarding any server/client data originating from different
  * actual time zones i.e. time zone offsets are not supported.
  *
  */
  DateTimeColumn(IntMap connectionInfo, int t, int offset, int precision, boolean nullable, int name_n) throws SQLException {
    super(connectionInfo, t, offset, precision, nullable, name_n);
  }

  /**
   * Adds five separators, plus one more for '.' when there is a fraction. Example: digitCount 14
   * gives 19, the length of "YYYY-MM-DD HH:MM:SS".
   */
  final int getPrecision() {
    if (fractionDigits == 0) return digitCount+5;
    else return digitCount+6;
  }

  final int getScale() {
    return Types.TIMESTAMP;
  }

  final String readTypeName() {
    return new StringBuffer("TIMESTAMP(").append(fractionDigits).append(")").toString();
  }

  final Object getValue(SessionContext context, ColumnValue value) throws SQLException {
    return getTimestamp(value);
  }

  final String getClassName() throws SQLException {
    return "java.sql.Timestamp";
  }

  final String getString(ColumnValue value) throws SQLException {
    Connection conn = value.connection;
    MimchAllocator buffers = conn.bufferPool;
    // 52 = 23 + 29. Raw digits occupy 0..22 (14 + up to 9 fraction digits) and the text, at most
    // 19 + 1 + 9 characters, starts at 23.
    char[] buf = buffers.allocate(52);
    try {
      char[] xs = value.getCharsFixed(buf, this, digitCount, offset);
      if (xs == null) return null;
      int p = 23;
      int l = fractionDigits > 0 ? 19+1+fractionDigits : 19; // timestamp string
      xs[p] = (char)('0' + xs[0]);
      xs[p+1] = (char)('0' + xs[1]);
      xs[p+2] = (char)('0' + xs[2]);
      xs[p+3] = (char)('0' + xs[3]);
      xs[p+4] = '-';
      xs[p+5] = (char)('0' + xs[4]);
      xs[p+6] = (char)('0' + xs[5]);
      xs[p+7] = '-';
      xs[p+8] = (char)('0' + xs[6]);
      xs[p+9] = (char)('0' + xs[7]);
      xs[p+10] = ' ';
      xs[p+11] = (char)('0' + xs[8]);
      xs[p+12] = (char)('0' + xs[9]);
      xs[p+13] = ':';
      xs[p+14] = (char)('0' + xs[10]);
      xs[p+15] = (char)('0' + xs[11]);
      xs[p+16] = ':';
      xs[p+17] = (char)('0' + xs[12]);
      xs[p+18] = (char)('0' + xs[13]);
      if (fractionDigits > 0) {
        xs[p+19] = '.';
        for (int i = 0; i < fractionDigits; ++i)
          xs[p+20+i] = (char)('0' + xs[14+i]);
      }
      // Example for TIMESTAMP(1): digits 2,0,2,0,0,1,0,2,0,3,0,4,0,5,7 give "2020-01-02
      // 03:04:05.7".
      return new String(xs, p, l);
    } finally {
      buffers.release(buf);
    }
  }

  /**
   * Keeps only the date. Non-zero time or fraction digits raise a warning, not an error.
   */
  final Date getDate(ColumnValue value) throws SQLException {
    Connection conn = value.connection;
    MimchAllocator buffers = conn.bufferPool;
    // 23 = 14 date-time digits + 9 fraction digits.
    char[] buf = buffers.allocate(23);
    try {
      char[] xs = value.getCharsFixed(buf, this, digitCount, offset);
      if (xs == null) return null;
  
      // YYYYMMDDHHMMSS0000000000.000000
      int year = xs[0] * 1000 + xs[1] * 100 + xs[2] * 10 + xs[3];
      int month = xs[4] * 10 + xs[5];
      int day = xs[6] * 10 + xs[7];
      if (xs[8] != 0 || xs[9] != 0 || xs[10] != 0 ||
          xs[11] != 0 || xs[12] != 0 || xs[13] != 0 ||
          xs[14] != 0 || xs[15] != 0 || xs[16] != 0 ||
          xs[17] != 0 || xs[18] != 0 || xs[19] != 0 ||
          xs[20] != 0 || xs[21] != 0 || xs[22] != 0) 
        warnings.addWarning(SqlErrors.toWarning(describeException(false, SqlErrors.create(-22040))));
 
      // From the JDBC spec:
      // Java represents time values in milliseconds relative to the
      // epoch (midnight, January 1, 1970 UTC)

      // If date is older than 1582 we will use a different approach to
      // be able to actually make a java.sql.Date.
      if (year > 1582) {
        // Remove local offset, as in getTimestamp.
        long t = toEpochSecond(year, month, day, 0, 0, 0) * 1000L;
        TimeZone tz = TimeZone.getDefault();
        return new Date(t - tz.getOffset(t));
      } else {
        // For years up to 1582 the local-field constructor is used, e.g. 1500-03-10 becomes
        // Date(-400, 2, 10).
        return new Date(year - 1900, month - 1, day);
      }
    } finally {
      buffers.release(buf);
    }
  }

  /**
   * Keeps only the time of day. The date is dropped without a warning, and a non-zero fraction
   * warns.
   */
  final Time getTime(ColumnValue value) throws SQLException {
    Connection conn = value.connection;
    MimchAllocator buffers = conn.bufferPool;
    char[] buf = buffers.allocate(23);
    try {
      char[] xs = value.getCharsFixed(buf, this, digitCount, offset);
      if (xs == null) return null;
  
      // YYYYMMDDHHMMSS0000000000.000000
      int hour = xs[8] * 10 + xs[9];
      int minute = xs[10] * 10 + xs[11];
      int second = xs[12] * 10 + xs[13];
      boolean frac_truncated = false;
      for (int i = 0; i < fractionDigits; ++i) {
        if (xs[14+i] != 0) {
          frac_truncated = true;
          break;
        }
      }
      if (frac_truncated)
        warnings.addWarning(SqlErrors.toWarning(describeException(false, SqlErrors.create(-22040))));
 
      // Example: 23:59:59 is 86,399 s, so 86,399,000 ms on 1970-01-01.
      long t = ((long)hour * 3600 + minute * 60 + second) * 1000;
      // From the JDBC spec:
      // Java represents time values in milliseconds relative to the epoch
      // (midnight, January 1, 1970 UTC). A Time object is a thin wrapper
      // around a long milliseconds value and is only different from a
      // long because a null value can be indicated.   

      // We take UTC on the server to be local time. Since we calculate
      // milliseconds based on local time we need to remove the time difference
      // (if any).
      TimeZone tz = TimeZone.getDefault();
      // Offset is taken at that 1970 instant, as in TimeColumn.getTime, so the Time prints back as
      // the stored wall clock.
      int tzoffs = tz.getOffset(t);
      return new Time(t-tzoffs);
    } finally {
      buffers.release(buf);
    }
  }

  final Timestamp getTimestamp(ColumnValue value) throws SQLException {
    Connection conn = value.connection;
    MimchAllocator buffers = conn.bufferPool;
    char[] buf = buffers.allocate(23);
    try {
      char[] xs = value.getCharsFixed(buf, this, digitCount, offset);
      if (xs == null) return null;
  
      // YYYYMMDDHHMMSS0000000000.000000
      int year = xs[0] * 1000 + xs[1] * 100 + xs[2] * 10 + xs[3];
      int month = xs[4] * 10 + xs[5];
      int day = xs[6] * 10 + xs[7];
      int hour = xs[8] * 10 + xs[9];
      int minute = xs[10] * 10 + xs[11];
      int second = xs[12] * 10 + xs[13];
      // Nine digits xs[14..22] are read with xs[14] as the 10^8 place, so ".5" becomes 500,000,000
      // ns.
      int nano = xs[14]; // first fraction digit least significant
      for (int i = 0; i < 8; ++i)
        nano = nano * 10 + xs[15+i];

      // From the JDBC spec:
      //
      // This method is used to create a Java timestamp in the local
      // time zone. The millis component of the Timestamp represents
      // the number of milliseconds past the epoch (January 1, 1970
      // midnight UTC). The driver sets the appropriate number of
      // milliseconds for the return time zone} (or its default time
      // zone if null is passed).

      // If time instance is older than 1582 we will use a different
      // approach to be able to actually create a Timestamp.
      if (year > 1582) {
        long t = toEpochSecond(year, month, day, hour, minute, second) * 1000L;

        // Remove local offset (see above)
        TimeZone tz = TimeZone.getDefault();
        // The offset is taken at instant t itself, so daylight saving in force on that date is
        // applied.
        int tzoffs = tz.getOffset(t);

        Timestamp ts = new Timestamp(t-tzoffs);
        // t holds whole seconds only, so setNanos supplies the entire sub-second part.
        ts.setNanos(nano);
        return ts;
      } else {
        // The local-field constructor already reads its fields as local time, so no offset is
        // subtracted.
        return new Timestamp(year - 1900, month - 1, day, hour, minute, second, nano);
      }
    } finally {
      buffers.release(buf);
    }
  }

  /**
   * TIMESTAMP has no numeric or boolean form, so these getters always throw.
   */
  final long getLong(ColumnValue value) throws SQLException {
    throw describeException(false, SqlErrors.create(-22006));
  }

  final double getDouble(ColumnValue value) throws SQLException {
    throw describeException(false, SqlErrors.create(-22006));
  }

  final float getFloat(ColumnValue value) throws SQLException {
    throw describeException(false, SqlErrors.create(-22006));
  }

  final BigDecimal readBigDecimal(ColumnValue value) throws SQLException {
    throw describeException(false, SqlErrors.create(-22006));
  }

  final BigDecimal getBigDecimalScaled(ColumnValue value, int scale)
    throws SQLException {
    throw describeException(false, SqlErrors.create(-22006));
  }

  final boolean getBoolean(ColumnValue value) throws SQLException {
    throw describeException(false, SqlErrors.create(-22006));
  }


  /** Set the value of a datetime column.
   *
   * Accepted string formats:
   *
   * YYYY-MM-DD HH:MM:SS
   * or
   * YYYY-MM-DD HH:MM:SS.SSSSSSSSSS
   *
   * When characters follow the prescribed format a warning will be added
   * and any excess characters are ignored.
   */
  final void setStringFor(SessionContext context, ColumnValue value, String x) throws SQLException {
    if (x == null) {
      value.setNull(this);
      return;
    }

    try {
      Connection conn = value.connection;
      MimchAllocator buffers = conn.bufferPool;
      int len = x.length();
      char[] str = buffers.allocate(len);
      try {
        x.getChars(0, len, str, 0);
        // position of index markerpairs (start at i+1, end at i+2)
        char[] pos = buffers.allocate(len + 35);
        try {
          // The year must be exactly four digits, the other fields two each, and the fraction at
          // most 9. With no fraction, pos[7] equals pos[6].
          parseDecimal(pos, SEPARATORS, str, 0, len);
          // Check date and time separators
          if (pos[1]-pos[0] != 4 ||
              pos[2]-pos[1] != 2 ||
              pos[3]-pos[2] != 2 ||
              pos[4]-pos[3] != 2 ||
              pos[5]-pos[4] != 2 ||
              pos[6]-pos[5] != 2 ||
              pos[7]-pos[6] > 9) {
            throw SqlErrors.invalidFormat(x, offset, "Timestamp not on YYYY-MM-DD HH:MM:SS format");
          }

          // Extract components
          int date_y = parseDigits(pos, pos[0], pos[1]);
          int date_m = parseDigits(pos, pos[1], pos[2]);
          int date_d = parseDigits(pos, pos[2], pos[3]);
          int time_h = parseDigits(pos, pos[3], pos[4]);
          int time_m = parseDigits(pos, pos[4], pos[5]);
          int time_s = parseDigits(pos, pos[5], pos[6]);
          int time_fs = 0;
          if (pos[7] > 0) { 
            time_fs = parseDigits(pos, pos[6], pos[7]);
            // Example: ".5" is 1 digit, so 5 * 10^8 = 500,000,000 ns.
            int n = pos[7];
            while (n++ - pos[6] < 9) time_fs *= 10;
          }

          // Check component ranges
          if (date_y > 9999 || date_y <= 0) {
            // Years run from 1 to 9999, so year 0 is rejected.
            throw SqlErrors.create(-22045);
          }
          if (date_m > 12 || date_m <= 0) {
            throw SqlErrors.create(-22045);
          }
          // The month check above must stay first, or daysInMonth[date_m] could index out of
          // range. 29 February passes through the second clause when isLeapYear holds.
          boolean validd = (date_d > 0 && date_d <= daysInMonth[date_m]) ||
                           (date_m == 2 && date_d == 29 && isLeapYear(date_y));
          if (!validd) {
            throw SqlErrors.create(-22045);
          }
          if (time_h > 23 || time_h < 0) {
            throw SqlErrors.create(-22045);
          }
          if (time_m > 59 || time_m < 0) {
            throw SqlErrors.create(-22045);
          }
          if (time_s > 59 || time_s < 0) {
            throw SqlErrors.create(-22045);
          }
          if (time_fs > 999999999 || time_fs < 0) {
            throw SqlErrors.create(-22045);
          }

          // Checks the full parsed fraction before it is cut to the column precision.
          addTruncationWarning(context, pos, pos[6], pos[7], x);

          // Make frac part of timestamp
          if (pos[7]-pos[6] > fractionDigits) {
            // Example: TIMESTAMP(3) given ".123456" keeps "123". Shorter fractions are zero-padded
            // below, so afterwards pos[7]-pos[6] == fractionDigits.
            pos[7] = (char)(pos[6] + (char)fractionDigits);
          } else {
            // Pad with zeroes (note: doesn't move any positions, i.e.
            // only moves pos[7] implicitly)
            pos[7] += SqlErrors.putDigits(pos, pos[7], fractionDigits-(pos[7]-pos[6]), 0);
          }

          // The header pair pos[0]/pos[1] becomes start/end of the whole digit run for
          // setFromChars.
          pos[1] = pos[7];

          value.setFromChars(this, digitCount, fractionDigits, pos);
        } finally {
          buffers.release(pos);
        }
      } finally {
        buffers.release(str);
      }
    } catch (SQLException e) {
      // On failure, add compatibility mode by accepting other JDBC
      // supported date-time formats.
      if (e.getSQLState().equals("22018")) { // XXX: Magic constant?
        // Only for this SQL state, a date-only string is tried first and a time-only string
        // second. If both fail, the original format error is rethrown.
        try {
          setDate(value, Date.valueOf(x));
          return;
        } catch (IllegalArgumentException ex) {}

        try {
          setTime(value, Time.valueOf(x));
          return;
        } catch (IllegalArgumentException ex) {}

        throw e;
      }
      throw e;
    }
  }

  final void setBoolean(ColumnValue value, boolean b) throws SQLException {
    throw wrapException(SqlErrors.create(-22006));
  }

  /**
   * Stores the date at midnight with a zero fraction, using local-zone fields from getYear,
   * getMonth and getDate.
   */
  final void setDate(ColumnValue value, Date date) throws SQLException {
    if (date != null) {
      Connection conn = value.connection;
      MimchAllocator buffers = conn.bufferPool;
      // 35 = 2 header slots + 14 date-time digits + up to 9 fraction digits, with spare room.
      char[] tmp = buffers.allocate(17+18);
      try {
        // DATE(n) => YYYYMMDDHHMMSSxxxxxxx
        // tmp[0] and tmp[1] hold the start and end of the digits
        tmp[0] = 2;
        int pos = 2;

        pos += SqlErrors.putDigits(tmp, pos, 4, date.getYear() + 1900);
        pos += SqlErrors.putDigits(tmp, pos, 2, date.getMonth() + 1);
        pos += SqlErrors.putDigits(tmp, pos, 2, date.getDate());
        // HHMMSS and fraction are padded with zeroes
        pos += SqlErrors.putDigits(tmp, pos, 6 + fractionDigits, 0);
        // Example: TIMESTAMP(3) gives 2 + 8 + 6 + 3, so tmp[1] = 19.
        tmp[1] = (char) pos;
  
        value.setFromChars(this, digitCount, fractionDigits, tmp);
      } finally {
        buffers.release(tmp);
      }
    } else {
      value.setNull(this);
    }
  }

  /**
   * A Time has no date, so the connection's session date is used. The fraction is zero-filled.
   */
  final void setTime(ColumnValue value, Time t) throws SQLException {
    if (t != null) {
      Connection conn = value.connection;
      MimchAllocator buffers = conn.bufferPool;
      char[] tmp = buffers.allocate(17+18);
      try {
        // DATE(n) => YYYYMMDDHHMMSSxxxxxxx
        // tmp[0] and tmp[1] hold the start and end of the digits
        tmp[0] = 2;
        // get current session date
        int pos = 2;
        Date d = value.connection.getSessionDate();
        pos += SqlErrors.putDigits(tmp, pos, 4, d.getYear()+1900);
        pos += SqlErrors.putDigits(tmp, pos, 2, d.getMonth()+1);
        pos += SqlErrors.putDigits(tmp, pos, 2, d.getDate());
        // time values
        pos += SqlErrors.putDigits(tmp, pos, 2, t.getHours());
        pos += SqlErrors.putDigits(tmp, pos, 2, t.getMinutes());
        pos += SqlErrors.putDigits(tmp, pos, 2, t.getSeconds());

        // Free space is used for fraction, pad as needed
        pos += SqlErrors.putDigits(tmp, pos, fractionDigits, 0);
        tmp[1] = (char) pos;
  
        value.setFromChars(this, digitCount, fractionDigits, tmp);
      } finally {
        buffers.release(tmp);
      }
    } else {
      value.setNull(this);
    }
  }

  /**
   * All fields are local-zone values. The nine nanosecond digits are written first so the
   * truncation warning sees them all.
   */
  final void setTimestamp(SessionContext context, ColumnValue value, Timestamp ts) throws SQLException {
    if (ts != null) {
      Connection conn = value.connection;
      MimchAllocator buffers = conn.bufferPool;
      char[] tmp = buffers.allocate(17+18);
      try {
        // TIMESTAMP(n) => YYYYMMDDHHMMSSxxxxxxxxx
        // tmp[0] and tmp[1] hold the start and end of the digits
        tmp[0] = 2;
        int pos = 2;

        pos += SqlErrors.putDigits(tmp, pos, 4, ts.getYear() + 1900);
        pos += SqlErrors.putDigits(tmp, pos, 2, ts.getMonth() + 1);
        pos += SqlErrors.putDigits(tmp, pos, 2, ts.getDate());
        pos += SqlErrors.putDigits(tmp, pos, 2, ts.getHours());
        pos += SqlErrors.putDigits(tmp, pos, 2, ts.getMinutes());
        pos += SqlErrors.putDigits(tmp, pos, 2, ts.getSeconds());
        // All nine fraction digits are written so truncation can be detected
        int end = pos + SqlErrors.putDigits(tmp, pos, 9, ts.getNanos());
 
        addTruncationWarning(context, tmp, (char) pos, (char) end, ts);

        // Example: TIMESTAMP(3) has pos 16 and end 25, so tmp[1] = 19. Digits past that stay in
        // tmp but outside the range.
        tmp[1] = (char)(pos + fractionDigits);

        value.setFromChars(this, digitCount, fractionDigits, tmp);
      } finally {
        buffers.release(tmp);
      }
    } else {
      value.setNull(this);
    }
  }

  final void setBigDecimal(ColumnValue value, BigDecimal bd) throws SQLException {
    throw wrapException(SqlErrors.create(-22006));
  }

  final void setFloat(ColumnValue value, float r) throws SQLException {
    throw wrapException(SqlErrors.create(-22006));
  }

  final void setDouble(ColumnValue value, double r) throws SQLException {
    throw wrapException(SqlErrors.create(-22006));
  }

  final void setLong(ColumnValue value, long x) throws SQLException {
    throw wrapException(SqlErrors.create(-22006));
  }
}
