package com.selnerio.jdbc;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

// The top-level Exception class in Java Jdbc API is java.sql.SQLException.  
// The error state of an SQL database is described by a five-character SQL state.  
// The thrown SQLException object may have further implementation specific codes, 
// interpreted by a vendor-supplied driver.  SQL state is the first code and 
// implementation specific code is the next.
final class SqlErrors
{
    
    /**
     * Indexed by a four-bit value 0 to 15. For example, byte -1 (unsigned 255) gives 'F' from both
     * highHexDigit and lowHexDigit.
     */
    static char [] hexDigits
      = { '0', '1', '2', '3',
          '4', '5', '6', '7',
          '8', '9', 'A', 'B',
          'C', 'D', 'E', 'F' };

    // Returning the named property either from the 'properties' argument if it
    // exists there or from the 'defaultProps'. Null if not defined in either.
    static String getPropertyOrDefault( String key, Properties properties,
					Properties defaultProps )
    {
 	// The default is looked up even when the key is present. Both Properties objects must be
 	// non-null.
 	return properties.getProperty( key, defaultProps.getProperty( key ) );
    }

    /**
     * Codes 6 to 9 map to sizes 1, 2, 4 and 8. This is the exact inverse of encodeSizeCode. Any
     * other code throws, with the code itself as the message argument.
     */
    static int decodeSizeCode( int aDbmsSizeCode )throws SQLException
    {
        int result = 0;
        switch ( aDbmsSizeCode )
        {
        case 6:       { result = 1; break; }
        case 7:       { result = 2; break; }
        case 8:       { result = 4; break; }
        case 9:       { result = 8; break; }
        default:      throw SqlErrors.createError( -22036,
						String.valueOf( aDbmsSizeCode ) );
        }
        return result;
    }

    static int encodeSizeCode( int aJavaSize )throws SQLException
    {
        int result = 0;
        switch ( aJavaSize )
        {
        case 1:    { result = 6; break; }
        case 2:    { result = 7; break; }
        case 4:    { result = 8; break; }
        case 8:    { result = 9; break; }
        default:   throw SqlErrors.createError( -22037,
						String.valueOf( aJavaSize ) );
        }
        return result;
    }

    /**
     * Returns a String of <code>aCount</code> <code>aChar</code>s.
     */
    static String repeatChar(char aChar, int aCount)
    {
        // A zero or negative count yields the empty string. padLeft relies on this to leave
        // strings that are already wide enough unchanged.
        if (aCount > 0)
        {
            StringBuffer buffer = new StringBuffer(aCount);
	    for (int i = 0; i < aCount; i++)
	        buffer.append(aChar);
            return buffer.toString();
	}
        return "";
    }

    /**
     * Pads <code>aString</code> with <code>aWidth</code>-<code>aString</code>.length()
     * spaces preceded to the left
     */
    static String padLeft(String aString, int aWidth)
    {
        // Never truncates. For example, "ab" at width 5 gives "   ab", and "abcdef" at width 3
        // stays "abcdef".
        return repeatChar(' ', aWidth-aString.length()) + aString;
    }
    
    /**
     * The result is always exactly aColWidth long. For example, "abcdef" at width 4 gives "abcd",
     * and "ab" at width 4 gives "ab  ".
     */
    static String fitToWidth(String aString, int aColWidth)
    {
	int length = aString.length();
	if (length == aColWidth)
	    return aString;
	else if (length > aColWidth)
	    return aString.substring(0, aColWidth);
	else
	    return aString + repeatChar(' ', aColWidth-length);
    }

    /**
     * The ellipsis comes after the cut, so the result can be aColWidth + 3 chars long. For
     * example, a 40-char value at width 30 yields 33 chars.
     */
    static String truncateWithEllipsis(String aString, int aColWidth)
    {
	int length = aString.length();
	if (length <= aColWidth)
	    return aString;
	else
	    return aString.substring(0, aColWidth) + "...";
    }

    /**
     * Left-pads with zeros up to aWidth and never cuts. For example, 42 at width 5 gives "00042",
     * and 123456 at width 3 stays "123456".
     */
    static String zeroPad(long aValue, int aWidth)
    {
        String longString = Long.toString(aValue);
        int stringWidth = longString.length();
        if (stringWidth < aWidth)
        {
            int count = aWidth-stringWidth;
            char [] zeros = new char[count];
            for (int i = 0; i < count; i++)
                zeros[i] = '0';
            longString = new String(zeros) + longString;
        }
        return longString;
    }

