/*
 * Base for per-column type handlers: holds one column's metadata, read from a descriptor record in
 * a RowBuffer, and its offsets into a data row, plus default conversions between Java values and a
 * ColumnValueRow. Almost every getter and setter throws error -22006 unless a subclass overrides
 * it. The derived defaults are built on a few overridable methods: narrow integer getters check
 * the range of getLong, narrow integer setters widen to setLong, and getDouble, getFloat and
 * readBigDecimal parse getString. setObject dispatches on the value's class to a typed setter, and
 * the Calendar variants shift times by the calendar's zone and DST offsets. Scale-loss warnings go
 * to the ColumnVisitor given to setWarnings, which must be set before they can occur.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

abstract class ColumnDescriptor
{
    protected String  columnName;
    protected int     tableId;
    protected int     columnNumber;
    protected int     domainId;
    protected int     typeFlags;
    /**
     * Set by both constructors and by setOffsets; dataOutOffset is set only by setOffsets and
     * stays 0 until then.
     */
    protected int     dataOffset;
    protected int     dataOutOffset;
    protected boolean nullable;
    protected int     columnOptions;

	/**
	 * Stays null until setWarnings; withScale dereferences it whenever a value loses scale, so it
	 * must be set first.
	 */
	protected ColumnVisitor  warnings = null;

    /**
     *  Save offset and obtain name from the record buffer.
     */
    ColumnDescriptor( RowBuffer r,
                      int row, int recOff, int offset, boolean nullable,
                      int columnOptions) 
    {
        // The descriptor is read as ints at fixed positions counted from recOff.
        tableId      = r.readInt( recOff + 6 );
        columnNumber = r.readInt( recOff + 7 );
        domainId     = r.readInt( recOff + 8 );
        typeFlags    = r.readInt( recOff + 9 );

        // The entry-offset seek from position recOff+4 is done before the name read at the index
        // from recOff+5, and that read follows the seek.
        r.seekEntryOffset( row, r.readInt( recOff + 4 ));
        columnName = r.readString( r.readInt( recOff+5 ));

            // 6=table, 7=column, 8=domain, 9=typeflags, 4=coloff, 5=colname

        this.dataOffset = offset;
        this.nullable = nullable;
        this.columnOptions = columnOptions;
    }

    /**
     * For a column with no descriptor record: zero ids and flags, an empty name, nullable and no
     * options.
     */
    ColumnDescriptor(int offset)   {
        this.dataOffset = offset;
        tableId = 0; 
        columnNumber = 0; 
        domainId = 0;
        typeFlags = 0; 
        columnName     = "";
        nullable = true;
        columnOptions = 0;
    }

    int getTableId() {
        return tableId; 
    }

    int getColumnNumber() {
        return columnNumber;
    }

	void setWarnings(ColumnVisitor warnings) {
	    this.warnings = warnings;
	}
    
    /**
     * An exception from getTypeName is shown as ERROR! in the text instead of being thrown.
     */
    public String toString() {
        String name;
        try {
            name = getTypeName();

        } catch(Exception ex) {
            name = "ERROR!";
        }
        return 
            "Column " + columnName +
            "\nType name:     " + name + (nullable?" ":" NOT ") + "NULL" +
            "\nTable id:      " + tableId +
            "\nColumn number: " + columnNumber + 
            "\nDomain id:     " + domainId +
            "\nUnnamed:       " + typeFlags +
            "\nData offset:   " + dataOffset +
            "\nData out offset:   " + dataOutOffset +
            "\nData length:   " + getDataLength();
    }

    abstract int getDataLength();
    abstract int getDisplaySize() throws SQLException;
    abstract int getSqlType() throws SQLException;
    abstract String getTypeName() throws SQLException;
    abstract Object getObject( StatementHandle sth, ColumnValueRow dataRow) 
        throws SQLException;
    abstract String getJavaClassName() throws SQLException;
 
    boolean isNullable() { 
        return nullable; 
    }

    boolean isCaseSensitive() { 
        return false;
    }

    boolean isSearchable() { 
        return true;
    }

    boolean isSigned() { 
        return true;
    }

    //  True if the type class digit of the flags is neither 2 nor 3.
    boolean isNotStringOrDate() { 
        // This tests the tens digit of typeFlags. For example, 25 gives 2, 35 gives 3, and 105
        // gives 0.
        return ((typeFlags/10 % 10) != 2) && ((typeFlags/10 % 10) != 3); 
    }

    /**
     * The exact negation of isNotStringOrDate.
     */
    boolean isStringOrDate() {
        return ((typeFlags/10 % 10) == 2) || ((typeFlags/10 % 10) == 3); 
    }

   /**
    * Tens digit 3 only; flags 135 give 3, flags 125 give 2 and are not a date.
    */
   boolean isDate() {
       return ((typeFlags/10 % 10) == 3);
   }

    //  The kind is the hundreds digit of the type flags.
    boolean isKind1() {
        // For example, flags 215 give 215/100 = 2, then 2 % 10 = 2, so only isKind2 is true.
        // Negative flags give a negative digit, so none of the three match.
        return typeFlags/100 % 10 == 1;
    }

    boolean isKind2() {
        return typeFlags/100 % 10 == 2;
    }

    boolean isKind3() {
        return typeFlags/100 % 10 == 3;
    }

    InputStream getBinaryStream(StatementHandle sth, ColumnValueRow dataRow)
        throws SQLException
    { 
        throw ErrorFactory.createException(-22006); 
    }
 
    /**
     * Parses the subclass's getString text: SQL NULL gives null, and blank or unparseable text
     * gives -22021. For example, " 12.50 " is trimmed and becomes 12.50 with scale 2.
     */
    protected BigDecimal readBigDecimal( ColumnValueRow dataRow )
	throws SQLException
    {
	String text = getString( dataRow );

	if ( text == null ) {

	    return null;

	}

	text = text.trim();

	if( text.length() == 0 ) {

	    throw ErrorFactory.createException( -22021 );

	}

	try {

	    return new BigDecimal( text );

	}

	catch( NumberFormatException e ){

	    throw ErrorFactory.createException( -22021 );

	}

    }

    /**
     * Rounds half-even to the requested scale and adds warning -22040 only when digits are
     * dropped. For example, 2.345 at scale 2 gives 2.34 with a warning, while 2.5 at scale 3 gives
     * 2.500 without one.
     */
    protected BigDecimal withScale( BigDecimal value, int scale )
	throws SQLException
    {

	if( value.scale() > scale ) {

	    warnings.addWarning(
		    ErrorFactory.toSQLWarning(
			ErrorFactory.createException( -22040 ) ) );

	}

	return value.setScale( scale, BigDecimal.ROUND_HALF_EVEN );

    }

    /**
     * Returns the parsed value with its own scale, unchanged.
     */
    BigDecimal getBigDecimal( ColumnValueRow dataRow )
	throws SQLException
    {
	return readBigDecimal( dataRow );
    }

    BigDecimal getBigDecimalScaled( ColumnValueRow dataRow, int scale )
	throws SQLException
    { 
	BigDecimal value = readBigDecimal( dataRow );

	// A NULL column skips rescaling, so no warning can arise.
	if( value != null ) {

	    value = withScale( value, scale );

	}

	return value;
    }
 
    InputStream getCharacterStream(StatementHandle sth, ColumnValueRow dataRow)
    throws SQLException
    { 
        throw ErrorFactory.createException(-22006); 
    }
 
    boolean getBoolean(ColumnValueRow dataRow) throws SQLException
    { 
        throw ErrorFactory.createException(-22006); 
    }

    /**
     * The cast drops high bits and the comparison catches that. For example, 300 casts to 44,
     * which differs, so -22047 is thrown. A subclass must override getLong, or this throws -22006.
     */
    byte getByte(ColumnValueRow dataRow) throws SQLException { 
        long intval = getLong(dataRow);
        byte value = (byte)intval;
	    if ( intval != value ) {
	        throw ErrorFactory.createException(-22047);
	    }
	    return value;
    }

    byte[] getBytes(ColumnValueRow dataRow ) 
    throws SQLException { 
        throw ErrorFactory.createException(-22006); 
    }

    Date getDate(ColumnValueRow dataRow) throws SQLException { 
        throw ErrorFactory.createException(-22006); 
    }

    /**
     * SQL NULL reads as 0.0. Text that overflows, such as "1e400" or "Infinity", gives -22047,
     * "NaN" gives -22046, and unparseable text gives -22021. The SQLExceptions thrown inside the
     * try are not NumberFormatExceptions, so they pass through unchanged.
     */
    double getDouble(ColumnValueRow dataRow) throws SQLException {
        String text = getString(dataRow);
        if ( text == null) {
            return 0.0;
        }
        try {
            double value = Double.valueOf(text).doubleValue();
            if ( Double.isInfinite(value) ) {
                throw ErrorFactory.createException(-22047);
            }
            if ( Double.isNaN(value) ) {
                throw ErrorFactory.createException(-22046);
            }
            return value;
       } catch (java.lang.NumberFormatException e) {
           throw ErrorFactory.createException(-22021);
       }
    }

    /**
     * Same rules as getDouble at float range, so "1e39" already overflows to Infinity and gives
     * -22047.
     */
    float getFloat(ColumnValueRow dataRow) throws SQLException {
        String text = getString(dataRow);
        if ( text == null) {
            return (float)0.0;
        }
        try {
            float value = Float.valueOf(text).floatValue();
            if ( Float.isInfinite(value) ) {
                throw ErrorFactory.createException(-22047);
            }
            if ( Float.isNaN(value) ) {
                throw ErrorFactory.createException(-22046);
            }
            return value;
       } catch (java.lang.NumberFormatException e) {
           throw ErrorFactory.createException(-22021);
       }
    }

    /**
     * For example, 3000000000 casts to -1294967296, which differs, so -22047 is thrown.
     */
    int getInt(ColumnValueRow dataRow) throws SQLException { 
        long intval = getLong(dataRow);
        int value = (int)intval;
	    if ( intval != value )  {
	        throw ErrorFactory.createException(-22047);	
	    }
        return value;
    }

    long getLong(ColumnValueRow dataRow) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    /**
     * For example, 40000 casts to -25536, which differs, so -22047 is thrown.
     */
    short getShort(ColumnValueRow dataRow) throws SQLException { 
        long intval = getLong(dataRow);
        short value = (short)intval;
	    if ( intval != value )  {
	        throw ErrorFactory.createException(-22047);
	    }
        return value;
    }

    /**
     * getDouble, getFloat and readBigDecimal all depend on a subclass overriding this.
     */
    String getString(ColumnValueRow dataRow) throws SQLException { 
        throw ErrorFactory.createException(-22006); 
    }

    String getNString(ColumnValueRow dataRow) throws SQLException { 
        throw ErrorFactory.createException(-22006); 
    }

    Time getTime2(ColumnValueRow dataRow) throws SQLException { 
        throw ErrorFactory.createException(-22006); 
    }

    Timestamp getTimestamp(ColumnValueRow dataRow) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    InputStream getAsciiStream(StatementHandle sth, ColumnValueRow dataRow)
    throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setBinaryStreamN(StatementHandle sth, ColumnValueRow to, 
                          InputStream value, int chars) 
    throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setBigDecimal(ColumnValueRow to, BigDecimal value) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setBinaryStream(StatementHandle sth, ColumnValueRow to, 
                         InputStream value, int bytes) 
    throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setBoolean(ColumnValueRow to, boolean value) throws SQLException
    {
        throw ErrorFactory.createException(-22006); 
    }

    /**
     * Byte, int and short setters widen to setLong, so a subclass needs to override only setLong.
     */
    void setByte(ColumnValueRow to, byte value) throws SQLException {
        setLong(to,value);
    }

    void setBytes(StatementHandle sth, ColumnValueRow to, byte[] value ) 
    throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setCharacterStream(StatementHandle sth, ColumnValueRow to, 
                            Reader value, int chars) 
    throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setDate(ColumnValueRow to, Date value) throws SQLException
    {
        throw ErrorFactory.createException(-22006); 
    }

    void setDouble(ColumnValueRow to, double value) throws SQLException
    {
        throw ErrorFactory.createException(-22006); 
    }

    void setFloat(ColumnValueRow to, float value) throws SQLException
    {
        throw ErrorFactory.createException(-22006); 
    }

    void setInt(ColumnValueRow to, int value) throws SQLException {
        setLong(to,value);
    }

    void setLong(ColumnValueRow to, long value) throws SQLException
    {
        throw ErrorFactory.createException(-22006); 
    }

    /**
     * sqlType is not used; the only check is nullability, and a NOT NULL column gives -22029.
     */
    void setNull(ColumnValueRow to, int sqlType) throws SQLException
    {
        if ( nullable == false ) {
            throw ErrorFactory.createException(-22029); 
        }
        to.setNull( this );
    }

    /**
     * typeName is ignored; the behaviour is that of setNull.
     */
    void setNullNamed(ColumnValueRow to, int sqlType, String typeName) throws SQLException
    {
        setNull(to, sqlType);
    }

    /**
     * Null follows the same nullability rule as setNull. Other values go to the setter for their
     * runtime class. Byte, Short, Character and any other unlisted class fall through to -22006.
     * java.sql.Date, Time and Timestamp are separate subclasses, so their order here does not
     * change which setter is chosen.
     */
    void setObject(
        StatementHandle sth, ColumnValueRow to, Object value) 
    throws SQLException {
        if (value == null) {
            if ( nullable == false ) {
                throw ErrorFactory.createException(-22029); 
            }
            to.setNull(this);
            return;
        }
        if ( value instanceof java.lang.String ) {
            setString(sth, to,(String)value);
        }  else if ( value instanceof java.math.BigDecimal ) {
            setBigDecimal(to,(java.math.BigDecimal)value);
        }  else if ( value instanceof java.lang.Boolean ) {
            setBoolean(to,((java.lang.Boolean)value).booleanValue());
        }  else if ( value instanceof java.lang.Integer ) {
            setInt(to,((java.lang.Integer)value).intValue());
        }  else if ( value instanceof java.lang.Long ) {
            setLong(to,((java.lang.Long)value).longValue());
        }  else if ( value instanceof java.lang.Float ) {
            setFloat(to,((java.lang.Float)value).floatValue());
        }  else if ( value instanceof java.lang.Double ) {
            setDouble(to,((java.lang.Double)value).doubleValue());
        }  else if ( value instanceof byte[] ) {
            setBytes(sth, to,(byte[])value);
        }  else if ( value instanceof java.sql.Date ) {
            setDate(to,(java.sql.Date)value);
        }  else if ( value instanceof java.sql.Time ) {
            setTime(to, (java.sql.Time)value);
        }  else if ( value instanceof java.sql.Timestamp ) {
            setTimestamp(to, (java.sql.Timestamp)value);
        }  else if ( value instanceof java.sql.Clob ) {
            setClob(sth, to, (java.sql.Clob)value);
        }  else if ( value instanceof java.sql.Blob ) {
            setBlob(sth, to, (java.sql.Blob)value);
        }  else {
            throw ErrorFactory.createException(-22006);
        }
    }

    /**
     * scale is not used here; the value is handled as by setObject.
     */
    void setObjectScaled(
        StatementHandle sth, ColumnValueRow to, Object value, int scale) 
    throws SQLException {
        setObject(sth, to, value);
    }

    /**
     * Both scale and precision are not used here.
     */
    void setObjectPrecision(
        StatementHandle sth, ColumnValueRow to, Object value, int scale, int precision) 
    throws SQLException {
        setObject(sth, to, value);
    }

    void setShort(ColumnValueRow to, short value) throws SQLException {
        setLong(to,value);
    }

    void setString(
      StatementHandle sth, ColumnValueRow to, String value ) 
    throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setTime(ColumnValueRow to, Time value) throws SQLException
    {
        throw ErrorFactory.createException(-22006); 
    }

    void setTimestamp(ColumnValueRow to, Timestamp value) throws SQLException
    {
        throw ErrorFactory.createException(-22006); 
    }

    void setAsciiStream(
        StatementHandle sth, ColumnValueRow to, InputStream value, int bytes) 
    throws SQLException {
         throw ErrorFactory.createException(-22006); 
     }

 ////////////////////////////////////////////////////////////////////////
