package android.database.selnerio;

import android.util.Log;

import java.util.ArrayList;

/**
 * Provides debugging info about all Selnerio java databases that are running within the sql
 * portion of this application.
 */
public final class SelnerioDebug {
    /**
     *  Controls the printing of SQL statements as they are executed. Enable by setting
     * <code>log.tag.SelnerioStatements</code> to VERBOSE.
     */
    public static final boolean DEBUG_SQL_STATEMENTS =
            Log.isLoggable("SelnerioStatements", Log.VERBOSE);

    /**
     * Controls the logging of how long an SQL query takes. Enable by setting
     * <code>log.tag.SelnerioTime</code> to VERBOSE.
     */
    public static final boolean DEBUG_SQL_TIME = Log.isLoggable("SelnerioTime", Log.VERBOSE);

    /**
     * Controls the logging of prepared statement caching metrics.
     * Enable by setting <code>log.tag.SelnerioStatementCache</code> to VERBOSE.
     */
    public static final boolean DEBUG_SQL_CACHE =
            Log.isLoggable("SelnerioStatementCache", Log.VERBOSE);

    /**
     * Controls the logging of open active DatabaseCursors when they are closed.
     * Enable by sertting <code>log.tag.SelnerioCursorClosing</code> to VERBOSE.
     */
    public static final boolean DEBUG_ACTIVE_CURSOR_FINALIZATION =
            Log.isLoggable("SelnerioCursorClosing", Log.VERBOSE);

    /**
     * Controls the tracking of time spent holding the database lock.
     * To enable this tracking, set <code>log.tag.SelnerioLockTime</code> to VERBOSE.
     */
    public static final boolean DEBUG_LOCK_TIME_TRACKING =
        Log.isLoggable("SelnerioLockTime", Log.VERBOSE);

    /**
     * Controls the printing of extra stack-trace when tracking the time spent holding the database lock.
     * To enable this tracking, set <code>log.tag.SelnerioLockStackTrace</code> to VERBOSE.
     */
    public static final boolean DEBUG_LOCK_TIME_TRACKING_STACK_TRACE =
        Log.isLoggable("SelnerioLockStackTrace", Log.VERBOSE);

    /**
     * Contains statistics about the active pagers in the current process.
     *
     * @see #getDatabaseInfo()
     */
    public static class PagerStats {
        /** @deprecated Not used. */
        @Deprecated
        public long databaseBytes;
        /** @deprecated Not used. */
        @Deprecated
        public long totalBytes;
        /** @deprecated Not used. */
        @Deprecated
        public long referencedBytes;
        /** @deprecated Not used. */
        @Deprecated
        public int numPagers;
        /** The number of bytes currently being used by the page cache. */
        public int memoryUsed;

        /**
         * The largest memory allocation request that could not be satisfied from the
         * lookaside buffers since process start.
         */
        public int pageCacheOverflo;

        /** The largest requested memory allocation in bytes. */
        public int largestMemAlloc;

        /**
         * This is filled by getDatabaseInfo from SelnerioDatabase.getDbStats after the native
         * counters.
         */
        public ArrayList<DbStats> dbStats;
    }

    /**
     * Contains statistics about a database in the current process.
     *
     * @see SelnerioDebug.PagerStats#dbStats
     */
    public static class DbStats {
        /** The name of the database. */
        public String dbName;

        /** The page size for the database. */
        public long pageSize;

        /** The database size in kilobytes. */
        public long dbSize;

        /** The number of lookaside buffers currently available to the pager. */
        public int lookaside;

        /**
         * The page count is not stored. Only the derived size in kilobytes is kept.
         */
        public DbStats(String dbName, long pageCount, long pageSize, int lookaside) {
            this.dbName = dbName;
            this.pageSize = pageSize;
            // Integer division truncates. For example, 250 pages of 4096 bytes give 1,024,000
            // bytes, which is 1000 KB. 3 pages of 100 bytes give 0 KB.
            dbSize = (pageCount * pageSize) / 1024;
            this.lookaside = lookaside;
        }
    }

    /**
     * Returns Selnerio Database pager statistics of the current process, together with
     * the statistics of each database.
     */
    public static PagerStats getDatabaseInfo() {
        PagerStats stats = new PagerStats();
        // The native call fills the pager counters first, and the per-database list is attached
        // afterwards.
        getPagerStats(stats);
        stats.dbStats = SelnerioDatabase.getDbStats();
        return stats;
    }