    /**
     * Rounds up to whole four-byte words. For example, 5 bytes need 2 words, 8 bytes need 2, and 0
     * bytes need 0.
     */
    static int bytesToWords(int aLength)
    {
	return (aLength + 3) / 4;  // length in fullwords
    }

    static int wordsToBytes(int aWordCount)
    {
	return aWordCount * 4;
    }

    /**
     * Uses integer division. For example, lengths 10 and 11 both give 7.
     */
    static int lengthIndicatorSize(int aLength)
    {
	return aLength / 2 + 2;
    }

    /**
     * Maps -128..-1 onto 128..255 and leaves 0..127 alone. For example, -1 gives 255. This is the
     * same as aByte & 0xFF.
     */
    static int toUnsigned(byte aByte)
    {
        if (aByte < 0)
            return 256 + aByte;
        else
            return aByte;
    }

    /**
     * Only counts up to ten digits exactly. Anything above 4294967295 yields 19, and zero or
     * negative values yield 1.
     */
    static int countDecimalDigits(long value)
    {
        int count
            = value <= 9 ? 1
            : value <= 99 ? 2
            : value <= 999 ? 3
            : value <= 9999 ? 4
            : value <= 99999 ? 5
            : value <= 999999 ? 6
            : value <= 9999999 ? 7
            : value <= 99999999 ? 8
            : value <= 999999999 ? 9
            : value <= 4294967295L ? 10
            : 19;

        return count;
    }

    static char highHexDigit(byte value)
    {
        return hexDigits[ toUnsigned( value ) / 16 ];
    }

    static char lowHexDigit(byte value)
    {
        return hexDigits[ toUnsigned( value ) % 16 ];
    }

    // Upper 32 bits of a long.
    static int highWord(long aValue)
    {
        // This is an arithmetic shift, so the sign is kept. For example, highWord(-1L) is -1.
        return (int) (aValue >> 32);
    }

    // Lower 32 bits of a long.
    static int lowWord(long aValue)
    {
        // The cast to int keeps the low 32 bits. Masking with ~0L leaves the value unchanged.
        return (int) (aValue & ~0L);
    }

    // Joins two 32-bit halves into a long.
    static long combineWords(int aHigh, int aLow)
    {
        // The low half is masked to 32 bits so a negative aLow is not sign-extended over the high
        // half. combineWords(highWord(v), lowWord(v)) returns v.
        return (long) aHigh << 32 | aLow & 0xffffffffL;
    }

    static void printDriverVersion(PrintStream aPrintStream)
    {
        aPrintStream.println(MIMJVRS + "3.24" + " ");
    }

    public final static int PRINT_FORMAT_PLAIN = 0;
    public final static int PRINT_FORMAT_HTML = 1;

   /**
    * Lists only conditions in -22000..-22999, one line each. The HTML format writes bare table
    * rows, so the caller supplies the table element. Any other format prints nothing.
    */
   static void printErrorTable( PrintStream aPrintStream, int aPrintFormat )
   {
    short[] conditionCodes = ErrorMappings.getCodes();

	for (int i=0; i<conditionCodes.length; i++)  
	{
	    if ( conditionCodes[i] <= -22000 && conditionCodes[i] >= -22999 )
	    {
		SQLException condition = createError( conditionCodes[i] );

		switch ( aPrintFormat )  
		{
		case PRINT_FORMAT_PLAIN:
		    aPrintStream.println( condition.getErrorCode() + " " 
		    		+ condition.getSQLState() + " " 
		    		+ condition.toString() );
		break;

		case PRINT_FORMAT_HTML:
		    aPrintStream.println( "<tr><td>" + condition.getErrorCode() + "</td>" 
		    		+ "<td>" + condition.getSQLState() 
		    		+ "</td><td>" + condition.toString() + "</td></tr>" );
		break;
		}	
	    }
	}
  }

