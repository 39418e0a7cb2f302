package dorrodex;

import java.lang.reflect.Field;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * When ADS asks for sharp focus, overwrites the "focus" target of
 * Viewpoint's depth-of-field pass with a constant far value after it is
 * drawn, with the scissor test lifted so the whole target is cleared.
 */
public final class Focus {

    /**
     * Cleared into colour attachment 0 of whatever framebuffer is bound at that moment.
     */
    private static final float[] FAR = { 400f, 0f, 0f, 1f };

    private static Field target;
    private static boolean failed;

    public static void afterDraw(final Object inst) {
        if (failed || inst == null || !ADS.sharpFocus()) {
            return;
        }
        try {
            if (target == null) {
                // Looked up on the first instance's class and reused for every later call.
                target = inst.getClass().getField("target");
            }
            if (!"focus".equals(target.get(inst))) {
                return;
            }
            // The scissor state is restored afterwards so later drawing sees the state it had.
            final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            if (scissor) {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            }
            GL30.glClearBufferfv(GL11.GL_COLOR, 0, FAR);
            if (scissor) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            }
        } catch (Throwable t) {
            failed = true;
            Log.error("ADS depth-of-field focus override (disabled for this session)", t);
        }
    }

    private Focus() {
    }
}
