package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.DataTruncation;
import java.util.Arrays;

/**
 * Encodes and decodes column values held in a message buffer. Every column
 * value is preceded by a null-indicator byte.
 */
class ColumnCodec extends IntMap
{

   // Padding for three-byte character units: two zero bytes followed by a blank.

   private final static byte[] blankPattern = {
      0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ',
      0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ',
      0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ',
      0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ',
      0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ',
      0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ',
      0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ',
      0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' ',
      0x00,0x00,' ', 0x00,0x00,' ', 0x00,0x00,' '
   };

   static
   {
      double[] powersOfTen = {1.0, 10.0, 100.0, 1000.0, 10000.0, 100000.0, 1E06, 1E07, 1E08, 1E09, 1E10, 1E11,
            1E12, 1E13, 1E14, 1E15, 1E16, 1E17, 1E18, 1E19, 1E20, 1E21, 1E22, 1E23, 1E24, 1E25, 1E26, 1E27, 1E28,
            1E29, 1E30, 1E31, 1E32, 1E33, 1E34, 1E35, 1E36, 1E37, 1E38, 1E39, 1E40, 1E41, 1E42, 1E43, 1E44, 1E45};
   }

   ColumnCodec(MimBuf b, int count, boolean gravel)
   {
      super(b, count);
   }

   /** Marks the column as NULL by filling its data area with 0xFF. */
   final void setNull(ColumnInfo c)
   {
      int offs = position + c.dataOffset;
      int len = c.getDataLength();
      Arrays.fill(data, offs, offs+len, (byte)0xFF);
   }

   /**
    * Converts column data to a string.
    *
    * @param length maximum number of characters to convert
    * @param type 1 for single-byte data, otherwise multi-byte data
    * @return the decoded string, or null if the column is NULL
    */
   final String getString(ColumnInfo c, int index, int length, int type)
   {
      String s;

      char[] buf = helper.handles.borrowChars(length);
      try {
         int nc;
         if ((nc = readChars(buf, c, index, length, type)) == -1) {
            s = null;
         }
         else {
            s = new String(buf, 0, nc);
         }
      }
      finally {
         helper.handles.releaseChars(buf);
      }
      return s;
   }

   /*
    * Decodes the column characters into buf; returns the character count or -1
    * if the column is NULL.
    */
   final int readChars(char[] buf, ColumnInfo c, int index, int length, int type)
   {
      int nc;
      if (checkNull(c, index)) {
         nc = -1;
      }
      else {
         if (type == 1) {
            ErrorFactory.bytesToChars(buf, 0, data, position+index+1, length);
            nc = length;
         }
         else {
            nc = ErrorFactory.utf8ToChars(buf, 0, data, position+index+1, length);
         }
      }
      return nc;
   }

   /**
    * Returns a stream over the column data, or null if the column is NULL.
    */
   final InputStream openBinaryStream(ColumnInfo c, int length, int charSize)
   {
      if (checkNull(c, c.dataOutOffset) == true) {
         return null;
      }
      return new ColumnInputStream(this, position+c.dataOutOffset+1, length/charSize, charSize == 3, false);
   }

   /**
    * Returns a reader for a character column, or null if the column is NULL.
    */
   final Reader openReader(ColumnInfo c, int length, boolean new_character_set)
      throws java.sql.SQLException
   {
      if (checkNull(c, c.dataOutOffset) == true) {
         return null;
      }
      return new ColumnReader(this, position+c.dataOutOffset+1, new_character_set ? length/3 : length, new_character_set);
   }

   /**
    * Creates a stream for extracting binary data from a BLOB column.
    */
   final InputStream openBlobStream(ColumnInfo c, int length)
      throws java.sql.SQLException
   {
      if (checkNull(c, c.dataOutOffset) == true) {
         return null;
      }
      return new ColumnInputStream(this, position+c.dataOutOffset+1, length, false, true);
   }

   /**
    * Creates a stream for extracting character data from a CLOB column.
    */
   final InputStream openClobStream(ColumnInfo c, int length)
      throws java.sql.SQLException
   {
      if (checkNull(c, c.dataOutOffset) == true) {
         return null;
      }
      return new ColumnInputStream(this, position+c.dataOutOffset+1, length/3, true, true);
   }

   // Spaces for char, zero byte for binary data.

   private void padSpaces(int data_offset, int start, int end)
   {
      int offset = data_offset;
      for (int i=start; i<end; ++i) {
         data[offset++] = ' ';
      }
   }

   private void padZeros(int data_offset, int start, int end)
   {
      int offset = data_offset;
      for (int i=start; i<end; ++i) {
         data[offset++] = 0;
      }
   }

   final int setStreamWithLength(ColumnInfo c, int length, InputStream x, int stream_length)
      throws java.sql.SQLException
   {
      if (x == null) {
         setNull(c);
         return -1;
      }
      if (stream_length > length) {
         throw new DataTruncation(c.columnIndex, true, false, stream_length, length);
      }
      int offset = position+c.dataOffset;
      data[offset++] = 0; // set null indicator to NOT NULL
      int bytes = 0;
      try {
         int n;
         while (bytes < stream_length && (n = x.read(data, offset+bytes, stream_length-bytes)) != -1) {
            bytes += n;
         }
      }
      catch (UnsupportedEncodingIOException e) {
         throw ErrorFactory.exception(-22052);
      }
      catch (IOException ex) {
         throw ErrorFactory.exception(-22046);
      }
      if (bytes != stream_length || bytes == -1) {
         if (bytes == -1) {
            bytes = 0;
         }
         throw ErrorFactory.exceptionWithTwoArgs(-22089, String.valueOf(bytes), String.valueOf(stream_length));
      }
      int i = offset + bytes;
      if (c instanceof CharColumn) {
         padSpaces(i, stream_length, length);
      }
      else if (c instanceof BinaryType) {
         padZeros(i, stream_length, length);
      }
      return bytes;
   }

   final int setStream(ColumnInfo c, int length, InputStream x)
      throws java.sql.SQLException
   {
      if (x == null) {
         setNull(c);
         return -1;
      }
      int offset = position+c.dataOffset;
      data[offset++] = 0; // set null indicator to NOT NULL

      int allbytes = 0;
      int n = 0;
      try {
         while (allbytes < length && (n = x.read(data, offset+allbytes, length-allbytes)) != -1) {
            allbytes += n;
         }
      }
      catch (UnsupportedEncodingIOException e) {
         throw ErrorFactory.exception(-22052);
      }
      catch (IOException ex) {
         throw ErrorFactory.exception(-22046);
      }
      if (n != -1) {
         throw new DataTruncation(c.columnIndex, true, false, length, -1);
      }

      // Pad the field, report the actual length.

      if (c instanceof CharColumn) {
         padSpaces(offset+allbytes, allbytes, length);
      }
      else if (c instanceof BinaryType) {
         padZeros(offset+allbytes, allbytes, length);
      }
      return allbytes;
   }

   // Lob streaming -- up or down.

   final LobStream getLobStream(Session s, ColumnInfo c, long length)
      throws java.sql.SQLException
   {
      byte[] h = new byte[12];
      if (getLobLocator(c, h , 0)) {
         return new LobStream(helper, s, s.getStatementId(), c.columnIndex, h, length);
      }
      else {
         return null;
      }
   }

