/*
 * Rewrites SQL text so that numeric and quoted literals become '?' placeholders, and returns the
 * shortened text with an argument array built from the extracted literal text plus any caller
 * values for placeholders already present. The String overloads copy their input with toCharArray
 * and wrap the char-level result in SqlSelection or SqlObjectSelection. The char-level methods
 * overwrite the array passed to them. One left-to-right scan keeps a read index and a trailing
 * write index, appends literal text to a side buffer, and records each argument's end in an offset
 * list where -1 marks an existing '?'. Some literals stay inline, a prefix LIKE or GLOB pattern
 * after an identifier becomes begins(identifier,?), and quoted MATCH terms are split at ':'. Null
 * is returned when no literal was extracted, when a literal is unterminated, or when a '?' is
 * followed by a digit.
 */
package android.database.selnerio;

import android.util.Log;

import java.util.Arrays;

/**
 * Every member is static; callers use the minimizeConditional overloads and read the rewritten
 * text and arguments from the returned holder objects.
 */
public class SelnerioQueryMinimizer {
    private final static String TAG = "SelnerioQueryMinimizer";
    private static final boolean MINIMIZE_FETCHOFFSET = true;

    /**
     * Result whose arguments are strings; the Object[] constructor casts each element, so every
     * element must be a String or null.
     */
    static class SqlSelection {
        String selection;
        String[] selectionArgs;

