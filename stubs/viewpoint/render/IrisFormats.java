// Stand-in for Viewpoint's viewpoint.render.IrisFormats: the colour formats of a shader pack's
// (Iris) buffers. IrisPip names the nested Format in IrisTargets.colour's signature.
package viewpoint.render;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class IrisFormats {
    public enum Format {
        RGBA8(GL11.GL_RGBA8), RGBA16F(GL30.GL_RGBA16F);

        /** GL internal format. */
        public final int internal;

        Format(int internal) {
            this.internal = internal;
        }
    }

    private IrisFormats() {}
}
