/*
 * Extends Bufferable with connection-identity checks, availability queries and fetching of further
 * packets.
 */
package com.selnerio.jdbc;

/**
 * @exclude
 */
interface PacketChannel extends Bufferable {
    public boolean usesSameConnection(Connection conn);

    public int availableNoException();

    public void getAnotherPacket(int advisoryBufferSize)
	throws java.sql.SQLException;
}
