/*
 * Read-only handle to a character LOB that the server identifies by statement id, column number
 * and lobid. Creation captures the connection's transaction number and the communicator's count of
 * completed statements. Each read except position and the write methods first checks that no later
 * transaction has started and, when con.dbAutoCommit equals 89, that no further statement has
 * completed; otherwise it fails with -22087. lobLength is in bytes, with charlen bytes per
 * character, and reads go through LobStream or con.smallBuf. Search, write, truncate and free
 * always fail with -22000.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

public class Clob implements java.sql.Clob {

  protected Connection con;
  protected int statementId;	
  protected int columnNumber;
  protected byte[] lobid;
  /**
   * Byte length; for national data this is three bytes per character.
   */
  protected long lobLength;
  protected Communicator com;
  private long txNumber; // Transaction number at creation
  private long compNumber; // Number of completed statements at creation
  private boolean nchar;
  private int charlen;

  Clob(Connection con, Communicator com, int columnNumber, byte[] lobid, long lobLength, boolean nchar) {
    this.con = con;
    this.statementId = com.getStatementId();
    this.columnNumber = columnNumber;
    this.lobid = lobid;
    this.lobLength = lobLength;
    this.com = com;
    this.compNumber = com.getCompNumber();
    this.nchar = nchar;
    this.charlen = (nchar ? 3 : 1);
    this.txNumber = con.txNumber;
  }

  /**
   * Converts bytes to characters: a national LOB of 30 bytes reports 10.
   */
  public long length() throws SQLException {
    if (txNumber < con.txNumber || (con.dbAutoCommit == 89 && compNumber < com.getCompNumber())) {
      throw JDBC.newException(-22087, "Clob");
    }
    return lobLength/charlen;
  }

  public InputStream getAsciiStream() throws SQLException {
    synchronized(con) {
      if (txNumber < con.txNumber || (con.dbAutoCommit == 89 && compNumber < com.getCompNumber())) {
        throw JDBC.newException(-22087, "Clob");
      }
      InputStream str = new LobStream(con, com, statementId, columnNumber, lobid, lobLength);
      if (str == null) {
        return null;
      }
      // National data is decoded to characters, then re-encoded at one byte per character for the
      // returned stream.
      if (nchar) {
        InputStreamReader reader = new InputStreamReader(str, charlen);
        str = new ReaderInputStream(reader, 1);
        return str;
      } else {
        return str;
      }
    }
  }

  public Reader getCharacterStream() throws SQLException {
    synchronized(con) {
      if (txNumber < con.txNumber || (con.dbAutoCommit == 89 && compNumber < com.getCompNumber())) {
        throw JDBC.newException(-22087, "Clob");
      }
      InputStream str = new LobStream(con, com, statementId, columnNumber, lobid, lobLength);
      if (str == null) {
        return null;
      }
      return new InputStreamReader(str, charlen);
    }
  }

  /**
   * pos is a 1-based character position, converted to a 1-based byte position. For a national LOB
   * with pos 3 and length 5, the byte position is 7 and 15 bytes are requested. If lobLength is
   * 12, only 6 bytes remain, so 2 characters are returned.
   */
  public String getSubString(long pos, int length) throws SQLException {
    synchronized(con) {
      if (txNumber < con.txNumber || (con.dbAutoCommit == 89 && compNumber < com.getCompNumber())) {
        throw JDBC.newException(-22087, "Clob");
      }
      int truncLen = actualLengthFromPos((pos-1)*charlen+1, length*charlen)/charlen;
      byte[] byteres = con.memBuf.acquireByte(truncLen*charlen);
      con.smallBuf.lobGetBytes(statementId, columnNumber, lobLength, lobid, byteres, 0, (pos-1)*charlen+1, truncLen*charlen);
      char[] res = con.memBuf.acquireChar(truncLen);

      // Decode the fetched bytes into characters.
      if (nchar) {
        JDBC.convertNCHARtoChar(res, 0, byteres, 0, truncLen*charlen);
      } else {
        JDBC.convertCHARtoChar(res, 0, byteres, 0, truncLen);
      }

      String str = new String(res, 0, truncLen);

      // The pooled buffers are released only after the String has copied the characters out of
      // res.
      con.memBuf.release(res);
      con.memBuf.release(byteres);
      return str;
    }
  }
		
  public long position(java.sql.Clob searchString, long start) throws SQLException {
    throw JDBC.newException(-22000, "Clob.position");
  }

  public long position(String substring, long start) throws SQLException {
    throw JDBC.newException(-22000, "Clob.position");
  }

  public Reader getCharacterStream(long pos, long length) throws SQLException {
    throw JDBC.newException(-22000, "Clob.getCharacterStream");
  }

  public int setString(long pos, String str) throws SQLException {
    throw JDBC.newException(-22000, "Clob.setString");
  }

  public int setString(long pos, String str, int offset, int len) throws SQLException {
    throw JDBC.newException(-22000, "Clob.setString");
  }

  public OutputStream setAsciiStream(long pos) throws SQLException {
    throw JDBC.newException(-22000, "Clob.setAsciiStream");
  }

  public Writer setCharacterStream(long pos) throws SQLException {
    throw JDBC.newException(-22000, "Clob.setCharacterStream");
  }

  public void truncate(long len) throws SQLException {
    throw JDBC.newException(-22000, "Clob.truncate");
  }

  public void free() throws SQLException {
    throw JDBC.newException(-22000, "Clob.free");
  }

  /**
   * Clips a request to the bytes remaining from the 1-based pos. With lobLength 12, pos 7 and len
   * 15, it returns 6; any pos beyond the end gives 0.
   */
  protected int actualLengthFromPos(long pos, int len) {
    long temp = Math.min(lobLength-(pos-1), len);
    return (int)Math.max(temp, 0);
  }

}
