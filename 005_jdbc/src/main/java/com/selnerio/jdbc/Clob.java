package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Class for the JDBC Clob type (Character Large OBject).
 */
public class Clob implements java.sql.Clob {
  /** reference to the connection */
  protected Connection connection;

  /** The statement ID at the time of creation */
  protected int statementId;
  
  /** The index of the column that this clob references */
  protected int columnIndex;
  
  /** Pointer to the row buffer from the current statement */
  protected byte[] data;
  
  /** The size of this clob */
  protected long length;  

  protected StatementHandle statement;
  
  private long connectionVersion;

  private long compNumber;

  /**
   * When true, each character takes 3 bytes in data and length, and charWidth is 3.
   */
  private boolean wideChars;

  /** Defines if each character is 1 or 3 bytes */
  private int charWidth;

  Clob(Connection connection, StatementHandle statement, int columnIndex, byte[] data, long length,
       boolean wideChars) {
    this.connection = connection;
    statementId = statement.getStatementId();
    this.columnIndex = columnIndex;
    this.data = data;
    this.length = length;
    this.statement = statement;
    this.compNumber = statement.getCompNumber();
    this.wideChars = wideChars;
    charWidth = wideChars ? 3 : 1;
    connectionVersion = connection.txnCount;
  }

  public long length() throws SQLException {
    if((connectionVersion < connection.txnCount) ||
       ((connection.lastAutoCommit == 'Y') && (compNumber < statement.getCompNumber())))
      throw ErrorFactory.createExceptionWithArg(-22087, "Clob");
    // length is held in bytes, so a wide clob of 30 bytes reports 10 characters.
    return length/charWidth;
  }

  public InputStream getAsciiStream() throws SQLException {
    synchronized(connection) {
      if((connectionVersion < connection.txnCount) ||
         ((connection.lastAutoCommit == 'Y') && (compNumber < statement.getCompNumber())))
		  throw ErrorFactory.createExceptionWithArg(-22087, "Clob");
      InputStream str = new LobStream(connection, statement, statementId, columnIndex, 
				       data, length);
      if(str==null)
	return null;

      if(wideChars) {
        // Wide data is decoded at 3 bytes per character, then turned back into a stream of one
        // byte per character.
        InputStreamReader reader = new InputStreamReader(str,charWidth);
        // Convert back to a byte stream, one byte per character
        str = new ReaderInputStream(reader,1);
      }
      return str;
    }
  }
  
  public Reader getCharacterStream() throws SQLException {
    synchronized(connection) {
      if((connectionVersion < connection.txnCount) ||
	 ((connection.lastAutoCommit == 'Y') && (compNumber < statement.getCompNumber())))
        throw ErrorFactory.createExceptionWithArg(-22087, "Clob");
      LobStream str = new LobStream(connection, statement, statementId, columnIndex, data, length);
      if(str==null)
	return null;
      return new InputStreamReader(str,charWidth);
    }
  }
  
  public String getSubString(long pos,int length) throws SQLException {
    synchronized(connection) {
      if((connectionVersion < connection.txnCount) ||
	 ((connection.lastAutoCommit == 'Y') && (compNumber < statement.getCompNumber())))
        throw ErrorFactory.createExceptionWithArg(-22087, "Clob");

      // Bound length to total length of Clob, and 0 if position is out of range...
      length = clampLength((pos-1)*charWidth + 1,length*charWidth) / charWidth;

      // From here on, length is the clamped character count. this.length is still the clob's byte
      // size.
      byte[] inArray = connection.bufferPool.allocateBytes(length*charWidth);
      // Positions are 1-indexed, so the character position is turned into a 1-indexed
      // byte position
      connection.settingsBuffer.readLob(statementId, columnIndex, this.length, data, inArray, 0, 
                                  (pos-1)*charWidth + 1, length*charWidth);
      char[] out = connection.bufferPool.allocateChars(length);
      if(wideChars)
	ErrorFactory.packUtf3(out, 0, inArray, 0, length*charWidth);
      else
	ErrorFactory.decodeLatin1(out,0, inArray, 0, length);
      String ret = new String(out, 0, length);

      // The String holds its own copy of the characters, so both pooled buffers can be returned
      // after building it.
      connection.bufferPool.releaseChars(out);
      connection.bufferPool.releaseBytes(inArray);

      return ret;
    }
  }

  public long position(java.sql.Clob pattern, long start) throws SQLException {
    throw ErrorFactory.createExceptionWithArg(-22000, "Clob.position");
  }
  
  public long position(String pattern,long start) throws SQLException {
    throw ErrorFactory.createExceptionWithArg(-22000, "Clob.position");
  }

  /** Make sure that getSubString returns a well formed result */
  protected int clampLength(long i, int l) {
    // Both i and l are byte quantities here, measured against the byte length.
    return (int)Math.max(Math.min(length - (i-1), l), 0);
  }
}
