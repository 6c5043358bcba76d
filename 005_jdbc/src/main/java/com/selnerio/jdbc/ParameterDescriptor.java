/*
 * Describes a numeric prepared-statement parameter, built either from a row buffer or from an
 * ordinal with a precision and scale. The stored type code and subtype choose the JDBC type, type
 * name, Java class, display size and object form. Values are written and read through
 * ColumnValueRow as longs or as decimal text. Write failures are turned into driver error codes by
 * the SQLState of the caught exception.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Used for parameters in PreparedStatements
 */
class ParameterDescriptor extends ColumnDescriptor {
   protected int typeCode;
   protected int subType;
   protected int precision;
   protected int scale;

   ParameterDescriptor(
      RowBuffer buffer, int row, int offset, int passthrough,
      boolean nullable, int flags)
   {
      super(buffer, row, offset, passthrough, nullable, flags);
      // Precision, scale, type code and subtype sit at fixed positions after offset; the ordinal
      // constructor leaves typeCode and subType at 0, which every type switch below rejects with
      // -22046 unless they are assigned elsewhere.
      precision =     buffer.readInt(offset+2);
      scale =         buffer.readInt(offset+3);
      typeCode =      Math.abs(buffer.readInt(offset+1));
         // the sign of the stored type code is dropped
      subType = buffer.readInt(offset+8);
   }

   ParameterDescriptor(int ordinal, int precision, int scale) {
      super(ordinal);
      this.precision = precision;
      this.scale = scale;
   }

   int getDataLength() {
      // Integer division, e.g. precision 10 gives 7 and precision 15 gives 9.
      return ErrorFactory.halfPlusTwo(precision);
   }

   long getLong(ColumnValueRow buf)
          throws SQLException {
      return buf.readLong(this, precision);
   }

    boolean getBoolean(ColumnValueRow buf) throws SQLException
   {
        // Only the values 1 and 0 map to a boolean; any other value, such as 2, throws -22047.
        long val = getLong(buf);
        if (val == 1L) {
            return true;
        } else if (val == 0L) {
            return false;
        }
        throw ErrorFactory.createException( -22047);
   }

    void setBoolean(ColumnValueRow row, boolean data) throws SQLException
   {
      if (data) {
          // Booleans are stored as 1 or 0 through setLong, which is exactly what getBoolean
          // accepts back.
          setLong(row, 1L);
      } else {
          setLong(row, 0L);
      }
   }

   void setLong(ColumnValueRow row, long data)
          throws SQLException {
      row.writeLong(this, data);
   }

    void setFloat(ColumnValueRow row, float data)
    throws SQLException
    {
      // Infinity and NaN are rejected up front, because String.valueOf would yield the words
      // Infinity or NaN rather than digits.
      if (   Float.isInfinite(data)
          || Float.isNaN(data)) {
         throw ErrorFactory.createException( -22047);
      }
      try {
          row.writeDecimal(this, String.valueOf(data));
      } catch (SQLException use) {
          // A SQLState of 22001 from writeDecimal becomes -22047, and any other failure becomes
          // -22046; the caught exception is not attached to the new one.
          if (use.getSQLState().equals("22001")) {
              throw ErrorFactory.createException( -22047);
          } else {
              throw  ErrorFactory.createException( -22046);
          }
      }
   }

   void setDouble(ColumnValueRow row, double data)
          throws SQLException {

      // Same checks and error mapping as setFloat, applied to the decimal text of a double.
      if (   Double.isInfinite(data)
          || Double.isNaN(data)) {
         throw ErrorFactory.createException( -22047);
      }
      try {
          row.writeDecimal(this, String.valueOf(data));
      } catch (SQLException use) {
          if (use.getSQLState().equals("22001")) {
              throw  ErrorFactory.createException( -22047);
          } else {
              throw  ErrorFactory.createException( -22046);
          }
      }
   }

   void setBigDecimal(ColumnValueRow row,
      BigDecimal data) throws SQLException {
      // A null BigDecimal is stored as SQL NULL instead of being converted to text.
      if (data != null) {
          try {
              // toString may use exponent form, e.g. new BigDecimal("1E+3") gives "1E+3", and that
              // text goes to writeDecimal as it is.
              row.writeDecimal(this, data.toString());
          } catch (SQLException use) {
              if (use.getSQLState().equals("22001")) {
                  throw ErrorFactory.createException( -22047);
              } else {
                  throw  ErrorFactory.createException( -22046);
              }
          }
      } else {
          row.setNull(this);
      }
   }

    void setString(StatementHandle statement, ColumnValueRow row,
        String data) throws SQLException {
      // The statement argument is not used; the value is routed through writeString.
      writeString(row, data);
   }

   void writeString(ColumnValueRow row, String data)
          throws SQLException {
      // Unlike the numeric setters, errors from writeDecimal pass through here unchanged.
      row.writeDecimal(this, data);
   }

   // Now the ColumnDescriptor methods & some other methods

   int getPrecision(){ return precision; }
   int getScale(){ return scale; }

   // Maximum number of characters required to display data from the column
   int getDisplaySize() throws SQLException {
      // Decimal and numeric add 2 (precision 10 gives 12); bit subtype gives the precision itself,
      // other integer kinds add 1, and the float kinds add 7 (precision 15 gives 22).
      switch (typeCode) {
         case 2:                  // decimal
         case 31:                 // numeric
            return precision + 2;
         case 3:
         case 28:                 // integer(p)
            switch (subType) {
               case 253:          // bit
                  return precision;
               default:
                  return precision + 1;
            }
         case 4:                  // float(p)
         case 8:                  // float
         case 9:                  // real
         case 10:                 // double precision
            return precision + 7;
         case 6:                  // integer
         case 7:                  // smallint
         case 29:                 // integer
         case 30:                 // smallint
         case 32:                 // bigint
         case 33:                 // bigint
            return precision + 1;
          default:
            // Unknown type codes end in -22046 here and in getSqlType, getTypeName, getObject and
            // getJavaClassName.
            throw ErrorFactory.createException( -22046);
      }
   }

