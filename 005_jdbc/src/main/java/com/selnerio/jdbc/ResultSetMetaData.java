/*
 * Parses the column-descriptor records of a server reply packet into ColumnBase objects for data
 * columns and for parameters, and answers JDBC-style metadata queries by 1-based column index. The
 * constructor reads all per-column records up front and derives the per-row byte sizes
 * (fixedLength, totalLength) that rowOffset, getPaddedLength and rowCountFor use to lay out
 * fetched row blocks. Catalog, schema, table and user-defined type names come later, through a
 * separate server request in loadColumnNames. A name-to-index Hashtable is built on first lookup
 * with plain column names and is extended with table- and schema-qualified names once those names
 * have been loaded.
 */
package com.selnerio.jdbc;

import java.util.Hashtable;

/**
 * The ResultSetMetaData class represents all meta data for result sets in a Statement instance.
 * In particular, it holds the ColumnBase objects used to represent all the result columns.
 */

public final class ResultSetMetaData extends Object
{
  String columnName;
  int displaySize;
  String label;
  int typeCode;
  /**
   * Filled from the records that follow the data column records; hidden or offset-only entries
   * count toward the streaming length instead of the visible row length.
   */
  ColumnBase[] parameters; //columns in cursor info record
  ColumnBase[] columns; // columns with data

  /**
   * Rounded up to a multiple of 4 and multiplied by a row number in rowOffset.
   */
  int fixedLength;   // row length for all non-hidden columns
  /**
   * Per-row stride used when sizing and slicing fetched blocks: the rounded sum of data column
   * sizes, replaced by the rounded streaming length of hidden or offset-only parameters when that
   * is nonzero.
   */
  int totalLength;
  int nextOffset;     // packet offset after the last column info record
  private Hashtable columnIndexMap = null;
  /**
   * Becomes true once qualified keys have been added to columnIndexMap, so they are added only
   * once.
   */
  private boolean indexMapBuilt;
  /**
   * Arrays parallel to columns; all but aliases stay null until loadColumnNames runs, and aliases
   * is allocated at the end of the constructor.
   */
  private String[] aliases = null,
      schemaNames = null,
      tableNames = null,
      catalogNames = null,
      typeNames = null;
  private Connection connection;
  String firstName;
  String secondName;

  public final static int columnNoNulls = 0,
      columnNullable = 1,
      columnNullableUnknown = 2;

