package android.database;

import android.database.selnerio.SelnerioDatabase;

/**
 * An interface to let apps define an action to take when database corruption is detected.
 */
public interface SelnerioDatabaseErrorHandler {
    /**
     * The method invoked when corruption of database has been detected.
     * @param dbObj the {@link SelnerioDatabase} object representing the database on which corruption
     * is detected.
     */
    public void onCorruption(SelnerioDatabase dbObj);
}
