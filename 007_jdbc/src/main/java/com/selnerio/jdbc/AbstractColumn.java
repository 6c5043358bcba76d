/*
 * Gives column types boolean access on top of their long accessors. getBoolean reads a long and
 * returns true for any nonzero value, for an SQLException from getLong, or when the read left a
 * warning. setBoolean stores 1 or 0, and subclasses supply getMaxLength.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

abstract class AbstractColumn extends ColumnBase
{
  
   AbstractColumn(IntMap map, int schemaIndex, int typeCode, int length,
                  boolean nullable, int scale)
   {
      super(map,schemaIndex,typeCode,length,nullable, scale);
   }
   
   AbstractColumn()
   { 
      super(); 
   }
   
   boolean getBoolean(ColumnValue row) throws SQLException
   {
      long v;
      try {
         v = getLong (row);
         // A warning raised by getLong is cleared here and counted as true instead of being passed
         // on to the caller.
         if (warnings != null && warnings.getWarnings() != null)
         {   
            warnings.clearWarnings();
            return true;
         }
      }
      catch (SQLException e)
      {
         return true;
      }
      
      if (v ==0)
         return false;
      else
         return true;
   }
   
    void setBoolean(ColumnValue row,boolean value)
   throws SQLException
   {
      if (value)
         setLong(row,(long)1);
      else
         setLong(row,(long)0);
   }
   
   abstract int getMaxLength();
}
