package android.database.selnerio;

import android.util.Log;
import android.util.TimingLogger;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A base class for Programs used in the Android Selnerio port.
 * <p>
 * It holds the SQL string, the owning database and the underlying JDBC
 * prepared statement, and implements parameter binding and execution.
 * <p>
 * It does not have a public constructor.
 */
public abstract class SelnerioProgram extends SelnerioClosable
{
    private static final String TAG = "SelnerioProgram";

    protected SelnerioDatabase mDatabase;
    final String mSql;

    /**
     * -1 means the parameter count has not been read from the statement metadata yet.
     */
    private int paramcount = -1;
    // When true, all parameters are reset to NULL before the next bind or
    // execute.
    protected boolean setNullPending;

    /**
     * Prepared lazily by getPreparedStmt, and null again after close.
     */
    private PreparedStatement mPreparedStmt = null;

    private Throwable mStackTrace;

    /**
     * The low four bits (STATEMENT_TYPE_MASK, 15) hold the operation type, and the flags 16, 32
     * and 64 sit above them. For example, 16|3 = 19 and 19 & 15 = 3. getPreparedStmt tests bit 1
     * on its own.
     */
    private int mMode = 0;

    // Boolean to tell us whether the object has been closed
    protected boolean mClosed = false;

    /**
     * Bitmask for use with mMode.
     *
     * @see SelnerioProgram#mMode
     */
    static final int STATEMENT_CACHEABLE = 16;

    /**
     * Bitmask for use with mMode.
     *
     * @see SelnerioProgram#mMode
     */
    static final int STATEMENT_DONT_PREPARE = 32;
    /**
     * Bitmask for use with mMode.
     *
     * @see SelnerioProgram#mMode
     */
    static final int STATEMENT_USE_POOLED_CONN = 64;

    /**
     * Bitmask for use with mMode. For extracting the operation type from mMode.
     *
     * @see SelnerioProgram#mMode
     */
    static final int STATEMENT_TYPE_MASK = 15;

    /**
     * Creates a program (statement or prepstmt) owned by the given database.
     *
     * @param db
     *            the owning database
     * @param sql
     *            the SQL string
     */
    SelnerioProgram(SelnerioDatabase db, String sql) {
        mDatabase = db;
        // Each program holds one reference on its database, which is released in
        // onAllReferencesReleased.
        mDatabase.acquireReference();

        // Trimmed once here, so getSqlString, logs and statement preparation all use the trimmed
        // text.
        mSql = sql.trim();
        setNullPending = true; // no params set yet at first execute
        // Captured at construction so finalize can log where an unclosed program was created.
        mStackTrace = new DatabaseObjectNotClosedException()
        .fillInStackTrace();
    }

    SelnerioProgram(SelnerioDatabase db, String sql, int mode) {
        mDatabase = db;
        mDatabase.acquireReference();

        // mStackTrace is not set by this constructor, so finalize passes null as the throwable for
        // such programs.
        mSql = sql.trim();
        mMode = mode;
        setNullPending = true; // no params set yet at first execute
    }

    @Override
    protected void onAllReferencesReleased() {
        mDatabase.releaseReference();
    }

    @Override
    protected void onAllReferencesReleasedFromContainer() {
        Log.v(TAG, "onAllReferencesReleasedFromContainer: " + this);

        mDatabase.releaseReference();
    }

    /*
     * Returns the hash code of the current prepared statement, or 0 once this
     * program has been closed.
     */
    public final int getUniqueId() {
        if (!mClosed) {
            // Calling this on an open program prepares the statement if it has not been prepared
            // yet.
            return getPreparedStmt().hashCode();
        } else {
            return 0;
        }
    }

    public String getSqlString() {
        return mSql;
    }

    /**
     * Does nothing.
     *
     * @param sql
     * @param forceCompilation
     * @deprecated
     */
    @Deprecated
    protected void compile(String sql, boolean forceCompilation) {
    }

