/*
 * Maps a fixed or varying CHARACTER or NATIONAL CHARACTER column onto a row buffer and converts
 * JDBC values to and from its text. In the buffer the column takes charSize bytes per declared
 * character plus one extra byte. A varying column also has a separate length field after that
 * byte, described by a ColumnType. Getters read the text through the ColumnCodec and parse it into
 * numbers, dates, times, timestamps or booleans. Setters format values as strings or streams,
 * write them through the codec, then store the returned count in the length field. Reads depend on
 * the offsets that setOffsets assigns to the data and the length field.
 */
package com.selnerio.jdbc;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

//
// CHAR
//
class CharColumn extends ColumnInfo
{
    /**
     * Declared width in characters, read from the descriptor two entries after pos; the setters
     * and dataLength multiply it by charSize to get bytes.
     */
    private int length;
    /**
     * Null for fixed-width columns, otherwise the description of the length field; every method
     * tests this to tell VARYING from fixed.
     */
    private ColumnType varying = null;
    private boolean national;
    /**
     * Bytes per character in the buffer: 3 for national and 1 otherwise, so NATIONAL CHARACTER(10)
     * reserves 30 data bytes.
     */
    private int charSize;

    CharColumn(IntMap dl, int row, int pos, int size, int col, boolean indexKey, int bufLength,
               boolean national, boolean varyingchar)
        throws SQLException
    {
        super(dl, row, pos, size, col, indexKey, bufLength);
        assert size >= 2 && size >= 3 && size > 0;

        length = dl.getInt(pos+1+1);
        this.national = national;
        charSize = national ? 3 : 1;

        if (varyingchar) {
            // The size of the length field is derived from the declared width, and any result
            // outside 1..5 is rejected as an invalid CHARACTER length.
            int varyingByteSize = ErrorFactory.lengthFor(length);
            if (varyingByteSize > 5 ||
                varyingByteSize <= 0) {
                throw ErrorFactory.create(-22080,
                                          "CHARACTER",
                                          Integer.toString(length));
            }

            // The length field sits right after the data bytes and the extra byte, e.g. col 4 with
            // CHARACTER VARYING(20) puts it at 4 + 20 + 1 = 25.
            this.varying = new ColumnType(col + charSize * length + 1,
                                          varyingByteSize, 0);
        }
    }

    final int getDataLength()
    {
        // Total bytes the column occupies, e.g. a fixed NATIONAL CHARACTER(10) gives 3 * 10 + 1 +
        // 0 = 31.
        return charSize * length + 1 + (varying != null? varying.getMaxLength(): 0);
    }

    /**
     * Bytes of character data to read: the full width for fixed columns, otherwise the stored
     * length, which is scaled by 3 for national columns.
     */
    private int dataLength(final ColumnCodec cursor)
        throws SQLException
    {
        if (varying == null) {
            return charSize * length;
        } // Varying
        else if (national) {
            return 3 * varying.getLength(cursor);
        }
        else {
            return varying.getLength(cursor);
        }
    }

    private void updateLength(final ColumnCodec cursor, final int written)
        throws SQLException
    {
        // Fixed-width columns have no length field, so the written count is dropped.
        if (varying != null) {
            varying.setLength(cursor, written);
        }
    }


    final int getColumnType() { return length; }

    final int getScale()
    {
        if (varying == null)
            return Types.CHAR;
        else
            return Types.VARCHAR;
    }

    /**
     * Builds the SQL type name, e.g. a national varying column of width 5 gives "NATIONAL
     * CHARACTER VARYING(5)".
     */
    final String getTypeName()
    {
        StringBuffer typeName = new StringBuffer();
        if (national)
            typeName.append("NATIONAL ");
        typeName.append("CHARACTER");
        if (varying != null)
            typeName.append(" VARYING");
        typeName.append('(');
        typeName.append(length);
        typeName.append(')');
        return typeName.toString();
    }

    final Object getValue(StatementHandle conn, final ColumnCodec cursor)
        throws SQLException
    {
        return getString(cursor);
    }

    final String getColumnClassName() throws SQLException
    {
        return "java.lang.String";
    }

    final long getLong(final ColumnCodec cursor)
        throws SQLException
    {
        // A null value yields 0, and the text is trimmed first, so " 42 " gives 42 while "4.2" or
        // "abc" raises error -22047.
        String s = getString(cursor);
        try
            { return (s == null)? 0L: Long.parseLong(s.trim()); }
        catch (NumberFormatException e)
            { throw wrapError(false,ErrorFactory.createError(-22047)); }
    }

