/*
 * Holds the process-wide trace and error writers, chosen once in a static initializer from system
 * properties and an environment variable. traceWithStack writes a label, the thread's hash code
 * and the calling stack to the trace writer. Every trace print checks for a null writer, which
 * means tracing is off. logError writes to System.err.
 */
package com.selnerio.jdbc;

import java.io.PrintWriter;
import java.net.MalformedURLException;

/** Provides tracing and trace flag access.
 **/
final class 
Tracer
{
    private static PrintWriter traceWriter = new PrintWriter(System.out);
    protected static boolean traceEnabled = false;

    private static PrintWriter errorWriter = new PrintWriter(System.err);

    static
    {
	// Trace to stdout for "true", to a socket for a socket:// URI,
	// otherwise not at all
	String stringProperty = null;
	traceSetup: {
	    if ((stringProperty =
		     System.getProperty("mimertracejdbc", null)) != null) {
		if (stringProperty.startsWith("socket://")) {
		    try 
		    {
			traceWriter = 
			    new PrintWriter(new SocketWriter(stringProperty));
			break traceSetup;
		    } catch (MalformedURLException e)
		    {
			System.err.println("Malformed URI, " + stringProperty + ": "
					   + e.getMessage());
		    }
		    // If the socket writer cannot be built from the URI, tracing is turned off.
		    traceWriter = null;
		} else if (!stringProperty.equals("true")) {
		    traceWriter = null;
		}
	
	    } else {
		traceWriter = null;
	    }
	}

	String traceJdbcEnv;
	// The environment variable is checked first. The mimerjdbctracefinalize property is read only
	// when the variable did not enable tracing, and in both cases only the exact text true counts.
	if ((traceJdbcEnv = System.getenv("SELNERIO_JDBC_TRACE_FINALIZE")) != null) {
	    if (traceJdbcEnv.equals("true")) {
		traceEnabled = true;
	    }
	}
	
	if (!traceEnabled) {
	    stringProperty = null;
	    if ((stringProperty =
		 System.getProperty("mimerjdbctracefinalize", null)) != null &&
		stringProperty.equals("true"))
		traceEnabled = true;
	}
    }

    /** Writes message, which should not contain newlines, to System.err.
     *
     ** @param message Message to print, without trailing newline.
     **/
    static void
    logError(String message)
    {
	errorWriter.println(message);
	// Flushing after each line means error output does not wait in the buffer.
	errorWriter.flush();
    }

    static void
    traceWithStack(String factoryIndication)
    {
	printText(factoryIndication);
	printText(" th=");
	int currentThreadHash = Thread.currentThread().hashCode();
	if (traceWriter != null)
	    traceWriter.print(currentThreadHash);
	if (traceWriter != null)
	    traceWriter.print(' ');
	StackTraceElement[] currentThreadStack = new Throwable().getStackTrace();
	int currentStackzIx = 0;
	// Skip the driver's own frames, keeping the last of them
	for( ; currentStackzIx < currentThreadStack.length &&
		currentThreadStack[currentStackzIx].getClassName()
		.startsWith("com.selnerio.jdbc"
			    );
	     ++currentStackzIx)
	    ;
	
	if (currentStackzIx > 0)
	    --currentStackzIx;

	final char newlineChar = '\n';
	// Frames are printed back to back with no separator, and a single newline ends the whole
	// trace.
	for( ; currentStackzIx < currentThreadStack.length; ++currentStackzIx) {
	    printText(currentThreadStack[currentStackzIx].toString());

	}
	if (traceWriter != null) {
	    traceWriter.print(newlineChar);
	    traceWriter.flush();
	}
    }
    
    private static void
    printText(String text)
    {
	if (traceWriter != null)
	    traceWriter.print(text);
    }
}
