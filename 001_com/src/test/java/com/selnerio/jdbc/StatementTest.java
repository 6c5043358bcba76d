/*
 * Exercises plain Statement work against the server, with each test making its own tables through
 * stmt or a new Statement. Results are checked through update counts, rows, warnings, error codes
 * and SQL states. Two helper pairs recur: count reads a result and checks each value equals its
 * row number, and slowStatement with assertEndsRunning set up a 1000-row table whose three-way
 * cross join must be ended by cancel or timeout while leaving the statement usable for the next
 * query.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

import org.junit.Test;

/** Statement jobs against the stand-in server: execution, limits, batches, errors, cancel. */
public class StatementTest extends StandInTestBase {

    @Test
    public void executeUpdateExecuteAndExecuteQuery() throws Exception {
        // Table creation reports 0 rows.
        assertEquals(0, stmt.executeUpdate("create table s1 (id int primary key, name varchar(10))"));
        assertEquals(3, stmt.executeUpdate("insert into s1 values (1, 'one'), (2, 'two'), (3, 'three')"));
        // execute returns false for an update; the count is 2, for ids 2 and 3.
        assertFalse(stmt.execute("update s1 set name = 'x' where id > 1"));
        assertEquals(2, stmt.getUpdateCount());
        // After the only result, getMoreResults is false and the update count becomes -1.
        assertFalse(stmt.getMoreResults());
        assertEquals(-1, stmt.getUpdateCount());
        assertTrue(stmt.execute("select name from s1 where id = 1"));
        java.sql.ResultSet rs = stmt.getResultSet();
        assertTrue(rs.next());
        assertEquals("one", rs.getString(1));
        rs = stmt.executeQuery("select id from s1 order by id");
        int sum = 0;
        while (rs.next()) {
            sum += rs.getInt(1);
        }
        assertEquals(6, sum);
    }

    @Test
    public void positionedUpdateAndDeleteChangeTheRowOfTheNamedCursor() throws Exception {
        stmt.executeUpdate("create table s9 (id int, name varchar(10))");
        stmt.executeUpdate("insert into s9 values (1, 'a'), (2, 'b'), (3, 'c')");
        java.sql.Statement query = conn.createStatement();
        // Naming the cursor lets other statements address its current row with "where current of
        // c".
        query.setCursorName("c");
        java.sql.ResultSet rs = query.executeQuery("select id, name from s9 for update");
        rs.next();
        // rs is on row 1, so the update appends "x" to "a".
        java.sql.PreparedStatement update = conn.prepareStatement("update s9 set name = name || ? where current of c");
        update.setString(1, "x");
        assertEquals(1, update.executeUpdate());
        rs.next();
        // The delete runs on stmt against row 2 where rs now sits; rs then still moves on to row
        // 3.
        assertEquals(1, stmt.executeUpdate("delete from s9 where current of c"));
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        rs.close();
        // Row 1 updated to "ax", row 2 deleted and row 3 unchanged concatenate to "1ax3c".
        assertEquals("1ax3c", value("select group_concat(id || name order by id separator '') from s9"));
    }

    @Test
    public void maxRowsCutsAndRowsComeInFetchBlocks() throws Exception {
        stmt.executeUpdate("create table s2 (i int)");
        stmt.executeUpdate("insert into s2 select * from unnest(sequence_array(1, 5000, 1))");
        stmt.setMaxRows(2);
        assertEquals(2, count(stmt.executeQuery("select i from s2")));
        stmt.setMaxRows(0);
        // With fetch size 7 the 5000 rows arrive in many blocks, and count checks order across
        // every boundary.
        stmt.setFetchSize(7);
        assertEquals(5000, count(stmt.executeQuery("select i from s2")));
        // Fetch size 0 leaves the block size to the driver, here with a text column widening each
        // row.
        stmt.setFetchSize(0);
        assertEquals(5000, count(stmt.executeQuery("select i, 'some text' from s2")));
    }

    private static int count(java.sql.ResultSet rs) throws Exception {
        int n = 0;
        while (rs.next()) {
            // Each row's value must equal its position, so a missing, repeated or reordered row
            // fails at once.
            assertEquals(++n, rs.getInt(1));
        }
        return n;
    }

    @Test
    public void aWideDescriptionIsSentAgainInALargerBuffer() throws Exception {
        // 700 columns with long names make a result description wide enough to need a larger
        // buffer.
        StringBuilder sql = new StringBuilder("select 0 as c0");
        for (int i = 1; i < 700; i++) {
            sql.append(", ").append(i).append(" as a_rather_long_column_name_").append(i);
        }
        java.sql.ResultSet rs = stmt.executeQuery(sql.append(" from (values 0)").toString());
        assertEquals(700, rs.getMetaData().getColumnCount());
        assertTrue(rs.next());
        // Aliases are upper-cased by the server; the last column, 699, must be found by name and
        // read.
        assertEquals(699, rs.getInt("A_RATHER_LONG_COLUMN_NAME_699"));
    }

