/*
 * Implements a JDBC statement that sends SQL text to a server through a buffer borrowed from its
 * connection. It parses the returned descriptor into column metadata, then acts on the kind of the
 * first metadata entry: it builds a result set, fetches a cursor, commits, rolls back, changes a
 * password or sets commit mode. The connection is shared state for every operation: it owns the
 * buffers, the queues of pending and completed statement ids, the transaction flags and the lock
 * that the execute paths other than executeBatch hold. A server statement id is reused across
 * executions until it is queued back on the connection or released on close. Every operation
 * except the plain getters first passes checkOpen, which closes the statement when the connection
 * is no longer usable.
 */
package com.selnerio.jdbc;

import java.util.Vector;

public class Statement implements WarningSink, SessionContext, java.sql.Statement
{
    /**
     * Cursor value reused by processResults for kind-3 results through initCursor; freeStatement
     * drops it.
     */
    protected ColumnValue plan;
    /**
     * Metadata parsed from the last server response; entry 0 decides what processResults does and
     * configures new result sets. It is null after setClosed, so methods reading entry 0 need a
     * prior execution.
     */
    private ResultSetMetaData[] columnMetaData;
    private int pendingCount = 0;

    /**
     * Server-side statement id; zero means the statement holds none. It comes from the
     * connection's pending queue or from word 3 of the response header.
     */
    protected int statementId = 0;
    /**
     * When set, sendQuery and executeBatch start each request with id zero, and freeStatement
     * skips the server release.
     */
    boolean keepStatement = false; // keep the statement id from being released
    /**
     * Zero means no row cap: computeBufferSize caps only when positive, and executeBatch sends -1
     * in its place.
     */
    private int maxRows = 0;
    private int maxFieldSize = 0;
    Connection connection;
    private int fetchSize = 0;
    protected ResultSet resultSet = null;
    /**
     * Minus one means "no update count"; clearStatement restores it before each execution.
     */
    protected int updateCount = -1;
    private int queryTimeout = 0;
    /**
     * Head of the warning chain; addWarning appends, clearWarnings drops the whole chain.
     */
    private java.sql.SQLWarning warnings = null;
    private Vector batch = null;
    /**
     * Characters needed to join the batch: each entry's length plus one separator, so executeBatch
     * can size its text buffer in one step.
     */
    private int batchLength = 0;
    private boolean escapeProcessing = true;
    protected int resultSetHoldability = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    boolean open = true;

    protected String cursorName = null;
    private boolean cancelled = false;
    /**
     * While true, close refuses to run; leaveProgramIdent sets it and enterProgramIdent clears it.
     */
    boolean insideProgramIdent = false;
    /**
     * Message index looked up in ErrorMessageTable when close or checkOpen builds an error text.
     */
    protected int stateCode = 213;
    protected char[] textBuffer;
    protected int spareLength;
    /**
     * Reusable copy of the last String passed to executeSql; only the first sqlTextLength chars
     * are valid.
     */
    protected char[] sqlText;
    protected int sqlTextLength;
    /**
     * Set by setClosed; when positive, checkOpen adds its looked-up message to the "statement
     * closed" error.
     */
    protected int closeReason = 311;
    /**
     * Reusable target that each response's descriptor is copied into before parsing.
     */
    IntMap resultDescriptor;
    /**
     * Sum of a per-column word from the last sendQuery; executeChars raises an error unless it is
     * zero.
     */
    private int totalLength;

    int largestResultSet = -1;
    private int resultSetConcurrency = java.sql.ResultSet.CONCUR_READ_ONLY;
    protected int resultSetType;
    private int fetchDirection = java.sql.ResultSet.FETCH_FORWARD;
    private long lastSequenceValue;
    /**
     * The low bit is a recompile flag set by markRecompile; the remaining bits count sends in
     * steps of two.
     */
    private long compilationNumber = 0;

    /**
     * Requires the connection's autoCommitFlag, checked only when assertions are enabled.
     */
    private Statement( Connection connection )
    {
        assert connection.autoCommitFlag;
        this.connection = connection;
    }

    /**
     * Validates type, then concurrency; type -1010 may not be combined with CONCUR_UPDATABLE, so
     * that pair fails even though each value is valid alone.
     */
    private Statement( Connection connection, int resultSetType, int resultSetConcurrency )
            throws java.sql.SQLException
    {
        this( connection );
        validateResultSetType( connection, resultSetType );
        this.resultSetType = resultSetType;
        final int val = resultSetConcurrency;
        if ( val != java.sql.ResultSet.CONCUR_READ_ONLY &&
                val != java.sql.ResultSet.CONCUR_UPDATABLE )
            throw SqlErrors.withArgument( -22084, String.valueOf( val ) );
        if ( this.resultSetType == -1010 &&
                val == java.sql.ResultSet.CONCUR_UPDATABLE )
            throw SqlErrors.fromCode( -22104 );
        this.resultSetConcurrency = val;
    }