   final long setLobStream(Session s, ColumnInfo c, InputStream x, long length)
      throws java.sql.SQLException
   {
      if (x == null) {
         setNull(c);
         return -1L;
      }
      return writeLobStream(s, s.getStatementId(), c.columnIndex, data, position+c.dataOffset, length, x, 1L, length);
   }

   /**
    * Copies the 12-byte LOB locator into b; returns false if the column is NULL.
    */
   final boolean getLobLocator(ColumnInfo c, byte[] b, int index)
   {
      if (checkNull(c, c.dataOutOffset+12)) {
         return false;
      }
      else {
         copyToArray(position+c.dataOutOffset, 12, b, 0);
         return true;
      }
   }

   /**
    * Sends the content of a string to a LOB column in chunks. A charSize of 1
    * means one byte per character.
    */
   final long setLobString(Session s, ColumnInfo c, String x, int charSize)
      throws java.sql.SQLException
   {
      int length = x.length();
      if (length == 0) {
         // an empty string leaves a zeroed locator
         for (int i=position+c.dataOffset; i<position+c.dataOffset+12; ++i) {
            data[i] = 0;
         }
         return 0;
      }
      else {
         MimBuf b = helper.lobBuffer();
         int offset = b.dataStart();
         int buflen = b.dataSpace();
         int total = 0;
         int chunk = Math.min(length, buflen/charSize);
         char[] buf = helper.handles.borrowChars(chunk);
         int nc = 0;
         for (int start=0; start<length; start+=nc) {
            nc = Math.min(chunk, length-start);
            x.getChars(start, start+nc, buf, 0);

            // A high surrogate that ends a chunk other than the last one is left
            // for the next chunk, so a pair is never split.

            if (Character.isHighSurrogate(buf[nc-1])) {
               if (start+nc < length) {
                  --nc;
               }
            }
            int bytes;
            int remaining = 0;
            if (charSize == 1) {
               ErrorFactory.charsToBytes(b.data, offset, buf, 0, nc);
               bytes = nc;
               total = length;
            }
            else {
               bytes = ErrorFactory.charsToUtf8(b.data, offset, buflen, buf, 0, nc);
               total += bytes;

               if (start+nc <= length) {
                  remaining += ErrorFactory.encodedLength(x, start+nc, length-1, buf);
               }
            }
            b.writeLobBytes(/* Session */ s,
                            s.getStatementId(),
                            c.columnIndex,
                            data,
                            position+c.dataOffset,
                            total + remaining,
                            0L,
                            bytes);
         }
         helper.handles.releaseChars(buf);
         return total;
      }
   }

   // Writes a single-byte string, blank-padded to the column length.

   final int setFixedString(ColumnInfo c, int length, String x)
      throws java.sql.SQLException
   {
      int chars = -1;
      if (x == null) {
         setNull(c);
      }
      else {
         if (x.length() > length) {
            throw ErrorFactory.exception(-22048);
         }
         else {
            int offset = position+c.dataOffset;
            chars = x.length();
            data[offset++] = 0; // set null indicator to NOT NULL

            char[] buf = helper.handles.borrowChars(chars);
            try {
               x.getChars(0, chars, buf, 0);
               ErrorFactory.charsToBytes(data, offset, buf, 0, chars);
            }
            finally {
               helper.handles.releaseChars(buf);
            }
            offset += chars;
            int pad = length - chars;
            Arrays.fill(data, offset, offset+pad, (byte)' ');
         }
      }
      return chars;
   }

   // Writes a string with up to three bytes per character, padded with the
   // blank pattern.

   final int setDecimalString(ColumnInfo c, int length, String x)
      throws java.sql.SQLException
   {
      int chars = -1;
      if (x == null) {
         setNull(c);
      }
      else {
         int offset = position+c.dataOffset;
         int max_offset = offset+1+3*length; // include null indicator byte
         data[offset++] = 0; // set null indicator to NOT NULL
         int len = x.length();
         char[] buf = helper.handles.borrowChars(len);
         try {
            x.getChars(0, len, buf, 0);
            int codes;
            if ((codes = ErrorFactory.charsToUtf8(data, offset, max_offset, buf, 0, len)) < 0) {
               throw ErrorFactory.exception(-22048);
            }
            offset += codes;

            // Bytes written, counted from the null indicator, in 3-byte units.

            chars = (offset - position - c.dataOffset) / 3;
         }
         finally {
            helper.handles.releaseChars(buf);
         }
         while (offset < max_offset) {
            int len_bytes = max_offset-offset;
            if (len_bytes > blankPattern.length) {
               len_bytes = blankPattern.length;
            }
            System.arraycopy(blankPattern, 0, data, offset, len_bytes);
            offset += len_bytes;
         }
      }
      return chars;
   }

   // Getter for binary data.

   final byte[] getBytes(ColumnInfo c, int length)
   {
      byte[] ret;
      if (checkNull(c, c.dataOutOffset)) {
         ret = null;
      }
      else {
         ret = new byte[length];
         int offset = position+c.dataOutOffset+1;
         System.arraycopy(data, offset, ret, 0, length);
      }
      return ret;
   }

   /**
    * Converts a packed decimal value to a string. A scale of -2 yields the
    * integer part only, -1 yields a scientific form.
    */
   final String getNumericString(ColumnInfo c, int length, int scale)
   {
      if (checkNull(c, c.dataOutOffset)) {
         return null;
      }
      int pos = position+c.dataOutOffset;
      if (data[pos] == -128) {
         if (scale == -2) {
            return "0";
         }
         if (scale == -1) {
            return "0.";
         }
         return "0." + ErrorFactory.repeat('0', scale);
      }
      int negative = data[pos] > 0 ? 1 : 0;
      int exponent = readExponent(pos);
      int flip = negative != 0 ? 255 : 0;
      StringBuffer buf = new StringBuffer(length + 8);
      int leadingZeros;
      int pointAt;
      int count;
      if (scale == -2) {
         if (exponent <= 0) {
            return "0";
         }
         leadingZeros = 0;
         pointAt = -1;
         count = exponent;
      }
      else if (scale == -1) {
         leadingZeros = 0;
         pointAt = 1;
         count = length;
      }
      else if (exponent > 0) {
         leadingZeros = 0;
         pointAt = exponent;
         count = exponent + scale;
      }
      else {
         leadingZeros = 1 - exponent;
         pointAt = 1;
         count = scale + 1;
      }
      if (negative != 0) {
         buf.append('-');
      }
      ++pos;
      int lowNibble = 1;
      int trailingZeros = 0;
      for (; count > 0; --count) {
         if (pointAt-- == 0) {
            buf.append('.');
            trailingZeros = 0;
         }
         char ch;
         if (--leadingZeros >= 0) {
            ch = '0';
         }
         else if (--length < 0) {
            ch = '0';
         }
         else {
            if (lowNibble != 0) {
               ch = (char) ('0' + ((flip ^ data[pos]) & 0xf));
               ++pos;
            }
            else {
               ch = (char) ('0' + ((flip ^ data[pos]) >> 4 & 0xf));
            }
            lowNibble = lowNibble == 0 ? 1 : 0;
         }
         buf.append(ch);
         if (ch == '0') {
            ++trailingZeros;
         }
         else {
            trailingZeros = 0;
         }
      }
      if (scale == -1) {
         if (trailingZeros > 0) {
            buf.setLength(buf.length() - trailingZeros);
         }
         if (exponent != 1) {
            buf.append('E');
            buf.append(exponent - 1);
         }
         else if (pointAt == 0) {
            buf.append('.');
         }
      }
      return buf.toString();
   }

