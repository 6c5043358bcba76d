/*
 * Stores a LOB column as a locator placed 12 bytes past the column's start, read and written
 * through an ExactNumericType whose type code comes from the column length. A lobType of 0 allows
 * only the binary accessors, while any other value allows only the character ones and also serves
 * as the byte width factor. Character writers re-encode the input at that width and divide the
 * locator returned by the row by lobType before storing it, and readers multiply it back before
 * asking the row for the stream. Accessors of the wrong kind fail with the SqlErrors error for
 * -22006.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

class CharLobColumn extends LobValue
{
   CharLobColumn(IntMap map, int schemaIndex, int typeCode, int length,
                  boolean nullable, int scale, int lobType)
   {
      super(map,schemaIndex,typeCode,length,nullable, scale, lobType);
      // The locator's type code is derived from the declared length, so its size, and with it
      // getDataSize, follows that length.
      locatorSource = new ExactNumericType (
            SqlErrors.typeCodeOf(length), 0);
   }
   
   public final int getDataSize()
   {
      // Covers the 12 bytes in front of the locator plus the locator itself, matching the
      // absOffset + 12 placement in setLocation.
      return 12 + SqlErrors.sizeOf(SqlErrors.typeCodeOf(length));
   }
   
   final int readValue(ColumnValue row)
   {
      return getAbsoluteOffset(row);
   }
      
   final java.io.InputStream getBinaryStream(SessionContext session,
                                             ColumnValue row)
      throws SQLException
   {
       // Only a binary column (lobType 0) may be read as bytes, and its stored locator goes to the
       // row unscaled, unlike in the character readers.
       if (lobType != 0)
          throw describeException(false,
             SqlErrors.errorFor(-22006));
       return row.getLobStream(session, this,locatorSource.getLong(row),false);
   }
   
   final void setBinaryStreamLong(SessionContext session,
                                  ColumnValue row, java.io.InputStream lob, 
                                  long length)
                                  throws SQLException
   {
      if (lobType != 0)
         throw describeError(SqlErrors.errorFor(-22006));
      // The row writes the stream and returns its locator; a negative result leaves the stored
      // locator as it was.
      long locator = row.writeLob(session, this,lob, length);
      if (locator >= 0 )
          locatorSource.setLong(row,locator);
   }

   final void setBytes(SessionContext session, ColumnValue row, byte[] v)
         throws SQLException
    {
       if (lobType != 0)
          throw describeError(SqlErrors.errorFor(-22006));
       // A null array marks the column null instead of writing an empty LOB.
       if (v != null)
       {
          long locator = row.writeLob(session, this, 
                  new java.io.ByteArrayInputStream(v),v.length);
          if (locator >= 0)
             locatorSource.setLong(row,locator);
       }
       else
          row.setNull(this);
    }
   

   final void setAsciiStreamLong(SessionContext session, ColumnValue row,
                                          java.io.InputStream value, long length)
      throws SQLException
   {
      // Character setters need a non-zero lobType because it scales both the announced byte length
      // and the stored locator.
      if (lobType == 0)
         throw describeError(SqlErrors.errorFor(-22006));
      long precLength = 0;
      java.io.InputStream collectStream = null;
      // With a null stream the row receives a null stream and a byte length of 0.
      if (value != null)
      {
         collectStream = new DecodingInputStream(value, length, 1,
                                                 lobType);
         // Each ASCII byte becomes lobType bytes, so 100 bytes at lobType 2 are announced as 200.
         precLength = length * lobType;
      }
      long locator = row.writeLob(session, this,collectStream, precLength);
      // The locator is stored divided by lobType and the getters multiply it again, so a locator
      // of 200 at lobType 2 is kept as 100.
      if (locator >= 0)
         locatorSource.setLong(row,locator / lobType);
   }
   
   final void setUnicodeStreamLong(SessionContext session, ColumnValue row,
                                       java.io.InputStream value,
                                       long length)
      throws SQLException
   {
      if (lobType == 0)
         throw describeError(SqlErrors.errorFor(-22006));
      long precLength = 0;
      java.io.InputStream collectStream = null;
      if (value != null)
      {
         collectStream = new DecodingInputStream(value, length,
                                                 2, lobType);
         // The Unicode input has two bytes per character, so 10 bytes at lobType 3 are 5
         // characters and 15 bytes.
         precLength = (length / 2) * lobType;
      }
      long locator = row.writeLob(session, this, collectStream, precLength);
      if (locator >= 0)
         locatorSource.setLong(row,locator / lobType);
   }
    
   final void setCharacterStreamLong(SessionContext session, ColumnValue row,
                                            java.io.Reader value,
                                            long length)
      throws SQLException
   {
      if (lobType == 0)
         throw describeError(SqlErrors.errorFor(-22006));
      long precLength = 0;
      java.io.InputStream collectStream = null;
      if (value != null)
      {
         // Reader characters are encoded at lobType bytes each, so the announced length is length
         // * lobType.
         collectStream = new ReaderInputStream(value, lobType, null);
         precLength = length * lobType;
      }
      long locator = row.writeLob(session, this, collectStream, precLength);
      if (locator >= 0)
         locatorSource.setLong(row,locator / lobType);
   }

   final java.io.Reader getCharacterStream(SessionContext session,ColumnValue value)
      throws SQLException
   {
      if (lobType == 0)
         throw describeException(
             false, SqlErrors.errorFor(-22006));
      // Undoes the division done by the setters before the row resolves the locator.
      long locator = locatorSource.getLong(value) * lobType;
      LobStream source = value.getLobStream(
                           session, this, locator,false);
      // A null stream from the row yields a null reader.
      if (source == null)
         return null;
      // Decodes the stored bytes back into characters using lobType as the width.
      java.io.Reader result = new InputStreamReader(
                                    source, lobType);
      return result;
   }

   final java.io.InputStream getAsciiStream(SessionContext session,ColumnValue value)
      throws SQLException
   {
      if (lobType == 0)
         throw describeException(
             false, SqlErrors.errorFor(-22006));
      long locator = locatorSource.getLong(value) * lobType;
      LobStream source = value.getLobStream(session,this,locator,false);
      if (source == null)
         return null;
      Object result = source;
      // At lobType 3 the bytes are decoded into characters and re-encoded at one byte per
      // character; other widths return the stored stream unchanged.
      if (lobType == 3)
      {
         result = new InputStreamReader(source,lobType);
         result = new ReaderInputStream((java.io.Reader)result,1,session);
      }
      return (java.io.InputStream)result;
   }

  final java.io.InputStream getUnicodeStream(SessionContext session,ColumnValue value)
      throws SQLException
   {
      if (lobType == 0)
         throw describeException(
             false, SqlErrors.errorFor(-22006));
      long locator = locatorSource.getLong(value) * lobType;
      LobStream source = value.getLobStream(
            session,this,locator,false);
      if (source == null)
         return null;
      Object result = source;
      if (lobType == 3)
      {
         result = new InputStreamReader(source,lobType);
         // Same conversion as getAsciiStream, but re-encoded at two bytes per character.
         result = new ReaderInputStream((java.io.Reader)result,2,session);
      }
      return (java.io.InputStream)result;
   }

   final void setLocation(int rowOffset, int absOffset)
   {
      assert (absOffset >= 0);  	
      super.setLocation(rowOffset,absOffset);
      // The locator sits 12 bytes after the column start, which getDataSize counts.
      locatorSource.setLocation(rowOffset,absOffset + 12);
   }
}
