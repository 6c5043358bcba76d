/*
 * Looks up the text of a numbered message in the StringConstants.dat resource beside this class.
 * The resource holds a short count, one unsigned length byte per message, then all texts back to
 * back. Each lookup reopens it, reads the length table, skips to the text and closes it; the
 * streams are static fields, so lookupMessage is synchronized.
 */
package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class ErrorMessageTable {
    private static byte[] messageBytes = null;
    private static DataInputStream indexStream = null;
    private static DataInputStream textStream = null;

    /**
     * Sums the lengths of messages 1 to index-1, e.g. lengths 5, 7, 3 give message 3 an offset of
     * 12.
     */
    private static int offsetOf(int index) {
        int index1 = 0;
        for (int i=0 ; i<index-1 ; i++) index1 += SqlErrors.toUnsigned(messageBytes[i]);
        return index1;
    }

    private static int readAt(int offset, byte[] buf, int pos, int length) throws Exception {
        int p = 0;
        int len = length;
        int n = 0;
        try {
            // The skip counts from the end of the length table, because the text stream is the
            // stream that just read it.
            long ret = textStream.skip(offset);
            if (ret != offset)
                throw new Exception("skip("+offset+")=="+ret);
            while (len > 0 && n != -1) {
                int r = textStream.read(buf, p, len);
                if (r != -1) {
                    p += r;
                    len -= r;
                    n += r;
                } else break;
            }
        } catch (IOException e) {}
        return n;
    }

    static synchronized String lookupMessage (int code) {
        try {
            InputStream stream = ErrorMessageTable.class.getResourceAsStream("StringConstants.dat");
            textStream = indexStream = new DataInputStream(stream);
            short size = indexStream.readShort();
            if (messageBytes == null) messageBytes = new byte[size];
            for (int i=0 ; i<size ; i++) messageBytes[i] = indexStream.readByte();
        } catch (Exception e) {}
        // Returns an empty string when the table has never been loaded.
        if (messageBytes == null) return "";
        int offset = offsetOf(code);
        // Codes are 1-based and must not exceed the table size; a text is at most 255 bytes.
        int length = SqlErrors.toUnsigned(messageBytes[code-1]);
        byte[] buf = new byte[length];
        try {
            int n = readAt(offset, buf, 0, length);
            try {
                textStream.close();
            } catch (IOException e) {}
            return SqlErrors.bytesToString(buf, 0, n);
        } catch (Exception e) {
            try {
                textStream.close();
            } catch (Exception e2) {}
            return "INTERNAL ERROR Unable to obtain error text ("+e.getMessage()+")";
        }
    }
}
