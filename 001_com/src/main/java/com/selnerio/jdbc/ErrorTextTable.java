/*
 * Looks up message text by a 1-based key in a bundled resource laid out as a short count, then
 * that many per-entry length bytes, then one deflate-compressed stream holding every text back to
 * back. Each lookup reopens the resource and rereads the length table. It then skips the inflated
 * stream to the sum of the earlier lengths and reads that entry's bytes. The streams and table are
 * shared static state, so getErrorText is synchronized and closes the stream after each lookup.
 */
package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.InflaterInputStream;

final class ErrorTextTable
{

    static byte[] decodedBytes = null;
    static DataInputStream dataStream = null;
    static InflaterInputStream inflaterStream = null;

    private static void loadStrings()
    {
        try {
                InputStream stringStream = ErrorTextTable.class.getResourceAsStream("StringConstants.dat");
                dataStream = new DataInputStream(stringStream);
                inflaterStream = new InflaterInputStream(dataStream);
                // The length bytes are read from the raw stream, so the inflater begins right
                // after them.
                short totalBytes = dataStream.readShort();
                if (decodedBytes == null) {
                    // The array is created once, and later loads overwrite it in place.
                    decodedBytes = new byte [totalBytes];
                }
                for (int n = 0; n < totalBytes; n++) {
                    decodedBytes[n] = dataStream.readByte();
                }
        } catch (Exception eIO) {
        }
    }

    private static void closeStream()
    {
        try
        {
            inflaterStream.close();
        }
        catch (IOException eIO)
        {
        }
    }

    private static int sumLengthsBefore(int key)
    {
        int length = 0;
        // Keys are 1-based: with lengths 10, 20, 5, key 3 gives an offset of 30 here and a length
        // of 5 from lengthAt.
        for (int n = 0; n < key - 1; n++) {
            length += decodedBytes[n];
        }
        return length;
    }

    private static int lengthAt(int key)
    {
        return decodedBytes[key - 1];
    }

    private static int inflateInto(int offset, byte[] buffer, int readOffset, int buffsize)
        throws java.util.zip.DataFormatException
    {
        int remaining = buffsize;
        int pos = readOffset;
        int inflatedBytes = 0;
        int sectionRead;
        long bytesActuallySkipped;
        try {
            // A short skip means the offset lies past the inflated data, which is reported as a
            // DataFormatException and becomes the INTERNAL ERROR text.
            if ((bytesActuallySkipped = inflaterStream.skip((long)offset)) == offset) {
                while (remaining > 0 && inflatedBytes != -1) {
                    // A read may return fewer bytes than asked, so the loop runs until the buffer
                    // is full or the stream ends, and the count can end below buffsize.
                    if ((sectionRead = inflaterStream.read(buffer, pos, remaining)) != -1) {
                        pos += sectionRead;
                        remaining -= sectionRead;
                        inflatedBytes += sectionRead;
                    } else {
                        break;
                    }
                }
            } else {
                throw new DataFormatException("skip("+offset+")=="+bytesActuallySkipped);
            }
        } catch (IOException e) {
        }
        return inflatedBytes;
    }

    static synchronized String getErrorText(int key)
    {
        loadStrings();
        // If the table was never read, there is no text to give.
        if (decodedBytes == null) return "";
        int offset = sumLengthsBefore(key);
        int buffsize = lengthAt(key);
        byte[] buffer = new byte [buffsize];
        try
        {
            int bytesRead = inflateInto(offset, buffer, 0, buffsize);
            closeStream();
            // Only the bytesRead bytes that were actually inflated are decoded.
            return com.selnerio.jdbc.SqlErrors.bytesToString(buffer, 0, bytesRead);
        }
        catch (DataFormatException e)
        {
            closeStream();
            return "INTERNAL ERROR Unable to obtain error text (" + e.getMessage() + ")";
        }
    }
}
