/*
 * Reads and writes numeric column values in a row and reports their JDBC metadata, with behaviour
 * chosen by a type code and a domain id from a descriptor buffer. The first constructor decodes
 * precision, scale, type code and domain id from fixed offsets after dataStartPos. Values pass
 * through Row's numeric get and set methods. The metadata methods switch over the same codes and
 * throw -22046 for any code they do not list. The float, double and BigDecimal setters hand the
 * row decimal text and map row failures onto two driver errors.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

class MimNumericColumn extends Column {

    protected int datatype;    // Selnerio type.
    protected int domainId;    // Selnerio simple/distinct type id.
    protected int precision;
    protected int scale;

    MimNumericColumn(IntMap siib,
                     int dataStartPos,
                     int nullsStartPos,
                     int nullStartByte,
                     boolean optional,
                     int position) {
        super(siib, dataStartPos, nullsStartPos, nullStartByte,
                optional, position);

        // Offsets are relative to dataStartPos: +1 type code, +2 precision, +3 scale, +8 domain
        // id.
        precision      = siib.getInt(dataStartPos + 2);
        scale          = siib.getInt(dataStartPos + 3);
        // The stored code may be negative; taking its absolute value lets both signs select the
        // same case in every switch below.
        datatype       = Math.abs(siib.getInt(dataStartPos + 1));
        domainId       = siib.getInt(dataStartPos + 8);
    }

    /**
     * datatype and domainId stay 0, which matches no case, so the metadata methods and getObject
     * throw -22046 for such a column, while getString treats it like an integer code.
     */
    MimNumericColumn(int pos, int prec, int scale) {
        super(pos);
        this.precision = prec;
        this.scale     = scale;
    }

    /**
     * Storage size depends only on precision and is computed by JDBC.sizeofSelnerioNumeric.
     */
    int getLength() {
        return(JDBC.sizeofSelnerioNumeric(precision));
    }

    long getLong(Row row) throws SQLException {
        return row.getSelnerioNumericAsLong(this, this.precision);
    }

    /**
     * Only stored values 1 and 0 are accepted; any other value, such as 2 or -1, raises -22047
     * instead of counting as true.
     */
    boolean getBoolean(Row row) throws SQLException {
        long l = getLong(row);
        if (l == 1) {
            return true;
        } else if (l == 0) {
            return false;
        } else {
            throw JDBC.newException(-22047);
        }
    }

    void setBoolean(Row row, boolean b) throws SQLException  {
        if (b) {
            setLong(row, 1);
        } else {
            setLong(row, 0);
        }
    }

    void setLong(Row row, long data) throws SQLException  {
         row.setSelnerioNumeric(this, data);
    }

    // Set float/double

    void setFloat(Row row, float f) throws SQLException {
        // Infinity and NaN are rejected before any conversion; other values go to the row as text,
        // e.g. 1.5f becomes "1.5".
        if (Float.isInfinite(f) || Float.isNaN(f)) {
            throw JDBC.newException(-22047);
        } else {
            try {
                 row.setSelnerioNumeric(this, String.valueOf(f));
            } catch (SQLException e) {
                // A row failure with SQLSTATE 22001 is reported as -22047, and every other row
                // failure as -22046, so the row's own exception is not passed on.
                if (e.getSQLState().equals("22001")) {
                    throw JDBC.newException(-22047);
                } else {
                    throw JDBC.newException(-22046);
                }
            }
        }
    }

    void setDouble(Row row, double d) throws SQLException {
        if (Double.isInfinite(d) || Double.isNaN(d)) {
            throw JDBC.newException(-22047);
        } else {
            try {
                row.setSelnerioNumeric(this, String.valueOf(d));
            } catch (SQLException e) {
                if (e.getSQLState().equals("22001")) {
                    throw JDBC.newException(-22047);
                } else {
                    throw JDBC.newException(-22046);
                }
            }
        }
    }

    // Set BigDecimal

    void setBigDecimal(Row row, BigDecimal d) throws SQLException {
        // A null BigDecimal stores SQL NULL; a non-null one is sent as its toString text, e.g.
        // 12.50 as "12.50".
        if (d != null) {
            try {
                row.setSelnerioNumeric(this, d.toString());
            } catch (SQLException e) {
                if (e.getSQLState().equals("22001")) {
                    throw JDBC.newException(-22047);
                } else {
                    throw JDBC.newException(-22046);
                }
            }
        } else {
            row.setSelnerioNull(this);
        }
    }

    /**
     * The communicator is ignored; the text reaches the row without the error remapping the float,
     * double and BigDecimal setters apply.
     */
    void setString(Communicator com,
                   Row row, String argument) throws SQLException {
        setString(row,argument);
    }

    void setString(Row row, String argument) throws SQLException {
        row.setSelnerioNumeric(this, argument);
    }

    int getPrecision() {
        return precision;
    }

    int getScale() {
        return scale;
    }

    // The datatype codes are named as in getColumnTypeName().
    int getColumnDisplaySize() throws SQLException {
        // Adds room beyond the digit count per type group: code 6 with precision 10 gives 11, code
        // 2 with precision 10 gives 12, and code 8 with precision 15 gives 22.
        switch(datatype){
         case 6:
         case 7:
         case 29:
         case 30:
         case 32:
         case 33: return precision+1;
         case 3:
         case 28:
            // For codes 3 and 28, domain id 253 adds nothing, so precision 1 gives 1; every other
            // domain adds one.
            switch(domainId){
             case 253:
                return(precision);
             default:
                return(precision+1);
            }
         case 2:
         case 31:  return precision+2;
         case 4:
         case 8:
         case 9:
         case 10:
                                        return(precision+7);
         default: throw JDBC.newException(-22046);
        }
    }

    int getColumnType() throws SQLException {
        int type;

        switch(datatype) {
        case 3:
        case 28:
            switch(domainId) {
                case 253:
                    type = Types.BIT;
                    break;
                case 251:
                    type = Types.TINYINT;
                    break;
                default:
                    // Outside domains 253 and 251 the smallest integer type that fits the
                    // precision is chosen: 4 gives SMALLINT, 9 gives INTEGER, 10 or more gives
                    // BIGINT.
                    if       (precision < 5)    type = Types.SMALLINT;
                    else if   (precision < 10)   type = Types.INTEGER;
                    else                         type = Types.BIGINT;
               }
            break;

        case 6:
        case 29:
                                        type=Types.INTEGER;   break;
        case 7:
        case 30:
                                        type=Types.SMALLINT;  break;
        case 2:
                                        type=Types.DECIMAL; break;
        case 31:
                                        type=Types.NUMERIC; break;
        case 4:
        case 8:
                                        type=Types.FLOAT;   break;
        case 10:
                                        type=Types.DOUBLE;  break;
        case 9:
                                        type=Types.REAL;    break;
        case 32:
        case 33:
                                        type=Types.BIGINT;  break;
        default:
                                        throw JDBC.newException(-22046);
        }
        return(type);
    }

    String getColumnTypeName() throws SQLException
    {
        switch(datatype){
            case 3:
            case 28:
                switch(domainId){
                 case 253:
                    return("ODBC.BIT");
                 case 251:
                    return("ODBC.TINYINT");
                 default:
                    return("INTEGER("+precision+")");
                }
            case 6:
            case 29:
                return("INTEGER");
            case 7:
            case 30:
                return("SMALLINT");
            case 2:
                return("DECIMAL("+precision+","+scale+")");
            case 31:
                return("NUMERIC("+precision+","+scale+")");
            case 4:
                return("FLOAT("+precision+")");
            case 8:
                return("FLOAT");
            case 9:
                return("REAL");
            case 10:
                return("DOUBLE PRECISION");
            case 32 :
            case 33 :
                return("BIGINT");
            default:
                throw JDBC.newException(-22046);
        }
    }

    Object getObject(Communicator com, Row row) throws SQLException {
        // SQL NULL returns null before the type switch, so none of the getters below is called for
        // it.
        if (row.checkSelnerioNull(this)) {
            return null;
        }

        switch (datatype){
            case 31 :
            case 2 :
                return getBigDecimal(row, scale);
            case 4:
            case 8:
            case 10:
                return(new Double(getDouble(row)));
            case 9:
                return(new Float(getFloat(row)));
            case 3:
            case 28:
                switch(domainId){
                 case 253:
                                                //ODBC.BIT, returned as Boolean.
                    return(new Boolean(getBoolean(row)));
                 case 251:
                                                //ODBC.TINYINT.
                    return(new Integer(getInt(row)));
                 default:
                    // These cut-offs differ from getColumnType: below 10 gives Integer, 10 to 19
                    // Long, 20 or more BigDecimal, so precision 4 is reported as SMALLINT yet
                    // returned as Integer.
                    if       (precision < 10)   return(new Integer(getInt(row)));
                    else if   (precision < 20)  return(new Long(getLong(row)));
                    else     return getBigDecimal(row, scale);
                }
            case 6:
            case 7:
            case 29:
            case 30:
                return(new Integer(getInt(row)));

            case 32 :
            case 33 :
                    return(new Long(getLong(row)));
            default:
                throw JDBC.newException(-22046);
          }
    }

    String getClassName() throws SQLException {
        // Each code, domain id and precision here names the class that getObject returns for the
        // same case, so both switches must change together.
        switch (datatype){
            case 31 :
            case 2 :
                return "java.math.BigDecimal";
            case 4:
            case 8:
            case 10:
                return "java.lang.Double";
            case 9:
                return "java.lang.Float";
            case 3:
            case 28:
                switch(domainId){
                 case 253:
                    //ODBC.BIT, returned as Boolean.
                    return "java.lang.Boolean";
                 case 251:
                    //ODBC.TINYINT.
                    return "java.lang.Integer";
                 default:
                    if       (precision < 10)   return "java.lang.Integer";
                    else if   (precision < 20)  return "java.lang.Long";
                    else             return "java.math.BigDecimal";
                }
            case 6:
            case 7:
            case 29:
            case 30:
                return "java.lang.Integer";
            case 32 :
            case 33 :
                return "java.lang.Long";
            default:
                throw JDBC.newException(-22046);
        }
    }

    String getString(Row row) throws SQLException {
        // The decimals argument is scale for codes 31 and 2, -1 for codes 4, 8, 9 and 10, and -2
        // for every other code.
        int decimals = -2;

        switch (datatype) {
            case 31 :
            case 2 :
                decimals = scale;
                break;
            case 4:
            case 8:
            case 9:
            case 10:
                decimals = -1;
                break;
        }

        return row.getSelnerioNumericAsString(this, this.precision, decimals);
    }
}
