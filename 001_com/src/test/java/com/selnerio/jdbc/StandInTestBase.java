package com.selnerio.jdbc;

import java.sql.DriverManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import com.selnerio.standin.Server;

/**
 * Starts the stand-in server in-process on a free port for a test class and gives each test a
 * connection through DriverManager.
 */
public abstract class StandInTestBase {

    static Server server;
    static int port;
    java.sql.Connection conn;
    java.sql.Statement stmt;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Server(0);
        port = server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    static java.sql.Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:selnerio://localhost:" + port + "/db", "dba", "dba");
    }

    @Before
    public void open() throws Exception {
        conn = connect();
        stmt = conn.createStatement();
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    /** The single value of a one-row query. */
    Object value(String sql) throws Exception {
        java.sql.ResultSet rs = stmt.executeQuery(sql);
        rs.next();
        return rs.getObject(1);
    }
}
