// Stand-in for Viewpoint's viewpoint.render.IrisUniforms: the uniform state a shader pack (Iris)
// reads. put(name, values) keeps values by name; camera(ctx) loads the planes and matrices(ctx) the
// projection, both with Viewpoint's own near plane (the mod hooks both on exit). The previous-frame
// fields are what IrisPip saves and swaps, by reflection.
package viewpoint.render;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;

import viewpoint.FP;

public final class IrisUniforms {
    /** The far terrain is drawn out to this distance with its own projection. */
    static final float FAR_TERRAIN = 4f * FP.FAR;

    public final Map<String, float[]> values = new HashMap<>();
    public final Matrix4f projection = new Matrix4f(), farProjection = new Matrix4f(), modelView = new Matrix4f();
    public final Matrix4f previousModelView = new Matrix4f(), previousProjection = new Matrix4f();
    public final Matrix4f previousFarProjection = new Matrix4f();
    public double previousX, previousY, previousZ;
    public boolean hasPrevious;
    public float eyeSkySmooth = 1f, wetness;
    public long frames;
    public double seconds;

    void put(String name, float... v) {
        values.put(name, v.clone());
    }

    public void camera(FrameContext ctx) {
        put("near", FP.NEAR);
        put("far", FP.FAR);
    }

    /** Once per drawn frame: this frame's matrices become the previous ones, then the new are loaded. */
    public void matrices(FrameContext ctx) {
        previousModelView.set(modelView);
        previousProjection.set(projection);
        previousFarProjection.set(farProjection);
        hasPrevious = frames > 0;
        frames++;
        seconds += 1.0 / 60.0;
        zRow(projection.set(ctx.scene.projection), FP.NEAR, FP.FAR);
        zRow(farProjection.set(ctx.scene.projection), FP.NEAR, FAR_TERRAIN);
    }

    private static void zRow(Matrix4f p, float n, float f) {
        p.m22((f + n) / (n - f));
        p.m32(2f * f * n / (n - f));
    }
}
