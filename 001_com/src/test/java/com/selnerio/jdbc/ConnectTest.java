package com.selnerio.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;
import java.util.ServiceLoader;

import org.junit.Test;

import com.selnerio.standin.Server;

/**
 * Connects through DriverManager to the stand-in server.
 */
public class ConnectTest extends StandInTestBase {

    @Test
    public void connectsWithEachUrlForm() throws Exception {
        java.sql.Connection c = DriverManager.getConnection("jdbc:selnerio://dba:dba@localhost:" + port + "/db");
        assertFalse(c.isClosed());
        c.close();
        assertTrue(c.isClosed());

        c = DriverManager.getConnection("jdbc:selnerio://localhost:" + port + "/db", "dba", "dba");
        c.close();

        c = DriverManager.getConnection("jdbc:selnerio://localhost:" + port + "/db?user=dba&password=dba");
        c.close();

        c = DriverManager.getConnection("jdbc:selnerio://dba:dba@[127.0.0.1]:" + port + "/db");
        assertFalse(c.isClosed());
        c.close();
    }

    @Test
    public void driverManagerFindsTheDriverWithoutClassForName() {
        boolean found = false;
        for (java.sql.Driver d : ServiceLoader.load(java.sql.Driver.class)) {
            found |= d instanceof Driver;
        }
        assertTrue(found);
    }

    @Test
    public void onlyTheWholePrefixIsAccepted() throws Exception {
        assertFalse(new Driver().acceptsURL("jdbc:selnerix://h/db"));
        assertNull(new Driver().connect("jdbc:selner", new Properties()));
    }

    @Test
    public void wrongPasswordGivesTheDriversLoginError() throws Exception {
        try {
            DriverManager.getConnection("jdbc:selnerio://localhost:" + port + "/db", "dba", "nope");
            fail();
        } catch (java.sql.SQLException e) {
            assertEquals(-14006, e.getErrorCode());
            assertEquals("08004", e.getSQLState());
        }
    }

    @Test
    public void nativeTcpRunsThroughTheMimcommLibrary() throws Exception {
        String url = "jdbc:selnerio:nativetcp://localhost:" + port + "/db";
        java.sql.Connection c = DriverManager.getConnection(url, "dba", "dba");
        java.sql.ResultSet rs = c.createStatement().executeQuery("select x * 2 from (values (1), (2)) t(x) order by 1");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertTrue(rs.next());
        assertEquals(4, rs.getInt(1));
        assertFalse(rs.next());
        c.close();
        try {
            DriverManager.getConnection(url, "dba", "nope");
            fail();
        } catch (java.sql.SQLException e) {
            assertEquals(-14006, e.getErrorCode());
        }
    }

    @Test
    public void programIdentIsEnteredAndLeftAndAWrongOneRefused() throws Exception {
        System.setProperty("standin.programs", "prog:secret"); // read by the stand-in at its start
        Server programs = new Server(0);
        String url = "jdbc:selnerio://localhost:" + programs.start() + "/db?program=prog&programpwd=";
        java.sql.Connection c = DriverManager.getConnection(url + "secret", "dba", "dba");
        c.createStatement().execute("leave");
        java.sql.PreparedStatement enter = c.prepareStatement("enter ? using ?"); // the PSM debugger's File > Enter
        enter.setString(1, "prog");
        enter.setString(2, "secret");
        enter.execute();
        c.close();
        try {
            DriverManager.getConnection(url + "wrong", "dba", "dba");
            fail();
        } catch (java.sql.SQLException e) {
            assertEquals(-22101, e.getErrorCode());
            assertEquals("28000", e.getSQLState());
        }
        programs.close();
    }

    @Test
    public void unknownDatabaseGivesTheDriversErrorWithItsText() throws Exception {
        try {
            DriverManager.getConnection("jdbc:selnerio://localhost:" + port + "/nodb", "dba", "dba");
            fail();
        } catch (java.sql.SQLException e) {
            assertEquals(-18901, e.getErrorCode());
            assertEquals(DriverUtil.createExceptionWithTwoArgs(-18901, "nodb", "localhost").getMessage(), e.getMessage());
            assertTrue(e.getMessage().contains("nodb"));
        }
    }

    @Test
    public void pingPrintsProductAndTenPings() throws Exception {
        String out = DriverCommandLineTest.run("-ping", "jdbc:selnerio://dba:dba@localhost:" + port + "/db");
        assertTrue(out, out.contains("getDatabaseProductName():    Selnerio SQL Engine"));
        assertTrue(out, out.contains("getDatabaseProductVersion(): "));
        int pings = 0;
        for (String line : out.split("\n")) {
            if (line.matches("\\s*\\d+\\s+\\d+ ms")) {
                pings++;
            }
        }
        assertEquals(10, pings);
    }

    @Test
    public void propertyInfoListsTheSixPropertiesFromTheUrl() throws Exception {
        Properties info = new Properties();
        info.put("password", "secret");
        DriverPropertyInfo[] p = new Driver().getPropertyInfo("jdbc:selnerio://joe@dbhost:4711/sales", info);
        String[] names = new String[6];
        String[] values = new String[6];
        for (int i = 0; i < 6; i++) {
            names[i] = p[i].name;
            values[i] = p[i].value;
        }
        assertArrayEquals(new String[] {"protocol", "serverName", "portNumber", "databaseName", "user", "password"}, names);
        assertArrayEquals(new String[] {"", "dbhost", "4711", "sales", "joe", "secret"}, values);
        assertEquals("1360", new Driver().getPropertyInfo("jdbc:selnerio://h/d", new Properties())[2].value);
    }
}
