/*
 * Treats the byte array data inherited from MimBuf as a run of 4-byte integer slots numbered from
 * 1, starting at baseOffset, and reads and writes them in the byte order bigEndian selects. A
 * second access mode uses the absolute cursor position: the seek methods place it relative to
 * baseOffset, and the string, byte and 12-byte copy methods read or write at it and then advance
 * it. Slots 1 to 3 hold a header written by setHeader, and getEnd and copyBuffer read slot 1 as a
 * count of 4-byte words from baseOffset. growTo and copyBuffer replace data with a new array.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

/* IntMap: MimBuf with room for efficient routines that
   read and write 4 byte values. */
public class IntMap extends MimBuf
{
    /**
     * Index in data where slot 1 begins; every slot and seek calculation adds it.
     */
    protected int baseOffset = 0;
    /**
     * Absolute index into data, not relative to baseOffset; getPosition subtracts baseOffset when
     * reporting it.
     */
    int position = 0;
    /**
     * Value that resetPosition writes into header slots 1 and 2.
     */
    protected static int tailLength = 3;

    IntMap(MimBuf other, int ix)
    {
        super(other);
        // Slot ix of the other buffer becomes slot 1 here; for example, ix 3 gives baseOffset 8.
        baseOffset = 4 * (ix - 1);
    }

    /* Store 4 byte integer. Start counting at 1.
     * The byte order depends on bigEndian. */
    public final void setInt(int ix, int value)
    {
        int pos;
        // Both branches fill bytes baseOffset+4*(ix-1) through +3. For 0x01020304 in slot 1 with
        // baseOffset 0, big-endian writes 01 02 03 04 into data[0..3] by filling from the last
        // byte backwards, and little-endian writes 04 03 02 01.
        if (bigEndian) {
            pos = baseOffset + 4 * ix;
            data[--pos] = (byte) value;
            value >>= 8;
            data[--pos] = (byte) value;
            value >>= 8;
            data[--pos] = (byte) value;
            value >>= 8;
            data[--pos] = (byte) value;
        } else {
            pos = baseOffset + 4 * (ix - 1);
            data[pos++] = (byte) value;
            value >>= 8;
            data[pos++] = (byte) value;
            value >>= 8;
            data[pos++] = (byte) value;
            value >>= 8;
            data[pos++] = (byte) value;
        }
    }

    public final int getInt(int ix)
    {
        int result;
        // Masking each byte with 0xFF stops sign extension, so a byte of -1 contributes 0xFF
        // instead of setting every higher bit.
        if (bigEndian) {
            int pos = baseOffset + 4 * (ix - 1);
            result = data[pos++] & 0x000000FF;
            result = (result << 8) | (data[pos++] & 0x000000FF);
            result = (result << 8) | (data[pos++] & 0x000000FF);
            result = (result << 8) | (data[pos] & 0x000000FF);
        } else {
            int pos = baseOffset + 4 * ix;
            result = data[--pos] & 0x000000FF;
            result = (result << 8) | (data[--pos] & 0x000000FF);
            result = (result << 8) | (data[--pos] & 0x000000FF);
            result = (result << 8) | (data[--pos] & 0x000000FF);
        }
        return result;
    }

    public final void setLong(int ii, long value)
    {
	// A long fills two consecutive slots, ii and ii+1, so the next free slot is ii+2; getLong
	// reads the same pair back.
	setInt(ii, DriverUtil.highInt(value));
	setInt(ii+1, DriverUtil.lowInt(value));
    }

    public final long getLong(final int ix)
    {
	return(DriverUtil.joinInts(getInt(ix), getInt(ix+1)));
    }

    final int writeBytes(byte[] bytes) throws SQLException
    {
        final int l = bytes.length;
        int n;
        // A write that does not fit in the rest of data raises error 44.
        if (position + l <= data.length) {
            System.arraycopy(bytes, 0, data, position, l);
            n = l;
        } else {
            throw DriverUtil.createExceptionWithArg(44,
                                            "Populating network buffer (size insufficient)");
        }
        position += n;
        return n;
    }

