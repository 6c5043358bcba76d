/*
 * Exercises the driver's PreparedStatement against the server started by StandInTestBase. Each
 * test makes its own table through the shared stmt, prepares a statement on conn, binds parameters
 * and checks what comes back, either as rows read through a plain query or as the exception
 * thrown. The checks cover binding and reading back values and nulls, re-execution with new
 * parameters, batches and their update counts, limits set after preparing, parameter metadata and
 * stream parameters read in pieces.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

/** Prepared statements with parameters of each type, batches and parameter metadata. */
public class PreparedStatementTest extends StandInTestBase {

    @Test
    public void parametersOfEachTypeAreStoredAndNullsToo() throws Exception {
        // The insert binds 17 placeholders, and both loops run from 1 to 17, so the column list
        // must supply 17 columns in this order; column 3, named bi, is the one the query orders
        // by.
        stmt.executeUpdate("create table p1 (" + TypesTest.COLUMNS + ")");
        java.sql.PreparedStatement ps = conn.prepareStatement("insert into p1 values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        ps.setInt(1, -5);
        ps.setShort(2, (short) 6);
        ps.setLong(3, 7000000000L);
        ps.setBigDecimal(4, new BigDecimal("-1.23"));
        ps.setDouble(5, 2.5);
        ps.setString(6, "x");
        ps.setString(7, "y");
        ps.setString(8, "ä€");
        ps.setString(9, "z€");
        ps.setBytes(10, new byte[] {1, 2, 3});
        ps.setBytes(11, new byte[] {4});
        ps.setBoolean(12, false);
        ps.setDate(13, java.sql.Date.valueOf("2021-03-04"));
        ps.setTime(14, java.sql.Time.valueOf("05:06:07"));
        ps.setTimestamp(15, java.sql.Timestamp.valueOf("2021-03-04 05:06:07.5"));
        ps.setString(16, "1 02:03:04.5");
        ps.setString(17, "1-2");
        assertEquals(1, ps.executeUpdate());
        // Column 3 keeps a value, 0, so that ordering by bi descending puts the fully set row
        // first (7000000000 > 0); it is skipped by the null loop.
        ps.setLong(3, 0);
        for (int i = 1; i <= 17; i++) {
            if (i != 3) {
                // Types.NULL is used for every column whatever its declared type, so the driver
                // must accept an untyped null for each one.
                ps.setNull(i, Types.NULL);
            }
        }
        assertEquals(1, ps.executeUpdate());

        java.sql.ResultSet rs = stmt.executeQuery("select * from p1 order by bi desc");
        assertTrue(rs.next());
        assertEquals(-5, rs.getInt(1));
        assertEquals(6, rs.getShort(2));
        assertEquals(7000000000L, rs.getLong(3));
        assertEquals(new BigDecimal("-1.23"), rs.getBigDecimal(4));
        assertEquals(2.5, rs.getDouble(5), 0);
        // The value comes back padded to 5 with spaces, so column 6 is fixed-width; column 8 pads
        // "ä€" to 4, which counts characters, not encoded bytes.
        assertEquals("x    ", rs.getString(6));
        assertEquals("y", rs.getString(7));
        assertEquals("ä€  ", rs.getString(8));
        assertEquals("z€", rs.getString(9));
        assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(10));
        assertArrayEquals(new byte[] {4}, rs.getBytes(11));
        assertFalse(rs.getBoolean(12));
        // getBoolean reports false for SQL NULL too, so wasNull is what shows a stored false was
        // read.
        assertFalse(rs.wasNull());
        assertEquals(java.sql.Date.valueOf("2021-03-04"), rs.getDate(13));
        assertEquals(java.sql.Time.valueOf("05:06:07"), rs.getTime(14));
        assertEquals(java.sql.Timestamp.valueOf("2021-03-04 05:06:07.5"), rs.getTimestamp(15));
        assertEquals("1 02:03:04.5", rs.getString(16));
        // "1-2" is read back as "1-02": the month field of the server's text form has two digits.
        assertEquals("1-02", rs.getString(17));
        assertTrue(rs.next());
        for (int i = 1; i <= 17; i++) {
            if (i != 3) {
                // The second row in bi order is the null row; getObject must give null for every
                // column except bi.
                assertNull("column " + i, rs.getObject(i));
            }
        }
    }

    @Test
    public void aPreparedQueryRunsAgainWithNewParameters() throws Exception {
        // A VALUES derived table gives two rows without a table; the parameter picks one of them
        // by c0.
        java.sql.PreparedStatement ps = conn.prepareStatement(
                "select c1 from (values (1, 'one'), (2, 'two')) as v(c0, c1) where c0 = ?");
        ps.setInt(1, 1);
        java.sql.ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("one", rs.getString(1));
        // The same prepared statement is executed again after rebinding; the new result must hold
        // only the row for 2.
        ps.setInt(1, 2);
        rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("two", rs.getString(1));
        assertFalse(rs.next());
    }

