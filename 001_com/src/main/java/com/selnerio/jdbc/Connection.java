package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * The Selnerio JDBC implementation of the standard
 * java.sql.Connection interface.
 * <p>
 * Use a connection to send SQL statements to the database.
 *
 * @see java.sql.Connection
 */
public final class Connection implements WarningHolder, Cloneable, java.sql.Connection
{
    /**
     * open is true while chan can be used. active turns false once close() has run or the connect
     * failed.
     */
    boolean open = false;
    boolean active = true;

    private String sessionId = null;
    private String host = "";
    private String userName = "";
    private String databaseName = "";
    private String loginName = "";
    private String rmName = "";

    private boolean encryptionEnabled = true;

    public ConnectionStream chan;

    private boolean needsFlush = false; // settings must be sent, see performBufferedActions()

    int lastCommitMode = -1; // last commit mode sent to the server
    private int lastReadOnlyMode = -1; // last read only mode sent to the server
    private int lastIsolationLevel = -1; // last isolation level sent to the server
    private int autoCommitMode = -1; // 89 = auto commit on, 88 = auto commit off
    private boolean txStarted = false;

    private int readOnlyFlag; // 31 = read only, 0 = read write
    private int isolationLevel;
    private int holdability = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;

    private java.sql.SQLWarning warnings = null;

    private Object metaData = null; // holds a DatabaseMetaData

    private int serverVersion;
    private int serverBuild;

    /**
     * The user identification number in the server.
     */
    public int userId;

    /**
     * Buffer for normal communication.
     */
    MimBuf mainBuf;

    /**
     * Buffer for debugger communication.
     */
    public MimBuf dbgBuf = null;

    private MimBuf errorBuf;

    // Buffer used to send the connection settings
    MimBuf stateBuf = null;

    private MimBuf cancelBuf = null;

    private Statistics statistics;

    /**
     * Counts the transactions ended by commit or rollback.
     */
    long txCounter = Long.MIN_VALUE;
    /**
     * Set by setTxIsRunning and startTransaction. Commit and rollback send nothing while it is
     * false.
     */
    boolean txInProgress;

    Hashtable pendingBatches;

    //
    // Channel state, only changed while holding stateLock:
    // 1 = idle, 2 = request being written, 3 = waiting for response,
    // 4 = receiving response, 5 = cancel requested while writing, 6 = cancel sent
    //
    private int chanState = 1;

    /**
     * Guards chanState and currentRequest. cancel() does not lock it itself.
     */
    private Integer stateLock = new Integer(1);

    // The request currently using the channel
    private StatementContext currentRequest = null;

    // If true, the session date has been given and is used as the current date.
    private boolean hasSessionDate = false;

    // The session date in the form yyyy-mm-dd.
    private String sessionDate = "";

    protected ArrayPool protocol;

    /**
     * Sent and cleared by performBufferedActions.
     */
    private Bufferable bufferedAction = null;

    // The size of the main communication buffer.
    int bufferSize = 10500;

    int explainEnabled;

    private int traceLevel = 0;

    //
    // Possible cursor flags for explain.
    //
    public static final int EXPLAIN_NONE = 0;
    /**
     * A bit in the flags given to setExplain.
     */
    public static final int EXPLAIN_XML = 1;

    private Object jdbcHandle = null;

    // Map used for user defined data types when retrieving data
    Map typeMap;

    private LobRegistry holdHandler = null;

    /**
     * 0 means no hold mode; any other value implies holdHandler is set.
     */
    int holdMode = 0;

    private String versionString = null; // see getVersionString()

    private IntStack statementCloseQueue = new IntStack(this);
    private IntStack resultCloseQueue = new IntStack(this);
    /**
     * Null whenever no result set is tracked.
     */
    private Hashtable openResultSets = null;

    private boolean sessionPending = false;

    private HashMap callbacks;


    /**
     *  Returns true if this Connection is connected to the same host, user,
     *  login and database as the given connection.
     *
     *  @param connection Object we shall compare this Connection object with.
     *
     *  @return           True if both connections use the same resource manager.
     */
    public final boolean isSameRM(final Connection connection)
    {

        // rmName and sessionId are not compared. After a redirect, the redirected values are the
        // ones compared.
        if (host.equals(connection.host)
                && loginName.equals(connection.loginName)
                && userName.equals(connection.userName)
                && databaseName.equals(connection.databaseName))
        {
            return true;
        }

        return false;
    }


    public final int getUserId()
    {
        return userId;
    }


    /**
     * Get the statistics for this Connection object.
     * @return Statistics The Statistics object of this connection
     */
    public final Statistics getStatistics()
    {
        return statistics;
    }


    public final Object[] getPerf(final int[] a) throws java.sql.SQLException
    {
        return mainBuf.readParameters(a);
    }


