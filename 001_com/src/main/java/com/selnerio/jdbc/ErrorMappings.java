/*
 * Lazily loads a table of error codes from the ErrorMappings.dat resource into three parallel
 * arrays and answers lookups by scanning for the code.
 */
package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.InputStream;

/*
 * Table of error codes with their mapped codes and SQLSTATE values,
 * read from ErrorMappings.dat
 */

final class ErrorMappings {
    private static short[] codes = null;
    private static short[] mappedCodes = null;
    private static byte[] sqlStates = null;

    /**
     * Synchronized and guarded by codes == null, so the file is read once; any failure resets all
     * three arrays to null.
     */
    private static synchronized void load()
    {
	if (codes == null) {
	    try {
	        InputStream fileStream =
	      	    Connection.class.getResourceAsStream("ErrorMappings.dat");

	        DataInputStream dataStream = new DataInputStream(fileStream);

	        // Each record is a 2-byte code, a 2-byte mapped code and 5 SQLSTATE bytes stored at
	        // index i*5.
	        int count = dataStream.readShort();

	        codes = new short[count];
	        mappedCodes = new short[count];
	        sqlStates = new byte[count * 5];

	        // Read data.
	        for (int i = 0; i < count; i++) {
		    codes[i] = dataStream.readShort();
		    mappedCodes[i] = dataStream.readShort();
		    dataStream.readFully(sqlStates, i * 5, 5);
	        }

	        dataStream.close();
	    } catch (Exception ex) {
		   codes = null;
		   mappedCodes = null;
		   sqlStates = null;
	    }
	}
    }

    static int mapCode(int code)
    {
	load();

	int i = 0;
	for (; codes[i] != code; i++)
	    ;

	return mappedCodes[i];
    }

    static String sqlStateFor(int code)
    {
	load();

	int i = 0;
	for (; codes[i] != code; i++)
	    ;

	return new String(sqlStates, i * 5, 5);
    }

    static short[] getCodes()
    {
	load();

	return codes;
    }
}