    @Test
    public void closedStatementAndResultSetAreRefused() throws Exception {
        java.sql.ResultSet rs = stmt.executeQuery("values 1");
        rs.close();
        try {
            rs.next();
            fail();
        } catch (SQLException e) {
            // A closed result set and a closed statement are refused with different codes, -22044
            // and -22088.
            assertEquals(-22044, e.getErrorCode());
        }
        stmt.close();
        try {
            stmt.executeQuery("values 1");
            fail();
        } catch (SQLException e) {
            assertEquals(-22088, e.getErrorCode());
        }
    }

    @Test
    public void batchGivesACountForEachStatement() throws Exception {
        stmt.executeUpdate("create table s3 (id int primary key)");
        stmt.addBatch("insert into s3 values (1)");
        stmt.addBatch("insert into s3 values (2), (3)");
        // One count per statement: the second statement inserts two rows.
        assertArrayEquals(new int[] {1, 2}, stmt.executeBatch());
        stmt.addBatch("insert into s3 values (4)");
        // Id 1 already exists, so this statement breaks the primary key.
        stmt.addBatch("insert into s3 values (1)");
        stmt.addBatch("insert into s3 values (5)");
        try {
            stmt.executeBatch();
            fail();
        } catch (BatchUpdateException e) {
            assertEquals("23505", e.getSQLState());
            // The array has an entry for all three statements, 1 then -2 twice; the final count of
            // 4 shows id 4 was added but not id 5.
            assertArrayEquals(new int[] {1, -2, -2}, e.getUpdateCounts());
        }
        assertEquals(4, ((Number) value("select count(*) from s3")).intValue());
    }

    @Test
    public void syntaxErrorAndConstraintViolationCarryTheServersCodeAndText() throws Exception {
        try {
            stmt.executeQuery("selec 1");
            fail();
        } catch (SQLException e) {
            // The server's code and SQL state and its message text pass through unchanged into the
            // SQLException.
            assertEquals(-5581, e.getErrorCode());
            assertEquals("42581", e.getSQLState());
            assertTrue(e.getMessage(), e.getMessage().startsWith("unexpected token: SELEC"));
        }
        stmt.executeUpdate("create table s4 (id int primary key)");
        stmt.executeUpdate("insert into s4 values (1)");
        try {
            stmt.executeUpdate("insert into s4 values (1)");
            fail();
        } catch (SQLException e) {
            assertEquals(-104, e.getErrorCode());
            assertEquals("23505", e.getSQLState());
            assertTrue(e.getMessage(), e.getMessage().contains("unique constraint"));
        }
    }

    @Test
    public void warningsReachGetWarnings() throws Exception {
        // Casting to varchar(2) truncates and raises a warning with state 01004; the next
        // execution clears it.
        stmt.executeQuery("values cast('abcdef' as varchar(2))");
        java.sql.SQLWarning w = stmt.getWarnings();
        assertEquals("01004", w.getSQLState());
        assertTrue(w.getMessage(), w.getMessage().contains("right truncation"));
        stmt.executeQuery("values 1");
        assertNull(stmt.getWarnings());
    }

    /** 10^9 rows to count: long enough to be ended. */
    private java.sql.Statement slowStatement() throws Exception {
        // Both ending tests share s5 on the same server, so the table is created if absent and
        // filled only when empty, with 1000 rows; joined three ways that is 10^9.
        stmt.executeUpdate("create table if not exists s5 (i int)");
        if (((Number) value("select count(*) from s5")).intValue() == 0) {
            stmt.executeUpdate("insert into s5 select * from unnest(sequence_array(1, 1000, 1))");
        }
        // A separate statement, so ending its query does not touch the shared stmt.
        return conn.createStatement();
    }

    private static void assertEndsRunning(java.sql.Statement s, long start) throws Exception {
        try {
            s.executeQuery("select count(*) from s5 a, s5 b, s5 c");
            fail();
        } catch (SQLException e) {
            // The ended query fails with state 40502 and must end within 10 seconds; the same
            // statement must then still run a query and see all 1000 rows.
            assertEquals("40502", e.getSQLState());
        }
        assertTrue(System.currentTimeMillis() - start < 10000);
        java.sql.ResultSet rs = s.executeQuery("select count(*) from s5");
        rs.next();
        assertEquals(1000, rs.getInt(1));
    }

    @Test
    public void cancelFromAnotherThreadEndsTheStatement() throws Exception {
        java.sql.Statement s = slowStatement();
        Thread canceller = new Thread(() -> {
            try {
                // The wait lets the query be running when the cancel arrives.
                Thread.sleep(500);
                s.cancel();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        long start = System.currentTimeMillis();
        canceller.start();
        assertEndsRunning(s, start);
        // Waits for the cancelling thread so it does not outlive the test.
        canceller.join();
    }

    @Test
    public void queryTimeoutEndsTheStatement() throws Exception {
        java.sql.Statement s = slowStatement();
        // One second, well inside the 10 seconds assertEndsRunning allows.
        s.setQueryTimeout(1);
        assertEndsRunning(s, System.currentTimeMillis());
    }

    @Test
    public void nativeSqlGivesTheServersFormOfTheText() throws Exception {
        assertEquals("select 1 from t", conn.nativeSQL("select 1 from t"));
        // Each "{fn" and "}" of the escape becomes a single space, leaving the function call as
        // the server's own text.
        assertEquals("select   ucase('a')  from t", conn.nativeSQL("select {fn ucase('a')} from t"));
    }
}
