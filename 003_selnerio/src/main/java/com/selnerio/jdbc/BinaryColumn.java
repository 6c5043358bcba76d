/*
 * Handles a fixed or varying binary column for result-set metadata, getters and prepared-statement
 * setters. A column is varying only when a numeric length field (vlen) exists, stored one byte
 * past the data area. Reads use that stored length, and setters update it after writing the bytes.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

class BinaryColumn extends Column {

	private MimNumericColumn vlen = null;	// binary varying; null = not varying
	private int length; 					// max length

	BinaryColumn(IntMap intMap, int nr, int offset, int dataOffset,
				 boolean nullable, int which, boolean varDef)
		throws SQLException {

		super(intMap, nr, offset, dataOffset, nullable, which);
		// The maximum byte length is read two positions past the column offset in intMap.
		length = intMap.getInt(offset+2);

		if (varDef) {
			// The length field's precision must be 1 to 5, otherwise -22080 is raised.
			int len = JDBC.toVarFieldPrecision(length);
			if (len > 5 || len < 1)
				//Something weird happened. Report it.
				throw JDBC.newException(-22080, "BINARY",
										Integer.toString(length));
			vlen = new MimNumericColumn(dataOffset+length+1, len, 0);
		}
	}

	int getLength() {
		// Total width is the data, one extra byte, and the length field if any. For example, a
		// fixed column of length 10 gives 11.
		return length+1+(vlen==null?0:vlen.getLength());
	}

	private int getActualLength(Row row) throws SQLException {
		if (vlen == null)
			return length;
		// Fixed columns always report their full declared length.
		return vlen.getInt(row);
	}

	private void setActualLength(Row row, int size) throws SQLException{
		if (vlen != null)
			vlen.setInt(row, size);
	}

	//
	//  Methods backing ResultSetMetaData
	//
	int getColumnDisplaySize() {
		return length*2;
	}

	int getColumnType() {
		if (vlen == null)
			return Types.BINARY;
		else
			return Types.VARBINARY;
	}

	String getColumnTypeName() {
		if (vlen == null)
			return "BINARY(" + length + ")";
		else
            return "BINARY VARYING(" + length + ")";
	}

	//
	//  Methods backing ResultSet.getXXX
	//

	Object getObject(Communicator con, Row row) throws SQLException {
		return row.getSelnerioCharAsBytes(this, getActualLength(row));
	}

    String getClassName() throws SQLException {
        return "[B";
    }

	byte[] getBytes(Row row) throws SQLException {
		return row.getSelnerioCharAsBytes(this, getActualLength(row));
	}

	String getString(Row row) throws SQLException {
		return row.getSelnerioBinaryAsString(this, getActualLength(row));
	}

	InputStream getBinaryStream(Communicator con, Row row)
		throws SQLException {

		return row.getSelnerioCharAsAsciiStream(this, getActualLength(row),
											 1);
	}

    /**
     * Numeric reads are rejected with -22006.
     */
    float getFloat(Row row) throws SQLException {
	throw JDBC.newException(-22006); }

    double getDouble(Row row) throws SQLException {
	throw JDBC.newException(-22006); }

    BigDecimal getBigDecimal(Row row) throws SQLException {
	throw JDBC.newException(-22006); }

    BigDecimal getBigDecimal(Row row, int scale) throws SQLException {
	throw JDBC.newException(-22006); }

	boolean isCaseSensitive() {
	return false; }

    boolean isSigned() {
	return false; }

	//
	//  Methods backing PreparedStatement.setXXX
	//
	void setBytes(Communicator con, Row row, byte []x) throws SQLException {
		row.setSelnerioBinary(this, length, x);
		// A null value leaves the stored length untouched.
		if (x != null)
			setActualLength(row, x.length);
	}

	void setString(Communicator con, Row row, String s) throws SQLException{
		setString(row, s);
	}

	void setString(Row row, String s) throws SQLException{
		row.setSelnerioBinary(this, length, s);
		if (s != null)
			setActualLength(row, JDBC.selnerioGetBytes(s).length/2); 
	}

	void setAsciiStream(Row row, InputStream x, int dataLength)
		throws SQLException {

		int subLength =
			row.setStream(this, length, x, dataLength, 1);
		// A negative result from setStream means the write failed, so the length is not updated.
		if (subLength >= 0)
			// call succeeded
			setActualLength(row, subLength);
	}

	void setBinaryStream(Communicator con, Row row, InputStream x,
						 int dataLength) throws SQLException {

		int subLength =
			row.setStream(this, length, x, dataLength, 3);
		if (subLength >= 0)
			// call succeeded
			setActualLength(row, subLength);
	}

	void setOffset(int dataOffset, int dataWriteOffset) {
		this.dataOffset = dataOffset;
		this.dataOutOffset = dataWriteOffset;
		// Keeps vlen directly after the data area when the column is relocated.
		if (vlen != null)
			vlen.setOffset(dataOffset+length+1, dataWriteOffset+length+1);
	}

}
