package android.database.selnerio;

/**
 * A statement broke an integrity constraint (SQLSTATE class 23).
 */
public class SelnerioConstraintException extends SelnerioException {

    public SelnerioConstraintException(String error) {
        super(error);
    }
}
