package android.database.selnerio;

/**
 * An error of the Selnerio layer or of the SQL it runs.
 */
public class SelnerioException extends android.database.SQLException {

    public SelnerioException() {
    }

    public SelnerioException(String error) {
        super(error);
    }
}
