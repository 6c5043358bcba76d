/*
 * Starts a server, registers the driver, and opens an observer connection through DriverManager
 * that takes part in no XA branch; it also creates table xa. Each test does its work in a branch
 * with its own Xid and checks the result by counting rows through the observer. Rows must stay
 * invisible until commit and be gone after rollback or a timeout, and a prepared branch must be
 * listed by recover on another XA connection. Each test uses distinct ids because all of them
 * share one table.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnerio.standin.Server;

public class XaTest {
    static Server server;
    static int port;
    static java.sql.Connection observer;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        port = server.start();
        // Loading the class registers the driver with DriverManager, which the getConnection on
        // the next line needs.
        Class.forName("com.selnerio.jdbc.Driver");
        observer = DriverManager.getConnection("jdbc:selnerio://localhost:" + port + "/db", "dba", "dba");
        observer.createStatement().executeUpdate("create table xa (id int)");
    }

    @AfterClass
    public static void stop() throws Exception {
        observer.close();
        server.close();
    }

    /**
     * Counts rows with this id as the observer sees them. Since the observer works outside the
     * branches, it sees only committed rows.
     */
    static int rows(int id) throws SQLException {
        ResultSet rs = observer.createStatement().executeQuery("select count(*) from xa where id = " + id);
        rs.next();
        return rs.getInt(1);
    }

    /** Starts a branch, inserts the row id in it and ends it. */
    static XAResource work(XAConnection xc, Xid xid, int id) throws Exception {
        XAResource xr = xc.getXAResource();
        xr.start(xid, XAResource.TMNOFLAGS);
        xc.getConnection().createStatement().executeUpdate("insert into xa values (" + id + ")");
        xr.end(xid, XAResource.TMSUCCESS);
        return xr;
    }

    @Test
    public void preparedBranchCommits() throws Exception {
        XAConnection xc = DataSourceTest.configured(new SelnerioXADataSource(), port).getXAConnection();
        Xid xid = new XidImpl(1, new byte[] {1}, new byte[] {1});
        XAResource xr = work(xc, xid, 1);
        // Zero here shows that an insert which is ended but not committed stays hidden from
        // another connection.
        assertEquals(0, rows(1));
        assertEquals(XAResource.XA_OK, xr.prepare(xid));
        // Passing false asks for the second phase of a two-phase commit, after the prepare above.
        xr.commit(xid, false);
        assertEquals(1, rows(1));
        xc.close();
    }

    @Test
    public void branchPastItsTimeoutIsRolledBack() throws Exception {
        XAConnection xc = DataSourceTest.configured(new SelnerioXADataSource(), port).getXAConnection();
        XAResource xr = xc.getXAResource();
        // With a 1-second timeout, the 1100 ms sleep passes it by 100 ms. Prepare must then report
        // XA_RBTIMEOUT as its return value, and the row must be gone.
        assertTrue(xr.setTransactionTimeout(1));
        assertEquals(1, xr.getTransactionTimeout());
        Xid xid = new XidImpl(1, new byte[] {4}, new byte[] {4});
        xr.start(xid, XAResource.TMNOFLAGS);
        xc.getConnection().createStatement().executeUpdate("insert into xa values (4)");
        Thread.sleep(1100);
        xr.end(xid, XAResource.TMSUCCESS);
        assertEquals(XAException.XA_RBTIMEOUT, xr.prepare(xid));
        assertEquals(0, rows(4));
        xc.close();
    }

    @Test
    public void rolledBackBranchLeavesNoRow() throws Exception {
        XAConnection xc = DataSourceTest.configured(new SelnerioXADataSource(), port).getXAConnection();
        Xid xid = new XidImpl(1, new byte[] {2}, new byte[] {2});
        XAResource xr = work(xc, xid, 2);
        xr.rollback(xid);
        assertEquals(0, rows(2));
        xc.close();
    }

    @Test
    public void branchKeepsItsWorkAcrossASecondGetConnection() throws Exception {
        XAConnection xc = DataSourceTest.configured(new SelnerioXADataSource(), port).getXAConnection();
        XAResource xr = xc.getXAResource();
        Xid xid = new XidImpl(1, new byte[] {8}, new byte[] {8});
        xr.start(xid, XAResource.TMNOFLAGS);
        xc.getConnection().createStatement().executeUpdate("insert into xa values (8)");
        xc.getConnection().createStatement().executeUpdate("insert into xa values (9)"); // logs in again
        xr.end(xid, XAResource.TMSUCCESS);
        // Neither row is visible before commit, and the single commit below must bring in both, so
        // the branch spans both logical connections.
        assertEquals(0, rows(8) + rows(9));
        assertEquals(XAResource.XA_OK, xr.prepare(xid));
        xr.commit(xid, false);
        assertEquals(1, rows(8));
        assertEquals(1, rows(9));
        xc.close();
    }

    @Test
    public void recoverListsPreparedBranch() throws Exception {
        XAConnection xc = DataSourceTest.configured(new SelnerioXADataSource(), port).getXAConnection();
        // A format id and two byte arrays of different lengths let recover's answer be checked
        // part by part.
        Xid xid = new XidImpl(7, new byte[] {3, 4, 5}, new byte[] {6, 7});
        XAResource xr = work(xc, xid, 3);
        xr.prepare(xid);
        XAConnection other = DataSourceTest.configured(new SelnerioXADataSource(), port).getXAConnection();
        // Exactly one result holds only while every other test in the class finishes its own
        // branches; recover runs on a second XA connection.
        Xid[] found = other.getXAResource().recover(XAResource.TMSTARTRSCAN);
        other.close();
        assertEquals(1, found.length);
        assertEquals(7, found[0].getFormatId());
        assertArrayEquals(new byte[] {3, 4, 5}, found[0].getGlobalTransactionId());
        assertArrayEquals(new byte[] {6, 7}, found[0].getBranchQualifier());
        // Rolling back afterwards keeps this prepared branch out of later recover scans against
        // the same server.
        xr.rollback(xid);
        xc.close();
    }
}