    @Test
    public void batchRowsRunInTheOrderAdded() throws Exception {
        stmt.executeUpdate("create table p2 (id int primary key, name varchar(5))");
        // MERGE inserts when the id is new and updates when it exists, so repeating id 1 gives one
        // insert then two updates.
        java.sql.PreparedStatement ps = conn.prepareStatement("merge into p2 using (values (?, ?)) as v(i, n)"
                + " on p2.id = v.i when matched then update set name = v.n when not matched then insert values (v.i, v.n)");
        for (String name : new String[] {"a", "b", "c"}) {
            ps.setInt(1, 1);
            ps.setString(2, name);
            ps.addBatch();
        }
        ps.setInt(1, 2);
        ps.setString(2, "d");
        ps.addBatch();
        // Each of the four rows touches one row, whether by insert or update; the final name "c"
        // shows the rows ran in the order added.
        assertArrayEquals(new int[] {1, 1, 1, 1}, ps.executeBatch());
        assertEquals("c", value("select name from p2 where id = 1"));
        assertEquals(2, ((Number) value("select count(*) from p2")).intValue());
    }

    @Test
    public void aFailingBatchRowGivesTheCountsOfTheRowsBefore() throws Exception {
        stmt.executeUpdate("create table p3 (id int primary key)");
        java.sql.PreparedStatement ps = conn.prepareStatement("insert into p3 values (?)");
        // The third value repeats id 1 and breaks the primary key.
        for (int id : new int[] {1, 2, 1, 3}) {
            ps.setInt(1, id);
            ps.addBatch();
        }
        try {
            ps.executeBatch();
            fail();
        } catch (BatchUpdateException e) {
            assertEquals(-104, e.getErrorCode());
            // The failing row is named by its 1-based position, 3, and counts are given only for
            // the two rows before it, not for the row with id 3 after it.
            assertTrue(e.getMessage(), e.getMessage().startsWith("On row number 3 in a batch"));
            assertArrayEquals(new int[] {1, 1}, e.getUpdateCounts());
        }
    }

    @Test
    public void aCommandPreparedFromTheStartOfAnArrayRunsThatText() throws Exception {
        char[] text = "create table p38 (i int), with more after it".toCharArray();
        // The first 24 characters of the array are exactly "create table p38 (i int)"; the later
        // insert into p38 succeeding shows that text ran and the rest was ignored.
        java.sql.PreparedStatement ps = ((Connection) conn).prepareStatement(text, 24, 0);
        ps.execute();
        stmt.executeUpdate("insert into p38 values (1)");
    }

    @Test
    public void aParameterNotSetIsRefused() throws Exception {
        // Two placeholders but only the first is set, so executing must fail with -22031.
        java.sql.PreparedStatement ps = conn.prepareStatement("values (cast(? as int), cast(? as varchar(3)))");
        ps.setInt(1, 1);
        try {
            ps.executeQuery();
            fail();
        } catch (SQLException e) {
            assertEquals(-22031, e.getErrorCode());
        }
    }

    @Test
    public void parameterMetaDataDescribesTheParameters() throws Exception {
        stmt.executeUpdate("create table p4 (id int, name varchar(7), amount decimal(8,3))");
        // Metadata is asked for before any execution; the types come from the target columns of
        // p4.
        java.sql.ParameterMetaData md = conn.prepareStatement("insert into p4 values (?, ?, ?)").getParameterMetaData();
        assertEquals(3, md.getParameterCount());
        assertEquals(Types.INTEGER, md.getParameterType(1));
        assertEquals(Types.VARCHAR, md.getParameterType(2));
        // For varchar(7) the precision is its declared length, 7; for decimal(8,3) the scale is 3.
        assertEquals(7, md.getPrecision(2));
        assertEquals(Types.DECIMAL, md.getParameterType(3));
        assertEquals(3, md.getScale(3));
        assertEquals(java.sql.ParameterMetaData.parameterModeIn, md.getParameterMode(1));
    }

    @Test
    public void maxRowsSetAfterPrepareCutsTheResult() throws Exception {
        stmt.executeUpdate("create table p9 (i int)");
        // Fills p9 with the 40 rows 1 to 40.
        stmt.executeUpdate("insert into p9 select * from unnest(sequence_array(1, 40, 1))");
        java.sql.PreparedStatement ps = conn.prepareStatement("select i from p9");
        // Max rows is set after preparing and before executing, yet only 4 of the 40 rows may come
        // back.
        ps.setMaxRows(4);
        java.sql.ResultSet rs = ps.executeQuery();
        int n = 0;
        while (rs.next()) {
            n++;
        }
        assertEquals(4, n);
    }

    @Test
    public void streamParametersAreReadInPiecesAndTooLongOnesGiveTheirSizes() throws Exception {
        stmt.executeUpdate("create table p5 (vb varbinary(5), vc varchar(5))");
        java.sql.PreparedStatement ps = conn.prepareStatement("insert into p5 values (?, ?)");
        // This stream returns at most one byte per read, so the driver must keep reading until it
        // has all 3 declared bytes.
        ps.setBinaryStream(1, new java.io.FilterInputStream(new java.io.ByteArrayInputStream(new byte[] {1, 2, 3})) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }, 3);
        ps.setString(2, "x");
        assertEquals(1, ps.executeUpdate());
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) value("select vb from p5"));
        try {
            // 8 bytes into varchar(5): DataTruncation must report 8 as the data size and 5, the
            // column length, as the transfer size.
            ps.setAsciiStream(2, new java.io.ByteArrayInputStream("abcdefgh".getBytes("US-ASCII")), 8);
            ps.executeUpdate();
            fail();
        } catch (DataTruncation e) {
            assertEquals(8, e.getDataSize());
            assertEquals(5, e.getTransferSize());
        }
    }
}
