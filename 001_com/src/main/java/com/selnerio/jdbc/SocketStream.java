/*
 * Carries the driver's connection traffic over a TCP socket. The constructor parses the port,
 * connects, and records the socket's send buffer size; each of these steps fails with its own
 * driver error, and a socket that connected but could not be set up is closed. Reads go through a
 * buffered input stream, while writes go straight to the socket output. I/O errors become
 * SQLExceptions, -22014 for reads and skips and -22013 for writes and flushes, except read
 * timeouts, which pass through as InterruptedIOException. writeFromStream pads with zeros up to
 * the announced length.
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
import java.util.Arrays;

/* package */ class SocketStream extends ConnectionStream
{
    private Socket      socket  = null;
    private InputStream input;
    private OutputStream output;
    /**
     * Holds the last value successfully passed to setSoTimeout. It starts at 0, so a first call
     * with 0 makes no socket call.
     */
    private int         timeout = 0;
    /**
     * Copy buffer that is kept and reused across writeFromStream calls.
     */
    private byte[]      buffer;

    /* package */ protected SocketStream (String host, String portStr, String dbName)
        throws SQLException
    {
        int port = 0;
        try {
            // A non-numeric port such as "abc" fails here with -22016 before any connection is
            // tried.
            port = Integer.parseInt(portStr);
        }
        catch (Exception e) {
            throw DriverUtil.createExceptionWithTwoArgs(-22016, portStr, e.toString());
        }

        try {
            socket = new Socket (host, port);
        } catch (Exception e) {
            throw DriverUtil.createExceptionWithFourArgs(-22017, dbName, host, portStr, e.toString());
        }
        try {
            // Stores the send buffer size in the inherited bufferSize field.
            this.bufferSize = socket.getSendBufferSize();
            this.input  = new BufferedInputStream(socket.getInputStream());
            this.output = socket.getOutputStream();
        } catch (Exception e) {
            // Closes the already connected socket. Close errors are ignored so that -22018 is the
            // error reported.
            try { socket.close(); } catch (IOException ignored) { }
            throw DriverUtil.createExceptionWithThreeArgs(-22018, host, portStr, e.toString());
        }
    }

    @Override
    /* package */ final int read (byte[] b, int off, int len)
        throws SQLException, InterruptedIOException
    {
        try {
            // May return fewer than len bytes, or -1 at end of stream.
            return input.read(b, off, len);
        } catch(InterruptedIOException e) {
            // Socket timeout, passed on to the caller
            throw e;
        }
        catch (IOException e) {
            throw DriverUtil.createExceptionWithArg(-22014, e.toString());
        }
    }

    @Override
    /* package */ final long skip (long n)
        throws SQLException
    {
        try {
            // May skip fewer than n bytes.
            return input.skip(n);
        }
        catch (IOException e) {
            throw DriverUtil.createExceptionWithArg(-22014, e.toString());
        }
    }

    @Override
    /* package */ final void write (byte[] buf, int off, int len)
        throws SQLException
    {
        try {
            output.write(buf, off, len);
        } catch (IOException e) {
            throw DriverUtil.createExceptionWithArg(-22013, e.toString());
        }
    }

    // Writes the given bytes, then length bytes read from the stream.
    // If fewer bytes could be sent, the rest of length is padded with zeros.
    @Override
    /* package */ final void writeFromStream (byte[] before, int bfrom, int blen, InputStream in, int length)
        throws SQLException
    {
        // Offsets and lengths must not be negative.
        assert bfrom >=0 && blen >=0 && length >= 0;

        try {
            try {
                output.write(before, bfrom, blen);
                if (in != null) {
                    // Cache a buffer if we arrive here.
                    if (buffer != null && buffer.length < length) {
                        buffer = null;
                    }
                    if (buffer == null) {
                        buffer = new byte[getBufferSize()];
                    }

                    // Read data from the stream.
                    while (length > 0) {
                        // Copies in chunks of at most the buffer size and never asks for more than
                        // the remaining length, so the stream is not read past length.
                        int requested = Math.min(buffer.length, length);
                        int actual    = in.read(buffer, 0, requested);
                        // End of stream stops the copy early, and the finally block then pads the
                        // rest.
                        if (actual < 0) {
                            break;
                        }
                        output.write(buffer, 0, actual);
                        length -= actual;
                    }
                }
            }
            catch (java.io.UnsupportedEncodingException utfException) {
                throw DriverUtil.createException(-22052);
            }
            finally {
                // Runs after normal completion, an encoding error or an I/O error. For example,
                // length 100 with a 60-byte stream sends the 60 data bytes and then 40 zeros.
                while (length > 0) {
                    // We're still not done.  If the input stream was shorter than the
                    // announced length, or sending failed, we have to finish the write
                    // with zero bytes.
                    Arrays.fill(buffer, 0, buffer.length, (byte)0);
                    int zerosToWrite = Math.min(buffer.length, length);
                    output.write(buffer, 0, zerosToWrite);
                    length -= zerosToWrite;
                }
            }
        }
        catch (IOException e) {
            // Failures while copying or padding both surface as -22013.
            throw DriverUtil.createExceptionWithArg(-22013, e.toString());
        }
    }

    @Override
    /* package */ final void flush ()
        throws SQLException
    {
        try {
            output.flush();
        } catch (IOException e) {
            throw DriverUtil.createExceptionWithArg(-22013, e.toString());
        }
    }

    @Override
    /* package */ final void close ()
    {
        // Each close is tried on its own, so one failure does not skip the others. The references
        // are then dropped.
        try { socket.close(); } catch (IOException e) {}
        try { input.close();  } catch (IOException e) {}
        try { output.close(); } catch (IOException e) {}
        socket = null;
        input  = null;
        output = null;
    }

    @Override
    /* package */ final void setTimeout (int millis)
        throws SQLException
    {
        // Skips the socket call when the value is unchanged. timeout is updated only after
        // setSoTimeout succeeds, so a failed change is tried again on the next call.
        if (timeout != millis) {
            try {
                socket.setSoTimeout(millis);
                timeout = millis;
            }
            catch (SocketException e) {
                throw DriverUtil.createExceptionWithArg(-22056, e.toString());
            }
        }
    }
}
