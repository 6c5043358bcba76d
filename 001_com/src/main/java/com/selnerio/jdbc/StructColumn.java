/*
 * Describes a structured column whose value is made of one ColumnMetaData per attribute. On
 * reading, if the type name is a key of the type map, a mapped class is instantiated and filled
 * through SQLData.readSQL; otherwise each attribute is read into an Object array and wrapped in a
 * Struct. Writing accepts a java.sql.Struct with the same type id and attribute count, or an
 * SQLData object written through StructWriter. The type name is resolved lazily, from the
 * connection cache by type id or from tableBuffer slots located by readFrom, and is then cached by
 * id and by name. The column is also the WasNullSetter parent of its attributes and prefixes their
 * warnings with the name of the attribute at attributeIndex.
 */
package com.selnerio.jdbc;

import java.sql.SQLData;
import java.util.Map;

class StructColumn extends ColumnMetaData implements WasNullSetter {
    /**
     * Sized from n6 in the constructor. Every entry must be set before reading, writing,
     * setParent, writeTo or readFrom, since all of them iterate over it.
     */
    ColumnMetaData[] attributes;
    private int typeId;
    /**
     * Buffer positions recorded by readFrom; getTypeName reads a start offset from each slot and
     * an end offset from the int after it.
     */
    private int nameSlot;
    private int schemaSlot;
    /**
     * Index of the attribute being read or written by the loops in readAttributes and setObject;
     * addWarning uses it to name the attribute a warning came from.
     */
    int attributeIndex;
    private ResultSetMetaData metaData;

    StructColumn(IntMap intMap, int n1, int n2, int n3, int n4, boolean z, int n5, int typeId, int n6, ResultSetMetaData metaData) {
        super(intMap, n1, n2, n3, n4, z, n5);
        assert intMap != null && n1 > 0 && n2 >= 0 && n4 >= 0 && n5 > 0 && typeId > 0 && n6 > 0 && metaData != null;
        this.attributes = new ColumnMetaData[n6];
        this.metaData = metaData;
        this.typeId = typeId;
    }

    private void ensureTypeName() throws java.sql.SQLException {
        // The connection cache is tried first. On a miss, metaData.ensureLoaded is called, and if
        // domainName is still null, getTypeName decodes the name from tableBuffer.
        if (this.domainName == null) {
            this.domainName = (String) this.metaData.connection.typeNames.namesById.get(this.typeId);
        }
        if (this.domainName == null) {
            this.metaData.ensureLoaded();
        }
    }

    final int getDataLength() {
        // Starts at 1 for the indicator byte at dataOffset that setObject clears to 0; two
        // attributes of lengths 4 and 8 give 13.
        int res = 1;
        for (int i = 0; i < this.attributes.length; i++) {
            res += this.attributes[i].getDataLength();
        }
        return res;
    }

    final int getDisplaySize() throws java.sql.SQLException {
        // A plain sum with no room for separators: attributes of display size 10 and 20 give 30.
        int tp = 0;
        for (int i = 0; i < this.attributes.length; i++) {
            tp += this.attributes[i].getDisplaySize();
        }
        return tp;
    }

    final int getJdbcType() {
        return java.sql.Types.STRUCT;
    }

    final String getJavaClassName() throws java.sql.SQLException {
        return "java.sql.Struct";
    }

    final Object readValue(StatementContext statementContext,
            ColumnValueCodec dataSource) throws java.sql.SQLException {
        this.ensureTypeName();
        // Only the connection-wide type map is consulted here, keyed by the name getTypeName
        // returns; getObject uses the caller's map instead.
        if (dataSource.connection.typeMap != null && dataSource.connection.typeMap.containsKey(this.getTypeName())) {
            return this.readMappedClass(dataSource, dataSource.connection.typeMap);
        }
        return this.readAttributes(statementContext, dataSource);
    }

