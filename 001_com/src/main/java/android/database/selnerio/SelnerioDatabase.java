package android.database.selnerio;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.SelnerioDatabaseErrorHandler;
import android.database.SelnerioDefaultDatabaseErrorHandler;
import android.icu.text.AlphabeticIndex;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * A database of an Android app, kept on a Selnerio SQL server and reached over one JDBC
 * connection of the com.selnerio.jdbc driver (tcp). The server's URL,
 * jdbc:selnerio://host:port/database, is the Android system property {@value #URL_PROPERTY}.
 * The app's path for the database is looked up in the server's compatibility.database_mappings,
 * which names its databank, program ident and schema.
 * <p>
 * The layer has no native library: what its callers call the native members (native_*,
 * cursorwindow_*) is done here in Java on JDBC.
 */
public class SelnerioDatabase extends SelnerioClosable {

    private static final String TAG = "SelnerioDatabase";

    /** The system property that holds the JDBC URL of the Selnerio server. */
    static final String URL_PROPERTY = "selnerio.jdbc.url";

    /** Makes the cursors that SelnerioDirectCursorDriver.query returns. */
    public interface CursorFactory {
        Cursor newCursor(SelnerioDatabase db, SelnerioCursorDriver masterQuery, String editTable,
                SelnerioQuery query);
    }

    public static final boolean WAIT_FOR_DEBUGGER = false;

    static final boolean DEBUG_REPLACER = false;

    /**
     * Starts a BLOB value that holds a string (UTF-16BE after these bytes); SelnerioProgram.bindString
     * stores a string so when the server refuses it as a string.
     */
    static final byte[] stringInBlobIndicator = { 0, 0, 'S', 'I', 'B', 0 };

    /** Open databases, for SelnerioDebug. */
    private static final List<SelnerioDatabase> sOpenDatabases =
            Collections.synchronizedList(new ArrayList<SelnerioDatabase>());

    /** Statements prepared by prepareStatement, by the handle SelnerioNativeCursor uses (their hash code). */
    private static final Map<Long, PreparedStatement> sCompilations =
            Collections.synchronizedMap(new HashMap<Long, PreparedStatement>());

    /** The connection; the layer's classes lock it while they use it. */
    final java.sql.Connection mConnection;

    private final String mPath;
    private final String mJdbcUrl;
    private final String mUser;
    private final SelnerioDatabaseErrorHandler mErrorHandler;
    private String mDefaultDatabank = "";
    private String mDefaultSchema = "";
    private String mSchemaName = "";
    private boolean mCloseCalled;

    /** Idle statements of prepareStatementFromCache by their SQL, and the SQL of those in use. */
    private final Map<String, PreparedStatement> mStatementCache = new HashMap<String, PreparedStatement>();
    private final Map<PreparedStatement, String> mStatementsInUse = new IdentityHashMap<PreparedStatement, String>();
    /** The literals bound in each statement that prepare gave out (see bindLiterals). */
    private final Map<PreparedStatement, Object[]> mLiterals =
            Collections.synchronizedMap(new WeakHashMap<PreparedStatement, Object[]>());
    private final List<Long> mFinalizedHandles = new ArrayList<Long>();

    /** One entry per open transaction, innermost last: whether it was marked successful. */
    private final List<Boolean> mTransactions = new ArrayList<Boolean>();
    private boolean mTransactionFailed;

    private SelnerioDatabase(String path, String url, String user, java.sql.Connection con,
            SelnerioDatabaseErrorHandler errorHandler) {
        mPath = path;
        mJdbcUrl = url;
        mUser = user;
        mConnection = con;
        mErrorHandler = errorHandler != null ? errorHandler : new SelnerioDefaultDatabaseErrorHandler();
    }

