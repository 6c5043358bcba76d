/*
 * Describes one prepared statement's result columns and parameters, decoded by the constructor
 * from a descriptor held in an IntMap, and answers the JDBC metadata calls from them. The
 * constructor builds the outputs and inputs Column arrays one element at a time, gives each column
 * its byte offset within its record and rounds each record length up to a multiple of four.
 * Catalog, schema, table, column and domain names are not in that descriptor; loadMetadata
 * requests them over the connection the first time a caller needs them. findColumn builds a
 * label-to-index table that gains qualified keys once table names are loaded. The statement type
 * code read at construction steers decoding, category mapping and the procedure-call check.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Hashtable;

public final class ResultSetMetaData implements java.sql.ResultSetMetaData {

   /* package */ String cursorName;
   /* package */ int routineId;
   /* package */ String sql;
   /* package */ int sty;

   /* package */ Column[] inputs;
   /* package */ Column[] outputs;

   /* package */ int inputRecordLength;
   /* package */ int outputRecordLength;

   /* package */ int rowCount;
   /* package */ String enterProgram;
   /* package */ String enterPassword;

   /**
    * Built on first use; maps each upper-cased label, and later each qualified name, to a 1-based
    * column index (see loadNameLookup).
    */
   private Hashtable nameLookup = null;
   /**
    * Set once the table-qualified and schema-qualified keys have been added, so they are added
    * only once.
    */
   private boolean qualifiedNameLookup;
   private String[] columnName = null;
   /**
    * These four arrays stay null until loadMetadata fills them with one entry per output column; a
    * null array tells most getters that names are not yet loaded.
    */
   private String[] schemaName = null;
   private String[] tableName = null;
   private String[] catalogName = null;
   private String[] domainName = null;
   private Connection con;

  //-----------------------------------------------------------------------------

   public String toString() {

      // Lists header values only; inputs and outputs are never null once the constructor has
      // finished.
      return "ResultSetMetaData for " + sql +
             "\nCursor name:  " + cursorName +
             "\nRoutine id:   " + routineId +
             "\nSty:          " + sty +
             "\n#inputs:      " + inputs.length +
             "\n#outputs:     " + outputs.length +
             "\nin rec len:   " + inputRecordLength +
             "\nout rec len:  " + outputRecordLength +
             "\nRow count:    " + rowCount;
   }

  //-----------------------------------------------------------------------------

   /* package */ ResultSetMetaData(IntMap m, int axfBufId,
                                   int off, int elListOffset, int elementSize)
   throws SQLException
   {
      // The connection is kept so that loadMetadata can later check it is open and send its own
      // name request.
      con = m.getConnection();
      // Header layout read here: type code at off+1, output count at off+4, input count at off+5,
      // cursor-name position at off+6 and length at off+7, routine id at off+8.
      this.sty = m.getInt(off+1);
      this.sql = "";

      // Positions the buffer cursor first, then reads a string of the given length from there;
      // every string in this constructor is read with this two-step pattern.
      m.setIntPos(axfBufId, m.getInt(off+6));
      this.cursorName = m.readStr(m.getInt(off+7));
      this.routineId = m.getInt(off+8);
      this.enterProgram = null;
      this.enterPassword = null;

      // Elements start elListOffset ints after the header and lie elementSize ints apart; elPos
      // walks the output elements first, and the input loop continues from wherever the output
      // part left it.
      int elPos = off+elListOffset;
      int outputOffset = 0;
      int nrOfOutputs = m.getInt(off+4);

      // Statement types 42 and 43 get no output columns; their output elements, if present, carry
      // only the enterProgram and enterPassword strings.
      switch(sty) {
      case 42: case 43:
         this.outputs = new Column[0];
         if(nrOfOutputs > 0) {
            // A zero at elPos+4 in the first element means it holds enterProgram, with
            // enterPassword in a second element only when there are two outputs; otherwise the
            // single element is read as enterPassword.
            if(m.getInt(elPos+4) == 0) {
               m.setIntPos(axfBufId, m.getInt(elPos+4));
               this.enterProgram = m.readStr(m.getInt(elPos+5));
               if(nrOfOutputs == 2) {
                  elPos += elementSize;
                  m.setIntPos(axfBufId, m.getInt(elPos+4));
                  this.enterPassword = m.readStr(m.getInt(elPos+5));
               }
            }
            else {
               m.setIntPos(axfBufId, m.getInt(elPos+4));
               this.enterPassword = m.readStr(m.getInt(elPos+5));
            }
         }
         break;
      default:
         // Each output column's data offset is the sum of the lengths before it; lengths 4, 10 and
         // 2 give offsets 0, 4 and 14.
         outputs = new Column[nrOfOutputs];
         for(int i = 0; i < outputs.length; i++) {
            Column col = newColumn(m, axfBufId, elPos, 0, outputOffset, i+1);
            outputs[i] = col;
            outputOffset += col.getLength();
            elPos += elementSize;
         }
         // Binary + binds tighter than &, so this is (outputOffset + 3) & ~3, which rounds up to a
         // multiple of four: 16 stays 16 and 17 becomes 20. Types 42 and 43 never set it, so it
         // stays 0 for them.
         outputRecordLength = outputOffset + 3 & ~3;
      }

      int inputOffset = 0;
      int nrOfInputs = m.getInt(off+5);
      inputs = new Column[nrOfInputs];

      int paramOffset = 0;
      for(int i=0; i < inputs.length; i++) {
         // For types 42 and 43 a value is written at elPos+2 of each input element before it is
         // decoded: with one input, 128 when no enterProgram was read and 18 otherwise; with two
         // inputs, 128 for the first and 18 for the second. Any other input count leaves the
         // elements unchanged.
         switch(sty) {
         case 42: case 43:
            switch(nrOfInputs) {
            case 1:
               if(this.enterProgram == null) {
                  m.setInt(elPos+2, 128);
               }
               else {
                  m.setInt(elPos+2, 18);
               }
               break;
            case 2:
               if(i == 0) {
                  m.setInt(elPos+2, 128);
               }
               else {
                  m.setInt(elPos+2, 18);
               }
               break;
            }
           break;
         }

         // Each input gets two offsets: its position in the input record and its position in the
         // block of returned parameter values.
         Column col = newColumn(m, axfBufId, elPos,
                                inputOffset, paramOffset, i+1);
         inputs[i] = col;
         // Pure output parameters take no space in the input record, and only output and in-out
         // parameters take space in the returned block. Example: an input, an isParamOut column
         // and an isParamInOut column of lengths 4, 8 and 2 get input offsets 0, 4, 4 and
         // parameter offsets 0, 0, 8. That gives an 8-byte input record and a 12-byte returned
         // block.
         if(!col.isParamOut()) inputOffset += col.getLength();
         if(col.isParamOut() || col.isParamInOut()) paramOffset += col.getLength();
         elPos += elementSize;
      }
      this.inputRecordLength = inputOffset + 3 & ~3;
      // Returned parameter values reuse the output record, so a statement may not have both;
      // otherwise outputRecordLength becomes the rounded parameter block size.
      if(paramOffset!=0) {
         if(this.outputRecordLength!=0) {
            throw new SQLException("Statement has both output columns and output parameters");
         }
         this.outputRecordLength = paramOffset + 3 & ~3;
      }

      this.rowCount = elPos;

      // Sized by the output count and all null at first; entries come from setColumnName or
      // loadMetadata, and getColumnName falls back to the label while an entry is null.
      columnName = new String[nrOfOutputs];
   }

  //-----------------------------------------------------------------------------

   /* package */ void setColumnName(int column, String name) throws SQLException {

      // Column indexes are 1-based; a name stored here is kept, because loadMetadata fills only
      // entries that are still null.
      checkColumnIndex(column);
      columnName[column-1] = name;
   }

   /* package */ void setAccessor(Accessor accessor) {

      // Passes the same accessor to every input and output column.
      for(int i=0; i<inputs.length; i++) {
         inputs[i].setAccessor(accessor);
      }
      for(int i=0; i<outputs.length; i++) {
         outputs[i].setAccessor(accessor);
      }
   }

