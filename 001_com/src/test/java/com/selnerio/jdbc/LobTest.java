/*
 * Writes BLOB and CLOB values through a prepared insert and reads them back through locators,
 * streams and the SQL length functions. The values go in as byte arrays, strings, streams, and
 * Blob and Clob objects taken from a result set. Each test uses its own id in the shared lob table
 * or creates a table of its own. The server from StandInTestBase starts once for the whole class,
 * so tables and rows stay from one test to the next.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import org.junit.Test;

/** BLOB and CLOB values: written through parameters, read through their locators. */
public class LobTest extends StandInTestBase {

    /**
     * With "if not exists", every test can call this even though the table stays from earlier
     * tests.
     */
    private java.sql.PreparedStatement insert() throws Exception {
        stmt.executeUpdate("create table if not exists lob (id int, b blob, c clob)");
        return conn.prepareStatement("insert into lob values (?, ?, ?)");
    }

    private java.sql.ResultSet row(int id) throws Exception {
        // Columns 3 and 4 give the server's byte count of the BLOB and character count of the
        // CLOB, to compare with the locators' lengths.
        java.sql.ResultSet rs = stmt.executeQuery("select b, c, octet_length(b), char_length(c) from lob where id = " + id);
        // The row must exist, and the cursor is left on it for the caller.
        assertTrue(rs.next());
        return rs;
    }

    private static String read(Reader r) throws Exception {
        StringBuilder s = new StringBuilder();
        // read returns -1 at the end, so the loop stops on any negative value.
        for (int c; (c = r.read()) >= 0; ) {
            s.append((char) c);
        }
        return s.toString();
    }

    @Test
    public void setBytesAndSetStringThenGetBlobAndGetClob() throws Exception {
        java.sql.PreparedStatement ps = insert();
        ps.setInt(1, 1);
        ps.setBytes(2, new byte[] {9, 8, 7, 6});
        ps.setString(3, "large text");
        ps.executeUpdate();
        java.sql.ResultSet rs = row(1);
        assertEquals(4, rs.getInt(3));
        assertEquals(10, rs.getInt(4));
        java.sql.Blob b = rs.getBlob(1);
        assertEquals(4, b.length());
        // Positions are 1-based: getBytes(2, 2) on {9, 8, 7, 6} starts at 8 and yields {8, 7}.
        assertArrayEquals(new byte[] {8, 7}, b.getBytes(2, 2));
        // A length past the end is cut short: from position 4 only one byte, {6}, remains of the
        // 10 asked for.
        assertArrayEquals(new byte[] {6}, b.getBytes(4, 10));
        java.sql.Clob c = rs.getClob(2);
        assertEquals(10, c.length());
        // In "large text", position 7 is 't', so 20 characters asked for yield just the four that
        // remain, "text".
        assertEquals("text", c.getSubString(7, 20));
        assertTrue(rs.getObject(1) instanceof java.sql.Blob);
    }

