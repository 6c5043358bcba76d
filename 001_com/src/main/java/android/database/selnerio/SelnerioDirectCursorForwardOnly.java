package android.database.selnerio;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.SectionIndexer;

import java.lang.ref.WeakReference;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

public class SelnerioDirectCursorForwardOnly implements Cursor {

	private final static String TAG = "SelnerioDirectCursorForwardOnly";
	private SelnerioDatabase database = null;
	private Connection con = null;
	private String query = null;
    private ResultSet rs;
    private ResultSetMetaData rsmd;
	private Statement stmt;
	private PreparedStatement pstmt_count = null;
	/**
	 * -1 means the row count is not known yet.
	 */
	private int rowCount = -1;
	private boolean cursorIsEmpty = true;
	private boolean cursorHasSingleRow = false;
	private boolean forward_only = false;
	private int current_position = -1;
	private int initial_fetch_size = 10;
	private int sctindexspec;
	private int sctcolidxno;
	private int[] sectionPositions = null;
    private Uri notifyUri;
    protected ContentResolver contentResolver;
    private ContentObserver selfObserver;
    protected final ArrayList<ContentObserver> contentObservers = new ArrayList<ContentObserver>();
    protected final ArrayList<DataSetObserver> dataSetObservers = new ArrayList<DataSetObserver>();
    DataSetObservable dataSetObservable = new DataSetObservable();
    ContentObservable contentObservable = new ContentObservable();
    private final Object selfObserverLock = new Object();
    private boolean selfObserverRegistered;

    private boolean dont_close = false;
    private BackgroundStore backGroundThread;

    /**
     * Without a count statement, getCount() reads every row to count them.
     */
    public SelnerioDirectCursorForwardOnly(PreparedStatement ps) {
        initiate(ps, null);
    }

    public SelnerioDirectCursorForwardOnly(PreparedStatement ps, PreparedStatement pstmt_count) {
        initiate(ps, pstmt_count);
    }

    public SelnerioDirectCursorForwardOnly (SelnerioDatabase database, PreparedStatement ps, PreparedStatement pstmt_count) {
    	this.database = database;
        initiate (ps, pstmt_count);
    }
    
	final boolean USE_BUFFERED_RESULTSET = true;
	int columnTypes[];

	/**
	 * One row per stored result row. Each cell holds the value from getObject or the SQLException
	 * raised reading it.
	 */
	Object[][] columnStore;

	/**
	 * rowsInStore counts stored rows, held at indices 0 to rowsInStore-1. lastVisitedRow is the
	 * highest one-based row number seen on rs.
	 */
	int rowsInStore = 0;
	int lastVisitedRow = 0;

	private synchronized boolean nextAndStore() throws SQLException {
		boolean val = nextAndStoreNoLaunch();
		// Starts or postpones the background reader when fewer than 500 rows ahead of the current
		// position are stored. For example, with current_position 20 and rowsInStore 100, 520 >
		// 100, so the reader's 1000 ms delay starts again.
		if (current_position + 500 > rowsInStore && rowsInStore != rowCount) {
			storeInBackground(1000);
		}
		return val;
	}
    
	private synchronized boolean nextAndStoreNoLaunch() throws SQLException {

		// Capacity for a new or grown store: the known row count, otherwise double the current
		// length, otherwise 100. For example, a full store of 100 rows with an unknown count grows
		// to 200.
		int maxrows = rowCount >= 0 ? rowCount : 
			(columnStore != null ? columnStore.length * 2 : 100);

		int priority = Thread.currentThread().getPriority();
		// The foreground fetch runs one priority step higher. The finally block restores the
		// priority even when the fetch throws.
		Thread.currentThread().setPriority(priority+1); // Prio +1
		boolean rsnext;
		try {
			if (rs.getType() == com.selnerio.jdbc.ResultSet.TYPE_BUFFERED_FORWARD_ONLY
					|| rs.getType() == com.selnerio.jdbc.ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY) {
				// For result set types -1009 and -1010, the next unstored row is reached by absolute position
				// rowsInStore+1 instead of rs.next().
				rsnext = rs.absolute(rowsInStore+1);
			}
			else {
				rsnext = rs.next();
			}
		}
		finally {
			Thread.currentThread().setPriority(priority);
		}
		
		// One-based row number from rs.
		int thisRow = rs.getRow();
		if (thisRow > lastVisitedRow) {
			lastVisitedRow = thisRow;
		}

		if (rsnext) {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				// Read and store all resultset columns
				if (columnStore == null) {
					columnStore = new Object[maxrows][];
				}
				if (columnStore.length < (rowsInStore + 1)) {
					// Resize array
					Object[][] newColumnStore = new Object[maxrows][];
					System.arraycopy(columnStore, 0, newColumnStore, 0, rowsInStore);
					columnStore = newColumnStore;
				}
				columnStore[rowsInStore] = new Object[columnTypes.length];
				// A column that fails to read keeps its SQLException in the cell instead of
				// aborting the row. The getters rethrow it when that cell is read.
				for (int i = 0; i < columnTypes.length; i++) {
					try {
						columnStore[rowsInStore][i] = rs.getObject(i + 1); // Column numbering starts at 1
					}
					catch (SQLException sqle) {
						columnStore[rowsInStore][i] = sqle;
					}
				}
			}

			// If SectionIndexer data is present: update sectionPositions
			if (hasSectionInformation()) {
				// SECTIONINDEX holds the row's section id. Negative ids record no start row.
				int sctidxno = rs.getInt(sctcolidxno+1); // Column numbering starts at 1
				if (sctidxno >= sectionPositions.length) {
					// Resize array
					int[] newSectionPositions = new int[sctidxno + 10];
					System.arraycopy(sectionPositions, 0, newSectionPositions, 0, sectionPositions.length);
					// Initialize the remaining elements to -1 
					for (int j = sectionPositions.length; j < newSectionPositions.length; j++) {
						newSectionPositions[j] = -1;
					}
					sectionPositions = newSectionPositions;
				}	
				// Sections without rows of their own start at this row as well
				while (sctidxno >= 0 && sectionPositions[sctidxno] == -1) {
					sectionPositions[sctidxno--] = thisRow - 1;
				}
			}
			rowsInStore++;
		} else if (rowCount == -1) {
			// End of rs reached
			rowCount = lastVisitedRow - 1;
		}

