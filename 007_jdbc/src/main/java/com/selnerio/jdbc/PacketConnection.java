/*
 * Adds three packet-connection operations to the BufferSaver contract.
 */
package com.selnerio.jdbc;

interface PacketConnection extends BufferSaver
{

  boolean usesSameConnection(Connection c);

  int availableNoException();

  void getAnotherPacket(int offs) throws java.sql.SQLException;
}