    /**
     * Performs the actual connection and login.
     */
    Connection(final String sessionId, final String host, final String userName, final String databaseName,
               final String loginName, final String rmName, final String clientInfo,
               final String accessId, final String accessKey, String sessionDate,
               final String userSpec, final String keySpec)
    throws java.sql.SQLException
    {
        // An empty login name is rejected before any field is set or a channel is opened.
        if (loginName.equals(""))
        {
            throw DriverUtil.createExceptionWithArg(-22091, sessionId);
        }

        this.sessionId = sessionId;
        this.host = host;
        this.userName = userName;
        this.databaseName = databaseName;
        this.loginName = loginName;
        this.rmName = rmName;

        txInProgress = false;

        statistics = new Statistics();
        protocol = new CachingArrayPool();

        mainBuf = new MimBuf(this, bufferSize, true);

        if (sessionDate == null)
        {
            sessionDate = "";
        }

        // A session date must have 16 characters, or 14, in which case "00" is appended. Any other
        // length, including none, is dropped, and getSessionDate then uses the current date. land
        // differs between the two accepted lengths, is 0 without a session date, and is passed to
        // login.
        final int land;
        if (sessionDate.length() == 16)
        {
            land = 797590120;
            hasSessionDate = true;
        }
        else if (sessionDate.length() == 14)
        {
            sessionDate = sessionDate + "00";
            land = 797590129;
            hasSessionDate = true;
        }
        else
        {
            land = 0;
            sessionDate = "";
            hasSessionDate = false;
        }

        try
        {
            try
            {
                boolean firstRound = true;
                // Up to 10 attempts are made. The retry without the first round flag uses none of
                // them, because connTries is raised before the common decrement. Each redirect
                // uses one.
                int connTries = 10;
                while (connTries > 0)
                {
                    // A new channel is opened on every pass, since both the retry and the redirect
                    // close the previous one.
                    chan = ConnectionStream.open(this.host, this.userName, this.databaseName, this.loginName, 0);
                    open = true;

                    final IntMap connInsets;

                    try
                    {
                        connInsets = mainBuf.authenticate(1, this.loginName, firstRound);
                    }
                    catch (final Exception e)
                    {
                        throw DriverUtil.createExceptionWithFourArgs(-22019, this.loginName, this.userName, this.databaseName, e.toString());
                    }

                    connInsets.getInt(2);
                    connInsets.getInt(3);

                    // Row 2 of the connect reply must be -32. Otherwise -22007 is thrown before
                    // any other field is read.
                    if (connInsets.getInt(2) != -32)
                    {
                        throw DriverUtil.createException(-22007);
                    }

                    final int staLo = connInsets.getInt(5);
                    final int staHi = connInsets.getInt(4);

                    // The reply is accepted only when staLo is at least 25 and staHi at most 68.
                    // The version used is staLo capped at 68: staLo 30 with staHi 60 gives 30.
                    if ((25 <= staLo) && (68 >= staHi))
                    {
                        this.serverVersion = Math.min(68, staLo);

                        final int errorCode = connInsets.getInt(3);

                        // On the first round these four codes lead to one more try with firstRound
                        // false. If the same code comes back on that try, it goes through the
                        // normal error handling.
                        if (firstRound && (errorCode == -18500 || errorCode == -18501
                                           || errorCode == -21191 || errorCode == -18901))
                        {
                            // Try once more without the first round flag
                            firstRound = false;
                            closeChannel(false);
                            connTries++;
                        }
                        else
                        {
                            // -18513 is the redirect handled below. Any other negative code ends
                            // the connect with an exception, and zero or positive codes mean
                            // success.
                            if (errorCode != -18513)
                            {
                                if (errorCode < 0)
                                {
                                    if (errorCode == -18901)
                                    {
                                        throw DriverUtil.createExceptionWithTwoArgs(errorCode, this.loginName, this.userName);
                                    }
                                    throw DriverUtil.createExceptionWithArg(errorCode, this.loginName);
                                }

                                // The flag must be known before errorBuf, stateBuf and cancelBuf
                                // are created, since newMimBuf passes it to each new buffer.
                                encryptionEnabled = connInsets.getInt(7) > 0;

                                mainBuf.setBigEndian(encryptionEnabled);

                                serverBuild = connInsets.getInt(6);

                                // Apart from an exception or running out of attempts, this is the
                                // only way out of the loop.
                                break;
                            }

                            // The server redirects the connection
                            connInsets.seekToRow(11);

                            // Four nul-terminated strings follow from row 11. The first replaces
                            // loginName, the second userName and the third databaseName; an empty
                            // string keeps the current value.
                            final String newUsername = connInsets.readNulltermStr();
                            if (newUsername.length() > 0)
                            {
                                this.loginName = newUsername;
                            }

                            final String newLogonName = connInsets.readNulltermStr();
                            if (newLogonName.length() > 0)
                            {
                                this.userName = newLogonName;
                            }

                            final String newRmName = connInsets.readNulltermStr();
                            if (newRmName.length() > 0)
                            {
                                this.databaseName = newRmName;
                            }

                            final String inserLine = connInsets.readNulltermStr();
                            // The fourth string must be empty or "tcp" in any letter case.
                            if ((inserLine.length() > 0) && (!inserLine.toLowerCase().equals("tcp")))
                            {
                                throw DriverUtil.createExceptionWithArg(-22009, inserLine);
                            }

                            // The channel is closed so that the next pass connects with the new
                            // values.
                            closeChannel(false);
                        }

                        --connTries;
                        continue;
                    }

                    // The server version is outside the supported range
                    final String versionRange = "(25..68) vs (" + staHi + ".." + staLo + ")";

                    final String[] versionArgs = new String[] {"version 4.31",
                                                               this.loginName,
                                                               this.userName, this.databaseName, versionRange
                                                              };

                    // On a version mismatch, -22008 is thrown when staHi is below 25 and -22079
                    // otherwise.
                    if (25 > staHi)
                    {
                        throw DriverUtil.buildException(-22008, versionArgs);
                    }

                    throw DriverUtil.buildException(-22079, versionArgs);
                }

                // connTries reaches 0 only after ten redirects in a row; a successful connect
                // breaks out with it still positive.
                if (connTries == 0)
                {
                    throw DriverUtil.createException(-22010);
                }

                // checkStatus needs errorBuf for error descriptions, so it must exist before
                // login.
                errorBuf = newMimBuf(1200);

                int accessIdValue = -1;
                int accessKeyValue = 0;
                int timeStamp = 0;
                // An access id requires an access key (-22011), and both must be decimal integers.
                if (accessId != null)
                {
                    if (accessKey == null)
                    {
                        throw DriverUtil.createException(-22011);
                    }

                    try
                    {
                        accessIdValue = Integer.parseInt(accessId);
                        accessKeyValue = Integer.parseInt(accessKey);
                    }
                    catch (final NumberFormatException e)
                    {
                        closeChannel(true);
                        throw e;
                    }
                    final Date dtm = new Date();
                    // Minutes since the epoch, shifted by a fixed offset and counted in steps of
                    // ten minutes.
                    timeStamp = ((int) (dtm.getTime() / 60000L) - 15171560) / 10;
                }

                final IntMap retVal1 = mainBuf.createUser(accessIdValue, accessKeyValue, timeStamp, 1, land, this.rmName, clientInfo, (sessionDate != null) ? sessionDate : "");
                userId = retVal1.getInt(2);
                final int errCode = retVal1.getInt(1);
                checkStatus(errCode, null, null);

                // Only the first eight characters, yyyymmdd, are kept, in the form yyyy-mm-dd that
                // java.sql.Date.valueOf in getSessionDate expects.
                if ((sessionDate != null) && (sessionDate.length() > 7))
                {
                    this.sessionDate = sessionDate.substring(0, 4) + "-" + sessionDate.substring(4, 6) + "-" + sessionDate.substring(6, 8);
                }
                else
                {
                    this.sessionDate = "";
                }

                // createStatement passes checkOpen here because active is still at its initial
                // true.
                if ((userSpec != null) && (keySpec != null))
                {
                    final java.sql.Statement stmt = this.createStatement();
                    try
                    {
                        // Quotes are doubled so the values stay string literals
                        stmt.executeUpdate("enter '" + userSpec.replace("'", "''") + "' using '" + keySpec.replace("'", "''") + "'");
                    }
                    catch (final java.sql.SQLException ex)
                    {
                        // -14006 from this statement is reported as -22101.
                        if (ex.getErrorCode() == -14006)
                        {
                            throw DriverUtil.createException(-22101);
                        }
                        throw ex;
                    }
                    finally
                    {
                        stmt.close();
                    }
                }

                // Setting changes made below are only queued and go out through stateBuf with the
                // first request.
                stateBuf = newMimBuf(256);
            }
            finally
            {
                // On any failure active stays false, so isClosed() reports true and close() does
                // nothing more.
                active = false;
            }

            // active is set again only after login succeeded, so the setters below pass checkOpen.
            active = true;

            // These calls only record values and set needsFlush; nothing is sent yet. The commit
            // inside setAutoCommit sends nothing because no transaction is in progress.
            setTransactionIsolation(TRANSACTION_REPEATABLE_READ);
            setAutoCommit(true);
            setReadOnly(false);
            clearWarnings();
            statistics.reincarnate();

            pendingBatches = new Hashtable();
        }
        catch (final java.sql.SQLException x)
        {
            // Any SQLException from connect or login closes the channel before it is passed on.
            closeChannel(true);
            throw x;
        }
    }


    // Obtain the handle table for this connection, created on first use
    final synchronized StringTable getHandle() throws java.sql.SQLException
    {
        // Created on first use. The method is synchronized, so concurrent callers get the same
        // table.
        if (jdbcHandle == null)
        {
            jdbcHandle = new StringTable(this);
        }

        return (StringTable) jdbcHandle;
    }


    // Releases the resources of this connection
    private synchronized void releaseResources() throws java.sql.SQLException
    {
        // The disconnect is sent before the channel is closed. Statistics are printed only when a
        // DriverManager log writer is set.
        mainBuf.rollback();

        closeChannel(true);

        if (DriverManager.getLogWriter() != null)
        {
            DriverManager.println(statistics.toString());
        }

        active = false;
        chan = null;
        metaData = null;
        holdMode = 0;
        warnings = null;
        pendingBatches = null;
        currentRequest = null;
    }


    /**
     * Clears all warnings reported for this Connection object.
     *
     * @exception java.sql.SQLException not thrown
     */
    public final synchronized void clearWarnings() throws java.sql.SQLException
    {
        warnings = null;
    }


    /**
     * Closes this Connection object and releases its resources.
     * Does nothing if the connection is already closed.
     */
    public final synchronized void close() throws java.sql.SQLException
    {
        if (active)
        {
            // The logical connection of a pooled connection ends; its channel stays open.
            if (poolListener != null)
            {
                active = false;
                poolListener.connectionClosed();
            }
            else
            {
                releaseResources();
            }
        }
    }


    /**
     * Makes all changes done since last commit or rollback permanent.
     * @exception java.sql.SQLException if connection has closed
     */
    public final synchronized void commit() throws java.sql.SQLException
    {
        checkOpen();

        // Nothing is sent in auto commit mode, or before setTxIsRunning or startTransaction has
        // flagged a transaction.
        if (txInProgress && (autoCommitMode != 89))
        {
            // Tracked result sets are released before the transaction ends.
            if (openResultSets != null)
            {
                closeOpenResultSets();
            }

            mainBuf.abortTransaction(0);
            // Starting at Long.MIN_VALUE lets the counter run through the whole long range before
            // it wraps.
            ++txCounter;
        }

        // Return to auto commit if the transaction was started by startTransaction()
        if (txStarted)
        {
            setCommitMode(89);
            txStarted = false;
        }

    }


    /**
     * Creates a Statement object.
     *
     * @see java.sql.Connection#createStatement
     * @return A Statement object onto which SQL statements can be executed.
     * @exception java.sql.SQLException if connection has closed
     *
     */
    public final java.sql.Statement createStatement() throws java.sql.SQLException
    {
        checkOpen();

        return new Statement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY,
                             java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
    }


    /**
     * Returns the auto-commit-flag.
     *
     * @return If <tt>true</tt>, the Connection object is in
     * auto commit mode.
     */
    public final synchronized boolean getAutoCommit() throws java.sql.SQLException
    {
        checkOpen();
        if (autoCommitMode == 89)
        {
            return true;
        }

        return false;
    }


    /**
     * Catalogs are not supported, null is returned.
     * @exception java.sql.SQLException if connection has closed
     */
    public final String getCatalog() throws java.sql.SQLException
    {
        checkOpen();

        return null;
    }


    /**
     * Returns a DatabaseMetaData object with information about the
     * database to which this connection is communicating.
     * @return DatabaseMetaData The metaData object holding information about the
     * server/database.
     * @exception java.sql.SQLException if connection has closed
     */
    public final synchronized java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException
    {
        checkOpen();

        // Created on first call and reused afterwards.
        if (metaData == null)
        {
            metaData = new DatabaseMetaData(this);
        }

        return (java.sql.DatabaseMetaData) metaData;
    }


