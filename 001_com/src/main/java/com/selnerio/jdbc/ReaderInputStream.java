/*
 * Turns characters from a Reader into a byte stream encoded as UTF-8 (3), UTF-16 big-endian (2) or
 * Latin-1 (any other value, with 1 expected), one chunk at a time. fillBuffer reads a chunk of
 * chars, encodes it into byteBuffer and resets readPos to 0. read, read(byte[]) and skip drain
 * bytes between readPos and writePos before asking for another chunk. mark and reset save the
 * unread bytes and delegate to the Reader's own mark. The PacketSource methods forward to the
 * reader only when it also implements PacketSource.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
  This is an InputStream reading from a Reader.
*/

public class ReaderInputStream extends InputStream implements PacketSource {
  private Reader reader;
  private int encoding;

  private byte[] byteBuffer;
  private int readPos = 0; // next position to read from
  private int writePos = 0; // next position to write to
  private byte[] markBuffer;
  private char[] charBuffer;

  public ReaderInputStream(Reader r, int encoding, boolean fixed) {
    reader = r;
    this.encoding = encoding;
    // The char buffer holds a third of the byte buffer, 12249 / 3 = 4083 chars, so any chunk still
    // fits when each char becomes up to 3 bytes.
    byteBuffer = new byte[12249];
    charBuffer = new char[byteBuffer.length/3];
  }

  @Override
  public int read() throws IOException {
    assert(readPos <= writePos);
    if (readPos == writePos)
    {
      fillBuffer();
    }
    if (readPos == writePos)
    {
      return -1; //EOF
    }
    // Masking keeps bytes such as 0xFF as 255, so only a real end of stream returns -1.
    return byteBuffer[readPos++] & 0xFF; //Unsigned Byte
  }

  @Override
  public int read(byte cbuf[], int off, int len) throws IOException {
    assert(readPos <= writePos);
    int nbrRead=0;
    if (cbuf==null) {
      throw new NullPointerException();
    }
    else if (off<0 || off>cbuf.length  || len<0 ||
             off+len>cbuf.length || off+len<0) {
      throw new IndexOutOfBoundsException();
    }
    int writeTo = off;
    int remain = len;
    while (remain>0) {
      if (writePos!=readPos) {
        int nbr = Math.min(remain, writePos-readPos);
        System.arraycopy(byteBuffer, readPos, cbuf, writeTo, nbr);
        writeTo += nbr;
        remain -= nbr;
        readPos += nbr;
        nbrRead += nbr;
      }
      // After some bytes have been copied, the loop stops once the reader reports no ready data.
      // With len 0 it returns 0 without reading.
      if (remain==0 || !reader.ready()&&nbrRead>0) {
        // Reader.ready() is used to avoid blocking on the next call to Reader.read()
        break; // return what has been read
      }
      assert writePos==readPos;
      int nbr = fillBuffer();
      // End of stream gives -1 only when nothing was copied on this call; otherwise the partial
      // count is returned and -1 comes on the next call.
      if (nbr<0){ // end of stream
        if (nbrRead==0) {
          nbrRead=-1;
        }
        break;
      }
    }
    return nbrRead;
  }

  private int fillBuffer() throws IOException {
    // The returned value is a count of chars, not bytes. At end of stream (-1), readPos and
    // writePos are left as they were.
    int nbr=reader.read(charBuffer, 0, charBuffer.length);
    if (nbr>=0) {
      assert(nbr*3<=byteBuffer.length);
      switch(encoding) {
      case 3: // UTF-8
        writePos = DriverUtil.encodeUtf8Safe(byteBuffer, 0, byteBuffer.length,
          charBuffer, 0, nbr);
        break;
      case 2: // UTF-16 big endian
        writePos = 0;
        for (int i=0; i<nbr; i++) {
          // The high byte is written first, so U+00E9 becomes 0x00 then 0xE9.
          byteBuffer[writePos++] = (byte)(charBuffer[i] >> 8);
          byteBuffer[writePos++] = (byte)(charBuffer[i]);
        }
        break;
      default: // Latin-1
        assert(encoding == 1);
        // Since nbr is at most 4083, len is always nbr here.
        int len = Math.min(byteBuffer.length, nbr);
        try {
          writePos = DriverUtil.charsToLatin1(byteBuffer, 0, charBuffer, 0, len);
        } catch(java.sql.SQLException e) {
          throw DriverUtil.toIOException(e);
        }
        assert(writePos==len);
        break;
      }

      assert(writePos<=byteBuffer.length);
      readPos = 0;
    }

    return nbr;
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }

