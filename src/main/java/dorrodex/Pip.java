package dorrodex;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import zombie.core.textures.Texture;

/**
 * Picture-in-picture scopes and sights: the world drawn again inside a scope's lens, magnified,
 * or a red dot's or holo sight's window at 1x.
 *
 * After Viewpoint draws a frame, the frame's projection is narrowed about the view's centre and
 * carried to the lens, and the drawer draws the frame again with drawing cut to the lens box. That
 * picture is copied into a texture of its own, the unmagnified frame is put back over the box, and
 * the picture is drawn in the lens's shape with the reticle over it. All on the render thread.
 */
final class Pip {
    /** 0 high, 1 mid, 2 low. */
    static volatile int quality = 1;
    static volatile Texture retTex, glowTex;
    static volatile float retR = 1f, retG, retB, retBright = 1f, dotPx = 10f;
    /** 1 draws the dot even when a reticle texture is set. */
    static volatile int retMode;
    /** The lens as placed: centre in normalised screen units, radius a fraction of the height. */
    static volatile float lensCx, lensCy, lensR;
    static volatile boolean drewLastFrame;
    /** Latched by a failure: Pip stays off for the session and the classic scope view is used. */
    static volatile boolean broken;

    private static Object snap;
    private static Field snapScene, sceneProjection, targetWidth, targetHeight;
    private static Method drawFrame;
    // True while the drawer draws the lens; its own drawFrame hook must not start another.
    private static boolean inPass;
    // The lens box in normalised screen units (x left to right, y top to bottom), and in the
    // framebuffer's pixels clamped to the viewport (GL's y up).
    private static float x0, x1, y0, y1;
    private static int rx, ry, rw, rh;
    private static final int[] view = new int[4];
    private static final Matrix4f saved = new Matrix4f(), tmp = new Matrix4f();

    // GL objects: the program and unit-square vertex array the quads are drawn with, and two textures
    // the size of the viewport: the unmagnified frame under the lens box and the lens picture.
    private static int prog, vao, backTex, lensTex, texW, texH;
    private static int uRect, uUv, uMode, uTint, uRound, uRoll;
    // Low quality keeps the last picture and where it sat in its texture.
    private static boolean kept, redrewLast;
    private static final float[] keptUv = new float[4];

    private Pip() {}

    /**
     * Keeps the snapshot whose scene projection lensPass narrows. While broken, or with no lens
     * up, it holds null, and afterDrawFrame then skips the frame.
     */
    static void snapshotted(Object snapshot) {
        // Only a frame with the lens up has its projection narrowed later.
        snap = !broken && ADS.pipActive() ? snapshot : null;
    }

    /**
     * Runs after each frame the drawer draws. The lens pass calls drawFrame again, so inPass turns
     * that nested call into a no-op.
     */
    static void afterDrawFrame(Object drawer) {
        if (inPass) return;
        boolean drew = false;
        try {
            if (broken || drawer == null || snap == null || !ADS.pipActive() || !place()) {
                // A picture kept from an earlier aim would be stale when the lens comes back.
                kept = false;
                return;
            }
            drew = drawLens(drawer);
        } catch (Throwable t) {
            fail(t);
        } finally {
            // A frame that failed or was skipped reports false, even if drawLens got part of the
            // way.
            drewLastFrame = drew && !broken;
        }
    }

    static boolean skipInPass() { return inPass; }

    /** Occlusion is left out of the lens at mid and low quality. */
    static boolean lightPass() { return inPass && quality > 0; }

    private static boolean scOn, scSaved;
    private static final int[] scBox = new int[4];

