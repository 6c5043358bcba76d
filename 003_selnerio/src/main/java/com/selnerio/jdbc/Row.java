/*
 * Reads and writes the values of one column or parameter row as bytes in the buffer inherited from
 * IntMap, at byteCursor plus each column's dataOffset for writes or dataOutOffset for reads. A
 * field filled with 0xff is NULL: setSelnerioNull writes that pattern and checkSelnerioNull tests
 * its first byte, recording the answer on the column's accessor. Character and binary fields hold
 * a 0 byte and then padded data. Numeric, datetime and interval fields share one layout: a
 * two-byte header with a 12-bit biased exponent whose low nibble carries the first digit, then
 * further decimal digits packed two per byte, with every byte of a negative value inverted.
 * Datetime and interval setters split text with parseDatetimeInterval, validate the parts and
 * reduce them to a digit string or a count of units before packing. Scratch arrays are borrowed
 * from con.memBuf and handed back with release.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Every accessor below adds byteCursor to a column offset, so what a call reads or overwrites
 * depends on where byteCursor points at the moment of the call.
 */
class Row extends IntMap {
    /**
     * Chooses only the word that toString prints ("Parameter" or "Column"); none of the encoders
     * or decoders in this class read it.
     */
    private boolean parameter;

    /**
     * Mask for the low nibble of a packed digit byte, 0x0F.
     */
    private static final byte LSP = 15;
    /**
     * As a byte, -16 is the high-nibble mask 0xF0. When it is ANDed with a byte both are widened
     * to int, so the sign bits of a negative byte survive the AND and the shift; the trailing &
     * LSP in each use is what clears them.
     */
    private static final byte MSP = -16;
    
    /**
     * The buffer and start index go straight to IntMap; forParam is kept only for the label that
     * toString prints.
     */
    Row(MimBuf buf, int startIndex, boolean forParam) {
        super(buf, startIndex);
        parameter = forParam;
    }

    /**
     * Prints the kind of row, the start position as startIndex/4 + 1 (a startIndex of 8 prints 3),
     * and then the output of the inherited toString(300).
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(parameter ? "Parameter" : "Column");
        sb.append(" row beginning at index ");
        sb.append((startIndex/4) + 1);
        sb.append(", ");
        sb.append(toString(300));

        return sb.toString();
    }

    // Sets a Column to the Selnerio specific null representation (all bytes 0xff),
    // which is recognized by checkSelnerioNull
    void setSelnerioNull(Column column) {
        // Writes at dataOffset, the write position, while checkSelnerioNull is normally called
        // with dataOutOffset, so a NULL written here is read back by a getter only when the two
        // offsets address the same bytes.
        int offset = byteCursor + column.dataOffset;
        // The whole field, getLength() bytes, becomes 0xff, so whichever encoding the column uses,
        // its first byte reads as NULL.
        int i = column.getLength();
        while (i-- > 0)
            buf[offset++] = (byte)0xff;
    }

    /**
     * mpl is accepted only as 1 or 3; any other value raises -22046 before the buffer is touched.
     * Unlike the other getters, the caller passes the offset, and len goes unchanged to the
     * decoder for either value of mpl.
     */
    String getSelnerioChar(Column column, int offset, int len, int mpl) throws SQLException {
        // The check comes before the NULL test, so a bad mpl fails even on a NULL field and
        // wasNull is not updated.
        if (mpl != 1 && mpl != 3)
            throw JDBC.newException(-22046,"Row.getSelnerioChar");

        if (checkSelnerioNull(column, offset))
            return null;
        else {
            // With mpl 1 the bytes go to JDBC.selnerioGetCharacters; with mpl 3 they go to
            // JDBC.getStringfromNCHAR. In both cases the +1 skips the leading 0 byte that the
            // setters write in front of the data.
            if( mpl == 1){
                return JDBC.selnerioGetCharacters(buf,byteCursor+offset+1,len);
            }
            else
                return JDBC.getStringfromNCHAR(buf,byteCursor+offset+1,len);
        }
    }

    /**
     * The byte length is divided by mpl before it reaches ColumnInputStream, so a 30-byte field
     * with mpl 3 is passed as 10; mpl == 3 becomes the first flag and false the second.
     */
    InputStream getSelnerioCharAsAsciiStream(Column column, int length, int mpl) throws SQLException {
        // Same guard as getSelnerioChar, raising -22046 for any mpl other than 1 or 3.
        if (mpl != 1 && mpl != 3)
            throw JDBC.newException(-22046,"Row.getSelnerioChar");
        
        if (checkSelnerioNull(column, column.dataOutOffset))
            return null;
        else
            return new ColumnInputStream(this,
                                         byteCursor+column.dataOutOffset+1,
                                         length/mpl, mpl == 3, false);
    }

    /**
     * The field is read at dataOutOffset + 1, past the marker byte, and its byte length is divided
     * by 3 to match the three-byte units that setSelnerioNChar writes, so 30 bytes become 10.
     */
    Reader getSelnerioNCharAsReader(Column column, int length) throws SQLException {
        if (checkSelnerioNull(column, column.dataOutOffset))
            return null;
        else
            return new ColumnReader(this, 
                                    byteCursor+column.dataOutOffset+1, 
                                    length/3, true);
    }

    /**
     * Passes the full byte length with flags false and true; the NCHAR variant below differs only
     * in dividing the length by 3 and setting both flags.
     */
    InputStream getSelnerioCharAsUnicodeStream(Column column, int length)
        throws SQLException 
    {
        if (checkSelnerioNull(column, column.dataOutOffset))
            return null;
        else
            return new ColumnInputStream(this,
                                         byteCursor+column.dataOutOffset+1,
                                         length, false, true);
    }

    /**
     * A NULL field returns null without creating a stream; otherwise the stream starts one byte
     * into the field and is given length/3.
     */
    InputStream getSelnerioNCharAsUnicodeStream(Column column, int length)
        throws SQLException 
    {
        if (checkSelnerioNull(column, column.dataOutOffset))
            return null;
        else
            return new ColumnInputStream(this,
                                         byteCursor+column.dataOutOffset+1,
                                         length/3, true, true);
    }

    /**
     * Writes newLength - oldLength spaces starting at offset and nothing when newLength <=
     * oldLength; with oldLength 3 and newLength 8 it writes five spaces.
     */
    private void padSpace(int offset, 
                          int oldLength, 
                          int newLength) // Number of char, not bytes
    {
        for (int i = oldLength; i < newLength; i++)
            buf[offset++] = (byte)' ';
    }

    /**
     * Same loop as padSpace but writes zero bytes; setStream uses it for BinaryColumn fields.
     */
    private void padNULL(int offset, 
                         int oldLength, 
                         int newLength) // Number of char, not bytes
    {
        for (int i = oldLength; i < newLength; i++)
            buf[offset++] = (byte)0;
    }

    /**
     * Copies exactly actualLength bytes from the stream into the field after a 0 marker byte, then
     * pads character columns with spaces and binary columns with zeros up to maxLength. A null
     * stream writes NULL and returns -1; otherwise the return value is the byte count, which
     * equals actualLength.
     */
    int setStream(Column column,
                          int maxLength, 
                          InputStream is, 
                          int actualLength,
                          int dataType)
        throws SQLException
    {
        // A null stream is the only way to store NULL here; the -1 return tells the caller that
        // nothing was read.
        if (is == null) {
            setSelnerioNull(column);
            return -1;  // Signalling NULL
        }
        
        // Checked before anything is written, so an oversized length leaves the field as it was;
        // the DataTruncation reports both actualLength and maxLength.
        if (actualLength > maxLength)
            throw new DataTruncation(column.index, true/*parameter*/, false,
                                     actualLength, maxLength);

        int offset = byteCursor+column.dataOffset;
        // The 0 marker keeps the first byte off 0xff, so the value cannot be mistaken for NULL
        // even when its first data byte is 0xff.
        buf[offset++] = 0;
        int nread = 0;
        try {
            int n;
            // InputStream.read may return fewer bytes than asked, so the loop asks again for the
            // remainder at offset + nread. A 100-byte request served 60 and then 40 ends with
            // nread 100, while an early -1 from the stream ends the loop with a short count.
            while (nread < actualLength
                   && (n = is.read(buf, offset + nread, actualLength - nread)) != -1)
                nread += n;
        } catch (IOException e) {
            // Any IOException from the stream becomes -22046; bytes already copied stay in the
            // buffer.
            throw JDBC.newException(-22046);
        }
        
        // The loop reads until actualLength bytes have come or the stream ends. Fewer bytes in all
        // raise -22089.
        if (nread == actualLength) { // had enough input
            // Moves past the copied data so that padding starts right after the last byte read.
            offset += nread;
            
            // Columns that are neither CharacterColumn nor BinaryColumn get no padding, so the
            // bytes after the data keep whatever the buffer held.
            if (column instanceof CharacterColumn) {
                padSpace(offset, actualLength, maxLength);
            } else if (column instanceof BinaryColumn) {
                padNULL(offset, actualLength, maxLength);
            }
            return nread;
        } else {
            // The message carries the count actually read and the count expected, for example 60
            // and 100 when the stream ended early.
            throw JDBC.newException(-22089,
                                    String.valueOf(nread),
                                    String.valueOf(actualLength));
        }
    }

    /**
     * Returns null for a NULL field. Otherwise it copies the 12-byte identifier with getLobId and
     * wraps it in a LobStream together with the connection, the communicator's statement id, the
     * column index and the given length.
     */
    InputStream getLobStream(Communicator comm,
                             Column column,
                             long length) 
        throws SQLException 
    {
        // A fresh array for each call, sized to the 12 bytes that getLobId copies.
        byte[] id = new byte[12];
        if (getLobId(column, id, 0))
            return new LobStream(con, comm, comm.getStatementId(), 
                                 column.index, id, length);
        else
            return null;
    }

