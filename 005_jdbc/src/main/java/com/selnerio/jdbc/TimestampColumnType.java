/*
 * Specializes ColumnType for timestamp columns. Values are read and written as date-time strings
 * through the ColumnBuffer, and the JDBC type is always TIMESTAMP. All numeric and boolean access
 * raises -22006.
 */
package com.selnerio.jdbc;

import java.sql.Types;

class TimestampColumnType extends ColumnType {
    TimestampColumnType(PacketBuffer pb,int i, int primaryOffset,
                        int offsetFixed, boolean useWide, int ce)
        throws SQLException {
        super(pb, i, primaryOffset, offsetFixed, useWide, ce);
    }
    
    int getDisplaySize() {
        // Adds 5 when scale is 0 and 6 otherwise; for example, precision 20 with scale 3 gives 26.
        if (scale == 0) return precision + 5;
        return precision + 6;
    }
    
    int getJdbcType() {
        return Types.TIMESTAMP;
    }
    
    String getTypeName() {
        return "TIMESTAMP(" + scale + ")";
    }
    
    Object getValue(StatementInfo statInfo, ColumnBuffer buf) 
	throws SQLException {
        return readString(buf);
    }
    
    /**
     * Returns the name of the class to allocate in order to get a column value 
     * by calling the resultsets getObject method.
     */
    String getClassName() throws SQLException {
        return "java.lang.String";
    }
    
    String readString(ColumnBuffer buf) throws SQLException {
        // setString passes the same precision, scale and 14, so reading and writing use matching
        // arguments.
        return buf.getDateTimeString(this, precision, scale, 14);
    }
    
    long readLong(ColumnBuffer buf) throws SQLException {
        throw Util.createException(-22006);
    }
    
    boolean readBoolean(ColumnBuffer buf) throws SQLException {
        throw Util.createException(-22006);
    }
    
    void setStringParam(StatementInfo si, ColumnBuffer buf, String value)
    	throws SQLException {
    	setString(buf, value);
    }
    
    void setString(ColumnBuffer buf, String value) throws SQLException {
        buf.setDateTime(this, precision, scale, 14, value);
    }    
    
    void setBoolean(ColumnBuffer buf, boolean value) throws SQLException {
        throw Util.createException(-22006);
    } 
    
    void setLong(ColumnBuffer buf, long value) throws SQLException {
        throw Util.createException(-22006);
    }
}