    /**
     * Scissors the drawer's target to the lens box during the lens pass, first saving the scissor
     * state for scissorOff. With x0 0.4 on a 1000-wide target the box starts at x 400; y1 0.6 on a
     * 500-high one gives y 200, as GL counts y from the bottom.
     */
    static void scissorOn(Object fbo) {
        if (!inPass || fbo == null) return;
        try {
            if (targetWidth == null) {
                targetWidth = fbo.getClass().getField("width");
                targetHeight = fbo.getClass().getField("height");
            }
            int w = targetWidth.getInt(fbo), h = targetHeight.getInt(fbo);
            scOn = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scBox);
            scSaved = true;
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            // The target covers the whole view at its own resolution.
            int x = (int) Math.floor(x0 * w), y = (int) Math.floor((1f - y1) * h);
            GL11.glScissor(x, y, (int) Math.ceil(x1 * w) - x, (int) Math.ceil((1f - y0) * h) - y);
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * Does nothing unless scissorOn saved state. Clearing scSaved first makes repeat calls, such
     * as the one in lensPass's finally, harmless.
     */
    static void scissorOff() {
        if (!scSaved) return;
        scSaved = false;
        if (scOn) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        else GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(scBox[0], scBox[1], scBox[2], scBox[3]);
    }

    /** Places the lens from the ADS overlay and the profile; false when it is not on screen. */
    private static boolean place() {
        // A scope's picture fills the lens circle, a red dot's or holo sight's the optic's window.
        boolean scope = ADS.P.mode == 2;
        float ox = scope ? ADS.ovLensX : ADS.ovWinX, oy = scope ? ADS.ovLensY : ADS.ovWinY;
        float or = scope ? ADS.ovLensR : ADS.ovWinR;
        // An overlay x below -9000 or a radius not above zero means there is no lens to place; a
        // scope also needs lensUp.
        if ((scope && !ADS.lensUp) || ox < -9000f || or <= 0f) return false;
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, view);
        int w = view[2], h = view[3];
        if (w <= 0 || h <= 0) return false;
        ADS.Profile P = ADS.P;
        // The overlay counts half heights from the screen centre; the lens here is in fractions of
        // the viewport from its top-left, radii fractions of the height; toX turns them into widths.
        float r = or * 0.5f * ADS.pipVal(0, P.pipScale), toX = (float) h / w, aspect = ADS.pipVal(4, P.pipAspect);
        float cx = 0.5f + (ox * 0.5f + ADS.pipVal(1, P.pipX) * r) * toX, cy = 0.5f + oy * 0.5f + ADS.pipVal(2, P.pipY) * r;
        // Continuing with no offsets and aspect 1: cx 0.5, x0 0.359, x1 0.641, y0 0.25, y1 0.75.
        x0 = cx - r * aspect * toX;
        x1 = cx + r * aspect * toX;
        y0 = cy - r;
        y1 = cy + r;
        lensCx = cx;
        lensCy = cy;
        lensR = r;
        // Rounded outwards and clamped, so the pixel box covers the lens and stays in the
        // viewport; y is flipped for GL. For y1 0.75 on 1080 rows, bottom is 270.
        int left = Math.max(0, (int) Math.floor(x0 * w)), right = Math.min(w, (int) Math.ceil(x1 * w));
        int bottom = Math.max(0, (int) Math.floor((1f - y1) * h)), top = Math.min(h, (int) Math.ceil((1f - y0) * h));
        // Framebuffer coordinates, as glScissor and glCopyTexSubImage2D take them.
        rx = view[0] + left;
        ry = view[1] + bottom;
        rw = right - left;
        rh = top - bottom;
        // A lens wholly off the viewport clamps to an empty box and is not drawn.
        return rw > 0 && rh > 0;
    }

