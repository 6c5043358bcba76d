// Stand-in for the com.veldetix.dbvis database tool, which is not served: only what 009_wrapper calls.
package com.veldetix.dbvis.sql;

/** A result-set column as the tool describes it. */
public class A {
    private final String typeName;

    public A(String typeName) {
        this.typeName = typeName;
    }

    /** The vendor's type name of the column, e.g. XMLTYPE. */
    public String Ĕ() {
        return typeName;
    }
}
