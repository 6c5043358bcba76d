package com.selnerio.jdbc;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

/*
 * Internal interface to Selnerio JDBC driver.
 *
 * This class is not part of the Selnerio JDBC official API.
 */
final class JDBC {
  /*
   * Driver version string.
   */
   
  protected static final String driverVersion = "2.111";

/**
 * Range of ISL protocol versions supported by the driver.
 */
  protected static final int lowestProtocolSupported = 25;
  protected static final int highestProtocolSupported = 32;

  /** Default fetch buffer size. */
  protected static final int defaultFetchBufSize = 64000;
  
  /** Minimum fetch buffer size. */
  protected static final int minFetchBufSize = 4096;
  
  /** First state after connection is opened. */
  protected static final int stateIdle = 1;
  /** Sending request to server. */
  protected static final int stateSending = 2;
  /** Waiting for reply from server. */
  protected static final int stateWaiting = 3;
  /** Waiting for reply being read. */
  protected static final int stateReading = 4;
  /** Waiting for reply from cancelled query. */
  protected static final int statePendingCancel = 5;
  /** Not waiting for reply. */
  protected static final int stateCancelled = 6;

  /*
   * Types of streams used in column data.
   */
  
  protected static final int streamAscii = 1;
  protected static final int streamUnicode = 2;
  protected static final int streamBinary = 3;
  
  protected static final String tmDate = "1990-12-24";
  
  
  /**
   * Get a property, falling back to the value in the default properties.
   */
  static String getProp(String key, Properties connectProps,
                                        Properties defaultProps) {
    // A key in connectProps always wins. The default applies only when it is absent, and null
    // comes back if neither has it.
    return connectProps.getProperty(key, defaultProps.getProperty(key));
  }
  
  /**
   * Convert external (ISL) type to internal (JDBC) type.
   */
  static int islToJdbc(int type) throws SQLException {
    int i;
    // Must stay the exact inverse of jdbcToIsl (6<->1, 7<->2, 8<->4, 9<->8). Change both switches
    // together.
    switch (type) {
    case 6:           
      i = 1;
      break;
    case 7:         
      i = 2;
      break;
    case 8:     
      i = 4;
      break;
    case 9:        
      i = 8;
      break;
    default:
      throw newException(-22036,
                          String.valueOf(type));
    }
    return i;
  }
  
  /**
   * Convert internal (JDBC) type to external (ISL) type.
   */
  static int jdbcToIsl(int type) throws SQLException {
    int i;
    switch (type) {
    case 1:
      i = 6;
      break;
    case 2:
      i = 7;
      break;
    case 4:
      i = 8;
      break;
    case 8:
      i = 9;
      break;
    default:
      throw newException(-22037,
                          String.valueOf(type));
    }
    return i;
  }
  
  /**
   * Repeat a character n times in a string.
   */
  static String repeatChar(char c, int n) {
    // A count of zero or below gives an empty string. That is why padString returns a too-long
    // input unchanged rather than truncating it.
    if (n > 0) {
      StringBuffer sb = new StringBuffer(n);
      for (int i = 0; i < n; i++)
        sb.append(c);
      return sb.toString();
    } else
      return "";
  }
  
  /**
   * Pad string with leading blanks up to total length n.
   */
  static String padString(String s, int n) {
    return new StringBuffer().append(repeatChar(' ', n - s.length())).
            append(s).toString();
  }
  
  /**
   * Create a string to fill in column of fixed size. Extend with blanks if
   * the string is too small. Truncate if the string is too big.
   */
  static String fixedLengthString(String s, int length) {
    int alen = s.length();
    if (alen == length) {
      return s;
    } else if (alen > length) /* truncate */ {
      // Unlike padString, this cuts off the excess characters.
      return s.substring(0, length);
    } else {
      return new StringBuffer().append(s).
                                append(repeatChar(' ', length - alen)).
                                toString();
    }
  }
  
