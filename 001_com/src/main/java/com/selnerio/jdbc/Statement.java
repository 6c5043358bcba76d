package com.selnerio.jdbc;

/**
 *  Implementation of the JDBC Statement interface.
 *  The statement may be used more than once.
 *  The compNumber field counts the number of executions of this statement.
 */
public class Statement implements StatementContext, WarningHolder, java.sql.Statement
{
  private int cachedFlags = 0;
  /** statement ID, zero if not established yet **/
  protected int statementId = 0;
  /** Set when statement reuse is known to be impossible. **/
  boolean reuseStatementId = false;
  /** the maximum number of rows to be read per resultset (0 is unlimited) **/
  protected int maxRows = 0;
  /** the maximum number of characters to read per column (0 is unlimited) **/
  private int maxFieldSize = 0;
  /** the connection this instance belongs to **/
  protected Connection connection;
  /** the fetch size hint, 0 lets the driver decide **/
  private int fetchSize = 0;
  /** code of the text describing this kind of statement in error messages **/
  protected int stateCode = 211;

  protected ResultSet currentResultSet = null; // the resultset
  protected ResultSetMetaData[] columnMetas; /** the columns for the current execution **/

  protected ColumnValueCodec sendBuffer; // used by prepared statements
  protected ColumnValueCodec argBuffer;
  /** the number of rows affected by the last method call **/
  protected int updateCount = -1;
  /** timeout after this time in seconds. 0 is no timeout **/
  private int queryTimeout = 0;
  private java.sql.SQLWarning warnings = null;
  /** the jdbc batch buffer **/
  private StringBuilder batchBuffer  = null;
  private boolean escapeProcessing = true;

  /** default result set holdability **/
  protected int resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;

  /** is the statement open **/
  boolean open = true;
  /** name of the cursor to be used **/
  protected String cursorName = null;

  private boolean cancelFlag = false;
  boolean inProgramIdent = false;
  private long compNumber = 0;
  /** the reason code of the last close **/
  protected int lastStatus = 296;

  protected char[] paramChars;
  protected int charOffset;
  protected char[] sqlChars;
  protected int sqlLength;
  
  IntMap resultMap;
  IntMap responseMap;
  private int resultRowCount;
  
  int largestResultSet = -1;
  private int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
  protected int resultSetType;
  private int fetchDirection = ResultSet.FETCH_FORWARD;
  private long lastSequence;

  /** Create a statement object
  * The connecton must be set.
  **/
  private Statement(Connection conn) {
    connection = conn;
  }
  
  private Statement(Connection conn, int rst, int rsc) throws java.sql.SQLException {
    this(conn);
    checkResultSetType(conn, rst);
    resultSetType = rst;
    if (rsc != ResultSet.CONCUR_READ_ONLY && rsc != ResultSet.CONCUR_UPDATABLE) {
      throw DriverUtil.createExceptionWithArg(-22084, String.valueOf(rsc));
    }
    // -1010 cannot be combined with CONCUR_UPDATABLE; setResultSetType applies the same rule.
    if (resultSetType == ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY && rsc == ResultSet.CONCUR_UPDATABLE) {
      throw DriverUtil.createException(-22104);
    }
    resultSetConcurrency = rsc;
  }

  /**
   * Validates a result set type. A warning is added to the target when
   * a sensitive scrollable type is requested.
   * -1010 and -1009 are driver specific result set types.
   */
  protected static void checkResultSetType(WarningHolder target, int type) throws java.sql.SQLException {
    // Only these five types are accepted, and TYPE_SCROLL_SENSITIVE comes with a warning.
    if (type != ResultSet.TYPE_FORWARD_ONLY 
        && type != ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY 
        && type != ResultSet.TYPE_BUFFERED_FORWARD_ONLY
        && type != ResultSet.TYPE_SCROLL_INSENSITIVE
        && type != ResultSet.TYPE_SCROLL_SENSITIVE) {
      throw DriverUtil.createExceptionWithArg(-22083, String.valueOf(type));
    }
    if (type == ResultSet.TYPE_SCROLL_SENSITIVE) {
      target.addWarning(DriverUtil.toSqlWarning(DriverUtil.createException(-22063)));
    }
  }
  
  /** {@inheritDoc} **/
  public void setResultSetType(int rst) throws java.sql.SQLException {
    checkResultSetType(this, rst);
    if (rst == ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
        throw DriverUtil.createException(-22104);
    }
    resultSetType = rst;
  }
  
