// Stand-in for Viewpoint's viewpoint.render.PackStages: the post-process stages of its shader pack
// (depth of field among them). draw(stage) leaves the stage's framebuffer bound, which the mod's
// exit hook (Focus) clears; uniforms(program, ctx) loads a stage program's camera uniforms.
package viewpoint.render;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class PackStages {
    /** One stage: the name of the target it writes and the value it writes into it. */
    public static final class Stage {
        public final String target;
        public final Framebuffer fbo;
        public final float[] out;

        public Stage(String target, Framebuffer fbo, float... out) {
            this.target = target;
            this.fbo = fbo;
            this.out = out;
        }
    }

    private PackStages() {}

    public static void draw(Stage stage) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, stage.fbo.id);
        GL11.glViewport(0, 0, stage.fbo.width, stage.fbo.height);
        // The stage's output: a constant, clipped by the scissor like any draw.
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, stage.out);
    }

    public static void uniforms(Program program, FrameContext ctx) {
        ctx.camera(program);
    }
}