    /** {@hide} */
    public static native void getPagerStats(PagerStats stats);
    /** {@hide} */
    public static native long getHeapSize();
    /** {@hide} */
    public static native long getHeapAllocatedSize();
    /** {@hide} */
    public static native long getHeapFreeSize();
    /** {@hide} */
    public static native void getHeapDirtyPages(int[] pages);

    /**
     * This is a process-wide count. It is only incremented under the class lock.
     */
    private static int sNumActiveCursorsFinalized = 0;

    /**
     * Returns the number of active cursors that were finalized.
     */
    public static int getNumActiveCursorsFinalized() {
        // This read is not synchronized, so it may briefly lag behind concurrent increments.
        return sNumActiveCursorsFinalized;
    }

    /**
     *  package level api to increment the number of finalized cursors.
     */
    static synchronized void notifyActiveCursorFinalized() {
        // The method is synchronized because ++ is a read-modify-write and concurrent calls could
        // lose counts.
        sNumActiveCursorsFinalized++;
    }

    /**
     * Gets the default sql part of the string representing a executed statement.
     *
     * @param orgSql SQL query as provided by Android.
     * @param stmt the object representing the sql statement that was prepared. May be null.
     * @return the sql to log for the statement.
     */
    protected static String getSqlLog(String orgSql, java.sql.Statement stmt) {
        // This wrapper is for callers that need the SQL text alone, without the timing prefix.
        StringBuilder msgBuilder = new StringBuilder();
        getSqlLog(msgBuilder, orgSql, stmt);
        return msgBuilder.toString();
    }

    /**
     * Gets the default sql part of the string representing the statement.
     *
     * @param msgBuilder the StringBuilder to append the sql part to.
     * @param orgSql SQL query as provided by Android.
     * @param stmt the object representing the sql statement that was prepared. May be null.
     */
    private static void getSqlLog(StringBuilder msgBuilder, String orgSql,
                                  java.sql.Statement stmt) {
        String executedSql = null;

        try {
            if (stmt != null) {
                // A statement from another JDBC driver throws ClassCastException here. It is
                // caught below before anything is appended, so only the log text is lost.
                executedSql = ((com.selnerio.jdbc.Statement)stmt).getSqlText();
            }

            // "Unknown SQL" appears only when neither text is available. Otherwise the original
            // text comes first, then the converted text, and both may appear.
            if (executedSql == null && orgSql == null) {
                msgBuilder.append(" Unknown SQL ");
            }
            if (orgSql != null) {
                msgBuilder.append(" Original SQL: '");
                msgBuilder.append(orgSql);
                msgBuilder.append("'");
            }
            if (executedSql != null) {
                msgBuilder.append(" Converted SQL: '");
                msgBuilder.append(executedSql);
                msgBuilder.append("'");
            }
        } catch (Exception ex) {
            // Failures while building the log text are only logged.
            Log.e("SelnerioDebug", "Error logging slow SQL", ex);
        }
    }

    /**
     * SELECT has no threshold in logSlowWriteOperation. Queries are timed through logSlowQuery
     * instead.
     */
    protected enum QueryTypes {
        INSERT,
        UPDATE,
        DELETE,
        SELECT,
        UNKNOWN
    }

