package com.selnerio.jdbc;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

/**
 * Generates errors and warnings to be returned to the JDBC user.
 *
 */
final class ErrorFactory {
   protected static final String driverVersion = "2.121";

   /**
    * The preferred set wins; the fallback value is only the default when preferred has no entry.
    * Both sets must be non-null.
    */
   static String getProperty(String propertyName, Properties preferred,
      Properties fallback) {
      return preferred.getProperty(propertyName, fallback.getProperty(propertyName));
   }

   protected static final int defaultPrecision = 25;
   protected static final int defaultArraySize = 32;
   protected static final int maxBlockSize = 64000;
   protected static final int pageSize = 4096;

   protected static final int statusOk      = 1;
   protected static final int statusError   = 2;
   protected static final int statusUnknown = 3;

   protected static final int typeCodeFour = 4;
   protected static final int typeCodeFive = 5;
   protected static final int typeCodeSix = 6;

   protected static final int flagOne = 1;
   protected static final int flagTwo = 2;
   protected static final int flagThree = 3;

   protected static final String referenceDate = "1990-12-24";

   // Maps a signed integer base type code to its length in bytes
    static int lengthFromCode(int basetypecode) throws SQLException
    {
        // Inverse of codeFromLength: codes 6 to 9 give 1, 2, 4 or 8 bytes. Any other code throws
        // -22036 with the code as its argument.
        switch (basetypecode) {
            case 6:        // tinyint
                return 1;
            case 7:        // smallint
                return 2;
            case 8:        // integer
                return 4;
            case 9:    // bigint
                return 8;
            default:
                throw ErrorFactory.createExceptionWithArg(
                    -22036, String.valueOf(basetypecode));
        }
    }
    static int codeFromLength(int length) throws SQLException
    {
      // Only lengths 1, 2, 4 and 8 map back; any other length throws -22037 with the length as its
      // argument.
      switch (length){
            case 1:     // tinyint
                return 6;
            case 2:        // smallint
                return 7;
            case 4:        // integer
                return 8;
            case 8:    // bigint
                return 9;
            default:
                throw ErrorFactory.createExceptionWithArg(
                    -22037, String.valueOf(length));
      }
    }



   static String repeatChar(char ch, int repeat) {
      String result = ""; // repeat may be 0 or negative
      if (repeat > 0){
        StringBuffer buffer = new StringBuffer(repeat);
        for (int i = 0; i < repeat; i++) {
          buffer.append(ch);
        }
        result = buffer.toString();
      }

      return result;
   }

   static String padLeft(String str, int width) {
      // A string already at or beyond width comes back unchanged, because repeatChar returns ""
      // for a zero or negative count.
      int fillerWidth = width - str.length();
      String filler = repeatChar(' ', fillerWidth);
      return (new StringBuffer()).append(filler).append(str).toString();
   }

   static String padRight(String str, int width) {
      String result;
      int strLength = str.length();

      // Unlike padLeft, a longer string is cut, so the result is always exactly width characters.
      if (strLength == width) {
         result = str;
      } else if (strLength > width) {
         result = str.substring(0, width);
      } else {
         int fillerWidth = width - strLength;
         String filler = repeatChar(' ', fillerWidth);
         result = (new StringBuffer()).append(str).append(filler).toString();
      }
      return result;
   }

   // Format number as a string of fixed size filled with zeroes on
   // the left.
   static String zeroPad(long number, int size) {
      // A number with size digits or more is returned as is. A negative number gets its zeros
      // before the sign: -5 at size 4 gives "00-5".
      String numberString = Long.toString(number);
      String result;

      if (numberString.length() < size) {
         int zeroWidth = size - numberString.length();

         char[] array = new char[zeroWidth];
         for (int i=0; i < zeroWidth; i++){
              array[i] = '0';
         }
         String zeroFiller = new String(array);
         result = (new StringBuffer()).append(zeroFiller).append(numberString).toString();
      } else {
         result = numberString;
      }

      return result;
   }

