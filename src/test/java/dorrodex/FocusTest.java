package dorrodex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import viewpoint.render.Framebuffer;
import viewpoint.render.PackStages;
import zombie.characters.IsoPlayer;

// Job 20: sharp focus. While the sights are up, the depth-of-field pack's "focus" target is
// cleared to the far value after its stage draws (Patches.PackDraw), so nothing is blurred.
class FocusTest {

    private IsoPlayer player;
    private Framebuffer focus;

    @BeforeEach
    void up() {
        GlContext.screen();
        // The sights are up before each test, and down() lowers them again.
        player = Sights.scopeUp(0.3);
        focus = new Framebuffer(16, 8, GL30.GL_R32F);
    }

    @AfterEach
    void down() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        Sights.down(player);
    }

    /** The stage drawn as Viewpoint draws it, then the exit hook. */
    private static void draw(PackStages.Stage stage) {
        PackStages.draw(stage);
        Patches.PackDraw.exit(stage);
        GlContext.noError();
    }

    private static void assertAll(float v, float[] px) {
        for (float p : px) assertEquals(v, p, 1e-4f);
    }

    @Test
    void focusTargetIsClearedFarWholeAndTheScissorKept() {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(2, 2, 4, 4);

        // The stage draws 3 into the target, and the exit hook overwrites it.
        draw(new PackStages.Stage("focus", focus, 3f, 0f, 0f, 1f));

        // Past the scissor box too: the whole target is far.
        assertAll(400f, GlContext.red(focus));
        assertTrue(GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));
        int[] box = new int[4];
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
        // The clear must leave the scissor box as the caller set it.
        assertArrayEquals(new int[] { 2, 2, 4, 4 }, box);
    }

    @Test
    void otherTargetsAndLoweredSightsKeepTheDrawnFocus() {
        // No scissor before: none after the clear either.
        draw(new PackStages.Stage("focus", focus, 3f, 0f, 0f, 1f));
        assertFalse(GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));

        Framebuffer bloom = new Framebuffer(16, 8, GL30.GL_R32F);
        draw(new PackStages.Stage("bloom", bloom, 3f, 0f, 0f, 1f));
        // Only the target named "focus" is cleared. Others keep the value drawn.
        assertAll(3f, GlContext.red(bloom));

        Sights.down(player);
        // With the sights down, the drawn focus of 5 stays.
        draw(new PackStages.Stage("focus", focus, 5f, 0f, 0f, 1f));
        assertAll(5f, GlContext.red(focus));
    }
}
