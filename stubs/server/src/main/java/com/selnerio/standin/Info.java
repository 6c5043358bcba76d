/*
 * Part of the stand-in for the Selnerio SQL server (stubs/server): the server info table behind
 * the scalar answers of the driver's DatabaseMetaData (StringTable, Connection.getHandle). Each
 * value is HSQLDB's own answer, from its JDBC DatabaseMetaData, in the code the driver's method
 * reads: a flag, a choice, bits, a number or a text.
 */
package com.selnerio.standin;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Info {

    /** The last slot the driver reads (the length of the text at 161). */
    private static final int SLOTS = 162;

    /** The functions whose bit i is entry i (DatabaseMetaData.getNumericFunctions and the others). */
    private static final String[] NUMERIC = {"ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS", "COT", "EXP",
        "FLOOR", "LOG", "MOD", "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES", "LOG10", "POWER", "RADIANS",
        "ROUND", "TRUNCATE"};
    private static final String[] STRING = {"CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE", "LCASE",
        "REPEAT", "REPLACE", "RIGHT", "RTRIM", "SUBSTRING", "UCASE", "ASCII", "CHAR", "DIFFERENCE", "LOCATE_2",
        "SOUNDEX", "SPACE", "BIT_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH", "OCTET_LENGTH", "POSITION"};
    private static final String[] SYSTEM = {"USER", "DATABASE", "IFNULL"};
    private static final String[] TIME_DATE = {"NOW", "CURDATE", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "MONTH",
        "QUARTER", "WEEK", "YEAR", "CURTIME", "HOUR", "MINUTE", "SECOND", "TIMESTAMPADD", "TIMESTAMPDIFF", "DAYNAME",
        "MONTHNAME", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "EXTRACT"};

    /** java.sql.Types, the slot of the conversions from it and its bit in them (supportsConvert). */
    private static final int[][] CONVERSIONS = {{Types.BIT, 121, 0x1000}, {Types.TINYINT, 129, 0x2000},
        {Types.BIGINT, 138, 0x4000}, {Types.LONGVARBINARY, 122, 0x40000}, {Types.VARBINARY, 128, 0x800},
        {Types.BINARY, 127, 0x400}, {Types.LONGVARCHAR, 123, 0x200}, {Types.CHAR, 146, 0x1},
        {Types.NUMERIC, 143, 0x2}, {Types.DECIMAL, 139, 0x4}, {Types.INTEGER, 142, 0x8},
        {Types.SMALLINT, 145, 0x10}, {Types.FLOAT, 141, 0x20}, {Types.REAL, 144, 0x40},
        {Types.DOUBLE, 140, 0x80}, {Types.VARCHAR, 147, 0x100}, {Types.DATE, 135, 0x8000},
        {Types.TIME, 136, 0x10000}, {Types.TIMESTAMP, 137, 0x20000}};

    private final int[] slots = new int[SLOTS + 1];
    private final List<byte[]> texts = new ArrayList<>();
    private int textSize;

    private Info() {
    }

    /**
     * fc 70 with index 22: MimBuf.fetchWithRetry (the StringTable). The reply's map B[j] =
     * P[j + 4] holds in B[2] the word after which the texts begin; B[k] is a value, or for a
     * text the byte offset of the text there and B[k + 1] its length. B[3] of the request is its
     * room in words.
     */
    static Packet answer(Packet req, DatabaseMetaData md) throws SQLException {
        Info info = new Info().fill(md);
        int words = SLOTS + (info.textSize + 3) / 4;
        if (words > req.get(7)) {
            return Session.tooSmall(req, words);
        }
        Packet reply = Packet.replyTo(req, 16 + 4 * words);
        Arrays.fill(reply.data, 16, reply.data.length, (byte) 0);
        reply.set(3, 0);
        for (int k = 3; k <= SLOTS; k++) {
            reply.set(k + 4, info.slots[k]);
        }
        reply.set(6, SLOTS);
        int at = 16 + 4 * SLOTS;
        for (byte[] t : info.texts) {
            System.arraycopy(t, 0, reply.data, at, t.length);
            at += t.length;
        }
        return reply;
    }

    private Info fill(DatabaseMetaData md) throws SQLException {
        flag(80, md.allProceduresAreCallable());
        flag(82, md.allTablesAreSelectable());
        slots[77] = md.dataDefinitionCausesTransactionCommit() ? 3 : md.dataDefinitionIgnoredInTransactions() ? 4
                : md.supportsDataDefinitionAndDataManipulationTransactions() ? 2
                : md.supportsDataManipulationTransactionsOnly() ? 1 : 0;
        flag(102, md.doesMaxRowSizeIncludeBlobs());
        text(86, md.getCatalogSeparator());
        text(88, md.getCatalogTerm());
        text(153, md.getDatabaseProductName());
        slots[23] = md.getDefaultTransactionIsolation();
        text(159, md.getExtraNameCharacters());
        text(149, md.getIdentifierQuoteString());
        text(116, md.getProcedureTerm());
        text(161, md.getSQLKeywords());
        text(114, md.getSchemaTerm());
        // HSQLDB's LIKE has no escape character without an ESCAPE clause, and the driver's
        // catalog queries give none: so no search string escape.
        text(110, "");
        slots[37] = md.getMaxBinaryLiteralLength();
        slots[38] = md.getMaxCatalogNameLength();
        slots[39] = md.getMaxCharLiteralLength();
        slots[40] = md.getMaxColumnNameLength();
        slots[41] = md.getMaxColumnsInGroupBy();
        slots[42] = md.getMaxColumnsInIndex();
        slots[43] = md.getMaxColumnsInOrderBy();
        slots[44] = md.getMaxColumnsInSelect();
        slots[45] = md.getMaxColumnsInTable();
        slots[46] = md.getMaxCursorNameLength();
        slots[48] = md.getMaxIndexLength();
        slots[50] = md.getMaxProcedureNameLength();
        slots[51] = md.getMaxRowSize();
        slots[52] = md.getMaxSchemaNameLength();
        slots[53] = md.getMaxStatementLength();
        slots[54] = md.getMaxTableNameLength();
        slots[55] = md.getMaxTablesInSelect();
        slots[56] = md.getMaxUserNameLength();
        slots[59] = functions(md.getNumericFunctions(), NUMERIC);
        slots[74] = functions(md.getStringFunctions(), STRING);
        slots[76] = functions(md.getSystemFunctions(), SYSTEM);
        slots[148] = functions(md.getTimeDateFunctions(), TIME_DATE);
        flag(10, md.isCatalogAtStart());
        flag(12, !md.nullPlusNonNullIsNull());
        slots[58] = md.nullsAreSortedHigh() ? 0 : md.nullsAreSortedLow() ? 1 : md.nullsAreSortedAtStart() ? 2 : 4;
        slots[155] = md.storesUpperCaseIdentifiers() ? 1 : md.storesLowerCaseIdentifiers() ? 2
                : md.storesMixedCaseIdentifiers() ? 4 : 3;
        slots[61] = md.storesUpperCaseQuotedIdentifiers() ? 1 : md.storesLowerCaseQuotedIdentifiers() ? 2
                : md.storesMixedCaseQuotedIdentifiers() ? 4 : 3;
        slots[62] = bits(md.supportsANSI92EntryLevelSQL(), 1) | bits(md.supportsANSI92IntermediateSQL(), 4)
                | bits(md.supportsANSI92FullSQL(), 8);
        slots[6] = bits(md.supportsAlterTableWithAddColumn(), 32) | bits(md.supportsAlterTableWithDropColumn(), 1024);
        slots[11] = bits(md.supportsCatalogsInDataManipulation(), 1) | bits(md.supportsCatalogsInProcedureCalls(), 2)
                | bits(md.supportsCatalogsInTableDefinitions(), 4) | bits(md.supportsCatalogsInIndexDefinitions(), 8)
                | bits(md.supportsCatalogsInPrivilegeDefinitions(), 16);
        slots[120] = bits(md.supportsSchemasInDataManipulation(), 1) | bits(md.supportsSchemasInProcedureCalls(), 2)
                | bits(md.supportsSchemasInTableDefinitions(), 4) | bits(md.supportsSchemasInIndexDefinitions(), 8)
                | bits(md.supportsSchemasInPrivilegeDefinitions(), 16);
        flag(92, md.supportsColumnAliasing());
        flag(130, md.supportsConvert());
        for (int[] from : CONVERSIONS) {
            for (int[] to : CONVERSIONS) {
                slots[from[1]] |= bits(md.supportsConvert(from[0], to[0]), to[2]);
            }
        }
        slots[75] = bits(md.supportsCorrelatedSubqueries(), 16);
        flag(96, md.supportsExpressionsInOrderBy());
        slots[60] = bits(md.supportsLimitedOuterJoins() || md.supportsOuterJoins(), 1) | bits(md.supportsFullOuterJoins(), 4);
        slots[33] = md.supportsGroupByUnrelated() ? 3 : md.supportsGroupByBeyondSelect() ? 2 : md.supportsGroupBy() ? 1 : 0;
        flag(100, md.supportsLikeEscapeClause());
        flag(106, md.supportsOrderByUnrelated());
        flag(108, md.supportsStoredProcedures());
        for (int level : new int[] {java.sql.Connection.TRANSACTION_READ_UNCOMMITTED, java.sql.Connection.TRANSACTION_READ_COMMITTED,
            java.sql.Connection.TRANSACTION_REPEATABLE_READ, java.sql.Connection.TRANSACTION_SERIALIZABLE}) {
            slots[78] |= bits(md.supportsTransactionIsolationLevel(level), level);
        }
        return this;
    }

    private void flag(int slot, boolean value) {
        slots[slot] = value ? 1 : 0;
    }

    private static int bits(boolean value, int bits) {
        return value ? bits : 0;
    }

    /** Latin-1, as StringTable.readString reads it. */
    private void text(int slot, String s) {
        byte[] b = Packet.toLatin1(s == null ? "" : s);
        slots[slot] = textSize;
        slots[slot + 1] = b.length;
        texts.add(b);
        textSize += b.length;
    }

    /** Bit i for each name of the driver's list that HSQLDB's comma separated list has. */
    private static int functions(String list, String[] names) {
        List<String> have = Arrays.asList(list.toUpperCase(java.util.Locale.ROOT).split("\\s*,\\s*"));
        int bits = 0;
        for (int i = 0; i < names.length; i++) {
            bits |= have.contains(names[i]) ? 1 << i : 0;
        }
        return bits;
    }
}
