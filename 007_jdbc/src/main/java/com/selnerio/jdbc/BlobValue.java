package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The BlobValue class is a subclass of AbstractBlob and works as a "value" 
 * object in retrieved rows. BLOB data is thus automatically read into a byte
 * array.
 * <p>
 * There is no point instantiating this class directly, it is done 
 * automatically in result set column decoders instead.
 */
public final class BlobValue extends AbstractBlob
{
  /** Column data */
  private byte[] data;
  
  /**
   * Creates a BlobValue object
   */
  BlobValue(Connection connection, SessionContext session, byte[] bytes)
  {
    super(connection, session);
    this.data = bytes;
  }
  
  /**
   * Returns the length, in bytes, of the BLOB designated by this Blob object.
   */
  public final long length() throws SQLException
  {
    checkValid();
    return data.length;
  }

  /**
   * Retrieves the BLOB designated by this Blob instance as a stream.
   * <p>
   * The stream will return the bytes in the order that they occur in the BLOB 
   * that this Blob instance represents.
   * @return a stream containing the BLOB data
   * @throws SQLException.
   */
  public final InputStream getBinaryStream() throws SQLException
  {
    checkValid();
    // The stream reads directly from the held array, and every call starts at byte 0.
    return new ByteArrayInputStream(data);
  }

  /**
   * Retrieves part of the BLOB value designated by this Blob instance.
   * 
   * @param pos the ordinal position of the first byte in the BLOB value 
   * to be extracted; the first byte is at position 1.
   * @param length - the number of consecutive bytes to be copied; the 
   * value for length must be 0 or greater.
   * @throws java.sql.SQLException
   * @return A byte array containing up to length consecutive bytes starting 
   * at position pos
   */
  public final byte[] getBytes(long pos, int length) throws SQLException
  {
    byte[] bytes;
    
    // Positions are 1-based, so pos 0 or less is rejected before any array index is computed.
    if ( pos < 1 ) {
      throw SqlErrors.create(-22112, String.valueOf(pos));
    }
    
    if ( length < 0 ) {
      throw SqlErrors.create(-22113, 
		                                        String.valueOf(length));
    }
    
    synchronized (connection) {
      checkValid();
      
      // A start past the end gives an empty array rather than an error.
      if (pos > data.length) { 
        bytes = new byte[0];
      } else {
        // For example, data.length 10, pos 4 and length 20 give min(7, 20) = 7 bytes copied from
        // index 3.
        bytes = new byte[(int) Math.max(Math.min(data.length-(pos-1), 
	                                length), 0)];
        System.arraycopy(data, (int) (pos - 1), bytes, 0, bytes.length);
      }
    }
    return bytes;
  }
  
  public final long position(Blob pattern, long start) throws SQLException
  {
    synchronized (connection) {
      checkValid();
      // A start past the end returns -1 without reading the pattern.
      if (start > data.length) return -1;
      // The whole pattern is read into memory and then matched as bytes.
      return position(pattern.getBytes(1, (int) pattern.length()), start);
    }
  }
   
  public final long position(byte[] pat, long start) throws SQLException
  {
    synchronized (connection) {
      checkValid();
      // The match cannot start late enough to fit. For example, data 10, pattern 3 and start 9
      // give 8 > 7, so -1 is returned. An empty pattern matches at start.
      if (start - 1 > data.length - pat.length) return -1;
      int i = (int) (start - 1);
      int j;
      do {
          if (i > data.length - pat.length) return -1;
          // j counts matching bytes from i and stops at the first mismatch.
          for (j = 0; j < pat.length && data[i + j] == pat[j]; j++);
          i++;
      } while (j != pat.length);
      // i is one past the 0-based match start, i.e. the 1-based position
      return i;
    }
  }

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
