package com.selnerio.jdbc;

import java.sql.SQLException;

class
TemporalType
    extends ExactNumericType
{
    /**
     * Index 0 is unused so months 1..12 index directly. February lists 28; callers allow the leap
     * day.
     */
    protected final static byte[]
    DAYS_IN_MONTH =
    {
	0, 31, 28, 31, 30, 31,
	30, 31, 31, 30, 31, 30, 31
    };

    TemporalType(IntMap store, 
		 int    level,
		 int    msgId,
		 int    type,

		 boolean nullable,
		 int     length)
	 				  throws SQLException
    {
	super(store, level, msgId, type, nullable, length);
    }
    
    /** Parses the digit characters in rawDigits from startSeg up to limit
     ** as a decimal number; gives Integer.MAX_VALUE when it gets too large.
     */
    protected static int 
    parseDigits(char[] rawDigits,
		int    startSeg,
		int    limit)
    {
	int decimalValue = 0;
	for( ; startSeg < limit; ++startSeg) {
	    // 214748363 * 10 + 9 = 2147483639 still fits in an int, but one more step from 214748364
	    // could overflow. Larger values therefore saturate at Integer.MAX_VALUE.
	    if (decimalValue > 214748363) 
		return Integer.MAX_VALUE;
	    decimalValue = (decimalValue * 10 + (rawDigits[startSeg] - 48 /* 0 */));
	}
	return(decimalValue);
    }

    /** Adds a truncation warning to the sink when the digits beyond the
     ** scale are not all zero.
     **
     **  @param sink      Where to add the warning; may be null
     **  @param source    The digit characters
     **  @param from      Where the fraction digits start
     **  @param to        The end of the digits
     **  @param host      The value named in the warning
     */
    protected final void
    addTruncationWarning(SessionContext sink,
			 char[]        source,
			 int           from,
			 int           to, Object host)
    {
	// Only digits beyond the scale are tested. With scale 3, the fraction "123400" checks "400",
	// which is nonzero and gives a warning. The "s" pluralises the scale unless it is 1.
	if (to - from > this.scale &&
	    parseDigits(source, from + this.scale, to) != 0) {
	    if (sink != null) 
		sink.addWarning
		    (SqlErrors.warning
		     (SqlErrors.message
		      (-22116, SqlErrors.columnLabel(this.columnId), 
		       host.toString(), Integer.toString(this.scale),
		       (this.scale != 1) ?"s" :"")));
	}
    }

    /** Parses a value made of digit groups divided by separator characters.
     ** The digits are copied to state from offset 10; state[0] holds 10 and
     ** state[1..9] hold the end offsets of the groups, unused ones set to 0.
     **
     ** @param state      The temporary character buffer used for target image
     ** @param separators The separator expected after each group
     ** @param source     Source for the decimal digits
     ** @param start      Where in 'source' to start scanning for digits
     ** @param end        Where in 'source' to stop scanning digits
     */
    protected final void
    parseDecimal(char[] state,
		 char[] separators, char[] source,
		 int    start,
		 int    end)
				   throws SQLException
    {
	// Each loop pass takes one digit group. It records the group's end in state[position] and
	// consumes the matching separator; a 0 separator ends the loop after the last group. Nine
	// groups at most, and digits never go past state.length.
	int s = 0, position = 1, tempW = 10; 
	int currentDigit = -1, lastDigit = -1, endDigit = end;

	int tempI = start;
	while (tempI < endDigit && source[tempI] == ' ')
	    ++tempI;
	while (tempI < endDigit && source[endDigit - 1] == ' ')
	    --endDigit;

	state[0] = (char)10; 
	String complaint = null;
	while (tempI < endDigit && currentDigit != 0 && position < 10 && tempW < state.length) {
	    lastDigit = currentDigit;
	    currentDigit = separators.length > s ? separators[s++] : 0;
	    
	    if (tempI >= endDigit || (source[tempI] < '0' || source[tempI] > '9')) {
		complaint = "Expected digit at offset " + tempI;
		break;
	    }


	    while (tempI < endDigit
		   && (source[tempI] >= '0' && source[tempI] <= '9')
		   && tempW < state.length)
		state[tempW++] = source[tempI++];
	    
	    state[position++] = (char)tempW;


	    if (tempI < endDigit) {
		if (source[tempI] != currentDigit)
		    break;
		++tempI;
	    }
	}
	if (complaint == null) {
	    // A missing fraction part is allowed
	    if (currentDigit == '.') {
		lastDigit = currentDigit;
		currentDigit = 0;
		state[position++] = (char)tempW;
	    }
	    if (tempW > state.length)
		complaint = "Was not recognized as holding such a value";
	    else if (tempI < endDigit)
		complaint = "Unexpected character at offset " + tempI;
	    else if (currentDigit != 0)
		complaint = "Premature end at offset " + tempI;
	    else {
		if (lastDigit == '.')
		    state[position - 1] = (char)tempW;
	
		// Unused group ends are zeroed so callers can tell how many groups were found.
		while (position < 10)
		    state[position++] = 0;
	    }
	}
	
	if (complaint != null)
	    throw SqlErrors.badValue(new String(source, start, end - start), 
			      this.columnId, complaint);
    }

    /** Tells whether the year is a leap year in the Gregorian calendar.
     **/
    protected static boolean 
    isLeapYear(int year)
    {
	return (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 
	    ?true :false;
    }
    
    /**
     * Rebasing to March puts the leap day at the end of the year. Eras of 400 years repeat every
     * 146097 days, and doy counts days from March 1. Year 1970, month 1, day 1 gives year 1969,
     * era 4, yoe 369, doy 306, doe 135080; with era days 584388 that totals 719468, so the result
     * is 0.
     */
    protected static long 
    toEpochSecond(int  year,
		  int  month,
		  int  day,
		  int  hours,
		  int  minutes,
		  int  seconds)
    {	
	// Count years from March, so that February is the last month

	if (month < 3)
	    year -= 1;

	// Split into 400-year eras of 146097 days each

	int era = (((year > 0) ?year : year - 399) / 400);
	int yoe = (year - era * 400),
	    doy = ((153 * (month + ((month > 2) ?-3 : 9)) + 2) / 5) + day - 1,
	    doe = (yoe * 365) + (yoe / 4) - (yoe / 100) + (doy);
	long epochDays = era * 400 * 365 + era * 97 + doe - 719468;
	return (((epochDays * 86400) + ((hours) * 3600) +
		 (minutes) * 60)) + seconds;
    }
}
