/*
 * Part of the stand-in for the Selnerio SQL server (stubs/server): the XA requests of the
 * driver's MimXAResource (003_selnerio). It keeps the state of each transaction branch
 * (started, suspended, ended, prepared, committed, rolled back) and answers from it; the work
 * of a branch runs on an HSQLDB connection of its own, which the session uses between start and
 * end, and which is committed or rolled back when the branch completes. Prepared branches of a
 * database are kept across sessions, so recover lists them to any session of that database.
 * Answers are the XA codes of javax.transaction.xa (XAResource, XAException).
 */
package com.selnerio.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Xa {

    static final int XA_OK = 0, XA_RBROLLBACK = 100, XA_RBTIMEOUT = 106, XAER_RMERR = -3, XAER_NOTA = -4,
            XAER_INVAL = -5, XAER_PROTO = -6, XAER_DUPID = -8;
    static final int TMNOFLAGS = 0, TMJOIN = 0x00200000, TMRESUME = 0x08000000,
            TMSUCCESS = 0x04000000, TMFAIL = 0x20000000, TMSUSPEND = 0x02000000,
            TMONEPHASE = 0x40000000;

    enum State { STARTED, SUSPENDED, ENDED, PREPARED, COMMITTED, ROLLED_BACK }

    /** A transaction branch: its XID, state and HSQLDB connection. */
    static final class Branch {
        final int formatId;
        final byte[] gtrid;
        final byte[] bqual;
        final int seq;          // order of creation: the recover scan position
        final Connection work;
        State state = State.STARTED;
        boolean failed;         // ended with TMFAIL: it can only roll back
        long deadline;          // System.nanoTime() when its transaction timeout ends; 0 for none

        Branch(int formatId, byte[] gtrid, byte[] bqual, int seq, Connection work) {
            this.formatId = formatId;
            this.gtrid = gtrid;
            this.bqual = bqual;
            this.seq = seq;
            this.work = work;
        }
    }

    /** Branches of each database, by HSQLDB URL, then by XID. */
    private static final Map<String, Map<String, Branch>> branches = new ConcurrentHashMap<>();
    private static final AtomicInteger sequence = new AtomicInteger();

    /** The branch this session works in, and the session's own connection meanwhile. */
    private Branch current;
    private Connection home;

    /**
     * fc 0x72 (MimBuf.sendDigest, MimXAResource start/end/prepare/commit/rollback/forget) and
     * fc 0x71 (MimBuf.readLobInfo, MimXAResource.recover).
     */
    Packet answer(Session session, Packet req) throws SQLException {
        String url = session.db.getMetaData().getURL();
        Map<String, Branch> all = branches.computeIfAbsent(url, k -> new ConcurrentHashMap<>());
        synchronized (all) {
            return req.get(2) == 0x71 ? recover(req, all) : transaction(session, req, all, url);
        }
    }

    /**
     * fc 0x72: P[3] = operation (1 start, 2 resume, 3 join, 4 end, 5 prepare, 6 commit,
     * 7 rollback, 10 forget); the map at slot 7 (B[j] = P[j + 6]) holds B[5] = flags, B[6] =
     * format id, B[7] and B[8] = lengths of the global id and the branch qualifier, whose
     * bytes follow from byte 56. Reply: the XA code in P[5].
     */
    private Packet transaction(Session session, Packet req, Map<String, Branch> all, String url) {
        int op = req.get(3);
        int flags = req.get(11);
        int g = req.get(13);
        byte[] gtrid = Arrays.copyOfRange(req.data, 56, 56 + g);
        byte[] bqual = Arrays.copyOfRange(req.data, 56 + g, 56 + g + req.get(14));
        String key = req.get(12) + ":" + hex(gtrid) + ":" + hex(bqual);
        Branch b = all.get(key);
        int rc;
        try {
            switch (op) {
            case 1:
                if (current != null) {
                    rc = XAER_PROTO;
                } else if (b != null && b.state != State.COMMITTED && b.state != State.ROLLED_BACK) {
                    rc = XAER_DUPID;
                } else {
                    Connection work = DriverManager.getConnection(url, "SA", "");
                    work.setAutoCommit(false);
                    b = new Branch(req.get(12), gtrid, bqual, sequence.incrementAndGet(), work);
                    b.deadline = session.transactionTimeout > 0
                            ? System.nanoTime() + session.transactionTimeout * 1_000_000_000L : 0;
                    all.put(key, b);
                    rc = attach(session, b);
                }
                break;
            case 2:
            case 3:
                if (b == null) {
                    rc = XAER_NOTA;
                } else if (current != null || (op == 2 ? b.state != State.SUSPENDED
                        : b.state != State.ENDED && b.state != State.SUSPENDED)) {
                    rc = XAER_PROTO;
                } else {
                    rc = attach(session, b);
                }
                break;
            case 4:
                if (b == null) {
                    rc = XAER_NOTA;
                } else if (b != current) {
                    rc = XAER_PROTO;
                } else {
                    session.db = home;
                    current = null;
                    home = null;
                    b.state = flags == TMSUSPEND ? State.SUSPENDED : State.ENDED;
                    b.failed |= flags == TMFAIL;
                    rc = XA_OK;
                }
                break;
            case 5:
                if (b == null) {
                    rc = XAER_NOTA;
                } else if (b.state != State.ENDED) {
                    rc = XAER_PROTO;
                } else if (rolledBackLate(b)) {
                    rc = XA_RBTIMEOUT;
                } else if (b.failed) {
                    complete(b, false);
                    rc = XA_RBROLLBACK;
                } else {
                    b.state = State.PREPARED;
                    rc = XA_OK;
                }
                break;
            case 6:
                boolean onePhase = (flags & TMONEPHASE) != 0;
                if (b == null) {
                    rc = XAER_NOTA;
                } else if (b.state != (onePhase ? State.ENDED : State.PREPARED)) {
                    rc = XAER_PROTO;
                } else if (onePhase && rolledBackLate(b)) {
                    rc = XA_RBTIMEOUT;
                } else if (b.failed) {
                    complete(b, false);
                    rc = XA_RBROLLBACK;
                } else {
                    complete(b, true);
                    rc = XA_OK;
                }
                break;
            case 7:
                if (b == null) {
                    rc = XAER_NOTA;
                } else if (b.state == State.STARTED || b.state == State.COMMITTED
                        || b.state == State.ROLLED_BACK) {
                    rc = XAER_PROTO;
                } else {
                    complete(b, false);
                    rc = XA_OK;
                }
                break;
            case 10:
                // Branches here never complete on their own (heuristically), so none is forgotten
                rc = b == null ? XAER_NOTA : XAER_PROTO;
                break;
            default:
                rc = XAER_INVAL;
                break;
            }
        } catch (SQLException e) {
            rc = XAER_RMERR;
        }
        Packet reply = Packet.replyTo(req, 24);
        reply.set(5, rc);
        return reply;
    }

    /**
     * A new login on the session (fc 0x5f; the driver's reincarnate, on a second getConnection
     * of an XAConnection): within a branch the session goes on working in it, and the new
     * login's connection becomes the one it returns to at end. Returns the connection to use.
     */
    Connection login(Connection db, Connection fresh) throws SQLException {
        if (current == null) {
            return fresh;
        }
        home.close();
        home = fresh;
        return db;
    }

    /** The session's own connection: within a branch the one it returns to at end, else db. */
    Connection own(Connection db) {
        return current == null ? db : home;
    }

    /** The session works in branch b from now until end. */
    private int attach(Session session, Branch b) {
        home = session.db;
        current = b;
        session.db = b.work;
        b.state = State.STARTED;
        return XA_OK;
    }

    /** Rolls back an ended branch whose transaction timeout has passed; true if it did. */
    private static boolean rolledBackLate(Branch b) throws SQLException {
        if (b.deadline == 0 || System.nanoTime() < b.deadline) {
            return false;
        }
        complete(b, false);
        return true;
    }

    private static void complete(Branch b, boolean commit) throws SQLException {
        try {
            if (commit) {
                b.work.commit();
            } else {
                b.work.rollback();
            }
        } finally {
            b.state = commit ? State.COMMITTED : State.ROLLED_BACK;
            b.work.close();
        }
    }

    /**
     * fc 0x71: P[3] = scan position (0: from the first prepared branch), P[6] = last position;
     * the map at slot 7 (B[j] = P[j + 6]) has its room in words in B[3]. Reply: P[3] = the
     * position to go on from (0: the scan is done), P[5] = status, P[6] = last position sent;
     * B[1] = words used, B[2] = the last word of the XID table, which holds from B[7] four words
     * for each XID: format id, lengths of the global id and the branch qualifier, byte offset
     * of its bytes in the data that follows B[B[2]].
     */
    private static Packet recover(Packet req, Map<String, Branch> all) {
        int from = req.get(3);
        int room = req.get(9);
        List<Branch> prepared = new ArrayList<>();
        for (Branch b : all.values()) {
            if (b.state == State.PREPARED && b.seq >= from) {
                prepared.add(b);
            }
        }
        prepared.sort((x, y) -> Integer.compare(x.seq, y.seq));
        int n = 0;
        int bytes = 0;
        while (n < prepared.size()) {
            Branch b = prepared.get(n);
            int more = bytes + b.gtrid.length + b.bqual.length;
            if (6 + 4 * (n + 1) + (more + 3) / 4 > room) {
                break;
            }
            bytes = more;
            n++;
        }
        int table = 6 + 4 * n;
        int words = table + (bytes + 3) / 4;
        Packet reply = Packet.replyTo(req, 24 + 4 * words);
        Arrays.fill(reply.data, 24, reply.data.length, (byte) 0);
        int r = 6;
        reply.set(r + 1, words);
        reply.set(r + 2, table);
        reply.set(r + 3, words);
        reply.set(r + 4, n);
        int at = 0;
        for (int i = 0; i < n; i++) {
            Branch b = prepared.get(i);
            reply.set(r + 7 + 4 * i, b.formatId);
            reply.set(r + 8 + 4 * i, b.gtrid.length);
            reply.set(r + 9 + 4 * i, b.bqual.length);
            reply.set(r + 10 + 4 * i, at);
            System.arraycopy(b.gtrid, 0, reply.data, 24 + 4 * table + at, b.gtrid.length);
            at += b.gtrid.length;
            System.arraycopy(b.bqual, 0, reply.data, 24 + 4 * table + at, b.bqual.length);
            at += b.bqual.length;
        }
        reply.set(3, n < prepared.size() ? prepared.get(n).seq : 0);
        reply.set(5, XA_OK);
        reply.set(6, n > 0 ? prepared.get(n - 1).seq : req.get(6));
        return reply;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(2 * b.length);
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
