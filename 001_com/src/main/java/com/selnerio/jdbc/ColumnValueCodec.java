/*
 * Encodes and decodes single column values in a row buffer shared with IntMap (data, position,
 * connection), and walks the tagged items of a reply to read update counts and parameter
 * descriptors. Getters read a field at position + column.dataOutOffset and setters write at
 * position + column.dataOffset. For strings, bytes and streams, the field's first byte is a null
 * indicator: -1 means NULL, and the setters write 0 there before the value. Numeric, date/time and
 * interval values share one packed decimal layout, written by writeDigitHeader and read back
 * through readExponent, with 0x80 as the first byte for zero. Scratch char, byte and long arrays
 * are borrowed from connection.protocol and handed back after use. The reply walk keeps its place
 * in cursor, which readDescriptorFromStart clears and readDescriptor moves forward call by call.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.util.Arrays;

final class ColumnValueCodec extends IntMap {

    // Padding pattern copied after encoded text
    private static final byte[] blankPattern;
    /**
     * Position of the descriptor walk over reply items: start is the current item index and end is
     * shrunk by advance. It stays null until readDescriptor first runs, and
     * readDescriptorFromStart sets it back to null so the next walk starts from the first item.
     */
    private IntPair cursor;

    static {
        double[] powersOfTen = { 1.0e0, 1.0e1, 1.0e2, 1.0e3, 1.0e4, 1.0e5, 1.0e6,
                                 1.0e7, 1.0e8, 1.0e9, 1.0e10, 1.0e11, 1.0e12,
                                 1.0e13, 1.0e14, 1.0e15, 1.0e16, 1.0e17, 1.0e18,
                                 1.0e19, 1.0e20, 1.0e21, 1.0e22, 1.0e23, 1.0e24,
                                 1.0e25, 1.0e26, 1.0e27, 1.0e28, 1.0e29, 1.0e30,
                                 1.0e31, 1.0e32, 1.0e33, 1.0e34, 1.0e35, 1.0e36,
                                 1.0e37, 1.0e38, 1.0e39, 1.0e40, 1.0e41, 1.0e42,
                                 1.0e43, 1.0e44, 1.0e45 };
        // setPackedString copies this array whole while more than its length remains before the
        // field end, then copies only its leading part for the last stretch. Long fields therefore
        // get the pattern repeated.
        blankPattern = new byte[] {0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0,
                0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32,
                0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0,
                32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32};
    }

    ColumnValueCodec(MimBuf buf, int offset, boolean flag) {
        super(buf, offset);
    }

    /**
     * Marks the whole field, getDataLength bytes from dataOffset, as -1, not just its first byte.
     * isNull compares a single byte against -1, so that byte reads as NULL afterwards.
     */
    final void setNull(ColumnMetaData column) {
        int start = super.position + column.dataOffset;
        int len = column.getDataLength();
        Arrays.fill(super.data, start, start + len, (byte)-1);
    }

    /**
     * The char buffer is sized for length chars and given back in the finally block even when
     * decoding throws. new String copies the chars before that happens. A null return means the
     * field's indicator was -1.
     */
    final String getString(ColumnMetaData column, int offset, int length, int encoding) {
        char[] buf = super.connection.protocol.allocateChars(length);
        try
        {
            int len = readChars(buf, column, offset, length, encoding);
            if (len != -1) {
                return new String(buf, 0, len);
            } else {
                return null;
            }
        }
        finally
        {
            super.connection.protocol.releaseChars(buf);
        }
    }

    /**
     * Decoding starts one byte past offset to skip the indicator. With encoding 1 each byte
     * becomes one char, so exactly length chars are produced. Otherwise the bytes are decoded as
     * UTF-8 and the returned count can be smaller than length. offset is relative to position, and
     * dest must hold at least length chars.
     */
    final int readChars(char dest[], ColumnMetaData column, int offset, int length, int encoding){
        if (isNull(column, offset)) { return -1; }
        int len;
        if (encoding == 1) {
            DriverUtil.bytesToChars(dest, 0, data, position + offset + 1, length);
            len = length;
        }else{
            len = DriverUtil.decodeUtf8Into(dest, 0, data, position + offset + 1, length);
        }
        return len;
    }

    /**
     * The stream covers length / bytesPerChar units starting after the indicator byte; for
     * example, length 30 with bytesPerChar 3 passes 10. The fourth argument is true only when
     * bytesPerChar is 3.
     */
    final InputStream getBinaryStream(ColumnMetaData column, int length, int bytesPerChar) {
        if (isNull(column, column.dataOutOffset)) { return null; }
        int offset = position + column.dataOutOffset + 1;
        return new ColumnInputStream(this, offset, length / bytesPerChar, bytesPerChar == 3,
                                     false);
    }

    /**
     * For UTF-8 the reader gets length / 3, e.g. 30 becomes 10; otherwise it gets length
     * unchanged. A NULL field returns null instead of a reader.
     */
    final Reader getCharacterStream(ColumnMetaData column, int length, boolean utf8)
    throws SQLException {
        if (isNull(column, column.dataOutOffset)) { return null; }
        int offset = position + column.dataOutOffset + 1;
        if (utf8) {
            return new ColumnReader(this, offset,
                                    length / 3, utf8);
        } else {
            return new ColumnReader(this, offset, length, utf8);
        }
    }

    /**
     * Passes length unchanged, with the last two flags set to false and true.
     */
    final InputStream getAsciiStream(ColumnMetaData column, int length)
    throws SQLException {
        if (isNull(column, column.dataOutOffset)) { return null; }
        int offset = position + column.dataOutOffset + 1;
        return new ColumnInputStream(this, offset, length, false, true);
    }

    /**
     * Like getBinaryStream with three bytes per unit, but with the last flag true; length 30 gives
     * 10.
     */
    final InputStream getLongBinaryStream(ColumnMetaData column, int length)
    throws SQLException {
        if (isNull(column, column.dataOutOffset)) { return null; }
        int offset = position + column.dataOutOffset + 1;
        return new ColumnInputStream(this, offset,
                                     length / 3, true, true);
    }

    /**
     * Only the difference to - from matters: that many bytes of 32 are written starting at offset.
     * For example, offset 100, from 5 and to 8 fill data[100..102]. If from >= to, nothing is
     * written.
     */
    private void fillSpaces(int offset, int from, int to) {
        for (int i = from, j = offset; i < to; i++) {
            data[j++] = (byte)32;
        }
    }

    /**
     * Writes to - from zero bytes starting at offset; from and to only fix the count.
     */
    private void fillZeros(int offset, int from, int to) {
        for (int i = from, j = offset; i < to; i++) {
            data[j++] = 0;
        }
    }

    /**
     * Expects the stream to deliver exactly length bytes into a field of maxLength bytes. A null
     * stream stores NULL and returns -1. A length above maxLength throws DataTruncation before
     * anything is read or written. On success it returns length.
     */
    final int setStreamLength(ColumnMetaData column, int maxLength,
                              InputStream stream, int length)
    throws SQLException {

        if (stream == null) {
            setNull(column);
            return -1;
        } else if (length > maxLength) {
            throw new DataTruncation(column.columnIndex, true, false, length, maxLength);
        }

        // The indicator byte is written before reading, so if the read fails the field already
        // shows as non-null, holding partial data.
        int offset = position + column.dataOffset;
        data[offset++] = 0;

        int len = 0;
        try {
            // Reads until length bytes are in or the stream ends; fewer bytes throw with the count
            // received.
            int n;
            while (len < length && (n = stream.read(data, offset + len, length - len)) != -1) {
                len += n;
            }
        } catch (java.io.UnsupportedEncodingException ex) {
            throw DriverUtil.createException(-22052);
        } catch (IOException ex) {
            throw DriverUtil.createException(-22046);
        }
        if (len != length || len == -1) {
            if (len == -1) { len = 0; }
            throw DriverUtil.createExceptionWithTwoArgs(-22089,
                                                        String.valueOf(len),
                                                        String.valueOf(length));
        }

        // Pads from the end of the data to maxLength: spaces for CharType columns, zeros for
        // BinaryColumn columns, and nothing for any other column type. For example, length 6 and
        // maxLength 10 pad 4 bytes.
        int start = offset + len;
        if ((column instanceof CharType)) {
            fillSpaces(start, length, maxLength);
        } else if ((column instanceof BinaryColumn)) {
            fillZeros(start, length, maxLength);
        }
        return len;
    }

    /**
     * Reads a stream of unknown length into a field of maxLength bytes. A null stream stores NULL
     * and returns -1. A stream with more than maxLength bytes throws DataTruncation with maxLength
     * as the first size.
     */
    final int setStream(ColumnMetaData column, int maxLength, InputStream stream)
    throws SQLException {

        if (stream == null) {
            setNull(column);
            return -1;
        }

        int offset = position + column.dataOffset;
        data[offset++] = 0;

        int i = 0;
        int len = 0;
        try {
            while (i < maxLength
                   && (len = stream.read(data, offset + i, maxLength - i)) != -1) {

                i += len;
            }
            // A stream that ends right after maxLength bytes is complete too.
            if (len != -1 && stream.read() == -1) {
                len = -1;
            }
        } catch (java.io.UnsupportedEncodingException ex) {
            throw DriverUtil.createException(-22052);
        } catch (IOException ex) {
            throw DriverUtil.createException(-22046);
        }

        // Only a seen end of stream (-1) counts as complete. A stream with more than maxLength
        // bytes throws DataTruncation.
        if (len != -1) {
            throw new DataTruncation(column.columnIndex, true, false, maxLength, -1);
        }

        if ((column instanceof CharType)) {
            fillSpaces(offset, i, maxLength);
        } else if ((column instanceof BinaryColumn)) {
            fillZeros(offset, i, maxLength);
        }

        // Returns the number of data bytes stored, not counting the indicator byte.
        return i;
    }

    /**
     * The 12-byte locator is copied out of the row. If readLobLocator reports NULL, no stream is
     * created and null is returned. The returned LobStream is bound to this connection, the
     * statement id and the column index, and carries the caller's length.
     */
    final LobStream getLob(StatementContext statement, ColumnMetaData column,
                           long length) throws SQLException {
        byte[] id = new byte[12]; // LOB locator size
        boolean ok = readLobLocator(column, id, 0);
        if (!ok) { return null; }
        return new LobStream(super.connection, statement,
                             statement.getStatementId(), column.columnIndex, id, length);
    }

    /**
     * Passes the field's address in data and the stream to writeLobStream, starting at LOB
     * position 1 and using length both as total and as amount. The result of writeLobStream is
     * returned. A null stream stores NULL and returns -1.
     */
    final long setLobStream(StatementContext statement, ColumnMetaData column,
                            InputStream stream, long length)
    throws SQLException {
        if (stream != null) {
            long curpos = 1;
            return writeLobStream(statement, statement.getStatementId(), column.columnIndex, data,
                     position + column.dataOffset, length, stream, curpos, length);
        }
        setNull(column);
        return (long) -1;
    }

    /**
     * Returns false and leaves locator untouched when the null check reports NULL. Otherwise it
     * copies 12 bytes from the field start into locator from index 0.
     */
    final boolean readLobLocator(ColumnMetaData column, byte[] locator, int offset) {
        if (isNull(column, column.dataOutOffset + 12)) { return false; }
        copyOut(position + column.dataOutOffset, 12, locator, 0);
        return true;
    }

    /**
     * Sends a string to a LOB in pieces through a fresh request buffer and returns the total
     * encoded bytes sent. value must not be null, because length() is called at once. bytesPerChar
     * selects Latin-1 when it is 1 and UTF-8 for any other value.
     */
    final long setLobString(StatementContext statement, ColumnMetaData column,
                            String value, int bytesPerChar)
    throws SQLException {

        int len = value.length();

        // An empty string zeroes the 12 locator bytes in the row and returns 0 without sending
        // anything.
        if (len == 0) { // Empty locator
            final int max = position + column.dataOffset + 12; // LOB locator size
            for (int i = position + column.dataOffset; i < max; i++) {
                data[i] = 0;
            }
            return 0;
        }

        // Each piece is encoded into this separate buffer after its request header. The row's own
        // field is passed along as the locator location.
        MimBuf buf = super.connection.newBuffer();

        int pos = buf.requestHeaderSize();
        int blen = buf.availableDataSize();
        int totBytes = 0;
        long length = len;
        int bytesInThis = 0;
        int pieceLen = 0;
        int charpos = 0;
        // Each piece holds at most as many chars as can fit if every char took bytesPerChar bytes.
        // For example, 10000 chars, 8000 free bytes and bytesPerChar 3 give bufLen 2666 and pieces
        // of 2666, 2666, 2666 and 2002 chars.
        int bufLen = Math.min(len, blen / bytesPerChar);
        char[] tmp = super.connection.protocol.allocateChars(bufLen);
        while (charpos < len) {
            bytesInThis = 0;
            pieceLen = Math.min(bufLen, len - charpos);
            value.getChars(charpos, charpos + pieceLen, tmp, 0);
            // The step back happens only when more chars follow, so a high surrogate that is the
            // string's last char stays in the final piece.
            if ('\uD800' <= tmp[pieceLen - 1] && tmp[pieceLen - 1] <= '\uDBFF'
                    && charpos + pieceLen < len) {
                // Step back a character in order to avoid splitting a
                // surrogate pair
                pieceLen--;
            }
            if (bytesPerChar == 1) {
                bytesInThis = pieceLen;
                // One byte per char, so the length (len) is known before the first piece is sent.
                DriverUtil.charsToLatin1(buf.data, pos, tmp, 0, pieceLen);
            } else {
                bytesInThis = DriverUtil.encodeUtf8Into(buf.data, pos, pos + blen, tmp,
                        0, pieceLen);
                // The length sent counts the bytes so far and an estimate of what follows.
                length = totBytes + bytesInThis;
                if (charpos + pieceLen <= len) {
                    length += DriverUtil.utf8LengthOf(value, charpos + pieceLen,
                            len - 1,
                            tmp);
                }
            }

            // A piece after the first goes on at the bytes already sent.
            buf.writeLobBytes(statement, statement.getStatementId(), column.columnIndex, this.data,
                  position + column.dataOffset, length, totBytes, bytesInThis);

            // totBytes is the byte offset of the next piece within the LOB, and charpos is the
            // next unsent char.
            totBytes += bytesInThis;
            charpos += pieceLen;
        }

        super.connection.protocol.releaseChars(tmp);
        // The scratch array is given back only after the loop completes normally.
        return totBytes;
    }

    /**
     * Stores a string as one Latin-1 byte per char, then pads with spaces up to maxLength. For
     * example, maxLength 10 and "abc" write 0, the bytes of abc, and 7 spaces, and return 3. A
     * null value stores NULL and returns -1. A value longer than maxLength chars throws before
     * anything is written.
     */
    final int setString(ColumnMetaData column, int maxLength, String value)
    throws SQLException {
        int len = -1;
        if (value == null) {
            setNull(column);
        } else if (value.length() > maxLength) {
            throw DriverUtil.createException(-22048);
        } else {
            int offset = position + column.dataOffset;
            len = value.length();
            data[offset++] = 0;

            int curpos = offset;
            char[] tmp = super.connection.protocol.allocateChars(len);
            try {
                value.getChars(0, len, tmp, 0);
                DriverUtil.charsToLatin1(data, curpos, tmp, 0, len);
            } finally {
                super.connection.protocol.releaseChars(tmp);
            }
            curpos += len;

            // The padding count is in bytes and equals chars, because the encoding above writes
            // one byte per char.
            Arrays.fill(data, curpos, curpos + (maxLength - len), (byte)32);
        }
        return len;
    }

    /**
     * Stores a string as UTF-8 in a field of 1 + maxLength * 3 bytes, then fills the rest from
     * blankPattern. A null value stores NULL and returns -1. If the encoded text does not fit
     * before bufEnd, it throws.
     */
    final int setPackedString(ColumnMetaData column, int maxLength, String value)
    throws SQLException {
        int len = -1;
        if (value == null) {
            setNull(column);
        } else {
            int curpos = position + column.dataOffset;
            int bufBegin = curpos;
            // bufEnd bounds the encoder as well as the padding, so the text may use the whole 3 *
            // maxLength bytes. For example, maxLength 100 gives 301 bytes including the indicator.
            int bufEnd = bufBegin + 1 + (maxLength * 3);

            data[curpos++] = 0; // not null
            int slen = value.length();
            char[] tmp = super.connection.protocol.allocateChars(slen);
            try {
                value.getChars(0, slen, tmp, 0);
                int res = DriverUtil.encodeUtf8Into(data, curpos, bufEnd, tmp, 0, slen);
                if (res < 0) {
                    throw DriverUtil.createException(-22048);
                } else {
                    curpos += res;
                    // len is the number of bytes written, the indicator byte included, divided by
                    // 3 with integer division.
                    len = (curpos - bufBegin) / 3;
                }
            } finally {
                super.connection.protocol.releaseChars(tmp);
            }

            int bufLen, remain;
            // Fills from the end of the text up to bufEnd, so the field is always written to its
            // full size.
            while (curpos < bufEnd) {
                remain = bufEnd - curpos;
                if (remain > blankPattern.length) { bufLen = blankPattern.length; }
                else { bufLen = remain; }
                System.arraycopy(blankPattern, 0, data, curpos, bufLen);
                curpos += bufLen;
            }
        }
        return len;
    }

    /**
     * Copies length bytes that follow the indicator into a new array, or returns null for a NULL
     * field. length is trusted to lie within the field.
     */
    final byte[] getBytes(ColumnMetaData column, int length) {
        if (isNull(column, column.dataOutOffset)) { return null; }
        byte[] result = new byte[length];
        int offset = position + column.dataOutOffset + 1;
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    // Reads a packed decimal: two header bytes hold the exponent (biased
    // by 3072) and the first digit, followed by two digits per byte.
    // Negative numbers are stored bitwise complemented.
    // A first byte of 0x80 encodes zero.
    final String getDecimalString(ColumnMetaData column, final int digits,
                                  final int targetScale) {
        // targetScale selects the format: -2 gives integral digits only, -1 gives scientific
        // notation with digits significant digits, and 0 or more gives fixed notation with that
        // many fraction digits.
        if (isNull(column, column.dataOutOffset)) { return null; }
        int start = position + column.dataOutOffset;
        if (data[start] == (byte)0x80) {
            // Zero value
            if (targetScale == -2) { return "0"; }
            else if (targetScale == -1) { return "0."; }
            // Zero with targetScale 3 gives "0.000".
            return "0." + DriverUtil.repeatChar('0', targetScale);
        } else {
            // Non-negative values have a header whose first byte has its high bit set, so it reads
            // as a negative Java byte; negative values store it complemented. The 0x80 zero case
            // is excluded above.
            boolean negative = data[start] > 0;
            int exponent = readExponent(start);
            // XOR with 0xff undoes the complement of a negative value's digits; with 0 the digits
            // pass through unchanged.
            int complement = negative ? 0xff : 0;
            StringBuilder res = new StringBuilder(digits + 8);
            int leadingZeros;
            int outputDigits;
            int decplaces;
            // Example: stored 123.45 has exponent 3. With targetScale -2 the output is "123". With
            // targetScale 2, decplaces 3 and outputDigits 5 give "123.45".
            if (targetScale == -2) {  // All integral digits, no fractions
                if (exponent <= 0) { return "0"; }
                decplaces = -1;
                leadingZeros = 0;
                outputDigits = exponent;
            } else if (targetScale == -1) { // Scientific notation
                decplaces = 1;
                leadingZeros = 0;
                outputDigits = digits;
            } else if (exponent > 0) { // Nnnn.ddddd
                decplaces = exponent;
                leadingZeros = 0;
                outputDigits = exponent + targetScale;
            } else { // 0.0000ddddd
                decplaces = 1;
                // Example: 0.0123 has exponent -1. With targetScale 4, leadingZeros is 2 and
                // outputDigits is 5. The first zero comes before the point, the second after it,
                // then digits 1, 2 and 3 give "0.0123".
                leadingZeros = 1 - exponent;
                outputDigits = targetScale + 1;
            }

            if (negative) { res.append('-'); }
            int buflen = digits;
            // Digits are read as the low nibble of the second header byte first, then the high and
            // low nibbles of each following byte. This is the order writeDigitHeader and the
            // setters use.
            int currentpos = start + 1;
            boolean even = true;
            int curlen = 0;
            char c;
            int aval = 0;
            for (int i = 0; i < outputDigits; i++) {
                // decplaces counts down digits before the point, so the '.' goes in when it
                // reaches 0. With -1 as the start value, no point is ever written.
                if (decplaces-- == 0) { res.append('.'); curlen = 0; }
                if (--leadingZeros >= 0) {
                    c = '0';
                } else {
                    // After digits stored digits have been used up, further positions print as
                    // '0'.
                    if (--buflen < 0) {
                        c = '0';
                    } else {
                        if (even) {
                            aval = data[currentpos] ^ complement;
                            aval = aval & 0xf;
                            currentpos = currentpos + 1;
                        } else {
                            aval = data[currentpos] ^ complement;
                            aval = aval >> 4;
                            aval = aval & 0xf;
                        }
                        even = !even;
                        c = (char)('0' + aval);
                    }
                }
                res.append(c);
                if (c == '0') { curlen++; } else { curlen = 0; }
            }

            // Remove trailing zeroes in case of scientific notation.
            if (targetScale == -1) {
                // Example: 123.45 with digits 7 builds "1.234500". The two trailing zeros counted
                // in curlen are cut, and "E2" is added for exponent 3, giving "1.2345E2". A single
                // digit with exponent 1 ends as, e.g., "5.".
                if (curlen > 0) { res.setLength(res.length() - curlen); }
                if (exponent != 1) {
                    res.append('E');
                    res.append(exponent - 1);
                } else if (decplaces == 0) {
                    res.append('.');
                }
            }

            return res.toString();
        }
    }

    /**
     * Parses an optionally signed decimal string with an optional exponent into the packed layout,
     * keeping at most precision significant digits. Leading spaces, leading zeros and zeros
     * directly after the point are skipped, and the significant digits are compacted to the front
     * of tmp. A null value stores NULL. Format and range errors throw, and tmp is given back on
     * each throwing path.
     */
    final void setDecimalFromString(NumericColumn dec, String value)
    throws SQLException {
        if (value == null) {
            setNull(dec);
            return;
        }

        int start = dec.dataOffset;
        final int precision = dec.getPrecision();
        final int scale = dec.getScale();
        int len = value.length();
        final char[] tmp = super.connection.protocol.allocateChars(len + 1);
        int pos = 0;
        int integrals = 0;
        int fractions = -1;  // -1 = no dec. point
        boolean nonnull = false; // a digit has been seen
        int zeros = 0;
        char c;
        int res = 0;
        int exponent = 0;

        p1GetChars:
        {
            value.getChars(0, len, tmp, 0);
        }
        // The appended 0 char is the end marker. Every scan below stops on it, and the final check
        // requires it to be reached.
        tmp[len] = 0;
        pos++;
        c = tmp[0];
        while (Character.isSpaceChar(c)) {
            c = tmp[pos++];
        }

        boolean negative = c == '-';
        if (negative || c == '+') {
            c = tmp[pos++];
        }

        // Skip leading zeros
        while (c == '0') {
            nonnull = true;
            c = tmp[pos++];
        }
        // Zeros right after the point are not stored. Each one raises fractions, so the exponent
        // computed later drops by one per zero.
        if (c == '.') {
            c = tmp[pos++];
            fractions = 0;
            while (c == '0') {
                nonnull = true;
                fractions++;
                c = tmp[pos++];
            }
        }
        // integrals counts every significant digit, after the point too, and fractions counts
        // digits after the point. zeros tracks the current run of trailing zeros. Digits are
        // copied over the front of tmp, which is safe because res never passes pos.
        while (true) {
            if (c >= '0' && c <= '9') {
                // Digits past precision are dropped. When scale is 0 or more, a dropped nonzero
                // digit throws instead. When scale is negative, nonzero digits are dropped
                // silently.
                if (integrals < precision) {
                    tmp[res++] = c;
                } else if (scale >= 0 && c != '0') {
                    // If we are truncating digits, they should be zeros.
                    super.connection.protocol.releaseChars(tmp);
                    throw DriverUtil.createExceptionWithThreeArgs(-22039, value,
                            String.valueOf(precision), String.valueOf(scale));
                }
                nonnull = true;
                if (fractions >= 0) { ++fractions; }
                ++integrals;
                if (c == '0') { zeros++; } else { zeros = 0; }
            } else if (c == '.') {
                if (fractions >= 0) {
                    super.connection.protocol.releaseChars(tmp);
                    throw DriverUtil.createExceptionWithArg(-22038, value); // only one decimal point
                }
                fractions = 0;
            } else {
                break;
            }
            c = tmp[pos++];
        }

        // A string without any digit, such as "", "-" or ".", throws here.
        if (!nonnull) {
            super.connection.protocol.releaseChars(tmp);
            throw DriverUtil.createExceptionWithArg(-22038, value);
        }

        if (c == 'E' || c == 'e') {
            if (integrals == 0 && !nonnull) {
                super.connection.protocol.releaseChars(tmp);
                throw DriverUtil.createExceptionWithArg(-22038, value);
            }
            c = tmp[pos++];
            boolean negexp = c == '-';
            if (negexp || c == '+') {
                c = tmp[pos++]; // start exp after sign
            }
            while (c >= '0' && c <= '9') {
                // Exponents above 1000000 are rejected as invalid input
                if ((exponent = exponent * 10 + (c - '0')) > 1000000) {
                    super.connection.protocol.releaseChars(tmp);
                    throw DriverUtil.createExceptionWithArg(-22038, value);
                }
                c = tmp[pos++];
            }
            if (negexp) { exponent = -exponent; }
        }

        // Anything left before the end marker, such as "12x" or "1 2", throws.
        if (c != 0) { // unparsed characters remain
            super.connection.protocol.releaseChars(tmp);
            throw DriverUtil.createExceptionWithArg(-22038, value);
        }

        // All-zero input such as "0.000" is stored as the zero encoding.
        if (integrals == 0) {
            writeNull(start, precision);
            super.connection.protocol.releaseChars(tmp);
            return;
        }

        if (fractions < 0) { fractions = 0; }
        // The exponent becomes the number of digits before the point. For example, "123.45" gives
        // 5 - 2 = 3 and "0.0123" gives 3 - 4 = -1.
        exponent += integrals - fractions;
        // For precision 5 and scale 2: "1234.5" fails with exponent 4 > 3. "1.234" fails with 4 -
        // 0 - 1 = 3 significant fraction digits, more than 2. "1.230" passes, because its trailing
        // zero does not count.
        if (scale >= 0
                && (scale < integrals - zeros - exponent || (exponent > precision - scale))) {
            super.connection.protocol.releaseChars(tmp);
            throw DriverUtil.createExceptionWithThreeArgs(-22039, value, String.valueOf(precision),
                    String.valueOf(scale));
        }
        if (!(exponent <= 1000
                && exponent > -999)) {
            super.connection.protocol.releaseChars(tmp);
            throw DriverUtil.createExceptionWithArg(-22038, value);
        }

        int currentpos = position + start;
        // A value takes precision / 2 + 2 bytes: two header bytes and then the digit bytes. For
        // example, precision 5 takes 4 bytes.
        int storage = precision / 2 + 2;
        int end = currentpos + storage;

        // The first significant digit goes into the header, so the byte pairs start at tmp[1].
        writeDigitHeader(currentpos, exponent, negative, tmp[0] - '0');
        currentpos += 2;
        // This '0' pairs with an odd last digit. For example, digits "12" store 1 in the header
        // and then byte 0x20.
        tmp[res] = (char)'0';
        if (negative) {
            for (int i = 1; i < res; i += 2) {
                data[currentpos++] = ((byte)~(((tmp[i] - '0') << 4) |
                                                (tmp[i + 1] - '0')));
            }
            // Padding for negatives is -1, i.e. 0xff, so it reads back as zero digits after
            // complementing.
            while (currentpos < end) { data[currentpos++] = ((byte)0xffff); }
        } else {
            for (int i = 1; i < res; i += 2) {
                data[currentpos++] = ((byte)(((tmp[i] - '0') << 4) |
                                               (tmp[i + 1] - '0')));
            }
            while (currentpos < end) { data[currentpos++] = ((byte)0); }
        }
        super.connection.protocol.releaseChars(tmp);
    }

    /**
     * Stores a long in the packed decimal layout. Zero is written as the zero encoding. Values
     * with more than precision - scale digits throw when scale is 0 or more.
     */
    final void setDecimalFromLong(NumericColumn dec, long val)
    throws SQLException {
        int start = dec.dataOffset;
        int precision = dec.getPrecision();
        int scale = dec.getScale();
        long divvy = val;
        if (divvy == 0) {
            writeNull(start, precision);
            return;
        }

        byte[] tmp = super.connection.protocol.allocateBytes(25);
        int exponent = 0;

        start += position;

        // Digits are taken from the value as a negative number, so that
        // Long.MIN_VALUE needs no special handling.
        boolean negative = divvy < 0;
        if (!negative) {
            divvy = -divvy;
        }
        // tmp[0] stays 0 so that a value with an even digit count gets a zero low nibble in its
        // last byte.
        tmp[0] = 0;
        long dig = 0;
        // The loop extracts digits from least significant upward into tmp[1], tmp[2] and so on,
        // and exponent ends as the digit count. For 12345, tmp[1..5] holds 5, 4, 3, 2, 1 and
        // exponent is 5.
        while (divvy < 0) {
            ++exponent;
            tmp[exponent] = ((byte)-(divvy % 10));
            dig = divvy / 10;
            divvy = dig;
        }

        // For example, precision 5 and scale 2 reject 1234, which has 4 integral digits where 3
        // are allowed.
        if (scale >= 0 && exponent > precision - scale) {
            throw DriverUtil.createException(-22047);
        }

        writeDigitHeader(start, exponent, negative, tmp[exponent]);
        start += 2;

        int end = start + (precision / 2);

        if (negative) {
            // Pairs are emitted from the most significant end, with the higher digit in the high
            // nibble. For 12345 the header takes 1, then 0x23 and 0x45 follow. For 1234 they are
            // 0x23 and then 0x40.
            while (exponent > 1) {
                exponent -= 2;
                data[start++] = ((byte)~(tmp[exponent] | (tmp[exponent + 1] << 4)));
            }
            while (start < end) { data[start++] = ((byte)0xffff); }
        } else {
            while (exponent > 1) {
                exponent -= 2;
                data[start++] = ((byte)(tmp[exponent] | (tmp[exponent + 1] << 4)));
            }
            while (start < end) { data[start++] = ((byte)0); }
        }

        super.connection.protocol.releaseBytes(tmp);
    }

    /**
     * Converts a stored decimal to a long by truncating any fraction, and adds a warning when
     * nonzero fraction digits are dropped. A NULL field returns 0. Up to precision digits are
     * read, and values that do not fit in a long throw. For example, 123.45 returns 123 with a
     * warning.
     */
    final long getLong2(ColumnMetaData column, final int precision)
    throws SQLException {
        if (isNull(column, column.dataOutOffset)) { return 0; }
        int start = position + column.dataOutOffset;

        long val = 0;
        if (data[start] == (byte)0x80) {
            // Zero value
            return val;
        } else {
            boolean negative = data[start] > 0;
            int complement = negative ? 0xff : 0;
            // The value is accumulated as a negative number
            long max = negative ? Long.MIN_VALUE : -Long.MAX_VALUE;
            int exponent = readExponent(start);
            boolean warn = false;

            int buflen = precision;
            int currentpos = start + 1;
            for (int i = 0; i < buflen; i++) {
                int aval = data[currentpos++] ^ complement;
                aval = aval & 0xf;
                if (exponent > 0) {
                    // Beyond this bound, multiplying by 10 would overflow. The following check
                    // keeps the subtraction from passing max, i.e. Long.MIN_VALUE for negatives or
                    // -Long.MAX_VALUE for positives.
                    if (val < -922337203685477580L) {
                        throw DriverUtil.createException(-22047);
                    }
                    long next = 10L * val;
                    exponent--;
                    if (next < max + aval) {
                        throw DriverUtil.createException(-22047);
                    }
                    val = next - aval;
                } else if (aval > 0) {
                    warn = true;
                } // Fraction digits are dropped
                if (++i >= buflen) { break; }
                aval = data[currentpos] ^ complement;
                aval = aval >> 4;
                aval = aval & 0xf;

                if (exponent > 0) {
                    if (val < -922337203685477580L) {
                        throw DriverUtil.createException(-22047);
                    }
                    long next = 10L * val;
                    exponent--;
                    if (next < max + aval) {
                        throw DriverUtil.createException(-22047);
                    }
                    val = next - aval;
                } else if (aval > 0) {
                    warn = true;
                } // Fraction digits are dropped
            }

            if (warn && column.warnings != null) {
                column.warnings.addWarning(DriverUtil.toSqlWarning(DriverUtil.createException(-22040)));
            }

            // When precision has fewer digits than the exponent, the missing integral digits are
            // zeros. For example, exponent 5 with 3 stored digits multiplies by 100.
            while (exponent > 0) {
                exponent--;
                if (val < -922337203685477580L) {
                    throw DriverUtil.createException(-22047);
                }
                val = 10L * val;
            }

            long ret = (val);

            // Accumulating as a negative number lets Long.MIN_VALUE be returned; positive results
            // are negated back.
            if (!negative) { ret = -ret; }

            return ret;
        }
    }

    /**
     * Builds the IEEE 754 bits of the double directly from the decimal digits. renderbits holds
     * the biased binary exponent, mantissa holds the binary digits, and remain / divider holds the
     * part of the fraction not yet turned into bits. Carries dropped when halving are tracked in
     * roundDown. A NULL field and zero both return 0.
     */
    final double getDouble(ColumnMetaData column, final int precision)
    throws SQLException {
        if (isNull(column, column.dataOutOffset)) { return 0; }
        int start = position + column.dataOutOffset;

        double val = 0.0;
        if (data[start] == (byte)0x80) {
            // Zero value
            return val;
        } else {
            boolean negative = data[start] > 0;
            final int complement = negative ? 0xff : 0;
            // At most 19 digits are read, the number that fits in a long mantissa.
            final int maxprec = precision > 19 ? 19 : precision;
            int exponent = readExponent(start);

            long renderbits = 1023; // biased binary exponent
            long mantissa = 0;
            long remain = 0;
            long divider = 1;
            int roundDown = 1;      // rounding accumulator
            boolean stopScan = false;
            int digits = 0;
            int currentpos = start + 1;

            // Integral digits
            for (; exponent > 0; exponent--) {
                // Integral digits go into mantissa in decimal. Once mantissa is too large for one
                // more * 10, it is halved and renderbits is raised, and digits stop being read.
                int quartet = 0;
                if (digits < maxprec && !stopScan) {
                    if ((digits & 1) == 0) {
                        quartet = (data[currentpos++] ^ complement) & 0xf;
                    } else {
                        quartet = (data[currentpos] ^ complement) >> 4 & 0xf;
                    }
                    digits++;
                }
                // Keep the mantissa small enough for one more decimal digit
                while (mantissa > 922337203685477570L) {
                    // Setting stopScan makes every later digit a zero, so precision past this
                    // point is given up.
                    stopScan = true;
                    roundDown = (int)(roundDown + (mantissa & 1L));
                    if (roundDown > 1) {
                        mantissa += 1;
                        roundDown -= 2;
                    }
                    mantissa = mantissa >> 1;
                    renderbits += 1;
                }
                // Each remaining exponent step multiplies by 10 even after scanning stops, so
                // magnitudes past the digits read are kept.
                mantissa = mantissa * 10 + quartet;
            }

            // Leading zeros of a pure fraction grow the divider
            for (; exponent < 0; exponent++) {
                // A pure fraction such as 0.00ddd multiplies divider by 10 for each exponent step
                // below 0. A divider too large to scale is halved, and renderbits is lowered to
                // match.
                while (divider > 922337203685477570L) {
                    roundDown = (int)(roundDown + (divider & 1L));
                    if (roundDown > 1) {
                        divider += 1;
                        roundDown -= 2;
                    }
                    divider = divider >> 1;
                    renderbits -= 1;
                }
                divider *= 10;
            }

            // Fraction digits by long division until 53 bits are filled
            while ((mantissa & ~0xfffffffffffffL) == 0L) {
                int quartet = 0;
                if (digits < maxprec && !stopScan) {
                    if ((digits & 1) == 0) {
                        quartet = (data[currentpos++] ^ complement) & 0xf;
                    } else {
                        quartet = (data[currentpos] ^ complement) >> 4 & 0xf;
                    }
                    digits++;
                }
                // When divider is halved, the fraction's next binary digit moves into mantissa:
                // shift left, then set the low bit if remain covers divider. This continues until
                // mantissa reaches bit 52.
                while (divider > 922337203685477570L && (mantissa & ~0xfffffffffffffL) == 0L) {
                    roundDown = (int)(roundDown + (divider & 1L));
                    if (roundDown > 1) {
                        divider += 1;
                        roundDown -= 2;
                    }
                    divider = divider >> 1;
                    mantissa = mantissa << 1;
                    renderbits -= 1;
                    if (remain >= divider) {
                        mantissa |= 1L;
                        remain -= divider;
                    }
                }
                // Once mantissa has exactly 53 bits, it is rounded up if the rest of the fraction
                // is more than half.
                if ((mantissa & ~0xfffffffffffffL) == 0x10000000000000L && remain << 1 > divider) {
                    mantissa += 1;
                }
                // The next decimal digit joins remain while divider scales with it, so remain /
                // divider keeps its value.
                remain = remain * 10 + quartet;
                divider *= 10;
            }

            // Adds floor(log2(mantissa)) to renderbits. For 5.0, mantissa is shifted left 50 times
            // to reach bit 52, renderbits falls to 973, and the 52 added here give 1025, the
            // biased exponent of 1.25 × 2^2.
            long shift = mantissa >> 1;
            while (shift > 0) {
                shift >>= 1;
                renderbits += 1;
            }
            // Narrows mantissa to 53 bits, rounding the bits that are shifted out through
            // roundDown.
            for (; (mantissa & ~0x1fffffffffffffL) != 0L; mantissa >>= 1) {
                roundDown = (int)(roundDown + (mantissa & 1L));
                if (roundDown > 1) {
                    mantissa += 1;
                    roundDown -= 2;
                }
            }
            // Moves the leading bit up to bit 52 if it sits lower; normal doubles drop that bit
            // below.
            if (mantissa != 0 && renderbits > 0) {
                for (; (mantissa & ~0xfffffffffffffL) == 0L; mantissa <<= 1) {}
            }
            if (renderbits < 0) {
                // Denormalized value
                mantissa = mantissa >> (int)(-(renderbits - 1));
                renderbits = 0;
            }

            // The sign, the 11 exponent bits and the low 52 mantissa bits are combined into one
            // long.
            final long sbc = (negative ? 1L : 0L) << 63;
            final long renderpos = (renderbits << 52) & 0x7ff0000000000000L;

            long renderval = sbc | renderpos | (mantissa & 0xfffffffffffffL);
            double ret = Double.longBitsToDouble(renderval);

            // An exponent above 2046 cannot be encoded, so the result becomes an infinity of the
            // value's sign.
            if (renderbits > 2046) {
                ret = negative ? Double.NEGATIVE_INFINITY :
                      Double.POSITIVE_INFINITY;
            }
            return ret;
        }
    }

    /**
     * Writes the zero encoding: 0x80 followed by precision / 2 + 1 zero bytes, i.e. precision / 2
     * + 2 bytes in all. For example, precision 5 writes 0x80 and three zeros. offset is relative
     * to position.
     */
    private void writeNull(int offset, int precision) {
        int x = position + offset;
        data[x++] = (byte)0x80;
        for (int i = 0; i <= precision / 2; i++) { data[x++] = 0; }
    }

    /**
     * Packs exponent + 3072 into 12 bits: the high 8 bits go into the first byte, and the low 4
     * bits go into the high nibble of the second byte, whose low nibble holds firstDigit. For
     * example, exponent 3 gives 0xC03, so the bytes are 0xC0 and 0x3d for digit d. Negative values
     * complement both bytes.
     */
    private void writeDigitHeader(int curpos, int exponent, boolean negative,
                                  int firstDigit) {
        exponent += 3072;
        if (negative) {
            data[curpos] = ((byte)~(exponent >> 4));
            data[curpos + 1] = ((byte)~((exponent << 4) | firstDigit));
        } else {
            data[curpos] = ((byte)(exponent >> 4));
            data[curpos + 1] = ((byte)((exponent << 4) | firstDigit));
        }
    }

    /**
     * Reverses writeDigitHeader. A 12-bit value below 2048 means the header was complemented, so
     * XOR with 0xfff restores it. For example, a complemented 0x3FC becomes 0xC03, i.e. 3075 -
     * 3072 = 3.
     */
    private int readExponent(int offset) {
        int exponent = ((data[offset] & 0xff) << 4);
        exponent = (exponent | ((data[offset + 1] & 0xf0) >> 4));
        if (exponent < 2048) {
            exponent ^= 0xfff;
        }
        exponent = exponent - 3072;
        return exponent;
    }

    /**
     * offset is relative to position. Each call records the result in the column's wasNull state
     * when column.warnings is set, so every getter that checks for NULL through here updates it.
     */
    final boolean isNull(ColumnMetaData column, int offset) {
        boolean res = (data[position + offset] == -1);
        if (column.warnings != null) { column.warnings.setWasNull(res); }
        return res;
    }

    /**
     * Only the byte -64 reads as true; any other byte, including the NULL marker -1, reads as
     * false. wasNull is set from the same byte.
     */
    protected final boolean getBoolean(ColumnMetaData column) {
        if (column.warnings != null) {
            column.warnings.setWasNull(data[position + column.dataOutOffset] ==
                                      -1);
        }
        if (data[position + column.dataOutOffset] == -64) { return true; }
        return false;
    }

    /**
     * Writes a single byte at the field start: -64 for true and -128 for false.
     */
    protected final void setBoolean(ColumnMetaData column, boolean value) {
        data[position + column.dataOffset] = ((byte)(value ? -64 : -128));
    }

    /**
     * Turns a stored date (type 12), time (13) or timestamp (14) into text. The stored digits are
     * prefixed with the zeros that readExponent implies and then split into fields. For example, a
     * time stored as 93015 with exponent 5 gets one leading zero, giving "093015" and then
     * "09:30:15".
     */
    public final String getDateTimeString(ColumnMetaData column, int digits, int scale,
            int type)
    throws SQLException {

        if (isNull(column, column.dataOutOffset)) { return null; }

        final int bs = position + column.dataOutOffset;

        int exp = readExponent(bs);
        int cp = bs + 1; // Start the digits
        final int targetLen;
        switch (type) {
            case 12: // DATE
                targetLen = 8;
                break;
            case 13: // TIME
                targetLen = 6;
                break;
            case 14: // TIMESTAMP
                targetLen = 14;
                break;
            default:
                throw DriverUtil.createException(-22046);
        }

        String ret = "";
        int count;
        // On servers whose getServerVersion() is below 0x28, a negative exponent adds one fewer
        // zero, and one more stored digit is read.
        if (connection.getServerVersion()
           < 0x28 && exp < 0) {
            ret += DriverUtil.repeatChar('0', (targetLen - exp) - 1);
            count = digits - ((targetLen - exp) - 1);
        } else {
            ret += DriverUtil.repeatChar('0', (targetLen - exp));
            count = digits - (targetLen - exp);
        }

        // Digit i comes from byte cp + i / 2: odd i takes the low nibble and even i takes the high
        // nibble. Appending a byte adds its decimal form, one digit here.
        for (int i = 1; i <= count; i++) {
            final byte val = data[cp + (i / 2)];
            if (i % 2 == 0) {
                ret += (byte)((val >> 4) & 0xf);
            } else {
                ret = ret + (byte)(val & 0xf);
            }
        }

        String ms;
        switch (type) {
            case 12:
                ms = ret.substring(0, 4) + "-" +
                     ret.substring(4, 6) + "-" +
                     ret.substring(6, 8);

                break;
            case 13:
                ms = ret.substring(0, 2) + ":" +
                     ret.substring(2, 4) + ":" +
                     ret.substring(4, 6);

                // The fraction is the next scale digits of ret, so digits must cover them.
                if (scale > 0) {
                    ms += "." + ret.substring(6, scale + 6);
                }

                break;
            case 14:
                ms = ret.substring(0, 4) + "-" +
                     ret.substring(4, 6) + "-" +
                     ret.substring(6, 8) + " " +
                     ret.substring(8, 10) + ":" +
                     ret.substring(10, 12) + ":" +
                     ret.substring(12, 14);

                if (scale > 0) {
                    ms += "." + ret.substring(14, scale + 14);
                }

                break;
            default:
                throw DriverUtil.createException(-22046);
        }

        return ms;
    }

    /**
     * Parses a trimmed date, time or timestamp string, checks its fields, and stores the
     * concatenated digits as an unsigned packed decimal. A null value stores NULL. Wrong field
     * widths or non-numeric fields throw a type error. Out-of-range values and too many digits
     * throw.
     */
    final void setDateTimeFromString(ColumnMetaData column, int digits, int scale, int type,
                                     String value)
    throws SQLException {
        if (value == null) { setNull(column); }
        else {

            value = value.trim();
            String[] parts = splitDateTimeParts(type, scale, value);

            long[] vals = super.connection.protocol.allocateLongs(10);

            // Indexed by month number 1 to 12; index 0 is never used, because the month is checked
            // first.
            byte[] syncTable = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30,
                                31};
            switch (type) {
                case 12: // DATE
                    if (parts[0].length() != 4 || parts[1].length() != 2 ||
                        parts[2].length() != 2) {
                        throw DriverUtil.createTypeException(value, type);
                    }

                    try {
                        vals[0] = Long.parseLong(parts[0]);
                        vals[1] = Long.parseLong(parts[1]);
                        vals[2] = Long.parseLong(parts[2]);
                    } catch (NumberFormatException nfe) {
                        throw DriverUtil.createTypeException(value, type);
                    }

                    if (vals[0] > 9999 || vals[0] < 1 ||
                        vals[1] > 12 || vals[1] < 1) {
                        throw DriverUtil.createException(-22045);
                    }
                    // 29 February passes the day check only in leap years.
                    final boolean leapCond =
                        (vals[1] == 2 && vals[2] == 29 && isLeapYear((int)
                            vals[0]));
                    if (!((vals[2] >= 1 &&
                             vals[2] <= syncTable[(int)vals[1]]) ||
                            leapCond)) {
                        throw DriverUtil.createException(-22045);
                    }

                    value = parts[0] + parts[1] + parts[2];
                    break;

                case 13: // TIME
                    if (parts[0].length() != 2 || parts[1].length() != 2 ||
                        parts[2].length() != 2) {
                        throw DriverUtil.createTypeException(value, type);
                    }

                    try {
                        vals[0] = Long.parseLong(parts[0]);
                        vals[1] = Long.parseLong(parts[1]);
                        vals[2] = Long.parseLong(parts[2]);
                        if (parts[3].length() > 0) {
                            vals[3] = Long.parseLong(parts[3]);
                        }
                    } catch (NumberFormatException nfe) {
                        throw DriverUtil.createTypeException(value, type);
                    }

                    if (vals[0] > 23 || vals[0] < 0 ||
                        vals[1] > 59 || vals[1] < 0 ||
                        vals[2] > 59 || vals[2] < 0 ||
                        vals[3] > 999999999 || vals[3] < 0) {
                        throw DriverUtil.createException(-22045);
                    }

                    // A fraction with more digits than scale is accepted only if its value is 0,
                    // and is then cut to scale zeros.
                    if (parts[3].length() > scale) {
                        if (vals[3] != 0) {
                            throw DriverUtil.createException(-22061);
                        }
                        parts[3] = DriverUtil.repeatChar('0', scale);
                    }

                    value = parts[0] + parts[1] + parts[2] + parts[3];

                    break;

                case 14: // TIMESTAMP
                    if (parts[0].length() != 4 || parts[1].length() != 2 ||
                        parts[2].length() != 2 || parts[3].length() != 2 ||
                        parts[4].length() != 2 || parts[5].length() != 2) {
                        throw DriverUtil.createTypeException(value, type);
                    }

                    try {
                        vals[0] = Long.parseLong(parts[0]);
                        vals[1] = Long.parseLong(parts[1]);
                        vals[2] = Long.parseLong(parts[2]);
                        vals[3] = Long.parseLong(parts[3]);
                        vals[4] = Long.parseLong(parts[4]);
                        vals[5] = Long.parseLong(parts[5]);
                        if (parts[6].length() > 0) {
                            vals[6] = Long.parseLong(parts[6]);
                        }
                    } catch (NumberFormatException nfe) {
                        throw DriverUtil.createTypeException(value, type);
                    }

                    if (vals[0] > 9999 || vals[0] < 1 ||
                        vals[1] > 12 || vals[1] < 1) {
                        throw DriverUtil.createException(-22045);
                    }
                    final boolean leapcond =
                        (vals[1] == 2 && vals[2] == 29 && isLeapYear((int)
                            vals[0]));
                    if (!((vals[2] >= 1 &&
                             vals[2] <= syncTable[(int)vals[1]]) ||
                            leapcond)) {
                        throw DriverUtil.createException(-22045);
                    }
                    if (vals[3] > 23 || vals[3] < 0 ||
                        vals[4] > 59 || vals[4] < 0 ||
                        vals[5] > 59 || vals[5] < 0 ||
                        vals[6] > 999999999 || vals[6] < 0) {
                        throw DriverUtil.createException(-22045);
                    }

                    if (parts[6].length() > scale) {
                        if (vals[6] != 0) {
                            throw DriverUtil.createException(-22061);
                        }
                        parts[6] = DriverUtil.repeatChar('0', scale);
                    }

                    value = parts[0] + parts[1] + parts[2] + parts[3] +
                         parts[4] + parts[5] + parts[6];
                    break;
                default:
                    throw DriverUtil.createException(-22046);
            }

            byte[] chars = DriverUtil.toAsciiBytes(value);
            int len = chars.length;

            // digits bounds the total digit count, fraction digits included.
            if (len > digits) { throw DriverUtil.createException(-22046); }
            // Skip leading zeroes
            int st = 0;
            for (st = 0; st < len; st++) { if (chars[st] != 0x30) { break; } }
            int x;
            // A value made only of zeros is stored as the zero encoding.
            if (st == len) {
                writeNull(column.dataOffset, digits);
            } else {
                // Normal number
                x = position + column.dataOffset;
                // The exponent is the count of integral digits left after the leading zeros. For
                // "093015" with scale 0, st is 1 and the exponent is 5, with first digit 9 in the
                // header followed by bytes 0x30 and 0x15.
                writeDigitHeader(x, len - scale - st, false, chars[st] - '0');

                x += 2;
                int end = x + (digits / 2);

                // A single remaining digit is written to the high nibble
                while (st + 2 < len) {
                    data[x++] = ((byte)((chars[st + 1] - '0') << 4 |
                                          (chars[st + 2] - '0')));
                    st += 2;
                }
                if (st + 1 < len) {
                    data[x++] = ((byte)((chars[st + 1] - '0') << 4));
                }

                // Write zeroes to spare digits
                while (x < end) { data[x++] = ((byte)0); }
            }
            super.connection.protocol.releaseLongs(vals);
        }
    }

    /**
     * Gregorian rule: years divisible by 4 are leap years, except centuries not divisible by 400.
     */
    private static boolean isLeapYear(int year) {
        if (((year % 4 == 0) && (year % 100 != 0)) ||
            (year % 400 == 0)) { return true; } else {
            return false;
        }
    }

    /**
     * Turns a stored interval into text for the interval types 15 to 27. The integral part ints is
     * a count of months for types 15, 16 and 21, and of seconds for the rest. The fraction is
     * formatted separately, and a '-' is prefixed for negative values.
     */
    public final String getIntervalString(ColumnMetaData column, int scale, int type)
    throws SQLException {
        if (isNull(column, column.dataOutOffset)) { return null; }

        final int bs = position + column.dataOutOffset;

        int exp = readExponent(bs);
        // Negative intervals store a complemented header whose first byte reads as positive. mask
        // then undoes the complement for each digit.
        int mask = (data[bs] > 0) ? 0xff : 0;
        int cp; // Start the digits
        long ints = 0;
        String fracs = "";

        long tmpval;
        int i = 1;
        if (data[bs] == (byte)0x80) { // Way of signalling zero
            ints = 0;
            fracs = DriverUtil.repeatChar('0', scale);
        } else {
            // The first exp digits form the integral count in decimal. Digit i uses the same
            // nibble order as getDateTimeString.
            for (; i <= exp; i++) {
                cp = bs + 1 + (i / 2);
                byte sym = data[cp];
                sym = (byte)(sym ^ mask);
                tmpval = ints * 10;
                if (i % 2 == 0) {
                    ints = tmpval + (byte)((sym >> 4) & 0xf);
                } else {
                    ints = tmpval + (byte)(sym & 0xf);
                }
            }

            // With a negative exp, -exp zeros lead the fraction and exp + scale stored digits
            // follow, so fracs has scale characters either way.
            if (exp < 0) {
                fracs += DriverUtil.repeatChar('0', -exp);
            }
            for (; i <= exp + scale; i++) {
                cp = bs + 1 + (i / 2);
                byte sym = data[cp];
                sym = (byte)(sym ^ mask);
                if (i % 2 == 0) {
                    fracs += (byte)((sym >> 4) & 0xf);
                } else {
                    fracs += (byte)(sym & 0xf);
                }
            }
        }

        String ms = "";
        switch (type) {
            case 15: // YEAR
                ms += (ints / 12);
                break;
            case 16: // MONTH
                ms += ints;
                break;
            case 17: // DAY
                ms += (ints / (86400));
                break;
            case 18: // HOUR
                ms += (ints / (3600));
                break;
            case 19: // MINUTE
                ms += (ints / 60);
                break;
            case 20: // SECOND
                ms += ints;
                if (scale > 0) { ms += "." + fracs; }
                break;
            case 21: // YEAR TO MONTH
                ms += (ints / 12) + "-";
                ms += DriverUtil.zeroPad(ints % 12, 2);
                break;
            case 22: // DAY TO HOUR
                long nd = ints / 86400;
                long nh = (ints - (86400 * nd)) / 3600;
                ms += nd + " ";
                ms += DriverUtil.zeroPad(nh, 2);
                break;
            case 23: // DAY TO MINUTE
                nd = ints / 86400;
                nh = (ints - (86400 * nd)) / 3600;
                long nm = (ints - (86400 * nd) - (3600 * nh)) / 60;
                ms += nd + " ";
                ms += DriverUtil.zeroPad(nh, 2);
                ms += ":" + DriverUtil.zeroPad(nm, 2);
                break;
            case 24: // DAY TO SECOND
                // Example: 93784 seconds gives 1 day, 2 hours, 3 minutes and 4 seconds, printed as
                // "1 02:03:04".
                nd = ints / 86400;
                nh = (ints - (86400 * nd)) / 3600;
                nm = (ints - (86400 * nd) - (3600 * nh)) / 60;
                long ns = (ints - 86400 * nd - 3600 * nh - 60 * nm);
                ms += nd + " ";
                ms += DriverUtil.zeroPad(nh, 2);
                ms += ":" + DriverUtil.zeroPad(nm, 2);
                ms += ":" + DriverUtil.zeroPad(ns, 2);
                if (scale > 0) { ms += "." + fracs; }
                break;
            case 25: // HOUR TO MINUTE
                nh = ints / 3600;
                nm = (ints - (3600 * nh)) / 60;
                ms += nh;
                ms += ":" + DriverUtil.zeroPad(nm, 2);
                break;
            case 26: // HOUR TO SECOND
                nh = ints / 3600;
                nm = (ints - (3600 * nh)) / 60;
                ns = (ints - 3600 * nh - 60 * nm);
                ms += nh;
                ms += ":" + DriverUtil.zeroPad(nm, 2);
                ms += ":" + DriverUtil.zeroPad(ns, 2);
                if (scale > 0) { ms += "." + fracs; }
                break;
            case 27: // MINUTE TO SECOND
                nm = ints / 60;
                ns = (ints - (60 * nm));
                ms += nm;
                ms += ":" + DriverUtil.zeroPad(ns, 2);
                if (scale > 0) { ms += "." + fracs; }
                break;
            default:
                throw DriverUtil.createException(-22046);
        }

        // mask is 255 only for values stored as negative.
        if (mask == 255) { ms = "-" + ms; }

        return ms;
    }

    /**
     * Parses an interval string into one count, months for year/month types and seconds for
     * day/time types. The count and the fraction digits are then stored as packed decimal. A null
     * value stores NULL. An empty string, unparsable fields, fields out of range, or more than
     * digits digits throw.
     */
    final void setIntervalFromString(ColumnMetaData column, int digits, int scale, int type,
                                     String value)
    throws SQLException {

        if (value == null) { setNull(column); }
        else {

            byte[] ivlens = {0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};

            boolean minus = false;
            value = value.trim();
            if (value.length() == 0) { throw DriverUtil.createTypeException(value, type); }

            // Only a leading '-' is accepted as a sign; it is removed before splitting.
            if (value.charAt(0) == '-') {
                minus = true;
                value = value.substring(1);
            }

            String[] parts = splitDateTimeParts(type, scale, value);

            long[] vals = super.connection.protocol.allocateLongs(4);
            long secs = 0;
            String fracs = "";
            // headlen is the number of digits allowed in the leading field: digits minus scale
            // minus the ivlens entry for the type. checkIntervalRange uses it as the bound.
            int headlen = digits - scale - ivlens[type - 11];

            try {
                vals[0] = Long.parseLong(parts[0]);

                // For example, DAY TO HOUR "1 02" gives 86400 + 7200 = 93600 seconds.
                switch (type) {
                    case 21: // YEAR TO MONTH
                        vals[1] = Long.parseLong(parts[1]);
                        checkIntervalRange(type, headlen, vals);
                        secs = ((vals[0] * 12) +
                                vals[1]);
                        break;

                    case 22: // DAY TO HOUR
                        vals[1] = Long.parseLong(parts[1]);
                        checkIntervalRange(type, headlen, vals);
                        secs = ((vals[0] * 86400) +
                                (vals[1] * 3600));
                        break;

                    case 23: // DAY TO MINUTE
                        vals[1] = Long.parseLong(parts[1]);
                        vals[2] = Long.parseLong(parts[2]);
                        checkIntervalRange(type, headlen, vals);
                        secs = ((vals[0] * 86400) +
                                (vals[1] * 3600) +
                                (vals[2] * 60));
                        break;

                    case 24: // DAY TO SECOND
                        vals[1] = Long.parseLong(parts[1]);
                        vals[2] = Long.parseLong(parts[2]);
                        vals[3] = Long.parseLong(parts[3]);
                        fracs = parts[4];
                        checkIntervalRange(type, headlen, vals);
                        secs = ((vals[0] * 86400) +
                                (vals[1] * 3600) +
                                (vals[2] * 60) +
                                (vals[3]));
                        break;

                    case 25: // HOUR TO MINUTE
                        vals[1] = Long.parseLong(parts[1]);
                        checkIntervalRange(type, headlen, vals);
                        secs = ((vals[0] * 3600) +
                                (vals[1] * 60));
                        break;

                    case 26: // HOUR TO SECOND
                        vals[1] = Long.parseLong(parts[1]);
                        vals[2] = Long.parseLong(parts[2]);
                        fracs = parts[3];
                        checkIntervalRange(type, headlen, vals);
                        secs = ((vals[0] * 3600) +
                                (vals[1] * 60) +
                                (vals[2]));
                        break;

                    case 27: // MINUTE TO SECOND
                        vals[1] = Long.parseLong(parts[1]);
                        fracs = parts[2];
                        checkIntervalRange(type, headlen, vals);
                        secs = ((vals[0] * 60) +
                                (vals[1]));
                        break;

                    case 17: // DAY
                        checkIntervalRange(type, headlen, vals);
                        secs = (vals[0] * 86400);
                        break;

                    case 18: // HOUR
                        checkIntervalRange(type, headlen, vals);
                        secs = (vals[0] * 3600);
                        break;

                    case 19: // MINUTE
                        checkIntervalRange(type, headlen, vals);
                        secs = (vals[0] * 60);
                        break;

                    case 20: // SECOND
                        fracs = parts[1];
                        checkIntervalRange(type, headlen, vals);
                        secs = (vals[0]);
                        break;

                    case 15: // YEAR
                        checkIntervalRange(type, headlen, vals);
                        secs = (vals[0] * 12);
                        break;

                    case 16: // MONTH
                        checkIntervalRange(type, headlen, vals);
                        secs = (vals[0]);
                        break;

                    default:
                        throw DriverUtil.createException(-22006);
                }
            } catch (NumberFormatException nfe) {
                throw DriverUtil.createTypeException(value, type);
            }

            super.connection.protocol.releaseLongs(vals);

            // Digits are collected least significant first
            byte[] digs = super.connection.protocol.allocateBytes(25);
            int i = 0;
            int zeros = 0;
            digs[0] = 0;
            // Fraction digits go in first, from the last to the first, so digs[1] is the least
            // significant. zeros ends as the number of leading zeros of the fraction. For example,
            // "005" yields 5, 0, 0 and zeros 2.
            if (scale > 0) {
                byte[] fp = DriverUtil.toAsciiBytes(fracs);
                for (int j = scale; j > 0; j--) {
                    ++i;
                    digs[i] = ((byte)(fp[j - 1] - '0'));
                    if (fp[j - 1] == 0x30) { ++zeros; } else { zeros = 0; }

                }
            }

            // The count's digits follow the fraction's. A nonzero count resets zeros, so fraction
            // zeros are dropped only when the count is 0.
            if (secs > 0) {
                zeros = 0;
                while (secs > 0) {
                   ++i;
                   digs[i] = ((byte)(secs % 10));
                   secs = secs / 10;
                }
            }

            // i is the number of digits collected and must fit in digits.
            if (i > digits) { throw DriverUtil.createException(-22046); }

            // Skip trailing zeroes of the fraction
                final int len = i - zeros;
                int x;
            // For example, "0.005" with scale 3 gives len 1 and exponent 1 - 3 = -2, with 5 as the
            // only digit. A zero count with an all-zero fraction stores the zero encoding.
            if (len == 0) {
                writeNull(column.dataOffset, digits);
            } else {
                // Normal number
                x = position + column.dataOffset;
                // digs[len] is the most significant digit kept and goes into the header.
                writeDigitHeader(x, len - scale, minus, digs[len]);

                x += 2;
                int end = x + (digits / 2);

                // Pairs are taken downward from len as in setDecimalFromLong. digs[0] is 0, so an
                // even count ends with a zero low nibble.
                int i2 = len;

                if (!minus) {
                    while (i2 > 1) {
                        i2 -= 2;
                        data[x++] = ((byte)(digs[i2] | (digs[i2 + 1] << 4)));
                    }
                    while (x < end) { data[x++] = ((byte)0); }
                } else {
                    while (i2 > 1) {
                        i2 -= 2;
                        data[x++] = ((byte)~
                                           (digs[i2] | (digs[i2 + 1] << 4)));
                    }
                    while (x < end) { data[x++] = ((byte)0xffff); }
                }

            }

            super.connection.protocol.releaseBytes(digs);
        }
    }

    /**
     * Splits value at the separators '-', ':', '.' and ' '. Each separator must be the one
     * expected at that position for type dtc; dtc - 12 indexes delims. The result has 13 slots,
     * and slots past the last field stay null. The input must use every expected separator and be
     * fully consumed, or a type error is thrown.
     */
    private static String[] splitDateTimeParts(int dtc, int prec, String value)
    throws SQLException {
        String[] parts = new String[13];
        char[] bytes = new char[value.length()];
        char current;
        char next;
        int pi;
        int len;
        int bi = 0;
        value.getChars(0, value.length(), bytes, 0);

        // Row i describes type 12 + i, so types 12 to 27 are covered. Any other dtc leaves the
        // loop unrun and fails the final check unless value is empty.
        char[][] delims = { new char[] { '-', '-' },                // DATE
                            new char[] { ':', ':', '.' },           // TIME
                            new char[] { '-', '-', ' ', ':', ':', '.' }, // TIMESTAMP
                            new char[0],                            // INTERVAL YEAR
                            new char[0],                            // INTERVAL MONTH
                            new char[0],                            // INTERVAL DAY
                            new char[0],                            // INTERVAL HOUR
                            new char[0],                            // INTERVAL MINUTE
                            new char[] { '.' },                     // INTERVAL SECOND
                            new char[] { '-' },                     // INTERVAL YEAR TO MONTH
                            new char[] { ' ' },                     // INTERVAL DAY TO HOUR
                            new char[] { ' ', ':' },                // INTERVAL DAY TO MINUTE
                            new char[] { ' ', ':', ':', '.' },      // INTERVAL DAY TO SECOND
                            new char[] { ':' },                     // INTERVAL HOUR TO MINUTE
                            new char[] { ':', ':', '.' },           // INTERVAL HOUR TO SECOND
                            new char[] { ':', '.' },                // INTERVAL MINUTE TO SECOND
        };

        pi = 0;
        next = (char)1;
        if (dtc - 12 >= 0 && dtc - 12 < delims.length) {
            while (bi < bytes.length && next != (char)0) {
                boolean k = false;
                current = (delims[dtc - 12].length > pi)
                          ? delims[dtc - 12][pi]
                          : (char)0;
                // len is the length of the next field, measured up to the next separator of any
                // kind or the end of the input.
                for (len = 0; bi + len < bytes.length &&
                              bytes[bi + len] != '-' && bytes[bi + len] != ':' &&
                              bytes[bi + len] != '.' && bytes[bi + len] != ' ';
                                len++) {}
                // When the input ends where a '.' fraction would follow, the fraction slot is
                // filled with prec zeros and k skips past it. For example, TIME "10:20:30" with
                // prec 3 gives parts "10", "20", "30", "000".
                if (current == '.' && bi + len >= bytes.length) {
                    parts[pi + 1] = DriverUtil.repeatChar('0', prec);
                    k = true;
                    current = (char)0;
                }
                // A separator other than the expected one, or any separator after the last
                // expected one, throws.
                if (bi + len < bytes.length && bytes[bi + len] != current) {
                    throw DriverUtil.createTypeException(value, dtc);
                }
                parts[pi] = String.valueOf(bytes, bi, len);
                // A field that follows '.' is right-padded with zeros to prec digits, so
                // "10:20:30.5" with prec 3 yields "500".
                if (next == '.') {
                    parts[pi] += DriverUtil.repeatChar('0', prec -
                                                              parts[pi].length());
                }
                next = current;
                ++pi;
                if (k) {
                    ++pi;
                }
                bi += len + 1;
            }
        }

        // Either unread input or a missing expected separator, e.g. DATE "2020-01", ends here with
        // a type error.
        if (bi < bytes.length || next != (char)0) {
            throw DriverUtil.createTypeException(value, dtc);
        }

        return parts;
    }

    /**
     * head must be 1 to 12. The leading field may have at most head digits; for example, head 2
     * allows up to 99. The later fields are checked against clock and calendar limits: 11 months,
     * 23 hours, 59 minutes or 59 seconds. Only upper limits are checked.
     */
    private static void checkIntervalRange(int iq, int head, long[] vals)
    throws SQLException {
        long[] bounds = { 9, 99,
                          999, 9999,
                          99999, 999999,
                          9999999, 99999999,
                          999999999, 9999999999l,
                          99999999999l, 999999999999l };
        // For types 15 to 20, only this leading-field check applies.
        if (vals[0] > bounds[head - 1]) {
            throw DriverUtil.createException(-22049);
        }
        switch (iq) {
            case 21: // YEAR TO MONTH
                if (vals[1] > 11) {
                    throw DriverUtil.createException(-22049);
                }
                break;
            case 22: // DAY TO HOUR
                if (vals[1] > 23) {
                    throw DriverUtil.createException(-22049);
                }
                break;
            case 23: // DAY TO MINUTE
                if (!(vals[1] <= 23 && vals[2] <= 59)) {
                    throw DriverUtil.createException(-22049);
                }
                break;
            case 24: // DAY TO SECOND
                if (!(vals[1] <= 23 && vals[2] <= 59 && vals[3] <= 59)) {
                    throw DriverUtil.createException(-22049);
                }
                break;
            case 25: // HOUR TO MINUTE
                if (vals[1] > 59) {
                    throw DriverUtil.createException(-22049);
                }
                break;
            case 26: // HOUR TO SECOND
                if (!(vals[1] <= 59 && vals[2] <= 59)) {
                    throw DriverUtil.createException(-22049);
                }
                break;
            case 27: // MINUTE TO SECOND
                if (vals[1] > 59) {
                    throw DriverUtil.createException(-22049);
                }
                break;
        }
    }

    /**
     * Returns two hex characters per byte for the length bytes after the indicator, or null for a
     * NULL field.
     */
    final String getHexString(ColumnMetaData column, int length) {
        if (isNull(column, column.dataOutOffset)) { return null; }
        int i = position + column.dataOutOffset + 1;
        int n = i + length;
        final StringBuilder sb = new StringBuilder(n << 1);
        while (i < n) {
            sb.append(DriverUtil.highHexDigit(data[i]));
            sb.append(DriverUtil.lowHexDigit(data[i++]));
        }
        return sb.toString();
    }

    /**
     * Copies value after a 0 indicator and zero-pads to maxLength bytes. A null value stores NULL.
     * Arrays longer than maxLength throw DataTruncation before anything is written.
     */
    final void setBytes(ColumnMetaData column, int maxLength, byte[] value)
    throws SQLException {
        if (value == null) { setNull(column); return; }

        if (value.length > maxLength) {
            // value was too large for the parameter
            throw new DataTruncation(column.columnIndex, true, false, value.length, maxLength);
        }

        int start = position + column.dataOffset;
        data[start++] = 0; // not null
        int len = value.length;
        System.arraycopy(value, 0, data, start, len);
        start += len;

        for (int i = len; i < maxLength; i++) { // Zero padding
            data[start++] = 0;
        }
    }

    /**
     * Decodes hex text, upper or lower case, into bytes and stores them like setBytes. The field
     * is zero-padded to maxLength. A non-hex character throws a type error for type 34. For
     * example, "0aF" stores the single byte 0x0A, because the odd last character is dropped.
     */
    final void setHexString(ColumnMetaData column, int maxLength, String value)
    throws SQLException {
        if (value == null) { setNull(column); return; }

        byte[] val = DriverUtil.toAsciiBytes(value);
        int len = val.length / 2;
        byte[] tmp = connection.protocol.allocateBytes(len);
        int i = 0;
        int j = 0;

        // A trailing odd character is ignored
        int limit = val.length % 2 == 0 ? val.length
                                        : val.length - 1;

        // Each pair of characters becomes one byte, the first one giving the high nibble.
        for (i = 0, j = 0; i < limit; i += 2) {
            final byte hi = val[i];
            final byte lo = val[i + 1];
            final byte c, d;

            if (hi >= 0x30 && hi <= 0x39) { // Number
                c = (byte) (hi - 0x30);
            } else if (hi >= 0x41 && hi <= 0x46) { // A-F
                c = (byte) (10 + (hi - 0x41));
            } else if (hi >= 0x61 && hi <= 0x66) { // a-f
                c = (byte) (10 + (hi - 0x61));
            } else {
                connection.protocol.releaseBytes(tmp);
                throw DriverUtil.createTypeException(value, 34);
            }

            if (lo >= 0x30 && lo <= 0x39) { // Number
                d = (byte)(lo - 0x30);
            } else if (lo >= 0x41 && lo <= 0x46) { // A-F
                d = (byte)(10 + (lo - 0x41));
            } else if (lo >= 0x61 && lo <= 0x66) { // a-f
                d = (byte)(10 + (lo - 0x61));
            } else {
                connection.protocol.releaseBytes(tmp);
                throw DriverUtil.createTypeException(value, 34);
            }

            tmp[j] = c;
            tmp[j] <<= 4;
            tmp[j] += d;
            j += 1;
        }

        // The check compares character counts and runs after decoding, so an invalid character is
        // reported before an oversize value.
        if (val.length > (maxLength << 1)) {
            connection.protocol.releaseBytes(tmp);
            // value was too large for the parameter
            throw new DataTruncation(column.columnIndex, true, false, len, maxLength);
        }

        int start = position + column.dataOffset;
        data[start++] = 0; // not null
        System.arraycopy(tmp, 0, data, start, len);
        start += len;

        for (i = len; i < maxLength; i++) { // Zeros
            data[start++] = 0;
        }

        connection.protocol.releaseBytes(tmp);
    }

    /**
     * Finds the first item of type 0xC9 and joins the two words after it with DriverUtil.joinInts.
     * If there is no such item, 0 is returned.
     */
    protected final long getRowsAffectedLong() {
        int firstTag = findMarker(0xC9, 0);
        if (firstTag == 0) { return 0L; }
        int h = getInt(firstTag + 1);
        int l = getInt(firstTag + 2);
        return DriverUtil.joinInts(h, l);
    }

    /**
     * With tagged replies, the count is the word after the first item of type 101, or -2 if there
     * is none. Otherwise it is read at word 4.
     */
    protected final int getUpdateCount() {
        int itemPos; // the row affected item
        if (connection.hasTaggedReplies()) {
            itemPos = findMarker(101, 0); // find row affected item
            if (itemPos == 0) { return -2; } // Statement.SUCCESS_NO_INFO
            itemPos += 1; // now pointing at data
        } else {
            itemPos = 2 << 1;  // point to update count
        }
        return getInt(itemPos);
    }

    /**
     * Returns noOfRes counts; for 0 or fewer, no counts are read.
     */
    protected final int[] getUpdateCounts(int noOfRes) throws SQLException {
        int[] updateCounts = new int[noOfRes];
        int prev;
        int wlength;
        int i;
        if (noOfRes > 0) {
            if (connection.hasTaggedReplies()) {
                prev = 0;
                for (i = 0; i < noOfRes; i++) {
                    // Each search starts after the previous hit. A miss stores -2 and leaves prev
                    // unchanged, so the next entry repeats the same search.
                    int found = findMarker(101, prev); // find row affected items
                    if (found == 0) {
                        updateCounts[i] = -2; // Statement.SUCCESS_NO_INFO
                    } else {
                        prev = found;
                        updateCounts[i] = getInt(prev + 1);
                    }
                }
            } else {
                // Without tags, the words after the first three are split evenly among the
                // results. For example, getInt(2) of 13 and 5 results give 10 words and 2 per
                // result, read at words 4, 6, 8, 10 and 12. An uneven split throws.
                int words = getInt(2) - 3;
                wlength = words / noOfRes;
                if (wlength * noOfRes != words) {
                    throw DriverUtil.createExceptionWithArg(-22046, "row count array");
                }
                prev = 2 << 1;
                for (i = 0; i < noOfRes; i++) {
                    updateCounts[i] = getInt(prev);
                    prev += wlength;
                }
            }
        }
        return updateCounts;
    }

    /**
     * Clears cursor so readDescriptor searches from the first reply item instead of after the
     * previous descriptor.
     */
    protected final ParameterInfo readDescriptorFromStart()
    throws SQLException {
        cursor = null;
        return readDescriptor();
    }

    /**
     * Returns the next parameter descriptor in the reply, or null without tagged replies or when
     * no further item of type 1001 exists. The name comes from the 1001 item. Each following item
     * of type 1002 in a row adds one value, decoded through a temporary column.
     */
    protected final ParameterInfo readDescriptor() throws SQLException {
        int max;
        int k;
        int len;
        int aval;

        ParameterInfo ret = null;

        if (!connection.hasTaggedReplies()) { return null; }

        if (cursor == null) {
            // Since subtraction binds tighter than the shift, end is (getInt(1) - getInt(2)) << 2.
            cursor = new IntPair(this, 0, getInt(1) - getInt(2) << 2);
        }
        // seekMarker moves cursor itself, because advance changes the IntPair it receives. Later
        // calls therefore continue from this descriptor.
        boolean ok = seekMarker(cursor, 1001);
        if (ok) {
            ret = new ParameterInfo(this);

            final IntPair items = advance(new IntPair(this, cursor));
            int itemtype = 1002;
            max = getInt(2);
            k = items.start;

            // Count the consecutive value items first
            if (k < 4) { k = 4; }
            // bn counts the 1002 items directly after the 1001 item, stepping the same way advance
            // does; the first item of another type ends the count.
            int bn = 0;
            while (k < max) {
                aval = getInt(k);
                if (aval < 0) { aval = -aval; }
                if (itemtype != (aval & 0xffffff)) { break; }
                ++bn;
                int x;
                // Same stepping as advance()
                if (k < 4) { x = 4; } else {
                    int v;
                    if ((v = getInt(k)) < 0) {
                        x = k + (2 + tagLength(-v));
                    } else if ((v & (255 << 24)) == 0) {
                        x = k + (2 + (getInt(k + 1) / 4));
                    } else {
                        x = k + (1 + tagLength(v));
                    }
                }
                k = x;
            }

            ret.values = new String[bn];
            len = getInt(cursor.start + 1);
            ColumnMetaData meta;

            // The name is decoded as len UTF-8 bytes at position + cursor.end after
            // seekToRow(getInt(2) + 1), so it depends on that call running first.
            seekToRow(getInt(2) + 1);
            ret.name = DriverUtil.decodeUtf8(data,
                    position + cursor.end, len);

            // Each value item moves cursor one item on, and its length comes from the top byte of
            // its negated tag.
            for (int i = 0; i < bn; i++) {
                advance(cursor);
                len = tagLength(-getInt(cursor.start));
                meta = ResultSetMetaData.createColumn(this, getInt(2) + 1,
                        cursor.start + 2 - 1, len,
                        cursor.end,
                        cursor.end, 1, null);
                ret.values[i] = meta.getString(this);
            }
            return ret;
        }

        return ret;
    }

    /**
     * Returns the index of the first item of type id after from, or 0 if none. A hit is always at
     * index 4 or higher, so 0 cannot be confused with a hit.
     */
    private int findMarker(int id, int from) {
        IntPair pair = new IntPair(this, from);
        boolean ok = seekMarker(pair, id);
        if (!ok) {
            return 0;
        }
        return pair.start;
    }

    /**
     * Compares the low 24 bits of each tag, with the sign removed, against itemtype up to index
     * getInt(2). The item where the search starts never matches, so repeated calls move forward.
     * The caller's pair is moved along as a side effect.
     */
    private boolean seekMarker(IntPair pair, int itemtype) {
        final int k = pair.start;
        int x = getInt(2);

        if (pair.start < 4) {
            pair = advance(pair);
        }
        while (pair.start < x) {
            int tag = getInt(pair.start);
            if (tag < 0) { tag = -tag; }

            if (itemtype == (tag & 0xffffff) && pair.start != k) {
               return true;
            }
            pair = advance(pair);
        }
        return false;
    }

    /**
     * The top 8 bits, read unsigned, give the item's length in words.
     */
    private static int tagLength(int item) {
        return item >>> 24;
    }

    /**
     * Steps to the next item. Indexes below 4 jump to 4. A negative tag skips 2 words plus the
     * length in the top byte of -tag. A positive tag with a zero top byte skips 2 words plus the
     * following word divided by 4. Any other positive tag skips 1 word plus its top-byte length.
     * For example, a tag 0x03000065 at index 10 moves to 14.
     */
    private IntPair advance(IntPair advancer) {
        int tag;
        if (advancer.start < 4) {
            advancer.start = 4;
        } else if ((tag = getInt(advancer.start)) < 0) {
               int len_of_tag = -tag >>> 24;
               advancer.start = advancer.start + 2 + len_of_tag;
        } else {
            if ((tag & (255 << 24)) == 0) {
                int rowlen_in_blocks = getInt(advancer.start + 1);
                advancer.start = advancer.start + 2 +
                                 (rowlen_in_blocks / 4);
            } else {
                int len_of_tag = tag >>> 24;
                advancer.start = advancer.start + 1 + len_of_tag;
            }
        }

        // When the item reached has a negative tag, the word after it is subtracted from end.
        if (getInt(advancer.start) < 0) {
           int len = getInt(advancer.start + 1);
           advancer.end = advancer.end - len;
        }
        return advancer;
    }

}