    /**
     * Accepts the three standard types plus -1009 and -1010; TYPE_SCROLL_SENSITIVE is accepted but
     * also adds a warning to the given sink.
     */
    protected static void validateResultSetType( WarningSink warningSink, int val ) throws java.sql.SQLException
    {
        if ( val != java.sql.ResultSet.TYPE_FORWARD_ONLY &&
                val != -1010 &&
                val != -1009 &&
                val != java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE &&
                val != java.sql.ResultSet.TYPE_SCROLL_SENSITIVE )
            throw SqlErrors.withArgument( -22083, String.valueOf( val ) );
        if ( val == java.sql.ResultSet.TYPE_SCROLL_SENSITIVE )
            warningSink.addWarning( SqlErrors.toWarning( SqlErrors.fromCode( -22063 ) ) );
    }


    /**
     * Rechecks the new type against the current concurrency; any warning goes to this statement's
     * own chain.
     */
    public void setResultSetType( int newValue ) throws java.sql.SQLException
    {
        validateResultSetType( this, newValue );
        if ( newValue == -1010 &&
                resultSetConcurrency == java.sql.ResultSet.CONCUR_UPDATABLE )
            throw SqlErrors.fromCode( -22104 );
        resultSetType = newValue;
    }

    /** package protected. */
    Statement( Connection connection, int resultSetType, int newVal, int holdability )
           throws java.sql.SQLException
    {
        this( connection, resultSetType, newVal );
        final int val = holdability;
        if ( val != java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT &&
                val != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT )
            throw SqlErrors.withArgument( -22090, String.valueOf( val ) );
        connection.checkHoldability( val );
        resultSetHoldability = val;
    }

    /**
     * Cancels any work currently done by this statement.
     */
    public void cancel() throws java.sql.SQLException
    {
        checkOpen();
        connection.cancelIfActive( this );
    }
    
    
   /**
    * Locks the same monitor as getWarnings so readers never see a half-cleared chain.
    */
   public void clearWarnings() throws java.sql.SQLException
   {
      synchronized( connection )
      {
         warnings = null;
      }
   }

   /** package protected. */
   final void setClosed( int closeReason ) throws java.sql.SQLException
   {
      if ( resultSet != null )
         resultSet.release( closeReason == 306 ? 309 : closeReason );
      clearStatement();
      columnMetaData = null;
      open = false;
      this.closeReason = closeReason;
   }


    /**
     * Closes the statement and releases its resources.
     * Calls after the first one have no effect.
     */
    public void close() throws java.sql.SQLException
    {
        // A second call returns at once. The order is mark closed, release the id, then tell the
        // connection; a statement inside a program identifier throws before any of these steps.
        synchronized( connection )
        {
            if ( !open ) return;
            
            if ( insideProgramIdent )
                throw SqlErrors.withArgument( -22071, ErrorMessageTable.lookupMessage( stateCode ) );
            setClosed( 306 );
            freeStatement();
            connection.notifyStatement( this );
        }
    }

    /**
     * The connection's cursor mode is shifted six bits left to form the option word, with zero low
     * bits for a general execute; for example, mode 3 gives 192. The finally block runs even when
     * execution throws.
     */
    public boolean execute( String sqlText ) throws java.sql.SQLException
    {
        try
        {
            synchronized( connection )
            {
                return executeSql( sqlText, connection.getCursorMode() << 6 );
            }
        }
        finally
        {
            releaseIdIfUnused();
        }
    }

    
   /**
    * The id goes back only when no result set was built and the metadata has at most one entry. It
    * is queued on the connection rather than released at once, and zeroing it means this statement
    * no longer owns it.
    */
   private void releaseIdIfUnused()
   {
      if (statementId != 0
            && (columnMetaData == null || columnMetaData.length == 1)
            && resultSet == null)
      { 
         /* No result set uses the statement id, so hand it back to the
          * connection to be released later. */
         connection.addPendingAction(statementId);
         statementId = 0;
      }
   }


