/*
 * Maps a large-object column of a row to the JDBC getters and setters for binary and character
 * data. The constructor reads the maximum length from the descriptor header and creates blen, a
 * numeric sub-column 12 bytes past the column's data offset that holds the current length;
 * setOffset keeps the two offsets in step. Binary accessors reject character columns and character
 * accessors reject binary ones, with the same error. Writes pass a stream to Row.setLobStream and
 * store the returned byte count, divided by charlen for character data, in blen; reads take blen,
 * multiply by charlen and ask Row for a stream or LOB id.
 */
package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

class LobColumn extends Column {
  protected long length; // Maximum length i.e. maximum number of bytes
  // Current length i.e. number of bytes or characters (depending on the
  // datatype) is retrieved and set with setLong()/getLong().
  protected MimNumericColumn blen;

  /**
   * Bytes per stored character, also used as the binary/character switch; because the constructor
   * stores 3 in place of 4, after construction it is 0, 1, 2 or 3.
   */
  private int charlen; // 0 => Binary, 1 => Ascii, 2 => Unicode, 4 =>MimUnicode

  LobColumn(IntMap idsc_hdr, int ix_dtg, int ifs_elem, int ifs_data, boolean isLocalInputRoutine, 
   int effInd_pos, int charlen) {
    super(idsc_hdr, ix_dtg, ifs_elem, ifs_data, isLocalInputRoutine, effInd_pos);
    
    // Combines the two header ints at ifs_elem + 3 and ifs_elem + 2 into one 64-bit maximum
    // length, from which the width of blen is then sized.
    long maxLength = JDBC.to64(idsc_hdr.getInt(ifs_elem + 3), 
                               idsc_hdr.getInt(ifs_elem + 2));
    length = maxLength;
    int precision = JDBC.toVarFieldPrecision(length);
    blen = new MimNumericColumn(ifs_data + 12, precision, 0);
    this.charlen = charlen;
    if (charlen == 4) // If MimUnicode, set charlen = 3.
      this.charlen = 3;   
  }

  
  int getLength() {
    // Space the column takes in a row: a 12-byte prefix plus the numeric that holds the current
    // length, matching the offset 12 given to blen.
    return 12 + 
      JDBC.sizeofSelnerioNumeric(JDBC.toVarFieldPrecision(length));
  }
  
  void setOffset(int dataOffset, int dataOutOffset) {
    this.dataOffset = dataOffset;
    this.dataOutOffset = dataOutOffset;
    // blen must move with the column, or its length would be read from and written to the old
    // place.
    blen.setOffset(dataOffset + 12, dataOutOffset + 12);
  }
    
  //---------------------------------------------------------------------------

