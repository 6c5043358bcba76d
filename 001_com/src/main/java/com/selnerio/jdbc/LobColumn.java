/*
 * Describes a large-object column whose row buffer holds 12 units followed by a NumericColumn that
 * counts the stored length, and routes value reads and writes through a ColumnValueCodec. kind
 * selects the flavour. Kind 0 is binary data and serves Blob, byte-array and getBinaryStream
 * calls. A non-zero kind is character data whose value is the number of bytes per character; it
 * serves Clob, string and character-stream calls. A call of the wrong flavour fails with -22006.
 * Writers push data with setLobStream or setLobString and store the transferred count in the
 * pointer, divided by kind for character data. Readers multiply that count back by kind to ask
 * getLob for a byte length.
 */
package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

class LobColumn
    extends ColumnMetaData {
  
  private NumericColumn lobPointer;
  private long length;
  // 0 for binary data, otherwise the number of bytes per character
  private int kind;
  
  LobColumn(IntMap localBuffer, int localColumnIndex,
	    int localDataOffset, int localColumnLength,
	    int localInvariantOffset,
	    boolean localNullable, int localReturnedColumnNo,
            int lobKind) {
    
    super(localBuffer,
	  localColumnIndex, localDataOffset,
	  localColumnLength, localInvariantOffset,
	  localNullable, localReturnedColumnNo);

    assert localColumnLength >= 2;
    assert localColumnLength >= 3;
    assert localColumnLength > 0;
      
    // The declared length is assembled from two buffer ints by DriverUtil.joinInts, so it can
    // exceed the int range; getDisplaySize clamps it to Integer.MAX_VALUE.
    length =
      DriverUtil.joinInts(localBuffer.getInt
			  (localDataOffset + 1 + 2),
			  localBuffer.getInt
			  (localDataOffset + 1 + 1)
			  );

    // The pointer gets as many decimal digits as the declared length needs, so it can count up to
    // that length.
    int decimalDigits = DriverUtil.decimalDigits(length);

    // The pointer lives 12 units past the invariant offset, the same size as the locator array
    // that getBlob and getClob fill.
    lobPointer  =
      new NumericColumn
      (localInvariantOffset + 12,
       decimalDigits, 0);

    this.kind = lobKind;

    // Kind 4 is stored as 3, so it gets the 3-byte width in all length scaling and takes the
    // kind-3 paths in getAsciiStream, getUnicodeStream and getClob.
    if (this.kind == 4) {
      this.kind = 3;
    }
  }

  @Override
  final int getDataLength() {
    // The span is the first 12 units plus DriverUtil.halfPlusTwo of the digit count; a declared
    // length of 1000 gives 12 + halfPlusTwo(4).
    return
        12
      + DriverUtil.halfPlusTwo(DriverUtil.decimalDigits(length));
  }

  @Override
  final void setOffsets(int dataOffset, int outOffset) {
    this.dataOffset    = dataOffset;
    this.dataOutOffset = outOffset;
    // The pointer has to move with the column, so data at 100 puts it at 112.
    lobPointer.
      setOffsets(dataOffset + 12, 
		 outOffset + 12);
  }

  @Override
  final int getDisplaySize() {
    if (length > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else {
      return (int)length;
    }
  }

  @Override
  final int getJdbcType() {
    return
      (kind == 0
       ?
       java.sql.Types.BLOB
       :
       java.sql.Types.CLOB)
      ;
  }

  final 
  @Override
  String getTypeName() {
    final String typeName;
    
    switch (kind) {
    case 0:
      typeName = "BLOB";
      break;
    case 1:
      typeName = "CLOB";
      break;
    default:
      typeName = "NCLOB";
    }

    // Shows the declared length, so kind 1 with length 4096 gives CLOB(4096). Any kind other than
    // 0 or 1 is named NCLOB.
    return typeName + '(' + length + ')';
  }

  @Override
  final String getJavaClassName() throws SQLException {
    if (kind == 0) {
      return "[B";
    } else {
      return "java.lang.String";
    }
  }

  @Override
  final boolean isAutoIncrement() {
    if(kind != 0)
      return true;
    else
      return false;
  }

  @Override
  final boolean isSearchable() {
    return false;
  }
  
  @Override
  final java.io.InputStream getBinaryStream(StatementContext statementContext,
					   ColumnValueCodec codec)
    throws SQLException {
    if (kind != 0) {
      throw wrapError
	(false,
	 DriverUtil.createException(-22006));
    }
    // The length passed to getLob is the count read from the pointer, which for binary data is a
    // byte count.
    return 
      codec.getLob(statementContext, this,
                   lobPointer.getLong(codec));
  }

  @Override
  final void setAsciiStream(StatementContext statementContext, 
			    ColumnValueCodec codec, 
			    java.io.InputStream x,
			    int length)
    throws SQLException {
    if (kind != 0) {
      throw wrapSetError
	(DriverUtil.createException(-22006));
    }
    setStreamLong(statementContext, codec, x, length);
  }

  private void setStreamLong(StatementContext statementContext, 
			     ColumnValueCodec codec, 
			     java.io.InputStream x,
			     long length)
    throws SQLException {

    if (kind != 0) {
      throw wrapSetError
	(DriverUtil.createException(-22006));
    }

    long transferred;

    // The codec returns the number of units written. A negative value leaves the pointer as it
    // was.
    transferred =
	codec.setLobStream
	(statementContext, this, x, length);

    if (transferred >= 0) {
	lobPointer.setLong(codec, transferred);
    }

  }
  
  @Override
  final void setBytes(StatementContext statementContext, 
		      ColumnValueCodec codec, byte x[])
   throws SQLException {

    if (kind != 0) {
      throw wrapSetError
	(DriverUtil.createException(-22006));
    }

    // A byte array is wrapped in a stream of its own length, while null stores SQL null instead.
    if(x != null) {
      long transferred;
      
      transferred =
	  codec.setLobStream
	  (statementContext, this, new ByteArrayInputStream(x),
	   x.length
	   );

      if (transferred >= 0) {
	  lobPointer.setLong(codec, transferred);
      }
    } else {
      codec.setNull
	(this);
    }

  }

  @Override
  final java.sql.Blob getBlob(StatementContext statementContext,
			      ColumnValueCodec codec) throws SQLException {
    if (kind != 0) {
      throw wrapError
	(false,
	 DriverUtil.createException(-22006));
    }

    long length =
	lobPointer.getLong(codec);
    // Holds 12 bytes for the locator. When readLobLocator returns false, the method returns null
    // instead of a Blob.
    byte serial[] = new byte[12];
    
    if(codec.readLobLocator(this, serial, 0))
      return new Blob(codec.getConnection(), statementContext, columnIndex, 
		      serial, length);
    else
      return null;
  }

  @Override
  final void setBlob(StatementContext statementContext, 
		     ColumnValueCodec codec, java.sql.Blob x) 
   throws SQLException {
    if (kind != 0) {
      throw wrapSetError
	(DriverUtil.createException(-22006));
    }

    if(x == null)
      codec.setNull
	(this);
    else {
      // The stream is closed after the transfer, or when the transfer fails. A close failure
      // after the transfer is reported as -22077 even though the data was already sent.
      InputStream is =
	x.getBinaryStream();
  
      try {
        setStreamLong(statementContext, codec, is, x.length());
      } catch (SQLException e) {
        try {
          is.close();
        } catch (IOException ignored) {
        }
        throw e;
      }

      try {
        is.close();
      } catch(IOException e) {
        throw wrapSetError
	  (DriverUtil.createExceptionWithArg
	   (-22077,
	    e.getMessage()));
      }
    }
  }


   @Override
   final void setBinaryStream(StatementContext statementContext, 
			     ColumnValueCodec codec, java.io.InputStream x,
			     int length)
   throws SQLException {

   if (kind == 0) {
     throw wrapSetError(DriverUtil.createException(-22006));
   }
   setBinaryStreamLong(statementContext, codec, x, length);
 }

  private void setBinaryStreamLong(StatementContext statementContext, 
				   ColumnValueCodec codec, java.io.InputStream x,
				   long length)
   throws SQLException {

   if (kind == 0) {
     throw wrapSetError(DriverUtil.createException(-22006));
   }

   long byteLength = 0L;
   IntBytesInputStream bytesInputStream = null;

   if (x != null) {
     // The input stream is wrapped with width 1, where the unicode path uses 2, and the announced
     // byte count is length times kind: 10 characters at kind 3 give 30. A null stream is passed
     // on as null with length 0.
     bytesInputStream = new IntBytesInputStream(x, 1, kind);
     byteLength = length * kind;
   }

   long transferred =
     codec.setLobStream
     (statementContext,
      this,
      bytesInputStream,
      byteLength);

   if (transferred >= 0) {
     // Dividing by kind turns the transferred bytes back into characters, so 30 bytes at kind 3
     // store 10.
     lobPointer.setLong(codec, transferred / kind);
   }
 }

   
  @Override
  final void setUnicodeStream(StatementContext statementContext, 
			      ColumnValueCodec codec, java.io.InputStream x,
			      int length)
    throws SQLException {

    if (kind == 0) {
      throw wrapSetError(DriverUtil.createException(-22006));
    }
    setUnicodeStreamLong(statementContext, codec, x, length);
  }

  private void setUnicodeStreamLong(StatementContext statementContext, 
				    ColumnValueCodec codec, java.io.InputStream x,
				    long length)
    throws SQLException {

    if (kind == 0) {
      throw wrapSetError(DriverUtil.createException(-22006));
    }

    long byteLength = 0L;
    IntBytesInputStream bytesInputStream = null;

    // two bytes per character in the unicode stream
    if (x != null) {
      bytesInputStream = new IntBytesInputStream(x, 2, kind);
      // length counts stream bytes, which are halved to characters and then scaled by kind: 20
      // bytes at kind 3 give 10 characters and 30 bytes. With an odd length, integer division
      // drops the last byte.
      byteLength = length / 2L * kind;
    }

    long transferred =
      codec.setLobStream
      (statementContext,
       this,
       bytesInputStream,
       byteLength
       );

    if (transferred >= 0) {
      lobPointer.setLong(codec,
                         transferred / kind);
    }
  }


  
  @Override
  final void setCharacterStream(StatementContext statementContext, 
			     ColumnValueCodec codec, java.io.Reader x,
			     int length)
   throws SQLException {

   if(kind == 0)
     throw wrapSetError(DriverUtil.createException(-22006));

   setReaderLong(statementContext, codec, x, length);
 }
 
  private void setReaderLong(StatementContext statementContext, 
			     ColumnValueCodec codec, java.io.Reader x,
			     long length)
   throws SQLException {

    if(kind == 0)
      throw wrapSetError(DriverUtil.createException(-22006));

    long stringLength = 0L;
    ReaderInputStream readerInputStream = null;

    if (x != null) {
	readerInputStream =
	    new ReaderInputStream(x, kind, false);
	// length is a character count scaled to bytes, so 100 characters at kind 2 announce 200 bytes.
	stringLength = length 
	    *  kind
	    ;
    }

    long transferred =
      codec.setLobStream
      (statementContext, this, readerInputStream, stringLength
       );

    if (transferred >= 0) {
      lobPointer.setLong(codec, transferred / kind);
    }
  }

  @Override
  final java.io.Reader getCharacterStream(StatementContext statementContext,
				       ColumnValueCodec codec)
    throws SQLException {
    if (kind == 0) {
      throw wrapError
	(false,
	 DriverUtil.createException(-22006));
    }
    // The stored count is in characters, so it is multiplied by kind to request the byte length. A
    // null stream from getLob yields a null Reader.
    LobStream inputStream = 
	(codec.getLob
	 (statementContext, this, lobPointer.getLong(codec) 
	  * kind
	  ));
    if (inputStream == null) {
      return null;
    } else {
      return new InputStreamReader(inputStream, kind);
    }
  }


  @Override
  final InputStream getAsciiStream(StatementContext statementContext,
				    ColumnValueCodec codec) 
      throws SQLException {

    if(kind == 0)
      throw wrapError
        (false,
         DriverUtil.createException(-22006));

    LobStream inputStream = 
	codec.getLob
	(statementContext, this, lobPointer.getLong(codec) 
	 * kind
	 );
    if (inputStream == null) {
      return null;
    } else {
      InputStream jdbcInputStream = inputStream;

      // Only kind 3 data is decoded to characters and re-encoded at width 1; other character kinds
      // return the LobStream as it is.
      if (kind == 3)
	jdbcInputStream = 
	  new ReaderInputStream(new InputStreamReader(inputStream, kind), 1, true); 

      return jdbcInputStream;
    }
  }

  @Override
  final InputStream getUnicodeStream(StatementContext statementContext,
				     ColumnValueCodec codec)
    throws SQLException {

    if(kind == 0)
      throw wrapError
        (false,
         DriverUtil.createException(-22006));

    LobStream inputStream =
	codec.getLob
	(statementContext, this, lobPointer.getLong(codec) 
	 * kind 
	 );
    if (inputStream == null) {
      return null;
    } else {
      InputStream jdbcInputStream = inputStream;

      // As in getAsciiStream, but re-streamed at width 2.
      if (kind == 3)
	jdbcInputStream = 
	  new ReaderInputStream(new InputStreamReader(inputStream, kind), 2, true);
      return jdbcInputStream;
    }
  }

  @Override
  final void setString(StatementContext statementContext, 
		       ColumnValueCodec codec, 
		       String x)
    throws SQLException {

    if(kind == 0)
      throw wrapSetError(DriverUtil.createException(-22006));

    if(x != null) {
      long transferred;

      transferred =
	  codec.setLobString
	  (statementContext, this, x, kind);

      // setLobString is given kind as the width, and its result divided by kind becomes the stored
      // character count.
      lobPointer.setLong(codec, transferred / kind);
    } else {
      codec.setNull
	(this);
    }
  }

  @Override
  final java.sql.Clob getClob(StatementContext statementContext,
		       ColumnValueCodec codec) throws SQLException {
    if (kind == 0) {
      throw wrapError
	(false,
	 DriverUtil.createException(-22006));
    }

    // The byte length is the character count times kind, and the last Clob argument marks kind 3
    // data.
    long length =
	(lobPointer.getLong(codec)) * kind 
	;
    
    byte serial[] = new byte[12];
    
    if(codec.readLobLocator(this, serial, 0))
      return new Clob(codec.getConnection(), statementContext, columnIndex, 
		      serial, length, (kind == 3));
    else
      return null;
  }

  @Override
  final void setClob(StatementContext statementContext, 
		     ColumnValueCodec codec, java.sql.Clob x) 
   throws SQLException {

   if(kind == 0)
     throw wrapSetError(DriverUtil.createException(-22006));

   if(x == null)
     codec.setNull
       (this);
   else {
     Reader r =
       x.getCharacterStream();
  
     // Clob.length is used as the character count. The reader is closed after the transfer, or
     // when the transfer fails.
     try {
       setReaderLong(statementContext, codec, r, x.length());
     } catch (SQLException e) {
       try {
         r.close();
       } catch (IOException ignored) {
       }
       throw e;
     }

     try {
       r.close();
     } catch(IOException e) {
       throw wrapSetError
         (DriverUtil.createExceptionWithArg
	  (-22077,
	   e.getMessage()));
     }
   }
 }

  @Override
  final Object readValue(StatementContext statementContext, 
			 ColumnValueCodec codec)
   throws SQLException {
	  
    // Any non-zero kind is read as a Clob, so columns named NCLOB also come back as Clob.
    if(kind != 0)
      return getClob(statementContext, codec);
    else
      return getBlob(statementContext, codec);
  }

} // LobColumn
