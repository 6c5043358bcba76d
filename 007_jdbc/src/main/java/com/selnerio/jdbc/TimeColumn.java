package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.TimeZone;

/**
 * Maps a TIME column to Java types. Stored digits are plain values 0-9, HHMMSS followed by
 * fractionDigits fraction digits.
 */
final class TimeColumn extends TemporalType {
  /**
   * Order matches HH:MM:SS.fraction, so parseDecimal marks the hour, minute, second and fraction
   * boundaries in that order.
   */
  private static final char[] SEPARATORS = {':', ':', '.'};

  /** Time types.
  *
  * TIME([fractional-seconds-precision])
  *
  * NOTE: All time values are treated as wall-clock time, disregarding
  * any server/client data originating from different actual time
  * zones i.e. time zone offsets are not supported.
  *
  */
  TimeColumn(IntMap connectionInfo, int t, int offset, int precision, boolean nullable, int name_n) throws SQLException {
    super(connectionInfo, t, offset, precision, nullable, name_n);
  }

  /**
   * Display width: "HH:MM:SS" is 8 characters; a fraction adds '.' plus its digits, so TIME(3)
   * gives 12.
   */
  final int getPrecision() {
    if (fractionDigits == 0) return 8;
    else return 9 + fractionDigits;
  }

  final int getScale() {
    return Types.TIME;
  }

  final String readTypeName() {
    return new StringBuffer("TIME(").append(fractionDigits).append(")").toString();
  }

  final Object getValue(SessionContext context, ColumnValue value) throws SQLException {
    return getTime(value);
  }

  final String getClassName() throws SQLException {
    return "java.sql.Time";
  }

  final String getString(ColumnValue value) throws SQLException {
    Connection conn = value.connection;
    MimchAllocator buffers = conn.bufferPool;
    // 33 = 15 + 18. Raw digits occupy 0..14 (6 + up to 9 fraction digits) and the text, at most 18
    // characters, is built from 15 on in the same buffer.
    char[] buf = buffers.allocate(33);
    try {
      char[] xs = value.getCharsFixed(buf, this, digitCount, offset);
      if (xs == null) return null;
      // Text starts past the raw digits so none are overwritten before they are read.
      int p = 15;
      int l = fractionDigits > 0 ? 8+1+fractionDigits : 8; // time of day only
      // Digits are values 0-9, so adding '0' yields the character.
      xs[p] = (char)('0' + xs[0]);
      xs[p+1] = (char)('0' + xs[1]);
      xs[p+2] = ':';
      xs[p+3] = (char)('0' + xs[2]);
      xs[p+4] = (char)('0' + xs[3]);
      xs[p+5] = ':';
      xs[p+6] = (char)('0' + xs[4]);
      xs[p+7] = (char)('0' + xs[5]);
      if (fractionDigits > 0) {
        xs[p+8] = '.';
        for (int i = 0; i < fractionDigits; ++i)
        xs[p+9+i] = (char)('0' + xs[6+i]);
      }
      // Example for TIME(2): digits 1,3,0,5,0,0,2,5 give "13:05:00.25".
      return new String(xs, p, l);
    } finally {
      buffers.release(buf);
    }
  }