    /**
     * A null stream stores NULL and returns -1L. A non-null stream is handed to DSPUTLOB3 with the
     * statement id, column index, field position and length, using 1 as the start offset and
     * actualLength as the amount, and its result is returned unchanged.
     */
    long setLobStream(Communicator comm,
                      Column column,
                      long max,
                      InputStream is, 
                      long actualLength)
        throws SQLException
    {
        if (is != null) {
            return DSPUTLOB3(comm,
                             comm.getStatementId(), column.index,
                             buf, byteCursor+column.dataOffset,
                             actualLength,
                             is,
                             1L, // offset
                             actualLength);
        }
        else {
            setSelnerioNull(column);
            return -1L;
        }
    }

    /**
     * Returns false and leaves id untouched for a NULL field. Otherwise it copies the first 12
     * bytes of the field, starting at the field's first byte and not after a marker byte, into id
     * at id_offset.
     */
    boolean getLobId(Column column, byte[] id, int id_offset) {
        if (checkSelnerioNull(column, column.dataOutOffset))
            return false;
        getBytes(byteCursor+column.dataOutOffset, 12, id, id_offset);
        return true;
    }

    // sets a Column to a CHAR or VARCHAR represented by a byte array
    void setSelnerioChar(Column column, int maxLength, byte[] bytes) throws SQLException {
        // A value longer than maxLength raises -22048 before anything is written; a value exactly
        // maxLength long gets no padding.
        if (bytes.length > maxLength) {
            throw JDBC.newException(-22048);
        }
        int offset = byteCursor + column.dataOffset;
        // The field is one marker byte plus maxLength data bytes, which is why the getters read
        // from offset + 1.
        buf[offset++] = 0;
        int selnerioLength = bytes.length;
        // The bytes are copied as given with no conversion; an empty array produces a field of
        // maxLength spaces.
        for (int i = 0; i < selnerioLength; i++) {
            buf[offset++] = bytes[i];
        }
        for (int i = selnerioLength; i < maxLength; i++) { //pad with space up to maxLength
            buf[offset++] = (byte) ' ';
        }
    }

    // sets a Column to a CHAR or VARCHAR represented by a String
    // else setSelnerioNull
    void setSelnerioChar(Column column, int maxLength, String value) throws SQLException {
        // Null becomes the all-0xff NULL field. Anything else is converted with
        // JDBC.selnerioGetBytes, so the length limit applies to the converted bytes and not to the
        // number of Java characters.
        if (value == null) {
            setSelnerioNull(column);
        } else {
            setSelnerioChar(column, maxLength, JDBC.selnerioGetBytes(value));
        }
    }
    
    /**
     * The string is converted with JDBC.getNCHARfromString and written after a 0 marker, and the
     * rest of the field is padded with three-byte units of 0, 0, space. Null writes NULL, and a
     * converted length above maxLength raises -22048.
     */
    void setSelnerioNChar(Column column, int maxLength, String value) throws SQLException {
        if (value != null) {
            byte[] selnerioBytes = JDBC.getNCHARfromString(value);

            if (selnerioBytes.length > maxLength) {
                throw JDBC.newException(-22048);
            }
            
            int offset = byteCursor + column.dataOffset;
            buf[offset++] = 0;
            for (int i = 0, selnerioLength = selnerioBytes.length; i < selnerioLength; i++)
                buf[offset++] = selnerioBytes[i];

            // Padding counts in units of three bytes from the value's unit count up to
            // maxLength/3; with maxLength 9 and a value that converts to 3 bytes, two units (6
            // bytes) are added.
            for (int i = selnerioBytes.length/3; i < maxLength/3; ++i) {
                buf[offset++] = (byte)0; buf[offset++] = (byte)0; buf[offset++] = (byte)' ';//0x0020 in 3 bytes
            }
        }
        else setSelnerioNull(column);        
    }
    
    
    /**
     * Returns length bytes from just after the marker byte, padding included, so a 3-byte value
     * stored in a 10-byte CHAR field comes back as 10 bytes ending in seven spaces.
     */
    byte[] getSelnerioCharAsBytes(Column column, int length) {
        if (checkSelnerioNull(column, column.dataOutOffset))
            return null;
        else {
            byte[] bytes = new byte[length];
            int offset = byteCursor+column.dataOutOffset+1;
            for (int i = 0; i < length; i++)
                bytes[i] = buf[offset++];
            
            return bytes;
        }
    }

    /**
     * Formats a packed numeric field as text, with maxLength as the count of stored digits. scale
     * -2 prints only the integer part, scale -1 prints one digit, a point, the remaining digits
     * and an E exponent, and any other scale prints that many fraction digits. Example with header
     * bytes C0 31 and digit bytes 23 45: the exponent is 3 and the digits are 1 2 3 4 5, so scale
     * 2 gives "123.45" and scale -1 with maxLength 5 gives "1.2345E2".
     */
    String getSelnerioNumericAsString(Column column, 
                                   int maxLength, int scale)
    {
        if (checkSelnerioNull(column, column.dataOutOffset))
            return null;

        int offset = byteCursor+column.dataOutOffset;
        
        // 0x80 followed by zeros is the zero value that setSelnerioNumericZero writes; it cannot
        // be produced by the regular header of a non-zero value, so zero is handled before the
        // exponent is decoded.
        if (buf[offset] == (byte)0x80) { // zero value has this format
            if (scale == -2)
            {
                return "0";
            } 
            else if (scale == -1)
            {
                return "0.0";
            }
            else
            {
                // For a scale of 3 this returns "0.000", so zero keeps the column's fixed number
                // of fraction digits.
                return "0." + JDBC.repeatChar('0',scale);
            }
        }

        // As a signed byte, the first header byte of a positive value is at or above 0x80 and so
        // negative, while the inverted header of a negative value is below 0x80 and so positive;
        // this is why a test for > 0 detects negative numbers.
        boolean negative = buf[offset] > 0;
        int exponent = getSelnerioNumericExponent(offset);
        
        // Negative values have every byte inverted, so XOR with 0xff restores the real digits
        // before each nibble is read.
        int negMask = negative ? 0xff : 0;
        boolean lowNibble = true;
        
        StringBuffer resultbuffer = new StringBuffer(maxLength + 8);
        
        int numOfDigits;
        int digitsToWrite;
        int beforePointZeros = 0;
        if (scale == -2) { //ebnf numeric()
            // Only a positive exponent has digits before the point; the integer part is the first
            // exponent digits, and numOfDigits -1 keeps the point from ever being written.
            if (exponent > 0) {
                numOfDigits = -1;
                digitsToWrite = exponent;
            }
            else //exponent <= 0
                return "0";
        }
        else if (scale == -1) { //e-notation: # of significant is the precision of the type
            // One digit goes before the point and maxLength digits are written in all, so the E
            // suffix below carries the magnitude.
            numOfDigits = 1;
            digitsToWrite = maxLength;
        }
        else if (exponent > 0) {
            // The point goes after exponent digits and scale digits follow it; for exponent 3 and
            // scale 2 five digits are written, "123.45".
            numOfDigits = exponent;
            digitsToWrite = scale + exponent;
        }
        else { //exponent <= 0
            // A value below 1 is written as "0." and then -exponent zeros before the first stored
            // digit; for exponent -1 and scale 2 beforePointZeros is 2 and three steps print "0",
            // ".0" and "5", giving "0.05".
            beforePointZeros = 1-exponent;
            numOfDigits = 1;
            digitsToWrite = scale + 1;
        }
        
        if (negative)
            resultbuffer.append('-');
        // The first digit is in the low nibble of the second exponent byte
        offset++;
        while(digitsToWrite>0){
            // The post-decrement makes the point appear just before the output digit that follows
            // numOfDigits digits; counts already below zero never reach 0 again, so at most one
            // point is written.
            if (numOfDigits-- == 0) {
                resultbuffer.append('.');
            }
            // beforePointZeros also drops by one on every later step, but once it is at or below
            // zero only the digit branch runs.
            if (beforePointZeros-- > 0) {
                resultbuffer.append('0');
            }
            else {
                // maxLength counts the stored digits still unread; after they run out, the
                // remaining positions required by scale are filled with '0' instead of reading
                // beyond the field.
                if (--maxLength < 0)
                    resultbuffer.append('0'); // outside decimal place that cannot be set
                else {
                    int b = buf[offset] ^ negMask;
                    // Digits alternate between the low nibble of the current byte and the high
                    // nibble of the next one, so offset advances only after a low nibble; the
                    // first read is the low nibble of the second header byte.
                    if (lowNibble) {
                        resultbuffer.append((char)('0'+ (b&LSP)));
                        offset++;
                    }
                    else
                        resultbuffer.append((char)('0'+ ((b>>4)&LSP)));
                    
                    lowNibble = !lowNibble;
                }
            }
            digitsToWrite--;
        }
        if (scale == -1) {
            resultbuffer.append('E');
            // The header exponent counts digits before the point, while the printed form keeps one
            // digit there, hence exponent - 1; exponent 3 prints E2.
            resultbuffer.append(exponent-1);
        }
        return resultbuffer.toString();
    }

    /**
     * Null writes the NULL pattern; any other string is parsed against the column's precision and
     * scale by the overload below.
     */
    void setSelnerioNumeric(MimNumericColumn column, String value)
        throws SQLException
    {
        if (value == null) {
            setSelnerioNull(column);
        }
        else
            setSelnerioNumeric
                (column.dataOffset, column.index,
                 column.getPrecision(), column.getScale(),
                 value);
    }

