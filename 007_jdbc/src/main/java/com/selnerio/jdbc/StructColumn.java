/*
 * Represents a composite column made of nested attribute columns stored one after another behind a
 * single null-indicator byte. A read either builds a Struct from every attribute's value or, when
 * the connection's or caller's type map has an entry for the type name, fills a new SQLData
 * object. A write accepts a Struct of the same type id or an SQLData object. Errors from several
 * attributes are gathered into one chain, and the column is the warning sink of its attributes so
 * each warning names the attribute being processed.
 */
package com.selnerio.jdbc;

import java.sql.SQLData;
import java.sql.Types;
import java.util.Map;

/**
 * A column with type STRUCT.
 **/
class StructColumn extends ColumnBase implements WasNullSetter {
    /**
     * Nested columns in storage order; the constructor only sizes the array, so every entry must
     * be set before any other method runs.
     */
    ColumnBase[] attributes;
    private int typeId;
    /**
     * Slot indices set by assignOffsets; the type name spans the positions stored at typeNameSlot
     * and typeNameSlot+1, the schema name those at schemaNameSlot and schemaNameSlot+1.
     */
    private int schemaNameSlot;
    private int typeNameSlot;
    /**
     * Index of the attribute being read or written, kept in a field so that addWarning can name
     * it.
     */
    int currentAttribute;
    private ResultSetMetaData metaData;

    StructColumn(IntMap buf, int offset, int index, int col, boolean readOnly, int type, int typeId, int attrCount,
                 ResultSetMetaData metaData) {
        super(buf, offset, index, col, readOnly, type);
        assert buf != null && offset > 0 && index >= 0 && type > 0
                && typeId > 0 && attrCount > 0 && metaData != null;
        attributes = new ColumnBase[attrCount];
        this.metaData = metaData;
        this.typeId = typeId;
    }

    /**
     * Places the attributes right after the null byte, each after the previous one's data; a
     * struct at offset 10 with attributes of 4 and 9 bytes puts them at 11 and 15.
     */
    final void setLocation (int block, int offset) {
        super.setLocation(block, offset);
        assert offset >= 0 && block >= 0;
        offset++;
        for (int i=0 ; i<attributes.length ; i++) {
            attributes[i].setLocation(block, offset);
            offset += attributes[i].getDataSize();
        }
    }

    /**
     * Tries the connection monitor's cache by type id first, then loads the metadata's column
     * details.
     */
    private void loadTypeName() throws java.sql.SQLException {
        if (typeNameCache == null)
            typeNameCache = metaData.connection.monitor.lookupTypeName(typeId);
        if (typeNameCache == null) metaData.loadColumnDetails();
    }

    final int getPrecision() throws java.sql.SQLException {
        return 0;
    }

    protected final int getDataSize() {
        // Same layout as setLocation, so the example there gives 1 + 4 + 9 = 14 bytes.
        int n = 1; // null indicator
        for (int i=0 ; i<attributes.length ; i++)
            n += attributes[i].getDataSize();
        return n;
    }

    final int getScale() {
        return Types.STRUCT;
    }

    final String getClassName() throws java.sql.SQLException {
        return "java.sql.Struct";
    }

    final Object getValue(final SessionContext sessionContext, ColumnValue valueReader) throws java.sql.SQLException {
        loadTypeName();
        if ((valueReader.connection.typeMap != null) && valueReader.connection.typeMap.containsKey(typeName()))
            return readMappedObject(valueReader, valueReader.connection.typeMap);
        else
            return readStruct(sessionContext, valueReader);
    }

