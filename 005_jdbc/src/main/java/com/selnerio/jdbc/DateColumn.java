/*
 * Handles DATE columns, moving values between the row buffer and Java as date text through
 * readDateTime and writeDateTime. The getters build a Date or Timestamp from that text. Long,
 * float, double, BigDecimal and boolean conversions fail with -22006 in both directions. All
 * string, Date and Timestamp writes go through writeString. It tries the date format first and,
 * only on a format error, accepts a timestamp at exactly midnight and stores just its date part.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

// ---------------------------------------------------------------------------
class DateColumn extends ColumnDescriptor {

    /**
     * Adds no state of its own; all layout comes from ColumnDescriptor.
     */
    DateColumn(IntMap map, int index, int typeIndex, int posIndex, boolean irgb, int block) throws SQLException {
        super(map, index, typeIndex, posIndex, irgb, block);
    }

    // ---------------------------------------------------------------------------
    int getDisplaySize()
    {
        return 10;
    }


    // ---------------------------------------------------------------------------
    int getSqlType()
    {
        return Types.DATE;
    }


    // ---------------------------------------------------------------------------
    String getTypeName()
    {
        return "DATE";
    }


    // ---------------------------------------------------------------------------
    Object getObject(StatementContext context, ColumnValueRow r) throws SQLException
    {
        return getDate(r);
    }


    // ---------------------------------------------------------------------------
    String getJavaClassName() throws SQLException
    {
        return "java.sql.Date";
    }


    // ---------------------------------------------------------------------------
    String getString(ColumnValueRow r) throws SQLException
    {
        // precision and scale come from ColumnDescriptor, and the final 12 is the same value
        // writeString passes, so reads and writes use matching arguments.
        return r.readDateTime(this, precision, scale, 12);
    }


    // ---------------------------------------------------------------------------
    Date getDate(ColumnValueRow r) throws SQLException
    {
        String s = getString(r);
        if (s == null)
            return null;
        // A non-date string makes Date.valueOf throw IllegalArgumentException, which is not
        // converted to an SQLException here.
        return Date.valueOf(s);
    }


    // ---------------------------------------------------------------------------
    Timestamp getTimestamp(ColumnValueRow r) throws SQLException
    {
        String s = getString(r);
        if (s == null)
            return null;
        // The stored date at midnight with zero nanoseconds.
        return Timestamp.valueOf(s + " 00:00:00.000000000");
    }


    // ---------------------------------------------------------------------------
    long getLong(ColumnValueRow r) throws SQLException
    {
        // DATE values have no numeric reading.
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    double getDouble(ColumnValueRow r) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    float getFloat(ColumnValueRow r) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    BigDecimal getBigDecimal(ColumnValueRow r) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    BigDecimal getBigDecimalScaled(ColumnValueRow r, int paramScale) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    boolean getBoolean(ColumnValueRow r) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    void setString(StatementContext context, ColumnValueRow r, String s) throws SQLException
    {
        // Routes through writeString, so strings also get the timestamp fallback.
        writeString(r, s);
    }


    // ---------------------------------------------------------------------------
    void writeString(ColumnValueRow r, String s) throws SQLException
    {
        // Try the DATE default format.
        try {
            r.writeDateTime(this, precision, scale, 12, s);
        }
        catch (SQLException e) {
            // Only SQLState 22018 leads to the timestamp attempt; any other failure propagates.
            if (!e.getSQLState().equals ("22018")) {
                // exception is not a format error
                throw e;
            }
            Timestamp t;
            try {
                // Try the TIMESTAMP format.
                t = Timestamp.valueOf(s);
            }
            catch (IllegalArgumentException iae) {
                // If the text is not a timestamp either, the original date-format error is
                // reported rather than the parse failure.
                throw e;
            }
            String ts = t.toString();
            // The string is rebuilt from the parsed Timestamp, so its time sits at characters 11
            // to 19. Exactly midnight with no fraction stores the first ten characters; any other
            // time, even half a second past midnight, fails with -22061.
            if (ts.substring(11, 19).equals("00:00:00") && t.getNanos() == 0) {
                String d = ts.substring(0, 10);
                r.writeDateTime(this, precision, scale, 12, d);
            }
            else
                throw DriverUtils.createException(-22061);
        }
    }


    // ---------------------------------------------------------------------------
    void setDate(ColumnValueRow r, Date d) throws SQLException
    {
        // Dates take the same text path as strings; null becomes SQL NULL.
        if (d != null)
            writeString(r, padLeft10(d.toString()));
        else
            r.setNull(this);
    }


    // ---------------------------------------------------------------------------
    void setTimestamp(ColumnValueRow r, Timestamp t) throws SQLException
    {
        if (t != null) {
            // Succeeds only when the timestamp's time is midnight, through the fallback in
            // writeString.
            writeString(r, padLeft19(t.toString()));
        } else
            r.setNull(this);
    }


    // ---------------------------------------------------------------------------
    void setBoolean(ColumnValueRow r, boolean b) throws SQLException
    {
        // DATE columns accept no boolean or numeric input.
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    void setBigDecimal(ColumnValueRow r, BigDecimal d) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    void setFloat(ColumnValueRow r, float v) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    void setDouble(ColumnValueRow r, double d) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }


    // ---------------------------------------------------------------------------
    void setLong(ColumnValueRow r, long l) throws SQLException
    {
        throw DriverUtils.createException(-22006);
    }
}
