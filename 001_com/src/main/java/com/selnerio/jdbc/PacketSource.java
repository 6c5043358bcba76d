package com.selnerio.jdbc;

/**
 * A Packet whose content can be refilled from a connection with getAnotherPacket.
 */
interface PacketSource extends Bufferable {
    boolean usesSameConnection(Connection c);           // Same connection as the given connection?

    int availableNoException();                         // Like available, but without exceptions

    void getAnotherPacket(int timeoutMillis) throws java.sql.SQLException;
}
