// Stand-in for the com.veldetix.dbvis database tool, which is not served: only what 009_wrapper calls.
package com.veldetix.dbvis.K;

/** The spec of a LOB cell to save: its type, column and new value. */
public class F {
    private final String type;
    private final boolean blob;
    private final boolean reset;
    private final String column;
    private final Object value;

    /**
     * @param type the column's type name
     * @param blob true for a BLOB, false for a CLOB
     * @param reset for a CLOB: reset it to an empty LOB before writing
     * @param column the column name, in its stored case
     * @param value the new value, encoded as com.veldetix.dbvis.sql.F decodes it
     */
    public F(String type, boolean blob, boolean reset, String column, Object value) {
        this.type = type;
        this.blob = blob;
        this.reset = reset;
        this.column = column;
        this.value = value;
    }

    public String Ē() {
        return type;
    }

    public boolean ć() {
        return blob;
    }

    public boolean ā() {
        return reset;
    }

    public String Ę() {
        return column;
    }

    public Object Č() {
        return value;
    }

    public String toString() {
        return column + " (" + type + ")";
    }
}
