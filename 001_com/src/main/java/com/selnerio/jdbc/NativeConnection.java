package com.selnerio.jdbc;

import java.io.InterruptedIOException;

/**
  Implements stream interface for native connections using Java Native
  Interface.
*/
public class NativeConnection extends ConnectionStream {

  // Parameters for JNI calls
  private byte[] databaseName; // Unicode or ASCII?
  private byte[] userName;
  private byte[] password;
  private byte[] serverName;

  /**
   * Status block shared with every native call. ncb[0] is the error code (0 means success), ncb[3]
   * is the byte count of the last read or send and, after open, a buffer size. ncb[5] is cleared
   * before each transfer and ncb[6] carries the read-ahead.
   */
  public int ncb[] = new int[7];

  private int readAhead = 0;
  private byte[] skipBuffer = null;

  private boolean localMode;
  private boolean singleMode;

  native private void ccom_open(int[] ncb,
                                byte[] databaseName, byte[] userName,
                                byte[] password, byte[] serverName);

  native private void ccom_open_unicode(int[] ncb,
                                        byte[] databaseName, byte[] userName,
                                        byte[] password, byte[] serverName);

  native private void ccom_send(int[] ncb, byte[] buf, int pos, int len);

  native private void ccom_send2(int[] ncb,
                                 byte[] buf1, int pos1, int len1,
                                 byte[] buf2, int pos2, int len2);

  native private void ccom_read(int[] ncb, byte[] buf,
                                int pos, int len, int flags);

  native private void ccom_close(int[] ncb);

  native private void ccom_cancel(int[] ncb, int errno);

  native private void ccom_get_error(byte[] msg, int[] msglen, byte[] sqlstate,
                                     int[] ncb,
                                     byte[] databaseName, byte[] userName,
                                     byte[] serverName, byte[] password);

  native private void ccom_get_error_unicode(byte[] msg, int[] msglen,
                                             byte[] sqlstate, int[] ncb,
                                             byte[] databaseName, byte[] userName,
                                             byte[] serverName, byte[] password);

  native private void ccom_query(int category, byte[] info, int[] len);

  private static boolean libraryLoaded = false;

  /**
   * Loads the library once per class. If the variant matching the JVM bitness fails, the other
   * variant is tried. If both fail, the first error is rethrown, so its message names the expected
   * library.
   */
  private static void loadNativeLibrary() {
    if (libraryLoaded) {
      return;
    }

    String arch = System.getProperty("sun.arch.data.model");
    // "64" selects mimcomm64. "32", a missing property or any other value selects mimcomm.
    int bits = (arch == null || arch.equals("32") ? 32 :
                (arch.equals("64")                ? 64 : 32));

    Error err = null;
    try {
      if (bits == 32) {
        System.loadLibrary("mimcomm");
      } else {
        System.loadLibrary("mimcomm64");
      }
      libraryLoaded = true;
    } catch (UnsatisfiedLinkError e) {
      err = e;

      // If we get here, loadLibrary has failed; try the other bit
      // version. If the other version fails as well, we will fall
      // back on the original error.
      try {
        if (bits == 32) {
          System.loadLibrary("mimcomm64");
        } else {
          System.loadLibrary("mimcomm");
        }
        libraryLoaded = true;
      } catch (UnsatisfiedLinkError e2) {
        throw err;
      }
    }
  }

  static void printDiagnostics() {
    String library_path = System.getProperty("java.library.path");

    System.out.println("System.getProperty(\"java.library.path\"):");
    System.out.println(library_path);
    System.out.println();

    System.out.println("System.loadLibrary(\"mimcomm\"):");
    try {
      loadNativeLibrary(); // To make sure it is loaded.
    } catch (UnsatisfiedLinkError e) {
      System.out.println(e);
      return;
    }
    System.out.println();

    // The no-argument constructor opens no physical connection, so only ccom_query may be used on
    // this object.
    NativeConnection nc = new NativeConnection(); // Fake connection obj to get info.
    String libver = nc.queryInfo(1);
    System.out.println("mimcomm library Version: " + libver);

    String method = nc.queryInfo(2);
    System.out.println("JNI parameter method:    " + method);
  }