  /**
   * Print a long value with leading zeros up to the given width
   * (enter 5 with width 3 => print 005).
   */
  static String getSWLZ(long data, int to) {
    String result = Long.toString(data);
    
    // A result already as wide as "to", or wider, comes back unchanged.
    if (result.length() < to) {
      char[] tempChar = new char[to - result.length()];
      for (int i = 0; i < to - result.length(); i++)
        tempChar[i] = '0';
      return (new StringBuffer(new String(tempChar)).append(result)).toString();
    } else
      return result;
  }
  
  /**
   * Divide by 4, rounding upwards.
   */
  static int nrOfWords(int nrOfBytes) {
    // For example, 5 bytes gives 2 words, 8 gives 2, and 0 gives 0.
    return (nrOfBytes + 3) / 4;
  }
  
  /**
   * Divide by 4, rounding upwards.
   */
  static long nrOfWords(long nrOfBytes) {
    return (nrOfBytes + 3) / 4;
  }
  
  /**
   * Multiply by 4.
   */
  static int nrOfBytes(int nrOfWords) {
    return nrOfWords * 4;
  }
  
  /**
   * Determine number of bytes needed for precision.
   */
  static int sizeofSelnerioNumeric(int precision) {
    // For example, precision 5 needs 5 / 2 + 2 = 4 bytes.
    return (int)(precision / 2 + 1 + 1);
  }
  
  /**
   * Unsigned byte to Java int.
   */
  static int unsignedByteToInt(byte b) {
    // For example, byte -1 becomes 255.
    if (b < 0)
      return 0x100 + b;
    else
      return b;
  }
  
  /**
   * Calculates the precision for a Java int|long.
   */
  static int toVarFieldPrecision(long value) {
    int precision;
    /* Java "int" has a maximum value 2147483647 => 10 chars */
    /* Java "long" has a maximum value 9223372036854775807 => 19 chars */
    /* Java bigint has up to and including 19 precision */
    /* Not using "Long.toString(long).length()" because of too much overhead */
    if (value <= 9)
      precision = 1;
    else if (value <= 99)
      precision = 2;
    else if (value <= 999)
      precision = 3;
    else if (value <= 9999)
      precision = 4;
    else if (value <= 99999)
      precision = 5;
    else if (value <= 999999)
      precision = 6;
    else if (value <= 9999999)
      precision = 7;
    else if (value <= 99999999)
      precision = 8;
    else if (value <= 999999999)
      precision = 9;
    else if (value <= 4294967295L) /* <= 2^32-1 */
      precision = 10;
    else
      precision = 19;
    
    return precision;
  }
  
  /**
   * Get first (upper) Hex digit from byte.
   */
  static char toHexFirst(byte b) {
    return hextable[unsignedByteToInt(b) / 16];
  }
  
  /**
   * Get second (lower) Hex digit from byte.
   */
  static char toHexSecond(byte b) {
    return hextable[unsignedByteToInt(b) % 16];
  }
  
