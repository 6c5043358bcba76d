/*
 * Part of the stand-in for the Selnerio SQL server (stubs/server): column and parameter
 * descriptions as the driver's ResultSetMetaData.createColumn reads them, and values in the row
 * layout its ColumnValueCodec reads and writes. HSQLDB's SQL types are mapped onto the driver's
 * type codes here. The exact types (interval fields, fractional seconds, collations) are only
 * in HSQLDB's own statement metadata, a protected field of its prepared statement that is read
 * by reflection; its org.hsqldb.types.Type fields are public.
 */
package com.selnerio.standin;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.util.Arrays;

import org.hsqldb.result.ResultMetaData;
import org.hsqldb.types.Type;

final class Values {

    // The driver's type codes (ResultSetMetaData.createColumn, NumericColumn, CharType ...).
    // createColumn hands CharType 39 and 40 as NATIONAL and 11 and 40 as VARYING.
    static final int CHAR = 1, DECIMAL = 2, INTEGER = 6, SMALLINT = 7, DOUBLE = 10, VARCHAR = 11,
            DATE = 12, TIME = 13, TIMESTAMP = 14, NUMERIC = 31, BIGINT = 32, BINARY = 34,
            VARBINARY = 35, NCHAR = 39, NVARCHAR = 40, BOOLEAN = 42;
    /**
     * Large objects: a 12-byte locator and the length in characters (LobColumn); CLOB is Latin-1,
     * one byte a character, NCLOB three bytes a character as NCHAR.
     */
    static final int BLOB = 37, CLOB = 38, NCLOB = 41;
    /** INTERVAL YEAR; the codes up to 27 (MINUTE TO SECOND) follow the SQL order of HSQLDB's 101..113. */
    static final int INTERVAL_YEAR = 15;
    /** A structured type (StructColumn): a NULL byte, then its attributes (Structs). */
    static final int STRUCT = 36;
    /** Digits an interval's count has beyond its leading field (IntervalColumn.getTypeName). */
    private static final int[] INTERVAL_EXTRA_DIGITS = {2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};

    /** A varying length field may have at most 5 digits (CharType, BinaryColumn: -22080). */
    static final int MAX_VARYING = 32767;

    /** One column or parameter: the descriptor fields and the place of its data in a row. */
    static final class Column {
        final int type;       // driver type code
        final int length;     // precision or length
        final int scale;
        final String name;
        final boolean nullable;
        final int hsqlType;   // HSQLDB's SQL type code, for the conversions below
        Structs.Type struct;  // the type of a STRUCT
        int tableId;          // Structs.tableId of the column's table; 0 for none
        /** A parameter's mode, as java.sql.ParameterMetaData has it: 1 in, 2 in and out, 4 out. */
        int mode = java.sql.ParameterMetaData.parameterModeIn;

        Column(int type, int length, int scale, String name, boolean nullable, int hsqlType) {
            this.type = type;
            this.length = length;
            this.scale = scale;
            this.name = name;
            this.nullable = nullable;
            this.hsqlType = hsqlType;
        }

        /** Bytes the value takes in a row, as the driver's getDataLength computes it. */
        int dataLength() {
            switch (type) {
            case CHAR:
                return length + 1;
            case NCHAR:
                return 3 * length + 1;
            case VARCHAR:
                return length + 1 + packedSize(digits(length));
            case NVARCHAR:
                return 3 * length + 1 + packedSize(digits(length));
            case BINARY:
                return length + 1;
            case VARBINARY:
                return length + 1 + packedSize(digits(length));
            case STRUCT:
                int n = 1;
                for (Column a : struct.attributes) {
                    n += a.dataLength();
                }
                return n;
            case BOOLEAN:
                return 1;
            case BLOB:
            case CLOB:
            case NCLOB:
                return 12 + packedSize(digits(length));
            default: // numbers, date-times and intervals are packed decimals
                return packedSize(length);
            }
        }
    }

    /** The column descriptions of a prepared HSQLDB statement's result. */
    static Column[] resultColumns(PreparedStatement ps, Structs structs) throws SQLException {
        java.sql.ResultSetMetaData jmd = ps.getMetaData();
        return jmd == null ? new Column[0] : resultColumns(hsqlMetaData(ps, "resultMetaData"), jmd, structs);
    }