//-----------------------------------------------------------------------------
// Description:
//    True for the statement types that are executed as procedure calls
//-----------------------------------------------------------------------------
   /* package */ boolean isProcedureCall() {
      // getSimplifiedSty also categorises these three codes: 84 and 85 as 1, 77 as 3.
      return sty == 84 ||
             sty == 85 ||
             sty == 77;
   }

//-----------------------------------------------------------------------------
// Description:
//    Maps the statement type to a simplified statement category
//-----------------------------------------------------------------------------
   /* package */ int getSimplifiedSty() throws SQLException {


      // Each listed type code maps to one category number from 1 to 8; any code not listed raises
      // error -22053 with the code as its text.
      switch(sty) {
      case 1: case 2: case 16:
      case 57: case 58: case 59:
      case 84: case 85:
         return 1;
      case 3: case 4: case 6: case 7: case 9: case 10:
         return 5;
      case 5: case 8:
         return 2;
      case 11:
      case 17: case 18: case 19: case 20: case 21: case 22: case 23:
      case 24: case 25: case 26: case 27: case 28: case 29: case 30:
      case 31: case 32: case 33: case 34: case 35: case 36: case 37:
      case 38: case 39: case 40: case 41:
      case 44: case 45: case 46:
      case 49: case 50: case 51:
      case 56:
      case 60: case 61: case 62: case 63: case 64: case 65: case 66:
      case 67: case 68: case 69: case 70: case 71: case 72: case 73:
      case 74: case 75: case 76:
      case 92: case 93: case 94: case 95: case 96: case 97: case 98: case 99:
      case 107: case 108: case 109: case 110: case 111: case 112: case 113: case 114:
      case 116: case 117:
         return 4;
      case 12: case 13:
         return 6;
      case 14:
         return 6;
      case 42: case 43:
         return 7;
      case 47: case 48:
         return 8;
      case 52: case 53:
         return 6;
      case 54: case 55:
         return 6;
      case 77: case 105:
         return 3;
      case 78: case 79: case 80: case 81: case 82: case 83:
         return 6;
      case 86: case 87: case 88: case 89: case 90: case 91:
         return 6;
      case 103: case 104:
         return 6;

      default:
         throw JDBC.newException(-22053, String.valueOf(sty));
      }
   }

  //-----------------------------------------------------------------------------

   /* package */ void checkColumnIndex(int column) throws SQLException {

      // Output columns are numbered 1 to outputs.length, so with no outputs every index fails; the
      // error carries both the bad index and the count.
      if(column < 1 || column > outputs.length) {
         throw JDBC.newException(-22023,
                                 String.valueOf(column), String.valueOf(outputs.length));
      }
   }

   /* package */ void checkParameterIndex(int paramIndex) throws SQLException {

      // The same rule applies to parameters, checked against the inputs array.
      if(paramIndex < 1 || paramIndex > inputs.length) {
         throw JDBC.newException(-22024,
                                 String.valueOf(paramIndex), String.valueOf(inputs.length));
      }
   }

