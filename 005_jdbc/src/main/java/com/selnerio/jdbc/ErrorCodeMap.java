package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Maps Selnerio's internal server error codes to the error codes used by this library.
 */
class ErrorCodeMap {
    
    private static short[] errorCodes = null;
    private static short[] mappedCodes = null;
    private static byte[] messageBytes = null;
    
    /**
     * Loads the error code mappings from the resource file if not already loaded.
     */
    protected static synchronized void loadMappings() {
        // Lazy load. A failed load leaves errorCodes null, so every later call retries the
        // resource.
        if (errorCodes == null) {
            try {
                Class<?> connClass = Class.forName("com.selnerio.jdbc.Connection");
                InputStream rawStream = connClass.getResourceAsStream("ErrorMappings.dat");
                DataInputStream dataStream = new DataInputStream(rawStream);
                // Layout: a short count, then for each entry a short server code, a short mapped
                // code and a five-byte SQL state.
                short count = dataStream.readShort();
                errorCodes = new short[count];
                mappedCodes = new short[count];
                messageBytes = new byte[count * 5];
                for (int i = 0; i < count; i++) {
                    errorCodes[i] = dataStream.readShort();
                    mappedCodes[i] = dataStream.readShort();
                    dataStream.readFully(messageBytes, i * 5, 5);
                }
                dataStream.close();
            } catch (Exception e) {
                // errorCodes is assigned before the loop, so all three are cleared to keep a
                // half-read table from counting as loaded.
                errorCodes = null;
                mappedCodes = null;
                messageBytes = null;
            }
        }
    }
    
    /**
     * Maps a Selnerio server error code to an internal error code.
     * @param code the Selnerio server error code
     * @return the internal error code
     */
    static int mapErrorCode(int code) {
        // An unknown code, or a table that failed to load, throws here. ErrorFactory catches that
        // and falls back.
        loadMappings();
        int i = 0;
        while (errorCodes[i] != code) i++;
        return mappedCodes[i];
    }
    
    /**
     * Returns the SQL state associated with a Selnerio server error code.
     * @param code the Selnerio server error code
     * @return the SQL state string
     */
    static String getErrorMessage(int code) {
        loadMappings();
        int i = 0;
        while (errorCodes[i] != code) i++;
        // The five bytes are decoded with the platform default charset.
        return new String(messageBytes, i * 5, 5);
    }
    
    /**
     * Returns the array of all known error codes.
     * @return the array of error codes
     */
    static short[] getErrorCodes() {
        loadMappings();
        return errorCodes;
    }
}
