/*
 * Describes an SQL interval column: typeId, 15 to 27, selects the interval kind, and precision and
 * scale are turned into a display size, a name such as INTERVAL DAY(2) TO SECOND(3), and a scale
 * code. Values are read and written only as strings through ColumnValue, and every numeric or
 * boolean getter or setter throws error -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;

final class IntervalType extends ExactNumericType
{
  private int typeId;

  IntervalType(IntMap map,int precision, int scale, int maxDigits, boolean nullable,  int jdbcType, int selnerioID) throws java.sql.SQLException
  {
    super(map, precision, scale, maxDigits, nullable, jdbcType);
    typeId = selnerioID;
  }

  final int getPrecision() throws java.sql.SQLException
  {
    // Each case subtracts from precision the digits the trailing fields take, then adds one, three
    // per further field, and scale+1 when there are fractional seconds; for type 24 with precision
    // 12 and scale 3 this gives 12-3-5+3+3+3+1+4 = 18.
    switch (typeId)
    {
      case 15: // interval year
        return precision-2+1;
      case 16: // interval month
        return precision+1;
      case 17: // interval day
        return precision-5+1;
      case 18: // interval hour
        return precision-4+1;
      case 19: // interval minute
        return precision-2+1;
      case 20: // interval second(p)
        return precision-scale+1+(scale>0?scale+1:0);
      case 21: // interval year to month
        return precision-2+3+1;
      case 22: // interval day to hour
        return precision-5+3+1;
      case 23: // interval day to minute
        return precision-5+3+3+1;
      case 24: // interval day to second(p)
        return precision-scale-5+3+3+3+1+(scale>0?scale+1:0);
      case 25: // interval hour to minute
        return precision-4+3+1;
      case 26: // interval hour to second(p)
        return precision-scale-4+3+3+1+(scale>0?scale+1:0);
      case 27: // interval minute to second(p)
        return precision-scale-2+3+1+(scale>0?scale+1:0);
      default:
        throw SqlErrors.newException(-22046);
    }
  }

  final int getScale() throws java.sql.SQLException
  {
    if(typeId < 15 || typeId > 27)
    {
      throw SqlErrors.newException(-22046);
    }
    else
    {
      // Maps types 15 through 27 onto the consecutive codes 101 through 113, so type 20 gives 106.
      return 101 + (typeId - 15);
    }
  }

  final String readTypeName() throws java.sql.SQLException
  {
    String intervalName = null;
    // Indexed by typeId-11, these match the amounts getPrecision subtracts for each kind, so lp is
    // the leading field precision; type 21 with precision 6 and scale 0 gives lp 4 and INTERVAL
    // YEAR(4) TO MONTH.
    int padding[] = { 0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2 };
    // Computed before the switch, so a typeId below 11 or above 27 fails on the array index
    // instead of reaching the default case.
    int lp = precision - padding[typeId-11]-scale;

    switch(typeId)
    {
    case 15:
      intervalName = "INTERVAL YEAR(" + lp + ")";
      break;
    case 16:
      intervalName = "INTERVAL MONTH(" + lp + ")";
      break;
    case 17:
      intervalName = "INTERVAL DAY(" + lp + ")";
      break;
    case 18:
      intervalName = "INTERVAL HOUR(" + lp + ")";
      break;
    case 19:
      intervalName = "INTERVAL MINUTE(" + lp + ")";
      break;
    case 20:
      intervalName = "INTERVAL SECOND(" + lp + "," + scale + ")";
      break;
    case 21:
      intervalName = "INTERVAL YEAR(" + lp + ") TO MONTH"; 
      break;
    case 22:
      intervalName = "INTERVAL DAY(" + lp + ") TO HOUR";
      break;
    case 23:
      intervalName = "INTERVAL DAY(" + lp + ") TO MINUTE";
      break;
    case 24:
      intervalName = "INTERVAL DAY(" + lp + ") TO SECOND(" + scale + ")";
      break;
    case 25:
      intervalName = "INTERVAL HOUR(" + lp + ") TO MINUTE";
      break;
    case 26:
      intervalName = "INTERVAL HOUR(" + lp + ") TO SECOND(" + scale + ")";
      break;
    case 27:
      intervalName = "INTERVAL MINUTE(" + lp + ") TO SECOND(" + scale + ")";
      break;
    default :
        throw SqlErrors.newException(-22046);
    }
    return intervalName;
  }
  
  /**
   * Interval values are returned in their string form, which matches getClassName.
   */
  final Object getValue(SessionContext ctx, ColumnValue cv) throws java.sql.SQLException {
      return getString(cv);
  }
  
  final String getClassName() throws java.sql.SQLException
  {
    return "java.lang.String";
  }
  
  final String getString(ColumnValue cv) throws java.sql.SQLException
  {
    // Passes this type together with scale and typeId, and leaves the formatting to ColumnValue.
    return cv.getIntervalString(this, scale, typeId);
  }

  final long getLong(ColumnValue cv) throws java.sql.SQLException
  {
    // Getters wrap -22006 through describeException with false, while the setters below use
    // describeError.
    throw describeException(false, SqlErrors.newException(-22006));
  }

  final double getDouble(ColumnValue cv) throws java.sql.SQLException
  {
    throw describeException(false, SqlErrors.newException(-22006));
  }

  final float getFloat(ColumnValue cv) throws java.sql.SQLException
  {
    throw describeException(false, SqlErrors.newException(-22006));
  }

  final BigDecimal readBigDecimal(ColumnValue cv) throws java.sql.SQLException
  {
    throw describeException(false, SqlErrors.newException(-22006));
  }

  final BigDecimal getBigDecimalScaled(ColumnValue cv, int scale) throws java.sql.SQLException
  {
    throw describeException(false, SqlErrors.newException(-22006));
  }

  final boolean getBoolean(ColumnValue cv) throws java.sql.SQLException
  {
    throw describeException(false, SqlErrors.newException(-22006));
  }

  final void setStringFor(SessionContext ctx, ColumnValue cv, String value) throws java.sql.SQLException
  {
    // The only write path: strings are handed to ColumnValue along with precision, scale and
    // typeId.
    cv.setIntervalFromString(this, precision, scale, typeId, value);
  }

  final void setBoolean(ColumnValue cv, boolean value) throws java.sql.SQLException
  {
    throw describeError(SqlErrors.newException(-22006));
  }

  final void setBigDecimal(ColumnValue cv, BigDecimal value) throws java.sql.SQLException
  {
    throw describeError(SqlErrors.newException(-22006));
  }

  final void setFloat(ColumnValue cv, float value) throws java.sql.SQLException
  {
    throw describeError(SqlErrors.newException(-22006));
  }

  final void setDouble(ColumnValue cv, double value) throws java.sql.SQLException
  {
    throw describeError(SqlErrors.newException(-22006));
  }

  final void setLong(ColumnValue cv, long value) throws java.sql.SQLException
  {
    throw describeError(SqlErrors.newException(-22006));
  }
}
