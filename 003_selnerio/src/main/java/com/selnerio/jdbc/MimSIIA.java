/*
 * Loads one int buffer from the connection at construction and reads ints or strings from it;
 * getString is synchronized because it repositions that shared buffer.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

final class MimSIIA {
    private IntMap siia;
    private int stringOffset;

    MimSIIA(Connection con) throws SQLException{
        siia = con.newMimBuf(5000).fetchWithRetry(22);
        stringOffset = siia.getInt(2)+1;
    }

    synchronized String getString(int intPos){
        siia.setIntPos(stringOffset,siia.getInt(intPos));
        return(siia.readStr(siia.getInt(intPos+1)));
    }

    int getInt(int intPos){
        return(siia.getInt(intPos));
    }
}