   /**
    * Parses a decimal string and stores it as packed decimal.
    */
   final void setNumeric(NumericColumn c, String x) throws java.sql.SQLException
   {
      if (x == null) {
         setNull(c);
         return;
      }
      int offset = c.dataOffset;
      int precision = c.getPrecision();
      int scale = c.getScale();
      int length = x.length();
      char[] buf = helper.handles.borrowChars(length + 1);
      int in = 0;          // read position
      int out = 0;         // kept digits, stored from the start of buf
      int fraction = -1;   // digits after the point, -1 before any point
      boolean seenDigit = false;
      int digits = 0;
      int trailingZeros = 0;
      int exponent = 0;
      x.getChars(0, length, buf, 0);
      buf[length] = '\0';
      char ch = buf[in++];
      while (Character.isSpaceChar(ch)) {
         ch = buf[in++];
      }
      boolean negative = ch == '-';
      if (negative || ch == '+') {
         ch = buf[in++];
      }
      while (ch == '0') {
         seenDigit = true;
         ch = buf[in++];
      }
      if (ch == '.') {
         ch = buf[in++];
         fraction = 0;
         while (ch == '0') {
            seenDigit = true;
            ++fraction;
            ch = buf[in++];
         }
      }
      for (;;) {
         if (ch >= '0' && ch <= '9') {
            if (digits < precision) {
               buf[out++] = ch;
            }
            else if (scale >= 0 && ch != '0') {
               helper.handles.releaseChars(buf);
               throw ErrorFactory.exceptionWithThreeArgs(-22039, x, String.valueOf(precision), String.valueOf(scale));
            }
            seenDigit = true;
            if (fraction >= 0) {
               ++fraction;
            }
            ++digits;
            trailingZeros = ch == '0' ? trailingZeros + 1 : 0;
         }
         else if (ch == '.') {
            if (fraction >= 0) {
               helper.handles.releaseChars(buf);
               throw ErrorFactory.exceptionWithArg(-22038, x);
            }
            fraction = 0;
         }
         else {
            if (!seenDigit) {
               helper.handles.releaseChars(buf);
               throw ErrorFactory.exceptionWithArg(-22038, x);
            }
            if (ch == 'E' || ch == 'e') {
               if (digits == 0 && !seenDigit) {
                  helper.handles.releaseChars(buf);
                  throw ErrorFactory.exceptionWithArg(-22038, x);
               }
               ch = buf[in++];
               boolean negativeExponent = ch == '-';
               if (negativeExponent || ch == '+') {
                  ch = buf[in++];
               }
               for (; ch >= '0' && ch <= '9'; ch = buf[in++]) {
                  if ((exponent = exponent * 10 + (ch - '0')) > 1000000) {
                     helper.handles.releaseChars(buf);
                     throw ErrorFactory.exceptionWithArg(-22038, x);
                  }
               }
               if (negativeExponent) {
                  exponent = -exponent;
               }
            }
            if (ch != '\0') {
               helper.handles.releaseChars(buf);
               throw ErrorFactory.exceptionWithArg(-22038, x);
            }
            if (digits == 0) {
               helper.handles.releaseChars(buf);
               setZero(offset, precision);
               return;
            }
            if (fraction < 0) {
               fraction = 0;
            }
            int magnitude = exponent + digits - fraction;
            if (scale >= 0 && (scale < digits - trailingZeros - magnitude || magnitude > precision - scale)) {
               helper.handles.releaseChars(buf);
               throw ErrorFactory.exceptionWithThreeArgs(-22039, x, String.valueOf(precision), String.valueOf(scale));
            }
            if (magnitude <= 1000 && magnitude > -999) {
               int pos = position + offset;
               int end = pos + precision / 2 + 2;
               writeHeader(pos, magnitude, negative, buf[0] - '0');
               pos += 2;
               buf[out] = '0';
               if (negative) {
                  for (int k=1; k<out; k+=2) {
                     data[pos++] = (byte) ~((buf[k] - '0') << 4 | (buf[k+1] - '0'));
                  }
                  while (pos < end) {
                     data[pos++] = -1;
                  }
               }
               else {
                  for (int k=1; k<out; k+=2) {
                     data[pos++] = (byte) ((buf[k] - '0') << 4 | (buf[k+1] - '0'));
                  }
                  while (pos < end) {
                     data[pos++] = 0;
                  }
               }
               helper.handles.releaseChars(buf);
               return;
            }
            helper.handles.releaseChars(buf);
            throw ErrorFactory.exceptionWithArg(-22038, x);
         }
         ch = buf[in++];
      }
   }

   /**
    * Stores a long value as packed decimal.
    */
   final void setNumericFromLong(NumericColumn c, long x) throws java.sql.SQLException
   {
      int offset = c.dataOffset;
      int precision = c.getPrecision();
      int scale = c.getScale();
      if (x == 0L) {
         setZero(offset, precision);
         return;
      }
      byte[] digitBuf = helper.handles.borrowBytes(25);
      int n = 0;
      long v = x;
      int pos = position + offset;
      boolean negative = x < 0L;
      // Digits are taken from a non-positive value so that Long.MIN_VALUE works.
      if (!negative) {
         v = -x;
      }
      digitBuf[0] = 0;
      for (; v < 0L; v /= 10L) {
         ++n;
         digitBuf[n] = (byte) -(v % 10L);
      }
      if (scale >= 0 && n > precision - scale) {
         throw ErrorFactory.exception(-22047);
      }
      writeHeader(pos, n, negative, digitBuf[n]);
      pos += 2;
      int end = pos + precision / 2;
      if (negative) {
         while (n > 1) {
            n -= 2;
            data[pos++] = (byte) ~(digitBuf[n] | digitBuf[n+1] << 4);
         }
         while (pos < end) {
            data[pos++] = -1;
         }
      }
      else {
         while (n > 1) {
            n -= 2;
            data[pos++] = (byte) (digitBuf[n] | digitBuf[n+1] << 4);
         }
         while (pos < end) {
            data[pos++] = 0;
         }
      }
      helper.handles.releaseBytes(digitBuf);
   }

   final void writeInt(int offset, int size, int value) throws java.sql.SQLException
   {
      writeLong(offset, size, (long) value);
   }

   /**
    * Writes a big-endian integer of the given byte size with the sign bit
    * inverted. An odd size starts with a zero pad byte.
    */
   final void writeLong(int offset, int size, long value) throws java.sql.SQLException
   {
      int pos = position + offset;
      long mask = 127L;
      int shift = 0;
      if ((size & 1) != 0) {
         data[pos++] = 0;
      }
      for (int i=1; i<(size & ~1); ++i) {
         mask = mask << 8 | 0xffL;
         shift += 8;
      }
      if (value >= 0L && (value & ~mask) != 0L || value < 0L && (~value & ~mask) != 0L) {
         throw ErrorFactory.exception(-22047);
      }
      data[pos] = (byte) (value >> shift & 0xffL ^ 0x80L);
      for (int i=size & ~1; i>1; --i) {
         value <<= 8;
         data[++pos] = (byte) (value >> shift & 0xffL);
      }
   }

