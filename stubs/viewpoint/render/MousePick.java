// Stand-in for Viewpoint's viewpoint.render.MousePick: the world point under the crosshair, as the
// last pick found it (null when nothing was hit).
package viewpoint.render;

public final class MousePick {
    /** A picked point: world x, y in tiles, z in levels. */
    public record Hit(double x, double y, double z) {}

    public static Hit aimHit;

    private MousePick() {}
}