  /**
   * Returns a wall-clock time on 1970-01-01. A non-zero fraction cannot be kept and only raises a
   * warning.
   */
  final Time getTime(ColumnValue value) throws SQLException {
    Connection conn = value.connection;
    MimchAllocator buffers = conn.bufferPool;
    // 15 = 6 time digits + up to 9 fraction digits.
    char[] buf = buffers.allocate(15);
    try {
      char[] xs = value.getCharsFixed(buf, this, digitCount, offset);
      if (xs == null) return null;
  
      // HHMMSS followed by the fraction digits
      int hour = xs[0] * 10 + xs[1];
      int minute = xs[2] * 10 + xs[3];
      int second = xs[4] * 10 + xs[5];
      boolean frac_truncated = false;
      for (int i = 0; i < fractionDigits; ++i) {
        if (xs[6+i] != 0) {
          frac_truncated = true;
          break;
        }
      }
      if (frac_truncated)
        warnings.addWarning(SqlErrors.toWarning(describeException(false, SqlErrors.create(-22040))));
 
      // Example: 13:05:00 is 47100 s, so 47,100,000 ms.
      long t = ((long)hour * 3600 + minute * 60 + second) * 1000;
      // From the JDBC spec:
      // Java represents time values in milliseconds relative to the epoch
      // (midnight, January 1, 1970 UTC). A Time object is a thin wrapper
      // around a long milliseconds value and is only different from a
      // long because a null value can be indicated.   

      // We take UTC on the server to be local time. Since we calculate
      // milliseconds based on local time we need to remove the time
      // difference (if any).
      TimeZone tz = TimeZone.getDefault();
      // The offset is taken at instant t on 1970-01-01, not today. In UTC+1, 47,100,000 -
      // 3,600,000 = 43,500,000, which prints as 13:05 in local time.
      int tzoffs = tz.getOffset(t);
      return new Time(t-tzoffs);
    } finally {
      buffers.release(buf);
    }
  }

  final Timestamp getTimestamp(ColumnValue value) throws SQLException {
    Connection conn = value.connection;
    MimchAllocator buffers = conn.bufferPool;
    char[] buf = buffers.allocate(15);
    try {
      char[] xs = value.getCharsFixed(buf, this, digitCount, offset);
      if (xs == null) return null;

      int hour = xs[0] * 10 + xs[1];
      int minute = xs[2] * 10 + xs[3];
      int second = xs[4] * 10 + xs[5];
      // Nine digits xs[6..14] are read with xs[6] as the 10^8 place, so ".25" becomes 250,000,000
      // ns.
      int nano = xs[6]; // first fraction digit least significant
      for (int i = 0; i < 8; ++i)
        nano = nano * 10 + xs[7+i];

      // If time instance is older than 1582 we will use a different
      // approach to be able to actually create a Timestamp.
      if (0 > 1582) {
        long t = 0;
        t += ((long)hour * 3600 + minute * 60 + second) * 1000;
        /*
         From the JDBC spec:
         If Date or Time objects are required, logic similar to the
         code in the method date2Timestamp may be used to divide the
         long milliseconds value into a Date or Time milliseconds
         value and any remaining milliseconds.

         Since we are constructing a Timestamp from a Time-value, which
         is already local wall clock time, we do not need to deal with
         time zone offsets.
        */

        Timestamp ts = new Timestamp(t);
        ts.setNanos(nano);
        return ts;
      } else {
        // TIME has no date, so the date fields come from the connection's session date. getYear
        // and getMonth are already 1900-based and zero-based, as the constructor expects.
        Date maskdate = value.connection.getSessionDate();
        return new Timestamp(maskdate.getYear(), maskdate.getMonth(), 
                             maskdate.getDate(), hour, minute, second, nano);
      }
    } finally {
      buffers.release(buf);
    }
  }