    private static boolean drawLens(Object drawer) throws Exception {
        // Saved before any change, so the finally's restore puts back the frame's own state.
        save();
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            ensure(view[2], view[3]);
            // Low quality redraws every other frame; the kept picture fills the frames between.
            boolean redraw = quality < 2 || !kept || !redrewLast;
            redrewLast = redraw;
            if (redraw) {
                // The box must be copied before the lens pass overwrites it with the magnified
                // scene.
                copy(backTex);
                // The drawer draws the lens with the state it left after the frame.
                restore();
                lensPass(drawer);
                // scissorOn reports a failure through fail rather than a throw, so broken is
                // checked here.
                if (broken) return false;
                // The lens pass can leave another texture unit active; the copy binds on unit 0.
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
                copy(lensTex);
                kept = true;
                // In texture coordinates (y up). A reused frame samples the picture from where it
                // was taken while drawing it over the current box.
                keptUv[0] = x0;
                keptUv[1] = 1f - y1;
                keptUv[2] = x1;
                keptUv[3] = 1f - y0;
            }
            // Scissor, depth, stencil, culling and blend are off for the box and lens quads.
            overlayState();
            if (redraw) {
                // The unmagnified frame goes back over the box; only the lens shape is magnified.
                float u0 = (float) (rx - view[0]) / texW, v0 = (float) (ry - view[1]) / texH;
                float u1 = u0 + (float) rw / texW, v1 = v0 + (float) rh / texH;
                quad(backTex, 0, u0 * 2f - 1f, v0 * 2f - 1f, u1 * 2f - 1f, v1 * 2f - 1f, u0, v0, u1, v1);
            }
            // pipCorner -1 is a round (or, with pipAspect, oval) lens, 1 a square one.
            GL20.glUniform1f(uRound, (1f - ADS.pipVal(3, ADS.P.pipCorner)) * 0.5f);
            // Screen y runs down and clip y up, hence 1 - y * 2.
            quad(lensTex, 1, x0 * 2f - 1f, 1f - y1 * 2f, x1 * 2f - 1f, 1f - y0 * 2f,
                    keptUv[0], keptUv[1], keptUv[2], keptUv[3]);
            reticle();
            return true;
        } finally {
            restore();
        }
    }

    private static void lensPass(Object drawer) throws Exception {
        Matrix4f p = projection();
        // p is the snapshot's own matrix and is changed in place; saved holds the original, which
        // the finally puts back.
        saved.set(p);
        float m = ADS.magNow();
        // The scope's magnification over the (already narrowed) sights view, as the classic view
        // would apply it; unmagnified sights show the world at 1x.
        float zoom = ADS.P.pipZoom * (m > 1.01f ? m * ADS.S.zoomMul : 1f);
        // Narrowed about the view's centre, which is then carried to the lens's centre.
        tmp.translation(lensCx * 2f - 1f, 1f - lensCy * 2f, 0f).scale(zoom, zoom, 1f).mul(saved, p);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(rx, ry, rw, rh);
        Object pack = IrisPip.broken ? null : IrisPip.pipeline();
        // Set before drawFrame, so the nested afterDrawFrame returns and skipInPass, lightPass and
        // scissorOn act for this pass.
        inPass = true;
        try {
            if (pack != null) {
                try {
                    IrisPip.enter(pack);
                } catch (Throwable t) {
                    // A partial swap is put back; the lens then shares the pack's buffers.
                    IrisPip.exit();
                    IrisPip.broken = true;
                    Log.error("PiP scope shader-pack support (enter); lens uses the shared pack buffers for this session", t);
                }
            }
            // Looked up once and cached; later drawers must be of the same class.
            if (drawFrame == null) drawFrame = VP.cls("viewpoint.SceneDrawer").getMethod("drawFrame");
            drawFrame.invoke(drawer);
        } finally {
            // Cleared first, so a throw from drawFrame still ends the pass; then the scissor, the
            // pack and the projection are put back.
            inPass = false;
            scissorOff();
            if (pack != null) IrisPip.exit();
            p.set(saved);
        }
    }

    private static Matrix4f projection() throws Exception {
        // Fields are cached from the first snapshot's classes.
        if (snapScene == null) snapScene = snap.getClass().getField("scene");
        Object scene = snapScene.get(snap);
        if (sceneProjection == null) sceneProjection = scene.getClass().getField("projection");
        return (Matrix4f) sceneProjection.get(scene);
    }

    private static void reticle() {
        ADS.Profile P = ADS.P;
        float toX = (float) view[3] / view[2], r = lensR;
        // Reticle offsets count in lens radii, with x turned into widths by toX.
        float cx = lensCx + P.pipRetX * r * toX, cy = lensCy + P.pipRetY * r;
        float b = retBright;
        GL20.glUniform4f(uTint, retR * b, retG * b, retB * b, 1f);
        GL20.glUniform1f(uRoll, (float) Math.toRadians(P.reticleRoll));
        GL11.glEnable(GL11.GL_BLEND);
        // Colour is drawn over the lens by its alpha, and the alpha is composited over the
        // destination's.
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        Texture t = retMode == 1 ? null : retTex;
        if (t != null) {
            box(t.getID(), 2, cx, cy, r * toX, r);
        } else {
            // Without a reticle texture the sight is a lit dot of dotPx pixels.
            box(0, 3, cx, cy, dotPx * 0.5f / view[2], dotPx * 0.5f / view[3]);
        }
        Texture g = glowTex;
        if (g != null) {
            // The glow adds its colour and leaves the destination alpha unchanged.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
            box(g.getID(), 2, cx, cy, r * toX, r);
        }
    }

    /** A box about a centre in normalised screen units (y down), half sizes as screen fractions. */
    private static void box(int texture, int mode, float cx, float cy, float hx, float hy) {
        quad(texture, mode, (cx - hx) * 2f - 1f, 1f - (cy + hy) * 2f, (cx + hx) * 2f - 1f, 1f - (cy - hy) * 2f,
                0f, 0f, 1f, 1f);
    }

    private static void quad(int texture, int mode, float ax, float ay, float bx, float by,
                             float u0, float v0, float u1, float v1) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL20.glUniform1i(uMode, mode);
        GL20.glUniform4f(uRect, ax, ay, bx, by);
        GL20.glUniform4f(uUv, u0, v0, u1, v1);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static void copy(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // The texture offset is the box relative to the viewport; the source is the box in the
        // framebuffer.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, rx - view[0], ry - view[1], rx, ry, rw, rh);
    }

    private static void overlayState() {
        for (int cap : CAPS) GL11.glDisable(cap);
        // Add is needed for the reticle's blend functions to composite as set.
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
        GL20.glUseProgram(prog);
        GL30.glBindVertexArray(vao);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /**
     * c runs 0 to 1 over the unit square; vP runs -1 to 1 about the quad's centre, and position
     * and uv are mixed between the given corners.
     */
    private static final String VERTEX = "#version 130\n"
            + "uniform vec4 uRect, uUv;\n"
            + "in vec2 c;\n"
            + "out vec2 vUv, vP;\n"
            + "void main() {\n"
            + "    vP = c * 2.0 - 1.0;\n"
            + "    vUv = mix(uUv.xy, uUv.zw, c);\n"
            + "    gl_Position = vec4(mix(uRect.xy, uRect.zw, c), 0.0, 1.0);\n"
            + "}\n";
    // Modes: 0 plain copy, 1 the lens picture cut to a rounded box (uRound 1 round, 0 square),
    // 2 a tinted, rolled reticle texture (stored top row first), 3 a tinted disc.
    private static final String FRAGMENT = "#version 130\n"
            + "uniform sampler2D uTex;\n"
            + "uniform int uMode;\n"
            + "uniform vec4 uTint;\n"
            + "uniform float uRound, uRoll;\n"
            + "in vec2 vUv, vP;\n"
            + "out vec4 oColour;\n"
            + "void main() {\n"
            + "    if (uMode == 3) { if (dot(vP, vP) > 1.0) discard; oColour = uTint; return; }\n"
            + "    if (uMode == 2) {\n"
            + "        vec2 q = mat2(cos(uRoll), sin(uRoll), -sin(uRoll), cos(uRoll)) * vP * 0.5 + 0.5;\n"
            + "        oColour = texture(uTex, vec2(q.x, 1.0 - q.y)) * uTint; return;\n"
            + "    }\n"
            + "    if (uMode == 1 && length(max(abs(vP) - (1.0 - uRound), 0.0)) > uRound) discard;\n"
            + "    oColour = texture(uTex, vUv);\n"
            + "}\n";

    /**
     * The program and vertex array are made once. Both textures are remade whenever the viewport
     * size changes, which drops a picture kept at the old size.
     */
    private static void ensure(int w, int h) {
        if (prog == 0) {
            int p = GL20.glCreateProgram();
            GL20.glAttachShader(p, shader(GL20.GL_VERTEX_SHADER, VERTEX));
            GL20.glAttachShader(p, shader(GL20.GL_FRAGMENT_SHADER, FRAGMENT));
            // Attribute 0: a compatibility profile draws nothing without it.
            GL20.glBindAttribLocation(p, 0, "c");
            GL20.glLinkProgram(p);
            if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(p));
            uRect = GL20.glGetUniformLocation(p, "uRect");
            uUv = GL20.glGetUniformLocation(p, "uUv");
            uMode = GL20.glGetUniformLocation(p, "uMode");
            uTint = GL20.glGetUniformLocation(p, "uTint");
            uRound = GL20.glGetUniformLocation(p, "uRound");
            uRoll = GL20.glGetUniformLocation(p, "uRoll");
            // The unit square's corners, in a vertex array of Pip's own.
            int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, GL15.glGenBuffers());
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f }, GL15.GL_STATIC_DRAW);
            GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
            GL20.glEnableVertexAttribArray(0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            prog = p;
        }
        if (texW != w || texH != h) {
            // backTex 0 means no textures have been made yet.
            if (backTex != 0) GL11.glDeleteTextures(new int[] { backTex, lensTex });
            backTex = texture(w, h);
            lensTex = texture(w, h);
            texW = w;
            texH = h;
            kept = false;
        }
    }

    private static int shader(int type, String src) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, src);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(s));
        return s;
    }

    private static int texture(int w, int h) {
        int t = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, t);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Null data only allocates storage; copies fill it.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                (java.nio.ByteBuffer) null);
        return t;
    }

    // The GL state Pip changes, saved before and put back after.
    private static final int[] CAPS = { GL11.GL_SCISSOR_TEST, GL11.GL_BLEND, GL11.GL_DEPTH_TEST, GL11.GL_CULL_FACE,
            GL11.GL_STENCIL_TEST };
    private static final boolean[] capOn = new boolean[CAPS.length];
    private static final int[] box = new int[4];
    private static int sProg, sVao, sUnit, sTex, sSrcRgb, sDstRgb, sSrcA, sDstA, sEqRgb, sEqA;

    private static void save() {
        for (int i = 0; i < CAPS.length; i++) capOn[i] = GL11.glIsEnabled(CAPS[i]);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
        sProg = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        sVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        sUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // The texture binding read next is unit 0's; restore puts the active unit saved above back
        // last.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        sTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        sSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        sDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        sSrcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        sDstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        sEqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        sEqA = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
    }

    private static void restore() {
        for (int i = 0; i < CAPS.length; i++) {
            if (capOn[i]) GL11.glEnable(CAPS[i]);
            else GL11.glDisable(CAPS[i]);
        }
        GL11.glScissor(box[0], box[1], box[2], box[3]);
        GL14.glBlendFuncSeparate(sSrcRgb, sDstRgb, sSrcA, sDstA);
        GL20.glBlendEquationSeparate(sEqRgb, sEqA);
        GL20.glUseProgram(sProg);
        GL30.glBindVertexArray(sVao);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sTex);
        // Unit 0's binding is put back first, then the unit that was active.
        GL13.glActiveTexture(sUnit);
        // view was read by place this frame.
        GL11.glViewport(view[0], view[1], view[2], view[3]);
    }

    /** One failure switches Pip off for the session; ADS then uses the classic scope view. */
    private static void fail(Throwable t) {
        broken = true;
        kept = false;
        snap = null;
        // drawFrame is called reflectively, so its own error arrives wrapped.
        if (t instanceof InvocationTargetException && t.getCause() != null) t = t.getCause();
        Log.error("PiP scope; switched off for this session, the classic scope view is used", t);
    }
}
