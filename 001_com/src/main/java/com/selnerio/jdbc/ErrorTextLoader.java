package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/////////////////////////
// Class ErrorTextLoader
/////////////////////////

/** Retrieves error texts in Latin-1 form from StringConstants.dat file.
 *
 */

class ErrorTextLoader
{
    private static byte[]          lengthTable  = null;   // length of each error string
    private static DataInputStream headerStream = null;   // Where to find lengthTable
    private static DataInputStream dataStream   = null;   // Where to find error strings

    /** Returns sum of lengths of the entries in the lengthTable between
      * the first and index-1, intended to do the "skip" instead of reading
      * the string of the given error-code from the StringConstants.dat file.
      */
    private static int sumLengthsBefore(int index)
    {
        // Error codes are 1-based, so this sums the lengths of texts 1 to index-1. Example: with
        // lengths {3,5,2}, error 3 starts at 3+5=8 and is 2 bytes long.
        int sum = 0;
        for(int j = 0 ; j < index - 1 ; j++)
        {
            sum +=lengthTable[j];
        }
        return sum;
    }

    /** Reads length bytes from a file offset bytes into a buffer at pos and returns the
      * number of bytes read. Throws an Exception if the skip fails.
      */
    private static int readAt(int offset, byte[] buffer, int pos, int length) throws Exception
    {
        int bytesRead = 0;
        int readLength = length, bytesReadTotal = 0, bytesSkipped;
        try {
            // skip must move exactly offset bytes. Otherwise the exception reaches getErrorText
            // and becomes the INTERNAL ERROR text.
            if ((bytesSkipped = (int) dataStream.skip(offset)) != offset)
                throw new Exception("skip(" + offset + ")==" + bytesSkipped);
            // read may return fewer bytes than requested, so the loop accumulates until length
            // bytes are in the buffer.
            while(readLength > 0 && bytesReadTotal != -1) {
                if ((bytesRead = dataStream.read(buffer, pos, readLength)) != -1) {
                    pos += bytesRead;
                    readLength -= bytesRead;
                    bytesReadTotal += bytesRead;
                } else {
                    break;
                }
            }
        } catch(IOException e) {
        }
        return bytesReadTotal;
    }

    /**  Returns "" (Empty text) if the length table could not be loaded,
      *  else returns the requested error message
      */
    static synchronized String getErrorText(int error)
    {
        // Synchronized because the streams and table are shared static fields that every call
        // reopens and moves through.
        try
        {
            InputStream In_S = ErrorTextLoader.class.getResourceAsStream("StringConstants.dat");
            // The resource is reopened on each call. Header and data share one stream, so after
            // the header is read the stream sits at the first text and offsets count from there.
            headerStream = dataStream =  new DataInputStream(In_S);
            short lenSize = headerStream.readShort();
            // The layout is a short count followed by one length byte per text. The table is
            // allocated once, and later calls reread it in place.
            if(lengthTable == null)
                lengthTable = new byte[lenSize];
            for(int i = 0 ; i < lenSize ; i++)
                lengthTable[i]  = headerStream.readByte() ;
        }
        catch(Exception e)
        {   // Ignored, a missing length table is handled below
        }

        // If the table was never loaded, the result is an empty string rather than an exception.
        if (lengthTable == null)
            return "";

        // Calculate the needed offset and read!!
        int offset = sumLengthsBefore(error);
        int length = lengthTable[error - 1];
        byte buffer[] = new byte[length];
        try {
            int bytesRead = readAt(offset, buffer, 0 , length);

            try
            {   // closing the StringConstants.dat file
                dataStream.close();
            }
            catch (IOException e)
            {   // Ignorable
            }

            // Only the bytes actually read are decoded as Latin-1.
            return DriverUtil.decodeLatin1(buffer,0, bytesRead);
        }
        catch (Exception e)
        {
            return "INTERNAL ERROR Unable to obtain error text (" + e.getMessage() + ")";
        }
    }
}
