package android.database.selnerio;

import android.database.AbstractWindowedCursor;
import android.database.ContentObservable;
import android.database.CursorWindow;
import android.database.DataSetObserver;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TimingLogger;

import com.selnerio.jdbc.Connection;
import com.selnerio.jdbc.ResultSet;

import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

public class SelnerioCursorWindow extends AbstractWindowedCursor implements
		SelnerioCursorLoadStyle {
	static final String TAG = "SelnerioCursorWindow";
	static final int NO_COUNT = -1;

	private static final boolean TRACE_CURSOR_EXTENDED = false;
	private static final boolean TRACE_CURSOR_CNT = false;
	ContentObservable contentObservable = new ContentObservable();
	private boolean closeStatement;

	private static final boolean USE_NATIVE_CURSWIN_OPTIMIZED = true;

	private static final boolean USE_NATIVE_CURSWIN = true;
	private static final boolean USE_NATIVE_PUTSTRING = true;

	private static final int MAX_FETCH_SIZE = 100;

	private String mEditTable;
	private String[] mColumns;
	private SelnerioQuery mQuery;
	private SelnerioDatabase mDatabase;
	private SelnerioCursorDriver mDriver;
	private int mCount = NO_COUNT;
	private Map<String, Integer> mColumnNameMap;
	private Throwable mStackTrace;
	private ResultSet mResultSet = null;
	private ResultSetMetaData mResultSetMetaData;
	private int accessType; // 0, fillwindow created CursorWindow, 1, refilled
							// with fillwindow
	private int mMaxRead = Integer.MAX_VALUE; // Defines maximum number of rows read
	private int mInitialRead = Integer.MAX_VALUE; // Number of rows that is
											// read in the actual thread.
	private volatile int mCursorState = 0; // For checking if cursor is re-filled during a fetch
	private boolean mPendingData = false; // For indicating when data is written to
											// the underlying window

	private boolean fillWindowPending = false;

	protected class MainThreadNotificationHandler extends Handler {

		public void handleMessage(Message msg) {
		}

	}

	private final boolean MAKE_SEPARATE_GETCOUNT = false;

	private int mOffsetIndex = 0; // Set to >0 to use the passed offset as a
									// parameter to the prepared statement used

	public void setLoadStyle(int initialRead, int maxRead) {
		mMaxRead = maxRead;
		mInitialRead = initialRead;
	}

	/**
	 * Execute a query and provide access to its result set through a Cursor
	 * interface.
	 * 
	 * @param db
	 *            the database the query runs against
	 * @param driver
	 *            the driver that is notified about cursor state changes
	 * @param editTable
	 *            the name of the first table, which is editable
	 * @param sqlStatement
	 *            the prepared query to execute
	 */
	public SelnerioCursorWindow(SelnerioDatabase db, SelnerioCursorDriver driver,
			String editTable, SelnerioQuery sqlStatement) {
		// Captured at construction so finalize can log where a cursor that was never closed was
		// created.
		mStackTrace = new DatabaseObjectNotClosedException().fillInStackTrace();
		this.mDatabase = db;
		this.mDriver = driver;
		this.mEditTable = editTable;
		this.mColumnNameMap = null;
		this.mQuery = sqlStatement;
		/* Necessary to make "mColumns" non-null */
		getColumnNames();
	}

	public SelnerioCursorWindow(SelnerioDatabase db, SelnerioCursorDriver driver,
			String editTable, SelnerioQuery sqlStatement, int offsetindex) {
		this(db, driver, editTable, sqlStatement);
		mOffsetIndex = offsetindex;
	}

	/*
	 * Fills the window in a separate thread until the cursor is re-filled.
	 */
	private final class QueryThread implements Runnable {
		private final int mThreadState;

		QueryThread(int version) {
			mThreadState = version;
		}

		/**
		 * Messages can only go out once registerDataSetObserver has created a handler. Until then
		 * the flag records that data arrived unannounced.
		 */
		private void sendMessage() {
			if (mNotificationHandler != null) {
				mNotificationHandler.sendEmptyMessage(1);
				mPendingData = false;
			} else {
				mPendingData = true;
			}
		}

		public void run() {
			int count;
			// The window is captured once, so every batch of this thread goes into the window that
			// existed when it started.
			CursorWindow cw = mWindow;
			android.os.Process
					.setThreadPriority(
							android.os.Process.myTid(),
							android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// Loop only while no refill, requery or setWindow has happened since this thread was
			// started.
			while (mCursorState == mThreadState) {
				count = fillWindow2(cw, mMaxRead, true);

				// The count is written only while no refill, requery or setWindow has reset it.
				synchronized (SelnerioCursorWindow.this) {
					if (mCursorState != mThreadState) {
						break;
					}
					// From fillWindow2, 0 means nothing more was read, -1 means a full batch with more
					// rows pending, and any other value is the final row count.
					if (count == 0) {
						break; // normal end
					} else if (count != -1) {
						mCount = count;
						sendMessage();
						break;
					} else {
						// A full batch adds mMaxRead to the provisional count, e.g. 50 plus two
						// batches of 100 gives 250.
						mCount += mMaxRead;
						sendMessage();
					}
				}
			}
		}
	}

	protected MainThreadNotificationHandler mNotificationHandler;

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// A handler exists only if setLoadStyle moved either limit off Integer.MAX_VALUE. A
		// no-argument Handler binds to the Looper of the registering thread.
		if (Integer.MAX_VALUE != mMaxRead || Integer.MAX_VALUE != mInitialRead) {
			if (mNotificationHandler == null) {
				mNotificationHandler = new MainThreadNotificationHandler();
				if (mPendingData) {
					mPendingData = false;
				}
			}
		}
	}

	/**
	 * get the database that this cursor is associated with.
	 * 
	 * @return the database that this cursor is associated with.
	 * @hide
	 */
	public SelnerioDatabase getDatabase() {
		return mDatabase;
	}

	/** see {@link AbstractCursor#onMove}. */
	public boolean onMove(int oldPosition, int newPosition) {
		if (fillWindowPending) {
			fillWindow(0);
		}
		// Refill only when the target lies outside [start, start + numRows), e.g. start 100 with
		// 50 rows serves positions 100 to 149 without a refill.
		if ((mWindow == null || newPosition < mWindow.getStartPosition() || newPosition >= (mWindow
				.getStartPosition() + mWindow.getNumRows()))) {
			fillWindow(newPosition);

			if (SelnerioTrace.TRACE_CALLS) {
				Log.v(TAG, "onMove(): newPosition: " + newPosition);
			}
		}
		return true;
	}

	public int getCount() {
		// The first call runs the initial fill from row 0. While a QueryThread is running, the
		// value returned can still grow.
		if (mCount == NO_COUNT) {
			fillWindow(0);
		}

		return mCount;
	}

	public int getColumnCount() {
		try {
			ResultSetMetaData mResultSetMetaData = mQuery.getPreparedStmt()
					.getMetaData();
			return mResultSetMetaData.getColumnCount();
		} catch (SQLException se) {
			throw SelnerioUtil.newSQLException(se);
		}
	}

	public String getColumnName(int columnIndex) {
		try {
			ResultSetMetaData mResultSetMetaData = mQuery.getPreparedStmt()
					.getMetaData();
			if (mColumns == null) {
				mColumns = new String[mResultSetMetaData.getColumnCount()];
			}

			// Column names are cached lazily. JDBC indexes are 1-based, hence the +1.
			if (mColumns[columnIndex] == null) {
				mColumns[columnIndex] = mResultSetMetaData
						.getColumnName(columnIndex + 1);
			}

			// The "_id" match is case-sensitive here, while getColumnIndex matches names ignoring
			// case.
			if ("_id".equals(mColumns[columnIndex])) {
				mRowIdColumnIndex = columnIndex;
			}

			return mColumns[columnIndex];
		} catch (SQLException se) {
			throw SelnerioUtil.newSQLException(se);
		}
	}

	public String[] getColumnNames() {
		try {
			ResultSetMetaData mResultSetMetaData = mQuery.getPreparedStmt()
					.getMetaData();
		
			if (mColumns == null) {
				mColumns = new String[mResultSetMetaData.getColumnCount()];
			}

			for (int i = 0; i < mColumns.length; i++) {
				if (mColumns[i] == null) {
					mColumns[i] = mResultSetMetaData.getColumnName(i + 1);
				}
				
				if ("_id".equals(mColumns[i])) {
					mRowIdColumnIndex = i;
				}
			}

			return mColumns;
		} catch (SQLException se) {
			throw SelnerioUtil.newSQLException(se);
		}
	}

	/**
	 * Fills the cursor window starting at row number startPos. If not all
	 * rows fit, a query thread is started to read the rest.
	 * 
	 * @param startPos
	 */
	private void fillWindow(int startPos) {
		int numRows;

		if (SelnerioTrace.TRACE_CALLS) {
			Log.v(TAG, "fillWindow(" + startPos + ")");
		}

		if (mWindow == null) {
			mWindow = new CursorWindow(true);
			accessType = 0; // fillwindow created cursorWindow
		} else {
			// Bump the state before clearing the window so a running QueryThread does not keep
			// filling a window that is being repositioned.
			mCursorState += 1; // invalidate any old fetch threads
			mWindow.clear();
			accessType = 1; // fillwindow refilled a cursorwindow
		}

		mWindow.setStartPosition(startPos);
		// Ask for a full row count only while the count is still unknown; later refills only
		// reposition the window.
		numRows = fillWindow2(mWindow, mInitialRead, mCount == NO_COUNT);

		// NO_COUNT is -1, so when fillWindow2 returns -1 (more rows remain), mCount stays NO_COUNT
		// and the branch below starts the background reader.
		if (mCount == NO_COUNT) {
			mCount = numRows;
		}

		if (mCount == NO_COUNT) {

			if (SelnerioTrace.TRACE_CALLS) {
				Log.v(TAG, "fillWindow() new Thread: UniqueId: "
						+ mQuery.getUniqueId() + " " + mQuery.mSql);
			}

			/*
			 * There are more rows than mInitialRead, so the rest is read
			 * in a new query thread.
			 */
			mCount = startPos + mInitialRead;
			// The thread carries the current mCursorState. Any later fillWindow, requery or
			// setWindow bumps the state, and the thread stops after its current batch.
			Thread t = new Thread(new QueryThread(mCursorState), "query thread"); 
			t.start();
		}
		fillWindowPending = false;
	}

	public boolean deleteRow() {
		boolean success;

		checkPosition();

		// Fire the onDeleteRow notification into the database.
		if (mRowIdColumnIndex != -1 && mCurrentRowID != null) {
			try {
				mDatabase.delete(mEditTable,
						getColumnName(mRowIdColumnIndex) + "=?",
						new String[] { mCurrentRowID.toString() });
				success = true;
			} catch (android.database.SQLException e) {
				success = false;
			}

			// delete the row from cache
			int pos = mPos;
			this.requery();
			this.moveToPosition(pos);

			// notify anyone who is registered as an observer
			if (success) {
				// Observers are told only when the delete did not throw.
				this.onChange(true);
				return true;
			}

		} else {
			// if there is no _id column or this row hasn't been read _id via
			// get* call then log an error
			if (SelnerioTrace.TRACE_CALLS) {
				Log.e(TAG,
						"Could not delete row because either the row ID column is not available or it"
								+ "has not been read.");
			}
		}
		return false;
	}

	public int getColumnIndex(String columnName) {
		if (mResultSet != null) {
			try {
				int colNr = mResultSet.findColumn(columnName);
				// findColumn is 1-based, but cursor column indexes are 0-based.
				return colNr - 1;
			} catch (SQLException se) {
				return -1;
			}
		}

		String[] colNames = getColumnNames();

		for (int i = 0; i < colNames.length; i++) {
			if (columnName.equalsIgnoreCase(colNames[i])) {
				return i;
			}
		}
		// return -1 if column is not known
		return -1;
	}

	public boolean supportsUpdates() {
		return false;
	}

	public boolean commitUpdates(Map<? extends Long, ? extends Map<String, Object>> additionalValues) {
		if (!supportsUpdates()) {
			if (SelnerioTrace.TRACE_CALLS) {
				Log.e(TAG, "commitUpdates not supported on this cursor, did you include the _id column?");
			}
			return false;
		}

		synchronized (mUpdatedRows) {
			// add all non-null rows to be updated/inserted
			if (additionalValues != null) {
				mUpdatedRows.putAll(additionalValues);
			}

			// if there are no rows to be updated/inserted, simply return from here
			if (mUpdatedRows.size() == 0) {
				return true;
			}

			mDatabase.beginTransaction();
			try {
				StringBuilder sql = new StringBuilder(128);
				Iterator<Map.Entry<Long, Map<String, Object>>> rowsIter = mUpdatedRows.entrySet().iterator();
				while (rowsIter.hasNext()) {

					// get the updated/inserted column values for the row being updated/inserted 
					Map.Entry<Long, Map<String, Object>> updateEntry = rowsIter.next();
					Map<String, Object> values = updateEntry.getValue();
					Long rowIdObj = updateEntry.getKey();
					if (rowIdObj == null || values == null) {
						throw new IllegalStateException("null rowId or values found! rowId = " + rowIdObj + ", values = " + values);
					}
					if (values.size() == 0) {
						continue;
					}
					long rowId = rowIdObj.longValue();
					Iterator<Map.Entry<String, Object>> valuesIter = values.entrySet().iterator();

					// calculate the statement used for updating this row
					sql.setLength(0);
					sql.append("UPDATE " + mEditTable + " SET ");
					Object[] bindings = new Object[values.size()];
					int i = 0;
					while (valuesIter.hasNext()) {
						Map.Entry<String, Object> entry = valuesIter.next();
						sql.append(entry.getKey());
						sql.append("=?");
						bindings[i] = entry.getValue();
						if (valuesIter.hasNext()) {
							sql.append(", ");
						}
						i++;
					}
					sql.append(" WHERE " + mColumns[mRowIdColumnIndex] + '=' + rowId);
					sql.append(';');

					mDatabase.execSQL(sql.toString(), bindings);
					mDatabase.rowUpdated(mEditTable, rowId);
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
			mUpdatedRows.clear();
		}
		onChange(true);
		return true;
	}

	private void deactivateCommon() {
		// Closing the window and dropping it makes the next access rebuild it through fillWindow.
		mCursorState = 0;
		if (mWindow != null) {
			mWindow.close();
			mWindow = null;
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();
		deactivateCommon();
		mDriver.cursorDeactivated();
	}

	@Override
	public void close() {
		// The query is closed and the driver notified before the window is released.
		super.close();
		mQuery.close();
		mDriver.cursorClosed();
		privateClose();
	}

	private void privateClose() {

		deactivateCommon();
		contentObservable.unregisterAll();

	}

	@Override
	public boolean requery() {
		if (isClosed()) {
			return false;
		}

		long timeStart = 0;

		if (mWindow != null) {
			mWindow.clear();
		}

		// Reset the position and mark the count unknown so the next access refills from scratch.
		// The state bump stops any running QueryThread.
		mPos = -1;

		mDriver.cursorRequeried(this);
		synchronized (this) {
			mCount = NO_COUNT;
			mCursorState += 1;
		}
		mQuery.requery();
		boolean result = super.requery();

		return result;
	}

	@Override
	public void setWindow(CursorWindow window) {
		if (mWindow != null) {
			// A running QueryThread still holds the old window, so the state bump makes it stop
			// before the window is closed under it.
			synchronized (this) {
				mCursorState += 1;
				mWindow.close();
				mCount = NO_COUNT;
			}
		}
		mWindow = window;
	}

	public void setSelectionArguments(String[] selectionArgs) {
		mDriver.setBindArguments(selectionArgs);
	}

	@Override
	protected void finalize() {
		try {
			// if the cursor hasn't been closed yet, close it first
			if (mWindow != null) {
				if (SelnerioTrace.TRACE_FINALIZATIONS) {
					// Only the first 100 characters of the SQL are logged.
					int len = mQuery.mSql.length();
					Log.e(TAG,
							"Finalizing a Cursor that has not been deactivated or closed. "
									+ "database = "
									+ mDatabase.getJdbcUrl()
									+ ", table = "
									+ mEditTable
									+ ", query = "
									+ mQuery.mSql.substring(0,
											(len > 100) ? 100 : len),
							mStackTrace);
				}
				privateClose();
				SelnerioDebug.notifyActiveCursorFinalized();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Fills the window first if a fill is pending, then checks the position.
	 */
	@Override
	protected void checkPosition() {
		// A pending fill must complete before the base class checks the position against the
		// count.
		if (fillWindowPending) {
			fillWindow(0);
		}

		super.checkPosition();
	}

	/**
	 * return the cursor window
	 * 
	 * @return cursor window
	 */
	public CursorWindow getWindow() {
		if (fillWindowPending || mWindow == null) {
			fillWindow(0);
		}
		return mWindow;
	}

	private boolean blobToWindow(CursorWindow window, int startPos, int colCnt)
			throws SQLException {
		boolean copyOk;
		Blob blob = mResultSet.getBlob(colCnt + 1);
		if (blob == null) {
			copyOk = window.putNull(startPos, colCnt);
		} else {
			byte[] mimBlob = blob.getBytes(1, (int) blob.length());
			boolean hitOnStringIndicator = false;
			if (mimBlob.length >= SelnerioDatabase.stringInBlobIndicator.length) {
				// probably a string in the blob..
				hitOnStringIndicator = true;
				if (SelnerioDatabase.stringInBlobIndicator[0] != mimBlob[0]
						|| SelnerioDatabase.stringInBlobIndicator[1] != mimBlob[1]) {
					hitOnStringIndicator = false;
				} else {
					for (int i = 2; i < SelnerioDatabase.stringInBlobIndicator.length; i++) {
						if (SelnerioDatabase.stringInBlobIndicator[i] != mimBlob[i]) {
							hitOnStringIndicator = false;
							break;
						}
					}
				}
			}
			if (hitOnStringIndicator) {
				try {
					String mimBlobString = new String(mimBlob,
							SelnerioDatabase.stringInBlobIndicator.length,
							mimBlob.length
									- SelnerioDatabase.stringInBlobIndicator.length,
							"UTF-16BE");
					copyOk = window.putString(mimBlobString, startPos, colCnt);
					if (SelnerioTrace.TRACE_ALL_RESULTS) {
						Log.v(TAG,
								Integer.toHexString(this.hashCode())
										+ " blob was the string "
										+ mimBlobString + " copyok=" + copyOk);
					}
					return copyOk;
				} catch (UnsupportedEncodingException uee) {
					// the encoding is unsupported, so store it as a blob
				}
			}
			copyOk = window.putBlob(mimBlob, startPos, colCnt);
			if (SelnerioTrace.TRACE_ALL_RESULTS) {
				Log.v(TAG, Integer.toHexString(this.hashCode())
						+ " blob was <a blob>, length=" + mimBlob.length
						+ " copyok=" + copyOk);
			}
		}
		return copyOk;
	}

	class ProgressIndicator {
		int activated;
		int arrayindex;
		int col;
		int totalrows;
		int addedrows;
		int windowPos;

		{
			activated = 0;
		}
	}

	private int internalFillWindow(CursorWindow window, int startPos, int maxRead, boolean countAllRows) {
		int orgStartPos;
		TimingLogger timeLog = null;
		boolean VLOG = Log.isLoggable(TAG, Log.VERBOSE);
		orgStartPos = startPos;
		int numRows = 0;
		long start = 0, stopFirst = 0;
		if (SelnerioTrace.TRACE_TIMINGS) {
			timeLog = new TimingLogger(TAG, "internalFillWindow");
		}
		if (window == null) {
			return 0;
		}
		if ((startPos < 0) || (startPos >= maxRead)) {
			return 0;
		}
		synchronized (mDatabase.mConnection) {
			try {

				if (SelnerioTrace.LOG_SLOW_SQL) {
					start = SystemClock.uptimeMillis();
				}
				if (mResultSet == null || mResultSet.isClosed()) {
					if (mOffsetIndex > 0) {
						mQuery.getPreparedStmt()
								.setLong(mOffsetIndex, startPos);
					}
					mResultSet = (ResultSet) mQuery.getPreparedStmt()
							.executeQuery();

					if (SelnerioTrace.TRACE_TIMINGS) {
						timeLog.addSplit("execQuery");
					}
					window.clear();
					if (USE_NATIVE_CURSWIN_OPTIMIZED) {
						int i = 0;
						if (startPos > 0 && mOffsetIndex <= 0) {
							// skip rows up to the start position
							Log.d(TAG, "Starting at " + startPos);
							for (i = 0; i < startPos; i++) {
								boolean ok = mResultSet.next();
								if (!ok) {
									Log.e(TAG,
											"Could not skip to requested start position");
									mResultSet.close();
									mResultSet = null;
									return i;
								}
							}
						}

						mResultSetMetaData = mResultSet.getMetaData();
					}
				}

				int columnCount = mResultSetMetaData.getColumnCount();
				window.setNumColumns(columnCount);
				if (SelnerioTrace.TRACE_TIMINGS) {
					timeLog.addSplit("beforeFetch");
				}
				while (maxRead > 0 && mResultSet.next()) {
			
					if (SelnerioTrace.LOG_SLOW_SQL
							&& orgStartPos == startPos) {
						stopFirst = SystemClock.uptimeMillis();
					}
					ProgressIndicator indicator = new ProgressIndicator();
					int current_arrayindex = 0;

					do {
						byte[] snd = mResultSet.getNamingDescriptor();
						int sndoffset = mResultSet.getNamingDescriptorOffset();
						byte[] dscp = mResultSet.getRowDescriptor();
						int dscpoffset = mResultSet.getRowDescriptorOffset();

						int rowsCopied = SelnerioDatabase
								.cursorwindow_nativeToWindow(window, 0,
										startPos, snd ,sndoffset,
										dscp ,
										dscpoffset,
										indicator);
						
						if (indicator.activated > 0) {
							/* Place values from blobs here */
							for (; current_arrayindex < indicator.arrayindex; current_arrayindex++) {
								mResultSet.next();
							}
							boolean copyOk = blobToWindow(window,
									indicator.totalrows, indicator.col);
							if (!copyOk) {
								Log.d(TAG,
										"fillWindow: Could not copy "
												+ mResultSet
														.getMetaData()
														.getColumnTypeName(
																indicator.col + 1)
												+ " value: <a blob>\n"
												+ "Row: "
												+ indicator.totalrows
												+ " Col: " + indicator.col);
							}
						} else {
							maxRead -= rowsCopied;
							numRows += rowsCopied;
							mResultSet.lastInArray();
							if (indicator.activated == -1 && countAllRows) {
								numRows += fetchToEnd(mResultSet);
							}
						}
					} while (indicator.activated > 0);
					if (SelnerioTrace.TRACE_ALL_RESULTS) {
						Log.v(TAG,
								Integer.toHexString(this.hashCode())
										+ " done doing cursor window after fetching "
										+ numRows
										+ " to the window now holding "
										+ window.getNumRows() + " rows");
					}
				}
				if (SelnerioTrace.TRACE_TIMINGS) {
					timeLog.addSplit("fetch");
				}
				mResultSet.close();
				mResultSet = null;
				if (maxRead == 0) {
					numRows = -1;
				}
				if (SelnerioTrace.TRACE_ALL_RESULTS) {
					Log.v(TAG, "Returns with " + numRows + " rows");
				}
				return numRows;
			} catch (SQLException e) {
				throw SelnerioUtil.newSQLException(e);
			} finally {
				if (SelnerioTrace.TRACE_TIMINGS) {
					timeLog.dumpToLog();
				}
				if (SelnerioTrace.LOG_SLOW_SQL) {
					SelnerioDebug.logSlowQuery("SelnerioCursorWindow", start,
							stopFirst, SystemClock.uptimeMillis(), numRows,
							mQuery.mSql, mQuery.getPreparedStmt());
				}
			}
		} // Lock
	}

	int fillWindow2(CursorWindow window, int maxRead, boolean countAllRows) {
		if (SelnerioDatabase.WAIT_FOR_DEBUGGER) {
			Debug.waitForDebugger();
		}
		TimingLogger timeLog = null;
		if (SelnerioTrace.TRACE_TIMINGS) {
			timeLog = new TimingLogger(TAG, "fillWindow");
		}

		long timeStart = SystemClock.uptimeMillis();
		mDatabase.logTimeStat(mQuery.mSql, timeStart, "GETLOCK:");
		int numRows = 0;
		try {
			// Holding a reference keeps the window from being freed while the rows are written into
			// it. It is released in the finally block below.
			window.acquireReference();
			try {
				try {
					Connection mCon = (Connection) mQuery.getPreparedStmt().getConnection();
					// Serializes use of the connection with the main thread and any QueryThread
					// filling from the same statement.
					synchronized (mCon) {
						int columnCount = mQuery.getPreparedStmt().getMetaData()
								.getColumnCount();
						if (SelnerioTrace.TRACE_ALL_RESULTS) {
							int type1 = mQuery.getPreparedStmt().getMetaData()
									.getColumnType(1);
							int type2 = 0;
							if (columnCount > 1) {
								type2 = mQuery.getPreparedStmt().getMetaData()
										.getColumnType(2);
							}
							Log.d(TAG,
									"before nativeCreateCursorWindow columns="
											+ columnCount + " col1=" + type1
											+ " col2=" + type2
											+ " startpos="
											+ window.getStartPosition()
											+ " countAllRows=" + countAllRows);
						}
						// Buffered connection actions are flushed before the query runs.
						mCon.performBufferedActions();
						if (mOffsetIndex > 0) {
							// With an offset parameter, the statement itself starts at the window
							// start row and no rows are skipped. The start is added back
							// so the result reads as an absolute count, e.g. start 200 plus 50
							// rows gives 250.
							numRows = window.getStartPosition();
							mQuery.getPreparedStmt().setLong(mOffsetIndex,
									numRows);
							try {
								numRows += SelnerioDatabase
										.cursorwindow_nativeCreateCursorWindow(
												window, 0, mQuery.getPreparedStmt(),
												countAllRows);
							} catch (SelnerioException e) {
								Log
										.e(TAG,
												"nativeCreateCursorWindow throw exception, SQL: "
														+ mQuery.mSql);
								throw e;
							}
							if (SelnerioTrace.TRACE_ALL_RESULTS) {
								Log
										.d(TAG,
												"after nativeCreateCursorWindow numRows="
														+ (numRows - window
																.getStartPosition()));
							}
						} else {
							try {
								// Without an offset parameter, the rows before the window start
								// position are skipped, and the rows read are returned (all of
								// them with countAllRows).
								numRows = SelnerioDatabase
										.cursorwindow_nativeCreateCursorWindow(
												window,
												window.getStartPosition(),
												mQuery.getPreparedStmt(),
												countAllRows);
							} catch (SelnerioException e) {
								Log
										.e(TAG,
												"nativeCreateCursorWindow throw exception, SQL: "
														+ mQuery.mSql);
								throw e;
							}
							if (SelnerioTrace.TRACE_ALL_RESULTS) {
								Log.d(TAG,
										"after nativeCreateCursorWindow numRows="
												+ numRows);
							}
						}
					}  //synchronized (mCon) {
				} catch (SQLException se) {
					// The SQLException is logged and rethrown, so no count is reported for a
					// fill that failed.
					Log.e(TAG, "fillWindow2(): " + se);
					throw SelnerioUtil.newSQLException(se);
				}
				if (SelnerioDebug.DEBUG_SQL_STATEMENTS) {
					Log.d(TAG, "fillWindow2(): " + mQuery.mSql);
				}
				mDatabase.logTimeStat(mQuery.mSql, timeStart);
				return numRows;
			} catch (IllegalStateException ex) {
				// nothing could be read into the window
				return 0;
			} catch (SelnerioDatabaseCorruptException ex) {
				// The database is told about corruption before the exception propagates.
				mDatabase.onCorruption();
				throw ex;
			} finally {
				window.releaseReference();
			}
		} finally {
			if (SelnerioTrace.TRACE_TIMINGS) {
				timeLog.dumpToLog();
			}
		}
	}

	private int fetchToEnd(java.sql.ResultSet rs) throws SQLException {
		int numRows = 0;
		while (rs.next()) {
			// Must manually count rows here
			numRows++;
		}
		return numRows;
	}

	public int getType(int columnIndex) {
		try {
   
			// Metadata comes from the prepared statement when no result set has supplied it yet.
			if (mResultSetMetaData == null) {
				mResultSetMetaData = mQuery.getPreparedStmt().getMetaData();
			}
			
			// JDBC types are 1-based. Date, time, NUMERIC, DECIMAL and CLOB values are reported as
			// strings, BOOLEAN as integer, and any unlisted type throws.
			switch (mResultSetMetaData.getColumnType(columnIndex + 1)) {
			case java.sql.Types.BLOB:
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
				return FIELD_TYPE_BLOB;

			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.NCHAR:
			case java.sql.Types.NVARCHAR:
			case java.sql.Types.LONGNVARCHAR:
			case java.sql.Types.TIMESTAMP:
			case java.sql.Types.TIME:
			case java.sql.Types.DATE:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.CLOB:
				return FIELD_TYPE_STRING;

			case java.sql.Types.DOUBLE:
			case java.sql.Types.FLOAT:
			case java.sql.Types.REAL:
				return FIELD_TYPE_FLOAT;

			case java.sql.Types.INTEGER:
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.BIGINT:
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.BIT:
				return FIELD_TYPE_INTEGER;

			default:
				throw new android.database.SQLException(
						"unknown type "
							+ mResultSetMetaData
								.getColumnTypeName(columnIndex + 1)
							+ " ("
							+ mResultSetMetaData
								.getColumnType(columnIndex + 1) + ")");
			}		
		} catch (SQLException sqle) {
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

}
