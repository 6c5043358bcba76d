package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A plain SQL statement bound to one Connection. Most public methods lock the connection, and
 * every request goes through the connection's shared mainBuffer.
 */
public class Statement implements StatementContext, java.sql.Statement {

	/**
	 * A scratch buffer for statement metadata and parameters.
	 */
	protected ColumnValueRow session;
	/**
	 * The buffer used by the last CALL execution.
	 */
	protected ColumnValueRow lastBuffer;
	/**
	 * The meta data of the statement's result.
	 */
	protected ResultSetMetaData[] results;
	/**
	 * The (server-side) statement descriptor.
	 */
	protected int statementId = 0;
	/**
	 * Whether the statement handle can be reused.
	 */
	boolean reusable = false;
	/**
	 * The maximum number of rows that should be returned by an execution of this
	 * statement, 0 meaning unlimited.
	 */
	protected int maxRows = 0;
	/**
	 * The maximum number of bytes that should be returned for any data field or
	 * row, 0 meaning unlimited.
	 */
	protected int maxFieldSize = 0;
	/**
	 * The owner of this Statement.
	 */
	protected Connection connection;
	/**
	 * The fetch size of the result set.
	 */
	protected int fetchSize = 0;
	/**
	 * The current or already-retrieved result set (or null if none).
	 */
	protected java.sql.ResultSet resultSet = null;
	/**
	 * The update count (or -1 if none).
	 */
	protected int updateCount = -1;
	/**
	 * The query timeout of this statement
	 */
	private int queryTimeout = 0;
	/**
	 * The warning for this statement
	 */
	private SQLWarning warnings = null;
	/**
	 * The batch for this statement
	 */
	private StringBuffer batchBuffer = null;
	/**
	 * Whether escape processing is on or not
	 */
	protected boolean escapeProcessing = true;
	/**
	 * Whether this statement is open.
	 */
	protected boolean open = true;
	/**
	 * The rename cursor name.
	 */
	protected String cursorName = null;
	/**
	 * True if the statement has been cancelled.
	 */
	protected boolean cancelFlag = false;
	/**
	 * The sequence number of our connection the last time our metadata was
	 * fetched.
	 */
	int lastSequence = 0;
	protected long compNumber = 0;
	/**
	 * The error that is generated when clients attempt to use a closed statement.
	 */
	protected int closedErrorCode = 206;
	/**
	 * The SQL text that was last sent to the server
	 */
	protected String sqlText;
	/**
	 * The concurrency mode of this statement
	 */
	protected int resultSetConcurrency = java.sql.ResultSet.CONCUR_READ_ONLY;
	/**
	 * The scrollability mode
	 */
	private int resultSetType = java.sql.ResultSet.TYPE_FORWARD_ONLY;
	/**
	 * The fetch direction
	 */
	private int fetchDirection = java.sql.ResultSet.FETCH_FORWARD;

	/*****************************************************************************
	 * Constructors
	 * 
	 ****************************************************************************/