    /**
     * Returns the transaction isolation level of this Connection object.
     *
     * @see Connection#setTransactionIsolation
     * @exception java.sql.SQLException if connection has closed
     */
    public final synchronized int getTransactionIsolation() throws java.sql.SQLException
    {
        checkOpen();

        // Convert from internal code to JDBC flag before returning the level
        return DriverUtil.flagFromCode(isolationLevel);
    }


    /**
     * This method retrieves the first warning reported by calls
     * on this Connection object.
     * @see SQLWarning
     */
    public final synchronized java.sql.SQLWarning getWarnings() throws java.sql.SQLException
    {
        return warnings;
    }


    /**
     * Is this Connection object closed.
     * @return <code>true</code> if the connection has closed,
     * <code>false</code> otherwise.
     */
    public final synchronized boolean isClosed() throws java.sql.SQLException
    {
        // The connection counts as open only while both active and open are true. A lost channel
        // therefore reports closed even before close().
        if (active)
        {
            return (open ? false : true);
        }

        return true;
    }


    /**
     * Returns the read/write mode for this Connection object.
     * @return If <tt>true</tt>, the Connection object is read-only.
     * @exception java.sql.SQLException if connection has closed
     */
    public final synchronized boolean isReadOnly() throws java.sql.SQLException
    {
        checkOpen();
        if (readOnlyFlag == 31)
        {
            return true;
        }
        return false;
    }


    /**
     * Returns the native form of the given SQL phrase as translated by the server.
     *
     * @see java.sql.Connection#nativeSQL
     * @param sql Original SQL phrase
     * @return the native SQL phrase
     * @exception java.sql.SQLException unable to communicate with server
     */
    public final synchronized String nativeSQL(final String sql) throws java.sql.SQLException
    {
        checkOpen();

        String s = "";
        // The start size is 6 bytes per character, so 100 characters give 600 bytes. mainBuf is
        // used when it is at least that large.
        int sqlBufSize = (sql.length() << 1) * 3;
        boolean noAnyErr;

        do
        {
            MimBuf sqlBuf;
            if (mainBuf.data.length < sqlBufSize)
            {
                sqlBuf = newMimBuf(sqlBufSize);
            }
            else
            {
                sqlBuf = mainBuf;
            }
            final IntMap userBuf = sqlBuf.allocateMap();

            // Before 65 the text goes as one byte per character, later as NCHAR with up to 3 bytes
            // each. It fills 4 byte rows after the 4 header rows, rounded up: 10 characters take 4
            // + 3 rows, or 4 + 8 as NCHAR. An empty string still reserves one row.
            if (serverVersion < 65)
            {
                userBuf.setHeaderRanges(4 + ((sql.length() - 1) / 4 + 1), 4);
                userBuf.setInt(4, sql.length());
                userBuf.seekToRow(5);
                userBuf.writeString(sql);
            }
            else
            {
                userBuf.setHeaderRanges(4 + ((sql.length() * 3 - 1) / 4 + 1), 4);
                userBuf.setInt(4, sql.length());
                userBuf.seekToRow(5);
                userBuf.writeNcharString(sql);
            }

            try
            {
                noAnyErr = true;
                final IntMap userBuf2;
                if (serverVersion < 65)
                {
                    userBuf2 = sqlBuf.fetchResult(27);
                }
                else
                {
                    userBuf2 = sqlBuf.fetchResult(30);
                }
                userBuf2.seekToRow(5);
                s = userBuf2.readStrLatin1orNcharChars(userBuf2.getInt(4));
            }
            catch (final java.sql.SQLException e)
            {
                noAnyErr = false;
                // Only -12301 leads to another pass, and each pass multiplies the size by four, so
                // 600 becomes 2400.
                if (e.getErrorCode() != -12301)
                {
                    throw e;
                }
                sqlBufSize <<= 2; // retry with a larger buffer
            }
        }
        while (!noAnyErr);

        return s;
    }