  int getColumnDisplaySize() {
    // Maximum lengths above the int range are clamped, since this method returns int.
    if (length > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else {
      return (int)length;
    }
  }
    
  int getColumnType() {
    if (charlen != 0) {
      return java.sql.Types.CLOB;
    } else {
      return java.sql.Types.BLOB;
    }
  }
    
  String getColumnTypeName() {
    StringBuffer typeName = new StringBuffer();
    // charlen 0 gives BLOB, 1 gives CLOB, and 2 or 3 fall to NCLOB; with length 100 and charlen 1
    // the result is CLOB(100).
    switch (charlen) {
    case 0:
      typeName.append("BLOB(");
      break;
    case 1:
      typeName.append("CLOB(");
      break;
    default:
      typeName.append("NCLOB(");
      break;
    }
    
    typeName.append(length);
    typeName.append(")");
    return typeName.toString();
  }
    
  String getClassName() throws SQLException {
    if (charlen == 0) {
      // [B is the JVM class name of byte[].
      return "[B";
    } else {
      return "java.lang.String";
    }
  }
    
  boolean isCaseSensitive() {
    return (charlen != 0);
  }
    
  boolean isSigned() {
    return false;
  }
  
  //---------------------------------------------------------------------------
  
  InputStream getBinaryStream(Communicator comm, Row row) 
    throws SQLException {
    if (charlen != 0) {
      throw JDBC.newException(-22006);
    }

    // blen holds the stored byte count, which bounds the stream Row returns.
    long binLength = blen.getLong(row);
    return row.getLobStream(comm, this, binLength);
  }

  void setBinaryStream(Communicator comm, Row row, InputStream x, int length)
    throws SQLException {
    if (charlen != 0) {
      throw JDBC.newException(-22006);
    }

    // Widens to the long overload, which repeats the type check.
    setBinaryStream(comm, row, x, (long)length);
  }
    
  void setBinaryStream(Communicator comm, Row row, InputStream x, long length)
    throws SQLException {
    if (charlen != 0) {
      throw JDBC.newException(-22006);
    }

    // Row writes at most this.length bytes from x; only a non-negative result is stored as the new
    // length, so a negative one leaves blen unchanged.
    long binLength = row.setLobStream(comm, this, this.length, x, length);

    if (binLength >= 0) {
      blen.setLong(row, binLength);
    }
  }

  void setBytes(Communicator comm, Row row, byte[] x) throws SQLException {
    if (charlen != 0) {
      throw JDBC.newException(-22006);
    }

    if (x != null) {
      long binLength = row.setLobStream(comm, this, this.length,
       new ByteArrayInputStream(x), x.length);

      if (binLength >= 0) {
        blen.setLong(row, binLength);
      }
    } else {
      // A null array makes the column SQL NULL rather than writing an empty LOB.
      row.setSelnerioNull(this);
    }
  }

  java.sql.Blob getBlob(Communicator comm, Row row) throws SQLException {
    if (charlen != 0) {
      throw JDBC.newException(-22006);
    }

    long binLength = blen.getLong(row);
    // The LOB id takes 12 bytes; when getLobId returns false the value is NULL and a null Blob is
    // returned.
    byte[] lobId = new byte[12];
    if (row.getLobId(this, lobId, 0)) {
      return new Blob(row.getConnection(), comm, index, lobId, binLength);
    } else {
      return null; // NULL
    }
  }

  void setBlob(Communicator comm, Row row, java.sql.Blob x) 
    throws SQLException {
    if (charlen != 0) {
      throw JDBC.newException(-22006);
    }
    
    if (x == null) {
      row.setSelnerioNull(this);
    } else {
      // The stream is closed on both paths: if writing fails, a close error is dropped so the
      // original SQLException reaches the caller; if writing succeeds, a close error becomes an
      // SQLException.
      InputStream in = x.getBinaryStream();
      try {
        setBinaryStream(comm, row, in, x.length());
      } catch (SQLException e) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
        throw e;
      }
      try {
        in.close();
      } catch (IOException e) {
        throw JDBC.newException(-22077, e.getMessage());
      }
    }
  }

