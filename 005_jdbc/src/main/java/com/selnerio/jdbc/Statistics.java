/*
 * Accumulates traffic counters for a connection. request adds one round trip's byte counts and
 * raises the peaks, and reincarnate counts restarts. Snapshots taken with copy can be summed with
 * add or subtracted with difference. A difference result is flagged as an interval, so toString
 * prints its elapsed time instead of a start date.
 */
package com.selnerio.jdbc;

import java.util.Date;

/**
 * Collects connection statistics. Instances can be summed with add and
 * compared with difference.
 *
 */
public final class Statistics implements Cloneable {

	/**
	 * Set only by difference. When set, startTime holds elapsed milliseconds rather than a
	 * wall-clock start.
	 */
	private boolean interval = false;
	private long startTime;
	private long bytesSent = 0;
	private long bytesReceived = 0;
	private long totalRequests = 0;
	private int peakSent = 0;
	private int peakReceived = 0;
	private int reincarnations = 0;

	public Statistics() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Field-by-field clone; null is returned only if cloning fails.
	 */
	public Statistics copy() {
		try {
			return (Statistics) clone();
		} catch (Exception e) {
			return null;
		}
	}

	public String toString() {
		StringBuffer b = new StringBuffer();
		// For an interval, startTime is elapsed milliseconds, so 2500 prints as 2.5.
		if (interval)
			b.append("Interval:          ").append(startTime / 1000.0).append("seconds");
		else
			b.append("Start date:        ").append(new Date(startTime));
		b.append("\nReincarnations: ").append(reincarnations);
		b.append("\nTotal requests: ").append(totalRequests);
		// The average uses integer division and prints 0 when no requests were made; for example,
		// 1000 bytes over 3 requests shows 333.
		b.append("\nBytes sent:     ").append(bytesSent).append(",     ").append(totalRequests == 0 ? 0 : bytesSent / totalRequests).append(" per request, ").append(peakSent).append(" peak");
		b.append("\nBytes received: ").append(bytesReceived).append(",     ").append(totalRequests == 0 ? 0 : bytesReceived / totalRequests).append(" per request, ").append(peakReceived).append(" peak");
		return b.toString();
	}

	public static Statistics difference(Statistics newer, Statistics older) {
		Statistics diff = new Statistics();
		diff.startTime = newer.startTime - older.startTime;
		diff.reincarnations = newer.reincarnations - older.reincarnations;
		diff.bytesSent = newer.bytesSent - older.bytesSent;
		diff.bytesReceived = newer.bytesReceived - older.bytesReceived;
		diff.totalRequests = newer.totalRequests - older.totalRequests;
		// Peaks are subtracted like the totals, so a newer peak of 900 and an older peak of 600
		// give 300.
		diff.peakSent = newer.peakSent - older.peakSent;
		diff.peakReceived = newer.peakReceived - older.peakReceived;
		diff.interval = true;
		return diff;
	}

	public void add(Statistics other) {
		// Merging keeps the earlier start and the larger peaks but sums every other counter.
		this.startTime = Math.min(this.startTime, other.startTime);
		this.reincarnations += other.reincarnations;
		this.bytesSent += other.bytesSent;
		this.bytesReceived += other.bytesReceived;
		this.totalRequests += other.totalRequests;
		this.peakSent = Math.max(this.peakSent, other.peakSent);
		this.peakReceived = Math.max(this.peakReceived, other.peakReceived);
	}

	/**
	 * Called once per round trip. Each call adds one request and can only raise the peaks, never
	 * lower them.
	 */
	public void request(int sent, int received) {
		bytesSent += sent;
		bytesReceived += received;
		totalRequests++;
		peakSent = Math.max(peakSent, sent);
		peakReceived = Math.max(peakReceived, received);
	}

	public void reincarnate() {
		reincarnations++;
	}
}