    /**
     * Creates a callable statement from a character string.
     * @param sql SQL phrase as a string
     * @return CallableStatement for the SQL operation
     * @exception java.sql.SQLException if connection has closed
     */
    public final synchronized java.sql.CallableStatement prepareCall(final String sql) throws java.sql.SQLException
    {
        checkOpen();

        final char[] arr = sql.toCharArray();
        return new CallableStatement(this, arr, arr.length, getCursorFlags() << 6, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
    }


    /**
     * Creates a prepared statement from a character string.
     * @param sql SQL phrase as a string
     *
     * @return PreparedStatement for the SQL operation
     *
     * @exception java.sql.SQLException if connection has closed
     */
    public final synchronized java.sql.PreparedStatement prepareStatement(final String sql) throws java.sql.SQLException
    {
        checkOpen();

        final char[] arr = sql.toCharArray();
        return new PreparedStatement(this, arr, arr.length, getCursorFlags() << 6, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
    }


    /**
     * Undoes all changes done since the last commit/rollback.
     *
     * @exception java.sql.SQLException if connection has closed
     */
    public final synchronized void rollback() throws java.sql.SQLException
    {
        checkOpen();

        if (txInProgress && (autoCommitMode != 89))
        {
            if (openResultSets != null)
            {
                closeOpenResultSets();
            }

            // 1 rolls back, where commit sends 0.
            mainBuf.abortTransaction(1);
            ++txCounter;
        }

        // Return to auto commit if the transaction was started by startTransaction()
        if (txStarted)
        {
            setCommitMode(89);
            txStarted = false;
        }
    }


    /**
     * Sets the auto commit mode. A change of mode commits the current transaction.
     *
     * @param autoCommit If <tt>true</tt>, the Connection object is put in
     * auto commit mode.
     * @exception java.sql.SQLException if connection has closed
     */
    public final synchronized void setAutoCommit(final boolean autoCommit) throws java.sql.SQLException
    {
        checkOpen();

        if (autoCommit)
        {
            // Commit runs under the old mode first; the new mode is only queued for the next
            // request. Setting the mode already in force does nothing.
            if (autoCommitMode != 89)
            {
                commit();
                setCommitMode(89);
            }
        }
        else
        {
            if (autoCommitMode != 88)
            {
                commit();
                setCommitMode(88);
            }
        }
    }


    /**
     * Sets the commit mode to 89 (auto commit on) or 88 (auto commit off).
     * The mode is sent to the server with the next request.
     */
    private void setCommitMode(final int commitMode)
    {
        // Callers must pass 89 or 88, different from the current mode. The calls in this class
        // keep to this.
        assert (commitMode == 89 || commitMode == 88);
        assert (autoCommitMode != commitMode);

        autoCommitMode = commitMode;
        needsFlush = true;
    }


    /**
     * Catalogs are not supported, the call is ignored.
     *
     * @param catalog A catalog name
     * @exception java.sql.SQLException if connection has closed
     */
    public final synchronized void setCatalog(final String catalog) throws java.sql.SQLException
    {
        checkOpen();

    }


    public final synchronized void setReadOnly(final boolean readOnly) throws java.sql.SQLException
    {
        checkOpen();

        // Only queued; the flag goes out with the next request.
        readOnlyFlag = ((readOnly) ? 31 : 0);
        needsFlush = true;
    }


    /**
     * Sets this Connection object to the given transaction isolation level.
     *
     * @param isolation A JDBC TRANSACTION flag
     * @exception java.sql.SQLException if connection has closed
     */
    public final synchronized void setTransactionIsolation(int isolation) throws java.sql.SQLException
    {
        checkOpen();

        // Convert from JDBC flags to internal code
        isolation = DriverUtil.codeFromFlag(isolation);

        // Stored as an internal code, which getTransactionIsolation converts back.
        this.isolationLevel = isolation;
        needsFlush = true;
    }


    /**
     * Adds the specified warning to the SQL warning chain.
     *
     *  @param warning the warning
     */
    public final void addWarning(final java.sql.SQLWarning warning)
    {
        // setNextWarning appends at the end of the chain, so the first warning stays the head.
        if (this.warnings == null)
        {
            this.warnings = warning;
        }
        else
        {
            this.warnings.setNextWarning(warning);
        }
    }


    public final MimBuf newMimBuf(final int bufSize)
    {
        // A buffer takes the encryption flag in force when it is created.
        return new MimBuf(this, bufSize, encryptionEnabled);
    }


    /**
     * Sends a request and reads the response.
     *
     * @param buf The buffer holding the request
     * @param stmtCtx The statement context
     * @param hostTx Length of the request
     * @param function The function to call
     */
    final void sendRequest(final MimBuf buf, final StatementContext stmtCtx, final int hostTx, final int function)
    throws java.sql.SQLException
    {
        sendRequestStream(buf, stmtCtx, hostTx, null, 0, function);
    }


    final void sendRequestStream(final MimBuf buf,
                                 final StatementContext stmtCtx, final int hostTx,
                                 final InputStream inputStream, final int inputStreamLength, // sent after the request if length > 0
                                 final int function)
    throws java.sql.SQLException
    {
        checkOpen();
        // Settings changed by setAutoCommit, setReadOnly or setTransactionIsolation go out before
        // this request, so the request runs under them.
        performBufferedActions();

        // The response is read into the same buffer that holds the request, overwriting it.
        final IntMap response = buf.intMap(1);

        beginRequest(stmtCtx);
        writeRequest(stmtCtx, response, hostTx, inputStream, inputStreamLength, function);
        endRequest(stmtCtx);

        final int lengthBeforeGo = readResponse(stmtCtx, response, 0);
        int goLength = lengthBeforeGo;

        // For function -32 at least 20 bytes are read
        if ((function == -32) && (goLength < 20))
        {
            // With a reported length of 12, the next 8 bytes are read as well and counted in the
            // statistics.
            goLength += readChannel(stmtCtx, response.data, goLength, 20 - goLength);
        }

        // The channel returns to idle only after the whole response, including any extra bytes,
        // has been read.
        resetRequest(stmtCtx);

        statistics.request(hostTx + inputStreamLength, goLength);
    }


    /**
     * Sends a request and reads at most maxExpectedSize bytes of the response.
     * The request is left open, see releaseRequest().
     */
    final void sendRequestSized(final MimBuf buf, final StatementContext stmtCtx, final int length, final int maxExpectedSize, final int function)
    throws java.sql.SQLException
    {
        performBufferedActions();

        final IntMap response = buf.intMap(1);

        beginRequest(stmtCtx);
        writeRequest(stmtCtx, response, length, null, 0, 116);
        endRequest(stmtCtx);

        // Only maxExpectedSize bytes are read here. The rest of the packet stays in the channel
        // for the caller, and the channel is not marked idle until releaseRequest.
        final int lengthBeforeGo = readResponse(stmtCtx, response, maxExpectedSize);
        int goLength = lengthBeforeGo;

        statistics.request(length, goLength);
    }


    /**
     * Ends a request started by sendRequestSized().
     */
    final void releaseRequest(final StatementContext stmtCtx) throws java.sql.SQLException
    {
        resetRequest(stmtCtx);
    }


    /**
     * Marks the channel as used by the given request.
     */
    private void beginRequest(final StatementContext stmtCtx)
    {
        synchronized (stateLock)
        {
            // Owner and state are set together under stateLock, so a concurrent cancel never sees
            // one without the other.
            currentRequest = stmtCtx;
            chanState = 2;
        }
    }


    /**
     * Flushes the request and prepares the connection for reading.
     */
    void endRequest(final StatementContext stmtCtx) throws java.sql.SQLException
    {
        synchronized (stateLock)
        {
            try
            {
                // After a failed flush the channel cannot be used, so it is closed before the
                // error is passed on.
                chan.flush();
            }
            catch (final java.sql.SQLException e)
            {
                channelLost(e);
                throw e;
            }

            //
            // If a cancel was requested while writing, it is sent now.
            //
            if (chanState == 5)
            {
                chanState = 3;
                cancelIfCurrent(stmtCtx);
            }
            else
            {
                chanState = 3;
            }
        }
    }


    private void writeRequest(final StatementContext stmtCtx, final IntMap reqBuf, final int hostTx, final InputStream inputStream, final int inputStreamLength, final int function)
    throws java.sql.SQLException
    {
        // Row 1 carries the full length including the stream bytes that follow the hostTx bytes of
        // the buffer. Row 2 carries the function.
        reqBuf.setInt(1, hostTx + inputStreamLength);
        reqBuf.setInt(2, function);
        final byte[] data = reqBuf.data;
        final byte[] buf = data;

        final InputStream in = inputStream;
        final int len = hostTx;
        final int offset = inputStreamLength;

        try
        {
            System.currentTimeMillis();
            // Stream data is written directly after the buffer, without being copied into it.
            if (offset > 0)
            {
                chan.writeFromStream(buf, 0, len, in, offset);
            }
            else
            {
                chan.write(buf, 0, len);
            }
        }
        catch (final java.sql.SQLException e)
        {
            // A partly written request cannot be resumed, so the channel is closed.
            channelLost(e);
            throw e;
        }
    }


    /**
     * Sets the action to be sent with the next request.
     */
    final void setBufferedAction(final Bufferable bufferedAction) throws java.sql.SQLException
    {
        // Replaces any action not yet sent, so only the latest one goes out with the next request.
        this.bufferedAction = bufferedAction;
    }


    /**
     * Reads the response into resBuf and returns the packet length.
     * A maxSize of 0 means that the whole packet is read.
     */
    private int readResponse(final StatementContext stmtCtx, final IntMap resBuf, final int maxSize) throws java.sql.SQLException
    {
        int timeout;
        int len = 4; // replaced by the packet length once the header is read
        int offset = 0;
        final byte[] buf = resBuf.data;
        final int bufSize = buf.length;
        int buflen = bufSize;
        boolean first = true;
        boolean sizeValidated = false;
        if ((stmtCtx != null) && ((timeout = stmtCtx.getTimeout()) > 0))
        {
            // The statement timeout is in seconds and the channel timeout in milliseconds, so 30
            // becomes 30000.
            setTimeout(timeout * 1000);
        }

        if (maxSize > 0)
        {
            buflen = Math.min(bufSize, maxSize);
        }

        // Reading stops once the packet length from the header has been read. When maxSize is
        // positive it stops after maxSize bytes, even if the packet is longer. len starts at 4 so
        // that the length row is always read first.
        while ((offset < len) && ((offset < maxSize) || (maxSize == 0)))
        {
            final int readLen = readChannel(stmtCtx, buf, offset, (maxSize == 0) ? (buflen - offset) : (maxSize - offset));

            // An interrupted read has already sent a cancel through readChannel. The loop keeps
            // reading without advancing offset, so the response to the cancelled request is still
            // consumed.
            if (readLen != -99) // -99: the read was interrupted
            {
                if (first)
                {
                    // The first bytes move the channel from waiting to receiving, and from then on
                    // cancel() sends nothing. The statement timeout only covers the wait for these
                    // first bytes.
                    synchronized (stateLock)
                    {
                        chanState = 4;
                    }
                    if (stmtCtx != null)
                    {
                        setTimeout(0);
                    }

                    first = false;
                }

                // Any other negative count means the stream ended before the packet was complete;
                // the channel is then of no further use.
                if (readLen < 0)
                {
                    final java.sql.SQLException e = DriverUtil.createException(-22015);
                    channelLost(e);
                    throw e;
                }
                offset += readLen;

                //
                // Check that the packet fits in the buffer.
                //
                if ((!sizeValidated) && (offset >= 4))
                {
                    // Row 1 of the response holds the packet length, which replaces the initial 4
                    // from here on. With maxSize 0 and a 10500 byte buffer, a header claiming
                    // 12000 bytes fails with -22046 before anything more is read. With a positive
                    // maxSize, maxSize itself may not exceed the buffer.
                    len = resBuf.getInt(1);

                    if ((maxSize == 0 && len > bufSize) || (maxSize > 0 && maxSize > bufSize))
                    {
                        throw DriverUtil.createExceptionWithArg(-22046, "Connection.readFromServer (packLen=" + len + ", curLen=" + offset + ", bufLen=" + bufSize + ", maxReceive=" + maxSize + ")");
                    }

                    sizeValidated = true;
                }
            }
        }

        // Returns the length from the header. This can be larger than the bytes actually read when
        // maxSize cut the read short.
        return len;
    }


    // Reads from the channel. An interrupted read cancels the request and returns -99.
    final int readChannel(final StatementContext request, final byte[] buf, final int offset, final int maxLength) throws java.sql.SQLException
    {
        try
        {
            int toBeRead;

            try
            {
                toBeRead = chan.read(buf, offset, maxLength);
            }
            catch (final InterruptedIOException e)
            {
                if (request != null)
                {
                    cancelIfCurrent(request);
                }
                // The timeout is cleared so that waiting for the server's answer to the cancel is
                // not interrupted again.
                setTimeout(0);
                toBeRead = -99;
            }

            return toBeRead;
        }
        catch (final java.sql.SQLException e)
        {
            // Any other channel error closes the channel. Later calls then fail in checkOpen
            // instead of reading a half-consumed stream.
            channelLost(e);
            throw e;
        }
    }


    /**
     * Marks the channel as idle.
     */
    private void resetRequest(final StatementContext request) throws java.sql.SQLException
    {
        if (request != null)
        {
            setTimeout(0);
        }

        synchronized (stateLock)
        {
            chanState = 1;
            currentRequest = request;
        }
    }


    /**
     * Skips the specified number of bytes in the channel.
     */
    final void skipBytes(final long totalSkip) throws java.sql.SQLException
    {
        long bytesToSkip = totalSkip;
        int totalSkipped = 0;

        int maxRounds = 1000;

        try
        {
            // At most 999 skip calls are made, so a channel that keeps skipping 0 bytes ends in
            // -22046 instead of looping forever.
            while (bytesToSkip > 0 && --maxRounds > 0)
            {
                final int skipped = (int) chan.skip(bytesToSkip);
                totalSkipped += skipped;
                bytesToSkip -= skipped;
            }

            statistics.request(totalSkipped, 0);
            if (maxRounds <= 0)
            {
                throw DriverUtil.createExceptionWithArg(-22046, "skpSrv");
            }
        }
        catch (final java.sql.SQLException e)
        {
            channelLost(e);
            throw e;
        }
    }


    private void setTimeout(final int ms) throws java.sql.SQLException
    {
        chan.setTimeout(ms);
    }


    // Sends changed connection settings and the buffered action, if any.
    public final void performBufferedActions() throws java.sql.SQLException
    {
        // Micro servers are sent no settings, and needsFlush stays true for them. Only values that
        // differ from the last ones sent are passed; the others go as -1. The last* fields start
        // at -1, so the first flush sends all three.
        if (needsFlush && !isMicroServer())
        {
            needsFlush = false;

            stateBuf.setFetchOptions(
                (isolationLevel == lastIsolationLevel) ? -1 : isolationLevel,
                (readOnlyFlag == lastReadOnlyMode) ? -1 : readOnlyFlag,
                (autoCommitMode == lastCommitMode) ? -1 : autoCommitMode,
                -1);

            lastIsolationLevel = isolationLevel;
            lastReadOnlyMode = readOnlyFlag;
            lastCommitMode = autoCommitMode;
        }

        // The buffered action goes out after the settings and only once.
        if (bufferedAction != null)
        {
            bufferedAction.saveToBuffer();
            bufferedAction = null;
        }
    }


    final String getSessionId()
    {
        return sessionId;
    }


    final void resetBuffer(final int startMode, final int resetMode) throws java.sql.SQLException
    {
        mainBuf.releaseSavepoint(0, 0);
    }


    final void handleStatus(final int ret) throws java.sql.SQLException
    {
        checkStatus(ret, null, null);
    }


    /**
     * Reads the error descriptions from servers older than version 65 and
     * throws them as an exception chain. Warnings are added to stmtCtx.
     */
    private void parseErrors(final int errorCode, final StatementContext stmtCtx, final int[] batchUpdateCounts) throws java.sql.SQLException
    {
        java.sql.SQLException errorChainHead = null;
        final IntMap intBuf;

        try
        {
            // A failure while fetching the descriptions is reported as HY000 with the original
            // error code, not the code of the fetch error.
            intBuf = errorBuf.fetchNext();
        }
        catch (final java.sql.SQLException e2)
        {
            throw new SQLException("Error " + e2.getErrorCode() + " while retrieving error description for " + errorCode + ".", "HY000", errorCode, -1, -1);
        }

        final int textPos = intBuf.getInt(2);
        final int errorCount = intBuf.getInt(6);
        final int recordSiz = intBuf.getInt(7);
        final int errPos = intBuf.getInt(8);

        for (int idx = 0 ; idx < errorCount ; ++idx)
        {
            // Each record is recordSiz rows long, starting at errPos. Row 0 holds the state and
            // row 46 the sub code; rows 1 to 4 locate the texts.
            int state = intBuf.getInt(errPos + idx * recordSiz);
            int subCode = -1;

            if (serverVersion >= 65)
            {
                subCode = intBuf.getInt(errPos + 46 + idx * recordSiz);
            }

            // 90 is turned into -14006 before the sign test, so it is reported as an error.
            if (state == 90)
            {
                state = -14006;
            }

            // The top two bits 10 cover Integer.MIN_VALUE up to, but not including, -2^30. All of
            // these are reported as -14043.
            if (state >>> 30 == 2)
            {
                state = -14043;
            }

            // Each record holds offset and length of the message and of the SQL state
            intBuf.setIntPos(textPos, intBuf.getInt(errPos + 1 + idx * recordSiz));
            final String errmess = intBuf.readStr(intBuf.getInt(errPos + 2 + idx * recordSiz));

            intBuf.setIntPos(textPos, intBuf.getInt(errPos + 3 + idx * recordSiz));
            String sqlstrer = intBuf.readStr(intBuf.getInt(errPos + 4 + idx * recordSiz));

            // Positive states are warnings and are dropped when stmtCtx is null. 91 gets SQL state
            // 01000.
            if (state > 0)
            {
                if (state == 91)
                {
                    sqlstrer = "01000";
                }

                if (stmtCtx != null)
                {
                    stmtCtx.addWarning(new SQLWarning(errmess, sqlstrer, state, subCode, -1));
                }
            }
            else
            {
                final java.sql.SQLException appErr;
                if (batchUpdateCounts != null)
                {
                    appErr = new BatchUpdateException(errmess, sqlstrer, state, batchUpdateCounts);
                }
                else
                {
                    // Only outside a batch, -14006 with SQL state 28000 is reported with 08004.
                    if (state == -14006 && sqlstrer.equals("28000"))
                    {
                        sqlstrer = "08004";
                    }

                    appErr = new SQLException(errmess, sqlstrer, state, subCode, -1);
                }

                if (errorChainHead != null)
                {
                    // setNextException appends at the end of the chain, so errors keep the
                    // server's order and the head is thrown.
                    errorChainHead.setNextException(appErr);
                }
                else
                {
                    errorChainHead = appErr;
                }
            }
        }

        // When every record is a warning, nothing is thrown.
        if (errorChainHead != null)
        {
            throw errorChainHead;
        }
    }

    /**
     * Turns one description into a warning on stmtCtx or appends it to the exception chain.
     * Returns the chain head, which stays null while only warnings were seen.
     */
    private static java.sql.SQLException addError(java.sql.SQLException errorChainHead, final StatementContext stmtCtx, final int[] batchUpdateCounts, final String errmess, String sqlstrer, int state, final int subCode, final int intSubCode)
    {
        if (state == 90)
        {
            state = -14006;
        }

        if (state > 0)
        {
            if (stmtCtx != null)
            {
                stmtCtx.addWarning(new SQLWarning(errmess, sqlstrer, state, subCode, intSubCode));
            }
        }
        else
        {
            final java.sql.SQLException appErr;
            if (batchUpdateCounts != null)
            {
                appErr = new BatchUpdateException(errmess, sqlstrer, state, batchUpdateCounts);
            }
            else
            {
                appErr = new SQLException(errmess, sqlstrer, state, subCode, intSubCode);
            }

            if (errorChainHead != null)
            {
                errorChainHead.setNextException(appErr);
            }
            else
            {
                errorChainHead = appErr;
            }
        }

        return errorChainHead;
    }

    /**
     * Reads the error descriptions from servers of version 65 and later and
     * throws them as an exception chain. Warnings are added to stmtCtx.
     */
    private void parseExtendedErrors(final int errorCode, final StatementContext stmtCtx, final int[] batchUpdateCounts) throws java.sql.SQLException
    {
        java.sql.SQLException errorChainHead = null;
        final IntMap intBuf;

        try
        {
            intBuf = errorBuf.fetchStatus();
        }
        catch (final java.sql.SQLException e2)
        {
            throw new SQLException("Error " + e2.getErrorCode() + " while retrieving error description for " + errorCode + ".", "HY000", errorCode, -1, -1);
        }

        // The reply is a list of three-row entries, from row 4 up to the end position in row 2: a
        // tag and two value rows. Tags not handled below are skipped whole.
        int i = 4;
        final int endPos = intBuf.getInt(2);
        int idx = 0;
        int oiNum;

        String errmess = "";
        String sqlstrer = "";
        // state starts as errorCode, so a reply without error tags still reports that code.
        int state = errorCode;
        int subCode = -1;
        int intSubCode = -1;
        while (i < endPos)
        {
            oiNum = intBuf.getInt(i++);
            if (oiNum == 33) // start of the next error
            {
                // A new error tag first stores the error collected so far. Its entry holds the
                // state and one unused row.
                if (idx != 0)
                {
                    errorChainHead = addError(errorChainHead, stmtCtx, batchUpdateCounts, errmess, sqlstrer, state, subCode, intSubCode);
                    subCode = -1;
                    intSubCode = -1;
                    errmess = "";
                    sqlstrer = "";
                }
                ++idx;
                state = intBuf.getInt(i++);
                ++i;
            }
            else if (oiNum == 38)
            {
                // Text entries hold an offset and a length in characters. sz * 3 bytes are read,
                // which allows 3 bytes per NCHAR character.
                final int off = intBuf.getInt(i++);
                final int sz = intBuf.getInt(i++);

                intBuf.setIntPos(endPos, off + 4);

                sqlstrer = intBuf.readNCHARStr(sz * 3);
            }
            else if (oiNum == 36)
            {
                final int off = intBuf.getInt(i++);
                final int sz = intBuf.getInt(i++);

                intBuf.setIntPos(endPos, off + 4);

                errmess = intBuf.readNCHARStr(sz * 3);
            }
            else if (oiNum == 39)
            {
                subCode = intBuf.getInt(i++);
                ++i;
            }
            else if (oiNum == 42)
            {
                intSubCode = intBuf.getInt(i++);
                ++i;
            }
            else
            {
                i += 2;
            }
        }

        // The last error is stored after the loop, since no further tag closes it.
        final java.sql.SQLException firstException = addError(errorChainHead, stmtCtx, batchUpdateCounts, errmess, sqlstrer, state, subCode, intSubCode);

        // If every entry was a warning, nothing is thrown.
        if (firstException != null)
        {
            throw firstException;
        }
    }

    /**
     * A status below 0 or above 1 means that errors or warnings are reported.
     * They are read from the server and thrown as an exception, warnings are
     * added to stmtCtx. If batchUpdateCounts is given, BatchUpdateExceptions are thrown.
     */
    final void checkStatus(final int status, final StatementContext stmtCtx, final int[] batchUpdateCounts) throws java.sql.SQLException
    {
        // 0 and 1 mean success. Any other status is read as errors or warnings, so a status above
        // 1 can yield only warnings and return normally.
        if ((status < 0) || (status > 1))
        {
            //
            // Micro servers give no error descriptions.
            //
            if (isMicroServer())
            {
                // Only the numeric code is reported, with SQL state HY000.
                final java.sql.SQLException excp;
                if (batchUpdateCounts != null)
                {
                    excp = new BatchUpdateException("Error " + status, "HY000", status, batchUpdateCounts);
                }
                else
                {
                    excp = new SQLException("Error " + status, "HY000", status, -1, -1);
                }

                throw excp;
            }

            if (serverVersion < 65)
            {
                parseErrors(status, stmtCtx, batchUpdateCounts);
            }
            else
            {
                parseExtendedErrors(status, stmtCtx, batchUpdateCounts);
            }
        }
    }


    /**
     * Closes the communication channel if it is open.
     */
    private void closeChannel(final boolean release)
    {
        // release is not used. The open flag makes repeated calls do nothing.
        if (open)
        {
            chan.close();
            open = false;
        }
    }

    final void checkOpen() throws java.sql.SQLException
    {
        if (isClosed())
        {
            throw DriverUtil.createException(-22042);
        }
    }


    protected final String getRmName() throws java.sql.SQLException
    {
        return rmName;
    }


    final int getServerVersion()
    {
        return serverVersion;
    }


    /**
    * Tries to close the channel before the object is garbage collected.
    */
    protected final void finalize() throws java.sql.SQLException
    {
        if (active && Trace.finalizeTracing)
        {
            Trace.trace("MIMJDBC Connection " + userId + " is finalized");
        }

        try
        {
            // Only the channel is closed; no disconnect is sent.
            closeChannel(true);
        }
        catch (final Exception e)
        {
            // Ignored, nothing more can be done here
        }
    }


    /**
    * Cancels the request if it is the one currently using the channel.
    */
    protected final void cancelIfCurrent(final StatementContext request) throws java.sql.SQLException
    {
        synchronized (stateLock)
        {
            // The equals check means a request that no longer owns the channel gets no cancel.
            if (currentRequest != null && currentRequest.equals(request))
            {
                cancel();
            }
        }
    }


    /**
    * Cancels the running request. If the request is still being written,
    * the cancel is sent when writing is done.
    */
    public final void cancel() throws java.sql.SQLException
    {
        // chanState is read and changed here without taking stateLock. Within this class the calls
        // arrive through cancelIfCurrent, which holds the lock. Only a request that is fully
        // written and waiting gets the cancel packet, and only on an unencrypted channel. On an
        // encrypted channel nothing is sent and the state stays 3.
        if (chanState == 3)
        {
            if (!chan.isEncrypted())
            {
                if (cancelBuf == null)
                {
                    cancelBuf = newMimBuf(1000);
                }

                final IntMap stopBuf = cancelBuf.intMap(1);

                // An 8 byte packet: row 1 holds its length and row 2 the function code.
                stopBuf.setInt(1, 8);
                stopBuf.setInt(2, -184);

                try
                {
                    chan.write(stopBuf.data, 0, 8);
                    statistics.request(0, 8);
                    chan.flush();
                }
                catch (final java.sql.SQLException e)
                {
                    channelLost(e);
                    throw e;
                }
                // State 6 keeps a second cancel from sending another packet for the same request.
                chanState = 6;
            }
        }
        else
        {
            // No packet may be interleaved with a request that is still being written. State 5
            // makes endRequest send the cancel after the flush. In states 1, 4 and 6 the call does
            // nothing.
            if (chanState == 2)
            {
                chanState = 5;
            }
        }
    }


    /**
    * Returns true if a session date was given at connect.
    */
    protected final boolean isDateAware()
    {
        return hasSessionDate;
    }


    /**
    * Returns the session date if one was given, otherwise the current
    * system date.
    */
    protected final java.sql.Date getSessionDate()
    {
        java.sql.Date returnDate;

        if (hasSessionDate)
        {
            // valueOf needs the yyyy-mm-dd form built in the constructor and throws
            // IllegalArgumentException when the characters are not in that form.
            returnDate = java.sql.Date.valueOf(sessionDate);
        }
        else
        {
            final Date currDate = new java.util.Date();
            returnDate = new java.sql.Date(currDate.getTime());
        }

        return returnDate;
    }


    public final IntMap DSDBG3(final IntMap requestBuf) throws java.sql.SQLException
    {
        return dbgBuf.flushMap(requestBuf);
    }


    // Holdable cursors need server version 32 or later
    final void checkHoldability(final int holdability) throws java.sql.SQLException
    {
        if (holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT)
        {
            if (serverVersion < 32)
            {
                throw DriverUtil.createExceptionWithTwoArgs(-22078, "Holdable cursors", "Selnerio 8.2 servers and older");
            }
        }
    }


    public final java.sql.Statement createStatement(final int resultSetType, final int resultSetConcurrency) throws java.sql.SQLException
    {
        return new Statement(this, resultSetType, resultSetConcurrency, holdability);
    }


    public final java.sql.PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency) throws java.sql.SQLException
    {
        final char[] arr = sql.toCharArray();
        return new PreparedStatement(this, arr, arr.length, getCursorFlags() << 6, resultSetType, resultSetConcurrency, holdability);
    }


    public final java.sql.CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency)
    throws java.sql.SQLException
    {
        final char[] arr = sql.toCharArray();
        return new CallableStatement(this, arr, arr.length, getCursorFlags() << 6, resultSetType, resultSetConcurrency, holdability);
    }


