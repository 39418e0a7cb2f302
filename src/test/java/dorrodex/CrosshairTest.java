/*
 * Checks the two crosshair hooks against the sights: with a local player staged, both
 * Patches.Crosshair.enter and Patches.VanillaReticle.enter return true only after Stage.raise, and
 * both stay false when the hideCrosshair setting is false; the AfterEach Stage.reset leaves the
 * next test a clean stage.
 */
package dorrodex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 19: both crosshairs are hidden while the sights are up, and only then. */
class CrosshairTest {

    @AfterEach
    void lower() {
        Stage.reset();
    }

    @Test
    void hiddenWhileSightsUp() {
        Stage.local(10.5f, 10.5f, false);
        Host.frames(2);
        assertFalse(Patches.Crosshair.enter());
        assertFalse(Patches.VanillaReticle.enter());
        Stage.raise();
        assertTrue(Patches.Crosshair.enter());
        assertTrue(Patches.VanillaReticle.enter());
    }

    @Test
    void shownWithTheSettingOff() {
        // The trailing key and value turn hideCrosshair off for this stage, so raised sights must
        // leave both hooks returning false.
        Stage.local(10.5f, 10.5f, false, "hideCrosshair", false);
        Stage.raise();
        assertFalse(Patches.Crosshair.enter());
        assertFalse(Patches.VanillaReticle.enter());
    }
}