		if (SelnerioTrace.TRACE_ALL_SQL && lastVisitedRow % 100 == 0) {
			Log.v (TAG, "lastVisitedRow="+lastVisitedRow);
		}

		return rsnext;
	}

    /**
     * Reads the remaining rows into the store after a delay, pausing between rows when
     * waitBackground() asks.
     */
    class BackgroundStore extends Thread {
    	private boolean quit_flag = false;
    	private int delay;
    	private int wait = 0;
    	long lastDelayPeriodStart;

    	BackgroundStore(int delay) {
    		this.delay = delay;
    		this.lastDelayPeriodStart = SystemClock.elapsedRealtime();
    	}

    	public void quit() {
    		synchronized (this) {
    			quit_flag = true;
    		}
    	}
    	
    	/**
    	 * Requests accumulate until the reader sleeps them off.
    	 */
    	public synchronized void set_wait(int wait) {
    		this.wait += wait;
    	}
    	
    	// This is a hack and should be implemented through
    	// standard java syncronization mechanisms
    	private boolean nextAndStoreNoLaunchWithSynk() throws SQLException {
    		// Holding this thread's own lock while reading a row means quit() waits until the row
    		// in progress is stored. After quit() returns, this reader stores no further rows. It
    		// calls the NoLaunch variant so the background reader never starts another reader.
    		synchronized (this) {
    			if (quit_flag) {
    				return false;
    			}
    			else {
    				return nextAndStoreNoLaunch();
    			}
    		}
    	}

    	@Override
    	public void run() {
    		try {
    			// if we could not finish the delay period while sleeping
    			// due to some external event (eg window drawing etc) then sleep longer
    			while (lastDelayPeriodStart + delay > SystemClock.elapsedRealtime()) {
    				Thread.sleep(lastDelayPeriodStart + delay - SystemClock.elapsedRealtime());
    			}
    			// Read rows until end of rs, pausing when requested by waitBackground()
    			while (nextAndStoreNoLaunchWithSynk()) {
    				// Sleep for what was requested so far, then subtract only that amount. Waits
    				// added during the sleep carry over to the next row.
    				int this_wait = wait;
    				if (this_wait > 0) {
    					Thread.sleep(this_wait);
    				}
    				synchronized (this) {
    					wait -= this_wait;
    				}
    			}
    		}
    		catch (SQLException sqle) {
    			// This ends the reader thread; the caller that moved the cursor does not see it.
    			Log.e (TAG, sqle.toString());
    		}
    		catch (InterruptedException ie) {
    			// Just exit, requery() interrupts this thread
    		}
    		finally {
    			// Clearing the field lets the next storeInBackground() start a fresh reader.
    			synchronized (SelnerioDirectCursorForwardOnly.this) {
    				if (backGroundThread == this) {
    					backGroundThread = null;
    				}
    			}
    		}
    	}
    }

    /**
     * Only one reader exists at a time. n is the delay in milliseconds before reading starts.
     */
    public void storeInBackground(int n) {
    	if (backGroundThread == null) {
    		backGroundThread = new BackgroundStore(n);
    		// One step below its creator, while foreground fetches run one step above.
    		backGroundThread.setPriority(backGroundThread.getPriority()-1); // Background has lower priority
    		backGroundThread.start();
    	}
    	else {
    		// Background thread exists, restart the delay
    		backGroundThread.lastDelayPeriodStart = SystemClock.elapsedRealtime();
    	}
    }

    public void stopBackground() {
    	if (backGroundThread != null) {
    		backGroundThread.quit();
    	}
    }

    public void waitBackground(int n) {
    	if (backGroundThread != null) {
    		backGroundThread.set_wait(n);
    	}
    }

    public boolean hasSectionInformation() {
    	return sctcolidxno != -1;
    }

	/**
	 * Order matters. findColumn needs rs, and columnTypes must be filled before the first fetch,
	 * because every stored row is sized from columnTypes.length.
	 */
	private void initiate (PreparedStatement ps, PreparedStatement pstmt_count)
	{
		try {
		    stmt = ps;
		    this.pstmt_count = pstmt_count;

		    if (SelnerioTrace.TRACE_ALL_SQL) {
		    	String sqltext = SelnerioDatabase.getSqlText(stmt);
		    	Log.v (TAG, TAG + ": "+ (sqltext != null ? sqltext : "<sql_statement_not_available>"));
		    }
			rs = SelnerioDatabase.executeBufferedQuery(stmt);

			// Setup SECTIONINDEXER
	    	sctcolidxno = getColumnIndex("SECTIONINDEX");
	    	// Initiate sectionPositions with -1
	    	if (sctcolidxno != -1) {
	    		// 30 slots at first, grown when a larger section id is seen.
	    		sectionPositions = new int[30];
	    		for (int i = 0; i < sectionPositions.length; i++) {
	    			sectionPositions[i] = -1;
	    		}
	    	}
		    rsmd = rs.getMetaData();
		    columnTypes = new int[rsmd.getColumnCount()];
		    for (int i = 0; i < columnTypes.length; i++) {
		    	columnTypes[i] = rsmd.getColumnType(i+1);
		    }
			// With dont_close set, close() leaves stmt open.
			dont_close = true;
	    	// Read the first two rows to find out if the cursor is empty or has a single row
			if (nextAndStoreNoLaunch()) {
				cursorIsEmpty = false;
				if(!nextAndStoreNoLaunch())
					cursorHasSingleRow = true;
				// The cursor starts before the first row, as a Cursor does.
				current_position = -1;
			}
			// The rest of the rows are read by the background reader after 1000 ms, unless the
			// foreground reads them first.
			storeInBackground(1000);

		} catch (SQLException sqle) {
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

    public void close ()
	{
		try {
			// Quitting first blocks until the reader finishes any row in progress, so it does not
			// read from rs after rs.close().
			if (backGroundThread != null) {
				// it is ok to quit it, if is still running and cursor is closed before it
				// it is finished.
				backGroundThread.quit();
			}
			rs.close();
	        contentObservable.unregisterAll();
	        if (selfObserver != null && selfObserverRegistered) {
	        	contentResolver.unregisterContentObserver(selfObserver);
	        	selfObserverRegistered = false;
	        }
			if (stmt != null && !dont_close) {
				stmt.close(); 
			}
    	} catch (SQLException sqle) {
			Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
    	}
	}

    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        String result = getString(columnIndex);
        if (result != null) {
            char[] data = buffer.data;
            // The existing array is reused when it is large enough; otherwise it is replaced. A
            // null value copies nothing and sets sizeCopied to 0.
            if (data == null || data.length < result.length()) {
                buffer.data = result.toCharArray();
            } else {
                result.getChars(0, result.length(), data, 0);
            }
            buffer.sizeCopied = result.length();
        } else {
            buffer.sizeCopied = 0;
        }
    }

    /**
     * unregisters the self observer and notifies the data set observers that the data is invalid.
     * the cursor can still be used after deactivate () is called.
     */
    public void deactivate() {
        if (selfObserver != null) {
            contentResolver.unregisterContentObserver(selfObserver);
            selfObserverRegistered = false;
        }
        dataSetObservable.notifyInvalidated();
    }

    /**
     * return the cursor's data as a BLOB object. 
     * 
     * @param columnIndex of the column to fetch value from.
     * @return the data for the given column as a BLOB object.
     */
    public byte[] getBlob(int columnIndex) {
        try {
            Blob b;
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				// Forward-only results are served from the store at current_position; rs is not
				// touched.
				if (columnStore[current_position][columnIndex] instanceof SQLException) {
					throw SelnerioUtil.newSQLException((SQLException) columnStore[current_position][columnIndex]);
				}
				b = (Blob)columnStore[current_position][columnIndex];
			}
			else {
				b = rs.getBlob(columnIndex + 1); // Column numbering starts at 1
			}
        	
            if (b == null) {
                return null;
            }
            // Blob positions start at 1. The length is cast to int.
            return b.getBytes( 1, (int)b.length());
        } catch (SQLException se) {
            throw SelnerioUtil.newSQLException(se);
        }        
        
    }

    /**
     * return total number of columns.
     * 
     * @return number of columns in the cursor.
     */
    public int getColumnCount() {
        return columnTypes.length;
    }

    /**
     * return the zero-based index for the given column name, or -1 if the column doesn't exist.
     * If you expect the column to exist use {@link #getColumnIndexOrThrow(String)} instead, 
     * which throws the exception when the column doesn't exist. 
     * 
     * @param columnName the name of the target column.
     * @return the zero-based column index of the target column.
     */
    public int getColumnIndex(String columnName) {
        try {
    		// Any SQLException, such as an unknown name, gives -1.
    		int colIdx = rs.findColumn(columnName) - 1; // Column numbering starts at 1
    		return colIdx;
		} catch (SQLException sqle) {
		}
        return -1;
    }

    /**
     * return the zero-based index for the given column name, or throw a IllegalArgumentException 
     * if the column doesn't exist. 
     * 
     * @param columnName the name of the target column.
     * @return the zero-based column index of the target column.
     * @throws java.lang.IllegalArgumentException if the target column does not exist
     * @see #getColumnIndex(String)
     */
    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }
    
    /**
     * return name of the column for the given index.
     * 
     * @param columnIndex the zero-based index of target column.
     * @return the name of the target column.
     */
    public String getColumnName(int columnIndex) {
    	try {
    		String colName = rsmd.getColumnName(columnIndex+1); // Column numbering starts at 1
    		return colName;
    	} catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
    		throw SelnerioUtil.newSQLException(sqle);
    	}
    }

    /**
     * return a string array holding the names of all of the columns in the
     * result set in the order in which they were listed in the result. 
     * 
     * @return the names of the columns returned in this query.
     */
    public String [] getColumnNames() {
       	try {
    		int cols = rsmd.getColumnCount();
    		String[] s = new String[cols];
    		for (int i = 1; i <= cols; i++)
    			s[i-1] = rsmd.getColumnName(i); // Column numbering starts at 1
    		return s;
    	} catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
    		throw SelnerioUtil.newSQLException(sqle);
    	}
   }

    /**
     * return total number of rows in the cursor.
     * 
     * @return number of rows in the cursor.
     */
    public int getCount() {
    	// The count comes from pstmt_count if given, else from a count(*) over the query text,
    	// else from reading every row. A known count is cached in rowCount.
    	if (rowCount == -1) {
    		long startTime = 0;
            if (SelnerioTrace.LOG_SLOW_SQL) {
                startTime = SystemClock.uptimeMillis();
            }
            try {
    			if (pstmt_count != null) {
					String sqltext = null;
			    	if (SelnerioTrace.TRACE_ALL_SQL) {
			    		sqltext = SelnerioDatabase.getSqlText(stmt);
			    		Log.v (TAG, TAG + ": " + (sqltext != null ? sqltext : "<sql_statement_not_available>") );
			    	}
			    	ResultSet rs_count = pstmt_count.executeQuery();
			    	try {
			    		// If the count query returns no row, rowCount stays -1 and the code below
			    		// reads all rows instead.
			    		if (rs_count.next()) {
			    			rowCount = rs_count.getInt(1); // Column numbering starts at 1
			    		}
			    	}
			    	finally {
		            	if (SelnerioTrace.LOG_SLOW_SQL) {
		            		SelnerioDebug.logSlowQuery(TAG, startTime, SystemClock.uptimeMillis(), null, pstmt_count);
		            	}
			    		rs_count.close();
			    	}
    			} else if (query != null) {
			    	Statement stmt_count = con.createStatement();
			    	try {
				    	// For example, "select a from t" becomes "select count(*) from (select a
				    	// from t)".
				    	String sql = "select count(*) from ("+query+")";
				    	if (SelnerioTrace.TRACE_ALL_SQL) {
				    		Log.v (TAG, TAG + ": " + sql );
				    	}
				    	ResultSet rs_count = stmt_count.executeQuery(sql);
				    	try {
				    		if (rs_count.next()) {
				    			rowCount = rs_count.getInt(1); // Column numbering starts at 1
				    		}
				    	}
				    	finally {
			            	if (SelnerioTrace.LOG_SLOW_SQL) {
			            		SelnerioDebug.logSlowQuery(TAG, startTime, SystemClock.uptimeMillis(), query, null);
			            	}
				    		rs_count.close();
				    	}
			    	}
			    	finally {
			    		stmt_count.close(); stmt_count = null;
			    	}
				}
			} catch (SQLException se) {
				throw SelnerioUtil.newSQLException(se);
			}
		}
    	
    	if (rowCount == -1) {
    		try {
    			// Reading ahead does not move the cursor. The position is kept so the caller's row
    			// stays current.
    			int before_position = current_position;
    			for (;nextAndStore();) {
    				// Read all to obtain count
    			}
    			// Restore the position after reading all rows
    			current_position = before_position;
    			if (SelnerioTrace.TRACE_ALL_RESULTS) {
    				Log.v (TAG, "getCount(): " + rowCount);
    			}
   			return rowCount;
		} catch (SQLException sqle) {
			Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
    	}
		if (SelnerioTrace.TRACE_ALL_RESULTS) {
			Log.v (TAG, "getCount(): " + rowCount);
		}
    	return rowCount;
   }
        
    /**
     * returns the value of the requested column as a double.
     *
     * @param columnIndex of the column to fetch value from.
     * @return the data for the given column as a double.
     */
    public double getDouble(int columnIndex) {
        try {
            double doubleVal;
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				if (columnStore[current_position][columnIndex] instanceof SQLException) {
					throw SelnerioUtil.newSQLException((SQLException) columnStore[current_position][columnIndex]);
				}
				// The stored object must be a Number, or the cast throws ClassCastException.
				doubleVal = (((Number)columnStore[current_position][columnIndex]).doubleValue());
			}
			else {
				doubleVal = rs.getDouble(columnIndex + 1); // Column numbering starts at 1
			}
        	if (SelnerioTrace.TRACE_ALL_RESULTS) {
        		Log.v (TAG, "Col " + columnIndex + " " + doubleVal);
        	}
        	return doubleVal;
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

    /**
     * returns extras telling that this cursor has a section indexer.
     * 
     * @return a Bundle with "has_section_indexer" set to "true".
     */
    public Bundle getExtras() {
    	// Always reports a section indexer, even when hasSectionInformation() is false.
    	Bundle b = new Bundle(1);
    	b.putString("has_section_indexer", "true");
    	return b;
    }

    /**
     * The extras of this cursor are fixed (see getExtras), so the ones given are not kept.
     */
    public void setExtras(Bundle extras) {
    }

    /**
     * return the value of the requested column as a float.
     *
     * @param columnIndex of the column to fetch value from.
     * @return the value of the requested column as a float.
     */
    public float getFloat(int columnIndex) {
        try {
            float floatVal;
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				if (columnStore[current_position][columnIndex] instanceof SQLException) {
					throw SelnerioUtil.newSQLException((SQLException) columnStore[current_position][columnIndex]);
				}
				floatVal = (((Number)columnStore[current_position][columnIndex]).floatValue());
			}
			else {
				floatVal = rs.getFloat(columnIndex + 1); // Column numbering starts at 1
			}
        	if (SelnerioTrace.TRACE_ALL_RESULTS) {
        		Log.v (TAG, "Col " + columnIndex + " " + floatVal);
        	}
           	return floatVal;
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
   	}

    /**
     * return the value of the requested column as an int.
     * 
     * @param columnIndex of the column to fetch value from.
     * @return the value of the requested column as an int.
     */
    public int getInt(int columnIndex) {
        try {
            int integerVal;
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				if (columnStore[current_position][columnIndex] instanceof SQLException) {
					throw SelnerioUtil.newSQLException((SQLException) columnStore[current_position][columnIndex]);
				}
				integerVal = (((Number)columnStore[current_position][columnIndex]).intValue());
			}
			else {
				integerVal = rs.getInt(columnIndex + 1); // Column numbering starts at 1
			}
        	if (SelnerioTrace.TRACE_ALL_RESULTS) {
        		Log.v (TAG, "Col " + columnIndex + " " + integerVal);
        	}
        	return integerVal;
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
   	}

    /**
     * returns the value of the requested column as a long.
     *
     * @param columnIndex of the column to fetch value from.
     * @return the value of the requested column as a long.
     */
    public long getLong(int columnIndex) {
        try {
            long longVal;
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				if (columnStore[current_position][columnIndex] instanceof SQLException) {
					throw SelnerioUtil.newSQLException((SQLException) columnStore[current_position][columnIndex]);
				}
				longVal = (((Number)columnStore[current_position][columnIndex]).longValue());
			}
			else {
				longVal = rs.getLong(columnIndex + 1); // Column numbering starts at 1
			}
        	if (SelnerioTrace.TRACE_ALL_RESULTS) {
        		Log.v (TAG, "Col " + columnIndex + " " + longVal);
        	}
        	return longVal;
       } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
   	}

    /**
     * Returns the current position.
     */
    public int getPosition() {
        return current_position;
    }
    
    /**
     * returns the value of the requested column as a short.
     *
     * @param columnIndex of the column to fetch value from.
     * @return the value of the requested column as a short.
     */
    public short getShort(int columnIndex) {
        try {
            short shortVal;
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				if (columnStore[current_position][columnIndex] instanceof SQLException) {
					throw SelnerioUtil.newSQLException((SQLException) columnStore[current_position][columnIndex]);
				}
				shortVal = (((Number)columnStore[current_position][columnIndex]).shortValue());
			}
			else {
				shortVal = rs.getShort(columnIndex + 1); // Column numbering starts at 1
			}
        	if (SelnerioTrace.TRACE_ALL_RESULTS) {
        		Log.v (TAG, "Col " + columnIndex + " " + shortVal);
        	}
        	return shortVal;
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
   	}

    /**
     * Returns the value of the requested column as a String, or null if the value is null.
     * 
     * @param columnIndex of the column to fetch value from.
     * @return the value of the requested column as a String.
     */
    public String getString(int columnIndex) {
        try {
            String retvalue = null;
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				if (columnStore[current_position][columnIndex] instanceof SQLException) {
					throw SelnerioUtil.newSQLException((SQLException) columnStore[current_position][columnIndex]);
				}
				if (columnStore[current_position][columnIndex] != null) {
					retvalue = columnStore[current_position][columnIndex].toString();
				}
			}
			else {
				retvalue = rs.getString(columnIndex + 1); // Column numbering starts at 1
			}
        	if (SelnerioTrace.TRACE_ALL_RESULTS) {
        		Log.v (TAG, "Col " + columnIndex + " " + retvalue);
        	}
        	return retvalue;
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
    }

    /**
     * this cursor does not need onMove calls.
     * 
     * @return always false.
     */
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    /**
     * return a flag indicating if the cursor is pointing to a position after the last row. 
     * 
     * @return a boolean indicating if the cursor is pointing to a position after the last row.
     */
    public boolean isAfterLast() {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				// rowsInStore counts only rows read so far, not the full result.
				return current_position >= rowsInStore;
			}
			else {
				return rs.isAfterLast();
			}
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

    /**
     * return a flag indicating if the cursor is pointing to a position before the first row. 
     * 
     * @return a boolean indicating if the cursor is pointing to a position before the first row.
     */
    public boolean isBeforeFirst() {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				return current_position == -1;
			}
			else {
				return rs.isBeforeFirst();
			}
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

    /**
     * this implementation always returns false.
     * 
     * @return false.
     */
    public boolean isClosed() {
        return false;
    }

    /**
     * return a flag indicating if the cursor is pointing to the first row. 
     * 
     * @return a boolean indicating if the cursor is pointing to the first row.
     */
    public boolean isFirst() {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				return current_position == 0;
			}
			else {
				return rs.isFirst();
			}
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

    /**
     * return a flag indicating if the cursor is pointing to the last row. 
     * 
     * @return a boolean indicating if the cursor is pointing to the last row.
     */
    public boolean isLast() {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				return current_position == rowCount - 1;
			}
			else {
				return rs.isLast();
			}
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

    /**
     * return information on whether a particular column of the current row is NULL.
     * 
     * @param columnIndex of the column to check.
     * @return a boolean indicating whether the given column of the current row is null. 
     */
    public boolean isNull(int columnIndex) {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				return columnStore[current_position][columnIndex] == null;
			}
			else {
				return rs.getObject(columnIndex + 1) == null; // Column numbering starts at 1
			}
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

    /**
     * move the cursor by a relative amount forward or backward.
     * 
     * @param offset the amount to move the cursor up (if negative) or down (if positive).
     * @return whether the requested position exists in the row set.
     */
    public boolean move(int offset) {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
		    	// Read rows that are not read so far
		    	while (current_position + offset >= rowsInStore && (rowCount == -1 || current_position + offset < rowCount)) {
		    		nextAndStore();
		    	}
		    	current_position += offset;
				if (current_position < 0) {
					current_position = -1;
					return false;
				}
				else if (rowCount >= 0 && current_position >= rowCount) {
					current_position = rowCount;
					return false;
				}
		        return true;
			}
			else {
				// Scrollable result sets prefetch only to fill sectionPositions. The move itself
				// is done by rs.
				if (hasSectionInformation()) {
					// Read rows that are not read so far
					while (current_position + offset >= rowsInStore && (rowCount == -1 || current_position + offset < rowCount)) {
						nextAndStore();
					}
				}
		        try {
		        	return rs.relative(offset);
		        }
		        finally {
		        	// In a finally block, so current_position follows rs even when the move
		        	// throws.
		        	current_position =  rs.getRow()-1;
		        }
			}
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

    /**
     * move the cursor to the first row.
     * this method will return false if the cursor is empty.
     * 
     * @return whether the move succeeded.
     */
    public boolean moveToFirst() {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				// An unknown count (-1) is treated as non-empty.
				if (rowCount == 0) {
					current_position = -1;
					return false;
				}
				else {
					current_position = 0;
					return true;
				}
			}
			else {
				return rs.first();
			}
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
		}

    /**
     * move the cursor to the last row.
     * this method will return false if the cursor is empty.
     * 
     * @return whether the move succeeded.
     */
    public boolean moveToLast() {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				// Read rows that are not read so far
				// Read rows if rowCount is unknown or if rowCount is not reached
				while (rowCount == -1 || rowCount > rowsInStore) { // Rows unknown
					nextAndStore();
				}
				if (rowCount == 0) {
					current_position = -1;
					return false;
				}
				else {
					current_position = rowCount - 1;
					return true;
				}
			}
			else {
				if (hasSectionInformation()) {
					// Read rows that are not read so far
					// Read rows if rowCount is unknown or if rowCount is not reached
					while (rowCount == -1 || rowCount > rowsInStore) {
						nextAndStore();
					}
				}
		        try {
		        	return rs.last();
		        }
		        finally {
		    		current_position =  rs.getRow()-1;
		        }
			}
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

    /**
     * move the cursor to the next row.
     * This method will return false if the cursor is already past the
     * last entry in the result set.
     * 
     * @return whether the move succeeded.
     */
    public boolean moveToNext() {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				// Read rows that are not read so far
				while (current_position + 1 >= rowsInStore && (rowCount == -1 || current_position + 1 < rowCount)) {
					nextAndStore();
				}
				current_position++;

				if (rowCount != -1 && current_position >= rowCount) {
					current_position = rowCount;
					return false;
				}
				else {
					return true;
				}
			}
			else {
				if (hasSectionInformation()) {
					// Read rows that are not read so far
					while (current_position + 1 >= rowsInStore && (rowCount == -1 || current_position + 1 < rowCount)) {
						nextAndStore();
					}
				}
				try {
					return rs.next();
				}
				finally {
					current_position = rs.getRow()-1;
				}
			}
        } catch (SQLException sqle) {
	        // Like the other moves, an SQL error here is thrown.
	        Log.e (TAG, sqle.toString());
	        throw SelnerioUtil.newSQLException(sqle);
        }
	}

    /**
     * move the cursor to the provided position.
     * 
     * @param position the zero-based position to move to.
     * @return whether the requested move fully succeeded.
     */
    public boolean moveToPosition(int position) {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				// Read rows that are not read so far
				while (position >= rowsInStore && (rowCount == -1 || position < rowCount)) {
					nextAndStore();
				}
				if (position < 0) {
					current_position = -1;
					return false;
				}
				else if (rowCount >= 0 && position >= rowCount) {
					current_position = rowCount;
					return false;
				}
				else {
					current_position = (int) position;
					return true;
				}
			}
			else {
				if (hasSectionInformation()) {
					// Read rows that are not read so far
					while (position >= rowsInStore && (rowCount == -1 || position < rowCount)) {
						nextAndStore();
					}
				}
				try {
					// rs.absolute() as +1 because it starts at 1
					// while current_position starts at 0
					boolean ret = rs.absolute((int) position+1);
					if (SelnerioTrace.TRACE_ALL_RESULTS) {
						Log.v (TAG, "moveToPosition " + rs.getRow ());
					}
					return ret;
				}
				finally {
					current_position = rs.getRow()-1;
				}
			}
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
	}

    /**
     * move the cursor to the previous row. 
     * this method will return false if the cursor is already before the first entry in the result set.
     */
    public boolean moveToPrevious() {
        try {
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				// Earlier rows are already stored, so moving back needs no fetch.
				current_position--;
				if (current_position < 0) {
					current_position = -1;
					return false;
				}
				else {
					return true;
				}
			}
			else {
				try {
					return rs.previous();
				}
				finally {
					current_position = rs.getRow()-1;
				}
			}
        } catch (SQLException sqle) {
    		Log.e (TAG, sqle.toString());
			throw SelnerioUtil.newSQLException(sqle);
		}
}
    /**
     * this function it called when this object is destroyed by GC.
     */
	@Override
	protected void finalize() {
        // unregister the self observer if it is still registered
        if (selfObserver != null && selfObserverRegistered == true) {
        	contentResolver.unregisterContentObserver(selfObserver);
        }
    }
	/**
	 * dispatches a content change to the registered {@link android.database.ContentObserver} objects,
	 * and notifies the content resolver if the change originated from this cursor.
	 * 
	 * @param selfChange true if the change originated from this cursor.
	 */
	protected void onChange(boolean selfChange) {
        // Shares the lock with setNotificationUri() so notifyUri and contentResolver are read as a
        // pair.
        synchronized (selfObserverLock) {
            contentObservable.dispatchChange(selfChange);
            if (notifyUri != null && selfChange) {
                contentResolver.notifyChange(notifyUri, selfObserver);
            }
        }
    }

    /**
     * this class is necessary in order to allow the cursor to be garbage collected.
     * anonymous declaration would retain a reference to the enclosing instance of
     * Cursor, causing the enclosing Cursor object to never be GC-ed.
     */
    protected static class SelfContentObserver extends ContentObserver {
        /**
         * A weak reference lets the cursor be collected while the observer stays registered.
         */
        WeakReference<SelnerioDirectCursorForwardOnly> mCursor;

        public SelfContentObserver(SelnerioDirectCursorForwardOnly cursor) {
            // With a null handler, onChange runs on the thread that reports the change.
            super(null);
            mCursor = new WeakReference<SelnerioDirectCursorForwardOnly>(cursor);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes this observer triggers itself are not delivered back to it.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            SelnerioDirectCursorForwardOnly cursor = mCursor.get();
            if (cursor != null) {
                // Passes false so a change reported by the resolver is not sent back to it.
                cursor.onChange(false);
            }
        }
    }

	/**
	 * registers an {@link android.database.ContentObserver} to be notified when the cursor data changes.
	 * 
	 * @param observer {@link android.database.ContentObserver} object that is to be registered.
	 */
	public void registerContentObserver(ContentObserver observer) {
		contentObservable.registerObserver(observer);
	}

	/**
	 * register an observer that is called when changes happen to the contents of the data set used by this 
	 * cursor.
     *
	 * @param observer {@link DataSetObserver} object to be registered.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}
	
    /**
     * interrupts the background reader, registers the self observer again and notifies
     * the data set observers.
     * 
     * @return always true.
     */
    public boolean requery() {
        // Quitting and interrupting end the reader after any row in progress. The field is cleared at once, so a
        // later storeInBackground() starts a new reader. The query is not run again; stored rows
        // and rowCount are kept.
        if (backGroundThread != null) {
        	backGroundThread.quit();
        	backGroundThread.interrupt();
        }
        backGroundThread = null;
        
        // Re-registers the observer that deactivate() removed.
        if (selfObserver != null && selfObserverRegistered == false) {
            contentResolver.registerContentObserver(notifyUri, true, selfObserver);
            selfObserverRegistered = true;
        }

        dataSetObservable.notifyChanged();
        return true;
    }

    /**
     * always returns an empty Bundle.
     */
    public Bundle respond(Bundle extras) {
        return Bundle.EMPTY;
    }

    /**
     * register to watch a content url for changes. this can be the url of a content provider, or a specific 
     * row URi within a provider.
     * 
     * @param cr the ContentResolver the cursor should use to get notifications.
     * @param uri the Uri to watch for changes.
     */
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // Replaces any earlier observer with a new one registered on the given Uri.
        synchronized (selfObserverLock) {
            notifyUri = uri;
            contentResolver = cr;
            if (selfObserver != null) {
                contentResolver.unregisterContentObserver(selfObserver);
            }
            selfObserver = new SelfContentObserver(this);
            contentResolver.registerContentObserver(notifyUri, true, selfObserver);
            selfObserverRegistered = true;
        }
    }
    
    /**
     * return the URI at which notifications of changes in this Cursor's data are sent, or null if none 
     * is set.
     * 
     * @return the URI to watch for changes.
     * @see #setNotificationUri(ContentResolver, Uri)
     */
    public Uri getNotificationUri()
    {
    	Uri notifyUri;
        synchronized (selfObserverLock) {
        	notifyUri = this.notifyUri;
        }
        return notifyUri;
    }

    /**
     * unregisters a {@link android.database.ContentObserver} registered with
     * {@link #registerContentObserver(ContentObserver)}.
     */
    public void unregisterContentObserver(ContentObserver observer) {
        // isClosed() is always false, so the observer is always removed.
        if (!isClosed()) {
            contentObservable.unregisterObserver(observer);
        }
    }

    /**
     * unregisters a {@link DataSetObserver} registered with {@link #registerDataSetObserver(DataSetObserver)}.
     * 
     * @param observer {@link DataSetObserver} object that is to be unregistered.
     */        
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    /**
	 * {@inheritDoc}
     * <p>
     * calling abortUpdates() is a no-op for this implementation.
	 */
	public void abortUpdates() {
	}

	/**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
	 */
	public boolean supportsUpdates() {
		return false;
	}

    /**
     * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
     */
    public boolean hasUpdates() {
        return false;
    }

    /**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
	 */
  	public boolean updateBlob(int columnIndex, byte[] value)
	{
  		return false;
	}

	/**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
	 */
	public boolean updateString(int columnIndex, String value) {
		return false;
	}

	/**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
     */
	public boolean updateShort(int columnIndex, short value) {
		return false;
	}

	/**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
     */
	public boolean updateInt(int columnIndex, int value) {
		return false;
	}

	/**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
     */
	public boolean updateLong(int columnIndex, long value) {
		return false;
	}

	/**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
     */
	public boolean updateFloat(int columnIndex, float value) {
		return false;
	}

	/**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
     */
	public boolean updateDouble(int columnIndex, double value) {
		return false;
	}

	/**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
     */
	public boolean updateToNull(int columnIndex) {
		return false;
	}

 	/**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
     */
	public boolean commitUpdates() {
		return false;
	}

 	/**
	 * {@inheritDoc}
     * <p>
     * this implementation ignores the call, and always returns false.
	 */
	public boolean commitUpdates(Map<? extends Long, ? extends Map<String, Object>> values) {
		return false;
	}

	public boolean deleteRow() {
		return false;
	}
    
    public boolean isEmpty() {
      return cursorIsEmpty;
    }
   
    public boolean hasSingleRow() {
    	return cursorHasSingleRow;
   }

   /**
    * Each call returns a new indexer that shares this cursor's state.
    */
   public SectionIndexer getSectionIndexer() {
       return new SelnerioSectionIndexer();
   }
    
	class SelnerioSectionIndexer implements SectionIndexer {
		public Object[] getSections() {
			// Section labels come from database, which only the three-argument constructor sets.
			Object[] sections = database.getIndexStrings();
	    	return sections;
		}
    	public int getPositionForSection(int sectionid) {
    		try {
        		if (sctcolidxno == -1) {
        			return -1;
        		}
        		// Read rows until this section's start is known or every row has been visited. A
        		// section that never appears yields rowCount, the end position.
        		while ((sectionid >= sectionPositions.length || sectionPositions[sectionid] == -1) && rowCount != lastVisitedRow) {
	        		if (!nextAndStore()) {
	        			break;
	        		}
        		}
            	if (sectionid >= sectionPositions.length) {
        			return rowCount;
            	}
	        	if (SelnerioTrace.TRACE_ALL_SQL) {
	        		Log.v (TAG, "positionForSection("+sectionid+") => "+sectionPositions[sectionid]);
	        	}

            	// Sometimes this happens if a page is invalidated/closed, the cursor is set to
            	// start at the beginning.
	    		if (sectionPositions[sectionid] == -1) {
	    			return rowCount;
	    		}
        		return sectionPositions[sectionid];
    		} catch (SQLException sqle) {
    			throw SelnerioUtil.newSQLException(sqle);
    		}
    	}
    	public int getSectionForPosition(int position) {
    		try {
				if (sctcolidxno == -1) {
        			return -1;
        		}
        		if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
        			// Read until the row at this zero-based position has been visited, so the
        			// section starts up to it are recorded.
        			while (position >= lastVisitedRow && nextAndStore()) {
        				// Read rows to position to make sure sectionPositions are updated to correct rows
        			}
        			int i = 0;
        			// Find the last section that starts at or before position
        			while (i < sectionPositions.length-1 &&
        					sectionPositions[i+1] <= position && sectionPositions[i+1] != -1) { // -1 if not found
        				i++;
        			}
        			if (SelnerioTrace.TRACE_ALL_SQL) {
        				Log.v (TAG, "sectionForPosition("+position+") => "+i);
        			}
        			return i;
        		}
        		else {
					// Reads the section column straight from that row. This repositions rs but
					// leaves current_position unchanged.
					boolean rsabsolute = rs.absolute(position + 1);
		    		if (!rsabsolute) {
						return -1;
					}
		    		return rs.getInt(sctcolidxno+1); // Column numbering starts at 1
        		}
    		} catch (SQLException sqle) {
    			throw SelnerioUtil.newSQLException(sqle);
    		}
    	}
    }
    
    public int getType(int columnIndex) {
    	try {
	    	// getType takes a zero-based index. Dates, times and decimals are reported as strings
	    	// and BOOLEAN as an integer. Any type not listed throws.
	    	switch (rsmd.getColumnType(columnIndex+1)) { // Column index of ResultSet starts at 1 , while getType(columnIndex) starts at 0
	    	case java.sql.Types.LONGNVARCHAR:
	    	case java.sql.Types.NCHAR:
	    	case java.sql.Types.NVARCHAR:
	    	case java.sql.Types.LONGVARCHAR:
	    	case java.sql.Types.CHAR:
	    	case java.sql.Types.NUMERIC:
	    	case java.sql.Types.DECIMAL:
	    	case java.sql.Types.VARCHAR:
	    	case java.sql.Types.DATE:
	    	case java.sql.Types.TIME:
	    	case java.sql.Types.TIMESTAMP:
	    	case java.sql.Types.CLOB:
	    		return Cursor.FIELD_TYPE_STRING;
	    	case java.sql.Types.TINYINT:
	    	case java.sql.Types.BIGINT:
	    	case java.sql.Types.INTEGER:
	    	case java.sql.Types.SMALLINT:
	    	case java.sql.Types.BOOLEAN:
	    		return Cursor.FIELD_TYPE_INTEGER;
	    	case java.sql.Types.LONGVARBINARY:
	    	case java.sql.Types.VARBINARY:
	    	case java.sql.Types.BINARY:
	    	case java.sql.Types.BLOB:
	    		return Cursor.FIELD_TYPE_BLOB;
	    	case java.sql.Types.FLOAT:
	    	case java.sql.Types.DOUBLE:
	    		return Cursor.FIELD_TYPE_FLOAT;
	    	default:
	    		// Unknown type
	    		throw new SQLException("unknown type "+rsmd.getColumnTypeName(columnIndex+1) + " ("+ rsmd.getColumnType(columnIndex+1)  + ")");
	    	}
    	} catch (SQLException sqle) {
    		throw SelnerioUtil.newSQLException(sqle);
    	}
    }
}
