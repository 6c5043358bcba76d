package android.database.selnerio;

/**
 * Reference counting for the objects of the Selnerio layer: a database and the programs that use
 * it. An object starts with one reference; when the last one is released,
 * {@link #onAllReferencesReleased()} frees what it holds.
 */
public abstract class SelnerioClosable {

    private int mReferenceCount = 1;

    protected abstract void onAllReferencesReleased();

    protected void onAllReferencesReleasedFromContainer() {
        onAllReferencesReleased();
    }

    public void acquireReference() {
        synchronized (this) {
            if (mReferenceCount <= 0) {
                throw new IllegalStateException("attempt to re-open an already-closed object: " + this);
            }
            mReferenceCount++;
        }
    }

    public void releaseReference() {
        boolean last;
        synchronized (this) {
            last = --mReferenceCount == 0;
        }
        if (last) {
            onAllReferencesReleased();
        }
    }
}
