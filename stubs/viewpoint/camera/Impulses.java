// Stand-in for Viewpoint's viewpoint.camera.Impulses: the camera's kick on a shot (the view climbs).
package viewpoint.camera;

import viewpoint.input.Look;

public final class Impulses {
    /** Climb per shot in radians. */
    public static float kick = 0.02f;
    /** Shots kicked so far. */
    public static int shots;

    private Impulses() {}

    public static void shot() {
        shots++;
        Look.pitch += kick;
    }
}