  /**
   * Read the bytes from a result set packet and build a ResultSetMetaData object from them.
   */
  ResultSetMetaData(PacketBuffer packet, int columnOffset, int initialPacketOffset,
                    int packetOffset, int packetIncrement) throws SQLException
  {
    // The header record at initialPacketOffset holds the type code in slot 1, the column count in
    // slot 4, the parameter count in slot 5, the name offset and length in slots 6 and 7 and the
    // display size in slot 8. Adding packetOffset to it reaches the first column record, and each
    // later record is packetIncrement slots further on.
    connection = packet.getConnection();
    typeCode = packet.readInt(initialPacketOffset+1); // type offset = 1 in column info record
    label = "";
    // Read column name we use the alias name as the name
    packet.seekToColumnOffset(columnOffset, packet.readInt(initialPacketOffset+6));
    columnName = packet.readFixedString(packet.readInt(initialPacketOffset+7));
    displaySize = packet.readInt(initialPacketOffset+8); // display size offset = 8 in column info record
    firstName = secondName = null;
    int length;

    packetOffset = initialPacketOffset + packetOffset; // offset to the first column info record
    length = 0;
    int columnCount = packet.readInt(initialPacketOffset+4); //offset for number of columns

    // For every type code except 42 and 43, each record becomes a data column whose byte position
    // is the running sum of the sizes of the columns before it.
    if (typeCode != 42 && typeCode != 43)
    {
      columns = new ColumnBase[columnCount];
      for (int col = 0; col < columns.length; col ++, packetOffset += packetIncrement)
      {
        ColumnBase column = createColumn(packet, columnOffset, packetOffset, length, col+1);
        columns[col] = column;
        length += column.getSize();
      }
      // Example: sizes 5, 8 and 2 give length 15, and (15 + 3) & ~3 = 16.
      totalLength = (length + 3) & ~3;
    }
    else
    {
      // Type codes 42 and 43 have no data columns; instead up to two names are read from the first
      // one or two records.
      columns = new ColumnBase[0];
      if (columnCount > 0)
      {
        // A zero in slot 4 means firstName is present and, when there are two records, secondName
        // follows in the next one; a nonzero slot 4 means the record carries only secondName. The
        // parameter loop below starts at whichever record packetOffset points to after this.
        if (packet.readInt(packetOffset + 4) == 0)
        {
          packet.seekToColumnOffset(columnOffset, packet.readInt(packetOffset + 4));
          firstName = packet.readFixedString(packet.readInt(packetOffset + 5));
          if (columnCount == 2)
          {
            packetOffset += packetIncrement;
            packet.seekToColumnOffset(columnOffset, packet.readInt(packetOffset + 4));
            secondName = packet.readFixedString(packet.readInt(packetOffset + 5));
          }
        }
        else // only the second name is present
        {
          packet.seekToColumnOffset(columnOffset, packet.readInt(packetOffset + 4));
          secondName = packet.readFixedString(packet.readInt(packetOffset + 5));
        }
      }
    }
    int offset = 0;
    int streamingLength = 0;
    int value = packet.readInt(initialPacketOffset+5); //this value contains how many OUT parameters there are
    parameters = new ColumnBase[value];
    for (int par = 0; par < parameters.length; par++)
    {
      // For type codes 42 and 43 the flag slot (2) of each parameter record is overwritten in the
      // packet before it is parsed, so createColumnAt sees the flags set here. With one parameter
      // it is hidden (128) only when no firstName was read; with two, the first is hidden and the
      // second gets 18. Other counts leave the flags untouched.
      if (this.typeCode == 42 || this.typeCode == 43)
      {
        switch (value)
        {
          case 1:
            if (firstName == null)
              packet.writeInt(packetOffset + 2, 128); // set hidden flag on
            else // set req column
              packet.writeInt(packetOffset + 2, 18); // 0x12 == 0b00010010
            break;
          case 2:
            if (par == 0) // second column hidden
              packet.writeInt(packetOffset + 2, 128); // set hidden flag on
            else // set req column
              packet.writeInt(packetOffset + 2, 18); // 0x12 == 0b00010010
            break;
          default:
            break;
        }
      }
      // Example: a visible parameter of size 4 followed by a hidden one of size 8 are created at
      // offsets 0 and 4 with streaming offset 0 for both, leaving offset 4 and streamingLength 8,
      // so fixedLength is 4 and totalLength is 8.
      ColumnBase column = createColumnAt(packet, columnOffset, packetOffset, offset, streamingLength, par+1);
      parameters[par] = column;
      if (!column.isHidden())
        offset += column.getSize();
      if (column.isHidden() || column.isOffsetOnly()) // output parameter
        streamingLength += column.getSize();
      packetOffset += packetIncrement;
    }
    fixedLength = (offset + 3) & ~3;
    // This overrides the totalLength computed from the data columns above.
    if (streamingLength != 0)
      totalLength = (streamingLength + 3) & ~3;
    // Lets the caller continue parsing the packet after the last record read here.
    nextOffset = packetOffset;
    // Sized by the header column count, while setAlias checks indexes against columns.length. For
    // type codes 42 and 43, columns is empty, so every index is rejected.
    aliases = new String[columnCount];
  }

  /**
   * An alias set here is kept by loadColumnNames, which fills only entries that are still null.
   */
  void setAlias(int index, String alias) throws SQLException
  {
    checkColumnIndex(index);
    aliases[index - 1] = alias;
  }

  /**
   * Parameters are visited first, then data columns, each in index order.
   */
  void visitColumns(ColumnVisitor visitor)
  {
    for (int index = 0; index < parameters.length; index++)
      parameters[index].accept(visitor);
    for (int index = 0; index < columns.length; index++)
      columns[index].accept(visitor);
  }

  boolean isStreamType()
  {
    return (typeCode == 84 || typeCode == 85 || typeCode == 77);
  }

  // Maps the type code of this result to a column category
  int getTypeCategory() throws SQLException
  {
    // Codes 42 and 43 get category 7 of their own. Any code not listed raises error -22053 with
    // the code as text.
    switch (this.typeCode)
    {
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
        return 4;
      case 12:
      case 13:
        return 6;
      case 14:
        return 6;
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
        throw ErrorFactory.create(-22053, String.valueOf(this.typeCode));
    }
  }

  /**
   * Indexes are 1-based; for example, with 3 columns, 0 and 4 are rejected, and the error carries
   * both the index and the count.
   */
  void checkColumnIndex(int index) throws SQLException
  {
    if (index < 1 || index > columns.length)
      throw ErrorFactory.create(-22023, String.valueOf(index), String.valueOf(columns.length));
  }

