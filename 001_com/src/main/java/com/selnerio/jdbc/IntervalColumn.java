/*
 * Represents an interval column on top of NumericColumn, using the inherited precision and scale
 * plus an interval code from 15 to 27 that selects the field layout. From that code it derives a
 * display width, a JDBC type number from 101 to 113, and a type name such as INTERVAL DAY(4) TO
 * SECOND(3). Values pass only as strings, through the ColumnValueCodec's interval routines. Every
 * numeric and boolean getter and setter throws driver error -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;

/** Implementation of interval columns, information is primarily returned in
 * the String form.
 */
final class IntervalColumn extends NumericColumn {

    /**
     * Not checked at construction. Methods that switch on it throw -22046 for an unknown code, and
     * getTypeName can fail earlier on its table lookup.
     */
    private int intervalCode;   // interval kind, codes 15 to 27

    /**
     * Passes the usual column metadata to NumericColumn, which owns precision and scale; only the
     * interval code is kept here.
     */
    IntervalColumn(IntMap map, int sqlTypeIndex,
                                           int stringIndex,
                                           int column,
                                           int length,
                                           boolean nullable,
                                           int _precision,
                                           int intervalValue) throws java.sql.SQLException {
        super(map, sqlTypeIndex, stringIndex, column, length, nullable, _precision);
        intervalCode = intervalValue;
    }

    @Override
    final int getDisplaySize() throws java.sql.SQLException {
        int maxchars;
        // Each case counts the leading-field digits left after removing a fixed offset (and the
        // scale) from precision. It adds 3 for each required trailing field, 1 for the sign, and
        // scale + 1 when there is a fraction. Example: code 24 with precision 12 and scale 3 gives
        // 4 + 3 + 3 + 3 + 1 + 4 = 18.
        switch(intervalCode) {
            case 15: /* Y  */ maxchars = precision - 2 + /* sign */ 1; break;
            case 16: /* M  */ maxchars = precision + /* sign */ 1; break;
            case 17: /* D  */ maxchars = precision - 5 + /* sign */ 1; break;
            case 18: /* H  */ maxchars = precision - 4 + /* sign */ 1; break;
            case 19: /* Mi */ maxchars = precision - 2 + /* sign */ 1; break;
            // Example: precision 8 and scale 3 give 8 - 3 + 1 + 4 = 10. With scale 0 no fraction
            // is counted, so precision 8 gives 9.
            case 20: /* S  */ maxchars = precision - scale + /* sign */ 1 + /* fraction */ (scale>0 ? scale+1 : 0); break;
            case 21: /* Yi */ maxchars = precision - 2 + /* required month */ 3 + /* sign */ 1; break;
            case 22: /* DH */ maxchars = (precision - 5) + /* required hour */ 3 + /* sign */ 1; break;
            case 23: /* DM */ maxchars = (precision - 5) + /* required hour */ 3 + /* required min */ 3 + /* sign */ 1; break;
            case 24: /* DS */ maxchars = (precision - scale - 5) + /* required hour */ 3+ /* required min */ 3 + /* required sec */ 3 + /* sign */ 1 + /* fraction */ (scale>0 ? scale+1 : 0); break;
            case 25: /* HM */ maxchars = (precision - 4) + /* required min */ 3 + /* sign */ 1; break;
            case 26: /* HS */ maxchars = (precision - scale - 4) + /* required min */ 3 + /* required sec */ 3 + /* sign */ 1 + /* fraction */ (scale>0 ? scale+1 : 0); break;
            case 27: /* MS */ maxchars = (precision - scale - 2) + /* required sec */ 3 + /* sign */ 1 + /* fraction */ (scale>0 ? scale+1 : 0); break;
            default: throw DriverUtil.createException(-22046);
        }

        return maxchars;
    }
    
    @Override
    final int getJdbcType() throws java.sql.SQLException {
        // The range check comes first, so the arithmetic below only maps codes 15 to 27 onto 101
        // to 113; for example, code 20 gives 106.
        if (intervalCode < 15 || intervalCode > 27)
            throw DriverUtil.createException(-22046);

        return 101+intervalCode-15;
    }
    
