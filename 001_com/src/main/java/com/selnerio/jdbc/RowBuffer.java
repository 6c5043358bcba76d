/*
 * Plain holder for buffered row bytes, the first row and the row count.
 */
package com.selnerio.jdbc;

/* package */ final class RowBuffer
{
    /* package */ RowBuffer (BufferedResultSet buffResSet)
    {
    }

    byte[] rowData;
    int    firstRow;
    int    rowCount;
}