  void checkParameterIndex(int index) throws SQLException
  {
    if (index < 1 || index > parameters.length)
      throw ErrorFactory.create(-22024, String.valueOf(index), String.valueOf(parameters.length));
  }

  /**
   * Data columns have no streaming position, so 0 is passed.
   */
  private ColumnBase createColumn(PacketBuffer packet, int columnOffset,
                                  int packetOffset, int offset, int index) throws SQLException
  {
    return createColumnAt(packet, columnOffset, packetOffset, offset, 0, index);
  }

  private ColumnBase createColumnAt(PacketBuffer packet, int columnOffset,
                                    int packetOffset, int offset, int streamingOffset, int index) throws SQLException
  {
    // Slot 1 holds the type, and a negative sign marks the column nullable; for example, -12 gives
    // a nullable DateColumn.
    int type = packet.readInt(packetOffset+1);
    boolean nullable = type < 0;

    if (nullable) type = -type;

    ColumnBase result;

    switch (type)
    {
      // The two flags are true for 39 and 40 and for 11 and 40 respectively, so 40 sets both and 1
      // sets neither.
      case 1:
      case 11:
      case 39:
      case 40:
        result = new CharColumn(packet, columnOffset, packetOffset, offset, nullable,
            index, (type == 40 || type == 39),
            (type == 11 || type == 40));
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
        result = new ColumnType(packet, columnOffset, packetOffset, offset, nullable, index);
        break;

      case 12:
        result = new DateColumn(packet, columnOffset, packetOffset, offset, nullable, index);
        break;

      case 13:
        result = new TimeColumn(packet, columnOffset, packetOffset, offset, nullable, index);
        break;

      case 14:
        result = new TimestampColumn(packet, columnOffset, packetOffset, offset, nullable, index);
        break;

      case 34:
      case 35:
        result = new BinaryColumn(packet, columnOffset, packetOffset, offset, nullable, index, type == 35);
        break;

      // The last argument is 0, 1 or 4 for types 37, 38 and 41.
      case 37:
      case 38:
      case 41:
        result = new LobValue(packet, columnOffset, packetOffset, offset, nullable, index,
            type - 37);
        break;

      // Types 15 to 27 have no case above, so all of them reach this branch and raise -22078;
      // every other unlisted type raises -22025.
      default:
        // interval types are not supported
        if (type >= 15 && type <= 27)
        {
          throw ErrorFactory.create(-22078, "INTERVAL", "CLDC", "See guide for explanation");
        }
        throw ErrorFactory.create(-22025, String.valueOf(type));
    }
    // Positions are set after construction, whatever the constructor did with offset.
    result.setPositions(offset, streamingOffset);
    return result;
  }

  /* Creates the index map, if it doesn't already exist, and looks up the
    column index for the (possibly compound) name.
  */
  int findColumnIndex(String name) throws SQLException
  {
    // Keys are stored and looked up upper-cased, so lookups ignore case.
    buildIndexMap();
    Integer index = (Integer) columnIndexMap.get(name.toUpperCase());

    // Only a dotted name that is not found triggers loading table and schema names, after which
    // the map gains qualified keys and is searched again; for example, "emp.name" matches once
    // "EMP.NAME" has been added.
    if (index == null && name.indexOf('.') >= 0) {
      if (tableNames == null)
        loadColumnNames();
      buildIndexMap();
      index = (Integer) columnIndexMap.get(name.toUpperCase());
    }
    if (index == null)
      throw ErrorFactory.create(-22026, name);

    return index.intValue();
  }

