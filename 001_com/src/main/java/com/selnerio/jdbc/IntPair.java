package com.selnerio.jdbc;

final class IntPair {
    int first;
    int second;

    /**
     * Copies both fields from r. dataSource is not used.
     */
    IntPair(ColumnValueCodec dataSource, IntPair r) {
        this.first = r.first;
        this.second = r.second;
    }

    IntPair(ColumnValueCodec dataSource, int first) {
        // second keeps its default of 0.
        this.first = first;
    }

    // the given first value is not stored
    IntPair(ColumnValueCodec dataSource, int first, int second) {
        this.first = 0;
        this.second = second;
    }
}
