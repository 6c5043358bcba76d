package com.selnerio.jdbc;

import java.sql.SQLException;
import java.text.DecimalFormat;

/**
 * Fixed-width view of a byte buffer as 1-based 4-byte int entries, starting at a byte base, plus a
 * byte cursor for variable-length reads and writes.
 */
public class RowBuffer extends Mimbuf {
    /** Where the int-array starts. */
    protected int baseOffset = 0;
    /** The current "seek" position in the buffer. */
    protected int position = 0;
    /** Default value written to the header entries by writeDefaults(). */
    protected static int defaultValue = 3;

    /** create a new IntMap */
    RowBuffer(Connection cc, int nInts, boolean forward, int offset) {
        super(cc, nInts, forward);
        // Entries are 1-based, so entry number 'offset' starts the view; offset 1 gives base 0 and
        // offset 3 gives base 8.
        baseOffset = 4 * (offset-1);
    }

    /** create a new IntMap from this mimbuf */
    RowBuffer(Mimbuf mimbuf, int offset) {
        super(mimbuf);
        baseOffset = 4 * (offset-1);
    }

    /** string representation */
    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append("IntMap beginning at index ");
        // Shows the base as its 1-based entry number again, e.g. base 8 prints 3.
        res.append(baseOffset/4+1);
        res.append(", ");
        res.append(describe(300));
        return res.toString();
    }

    /** create a string describing the IntMap */
    public final String describe(int nInts) {
        StringBuffer res = new StringBuffer();
        // determine how many to print
        DecimalFormat cor = new DecimalFormat("###########");
        // Entry count rounded up, so a 10-byte buffer counts as 3 entries.
        int max = (buffer.length + 3) / 4;
        // Only entries after the base are dumped, so the count never runs past the end of the
        // buffer.
        nInts = Math.min(nInts, max-baseOffset/4);
        res.ensureCapacity(nInts*40);
        
        /* header */
        res.append(sendFlag ? "forward" : "backward");
        res.append(" byte order\n");
        
        /* entries */
        res.append(ErrorFactory.hexDump("", buffer, baseOffset, nInts));
        return res.toString();
    }

    /** Write an int value at this entry index. */
    public final void writeInt(int entry, int value) {
        // Entry n covers bytes base+4(n-1) to base+4n-1. Forward order stores it big-endian and
        // backward order little-endian. With base 0, entry 2 holding 0x01020304 is 01 02 03 04 or
        // 04 03 02 01 at bytes 4..7.
        if (sendFlag) {
            int index = baseOffset + 4 * entry;
            buffer[--index] = (byte)value;
            value = value >> 8;
            buffer[--index] = (byte)value;
            value = value >> 8;
            buffer[--index] = (byte)value;
            value = value >> 8;
            buffer[--index] = (byte)value;
        } else {
            int index = baseOffset + 4 * (entry-1);
            buffer[index++] = (byte)value;
            value = value >> 8;
            buffer[index++] = (byte)value;
            value = value >> 8;
            buffer[index++] = (byte)value;
            value = value >> 8;
            buffer[index] = (byte)value;
        }
    }

    /** Read the int value at this entry index. */
    public final int readInt(int entry) {
        int res;
        int index;
        // Must mirror writeInt's byte order for the same sendFlag, or values come back
        // byte-swapped.
        if (sendFlag) {
            index = baseOffset + 4 * (entry-1);
            res = buffer[index++] & 0xff;
            res = (res << 8) | (buffer[index++] & 0xff);
            res = (res << 8) | (buffer[index++] & 0xff);
            res = (res << 8) | (buffer[index] & 0xff);
        } else {
            index = baseOffset + 4 * entry;
            res = buffer[--index] & 0xff;
            res = (res << 8) | (buffer[--index] & 0xff);
            res = (res << 8) | (buffer[--index] & 0xff);
            res = (res << 8) | (buffer[--index] & 0xff);
        }
        return res;
    }

    /** Write a long value at this entry index. */
    public final void writeLong(int entry, long value) {
        // A long takes two entries, high half first, in either byte order.
        writeInt(entry, ErrorFactory.highInt(value));
        writeInt(entry+1, ErrorFactory.lowInt(value));
    }

    /** Read the long value at this entry index. */
    public final long readLong(int entry) {
        return ErrorFactory.combineInts(readInt(entry), readInt(entry+1));
    }

    /**
     * Append an array of bytes at the current position. Returns the
     * number of bytes written.
     */
    final int appendBytes(byte[] bytes) throws SQLException {
        int length = bytes.length;
        // The strict test means a write must leave at least one byte free. When it fails, error 44
        // is thrown and neither buffer nor position changes.
        if (position + length < buffer.length) {
            System.arraycopy(bytes, 0, buffer, position, length);
            position += length;
            return length;
        } else {
            throw 
                ErrorFactory.createExceptionWithArg(44,
                                                      "Populating network buffer (size insufficient)");
        }
    }

    /**
     * Copy out len bytes starting at index i in the buffer to byte[]
     * b starting at index j.
     */
    final void copyOut(int i,int len, byte[] b, int j) {
        System.arraycopy(buffer, i, b, j, len);
    }

    /**
     * Read len bytes to byte[] b starting at index j.
     */
    final void readBytesInto(int len, byte[] b, int j) {
        // Reads from the cursor and moves it forward; running past the buffer end throws
        // IndexOutOfBoundsException.
        copyOut(position,len,b,j);
        position += len;
    }

    /** Read len bytes and return the result in a new byte[]. */
    final byte[] readBytes(int len) {
        byte[] res = new byte[len];
        readBytesInto(len, res, 0);
        return res;
    }

    /** Copy bytes from a string at an index and of a length. */
    final void appendRange(byte[] str, int index, int length) {
        // No capacity check; an overrun surfaces as an IndexOutOfBoundsException from arraycopy.
        System.arraycopy(str, index, buffer, position, length);
        position += length;
    }

    /** Write an ASCII string in the IntMap. */
    final int appendString(String str) throws SQLException {
        return appendBytes(ErrorFactory.getAsciiBytes(str));
    }

    /** writes a string in utf3 format to the buffer at the current
     * position and returns the number of chars written */
    final int appendStringChars(String str) throws SQLException {
        // Three bytes per character, so "ab" becomes 6 bytes and returns 2.
        return appendBytes(ErrorFactory.toUtf3Bytes(str)) / 3;
    }

    /** writes a padded string to the buffer at the current position
     * and returns whether it overflowed */
    final int appendPadded(String str, int length, byte padding)
        throws SQLException {
        // Always writes exactly 'length' bytes. Longer strings are cut off and return 1; shorter
        // ones are filled with padding and return 0.
        boolean overflow = (str.length() > length);
        int strLength = str.length();
        byte[] b = ErrorFactory.getAsciiBytes(str);
        for (int i=0;i<length;i++) {
            if (i < strLength) buffer[position+i] = b[i];
            else buffer[position+i] = padding;
        }
        position += length;
        return overflow?1:0;
    }

    /* read length bytes and return as a String */
    public final String readString(int length) {
        String res = ErrorFactory.toJavaString(buffer, position, length);
        position += length;
        return res;
    }

    /** Read a CString from the IntMap */
    public final String readCString() {
        int index = 0;
        while (buffer[position+index] != 0) index++;
        String res = ErrorFactory.toJavaString(buffer, position, index);
        position += index+1;
        return res;
    }

    /** Read a string terminated by -1 from the IntMap. */
    public final String readUntilMinusOne() {
        int index = 0;
        while (buffer[position+index] != (byte)(-1)) index++;
        String res = ErrorFactory.toJavaString(buffer, position, index);
        position += index+1;
        return res;
    }

    /** Set pointer to start writing or reading on a new entry. */
    final void seekEntry(int r) {
        // position is an absolute array index that includes the base, while getPosition reports it
        // relative to the base.
        position = baseOffset+4*(r-1);
    }

    /** Set pointer to start writing or reading on a new entry. */
    public final void seekEntryOffset(int r, int offset) {
        position = baseOffset+4*(r-1)+offset;
    }

    /** Set pointer to start writing or reading at a byte offset. */
    final void seekBytes(int offset) {
        position = baseOffset+offset;
    }

    /** Get the current position as a byte offset. */
    final int getPosition() {
        return position-baseOffset;
    }

    /** Copy entries from another IntMap into this one. */
    final void copyEntries(int destOffset, RowBuffer from,
                                int fromOffset, int nEntries) {
        // Entry numbers are 1-based and become byte offsets relative to each buffer's own base.
        copyBytesFrom(4*(destOffset-1), from, 4*(fromOffset-1), nEntries);
    }

    /** Copy bytes from another IntMap into this one. */
    final void copyBytesFrom(int destOffset, RowBuffer from,
                                  int fromOffset, int nBytes) {
        System.arraycopy(from.buffer, from.baseOffset + fromOffset, 
                         buffer, baseOffset + destOffset, nBytes);
    }

    /** Increase size of the buffer. */
    void grow(int toSize) {
        resize(toSize, 0);
    }

    /** Increase size of the rest of the buffer, starting at our base. */
    void resize(int size, int base) {
        // The bytes before the base stay in place. The rest moves 'base' bytes further in, and
        // copylen clips it to whichever side is shorter. Example: base offset 8, size 100, base 4
        // gives a 108-byte array, and old byte 8 lands at 12.
        byte[] newArray = new byte[size + baseOffset];
        // copy first part as is
        System.arraycopy(buffer, 0, newArray, 0, baseOffset);
        // copy rest starting at base
        int copylen = Math.min(buffer.length - baseOffset, size - base);
        System.arraycopy(buffer, baseOffset, newArray, base + baseOffset,
                         copylen);
        buffer = newArray;
    }

    /** check whether current offset has the given amount of space */
    boolean hasAt(int entry) {
        // The entry is shifted by the base offset before fits() sees it.
        return (fits(entry + baseOffset));
    }

    /** get base offset */
    int getBase() {
        return baseOffset;
    }

    /** get remaining space */
    int remaining() {
        // Measured from the base, not from the cursor.
        return (buffer.length - baseOffset);
    }

    /** Write the first three entries. */
    final void writeHeader(int a, int b, int c) {
        writeInt(1, a);
        writeInt(2, b);
        writeInt(3, c);
    }

    /** Write the frontSize and indexFront at appropriate places. */
    final void writeTrailer(int frontSize, int indexFront) {
        // The third header entry is always the word count of everything from the base to the array
        // end.
        writeHeader(frontSize, indexFront,
                    ErrorFactory.wordCount(buffer.length - baseOffset));
    }

    /** Write the index directly after the front struct. */
    final void writeIndex(int frontNull) {
        // Front size counts words from the base up to the cursor, plus one byte.
        writeTrailer(ErrorFactory.wordCount(position - baseOffset + 1),
                     frontNull);
    }

    /** Initialize header and trailer default values. */
    final void writeDefaults() {
        // defaultValue is static, so changing it affects every RowBuffer.
        writeTrailer(defaultValue, defaultValue);
    }

    /** Retrieve index offset.*/
    final int readHeaderOffset() {
        // Entry 1 holds an entry distance. Base 8 with entry 1 = 5 gives byte index 28.
        return baseOffset + 4*readInt(1);
    }

};