   int getSqlType() throws SQLException {
      switch (typeCode) {
         case 2:
            return java.sql.Types.DECIMAL;
         case 3:
         case 28:
            switch (subType) {
            case 251:
                return java.sql.Types.TINYINT;
            case 253:
                return java.sql.Types.BIT;
            default:
                // Precision picks the width for plain integer(p): 4 gives SMALLINT, 5 to 9 give
                // INTEGER, and 10 or more give BIGINT.
                if ( precision < 5) // smallint ok
                    return java.sql.Types.SMALLINT;
                else if ( precision < 10) // integer ok
            return java.sql.Types.INTEGER;
                else
                    return java.sql.Types.BIGINT;
            }
         case 4:
         case 8:
            return java.sql.Types.FLOAT;
         case 6:
         case 29:
            return java.sql.Types.INTEGER;
         case 7:
         case 30:
            return java.sql.Types.SMALLINT;
         case 9:
            return java.sql.Types.REAL;
         case 10:
            return java.sql.Types.DOUBLE;
         case 31:
            return java.sql.Types.NUMERIC;
         case 32:
         case 33:
            return java.sql.Types.BIGINT;
          default:
            throw ErrorFactory.createException( -22046);
      }
   }

    String getTypeName()
    throws SQLException
    {
      switch (typeCode) {
         case 2:
            // Precision and scale are part of the name, e.g. precision 10 and scale 2 give
            // DECIMAL(10,2).
            return "DECIMAL(" + precision + "," + scale + ")";
         case 3:
         case 28:
            switch (subType) {
               case 251: return "ODBC.TINYINT";
               case 253: return "ODBC.BIT";
               default: return "INTEGER" + "(" + precision + ")";
            }
         case 4:
            return "FLOAT" + "(" + precision + ")";
         case 6:
         case 29:
            return "INTEGER";
         case 7:
         case 30:
            return "SMALLINT";
         case 8:
            return "FLOAT";
         case 9:
            return "REAL";
         case 10:
            return "DOUBLE PRECISION";
         case 31:
            return "NUMERIC(" + precision + "," + scale + ")";
         case 32:
         case 33:
            return "BIGINT";
         default: throw ErrorFactory.createException( -22046);
      }
   }

   Object getObject(StatementHandle statement, ColumnValueRow row)
   throws SQLException {
      // A NULL column returns null before any conversion is attempted.
      if (row.isNullColumn(this)) {
         return null;
      }
      switch (typeCode) {
         case 2:                  // decimal
         case 31:                 // numeric
            return getBigDecimalScaled(row, scale);
         case 3:
         case 28:
            switch (subType) {
               case 251:
                  return new Integer(getInt(row));
               case 253:
                  return new Boolean(getBoolean(row));
               default:
                // Precision 9 yields Integer, 15 yields Long, and 20 or more yields a BigDecimal
                // at the stored scale; getJavaClassName uses the same thresholds, so the two stay
                // in step.
                if ( precision < 10) { // inside integer range
                   return new Integer(getInt(row));
                } else if (precision < 20) { // inside long range
                   return new Long(getLong(row));
                } else {
                   return getBigDecimalScaled(row, scale);
                }
            }
         // Codes 4, 8 and 10 are read as Double, while 9 is read as Float.
         case 4:
         case 8:
         case 10:
            return new Double( getDouble(row));
         case 6:
         case 7:
         case 29:
         case 30:
            return new Integer( getInt(row) );
         case 9:
            return new Float( getFloat(row));
         case 32:
         case 33:
            return new Long( getLong(row));
         default:
            throw ErrorFactory.createException( -22046);
      }
   }

   String getJavaClassName()
   throws SQLException
   {
      // Each case must name the class of the object getObject returns for the same type code and
      // subtype.
      switch (typeCode) {
         case 2:
         case 31:
            return "java.math.BigDecimal";
         case 3:
         case 28:
            switch (subType) {
               case 251:
                  return "java.lang.Integer";
               case 253:
                  return "java.lang.Boolean";
               default:
                if ( precision < 10) { // inside integer range
                   return "java.lang.Integer";
                } else if (precision < 20) { // inside long range
                   return "java.lang.Long";
                } else {
                   return "java.math.BigDecimal";
                }
            }
         case 4:
         case 8:
         case 10:
            return "java.lang.Double";
         case 6:
         case 7:
         case 29:
         case 30:
            return "java.lang.Integer";
         case 9:
            return "java.lang.Float";
         case 32:
         case 33:
            return "java.lang.Long";
          default:
            throw ErrorFactory.createException( -22046);
      }
   }

    String getString(ColumnValueRow row)
    throws SQLException
    {
        int scaleVal;
        // The value passed as the scale tells readDecimal how to format: -1 for the floating
        // kinds, the declared scale for decimal and numeric, and -2 for all the rest.
        switch (typeCode) {
        case 4:
        case 8:
        case 9:
        case 10:
            // floating point values are not rounded
            scaleVal = -1;
            break;
        case 2:
        case 31:
            scaleVal = scale;
            break;
        default:
            scaleVal = -2;
            break;
        }
        return row.readDecimal(this, precision, scaleVal);
    }
}
