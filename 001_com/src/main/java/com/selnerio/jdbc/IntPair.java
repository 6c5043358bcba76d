/*
 * Holds a start and an end int; every constructor ignores its codec argument, and the copy
 * constructor takes both values from another pair.
 */
package com.selnerio.jdbc;

final class IntPair {
    int start;
    int end;

    IntPair(ColumnValueCodec dataSource, IntPair r) {
        this.start = r.start;
        this.end = r.end;
    }

    IntPair(ColumnValueCodec dataSource, int first) {
        // end keeps its default of 0.
        this.start = first;
    }

    IntPair(ColumnValueCodec dataSource, int first, int second) {
        this.start = first;
        this.end = second;
    }
}