    final String getString(final ColumnCodec cursor)
        throws SQLException
    {
        return cursor.getString(this, dataOutOffset, dataLength(cursor), charSize);
    }

    final String getNString(final ColumnCodec cursor)
        throws SQLException
    {
        // Same read as getString, because charSize already reflects the national flag.
        return cursor.getString(this, dataOutOffset, dataLength(cursor), charSize);
    }

    final int getChars(final ColumnCodec cursor, char[] buf)
        throws SQLException
    {
        return cursor.readChars(buf, this, dataOutOffset, dataLength(cursor), charSize);
    }

    final Date getDate(final ColumnCodec cursor)
        throws SQLException
    {
        final String s = getString(cursor);
        if (s == null)
            return null;

        final String dateMessage = "Date not on yyyy-mm-dd format";
        final String cs = s.trim();
        try
        {
            // A plain date is tried first; the catch below accepts a full timestamp instead and
            // keeps only its date part.
            return Date.valueOf(cs);
        }
        catch (IllegalArgumentException e)
        {
            Timestamp ts;
            try
            {
                ts = Timestamp.valueOf(cs);
            }
            catch (IllegalArgumentException e2)
            {
                throw wrapError(false, ErrorFactory.create(-22021,
                                                           ErrorFactory.truncate(cs, 30),
                                                           "java.sql.Date",
                                                           dateMessage));
            }
            // Timestamp.valueOf accepts one-digit month and day, so a string under 19 characters
            // would misplace the time for substring(11, 19) and is rejected instead.
            if (cs.length() < 19)
                throw wrapError(false, ErrorFactory.create(-22021,
                                                           ErrorFactory.truncate(cs, 30),
                                                           "java.sql.Date",
                                                           dateMessage));
            // A non-zero time of day or fraction is lost when only the date is returned, so
            // warning -22040 is added and the date part is still returned.
            if (!cs.substring(11, 19).equals("00:00:00") || ts.getNanos() != 0)
                warnings.addWarning(ErrorFactory.create(wrapError(false, ErrorFactory.createError(-22040))));
            return Date.valueOf(cs.substring(0, 10));
        }
    }

    final Time getTime(final ColumnCodec cursor)
        throws SQLException
    {
        final String s = getString(cursor);
        if (s == null)
            return null;

        final String timeMessage = "Time not on hh:mm:ss[.x] format";
        final String cs = s.trim();
        try
        {
            // Strings of 8 or fewer characters, or 19 or more, go straight to Time.valueOf; a
            // 19-plus character timestamp fails there and falls to the catch below.
            if (cs.length() <= 8 || cs.length() >= 19)
            {  // smallest time with fraction is hh:mm:ss.x which is 10
                return Time.valueOf(cs);
            }
            else
            {
                // Lengths 9 to 18 must be hh:mm:ss, a '.', then a fraction, e.g. "12:30:45.5"
                // warns and returns 12:30:45 while "12:30:45.0" returns it without warning.
                if (cs.charAt(8) != '.')
                    throw wrapError(false, ErrorFactory.create(-22021,
                                                               ErrorFactory.truncate(cs, 30),
                                                               "java.sql.Time",
                                                               timeMessage));
                String s2 = cs.substring(9, cs.length());
                // An empty or non-numeric fraction makes Integer.valueOf throw
                // NumberFormatException, a subclass of IllegalArgumentException, so it ends in the
                // timestamp fallback.
                Integer val = Integer.valueOf(s2);
                if (val.intValue() != 0)
                    warnings.addWarning(ErrorFactory.create(wrapError(false, ErrorFactory.createError(-22040))));
                return Time.valueOf(cs.substring(0,8));
            }
        }
        catch (IllegalArgumentException  e)
        {
            Timestamp ts;
            try
            {
                ts = Timestamp.valueOf(cs);
            }
            catch (IllegalArgumentException e2)
            {
                throw wrapError(false, ErrorFactory.create(-22021,
                                                           ErrorFactory.truncate(cs, 30),
                                                           "java.sql.Time",
                                                           timeMessage));
            }
            // As in getDate, a short timestamp would misplace the hh:mm:ss slice; this error
            // carries the message of the first parse failure.
            if (cs.length() < 19)
                throw wrapError(false, ErrorFactory.create(-22021,
                                                           ErrorFactory.truncate(cs, 30),
                                                           "java.sql.Time",
                                                           e.getMessage()));
            // Only a non-zero fraction warns; the date part is dropped without warning.
            if (ts.getNanos() != 0)
                warnings.addWarning(ErrorFactory.create(wrapError(false, ErrorFactory.createError(-22040))));
            return Time.valueOf(cs.substring(11, 19));
        }
    }