  /**
    Creates a physical connection.

    @param serverName Name of server.
    @param userName User name.
    @param password Password.
    @param databaseName Name of database to connect to.
  */
  static NativeConnection open(String serverName, String userName, String password,
                               String databaseName) throws java.sql.SQLException {
    try {
      // The library must be loaded before the constructor, because the constructor's native calls
      // need it.
      loadNativeLibrary(); // Try to load native library.
    } catch (UnsatisfiedLinkError e) {
      throw DriverUtil.createException(-22092);
    }

    NativeConnection connectionStream = new NativeConnection(serverName, userName,
                                                             password, databaseName);
    return connectionStream;
  }


  /**
    Reads data from connection.

    @return Number of bytes read.
    @exception SQLException Sent from server, or default I/O error.
    @exception InterruptedIOException Timeout or transfer interrupted.
  */
  @Override
  final int read(byte[] buf, int pos, int len)
    throws java.sql.SQLException, InterruptedIOException {

    ncb[5] = 0;
    ncb[6] = readAhead;

    // Flag 1 asks the native side to read ahead and is set only when readAhead is positive.
    ccom_read(ncb, buf, pos, len, (readAhead > 0) ? 1 : 0);

    // A cancelled read becomes InterruptedIOException rather than SQLException, so callers can
    // tell a timeout from a server error.
    if (ncb[0] == -18594) {

      // Message packet read cancelled
      throw new InterruptedIOException();
    } else {

      // Check protocol error
      checkError();
    }

    // This is the number of bytes actually read, which may be less than len.
    return ncb[3];
  }


  /**
    Skips data from connection. Skipped data will be ignored

    @param n Number of bytes to be skipped
    @return Number of bytes skipped
    @exception SQLException Data is not available
  */
  @Override
  final long skip(long n) throws java.sql.SQLException {
    if (skipBuffer == null) {
      skipBuffer = new byte[bufferSize];
    }

    try {

      // At most bufferSize bytes are skipped per call, so callers must loop. For example, n=100000
      // with bufferSize 8192 skips at most 8192. The cap also keeps the int cast in range.
      if (bufferSize < n) {
        n = bufferSize;
      }

      return read(skipBuffer, 0, (int)n);

    } catch (InterruptedIOException e) {

      return e.bytesTransferred;
    }
  }


  /**
    Writes data to connection.

    @exception SQLException Sent from server, or default I/O error.
  */
  @Override
  final void write(byte[] buf, int pos, int len) throws java.sql.SQLException {

    assert(pos >= 0 && len >= 0);

    // One send may accept fewer bytes than offered. ncb[3] reports how many were accepted, and the
    // loop resends the remainder.
    while (len > 0) {

      assert(len >= 0);

      ncb[5] = 0;

      if (!singleMode) {
        ccom_send(ncb, buf, pos, len);
      } else {
        // In single mode the last byte goes as a separate one-byte second buffer. When len is 1,
        // the first buffer is empty.
        ccom_send2(ncb, buf, pos, len - 1, buf, pos + len - 1, 1);
      }

      checkError();

      len -= ncb[3];
      pos += ncb[3];
    }
  }


 /**
    Writes data and packet trailer to connection.

    @exception SQLException Sent from server, or default I/O error.
  */
  @Override
  final void writeWithTrailer(byte[]buf, int  pos, int len, byte[] trailerBuf, int trailerPos, int trailerLen) throws java.sql.SQLException {

    assert(pos >= 0);

    int sentlen = 0;

    // sentlen counts data and trailer as one sequence. For example, len=100 and trailerLen=8 loop
    // until 108 bytes are sent.
    while (len + trailerLen > sentlen) {

      assert(len >= 0 && trailerLen >= 0);

      ncb[5] = 0;

      if (sentlen < len) {
        ccom_send2(ncb, buf, pos + sentlen, len - sentlen, trailerBuf, trailerPos,
                   trailerLen);
      } else {
        // Offset into the trailer once all data is out. For example, sentlen=104 with len=100
        // resends the trailer from byte 4, 4 bytes remaining.
        int trailersent = sentlen - len;

        if (!singleMode) {
          ccom_send(ncb, trailerBuf, trailerPos + trailersent,
                    trailerLen - trailersent);
        } else {
          ccom_send2(ncb, trailerBuf, trailerPos + trailersent,
                     trailerLen - trailersent - 1,
                     trailerBuf, trailerPos + trailersent + (trailerLen - trailersent - 1), 1);
        }
      }

      checkError();

      sentlen += ncb[3];
    }
  }


