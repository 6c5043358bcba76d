/*
 * Handles TIME columns with a fractional scale. Reads go through readDateTime with code 13, which
 * yields text such as "hh:mm:ss.fff". getTime2 drops the fraction, with a warning when it is
 * nonzero, and getTimestamp joins the text to the statement's current date. Strings, Times and
 * Timestamps are written as time text through writeDateTime, again with code 13. Numeric and
 * boolean conversions throw -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

class TimeColumn extends ParameterDescriptor {

    TimeColumn(
        RowBuffer       buf, 
        int             row, 
        int             recOff, 
        int             offset,
        boolean         nullable, 
        int             options) 
    throws SQLException {
        super(buf, row, recOff, offset, nullable, options); 
    }
    
    /**
     * Eight characters for "hh:mm:ss", plus the point and one digit per scale step. For example,
     * scale 3 gives 12.
     */
    int getDisplaySize() {
        if (scale == 0) {
            return 8;   //  hh:mm:ss                
        }
        return 8+1+scale;
    }

    int getSqlType() {
        return Types.TIME;
    }

    String getTypeName() {
        return "TIME(" + scale + ")"; 
    }

    Object getObject(StatementHandle handle, ColumnValueRow dataRow) throws SQLException {
        return getTime2(dataRow);
    }

    String getJavaClassName() throws SQLException {
        return "java.sql.Time";
    }

    String getString(ColumnValueRow from) throws SQLException {
        return from.readDateTime(this, precision, scale, 
                                 13);
    }

    Time getTime2(ColumnValueRow dataRow) throws SQLException { 
        String time =  getString(dataRow);
        if (time == null) {
            return null;
        }
        if (scale > 0) {
            // The fraction starts at index 9, after "hh:mm:ss.", and at most 9 digits are taken,
            // which fits an int. For example, "12:34:56.500" gives 500, so warning -22040 is added
            // and only "12:34:56" becomes the Time.
            String sub = time.substring(9,Math.min(18,time.length()));
            int fraction = java.lang.Integer.valueOf(sub).intValue();
            if (fraction != 0) {
                warnings.addWarning(
                      ErrorFactory.toSQLWarning(
                          ErrorFactory.createException(-22040)));
            }
          return Time.valueOf(time.substring(0,8));
        }
        return Time.valueOf(time);
    }

    Timestamp getTimestamp(ColumnValueRow from) throws SQLException {
        String time =  getString(from);
        if (time == null) {
            return null;
        }
        StatementHandle sth = from.getStatementHandle();
        Date today = sth.getCurrentDate();
        // The current date's text, a space and the time form a full timestamp string, so the
        // fraction is kept. The result depends on the statement's current date, not on the stored
        // value.
        return Timestamp.valueOf(today.toString() + " " + time);
    } 

    long getLong(ColumnValueRow dataRow) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }

    double getDouble(ColumnValueRow dataRow) throws SQLException { 
        throw ErrorFactory.createException(-22006);
    }
 
    float getFloat(ColumnValueRow dataRow) throws SQLException { 
        throw ErrorFactory.createException(-22006);
    }

    BigDecimal getBigDecimal(ColumnValueRow dataRow) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }

    BigDecimal getBigDecimalScaled(ColumnValueRow dataRow, int scale) throws SQLException {
        throw ErrorFactory.createException(-22006);
    }
 
    boolean getBoolean(ColumnValueRow dataRow) throws SQLException { 
        throw ErrorFactory.createException(-22006);
    }

    void setString(StatementHandle sth, ColumnValueRow to, String value) throws SQLException {
	    writeString(to,value);
    }

    /**
     * The value is first written as given. Only an SQLState 22018 failure is retried: if the value
     * also parses as a full timestamp, its text from index 11 is written. For example, "yyyy-mm-dd
     * hh:mm:ss.f" becomes "hh:mm:ss.f". Otherwise the first exception is rethrown.
     */
    void writeString(ColumnValueRow to, String value) throws SQLException {
        try {
            to.writeDateTime(this, precision, scale, 
                             13, value);
        }
        catch (SQLException e) {
	        //  Rethrow unless it is 22018; a full timestamp string is retried with its time part.
	        if (!e.getSQLState().equals("22018")) {
               throw e;
	        }
	        try {
                Timestamp.valueOf(value);
	        } catch ( java.lang.IllegalArgumentException fuckit ) {
                throw e;
	        }
	        to.writeDateTime(this, precision, scale, 
                             13, value.substring(11));
	    }
    }

    void setBoolean(ColumnValueRow to, boolean value) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setTime(ColumnValueRow to, Time value) throws SQLException {
        // A null Time goes straight to to.setNull.
        if (value!=null) {
            writeString(to,value.toString());
        }
        else {
            to.setNull(this);
        }
    }

    void setTimestamp(ColumnValueRow to, Timestamp value) throws SQLException {
        if (value!=null) {
            // padLeft19 places the fractional point at index 19, so substring(11) starts at the
            // hour, whatever the length of the date part.
            String padded = padLeft19(value.toString());
            writeString(to,padded.substring(11));
        }
        else {
            to.setNull(this);
        }
    }

    void setBigDecimal(ColumnValueRow to, BigDecimal value) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setFloat(ColumnValueRow to, float value) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setDouble(ColumnValueRow to, double value) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setLong(ColumnValueRow to, long value) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }
}
