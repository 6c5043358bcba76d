package android.database.selnerio;

import android.database.Cursor;

/**
 * SelnerioCursorDriver: Used for to execute a query. Contract between SelnerioCursor and driver.
 * 
 */
public interface SelnerioCursorDriver {
    /**
     * Execute the query.
     * 
     * @param factory The CursorFactory to use to create the SelnerioCursor
     * @param bindArgs The current bind arguments (as String[], the values stored may be NULL)
     * @return the Cursor created.
     */
    public Cursor query(SelnerioDatabase.CursorFactory factory, String[] bindArgs);

    /**
     * Called by a SelnerioCursor when it is requeried to inform its driver that its
     * query has been executed.
     * @param cursor The Cursor performing the query
     */
    public void cursorRequeried(Cursor cursor);

    /**
     * Called by a SelnerioCursor when it is deactivated to inform its driver.
     */
    public void cursorDeactivated();

    /**
     * Called by a SelnerioCursor when it is closed to inform its driver.
     */
    public void cursorClosed();

    /**
     * Sets the cursor bind arguments.
     * @param bindArgs The new bind args
     */
    public void setBindArguments(String[] bindArgs);
}
