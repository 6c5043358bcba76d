package android.database.selnerio;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Turns JDBC errors into the unchecked exceptions of the Selnerio layer, and reads the system
 * properties that configure it.
 */
public final class SelnerioUtil {

    private static final String TAG = "SelnerioUtil";

    private SelnerioUtil() {
    }

    /**
     * The unchecked form of a JDBC error: SQLSTATE class 23 gives a SelnerioConstraintException,
     * anything else a SelnerioException. The message keeps the error code and SQLSTATE.
     */
    public static SelnerioException newSQLException(java.sql.SQLException e) {
        String state = e.getSQLState();
        SelnerioException se = (state != null && state.startsWith("23"))
                ? new SelnerioConstraintException(message(e))
                : new SelnerioException(message(e));
        se.initCause(e);
        return se;
    }

    public static SelnerioException newSQLException(Exception e) {
        if (e instanceof java.sql.SQLException) {
            return newSQLException((java.sql.SQLException) e);
        }
        SelnerioException se = new SelnerioException(e.toString());
        se.initCause(e);
        return se;
    }

    public static SelnerioException newSelnerioException(java.sql.SQLException e) {
        return newSQLException(e);
    }

    private static String message(java.sql.SQLException e) {
        return e.getMessage() + " (error " + e.getErrorCode() + ", SQLSTATE " + e.getSQLState() + ")";
    }

    /**
     * The Android system property key (android.os.SystemProperties), or def when it is not set or
     * cannot be read.
     */
    public static String getProperty(String key, String def) {
        try {
            Class<?> spc = Class.forName("android.os.SystemProperties");
            Method get = spc.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception | LinkageError ex) {
            Log.e(TAG, "Cannot read system property " + key + ": " + ex);
            return def;
        }
    }
}
