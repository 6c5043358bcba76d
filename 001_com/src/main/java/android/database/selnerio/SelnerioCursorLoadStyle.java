package android.database.selnerio;

/**
 * A cursor that reads its rows in portions: initialRead rows when its window is filled, then at
 * most maxRead rows at a time.
 */
public interface SelnerioCursorLoadStyle {
    void setLoadStyle(int initialRead, int maxRead);
}
