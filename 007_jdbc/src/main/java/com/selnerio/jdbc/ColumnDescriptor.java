/*
 * Holds a table name and column names; the constructor assigns neither.
 */
package com.selnerio.jdbc;

final class ColumnDescriptor
{
   String tableName;
   String [] columnNames;
   
   ColumnDescriptor (ColumnValue row)
   {
   }
}