//
//    JDBC 2 methods
//

    Array getArray(ColumnValueRow dataRow) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    java.sql.Blob getBlob(StatementHandle sth, ColumnValueRow dataRow) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    Reader getCharacterStreamN(StatementHandle sth, ColumnValueRow dataRow)
    throws SQLException {
	throw ErrorFactory.createException(-22006); 
    }

    java.sql.Clob getClob(StatementHandle sth, ColumnValueRow dataRow) throws SQLException {
	throw ErrorFactory.createException(-22006); 
    }

    /**
     * Shifts the Date returned by getDate in place, forward by the calendar's zone plus DST
     * offsets. For example, a calendar at UTC+2 with no DST adds 7200000 ms. cal.get reads these
     * offsets for the calendar's own current time, not for the value's time.
     */
    Date getDateCal(ColumnValueRow dataRow, Calendar cal) throws SQLException {
	Date d = getDate(dataRow);
	if (d == null) {
	    return null;
	}
	int tzOffset  =  cal.get(Calendar.ZONE_OFFSET);
	int dstOffset =  cal.get(Calendar.DST_OFFSET);
	d.setTime(d.getTime() + (long)tzOffset + (long)dstOffset);
	return d;
    }

    Object getObjectMap(StatementHandle sth, ColumnValueRow dataRow, Map m) 
    throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    Ref getRef(ColumnValueRow dataRow) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    /**
     * Same forward shift as getDateCal, applied to the Time from getTime2.
     */
    Time getTimeCal(ColumnValueRow dataRow, Calendar cal) throws SQLException {
	Time t = getTime2(dataRow);
	if (t == null) {
	    return null;
	}
	int tzOffset  =  cal.get(Calendar.ZONE_OFFSET);
	int dstOffset =  cal.get(Calendar.DST_OFFSET);
	t.setTime(t.getTime() + (long)tzOffset + (long)dstOffset);
	return t;
    }

    /**
     * Same forward shift, applied to the Timestamp from getTimestamp.
     */
    Timestamp getTimestampCal(ColumnValueRow dataRow, Calendar cal) throws SQLException {
	Timestamp ts = getTimestamp(dataRow);
	if (ts == null) {
	    return null;
	}
	int tzOffset  =  cal.get(Calendar.ZONE_OFFSET);
	int dstOffset =  cal.get(Calendar.DST_OFFSET);
	ts.setTime(ts.getTime() + (long)tzOffset + (long)dstOffset);
	return ts;
    }

    void setArray(ColumnValueRow dataRow, Array x) throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setBlob(StatementHandle sth, ColumnValueRow to, java.sql.Blob value)  
    throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setClob(StatementHandle sth, ColumnValueRow to, java.sql.Clob value)  
    throws SQLException {
        throw ErrorFactory.createException(-22006); 
    }

    void setDateCal(ColumnValueRow dataRow, Date x, Calendar cal) throws SQLException {
	    // A copy of x is shifted, so the caller's Date keeps its value after the call. This
	    // is the reverse of the getter shift.
	    Date d = new Date(x.getTime());
	    // For example, a UTC+2 calendar with no DST subtracts 7200000 ms, which undoes the
	    // getter's shift.
	    int tzOffset  =  cal.get(Calendar.ZONE_OFFSET);
	    int dstOffset =  cal.get(Calendar.DST_OFFSET);
	    d.setTime(d.getTime() - (long)tzOffset - (long)dstOffset);
	    setDate(dataRow, d);
    }

    void setRef(ColumnValueRow dataRow, Ref x) throws SQLException {
        throw ErrorFactory.createException(-22006);    
    }

    void setTimeCal(ColumnValueRow dataRow, Time x, Calendar cal) throws SQLException {
	// A copy of x is shifted, so the caller's Time keeps its value after the call.
	Time t = new Time(x.getTime());
	int tzOffset  =  cal.get(Calendar.ZONE_OFFSET);
	int dstOffset =  cal.get(Calendar.DST_OFFSET);
	t.setTime(t.getTime() - (long)tzOffset - (long)dstOffset);
	setTime(dataRow, t);
    }
    
    void setTimestampCal(ColumnValueRow dataRow, 
                         Timestamp x, Calendar cal) 
    throws SQLException {
	// A copy of x is shifted, so the caller's Timestamp keeps its value after the call.
	Timestamp ts = new Timestamp(x.getTime());
	int tzOffset  =  cal.get(Calendar.ZONE_OFFSET);
	int dstOffset =  cal.get(Calendar.DST_OFFSET);
	ts.setTime(ts.getTime() - (long)tzOffset - (long)dstOffset);
	setTimestamp(dataRow, ts);
    }

    /**
     * The only place that sets dataOutOffset.
     */
    void setOffsets(int offset, int out) { 
	  dataOffset = offset; 
	  dataOutOffset = out; 
    }

     /**
      * Left-pads with zeros to 10 characters. For example, "5" becomes "0000000005"; a string of
      * 10 or more characters is returned as it is.
      */
     String padLeft10(String str) 
    {
        if (str.length() < 10) {
            return ErrorFactory.repeatChar('0',10-str.length()) + str;
        }
        return str;
    }

	//  Pads on the left with zeros so that the fraction point lands at index 19,
	//  giving a string like '00nn-nn-nn HH:MM:SS.xxxxxx'.
	
     String padLeft19(String str) 
    {
        // For example, a point at index 17 gets 2 zeros. With no point, start is -1 and 20 zeros
        // are prepended.
        int start =  str.lastIndexOf('.');
        if (start < 19) {
            return ErrorFactory.repeatChar('0',19-start) + str;
        }
        return str;
    }
   }
