// Stand-in for Viewpoint's viewpoint.render.FrameContext: the per-frame state the passes share.
// camera(program) loads the uCamera uniform (near, far, 1/m00, 1/m11) with Viewpoint's own planes;
// the mod hooks it on exit.
package viewpoint.render;

import org.joml.Matrix4f;

import viewpoint.FP;

public final class FrameContext {
    public final Scene scene;

    public FrameContext(Scene scene) {
        this.scene = scene;
    }

    public void camera(Program program) {
        if (!program.has("uCamera")) return;
        Matrix4f p = scene.projection;
        program.set("uCamera", FP.NEAR, FP.FAR, 1f / p.m00(), 1f / p.m11());
    }
}
