package com.selnerio.jdbc;

/** Value object for column names. */
final class ColumnNames {
    String name;
    String[] aliases;

    /**
     * The codec is ignored. name and aliases stay null until they are assigned.
     */
    ColumnNames(ColumnValueCodec codec) {}
}
