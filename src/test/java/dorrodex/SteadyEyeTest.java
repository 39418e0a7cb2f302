package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viewpointmovement.core.CameraBridge;

import host.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import viewpoint.input.Eye;
import viewpoint.input.EyePoint;

import zombie.characters.IsoPlayer;

/** Job 18: the steady eye and held head while the sights are up, and the eye placed for a lean. */
class SteadyEyeTest {
    private IsoPlayer p;

    @BeforeEach
    void rifle() {
        p = Stage.local(10.5f, 10.5f, false);
    }

    @AfterEach
    void lower() {
        // Static and changed by a test, so it is put back to the stub's starting value.
        CameraBridge.share = 1f;
        Stage.reset();
    }

    // EyeMotionUpdate.enter hands its arguments on as the loader writes them back.
    @Test
    void eyeHeldSteadyOnlyWhileUp() {
        // Two frames with the sights down, so the first checks see the lowered state.
        Host.frames(2);
        assertFalse(VpCompat.steadyEye(false));
        assertEquals(0.8f, VpCompat.headFollow(0.8f), 1e-6f);
        Stage.raise();
        assertTrue(VpCompat.steadyEye(false));
        assertEquals(0f, VpCompat.headFollow(0.8f), 1e-6f);
        // The exit hook taps the updated eye motion for the sights.
        Patches.EyeMotionUpdate.exit(Eye.motion());
        assertTrue(EyeTap.valid);
    }

    @Test
    void eyeMovedByTheLeanShareViewpointLeftOut() {
        Stage.raise();
        CameraBridge.leanX = 0.4f;
        CameraBridge.share = 0.25f;
        EyePoint eye = new EyePoint();
        Eye.place(p, eye);
        float before = eye.eyeX;
        Patches.EyePlace.exit(p, eye);
        // The bridge wrote only 0.25 of the 0.4 m lean, so the remaining 0.75 × 0.4 = 0.3 m is
        // taken off eyeX.
        assertEquals(before - 0.3f, eye.eyeX, 1e-4f);
        // Prone: Advanced Movement keeps the eye where it is.
        CameraBridge.prone = true;
        Eye.place(p, eye);
        Patches.EyePlace.exit(p, eye);
        // Prone, eyeX is left as Viewpoint placed it.
        assertEquals(before, eye.eyeX, 1e-4f);
    }
}
