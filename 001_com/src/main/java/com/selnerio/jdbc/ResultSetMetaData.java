/*
 * Parses the result-set descriptions in a server reply into typed column metadata and answers the
 * JDBC ResultSetMetaData queries from them. readAll walks the reply and builds one instance per
 * described result set. Each constructor reads its header, turns every column descriptor into a
 * column object through createColumn, and records the offset where the next description begins.
 * Row sizes summed during parsing feed the buffer and row-limit helpers. Catalog, schema and type
 * names need a second request, which ensureLoaded makes lazily under the connection lock;
 * findColumnIndex maps names to 1-based positions through a lazily built uppercase index.
 */
package com.selnerio.jdbc;

import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ResultSetMetaData implements java.sql.ResultSetMetaData {

	String name;
	int type;
	/**
	 * Columns parsed after the main ones; for result types 42 and 43 they are the only column
	 * objects, since columns is then an empty array.
	 */
	ColumnMetaData[] extraColumns = null;
	int extraColumnCount = 0;
	ColumnMetaData[] columns = null;
	private int columnCount = 0;
	// byte length without alignment
	int rowLength;
	/**
	 * Length rounded up to a multiple of 4, e.g. 13 becomes (13+3) & ~3 = 16; when any extra
	 * column is unicode or binary it holds the aligned stream length instead.
	 */
	int rowAlignedLength;
	/**
	 * Maps uppercase names, and once loaded also qualified names, to 1-based indexes; null until
	 * the first name lookup.
	 */
	private Hashtable columnIndex = null;
	/**
	 * True once the qualified keys have been added, which can only happen after loaded is set.
	 */
	private boolean indexBuilt;
	Connection connection;
	String name1;
	private boolean loaded = false;
	String name2;
	/**
	 * Offset just past the last column descriptor read; readAll starts the next result set's
	 * description there.
	 */
	private int endOffset;
	String extraName = null;
	/**
	 * Set by createColumn when it builds a LOB column with this as parent.
	 */
	private boolean hasStreamColumn = false;
	protected boolean hadStreamColumn = false;

	private ResultSetMetaData(IntMap Buf, int arrayPos, int subTableOffset, int m4Length, int SQLCAlength) throws java.sql.SQLException {
		connection = Buf.getConnection();
		int externalType;
		// Header fields are read relative to subTableOffset: type, name position and length,
		// column count, extra column count and, on newer servers, a second name.
		type = Buf.getInt(subTableOffset+1);
		Buf.setIntPos(arrayPos, Buf.getInt(subTableOffset+1+5));
		int columnNameLen;
		if ((columnNameLen = Buf.getInt(subTableOffset+1+6)) > 0)
			name = Buf.readStrLatin1orNcharChars(columnNameLen);
		else
			name = "";
		Buf.getInt(subTableOffset+1+7);
		name1 = null;
		name2 = null;
		// The first column descriptor lies m4Length past the header, and each further descriptor
		// follows SQLCAlength later.
		int pos = subTableOffset + m4Length;
		int rowLength = 0;

		columnCount = Buf.getInt(subTableOffset+1+3);
		if (columnCount > 0) {
			if (type != 42 && type != 43) {
				columns = new ColumnMetaData[columnCount];
				for(int i = 0; i < columnCount; i++) {
					// Each column gets its running byte offset in the row, so for lengths 4 and 8
					// the second column starts at 4 and rowLength ends at 12.
					ColumnMetaData col = createColumn(Buf, arrayPos, pos, SQLCAlength, 0, rowLength, i+1, this);
					columns[i] = col;
					rowLength += col.getDataLength();
					pos += SQLCAlength;
				}
				rowAlignedLength = (rowLength+3) & ~3;
			}
			else {
				columns = new ColumnMetaData[0];
				// For types 42 and 43 the descriptors carry names rather than columns; a zero at
				// this field means name1 and, with two descriptors, name2 are read, otherwise only
				// name2.
				externalType = Buf.getInt(pos+1+3);
				if (externalType == 0) {
					Buf.setIntPos(arrayPos, Buf.getInt(pos+1+3));
					name1 = Buf.readStrLatin1orNcharChars(Buf.getInt(pos+1+4));
					if (columnCount == 2) {
						pos += SQLCAlength;
						Buf.setIntPos(arrayPos, Buf.getInt(pos+1+3));
						name2 = Buf.readStrLatin1orNcharChars(Buf.getInt(pos+1+4));
					}
				}
				else {
					Buf.setIntPos(arrayPos, Buf.getInt(pos+1+3));
					name2 = Buf.readStrLatin1orNcharChars(Buf.getInt(pos+1+4));
				}
			}
		}
		// The constructor's first createColumn loop may have set hasStreamColumn for LOB main
		// columns; that result is kept here and the flag is cleared so it reflects only the extra
		// columns.
		hadStreamColumn = hasStreamColumn;
		hasStreamColumn = false;
		rowLength = 0;
		int rowStreamLength = 0;
		extraColumnCount = Buf.getInt(subTableOffset+1+4);
		if (extraColumnCount > 0) {
			extraColumns = new ColumnMetaData[extraColumnCount];
			for(int i = 0; i < extraColumnCount; i++) {
				// For result types 42 and 43 the datatypes of the extra columns are set here
				if (type == 42 || type == 43) {
					switch(extraColumnCount) {
						case 1:
							// The type code is written into the descriptor before createColumn
							// reads it, so these extra columns take their type from this choice
							// rather than from the reply.
							if (name1 == null)
								Buf.setInt(pos+1+1, 128);
							else
								Buf.setInt(pos+1+1, 18);
							break;
						case 2:
							if (i == 0)
								Buf.setInt(pos+1+1, 128);
							else
								Buf.setInt(pos+1+1, 18);
					}
				}
				ColumnMetaData col = createColumn(Buf, arrayPos, pos, SQLCAlength, rowLength, rowStreamLength, i+1, this);
				extraColumns[i] = col;
				// Non-unicode columns count toward rowLength, while unicode and binary columns
				// count toward a separate stream length; a binary column counts in both.
				if (!col.isUnicode()) {
					rowLength += col.getDataLength();
				}
				if (col.isUnicode() || col.isBinary()) {
					rowStreamLength += col.getDataLength();
				}
				pos += SQLCAlength;
			}
		}
		this.rowLength = rowLength;
		if (rowStreamLength != 0)
			this.rowAlignedLength = (rowStreamLength+3) & ~3;
		if (connection.getServerVersion() >= 65) {
			int originalTableNameOffset = Buf.getInt(subTableOffset+1+10);
			int originalTableNameLen;
			if ((originalTableNameLen = Buf.getInt(subTableOffset+1+11)) > 0) {
				Buf.setIntPos(arrayPos, originalTableNameOffset);
				// The name length is multiplied by 3 before reading, so the read covers three
				// bytes per character.
				extraName = Buf.readNCHARStr(originalTableNameLen * 3);
			}
		}
		this.endOffset = pos;
	}

	/**
	 * Hands the same owner to every column, extra columns first, so all of them report to one
	 * WasNullSetter.
	 */
	final void applyTo(WasNullSetter rsb) {
		for(int i = 0; i < extraColumnCount; i++)
			extraColumns[i].setParent(rsb);
		for(int i = 0; i < columnCount; i++)
			columns[i].setParent(rsb);
	}
	
	/**
	 * Groups type codes into categories 1 to 11; both the 52 and the 82 groups yield 6, and any
	 * code not listed throws error -22053 with the code as argument.
	 */
	static int mapTypeCategory(int typ) throws java.sql.SQLException {
		switch (typ) {
		case 12:
			return 9;
		case 13:
			return 10;
		case 14:
			return 11;
		case 3:
		case 4:
		case 9:
		case 10:
		case 6:
		case 7:
			return 5;
		case 52:
		case 53:
		case 78:
		case 79:
		case 80:
		case 86:
		case 87:
		case 88:
		case 103:
		case 104:
			return 6;
		case 82:
		case 81:
		case 83:
		case 89:
		case 90:
		case 91:
		case 54:
		case 55:
			return 6;
		case 42:
		case 43:
			return 7;
		case 47:
		case 48:
			return 8;
		case 5:
		case 8:
			return 2;
		case 2:
			return 1;
		case 77:
		case 105:
			return 3;
		case 58:
		case 59:
		case 16:
		case 85:
		case 84:
		case 57:
		case 1:
			return 1;
		case 18:
		case 117:
		case 118:
		case 67:
		case 68:
		case 45:
		case 66:
		case 22:
		case 28:
		case 41:
		case 21:
		case 17:
		case 46:
		case 39:
		case 116:
		case 27:
		case 75:
		case 29:
		case 30:
		case 31:
		case 19:
		case 23:
		case 92:
		case 32:
		case 107:
		case 98:
		case 33:
		case 56:
		case 71:
		case 72:
		case 20:
		case 38:
		case 65:
		case 44:
		case 70:
		case 74:
		case 34:
		case 35:
		case 51:
		case 11:
		case 50:
		case 26:
		case 61:
		case 24:
		case 62:
		case 124:
		case 125:
		case 76:
		case 114:
		case 93:
		case 108:
		case 94:
		case 99:
		case 25:
		case 63:
		case 73:
		case 64:
		case 126:
		case 69:
		case 120:
		case 113:
		case 121:
		case 122:
		case 36:
		case 111:
		case 109:
		case 123:
		case 110:
		case 112:
		case 40:
		case 60:
		case 37:
		case 95:
		case 96:
		case 97:
		case 49:
			return 4;
		default:
			throw DriverUtil.createExceptionWithArg(-22053, String.valueOf(typ));
		}
	}

	/**
	 * Indexes are 1-based, so the valid range is 1 to columnCount; with no columns every index
	 * throws -22023.
	 */
	final void checkColumnIndex(int i) throws java.sql.SQLException {
		if (i <= 0 || i > columnCount)
			throw DriverUtil.createExceptionWithTwoArgs(-22023, String.valueOf(i), String
					.valueOf(columnCount));
	}

	final void checkExtraColumnIndex(int i) throws java.sql.SQLException {
		if (i <= 0 || i > extraColumnCount)
			throw DriverUtil.createExceptionWithTwoArgs(-22024, String.valueOf(i), String
					.valueOf(extraColumnCount));
	}

	/**
	 * Builds one column from the descriptor at pos; its first field is the type code, negated when
	 * the column is nullable, so -2 gives a nullable numeric column.
	 */
	static ColumnMetaData createColumn(IntMap Buf, int arrayPos, int pos,
			int SQLCAlength, int rowLength, int rowStreamLength, int no,
			ResultSetMetaData parent) throws java.sql.SQLException {
		int extdatatype;
		boolean nullable;
		if ((nullable = ((extdatatype = Buf.getInt(pos+1)) < 0)))
			extdatatype = -extdatatype;
		ColumnMetaData col;
		switch (extdatatype) {
		case 2:
		case 8:
		case 6:
		case 7:
		case 3:
		case 4:
		case 9:
		case 10:
			col = new NumericColumn(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no);
			break;
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			col = new NumericColumn(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no);
			break;
		case 34:
		case 35:
			col = new BinaryColumn(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no, extdatatype == 35);
			break;
		case 37:
		case 38:
		case 41:
			// The last argument is 0, 1 or 4 for codes 37, 38 and 41.
			col = new LobColumn(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no, extdatatype - 37);
			if (parent != null)
				parent.hasStreamColumn = true;
			break;
		case 42:
			col = new BooleanColumn(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no);
			break;
		case 1:
		case 40:
		case 39:
		case 11:
			// The first flag is true for codes 39 and 40, the second for codes 11 and 40.
			col = new CharType(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no, 
					extdatatype == 40 || extdatatype == 39,
					extdatatype == 11 || extdatatype == 40);
			break;
		case 36:
			int typeinfoFlags = Buf.getInt(pos+1+10);
			int referenceType = Buf.getInt(pos+1+11);
			assert Buf.getInt(pos+1+7) == 0;
			assert referenceType != 0;
			// The attribute count is the field read as typeinfoFlags, and the attribute
			// descriptors start at the offset stored in the struct's own descriptor.
			StructColumn structCol = new StructColumn(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no, referenceType,
					typeinfoFlags, parent);
			int subCol = Buf.getInt(pos + 1 + 9);
			assert subCol > pos;
			// Attributes start one byte past the struct's own offsets and follow each other by
			// their data lengths, so attributes of 4 and 8 bytes under a struct at 10 sit at 11
			// and 15.
			int rowLength2 = rowLength + 1;
			int rowStreamLength2 = rowStreamLength + 1;
			for(int i = 0; i < typeinfoFlags; i++) {
				structCol.attributes[i] = createColumn(Buf, arrayPos, subCol, SQLCAlength, rowLength2,
						rowStreamLength2, no, parent);
				int subLen = structCol.attributes[i].getDataLength();
				rowLength2 += subLen;
				rowStreamLength2 += subLen;
				subCol += SQLCAlength;
			}
			col = structCol;
			break;
		case 12:
			col = new DateType(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no);
			break;
		case 13:
			col = new TimeType(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no);
			break;
		case 14:
			col = new TimestampType(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no);
			break;
		default:
			// Codes 15 to 27 reach this branch because none of them has its own case above; any
			// other unknown code throws -22025.
			if (extdatatype >= 15 && extdatatype <= 27)
				col = new IntervalColumn(Buf, arrayPos, pos, SQLCAlength, rowLength, nullable, no, extdatatype);
			else
				throw DriverUtil.createExceptionWithArg(-22025, String.valueOf(extdatatype));
			break;
		}
		// Both offsets are set after construction, so a struct column and each of its attributes
		// carry offsets computed by the caller.
		col.setOffsets(rowLength, rowStreamLength);
		return col;
	}

	/**
	 * Counts the dots by hopping from the first to the last, e.g. "S.T.C" gives first 1, last 3,
	 * one hop, result 2.
	 */
	private static int countDots(String str) {
		int last = str.lastIndexOf('.');
		int first = str.indexOf('.');
		if (first == -1)
			return 0;
		if (first == last)
			return 1;
		int k = 1;
		int i = first;
		while (i < last) {
			k++;
			i = str.indexOf('.', i+1);
		}
		return k;
	}

	final int findColumnIndex(String columnName) throws java.sql.SQLException {
		buildNameIndex();
		// Lookups are case-insensitive because every key and the searched name are uppercased.
		Integer index = (Integer)columnIndex.get(columnName.toUpperCase());
		// A dotted name may be qualified, so the catalog and schema names are fetched and the
		// index is extended before the second try.
		if (index == null && columnName.indexOf('.') >= 0) {
			ensureLoaded();
			buildNameIndex();
			index = (Integer)columnIndex.get(columnName.toUpperCase());
		}
		if (index == null) {
			// Compose a part of the column names as info string
			int MAX_INFO_LENGTH = 256;
			ResultSetMetaData md = this;
			String toFind = columnName;
			String[] keys = new String[md.columnIndex.size()];
			int q = 0;
			// The error message only offers names with the same number of dots as the requested
			// one.
			int dots = countDots(toFind);
			for (Enumeration e = md.columnIndex.keys(); e.hasMoreElements();) {
				String s = (String)e.nextElement();
				if (dots == countDots(s)) {
					keys[q++] = s;
				}
			}
			if (q > 0)
				Arrays.sort(keys, 0, q);
			int m = 0, n = 0;
			// n becomes the sorted position where the requested name would be inserted, and m sits
			// just before it.
			while (n < q && keys[n].compareTo(toFind) < 0)
				n++;
			m = n-1;
			int total = 0;
			// The window widens alternately downward and upward, one name at a time, until it
			// holds every candidate or its names total at least 256 characters; for keys A, B, D,
			// E and "C" it takes D, B, E, A in turn.
			while ((n > 0 || m < q-1) && total < MAX_INFO_LENGTH) {
				if (n > 0 && (((m-n) & 1) == 0 || m >= q-1)) {
					total += keys[--n].length();
				}
				else if (m < q-1) {
					total += keys[++m].length();
				}
			}
			String info;
			if (n <= m) {
				StringBuilder infoBuf = new StringBuilder(total+q);
				for(int i = n; i <= m; i++) {
					if (i == n)
						infoBuf.append(". Some of the available column names are:");
					infoBuf.append(' ');
					if (keys[i].indexOf(' ') >= 0) {
						infoBuf.append("\"");
						infoBuf.append(keys[i]);
						infoBuf.append("\"");
					}
					else
						infoBuf.append(keys[i]);
				}
				info = infoBuf.toString();
			}
			else
				info = ". There were no column names in the result set.";
			throw DriverUtil.createExceptionWithTwoArgs(-22026, columnName, info);
		}
		return index.intValue();
	}

	/**
	 * Fetches the extra details of the result columns, then of the parameters, under the connection lock. The buffer is capped at 20000 bytes,
	 * and only the first pass retries on error -19053, using Buf as the new buffer. If no column
	 * writes anything, loaded stays false and the next call tries again.
	 */
	final void ensureLoaded() throws java.sql.SQLException {
		if (!loaded) {
			synchronized (connection) {
				connection.checkOpen();
				// The request buffer gets 100 bytes per column with a cap of 20000, e.g. 300 bytes
				// for three columns.
				MimBuf iBuf = connection.newMimBuf(Math.min(20000, (columnCount + extraColumnCount) * 100));
				for(int pass = 0; pass < 2; pass++) {
					IntMap Buf = iBuf.allocateMap();
					int pos = 4;
					for(int i = 0; i < columnCount + extraColumnCount; i++) {
						// Every column appends its request at pos and returns the next position;
						// the reply is read back in the same column order, so both loops must
						// visit columns identically.
						pos = (i < columnCount ? columns[i] : extraColumns[i - columnCount]).writeTo(Buf, pos);
					}
					if (pos > 4) {
						Buf.setHeaderRanges(pos-1, pos-1);

						IntMap dBuf;
						try {
							// Servers below version 65 use request code 26, newer ones 32.
							if (connection.getServerVersion() < 65)
								dBuf = Buf.fetchResult(26);
							else
								dBuf = Buf.fetchResult(32);
							dBuf.getInt(2);
							pos = 3;
							for(int i = 0; i < columnCount + extraColumnCount; i++)
								pos = (i < columnCount ? columns[i] : extraColumns[i - columnCount]).readFrom(dBuf, pos);
							dBuf.setInt(3, 0);
						}
						catch(java.sql.SQLException e) {
							if (e.getErrorCode() == -19053 && pass <= 0) {
								iBuf = Buf;
								continue; // retry
							}
							throw e;
						}
						loaded = true;
						return;
					}
				}
			}
		}
	}

	private void buildNameIndex() {
		if (columnIndex == null) {
			// Plain column names are keyed first; a later duplicate overwrites an earlier one, so
			// the highest index of a repeated name wins.
			columnIndex = new Hashtable(columnCount);
			for(int i = 0; i < columnCount; i++) {
				columnIndex.put(columns[i].getColumnName().toUpperCase(), Integer.valueOf(i+1));
			}
			indexBuilt = false;
		}
		// The qualified keys need the loaded names, so this part runs on the first call after
		// ensureLoaded has succeeded.
		if (!indexBuilt && loaded) {
			for(int i = 0; i < columnCount; i++) {
				try {
					String key = columns[i].getCatalogName()+"."+columns[i].getColumnName();
					columnIndex.put(key.toUpperCase(), Integer.valueOf(i+1));
				}
				catch(java.sql.SQLException dummy) {
				}
				try {
					String key = columns[i].getSchemaName()+"."+columns[i].getCatalogName()+"."+columns[i].getColumnName();
					columnIndex.put(key.toUpperCase(), Integer.valueOf(i+1));
				}
				catch(java.sql.SQLException dummy) {
				}
			}
			indexBuilt = true;
		}
	}

	static ResultSetMetaData[] readAll(IntMap Buf) throws java.sql.SQLException {
		Buf = Buf.copyBuffer();
		// The header gives the position used for string reads, the number of result sets, the
		// first description's offset, the header length and the descriptor stride.
		int pos = Buf.getInt(1+1) + 1;
		int AoI = Buf.getInt(1+3);
		int m1Length = Buf.getInt(1+4);
		int m2Length = Buf.getInt(1+5);
		int columnLength = Buf.getInt(1+6);
		ResultSetMetaData rsmd[] = new ResultSetMetaData[AoI];
		for(int i = 0; i < AoI; i++) {
			rsmd[i] = new ResultSetMetaData(Buf, pos, m1Length, m2Length, columnLength);
			// Each description starts where the previous one ended.
			m1Length = rsmd[i].endOffset;
		}
		return rsmd;
	}

	static int totalRowCount(IntMap Buf) throws java.sql.SQLException {
		int ret = 0;
		// The row-count area's offset and length come from header fields 8 and 9; the area starts
		// with three header ints, and the rest splits evenly into one entry per result set.
		int m3Pos = 1 + Buf.getInt(8);
		int pos = m3Pos, len = Buf.getInt(9);
		int AoI = Buf.getInt(1+3);
		int rowsPos, rowsLen = len-(1+1+1);
		// Length 15 with 3 result sets gives 12 bytes and a stride of 4; a length that does not
		// divide evenly throws -22046, and zero result sets divides by zero.
		if ((rowsPos = rowsLen/AoI)*AoI != rowsLen)
			throw DriverUtil.createExceptionWithArg(-22046, "row count array");
		int m3Len = len;
		for(pos += 1+1+1; pos < m3Pos+m3Len; pos += rowsPos) {
			int rc;
			// Only positive counts are summed, so negative entries do not lower the total.
			if ((rc = Buf.getInt(pos)) > 0)
				ret += rc;
		}
		return ret;
	}

	static int[] readRowCounts(IntMap Buf) throws java.sql.SQLException {
		int m3Pos = 1 + Buf.getInt(8);
		int pos = m3Pos, len = Buf.getInt(9);
		int AoI = Buf.getInt(1+3);
		int megaRows[] = new int[AoI];
		int rowsPos, rowsLen = len-(1+1+1);
		if ((rowsPos = rowsLen/AoI)*AoI != rowsLen)
			throw DriverUtil.createExceptionWithArg(-22046, "row count array");
		int m3Len = len;
		pos += 1+1+1;
		for(int k = 0; pos < m3Pos+m3Len; k++, pos += rowsPos) {
			int rc;
			// Negative counts are reported as -2, the value of Statement.SUCCESS_NO_INFO.
			if ((rc = Buf.getInt(pos)) < 0) {
				rc = -2;
			}
			megaRows[k] = rc;
		}
		return megaRows;
	}

	@Override
	public final String getCatalogName(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		// The four name getters below need data from ensureLoaded, so their first call may make a
		// server request.
		ensureLoaded();
		return columns[index-1].getTableName();
	}

	@Override
	public final int getColumnCount() throws java.sql.SQLException {
		return columnCount;
	}

	@Override
	public final int getColumnDisplaySize(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		ColumnMetaData col = columns[index - 1];
		return col.getDisplaySize();
	}
	
	@Override
	public final String getColumnLabel(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		return columns[index-1].getColumnName();
	}

	@Override
	public final String getColumnName(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		return columns[index-1].getColumnName();
	}

	@Override
	public final int getColumnType(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		return getTypeAt(columns, index);
	}

	@Override
	public final String getColumnTypeName(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		ensureLoaded();
		return columns[index-1].getDomainName();
	}

	@Override
	public final int getPrecision(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		return getPrecisionAt(columns, index);
	}

	@Override
	public final int getScale(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		return getScaleAt(columns, index);
	}

	@Override
	public final String getSchemaName(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		ensureLoaded();
		return columns[index-1].getSchemaName();
	}

	@Override
	public final String getTableName(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		ensureLoaded();
		return columns[index-1].getCatalogName();
	}

	@Override
	public final boolean isAutoIncrement(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		return false;
	}

	@Override
	public final boolean isCaseSensitive(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		ColumnMetaData col = columns[index - 1];
		return col.isAutoIncrement(); 
	}

	@Override
	public final boolean isCurrency(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		return false;
	}

	@Override
	public final boolean isDefinitelyWritable(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		ColumnMetaData col = columns[index - 1];
		return col.isBlob();
	}

	@Override
	public final int isNullable(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		ColumnMetaData col = columns[index - 1];
		if ( col.isNullable() ) {
			return columnNullable; 
		} else {
			return columnNoNulls;
		}
	}

	@Override
	public final boolean isReadOnly(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		ColumnMetaData col = columns[index - 1];
		return col.isNotLob();
	}

	@Override
	public final boolean isSearchable(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		return true;
	}

	@Override
	public final boolean isSigned(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		ColumnMetaData col = columns[index - 1];
		return col.isSearchable(); 
	}

	@Override
	public final boolean isWritable(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		ColumnMetaData col = columns[index - 1];
		return col.isLob(); 
	}
	
	@Override
	public final String getColumnClassName(int index) throws java.sql.SQLException {
		checkColumnIndex(index);
		return getClassNameAt(columns, index);
	}

	final int getRowLength(int scratchColumnCount) {
		return rowLength;
	}

	/**
	 * The rows-per-call hint scales the aligned row length, which DriverUtil.ceilDiv4 and times4
	 * then process.
	 */
	final int getBufferSize(int rowsPerCallHint) {
		return DriverUtil.times4(DriverUtil.ceilDiv4(rowAlignedLength*rowsPerCallHint));
	}

	final int getMaxRows(int bufferSize) {
		// The limit is a fixed 500000 bytes divided by the aligned row length, e.g. 31250 rows of
		// 16 bytes; a zero length throws ArithmeticException.
		return 500000/rowAlignedLength;
	}

	static boolean isSignedAt(ColumnMetaData[] cols, int index) throws java.sql.SQLException {
		ColumnMetaData col = cols[index-1];
		return col.isSearchable();
	}

	final int getPrecisionAt(ColumnMetaData[] cols, int index) throws java.sql.SQLException {
		switch (getTypeAt(cols, index)) {
		case Types.CHAR:
		case Types.VARCHAR:
			ColumnMetaData col = cols[index-1];
			// Character columns report their display size as precision; binary columns below
			// report half of it, e.g. 10 for a display size of 20.
			return col.getDisplaySize();
		case Types.BIT:
		case Types.FLOAT:
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.REAL:
		case Types.DOUBLE:
			NumericColumn ncol = (NumericColumn)cols[index-1];
			return ncol.getPrecision();
		case Types.BINARY:
		case Types.VARBINARY:
			col = cols[index-1];
			return col.getDisplaySize()/2;
		default:
			return 0;
		}
	}

	final int getScaleAt(ColumnMetaData[] cols, int index) throws java.sql.SQLException {
		int typ;
		if ((typ = getTypeAt(cols, index)) == Types.NUMERIC || typ == Types.DECIMAL) {
			NumericColumn ncol = (NumericColumn)cols[index-1];
			// A negative scale is reported as 0.
			return Math.max(0, ncol.getScale());
		}
		else
			return 0;
	}

	static int getTypeAt(ColumnMetaData[] cols, int index) throws java.sql.SQLException {
		ColumnMetaData col = cols[index-1];
		return col.getJdbcType();
	}
	
	static String getClassNameAt(ColumnMetaData[] cols, int index) throws java.sql.SQLException {
		ColumnMetaData col = cols[index-1];
		return col.getJavaClassName();
	}
	
	@Override
	public final boolean isWrapperFor(Class arg0) throws java.sql.SQLException {
		// Neither wrapper method succeeds; both always throw -22000.
		throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
	}

	@Override
	public final Object unwrap(Class arg0) throws java.sql.SQLException {
		throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
	}
}
