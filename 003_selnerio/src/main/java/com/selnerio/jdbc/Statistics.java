/*
 * Tracks request counts, bytes sent and received, the largest single send and receive, and
 * reincarnations, starting from a creation time. request() and reincarnate() update the counters.
 * difference() and add() combine two snapshots, and toString() prints either a start date or, for
 * a difference, an interval.
 */
package com.selnerio.jdbc;

import java.util.Date;

/*
 * The Statistics class implements a JDBC driver statistics.
 * */

public final class Statistics implements Cloneable {

	private boolean delta = false;

	/**
	 * Milliseconds since the epoch at creation; in a difference object it is instead the elapsed
	 * milliseconds, s1 minus s2.
	 */
	private long time;


	private long bytesSent = 0;
	private long bytesReceived = 0;
	private long requests = 0;

	private int peakBytesSent = 0;
	private int peakBytesReceived = 0;

	private int reincarnations = 0;

	public Statistics(){
		time = System.currentTimeMillis();
	}

	public Statistics copy(){
		try {
			// All fields are primitives, so the shallow clone is an independent snapshot; null is
			// returned if cloning fails.
			return (Statistics) this.clone();
		} catch( Exception e ){
			return null;
		}
	}

	public String toString(){
		// Averages use integer division and give 0 when there are no requests; for example, 1000
		// bytes over 3 requests prints 333.
		return (delta ? ("Interval:          " + time/1.0E3 + "seconds") :
						("Start date:        " + new Date(time))) +
			"\nReincarnations: " + reincarnations +
			"\nTotal requests: " + requests +
			"\nBytes sent:     " + bytesSent + ",     " + (requests == 0 ? 0 : bytesSent/requests) + " per request, " + peakBytesSent + " peak" +
			"\nBytes received: " + bytesReceived + ",     " + (requests == 0 ? 0 : bytesReceived/requests) + " per request, " + peakBytesReceived + " peak";
	}

	public static Statistics difference(Statistics s1, Statistics s2){
		Statistics difference = new Statistics();
		difference.time = s1.time - s2.time;
		difference.reincarnations = s1.reincarnations - s2.reincarnations;
		difference.bytesSent = s1.bytesSent - s2.bytesSent;
		difference.bytesReceived = s1.bytesReceived - s2.bytesReceived;
		difference.requests = s1.requests - s2.requests;
		// Peaks are subtracted like the totals, so peaks of 500 and 300 give 200, not the peak
		// within the interval.
		difference.peakBytesSent = s1.peakBytesSent - s2.peakBytesSent;
		difference.peakBytesReceived = s1.peakBytesReceived - s2.peakBytesReceived;
		difference.delta = true;
		return difference;
	}

	public void add(Statistics another){
		// Keeps the earlier start time, sums the counters and keeps the larger peaks.
		this.time = Math.min(this.time, another.time);
		this.reincarnations += another.reincarnations;
		this.bytesSent += another.bytesSent;
		this.bytesReceived += another.bytesReceived;
		this.requests += another.requests;
		this.peakBytesSent = Math.max(this.peakBytesSent, another.peakBytesSent);
		this.peakBytesReceived = Math.max(this.peakBytesReceived, another.peakBytesReceived);
	}

	public void request(int sent, int received){
		bytesSent += sent;
		bytesReceived += received;
		requests ++;
		// A peak is the largest single request seen, not a total.
		peakBytesSent = Math.max(peakBytesSent, sent);
		peakBytesReceived = Math.max(peakBytesReceived, received);
	}

	public void reincarnate(){
		reincarnations++;	
	}

}