    private Object readStruct(final SessionContext sessionContext, ColumnValue valueReader) throws java.sql.SQLException {
        Object[] values = new Object[attributes.length];
        java.sql.SQLException chain = null;
        // A null struct yields null without reading any attribute.
        if (valueReader.checkNull(this, offsetAbsolute(valueReader)))
            return null;
        // Every attribute is tried even after a failure; each error is wrapped with the attribute
        // name and added to one chain that is thrown at the end.
        for (currentAttribute=0 ; currentAttribute<attributes.length ; currentAttribute++) {
            try {
                values[currentAttribute] = attributes[currentAttribute].getValue(sessionContext, valueReader);
            } catch (SQLException e) {
                java.sql.SQLException converted = new SQLException("On attribute " +
                                                          attributes[currentAttribute].getName2() +
                                                          ": " + e.getMessage(),
                                                          e.getSQLState(), e.getErrorCode(),
                                                          e.getErrorPosition(), e.getErrorLength());
                // now we add it to the chain
                if (chain == null)
                    chain = converted;
                else
                    chain.setNextException(converted);
            }
        }
        if (chain != null)
            throw chain;
        return new Struct(typeNameCache, values, this, metaData.connection, typeId);
    }

    final Object getObjectWithMap(final SessionContext sessionContext, ColumnValue valueReader, Map map) throws java.sql.SQLException {
        loadTypeName();
        if ((map != null) && map.containsKey(typeName()))
            return readMappedObject(valueReader, map);
        else
            return readStruct(sessionContext, valueReader);
    }

    private Object readMappedObject (ColumnValue valueReader, Map map) throws java.sql.SQLException {
        Object target = map.get(typeName());
        // The mapped entry must be a Class with an accessible no-argument constructor whose
        // instance implements SQLData; each failed condition raises -22098 with its own reason.
        if (target == null)
            throw describeException(false, SqlErrors.error(-22098, typeName(), "mapped class object was a null object"));
        if (!(target instanceof Class))
            throw describeException(false, SqlErrors.error(-22098, typeName(), "mapped target was not a java.lang.Class object"));
        Class targetClass = (Class)target;
        Object obj;
        try {
            obj = targetClass.newInstance();
        } catch (Exception e) {
            throw describeException(false, SqlErrors.error(-22098, typeName(), e.getMessage()));
        }
        if (!(obj instanceof SQLData))
            throw describeException(false, SqlErrors.error(-22098, typeName(), "the created object does not implement the java.sql.SQLData interface"));
        SQLData structData = (SQLData)obj;
        // Attributes reach readSQL through an AttributeReader over the same row and map.
        structData.readSQL(new AttributeReader(this, valueReader, map), typeName());
        return structData;
    }

    final void setObject(SessionContext sessionContext, ColumnValue valueWriter, Object value)
            throws java.sql.SQLException {
        java.sql.SQLException chain = null;
        if (value == null) {
            setNull(valueWriter);
        } else if (value instanceof java.sql.Struct) {
            Struct str;
            java.sql.Struct struct = (java.sql.Struct)value;
            int hdl = 0;
            // we need to compare this struct type with our own...
            String typeName = struct.getSQLTypeName();
            // A driver Struct from the same connection supplies its handle directly; other Struct
            // objects are matched by name, encoded with this connection's encoding and looked up
            // in the monitor.
            if (value instanceof Struct) {
                // just compare the object handles
                if ((str = (Struct)value).connection == valueWriter.connection)
                    hdl = str.handle;
            } else {
                // convert the name using the connection's encoding
                {
                    Connection c = metaData.connection;
                    typeName = SqlErrors.encodeName(c.encoding, typeName);
                }
            }
            if (hdl == 0) hdl = metaData.connection.monitor.lookupTypeId(typeName);
            // Any handle other than this column's type id raises -22095 naming both types.
            if (hdl != typeId) {
                loadTypeName();
                throw describeError(SqlErrors.error(-22095, struct.getSQLTypeName(), typeName()));
            }
            Object[] values = struct.getAttributes();
            // The attribute counts must match before any value is written.
            if (attributes.length != values.length) {
                loadTypeName();
                throw describeError(SqlErrors.error(-22096, typeName()));
            }
            for (currentAttribute=0 ; currentAttribute < attributes.length ; currentAttribute++) {
                try {
                    attributes[currentAttribute].setObject(sessionContext, valueWriter, values[currentAttribute]);
                } catch (SQLException e) {
                    java.sql.SQLException converted = new SQLException("On attribute " +
                                                              attributes[currentAttribute].getName2() +
                                                              " of type " + typeName() + ": " +
                                                              e.getMessage(),
                                                              e.getSQLState(),
                                                              e.getErrorCode(), e.getErrorPosition(),
                                                              e.getErrorLength());
                    if (chain == null)
                        chain = converted;
                    else
                        chain.setNextException(converted);
                }
            }
            if (chain != null)
                throw chain;
            return;
        } else if (value instanceof SQLData) {
            SQLData structData = (SQLData)value;
            // SQLData values write themselves attribute by attribute through an AttributeWriter.
            structData.writeSQL(new AttributeWriter(attributes, valueWriter));
        } else {
            throw describeError(SqlErrors.error(-22095, value.getClass().getName(), typeName()));
        }
    }

