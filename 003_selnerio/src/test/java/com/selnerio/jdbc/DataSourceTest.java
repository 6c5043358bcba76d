/*
 * Tests the three data source kinds against one local Server started for the whole class. Plain,
 * pooled and XA sources each get a connection that must run a one-row query. A wrong password must
 * end in the driver's error code, and the pooled and XA sources must refuse plain getConnection.
 * The tests also cover toString, rebuilding a source from its JNDI Reference, and BeanInfo. The
 * helpers configured and selectOne are shared with the pooled and XA test classes.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnerio.standin.Server;

public class DataSourceTest {
    static Server server;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        // start returns the port that every configured data source must use, so it is kept in a
        // static field for all tests.
        port = server.start();
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /** ds with the bean properties of the stand-in server's database. */
    static <T extends SelnerioDataSource> T configured(T ds, int port) {
        ds.setServerName("localhost");
        ds.setPortNumber(port);
        ds.setDatabaseName("db");
        ds.setUser("dba");
        ds.setPassword("dba");
        return ds;
    }

    /**
     * Queries a one-row VALUES table and returns its first column, so a result of 1 shows the
     * connection carried a query there and back.
     */
    static int selectOne(java.sql.Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("select 1 from (values(0))");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void getConnectionFromEachDataSource() throws Exception {
        java.sql.Connection plain = configured(new SelnerioDataSource(), port).getConnection();
        java.sql.Connection pooled = configured(new SelnerioConnectionPoolDataSource(), port).getPooledConnection().getConnection();
        java.sql.Connection xa = configured(new SelnerioXADataSource(), port).getXAConnection().getConnection();
        // Each connection must answer the query before it is closed, so a failure in any of the
        // three kinds stops the test.
        for (java.sql.Connection c : new java.sql.Connection[] {plain, pooled, xa}) {
            assertEquals(1, selectOne(c));
            c.close();
        }
    }

    @Test
    public void wrongPropertyEndsInDriverError() throws Exception {
        SelnerioDataSource ds = configured(new SelnerioDataSource(), port);
        ds.setPassword("wrong");
        try {
            ds.getConnection();
            fail();
        } catch (SQLException e) {
            // This is the same error code that LoginTest expects to see in the GUI's error dialog
            // after a wrong password.
            assertEquals(-14006, e.getErrorCode());
        }
    }

    @Test
    public void toStringHidesThePassword() {
        SelnerioDataSource ds = configured(new SelnerioDataSource(), port);
        ds.setPassword("s3cret");
        assertFalse(ds.toString(), ds.toString().contains("s3cret"));
    }

    @Test
    public void pooledAndXaDataSourcesRefuseGetConnectionWithTheDriversText() throws Exception {
        // Both subclasses inherit getConnection from SelnerioDataSource. Each must still refuse it
        // with SQLState 0A000 and the driver's own message text.
        for (SelnerioDataSource ds : new SelnerioDataSource[] {new SelnerioConnectionPoolDataSource(), new SelnerioXADataSource()}) {
            try {
                configured(ds, port).getConnection();
                fail();
            } catch (SQLException e) {
                assertEquals(-22074, e.getErrorCode());
                assertEquals("0A000", e.getSQLState());
                assertTrue(e.getMessage(), e.getMessage().startsWith("getConnection is not supported by a pooled or XA data source"));
            }
        }
    }

    @Test
    public void factoryRebuildsDataSourceFromReference() throws Exception {
        SelnerioXADataSource ds = configured(new SelnerioXADataSource(), port);
        ds.setDescription("xa source");
        // The name, context and environment are all passed as null, so the Reference alone must
        // carry the class and every property, including the description. Equal toString output is
        // taken as equal properties.
        Object rebuilt = new SelnerioFactory().getObjectInstance(ds.getReference(), null, null, null);
        assertEquals(SelnerioXADataSource.class, rebuilt.getClass());
        assertEquals(ds.toString(), rebuilt.toString());
        java.sql.Connection c = ((SelnerioXADataSource) rebuilt).getXAConnection().getConnection();
        assertEquals(1, selectOne(c));
        c.close();
    }

    @Test
    public void beanInfoListsProperties() throws Exception {
        for (Class<?> type : new Class<?>[] {SelnerioDataSource.class, SelnerioConnectionPoolDataSource.class, SelnerioXADataSource.class}) {
            BeanInfo info = Introspector.getBeanInfo(type);
            // Example: SelnerioXADataSource minus its eight-character prefix gives XADataSource,
            // so the expected description is Socket based XADataSource for SelnerioSQL.
            String kind = type.getSimpleName().substring("Selnerio".length());
            assertEquals("Socket based " + kind + " for SelnerioSQL", info.getBeanDescriptor().getShortDescription());
            List<String> names = new ArrayList<>();
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                names.add(pd.getName());
            }
            assertTrue(names.toString(), names.containsAll(List.of("description", "serverName", "portNumber", "databaseName", "user", "password")));
            // The loop covers the four java.beans icon kinds, ICON_COLOR_16x16 (1) through
            // ICON_MONO_32x32 (4), and each must return an image.
            for (int icon = BeanInfo.ICON_COLOR_16x16; icon <= BeanInfo.ICON_MONO_32x32; icon++) {
                assertNotNull(info.getIcon(icon));
            }
        }
    }
}
