package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.sql.BatchUpdateException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public final class Connection implements Cloneable, java.sql.Connection
{
   /** Whether the communication channel is connected. */
   boolean connected = false;
   /** Connection status. */
   boolean open = true;
   /** Listener notified when the connection is closed. */
   private a closeListener = null;
   /** The connection URL. */
   private String url = null;
   /** The server. */
   private String server = "";
   /** User identifier. */
   private String user = "";
   /** The password. */
   private String password = "";
   /** The database name. */
   private String database = "";
   /** The identity key/value list. */
   private String identity = "";
   /** The application. */
   private String appName = null;
   /** Send/receive using buffer? */
   private boolean bufferFlag = true;
   /** The communication channel. */
   private g link;
   /** Needed session settings have been modified. */
   private boolean settingsChanged = false;
   /** Autocommit mode last sent to the server. */
   int sentAutoCommit = -1;
   /** Read only mode last sent to the server. */
   private int sentReadOnly = -1;
   /** Isolation mode last sent to the server. */
   private int sentIsolation = -1;
   /** Autocommit mode, illegal initial value as default. */
   private int autoCommitMode = -1;
   /** Read only mode. */
   private int readOnlyMode;
   /** Isolation mode. */
   private int isolationCode;
   /** Holdability mode. */
   private int holdability = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
   /** The SQLWarnings associated with this connection. */
   private SQLWarning warnings = null;
   /** The DatabaseMetaData instance. */
   private Object metaData = null;
   /** The protocol version number. */
   private int protocolVersion;
   /** Version bits. */
   private int versionBits;
   /** Current session number. */
   private int sessionId;
   /** Main MimBuf. */
   MimBuf mainBuf;
   /** Debugger MimBuf. */
   public MimBuf dbgBuf = null;
   /** Error MimBuf. */
   private MimBuf errorBuf;
   /** 'session' MimBuf. */
   MimBuf settingsBuf = null;
   /** Cancel MimBuf. */
   private MimBuf cancelBuf = null;
   /** Statistics instance. */
   private Statistics statistics;
   /** Transaction counter for metadata caching. */
   long txCounter;
   /** Metadata cache. */
   Hashtable cache;

   /** Connection is idle. */
   private final static int IDLE = 1;
   /** A request is being sent to the server. */
   private final static int WAITING_FOR_SERVER = 2;
   /** A request has been sent, waiting for the reply. */
   private final static int REQUEST_SENT = 3;
   /** Getting reply to a connection op. */
   private final static int FETCHING_FROM_SERVER = 4;
   /** Cancel requested while the request was being sent. */
   private final static int CANCELLING = 5;
   /** Cancel request has been sent to the server. */
   private final static int CANCELED = 6;
   /** Initial Connection state. */
   private int state = IDLE;
   /** Lock object for "IDLE/WAITING transition and for sync cancel. */
   private Integer lock = new Integer(IDLE);
   /** This connection's current open operation. */
   private x currentOp = null;

   /** Does current server support server date? */
   private boolean serverDateFlag = false;
   /** Server's current running date, send from server if it supports server date. */
   private String serverDate = "";

   /** MimBuffer pool. */
   protected q byteBuffers;
   /** LOB fuser. */
   private aa pendingSave = null;
   /** Default buffer size. */
   int defaultBufSize = 64500;

   /** Helper instance initialized at first use. */
   private Object helperObj = null;

   /** Type map. */
   private Map typeMap;

   h hRef = null;
   int counter = 0;

   o ioA = new o(this);
   o ioB = new o(this);

   /**
    * Whether this instance represents the same database as another instance.
    */
   public final boolean isSameRM(Connection con)
   {
      // A null field in this instance throws, because equals is called on it. Null fields of con
      // just give false.
      return (   server.equals(con.server) 
              && database.equals(con.database) 
              && user.equals(con.user)
              && password.equals(con.password));
   }

   final int sessionId() { return sessionId; }

   /** Retrieve connection statistics. */
   public final Statistics getStatistics() { return statistics; }

   /**
    * Get specified performance statistics. The returned performance data
    * will be in the order of specification and the last item in the array
    * will be the server version.
    *
    * @param pID Performance codes.
    *
    * @return Performance items in the order of pID and the last item is the
    * server version string.
    */
   public final Object[] getPerf(int[] pID)
   {
      // Request: count in word 3, one code per word after it. Reply, from word 4: for each key a
      // count n, then n values. n <= 0 gives null, 1 gives an Integer, more gives an int[].
      // Example: counts 1 and 3 give an Integer, then an int[3].
      MimBuf s = mainBuf;
      int[] params = pID;

      IntMap map = mainBuf.intMap(3);
      int nkeys = params.length;
      map.setInt( 1, 0);
      map.setInt( 2, s.a_3.sessionId);
      IntMap i = s.intMap(5);

      int offset = 3;
      i.b(nkeys + offset, nkeys + offset);
      for (int j = 0; j < nkeys; j++)
      {
         i.setInt(j + offset + 1, params[j]);
      }

      int sendLen = i.c();

      s.a_3.send(s, null, sendLen, 71);
      s.a_3.checkError(map.getInt(1), null, null);

      Object[] ret = new Object[nkeys + 1];

      int keyPtr = 4;
      for (int j = 0; j < nkeys; j++)
      {
         int n = i.getInt(keyPtr++);
         if (n <= 0)
         {
            ret[j] = null;
         }
         else if (n == 1)
         {
            ret[j] = new Integer(i.getInt(keyPtr++));
         }
         else
         {
            int[] val = new int[n];
            for (int m = 0; m < n; m++)
            {
               val[m] = i.getInt(keyPtr++);
            }
            ret[j] = val;
         }
      }

      // The server version string is read at the position given in word 2, and placed after the
      // key results.
      i.a_6( i.getInt( 2));
      ret[nkeys] = i.readStr(16);
       
      return ret;
   }

   final void setCloseListener(boolean weak, a closeListener)
   {
      this.closeListener = closeListener;
   }

   /**
    * Initialize this Connection when it has been created or reincarnated.
    */
   private void initSession() throws SQLException 
   {
      // open must be true first, because the setters below call checkOpen().
      this.open = true;
      setTransactionIsolation(TRANSACTION_REPEATABLE_READ);
      // autoCommitMode is still -1 here on a fresh session. setAutoCommit therefore skips its
      // inner commit and only does the final one.
      setAutoCommit(true);
      setReadOnly(false);
      clearWarnings();
      statistics.reincarnate();
      cache = new Hashtable();
   }

   /** 
    * "Finalizer". Creates a copy of this Connection instance with a new session.
    */
   final synchronized Connection reincarnate() throws SQLException
   {
      Connection instance = null;
      try
      {
         // Object.clone copies the fields, so the clone shares the link and every MimBuf with this
         // object.
         instance = (Connection)this.clone();
         instance.metaData = null;
         instance.helperObj = null;
      }
      catch(CloneNotSupportedException ex) { throw z.a(-22046, "reincarnate(), clone()"); }
      // The shared buffers are pointed at the clone before logout. logout and openSession send
      // through a_3, so they must reach the clone and not this object.
      if (mainBuf != null)
         mainBuf.a_3 = instance;
      if (dbgBuf != null)
         dbgBuf.a_3 = instance;
      if (errorBuf != null)
         errorBuf.a_3 = instance;
      if (settingsBuf != null)
         settingsBuf.a_3 = instance;
      if (cancelBuf != null)
         cancelBuf.a_3 = instance;

      // This sets open to false on the old object, so a later close() or finalize() on it returns
      // early. Without that, it would shut down the link the clone still uses. The clone keeps its
      // own copy of the link field.
      clearState();
      // The old session is ended and a new one opened on the same link. appName is passed as the
      // client information, and no version is negotiated.
      instance.logout();
      instance.openSession(appName, null, null, 0, "");
      instance.initSession();

      return instance;
   }

   /**
    * Open a session on current connection.  
    *
    * @param ipver client information sent when opening the session
    * @param major the major number of version to be negotiated
    * @param minor the minor number of version to be negotiated
    * @param sessionFlags session option flags
    * @param jdbcVersion version string of JDBC driver, starting with a yyyymmdd date
    * @exception SQLException if session could not be established
    */
   private void openSession(String ipver, 
                            String major, 
                            String minor, 
                            int sessionFlags,
                            String jdbcVersion) 
   throws SQLException
   {
      int iMajor = -1;
      int iMinor = 0;
      int timeStamp = 0;
      if (major != null)
      {
         if (minor == null) 
            throw z.a_3( -22011);
         
         iMajor = Integer.parseInt(major);
         iMinor = Integer.parseInt(minor);
         Date d = new Date();
         long javadiffUTC = d.getTime(); // get milliseconds since 1/1/1970
         // Minutes since the epoch, less a fixed offset, divided by 10. This is computed only when
         // a version is negotiated; otherwise the time stamp stays 0.
         timeStamp = ((int)(javadiffUTC/60000) - 15171560)/10; // time stamp derived from the current minute
      }
      
      IntMap map = mainBuf.a(iMajor, iMinor, timeStamp, 1, sessionFlags, identity, ipver,
                      (jdbcVersion != null) ? jdbcVersion :"");
      // The session id is taken from the reply before the error check.
      sessionId = map.getInt(2);
      checkError(map.getInt(1), null, null); //check error code

      // At least 8 characters are needed. The first eight are read as yyyymmdd and turned into
      // yyyy-mm-dd, the form java.sql.Date.valueOf accepts. Anything shorter leaves serverDate
      // empty.
      if (jdbcVersion != null && jdbcVersion.length() > 7)
         serverDate = new StringBuffer().append(jdbcVersion.substring(0, 4)).append("-").append(jdbcVersion.substring(4, 6)).append("-").append(jdbcVersion.substring(6, 8)).toString();
      else 
         serverDate = "";
   }
   
   /**
    * Opens a new database connection and remembers the application
    * information for reincarnation.
    *
    * @param server the server
    * @param user the user name
    * @param password the password
    * @param catalog the database catalog
    * @param version the identity string
    * @param ipver client information sent when opening the session
    * @param jdbcVersion String describing JDBC version and time of last compilation
    *
    * @exception SQLException if databse connection can not be established
    */
   Connection(String server,
              String user,
              String password,
              String catalog,
              String version,
              String ipver,
              String jdbcVersion)
   throws SQLException
   {
      this(null, server, user, password, catalog, version, ipver, null, null, jdbcVersion);
      this.appName = ipver;
   }
   
   /**
    * Opens a new database connection.
    *
    * @param url the connection URL
    * @param server the server
    * @param user the user name
    * @param password the password
    * @param catalog the database catalog
    * @param version the identity string
    * @param ipver client information sent when opening the session
    * @param major the major number of the version to be negotiated.
    * @param minor the minor number of the version to be negotiated.
    * @param jdbcVersion String describing JDBC version and time of last compilation
    * @exception SQLException if database connection can not be established
    */
   Connection(String url,
              String server,
              String user,
              String password,
              String catalog,
              String version,
              String ipver,
              String major,
              String minor,
              String jdbcVersion)
   throws SQLException
   {

      int sessionFlags = 0;
      String sendJdbcVersion = "";

      // An empty catalog is rejected before any connection attempt.
      if (catalog.equals(""))
         throw z.a( -22091, url);

      this.url = url;
      this.server = server;
      this.user = user;
      this.password = password;
      this.database = catalog;
      this.identity = version;

      mainBuf = new MimBuf(this, defaultBufSize, true);
      statistics = new Statistics();

      this.byteBuffers = new ad();
      if (jdbcVersion == null) jdbcVersion = ""; 
      // A 16-character version is sent as is. A 14-character one is padded with "00" to 16. Both
      // select their own session flags and enable the server date. Any other length sends an empty
      // version.
      if (jdbcVersion.length() == 16)
      {
         sessionFlags = 797590120;
         sendJdbcVersion = jdbcVersion;
         serverDateFlag = true;
      }
      else if (jdbcVersion.length() == 14)
      {
         sessionFlags = 797590129;
         sendJdbcVersion = new StringBuffer().append(jdbcVersion).append("00").toString();
         serverDateFlag = true;
      }
      else
      {
         serverDateFlag = false;
      }
      
      try
      {
         try
         {
            int nTries = 10;
            boolean iChecked = true;
            // nTries is only decreased by a redirect, so up to 10 redirects are followed. The one
            // fallback to the older request layout does not count. If the tries run out, -22010 is
            // thrown after the loop.
            while(nTries > 0)
            {
               this.link = g.a( 
                     server, this.user, this.password, this.database, 0);
               // The flag must be set before the handshake send, because sendStream checks
               // isClosed(), and that needs both open and connected.
               connected = true;
            
               IntMap mc;
               try
               {
                  MimBuf tmpbuf = mainBuf;
                  int fVer      = iChecked ? 1 : 0;
                  int fSSO      = 1;

                  IntMap m = tmpbuf.intMap(1);
                  m.a_2 = true;
                  m.setInt(4, 25);
                  m.setInt(5, fVer != 0 ? 65 : 55);
                  // optional patch letter of the client version
                  int patchLetter = 0;
                  int c;
                  // With the blank patch letter used here, c is negative and patchLetter stays 0.
                  if ("3.25 ".length() > 0 && (c = Character.toUpperCase(" ".charAt(0)) - 'A') >= 0 && c < 15)
                     patchLetter = c + 1;
                  // Math.min(25, 127) is 25; shifted left by 4 it adds 400 (0x190) to the base
                  // value, and patchLetter is added to the low bits.
                  m.setInt(6, 0x40001800 + (Math.min(25, 127) << 4) + patchLetter);

                  m.setInt(9, fSSO);
                  if (fVer != 0)
                  {
                     m.setInt(11, 0);
                     m.a_6(12);
                     m.setInt(10, m.b(this.database.toUpperCase()));
                  }
                  else
                  {
                     m.a_6(11);
                     m.setInt(10, m.a_5(this.database.toUpperCase()));
                  }

                  int nlen = m.a_7();

                  tmpbuf.a_3.send(tmpbuf, null, nlen, -32);
                  
                  mc = m;
               }
               catch (Exception ex)
               {
                  throw z.a( -22019, 
                        this.database, this.user, this.password, 
                        ex.toString());
               }
            
               int packId = mc.getInt(2);
               int cReq = mc.getInt(3);
               if (mc.getInt(2) != -32)
               {
                  throw z.a_3(-22007);
               }
               int max = mc.getInt(5);
               int min = mc.getInt(4);
               // The client accepts protocol 25..65. An error is raised only when the server range
               // does not overlap. If min < 25, the server range lies wholly below (max < 25),
               // giving -22008. Otherwise it lies above (min > 65), giving -22079.
               if (!((25 <= max) && (65 >= min)))
               {
                  String versions = new StringBuffer().append("(25..65) vs (").append(min).append("..").append(max).append(")").toString();
                  String[] strings = 
                  { "version 3.25", this.database, this.user, this.password, versions };
                  if (25 > min)
                  {
                     throw z.a( -22008, strings);
                  }
                  else
                     throw z.a( -22079, strings);
               }

               // The highest protocol both sides support is used. Example: server 30..70 gives 65.
               this.protocolVersion = Math.min(65, max);

               int errcode = mc.getInt(3);
               // These codes trigger a single retry with the older request layout (fVer 0).
               // iChecked then stays false, so this branch cannot repeat.
               if (iChecked && (errcode == -18500 || 
                   errcode == -18501 || 
                   errcode == -21191 || 
                   errcode == -18901)) 
               {
                  iChecked = false;
                  disconnect(false);
               }
               else if (errcode == -18513)
               {
                  // redirected: take over the connection data given by the server
                  mc.a_6(11);
                  String tmp = mc.readNulltermStr();
                  if (tmp.length() > 0) this.database = tmp;
                  tmp = mc.readNulltermStr();
                  if (tmp.length() > 0) this.user = tmp;
                  tmp = mc.readNulltermStr();
                  if (tmp.length() > 0) this.password = tmp;
                  tmp = mc.readNulltermStr();
                  if (tmp.length() > 0 && !tmp.toLowerCase().equals("tcp"))
                     throw z.a( -22009, tmp);
                  disconnect(false);
                  nTries--;
               }
               else if (errcode < 0)
               {
                  if (errcode == -18901)
                  {
                     throw z.a( errcode, this.database, this.user);
                  }
                  else
                     throw z.a( errcode, this.database);
               }
               else
               {
                  this.bufferFlag = mc.getInt(7) > 0;
                  mainBuf.a_2 = bufferFlag;
                  this.versionBits = mc.getInt(6);
                  break;
               }
            }
            if (nTries == 0)
            {
               throw z.a_3( -22010);
            }
            errorBuf = newMimBuf( 66000);
            
            openSession(ipver, major, minor, sessionFlags, sendJdbcVersion);
            settingsBuf = newMimBuf( 256);
         }
         finally
         {
            // open is set to false on every path, so a failed constructor leaves the object
            // reporting closed. On success, initSession turns it back to true.
            open = false;
         }
         initSession();
      }
      catch(SQLException ex) {
         disconnect(true);
         throw ex;
      }
   }
   
   private void logout()
   {
      MimBuf mb = mainBuf;
      IntMap m = mb.intMap(3);
      m.setInt(1, 0);
      m.setInt(2, mb.a_3.sessionId);
      mb.a_3.send(mb, null, 16, 88);
      mb.a_3.checkError(m.getInt(1), null, null);
   }
   
   final synchronized l helper()
   {
      // The helper is created on first use. The method is synchronized so only one instance is
      // made.
      if (helperObj == null) 
         helperObj = new l(this);
      return ((l)helperObj);
   }
   
   /** Called by reincarnate and shutdown in order to clear the members. */
   private void clearState()
   {
      this.open = false;
      this.closeListener = null;
      this.link = null;
      this.metaData = null;
      this.counter = 0;
      this.warnings = null;
      this.cache = null;
      this.currentOp = null;
   }
   
   final synchronized void shutdown()
   {
      try
      {
         logout();
      }
      finally
      {
         disconnect(true);
         DriverManager.println(statistics.toString());
         clearState();
      }
   }
      
   /**
    * Clears SQLWarnings.
    */
   public final synchronized void clearWarnings()
   {
      warnings = null;
   }
   
   /** 
    * Closes the Connection. If a connection pool has set a close listener,
    * {@link a#connectionClosed} of the close listener is called.
    * Otherwise this operation performs forceful shutdown of the Connection.
    */
   public final synchronized void close()
   {
      // A second close is a no-op. When a close listener is set, the listener is told and the
      // connection is not shut down.
      if (this.open == false)
         return;
      if (closeListener == null)
         shutdown();
      else
         closeListener.connectionClosed();
   }
   
   /**
    * Makes all changes made since the previous
    * commit/rollback permanent and releases any database locks
    * currently held by this Connection object.
    * @exception SQLException thrown if database access error has occurred
    */
   public final synchronized void commit() throws SQLException
   {
      checkOpen();
      mainBuf.f(0); //0 => commit
      // Each commit advances the transaction counter used by the metadata cache.
      txCounter++;
   }
   
   /**
    * Creates an Statement object for sending
    * SQL statements to the database.
    */
   public final java.sql.Statement createStatement() throws SQLException
   {
      checkOpen();
      return new Statement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY, 
            java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
   }
   
   /**
    * Gets the current autocommit state.
    */
   public final synchronized boolean getAutoCommit()
   {
      checkOpen();
      return (autoCommitMode == 89) ? true : false;
   }
   
   /**
    * Gets the current catalog name of the database (unimplemented).
    */
   public final String getCatalog()
   {
      checkOpen();
      return null;
   }
   
   /**
    * Gets a DatabaseMetaData object.
    */
   public final synchronized java.sql.DatabaseMetaData getMetaData()
   {
      checkOpen();
      if (metaData == null)
         metaData = new DatabaseMetaData(this);
      return (java.sql.DatabaseMetaData)metaData;
   }
   
   /**
    * Gets the current transaction isolation level.
    */
   public final synchronized int getTransactionIsolation() throws SQLException
   {
      checkOpen();
      return z.a(isolationCode);
   }
   
   /**
    * Gets the first of the chain of linked SQLWarnings for this Connection.
    */
   public final synchronized SQLWarning getWarnings()
   {
      return warnings;
   }
   
   /**
    * Whether the Connection is closed.
    */
   public final synchronized boolean isClosed()
   {
      // The connection counts as open only while both the session flag and the channel flag are
      // true.
      return ((open && connected) ? false : true);
   }
   
   /**
    * Whether the current sessions is marked as read-only.
    */
   public final synchronized boolean isReadOnly()
   {
      checkOpen();
      return (readOnlyMode == 31) ? true : false;
   }
   
   /**
    * Gets SQL string in native format.
   */
   public final synchronized String nativeSQL(String sqlString) throws SQLException
   {
      checkOpen();

      boolean retry;
      String returnStr = "";
      MimBuf tp;
      IntMap m;

      // First retry only for ncs string size 2 times storage size
      int succ_start = 2;
      int maxNCSstringMultiplier  = 3;
      int strtLen = sqlString.length();

      // The first buffer size is 6 bytes per character. Example: 100 characters need 600 bytes. A
      // temporary buffer is used when the main buffer is smaller.
      int storeNeeded = ((succ_start*strtLen)*maxNCSstringMultiplier);
      
      do
      {
         if (mainBuf.a.length < storeNeeded)
         {
            tp = newMimBuf(storeNeeded);        //allocate
         }
         else
         {
            tp = mainBuf;
         }

         IntMap nMap = tp.intMap(5);
         
         if (protocolVersion < 65)
         {
            // Word count at 1 byte per character, rounded up, plus 4 header words. An empty string
            // still gives one word, because -1/4 is 0 in Java.
            int xLen = ((strtLen - 1) / 4) + 1;
            xLen += 4;                   // header (length of long request buffer)
            nMap.b(xLen, 4);
            nMap.setInt(4, strtLen);        // str length in chars
            nMap.a_6( 5);                // str bytes stored after the requestbuffer
            nMap.a_5(sqlString);
         }
         else
         {
            // The same at 3 bytes per character. Example: 10 characters give (29/4)+1 = 8 words,
            // plus 4, for 12.
            int xLen = ((strtLen*3 - 1) / 4) + 1;
            xLen += 4;                   // header (length of long request buffer)
            nMap.b(xLen, 4);
            nMap.setInt(4,strtLen);         // str length in chars
            nMap.a_6( 5);                // str bytes stored after the requestbuffer
            nMap.b(sqlString);
         }
         
         // retry is true on success; the loop repeats only while it is false.
         retry = true;
         try
         {
            if (false) throw new SQLException(null,null,0); // Hack, so that it is possible to catch

            if (protocolVersion < 65)
               m = tp.a(27);
            else
               m = tp.a(30);

            m.a_6( 5);
            returnStr = m.readStrLatin1orNcharChars(m.getInt(4));
         }
         catch(SQLException ex)
         {
            if (ex.getErrorCode()== -12301 )
            {
               // On -12301 the size is multiplied by 4 and the request is sent again. There is no
               // upper limit on the attempts.
               storeNeeded <<= 2;
               retry = false;
            }
            else
               throw ex;
         }

      } while(retry == false);

      return returnStr;
   
   }
   
   /**
    * Creates a CallableStatement object for calling database stored procedures.
    * @throws SQLException if connection is closed
    */
   public final synchronized java.sql.CallableStatement prepareCall(String query)
   throws SQLException
   {
      checkOpen();
      return new CallableStatement(this, query, java.sql.ResultSet.TYPE_FORWARD_ONLY, 
                                   java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
   }
   
   /**
    * Creates a PreparedStatement object for sending SQL statements to the database.
    */
   public final synchronized java.sql.PreparedStatement prepareStatement(String query) 
   throws SQLException
   {
      checkOpen();
      return new PreparedStatement(this, query, java.sql.ResultSet.TYPE_FORWARD_ONLY, 
                                   java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
   }
   
   /**
    * Undoes all changes made in the current transaction
    * and releases any database locks currently held
    * by this Connection object.
    * @exception SQLException if a database access error occurs
    */
   public final synchronized void rollback() throws SQLException
   {
      checkOpen();
      mainBuf.f(1); //1 => rollback
      // The counter is only advanced by a rollback when autocommit is off.
      if (autoCommitMode == 88)
         txCounter++;
   }
   
   /**
    * Sets this connection's auto-commit mode to the given state.
    */
   public final synchronized void setAutoCommit(boolean autoCommit) throws SQLException
   {
      checkOpen();
      if (autoCommit)
      {
         int old = autoCommitMode;
         // 89 is on and 88 is off. Turning autocommit on from an earlier mode commits the open
         // transaction. The first call from initSession, with -1, skips that.
         if (autoCommitMode != 89)
         {
            autoCommitMode = 89;
            settingsChanged = true;
         
            if (old != -1)
               commit();
         }
         // txCounter is reset on every mode change: to the maximum when on, to the minimum when
         // off.
         txCounter = Long.MAX_VALUE;
      }
      else
      {
         if (autoCommitMode != 88)
         {
            autoCommitMode = 88;
            settingsChanged = true;
         }
         else
            return;
         txCounter = Long.MIN_VALUE;
      }
      // Every call that reaches this point ends with a commit.
      commit();
      if (autoCommit)
         txCounter = Long.MAX_VALUE;
   }
   
   /**
    * Sets the given catalog name in order to select
    * a subspace of this Connection object's database in which to work (unimplemented).
    */
   public final synchronized void setCatalog(String catalog)
   {
      checkOpen();
   }
   
   /**
    * Puts this connection in read-only mode as a hint to enable database optimizations.
    */
   public final synchronized void setReadOnly(boolean readOnly)
   {
      checkOpen();
      readOnlyMode = (readOnly) ? 31 : 0;
      settingsChanged = true;
   }
   
   /**
    * Attempts to change the transaction isolation level to the one given.
    */
   public final synchronized void setTransactionIsolation(int level) throws SQLException
   {
      checkOpen();
      isolationCode = z.b(level);
      settingsChanged = true;
   }
   
   /**
    * Adds a SQLWarning to the Connection of a Statement.
    */
   final void addWarning(SQLWarning sw)
   {
      if (warnings == null)
         warnings = sw;
      else
         warnings.setNextWarning(sw);
   }
   
   /**
    * Returns a new MimBuf instance.
    */
   public final MimBuf newMimBuf( int size)
   {
      return new MimBuf(this, size, bufferFlag);
   }
   
   /**
    * Returns a new MimBuf instance.
    * @param size Exact size of MimBuf required.
    */
   final MimBuf newMimBuf(int size, boolean ignore)
   {
      return new MimBuf(this, size, bufferFlag, true);
   }
   
   /**
    * Sends data from a MimBuf.
    * @param offs Number of bytes to send from the buffer.
    */
   final void send(MimBuf s, x op, int offs, int id)
   {
      sendStream(s, op, offs, null, 0, id);
   }
   
   /**
    * Sends an input stream, used when the user has provided a stream for a large string.
    */
	final void sendStream(MimBuf s, x op, int offs, InputStream stream, int length, int id)
   {
      try
      {
      checkOpen();
      flushSettings();
      IntMap sm = s.intMap(1);
      setCurrentOp( op);
      // The header announces offs + length bytes. The stream payload must therefore supply exactly
      // length bytes after the offs bytes of the buffer.
      setHeader( op, sm, offs, length, id);
      if (length > 0)
      {
         int len = length;
         InputStream is = stream;
         x an_op = op;
                  
         byte[] tmpBuff = byteBuffers.a_2(link.a());
         int maxToRead = 0;

         while ((len > 0) && maxToRead >= 0)
         {
            try
            {
            maxToRead = is.read(tmpBuff, 0, Math.min(tmpBuff.length, len));
            }
            catch(IOException ioe)
            {
               throw z.a_3( -22046);
            }               
            if (maxToRead > 0)
            {
               writeBytes(tmpBuff, 0, maxToRead);
               len -= maxToRead;
            }
         }

         // fill up with "\0"
         if (len > 0)
         {
            for(int l = 0; l < tmpBuff.length; l++) 
               tmpBuff[l] = 0;

            for(; len > 0; len -= maxToRead)
              writeBytes(tmpBuff, 0, (maxToRead=Math.min(tmpBuff.length, len)));
         }

         byteBuffers.a(tmpBuff);
      }
      finishSend(op);
      int replyLength = readReply(op, sm, 0);
      // A handshake reply (id -32) is topped up to 20 bytes. This is so the fields read from it
      // afterwards are present even when the first read returned less.
      if (id == -32 && replyLength < 20)
         replyLength += readChunk(op, sm.a, replyLength, 20 - replyLength);
      finishOp(op);
      statistics.request(offs + length, replyLength);
      }
      catch (Throwable t)
      {
         // Checked SQLExceptions leave this method undeclared, through sneakyThrow.
         throw sneakyThrow(t);
      }
   }
   
   /**
    * Sends encoded data from a MimBuf.
    * @param offs Number of bytes to send from the buffer.
    * @param off Maximum number of bytes to receive, 0 for the whole reply.
    */
   final void sendFrame(MimBuf s, x op, int offs, int off, int fField)
        throws SQLException
   {
      flushSettings();
      IntMap sm = s.intMap(1);
      setCurrentOp( op);
      setHeader( op, sm, offs, 0, 116);
      finishSend(op);
      int length = readReply( op, sm, off);

      statistics.request(offs, length);
   }
   
   /**
    * Must be invoked immediately after a fetch or skip operation, since
    * this should take care of setting its' connection in an INACTIVE state.
    */
   final void endOp(x an) throws SQLException
   {
      finishOp(an);
   }
   
   /** Marks the given operation as current while its request is sent. */
   private void setCurrentOp(x op)
   {
      synchronized(lock)
      {
         currentOp = op;
         state = WAITING_FOR_SERVER;
      }
      return;
   }
   
   private void finishSend(x op)
        throws SQLException
   {
      synchronized(lock)
      {
         try 
         { 
            link.a_3(); 
         }
         catch(SQLException e)
         {
            disconnect(true);
            throw e;
         }

         // The cancel arrived while the request was still being written. It was deferred so that
         // the cancel packet would not be mixed into the request bytes. The state must be
         // REQUEST_SENT before cancel() is called, because cancel() only writes the packet in that
         // state.
         if (state == CANCELLING)
         {
            state = REQUEST_SENT;
            cancel(op);
         }
         else 
            state = REQUEST_SENT;
      }
   }
   
   /**
    * Slot 1 holds the total length (buffer part plus streamed part) and slot 2 the message id.
    * Only the first offs bytes of the buffer are written here.
    */
   private void setHeader(x an, IntMap sm, int offs, int length,
                          int id)
        throws SQLException
   {
      sm.setInt(1, offs + length);
      sm.setInt(2, id);
      writeBytes(sm.a, 0, offs);
   }

   private void writeBytes( byte[] tmBu, int offFV, int length)
           throws SQLException
   {
      try 
      {
         link.a( tmBu, 0, length);
      } 
      catch (SQLException e) 
      {
         disconnect(true);
         throw e;
      }
   }
   
   final void setPendingSave(aa ps)
   {
      pendingSave = ps;
   }
   
   private int readReply(x op, IntMap im, int off)
        throws SQLException
   {
      boolean first = true;
      int len = 4; // total packet length, known once the header has been read
      int cumulative = 0;
      int timeout;
      int bufferCapacity = im.a.length;
      boolean headerComplete = false;
      
      // The timeout is given in seconds and set in milliseconds. It is stopped when the first data
      // arrives.
      if (op != null && (timeout = op.getTimeout()) > 0)
         setTimeout(timeout * 1000);
      
      int limit = bufferCapacity;
      if (off > 0)
         limit = Math.min(bufferCapacity, off);
      
      // The first pass asks for only the 4-byte header, because len starts at 4. Once the header
      // is in, len becomes the total packet length. Example: off 0, capacity 64500, header says
      // 1000; the first read asks for 4 bytes and the next for 996. With off > 0, reading stops
      // after off bytes.
      while((cumulative < len) && (cumulative < off || off == 0))
      {
         int length = readChunk(op, im.a, cumulative, Math.min(len, limit) - cumulative);
         
         // -99 means the read timed out and readChunk already sent a cancel. The loop keeps
         // waiting, because the server still answers the cancelled request.
         if (length == -99)
         {
         }
         else
         {
            // We got something, indeed!
            
            // stop the timer on the first data
            if (first)
            {
               synchronized (lock)
               {
                  state = FETCHING_FROM_SERVER;
               }
               if (op != null)
                  setTimeout(0);
               first = false;
            }
            
            if (length < 0)
            {
               throw z.a_3( -22015);
            }
            
            cumulative += length;
            if (!headerComplete && cumulative >= 4)
            {
               len = im.getInt(1);  // total length
               headerComplete = true;
               // The length check runs once the header is known. Without it, a packet larger than
               // the buffer would overrun it on the following reads.
               if(off == 0 && len > bufferCapacity || off > 0 && off > bufferCapacity)
                  throw z.a( -22046, "Connection.readFromServer (packLen="+len+", curLen="+cumulative+", bufLen="+bufferCapacity+", maxReceive="+off+")");
            }
         }
      }
      return len;
   }

   /** Reads a chunk of data from the communication channel. */
   final int readChunk(x op, byte[] buffer, int off, int len)
        throws SQLException
   {
      int length = 0;
      try 
      { 
         try
         {
            // A read timeout surfaces as InterruptedIOException. The operation is cancelled and
            // the timer stopped, and -99 is returned instead of data so that readReply keeps
            // reading.
            length = link.a_2( buffer, off, len);
         }
         catch(InterruptedIOException  ioe)
         {
            if (op != null)
               cancel(op);
            setTimeout(0);
            length = -99;
         }
         return length;
      }
      catch(SQLException e)
      {
         disconnect(true);
         throw e;
      }
   }
   
   private void finishOp(x op)
   throws SQLException
   {
      if (op != null)
         setTimeout(0);
      
      synchronized(lock)
      {
         state = IDLE;
         currentOp = op;
      }
      return;
   }
   
   
   final void skip( long pSize)
   throws SQLException
   {
      long cumulative = 0;
      long p = pSize;

      long tries = 1000;
      try
      {
         // At most 999 skip calls are made, since tries is decremented before the test. Data still
         // left after that raises -22046.
         while((p > 0) && (--tries > 0)) 
         {
            int skipped = (int)link.a( p);
            cumulative += skipped;
            p -= skipped;
         }
         statistics.request((int)cumulative, 0);
         if (tries <= 0)
            throw z.a( -22046, "skpSrv");
      }
      catch(SQLException e)
      {
         disconnect(true);
         throw e;
      }
   }
   
   /** Sets the read timeout of the communication channel in milliseconds, 0 stops it. */
   private void setTimeout(int millis)
   throws SQLException
   {
      link.a( millis);
   }
   
   // send session parameter changes
   private void flushSettings() throws SQLException
   {
      // Check if there are session parameters to be sent
      if (settingsChanged && (!isSpecialServer()))
      {
         int j = (isolationCode == sentIsolation) ? -1 : isolationCode;
         int k = (readOnlyMode == sentReadOnly) ? -1 : readOnlyMode;
         int l = (autoCommitMode == sentAutoCommit) ? -1 : autoCommitMode;
         
         settingsChanged = false;
         settingsBuf.a( j, k, l, -1);

         sentIsolation = isolationCode;
         sentReadOnly = readOnlyMode;
         sentAutoCommit = autoCommitMode;
      }
      // A pending LOB save is written once, before the next request, and then dropped.
      if (pendingSave != null)
      {
         pendingSave.saveToBuffer();
         pendingSave = null;
      }
   }

   /**
    * Returns the Connection URL.
    */
   final String url()
   {
      return url;
   }

   final void sendControl(int op, int type)
   {
      MimBuf s = mainBuf;
      IntMap m = s.intMap(3);
      IntMap n = s.intMap( 4 + 1 + 1);
      m.setInt(1, 0);                 // error
      m.setInt( 2, s.a_3.sessionId);   // session
      m.setInt( 3, 0);                 // pipe flags

      n.a( 4, 4, 4);                  // header
      n.setInt( 4, -4);               // control operation

      // Send packet and wait for reply
      s.a_3.send(s, null, n.c(), 56);
      s.a_3.checkError(m.getInt( 1), null, null);
   }
   
   /**
    * Checks the given reply code without operation or update counts.
    * This variant is called when no error buffer has been read (in connection
    * and cursor open and close etc).
    */
   final void checkError(int noOfErrors)
   {
      checkError(noOfErrors, null, null);
   }

   private void handleErrorsLegacy(int cReq, x an, int[] updCounts)
   {
      int noOfErrors, pack, rowSize, first;
      noOfErrors = cReq;
      IntMap sm0 = null, sm;

      try
      {
         try
         {
            MimBuf s = errorBuf;
            sm0 = s.intMap(3);      
            sm = s.intMap( 5);
            int rl = 4 + 5 - 3;

            // Repeatedly try fetching the error description, enlarging the buffer while it is too small
            int cc = 0;
            // At most 5 attempts are made. On -19053 the error buffer is enlarged to 16 times the
            // requested word count in bytes, and the views are taken again. If all attempts fail,
            // the error raised below carries the original code.
            for(int i = 0; i < 5; i++) 
            {
               sm0.setInt(2, s.a_3.sessionId);
               sm.b(5, 5);
               rl = sm.getInt(3);
               sm.setInt(4,0);
               sm.setInt(5,0);
               sm0.setInt(1,0);
                    
               // Send packet and wait for reply
               s.a_3.send(s, null, sm.c(), 100);
               cc = sm0.getInt(1);
               if (cc != -19053) break;
               else
               {
                  rl <<= 2;                                             // multiply by 4
                  s.e( (rl << 2));       // multiply by 4 (and for...)
                  sm0 = s.intMap(3);      
                  sm = s.intMap( 5);
               }
            }
            if (cc != 0) throw new SQLException("","HY000",cc);
         }
         catch (SQLException sx)
         {
            // Any failure while fetching the description is reported with the original reply code,
            // not the code of the fetch.
            throw new SQLException(new StringBuffer().append("Error ").append(sx.getErrorCode()).append(" while retrieving error description for ").append(cReq).append(".").toString(), "HY000", cReq);
         }
         pack = sm.getInt(2);
         rowSize = sm.getInt(6);
         noOfErrors = rowSize;
         rowSize = sm.getInt(7);
         first = sm.getInt(8);

         SQLException errorChain = null;
         for(int ix = 0; ix < noOfErrors; ix++)
         {
            // Each row holds the code, then position and length of the description, then position
            // and length of the SQLState.
            int cc = sm.getInt(first + ix * rowSize + 0);
            // Code 90 is reported as -14006. Positive codes become warnings on the operation and
            // are dropped when there is none. Zero and negative codes are chained into one
            // exception.
            if (cc == 90) cc = -14006;
            sm.setIntPos(pack, sm.getInt(first + ix * rowSize + 1));
            String desc = sm.readStr(sm.getInt(first + ix * rowSize + 2));
            sm.setIntPos(pack, sm.getInt(first + ix * rowSize + 3));
            
            String ss = sm.readStr( sm.getInt(first + ix * rowSize + 4));
            if (cc >  0) 
            {
               if (an != null) an.addWarning(new SQLWarning(desc, ss, cc));
            }
            else 
            {
               SQLException ex = null;
               if (updCounts != null) 
                  ex = new BatchUpdateException(desc, ss, cc, updCounts);
               else 
               {
                  // An authorization failure is reported with SQLState 08004. This mapping is done
                  // only here, not in addError.
                  if ((cc == -14006) && ss.equals("28000"))
                     ss = "08004";
                  ex = new SQLException(desc, ss, cc);
               }
                    
               if (errorChain != null) errorChain.setNextException(ex);
               else errorChain = ex;
            }
         }
         if (errorChain != null)
            throw errorChain;
      }
      catch (Throwable t)
      {
         throw sneakyThrow(t);
      }
   }
   
   private static SQLException addError(SQLException errorChain,
                                         x an,
                                         int[] updCounts,
                                         String ss, String desc, int cc)
   {
      if (cc == 90)
         cc = -14006;
      if (cc >  0) 
      {
         if (an != null) an.addWarning(new SQLWarning(desc, ss, cc));
      }
      else 
      {
         SQLException ex = null;
         if (updCounts != null) 
            ex = new BatchUpdateException(desc, ss, cc, updCounts);
         else 
            ex = new SQLException(desc, ss, cc);
         
         if (errorChain != null) errorChain.setNextException(ex);
         else errorChain = ex;
      }

      return errorChain;
   }

   private void handleErrorsNew(int cReq, x an, int[] updCounts)
   {
      try
      {
         IntMap sm0 = null, sm;
         try
         {
            MimBuf s = errorBuf;
            sm0 = s.intMap(3);      
            sm = s.intMap(5);
            int rl = 4 + 5 - 3;

            // Repeatedly try fetching the error description, enlarging the buffer while it is too small
            int cc = 0;
            for(int i = 0; i < 5; i++) 
            {
               sm0.setInt(1,0);
               sm0.setInt(2, s.a_3.sessionId);
               sm.b(3, 3);
               rl = sm.getInt(3);
                    
               // Send packet and wait for reply
               s.a_3.send(s, null, sm.c(), 120);
               cc = sm0.getInt(1);
               if (cc != -19053) break;
               else
               {
                  rl <<= 2;
                  s.e( (rl << 2));
                  sm0 = s.intMap(3);      
                  sm = s.intMap(5);
               }
            }
            if (cc != 0) throw new SQLException("","HY000",cc);
         }
         catch (SQLException sx)
         {
            throw new SQLException(new StringBuffer().append("Error ").append(sx.getErrorCode()).append(" while retrieving error description for ").append(cReq).append(".").toString(), "HY000", cReq);
         }
         int structPtr = 4;
         int pack = sm.getInt(2);

         int nPos = 0;
         boolean isNew = false;
         String ss = "";
         String desc ="";
         int nIdx;
         SQLException errorChain = null;
         int cc = cReq;
         // Tagged records run from word 4 up to pack. Tag 33 starts a new error (code and
         // position) and flushes the previous one. Tags 38 and 36 give the SQLState and the
         // description. Other tags are skipped, but their offset and length are still consumed.
         while(structPtr < pack)
         {
            nIdx = sm.getInt(structPtr++);
            if (nIdx == 33)
            {
               if (isNew)
                  errorChain = addError(errorChain,an,updCounts, ss, desc, cc);
               isNew = true;
               cc = sm.getInt(structPtr++); // error code
               nPos = sm.getInt(structPtr++);
            }
            else
            {
               int off = sm.getInt(structPtr++);
               int length = sm.getInt(structPtr++); 
               if (nIdx == 38)
               {
                  int temp = off + 4;
                  sm.setIntPos(pack, temp);
                  // Up to 3 bytes are read per character.
                  ss = sm.readNCHARStr( length * 3);
               }
               else if (nIdx == 36)
               {
                  int temp = off + 4;
                  sm.setIntPos(pack, temp);
                  desc = sm.readNCHARStr( length * 3);
               }
            }
         }

         // The last error is flushed here. With no tag-33 record at all, the original reply code
         // is reported with empty texts: an error if it is negative, a warning if above 1.
         errorChain = addError(errorChain,an,updCounts, ss, desc, cc);           

         if (errorChain != null)
            throw errorChain;
      }
      catch (Throwable t)
      {
         throw sneakyThrow(t);
      }
   }
   
   /**
    * Scans the error buffer when the reply code is below 0 or above 1.
    * Warnings are added to the operation, errors are thrown; when update counts
    * are given, a {@link BatchUpdateException} is thrown.
    */
   final void checkError(int cReq, x an, int[] updCounts)
   {
      try
      {
      // Reply codes 0 and 1 mean success. For the special server type, no description is fetched
      // and a generic error with the raw code is thrown.
      if (cReq < 0 || cReq > 1)
      {
         // Unspecified error - make generic SQL exception
         if (isSpecialServer())
         {
            SQLException sx = (updCounts != null
                  ? new BatchUpdateException( new StringBuffer().append("Error ").append(cReq).toString(), "HY000", cReq, updCounts)
                  : new SQLException(new StringBuffer().append("Error ").append(cReq).toString(), "HY000", cReq));

            throw sx;
         }
         else
         {
            if (protocolVersion < 65)
            {
               handleErrorsLegacy( cReq, an, updCounts);
            }
            else
            {
               handleErrorsNew( cReq, an, updCounts);
            }
         }
      }
      }
      catch (Throwable t)
      {
         throw sneakyThrow(t);
      }
   }
   
   /**
    * Closes the communication channel.
    *
    * @param forced Indicates if the disconnect is
    *      forced, or if it is a normal logout disconnect.
    */
   private void disconnect( boolean forced)
   {
      // A second disconnect does nothing, because the flag is cleared after closing the link.
      if (connected)
      {
         link.b();
         connected = false;
      }
   }
   
   /**
    * Checks if connection is open and throws SQLException if not.
    */
   final void checkOpen()
   {
      try
      {
         if (isClosed()) 
            throw z.a_3( -22042);
      }
      catch (Throwable t)
      {
         throw sneakyThrow(t);
      }
   }
   
   /**
    * Returns the identity of this Connection.
    */
   protected final String identity()
   {
      return identity;
   }
   
   /**
    * Returns the version number of the comm protocol. 
    */
   final int protocolVersion()
   {
      return protocolVersion;
   }
   
   /**
    * Closes the connection when it is garbage collected.
    */
   protected final void finalize()
   {
      // Exceptions from close are ignored while finalizing.
      try { close(); } catch(Exception e) { }
   }
   
   /**
    * Cancels the given operation if it is the current operation of this connection.
    */
   protected final void cancel(x an) throws SQLException
   {
      // This uses the separate lock object, not the Connection monitor. A cancel from another
      // thread can therefore get in while a synchronized method on this Connection is blocked in a
      // send or a read.
      synchronized (lock)
      {
         if (   (currentOp != null) 
                && currentOp.equals(an))
         {
            // Only the current operation is cancelled, and only in two states. In REQUEST_SENT the
            // 8-byte cancel packet is written at once. In WAITING_FOR_SERVER the cancel is
            // postponed until finishSend. When the connection is idle or already fetching, nothing
            // happens.
            if (state == REQUEST_SENT)
            {
               if (link.a_4( ))
                  // cancel not allowed on this communication channel 
                  return; 
            
               if (cancelBuf == null)
                  cancelBuf = newMimBuf( 1000);
            
               IntMap m = cancelBuf.intMap( 1);
               m.setInt( 1, 8);
               m.setInt( 2, -184);
               try
               {
                  link.a(m.a, 0, 8);
                  statistics.request( 0, 8);
                  link.a_3( );
               }
               catch (SQLException e)
               {
                  disconnect( true);
                  throw e;
               }
               state = CANCELED;
            }
            else if (state == WAITING_FOR_SERVER)
               // the cancel is sent when the request has been sent completely
               state = CANCELLING;
         }
      }
   }
   
   /** Whether to set statement as server given date/time.*/
   protected final boolean useServerDate()
   {
      return serverDateFlag;
   }

   /** Actual server given date instance as date/time.*/
   protected final java.sql.Date currentDate()
   {
      java.sql.Date tmpDate;
      // With the server date enabled, the date comes from the date string built in openSession;
      // otherwise the local current date is used.
      if (serverDateFlag) 
         tmpDate = java.sql.Date.valueOf(serverDate); 
      else 
         tmpDate = new java.sql.Date(new Date().getTime());
      return tmpDate;
   }

   /**
    * Transmit the composed DSDBG control buffer.
    */
   public final IntMap DSDBG3(IntMap m)
   {
      MimBuf cs = dbgBuf;
      IntMap sm = cs.intMap(3);
      int cReq;
      sm.setInt(1, 0);
      sm.setInt(2, cs.a_3.sessionId);
      cs.a_3.send(cs, null, m.c(), 97);
      // The debug buffer is enlarged to 4 bytes per requested word plus 100. The code is still
      // passed to checkError, so the caller has to send again.
      if ((cReq = sm.getInt(1)) == -19053)
      {
         // reply did not fit, enlarge the debug buffer
         int cl = m.getInt(3);
         cs.e((cl << 2) + 100);
      }
      cs.a_3.checkError(cReq, null, null);
      return m;
   }
   final void checkHoldable(int holdability) throws SQLException 
   {
      if ((holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT)
          && (protocolVersion < 32))
         {
         throw z.a( -22078, "Holdable cursors", "Selnerio 8.2 servers and older");
      }
   }
   
   /**
    * Creates a scrollable/updatable Statement.
    */
   public final java.sql.Statement createStatement(int t, int c) throws SQLException
   {
      return new Statement(this, t, c, holdability);
   }

   /**
    * Creates a scrollable/updatable PreparedStatement.
    */
   public final java.sql.PreparedStatement prepareStatement(String q, int t, int c) 
       throws SQLException
   {
      return new PreparedStatement(this, q, t, c, holdability);
   }

   /**
    * Creates a scrollable/updatable CallableStatement.
    */
   public final java.sql.CallableStatement prepareCall(String query, int t, int c) 
       throws SQLException
   {
      return new CallableStatement(this, query, t, c, holdability);
   }
   
   /**
    * Gets the Class Type Map for this Connection.
    */
   public final Map getTypeMap() 
   {
      return typeMap;
   }
   /**
    * Sets the Class Type Map for this Connection.
    */
   public final void setTypeMap(Map map)
   {
      typeMap = map;
   }
   /**
    * Sets the holdability of the ResultSet.
    * @param holdability the holdability, one of ResultSet.CLOSE_CURSORS_AT_COMMIT or ResultSet.HOLD_CURSORS_OVER_COMMIT
    */
   public final void setHoldability(int holdability) throws SQLException 
   {
      if (   (holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT)
          && (holdability != java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT))
         throw z.a( -22090, String.valueOf(holdability));
      checkHoldable(holdability);
      this.holdability = holdability;
   }
   /**
    * Gets the holdability of the ResultSet. (ResultSet.HOLD_CURSORS_OVER_COMMIT or ResultSet.CLOSE_CURSORS_AT_COMMIT)
    */
   public final int getHoldability() 
   {
      return holdability;
   }
   /**
    * Method not supported. Save points are not supported.
    */
   public final Savepoint setSavepoint() throws SQLException 
   {
      throw z.a( -22000, "savepoints");
   }
   /**
    * Method not supported. Save points are not supported.
    */
   public final Savepoint setSavepoint(String arg0) throws SQLException 
   {
      throw z.a( -22000, "savepoints");
   }
   /**
    * Method not supported. Save points are not supported.
    */
   public final void rollback(Savepoint savepoint) throws SQLException 
   {
      throw z.a( -22000, "savepoints");
   }
   /**
    * Method not supported. Save points are not supported.
    */
   public final void releaseSavepoint(Savepoint savepoint) throws SQLException 
   {
      throw z.a( -22000, "savepoints");
   }

   public final java.sql.Statement createStatement(int resultSetType,
                                             int resultSetConcurrency,
                                             int resultSetHoldability)
   throws SQLException
   {
      return new Statement(this,resultSetType,resultSetConcurrency,resultSetHoldability);
   }
   
   public final java.sql.PreparedStatement prepareStatement(String sql,int resultSetType,
                                             int resultSetConcurrency,
                                             int resultSetHoldability)
   throws SQLException
   {
      return new PreparedStatement(this,sql,resultSetType,resultSetConcurrency,resultSetHoldability);
   }
   
   public final java.sql.CallableStatement prepareCall(String sql,int resultSetType,
                                            int resultSetConcurrency,
                                            int resultSetHoldability)
   throws SQLException
   {
      return new CallableStatement(this,sql,resultSetType,resultSetConcurrency,resultSetHoldability);
   }
    
   // Auto generated keys are not supported.
   public final java.sql.PreparedStatement prepareStatement(String sql,int autoGeneratedKeys)
    throws SQLException
   {
      // Only NO_GENERATED_KEYS is accepted. The overloads below accept null or empty arrays only.
      if (autoGeneratedKeys != java.sql.Statement.NO_GENERATED_KEYS)
         throw z.a( -22000, "returning autogenerated keys");
      return prepareStatement(sql);
   }
   public final java.sql.PreparedStatement prepareStatement(String sql,int[] columnIndexes)
   throws SQLException
   {
      if (columnIndexes != null && columnIndexes.length > 0)
         throw z.a( -22000, "returning autogenerated keys");
      return prepareStatement(sql);
   }
   public final java.sql.PreparedStatement prepareStatement(String sql,String[] columnNames)
   throws SQLException
   {
      if (columnNames != null && columnNames.length > 0)
         throw z.a( -22000, "returning autogenerated keys");
      return prepareStatement(sql);
   }

   final int serverType()
   {
      if (protocolVersion < 40) return 0;
      // The server type is held in bits 24-30 of the version bits.
      return ((versionBits & 0x7f000000) >> 24);
   }

   final boolean isSpecialServer()
   {
      if (protocolVersion < 40) return false;
      if (serverType() == 82) return true;
      return false;
   }

   final int majorVersion()
   {
      // Before protocol 37 the version is decimal, e.g. 825 gives major 8, minor 2, patch 5. From
      // 37 on it is bit fields: major in bits 11-15, minor 8-10, patch 4-7, build 0-3. Example:
      // 0x5A13 gives 11, 2, 1, 3.
      if (protocolVersion < 37)
         return versionBits / 100;
      else
         return ((versionBits & 0xF800) >> 11);
   }
   final int minorVersion()
   {
      if (protocolVersion < 37)
         return ((versionBits / 10) % 10);
      else
         return ((versionBits & 0x0700) >> 8);
   }
   final int patchVersion()
   {
      if (protocolVersion < 37)
         return (versionBits%10);
      else
         return ((versionBits & 0x00F0) >> 4);
   }
   final int buildNumber()
   {
      if (protocolVersion < 37)
         return 0;
      else
         return (versionBits & 0x000F);
   }

   /** Rethrows a checked exception from a method that does not declare it. */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // The cast is unchecked, so T is taken as RuntimeException at each call site and a checked
      // exception passes through a method that does not declare it. Callers write "throw
      // sneakyThrow(t)" only so the compiler sees that the statement does not complete; the method
      // itself always throws.
      throw (T) thrown;
   }
}
