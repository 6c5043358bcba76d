/*
 * Checks that the transaction controls on the shared connection take effect on the server. In one
 * test, a rollback discards an insert and a commit keeps one, and a second connection confirms
 * this. In the other, the isolation level and the read-only flag change what the server reports
 * and what it allows.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

/** Auto-commit, commit, rollback, isolation and read-only through the driver. */
public class TransactionTest extends StandInTestBase {

    @Test
    public void rollbackDropsAndCommitKeepsTheWork() throws Exception {
        stmt.executeUpdate("create table x1 (id int)");
        conn.setAutoCommit(false);
        assertFalse(conn.getAutoCommit());
        stmt.executeUpdate("insert into x1 values (1)");
        // The insert of 1 is still uncommitted here, so the rollback discards it and only the
        // later inserts can count.
        conn.rollback();
        stmt.executeUpdate("insert into x1 values (2)");
        conn.commit();
        // This insert of 3 stays uncommitted, so the other connection must not see it.
        stmt.executeUpdate("insert into x1 values (3)");
        java.sql.Connection other = connect();
        java.sql.ResultSet rs = other.createStatement().executeQuery("select sum(id) from x1");
        rs.next();
        // Only the committed 2 is visible from a separate connection, which shows that 1 was
        // rolled back and 3 is still pending.
        assertEquals(2, rs.getInt(1));
        other.close();
        conn.setAutoCommit(true);
        // Turning auto-commit back on in the middle of a transaction commits the pending insert of
        // 3, so the sum becomes 2 + 3 = 5.
        assertEquals(5, ((Number) value("select sum(id) from x1")).intValue());
    }

    @Test
    public void isolationAndReadOnlyReachTheServer() throws Exception {
        conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(java.sql.Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
        // The server's own report of the level shows that the setting was sent, not just stored in
        // the driver.
        assertEquals("SERIALIZABLE", value("values session_isolation_level()"));
        conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
        assertEquals("READ COMMITTED", value("values session_isolation_level()"));
        stmt.executeUpdate("create table x2 (id int)");
        conn.setReadOnly(true);
        try {
            stmt.executeUpdate("insert into x2 values (1)");
            fail();
        } catch (SQLException e) {
            // 25006 is the standard SQL state for a write in a read-only transaction.
            assertEquals("25006", e.getSQLState());
        }
        conn.setReadOnly(false);
        // After read-only is cleared, the same insert succeeds and reports one row.
        assertEquals(1, stmt.executeUpdate("insert into x2 values (1)"));
    }
}
