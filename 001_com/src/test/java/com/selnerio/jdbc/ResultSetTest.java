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
        ps.setFetchSize(3);
        ps.setInt(1, 10);
        java.sql.ResultSet rs = ps.executeQuery();
        assertTrue(rs instanceof ScrollResultSet);
        StringBuilder seen = new StringBuilder();
        while (rs.next()) {
            seen.append(rs.getInt(1)).append(' ');
        }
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
        assertTrue(rs.relative(-5));
        assertEquals(2, rs.getInt(1));
        assertTrue(rs.absolute(-3));
        assertEquals(8, rs.getInt(1));
        assertFalse(rs.absolute(11));
        assertTrue(rs.isAfterLast());
        assertFalse(rs.relative(-20));
        assertTrue(rs.isBeforeFirst());
    }

    @Test
    public void columnsAreFoundByNameWithoutRegardToCase() throws Exception {
        java.sql.ResultSet rs = stmt.executeQuery("select 1 as id, 'x' as name from (values 0)");
        assertTrue(rs.next());
        assertEquals("x", rs.getString("Name"));
        assertEquals(2, rs.findColumn("name"));
        try {
            rs.getString("nope");
            fail();
        } catch (SQLException e) {
            assertEquals(-22026, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("ID NAME"));
        }
        try {
            rs.getString(3);
            fail();
        } catch (SQLException e) {
            assertEquals(-22023, e.getErrorCode());
        }
    }
}