  /**
   * TIME has no numeric or boolean form, so these getters always throw.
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


  /** Set the value of a time column.
   *
   * Accepted string formats:
   *
   * HH:MM:SS
   * or
   * HH:MM:SS.SSSSSSSSSS
   *
   * When characters follow the prescribed format a warning will be added
   * and any excess characters are ignored.
   */
  final void setStringFor(SessionContext context, ColumnValue value, String x) throws SQLException {
    // A null string stores SQL NULL.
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
        char[] pos = buffers.allocate(len + 27);
        try {
          // HH, MM and SS must each be exactly two digits and the fraction at most 9. With no
          // fraction, pos[4] equals pos[3].
          parseDecimal(pos, SEPARATORS, str, 0, len);
          // Check time separators
          if (pos[1]-pos[0] != 2 ||
              pos[2]-pos[1] != 2 ||
              pos[3]-pos[2] != 2 ||
              pos[4]-pos[3] > 9) {
            throw SqlErrors.invalidFormat(x, offset, "Time not on HH:MM:SS format");
          }

          // Extract components
          int time_h = parseDigits(pos, pos[0], pos[1]);
          int time_m = parseDigits(pos, pos[1], pos[2]);
          int time_s = parseDigits(pos, pos[2], pos[3]);
          int time_fs = 0;
          if (pos[4] > 0) { 
            time_fs = parseDigits(pos, pos[3], pos[4]);
            // Scales to nanoseconds: ".25" has 2 digits, so 25 * 10^7 = 250,000,000.
            int n = pos[4];
            while (n++ - pos[3] < 9) time_fs *= 10;
          }

          // Check component ranges
          if (time_h > 23 || time_h < 0) {
            // Seconds stop at 59, so a leap second 60 is rejected.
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
          addTruncationWarning(context, pos, pos[3], pos[4], x);

          // Make frac part of timestamp
          if (pos[4]-pos[3] > fractionDigits) {
            // Example: TIME(2) given ".1234" keeps "12". Shorter fractions are zero-padded below,
            // so afterwards pos[4]-pos[3] == fractionDigits.
            pos[4] = (char)(pos[3] + (char)fractionDigits);
          } else {
            // Pad with zeroes (note: doesn't move any positions, i.e.
            // only moves pos[4] implicitly)
            pos[4] += SqlErrors.putDigits(pos, pos[4], fractionDigits-(pos[4]-pos[3]), 0);
          }

          // The header pair pos[0]/pos[1] is reused as start/end of the whole digit run, the same
          // layout setTime builds in tmp.
          pos[1] = pos[4];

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
        // Only for this SQL state, a full timestamp string is tried and only its time part is
        // stored. If that parse fails, the original format error is rethrown, not the fallback's.
        try {
          setTimestamp(context, value, Timestamp.valueOf(x));
          return;
        } catch (IllegalArgumentException ex1) {
          throw e;
        }
      }
      throw e;
    }
  }

  final void setBoolean(ColumnValue value, boolean b) throws SQLException {
    throw wrapException(SqlErrors.create(-22006));
  }

  /**
   * A Time has no fractional seconds, so the fraction is zero-filled. Example: TIME(3) 13:05:00
   * writes 1,3,0,5,0,0,0,0,0 and tmp[1] = 11.
   */
  final void setTime(ColumnValue value, Time time) throws SQLException {
    if (time != null) {
      Connection conn = value.connection;
      MimchAllocator buffers = conn.bufferPool;
      char[] tmp = buffers.allocate(17+10);
      try {
        // TIME(n) => HHMMSSxxxxxxx
        // tmp[0] and tmp[1] hold the start and end of the digits
        tmp[0] = 2;
        int pos = 2;

        // getHours and the other getters give local-zone fields, which undoes the offset
        // subtraction in getTime.
        pos += SqlErrors.putDigits(tmp, pos, 2, time.getHours());
        pos += SqlErrors.putDigits(tmp, pos, 2, time.getMinutes());
        pos += SqlErrors.putDigits(tmp, pos, 2, time.getSeconds());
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
   * Only the time of day is kept and the date part is dropped.
   */
  final void setTimestamp(SessionContext context, ColumnValue value, Timestamp ts) throws SQLException {
    if (ts != null) {
      Connection conn = value.connection;
      MimchAllocator buffers = conn.bufferPool;
      char[] tmp = buffers.allocate(17+10);
      try {
        // TIMESTAMP(n) => HHMMSSxxxxxxxxx
        // tmp[0] and tmp[1] hold the start and end of the digits
        tmp[0] = 2;
        int pos = 2;

        pos += SqlErrors.putDigits(tmp, pos, 2, ts.getHours());
        pos += SqlErrors.putDigits(tmp, pos, 2, ts.getMinutes());
        pos += SqlErrors.putDigits(tmp, pos, 2, ts.getSeconds());
        // All nine fraction digits are written so truncation can be detected
        int end = pos + SqlErrors.putDigits(tmp, pos, 9, ts.getNanos());
 
        // The warning looks at all nine nanosecond digits before the range is cut to
        // fractionDigits.
        addTruncationWarning(context, tmp, (char) pos, (char) end, ts);

        // Example: TIME(2) with nanos 123456789 has pos 8 and end 17, so tmp[1] = 10 and "12" is
        // kept.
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
