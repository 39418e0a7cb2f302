package dorrodex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

import se.krka.kahlua.vm.KahluaTable;
import viewpoint.FP;
import viewpoint.SceneDrawer;
import viewpoint.render.Framebuffer;
import viewpoint.render.IrisFormats.Format;
import viewpoint.render.IrisMode;
import viewpoint.render.IrisPipeline;
import viewpoint.render.IrisTargets;
import viewpoint.render.IrisUniforms;
import viewpoint.render.WorldRenderer;
import zombie.characters.IsoPlayer;
import zombie.core.textures.Texture;

// Job 22: picture-in-picture scopes, on a real GL context, with a 4x scope up. Each frame runs as
// the game runs it: Viewpoint's eye and pose (with their hooks), the snapshot with
// Patches.NearProjection, then drawFrame, which (patched) runs the pass hooks and ends in
// Patches.PipFrame.
class PipTest {

    private static final int W = GlContext.W, H = GlContext.H;
    /** The scope's zoom over the sights view: mag 4 times the default scope zoom 1.5. */
    private static final float ZOOM = 6f;

    private IsoPlayer player;
    private FP.Snapshot snap;
    private Hooked drawer;

    /** What one drawFrame call saw. */
    static final class Call {
        Matrix4f projection;
        boolean[] skipped;
        boolean light, scissorIn, scissorAfter;
        int[] boxIn = new int[4], boxAfter = new int[4];
        int[] packTextures;
    }

    /** SceneDrawer as the patched Viewpoint runs it: the pass hooks at its passes, PipFrame on exit. */
    static final class Hooked extends SceneDrawer {
        final List<Call> calls = new ArrayList<>();
        /** A pass target at half the screen's resolution. */
        final Framebuffer target = new Framebuffer(W / 2, H / 2, GL11.GL_RGBA8);
        boolean throwInLens;

        Hooked(FP.Snapshot s) {
            super(s);
        }