    final Timestamp getTimestamp(final ColumnCodec cursor)
        throws SQLException
    {
        final String s = getString(cursor);
        if (s == null)
            return null;

        final String timestampMessage = "Timestamp not on yyyy-mm-dd hh:mm:ss[.x] format";
        final String cs = s.trim();
        try
            { return Timestamp.valueOf(cs); }
        catch (IllegalArgumentException x)
        {
            // If not valid yyyy-mm-dd hh:mm:ss[.xxx] format then first check if its only a date
            // like yyyy-mm-dd which is allowed. Valueof fails on short yyyy-mm.
            try
            {
                @SuppressWarnings("unused")
                Date dddd = Date.valueOf(cs);
                // Date.valueOf also accepts one-digit month and day, so only the padded
                // 10-character form is taken as a bare date and extended to midnight.
                if (cs.length() != 10)
                     throw wrapError(false,ErrorFactory.create(-22021,
                                                               ErrorFactory.truncate(cs, 30),
                                                               "java.sql.Timestamp",
                                                               timestampMessage));
                return Timestamp.valueOf(cs + " 00:00:00");
            }
            catch (IllegalArgumentException e2)
            {
                // THen it only one wrong option left, and that is that is has only hh:mm:ss format.
                // Then we try to add todays date to that. Valueof fails on short hh:mm.
                Date today = cursor.getContext().getCurrentDate();
                try
                {
                    // today.toString() yields yyyy-mm-dd, so "08:15:00" becomes today at 08:15:00,
                    // and text that still fails to parse raises -22021.
                    return Timestamp.valueOf(today.toString() + " " + cs);
                }
                catch (IllegalArgumentException e3)
                {
                    throw wrapError(false, ErrorFactory.create(-22021,
                                                               ErrorFactory.truncate(cs, 30),
                                                               "java.sql.Timestamp",
                                                               timestampMessage));
                }
            }
        }
    }

    final java.io.InputStream getAsciiStream(StatementHandle conn, final ColumnCodec cursor)
        throws SQLException
    {
        // Streams the raw stored bytes, with charSize telling the codec how many bytes form one
        // character.
        return cursor.openBinaryStream(this, dataLength(cursor),charSize);
    }

    final boolean getBoolean(final ColumnCodec cursor)
        throws SQLException
    {
        String s = getString(cursor);
        if (s == null)
            return false;
        // Boolean.valueOf is true only for "true" in any letter case, so every other text, such as
        // "1" or "yes", gives false without error.
        return Boolean.valueOf(s.trim()).booleanValue();
    }

    final boolean isSigned()
        { return true; }

    final boolean isSearchable()
        { return false; }

    final void setString(StatementHandle conn, final ColumnCodec cursor, String x)
        throws SQLException
    {
        writeString(cursor, x);
    }

    private void writeString(final ColumnCodec cursor, String x)
        throws SQLException
    {
        // National columns go through setNString; either call gets the width in characters and
        // returns a count.
        int written = national
        ? cursor.setNString(this, length, x)
        : cursor.setString(this, length, x);

        // A negative count leaves any length field unchanged.
        if (written >= 0)
            updateLength(cursor, written);
    }

    final void setDate(final ColumnCodec cursor, Date x)
        throws SQLException
    {
        if (x != null)
            writeString(cursor, padLeft10(x.toString()));
        else
            cursor.setNull(this);
    }

    final void setTime(final ColumnCodec cursor, Time x)
        throws SQLException
    {
        if (x != null)
            writeString(cursor, x.toString());
        else
            cursor.setNull(this);
    }

    final void setTimestamp(final ColumnCodec cursor, Timestamp x)
        throws SQLException
    {
        if (x != null)
            writeString(cursor, padLeft19(x.toString()));
        else
            cursor.setNull(this);
    }