    @Override
    final String getTypeName() throws java.sql.SQLException{
    	// Indexed by intervalCode - 11. For codes 15 to 27, each entry equals the offset that
    	// getDisplaySize subtracts from precision. The first four entries match no valid code.
    	int[] i = {0,0,0,0,2,0,5,4,2,0,2,5,5,5,4,4,2};
    	// Example: code 24 with precision 12 and scale 3 reads offset 5 and yields res 4, giving
    	// INTERVAL DAY(4) TO SECOND(3). Codes below 11 or above 27 fail on this lookup with
    	// ArrayIndexOutOfBoundsException, so only codes 11 to 14 reach the default branch.
    	int res = precision - i[intervalCode - 11] - scale;
    	String tn = "INTERVAL "; 
    	
        switch (intervalCode) {
            case 15: /* Y  */ tn+="YEAR("+res+")";                                                                      ;break;            
            case 16: /* M  */ tn+="MONTH("+res+")" ;                                                                  ;break;
            case 17: /* D  */ tn+="DAY("+res+")";                                                                      ;break;
            case 18: /* H  */ tn+="HOUR("+res+")";                                                                     ;break;
            case 19: /* Mi */ tn+="MINUTE("+res+")";                                                                   ;break;
            // Only the forms that end in seconds print scale as well, but scale is subtracted into
            // res for every form.
            case 20: /* S  */ tn+="SECOND("+res+","+scale+")";                                                                ;break;
            case 21: /* Yi */ tn+="YEAR("+res+") TO MONTH";                                                            ;break;
            case 22: /* DH */ tn+="DAY("+res+") TO HOUR";                                                              ;break;
            case 23: /* DM */ tn+="DAY("+res+") TO MINUTE";                                                            ;break;
            case 24: /* DS */ tn+="DAY("+res+") TO SECOND("+scale+")";                                                 ;break;
            case 25: /* HM */ tn+="HOUR("+res+") TO MINUTE";                                                           ;break;
            case 26: /* HS */ tn+="HOUR("+res+") TO SECOND("+scale+")";                                                ;break;
            case 27: /* MS */ tn+="MINUTE("+res+") TO SECOND("+scale+")";                                              ;break;
            default: throw DriverUtil.createException(-22046);
        }
		return tn;
	}

    @Override
    final Object readValue( StatementContext st, ColumnValueCodec context ) throws java.sql.SQLException
    {
        // The object form of an interval is its string, which matches the class name that
        // getJavaClassName reports.
        return getString(context);
    }

    @Override
    final String getJavaClassName() throws java.sql.SQLException {
        return "java.lang.String";
    }

    @Override
    final String getString(ColumnValueCodec columnValueCodec) throws java.sql.SQLException {
        // Formatting is left to the codec, which receives this column together with its scale and
        // interval code.
        return columnValueCodec.getIntervalString(this, scale, intervalCode);
    }

    @Override
    final long getLong(ColumnValueCodec context) throws java.sql.SQLException {
        // Intervals have no numeric or boolean form here: this getter and the ones below throw
        // -22006, wrapped by wrapError with false as its first argument.
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    @Override
    final double getDouble(ColumnValueCodec context) throws java.sql.SQLException {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    @Override
    final float getFloat(ColumnValueCodec context) throws java.sql.SQLException {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    @Override
    final BigDecimal getBigDecimal(ColumnValueCodec context) throws java.sql.SQLException {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    @Override
    final BigDecimal getScaledBigDecimal(ColumnValueCodec context, int scale) throws java.sql.SQLException {
        throw wrapError(false, DriverUtil.createException(-22006));
    }
    
    @Override
    final boolean getBoolean(ColumnValueCodec context) throws java.sql.SQLException {
        throw wrapError(false, DriverUtil.createException(-22006));
    }

    // --- WRITER OPERATIONS ---

    @Override
    final void writeString( ColumnValueCodec context, String x ) throws java.sql.SQLException
    {
        // The only accepted way to set a value. The codec receives precision as well as scale and
        // code, unlike the read path.
        context.setIntervalFromString(this, precision, scale, intervalCode, x);
    }

    @Override
    final void setBoolean( ColumnValueCodec context, boolean x ) throws java.sql.SQLException
    {
        // Each non-string setter rejects its value with -22006 through wrapSetError, so callers
        // must bind intervals as text.
        throw wrapSetError(DriverUtil.createException(-22006));
    }

    @Override
    final void setBigDecimal( ColumnValueCodec context, BigDecimal x ) throws java.sql.SQLException
    {
        throw wrapSetError(DriverUtil.createException(-22006));
    }

    @Override
    final void setFloat( ColumnValueCodec context, float x ) throws java.sql.SQLException
    {
        throw wrapSetError(DriverUtil.createException(-22006));
    }

    @Override
    final void setDouble( ColumnValueCodec context, double x ) throws java.sql.SQLException
    {
        throw wrapSetError(DriverUtil.createException(-22006));
    }

    @Override
    final void setLong( ColumnValueCodec context, long x ) throws java.sql.SQLException
    {
        throw wrapSetError(DriverUtil.createException(-22006));
    }
}