    // Parses a decimal string into the Selnerio numeric format
    void setSelnerioNumeric(int dataOffset, int columnIndex,
                         int precision, int scale,
                         String value) 
        throws SQLException
    {
        // nPos reads through pDigits while nDigitsWritten writes digits back into the same array;
        // a digit is always consumed before it is written, so the write index never passes the
        // read index and unread input is never overwritten.
        int nPos = 0;
        int nDigits = 0;
        int nDigitsWritten = 0;
        // Stays -1 until a point is seen, then counts the digits after it, which become the power
        // of ten the digits are divided by.
        int nDecimalPosition = -1;
        // Counts the zeros at the end of the digit run, so that the scale check below ignores
        // zeros that can be dropped without changing the value.
        int nTrailingZeros = 0;
        int nExponent = 0;
        char cc;

        // Typical string is of the form:
        // STRING ::= WHITESPACES INT ('.' INT)? EXPONENT?
        // INT ::= ('0'-'9')+
        // WHITESPACES ::= (SPACE)*
        // EXPONENT ::= ('e'|'E') ('+' | '-')? INT


        int JAVA_MAX_DIGITS = precision;
        int stringLength = value.length();
        // One extra slot holds a 0 terminator; every loop below stops on a character it does not
        // accept, so the terminator ends parsing without index checks, and a character left over
        // is reported as illegal.
        char[] pDigits = con.memBuf.acquireChar(stringLength + 1);
        value.getChars(0, stringLength, pDigits, 0);
        pDigits[stringLength] = 0;

        // Skipping whitespaces
        cc = pDigits[nPos++];
        // Only leading whitespace is skipped; trailing whitespace reaches the illegal-character
        // check and raises -22038.
        while (Character.isSpaceChar(cc))
            cc = pDigits[nPos++];

        // Eat sign (if any)
        boolean negative = cc == '-';
        if (negative || cc == '+')
            cc = pDigits[nPos++];

        // Set to true by any digit, leading zeros included, so that "0" and "0.00" parse as zero
        // while a bare sign or point raises -22038.
        boolean zeroString = false;

        // Handle leading zeros (if any)
        while (cc == '0') {
            zeroString = true;
            cc = pDigits[nPos++];
        }
        // Handles a point straight after the leading zeros, as in ".05" or "0.05"; the zeros after
        // it only move nDecimalPosition and are not stored as digits.
        if (cc == '.') {
            cc = pDigits[nPos++];
            nDecimalPosition = 0;
            // Handle leading zeros after decimal point
            while (cc == '0') {
                zeroString = true;
                nDecimalPosition++;
                cc = pDigits[nPos++];
            }
        }
        // Digits beyond precision are not stored. With scale >= 0 a non-zero dropped digit raises
        // -22039, while dropped zeros keep only their effect on nDigits and nDecimalPosition. With
        // a negative scale extra digits are dropped silently.
        while (cc >= '0' && cc <= '9') {
            if (nDigits < JAVA_MAX_DIGITS) 
                pDigits[nDigitsWritten++] = cc;
            else if (scale >= 0 && cc != '0') // no zeros may be truncated
                throw JDBC.newException(-22039,
                                        value,
                                        String.valueOf(precision),
                                        String.valueOf(scale));
            zeroString = true;
            if (nDecimalPosition >= 0) //decimal point has been encountered
                nDecimalPosition++;
            nDigits++;
            if (cc == '0')
                nTrailingZeros++;
            else
                nTrailingZeros = 0;
            cc = pDigits[nPos++];
        }
        // Reached for a point after significant digits; a second point anywhere raises -22038.
        if (cc == '.') {
            if (nDecimalPosition >= 0) // a second decimal point
                throw JDBC.newException(-22038, value);
            nDecimalPosition = 0;
            cc = pDigits[nPos++];
            while (cc >= '0' && cc <= '9') {
                if (nDigits < JAVA_MAX_DIGITS) 
                    pDigits[nDigitsWritten++] = cc;
                else if (scale >= 0 && cc != '0') // no zeros may be truncated
                    throw JDBC.newException(-22039,
                                            value,
                                            String.valueOf(precision),
                                            String.valueOf(scale));
                zeroString = true;
                nDecimalPosition++;
                nDigits++;
                if (cc == '0')
                    nTrailingZeros++;
                else
                    nTrailingZeros = 0;
                cc = pDigits[nPos++];
            }
        }
        if (!zeroString)
            throw JDBC.newException(-22038, value);
        
        // Handle exponent
        if (cc == 'E' || cc == 'e') {
            // Rejects an exponent after a mantissa that has no significant digits, such as "0e5",
            // since nDigits counts only digits after any leading zeros.
            if (nDigits == 0) // No digits before "e"
                throw JDBC.newException(-22038, value);
            
            cc = pDigits[nPos++];
            boolean bNegativeExponent = cc == '-';
            if (bNegativeExponent || cc == '+')
                cc = pDigits[nPos++];
            while (cc >= '0' && cc <= '9') {
                nExponent = 10*nExponent + (cc-'0');
                // Stops accumulation above one million so that the int cannot overflow; exponents
                // that large would fail the range check further down anyway.
                if (nExponent > 1000000)
                    throw JDBC.newException(-22038, value);
                cc = pDigits[nPos++];
            }
            if (bNegativeExponent)
                nExponent = -nExponent;
        }
        if (cc != 0) { // There is an illegal character
            throw JDBC.newException(-22038, value);
        }

        // Must be zero if no digits have been seen
        if (nDigits == 0) {
            setSelnerioNumericZero(dataOffset, precision);
            return;
        }
        
        // Without a point the value is an integer, so no digits are divided away.
        if (nDecimalPosition < 0) // No decimal point
            nDecimalPosition = 0;

        // Find desired exponent
        int nDesiredExponent = nDigits + nExponent - nDecimalPosition;

        // With scale >= 0 the value must fit: its significant fraction digits (nDigits -
        // nTrailingZeros - nDesiredExponent) may not exceed scale, and its integer digits may not
        // exceed precision - scale. "123.45" fits precision 5 scale 2 (2 <= 2 and 3 <= 3), while
        // "123.456" needs 3 fraction digits and raises -22039.
        if (scale >= 0) { 
            if (scale < nDigits - nTrailingZeros - nDesiredExponent ||
                nDesiredExponent > precision - scale) // Will not fit in result
                throw JDBC.newException(-22039,
                                        value,
                                        String.valueOf(precision),
                                        String.valueOf(scale));
        }

        // This limit also keeps the first header byte off 0xff, which checkSelnerioNull reads as
        // NULL. An exponent of 999 gives 4071 = 0xFE7, so the first byte is 0xFE.
        if (nDesiredExponent > 999 || nDesiredExponent < -999)
            // Too large a desiredExponent may cause overflow in the
            // following code!
            throw JDBC.newException(-22038, value);

        // For "123.45" with precision 5 the field becomes C0 31 23 45: a header carrying exponent
        // 3 with the first digit 1 in its low nibble, then the digit pairs 23 and 45.
        int offset = byteCursor + dataOffset;
        // The field is two header bytes plus precision/2 digit bytes, holding 1 + 2*(precision/2)
        // digits. This is the same length setSelnerioNumericZero writes.
        int nMaxPos = offset + (precision/2) + 2;
        // pDigits[0] is the first significant digit and goes into the low nibble of the second
        // header byte; the loop below starts at index 1.
        setSelnerioNumericExponent(offset, 
                                nDesiredExponent, negative, pDigits[0]-'0');
        offset += 2;
        
        // A zero after the last stored digit completes the last byte when the digit count is even;
        // the slot exists because pDigits is one longer than the string.
        pDigits[nDigitsWritten] = '0'; // padding with zero
        // Negative values store every byte inverted; the fill below then writes 0xff, which is an
        // inverted zero digit.
        int mask = negative ? 0xff : 00;
        // Packs digit i in the high nibble and digit i+1 in the low nibble, the order that
        // getSelnerioNumericAsString and getSelnerioNumericAsLong read them in.
        for (int i = 1; i < nDigitsWritten; i += 2) {
            buf[offset++] = (byte)
                ((((pDigits[i]-'0') << 4)| (pDigits[i + 1]-'0')) ^ mask);
        }
        // Fill out rest of buffer
        while (offset < nMaxPos) {
            buf[offset++] = (byte)mask;
        }
        con.memBuf.release(pDigits);
    }
    
    /**
     * Forwards the column's offset, index, precision and scale to the long overload; unlike the
     * String overload there is no null case.
     */
    void setSelnerioNumeric(MimNumericColumn column, long value)
        throws SQLException
    {
        setSelnerioNumeric
            (column.dataOffset, column.index,
             column.getPrecision(), column.getScale(),
             value);
    }

    /**
     * Encodes a long in the same layout as the String parser. Example: 12345 with precision 10
     * collects the digits 5,4,3,2,1 in slots 1 to 5, writes a header with exponent 5 and first
     * digit 1, then bytes 0x23 and 0x45, and fills three zero bytes so the field keeps 2 +
     * precision/2 bytes.
     */
    void setSelnerioNumeric(int dataOffset, int index,
                                    int precision, int scale,
                                    long value) 
        throws SQLException
    {
        // Zero has a special format
        if (value != 0) {
            // 25 slots cover slot 0 plus the 19 digits of any long.
            byte[] numericRepresentation = 
                con.memBuf.acquireByte(25);
            int nDigits = 0;
            long x = value;
            int offset = byteCursor + dataOffset;
            boolean negative = value < 0;
            // For Long.MIN_VALUE the negation leaves x negative; Math.abs on each remainder and
            // division that truncates toward zero still yield its 19 digits and end the loop.
            if (negative) x = -x;
            
            // Just in case 
            numericRepresentation[0] = 0;
            
            // Digits are stored least significant first in slots 1..nDigits, so slot nDigits holds
            // the leading digit that goes into the header.
            while (x != 0) {
                nDigits++;
                numericRepresentation[nDigits] = (byte)Math.abs(x % 10);
                x = x/10;
            }
            // Only the integer-digit limit is checked, because a long has no fraction; 12345 with
            // precision 6 and scale 2 has 5 > 4 digits and raises -22047.
            if (scale >= 0) { // not e-notation
                if (nDigits > precision - scale)
                    throw JDBC.newException(-22047);
            }
            setSelnerioNumericExponent(offset, nDigits, negative, 
                                    numericRepresentation[nDigits]);
            offset += 2;
            int nMaxPos = offset + (precision/2);
            
            if (negative) {// Negative number not two's complement
                // Pairs are taken from the leading end: with 5 digits the first byte joins slots 3
                // (low) and 4 (high) and the next joins slots 1 and 2. With an even count the last
                // pair uses slot 0 as the low nibble, which is why slot 0 was set to 0.
                while (nDigits > 1) {
                    nDigits -= 2;
                    buf[offset] = (byte)
                        ~( numericRepresentation[nDigits] 
                           | (numericRepresentation[nDigits + 1] << 4));
                    offset++;
                }
                // Fill out rest of buffer
                while (offset < nMaxPos) {
                    buf[offset++] = (byte)0xff;
                }
            } else {
                while (nDigits > 1) {
                    nDigits -= 2;
                    buf[offset] = (byte)( numericRepresentation[nDigits] 
                                          | (numericRepresentation[nDigits+1] 
                                             << 4));
                    offset++;
                }
                // Fill out rest of buffer
                while (offset < nMaxPos) {
                    buf[offset++] = (byte)0x00; 
                }
            }
            con.memBuf.release(numericRepresentation);
        } else {
            setSelnerioNumericZero(dataOffset, precision);
        }
    }

