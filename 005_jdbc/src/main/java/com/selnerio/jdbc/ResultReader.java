/*
 * Runs request 22 on a fresh 5000-size buffer when constructed, then reads ints and
 * length-prefixed strings from the reply, using a session value one above the int at index 2.
 */
package com.selnerio.jdbc;

final class ResultReader {
    private PacketBuffer buffer;
    private int session;

    ResultReader(Connection connection) throws SQLException {
        this.buffer = connection.newBuffer(5000).execute(22);
        this.session = this.buffer.readInt(2) + 1;
    }

    synchronized String readString(int index) {
        this.buffer.seekToColumnOffset(this.session, this.buffer.readInt(index));
        int stringLength = this.buffer.readInt(index + 1);
        return this.buffer.readFixedString(stringLength);
    }

    int readInt(int index) {
        return this.buffer.readInt(index);
    }
}
