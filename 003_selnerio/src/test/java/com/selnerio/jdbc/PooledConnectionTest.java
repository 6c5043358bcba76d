/*
 * Checks the ConnectionEventListener contract of a pooled connection built with
 * DataSourceTest.configured. Closing a logical connection must fire one closed event and leave the
 * physical connection usable for the next getConnection. When the server goes away, the next query
 * must fire an error event whose exception has the same error code as the one thrown to the
 * caller.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnerio.standin.Server;

public class PooledConnectionTest {
    static Server server;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        port = server.start();
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /** Keeps the events in the order they come. */
    static class Events implements ConnectionEventListener {
        final List<String> seen = new ArrayList<>();
        SQLException error;

        public void connectionClosed(ConnectionEvent event) {
            seen.add("closed");
        }

        public void connectionErrorOccurred(ConnectionEvent event) {
            seen.add("error");
            error = event.getSQLException();
        }
    }

    @Test
    public void closeOfLogicalConnectionFiresConnectionClosed() throws Exception {
        PooledConnection pc = DataSourceTest.configured(new SelnerioConnectionPoolDataSource(), port).getPooledConnection();
        Events events = new Events();
        pc.addConnectionEventListener(events);
        java.sql.Connection first = pc.getConnection();
        first.createStatement().executeUpdate("create table pooled (id int)");
        first.close();
        assertEquals(List.of("closed"), events.seen);
        assertTrue(first.isClosed());
        // the next logical connection runs on the same physical connection
        java.sql.Connection second = pc.getConnection();
        // Zero deleted rows, with no exception, shows that the table made through the first
        // logical connection still exists and is empty.
        assertEquals(0, second.createStatement().executeUpdate("delete from pooled"));
        second.close();
        assertEquals(List.of("closed", "closed"), events.seen);
        pc.close();
    }

    @Test
    public void fatalErrorFiresConnectionErrorOccurred() throws Exception {
        // A separate server is used because closing the class-wide one would break the other test.
        Server own = new Server(0);
        PooledConnection pc = DataSourceTest.configured(new SelnerioConnectionPoolDataSource(), own.start()).getPooledConnection();
        Events events = new Events();
        pc.addConnectionEventListener(events);
        java.sql.Connection c = pc.getConnection();
        own.close(); // the server goes away
        try {
            c.createStatement().executeQuery("select 1 from (values(0))");
            fail();
        } catch (SQLException e) {
            // The error event must already be recorded when the exception reaches the caller, so
            // the listener has to be called before the throw.
            assertEquals(List.of("error"), events.seen);
            assertEquals(e.getErrorCode(), events.error.getErrorCode());
        }
        pc.close();
    }
}
