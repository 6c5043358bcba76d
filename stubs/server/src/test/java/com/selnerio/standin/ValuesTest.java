package com.selnerio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/** The stand-in's packed decimals, against the byte examples in the driver's ColumnValueCodec. */
public class ValuesTest {

    private static byte[] pack(String value, int precision) {
        byte[] b = new byte[Values.packedSize(precision)];
        Values.packDecimal(new BigDecimal(value), precision, b, 0);
        return b;
    }

    @Test
    public void packsAsTheDriverWritesDecimals() {
        // exponent 3 + 3072 = 0xC03 with the first digit in the low nibble; -305 complemented
        assertArrayEquals(new byte[] {(byte) 0x3f, (byte) 0xcc, (byte) 0xfa, (byte) 0xff}, pack("-305", 5));
        assertArrayEquals(new byte[] {(byte) 0xc0, (byte) 0x24, (byte) 0x20, 0}, pack("42", 5));
        assertArrayEquals(new byte[] {(byte) 0x80, 0, 0, 0}, pack("0", 5));
        // 0.05 keeps only the 5, with exponent -1
        assertArrayEquals(new byte[] {(byte) 0xbf, (byte) 0xf5, 0, 0}, pack("0.05", 5));
    }

    @Test
    public void unpacksWhatItPacks() {
        for (String v : new String[] {"-305", "42", "0.05", "-9223372036854775808", "123456.789"}) {
            assertEquals(0, new BigDecimal(v).compareTo(Values.unpackDecimal(pack(v, 19), 0, 19)));
        }
    }
}
