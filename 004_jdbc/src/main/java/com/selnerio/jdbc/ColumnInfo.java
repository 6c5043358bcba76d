/*
 * Holds column labels, as an array and as a single label, both starting null.
 */
package com.selnerio.jdbc;

final class ColumnInfo {
    String[] labels = null;
    String label = null;

    ColumnInfo(IntList list) {
    }
}
