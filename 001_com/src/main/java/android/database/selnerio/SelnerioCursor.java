package android.database.selnerio;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.CrossProcessCursor;
import android.database.CursorWindow;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TimingLogger;

import com.selnerio.jdbc.ResultSet;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

/**
 * A Cursor implementation that exposes results from a query
 * on a {@link SelnerioDatabase}.
 */
public class SelnerioCursor implements CrossProcessCursor, SelnerioCursorLoadStyle {

  static final String TAG = "SelnerioCursor";

  /** Selnerio specific result set type for scrollable result sets */
  private static final int SELNERIO_TYPE_SCROLLABLE = -1010;

  ContentObservable contentObservable = new ContentObservable();

  private boolean closeStatement;

	/** Single just-executed Resultset */
	private ResultSet mResultSet;

	private ResultSetMetaData mResultSetMetaData;

	private SelnerioDatabase mDatabase;
	private SelnerioQuery mQuery;
	private String[] mColumns;
	private Map<String,Integer> mColumnNameMap;
	private SelnerioCursorDriver mDriver;
	private Throwable mStackTrace;
	private String mEditTable;
	private int mMaxRead = Integer.MAX_VALUE; /* max number of rows to read at a time */
	private int mInitialRead = Integer.MAX_VALUE; /* number of rows to read when filling the window */

	private static final boolean TRACE_CURSOR_CNT = false;
	private static final boolean TRACE_CURSOR_EXTENDED = false;


	  /* cursor state
	   * 0 = deactivated, either by deactivate or close
	   * 1 = first resultset created, no data read yet
	   * x = number of times data read into cursor window
	   */
	  private int mCursorState = 0;

	  private boolean mPendingData = false;


    /**
     * A {@link SelnerioDatabase} compatible {@link java.sql.ResultSetMetaData}
     * that describes the metadata associated with this cursor.
     * @return a {@link java.sql.ResultSetMetaData} describing the metadata of
     * all columns in this cursor.
     */
  private ResultSetMetaData getResultSetMetaData() {
    // Metadata comes from the prepared statement, so it is available before the query runs. It
    // stays cached until internalFillWindow replaces it.
    if (mResultSetMetaData == null) {
      try {
        mResultSetMetaData = mQuery.getPreparedStmt().getMetaData();
      }
      catch (SQLException err) {
        throw SelnerioUtil.newSQLException(err);
      }
    }
    return mResultSetMetaData;
  }


    protected class MainThreadNotificationHandler extends Handler {
        public void handleMessage(Message msg) {
            mDataSetObservable.notifyChanged();
        }
    }

    public SelnerioDatabase getDatabase() {
	  return mDatabase;
	}

    /**
     * Makes sure the row at newPosition is present in the cursor window.
     *
     * @param oldPosition The position that we're moving from.
     * @param newPosition The position that we're moving to.
     * @return Always true.
     */
    public boolean onMove(int oldPosition, int newPosition) {

        if (SelnerioTrace.TRACE_CALLS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " onMove("
              + oldPosition + "," + newPosition + ")");
        }

