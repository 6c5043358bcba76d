/*
 * Scans a string left to right, caching the character at the current position so acceptChar can
 * test and consume one expected character.
 */
package com.selnerio.jdbc;

final class CharScanner {

	private String text;
	private char   current;
	private int    position;
	private int    length;

	CharScanner(String text) {
		this.text = text;
		this.length = this.text.length();
		setPosition(0);
	}

	final boolean acceptChar(char cc) {
		if (cc == current) {
			setPosition(position+1);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the text up to the nearest of the given delimiters, leaving the position on that
	 * delimiter; if none is found it returns the rest of the text.
	 */
	final String readUntil(String chars) {
		int len = chars.length();
		int min = length;
		for (int i=0; i<len; i++) {
			int pos = text.indexOf(chars.charAt(i), position);
			if (pos >= 0 && pos < min) {
				min = pos;
			}
		}
		String s = text.substring(position, min);
		setPosition(min);
		return s;
	}

	final void setPosition(int position) {
		this.position = position;
		if (this.position < length) {
			current = text.charAt(this.position);
		}
		else {
			// Past the end, current is 0, so acceptChar only matches a zero character there.
			current = 0;
		}
	}

}
