/*
 * Wraps a JDBC ResultSet as an Android Cursor, turning the Cursor's zero-based column indices and
 * positions into JDBC's one-based ones and sending SQL errors on through
 * SelnerioUtil.newSQLException. Each constructor runs its query at once, from either a caller's
 * prepared statement or a connection plus SQL text. It then reads up to two rows to fix the empty
 * and single-row flags and rewinds before the first row. getCount works out the row count lazily
 * and caches it, using a count statement, a count(*) query wrapped around the stored SQL, or a
 * scroll to the last row and back. Changes flow from a ContentResolver through a weakly held
 * SelfContentObserver into onChange, which passes them to observers registered on the cursor;
 * requery, deactivate and close touch the resolver only once setNotificationUri has created that
 * observer.
 */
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

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Map;

/**
 * Cursor positions start at -1 before the first row, while ResultSet rows start at 1, so accessors
 * add one to column indices and getPosition subtracts one from the row number.
 */
public class SelnerioDirectCursor implements Cursor {

    private static final String TAG = "SelnerioDirectCursor";
    
    /**
     * Set only by the connection-and-SQL constructor; getCount needs both to run its count(*)
     * subquery when no count statement was given.
     */
    private Connection con = null;
    private String query = null;
    private ResultSet rs;
    private Statement stmt;
    /**
     * Optional statement whose first row's first column holds the row count; when null, getCount
     * falls back to the stored SQL or to scrolling.
     */
    private PreparedStatement pstmt_count = null;
    /**
     * -1 means not yet computed; getCount fills it on first use and returns the cached value
     * afterwards.
     */
    private int rowCount = -1;
    /**
     * Along with cursorHasSingleRow, fixed by the probe in the constructors and not updated by
     * later moves or counts.
     */
    private boolean cursorIsEmpty = true;
    private boolean cursorHasSingleRow = false;
	private boolean forward_only = false;
	private int current_position;
	private Uri notifyUri;
    /**
     * Both stay null until setNotificationUri supplies a resolver and creates the self observer.
     */
    protected ContentResolver contentResolver;
    private ContentObserver selfObserver;
    protected final ArrayList<ContentObserver> contentObservers = new ArrayList<ContentObserver>();
    protected final ArrayList<DataSetObserver> dataSetObservers = new ArrayList<DataSetObserver>();
    /**
     * Receives notifyChanged from requery and notifyInvalidated from deactivate.
     */
    DataSetObservable dataSetObservable = new DataSetObservable();	
    /**
     * Carries changes from onChange to observers added with registerContentObserver.
     */
    ContentObservable contentObservable = new ContentObservable();
    /**
     * Guards notifyUri and the observer swap in setNotificationUri against concurrent onChange and
     * getNotificationUri calls.
     */
    private final Object selfObserverLock = new Object();
    /**
     * Records whether selfObserver is currently registered, so close unregisters only a live
     * registration and requery re-registers only after an unregister.
     */
    private boolean selfObserverRegistered;

    /**
     * True when the statement came from the caller, which makes close leave it open.
     */
    private boolean dont_close = false;
    
    /**
     * With no count statement and no stored SQL, getCount will fall back to scrolling through the
     * result set.
     */
    public SelnerioDirectCursor(PreparedStatement ps) {
    	Log.v(TAG,"SelnerioDirectCursor(ps)");
    	this.initiate(ps,null);
    }
    
    /**
     * ps_count is run by getCount, which reads the count from the first column of its first row.
     */
    public SelnerioDirectCursor(PreparedStatement ps, PreparedStatement ps_count) {
    	Log.v(TAG,"SelnerioDirectCursor(ps,ps_count)");
    	this.initiate(ps,ps_count);
    }

