/*
 * Builds protocol requests for a Connection (lookup, login, settings, fetches, metadata, blocks
 * and LOB transfers) and reads their replies. Each method takes RowBuffer or ColumnValueRow views
 * from newPacket or createBuffer, which receive this Mimbuf. It writes numbered entries, usually a
 * code at entry 1 and the connection's server status at entry 2. It then calls
 * connection.sendRequest with a header offset and a command number, and reads the reply back
 * through the same view objects. Result codes go to connection.checkResults or
 * processBatchResults. The byte array is shared state: resize and ensureCapacity replace it, and
 * fetchMetaData puts back any array ensureCapacity set aside, so ensureCapacity should come before
 * fetchMetaData.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Mimbuf contains response and request buffer structure wrappers.
 */
public class Mimbuf implements Cloneable {
  /**
   * Byte area whose length fits and toString measure; resize, ensureCapacity, copy and the finally
   * block of fetchMetaData replace it with another array.
   */
  byte[] buffer;
  /**
   * Length requested at construction; only init assigns it, so it does not follow later resizes.
   */
  int    size;
  /**
   * Holds the previous array while ensureCapacity has swapped in a larger one; fetchMetaData
   * restores it and sets this back to null.
   */
  byte[] backup;
  boolean sendFlag = false;
  /**
   * Connection that requests are sent through and that supplies the server status written into
   * outgoing packets.
   */
  Connection connection;

  Mimbuf(Connection connection, int size, boolean sendFlag) {
    init(connection, size, sendFlag, false);
  }

  /**
   * With pin true the array comes from the connection's bufferPool pinned allocator instead of a
   * plain new array.
   */
  Mimbuf(Connection connection, int size, boolean sendFlag, boolean pin) {
    init(connection, size, sendFlag, pin);
  }

  // minimal init function used by both constructors
  private void init(Connection connection,int size, boolean sendFlag, boolean pin) {

    // Dereferencing connection.bufferPool means connection must be non-null when pin is true; the
    // unpinned path does not touch connection before storing it.
    if (pin)
      buffer   = connection.bufferPool.newPinnedByteArray(size);
    else
      buffer   = new byte[size];

    this.size     = size;
    this.connection = connection;
    this.sendFlag   = sendFlag;
  }


  /**
   * Takes the same array reference as other, so writes through either object are seen by both;
   * size and backup keep their defaults here.
   */
  Mimbuf(Mimbuf other) {
    this.buffer   = other.buffer;
    this.connection = other.getConnection();
    this.sendFlag   = other.getSendFlag();
  }


  /**
   * Reads the word at index 1 of a one-entry packet and passes the larger of it and 10 to
   * describe; a stored value of 4 gives describe(10).
   */
  public String toString () {
    RowBuffer p = newPacket(1);
    StringBuffer stringBuffer = new StringBuffer ("Mimbuf: Buffer length: ")
        .append (buffer.length).append (", ")
        .append (p.describe (Math.max (10, p.readInt (1))));
    return stringBuffer.toString ();
  }


  void setConnection(Connection connection)
  {
    this.connection = connection;
  }


  void setSendFlag(boolean yesNo)
  {
    this.sendFlag = yesNo;
  }


  boolean getSendFlag()
  {
    return sendFlag;
  }


  /**
   * Keeps the first min(old, new) bytes: growing 100 to 400 copies 100 bytes and leaves the rest
   * zero, while shrinking to 50 keeps only the first 50.
   */
  void resize(int newLength)
  {
    byte[] newBuffer = new byte[newLength];
    // copy old buffer
    int l = (buffer.length > newLength) ? newLength : buffer.length;
    System.arraycopy(buffer, 0, newBuffer, 0, l);
    buffer = newBuffer;
  }


  /**
   * The comparison is strict, so a length equal to buffer.length counts as not fitting.
   */
  boolean fits(int length)
  {
    return length < buffer.length;
  }


  Connection getConnection()
  {
    return connection;
  }


  /**
   * Sends a lookup with the version at entry 9 and the upper-cased database name, using command
   * -32, and returns the packet so the caller can read the reply.
   */
  RowBuffer sendLookup(int version, String dbName)
    throws SQLException
  {
    RowBuffer p = newPacket(1);
    p.setSendFlag(true);
    p.writeInt(4, 0x19);
    p.writeInt(5, 0x20);
    p.writeInt(9, version);
    p.seekEntry(11);
    // Entry 10 records what appendString returns for the name, which is written at the position
    // seekEntry(11) set.
    p.writeInt(10, p.appendString(dbName.toUpperCase()));

    // The write position after the name becomes the offset argument of sendRequest.
    int dataOffset = p.getPosition();

    // send it to server and receive a reply
    connection.sendRequest(this, null, dataOffset, -32);
    return p;
  }

