package android.database.selnerio;

/**
 * An SQL text with what SelnerioDatabase.native_transform found in it, and what
 * SelnerioSQLReplace.replace puts in its place: a single statement (sql), several (sqls) or the
 * characters of one (sqlca).
 */
public class SelnerioSqlParams {
    public String sql;
    public String[] sqls;
    public char[] sqlca;
    /** The literals taken out of the text, in order; null where the text had a parameter marker. */
    public Object[] params = new Object[0];
    /** The number of parameter markers (? or ?n) in the text. */
    public int nr_of_params;

    public SelnerioSqlParams() {
    }

    public SelnerioSqlParams(String sql) {
        this.sql = sql;
    }
}