    /**
     * Returns the integer part. It returns 0 both for NULL, which the caller tells apart through
     * the wasNull flag that checkSelnerioNull sets, and for the zero format. Dropped fraction digits
     * add a warning only when one of them is nonzero and an accessor is attached. Overflow raises
     * -22047.
     */
    long getSelnerioNumericAsLong(Column column, int maxLength) throws SQLException 
    {
        // NULL returns 0 like the zero value; only the wasNull flag recorded by checkSelnerioNull
        // tells the two apart.
        if (checkSelnerioNull(column, column.dataOutOffset))
            return 0;
        
        int offset = byteCursor + column.dataOutOffset;
        
        if (buf[offset] == (byte)0x80)     // zero value has this format
            return 0;

        boolean negative = buf[offset] > 0;
        int negMask = negative ? 0xff : 0;
        // The value is accumulated as a negative number so Long.MIN_VALUE fits
        long bound = negative ? Long.MIN_VALUE : -Long.MAX_VALUE;
        // Any x below bound/10 would pass the bound after multiplying by 10, so that test comes
        // before the multiplication.
        long bound10 = bound / 10;
        int exponent = getSelnerioNumericExponent(offset);
        boolean truncated = false;
        long x = 0;
        int digit;
        
        // The first digit is in the low nibble of the second exponent byte
        offset++;
        // Each iteration reads two digits, the low nibble of the current byte and then the high
        // nibble of the next, stopping after maxLength digits in all. Digits up to the exponent
        // build the integer part; later ones are fraction digits that are only checked for being
        // non-zero.
        for (int nDigits = 0; nDigits < maxLength; nDigits++) {
            digit = (buf[offset++] ^ negMask) & LSP;
            if (exponent > 0) { // multiplication part
                if (x < bound10)
                    throw JDBC.newException(-22047);
                long nH = 10*x;
                exponent--;
                // nH - digit must not go below bound; writing it as nH < bound + digit avoids the
                // overflow that computing nH - digit could cause. Example: with digits 1 2 3 4 5
                // and exponent 3, x runs -1, -12, -123, the digits 4 and 5 set truncated, and 123
                // is returned.
                if (nH < bound + digit)
                    throw JDBC.newException(-22047);
                x = nH - digit;
            }
            else { // truncation
                if (digit > 0) truncated = true;
            }
            // The increment counts the high-nibble digit read next; when maxLength is odd the loop
            // ends before reading past the last stored digit.
            if (++nDigits >= maxLength) break;
            digit = ((buf[offset] ^ negMask) >> 4) & LSP;
            if (exponent > 0) { // multiplication part
                if (x < bound10)
                    throw JDBC.newException(-22047);
                long nH = 10*x;
                exponent--;
                if (nH < bound + digit)
                    throw JDBC.newException(-22047);
                x = nH - digit;
            } 
            else { // truncation
                if (digit > 0) truncated = true;
            }
        }
        
        if (truncated && column.accessor != null) // conditional
            column.accessor.addWarning
                (JDBC.toWarning(JDBC.newException(-22040)));
        
        // If the exponent exceeds the stored digit count, the missing positions are zeros:
        // exponent 5 with the 3 stored digits 1 2 3 gives 12300, with the same overflow limit.
        while (exponent > 0) {
            exponent--;
            if (x >= bound10)
                x = 10*x;
            else
                throw JDBC.newException(-22047);
        }
        
        return negative ? x : -x;
    }

    // Zero is written as 0x80 followed by zero bytes
    private void setSelnerioNumericZero(int dataOffset, int precision) {
        int offset = byteCursor + dataOffset;
        buf[offset++] = (byte)0x80;
        for (int i = 0; i <= precision/2; i++)
            buf[offset++] = 0;
    }

    /**
     * The exponent is biased by 3072 into a 12-bit field: its upper 8 bits form the first byte and
     * its lower 4 bits the high nibble of the second byte, whose low nibble is lsp, the first
     * digit. Exponent 3 gives 3075 = 0xC03, so with first digit 1 the bytes are C0 31, and a
     * negative value stores 3F CE. lsp must be 0..9, since higher bits would overlap the exponent
     * bits in the second byte.
     */
    private void setSelnerioNumericExponent
        (int offset, int exponent, boolean negative, int lsp)
    {
        int representation = 3*1024+exponent;
        int mask = negative ? 0xff : 0x00;
        buf[offset] = (byte)(mask ^ (representation >> 4));//first byte
        buf[offset + 1] = (byte)(mask ^ (representation << 4 | lsp));  //second byte
    }

    /**
     * Inverse of setSelnerioNumericExponent. For exponents within ±999 a positive header field lies
     * in 2073..4071, and an inverted negative one lies below 2048, so the threshold shows which
     * case to undo. Example: -12 stores the field 0x3FD, which flips back to 0xC02 and gives an
     * exponent of 2.
     */
    private int getSelnerioNumericExponent(int offset) {
        // Rebuilds the 12-bit field from the first byte and the high nibble of the second; the low
        // nibble holds a digit and is left out.
        int total = ((buf[offset]&255) << 4) | ((buf[offset+1]&0xf0) >> 4);
        if (total < 2048)
            total = 0xfff^total;
        total -= 3072;
        return total;
    }

    /**
     * Only the first byte is examined. setSelnerioNull fills the whole field with 0xff, and none of
     * the setters here start a value with 0xff: character and binary values start with 0, and
     * numerics start with a header. The result is also stored on the accessor, when one is
     * attached, so that it reflects the latest read.
     */
    protected boolean checkSelnerioNull(Column col, int offset) {
        boolean wasNull = buf[byteCursor+offset] == (byte)0xff;
        if (col.accessor != null)
            col.accessor.setWasNull(wasNull);
        return wasNull;
    }

    /**
     * Shortcut for the read position that the getters use.
     */
    protected boolean checkSelnerioNull(Column col) {
        return checkSelnerioNull(col, col.dataOutOffset);
    }

    /**
     * Decodes a datetime field into text. It reads the packed digits, restores the leading zeros
     * implied by the exponent so the string has at least nDateDigits digits, then cuts it into
     * fixed positions: dataType 12 as 4-2-2 joined by '-', 13 as 2:2:2 plus fixedFrac fraction
     * digits, 14 as the first form, a space and the second. Any other dataType raises -22046.
     */
    public String getSelnerioDatetimeAsString(Column column, 
                                         int maxLength,
                                         int fixedFrac,
                                         int dataType)
        throws SQLException
    {
        if (checkSelnerioNull(column, column.dataOutOffset))
            return null;

        int offset = byteCursor+column.dataOutOffset;
        
        // setSelnerioDatetime writes the exponent as the digit count minus fixedFrac, so
        // nDateDigits - exponent is how many leading zeros are missing; when the exponent equals
        // nDateDigits none are added.
        int exponent = getSelnerioNumericExponent(offset);
        
        // Points at the second header byte, whose low nibble is the first digit; ncount 1 reads
        // it, ncount 2 the high nibble of the next byte, ncount 3 that byte's low nibble.
        offset++;
        
        String strTmp = "";
        String strTmp2 = "";
        int ncount = 1;
        int nstop = 0;
        int nDateDigits;
        switch(dataType) {
        case 12:
            nDateDigits = 8;
            break;
        case 13:
            nDateDigits = 6;
            break;
        case 14:
            nDateDigits = 14;
            break;
        default:
            throw JDBC.newException(-22046);
        }

        if (exponent < 0) {
            strTmp = JDBC.repeatChar('0',nDateDigits-exponent-1) + strTmp;
            // nstop is the number of stored digits to read after the zeros already added, so the
            // digit count read plus the padding equals maxLength.
            nstop = maxLength-(nDateDigits-exponent-1);
        }
        else {
            strTmp = JDBC.repeatChar('0',nDateDigits-exponent) + strTmp;
            nstop = maxLength-(nDateDigits-exponent);
        }

        while(ncount <= nstop) {
            // offset + ncount/2 maps odd counts to a low nibble and even counts to the high nibble
            // of the following byte, matching the order in which the setter packs digits.
            byte tmpbyte = buf[offset + ncount/2];
            if ((ncount%2) == 0)
                strTmp = strTmp+(byte)(((tmpbyte&MSP) >> 4)&LSP);
            else
                strTmp = strTmp+(byte)(tmpbyte&LSP);
            ncount++;
        }

        switch(dataType) {
        case 12: 
            strTmp2 = strTmp.substring(0, 4);
            strTmp2 = strTmp2+"-"+strTmp.substring(4, 6);
            strTmp2 = strTmp2+"-"+strTmp.substring(6, 8);
            break;
        case 13: 
            strTmp2 = strTmp.substring(0, 2);
            strTmp2 = strTmp2+":"+strTmp.substring(2, 4);
            strTmp2 = strTmp2+":"+strTmp.substring(4, 6);
            if (fixedFrac > 0) {
                // The fraction is the digits after the first six, cut to fixedFrac; with fixedFrac
                // 0 no point is printed.
                strTmp2 = strTmp2+"."+strTmp.substring(6, 6+fixedFrac);
            }
            break;
        case 14: 
            strTmp2 = strTmp.substring(0, 4);
            strTmp2 = strTmp2+"-"+strTmp.substring(4, 6);
            strTmp2 = strTmp2+"-"+strTmp.substring(6, 8);
            strTmp2 = strTmp2+" "+strTmp.substring(8, 10);
            strTmp2 = strTmp2+":"+strTmp.substring(10, 12);
            strTmp2 = strTmp2+":"+strTmp.substring(12, 14);
            if (fixedFrac > 0) {
                strTmp2 = strTmp2+"."+strTmp.substring(14, 14+fixedFrac);
            }
            break;
        default:
            throw JDBC.newException(-22046);
        }
        
        return strTmp2;
    }
    
