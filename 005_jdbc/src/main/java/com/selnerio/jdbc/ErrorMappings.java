/*
 * Loads a compressed table that maps driver error codes to a short state value and five bytes of
 * text, once per class loader, and answers lookups from it. The table is read on first use. If
 * loading fails, all arrays stay null and the next call tries again.
 */
package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Class encapsulating the error mapping functions and datasets.
 */

class ErrorMappings {
    private static short[] errorCodes = null;
    private static short[] errorStates = null;
    private static byte[] errorMessages = null;
    static Class connectionClass;

    // ---------------------------------------------------------------------------
    protected static synchronized void loadMappings() {
        if (errorCodes == null) {
            try {
                if (connectionClass == null) {
                    connectionClass = loadClass("com.selnerio.jdbc.Connection");
                }
                DataInputStream dis;
                // The resource is found relative to the Connection class and inflated. It holds a
                // short count n, then n records, each a short code, a short state and five bytes.
                dis = new DataInputStream(new InflaterInputStream(connectionClass.getResourceAsStream("ErrorMappings.dat")));
                int n = dis.readShort();
                
                errorCodes = new short[n];
                errorStates = new short[n];
                errorMessages = new byte[n*5];
                for (int i = 0; i < n; ++i) {
                    errorCodes[i] = dis.readShort();
                    errorStates[i] = dis.readShort();
                    dis.readFully(errorMessages, i*5, 5);
                }
                dis.close();
            } catch (Exception e) {
                // Clearing all three keeps them consistent after a partial read.
                errorCodes = null;
                errorStates = null;
                errorMessages = null;
            }
        }
    }

    // ---------------------------------------------------------------------------
    /* package */ static int getErrorState(int errcode) {
        loadMappings();
        int i = 0;
        // Linear scan with no bounds check: the code must be in the table, or the loop runs past
        // the end and throws ArrayIndexOutOfBoundsException.
        while (errorCodes[i] != errcode)
            ++i;
        return errorStates[i];
    }

    // ---------------------------------------------------------------------------
    /* package */ static String getErrorMessage(int errcode) {
        loadMappings();
        int i = 0;
        while (errorCodes[i] != errcode)
            ++i;
        // Decodes the record's five bytes with the platform default charset.
        return new String(errorMessages, i*5, 5);
    }

    // ---------------------------------------------------------------------------
    /* package */ static short[] getErrorCodes() {
        loadMappings();
        // Returns the shared array itself, which is null if loading failed.
        return errorCodes;
    }


    // ---------------------------------------------------------------------------
    /*
     * Loads a class by name, reporting a missing class as NoClassDefFoundError.
     */

    /* package */ static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