   /**
    * Returns ceil(n/4)
    */
   static int wordCount(int n) {
      // Rounds up: 0 gives 0, 5 gives 2, 8 gives 2. n + 3 overflows for n above Integer.MAX_VALUE
      // - 3.
      return (n + 3) / 4;
   }

   static long wordCountLong(long n) {
      return (n + 3) / 4;
   }

   static int timesFour(int n) {
      return n * 4;
   }

   static int halfPlusTwo(int n) {
      // Integer division happens first: 7 gives 5, 10 gives 7.
      return n/2 + 2;
   }

   static int unsignedByte(byte b) {
      // Maps the signed byte to 0..255: -1 gives 255, -128 gives 128.
      return (b >= 0) ? (int) b : 0x100 + b;
   }

   /**
    * Return the number of digits required to represent base 10.
    */
   static int decimalDigitCount(long value) {
      // Zero and negative values give 1. Anything above 4294967295 gives 19, whatever its length.
      if (value <= 9) {
          return 1;
      } else if (value <= 99) {
          return 2;
      } else if (value <= 999) {
          return 3;
      } else if (value <= 9999) {
          return 4;
      } else if (value <= 99999) {
          return 5;
      } else if (value <= 999999) {
          return 6;
      } else if (value <= 9999999) {
          return 7;
      } else if (value <= 99999999) {
          return 8;
      } else if (value <= 999999999) {
          return 9;
      } else if (value <=  4294967295L) {
          return 10;
      } else {
          return 19;
      }
   }