  /** Hex digits */
  static char[] hextable = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                            'A', 'B', 'C', 'D', 'E', 'F'};
  /**
   * Hex dump but also print ASCII characters. The two digits hex and
   * ASCII code are separated by a hyphen on half lines.
   */
  static String dump(String rubrik, byte[] buf, int off, int len) {
    StringBuffer sb = new StringBuffer();
    StringBuffer sbasc = new StringBuffer();
    boolean head = true;
    
    // Starts at off rounded down to a multiple of 16 so rows line up with addresses. Positions
    // before off are printed as blanks.
    for (int i = off & ~15; i < off+len; i++) {
      if ((i & 15) == 0)
        sb.append(new StringBuffer().append(rubrik).append(" ").
           append(Integer.toHexString(i)).append(":").toString());
      
      if (i >= off) {
        sb.append(toHexFirst(buf[i]));
        sb.append(toHexSecond(buf[i]));
        // The comparison is signed, so bytes 0x80..0xFF also show as '.'.
        if (buf[i] < 32)
          sbasc.append('.');
        else
          sbasc.append((char)buf[i]);
      } else {
        sb.append("  ");
        sbasc.append(' ');
      }
      if ((i & 15) == 7)
        sb.append('-');
      else
        sb.append(' ');
      
      // The padding makes the hex part 51 characters whether the row is full or ends early, so the
      // ASCII column stays aligned.
      if ((i & 15) == 15 || i >= off + len - 1) {
        for (int j = (i & 15); j <= 15; j++)
          sb.append("   ");
        sb.append(' ');
        sb.append(sbasc);
        // The thread hash is added only to the first row.
        if (head) {
          sb.append("  Thread ");
          sb.append(Thread.currentThread().hashCode());
        }
        sb.append('\n');
        head = false;
        sbasc = new StringBuffer();
      }
    }
    return sb.toString();
  }
  
  /**
   * Extract the upper 32 bits of a long.
   */
  static int from64high(long value64) {
    return (int)(value64 >> 32);
  }
  
  /**
   * Extract the lower 32 bits of a long.
   */
  static int from64low(long value64) {
    return (int)(value64 & 0xffffffffL);
  }
  
  /**
   * Convert high and low halves into a 64-bit value.
   */
  static long to64(int high, int low) {
    long value64 = (long)high << 32;
    // The mask keeps a negative low half from setting the upper 32 bits. For example, to64(1, -1)
    // is 0x1FFFFFFFF.
    value64 |= low & 0xffffffffL;
    return value64;
  }
  
  /**
   * Print driver version.
   */
  static void printVersion(PrintStream out) {
    out.println("Selnerio JDBC driver version " + driverVersion);
  }
  
  /**
   * Print the driver's own error codes (-22000 to -22999).
   */
  static void listExceptions(PrintStream out, int mode) {
    short[] codes = ErrorMappings.getCodes();
    for (int i = 0; i < codes.length; i++) {
      // Only codes from -22999 to -22000 are listed. A mode other than 0 or 1 prints nothing.
      if (codes[i] > -22000 || codes[i] < -22999)
        continue;
      SQLException e = newException(codes[i]);
      switch (mode) {
        case 0:
          out.println(new StringBuffer().append(e.getErrorCode()).
            append(" ").append(e.getSQLState()).append(" ").
            append(e.toString()).toString());
          break;
        case 1:
          out.println(new StringBuffer().append("<tr><td>").
            append(e.getErrorCode()).
            append("</td><td>").append(e.getSQLState()).
            append("</td><td>").append(e.toString()).
            append("</td></tr>").toString());
          break;
      }
    }
  }
  
  /**
   * Create new SQLException from error code and arguments.
   */
  static SQLException newException(int code, String[] args) {
    int i;
    int nargs = (args == null ? 0 : args.length);
    String message = getErrorMessage(code);
    int mlen = message.length();

    StringBuffer s = new StringBuffer(mlen+nargs*20);
    int fromIndex = 0;
    // Each '%' is replaced by the next argument, in order. Extra arguments are appended after a
    // space, and '%' marks beyond the last argument stay as they are.
    for (i = 0; i < nargs; i++) {
      int index = message.indexOf('%', fromIndex);
      if (index >= 0) {
        s.append(message.substring(fromIndex, index));
        s.append(args[i]);
        fromIndex = index + 1;
      } else {
        s.append(message.substring(fromIndex, mlen));
        s.append(' ');
        s.append(args[i]);
        fromIndex = mlen;
      }
    }
    s.append(message.substring(fromIndex, mlen));
    // The code becomes the vendor error code, and the SQLSTATE falls back to HY000 when unmapped.
    return new SQLException(s.toString(), getSQLSTATE(code), code);
  }
  
  static SQLException newException(int code) {
     return newException(code, new String[] {});
  }
  
  static SQLException newException(int code, String arg1) {
     return newException(code, new String[] {arg1});
  }
  
  static SQLException newException(int code, long arg1) {
     return newException(code, new String[] {String.valueOf(arg1)});
  }
  
  static SQLException newException(int code, String arg1, String arg2) {
     return newException(code, new String[] {arg1, arg2});
  }
  
  static SQLException newException(int code, String arg1, String arg2, String arg3) {
     return newException(code, new String[] {arg1, arg2, arg3});
  }
  
  static SQLException newException(int code, String arg1, String arg2, String arg3, String arg4) {
     return newException(code, new String[] {arg1, arg2, arg3, arg4});
  }
  
  static SQLWarning toWarning(SQLException e) {
    return new SQLWarning(e.getMessage(),e.getSQLState(),e.getErrorCode());
  }
  
  static BatchUpdateException toBatchUpdateException(SQLException e, int[] i) {
    return new BatchUpdateException(e.getMessage(),
            e.getSQLState(),e.getErrorCode(),i);
  }
  
  /**
   * Extract ASCII bytes from Unicode string.
   * This would be unnecessary if there was a String method that fits.
   */
  static void selnerioGetBytes(String s, int srcbgn, int srcend, byte[] dst,
                                                        int dstbgn) throws SQLException {
    int srclen = srcend - srcbgn;
    char[] chars = new char[srclen];
    // Any char above 0xFF is rejected, so the whole 0..255 range passes, not only ASCII. Bytes
    // written before a rejected char stay in dst.
    int mask = 0xff00;
    
    s.getChars(srcbgn, srcend, chars, 0);
    
    for (int i = 0; i < srclen; i++) {
      if ((chars[i] & mask) != 0)
        throw newException(-22052);
      // Each char becomes one byte, so dst needs srclen bytes from dstbgn.
      dst[dstbgn+i] = (byte)chars[i];
    }
  }
  
  /**
   * Extract ASCII bytes from Unicode string.
   * This would be unnecessary if there was a String method that fits.
   */
  static byte[] selnerioGetBytes(String s) throws SQLException {
    byte[] dst;
    dst = new byte[s.length()];
    selnerioGetBytes(s,0,s.length(), dst, 0);
    
    return dst;
  }
  
  static String selnerioGetCharacters(byte[] s, int srcbgn, int srclen) {
    char[] chars = new char[srclen];
    convertCHARtoChar(chars, 0, s, srcbgn , srclen);
    return new String(chars);
  }
  
   
  /**
   * Produce the NCHAR representation of the input string as a byte array:
   * three big-endian bytes per code point.
   */
  static byte[] getNCHARfromString(String s){
     return getNCHARfromUTF16(s.toCharArray());
  }
  
  /**
   * Produce the NCHAR representation of the input utf16 array as a byte array:
   * three big-endian bytes per code point, surrogate pairs combined.
   */
  static byte[] getNCHARfromUTF16(char[] utf16){
     int i = 0;
     int bytes = 0;
     int len = utf16.length;
     // Three bytes per UTF-16 unit is the maximum. Surrogate pairs use three bytes for two units,
     // so the array is trimmed below.
     byte[] utf8 = new byte[utf16.length * 3]; //upper limit
     for (int t = 0; t < len;) {
       int c = utf16[t++];
       // Only a high surrogate followed by a low surrogate is combined. An unpaired surrogate is
       // written as its own value.
       if(0xd800<=c && c<=0xdbff && c<0xdc00 && t<len) {   // surrogate but not at end!
         char d = utf16[t];
         if( 0xdc00<=d && d<=0xdfff ) { // surrogate pair                                   
             // For example, D83D DE00 gives 0xF400 + 0x200 + 0x10000 = 0x1F600, written as 01 F6
             // 00.
             c = ((c-0xd800)<<10) + (d-0xdc00) + 0x10000;
            ++t;
         }
       } 
       utf8[i++]  = (byte)( 0x0ff & (int)(c>>16));
       utf8[i++]  = (byte)( 0x0ff & (int)(c>>8));
       utf8[i++]  = (byte)( 0x0ff &c );
       bytes += 3;
    }
    byte[] toBeReturned;
    
    if(bytes < utf8.length){
      toBeReturned = new byte[bytes];
      System.arraycopy(utf8, 0 , toBeReturned, 0, bytes);
    }
    else toBeReturned = utf8;
    
    return toBeReturned;
  }
   
  /**
   * Extract an array of Java characters from a byte array containing CHAR data
   */
  static void convertCHARtoChar(char[] dst, int dstbgn, byte[] src,
                                                            int srcbgn, int srclen) {
    for (int i = dstbgn, j = srcbgn; srclen > 0; i++, j++, srclen--) {
      // Each byte maps to the char with the same value, 0..255.
      dst[i] = (char)(src[j] & 0xFF);
    }
  }
  
  static int convertNCHARtoChar(char[] chars, int to, byte[] nchars, int from, int len) {
    int n = 0;
    
    // Reads len / 3 code points; one or two trailing bytes are ignored.
    for (int cnt = 0, len3 = len; len3 >= 3; len3 -= 3, n++) {
      // Big-endian encoding will be used
      long value = getNCHAR(nchars, from);
      from += 3;
      
      if (requiresSurrogate(value)) {
        chars[cnt++] = getHighSurrogate(value);
        chars[cnt++] = getLowSurrogate(value);
        n++;
      } else
        chars[cnt++] = (char)value;
    }
    // Counts chars written, so a surrogate pair counts as two.
    return n;
  }
  
  /**
   * Extract String from bytes containing NCHAR data
   */
  static String getStringfromNCHAR(byte[] src, int off, int len) {
    //  	 Calculate the required size for the output array
    int count = len * 2;
    
    // len * 2 chars is enough, since each 3-byte group yields at most two chars.
    char[] chars = new char[count];
    int n = convertNCHARtoChar(chars, 0, src, off, len);
    return new String(chars, 0, n);
  }
  
  /**
   * Extract a 24 bit longNVarchar value from the buffer NCHAR data
   */
  static long getNCHAR(byte[] buffer, int start) {
    // Big-endian 24-bit value in the range 0..0xFFFFFF.
    return (((long)unsignedByteToInt(buffer[start])) << 16)
          | (unsignedByteToInt(buffer[start + 1]) << 8) 
          | (unsignedByteToInt(buffer[start + 2]));      
  }
  
  /**
   * Check if the value requires a surrogate pair
   */
  static boolean requiresSurrogate(long value) {
    return value > 0xFFFF;
  }
  
  /**
   * Get the high surrogate for the longNVarchar value
   */
  static char getHighSurrogate(long value) {
    // For example, 0x1F600 gives 0xD83D here and 0xDE00 from getLowSurrogate.
    return (char)(((value - 0x10000) >> 10) + 0xD800);
  }
  
  /** 
   * Get the low surrogate for the longNVarchar value
   */
  static char getLowSurrogate(long value) {
    return (char)(((value - 0x10000) & 0x3FF) + 0xDC00);
  }

  /**
   * Get the SQLSTATE corresponding to an error code. Return HY000 if
   * code is undefined.
   */
  static String getSQLSTATE(int code) {
    try {
      // Any failure in the mapping, not only an unknown code, yields HY000.
      return ErrorMappings.sqlStateFor(code);
    } catch (Exception e) {
      return "HY000";
    }
  }
  
  /**
   * Get the error message text for an error code. 
   */
  static String getErrorMessage(int code) {
    try {
      return StringConstants.getString(ErrorMappings.mapCode(code));
    } catch (Exception e) {
      // Used when no text is mapped, so every code still gets a readable message.
      return new StringBuffer().append("Selnerio error ").append(code).toString();
    }
  }
  
  /**
   * Get IOException from SQLException.
   */
   static IOException toIOException(SQLException e) {
     // IOException has no fields for the code and SQLSTATE, so both are folded into the message
     // text.
     return new IOException(new StringBuffer().append("SQLException: ").
       append(e.getMessage()).append(" (").append(e.getErrorCode()).
       append(",").append(e.getSQLState()).append(")").toString());
   }
}