   /**
    * Converts a packed decimal value to a long, truncating any fraction with a
    * warning.
    */
   final long getLong(ColumnInfo c, int length) throws java.sql.SQLException
   {
      if (checkNull(c, c.dataOutOffset)) {
         return 0L;
      }
      int pos = position + c.dataOutOffset;
      if (data[pos] == -128) {
         return 0L;
      }
      int negative = data[pos] > 0 ? 1 : 0;
      int flip = negative != 0 ? 255 : 0;
      long limit = negative != 0 ? Long.MIN_VALUE : -9223372036854775807L;
      int exponent = readExponent(pos);
      long value = 0L;
      int i = 0;
      int fractionLost = 0;
      ++pos;
      // The value is accumulated as a negative number.
      for (; i < length; ++i) {
         int digit = (data[pos++] ^ flip) & 0xf;
         if (exponent > 0) {
            if (value < -922337203685477580L) {
               throw ErrorFactory.exception(-22047);
            }
            long next = 10L * value;
            --exponent;
            if (next < limit + digit) {
               throw ErrorFactory.exception(-22047);
            }
            value = next - digit;
         }
         else if (digit > 0) {
            fractionLost = 1;
         }
         if (++i >= length) {
            break;
         }
         digit = (data[pos] ^ flip) >> 4 & 0xf;
         if (exponent > 0) {
            if (value < -922337203685477580L) {
               throw ErrorFactory.exception(-22047);
            }
            long next = 10L * value;
            --exponent;
            if (next < limit + digit) {
               throw ErrorFactory.exception(-22047);
            }
            value = next - digit;
         }
         else if (digit > 0) {
            fractionLost = 1;
         }
      }
      if (fractionLost != 0 && c.owner != null) {
         c.owner.addWarning(ErrorFactory.toWarning(ErrorFactory.exception(-22040)));
      }
      while (exponent > 0) {
         --exponent;
         if (value < -922337203685477580L) {
            throw ErrorFactory.exception(-22047);
         }
         value = 10L * value;
      }
      if (negative != 0) {
         return value;
      }
      return -value;
   }

   final int readInt(int offset, int size) throws java.sql.SQLException
   {
      assert size == 2 || size == 3 || size == 4 || size == 5;
      int pos = position + offset + (size & 1);
      int sign = 0;
      if ((data[pos] & 0x80) == 0) {
         sign = -1;
      }
      int value = sign << 7 | data[pos] & 0x7f;
      for (int i=size & ~1; i>1; --i) {
         value = value << 8 | data[++pos] & 0xff;
      }
      return value;
   }

   final long readLong(int offset, int size) throws java.sql.SQLException
   {
      assert size == 2 || size == 3 || size == 4 || size == 5 || size == 8 || size == 9;
      int pos = position + offset + (size & 1);
      long sign = 0L;
      if ((data[pos] & 0x80) == 0) {
         sign = -1L;
      }
      long value = sign << 7 | data[pos] & 0x7f;
      for (int i=size & ~1; i>1; --i) {
         value = value << 8 | data[++pos] & 0xff;
      }
      return value;
   }

   /**
    * Converts a packed decimal value to a double by building the IEEE 754 bit
    * pattern directly.
    */
   final double getDouble(ColumnInfo c, int length) throws java.sql.SQLException
   {
      if (checkNull(c, c.dataOutOffset)) {
         return 0.0;
      }
      int pos = position + c.dataOutOffset;
      if (data[pos] == -128) {
         return 0.0;
      }
      int negative = data[pos] > 0 ? 1 : 0;
      int flip = negative == 1 ? 255 : 0;
      int maxDigits = length > 19 ? 19 : length;
      int exponent = readExponent(pos);
      long binaryExponent = 1023L;
      long mantissa = 0L;
      long remainder = 0L;
      long divisor = 1L;
      int carry = 1;
      int overflow = 0;
      int digitNo = 0;
      ++pos;
      for (; exponent > 0; --exponent) {
         int digit = 0;
         if (digitNo < maxDigits && overflow == 0) {
            if ((digitNo & 1) == 0) {
               digit = (data[pos++] ^ flip) & 0xf;
            }
            else {
               digit = (data[pos] ^ flip) >> 4 & 0xf;
            }
            ++digitNo;
         }
         while (mantissa > 922337203685477570L) {
            overflow = 1;
            carry += (int) (mantissa & 1L);
            if (carry > 1) {
               mantissa += 1L;
               carry -= 2;
            }
            mantissa >>= 1;
            binaryExponent += 1L;
         }
         mantissa = mantissa * 10L + digit;
      }
      for (; exponent < 0; ++exponent) {
         while (divisor > 922337203685477570L) {
            carry += (int) (divisor & 1L);
            if (carry > 1) {
               divisor += 1L;
               carry -= 2;
            }
            divisor >>= 1;
            binaryExponent -= 1L;
         }
         divisor *= 10L;
      }
      while ((mantissa & ~0xfffffffffffffL) == 0L) {
         int digit = 0;
         if (digitNo < maxDigits && overflow == 0) {
            if ((digitNo & 1) == 0) {
               digit = (data[pos++] ^ flip) & 0xf;
            }
            else {
               digit = (data[pos] ^ flip) >> 4 & 0xf;
            }
            ++digitNo;
         }
         while (divisor > 922337203685477570L && (mantissa & ~0xfffffffffffffL) == 0L) {
            carry += (int) (divisor & 1L);
            if (carry > 1) {
               divisor += 1L;
               carry -= 2;
            }
            divisor >>= 1;
            mantissa <<= 1;
            binaryExponent -= 1L;
            if (remainder >= divisor) {
               mantissa |= 1L;
               remainder -= divisor;
            }
         }
         if ((mantissa & ~0xfffffffffffffL) == 4503599627370496L && remainder << 1 > divisor) {
            mantissa += 1L;
         }
         remainder = remainder * 10L + digit;
         divisor *= 10L;
      }
      long bits = mantissa >> 1;
      while (bits > 0L) {
         bits >>= 1;
         binaryExponent += 1L;
      }
      for (; (mantissa & ~0x1fffffffffffffL) != 0L; mantissa >>= 1) {
         carry += (int) (mantissa & 1L);
         if (carry > 1) {
            mantissa += 1L;
            carry -= 2;
         }
      }
      if (mantissa != 0L && binaryExponent > 0L) {
         while ((mantissa & ~0xfffffffffffffL) == 0L) {
            mantissa <<= 1;
         }
      }
      if (binaryExponent < 0L) {
         mantissa >>= (int) -(binaryExponent - 1L);
         binaryExponent = 0L;
      }
      double result = Double.longBitsToDouble(negative << 63 & 0x8000000000000000L
            | binaryExponent << 52 & 0x7ff0000000000000L | mantissa & 0xfffffffffffffL);
      if (binaryExponent > 2046L) {
         result = negative == 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
      }
      return result;
   }

   // Stores a packed decimal zero.

   private void setZero(int offset, int precision)
   {
      int pos = position + offset;
      data[pos++] = -128;
      for (int i=0; i<=precision/2; ++i) {
         data[pos++] = 0;
      }
   }

   // Writes the biased 12-bit exponent and the first digit; negative values are
   // stored complemented.

   private void writeHeader(int pos, int exponent, boolean negative, int firstDigit)
   {
      exponent += 3072;
      if (negative) {
         data[pos] = (byte) ~(exponent >> 4);
         data[pos+1] = (byte) ~(exponent << 4 | firstDigit);
         return;
      }
      data[pos] = (byte) (exponent >> 4);
      data[pos+1] = (byte) (exponent << 4 | firstDigit);
   }