    public final Map getTypeMap() throws java.sql.SQLException
    {
        // Created on first call. After setTypeMap(null), the next call creates a new empty map.
        if (typeMap == null)
        {
            typeMap = new HashMap();
        }

        return typeMap;
    }


    public final void setTypeMap(final Map map) throws java.sql.SQLException
    {
        typeMap = map;
    }


    // Attaches the statement to the hold handler when a hold mode is set
    final void registerHold(final StatementContext stmtCtx)
    {
        // holdMode is nonzero only after setHoldMode has created holdHandler.
        if (holdMode != 0)
        {
            holdHandler.attach(holdMode, stmtCtx);
        }
    }


    // Detaches the statement from the hold handler when a hold mode is set
    final void unregisterHold(final StatementContext stmtCtx)
    {
        if (holdMode != 0)
        {
            holdHandler.detach(holdMode, stmtCtx);
        }
    }


    final void setHoldMode(final boolean replaceMode, final int newMode) throws java.sql.SQLException
    {
        if (holdHandler == null)
        {
            holdHandler = new LobRegistry();
        }

        // In replace mode the mode is switched without registering it with the handler.
        if (!replaceMode)
        {
            holdHandler.register(newMode);
        }

        holdMode = newMode;
    }


    final void releaseHold(final int mergMode, boolean ok) throws java.sql.SQLException
    {
        // Requires a prior setHoldMode. The handler is dropped once empty, and holdMode falls back
        // to mergMode only while the handler still has active entries; otherwise it becomes 0.
        holdHandler.release(holdMode, ok);

        if (holdHandler.size() == 0)
        {
            holdHandler = null;
        }

        holdMode = mergMode;
        if ((holdHandler == null) || !holdHandler.hasActive())
        {
            holdMode = 0;
        }
    }