  /**
   * The request holds three ints per column (147464, flags, maximum size) starting at slot 4, then
   * two ints (69642, subtype) for each column with a nonzero subtype.
   */
  private void loadColumnNames() throws SQLException
  {
    connection.checkNotClosed();
    catalogNames = new String[columns.length];
    schemaNames = new String[columns.length];
    tableNames = new String[columns.length];
    typeNames = new String[columns.length];

    Protocol protocol =
        connection.newBuffer(400+25*columns.length*4);
    /*
        Retried once if the first attempt fails with error -19053.
    */
    for (int attempt = 0; attempt < 2; attempt++) {
      PacketBuffer request = protocol.newStatementPacket();
      int packetOffset = 4;
      for (int index = 0; index < columns.length; index++) {
        request.writeInt(packetOffset, 147464);
        request.writeInt(packetOffset+1, columns[index].getFlags());
        request.writeInt(packetOffset+2, columns[index].getMaxSize());
        packetOffset += 3;
      }
      for (int index = 0; index < columns.length; index++) {
        if (columns[index].subType != 0) { // type info, user defined columns
          request.writeInt(packetOffset, 69642);
          request.writeInt(packetOffset+1, columns[index].subType);
          packetOffset += 2;
        }

      }
      request.writeSegment(packetOffset, packetOffset);

      try {
        int columnOffset = 1; // for root
        int maximumOffset = 0;
        PacketBuffer response = protocol.executeRequest(26);
        // Slot 2 of the response gives the base that every string seek below is made from (plus
        // 1).
        int maxcoloffset = response.readInt(2);
        // Entry k holds the start of the k-th string, entry 0 being 0: four strings per column,
        // then one type name per subtyped column, then an end marker. Each string ends where the
        // next one starts.
        int[] offsets = new int[4 * columns.length + 2 + columns.length];
        // always have one more because of length, and dataTypes columns
        offsets[0] = 0;
        for (int row = 1; row <= 4 * columns.length; row++, columnOffset++) {
          // catalog, schema, table and column name offsets for each column
          offsets[columnOffset] = response.readInt(3 + columnOffset);
          if (offsets[columnOffset] > maximumOffset)
            maximumOffset = offsets[columnOffset];
        }
        for (int row = 1; row <= columns.length; row++) // type info not in JDBC
          // standard but very useful for structured types
          if (columns[row - 1].subType != 0) {
            offsets[columnOffset] = response.readInt(3 + columnOffset);
            if (offsets[columnOffset] > maximumOffset)
              maximumOffset = offsets[columnOffset];
            columnOffset++; // step once
          }

        offsets[columnOffset] = maximumOffset; // end of the last string

        // An offset of -1 marks an absent string; copying the next entry backwards gives it length
        // zero. Example: 10, -1, 15 becomes 10, 15, 15, so the strings have lengths 5 and 0.
        for (int i = columnOffset - 1; i >= 0; i--)
          // fill in missing offsets
          if (offsets[i] == -1) offsets[i] = offsets[i + 1];

        columnOffset = 0;
        // Each column has catalog, schema, table and column name in that order; the column name
        // only fills an alias that is still null.
        for (int column = 0; column < columns.length; column++, columnOffset += 4) {
          response.seekToColumnOffset(maxcoloffset + 1, offsets[columnOffset + 0]);
          catalogNames[column] = response.readFixedString(offsets[columnOffset + 0 + 1]
              - offsets[columnOffset + 0]);
          response.seekToColumnOffset(maxcoloffset + 1, offsets[columnOffset + 1]);
          schemaNames[column] = response.readFixedString(offsets[columnOffset + 1 + 1]
              - offsets[columnOffset + 1]);
          response.seekToColumnOffset(maxcoloffset + 1, offsets[columnOffset + 2]);
          tableNames[column] = response.readFixedString(offsets[columnOffset + 2 + 1]
              - offsets[columnOffset + 2]);
          response.seekToColumnOffset(maxcoloffset + 1, offsets[columnOffset + 3]);
          if (aliases[column] == null) // hack for getting column name without going to the server
            aliases[column] = response.readFixedString(offsets[columnOffset + 3 + 1]
                - offsets[columnOffset + 3]);
        }

        // Type names follow in column order, one for each column with a nonzero subtype, matching
        // the order they were requested in.
        for (int row = 0; row < columns.length; row++) {
          if (columns[row].subType != 0) {
            response.seekToColumnOffset(maxcoloffset + 1, offsets[columnOffset]);
            typeNames[row] = response.readFixedString(offsets[columnOffset + 1]
                - offsets[columnOffset]);
            columnOffset++;
          }
        }

      }
      catch (SQLException exception) {
        // Error -19053 on the first attempt is swallowed; any other error, or any error on the
        // second attempt, is rethrown.
        if (exception.getErrorCode() != -19053 || attempt > 0)
          throw exception;
      }
    }
  }