    /**
     * Connects to the server as uid and finds what the path is mapped to. The factory is not
     * kept: the cursor factory of a query is the one handed to SelnerioDirectCursorDriver.query.
     * The flags (0 from every caller) select nothing: the database opens read-write.
     * The SQL replacements of the app are loaded on the first open (SelnerioSQLReplace.loadDefinitions).
     */
    public static SelnerioDatabase openDatabase(String path, CursorFactory factory, int flags,
            SelnerioDatabaseErrorHandler errorHandler, String uid, String pwd, Context context) {
        String url = SelnerioUtil.getProperty(URL_PROPERTY, "");
        if (url.isEmpty()) {
            throw new SelnerioException("No Selnerio server: the system property " + URL_PROPERTY
                    + " holds no JDBC URL");
        }
        Properties info = new Properties();
        info.put("user", uid);
        info.put("password", pwd);
        java.sql.Connection con;
        try {
            con = new com.selnerio.jdbc.Driver().connect(url, info);
        } catch (SQLException e) {
            throw SelnerioUtil.newSQLException(e);
        }
        SelnerioDatabase db = new SelnerioDatabase(path, url, uid, con, errorHandler);
        db.readMapping();
        sOpenDatabases.add(db);
        SelnerioSQLReplace.loadDefinitions(context, con);
        return db;
    }

    /** Reads the databank, program ident and schema the path is mapped to, if the server maps it. */
    private void readMapping() {
        try {
            PreparedStatement ps = mConnection.prepareStatement(
                    "select databank, p_ident, schema from compatibility.database_mappings where path = ?");
            try {
                ps.setString(1, mPath);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    mDefaultDatabank = nonNull(rs.getString(1));
                    mSchemaName = nonNull(rs.getString(2));
                    mDefaultSchema = nonNull(rs.getString(3));
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            Log.i(TAG, "No database mapping for " + mPath + ": " + e.getMessage());
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s.trim();
    }

    public java.sql.Connection getConnection() {
        return mConnection;
    }

    public String getJdbcUrl() {
        return mJdbcUrl;
    }

    public String getPath() {
        return mPath;
    }

    String getConnectionIfo() {
        return mJdbcUrl + " as " + mUser;
    }

    /** The databank the path is mapped to, or "". */
    public String getDefaultDatabank() {
        return mDefaultDatabank;
    }

    /** The schema the path is mapped to, or "". */
    public String getDefaultSchema() {
        return mDefaultSchema;
    }

    /** The program ident the path is mapped to, or "". */
    public String getSchemaName() {
        return mSchemaName;
    }

    /** False once close() has been called; the connection closes when the last user releases it. */
    public boolean isOpen() {
        return !mCloseCalled;
    }

    public void close() {
        synchronized (this) {
            if (mCloseCalled) {
                return;
            }
            mCloseCalled = true;
        }
        releaseReference();
    }

    @Override
    protected void onAllReferencesReleased() {
        sOpenDatabases.remove(this);
        synchronized (mConnection) {
            for (PreparedStatement ps : mStatementCache.values()) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Log.w(TAG, "Cannot close a cached statement: " + e.getMessage());
                }
            }
            mStatementCache.clear();
            try {
                mConnection.close();
            } catch (SQLException e) {
                Log.w(TAG, "Cannot close the connection to " + mJdbcUrl + ": " + e.getMessage());
            }
        }
    }

    public void setReadOnly(boolean readOnly) {
        try {
            mConnection.setReadOnly(readOnly);
        } catch (SQLException e) {
            throw SelnerioUtil.newSQLException(e);
        }
    }

