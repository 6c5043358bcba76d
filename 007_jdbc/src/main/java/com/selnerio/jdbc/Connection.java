/*
 * Implements a JDBC connection that talks to a database server through a Transport channel. The
 * constructor opens the channel and negotiates a protocol version in a retry loop, then logs on
 * through establishSession and resetSession. Every request goes through the same sequence:
 * beginRequest, sendPacket, flushRequest, receivePacket and releaseCursor. That sequence drives
 * protocolState under lockObject, so cancel() can either send a cancel packet at once or defer it.
 * Isolation, read-only and auto-commit changes are only recorded locally and marked dirty;
 * performBufferedActions ships them before the next request. Server return codes become
 * SQLException chains or statement warnings, and MimBuf work buffers are borrowed from a small
 * pool and handed back.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.sql.DriverManager;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Implements java.sql.Connection directly; Cloneable is what lets reincarnate2 copy the whole
 * field state into a fresh object that keeps the same channel.
 */
public final class Connection implements WarningSink, Cloneable, java.sql.Connection
{
    /**
     * Set when a channel is created in the constructor and cleared by closeChannel; isClosed needs
     * this and autoCommitFlag both true.
     */
    boolean sendStatusFlag           = false;  // Channel is open
    /**
     * Despite its name, this acts as the open flag for isClosed, checkOpen and close(). The
     * constructor clears it in its finally block, clearChannelState clears it, and resetSession
     * sets it again.
     */
    boolean autoCommitFlag           = true;
    /**
     * When non-null, close() notifies this listener instead of disconnecting.
     */
    private ConnectionListener listener    = null;

    /**
     * Holds the driver argument of the full constructor; getCatalogName returns it.
     */
    private String  catalogName     = null;
    /**
     * The host, user, password and database fields are compared by isSameRM; a redirect reply
     * during the handshake can replace the last three.
     */
    private String  serverHost      = "";
    private String  userName        = "";
    private String  password        = "";
    private String  databaseName    = "";
    /**
     * Normalized through DriverUtil.normalize and sent with the logon or authenticate request.
     */
    String encoding        = "";

    /**
     * Kept so that reincarnate2 can log on again with the same key on servers below version 80.
     */
    private String  sessionKey      = null;
    /**
     * Taken from handshake reply word 7 being positive, and passed to every MimBuf built by
     * newMimBuf.
     */
    private boolean useBufferPool   = true;

    /**
     * Nulled by clearChannelState; reincarnate2 leaves the clone holding the same channel object.
     */
    public  Transport  chan;         // transport layer
    
    /**
     * Set whenever isolation, read-only or auto-commit changes locally; performBufferedActions
     * compares against the sent* copies and sends only the values that differ.
     */
    private boolean stateDirty      = false;    
    /**
     * Last values sent to the server; the initial -1 makes the first dirty comparison always
     * differ, so all three are sent once.
     */
    int sentAutoCommit     = -1;
    private int  sentReadOnly       = -1;
    private int  sentIsolation      = -1;
    /**
     * 90 means auto-commit and 88 means manual commit, as chosen by setAutoCommit; it stays -1
     * until setAutoCommit or authenticate assigns it.
     */
    private int  autoCommitMode     = -1;
    /**
     * 31 means read-only and 0 means read-write, per setReadOnly and isReadOnly.
     */
    private int  readOnlyMode       = 0;
    /**
     * Server-side isolation code, converted to and from JDBC levels by DriverUtil; the constructor
     * forces TRANSACTION_SERIALIZABLE for servers below version 80.
     */
    private int  isolationLevel     = 7;
    /**
     * Holdability given to statements created without an explicit holdability argument.
     */
    private int holdability         = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;

    /**
     * Head of the warning chain; addWarning appends behind it.
     */
    private java.sql.SQLWarning warnings = null;
    /**
     * Created lazily by getMetaData and dropped by clearChannelState, so a reincarnated connection
     * builds a fresh one.
     */
    private Object                 metaData = null;       // a DatabaseMetaData

    /**
     * Negotiated protocol version, the smaller of 82 and the server's maximum; thresholds such as
     * 37, 40, 65 and 80 select message formats and features throughout.
     */
    private int  serverVersion;

    /**
     * Raw word 6 of the handshake reply; getServerType and the version getters decode bit fields
     * from it.
     */
    private int            versionCode;

    /**
     * Read from word 2 of the logon reply and written into word 2 of most request headers.
     */
    public int           userId;                 // User id assigned by server
    
    /**
     * Used only by DSDBG3; nothing in this class assigns it.
     */
    public MimBuf        dbgBuf = null;                     // Buffer for debugging
    /**
     * Created with 1200 bytes after the handshake; the error retrieval paths reuse it rather than
     * borrowing from the pool.
     */
    private MimBuf       mainBuffer;             // Buffer for error messages
    /**
     * 256-byte buffer used by performBufferedActions, reincarnate2 and beginRequest, which drains
     * unread replies into it.
     */
    MimBuf       smallBuffer = null;                // Small data buffer
    /**
     * Created on the first cancel() in state 3 and reused afterwards.
     */
    private MimBuf       cancelBuffer = null;               // Cancel request buffer
    
    private Statistics   statistics = new Statistics();       // Counters for statistic
    
    /**
     * Starts at Long.MIN_VALUE and rises by one for each commit or rollback that actually reaches
     * the server.
     */
    long         commitCount = Long.MIN_VALUE;   // Increased for each commit or rollback
    
    /**
     * Set by startTransaction and setTxIsRunning; commit and rollback contact the server only
     * while it is set.
     */
    boolean              txActive;
    boolean              txDirty = false;        // A transaction is running
    /**
     * Replaced with an empty table by resetSession and nulled by clearChannelState.
     */
    Hashtable    statementCache;

    // Protocol states: 1 free, 2 writing, 3 reading, 4 reading with timer off,
    // 5 cancel requested while writing, 6 cancel sent
    private int          protocolState = 1;      // Protocol state
    /**
     * A monitor separate from this, so protocolState and currentStatement can be updated without
     * the lock that the synchronized methods hold.
     */
    private Integer      lockObject = new Integer(1); // Object to lock on

    /**
     * Statement whose request is on the wire; cancelIfActive cancels only when its argument equals
     * this.
     */
    private StatementBase      currentStatement = null;// Active statement

    /**
     * Set for 16- or 14-character date arguments; getSessionDate then returns the fixed date
     * instead of today.
     */
    private boolean      fixedDate;         // Database is "stopped" at the given
    private String       fixedDateString = "";   // fixed date/timestamp ?

    protected SessionState     sessionState;           // The current session state

    /**
     * Saved to its buffer and dropped by beginRequest before any further request is sent.
     */
    private PendingRows          pendingRows = null;
    
    /**
     * Despite its name, acquireDefaultBuffer uses this as the minimum buffer length, so default
     * buffers hold at least 64500 bytes.
     */
    int defaultTimeout = 64500; 
    /**
     * Holds bit 0 of the last flag accepted by setExplain.
     */
    int explainMode; 
    /**
     * getCursorMode reports it only when it is 0 or 1 on a server of version 65 or later; the
     * statement constructors receive it shifted left by 6.
     */
    private int cursorMode = 0;

    public static final int EXPLAIN_NONE = 0x0;
    public static final int EXPLAIN_XML =  0x1;

    /**
     * Set by readChunk on a read timeout and cleared by beginRequest; raiseServerError turns
     * return code -16229 into DriverUtil.aborted only while this is set.
     */
    private boolean      timedOut     = false;
    /**
     * True only during sendStatusQuery; a timeout that transfers no bytes then raises
     * DriverUtil.aborted instead of returning zero.
     */
    private boolean      interrupted  = false;
    /**
     * Fallback read timeout in milliseconds for requests without a statement timeout; only isValid
     * sets it, and only for the duration of its status query.
     */
    private int          timeoutMs    = 0;
    /**
     * Snapshot kept from the previous getStatistics call, so that the next call can return the
     * difference.
     */
    private Statistics   lastStatistics = null;
    private Object       transactionHelper = null;
    Map                  typeMap;
    ListenerRegistry       listenerRegistry    = null; 
    int                  statementKey       = 0; 
    private String       productName         = null; 
    
    /**
     * Statement ids queued by addPendingAction; performBufferedActions releases each one on the
     * server before the next request.
     */
    ActionQueue    pendingActions = new ActionQueue(this);
    /**
     * Ids left here after pendingActions is drained get their cursor state set in
     * performBufferedActions.
     */
    ActionQueue    completedActions = new ActionQueue(this);
    ConnectionMonitor               monitor = new ConnectionMonitor(this);


    /**
     * Maps a statement id to a WeakReference of its ResultSet; the field is null whenever no
     * result set is registered.
     */
    private Hashtable    openResultSets;         // Open result sets     
    private boolean      noCache      = false; 
    private Map callbacks; 
    /**
     * Holds up to ten idle buffers; it is null until the first acquireBuffer, and
     * clearChannelState nulls it again.
     */
    private MimBuf[]      bufferPool = null; 
    

    /**
     * Returns true only when host, database, user and password are all equal strings; these are
     * the values after any redirect applied during the handshake.
     */
    public final boolean isSameRM(Connection connection)
    {
        if (this.serverHost.equals(connection.serverHost) &&
            this.databaseName.equals(connection.databaseName)
            && this.userName.equals(connection.userName)
            && this.password.equals(connection.password))
        {
            return true;
        }
        return false;
    }

    
    public final int getUserId()
    {
        return userId;
    }

    
    public final Statistics getClientStatistics()
    {
        return statistics;
    }

    
    /**
     * Returns the change since the previous call: the first call yields the full snapshot, and
     * later calls yield Statistics.difference of the new snapshot against the one stored in
     * finally.
     */
    public final synchronized Statistics getStatistics() throws java.sql.SQLException
    {
        Statistics current = statistics.snapshot(this);
        try {
            if (lastStatistics == null) {
                return current;
            } else {
                return Statistics.difference(current, lastStatistics);
            }
        } finally {
            lastStatistics = current;
        }
    }

    
    /**
     * Reads the requested fields with readOutParams into a pooled buffer; the finally block
     * returns the buffer to the pool even when the read fails.
     */
    public final Object[] getPerf(int[] fields) throws java.sql.SQLException 
    {
        MimBuf buf = acquireDefaultBuffer();
        try {
            return buf.readOutParams(fields);
        }
        finally {
            releaseBuffer(buf);
        }
    }
    