    final void setBinaryStreamWithLength(StatementHandle conn, final ColumnCodec cursor,
                                         java.io.InputStream x,int length)
        throws SQLException
    {
        // this.length is the declared width and the parameter length is the stream's length; the
        // capacity passed is in bytes.
        int written = cursor.setStreamWithLength(this, this.length * charSize, x, length);
        if (written >= 0)
            updateLength(cursor, written);
    }

    final void setBinaryStream(final ColumnCodec cursor, java.io.InputStream x)
        throws SQLException
    {
        int written = cursor.setStream(this, length * charSize, x);
        if (written >= 0)
            updateLength(cursor, written);
    }

    final void setLong(final ColumnCodec cursor,long x)
         throws SQLException
    {
        writeString(cursor, Long.toString(x));
    }

    final void setDouble(final ColumnCodec cursor, double x)
         throws SQLException
    {
    	// Infinity and NaN are rejected with -22047 instead of being stored; finite values use
    	// Java's format, e.g. 1e10 is written as "1.0E10".
    	if (Double.isInfinite(x) || Double.isNaN(x))
    		throw wrapErrorAsGet(ErrorFactory.createError(-22047));

        writeString(cursor, Double.toString(x));
    }

    final void setFloat(final ColumnCodec cursor,float x)
         throws SQLException
    {
    	if (Float.isInfinite(x) || Float.isNaN(x))
    		throw wrapErrorAsGet(ErrorFactory.createError(-22047));

        writeString(cursor, Float.toString(x));
    }

    final void setBigDecimal(final ColumnCodec cursor,java.math.BigDecimal x)
         throws SQLException
    {
        if (x != null)
            writeString(cursor, x.toString());
        else
        	cursor.setNull(this);
    }

    final void setBoolean(final ColumnCodec cursor,boolean x)
         throws SQLException
    { writeString(cursor, (new Boolean(x)).toString()); }

    final void setOffsets(int off, int prevOff)
    {
        // Both offsets place the length field after the data bytes and the extra byte, e.g.
        // CHARACTER VARYING(10) at off 100 puts it at 100 + 10 + 1 = 111.
        dataOffset = off;
        dataOutOffset = prevOff;
        if (varying != null)
            varying.setOffsets(off  + length * charSize + 1,
                               prevOff + length * charSize + 1);
    }

    /**
     * Opens a stream on the column data: as a blob stream for CHARACTER,
     * as a clob stream for NATIONAL CHARACTER.
     */
    final java.io.InputStream getUnicodeStream(StatementHandle conn, final ColumnCodec cursor)
        throws SQLException
    {
        if ( ! national)
        {
            return cursor.openBlobStream(this, dataLength(cursor));
        }
        else
        {
            return cursor.openClobStream(this, dataLength(cursor));
        }
    }

    final void setBlobStreamWithLength(StatementHandle conn, final ColumnCodec cursor,
                                       java.io.InputStream x,int length)
        throws SQLException
    {
        // Capacity is again the declared width in bytes, and the caller's stream is wrapped in a
        // PackedInputStream before the codec reads it.
        int written = cursor.setStreamWithLength(this, this.length * charSize,
                                                 new PackedInputStream(x, 2, charSize),
                                                 length);
        if (written >= 0)
            updateLength(cursor, written);
    }

    final java.io.Reader getCharacterStream(StatementHandle conn, final ColumnCodec cursor)
        throws SQLException
    {
        // The national flag is passed on so the reader decodes the same character width that
        // charSize reserves.
        return cursor.openReader(this, dataLength(cursor), national);
    }

    final void setCharacterStreamWithLength(StatementHandle conn, final ColumnCodec cursor,
                                            java.io.Reader x, int length)
        throws SQLException
    {
        if (x != null) {
            // The reader is wrapped with charSize into an input stream so that the byte capacity
            // this.length * charSize applies, and a null reader stores NULL.
            int written = cursor.setStreamWithLength(this, this.length * charSize,
                                                     new ReaderInputStream(x, charSize, false), length);
            if (written >= 0)
                updateLength(cursor, written);
        }
        else
            cursor.setNull(this);
    }

    final void setCharacterStream(final ColumnCodec cursor, java.io.Reader x)
        throws SQLException
    {
        if (x != null)
        {
            // Same as the length-limited variant but without a length hint; a null reader again
            // stores NULL.
            int written = cursor.setStream(this, length * charSize, new ReaderInputStream(x, charSize, false));
            if (written >= 0)
                updateLength(cursor,written);
        }
        else
            cursor.setNull(this);
    }

}