    /**
     * Trims the text, splits it with parseDatetimeInterval and checks every part: lengths, numeric
     * ranges, and for dataType 12 and 14 the day against the month including 29 in February of a
     * leap year. The parts are then joined into one digit string and packed as a non-negative
     * numeric with exponent digits - fixedFrac. Bad format raises -22021 and out-of-range values
     * -22045.
     */
    void setSelnerioDatetime(Column column, 
                          int maxLength, 
                          int fixedFrac, 
                          int dataType, 
                          String value) throws SQLException 
    {
        if (value == null) {
            setSelnerioNull(column);
        }
        else {
            value = value.trim(); 
            
            // use token on separators
            String[] splitArr = parseDatetimeInterval(dataType, fixedFrac, value);

            // Ten slots cover the most parts read here, seven for dataType 14.
            long[] valueArr = con.memBuf.acquireLong(10);
            String nnn = "";
            // Indexed by month 1..12, slot 0 unused; February is 28 and the leap-year test below
            // admits the 29th.
            String[] intTwoMonth = {"", "31","28", "31", "30", "31","30", "31", "31", "30", "31", "30", "31",};
            
            switch(dataType) {
            case 12: 
                // Only a 4-digit first part and 2-digit second and third parts are accepted, so
                // single-digit months or days without a leading zero raise -22021.
                if (splitArr[0].length() == 4) {
                    if ((splitArr[1].length() == 2) && (splitArr[2].length() == 2)) {
                        try {
                            valueArr[0] = Long.parseLong(splitArr[0]);
                            valueArr[1] = Long.parseLong(splitArr[1]);
                            valueArr[2] = Long.parseLong(splitArr[2]);
                        } 
                        catch (NumberFormatException e) {
                            throw JDBC.newException(-22021);
                        }
                        // The first part must be 1..9999 and the second 1..12; the month check
                        // runs before the table lookup, so the index is always 1..12.
                        if (valueArr[0] > 9999 || valueArr[0] < 1 || valueArr[1] > 12 || valueArr[1] < 1) {
                            throw JDBC.newException(-22045);
                        }
                        // day within the days of the month
                        if(valueArr[2] >= 1 && valueArr[2] <= Integer.parseInt(intTwoMonth[(int)valueArr[1]])) {
                            // pass
                        }
                        // leap year
                        else if (valueArr[1] == 2 && valueArr[2] == 29 && leapYear((int)valueArr[0])) {
                            // pass
                        }
                        else {
                            throw JDBC.newException(-22045);
                        }
                        
                        nnn = splitArr[0] + splitArr[1] + splitArr[2];
                    }
                    else {
                        throw JDBC.newException(-22021);
                    }
                }
                else {
                    throw JDBC.newException(-22021);
                }          
                break;
            case 13: 
                // Hours, minutes and seconds must each be exactly two digits; the fraction part
                // has already been padded by parseDatetimeInterval.
                if ((splitArr[0].length() == 2) && (splitArr[1].length() == 2) && (splitArr[2].length() == 2)) {
                    try {
                        valueArr[0] = Long.parseLong(splitArr[0]);
                        valueArr[1] = Long.parseLong(splitArr[1]);
                        valueArr[2] = Long.parseLong(splitArr[2]);
                        if (splitArr[3].length() > 0)
                            valueArr[3] = Long.parseLong(splitArr[3]);                            
                    } 
                    catch (NumberFormatException e) {
                        throw JDBC.newException(-22021);
                    }
                    // Hours 0..23, minutes and seconds 0..59, and the fraction 0..999999999 as a
                    // number.
                    if (valueArr[0] > 23 || valueArr[0] < 0 || valueArr[1] > 59 || valueArr[1] < 0 || valueArr[2] > 59 || valueArr[2] < 0 || valueArr[3] > 999999999 || valueArr[3] < 0) {
                        throw JDBC.newException(-22045);
                    }

                    // If more fraction digits than allowed, they must all be zero
                    if ((splitArr[3].length() > fixedFrac)) { 
                        if(valueArr[3] != 0) {
                            throw JDBC.newException(-22061);
                        }
                        splitArr[3] = JDBC.repeatChar('0', fixedFrac);
                    }
                    // Joins the parts into one digit string, such as "123456" plus the fraction
                    // digits, which is what gets packed below.
                    nnn = splitArr[0] + splitArr[1] + splitArr[2]+ splitArr[3];
                }
                else {
                    throw JDBC.newException(-22021);
                }
                break;
            case 14: 
                // All six fixed parts must have their exact widths before any of them is parsed.
                if ((splitArr[0].length() == 4) && (splitArr[1].length() == 2) && (splitArr[2].length() == 2)
                    && (splitArr[3].length() == 2) && (splitArr[4].length() == 2) && (splitArr[5].length() == 2)) {
                    try {
                        valueArr[0] = Long.parseLong(splitArr[0]);
                        valueArr[1] = Long.parseLong(splitArr[1]);
                        valueArr[2] = Long.parseLong(splitArr[2]);
                        valueArr[3] = Long.parseLong(splitArr[3]);
                        valueArr[4] = Long.parseLong(splitArr[4]);
                        valueArr[5] = Long.parseLong(splitArr[5]);
                        if (splitArr[6].length() > 0)
                            valueArr[6] = Long.parseLong(splitArr[6]);                            
                    } 
                    catch (NumberFormatException e) {
                        throw JDBC.newException(-22021);
                    }
                    //year and month
                    if (valueArr[0] > 9999 || valueArr[0] < 1 || valueArr[1] > 12 || valueArr[1] < 1) {
                        throw JDBC.newException(-22045);
                    }
                    // day within the days of the month
                    if(valueArr[2] >= 1 && valueArr[2] <= Integer.parseInt(intTwoMonth[(int)valueArr[1]])) {
                        // pass
                    }
                    // leap year
                    else if (valueArr[1] == 2 && valueArr[2] == 29 && leapYear((int)valueArr[0])) {
                        // pass
                    }
                    else {
                        throw JDBC.newException(-22045);
                    }
                    //timeformat
                    if (valueArr[3] > 23 || valueArr[3] < 0 || valueArr[4] > 59 || valueArr[4] < 0 || valueArr[5] > 59 || valueArr[5] < 0 || valueArr[6] > 999999999 || valueArr[6] < 0) {
                        throw JDBC.newException(-22045);
                    }

                    // If more fraction digits than allowed, they must all be zero
                    if ((splitArr[6].length() > fixedFrac)) {
                        if(valueArr[6] != 0) {
                            throw JDBC.newException(-22061);
                        }
                        splitArr[6] = JDBC.repeatChar('0', fixedFrac);
                    }
                    nnn = splitArr[0] + splitArr[1] + splitArr[2]+ splitArr[3]+ splitArr[4]+ splitArr[5]+ splitArr[6];
                }
                else {
                    throw JDBC.newException(-22021);
                }    
                break;
            default:
                throw JDBC.newException(-22046);
            }

            // The digit string is at most 14 digits plus a fraction, which 25 slots must hold;
            // slot 0 is left unset.
            byte[] numericRepresentation = con.memBuf.acquireByte(25);
            int nPos=0, nEnd=0;    
            int nDigits = 0;


            byte[] bStrtemp = JDBC.selnerioGetBytes(nnn);
            nEnd = bStrtemp.length;

            // Copies the digits least significant first into slots 1..nDigits, so nPos ends on the
            // leading digit, which goes into the header.
            while (nEnd > 0) {
                nPos++;
                nEnd--;
                nDigits++;
                numericRepresentation[nPos] = (byte)((bStrtemp[nEnd])-'0');
            }

            // A digit string longer than the field's maxLength raises -22046 before the buffer is
            // written.
            if (nDigits > maxLength) {
                throw JDBC.newException(-22046);
            }

            int offset = byteCursor + column.dataOffset;
            // The field is two header bytes plus maxLength/2 digit bytes; any bytes not filled by
            // digits are zeroed.
            int nMaxPos = offset + (maxLength/2) + 2;
            // The exponent counts the digits in front of the fraction; for "123456" with fixedFrac
            // 0 it is 6, which getSelnerioDatetimeAsString compares with nDateDigits to restore
            // leading zeros.
            setSelnerioNumericExponent(offset, nDigits-fixedFrac, false, numericRepresentation[nPos]);
            offset += 2;

            while (nPos > 1) {
                nPos -= 2;
                buf[offset++] = (byte) (numericRepresentation[nPos] | (numericRepresentation[nPos+1] << 4));
            }
            
            // Fill out rest of buffer
            while (offset < nMaxPos){
                buf[offset++] = (byte)0x00; 
            }
            
            con.memBuf.release(numericRepresentation);
            con.memBuf.release(valueArr);
        }
    }
    
