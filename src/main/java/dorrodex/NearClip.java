package dorrodex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.joml.Matrix4f;

/**
 * Close-clip: pulls the near plane in to 0.012 while keeping the far plane, and passes
 * the resulting near/far on to the programs that read them:
 *
 *  - the snapshot's scene projection before it is rendered
 *  - the uCamera uniform of programs that have one
 *  - Iris shader packs: the "near" uniform and the projection matrix
 */
public final class NearClip {

    static final float VP_NEAR = 0.05f;
    // Fallback far plane when it can't be reconstructed from the projection.
    static final float FAR = 400.0f;
    /**
     * Close-clip near plane, in the same units as FAR.
     */
    static final float NEAR = 0.012f;

    /**
     * Only in first person, with close-clip enabled and eShared above 0.3.
     */
    static boolean wanted() { return !broken && ADS.S.closeClip && ADS.eShared > 0.3f && VP.firstPerson(); }

    /** render(Snapshot): pull the snapshot's projection near plane in. */
    public static void afterSnapshot(Object snap) {
        if (snap == null || !wanted()) return;
        try {
            // The field is cached from the first snapshot's class and reused for later snapshots.
            if (frameScene == null) frameScene = snap.getClass().getField("scene");
            Matrix4f proj = projection(frameScene.get(snap));
            if (proj == null) return;
            // Only the z components are written.
            float far = farOf(proj);
            proj.m22((far + NEAR) / (NEAR - far));
            proj.m32(2.0f * far * NEAR / (NEAR - far));
        } catch (Throwable t) {
            fail("projection", t);
        }
    }

    /** After a program's camera uniforms are set (ctx, program). */
    public static void afterCamera(Object ctx, Object program) {
        resetCamera(ctx, program);
    }

    /** After the pack uniforms are set up (program, ctx). */
    public static void afterPackUniforms(Object program, Object ctx) {
        resetCamera(ctx, program);
    }

    private static Field frameScene;
    private static Field sceneProjection;
    private static Field ctxScene;
    private static Method setFourMethod, hasMethod;
    private static Method irisPutMethod;
    private static Field irisProjection;
    private static volatile boolean broken = false, irisBroken = false;

    /**
     * Iris: sets the pack's "near" uniform to the scene's near plane when it differs
     * from Viewpoint's default.
     */
    public static void afterIrisCamera(Object uniforms, Object ctx) {
        if (irisBroken || uniforms == null || ctx == null) return;
        try {
            float near = nearOf(ctx);
            // Nothing to pass on when the scene already uses the default near plane.
            if (Math.abs(near - VP_NEAR) < 1e-4f) return;
            if (irisPutMethod == null) {
                for (Method m : uniforms.getClass().getDeclaredMethods()) {
                    Class<?>[] a = m.getParameterTypes();
                    // Matches put(String, float...) by signature, since varargs is compiled as
                    // float[].
                    if (m.getName().equals("put") && a.length == 2 && a[0] == String.class && a[1] == float[].class) { irisPutMethod = m; break; }
                }
                if (irisPutMethod == null) throw new NoSuchMethodException("IrisUniforms.put(String,float...)");
                irisPutMethod.setAccessible(true);
            }
            irisPutMethod.invoke(uniforms, "near", new float[]{ near });
        } catch (Throwable t) {
            irisFail("iris near", t);
        }
    }

    /**
     * Iris: rewrites the z row of the holder's projection for the scene's near plane,
     * keeping its far plane, when the near differs from Viewpoint's default.
     */
    public static void afterIrisMatrices(Object holder, Object ctx) {
        if (irisBroken || holder == null || ctx == null) return;
        try {
            float near = nearOf(ctx);
            if (Math.abs(near - VP_NEAR) < 1e-4f) return;
            if (irisProjection == null) {
                irisProjection = holder.getClass().getDeclaredField("projection");
                irisProjection.setAccessible(true);
            }
            Matrix4f p = (Matrix4f) irisProjection.get(holder);
            // m32 / (m22 + 1) gives the far plane, the same as in farOf(); a near zero divisor
            // means the matrix is not a usable perspective.
            float d = p.m22() + 1.0f;
            if (Math.abs(d) < 1e-9f) return;
            float a = p.m32() / d;
            p.m22((a + near) / (near - a));
            p.m32(2.0f * a * near / (near - a));
        } catch (Throwable t) {
            irisFail("iris projection", t);
        }
    }

    /**
     * Only the shader-pack parts are disabled; the uCamera and snapshot paths keep running.
     */
    private static void irisFail(String stage, Throwable t) {
        irisBroken = true;
        Log.error("near clip (" + stage + "); shader-pack near plane left at Viewpoint's for this session", t);
    }

    private static void resetCamera(Object ctx, Object program) {
        if (broken || ctx == null || program == null) return;
        try {
            Matrix4f proj = projection(scene(ctx));
            if (proj == null) return;
            float near = near(proj);
            if (Math.abs(near - VP_NEAR) < 1e-4f) return;
            if (setFourMethod == null) {
                setFourMethod = program.getClass().getMethod("set", String.class, float.class, float.class, float.class, float.class);
                hasMethod = program.getClass().getMethod("has", String.class);
            }
            // Programs without uCamera are left alone.
            if (!(boolean) hasMethod.invoke(program, "uCamera")) return;
            // uCamera = (near, far, 1/m00, 1/m11); the last two are the tangents of the half field
            // of view in x and y.
            setFourMethod.invoke(program, "uCamera", near, farOf(proj), 1.0f / proj.m00(), 1.0f / proj.m11());
        } catch (Throwable t) {
            fail("uCamera", t);
        }
    }

    /**
     * Reconstructs the camera's far plane from a perspective projection's z row; falls back
     * to FAR when the result is degenerate or out of range.
     */
    static float farOf(Matrix4f proj) {
        // m22 + 1 = 2n/(n-f), so m32 / (m22 + 1) = f. The negated test also sends NaN to FAR.
        float d = proj.m22() + 1.0f;
        if (!(Math.abs(d) > 1e-9f)) return FAR;
        float f = proj.m32() / d;
        // Accepts only finite values between 1 and 1e6.
        return f > 1.0f && f < 1e6f && Float.isFinite(f) ? f : FAR;
    }

    private static float nearOf(Object ctx) throws Exception {
        Matrix4f proj = projection(scene(ctx));
        return proj == null ? VP_NEAR : near(proj);
    }

    private static float near(Matrix4f proj) {
        // m22 - 1 = 2f/(n-f), so m32 / (m22 - 1) = n. A zero divisor falls back to VP_NEAR.
        float d = proj.m22() - 1.0f;
        return Math.abs(d) < 1e-9f ? VP_NEAR : proj.m32() / d;
    }

    private static Object scene(Object ctx) throws Exception {
        // Cached from the first context's class and reused afterwards.
        if (ctxScene == null) ctxScene = ctx.getClass().getField("scene");
        return ctxScene.get(ctx);
    }

    private static Matrix4f projection(Object scene) throws Exception {
        if (scene == null) return null;
        if (sceneProjection == null) sceneProjection = scene.getClass().getField("projection");
        return (Matrix4f) sceneProjection.get(scene);
    }

    private static void fail(String stage, Throwable t) {
        broken = true;
        Log.error("near clip (" + stage + "); close-clip disabled for this session", t);
    }

    private NearClip() {}
}
