package android.database.selnerio;

/**
 * Holds the stack trace of where a cursor or program was created, for the message logged when it
 * is finalized without having been closed.
 */
public class DatabaseObjectNotClosedException extends RuntimeException {
    private static final String s = "Application did not close the cursor or database object "
            + "that was opened here";

    public DatabaseObjectNotClosedException() {
        super(s);
    }
}
