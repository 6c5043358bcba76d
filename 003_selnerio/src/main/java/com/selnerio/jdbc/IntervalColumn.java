/*
 * Represents a result or parameter column of an interval type, where the stored type code (15 to
 * 27) selects the display width, the reported column type number and the SQL type name, each
 * derived from precision and scale. Values cross this class only as text: reads hand precision,
 * scale and type to the Row for formatting, and setString hands text back to the Row. Every
 * numeric and boolean getter and setter throws error -22006, and an unknown type code raises
 * -22046.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Type INTERVAL
 */
class IntervalColumn extends MimNumericColumn {
   /** type, as defined in IslTypes.java */
   private int type;

   /**
    * The common column fields go to the superclass; type must be kept here because every method
    * below switches on it.
    */
   IntervalColumn(IntMap map, int nr, int precision, int scale, boolean nullable,
                  int columnOptions, int type) throws SQLException {
      super(map, nr, precision, scale, nullable, columnOptions);
      this.type = type;
   }
   
   /**
    * Each case starts from precision, subtracts a fixed count per case and adds a fixed count per
    * case; for types with a seconds fraction, scale+1 is added only when scale is positive.
    * Example for type 24 with precision 12 and scale 2: 12-2-5+3+3+3+1 = 15, plus 3, gives 18.
    */
   int getColumnDisplaySize() throws SQLException {
      switch (type) {
      case 15:
         return precision - 2 + 1;
      case 21:
         return precision - 2 + 3 + 1;
      case 16:
         return precision + 1;
      case 17:
         return precision - 5 + 1;
      case 18:
         return precision - 4 + 1;
      case 19:
         return precision - 2 + 1;
      case 20:
         return precision - scale + 1 +
               (scale > 0 ? scale + 1 : 0);
      case 22:
         return precision - 5 + 3 + 1;
      case 23:
         return precision - 5 + 3 + 3 + 1;
      case 24:
         return precision - scale - 5 + 3 + 3 + 3 + 1 +
               (scale > 0 ? scale + 1 : 0);
      case 25:
         return precision - 4 + 3 + 1;
      case 26:
         return precision - scale - 4 + 3 + 3 + 1 +
               (scale > 0 ? scale + 1 : 0);
      case 27:
         return precision - scale - 2 + 3 + 1 +
               (scale > 0 ? scale + 1 : 0);
      default:
         throw JDBC.newException(-22046);
      }
   }
   
   int getColumnType() throws SQLException {
      // Codes 15 to 27 map linearly onto 101 to 113; for example, type 20 reports 106.
      if (type >= 15 && type <= 27)
         return 101 - 15 + type;
      else throw JDBC.newException(-22046);
   }
   
   String getColumnTypeName() throws SQLException {
      // The table is indexed by type - 11, so type 15 reads entry 4 and type 27 reads entry 16.
      int[] font = {0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};
      StringBuffer buf;

      // The leading-field width is what remains of precision after the table entry and the scale.
      // For type 24 with precision 12 and scale 2, it is 12-5-2 = 5, so the name is INTERVAL
      // DAY(5) TO SECOND(2).
      int length = precision - font[type - 11] - scale;
      switch (type) {
      case 15:
         buf = new StringBuffer("INTERVAL YEAR(");
         buf.append(length).append(")");
         break;
      case 16:
         buf = new StringBuffer("INTERVAL MONTH(");
         buf.append(length).append(")");
         break;
      case 17:
         buf = new StringBuffer("INTERVAL DAY(");
         buf.append(length).append(")");
         break;
      case 18:
         buf = new StringBuffer("INTERVAL HOUR(");
         buf.append(length).append(")");
         break;
      case 19:
         buf = new StringBuffer("INTERVAL MINUTE(");
         buf.append(length).append(")");
         break;
      case 20:
         buf = new StringBuffer("INTERVAL SECOND(");
         // Single-field SECOND is the only case that shows both the width and the scale inside one
         // pair of parentheses.
         buf.append(length).append(",").append(scale).append(")");
         break;
      case 21:
         buf = new StringBuffer("INTERVAL YEAR(");
         buf.append(length).append(") TO MONTH");
         break;
      case 22:
         buf = new StringBuffer("INTERVAL DAY(");
         buf.append(length).append(") TO HOUR");
         break;
      case 23:
         buf = new StringBuffer("INTERVAL DAY(");
         buf.append(length).append(") TO MINUTE");
         break;
      case 24:
         buf = new StringBuffer("INTERVAL DAY(");
         buf.append(length).append(") TO SECOND(").
            append(scale).append(")");
         break;
      case 25:
         buf = new StringBuffer("INTERVAL HOUR(");
         buf.append(length).append(") TO MINUTE");
         break;
      case 26:
         buf = new StringBuffer("INTERVAL HOUR(");
         buf.append(length).append(") TO SECOND(").
            append(scale).append(")");
         break;
      case 27:
         buf = new StringBuffer("INTERVAL MINUTE(");
         buf.append(length).append(") TO SECOND(").
            append(scale).append(")");
         break;
      default:
         throw JDBC.newException(-22046);
      }

      return buf.toString();
   }
   
   /**
    * Returns the formatted string, which matches the class name reported by getClassName.
    */
   Object getObject(Communicator comm, Row row) throws SQLException {
      return getString(row);
   }
 
   String getClassName() throws SQLException {
      return "java.lang.String";
   }
 
   String getString(Row row) throws SQLException {
      return row.getSelnerioIntervalAsString(this, precision, scale, type);
   }

   /**
    * Intervals are not convertible to numbers here, so this getter and all the other numeric and
    * boolean accessors fail with -22006.
    */
   long getLong(Row row) throws SQLException {
      throw JDBC.newException(-22006);
   }

   double getDouble(Row row) throws SQLException {
      throw JDBC.newException(-22006);
   }

   float getFloat(Row row) throws SQLException {
      throw JDBC.newException(-22006);
   }

   BigDecimal getBigDecimal(Row row) throws SQLException {
      throw JDBC.newException(-22006);
   }

   BigDecimal getBigDecimal(Row row, int scale) throws SQLException {
      throw JDBC.newException(-22006);
   }

   boolean getBoolean(Row row) throws SQLException {
      throw JDBC.newException(-22006);
   }

   // Setters

   void setString(Row row, String x) throws SQLException {
      // The Row parses the text using the same precision, scale and type that getString uses to
      // format it.
      row.setSelnerioInterval(this, precision, scale, type, x);
   }

   void setBoolean(Row row, boolean x) throws SQLException {
      throw JDBC.newException(-22006);
   }

   void setBigDecimal(Row row, BigDecimal x) throws SQLException {
      throw JDBC.newException(-22006);
   }

   void setFloat(Row row, float x) throws SQLException {
      throw JDBC.newException(-22006);
   }

   void setDouble(Row row, double x) throws SQLException {
      throw JDBC.newException(-22006);
   }

   void setLong(Row row, long x) throws SQLException {
      throw JDBC.newException(-22006);
   }
}
