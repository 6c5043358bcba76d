package com.selnerio.jdbc;

final class StringPool {


    private IntMap map;
    /**
     * The position the strings start at.
     */
    private int strPos;

    /**
     * Read the string pool from the database.
     * @param con The connection to the database
     */
    StringPool(Connection con) throws java.sql.SQLException {
        MimBuf aBuf = con.acquireDefaultBuffer();
        try {
            // The buffer is released in finally, so a failed fetch still returns it.
            map = aBuf.fetchWithRetry(22).toIntMap();
        } finally {
            con.releaseBuffer(aBuf);
        }
        strPos = map.getInt(2) + 1;

    }


    /**
     * Read a string from the pool.
     * @param ix The index of the string to read
     * @return The wanted string
     */
    final synchronized String readString(int ix) {
        // Synchronized because setIntPos moves the shared map's read position before readStr reads
        // from it, and two calls could otherwise interleave. Entry ix holds the string's offset
        // from strPos, and ix+1 holds the value passed to readStr.
        map.setIntPos(strPos, map.getInt(ix));
        return map.readStr(map.getInt(ix + 1));
    }

    /**
     * Read an int from the pool.
     * @param ix The index of the int to read
     * @return The value at that index
     */
    final int getInt(int ix) {
        return map.getInt(ix);
    }
}