    /**
     * Sends one statement and reads the response metadata, leaving statementId, resultDescriptor,
     * columnMetaData, updateCount and totalLength set for processResults.
     */
    protected final void sendQuery( char[] query, int len, boolean preExec,
                                    int newLobUsage )
            throws java.sql.SQLException
    {
        synchronized( connection )
        {
            // With keepStatement the previous id stays with its user, so this request must get a
            // different one.
            if ( keepStatement )
                statementId = 0;
            bumpCompilation();
            IntMap header;
            MimBuf buf;
            // Reuses an id the connection has queued for release, removing it from the completed
            // set so it is not also released later.
            if (statementId == 0)
            {
               statementId = connection.pendingActions.pop();
               if (statementId != 0)
                  connection.completedActions.remove(statementId);
            }
            buf = connection.acquireDefaultBuffer();
            header = buf.prepareRequest();
            try
            {
                buf.setTimeout( len );
                IntMap md = buf.executeStatement( this, statementId, preExec,
                        isUpdatable(), isScrollableType(),
                        resultSetHoldability == java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT,
                        maxRows, maxFieldSize, false, escapeProcessing, newLobUsage,
                        query, len );
                resultDescriptor = md.copyInto( resultDescriptor );
                columnMetaData = ResultSetMetaData.parseMetaData( resultDescriptor );
                // For scrollable types, each entry whose kind maps to 1 gets an extra row-number
                // column: IntegerType(5) when the server reports integer row numbers, otherwise
                // ExactNumericType(10, 0).
                if ( isScrollableType() )
                {
                    for ( int i = 0; i < columnMetaData.length; i++ )
                        if ( ResultSetMetaData.toJdbcType( columnMetaData[i].objectKind ) == 1 )
                        {
                            final AbstractColumn col;
                            if ( md.hasIntegerRowNumbers() )
                                col = new IntegerType( 5 );
                            else
                                col = new ExactNumericType( 10, 0 );
                            if ( columnMetaData[i].dataColumns == null )
                                columnMetaData[i].dataColumns = new RowDescriptor( md, 0 );
                            columnMetaData[i].dataColumns.layout( col );
                        }
                }
                // Response words: 4 is the column count, 5 plus one is the first column header
                // offset, 6 is the header stride. For example, word 5 = 10 and stride 6 put
                // headers at 11, 17 and 23.
                final int numColumns = md.getInt( 4 );
                int colHeader = md.getInt( 5 ) + 1;
                final int headerLen = md.getInt( 6 );
                int rowCount = 1 + md.getInt( 8 );
                int n;
                // A positive word 9 means a status sits at index 1 + word 8; a negative status is
                // raised as a server error.
                if ( ( n = md.getInt( 9 ) ) > 0 )
                {
                    n = md.getInt( rowCount );
                    if ( n < 0 )
                        connection.raiseServerError( n, this );
                }

                updateCount = ResultSetMetaData.sumRowCounts( md );
                totalLength = 0;
                for ( int i = 0; i < numColumns; i++, colHeader += headerLen )
                {
                    final int objectKind;
                    final int kind = ResultSetMetaData.toJdbcType( objectKind = md.getInt( colHeader ) );

                    // Kinds 4 and 5 mark the connection's transaction as active.
                    if ( kind == 5 || kind == 4 )
                        connection.txActive = true;
                    // The statement registers with the listener registry unless the response is a
                    // single entry of kind 42, 43, 47 or 48, and only when the connection has a
                    // nonzero statementKey.
                    if ( numColumns > 1 || objectKind != 42 &&
                            objectKind != 43 &&
                            objectKind != 47 &&
                            objectKind != 48 )
                    {
                        if ( connection.statementKey != 0 )
                            connection.listenerRegistry.register( connection.statementKey, this );
                    }
                    totalLength += md.getInt( colHeader + 4 );
                }
                // The fast path reads the sequence value from the metadata's row count; otherwise
                // servers with the new protocol supply it in word 4 of the request header.
                if ( connection.canUseFastPath() )
                    setLastSequence( ResultSetMetaData.readRowCount( md ) );
                else if ( connection.supportsNewProtocol() )
                    setLastSequence( header.getInt( 4 ) );
            }
            catch ( java.sql.SQLException e )
            {
                throw e;
            }
            finally
            {
                // The id is taken from the header even when the request failed, and the buffer is
                // always handed back.
                statementId = header.getInt( 3 );
                int loop = connection.statementKey;
                connection.releaseBuffer( buf );
            }
        }
    }


