package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * InputStream over one LOB, fetched from the server a packet at a time. iStreamLen counts bytes of
 * the current packet still unread on the connection. bufferedData holds bytes already taken off
 * the wire, kept for read() and for replay after reset().
 */
public class LobStream extends InputStream 
  implements MimConnectionOccupiedHandler  {
  protected Connection con;
  protected Communicator communicator;
  protected MimBuf lobdsc;
  protected int statementId;
  protected int columnNumber;
  protected byte[] lobId;
  protected long lobLength;
  private long txNumber;
  private long compNumber;

  // Internal stream
  protected int iStreamLen;  

  // Buffer
  protected byte[] bufferedData;
  protected int bufferedDataLen;
  protected int bufferedDataNext;   

   // The position in the lob of the next byte to be read from the server side.
  protected long currentPositionServer;
  // The position in the lob of the next byte to be returned to the Java prog.
   protected long currentPosition;
  // The position saved with mark().
  protected long markedPosition;

  // The number of bytes in the lob that it is allowed to add to the internal
  // buffer (if needed). Set with the mark() method.
  protected int toSaveInBuffer;
  
  public LobStream(Connection con,
                   Communicator communicator,
                   int statementId,
                   int columnNumber,
                   byte[] lobId,
                   long lobLength) {
    this.con = con;
    this.communicator = communicator;
    // Snapshot of the connection and communicator counters. checkOpen closes the stream once
    // either has moved past these values.
    txNumber = con.txNumber;
    if (communicator != null) {
      compNumber = communicator.getCompNumber();
    }
    // Descriptor buffer reused for every DSGETLOB3 request.
    lobdsc = con.newMimBuf(JDBC.nrOfBytes(14));
    this.statementId = statementId;
    this.columnNumber = columnNumber;
    this.lobId = lobId;
    this.lobLength = lobLength;
    bufferedData = null;
    bufferedDataLen = 0;
    iStreamLen = 0;
    currentPositionServer = 0;
    currentPosition = 0;
    markedPosition = 0;
    toSaveInBuffer = 0;
  }
  
  public int available() throws IOException {
    // Counts only buffered bytes and the rest of the current packet, not the remainder of the LOB.
    int bytes = bufferedDataLen + iStreamLen;
    return bytes; // Byte stream
  }

  public void close() throws IOException {
    try {
      closeSQLException();
    } catch (SQLException e) {
      throw JDBC.toIOException(e);
    }
  }

  protected void closeSQLException() throws SQLException {
    if (con != null) {
      synchronized (con) {
        closeUnsynchronized();
      }
    }
  }

  protected void closeUnsynchronized() throws SQLException {
    // Drain the unread part of the packet off the connection before dropping state.
    skipFromServer();     
    bufferedData = null;
    bufferedDataLen = 0;
    markedPosition = 0;
    // A null con marks the stream closed, so checkOpen will throw.
    con = null;
  }

  /**
   * Mark the current position in the LOB. The mark does not have an associated
   * offset, and readlimit is how many bytes may be read beyond this position 
   * before the mark becomes invalid. I.e. the number of bytes the stream is 
   * allowed to buffer in order to support mark() and reset().
   */
  public void mark(int readlimit) {
    markedPosition = currentPosition;
    toSaveInBuffer = readlimit;
  }
  
  /**
   * True, it supports mark and reset. (Even if it always implicitly has a 
   * mark)
   */
  public boolean markSupported() {
    return true; // Support mark and reset.
  }

  /**
   * Reset the stream to the current mark position.
   * @throws IOException
   */
  public void reset() throws IOException {
    try {
      if (currentPosition != markedPosition) {
        // A buffer rewind works only when every byte read since the mark still lies just before
        // bufferedDataNext.
        if (bufferedDataLen > 0 && 
           (currentPosition - markedPosition) <= bufferedDataNext) {
          // There are bytes in the buffer that can be used.
          bufferedDataNext -= (currentPosition - markedPosition);
          bufferedDataLen += (currentPosition - markedPosition);
          currentPosition = markedPosition;
        } else {
          // Have to read from server
          // Skip to end of current chunk in internal stream.
          skipFromServer();  
          bufferedDataLen = 0;
          currentPositionServer = markedPosition;
          currentPosition = markedPosition;
        }
      }
    } catch(SQLException e) {
      throw JDBC.toIOException(e);
    }
  }

  /**
   * Skips n bytes from iStream. If there are bytes in the internal
   * buffer, skip on those also.
   */
  public long skip(long n) throws IOException {
    // A negative n is treated as 0.
    long toSkip = Math.max(0, n);
    long rest = toSkip;

    checkOpen();
    try {
      if (bufferedDataLen > 0 && rest > 0) {
        // See if some of the requierd bytes have been saved into
        // the internal buffer.
        long number = Math.min(bufferedDataLen, rest);
        bufferedDataLen -= number;
        bufferedDataNext += number;
        currentPosition += number;
        rest -= number;
      }
      if (iStreamLen > 0  && rest > 0) {
        // Use skipFromServer instead of reading the bytes into a buffer
        // and then throwing them away.
        long number = Math.min(iStreamLen, rest);
        // Bytes are discarded on the wire rather than copied into a buffer.
        synchronized (con) {
          con.skipFromServer(null, number);
        }
        iStreamLen -= number;
        currentPosition += number;
        rest -= number;
      }
      if (rest > 0) {
        // Skip the remaining bytes, at most up to the end of the lob.
        long temp = Math.min((lobLength - currentPosition), rest);
        currentPosition += temp;
        rest -= temp;
      }

    // Remember how much you have skipped from server.
    if (bufferedDataLen == 0 && iStreamLen == 0) {
      currentPositionServer = currentPosition;
    }
    return (toSkip - rest);  // Number of characters/bytes skipped.
    } catch (SQLException e) {
      throw JDBC.toIOException(e);
    }
  }

  public int read() throws IOException {
    checkOpen();
    if (bufferedDataLen == 0) {
      try {
        // Pull up to 4096 bytes of the current packet into the buffer. This does nothing if no
        // packet is pending.
        synchronized (con) {
          saveToBuffer(4096);
        }
      } catch (SQLException e) {
        throw JDBC.toIOException(e);
      }
    }
    byte[] buf = con.memBuf.acquireByte(3);
    int check = read(buf, 0, 1);
    if (check == 1) return JDBC.unsignedByteToInt(buf[0]);
    else return -1; // EOF
  }

  /**
   * Read len bytes from the stream and store in buf, start at off.
   */
  public int read(byte[] buf, int off, int len) throws IOException {
    int nextPos = off;
    int toRead = len;
    int bytesRead = 0;
    boolean eofReached = false;

    checkOpen();
    synchronized (con) {
      try {
        while (toRead > 0 && !eofReached) {
          if (bufferedDataLen > 0 && toRead > 0) {
          // There are bytes saved in the buffer.
            int number = Math.min(bufferedDataLen, toRead);
            System.arraycopy(bufferedData, bufferedDataNext, buf, 
             nextPos, number);
            nextPos += number;
            toRead -= number;
            bufferedDataLen -= number;
            bufferedDataNext += number;
            bytesRead += number;
          }
          // Reached only after the buffer has been used up. Leftover buffered bytes mean the
          // counters are inconsistent.
          if (!(toRead <= 0 || eofReached)) {
            if (bufferedDataLen > 0) {
              throw JDBC.toIOException(JDBC.newException(-22046, 
               "LobStreamm.read(byte[],int,int) bufferedDataLen (" + 
               bufferedDataLen + ")>0"));
            }
            if (iStreamLen == 0) {
              // currentPositionServer counts every byte requested so far. EOF is when it reaches
              // lobLength.
              if (currentPositionServer >= lobLength) {
                // There are no more bytes in the stream
                eofReached = true;
              } else {
                getAnotherPacket(con.max_packet_size);
                // The new position already covers the bytes read so far in this call.
                currentPosition -= bytesRead;
              }
            }
            int number = Math.min(iStreamLen, toRead);
            int tempNumber = con.readFromServer(null, buf, nextPos, number);
            // If the buffer is allowed to extened,
            // copy the bytes from the calling buffer to the internal buffer.
            if (toSaveInBuffer > 0 && bufferedData != null){
              if (bufferedDataNext + tempNumber <= bufferedData.length) {
                System.arraycopy(buf, nextPos, bufferedData, bufferedDataNext, 
                 tempNumber);
                toSaveInBuffer -= tempNumber;
              } else {
              // If not able to store buffered bytes, reader should only read
          // new bytes again if mark & close is used. Number of bytes saved
          // will be counted from bufferedDataNext (i.e. the place they would
          // have been saved if there had been room).
                bufferedDataNext = 0;
                toSaveInBuffer = 0;
              }
            } else {
          // If not able to store buffered bytes, reader should only read
          // new bytes again if mark & close is used. Number of bytes saved
          // will be counted from bufferedDataNext (i.e. the place they would
          // have been saved if there had been room).
              bufferedDataNext = 0;
            }
            nextPos += tempNumber;
            toRead -= tempNumber;
            iStreamLen -= tempNumber;
            bytesRead += tempNumber;
          }
        }
      }
      catch (SQLException e) {
        throw JDBC.toIOException(e);
      }
    }
    // Return -1 only when EOF came before any byte was read.
    if (eofReached && bytesRead == 0) {
      return -1;  
    } else {
      // Advanced once, by the total taken from both the buffer and the wire.
      currentPosition += bytesRead;
      return bytesRead;
    } 
  }
  
  protected void skipFromServer() throws SQLException {
    if (iStreamLen > 0) {
      con.skipFromServer(null, iStreamLen); 
      iStreamLen = 0;
    }
  }
  
  /**
   * Save the remaining bytes for the current packet into the internal buffer.
   * If number is a smaller number, only that number of bytes
   * will be saved, and iStreamLen will be larger than 0, indicating that
   * it is possible to read more bytes.  
   */
  private void saveToBuffer(int number) throws SQLException {
    if (iStreamLen > 0) {
      // Never reads past the current packet. If the buffer must grow, unread bytes are moved to
      // its start.
      int toRead = Math.min(number, iStreamLen);     
      if (bufferedData == null) {
        bufferedData = new byte[toRead];
      } else if (bufferedData.length < (bufferedDataNext + bufferedDataLen + toRead)) {
        byte[] temp = bufferedData;
        bufferedData = new byte[bufferedDataLen + toRead];
        System.arraycopy(temp, bufferedDataNext, bufferedData, 
         0, bufferedDataLen);
        bufferedDataNext = 0;
      }
      // readFromServer may return fewer bytes than requested, so loop until done.
      while (toRead > 0) {
        int read = con.readFromServer(null, bufferedData, bufferedDataNext + bufferedDataLen, toRead);
        iStreamLen -= read;
        toRead -= read;
        bufferedDataLen += read;
        if (toSaveInBuffer > 0) {
          toSaveInBuffer -= read;
        }
      }
      // The readlimit is used up; clamp it so it never stays negative.
      if (toSaveInBuffer < 0) {
        toSaveInBuffer = 0;
      } 
    }
  }

  /**
   * Save the remaining bytes for the current packet into the internal buffer. 
   */
  public void saveToBuffer() throws SQLException {
    // Invoked through MimConnectionOccupiedHandler. The whole packet remainder must end up
    // buffered, otherwise this fails.
    saveToBuffer(Integer.MAX_VALUE);
    if (iStreamLen > 0) {
      throw JDBC.newException(-22046,
       "LobStream.saveToBuffer() iStreamLen (" + iStreamLen + ")>0");
    }
  }
  
  /**
   * Get the next packet (chunk) from the server, using DSGETLOB3. 
   */
  protected void getAnotherPacket(int packetSize) throws IOException {
    try {
      // Positions here are 0-based, while the request is given currentPositionServer + 1. The
      // result is the packet's byte count.
      int temp = lobdsc.DSGETLOB3(null, statementId, columnNumber, 
       lobId, 0, lobLength, currentPositionServer + 1, packetSize);
      // Lets the connection call saveToBuffer() for this packet.
      con.enlistOccupiedHandler(this);
      currentPosition = currentPositionServer;
      iStreamLen = temp;
      // Setting servers position of next byte to be fetched from server
      // to be the one after the packet.
      currentPositionServer += temp;
    } catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Close the stream
   */
  protected void finalize() throws Throwable {
    close();
  }

 /**
   * Verifies that the stream is open.
   *
   * @exception IOException if the stream is closed
   */
  private void checkOpen() throws IOException {
    try {
      // Close automatically once the connection's transaction number or the communicator's counter
      // has advanced past the snapshot.
      if (con != null && txNumber < con.txNumber ||
         communicator != null && 
         compNumber < communicator.getCompNumber()) {
        closeUnsynchronized();
      }
      if (con == null) {
        throw JDBC.newException(-22076);
      }
    } catch (SQLException e) {
      throw JDBC.toIOException(e);
    }
  }
  
  /**
   * If there are any (buffered) bytes in the stream that can be read, 
   * returns true, else false.
   */
  boolean ready() throws IOException {
     // Returns true if there are any bytes in the stream.
    return ((iStreamLen > 0) || (bufferedDataLen > 0));
  }
  
}  // End of LobStream class
