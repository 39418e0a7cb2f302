// Stand-in for Viewpoint's viewpoint.render.IrisTargets: a shader pack's (Iris) colour buffers.
// Each buffer holds its colour in two real GL textures; `read` says which one is read, the other
// is written (ping-pong). IrisPip swaps the handles in place, by reflection.
package viewpoint.render;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

public final class IrisTargets {
    public static final class Buffer {
        public final int[] texture;
        public int read;
        public final IrisFormats.Format format;
        public final int width, height;
        public final boolean mipmap;
        /** The pack writes this buffer. */
        public boolean used;

        Buffer(IrisFormats.Format format, int width, int height, boolean mipmap, boolean used) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.mipmap = mipmap;
            this.used = used;
            texture = new int[] { colour(format, width, height, mipmap), colour(format, width, height, mipmap) };
        }
    }

    public final Buffer[] buffers;
    public final int width, height;

    /** One buffer per format, all the size of the screen; only the first `used` are written. */
    public IrisTargets(int width, int height, int used, IrisFormats.Format... formats) {
        this.width = width;
        this.height = height;
        buffers = new Buffer[formats.length];
        for (int i = 0; i < formats.length; i++) buffers[i] = new Buffer(formats[i], width, height, false, i < used);
    }

    /** A new colour texture; it is left bound on the active unit, as a plain glBindTexture leaves it. */
    static int colour(IrisFormats.Format format, int width, int height, boolean mipmap) {
        int t = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, t);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format.internal, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT,
                (java.nio.FloatBuffer) null);
        if (mipmap) GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        return t;
    }
}
