package android.database.selnerio;

import android.database.Cursor;
import android.util.Log;

import java.sql.SQLException;

/**
 * Runs one SQL string and returns a cursor over it. It keeps the last query so that arguments can
 * be bound again later.
 */
public class SelnerioDirectCursorDriver implements SelnerioCursorDriver {

    static final String TAG = "SelnerioDirectCursorDriver";

    private static final boolean USE_LAZY_CURSORWINDOWS = false;

    private SelnerioDatabase mDatabase;
    private Cursor mCursor;
    private String mSql;
    private String mEditTable;
    private SelnerioQuery mQuery;

    public SelnerioDirectCursorDriver(SelnerioDatabase db, String sql, String editTable) {
        mDatabase = db;
        mEditTable = editTable;
		mSql = sql;
    }
    
    /**
     * Execute a query an return a Cursor over the result set.
     *
     * @param factory The CursorFactory to use when creating the Cursor
     * @param selectionArgs You may include ?s in where clause in the query,
     *     which will be replaced by the values from selectionArgs. The
     *     values will be bound as Strings
     * @return The Cursor over the result set.
     */
	public Cursor query(SelnerioDatabase.CursorFactory factory, String[] selectionArgs) {
	    SelnerioQuery query = new SelnerioQuery(mDatabase, mSql, selectionArgs);
	    try {
	        if (SelnerioTrace.TRACE_ALL_SQL) {
	            Log.v(TAG, Integer.toHexString(hashCode()) + " SQL: " + query.mSql);
	        }
	        
	        // Arguments are bound by 1-based position. A null element is bound as SQL NULL and all
	        // others as strings. A null array binds nothing.
	        int numArgs = selectionArgs == null ? 0 : selectionArgs.length;
	        for (int i = 0; i < numArgs; i++) {
	            if (selectionArgs[i] == null) {
	                query.bindNull(i + 1);
	            } else {
	                query.bindString(i + 1, selectionArgs[i]);
	            }
	        }
	        
	        if (factory == null) {
	            int paramcount;
	            try{
	                paramcount = query.getPreparedStmt().getParameterMetaData().getParameterCount();
	            }
	            catch(SQLException se)
	            {
	                throw SelnerioUtil.newSQLException(se);
	            }
	            // The window's last argument is the index of an OFFSET parameter for its start row;
	            // 0 says the query has none, so the count is not passed on
	            paramcount = 0;
	            
			    mCursor = new SelnerioCursorWindow(mDatabase, this, mEditTable, query,
	                                           paramcount);                                       
	        } else {
	            mCursor = factory.newCursor(mDatabase, this, mEditTable, query);
	        }
	        
	        if (SelnerioTrace.TRACE_ALL_RESULTS) {
	            Log.v(TAG, Integer.toHexString(hashCode()) + " created a " +
	            		mCursor.getClass().getName() + " "+mCursor.hashCode());
	        }
	        // Ownership of the query passes to the cursor; clearing the local stops the finally
	        // block from closing it. If any earlier step fails, the query is closed there.
	        mQuery = query;
	        query = null;
	        return mCursor;
	    } finally {
	        if (query != null) query.close();
	    }
	}

    public void cursorClosed() {
        mCursor = null;
    }

    /**
     * Binds every value as a string onto the query from the last query() call, so query() must
     * have run first.
     */
    public void setBindArguments(String[] bindArgs) {
        int numArgs = bindArgs.length;
        mQuery.mBindArgs = bindArgs;
        for(int i = 0; i < numArgs; i++) {
            mQuery.bindString(i+1, bindArgs[i]);
        }
    }

    public void cursorDeactivated() {
    }

    public void cursorRequeried(Cursor cursor) {
    }

    @Override
    public String toString() {        
        return "SelnerioDirectCursorDriver: " + mSql;
    }

}
