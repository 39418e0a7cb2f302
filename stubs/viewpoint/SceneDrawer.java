// Stand-in for Viewpoint's viewpoint.SceneDrawer: draws one frame of the world into the bound
// framebuffer with its snapshot's scene projection (the mod hooks drawFrame on exit and calls it
// again for the scope lens). The world is a few coloured squares at known view-space positions
// (WORLD) over a grey sky; with a shader pack loaded and drawn (IrisMode) it is drawn into the
// pack's first colour buffer and then copied to the bound framebuffer, as a pack's final pass does.
package viewpoint;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import viewpoint.render.FrameContext;
import viewpoint.render.IrisMode;
import viewpoint.render.IrisPipeline;
import viewpoint.render.IrisTargets;
import viewpoint.render.WorldRenderer;

public class SceneDrawer {
    /** View-space squares: centre x, y, z, half size, then colour r, g, b. The camera looks down -Z. */
    public static final float[][] WORLD = {
        { 0f, 0f, -20f, 0.5f, 1f, 0f, 0f },
        { 3f, 0f, -20f, 0.5f, 0f, 1f, 0f },
        { 0f, 2f, -20f, 0.5f, 0f, 0f, 1f },
    };
    public static final float[] SKY = { 0.25f, 0.25f, 0.25f };

    public final FP.Snapshot snapshot;

    public SceneDrawer(FP.Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public void drawFrame() {
        IrisPipeline pack = IrisMode.pipeline();
        if (pack == null) {
            drawWorld();
            return;
        }
        FrameContext ctx = new FrameContext(snapshot.scene);
        pack.uniforms.camera(ctx);
        pack.uniforms.matrices(ctx);
        IrisTargets.Buffer b = pack.targets.buffers[0];
        int[] view = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, view);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        // Written into the buffer's other texture, which then becomes the one read.
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, b.texture[b.read ^ 1], 0);
        GL11.glViewport(0, 0, b.width, b.height);
        drawWorld();
        b.read ^= 1;
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, b.texture[b.read], 0);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GL30.glBlitFramebuffer(0, 0, b.width, b.height, view[0], view[1], view[0] + view[2], view[1] + view[3],
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GL30.glDeleteFramebuffers(fbo);
        GL11.glViewport(view[0], view[1], view[2], view[3]);
        WorldRenderer.irisDrawn = true;
    }

    /** A small white cross at the centre of the screen. */
    public void drawCrosshair() {
        GL20.glUseProgram(0);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glColor3f(1f, 1f, 1f);
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex2f(-0.03f, 0f);
        GL11.glVertex2f(0.03f, 0f);
        GL11.glVertex2f(0f, -0.04f);
        GL11.glVertex2f(0f, 0.04f);
        GL11.glEnd();
    }

    private void drawWorld() {
        GL20.glUseProgram(0);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        float[] m = new float[16];
        GL11.glLoadMatrixf(snapshot.scene.projection.get(m));
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glClearColor(SKY[0], SKY[1], SKY[2], 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glBegin(GL11.GL_QUADS);
        for (float[] q : WORLD) {
            GL11.glColor3f(q[4], q[5], q[6]);
            GL11.glVertex3f(q[0] - q[3], q[1] - q[3], q[2]);
            GL11.glVertex3f(q[0] + q[3], q[1] - q[3], q[2]);
            GL11.glVertex3f(q[0] + q[3], q[1] + q[3], q[2]);
            GL11.glVertex3f(q[0] - q[3], q[1] + q[3], q[2]);
        }
        GL11.glEnd();
    }
}