   static char[] hexDigits = new char[]
      {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'} ;

   /**
    * Return the hex digit for the high nibble of a byte
    */
   static char hexHighDigit(byte b) {
      // unsignedByte keeps the index in 0..15 for negative bytes; 0xAB gives 'A' here and 'B' from
      // hexLowDigit.
      return hexDigits[unsignedByte(b) / 16];
   }

   /**
    * Return the hex digit for the low nibble of a byte.
    */
   static char hexLowDigit(byte b) {
      return hexDigits[unsignedByte(b) % 16];
   }

   /**
    * Hex dump buffer contents into a string for debugging.
    *  Produces one line per sixteen bytes: the tag, the offset of the
    *  first byte, the bytes in hex and the bytes as text.
    *
    * @param tag the text to prepend to each line
    * @param buffer The buffer whose contents are to be output.
    * @param offset The position in the buffer where output is to start.
    * @param length Specifies how much of the buffer is to be
    *     output.
    */
   static String hexDump(String tag, byte[] buffer, int offset,
                                 int length)  {
      int i,j;
      StringBuffer result = new StringBuffer();
      StringBuffer text = new StringBuffer();

      boolean first = true;

      // Starts at offset rounded down to a multiple of 16 so each line is one aligned 16-byte row.
      // Offset 0x13 starts at 0x10 and prints three blank cells first.
      for (i = offset & 0xFFFFFFF0; i < offset+length; i++){
         if ((i & 0x0F) == 0) { // offset is a multiple of 16
             result.append(tag);
             result.append(" ");
             result.append(Integer.toHexString(i));
             result.append(":");
         }
         if (i >= offset) {
            result.append(hexHighDigit(buffer[i]));
            result.append(hexLowDigit(buffer[i]));
            // Bytes 0x80 to 0xFF are negative here, so they also print as '.'.
            if (buffer[i] < ' '){
               text.append('.');  // non-printable characters as ".".
            } else {
               text.append((char)buffer[i]);
            }
         } else { // filler at beginning
            result.append("  ");
            text.append(' ');
         }
         // A '-' after the eighth byte splits each row into two halves of eight.
         if ((i & 0x0F) == 0x07){
            result.append('-');
         } else {
            result.append(' ');
         }
         // Closes the row on its sixteenth byte or on the last requested byte. A short final row
         // is padded so its text column still lines up.
         if ((i & 0x0F) == 0x0F || i >= offset+length-1){
            // At eol, after the 16th byte, or after the last byte
            for (j = (i & 0x0F); j <= 0x0F; j++) {
               // If necessary, add filler at end
               result.append("   ");
            }
            result.append(' ');
            result.append(text);
            // Only the first row carries the current thread's hash code.
            if (first){
               result.append("  Thread ");
               result.append(Thread.currentThread().hashCode());
            }
            result.append('\n');
            first = false;
            text = new StringBuffer();
         }
      }
      return result.toString();
   }

   static int highInt(long number){
      return (int)(number >> 32);
   }

   static int lowInt(long number){
      // The cast alone keeps the low 32 bits; combineInts(highInt(x), lowInt(x)) gives back x.
      return (int)(number & 0xFFFFFFFF);
   }

   static long combineInts(int high, int low){
      // Masking low keeps its sign bit out of the high half: high 1 with low -1 gives 0x1FFFFFFFF.
      return (((long)high << 32) | ((long)low & 0xFFFFFFFFL));
   }

   static void printVersion(PrintStream out){
      out.println("Selnerio JDBC driver version " + driverVersion);
   }

   static void printErrorCodes(PrintStream out, int format){
      SQLException e;

      short[] errorCodes = com.selnerio.jdbc.ErrorMappings.getCodes();
      for (int i = 0; i < errorCodes.length; i++) {
             // Only codes from -22000 to -22999 are listed. Format 0 prints plain lines, 1 prints
             // HTML table rows, and any other format prints nothing.
             if (errorCodes[i] <= -22000 && errorCodes[i] >= -22999) {
                 e = ErrorFactory.createException(errorCodes[i]);

                 switch (format) {
                 case 0: out.println( e.getErrorCode() + " "
                                  + e.getSQLState() + " "
                                  + e.toString() ); break;
                 case 1: out.println( "<tr><td>" + e.getErrorCode() + "</td>"
                                  +       "<td>" + e.getSQLState() + "</td>"
                                  +       "<td>" + e.toString() + "</td></tr>" ); break;
                 default: break;
                 }
             }
       }
   }

   /**
    * Insert the arguments in place of the % sign(s) in the message and
    * return the SQLException created from the result.
    * If there are more arguments than % signs, any extra arguments are
    * appended to the end of the string. If there are fewer, any extra
    * % signs are simply printed out.
    */
   static SQLException buildSQLException(int messagecode, String args[])
   {
      // A null args array counts as no arguments. For example, message "Table % not found" with
      // args {"T", "x"} gives "Table T not found x".
      int nargs = (args == null)?0:args.length;

      String msg = ErrorFactory.messageFor(messagecode);
      int msgLen = msg.length();
      // The capacity allows 20 characters per argument; the buffer grows if it needs more.
      final int addLen = nargs*20;
      StringBuffer sb = new StringBuffer(msgLen + addLen);
      int pos = 0;
      for (int i=0; i<nargs; i++){
         int next = msg.indexOf('%', pos);
         if (next >= 0) {
             // Insert argument
             sb.append(msg.substring(pos, next));
             sb.append(args[i]);
             pos = next+1;
         } else { //no '%'s left - write rest of msg and append the argument
             sb.append(msg.substring(pos, msgLen));
             sb.append(' ');
             sb.append(args[i]);
             pos = msgLen;
         }
      }
      // Text after the last used %, including any unmatched % signs, is copied as is.
      sb.append(msg.substring(pos, msgLen));

      return new SQLException(sb.toString(),
                              ErrorFactory.sqlStateFor(messagecode),
                              messagecode);
   }

   static SQLException createException(int messagecode){
      String[]  dummy = {};
      return ErrorFactory.buildSQLException(messagecode, dummy);
   }

   static SQLException createExceptionWithArg( int messagecode, String arg)
   {
      String[] arg1 = {arg};
      return ErrorFactory.buildSQLException(messagecode, arg1);
   }

   static SQLException createExceptionWithLong( int messagecode, long arg)
   {
      String[] arg1 = {String.valueOf(arg)};
      return ErrorFactory.buildSQLException(messagecode, arg1);
   }

   static SQLException createExceptionWith2Args(
       int messagecode, String arg1, String arg2)
   {
      String[] args = {arg1, arg2};
      return ErrorFactory.buildSQLException(messagecode, args);
   }

   static SQLException createExceptionWith3Args(
       int messagecode, String arg1, String arg2,  String arg3)
   {
      String[] args = {arg1, arg2, arg3};
      return ErrorFactory.buildSQLException(messagecode, args);
   }

   static SQLException createExceptionWith4Args(
       int messagecode, String arg1, String arg2,  String arg3,  String arg4)
   {
      String[] args = {arg1, arg2, arg3, arg4};
      return ErrorFactory.buildSQLException(messagecode, args);
   }

   // Convert a SQLexception into a SQLWarning (same text, errorcode, sqlstate)
   static SQLWarning toSQLWarning(SQLException e){
      // Only the text, SQLState and vendor code are carried over; no cause or chained exception is
      // set.
      return new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode());
   }

