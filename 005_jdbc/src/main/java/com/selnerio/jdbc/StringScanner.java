package com.selnerio.jdbc;

// A simple class for scanning strings.

final class StringScanner {

    private String input; // The entire input string
    private int length;   // Length of the input string
    private int pos;      // The current position
    /**
     * Reads as '\0' once the end is reached, so a '\0' in the input cannot be told apart from the
     * end.
     */
    char current;         // The current character ('\0' if at end)

    StringScanner(String s) {
        input = s;
        length = input.length();
        setPosition(0);
    }

    // accept c if it's the current char
    boolean acceptChar(char c) {
        // At the end, acceptChar('\0') succeeds and moves pos past the length; hasMore stays
        // false.
        if (c == current) {
            setPosition(pos + 1);
            return true;
        }
        else
            return false;
    }

    // accept a char in a given string if it's the current
    char acceptAnyOf(String set) {
        // Returns 0 when nothing matches, so a set holding '\0' gives an ambiguous result.
        if (set.indexOf(current) < 0) return 0;
        char c = current;
        setPosition(pos + 1);
        return c;
    }

    // read everything up to any one of the given characters
    String readUntil(String set) {
        int newpos = indexOfAny(set);
        // Gives an empty string when the current character is in the set, and the rest of the
        // input when none occurs.
        String result = input.substring(pos, newpos);
        setPosition(newpos);
        return result;
    }

    // are we at the end of input?
    boolean hasMore() {
        return pos < length;
    }

    void setPosition(int newpos) {
        pos = newpos;
        if (pos < length)
            current = input.charAt(pos);
        else 
            current = 0;
    }

    /* Find the first occurrence of any of these characters in the string
     * starting from pos. Return length of string if none found.
     */
    private int indexOfAny(String set) {
        int setlen = set.length();
        int minpos =  length;
        for (int i = 0; i < setlen; i++) {
            // Runs one indexOf scan per set character.
            int p = input.indexOf(set.charAt(i), pos);
            if (p >= 0 && p < minpos) minpos = p;
        }
        return minpos;
    }
};