  // performs login
  RowBuffer sendLogin(int iType,
                      int cacheSize,
                      int pswdLenField,
                      int securityLevel,
                      int securityLabel,
                      String user,
                      String pswd,
                      String dbName)
    throws SQLException
  {
    RowBuffer pRequest  = newPacket(6);
    RowBuffer pInBuffer = newPacket(9);

    pRequest.writeInt(1, iType);
    pRequest.writeInt(2, cacheSize);
    pRequest.writeInt(3, pswdLenField);
    // The user name is upper-cased before it serves both as a sent string and as the key that
    // xorInto applies to the password bytes.
    user = user.toUpperCase();
    byte[] pswdRaw = ErrorFactory.getAsciiBytes(ErrorFactory.padRight(user, 18));
    byte[] pswdBytesSend = ErrorFactory.getAsciiBytes(ErrorFactory.padRight(pswd, 18));
    // Both arrays come from padRight with length 18; xorInto reads key bytes 0 to 13 and packet
    // bytes up to 17.
    xorInto(pswdBytesSend, pswdRaw);
    pInBuffer.writeInt(4, securityLevel);
    pInBuffer.writeInt(6, securityLabel);
    // write named values
    pInBuffer.seekEntry(10);
    pInBuffer.writeInt(7, pInBuffer.appendString(user));
    pInBuffer.writeInt(8, pInBuffer.appendBytes(pswdBytesSend));
    pInBuffer.writeInt(9, pInBuffer.appendString(dbName));
    // One less than the write position is stored at entries 1 and 3 and sent as bytes + 36; for
    // example, position 40 gives 39 and an offset of 75.
    int bytes = pInBuffer.getPosition() - 1;
    // write header
    pInBuffer.writeInt(1, bytes);
    pInBuffer.writeInt(2, 10);
    pInBuffer.writeInt(3, bytes);

    // send it to server and receive a reply
    connection.sendRequest(this, null, bytes + 36, 95);

    // Returns a fresh three-entry packet for the reply, not either packet written above.
    return newPacket(3);
  }

  /**
   * Sends cmd, the server status and value in a three-entry packet, with a request header of 4,4,4
   * and -4 at entry 4, as command 56; the reply code is read from entry 1 of the same packet.
   */
  void sendSetting(int cmd, int value)
    throws SQLException
  {
    RowBuffer pInBuffer = newPacket(3);
    RowBuffer pRequest  = newPacket(6);

    pInBuffer.writeInt(0x01, cmd);
    pInBuffer.writeInt(0x02, connection.getServerStatus());
    pInBuffer.writeInt(0x03, value);

    pRequest.writeHeader(4, 4, 4);
    pRequest.writeInt   (4, -4);

    connection.sendRequest(this, null, pRequest.readHeaderOffset(), 56);
    connection.checkResults(pInBuffer.readInt(0x01));
  }


  /**
   * Returns a type-6 buffer without allocation, header set to 3,3,103 and positioned at entry 4
   * for callers to append values.
   */
  ColumnValueRow createRequest()
  {
    ColumnValueRow c = createBuffer(6, false);
    c.writeHeader(3, 3, 103);
    c.seekEntry(4);
    return c;
  }


  /**
   * Pads the user to 128 and the password to 18 bytes and scrambles the password with xorInto. It
   * sends them with command 99, then passes the value at reply entry 3 to enterProgramIdent.
   */
  void sendAuthentication(StatementHandle statementHandle, boolean commitNow, byte[] user, byte[] pswd)
    throws SQLException
  {
    RowBuffer pInBuffer = newPacket(3);
    RowBuffer pRequest  = newPacket(6);

    int cmd = 99;

    // When pswd is already 18 bytes or longer, padTo returns the caller's own array, and xorInto
    // then changes it in place.
    byte[] userBytes = padTo(user, 128);
    byte[] pswdBytes = padTo(pswd, 18);
    xorInto(pswdBytes,userBytes);
    // With both inputs shorter than their pad lengths this is 20 + 128 + 18 = 166 bytes before
    // wordCount converts it.
    int bytes = 20 + userBytes.length + pswdBytes.length;
    int words = ErrorFactory.wordCount(bytes);
    pRequest.writeInt(1, words);
    pRequest.writeInt(2, 5);
    pRequest.writeInt(4, userBytes.length);
    pRequest.writeInt(5, pswdBytes.length);
    // The data starts after 20 bytes, which matches the 20 counted in bytes above.
    pRequest.seekBytes(20);
    pRequest.appendBytes(userBytes);
    pRequest.appendBytes(pswdBytes);
    pInBuffer.writeInt (1, 1);
    pInBuffer.writeInt (2,
                        connection.getServerStatus());

    connection.sendRequest(this, statementHandle,
                           pRequest.readHeaderOffset(),
                           cmd);
    connection.processBatchResults(pInBuffer.readInt(1),
                                   statementHandle, null);

    // Runs only if processBatchResults returned without throwing.
    connection.enterProgramIdent(commitNow, pInBuffer.readInt(3));
  }

  // pads with spaces up to the given length
  private byte[] padTo(byte[] source,int length)
  {
    if (source.length < length)
    {
      byte[] target = new byte[length];
      int i = 0;
      for (; i < source.length; target[i] = source[i++]);
      for (i = source.length; i < target.length; target[i++] = ' ');
      return target;
    }
    else
    {
      return source;
    }
  }


  /**
   * Sends 1 or 0 with the server status as command 51 at offset 16; leaveProgramIdent is reached
   * only after processBatchResults returns normally.
   */
  void sendAutoCommit(StatementHandle statementHandle, boolean autoCommit)
    throws SQLException
  {
    RowBuffer pInBuffer = newPacket(3);
    int cmd = 51;
    // Set autocommit
    pInBuffer.writeInt (0x01, (autoCommit ? 1 : 0));
    pInBuffer.writeInt (0x02, connection.getServerStatus());

    connection.sendRequest(this, statementHandle, 16, cmd);
    connection.processBatchResults(pInBuffer.readInt(0x01),
                                   statementHandle, null);
    connection.leaveProgramIdent(autoCommit);
  }


  RowBuffer newResponse()
  {
    return newPacket(5);
  }


  /**
   * Sends command 112. On reply code -19053 the array grows to 100 + 4 times entry 3 (entry 3 = 50
   * gives 300 bytes) before checkResults sees the code; no second send happens here.
   */
  RowBuffer fetchResult(int sqlCode)
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket(3);
    RowBuffer pInBuffer = newPacket(5);

