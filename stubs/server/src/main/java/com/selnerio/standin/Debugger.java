/*
 * Part of the stand-in for the Selnerio SQL server (stubs/server): the PSM debugger's requests,
 * fc 97 (Connection.DSDBG3, sent by com.selnerio.PSMdebug.JFunc, Descriptor and the worker
 * threads). HSQLDB has no PSM debugging engine, so this keeps what the requests set - the debug
 * control blocks (DBS) with the sessions that allocated and attached them, the breakpoints and the
 * step position - and answers from it; routines, their parameters and source come from HSQLDB's
 * catalog. The call itself runs in HSQLDB on the debugger's E connection: after its lock request
 * (JDBG_SEM_LOCK_E) the call waits (await) until go or step has run past the routine's last line,
 * or ends as cancelled when a cancel came during a break and the run goes on.
 *
 * A routine's source lines are those of the view EXT_SOURCE_DEFINITION below; line k has pc k.
 * The call's routine is the one whose map the debugger fetches first after the call is prepared
 * (JDBG_CS_NEXT). A line that calls another known routine (its name followed by "(") leads a step
 * into that routine's lines, then back to the caller's next line.
 *
 * setup creates, in the schema STANDIN_INFORMATION_SCHEMA, the catalog views JFunc reads under
 * "INFORMATION_SCHEMA" and HSQLDB lacks or has in another form; Catalog.catalog() points JFunc's SQL
 * at them.
 *
 * Map layout: D[k] = P[k + 4] (JFunc: dbgBuf.intMap(5)). Request: D[1] = D[2] = last slot
 * filled, D[3] = room in words, D[4] = function, D[5..] = arguments. Reply: D[1] = last slot
 * used, D[2] as each function's reader takes it, D[3] = the room.
 */