    /**
     * Dispatches on the JDBC kind of metadata entry 0 and returns true only when a result set was
     * built; empty metadata returns false with the counts left as sendQuery set them.
     */
    protected boolean processResults() throws java.sql.SQLException
    {
        int objectKind;
        if ( columnMetaData.length > 0 )
        {
           MimBuf buf;
            switch ( ResultSetMetaData.toJdbcType( objectKind = columnMetaData[0].objectKind ) )
            {
                case 1:
                    resultSet = createResultSet( connection.acquireDefaultBuffer(), null );
                    updateCount = 0;
                    return true;
                // Finds the result set registered under the entry's table name in the connection's
                // statement cache, fails if it is absent, then fetches at that result set's
                // current row using both statement ids; the count it returns becomes updateCount.
                case 2:
                   final ResultSet resultSet;
                   if ( ( resultSet = (ResultSet) connection.statementCache.get( columnMetaData[0].tableName ) ) == null )
                        throw SqlErrors.withArgument( -22050, columnMetaData[0].tableName );

                   resultSet.checkReadable();
                   buf = connection.ensureBuffer( null, 100 );
                   try
                   {
                       final ColumnValue columnValue = buf.openResultSet();
                       updateCount = columnValue.fetchCursor( this, columnValue,
                                 resultSet.rowIndex, statementId, resultSet.statement.getStatementId(), 1 );
                   }
                   finally
                   {
                       connection.releaseBuffer( buf );
                   }
                   break;
                case 3:
                    buf = connection.ensureBuffer( null, 100 );
                    try
                    {
                        plan = buf.initCursor( plan );
                        updateCount = plan.fetch( this, plan, 0, statementId, 1 );
                    }
                    finally
                    {
                        connection.releaseBuffer( buf );
                    }
                    break;
                // Kinds 4 and 5 need no action here; sendQuery has already marked the transaction
                // active.
                case 4:
                case 5:
                    break;
                case 9:
                    connection.commit();
                    break;
                case 10:
                    connection.rollback();
                    break;
                case 11:
                    connection.txDirty = true;
                    connection.txActive = true;
                    break;
                // Absent names are sent as empty strings; object kind 43 selects the flag passed
                // to changePassword.
                case 7:
                {
                    String authName = "";
                    String authScheme = "";
                    if ( columnMetaData[0].baseTableName != null )
                        authName = columnMetaData[0].baseTableName;
                    if ( columnMetaData[0].baseColumnName != null )
                        authScheme = columnMetaData[0].baseColumnName;
                    buf = connection.acquireDefaultBuffer();
                    try
                    {
                        buf.changePassword( this, columnMetaData[0].objectKind == 43,
                                            authName, authScheme );
                    }
                    finally
                    {
                        connection.releaseBuffer( buf );
                    }
                    break;
                }
                case 8:
                    buf = connection.acquireDefaultBuffer();
                    try
                    {
                        // Object kind 48 selects the flag passed to setCommitMode.
                        buf.setCommitMode( this, columnMetaData[0].objectKind == 48 );
                    }
                    finally
                    {
                        connection.releaseBuffer( buf );
                    }
                    break;
                default:
                    // Kinds 1 to 126 raise an error whose message index is kind + 94; for example,
                    // kind 20 looks up message 114.
                    if ( columnMetaData[0].objectKind > 0 &&
                            columnMetaData[0].objectKind <= 126 )
                        throw SqlErrors.withArgument( -22054, ErrorMessageTable.lookupMessage( columnMetaData[0].objectKind - 1 + 95 ) );
                    // Kinds outside 1..126 reach this switch; listed values return false quietly,
                    // and any other value raises an error naming the type.
                    switch ( columnMetaData[0].objectKind )
                    {
                        case 14:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 78:
                        case 79:
                        case 80:
                        case 81:
                        case 82:
                        case 83:
                        case 86:
                        case 87:
                        case 88:
                        case 89:
                        case 90:
                        case 91:
                        case 103:
                        case 104:
                            break;
                        default:
                            throw SqlErrors.withArgument( -22054, new StringBuffer( "Type " ).append( columnMetaData[0].objectKind ).toString() );
                    }
            }
        }
        return false;
    }

    private boolean executeSql( String sqlText, int newLobUsage ) throws java.sql.SQLException
    {
        // Passes the previous array to SqlErrors.toChars and records the length, so getSqlText can
        // rebuild the text.
        this.sqlText = SqlErrors.toChars( this.sqlText, sqlText );
        sqlTextLength = sqlText.length();
        return executeChars( this.sqlText, sqlTextLength, newLobUsage );
    }

    /**
     * The order matters: check open, close the previous result set and reset the count, send,
     * refuse a response with a nonzero totalLength, then dispatch.
     */
    private boolean executeChars( char[] sqlText, int sqlTextlength, int newLobUsage ) throws java.sql.SQLException
    {
        checkOpen();
        clearStatement();
        sendQuery( sqlText, sqlTextlength, false, newLobUsage );
        if ( totalLength != 0 )
        {
            throw SqlErrors.fromCode( -22002 );
        }
        final boolean rc;
        return rc = processResults();
    }

    /**
     * Option bit 1 marks a query. The id is not handed back here because the returned result set
     * may still use it.
     */
    public java.sql.ResultSet executeQuery( String sqlText ) throws java.sql.SQLException
    {
        synchronized( connection )
        {
            executeSql( sqlText, connection.getCursorMode() << 6 | 1 );
            return resultSet;
        }
    }

    /**
     * Option bit 2 marks an update; the id is offered back afterwards because no result set needs
     * it.
     */
    public int executeUpdate( String sqlText ) throws java.sql.SQLException
    {
        try
        {
            synchronized( connection )
            {
                executeSql( sqlText, connection.getCursorMode() << 6 | 2 );
                return updateCount;
            }
        }
        finally
        {
            releaseIdIfUnused();
        }
    }

