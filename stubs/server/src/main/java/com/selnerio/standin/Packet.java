/*
 * Part of the stand-in for the Selnerio SQL server (stubs/server): a request or reply packet as
 * the driver's MimBuf/IntMap see it. The packet is read and written in 4-byte slots counted from
 * 1, big-endian, so slot k is bytes 4(k-1)..4k-1; this file calls it P[k]. The driver reads a
 * reply into the buffer that held its request, so a reply starts as a copy of the request.
 */
package com.selnerio.standin;

final class Packet {

    final byte[] data;

    Packet(byte[] data) {
        this.data = data;
    }

    /** A reply of the given byte length (rounded up to a slot), starting as a copy of request. */
    static Packet replyTo(Packet request, int length) {
        Packet reply = new Packet(new byte[(length + 3) & ~3]);
        System.arraycopy(request.data, 0, reply.data, 0, Math.min(request.data.length, reply.data.length));
        reply.set(1, reply.data.length);
        return reply;
    }

    /** P[slot]. */
    int get(int slot) {
        return getAt(4 * (slot - 1));
    }

    void set(int slot, int value) {
        setAt(4 * (slot - 1), value);
    }

    int getAt(int pos) {
        return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
                | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
    }

    void setAt(int pos, int value) {
        data[pos] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 3] = (byte) value;
    }

    /** Latin-1 text, one byte a character (the driver's CHAR text, names before version 65). */
    String latin1(int pos, int bytes) {
        StringBuilder s = new StringBuilder(bytes);
        for (int i = 0; i < bytes; i++) {
            s.append((char) (data[pos + i] & 0xff));
        }
        return s.toString();
    }

    /** Text in the driver's NCHAR form: each code point as 3 bytes, big-endian. */
    String chars3(int pos, int bytes) {
        StringBuilder s = new StringBuilder(bytes / 3);
        for (int i = 0; i + 2 < bytes; i += 3) {
            s.appendCodePoint(((data[pos + i] & 0xff) << 16) | ((data[pos + i + 1] & 0xff) << 8)
                    | (data[pos + i + 2] & 0xff));
        }
        return s.toString();
    }

    static byte[] toLatin1(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            char c = s.charAt(i);
            b[i] = (byte) (c <= 0xff ? c : '?');
        }
        return b;
    }

    static byte[] toChars3(String s) {
        int[] cps = s.codePoints().toArray();
        byte[] b = new byte[3 * cps.length];
        for (int i = 0; i < cps.length; i++) {
            b[3 * i] = (byte) (cps[i] >> 16);
            b[3 * i + 1] = (byte) (cps[i] >> 8);
            b[3 * i + 2] = (byte) cps[i];
        }
        return b;
    }
}