    /** The parameter descriptions of a prepared HSQLDB statement. */
    static Column[] parameters(PreparedStatement ps, Structs structs) throws SQLException {
        ResultMetaData md = hsqlMetaData(ps, "parameterMetaData");
        int n = ps.getParameterMetaData().getParameterCount();
        Column[] cols = new Column[n];
        for (int i = 0; i < n; i++) {
            cols[i] = describe(md.columnTypes[i], "", true, structs);
            cols[i].tableId = structs.tableId(cols[i], null, 0);
            cols[i].mode = ps.getParameterMetaData().getParameterMode(i + 1);
        }
        return cols;
    }

    /** The column descriptions of an open HSQLDB result set (a procedure's dynamic result set). */
    static Column[] resultColumns(ResultSet rs, Structs structs) throws SQLException {
        return resultColumns(hsqlMetaData(org.hsqldb.jdbc.JDBCResultSet.class, rs, "resultMetaData"),
                rs.getMetaData(), structs);
    }

    private static Column[] resultColumns(ResultMetaData md, java.sql.ResultSetMetaData jmd, Structs structs)
            throws SQLException {
        Column[] cols = new Column[jmd.getColumnCount()];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = describe(md.columnTypes[i], jmd.getColumnLabel(i + 1),
                    jmd.isNullable(i + 1) != java.sql.ResultSetMetaData.columnNoNulls, structs);
            cols[i].tableId = structs.tableId(cols[i], jmd, i + 1);
        }
        return cols;
    }

    private static ResultMetaData hsqlMetaData(PreparedStatement ps, String field) throws SQLException {
        return hsqlMetaData(org.hsqldb.jdbc.JDBCPreparedStatement.class, ps, field);
    }

    static ResultMetaData hsqlMetaData(Class<?> c, Object o, String field) throws SQLException {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return (ResultMetaData) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new SQLException("HSQLDB statement metadata not readable: " + e, "HY000", -1);
        }
    }

    /**
     * Maps an HSQLDB type onto the driver's type code, length and scale. HSQLDB has no NATIONAL
     * CHARACTER types; a character column with a collation other than HSQLDB's default SQL_TEXT
     * (for example VARCHAR(20) COLLATE SQL_TEXT_UCC) goes out as NCHAR / NVARCHAR / NCLOB, the
     * driver's three-byte text, and any other as Latin-1 CHAR / VARCHAR / CLOB. Large objects go
     * out as the driver's BLOB and (N)CLOB, their values through locators (Lobs), and HSQLDB's
     * distinct type of a structured type (Structs) as the driver's STRUCT.
     */
    static Column describe(Type t, String name, boolean nullable, Structs structs) {
        int code = t.typeCode;
        int prec = (int) Math.min(t.precision, Integer.MAX_VALUE);
        Structs.Type struct = t.isDistinctType() ? structs.get(t.getName().schema.name, t.getName().name) : null;
        if (struct != null) {
            Column c = new Column(STRUCT, 0, 0, name, nullable, code);
            c.struct = struct;
            return c;
        }
        switch (code) {
        case 1: // CHARACTER
            return new Column(national(t) ? NCHAR : CHAR, Math.max(1, Math.min(prec, MAX_VARYING)), 0, name, nullable, code);
        case 12: // VARCHAR
        case 100: // VARCHAR_IGNORECASE
            return new Column(national(t) ? NVARCHAR : VARCHAR, Math.max(1, Math.min(prec, MAX_VARYING)), 0, name, nullable, code);
        case 40: // CLOB
            return new Column(national(t) ? NCLOB : CLOB, prec, 0, name, nullable, code);
        case 60: // BINARY
            return new Column(BINARY, Math.max(1, Math.min(prec, MAX_VARYING)), 0, name, nullable, code);
        case 61: // VARBINARY
            return new Column(VARBINARY, Math.max(1, Math.min(prec, MAX_VARYING)), 0, name, nullable, code);
        case 30: // BLOB
            return new Column(BLOB, prec, 0, name, nullable, code);
        case 2: // NUMERIC
            return new Column(NUMERIC, prec, t.scale, name, nullable, code);
        case 3: // DECIMAL
            return new Column(DECIMAL, prec, t.scale, name, nullable, code);
        case -6: // TINYINT
        case 5: // SMALLINT
            return new Column(SMALLINT, 5, 0, name, nullable, code);
        case 4: // INTEGER
            return new Column(INTEGER, 10, 0, name, nullable, code);
        case 25: // BIGINT
            return new Column(BIGINT, 19, 0, name, nullable, code);
        case 6: // FLOAT
        case 7: // REAL
        case 8: // DOUBLE; 17 digits carry any double exactly, scale -1 marks a floating value
            return new Column(DOUBLE, 17, -1, name, nullable, code);
        case 16: // BOOLEAN
            return new Column(BOOLEAN, 1, 0, name, nullable, code);
        case 91: // DATE: yyyymmdd
            return new Column(DATE, 8, 0, name, nullable, code);
        case 92: // TIME
        case 94: // TIME WITH TIME ZONE (sent without the zone): hhmmss.f
            return new Column(TIME, 6 + t.scale, t.scale, name, nullable, code);
        case 93: // TIMESTAMP
        case 95: // TIMESTAMP WITH TIME ZONE (sent without the zone): yyyymmddhhmmss.f
            return new Column(TIMESTAMP, 14 + t.scale, t.scale, name, nullable, code);
        default:
            if (code >= 101 && code <= 113) { // INTERVAL YEAR .. INTERVAL MINUTE TO SECOND
                int kind = code - 101;
                return new Column(INTERVAL_YEAR + kind, prec + INTERVAL_EXTRA_DIGITS[kind] + t.scale,
                        t.scale, name, nullable, code);
            }
            // Any other HSQLDB type (ARRAY, OTHER, BIT) goes out as its text
            return new Column(VARCHAR, MAX_VARYING, 0, name, nullable, 12);
        }
    }

    private static boolean national(Type t) {
        return t.getCollation() != null && !"SQL_TEXT".equals(t.getCollation().getName().name);
    }

    // ---------------------------------------------------------------- result rows

    /**
     * Where values are read: the getObject(int, Class) of a result set or of a callable
     * statement's out parameters.
     */
    interface Source {
        <T> T get(int i, Class<T> type) throws SQLException;
    }

    /**
     * Writes value i of src at off in row, in the driver's layout; a large object is kept in lobs
     * for statement, and its locator goes in the row.
     */
    static void encode(Column col, Source src, int i, byte[] row, int off, Lobs lobs, int statement) throws SQLException {
        Object value = read(col, src, i);
        if (value == null) {
            Arrays.fill(row, off, off + col.dataLength(), (byte) 0xff);
            return;
        }
        switch (col.type) {
        case BLOB:
        case CLOB:
        case NCLOB: {
            byte[] b = col.type == BLOB ? (byte[]) value
                    : col.type == CLOB ? Packet.toLatin1((String) value) : Packet.toChars3((String) value);
            System.arraycopy(lobs.put(statement, b), 0, row, off, 12);
            packDecimal(BigDecimal.valueOf(col.type == NCLOB ? b.length / 3 : b.length), digits(col.length), row, off + 12);
            break;
        }
        case CHAR:
        case NCHAR:
        case VARCHAR:
        case NVARCHAR:
            encodeText(col, (String) value, row, off);
            break;
        case BINARY:
        case VARBINARY:
            encodeBinary(col, (byte[]) value, row, off);
            break;
        case BOOLEAN:
            row[off] = (byte) (((Boolean) value) ? 0xc0 : 0x80);
            break;
        case STRUCT: {
            Object[] attributes = (Object[]) value;
            Source values = new Source() {
                @Override
                public <T> T get(int k, Class<T> type) throws SQLException {
                    return attribute(attributes[k], type);
                }
            };
            row[off] = 0;
            int at = off + 1;
            for (int j = 0; j < col.struct.attributes.length; j++) {
                encode(col.struct.attributes[j], values, j, row, at, lobs, statement);
                at += col.struct.attributes[j].dataLength();
            }
            break;
        }
        default:
            packDecimal((BigDecimal) value, col.length, row, off);
        }
    }

    /** The value of column i as text, bytes, Boolean or a BigDecimal ready to pack; null for NULL. */
    private static Object read(Column col, Source rs, int i) throws SQLException {
        Object v;
        switch (col.type) {
        case CHAR:
        case NCHAR:
        case VARCHAR:
        case NVARCHAR:
            v = rs.get(i, String.class);
            break;
        case BINARY:
        case VARBINARY:
            v = rs.get(i, byte[].class);
            break;
        case BOOLEAN:
            v = rs.get(i, Boolean.class);
            break;
        case STRUCT:
            v = rs.get(i, Object.class);
            break;
        case BLOB:
            java.sql.Blob blob = rs.get(i, java.sql.Blob.class);
            v = blob == null ? null : blob.getBytes(1, (int) blob.length());
            break;
        case CLOB:
        case NCLOB:
            java.sql.Clob clob = rs.get(i, java.sql.Clob.class);
            v = clob == null ? null : clob.getSubString(1, (int) clob.length());
            break;
        case DATE:
            LocalDate d = rs.get(i, LocalDate.class);
            v = d == null ? null : new BigDecimal(String.format("%04d%02d%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth()));
            break;
        case TIME:
            LocalTime t = col.hsqlType == 94 ? localTime(rs.get(i, OffsetTime.class)) : rs.get(i, LocalTime.class);
            v = t == null ? null : new BigDecimal(String.format("%02d%02d%02d", t.getHour(), t.getMinute(), t.getSecond())
                    + fraction(t.getNano(), col.scale));
            break;
        case TIMESTAMP:
            LocalDateTime ts = col.hsqlType == 95 ? localDateTime(rs.get(i, OffsetDateTime.class)) : rs.get(i, LocalDateTime.class);
            v = ts == null ? null : new BigDecimal(String.format("%04d%02d%02d%02d%02d%02d", ts.getYear(), ts.getMonthValue(),
                    ts.getDayOfMonth(), ts.getHour(), ts.getMinute(), ts.getSecond()) + fraction(ts.getNano(), col.scale));
            break;
        case DOUBLE:
            Double x = rs.get(i, Double.class);
            if (x != null && (Double.isNaN(x) || Double.isInfinite(x))) {
                throw new SQLException("The value " + x + " has no decimal form", "22003", -1);
            }
            v = x == null ? null : new BigDecimal(Double.toString(x));
            break;
        default:
            if (col.type >= INTERVAL_YEAR && col.type < INTERVAL_YEAR + 13) {
                v = intervalCount(col, rs, i);
            } else {
                v = rs.get(i, BigDecimal.class);
            }
        }
        return v;
    }

    /** An attribute value of a structured value, as its decoded form or a number as BigDecimal. */
    private static <T> T attribute(Object v, Class<T> type) throws SQLException {
        if (v == null || type.isInstance(v)) {
            return type.cast(v);
        }
        if (type == BigDecimal.class && v instanceof Number) {
            return type.cast(new BigDecimal(v.toString()));
        }
        throw new SQLException("The attribute value " + v + " cannot be read as " + type.getSimpleName(), "22018", -1);
    }

    private static LocalTime localTime(OffsetTime t) {
        return t == null ? null : t.toLocalTime();
    }

    private static LocalDateTime localDateTime(OffsetDateTime t) {
        return t == null ? null : t.toLocalDateTime();
    }

    /** ".fff" with scale digits of nanos, or "" for scale 0. */
    private static String fraction(int nanos, int scale) {
        if (scale <= 0) {
            return "";
        }
        return "." + String.format("%09d", nanos).substring(0, Math.min(9, scale));
    }

    /** Year-month intervals count months, day-time intervals seconds (IntervalColumn, getIntervalString). */
    private static BigDecimal intervalCount(Column col, Source rs, int i) throws SQLException {
        if (col.hsqlType <= 102 || col.hsqlType == 107) { // YEAR, MONTH, YEAR TO MONTH
            Period p = rs.get(i, Period.class);
            return p == null ? null : BigDecimal.valueOf(p.toTotalMonths());
        }
        Duration d = rs.get(i, Duration.class);
        return d == null ? null : new BigDecimal(d.getSeconds()).add(new BigDecimal(BigInteger.valueOf(d.getNano()), 9));
    }

    private static void encodeText(Column col, String s, byte[] row, int off) {
        boolean national = col.type == NCHAR || col.type == NVARCHAR;
        int[] cps = s.codePoints().limit(col.length).toArray();
        row[off] = 0;
        int p = off + 1;
        for (int i = 0; i < col.length; i++) {
            int c = i < cps.length ? cps[i] : ' ';
            if (national) {
                row[p++] = (byte) (c >> 16);
                row[p++] = (byte) (c >> 8);
                row[p++] = (byte) c;
            } else {
                row[p++] = (byte) (c <= 0xff ? c : '?');
            }
        }
        if (col.type == VARCHAR || col.type == NVARCHAR) {
            packDecimal(BigDecimal.valueOf(cps.length), digits(col.length), row, p);
        }
    }

    private static void encodeBinary(Column col, byte[] b, byte[] row, int off) {
        int n = Math.min(b.length, col.length);
        row[off] = 0;
        System.arraycopy(b, 0, row, off + 1, n);
        Arrays.fill(row, off + 1 + n, off + 1 + col.length, (byte) 0);
        if (col.type == VARBINARY) {
            packDecimal(BigDecimal.valueOf(n), digits(col.length), row, off + 1 + col.length);
        }
    }

    // ---------------------------------------------------------------- parameter rows

    /**
     * Reads the parameter col from a row the driver's ColumnValueCodec wrote, as an object for
     * HSQLDB's setObject; null for NULL. A large object is looked up in lobs by its locator.
     */
    static Object decode(Column col, byte[] row, int off, Lobs lobs) throws SQLException {
        if (col.type == BLOB || col.type == CLOB || col.type == NCLOB) {
            // LobColumn: the NULL indicator is the first byte of the length, after the locator
            if (row[off + 12] == (byte) 0xff) {
                return null;
            }
            int length = unpackDecimal(row, off + 12, digits(col.length)).intValue();
            byte[] b = Arrays.copyOf(lobs.get(row, off), col.type == NCLOB ? 3 * length : length);
            return col.type == BLOB ? b : col.type == CLOB ? new Packet(b).latin1(0, length) : new Packet(b).chars3(0, b.length);
        }
        if (row[off] == (byte) 0xff && col.type != BOOLEAN) {
            return null;
        }
        switch (col.type) {
        case CHAR:
        case NCHAR:
        case VARCHAR:
        case NVARCHAR: {
            boolean national = col.type == NCHAR || col.type == NVARCHAR;
            int n = col.length;
            if (col.type == VARCHAR || col.type == NVARCHAR) {
                n = unpackDecimal(row, off + 1 + (national ? 3 : 1) * col.length, digits(col.length)).intValue();
            }
            Packet p = new Packet(row);
            return national ? p.chars3(off + 1, 3 * n) : p.latin1(off + 1, n);
        }
        case BINARY:
        case VARBINARY: {
            int n = col.length;
            if (col.type == VARBINARY) {
                n = unpackDecimal(row, off + 1 + col.length, digits(col.length)).intValue();
            }
            return Arrays.copyOfRange(row, off + 1, off + 1 + n);
        }
        case BOOLEAN:
            // BooleanColumn: 0xC0 true, 0x80 false, 0xFF NULL (setNull fills the byte)
            return row[off] == (byte) 0xff ? null : row[off] == (byte) 0xc0;
        case STRUCT: {
            Object[] attributes = new Object[col.struct.attributes.length];
            int at = off + 1;
            for (int j = 0; j < attributes.length; j++) {
                attributes[j] = decode(col.struct.attributes[j], row, at, lobs);
                at += col.struct.attributes[j].dataLength();
            }
            return attributes;
        }
        case DATE: {
            String s = digitsOf(unpackDecimal(row, off, col.length), 8, 0);
            return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
                    Integer.parseInt(s.substring(6, 8)));
        }
        case TIME: {
            String s = digitsOf(unpackDecimal(row, off, col.length), 6, col.scale);
            return LocalTime.of(Integer.parseInt(s.substring(0, 2)), Integer.parseInt(s.substring(2, 4)),
                    Integer.parseInt(s.substring(4, 6)), nanos(s.substring(6)));
        }
        case TIMESTAMP: {
            String s = digitsOf(unpackDecimal(row, off, col.length), 14, col.scale);
            return LocalDateTime.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
                    Integer.parseInt(s.substring(6, 8)), Integer.parseInt(s.substring(8, 10)),
                    Integer.parseInt(s.substring(10, 12)), Integer.parseInt(s.substring(12, 14)), nanos(s.substring(14)));
        }
        case INTEGER:
        case SMALLINT:
            return unpackDecimal(row, off, col.length).intValue();
        case BIGINT:
            return unpackDecimal(row, off, col.length).longValue();
        case DOUBLE:
            return unpackDecimal(row, off, col.length).doubleValue();
        default:
            if (col.type >= INTERVAL_YEAR && col.type < INTERVAL_YEAR + 13) {
                BigDecimal count = unpackDecimal(row, off, col.length);
                if (col.hsqlType <= 102 || col.hsqlType == 107) {
                    return Period.ofMonths(count.intValue());
                }
                BigDecimal[] parts = count.divideAndRemainder(BigDecimal.ONE);
                return Duration.ofSeconds(parts[0].longValue(), parts[1].movePointRight(9).longValue());
            }
            return unpackDecimal(row, off, col.length);
        }
    }

    /** The digits of a date-time value: intDigits before the point (zero padded), scale after. */
    private static String digitsOf(BigDecimal v, int intDigits, int scale) {
        String s = v.setScale(Math.max(0, scale), java.math.RoundingMode.DOWN).unscaledValue().toString();
        return "0".repeat(Math.max(0, intDigits + Math.max(0, scale) - s.length())) + s;
    }

    private static int nanos(String fraction) {
        if (fraction.isEmpty()) {
            return 0;
        }
        return Integer.parseInt((fraction + "000000000").substring(0, 9));
    }

    // ---------------------------------------------------------------- packed decimals

    /** Bytes of a packed decimal of the given precision (sizeofSelnerioNumeric). */
    static int packedSize(int precision) {
        return precision / 2 + 2;
    }

    /** Decimal digits of n, as DriverUtil.decimalDigits counts them for lengths. */
    static int digits(int n) {
        return Integer.toString(Math.max(0, n)).length();
    }

    /**
     * Writes v as the driver's packed decimal (ColumnValueCodec.writeDigitHeader and
     * setDecimalFromString): 12 bits of exponent + 3072, where the exponent is the number of
     * integral digits, then the significant digits one a nibble, starting in the low nibble of
     * the second byte. Zero is 0x80 and zeros; a negative value has every byte complemented.
     * Digits beyond the precision are cut.
     */
    static void packDecimal(BigDecimal v, int precision, byte[] out, int off) {
        int size = packedSize(precision);
        Arrays.fill(out, off, off + size, (byte) 0);
        if (v.signum() == 0) {
            out[off] = (byte) 0x80;
            return;
        }
        BigDecimal a = v.abs().stripTrailingZeros();
        String digits = a.unscaledValue().toString();
        int exponent = digits.length() - a.scale();
        int room = 1 + 2 * (precision / 2);
        if (digits.length() > room) {
            digits = digits.substring(0, room);
        }
        int field = exponent + 3072;
        out[off] = (byte) (field >> 4);
        out[off + 1] = (byte) ((field << 4) | (digits.charAt(0) - '0'));
        for (int i = 1; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            int pos = off + 2 + (i - 1) / 2;
            out[pos] |= (byte) ((i % 2 == 1) ? d << 4 : d);
        }
        if (v.signum() < 0) {
            for (int i = off; i < off + size; i++) {
                out[i] = (byte) ~out[i];
            }
        }
    }

    /** Reads a packed decimal of the given precision; the caller has ruled out NULL (0xFF). */
    static BigDecimal unpackDecimal(byte[] in, int off, int precision) {
        if (in[off] == (byte) 0x80) {
            return BigDecimal.ZERO;
        }
        boolean negative = (in[off] & 0xff) < 0x80;
        int mask = negative ? 0xff : 0;
        int field = (((in[off] ^ mask) & 0xff) << 4) | (((in[off + 1] ^ mask) & 0xf0) >> 4);
        int exponent = field - 3072;
        int room = 1 + 2 * (precision / 2);
        StringBuilder digits = new StringBuilder(room);
        digits.append((in[off + 1] ^ mask) & 0xf);
        for (int i = 1; i < room; i++) {
            int b = (in[off + 2 + (i - 1) / 2] ^ mask) & 0xff;
            digits.append((i % 2 == 1) ? b >> 4 : b & 0xf);
        }
        BigDecimal v = new BigDecimal(new BigInteger(digits.toString()), room - exponent);
        return negative ? v.negate() : v;
    }
}