    @Test
    public void streamsInAndOutAcrossBlocks() throws Exception {
        // The 100000 bytes follow i * 7 cut to a byte, so any lost, repeated or reordered block
        // shows up in the array comparison.
        byte[] big = new byte[100000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        java.sql.PreparedStatement ps = insert();
        ps.setInt(1, 2);
        ps.setBinaryStream(2, new ByteArrayInputStream(big), big.length);
        // 13 is the exact length of "from a reader".
        ps.setCharacterStream(3, new StringReader("from a reader"), 13);
        ps.executeUpdate();
        java.sql.ResultSet rs = row(2);
        assertEquals(big.length, rs.getInt(3));
        assertArrayEquals(big, rs.getBinaryStream(1).readAllBytes());
        rs = row(2);
        assertArrayEquals(big, rs.getBlob(1).getBytes(1, big.length));
        assertArrayEquals(big, rs.getBlob(1).getBinaryStream().readAllBytes());
        assertEquals("from a reader", read(rs.getCharacterStream(2)));
        rs = row(2);
        assertEquals("from a reader", new String(rs.getAsciiStream(2).readAllBytes(), "ISO-8859-1"));
        assertEquals("from a reader", read(rs.getClob(2).getCharacterStream()));
        ps.setInt(1, 8);
        // The same statement is rebound with the setBlob and setClob overloads that take a stream
        // or reader and a long length.
        ps.setBlob(2, new ByteArrayInputStream(big), (long) big.length);
        ps.setClob(3, new StringReader("from a reader"), 13L);
        ps.executeUpdate();
        assertArrayEquals(big, row(8).getBinaryStream(1).readAllBytes());
        assertEquals("from a reader", read(row(8).getCharacterStream(2)));
    }

    @Test
    public void setBlobAndSetClobCopyAValueAndNullsAndEmptyValuesStay() throws Exception {
        java.sql.PreparedStatement ps = insert();
        ps.setInt(1, 3);
        ps.setBytes(2, new byte[] {1, 2, 3});
        ps.setString(3, "copy me");
        ps.executeUpdate();
        java.sql.ResultSet rs = row(3);
        ps.setInt(1, 4);
        // The locators of row 3, from a result set still open on this connection, are bound
        // straight into the insert for row 4.
        ps.setBlob(2, rs.getBlob(1));
        ps.setClob(3, rs.getClob(2));
        ps.executeUpdate();
        ps.setInt(1, 5);
        // Row 5 holds a NULL BLOB but an empty CLOB: the test expects null and wasNull for the
        // first and a zero-length Clob for the second.
        ps.setNull(2, Types.BLOB);
        ps.setString(3, "");
        ps.executeUpdate();
        rs = row(4);
        assertArrayEquals(new byte[] {1, 2, 3}, rs.getBlob(1).getBytes(1, 3));
        assertEquals("copy me", rs.getClob(2).getSubString(1, 7));
        rs = row(5);
        assertNull(rs.getBlob(1));
        assertTrue(rs.wasNull());
        assertEquals(0, rs.getClob(2).length());
        assertEquals(0, rs.getInt(4));
    }

    @Test
    public void aLobOfManyBlocksCopiesOnTheConnectionItWasReadOn() throws Exception {
        byte[] bytes = new byte[200000];
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 13);
            // Every 50th character is a euro sign, which needs more than one byte, so the copy
            // must keep multi-byte characters whole.
            text.append(i % 50 == 0 ? '\u20ac' : (char) ('a' + i % 26));
        }
        // A CLOB with a collation of its own is the stand-in's NCLOB: three bytes a character.
        stmt.executeUpdate("create table wide (id int, b blob, c clob collate SQL_TEXT_UCC)");
        java.sql.PreparedStatement ps = conn.prepareStatement("insert into wide values (?, ?, ?)");
        ps.setInt(1, 1);
        ps.setBinaryStream(2, new ByteArrayInputStream(bytes), bytes.length);
        ps.setCharacterStream(3, new StringReader(text.toString()), text.length());
        ps.executeUpdate();
        java.sql.ResultSet rs = stmt.executeQuery("select b, c from wide");
        assertTrue(rs.next());
        ps.setInt(1, 2);
        // The locators come from the still-open select of row 1 and are bound into the insert of
        // row 2 on the same connection.
        ps.setBlob(2, rs.getBlob(1));
        ps.setClob(3, rs.getClob(2));
        ps.executeUpdate();
        rs = stmt.executeQuery("select b, c from wide where id = 2");
        assertTrue(rs.next());
        assertArrayEquals(bytes, rs.getBlob(1).getBytes(1, bytes.length));
        assertEquals(text.toString(), read(rs.getClob(2).getCharacterStream()));
    }

    @Test
    public void setStringOfManyPiecesStoresTheWholeText() throws Exception {
        stmt.executeUpdate("create table t (id int primary key, c clob, n clob collate SQL_TEXT_UCC)");
        java.sql.PreparedStatement ps = conn.prepareStatement("insert into t values (?, ?, ?)");
        // Three text sizes, each written with a single setString call and then read back whole.
        int[] lengths = {10600, 200000, 3600};
        for (int id = 0; id < lengths.length; id++) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < lengths[id]; i++) {
                text.append((char) ('a' + i % 26));
            }
            String c = text.toString();
            // c is taken before this loop, so it stays plain letters, while n gets a euro sign at
            // every tenth index: 0, 10, 20 and so on, 360 of them for 3600 characters.
            for (int i = 0; i < text.length(); i += 10) {
                text.setCharAt(i, '\u20ac');
            }
            String n = text.toString();
            ps.setInt(1, id);
            ps.setString(2, c);
            ps.setString(3, n);
            ps.executeUpdate();
            java.sql.ResultSet rs = stmt.executeQuery("select c, n from t where id = " + id);
            assertTrue(rs.next());
            assertEquals(c.length(), rs.getClob(1).length());
            assertEquals(c, rs.getClob(1).getSubString(1, c.length()));
            // Lengths are counted in characters, so n's length must match even though its euro
            // signs take more bytes.
            assertEquals(n.length(), rs.getClob(2).length());
            assertEquals(n, rs.getClob(2).getSubString(1, n.length()));
        }
    }

    @Test
    public void aLobIsNoLongerReadAfterTheTransactionEnds() throws Exception {
        java.sql.PreparedStatement ps = insert();
        ps.setInt(1, 6);
        ps.setBytes(2, new byte[] {1});
        ps.setString(3, "x");
        ps.executeUpdate();
        // With autocommit off, the locator belongs to the open transaction; once commit ends it,
        // reading the Blob must fail.
        conn.setAutoCommit(false);
        java.sql.Blob b = row(6).getBlob(1);
        assertEquals(1, b.length());
        conn.commit();
        try {
            b.getBytes(1, 1);
            fail();
        } catch (SQLException e) {
            // The driver must report error code -22087 for the ended locator.
            assertEquals(-22087, e.getErrorCode());
        }
    }

    @Test
    public void skipInABinaryStreamGoesOnWithTheRightBytes() throws Exception {
        byte[] big = new byte[200000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        java.sql.PreparedStatement ps = insert();
        ps.setInt(1, 7);
        ps.setBinaryStream(2, new ByteArrayInputStream(big), big.length);
        ps.setString(3, "x");
        ps.executeUpdate();
        java.io.InputStream in = row(7).getBinaryStream(1);
        assertEquals(big[0], (byte) in.read());
        assertEquals(big[1], (byte) in.read());
        // After two single-byte reads, skipping 10 leaves the stream at index 2 + 10 = 12, where
        // the rest must continue.
        assertEquals(10, in.skip(10));
        assertArrayEquals(Arrays.copyOfRange(big, 12, big.length), in.readAllBytes());
        in = row(7).getBinaryStream(1);
        // The whole 100000 bytes are expected from one read call, and the skip of 50000 then puts
        // the stream at index 150000.
        assertEquals(100000, in.read(new byte[100000], 0, 100000));
        assertEquals(50000, in.skip(50000));
        assertArrayEquals(Arrays.copyOfRange(big, 150000, big.length), in.readAllBytes());
        // A new locator still returns the first 100000 bytes after the partial streams above.
        assertArrayEquals(Arrays.copyOf(big, 100000), row(7).getBlob(1).getBytes(1, 100000));
    }
}
