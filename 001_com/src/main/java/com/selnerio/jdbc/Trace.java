package com.selnerio.jdbc;

import android.util.Log;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

/* Facility for driver trace output */
final class Trace {

    private static PrintWriter traceWriter = new PrintWriter(System.err);
    protected static boolean finalizeTracing = false;

    static {
	PrintWriter resWriter = new PrintWriter(System.out);

	PrintWriter initWriter = new PrintWriter(new LogWriter(false));

	traceWriter = new PrintWriter(new LogWriter(true), true);

	String tprop;

	if ((tprop = getSystemProperty("mimertracejdbc", null)) != null) {
	    // The whole property value is passed to SocketWriter; a malformed one only prints to
	    // standard error and keeps the log writer.
	    if (tprop.startsWith("socket://")) {
		try {
		    traceWriter = new PrintWriter(new SocketWriter(tprop), true);
		}
		catch (MalformedURLException ex) {
		    System.err.println("Malformed URL, " + tprop +
				       ": " + ex.getMessage());
		}
	    }
	    else if (tprop.equals("true"))
		;
	}

	String env;

        // Only the exact value "true" enables it.
        if ((env = System.getenv("SELNERIO_JDBC_TRACE_FINALIZE")) != null &&
	    env.equals("true"))
	    finalizeTracing = true;

	/* SELNERIO_JDBC_TRACE_FINALIZE gets priority over
	 * system property mimerjdbctracefinalize
	 */
	if (!finalizeTracing && (tprop = getSystemProperty("mimerjdbctracefinalize",
							   null)) != null)
	    if (tprop.equals("true"))
		finalizeTracing = true;

	if (finalizeTracing)
	    Log.i("MIMJDBC",
		  "Selnerio JDBC tracing in finalizers enabled");
    }

    /* Reads an Android system property through reflection */
    private static String getSystemProperty(String name,
					    String def)
    {
	try
	{
	    // Looked up by reflection and called as a static method with a null receiver; any failure
	    // is logged and returns null, which callers treat as unset.
	    Class spc = Class.forName("android.os.SystemProperties");

	    Class[] params = new Class[2];
	    params[0] = java.lang.String.class;
	    params[1] = java.lang.String.class;
	    Method met = spc.getMethod("get", params);
	    Object[] oparams = new Object[2];
	    oparams[0] = name;
	    oparams[1] = null;

	    return (String)met.invoke(null, oparams);
	}
	catch (Exception ex)
	{
	    Log.e("MIMJDBC", "DebugTrace " + ex.toString());
	    return null;
	}
    }

    /* Call this method once message is ready to be logged. */
    static void trace(String msg)
    {
	traceWriter.println(msg);
    }
}
