package android.database.selnerio;

/**
 * A checked exception for SQL related errors in the Selnerio port, optionally
 * wrapping a cause.
 */
public class SelnerioSQLException extends Exception
{
/**
 * Fixed so that serialized instances stay compatible while the fields are unchanged.
 */
private static final long serialVersionUID = 1L;

    /**
     * Constructor with a message only.
     *
     * @param msg
     *            message string.
     */
    public SelnerioSQLException(String msg) {
        super(msg);
    }

    /**
     * Constructor with a message and an inner exception.
     *
     * @param msg
     *            message string.
     * @param inner
     *            the inner exception (cause).
     */
    public SelnerioSQLException(String msg, Throwable inner) {
        super(msg, inner);
    }

    /**
     * Constructor that only wraps the original exception.
     *
     * @param inner
     *            the original exception (cause).
     */
    public SelnerioSQLException(Throwable inner) {
        super(inner);
    }

    /**
     * Returns the message of this exception, followed by the message of the
     * cause if there is one.
     *
     * @return a combined message text that is only suitable for human eyes, not
     *         for automatic matching of the message string.
     */
    public String getCombinedMessage() {
        // With no cause, this is just getMessage(). A cause with a null message appends the text
        // "null".
        Throwable th = getCause();
        if (th == null)
            return getMessage();
        else
            return getMessage() + "\nInner message: " + th.getMessage();
    }

}
