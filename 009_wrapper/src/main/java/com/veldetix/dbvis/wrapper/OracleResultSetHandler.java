/*
 * Converts Oracle-specific column values into plain Java objects, choosing the conversion by the
 * type name returned by column.Ĕ(). TIMESTAMPLTZ and TIMESTAMPTZ values are turned into timestamps
 * through the connection of the result set's statement, while INTERVALDS and XMLTYPE values become
 * strings. A SQL NULL, or any type name not listed, yields null.
 */
package com.veldetix.dbvis.wrapper;

import com.veldetix.dbvis.R.A.m;
import com.veldetix.dbvis.db.A.H;
import com.veldetix.dbvis.db.ResultSetHandler;
import com.veldetix.dbvis.sql.A;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.INTERVALDS;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Oracle specific functionality to deal with result sets.
 */
public class OracleResultSetHandler implements ResultSetHandler{
    public Object getValue(H session, ResultSet rs, A column, int colIdx) throws SQLException {
        Object result = null;
        // The static toTimestamp conversions below take the connection as an argument.
        Connection conn = rs.getStatement().getConnection();
        
        if (column.Ĕ().equals("TIMESTAMPLTZ")) {
            try {
                // The cast requires rs to be the Oracle driver's result set; otherwise it throws
                // ClassCastException.
                TIMESTAMPLTZ timestamp = ((OracleResultSet)rs).getTIMESTAMPLTZ(colIdx);
                if (timestamp != null) {
                    byte timestampArray[] = timestamp.getBytes();
                    result = TIMESTAMPLTZ.toTimestamp(conn, timestampArray);                    
                }
            } finally {
                // m.ɳ() runs in finally, so it runs whether the conversion succeeds or throws.
                m.ɳ();
            }
        } else if (column.Ĕ().equals("TIMESTAMPTZ")) {
            try {
                TIMESTAMPTZ timestamp = ((OracleResultSet)rs).getTIMESTAMPTZ(colIdx);
                if (timestamp != null) {
                    byte timestampArray[] = timestamp.getBytes();
                    result = TIMESTAMPTZ.toTimestamp(conn, timestampArray);                
                }
            } finally {
                m.ɳ();
            }
        } else if (column.Ĕ().equals("INTERVALDS")) {
            try {
                INTERVALDS interval = ((OracleResultSet)rs).getINTERVALDS(colIdx);
                if (interval != null) {                    
                    result = interval.toString();
                }
            } catch (Throwable e) {
                throw new SQLException(e.getMessage());
            }
        } else if (column.Ĕ().equals("XMLTYPE")) {
            try {
                Object xmlObj = rs.getObject(colIdx);
                if (xmlObj == null) {
                    result = null;
                } else if (xmlObj.getClass().getName().equals("oracle.xdb.XMLType")) {
                    try {
                        result = xmlObj.getClass().getMethod("getStringVal").invoke(xmlObj).toString();
                    } catch (Throwable e) {
                        throw new SQLException(e.getMessage());
                    }
                } else {
                    result = xmlObj.toString();
                }
            } catch (Throwable e) {
                throw new SQLException(e.getMessage());
            }
        }
        
        return result;
    }    
}
