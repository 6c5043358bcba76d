/*
 * Creates tables with one column of each type the driver decodes, writes values or nulls, and
 * reads them back through typed getters, getObject and the calendar getters. It also checks the
 * result set metadata. The shared COLUMNS list fixes the column positions that the tests address
 * by index. Further tests cover extreme numbers and a date bound from an unpadded string.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Types;

import org.junit.Test;

/** Every column type the driver decodes, read back with its getters, and the result set metadata. */
public class TypesTest extends StandInTestBase {

    /**
     * The 17 columns in order; position 3, bi, is the only NOT NULL one. The null test skips it,
     * and the metadata test sees it at position 4 because a label column comes first.
     */
    static final String COLUMNS = "i int, si smallint, bi bigint not null, de decimal(10,2), d double,"
            + " ch char(5), vc varchar(10), nc char(4) collate SQL_TEXT_UCC, nv varchar(10) collate SQL_TEXT_UCC,"
            + " bn binary(3), vb varbinary(5), b boolean, dt date, tm time, ts timestamp(6),"
            + " ids interval day to second(1), iym interval year to month";

    @Test
    public void readsEachColumnType() throws Exception {
        stmt.executeUpdate("create table ty1 (" + COLUMNS + ")");
        // Each literal matches the column at the same position. The char columns get fewer
        // characters than their length so that padding can be checked on read.
        stmt.executeUpdate("insert into ty1 values (-7, 12, 3000000000, -12.34, 2.25, 'ab', 'cd', 'ä€', 'ñ€x',"
                + " X'010203', X'0A0B', true, DATE '2020-01-02', TIME '03:04:05',"
                + " TIMESTAMP '2020-01-02 03:04:05.123456', INTERVAL '1 02:03:04.5' DAY TO SECOND, INTERVAL '1-2' YEAR TO MONTH)");
        java.sql.ResultSet rs = stmt.executeQuery("select * from ty1");
        assertTrue(rs.next());
        assertEquals(-7, rs.getInt("I"));
        assertEquals(Integer.valueOf(-7), rs.getObject(1));
        assertEquals(12, rs.getInt(2));
        assertEquals(3000000000L, rs.getLong(3));
        assertEquals(Long.valueOf(3000000000L), rs.getObject(3));
        assertEquals(new BigDecimal("-12.34"), rs.getBigDecimal(4));
        assertEquals(2.25, rs.getDouble(5), 0);
        // char(5) pads 'ab' with three blanks, while varchar(10) in the next line keeps 'cd' as
        // stored.
        assertEquals("ab   ", rs.getString(6));
        assertEquals("cd", rs.getString(7));
        // The national char(4) column pads its two characters to four, the same as the plain char
        // column.
        assertEquals("ä€  ", rs.getString(8));
        assertEquals("ñ€x", rs.getObject(9));
        assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(10));
        assertArrayEquals(new byte[] {10, 11}, (byte[]) rs.getObject(11));
        assertEquals(Boolean.TRUE, rs.getObject(12));
        assertEquals(java.sql.Date.valueOf("2020-01-02"), rs.getDate(13));
        assertEquals(java.sql.Time.valueOf("03:04:05"), rs.getTime(14));
        assertEquals(java.sql.Timestamp.valueOf("2020-01-02 03:04:05.123456"), rs.getTimestamp(15));
        // The day-to-second interval keeps its single fraction digit from second(1).
        assertEquals("1 02:03:04.5", rs.getString(16));
        // The month part comes back in two digits, so '1-2' reads as "1-02".
        assertEquals("1-02", rs.getString(17));
        // wasNull refers only to the last getter call, which read the non-null column 17.
        assertFalse(rs.wasNull());
    }

    @Test
    public void nullsReadAsNullInEveryType() throws Exception {
        stmt.executeUpdate("create table ty2 (" + COLUMNS + ")");
        // Only bi gets a value because it is NOT NULL, so every other column is null.
        stmt.executeUpdate("insert into ty2 (bi) values (0)");
        java.sql.ResultSet rs = stmt.executeQuery("select * from ty2");
        assertTrue(rs.next());
        // Covers all 17 columns except bi, checking both getObject and getString and the wasNull
        // flag after each.
        for (int i = 1; i <= 17; i++) {
            if (i != 3) {
                assertNull("column " + i, rs.getObject(i));
                assertTrue(rs.wasNull());
                assertNull("column " + i, rs.getString(i));
            }
        }
        // A numeric getter on a null returns 0, and only wasNull tells it apart from a stored
        // zero.
        assertEquals(0, rs.getInt(1));
        assertTrue(rs.wasNull());
        // bi holds a real 0, so the same 0 comes back with wasNull false.
        assertEquals(0, rs.getLong(3));
        assertFalse(rs.wasNull());
    }

    @Test
    public void largeAndSmallNumbersKeepTheirDigits() throws Exception {
        // The values test the smallest long, a decimal wider than a long, a tiny negative double,
        // a zero decimal with scale, and a negative decimal below one.
        java.sql.ResultSet rs = stmt.executeQuery("select cast(-9223372036854775808 as bigint),"
                + " cast(12345678901234567890.123 as decimal(30,3)), cast(-1e-10 as double), cast(0 as decimal(5,2)),"
                + " cast(-0.5 as decimal(3,1)) from (values 0)");
        assertTrue(rs.next());
        assertEquals(Long.MIN_VALUE, rs.getLong(1));
        assertEquals(new BigDecimal("12345678901234567890.123"), rs.getBigDecimal(2));
        assertEquals(-1e-10, rs.getDouble(3), 0);
        // BigDecimal.equals compares scale, so the zero is checked with signum and a value of 0.00
        // still passes.
        assertEquals(0, rs.getBigDecimal(4).signum());
        assertEquals(new BigDecimal("-0.5"), rs.getBigDecimal(5));
    }

    @Test
    public void metaDataDescribesTheColumns() throws Exception {
        stmt.executeUpdate("create table ty3 (" + COLUMNS + ")");
        // The label column comes first, so the 17 table columns shift to positions 2 to 18.
        java.sql.ResultSetMetaData md = stmt.executeQuery("select i as label, ty3.* from ty3").getMetaData();
        assertEquals(18, md.getColumnCount());
        assertEquals("LABEL", md.getColumnLabel(1));
        assertEquals("SI", md.getColumnName(3));
        // Expected types for positions 1 to 16, the label and the columns from i to ts. The two
        // interval columns at 17 and 18 are not checked here.
        int[] types = {Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.BIGINT, Types.DECIMAL, Types.DOUBLE,
            Types.CHAR, Types.VARCHAR, Types.NCHAR, Types.NVARCHAR, Types.BINARY, Types.VARBINARY, Types.BOOLEAN,
            Types.DATE, Types.TIME, Types.TIMESTAMP};
        for (int i = 0; i < types.length; i++) {
            assertEquals("column " + (i + 1), types[i], md.getColumnType(i + 1));
        }
        // Position 5 is de decimal(10,2).
        assertEquals(10, md.getPrecision(5));
        assertEquals(2, md.getScale(5));
        // Position 7 is ch char(5), and position 12 in the next line is vb varbinary(5); both
        // report their declared length as precision.
        assertEquals(5, md.getPrecision(7));
        assertEquals(5, md.getPrecision(12));
        // Position 2 is i, which allows nulls, and position 4 is bi, which is NOT NULL.
        assertEquals(java.sql.ResultSetMetaData.columnNullable, md.isNullable(2));
        assertEquals(java.sql.ResultSetMetaData.columnNoNulls, md.isNullable(4));
        assertEquals("java.math.BigDecimal", md.getColumnClassName(5));
        // The names were written unquoted in lowercase and are reported in uppercase.
        assertEquals("TY3", md.getTableName(2));
        assertEquals("PUBLIC", md.getSchemaName(2));
        assertEquals(6, md.getColumnDisplaySize(18)); // -99-11: INTERVAL YEAR(2) TO MONTH
    }

    @Test
    public void calendarGettersReadNullAsNull() throws Exception {
        java.sql.ResultSet rs = stmt.executeQuery("select cast(null as date), cast(null as time),"
                + " cast(null as timestamp) from (values 0)");
        assertTrue(rs.next());
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Each calendar variant must return null for a null value.
        assertNull(rs.getDate(1, cal));
        assertNull(rs.getTime(2, cal));
        assertNull(rs.getTimestamp(3, cal));
    }

    @Test
    public void aDateGivenAsAnUnpaddedTimestampAtMidnightIsStored() throws Exception {
        stmt.executeUpdate("create table dd (d date)");
        java.sql.PreparedStatement ps = conn.prepareStatement("insert into dd values (?)");
        // The string is a timestamp without zero padding whose time is midnight, bound to a date
        // column.
        ps.setString(1, "2020-1-5 00:00:00");
        ps.executeUpdate();
        // The stored date reads back as 2020-01-05.
        assertEquals(java.sql.Date.valueOf("2020-01-05"), value("select d from dd"));
    }
}