    final void copyOut(int start, int count, byte[] ba, int bapos)
    {
        System.arraycopy(data, start, ba, bapos, count);
    }

    /**
     * Copies the 12 bytes at the cursor into ba at bapos and moves the cursor past them; copy12In
     * does the reverse, copying from ba at pos to the cursor.
     */
    final void copy12Out(int pos, byte ba[], int bapos)
    {
        copyOut(position, 12, ba, bapos);
        position += 12;
    }

    final void copy12In(final byte ba[], int pos, int bapos)
    {
        System.arraycopy(ba, pos, data, position, 12);
        position += 12;
    }

    final int writeString(String s) throws SQLException
    {
        final char[] tmpTable = s.toCharArray();
        return writeChars(tmpTable, tmpTable.length);
    }

    final int writeChars(final char[] tmpTable, int nrChars) throws SQLException
    {
        // The count that charsToLatin1 returns is how far the cursor moves, and it is also
        // returned as the number written.
        final int n = DriverUtil.charsToLatin1(data, position, tmpTable, 0, nrChars);
        position += n;
        return n;
    }

    final int writeNcharString(String s) throws SQLException
    {
        final char[] tmpTable = s.toCharArray();
        return writeNchars(tmpTable, tmpTable.length);
    }

    final int writeNchars(final char[] tmpTable, int nrChars) throws SQLException
    {
        // Encoding is limited to the bytes left between the cursor and the end of data. The byte
        // count is divided by three for the result, so 9 bytes written returns 3.
        int n = DriverUtil.encodeUtf8Safe(data, position, data.length - position, tmpTable, 0, nrChars);
        position += n;
        return n/3;
    }

    public final String readStr(int nBytes)
    {
        String result = DriverUtil.decodeLatin1(data, position, nBytes);
        position += nBytes;
        return result;
    }

    /* Read an NCHAR string of nBytes bytes */
    public final String readNCHARStr(int nBytes)
    {
        String result = DriverUtil.decodeUtf8(data, position, nBytes);
        position += nBytes;
        return result;
    }

    /* Read as Latin-1 or as NCHAR depending on the server version */
    public final String readStrLatin1orNcharChars(int l)
    {
        // Below server version 0x41, l counts Latin-1 bytes. Otherwise l counts characters at
        // three bytes each, so l of 10 reads 30 bytes of UTF-8.
        if (connection.getServerVersion() < 0x41) {
            return readStr(l);
        } else {
            return readNCHARStr(3 * l);
        }
    }

    public final String readStrLatin1orNcharBytes(int l)
    {
        // Here l is a byte count in both cases, unlike readStrLatin1orNcharChars.
        if (connection.getServerVersion() < 0x41) {
            return readStr(l);
        } else {
            return readNCHARStr(l);
        }
    }

    public final String readNulltermStr()
    {
        int ix = 0;
        // A zero byte must lie between the cursor and the end of data; otherwise the scan runs
        // past the array and throws ArrayIndexOutOfBoundsException.
        while (data[position+ix] != 0) {
            ix++;
        }
        String result = DriverUtil.decodeLatin1(data, position, ix);
        // The extra 1 steps over the terminator, so the next read starts after it.
        position += ix+1;
        return result;
    }

    public final String readHighTermStr()
    {
        int ix = 0;
        // Works like readNulltermStr, except that the terminator is a byte of -1 (0xFF).
        while (data[position+ix] != -1) {
            ix++;
        }
        String result = DriverUtil.decodeLatin1(data, position, ix);
        position += ix+1;
        return result;
    }

    /* Seek to the counter:th integer */
    final void seekToRow(int counter)
    {
        position = baseOffset + 4 * (counter - 1);
    }

    /* Seek to the counter:th integer + ix */
    public final void setIntPos(int counter, int ix)
    {
        position = baseOffset + 4 * (counter - 1) + ix;
    }

    /* Seek to offset from start of integer area */
    final void seekAbsolute(final int offset)
    {
        position = baseOffset + offset;
    }

