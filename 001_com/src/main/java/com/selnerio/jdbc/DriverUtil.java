package com.selnerio.jdbc;

import java.io.IOException;
import java.util.Properties;

/**
 * Stateless static helpers. The driver error codes handled here lie in -22999..-22000 and become
 * exceptions through buildException.
 */
final class DriverUtil {
	
	// SQL key words that are quoted when used as identifiers. The surrounding commas make
	// lookups match whole words only.
	private static String sqlKeywords =	",ASYMMETRIC,ATOMIC,CALLED,HOLD,ITERATE,LARGE,LOCALTIME,LOCALTIMESTAMP,MEMBER,METHOD,MODIFIES,NEW,OFFSET,OLD,READS,REFERENCING,RELEASE,RESULT,ROW,START,STATIC,SYMMETRIC,TRIGGER,WITHOUT,CALLED,MEMBER,OFFSET,";
	
	// The hex characters for the lookup table
	private static char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

	/**
	 * Gets property value from property object or assign default from defaults
	 * 
	 */
	static String getPropertyWithDefault(String property, Properties props, Properties defaults) {
		// The default is used only when props has no value for the key, including any defaults
		// chained inside props. If neither has the key, the result is null.
		return props.getProperty(property, defaults.getProperty(property));
	}

    /**
     * Maps the codes 6, 7, 8 and 9 to the flags 1, 2, 4 and 8.
     */
	static int flagFromCode(int code) throws java.sql.SQLException {
		// This is the inverse of codeFromFlag, so both switches must change together. Any other
		// code throws -22036 with the code as the message argument.
		switch (code) {
		case 6: return 1;
		case 7: return 2;
		case 8: return 4;
		case 9: return 8;
		default:
			throw createExceptionWithArg(-22036, String.valueOf(code)); 
		}
	}

	/**
	 * Maps the flags 1, 2, 4 and 8 back to the codes 6, 7, 8 and 9.
	 */
	static int codeFromFlag(int flag) throws java.sql.SQLException {
		switch (flag) {
		case 1: return 6;
		case 2: return 7;
		case 4: return 8;
		case 8: return 9;
		default:
			throw createExceptionWithArg(-22037, String.valueOf(flag)); 
		}
	}

