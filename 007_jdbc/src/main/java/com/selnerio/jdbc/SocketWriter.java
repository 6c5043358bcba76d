/*
 * Sends text to the host and port of a URI over a TCP socket, through a PrintWriter. While there
 * is no working connection, each call skips its work and counts a failure instead. A reconnect is
 * attempted whenever the count before incrementing is a multiple of 256.
 */
package com.selnerio.jdbc;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

final class
SocketWriter
    extends Writer
{
    private Socket socket = null;
    private OutputStream stream;

    private String host;
    private int    port;

    private PrintWriter writer;

    private int failures = 0;

    SocketWriter(String serverUri)
	throws URISyntaxException
    {
	URI uri = new URI(serverUri);
	this.host = uri.getHost();
	this.port = uri.getPort();

	connect();
    }

    private void
    connect()
    {
	try 
	{
	    this.socket = new Socket(this.host, this.port);
	    this.stream = this.socket.getOutputStream();
	    this.writer = new PrintWriter(this.stream);
	    // Resetting the count means the first call after a later write error reconnects at once.
	    this.failures = 0;
	} catch (Exception e)
	{
	    this.writer = null;
	    System.err.println("Socket connect error: " + e.getMessage());
	}
    }

    // Without a connection, a reconnect is tried once every 256 calls
    public final synchronized void
    close()
    {
	if (writer != null)
	    writer.close();
	else {
	    if ((failures++ & 255) == 0)
		connect ();
	}
    }

    public final synchronized void
    flush()
    {
	if (writer != null)
	    writer.flush();
	else {
	    if ((failures++ & 255) == 0)
		connect ();
	}
    }

    public final synchronized void
    write(char[] cbuf,
	  int    off,
	  int    len)
    {
	if (writer != null) {
	    writer.write(cbuf, off, len);
	    // checkError flushes and reports any I/O error, so a broken socket drops the writer and
	    // later calls take the reconnect path.
	    if (writer.checkError()) {
		writer.close();
		writer = null;
	    }
	}
	else {
	    if ((failures++ & 255) == 0)
		connect ();
	}
    }
}
