package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 *  This class provides reader interface to LOBs and network input streams
 *  by including routines to convert byte arrays to strings.
 */
public class InputStreamReader extends Reader implements PacketSource
{
    private InputStream stream;
    private byte[] buffer;
    private int writePos=0;
    private int readPos=0;
    private int bytesPerChar;
    private byte[] markBuffer;
    
    public InputStreamReader(InputStream stream, int bytesPerChar_)
    {
	this.stream = stream;
	bytesPerChar = bytesPerChar_;
	buffer = new byte[12249];
    }

    public InputStreamReader(LobStream stream, int bytesPerChar_)
    {
	this.stream = stream;
	bytesPerChar = bytesPerChar_;
	buffer = new byte[12249];
    }

    /**
     * Converts bytesPerChar-byte units from the stream into chars. It returns the number of chars
     * stored, or -1 only when the stream ends before any char is produced.
     */
    public int read(char[] cbuf, int off, int len) throws IOException
    {
	int ii;
	int readCount;
	
	for (ii=off; ii<off+len; ) {
	    // Once some chars are converted, a stream with nothing in hand ends the call, so that a
	    // LOB on the connection is not asked for more in the middle of another request.
	    if (ii > off && !ready()) {
		break;
	    }
	    if (writePos == readPos) {
		// Once every buffered byte is consumed, the next read starts at the beginning of the
		// buffer again.
		writePos=readPos=0;
	    }
	    // Reads from the stream only when fewer whole chars are buffered than are still wanted,
	    // and, while a whole char is buffered, only what the stream has in hand.
	    int inHand = stream instanceof PacketSource ? ((PacketSource)stream).availableNoException() : 0;
	    if ((writePos-readPos)/bytesPerChar < len-(ii-off) && (writePos-readPos < bytesPerChar || inHand > 0)) {
		int room = buffer.length-writePos;
		if ((readCount = stream.read(buffer, writePos, inHand > 0 ? Math.min(inHand, room) : room)) == -1) {
		    // End of stream; return what has been converted unless a whole character is still buffered
		    if(writePos-readPos<bytesPerChar) {
			if (ii-off == 0) {
			    return -1;
			} else {
			    return ii-off;
			}			
		    }
		} else {
		    writePos += readCount;
		}
	    } else if (stream instanceof LobStream) {
		((LobStream)stream).checkValid();
	    }
	    
	    if (bytesPerChar==1) {
		// Optimize a bit for LATIN1
		int nn = Math.min(off+len-ii, writePos-readPos);
		DriverUtil.bytesToChars(cbuf, ii, buffer, readPos, nn);
		readPos += nn;
		ii+=nn;
	    } else {
		int nn;
		int mm;
		// Bytes are taken in three-byte steps. A step whose first byte is nonzero counts as two
		// chars, and decodeUtf8Into must produce exactly nn chars.
		for (nn=0, mm=0; nn<off+len-ii && mm<writePos-readPos; nn++, mm+=3) {
		    if (buffer[readPos+mm]!=0) {
			nn++;
		    }
		}

		int decoded = DriverUtil.decodeUtf8Into(cbuf, ii, buffer, readPos, mm);
		assert(decoded==nn);
		readPos += mm;
		ii+=nn;
	    }
	}

	return ii-off;
    }

    public void close() throws IOException
    {
	stream.close();
    }

    public boolean ready() throws IOException
    {
	if (writePos-readPos>=bytesPerChar) {
	    return true;
	}
	if (stream instanceof LobStream) {
	    return ((LobStream)stream).hasData();
	}
	return false;
    }
    
    /**
     * The stream's limit is cut by the bytes already buffered, because those are kept in
     * markBuffer and not read again. For example, mark(100) with 3 bytes per char and 30 bytes
     * buffered gives stream.mark(270).
     */
    public void mark(int i) throws IOException
    {
	stream.mark(i*bytesPerChar-(writePos-readPos));
	markBuffer = new byte[writePos-readPos];
	System.arraycopy(buffer, readPos, markBuffer, 0, writePos-readPos);
    }

    public boolean markSupported()
    {
	return stream.markSupported();
    }

    public void reset() throws IOException
    {
	stream.reset();
	// The bytes buffered at mark time are restored to the front of the buffer, ahead of what the
	// stream replays.
	if (markBuffer != null) {
	    System.arraycopy(markBuffer, 0, buffer, 0, markBuffer.length);
	    readPos = 0;
	    writePos = markBuffer.length;
	} else {
	    writePos = readPos = 0;
	}
    }

    public int availableNoException()
    {
	int extraAvailable = 0;
	if (stream instanceof PacketSource) {
	    extraAvailable = ((PacketSource)stream).availableNoException();
	} else {
	    // An IOException from available() counts as zero extra bytes.
	    try { extraAvailable = stream.available(); } catch (IOException ex) {}
	}
	return(writePos-readPos+extraAvailable);
    }

    public void getAnotherPacket(int hint) throws SQLException
    {
	if (stream instanceof PacketSource) {
	    ((PacketSource)stream).getAnotherPacket(hint);
	}
    }

    public boolean usesSameConnection(Connection connection_)
    {
	if (stream instanceof PacketSource) {
	    return(((PacketSource)stream).usesSameConnection(connection_));
	}
	return false;
    }

    public void saveToBuffer() throws SQLException
    {
	if (stream instanceof PacketSource) {
	    ((PacketSource)stream).saveToBuffer();
	}
    }
}