//-----------------------------------------------------------------------------

   private Column newColumn(IntMap m, int bufPos, int elPos, int dfPosOffs,
                            int elementNr)
   throws SQLException
   {
      // Delegates with a parameter offset of zero.
      return newColumn(m, bufPos, elPos, dfPosOffs, 0, elementNr);
   }

   private Column newColumn(IntMap m, int bufPos, int elPos, int dfPosOffs, 
                            int paramPosOffs, int elementNr)
   throws SQLException
   {
      // The type id sits at elPos+1; a negative id marks an output parameter, and its absolute
      // value picks the Column class.
      int id = m.getInt(elPos+1);
      boolean isParamOut = id < 0;
      if(isParamOut) id = -id;

      Column result;
      switch(id) {
      case 1:
      case 11:
      case 39:
      case 40:
          // Ids 39 and 40 are varying and ids 11 and 40 are national, so 1 is fixed and plain
          // while 40 is varying and national.
          boolean isVarying = (id == 40 ||
                               id == 39);
          boolean isNatStr =  (id == 11 ||
                               id == 40);
          result = new CharacterColumn(m, bufPos, elPos, dfPosOffs,
                                       isParamOut, elementNr, isVarying, isNatStr);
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
         result = new MimNumericColumn(m, bufPos, elPos, dfPosOffs,
                                       isParamOut, elementNr);
         break;
      case 12:
         result = new DateColumn(m, bufPos, elPos, dfPosOffs,
                                 isParamOut, elementNr);
         break;
      case 13:
         result = new TimeColumn(m, bufPos, elPos, dfPosOffs,
                                 isParamOut, elementNr);
         break;
      case 14:
         result = new TimestampColumn(m, bufPos, elPos, dfPosOffs,
                                      isParamOut, elementNr);
         break;
      case 34:
      case 35:
         result = new BinaryColumn(m, bufPos, elPos, dfPosOffs, isParamOut,
                                   elementNr, id == 35);
         break;
      case 37: case 38:
      case 41:
         // The variant passed is id minus 37: 0 for 37, 1 for 38, 4 for 41.
         result = new LobColumn(m, bufPos, elPos, dfPosOffs, isParamOut,
                                elementNr, id-37);
         break;
      default:
         // Ids 15 to 27 all become interval columns that keep their id; any other unlisted id
         // raises -22025.
         if(id >= 15 &&
            id <= 27)
         {
            result = new IntervalColumn(m, bufPos, elPos, dfPosOffs, isParamOut,
                                        elementNr, id);
            break;
         }
         throw JDBC.newException(-22025, String.valueOf(id));
      }
      // The offsets are set again after construction, including the parameter offset that the
      // constructors do not receive.
      result.setOffset(dfPosOffs, paramPosOffs);

      return result;
   }