    /**
     * Same as {@link SelnerioProgram#bindNull(int, int)} with SQL type 0.
     *
     * @param index
     */
    public void bindNull(int index) {
        // Delegates with SQL type 0.
        bindNull(index, 0);
    }

    /**
     * Bind a SQL NULL of the given SQL type to a specific SQL position/index.
     *
     * @param index
     * @param sqlType
     */
    public void bindNull(int index, int sqlType) {
        if (!mDatabase.isOpen()) {
            throw new IllegalStateException("database "
                    + mDatabase.getJdbcUrl() + " already closed");
        }
        // The pending reset runs before the set call. If it ran after, it would overwrite the
        // value just bound.
        if (setNullPending) {
            setAllParametersNull();
        }
        // fall through without else to perform the bind

        try {
            if (SelnerioTrace.TRACE_ALL_BINDINGS) {
                Log.v(TAG, Integer.toHexString(this.hashCode()) + " bindNull["
                        + index + "]: " + sqlType);
            }

            getPreparedStmt().setNull(place(index), sqlType);
        } catch (SQLException sqle) {
            // Only bindNull logs the SQL text when binding fails.
            Log.v(TAG, "SQL was: " + mSql);
            throw SelnerioUtil.newSelnerioException(sqle);
        }
    }

    /**
     * Bind an integer value to a specific position marked by ?
     *
     * @param index
     *            One-based index of the position marked by ? in the SQL string.
     * @param value
     *            The int value to set to ?.
     */
    public void bindInt(int index, int value) {
        if (!mDatabase.isOpen()) {
            throw new IllegalStateException("database "
                    + mDatabase.getJdbcUrl() + " already closed");
        }
        if (setNullPending) {
            setAllParametersNull();
        }
        // fall through without else to perform the bind

        try {
            if (SelnerioTrace.TRACE_ALL_BINDINGS) {
                Log.v(TAG, Integer.toHexString(this.hashCode()) + " bindInt["
                        + index + "]: " + value);
            }

            getPreparedStmt().setInt(place(index), value);
        } catch (SQLException sqle) {
            throw SelnerioUtil.newSelnerioException(sqle);
        }
    }

    /**
     * Bind a long integer to a specific position marked by ?
     *
     * @param index
     *            One-based index of the position marked by ? in the SQL string.
     * @param value
     *            The long value to set to ?.
     */
    public void bindLong(int index, long value) {
        if (!mDatabase.isOpen()) {
            throw new IllegalStateException("database "
                    + mDatabase.getJdbcUrl() + " already closed");
        }
        if (setNullPending) {
            setAllParametersNull();
        }
        // fall through without else to perform the bind

        try {
            if (SelnerioTrace.TRACE_ALL_BINDINGS) {
                Log.v(TAG, Integer.toHexString(this.hashCode()) + " bindLong["
                        + index + "]: " + value);
            }

            getPreparedStmt().setLong(place(index), value);
        } catch (SQLException sqle) {
            throw SelnerioUtil.newSelnerioException(sqle);
        }
    }

    /**
     * Bind a double float value to a specific position marked by ?
     *
     * @param index
     *            One-based index of the position marked by ? in the SQL string.
     * @param value
     *            The double value to set to ?.
     */
    public void bindDouble(int index, double value) {
        if (!mDatabase.isOpen()) {
            throw new IllegalStateException("database "
                    + mDatabase.getJdbcUrl() + " already closed");
        }
        if (setNullPending) {
            setAllParametersNull();
        }
        // fall through without else to perform the bind

        try {
            if (SelnerioTrace.TRACE_ALL_BINDINGS) {
                Log.v(TAG, Integer.toHexString(this.hashCode())
                        + " bindDouble[" + index + "]: " + value);
            }

            getPreparedStmt().setDouble(place(index), value);
        } catch (SQLException sqle) {
            throw SelnerioUtil.newSelnerioException(sqle);
        }
    }