    /**
     * The Gregorian rule: divisible by 4 and not by 100, or divisible by 400; 1900 is not a leap
     * year and 2000 is.
     */
    private boolean leapYear(int tempYear) {
        if (((tempYear%4 == 0) && ((tempYear%100) != 0)) || (tempYear%400 == 0)) {
            return true;
        } else {
            return false;
        }        
    }
    
    /**
     * Decodes an interval field whose digits hold one count of a base unit. It reads the first
     * exponent digits as valueTmp and the next fixedFrac digits as fraction text, then divides the
     * count by 12, 86400, 3600 or 60 depending on dataType to print single fields or combined day,
     * hour, minute and second forms. Any dataType outside 15..27 raises -22046, and a negative
     * value gets a leading '-'.
     */
    public String getSelnerioIntervalAsString(Column column, 
                                           int maxLength,
                                           int fixedFrac,
                                           int dataType)
        throws SQLException
    {
        if (checkSelnerioNull(column, column.dataOutOffset))
            return null;

        int offset = byteCursor + column.dataOutOffset;
        
        int exponent = getSelnerioNumericExponent(offset);
        byte a;
        // Same sign test as the numeric getters: an inverted header byte reads as a positive
        // signed byte.
        boolean negative = buf[offset] > 0;
        int negMask = negative ? 0xff : 0;
        int ncount = 1;
        long valueTmp = 0;
        long intTemp = 0;
        long day, hour, minute, second;
        String strTmp = "", strTmp2 = "";

        // The zero value has no digits to read, so the count stays 0 and the fraction is fixedFrac
        // zeros.
        if (buf[offset] == (byte)0x80) { // zero value has this format
            valueTmp = 0;
            strTmp = JDBC.repeatChar('0', fixedFrac);
        } else {
            offset++; // offset+1=start
            // Builds the integer count digit by digit, each byte XORed with negMask first so
            // inverted digits come back as 0..9. A stored 273906 gives valueTmp 273906.
            while (ncount <= exponent) {
                a = (byte)(negMask ^ buf[(offset + ncount/2) ]);
                valueTmp = valueTmp*10;
                if ((ncount%2) == 0) { 
                    valueTmp = valueTmp + (byte)(((a&MSP) >> 4)&LSP);
                }
                else
                    valueTmp = valueTmp + (byte)(a&LSP);
            
                ncount++;
            }
            
            // An exponent below zero means the fraction starts with -exponent zero digits that are
            // not stored.
            if (exponent < 0) {
                strTmp = strTmp + JDBC.repeatChar('0', -exponent);
            }
            // Continues reading from where the integer loop stopped, appending fixedFrac more
            // digits as text; with exponent 6 and fixedFrac 3 it reads digits 7 to 9.
            while (ncount <= exponent+fixedFrac) {
                a = (byte)(negMask ^ buf[offset + ncount/2]);
            
                if ((ncount%2) == 0)
                    strTmp = strTmp+ (byte)(((a&MSP) >> 4)&LSP);
                else
                    strTmp = strTmp+(byte)(a&LSP);

                ncount++;
            }   
        }

        switch(dataType) {
        case 15: 
            // The count is in months here, so dividing by 12 gives the printed figure; 30 prints
            // 2.
            intTemp = valueTmp/12;
            strTmp2 = strTmp2 + intTemp;
            break;
        case 16:
            intTemp = valueTmp;
            strTmp2 = strTmp2 + intTemp;
            break;
        case 17:
            intTemp = valueTmp/86400;
            strTmp2 = strTmp2 + intTemp;
            break;
        case 18: 
            intTemp = valueTmp/3600;
            strTmp2 = strTmp2 + intTemp;
            break;
        case 19:
            intTemp = valueTmp/60;
            strTmp2 = strTmp2 + intTemp;
            break;
        case 20: 
            strTmp2 = strTmp2 + valueTmp;
            if (fixedFrac > 0) {
                strTmp2 = strTmp2 + "." + strTmp;
            }
            break;
        case 21: 
            // Prints whole years and the remaining months through JDBC.getSWLZ with width 2; 30
            // prints as 2, "-" and then the remaining 6.
            strTmp2 = strTmp2 + valueTmp/12 + "-" + JDBC.getSWLZ(valueTmp%12, 2);
            break;
        case 22: 
            // The count is in seconds. 273906 gives day 3, then (273906 - 259200)/3600 = 4 hours;
            // cases 23 and 24 go on to 5 minutes and 6 seconds.
            day = valueTmp/86400;
            hour = (valueTmp-(day*86400))/3600;
            strTmp2 = day + " " + JDBC.getSWLZ(hour, 2);
            break;
        case 23:
            day = valueTmp/86400;
            hour = (valueTmp-(day*86400))/3600;
            minute = (valueTmp-(day*86400)-(hour*3600))/60;
            strTmp2 = day + " " + JDBC.getSWLZ(hour, 2) + ":" + JDBC.getSWLZ(minute, 2);
            break;
        case 24:  
            day = valueTmp/86400;
            hour = (valueTmp-(day*86400))/3600;
            minute = (valueTmp-(day*86400)-(hour*3600))/60;
            second = valueTmp-(day*86400)-(hour*3600)-(minute*60);
            strTmp2 = day + " " + JDBC.getSWLZ(hour, 2) + ":" + JDBC.getSWLZ(minute, 2) + ":" + JDBC.getSWLZ(second, 2);
            if (fixedFrac > 0) {
                strTmp2 = strTmp2 + "." + strTmp;
            }
            break;
        case 25: 
            // Without a day field the hours are not reduced modulo 24, so 90000 seconds prints as
            // 25 hours.
            hour = valueTmp/3600;
            minute = (valueTmp-(hour*3600))/60;
            strTmp2 = hour + ":" + JDBC.getSWLZ(minute, 2);
            break;
        case 26:
            hour = valueTmp/3600;
            minute = (valueTmp-(hour*3600))/60;
            second = valueTmp-(hour*3600)-(minute*60);
            strTmp2 = hour + ":" + JDBC.getSWLZ(minute, 2) + ":" + JDBC.getSWLZ(second, 2);
            if (fixedFrac > 0) {
                strTmp2 = strTmp2 + "." + strTmp;
            }
            break;
        case 27:
            minute = valueTmp/60;
            strTmp2 =  minute + ":" + JDBC.getSWLZ((valueTmp-(minute*60)), 2);
            if (fixedFrac > 0) {
                strTmp2 = strTmp2 + "." + strTmp;
            }
            break;
        default:
            throw JDBC.newException(-22046);
        }    
        
        // The sign goes in front of the whole text, so every field is printed as a magnitude.
        if (negative)
            strTmp2 = "-" + strTmp2;

        return strTmp2;
    }
    
