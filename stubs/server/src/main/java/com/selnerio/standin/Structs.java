/*
 * Part of the stand-in for the Selnerio SQL server (stubs/server): structured types of one
 * database. HSQLDB has none, so CREATE TYPE name AS (attribute type, ...) runs on HSQLDB as a
 * distinct type over OTHER, whose values are the attribute values in an Object[]; the attributes
 * are kept here, as HSQLDB describes their types. A column or parameter of such a type goes out
 * as the driver's structured column (ResultSetMetaData.createColumn, type 36): a NULL byte, then
 * the attributes one after another (StructColumn, Values). The driver reads a type's name in
 * the names behind a column's table id (ColumnMetaData.readFrom), so such a column gets a table
 * id even where it has no table, as any column of a table does; these ids are kept here too.
 */
package com.selnerio.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Structs {

    /** A structured type: its id (StructColumn.typeId, never 0), names and attributes. */
    static final class Type {
        final int id;
        final String schema;
        final String name;
        final Values.Column[] attributes;
        final String select; // a query whose columns are the attributes

        Type(int id, String schema, String name, Values.Column[] attributes, String select) {
            this.id = id;
            this.schema = schema;
            this.name = name;
            this.attributes = attributes;
            this.select = select;
        }
    }

    private static final Pattern CREATE = Pattern.compile(
            "(?is)^\\s*CREATE\\s+TYPE\\s+(?:(\"[^\"]*\"|[\\w$]+)\\s*\\.\\s*)?(\"[^\"]*\"|[\\w$]+)\\s+AS\\s*\\((.*)\\)\\s*$");
    /** One attribute of CREATE TYPE: its name and its type. */
    private static final Pattern ATTRIBUTE = Pattern.compile("(?s)\\s*(\"[^\"]*\"|[\\w$]+)\\s+(.+)");
    /** The markers ColumnMetaData.writeTo and StructColumn.writeTo put before a table or type id. */
    private static final int TABLE_MARKER = 147464, DOMAIN_MARKER = 69642, TYPE_MARKER = 73739;

    /** The HSQLDB URL of the database. */
    private final String url;
    private final Map<String, Type> byName = new ConcurrentHashMap<>();
    private final Map<Integer, Type> byId = new ConcurrentHashMap<>();
    /** The ids of types and tables, one sequence for both. */
    private final AtomicInteger ids = new AtomicInteger();
    /** Catalog, schema and table name → table id, and back. */
    private final Map<List<String>, Integer> tableIds = new ConcurrentHashMap<>();
    private final Map<Integer, List<String>> tables = new ConcurrentHashMap<>();

    Structs(String url) {
        this.url = url;
    }

    /**
     * The type a CREATE TYPE ... AS (...) statement defines, its attributes described by HSQLDB;
     * null for any other statement. It is kept by created once HSQLDB has run
     * "CREATE TYPE schema.name AS OTHER" (sql()).
     */
    Type parse(Connection db, String sql) throws SQLException {
        Matcher m = CREATE.matcher(sql);
        if (!m.matches()) {
            return null;
        }
        String schema = m.group(1) == null ? db.getSchema() : identifier(m.group(1));
        StringBuilder select = new StringBuilder("SELECT ");
        for (String attribute : splitTopLevel(m.group(3))) {
            Matcher a = ATTRIBUTE.matcher(attribute);
            if (!a.matches()) {
                throw new SQLException("Attribute name and type expected: " + attribute, "42581", -1);
            }
            select.append(select.length() > 7 ? ", " : "").append("CAST(NULL AS ").append(a.group(2))
                    .append(") AS ").append(a.group(1));
        }
        select.append(" FROM (VALUES (0))");
        try (PreparedStatement ps = db.prepareStatement(select.toString())) {
            return new Type(ids.incrementAndGet(), schema, identifier(m.group(2)), Values.resultColumns(ps, this), select.toString());
        }
    }

    /** The HSQLDB statement that creates the distinct type holding t's values. */
    static String sql(Type t) {
        return "CREATE TYPE \"" + t.schema + "\".\"" + t.name + "\" AS OTHER";
    }

    /**
     * Keeps t, once HSQLDB has created its type; an older type of that name is replaced. Its
     * attributes, as HSQLDB describes them, go to Catalog.ATTRIBUTES on a connection of their own,
     * so that the session's transaction leaves them.
     */
    void created(Type t) throws SQLException {
        Type old = byName.put(t.schema + "." + t.name, t);
        if (old != null) {
            byId.remove(old.id);
        }
        byId.put(t.id, t);
        try (Connection c = DriverManager.getConnection(url, "SA", "");
                PreparedStatement described = c.prepareStatement(t.select);
                PreparedStatement delete = c.prepareStatement("DELETE FROM " + Catalog.ATTRIBUTES
                        + " WHERE TYPE_SCHEM = ? AND TYPE_NAME = ?");
                PreparedStatement insert = c.prepareStatement("INSERT INTO " + Catalog.ATTRIBUTES + " (TYPE_CAT,"
                        + " TYPE_SCHEM, TYPE_NAME, ATTR_NAME, DATA_TYPE, ATTR_TYPE_NAME, ATTR_SIZE, DECIMAL_DIGITS,"
                        + " NULLABLE, ORDINAL_POSITION, IS_NULLABLE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            delete.setString(1, t.schema);
            delete.setString(2, t.name);
            delete.executeUpdate();
            ResultSetMetaData md = described.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                insert.setString(1, c.getCatalog());
                insert.setString(2, t.schema);
                insert.setString(3, t.name);
                insert.setString(4, md.getColumnLabel(i));
                insert.setInt(5, md.getColumnType(i));
                insert.setString(6, md.getColumnTypeName(i));
                insert.setInt(7, md.getPrecision(i));
                insert.setInt(8, md.getScale(i));
                insert.setInt(9, md.isNullable(i));
                insert.setInt(10, i);
                insert.setString(11, md.isNullable(i) == ResultSetMetaData.columnNoNulls ? "NO" : "YES");
                insert.executeUpdate();
            }
        }
    }

    /** The structured type HSQLDB's distinct type stands for, or null. */
    Type get(String schema, String name) {
        return byName.get(schema + "." + name);
    }

    /**
     * The table id of column i of a result (jmd; null for a parameter): one for each table HSQLDB
     * names, and one with empty names for a structured value from no table; 0 for another
     * column from no table.
     */
    int tableId(Values.Column c, java.sql.ResultSetMetaData jmd, int i) throws SQLException {
        List<String> names = jmd == null ? List.of("", "", "")
                : List.of(jmd.getCatalogName(i), jmd.getSchemaName(i), jmd.getTableName(i));
        if (names.get(2).isEmpty() && c.struct == null) {
            return 0;
        }
        return tableIds.computeIfAbsent(names, n -> {
            int id = ids.incrementAndGet();
            tables.put(id, n);
            return id;
        });
    }

    /**
     * fc 112, the names behind the type ids (ResultSetMetaData.ensureLoaded, MimBuf.fetchResult
     * with index 26, or 32 from version 65). The request's map B[j] = P[j + 4] holds in B[1] its
     * last word; from B[4] each column with a table id wrote a marker, the id and its column
     * number (a domain's marker and id after them), then a structured column the marker and its
     * type id, its attributes after it (ColumnMetaData.writeTo, StructColumn.writeTo), and B[3]
     * is the room in words. Reply: B[2] = base, then from B[3] the offsets where each text begins,
     * one more where the last ends, and the texts (Latin-1 before version 65) from the byte after
     * word B[base]: for a table its catalog, schema and table names (ResultSetMetaData reads them
     * so) and an unused one, a domain's name, for a type its name and schema.
     */
    Packet names(Packet req) {
        int last = req.get(5);
        List<byte[]> texts = new ArrayList<>();
        for (int j = 4; j < last; j++) {
            if (req.get(j + 4) == TABLE_MARKER) {
                for (String name : tables.getOrDefault(req.get(j + 5), List.of("", "", ""))) {
                    texts.add(Packet.toLatin1(name));
                }
                texts.add(new byte[0]);
                j += 2;
            } else if (req.get(j + 4) == DOMAIN_MARKER) {
                texts.add(new byte[0]); // the stand-in sends no domains
                j++;
            } else if (req.get(j + 4) == TYPE_MARKER) {
                Type t = byId.get(req.get(j + 5));
                texts.add(Packet.toLatin1(t == null ? "" : t.name));
                texts.add(Packet.toLatin1(t == null ? "" : t.schema));
                j++;
            }
        }
        int base = 3 + texts.size();
        int size = 0;
        for (byte[] b : texts) {
            size += b.length;
        }
        int words = base + (size + 3) / 4;
        if (words > req.get(7)) {
            return Session.tooSmall(req, words);
        }
        Packet reply = Packet.replyTo(req, 16 + 4 * words);
        reply.set(3, 0);
        reply.set(6, base);
        int at = 0;
        for (int k = 0; k < texts.size(); k++) {
            reply.set(7 + k, at);
            System.arraycopy(texts.get(k), 0, reply.data, 16 + 4 * base + at, texts.get(k).length);
            at += texts.get(k).length;
        }
        reply.set(7 + texts.size(), at);
        return reply;
    }

    /** A name as HSQLDB keeps it: quoted as written, otherwise in upper case. */
    private static String identifier(String s) {
        return s.startsWith("\"") ? s.substring(1, s.length() - 1) : s.toUpperCase(Locale.ROOT);
    }

    /** The parts of s between commas outside parentheses. */
    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }
}
