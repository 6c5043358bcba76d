package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/*  Input stream over the data of one column in a row buffer. Multi-byte
 *  characters can be returned either as single bytes or as two-byte
 *  (big-endian) values.
 */

public class ColumnInputStream extends InputStream {
    protected Row    row;
    protected int    offset; // array offset for this column instance
    protected int    length; // length of data in characters
    protected int    mchlen; // number of bytes in underlying multi char
    protected int    ochlen; // number of bytes out per character
    protected int    current;
    protected int    marked;
    private int      markedExtra; // bytes of the marked character still pending at mark
    protected byte[] extra; // pending output bytes of the last character
    protected int    extra_fill;  // offset of last fill
    protected int    extra_cur;   // offset of last get

    ColumnInputStream(Row row, int offset, int length, boolean isMultitype,
    		boolean pad) {
        this.row = row;
        this.offset = offset;
        this.length = length;
        // A multi-type character takes 3 bytes in the row buffer; padded output gives 2 bytes per
        // character.
        this.mchlen = isMultitype?3:1;
        this.ochlen = pad?2:1;
        current = 0;
        marked = 0;
        // A character needing a surrogate pair produces 2 chars of 2 bytes each, which is the most
        // extra ever holds.
        extra = new byte[4]; // room for a surrogate pair
        extra_cur = 0;
        extra_fill = 0;
  	}
  
  	void closeUnsynchronized () {	
    	row = null;
  	}

  	protected void checkOpen() throws IOException {
        if (row == null) {
      		throw JDBC.toIOException(JDBC.newException (-22076));
    	}
  	}
  
	public int available () throws IOException {
		checkOpen();
		// Counts ochlen bytes per remaining character; bytes still waiting in extra and the second
		// half of surrogate pairs are not counted.
		return ((length-current) * ochlen);
	}
  
	public void close() {
       row = null;
  	}
  
  	public void mark(int readAheadLimit) {
        // The mark is a character position; readAheadLimit is not used.
        marked = current;
        markedExtra = extra_fill - extra_cur;
  	}
  
  	public boolean markSupported() {
		return true;
  	}
  
  	public void reset() throws IOException {
		// restart from the beginning and skip up to the marked position
        current = 0;
        extra_fill = 0;
        extra_cur = 0;
        while(current < marked && read() != -1) {
        }
        extra_cur = extra_fill - markedExtra;
 	}
  
  	// stores the character as big-endian bytes in extra
  	private void saveToExtra(long lval){
		// Appends at extra_fill, so callers must clear extra first. For example, 0x20AC is stored
		// as 0x20, 0xAC.
		if(JDBC.requiresSurrogate(lval)){
  			char chVal = JDBC.getHighSurrogate(lval);
  			byte bVal = (byte)((chVal & 0xFF00) >> 8);
  			extra[extra_fill++] = bVal;
  			bVal = (byte)((chVal & 0x00FF));
  			extra[extra_fill++] = bVal;
  			chVal = JDBC.getLowSurrogate(lval);
  			bVal = (byte)((chVal & 0xFF00) >> 8);
  			extra[extra_fill++] = bVal;
  			bVal = (byte)((chVal & 0x00FF));
  			extra[extra_fill++] = bVal;
		}else{
  			byte bVal = (byte)((lval & 0xFF00) >> 8);
  			extra[extra_fill++] = bVal;
  			bVal = (byte)(lval & 0x00FF);
  			extra[extra_fill++] = bVal;  			
  		}
	}
  
