/*
 * Carries a database session over native JNI calls: connect loads the native library and opens the
 * session through the private constructor, after which read, write, writePair and skip move bytes
 * and close ends it. All native calls share the int array ncb as a control block. The code clears
 * ncb[5] before each transfer, reads a nonzero ncb[0] as an error code, and takes ncb[3] as the
 * byte count of the last transfer, or as a buffer size right after opening. Each transfer is
 * followed by checkError, which turns an error code into an exception carrying the native message
 * and SQL state. Where a Unicode variant of a native call is missing, the code falls back to the
 * byte-string variant.
 */
package com.selnerio.jdbc;

public class NativeConnection extends Transport {
  /**
   * Control block passed to every native call on this connection; the native side reports status
   * back through it, and the Java code reads slots 0 and 3 after each call.
   */
  public int[] ncb = new int[7];
  /**
   * The credentials are kept as encoded bytes after opening because checkError passes them again
   * to the native error lookup.
   */
  private byte[] password;
  private byte[] userName;
  private byte[] databaseName;
  private byte[] serverName;
  private int timeoutSeconds = 0;
  /**
   * Scratch buffer for skip, allocated on first use with the inherited bufferSize and reused
   * afterwards.
   */
  private byte[] buffer = null;

  /**
   * True when the server name given to the constructor is "single" in any letter case; it changes
   * how writes are split and what isEncrypted reports.
   */
  private boolean singleMode;

  private native void ccom_open(int[] ncb, byte[] password, byte[] user,
                                byte[] dbname, byte[] server);

  private native void ccom_open_unicode(int[] ncb, byte[] password, byte[] user,
                                        byte[] dbname, byte[] server);

  private native void ccom_send(int[] ncb, byte[] data, int offset, int length);

  private native void ccom_send2(int[] ncb, byte[] data1, int offset1, int length1,
                                 byte[] data2, int offset2, int length2);

  private native void ccom_read(int[] ncb, byte[] buffer, int offset, int length,
                                int doTimeout);

  private native void ccom_close(int[] ncb);

  private native void ccom_cancel(int[] ncb, int signal);

  private native void ccom_get_error(byte[] err, int[] len, byte[] sqlstate,
                                     int[] ncb, byte[] password, byte[] user,
                                     byte[] dbname, byte[] server);

  private native void ccom_get_error_unicode(byte[] err, int[] len, byte[] sqlstate,
                                             int[] ncb, byte[] password, byte[] user,
                                             byte[] dbname, byte[] server);

  private native void ccom_query(int item, byte[] info, int[] len);

  /**
   * Set once a library has loaded, so later calls to loadLibrary return at once.
   */
  private static boolean libraryLoaded = false;
  /*
   * This method loads the right architecture mimcomm library, depending on the
   * running architecture. It is first tried to load the architecture derived
   * from sun.arch.data.model, or its default value of 32. If loading of that
   * architectures mimcomm library fails, an attempt to load the opposite
   * architecture will be made. If this attempt fails, the exception thrown
   * during the initial attempt to load a library will be rethrown.
   */
   private static void loadLibrary() {
    if (libraryLoaded) {
       return;
    }

    String sunArchProperty = System.getProperty("sun.arch.data.model");
    int arch = 0;
    // Any property value other than "64", including an absent one, selects the 32-bit library
    // first.
    if (sunArchProperty == null || sunArchProperty.equals("32")) {
      arch = 32;
    } else if (sunArchProperty.equals("64")) {
      arch = 64;
    } else {
      arch = 32;
    }

    try {
      if (arch == 32) {
        System.loadLibrary("mimcomm");
      } else {
        System.loadLibrary("mimcomm64");
      }
      libraryLoaded = true;
    } catch (UnsatisfiedLinkError ule) {
        try {
          if (arch == 32) {
            System.loadLibrary("mimcomm64");
          } else {
            System.loadLibrary("mimcomm");
          }
          libraryLoaded = true;
        } catch (UnsatisfiedLinkError ule1) {
          // throw the original exception
          throw ule;
        }
    }
  }

   static void printDiagnostics() {
    String path = System.getProperty("java.library.path");
    System.out.println("System.getProperty(\"java.library.path\"):");
    System.out.println(path);
    System.out.println();
    System.out.println("System.loadLibrary(\"mimcomm\"):");
    try {
       loadLibrary();
    } catch (Exception e) {
       System.out.println(e);
    }
    System.out.println();
    // The private no-argument constructor opens no session; queryInfo works without one because
    // ccom_query is not given the control block.
    NativeConnection nc = new NativeConnection();
    System.out.println("mimcomm library Version: " + nc.queryInfo(1));
    System.out.println("JNI parameter method:    " + nc.queryInfo(2));
  }

  static NativeConnection connect(String host,
                                  String user, String dbName,
                                  String password) throws java.sql.SQLException {
    try {
       loadLibrary();
    } catch (Exception e) {
       // Both an Exception and an UnsatisfiedLinkError from loading become the same SQL error, so
       // callers see one failure code.
       throw SqlErrors.newError(-22092);
    } catch (UnsatisfiedLinkError e) {
       throw SqlErrors.newError(-22092);
    }
    return new NativeConnection(host, user, dbName, password);
  }

  final int read(byte[] b, int offset, int length) throws java.sql.SQLException {
    // A timeout of 0 passes doTimeout 0, so no timeout is requested; a positive value is also
    // placed in ncb[6]. The code -18594 in ncb[0] becomes a timeout exception before the general
    // error check, and ncb[3] may report fewer bytes than length.
    ncb[5] = 0;
    ncb[6] = timeoutSeconds;
    ccom_read(ncb, b, offset, length, timeoutSeconds > 0 ? 1 : 0);
    if (ncb[0] == -18594)
      throw SqlErrors.newTimeoutException();
    checkError();
    return ncb[3];
  }

