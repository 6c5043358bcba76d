/*
 * Abstract byte channel between the driver and a database server. The static open method picks the
 * concrete transport from the protocol string. Subclasses supply reading, skipping, writing,
 * flushing, closing and the network timeout.
 */
package com.selnerio.jdbc;

import java.io.InterruptedIOException;
import java.sql.SQLException;

abstract class Channel {

    /**
     * Size in bytes, 8192 by default; subclasses may replace it, as TcpConnection does with the
     * socket's send buffer size.
     */
    protected int bufferSize = 8*1024; // default

  static Channel open(String protocol, String machine, String port, String databaseId, int timeout)
    throws SQLException
  {
    Channel c;
    
    // An empty protocol or "tcp" selects the plain socket transport. Any other protocol goes to
    // NativeConnection, with "nativetcp" passed on as "tcp".
    if(protocol.length()==0 || protocol.equals("tcp")) {
        c = new TcpConnection(machine, port, databaseId);
    } else {
        String p = protocol;
        if(p.equals("nativetcp")) {
            p = "tcp";
        }
        c = NativeConnection.open(p, machine, port, databaseId);
    }
    return c;
  }
  
    abstract       int  read(byte b[], int ofs, int len)
    throws SQLException, InterruptedIOException;

  abstract       long skip(long len)
   throws SQLException;
  
  abstract void write(byte b[], int ofs, int len)
    throws SQLException;

  abstract void flush()
    throws SQLException;

  abstract      void  close();
    
    abstract void setTimeout(int timeout)
        throws SQLException; //  Setting a network timeout

    /**
     * Returns false here; subclasses may override it.
     */
    boolean isNative() {
        return false;
    }

}
