// Stand-in for Viewpoint's viewpoint.FP: takes the frame snapshot (the camera one frame is drawn
// with). The mod hooks snapshot(result) on exit to rewrite the result's scene projection.
package viewpoint;

import viewpoint.core.View;
import viewpoint.render.Scene;

public final class FP {
    /** Viewpoint's near and far planes. */
    public static final float NEAR = 0.05f, FAR = 300f;

    /** One frame's snapshot. */
    public static final class Snapshot {
        public final Scene scene = new Scene();
    }

    private FP() {}

    /** Fills result for a screen of width x height with View's vertical field of view. */
    public static Snapshot snapshot(Snapshot result, int width, int height) {
        float fov = (float) Math.toRadians(View.fovY(false));
        result.scene.projection.setPerspective(fov, (float) width / height, NEAR, FAR);
        return result;
    }
}
