package dorrodex;

// Hand-off of the aim ray to the camera. A ray that is too old, or published
// before ADS has progressed far enough, is not used.
public final class Sight {
    // ADS progress needed before the ray applies.
    static final float MIN_PROGRESS = 0.85F;
    // A ray older than this is not used.
    static final long MAX_AGE_NS = 150_000_000L;

    private static boolean valid;
    private static double ox, oy, ou, dx, dy, du;
    private static float zero, progress;
    private static long stamp;

    /**
     * The direction is normalised; a zero or non-finite length or a non-finite origin withdraws
     * the ray instead of storing it.
     */
    static synchronized void publish(double x, double y, double u, double dirX, double dirY, double dirU, float zeroDistance, float adsProgress) {
        double len = Math.sqrt(dirX * dirX + dirY * dirY + dirU * dirU);
        if (!(len > 1e-9) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(u)) {
            valid = false;
            return;
        }
        ox = x;
        oy = y;
        ou = u;
        dx = dirX / len;
        dy = dirY / len;
        du = dirU / len;
        // A negative or non-finite zero distance is stored as 0.
        zero = Float.isFinite(zeroDistance) ? Math.max(0, zeroDistance) : 0;
        // The progress is stored unchecked; ray compares it with MIN_PROGRESS at read time.
        progress = adsProgress;
        stamp = System.nanoTime();
        valid = true;
    }

    // Withdraws the published ray.
    static synchronized void clear() {
        valid = false;
        progress = 0;
    }

    // out: ox, oy, ou, dx, dy, du, zero
    public static synchronized boolean ray(double[] out) {
        if (!valid || out == null || out.length < 7) return false;
        if (progress < MIN_PROGRESS) return false;
        // Age counts from the last publish, so a ray stops applying 150 ms after updates stop even
        // while still valid.
        if (System.nanoTime() - stamp > MAX_AGE_NS) return false;
        out[0] = ox;
        out[1] = oy;
        out[2] = ou;
        out[3] = dx;
        out[4] = dy;
        out[5] = du;
        out[6] = zero;
        return true;
    }

    // The shared ADS progress.
    public static float progress() {
        // Read without the lock, unlike the stored ray.
        return ADS.eShared;
    }

    private Sight() {}
}