package com.selnerio.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Debugger {

    static final String SCHEMA = "STANDIN_INFORMATION_SCHEMA";

    // Functions (JFunc's JDBG_ constants)
    static final int ALLOCATE_DBS = 1, ATTACH_DBS = 2, GET_BREAK_LIST = 11, SET_BREAK = 12, COD = 103,
            CDB = 101, INI = 106, VDA = 108, VDC = 109, MAP = 111, SYM = 113, CS_NEXT = 1121,
            SEM_LOCK_E = 1141, SEM_UNLOCK_IC = 1142, BRK_SET = 1151, BRK_CLEAR = 1152, SHP_GET = 1161;
    static final int CDB_GO = 1011, CDB_STEP_INTO = 1012, CDB_MAE_STEP_INTO = 1013, COD_CURRENT_ROW = 1033,
            COD_BREAKPOINT_AND_CURRENT = 1034, COD_REMOVE_BREAKPOINT = 1035;

    /**
     * The debugger interface version in the JDBG_INI reply (JFunc.initialConnect wants 821 or
     * more): the product version of the handshake, 11.2.0 as 1120.
     */
    static final int INTERFACE_VERSION = ((Session.BUILD >> 11) & 0x1fff) * 100 + ((Session.BUILD >> 8) & 7) * 10;

    private static final Pattern DECLARED = Pattern.compile("^\\s*DECLARE\\s+(\\w+)\\s+(?!CURSOR\\b|HANDLER\\b)");

    private static final AtomicInteger dbsNumbers = new AtomicInteger();
    private static final Map<Integer, Dbs> blocks = new HashMap<>();
    /** Session → the control block it allocated or attached. */
    private static final Map<Object, Dbs> bySession = new WeakHashMap<>();

    /** A routine as the debugger names it: its id is its stm, shp and sysid. */
    private static final class Routine {
        final int id;
        final String schema, name, type, specific;

        Routine(int id, String schema, String name, String type, String specific) {
            this.id = id;
            this.schema = schema;
            this.name = name;
            this.type = type;
            this.specific = specific;
        }
    }

    /** A routine the run stands in: the call's routine, or one that a line of the routine below called. */
    private static final class Frame {
        final Routine routine;
        final List<String> lines;
        int position = 1;       // the line the run stands on

        Frame(Routine routine, List<String> lines) {
            this.routine = routine;
            this.lines = lines;
        }
    }

    /** A debug control block: shared by the E session that allocated it and the IC session that attached. */
    private static final class Dbs {
        final int index;
        final List<Routine> routines = new ArrayList<>();
        final Map<Integer, TreeSet<Integer>> breakpoints = new HashMap<>();
        Routine current;        // the call's routine
        final ArrayDeque<Frame> frames = new ArrayDeque<>(); // the innermost first; none before the first line
        boolean finished;       // go or step ran past the last line: the call may run
        boolean locked;         // the E session's lock request came: its call waits for the run
        boolean cancelled;      // a cancel came while the call waited

        Dbs(int index) {
            this.index = index;
        }

        Routine routine(int id) throws SQLException {
            if (id < 1 || id > routines.size()) {
                throw new SQLException("No routine " + id + " in debug control block " + index, "42000", -1);
            }
            return routines.get(id - 1);
        }

        synchronized void reset() {
            frames.clear();
            finished = false;
            locked = false;
            cancelled = false;
        }
    }

    private Debugger() {
    }

    /** Creates the catalog views the debugger reads, on a database of the server (Server.start). */
    static void setup(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA " + SCHEMA + " AUTHORIZATION DBA");
            // Every session of the stand-in is HSQLDB's SA; a schema owned by a role it holds counts as its own.
            s.execute("CREATE VIEW " + SCHEMA + ".SCHEMATA AS SELECT CATALOG_NAME, SCHEMA_NAME,"
                    + " CASE WHEN SCHEMA_OWNER = CURRENT_USER OR SCHEMA_OWNER IN"
                    + " (SELECT ROLE_NAME FROM INFORMATION_SCHEMA.ENABLED_ROLES) THEN CURRENT_USER"
                    + " ELSE SCHEMA_OWNER END AS SCHEMA_OWNER, DEFAULT_CHARACTER_SET_CATALOG,"
                    + " DEFAULT_CHARACTER_SET_SCHEMA, DEFAULT_CHARACTER_SET_NAME, SQL_PATH"
                    + " FROM INFORMATION_SCHEMA.SCHEMATA");
            // IS_RESULT: a procedure that returns result sets
            s.execute("CREATE VIEW " + SCHEMA + ".ROUTINES AS SELECT R.*, CASE WHEN R.ROUTINE_DEFINITION"
                    + " LIKE '% DYNAMIC RESULT SETS %' THEN 'YES' ELSE 'NO' END AS IS_RESULT"
                    + " FROM INFORMATION_SCHEMA.ROUTINES R");
            // HSQLDB keeps a routine's text on one line: a line ends after each statement and each
            // BEGIN, THEN, ELSE and DO.
            s.execute("CREATE VIEW " + SCHEMA + ".EXT_SOURCE_DEFINITION AS SELECT ROUTINE_SCHEMA AS OBJECT_SCHEMA,"
                    + " ROUTINE_NAME AS OBJECT_NAME, ROUTINE_TYPE AS OBJECT_TYPE, SPECIFIC_NAME, 1 AS LINE_NUMBER,"
                    + " REGEXP_REPLACE(ROUTINE_DEFINITION, '(;|\\bBEGIN( ATOMIC)? |\\bTHEN |\\bELSE |\\bDO )',"
                    + " '$1' || CHAR(10)) AS SOURCE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES");
        }
    }

    /** fc 97: one debugger request of a session on its HSQLDB connection db. */
    static Packet answer(Object session, Connection db, Packet req) throws SQLException {
        int function = req.get(8);
        switch (function) {
        case INI:
            return reply(req, 5, new int[] {INI, INTERFACE_VERSION}, 0, null);
        case ALLOCATE_DBS: {
            Dbs dbs = new Dbs(dbsNumbers.incrementAndGet());
            synchronized (Debugger.class) {
                blocks.put(dbs.index, dbs);
                bySession.put(session, dbs);
            }
            return reply(req, 4, new int[] {dbs.index}, 0, null);
        }
        case ATTACH_DBS:
            synchronized (Debugger.class) {
                Dbs dbs = blocks.get(req.get(9));
                if (dbs == null) {
                    throw new SQLException("No debug control block " + req.get(9), "42000", -1);
                }
                bySession.put(session, dbs);
            }
            return reply(req, 5, new int[] {ATTACH_DBS, req.get(9)}, 0, null);
        default:
            break;
        }
        Dbs dbs;
        synchronized (Debugger.class) {
            dbs = bySession.get(session);
        }
        if (dbs == null) {
            throw new SQLException("No debug control block allocated or attached", "42000", -1);
        }
        synchronized (dbs) {
            switch (function) {
            case GET_BREAK_LIST:
                return breakList(req, dbs, db);
            case SET_BREAK:
                // the Breakpoints menu (sysid): a breakpoint on the routine's first line
                dbs.routine(req.get(9));
                dbs.breakpoints.computeIfAbsent(req.get(9), k -> new TreeSet<>()).add(1);
                return reply(req, 5, new int[] {SET_BREAK}, 0, null);
            case BRK_SET:
                return toggleBreakpoint(req, dbs, db);
            case BRK_CLEAR:
                dbs.breakpoints.clear();
                return reply(req, 4, new int[] {BRK_CLEAR}, 0, null);
            case SHP_GET:
                return reply(req, 6, new int[] {SHP_GET, dbs.routine(req.get(9)).id}, 0, null);
            case SYM:
                return variables(req, dbs.routine(req.get(9)), db);
            case MAP:
                return map(req, dbs, db);
            case CS_NEXT:
                dbs.current = null; // a new call: its routine's map comes next
                // fall through
            case SEM_UNLOCK_IC:
                dbs.reset();
                return reply(req, 4, new int[] {function}, 0, null);
            case SEM_LOCK_E:
                dbs.locked = true;
                return reply(req, 4, new int[] {function}, 0, null);
            case CDB:
                return step(req, dbs, db);
            case VDA:
                // No variable has a value here: HSQLDB runs the call as a whole.
                return reply(req, 5, new int[] {VDA, 0}, 0, null);
            case VDC:
                // a variable chosen for display: it has no value here either (VDA)
                return reply(req, 4, new int[] {VDC}, 0, null);
            default:
                throw new SQLException("Debugger request " + function + " is not supported by the stand-in server",
                        "0A000", -1);
            }
        }
    }

    /**
     * A call of the session is about to run in HSQLDB: after the debugger's lock request it waits
     * until the run has passed the routine's last line, or the session has gone. A cancel during
     * the wait (Connection.cancel, while the call is the connection's request) ends it with an
     * error once the run goes on.
     */
    static void await(Object session, BooleanSupplier gone) throws SQLException {
        Dbs dbs;
        synchronized (Debugger.class) {
            dbs = bySession.get(session);
        }
        if (dbs == null) {
            return;
        }
        synchronized (dbs) {
            while (dbs.locked && !dbs.finished && !gone.getAsBoolean()) {
                try {
                    dbs.wait(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (dbs.locked && dbs.cancelled) {
                throw new SQLException("The call was cancelled", "HY008", -1);
            }
        }
    }

    /** A cancel (fc -184) came on the session: a call waiting for the run is cancelled. */
    static void cancel(Object session) {
        Dbs dbs;
        synchronized (Debugger.class) {
            dbs = bySession.get(session);
        }
        if (dbs != null) {
            synchronized (dbs) {
                dbs.cancelled = dbs.locked && !dbs.finished;
            }
        }
    }

    /**
     * JDBG_GET_BREAK_LIST: the routines of the user's schemas (the routine list's query), each as
     * (sysid, stm) from D[5], ending with -1 in D[D2]; their names "schema.name type" from slot
     * D[2] + 1, each ended by the byte 0xFF.
     */
    private static Packet breakList(Packet req, Dbs dbs, Connection db) throws SQLException {
        List<Integer> words = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        words.add(GET_BREAK_LIST);
        try (Statement s = db.createStatement();
             ResultSet rs = s.executeQuery("SELECT ROUTINE_SCHEMA, ROUTINE_NAME, ROUTINE_TYPE, SPECIFIC_NAME FROM "
                     + SCHEMA + ".ROUTINES WHERE ROUTINE_SCHEMA IN (SELECT SCHEMA_NAME FROM " + SCHEMA
                     + ".SCHEMATA WHERE SCHEMA_OWNER = CURRENT_USER) ORDER BY 1, 2, 4")) {
            while (rs.next()) {
                Routine r = known(dbs, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
                words.add(r.id);
                words.add(r.id);
                names.append(r.schema).append('.').append(r.name).append(' ').append(r.type).append('\u00ff');
            }
        }
        words.add(-1);
        int last = 3 + words.size();
        return reply(req, last, ints(words), last + 1, Packet.toLatin1(names.toString()));
    }

    private static Routine known(Dbs dbs, String schema, String name, String type, String specific) {
        for (Routine r : dbs.routines) {
            if (r.schema.equals(schema) && r.specific.equals(specific)) {
                return r;
            }
        }
        Routine r = new Routine(dbs.routines.size() + 1, schema, name, type, specific);
        dbs.routines.add(r);
        return r;
    }

    /** The routine's source lines, as the debugger shows them. */
    private static List<String> lines(Routine r, Connection db) throws SQLException {
        List<String> lines = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT SOURCE_DEFINITION FROM " + SCHEMA
                + ".EXT_SOURCE_DEFINITION WHERE OBJECT_SCHEMA = ? AND SPECIFIC_NAME = ? ORDER BY LINE_NUMBER")) {
            ps.setString(1, r.schema);
            ps.setString(2, r.specific);
            StringBuilder text = new StringBuilder();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    text.append(rs.getString(1));
                }
            }
            if (text.length() == 0) {
                throw new SQLException("Routine " + r.schema + "." + r.name + " has been dropped", "42501", -1);
            }
            for (String line : text.toString().split("\n")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * JDBG_BRK_SET (stm, pc): sets a breakpoint on the line, or clears the one there. Set: D[4] =
     * BRK_SET, D[5] = pc. Cleared: D[4] = COD, D[5..7] = stm, pc, COD_REMOVE_BREAKPOINT.
     */
    private static Packet toggleBreakpoint(Packet req, Dbs dbs, Connection db) throws SQLException {
        Routine r = dbs.routine(req.get(9));
        int pc = req.get(10);
        if (pc < 1 || pc > lines(r, db).size()) {
            throw new SQLException("No line " + pc + " in " + r.schema + "." + r.name, "42000", -1);
        }
        TreeSet<Integer> set = dbs.breakpoints.computeIfAbsent(r.id, k -> new TreeSet<>());
        if (set.add(pc)) {
            return reply(req, 6, new int[] {BRK_SET, pc}, 0, null);
        }
        set.remove(pc);
        return reply(req, 7, new int[] {COD, r.id, pc, COD_REMOVE_BREAKPOINT}, 0, null);
    }

    /**
     * JDBG_MAP (stm): D[5] = the routine's shp, then (pc, line, stm) for each line from D[6], ending
     * with 0. The first map after JDBG_CS_NEXT names the call's routine.
     */
    private static Packet map(Packet req, Dbs dbs, Connection db) throws SQLException {
        Routine r = dbs.routine(req.get(9));
        int n = lines(r, db).size();
        if (dbs.current == null) {
            dbs.current = r;
        }
        int[] words = new int[3 + 3 * n];
        words[0] = MAP;
        words[1] = r.id;
        for (int k = 1; k <= n; k++) {
            words[3 * k - 1] = k;
            words[3 * k] = k;
            words[3 * k + 1] = r.id;
        }
        words[words.length - 1] = 0;
        return reply(req, 3 + words.length, words, 0, null);
    }

    /**
     * JDBG_SYM (stm): D[4] = stm, then for each variable (parameters, then DECLAREd variables) 8
     * words: stm, block level (0 parameters, 1 declared), number, type (0: the debugger does not
     * read it), length, offset, storage length, name length; -1 ends them. The names follow each other from slot D[2].
     */
    private static Packet variables(Packet req, Routine r, Connection db) throws SQLException {
        List<Integer> words = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        words.add(r.id);
        int number = 0;
        try (PreparedStatement ps = db.prepareStatement("SELECT PARAMETER_NAME,"
                + " COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, 0) FROM INFORMATION_SCHEMA.PARAMETERS"
                + " WHERE SPECIFIC_SCHEMA = ? AND SPECIFIC_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, r.schema);
            ps.setString(2, r.specific);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    number++;
                    addVariable(words, names, r.id, 0, number, rs.getInt(2), rs.getString(1));
                }
            }
        }
        for (String line : lines(r, db)) {
            Matcher m = DECLARED.matcher(line);
            if (m.find()) {
                number++;
                addVariable(words, names, r.id, 1, number, 0, m.group(1));
            }
        }
        words.add(-1);
        int textSlot = 4 + words.size();
        return reply(req, textSlot, ints(words), textSlot, Packet.toLatin1(names.toString()));
    }

    private static void addVariable(List<Integer> words, StringBuilder names, int stm, int level, int number,
                                    int length, String name) {
        words.add(stm);
        words.add(level);
        words.add(number);
        words.add(0);
        words.add(length);
        words.add(number);  // offset: the variable's number
        words.add(length);
        words.add(name.length());
        names.append(name);
    }

    /**
     * JDBG_CDB (how): go runs to the next breakpoint, step into to the next line, into a routine
     * the line calls; step over to the next line of the same routine or of its caller, unless a
     * breakpoint comes first. Stopped: D[4] = COD, D[5..7] = stm, line, current row (on a
     * breakpoint: both). Past the call's last line, or after a cancel, the run is finished, which
     * lets the E session's call run.
     */
    private static Packet step(Packet req, Dbs dbs, Connection db) throws SQLException {
        int how = req.get(9);
        int depth = Math.max(dbs.frames.size(), 1);
        while (!dbs.finished && !dbs.cancelled && advance(dbs, db)) {
            Frame f = dbs.frames.peek();
            boolean onBreakpoint = dbs.breakpoints.getOrDefault(f.routine.id, new TreeSet<>()).contains(f.position);
            if (onBreakpoint || how == CDB_STEP_INTO || how == CDB_MAE_STEP_INTO
                    || how != CDB_GO && dbs.frames.size() <= depth) {
                return reply(req, 7, new int[] {COD, f.routine.id, f.position,
                    onBreakpoint ? COD_BREAKPOINT_AND_CURRENT : COD_CURRENT_ROW}, 0, null);
            }
        }
        dbs.finished = true;
        dbs.notifyAll();
        return reply(req, 4, new int[] {CDB}, 0, null);
    }

    /**
     * One move of the run: to the call's first line, into a routine that the line calls, to the
     * next line, or past a routine's last line back to its caller's next line. False past the
     * call's last line.
     */
    private static boolean advance(Dbs dbs, Connection db) throws SQLException {
        Frame f = dbs.frames.peek();
        Routine called = f == null ? dbs.current : called(dbs, f.lines.get(f.position - 1));
        if (called != null) {
            dbs.frames.push(new Frame(called, lines(called, db)));
            return true;
        }
        while (f != null && f.position == f.lines.size()) {
            dbs.frames.pop();
            f = dbs.frames.peek();
        }
        if (f == null) {
            return false;
        }
        f.position++;
        return true;
    }

    /** The known routine, not running yet, that the line calls: its name, perhaps qualified, followed by "(". */
    private static Routine called(Dbs dbs, String line) {
        for (Routine r : dbs.routines) {
            if (dbs.frames.stream().noneMatch(f -> f.routine == r) && Pattern.compile("(?:^|[^\\w\".])(?:\"?"
                    + Pattern.quote(r.schema) + "\"?\\s*\\.\\s*)?\"?" + Pattern.quote(r.name) + "\"?\\s*\\(")
                    .matcher(line).find()) {
                return r;
            }
        }
        return null;
    }

    private static int[] ints(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    /**
     * The reply map: D[2] = d2, D[3] = the request's room, words from D[4], text from slot textSlot;
     * D[1] = the last slot used.
     */
    private static Packet reply(Packet req, int d2, int[] words, int textSlot, byte[] text) throws SQLException {
        int last = 3 + words.length;
        if (text != null) {
            last = Math.max(last, textSlot - 1 + (text.length + 3) / 4);
        }
        int room = req.get(7);
        if (last > Math.max(room, 5)) {
            throw new SQLException("Debugger reply of " + last + " words does not fit in " + room, "HY000", -1);
        }
        Packet reply = Packet.replyTo(req, 16 + 4 * last);
        java.util.Arrays.fill(reply.data, 16, reply.data.length, (byte) 0);
        reply.set(3, 0);
        reply.set(5, last);
        reply.set(6, d2);
        reply.set(7, room);
        for (int i = 0; i < words.length; i++) {
            reply.set(8 + i, words[i]);
        }
        if (text != null) {
            System.arraycopy(text, 0, reply.data, 16 + 4 * (textSlot - 1), text.length);
        }
        return reply;
    }
}
