package com.selnerio.jdbc;

// Picks out different parts of a string.  The accept*() and read*() methods advance the
// current parsing position; setPosition() moves it directly.
/* package */ final class Tokenizer
{
    private String  text;
    private int     length;
    private int     position;

    Tokenizer (String sql)
    {
        this.text   = sql;
        this.length = sql.length();
        // setPosition keeps current in step with position. Past the end of the text, current is 0.
        setPosition(0);
    }

    /* package */ final boolean acceptChar (char c)
    {
        if (c == current) {
            setPosition(position + 1);
            return true;
        }
        return false;
    }

    /* package */ final char acceptCharFrom (String set)
    {
        int index;
        // Returns 0 when current is not in the set. This includes the end of the text, unless the
        // set contains '\0'.
        if ((index = set.indexOf(current)) >= 0) {
            char c = current;
            setPosition(position + 1);
            return c;
        }
        return 0;
    }

    // Returns text between the current position and the first "limiters" char
    // Note: The limiter is not accepted, only read!
    /* package */ final String readUntil (String limiters)
    {
        // With no limiter found, the rest of the text is returned and position moves to the end.
        int limit = length;
        for (int i=0, limitersLength = limiters.length(); i < limitersLength; i++) {
            int index;
            if ((index = text.indexOf(limiters.charAt(i), position)) >= 0) {
                if (index < limit) {
                    limit = index;
                }
            }
        }
        String result = text.substring(position, limit);
        setPosition(limit);
        return result;
    }

    /* package */ final String readToken()
    {
        String result;
        if (current == '"') {
            setPosition(position + 1);
            result = readUntil("\"");
            if (current == '"') {
                setPosition(position + 1);
                // A doubled quote inside a quoted token stands for one quote character. It is
                // appended, and reading continues into the following token.
                if (current == '"') {
                   result += '"';
                   result += readToken();
                }
            }
        } else if (Character.isUnicodeIdentifierStart(text.charAt(position))) {
            int start = position;
            do {
                setPosition(position + 1);
            } while (position < length && Character.isUnicodeIdentifierPart(text.charAt(position)));
            result = text.substring(start, position);
        } else {
            result = new String("");
        }
        return result;
    }

    // Returns the index of the next quote or identifier start, or the length if there is none
    /* package */ final int indexOfNextToken()
    {
        for (int cp = position; cp < length; cp++) {
            if (text.charAt(cp) == '"') {
                return cp;
            }
            if (Character.isUnicodeIdentifierStart(text.charAt(cp))) {
                return cp;
            }
        }
        return length;
    }

    /* package */ final void skipSpaces ()
    {
        // isSpaceChar matches Unicode space separators only, not tabs or line feeds. The loop
        // stops at the end because current is then 0.
        while (Character.isSpaceChar(current)) {
            setPosition(position + 1);
        }
    }

    /* package */ final void setPosition (int pos)
    {
        // pos is not range-checked. Any position at or beyond length just makes current 0.
        this.position = pos;
        if (position < length) {
            current = text.charAt(position);
        } else {
            current = 0;
        }
    }

    /* package */ char current;
}
