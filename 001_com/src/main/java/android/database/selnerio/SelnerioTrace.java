package android.database.selnerio;

/**
 * Switches for the trace output of the Selnerio layer, all off, and the thresholds in
 * milliseconds above which SelnerioDebug logs a statement as slow.
 */
public final class SelnerioTrace {

    private SelnerioTrace() {
    }

    public static final boolean TRACE_ALL_SQL = false;
    public static final boolean TRACE_ALL_RESULTS = false;
    public static final boolean TRACE_ALL_BINDINGS = false;
    public static final boolean TRACE_CALLS = false;
    public static final boolean TRACE_CONNECTIONS = false;
    public static final boolean TRACE_FINALIZATIONS = false;
    public static final boolean TRACE_TIMINGS = false;
    public static final boolean TRACE_SQLREPLACE = false;

    public static final boolean LOG_SLOW_SQL = false;
    public static final boolean LOG_SLOW_SQL_METHOD_TRACE = false;

    public static final long SLOW_SQL_THRESHOLD = 500;
    public static final long SLOW_SQL_THRESHOLD_INSERT = 500;
    public static final long SLOW_SQL_THRESHOLD_UPDATE = 500;
    public static final long SLOW_SQL_THRESHOLD_DELETE = 500;
    public static final long SLOW_SQL_THRESHOLD_SELECT = 500;
    public static final long SLOW_SQL_FETCHALL_THRESHOLD = 2000;
}