    // ArgumentValues is an array of arguments to convert to message text that
    // will replace the substitution markers in the basic message text for this
    // error condition.  A substitution marker is denoted by a '%' sign in the
    // message text.
    //
    // All substitutions must be resolved to before constructing the
    // exception object, in particular any "implicit" number conversions
    // performed by string concatenation.
    static SQLException buildError(int aCondition, String[] aConditionArguments)
    {	
	// Null is treated the same as no arguments.
	if ( aConditionArguments == null )
	{
	    aConditionArguments = new String[0];
	}

	String basicMessageText = messageFor( aCondition );
	int numArgs = aConditionArguments.length;

	// The capacity is only an estimate of 20 chars per argument. The buffer grows if needed.
	StringBuffer message = new StringBuffer( basicMessageText.length() 
											+ numArgs * 20 );

	// If there are no substitutions, or if there are fewer substitutions than
	// arguments, append remaining arguments and end of basic message text.
	// If there are arguments, append them in position of substitution marker,
	// then continue with text after substitution marker.
	int length = basicMessageText.length();
	int last = 0;

	// Each argument replaces the next '%' in the basic text. Once no marker is left, the rest of
	// the text is written and each remaining argument is appended after a space. For example,
	// "Value % too long" with {"x","y"} gives "Value x too long y". Markers beyond the last
	// argument stay as a literal '%'. A '%' inside an argument is never substituted, because only
	// the basic text is searched.
	for ( int i=0; i<numArgs; i++ )
	{
	    int next = basicMessageText.indexOf( '%', last );
	    
	    if ( next >= 0 ) 
	    {
		message.append(basicMessageText.substring(last, next));
	    	message.append( aConditionArguments[i] );
		last = next + 1;
	    }
	    else 
	    {
	    message.append(basicMessageText.substring(last, length));
	    message.append( ' ' );
	    message.append( aConditionArguments[i] );
	    last = length;
	    }
	}

	// Appends the text after the last consumed marker. This is empty when the arguments ran past
	// the end.
	message.append( basicMessageText.substring( last, length ) );
	
	return new SQLException( message.toString(), sqlStateFor( aCondition ), aCondition );
    }

    static SQLException createError(int aCondition) 
    {
	return buildError( aCondition, new String[0] );
    }

    static SQLException createError(int aCondition,
				    String anArgument)
    {
	String[] arguments = { anArgument };
	return buildError( aCondition, arguments );
    }

    // Create with an integral value, which is converted to String for the message
    static SQLException createError( int aCondition, long anArgument ) 
    {
	String[] arguments = { String.valueOf( anArgument ) };
	return buildError( aCondition, arguments );
    }

    static SQLException createError(int aCondition,
				    String anArgument1,
				    String anArgument2)
    {
	String[] arguments = { anArgument1, anArgument2 };
	return buildError( aCondition, arguments );
    }

    static SQLException createError(int aCondition,
				    String anArgument1,
				    String anArgument2,
				    String anArgument3)
    {
	String[] arguments = { anArgument1, anArgument2, anArgument3 };
	return buildError( aCondition, arguments );
    }

    static SQLException createError(int aCondition,
				    String anArgument1,
				    String anArgument2,
				    String anArgument3,
				    String anArgument4)
    {
	String[] arguments = { anArgument1, anArgument2, anArgument3,
							 anArgument4 };
	return buildError( aCondition, arguments );
    }

    /**
     * Copies only the message, SQL state and error code. The original exception is not linked.
     */
    static SQLWarning toWarning( SQLException aCondition )
    {
	return new SQLWarning( aCondition.getMessage(),
			       aCondition.getSQLState(),
			       aCondition.getErrorCode() );
    }

    static BatchUpdateException toBatchException(SQLException aCondition,
						 int[] aModificationCounts)
    {
	return new BatchUpdateException( aCondition.getMessage(),
					 aCondition.getSQLState(),
					 aCondition.getErrorCode(),
					 aModificationCounts );
    }

    // Used to copy only the first 8 bits of a String representation of
    // the Unicode character code value.
    static void copyLatin1(String aString, int aFromPos, int aToPos,
			   byte[] aArray, int anOffset)
					throws SQLException
    {
        // aArray needs aToPos - aFromPos bytes from anOffset. Characters are checked one at a
        // time, so when a character fails, the bytes before it have already been written.
        int length = aToPos - aFromPos;
        char[] c = new char[length];
        aString.getChars(aFromPos, aToPos, c, 0);
        for (int i = 0; i < length; i++)
        {   // Characters beyond Latin-1 do not fit in one byte.
            if ((c[i] & 0xFF00) != 0)
                throw createError( -22052 );
            aArray[anOffset+i] = (byte) c[i];
        }
    }