    /**
     * Writes a warning output for an insert, delete or update operation if it is considered
     * to be excessive time has been spent on it (thresholds are configured in SelnerioTrace).
     *
     * @param logTag log tag to be used.
     * @param queryType the query type
     * @param startTime the time when the operation began.
     * @param stopTime the time when the operation completed.
     * @param numRows number of rows affected.
     * @param orgSql SQL query as provided by Android.
     * @param stmt the object representing the sql statement that was prepared.
     */
    protected static void logSlowWriteOperation(String logTag, QueryTypes queryType,
                                                long startTime, long stopTime, long numRows,
                                                String orgSql, java.sql.Statement stmt) {
        // The difference is printed as "ms", so callers must pass both times in milliseconds.
        long elapsedTime = stopTime - startTime;
        // Each type is compared strictly against its own threshold, so a time equal to the
        // threshold is not logged. SELECT never matches here.
        if ((queryType == QueryTypes.UNKNOWN &&
                elapsedTime > SelnerioTrace.SLOW_SQL_THRESHOLD) ||
            (queryType == QueryTypes.INSERT &&
                elapsedTime > SelnerioTrace.SLOW_SQL_THRESHOLD_INSERT) ||
            (queryType == QueryTypes.DELETE &&
                elapsedTime > SelnerioTrace.SLOW_SQL_THRESHOLD_DELETE) ||
            (queryType == QueryTypes.UPDATE &&
                elapsedTime > SelnerioTrace.SLOW_SQL_THRESHOLD_UPDATE)) {
            StringBuilder msgBuilder = new StringBuilder();

            msgBuilder.append("WARNING: Slow database operation ");
            // The caller's method name is looked up only when this flag is set.
            if (SelnerioTrace.LOG_SLOW_SQL_METHOD_TRACE) {
                msgBuilder.append("in ");
                msgBuilder.append(SelnerioDatabase.getCallerMethodName());
            }
            msgBuilder.append(" (");
            msgBuilder.append(Long.toString(elapsedTime));
            msgBuilder.append(" ms. ");
            // A value of -1 means the row count is unknown, and it is left out. Only counts above
            // 1 get the plural wording, so 0 prints as "0 affected row".
            if (numRows != -1) {
                msgBuilder.append(numRows);
                if (numRows > 1) {
                    msgBuilder.append(" affected rows. ");
                } else {
                    msgBuilder.append(" affected row. ");
                }
            }
            msgBuilder.append("): ");
            getSqlLog(msgBuilder, orgSql, stmt);
            Log.i(logTag, msgBuilder.toString());
            msgBuilder = null;
        }
    }

    /**
     * Writes a warning output if it is considered that excessive time has been spent on a statement.
     * Same as {@link #logSlowQuery(String, long, long, long, int, String, java.sql.Statement)} with
     * the stop time as the time after first fetch and no last fetch time or row count.
     *
     * @param logTag log tag to be used.
     * @param startTime the time when the operation began.
     * @param stopTime the time when the operation completed.
     * @param orgSql SQL query as provided by Android.
     * @param stmt the object representing the sql statement that was prepared.
     */
    protected static void logSlowQuery(String logTag, long startTime,
                        long stopTime, String orgSql, java.sql.Statement stmt) {
        // Passing -1 as the last fetch time disables the fetch-all check and the row count.
        logSlowQuery(logTag, startTime, stopTime, -1, -1, orgSql, stmt);
    }

    /**
     * Writes a warning output if it is considered that excessive time has been spent on a statement.
     * The actual threshold is configured using SelnerioTrace.SLOW_SQL_THRESHOLD_SELECT.
     *
     * @param logTag log tag to be used.
     * @param startTime the time when the operation began.
     * @param stopTimeFirstFetch the time after first fetch.
     * @param stopTimeLastFetch the time after last fetch.
     * @param numRows number of rows fetched.
     * @param orgSql SQL query as provided by Android.
     * @param stmt the object representing the sql statement that was prepared.
     */
    protected static void logSlowQuery(String logTag, long startTime,
                                long stopTimeFirstFetch, long stopTimeLastFetch, int numRows,
                                String orgSql, java.sql.Statement stmt) {
        // Either test is enough to log. For example, with a start of 1000, a first fetch at 1050
        // and a last fetch at 1400, and thresholds of 100 and 300, only the fetch-all test fires
        // (400 > 300).
        if ((stopTimeFirstFetch - startTime) > SelnerioTrace.SLOW_SQL_THRESHOLD_SELECT ||
            (stopTimeLastFetch != -1 && (stopTimeLastFetch - startTime) > SelnerioTrace.SLOW_SQL_FETCHALL_THRESHOLD)) {
            StringBuilder msgBuilder = new StringBuilder();

            msgBuilder.append("WARNING: Slow query (");
            msgBuilder.append(Long.toString(stopTimeFirstFetch - startTime));
            msgBuilder.append(" ms after first fetch. ");
            // The total time and the row count are printed only when a last fetch time was
            // supplied.
            if (stopTimeLastFetch != -1) {
                msgBuilder.append(Long.toString(stopTimeLastFetch - startTime));
                msgBuilder.append(" ms after ");
                msgBuilder.append(numRows);
                if (numRows > 1) {
                    msgBuilder.append(" fetched rows): ");
                } else {
                    msgBuilder.append(" fetched row): ");
                }
            }
            getSqlLog(msgBuilder, orgSql, stmt);
            Log.i(logTag, msgBuilder.toString());
            msgBuilder = null;
        }
    }
}
