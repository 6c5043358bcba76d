package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads groups of bytes from a source stream as big-endian integers and
 * returns each integer as a sequence of bytes. A value whose remaining
 * high part does not fit in a byte is returned as '?'.
 *
 */
class IntByteInputStream extends InputStream {

    InputStream source;
    int width;
    int groupSize;
    byte[] pending;
    int pendingCount; //How many pending

   /** Creates a new instance of IntByteInputStream */
    public IntByteInputStream(InputStream source,
                              int groupSize,
                              int width) {
        this.source = source;
        this.groupSize = groupSize;
        this.width = width;
        // width must be at least 1; width-1 low bytes wait in pending.
        pending = new byte[this.width-1];
        pendingCount = 0; // Nothing pending
   }

   public int read() throws IOException {
      if (pendingCount == 0) {
         int result = 0;
         // groupSize bytes form one big-endian int, so groupSize is at most 4. EOF inside a group
         // drops the partial bytes.
         for (int i = 0; i < groupSize; i++){
            int nextByte = source.read();
            if (nextByte == -1) return -1; // EOF
            result = (result << 8) | (nextByte & 0x00FF);
         }
         for (int j=0; j < pending.length; j++) {
             // low-order bytes are stored first
             pending[pendingCount++] = (byte)(result & 0x00FF);
             result = result >> 8;
         }
         // Only the high byte becomes '?'; the pending low bytes are still returned.
         if (result > 0x00FF) { // Overflow
             return 63; // Question mark
         }
         return result;

      } else { // We have some unsent data
         // Pops the most significant remaining byte first, so output is big-endian: 0x0141 with
         // width 2 gives 0x01, then 0x41.
         return ErrorFactory.unsignedByte(pending[--pendingCount]);
      }
   }
}