  public boolean ready() throws IOException {
    if (writePos!=readPos ||reader.ready()) {
      // data in byte buffer or data in char buffer
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void mark(int readlimit) {
    assert(encoding == 1 || //accept all encoding parameters
           encoding == 2 ||
           encoding == 3);
    assert(readPos <= writePos);
    try {
        // Bytes already buffered are subtracted because the Reader restarts after them, and the
        // result is halved for UTF-16 to count chars. For example, readlimit 100 with 20 unread
        // bytes under UTF-16 marks the reader with 40. If the reader throws, markBuffer keeps its
        // earlier contents.
        reader.mark(Math.max(0, readlimit - (writePos-readPos)) / (this.encoding == 2 ? 2 : 1));
        //subtract remaining bytes in buffer (IS contract that readlimit is
        //relative IS position, Rd contract is that its absolute)
        markBuffer = new byte[writePos-readPos];
        System.arraycopy(byteBuffer,readPos,markBuffer,0,markBuffer.length);
    } catch (IOException e) {
    }
  }

  @Override
  public boolean markSupported() {
    return reader.markSupported();
  }

  @Override
  public void reset() throws IOException {
    assert(readPos <= writePos);
    reader.reset();
    if (markBuffer != null) {
      // The saved unread bytes are placed back at the front of the buffer, and the reader
      // continues from its mark after them.
      System.arraycopy(markBuffer,0,byteBuffer,0,markBuffer.length);
      readPos = 0;
      writePos = markBuffer.length;
    } else {
        // Without an earlier mark, buffered bytes are dropped and reading continues only from the
        // reader.
        readPos = 0;
        writePos = 0;
	//if not marked,read all from beginning
    }
  }
  
  @Override
  public long skip(long n) throws IOException {
    assert(readPos <= writePos);
    long skipped=0;
    if (n>0) {
      // The buffer is consumed first and then refilled as needed. The loop stops at end of reader,
      // so fewer than n bytes may be skipped, and n <= 0 skips nothing.
      long nbr = Math.min(writePos-readPos,n);

      readPos += nbr;

      n-=nbr;
      skipped+=nbr;
      while (n>0 && fillBuffer()>=0) {
        nbr = Math.min(writePos-readPos,n);
        readPos += nbr;
        n-=nbr;
        skipped+=nbr;
      }
    }
    return skipped;
  }

  // PacketSource
  @Override
  public int availableNoException() {
    int fromRd = 0;
    if (reader instanceof PacketSource) {
      fromRd = ((PacketSource) reader).availableNoException();
    }
    // When the reader is not a PacketSource, only the bytes left in the buffer are counted.
    return (writePos - readPos) + fromRd; // May not be the true availabe but ok
  }

  @Override
  public void getAnotherPacket(int packetSize) throws java.sql.SQLException {
    if (reader instanceof PacketSource) {
      ((PacketSource) reader).getAnotherPacket(packetSize);
    }
  }

  @Override
  public boolean usesSameConnection(Connection conn1) {
    // Readers that are not PacketSource never report sharing a connection.
    if (reader instanceof PacketSource) {
      return ((PacketSource) reader).usesSameConnection(conn1);
    }
    return false;
  }
  @Override
  public void saveToBuffer() throws java.sql.SQLException {
    if (reader instanceof PacketSource) {
      ((PacketSource) reader).saveToBuffer();
	}
  }
}