        // Make sure the row at newPosition is present in the window
        boolean ret = true;
        // A pending fill is done from position 0 before the range check, so the check below sees
        // the refreshed window.
        if (fillWindowPending) {
          fillWindow(0);
        }
        // The window covers [start, start + numRows). Example: start 100 with 50 rows covers
        // 100..149, so moving to 150 refills starting at 150.
        if (mWindow != null && (newPosition < mWindow.getStartPosition() ||
            newPosition >= (mWindow.getStartPosition() + mWindow.getNumRows()))) {
          fillWindow(newPosition);
        }
        return ret;
    }

    private void deactivateCommon() {
      // State 0 makes the value getters throw StaleDataException until the query runs again.
      mCursorState = 0;
      if (mWindow != null) {
        mWindow.close();
        mWindow = null;
      }
    }


    /*
     * Closes the cursor window. Does not notify the ContentObservers.
     */
  private void privateClose() {
    deactivateCommon();
    mContentObservable.unregisterAll();
  }

  public void setWindow(CursorWindow window) {
    // Replacing a window closes the old one, counts a new read and drops the cached count. Setting
    // the first window does neither.
    if (mWindow != null) {
      mCursorState++;
      mWindow.close();
      mCount = NO_COUNT;
    }
    mWindow = window;
  }

  public void setSelectionArguments(String[] selectionArgs) {
    mDriver.setBindArguments(selectionArgs);
  }

  @Override
  protected void finalize() {
    if (!isClosed() && SelnerioTrace.TRACE_FINALIZATIONS) {
      // Only the first 100 characters of the query are logged.
      int len = mQuery.mSql.length();
      Log.e(TAG, "Finalizing a Cursor that has not been deactivated or closed. database = "
          + mDatabase.getJdbcUrl() + ", table = " + mEditTable + ", query = "
          + mQuery.mSql.substring(0, len > 100 ? 100 : len), mStackTrace);
    }
    // A window still present means the cursor was not deactivated or closed, so it is released
    // here.
    if (mWindow != null) {
      privateClose();
      SelnerioDebug.notifyActiveCursorFinalized();
    }
    if (mResultSet != null) {
      try {
        mResultSet.close();
      } catch (SQLException se) {
        Log.e(TAG, "Error while closing a JDBC ResultSet object: " + se.getMessage());
      }
    }
    if (!isClosed()) {
      mQuery.close();
    }
  }

	/**
	 * Creates a cursor over the given query.
	 */
  public SelnerioCursor (SelnerioDatabase db, SelnerioCursorDriver driver, String editTable, SelnerioQuery query) {
	// We allocate a Throwable here, so we can check the
	// stack trace later.
    mStackTrace = new DatabaseObjectNotClosedException().fillInStackTrace();

    mDatabase = db;
    mDriver = driver;
    mEditTable = editTable;
    mColumnNameMap = null;
    mQuery = query;
    // The check comes after the assignments, but a null query still fails construction. isClosed()
    // dereferences mQuery, so a cursor cannot work without one.
    if (query == null) {
    	throw new NullPointerException();
    }
  }


  public SelnerioCursor(SelnerioDatabase selnerioDatabase, SelnerioCursorDriver editCursorDriver, String editTable_i, SelnerioQuery query_i, int offsetindex_i)  {
    this(selnerioDatabase, editCursorDriver, editTable_i, query_i);
    // mOffsetIndex is the 1-based parameter index that internalFillWindow binds to the start
    // position; 0 or less means rows are skipped with next() instead.
    mOffsetIndex = offsetindex_i;
  }

  /**
     * Returns the current ResultSet, executing the query if there is none yet.
     */
  private ResultSet getResultSet() {
    // The query runs on first access, so any accessor, including getPosition(), can execute it.
    if (mResultSet == null) {
		try {
			// The scrollable type is set only for this execution and reset right after, so later
			// executions of the statement default to forward-only.
			mQuery.getPreparedStmt().setResultSetType(SELNERIO_TYPE_SCROLLABLE);
			mResultSet = (ResultSet)mQuery.getPreparedStmt().executeQuery();
			mQuery.getPreparedStmt().setResultSetType(java.sql.ResultSet.TYPE_FORWARD_ONLY);
			// After a deactivation this lifts the state from 0 to 1, which the value getters
			// require.
			mCursorState++;
        } catch (SQLException e) {
			throw SelnerioUtil.newSQLException(e);
        }
    }
	return mResultSet;
  }

  static final int NO_COUNT = -1;

  /* The number of rows in the cursor, or NO_COUNT if not yet known */
  private int mCount = NO_COUNT;


	/**
	 * Get the number of rows returned by the query this cursor is iterating over.
	 * If not yet known, the rows are counted through the result set.
	 */
	public int getCount() {
	  // The count stays cached until setWindow replaces a window or requery runs; fillWindow(int)
	  // also overwrites it.
	  if (mCount == NO_COUNT) {
	    mCount = getCountByCountingThem(NO_COUNT);
	  }
      return mCount;
	}

	/**
	 * Steps through the result set until its row count is known, then
	 * returns to the row it was on.
	 *
	 * @return total number of rows in cursor
	 */
	private int getCountByCountingThem(int maxcount_i) {
	  ResultSet rs;
	  try {
	    rs = getResultSet();
	    // getResultSet() may execute the query here.
	    int row = rs.getRow();
	    // Steps forward until getRowCount() stops reporting -1. The allowance counts down from
	    // maxcount_i, so the -1 passed by getCount() moves away from 0 instead of ending the loop.
	    while (mCount == -1 && maxcount_i != 0) {
	      rs.next();
	      mCount = rs.getRowCount();
	      maxcount_i--;
	    }
	    // The original row is restored with absolute(row); a row of 0 (before the first row) maps
	    // to absolute(0). No move is made for an empty result.
	    if (mCount != 0) {
	      rs.absolute(row);
	    }
	  } catch (SQLException se) {
	    throw SelnerioUtil.newSQLException(se);
	  }
	  if (SelnerioTrace.TRACE_ALL_RESULTS) {
	    Log.v(TAG, Integer.toHexString(this.hashCode())
	        + " getCount() getCountByCountingThem(): " + mCount);
	  }
	  return mCount;
	}

	/**
     * Counts the rows with a separate "SELECT COUNT(*)" statement. No cursor movement.
     *
     * @return total number of rows in cursor
     */
	private int getCountWithSeparateStatement() {
	  int retval = 0;

	  long startTime = 0L;
	  String getCountSql = null;

	  try {
        String sql = mQuery.getPreparedStmt().getSqlText();
	    // The query is wrapped as a subquery, e.g. "select a from t" becomes "select count(*) from
	    // (select a from t) for preview".
	    getCountSql = "select count(*) from (" + sql + ") for preview";

        if (SelnerioTrace.TRACE_ALL_SQL) {
          Log.v(TAG, Integer.toHexString(this.hashCode())
              + " getCount() SQL: " + getCountSql);
        }

	    if (SelnerioTrace.LOG_SLOW_SQL) {
          startTime = SystemClock.uptimeMillis();
        }
	    PreparedStatement pstmt = mDatabase.prepareSQLiteStatementFromCache(getCountSql);
	    java.sql.ResultSet cursor = null;
	    try {
	      if (mQuery.mBindArgs != null) {
	        for (int p=0; p< mQuery.mBindArgs.length; p++) {
	        	if (SelnerioTrace.TRACE_ALL_BINDINGS) {
  	              Log.v(TAG, Integer.toHexString(this.hashCode())
  	                  + " .setObject: " + mQuery.mBindArgs[p]);
  	            }
                // Arguments go to the same 1-based positions as in the query, since the subquery
                // keeps their order.
                pstmt.setObject(p + 1, mQuery.mBindArgs[p]);
	        }
	      }
          ((com.selnerio.jdbc.PreparedStatement)pstmt).setResultSetType(SELNERIO_TYPE_SCROLLABLE);
	      cursor = pstmt.executeQuery();
	      try {
	        cursor.next();
            mCount = cursor.getInt(1);
            retval = mCount;
          } finally {
            if (SelnerioTrace.LOG_SLOW_SQL) {
                SelnerioDebug.logSlowQuery(TAG, startTime,
                    SystemClock.uptimeMillis(), getCountSql, pstmt);
            }
            cursor.close();
          }

          if (SelnerioTrace.TRACE_ALL_RESULTS) {
            Log.v(TAG, Integer.toHexString(this.hashCode())
                + " getCount() getCountWithSeparateStatement(): " + mCount);
          }
	    } finally {
	        ((com.selnerio.jdbc.PreparedStatement)pstmt).setResultSetType(java.sql.ResultSet.TYPE_FORWARD_ONLY);
            mDatabase.returnToStatementCache(pstmt, true);
          }

        return retval;
      } catch (SQLException se) {
          // On failure the SQL and every bind argument are logged before the error is rethrown.
          Log.e(TAG, "Error while doing a separate getCount-call: " + se);
          Log.e(TAG, "SQL was: " + getCountSql);
          if (mQuery.mBindArgs != null) {
            for (int p=0; p< mQuery.mBindArgs.length; p++) {
                Log.e(TAG, "parameter " + (p+1) + ": " + mQuery.mBindArgs[p]);
            }
          }
          throw SelnerioUtil.newSQLException(se);
      }
    }


    protected CursorWindow mWindow;


    /**
     * Fills the given window with up to maxRead_i rows, starting at the
     * window's start position.
     *
     * @return the result of internalFillWindow, or 0 if filling failed with an
     *         IllegalStateException
     */
    int fillWindow2(CursorWindow window_i, int maxRead_i) {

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
        // The reference keeps the window from being released while rows are written; it is dropped
        // in the finally below on every path.
        window_i.acquireReference();
        try {
          try {
            numRows = internalFillWindow(window_i, window_i.getStartPosition(), maxRead_i);
            if (SelnerioDebug.DEBUG_SQL_STATEMENTS) {
              Log.d(TAG, "fillWindow2(): " + mQuery.mSql);
            }
            mDatabase.logTimeStat(mQuery.mSql, timeStart);
            return numRows;
          } catch (IllegalStateException e) {
            // ignored, no rows are reported
          } catch(SelnerioDatabaseCorruptException e) {
            // Corruption is reported to the database before the exception propagates.
            mDatabase.onCorruption();
            throw e;
          }
          // An IllegalStateException during the fill is swallowed and reported as 0, which
          // fillWindow(int) then stores as the row count.
          return 0;
        } finally {
          window_i.releaseReference();
        }
      } finally {
        if (SelnerioTrace.TRACE_TIMINGS) {
          timeLog.dumpToLog();
        }
      }
    }


    /**
     * Reads rows from the ResultSet into the window.
     *
     * @return the position after the last row read, -1 if maxRead_i rows were
     *         read, or 0 if nothing was done
     */
    private int internalFillWindow(final CursorWindow window_i, final int startPos_i,
        final int maxRead_i) {
      TimingLogger timeLog = null;

      Log.isLoggable(TAG, Log.VERBOSE);
      long start = 0;
      long stopFirst = 0;
      int orgStartPos = startPos_i;
      int startPos = startPos_i;
      int maxRead = maxRead_i;

      if (SelnerioTrace.TRACE_TIMINGS) {
        timeLog = new TimingLogger(TAG, "internalFillWindow");
      }

      if (window_i == null) {
        return 0;
      }

      // A start at or beyond the read limit reads nothing. With the default limit of
      // Integer.MAX_VALUE only a negative start is rejected; with a limit of 50, a start of 60
      // returns 0.
      if (startPos < 0 || startPos >= maxRead) {
        return 0;
      }

      // The whole fill runs while holding the monitor of the database connection object.
      synchronized (mDatabase.mConnection) {
        try {
          if (SelnerioTrace.LOG_SLOW_SQL) {
            start = SystemClock.uptimeMillis();
          }

          // Setup happens only before the query has run. The OFFSET parameter must be bound before
          // the first getResultSet() call below, because that call executes the prepared
          // statement.
          if (mResultSet == null) {

            if (mOffsetIndex > 0) {
              mQuery.getPreparedStmt().setLong(mOffsetIndex, startPos);
            }

            if (SelnerioTrace.TRACE_TIMINGS) {
              timeLog.addSplit("execQuery");
            }

              /*
               * Without an OFFSET parameter, skip ahead to the requested
               * start position.
               */
            if (startPos > 0 && mOffsetIndex <= 0) {
              Log.d(TAG, "Starting at " + startPos);
              // Each next() skips one row. If the result set ends first, it is closed and cleared
              // so the next fill executes the query again, and the number of rows skipped is
              // returned.
              for (int i = 0; i < startPos; i++) {
                boolean ok = getResultSet().next();
                if (!ok) {
                  Log.e(TAG, "Could not skip to requested start position");
                  getResultSet().close();
                  mResultSet = null;
                  return i;
                }
              }
            }

            // Replaces the metadata cached from the prepared statement with that of the executed
            // result set.
            mResultSetMetaData = getResultSet().getMetaData();
          }

          int columnCount = getResultSetMetaData().getColumnCount();
          window_i.setNumColumns(columnCount);

				if (SelnerioTrace.TRACE_TIMINGS) {
					timeLog.addSplit("beforeFetch");
				}
				// Reading starts just before the row at startPos; with an OFFSET parameter the
				// result set begins there. It is then switched to forward-only before rows are copied.
				getResultSet().absolute(mOffsetIndex > 0 ? 0 : startPos);
                getResultSet().setType(java.sql.ResultSet.TYPE_FORWARD_ONLY);


				/* READ ROWS one by one into the Cursorwindow */
				while ((maxRead > 0) && getResultSet().next()) {

                  if (SelnerioTrace.LOG_SLOW_SQL) {
				        // orgStartPos equals startPos only for the first row read, so stopFirst
				        // marks when the first requested row arrived.
				        if (orgStartPos == startPos) {
				          // This is the row we were requested to
				          // get. UI is probably waiting...
				          stopFirst = SystemClock.uptimeMillis();
				        }
				      }
				      // The read limit is charged before allocation, so a row that does not fit
				      // still counts against it.
				      maxRead--;
                        // Values are put at startPos, the absolute cursor position, which advances
                        // once per result row at the end of the loop.
                        if (window_i.allocRow()) {
                            for (int colNr = 0; colNr < columnCount; colNr++) {

                              boolean copyRes;

                              switch (getResultSetMetaData().getColumnType(colNr + 1)) {

                              case java.sql.Types.TINYINT:
                              case java.sql.Types.SMALLINT:
                              case java.sql.Types.INTEGER:
                                // getInt returns 0 for SQL NULL, so wasNull() must be checked
                                // after the read to tell NULL from zero. Integer types are widened
                                // to long.
                                int mimInt = getResultSet().getInt(colNr + 1);
                                if (getResultSet().wasNull()) {
                                  copyRes = window_i.putNull(startPos, colNr);
                                } else {
                                  copyRes = window_i
                                      .putLong((long)mimInt, startPos,
                                          colNr);
                                }
                                break;

                              case java.sql.Types.BIGINT:
                                long mimLong = getResultSet().getLong(colNr + 1);
                                if (getResultSet().wasNull()) {
                                  copyRes = window_i.putNull(startPos, colNr);
                                } else {
                                  copyRes = window_i
                                      .putLong(mimLong, startPos, colNr);
                                }
                                break;

                              case java.sql.Types.LONGVARBINARY:
                              case java.sql.Types.VARBINARY:
                              case java.sql.Types.BINARY:
                                byte[] mimBinary = getResultSet().getBytes(colNr + 1);
                                if (mimBinary == null) {
                                  copyRes = window_i.putNull(startPos, colNr);
                                } else {
                                  copyRes = window_i.putBlob(mimBinary, startPos, colNr);
                                }
                                break;

                              case java.sql.Types.NUMERIC:
                              case java.sql.Types.DECIMAL:
                              case java.sql.Types.DATE:
                              case java.sql.Types.TIME:
                              case java.sql.Types.TIMESTAMP:
                                // These types are stored in the driver's string form, matching the
                                // FIELD_TYPE_STRING that getType reports for them.
                                String mimVarchar = getResultSet().getString(colNr + 1);
                                if (mimVarchar == null) {
                                  copyRes = window_i.putNull(startPos, colNr);
                                } else {
                                  copyRes = window_i.putString(mimVarchar,
                                      startPos, colNr);
                                }
                                break;

                              case java.sql.Types.BOOLEAN:
                              case java.sql.Types.BIT:
                                int mimBool = 0;
                                // Booleans are read through getInt and stored as integers; getType
                                // reports them as FIELD_TYPE_INTEGER.
                                mimBool = getResultSet().getInt(colNr + 1);
                                if (getResultSet().wasNull()) {
                                  copyRes = window_i.putNull(startPos, colNr);
                                } else {
                                  copyRes = window_i.putLong(mimBool, startPos, colNr);
                                }
                              break;

                              case java.sql.Types.FLOAT:
                                // FLOAT is read with float precision and then widened, so a stored
                                // 0.1 reaches the window as 0.10000000149011612.
                                float mimFloat = getResultSet().getFloat(colNr + 1);
                                if (getResultSet().wasNull()) {
                                  copyRes = window_i.putNull(startPos, colNr);
                                } else {
                                  copyRes = window_i.putDouble(mimFloat,
                                      startPos, colNr);
                                }
                                break;

                              case java.sql.Types.DOUBLE:
                              case java.sql.Types.REAL:
                                double mimDouble = getResultSet().getDouble(colNr + 1);
                                if (getResultSet().wasNull()) {
                                  copyRes = window_i.putNull(startPos, colNr);
                                } else {
                                  copyRes = window_i.putDouble(mimDouble,
                                      startPos, colNr);
                                }
                                break;

                              case java.sql.Types.NCHAR:
                              case java.sql.Types.LONGNVARCHAR:
                              case java.sql.Types.NVARCHAR:
                              {
                                  if (getResultSet().isNull(colNr + 1)) {
                                    copyRes = window_i.putNull(startPos, colNr);
                                  }
                                  else {
                                    byte[] crLibRawBuf = getResultSet().getRawBuf(colNr + 1);
                                    int offset = getResultSet().getRawOffset(colNr + 1);
                                    // The native copy receives a third of the raw byte size, e.g.
                                    // 30 raw bytes are passed as a size of 10.
                                    int size = (getResultSet().getRawSize(colNr + 1))/3;
                                    copyRes = SelnerioDatabase.cursorwindow_putNCHAR_native(window_i,
                                      crLibRawBuf, offset, size,
                                        startPos, colNr);
                                  }
                              }
                              break;

                              case java.sql.Types.CHAR:
                              case java.sql.Types.LONGVARCHAR:
                              case java.sql.Types.VARCHAR:
                              {
                                  if (getResultSet().isNull(colNr + 1)) {
                                    copyRes = window_i.putNull(startPos, colNr);
                                  }
                                  else {
                                    // The driver's raw buffer is handed to native code with its
                                    // offset and byte size, without building a Java String.
                                    byte[] crLibRawBuf = getResultSet().getRawBuf(colNr + 1);
                                    int offset = getResultSet().getRawOffset(colNr + 1);
                                    int size = getResultSet().getRawSize(colNr + 1);

                                    copyRes = SelnerioDatabase.cursorwindow_putCHAR_native(window_i,
                                        crLibRawBuf, offset, size,
                                        startPos, colNr);
                                  }
                              }
                              break;

                            case java.sql.Types.BLOB:
                              {
                                byte[] mimBlob;
                                Blob b;
                                b = getResultSet().getBlob(colNr + 1);
                                if (b == null) {
                                  copyRes = window_i.putNull(startPos, colNr);
                                  break;
                                }
                                // The blob length is cast to int and the whole value is read into
                                // one array.
                                mimBlob = b.getBytes(1, (int) b.length());
                                boolean hitOnStringIndicator = false;
                                // A blob is treated as a string only when it is at least as long
                                // as SelnerioDatabase.stringInBlobIndicator and starts with all of
                                // its bytes. The first two bytes are tested here, the rest in the
                                // loop.
                                if (mimBlob.length >= SelnerioDatabase.stringInBlobIndicator.length &&
                                    SelnerioDatabase.stringInBlobIndicator[0] == mimBlob[0] &&
                                    SelnerioDatabase.stringInBlobIndicator[1] == mimBlob[1]
                                    ) {
                                  hitOnStringIndicator = true;
                                  for (int i = 2; i < SelnerioDatabase.stringInBlobIndicator.length; i++) {
                                    if (SelnerioDatabase.stringInBlobIndicator[i] != mimBlob[i]) {
                                      hitOnStringIndicator = false;
                                      break;
                                    }
                                  }
                                }

                                // Blobs starting with the indicator hold a UTF-16BE string
                                if (hitOnStringIndicator) {
                                  try {
                                    // The indicator bytes are skipped and the remainder decoded; a
                                    // 6-byte remainder yields 3 UTF-16 characters.
                                    String mimBlobString = new String(mimBlob, SelnerioDatabase.stringInBlobIndicator.length,
                                        mimBlob.length-SelnerioDatabase.stringInBlobIndicator.length, "UTF-16BE");
                                    copyRes = window_i.putString(mimBlobString, startPos, colNr);
                                    break;
                                  } catch (UnsupportedEncodingException e) {
                                    // stored as a blob below
                                  }
                                }

                                // Blobs without the indicator are stored unchanged. UTF-16BE is a
                                // charset every Java platform must support, so a marked blob is
                                // not expected to fall through to here.
                                copyRes = window_i.putBlob(mimBlob, startPos,
                                    colNr);
                                break;
                              }

                            case java.sql.Types.CLOB:
                              {
                                Clob c;
                                String mimClobString;
                                c = getResultSet().getClob(colNr + 1);
                                if (c == null) {
                                  copyRes = window_i.putNull(startPos, colNr);
                                  break;
                                }
                                mimClobString = c.getSubString(1L, (int) c.length());
                                copyRes = window_i.putString(mimClobString,
                                    startPos, colNr);
                              }
                              break;

                            // android.database.SQLException is not a java.sql.SQLException, so the
                            // catch below does not wrap it. It also passes through fillWindow2,
                            // whose catches cover other types.
                            default:
                              throw new android.database.SQLException(
                                  "unknown type "
                                      + getResultSetMetaData()
                                          .getColumnTypeName(colNr + 1)
                                      + " ("
                                      + getResultSetMetaData().getColumnType(colNr + 1)
                                      + ")"
                              );
                       }
                       // If a value cannot be copied, the rest of the result set is counted into
                       // startPos and maxRead is set to 1. The loop then stops after this row and
                       // the method returns the full row count. Example: failing at position 5
                       // with 7 rows left gives 5 + 7 = 12, and 13 after the increment below.
                       if (!copyRes) {
                         Log.d(TAG,
                             "fillWindow: Could not copy "
                             + getResultSetMetaData().getColumnTypeName(colNr+1)
                             + " value: "+getResultSet().getString(colNr+1)
                             + "\nRow: " + startPos + " Col: " +colNr);

                          /*
                           * Skip the remaining rows and stop reading after
                           * this one.
                           */
                          startPos += fetchToEnd(mResultSet);
                          maxRead = 1;
                          break;
                        }

                        if (SelnerioTrace.TRACE_ALL_RESULTS) {
                          Log.v(TAG, Integer.toHexString(this
                              .hashCode())
                              + " Col " + colNr + " " + mResultSet.getString(colNr + 1));
                        }
                      }
                    } else {
                      Log.v(TAG, "Could not allocate row in CursorWindow");
                      startPos += fetchToEnd(mResultSet);
                      maxRead = 1;
                    }
				    startPos++;
				  }

              if (SelnerioTrace.TRACE_TIMINGS) {
                timeLog.addSplit("fetch");
              }
              // maxRead reaching 0 means the read limit was used up, so the result set stays open
              // and -1 is returned. This also happens when the last row was exactly the limit,
              // because next() is not called again. Otherwise every row was consumed, and the
              // returned position equals the row count when reading started at 0.
              if (maxRead == 0) {
                return -1;
              }
              getResultSet().close();
              mResultSet = null;
              return startPos;
            }
            catch (SQLException err) {
              throw SelnerioUtil.newSQLException(err);
            }
            finally {
              if (SelnerioTrace.TRACE_TIMINGS) {
                timeLog.dumpToLog();
              }
              if (SelnerioTrace.LOG_SLOW_SQL) {
                // Slow-query timing is logged with the first-row time and the final startPos, also
                // when the method exits by exception.
                SelnerioDebug.logSlowQuery(TAG, start, stopFirst, SystemClock
                    .uptimeMillis(), startPos, mQuery.mSql, mQuery
                    .getPreparedStmt());
              }
            }
        }  /* synchronized (mDatabase.mConnection) */
    }

    /*
     * Reads the remaining rows of the ResultSet and returns how many there were.
     */
    private int fetchToEnd(java.sql.ResultSet rs_i) throws SQLException {
      int numRows = 0;
      while (rs_i.next()) {
        numRows++;
      }
      return numRows;
    }

    /**
     * The zero-based index of the current row in the result set.
     *
     * @return the index of the current row
     * @throws IllegalStateException If the cursor is closed.
     */
    public int getPosition() {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
          // JDBC rows are 1-based and getRow() is 0 when there is no current row, so before the
          // first row this returns -1.
          return getResultSet().getRow() - 1;
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Move the cursor by a relative amount of rows.
     *
     * @param offset the number of rows to move, negative to move backwards.
     * @return true if the move succeeds, false otherwise.
     * @throws IllegalStateException If the cursor is closed.
     */
    public boolean move(int offset) {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
          return getResultSet().relative(offset);
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Move the cursor to an absolute position.
     *
     * @param position the zero-based position to move to.
     * @return true if the requested move succeeds, false otherwise.
     * @throws IllegalStateException If the cursor is closed.
     */
    public boolean moveToPosition(int position) {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
          // -1 maps to absolute(0), which in JDBC places the cursor before the first row.
          return getResultSet().absolute(position + 1);
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Move the cursor to the first row.
     *
     * @return true if the move succeeded, false otherwise.
     * @throws IllegalStateException If the cursor is closed.
     */
    public boolean moveToFirst() {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
          // getRow() of 0 means there is no current row, e.g. before the first; next() is used
          // then instead of first().
          if (getResultSet().getRow() == 0) {
            return getResultSet().next();
          } else {
            return getResultSet().first();
          }
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Move the cursor to the last row.
     *
     * @return true if the move succeeds, false otherwise.
     * @throws IllegalStateException If the cursor is closed.
     */
    public boolean moveToLast() {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
        	return getResultSet().last();
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Move the cursor to the next row.
     */
    public boolean moveToNext() {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
          return getResultSet().next();
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Move the cursor to the previous row.
     */
    public boolean moveToPrevious() {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
          return getResultSet().previous();
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Whether the cursor is pointing to the first row.
     */
    public boolean isFirst() {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
          return getResultSet().isFirst();
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Whether the cursor is pointing to the last row.
     */
    public boolean isLast() {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
          return getResultSet().isLast();
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Whether the cursor is pointing to BEFORE the first row.
     */
    public boolean isBeforeFirst() {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
          return getResultSet().isBeforeFirst();
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Whether the cursor is pointing to AFTER the last row.
     */
    public boolean isAfterLast() {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }

        try {
          return getResultSet().isAfterLast();
        }
        catch (SQLException err) {
          throw SelnerioUtil.newSQLException(err);
        }
    }

    /**
     * Removing rows is not supported.
     *
     * @return always false
     */
    public boolean deleteRow() {
      if (SelnerioTrace.TRACE_ALL_RESULTS) {
        Log.v(TAG, Integer.toHexString(this.hashCode())
            + " deleteRow() false");
      }
      return false;
    }

    /**
     * The zero-based index for the given column name, or -1 if the column
     * doesn't exist. If you expect the column to exist use
     * {@link #getColumnIndexOrThrow(String)} instead, which will make the error
     * more clear.
     *
     * @param columnName the name of the column whose column index is desired
     *
     * @return the zero-based column index for the given column name, or -1 if
     *         the column name does not exist
     * @see #getColumnIndexOrThrow(String)
     */
    public int getColumnIndex(String columnName) {
      if (!isClosed()) {
        /*
         * Ask the result set about it.
         */
        int colNr;
        try {
          // findColumn is 1-based. Any SQLException, including one for an unknown name, yields -1.
          colNr = getResultSet().findColumn(columnName);
          return colNr - 1;
        }
        catch (SQLException err) {
          return -1;
        }

      } else {
        // reverse lookup column index by name
        String[] colNames = getColumnNames();
        int length = colNames.length;
        for (int i = 0; i < length; i++) {
          // After close, names are matched ignoring case.
          if (columnName.equalsIgnoreCase(colNames[i])) {
            // Documented as returning zero-based index
            return i;
          }
        }
        return -1;
      }
    }

	/**
	 * Return the column name that corresponds to the zero-based column index
	 */
	public String getColumnName(int columnIndex_i) {
		try {
			if (mColumns == null) {
                mColumns = new String[getResultSetMetaData().getColumnCount()];
            }
            // Names are fetched one at a time and cached. An index outside the column count throws
            // ArrayIndexOutOfBoundsException.
            if (mColumns[columnIndex_i] == null) {
                /* note this starts at 0, whereas the metadata columns start at 1 */
                 mColumns[columnIndex_i] = getResultSetMetaData().getColumnName(columnIndex_i + 1);
                }

            // The row-id index is recorded only when "_id" is looked up, here or in
            // getColumnNames().
            if ("_id".equals(mColumns[columnIndex_i])) {
                mRowIdColumnIndex = columnIndex_i;
            }
            return mColumns[columnIndex_i];
        } catch (SQLException se) {
            throw SelnerioUtil.newSQLException(se);
        }
    }

    /**
     * Returns the column index of a column, or throws an
     * {@link IllegalArgumentException} if the column does not exist.
     *
     * @param columnName_i the name of the column whose column index is desired.
     * @return the column index for the given column name.
     * @throws IllegalArgumentException if the column does not exist.
     */
	public int getColumnIndexOrThrow(String columnName_i) {

        final int index = getColumnIndex(columnName_i);
        if (index < 0) {
        	throw new IllegalArgumentException("column '" + columnName_i + "' does not exist");
        }
        return index;

    }

    private int mRowIdColumnIndex;

    /**
     * Return a vector containing all the column names from this cursor's
     * metadata.
     */
    public String[] getColumnNames() {
        try {
            if (mColumns == null) {
                mColumns = new String[getResultSetMetaData().getColumnCount()];
            }
            for (int i = 0; i < mColumns.length; i++) {
                if (mColumns[i] == null) {
                    mColumns[i] = getResultSetMetaData().getColumnName(i + 1);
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
     * Return total number of columns
     *
     * @return number of columns in cursor metadata.
     */
    public int getColumnCount() {
        try {
            return getResultSetMetaData().getColumnCount();
        } catch (SQLException se) {
            throw SelnerioUtil.newSQLException(se);
        }
    }

    /**
     * Returns the value of the requested column as a byte array.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return the value of that column as a byte array.
     */
    public byte[] getBlob(int columnIndex) {
        if (isClosed()) {
            throw new IllegalStateException("Cursor has been closed");
        }
        if (mCursorState == 0) {
            throw new StaleDataException("Cursor has been deactivated");
        }

        try {
            final java.sql.Blob blob = getResultSet().getBlob(columnIndex + 1);
            if (blob == null) {
                return null;
            }
            assert (blob.length() < 20000000L);
            return blob.getBytes(1, (int) blob.length());

        } catch (SQLException se) {
            // Error -22006 leads to a second read through getObject. Only a byte[] or null is
            // accepted; any other outcome rethrows the original error.
            if (se.getErrorCode() == -22006) {
                // On error -22006, fall back to reading the value as an object
                try {
                    Object value = getResultSet().getObject(columnIndex + 1);
                    if (value == null)
                        return null;
                    if (! (value instanceof byte[]))
                        throw SelnerioUtil.newSQLException(se);
                    else
                        return (byte[]) value;

                } catch (SQLException e) {
                    throw SelnerioUtil.newSQLException(se);
                }
            }
            throw SelnerioUtil.newSQLException(se);
        }
    }

    /**
     * Returns the value of the requested column as a String.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as a String.
     */
    public String getString(int columnIndex) {
      if (isClosed()) {
        throw new IllegalStateException("Cursor has been closed");
      }
      if (mCursorState == 0) {
        throw new StaleDataException("Cursor has been deactivated");
      }

      try {
        String retvalue = getResultSet().getString(columnIndex + 1);

        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " Col " + columnIndex + " " + retvalue);
        }

        return retvalue;
      }
      catch (SQLException se) {
        // Same fallback as getBlob; any non-null object is returned through toString().
        if (se.getErrorCode() == -22006) {
          // On error -22006, fall back to reading the value as an object
          try {
            Object value = getResultSet().getObject(columnIndex + 1);
            return (value == null) ? null : value.toString();
          }
          catch (SQLException e) {
            throw SelnerioUtil.newSQLException(se);
          }
        }
        throw SelnerioUtil.newSQLException(se);
      }
    }

    /**
     * Retrieves the requested column text and stores it in the buffer
     * provided.
     *
     * @param columnIndex the zero-based index of the target column.
     * @param buffer the buffer to copy the text into.
     */
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
      if (this.isClosed()) {
        throw new IllegalStateException("Cursor has been closed");
      }
      if (mCursorState == 0) {
        throw new StaleDataException("Cursor has been deactivated");
      }
      int copiedChars = 0;

      try {
        copiedChars = getResultSet().copyChars(buffer.data, columnIndex + 1);
        // A negative count from copyChars is recorded as 0 copied characters.
        buffer.sizeCopied = (copiedChars >= 0) ? copiedChars : 0;
        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " Col " + columnIndex + " "
              + getResultSet().getString(columnIndex + 1));
        }

        return;
      }
      catch (SQLException se) {
        throw SelnerioUtil.newSQLException(se);
      }
    }


    /**
     * Returns the value of the requested column as a short.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as a short.
     */
    public short getShort(int columnIndex) {

      if (this.isClosed()) {
        throw new IllegalStateException("Cursor has been closed");
      }
      if (mCursorState == 0) {
        throw new StaleDataException("Cursor has been deactivated");
      }
      try {
        short retval = getResultSet().getShort(columnIndex + 1);
        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " Col " + columnIndex + " " + retval);
        }
        return retval;

      } catch (SQLException se) {
        throw SelnerioUtil.newSQLException(se);
      }
    }

    /**
     * Returns the value of the requested column as an int.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as an int.
     */
    public int getInt(int columnIndex) {

      if (this.isClosed()) {
        throw new IllegalStateException("Cursor has been closed");
      }
      if (mCursorState == 0) {
        throw new StaleDataException("Cursor has been deactivated");
      }

      try {
        int retval = getResultSet().getInt(columnIndex + 1);
        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " Col " + columnIndex + " " + retval);
        }
        return retval;
      }
      catch (SQLException se) {
        throw SelnerioUtil.newSQLException(se);
      }
    }

    /**
     * Returns the value of the requested column as a long.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as a long.
     */
    public long getLong(int columnIndex) {
      if (this.isClosed()) {
        throw new IllegalStateException("Cursor has been closed");
      }
      if (mCursorState == 0) {
        throw new StaleDataException("Cursor has been deactivated");
      }

      try {
        long retval = getResultSet().getLong(columnIndex + 1);
        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " Col " + columnIndex + " " + retval);
        }
        return retval;
      }
      catch (SQLException se) {
        throw SelnerioUtil.newSQLException(se);
      }
    }

    /**
     * Returns the value of the requested column as a float.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as a float.
     */
    public float getFloat(int columnIndex) {
      if (this.isClosed()) {
        throw new IllegalStateException("Cursor has been closed");
      }
      if (mCursorState == 0) {
        throw new StaleDataException("Cursor has been deactivated");
      }

      try {
        float retval = getResultSet().getFloat(columnIndex + 1);
        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " Col " + columnIndex + " " + retval);
        }
        return retval;
      }
      catch (SQLException se) {
        throw SelnerioUtil.newSQLException(se);
      }
    }

    /**
     * Returns the value of the requested column as a double.
     *
     * @param columnIndex The zero-based index of the target column.
     * @return The value of that column as a double.
     */
    public double getDouble(int columnIndex) {
      if (this.isClosed()) {
        throw new IllegalStateException("Cursor has been closed");
      }
      if (mCursorState == 0) {
        throw new StaleDataException("Cursor has been deactivated");
      }

      try {
        double retval = getResultSet().getDouble(columnIndex +1);
        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " Col " + columnIndex + " " + retval);
        }
        return retval;
      }
      catch (SQLException se) {
        throw SelnerioUtil.newSQLException(se);
      }
    }

    /**
     * Returns <code>true</code> if the value in the indicated column is null.
     */
    public boolean isNull(int columnIndex) {
      if (this.isClosed()) {
        throw new IllegalStateException("Cursor has been closed");
      }
      if (mCursorState == 0) {
        throw new StaleDataException("Cursor has been deactivated");
      }

      try {
        return getResultSet().isNull(columnIndex + 1);
      }
      catch (SQLException se) {
        throw SelnerioUtil.newSQLException(se);
      }
    }

    public boolean supportsUpdates() {
	    return false;
    }

	public boolean hasUpdates() {
		return false;
	}

    public boolean updateBlob(int columnIndex, byte[] value) {
      return false;
    }

    public boolean updateString(int columnIndex, String value) {
      return false;
    }

    public boolean updateShort(int columnIndex, short value) {
      return false;
    }

    public boolean updateInt(int columnIndex, int value) {
      return false;
    }

    public boolean updateLong(int columnIndex, long value) {
      return false;
    }

    public boolean updateFloat(int columnIndex, float value) {
      return false;
    }

    public boolean updateDouble(int columnIndex, double value) {
      return false;
    }

    public boolean updateToNull(int columnIndex) {
      return false;
    }

      public boolean commitUpdates() {
        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " commitUpdates() false");
        }
        return false;
      }

      public boolean commitUpdates(Map<? extends Long, ? extends Map<String, Object>> values) {
        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " commitUpdates() false");
        }
        return false;
      }

    public void deactivate() {
      // mSelfObserver is set only together with mContentResolver in setNotificationUri, so the
      // resolver is present here.
      if (mSelfObserver != null) {
        mContentResolver.unregisterContentObserver(mSelfObserver);
        mSelfObserverRegistered = false;
      }
      // Observers are told of the invalidation before the window is released.
      mDataSetObservable.notifyInvalidated();
      deactivateCommon();
      mDriver.cursorDeactivated();
    }

    public void abortUpdates() {
    }

    /**
     * Closes the ResultSet and the query of this cursor and releases the
     * cursor window.
     */
    public void close() {
        if (mSelfObserver != null && mSelfObserverRegistered) {
            mContentResolver.unregisterContentObserver(mSelfObserver);
            mSelfObserverRegistered = false;
        }
        if (mResultSet != null) {
            try {
              mResultSet.close();
            }
            catch (SQLException err) {
            }
        }

        // A failing result-set close is ignored so the query, driver and window are still
        // released. Once mQuery is closed, isClosed() is true and the accessors throw
        // IllegalStateException.
        mQuery.close();
        mResultSet = null;
        mDriver.cursorClosed();
        privateClose();
    }

    /**
     * Rebinds the arguments and executes the query again.
     *
     * @return true if the query was executed, false if the cursor is closed
     *         or the query failed
     */
    public boolean requery() {
        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " requery, sql=" + mQuery.mSql);
        }
        if (isClosed()) {
            return false;
        }
        long timeStart = 0L;
        if (mWindow != null) {
            // The window is cleared, not closed, so it can be refilled.
            mWindow.clear();
        }
        mCount = NO_COUNT;

        // Registers the self observer again if deactivate() removed it.
        if (mSelfObserver != null && !mSelfObserverRegistered) {
            mContentResolver.registerContentObserver(mNotifyUri, true, mSelfObserver);
            mSelfObserverRegistered = true;
        }

        // The state stays 0 until execution succeeds, so a failed requery leaves the cursor
        // deactivated and its getters throw StaleDataException.
        mCursorState = 0;
        try {
          if (mResultSet != null) {
            try {
              mResultSet.close();
            } catch (SQLException err) {
            }
          }
          if (mQuery.mBindArgs != null) {
            for (int i = 0; i < mQuery.mBindArgs.length; i++) {
              // Bind arguments are set as strings at 1-based positions.
              mQuery.getPreparedStmt().setString(mDatabase.argumentPlace(mQuery.getPreparedStmt(), i + 1),
                  mQuery.mBindArgs[i]);
            }
          }
          mQuery.getPreparedStmt().setResultSetType(SELNERIO_TYPE_SCROLLABLE);
          mResultSet = (ResultSet) mQuery.getPreparedStmt().executeQuery();
          mQuery.getPreparedStmt().setResultSetType(java.sql.ResultSet.TYPE_FORWARD_ONLY);
          mCursorState++;
          mDataSetObservable.notifyChanged();
          mDriver.cursorRequeried(this);
          return true;
        } catch (Throwable t) {
          // Any failure, including runtime errors, is logged and reported as false.
          Log.d(TAG, "SelnerioCursor.requery() failed: " + t.getMessage());
          return false;
        }
    }

	/**
	 * The cursor is closed when its query is closed.
	 */
	public boolean isClosed() {
	  return mQuery.isClosed();
	}

	public void registerContentObserver(ContentObserver observer) {
	  if (SelnerioTrace.TRACE_ALL_RESULTS) {
	    Log.v(TAG, Integer.toHexString(this.hashCode())
	        + " registerContentObserver("+observer+")");
	  }
	  mContentObservable.registerObserver(observer);
	}

	public void unregisterContentObserver(ContentObserver observer) {
		// cursor will unregister all observers when it close
		 if (!isClosed()) {
		  if (SelnerioTrace.TRACE_ALL_RESULTS) {
		    Log.v(TAG, Integer.toHexString(this.hashCode())
		        + " unregisterContentObserver("+observer+")");
		  }
		  mContentObservable.unregisterObserver(observer);
		}
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode())
             + " registerDataObserver("+observer+")");
        }
		mDataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode())
             + " unregisterDataObserver("+observer+")");
        }
		mDataSetObservable.unregisterObserver(observer);
	}

	  /**
     * Notifies the content observers, and the notification URI on a self change.
     *
     * @param selfChange
     */
    protected void onChange(boolean selfChange) {
        synchronized (mSelfObserverLock) {
            mContentObservable.dispatchChange(selfChange);
            // Only a self change notifies the URI. SelfContentObserver always passes false, so
            // changes it receives reach the content observers only.
            if (mNotifyUri != null && selfChange) {
                mContentResolver.notifyChange(mNotifyUri, mSelfObserver);
            }
        }
    }

    /**
     * Specifies a content URI to watch for changes.
     *
     * @param cr The content resolver from the caller's context. The listener attached to
     * this resolver will be notified.
     * @param notifyUri The content URI to watch for changes.
     */
    public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
        if (SelnerioTrace.TRACE_ALL_RESULTS) {
          Log.v(TAG, Integer.toHexString(this.hashCode())
            + " setNotificationUri("
            + cr+","+notifyUri+")");
        }
        synchronized (mSelfObserverLock) {
            mNotifyUri = notifyUri;
            mContentResolver = cr;
            // A previous observer is removed before a new one replaces it. Registration includes
            // descendant URIs.
            if (mSelfObserver != null) {
                mContentResolver.unregisterContentObserver(mSelfObserver);
            }
            mSelfObserver = new SelfContentObserver(this);
            mContentResolver.registerContentObserver(mNotifyUri, true, mSelfObserver);
            mSelfObserverRegistered = true;
        }
    }

    public Uri getNotificationUri() {
        synchronized (mSelfObserverLock) {
            return mNotifyUri;
        }
    }


    /**
     * @return always false.
     */
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    /**
     * This cursor has no extras.
     */
    public Bundle getExtras() {
      if (SelnerioTrace.TRACE_CALLS) {
        Log.v(TAG, Integer.toHexString(this.hashCode()) + " getExtras()");
      }

      return Bundle.EMPTY;
    }

    /**
     * This cursor has no extras, so the ones given are not kept.
     */
    public void setExtras(Bundle extras) {
    }

    public Bundle respond(Bundle extras_i) {
    	return Bundle.EMPTY;
    }

  /**
     * Refills the cursor window from position 0, if there is one.
     *
   * @return the selnerio cursor's current window.
     */
    public CursorWindow getWindow() {
        if (SelnerioTrace.TRACE_CALLS) {
          Log.v(TAG, Integer.toHexString(this.hashCode()) + " getWindow()");
        }

        if (mWindow != null) {
            // Each call runs a fill from position 0.
            fillWindow(0);
        }

        return mWindow;
    }

  /**
     * Fills the window with the string values of the rows after the current
     * one, with the window starting at the given position, and then moves back.
   */
    public void fillWindow(int position_i, CursorWindow window_i) {
      if (SelnerioTrace.TRACE_CALLS) {
        Log.v(TAG, Integer.toHexString(this.hashCode()) + " fillWindow(" + position_i
            + ",)");
      }

      // A position equal to getCount() passes and yields an empty window. getCount() may step
      // through the whole result set to count rows.
      if (position_i < 0 || position_i > getCount()) {
        return;
      }
      window_i.acquireReference();
      try {
        // The position is saved for restoring afterwards. -1 (before the first row) is restored
        // through absolute(0).
        int oldpos = getPosition();
        // mPos starts one before position_i so the first allocated row lands at position_i.
        int mPos = position_i - 1;
        window_i.clear();
        window_i.setStartPosition(position_i);
        int columnNum = getColumnCount();
        window_i.setNumColumns(columnNum);
        // Rows are read with moveToNext() from the current row, not from position_i. Every value
        // is stored as a string or null, whatever its column type.
        while (moveToNext() && window_i.allocRow()) {
          mPos++;
          for (int i = 0; i < columnNum; i++) {
            String field = getString(i);
            if (field != null) {
              // A value that does not fit removes the partly written row.
              if (!window_i.putString(field, mPos, i)) {
                window_i.freeLastRow();
                break;
              }
            }
            else {
              if (!window_i.putNull(mPos, i)) {
                window_i.freeLastRow();
                break;
              }
            }
          }
        }

        moveToPosition(oldpos);
      }
      catch (IllegalStateException ex) {
        // On IllegalStateException the cursor position is not restored; the window reference is
        // still released.
        return;
      }
      finally {
        window_i.releaseReference();
      }
      return;
    }

	private void fillWindow(final int startPos_i) {
    if (SelnerioTrace.TRACE_CALLS) {
      Log.v(TAG, Integer.toHexString(this.hashCode())
          + " fillWindow(" + startPos_i + ")");
    }

	  assert(mWindow != null);
	  // Each fill counts as another read into the window.
	  mCursorState++;
      mWindow.clear();
      mWindow.setStartPosition(startPos_i);

      // The fill result becomes the cached row count: the position after the last row read.
      // Reading all 25 rows from 0 gives 25.
      mCount = fillWindow2(mWindow, mInitialRead);

      // A result of -1 means mInitialRead ran out, so this expects the limit to exceed the rows to
      // be read.
      assert (mCount != -1);

      // Clearing the flag keeps onMove from filling from 0 again.
      fillWindowPending  = false;
    }

	/**
	 * Whether string columns are copied into the window with native code.
	 */
	private static final boolean USE_NATIVE_PUTSTRING = true;

	/** If true, do an extra COUNT(*) to get the number of rows */
	private static final boolean MAKE_SEPARATE_GETCOUNT = false;
	private static final int MAX_FETCH_SIZE = 100;
	private static final int MAX_COUNT_FETCH_SIZE = 200;
    /**
     * At what number of rows it is more beneficial to spend a separate SELECT
     * COUNT(*) for the query than to let SelnerioCursor be as large as we want and
     * be scrollable
     */
	private static final int MIN_SEPERATE_GETCOUNT_SIZE = 20;

	private int mOffsetIndex = 0;

	/**
	 * Sets the number of rows read when filling the window and the maximum
	 * number of rows to read at a time.
	 */
	public void setLoadStyle(int initialRead_i, int maxRead_i) {
	  mMaxRead = maxRead_i;
	  // mInitialRead caps the rows read by each fillWindow(int).
	  mInitialRead = initialRead_i;
	}

  private boolean fillWindowPending = false;


	protected DataSetObservable mDataSetObservable = new DataSetObservable();
	protected ContentObservable mContentObservable = new ContentObservable();
    protected MainThreadNotificationHandler mNotificationHandler;
    protected ContentResolver mContentResolver;
    private Uri mNotifyUri;
    private ContentObserver mSelfObserver;
    private final Object mSelfObserverLock = new Object();
    private boolean mSelfObserverRegistered;

    protected static class SelfContentObserver extends ContentObserver {
        WeakReference<SelnerioCursor> mCursor;

        public SelfContentObserver(SelnerioCursor cursor) {
            // With a null handler, onChange runs on the thread that dispatches the change.
            super(null);
            // The weak reference lets a cursor registered with the resolver still be garbage
            // collected; after that, incoming changes are dropped.
            mCursor = new WeakReference<SelnerioCursor>(cursor);
        }

        public boolean deliverSelfNotifications() {
            return false;
        }

        public void onChange(boolean selfChange) {
            SelnerioCursor cursor = mCursor.get();
            if (cursor != null) {
                cursor.onChange(false);
            }
        }
    }

	@Override
	public int getType(int columnIndex) {
		try {
			int JDBCType = getResultSetMetaData().getColumnType(columnIndex + 1);
			// Keep this mapping in step with internalFillWindow. BLOB reports FIELD_TYPE_BLOB even
			// when the fill stored an indicator-marked blob as a string.
			switch (JDBCType) {
			case java.sql.Types.BINARY:
            case java.sql.Types.BLOB:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.VARBINARY:
				return FIELD_TYPE_BLOB;
			case java.sql.Types.NCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.LONGNVARCHAR:
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.NVARCHAR:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.DATE:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
			case java.sql.Types.CLOB:
				return FIELD_TYPE_STRING;
			case java.sql.Types.BIGINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.BIT:
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
				return FIELD_TYPE_INTEGER;
			case java.sql.Types.DOUBLE:
			case java.sql.Types.FLOAT:
			case java.sql.Types.REAL:
              return FIELD_TYPE_FLOAT;
            default:
              throw new android.database.SQLException("unknown type "
                  + getResultSetMetaData().getColumnTypeName(columnIndex + 1)
                  + " ("
                  + getResultSetMetaData().getColumnType(columnIndex + 1)
                  + ")");
            }
        } catch (SQLException sqle) {
            throw SelnerioUtil.newSQLException(sqle);
        }
    }
}