    /**
     * Stores the listener that close() will notify.
     */
    final void setEventListener(boolean isManaged, ConnectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Sets the open flag first, because setAutoCommit and setReadOnly both call checkOpen.
     * Switching to auto-commit commits any running transaction, and read-only off marks the state
     * dirty for the next request. It then counts a reincarnation and starts an empty statement
     * cache.
     */
    private void resetSession() throws java.sql.SQLException
    {
        autoCommitFlag = true;
        setAutoCommit(true);
        setReadOnly(false);
        clearWarnings();
        statistics.incrementReincarnations();
        statementCache = new Hashtable();
    }
 
    
    /**
     * Object.clone copies fields shallowly, so the clone shares the channel, the buffers, the pool
     * array and the action queues. The buffers are re-pointed at the clone, this object is
     * detached so it reads as closed, and the session is reset on the server. The clone is then
     * reset locally and returned, with its shared action queues emptied.
     */
    final synchronized Connection reincarnate2() throws java.sql.SQLException
    {
        Connection next;
        // Cleared before cloning so the clone does not inherit a pending options update.
        stateDirty = false;
        try {
            next = (Connection)this.clone();
        } catch (CloneNotSupportedException e) {
            throw DriverUtil.error(-22046, "reincarnate(), clone()");
        }
        if (dbgBuf != null)        dbgBuf.setConnection(next);
        if (mainBuffer != null)    mainBuffer.setConnection(next);
        if (smallBuffer != null)   smallBuffer.setConnection(next);
        if (cancelBuffer != null)  cancelBuffer.setConnection(next);
        // Pooled buffers also belong to the clone from here on.
        for (int i=0; i < bufferPool.length; i++)
            if (bufferPool[i]!=null) bufferPool[i].setConnection(next);
        
        // Nulls chan and the open flags only on this object; the clone keeps its own reference to
        // the channel.
        clearChannelState();
        // From version 80 only the isolation is sent again on the shared channel; older servers
        // get clearState followed by a full logon with the stored session key.
        if (serverVersion >= 80) {
            smallBuffer.setIsolation();
        } else {
            next.clearState();
            next.establishSession(sessionKey, null, null, 0, "", null, null);
        }
        next.resetSession();

        next.clearPendingActions();
        return next;
    }

    
    /**
     * Logs on with either the old logon request (below version 80) or authenticate, then checks
     * the return code. It then records any fixed date and optionally enters a role through an SQL
     * statement. The monitor host and name must both be numeric strings, because Integer.parseInt
     * throws on anything else.
     */
    private void establishSession(String sessionKey,
                                  String rmHost, String rmName, int traceOptions, String date,
                                  String roleName, String roleKey)    throws java.sql.SQLException
    {
        int hostA = -1, hostB = 0, timestamp = 0;
        
        // get and check if a SQL monitor routine and which one
        
        if (rmHost != null) {
            if (rmName == null) {
                throw DriverUtil.error(-22011);
            }
            hostA = Integer.parseInt(rmHost);
            hostB = Integer.parseInt(rmName);
            // Despite its name this holds whole minutes since the epoch, because getTime is
            // divided by 60000.
            int msec = (int) (new Date().getTime() / 60000L);
            timestamp = (msec - 15171560) / 10;
        }
        
        MimBuf buf = acquireDefaultBuffer();
        try {
            IntMap map;
            if (serverVersion < 80) {
                map = buf.logon(hostA, hostB, timestamp, 1, 
                                    traceOptions, encoding, sessionKey, date != null ? date : "");
            } else {
                // Servers from version 80 receive auto-commit and isolation inside the
                // authenticate request itself, so the sent* copies are updated to match and
                // performBufferedActions will not send them again.
                autoCommitMode = 90;
                map = buf.authenticate(hostA, hostB, timestamp, 1, 
                                       isolationLevel, autoCommitMode, traceOptions, date != null ? date : "", encoding, sessionKey);
                sentIsolation = isolationLevel;
                sentAutoCommit = autoCommitMode;
            }
            // The user id is read before the error check so that later requests carry it even
            // while errors are being fetched.
            userId = map.getInt(2);
            // Servers from version 65 use the tagged error path in raiseServerError; older ones
            // use raiseLegacyError with SQL state 08004.
            if (serverVersion >= 65) {
                raiseServerError(map.getInt(1), null);
            } else {
                raiseLegacyError(map.getInt(1), "08004");
            }
        } finally 
        {
            releaseBuffer(buf);
        }

        // Save the fixed date (YYYY-MM-DD) if one was given
        if (date!=null && date.length()>7) {
            fixedDateString = date.substring(0,4) + "-" +
                date.substring(4,6) + "-" +
                date.substring(6,8);
        } else {
            fixedDateString = "";  // Not activated
            fixedDate = false;
        }

        // A role is entered only when both name and key are given. Single quotes are doubled so
        // each value stays inside its SQL string literal, and error -14006 is replaced by -22101.
        if (roleName != null && roleKey != null) {
            // The checkOpen inside createStatement passes during construction because
            // autoCommitFlag keeps its initial true until the constructor's finally block.
            java.sql.Statement stm = this.createStatement();
            try {
                stm.executeUpdate("enter '" + roleName.replace("'", "''") + "' using '"
                        + roleKey.replace("'", "''") + "'");
            } catch (java.sql.SQLException ex) {
                java.sql.SQLException sqlex = ex;
                if (ex.getErrorCode()==-14006) {
                    sqlex = DriverUtil.error(-22101);
                }
                throw sqlex;
            } finally {
                stm.close();
            }
        }
    }

    /**
     * Creates a new connection.
     *
     * @param    serverHost    Computer owning the database
     * @param    userName      Name of connecting user
     * @param    password      Password of connecting user
     * @param    databaseName  Name of the database
     * @param    encoding      Character encoding
     * @param    sessionKey    Session key
     * @param    date          Explicit date
     */

    
    Connection(String serverHost, String userName, String password, String databaseName,
                      String encoding, String sessionKey, String date, String rmHost, String rmName)
            throws java.sql.SQLException
    {
        // Delegates with no driver name and no role; afterwards the raw session key replaces the
        // normalized one that the main constructor stored.
        this(
            null, serverHost, userName, password, databaseName, encoding, sessionKey,
            rmHost, rmName, date, null, null);
        this.sessionKey = sessionKey;
    }
    

    /**
     * Establishes a connection to the given database. 
     * 
     * @exception SQLException Connection open error
     * 
     * @param driver          Driver class name
     * @param serverHost      server computer name
     * @param userName        User name
     * @param password        User password for server
     * @param databaseName    Database name
     * @param encoding        Character encoding
     * @param sessionKey      session key
     * @param monitorNode     SQL monitor node
     * @param monitorSlot     SQL monitor slot
     * @param date            a date specification
     * @param roleName        name of a role to enter at connection open
     * @param roleKey         password for roleName
     */

    Connection(String driver,
                      String serverHost, String userName, String password, String databaseName,
                      String encoding, String sessionKey, String monitorNode, String monitorSlot, String date, String roleName, String roleKey)
            throws java.sql.SQLException
    {
        // An empty database name is rejected with -22091 before any channel is opened.
        if (databaseName.equals("")) {
            throw DriverUtil.error(-22091, driver);
        }

        this.catalogName  = driver;
        this.serverHost   = serverHost;
        this.userName     = userName;
        this.password     = password;
        this.databaseName = databaseName;
        this.encoding     = DriverUtil.normalize(encoding);
        this.sessionKey   = DriverUtil.normalize(sessionKey);
        txActive          = false;
        sessionState      = new DefaultSessionState();

        int options;
        if (date == null) date = "";
        // A 16-character date is used as given and a 14-character one is padded with "00" to 16.
        // Any other length clears the date, and options stays 0. Options reaches establishSession
        // as its trace options argument.
        if (date.length() == 16)
        {
            options = 797590120;
            fixedDate = true;
        } else if (date.length() == 14)
        {
            date = date + "00";
            options = 797590129;
            fixedDate = true;
        } else {
            options = 0;
            date = "";
            fixedDate = false;
        }

        try {
            try {
            
                // Starts with the old identify format and switches once if the server rejects it.
                boolean oldProtocol = true;
                int retries;
                // Up to ten attempts; a redirect uses one attempt, while the format switch gives
                // its attempt back through retries++.
                for (retries = 10; retries > 0; retries--) {
        
                    // A new transport is created each time, because every retry path closes the
                    // previous channel first.
                    this.chan = Transport.create(serverHost, this.userName, this.password, this.databaseName, 0);
        
                    sendStatusFlag   = true; // Will be closed in close
                    // On the first pass the pool is still null, so acquireBuffer creates the pool
                    // and a new default-size buffer.
                    MimBuf buf = acquireDefaultBuffer();
                    try {
                        IntMap map;
                        try {
                            map = buf.getCachedMap();
                            map.setFlag(true);
        
                            // Offers protocol versions 35 up to 82 with the old format, or up to
                            // 55 with the new format.
                            map.setInt(4, 35);                // Lowest protocol version
                            if (oldProtocol) {
                                map.setInt(5, 82);            // Highest protocol version
                            }
                            else {
                                map.setInt(5, 55);            // Highest protocol version, new format
                            }
        
                            // With the constant "a", refinc is 0, which is inside 0..14, so ref
                            // becomes 1. Math.min(41,127) is 41, and 41 << 4 is 656, so word 6
                            // receives 1073747968 + 657.
                            int ref = 0;
                            char locale = Character.toUpperCase( "a".charAt(0) );
                            int refinc = locale - 'A';
                            if (refinc >= 0 && refinc < 15) ref += refinc + 1;
                            map.setInt(6, 1073747968 + (Math.min(41, 127) << 4) + ref);

                            map.setInt(8, 1);
                            // The old format writes the upper-cased database name as NCHAR from
                            // word 12 with word 11 zeroed; the new format writes a plain string
                            // from word 11. In both cases word 10 receives the length the writer
                            // returns.
                            if (oldProtocol) {                       // Old server style
                                map.setInt(11, 0);
                                map.seek(12);
                                map.setInt(10, map.writeNcharStr(this.databaseName.toUpperCase())); // Db name
                            }
                            else                             // New style
                            {
                                map.seek(11);
                                map.setInt(10, map.writeStr(this.databaseName.toUpperCase())); // Db name
                            }
        
                            // The request length is read from the map just built; command -32
                            // makes executeRequest read at least 20 reply bytes.
                            int requestLen = map.getLength();
                            buf.connection.executeRequest(buf, null, requestLen, -32);
                        } catch (Throwable t) {
                            throw DriverUtil.error(-22019, 
                                                    this.databaseName, this.userName, this.password, t); 
                        }
        
                        // Handle the reply
                        int expectedLen = map.getInt(2); // Always read first
                        int curLen = map.getInt(3);
        
                        // The reply must carry -32 in word 2, otherwise the handshake fails with
                        // -22007.
                        if (map.getInt(2) != -32) {
                            throw DriverUtil.error(-22007);
                        }
                        
                        int maxVersion = map.getInt(5);
                        int minVersion = map.getInt(4);
                        // Fails when the server's range does not overlap 35..82. A server offering
                        // 20..30 gets -22008, because its minimum is below 35; a server offering
                        // 90..100 gets -22079.
                        if (35 > maxVersion || 82 < minVersion) {
                            String versionString = "(35..82) vs (" + minVersion + ".." + maxVersion + ")";
                            String[] details = new String[] { "version 3.41", this.databaseName, this.userName, this.password, versionString }; 
                            if (35 > minVersion) {
                                throw DriverUtil.error(-22008, details);
                            } else {
                                throw DriverUtil.error(-22079, details);
                            }
                        }
                        // For example, a server offering 60..90 leads to serverVersion 82.
                        serverVersion = Math.min(82, maxVersion);
        
                        int retcode = map.getInt(3);
                        
                        // Test if server does not support old cmdIDENTIFY format
                        if (oldProtocol && (retcode == -18500 || retcode == -18501 || retcode == -21191 || retcode == -18901)) {
                            oldProtocol = false;
                            closeChannel(false); // Don't send STATUS first
                            retries++;           // Don't count this as a retry
                            continue;
                        }
                        
                        // Server gives us a new name
                        if (retcode == -18513) {
                            map.seek(11);
                            String name = map.readNulltermStr();
                            if (name.length() > 0) this.databaseName = name;
                            name = map.readNulltermStr();
                            if (name.length() > 0) this.userName = name;
                            name = map.readNulltermStr();
                            if (name.length() > 0) this.password = name;
                            name = map.readNulltermStr();
                            if (name.length() > 0 && !name.toLowerCase().equals("tcp"))
                            {
                                throw DriverUtil.error(-22009, name);
                            }
                            closeChannel(false); // Don't send STATUS
                            continue;
                        }
                        
                        // Any other negative code fails the connection, with the user name added
                        // only for -18901.
                        if (retcode < 0) {
                            if (retcode == -18901) {
                                throw DriverUtil.error(retcode, this.databaseName, this.userName);
                            } else {
                                throw DriverUtil.error(retcode, this.databaseName);
                            }
                        }
                        // Reply word 7 decides buffer pooling for every buffer created from here
                        // on.
                        useBufferPool = (map.getInt(7) > 0);
                        versionCode = map.getInt(6);
                        
                        if (serverVersion<80)
                            isolationLevel   = java.sql.Connection.TRANSACTION_SERIALIZABLE;
                        
                        // Leaving through break keeps retries above zero, so the exhaustion check
                        // below does not fire.
                        buf.setFlag(useBufferPool);
                        break;
                    } finally {
                        releaseBuffer(buf);
                    }
        
                }
                // Only reached when all ten attempts were consumed by redirects, because every
                // other path breaks or throws.
                if (retries==0) {
                    java.sql.SQLException sqlex = DriverUtil.error(-22010);  // Unable to connect
                    throw sqlex;
                }
        
                // Created before establishSession because the error paths it may trigger read
                // their replies through mainBuffer.
                mainBuffer  = newMimBuf(1200);
        
                /* Internal logon request */
                establishSession(DriverUtil.normalize(sessionKey), monitorNode, monitorSlot, options, date, roleName, roleKey);
                /* Initial setup ordered */
                smallBuffer = newMimBuf( 256 );
            } finally {
                // Runs even on failure, so a connection that failed part way reads as closed; on
                // success resetSession sets the flag again.
                autoCommitFlag = false;
            }
            resetSession();
        } catch (java.sql.SQLException e) {
            closeChannel(true);
            throw e;
        } catch (RuntimeException e) {
            closeChannel(true);
            throw e;
        }
    }

    
    /**
     * Sends a 16-byte request with command 88 carrying the user id and a zeroed return word, then
     * raises any server error found in word 1. disconnect and reincarnate2 call it before dropping
     * or re-using the session.
     */
    private void clearState() throws java.sql.SQLException
    {
        MimBuf buf = acquireDefaultBuffer();
        try {
            IntMap map = buf.createMap(null, 3);
            map.setInt(1, 0);
            map.setInt(2, buf.connection.getUserId());

            buf.connection.executeRequest(buf, null, 0x10, 88);
            raiseServerError(map.getInt(1), null);
        } finally { 
            releaseBuffer(buf);
        }
    }

    
    /**
     * Get the transaction helper instance for this connection.
     *
     * The helper is created on first use and then reused.
     *
     * @return The transaction instance for this connection.
     */

    
    final synchronized TransactionHelper getHelper()
        throws java.sql.SQLException
    {
        if (transactionHelper == null) {
            transactionHelper = new TransactionHelper(this);
        }
        return (TransactionHelper) transactionHelper;
    }
    
    /**
     * True unless the type decoded from versionCode is one of the Micro or Auto codes, which also
     * skip option sending and error detail retrieval.
     */
    final boolean isStandardServer() {
        return !(isMicro() || isAuto());
    }


    
    /**
     * Leaves the channel itself open. Callers either close it first, as disconnect does, or hand
     * it to a clone, as reincarnate2 does. clearPendingActions empties the queue objects, which a
     * clone shares.
     */
    private void clearChannelState()
    {
        autoCommitFlag = false;
        chan      = null;
        sendStatusFlag = false;
        metaData       = null;
        statementKey = 0;
        
        warnings = null;
        statementCache = null;
        
        currentStatement = null;
        clearPendingActions();
        bufferPool = null;
    }

    
    /**
     * clearState needs the open channel, so it runs before closeChannel. Statistics are printed
     * only when DriverManager has a log writer.
     */
    final synchronized void disconnect() throws java.sql.SQLException
    {
        clearState();
        closeChannel(true);
        
        if (DriverManager.getLogWriter() != null) {
            DriverManager.println(statistics.toString());
        }
        
        clearChannelState();
    }

    /**
     * Removes all warnings
     */
    
    public final synchronized void clearWarnings() throws java.sql.SQLException
    {
        warnings = null;
    }

    /**
     * Close the connection
     */
    
    public final synchronized void close() throws java.sql.SQLException
    {
        // Acts only while the open flag is set, so closing an already closed connection does
        // nothing. With a listener registered, the connection stays open and the listener decides
        // what happens.
        if (autoCommitFlag) {
            if (listener == null) {
               disconnect();
            } else {
               listener.connectionClosed();
            }
        }
    }

    /**
     * Commit a transaction
     */
    
    public final synchronized void commit() throws java.sql.SQLException
    {
        // Contacts the server only when a transaction is active and either manual commit mode is
        // on or the transaction has work. Open result sets are closed first, and txActive stays
        // set afterwards.
        checkOpen();
        if (txActive && (autoCommitMode == 88 || txDirty)) {
            if (openResultSets != null) {
                closeResultSets();
            }  

            MimBuf buf = acquireDefaultBuffer();
            try {
                buf.abort(0);   /* commit */
            } finally {
                releaseBuffer(buf);
            }
            commitCount++;
            txDirty = false;
        }
    }

    
    public final java.sql.Statement createStatement() throws java.sql.SQLException
    {
        checkOpen();
        return new Statement(this, 
                java.sql.ResultSet.TYPE_FORWARD_ONLY, 
                java.sql.ResultSet.CONCUR_READ_ONLY,
                holdability);
    }

    
    public final synchronized boolean getAutoCommit() throws java.sql.SQLException
    {
        checkOpen();
        // True only in mode 90 without pending transaction work. For example, after
        // startTransaction in mode 90 it reports false until commit or rollback clears txDirty.
        return (autoCommitMode == 90 && (!txActive || !txDirty));
    }

    
    public final String getCatalog() throws java.sql.SQLException
    {
        // Reports no catalog once the connection is verified open.
        checkOpen();
        return null;
    }

    
    public final synchronized java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException
    {
        checkOpen();
        // Built once and cached until clearChannelState drops it.
        if (metaData == null) {
            metaData = new DatabaseMetaData(this);
        }
        return (java.sql.DatabaseMetaData)metaData;
    }

    
    public final synchronized int getTransactionIsolation() throws java.sql.SQLException
    {
        checkOpen();
        // isolationLevel holds the server code, so it is translated back to the JDBC constant
        // here.
        return DriverUtil.toJdbcIsolation(isolationLevel);
    }

    
    public final synchronized java.sql.SQLWarning getWarnings() throws java.sql.SQLException
    {
        // Skips checkOpen, so warnings stay readable after the connection is closed.
        return warnings;
    }

    
    public final synchronized boolean isClosed() throws java.sql.SQLException
    {
        // Both the open flag and the channel flag must be set for the connection to count as open.
        return !(autoCommitFlag && sendStatusFlag);
    }

    
    public final synchronized boolean isReadOnly() throws java.sql.SQLException
    {
        checkOpen();
        return (readOnlyMode == 31);
    }

    
    /**
     * Sends the JDBC text and returns the server's rewritten SQL, repeating the request only while
     * the server answers -12301; any other error propagates. The header size in 4-byte words
     * assumes one byte per character below version 65 and three above. For 10 characters that
     * gives 4 + 9/4 + 1 = 7 words or 4 + 29/4 + 1 = 12 words.
     */
    public final synchronized String nativeSQL(String jdbcSQL)
    throws java.sql.SQLException
    {
        checkOpen();

        boolean trylong = true;
        String  sql     = "";
        int len = jdbcSQL.length();

        do {
            MimBuf buf = acquireDefaultBuffer();
            try {
                /* Send it */
    
                IntMap map = buf.beginRequest();
                if (serverVersion < 65) {
                    map.setHeader(4 + (len - 1) / 4 + 1, 4);
                    map.setInt(4, len);                 // Length of string
                    map.seek(5);
                    map.writeStr(jdbcSQL);
                } else {
                    map.setHeader(4 + (len * 3 - 1) / 4 + 1, 4);
                    map.setInt(4, len);                 // Length of string
                    map.seek(5);
                    map.writeNcharStr(jdbcSQL);
                }

                /* Get the answer */
       
                try {
                    // Any SQLException sets the flag again, so only -12301, which is swallowed
                    // below, leads to another pass.
                    trylong = false; // Dont try again
                    // Request codes differ by version, and the reply holds the length in word 4
                    // with the characters from word 5.
                    map = (serverVersion < 65) ? buf.requestRows(27) : buf.requestRows(30);
                    map.seek(5);
                    sql = map.readStrLatin1orNcharChars(map.getInt(4));
                } catch (java.sql.SQLException err) {
                    trylong = true;
                    if (err.getErrorCode() != -12301) {
                        throw err;
                    }
                }
            } finally {
                releaseBuffer(buf);
            }
            
        } while (trylong);
        return sql;
    }

    
    /**
     * Calls carry the cursor mode shifted left by 6 as their flags, with forward-only, read-only
     * defaults.
     */
    public final synchronized java.sql.CallableStatement prepareCall(String sql) throws java.sql.SQLException
    {
        checkOpen();

        char[] sqlArray = sql.toCharArray();
        return new CallableStatement(this, sqlArray, sqlArray.length, getCursorMode()<<6, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY,holdability);
    }

    
    public final synchronized java.sql.PreparedStatement prepareStatement(String sql)
    throws java.sql.SQLException
    {
        checkOpen();

        char[] sqlArray = sql.toCharArray();
        return new PreparedStatement(this, sqlArray, sqlArray.length, getCursorMode() << 6,
                java.sql.ResultSet.TYPE_FORWARD_ONLY, 
                java.sql.ResultSet.CONCUR_READ_ONLY,
                holdability);
    }

    
    /**
     * Mirrors commit with abort(1), ending the transaction the same way and counting it in
     * commitCount.
     */
    public final synchronized void rollback() throws java.sql.SQLException
    {
        checkOpen();
        if (txActive && (autoCommitMode == 88 || txDirty)) {
            if (openResultSets != null) {
                closeResultSets();
            }  
            MimBuf buf = acquireDefaultBuffer();
            try {
                buf.abort(1);   // Rollback
            } finally {
                releaseBuffer(buf);
            }
            commitCount++;
            txDirty = false;
        }
    }

    
    /**
     * Both directions commit first, so any running transaction ends before the mode changes. The
     * new mode is only recorded here; the server sees it on the next request through
     * performBufferedActions.
     */
    public final synchronized void setAutoCommit(boolean autoCommit) throws java.sql.SQLException
    {
        checkOpen();
        if (autoCommit) {
            commit();
            if (autoCommitMode != 90) {
                setTransactionMode(90);
            }
        } else {
            commit();
            if (autoCommitMode != 88) {
                setTransactionMode(88);
            }
        }
    }

    /**
     * The asserts document the preconditions: only 88 or 90 are valid, and callers must already
     * have checked that the mode differs.
     */
    private final void setTransactionMode(int mode)
    {
        assert mode == 90 || mode == 88;
        assert autoCommitMode != mode;
        autoCommitMode = mode;
        stateDirty = true;
    }
    
    
    /**
     * Accepts any catalog once the connection is verified open.
     */
    public final synchronized void setCatalog(String catalog) throws java.sql.SQLException
    {
        checkOpen();
    }

    /**
     * Set the connection to read-only.
     *
     * @param    readOnly Set connection to read-only
     */

    
    public final synchronized void setReadOnly(boolean readOnly) throws java.sql.SQLException
    {
        checkOpen();
        // Recorded locally only; performBufferedActions sends it before the next request.
        this.readOnlyMode = readOnly ? 31 : 0;
        stateDirty = true;
    }

    
    public final synchronized void setTransactionIsolation(int level) throws java.sql.SQLException
    {
        checkOpen();
        // Stored as the server code; like read-only, it is sent lazily.
        this.isolationLevel = DriverUtil.toServerIsolation(level);
        stateDirty = true;
    }

    // Package methods

    
    public final void addWarning(java.sql.SQLWarning warning)
    {
        // Appends through setNextWarning, which in java.sql adds to the end of the existing chain.
        if (warnings == null)
            warnings = warning;
        else
            warnings.setNextWarning(warning);
    }

    
    /**
     * Every buffer is tied to this connection and to the pooling flag taken from the handshake.
     */
    public final MimBuf newMimBuf(int sessionSize)
    {
        MimBuf ret =  new MimBuf(this, sessionSize, useBufferPool);
        return ret;
    }    

    /*
     * Executes a prepared request and reads the reply. The map must be a part
     * of the provided buffer, and the same map variable must still be used to
     * inspect the response.
     * 
     * This method must be the only one using the provided map.
     */

    
    final void executeRequest(MimBuf buf, StatementBase ref, int requestSize, int command)
    throws java.sql.SQLException
    {
        // Prepare output buffer
        checkOpen();
        // The order matters. beginRequest settles any earlier state, sendPacket writes the
        // request, flushRequest pushes it out and arms cancellation, and receivePacket reads the
        // reply into the same byte array the map views. Callers then read results through the map
        // they built.
        beginRequest(ref);
        IntMap map = buf.getCachedMap();
        
        // Perform request
        sendPacket(ref, map, requestSize, null, 0, command);    
        flushRequest(ref);
    
        // Read the response and prepare an IntMap
        int curLen = receivePacket(ref, map, 0); 
        
        // The handshake reply needs at least 20 bytes; if the first packet brought 12, readChunk
        // fetches the remaining 8.
        if (command==-32 && curLen < 20) {
            curLen += readChunk(ref, map.getBytes(), curLen, 20-curLen);  
        }
        releaseCursor(ref);
        statistics.addBytes(requestSize, curLen);
    }

    
    /**
     * Skips checkOpen and leaves protocolState as receivePacket set it. The caller must finish
     * with endRequest; otherwise the next beginRequest treats the rest as an unread reply and
     * drains it.
     */
    final void executeRequestLimited(MimBuf buf, StatementBase ref, int requestSize, int maxReceive, int command)
    throws java.sql.SQLException
    {
        // Prepare output buffer
        IntMap map = buf.getCachedMap();
        
        beginRequest(ref);
        sendPacket(ref, map, requestSize, null, 0, command);
        flushRequest(ref);
        
        // Read the response and prepare an IntMap
        int curLen = receivePacket(ref, map, maxReceive); 
        
        statistics.addBytes(requestSize, curLen);
    }
    
    final void endRequest(StatementBase ref) throws java.sql.SQLException
    {
        releaseCursor(ref);
    }

    /**
     * Under lockObject it saves pending rows and drains an unread reply into smallBuffer. It then
     * sends buffered options and statement actions, and only then marks ref as current, enters the
     * writing state 2 and clears timedOut.
     */
    private void beginRequest(StatementBase ref) throws java.sql.SQLException
    {
        synchronized (lockObject)
        {
            if (pendingRows != null)
            {
                pendingRows.saveToBuffer();
                pendingRows = null;
            }

            // Any state other than free means an earlier reply was not read to the end, for
            // example after executeRequestLimited without endRequest.
            if (protocolState != 1)
            {
                // A previous reply has not been read completely; read it now
                receivePacket(ref, smallBuffer.getCachedMap(), 0);
                releaseCursor(ref);
            }

            // Perform any actions concerning cursors/statements from previous statements

            performBufferedActions();

            currentStatement = ref;
            protocolState    = 2;
            timedOut         = false;
        }
    }

    /**
     * Is called when all parameters to the statement has been sent
     */
    private void flushRequest(StatementBase ref) throws java.sql.SQLException
    {
        // A failed flush closes the channel before rethrowing. State 5 means cancel() arrived
        // while writing: moving to 3 first lets cancel() send its packet now that the request is
        // complete.
        synchronized (lockObject)
        {
            try {
                chan.flush();
            } catch (java.sql.SQLException se) {
                closeChannel(true);
                throw se;
            }

            if (protocolState == 5)
            {
                /* A cancel was received while sending */
                protocolState = 3;
                cancelIfActive(ref);
            }
            else
            {
                protocolState = 3;
            }
        }
    }
    
    /*
     * Sends the contents of map (up to maxPos) and then stream to the transport.
     * Note that the map uses the same underlying byte array as the buffer.
     */
    private void sendPacket(StatementBase stmt, IntMap map, int maxPos, InputStream stream, int streamLen, int command) 
        throws java.sql.SQLException
    {
        // Word 1 carries the total length, stream bytes included, in the channel's wire form, and
        // word 2 carries the command; the stream bytes follow the first maxPos bytes of the map's
        // array.
        map.setInt(1, chan.toWireLength(maxPos + streamLen));
        map.setInt(2, command);

        byte[] buf = map.getBytes();
        int length = streamLen;
        try { 
            /* Send the data to transport */
            System.currentTimeMillis();
            if (length > 0) {
                chan.writeStream(buf, 0, maxPos, stream, length);
            } else {
                chan.write(buf, 0, maxPos);
            }
        } catch (java.sql.SQLException se) {
            closeChannel(true);
            throw se;
        }
    }
    
    
    /**
     * Registers rows that are saved to their buffer before the next request starts.
     */
    final void setPendingRows(PendingRows rows) throws java.sql.SQLException{
        pendingRows = rows;
    }

    /**
     * Reads until the length announced in word 1 is complete, or until maxReceive bytes have
     * arrived when maxReceive is positive. The timeout is the statement timeout in milliseconds,
     * or timeoutMs when that is zero. It applies only until the first chunk arrives and is then
     * switched off. Example: with maxReceive 0, a 100-byte first chunk announcing 300 keeps
     * reading until 300.
     */
    private int receivePacket(StatementBase ref, IntMap receivedResponse, int maxReceive)    throws java.sql.SQLException
    {      
        byte[] buf = receivedResponse.getBytes();
        int bufferLen = buf.length;
        
        int resLen        = 0;  // Total chunk length
        int packLen       = 4;  // Total response length
        boolean clearReceived = false;

        boolean first = true;
        int timeout = 0;
        if (ref != null)
            timeout = ref.getTimeout() * 1000;
        if (timeout == 0)
            timeout = timeoutMs;
        if (timeout > 0) setSocketTimeout(timeout);
        
        int limit;
        if (maxReceive > 0)
            limit = Math.min(bufferLen, maxReceive);
        else
            limit = bufferLen;
        
        while (resLen < packLen && (resLen < maxReceive || maxReceive == 0)) {
            /* Receive fragments as long as we still miss something */
            int want = limit-resLen;
            int curLen = readChunk(ref, buf, resLen, want);
            if (first) {
                synchronized (lockObject)
                {
                    // After the first chunk, state 4 stops cancel(), which acts only in state 3,
                    // from sending a cancel packet into a reply already arriving.
                    protocolState = 4;
                }
                first = false;
                if (timeout !=0 ) setSocketTimeout(0);
            }
            // A negative count means the stream ended, which is reported as -22015.
            if (curLen < 0) {
                /*  EOS */
                throw DriverUtil.error(-22015);
            }
            resLen += curLen;
            if (!clearReceived && resLen >= 4) {
                /* All initial lengths are possible to get right now */
                packLen = receivedResponse.getInt(1);
                clearReceived = true;
                // Fails with -22046 when the announced packet, or the requested maxReceive, would
                // not fit in this buffer.
                if ((maxReceive == 0 && packLen > bufferLen) || (maxReceive > 0 && maxReceive > bufferLen ))
                {
                    throw DriverUtil.error(-22046, "Connection.readFromServer (packLen=" + packLen + 
                        ", curLen=" + resLen + ", bufLen=" + bufferLen + ", maxReceive=" + maxReceive + ")");
                }
            }
        }
        // The length is passed through the channel's clampLength, using maxReceive when it is set,
        // and that is what callers receive.
        packLen = chan.clampLength(buf, 0, maxReceive==0?packLen:maxReceive, packLen);
        return packLen;
    }
    

    /**
     * A socket timeout cancels ref if it is the active statement, disables the timeout, marks
     * timedOut and returns the bytes already transferred, possibly 0, so receivePacket keeps
     * reading. While interrupted, a timeout with no bytes raises DriverUtil.aborted instead.
     * Channel errors from -21999 to -21000 close the channel.
     */
    final int  readChunk(StatementBase ref, byte[] data, int offset, int length) 
        throws java.sql.SQLException
    {     
        int ret = 0;
        try {
            ret = chan.read(data, offset, length);
        } catch (java.io.InterruptedIOException iio) {
            if (ref != null) 
                cancelIfActive(ref);  // Cancel possible statement open
            setSocketTimeout(0);      // Timeout disabled followed by readBytes
            timedOut = true;
            if (interrupted && iio.bytesTransferred == 0)
                throw DriverUtil.aborted();
            ret = iio.bytesTransferred;
        } catch (java.sql.SQLException se) {
            if (se.getErrorCode() >= -21999 && se.getErrorCode() <= -21000) {
                closeChannel(true);
            }
            throw se;
        }

        return ret;
    }
    

    /**
     * Returns the protocol to the free state 1, so the next beginRequest has no unread reply to
     * drain.
     */
    private void releaseCursor(StatementBase ref) throws java.sql.SQLException
    {
        if (ref != null)    setSocketTimeout(0);   // Disable timeout
        synchronized (lockObject)
        {
            protocolState = 1;
            currentStatement = ref;
        }
    }

    
    /**
     * Allows 999 skip calls. Counted bytes are added to the statistics first, and -22046 is raised
     * only when bytes still remain after the last allowed call; any channel error closes the
     * channel.
     */
    final void skipServerBytes(long skipBytes) throws java.sql.SQLException
    {
        long   remainingBytes = skipBytes;
        int totalBytesSkipped = 0;
        int timeout = 1000;
        
        try {
            while (remainingBytes > 0 && --timeout > 0) {
                int bytesSkipped = (int)chan.skip(remainingBytes);
                totalBytesSkipped += bytesSkipped;
                remainingBytes    -= bytesSkipped;
            }
            statistics.addBytes(totalBytesSkipped, 0);
            if (timeout <= 0) {
                throw DriverUtil.error(-22046, "skpSrv");
            }
        } catch (java.sql.SQLException se) {
            closeChannel(true);
            throw se;
        }
    }

    private void setSocketTimeout(int msecs) throws java.sql.SQLException {
        chan.setTimeout(msecs);
    }

    /**
     * Sends actions to server that could not be buffered
     * previously due to protocol state.
     *
     */
    
    public final void performBufferedActions() throws java.sql.SQLException
    {
        // Micro and Auto servers get no options request. Otherwise only changed settings are sent,
        // with -1 for unchanged ones; for example, changing only the isolation sends
        // setOptions(newLevel, -1, -1, -1).
        boolean noState = isMicro() || isAuto();
        
        // Standard buffer update
        if (stateDirty && !noState) {
            if (isolationLevel != sentIsolation
                    || readOnlyMode != sentReadOnly
                    || autoCommitMode != sentAutoCommit) {
                stateDirty = false;
                smallBuffer.setOptions(isolationLevel == sentIsolation ? -1 : isolationLevel,
                        readOnlyMode == sentReadOnly ? -1 : readOnlyMode, 
                        autoCommitMode == sentAutoCommit ? -1 : autoCommitMode, 
                        -1);
                sentIsolation = isolationLevel;
                sentReadOnly = readOnlyMode;
                sentAutoCommit = autoCommitMode;
            }
        }

        int stmt;
        MimBuf buf;

        // Init 
        stateDirty = false;
        
        synchronized(this)
        {
            // Each queued id is also removed from completedActions before release, so the second
            // loop never sets cursor state on a statement that was just released. pop returning 0
            // ends the loop, so id 0 cannot be queued.
            do {
                stmt = pendingActions.pop();
                if (stmt != 0) {
                    completedActions.remove(stmt);
                    buf = acquireDefaultBuffer();
                    try {
                        buf.release(stmt);
                    } catch (java.sql.SQLException e) {
                        // Ignored: there is no caller to report the failure to
                    } finally {
                        releaseBuffer(buf);
                    }
                }
            } while (stmt != 0);

            // Close statements

            do {
                // Whatever remains in completedActions gets cursor state 1 on the server, one
                // request per id.
                stmt = completedActions.pop();
                if (stmt != 0) {
                    buf = acquireDefaultBuffer();
                    try {
                        buf.setCursorState(stmt, 1);
                    } catch (java.sql.SQLException e) {
                        // Ignored: there is no caller to report the failure to
                    } finally {
                        releaseBuffer(buf);
                    }
                }
            } while (stmt != 0);
        }
    }

    
    final String getCatalogName()
    {
        return catalogName;
    }

    
    /**
     * Sends the command-56 status request with an extended header and raises any returned error.
     * interrupted is set for the duration, so a timeout with no reply aborts instead of hanging;
     * isValid relies on that.
     */
    final void sendStatusQuery(int nodeId, int slotId) throws java.sql.SQLException
    {
        interrupted = true;
        MimBuf buf = acquireDefaultBuffer();
        try {
            IntMap map = buf.createMap(null, 3);
            IntMap mapSys = buf.intMap(6);
            map.setInt(1, 0);
            map.setInt(2, buf.connection.getUserId());
            map.setInt(3, 0);
            mapSys.setExtendedHeader(4, 4, 4);
            mapSys.setInt(4, -4);
            buf.connection.executeRequest(buf, null, mapSys.getRequestSize(), 56);
            raiseServerError(map.getInt(1), null);
        } finally {
            releaseBuffer(buf);
            interrupted = false;
        }
    }

    
    final void raiseError(int errcode)
        throws java.sql.SQLException
    {
        raiseServerError(errcode, null);
    }

    // Positive codes become warnings on the statement, the others are added to the exception chain
    private static java.sql.SQLException chainException(java.sql.SQLException m_status, StatementBase ref,
                                              String text, String state, 
                                              int code, int errtype, int errcode)
    {
        // Code 90 is mapped to -14006 first, so it lands in the error branch. Zero also goes to
        // that branch, and warnings are dropped when ref is null.
        if (code == 90)
            code = -14006;
        
        if (code > 0) {
            if (ref != null)
                ref.addWarning(new SQLWarning(text, state, code, errtype, errcode));
        } else {
            java.sql.SQLException next = new SQLException(text, state, code, errtype, errcode); 
            if (m_status == null) {
                m_status   = next;      // Not chained yet
            } else {
                m_status.setNextException(next);
            }
        }
        return m_status;
    }
    
    /**
     * Reads the error returned from server and creates a chain of SQL and/or warnings.
     *
     * Positive ones are just warnings, negative represent executions that have failed and thus will be chained together
     * and thrown.
     *
     * @param retcode The return code from the server
     * @param ref The statement to which warnings may be added
     * @return A SQLException object
     *
     */
    private java.sql.SQLException fetchErrorDetails(int retcode, StatementBase ref) throws java.sql.SQLException {
        MimBuf buf  = mainBuffer;
        IntMap map  = buf.createMap( null, 3);
        IntMap mapSys = buf.intMap(5);
        java.sql.SQLException m_status = null;     // Start of a SQLException chain
        
        int subretcode = 0;

        for (int i=0; i < 5; i++) {
            map.setInt(1, 0);
            map.setInt(2, buf.connection.getUserId());
            mapSys.setHeader(3, 3);
            // Transmit to server
            int requestLen = mapSys.getInt(3);
            buf.connection.executeRequest(buf, null, mapSys.getRequestSize(), 120);
    
            // Get answer
            subretcode = map.getInt(1);
            if (subretcode == -19053) {
                buf.backoff((requestLen<<2)<<2);
                map  = buf.intMap(3);
                mapSys = buf.intMap(5);
            } else {
                break;
            }
        }
        if (subretcode != 0) {
            // Any other non-zero answer after the retries becomes a plain exception with state
            // HY000.
            throw new java.sql.SQLException("","HY000",subretcode);
        }
        
        int pos;
        int errtype = -1, errcode = -1;
        int prevRetcode = retcode;
        int warnings    = 0;
        String text = "", state = "";

        // Word 2 both bounds the tag list and serves as the base position from which string
        // payloads are located.
        int databaseVersion = mapSys.getInt(2);
        int index = 4;
        while (index < databaseVersion) {
            int error = mapSys.getInt(index++);

            switch (error) {
                case 33:          // message number
                    // A second or later message tag flushes the fields collected so far as one
                    // entry and resets them. For example, tags 33(-100), 36, 33(5), 36 yield an
                    // exception for -100 and, at the end, a warning for code 5.
                    if (warnings++ != 0) {
                        m_status = chainException(m_status, ref,
                                text, state, prevRetcode, errtype, errcode);
                        errtype = -1;
                        errcode = -1;
                        text = "";
                        state = "";
                    }
                    prevRetcode = mapSys.getInt(index++);
                    index++;  // skip message index
                    break;
                case 39:          /* type in RDBError */
                    errtype = mapSys.getInt(index++);
                    index++;
                    break;
                case 42:          // error code
                    errcode = mapSys.getInt(index++);
                    index++;
                    break;
                case 38:          // SQL state
                    pos = mapSys.getInt(index++);
                    int len = mapSys.getInt(index++);
                    // The reader is moved to the payload position relative to the base, and len *
                    // 3 bytes are read as NCHAR text.
                    mapSys.setIntPos(databaseVersion, pos + 4);
                    state =  mapSys.readNCHARStr(len * 3);
                    break;
                case 36:          // message text
                    pos = mapSys.getInt(index++);
                    len = mapSys.getInt(index++);
                    mapSys.setIntPos(databaseVersion, pos + 4);
                    text = mapSys.readNCHARStr(len * 3);
            
                    break;

                // Unknown tags still carry two value words, which are skipped to keep the pairs
                // aligned.
                default:          // Ignore all other tags
                    index++;
                    index++;
                    break;
            }
            
        }

        // The last message is always emitted; with no tags at all this yields one entry for the
        // original retcode with empty text.
        m_status = chainException(m_status, ref, text, state, prevRetcode, errtype, errcode);

        return m_status;
    }

    /**
     * Reads the errors/warnings returned from server and creates a chain of SQL and/or warnings.
     *
     * Positive ones are just warnings, negative represent executions that have failed and thus will be chained together
     * and thrown.
     *
     * @param retcode The return code from the server
     * @param ref The statement to which warnings may be added
     */

    
    final void raiseServerError(int retcode, StatementBase ref) 
        throws java.sql.SQLException
    {
        // Codes 0 and 1 mean success and return at once; -16229 after a read timeout becomes
        // DriverUtil.aborted.
        if (retcode < 0 || retcode > 1) {
            if (retcode == -16229 && timedOut)
                throw DriverUtil.aborted();

            java.sql.SQLException m_status = null;     // Start of a SQLException chain
            SQLException msgFailure = null;

            try {
                /* If SQL/Mobile */
                if (this.isMicro() || this.isAuto()) {
                    ;
                } else if (this.serverVersion < 65) {
                        // Servers below 65 answer command 100 with a table of fixed-size entries,
                        // retried on -19053 the same way as in fetchErrorDetails.
                        MimBuf buf  = mainBuffer;
                        IntMap map  = buf.createMap( null, 3);
                        IntMap mapSys = buf.intMap(5);
                        int subretcode = 0;

                        for (int i=0; i < 5; i++) {
                            map.setInt(2, buf.connection.getUserId());
                            mapSys.setHeader(5, 5);
                            int requestLen = mapSys.getInt(3);
                            mapSys.setInt(4, 0);
                            mapSys.setInt(5, 0);
                            map.setInt(1, 0);
                            buf.connection.executeRequest(buf, null, mapSys.getRequestSize(), 100);

                            subretcode = map.getInt(1);
                            if (subretcode == -19053) {
                                buf.backoff((requestLen<<2)<<2);
                                map  = buf.intMap(3);
                                mapSys = buf.intMap(5);
                            } else {
                                break;
                            }
                        }
                        if (subretcode != 0) {
                            throw new java.sql.SQLException("","HY000",subretcode);
                        }
                        
                        // Word 2 is the string base, word 6 the entry count, word 7 the entry size
                        // in words and word 8 the offset of the first entry. With size 50 and
                        // first offset 20, the second entry starts at word 70.
                        int messages    = mapSys.getInt(2);
                        int nav         = mapSys.getInt(6);
                        int size        = mapSys.getInt(7);
                        int nav1        = mapSys.getInt(8);

                        for (int i = 0;  i < nav; i++) {
                            int returnCode = mapSys.getInt(nav1+size*i);
                            int helpMessID = -1;
                            
                            if (this.serverVersion >= 65) {
                                helpMessID = mapSys.getInt(nav1+size*i+46);
                            }
                            
                            if (returnCode == 90) {
                                returnCode = -14006;
                            }
                            // Codes whose top two bits are binary 10, such as 0x80000001 (>>> 30
                            // gives 2), are replaced by -14043.
                            if ((returnCode >>> 30) == 2) {
                                returnCode = -14043;
                            }

                            // Each entry holds the text position and length in its words 1 and 2,
                            // and the state position and length in words 3 and 4.
                            mapSys.setIntPos(messages, mapSys.getInt(nav1+size*i+1));
                            String text = mapSys.readStr(mapSys.getInt(nav1+size*i+2));
                            mapSys.setIntPos(messages, mapSys.getInt(nav1+size*i+3));
                            String state = mapSys.readStr(mapSys.getInt(nav1+size*i+4));
        
                            if (returnCode > 0) {
                                if (returnCode == 91) {
                                    state="01000";
                                }
                                if (ref != null) 
                                    ref.addWarning(new SQLWarning(text, state, returnCode, helpMessID, -1));
                            } else {
                                // The standard SQLSTATE 28000, for failed authorization, is turned
                                // into 08004, for a rejected connection, on this code.
                                if (returnCode == -14006 && state.equals("28000")) {
                                    state="08004";
                                }
                                java.sql.SQLException next = new SQLException(text, state, returnCode, helpMessID, -1); 
                                if (m_status == null) {
                                    m_status   = next;      // Not chained yet
                                } else {
                                    m_status.setNextException(next);
                                }
                            }
                        }
                } else {
                    m_status = fetchErrorDetails( retcode, ref);
                }
            } catch (java.sql.SQLException e) {
                // Error extracting error desc ?
                msgFailure = new SQLException("Error "+e.getErrorCode()+" while retrieving error description for "+retcode, "HY000", e.getErrorCode(), -1, -1);
            }

            // Only negative codes and 90 throw; other positive codes leave their warnings on ref
            // and return normally.
            if (retcode < 0 || retcode == 90) {
                if (m_status == null) {
                    m_status = new SQLException("Error "+retcode, "HY000", retcode, -1, -1); 
                }                  
                if (msgFailure != null) {
                    m_status.setNextException(msgFailure);
                }
                throw m_status;
            }
        }
    }

    /**
     * Closes only while the channel flag is set, so later calls do nothing.
     */
    private void closeChannel(boolean noStatus)
    {
        if (sendStatusFlag) {
            chan.close();
            sendStatusFlag = false;
        }
    }

    /**
     * Checks that the connection is open, otherwise throws an SQLException.
     *
     * @exception    SQLException    if the connection is closed
     */

    
    final void checkOpen() throws java.sql.SQLException
    {
        // Reports -22042 whenever isClosed is true, including after a failed constructor or on the
        // old object left behind by reincarnate2.
        if (isClosed()) {
            throw DriverUtil.error(-22042);    // Connection is closed
        }
    }
    
    final int getServerVersion() { return serverVersion; }

    
    /**
     * Logs a still-open connection when tracing is on, then closes the channel and ignores any
     * exception.
     */
    protected final void finalize() throws java.sql.SQLException
    {
        if (autoCommitFlag && Tracer.traceEnabled)
        {
            String message = "MIMJDBC Connection " + this.userId + " is finalized";
            Tracer.logError(message);
        }
        
        try{
            closeChannel(true);
        }catch (Exception e){} // Just ignore any problem here
    }

    
    /**
     * In state 3, with the request sent and no reply yet, an 8-byte packet with length 8 and
     * command -184 goes out at once and the state moves to 6. Encrypted channels get no cancel. In
     * writing state 2 the request is only marked, with 5, so flushRequest sends it later; other
     * states ignore the call.
     */
    public final void cancel() throws java.sql.SQLException
    {
        
        if (protocolState == 3)
        {
            if (chan.isEncrypted() ) return; 

            if (cancelBuffer == null) {

                /* Create a special buffer */
                cancelBuffer = newMimBuf(1000);
            }

            IntMap map  = cancelBuffer.getCachedMap();

            // Create an empty block that should be sent
            map.setInt(1, 8);  // just 1 packet
            map.setInt(2, -184);  // Send a cancel

            try {
                chan.write(map.getBytes(), 0, 8);
                statistics.addBytes(0, 8);
                chan.flush();
            } catch (java.sql.SQLException se) {
                closeChannel(true);
                throw se;
            }
            protocolState = 6;
        } else if (protocolState == 2)
        {
            //set state for cancel to be send when the current statement  will be sent to the server
            protocolState = 5;
        }
    }

    
    protected final void cancelIfActive(StatementBase ref) 
        throws java.sql.SQLException
    {
        // If ref is the current statement then cancel the active protocol

        synchronized (lockObject)
        {
            // Matching uses equals, so only the statement that started the current request can
            // cancel it.
            if (currentStatement != null && currentStatement.equals(ref))
                cancel();
        }
    }
    
    
    protected final java.sql.Date getSessionDate()
    {
        // The stored yyyy-mm-dd string goes through java.sql.Date.valueOf; without a fixed date
        // the current time is used.
        if (fixedDate) {
            return java.sql.Date.valueOf(fixedDateString);
        } else {
            return new java.sql.Date(new Date().getTime());
        }
    }

    
    /**
     * Sends command 97 from dbgBuf with the caller's request size. On -19053 the buffer grows by
     * (requestLen << 2) + 100 bytes, 140 for requestLen 10, before the error is raised. The
     * caller's map is returned on success.
     */
    public final IntMap  DSDBG3(IntMap map) 
    throws java.sql.SQLException 
    {
        MimBuf buf  = dbgBuf;
        
        IntMap cache = buf.createMap(null, 3);
        cache.setInt(1, 0);
        cache.setInt(2, buf.connection.getUserId());
        buf.connection.executeRequest(buf, null, map.getRequestSize(), 97);
        int retcode = cache.getInt(1);     // Fetch return code
        if (retcode == -19053) {       
            int requestLen = map.getInt(3);
            buf.backoff((requestLen << 2) + 100); 
       }
        raiseServerError(retcode, null);
        return map;
        
    } // DSDBG3

    final void checkHoldability(int holdability) throws java.sql.SQLException {
        // Only servers below version 32 reject a holdability other than CLOSE_CURSORS_AT_COMMIT,
        // with error -22078.
        if (holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT && this.serverVersion < 32) {
            throw DriverUtil.error(-22078, "Holdable cursors", "Selnerio 8.2 servers and older");
        }
    }

    
    /**
     * Uses the caller's type and concurrency but the connection's current holdability.
     */
    public final java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException
    {
        return new Statement(this, resultSetType, resultSetConcurrency, holdability);
    }

    
    public final java.sql.PreparedStatement prepareStatement(String sql,int resultSetType, int resultSetConcurrency)
    throws java.sql.SQLException
    {
        char[] sqlArray = sql.toCharArray();
        return new PreparedStatement(this, sqlArray, sqlArray.length,  getCursorMode() << 6, resultSetType, resultSetConcurrency, holdability);
    }

    
    public final java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
    throws java.sql.SQLException
    {
        char[] sqlArray = sql.toCharArray();
        return new CallableStatement(this, sqlArray, sqlArray.length,  getCursorMode() << 6, resultSetType, resultSetConcurrency, holdability);
    }

    
    public final Map getTypeMap() throws java.sql.SQLException
    {
        // Created empty on first request; setTypeMap stores the given reference, and storing null
        // makes the next call create a new empty map.
        if (typeMap == null) {
            typeMap = new HashMap();
        }
        return typeMap;
    }

    
    public final void setTypeMap(Map map) throws java.sql.SQLException
    {
        this.typeMap = map;
    }

    
    final void notifyStatement(StatementBase statement)
    {
        // A key of 0 means no statement key is held; clearChannelState resets it to 0.
        if (statementKey != 0)
            StatementBase.releaseKey(statementKey, statement);
    }

    /**
     * Used for logon errors on servers below version 65. It fetches the message list with command
     * 46, retried on -19053, then builds a linear exception chain with the given SQL state.
     * Message 90 becomes -14006, and the chain is thrown whenever retcode is non-zero.
     */
    private void raiseLegacyError(int retcode, String secondid) throws java.sql.SQLException
    {
        SQLException first  = null; /* The first exception */
        SQLException last   = null;       /* The last exception */
        
        /* Check the return code that records the error situation */
        if (retcode !=0 ) {
            MimBuf buf  = mainBuffer;
            IntMap map  = buf.createMap( null, 3);
            IntMap mapSys = buf.intMap(6);
            int subretcode = 0;

            for (int i=0; i < 5; i++) {
                map.setInt(2, buf.connection.getUserId());
                map.setInt(3, 0);
                mapSys.setHeader(3, 3);
                int requestLen = mapSys.getInt(3);
                buf.connection.executeRequest(buf, null, mapSys.getRequestSize(), 46);
                subretcode = map.getInt(1);
                if (subretcode == -19053) {
                    buf.backoff((requestLen<<2)<<2);
                    map  = buf.intMap(3);
                    mapSys = buf.intMap(6);
                } else {
                    break;
                }
            }
            raiseServerError(subretcode, null);

            int int0  = mapSys.getInt(2);
            
            // Message strings are read one after another from word int0 + 1 onward, while each
            // 4-word entry from word 4 gives the message number and, at offset 2, the string
            // length.
            mapSys.seek(int0+1);

            for (int ipos2 = 4; ipos2 < int0; ipos2 += 4) {
                int msgno = mapSys.getInt(ipos2);

                // Pickup each message
                byte[] b = DriverUtil.toBytes(mapSys.readStr(mapSys.getInt(ipos2 + 2)));
                int pos;
                // The text starts after the first 0xFF byte, read as signed -1, and any following
                // spaces, and drops the last byte. For example, a 0xFF byte followed by two
                // spaces, then "Hi" and a terminator, yields "Hi".
                for (pos=0; b[pos]!=-1; pos++)
                    ;
                pos++;
                for (; b[pos]==32; pos++)
                    ;

                String text = new String( b, pos, b.length-pos-1 );
                if (msgno == 90)
                    msgno = -14006;

                SQLException next = new SQLException(text, secondid, msgno);
                
                /* Chain the errors as a linear list */
                
                if (first == null) {
                    first = next;
                    last  = next;
                } else {
                    last.setNextException(next);
                    last = next;       /* Advance to the latest */
                }
            }
            
            // Deliver the message (anyway)

            throw first;
        }
    }
    
    
    public final void setHoldability(int holdability) throws java.sql.SQLException
    {
        // Only the two JDBC holdability constants are accepted, otherwise -22090; the server
        // version check follows before the value is stored.
        if( holdability != java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT && 
            holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT )
            throw DriverUtil.error(-22090, String.valueOf(holdability));
        else
            checkHoldability(holdability);
        this.holdability = holdability;
    }  
    
    
    public final int getHoldability() throws java.sql.SQLException
    {
        return this.holdability;
    }
    
    
    public final java.sql.Savepoint setSavepoint() throws java.sql.SQLException
    {
        // All four savepoint methods report -22000 because savepoints are not supported.
        throw DriverUtil.error(-22000, "savepoints");
    }

    
    public final java.sql.Savepoint setSavepoint(String name) throws java.sql.SQLException{
        throw DriverUtil.error(-22000, "savepoints");
    }     

    
    public final void rollback(java.sql.Savepoint savepoint) throws java.sql.SQLException{
        throw DriverUtil.error(-22000, "savepoints");
    }   
    
    
    public final void releaseSavepoint(java.sql.Savepoint savepoint) throws java.sql.SQLException{
        throw DriverUtil.error(-22000, "savepoints");
    }   
    
    
    public final java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws java.sql.SQLException{
        return new Statement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    
    
    public final java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws java.sql.SQLException{
        char[] sqlArray = sql.toCharArray();
        return new PreparedStatement(this, sqlArray, sqlArray.length, getCursorMode() << 6, 
                                     resultSetType,
                                     resultSetConcurrency,
                                     resultSetHoldability);
    }
    
    
    public final java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws java.sql.SQLException{
        char[] sqlArray = sql.toCharArray();
        return new CallableStatement(this, sqlArray, sqlArray.length, getCursorMode() << 6, 
            resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    
    
    public final java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        // Only NO_GENERATED_KEYS is accepted; anything else fails before a statement is prepared.
        if (autoGeneratedKeys != java.sql.Statement.NO_GENERATED_KEYS) {
            throw DriverUtil.error(-22000, "returning autogenerated keys"); // Not supported
        }
        return this.prepareStatement(sql);
    } 
    
    
    public final java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws java.sql.SQLException {
        // A null or empty column list is treated like no generated keys.
        if (columnIndexes != null && columnIndexes.length > 0) {
            throw DriverUtil.error(-22000, "returning autogenerated keys"); // Not supported
        }
        return this.prepareStatement(sql);
    }

    
    public final java.sql.PreparedStatement prepareStatement(String sql, String[] columnIndexes) throws java.sql.SQLException {
        if (columnIndexes != null && columnIndexes.length > 0) {
            throw DriverUtil.error(-22000, "returning autogenerated keys"); // Not supported
        }
        return this.prepareStatement(sql);
    } 
    
    /**
     * Below version 40 the type is 0. Otherwise it is bits 24 to 30 of versionCode; for example
     * 0x52000000 gives 82.
     */
    private int getServerType() {
        if (serverVersion < 40) return 0;
        return (versionCode & 0x7F000000) >> 24;
    }
    
    /**
     * Types 82 and 88 count as Micro; like isAuto, this suppresses option sending and error detail
     * retrieval.
     */
    private boolean isMicro() {
        if (serverVersion < 40 ) return false;
        int type = getServerType();
        if (type == 82 || type == 88) return true;  // Micro, Micro Experience
        return false;
    }
    
    final boolean isExperienceServer() {
        // Requires version 65 or later, and type 86, 87, 88 or 90; setExplain depends on it.
        if (serverVersion < 65 ) return false;
        int type = getServerType();
        if (type == 86  ||
            type == 87   ||
            type == 88    ||
            type == 90)
        {
            return true;
        }
        return false;
    }
    
    final boolean isRestrictedServer() {
        // Only type 93 qualifies, and only from version 65.
        if (serverVersion < 65 ) return false;
        int type = getServerType();
        if (type == 93) return true;
        return false;
    }

    private boolean isAuto() {
        if (serverVersion < 40 ) return false;
        int type = getServerType();
        if (type == 91 || type == 92) return true;  // Auto, Realtime Auto
        return false;
    }
    
    final int getMajorVersion() {
        // Below version 37, versionCode is a decimal number, so 412 gives major 4, minor 1,
        // release 2 and build 0. From 37 on, bits 11 to 15, 8 to 10, 4 to 7 and 0 to 3 hold the
        // four parts: 0x2A35 gives 5, 2, 3 and 5.
        if (serverVersion < 37) return versionCode/100;
        return (versionCode & 0xF800) >> 11;
    }
    
    final int getMinorVersion() {
        if (serverVersion < 37) return (versionCode/10)%10;
        return (versionCode & 0x0700) >> 8;
    }

    final int getReleaseNumber() {
        if (serverVersion < 37) return versionCode % 10;
        return (versionCode & 0x00F0) >> 4;
    }
    
    final int getBuildNumber() {
        if (serverVersion < 37) return 0;
        return versionCode & 0x000F;
    }
    
    /**
     * Unlisted types, including 0 from old servers and 93, return null; getProductName then falls
     * back to "Engine".
     */
    final String getServerTypeName() {
        switch(getServerType()) {
            case 80 : return "Engine";
            case 81 : return "Mobile";
            case 82 : return "Micro";
            case 83 : return "Realtime Engine";
            case 84 : return "Realtime Mobile";
            case 85 : return "Nano";
            case 86 : return "Experience";
            case 87 : return "Mobile Experience";
            case 88 : return "Micro Experience";
            case 89 : return "Realtime Mobile Experience";
            case 90 : return "Realtime Experience";
            case 91 : return "Auto";
            case 92 : return "Realtime Auto";    
            default: return null;
        }
    }
    
    /**
     * Built once from major.minor and the type name, then cached for the life of this object.
     */
    final String getProductName() {
        String p2;
        if (productName == null) {
        
            productName = "Selnerio SQL " + getMajorVersion() + "."  +
                          getMinorVersion() + " "; 
            if ((p2 = getServerTypeName()) == null) p2 = "Engine";
            productName += p2;
        }
        return productName;
    }

    
    /**
     * isValid() - JDBC 4.0
     * 
     * Tests the connection with a status request to the server, using the given
     * timeout in seconds.
     */    
    
    public final synchronized boolean isValid(int timeout) throws java.sql.SQLException {
        // Negative timeouts fail with -22106. The seconds become the read timeout for the status
        // query, so isValid(5) waits 5000 ms, and 0 means no limit; any SQLException yields false.
        if(timeout < 0)
            throw DriverUtil.error(-22106, "in Connection.isValid(int timeout)");
        
        try {
            timeoutMs = timeout * 1000;
            sendStatusQuery(0,0); 
        } catch(java.sql.SQLException e) {
            return false;
        } finally {
            timeoutMs = 0;
        }
        return true;
    }

    final void addPendingAction(int m_stmt) 
    {
        pendingActions.push(m_stmt);
    }
    
    final void clearPendingActions()
    {
        pendingActions.clear();
        completedActions.clear();
    }
    
    
    /**
     * The slice is copied through a String, so later changes to stm do not affect the statement.
     */
    public final synchronized java.sql.PreparedStatement prepareStatement(char[] stm, int offset, int length) throws java.sql.SQLException
    {
        checkOpen();
        char[] sqlArray = new String(stm, offset, length).toCharArray();
        return new PreparedStatement(this, sqlArray, sqlArray.length, getCursorMode() << 6, 
                java.sql.ResultSet.TYPE_FORWARD_ONLY, 
                java.sql.ResultSet.CONCUR_READ_ONLY, 
                holdability);
    }
    
    
    public final void setExplain(int flag) throws java.sql.SQLException 
    {
        checkOpen();
        // Only bit 0 of the flag is used, and enabling it requires an Experience or restricted
        // server, otherwise -22099 with the product name.
        if (!isExperienceServer() && 
            !isRestrictedServer() && 
            (flag & 1) != EXPLAIN_NONE) 
        {
            throw DriverUtil.error(-22099, getProductName());
        }
        explainMode = flag & 1;
    }
    
    
    public final void startTransaction() throws java.sql.SQLException
    {
        // In manual mode 88 nothing is sent and the flags stay as they are. Otherwise command 39
        // starts a transaction, and txActive and txDirty are set so that commit and rollback reach
        // the server.
        if (autoCommitMode != 88) {
            MimBuf buf = acquireDefaultBuffer();
            try {
                IntMap map = buf.createMap(null, 3);
                map.setInt(1, 0);
                map.setInt(2, buf.connection.getUserId());

                buf.connection.executeRequest(buf, null, 0x10, 39);
                raiseServerError(map.getInt(1), null);
            } finally {
                releaseBuffer(buf);
            }
            txDirty  = true;
            txActive = true;
        }
    }

    /**
     * A ResultSet registers under its statement id through a WeakReference, so the map does not
     * keep it alive, and a later registration for the same id replaces the earlier one. An Integer
     * removes that id, nulling the map when it empties, and other object types are ignored.
     */
    final synchronized void registerResultSet(Object obj) {
        if (obj instanceof ResultSet) {
            ResultSet rs = (ResultSet)obj;
            if (openResultSets == null) {
                openResultSets = new Hashtable(5);
            }
            openResultSets.put(new Integer(rs.statement.getStatementId()), new WeakReference(rs));
        } else if (obj instanceof Integer) {
            Integer statement = (Integer)obj;
            if (openResultSets != null) {
                openResultSets.remove(statement);
                if (openResultSets.size()==0) {
                    openResultSets = null;
                }
            }
        }
    }

    final void unregisterResultSet(ResultSet rs) 
    {
        registerResultSet(new Integer(rs.statement.getStatementId()));
    }
    
    
    /**
     * Each result set still reachable is told it is closing, and every entry is removed, including
     * those whose referent has been collected; commit and rollback call this before ending the
     * transaction.
     */
    private void closeResultSets() throws java.sql.SQLException 
    {
        if (openResultSets != null) {
            Enumeration it = openResultSets.keys();
            while (it.hasMoreElements()) {
                Integer statement = (Integer)it.nextElement();
                Reference wref = (Reference)openResultSets.get(statement);
                ResultSet rs = (ResultSet)wref.get();
                if (rs != null) {
                    rs.onClose();
                }
                registerResultSet(statement);
            }
        }
    }

    final void setCursorMode(int mode) {
        this.cursorMode = mode;
    }

    final int getCursorMode() {
        // Modes other than 0 or 1, or any server below 65, fall back to 0.
        if ((cursorMode == 0 ||
             cursorMode == 1 ) &&
             this.serverVersion >= 65) 
        {
            return cursorMode;
        } else {
            return 0;
        }
    }
    
    final boolean supportsNewProtocol() {
        // Requires a version strictly above 65, so a server of exactly 65 does not qualify.
        if (this.serverVersion > 65) return true;
            return false;
    }
    
    final boolean canUseFastPath() {
        // Also refused after disableStatementCache or on Auto servers.
        if (this.serverVersion > 65 && !noCache && !isAuto()) return true;
        return false;
    }
    
    final void disableStatementCache() {
        noCache = true;
    }
    
    /**
     * A second registration under the same tag replaces the first.
     */
    public final void registerCallback(String tag, Callback r) {
        if (callbacks == null) {
            callbacks = new HashMap();
        }
        callbacks.put(tag, r);
    }
    
    public final void unregisterCallback(String tag) {
        if (callbacks != null) {
            callbacks.remove(tag);
        }
    }
    
    final boolean hasCallbacks() {
        if (callbacks != null && !callbacks.isEmpty()) return true;
        else return false;
    }
    
    /** Fires a callback
     * 
     * @param tag               callback tag
     * @param messages          array of strings
     */
    
    final void invokeCallback(String tag, String[] messages)
    {
        if (callbacks != null) {
            Callback cb = (Callback)callbacks.get(tag);
            if (cb != null) {
                cb.callback(messages);
            }
        }
    }
    
    /**
     * Marks only txActive; without txDirty, commit and rollback reach the server only in manual
     * mode 88.
     */
    public final void setTxIsRunning() {
        txActive = true;
    }

    
    /**
     * First-fit search over the ten slots for a buffer whose array holds at least len bytes. The
     * buffer found is removed from its slot, so two callers never share it; when none fits, a new
     * buffer of len bytes is created. For example, with slots [null, 1200 bytes, 64500 bytes], a
     * request for 64500 takes slot 2.
     */
    final MimBuf acquireBuffer(int len) 
    {
        if (bufferPool == null) {
            bufferPool = new MimBuf[10];
        }
        MimBuf buf;
        int i;
        for (i = 0; i < bufferPool.length; i++) {
            if (bufferPool[i] != null && bufferPool[i].getBytes().length >= len)
                break;
        }
        if (i < bufferPool.length) {
            buf = bufferPool[i];
            bufferPool[i] = null;
        } else {
            buf = newMimBuf(len);
        }
        assert buf.connection == this;
        return buf;
    }

    
    final MimBuf acquireDefaultBuffer() {
        return acquireBuffer(this.defaultTimeout);
    }

    /**
     * Keeps buf when its getSessionId is at least len; otherwise returns it to the pool and
     * borrows a buffer of at least len bytes. A null buf simply borrows one.
     */
    final MimBuf ensureBuffer(MimBuf buf, int len) {
        assert len >= 0;
        if (buf != null) {
            if (buf.getSessionId() >= len) return buf;
            releaseBuffer(buf);
        }
        return acquireBuffer(len);
    }
    
    /**
     * Puts the buffer in the first empty slot. When all ten are taken, or the pool was dropped by
     * clearChannelState, the buffer is not kept.
     */
    final void releaseBuffer(MimBuf buffer) 
    {
        if (bufferPool != null) {
            int i;
            for (i = 0; i < bufferPool.length; i++) {
                if( bufferPool[i] == null)
                    break;
            }
            if (i < bufferPool.length) {
                bufferPool[i] = buffer;
            }
        }
    } 
    
    final boolean isBufferPooled() {
        return useBufferPool;   
    }
}