    /**
     * Bind the text String value to a specific position marked by ?
     * <p>
     * If the driver rejects the string with error code -22006, the string is
     * stored instead as a byte array: SelnerioDatabase.stringInBlobIndicator
     * followed by the UTF-16BE bytes of the string.
     *
     * @param index
     *            One-based index of the position marked by ? in the SQL string.
     * @param value
     *            The String to store at the position.
     */
    public void bindString(int index, String value) {
        // A null string is rejected before the database check. Use bindNull to store NULL.
        if (value == null) {
            throw new IllegalArgumentException("the bind value at index "
                    + index + " is null");
        }
        if (!mDatabase.isOpen()) {
            throw new IllegalStateException("database "
                    + mDatabase.getJdbcUrl() + " already closed");
        }
        if (setNullPending) {
            setAllParametersNull();
        }
        // fall through without else to perform the bind

        try {
            if (SelnerioTrace.TRACE_ALL_BINDINGS) {
                Log.v(TAG, Integer.toHexString(this.hashCode())
                        + " bindString[" + index + "]: " + value);
            }

            // A rejected string falls back to a byte array. For "ab", UTF-16BE gives 4 bytes, so
            // the array is stringInBlobIndicator.length + 4 bytes with the indicator first.
            getPreparedStmt().setString(place(index), value);
        } catch (SQLException sqle) {
            // Fall back to storing the string, marked as a string, as a blob.
            if (sqle.getErrorCode() == -22006) {
                try {
                    byte[] byteArrayValue = value.getBytes("UTF-16BE");
                    byte[] fullByteArrayValue = new byte[byteArrayValue.length
                            + SelnerioDatabase.stringInBlobIndicator.length];
                    System.arraycopy(
                            SelnerioDatabase.stringInBlobIndicator, 0,
                            fullByteArrayValue, 0,
                            SelnerioDatabase.stringInBlobIndicator.length);
                    System.arraycopy(byteArrayValue, 0,// srcOffset
                            fullByteArrayValue,
                            SelnerioDatabase.stringInBlobIndicator.length,// ..destOffset
                            byteArrayValue.length);// how many bytes to copy

                    try {
                        // If setBytes also fails, the caller sees the setString error, not this
                        // one.
                        getPreparedStmt().setBytes(place(index), fullByteArrayValue);
                    } catch (SQLException se) {
                        // Report the original error.
                        throw SelnerioUtil.newSelnerioException(sqle);
                    }

                } catch (UnsupportedEncodingException uee) {
                    // Every Java platform must support UTF-16BE, so this branch still reports the
                    // setString error.
                    throw SelnerioUtil.newSelnerioException(sqle);
                }
            } else {
                throw SelnerioUtil.newSelnerioException(sqle);
            }
        }
    }

    /**
     * Bind a binary byte array (BLOB) to a specific position marked by ?
     *
     * @param index
     *            One-based index of the position marked by ? in the SQL string.
     * @param value
     *            The byte[] array to store at the position.
     */
    public void bindBlob(int index, byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException("the bind value at index "
                    + index + " is null");
        }
        if (!mDatabase.isOpen()) {
            throw new IllegalStateException("database "
                    + mDatabase.getJdbcUrl() + " already closed");
        }
        if (setNullPending) {
            setAllParametersNull();
        }
        // fall through without else to perform the bind

