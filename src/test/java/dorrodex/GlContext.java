package dorrodex;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import host.Host;
import viewpoint.render.Framebuffer;

/**
 * The GL tests' context: the host's hidden GLFW window (on Xvfb), its context current on the test
 * thread as the game's render thread has it, and a framebuffer that stands for the game's screen.
 */
final class GlContext {
    static final int W = 256, H = 192;
    private static Framebuffer screen;

    private GlContext() {}

    /** The context current (made on first use) and the screen bound, viewport set and cleared. */
    static synchronized Framebuffer screen() {
        // One context for every test, the host example's: GL objects are not shared across contexts.
        Host.openGl();
        // The screen is created once and reused, since it belongs to the one shared context.
        if (screen == null) screen = new Framebuffer(W, H, GL11.GL_RGBA8);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, screen.id);
        GL11.glViewport(0, 0, W, H);
        // The scissor test is off and the screen cleared to zero, so no test sees an earlier
        // test's scissor box or pixels.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glClearColor(0f, 0f, 0f, 0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        return screen;
    }

    /** RGBA of one pixel of the bound read framebuffer (GL's y up). */
    static float[] pixel(int x, int y) {
        float[] px = new float[4];
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, px);
        return px;
    }

    /** Every pixel of a framebuffer's colour texture, first channel only. */
    static float[] red(Framebuffer fb) {
        float[] out = new float[fb.width * fb.height];
        // The previous 2D texture binding is saved and rebound, so reading a target does not
        // disturb the caller's GL state.
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, fb.texture);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RED, GL11.GL_FLOAT, out);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
        return out;
    }

    static void noError() {
        int e = GL11.glGetError();
        // Only one error flag is read per call. The code is shown in hex.
        if (e != GL11.GL_NO_ERROR) throw new AssertionError("GL error 0x" + Integer.toHexString(e));
    }
}