  /**
   * Builds an index map for the columns, allowing for multiply qualified names.
   * <p>Note that the Hashtable which the columnIndexMap field is a reference to
   * may have more entries than the column count, if an alias is not the same as the
   * column name. Thus, for instance, iteration is not a good way to access elements
   * which were inserted with other names than just the column name.
   */
  private void buildIndexMap()
  {
    // For duplicate names the later column wins, because put overwrites; two columns named ID map
    // ID to 2.
    if (columnIndexMap == null) {
      columnIndexMap = new Hashtable(columns.length);
      for (int i = 0; i < columns.length; i++)
        columnIndexMap.put(columns[i].columnName.toUpperCase(), new Integer(i+1)); //JDBC winds 1..n
      indexMapBuilt = false;
    }

    // Example: schema HR, table EMP and column NAME at index 3 add "EMP.NAME" and "HR.EMP.NAME",
    // both mapping to 3.
    if (!indexMapBuilt && tableNames != null) {
      for (int i = 0; i < columns.length; i++) {
        columnIndexMap.put((tableNames[i] + "." + columns[i].columnName).toUpperCase(), new Integer(i+1));
        columnIndexMap.put((schemaNames[i] + "." + tableNames[i] + "."
            + columns[i].columnName).toUpperCase(), new Integer(i+1));
      }
      indexMapBuilt = true;
    }
  }

  public String getCatalogName(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    if (catalogNames == null)
      loadColumnNames();
    return catalogNames[columnIndex - 1];
  }

  public int getColumnCount() throws SQLException
  {
    return columns.length;
  }

  public int getColumnDisplaySize(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].getDisplaySize();
  }

  /**
   * Returns the column's own name, the same as getColumnName; aliases set with setAlias are not
   * consulted here.
   */
  public String getColumnLabel(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].columnName;
  }

  public String getColumnName(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].columnName;
  }

  public int getColumnType(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].getJdbcType();
  }

  /**
   * For a column with a nonzero subtype, the name comes from the server on every call; other
   * columns report their own type name.
   */
  public String getColumnTypeName(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    ColumnBase column = columns[columnIndex - 1];
    if (column.subType != 0) {
      loadColumnNames();
      return typeNames[columnIndex - 1];
    }
    else
      return column.getTypeName();
  }

  /**
   * Binary types report half their display size (20 gives 10). The numeric cases cast the column
   * to ColumnType, so those JDBC types must be backed by ColumnType. Any other type gives 0.
   */
  public int getPrecision(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    int type = getColumnType(columnIndex);
    switch (type) {
      case -3: // VARBINARY
      case -2: // BINARY
        return columns[columnIndex - 1].getDisplaySize() / 2;
      case 1:  // CHAR
      case 12: // VARCHAR
        return columns[columnIndex - 1].getDisplaySize(); // may not be size in bytes here
      case -7:
      case -6:
      case -5:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        return ((ColumnType) columns[columnIndex - 1]).getPrecision();
    }
    return 0;
  }

  public int getScale(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    int t = getColumnType(columnIndex);
    if (t == 2 || t == 3)
      return ((ColumnType) columns[columnIndex - 1]).getScale();
    else return 0;
  }

  public String getSchemaName(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    if (schemaNames == null) //we then know that tableNames is null as well
      loadColumnNames();
    return schemaNames[columnIndex - 1];
  }

  public String getTableName(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    if (tableNames == null)
      loadColumnNames();
    return tableNames[columnIndex - 1];
  }

  public boolean isAutoIncrement(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return false;
  }

  public boolean isCaseSensitive(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].isCaseSensitive();
  }

  public boolean isCurrency(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return false;
  }

  public boolean isDefinitelyWritable(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].isDefinitelyWritable();
  }

  /**
   * Reports only columnNullable or columnNoNulls, never columnNullableUnknown.
   */
  public int isNullable(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].isNullable() ? columnNullable : columnNoNulls;
  }

  public boolean isReadOnly(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].isReadOnly();
  }

  public boolean isSearchable(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].isSearchable();
  }

  public boolean isSigned(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].isSigned();
  }

  public boolean isWritable(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].isWritable();
  }

  public String getColumnClassName(int columnIndex) throws SQLException
  {
    checkColumnIndex(columnIndex);
    return columns[columnIndex - 1].getJavaClassName();
  }

  /**
   * Example: with fixedLength 16, row 3 starts at byte 48.
   */
  int rowOffset(int row)
  {
    /* fixedLength is always ceiling 4 */
    return fixedLength * row;
  }

  int getPaddedLength(int rows)
  {
    return ErrorFactory.validateSize(ErrorFactory.alignUp(totalLength * rows));
  }

  /**
   * Integer division drops a partial row; 100 bytes with totalLength 16 gives 6. A zero
   * totalLength would throw ArithmeticException.
   */
  int rowCountFor(int bytes)
  {
    return bytes / totalLength;
  }

}