    /* Current position relative to the start of the integer area */
    final int getPosition()
    {
        return(position-baseOffset);
    }

    final void copyFromMap(int dst, IntMap src, final int from, final int length)
    {
        // dst and from are 1-based slot numbers, but length is in bytes. For example, (2, src, 1,
        // 8) copies 8 bytes from slot 1 of src into this map's bytes 4 to 11 past baseOffset.
        copyRangeFromMap(4 * (dst - 1), src, 4 * (from - 1), length);
    }

    final void copyRangeFromMap(int dst, IntMap src, final int from, final int count)
    {
        System.arraycopy(src.data, src.baseOffset + from, this.data, this.baseOffset + dst, count);
    }

    final void grow(int to)
    {
        growTo(to, 0);
    }

    final void growTo(int to, int shift)
    {
        // Builds an array with room for to bytes past baseOffset and keeps the bytes before
        // baseOffset unchanged. It moves the old area right by shift bytes and drops any tail that
        // no longer fits. For example, baseOffset 8, a 32-byte area, to 64 and shift 4 give a
        // 72-byte array with the area at indexes 12 to 43.
        byte[] na = new byte[to+baseOffset];
        System.arraycopy(data, 0, na, 0, baseOffset);
        final int l = Math.min(data.length - baseOffset, to-shift);
        System.arraycopy(data, baseOffset, na, shift+baseOffset, l);
        data = na;
    }

    final boolean isAvailable(int offset)
    {
        return(hasCapacity(baseOffset + offset));
    }

    final int getBaseOffset()
    {
        return(baseOffset);
    }

    final int remaining()
    {
        // Size of the area after baseOffset, not the room left after the cursor.
        return(data.length-baseOffset);
    }

    final void setHeader(int maxRow, int fStart, int offEnd)
    {
        setInt(1, maxRow);
        setInt(2, fStart);
        setInt(3, offEnd);
    }

    final void setHeaderRanges(int fStart, int offEnd)
    {
        // The two arguments become header slots 1 and 2, and slot 3 gets DriverUtil.ceilDiv4 of
        // the area length.
        setHeader(fStart, offEnd, DriverUtil.ceilDiv4(data.length - baseOffset));
    }

    final void setLengthPrefix(int ix)
    {
        // Slot 1 is derived from the cursor, one byte past it relative to baseOffset, and slot 2
        // is set to 12.
        setHeaderRanges(DriverUtil.ceilDiv4(position-baseOffset+1), 12);
    }

    /* Reset the header to an empty area */
    final void resetPosition()
    {
        // With tailLength 3, slot 1 becomes 3, so getEnd reports baseOffset + 12, just past the
        // three header slots.
        setHeaderRanges(tailLength, tailLength);
    }

    /* The last address used */
    final int getEnd()
    {
        // Slot 1 counts 4-byte words from baseOffset, so a value of 5 with baseOffset 8 ends at
        // index 28.
        return(baseOffset + 4 * getInt(1));
    }

    final IntMap copyBuffer()
    {
        int len = getEnd();
        IntMap copy;
        try { 
            // Object.clone makes a field-by-field copy, so the new data array assigned below keeps
            // the copy from writing into this map's array.
            copy = (IntMap) clone();
        } catch (CloneNotSupportedException ex) {
            throw (new Error(ex.getMessage())); // cannot get this exception here
        }
        copy.data = connection.protocol.allocateBytes(len);
        // Copies everything up to getEnd, including the bytes before baseOffset, so the copy's
        // slots line up with this map's.
        System.arraycopy(data, 0, copy.data, 0, len);
        spareBuffer = null;       // return buffer
        return(copy);
    }

    /* Read nBytes bytes into a new array */
    final byte[] getBytes(int nBytes)
    {
        // Fills a new array with nBytes taken from the cursor, which then moves past them.
        byte[] result = new byte[nBytes];
        copyOut(position, nBytes, result, 0);
        position += nBytes;
        return result;
    }
}