    /**
     * Shared by both prepared-statement constructors; the statement belongs to the caller, so
     * dont_close is set.
     */
    private void initiate(PreparedStatement ps, PreparedStatement ps_count){
    	
        try {
        	this.stmt = (Statement)ps;
        	this.pstmt_count = ps_count;
	    	this.rs = ps.executeQuery();
    		this.dont_close = true;
	    	// Reads up to two rows: one row gives empty false and single true, two or more give
	    	// both false, and zero rows keep the defaults (empty true, single false). beforeFirst
	    	// then rewinds so the first moveToNext lands on row 1, and it needs a scrollable
	    	// result set from the caller's statement.
	    	if (this.rs.next()) {
	    		this.cursorIsEmpty = false;
	    		if (!this.rs.next())
	    			cursorHasSingleRow = true;
	            this.rs.beforeFirst();
	    	}

        } catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
        }
    }
    
    /**
     * Creates its own scroll-insensitive, read-only statement so beforeFirst, absolute, last and
     * previous work; dont_close stays false, so close also closes this statement.
     */
    public SelnerioDirectCursor(Connection con, String query) {
    	Log.v(TAG,"SelnerioDirectCursor(con,\""+query+"\")");
        long startTime = 0;
        try {
        	// startTime is only read when LOG_SLOW_SQL is on, so it stays 0 otherwise.
        	if (SelnerioTrace.LOG_SLOW_SQL)
        		startTime = SystemClock.uptimeMillis();
	    	this.stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    	this.rs = stmt.executeQuery(query);
	    	if (this.rs.next()) {
	    		this.cursorIsEmpty = false;
	    		if (!this.rs.next())
	    			cursorHasSingleRow = true;
	            this.rs.beforeFirst();
	    	}
	        if (SelnerioTrace.LOG_SLOW_SQL) {
    	        SelnerioDebug.logSlowQuery(TAG,startTime,SystemClock.uptimeMillis(),query,null);
	        }
	    	// query and con are stored only after the query and probe succeed; getCount relies on
	    	// them for its count subquery.
	    	this.query = query;
	    	this.con = con;

        } catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
        }
    }
    
	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#close()
	 */
	public void close() {
    	// The result set is closed first, then content observers and the self observer are
    	// dropped. The statement is closed only when this cursor created it.
    	Log.v(TAG,"SelnerioDirectCursor.close()");
		try {
			rs.close();
            contentObservable.unregisterAll();
            if (selfObserver != null && selfObserverRegistered) {
                contentResolver.unregisterContentObserver(selfObserver);
                selfObserverRegistered = false;
            }
            // A prepared statement handed in by the caller is left open so
            // it can be used again; only statements created here are closed.
            if (this.stmt != null && this.dont_close == false)
            	this.stmt.close();

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

    /*
     * (non-Javadoc)
     * 
     * @see android.database.Cursor#copyStringToBuffer(int,
     * android.database.CharArrayBuffer)
     */
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
    	Log.v(TAG,"SelnerioDirectCursor.copyStringToBuffer("+columnIndex+",buffer)");
	    // A null value returns without touching the buffer, so sizeCopied keeps its earlier value.
	    String result = getString(columnIndex);
	    if (result != null) {
	      char[] data = buffer.data;
	      // Reuses the buffer's array when it is large enough and replaces it otherwise: "hello"
	      // into an 8-char array copies 5 chars in place, while a 20-char string allocates a new
	      // array; sizeCopied becomes 5 or 20.
	      if (data == null || data.length < result.length()) {
	        buffer.data = result.toCharArray();
	      } else {
	        result.getChars(0, result.length(), data, 0);
	      }
	      buffer.sizeCopied = result.length();
	    }
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#deactivate()
	 */
	public void deactivate() {
    	Log.v(TAG,"SelnerioDirectCursor.deactivate()");
        // Unregisters without checking selfObserverRegistered, then clears the flag so a later
        // requery registers the observer again.
        if (selfObserver != null) {
            contentResolver.unregisterContentObserver(selfObserver);
            selfObserverRegistered = false;
        }
        dataSetObservable.notifyInvalidated();
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getBlob(int)
	 */
	public byte[] getBlob(int columnIndex) {
    	Log.v(TAG,"SelnerioDirectCursor.getBlob(columnIndex)");
		try {
			// Blob.getBytes counts from 1, so (1, length) returns the whole value, with its length
			// cast to int.
			Blob b = rs.getBlob(columnIndex+1);
			if (b == null) {
				return null;
			}
			return b.getBytes(1,(int)b.length());
			
		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getColumnCount()
	 */
	public int getColumnCount() {
    	Log.v(TAG,"SelnerioDirectCursor.getColumnCount()");
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			return rsmd.getColumnCount();

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getColumnIndex(java.lang.String)
	 */
	public int getColumnIndex(String columnName) {
    	Log.v(TAG,"SelnerioDirectCursor.getColumnIndex(\""+columnName+"\")");
		try {
			// findColumn is one-based, so the first column gives 0; an unknown name makes it
			// throw, which becomes -1 here and an IllegalArgumentException in
			// getColumnIndexOrThrow.
			int colIdx = rs.findColumn(columnName) - 1;
			return colIdx;

		} catch (SQLException sqle) {
			return -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getColumnIndexOrThrow(java.lang.String)
	 */
	public int getColumnIndexOrThrow(String columnName) {
    	Log.v(TAG,"SelnerioDirectCursor.getColumnIndexOrThrow(\""+columnName+"\")");
        final int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getColumnName(int)
	 */
	public String getColumnName(int columnIndex) {
    	Log.v(TAG,"SelnerioDirectCursor.getColumnName(columnIndex)");
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			String colName = rsmd.getColumnName(columnIndex+1);
			return colName;

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getColumnNames()
	 */
	public String[] getColumnNames() {
    	Log.v(TAG,"SelnerioDirectCursor.getColumnNames()");
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int cols = rsmd.getColumnCount();
			String[] s = new String[cols];
			// Metadata columns run 1..cols and fill s[0]..s[cols-1].
			for (int i = 1; i <= cols; i++)
				s[i - 1] = rsmd.getColumnName(i);
			return s; 

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getCount()
	 */
	public int getCount() {
        long startTime = 0;

    	Log.v(TAG,"SelnerioDirectCursor.getCount()");
        // Only the first call does any work; each later call returns the cached rowCount.
        if (this.rowCount == -1) {
        	if (SelnerioTrace.LOG_SLOW_SQL) 
        		startTime = SystemClock.uptimeMillis();

	        // Try to get the resultsets count
			try {
        		// First choice: the caller's count statement. The slow-query log and
        		// rs_count.close run in finally, so they happen even when reading the count fails.
        		if (this.pstmt_count != null)
        		{
			        ResultSet rs_count = this.pstmt_count.executeQuery();
			        try {
			        	if (rs_count.next()) {
    				        this.rowCount = rs_count.getInt(1);
		    		    }
			        } finally {
			            if (SelnerioTrace.LOG_SLOW_SQL) {
		                    SelnerioDebug.logSlowQuery(TAG,startTime,SystemClock.uptimeMillis(),null,pstmt_count);
		        		}
	                	rs_count.close();
			        }
        		}
        		else if (this.query != null)
        		{
		        	// Second choice: wraps the stored SQL as a subquery, so "select a from t" is
		        	// counted as "select count(*) from (select a from t)". The temporary statement
		        	// is closed in the outer finally.
		        	Statement stmt_count = con.createStatement();
		        	try {
				        ResultSet rs_count = stmt_count.executeQuery("select count(*) from ("+this.query+")");
				        try {
				        	if (rs_count.next()) {
		    			       	this.rowCount = rs_count.getInt(1);
				    		}
				        } finally {
			        		if (SelnerioTrace.LOG_SLOW_SQL) {
				                SelnerioDebug.logSlowQuery(TAG,startTime,SystemClock.uptimeMillis(),"select count(*) from ("+query+")",null);
				            }
			                rs_count.close();
				        }
	        		} finally {
    		    		stmt_count.close(); stmt_count = null;
	        	    }
        		}
			} catch (SQLException se) {
		            // Unlike the other branches, this one rethrows without logging.
		            throw SelnerioUtil.newSQLException(se);
			}	        
        }
        	
        // Well, if that was not possible we will iterate over the
        // entire resultset, this will in worst case perform a slow
        // initial scan of the whole dataset if resultset is scrollable

        if (this.rowCount == -1) {
		    try {
		    	// getRow is 0 when not on a row, so current > 0 picks absolute(current) and
		    	// otherwise beforeFirst. For example, on row 3 of 10, last sets rowCount to 10 and
		    	// absolute(3) returns to row 3.
		    	int current = this.rs.getRow(); // Remember the current position
				if (this.rs.last())
					this.rowCount = rs.getRow();
				else 
					this.rowCount = 0;

				// Return to the previous position
				if (current>0)
					this.rs.absolute(current); 
				else 
					this.rs.beforeFirst();
		    	
		    } catch (SQLException sqle) {
	            Log.e(TAG, sqle.toString());
	            throw SelnerioUtil.newSQLException(sqle);
	        }
        }

        Log.v(TAG,"SelnerioDirectCursor.getCount() => "+this.rowCount);
        return this.rowCount;
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getDouble(int)
	 */
	public double getDouble(int columnIndex) {
    	Log.v(TAG,"SelnerioDirectCursor.getDouble("+columnIndex+")");
		try {
			return rs.getDouble(columnIndex+1);
		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getExtras()
	 */
	public Bundle getExtras() {
    	Log.v(TAG,"SelnerioDirectCursor.getExtras()");
		// The cursor holds no extras, so the shared empty Bundle is returned.
		return Bundle.EMPTY;
	}

	/**
	 * This cursor has no extras, so the ones given are not kept.
	 */
	public void setExtras(Bundle extras) {
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getFloat(int)
	 */
	public float getFloat(int columnIndex) {
    	Log.v(TAG,"SelnerioDirectCursor.getFloat("+columnIndex+")");
		try {
			return rs.getFloat(columnIndex+1);

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getInt(int)
	 */
	public int getInt(int columnIndex) {
    	Log.v(TAG,"SelnerioDirectCursor.getInt("+columnIndex+")");
	    
        int res = 0;;
        try {
			// JDBC getInt returns 0 for SQL NULL; callers must use isNull to tell NULL from zero.
			res = rs.getInt(columnIndex+1);
	        
            return res;

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getLong(int)
	 */
	public long getLong(int columnIndex) {
    	Log.v(TAG,"SelnerioDirectCursor.getLong("+columnIndex+")");
		try {
			return rs.getLong(columnIndex+1);

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getPosition()
	 */
	public int getPosition() {
    	Log.v(TAG,"SelnerioDirectCursor.getPosition()");
		try {
			// Before the first row getRow is 0, giving -1; row 1 gives position 0.
			return rs.getRow() - 1;

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getShort(int)
	 */
	public short getShort(int columnIndex) {
    	Log.v(TAG,"SelnerioDirectCursor.getShort("+columnIndex+")");
		try {
			return rs.getShort(columnIndex+1);

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getString(int)
	 */
	public String getString(int columnIndex) {
        try {
			
			// SQL NULL comes back as null, which copyStringToBuffer treats as nothing to copy.
			String res = rs.getString(columnIndex+1);
		    
	        Log.v(TAG,"SelnerioDirectCursor.getString("+columnIndex+") => "+res);
	        
			return res;

		} catch (SQLException sqle) {
	        Log.v(TAG,"SelnerioDirectCursor.getString("+columnIndex+") => "+sqle);
       Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getWantsAllOnMoveCalls()
	 */
	public boolean getWantsAllOnMoveCalls() {
		Log.v(TAG,"SelnerioDirectCursor.getWantsAllOnMoveCalls()");
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#isAfterLast()
	 */
	public boolean isAfterLast() {
		Log.v(TAG,"SelnerioDirectCursor.isAfterLast()");
		try {
			return rs.isAfterLast();

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#isBeforeFirst()
	 */
	public boolean isBeforeFirst() {
		Log.v(TAG,"SelnerioDirectCursor.isBeforeFirst()");
		try {
			return rs.isBeforeFirst();

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#isClosed()
	 */
	public boolean isClosed() {
		Log.v(TAG,"SelnerioDirectCursor.isClosed()");
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#isFirst()
	 */
	public boolean isFirst() {
		Log.v(TAG,"SelnerioDirectCursor.isFirst()");
		try {
			return rs.isFirst();

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#isLast()
	 */
	public boolean isLast() {
		Log.v(TAG,"SelnerioDirectCursor.isLast()");
		try {
			return rs.isLast();

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#isNull(int)
	 */
	public boolean isNull(int columnIndex) {
		Log.v(TAG,"SelnerioDirectCursor.isNull("+columnIndex+")"+" rs="+this.rs.getClass().getName());
		if (rs != null) {
	            try {
			// isNull(int) is not part of java.sql.ResultSet, so it is looked up on the driver's class
			Class clas = rs.getClass();
			Class[] params = new Class[1];
			params[0] = int.class;
			// isNull(int) is found on the result set's runtime class; a driver without it throws
			// NoSuchMethodException, which the catch below turns into the SQL exception like any
			// other failure.
			Method method = clas.getMethod("isNull", params);
			 
			Object[] param_values = new Object[1];
			// The one-based index is boxed to Integer, and invoke unboxes it for the int
			// parameter.
			param_values[0] = columnIndex + 1;
			Object return_value = method.invoke(rs, param_values);

			Log.v(TAG,"SelnerioDirectCursor.isNull return_value="+return_value.getClass().getName());
			return ((Boolean)return_value).booleanValue();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                throw SelnerioUtil.newSQLException(e);
            }
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#move(int)
	 */
	public boolean move(int offset) {
		Log.v(TAG,"SelnerioDirectCursor.move("+offset+")");
		try {
			// Moves relative to the current row and returns false when the target is not a row.
			return rs.relative(offset);

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#moveToFirst()
	 */
	public boolean moveToFirst() {
		Log.v(TAG,"SelnerioDirectCursor.moveToFirst()");
		try {
			// From the before-first position next() is enough; otherwise first() repositions,
			// which needs a scrollable result set.
			if (rs.isBeforeFirst()) {
				return rs.next();
			} else {
				return rs.first();
			}

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#moveToLast()
	 */
	public boolean moveToLast() {
		Log.v(TAG,"SelnerioDirectCursor.moveToLast()");
		try {
			return rs.last();

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#moveToNext()
	 */
	public boolean moveToNext() {
		Log.v(TAG,"SelnerioDirectCursor.moveToNext()");
		try {
			// Like the other moves, an SQL error here is thrown.
			return rs.next();
		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#moveToPosition(int)
	 */
	public boolean moveToPosition(int position) {
		Log.v(TAG,"SelnerioDirectCursor.moveToPosition("+position+")");
		try {
			// -1 maps to the before-first state and reports false as Cursor expects; any other
			// position is shifted by one for absolute, so 0 goes to row 1.
			if (position == -1) {
				rs.beforeFirst();
				return false;
			} else {
				return rs.absolute(position+1);
			}

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#moveToPrevious()
	 */
	public boolean moveToPrevious() {
		Log.v(TAG,"SelnerioDirectCursor.moveToPrevious()");
		try {
			return rs.previous();

		} catch (SQLException sqle) {
            Log.e(TAG, sqle.toString());
            throw SelnerioUtil.newSQLException(sqle);
		}
	}

    @Override
    protected void finalize() {
        // Drops a registration that is still live when the cursor is collected.
        if (selfObserver != null && selfObserverRegistered == true) {
            contentResolver.unregisterContentObserver(selfObserver);
        }
    }

    /**
     * Passes the change to the cursor's content observers under the lock. The resolver is notified
     * only when selfChange is true and a URI is set, and SelfContentObserver passes false, so
     * changes arriving from the resolver are not sent back to it.
     */
    protected void onChange(boolean selfChange) {
    	Log.v(TAG,"SelnerioDirectCursor.onChange("+selfChange+")");
        synchronized (selfObserverLock) {
            contentObservable.dispatchChange(selfChange);
            if (this.notifyUri != null && selfChange) {
                this.contentResolver.notifyChange(this.notifyUri, selfObserver);
            }
        }
    }

    /**
     * Holds the cursor through a WeakReference so the resolver's registration alone does not keep
     * the cursor reachable; once it is collected, changes are dropped.
     */
    protected static class SelfContentObserver extends ContentObserver {
        WeakReference<SelnerioDirectCursor> mCursor;

        public SelfContentObserver(SelnerioDirectCursor cursor) {
            // Created without a Handler, so changes are not posted to any particular thread's
            // queue.
            super(null);
            mCursor = new WeakReference<SelnerioDirectCursor>(cursor);
        }

        /**
         * Returning false asks the resolver not to deliver changes reported with this observer as
         * their source, such as the notifyChange in onChange.
         */
        public boolean deliverSelfNotifications() {
            return false;
        }

        public void onChange(boolean selfChange) {
            SelnerioDirectCursor cursor = mCursor.get();
            if (cursor != null) {
                cursor.onChange(false);                
            }
        }
    }
    
	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#registerContentObserver(android.database.ContentObserver)
	 */
	@Override
    public void registerContentObserver(ContentObserver observer) {
	    // Observers added here are called from onChange through contentObservable.dispatchChange.
	    this.contentObservable.registerObserver(observer);
	}
	
	   /**
     * Register observer on data set change
     * 
     * @param observer The object that gets notified when the data set changes.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }
    
	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#requery()
	 */
    public boolean requery() {
    	// Registers selfObserver again only if one exists and was unregistered, for example by
    	// deactivate. It then tells data-set observers of the change without running the query
    	// again, and reports true.
    	if (selfObserver != null && selfObserverRegistered == false) {
            contentResolver.registerContentObserver(notifyUri, true, selfObserver);
            selfObserverRegistered = true;
        }
        dataSetObservable.notifyChanged();
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#respond(android.os.Bundle)
	 */
	public Bundle respond(Bundle extras) {
        return Bundle.EMPTY;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#setNotificationUri(android.content.ContentResolver, android.net.Uri)
	 */
	public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
        // Each call builds a new SelfContentObserver and registers it for notifyUri and its
        // descendants (the true argument). Any earlier observer is unregistered from the resolver
        // just stored in contentResolver.
        synchronized (selfObserverLock) {
            this.notifyUri = notifyUri;
            this.contentResolver = cr;
            if (selfObserver != null) {
                contentResolver.unregisterContentObserver(selfObserver);
            }
            selfObserver = new SelfContentObserver(this);
            contentResolver.registerContentObserver(this.notifyUri, true, selfObserver);
            selfObserverRegistered = true;
        }
    }

  	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#getNotificationUri()
	 */
	public Uri getNotificationUri() {
    	// The lock makes a URI set by setNotificationUri on another thread visible here.
    	synchronized (selfObserverLock) {
    	      return notifyUri;
	    }
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#unregisterContentObserver(android.database.ContentObserver)
	 */
	@Override
    public void unregisterContentObserver(ContentObserver observer) {
        // isClosed in this class returns false, so the observer is removed on every call.
        if (!isClosed()) {
            contentObservable.unregisterObserver(observer);
        }
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.database.Cursor#unregisterDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);		
	}

	public void abortUpdates() {
	}
	
	/**
	 * The cursor is read-only: supportsUpdates reports false, and each update, commit and delete
	 * method here returns false without changing any data.
	 */
	public boolean supportsUpdates(){
		return false;
	}
	
	public boolean hasUpdates(){
		return false;
	}
	
	public boolean updateBlob(int columnIndex, byte[] value){
		return false;
	}
	
	public boolean updateString(int columnIndex, String value){
		return false;
	}
	
	public boolean updateShort(int columnIndex, short value){
		return false;
	}
	
	public boolean updateInt(int columnIndex, int value){
		return false;
	}
	
	public boolean updateLong(int columnIndex, long value){
		return false;
	}
	
	public boolean updateFloat(int columnIndex, float value){
		return false;
	}
	
	public boolean updateDouble(int columnIndex, double value){
		return false;
	}
	
	public boolean updateToNull(int columnIndex){
		return false;
	}
	
	public boolean commitUpdates(){
		return false;
	}
	
	public boolean commitUpdates(Map<? extends Long, ? extends Map<String, Object>> map){
		return false;
	}
	
	public boolean deleteRow(){
		return false;
	}

	/**
	 * Reflects the probe made at construction, not getCount or any later move.
	 */
	public boolean isEmpty() {
		return cursorIsEmpty;
	}

	public boolean hasSingleRow() {
		return cursorHasSingleRow;
	}
	
	@Override
	public int getType(int columnIndex) {
		try{
			// Maps JDBC type codes to Cursor field types: BIT, BOOLEAN and whole-number types
			// become INTEGER; DOUBLE, FLOAT and REAL become FLOAT; binary types become BLOB;
			// character types, DATE, TIME, TIMESTAMP, DECIMAL and NUMERIC become STRING, so a
			// DECIMAL is read as text.
			switch(rs.getMetaData().getColumnType(columnIndex+1)){
			case Types.BIGINT: 
				return Cursor.FIELD_TYPE_INTEGER;			
			case Types.BIT:
				return Cursor.FIELD_TYPE_INTEGER;
			case Types.BINARY:
				return Cursor.FIELD_TYPE_BLOB;
			case Types.BLOB: 
				return Cursor.FIELD_TYPE_BLOB;
			case Types.BOOLEAN: 
				return Cursor.FIELD_TYPE_INTEGER;			
			case Types.CHAR: 
				return Cursor.FIELD_TYPE_STRING;		
			case Types.CLOB: 
				return Cursor.FIELD_TYPE_STRING;
			case Types.DATE:
				return Cursor.FIELD_TYPE_STRING;
			case Types.DECIMAL:
				return Cursor.FIELD_TYPE_STRING;
			case Types.DOUBLE: 
				return Cursor.FIELD_TYPE_FLOAT;
			case Types.FLOAT: 
				return Cursor.FIELD_TYPE_FLOAT;
			case Types.INTEGER:
				return Cursor.FIELD_TYPE_INTEGER;
			case Types.LONGNVARCHAR:
				return Cursor.FIELD_TYPE_STRING;
			case Types.LONGVARBINARY:
				return Cursor.FIELD_TYPE_BLOB;
			case Types.LONGVARCHAR:
				return Cursor.FIELD_TYPE_STRING;
			case Types.NCHAR:
				return Cursor.FIELD_TYPE_STRING;
			case Types.NUMERIC:
				return Cursor.FIELD_TYPE_STRING;
			case Types.NVARCHAR:
				return Cursor.FIELD_TYPE_STRING;
			case Types.REAL:
				return Cursor.FIELD_TYPE_FLOAT;
			case Types.SMALLINT: 
				return Cursor.FIELD_TYPE_INTEGER;
			case Types.TIME:
				return Cursor.FIELD_TYPE_STRING;
			case Types.TIMESTAMP:
				return Cursor.FIELD_TYPE_STRING;
			case Types.TINYINT: 
				return Cursor.FIELD_TYPE_INTEGER;
			case Types.VARBINARY:
				return Cursor.FIELD_TYPE_BLOB;
			case Types.VARCHAR: 
				return Cursor.FIELD_TYPE_STRING;

			default:
				// Any other type code, such as Types.ARRAY, raises an SQLException with the type
				// name and code, which the catch converts like every other SQL failure.
				throw new SQLException("unknown type "+rs.getMetaData().getColumnTypeName(columnIndex+1)+" ("+rs.getMetaData().getColumnType(columnIndex+1)+")");
			}
			
		} catch (SQLException sqle) {
	        throw SelnerioUtil.newSQLException(sqle);
		}
	}
	
}
