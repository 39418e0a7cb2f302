/*
 * Checks that with a scope raised the patched projection snapshot pulls only the near plane in,
 * and that each stage that reads the planes is rewritten to match. In every case the stage's own
 * call runs first and the matching Patches hook's exit runs after it, in the order the hooks run
 * in the game. The second test shows the near plane left at FP.NEAR in third person or with
 * closeClip set to false. Set-up raises a scope and tear-down lowers it, so no state carries from
 * one test to the next.
 */
package dorrodex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;

import se.krka.kahlua.vm.KahluaTable;
import viewpoint.FP;
import viewpoint.core.View;
import viewpoint.render.FrameContext;
import viewpoint.render.IrisUniforms;
import viewpoint.render.PackStages;
import viewpoint.render.Program;
import zombie.characters.IsoPlayer;

// Job 21: close clip. With the sights up the frame's near plane comes in to NearClip.NEAR, far and
// field of view kept, and every later stage that reads the planes follows: the uCamera uniform of
// Viewpoint's programs and of the pack's, and the shader pack's (Iris) "near" and projection.
class NearClipTest {

    /**
     * uCamera is written into gl_Position so the uniform stays active; an unused uniform can be
     * dropped by the GLSL compiler, and glGetUniformLocation would then return -1.
     */
    private static final String VS = "#version 120\nuniform vec4 uCamera;\nvoid main() { gl_Position = uCamera; }\n";
    private static final String FS = "#version 120\nvoid main() { gl_FragColor = vec4(1.0); }\n";

    private IsoPlayer player;

    @BeforeEach
    void up() {
        GlContext.screen();
        player = Sights.scopeUp(0.3);
    }

    @AfterEach
    void down() {
        View.thirdPerson = false;
        // An empty settings table undoes the closeClip false set by the second test.
        Api.setSettings(new KahluaTable());
        Sights.down(player);
    }

    private static FP.Snapshot snapshot() {
        FP.Snapshot s = FP.snapshot(new FP.Snapshot(), GlContext.W, GlContext.H);
        Patches.NearProjection.exit(s);
        return s;
    }

    /**
     * For an OpenGL perspective matrix m22 = -(f+n)/(f-n) and m32 = -2fn/(f-n), so m32/(m22-1)
     * reduces to n; with n 0.05 and f 100 that is -0.1/-2.001 times 2.001/... which leaves 0.05.
     */
    private static float near(Matrix4f p) {
        return p.m32() / (p.m22() - 1f);
    }

    /**
     * The same two entries give m32/(m22+1) = -2fn/(-2n) = f.
     */
    private static float far(Matrix4f p) {
        return p.m32() / (p.m22() + 1f);
    }

    private static float[] uCamera(Program p) {
        float[] v = new float[4];
        // Reads the vec4 back from GL, so the check sees what the program will actually draw with,
        // not a cached value.
        GL20.glGetUniformfv(p.id, GL20.glGetUniformLocation(p.id, "uCamera"), v);
        return v;
    }

    @Test
    void nearPlaneComesInAndEveryStageFollows() {
        FP.Snapshot snap = snapshot();
        Matrix4f p = snap.scene.projection;
        // A snapshot without the NearProjection hook is the reference for the field of view,
        // compared with no tolerance at all.
        Matrix4f own = FP.snapshot(new FP.Snapshot(), GlContext.W, GlContext.H).scene.projection;
        assertEquals(NearClip.NEAR, near(p), 1e-5f);
        assertEquals(FP.FAR, far(p), 0.5f);
        assertEquals(own.m00(), p.m00(), 0f);
        assertEquals(own.m11(), p.m11(), 0f);

        FrameContext ctx = new FrameContext(snap.scene);
        // The uCamera layout checked here is near, far, then 1/m00 and 1/m11, so only the first
        // entry should differ from Viewpoint's own.
        float[] expected = { NearClip.NEAR, far(p), 1f / p.m00(), 1f / p.m11() };
        Program view = new Program(VS, FS);
        ctx.camera(view);
        Patches.NearCamera.exit(ctx, view);
        assertArrayEquals(expected, uCamera(view), 1e-3f);
        Program pack = new Program(VS, FS);
        PackStages.uniforms(pack, ctx);
        Patches.NearPack.exit(pack, ctx);
        assertArrayEquals(expected, uCamera(pack), 1e-3f);

        IrisUniforms iris = new IrisUniforms();
        iris.camera(ctx);
        Patches.NearIris.exit(iris, ctx);
        assertArrayEquals(new float[] { NearClip.NEAR }, iris.values.get("near"), 1e-6f);
        iris.matrices(ctx);
        Patches.NearIrisMatrices.exit(iris, ctx);
        assertEquals(NearClip.NEAR, near(iris.projection), 1e-5f);
        assertEquals(FP.FAR, far(iris.projection), 0.5f);
        // Fails the test if any of the GL calls above raised an error.
        GlContext.noError();
    }

    @Test
    void viewpointsNearStaysOutsideFirstPersonOrWithCloseClipOff() {
        View.thirdPerson = true;
        assertEquals(FP.NEAR, near(snapshot().scene.projection), 1e-5f);

        View.thirdPerson = false;
        KahluaTable st = new KahluaTable();
        st.rawset("closeClip", false);
        Api.setSettings(st);
        assertEquals(FP.NEAR, near(snapshot().scene.projection), 1e-5f);
    }
}
