package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads groups of bytes from the source stream and returns the value of
 * each group split into single bytes, most significant first.
 */

final class PackedInputStream extends InputStream
{
    private InputStream s;
    private int groupBytes;
    private int bufferSize;
    private byte[] b;
    private int index;

    public PackedInputStream(InputStream src, int groupSize, int oversize)
    {
	s = src;
        groupBytes = groupSize;
	bufferSize = oversize;
	b = new byte[bufferSize-1];
        index = 0;
    }

    /**
     * The first call for a group reads groupBytes source bytes into one big-endian value. It
     * returns the top byte and stacks the lower bufferSize-1 bytes in b for the next calls. E.g.
     * group 2, oversize 2, input 0x12 0x34 gives 0x12 then 0x34.
     */
    public final int read()
	throws java.io.IOException
    { 
        if (index == 0)
            {
            int x = 0;
            int data;
            for (int j=0;j<groupBytes;j++)
                {
                if ((data=s.read()) == -1)
                    return -1;
                x = (x<<8) | (data&0xff);
                }
            for (int j=0;j<b.length;j++)
                {
                b[index++] = (byte) x;
                x >>= 8;
                }
            if (x > 0xff)
                return 63; // --> '?'; the group value does not fit
            return x;
            }
        else
            {
            return SqlErrors.toUnsigned(b[--index]);
            }
    }
}
