/*
 * Reads a character column already held in memory as a Reader, walking a byte array from a start
 * offset. Narrow columns store one ISO-8859-1 byte per character. Wide columns store each
 * character as a three-byte big-endian code point, and values above the 16-bit range are split
 * into a UTF-16 surrogate pair, with the low half kept in pendingChar until the next read.
 * position is a byte offset while remaining counts stored characters, so a supplementary character
 * counts once but yields two chars. mark and reset save and restore all three of these fields.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.Reader;

public class ColumnReader extends Reader {
    /**
     * Holder of the column bytes; close sets it to null so later reads fail in checkOpen.
     */
    ColumnValueCodec data;
    /**
     * Byte offset of the next stored character in data.data; it advances by charWidth per
     * character.
     */
    private int position;
    /**
     * Stored characters left to read; reading ends when this is zero and no pendingChar is
     * waiting.
     */
    private int remaining;
    private int charWidth;
    // If the character is a surrogate pair, this holds the second char of the pair.
    private int pendingChar = -1;
    private int markPosition;
    private int markRemaining;
    private int markPendingChar = -1;
    /**
     * Package-visible reason reported by checkOpen; close leaves it unchanged, so a closed reader
     * reports "of unknown reason" unless it was set.
     */
    String closeReason = null;

    ColumnReader(ColumnValueCodec data, int position, int length, boolean wide) {
        this.data = data;
        // The mark starts equal to the starting position and length, so reset without an earlier
        // mark rewinds to the start of the column.
        this.markPosition = position;
        this.position = position;
        this.markRemaining = length;
        this.remaining = length;
        charWidth = wide ? 3 : 1;
    }

    private void checkOpen() throws IOException {
        if (data == null)
            throw DriverUtil.toIOException(DriverUtil.createExceptionWithArg(
                    -22076, closeReason != null ? closeReason : "of unknown reason"));
    }

    public void close() {
        data = null;
    }

    /**
     * readAheadLimit is ignored because the whole column is in memory and any saved point can be
     * restored.
     */
    public void mark(int readAheadLimit) {
        markPosition = position;
        markRemaining = remaining;
        markPendingChar = pendingChar;
    }

    public boolean markSupported() {
        return true;
    }

    public void reset() throws IOException {
        position = markPosition;
        remaining = markRemaining;
        pendingChar = markPendingChar;
    }

    public int read() throws IOException {
        checkOpen();
        int result;

        if (pendingChar >= 0) {
            result = pendingChar;
            pendingChar = -1;
        } else if (remaining == 0) {
            result = -1;
        } else {
            if (charWidth == 1) {
                result = DriverUtil.unsignedByte(data.data[position]);
                position++;
                remaining--;
            } else {
                // We have a UTF-8 character position
                if (data.data[position] == 0) {
                    // We have only two bytes. None of them is a surrogate
                    result = (DriverUtil.unsignedByte(data.data[position + 1]) << 8) |
                             DriverUtil.unsignedByte(data.data[position + 2]);
                } else {
                    // A nonzero first byte means a code point of 0x10000 or more; bytes 01 F6 00
                    // give 0x1F600, minus 0x10000 is 0xF600, so the high surrogate 0xD800+0x3D =
                    // 0xD83D is returned and the low one 0xDC00+0x200 = 0xDE00 is kept for the
                    // next call.
                    int u = (DriverUtil.unsignedByte(data.data[position]) << 16) |
                            (DriverUtil.unsignedByte(data.data[position+1]) << 8) |
                            DriverUtil.unsignedByte(data.data[position+2]);
                    u -= 0x10000;
                    pendingChar = (u & 0x3FF) + 0xDC00;
                    result = (u >> 10) + 0xD800;
                }
                position += 3;
                remaining--;
            }
        }
        return result;

    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        checkOpen();
        int start = off;
        int length = len;
        // Returns -1 only once both stored characters and any pending low surrogate are used up;
        // otherwise the result is the number of chars written, which may be less than len.
        if (remaining == 0 && pendingChar < 0)
            return -1;

        // We need to check pending chars here
        if (pendingChar >= 0) {
            // A low surrogate left over from an earlier call is delivered first so pairs stay in
            // order.
            cbuf[start] = (char) pendingChar;
            pendingChar = -1;
            start++;
            length--;
        }

        if (charWidth == 3) {
            // we need to handle multibyte things in here
            while (length > 0 && remaining > 0) {
                int result;
                int c;

                if (data.data[position] == 0) {
                    // Same decoding as read(); masking after each shift keeps sign-extended
                    // negative bytes out of the higher bits.
                    result = ((data.data[position + 1] << 8) & 0xFF00) |
                             (data.data[position + 2] & 0xFF);
                    c = -1;
                } else {
                    result = ((data.data[position] << 16) & 0xFF0000) |
                             ((data.data[position + 1] << 8) & 0xFF00) |
                             (data.data[position + 2] & 0xFF);
                    result -= 0x10000;
                    c = (result & 0x3FF) + 0xDC00;
                    result = (result >> 10) + 0xD800;
                }

                cbuf[start] = (char) result;
                start++;
                length--;

                if (c != -1) {
                    // When the high surrogate filled the last free slot, the low surrogate is held
                    // in pendingChar for the next call rather than lost.
                    if (length == 0) {
                        pendingChar = c;
                    } else {
                        cbuf[start] = (char) c;
                        start++;
                        length--;
                    }
                }
                position += 3;
                remaining--;
            }
        } else {
            // just read in some ASCII chars
            while (length > 0 && remaining > 0) {
                // Adding 256 maps negative bytes to 128..255, the ISO-8859-1 value.
                cbuf[start] = data.data[position] < 0
                    ? (char) (data.data[position] + 256)
                    : (char) data.data[position];
                start++;
                position++;
                length--;
                remaining--;
            }
        }

        return start - off;
    }

    public long skip(long n) throws IOException {
        checkOpen();
        // Skips whole stored characters, so a supplementary character counts as one; a held low
        // surrogate is not cleared.
        long skip = Math.min(n, remaining);
        position += skip * charWidth;
        remaining -= skip;
        return skip;
    }

    public boolean ready() throws IOException {
        checkOpen();
        // All data is already in memory, so a read never blocks.
        return true;
    }
}
