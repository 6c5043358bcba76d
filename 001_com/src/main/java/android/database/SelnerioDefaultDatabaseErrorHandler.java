package android.database;

import android.database.selnerio.SelnerioDatabase;
import android.util.Log;

/**
 * Default class used to define the actions to take when the database corruption is reported
 * by SelnerioDatabase.
 *
 */
public final class SelnerioDefaultDatabaseErrorHandler implements SelnerioDatabaseErrorHandler {

    private static final String TAG = "DefaultDatabaseErrorHandler";

    public void onCorruption(SelnerioDatabase dbObj) {
        // Only logs the path. Nothing is closed, deleted or rethrown here.
        Log.e(TAG, "Corruption reported by Selnerio SQL on database: " + dbObj.getPath());
    }

}