        SqlSelection(String selection, Object[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = new String[selectionArgs.length];
            for (int i = 0; i<selectionArgs.length; i++) {
                this.selectionArgs[i] = (String)selectionArgs[i];
            }
        }

        SqlSelection(String selection, String[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
    }

    /**
     * Keeps the argument objects as given, so non-string caller parameters pass through without a
     * cast.
     */
    static class SqlObjectSelection {
        String selection;
        Object[] selectionArgs;

        SqlObjectSelection(String selection, Object[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
    }


    /**
     * Only the first selectionLength characters of selection are the rewritten SQL; the rest of
     * the array is leftover input.
     */
    static class SqlCharSelection {
        char[] selection;
        int selectionLength;
        Object[] selectionArgs;

        SqlCharSelection(char[] selection, int selectionLength, Object[] selectionArgs) {
            this.selection = selection;
            this.selectionLength = selectionLength;
            this.selectionArgs = selectionArgs;
        }
    }
    /**
     * Null from the scan is passed on; otherwise the text is cut to selectionLength and existing
     * '?' slots get null arguments.
     */
    protected static SqlSelection minimizeConditional(String selection) {
        SqlCharSelection scs = minimizeConditional(selection.toCharArray(), false);

        if (scs != null)
            return new SqlSelection(new String(scs.selection, 0, scs.selectionLength), scs.selectionArgs);
        else
            return null;
    }

    /**
     * Values in parameters fill the '?' slots already in selection, in text order, and are kept as
     * objects.
     */
    protected static SqlObjectSelection minimizeConditional(String selection, Object[] parameters) {
        SqlCharSelection scs = minimizeConditional(selection.toCharArray(), false, parameters);

        if (scs != null)
            return new SqlObjectSelection(new String(scs.selection, 0, scs.selectionLength), scs.selectionArgs);
        else
            return null;
    }

    /**
     * The String parameters come back in an Object[] and go through the casting SqlSelection
     * constructor.
     */
    protected static SqlSelection minimizeConditional(String selection, String[] parameters) {
        SqlCharSelection scs = minimizeConditional(selection.toCharArray(), false, parameters);

        if (scs != null)
            return new SqlSelection(new String(scs.selection, 0, scs.selectionLength), scs.selectionArgs);
        else
            return null;
    }

    /**
     * With skip_until_where set, literals before the first WHERE keyword are left in the text.
     */
    protected static SqlSelection minimizeConditional(String selection, boolean skip_until_where) {
        SqlCharSelection scs = minimizeConditional(selection.toCharArray(), skip_until_where);

        if (scs != null)
            return new SqlSelection(new String(scs.selection, 0, scs.selectionLength), scs.selectionArgs);
        else
            return null;
    }
    /**
     * Overwrites chars in place; with no caller parameters, existing '?' slots get null arguments.
     */
    protected static SqlCharSelection minimizeConditional(char[] chars, boolean skip_until_where) {
        return minimizeConditional(chars, skip_until_where, null);
    }
    /**
     * Copies kept text down to write index ito and moves literal text into chararg. offset[0] is
     * 0, and each later entry is either the end of an argument in chararg, spanning from the
     * previous non-negative entry, or -1 for a '?' already in the text. Example: "a = 5 AND b = ?"
     * with parameters {"x"} becomes "a = ? AND b = ?", with chararg "5", offset {0, 1, -1} and
     * arguments {"5", "x"}.
     */
    protected static SqlCharSelection minimizeConditional(char[] chars, boolean skip_until_where, Object[] parameters) {
        char[] chararg = new char[chars.length];
        int charargs = 0;
        // Starts with room for two entries and grows tenfold whenever full.
        int offset[] = new int[2];
        int offsets = 0;
        boolean lastTokenWasLike = false;
        boolean lastTokenWasGlob = false;
        boolean lastTokenWasLimit = false;
        boolean lastTokenWasOffset = false;
        boolean lastTokenWasAs = false;
        boolean lastTokenWasPRAGMA = false;
        boolean lastTokenWasTABLE_INFO = false;
        boolean saveNextIdentifierAsStringParameter = false;
        int lastLikeIndex = 0;
        int lastIdentifierIndex = -1;
        int lastIdentifierEnd = -1;
        boolean endMinimization = false;
        // A char value used as an in-text marker: the quotes of a repeated AS alias are
        // overwritten with it, it is accepted as an opening quote, and the MATCH path writes it
        // back as '"'.
        char doubleQuoteIdentifier = 0x1267;
        boolean lastTokenWasMATCH = false;

        if (SelnerioTrace.TRACE_ALL_SQL) {
            Log.v(TAG, "SelnerioQueryBuilder.minimizeConditional(" + new String(chars) + ")");
            if (parameters != null) {
                for (int i = 0; i < parameters.length; i++) {
                    Log.v(TAG, "SelnerioQueryBuilder.minimizeConditional[" + i + "]=" + parameters[i]);
                }
            }
        }
        int ifrom = 0, ito = 0, i;
        boolean have_seen_where = false;
        boolean have_seen_pragma = false;
        // Entry 0 anchors the first argument's start at 0 in chararg; if offsets is still 1 at the
        // end, nothing was recorded.
        offset[offsets++] = charargs;
        while (ifrom < chars.length && !endMinimization) {
            // Each branch other than the MATCH path adds at most one entry per pass, so growing
            // here leaves room for it. The MATCH path checks for itself.
            if (offsets >= offset.length) {
                int newoffset[] = new int[offset.length*10];
                System.arraycopy(offset, 0, newoffset, 0, offsets);
                offset = newoffset;
            }
            // A number starts with a digit, with '.' before a digit, or with a sign before either
            // of those, so "-.5" qualifies and "-x" falls through.
            if (Character.isDigit(chars[ifrom])
                    || ifrom + 1 < chars.length && chars[ifrom] == '.' && Character.isDigit(chars[ifrom + 1])
                    || ifrom + 1 < chars.length && (chars[ifrom] == '+' || chars[ifrom] == '-') && (Character.isDigit(chars[ifrom + 1]) || ifrom + 2 < chars.length && chars[ifrom + 1] == '.' && Character.isDigit(chars[ifrom + 2]))) {
                // Numbers before WHERE in skip mode stay in the text, and so do the constant tests
                // 0=1 and 1=0 and their spaced forms.
                if (skip_until_where && ! have_seen_where || (ifrom+2 < chars.length && chars[ifrom] == '0' && chars[ifrom + 1] == '=' && chars[ifrom + 2] == '1')
                                   || (ifrom+4 < chars.length && chars[ifrom] == '0' && chars[ifrom + 1] == ' ' && chars[ifrom + 2] == '=' && chars[ifrom + 3] == ' ' && chars[ifrom + 4] == '1')
                                   || (ifrom+2 < chars.length && chars[ifrom] == '1' && chars[ifrom + 1] == '=' && chars[ifrom + 2] == '0')
                                   || (ifrom+4 < chars.length && chars[ifrom] == '1' && chars[ifrom + 1] == ' ' && chars[ifrom + 2] == '=' && chars[ifrom + 3] == ' ' && chars[ifrom + 4] == '0')
                   ) {

                    if (ifrom < chars.length && (chars[ifrom] == '-' || chars[ifrom] == '+')) {
                        chars[ito++] = chars[ifrom++];
                    }
                    // Digits, '.', '=' and spaces are copied as one run, so "1 = 0 " comes out
                    // whole, including the trailing space.
                    while (ifrom < chars.length && (Character.isDigit(chars[ifrom]) || chars[ifrom] == '.' || chars[ifrom] == '=' || chars[ifrom] == ' ')) {
                        chars[ito++] = chars[ifrom++];
                    }
                    // The exponent part is copied with its optional sign.
                    if (ifrom < chars.length && (chars[ifrom] == 'E' || chars[ifrom] == 'e')) {
                        chars[ito++] = chars[ifrom++];
                        if (ifrom < chars.length && (chars[ifrom] == '+' || chars[ifrom] == '-')) {
                            chars[ito++] = chars[ifrom++];
                        }
                        while (ifrom < chars.length && Character.isDigit(chars[ifrom])) {
                            chars[ito++] = chars[ifrom++];
                        }
                    }
                } else {
                    // Replace the numeric literal with a parameter
                    int iPrevious = ifrom > 0 ? ifrom - 1 : 0;
                    // Looks back past spaces. A sign after a letter, digit, ')', '?' or a closing quote is a binary
                    // operator and stays in the SQL. Otherwise it joins the argument: "a -5" gives "a -?"
                    // with "5", and "(-5" gives "(?" with "-5".
                    while (chars[iPrevious] == ' ' && iPrevious > 0)
                        iPrevious--;
                    if ((chars[ifrom] == '+' || chars[ifrom] == '-') && (Character.isLetterOrDigit(chars[iPrevious]) || chars[iPrevious] == ')' || chars[iPrevious] == '?'
                            || chars[iPrevious] == '\'' || chars[iPrevious] == '"'))
                        chars[ito++] = chars[ifrom++];
                    // The first character goes to chararg without a digit check, since it may be a
                    // sign kept with the number, a '.', or a digit.
                    chararg[charargs++] = chars[ifrom++];
                    chars[ito++] = '?';

                    while (ifrom < chars.length && (Character.isDigit(chars[ifrom]) || chars[ifrom] == '.')) {
                        chararg[charargs++] = chars[ifrom++];
                    }
                    // For "2.5e-3", the loop above gathers "2.5" and this adds "e-3", so the whole
                    // argument is "2.5e-3".
                    if (ifrom < chars.length && (chars[ifrom] == 'E' || chars[ifrom] == 'e')) {
                        chararg[charargs++] = chars[ifrom++];

                        if (ifrom < chars.length && (chars[ifrom] == '+' || chars[ifrom] == '-')) {
                            chararg[charargs++] = chars[ifrom++];
                        }
                        while (ifrom < chars.length && Character.isDigit(chars[ifrom])) {
                            chararg[charargs++] = chars[ifrom++];
                        }
                    }
                    // Closes this argument in offset. Clearing the identifier span stops a later
                    // LIKE from rewriting across the number.
                    offset[offsets++] = charargs;
                    lastIdentifierEnd = lastIdentifierIndex = -1;
                }
            } else if (Character.isLetter(chars[ifrom]) && (chars[ifrom] == 'x' || chars[ifrom] == 'X') && ifrom + 1 < chars.length && chars[ifrom + 1] == '\'') {
                chars[ito++] = chars[ifrom++];
                chars[ito++] = chars[ifrom++];
                while (ifrom < chars.length && chars[ifrom] != '\'') {
                    chars[ito++] = chars[ifrom++];
                }
                if (ifrom < chars.length) {
                    chars[ito++] = chars[ifrom++];
                }
            } else if (Character.isLetter(chars[ifrom]) || chars[ifrom] == '_') {
                // Keyword tests ignore case. For LIKE, GLOB, LIMIT, OFFSET, WHERE and MATCH, a
                // non-alphanumeric character must follow, so a keyword that is the last word of
                // the input never matches.
                lastTokenWasLike = ifrom + 4 < chars.length && (chars[ifrom] == 'l' || chars[ifrom] == 'L') && (chars[ifrom + 1] == 'i' || chars[ifrom + 1] == 'I') && (chars[ifrom + 2] == 'k' || chars[ifrom + 2] == 'K') && (chars[ifrom + 3] == 'e' || chars[ifrom + 3] == 'E') && !Character.isLetterOrDigit(chars[ifrom + 4]);
                lastTokenWasGlob = ifrom + 4 < chars.length && (chars[ifrom] == 'g' || chars[ifrom] == 'G') && (chars[ifrom + 1] == 'l' || chars[ifrom + 1] == 'L') && (chars[ifrom + 2] == 'o' || chars[ifrom + 2] == 'O') && (chars[ifrom + 3] == 'b' || chars[ifrom + 3] == 'B') && !Character.isLetterOrDigit(chars[ifrom + 4]);
                lastTokenWasLimit = ifrom + 5 < chars.length && (chars[ifrom] == 'l' || chars[ifrom] == 'L') && (chars[ifrom + 1] == 'i' || chars[ifrom + 1] == 'I') && (chars[ifrom + 2] == 'm' || chars[ifrom + 2] == 'M') && (chars[ifrom + 3] == 'i' || chars[ifrom + 3] == 'I') && (chars[ifrom + 4] == 't' || chars[ifrom + 4] == 'T') && !Character.isLetterOrDigit(chars[ifrom + 5]);
                lastTokenWasOffset = ifrom + 6 < chars.length && (chars[ifrom] == 'o' || chars[ifrom] == 'O') && (chars[ifrom + 1] == 'f' || chars[ifrom + 1] == 'F') && (chars[ifrom + 2] == 'f' || chars[ifrom + 2] == 'F') && (chars[ifrom + 3] == 's' || chars[ifrom + 3] == 'S') && (chars[ifrom + 4] == 'e' || chars[ifrom + 4] == 'E') && (chars[ifrom + 5] == 't' || chars[ifrom + 5] == 'T') && !Character.isLetterOrDigit(chars[ifrom + 6]);
                // Once a WHERE is seen, the skip_until_where exemption ends for the rest of the
                // scan.
                have_seen_where |= ifrom + 5 < chars.length && (chars[ifrom] == 'w' || chars[ifrom] == 'W') && (chars[ifrom + 1] == 'h' || chars[ifrom + 1] == 'H') && (chars[ifrom + 2] == 'e' || chars[ifrom + 2] == 'E') && (chars[ifrom + 3] == 'r' || chars[ifrom + 3] == 'R') && (chars[ifrom + 4] == 'e' || chars[ifrom + 4] == 'E') && !Character.isLetterOrDigit(chars[ifrom + 5]);
                lastTokenWasMATCH = ifrom + 5 < chars.length && (chars[ifrom] == 'm' || chars[ifrom] == 'M') && (chars[ifrom + 1] == 'a' || chars[ifrom + 1] == 'A') && (chars[ifrom + 2] == 't' || chars[ifrom + 2] == 'T') && (chars[ifrom + 3] == 'c' || chars[ifrom + 3] == 'C') && (chars[ifrom + 4] == 'h' || chars[ifrom + 4] == 'H') && !Character.isLetterOrDigit(chars[ifrom + 5]);
                lastTokenWasAs = ifrom + 1 < chars.length &&
                        (chars[ifrom] == 'a' || chars[ifrom] == 'A') && (chars[ifrom + 1] == 's'
                                || chars[ifrom + 1] == 'S');
                lastTokenWasPRAGMA = ifrom+5 < chars.length &&
                        (chars[ifrom] == 'p' || chars[ifrom] == 'P') &&
                        (chars[ifrom + 1] == 'r' || chars[ifrom + 1] == 'R') &&
                        (chars[ifrom + 2] == 'a' || chars[ifrom + 2] == 'A') &&
                        (chars[ifrom + 3] == 'g' || chars[ifrom + 3] == 'G') &&
                        (chars[ifrom + 4] == 'm' || chars[ifrom + 4] == 'M') &&
                        (chars[ifrom + 5] == 'a' || chars[ifrom + 5] == 'A');
                lastTokenWasTABLE_INFO = ifrom+9 < chars.length &&
                        (chars[ifrom] == 't' || chars[ifrom] == 'T') &&
                        (chars[ifrom + 1] == 'a' || chars[ifrom + 1] == 'A') &&
                        (chars[ifrom + 2] == 'b' || chars[ifrom + 2] == 'B') &&
                        (chars[ifrom + 3] == 'l' || chars[ifrom + 3] == 'L') &&
                        (chars[ifrom + 4] == 'e' || chars[ifrom + 4] == 'E') &&
                        (chars[ifrom + 5] == '_' || chars[ifrom + 5] == '_') &&
                        (chars[ifrom + 6] == 'i' || chars[ifrom + 6] == 'I') &&
                        (chars[ifrom + 7] == 'n' || chars[ifrom + 7] == 'N') &&
                        (chars[ifrom + 8] == 'f' || chars[ifrom + 8] == 'F') &&
                        (chars[ifrom + 9] == 'o' || chars[ifrom + 9] == 'O');
                // Other identifiers open the output span from lastIdentifierIndex to
                // lastIdentifierEnd, which a prefix pattern may later wrap in begins(...).
                if (lastTokenWasLike || lastTokenWasGlob) {
                    lastLikeIndex = ito;
                } else {
                    lastIdentifierIndex = ito;

                }
                if (saveNextIdentifierAsStringParameter) {
                    chararg[charargs++] = chars[ifrom++];
                } else {
                    chars[ito++] = chars[ifrom++];
                }
                while (ifrom < chars.length) {
                    if (!Character.isLetterOrDigit(chars[ifrom]) && chars[ifrom] != '_') {
                        // Continue the identifier across qualifiers and concatenations
                        boolean period_found = false;
                        boolean concatenator_found = false;
                        // Scans a run of spaces, '.' and '|', and steps i back to the run's last
                        // character. The loop copies the rest of the run and the copy below takes
                        // that last character. So "t . col" and "a || b" stay one identifier,
                        // while a run of spaces alone ends it.
                        for (i = ifrom; i < chars.length && (chars[i] == ' ' || chars[i] == '.' || chars[i] == '|'); i++) {
                            period_found |= chars[i] == '.';
                            concatenator_found |= chars[i] == '|';
                        }
                        i--;
                        if (period_found || concatenator_found) {
                            while (ifrom < i) {
                                chars[ito++] = chars[ifrom++];
                            }
                        } else {
                            break;
                        }
                    }
                    if (saveNextIdentifierAsStringParameter) {
                        chararg[charargs++] = chars[ifrom++];
                    } else {
                        chars[ito++] = chars[ifrom++];
                    }
                }
                // Closes the argument taken from the identifier and clears the flag before it is
                // evaluated again at the end of this branch.
                if (saveNextIdentifierAsStringParameter) {
                    chars[ito++] = '?';
                    offset[offsets++] = charargs;
                    saveNextIdentifierAsStringParameter = false;
                }
                if (!lastTokenWasLike && !lastTokenWasGlob) {
                    lastIdentifierEnd = ito;
                }
                endMinimization = false;
                // have_seen_pragma stays set for the rest of the scan, but the flag for the next
                // identifier is raised only right after a table_info word.
                have_seen_pragma |= lastTokenWasPRAGMA;
                saveNextIdentifierAsStringParameter |= have_seen_pragma && lastTokenWasTABLE_INFO;
            } else if (chars[ifrom] == '\'' || chars[ifrom] == '"' || chars[ifrom] == doubleQuoteIdentifier) {
                int tokenStart = ifrom;
                char beginChar = chars[ifrom++];
                boolean skip_literal = false;
                // For a single-quoted LIKE pattern, counts its characters across doubled quotes
                // and stops once past 128; a longer pattern stays inline. A double-quoted pattern
                // counts 0, because the count needs a single quote at its start.
                if (lastTokenWasLike) {
                    int ifromPos = ifrom - 1;
                    int len = 0;
                    while (ifromPos < chars.length && chars[ifromPos] == '\'' && len < 129) {
                        ifromPos++;
                        while (ifromPos < chars.length && chars[ifromPos++] != '\'') {
                            len++;
                        }
                    }
                    skip_literal = len > 128;
                }
                // The literals '_' and '' stay inline, and so does a lone '%' in either quote
                // style. The '' test also catches a literal that begins with a doubled quote.
                if (beginChar == '\'' && chars[ifrom] == '_' && chars[ifrom + 1] == '\'') {
                    skip_literal = true;
                }
                if (beginChar == '\'' && chars[ifrom] == '\'') {
                    skip_literal = true;
                }
                if (chars[ifrom] == '%' && chars[ifrom + 1] == beginChar) {
                    skip_literal = true;
                }

                // Kept inline: literals before WHERE in skip mode, the token after a word read as
                // AS, and the special literals above.
                if (
                        (skip_until_where && ! have_seen_where)
                                || lastTokenWasAs || skip_literal
                ) {
                    chars[ito++] = beginChar;
                    // Stops at the first quote matching beginChar. In 'it''s' this pass copies
                    // 'it' and the remaining 's' with its quotes is read as a new token on the
                    // next pass.
                    while (ifrom < chars.length) {
                        chars[ito++] = chars[ifrom++];
                        if (chars[ifrom - 1] == beginChar) {
                            break;
                        }

                        if (chars[ifrom] == beginChar) {
                            chars[ito++] = chars[ifrom++];
                            break;
                        }
                    }
                    // If input ended without a closing quote, offsets is reset to 1 and the scan
                    // stops, which makes the method return null.
                    if (ifrom == chars.length && chars[ifrom-1] != beginChar) {
                        offsets = 1; break;
                    }
                    // For a double-quoted alias, later exact repeats of the same quoted text,
                    // quotes included, get both quote characters overwritten with the marker in
                    // the unread input. After a mismatched character, matching restarts at the
                    // next character.
                    if (lastTokenWasAs && beginChar == '"') {
                        int k=ifrom, kstart=k+1, k1=tokenStart;
                        while (++k < chars.length) {
                            if (chars[k] == chars[k1]) {
                                k1++;
                                if (k1 == ifrom) {
                                    chars[k] = doubleQuoteIdentifier;
                                    chars[kstart] = doubleQuoteIdentifier;
                                    kstart = k+1;
                                    k1 = tokenStart;
                                }
                            } else {
                                kstart = k+1;
                                k1 = tokenStart;
                            }
                        }
                    }
                } else if (!lastTokenWasMATCH) {
                    // Writes one '?' and moves the literal body into chararg; the quotes are
                    // consumed and not kept.
                    int charargBegin = charargs;
                    chars[ito++] = '?';
                    while (true) {
                        if (ifrom < chars.length && chars[ifrom] != beginChar) {
                            chararg[charargs++] = chars[ifrom++];
                            continue;
                        }
                        // An unterminated literal ends the method with null.
                        if (ifrom == chars.length) {
                            return null;
                        }
                        // A doubled quote character is an escaped quote inside the literal
                        if (++ifrom == chars.length || chars[ifrom] != beginChar) {
                            break;
                        }
                        chararg[charargs++] = chars[ifrom++];
                    }
                    offset[offsets++] = charargs;
                    // Needs an identifier just before the operator and a pattern whose wildcards
                    // all sit at its end, such as 'abc%'. A pattern of exactly '%' or '*' keeps
                    // its LIKE or GLOB with the argument.
                    if (lastIdentifierIndex != -1 &&
                            ( lastTokenWasLike && likeIsABegins(chararg, charargBegin, charargs)
                                    || lastTokenWasGlob && globIsABegins(chararg, charargBegin, charargs)
                            )) {
                        // Rewrite a prefix LIKE/GLOB match into begins(identifier, ?)
                        if (!likeIsAll(chararg, charargBegin, charargs) && !globIsAll(chararg, charargBegin, charargs)) {
                            // Shifts the identifier right by seven to make room for "begins(",
                            // writes ",?)" after it and moves ito past that, overwriting the
                            // operator and its '?'. "title LIKE 'abc%'" thus gives
                            // "begins(title,?)".
                            System.arraycopy(chars, lastIdentifierIndex, chars, lastIdentifierIndex + 7, lastIdentifierEnd - lastIdentifierIndex);
                            chars[lastIdentifierIndex] = 'b';
                            chars[lastIdentifierIndex + 1] = 'e';
                            chars[lastIdentifierIndex + 2] = 'g';
                            chars[lastIdentifierIndex + 3] = 'i';
                            chars[lastIdentifierIndex + 4] = 'n';
                            chars[lastIdentifierIndex + 5] = 's';
                            chars[lastIdentifierIndex + 6] = '(';
                            chars[lastIdentifierIndex + 6 + (lastIdentifierEnd - lastIdentifierIndex) + 1] = ',';
                            chars[lastIdentifierIndex + 6 + (lastIdentifierEnd - lastIdentifierIndex) + 2] = '?';
                            chars[lastIdentifierIndex + 6 + (lastIdentifierEnd - lastIdentifierIndex) + 3] = ')';
                            ito = lastIdentifierIndex + 6 + (lastIdentifierEnd - lastIdentifierIndex) + 3 + 1;

                            // Trims trailing wildcards from the argument and from its end offset,
                            // so the example's argument is "abc".
                            while (lastTokenWasLike && chararg[charargs - 1] == '%'
                                    || lastTokenWasGlob && chararg[charargs - 1] == '*') {
                                charargs--;
                                offset[offsets - 1] = charargs;
                            }
                        }
                        // Clears the keyword flags so that a following literal is not handled as
                        // this operator's pattern.
                        lastTokenWasLike = lastTokenWasGlob=lastTokenWasAs=false;
                    }
                    // Resets the identifier span after every parameterized literal.
                    lastIdentifierIndex = lastIdentifierEnd = -1;
                }
                else {
                    // Copies a MATCH literal without its quotes and writes the marker back as '"'.
                    // After each ':', the term up to '*' or the closing quote becomes an argument
                    // with '?' and the '*' is dropped, so 'title:foo*' gives title:? with "foo".
                    boolean foundSemi = false;
                    int beginIto = ito;
                    while (ifrom<chars.length && chars[ifrom] != beginChar) {
                        chars[ito++] = chars[ifrom] == doubleQuoteIdentifier ? '"' : chars[ifrom];
                        if (chars[ifrom++] == ':') {
                            foundSemi = true;
                            while (ifrom < chars.length && chars[ifrom] != '*' && chars[ifrom] != beginChar) {
                                chararg[charargs++] = chars[ifrom++];
                            }
                            if (ifrom < chars.length && chars[ifrom] == '*') {
                                ifrom++;
                            }
                            if (offsets == offset.length) {
                                int newoffset[] = new int[offset.length*10];
                                System.arraycopy(offset, 0, newoffset, 0, offsets);
                                offset = newoffset;
                            }
                            offset[offsets++] = charargs;
                            chars[ito++] = '?';
                        }
                    }
                    // Without a ':', the body already copied to the output is read back into
                    // chararg, skipping quote characters and what follows a '*', and then replaced
                    // by one '?'. So 'foo*' gives ? with "foo".
                    if (!foundSemi) {
                        int endOfToken = ito;
                        int nextChar = ifrom;
                        // ifrom points into the output copy for the read-back and is moved back to
                        // the closing quote afterwards.
                        ito = beginIto;
                        ifrom = beginIto;
                        while (ifrom < endOfToken && chars[ifrom] != beginChar) {
                            if (chars[ifrom] == '\'' || chars[ifrom] == '"') {
                                ifrom++; // Skip quoting
                            } else if (chars[ifrom] == '*') {
                                while (chars[ifrom] != beginChar) {
                                    ifrom++; // Skip minimized on range
                                }
                            } else {
                                chararg[charargs++] = chars[ifrom++];
                            }
                        }
                        if (offsets == offset.length) {
                            int newoffset[] = new int[offset.length*10];
                            System.arraycopy(offset, 0, newoffset, 0, offsets);
                            offset = newoffset;
                        }
                        offset[offsets++] = charargs;
                        chars[ito++] = '?';
                        ifrom = nextChar;
                    }
                    // Skips the closing quote, which is not written.
                    ifrom++;
                    lastTokenWasMATCH = false;
                }
            } else if (chars[ifrom] == '?') {
                // -1 marks a slot whose value comes from parameters. A '?' followed by a digit
                // makes the method return null.
                offset[offsets++] = -1;
                chars[ito++] = chars[ifrom++];
                if (ifrom < chars.length && chars[ifrom] >= '0' && chars[ifrom] <= '9') {
                    return null;
                }
            } else {
                // Parentheses end the identifier span, so in "lower(name) LIKE 'a%'" the pattern
                // stays a LIKE argument instead of becoming begins(...).
                if (chars[ifrom] == '(' || chars[ifrom] == ')') {
                    lastIdentifierEnd = lastIdentifierIndex = -1;
                }
                // Advancing both indexes without copying keeps the character in place only while
                // ito equals ifrom, which holds when nothing earlier has been replaced.
                if (skip_until_where && ! have_seen_where) {
                    ifrom++;
                    ito++;
                } else {
                    chars[ito++] = chars[ifrom++];
                }
            }
            if (endMinimization) {
                while (ifrom<chars.length) {
                    chars[ito++] = chars[ifrom++];
                }
            }
        }
        // Returns null when offsets is 1, or when every recorded entry is -1, meaning the text had
        // only its own '?' placeholders and no literal was extracted.
        int j;
        if (offsets != 1 && (j = offsets-1) != 0) {
            while (j > 0 && offset[j] == -1) j--;
            if (j == 0) {
                if (SelnerioTrace.TRACE_ALL_SQL) {
                    Log.v(TAG, "SelnerioQueryBuilder.minimizeConditional: null");
                }
                return null;
            }
        } else {
            if (SelnerioTrace.TRACE_ALL_SQL) {
                Log.v(TAG, "SelnerioQueryBuilder.minimizeConditional: null");
            }
            return null;
        }

        // Builds one argument per recorded entry. A non-negative entry takes chararg from the
        // nearest earlier non-negative entry up to itself; a -1 entry takes the next caller
        // parameter in order. With no parameters, those slots stay null.
        Object[] selargs = new Object[offsets-1];
        int next_param = 0;
        for (i=1; i<offsets; i++) {
            if (offset[i] >= 0) {
                int ij = i-1;
                while (offset[ij] < 0 && ij > 0) ij--;
                selargs[i-1] = new String(chararg, offset[ij], offset[i]-offset[ij]);
            } else {
                if (parameters != null) {
                    selargs[i - 1] = (Object) parameters[next_param++];
                }
            }
        }
        // Parameters beyond the '?' slots are appended; i equals offsets after the loop, so the
        // first extra value lands at index offsets-1. "a = 5 AND b = ?" with {"x","y"} gives
        // {"5","x","y"}.
        if (parameters != null) {
            if (next_param < parameters.length) {
                selargs = Arrays.copyOf(selargs, selargs.length + parameters.length - next_param);
            }
            while (next_param < parameters.length) {
                selargs[(i++) - 1] = (Object) parameters[next_param++];
            }
        }
        if (SelnerioTrace.TRACE_ALL_SQL) {
            Log.v(TAG, "SelnerioQueryBuilder.minimizeConditional: " + new String(chars, 0, ito));
            if (selargs != null) {
                for (int i1 = 0; i1 < selargs.length; i1++) {
                    Log.v(TAG, "SelnerioQueryBuilder.minimizeConditional[" + i1 + "]: " + (selargs[i1]));
                }
            }
        }
        // Returns the overwritten input array; only the first ito characters are the new SQL.
        return new SqlCharSelection(chars, ito, selargs);
    }

    /**
     * True when the pattern holds at least one '%' and every character from the first '%' to the
     * end is '%'. "abc%" and "%%" pass; "a%b", "%a" and "abc" do not. '_' is not treated as a
     * wildcard.
     */
    private static final boolean likeIsABegins(char[] chars, int start, int end) {
        int i;
        for (i=start; chars[i] != '%' && i<end; i++);
        if (i == end) {
            return false;
        }
        for (;chars[i] == '%' && i<end; i++);
        if (i == end) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for the one-character pattern "%".
     */
    private static final boolean likeIsAll(char[] chars, int start, int end) {
        return chars[start] == '%' && end - start == 1;
    }


    /**
     * Same test as likeIsABegins with '*' as the wildcard: "abc*" passes, "a*b" does not.
     */
    private static final boolean globIsABegins(char[] chars, int start, int end) {
        int i;
        for (i=start; chars[i] != '*' && i<end; i++);
        if (i == end) {
            return false;
        }
        for (;chars[i] == '*' && i < end; i++);
        if (i == end) {
          return true;
        } else {
            return false;
        }
    }

    /**
     * True only for the one-character pattern "*".
     */
    private static final boolean globIsAll(char[] chars, int start, int end) {
        return chars[start] == '*' && end - start == 1;
    }
}
