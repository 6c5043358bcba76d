/*
 * Loads one integer map from the connection and decodes strings whose offset and length sit in
 * adjacent slots; readString is synchronized because it moves a shared read position.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

final class Helper
{
	private IntMap	map;
	private int		pos;
	
	Helper(Connection connection) throws SQLException
	{
		map = connection.newMimBuf(5000).fetchWithRetry(22);
		pos = map.getInt(2) + 1;
	}

	final synchronized String readString(int data)
	{
		map.setIntPos(pos, map.getInt(data));
		return map.readStr(map.getInt(data + 1));
	}
	
	final int getIntAt(int cmd)
	{
		return map.getInt(cmd);
	}
}
