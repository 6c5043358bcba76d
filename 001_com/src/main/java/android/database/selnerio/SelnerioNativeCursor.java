/*
 * Wraps a natively compiled query, identified by a long handle, as a windowed cursor. Column names
 * are fetched once from the handle and cached. Rows are copied into a CursorWindow by a native
 * call, holding the database's connection lock. The handle is released once, either by close or,
 * if the cursor was never closed, by finalization through the database; zero marks a released
 * handle.
 */
package android.database.selnerio;

import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;
import android.util.Log;

public class SelnerioNativeCursor extends AbstractWindowedCursor {

	static final String TAG = "SelnerioNativeCursor";

	SelnerioDatabase mDatabase;
	long compilation_handle;
	int count;
	String[] columnNames;

	/**
	 * Stack trace of the construction, reported when the cursor is finalized
	 * without having been closed.
	 */
	private Throwable mStackTrace;

	SelnerioNativeCursor(SelnerioDatabase mDatabase) {
		this.mDatabase = mDatabase;
		// A count of -1 marks a cursor built without a compilation handle.
		this.count = -1;
		mStackTrace = new DatabaseObjectNotClosedException().fillInStackTrace();
	}

	SelnerioNativeCursor(SelnerioDatabase mDatabase, long compilation_handle,
			int count) {
		this.mDatabase = mDatabase;
		this.compilation_handle = compilation_handle;
		this.count = count;
		mStackTrace = new DatabaseObjectNotClosedException().fillInStackTrace();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public String[] getColumnNames() {
		if (columnNames == null)
			columnNames = SelnerioDatabase.native_column_names(compilation_handle);
		return columnNames;
	}

	@Override
	public void fillWindow(int start_position, CursorWindow cursor_window) {
		// Every native call on the handle locks the shared connection object.
		synchronized (mDatabase.mConnection) {
			SelnerioDatabase.native_fill_window(compilation_handle, cursor_window,
					start_position);
		}
	}

	@Override
	public void close() {
		super.close();
		if (compilation_handle != 0) {
			synchronized (mDatabase.mConnection) {
				SelnerioDatabase.native_release_compilation(compilation_handle);
			}
			// Zeroing the handle stops a later close or finalize from releasing it a second time.
			compilation_handle = 0;
		}
	}

	@Override
	protected void finalize() {
		if (compilation_handle != 0) {
			if (SelnerioTrace.TRACE_FINALIZATIONS)
				Log.e(
						TAG,
						"Finalizing a SelnerioNativeCursor that has not been deactivated or closed. "
								+ mStackTrace);
			// The construction-time stack trace shows where the leaked cursor was created.
			mDatabase.handle_finalized_compilation_handle(compilation_handle);
			compilation_handle = 0;
		}
		super.finalize();
	}

}