    public final void setHoldability(final int holdability) throws java.sql.SQLException
    {
        // Only the two JDBC values are accepted, and holding over commit also needs server version
        // 32.
        if (holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT && holdability != java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT)
        {
            throw DriverUtil.createExceptionWithArg(-22090, String.valueOf(holdability));
        }

        checkHoldability(holdability);
        this.holdability = holdability;
    }


    public final int getHoldability() throws java.sql.SQLException
    {
        return holdability;
    }


    public final Savepoint setSavepoint() throws java.sql.SQLException
    {
        // Savepoints are not supported; all four savepoint methods throw -22000.
        throw DriverUtil.createExceptionWithArg(-22000, "savepoints");
    }


    public final Savepoint setSavepoint(final String name) throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "savepoints");
    }


    public final void rollback(final Savepoint savepoint) throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "savepoints");
    }


    public final void releaseSavepoint(final java.sql.Savepoint savepoint) throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "savepoints");
    }


    public final java.sql.Statement createStatement(final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability)
    throws java.sql.SQLException
    {
        return new Statement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }


    public final java.sql.PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability)
    throws java.sql.SQLException
    {
        final char[] arr = sql.toCharArray();
        return new PreparedStatement(this, arr, arr.length, getCursorFlags() << 6, resultSetType, resultSetConcurrency, resultSetHoldability);
    }


    public final java.sql.CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability)
    throws java.sql.SQLException
    {
        final char[] arr = sql.toCharArray();
        return new CallableStatement(this, arr, arr.length, getCursorFlags() << 6, resultSetType, resultSetConcurrency, resultSetHoldability);
    }


    // Returning generated keys is not supported
    public final java.sql.PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws java.sql.SQLException
    {
        // Only NO_GENERATED_KEYS is accepted. Null or empty arrays are accepted in the overloads
        // below.
        if (autoGeneratedKeys != java.sql.Statement.NO_GENERATED_KEYS)
        {
            throw DriverUtil.createExceptionWithArg(-22000, "returning autogenerated keys");
        }

        return prepareStatement(sql);
    }


    // Returning generated keys is not supported
    public final java.sql.PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws java.sql.SQLException
    {
        if (columnIndexes != null && columnIndexes.length > 0)
        {
            throw DriverUtil.createExceptionWithArg(-22000, "returning autogenerated keys");
        }

        return prepareStatement(sql);
    }


    // Returning generated keys is not supported
    public final java.sql.PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws java.sql.SQLException
    {
        if (columnNames != null && columnNames.length > 0)
        {
            throw DriverUtil.createExceptionWithArg(-22000, "returning autogenerated keys");
        }

        return prepareStatement(sql);
    }


    final int getProductType()
    {
        final int productType;

        if (serverVersion < 40)
        {
            productType = 0;
        }
        else
        {
            // Bits 24 to 30 hold the product as a character code: 0x52000000 gives 0x52, which is
            // 'R'. Before version 40 the type is 0, which matches no product.
            productType = (serverBuild & 0x7f000000) >> 24;
        }

        return productType;
    }


    /**
     * performBufferedActions and checkStatus take a different path when this is true.
     */
    final boolean isMicroServer()
    {
        if (serverVersion < 40)
        {
            return false;
        }
        else if (getProductType() == 'R')
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    final boolean isExperienceServer()
    {
        if (serverVersion < 65)
        {
            return false;
        }

        switch (getProductType())
        {
        case 'V': // Experience
        case 'W': // Mobile Experience
        case 'X': // Micro Experience
            return true;

        default:
            return false;
        }
    }


    final int getMajorVersion()
    {
        final int nMajorVersion;

        // Before 37 the build number is decimal: 1023 gives major 10, minor 2, patch 3 and sub
        // build 0. From 37 it is bit fields: bits 11 to 15 major, 8 to 10 minor, 4 to 7 patch and
        // 0 to 3 sub build. 0x5A35 gives 11.2.3 with sub build 5.
        if (serverVersion < 37)
        {
            nMajorVersion = serverBuild / 100;
        }
        else
        {
            nMajorVersion = (serverBuild & 0xf800) >> 11;
        }

        return nMajorVersion;
    }


    final int getMinorVersion()
    {
        final int nMinorVersion;

        if (serverVersion < 37)
        {
            nMinorVersion = (serverBuild / 10) % 10;
        }
        else
        {
            nMinorVersion = (serverBuild & 0x0700) >> 8;
        }

        return nMinorVersion;
    }


    final int getPatchVersion()
    {
        final int nPatchVersion;

        if (serverVersion < 37)
        {
            nPatchVersion = serverBuild % 10;
        }
        else
        {
            nPatchVersion = (serverBuild & 0xf0) >> 4;
        }

        return nPatchVersion;
    }


    final int getSubBuild()
    {
        final int subBuild;

        if (serverVersion < 37)
        {
            subBuild = 0;
        }
        else
        {
            subBuild = serverBuild & 0x0f;
        }

        return subBuild;
    }


    final String getProductName()
    {
        final String name;

        switch (getProductType())
        {
        case 'P':
            name = "Engine";
            break;
        case 'Q':
            name = "Mobile";
            break;
        case 'R':
            name = "Micro";
            break;
        case 'S':
            name = "Realtime Engine";
            break;
        case 'T':
            name = "Realtime Mobile";
            break;
        case 'U':
            name = "Nano";
            break;
        case 'V':
            name = "Experience";
            break;
        case 'W':
            name = "Mobile Experience";
            break;
        case 'X':
            name = "Micro Experience";
            break;
        case 'Y':
            name = "Realtime Mobile Experience";
            break;

        default:
            name = null;
        }

        return name;
    }


    final String getVersionString()
    {
        // Built once and cached. Only major and minor are shown, and an unknown product type shows
        // as Engine.
        if (versionString == null)
        {
            versionString = "Selnerio SQL " + getMajorVersion() + "." + getMinorVersion() + " ";
            String productName = getProductName();

            if (productName == null)
            {
                productName = "Engine";
            }

            versionString += productName;
        }

        return versionString;
    }


    public final java.sql.Clob createClob() throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "clob locators");
    }


    public final java.sql.Blob createBlob() throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "blob locators");
    }


    public final NClob createNClob() throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "nclob locators");
    }


    public final SQLXML createSQLXML() throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "SQLXML datatype");
    }


    public final boolean isValid(final int timeout) throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "isvalid");
    }


    /**
     * Client info is ignored without error, while reading it throws -22000.
     */
    public final void setClientInfo(final String str0, final String str1)
    {
    }


    public final void setClientInfo(final Properties props)
    {
    }


    public final String getClientInfo(final String str0) throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "client information");
    }


    public final Properties getClientInfo() throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "client information");
    }


    public final Array createArrayOf(final String typeName, final Object[] elements)
    throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "ARRAY datatype");
    }


    public final java.sql.Struct createStruct(final String str, final Object[] objs)
    throws java.sql.SQLException
    {
        return new Struct(str, objs, null, this, 0);
    }


    public final boolean isWrapperFor(final Class iface) throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
    }


    public final Object unwrap(final Class iface) throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
    }


    final void queueStatementClose(final int pkgIdx)
    {
        statementCloseQueue.push(pkgIdx);
    }


    final void queueResultClose(final int rsIdx)
    {
        resultCloseQueue.push(rsIdx);
    }


    // Closes the queued statements and result sets, errors are ignored
    final void flushCloseQueues()
    {
        synchronized (this)
        {
            int pkgIdx, rsIdx;

            // A 0 from pop ends the loop, so 0 cannot serve as an index here. Statements are
            // closed first, and their index is taken out of the result queue beforehand. Errors
            // are ignored so that the remaining entries still get closed.
            while ((pkgIdx = statementCloseQueue.pop()) != 0)
            {
                resultCloseQueue.remove(pkgIdx);

                try
                {
                    mainBuf.setPosition(pkgIdx);
                }
                catch (final java.sql.SQLException ignored)
                {
                    // Ignored
                }
            }

            while ((rsIdx = resultCloseQueue.pop()) != 0)
            {
                try
                {
                    mainBuf.closeCursor(rsIdx, 1);
                }
                catch (final java.sql.SQLException ignored)
                {
                    // Ignored
                }
            }
        }
    }


    /**
     * @param command A character array with the statement to be prepared.
     * @param length The number of characters used.
     * @param cursorFlags The cursor flags of the statement.
     * @return PreparedStatement for the command.
     * @throws java.sql.SQLException if connection has closed
     */
    public final synchronized java.sql.PreparedStatement prepareStatement(final char[] command, final int length, final int cursorFlags)
    throws java.sql.SQLException
    {
        checkOpen();

        final PreparedStatement pstmt = new PreparedStatement(this, command, length, cursorFlags, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
        return pstmt;
    }


    public final void setExplain(final int flags) throws java.sql.SQLException
    {
        checkOpen();
        if ((!isExperienceServer()) && ((flags & EXPLAIN_XML) != EXPLAIN_NONE))
        {
            throw DriverUtil.createExceptionWithArg(-22099, getVersionString());
        }

        // Only the EXPLAIN_XML bit of flags is kept.
        explainEnabled = (flags & EXPLAIN_XML);
    }


    // Starts a transaction in auto commit mode
    public final void startTransaction() throws java.sql.SQLException
    {
        // Outside auto commit mode this does nothing.
        if (autoCommitMode == 89)
        {
            setCommitMode(88);
            // Sent immediately, on failure auto commit is restored
            try
            {
                mainBuf.releaseBufferFor(0);
                // txStarted makes the next commit or rollback return to auto commit.
                txInProgress = true;
                txStarted = true;
            }
            catch (final Throwable x)
            {
                // Auto commit is restored before the failure is passed on. The check in
                // setCommitMode holds because the mode is 88 at this point.
                setCommitMode(89);
                throw x;
            }
        }
    }


    // Registers a ResultSet, or removes the one with the given Integer id
    final synchronized void trackResultSet(final Object rsHandle)
    {
        if (rsHandle instanceof ResultSet)
        {
            final ResultSet rs = ((ResultSet) rsHandle);
            if (openResultSets == null)
            {
                openResultSets = new Hashtable(5);
            }

            // Result sets are held by weak references keyed by resultSetId, so tracking does not
            // keep one from being collected.
            openResultSets.put(rs.resultSetId, new WeakReference(rs));
        }
        else if (rsHandle instanceof Integer)
        {
            final Integer hnd = (Integer) rsHandle;
            if (openResultSets != null)
            {
                openResultSets.remove(hnd);
                // The map is dropped when empty, so commit and rollback skip the release step.
                if (openResultSets.size() == 0)
                {
                    openResultSets = null;
                }
            }
        }
    }


    final void untrackResultSet(final ResultSet rs)
    {
        trackResultSet(Integer.valueOf(rs.resultSetId));
    }


    private void closeOpenResultSets() throws java.sql.SQLException
    {
        if (openResultSets != null)
        {
            final Enumeration e = openResultSets.keys();
            while (e.hasMoreElements())
            {
                final Integer hnd = (Integer) e.nextElement();
                final Reference ref = (Reference) openResultSets.get(hnd);
                final ResultSet rs;
                // Collected result sets are only removed; live ones get onReleased first.
                if ((rs = (ResultSet) ref.get()) != null)
                {
                    rs.onReleased();
                }
                // The enumeration from Hashtable.keys() is not fail-fast, so removing entries
                // during the loop does not throw.
                trackResultSet(hnd);
            }
        }
    }


    final void setTraceLevel(final int tl)
    {
        traceLevel = tl;
    }


    final int getCursorFlags()
    {
        // Only trace levels 0 and 1 are passed, and only on servers from 65. Callers shift the
        // result left by 6, so level 1 becomes 64.
        if ((traceLevel == 0) || (traceLevel == 1))
        {
            if ((serverVersion >= 65))
            {
                return traceLevel;
            }
        }

        return 0;
    }


    // True for server versions above 65
    final boolean supportsLargeObjects()
    {
        // Version 65 itself does not qualify; only later versions do.
        if (serverVersion > 65)
        {
            return true;
        }

        return false;
    }


    // True for server versions above 65
    final boolean supportsExtendedTypes()
    {
        if (serverVersion > 65)
        {
            return true;
        }

        return false;
    }


    final void clearSessionPending()
    {
        sessionPending = false;
    }


    // Register a callback for the given identifier.
    public final void registerCallback(final String id, final Callback cb)
    {
        if (callbacks == null)
        {
            callbacks = new HashMap();
        }

        callbacks.put(id, cb);
    }


    public final void unregisterCallback(final String id)
    {
        if (callbacks != null)
        {
            callbacks.remove(id);
        }
    }


    final boolean hasCallbacks()
    {
        if ((callbacks != null) && !callbacks.isEmpty())
        {
            return true;
        }

        return false;
    }


    final void fireCallback(final String id, final String[] args)
    {
        if (callbacks != null)
        {
            // When the id is unknown or no callbacks are registered, nothing happens.
            final Callback cb = (Callback) callbacks.get(id);
            if (cb != null)
            {
                cb.callback(args);
            }
        }
    }


    final MimBuf newBuffer()
    {
        return newMimBuf(bufferSize);
    }


    public final void setTxIsRunning()
    {
        txInProgress = true;
    }

    /**
     * Set while a request that changes data has been sent and not yet committed or rolled back.
     */
    boolean inTransaction;

    /**
     * Cleared when the server rejects the ad hoc batch request; executeBatch then falls back.
     */
    private boolean adHocBatch = true;

    private int compatibility = 0;

    /**
     * Names of structured types by type id, and type ids by lower-case qualified name.
     */
    final TypeNames typeNames = new TypeNames();

    static final class TypeNames
    {
        final Map namesById = new HashMap();
        final Map idsByName = new HashMap();
    }

    final boolean isBusy()
    {
        return !(active && open);
    }

    final void handleServerError(final int ret, final StatementContext stmtCtx) throws java.sql.SQLException
    {
        checkStatus(ret, stmtCtx, null);
    }

    final boolean isVersionAbove65()
    {
        return serverVersion > 65;
    }

    final boolean hasTaggedReplies()
    {
        return serverVersion > 65;
    }

    final boolean supportsBatch()
    {
        return adHocBatch && serverVersion > 65;
    }

    final void disableAdHoc()
    {
        adHocBatch = false;
    }

    final void setCompatibility(final int compatibility)
    {
        this.compatibility = compatibility;
    }

    final String getCurrentSchemaName() throws java.sql.SQLException
    {
        return getSchema();
    }

    public final void setSchema(final String schema) throws java.sql.SQLException
    {
        checkOpen();
    }

    public final String getSchema() throws java.sql.SQLException
    {
        checkOpen();
        return rmName.toUpperCase();
    }

    public final void abort(final java.util.concurrent.Executor executor) throws java.sql.SQLException
    {
        closeChannel(true);
        active = false;
    }

    public final void setNetworkTimeout(final java.util.concurrent.Executor executor, final int milliseconds) throws java.sql.SQLException
    {
        throw DriverUtil.createExceptionWithArg(-22000, "setNetworkTimeout");
    }

    public final int getNetworkTimeout() throws java.sql.SQLException
    {
        return 0;
    }

    /**
     * Listener of the pooled connection that holds this physical connection, or null.
     */
    private ConnectionListener poolListener = null;

    /**
     * The password of the login, kept so that reincarnate can log in again.
     */
    private String password = null;

    /**
     * Connects for the data sources and pooled connections. The login timeout is not used.
     */
    Connection(final String host, final String port, final String database,
               final String user, final String password, final int timeOut)
    throws java.sql.SQLException
    {
        this(null, "", host, port, database, user, password, null, null, null, null, null);
        this.password = password;
    }

    /**
     * Makes this the physical connection of a pooled connection: close() then only tells the
     * listener, and a failed channel is reported to it. isXA is not used.
     */
    final void setPoolInfo(final boolean isXA, final ConnectionListener listener)
    {
        poolListener = listener;
    }

    /**
     * Hands the physical connection to a new logical connection: a clone of this one that ends
     * the session and logs in again on the same channel. This object then counts as closed.
     */
    final synchronized Connection reincarnate() throws java.sql.SQLException
    {
        final Connection con;
        try
        {
            con = (Connection) clone();
        }
        catch (final CloneNotSupportedException e)
        {
            throw DriverUtil.createExceptionWithArg(-22046, "reincarnate(), clone()");
        }
        final MimBuf[] bufs = {mainBuf, dbgBuf, errorBuf, stateBuf, cancelBuf};
        for (int i = 0; i < bufs.length; i++)
        {
            if (bufs[i] != null)
            {
                bufs[i].setConnection(con);
            }
        }
        // The clone owns the channel now, so neither close() nor finalize() here touches it.
        active = false;
        open = false;
        poolListener = null;
        con.active = true;
        con.txInProgress = false;
        con.metaData = null;
        con.jdbcHandle = null;
        con.openResultSets = null;
        try
        {
            con.mainBuf.rollback(); // ends the logical session
            final IntMap login = con.mainBuf.createUser(-1, 0, 0, 1, 0, rmName, password, "");
            con.userId = login.getInt(2);
            con.checkStatus(login.getInt(1), null, null);
        }
        catch (final java.sql.SQLException e)
        {
            con.closeChannel(true);
            throw e;
        }
        con.setTransactionIsolation(TRANSACTION_REPEATABLE_READ);
        con.setAutoCommit(true);
        con.setReadOnly(false);
        con.clearWarnings();
        con.statistics.reincarnate();
        con.pendingBatches = new Hashtable();
        return con;
    }

    /**
     * Ends the session and closes the channel of a pooled connection, whether or not its
     * logical connection was closed. A lost channel has nothing left to release.
     */
    final synchronized void destroy() throws java.sql.SQLException
    {
        poolListener = null;
        if (open)
        {
            active = true;
            releaseResources();
        }
    }

    /**
     * Closes the channel after it failed; the pooled connection, if any, is told.
     */
    private void channelLost(final java.sql.SQLException e)
    {
        closeChannel(true);
        if (poolListener != null)
        {
            poolListener.connectionErrorOccurred(e);
        }
    }
}
