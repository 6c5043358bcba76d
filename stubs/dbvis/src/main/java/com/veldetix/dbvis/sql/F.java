// Stand-in for the com.veldetix.dbvis database tool, which is not served: only what 009_wrapper calls.
package com.veldetix.dbvis.sql;

/**
 * Decodes a cell value as the tool holds it. The stand-in's form: "0x" followed by hex digits is
 * binary data, anything else is text.
 */
public class F {
    public static Object ā(String value) {
        if (value.startsWith("0x")) {
            byte[] bytes = new byte[(value.length() - 2) / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(value.substring(2 + 2 * i, 4 + 2 * i), 16);
            }
            return new BinaryData(bytes);
        }
        return new TextData(value);
    }
}
