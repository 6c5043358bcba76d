/*
 * Keeps row counts across fetched batches for a scrollable result set. Each fetchBlock adds the
 * previous batch to rowsBeforeBatch, counts the new batch, trims it to maxRows, and raises
 * maxRowSeen and the statement's largestResultSet. next and hasBufferedRows use these counts to
 * decide whether a row can be reached.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

class ScrollableResultSet extends ResultSet
{
   protected int rowsBeforeBatch;
   protected int batchRows;
   protected int maxRowSeen;

   ScrollableResultSet(Statement statement)
   {
      super(statement);
   }

   void init(ResultSetMetaData metaData, int requestedType,
             int requestedConcurrency, int holdability,
             MimBuf initialBuffer, ColumnValue row)
      throws SQLException
   {
      super.init(
         metaData, requestedType, requestedConcurrency, holdability,
         initialBuffer, row);
      rowsBeforeBatch = 0;
      batchRows = 0;
      maxRowSeen = 0;
   }

   protected final int isRowCurrent()
   {
      // Index of the last row in the current batch; 50 earlier rows and a batch of 20 give 69.
      return rowsBeforeBatch + batchRows - 1;
   }

   protected final IntMap fetchBlock(ColumnValue buffer)
      throws SQLException
   {
      IntMap bufferMap = super.fetchBlock(buffer);
      rowsBeforeBatch += batchRows;
      batchRows = metaData.columns.countRows(buffer);
      if (maxRows > 0 && maxRows < isRowCurrent() && isRowCurrent() > maxRows)
          batchRows = maxRows - rowsBeforeBatch + 1;
      if (maxRowSeen < isRowCurrent())
         maxRowSeen = isRowCurrent();
      if (statement.largestResultSet < isRowCurrent())
         statement.largestResultSet = isRowCurrent();
      return bufferMap;
   }

   public boolean next() throws SQLException
   {
      release(rowNotRetrievedMessage);
      clearWarnings();
      // Nothing is reachable before the first fetch, and next cannot reach rows that lie before
      // the current batch.
      if (!fetched || rowIndex + 1 < rowsBeforeBatch)
         return false;
      return advanceRow();
   }

   protected final boolean hasBufferedRows()
   {
      // Any row up to maxRowSeen counts as buffered before the base class is consulted.
      if (rowIndex + 1 <= maxRowSeen)
         return true;
      else
         return super.hasBufferedRows();
   }
}