        @Override
        public void drawFrame() {
            Call c = new Call();
            c.projection = new Matrix4f(snapshot.scene.projection);
            // Each enter reports whether that pass work is skipped; in the frame's own call all
            // six must be false.
            c.skipped = new boolean[] { Patches.PipShadows.enter(), Patches.PipKeepUpscaler.enter(),
                    Patches.PipFrameGenCapture.enter(), Patches.PipFrameGenMidframe.enter(),
                    Patches.PipFarShadow.enter(), Patches.PipMousePick.enter() };
            c.light = Pip.lightPass();
            // The scissor is sampled between enter and exit, then again after exit, to see both
            // the lens box and what exit puts back.
            Patches.PipScissorSurfaces.enter(target);
            c.scissorIn = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, c.boxIn);
            Patches.PipScissorSurfaces.exit();
            c.scissorAfter = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, c.boxAfter);
            IrisPipeline pack = IrisMode.active;
            // Cloned, because the lens pass swaps the pack's texture ids; a kept reference would
            // show the swaps made later.
            if (pack != null) c.packTextures = pack.targets.buffers[0].texture.clone();
            calls.add(c);
            // This throws after the call is recorded and only inside the lens pass, so the frame's
            // own pass always completes.
            if (throwInLens && Pip.skipInPass()) throw new IllegalStateException("drawer broke");
            super.drawFrame();
            // Each drawFrame adds one Call, so a frame that also runs the lens pass records two.
            Patches.PipFrame.exit(this);
        }
    }

    @BeforeEach
    void up() {
        GlContext.screen();
        player = Sights.scopeUp(0.3);
        snap = new FP.Snapshot();
        drawer = new Hooked(snap);
        // Quality 1 is "mid" (occlusion off in the lens); 0 is high and 2 is low.
        Pip.quality = 1;
    }

    @AfterEach
    void down() {
        Api.setPipReticle(null, null, null, null, null, null, null, null);
        IrisMode.active = null;
        WorldRenderer.irisDrawn = false;
        // Pip's switch-off lasts the session; each test is a session of its own.
        Pip.broken = false;
        Sights.down(player);
        // Frames go on being drawn with the sights down.
        drawer.drawFrame();
    }

    /** One game frame; returns the drawFrame calls it made. */
    private List<Call> frame() {
        // Cleared first so only this frame's calls count; a copy is returned because the next
        // frame clears the same list.
        drawer.calls.clear();
        Sights.frame(player);
        FP.snapshot(snap, W, H);
        // This is the game's order: the near plane is adjusted before the frame is drawn.
        Patches.NearProjection.exit(snap);
        drawer.drawFrame();
        GlContext.noError();
        return new ArrayList<>(drawer.calls);
    }

    /** The lens centre in screen pixels (GL's y up), plus an offset. */
    private static float[] lensPx(float dx, float dy) {
        // Pip.lensCy counts from the top of the screen and GL's window y from the bottom, hence 1
        // - lensCy.
        return new float[] { Pip.lensCx * W + dx, (1f - Pip.lensCy) * H + dy };
    }

    private static float[] at(float[] px) {
        return GlContext.pixel((int) px[0], (int) px[1]);
    }

    private static void assertColour(float r, float g, float b, float[] px) {
        assertArrayEquals(new float[] { r, g, b }, new float[] { px[0], px[1], px[2] }, 0.02f,
                "lens at " + Pip.lensCx + ", " + Pip.lensCy);
    }

    private static Vector4f ndc(Matrix4f p, float x, float y, float z) {
        Vector4f v = p.transform(new Vector4f(x, y, z, 1f));
        // The perspective divide gives normalised device coordinates.
        return v.div(v.w);
    }

    @Test
    void lensShowsTheFrameDrawnAgainNarrowedOntoTheLens() {
        List<Call> calls = frame();

        assertEquals(2, calls.size(), "the frame and the lens pass");
        // The sights are on the view axis, so the lens sits mid-screen (the overlay is normalised).
        assertEquals(0.5f, Pip.lensCx, 0.02f, "lens x");
        assertEquals(0.5f, Pip.lensCy, 0.02f, "lens y");
        Matrix4f frameP = calls.get(0).projection, lensP = calls.get(1).projection;
        // The view's centre lands on the lens's centre, and what is off it is spread ZOOM times wider.
        Vector4f c = ndc(lensP, 0f, 0f, -20f);
        // NDC x = 2 * cx - 1 and y = 1 - 2 * cy; a lens centre of 0.5 gives 0.
        assertEquals(Pip.lensCx * 2f - 1f, c.x, 1e-4f);
        assertEquals(1f - Pip.lensCy * 2f, c.y, 1e-4f);
        Vector4f off = ndc(lensP, 0.5f, 0.5f, -20f), off0 = ndc(frameP, 0.5f, 0.5f, -20f);
        // An off-centre point moves exactly ZOOM (6) times as far as in the frame's own
        // projection.
        assertEquals(ZOOM * off0.x, off.x - c.x, 1e-4f);
        assertEquals(ZOOM * off0.y, off.y - c.y, 1e-4f);
        // A zero tolerance: the lens projection must not be left in the snapshot.
        assertTrue(snap.scene.projection.equals(frameP, 0f), "projection put back");

        // The red square at the view's centre (half a metre at 20 m, ~3 px) fills the lens 10 px
        // out (right and down, on screen even for a lens at a corner); outside the lens the frame
        // is as drawn.
        assertColour(1f, 0f, 0f, at(lensPx(10f, -10f)));
        float[] sky = SceneDrawer.SKY;
        // The corner is taken on the side away from the lens, 2 px in from the edges.
        float[] corner = { Pip.lensCx < 0.5f ? W - 2 : 2, Pip.lensCy < 0.5f ? 2 : H - 2 };
        assertColour(sky[0], sky[1], sky[2], at(corner));

        KahluaTable st = Api.getState(new KahluaTable());
        assertEquals(Boolean.TRUE, st.rawget("pip"));
        assertEquals((double) Pip.lensR, (Double) st.rawget("pipR"), 1e-6);
        // The lens radius is the overlay lens radius halved, times pipScale.
        assertEquals(ADS.ovLensR * 0.5f * ADS.P.pipScale, Pip.lensR, 1e-6f);
    }

    /** Sights' 4x scope profile with these fields (key, value...) over it, its magnification at once. */
    private static void profile(Object... kv) {
        KahluaTable pr = Sights.scopeProfile(0.3);
        for (int i = 0; i + 1 < kv.length; i += 2) pr.rawset(kv[i], kv[i + 1]);
        Api.setProfile(pr);
        Api.setScopeMag(0.0, true);
    }

    // A red dot's picture sits in the optic's window from the overlay, the world in it at 1x; the
    // HUD's lens mask stays down.
    @Test
    void reflexSightsPictureIsTheOpticsWindowAtOneX() {
        profile("mode", "reflex", "mag", 1.0, "opticWindow", 0.03);
        List<Call> calls = frame();
        assertEquals(2, calls.size(), "the frame and the lens pass");
        assertFalse(ADS.lensUp);
        // The lens radius counts in screen heights, so H / W turns it into a fraction of the
        // width.
        float toX = (float) H / W;
        assertEquals(0.5f + ADS.ovWinX * 0.5f * toX, Pip.lensCx, 1e-5f);
        assertEquals(0.5f + ADS.ovWinY * 0.5f, Pip.lensCy, 1e-5f);
        assertEquals(ADS.ovWinR * 0.5f, Pip.lensR, 1e-6f);
        assertTrue(Pip.lensR > 0.01f, "window " + Pip.lensR);
        Vector4f c = ndc(calls.get(1).projection, 0f, 0f, -20f), off = ndc(calls.get(1).projection, 0.5f, 0.5f, -20f);
        // At 1x an off-centre point moves as far in the lens as in the frame.
        assertEquals(ndc(calls.get(0).projection, 0.5f, 0.5f, -20f).x, off.x - c.x, 1e-4f);
    }

    // The glass variant of the optic's mesh gives its PiP values in place of the profile's (an
    // absent one keeps the profile's), unless the PiP fields are locked.
    @Test
    void glassVariantsPipValuesPlaceTheLensUnlessLocked() {
        KahluaTable variant = Stage.table("mesh", "weapons/parts/x4scope",
                "glass", Stage.table(1, -0.01, 2, 0.01, 3, -0.01, 4, 0.01, 5, 0.1), "pipScale", 0.5);
        KahluaTable variants = Stage.table(1, variant);
        profile("pipScale", 1.2, "pipX", 0.4, "glassVariants", variants);
        frame();
        float toX = (float) H / W, r = ADS.ovLensR * 0.25f;
        assertEquals(r, Pip.lensR, 1e-6f);
        assertEquals(0.5f + (ADS.ovLensX * 0.5f + 0.4f * r) * toX, Pip.lensCx, 1e-5f);
        profile("pipScale", 1.2, "pipX", 0.4, "glassVariants", variants, "pipLocked", true);
        frame();
        // Locked, the profile's pipScale 1.2 is kept: ovLensR * 0.5 * 1.2 = 0.6 ovLensR.
        assertEquals(ADS.ovLensR * 0.6f, Pip.lensR, 1e-6f);
    }

    @Test
    void passHooksSkipAndLightenOnlyInsideTheLensPass() {
        List<Call> calls = frame();
        // The frame's pass skips nothing; the lens pass skips all six.
        assertArrayEquals(new boolean[6], calls.get(0).skipped);
        assertArrayEquals(new boolean[] { true, true, true, true, true, true }, calls.get(1).skipped);
        assertFalse(calls.get(0).light);
        assertTrue(calls.get(1).light, "mid quality: occlusion off in the lens");

        Pip.quality = 0;
        calls = frame();
        assertFalse(calls.get(1).light, "high quality keeps occlusion");
        assertFalse(Pip.skipInPass(), "over after the frame");
    }

    @Test
    void scissorIsTheLensInTheTargetsPixelsAndGlStateComesBack() {
        // State the game had set before the frame: all of it must be as it was after.
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(3, 4, 200, 150);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ZERO, GL11.GL_ONE);
        // Unit 3 is left active with a texture on unit 0, so the restore has to bring back both
        // the active unit and unit 0's binding.
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        int tex = GL11.glGenTextures();
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        int[] state = glState();

        List<Call> calls = frame();
        assertArrayEquals(state, glState());

        // Outside the lens pass the pass's scissor is left alone.
        assertTrue(calls.get(0).scissorIn);
        assertArrayEquals(new int[] { 3, 4, 200, 150 }, calls.get(0).boxIn);
        // Inside: the lens box in the half-size target's pixels, then the lens pass's own box back.
        Call lens = calls.get(1);
        int tw = W / 2, th = H / 2;
        float toX = (float) H / W, r = Pip.lensR;
        assertTrue(lens.scissorIn);
        // Box x = (cx - r * toX) * tw. Edges allow 1 px for rounding, and widths and heights 2 px
        // since both of their edges round.
        assertEquals((Pip.lensCx - r * toX) * tw, lens.boxIn[0], 1f);
        assertEquals((1f - Pip.lensCy - r) * th, lens.boxIn[1], 1f);
        assertEquals(2f * r * toX * tw, lens.boxIn[2], 2f);
        assertEquals(2f * r * th, lens.boxIn[3], 2f);
        // The lens pass's own box: the lens on the screen, cut to the screen.
        assertTrue(lens.scissorAfter);
        // The lens can hang over the screen edge, so the box is clamped to the screen.
        float left = Math.max(0f, (Pip.lensCx - r * toX) * W), right = Math.min(W, (Pip.lensCx + r * toX) * W);
        float bottom = Math.max(0f, (1f - Pip.lensCy - r) * H), top = Math.min(H, (1f - Pip.lensCy + r) * H);
        assertEquals(left, lens.boxAfter[0], 1f);
        assertEquals(bottom, lens.boxAfter[1], 1f);
        assertEquals(right - left, lens.boxAfter[2], 2f);
        assertEquals(top - bottom, lens.boxAfter[3], 2f);
        GL11.glDeleteTextures(tex);
    }

    private static int[] glState() {
        int[] box = new int[4];
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
        int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int tex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // The active unit is set back after reading unit 0's binding, so taking the state does not
        // change it.
        GL13.glActiveTexture(unit);
        return new int[] { GL11.glIsEnabled(GL11.GL_SCISSOR_TEST) ? 1 : 0, box[0], box[1], box[2], box[3],
                GL11.glIsEnabled(GL11.GL_BLEND) ? 1 : 0, GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                GL11.glGetInteger(GL14.GL_BLEND_DST_RGB), GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA), GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                unit, tex0, GL11.glIsEnabled(GL11.GL_DEPTH_TEST) ? 1 : 0 };
    }

    @Test
    void lowQualityRedrawsEveryOtherFrameAndShowsTheKeptLensBetween() {
        Pip.quality = 2;
        int[] draws = new int[4];
        for (int i = 0; i < 4; i++) {
            draws[i] = frame().size();
            assertTrue(Pip.drewLastFrame);
            assertColour(1f, 0f, 0f, at(lensPx(10f, -10f)));
        }
        // Low quality draws the lens pass on the first frame and every other frame after. Between
        // them the kept lens is shown, and drewLastFrame stays true.
        assertArrayEquals(new int[] { 2, 1, 2, 1 }, draws);
    }

    @Test
    void reticleColourReachesTheLens() {
        // No reticle texture: a lit dot in the reticle's colour at the lens's centre.
        Api.setPipReticle(null, null, 0.0, 0.0, 1.0, 0.0, 1.0, 8.0);
        frame();
        // 2 px from the centre is inside the dot; 10 px out is still the scene's red square.
        assertColour(0f, 1f, 0f, at(lensPx(2f, -2f)));
        assertColour(1f, 0f, 0f, at(lensPx(10f, -10f)));

        // A reticle texture is tinted with the colour and brightness: opaque white, blue at half.
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        ByteBuffer white = BufferUtils.createByteBuffer(4 * 4 * 4);
        while (white.hasRemaining()) white.put((byte) -1);
        // flip() sets the limit to the bytes written, so GL reads the whole texture.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 4, 4, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, white.flip());
        Api.setPipReticle(new Texture(id, 4, 4), null, 0.0, 0.0, 0.0, 1.0, 0.5, 8.0);
        frame();
        assertColour(0f, 0f, 0.5f, at(lensPx(10f, -10f)));
        GL11.glDeleteTextures(id);
    }

    @Test
    void shaderPackLensDrawsIntoItsOwnBuffersAndThePacksComeBack() {
        IrisUniforms u = new IrisUniforms();
        IrisTargets targets = new IrisTargets(W, H, 1, Format.RGBA8, Format.RGBA16F);
        IrisMode.active = new IrisPipeline(u, targets);
        // Kept to show that buffer 1, which the lens pass does not use, is never swapped.
        int[] unused = targets.buffers[1].texture.clone();

        // Two frames, so the swap-back holds from frame to frame and the pack's frame count grows
        // by exactly one each time.
        for (int i = 0; i < 2; i++) {
            List<Call> calls = frame();
            assertEquals(2, calls.size());
            int[] pack = calls.get(0).packTextures, lens = calls.get(1).packTextures;
            assertFalse(lens[0] == pack[0] || lens[0] == pack[1] || lens[1] == pack[0] || lens[1] == pack[1],
                    "the lens pass drew into buffers of its own");
            assertArrayEquals(pack, targets.buffers[0].texture, "the pack's buffers are back");
            assertArrayEquals(unused, targets.buffers[1].texture, "an unused buffer is never swapped");
            // The pack's uniforms are as its own frame left them: one matrices() per game frame.
            assertEquals(i + 1, u.frames);
            assertColour(1f, 0f, 0f, at(lensPx(10f, -10f)));
        }
    }

    @Test
    void aFailingLensPassSwitchesPipOffAndTheClassicViewIsUsed() {
        frame();
        drawer.throwInLens = true;
        List<Call> calls = frame();
        // Both calls are recorded, because the throw comes after recording.
        assertEquals(2, calls.size());
        assertFalse(Pip.drewLastFrame);
        // The failed pass leaves the scissor test off.
        assertFalse(GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));
        assertTrue(snap.scene.projection.equals(calls.get(0).projection, 0f), "projection put back");

        // Off for the session: no lens pass, no PiP mode, and the scope view is magnified whole.
        drawer.throwInLens = false;
        // One call: the lens pass no longer runs.
        assertEquals(1, frame().size());
        KahluaTable st = Api.getState(new KahluaTable());
        assertEquals(Boolean.FALSE, st.rawget("pip"));
        assertEquals(Boolean.FALSE, st.rawget("pipMode"));
        Patches.Fov.exit(true, 70f);
        // With no lens, the whole scope view is magnified: under 70 / 4 = 17.5 degrees for the 4x
        // scope.
        assertTrue(ADS.fovOut < 70f / 4f, "fov " + ADS.fovOut);
    }
}
