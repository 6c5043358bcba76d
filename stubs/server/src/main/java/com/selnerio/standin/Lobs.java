/*
 * Part of the stand-in for the Selnerio SQL server (stubs/server): the large objects of one
 * session. A BLOB or CLOB travels apart from its row: the row holds a 12-byte locator and the
 * length (LobColumn), and the bytes go through requests of their own. HSQLDB serves no locators,
 * so this keeps the value of each locator handed out - read from a result row, or written by the
 * driver before it sends the row that names the locator - and answers from it. A locator holds
 * its number in its first four bytes; the values of a statement are dropped with the statement.
 *
 * Both requests use the map at slot 6 (B[k] = P[k + 5]): B[4..5] = the LOB's length, B[7..8] =
 * the first byte wanted or written (from 1), B[9..10] = the bytes wanted, B[10] = the bytes
 * written, B[11] = the column, the locator from byte 64 and the data from byte 76.
 */
package com.selnerio.standin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Lobs {

    private static final int LOCATOR = 64, DATA = 76;

    private final Map<Integer, byte[]> values = new HashMap<>();
    private final Map<Integer, List<Integer>> byStatement = new HashMap<>();
    private int next = 1;

    /** Keeps a value for a statement and returns its locator. */
    byte[] put(int statement, byte[] value) {
        int id = next++;
        values.put(id, value);
        byStatement.computeIfAbsent(statement, k -> new ArrayList<>()).add(id);
        byte[] locator = new byte[12];
        new Packet(locator).set(1, id);
        return locator;
    }

    /** The value of the locator at off; an all-zero locator is the empty value (setLobString). */
    byte[] get(byte[] data, int off) throws SQLException {
        int id = new Packet(data).getAt(off);
        if (id == 0) {
            return new byte[0];
        }
        byte[] v = values.get(id);
        if (v == null) {
            throw new SQLException("No large object for locator " + id, "0F001", -1);
        }
        return v;
    }

    void dropStatement(int statement) {
        List<Integer> ids = byStatement.remove(statement);
        if (ids != null) {
            values.keySet().removeAll(ids);
        }
    }

    /**
     * fc 0x73, write: MimBuf.writeLobStream (setBytes, setBinaryStream, setBlob, setClob,
     * setCharacterStream on a LOB parameter) and writeLobBytes (setString). P[5] = statement id.
     * A zero locator starts a new value of the LOB's length; the block is stored from its first
     * byte on. The reply carries the locator, which the driver copies into its parameter row.
     */
    Packet write(Packet req) throws SQLException {
        long length = ((long) req.get(9) << 32) | (req.get(10) & 0xffffffffL);
        long from = ((long) req.get(12) << 32) | (req.get(13) & 0xffffffffL);
        int n = req.get(15);
        if (length < 0 || length > Integer.MAX_VALUE || from < 1 || n < 0 || DATA + n > req.data.length) {
            throw new SQLException("Bad large object block", "22023", -1);
        }
        byte[] locator = Arrays.copyOfRange(req.data, LOCATOR, LOCATOR + 12);
        int id = new Packet(locator).getAt(0);
        byte[] value = id == 0 ? null : values.get(id);
        if (value == null) {
            locator = put(req.get(5), new byte[(int) length]);
            id = new Packet(locator).getAt(0);
            value = values.get(id);
        }
        if (from - 1 + n > value.length) {
            value = Arrays.copyOf(value, (int) (from - 1 + n));
            values.put(id, value);
        }
        System.arraycopy(req.data, DATA, value, (int) (from - 1), n);
        Packet reply = Packet.replyTo(req, DATA);
        reply.set(3, 0);
        System.arraycopy(locator, 0, reply.data, LOCATOR, 12);
        return reply;
    }

    /**
     * fc 0x74, read: MimBuf.writeLobPart (Blob.getBytes, Clob.getSubString, LobStream). The driver
     * reads the 76 bytes of the reply head, then B[10] bytes of data straight from the channel, so
     * the packet is exactly that long: B[9] = 0, B[10] = the bytes that follow.
     */
    Packet read(Packet req) throws SQLException {
        byte[] value = get(req.data, LOCATOR);
        long from = ((long) req.get(12) << 32) | (req.get(13) & 0xffffffffL);
        long wanted = ((long) req.get(14) << 32) | (req.get(15) & 0xffffffffL);
        int n = (int) Math.max(0, Math.min(wanted, value.length - (from - 1)));
        Packet reply = new Packet(Arrays.copyOf(req.data, DATA + n));
        reply.set(1, DATA + n);
        reply.set(3, 0);
        reply.set(14, 0);
        reply.set(15, n);
        if (n > 0) {
            System.arraycopy(value, (int) (from - 1), reply.data, DATA, n);
        }
        return reply;
    }
}
