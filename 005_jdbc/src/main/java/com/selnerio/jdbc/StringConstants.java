package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.InflaterInputStream;

/**
 * Retrieves a zipped static list of strings describing constants.
 * 
 */
class StringConstants {

	/**
	 * The length of each string in the inflated part of StringConstants.dat, in order.
	 */
	static byte[] data = null;
	static DataInputStream dataStream = null;
	static InflaterInputStream inflater = null;

	/**
	 * Opens StringConstants.dat and reads the table of string lengths.
	 */
	protected static void loadResource() {
		try {
			// The resource holds a short count, that many length bytes, then one deflated stream
			// of all strings back to back. Strings are numbered from 1.
			InputStream input = StringConstants.class.getResourceAsStream("StringConstants.dat");

			dataStream = new DataInputStream(input);
			inflater = new InflaterInputStream(dataStream);

			short fileLen = dataStream.readShort();
			if (data == null)
				data = new byte[fileLen];

			// Read the raw table of string lengths that precedes the compressed strings:
			for (int i = 0; i < fileLen; i++) {
				data[i] = dataStream.readByte();
			}
		} catch (Exception e) {
		}
	}

	protected static void closeStream() {
		try {
			inflater.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Sums the lengths of strings 1 to ix-1. With lengths 3, 5 and 2, offsetOf(3) is 8.
	 */
	protected static int offsetOf(int ix) {
		int start = 0;
		for (int i = 0; i < ix - 1; ++i) {
			start += data[i];
		}
		return start;
	}

	protected static int lengthOf(int ix) {
		// ix is 1-based. A length is one signed byte, so each entry is at most 127 bytes.
		int len = data[ix - 1];
		return len;

	}

	// Note: 'start' is an offset into the uncompressed stream
	protected static int readInflated(int start, byte[] buf, int bufStart, int maxBytes) throws DataFormatException {
		// Read 'maxBytes' of data from 'start' into 'buf' starting at bufStart.
		int bufPosition = bufStart;
		int bytesToRead = maxBytes;
		int inflLen = 0;
		try {
			inflater.skip(start);
			
			while (bytesToRead > 0 && inflLen != -1) {
				int nBytes = inflater.read(buf, bufPosition, bytesToRead);
				if (nBytes != -1) {
					bufPosition += nBytes;
					bytesToRead -= nBytes;
					inflLen += nBytes;
				} else {
					break;
				}
			}
		
		} catch (IOException e) {
			;
		}
		return inflLen;
	}

	static synchronized String getString(int n) {
		// Every lookup reopens the resource, because the stream only moves forward and is closed
		// after each read. If loading fails before the table is allocated, data stays null and the
		// lookup returns "".
		loadResource();
		if (data == null) {
			return "";

		} else {
			String returnVal;
			int start = offsetOf(n);
			int nBytes = lengthOf(n);

			try {
				byte[] buf = new byte[nBytes];
				int readBytes = readInflated(start, buf, 0, nBytes);
				closeStream();
				returnVal = DriverUtils.toJavaString(buf, 0, readBytes);
	
			} catch (DataFormatException e) {
				closeStream();
				returnVal = "INTERNAL ERROR DataFormatException";
			}
			return returnVal;
		}

	}
}
