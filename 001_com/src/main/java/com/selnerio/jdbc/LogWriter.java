package com.selnerio.jdbc;

import android.util.Log;

import java.io.Writer;

/**
 * This class implements the member methods of a Writer which
 * sends the JDBC trace to the Android log.
 */

final class LogWriter extends Writer
{
    private StringBuffer buffer = new StringBuffer(200);
    private boolean useErrorLevel = false;


	public LogWriter(boolean useErrorLevel)
    {
        this.useErrorLevel  = useErrorLevel;
    }

	/**
	 * Does not flush, so unflushed text is dropped.
	 */
	public final void close()
	{
	}

	/**
	 * Sends everything written since the last flush as one log entry tagged MIMJDBC, then clears
	 * it.
	 */
	public final void flush()
	{
        synchronized(buffer)
        {
            if (useErrorLevel)
                Log.e("MIMJDBC", buffer.toString());
            else
                Log.d("MIMJDBC", buffer.toString());
            buffer.delete(0, buffer.length());
        }
	}

	public final void write(char[] cbuf, int off, int len)
	{
        synchronized(buffer)
		{
            buffer.append(cbuf, off, len);
		}
	}
}