    private Object readAttributes(StatementContext statementContext,
            ColumnValueCodec dataSource) throws java.sql.SQLException {
        Object[] objs = new Object[this.attributes.length];
        java.sql.SQLException exception = null;
        // A NULL structured value returns null before any attribute is read.
        if (dataSource.isNull(this, this.dataOutOffset)) {
            return null;
        }
        // Every attribute is read even after one fails. The first failure is thrown, with the
        // later ones chained by setNextException. The catch takes this package's SQLException, so
        // a java.sql.SQLException of another class propagates at once.
        for (this.attributeIndex = 0; this.attributeIndex < this.attributes.length; this.attributeIndex++) {
            try {
                objs[this.attributeIndex] = this.attributes[this.attributeIndex].readValue(statementContext,
                        dataSource);
            }
            catch (SQLException ex) {
                java.sql.SQLException newEx = new SQLException("On attribute " + this.attributes[this.attributeIndex].getColumnName() + ": " + ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), ex.getErrorPosition(), ex.getErrorLength());
                if (exception == null) {
                    exception = newEx;
                } else {
                    exception.setNextException(newEx);
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
        return new Struct(this.domainName, objs, this, this.metaData.connection, this.typeId);
    }

    final Object getObject(StatementContext statementContext,
            ColumnValueCodec dataSource, Map map) throws java.sql.SQLException {
        this.ensureTypeName();
        if (map != null && map.containsKey(this.getTypeName())) {
            return this.readMappedClass(dataSource, map);
        }
        return this.readAttributes(statementContext, dataSource);
    }

    private Object readMappedClass(ColumnValueCodec dataSource,
            Map map) throws java.sql.SQLException {
        Object class_ = map.get(this.getTypeName());
        // A NULL structured value yields null, as in readAttributes.
        if (dataSource.isNull(this, this.dataOutOffset)) {
            return null;
        } else if (class_ == null) {
            throw this.wrapError(false, DriverUtil.createExceptionWithTwoArgs(-22098, this.getTypeName(), "mapped class object was a null object"));
        } else if (!(class_ instanceof Class)) {
            throw this.wrapError(false, DriverUtil.createExceptionWithTwoArgs(-22098, this.getTypeName(), "mapped target was not a java.lang.Class object"));
        } else {
            Object restoredObject = null;
            try {
                // Needs an accessible no-argument constructor; any failure to create the object
                // becomes error -22098 carrying the exception's message.
                restoredObject = ((Class) class_).newInstance();
            }
            catch (Exception ex) {
                throw this.wrapError(false, DriverUtil.createExceptionWithTwoArgs(-22098, this.getTypeName(), ex.getMessage()));
            }
            if (!(restoredObject instanceof SQLData)) {
                throw this.wrapError(false, DriverUtil.createExceptionWithTwoArgs(-22098, this.getTypeName(), "the created object does not implement the java.sql.SQLData interface"));
            } else {
                ((SQLData) restoredObject).readSQL(new AttributeReader(this, dataSource, map), this.getTypeName());
                return restoredObject;
            }
        }
    }

    final void setObject(StatementContext statementContext,
            ColumnValueCodec dataTarget, Object x) throws java.sql.SQLException {
        java.sql.SQLException collectedExceptions = null;
        if (x instanceof java.sql.Struct) {
            String structSchemaName;
            java.sql.Struct origin = (java.sql.Struct) x;
            structSchemaName = ((java.sql.Struct) x).getSQLTypeName();
            int originatingTypeId = 0;
            // A Struct from this driver on the same connection gives its type code directly, and
            // one from another connection falls back to the name lookup. A Struct from another
            // implementation has its name qualified with the current schema first.
            if (x instanceof Struct) {
                if (((Struct) x).connection == dataTarget.connection) {
                    originatingTypeId = ((Struct) x).typeCode;
                }
            } else {
                structSchemaName = DriverUtil.qualifyWithSchema(this.metaData.connection.getCurrentSchemaName(), structSchemaName);
            }
            if (originatingTypeId == 0) {
                // The cache is keyed by the lower-case qualified name, as filled by getTypeName.
                // An unknown name gives 0, which cannot match a typeId that the constructor's
                // assertion requires to be positive.
                Integer cachedId = (Integer) this.metaData.connection.typeNames.idsByName.get(structSchemaName.toLowerCase());
                originatingTypeId = cachedId != null ? cachedId.intValue() : 0;
            }
            if (originatingTypeId != this.typeId) {
                this.ensureTypeName();
                // A type mismatch fails with -22095, naming the given type and the expected type.
                throw this.wrapSetError(DriverUtil.createExceptionWithTwoArgs(-22095, origin.getSQLTypeName(), this.getTypeName()));
            }
            Object[] originatingAttributes = origin.getAttributes();
            if (this.attributes.length != originatingAttributes.length) {
                this.ensureTypeName();
                throw this.wrapSetError(DriverUtil.createExceptionWithArg(-22096, this.getTypeName()));
            }
            // The value is not NULL (setNull may have marked it). As when reading, every
            // attribute is tried and all failures are chained before throwing.
            dataTarget.data[dataTarget.position + this.dataOffset] = 0;
            for (this.attributeIndex = 0; this.attributeIndex < this.attributes.length; this.attributeIndex++) {
                try {
                    this.attributes[this.attributeIndex].setObject(statementContext, dataTarget,
                            originatingAttributes[this.attributeIndex]);
                }
                catch (SQLException ex) {
                    java.sql.SQLException newEx = new SQLException("On attribute " + this.attributes[this.attributeIndex].getColumnName() + " of type " + this.getTypeName() + ": " + ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), ex.getErrorPosition(), ex.getErrorLength());
                    if (collectedExceptions == null) {
                        collectedExceptions = newEx;
                    } else {
                        collectedExceptions.setNextException(newEx);
                    }
                }
            }
            if (collectedExceptions != null) {
                throw collectedExceptions;
            }
        } else if (x instanceof SQLData) {
            // As on the Struct path, the indicator byte is cleared first. writeSQL then fills the
            // attributes in order, and StructWriter fails with -22097 on a write past the last
            // attribute.
            dataTarget.data[dataTarget.position + this.dataOffset] = 0;
            ((SQLData) x).writeSQL(new StructWriter(this.attributes, dataTarget));
        } else {
            throw this.wrapSetError(DriverUtil.createExceptionWithTwoArgs(-22095, x.getClass().getName(), this.getTypeName()));
        }
    }

    final void setParent(WasNullSetter parent) {
        // Warnings from this column go to the given parent. Each attribute reports to this column,
        // whose addWarning adds the attribute name before forwarding.
        this.warnings = parent;
        for (int i = 0; i < this.attributes.length; i++) {
            this.attributes[i].setParent(this);
        }
    }

    @Override
    final int writeTo(IntMap buf, int bufPos) {
        bufPos = super.writeTo(buf, bufPos);
        // After the base fields come two ints, the constant 73739 and the type id, then each
        // attribute's own entries in order; the returned position is just past the last of them.
        buf.setInt(bufPos++, 73739);
        assert this.typeId != 0;
        buf.setInt(bufPos++, this.typeId);
        for (int i = 0; i < this.attributes.length; i++) {
            bufPos = this.attributes[i].writeTo(buf, bufPos);
        }
        return bufPos;
    }

    @Override
    final int readFrom(IntMap buf, int bufPos) {
        bufPos = super.readFrom(buf, bufPos);
        // Only positions are kept here; the type and schema names are decoded on demand in
        // getTypeName.
        this.nameSlot = bufPos++;
        this.schemaSlot = bufPos++;
        for (int i = 0; i < this.attributes.length; i++) {
            bufPos = this.attributes[i].readFrom(buf, bufPos);
        }
        return bufPos;
    }

    final String getTypeName() throws java.sql.SQLException {
        this.ensureTypeName();
        if (this.domainName == null) {
            // The int at index 2 is combined with each start offset to position the buffer, then
            // end minus start bytes are read; a start of 40 and an end of 52 read 12 bytes.
            int ternaryStringsPos = this.tableBuffer.getInt(2);
            int typePrefix = this.tableBuffer.getInt(this.nameSlot);
            int typeSuffix = this.tableBuffer.getInt(this.nameSlot + 1);
            assert typeSuffix >= typePrefix;
            this.tableBuffer.setIntPos(ternaryStringsPos + 1, typePrefix);
            String typename = this.tableBuffer.readStrLatin1orNcharBytes(typeSuffix - typePrefix);
            typePrefix = this.tableBuffer.getInt(this.schemaSlot);
            typeSuffix = this.tableBuffer.getInt(this.schemaSlot + 1);
            assert typeSuffix >= typePrefix;
            this.tableBuffer.setIntPos(ternaryStringsPos + 1, typePrefix);
            String schema = this.tableBuffer.readStrLatin1orNcharBytes(typeSuffix - typePrefix);
            this.domainName = DriverUtil.qualifiedName(schema, typename);
            // cache the name by type id and the type id by lower-case name
            Integer typeKey = this.typeId;
            // The lower-case key matches the lookup in setObject, and the id entry lets later
            // columns of the same type skip decoding.
            this.metaData.connection.typeNames.namesById.put(typeKey, this.domainName);
            this.metaData.connection.typeNames.idsByName.put(this.domainName.toLowerCase(), typeKey);
        }
        return this.domainName;
    }

    /**
     * Attribute nulls are ignored, so they never change the outer column's was-null state.
     */
    public void setWasNull(boolean value) {
    }

    public void addWarning(java.sql.SQLWarning w) {
        java.sql.SQLWarning newWarning;
        // The warning is rewrapped with the attribute name and the type name; if resolving the
        // type name fails, it is rewrapped with the attribute name only.
        try {
            newWarning = new java.sql.SQLWarning("On attribute " + this.attributes[this.attributeIndex].getColumnName() + " of type " + this.getTypeName() + ": " + w.getMessage(), w.getSQLState(), w.getErrorCode());
        }
        catch (java.sql.SQLException ex) {
            newWarning = new java.sql.SQLWarning("On attribute " + this.attributes[this.attributeIndex].getColumnName() + ": " + w.getMessage(), w.getSQLState(), w.getErrorCode());
        }
        this.warnings.addWarning(newWarning);
    }

    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return this.warnings.getWarnings();
    }

    public void clearWarnings() throws java.sql.SQLException {
        this.warnings.clearWarnings();
    }
}