        try {
            if (SelnerioTrace.TRACE_ALL_BINDINGS) {
                Log.v(TAG, Integer.toHexString(this.hashCode())
                        + " bindBlob[" + index + "]: " + value);
            }

            getPreparedStmt().setBytes(place(index), value);
        } catch (SQLException sqle) {
            throw SelnerioUtil.newSelnerioException(sqle);
        }
    }

    public void bindObject(int index, Object value) {
        if (!mDatabase.isOpen()) {
            throw new IllegalStateException("database "
                    + mDatabase.getJdbcUrl() + " already closed");
        }
        if (setNullPending) {
            setAllParametersNull();
        }
        // fall through without else to perform the bind

        try {
            if (SelnerioTrace.TRACE_ALL_BINDINGS) {
                Log.v(TAG, Integer.toHexString(this.hashCode())
                        + " bindObject[" + index + "]: " + value);
            }

            getPreparedStmt().setObject(place(index), value);
        } catch (SQLException sqle) {
            throw SelnerioUtil.newSelnerioException(sqle);
        }
    }

    /**
     * Clear all the bindings from all the parameter positions. Before the next
     * bind or execute, all positions are set to NULL.
     */
    public void clearBindings() {
        if (!mDatabase.isOpen()) {
            throw new IllegalStateException("database "
                    + mDatabase.getJdbcUrl() + " already closed");
        }

        try {
            getPreparedStmt().clearParameters();
            // After clearParameters the next bind or execute first sets every parameter to NULL
            // explicitly.
            setNullPending = true;

        } catch (SQLException sqle) {
            throw SelnerioUtil.newSelnerioException(sqle);
        }
    }

    /**
     * Close means that the caller is done with the object. The prepared
     * statement is returned to the database's statement cache.
     */
    public void close() {
        // close hands the statement back with true; finalize uses false.
        if (mPreparedStmt != null) {
            mDatabase.returnToStatementCache(mPreparedStmt, true);
        }
        privateClose(); // does release reference
    }

    private void privateClose() {
        TimingLogger timeLog = null;
        if (SelnerioTrace.TRACE_TIMINGS) {
            timeLog = new TimingLogger(TAG, "close");
        }

        // close must run at most once. The assert flags a second call when assertions are
        // enabled, and the check below stops a second releaseReference.
        assert !mClosed;
        if (mClosed) {
            return;
        }
        releaseReference();
        // With the statement cleared, a later finalize skips all cleanup.
        mPreparedStmt = null;

        if (SelnerioTrace.TRACE_TIMINGS) {
            timeLog.dumpToLog();
        }
        // From here on getUniqueId returns 0.
        mClosed = true;
    }

    @Override
    protected void finalize() {
        // Only programs that were never closed still hold a statement here.
        if (mPreparedStmt != null) {
            if (SelnerioTrace.TRACE_FINALIZATIONS) {
                Log.e(TAG,
                        "Finalizing a SelnerioProgram that has not been deactivated or "
                                + "closed. database = "
                                + mDatabase.getJdbcUrl() + ", query = "
                                + mSql.substring(0,
                                        (mSql.length() > 100) ? 100 : mSql
                                                .length()),
                                mStackTrace);
            }
            // Since it wasn't closed, we have to...
            if (mPreparedStmt != null) {
                mDatabase.returnToStatementCache(mPreparedStmt, false);
            }

            privateClose();
        }
    }

    /**
     * Execute this SQL statement as an update.
     *
     * @return the number of affected rows.
     */
    protected int executeNonQuery() {
        if (SelnerioTrace.TRACE_CALLS) {
            Log.v(TAG, "Call trace: "
                    + SelnerioDatabase.getCurrentMethodTraceInfo());
        }
        if (SelnerioTrace.TRACE_CONNECTIONS) {
            Log.v(TAG, "Connection trace: "
                    + SelnerioDatabase.getCurrentMethodName() + ": "
                    + (mDatabase == null ? " no connection" : mDatabase
                            .getConnectionIfo()));
        }

        TimingLogger timeLog = null;
        if (SelnerioTrace.TRACE_TIMINGS) {
            timeLog = new TimingLogger(TAG, "executeNonQuery");
        }

        int affectedRows = 0;

        if (setNullPending) {
            setAllParametersNull();
        }

        try {
            if (SelnerioTrace.TRACE_ALL_SQL) {
                Log.v(TAG, Integer.toHexString(this.hashCode())
                        + " executeNonQuery: " + mSql);
            }

            // If executeUpdate throws, the parameters are not cleared and stay bound.
            affectedRows = getPreparedStmt().executeUpdate();

            // Parameters are cleared after executing the update.
            getPreparedStmt().clearParameters();
            // The next execution starts from all-NULL parameters unless new values are bound.
            setNullPending = true;
        } catch (SQLException se) {
            // SQLSTATE class 23 is an integrity constraint violation.
            if (se.getSQLState() != null && se.getSQLState().startsWith("23")) {
                throw new SelnerioConstraintException(se.getMessage());
            } else {
                throw SelnerioUtil.newSQLException(se);
            }
        }

        if (SelnerioTrace.TRACE_TIMINGS) {
            timeLog.addSplit("clearParameter");
        }

        if (SelnerioTrace.TRACE_TIMINGS) {
            timeLog.dumpToLog();
        }

        return affectedRows;
    }

    long getLastSequenceValue() {
        // Prepares the statement first if needed. Reads the Selnerio driver's own statement type.
        long seqval = getPreparedStmt().getLastSequenceValue();

        if (SelnerioTrace.TRACE_ALL_RESULTS) {
            Log.v(TAG, "getLastSequenceValue() => " + seqval);
        }
        return seqval;
    }

    /**
     * Resets all the parameter bindings of this statement or prepared
     * statement, so that every ? parameter in this statement or prepared
     * statement maps to an SQL NULL.
     */
    protected void setAllParametersNull() {
        try {
            // paramcount is -1 until read, and it is read only once a statement exists. After that
            // it is reused for every reset, so the metadata is queried at most once per program.
            if (paramcount == -1 && mPreparedStmt != null) {
                paramcount = mPreparedStmt.getParameterMetaData()
                        .getParameterCount();
            }
            for (int i = 0; i < paramcount; i++) {
                // JDBC parameter indexes are one-based, so loop index 0 sets parameter 1.
                mPreparedStmt.setObject(i + 1, null);
            }
            if (mPreparedStmt != null) {
                mDatabase.bindLiterals(mPreparedStmt);
            }

            setNullPending = false;
        } catch (SQLException se) {
            throw SelnerioUtil.newSQLException(se);
        }

    }

    /** The place of the app's index-th argument in the statement (SelnerioDatabase.argumentPlace). */
    private int place(int index) {
        return mDatabase.argumentPlace(getPreparedStmt(), index);
    }

    protected com.selnerio.jdbc.PreparedStatement getPreparedStmt() {
        assert !mClosed;
        if (mPreparedStmt == null) {
            // With mode bit 1 set, the statement bypasses the statement cache.
            if ((mMode & 1) == 1) {
                // The default mode 0 from the first constructor always goes through the statement
                // cache.
                mPreparedStmt = mDatabase.prepareStatement(mSql);
            } else {
                mPreparedStmt = mDatabase.prepareStatementFromCache(mSql);
            }
            // On first retrieval the pending reset is cleared, so a fresh statement keeps whatever
            // defaults the driver gives its parameters. On the first bind of a new program,
            // mPreparedStmt is still null inside setAllParametersNull, so that call only clears
            // the flag and leaves paramcount at -1.
            setNullPending = false; // no params set yet at first retrieval
        }
        return (com.selnerio.jdbc.PreparedStatement) mPreparedStmt;
    }

    /**
     * Given an array of String bindArgs, this method binds all of them in one
     * single call.
     *
     * Arguments: bindArgs - a String array of objects that are
     * binded to the query string in order.
     */
    public void bindAllArgsAsStrings(String[] bindArgs)
    {
        // A null array binds nothing. A null element makes bindString throw
        // IllegalArgumentException at that position.
        if (bindArgs == null) {
            return;
        }

        int size = bindArgs.length;
        for (int i = 0; i < size; i++) {
            // Element i goes to placeholder i + 1.
            bindString(i + 1, bindArgs[i]);
        }
    }
}
