/*
 * Sends written characters over a TCP socket to the host and port of a URL, wrapping the socket
 * stream in a PrintWriter. A failed connect or a write error leaves writer null. After that,
 * close, flush and write skip the data and retry the connection on every 256th call.
 */
package com.selnerio.jdbc;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

final class SocketWriter extends Writer {

  private Socket socket = null;
  private String host;
  private int port;
  private OutputStream outputStream;
  private PrintWriter writer;
  private int retryCount = 0;

  SocketWriter(String url) throws MalformedURLException {

    URL socketURL = new URL(url);
    host = socketURL.getHost();
    port = socketURL.getPort();

    connect();
  }

  private void connect() {
    try {
      socket = new Socket(host, port);
      outputStream = socket.getOutputStream();
      writer = new PrintWriter(outputStream);
      retryCount = 0;
    } catch(Exception e) {
      writer = null;
      System.err.println("Socket connect error: " + e.getMessage());
    }
  }

  // While disconnected, a reconnect is tried on every 256th call
  @Override
  public synchronized final void close() {
    if(writer != null) {
      writer.close();
    } else {
      // retryCount is reset on a successful connect, so the first call after a failure retries at
      // once. Later tries come at counts 256, 512 and so on.
      if((retryCount++ & 0xff) == 0) {
	connect();
      }
    }
  }

  @Override
  public synchronized final void flush() {
    if(writer != null) {
      writer.flush();
    } else {
      if((retryCount++ & 0xff) == 0) {
	connect();
      }
    }
  }

  @Override
  public synchronized
  final void write(char[] cbuf, int off, int len) {
    if(writer != null) {
      writer.write(cbuf, off, len);
      // PrintWriter does not throw IO errors, so checkError is how a broken socket gets noticed
      // here.
      if(writer.checkError()) {
        writer.close();
        writer = null;
      }
    } else {
      if((retryCount++ & 0xff) == 0) {
	connect();
      }
    }
  }

} // SocketWriter
