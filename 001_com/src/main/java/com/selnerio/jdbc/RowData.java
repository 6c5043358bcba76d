/*
 * Mutable slice of row bytes; the constructor leaves data null.
 */
package com.selnerio.jdbc;

final class RowData {
    int offset;
    int length;
    byte[] data;

    RowData(BufferedResultSet brs) {
        this.data = null;
    }
}