//-----------------------------------------------------------------------------
// Description:
//    Returns the 1-based index of a column given its label, optionally
//    qualified with table or schema and table name
//-----------------------------------------------------------------------------
   /* package */ int findColumn(String name) throws SQLException {

      // The lookup ignores case because both the keys and the search name are upper-cased; if two
      // columns share a label, the later put wins and the higher index is returned.
      loadNameLookup();
      Integer idx = (Integer)nameLookup.get(name.toUpperCase());

      // A dotted name such as emp.salary that misses is retried after table and schema names are
      // loaded, which adds keys like EMP.SALARY and SCHEMA.EMP.SALARY.
      if(idx==null && name.indexOf('.') >= 0) {
         if(tableName==null) loadMetadata();
         loadNameLookup();
         idx = (Integer)nameLookup.get(name.toUpperCase());
      }

      if(idx == null) {
         throw JDBC.newException(-22026, name);
      }

      return idx.intValue();
   }

//-----------------------------------------------------------------------------

   private void loadMetadata() throws SQLException {

      // Needs an open connection because it sends its own request; all four arrays are replaced,
      // discarding anything loaded before.
      con.checkOpen();
      catalogName = new String[outputs.length];
      schemaName = new String[outputs.length];
      tableName = new String[outputs.length];
      domainName = new String[outputs.length];

      // The buffer holds 400 plus 100 per output column.
      MimBuf localBuf = con.newMimBuf(400 + outputs.length*25*4);
      // The request is built and sent twice; error -19053 is swallowed on the first pass only, and
      // any error on the second pass propagates.
      for(int zz=0; zz<2; zz++) {
         IntMap m = localBuf.DSINFO3_dscp();
         int elementCount = 4;
         // Each output adds three ints, starting at position 4: a request code, its table id and
         // its column number.
         for(int i=0; i<outputs.length; i++) {
            m.setInt(elementCount+0, 147464);
            m.setInt(elementCount+1, outputs[i].getTableId());
            m.setInt(elementCount+2, outputs[i].getColumnNr());
            elementCount += 1+2;
         }
         // Each column with a non-zero domain id then adds two ints asking for its domain name, in
         // column order so the replies can be matched back.
         for(int i = 0; i < outputs.length; i++) {
            if(((Column)outputs[i]).domainId != 0) {
               m.setInt(elementCount+0, 69642);
               m.setInt(elementCount+1, ((Column)outputs[i]).domainId);
               elementCount += 1+1;
            }
         }
         m.setDescriptor(elementCount, elementCount);

         try {
            m = localBuf.DSINFO3(26);
            // The reply holds a base data offset at position 2 and, from position 4 on, one start
            // offset per requested string: four per column, then one per domain column.
            int baseDataOffset = m.getInt(2);
            int[] lineStart = new int[4*outputs.length +2 + outputs.length];
            lineStart[0] = 0;
            int max = 0;
            int mpos = 1;
            for(int i=0; i<4*outputs.length; i++, mpos++) {
               lineStart[mpos] = m.getInt(3+mpos);
               if(lineStart[mpos] > max) max = lineStart[mpos];
            }
            for(int i = 1; i <= outputs.length; i++) {
               if(((Column)outputs[i-1]).domainId != 0) {
                  lineStart[mpos] = m.getInt(3+mpos);
                  if(lineStart[mpos] > max) max = lineStart[mpos];
                  mpos++;
               }
            }
            // max marks the end of the last string, so each string's length is the next entry
            // minus its own.
            lineStart[mpos] = max;
            // Walking backward, an entry of -1 takes the next entry's value, which makes that
            // string empty: starts 0, 5, -1, 9 become 0, 5, 9, 9.
            for(int i=mpos-1; i>=0; i--) {
               if(lineStart[i] == -1) lineStart[i] = lineStart[i+1];
            }
            mpos = 0;
            for(int i=0; i<outputs.length; i++) {
               // Reads catalog, schema, table and column name in that order for each column, each
               // positioned relative to the base data offset.
               m.setIntPos(baseDataOffset+1, lineStart[mpos+0]);
               catalogName[i] = m.readStr(lineStart[mpos+0+1]-lineStart[mpos+0]);
               m.setIntPos(baseDataOffset+1, lineStart[mpos+1]);
               schemaName[i] = m.readStr(lineStart[mpos+1+1]-lineStart[mpos+1]);
               m.setIntPos(baseDataOffset+1, lineStart[mpos+2]);
               tableName[i] = m.readStr(lineStart[mpos+2+1]-lineStart[mpos+2]);
               m.setIntPos(baseDataOffset+1, lineStart[mpos+3]);
               if(columnName[i] == null) {
                  // Column name not previously set
                  columnName[i] = m.readStr(lineStart[mpos+3+1]-lineStart[mpos+3]);
               }               
               mpos+=4;
            }
            // Domain names follow in column order, only for columns with a domain id; the other
            // domainName entries stay null.
            for(int i=0; i<outputs.length; i++) {
               if(((Column)outputs[i]).domainId != 0) {
                  m.setIntPos(baseDataOffset+1, lineStart[mpos]);
                  domainName[i] = m.readStr(lineStart[mpos+1]-lineStart[mpos]);
                  mpos++;
               }
            }
         }
         catch(SQLException e) {
            if(e.getErrorCode() == -19053 && zz == 0) {
               // Tolerated on the first pass only
            }
            else {
               throw e;
            }
         }
      }
   }

