/*
 * Lazily loads a table from the ErrorMappings.dat resource next to Connection. The table maps each
 * error code to a numeric value and a five-character state, and lookups find the code by linear
 * search.
 */
package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.InputStream;

final class ErrorMappings {

	private static short[]  keys   = null;
	private static short[]  values = null;
	private static byte[]   states = null;

	private static synchronized void load() {
		if (keys != null) {
			return;
		}
		try {
			InputStream in =
				classForName("com.selnerio.jdbc.Connection").getResourceAsStream("ErrorMappings.dat");				
			DataInputStream din = new DataInputStream(in);
			// The layout is a short entry count, then for each entry a short key, a short value
			// and five state bytes, with the state bytes stored back to back in states.
			int size = din.readShort();
			keys = new short[size];
			values = new short[size];
			states = new byte[size * 5];			
			for (int i=0; i<size; i++) {
				keys[i] = din.readShort();
				values[i] = din.readShort();
				din.readFully(states, i*5, 5);
			}
			din.close();
		} catch (Exception e) {
			// Any read failure leaves all three arrays null, so a later call tries the load again.
			keys = null;
			values = null;
			states = null;
		}
	}
	
	static int lookupValue(int code) {
		load();
		int i=0;
		while (keys[i] != code) {
			i++;
		}
		return values[i];
	}	

	static String lookupState(int code) {
		load();
		int i=0;
		while (keys[i] != code) {
			i++;
		}
		return new String(states, i*5, 5);
	}	

	static short[] getKeys() {
		load();
		return keys;
	}
	
	static Class classForName(String clazz) {
		try {
			return Class.forName(clazz);
		} catch (ClassNotFoundException e) {
			// The checked lookup failure is rethrown as an error, with the original exception kept
			// as its cause.
			throw (NoClassDefFoundError)
				new NoClassDefFoundError().initCause(e);
		}
	}	

}
