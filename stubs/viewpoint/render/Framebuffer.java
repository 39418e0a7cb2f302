// Stand-in for the render targets Viewpoint's passes draw into (handed to SurfacePass, ModelPass,
// FarPass and the pack stages): a real GL framebuffer with one colour texture of its own size.
package viewpoint.render;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class Framebuffer {
    public final int id, texture, width, height;

    /** internal: the colour texture's internal format, e.g. GL_RGBA8 or GL_R32F. */
    public Framebuffer(int width, int height, int internal) {
        this.width = width;
        this.height = height;
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT,
                (java.nio.FloatBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
        int was = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        id = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, id);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, was);
    }
}
