/*
 * Walks a string with a cursor: seek keeps current equal to the character at position, or 0 once
 * position reaches the end, and acceptChar and readUntil move the cursor forward.
 */
package com.selnerio.jdbc;

final class Tokenizer {
  private String input;
  private int position;
  private int length;

  char current;

  Tokenizer(String s) {
    input = s;
    length = input.length();
    seek(0);
  }

  final boolean acceptChar(char c) {
    if (c == current) {
      seek(position + 1);
      return true;
    } else return false;
  }

  /**
   * Returns the text from the cursor up to the earliest character that appears in delim, or to the
   * end; the cursor then rests on that delimiter, not past it.
   */
  final String readUntil(String delim) {
    int upto = length;
    int delimlen = delim.length();
    for (int i = 0; i < delimlen; ++i) {
      int j = input.indexOf(delim.charAt(i), position);
      if (j >= 0 && j < upto) 
        upto = j;
    }
    String ret = input.substring(position, upto);
    seek(upto);
    return ret;
  }

  final void seek(int pos) {
    position = pos;
    if (position < length) current = input.charAt(position);
    else current = 0; // 0 = end of input
  }
}
