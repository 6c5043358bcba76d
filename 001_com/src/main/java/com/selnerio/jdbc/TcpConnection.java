/*
 * Carries the channel over a plain java.net socket. The constructor parses the port, connects, and
 * wraps the socket streams, buffering only the input. Read, skip, write and flush delegate to
 * those streams and turn IOExceptions into driver SQL errors. Close releases everything and nulls
 * the fields, so no other method may be called afterwards.
 */
package com.selnerio.jdbc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * <p> TcpConnection objects communicate with the server over a plain
 * TCP socket.
 */

final class TcpConnection extends Channel
{
    
    /** The <code>Socket</code> for this Connection.
     */
    
    private Socket              socket = null;    
    
    /** The (buffered) <code>InputStream</code> for this Connection.
     */
    
    private InputStream         input;
    
    /** The <code>OutputStream</code> for this Connection.
     */

    private OutputStream        output;

  protected TcpConnection(String machine, String port, String databaseID)
    throws SQLException
  {
    int    iport; 
    
    try {
      iport = Integer.parseInt(port);
    } catch(Exception e) { 
      // A non-numeric port such as "abc" is reported as -22016 with the port text.
      throw SqlErrors.error(-22016, port, e.toString());
    }
    
    try {
      socket = new Socket(machine, iport);
    } catch (Exception unknownHost) {
      // Any failure to connect, such as an unknown host or a refused connection, becomes -22017.
      throw SqlErrors.error(-22017, databaseID, machine, port, unknownHost.toString());
    }
    
    try {
      // Replaces the inherited 8 KiB default with the socket's actual send buffer size.
      bufferSize = socket.getSendBufferSize();
      
      input  = new BufferedInputStream(socket.getInputStream());
      output = socket.getOutputStream();
    } catch (Exception unknownHost) {
      // Closes the already-connected socket so it is not left open when stream setup fails.
      try {
        socket.close();
      } catch(IOException unlucky) { }
      throw SqlErrors.error(-22018, machine, port, unknownHost.toString());
    }
  }
  
  final int read(byte b[], int ofs, int len)
    throws SQLException, InterruptedIOException
  {
    try {
      // May return fewer than len bytes, or -1 at end of stream; callers must loop.
      return (input.read(b, ofs, len));
    } catch (InterruptedIOException interrupted) {
      throw interrupted;
    } catch (IOException connectionLost) {
      throw SqlErrors.error(-22014, connectionLost.toString());
    }
  }
  
  final long  skip(long len)
    throws SQLException
  {
    try {
      return input.skip(len);
    } catch (IOException connectionLost) {
      throw SqlErrors.error(-22014, connectionLost.toString());
    }
  }
  
  final void  write(byte b[], int ofs, int len)
    throws SQLException
  {
    try {
      output.write(b, ofs, len);        
    } catch (IOException brokenPipe) {
      // Write-side failures use -22013, while read-side failures use -22014.
      throw SqlErrors.error(-22013, brokenPipe.toString());
    }
  }
  
  final void  flush()
    throws SQLException  
  {
    try {
      output.flush();
    } catch (IOException brokenPipe) {
      throw SqlErrors.error(-22013, brokenPipe.toString());
    }
  }

  final void close()
    {
    // Each resource is closed in its own try, so one failure does not stop the others from being
    // released.
    try {
      socket.close();
    } catch(IOException unlucky) { }
    try {
      input.close();
    } catch(IOException unlucky) { }
    try {
      output.close();
    } catch(IOException unlucky) { }
   
    socket = null;
    input  = null;
    output = null;
  }

    final void setTimeout(int timeout)
            throws SQLException {

        try {
            // The value is in milliseconds and applies to later reads; zero means wait
            // indefinitely.
            socket.setSoTimeout(timeout);
        } catch(SocketException e) {
            throw SqlErrors.error(-22056, e.toString());
        }
    }
}