   private int readExponent(int pos)
   {
      int exponent;
      if ((exponent = (data[pos] & 0xff) << 4 | (data[pos+1] & 0xf0) >> 4) < 2048) {
         exponent ^= 0xfff;
      }
      return exponent - 3072;
   }

   final boolean checkNull(ColumnInfo c, int offset)
   {
      boolean isNull = data[position + offset] == -1;
      if (c.owner != null) {
         c.owner.setWasNull(isNull);
      }
      return isNull;
   }

   protected final boolean getBoolean(ColumnInfo c)
   {
      if (c.owner != null) {
         c.owner.setWasNull(data[position + c.dataOutOffset] == -1);
      }
      if (data[position + c.dataOutOffset] == -64) {
         return true;
      }
      return false;
   }

   protected final void setBoolean(ColumnInfo c, boolean value)
   {
      data[position + c.dataOffset] = (byte) (value ? -64 : -128);
   }

   /**
    * Formats a DATE (12), TIME (13) or TIMESTAMP (14) value.
    */
   public final String getDateTimeString(ColumnInfo c, int length, int fractionDigits, int type)
      throws java.sql.SQLException
   {
      if (checkNull(c, c.dataOutOffset)) {
         return null;
      }
      int pos = position + c.dataOutOffset;
      int exponent = readExponent(pos);
      ++pos;
      String tail = "";
      int i = 1;
      int width;
      switch (type) {
         case 12:
            width = 8;
            break;
         case 13:
            width = 6;
            break;
         case 14:
            width = 14;
            break;
         default:
            throw ErrorFactory.exception(-22046);
      }
      String digits;
      int count;
      if (helper.serverVersion() < 40 && exponent < 0) {
         digits = ErrorFactory.repeat('0', width - exponent - 1) + tail;
         count = length - (width - exponent - 1);
      }
      else {
         digits = ErrorFactory.repeat('0', width - exponent) + tail;
         count = length - (width - exponent);
      }
      for (; i <= count; ++i) {
         byte b = data[pos + i/2];
         if (i % 2 == 0) {
            digits = digits + (byte) (b >> 4 & 0xf);
         }
         else {
            digits = digits + (byte) (b & 0xf);
         }
      }
      String s;
      switch (type) {
         case 12:
            s = digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6, 8);
            break;
         case 13:
            s = digits.substring(0, 2) + ":" + digits.substring(2, 4) + ":" + digits.substring(4, 6);
            if (fractionDigits > 0) {
               s = s + "." + digits.substring(6, fractionDigits + 6);
            }
            break;
         case 14:
            s = digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6, 8) + " "
                  + digits.substring(8, 10) + ":" + digits.substring(10, 12) + ":" + digits.substring(12, 14);
            if (fractionDigits > 0) {
               s = s + "." + digits.substring(14, fractionDigits + 14);
            }
            break;
         default:
            throw ErrorFactory.exception(-22046);
      }
      return s;
   }

   /**
    * Parses a DATE (12), TIME (13) or TIMESTAMP (14) string and stores it as
    * packed decimal digits.
    */
   final void setDateTime(ColumnInfo c, int length, int fractionDigits, int type, String x)
      throws java.sql.SQLException
   {
      if (x == null) {
         setNull(c);
         return;
      }
      String s = x.trim();
      String[] fields = splitFields(type, fractionDigits, s);
      long[] values = helper.handles.borrowLongs(10);
      byte[] daysInMonth = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
      String digits;
      switch (type) {
         case 12:
            if (fields[0].length() == 4 && fields[1].length() == 2 && fields[2].length() == 2) {
               try {
                  values[0] = Long.parseLong(fields[0]);
                  values[1] = Long.parseLong(fields[1]);
                  values[2] = Long.parseLong(fields[2]);
               }
               catch (NumberFormatException e) {
                  throw ErrorFactory.conversionError(s, type, e.getMessage());
               }
               if (values[0] <= 9999L && values[0] >= 1L && values[1] <= 12L && values[1] >= 1L) {
                  if (values[2] >= 1L && values[2] <= daysInMonth[(int) values[1]]
                        || values[1] == 2L && values[2] == 29L && isLeapYear((int) values[0])) {
                     digits = fields[0] + fields[1] + fields[2];
                     break;
                  }
                  throw ErrorFactory.exception(-22045);
               }
               throw ErrorFactory.exception(-22045);
            }
            throw ErrorFactory.conversionError(s, type, "Date not on YYYY-MM-DD format.");
         case 13:
            if (fields[0].length() == 2 && fields[1].length() == 2 && fields[2].length() == 2) {
               try {
                  values[0] = Long.parseLong(fields[0]);
                  values[1] = Long.parseLong(fields[1]);
                  values[2] = Long.parseLong(fields[2]);
                  if (fields[3].length() > 0) {
                     values[3] = Long.parseLong(fields[3]);
                  }
               }
               catch (NumberFormatException e) {
                  throw ErrorFactory.conversionError(s, type, e.getMessage());
               }
               if (values[0] <= 23L && values[0] >= 0L && values[1] <= 59L && values[1] >= 0L && values[2] <= 59L
                     && values[2] >= 0L && values[3] <= 999999999L && values[3] >= 0L) {
                  if (fields[3].length() > fractionDigits) {
                     if (values[3] != 0L) {
                        throw ErrorFactory.exception(-22061);
                     }
                     fields[3] = ErrorFactory.repeat('0', fractionDigits);
                  }
                  digits = fields[0] + fields[1] + fields[2] + fields[3];
                  break;
               }
               throw ErrorFactory.exception(-22045);
            }
            throw ErrorFactory.conversionError(s, type, "Time not on HH:MM:SS format");
         case 14:
            if (fields[0].length() == 4 && fields[1].length() == 2 && fields[2].length() == 2
                  && fields[3].length() == 2 && fields[4].length() == 2 && fields[5].length() == 2) {
               try {
                  values[0] = Long.parseLong(fields[0]);
                  values[1] = Long.parseLong(fields[1]);
                  values[2] = Long.parseLong(fields[2]);
                  values[3] = Long.parseLong(fields[3]);
                  values[4] = Long.parseLong(fields[4]);
                  values[5] = Long.parseLong(fields[5]);
                  if (fields[6].length() > 0) {
                     values[6] = Long.parseLong(fields[6]);
                  }
               }
               catch (NumberFormatException e) {
                  throw ErrorFactory.conversionError(s, type, e.getMessage());
               }
               if (values[0] <= 9999L && values[0] >= 1L && values[1] <= 12L && values[1] >= 1L) {
                  if (values[2] >= 1L && values[2] <= daysInMonth[(int) values[1]]
                        || values[1] == 2L && values[2] == 29L && isLeapYear((int) values[0])) {
                     if (values[3] <= 23L && values[3] >= 0L && values[4] <= 59L && values[4] >= 0L
                           && values[5] <= 59L && values[5] >= 0L && values[6] <= 999999999L && values[6] >= 0L) {
                        if (fields[6].length() > fractionDigits) {
                           if (values[6] != 0L) {
                              throw ErrorFactory.exception(-22061);
                           }
                           fields[6] = ErrorFactory.repeat('0', fractionDigits);
                        }
                        digits = fields[0] + fields[1] + fields[2] + fields[3] + fields[4] + fields[5] + fields[6];
                        break;
                     }
                     throw ErrorFactory.exception(-22045);
                  }
                  throw ErrorFactory.exception(-22045);
               }
               throw ErrorFactory.exception(-22045);
            }
            throw ErrorFactory.conversionError(s, type, "Timestamp not on YYYY-MM-DD HH:MM:SS format");
         default:
            throw ErrorFactory.exception(-22046);
      }
      byte[] bytes;
      int count;
      if ((count = (bytes = ErrorFactory.toBytes(digits)).length) > length) {
         throw ErrorFactory.exception(-22046);
      }
      int k;
      for (k = 0; k < count && bytes[k] == '0'; ++k) {
      }
      if (k == count) {
         setZero(c.dataOffset, length);
      }
      else {
         int pos = position + c.dataOffset;
         writeHeader(pos, count - fractionDigits - k, false, bytes[k] - '0');
         pos += 2;
         int end = pos + length / 2;
         for (; k + 2 < count; k += 2) {
            data[pos++] = (byte) ((bytes[k+1] - '0') << 4 | (bytes[k+2] - '0'));
         }
         if (k + 1 < count) {
            data[pos++] = (byte) ((bytes[k+1] - '0') << 4);
         }
         while (pos < end) {
            data[pos++] = 0;
         }
      }
      helper.handles.releaseLongs(values);
   }

   private static boolean isLeapYear(int year)
   {
      if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
         return true;
      }
      return false;
   }

   /**
    * Formats an INTERVAL value; the types 15 to 27 select the interval fields.
    */
   public final String getIntervalString(ColumnInfo c, int fractionDigits, int type)
      throws java.sql.SQLException
   {
      if (checkNull(c, c.dataOutOffset)) {
         return null;
      }
      int pos = position + c.dataOutOffset;
      int exponent = readExponent(pos);
      int negative = data[pos] > 0 ? 1 : 0;
      int flip = negative != 0 ? 255 : 0;
      long value = 0L;
      String fraction = "";
      String prefix = "";
      int i = 1;
      if (data[pos] == -128) {
         value = 0L;
         fraction = ErrorFactory.repeat('0', fractionDigits);
      }
      else {
         ++pos;
         for (; i <= exponent; ++i) {
            byte b = (byte) (data[pos + i/2] ^ flip);
            long shifted = value * 10L;
            if (i % 2 == 0) {
               value = shifted + (byte) (b >> 4 & 0xf);
            }
            else {
               value = shifted + (byte) (b & 0xf);
            }
         }
         if (exponent < 0) {
            fraction = fraction + ErrorFactory.repeat('0', -exponent);
         }
         for (; i <= exponent + fractionDigits; ++i) {
            byte b = (byte) (data[pos + i/2] ^ flip);
            if (i % 2 == 0) {
               fraction = fraction + (byte) (b >> 4 & 0xf);
            }
            else {
               fraction = fraction + (byte) (b & 0xf);
            }
         }
      }
      String s;
      switch (type) {
         case 15:
            s = prefix + value / 12L;
            break;
         case 16:
            s = prefix + value;
            break;
         case 17:
            s = prefix + value / 86400L;
            break;
         case 18:
            s = prefix + value / 3600L;
            break;
         case 19:
            s = prefix + value / 60L;
            break;
         case 20:
            s = prefix + value;
            if (fractionDigits > 0) {
               s = s + "." + fraction;
            }
            break;
         case 21:
            s = value / 12L + "-" + ErrorFactory.zeroPad(value % 12L, 2);
            break;
         case 22:
            {
               long days = value / 86400L;
               long hours = (value - 86400L * days) / 3600L;
               s = days + " " + ErrorFactory.zeroPad(hours, 2);
               break;
            }
         case 23:
            {
               long days = value / 86400L;
               long hours = (value - 86400L * days) / 3600L;
               long minutes = (value - 86400L * days - hours * 3600L) / 60L;
               s = days + " " + ErrorFactory.zeroPad(hours, 2) + ":" + ErrorFactory.zeroPad(minutes, 2);
               break;
            }
         case 24:
            {
               long days = value / 86400L;
               long hours = (value - 86400L * days) / 3600L;
               long minutes = (value - 86400L * days - hours * 3600L) / 60L;
               s = days + " " + ErrorFactory.zeroPad(hours, 2) + ":" + ErrorFactory.zeroPad(minutes, 2) + ":"
                     + ErrorFactory.zeroPad(value - 86400L * days - hours * 3600L - minutes * 60L, 2);
               if (fractionDigits > 0) {
                  s = s + "." + fraction;
               }
               break;
            }
         case 25:
            {
               long hours = value / 3600L;
               long minutes = (value - hours * 3600L) / 60L;
               s = hours + ":" + ErrorFactory.zeroPad(minutes, 2);
               break;
            }
         case 26:
            {
               long hours = value / 3600L;
               long minutes = (value - hours * 3600L) / 60L;
               s = hours + ":" + ErrorFactory.zeroPad(minutes, 2) + ":"
                     + ErrorFactory.zeroPad(value - hours * 3600L - minutes * 60L, 2);
               if (fractionDigits > 0) {
                  s = s + "." + fraction;
               }
               break;
            }
         case 27:
            {
               long minutes = value / 60L;
               s = minutes + ":" + ErrorFactory.zeroPad(value - minutes * 60L, 2);
               if (fractionDigits > 0) {
                  s = s + "." + fraction;
               }
               break;
            }
         default:
            throw ErrorFactory.exception(-22046);
      }
      if (negative != 0) {
         s = "-" + s;
      }
      return s;
   }

   /**
    * Parses an INTERVAL string, converts it to months or seconds and stores it
    * as packed decimal.
    */
   final void setInterval(ColumnInfo c, int length, int fractionDigits, int type, String x)
      throws java.sql.SQLException
   {
      if (x == null) {
         setNull(c);
         return;
      }
      byte[] trailingWidth = {0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};
      boolean negative = false;
      String s;
      if ((s = x.trim()).length() == 0) {
         throw ErrorFactory.conversionError(s, type, "Empty string not a recognizable INTERVAL");
      }
      if (s.charAt(0) == '-') {
         negative = true;
         s = s.substring(1);
      }
      String[] fields = splitFields(type, fractionDigits, s);
      long[] values = helper.handles.borrowLongs(4);
      String fraction = "";
      int leadingDigits = length - trailingWidth[type - 11] - fractionDigits;
      long value;
      try {
         values[0] = Long.parseLong(fields[0]);
         switch (type) {
            case 15:
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 12L;
               break;
            case 16:
               checkIntervalFields(type, leadingDigits, values);
               value = values[0];
               break;
            case 17:
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 86400L;
               break;
            case 18:
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 3600L;
               break;
            case 19:
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 60L;
               break;
            case 20:
               fraction = fields[1];
               checkIntervalFields(type, leadingDigits, values);
               value = values[0];
               break;
            case 21:
               values[1] = Long.parseLong(fields[1]);
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 12L + values[1];
               break;
            case 22:
               values[1] = Long.parseLong(fields[1]);
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 86400L + values[1] * 3600L;
               break;
            case 23:
               values[1] = Long.parseLong(fields[1]);
               values[2] = Long.parseLong(fields[2]);
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 86400L + values[1] * 3600L + values[2] * 60L;
               break;
            case 24:
               values[1] = Long.parseLong(fields[1]);
               values[2] = Long.parseLong(fields[2]);
               values[3] = Long.parseLong(fields[3]);
               fraction = fields[4];
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 86400L + values[1] * 3600L + values[2] * 60L + values[3];
               break;
            case 25:
               values[1] = Long.parseLong(fields[1]);
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 3600L + values[1] * 60L;
               break;
            case 26:
               values[1] = Long.parseLong(fields[1]);
               values[2] = Long.parseLong(fields[2]);
               fraction = fields[3];
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 3600L + values[1] * 60L + values[2];
               break;
            case 27:
               values[1] = Long.parseLong(fields[1]);
               fraction = fields[2];
               checkIntervalFields(type, leadingDigits, values);
               value = values[0] * 60L + values[1];
               break;
            default:
               throw ErrorFactory.exception(-22006);
         }
      }
      catch (NumberFormatException e) {
         throw ErrorFactory.conversionError(s, type, e.getMessage());
      }
      helper.handles.releaseLongs(values);
      byte[] digitBuf = helper.handles.borrowBytes(25);
      int n = 0;
      int zeros = 0;
      digitBuf[0] = 0;
      if (fractionDigits > 0) {
         byte[] fractionBytes = ErrorFactory.toBytes(fraction);
         int k = fractionDigits;
         while (k > 0) {
            --k;
            ++n;
            digitBuf[n] = (byte) (fractionBytes[k] - '0');
            if (fractionBytes[k] == '0') {
               ++zeros;
               continue;
            }
            zeros = 0;
         }
      }
      if (value > 0L) {
         zeros = 0;
         for (; value > 0L; value /= 10L) {
            ++n;
            digitBuf[n] = (byte) (value % 10L);
         }
      }
      if (n > length) {
         throw ErrorFactory.exception(-22046);
      }
      int top;
      if ((top = n - zeros) == 0) {
         setZero(c.dataOffset, length);
      }
      else {
         int pos = position + c.dataOffset;
         writeHeader(pos, top - fractionDigits, negative, digitBuf[top]);
         pos += 2;
         int end = pos + length / 2;
         if (!negative) {
            while (top > 1) {
               top -= 2;
               data[pos++] = (byte) (digitBuf[top] | digitBuf[top+1] << 4);
            }
            while (pos < end) {
               data[pos++] = 0;
            }
         }
         else {
            while (top > 1) {
               top -= 2;
               data[pos++] = (byte) ~(digitBuf[top] | digitBuf[top+1] << 4);
            }
            while (pos < end) {
               data[pos++] = -1;
            }
         }
      }
      helper.handles.releaseBytes(digitBuf);
   }

   // Splits a date, time or interval string into its digit fields, using the
   // separators expected for the given type.

   private static String[] splitFields(int type, int fractionDigits, String x)
      throws java.sql.SQLException
   {
      String[] fields = new String[13];
      char[] chars = new char[x.length()];
      int start = 0;
      x.getChars(0, x.length(), chars, 0);
      char[][] separators = {{'-', '-'}, {':', ':', '.'}, {'-', '-', ' ', ':', ':', '.'}, new char[0], new char[0],
            new char[0], new char[0], new char[0], {'.'}, {'-'}, {' '}, {' ', ':'}, {' ', ':', ':', '.'}, {':'},
            {':', ':', '.'}, {':', '.'}};
      int field = 0;
      char previous = '\u0001';
      if (type - 12 >= 0 && type - 12 < separators.length) {
         char separator;
         int len;
         for (; start < chars.length && previous != '\0'; start += len + 1, previous = separator) {
            int skip = 0;
            if (separators[type - 12].length > field) {
               separator = separators[type - 12][field];
            }
            else {
               separator = '\0';
            }
            for (len = 0; start + len < chars.length && chars[start + len] >= '0' && chars[start + len] <= '9'; ++len) {
            }
            if (separator == '.' && start + len >= chars.length) {
               fields[field + 1] = ErrorFactory.repeat('0', fractionDigits);
               skip = 1;
               separator = '\0';
            }
            if (start + len < chars.length && chars[start + len] != separator) {
               throw ErrorFactory.conversionError(x, type, "Unexpected character at position " + (start + len));
            }
            fields[field] = String.valueOf(chars, start, len);
            if (previous == '.') {
               fields[field] = fields[field] + ErrorFactory.repeat('0', fractionDigits - fields[field].length());
            }
            ++field;
            field += skip;
         }
      }
      if (start < chars.length) {
         throw ErrorFactory.conversionError(x, type, "Unexpected character at position " + start);
      }
      if (previous != '\0') {
         throw ErrorFactory.conversionError(x, type,
               "Premature end of " + ErrorFactory.typeName(type) + " at position " + (start - 1));
      }
      return fields;
   }

   private static void checkIntervalFields(int type, int leadingDigits, long[] values)
      throws java.sql.SQLException
   {
      long[] limits = {9L, 99L, 999L, 9999L, 99999L, 999999L, 9999999L, 99999999L, 999999999L, 9999999999L,
            99999999999L, 999999999999L};
      if (values[0] > limits[leadingDigits - 1]) {
         throw ErrorFactory.exception(-22049);
      }
      switch (type) {
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
            return;
         case 20:
            return;
         case 21:
            if (values[1] > 11L) {
               throw ErrorFactory.exception(-22049);
            }
            break;
         case 22:
            if (values[1] > 23L) {
               throw ErrorFactory.exception(-22049);
            }
            break;
         case 23:
            if (values[1] <= 23L && values[2] <= 59L) {
               break;
            }
            throw ErrorFactory.exception(-22049);
         case 24:
            if (values[1] <= 23L && values[2] <= 59L && values[3] <= 59L) {
               break;
            }
            throw ErrorFactory.exception(-22049);
         case 25:
            if (values[1] > 59L) {
               throw ErrorFactory.exception(-22049);
            }
            break;
         case 26:
            if (values[1] <= 59L && values[2] <= 59L) {
               break;
            }
            throw ErrorFactory.exception(-22049);
         case 27:
            if (values[1] > 59L) {
               throw ErrorFactory.exception(-22049);
            }
            break;
         default:
            break;
      }
   }

   // Getter for binary data, converted to a hex string.

   final String getHexString(ColumnInfo c, int length)
   {
      String ret;
      if (checkNull(c, c.dataOutOffset)) {
         ret = null;
      }
      else {
         int offset = position+c.dataOutOffset+1;
         int n = offset + length;
         StringBuffer buf = new StringBuffer(n << 1);
         for (; offset<n; ++offset) {
            buf.append(ErrorFactory.hexHighDigit(data[offset]));
            buf.append(ErrorFactory.hexLowDigit(data[offset]));
         }
         ret = buf.toString();
      }
      return ret;
   }

   final void setBytes(ColumnInfo c, int length, byte[] v)
      throws java.sql.SQLException
   {
      if (v == null) {
         setNull(c);
      }
      else {
         if (v.length > length) {
            throw new DataTruncation(c.columnIndex, true, false, v.length, length);
         }
         else {
            int offset = position+c.dataOffset;
            data[offset++] = 0; // set null indicator to NOT NULL
            int n = v.length;
            System.arraycopy(v, 0, data, offset, n);
            offset += n;
            for (int i=n; i<length; ++i) {
               data[offset++] = 0;
            }
         }
      }
   }

   final void setHexString(ColumnInfo c, int length, String v)
      throws java.sql.SQLException
   {
      if (v == null) {
         setNull(c);
         return ;
      }
      // An odd trailing digit is ignored; shorter input is zero-padded to the
      // column length.

      byte[] utf = ErrorFactory.toBytes(v);
      int blen = utf.length / 2;
      byte[] buf = helper.handles.borrowBytes(blen);
      int start = utf.length % 2 == 0 ? utf.length : utf.length - 1;
      int k = 0, i = 0;
      while (k < start) {
         byte ch1 = utf[k];
         byte ch2 = utf[k+1];
         int digit1, digit2;
         if (ch1 >= '0' && ch1 <= '9') { // 0-9
            digit1 = ch1 - '0';
         }
         else if (ch1 >= 'A' && ch1 <= 'F') {
            digit1 = ch1 - 'A' + 0x0A;
         }
         else if (ch1 >= 'a' && ch1 <= 'f') {
            digit1 = ch1 - 'a' + 0x0A;
         }
         else {
            helper.handles.releaseBytes(buf);
            throw ErrorFactory.conversionError(v, 34, "Unexpected character at position " + k);
         }
         if (ch2 >= '0' && ch2 <= '9') { // 0-9
            digit2 = ch2 - '0';
         }
         else if (ch2 >= 'A' && ch2 <= 'F') {
            digit2 = ch2 - 'A' + 0x0A;
         }
         else if (ch2 >= 'a' && ch2 <= 'f') {
            digit2 = ch2 - 'a' + 0x0A;
         }
         else {
            helper.handles.releaseBytes(buf);
            throw ErrorFactory.conversionError(v, 34, "Unexpected character at position " + (k+1));
         }
         buf[i] = (byte) digit1;
         buf[i] <<= 4;
         buf[i] += digit2;
         k += 2; // inc 2 read
         i += 1; // inc 1 write
      }
      if (utf.length > length << 1) {
         helper.handles.releaseBytes(buf);
         throw new DataTruncation(c.columnIndex, true, false, blen, length);
      }
      else {
         int offset = position+c.dataOffset;
         data[offset++] = 0; // set null indicator to NOT NULL
         System.arraycopy(buf, 0, data, offset, blen);
         offset += blen;
         for (i=blen; i<length; ++i) {
            data[offset++] = 0;
         }
         helper.handles.releaseBytes(buf);
      }
   }

   // Returns 0 if the message carries no 64-bit row count.

   protected final long getUpdateCount()
   {
      int offset = findTag(201, 0);
      if (offset == 0) {
         return 0L;
      }
      else {
         return ErrorFactory.toLong(getInt(offset+1), getInt(offset+2));
      }
   }

   protected final int getRowCount()
   {
      int offset = 4;
      if (helper.usesTaggedReplies()) {
         offset = findTag(101, 0);
         if (offset == 0) {
            return -2;
         }
         ++offset;
      }
      return getInt(offset);
   }

   protected final int[] getBatchCounts(int count) throws java.sql.SQLException
   {
      int[] ret = new int[count];
      if (count > 0) {
         if (!helper.usesTaggedReplies()) {
            int length = getInt(2) - 3;
            int gap = length/count;
            if (gap*count != length) {
               throw ErrorFactory.exceptionWithArg(-22046,
                                    "row count array (RVL_LENGTH=" + gap + ",RVL_TOTAL_SIZE=" + length
                                       + ",arraySize=" + count + ")");
            }
            int offset = 4;
            int remaining = getInt(1);
            for (int i=0; i<count; ++i) {
               ret[i] = offset <= remaining ? getInt(offset) : -2;
               offset += gap;
            }
         }
         else {
            int start = 0;
            for (int i=0; i<count; ++i) {
               start = (i > 0 && start == 0) ? 0 : findTag(101, start);
               if (start == 0) {
                  ret[i] = -2;
               }
               else {
                  ret[i] = getInt(start + 1);
               }
            }
         }
      }
      return ret;
   }

   /**
    * Resets the cursor and reads the result column names.
    */
   protected final ColumnNames fetchResults()
      throws java.sql.SQLException
   {
      cursor = null;
      return readResults();
   }

   private Span cursor;

   /**
    * Reads the result column names that follow the names tag, or returns null
    * if there are none.
    */

   protected final ColumnNames readResults()
      throws java.sql.SQLException
   {
      ColumnNames cols = null;
      if (!helper.usesTaggedReplies()) {
         return cols;
      }

      if (cursor == null) {
         cursor = new Span(this, 0, getInt(1) - getInt(2) << 2);
      }
      if (seekTag(cursor, 1001)) {
         cols = new ColumnNames(this);
         Span x = advanceCursor(new Span(this, cursor));

         // Count the consecutive column entries.

         int count = 0;
         int maxRows = getInt(2);
         int at = x.start;
         if (at < 4) {
            at = 4;
         }
         while (at < maxRows) {
            int tag;
            if ((tag = getInt(at)) < 0) {
               tag = -tag;
            }
            if (1002 != (tag & 0xffffff)) {
               break;
            }
            ++count;
            int next;
            if (at < 4) {
               next = 4;
            }
            else {
               int lede;
               if ((lede = getInt(at)) < 0) {
                  next = at + (2 + lengthOf(-lede));
               }
               else if ((lede & ~0xffffff) == 0) {
                  next = at + (2 + getInt(at+1)/4);
               }
               else {
                  next = at + (1 + lengthOf(lede));
               }
            }
            at = next;
         }
         cols.names = new String[count];

         int charset = getInt(cursor.start + 1);
         seekRow(getInt(2) + 1);
         cols.label = ErrorFactory.decodeString(data, position + cursor.end, charset);
         for (int i=0; i<count; ++i) {
            advanceCursor(cursor);
            int len = lengthOf(-(getInt(cursor.start)));
            ColumnInfo c = ResultSetMetaData.a(this, getInt(2) + 1,
                                               cursor.start + 1,
                                               len, cursor.end, cursor.end, 1, null, false);
            cols.names[i] = c.getString(this);
         }
      }
      return cols;
   }

   // Find a tag in the message header. Return the row offset of the first
   // matching tag after the start position, or 0.

   private int findTag(int tag, int from)
   {
      Span x = new Span(this, from);
      if (!seekTag(x, tag)) {
         return 0;
      }
      else {
         return x.start;
      }
   }

   private boolean seekTag(Span x, int tag)
   {
      int maxRows = getInt(2);
      int prev = x.start;
      if (x.start < 4) {
         advanceCursor(x);
      }
      while (x.start < maxRows) {
         int lede;
         if ((lede = getInt(x.start)) < 0) {
            lede = -lede;
         }
         if (tag == (lede & 0xffffff) && x.start != prev) {
            return true;
         }
         advanceCursor(x);
      }
      return false;
   }

   // Steps over one tagged entry.

   private Span advanceCursor(Span x)
   {
      if (x.start < 4) {
         x.start = 4;
      }
      else {
         int lede;

         // The entry length comes from the top byte of the lede, or from the
         // following word when the top byte is zero.

         if ((lede = getInt(x.start)) < 0) {
            x.start += 1 + 1 + (-lede >>> 24);
         }
         else if ((lede & ~0xffffff) == 0) {
            x.start += 1 + 1 + getInt(x.start+1)/4;
         }
         else {
            x.start += 1 + (lede >>> 24);
         }
      }

      // A negative lede is followed by a length that is taken off the end.

      if (getInt(x.start) < 0) {
         x.end -= getInt(x.start+1);
      }
      return x;
   }

   private static int lengthOf(int mvcp)
   {
      return mvcp >>> 24;
   }
}
