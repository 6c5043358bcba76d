/*
 * Turns one reply buffer of integer words into metadata for each statement it describes, and
 * answers JDBC metadata calls from the columns built. parseMetaData reads the reply header, then
 * runs the constructor once per statement; each constructor reads its own header and a run of
 * fixed-length column descriptors, handing each one to createColumn. The constructor fills two
 * lists: `columns`, which every JDBC method indexes, and `dataColumns`, which holds the columns
 * built in the second descriptor pass. Catalog, schema, table and type names come from a second
 * server round trip that runs only when one of them is asked for. The static row-count readers
 * parse a separate value list in the same reply.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ResultSetMetaData implements java.sql.ResultSetMetaData
{
    /**
     * Read from the statement header: word +5 gives its offset from basePos and word +6 its
     * length; the value is empty when that length is zero or less.
     */
    String tableName;
    /**
     * Header word +1. The values 'M' and 'i' mark a procedure result, and 42 and 43 select the
     * base-name branch in the constructor.
     */
    int    objectKind;

    /**
     * Columns built in the second descriptor pass and marked as parameters; only simple and BLOB
     * types are added to it.
     */
    ColumnList dataColumns = null;
    int dataColumnCount = 0;
    /**
     * The columns that JDBC column indexes refer to; a null list counts as zero columns in
     * columnCount.
     */
    ColumnList columns = null;
    /**
     * Maps upper-cased names to 1-based column numbers; it stays null until buildNameIndex first
     * runs.
     */
    private Hashtable columnIndex;

    /**
     * indexBuilt records that qualified names were added to columnIndex; namesResolved is set only
     * after loadColumnDetails gets a reply.
     */
    private boolean indexBuilt, namesResolved = false;

    Connection connection;

    /**
     * Both names are set only for kinds 42 and 43, from the leading descriptors, and are null
     * otherwise.
     */
    String baseTableName;
    String baseColumnName;

    private int endOffset;

    /**
     * Stays null unless the server version is 65 or higher and the header gives a nonzero length.
     */
    String ncharName = null;

    // true if the result set contains LOB columns
    private boolean hasLobColumns = false;

    /**
     * basePos is the origin for string offsets; headerLen is the number of words before the first
     * descriptor; every descriptor takes descriptorLen words.
     */
    private ResultSetMetaData(IntMap intMap, int basePos, int descriptorOff, int headerLen, int descriptorLen) throws SQLException
    {
        connection  = intMap.connection;
        objectKind  = intMap.getInt(descriptorOff + 1);
        // A procedure result has no first descriptor pass, and its `columns` list is filled from
        // the data descriptors instead.
        boolean procedureResult = objectKind == 'M' || objectKind == 'i';
        // Moves the string read position to basePos plus the offset in header word +6, so the
        // table name is read from there.
        intMap.setIntPos(basePos, intMap.getInt(descriptorOff + 1 + 5));
        int tmp;
        if ((tmp = intMap.getInt(descriptorOff + 1 + 6)) > 0)
            tableName = intMap.readStrLatin1orNcharChars(tmp);
        else
            tableName = "";
        intMap.getInt(descriptorOff + 1 + 7);
        baseColumnName = baseTableName = null;

        // columnOff moves one descriptor at a time, and its final value becomes endOffset.
        int columnOff = descriptorOff + headerLen;
        // Header word +3 holds the number of descriptors in the first pass.
        if (!procedureResult && (tmp = intMap.getInt(descriptorOff + 1 + 3)) > 0) {
            // For kinds 42 and 43 these descriptors carry only names; `columns` stays empty, so
            // these kinds report no columns.
            if (objectKind != 42 && objectKind != 43 ) {
                columns = new ColumnList(intMap, tmp);
                for (int k = 0; k < tmp; k++) {
                    columns.addColumn(createColumn(intMap, basePos, columnOff, descriptorLen,
                                                   k+1, this, false));
                    columnOff += descriptorLen;
                }
            } else {
                columns = new ColumnList(intMap, 0);

                // A zero in the first descriptor's word +4 means it holds the base table name, and
                // a second descriptor, if present, holds the column name; otherwise the first one
                // holds the column name.
                if (intMap.getInt(columnOff+1+3) == 0) {
                    intMap.setIntPos(basePos, intMap.getInt(columnOff+1+3));
                    baseTableName = intMap.readStrLatin1orNcharChars(
                        intMap.getInt(columnOff+1+4));

                    if (tmp == 2) {
                        columnOff += descriptorLen;
                        intMap.setIntPos(basePos, intMap.getInt(columnOff+1+3));
                        baseColumnName = intMap.readStrLatin1orNcharChars(
                            intMap.getInt(columnOff+1+4));
                    }
                } else {
                    intMap.setIntPos(basePos, intMap.getInt(columnOff+1+3));
                    baseColumnName = intMap.readStrLatin1orNcharChars(
                        intMap.getInt(columnOff+1+4));
                }
            }
        }
        // Only LOB columns from the data pass below remain recorded, because the flag is cleared
        // after the first pass.
        hasLobColumns = false;
        // Header word +4 holds the number of data descriptors; they follow directly after those
        // read above.
        dataColumnCount = intMap.getInt(descriptorOff + 1 + 4);

        if (dataColumnCount > 0) {
            dataColumns = new ColumnList(intMap, dataColumnCount);

            if (procedureResult)
                columns = new ColumnList(intMap, dataColumnCount);

            for (int k = 0; k < dataColumnCount; k++) {
                // For kinds 42 and 43, descriptor word +2 is overwritten before the column is
                // built. With one data column it gets 128 when there is no base table name and
                // 0x12 when there is; with two data columns the first gets 128 and the second
                // 0x12.
                if (objectKind == 42 || objectKind == 43 ) {
                    switch (dataColumnCount) {
                    case 1:
                        if (baseTableName == null)
                            intMap.setInt(columnOff+1+1, 128);
                        else
                            intMap.setInt(columnOff+1+1, 0x12);
                        break;
                    case 2:
                        if (k == 0)
                            intMap.setInt(columnOff+1+1, 128);
                        else
                            intMap.setInt(columnOff+1+1, 0x12);
                        break;
                    }
                }

                ColumnBase column =
                    createColumn(intMap, basePos, columnOff, descriptorLen, k+1, this,
                                 true);

                // A BLOB column goes into both lists, but `columns` gets a copy, so the two lists
                // hold different instances. A column that is none of the three types is added to
                // neither list.
                if (column.isSimpleType() || column.isBlobType()) {
                    dataColumns.addColumn(column);
                }

                if (column.isTextType()) {
                    columns.addColumn(column);
                } else if(column.isBlobType()) {
                    columns.addColumn( column.copy() );
                }

                columnOff += descriptorLen;
            }
        }

        // check for NCHAR charset name
        if (connection.getServerVersion() >= 65) {
            // Header words +10 and +11 give the offset and length of the NCHAR charset name; the
            // read is passed three times that length.
            int noff = intMap.getInt(descriptorOff + 1 + 10);
            int nlen = intMap.getInt(descriptorOff + 1 + 11);
            if (nlen > 0) {
                intMap.setIntPos(basePos, noff);
                ncharName = intMap.readNCHARStr(nlen * 3);
            }
        }

        // parseMetaData starts the next statement's header here. Each statement therefore advances
        // the offset by headerLen plus the column descriptors that were read.
        endOffset = columnOff;
    }

    /**
     * Gives the same setter to both lists, skipping any list that was never built.
     */
    final void attachTo(WasNullSetter setter)
    {
        if (dataColumns != null)
            dataColumns.acceptVisitor(setter);
        if (columns != null)
            columns.acceptVisitor(setter);
    }

    /**
     * Maps a server type code to a small category code, for example 12 becomes 9 and 42 becomes 7.
     * The code must be positive: a negative nullable-flagged code reaches the default branch and
     * throws -22053, just like any code not listed.
     */
    static int toJdbcType(int selnerioType) throws SQLException
    {
        switch (selnerioType) {
        case 1:
        case 2:
        case 16:
        case 57:
        case 58:
        case 59:
        case 84:
        case 85:
            return 1;

        case 3:
        case 4:
        case 6:
        case 7:
        case 9:
        case 10:
            return 5;

        case 5:
        case 8:
            return 2;

        case 11:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 44:
        case 45:
        case 46:
        case 49:
        case 50:
        case 51:
        case 56:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
        case 76:
        case 92:
        case 93:
        case 94:
        case 95:
        case 96:
        case 97:
        case 98:
        case 99:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:
        case 114:
        case 116:
        case 117:
        case 118:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
            return 4;

        case 12:
            return 9;
        case 13:
            return 10;
        case 14:
            return 11;

        case 42:
        case 43:
            return 7;

        case 47:
        case 48:
            return 8;

        case 52:
        case 53:
            return 6;
        case 54:
        case 55:
            return 6;

        case 77:
        case 105:
            return 3;

        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
            return 6;

        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
            return 6;

        case 103:
        case 104:
            return 6;

        default:
            throw SQLUtil.newException(-22053,String.valueOf(selnerioType));
        }   // switch(selnerioType)
    }

    /**
     * Column numbers are 1-based, from 1 to columnCount() inclusive; when there are no columns,
     * every index is rejected with -22023.
     */
    final void checkColumnIndex(int i) throws SQLException
    {
        if (i <= 0 || i > columnCount())
            throw SQLUtil.newException(-22023,String.valueOf(i),String.valueOf(columnCount()));
    }

    /**
     * Also rejects an empty slot in dataColumns. When dataColumnCount is 0 the list is null, but
     * the range test fails first, so the list is never read.
     */
    final void checkDataColumnIndex(int i) throws SQLException
    {
        if (i <= 0 || i > dataColumnCount
           || dataColumns.getColumn(i-1) == null)
            throw SQLUtil.newException(-22024,String.valueOf(i),String.valueOf(dataColumnCount));
    }

    /**
     * Checks only for an empty slot; the caller must already have checked that i is in range.
     */
    final void checkColumnAvailable(int i) throws SQLException {
        if (columns.getColumn(i-1) == null)
            throw SQLUtil.newException(-22024,String.valueOf(i),String.valueOf(dataColumnCount));
    }


    // When 'isParameter' is set, the created column (and any struct
    // attributes) is marked as a parameter.
    static ColumnBase createColumn(IntMap intMap, int basePos, int columnaOff1, int descriptorLen,
                           int orderNr, ResultSetMetaData rsmd, boolean isParameter)
        throws SQLException
    {
        // A negative type code marks a nullable column and is made positive before the switch, so
        // -12 builds a nullable DateType.
        boolean isNullable;
        int selnerioType = intMap.getInt(columnaOff1+1);
        if (isNullable = selnerioType < 0)
            selnerioType = -selnerioType;
        ColumnBase column;
        switch(selnerioType) {
        case 1:
        case 39:
            column = new CharacterColumn(intMap, basePos, columnaOff1, descriptorLen,
                                         isNullable, orderNr, selnerioType == 39);
            break;

        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            column = new ExactNumericType(intMap, basePos, columnaOff1, descriptorLen, isNullable,
                                          orderNr);
            break;
        case 11:
        case 40:
            // With row types enabled on the buffer, the row-type variant is built; otherwise the
            // plain one is.
            if (intMap.useRowTypes())
                column = new CharVarcharRowType(intMap, basePos, columnaOff1, descriptorLen, isNullable, orderNr,
                                              selnerioType == 40);
            else
                column = new CharVarcharType(intMap, basePos, columnaOff1, descriptorLen, isNullable, orderNr,
                                              selnerioType == 40);
            break;
        case 12:
            column = new DateType(intMap, basePos, columnaOff1, descriptorLen, isNullable, orderNr);
            break;
        case 13:
            column = new TimeColumn(intMap, basePos, columnaOff1, descriptorLen, isNullable,
                                    orderNr);
            break;
        case 14:
            column = new DateTimeColumn(intMap, basePos, columnaOff1, descriptorLen, isNullable,
                                        orderNr);
            break;
        case 34:
            // A binary descriptor of at least 12 words whose word +12 equals 8104 becomes a
            // UuidType; any other becomes a BinaryColumn.
            if (descriptorLen >= 12) {
                int tmp = intMap.getInt(columnaOff1+1+11);
                if (tmp == 8104) {
                    column = new UuidType(intMap, basePos, columnaOff1,
                                                                   descriptorLen,
                                                                   isNullable,
                                                                   orderNr);
                    break;
                }
            }
            column = new BinaryColumn(intMap, basePos, columnaOff1, descriptorLen, isNullable,
                                      orderNr);
            break;
        case 35:
            if (intMap.useRowTypes())
                column = new BinaryVarcharRowType(intMap, basePos, columnaOff1, descriptorLen,
                                              isNullable, orderNr);
            else
                column = new BinaryVarcharType(intMap, basePos, columnaOff1, descriptorLen,
                                              isNullable, orderNr);
            break;
        case 36:       // struct
        {
            // Word +11 holds the attribute count and word +12 the user type. Word +10 points to
            // the first attribute descriptor; the attributes follow each other there and are built
            // recursively with the same order number and parameter flag.
            final int maxLen = intMap.getInt(columnaOff1 + 1 + 10);
            final int userType = intMap.getInt(columnaOff1 + 1 + 11);
            assert intMap.getInt(columnaOff1+1+7) == 0;
            assert userType != 0;
            column = new StructColumn(intMap, basePos, columnaOff1, descriptorLen, isNullable,
                                      orderNr, userType, maxLen, rsmd);
            int offset = intMap.getInt(columnaOff1 + 1 + 9);
            assert offset > columnaOff1;
            for ( int i = 0; i < maxLen; i++ ) {
                ColumnBase c = createColumn(intMap, basePos, offset, descriptorLen, orderNr,
                                            rsmd, isParameter);
                offset+= descriptorLen;
                ((StructColumn)column).attributes[i] = c;
            }
        }
        break;
        case 37:
        case 38:
        case 41:
            // The LOB subtype passed in is the code minus 37, which gives 0, 1 or 4. rsmd can be
            // null, in which case no flag is set.
            column = new CharLobColumn(intMap, basePos, columnaOff1, descriptorLen,
                                       isNullable, orderNr, selnerioType - 37);
            if (rsmd != null) rsmd.hasLobColumns = true;
            break;
        case 42:
            column = new BooleanType(intMap, basePos, columnaOff1, descriptorLen, isNullable,
                                     orderNr);
            break;
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
            column = new FloatingPointType(intMap, basePos, columnaOff1, descriptorLen, isNullable,
                                           orderNr);
            break;
        case 53:
        case 54:
        case 55:
        case 56:
            column = new IntegerType(intMap, basePos, columnaOff1, descriptorLen, isNullable,
                                     orderNr);
            break;
        case 57:
        case 58:
        case 59:
            // Binary LOBs use codes 57 to 59, which give subtypes 0 to 2.
            column = new LobColumn(intMap, basePos, columnaOff1, descriptorLen,
                                   isNullable, orderNr, selnerioType - 57);
            if (rsmd != null) rsmd.hasLobColumns = true;
            break;
        case 63:
            column = new ReferenceColumn(intMap, basePos, columnaOff1, descriptorLen,
                                         isNullable, orderNr);
            break;
        default:
            // Codes 15 to 27 fall through to here because no case above lists them. An unknown
            // code throws -22025.
            if (selnerioType >= 15 && selnerioType <= 27) {
                column = new IntervalType(intMap, basePos, columnaOff1, descriptorLen, isNullable,
                                          orderNr, selnerioType);
                break;
            }
            throw SQLUtil.newException(-22025,String.valueOf(selnerioType));
        }
        if (isParameter)
            column.markAsParameter();
        return column;
    }

    // The columnIndex table is built lazily.

    final int findColumnIndex(String columnName) throws SQLException
    {
        // Lookup ignores case because both the keys and the name being searched for are
        // upper-cased.
        buildNameIndex();
        Integer i = (Integer) columnIndex.get(columnName.toUpperCase());

        // A qualified name may need the column details (table, schema)
        // to be loaded before it can be found.

        if (i == null && columnName.indexOf('.') >= 0) {
            // Loading the details needs a server round trip. It is done only for a dotted name
            // that is not found, and then the index is rebuilt so it also holds table.column and
            // schema.table.column keys.
            loadColumnDetails();
            buildNameIndex();
            i = (Integer) columnIndex.get(columnName.toUpperCase());
        }
        if (i == null) {
            final int maxBytes = 256;
            final String cname = columnName;
            final ResultSetMetaData meta = this;

            // When the name is missing, builds a hint instead. The hint uses only keys with as
            // many dots as the name searched for, sorted, starting where the name would be
            // inserted.
            String[] names = new String[columnIndex.size()];
            int n = 0;
            int sdots = countQualifierDots(cname);
            Enumeration enm = meta.columnIndex.keys();
            while (enm.hasMoreElements()) {
                String k = (String)enm.nextElement();
                int kdots = countQualifierDots(k);
                if (sdots == kdots)
                    names[n++] = k;
            }
            if (n > 0)
                Arrays.sort(names, 0, n);

            int sb_cap = 0;

            int i1 = 0;
            while (i1 < n && names[i1].compareTo(cname) < 0)
                i1++;

            // widen the range [i1, i0] around the position of the name
            int i0 = i1-1;
            // Widens the window by turning from one side to the other, starting on the right. It
            // stops after about 256 characters or when all names are in. For "BB" among A, B, C,
            // D, i1 starts at 2; then C, B, D and A are added in that order.
            while ((i1 > 0 || i0 < n-1) && sb_cap < maxBytes) {
                boolean digit_space = (i0 - i1 & 1) == 0;
                if (i1 > 0 && (digit_space || i0 >= n-1)) {
                    i1--;
                    sb_cap += names[i1].length();
                } else if (i0 < n-1) {
                    i0++;
                    sb_cap += names[i0].length();
                }
            }

            String hint;
            // With no matching keys, n is 0, i1 is 0 and i0 is -1, so the no-names message is used
            // even if other keys exist.
            if (i1 <= i0) {
                StringBuffer sb = new StringBuffer(sb_cap + n);
                for (int k=i1; k<=i0; k++) {
                    if (k == i1)
                        sb.append(". Some of the available column names are:");
                    sb.append(' ');
                    // Names that contain a space are quoted so the reader can tell where each one
                    // ends.
                    if (names[k].indexOf(' ') >= 0) {
                        sb.append("\"");
                        sb.append(names[k]);
                        sb.append("\"");
                    } else {
                        sb.append(names[k]);
                    }
                }
                hint = sb.toString();
            } else
                hint = ". There were no column names in the result set.";

            throw SQLUtil.newException(-22026,columnName,
                    hint);

        }
        return i.intValue();
    }


    /**
     * Counts every '.' in the name, so "S.T.C" gives 2 and "C" gives 0.
     */
    private static int countQualifierDots(String cname)
    {
        int last_dot = cname.lastIndexOf('.');
        int i = cname.indexOf('.');
        if (i == -1)
            return 0;
        else if (i == last_dot)
            return 1;
        int ndots = 1;
        while (i < last_dot) {
            i = cname.indexOf('.', i+1);
            ndots++;
        }
        return ndots;
    }

    final void loadColumnDetails() throws SQLException
    {
        // After one successful load this returns at once; a load that never sent a request leaves
        // the flag false, so it runs again on the next call.
        if (namesResolved)
            return;

        // Column details are requested from the server; the request is
        // retried once on error -19053.
        final ResultSetMetaData meta = this;

        // Holds the connection's monitor for the whole request and reply, so other code that locks
        // the same connection cannot use it in between.
        synchronized (connection) {
            meta.connection.checkOpen();
            // The buffer size allows 100 per column, up to a limit of 20000.
            final MimBuf mimbuf = meta.connection.newMimBuf(Math.min(20000, meta.columnCount() * 100));
            for (int attempt = 0; attempt < 2; attempt++) {
                IntMap req = mimbuf.beginRequest();
                for (int i = 0; i < meta.columnCount(); i++)
                    meta.columns.getColumn(i).writeDescriptor(req);
                // A length of three or less means no column wrote a descriptor, so no request is
                // sent and neither attempt does anything.
                if (req.length() > 3) {
                    try {
                        // Message code 26 is used for servers before version 65, and 32 from then
                        // on.
                        IntMap rep = req.sendRequest(meta.connection.getServerVersion() < 65
                                                     ? 26 : 32);

                        rep.readReplyHeader();
                        int p = 3;
                        for (int k = 0; k < meta.columnCount(); k++)
                            p = meta.columns.getColumn(k).assignOffsets(rep, p);
                        meta.namesResolved = true;
                        return;
                    } catch (SQLException e) {
                        // Removes the failed request's contents before trying again. Only error
                        // -19053 on the first attempt leads to a retry; any other error, or a
                        // second failure, is thrown.
                        req.truncate(req.getStart());
                        if (e.getErrorCode() != -19053 || attempt > 0)
                            throw e;
                    }
                }
            }
            return;
        }
    }

    private void buildNameIndex()
    {
        if (columnIndex == null) {
            // Plain names go in first. When two columns share a name, the later put replaces the
            // earlier one, so columns 1 and 3 both named ID leave ID mapped to 3.
            columnIndex = new Hashtable(columnCount());
            for (int i = 0; i < columnCount(); i++)
                columnIndex.put(columns.getColumn(i).getName2().toUpperCase(),
                                new Integer(i + 1));
            indexBuilt = false;
        }

        // Qualified keys are added once, and only after the details are loaded. If a column's
        // table or schema accessor throws, that key is skipped and the column can still be found
        // by its other keys.
        if (!indexBuilt && namesResolved) {
            for (int i = 0; i < columnCount(); i++) {
                try {
                    columnIndex.put((columns.getColumn(i).tableName() +
                                     "." +
                                     columns.getColumn(i).getName2()).toUpperCase(),
                                    new Integer(i + 1));
                } catch(SQLException e) {}
                try {
                    columnIndex.put((columns.getColumn(i).schemaName() +
                                     "." +
                                     columns.getColumn(i).tableName() +
                                     "." +
                                     columns.getColumn(i).getName2()).toUpperCase(),
                                    new Integer(i + 1));
                } catch(SQLException e) {}
            }
            indexBuilt = true;
        }
    }

    static ResultSetMetaData[] parseMetaData(IntMap intMap) throws SQLException
    {
        // Reply header words: word 2 plus one is the base position; 4 the statement count; 5 the
        // first statement's offset; 6 the header length per statement; 7 the length of each
        // descriptor.
        final int basePos          = 1 + intMap.getInt(2);
        final int stmt_count       = intMap.getInt(4);
        final int metad_offset     = intMap.getInt(5);
        final int metad_size       = intMap.getInt(6);
        final int descriptor_count = intMap.getInt(7);

        final ResultSetMetaData[] all_meta;

        int descriptor_offset = metad_offset;
        all_meta = new ResultSetMetaData[stmt_count];
        for (int i = 0; i < stmt_count; i++) {
            intMap.connection.getServerVersion();

            all_meta[i] = new ResultSetMetaData(intMap, basePos, descriptor_offset, metad_size,
                                         descriptor_count);
            // Each statement's metadata begins where the previous one's descriptors ended.
            descriptor_offset = all_meta[i].endOffset;
        }
        return all_meta;
    }


    static long readRowCount(IntMap intMap) throws SQLException {
        long retval = 0;
        final int start;
        // Word 8 gives the start of the row-count list and word 9 its total length. A start of 1
        // (word 8 is zero) or a length of zero gives 0.
        int pos = start = 1 + intMap.getInt(8);
        final int rvlTotalLength = intMap.getInt(9);
        if (start > 1 && rvlTotalLength > 0) {
            int len = rvlTotalLength - 3; // skip header
            int count = intMap.getInt(4);
            // After a 3-word header, the list is split evenly among the statements: a total of 9
            // with 3 statements leaves 6 words, so each entry is 2 words long. A length that does
            // not divide evenly throws -22046.
            int rvlLength = len/count;
            if (rvlLength*count != len)
                throw SQLUtil.newException(-22046,"row count array (RVL_LENGTH="+rvlLength+",rvlTotalLength="+len+",stmCount="+count+")");
            retval = intMap.getInt(pos+1);
            // With entries longer than two words, each entry's words +3 and +4 are combined into a
            // 64-bit count, and the last nonzero one replaces the first value.
            if (rvlLength > 2) {
                pos = pos+3;
                while (pos < start+rvlTotalLength) {
                    long count64 =
                        SQLUtil.toLong(intMap.getInt(pos+2),intMap.getInt(pos+3));
                    if (count64 != 0)
                        retval = count64;
                    pos = pos + rvlLength;
                }
            }
        }
        return retval;
    }

    /**
     * Uses the same list layout as readRowCount, but adds up the first word of each entry; entries
     * of 5, -1 and 3 add up to 8.
     */
    static int sumRowCounts(IntMap intMap) throws SQLException {
        int retval = 0;
        final int start;
        int pos = start = 1 + intMap.getInt(8);
        final int rvlTotalLength = intMap.getInt(9);
        if (start > 1 && rvlTotalLength > 0) {
            int len = rvlTotalLength - 3; // skip header
            int count = intMap.getInt(4);
            if (count > 0) { // prevent arithmetic exceptions
                int rvlLength = len/count;
                if (rvlLength*count != len)
                    throw SQLUtil.newException(-22046,"row count array (RVL_LENGTH="+rvlLength+",rvlTotalLength="+len+",stmCount="+count+")");
                pos = pos+3;
                while (pos < start+rvlTotalLength) {
                    int count32 = intMap.getInt(pos);
                    if (count32 > 0) // 0 or negative counts are ignored
                        retval = retval + count32;
                    pos = pos + rvlLength;
                }
            }
        }
        return retval;
    }


    /**
     * Writes the first word of each entry into counts, starting at offs, and returns the next free
     * index. A negative value is stored as SUCCESS_NO_INFO. When word 8 is zero nothing is
     * written, and the caller's array must have room for one value per entry.
     */
    static int readRowCounts(IntMap intMap,int[] counts, int offs) throws SQLException {
        if (intMap.getInt(8) > 0)
            {
        final int start = 1 + intMap.getInt(8);
        int pos = start+3;
        int end = 1 + intMap.getInt(8)+intMap.getInt(9);
        int count = intMap.getInt(4);
        if (count > 0) {
            // The entry length is computed from the bytes after the header; this method does not
            // check that the length divides evenly.
            int incr = (end-pos)/count;
            while (pos < end) {
                int count32 = intMap.getInt(pos);
                counts[offs++] = count32 < 0 ? java.sql.Statement.SUCCESS_NO_INFO : count32;
                pos = pos + incr;
            }
        }
            }
        return offs;
    }

    //----------------
    // JDBC interface
    //----------------

    public final String getCatalogName(int column) throws SQLException
    {
        checkColumnIndex(column);
        // The first call may cause a server round trip, because catalog, schema, table and type
        // names come from loadColumnDetails.
        loadColumnDetails();
        return columns.getColumn(column - 1).catalogName();
    }

    public final int getColumnCount() throws SQLException
    {
        return columnCount();
    }

    public final int getColumnDisplaySize(int column) throws SQLException
    {
        checkColumnIndex(column);
        // Returns the column's raw precision, while getPrecision goes through precisionOf.
        return columns.getColumn(column - 1).getPrecision();
    }

    public final String getColumnLabel(int column) throws SQLException
    {
        checkColumnIndex(column);
        return columns.getColumn(column - 1).getName2();
    }

    public final String getColumnName(int column) throws SQLException
    {
        checkColumnIndex(column);
        // same as the label
        return columns.getColumn(column - 1).getName2();
    }

    public final int getColumnType(int column) throws SQLException
    {
        checkColumnIndex(column);
        return columns.getColumn(column - 1).getJdbcType();
    }

    public final String getColumnTypeName( int column )
        throws SQLException
    {
        checkColumnIndex(column);
        loadColumnDetails();
        return columns.getColumn(column - 1).typeName();
    }

    public final int getPrecision(int column) throws SQLException
    {
        checkColumnIndex(column);
        return precisionOf( columns.getColumn(column - 1) );
    }

    public final int getScale(int column) throws SQLException
    {
        checkColumnIndex(column);
        return scaleOf( columns.getColumn(column - 1) );
    }

    public final String getSchemaName(int column) throws SQLException
    {
        checkColumnIndex(column);
        loadColumnDetails();
        return columns.getColumn(column - 1).schemaName();
    }

    public final String getTableName(int column) throws SQLException
    {
        checkColumnIndex(column);
        loadColumnDetails();
        return columns.getColumn(column - 1).tableName();
    }

    public final boolean isAutoIncrement(int column) throws SQLException
    {
        checkColumnIndex(column);
        // Reports false for every column, whatever its type.
        return false;
    }

    public final boolean isCaseSensitive(int column) throws SQLException
    {
        checkColumnIndex(column);
        return columns.getColumn(column - 1).isCaseSensitive();
    }

    public final boolean isCurrency(int column) throws SQLException
    {
        checkColumnIndex(column);
        return false;   // false for all
    }

    public final boolean isDefinitelyWritable(int column) throws SQLException
    {
        checkColumnIndex(column);
        return columns.getColumn(column - 1).isDefinitelyWritable();
    }

    public final int isNullable(int column) throws SQLException
    {
        checkColumnIndex(column);
        return (columns.getColumn(column - 1).isNullable()
                ? columnNullable
                : columnNoNulls);
    }

    public final boolean isReadOnly(int column) throws SQLException
    {
        checkColumnIndex(column);
        return columns.getColumn(column - 1).isReadOnly();
    }

    public final boolean isSearchable(int column) throws SQLException
    {
        checkColumnIndex(column);
        // The answer does not depend on which column is asked for.
        return ColumnBase.isSearchable();
    }

    public final boolean isSigned(int column) throws SQLException
    {
        checkColumnIndex(column);
        return columns.getColumn(column - 1).isSigned();
    }

    public final boolean isWritable(int column) throws SQLException
    {
        checkColumnIndex(column);
        return columns.getColumn(column - 1).isWritable();
    }

    public final String getColumnClassName(int column)  throws SQLException
    {
        checkColumnIndex(column);
        return columns.getColumn(column - 1).getClassName();
    }

    //-----------------
    // utility methods
    //-----------------

    static int precisionOf(ColumnBase col) throws SQLException
    {
        switch (col.getJdbcType()) {
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            return col.getPrecision();
        case Types.BIT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return ((AbstractColumn)col).getMaxLength();
        case Types.VARBINARY:
        case Types.BINARY:
            return col.getPrecision() / 2;
        default:
            return 0;
        }
    }

    /**
     * Only NUMERIC and DECIMAL have a scale, so a scale of -2 is reported as 0, and every other
     * type reports 0.
     */
    static int scaleOf(ColumnBase col) throws SQLException
    {
        switch (col.getJdbcType()) {
        case Types.NUMERIC:
        case Types.DECIMAL:
            // a negative scale is reported as 0
            return Math.max(0, ((AbstractColumn)col).getScale());
        default:
            return 0;
        }
    }

    /**
     * Returns 0 when no column list was built, for example for a procedure result with no data
     * columns.
     */
    final int columnCount()
    {
        if(columns == null)
            return 0;
        
        return columns.getColumnCount();
    }
}