	/**
	 * Returns string with character repeated count times. If count is less
	 * than zero the empty string is returned.
	 */
	static String repeatChar(char ch, int count) {
		// Zero and negative counts both give the empty string, which padLeft relies on for strings
		// already at or over the width.
		if (count > 0) {
			StringBuilder sb = new StringBuilder(count);
			for (int i = 0; i < count; i++) {
				sb.append(ch);
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * Left-pads the string <i>s</i> with spaces.
	 *
	 * @param s     the string to pad.
	 * @param width the desired width of the string.
	 *
	 * @return the left-padded string.
	 */
	static String padLeft(String s, int width) {
		// Unlike padRight, a string longer than width is returned unchanged, not cut.
		int count = width - s.length();
		return repeatChar(' ', count) + s;
	}

	/**
	 * Right-pads the string <i>s</i> with spaces.
	 *
	 * @param s     the string to pad.
	 * @param width the desired width of the string.
	 *
	 * @return the right-padded string.
	 */
	static String padRight(String s, int width) {
		int length = s.length();
		if (length == width) {
			return s;
		} else if (length > width) {
			return s.substring(0, width);
		} else{
			return s + repeatChar(' ', width-length);
		}
	}

	/**
	 * Truncates the given string to a certain number of characters followed by ...
	 * if it's longer than the given width.
	 */
	static String truncateWithEllipsis(String s, int maxLength) {
		// The result can be up to maxLength + 3 chars long, e.g. "abcdef" with 4 gives "abcd...".
		int length = s.length();
		return (length > maxLength) ?
			s.substring(0, maxLength) + "..."
			: s;
	}

	/**
	 * Builds string representation of <i>num</i> with at least two digits by
	 * prefixing single digits with zeros ("07" etc.). Only suitable for
	 * <i>num</i> < 100.
	 */
	static String zeroPad(long num, int width) {
		String result = Long.toString(num);
		int length = result.length();

		// check length and prefix with zeroes if less than 2
		if (length < 2) {
			char[] zeroes = new char[2 - length];
			for (int i = 0; i < zeroes.length; i++) {
				zeroes[i] = '0';
			}
			result = new String(zeroes) + result;
		}

		return result;
	}
	
	/** 
	 * Integer division by 4, rounded up
	 */
	static int ceilDiv4(int in) {
		// Example: 5 gives 2, 8 gives 2, 0 gives 0. Valid only up to Integer.MAX_VALUE - 3, since
		// in + 3 must not overflow.
		return (in + 3) / 4;
	}
	
	/** 
	 * Integer times 4
	 */
	static int times4(int in) {
		return (in << 2);
	}
	
	/** 
	 * Integer divided by 2 plus 2
	 */
	static int halfPlusTwo(int in) {
		// Division rounds toward zero: 7 gives 5, -1 gives 2.
		return (in / 2) + 2;
	}
	
	/** Convert signed Java representation of byte to unsigned int. */
	static int unsignedByte(byte v) {
		// Example: -1 gives 255, -128 gives 128. Non-negative bytes are unchanged.
		return (v < 0) ? v + 256 : v;
	}

	/**
	 * Determine the number of decimal digits needed to represent num.
	 */
	static int decimalDigits(final long num) {
		// Values above 999999999 up to 0xffffffffL count as 10 digits. Anything larger is reported
		// as 19.
		if (num <= 9) {
			return 1;
		} else if (num <= 99) {
			return 2;
		} else if (num <= 999) {
			return 3;
		} else if (num <= 9999) {
			return 4;
		} else if (num <= 99999) {
			return 5;
		} else if (num <= 999999) {
			return 6;
		} else if (num <= 9999999) {
			return 7;
		} else if (num <= 99999999) {
			return 8;
		} else if (num <= 999999999) {
			return 9;
		} else if (num <= 0xffffffffL) {
			return 10;
		} else {
			return 19;
		}
	}

	/**
	 * Determine the most significant hex digit of the given byte.
	 */
	static char highHexDigit(byte b) {
		// unsignedByte keeps the index in 0..255, so both lookups stay inside the 16-entry table.
		// E.g. (byte)0xA7 gives 'A' here and '7' from lowHexDigit.
		return hexDigits[unsignedByte(b) / 16];
	}

	/**
	 * Determine the least significant hex digit of the given byte.
	 */
	static char lowHexDigit(byte b) {
		return hexDigits[unsignedByte(b) % 16];
	}

	/**
	 * Get high and low parts of long as ints.
	 */
	static int highInt(long lng) {
		// >> 32 to get high part, & 0xffffffff to get low part
		return (int) (lng >> 32);
	}

	static int lowInt(long lng) {
		// The cast keeps the low 32 bits, so joinInts(highInt(x), lowInt(x)) gives x back.
		return (int) lng;
	}

	/**
	 * Create long from hi and lo parts (ints).
	 */
	static long joinInts(int hiPart, int loPart) {
		// loPart is masked so its sign bit does not spread into the high half. joinInts(1, -1) is
		// 0x1FFFFFFFF, whereas an unmasked -1 would set every bit.
		return ((long) hiPart << 32) | (loPart & 0xffffffffL);
	}

	/**
	 * Print version for this driver.
	 */
	static void printVersion(java.io.PrintStream out) {
		out.println("Selnerio JDBC driver version 4.31 (13012m) ");
	}

	/**
	 * Print error codes and descriptions for this driver.
	 */
	static void printErrors(java.io.PrintStream out, int syntaxID) {
		java.sql.SQLException sqlex;
		short[] list = ErrorMappings.getCodes();
		for (int i = 0; i < list.length; i++) {

			// Does the error code belong to this driver ?
			if ((list[i]<=-22000) && (list[i]>=-22999)) {
				sqlex = createException(list[i]);
				// 0 prints plain lines and 1 prints HTML table rows. Any other syntaxID prints
				// nothing.
				switch (syntaxID) {
				case 0:
					out.println(sqlex.getErrorCode() + " " + sqlex.getSQLState() + " " + sqlex.toString());
					break;
				case 1:
					out.println("<tr><td>" + sqlex.getErrorCode() + "</td><td>" + sqlex.getSQLState() + "</td><td>" + sqlex.toString() + "</td></tr>");
					break;
				}
			}
		}
	}

	/**
	 * Replaces '%' chars in buffer with the corresponding item in params, or
	 * all params in order placed at the end if there are no '%' chars in buffer
	 */
	static java.sql.SQLException buildException(int code, String[] params) {
		// A null array is treated as no parameters.
		if (params == null) {
			params = new String[0];
		}
		
		int numParams = params.length;
		String buffer = messageTemplateOf(code);
		int index = 0;
		int lastPos = 0;
		int bufferLength = buffer.length();
		StringBuilder errorBuffer = new StringBuilder(bufferLength + (numParams*20));

		// Each parameter fills the next '%'. Example: "Value % too large for %" with {"7","col"}
		// gives "Value 7 too large for col". Once no '%' is left, the rest of the template is
		// flushed and each remaining parameter follows a space, e.g. "Bad value" with {"7"} gives
		// "Bad value 7".
		for (int i = 0; i < numParams; i++) {
			index = buffer.indexOf('%',lastPos);
			if (index >= 0) {
				errorBuffer.append(buffer.substring(lastPos, index));
				errorBuffer.append(params[i]);
				lastPos = index + 1;
			} else {
				errorBuffer.append(buffer.substring(lastPos, bufferLength));
				errorBuffer.append(' ');
				errorBuffer.append(params[i]);
				lastPos = bufferLength;
			}
		}
		
		// Flushes the template text after the last used '%'. Surplus '%' chars stay literal.
		errorBuffer.append(buffer.substring(lastPos, bufferLength));
		
		return new SQLException(errorBuffer.toString(), sqlStateOf(code), code, -1, -1);
	}

	static java.sql.SQLException createException(int errorCode) {
		return buildException(errorCode, new String[0]);
	}
	
	static java.sql.SQLException createExceptionWithArg(int errorCode, String arg) {
		return buildException(errorCode, new String[] {arg});
	}

	static java.sql.SQLException createExceptionWithLong(int errorCode, long arg) {
		return buildException(errorCode, new String[] {String.valueOf(arg)});
	}

	static java.sql.SQLException createExceptionWithTwoArgs(int errorCode, String arg1, String arg2) {
		return buildException(errorCode, new String[] {arg1, arg2});
	}

	static java.sql.SQLException createExceptionWithThreeArgs(int error, String a1, String a2, String a3) {
		return buildException(error, new String[] {a1, a2, a3});
	}
	
	static java.sql.SQLException createExceptionWithFourArgs(int error, String a1, String a2, String a3, String a4) {
		return buildException(error, new String[] {a1, a2, a3, a4});
	}

	/**
	 * Only the driver's own SQLException carries error position and length. A plain
	 * java.sql.SQLException yields a warning without them.
	 */
	static java.sql.SQLWarning toSqlWarning(java.sql.SQLException e) {
		if (e instanceof SQLException) {
			SQLException ex = (SQLException) e;
			return new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(),
						ex.getErrorPosition(), ex.getErrorLength());
		} else {
			return new java.sql.SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode());
		}
	}

	static java.sql.BatchUpdateException toBatchUpdateException(java.sql.SQLException e, int[] updateCounts) {
        return new java.sql.BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), updateCounts);
	}

	/**
	 * Converts string containing plain ASCII characters to byte array.
	 */
	static byte[] toAsciiBytes(String s) throws java.sql.SQLException {
		// Unlike toLatin1Bytes, a char above 0xff throws -22052 instead of being substituted.
		char[] chars = s.toCharArray();
		byte[] buf = new byte[chars.length];
		charsToLatin1(buf, 0, chars, 0, chars.length);
		return buf;
	}
	
	/**
	 * Converts string to byte array in Latin-1 format (one byte per char). If
	 * any character > 0xff exists in the string it is replaced by the
	 * substitution character 0xbf ('¿'). A character in the surrogate range
	 * (UTF-16) is replaced together with the following character by a single
	 * substitution character.
	 */
	static byte[] toLatin1Bytes(String s) throws java.sql.SQLException {
		byte buf[] = new byte[s.length()];


		char chars[] = new char[s.length()];
		s.getChars(0, s.length() , chars, 0);
		int s_index = 0;
		int buf_index = 0;
		while (s_index < chars.length) {
			if ((chars[s_index] & 0xff00) == 0) {
				// LATIN1
				buf[buf_index++] = (byte) (chars[s_index]);
			} else {
				if ((chars[s_index] >= 0xd800) && (chars[s_index] <= 0xdfff)) {
					// UTF16 surrogate chars
					s_index++;
				}
				buf[buf_index++] = (byte) -65;
			}
			s_index++;
		}

		if (buf_index < buf.length) {
			byte[] newBuf = new byte[buf_index];
			System.arraycopy(buf, 0, newBuf, 0, buf_index);
			return newBuf;
		}
		return buf;
	}

	static String decodeLatin1(byte[] bytes, int pos, int numBytes) {
		char[] chars = new char[numBytes];
		// One char per byte, each in 0..255.
		bytesToChars(chars, 0, bytes, pos, numBytes);
		return new String(chars);
	}

	/**
	 * Converts a string to bytes, three bytes per code point.
	 */
	static byte[] toUtf8Bytes(String s) {
		char[] chars = s.toCharArray();

		// NB: Allocating 3 times as much as we need, then copy to exact length
		// if saved space was significant.
		byte[] buf = new byte[chars.length * 3];

		// Each char yields at most 3 bytes, and a surrogate pair gives 3 bytes for 2 chars. So
		// chars.length * 3 always fits and the overflow path of encodeUtf8Safe is not taken.
		int numBytes = encodeUtf8Safe(buf, 0, buf.length, chars, 0, chars.length);

		// The result is shorter only when surrogate pairs were combined, e.g. one pair of 2 chars
		// gives 3 bytes, not 6.
		if (numBytes < buf.length) {
			byte[] newBuf = new byte[numBytes];
			System.arraycopy(buf, 0, newBuf, 0, numBytes);
			return newBuf;
		} else {
			return buf;
		}
	}

	/**
	 * Utility routine to convert bytes (encoded in Latin-1 or ASCII) to chars.
	 */
	static void bytesToChars(char[] chars, int charsOfs, byte[] bytes, int bytesPos, int numBytes) {
		int charIndex = charsOfs;
		int bytePos = bytesPos;
		int numLeft = numBytes;
		while (numLeft-- > 0) {
			// Since Java gives all numeric items as signed, we have to compensate for LATIN1 ( > 127 )
			chars[charIndex++] = (char) ((bytes[bytePos] < 0) ? bytes[bytePos] + 256 : bytes[bytePos]);
			bytePos++;
		}

	}

	/**
	 * Utility routine to convert three-byte encoded code points to UTF-16 encoded chars.
	 */
	static int decodeUtf8Into(char[] chars, int charsOfs, byte[] bytes, int bytesPos, int numBytes)
	{
		int i = bytesPos;
		int bytesLeft = numBytes;
		int c;

		// Read three bytes at a time from bytes and convert them to UTF-16 chars
		while (bytesLeft >= 3) {
			// A zero first byte marks a code point below U+10000, taken from the other two bytes.
			// Otherwise the 24-bit value is a supplementary code point split into a surrogate
			// pair, e.g. 01 F6 00 gives U+1F600, written as D83D DE00.
			if (bytes[i] == 0) {
				// UCS2 char data 
				c = ((bytes[i+1] << 8) & 0xff00) | (bytes[i+2] & 0xff);				
				// Writes past the end of chars are dropped but charsOfs still advances, so the
				// return value is the char count the input needs even when chars is too short.
				if (charsOfs < chars.length) {
					chars[charsOfs] = (char) c;
				}
				charsOfs++;
			} else {
				// 24 bit data
				c = ((bytes[i] << 16) & 0xff0000)
				        | ((bytes[i+1] << 8) & 0xff00)
				        | ((bytes[i+2]) & 0xff);
				c -= 0x10000; // Get the charactercode
				if (charsOfs < chars.length) {
					chars[charsOfs] = (char) ((c >> 10) + 0xd800); // Get the high bits
				}
				charsOfs++;
				if (charsOfs < chars.length) {
					chars[charsOfs] = (char) ((c & 0x3ff) + 0xdc00);  // Get the low bits
				}
				charsOfs++;
			}

			// A trailing group of 1 or 2 bytes is ignored.
			bytesLeft -= 3;
			i += 3;
		}

		return charsOfs;
	}

	/**
	 * Writes each code point as three bytes, combining surrogate pairs first.
	 * Returns the number of bytes written, or the negative number of chars
	 * consumed if the destination is too small.
	 */
	static int encodeUtf8Into(byte[] bytes, int bytesOfs, int maxLength, char[] chars, int charsPos, int numChars) {
		int origCharsPos = charsPos;
		int numBytes = 0;
		int max = charsPos + numChars;
		while (charsPos < max) {
			// This is checked before each code point, so a pair is never half written. If nothing
			// fits, -0 is returned, which equals 0.
			if (bytesOfs + 3 > maxLength) {
				return -(charsPos - origCharsPos);  // negative return code
			}

			// Each code point is written big-endian in 3 bytes, e.g. U+1F600 becomes 01 F6 00.
			int c = chars[charsPos++]; // unsigned now

			// Do we have a high surrogate?
			if (0xd800 <= c && c <= 0xdfff && c < 0xdc00 && charsPos < max) {
				// Look for low surrogate
				char c3 = chars[charsPos];
				// The sum below parses as (c - 0xd800) << 10 because + binds tighter than <<, so
				// D83D DE00 gives 0x1F600. A high surrogate without a following low one is written
				// as its own value.
				if (0xdc00 <= c3 && c3 <= 0xdfff) {
					// Surrogate pair
					c = (c - 0xd800 << 10) + (c3 - 0xdc00) + 0x10000;
					charsPos++;
				}
			}
			// The is the UCS4 char written as three bytes
			bytes[bytesOfs++] = (byte) (c >> 16);
			bytes[bytesOfs++] = (byte) (c >> 8);
			bytes[bytesOfs++] = (byte) (c);
			numBytes += 3;
		}

		return numBytes;    // numBytes written
	}

	/**
	 * Returns the number of bytes written, or maxLength rounded down to a
	 * multiple of 3 if the destination is too small.
	 *
	 * @param bytes   destination array.
	 * @param bytesOfs start offset in destination array.
	 * @param maxLength end limit in destinationarray.
	 * @param chars   source array.
	 * @param charsPos not used; encoding starts at offset 0 of the source array.
	 * @param numChars   number of source chars (not code points) to encode.
	 */

	static int encodeUtf8Safe(byte[] bytes, int bytesOfs, int maxLength, char[] chars, int charsPos, int numChars) {
		int numEncoded = encodeUtf8Into(bytes, bytesOfs, maxLength, chars, 0, numChars);

		if (numEncoded < 0) {
			// On overflow the count is maxLength rounded down to whole 3-byte groups, e.g. 10
			// gives 9.
			numEncoded = (maxLength / 3) * 3;
		}

		return numEncoded;
	}

	/**
	 * Converts chars to Latin-1 bytes; fails if a char is above 0xff.
	 */
	static int charsToLatin1(byte[] buf, int bufPos, char[] inChars, int charsPos, int maxCharsLen) throws java.sql.SQLException {
		int charsRemaining = maxCharsLen + 0;

		// At most buf.length chars are converted.
		if (buf.length < charsRemaining) {
			charsRemaining = buf.length;
		}
		for (int j = 0; j < charsRemaining; j++) {
			// Latin1 is always ok, only thing we need to check is if the
			// character is above 0xff
			if ((inChars[j] & 0xff00) == 0) {
				// LATIN1
				buf[bufPos++] = (byte) inChars[j];
			} else {
				throw createException(-22052);
			}
		}
		return maxCharsLen;
	}

	/**
	 * Converts three-byte encoded data into UTF-16 (that is, Java's native string format).
	 */
	static String decodeUtf8(byte[] buf, int bufPos, int numBytes) {
		// NB: Allocating 2 times as much as we need (assuming many characters
		// < U+10000, which take only 3 bytes), then copy to exact length if
		// saved space was significant.
		char[] chars = new char[(numBytes / 3) << 1];

		// The array holds (numBytes / 3) * 2 chars, the case where every 3-byte group is a
		// surrogate pair, so no char is dropped. E.g. 9 bytes give room for 6.
		int numChars = decodeUtf8Into(chars, 0, buf, bufPos, numBytes);

		// Only the first numChars chars of the array are used.
		return new String(chars, 0, numChars);
	}

	/** Read 24 bit (or 3 byte) unsigned non-aligned int. */
	static long readUInt24(byte[] b, int pos) {
		// 24-bit unsigned, that's why ((long)0x00ffffff)
		return ((long) 0x00ffffff) & (unsignedByte(b[pos]) << 16 | unsignedByte(b[pos + 1]) << 8 | unsignedByte(b[pos + 2]));
	}
	
	/** 
	 * UCS-4 utilities for UTF-16 support
	 */
	static boolean needsSurrogates(long cp) {
		// Code points above U+FFFF need a pair.
		if (cp > 0xFFFF)
            return true;
        return false;
    }

    static char highSurrogate(long cp) {
        // Example: U+1F600 gives 0xD83D here, and lowSurrogate gives 0xDC00 + 0x200 = 0xDE00.
        return (char) (((cp - 0x10000) >> 10) + 0xD800);
    }

    static char lowSurrogate(long cp) {
        return (char) (((cp - 0x10000) & 0x3FF) + 0xDC00);
    }

    // ----------------------------------------------------------------------
    // Lookup of SQLSTATE and message text for driver error codes.
    // ----------------------------------------------------------------------

    private static String sqlStateOf(int errorCode) {
        // A failed lookup falls back to the generic SQLSTATE HY000, so building an exception does
        // not throw.
        try {
            return ErrorMappings.sqlStateFor(errorCode);
        } catch (Exception e) {
            return "HY000";
        }
    }

    private static String messageTemplateOf(int errorCode) {
        // The fallback text has no '%', so buildException appends all parameters after a space.
        try {
            return ErrorTextLoader.getErrorText(ErrorMappings.mapCode(errorCode));
        } catch (Exception e) {
            return "Selnerio error " + errorCode;
        }
    }

    /** Returns a type code's name, for use in error messages. */
    private static String typeNameOf(int selnerioTypeCode) {
        try {
            // Type names are stored consecutively from text 221, so type code 1 maps to 221 and 2
            // to 222.
            return ErrorTextLoader.getErrorText(221 + selnerioTypeCode - 1);
        } catch (Exception e) {
            return "Selnerio type " + selnerioTypeCode;
        }
    }

    // ---------------------------------------------------------------------
    // creation of parameterized SQL exceptions
    // ---------------------------------------------------------------------

    /**
     * Creates an SQL exception (-22021) naming a Java type and a Selnerio SQL type.
     *
     * @param jdbcTypeName the JDBC type of the parameter
     * @param selnerioTypeCode a Selnerio SQL data type
     * @return the newly created exception
     */
    static java.sql.SQLException createTypeException(String jdbcTypeName, int selnerioTypeCode) {
        String tname = typeNameOf(selnerioTypeCode);
        // The JDBC name is cut to 30 chars plus "...", at most 33.
        return createExceptionWithTwoArgs(-22021,
                truncateWithEllipsis(jdbcTypeName, 30),
                "SQL " + tname);
    }

    /** Wraps an SQLException in an IOException. */
    static IOException toIOException(java.sql.SQLException e) {
        return new IOException("SQLException: " +e.getMessage() + " (" +
        		e.getErrorCode() + "," + e.getSQLState() + ")");
    }

    /**
     * Replaces every occurrence of oldPattern in testString with newPattern.
     *
     **/
    static String replaceAll(String testString,String oldPattern,String newPattern)
    {
    	int index = 0;
    	int curIndex;
    	String finalString = testString;

    	while (index!=-1)
    	{
    		// The search resumes after the inserted text, so newPattern is never rescanned.
    		// Replacing "a" by "aa" in "aa" gives "aaaa".
    		curIndex = finalString.indexOf(oldPattern,index);

    		if (curIndex>=0)
    		{
    			finalString = finalString.substring(0,curIndex) + newPattern + finalString.substring(curIndex+oldPattern.length() );
    			index = curIndex + newPattern.length();
    		}
    		else
    		{
    			index = curIndex;
    		}
    	}

    	return finalString;
    }

    /**
     * Returns true if the supplied string contains at least one space.
     * @param s the string to test
     * @return true if the supplied string contains at least one space
     */
    private static boolean containsSpace(String s) {
    	char[] chars = s.toCharArray();
    	for (int i = 0; i < chars.length; i++) {
    		// isSpaceChar matches Unicode space separators, not control characters such as tab or
    		// newline.
    		if (Character.isSpaceChar(chars[i])) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Returns the supplied identifier quoted if necessary, else the normal identifier.
     *
     * @param identifier the identifier if it is need we will add the quotes
     * @return the identifier
     */
   private static String quoteIdentifierIfNeeded(String identifier) {

    	// A part is quoted when it has a dot or a space, or matches a listed key word in any
    	// letter case. The commas make "ROW" match but not "ROWS", so "row" becomes "\"row\"".
    	if (   (identifier.indexOf('.') != -1)
    		|| (containsSpace(identifier))
    		|| (sqlKeywords.indexOf(","+identifier.toUpperCase()+",") != -1)) {
    		return "\"" + identifier + "\"";
    	} else {
    		return identifier;
    	}
    }

	/**
	 * Joins the specified name parts with period (".") to form a qualified name. Quotes each name part if necessary
	 * @param nameParts the name parts
	 * @return the name parts joined with period (".")
	 */
   private static String joinQualifiedName(String[] nameParts) {
	   StringBuilder result = new StringBuilder();
        for (int i = 0; i<nameParts.length; i++) {
        	// Null parts are skipped, so the leading nulls from parseQualifiedName drop out:
        	// {null, "S", "T"} gives S.T.
        	if (nameParts[i]!=null) {
				result.append(quoteIdentifierIfNeeded(nameParts[i]));

				if (i < nameParts.length - 1) {
					result.append('.');
				}
        	}
        }
        return result.toString();
    }

    /**
     * Returns the name parts joined with period (".") to form a qualified name.
     * Quotes each name part if necessary.
     * @param schemaOrCatalog the schema or catalog name
     * @param name the desired catalog or schema name
     * @return the qualified name
     */
	static String qualifiedName(String schemaOrCatalog, String name) {
		return joinQualifiedName(new String[] { schemaOrCatalog, name });
	}

    /**
     * Returns the qualified name of the desired object under the specified schema.
     * <p>
     * Qualifies the name with the specified schema unless the supplied name already contains a schema.
     * @param schema the desired schema
     * @param name the name of the object
     * @return the qualified name of the desired object
     */
    static String qualifyWithSchema(String schema, String name) {
    	// Quoted or spaced names are parsed, since their dots may sit inside quotes.
    	if (	   (containsSpace(name))
    			|| (name.indexOf('"') != -1) ) {

    		// If the name contains spaces or double quotes, then parse it to extract the catalog and schema names.
    		String[] longName = parseQualifiedName(name);

    		// Use the supplied schema only if there is no schema name in the supplied name.
    		if (longName[1] == null) {
    			// Index 1 is the schema slot once parseQualifiedName has right-aligned the parts.
    			longName[1] = schema;
    		}

    		return joinQualifiedName(longName);
    	} else if (name.indexOf('.') == -1) {
    		// If no dots it is the simple case, add the schema
    		// name, and (naturally) the dot.
			return schema + '.' + name;
    	} else {
    		// If there are dots the name is already qualified.
    		return name;
    	}

    }

    /**
     * Parses a qualified name of the form catalog.schema.object into its parts. Double-quoted
     * parts may contain dots and spaces.
     * @param qualifiedName the qualified name
     * @return catalog, schema and object name; leading parts that are not present are null
     */
    private static String[] parseQualifiedName(String qualifiedName) {

    	Tokenizer t = new Tokenizer(qualifiedName);
    	String[] result = new String[3];
    	int partNo = 0;

    	// A current char of 0 ends the loop, and at most three parts are read.
    	while (t.current!=0 && partNo < result.length) {

    		t.setPosition(t.indexOfNextToken());

    		if (t.current!=0) {
    			// if current includes '"' it will handle it accordingly
    			result[partNo++] = t.readToken();
    			t.skipSpaces();

    			if (t.current=='.') {
    				t.acceptCharFrom(".");
    				t.skipSpaces();
    			} else {
    				// Any char other than '.' after a part ends parsing, and the rest is ignored.
    				break;
    			}
    		}
    	}

    	// shift results to end of array, since if catalog is missing we need the catalog part to be null
    	if (partNo < result.length) {
    		// Right-align the parts: "S.T" parses to {S, T, null} and becomes {null, S, T}.
    		int fromPos = partNo-1;
	    	int maxPos = result.length-1;
	    	while (fromPos >= 0) {
	    		result[maxPos] = result[fromPos];
	    		maxPos--;
	    		fromPos--;
	    	}
	    	while (maxPos >= 0) {
	    		result[maxPos--] = null;
	    	}
    	}

    	return result;
    }

    /**
     * Utility for converting a string into a character array.
     * Will return the buffer if it exists and is large enough, else a new char[].
     * @param destBuf the destination character buffer
     * @param s the contents to copy into the buffer
     * @return the string contents lifted out into a character buffer
     */
    static char[] copyToChars(char destBuf[], String s) {
        // The caller's buffer is reused when long enough. Chars past s.length() keep their old
        // content, so callers must use s.length() as the end.
        if ((destBuf == null) || (destBuf.length < s.length())) {
        	destBuf = s.toCharArray();
        } else {
            s.getChars(0, s.length(), destBuf, 0);
        }
        return destBuf;
    }

    /**
     * Returns the number of code points in the given character sequence (between
     * start offset <i>startofs</i> and end offset <i>endofs</i>, inclusive).
     *
     * Low surrogates are not counted. A chunk that ends in a surrogate is shortened
     * by one char so that a pair is not split.
     *
     * A buffer is needed to avoid constructions of new strings for every surrogate
     * check.
     */
    static int utf8LengthOf(String sequence, int startofs, int endofs, char[] t)
    {
        int quantity = 0;
        int inc;
    	// endofs is inclusive. Input is copied into t in chunks of at most t.length chars.
    	for (int s = startofs ; s <= endofs ; s += inc)
    	{
    		inc = Math.min(endofs - s + 1, t.length);
    		sequence.getChars(s, s + inc, t, 0);	// 0-based

    		// Handle proper surrogates in the input buffer
    		if((0xd800 <= t[inc-1] && t[inc-1] <= 0xdfff) && s+inc < endofs)
    			inc--;

    		// A chunk ending in a surrogate is shortened when more input follows, so the pair is
    		// read whole in the next chunk. Each low surrogate is subtracted so a pair counts
    		// once: "a" plus a pair is 3 chars but counts 2.
    		quantity += inc;
    		for (int i=0 ; i < inc ; i++)
    		{
    			if (0xdc00 <= t[i] && t[i] <= 0xdfff)
    				--quantity;
    		}
    	}
    	return quantity;
    }
	static java.sql.BatchUpdateException batchException(java.sql.SQLException e, String context, int[] updateCounts) {
		java.sql.BatchUpdateException b = new java.sql.BatchUpdateException(context + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(), updateCounts);
		b.setNextException(e);
		return b;
	}

	/**
	 * Pads with blanks or truncates s to exactly length characters.
	 */
	static String fixedLength(String s, int length) {
		if (s.length() >= length) {
			return s.substring(0, length);
		}
		return s + repeatChar(' ', length - s.length());
	}

	/**
	 * Bytes of a packed decimal of the given precision: precision 5 needs 5 / 2 + 2 = 4 bytes.
	 */
	static int dataLengthForPrecision(int precision) {
		return precision / 2 + 2;
	}
}