    static byte[] toLatin1Bytes(String aString)throws SQLException
    {
        int length = aString.length();
        byte[] byteArray = new byte[length];
        copyLatin1(aString, 0, length, byteArray, 0);
        return byteArray;
    }

    /**
     * Each byte becomes a char 0..255. This is the inverse of toLatin1Bytes.
     */
    static String bytesToString(byte [] anArray, int anOffset, int aByteLength)
    {
        char [] chars = new char[aByteLength];
        expandBytesToChars(chars, 0, anArray, anOffset, aByteLength);
        return new String(chars);
    }

    static byte[] toUtf8Bytes(String aString)
    {
        return encodeChars(aString.toCharArray());
    }

    /**
     * Each code point becomes exactly three bytes, most significant first. This is not
     * variable-length UTF-8. For example, 'A' gives 00 00 41. Three bytes per char is enough room,
     * because a surrogate pair takes two chars but yields only three bytes.
     */
    private static byte[] encodeChars(char [] chars)
    {
        int to[] = { 0 };
        int from[] = { 0 };   // "Pointer" to index in char [].
        int length = chars.length;
        byte [] bytes = new byte[chars.length*3];

	// Each char, or surrogate pair merged into one code point,
	// is written as three bytes.
	int encodedLen = 0;
	while (from[0] < length)
	{
	    // Load the next char, looking for surrogates
	    int c0 = (int) chars[ from[0]++ ];
	    // A high surrogate followed by a low surrogate is merged into one
	    // code point in the range 0x010000 - 0x10ffff.
	    if( 0xd800 <= c0  && c0 <= 0xdfff &&  // Surrogate range?
		c0 < 0xdc00 && from[0] < length )
	    {
		int c1 = (int) chars[ from[0] ];  // Peek next char
		if( 0xdc00 <= c1  && c1 <= 0xdfff )  // Surrogate pairs?
		{
		    // For example, D83D DE00 gives (0x3D << 10) + 0x200 + 0x10000 = 0x1F600.
		    c0 = (( c0 - 0xd800 ) << 10) + (c1 - 0xdc00) + 0x10000;
		    from[0]++;  // accept the peeked char
		}
	    }
	    
	    // Copy the code point to the byte array, most significant byte first
	    bytes[to[0]++] = (byte) (c0  >> 16);

	    bytes[to[0]++] = (byte) (c0 >> 8);
	    bytes[to[0]++] = (byte) c0;
	    encodedLen += 3;  // Thereby not dependent on the to[] content. 
	}  // end while loop
	
	// trim
	if (encodedLen < bytes.length)
	{
	    byte [] result = new byte [encodedLen];
	    System.arraycopy(bytes, 0, result, 0, encodedLen);
	    return result;
	}
	else
	{
	    return bytes;
	}
    }

    static void expandBytesToChars(char [] chars, int charOffset,
                                byte [] bytes, int byteOffset, int count)
    {
        // chars must have room for count entries from charOffset.
        int from = 0, charCount = 0, byteCount;
	byteCount = count;

        while (byteCount-- > 0)
        {
            chars[charOffset+charCount++] = (char) toUnsigned(bytes[byteOffset+from++]); 
        }
    }

    // Decodes the three-byte codes from the offset on into chars, splitting
    // code points above 0xFFFF into surrogate pairs.  Returns the number
    // of chars written.
    static int decodeUtf8Into( char [] chars, byte [] bytes, int offset, int count )
    {
        int charCount = 0, from = offset, to = 0, byteCount = count;
        long encodedChar;

        // One or two trailing bytes that do not form a full three-byte code are ignored. The
        // return value counts chars, so a supplementary code point counts as 2.
        while (byteCount >= 3)
        {
                 charCount++;
            
		encodedChar = readUtf8Code(bytes, from);
		byteCount -= 3;
		from += 3;

                if (isSupplementary(encodedChar)) 
		{
		    chars[to++] = highSurrogate(encodedChar);
		    chars[to++] = lowSurrogate(encodedChar);
                    ++charCount;
                } 
		else 
		{
		    chars[to++] = (char)encodedChar;
                }
        }

        return charCount;
    }

