package com.veldetix.dbvis.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldetix.dbvis.K.F;
import com.veldetix.dbvis.db.A.H;
import com.veldetix.dbvis.sql.A;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.INTERVALDS;

import org.junit.Test;

/**
 * No Oracle server is at hand: the handlers get a connection that records the statements sent to
 * it and hands out the driver's own LOB classes, whose written bytes and chars are kept.
 */
public class OracleHandlersTest {

    /** The driver's BLOB, keeping what is written to it. */
    static class WrittenBlob extends BLOB {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        WrittenBlob() throws SQLException { }
        /**
         * A chunk size of 4 is less than the 6 bytes and 13 chars these tests write, so any
         * chunked copy takes more than one pass.
         */
        public int getChunkSize() { return 4; }
        /**
         * The position is ignored, so every write lands in written in order.
         */
        public OutputStream setBinaryStream(long pos) { return written; }
    }

    /** The driver's CLOB, keeping what is written to it. */
    static class WrittenClob extends CLOB {
        final CharArrayWriter written = new CharArrayWriter();
        WrittenClob() throws SQLException { }
        public int getChunkSize() { return 4; }
        public Writer setCharacterStream(long pos) { return written; }
    }

    /**
     * JUnit builds a new instance for each test method, so this log starts empty in every test.
     */
    private final List<String> sent = new ArrayList<>();

    /** A proxy of the interface answering each named method from the handler, by name. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        // Calls are matched by method name alone, so all overloads of a name share one answer.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, args) -> answer.apply(m.getName(), args));
    }

    /** A connection whose queries return one row holding the given LOB. */
    private Connection connection(Object lob) {
        return proxy(Connection.class, (method, args) -> {
            // Every Connection method is taken as a statement request: its first argument is cast
            // to String and logged, so the handler may only call methods, such as
            // prepareStatement, whose first argument is the SQL.
            sent.add((String) args[0]);
            return proxy(PreparedStatement.class, (call, a) -> {
                if (call.equals("executeUpdate")) {
                    return 1;
                }
                if (call.equals("executeQuery")) {
                    // Each executeQuery gets a new flag, so every query yields exactly one row.
                    boolean[] read = {false};
                    return proxy(ResultSet.class, (rsCall, b) -> {
                        if (rsCall.equals("next")) {
                            // On the first call read[0] is false, so the assignment sets it and
                            // yields true; every later call yields false.
                            return !read[0] && (read[0] = true);
                        }
                        // Any getter, such as getBlob or getClob, returns the given LOB.
                        return rsCall.equals("close") ? null : lob;
                    });
                }
                // Setters, close and other statement calls answer null.
                return null;
            });
        });
    }

    @Test
    public void updateLOBWritesBlob() throws Exception {
        WrittenBlob blob = new WrittenBlob();
        // The 12 hex digits after "0x" decode to 6 bytes, 01 02 03 04 05 FF, which must reach the
        // BLOB's stream unchanged.
        int count = new OracleLobHandler().updateLOB(new H(connection(blob)),
                new F("BLOB", true, false, "Data", "0x0102030405ff"), "DOCS", "ID = 7");
        assertEquals(1, count);
        // The reset flag is false here, yet the expected statements still empty the BLOB before
        // the final select.
        assertEquals(Arrays.asList("select \"Data\" from DOCS where ID = 7 for update",
                "update DOCS set \"Data\" = EMPTY_BLOB() where ID = 7",
                "select \"Data\" from DOCS where ID = 7"), sent);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, (byte) 0xff}, blob.written.toByteArray());
    }

    @Test
    public void updateLOBClosesTheBlobStreamWhenAWriteFails() throws Exception {
        boolean[] closed = {false};
        // Every write throws, so the first byte fails, and the handler must pass the IOException
        // on and still close the stream.
        WrittenBlob blob = new WrittenBlob() {
            public OutputStream setBinaryStream(long pos) {
                return new OutputStream() {
                    public void write(int b) throws IOException { throw new IOException("LOB full"); }
                    public void close() { closed[0] = true; }
                };
            }
        };
        try {
            new OracleLobHandler().updateLOB(new H(connection(blob)), new F("BLOB", true, false, "Data", "0x0102"), "DOCS", "ID = 7");
            fail();
        } catch (IOException e) {
            assertEquals("LOB full", e.getMessage());
        }
        assertTrue("the stream is closed", closed[0]);
    }

    @Test
    public void updateLOBWritesClob() throws Exception {
        WrittenClob clob = new WrittenClob();
        int count = new OracleLobHandler().updateLOB(new H(connection(clob)),
                new F("CLOB", false, true, "Text", "hello, world!"), "DOCS", "ID = 7");
        assertEquals(1, count);
        // A CLOB goes through the same lock, empty and select sequence, with EMPTY_CLOB() in place
        // of EMPTY_BLOB().
        assertEquals(Arrays.asList("select \"Text\" from DOCS where ID = 7 for update",
                "update DOCS set \"Text\" = EMPTY_CLOB() where ID = 7",
                "select \"Text\" from DOCS where ID = 7"), sent);
        assertEquals("hello, world!", clob.written.toString());
    }

    @Test
    public void getValueReadsXmlAndIntervalColumnsOnly() throws Exception {
        Statement statement = proxy(Statement.class, (method, args) -> null);
        // Any method besides the three listed throws, so the test fails if the handler reads a
        // column in another way.
        OracleResultSet rs = proxy(OracleResultSet.class, (method, args) -> {
            switch (method) {
                case "getStatement": return statement;
                case "getINTERVALDS": return new INTERVALDS("1 2:3:4.5");
                case "getObject": return "<doc/>";
                default: throw new UnsupportedOperationException(method);
            }
        });
        OracleResultSetHandler handler = new OracleResultSetHandler();
        // The session has no connection, so getValue must work without one for these types.
        H session = new H(null);
        assertEquals("1 2:3:4.5", handler.getValue(session, rs, new A("INTERVALDS"), 1));
        assertEquals("<doc/>", handler.getValue(session, rs, new A("XMLTYPE"), 2));
        // A type other than INTERVALDS or XMLTYPE gives null.
        assertNull(handler.getValue(session, rs, new A("NUMBER"), 3));
    }
}