//-----------------------------------------------------------------------------

   private void loadNameLookup() {

      // Plain label keys are built only once.
      if(nameLookup==null) {
         nameLookup = new Hashtable(outputs.length);
         for(int i=0; i<outputs.length; i++) {
            nameLookup.put(outputs[i].label.toUpperCase(), new Integer(i+1));
         }
         qualifiedNameLookup = false;
      }

      // Qualified keys need tableName, so they are added only after loadMetadata has run.
      if(qualifiedNameLookup || tableName==null) return;

      for(int i=0; i<outputs.length; i++) {
         // Adds two qualified keys per column, table.label and schema.table.label, both
         // upper-cased.
         nameLookup.put((tableName[i]+"."+outputs[i].label).toUpperCase(),
                        new Integer(i+1));
         nameLookup.put((schemaName[i]+"."+tableName[i]+"."+outputs[i].label).toUpperCase(),
                        new Integer(i+1));
      }
      qualifiedNameLookup = true;
   }

  //=============================================================================
  // ResultSetMetaData interface
  //=============================================================================

   public String getCatalogName(int column) throws SQLException {

      checkColumnIndex(column);

      // The first call to any name getter loads every name at once.
      if(catalogName==null) loadMetadata();
      return catalogName[column-1];
   }

   public int getColumnCount() throws SQLException {

      return outputs.length;
   }

   public int getColumnDisplaySize(int column) throws SQLException {

      checkColumnIndex(column);
      return outputs[column-1].getColumnDisplaySize();
   }

   public String getColumnLabel(int column) throws SQLException {

      checkColumnIndex(column);
      return outputs[column-1].label;
   }

   public String getColumnName(int column) throws SQLException {

      checkColumnIndex(column);
      // A loaded or previously set name wins; otherwise the label is returned.
      if(columnName[column-1] != null) return columnName[column-1];
      return outputs[column-1].label;
   }

   public int getColumnType(int column) throws SQLException {

      checkColumnIndex(column);
      return outputs[column-1].getColumnType();
   }

   public String getColumnTypeName(int column) throws SQLException {

      checkColumnIndex(column);
      Column col = outputs[column-1];
      // Columns without a domain report their own type name; for a domain column the names are
      // loaded again on every call and the domain name is returned.
      if(col.domainId==0) return col.getColumnTypeName();

      loadMetadata();
      return domainName[column-1];
   }

   public int getPrecision(int column) throws SQLException {

      checkColumnIndex(column);

      // Character types report their display size and binary types half of it, so a display size
      // of 20 gives 10; numeric types delegate to the numeric column, and any other type reports
      // 0.
      switch(getColumnType(column)) {
         case java.sql.Types.CHAR:
         case java.sql.Types.VARCHAR:
            return outputs[column-1].getColumnDisplaySize();

         case java.sql.Types.BINARY:
         case java.sql.Types.VARBINARY:
            return outputs[column-1].getColumnDisplaySize()/2;

         case java.sql.Types.BIT:
         case java.sql.Types.INTEGER:
         case java.sql.Types.BIGINT:
         case java.sql.Types.SMALLINT:
         case java.sql.Types.TINYINT:
         case java.sql.Types.FLOAT:
         case java.sql.Types.DOUBLE:
         case java.sql.Types.REAL:
         case java.sql.Types.DECIMAL:
         case java.sql.Types.NUMERIC:
            return ((MimNumericColumn)outputs[column-1]).getPrecision();
         default:
            return 0;
      }
   }

   public int getScale(int column) throws SQLException {

      checkColumnIndex(column);

      // Only DECIMAL and NUMERIC have a scale here; other types report 0.
      switch(getColumnType(column)) {
         case java.sql.Types.DECIMAL:
         case java.sql.Types.NUMERIC:
            return ((MimNumericColumn)outputs[column-1]).getScale();
         default:
            return 0;
      }
   }

   public String getSchemaName(int column) throws SQLException {

      checkColumnIndex(column);

      if(schemaName==null) loadMetadata();
      return schemaName[column-1];
   }

   public String getTableName(int column) throws SQLException {

      checkColumnIndex(column);

      if(tableName==null) loadMetadata();
      return tableName[column-1];
   }

   public boolean isAutoIncrement(int column) throws SQLException {

      checkColumnIndex(column);
      // Always false, once the index has been validated.
      return false;
   }

   public boolean isCaseSensitive(int column) throws SQLException {

      checkColumnIndex(column);
      return outputs[column-1].isCaseSensitive();
   }

   public boolean isCurrency(int column) throws SQLException {

      checkColumnIndex(column);
      return false;
   }

   public boolean isDefinitelyWritable(int column) throws SQLException {

      checkColumnIndex(column);
      return outputs[column-1].isDefinitelyWritable();
   }

   public int isNullable(int column) throws SQLException {

      checkColumnIndex(column);
      // Maps the column's boolean to the two JDBC constants; columnNullableUnknown is never
      // returned.
      return outputs[column-1].isNullable() ?
         columnNullable : java.sql.ResultSetMetaData.columnNoNulls;
   }

   public boolean isReadOnly(int column) throws SQLException {

      checkColumnIndex(column);
      return outputs[column-1].isReadOnly();
   }

   public boolean isSearchable(int column) throws SQLException {

      checkColumnIndex(column);
      return outputs[column-1].isSearchable();
   }

   public boolean isSigned(int column) throws SQLException {

      checkColumnIndex(column);
      return outputs[column-1].isSigned();
   }

   public boolean isWritable(int column) throws SQLException {

      checkColumnIndex(column);
      return outputs[column-1].isWritable();
   }

  //---------------------------------------------------------------------------
  // Extended JDBC2 interface
  //---------------------------------------------------------------------------

   public String getColumnClassName(int column) throws SQLException {
      checkColumnIndex(column);
      return outputs[column-1].getClassName();
   }

  //-----------------------------------------------------------------------------
  // Utility section
  //-----------------------------------------------------------------------------
 
  /* package */ int getTotalInputDataSize(int arlen) { 
  
     // Bytes for arlen input records, each record already rounded to four bytes.
     return inputRecordLength * arlen;
  }

   /* package */ int getTotalOutputDataSize(int arlen) {
      return JDBC.nrOfBytes(JDBC.nrOfWords(outputRecordLength * arlen));
   }

   /* package */ int getOutputRowLimitation(int datasize) {
      // Counts the whole rows that fit: 100 bytes with 12-byte records gives 8.
      return datasize / outputRecordLength;
   }

}
