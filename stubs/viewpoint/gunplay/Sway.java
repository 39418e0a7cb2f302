// Stand-in for Viewpoint's viewpoint.gunplay.Sway: the aim ring's breathing sway, a slow
// figure-eight in degrees that the host advances in time.
package viewpoint.gunplay;

public final class Sway {
    /** Sway size in degrees. */
    public static double amount = 1.0;
    private static double t;

    private Sway() {}

    public static void advance(double dt) {
        t += dt;
    }

    public static double right() {
        return amount * Math.sin(t * 1.3);
    }

    public static double up() {
        return amount * 0.5 * Math.sin(t * 2.6);
    }
}
