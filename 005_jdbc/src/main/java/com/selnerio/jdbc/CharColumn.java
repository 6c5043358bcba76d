/*
 * Maps a fixed or varying CHARACTER column, optionally NATIONAL, between a row buffer and Java
 * strings, numbers, booleans, dates and streams. Each declared character reserves charSize bytes,
 * and a varying column keeps a character count in a nested descriptor right after the data area.
 * Writers go through setStringValue or writeStream and then update that count. Readers call
 * getDataLength(r) first to learn how many bytes to read. The date, time and timestamp getters
 * parse the trimmed text, accept a fuller literal than the one requested, and add a warning when
 * part of it is dropped.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

// ---------------------------------------------------------------------------
class CharColumn extends ColumnBase {

    /**
     * Declared size in characters, read from the type entry two slots past typeIndex; byte sizes
     * multiply it by charSize.
     */
    private int length;
    boolean national;
    /**
     * Bytes reserved per character: 3 when national, 1 otherwise.
     */
    int charSize;
    /**
     * Count field for VARYING columns; null means fixed width.
     */
    private ColumnDescriptor varyingPart = null;

    CharColumn(IntMap map, int index, int typeIndex, int posIndex, boolean nullable, int block, boolean isNat,
               boolean varying) throws SQLException {
        super(map, index, typeIndex, posIndex, nullable, block);
        length = map.readInt(typeIndex + 2);
        national = isNat;
        charSize = isNat ? 3  : 1;
        if (varying) {
            int l = DriverUtils.decimalDigitCount(length);
            if (l > 5 || l < 1)
                throw DriverUtils.createExceptionWith2Args(-22080, "CHARACTER", Integer.toString(length));
            // The count field follows the data bytes plus one extra byte, so a national column of
            // 100 characters puts it at posIndex + 301.
            varyingPart = new ColumnDescriptor(posIndex + length * charSize + 1, l, 0);
        }
    }


    // ---------------------------------------------------------------------------
    int getDataLength() {
        // Total buffer bytes: data area, the extra byte, and the count field when the column is
        // varying.
        return length * charSize + 1 + (varyingPart != null ? varyingPart.getDataLength() : 0);
    }


    // ---------------------------------------------------------------------------
    private int getDataLength(ColumnValueRow r) throws SQLException {
        // Fixed columns read the whole area. Varying ones read the stored count, tripled for
        // national, so a national count of 4 reads 12 bytes.
        if (varyingPart == null)
            return length * charSize;
        else if (national)
            return varyingPart.getInt(r) * 3;
        else
            return varyingPart.getInt(r);
    }


    // ---------------------------------------------------------------------------
    private void updateVaryingLength(ColumnValueRow r, int lValue) throws SQLException {
        if (varyingPart != null)
            varyingPart.setInt(r, lValue);
    }


    // ---------------------------------------------------------------------------
    int getDisplaySize()
    {
        // Measured in characters, so it is not scaled by charSize.
        return length;
    }


    // ---------------------------------------------------------------------------
    int getSqlType() {
        if (varyingPart == null)
            return Types.CHAR;
        else
            return Types.VARCHAR;
    }


    // ---------------------------------------------------------------------------
    String getTypeName() {
        // Builds names such as NATIONAL CHARACTER VARYING(20) or CHARACTER(5).
        return (national ? "NATIONAL " : "") + "CHARACTER" + (varyingPart != null ? " VARYING" : "") + "(" + length + ")";
    }


    // ---------------------------------------------------------------------------
    Object getObject(StatementContext context, ColumnValueRow r) throws SQLException
    {
        return getString(r);
    }


    // ---------------------------------------------------------------------------
    String getJavaClassName() throws SQLException
    {
        return "java.lang.String";
    }


    // ---------------------------------------------------------------------------
    long getLong(ColumnValueRow r) throws SQLException
    {
        // SQL NULL reads as 0 and surrounding blanks are trimmed, so " 42 " gives 42, while 4.2
        // fails with -22047.
        String s = getString(r);
        if (s == null)
            return 0;
        else try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw DriverUtils.createException(-22047);
        }
    }


    // ---------------------------------------------------------------------------
    String getString(ColumnValueRow r) throws SQLException
    {
        // Reads at dataOutOffset, the result-side position set by setOffsets.
        return r.readString(this, dataOutOffset, getDataLength(r), charSize);
    }


    // ---------------------------------------------------------------------------
    String getNString(ColumnValueRow r) throws SQLException
    {
        // Differs from getString only in reading at dataOffset, the parameter-side position.
        return r.readString(this, dataOffset, getDataLength(r), charSize);
    }


    // ---------------------------------------------------------------------------
    Date getDate(ColumnValueRow r) throws SQLException
    {
        String s = getString(r);
        if (s == null)
            return null;
        s = s.trim();
        try {
            // A plain date literal is returned as is; anything else is tried as a timestamp.
            return Date.valueOf(s);
        } catch (IllegalArgumentException dateException) {
            Timestamp t;
            try {
                t = Timestamp.valueOf(s);
            } catch (IllegalArgumentException tsException) {
            // neither a date nor timestamp literal
                throw DriverUtils.createException(-22021);
            }

            // if we get here, it is a valid timestamp literal
            if (s.length() < 19)
                throw DriverUtils.createException(-22021);
            // A time other than midnight, or any fraction, is dropped with warning -22040 rather
            // than an error.
            if(!s.substring(11, 19).equals("00:00:00") || t.getNanos() != 0) {
                warnings.addWarning(DriverUtils.toSQLWarning(DriverUtils.createException(-22040)));
            }
            // The first ten characters of the timestamp text are its date part.
            return Date.valueOf(s.substring(0, 10));
        }
    }


    // ---------------------------------------------------------------------------
    Time getTime2(ColumnValueRow r) throws SQLException
    {

        String s = getString(r);
        if (s == null)
            return null;
        s = s.trim();
        try {
            // Text of at most 8 or at least 19 characters goes straight to Time.valueOf. A
            // timestamp-length string fails there and falls through to the timestamp parse below.
            if (s.length() <=8 || s.length() >= 19)
                return Time.valueOf(s);
            // a time with fractional seconds is expected here
            if (s.charAt(8) != '.')
                // neither a date nor timestamp literal
                throw DriverUtils.createException(-22021);
            // Lengths 9 to 18 must be hh:mm:ss, a dot and digits: "12:30:45.500" keeps 12:30:45
            // and warns because the fraction is non-zero. A non-numeric fraction throws
            // NumberFormatException, which the IllegalArgumentException handler catches, so the
            // text falls through to the timestamp parse. The -22021 above is an SQLException and
            // escapes the handler.
            if (Integer.valueOf(s.substring(9, s.length())).intValue() != 0)
                warnings.addWarning(DriverUtils.toSQLWarning(DriverUtils.createException(-22040)));
            return Time.valueOf(s.substring(0, 8));
        } catch (IllegalArgumentException tException) {
            // not a time literal
        }
        // Last resort: a full timestamp literal, keeping the time in characters 11 to 19.
        Timestamp t;
        try {
            t = Timestamp.valueOf(s);
        } catch (IllegalArgumentException tsException) {
            throw DriverUtils.createException(-22021);
        }

        // if we get here, the string validly contains a timestamp
        if (s.length() < 19)
            throw DriverUtils.createException(-22021);
        // The fractional part is dropped with warning -22040.
        if(t.getNanos() != 0)
            warnings.addWarning(DriverUtils.toSQLWarning(DriverUtils.createException(-22040)));
        return Time.valueOf(s.substring(11, 19));
    }


    // ---------------------------------------------------------------------------
    Timestamp getTimestamp(ColumnValueRow r) throws SQLException
    {
        String s = getString(r);
        if (s == null)
            return null;
        s = s.trim();
        try {
            // Tries, in order, a full timestamp, a date alone, then a time alone.
            return Timestamp.valueOf(s);
        } catch (IllegalArgumentException tException) {
            // not a timestamp literal
        }

        try {
            // try as a date literal.
            Date.valueOf(s);
            // Only an exact ten-character date is accepted, padded with midnight. This
            // SQLException is not caught by the IllegalArgumentException handler.
            if (s.length() != 10)
                throw DriverUtils.createException(-22021);
            return Timestamp.valueOf(s + " 00:00:00");
        } catch (IllegalArgumentException dException) {
            // not a date literal.
        }

        // Anything else is taken as a time of day and prefixed with the connection's current date,
        // so "12:30:45" becomes that time on that date.
        Date d = r.getConnection().getCurrentDate();
        try {
            s = d.toString() + " " + s;
            return Timestamp.valueOf(s );
         } catch (IllegalArgumentException tsException) {
            throw DriverUtils.createException(-22021);
        }
    }


    // ---------------------------------------------------------------------------
    InputStream getBinaryStream(StatementContext context, ColumnValueRow r) throws SQLException {
        return r.openStream(this, getDataLength(r), charSize);
    }


    // ---------------------------------------------------------------------------
    boolean getBoolean(ColumnValueRow r) throws SQLException
    {
        // NULL reads as false. Otherwise only the text true, in any case and with blanks trimmed,
        // gives true.
        String v = getString(r);
        if (v == null)
            return false;
        else
            return (Boolean.valueOf(v.trim())).booleanValue();
    }


    // ---------------------------------------------------------------------------
    boolean isCaseSensitive()
    {
        return true;
    }


    // ---------------------------------------------------------------------------
    boolean isSigned()
    {
        return false;
    }


    // ---------------------------------------------------------------------------
    void setString(StatementContext context, ColumnValueRow r, String s) throws SQLException
    {
        setStringValue(r, s);
    }


    // ---------------------------------------------------------------------------
    void setStringValue(ColumnValueRow r, String v) throws SQLException
    {
        // National text uses the encoded writer; both writers get a capacity of length * charSize
        // bytes.
        if (national)
            r.writeEncodedString(this, length * charSize, v);
        else
            r.writeString(this, length * charSize, v);
        // The stored count is the Java string length in chars, which getDataLength triples for
        // national columns; a null string leaves it unchanged.
        if (v != null)
            updateVaryingLength(r, v.length());
    }


    // ---------------------------------------------------------------------------
    void setDate(ColumnValueRow r, Date d) throws SQLException
    {
        // Stores the date's text form after padLeft10; null becomes SQL NULL.
        if (d != null)
            setStringValue(r, padLeft10(d.toString()));
        else
            r.setNull(this);
    }


    // ---------------------------------------------------------------------------
    void setTime(ColumnValueRow r, Time t) throws SQLException
    {
        if (t != null)
            setStringValue(r, t.toString());
        else
            r.setNull(this);
    }


    // ---------------------------------------------------------------------------
    void setTimestamp(ColumnValueRow r, Timestamp t) throws SQLException
    {
        if (t != null) {
            setStringValue(r, padLeft19(t.toString()));
        } else
            r.setNull(this);
    }


    // ---------------------------------------------------------------------------
    void setBinaryStreamN(StatementContext context, ColumnValueRow r, InputStream i, int length) throws SQLException
    {
        // A non-negative writeStream result becomes the new count; a negative one leaves the count
        // as it was.
        int n = r.writeStream(this, this.length * charSize, i, length, 1);
        if (n >= 0)
            updateVaryingLength(r, n);
    }


    // ---------------------------------------------------------------------------
    void setLong(ColumnValueRow r, long l) throws SQLException
    {
        setStringValue(r, Long.toString(l));
    }


    // ---------------------------------------------------------------------------
    void setDouble(ColumnValueRow r, double d) throws SQLException
    {
        // Infinity and NaN fail with -22047. Other values are stored as Double.toString text, for
        // example 1.0E10 for ten billion.
        if (Double.isInfinite(d) || Double.isNaN(d))
            throw DriverUtils.createException(-22047);
        setStringValue(r, Double.toString(d));
    }


    // ---------------------------------------------------------------------------
    void setFloat(ColumnValueRow r, float v) throws SQLException
    {
        if (Float.isInfinite(v) || Float.isNaN(v))
            throw DriverUtils.createException(-22047);
        setStringValue(r, Float.toString(v));
    }


    // ---------------------------------------------------------------------------
    void setBigDecimal(ColumnValueRow r, BigDecimal d) throws SQLException
    {
        if (d != null)
            setStringValue(r, d.toString());
        else
            r.setNull(this);
    }


    // ---------------------------------------------------------------------------
    void setBoolean(ColumnValueRow r, boolean b) throws SQLException
    {
        // Stores the text true or false.
        setStringValue(r, (new Boolean(b)).toString());
    }


    // ---------------------------------------------------------------------------
    void setOffsets(int params, int results)
    {
        dataOffset = params;
        dataOutOffset = results;
        // Mirrors the constructor: the count field sits length * charSize + 1 bytes after each
        // data offset.
        if (varyingPart != null)
            varyingPart.setOffsets(params + length * charSize + 1, results + length * charSize + 1);
    }


    // ---------------------------------------------------------------------------
    InputStream getAsciiStream(StatementContext context, ColumnValueRow r) throws SQLException {
        // Plain columns expose raw bytes; national columns go through a character stream over the
        // same byte count.
        if (!national)
            return r.openBinaryStream(this, getDataLength(r));
        else
            return r.openCharacterStream(this, getDataLength(r));
    }


    // ---------------------------------------------------------------------------
    void setAsciiStream(StatementContext context, ColumnValueRow r, java.io.InputStream i, int length) throws SQLException
    {
        // Wraps the caller's stream in IntByteInputStream with charSize and writes in mode 0.
        int n = r.writeStream(this, this.length * charSize, new IntByteInputStream(i, 2, charSize), length, 0);
        if (n >= 0)
            updateVaryingLength(r, n);
    }


    // ---------------------------------------------------------------------------
    Reader getCharacterStreamN(StatementContext context, ColumnValueRow r) throws SQLException {
        if (national)
            return r.openReader(this, getDataLength(r));
        else {
            // Non-national text is read as bytes and wrapped in this package's InputStreamReader
            // with charSize; a null stream gives a null reader.
            InputStream i = r.openStream(this, getDataLength(r), charSize);
            if (i != null)
                return new InputStreamReader(i, charSize);
            else
                return null;
        }
    }


    // ---------------------------------------------------------------------------
    void setCharacterStream(StatementContext context, ColumnValueRow r, Reader reader, int length) throws SQLException
    {
        // Unlike setStringValue, a null reader is stored directly as SQL NULL.
        if (reader != null) {
            int n = r.writeStream(this, this.length * charSize, new ReaderInputStream(reader, charSize), length, 0);
            if (n >= 0)
                updateVaryingLength(r, n);
        }
        else
            r.setNull(this);
    }
}