    /**
     * Keeps the outer sink and makes this column the sink of every attribute, so addWarning can
     * prefix their warnings before passing them on.
     */
    final void setWarnings(WasNullSetter was) {
        warnings = was;
        for (int i=0 ; i<attributes.length ; i++)
            attributes[i].setWarnings(this);
    }

    final void writeDescriptor (IntMap buf) {
        super.writeDescriptor(buf);
        // A fixed tag and the type id come before the nested descriptors, and the group is closed
        // at the last entry written.
        buf.append(73739);
        assert typeId != 0;
        buf.append(typeId);
        int i;
        for (i=0 ; i<attributes.length ; i++)
            attributes[i].writeDescriptor(buf);
        buf.closeGroup(buf.size()-1);
    }

    // returns the offset after the last slot occupied by the column
    // this one and all nested columns increase the offset sequentially
    final int assignOffsets(IntMap buf, int offset) {
        offset = super.assignOffsets(buf, offset);
        // Two slots for the name boundaries come before the attributes; if the base returns 5, the
        // slots are 5 and 6 and the first attribute starts at 7.
        typeNameSlot   = offset++;
        schemaNameSlot = offset++;
        int i;
        for (i=0 ; i<attributes.length ; i++)
            offset = attributes[i].assignOffsets(buf, offset);
        return offset;
    }


    final String readTypeName() throws java.sql.SQLException {
        loadTypeName();
        if (typeNameCache == null) {
            // Both names are read from the row buffer between their stored boundaries, and the
            // result is stored in the monitor under the type id so later loadTypeName calls find
            // it.
            int offset = rowBuffer.getInt(2);
            int from = rowBuffer.getInt(typeNameSlot);
            int to   = rowBuffer.getInt(typeNameSlot+1);
            assert to >= from;
            rowBuffer.setIntPos(offset+1, from);
            String name = rowBuffer.readStrLatin1orNcharBytes(to-from);
            from   = rowBuffer.getInt(schemaNameSlot);
            to     = rowBuffer.getInt(schemaNameSlot+1);
            assert to >= from;
            rowBuffer.setIntPos(offset+1, from);
            String schema = rowBuffer.readStrLatin1orNcharBytes(to-from);
            typeNameCache = SqlErrors.qualifiedName(name, schema);
            metaData.connection.monitor.storeTypeName(typeId, typeNameCache);
        }
        return typeNameCache;
    }

    public void addWarning (java.sql.SQLWarning warning) {
        java.sql.SQLWarning converted;
        try {
            converted = new java.sql.SQLWarning("On attribute " +
                                       attributes[currentAttribute].getName2() +
                                       " of type " + typeName() + ": " + warning.getMessage(),
                                       warning.getSQLState(), warning.getErrorCode());
        } catch (java.sql.SQLException e) {
            converted = new java.sql.SQLWarning("On attribute " +
                                       attributes[currentAttribute].getName2() +
                                       ": " + warning.getMessage(),
                                       warning.getSQLState(), warning.getErrorCode());
        }
        warnings.addWarning(converted);
    }

    public void clearWarnings () throws java.sql.SQLException {
        warnings.clearWarnings();
    }

    public java.sql.SQLWarning getWarnings () throws java.sql.SQLException {
        return warnings.getWarnings();
    }

    public void setWasNull (boolean wasNull) {
    }
}
