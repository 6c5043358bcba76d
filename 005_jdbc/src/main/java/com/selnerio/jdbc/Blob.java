package com.selnerio.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Class for the JDBC Blob type (Binary Large OBject).
 */
public final class Blob implements java.sql.Blob {
  /** reference to the connection */
  protected Connection connection;
  
  /** reference to the statement handle */
  protected StatementHandle statement;

  /** The statement ID at the time of creation */
  protected int statementId;
  
  /** The index of the column that this blob references */
  protected int columnIndex;
  
  /** Pointer to the row buffer from the current statement */
  protected byte[] data;
  
  /** The size of this blob */
  protected long length;
  
  /**
   * Snapshot of connection.txnCount taken at creation; once the connection's count moves past it,
   * every access fails with -22087.
   */
  private long connectionVersion;

  /**
   * Snapshot of the statement's comp number; it is only compared while connection.lastAutoCommit
   * is 'Y'.
   */
  private long compNumber;

  Blob(Connection connection, StatementHandle statement, int columnIndex, byte[] data, long length) {
    this.connection = connection;
    this.statement = statement;
    statementId = statement.getStatementId();
    this.columnIndex = columnIndex;
    this.data = data;
    this.length = length;
    compNumber = statement.getCompNumber();
    connectionVersion = connection.txnCount;
  }

  public long length() throws SQLException {
    // The blob stays readable only while no later txnCount exists and, under lastAutoCommit 'Y',
    // the statement's comp number has not advanced.
    if((connectionVersion < connection.txnCount) ||
       ((connection.lastAutoCommit == 'Y') && (compNumber < statement.getCompNumber())))
      throw ErrorFactory.createExceptionWithArg(-22087, "Blob");
    return length;
  }
  
  public InputStream getBinaryStream() throws SQLException {
	  if((connectionVersion < connection.txnCount) ||
	     ((connection.lastAutoCommit == 'Y') && (compNumber < statement.getCompNumber())))
		  throw ErrorFactory.createExceptionWithArg(-22087, "Blob");

    LobStream stream;
    // Create a LOB stream.
    stream = new LobStream(connection, statement, statementId, columnIndex, data, length);

    return stream;
  }
  
  public byte[] getBytes(long position, int length) throws SQLException {
    synchronized(connection) {
	  if((connectionVersion < connection.txnCount) ||
	     ((connection.lastAutoCommit == 'Y') && (compNumber < statement.getCompNumber())))
		  throw ErrorFactory.createExceptionWithArg(-22087, "Blob");
      byte[] out = new byte[clampLength(position, length)];
      // Positions are 1-indexed: the first byte is at position 1
      connection.settingsBuffer.readLob(statementId, columnIndex, this.length, data, out, 0, 
					position, out.length);
      return out;
    }
  }

  public long position(java.sql.Blob pattern, long start) throws SQLException {
    throw ErrorFactory.createExceptionWithArg(-22000, "Blob.position");
  }

  public long position(byte[] pattern, long start) throws SQLException {
    throw ErrorFactory.createExceptionWithArg(-22000, "Blob.position");
  }

  /** Make sure that getBytes returns a well formed result */
  protected int clampLength(long i, int l) {
    // Requests past the end are cut short and never go negative: with length 10, position 8 and l
    // 5, the result is min(10-7, 5) = 3; position 12 gives 0.
    return (int)Math.max(Math.min(this.length - (i-1), l), 0);
  }

}
