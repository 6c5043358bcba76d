package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.InflaterInputStream;

class StringConstants
{
	static byte[] lengths=null;
	static DataInputStream dataStream=null;
	static InflaterInputStream inflaterStream=null;
	static Class STRING_CONSTANTS_CLASS;


	/**
	 * Initializes the file containing the strings constants.
	 */
	protected static void loadStart()
	{
		try {
			InputStream stream;

			// The stream is reopened on every lookup, so the skip in uncompress counts from the
			// start of the text.
			stream=(STRING_CONSTANTS_CLASS==null ?
				(STRING_CONSTANTS_CLASS=classForName("com.selnerio.jdbc.StringConstants")) : STRING_CONSTANTS_CLASS)
				.getResourceAsStream("StringConstants.dat");
			dataStream=new DataInputStream(stream);
			inflaterStream=new InflaterInputStream(dataStream);

			// The resource starts with a short count and one length byte per string, followed by
			// the compressed text.
			int numbers = dataStream.readShort();
			// The array is allocated once but refilled on every load. If loading fails, lengths
			// stays null and getString returns an empty string.
			if ( lengths==null ) lengths=new byte[numbers];
			for ( int i=0; i<numbers; i++ ){
				lengths[i] = dataStream.readByte();
			}
		} catch (Exception e) { 
		}
	}
		
	/**
	 * Closes the file containing the string constants.
	 */		
	protected static void loadEnd()
	{
		 try { inflaterStream.close(); } catch(IOException e){}
	}

	
	/**
	 * Gets the start offset in the uncompressed data for the idx'th string constant.
	 */
	protected static int getOffset(int idx)
	{
		int offset=0;
		// Numbers are 1-based: string 3 starts after lengths[0]+lengths[1].
		for (int i=0 ; i<idx-1; i++) offset+=lengths[i];
		return offset;
	}

	
	/**
	 * Gets to length of the idx'th string constant.
	 */
	protected static int getLength(int idx)
	{
		return lengths[idx-1];
	}


	/**
	 * Uncompress a string constant from a file.
	 * @param arr where to put the data to, must be large enough
	 * @param off offset in arr to start the data
	 * @return the number of octets read
	 */
	protected static int uncompress(int pos,byte[] arr,int off,int len)
						throws DataFormatException
	{
		int iRes,length = len;
		int off2 = off;
		int totalLen=0;
		
		try {
			// pos counts uncompressed bytes, since it is skipped on the inflating stream.
			inflaterStream.skip(pos);
			while (length > 0 && totalLen != -1) 
			{
				iRes = inflaterStream.read(arr, off2, length);
				if (iRes != -1) 
				{
					totalLen += iRes;
					off2 += iRes;
					length -= iRes;
				}
				else break;
			}
		}catch(IOException e){
		}
		// If an IOException occurs, returns the number of bytes read before it.
		return totalLen;
	}

	
	static synchronized String getString(int nr)
	{
		
		loadStart();

		if ( lengths==null ){
			 return "";
		}
		int pos = getOffset(nr);
		int len = getLength(nr);
		byte[] arr = new byte[len];
		try {
			int readLen = uncompress(pos,arr,0,len);
			// The stream is closed after the read here, and in the catch below when it fails.
			loadEnd();
			return JDBC.selnerioGetCharacters(arr,0,readLen) ;
		}catch(DataFormatException e){
			loadEnd();
			return "INTERNAL ERROR DataFormatException";
		}
	}

	static Class classForName(String s)
	{
		try{
			return Class.forName(s);
		} catch ( ClassNotFoundException e ){
			// Turns the checked exception into an error, so callers need no handler.
			throw new NoClassDefFoundError(e.getMessage());
		}

	}

}
