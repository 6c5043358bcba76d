package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The driver's trace: the Android system property mimerjdbctracefinalize turns on the tracing of
 * finalizers, which Trace writes through LogWriter to the Android log under the tag MIMJDBC.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceTest {

    @Test
    public void finalizerTracingIsTurnedOnAndWritesToTheAndroidLog() {
        ShadowSystemProperties.override("mimerjdbctracefinalize", "true");
        Trace.trace("MIMJDBC Statement 7 is finalized");
        assertTrue(Trace.finalizeTracing);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MIMJDBC");
        assertEquals(logs.toString(), 2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("Selnerio JDBC tracing in finalizers enabled", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("MIMJDBC Statement 7 is finalized"));
    }
}
