package android.database.selnerio;

/**
 * The database is corrupt. The window fills report it to SelnerioDatabase.onCorruption before
 * passing it on.
 */
public class SelnerioDatabaseCorruptException extends SelnerioException {
}
