package dorrodex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Gives the lens its own copy of the shader pack's (Iris) colour buffers. All access to
 * the pack's targets and uniforms is reflective; any failure is logged once and latches
 * {@link #broken}, after which the lens uses the shared pack buffers.
 *
 * Lifecycle (all on the render thread):
 *  - pipeline(): resolves every reflective member on first use and returns the active
 *    pipeline once the pack has drawn.
 *  - enter(pipeline): swap the 'used' buffers' texture handles and read flags to the lens's
 *    own pair, save the pack's uniform state and load the lens's stashed previous-frame
 *    matrices and position.
 *  - exit(): hand the pack's handles back, stash the lens's previous-frame state and
 *    restore the saved uniforms. If a buffer's handles changed during the capture, the
 *    lens's own buffers are dropped and rebuilt on the next enter().
 *
 * Buffers hold their colour in two textures selected by a read flag.
 */
final class IrisPip {

    private static Field worldDrawnField, uniformsField, targetsField;
    private static Field buffersField, targetWidthField, targetHeightField;
    private static Field bufferTextureField, bufferReadField;
    private static Field bufferFormatField, bufferWidthField, bufferHeightField, bufferMipmapField, bufferUsedField;
    private static Field prevModelViewField, prevProjectionField, prevFarProjectionField;
    private static Field prevXField, prevYField, prevZField, hasPreviousField;
    private static Field eyeSkySmoothField, wetnessField, framesField, secondsField;
    private static Method pipelineMethod, colourMethod;
    /**
     * Set by fail(); once set, the lens falls back to the shared pack buffers for the rest of the
     * session.
     */
    static volatile boolean broken = false;
    // Detection failed; latched for the session, pipeline() then always returns null.
    static volatile boolean unbound = false;

    /** The pack's pipeline while a shader pack is active and has drawn, else null. */
    static Object pipeline() {
        // Latched by a failed bind or lookup, so reflection is not retried every frame.
        if (unbound) return null;
        try {
            // Does nothing after the first complete bind, because pipelineMethod is assigned last.
            bind();
            // No pipeline until the pack has drawn its first frame.
            if (!worldDrawnField.getBoolean(null)) return null;
            return pipelineMethod.invoke(null);
        } catch (Throwable t) {
            // Any failure, including a partial bind, disables detection for the session.
            unbound = true;
            fail("detect", t);
            return null;
        }
    }

    // Lens-owned buffers and the lens's previous-frame stash, per targets object.
    private static Object ownFor;
    private static int ownWidth, ownHeight;
    private static int[][] ownTextures;
    private static int[] ownRead;
    private static boolean stashHas;
    private static final Matrix4f stashMV = new Matrix4f(), stashP = new Matrix4f(), stashFP = new Matrix4f();
    private static double stashX, stashY, stashZ;

    // Per active capture.
    private static Object curUniforms, curTargets;
    private static int[][] mainTextures;
    private static int[] mainRead;
    private static boolean[] swapped;
    private static boolean hasSaved;
    private static final Matrix4f savedMV = new Matrix4f(), savedP = new Matrix4f(), savedFP = new Matrix4f();
    private static double savedX, savedY, savedZ;
    private static double savedSecs;
    private static boolean savedHas;
    private static float savedEye, savedWet;
    private static long savedFrames;

    /** Swap the pack's buffers to the lens's own and load the lens's previous-frame view. */
    static void enter(Object pipeline) throws Exception {
        curUniforms = uniformsField.get(pipeline);
        curTargets = targetsField.get(pipeline);
        Object[] bufs = (Object[]) buffersField.get(curTargets);
        int w = targetWidthField.getInt(curTargets), h = targetHeightField.getInt(curTargets);
        // Rebuild the lens buffers when the pack's targets object, its size or its buffer count
        // changed since they were made.
        if (ownTextures == null || ownFor != curTargets || ownWidth != w || ownHeight != h
                || ownTextures.length != bufs.length) {
            // Deletes the old textures and clears the stash, so a new buffer set never starts from
            // a stale previous frame.
            freeOwn();
            ownTextures = new int[bufs.length][];
            ownRead = new int[bufs.length];
            // Creating textures binds them; do it on unit 31 and put the previous
            // binding and active unit back afterwards.
            int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            // Unit 31 keeps the temporary binds off the low units the pack is likely using.
            GL13.glActiveTexture(GL13.GL_TEXTURE31);
            int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            try {
                for (int i = 0; i < bufs.length; i++) {
                    Object b = bufs[i];
                    // Null or unused buffers get no lens textures; their ownTextures slot stays
                    // null and they are never swapped.
                    if (b == null || !bufferUsedField.getBoolean(b)) continue;
                    Object format = bufferFormatField.get(b);
                    int bw = bufferWidthField.getInt(b), bh = bufferHeightField.getInt(b);
                    boolean mip = bufferMipmapField.getBoolean(b);
                    // Each buffer needs two textures of the same format, size and mipmap setting,
                    // matching the pack's pair selected by the read flag.
                    int first = (Integer) colourMethod.invoke(null, format, bw, bh, mip);
                    int second = (Integer) colourMethod.invoke(null, format, bw, bh, mip);
                    ownTextures[i] = new int[] { first, second };
                }
            } finally {
                // Runs even if colour() throws, so the pack's GL binding state is left as it was.
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
                GL13.glActiveTexture(unit);
            }
            ownFor = curTargets;
            ownWidth = w;
            ownHeight = h;
            // New buffers have no previous frame, so the first capture reports hasPrevious as
            // false.
            stashHas = false;
            if (!logged) {
                logged = true;
                Log.info("PiP scope: shader pack (Iris) mode, separate lens buffers " + w + "x" + h);
            }
        }
        // Per-capture state is sized to the current buffer array; exit() reads it back by the same
        // index.
        mainTextures = new int[bufs.length][];
        mainRead = new int[bufs.length];
        swapped = new boolean[bufs.length];
        for (int i = 0; i < bufs.length; i++) {
            if (ownTextures[i] == null) continue;
            // This is the buffer's own array and it is changed in place, so its handles are copied
            // out before being overwritten.
            int[] tex = (int[]) bufferTextureField.get(bufs[i]);
            mainTextures[i] = new int[] { tex[0], tex[1] };
            mainRead[i] = bufferReadField.getInt(bufs[i]);
            tex[0] = ownTextures[i][0];
            tex[1] = ownTextures[i][1];
            // Each buffer keeps its own read flag on the lens side, carried between captures
            // through ownRead.
            bufferReadField.setInt(bufs[i], ownRead[i]);
            // Only swapped buffers are restored in exit().
            swapped[i] = true;
        }
        // Save the pack's uniform state; exit() restores it.
        Object u = curUniforms;
        savedMV.set((Matrix4f) prevModelViewField.get(u));
        savedP.set((Matrix4f) prevProjectionField.get(u));
        savedFP.set((Matrix4f) prevFarProjectionField.get(u));
        savedX = prevXField.getDouble(u);
        savedY = prevYField.getDouble(u);
        savedZ = prevZField.getDouble(u);
        savedHas = hasPreviousField.getBoolean(u);
        savedEye = eyeSkySmoothField.getFloat(u);
        savedWet = wetnessField.getFloat(u);
        savedFrames = framesField.getLong(u);
        savedSecs = secondsField.getDouble(u);
        hasSaved = true;
        // Without a stash the matrices and position are left as they are, but hasPrevious below is
        // forced false so they are not used as the lens's previous frame.
        if (stashHas) {
            ((Matrix4f) prevModelViewField.get(u)).set(stashMV);
            ((Matrix4f) prevProjectionField.get(u)).set(stashP);
            ((Matrix4f) prevFarProjectionField.get(u)).set(stashFP);
            prevXField.setDouble(u, stashX);
            prevYField.setDouble(u, stashY);
            prevZField.setDouble(u, stashZ);
        }
        hasPreviousField.setBoolean(u, stashHas);
    }

    /** Swap the pack's buffers back, stash the lens's previous-frame state, restore uniforms. */
    static void exit() {
        // Runs even if enter() failed partway; the null checks restore only what was actually
        // swapped or saved.
        try {
            if (swapped != null && curTargets != null) {
                Object[] bufs = (Object[]) buffersField.get(curTargets);
                boolean invalid = false;
                // Bounded by both lengths in case the buffer array changed size during the
                // capture.
                for (int i = 0; i < swapped.length && i < bufs.length; i++) {
                    if (!swapped[i]) continue;
                    int[] tex = (int[]) bufferTextureField.get(bufs[i]);
                    // The pack replaced this buffer's textures during the capture. Writing the
                    // main handles back would overwrite its new ones, so this buffer is left as it
                    // is.
                    if (tex[0] != ownTextures[i][0] || tex[1] != ownTextures[i][1]) {
                        // The buffer's handles changed during the capture; leave them, and the
                        // pair the pack replaced is no longer the lens's to delete.
                        invalid = true;
                        ownTextures[i] = null;
                        continue;
                    }
                    // Keep the lens's read flag and hand the pack's buffers back.
                    ownRead[i] = bufferReadField.getInt(bufs[i]);
                    tex[0] = mainTextures[i][0];
                    tex[1] = mainTextures[i][1];
                    bufferReadField.setInt(bufs[i], mainRead[i]);
                }
                // Freeing ownTextures makes the next enter() rebuild the lens buffers.
                if (invalid) freeOwn();
            }
            // hasSaved is set only after enter() read every uniform, so a partial save is never
            // restored.
            if (hasSaved && curUniforms != null) {
                Object u = curUniforms;
                // The lens's end-of-capture state is stashed first, then the pack's saved state is
                // restored.
                stashMV.set((Matrix4f) prevModelViewField.get(u));
                stashP.set((Matrix4f) prevProjectionField.get(u));
                stashFP.set((Matrix4f) prevFarProjectionField.get(u));
                stashX = prevXField.getDouble(u);
                stashY = prevYField.getDouble(u);
                stashZ = prevZField.getDouble(u);
                stashHas = hasPreviousField.getBoolean(u);
                ((Matrix4f) prevModelViewField.get(u)).set(savedMV);
                ((Matrix4f) prevProjectionField.get(u)).set(savedP);
                ((Matrix4f) prevFarProjectionField.get(u)).set(savedFP);
                prevXField.setDouble(u, savedX);
                prevYField.setDouble(u, savedY);
                prevZField.setDouble(u, savedZ);
                hasPreviousField.setBoolean(u, savedHas);
                eyeSkySmoothField.setFloat(u, savedEye);
                wetnessField.setFloat(u, savedWet);
                framesField.setLong(u, savedFrames);
                secondsField.setDouble(u, savedSecs);
            }
        } catch (Throwable t) {
            fail("restore", t);
        } finally {
            // Always cleared, even after a failure, so a later exit() without an enter() does
            // nothing.
            swapped = null;
            mainTextures = null;
            mainRead = null;
            hasSaved = false;
            curUniforms = null;
            curTargets = null;
        }
    }

    /**
     * Deletes the lens textures, skipping zero handles and null slots, and forgets the stash.
     */
    static void freeOwn() {
        if (ownTextures != null) {
            for (int[] pair : ownTextures) if (pair != null) {
                if (pair[0] != 0) GL11.glDeleteTextures(pair[0]);
                if (pair[1] != 0) GL11.glDeleteTextures(pair[1]);
            }
        }
        ownTextures = null;
        ownFor = null;
        stashHas = false;
    }

    private static void bind() throws Exception {
        // pipelineMethod is assigned last, so non-null means every member resolved.
        if (pipelineMethod != null) return;
        Class<?> wr = VP.cls("viewpoint.render.WorldRenderer");
        worldDrawnField = acc(wr.getDeclaredField("irisDrawn"));
        Class<?> pipeline = VP.cls("viewpoint.render.IrisPipeline");
        uniformsField = acc(pipeline.getDeclaredField("uniforms"));
        targetsField = acc(pipeline.getDeclaredField("targets"));
        Class<?> targets = VP.cls("viewpoint.render.IrisTargets");
        buffersField = acc(targets.getDeclaredField("buffers"));
        targetWidthField = acc(targets.getDeclaredField("width"));
        targetHeightField = acc(targets.getDeclaredField("height"));
        Class<?> buffer = VP.cls("viewpoint.render.IrisTargets$Buffer");
        bufferTextureField = acc(buffer.getDeclaredField("texture"));
        bufferReadField = acc(buffer.getDeclaredField("read"));
        bufferFormatField = acc(buffer.getDeclaredField("format"));
        bufferWidthField = acc(buffer.getDeclaredField("width"));
        bufferHeightField = acc(buffer.getDeclaredField("height"));
        bufferMipmapField = acc(buffer.getDeclaredField("mipmap"));
        bufferUsedField = acc(buffer.getDeclaredField("used"));
        Class<?> formats = VP.cls("viewpoint.render.IrisFormats$Format");
        // Static texture factory taking (format, width, height, mipmap) and returning a GL texture
        // handle.
        colourMethod = acc(targets.getDeclaredMethod("colour", formats, int.class, int.class, boolean.class));
        Class<?> u = VP.cls("viewpoint.render.IrisUniforms");
        prevModelViewField = acc(u.getDeclaredField("previousModelView"));
        prevProjectionField = acc(u.getDeclaredField("previousProjection"));
        prevFarProjectionField = acc(u.getDeclaredField("previousFarProjection"));
        prevXField = acc(u.getDeclaredField("previousX"));
        prevYField = acc(u.getDeclaredField("previousY"));
        prevZField = acc(u.getDeclaredField("previousZ"));
        hasPreviousField = acc(u.getDeclaredField("hasPrevious"));
        eyeSkySmoothField = acc(u.getDeclaredField("eyeSkySmooth"));
        wetnessField = acc(u.getDeclaredField("wetness"));
        framesField = acc(u.getDeclaredField("frames"));
        secondsField = acc(u.getDeclaredField("seconds"));
        pipelineMethod = acc(VP.cls("viewpoint.render.IrisMode").getDeclaredMethod("pipeline"));
    }

    private static boolean logged;

    /**
     * Logs the stage name; Log.error drops repeats of the same failure.
     */
    private static void fail(String stage, Throwable t) {
        broken = true;
        Log.error("PiP scope shader-pack support (" + stage + ")"
                + "; lens uses the shared pack buffers for this session", t);
    }

    private static Field acc(Field f) {
        f.setAccessible(true);
        return f;
    }

    private static Method acc(Method m) {
        m.setAccessible(true);
        return m;
    }

    private IrisPip() {}
}