    /**
     * The version stored for this database's path in the table android_user_version; 0 for a new
     * database, which has none.
     */
    public int getVersion() {
        try {
            PreparedStatement ps = mConnection.prepareStatement(
                    "select version from android_user_version where path = ?");
            try {
                ps.setString(1, mPath);
                ResultSet rs = ps.executeQuery();
                int version = rs.next() ? rs.getInt(1) : 0;
                rs.close();
                return version;
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            if (isMissingTable(e)) {
                return 0;
            }
            throw SelnerioUtil.newSQLException(e);
        }
    }

    public void setVersion(int version) {
        try {
            int rows;
            try {
                rows = update("update android_user_version set version = ? where path = ?", version);
            } catch (SQLException e) {
                if (!isMissingTable(e)) {
                    throw e;
                }
                Statement s = mConnection.createStatement();
                try {
                    s.executeUpdate("create table android_user_version"
                            + " (path varchar(1024) primary key, version integer not null)");
                } finally {
                    s.close();
                }
                rows = 0;
            }
            if (rows == 0) {
                update("insert into android_user_version (version, path) values (?, ?)", version);
            }
        } catch (SQLException e) {
            throw SelnerioUtil.newSQLException(e);
        }
    }

    private int update(String sql, int version) throws SQLException {
        PreparedStatement ps = mConnection.prepareStatement(sql);
        try {
            ps.setInt(1, version);
            ps.setString(2, mPath);
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** SQLSTATE class 42 (syntax error or access rule violation) for a table that does not exist. */
    private static boolean isMissingTable(SQLException e) {
        return e.getSQLState() != null && e.getSQLState().startsWith("42");
    }

    /**
     * A call of the procedure with a parameter marker for each of its parameters, which the
     * server's metadata lists.
     */
    public CallableStatement prepareCall(String procName) throws SQLException {
        int dot = procName.lastIndexOf('.');
        String schema = dot < 0 ? null : procName.substring(0, dot);
        String name = procName.substring(dot + 1);
        StringBuilder sql = new StringBuilder("call ").append(procName).append('(');
        ResultSet rs = mConnection.getMetaData().getProcedureColumns(null, schema, name, "%");
        try {
            for (int i = 0; rs.next(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
        } finally {
            rs.close();
        }
        return mConnection.prepareCall(sql.append(')').toString());
    }

    /**
     * Begins a transaction, nested in the open one if there is one. It is committed when the
     * outermost one ends and all of them were marked successful, else rolled back.
     */
    public void beginTransaction() {
        try {
            if (mTransactions.isEmpty()) {
                mConnection.setAutoCommit(false);
                mTransactionFailed = false;
            }
            mTransactions.add(Boolean.FALSE);
        } catch (SQLException e) {
            throw SelnerioUtil.newSQLException(e);
        }
    }

    public void setTransactionSuccessful() {
        if (mTransactions.isEmpty()) {
            throw new IllegalStateException("no transaction pending");
        }
        mTransactions.set(mTransactions.size() - 1, Boolean.TRUE);
    }

    public void endTransaction() {
        if (mTransactions.isEmpty()) {
            throw new IllegalStateException("no transaction pending");
        }
        if (!mTransactions.remove(mTransactions.size() - 1)) {
            mTransactionFailed = true;
        }
        if (!mTransactions.isEmpty()) {
            return;
        }
        try {
            if (mTransactionFailed) {
                mConnection.rollback();
            } else {
                mConnection.commit();
            }
            mConnection.setAutoCommit(true);
        } catch (SQLException e) {
            throw SelnerioUtil.newSQLException(e);
        }
    }

    /**
     * Runs the statement with the arguments bound in order; a null argument is SQL NULL. Where a
     * rule of SelnerioSQLReplace replaces it with several statements (or none), each runs in turn,
     * its parameters taking the rule's literals and the arguments in order.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        SelnerioSqlParams server = serverSql(sql);
        if (server.sqls.length != 1) {
            synchronized (mConnection) {
                for (String statement : server.sqls) {
                    try (PreparedStatement ps = prepare(statement)) {
                        int count = bindLiterals(ps, server.params);
                        for (int i = 0; bindArgs != null && i < bindArgs.length; i++) {
                            int place = argumentPlace(server.params, i + 1);
                            if (place <= count) {
                                ps.setObject(place, bindArgs[i]);
                            }
                        }
                        ps.executeUpdate();
                    } catch (SQLException e) {
                        throw SelnerioUtil.newSQLException(e);
                    }
                }
            }
            return;
        }
        SelnerioQuery statement = new SelnerioQuery(this, sql, null);
        try {
            if (bindArgs != null) {
                for (int i = 0; i < bindArgs.length; i++) {
                    if (bindArgs[i] == null) {
                        statement.bindNull(i + 1);
                    } else {
                        statement.bindObject(i + 1, bindArgs[i]);
                    }
                }
            }
            statement.executeNonQuery();
        } finally {
            statement.close();
        }
    }

    /** Deletes the rows of table that whereClause selects (all if it is empty); returns how many. */
    public int delete(String table, String whereClause, String[] whereArgs) {
        SelnerioQuery statement = new SelnerioQuery(this, "delete from " + table
                + (TextUtils.isEmpty(whereClause) ? "" : " where " + whereClause), whereArgs);
        try {
            statement.bindAllArgsAsStrings(whereArgs);
            return statement.executeNonQuery();
        } finally {
            statement.close();
        }
    }

    void rowUpdated(String table, long rowId) {
    }

    /** Tells the error handler that the database is corrupt. */
    void onCorruption() {
        mErrorHandler.onCorruption(this);
    }

    /**
     * A new statement for the SQL the layer is given, in the server's SQL; its hash code is the
     * handle of native_column_names, native_fill_window and native_release_compilation.
     */
    PreparedStatement prepareStatement(String sql) {
        synchronized (mConnection) {
            releaseFinalizedHandles();
            PreparedStatement ps = prepare(serverSql(sql), sql, null);
            sCompilations.put((long) ps.hashCode(), ps);
            return ps;
        }
    }

    /** Like prepareStatement, but the statement comes from and goes back to a cache. */
    PreparedStatement prepareStatementFromCache(String sql) {
        synchronized (mConnection) {
            releaseFinalizedHandles();
            SelnerioSqlParams server = serverSql(sql);
            PreparedStatement ps = prepare(server, sql, mStatementCache);
            mStatementsInUse.put(ps, server.sqls[0]);
            return ps;
        }
    }

    PreparedStatement prepareSQLiteStatementFromCache(String sql) {
        return prepareStatementFromCache(sql);
    }

    /**
     * A statement of prepareStatementFromCache goes back to the cache when it is given back in
     * order (inOrder) and the cache has none for its SQL; any other is closed.
     */
    void returnToStatementCache(PreparedStatement ps, boolean inOrder) {
        synchronized (mConnection) {
            String sql = mStatementsInUse.remove(ps);
            try {
                if (inOrder && sql != null && !mStatementCache.containsKey(sql)) {
                    ps.clearParameters();
                    mStatementCache.put(sql, ps);
                } else {
                    sCompilations.remove((long) ps.hashCode());
                    ps.close();
                }
            } catch (SQLException e) {
                throw SelnerioUtil.newSQLException(e);
            }
        }
    }

    private PreparedStatement prepare(String serverSql) {
        try {
            return mConnection.prepareStatement(serverSql);
        } catch (SQLException e) {
            throw SelnerioUtil.newSQLException(e);
        }
    }

    /**
     * The statement of server, from cache if that holds one, with the rule's literals bound.
     * Throws where server has several statements or none.
     */
    private PreparedStatement prepare(SelnerioSqlParams server, String sql, Map<String, PreparedStatement> cache) {
        if (server.sqls.length != 1) {
            throw new SelnerioException("The replacement of \"" + sql + "\" is "
                    + (server.sqls.length == 0 ? "empty" : server.sqls.length + " statements")
                    + "; a prepared statement holds one");
        }
        PreparedStatement ps = cache == null ? null : cache.remove(server.sqls[0]);
        if (ps == null) {
            ps = prepare(server.sqls[0]);
        }
        mLiterals.put(ps, server.params);
        try {
            bindLiterals(ps);
        } catch (SQLException e) {
            throw SelnerioUtil.newSQLException(e);
        }
        return ps;
    }

    /** Binds again the literals that prepare bound in ps, where it bound any. */
    void bindLiterals(PreparedStatement ps) throws SQLException {
        Object[] literals = mLiterals.get(ps);
        if (literals != null && literals.length > 0) {
            bindLiterals(ps, literals);
        }
    }

    /**
     * The place in ps of the app's index-th argument: the index-th parameter that takes no
     * literal of the rule, so where the app's SQL had its own marker.
     */
    int argumentPlace(PreparedStatement ps, int index) {
        return argumentPlace(mLiterals.get(ps), index);
    }

    private static int argumentPlace(Object[] literals, int index) {
        int place = 0;
        for (int n = 0; n < index; place++) {
            if (literals == null || place >= literals.length || literals[place] == null) {
                n++;
            }
        }
        return place;
    }

    /**
     * Binds the literals that a rule's parameters take, each at its place (null where the app's
     * SQL had a marker), as far as the statement has parameters; returns how many it has.
     */
    private static int bindLiterals(PreparedStatement ps, Object[] literals) throws SQLException {
        int count = ps.getParameterMetaData().getParameterCount();
        for (int i = 0; i < Math.min(count, literals.length); i++) {
            if (literals[i] != null) {
                ps.setObject(i + 1, literals[i]);
            }
        }
        return count;
    }

    /**
     * The statements the server runs for sql (sqls) and the literals their parameters take
     * (params): the replacement a rule of SelnerioSQLReplace gives for the native_transform of sql
     * with its literals made parameters, or for the plain transform (a rule stored untransformed);
     * else the plain transform, with no literals.
     */
    private static SelnerioSqlParams serverSql(String sql) {
        SelnerioSqlParams params = native_transform(sql, "", true, true);
        if (params == null) {
            params = new SelnerioSqlParams(sql);
            params.sqls = new String[] {sql};
            return params;
        }
        SelnerioSqlParams replaced = SelnerioSQLReplace.replace(params, sql);
        if (replaced == null) {
            params = native_transform(sql, "", true, false);
            replaced = SelnerioSQLReplace.replace(params, sql);
        }
        if (replaced == null) {
            params.sqls = new String[] {params.sql};
        } else if (replaced.sqlca != null) {
            replaced.sqls = new String[] {new String(replaced.sqlca)};
        } else if (replaced.sql != null) {
            replaced.sqls = replaced.sql.isEmpty() ? new String[0] : new String[] {replaced.sql};
        }
        return replaced == null ? params : replaced;
    }

    /** Releases the handles of SelnerioNativeCursors that were finalized unclosed. */
    void handle_finalized_compilation_handle(long handle) {
        synchronized (mFinalizedHandles) {
            mFinalizedHandles.add(handle);
        }
    }

    private void releaseFinalizedHandles() {
        synchronized (mFinalizedHandles) {
            for (long handle : mFinalizedHandles) {
                native_release_compilation(handle);
            }
            mFinalizedHandles.clear();
        }
    }

    void logTimeStat(String sql, long beginMillis) {
        logTimeStat(sql, beginMillis, "");
    }

    void logTimeStat(String sql, long beginMillis, String prefix) {
        if (SelnerioDebug.DEBUG_SQL_TIME) {
            Log.v(TAG, prefix + (SystemClock.uptimeMillis() - beginMillis) + " ms: " + sql);
        }
    }

    /**
     * The labels of the sections that SelnerioDirectCursorForwardOnly's SECTIONINDEX column numbers:
     * the buckets of the alphabetic index of the default locale.
     */
    Object[] getIndexStrings() {
        AlphabeticIndex.ImmutableIndex<Object> index =
                new AlphabeticIndex<Object>(Locale.getDefault()).buildImmutableIndex();
        Object[] labels = new Object[index.getBucketCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = index.getBucket(i).getLabel();
        }
        return labels;
    }

    static ArrayList<SelnerioDebug.DbStats> getDbStats() {
        ArrayList<SelnerioDebug.DbStats> stats = new ArrayList<SelnerioDebug.DbStats>();
        synchronized (sOpenDatabases) {
            for (SelnerioDatabase db : sOpenDatabases) {
                // The server keeps the pages; none are known here.
                stats.add(new SelnerioDebug.DbStats(db.mPath, 0, 0, 0));
            }
        }
        return stats;
    }

    static String getSqlText(Statement stmt) throws SQLException {
        return stmt instanceof com.selnerio.jdbc.Statement ? ((com.selnerio.jdbc.Statement) stmt).getSqlText()
                : null;
    }

    static ResultSet executeBufferedQuery(Statement stmt) throws SQLException {
        return ((PreparedStatement) stmt).executeQuery();
    }

    /** The first method outside this layer on the stack, as class.method. */
    static String getCallerMethodName() {
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            if (!e.getClassName().startsWith("android.database.selnerio.")
                    && !e.getClassName().startsWith("java.lang.Thread")) {
                return e.getClassName() + "." + e.getMethodName();
            }
        }
        return "";
    }

    /** The method that calls this one. */
    static String getCurrentMethodName() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        return stack.length > 2 ? stack[2].getMethodName() : "";
    }

    /** The method that calls this one and the method that called it, with their lines. */
    static String getCurrentMethodTraceInfo() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        return (stack.length > 2 ? stack[2].toString() : "")
                + (stack.length > 3 ? " called from " + stack[3] : "");
    }

    /**
     * Turns the SQL the layer is given into the server's SQL, as the key SelnerioSQLReplace files
     * its rules under: outside quoted text each run of white space becomes one space and a "--"
     * comment goes; leading and trailing blanks and semicolons go. sql counts the parameter
     * markers (? and ?n). With parameterize, SelnerioQueryMinimizer turns the literals into
     * parameter markers and params holds them (null where the text had a marker). Null for text
     * with an unterminated quote. The second and third arguments ("" and true from every caller)
     * change nothing.
     */
    static SelnerioSqlParams native_transform(String sql, String arg2, boolean arg3, boolean parameterize) {
        if (sql == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(sql.length());
        int markers = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                if (end < 0) {
                    return null;
                }
                sb.append(sql, i, end + 1);
                i = end;
            } else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end - 1;
            } else if (Character.isWhitespace(c)) {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
            } else {
                if (c == '?') {
                    markers++;
                }
                sb.append(c);
            }
        }
        int end = sb.length();
        while (end > 0 && (sb.charAt(end - 1) == ' ' || sb.charAt(end - 1) == ';')) {
            end--;
        }
        SelnerioSqlParams params = new SelnerioSqlParams(sb.substring(0, end));
        params.nr_of_params = markers;
        if (parameterize) {
            SelnerioQueryMinimizer.SqlSelection selection = SelnerioQueryMinimizer.minimizeConditional(params.sql);
            if (selection != null) {
                params.sql = selection.selection;
                params.params = selection.selectionArgs;
            }
        }
        return params;
    }

