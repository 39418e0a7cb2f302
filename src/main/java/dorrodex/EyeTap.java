package dorrodex;

/**
 * Captures the eye-offset values of the game's camera object on each update
 * through the fields resolved in {@link VP}.
 */
public final class EyeTap {

    /** True when the last capture looked usable (height above 0.2, finite x offset). */
    static volatile boolean valid;
    static volatile float offX;
    static volatile float offZ;
    static volatile float height;
    static volatile float lean;

    /**
     * Stops at the first field read that fails; the older values then remain alongside valid =
     * false.
     */
    public static void updated(Object em) {
        if (em == null || VP.emOffX == null) {
            return;
        }
        try {
            offX = VP.emOffX.getFloat(em);
            offZ = VP.emOffZ.getFloat(em);
            height = VP.emHeight.getFloat(em);
            lean = VP.emLean.getFloat(em);
            // Only height and offX are checked; offZ and lean may still be NaN while valid is
            // true.
            valid = height > 0.2f && Float.isFinite(offX);
        } catch (Throwable t) {
            valid = false;
        }
    }

    private EyeTap() {}
}
