/*
 * Moves a cursor through a string, and setpos keeps currentChar equal to the character at the
 * cursor, or char 0 once past the end. The chew methods consume one matching character. chewUntil
 * returns the text before the nearest delimiter and leaves the cursor on that delimiter.
 */
package com.selnerio.jdbc;

/**
 * Simple string parser class.
 **/
final class Tokenizer {

  private int sLen;
  private int pos;

  private String s;

  char currentChar;

  Tokenizer(String str) {
    s = str;
    sLen = s.length();
    setpos(0); // sets currentChar
  }

  boolean chew(char c) {
    if (c == currentChar) {
      setpos(pos + 1);
      return true;
    }
    return false;
  }

  char chew(String s) {
    if (s.indexOf(currentChar) < 0) {
      return (char) 0;
    }
    char ch = currentChar;
    setpos(pos + 1);
    return ch;
  }

  String chewUntil(String s) {
    int idx = find(s);
    String str = this.s.substring(pos, idx);
    setpos(idx);
    return str;
  }

  boolean hasMoreElements() {
    return pos < sLen;
  }

  void setpos(int pos) {
    this.pos = pos;
    if (this.pos < sLen) {
      currentChar = s.charAt(this.pos);
    } else {
      currentChar = (char) 0;
    }
  }

  private int find(String s) {
    // minPos starts at the string length, so when no delimiter occurs chewUntil returns the rest
    // of the string. The local sLen counts delimiters.
    int minPos = sLen, sLen = s.length();
    for (int i = 0; i < sLen; i++) {
      int ix = this.s.indexOf(s.charAt(i), pos);
      if ((ix >= 0) && (ix < minPos)) minPos = ix;
    }
    return minPos;
  }

}