  /** 
    Writes any unsent data.
   */
  @Override
  final void flush() throws java.sql.SQLException {
  }


  /** 
    Closes connection stream and underlying physical connection.
   */
  @Override
  final void close() {
    ccom_close(ncb);
  }


  /**
    Sets the number of bytes to read ahead.
  */
  @Override
  final void setTimeout(int t) throws java.sql.SQLException {
    readAhead = t;
  }


  /**
   * Returns true if local connection
   */
  @Override
  final boolean isEncrypted() {
    if (localMode) {
      ccom_cancel(ncb, -184);
    }

    return localMode;
  }


  // Constructor for library query (does not create a physical connection)
  private NativeConnection() {
  }


  private NativeConnection(String serverName, String userName,
                           String password, String databaseName)
    throws java.sql.SQLException {
    try{
      this.serverName = DriverUtil.toUtf8Bytes(serverName);
      this.password = DriverUtil.toUtf8Bytes(password);
      this.userName = DriverUtil.toUtf8Bytes(userName);
      this.databaseName = DriverUtil.toUtf8Bytes(databaseName);

      // UTF-8 names go to the Unicode entry point first. If the library lacks it, the same names
      // are re-encoded as ASCII for ccom_open. The fields keep the encoding that was used, and
      // checkError passes them back.
      ccom_open_unicode(ncb,
                        this.databaseName, this.userName,
                        this.password, this.serverName);
    } catch (UnsatisfiedLinkError err_unicode) {
      this.serverName = DriverUtil.toAsciiBytes(serverName);
      this.password =  DriverUtil.toAsciiBytes(password);
      this.userName = DriverUtil.toAsciiBytes(userName);
      this.databaseName = DriverUtil.toAsciiBytes(databaseName);

      ccom_open(ncb, // non-Unicode version for old mimcomm lib.
                this.databaseName, this.userName,
                this.password, this.serverName);
    }

    // This throws on a failed open, so the mode flags and buffer size are set only for a
    // successful connection.
    this.checkError();

    // Server names "local" and "single" select the modes, compared case-insensitively.
    localMode = serverName.equalsIgnoreCase("local");
    singleMode = serverName.equalsIgnoreCase("single");

    // A positive size reported by the library replaces the inherited buffer size. Otherwise the
    // default stays.
    if (ncb[3] > 0) {
      bufferSize = ncb[3];
    }
  }


  // Query library info.
  private String queryInfo(int category) {
    int[] len = new int[1];
    byte[] info = new byte[90];

    ccom_query(category, info, len);

    // len[0] is set by the library. The bytes are decoded with the platform default charset.
    return new String(info, 0, len[0]);
  }


  // Get error message from native side. This is a bit tricky to do,
  // since the method parameter is byte arrays and we need to find a
  // way to convert them to strings. If the library returns the correct
  // information, we simply return the error information as is.
  // If we get an unsatisfied link error from the messaging library, we get
  // error messages in plain ASCII.
  private void checkError() throws java.sql.SQLException {

    // Returns normally only when ncb[0] is 0. Every other path throws.
    if (ncb[0] == 0) {
      return;
    }

    byte[] msg = new byte[3072];
    int[] msglen = new int[1];
    byte[] sqlstate = new byte[5];

    // Use Unicode method NOTE: This message is always in UTF-8 !!
    try {
      ccom_get_error_unicode(msg, msglen, sqlstate, ncb,
                             databaseName, userName,
                             serverName, password);
      throw new java.sql.SQLException(DriverUtil.decodeUtf8(msg, 0, msglen[0]),
                             new String(sqlstate, 0, 5),
                             ncb[0]);

    } catch (UnsatisfiedLinkError err_unicode) {
      // Use ASCII version for old mimcomm library
      msglen[0] = 1024;
      // Old-library fallback. The message is plain ASCII and msglen is preset to 1024 before the
      // call.
      ccom_get_error(msg, msglen, sqlstate, ncb,
                     databaseName, userName,
                     serverName, password);
      throw new java.sql.SQLException(new String(msg, 0, msglen[0]),
                             new String(sqlstate, 0, 5),
                             ncb[0]);

    }
  }
}