    // Allocates a char buffer, uses decodeUtf8Into to fill the buffer and
    // creates a String from the decoded characters in the buffer.
    static String decodeUtf8(byte [] bytes, int offset, int count)
    {
        // Every three bytes yield at most two chars, so 2*count is always enough.
        char [] buffer = new char[2*count];
        int charCount = decodeUtf8Into(buffer, bytes, offset, count);
        return new String(buffer, 0, charCount);
    }

    static long readUtf8Code(byte [] bytes, int offset)
    {
        // toUnsigned keeps bytes of 0x80 and above from sign-extending into the higher positions.
        long encodedChar  =  toUnsigned(bytes[offset++]) << 16;
             encodedChar |= toUnsigned(bytes[offset++]) <<  8;
             encodedChar |= toUnsigned(bytes[offset]);

        return encodedChar;
    }

    static boolean isSupplementary(long c)
    {
        return c > 0xFFFF;
    }

    static char highSurrogate(long c)
    {
        // For example, 0x1F600 gives high 0xD83D and low 0xDE00.
        return (char) (((c - 0x10000L) >> 10) + 0xD800L);
    }

    static char lowSurrogate(long c)
    {
        return (char) (((c - 0x10000L) & 0x3FFL) + 0xDC00L);
    }

    // Returns the value string, or the default number as a string when the
    // value string is empty.
    static String  defaultIfEmpty(String aValueString, int aDefault)
    {
	// aValueString must be non-null. An empty value gives the decimal text of aDefault.
	String result = null;
	if (aValueString.length() > 0)
	{
	    result = aValueString;
	}
	else
	{
	    result = Integer.toString(aDefault);
	}
	return result;
    }

    /**
     * Replaces literal text, not a pattern. Scanning resumes after the inserted text, so a
     * replacement that contains the old text is not rescanned. For example, replaceAll("aa", "a",
     * "ab") gives "abab".
     */
    static String replaceAll(String aString, String anOldString, String aNewString)
    {
        String string = aString;
        int start = 0;
        boolean more = true;
        while (more)
        {
            if ((start = string.indexOf(anOldString, start)) >= 0)
            {
                string = string.substring(0, start) + 
                         aNewString + string.substring(start + anOldString.length());

                // Continue after the inserted text
                start += aNewString.length();
            }
            else
                more = false;
        }
        return string;
    }

    /**
     * Any exception from the lookup is swallowed, leaving the generic state "HY000".
     */
    private static String sqlStateFor(int aCondition)
    {
	String result = "HY000"; // Default generic error
	try 
	{
	    result = ErrorMappings.sqlStateFor(aCondition);
	} 
	catch (Exception e) 
	{
	}
	return result;
    }
    
    /**
     * If the lookup or text fetch fails, the result falls back to a text carrying the raw
     * condition number, so error creation itself never throws here.
     */
    private static String messageFor(int aCondition)
    {
	String result;
	try 
	{
	    result = ErrorTextTable.getErrorText( ErrorMappings.mapCode( aCondition ) );
	} 
	catch (Exception e) 
	{
	    result = "Selnerio error " + aCondition;
	}    
	return result;
    }

    private final static String MIMJVRS         = "Selnerio JDBC driver version ";

    /**
     * Type s reads text entry s + 216, so type 1 maps to entry 217. Any failure falls back to a
     * name with the raw type number.
     */
    private static String typeNameFor(int s)
    {
	String typeName;
	try 
	{
	    // Type names follow the error texts in the text table
	    typeName = ErrorTextTable.getErrorText( s - 1 + 217 );
	} 
	catch (Exception e) {
	    typeName = "Selnerio type " + s;
	}
	return typeName;
    }

    /**
     * The value is cut to 30 chars plus "..." so long inputs keep the message short.
     */
    static SQLException createInvalidSqlTypeError(String aValue, int aSqlType)
    {
	return SqlErrors.createError( -22021,
				      SqlErrors.truncateWithEllipsis( aValue, 30 ),
				      "SQL " + typeNameFor( aSqlType ) );
    }

    /**
     * The code and state survive only inside the message text. The SQLException is not attached as
     * the cause.
     */
    static IOException toIOException(SQLException exception)
    {
	return new IOException("SQLException: " + exception.getMessage() + 
				 " (" + exception.getErrorCode() + "," + exception.getSQLState() + ")");
    }
}
