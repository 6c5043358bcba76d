// Stand-in for the com.veldetix.dbvis database tool, which is not served: only what 009_wrapper calls.
package com.veldetix.dbvis.sql;

import java.io.Reader;
import java.io.StringReader;

/** A text value decoded by F. */
public class TextData {
    private final String text;

    public TextData(String text) {
        this.text = text;
    }

    public Reader getReader() {
        return new StringReader(text);
    }
}
