package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Map;

/**
 * Holds attribute values and a type name that can be fetched later from a TypeSource.
 */
public class Struct implements java.sql.Struct {

    private Object[] attributes;
    private String   typeName;

    private TypeSource typeSource;

    protected Connection connection;
    protected int handle;

    // For internal use

    Struct(String sqlTypeName, Object[] attributes, TypeSource typeSource,
	   Connection conn, int handle) {
	this.attributes = attributes;
	this.typeName   = sqlTypeName;
	// Only one of typeName and typeSource is kept; a given name makes the source unnecessary.
	if (this.typeName != null)
	    this.typeSource = null;
	else
	    this.typeSource = typeSource;
	this.connection = conn;
	this.handle     = handle;
    }

    /** Produces the ordered values of the attributes of this object.
     *
     * @return the attribute values */
    public Object[] getAttributes() {
	// Returns the internal array itself, so changes by the caller show up in this object.
	return attributes;
    }

    /** Produces the ordered values of the attributes of this object.
     * In this implementation, the specified type map is ignored.
     *
     * @param map ignored
     * @return the attribute values */
    public Object[] getAttributes(Map map) {
	return attributes;
    }

    /** Retrieves the SQL type name for this object.
     *
     * @return the SQL type name
     * @exception SQLException if the information is not available */
    public String getSQLTypeName() throws SQLException {
	if (typeName == null) {
	    // Fetched once and cached; the source is dropped so it is never asked again.
	    typeName = typeSource.typeName();
	    assert typeName != null;
	    typeSource = null;
	}
	return typeName;
    }

    /** Formats this object's contents as a string.
     *
     * @return a string representation of this structured type */
    public String toString() {
	// Attributes are separated by commas.  A value that is empty, starts with a
	// single quote or contains braces or commas is quoted, with embedded single
	// quotes doubled.  A null value is written as the unquoted string "null", so
	// a string value "null" is quoted to tell the two apart.
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < attributes.length; i++) {
	    if (i > 0) {
		buf.append(",");
	    }
	    if (attributes[i] == null) {
		buf.append("null");
	    } else {
		String s;

		if ((s = attributes[i].toString()).length() == 0) {
		    buf.append("''");
		} else {
		    // Only a leading quote forces quoting; a quote elsewhere is left as is unless braces
		    // or commas also appear.
		    if (s.indexOf('\'') == 0
		     || s.indexOf('}') != -1
		     || s.indexOf('{') != -1
		     || s.indexOf(',') != -1) {
			appendQuoted(buf, s);
		    } else {
			if (s.equals("null"))
			    buf.append("'null'");
			else
			    buf.append(s);
		    }
		}
	    }
	}
	return buf.toString();
    }

    /**
     * Wraps s in single quotes and doubles each embedded quote, e.g. a'b,c becomes 'a''b,c'.
     */
    private static void appendQuoted(StringBuffer buf, String s) {
	buf.append('\'');
	int qp, sp = 0; // quote pos and start pos
	// The sp bound ends the loop when the last character was a quote.
	while (sp < s.length() && (qp = s.indexOf('\'', sp)) >= 0) {
	    buf.append(s.substring(sp, qp + 1));
	    buf.append('\'');
	    sp = qp + 1;
	}
	buf.append(s.substring(sp));
	buf.append('\'');
    }
}
