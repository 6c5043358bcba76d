/*
 * Maps a TIMESTAMP column to JDBC through its text form. Getters read the string from readDateTime
 * and slice or parse it. The date, time and timestamp setters build a string and pass it through
 * writeString to writeDateTime, while null values mark the column null. Date-only and time-only
 * inputs are completed by retrying the write with the missing part added. Numeric, boolean and
 * BigDecimal getters and setters always throw.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

class TimestampType extends ParameterDescriptor {
    TimestampType(RowBuffer buf, int index, int size, int nullOffset,
                  boolean nullable, int displaySize) throws SQLException {
        super(buf, index, size, nullOffset, nullable, displaySize);
    }

    int getDisplaySize() {
        // Width grows by 5 with no fraction and by 6 with one; e.g. precision 20 gives 25 at scale
        // 0 and 26 at scale 3.
        return (scale == 0) ? precision+5 : precision+6;
    }

    int getSqlType() {
        return java.sql.Types.TIMESTAMP;
    }

    String getTypeName() {
        return "TIMESTAMP("+scale+")";
    }

    Object getObject(StatementHandle c, ColumnValueRow crow) throws SQLException {
        return getTimestamp(crow);
    }

    String getJavaClassName() throws SQLException {
        return "java.sql.Timestamp";
    }

    String getString(ColumnValueRow crow) throws SQLException {
        return crow.readDateTime(this, precision, scale, 14);
    }

    Date getDate(ColumnValueRow crow) throws SQLException {
        String dateTime = getString(crow);
        if (dateTime == null) return null;
        // Index 11 onward is the time part after the 10-character date; e.g. 12:30:00.5 is not
        // midnight, so a warning is added, but the date is still returned.
        String time = dateTime.substring(11);
        if (!time.substring(0, 8).equals("00:00:00"))
            warnings.addWarning(ErrorFactory
                                  .toSQLWarning(ErrorFactory
                                                 .createException(-22040)));
        else if (scale > 0) {
            // At midnight, the fraction after index 9 of the time part is parsed, and a nonzero
            // value adds the same warning.
            Long t = Long.valueOf(time.substring(9, time.length()));
            if (t.longValue() != 0)
                warnings.addWarning(ErrorFactory
                                      .toSQLWarning(ErrorFactory
                                                     .createException(-22040)));
        }
        return Date.valueOf(dateTime.substring(0, 10));
    }

    Time getTime2(ColumnValueRow crow) throws SQLException {
        String dateTime = getString(crow);
        if (dateTime == null) return null;
        String time = dateTime.substring(11);
        if (scale > 0) {
            // At most nine fraction digits are parsed, which fits in an int; a nonzero fraction
            // warns and is dropped, leaving hh:mm:ss.
            Integer t = Integer.valueOf(time.substring(9, Math.min(18, time.length())));
            if (t.intValue() != 0)
                warnings.addWarning(ErrorFactory
                                      .toSQLWarning(ErrorFactory
                                                     .createException(-22040)));
            return 
                Time.valueOf(time.substring(0, 8));
        } else
            return Time.valueOf(time);
    }

    Timestamp getTimestamp(ColumnValueRow crow) throws SQLException {
        String ts = getString(crow);
        // A null string from readDateTime gives a null Timestamp.
        if (ts == null) return null;
        else return Timestamp.valueOf(ts);
    }

    // No conversions
    long getLong(ColumnValueRow crow) throws SQLException {
        // Numeric reads are refused rather than converted.
        throw ErrorFactory.createException(-22006);
    }

    double getDouble(ColumnValueRow crow) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }

    float getFloat(ColumnValueRow crow) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }

    BigDecimal getBigDecimal(ColumnValueRow crow) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }

    BigDecimal getBigDecimalScaled(ColumnValueRow crow, int scale) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }

    boolean getBoolean(ColumnValueRow crow) throws SQLException {
        throw ErrorFactory.createException(-22006);        
    }

    void setString(StatementHandle c, ColumnValueRow crow, String value)
        throws SQLException {
        writeString(crow, value);
    }

    // this = destination type
    void writeString(ColumnValueRow crow, String value) throws SQLException {
        try {
            // Up to three writes are tried: the value as given; on SQLState 22018, the value with
            // a midnight time appended; and on 22018 again, the value with a date prefixed. Any
            // other state is rethrown at once, and a failure of the third write propagates; e.g.
            // 12:30:00 fails twice, then succeeds with a date in front.
            crow.writeDateTime(this, precision, scale, 14, value);
        } catch (SQLException e1) {
            if (e1.getSQLState().equals("22018")) {
                // the string is probably a date, add 00:00:00
                try {
                    crow.writeDateTime(this, precision, scale, 14,
                                   value + " 00:00:00.000000000");
                } catch (SQLException e2) {
                    if (e2.getSQLState().equals("22018")) {
                        // the string is probably a time, add a date
                        java.util.Date tmpDateTime;
                        // Encrypted connections get a fixed date and others get today's date from
                        // the local calendar, unlike setTime, which asks the connection for its
                        // current date.
                        if (crow.getConnection().isEncrypted())
                            tmpDateTime = java.sql.Date.valueOf("1990-12-24");
                        else {
                            GregorianCalendar cal = new GregorianCalendar();
                            tmpDateTime = new java.sql.Date(cal.getTimeInMillis());
                        }
                        crow.writeDateTime(this, precision, scale, 14,
                                       padLeft10(tmpDateTime.toString())
                                       + " " + value);
                    } else
                        throw e2;
                }
            } else
                throw e1;
        }
    }

    // no conversions
    void setBoolean(ColumnValueRow crow, boolean value) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }

    // sending DATE: convert to TIMESTAMP by setting 00:00:00...
    void setDate(ColumnValueRow crow, Date value) throws SQLException {
        if (value != null) {
            // A Date is widened to a midnight timestamp with nine fraction digits before the
            // normal write.
            writeString(crow, padLeft10(value.toString()) +
                         " 00:00:00.000000000");
        } else
            crow.setNull(this);
    }

    void setTime(ColumnValueRow crow, Time value) throws SQLException {
        if (value != null) {
            java.sql.Date tmpDateTime;
            // The date part comes from the connection, not from the calendar fallback in
            // writeString.
            tmpDateTime = crow.getConnection().getCurrentDate();
            writeString(crow, padLeft10(tmpDateTime.toString()) + 
                        " " + value.toString());
        } else
            crow.setNull(this);
    }

    void setTimestamp(ColumnValueRow crow, Timestamp value)
        throws SQLException {
        if (value != null) {
            // The whole timestamp string goes through padLeft19 before the write.
            writeString(crow, padLeft19(value.toString()));
        } else
            crow.setNull(this);
    }

    // no conversions
    void setBigDecimal(ColumnValueRow crow, BigDecimal value)
        throws SQLException {
        throw ErrorFactory.createException(-22006);
    }

    void setFloat(ColumnValueRow crow, float value) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }

    void setDouble(ColumnValueRow crow, double value) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }

    void setLong(ColumnValueRow crow, long value) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }
};
