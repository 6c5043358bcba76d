package com.selnerio.jdbc;

import java.util.Map;

/**
 *  Internal class used to represent Selnerio SQL row types.
 */
public class Struct implements java.sql.Struct {
    private Object[] attributes;
    private String sqlTypeName;
    protected Connection connection;
    protected int typeCode;
    // The StructColumn the value was read from. null if the value was constructed locally, or if sqlTypeName has already been fetched.
    private StructColumn source;

    //
    // INTERNAL CONSTRUCTORS
    //
    Struct(String typeName, Object[] vals, StructColumn src, Connection conn, int typecode) {
        attributes = vals;
        sqlTypeName = typeName;
        // When a type name is given, the source column is not kept, so getSQLTypeName never
        // consults it. Callers must pass a non-null src whenever typeName is null.
        if (typeName != null)
            source = null;
        else
            source = src;
        connection = conn;
        typeCode = typecode;
    }

    //
    // JDBC INTERFACE
    //

    @Override
    public Object[] getAttributes() {
        return attributes;
    }

    /**
     * The type map is ignored. Both overloads return the array passed to the constructor itself,
     * not a copy.
     */
    @Override
    public Object[] getAttributes(Map typeMap) {
        return attributes;
    }

    @Override
    public String getSQLTypeName() throws java.sql.SQLException {
        // The name is fetched from the source on first request. After that, source is cleared and
        // the cached name is returned.
        if (sqlTypeName == null) {
            sqlTypeName = source.getTypeName();
            assert sqlTypeName != null;
            source = null; // no more requests will be made, the source can be released
        }
        return sqlTypeName;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append('{');
        // Strings are quoted and nulls written as null, so two attributes 1 and "abc" with a null
        // third give {1,'abc',null}.
        for (int i=0; i<attributes.length; ++i) {
            if (i > 0) b.append(',');
            if (attributes[i] == null)
                b.append("null");
            else {
                if (attributes[i] instanceof String) b.append('\'');
                b.append(attributes[i].toString());
                if (attributes[i] instanceof String) b.append('\'');
            }
        }
        b.append('}');
        return b.toString();
    }
}