   // Convert a SQLexception into a BatchUpdateException (same text, errorcode, sqlstate)
   static BatchUpdateException toBatchUpdateException(SQLException e, int[] updateCount){
      return new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), updateCount);
   }

   // Write characters of s in positions start to end exclusive
   // into bytes starting at offset, throwing exception if any
   // character is outside the ISO-8859-1 (latin1) range
   static void encodeAscii(String s, int start, int end, byte[] bytes, int offset)
         throws SQLException
   {
      int size = end - start;
      char[] chars = new char[size];
      // Any bit in the high byte means the char is above 255. Chars 0 to 255 are stored as their
      // low byte.
      final char lowByteMask = (char)0xFF00; // to test for high eight bits set
      s.getChars(start, end, chars, 0);
      for (int i = 0; i < size; i++){
         if ((chars[i] & lowByteMask) != 0){
            // Bytes for the chars before the failing one have already been written into bytes.
            throw ErrorFactory.createException(-22052);
         }
         bytes[offset+i] = (byte)chars[i];
      }
   }

   // Turns a String into an array of bytes, also checking that every character
   // is in the ISO-8859-1 (latin1) range
   static byte[] getAsciiBytes(String s) throws SQLException
   {
      int length = s.length();
      byte[] bytes = new byte[length];
      ErrorFactory.encodeAscii(s, 0, length, bytes, 0);
      return bytes;
   }

   // Read a string from a latin1 byte array
   static String toJavaString(byte[] bytes, int offset, int length){
      char[] cbuf = new char[length];
      ErrorFactory.decodeLatin1(cbuf, 0, bytes, offset, length);

      return new String(cbuf);
   }

   // Return array of UTF3 bytes from a Java String
   static byte[] toUtf3Bytes(String s) {
      char[] charArray = s.toCharArray();
      return ErrorFactory.encodeUtf3(charArray);
   }

   static byte[] encodeUtf3(char[] charArray) {
      final int length = charArray.length;
      int i = 0;
      int byteCount = 0;
      int ucs4;

      // Allows three bytes per char. A surrogate pair becomes a single three-byte value, so the
      // array is trimmed below.
      byte[] outArray = new byte[ charArray.length * 3 ];
      byte[] returnArray = null;

      while (i<length){
         byteCount += 3;
         ucs4 = (int)charArray[i];
         // Only a high surrogate directly followed by a low one is joined. A lone surrogate is
         // written as its own 16-bit value.
         if((ucs4>=0xd800)&&(ucs4<=0xdbff)&&((i+1)<length)
             &&(charArray[i+1])>=0xdc00&&(charArray[i+1])<=0xdfff){
            //  Surrogate pair
            ucs4 = (((ucs4 - 0xd800)<<10)
                    + ((int)charArray[i+1] - 0xdc00) + 0x10000);
            i++;
         }

         // Each code point is written as 24 bits, high byte first: 0x1F600 (from D83D DE00)
         // becomes 01 F6 00.
         outArray[byteCount - 3] = (byte)(ucs4 >> 16);
         outArray[byteCount - 2] = (byte)(ucs4 >> 8);
         outArray[byteCount - 1] = (byte)ucs4;
        i++;
      }

      if (byteCount < outArray.length){
         returnArray = new byte[byteCount];
         System.arraycopy(outArray, 0, returnArray, 0, byteCount);
      } else {
         returnArray = outArray;
      }
      return returnArray;
   }

   static void decodeLatin1( char[] cbuf, int start,
      byte[] bytes, int offset, int length)
   {
      for (int b = offset, c = start, remaining = length;
           remaining > 0;
           remaining--, b++, c++)
      {
         // Each byte becomes the char with the same value, 0 to 255.
         cbuf[c] = (char)ErrorFactory.unsignedByte(bytes[b]);
      }
   }

   // Read UTF-3 byte array (of length byteCount) into char array cbuf
   // starting at position 0.
   // Returns the number of chars read.
   static int packUtf3( char[] cbuf, int start,
      byte[] bytes, int offset, int byteCount)
   {
      int charsRead = 0; // Return value
      int c, srcPos, remaining;

      // One or two trailing bytes that do not make a full group of three are ignored.
      for (srcPos = offset, c = 0, remaining = byteCount;
           remaining >= 3;
           remaining -= 3)
      {
         charsRead++;
         long w1 = read3Bytes(bytes, srcPos);
         srcPos += 3;
         // Values above 0xFFFF take two chars, so cbuf needs room for two chars per three bytes.
         // The returned count includes both of them.
         if (needsSurrogate(w1)) {
            cbuf[c++] = highSurrogate(w1);
            cbuf[c++] = lowSurrogate(w1);
            charsRead++;
         } else {
            cbuf[c++] = (char)w1;
         }
      }
      return charsRead;
   }

   // Convert bytes from a raw string
   static String unpackUtf3(byte[] bytes, int offset, int byteCount) {
      // byteCount * 2 chars covers the worst case of two chars per three bytes.
      char[] cbuf = new char[byteCount * 2];
      int charCount = ErrorFactory.packUtf3(cbuf, 0, bytes, offset, byteCount);
      return new String(cbuf, 0, charCount);
   }

   static long read3Bytes(byte[] array, int index) {
      long result =
         ((long)ErrorFactory.unsignedByte(array[index]) << 16) |
         ((long)ErrorFactory.unsignedByte(array[index+1]) << 8) |
         ((long)ErrorFactory.unsignedByte(array[index+2]));
      return result;
   }

   static boolean needsSurrogate(long w1) {
      return w1 > (long)0xffff;
   }

   static char highSurrogate(long w1) {
      // 0x1F600 gives 0xD83D here and 0xDE00 from lowSurrogate; this reverses the pair joining in
      // encodeUtf3.
      return (char)(0xd800 + ((w1 - 0x10000) >> 10));
   }

   static char lowSurrogate(long w1) {
      return (char)(0xdc00 + (((w1 - 0x10000)) & 0x3ff));
   }

   // Get SQLState for a given AceErrorCode.
   static String sqlStateFor(int aceErrorCode){
      String val;
      try {
          // Any lookup exception yields the general SQLState "HY000".
          val = ErrorMappings.sqlStateFor(aceErrorCode);
      } catch (Exception use) {
          val = "HY000";
      }
      return val;
   }

   // Get the error message text for a particular error code.
   static String messageFor(int messageCode){
      int errorState;
      String msg;

      try {
         // The lookup has two steps: code to key, then key to text. A failure in either step gives
         // a generic text that names the code.
         errorState = ErrorMappings.mapCode(messageCode);
         msg = ErrorTextLoader.getErrorText(errorState);
      } catch (Exception use) {
          msg = "Selnerio error " + messageCode;
      }
      return msg;
   }


   static IOException toIOException(SQLException e){
      // IOException has no fields for the code and state, so both go into the message text.
      String errMsg = "SQLException: " +
                         e.getMessage() +
                         " (" + e.getErrorCode() + "," + e.getSQLState() + ")";
      return new IOException(errMsg);
   }
}