  final long skip(long l) throws java.sql.SQLException {
    if (buffer == null)
      buffer = new byte[bufferSize];
    // Reads at most one buffer's worth and returns the count actually read; for example with
    // bufferSize 8192, skip(10000) reads at most 8192 bytes.
    return read(buffer, 0, bufferSize < l ? bufferSize : (int) l);
  }

  final void write(byte[] b, int offset, int length) throws java.sql.SQLException {
    assert offset >= 0 && length >= 0;

    // Each native send may accept fewer bytes than offered; ncb[3] reports how many, and the loop
    // advances by that until length reaches 0.
    while (length > 0) {
      assert length >= 0;
      ncb[5] = 0;

      // In single mode the last byte goes as a separate second segment: for length 10 at offset 0,
      // bytes 0 to 8 go first and byte 9 second.
      if (!singleMode)
        ccom_send(ncb, b, offset, length);
      else
        ccom_send2(ncb, b, offset, length - 1, b, offset + length - 1, 1);
      checkError();

      length -= ncb[3];
      offset += ncb[3];
    }

  }

  final void writePair(byte[] b1, int offset1, int length1, byte[] b2, int offset2,
      int length2) throws java.sql.SQLException {
    assert offset1 >= 0;

    // done counts bytes sent across both buffers combined, reading b1 from index done. While part
    // of b1 is unsent, its rest is offered together with all of b2; once b1 is done, only the
    // unsent tail of b2 goes. With length1 4 and length2 6, if the first send reports 7, done
    // becomes 7 and the next send starts at b2 index 3 with 3 bytes.
    for (int done = 0; length1 + length2 > done; done += ncb[3]) {
      assert length1 >= 0 && length2 >= 0;
      ncb[5] = 0;

      if (done < length1) {
        ccom_send2(ncb, b1, done, length1 - done, b2, 0, length2);
      } else if (!singleMode) {
        ccom_send(ncb, b2, done - length1, length2 - (done - length1));
      } else {
        // n is the unsent length of b2 less its last byte, which single mode sends as its own
        // one-byte segment, as write does.
        int n = length2 - (done - length1) - 1;
        ccom_send2(ncb, b2, done - length1, n, b2, done - length1 + n, 1);
      }
      checkError();
    }
  }

  final void flush() throws java.sql.SQLException {
    // We don't buffer data here, so ignore flush...
  }

  final void close() {
    ccom_close(ncb);
  }

  final void setTimeout(int ms) throws java.sql.SQLException {
    // For example 1500 ms becomes 2 seconds, 1 ms becomes 1, and 0 stays 0, which turns the read
    // timeout off.
    timeoutSeconds = (ms + 999) / 1000; // ms rounded up to seconds
  }

  final boolean isEncrypted() {
    // Outside single mode this issues a native cancel call with signal -184 before reporting true;
    // in single mode it makes no native call and reports false.
    if (!singleMode)
      ccom_cancel(ncb, -184);
    return !singleMode;
  }

  private NativeConnection() {
  }

  private NativeConnection(String serverName, String userName, String databaseName,
      String password) throws java.sql.SQLException {
    try {
      // The Unicode open is tried first; if that native method is absent, the fields are
      // re-encoded with toBytes and the byte-string open is used instead.
      this.serverName = SqlErrors.toUnicodeBytes(serverName);
      this.databaseName = SqlErrors.toUnicodeBytes(databaseName);
      this.userName = SqlErrors.toUnicodeBytes(userName);
      this.password = SqlErrors.toUnicodeBytes(password);
      ccom_open_unicode(ncb, this.password, this.userName, this.databaseName,
          this.serverName);
    } catch (UnsatisfiedLinkError error) {
      this.serverName = SqlErrors.toBytes(serverName);
      this.databaseName = SqlErrors.toBytes(databaseName);
      this.userName = SqlErrors.toBytes(userName);
      this.password = SqlErrors.toBytes(password);
      ccom_open(ncb, this.password, this.userName, this.databaseName, this.serverName);
    }
    // Open failures surface here as an exception; on success a positive ncb[3] replaces the
    // inherited bufferSize.
    checkError();
    singleMode = serverName.equalsIgnoreCase("single");
    if (ncb[3] > 0) {
      bufferSize = ncb[3];
    }
  }

  private String queryInfo(int item) {
    int[] l = new int[1];
    // The native side fills up to 90 bytes and reports the used length in l[0]; the string is
    // decoded with the platform default charset.
    byte[] b = new byte[90];
    ccom_query(item, b, l);
    return new String(b, 0, l[0]);
  }

  private void checkError() throws java.sql.SQLException {
    if (ncb[0] != 0) {
      // The Unicode lookup gets a buffer three times 1024 bytes and reports the message length in
      // len[0]; the SQL state is read as exactly five bytes, and the SQLException thrown inside
      // the try is not caught by the link-error handler.
      byte[] err = new byte[1024 * 3];
      int[] len = new int[1];
      byte[] sqlstate = new byte[5];
      try {
        ccom_get_error_unicode(err, len, sqlstate, ncb, password, userName, serverName,
                   databaseName);
        throw new SQLException(SqlErrors.fromUnicodeBytes(err, 0, len[0]), new String(sqlstate, 0,
            5), ncb[0]);
      } catch (UnsatisfiedLinkError ule) {
        // For the byte-string fallback, len[0] is set to 1024, a third of err, before the call,
        // and holds the message length afterwards.
        len[0] = err.length / 3;
        ccom_get_error(err, len, sqlstate, ncb, password, userName, serverName,
                   databaseName);
        throw new SQLException(new String(err, 0, len[0]),
                       new String(sqlstate, 0, 5), ncb[0]);
      }
    }
  }
}
