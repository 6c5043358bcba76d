package com.selnerio.jdbc;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An object used to save information about how much traffic a Connection has created.
 *
 */
public final class Statistics implements Cloneable {

    /**
     * When interval is true, startTime holds a duration in ms rather than a clock time. toString
     * prints it in seconds; for example, 1500 prints as 1.5seconds.
     */
    private boolean interval = false;

    /** Value in ms if Statistics is intervall, value from System.currentTimeMillis otherwise. **/
    private long startTime;

    private long bytesSent  = 0;
    private long bytesReceived  = 0;
    private long requests  = 0;

    private int peakSent = 0;
    private int peakReceived = 0;
    private int reincarnations = 0;
    private SimpleDateFormat dateFormat = null;

    /** Default constructor creates an empty Statistics with interval set to false and start time set to now. **/
    public Statistics() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Creates an identical clone of this statistics object.
     * @return An identical clone of this Statistics or null if clone fails.
     */
    public final Statistics copy() {
        try {
            // clone is shallow, so the copy shares dateFormat with this object.
            return (Statistics)this.clone();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Used to print statistics in the console and custom application written for debugging purposes.
     * Intervals are printed in seconds.
     *
     * @return The information about this Statistics.
     */
    public final String toString() {
        if(dateFormat == null)
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Per-request averages use integer division and print 0 when there are no requests.
        // Example: 1000 bytes over 3 requests prints 333.
        return (interval ? "Interval:          " + ((double)startTime/1000)+ "seconds" :
            "Start date:        " + dateFormat.format(new Date(startTime)))+
            "\nReincarnations: " + reincarnations+
            "\nTotal requests: " + requests+
            "\nBytes sent:     " + bytesSent+",     "+(requests != 0 ? bytesSent/requests : 0)+" per request, "+peakSent+" peak"+
            "\nBytes received: " + bytesReceived+",     "+(requests != 0 ? bytesReceived/requests : 0)+" per request, "+peakReceived+" peak";
    }

    /** Returns a Statistics object with interval set to true and all values set to subtraction of a - b. **/
    public static Statistics difference(Statistics a, Statistics b) {
        Statistics res = new Statistics();
        res.startTime = a.startTime-b.startTime;
        res.reincarnations = a.reincarnations-b.reincarnations;
        res.bytesSent = a.bytesSent-b.bytesSent;
        res.bytesReceived = a.bytesReceived-b.bytesReceived;
        res.requests = a.requests-b.requests;
        // Peaks are subtracted like the totals.
        res.peakSent = a.peakSent-b.peakSent;
        res.peakReceived = a.peakReceived-b.peakReceived;
        res.interval = true;
        return res;
    }

    public final void add(Statistics a) {
        // Merging keeps the earliest start time and the larger peaks; counts are summed.
        startTime = Math.min(startTime, a.startTime);
        reincarnations += a.reincarnations;
        bytesSent += a.bytesSent;
        bytesReceived += a.bytesReceived;
        requests += a.requests;
        peakSent = Math.max(peakSent, a.peakSent);
        peakReceived = Math.max(peakReceived, a.peakReceived);
    }

    /**
     * Adds a single request to the statistics.
     * Includes bytes sent, bytes received and number of total requests.
     */
    public final void request(int byteSent, int byteReceived) {
        bytesSent += byteSent;
        bytesReceived += byteReceived;
        requests++;
        // Peaks record the largest single request seen.
        peakSent = Math.max(peakSent, byteSent);
        peakReceived = Math.max(peakReceived, byteReceived);
    }

    /**
     * Adds a reincarnation to the statistics.
     */
    public final void reincarnate() {
        reincarnations++;
    }
}