	/**
	 * Constructs a new Statement for use with the given connection.
	 */
	public Statement(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Constructs a Statement with the given result set type and concurrency.
	 */
	public Statement(Connection connection, int type, int concurrency) throws SQLException {
		this.connection = connection;

		if (type != java.sql.ResultSet.TYPE_FORWARD_ONLY && type != java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE && type != java.sql.ResultSet.TYPE_SCROLL_SENSITIVE)
			throw DriverUtils.createExceptionWithArg(-22083, String.valueOf(type));
		resultSetType = type;

		if (concurrency != java.sql.ResultSet.CONCUR_READ_ONLY && concurrency != java.sql.ResultSet.CONCUR_UPDATABLE)
			throw DriverUtils.createExceptionWithArg(-22084, String.valueOf(concurrency));
		resultSetConcurrency = concurrency;
	}

	/*****************************************************************************
	 * java.sql.Statement methods
	 * 
	 ****************************************************************************/

	@Override
	public void cancel() throws SQLException {
		// Unlike most methods, this takes no connection lock, so it can be called while another
		// thread is executing under that lock.
		ensureOpen();
		connection.sendCancel(this);
	}

	@Override
	public void clearWarnings() throws SQLException {
		synchronized (connection) {
			warnings = null;
		}
	}

	@Override
	public void close() throws SQLException {
		synchronized (connection) {
			// A second close does nothing. The result set is closed before the descriptor is
			// released.
			if (open) {
				if (resultSet != null) {
					resultSet.close();
				}
				resultSet = null;
				clearStatement();
				results = null;
				open = false;
				// Always zeroes statementId. The server is told only when the descriptor is not
				// reusable.
				releaseStatementId();
			}
		}
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		synchronized (connection) {
			return executeSql(sql, 0);
		}
	}

	/*****************************************************************************
	 * Protected helpers
	 * 
	 ****************************************************************************/

	/**
	 * Sends a queryType request to the database.
	 * 
	 * @param queryType
	 *            The type of the request: 0 = execute, 1 = execute query, 2 = update.
	 */
	protected void sendQuery(String sql, boolean readBack, int queryType) throws SQLException {
		// A reusable descriptor is not passed back. The request is sent with 0, and the new id is
		// read from the response.
		if (reusable)
			statementId = 0;
		++compNumber;
		connection.mainBuffer.ensureCapacity(sql);
		IntMap result = connection.mainBuffer.newRequest();
		try {
			// The user-facing 0 for unlimited is sent to the server as -1.
			results = connection.mainBuffer.fetchMetaData(this, result, statementId, readBack, isUpdatableConcurrency(), isScrollable(), (maxRows > 0 ? maxRows : -1),
					(maxFieldSize > 0 ? maxFieldSize : -1), false, escapeProcessing, queryType, sql);
		} catch (SQLException e) {
			throw e;
		} finally {
			// Runs even when fetchMetaData throws, so statementId always holds the descriptor from
			// this response and close can release it.
			this.statementId = result.readInt(3);
			if (connection.currentProgramIdent != null)
				connection.currentProgramIdent.addStatement(this);
			lastSequence = connection.programIdentId;
		}
	}

	/**
	 * Processes the response to a sent statement according to its type category.
	 */
	protected boolean processResponse() throws SQLException {
		// Dispatches on the category of the first result only and returns true only when category
		// 1 builds a result set. Categories 3 and 5 read an update count from the reply, but
		// executeSql replaces it with rowCount right after this returns.
		switch (results[0].getTypeCategory()) {
		case 1:
			// rowLen is derived from the fetch count before the maxRows clamp below, so the buffer
			// is sized for the larger count.
			int fetch = computeFetchSize();
			int rowLen = results[0].outRecordOffset(fetch);

			if (maxRows > 0 && fetch > maxRows)
				fetch = maxRows;

			if (session == null) {
				// At least 4096 bytes plus 100 of headroom: rowLen 500 gives 4196, and rowLen
				// 10000 gives 10100.
				resultSet = createResultSet(fetch, connection.newMimBufFlagged(Math.max(4096, rowLen) + 100, true), null);
				return true;
			}
			{
				// REVISIT: Find out if we ever get here when maxFieldSize is set.
				int off = results[0].inRecordOffset(1);
				int size = Math.max(4096, off);
				size = Math.max(size, rowLen);
				ColumnValueRow buf = connection.newMimBuf(size + 100).createLongBuffer(rowLen);
				// Parameter values are copied from the session buffer starting at position 4.
				// Scrollable cursors copy 2 more.
				buf.copyEntries(4, session, 4, off + (isScrollable() ? 2 : 0));
				resultSet = createResultSet(fetch, buf, buf);
			}
			return true;

		case 2:
			ColumnValueRow b = null;

			// This category acts on the current row of a cursor that must already be open on this
			// connection under the name from the metadata.
			ResultSet cursor = (ResultSet) connection.openStatements.get(results[0].cursorName);
			if (cursor == null)
				throw DriverUtils.createExceptionWithLong(-22050, results[0].cursorName);
			cursor.checkValid();

			if (session == null) {
				b = connection.newMimBuf(100).createIntBuffer(0);
			} else {
				try {
					b = (ColumnValueRow) session.copy();
				} catch (Exception e) {
					throw DriverUtils.createExceptionWithArg(-22046, "Connection.realExecute " + e.getMessage());
				}
			}
			b.sendRequest(this, b, cursor.currentRow, statementId, cursor.cursorId, 1);
			break;

		case 3:
			if (session == null) {
				lastBuffer = connection.newMimBuf(100).createLargeBuffer(0, 0);
				lastBuffer.sendHandle(this, lastBuffer, 0, statementId, 1);
				break;
			}
			int length = Math.max(results[0].inRecordLength, results[0].outRecordLength);
			lastBuffer = connection.newMimBuf(100 + length).createLargeBuffer(results[0].inRecordLength, results[0].outRecordLength);
			lastBuffer.copyEntries(4, session, 4, results[0].inRecordLength);
			lastBuffer.writeInt(1, session.readInt(1));
			lastBuffer.sendHandle(this, lastBuffer, 0, statementId, 1);
			updateCount = lastBuffer.readInt(4);
			break;

		case 4:
			if (session != null) {
				// REVISIT: Care about updateCount and such?
				sendQuery(sqlText, false, 0);
				updateCount = 0;
			}
			break;

		case 5:
			if (session != null) {
				ColumnValueRow b1 = null;

				try {
					b1 = (ColumnValueRow) session.copy();
				} catch (Exception e) {
					throw DriverUtils.createExceptionWithArg(-22046, "Connection.realExecute " + e.getMessage());
				}

				b1.sendBlock(this, b1, 0, statementId, 1);
				updateCount = b1.readInt(4);
			}
			break;

		case 7:
			byte[] userName;
			int userNameLength = 0;
			byte[] password;
			int passwordLength = 0;
			int currentPossibleIndex = 0;
			// User name and password each come from a literal in the metadata, else from the next
			// input parameter, else are empty when there are no parameters. currentPossibleIndex
			// makes the password take the second parameter only when the user name took the first.
			// Only the user name is upper-cased.
			if (results[0].inputName != null) {
				userNameLength = results[0].inputName.length();
				userName = new byte[userNameLength];
				DriverUtils.copyStringBytes(results[0].inputName.toUpperCase(), 0, userNameLength, userName, 0);
			} else if (session == null) {
				userName = new byte[0];
			} else {
				String name = results[0].inputColumns[currentPossibleIndex++].getNString(session);
				userName = new byte[name.length()];
				DriverUtils.copyStringBytes(name.toUpperCase(), 0, userName.length, userName, 0);
			}
			if (results[0].outputName != null) {
				passwordLength = results[0].outputName.length();
				password = new byte[passwordLength];
				DriverUtils.copyStringBytes(results[0].outputName, 0, passwordLength, password, 0);
			} else if (session == null) {
				password = new byte[0];
			} else {
				String pwd = results[0].inputColumns[currentPossibleIndex++].getNString(session);
				password = new byte[pwd.length()];
				DriverUtils.copyStringBytes(pwd, 0, password.length, password, 0);
			}
			connection.mainBuffer.sendAuthentication(this, results[0].statementType == 43, userName, password);
			break;

		case 8:
			connection.mainBuffer.sendAutoCommit(this, results[0].statementType == 48);
			break;

		default:
			// A statementType from 1 to 117 that is not listed below throws with text from
			// StringConstants: type 1 uses string 88, and type 117 uses string 204.
			switch (results[0].statementType) {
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
				return false;
			default:
				if (results[0].statementType >= 1 && results[0].statementType <= 117) {
					throw DriverUtils.createExceptionWithArg(-22054,
							StringConstants.getString(results[0].statementType - 1 + 88));
				}
				throw DriverUtils.createExceptionWithArg(-22054, "Type " + results[0].statementType);
			}

		}

		return false;
	}

	/**
	 * Sends a request to the database, reads the resulting meta data and executes
	 * the statement.
	 */
	private boolean executeSql(String sql, int queryType) throws SQLException {
		// Clearing first closes the previous result set and resets updateCount to -1 even if
		// sending then fails.
		ensureOpen();
		clearStatement();
		sendQuery(sql, false, queryType);
		// This class has no way to bind parameters, so SQL with parameters is rejected after
		// compilation and before anything is executed.
		if (results[0].inputColumns.length != 0) {
			throw DriverUtils.createException(-22002);
		}
		boolean bool = processResponse();
		updateCount = results[0].rowCount;
		return bool;
	}

	@Override
	public java.sql.ResultSet executeQuery(String sql) throws SQLException {
		synchronized (connection) {
			executeSql(sql, 1);
			return this.resultSet;
		}
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		synchronized (connection) {
			executeSql(sql, 2);
			return this.updateCount;
		}
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		synchronized (connection) {
			ensureOpen();
			return this.maxFieldSize;
		}
	}

	@Override
	public int getMaxRows() throws SQLException {
		synchronized (connection) {
			ensureOpen();
			return this.maxRows;
		}
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		synchronized (connection) {
			ensureOpen();
			// There is never a further result. The current result set is closed and the metadata
			// dropped.
			clearStatement();
			results = null;
			return false;
		}
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		synchronized (connection) {
			ensureOpen();
			return this.queryTimeout;
		}
	}

	@Override
	public java.sql.ResultSet getResultSet() throws SQLException {
		synchronized (connection) {
			ensureOpen();
			return this.resultSet;
		}
	}

	@Override
	public int getUpdateCount() throws SQLException {
		synchronized (connection) {
			ensureOpen();
			return this.updateCount;
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		synchronized (connection) {
			return this.warnings;
		}
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		synchronized (connection) {
			ensureOpen();
			// Stored upper-cased. A null name throws NullPointerException.
			cursorName = name.toUpperCase();
		}
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		synchronized (connection) {
			ensureOpen();
			this.escapeProcessing = enable;
		}
	}

	@Override
	public void setMaxFieldSize(int maxFieldSize) throws SQLException {
		synchronized (connection) {
			ensureOpen();
			if (maxFieldSize < 0)
				throw DriverUtils.createException(-22032);
			this.maxFieldSize = maxFieldSize;
		}
	}

	@Override
	public void setMaxRows(int maxRows) throws SQLException {
		synchronized (connection) {
			ensureOpen();
			if (maxRows < 0)
				throw DriverUtils.createException(-22033);
			this.maxRows = maxRows;
		}
	}

	@Override
	public void setQueryTimeout(int timeout) throws SQLException {
		synchronized (connection) {
			ensureOpen();
			if (timeout < 0)
				throw DriverUtils.createException(-22034);
			this.queryTimeout = timeout;
		}
	}

	protected boolean isScrollable() {
		return resultSetType != java.sql.ResultSet.TYPE_FORWARD_ONLY;
	}

	protected boolean isUpdatableConcurrency() {
		return resultSetConcurrency == java.sql.ResultSet.CONCUR_UPDATABLE;
	}

	@Override
	public void addBatch(String statement) throws SQLException {
		ensureOpen();
		// Statements are joined with ';' into one SQL text: adding "A" and then "B" gives "A;B".
		if (batchBuffer == null)
			batchBuffer = new StringBuffer(1000);
		else
			batchBuffer.append(';');
		batchBuffer.append(statement);
	}

	@Override
	public void clearBatch() throws SQLException {
		ensureOpen();
		batchBuffer = null;
	}

	@Override
	public int[] executeBatch() throws SQLException {
		synchronized (connection) {
			// An empty batch returns an empty array without checking that the statement is open.
			if (batchBuffer == null)
				return new int[0];
			ensureOpen();
			clearStatement();
			if (reusable)
				statementId = 0;
			++compNumber;
			String sql = batchBuffer.toString();
			connection.mainBuffer.ensureCapacity(sql);
			IntMap result = connection.mainBuffer.newRequest();
			try {
				results = connection.mainBuffer.fetchMetaData(this, result, statementId, false, isUpdatableConcurrency(), isScrollable(), (maxRows > 0 ? maxRows : -1),
						(maxFieldSize > 0 ? maxFieldSize : -1), true, escapeProcessing, 2, sql);
			} catch (SQLException e) {
				// The descriptor is still recorded before the error is rethrown. The finally block
				// drops the batch either way.
				statementId = result.readInt(3);
				throw e;
			} finally {
				batchBuffer = null;
			}
			int len = results.length;
			int[] updateCounts = new int[len];
			for (int i = 0; i < len; i++) {
				// Checked only after fetchMetaData has returned. Each statement yields one count, in
				// batch order.
				if (results[i].inputColumns.length != 0) {
					throw DriverUtils.createException(-22002);
				}
				updateCounts[i] = results[i].rowCount;
			}
			this.statementId = result.readInt(3);
			return updateCounts;
		}
	}

	@Override
	public java.sql.Connection getConnection() throws SQLException {
		ensureOpen();
		return connection;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return this.fetchDirection;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return resultSetConcurrency;
	}

	@Override
	public int getResultSetType() throws SQLException {
		return resultSetType;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		ensureOpen();

		if (direction != java.sql.ResultSet.FETCH_FORWARD && direction != java.sql.ResultSet.FETCH_REVERSE && direction != java.sql.ResultSet.FETCH_UNKNOWN)
			throw DriverUtils.createExceptionWithArg(-22081, String.valueOf(direction));
		this.fetchDirection = direction;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		ensureOpen();
		if (rows < 0)
			throw DriverUtils.createException(-22085);
		fetchSize = rows;
	}

	@Override
	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	/*****************************************************************************
	 * Protected helpers
	 * 
	 ****************************************************************************/

	/**
	 * Releases the server-side statement unless it is reusable.
	 */
	protected void releaseStatementId() throws SQLException {
		if (statementId != 0 && !reusable)
			connection.mainBuffer.sendSetOption(statementId);
		statementId = 0;
	}

	/**
	 * Forgets the statement id and closes the current result set.
	 */
	void closeResults() {
		// Forgets the descriptor without telling the server. Close errors are swallowed.
		statementId = 0;
		try {
			if (resultSet != null)
				resultSet.close();
		} catch (SQLException e) {
			/* ignore */
		}

		resultSet = null;
	}

	/**
	 * Closes any remaining resources.
	 */
	protected void releaseResources() throws SQLException {

		releaseStatementId();
	}

	/**
	 * Instantiates a new result set.
	 */
	protected java.sql.ResultSet createResultSet(int fetch, Mimbuf mimbuf, ColumnValueRow sessionMimbuf) throws SQLException {
		ResultSet rs;
		switch (resultSetType) {
		case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE:
			// The sensitive type is served by the insensitive result set. The warning goes to the
			// connection, not to this statement.
			connection.addWarning(DriverUtils.toSQLWarning(DriverUtils.createException(-22063)));
			// fall-through

		case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE:
			rs = new ScrollResultSet(this, connection, statementId, results[0], resultSetConcurrency, fetch, fetchDirection, maxRows, mimbuf, sessionMimbuf);
			break;

		case java.sql.ResultSet.TYPE_FORWARD_ONLY:
			rs = new ResultSet(this, connection, statementId, results[0], resultSetConcurrency, fetch, maxRows, mimbuf, sessionMimbuf);
			break;

		default:
			throw DriverUtils.createException(-22046);
		}
		rs.restartCursor();
		return rs;
	}

	/**
	 * Raises an error if this statement is closed.
	 */
	protected void ensureOpen() throws SQLException {
		// A closed connection also marks this statement closed, so later calls fail here.
		try {
			connection.checkOpen();
		} catch (SQLException e) {
			open = false;
			throw e;
		}
		if (!open)
			throw DriverUtils.createExceptionWithArg(-22088, StringConstants.getString(closedErrorCode));
	}

	/**
	 * Appends a newly created warning to those already assigned to this statement.
	 */
	public void addWarning(SQLWarning w) {
		// setNextWarning appends to the end of the existing chain.
		if (this.warnings == null)
			this.warnings = w;
		else
			this.warnings.setNextWarning(w);
	}

	/**
	 * Called internally at the beginning of every query that fills the statement
	 * with a new result/update count. Clears the warning chain and closes the
	 * current result set (if it exists).
	 */
	public void clearStatement() throws SQLException {
		clearWarnings();
		// Close errors are ignored so an old result set cannot block a new execution.
		if (resultSet != null)
			try {
				resultSet.close();
			} catch (SQLException e) {
			}
		resultSet = null;
		updateCount = -1;
	}

	protected void clearResults() throws SQLException {
		releaseStatementId();
		resultSet = null;
	}

	protected void finalize() throws SQLException {
		close();
	}

	public void setCancelFlag(boolean b) {
		cancelFlag = b;
	}

	public boolean isCancelled() {
		return cancelFlag;
	}

	public int getTimeout() {
		return queryTimeout;
	}

	protected int computeFetchSize() {
		// 64000 / outRecordLength rows when no fetch size is set. A length of 250 gives 256 rows,
		// and a length above 64000 gives 0, which is raised to 1.
		int fetch = (fetchSize > 0) ? fetchSize : 64000 / results[0].outRecordLength;
		return Math.max(fetch, 1);
	}

	public int getStatementId() {
		return statementId;
	}

	public long getCompNumber() {
		return compNumber;
	}
}