  	public int read() throws IOException {
		long lval;
		byte bVal;
		byte retval;
		checkOpen();
		// Bytes left over from the previous character must be returned before a new one is
		// fetched.
		if(extra_cur < extra_fill){
			retval = extra[extra_cur++];
			return JDBC.unsignedByteToInt(retval);
		}else if(current >= length){
			return -1;
		}
		extra_cur = 0;
		extra_fill = 0;
		if(1==mchlen){
			bVal = row.buf[offset+(current++)];
			if(1 == ochlen){
				return JDBC.unsignedByteToInt(bVal);
			}
			// high byte is zero, low byte is returned on the next read
			extra[extra_fill++] = bVal;
			return 0;
		}else if (1 == ochlen){
			// Character n starts at byte offset + n*mchlen, for example offset+6 for n=2.
			lval = JDBC.getNCHAR(row.buf, offset+(current*mchlen));
			current++;
			// Single-byte output cannot hold characters above 0xFF.
			if(lval > 0xFF){
				throw JDBC.toIOException(JDBC.newException (-22052));				
			}
			return (int) lval;
		}
			lval = JDBC.getNCHAR(row.buf, offset+(current*mchlen));
			current++;
			saveToExtra(lval);
			bVal = extra[extra_cur++];
	    	return JDBC.unsignedByteToInt(bVal);
    }
  
  	public int read(byte[] b, int off, int len) throws IOException {
        int localOff = off;
        int localLen = len;
        int told = 0;
        checkOpen();
        long lval;
        byte bVal;
        
		if(extra_cur < extra_fill){
			int maxExtra = Math.min(extra_fill-extra_cur,localLen);
			System.arraycopy(extra,extra_cur,b,localOff,maxExtra);
			localOff += maxExtra;
			localLen -= maxExtra;
			told += maxExtra;
			extra_cur += maxExtra;
		}		
		if(told < len && current < length){
			// extra must be consumed before refetching
			if(extra_cur < extra_fill){
				throw JDBC.toIOException(JDBC.newException (-22046, "ColumnInputStream.read"));				
			}
			extra_fill = 0;
			extra_cur = 0;
			// The byte budget is capped by the remaining characters times ochlen.
			int i = Math.min((length - current) * ochlen, localLen);			
			if(1 == mchlen && 1 != ochlen){
				int done = 0;
				for(; done < (i-1);done+=2){
					bVal = row.buf[offset+(current++)];
					b[localOff++] = 0;
					b[localOff++] = bVal;
				}
				// With an odd budget, for example i=5, two characters give 4 bytes. The fifth byte
				// is the zero high byte of the third character, and its low byte waits in extra.
				if(done == (i-1)){
					// only room for the high byte; keep the low byte for later
					bVal = row.buf[offset+(current++)];
					b[localOff++] = 0;			        	
					extra[extra_fill++] = bVal;
					told++;
				}else if (done != i){
					throw JDBC.toIOException(JDBC.newException (-22046, "ColumnInputStream.read2"));				
				}
				localLen -= done;
				told+=done;				
			}else if(1 == mchlen){
				System.arraycopy(row.buf, offset+current, b, localOff, i);
				current += i;
				localOff += i;
				localLen -= i;
				told += i;
			}else{
				while(i > 0){
					lval = JDBC.getNCHAR(row.buf, offset+(current*mchlen));
					current++;
					if(1 == ochlen){
						if(lval <= 0xFF){
							b[localOff++] = (byte)lval;
							localLen--;
							told++;
							i--;
						}else{
							throw JDBC.toIOException(JDBC.newException (-22052));
						}
					}else{
						if(extra_cur != extra_fill){
							throw JDBC.toIOException(JDBC.newException (-22046, "ColumnInputStream.read2"));							
						}
						extra_fill = 0;						
						extra_cur = 0;
						saveToExtra(lval);
						int j = 0;
						// Bytes of the character that do not fit stay in extra for the next call.
						for(; j < i && j < extra_fill; j++){
							b[localOff++] = extra[extra_cur++];
						}
						localLen -= j;
						told += j;
						i -= j;
					}		
				}
			}
		}
		// -1 is returned only when the column is exhausted and nothing was delivered.
		if(current >= length && told == 0){
			return -1;
		}
		return told;
  	}
    
	/**
	 * Counts output bytes, not characters, because it goes through read().
	 */
	public long skip(long l) throws IOException {
		long left = l;
		int c = 0;
		while(left>0L && c!= -1) {
			c = read();
			if(c != -1) {
				left--;
			}
		}
		return l-left;
	}
}
