/*
 * Exercises result-set cursor movement and column lookup. Queries produce numbered rows with
 * unnest(sequence_array(1, n, 1)), so each row's value equals its row number and reading it shows
 * where the cursor is. Small fetch sizes split results into several blocks, so moves that cross
 * blocks, fetch sizes changed in mid-result and limits on the result are all checked against that
 * numbering.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

/** Scrollable result sets and the column lookup of result sets. */
public class ResultSetTest extends StandInTestBase {

    @Test
    public void scrollResultSetMovesBothWaysAcrossFetchBlocks() throws Exception {
        java.sql.PreparedStatement ps = conn.prepareStatement("select * from unnest(sequence_array(1, ?, 1))",
                java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        // With a fetch size of 3 the ten rows cannot arrive in one block, so both directions cross
        // block boundaries.
        ps.setFetchSize(3);
        ps.setInt(1, 10);
        java.sql.ResultSet rs = ps.executeQuery();
        // A scroll-insensitive request yields the driver's own ScrollResultSet.
        assertTrue(rs instanceof ScrollResultSet);
        StringBuilder seen = new StringBuilder();
        while (rs.next()) {
            seen.append(rs.getInt(1)).append(' ');
        }
        // When next() returns false the cursor is after last, so the first previous() lands on row
        // 10 again, which is why 10 appears twice.
        while (rs.previous()) {
            seen.append(rs.getInt(1)).append(' ');
        }
        assertEquals("1 2 3 4 5 6 7 8 9 10 10 9 8 7 6 5 4 3 2 1 ", seen.toString());
        assertTrue(rs.last());
        assertEquals(10, rs.getInt(1));
        assertEquals(10, rs.getRow());
        assertTrue(rs.first());
        assertEquals(1, rs.getInt(1));
        assertTrue(rs.absolute(7));
        assertEquals(7, rs.getInt(1));
        // From row 7, moving back 5 lands on row 2.
        assertTrue(rs.relative(-5));
        assertEquals(2, rs.getInt(1));
        // A negative position counts from the end: -3 of 10 rows is row 10 - 3 + 1 = 8.
        assertTrue(rs.absolute(-3));
        assertEquals(8, rs.getInt(1));
        // Row 11 of 10 leaves the cursor after last; moving back 20 from there passes the first
        // row and leaves it before first.
        assertFalse(rs.absolute(11));
        assertTrue(rs.isAfterLast());
        assertFalse(rs.relative(-20));
        assertTrue(rs.isBeforeFirst());
    }

    @Test
    public void columnsAreFoundByNameWithoutRegardToCase() throws Exception {
        // The server upper-cases the aliases to ID and NAME, so "Name" and "name" must match
        // regardless of case.
        java.sql.ResultSet rs = stmt.executeQuery("select 1 as id, 'x' as name from (values 0)");
        assertTrue(rs.next());
        assertEquals("x", rs.getString("Name"));
        assertEquals(2, rs.findColumn("name"));
        try {
            rs.getString("nope");
            fail();
        } catch (SQLException e) {
            assertEquals(-22026, e.getErrorCode());
            // The message for an unknown name lists the columns there are, here "ID NAME".
            assertTrue(e.getMessage(), e.getMessage().contains("ID NAME"));
        }
        try {
            // Index 3 with only 2 columns is refused with -22023.
            rs.getString(3);
            fail();
        } catch (SQLException e) {
            assertEquals(-22023, e.getErrorCode());
        }
    }

    @Test
    public void fetchSizeZeroMidResultKeepsTheRestOfTheRows() throws Exception {
        stmt.setFetchSize(5);
        java.sql.ResultSet rs = stmt.executeQuery("select * from unnest(sequence_array(1, 12, 1))");
        assertTrue(rs.next());
        // The first block of 5 is already read; with fetch size 0 the other 7 rows must still
        // arrive, for 12 in all.
        rs.setFetchSize(0);
        int n = 1;
        while (rs.next()) {
            n++;
        }
        assertEquals(12, n);
    }

    @Test
    public void aLargerFetchSizeMidResultGetsRoomForItsBlock() throws Exception {
        stmt.executeUpdate("create table r2 (i int, v varchar(200))");
        // Each row carries a 200-character string, so a 500-row block is much larger than the
        // one-row blocks fetched first.
        stmt.executeUpdate("insert into r2 select c, repeat('x', 200) from unnest(sequence_array(1, 600, 1)) as t(c)");
        stmt.setFetchSize(1);
        java.sql.ResultSet rs = stmt.executeQuery("select i, v from r2 order by i");
        assertTrue(rs.next());
        assertTrue(rs.next());
        // After two one-row fetches the next row read must be row 3, with no row lost or repeated.
        rs.setFetchSize(500);
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        rs = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY)
                .executeQuery("select i, v from r2 order by i");
        rs.setFetchSize(1);
        assertTrue(rs.next());
        rs.setFetchSize(500);
        assertTrue(rs.absolute(100));
        // Row 550 lies beyond the 100-row mark in a block fetched at size 500; its full
        // 200-character text must come through.
        assertTrue(rs.absolute(550));
        assertEquals(550, rs.getInt(1));
        assertEquals(200, rs.getString(2).length());
    }

    @Test
    public void absoluteBeforeTheMaxRowsFailsAndACenteredBlockStartsAtRowOne() throws Exception {
        java.sql.Statement s = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                java.sql.ResultSet.CONCUR_READ_ONLY);
        // With at most 3 rows, position -5 lies before row 1, so absolute fails and leaves the
        // cursor before first.
        s.setMaxRows(3);
        s.setFetchSize(3);
        java.sql.ResultSet rs = s.executeQuery("select * from unnest(sequence_array(1, 10, 1))");
        assertFalse(rs.absolute(-5));
        assertTrue(rs.isBeforeFirst());
        s.setMaxRows(0);
        s.setFetchSize(6);
        rs = s.executeQuery("select * from unnest(sequence_array(1, 10, 1))");
        // With the direction unknown, the block is centred on the target: a 6-row block around row
        // 3 would start before row 1, so it must start at row 1 for row 3 to read as 3.
        rs.setFetchDirection(java.sql.ResultSet.FETCH_UNKNOWN);
        assertFalse(rs.absolute(20));
        assertTrue(rs.absolute(3));
        assertEquals(3, rs.getInt(1));
        // No row has c > 10; on an empty result afterLast leaves isAfterLast false.
        rs = s.executeQuery("select * from unnest(sequence_array(1, 10, 1)) as t(c) where c > 10");
        rs.afterLast();
        assertFalse(rs.isAfterLast());
    }

    @Test
    public void aBufferedResultSetOfTypeMinus1010KeepsItsType() throws Exception {
        // -1010 is not one of the ResultSet TYPE_ constants; the result set must report the same
        // value and still read its rows.
        java.sql.ResultSet rs = conn.createStatement(-1010, java.sql.ResultSet.CONCUR_READ_ONLY)
                .executeQuery("select * from unnest(sequence_array(1, 3, 1))");
        assertEquals(-1010, rs.getType());
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
    }
}
