/*
 * Adapts a character Reader to an InputStream. Each refill reads characters into charBuffer and
 * encodes them into byteBuffer, at two bytes per character high byte first or through SqlErrors
 * helpers for widths 1, 3 and 4. readPos and writePos bound the unread bytes: the read methods
 * drain them before fillBuffer refills. charsRead and maxPos track progress in characters so that
 * mark and reset can replay the reader, and an optional LengthCounter is adjusted by the gap
 * between assumed and produced bytes. The PacketConnection methods forward to the reader when it
 * implements that interface.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

class ReaderInputStream
   extends java.io.InputStream
   implements PacketConnection
{
   private java.io.Reader source;
   private byte[] byteBuffer;
   private char[] charBuffer;
   private int readPos = 0;
   private int writePos = 0;
   private long charsRead;
   private long markCharPos;
   private byte[] markBuffer;
   private int charWidth;
   private WarningSink converter = null;
   private long maxPos;
   private LengthCounter lengthCounter;

   ReaderInputStream(java.io.Reader source, int marshallingFormat,
                     WarningSink converter)
   {
      super();
      this.source = source;
      charsRead = 0;
      markCharPos = charsRead;
      this.charWidth = marshallingFormat;
      this.converter = converter;
      // Three bytes of room per buffered character, so 4083 characters fit in 12249 bytes, which
      // the assertion in fillBuffer relies on.
      byteBuffer = new byte[12249];
      charBuffer = new char[byteBuffer.length / 3];
   }

   ReaderInputStream(java.io.Reader source, int marshallingFormat,
                     WarningSink converter, LengthCounter lengthCounter)
   {
      this(source,marshallingFormat,converter);
      this.lengthCounter = lengthCounter;
      // The budget arrives in characters and is turned into bytes by the width, except at width 4,
      // which stays unscaled; 100 characters at width 2 become 200.
      lengthCounter.remaining *= (charWidth == 4 ?  
                                               (long)1 : charWidth);
   }
      
   public int read() throws java.io.IOException
   {
      assert (readPos <= writePos);
      // Refills only once all buffered bytes are used; a buffer still empty after that means end
      // of input.
      if (readPos == writePos)
         fillBuffer();
      if (readPos == writePos)
         return -1;
      else
         return ((int)byteBuffer[readPos++]) & 0xff;
   }
   
   public int read(byte[] output, int offset, int length)
      throws java.io.IOException
   {
      assert (readPos <= writePos);
      if (output == null)
         throw new NullPointerException();
      // The final test catches an int overflow of offset + length.
      if (offset < 0 || offset > output.length || length < 0 ||
          offset + length > output.length || offset + length < 0)
         throw new IndexOutOfBoundsException();

      int totalWritten = 0;
      int bufferOffset = offset;
      int bytesRemaining = length;
      while (bytesRemaining > 0)
      {
         if (writePos != readPos)
         {
            int bytesToWrite = Math.min(bytesRemaining, writePos -
                                                               readPos);
            System.arraycopy(byteBuffer, readPos, output, bufferOffset,
                             bytesToWrite);
            bufferOffset += bytesToWrite;
            bytesRemaining -= bytesToWrite;
            readPos += bytesToWrite;
            totalWritten += bytesToWrite;
         }
         // Blocks for more input only while this call has copied nothing; after that it refills
         // only while the reader reports ready.
         if (bytesRemaining > 0 && (source.ready() || totalWritten == 0))
         {
            assert (writePos == readPos);
            if (fillBuffer() < 0)
            {
                // End of input yields -1 only when this call copied nothing; otherwise the partial
                // count is returned.
                if (totalWritten == 0)
                    totalWritten = -1;
                break;
            }
         }
         else
            break;
      }
      return totalWritten;
   }

   private int fillBuffer() throws java.io.IOException
   {
      int bufferSize = charBuffer.length;
      // After a reset, charsRead lies below maxPos and the read is capped at the characters up to
      // maxPos, but never below 2; maxPos 1000 with charsRead 990 reads 10 characters.
      if ( maxPos > charsRead)
	      if (bufferSize > maxPos - charsRead &&
            maxPos - charsRead <= Integer.MAX_VALUE)
	         bufferSize = Math.max((int) (maxPos - charsRead),2);
      int charCount = source.read(charBuffer,0,bufferSize);
      if (charCount < 0)
         return charCount;
      assert (charCount * 3 <= byteBuffer.length);
      switch (charWidth)
      {
         case 2:
            // two bytes per char, high byte first
            writePos = 0;
            for (int i = 0; i < charCount; i++)
            {
                byteBuffer[writePos++] = (byte)(charBuffer[i] >> 8);
                byteBuffer[writePos++] = (byte)charBuffer[i];
            }
            break;
         case 3:
            writePos = SqlErrors.encodeChars(byteBuffer, 0, byteBuffer.length, 
                                        charBuffer, 0, charCount);
            // The counter changes only when charsRead has reached maxPos, so characters replayed
            // after a reset are not counted twice; the change is three assumed bytes per character
            // minus the bytes produced.
            if (lengthCounter != null && charsRead >= maxPos)
               lengthCounter.consume(charCount * 3 - writePos);
            break;
         case 4:
            try {
               writePos = SqlErrors.decodeChars(byteBuffer, 0, byteBuffer.length,
                                            charBuffer, 0, charCount);
            } catch (SQLException ex) {
               // Conversion errors leave as the exception returned by SqlErrors.wrapError.
               throw SqlErrors.wrapError(ex);
            }
            // At width 4 the counter was not scaled, so the change is the character count minus
            // the bytes produced, which can be negative and then raises the counter.
            if (lengthCounter != null && charsRead >= maxPos)
               lengthCounter.consume(charCount - writePos);
            break;
         default:
            assert (charWidth == 1);
            int writeCount = Math.min(byteBuffer.length, charCount);
            try {
               if (converter != null)
                  writePos = SqlErrors.decodeChars(byteBuffer, 0, charBuffer, 0,
                                                   writeCount, converter);
               else
                  writePos = SqlErrors.decodeChars(byteBuffer, 0, charBuffer, 0,
                                                   writeCount);
               if (lengthCounter != null && charsRead >= maxPos)
                  lengthCounter.consume(writeCount - writePos);
            } catch (SQLException ex) {
               throw SqlErrors.wrapError(ex);
            }
            assert(writePos == writeCount);
      }
      assert (writePos <= byteBuffer.length);
      readPos = 0;
      // charsRead advances by characters, not bytes, and maxPos keeps the furthest position ever
      // read.
      charsRead += charCount;
      if (charsRead > maxPos)
         maxPos = charsRead;
      return charCount;
   }

   public void close() throws java.io.IOException
   {
      source.close();
   }

   public void mark(int readAheadLimit)
   {
      if (readAheadLimit < 0)
         throw new IllegalArgumentException("Read-ahead limit < 0");
      assert (charWidth == 1 || charWidth == 2 ||
            charWidth == 3);
      assert (readPos <= writePos);
      try {
         // The reader's mark limit is in characters: the buffered bytes are subtracted and the
         // rest is divided by the width, with a minimum of 1; a limit of 100 with 20 buffered
         // bytes at width 2 gives 40.
         source.mark(Math.max(1, (readAheadLimit - (writePos - readPos))
                              / charWidth));
         markCharPos = charsRead;
         // The unread buffered bytes are copied aside because resetting the reader only rewinds to
         // the characters after them.
         markBuffer = new byte[writePos - readPos];
         System.arraycopy(byteBuffer, readPos, markBuffer, 0, markBuffer.length);
      } catch (java.io.IOException ex) {}
   }

   public boolean markSupported ()
   {
      return source.markSupported();
   }

   public void reset() throws java.io.IOException
   {
      assert (readPos <= writePos);
      source.reset();
      // Restores the character position and the saved bytes so reading resumes exactly at the
      // mark; with no saved bytes the buffer is simply emptied.
      charsRead = markCharPos;
      if (markBuffer != null)
      {
         System.arraycopy(markBuffer, 0, byteBuffer, 0, markBuffer.length);
         readPos = 0;
         writePos = markBuffer.length;
      }
      else
         readPos = writePos = 0;
   }

   public long skip(long charsToSkip) throws java.io.IOException
   {
      if (charsToSkip < 0)
         throw new IllegalArgumentException("skip value is negative");
      assert (readPos <= writePos);
      long charsSkipped = 0, charCount;
      int result = 0;
      while (charsToSkip > 0 && result >= 0)
      {
	      // Counts buffered bytes, refilling until the count is met or fillBuffer reports end, so
	      // the result can be less than requested.
	      charCount = Math.min(writePos - readPos,charsToSkip);
	      charsSkipped += charCount;
	      readPos += charCount;
	      charsToSkip -= charCount;
	      if (charsToSkip > 0)
		      result = fillBuffer();
      }
      return charsSkipped;
   }

   public int availableNoException()
   {
      int inSource = 0;
      if ((source instanceof PacketConnection))
         inSource =
            ((PacketConnection)source).availableNoException();
      // Buffered bytes plus whatever a packet-based reader reports; any other reader adds 0.
      return writePos - readPos + inSource;
   }

   public void getAnotherPacket(int communicationType) throws SQLException
   {
      if ((source instanceof PacketConnection))
         ((PacketConnection)source).getAnotherPacket(communicationType);
   }
   
   public boolean usesSameConnection(Connection conn)
   {
      // Any reader that is not a PacketConnection gives false.
      if ((source instanceof PacketConnection))
         return ((PacketConnection)source).usesSameConnection(conn);
      else   
         return false;
   }
   
   public void saveToBuffer() throws SQLException
   {
      if ((source instanceof PacketConnection))
         ((PacketConnection)source).saveToBuffer();
   }

}