    pOutBuffer.writeInt (1, sqlCode);
    pOutBuffer.writeInt (2, connection.getServerStatus());

    connection.sendRequest(this, null,
                           pInBuffer.readHeaderOffset(),
                           112);

    sqlCode = pOutBuffer.readInt (1);
    if (sqlCode ==  -19053) // Buffer too small...
    {
      resize (100 + 4*pInBuffer.readInt (3));
    }
    connection.checkResults(sqlCode);

    return pInBuffer;
  }


  /**
   * Makes at most two attempts with command 70. After a -19053 reply the array grows to 500 + 4
   * times entry 3 (200 gives 1300 bytes) and both packets are remade. Any other code sets i to 2
   * to leave the loop, and checkResults gets the last code.
   */
  RowBuffer fetchWithRetry(int sqlCode)
    throws SQLException
  {
    RowBuffer pOutBuffer;
    RowBuffer pInBuffer;
    pOutBuffer = newPacket (3);
    pInBuffer = newPacket(5);
    int result = 0;
    for (int i = 0 ; i < 2; ++i)
    {
      pOutBuffer.writeInt (1, sqlCode);
      pOutBuffer.writeInt (2, connection.getServerStatus());
      // Input entries are reset to defaults before each send so a retry does not carry values from
      // the previous reply.
      pInBuffer.writeDefaults();

      connection.sendRequest(this, null, pInBuffer.readHeaderOffset(),
                             70);
      result = pOutBuffer.readInt (1);
      if (result == -19053) {
        resize(500 + 4*pInBuffer.readInt(3));
        pOutBuffer = newPacket (3);
        pInBuffer = newPacket (5);
      }
      else
        i = 2; // break out
    }
    connection.checkResults(result);

    return pInBuffer;
  }


  /**
   * Tries up to five times with command 100, growing the array to 16 times the pre-send entry 3
   * after each -19053 reply (len 30 gives 480 bytes). Any nonzero final code, including a fifth
   * -19053, becomes an SQLException with state HY000.
   */
  RowBuffer fetchErrorDescription()
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket (3);
    RowBuffer pInBuffer = newPacket(5);

    int sqlCode = 0;
    for (int i = 0 ; i < 5; ++i) {
      // Fill in package header values
      pOutBuffer.writeInt(  2, connection.getServerStatus());
      pInBuffer.writeTrailer(5, 5);
      // len is read after writeTrailer and before the send, so the resize uses the request value,
      // not the reply.
      int len = pInBuffer.readInt (3);
      // Fetch entire message by setting
      // offset and length to 0
      pInBuffer.writeInt(4, 0); // Offset
      pInBuffer.writeInt(5, 0); // Length

      // Entry 1 is cleared just before each send so the code read afterwards belongs to this
      // attempt.
      pOutBuffer.writeInt (1, 0);
      connection.sendRequest(this, null,
                             pInBuffer.readHeaderOffset(),
                             100);
      sqlCode = pOutBuffer.readInt (1);
      if (sqlCode != -19053) // Buffer too small...
        break;

      resize ( 4 * (len * 4));

      pOutBuffer = newPacket (3);
      pInBuffer = newPacket (5);

    }

    if (sqlCode != 0) {
      throw new SQLException(
        "Error " + sqlCode +
        " while retrieving error description.","HY000",sqlCode);
    }

    return pInBuffer;
  }


  /**
   * Sends command 47 at offset 16. checkResults sees the status first; a positive status then
   * throws with state 0A000, while zero returns normally.
   */
  void sendAbort(int sqlCode)
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket (3);
    pOutBuffer.writeInt (1, sqlCode);
    pOutBuffer.writeInt (2, connection.getServerStatus());
    connection.sendRequest(this, null, 16, 47);

    int status = pOutBuffer.readInt (1);

    connection.checkResults(status);
    if (status > 0)
      throw new SQLException("Aborted by other user", "0A000");
  }


  /**
   * Needs 200 plus the statement length times 1 below protocol 30, or times 3 from 30 on; a
   * 100-char statement on protocol 30 needs 500 bytes.
   */
  void ensureCapacity(String sqlStmt)
  {
    // Check whether we need to create a new buffer
    // to hold the statement string (byte)
    int multiplicator = connection.getProtocolVersion() < 30 ? 1 : 3;
    int needed = 200 +
      sqlStmt.length () * multiplicator;
    // The old buffer is kept so that it can be restored afterwards
    if (buffer.length < needed)
    {
      // The new array starts empty because nothing is copied; the old one waits in backup until
      // fetchMetaData restores it.
      backup = buffer;
      buffer = new byte[needed];
    }
  }


  RowBuffer newRequest()
  {
    return newPacket(3);
  }


  /**
   * Sends sqlStmt with cursor and update flags (command 85 below protocol 30, else 118) and builds
   * one ResultSetMetaData per column from the reply. It attaches batch row counts to category-5
   * columns and always restores any array ensureCapacity set aside.
   */
  ResultSetMetaData[] fetchMetaData(StatementHandle handle, RowBuffer pOutBuffer,
                                    int sqlCode,
                                    boolean forward,
                                    boolean partData,
                                    boolean updSensitive,
                                    int updatableTable,
                                    int blobhandleOffset,
                                    boolean stmtResult,
                                    boolean isCursor,
                                    int dataType, String sqlStmt)
    throws SQLException
  {
    try {
      RowBuffer pDataBuffer;
      RowBuffer pInBuffer;
      // Both protocol levels use the same packet sizes; they differ only in how the statement is
      // appended and in the command number.
      if (connection.getProtocolVersion() < 30) {
        pDataBuffer = newPacket(10);
        pInBuffer = newPacket (7);
      } else {
        pDataBuffer = newPacket(10);
        pInBuffer = newPacket (7);
      }
      pOutBuffer.writeInt (1, 1);
      pOutBuffer.writeInt (2, connection.getServerStatus());
      pOutBuffer.writeInt (3, sqlCode);
      pInBuffer.writeDefaults();

      pDataBuffer.writeInt(4, 7);
      // Packs three values into one word: forward, dataType 3 and a cursor give 2 + 768 + 128 =
      // 898.
      pDataBuffer.writeInt(5,
                           (forward ? 2 : 7) +
                           dataType * 256 +
                           (isCursor ? 128 : 0));
      pDataBuffer.writeInt(6, -1);
      pDataBuffer.writeInt(7, (partData ? 0 : 1));
      pDataBuffer.writeInt(8, (updSensitive ? 1 : 0));
      pDataBuffer.writeInt(9, updatableTable);
      pDataBuffer.writeInt(10, blobhandleOffset);
      pDataBuffer.writeInt(11, (stmtResult ? 2 : 1));
      pDataBuffer.writeInt(12, -1);
      pDataBuffer.seekEntry(13);
      int i;
      if (connection.getProtocolVersion() < 30)
        i = pDataBuffer.appendString(sqlStmt);
      else
        i = pDataBuffer.appendStringChars(sqlStmt);
      pDataBuffer.writeIndex(12);
      pDataBuffer.writeInt(3, i);

      if (connection.getProtocolVersion() < 30)
        connection.sendRequest(this, handle,
                               pDataBuffer.readHeaderOffset(),
                               85);
      else
        connection.sendRequest(this, handle,
                               pDataBuffer.readHeaderOffset(),
                               118);
      connection.processBatchResults(pOutBuffer.readInt(1),
                                     handle,
                                     null);

      // Reply entries give the buffer size (entry 2 plus 1), the starting offset (5), the column
      // count (4), the data size and start (6, 7), the batch data offset (entry 8 plus 1) and the
      // batch type (9).
      int buffSize = pInBuffer.readInt(2) + 1;
      int buffOffset = pInBuffer.readInt(5);
      i = pInBuffer.readInt(4);
      int dataSize = pInBuffer.readInt(6);
      int dataStart = pInBuffer.readInt(7);
      int dataOffs = pInBuffer.readInt(8)+1;
      int batchType = pInBuffer.readInt(9);
      int batchBuffer = 0;
      // The batch word is read only for a positive batchType; a negative one goes to
      // processBatchResults here only when stmtResult is false.
      if (batchType > 0) {
        batchBuffer = pInBuffer.readInt(dataOffs);
        if ((batchBuffer < 0) && !stmtResult)
          connection.processBatchResults(batchBuffer, handle, null);
      }

      // Create the array of column meta data
      ResultSetMetaData[] ret = new ResultSetMetaData[i];
      int countIdx = 0;
      int[] batchCount = new int[i];  // Batch error count
      for (i = 0; i < ret.length; i++) {
        // Each column is parsed from the same reply at the running buffOffset; the constructor
        // leaves the next offset in rowCount, which is taken and then cleared.
        ret[i] = new ResultSetMetaData(pInBuffer, buffSize,
                                       buffOffset, dataSize, dataStart);
        // Use next converted data elements offset as base for data offset
        buffOffset = ret[i].rowCount;
        ret[i].rowCount = 0;
        // Counts are taken for category-5 columns while countIdx < batchType - 3, reading words 3,
        // 5, 7 past dataOffs; batchType 7 allows at most two such columns.
        if (ret[i].getTypeCategory() == 5 && countIdx < batchType - 3) {
          ret[i].rowCount = pInBuffer.readInt(dataOffs + 3 + countIdx);
          countIdx += 2;
          batchCount[i] = ret[i].rowCount;
        }
        else
          batchCount[i] = 0;
      }
      // This call runs for any negative batch word, whatever stmtResult is, and adds the
      // per-column counts.
      if (batchBuffer < 0)
        // Sort through returned error and count data
        connection.processBatchResults(batchBuffer, handle, batchCount);
      return ret;
    }
    finally {
      // Runs on success and on exceptions, so the array swapped by ensureCapacity never outlives
      // this call.
      if (backup != null)
      {
        buffer = backup;
        backup = null;
      }
    }
  }


  /**
   * Header words are 3 plus the character count rounded up to words, 3, and that plus 2; 10 chars
   * give (10+3)/4 = 3, so 6, 3, 8.
   */
  ColumnValueRow createStreamBuffer(int availableChars)
  {
    ColumnValueRow c =
      createBuffer(8, true);
    c.writeHeader(3 + (availableChars + 3)/4,
                  3,
                  3 + (availableChars + 3)/4 + 2);
    c.seekEntry(4);
    return c;
  }


  /**
   * Sends c as command 73 and returns reply entry 5. With more than one block sent,
   * processBatchResults also gets a short array read from c, sized by entry 5.
   */
  int sendBlock (StatementHandle statementHandle,
                 ColumnValueRow c,
                 int requestCode,
                 int currentVal,
                 int numBlocksSent)
    throws SQLException
  {
    RowBuffer pOutBuffer  = newPacket (3);

    pOutBuffer.writeInt(1, requestCode);
    pOutBuffer.writeInt(2, connection.getServerStatus());
    pOutBuffer.writeInt(3, currentVal);
    pOutBuffer.writeInt(4, 0);
    pOutBuffer.writeInt(5, numBlocksSent);

    connection.sendRequest(this, statementHandle, c.readHeaderOffset(), 73);

    if (numBlocksSent > 1) {
      connection.processBatchResults(pOutBuffer.readInt(1),
                                     statementHandle,
                                     c.readShortArray(pOutBuffer.readInt(5)));
    }
    else {
      connection.processBatchResults(pOutBuffer.readInt(1),
                                     statementHandle,
                                     null);
    }

    return pOutBuffer.readInt(5);
  }


  /**
   * The third header word uses the larger of headerLen and dataLen: header 8 and data 100 give 5,
   * 3 and 3 + 25 + 2 = 30.
   */
  ColumnValueRow createLargeBuffer(int headerLen, int dataLen)
  {
    ColumnValueRow c =
      createBuffer(9, true);
    c.writeHeader(3 + (headerLen + 3)/4,
                  3,
                  3 + (Math.max(headerLen, dataLen) + 3)/4 + 2);
    c.seekEntry(4);
    return c;
  }


  /**
   * Sends c as command 93 with dataLen and numBlocksSent at entries 3 and 4, handles batch counts
   * like sendBlock, and returns reply entry 5.
   */
  int sendHandle (StatementHandle statementHandle,
                  ColumnValueRow c,
                  int requestCode,
                  int dataLen,
                  int numBlocksSent)
    throws SQLException
  {
    // create package header
    RowBuffer pOutBuffer = newPacket  (3);
    pOutBuffer.writeInt( 1, requestCode         );
    pOutBuffer.writeInt( 2, connection.getServerStatus () );
    pOutBuffer.writeInt( 3, dataLen          );
    pOutBuffer.writeInt( 4, numBlocksSent    );

    // send package and receive a reply
    connection.sendRequest(this, statementHandle,
                           c.readHeaderOffset(),
                           93);

    if (numBlocksSent > 1) {
      connection.processBatchResults(pOutBuffer.readInt (1),
                                     statementHandle,
                                     c.readShortArray (pOutBuffer.readInt (5)));
    }
    else {
      connection.processBatchResults(pOutBuffer.readInt (1),
                                     statementHandle,
                                     null);
    }

    return pOutBuffer.readInt(5);
  }


  /**
   * Grows the array, keeping its bytes, when timesFour(12 + dataLen) does not fit. It then returns
   * an unallocated type-9 buffer with header 3,3,dataLen at entry 4.
   */
  ColumnValueRow createLongBuffer(int availableChars)
  {
    int dataLen = 3 + ErrorFactory.wordCount(availableChars);
    // Check whether we need to create a new buffer
    // to hold the statement string (byte)
    if (!fits(ErrorFactory.timesFour (12 + dataLen)))
    {
      resize(ErrorFactory.timesFour(12 + dataLen));
    }
    ColumnValueRow c =
      createBuffer(9, false);
    c.writeHeader(3,
                  3,
                  dataLen);
    c.seekEntry(4);
    return c;
  }


  /**
   * Sends c as command 96 with mode, length and timeout, and returns the output packet so callers
   * can read the other reply words.
   */
  RowBuffer sendRequest (StatementHandle statementHandle,
                         ColumnValueRow c,
                         int mode,
                         int strLength,
                         int timeOut)
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket(3);

    pOutBuffer.writeInt(1, mode);
    pOutBuffer.writeInt(2, connection.getServerStatus());
    pOutBuffer.writeInt(3, strLength);
    pOutBuffer.writeInt(4, timeOut);
    pOutBuffer.writeInt(5, 0);

    connection.sendRequest(this, statementHandle,
                           c.readHeaderOffset(),
                           96);

    connection.processBatchResults(pOutBuffer.readInt(1),
                                   statementHandle,
                                   null);

    return pOutBuffer;
  }


  /**
   * Each non-negative argument adds a tag and value pair at the next two entries from 4, using
   * tags 11, 12, 10 and 15. With only stmLength 100 and cursorOption 1 given, entries 4 to 7 are
   * 11, 100, 15, 1 and the header is 7,7,7.
   */
  void sendParams (int stmLength,
                   int resetNullStringLen,
                   int readNullStringLen,
                   int cursorOption)
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket(5);
    int cnt = 3;

    if (stmLength >= 0) {
      cnt++;
      pOutBuffer.writeInt(cnt,  11 );
      cnt++;
      pOutBuffer.writeInt(cnt,  stmLength                                    );
    }

    if (resetNullStringLen >= 0) {
      cnt++;
      pOutBuffer.writeInt(cnt,  12       );
      cnt++;
      pOutBuffer.writeInt(cnt,  resetNullStringLen                           );
    }

    if (readNullStringLen >= 0) {
      cnt++;
      pOutBuffer.writeInt(cnt,  10       );
      cnt++;
      pOutBuffer.writeInt(cnt,  readNullStringLen                            );
    }

    if (cursorOption >= 0) {
      cnt++;
      pOutBuffer.writeInt(cnt,  15       );
      cnt++;
      pOutBuffer.writeInt(cnt,  cursorOption                                 );
    }

    // When every argument is negative cnt stays 3 and nothing is sent.
    if (cnt > 3) {
      pOutBuffer.writeHeader(cnt,cnt,cnt);
      RowBuffer pInBuffer = newPacket(3);
      pInBuffer.writeInt(1, 0);
      pInBuffer.writeInt(2, connection.getServerStatus());
      connection.sendRequest(this, null,
                             pOutBuffer.readHeaderOffset(), 87);
      connection.checkResults(pInBuffer.readInt(1));
    }
  }


  /**
   * Sends command 88 at offset 16 and checks entry 1 of the same packet.
   */
  void sendReset ()
    throws SQLException
  {
    RowBuffer pRequest = newPacket (3);
    pRequest.writeInt(1, 0);
    pRequest.writeInt(2, connection.getServerStatus());
    connection.sendRequest(this, null, 16, 88);
    connection.checkResults(pRequest.readInt(1));
  }


  /**
   * Uses offset 20 rather than 16 because connectOption occupies entry 3, then sends command 60.
   */
  void sendSetOption(int connectOption)
    throws SQLException
  {
    RowBuffer pRequest = newPacket (3);
    pRequest.writeInt(1, 0);
    pRequest.writeInt(2, connection.getServerStatus());
    pRequest.writeInt(3, connectOption);
    connection.sendRequest(this, null, 20,
                           60);
    connection.checkResults(pRequest.readInt(1));
  }


  // create a packet with arguments
  public RowBuffer newPacket(int size)
  {
    return new RowBuffer(this, size);
  }


  // create a column buffer with arguments
  ColumnValueRow createBuffer (int type, boolean alloc)
  {
    return new ColumnValueRow (this, type, alloc);
  }


  /**
   * Object.clone copies fields shallowly, so the copy shares connection and backup but gets its
   * own duplicate of the byte array.
   */
  Object copy()
    throws Exception
  {
    Object o = clone();
    //also copy the buffer
    ((Mimbuf)o).buffer = (byte[])buffer.clone();
    return o;
  }


  /**
   * Sends c as command 72 and returns reply entry 5, which held requestCode before the send.
   */
  int sendCount(StatementHandle statementHandle,
                ColumnValueRow c, int sqlCode,
                int currentVal, int rvcsSent,
                int requestCode)
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket(3);

    pOutBuffer.writeInt(1, sqlCode);
    pOutBuffer.writeInt(2, connection.getServerStatus());
    pOutBuffer.writeInt(3, currentVal);
    pOutBuffer.writeInt(4, rvcsSent);
    pOutBuffer.writeInt(5, requestCode);

    connection.sendRequest(this, statementHandle,
                           c.readHeaderOffset(),
                           72);
    connection.processBatchResults(pOutBuffer.readInt(1),
                                   statementHandle,
                                   null);
    return pOutBuffer.readInt(5);
  }


  /**
   * Header words are 3 plus headerLen rounded up to words, then 3 and 3.
   */
  ColumnValueRow createIntBuffer(int headerLen)
  {
    ColumnValueRow c =
      createBuffer(9, true);
    c.writeHeader(3 + (headerLen + 3)/4,
                  3,
                  3);
    c.seekEntry(4);
    return c;
  }


  /**
   * Requests the listed columns with command 71. Per column, the reply holds a length word
   * followed by that many ints: 0 or less gives null, 1 an Integer, more an int[]. The last slot
   * holds a string read at the entry named by entry 2; e.g. two columns with words 1, 42, 0 give
   * [42, null, string].
   */
  Object[] fetchArrays(int[] columnNumbers)
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket(3);
    int length = columnNumbers.length;
    pOutBuffer.writeInt(1, 0);
    pOutBuffer.writeInt(2, connection.getServerStatus());
    RowBuffer pInBuffer = newPacket (5);
    pInBuffer.writeTrailer(3 + length, 3 + length);
    for (int i = 0; i < length; i++)
      pInBuffer.writeInt(4+i, columnNumbers[i]);
    connection.sendRequest(this, null,
                           pInBuffer.readHeaderOffset(),
                           71 );
    connection.checkResults(pOutBuffer.readInt(1));
    Object[] arrays = new Object[length + 1];
    int offs = 4;
    for (int i = 0; i < length; i++) {
      int actLen = pInBuffer.readInt(offs++);
      if (actLen <= 0)
        arrays[i] = null;
      else if (actLen == 1) {
        arrays[i] = new Integer(pInBuffer.readInt(offs++));
      }
      else {
        int[] array = new int[actLen];
        for (int index = 0; index < array.length; index++)
          array[index] = pInBuffer.readInt(offs++);
        arrays[i] = array;
      }
    }
    pInBuffer.seekEntry(pInBuffer.readInt(2));
    arrays[arrays.length - 1] = pInBuffer.readString(16);
    return arrays;
  }


  /**
   * Sends positionCode as command 39 at offset 16 and passes the reply code to
   * processBatchResults.
   */
  void sendPosition(StatementHandle statementHandle, int positionCode)
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket(3);

    pOutBuffer.writeInt(1, positionCode);
    pOutBuffer.writeInt(2, connection.getServerStatus());
    connection.sendRequest(this, statementHandle, 16,
                           39);
    connection.processBatchResults(pOutBuffer.readInt(1), statementHandle, null);
  }


  /**
   * Sends the same command 39 layout as sendPosition but neither reads nor checks the reply code.
   */
  void sendOffset(StatementHandle statementHandle, int positionCode)
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket(3);

    pOutBuffer.writeInt(1, positionCode);
    pOutBuffer.writeInt(2, connection.getServerStatus());
    connection.sendRequest(this, statementHandle, 16,
                           39);
  }


  RowBuffer newLargeResponse()
  {
    return newPacket (5);
  }


  /**
   * Sends command 97 with the caller's packet header and applies the same 100 + 4 times entry 3
   * growth as fetchResult on -19053.
   */
  RowBuffer fetchTail(RowBuffer pInBuffer)
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket (3);

    pOutBuffer.writeInt (1, 0);
    pOutBuffer.writeInt (2, connection.getServerStatus());

    connection.sendRequest(this, null,
                           pInBuffer.readHeaderOffset(),
                           97);

    int sqlCode = pOutBuffer.readInt (1);
    if (sqlCode ==  -19053) // Buffer too small...
    {
      resize (100 + 4*pInBuffer.readInt (3));
    }
    connection.checkResults(sqlCode);
    return pInBuffer;
  }


  /**
   * Key bytes 0 to 7 go into packet bytes 7 down to 0, and bytes 8 to 13 into 13 down to 8, e.g.
   * key[0] to packet[7] and key[8] to packet[13]. Then packet 14 and 15 take in bytes 16 and 17,
   * so the packet needs at least 18 bytes and the key 14.
   */
  private void xorInto(byte[] packet, byte[] key) {
    for (int i = 0; i < 8; i++)
      packet[7 - i] ^= key[i];
    for (int i = 8; i < 14; i++)
      packet[21 - i] ^= key[i];
    packet[14] ^= packet[16];
    packet[15] ^= packet[17];
  }


  /**
   * Up to five attempts with command 46; each -19053 reply grows the array to 16 times the
   * pre-send entry 3 and remakes both packets, and any other code sets i to 5 to stop.
   */
  RowBuffer fetchNext()
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket(3);
    RowBuffer pInBuffer = newPacket(6);

    int sqlCode = 0;
    for (int i = 0 ; i < 5; ++i) {
      // Fill in package header values
      pOutBuffer.writeInt(  2, connection.getServerStatus());
      pOutBuffer.writeInt(3, 0);
      pInBuffer.writeTrailer(3, 3);
      int len = pInBuffer.readInt(3);

      connection.sendRequest(this, null,
                             pInBuffer.readHeaderOffset(),
                             46);
      sqlCode = pOutBuffer.readInt (1);
      if (sqlCode == -19053) // Buffer too small...
      {
        resize (4 * (len * 4));
        pOutBuffer = newPacket (3);
        pInBuffer = newPacket (6);
      }
      else
        i = 5; // break out
    }

    connection.checkResults(sqlCode);

    return pInBuffer;
  }


  /**
   * Writes 3, publicA, privateB and the two host lengths at entries 4 to 8, appends both arrays
   * from byte 32 and sends command 114. It returns entry 3 of the output packet, which was zeroed
   * before the send.
   */
  int sendKeyed(int sqlCode, int publicA, int privateB,
                byte[]hostA, byte[]hostB)
    throws SQLException
  {
    RowBuffer pOutBuffer = newPacket(3);
    int index = 3;
    RowBuffer pInBuffer  = newPacket(7);
    pOutBuffer.writeInt(1, sqlCode );
    pOutBuffer.writeInt(2,
                        connection.getServerStatus());
    pOutBuffer.writeInt(3, 0);
    pOutBuffer.writeInt(4, 0);

    index++;
    pInBuffer.writeInt(index, 3);
    index++;
    pInBuffer.writeInt(index, publicA);
    index++;
    pInBuffer.writeInt(index, privateB);
    index++;
    pInBuffer.writeInt(index, hostA.length);
    index++;
    pInBuffer.writeInt(index, hostB.length);

    pInBuffer.seekBytes (4 * index);
    pInBuffer.appendBytes(hostA);
    pInBuffer.appendBytes(hostB);

    // Word count rounds the combined host length up: 5 + 6 bytes give 10/4 + 1 = 3, so 11 and 8.
    // Two empty arrays give -1/4 = 0 in Java, plus 1.
    pInBuffer.writeTrailer(index + (hostA.length + hostB.length-1)/4 + 1,
                           index);
    connection.sendRequest(this, null,
                           pInBuffer.readHeaderOffset(),
                           114);
    return pOutBuffer.readInt(3);
  }


  /**
   * Sends primeP with command 113 and returns both packets, output first, so the caller reads the
   * reply from them.
   */
  RowBuffer[] sendPair(int sqlCode, int primeP) throws SQLException
  {
    RowBuffer pOutBuffer = newPacket(3);
    RowBuffer pInBuffer = newPacket (7);
    pOutBuffer.writeInt(1, sqlCode);
    pOutBuffer.writeInt(2,
                        connection.getServerStatus());
    pOutBuffer.writeInt(3, 0);
    pOutBuffer.writeInt(4, primeP);
    pInBuffer.writeHeader(3, 3, 365);

    connection.sendRequest(this, null,
                           pInBuffer.readHeaderOffset(), 113);
    RowBuffer[] pair = new RowBuffer[2];
    pair[0] = pOutBuffer;
    pair[1] = pInBuffer;
    return pair;
  }


  long writeLob(StatementHandle statementHandle,
                int sqlCode,
                int length_source_type,
                byte [] bLob, int iUTFCount, long posLong,
                InputStream inputStream,
                long lStart, long lLen)
    throws SQLException
  {
    // Packets come from the connection's settingsBuffer, not from this Mimbuf.
    RowBuffer pOutBuffer = connection.settingsBuffer.newPacket (3);
    RowBuffer pInBuffer = connection.settingsBuffer.newPacket (6);

    if (connection.getProtocolVersion() < 30)
      throw ErrorFactory.createExceptionWith2Args(-22075,
                       "Large objects (BLOB and CLOB)", "8.2");

    // A non-positive posLong skips the transfer, zeroes the 12 handle bytes at iUTFCount and
    // returns 0.
    if (posLong > 0) {
      long maxSize = connection.socketTimeout;

      // Fill in package header values
      pOutBuffer.writeInt(1, 1);

      pOutBuffer.writeInt(2, connection.getServerStatus());

      pOutBuffer.writeInt(3, sqlCode);

      pInBuffer.writeLong(4, posLong);
      pInBuffer.writeInt(6, 0);
      pInBuffer.writeInt(11, length_source_type);

      pInBuffer.seekEntry(12);
      pInBuffer.appendRange(bLob, iUTFCount, 12);
      long lMax = maxSize;
      // Sends in chunks of at most socketTimeout bytes while lStart advances; 250 bytes with a
      // limit of 100 go as 100, 100, 50. A non-positive lLen sends nothing but still reads the
      // handle back.
      for (long nBytesLeft = lLen; nBytesLeft > 0; nBytesLeft -= (int)lMax) {
        lMax = maxSize;
        if (nBytesLeft < lMax)
          lMax = nBytesLeft;

        pInBuffer.writeLong(7, lStart);
        lStart += lMax;
        pInBuffer.writeInt(9,0);
        pInBuffer.writeInt(10, (int)lMax);

        pInBuffer.writeInt(1, 14);
        // The header offset is taken after entry 1 is set to 14 and before writeHeader rewrites
        // the header for this chunk.
        int bufInfo = pInBuffer.readHeaderOffset();
        pInBuffer.writeHeader(14 + ErrorFactory.wordCount((int)lMax),
                              14, 14 + ErrorFactory.wordCount((int)lMax));

        connection.sendRequestWithStream(pInBuffer, statementHandle,
                                   bufInfo,
                                   inputStream,
                                   (int)lMax,
                                   115);
        connection.processBatchResults(pOutBuffer.readInt(1),
                                       statementHandle,
                                       null);
      }
      // Read our new LOB handle
      pInBuffer.seekEntry(12);
      // The server's new 12-byte handle overwrites the old one in bLob at iUTFCount.
      pInBuffer.readBytesInto(12, bLob, iUTFCount);
    }
    else {
      // write zeros into the LOB handle at iUTFCount
      for (int i = iUTFCount; i < iUTFCount + 12; i++) {
        bLob[i] = 0;
      }

      return 0;
    }

    return lLen;
  }


  /**
   * Asks for at most the bytes left from startpos: 1000 available, start 901 and 500 wanted give
   * 100. Reply entry 9 above 0 throws -22046, otherwise entry 10 is the count returned.
   */
  int readLob(StatementHandle statementHandle,
              int sqlCode,
              int length_source_type,
              byte [] bLob,
              int iUTFCount,
              long nBytesAvailale,
              long startpos,
              long nBytesToRead)
    throws SQLException
  {
    RowBuffer pOutBuffer = connection.settingsBuffer.newPacket (3);
    RowBuffer pInBuffer = connection.settingsBuffer.newPacket (6);

    int out;

    if (connection.getProtocolVersion() < 30)
      throw ErrorFactory.createExceptionWith2Args(-22075,
                       "Large objects (BLOB and CLOB)", "8.2");
    // Fill in package header values
    pOutBuffer.writeInt(1, 1);

    pOutBuffer.writeInt(2, connection.getServerStatus());

    pOutBuffer.writeInt(3, sqlCode);

    pInBuffer.writeLong(4, nBytesAvailale);
    pInBuffer.writeInt(6, 0);
    pInBuffer.writeLong(7, startpos);
    pInBuffer.writeLong(9, (Math.min(nBytesToRead, nBytesAvailale - startpos + 1)));
    pInBuffer.writeInt(11, length_source_type);

    pInBuffer.seekEntry(12);
    pInBuffer.appendRange(bLob, iUTFCount, 12);
    pInBuffer.writeHeader(14, 14, 14 + ErrorFactory.wordCount((int)nBytesToRead));
    out = pInBuffer.readHeaderOffset();

    // finishRequest runs before a failure is rethrown, so the statement handle is finished on both
    // paths.
    try {
      connection.sendRequestNoStream(pInBuffer,
                                     statementHandle, out, out,
                                     116);
      connection.processBatchResults(pOutBuffer.readInt(1),
                                     statementHandle,
                                     null);
    }
    catch (SQLException r){
      connection.finishRequest(statementHandle);
      throw r;
    }
    connection.finishRequest(statementHandle);
    if (pInBuffer.readInt (9) > 0) {
      connection.finishRequest(statementHandle);
      throw ErrorFactory.createException(-22046);
    }
    return pInBuffer.readInt(10);
  }


  protected void streamBlocks (int sqlcode, int RequestType, long total_size, byte[] xaReadBuffer, byte[] xaBuffer,
                                      int iUTFCount, long startPos, int toStream) throws SQLException {
    /* send requests until all bytes are fetched */
    int nRead = 0;
    while (nRead < toStream){
      // Each request is capped at 60000 bytes and by what remains: 150000 bytes from position 1 go
      // as 60000, 60000, 30000.
      long toRead = (long) Math.min(Math.min((total_size - (startPos - 1)) - nRead,
                                             toStream - nRead),
                                    60000);
      // The LOB handle is taken from the start of xaReadBuffer, and the returned count decides how
      // many bytes the socket loop must read.
      int blockToRead = readLob(null, sqlcode, RequestType, xaReadBuffer, 0, total_size, startPos + nRead , toRead);
      int totalBlockRead = 0;
      // Socket reads may return fewer bytes than asked, so reading repeats into xaBuffer at
      // iUTFCount + nRead until the whole block has arrived.
      while (totalBlockRead < blockToRead){
        int nBytesRead = this.connection.readSocket(null, xaBuffer,
                                                    iUTFCount + nRead, blockToRead - totalBlockRead);
        nRead += nBytesRead;
        totalBlockRead += nBytesRead;
      }
    }
  }

}