  void setAsciiStream(Communicator comm, Row row, InputStream x, int length)
    throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }

    setAsciiStream(comm, row, x, (long)length);
  }

  void setUnicodeStream(Communicator comm, Row row, InputStream x, int length)
    throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }

    setUnicodeStream(comm, row, x, (long)length);
  }

  void setCharacterStream(Communicator comm, Row row, Reader reader,
   int length) throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }
 
    setCharacterStream(comm, row, reader, (long)length);
  }

  void setAsciiStream(Communicator comm, Row row, InputStream x, long length)
    throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }
    
    // binLen is a byte count: each input byte is one character, so 10 characters into a charlen 2
    // column ask for 20 bytes. A null stream is passed on with length 0.
    long binLen = 0;
    InputStreamInputStream in = null;
    if (x != null) {
      in = new InputStreamInputStream(x, 1, charlen);
      binLen = length * charlen;
    }
      
    binLen = row.setLobStream(comm, this, this.length, in, binLen);
    if (binLen >= 0) {
      // Row returns bytes written; dividing by charlen stores characters, e.g. 20 bytes / 2 = 10.
      blen.setLong(row, (binLen / charlen));
    }
  }

  void setUnicodeStream(Communicator comm, Row row, InputStream x, long length)
    throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }
    
    long binLen = 0;
    InputStreamInputStream in = null;
    if (x != null) {
      in = new InputStreamInputStream(x, 2, charlen);
      // Unicode input carries 2 bytes per character, so the byte length is halved before scaling:
      // 10 input bytes into a charlen 3 column give (10 / 2) * 3 = 15 bytes.
      binLen = (length / 2) * charlen; 
    }
      
    binLen = row.setLobStream(comm, this, this.length, in, binLen);
    if (binLen >= 0) {
      blen.setLong(row, (binLen / charlen));
    }
  }

  void setCharacterStream(Communicator comm, Row row, Reader reader, long length)
    throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }

    long binLen = 0;
    ReaderInputStream in = null;
    if (reader != null) {
      in = new ReaderInputStream(reader, charlen);
      // length counts characters from the Reader, each expanded to charlen bytes.
      binLen = length * charlen;
    }

    binLen = row.setLobStream(comm, this, this.length, in, binLen);
    if (binLen >= 0) {
      blen.setLong(row, (binLen / charlen));
    }
  }

  Reader getCharacterStream(Communicator comm, Row row) throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }

    long binLength = blen.getLong(row);
    // blen holds characters, so the byte length is scaled up: 5 characters at charlen 2 request 10
    // bytes.
    InputStream binStream =
        row.getLobStream(comm, this, binLength * charlen);
    if (binStream == null) {
      return null; // NULL
    } else {
      return new InputStreamReader(binStream, charlen);
    }
  }
  
  InputStream getAsciiStream(Communicator comm, Row row) throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }
    long binLength = blen.getLong(row);
    InputStream in = row.getLobStream(comm, this, binLength * charlen);
    if (in == null) {
      return null;
    }

    // Need to convert to a one byte per character stream if the stream
    // contains SELNERIO_UNICODE.
    if (charlen == 3) {
       // The 3-byte form is decoded to characters and re-encoded one byte each; for charlen 1 or 2
       // the stored bytes are returned as they are.
       InputStreamReader temp = new InputStreamReader(in, charlen);
       in = new ReaderInputStream(temp, 1);
     }
     return in;
  }
  
  InputStream getUnicodeStream(Communicator comm, Row row) throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }

    long binLength = blen.getLong(row);
    InputStream in = row.getLobStream(comm, this, binLength * charlen);
    if (in == null) {
      return null; //NULL
    }
    
    // Need to convert to a two bytes per character stream if the stream
    // contains SELNERIO_UNICODE.
    if (charlen == 3) {
       // Same conversion as getAsciiStream, but re-encoded two bytes per character.
       InputStreamReader temp = new InputStreamReader(in, charlen);
       in = new ReaderInputStream(temp, 2);
     }
     return in;
  }

  void setString(Communicator comm, Row row, String x) throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }

    long binLen = 0;
    ReaderInputStream in = null;
    if (x != null) {
      in = new ReaderInputStream(new StringReader(x), charlen);
       // For "abc" with charlen 3, 9 bytes are requested and, if all are written, blen becomes 9 /
       // 3 = 3.
       binLen = x.length() * charlen;
    }
    binLen = row.setLobStream(comm, this, this.length, in, binLen);
      
    if (binLen >= 0) { 
      blen.setLong(row, (binLen / charlen));
    }
  }

  java.sql.Clob getClob(Communicator comm, Row row) throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }
    // binLength is the number of characters in the CLOB; multiplied by
    // charlen it gives the number of bytes.
    long binLength = blen.getLong(row);
    byte[] lobId = new byte[12];
    if (row.getLobId(this, lobId, 0)) {
      return new Clob(row.getConnection(), comm, index, lobId, binLength * charlen, 
       charlen == 3); // Boolean is true if this is a MimUnicode Clob,
                      // false otherwise.
    } else {
      return null; // NULL
    }
  }

  void setClob(Communicator comm, Row row, java.sql.Clob x)
    throws SQLException {
    if (charlen == 0) {
      throw JDBC.newException(-22006);
    }

    if (x == null) {
      row.setSelnerioNull(this);
    } else {
      Reader in = x.getCharacterStream();
      try {
        // x.length() counts characters, which is what the long setCharacterStream expects.
        setCharacterStream(comm, row, in, x.length());
      } catch (SQLException e) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
        throw e;
      }
      try {
        in.close();
      } catch (IOException e) {
        throw JDBC.newException(-22077, e.getMessage());
      }
    }
  }
    
  Object getObject(Communicator comm, Row row) throws SQLException {
    // Character columns return a Clob and binary ones a Blob, each null for a SQL NULL value.
    if (charlen != 0) {
      return getClob(comm, row);
    } else {
      return getBlob(comm, row);
    }
  }
  
}
