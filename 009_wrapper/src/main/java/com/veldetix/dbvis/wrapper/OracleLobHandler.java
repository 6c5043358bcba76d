/*
 * Writes a value into an Oracle LOB column of the rows matched by a caller-supplied where clause.
 * updateLOB builds three statements from one where clause and the quoted column name from
 * objectFilter.Ę(): a select, a select for update, and an update that resets the column to an
 * empty LOB. It locks and fetches a locator. When isBLOB or hasToBeSelected is set, it resets the
 * LOB and fetches a new locator. It then hands the locator to writeBlob or writeClob, which stream
 * the parsed value of objectFilter.Č() into it in driver-sized chunks.
 */
package com.veldetix.dbvis.wrapper;

import com.veldetix.dbvis.K.F;
import com.veldetix.dbvis.db.A.H;
import com.veldetix.dbvis.db.LobHandler;
import com.veldetix.dbvis.sql.BinaryData;
import com.veldetix.dbvis.sql.TextData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;

/** 
 * Oracle specific functionality required to deal with large objects.
 */
public class OracleLobHandler implements LobHandler{
    private static Logger LOG = Logger.getLogger(OracleLobHandler.class);

    public int updateLOB(H session, F objectFilter, String tableName, String sqlWhereClause)
    throws SQLException, IOException {
        Connection conn = session.Ģ();
        String type = objectFilter.Ē();
        boolean isBLOB = objectFilter.ć();
        boolean hasToBeSelected = objectFilter.ā();

		LOG.debug("type="+type+
				  " variable: "+objectFilter+
				  " table: "+tableName+
				  " where: "+sqlWhereClause);

		// Add the where clause
		StringBuffer sWhere = new StringBuffer();
		// The where text is appended as given, and the same buffer is reused by all three
		// statements so they address the same rows.
		sWhere.append(" where ");
		sWhere.append(sqlWhereClause);
		
		// Create the select
		StringBuffer sSelect = new StringBuffer();
		sSelect.append("select ");
        // Double quotes make Oracle take the column name exactly as spelled, keeping its case.
        sSelect.append("\"");
		sSelect.append(objectFilter.Ę());
        sSelect.append("\"");
		sSelect.append(" from ");
		sSelect.append(tableName);
		sSelect.append(sWhere);
		StringBuffer sSelectForUpdate = new StringBuffer();
		sSelectForUpdate.append(sSelect);
		// The for update clause makes Oracle lock the selected row for the current transaction
		// before the LOB is touched.
		sSelectForUpdate.append(" for update");
		
		// Create the update to initialise the LOB
		StringBuffer sUpdate = new StringBuffer();
                
		sUpdate.append("update ");
        sUpdate.append(tableName);
		sUpdate.append(" set ");
        sUpdate.append("\"");
		sUpdate.append(objectFilter.Ę());
        sUpdate.append("\"");
		sUpdate.append(" = ");
                
        // EMPTY_BLOB() and EMPTY_CLOB() give the column a valid empty LOB, so the reselect returns
        // a locator that can be written from position 1.
        if (isBLOB) {
            sUpdate.append("EMPTY_BLOB()");
        } else {
            sUpdate.append("EMPTY_CLOB()");
        }
        
		sUpdate.append(sWhere);
		
        int count = 0;
        
        PreparedStatement selectForUpdateStatement = null;
		PreparedStatement initLOBStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet rsLOBLocator = null;
        
        try {
			Blob blob = null;
			Clob clob = null;			

			// Lock the row first
			LOG.debug(sSelectForUpdate);
			selectForUpdateStatement = conn.prepareStatement(sSelectForUpdate.toString());
			rsLOBLocator = selectForUpdateStatement.executeQuery();
			// Only the first returned row is used; with no row, blob and clob stay null.
			if (rsLOBLocator.next()) {
                if (isBLOB) {
                    blob = rsLOBLocator.getBlob(1);
                } else {
                    clob = rsLOBLocator.getClob(1);
                }
			}
                        
			// For BLOBs, and for CLOBs when hasToBeSelected is set, the locked locator is
			// discarded: the LOB is reset to empty and fetched again.
			if (isBLOB || hasToBeSelected) {
				// Initialise the LOB
				rsLOBLocator.close();
				selectForUpdateStatement.close();
				LOG.debug(sUpdate);
				initLOBStatement = conn.prepareStatement(sUpdate.toString());
				initLOBStatement.executeUpdate();

				// Once it's been initialised, select once more			
				LOG.debug(sSelect);
				selectStatement = conn.prepareStatement(sSelect.toString());
				rsLOBLocator = selectStatement.executeQuery();
				if (rsLOBLocator.next()) {
                    if (isBLOB) {
                        blob = rsLOBLocator.getBlob(1);
                    } else {
                        clob = rsLOBLocator.getClob(1);
                    }
                } else {
					// Should never happen (highly unlikely)
					throw new SQLException("Unable to find newly inserted LOB");
				}
			}
                        
			// Write the data into the LOB
			if (isBLOB) {
				writeBlob(objectFilter, blob);
			} else {                
				writeClob(objectFilter, clob);
			}       
        
        // Reaching this line means the write finished, so the method returns 1; any failure leaves
        // as an exception instead.
        count++;
        } finally {
            if (rsLOBLocator != null) {
                rsLOBLocator.close();
            }
            if (selectForUpdateStatement != null) {
                selectForUpdateStatement.close();
            }
            if (initLOBStatement != null) {
                initLOBStatement.close();
            }
            if (selectStatement != null) {
                selectStatement.close();
            }
        }
		
        return count;        
    }
    
    /**
     * Parses the string from objectSpec.Č() with com.veldetix.dbvis.sql.F.ā into BinaryData and
     * copies its stream into the BLOB from byte position 1, since JDBC LOB positions are 1-based.
     */
    private void writeBlob(F objectSpec, Blob blob)
    throws SQLException, IOException {
        BinaryData data = (BinaryData)com.veldetix.dbvis.sql.F.ā((String)objectSpec.Č());
		InputStream in = data.getInputStream();
		OutputStream out = blob.setBinaryStream(1);
        try {
        // The cast requires the driver's oracle.sql.BLOB. For example, with a chunk size of 8132
        // and 20000 input bytes, full reads write 8132, 8132 and then 3736 bytes.
        byte chunk[] =  new byte[((BLOB) blob).getChunkSize()];
        int bytes;
        while ((bytes = in.read(chunk)) != -1) {
                LOG.debug("Writing " + bytes + " bytes to BLOB stream");
                // read may fill only part of the buffer, so only the count it returned is written.
                out.write(chunk, 0, bytes); 
        }
        } finally {
        // Closing the LOB stream in finally also runs after a failed read or write.
        out.close();                
        }
    }

    /**
     * Same copy as writeBlob, but for characters: the value parses to TextData and is read through
     * a Reader into the CLOB.
     */
    private void writeClob(F objectSpec, Clob clob)
    throws SQLException, IOException {
        TextData data = (TextData)com.veldetix.dbvis.sql.F.ā((String)objectSpec.Č());			
		Reader in = data.getReader();
		Writer out = clob.setCharacterStream(1);
        try {
        char chunk[] =  new char[((CLOB) clob).getChunkSize()];
        int chars;
        while ((chars = in.read(chunk)) != -1) {
                LOG.debug("Writing " + chars + " chars to CLOB stream");
                out.write(chunk, 0, chars); 
        }
        } finally {
        out.close();
        }
    }

}
