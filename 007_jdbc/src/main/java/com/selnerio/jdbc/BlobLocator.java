package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The BlobLocator class is a subclass of AbstractBlob and works as a 
 * "locator" object in retrieved rows. BLOB data is thus not read until 
 * getBinaryStream() or getBytes() is called on this locator object.
 * <p>
 * Usually there is no need to instantiate this class directly, it is done 
 * automatically in result set column decoders instead.
 */
public final class BlobLocator extends AbstractBlob
{
  /** ID of statement providing this locator */
  private int statementId;
  /** Locator id of the BLOB value. */
  private int locatorId;
  /** Locator bytes of the BLOB value. */
  private byte[] locatorBytes;
  /** Total length of the field represented by this Blob. */
  private long totalLength;
  
   //--------------------------------------------------------------------------
   //
   // Special methods
   //
   //--------------------------------------------------------------------------
  
  /**
   * Creates a BlobLocator object
   */
  BlobLocator(Connection connection,
    SessionContext session, int locatorId, byte[] locator, long length)
  {
    super(connection, session);
    // The statement id is taken from the session when the locator is built, so later reads always
    // name that statement, whatever the session runs afterwards.
    this.statementId   = session.getStatementId();
    this.locatorId     = locatorId;
    this.locatorBytes  = locator;
    this.totalLength   = length;
  }

   //--------------------------------------------------------------------------
   //
   // Standard methods
   //
   //--------------------------------------------------------------------------
  
  /**
   * Obtains the number of bytes in the BLOB value designated by this Blob 
   * object.
   */
  public final long length() throws SQLException
  {
    // The length comes from the locator itself, so no data is read here.
    checkValid();
    return totalLength;
  }
 
  /**
   * Retrieves the BLOB designated by this Blob instance as a stream.
   * <p>
   * A new stream reading the BLOB through the connection is created on each
   * call.
   * 
   * @return a stream containing the BLOB data
   * @throws SQLException.
   */
  public final InputStream getBinaryStream() throws SQLException
  {
    // Each call returns its own stream, so several streams over one locator keep separate read
    // positions.
    checkValid();
    return new LobStream(connection, session, 
      statementId, locatorId, locatorBytes, totalLength, false);
  }
  
  /**
    * Retrieves part of the BLOB value designated by this BLOB instance.
    * 
    * @param pos the ordinal position of the first byte in the BLOB value to 
    * be extracted; the first byte is at position 1.
    * @param length the number of consecutive bytes to be copied; the value 
    * for length must be 0 or greater.
    * @returns A byte array containing up to length consecutive bytes starting 
    * at position pos
    */
  public final byte[] getBytes(long pos, int length) throws SQLException
  {
    byte[] bytes;
    
    // The read goes through the connection's shared smallBuffer, so the size check and the read
    // are done under the connection lock.
    synchronized ( connection ) {
      checkValid();
      // Asking past the end gives a shorter array, never a negative size. For example, totalLength
      // 10, pos 8 and length 5 give min(3, 5) = 3 bytes, and pos 12 gives 0.
      bytes = new byte[(int) Math.max(Math.min(totalLength-(pos-1), 
		            length), 0)];
      connection.smallBuffer.readLobStream(statementId, locatorId,
        totalLength, locatorBytes, bytes, 0, pos, bytes.length, false);
    }
   
    return bytes;
  }
  
  public final long position(Blob pattern, long start) throws SQLException
  {
    // Searching is not offered on a locator; this always throws.
    throw SqlErrors.create(-22000, "Blob.position");
  }
 
  public final long position(byte[] pattern, long start) throws SQLException
  {
    throw SqlErrors.create(-22000, "Blob.position");
  }

  /**
   * Positioned updates are not offered on a locator; every write method always throws.
   */
  public final int setBytes(long pos, byte[] bytes) throws SQLException
  {
    throw SqlErrors.create(-22000,
                                       "positioned Blob updates");
  }
  
  public final int setBytes(long pos, byte[] bytes, int offset, 
    int len) throws SQLException
  {
    throw SqlErrors.create(-22000,
                                       "positioned Blob updates");
  }
  
  public final OutputStream setBinaryStream(long pos) throws SQLException
  {
    throw SqlErrors.create(-22000,
                                       "positioned Blob updates");
  }
  
  public final void truncate(long len) throws SQLException
  {
    throw SqlErrors.create(-22000, "Blob.truncate");
  }

}
