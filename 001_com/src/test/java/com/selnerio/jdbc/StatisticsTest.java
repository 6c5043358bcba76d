/*
 * Checks the per-connection Statistics from Connection.getStatistics. A copy taken before a query
 * and Statistics.difference after it measure only that query's requests and bytes, and closing a
 * connection while DriverManager has a log writer prints the statistics there exactly once.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.DriverManager;

import org.junit.Test;

/** The connection's traffic statistics, and their output on close when a log writer is set. */
public class StatisticsTest extends StandInTestBase {

    @Test
    public void eachRequestIsCountedWithItsBytes() throws Exception {
        value("values 0"); // the first request also sends the connection's settings
        Statistics before = ((Connection) conn).getStatistics().copy();
        conn.createStatement().executeQuery("values 1").next(); // execute and fetch
        Statistics diff = Statistics.difference(((Connection) conn).getStatistics(), before);
        String text = diff.toString();
        assertTrue(text, text.startsWith("Interval:"));
        assertTrue(text, text.contains("Total requests: 2\n"));
        // The (?s) flag lets .* span lines; both byte counts must be nonzero.
        assertTrue(text, text.matches("(?s).*Bytes sent: +[1-9]\\d*,.*Bytes received: +[1-9]\\d*,.*"));
    }

    @Test
    public void closePrintsTheStatisticsToTheLogWriter() throws Exception {
        StringWriter log = new StringWriter();
        PrintWriter old = DriverManager.getLogWriter();
        DriverManager.setLogWriter(new PrintWriter(log, true));
        try {
            java.sql.Connection c = connect();
            c.createStatement().executeQuery("values 1");
            c.close();
        } finally {
            // The log writer is global to DriverManager, so the old one is put back even if a step
            // fails.
            DriverManager.setLogWriter(old);
        }
        assertTrue(log.toString(), log.toString().contains("Reincarnations: 1\nTotal requests: "));
        // Splitting on the heading and subtracting 1 counts its occurrences, which must be exactly
        // one.
        assertEquals(1, log.toString().split("Total requests").length - 1);
    }
}