    public int getMaxFieldSize() throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            return maxFieldSize;
        }
    }

    public int getMaxRows() throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            return maxRows;
        }
    }

    /**
     * Closes the current result set and resets the count, always reporting that no further results
     * exist.
     */
    public boolean getMoreResults() throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            clearStatement();
            return false;
        }
    }

    public int getQueryTimeout() throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            return queryTimeout;
        }
    }

    public java.sql.ResultSet getResultSet() throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            return resultSet;
        }
    }

    public int getUpdateCount() throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            return updateCount;
        }
    }

    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException
    {
        synchronized( connection )
        {
            return warnings;
        }
    }

    /**
     * Stores the name upper-cased; a null name throws NullPointerException from toUpperCase.
     */
    public void setCursorName( String cursorName ) throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            this.cursorName = cursorName.toUpperCase();
        }
    }

    public void setEscapeProcessing( boolean escapeProcessing ) throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            this.escapeProcessing = escapeProcessing;
        }
    }

    public void setMaxFieldSize( int maxFieldSize ) throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            // Zero is allowed and means no limit; only negative values fail.
            if ( maxFieldSize < 0 )
                throw SqlErrors.fromCode( -22032 );
            this.maxFieldSize = maxFieldSize;
        }
    }

    public void setMaxRows( int maxRows ) throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            if ( maxRows < 0 )
                throw SqlErrors.fromCode( -22033 );
            this.maxRows = maxRows;
        }
    }

    public void setQueryTimeout( int queryTimeout ) throws java.sql.SQLException
    {
        synchronized( connection )
        {
            checkOpen();
            if ( queryTimeout < 0 )
                throw SqlErrors.fromCode( -22034 );
            this.queryTimeout = queryTimeout;
        }
    }

    /**
     * Any type other than TYPE_FORWARD_ONLY, -1009 or -1010 counts as scrollable.
     */
    private boolean isScrollableType()
    {
        if ( resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY ||
                resultSetType == -1009 ||
                resultSetType == -1010 )
                return false;
        return true;
    }
    
    private boolean isUpdatable()
    {
        if ( resultSetConcurrency == java.sql.ResultSet.CONCUR_UPDATABLE )
            return true;
        return false;
    }

    /**
     * Adds a statement text to the batch.
     **/
    public void addBatch( String sql ) throws java.sql.SQLException
    {
        checkOpen();

        if ( batch == null )
        {
            batch = new Vector( 50 );
        }
        batch.addElement( sql );
        batchLength += sql.length() + 1;
    }
    
    /**
     * Empties the batch.
     **/
    public void clearBatch() throws java.sql.SQLException
    {
        checkOpen();

        batch = null;
        batchLength = 0;
    }

    /**
     * Executes the batched statements, at most 10000 per request,
     * and returns their update counts.
     */ 
    public int[] executeBatch() throws java.sql.SQLException 
    {
        char[] sqlText;
        checkOpen();
        clearStatement();

        if ( batch == null )
        {
            return new int[0];
        }

        if ( keepStatement )
            statementId = 0;
        // One buffer of batchLength chars is enough, because each chunk holds a subset of the
        // entries and rewrites the buffer from position zero.
        sqlText = connection.sessionState.acquireChars( batchLength );
        try
        {
            final int batchSize = batch.size();
            int batchIndex = 0;
            updateCount = 0;
            final int[] updateCounts = new int[batchSize];
            int countPos = 0;

            try
            {
                while ( batchIndex < batchSize )
                {
                    String sql;

                    int pos = 0;
                    // Entries go out in chunks of at most 10000; for example, 25000 entries are
                    // sent as 10000, 10000 and 5000, each joined with ';' separators.
                    int newPos = batchIndex + 10000;
                    for ( ; batchIndex < batchSize && batchIndex < newPos; batchIndex++ )
                    {
                        sql = (String) batch.get( batchIndex );
                        sql.getChars( 0, sql.length(), sqlText, pos );
                        pos += sql.length();
                        sqlText[pos++] = ';';
                    }
                    
                    IntMap header;
                    MimBuf buf;
                    this.bumpCompilation();
                    buf = connection.acquireDefaultBuffer();
                    header = buf.prepareRequest();
                    try
                    {
                        buf.setTimeout( sqlText.length );
                        try
                        {
                            // Batch requests are never holdable, send -1 for unset row and field
                            // limits, set the batch flag and always use option 2.
                            IntMap md = buf.executeStatement( this, statementId, false,
                                    isUpdatable(), isScrollableType(),
                                    false, 
                                    maxRows > 0 ? maxRows : -1,
                                    maxFieldSize > 0 ? maxFieldSize : -1,
                                    true, escapeProcessing,
                                    2, sqlText, pos );
                            resultDescriptor = md.copyInto( resultDescriptor );
                            columnMetaData = ResultSetMetaData.parseMetaData( resultDescriptor );
                            // readRowCounts fills the counts for this chunk starting at countPos
                            // and returns the new end. Only non-negative counts add to
                            // updateCount, so counts 3, -2, 1 give 4.
                            int rowCount = ResultSetMetaData.readRowCounts( md, updateCounts, countPos );
                            while ( countPos < rowCount )
                                updateCount += Math.max( 0, updateCounts[countPos++] );
                            int n;
                            // A positive word 8 points one slot before a server status, which is
                            // then raised as an error.
                            if ( ( n = md.getInt( 8 ) ) > 0 )
                            {
                                n = md.getInt( n + 1 );
                                connection.raiseServerError( n, this );
                            }
                        }
                        finally
                        {
                            statementId = header.getInt( 3 );
                        }
                    }
                    finally
                    {
                        connection.releaseBuffer( buf );
                    }
                }
            }
            catch ( java.sql.SQLException sqe )
            {
                // Any failure surfaces as a BatchUpdateException with an empty count array, even
                // if earlier chunks succeeded.
                throw SqlErrors.toBatchUpdateException( sqe, null, new int[0] );
            }
            finally
            {
                // The batch is discarded whether or not execution succeeded, so a retry must add
                // the entries again.
                batch = null;
            }
            return updateCounts;
        }
        finally
        {
            connection.sessionState.releaseChars( sqlText );
        }
    }
    
    public java.sql.Connection getConnection() throws java.sql.SQLException
    {
        checkOpen();
        return connection;
    }

    public int getFetchDirection() throws java.sql.SQLException
    {
        return fetchDirection;
    }

    public int getResultSetConcurrency() throws java.sql.SQLException
    {
        return resultSetConcurrency;
    }
    
    public int getResultSetType() throws java.sql.SQLException
    {
        return resultSetType;
    }

    /**
     * Only the three standard JDBC fetch directions are accepted.
     */
    public void setFetchDirection( int direction ) throws java.sql.SQLException
    {
        checkOpen();

        if ( direction != java.sql.ResultSet.FETCH_FORWARD
                && direction != java.sql.ResultSet.FETCH_REVERSE
                && direction != java.sql.ResultSet.FETCH_UNKNOWN )
            throw SqlErrors.withArgument( -22081, String.valueOf( direction ) );
        fetchDirection = direction;
    }

    public void setFetchSize( int rows ) throws java.sql.SQLException
    {
        checkOpen();

        // Zero is allowed; computeBufferSize uses the fetch size only when it is positive.
        if ( rows < 0 )
            throw SqlErrors.fromCode( -22085 );
        fetchSize = rows;
    }

    public int getFetchSize() throws java.sql.SQLException
    {
        return fetchSize;
    }


   /**
    * With no id of its own, the statement takes one from the connection's pending queue so that
    * this release covers it.
    */
   private void freeStatement() throws java.sql.SQLException
   {
      if (statementId == 0)
      {
         /* Reclaim a pending statement id, if any, so that it gets released. */ 
         statementId = connection.pendingActions.pop();
      }

      // Before the server release, the id is removed from both connection queues so nothing
      // releases it again later.
      if ( statementId != 0 && !keepStatement)
      {
         final int id;
         final Connection c;
         c = connection;
         id = statementId;
         c.pendingActions.remove( id );
         c.completedActions.remove( id );

         final MimBuf access;
         access = connection.acquireDefaultBuffer();
         try
         {
            access.release( statementId );
         }
         finally
         {
            connection.releaseBuffer( access );
         }
      }
      // Runs even with keepStatement, so the statement never keeps using an id it may no longer
      // own.
      statementId = 0;
      plan = null;
   }

    /**
     * Zeroing the id first stops any later path from releasing it; errors from releasing the
     * result set are ignored.
     */
    final void abort( int brokenCode )
    {
        statementId = 0; // Prevent release 
        try
        {
            if ( resultSet != null )
                resultSet.release( 308 );
        }
        catch ( java.sql.SQLException e )
        {
        }
        return;
    }

    protected void releaseStatement() throws java.sql.SQLException
    {
        freeStatement();
    }

    /**
     * The buffer size is computed before the result set is chosen. An existing result set is
     * reused only if its type still matches resultSetType, and it is then initialised from
     * metadata entry 0 and reopened.
     */
    protected final ResultSet createResultSet( MimBuf buf, ColumnValue firstValue ) throws java.sql.SQLException
    {
        final int bufLen = computeBufferSize( 0 );
        if ( resultSet != null && resultSet.getType() != resultSetType )
            resultSet = null;
        if ( resultSet == null )
        {
            switch ( resultSetType )
            {
                case java.sql.ResultSet.TYPE_FORWARD_ONLY:
                    resultSet = new com.selnerio.jdbc.ResultSet( this );
                    break;
                case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE:
                case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE:
                   resultSet = new ScrollResultSet( this );
                   break;
                case -1009:
                   resultSet = new BufferedResultSet( this );
                   break;
                case -1010: 
                   resultSet = new HoldableBufferedResultSet( this );
                   break;
                default:
                    throw SqlErrors.fromCode( -22046 );		// Impossible
            }
        }
        resultSet.init( columnMetaData[0], resultSetConcurrency,
                       bufLen, maxRows, buf, firstValue );
                   
        resultSet.reopen();
        
        return resultSet;
    }

    // check that the connection is usable and the statement is open
    protected void checkOpen() throws java.sql.SQLException
    {
        if (!connection.autoCommitFlag || !connection.sendStatusFlag)
        {
           setClosed(310);
           throw SqlErrors.fromCode(-22042);
        }
        if ( !open )
            throw SqlErrors.withArguments( -22088, ErrorMessageTable.lookupMessage( stateCode ),
                               closeReason > 0 ? new StringBuffer( "because " ).append( ErrorMessageTable.lookupMessage( closeReason ) ).toString() : "" );
    }

    /**
     * The first warning becomes the head; later ones go through setNextWarning, which SQLWarning
     * chains after the existing entries.
     */
    public void addWarning( java.sql.SQLWarning newWarning )
    {
        if ( warnings == null )
            warnings = newWarning;
        else
            warnings.setNextWarning( newWarning );
    }
    
    /**
     * Errors from closing the old result set are ignored, so a failed close never blocks the next
     * execution; the resultSet field itself is kept.
     */
    public void clearStatement() throws java.sql.SQLException
    {
        clearWarnings();
        if ( resultSet != null )
        {
            try
            {
                resultSet.close();
            }
            catch ( java.sql.SQLException e )
            {
            }
        }
        updateCount = -1;
    }

    /**
     * Frees the id and sets the low compilation bit; isSameCompilation ignores that bit, and the
     * next bumpCompilation clears it.
     */
    protected void markRecompile( boolean validated ) throws java.sql.SQLException
    {
        freeStatement();
        compilationNumber |= 1;
    }

    /**
     * An open statement reaching finalization queues its id on the connection for a later release
     * instead of releasing it here.
     */
    protected void finalize()
    {
        if ( open )
        {
            if ( Tracer.traceEnabled )
            {
                Tracer.logError( new StringBuffer( "MIMJDBC Statement " ).append( statementId ).append( " is finalized" ).toString() );
            }
            if (statementId != 0) 
            {
               /* Queue the statement id on the connection to be released later. */
               connection.addPendingAction(statementId);
            }
            connection.notifyStatement( this );
        }

    }

    public void setCancelFlag( boolean b )
    {
        cancelled = b;
    }

    
    public boolean isCancelled() { return cancelled; }
    
    
    public int getTimeout() { return queryTimeout; }

    /**
     * Starts at 64000 or the summed header length, whichever is larger. With a positive fetch size
     * it uses fetch size times the row length instead, then enforces a 4096 floor, then caps at
     * maxRows times the header sum. For example, headers 200, columns 150, fetch size 10 give
     * max(500, 200) = 500, raised to 4096, and maxRows 5 caps that at 1000.
     */
    protected final int computeBufferSize( int fetchDirection )
    {
        final int fetchSize = this.fetchSize;
        final int defaultSize = 4096;
        final int maxSize = 64000;
        final int columnLen = RowDescriptor.sumHeaderLengths( columnMetaData[0].columns );
        int bufLen = Math.max( maxSize, columnLen );
        if ( fetchSize > 0 )
        {
            final int currentRowLength = RowDescriptor.sumHeaderLengths( columnMetaData[0].columns ) - RowDescriptor.sumColumnLengths( columnMetaData[0].columns );
            bufLen = Math.max( currentRowLength * fetchSize, columnLen );
        }
        bufLen = Math.max( defaultSize, bufLen );
        if ( maxRows > 0 )
            bufLen = Math.min( maxRows * columnLen, bufLen );
        return bufLen;
    }

    /**
     *
     * @return int statement id.
     */
    public int getStatementId() { return statementId; }

    /**
     * Clears the flag so that close is allowed again.
     */
    public void enterProgramIdent( int TableKind ) throws java.sql.SQLException
    {
        insideProgramIdent = false;
    }

    /**
     * A true result blocks close until enterProgramIdent runs; false aborts the statement with
     * code 308.
     */
    public void leaveProgramIdent( boolean result ) throws java.sql.SQLException
    {
        if ( result )
            insideProgramIdent = true;
        else
            abort( 308 );
    }

    /**
     * Always reports no further results and leaves the current result set untouched.
     */
    public boolean getMoreResults( int current ) throws java.sql.SQLException
    {
        return false;
    }

    /**
     * Runs a query whose condition 1 = 2 matches no rows on a new statement, giving an empty
     * one-column result set.
     */
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException
    {
        final ResultSet resultSet = (ResultSet) connection.createStatement().executeQuery( "select cast(null as char(1)) from \"INFORMATION_SCHEMA\".\"EXT_ONEROW\" where 1 = 2" );
        return resultSet;
    }

    /**
     * Only NO_GENERATED_KEYS is accepted; any other request fails before the SQL is sent.
     */
    public int executeUpdate( String sql, int autoGeneratedKeys ) throws java.sql.SQLException
    {
        if ( autoGeneratedKeys != java.sql.Statement.NO_GENERATED_KEYS )
            throw SqlErrors.withArgument( -22000, "returning autogenerated keys" );
        return executeUpdate( sql );
    }

    /**
     * An empty index array behaves like a plain executeUpdate.
     */
    public int executeUpdate( String sql, int[] columnIndexes ) throws java.sql.SQLException
    {
        if ( columnIndexes.length > 0 )
            throw SqlErrors.withArgument( -22000, "returning autogenerated keys" );
        return executeUpdate( sql );
    }

    public int executeUpdate( String sql, String[] columnNames ) throws java.sql.SQLException
    {
        if ( columnNames.length > 0 )
            throw SqlErrors.withArgument( -22000, "returning autogenerated keys" );
        return executeUpdate( sql );
    }

    public boolean execute( String sql, int autoGeneratedKeys ) throws java.sql.SQLException
    {
        if ( autoGeneratedKeys != java.sql.Statement.NO_GENERATED_KEYS )
            throw SqlErrors.withArgument( -22000, "returning autogenerated keys" );
        return execute( sql );
    }

    public boolean execute( String sql, int[] columnIndexes ) throws java.sql.SQLException
    {
        if ( columnIndexes.length > 0 )
            throw SqlErrors.withArgument( -22000, "returning autogenerated keys" );
        return execute( sql );
    }

    public boolean execute( String sql, String[] columnNames ) throws java.sql.SQLException
    {
        if ( columnNames.length > 0 )
            throw SqlErrors.withArgument( -22000, "returning autogenerated keys" );
        return execute( sql );
    }

    public int getResultSetHoldability() throws java.sql.SQLException { return resultSetHoldability; }

    public void setLastSequence( long val )
    {
        lastSequenceValue = val;
    }

    public long getLastSequenceValue()
    {
        return lastSequenceValue;
    }

    /**
     * The caller's option word is ORed with the query bit without the cursor-mode shift that the
     * String overloads apply; sqlText is not updated.
     */
    public java.sql.ResultSet executeQuery( char[] sql, int len, int newLobUsage )
      throws java.sql.SQLException
    {
        synchronized( connection )
        {
            executeChars( sql, len, 1 | newLobUsage );
            return resultSet;
        }
    }

    public boolean execute( char[] sql, int len, int newLobUsage )
      throws java.sql.SQLException
    {
        synchronized( connection )
        {
            return executeChars( sql, len, newLobUsage );
        }
    }

    /**
     * Unlike the String overload, this does not hand the id back after the update.
     */
    public int executeUpdate( char[] sql, int len, int newLobUsage )
      throws java.sql.SQLException
    {
        synchronized( connection )
        {
            executeChars( sql, len, 2 | newLobUsage );
            return updateCount;
        }
    }

    /**
     * Only the two server kinds checked here are allowed; the text is read from metadata entry 0
     * and must have been supplied.
     */
    public String getExplainText() throws java.sql.SQLException
    {
        checkOpen();
        if ( !connection.isExperienceServer() && !connection.isRestrictedServer() )
            throw SqlErrors.withArgument( -22099, connection.getProductName() );
        if ( columnMetaData[0].ncharName == null )
            throw SqlErrors.fromCode( -22102 );
        return columnMetaData[0].ncharName;
    }

    /**
     * Reflects only text executed through executeSql; char-array executions leave it unchanged,
     * and an empty string is returned when nothing was run.
     */
    public String getSqlText() throws java.sql.SQLException
    {
        checkOpen();
        if ( sqlText != null )
            return new String( sqlText, 0, sqlTextLength );
        else
            return "";
    }

    public int getLargestResultSet() throws java.sql.SQLException
    {
        return largestResultSet;
    }

    /** package protected. */
    final ResultSetMetaData getMetaData2()
    {
        return columnMetaData[0];
    }

    /**
     * Clears the recompile bit and advances by two; for example, 5 becomes 6 and 6 becomes 8.
     */
    private void bumpCompilation()
    {
        final long v = ( compilationNumber & ~1 );
        compilationNumber = 2 + v;
    }

    /**
     * Compares with the low bit ignored on both sides, so 7 and 6 count as the same compilation.
     */
    public boolean isSameCompilation( long optionid )
    {
        optionid = optionid & ~1;
        if ( ( compilationNumber & ~1 ) == optionid )
            return true;
        else
            return false;
    }

    public long getCompNumber()
    {
        return compilationNumber;
    }
}