    /**
     * Strips a leading '-', splits the rest with parseDatetimeInterval, checks each part with
     * validateInterval, and turns the parts into one count of a base unit: months for dataType 15
     * and 21, seconds for the others. The count with fixedFrac fraction digits is packed in the
     * numeric layout, inverted when negative. Example for dataType 24: "3 04:05:06" gives 3*86400
     * + 4*3600 + 5*60 + 6 = 273906.
     */
    void setSelnerioInterval(Column column, 
                          int maxLength, 
                          int fixedFrac, 
                          int dataType, 
                          String value) throws SQLException {
        if (value == null) {
            setSelnerioNull(column);
        }
        else {
            // Digits subtracted from the precision to get the leading field
            // precision, indexed by dataType - 11
            byte[] sfdivby = {0,0,0,0,2,0,5,4,2,0,2,5,5,5,4,4,2};
            int leadindex = 0;
            int leadprec = 0;
            boolean negative = false;
            value = value.trim();
            
            // An empty or all-space string raises -22021 before the sign test, which would
            // otherwise fail on charAt(0).
            if(value.length() == 0) {// if string is empty
                throw JDBC.newException(-22021);
            }
            else if (value.charAt(0) == '-') {
                negative = true;
                value = value.substring(1);
            }
            
            // use token on separators
            String[] splitArr = parseDatetimeInterval(dataType, fixedFrac, value);
            long valueTmp = 0;
            long[] valueArr = con.memBuf.acquireLong(10);
            String nnn = "";
            
            leadindex = dataType - 11;
            // The digits allowed for the leading field: the column precision minus the digits that
            // the fixed fields take, looked up in sfdivby, minus the fraction digits.
            leadprec = maxLength - sfdivby[leadindex] - fixedFrac;

            try {
                // Each case parses the further parts it needs; any part that is not a number
                // raises NumberFormatException, turned into -22021 below.
                valueArr[0] = Long.parseLong(splitArr[0]);
                switch(dataType) {
                case 15: 
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, "");                        
                    valueTmp = valueArr[0]*12;
                    break;
                case 16:
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, "");                        
                    valueTmp = valueArr[0];
                    break;
                case 17:
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, "");                        
                    valueTmp = valueArr[0]*86400;
                    break;
                case 18:
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, "");                        
                    valueTmp = valueArr[0]*3600;
                    break;
                case 19:
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, "");                        
                    valueTmp = valueArr[0]*60;
                    break;
                case 20: 
                    nnn = splitArr[1];
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, nnn);  
                    valueTmp = valueArr[0];
                    break;
                case 21: 
                    valueArr[1] = Long.parseLong(splitArr[1]);
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, "");  
                    // One part handle
                    valueTmp = valueArr[0] * 12;
                    // The Second part handle
                    valueTmp = valueTmp + valueArr[1];
                    break;
                case 22: 
                    valueArr[1] = Long.parseLong(splitArr[1]);
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, "");  
                    // One part handle 86400
                    valueTmp = valueArr[0] * 86400;
                    // The Second part handle 3600
                    valueTmp = valueTmp + (valueArr[1] * 3600);
                    break;
                case 23:
                    valueArr[1] = Long.parseLong(splitArr[1]);
                    valueArr[2] = Long.parseLong(splitArr[2]);
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, ""); 
                    // One part handle 86400
                    valueTmp = valueArr[0] * 86400;
                    // The Second part handle 3600
                    valueTmp = valueTmp + (valueArr[1] * 3600);
                    // the third part handle 60 
                    valueTmp = valueTmp + (valueArr[2] * 60);                     
                    break;
                case 24: 
                    valueArr[1] = Long.parseLong(splitArr[1]);
                    valueArr[2] = Long.parseLong(splitArr[2]);
                    valueArr[3] = Long.parseLong(splitArr[3]);
                    nnn = splitArr[4];
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, nnn);  
                    // One part handle 86400
                    valueTmp = valueArr[0] * 86400;
                    // The Second part handle 3600
                    valueTmp = valueTmp + (valueArr[1] * 3600);
                    // the third part handle 60 
                    valueTmp = valueTmp + (valueArr[2] * 60);
                    // the fourth part handle +
                    valueTmp = valueTmp + valueArr[3];
                    break;
                case 25:
                    valueArr[1] = Long.parseLong(splitArr[1]);
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, ""); 
                    // One part handle 3600
                    valueTmp = valueArr[0] * 3600;
                    // The Second part handle 60
                    valueTmp = valueTmp + (valueArr[1] * 60);
                    break;
                case 26:  
                    valueArr[1] = Long.parseLong(splitArr[1]);
                    valueArr[2] = Long.parseLong(splitArr[2]);
                    nnn = splitArr[3];
                    validateInterval(dataType, leadprec, fixedFrac, valueArr, nnn);  
                    // One part handle 3600
                    valueTmp = valueArr[0] * 3600;
                    // The Second part handle 60
                    valueTmp = valueTmp + (valueArr[1] * 60);
                    // The third part handle +
                    valueTmp = valueTmp + (valueArr[2]);
                    break;
                case 27: 
                    valueArr[1] = Long.parseLong(splitArr[1]);
                    nnn = splitArr[2];
                    validateInterval(dataType, leadprec,fixedFrac, valueArr, nnn); 
                    // One part handle 60
                    valueTmp = valueArr[0] * 60;
                    // The Second part handle +
                    valueTmp = valueTmp + (valueArr[1]);
                    break;
                default:
                    throw JDBC.newException(-22006);
                }
            } 
            catch (NumberFormatException e) {
                throw JDBC.newException(-22021);
            }
            // valueArr is handed back here because only valueTmp and nnn are needed from now on.
            con.memBuf.release(valueArr);
            byte[] numericRepresentation = con.memBuf.acquireByte(25);
            int nPos=0;    
            
            // The fraction digits go first, least significant first, reading only the first
            // fixedFrac characters of nnn so that they end up after the integer digits in the
            // packed field.
            if (fixedFrac > 0) {
                byte[] bStrtemp = JDBC.selnerioGetBytes(nnn);                    
                int nEnd = fixedFrac;

                while (nEnd > 0) {
                    nEnd--;
                    nPos++;
                    numericRepresentation[nPos] = (byte)((bStrtemp[nEnd])-'0');
                }
            }
            
            // Then the count itself, least significant digit first; nPos ends as the total digit
            // count with the leading digit in the highest slot.
            while (valueTmp > 0) {
                nPos++;
                numericRepresentation[nPos] = (byte)(valueTmp % 10);
                valueTmp = valueTmp/10;
            }

            // check the precision
            if (nPos > maxLength) {
                throw JDBC.newException(-22046);
            }
            
            int offset = byteCursor + column.dataOffset;
            // The exponent is the number of integer digits, nPos - fixedFrac, which
            // getSelnerioIntervalAsString reads back to separate the count from the fraction.
            setSelnerioNumericExponent(offset, nPos - fixedFrac, negative, numericRepresentation[nPos]);
            offset += 2;
            // The field spans two header bytes and maxLength/2 digit bytes; the loops below fill
            // any that are left with a zero digit, or with 0xff when inverted.
            int nMaxPos = offset + (maxLength/2);
            
            if(!negative) {
                // Packs pairs from the leading end with the lower slot in the low nibble, the same
                // order as setSelnerioNumeric(long).
                while (nPos > 1) {
                    nPos -= 2;
                    buf[offset++] = (byte) (numericRepresentation[nPos] | (numericRepresentation[nPos+1] << 4));
                }
                
                // Fill out rest of buffer
                while (offset < nMaxPos){
                    buf[offset++] = (byte)0x00; 
                }
            }
            else {
                // Negative intervals store every digit byte inverted, matching the XOR with
                // negMask in the getter.
                while (nPos > 1) {
                    nPos -= 2;
                    buf[offset++] = (byte) ~( numericRepresentation[nPos] | (numericRepresentation[nPos + 1] << 4));
                }
                // Fill out rest of buffer
                while (offset < nMaxPos){
                    buf[offset++] = (byte)0xff;
                }
            }

            con.memBuf.release(numericRepresentation);
        }
    }
    
    private String[] parseDatetimeInterval(int dataType, int fixedFrac, String value) throws SQLException {
        // Thirteen slots are more than any dataType fills; slots a case does not set stay null.
        String[] splitArr = new String[13];
        
        // The true flag returns each separator as a token, so separators must appear exactly as
        // expected: "12::30" yields ":" where a number is due and later fails a parse or a
        // separator check with -22021.
        StringTokenizer tokenizer = new StringTokenizer(value, " -:.", true);
        
        try {
            // First part
            splitArr[0] = tokenizer.nextToken();

            switch(dataType) {
            case 12: 
                if(!(tokenizer.nextToken().equals("-"))) {
                    throw JDBC.newException(-22021);
                }
                // Second part
                splitArr[1] = tokenizer.nextToken();
                if(!(tokenizer.nextToken().equals("-"))) {
                    throw JDBC.newException(-22021);
                }
                // Third part
                splitArr[2] = tokenizer.nextToken();
                break;
            case 13: 
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }

                // Second part 
                splitArr[1] = tokenizer.nextToken();
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }

                // Third part 
                splitArr[2] = tokenizer.nextToken();
                // Optional fraction part
                if(tokenizer.hasMoreTokens()) {
                    if(!(tokenizer.nextToken().equals("."))) {
                        throw JDBC.newException(-22021);
                    }
                    // Fraction part
                    splitArr[3] = tokenizer.nextToken();
                    // A shorter fraction is padded on the right to fixedFrac digits, so ".5" with
                    // fixedFrac 3 becomes "500".
                    splitArr[3]=splitArr[3]+JDBC.repeatChar('0', fixedFrac-splitArr[3].length());
                }
                else {
                    // Without a fraction the part becomes fixedFrac zeros, an empty string when
                    // fixedFrac is 0.
                    splitArr[3] = JDBC.repeatChar('0', fixedFrac);
                }                  
                break;
            case 14: 
                if(!(tokenizer.nextToken().equals("-"))) {
                    throw JDBC.newException(-22021);
                }

                // Second part
                splitArr[1] = tokenizer.nextToken();
                if(!(tokenizer.nextToken().equals("-"))) {
                    throw JDBC.newException(-22021);
                }

                // Third part
                splitArr[2] = tokenizer.nextToken();
                // The date and time parts must be joined by one space; the input has only been
                // trimmed at its ends.
                if(!(tokenizer.nextToken().equals(" "))) {
                    throw JDBC.newException(-22021);
                }

                // Fourth part
                splitArr[3] = tokenizer.nextToken();
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }

                // Fifth part
                splitArr[4] = tokenizer.nextToken();
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }

                // Sixth part
                splitArr[5] = tokenizer.nextToken();
                // Optional fraction part
                if(tokenizer.hasMoreTokens()) {
                    if(!(tokenizer.nextToken().equals("."))) {
                        throw JDBC.newException(-22021);
                    }
                    // Fraction part
                    splitArr[6] = tokenizer.nextToken();
                    splitArr[6]=splitArr[6]+JDBC.repeatChar('0', fixedFrac-splitArr[6].length());
                }
                else {
                    splitArr[6] = JDBC.repeatChar('0', fixedFrac);
                }
                break;
            // These types consist of a single number, so nothing beyond the first part is read.
            case 15: 
                break;
            case 16:
                break;
            case 17:
                break;
            case 18:
                break;
            case 19:
                break;
            case 20: 
                // Fraction part handle
                if (tokenizer.hasMoreTokens()) {
                    if(!(tokenizer.nextToken().equals("."))) {
                        throw JDBC.newException(-22021);
                    }
                    // After "." generate the fraction second parts 
                    splitArr[1] = tokenizer.nextToken();
                    splitArr[1] = splitArr[1] + JDBC.repeatChar('0', fixedFrac-splitArr[1].length());
                }
                else {
                    splitArr[1] = JDBC.repeatChar('0', fixedFrac);
                }
                break;                
            case 21: 
                if(!(tokenizer.nextToken().equals("-"))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[1] = tokenizer.nextToken();                    
                break;
            case 22: 
                if(!(tokenizer.nextToken().equals(" "))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[1] = tokenizer.nextToken();
                break;
            case 23:
                if(!(tokenizer.nextToken().equals(" "))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[1] = tokenizer.nextToken();
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[2] = tokenizer.nextToken();                    
                break;
            case 24: 
                if(!(tokenizer.nextToken().equals(" "))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[1] = tokenizer.nextToken();
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[2] = tokenizer.nextToken();
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[3] = tokenizer.nextToken();
                // Fraction part handle
                if (tokenizer.hasMoreTokens()) {
                    if(!(tokenizer.nextToken().equals("."))) {
                        throw JDBC.newException(-22021);
                    }
                    // After "." generate the fraction second parts
                    splitArr[4] = tokenizer.nextToken();
                    splitArr[4] = splitArr[4] + JDBC.repeatChar('0', fixedFrac-splitArr[4].length());
                }
                else {
                    splitArr[4] = JDBC.repeatChar('0', fixedFrac);
                }
                break;                
            case 25:
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[1] = tokenizer.nextToken();                    
                break;
            case 26: 
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[1] = tokenizer.nextToken();
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[2] = tokenizer.nextToken();
                // Fraction part handle
                if (tokenizer.hasMoreTokens()) {
                    if(!(tokenizer.nextToken().equals("."))) {
                        throw JDBC.newException(-22021);
                    }
                    // After "." generate the fraction second parts 
                    splitArr[3] = tokenizer.nextToken();
                    splitArr[3] = splitArr[3] + JDBC.repeatChar('0', fixedFrac-splitArr[3].length());
                }
                else {
                    splitArr[3] = JDBC.repeatChar('0', fixedFrac);
                }
                break;
            case 27:
                if(!(tokenizer.nextToken().equals(":"))) {
                    throw JDBC.newException(-22021);
                }
                splitArr[1] = tokenizer.nextToken();
                // Fraction part handle
                if (tokenizer.hasMoreTokens()) {
                    if(!(tokenizer.nextToken().equals("."))) {
                        throw JDBC.newException(-22021);
                    }
                    // After "." generate the fraction second parts 
                    splitArr[2] = tokenizer.nextToken();
                    splitArr[2] = splitArr[2] + JDBC.repeatChar('0', fixedFrac-splitArr[2].length());
                }
                else {
                    splitArr[2] = JDBC.repeatChar('0', fixedFrac);
                }
                break;
            }
        } 
        catch (NoSuchElementException e) {
            // Running out of tokens anywhere, such as "12:30" where three parts are needed, raises
            // -22021 instead of letting the exception escape.
            throw JDBC.newException(-22021);
        }
        // Anything left over after the expected parts, such as a trailing separator or extra
        // field, raises -22021.
        if (tokenizer.hasMoreTokens()) {
            throw JDBC.newException(-22021);
        }
        return splitArr;
    }
    
    /**
     * The leading field may have at most precision digits, looked up in maxIntArr; precision 2
     * allows up to 99. The later fields are capped at 11 months, 23 hours or 59 minutes and
     * seconds depending on dataType, and a fraction longer than scale raises -22049. Only upper
     * limits are checked.
     */
    private void validateInterval(int dataType, int precision, int scale, long valueArr[], String nnn) throws SQLException {
        long[] maxIntArr = {9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, 9999999999L, 99999999999L, 999999999999L};
        // Handle the first part
        if (valueArr[0] > maxIntArr[precision-1]) {
            throw JDBC.newException(-22049);
        }
        // Handle the following parts
        switch(dataType) {
        case 21: 
            if (valueArr[1] > 11) {
                throw JDBC.newException(-22049);
            }
            break;
        case 22: 
            if (valueArr[1] > 23) {
                throw JDBC.newException(-22049);
            }
            break;
        case 23:
            if ((valueArr[1] > 23) || (valueArr[2] > 59)) {
                throw JDBC.newException(-22049);
            }
            break;
        case 24: 
            if ((valueArr[1] > 23) || (valueArr[2] > 59) || (valueArr[3] > 59)) {
                throw JDBC.newException(-22049);
            }                    
            break;
        case 25:
            if ((valueArr[1] > 59)) {
                throw JDBC.newException(-22049);
            }
            break;
        case 26:
            if ((valueArr[1] > 59) || (valueArr[2] > 59)) {
                throw JDBC.newException(-22049);
            }    
            break;
        case 27: 
            if ((valueArr[1] > 59)) {
                throw JDBC.newException(-22049);
            }
            break;
        }
        
        // Fraction part
        if (nnn.length() > scale) {
            throw JDBC.newException(-22049);
        }
    }

    /**
     * Returns maxLength bytes after the marker as two hex characters each, padding included, so a
     * 4-byte field always gives 8 characters.
     */
    String getSelnerioBinaryAsString(Column column, int maxLength) {
        if (checkSelnerioNull(column, column.dataOutOffset))
            return null;
        else {
            // Exclude length byte from conversion
            int offset = byteCursor+column.dataOutOffset + 1;
            int end = offset + maxLength;
            StringBuffer sb =new StringBuffer(maxLength*2);//each byte needs two chars
            
            while (offset < end){
                sb.append(JDBC.toHexFirst (buf[offset]));
                sb.append(JDBC.toHexSecond(buf[offset]));
                offset++;
            }

            return sb.toString();
        }
    }

    /**
     * Writes a 0 marker, the bytes as given and zero padding up to maxLength. Null writes NULL,
     * and a longer array raises DataTruncation before anything is written.
     */
    void setSelnerioBinary(Column column, int maxLength, byte[] bytes) throws SQLException {
        if (bytes == null) {
            setSelnerioNull(column);
        }
        else { 
            if (bytes.length > maxLength) {
                throw new DataTruncation(column.index, true/*parameter*/, false, bytes.length, maxLength);
            }
            
            int offset = byteCursor + column.dataOffset;
            buf[offset++] = 0;
            for (int i = 0, selnerioLength = bytes.length; i < selnerioLength; i++) {
                buf[offset++] = bytes[i];
            }
            for (int i = bytes.length; i < maxLength; ++i)
                buf[offset++] = 0;
        }
    }
    
    /**
     * Converts a text of two characters per byte into bytes and stores them like the byte[]
     * overload. A character the switches do not accept raises -22021, and text longer than
     * 2*maxLength raises DataTruncation, in both cases after selnerioBytes has been released.
     */
    void setSelnerioBinary(Column column, int maxLength, String value) throws SQLException{
        if (value == null) {
            setSelnerioNull(column);
        }
        else {
            // Convert the hex string to bytes
            byte[] selnerioBytes; // converted bytes
            byte[] bByteArr = JDBC.selnerioGetBytes(value);
            int counter = 0;
            // Integer division drops the odd trailing character, so "ABC" gives one byte.
            int nBytes = bByteArr.length/2;
            selnerioBytes = con.memBuf.acquireByte(nBytes);
            
            int hexLength;
            if (bByteArr.length%2 == 0)
                hexLength = bByteArr.length;
            else
                hexLength = bByteArr.length - 1;//an odd trailing digit is ignored
            
            int tempByte;
            int intTwoInt = 0, intTwoFirst = 0;
            for(int nPos = 0; nPos < hexLength; nPos+=2){
                
                // The switch maps each accepted character code to a value 0..15 for the high
                // nibble; the next switch does the same for the low nibble.
                switch(bByteArr[nPos]) {
                case 48: tempByte = 0; break;
                case 49: tempByte = 1; break;
                case 50: tempByte = 2; break;
                case 51: tempByte = 3; break;
                case 52: tempByte = 4; break;
                case 53: tempByte = 5; break;
                case 54: tempByte = 6; break;
                case 55: tempByte = 7; break;
                case 56: tempByte = 8; break;
                case 57: tempByte = 9; break;
                case 65: tempByte = 10; break;
                case 66: tempByte = 11; break;
                case 67: tempByte = 12; break;
                case 68: tempByte = 13; break;
                case 69: tempByte = 14; break;
                case 70: tempByte = 15; break;
                case 97: tempByte = 10; break;
                case 98: tempByte = 11; break;
                case 99: tempByte = 12; break;
                case 100: tempByte = 13; break;
                case 101: tempByte = 14; break;
                case 102: tempByte = 15; break;
                default:
                    con.memBuf.release(selnerioBytes);
                    throw JDBC.newException(-22021);
                }
                
                intTwoFirst = tempByte;
                
                switch(bByteArr[nPos+1]) {
                case 48: tempByte = 0; break;
                case 49: tempByte = 1; break;
                case 50: tempByte = 2; break;
                case 51: tempByte = 3; break;
                case 52: tempByte = 4; break;
                case 53: tempByte = 5; break;
                case 54: tempByte = 6; break;
                case 55: tempByte = 7; break;
                case 56: tempByte = 8; break;
                case 57: tempByte = 9; break;
                case 65: tempByte = 10; break;
                case 66: tempByte = 11; break;
                case 67: tempByte = 12; break;
                case 68: tempByte = 13; break;
                case 69: tempByte = 14; break;
                case 70: tempByte = 15; break;
                case 97: tempByte = 10; break;
                case 98: tempByte = 11; break;
                case 99: tempByte = 12; break;
                case 100: tempByte = 13; break;
                case 101: tempByte = 14; break;
                case 102: tempByte = 15; break;
                default:
                    con.memBuf.release(selnerioBytes);
                    throw JDBC.newException(-22021);
                }
                intTwoInt = tempByte;
                
                // Builds the byte as first*16 + second in byte arithmetic. Each step wraps modulo
                // 256, so the result is the right bit pattern: for first 15 and second 15, 15*16
                // wraps to -16, and adding 15 gives -1, which is 0xFF.
                selnerioBytes[counter] = (byte)intTwoFirst;    
                selnerioBytes[counter] *= 16;
                selnerioBytes[counter] += intTwoInt;  
                
                counter++;
            }
            
            
            // The limit applies to the text length, so a string of 2*maxLength + 1 characters is
            // refused even though its odd character would be ignored.
            if (bByteArr.length > maxLength*2) {
                con.memBuf.release(selnerioBytes);
                throw new DataTruncation(column.index, true/*parameter*/, false, nBytes, maxLength); 
                //Number of bytes, not nibbles
            }
            
            int offset = byteCursor + column.dataOffset;
            buf[offset++] = 0;
            // Only the nBytes decoded bytes are copied; the rest of the field up to maxLength is
            // zero-filled.
            for (int i = 0; i < nBytes; i++) {
                buf[offset++] = selnerioBytes[i];
            }
            for (int i = nBytes; i < maxLength; ++i)
                buf[offset++] = 0;
            con.memBuf.release(selnerioBytes);
        }
    }

    /**
     * Builds an array of count values read with the inherited getInt at positions 4, 6, 8 and so
     * on; a count of 0 returns an empty array.
     */
    protected int[] getRowCountArray(int count) {
        int[] rowCounts = new int[count];
        for (int i = 0; i < count; i++) {
            rowCounts[i] = getInt(4 + i*2);
        }
        return rowCounts;
    }
}