  Statement(Connection conn, int rst, int rsc, int holdability) throws java.sql.SQLException {
    this(conn, rst, rsc);
    // Holdability is checked against the two JDBC constants first, then by the connection.
    if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT && holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
      throw DriverUtil.createExceptionWithArg(-22090, String.valueOf(holdability));
    }
    connection.checkHoldability(holdability);
    resultSetHoldability = holdability;
  }


  /******************************JDBC interface methods ***********************/

  /** JDBC method - {@inheritDoc} **/
  public void cancel() throws java.sql.SQLException {
    checkOpen();
    connection.cancelIfCurrent(this);
  }

  /** JDBC method - {@inheritDoc} **/
  public void clearWarnings() throws java.sql.SQLException {
    synchronized (connection) {
      warnings = null;
    }
  }

  /** Do closing of this statement
   * Does not clear any buffers or statement id.
   * This method will close the current active resultSet.
   * @param statusCode the status code 
   */
  final void closeWithStatus(int statusCode) throws java.sql.SQLException {
    if (currentResultSet != null) {
      // A close with status 291 reaches the open result set as reason 294; every other status is
      // passed on unchanged. The statement id and send buffer are kept, so clearResults must still
      // run to release them.
      currentResultSet.closeWithReason(statusCode == 291 ? 294 : statusCode);
    }
    currentResultSet = null;
    clearStatement();
    columnMetas = null;
    open = false;
    lastStatus = statusCode;
  }
  

  /** JDBC method - {@inheritDoc} **/
  public void close() throws java.sql.SQLException {
    synchronized (connection) {
      if (open) {
        // close is refused while inProgramIdent is set. Only a successful leaveProgramIdent sets
        // the flag, and enterProgramIdent clears it.
        if (inProgramIdent) {
          throw DriverUtil.createExceptionWithArg(-22071, ErrorTextLoader.getErrorText(stateCode));
        }
        // The result set is closed before clearResults drops the server statement and releases the
        // send buffer.
        closeWithStatus(291);
        clearResults();
        connection.unregisterHold(this);
      }
    }
  }

  /** JDBC method - {@inheritDoc} **/
  public boolean execute(String sql) throws java.sql.SQLException {
    synchronized (connection) {
      // Cursor flags sit from bit 6 upward and the low bits carry the execution kind: 0 here, 1
      // for executeQuery and 2 for executeUpdate. Example: cursor flags 3 give 192 here and 193
      // from executeQuery.
      return executeWith(sql, connection.getCursorFlags() << 6);
    }  
  }


  /**
   * Sends a query to the server and keeps the request and response maps.
   * @param sqlChars the characters of the statement
   * @param sqlLength the number of characters used
   * @param isPrepared whether the statement is a prepared one
   * @param tagsMask the execution flags
   * @throws SQLException
   */
  protected final void sendQuery(char[] sqlChars, int sqlLength, boolean isPrepared, int tagsMask) throws java.sql.SQLException {
    if (reuseStatementId) { // this statement can not be reused so set the id to zero
      statementId = 0;
    }
    // compNumber is increased before the request is sent, so failed sends are counted too.
    compNumber++;
    // get the send buffer and allocate enough space
    connection.mainBuf.ensureCapacity(sqlLength);
    resultMap = connection.mainBuf.newSmallMap();
    // maxRows and maxFieldSize are sent as stored, so 0 reaches the server here, while
    // executeBatch sends -1 for 0.
    responseMap = connection.mainBuf.executeStatement(this, resultMap, statementId, isPrepared, isUpdatable(), isBufferedType(), resultSetHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT, maxRows, maxFieldSize, false, escapeProcessing, tagsMask, sqlChars, sqlLength);
  }


  /**
   * Fetches the necessary info from the result map. The result map is not touched.
   * @throws SQLException
   */
  protected final void processResponse() throws java.sql.SQLException {
    // Slots read below are 4 for the bracket count, 5 for the first mask offset, 6 for the mask
    // size, 8 for the last result code block offset and 9 for the result code count. The offsets
    // stored in slots 5 and 8 are one less than the slot to read.
    int nobr = responseMap.getInt(4); // number of brackets

    int maskOffset = responseMap.getInt(5) + 1; // offset of the first resultcode mask
    int maskRepetition = responseMap.getInt(6); // and how big each mask is

    int statusStride = responseMap.getInt(8); // offset of the last result code block
    statusStride += 1;
    
    int size = responseMap.getInt(9); // number of returned results codes
    // Only the status at the last result code block is examined, and only a negative one goes to
    // checkStatus. If checkStatus throws, the rest of this method does not run and resultRowCount
    // keeps its earlier value.
    if (size > 0) {
      int status = responseMap.getInt(statusStride);
      if (status < 0) {
        connection.checkStatus(status, this, null);
      }
    }

    updateCount = ResultSetMetaData.totalRowCount(responseMap); // the update count

    resultRowCount = 0; // how many rows it contained
    
    // Each mask is maskRepetition slots long, with its type at the start and its row count at +4.
    // Example: a first mask at 10 with size 6 puts the second type at 16 and its row count at 20.
    for (int i = 0; i < nobr; i++) { // for each returned result set
      int type = responseMap.getInt(maskOffset);
      int category = ResultSetMetaData.mapTypeCategory(type);

      // Categories 4 and 5 mark the connection as inside a transaction; nothing here clears the
      // flag.
      if (category == 5 || category == 4) {
        connection.txInProgress = true;
      }

      // registerHold is called once per qualifying bracket, so a reply with several brackets
      // registers this statement repeatedly.
      if(nobr > 1 || !(type == 42 || type == 43 ||
                       type == 47 || type == 48)) {
        // if several results, or a query with results
        connection.registerHold(this);
      }

      resultRowCount += responseMap.getInt(maskOffset + 4);
      maskOffset += maskRepetition;
    }
    
    // lastSequence comes from the request map, not the response map. It is read only when the
    // server supports large objects; otherwise it keeps its previous value.
    if (connection.supportsLargeObjects()) {
        setLastSequence(resultMap.getInt(4));
    }
  }

  protected void executeAndProcess(char[] sqlChars, int sqlLength, boolean isPrepared, int tagsMask) throws java.sql.SQLException {
    synchronized (connection) {
      try {
        sendQuery(sqlChars, sqlLength, isPrepared, tagsMask);
        // Column descriptors are stored before processResponse, so they are in place even if the
        // status check there throws.
        columnMetas = ResultSetMetaData.readAll(responseMap);
        processResponse();
      } catch (java.sql.SQLException e) {
        throw e;
      } finally {
        // This runs on success and on failure, so a statement id assigned for this request is kept
        // for clearResults to drop later. Both maps are cleared so no later call reads a stale
        // reply.
        statementId = resultMap.getInt(3); // if tmp statement, read the id
        responseMap = null;
        resultMap = null;
      }
    }
  }


  /** Acts on the first result descriptor of the last execution.
   *  Returns true if a result set was created.
   */
  protected final boolean executeCommand() throws java.sql.SQLException {
    // Only the first descriptor is acted on. An empty descriptor array returns false, with
    // updateCount as processResponse set it.
    if (columnMetas.length > 0) {
      switch (ResultSetMetaData.mapTypeCategory(columnMetas[0].type)) {
        case 1:
          {
            int fetchValue = computeFetchSize();
            // The buffer is sized from the fetch value before the maxRows cap, with a floor of
            // 2048, plus 100. Example: aligned row length 200 gives a fetch of 81; with maxRows 10
            // the result set fetches 10 but the buffer is sized for 81.
            int bufLength = columnMetas[0].getBufferSize(fetchValue);
            if (maxRows > 0 && fetchValue > maxRows) {
              fetchValue = maxRows;
            }
            currentResultSet =
                createResultSet(fetchValue, connection.newMimBuf(Math.max(2048, bufLength) + 100), null);
            updateCount = 0;
            return true;
          }
        case 2:
          // The pending result set is looked up by descriptor name. It must exist and be
          // positioned, otherwise an exception is raised before anything is sent.
          ResultSet intransfer = (ResultSet) connection.pendingBatches.get(columnMetas[0].name);
          if (intransfer == null) {
            throw DriverUtil.createExceptionWithArg(-22050, columnMetas[0].name);
          }
          intransfer.checkPositioned();
          ColumnValueCodec outBuf;
          if (argBuffer == null) {
            outBuf = connection.newMimBuf(100).newGetRequest(0);
          } else {
            try {
              // A duplicate of argBuffer is sent, not argBuffer itself. Any failure while
              // duplicating becomes error -22046.
              outBuf = (ColumnValueCodec) argBuffer.duplicate();
            } catch (Exception e) {
              throw DriverUtil.createExceptionWithArg(-22046, "Connection.realExecute " + e.getMessage());
            }
          }
          updateCount = outBuf.executeUpdate(this, outBuf, intransfer.rowIndex, statementId, intransfer.resultSetId, 1);
          break;
        case 3:
          // The buffer is sized by the larger of the two row lengths plus 100. The argument row is
          // copied from position 4 for rowLength, together with the value at slot 1.
          int sz = Math.max(columnMetas[0].rowLength, columnMetas[0].rowAlignedLength);
          sendBuffer = connection.newMimBuf(sz + 100).newWriteRequest(columnMetas[0].rowLength, columnMetas[0].rowAlignedLength);
          if (argBuffer != null) {
            sendBuffer.copyFromMap(4, argBuffer, 4, columnMetas[0].rowLength);
            sendBuffer.setInt(1, argBuffer.getInt(1));
          }
          updateCount = sendBuffer.executeBatchUpdate(this, sendBuffer, 0, statementId, 1);
          break;
        case 4:
        case 5:
          break;
        case 7:
          // offset1 advances only when the first name comes from argBuffer, so the second name
          // reads extraColumns[1] in that case and extraColumns[0] otherwise. Without argBuffer, a
          // name the descriptor lacks becomes an empty string.
          int offset1 = 0;
          String otName, itName;
          if (columnMetas[0].name1 != null) {
            otName = columnMetas[0].name1;
          } else if (argBuffer == null) {
            otName = "";
          } else {
            otName = columnMetas[0].extraColumns[offset1++].getString(argBuffer);
          }
          if (columnMetas[0].name2 != null) {
            itName = columnMetas[0].name2;
          } else if (argBuffer == null) {
            itName = "";
          } else {
            itName = columnMetas[0].extraColumns[offset1].getString(argBuffer);
          }
          connection.mainBuf.changePassword(this, (columnMetas[0].type == 43?true:false), otName, itName);
          break;
        case 8:
          connection.mainBuf.setAutoCommit(this, (columnMetas[0].type == 48?true:false));
          break;  
        case 9:
          connection.commit();
          break;
        case 10:
          connection.rollback();
          break;
        case 11:
          connection.startTransaction();
          break;        
        default:
          // The listed types finish without action and return false. Any other type from 1 to 126
          // raises -22054 with error text type - 1 + 93 (type 1 gives text 93); others name their
          // number.
          switch (columnMetas[0].type) {
            default:
              if (columnMetas[0].type > 0 && columnMetas[0].type <= 126) {
                // Selnerio error code
                throw DriverUtil.createExceptionWithArg(-22054, ErrorTextLoader.getErrorText(columnMetas[0].type-1+93));
              }
              throw DriverUtil.createExceptionWithArg(-22054, "Type " + columnMetas[0].type);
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
          }
      } // end of switch columnMetas[0].type

    } // end of columnMetas.length > 0

    return false;
  }

  private boolean executeWith(String sql, int tagsMask) throws java.sql.SQLException {
    // The char array may be longer than the text, so sqlLength, not the array length, marks its
    // end.
    sqlChars = DriverUtil.copyToChars(sqlChars, sql);
    sqlLength = sql.length();
    return executeChars(sqlChars, sqlLength, tagsMask);
  }
  
  private boolean executeChars(char[] sqlChars, int sqlLength, int tagsMask) throws java.sql.SQLException {
    checkOpen();
    clearStatement();
    executeAndProcess(sqlChars, sqlLength, false, tagsMask);
    // Any nonzero row count in the reply masks raises -22002 here, after the reply is processed
    // and before any result set is created.
    if (resultRowCount != 0) {
      throw DriverUtil.createException(-22002);
    }
    return executeCommand();
  }
    
  /** JDBC method - {@inheritDoc} **/
  public java.sql.ResultSet executeQuery(String sql) throws java.sql.SQLException {
    synchronized (connection) {
        // This returns null when the statement produced no result set.
        executeWith(sql, (connection.getCursorFlags() << 6) | 1);
        return currentResultSet;
    }
  }
    
  /** JDBC method - {@inheritDoc} **/
  public int executeUpdate(String sql) throws java.sql.SQLException {
    synchronized (connection) {
      executeWith(sql, (connection.getCursorFlags() << 6) | 2);  
      return updateCount;
    }
  }

  /** JDBC method - {@inheritDoc} **/
  public int getMaxFieldSize() throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();
      return maxFieldSize;
    }
  }

  /** JDBC method - {@inheritDoc} **/
  public int getMaxRows() throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();   
      return maxRows;
    }
  }

  /** JDBC method - {@inheritDoc} **/
  public boolean getMoreResults() throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();
      clearStatement();
      columnMetas = null;
    }
    return false;
  }

  /** JDBC method - {@inheritDoc} **/
  public int getQueryTimeout() throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();   
      return queryTimeout;
    }
  }

  /** JDBC method - {@inheritDoc} **/
  public java.sql.ResultSet getResultSet() throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();    
      return currentResultSet;
    }
  }

  /** JDBC method - {@inheritDoc} **/
  public int getUpdateCount() throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();
      return updateCount;
    }
  }
 
  /** JDBC method - {@inheritDoc} **/
  public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
    synchronized (connection) {
      return warnings;
    }
  }

  /** JDBC method - {@inheritDoc} **/
  public void setCursorName(String name) throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();     
      // The name is stored in upper case; a null name throws NullPointerException.
      cursorName = name.toUpperCase();
    }
  }

  /**
   *  Method to turn on or off escape processing of code.
   **/
  public void setEscapeProcessing(boolean escape) throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();
      escapeProcessing = escape;
    }
  }

  /** JDBC method - {@inheritDoc} **/  
  public void setMaxFieldSize(int max) throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();
      if (max < 0) {
        throw DriverUtil.createException(-22032);
      }
      maxFieldSize = max;
    }
  }

  /** JDBC method - {@inheritDoc} **/
  public void setMaxRows (int max) throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();   
      if (max < 0) {
        throw DriverUtil.createException(-22033);
      }
      maxRows = max;
    }
  }
  
  /** JDBC method - {@inheritDoc} **/
  public void setQueryTimeout(int max) throws java.sql.SQLException {
    synchronized (connection) {
      checkOpen();   
      if (max < 0) {
        throw DriverUtil.createException(-22034);
      }
      queryTimeout = max;
    }
  }

  protected final boolean isBufferedType() {
  	// Only the scroll types count as buffered here. -1009 and -1010 do not, although
  	// createResultSet builds a BufferedResultSet for them.
  	if (resultSetType == ResultSet.TYPE_FORWARD_ONLY 
	     || resultSetType == ResultSet.TYPE_BUFFERED_FORWARD_ONLY
	     || resultSetType == ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY) {
      return false;
    }
    return true;
  }
  private boolean isUpdatable() {
    if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
      return true;
    }
    return false;
  }

  /** JDBC method - {@inheritDoc} **/
  public void addBatch(String sql) throws java.sql.SQLException {
    checkOpen();
    if (batchBuffer == null) {
      batchBuffer = new StringBuilder(1000);
    } else {
      // Batched statements are joined into one text with ';'. Example: "a" then "b" become "a;b".
      batchBuffer.append(';');
    }
    batchBuffer.append(sql);
  }
  
  /** JDBC method - {@inheritDoc} **/
  public void clearBatch() throws java.sql.SQLException {
    checkOpen();
    batchBuffer = null;
  }

  
  /** JDBC method - {@inheritDoc} **/
  public int[] executeBatch() throws java.sql.SQLException {
    synchronized (connection) {
    // An empty batch returns an empty array without checking that the statement is open and
    // without contacting the server.
    if (batchBuffer == null) {
      return new int[0];
    }
    checkOpen();
    clearStatement();
    if (reuseStatementId) { // this statement can not be reused so set the id to zero
      statementId = 0;
    }
    compNumber++;
    char[] chars = batchBuffer.toString().toCharArray();
    connection.mainBuf.ensureCapacity(chars.length);
    IntMap requestMap = connection.mainBuf.newSmallMap();
    // handle the maxrows
    int maxSize = (int) maxRows;
    // For batches, a limit of 0 (unlimited) is sent as -1.
    if (maxSize <= 0) {
      maxSize = -1;
    }

    int maxFieldSize = (int) this.maxFieldSize;
    if (maxFieldSize <= 0) {
      maxFieldSize = -1;
    }

    int[] counts;
    try {
      // Batches never hold cursors and always run as kind 2, whatever the statement's holdability.
      IntMap replyMap = connection.mainBuf.executeStatement(this, requestMap, statementId, false/*isPrepared*/, isUpdatable(),
                                            isBufferedType(),
                                            false /*do not hold cursors*/,
                                            maxSize, maxFieldSize, true/*execute batch*/, 
                                            escapeProcessing, 2/*update*/, chars, chars.length);
      
      columnMetas = ResultSetMetaData.readAll(replyMap);

      // the row counts of each part of the batch
      counts = ResultSetMetaData.readRowCounts(replyMap);
      updateCount = 0;
      // add up the successful parts
      for (int i = 0; i < counts.length; i++) {
        if (counts[i] > 0) {
          updateCount += counts[i];
        }
      }
      
      int val;  // check if there is an error code defined
      // Slot 8 holds the offset of the error code block. The status one past it is checked
      // together with the per-part counts.
      if ((val = replyMap.getInt(8)) > 0) {
        int status = replyMap.getInt(val+1);
        connection.checkStatus(status, this, counts);
      }
    } catch (java.sql.SQLException e) {
      statementId = requestMap.getInt(3); // if a new temp statement use it
      throw e;
    } finally {
      // The batch is discarded even when execution fails, so a failed batch must be re-added
      // before it can run again.
      batchBuffer = null;
    }
    statementId = requestMap.getInt(3); // if a new temp statement use it
    return counts;
    }
  }

  
  /** JDBC method - {@inheritDoc} **/
  public java.sql.Connection getConnection() throws java.sql.SQLException {
    checkOpen();
    return connection;
  }

  /** JDBC method - {@inheritDoc} **/
  public int getFetchDirection() throws java.sql.SQLException {
    return fetchDirection;
  }

  /** JDBC method - {@inheritDoc} **/
  public int getResultSetConcurrency() throws java.sql.SQLException {
    return resultSetConcurrency;
  }

  /** JDBC method - {@inheritDoc} **/
  public int getResultSetType() throws java.sql.SQLException {
    return resultSetType;
  }

  /** JDBC method - {@inheritDoc} **/
  public void setFetchDirection(int direction) throws java.sql.SQLException {
    checkOpen();
    if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE && direction != ResultSet.FETCH_UNKNOWN) {
      throw DriverUtil.createExceptionWithArg(-22081, String.valueOf(direction));
    }
    fetchDirection = direction;
  }
  
  public void setFetchSize(int rows) throws java.sql.SQLException {
    checkOpen();
    if (rows < 0) {
      throw DriverUtil.createException(-22085);
    }
    fetchSize = rows;
  }
  
  public int getFetchSize() throws java.sql.SQLException {
    return fetchSize;
  }
      
  private void clearResults() throws java.sql.SQLException {
    // The server statement is dropped only when an id exists and reuseStatementId is false; the id
    // and send buffer are cleared either way.
    if (statementId != 0 && !reuseStatementId) {
      connection.mainBuf.setPosition(statementId);
    }
    statementId = 0;
    if (sendBuffer != null) {
      sendBuffer.releaseBuffer();
      sendBuffer = null;
    }
    responseMap = null;
  }
  
  
  /**
   * Forgets the statement id and closes the result set given to the user.
   */
  final void closeCurrentResult(int statusCode) {
    // close the result set given to the user
    statementId = 0;
    // The statement id is forgotten here without being dropped on the server. The result set is
    // always closed with reason 293, and errors from that close are ignored.
    try {
      if (currentResultSet != null) {
        currentResultSet.closeWithReason(293); 
        currentResultSet = null;
      }
    } catch (java.sql.SQLException e) {
      // ignored
    } 
  }
  
  /** removes all the data associated with the execution of a statement */
  protected void resetState() throws java.sql.SQLException {
    clearResults();
  }

  
  protected final ResultSet createResultSet(int fetchValue, MimBuf resultBuf, ColumnValueCodec readingBuffer) throws java.sql.SQLException {
    ResultSet resultSet = null;
    switch (resultSetType) {
      case ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY:  
        // -1010 and -1009 both build a BufferedResultSet, but only -1010 also sets its type.
        // TYPE_SCROLL_SENSITIVE shares the scroll implementation, and checkResultSetType adds a
        // warning when it is requested.
        resultSet = new BufferedResultSet(this, connection, statementId, columnMetas[0], resultSetConcurrency, fetchValue, maxRows, resultBuf, readingBuffer);
        resultSet.setType(ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY);
        break;
      case ResultSet.TYPE_BUFFERED_FORWARD_ONLY:
        resultSet = new BufferedResultSet(this, connection, statementId, columnMetas[0], resultSetConcurrency, fetchValue, maxRows, resultBuf, readingBuffer);
        break;
      case ResultSet.TYPE_FORWARD_ONLY:
        resultSet = new ResultSet(this, connection, statementId, columnMetas[0], resultSetConcurrency, fetchValue, maxRows, resultBuf, readingBuffer);
        break;
      // the scroll resultsets
      case ResultSet.TYPE_SCROLL_INSENSITIVE:
      case ResultSet.TYPE_SCROLL_SENSITIVE:
        resultSet = new ScrollResultSet(this, connection, statementId, columnMetas[0], resultSetConcurrency, fetchValue, fetchDirection, maxRows, resultBuf, readingBuffer);
        break;
      default:
        throw DriverUtil.createException(-22046);
    }
    // refetchFromStart runs before the result set is handed out.
    resultSet.refetchFromStart();
    return resultSet;
  }


  /**
   * Checks whether it is possible to execute statements with this object.
   * The statement cannot be used if it or its connection has been closed.
   * Throws SQLException otherwise.
   */
  protected void checkOpen() throws java.sql.SQLException {
    // A closed connection closes this statement with status 295 before throwing, so later calls
    // report that reason through lastStatus.
    if (!connection.active || !connection.open) { 
      closeWithStatus(295); // close this statement because the connection-call did not do it
      throw DriverUtil.createException(-22042);
    } else if (!open) {
      // The close reason is added to the message only when lastStatus is positive.
      throw DriverUtil.createExceptionWithTwoArgs(-22088, ErrorTextLoader.getErrorText(stateCode),
          lastStatus > 0 ? "because " + ErrorTextLoader.getErrorText(lastStatus) : "");
    }
  }
  

  /** adds the warning to the statement **/
  public void addWarning(java.sql.SQLWarning warning) {
    // The first warning starts the chain and later ones are appended through setNextWarning. No
    // lock is taken here.
    if (warnings == null)
      warnings = warning;
    else
      warnings.setNextWarning(warning);
  }


  /** clears away all warning messages and open result sets **/
  public void clearStatement() throws java.sql.SQLException {
    clearWarnings();

    if (currentResultSet != null) {
      try {
        // Errors from closing the previous result set are ignored so a new execution can go on;
        // the update count is reset to -1 either way.
        currentResultSet.close();
      } catch (java.sql.SQLException ignore) {
      }
    }

    // clear the update count
    updateCount = -1;
  }


  /**
   * Clears the server resources and forgets the current result set.
   **/
  protected void releaseResources(boolean commit) throws java.sql.SQLException {
    clearResults();
    currentResultSet = null;
  } 
    
  protected void finalize() {
    // Close the statement without taking locks and queue the close request.
    if (open) {
      if (Trace.finalizeTracing) {
        Trace.trace("MIMJDBC Statement " + statementId + " is finalized");
      }
      connection.queueStatementClose(statementId);
      connection.unregisterHold(this);
    }
  }
  
  /**
   * Sets the query to cancelled or non-cancelled.
   * @param value
   */
  public void setCancelFlag(boolean value) {
      cancelFlag = value;
  }
  
  public boolean isCancelled() {
      return cancelFlag;
  }

  /**
   * Returns the time after which the query will time out.
   * @return the query timeout in seconds
   */
  public int getTimeout() {
    return queryTimeout;
  }
  
  protected final int computeFetchSize() {
    // set fetch size for result set
    int fetchValue = fetchSize > 0 ? fetchSize : 16384/columnMetas[0].rowAlignedLength;
    return Math.max(fetchValue, 1);
  }

  
  public int getStatementId() {
    return statementId;
  }

  public long getCompNumber() {
    return compNumber;
  }
  
  /** {@inheritDoc} **/
  public void enterProgramIdent(int sourceCode) throws java.sql.SQLException {
    // Entering clears the flag. Only a successful leave sets it, and a failed leave closes the
    // current result set instead.
    inProgramIdent = false;
  }

  /** {@inheritDoc} **/
  public void leaveProgramIdent(boolean isSuccess) throws java.sql.SQLException {
    if (isSuccess) {
      inProgramIdent = true;
    } else {
      closeCurrentResult(293);
    }
  }

  /** {@inheritDoc} **/
  public boolean getMoreResults(int x) throws java.sql.SQLException {
    return false;
  }

  
  public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
    java.sql.Statement s = connection.createStatement();
    // The condition is never true, so the result always has one column and no rows. It comes from
    // a new statement on the same connection.
    ResultSet rs = (ResultSet) s.executeQuery("select cast(null as char(1)) from \"INFORMATION_SCHEMA\".\"EXT_ONEROW\" where 1 = 2");
    return rs;
  }


  public int executeUpdate(String sql, int autoGeneratedKeys) throws java.sql.SQLException {
    // Only NO_GENERATED_KEYS, or empty column arrays in the overloads below, are accepted;
    // anything else raises -22000.
    if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
      throw DriverUtil.createExceptionWithArg(-22000, "returning autogenerated keys");
    }
    return executeUpdate(sql);
  }


  public int executeUpdate(String sql, int[] columnIndexes) throws java.sql.SQLException {
    if (columnIndexes.length > 0) {
      throw DriverUtil.createExceptionWithArg(-22000, "returning autogenerated keys");
    }
    return executeUpdate(sql);
  }


  public int executeUpdate(String sql, String[] columnNames) throws java.sql.SQLException {
    if (columnNames.length > 0) {
      throw DriverUtil.createExceptionWithArg(-22000, "returning autogenerated keys");
    }
    return executeUpdate(sql);
  }


  public boolean execute(String sql, int autoGeneratedKeys) throws java.sql.SQLException {
    if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
      throw DriverUtil.createExceptionWithArg(-22000, "returning autogenerated keys");
    }
    return execute(sql);
  }


  public boolean execute(String sql, int[] columnIndexes) throws java.sql.SQLException {
    if (columnIndexes.length > 0) {
      throw DriverUtil.createExceptionWithArg(-22000, "returning autogenerated keys");
    }
    return execute(sql);
  }


  public boolean execute(String sql, String[] columnNames) throws java.sql.SQLException {
    if (columnNames.length > 0) {
      throw DriverUtil.createExceptionWithArg(-22000, "returning autogenerated keys");
    }
    return execute(sql);
  }


  public int getResultSetHoldability() throws java.sql.SQLException {
    return resultSetHoldability;
  }

  public boolean isWrapperFor(Class iface) throws java.sql.SQLException {
      throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
  }
  
  public Object unwrap(Class iface) throws java.sql.SQLException {
      throw DriverUtil.createExceptionWithArg(-22000, "wrapper interface");
  }

  public boolean isClosed() throws java.sql.SQLException {
      throw DriverUtil.createExceptionWithArg(-22000, "isclosed");
  }
    
  public void setPoolable(boolean poolable) throws java.sql.SQLException {
      throw DriverUtil.createExceptionWithArg(-22000, "poolable statements");
  }
    
  public boolean isPoolable() throws java.sql.SQLException {
      throw DriverUtil.createExceptionWithArg(-22000, "poolable statements");
  }

  public void setLastSequence(long value) {
    lastSequence = value;
  }
  
  public long getLastSequenceValue() {
      return lastSequence;
  }
  
  public java.sql.ResultSet executeQuery(char[] chars, int length, int tagsMask)
          throws java.sql.SQLException {
    synchronized (connection) {
      executeChars(chars, length, 1 | tagsMask);
      return currentResultSet;
    }   
  }

  public boolean execute(char[] chars, int length, int tagsMask) throws java.sql.SQLException {
    synchronized (connection) {
      return executeChars(chars, length, tagsMask);
    }  
  }

  public int executeUpdate(char[] chars, int length, int tagsMask) throws java.sql.SQLException {
    synchronized (connection) {
      executeChars(chars, length, 2 | tagsMask);  
      return updateCount;
    }
  }
  
  /* SelnerioSQL specific methods */
  public String getExplainText() throws java.sql.SQLException { 
    checkOpen();
    if (!connection.isExperienceServer()) {
      throw DriverUtil.createExceptionWithArg(-22099, connection.getVersionString());
    }
    if (columnMetas[0].extraName == null) {
      throw DriverUtil.createException(-22102);
    }
    return columnMetas[0].extraName;
  }
  
  public String getSqlText() throws java.sql.SQLException {
    checkOpen();
    // The char[] execute methods do not set sqlChars or sqlLength. While sqlChars is null, an
    // empty string is returned.
    if (sqlChars != null) {
      return new String(sqlChars, 0, sqlLength);
    } else {
      return "";
    }
  }

  public int getLargestResultSet() throws java.sql.SQLException {
    return largestResultSet;
  }
  
  final ResultSetMetaData firstColumnMeta() {
    return columnMetas[0];
  }
  private boolean closeOnCompletion = false;

  public void closeOnCompletion() throws java.sql.SQLException {
    checkOpen();
    closeOnCompletion = true;
  }

  public boolean isCloseOnCompletion() throws java.sql.SQLException {
    checkOpen();
    return closeOnCompletion;
  }
}
