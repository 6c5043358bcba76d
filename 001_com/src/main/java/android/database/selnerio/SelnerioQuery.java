package android.database.selnerio;

/**
 * A query (or any statement) on a SelnerioDatabase with the arguments last given to it, which
 * {@link #requery()} binds again.
 */
public class SelnerioQuery extends SelnerioProgram {

    /** The arguments as given; a null element stands for SQL NULL. */
    String[] mBindArgs;

    SelnerioQuery(SelnerioDatabase db, String sql, String[] bindArgs) {
        super(db, sql);
        mBindArgs = bindArgs;
    }

    public boolean isClosed() {
        return mClosed;
    }

    /**
     * Binds the arguments of the query again before it is run anew.
     */
    void requery() {
        if (mBindArgs != null) {
            for (int i = 0; i < mBindArgs.length; i++) {
                if (mBindArgs[i] == null) {
                    bindNull(i + 1);
                } else {
                    bindString(i + 1, mBindArgs[i]);
                }
            }
        }
    }
}
