/*
 * Accumulates traffic counters for a connection and formats them as text. recordTraffic adds one
 * request's sent and received byte counts, and difference subtracts two objects field by field
 * into an interval result. snapshot copies the current counters and, for server version 65 and up,
 * fetches the server's table-operation and sequential-write counts. Those two server counters hold
 * -1 when not available, and both toString and difference leave them out in that case.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Contains connection statistics. */
public final class Statistics implements Cloneable {

    private boolean interval = false;

    private long startTime;

    private long bytesSent = 0;
    private long bytesReceived = 0;
    private long requests = 0;
    private int peakSent = 0;
    private int peakReceived = 0;
    private int reincarnations = 0;
    /**
     * -1 means the server has not reported this count; snapshot fills it in.
     */
    private int tableOperationCount = -1;
    private int sequentialWriteCount = -1;

    private SimpleDateFormat dateFormat = null;

    Statistics() {
	startTime = System.currentTimeMillis();
    }

    /** Converts this object to a human-readable string.
     *
     * @return a description of the statistics */
    public final String toString() {
	if (dateFormat == null)
	    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// In an interval, startTime holds the elapsed milliseconds, so 90500 prints as 90 seconds.
	String s = (interval ?
		    ("Interval:          " + (startTime / 1000) + " seconds") :
		    ("Start date:        " +
		     dateFormat.format(new Date(startTime))));

	return s +
	    "\nReincarnations: " + reincarnations +
	    "\nTotal requests: " + requests +
	    "\nBytes sent:     " + bytesSent + ",     " +
	        (requests == 0 ? 0 : bytesSent / requests) + " per request, " + peakSent + " peak" +
	    "\nBytes received: " + bytesReceived + ",     " +
	        (requests == 0 ? 0 : bytesReceived / requests) + " per request, " +
		peakReceived + " peak" +
	    (tableOperationCount >= 0 ?
	     ("\nServer table operations: " + tableOperationCount) :
	     "") +
	    (sequentialWriteCount >= 0 ?
	     ("\nServer sequential writes: " + sequentialWriteCount) :
	     "");
    }

    static Statistics difference(Statistics s1, Statistics s2) {
	Statistics res = new Statistics();
	res.startTime = s1.startTime - s2.startTime;
	res.reincarnations = s1.reincarnations - s2.reincarnations;
	res.bytesSent = s1.bytesSent - s2.bytesSent;
	res.bytesReceived = s1.bytesReceived - s2.bytesReceived;
	res.requests = s1.requests - s2.requests;
	res.peakSent = s1.peakSent - s2.peakSent;
	res.peakReceived = s1.peakReceived - s2.peakReceived;
	// The result keeps -1 unless both inputs carry a server count.
	if (s1.tableOperationCount >= 0 && s2.tableOperationCount >= 0)
	    res.tableOperationCount =
		s1.tableOperationCount - s2.tableOperationCount;
	if (s1.sequentialWriteCount >= 0 && s2.sequentialWriteCount >= 0)
	    res.sequentialWriteCount =
		s1.sequentialWriteCount - s2.sequentialWriteCount;
	// This flag makes toString print startTime as a duration rather than a date.
	res.interval = true;
	return res;
    }

    final void recordTraffic(int sent, int received) {
	bytesSent += sent;
	bytesReceived += received;
	// Each call counts as one request; the peaks hold the largest single-request values seen.
	requests++;
	peakSent = Math.max(peakSent, sent);
	peakReceived = Math.max(peakReceived, received);
    }

    final void incrementReincarnations() {
	reincarnations++;
    }

    /** Returns the number of table operations reported by the server.
     *
     * @return the number of operations, or -1 if not available */
    public final int getTableOperations() {
	return tableOperationCount;
    }

    /** Returns the number of sequential writes reported by the server.
     *
     * @return the number of sequential writes, or -1 if not available */
    public final int getSequentialWrites() {
	return sequentialWriteCount;
    }

    final Statistics snapshot(Connection conn) throws SQLException {
	try {
	    // The copy is shallow; server counts are set on the copy, leaving this object unchanged.
	    Statistics s = (Statistics) clone();
	    if (conn.getServerVersion() >= 65) {
		MimBuf buf = conn.acquireDefaultBuffer();
		try {
		    IntMap msg = buf.beginRequest();
		    msg.reset();

		    // The server counters are read from fields 4 and 5 of the message returned by
		    // requestRows(41); the buffer is released in finally even if the request fails.
		    msg = buf.requestRows(41);
		    s.tableOperationCount = msg.getInt(4);
		    s.sequentialWriteCount = msg.getInt(5);
		} finally {
		    conn.releaseBuffer(buf);
		}
	    }
	    return s;
	} catch (CloneNotSupportedException e) {
	    // This cannot happen, since the class implements Cloneable.
	    throw new AssertionError();
	}
    }
}
