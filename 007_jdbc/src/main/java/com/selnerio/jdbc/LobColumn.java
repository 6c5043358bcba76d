/*
 * Holds a LOB column whose row slot carries either the value inline or, when the tag byte at the
 * column's absolute offset is 16, a locator for a LOB stored out of line. Binary columns
 * (multiplier 0) read inline data through a BinaryVarcharRowType. Character columns read it
 * through a CharVarcharRowType or a NationalVarcharType, chosen in the constructor from lobType
 * and the map's LOB support. On a non-negative locator the value setters store it in
 * locatorSource, or in indexBuffer with locatorSource set to -1, and then set the tag; the readers
 * check the tag to choose the out-of-line or inline path.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

final class LobColumn extends LobValue
{
   
   private CharacterColumn clobAccessor = null;
   private BinaryVarcharRowType blobAccessor = null ;
   private IntegerType indexBuffer = null;

   /**
    * A base multiplier of 3 is reported as 4, so callers see 4 in its place, both as the
    * ReaderInputStream width and as the flag passed to getLobStream.
    */
   final int getMultiplier()
   {
      int result = super.getMultiplier();
      if (result == 3)
         return 4;
      return super.getMultiplier();
   }

   LobColumn(IntMap map, int schemaIndex, int typeCode, int length,
             boolean nullable, int scale, int lobType) throws SQLException
   {
      super(map, schemaIndex, typeCode, length, nullable, scale, lobType);
      // lobType 0 builds the binary accessor; lobType 1, or a map without LOB support, builds a
      // CharVarcharRowType flagged when this.lobType is 3; any other case builds the national type
      // together with an IntegerType(8) index buffer.
      if (lobType == 0)
         blobAccessor = new BinaryVarcharRowType(map, schemaIndex, typeCode,
                                                 length, nullable, scale);
      else if (lobType == 1 || !map.hasLobSupport())
            clobAccessor = new CharVarcharRowType(map, schemaIndex, typeCode,
                                              length,nullable, scale ,
                                              this.lobType  == 3);
      else
      {
         if (lobType != 1 && map.hasLobSupport())
            indexBuffer = new IntegerType(8);
         clobAccessor = new NationalVarcharType(map, schemaIndex,typeCode,
                                              length,nullable, scale);
      }
      locatorSource =  new IntegerType(9);
      super.relocatable = true;
   }
   
   public final int getDataSize()
   {
      // Twelve fixed bytes plus the locator and, when present, the index buffer, which setLocation
      // places after both of them.
      return 12 + locatorSource.getDataSize() + 
                  (indexBuffer != null ? indexBuffer.getDataSize() : 0);
   }
  
   final java.io.InputStream getBinaryStream(
      SessionContext session, ColumnValue row)
      throws SQLException
   {
      if (getMultiplier() != 0)
         throw describeException(
            false, SqlErrors.errorFor(-22006));
      // Tag 16 means the bytes live out of line and the row resolves the locator; any other tag
      // means the value is inline.
      if (row.tagAt(getAbsoluteOffset(row)) == 16)
         return row.getLobStream(session,this,locatorSource.getLong(row),false);
      return blobAccessor.getBinaryStream(session, row);
   }

   final int readValue(ColumnValue row)
   {
      // The value follows the locator, which starts at the column's absolute offset.
      return getAbsoluteOffset(row) + locatorSource.getDataSize();
   }

   final void setBinaryStreamLong(SessionContext session,
                                 ColumnValue row,
                                 java.io.InputStream iStream,
                                 long length)
      throws SQLException
   {
      if (getMultiplier() != 0)
         throw describeError(SqlErrors.errorFor(-22006));
      // Binary writes use locatorSource only, and the assertion checks that no index buffer
      // exists.
      long locator = row.writeLobFromLong(session, this, iStream, length);
      if (locator >= 0)
      {
         assert (indexBuffer == null);
         locatorSource.setLong(row, locator);
         // tag 16 marks the column as holding a LOB locator
         row.setTagAt(getAbsoluteOffset(row), (byte) 16);
      }
   }

   final void setBytes(SessionContext session,ColumnValue row, byte[] v)
         throws SQLException
   {
    

      if (getMultiplier() != 0)
        throw describeError(SqlErrors.errorFor(-22006));
     // A null array marks the column null instead of writing anything.
     if (v != null)
      {
         
         long locator = row.writeLobFromLong(session, this, 
                 new java.io.ByteArrayInputStream(v),v.length);
         if (locator >=0 )
         {
            assert (indexBuffer == null);
            locatorSource.setLong(row,locator);
            row.setTagAt(getAbsoluteOffset(row),(byte) 16);
         }
      }
      else
         row.setNull(this);
   }
   
   final void setAsciiStreamLong(SessionContext session,
                                  ColumnValue row,
                                  java.io.InputStream iStream, 
                                  long length)
      throws SQLException
   {
      if (getMultiplier() == 0)
       throw describeError(SqlErrors.errorFor(-22006));
      java.io.InputStream collectStream = null;
      if (iStream != null)
         collectStream = new DecodingInputStream(iStream, length, 
                                                 1, getMultiplier());
      // The byte length is passed as -1 here, unlike setUnicodeStreamLong at multiplier 1, where
      // it is derived from length.
      long locator = row.writeLobFromLong(session, this, collectStream, -1);
      if (locator >=0 )
      {
         // With an index buffer the locator goes there and locatorSource holds -1; readers look in
         // indexBuffer first, so the two must be written together.
         if (indexBuffer != null)
         {
            indexBuffer.setLong(row,locator);
            locatorSource.setLong(row,-1);
         }
         else
            locatorSource.setLong(row,locator);
         row.setTagAt(getAbsoluteOffset(row),(byte) 16);
      }
   }

   final void setUnicodeStreamLong(SessionContext session,
                                   ColumnValue row,
                                   java.io.InputStream iStream, 
                                   long length)
      throws  SQLException
   {
      if (getMultiplier() == 0)
       throw describeError(SqlErrors.errorFor(-22006));
      long precLength = 0;
      java.io.InputStream collectStream = null;
      if (iStream != null)
      {
         collectStream = new DecodingInputStream(iStream, length, 2,
                                                 getMultiplier());
         // At multiplier 1, every two input bytes give one output byte, so 10 bytes are announced
         // as 5; wider encodings pass -1.
         if ( getMultiplier() == 1)
         {
            precLength = (length / 2) * getMultiplier();
         }
         else
            precLength = -1;
      }
      long locator = row.writeLobFromLong(session, this, collectStream, precLength);
      if (locator >=0 )
      {
         if (indexBuffer != null)
         {
            indexBuffer.setLong(row,locator);
            locatorSource.setLong(row,-1);
         }
         else
            locatorSource.setLong(row,locator);
         row.setTagAt(getAbsoluteOffset(row),(byte) 16);
      }
   }

   final void setCharacterStreamLong(SessionContext session,
                                     ColumnValue row,
                                     java.io.Reader cStream,
                                     long length) throws SQLException
   {
      if (getMultiplier() == 0)
       throw describeError(SqlErrors.errorFor(-22006));
      ReaderInputStream collectStream = null;
      // The counter starts at the given length. When there is a reader, ReaderInputStream scales
      // it by the width and adjusts it by the gap between assumed and produced bytes, and
      // writeLobSmall then reads the result. Without a reader the counter keeps the unscaled
      // length.
      LengthCounter lengthCounter = new LengthCounter(length);
      if (cStream != null)
         collectStream = new ReaderInputStream(cStream, getMultiplier(),
                                               null, lengthCounter);
      long locator = row.writeLobSmall(session, this, collectStream, lengthCounter);
      if (locator >=0 )
      {
         if (indexBuffer != null)
         {
            indexBuffer.setLong(row,locator);
            locatorSource.setLong(row,-1);
         }
         else
            locatorSource.setLong(row,locator);
         row.setTagAt(getAbsoluteOffset(row),(byte) 16);
      }
   }
   
   final java.io.Reader getCharacterStream(SessionContext session,
                                          ColumnValue value)
      throws SQLException
   {
      if (getMultiplier() == 0)
       throw describeException(
            false, SqlErrors.errorFor(-22006));
      
      // Out-of-line values are fetched by locator, taken from indexBuffer when it exists; the last
      // argument to getLobStream is true only at multiplier 4.
      if (value.tagAt(getAbsoluteOffset(value)) == 16)
      {
         long locator = (indexBuffer != null ? indexBuffer.getLong(value) : 
            locatorSource.getLong(value));
         LobStream source = value.getLobStream(session, this, 
               locator, getMultiplier() == 4);
         if (source == null)
            return null;
         else
            return new InputStreamReader(source, getMultiplier());
      }
      // Untagged values are inline and are read through the character accessor.
      return clobAccessor.getCharacterStream(session, value);
   }

   final java.io.InputStream getAsciiStream(SessionContext session,
                                              ColumnValue value)
      throws SQLException

   {
      if (getMultiplier() == 0)
       throw describeException(
             false, SqlErrors.errorFor(-22006));
      
      if (value.tagAt(getAbsoluteOffset(value)) == 16)
      {
         long locator = (indexBuffer != null ? indexBuffer.getLong(value) : 
            locatorSource.getLong(value));
         LobStream source = value.getLobStream(session, this,
               locator, getMultiplier() == 4);
         if (source == null)
            return null;
         else
         {
            java.io.InputStream result = source;
            // Multi-byte encodings are decoded and re-encoded at one byte per character; at
            // multiplier 1 the stream is returned as stored.
            if (getMultiplier() > 1)
            {
               InputStreamReader reader =
                  new InputStreamReader(source, getMultiplier());
               result = new ReaderInputStream(
                  reader, 1, session);
            }
            return result;
         }
      }
     return clobAccessor.getAsciiStream(session, value);
   }

      final java.io.InputStream getUnicodeStream(SessionContext session,
                                               ColumnValue value)
      throws SQLException
   {
      if (getMultiplier() == 0)
       throw describeException(
            false, SqlErrors.errorFor(-22006));
      
      if (value.tagAt(getAbsoluteOffset(value)) == 16)
      {
         long locator = (indexBuffer != null ? indexBuffer.getLong(value) : 
            locatorSource.getLong(value));

         LobStream source = value.getLobStream(session,this,
                              locator,getMultiplier() == 4);
         if (source == null)
            return null;
         else
         {
            java.io.InputStream result = source;
            if (getMultiplier() > 1)
            {
               InputStreamReader reader = new InputStreamReader(source,getMultiplier());
               // Same path as getAsciiStream, but re-encoded at two bytes per character, which
               // ReaderInputStream writes high byte first.
               result = new ReaderInputStream(reader,2,session);
            }
            return result;
         }
      }
      else
         return clobAccessor.getUnicodeStream(session, value);
   }

   final void setLocation(int rowOffset, int absOffset)
   {
      assert (absOffset >= 0);
      super.setLocation(rowOffset, absOffset);
      // The locator and both inline accessors share the column's start; only indexBuffer is
      // shifted, past the locator and 12 more bytes.
      locatorSource.setLocation(rowOffset, absOffset);
      if (indexBuffer != null)
         indexBuffer.setLocation(rowOffset,absOffset + locatorSource.getDataSize() + 12);
      if (clobAccessor != null) 
         clobAccessor.setLocation(rowOffset,absOffset);
      if (blobAccessor != null) 
         blobAccessor.setLocation(rowOffset,absOffset);
   }

   final int getLength()
   {
      // Reports a fixed 1 whatever length was passed to the constructor.
      return 1;
   }

   protected final int getSizeFor(ColumnValue row)
   {
      // The size is the row int at variableIndex + 2 minus this column's start; a row int of 140
      // with the column at 100 gives 40.
      return row.getRowInt(super.variableIndex + 1 + 1 )
                                                    - getAbsoluteOffset(row);
   }

   final ClobBase getLobValue(SessionContext session, ColumnValue value)
      throws SQLException
   {
      if (getMultiplier() == 0)
       throw describeException(
             false, SqlErrors.errorFor(-22006));
      // Tagged values come from the base class; inline text is copied into a new ClobValue, or
      // null is returned when the accessor yields null.
      if (value.tagAt(getAbsoluteOffset(value)) == 16)
	 return super.getLobValue(session, value);
      String v = clobAccessor.getString(value);
      return (v != null ? new ClobValue(value.connection,session, 
                                        v.toCharArray()) : null);
   }

   final AbstractBlob getLob(SessionContext session, ColumnValue value)
      throws SQLException
   {
      if (getMultiplier() != 0)
      throw describeException(
            false, SqlErrors.errorFor(-22006));
      // Same split for binary values, with inline bytes wrapped in a BlobValue.
      if (value.tagAt(getAbsoluteOffset(value)) == 16)
	 return super.getLob(session, value);
      byte [] v = blobAccessor.getBytes(value);
      return (v != null ? new BlobValue(value.connection, session,v) : null);
   }
   
   final void setWarnings(WasNullSetter warnings)
   {
      // Every sub-accessor that exists gets the same WasNullSetter, so inline, locator and index
      // reads all report to one place.
      super.setWarnings(warnings);
      locatorSource.setWarnings(warnings);
      if (indexBuffer != null)
         indexBuffer.setWarnings(warnings);
      if (clobAccessor != null)
         clobAccessor.setWarnings(warnings);
      if (blobAccessor != null)
         blobAccessor.setWarnings(warnings);
   }
   
   final void writeBytes(byte[] buffer, int offset, int length)
         throws SQLException
   {
      // A byte count from SqlErrors.countBytes above getLength2 is rejected through
      // throwNotSupported.
      int bytesToWrite = SqlErrors.countBytes(buffer, offset, length);

      if (bytesToWrite > getLength2())
         throwNotSupported();
   }
}