    /**
     * Runs the query of the statement and puts its rows into the window from the window's start
     * position, skipping the first startPos rows of the result, until the window is full.
     * Returns the rows read: those skipped and those put, and with countAllRows all of them.
     */
    static int cursorwindow_nativeCreateCursorWindow(CursorWindow window, int startPos,
            PreparedStatement stmt, boolean countAllRows) {
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                ResultSetMetaData md = rs.getMetaData();
                int columns = md.getColumnCount();
                window.setNumColumns(columns);
                int rows = 0;
                int put = 0;
                boolean full = false;
                while (rs.next()) {
                    if (rows >= startPos && !full) {
                        if (window.allocRow() && putRow(rs, md, columns, window, window.getStartPosition() + put)) {
                            put++;
                        } else {
                            full = true;
                            if (!countAllRows) {
                                break;
                            }
                        }
                    }
                    rows++;
                }
                return rows;
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw SelnerioUtil.newSQLException(e);
        }
    }

    /** Puts the current row of rs into the window's row; frees the row if a value does not fit. */
    private static boolean putRow(ResultSet rs, ResultSetMetaData md, int columns, CursorWindow window, int row)
            throws SQLException {
        for (int col = 1; col <= columns; col++) {
            boolean ok;
            switch (md.getColumnType(col)) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.BOOLEAN:
            case Types.BIT: {
                long value = rs.getLong(col);
                ok = rs.wasNull() ? window.putNull(row, col - 1) : window.putLong(value, row, col - 1);
                break;
            }
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE: {
                double value = rs.getDouble(col);
                ok = rs.wasNull() ? window.putNull(row, col - 1) : window.putDouble(value, row, col - 1);
                break;
            }
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: {
                byte[] value = rs.getBytes(col);
                ok = value == null ? window.putNull(row, col - 1) : window.putBlob(value, row, col - 1);
                break;
            }
            case Types.BLOB: {
                Blob blob = rs.getBlob(col);
                ok = blob == null ? window.putNull(row, col - 1)
                        : putBlob(blob.getBytes(1, (int) blob.length()), window, row, col - 1);
                break;
            }
            default: {
                String value = rs.getString(col);
                ok = value == null ? window.putNull(row, col - 1) : window.putString(value, row, col - 1);
            }
            }
            if (!ok) {
                window.freeLastRow();
                return false;
            }
        }
        return true;
    }

    /** A BLOB that starts with stringInBlobIndicator goes into the window as its string. */
    private static boolean putBlob(byte[] value, CursorWindow window, int row, int col) {
        int n = stringInBlobIndicator.length;
        boolean isString = value.length >= n;
        for (int i = 0; isString && i < n; i++) {
            isString = value[i] == stringInBlobIndicator[i];
        }
        if (isString) {
            return window.putString(new String(value, n, value.length - n, StandardCharsets.UTF_16BE), row, col);
        }
        return window.putBlob(value, row, col);
    }

    /** Rows are copied through JDBC (cursorwindow_nativeCreateCursorWindow), not from the descriptors. */
    static int cursorwindow_nativeToWindow(CursorWindow window, int i, int startPos, byte[] namingDescriptor,
            int namingOffset, byte[] rowDescriptor, int rowOffset, SelnerioCursorWindow.ProgressIndicator indicator) {
        throw new UnsupportedOperationException("rows are copied through JDBC");
    }

    /** Puts size bytes of CHARACTER data (one byte a character, Latin-1) as a string. */
    static boolean cursorwindow_putCHAR_native(CursorWindow window, byte[] raw, int offset, int size, int row,
            int col) {
        return window.putString(new String(raw, offset, size, StandardCharsets.ISO_8859_1), row, col);
    }

    /** Puts size characters of NATIONAL CHARACTER data (three bytes a code point) as a string. */
    static boolean cursorwindow_putNCHAR_native(CursorWindow window, byte[] raw, int offset, int size, int row,
            int col) {
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            int p = offset + 3 * i;
            sb.appendCodePoint(((raw[p] & 0xff) << 16) | ((raw[p + 1] & 0xff) << 8) | (raw[p + 2] & 0xff));
        }
        return window.putString(sb.toString(), row, col);
    }

    private static PreparedStatement compilation(long handle) {
        PreparedStatement ps = sCompilations.get(handle);
        if (ps == null) {
            throw new IllegalStateException("no statement with handle " + handle);
        }
        return ps;
    }

    /** The column labels of the statement with the handle. */
    static String[] native_column_names(long handle) {
        try {
            ResultSetMetaData md = compilation(handle).getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1);
            }
            return names;
        } catch (SQLException e) {
            throw SelnerioUtil.newSQLException(e);
        }
    }

    /** Fills the window with the rows of the statement with the handle from row startPos on. */
    static void native_fill_window(long handle, CursorWindow window, int startPos) {
        window.clear();
        window.setStartPosition(startPos);
        cursorwindow_nativeCreateCursorWindow(window, startPos, compilation(handle), false);
    }

    /** Closes the statement with the handle. */
    static void native_release_compilation(long handle) {
        PreparedStatement ps = sCompilations.remove(handle);
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                throw SelnerioUtil.newSQLException(e);
            }
        }
    }
}
