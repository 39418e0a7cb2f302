package dorrodex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.viewpointmovement.core.CameraBridge;

import viewpoint.core.View;
import viewpoint.input.Eye;

// Job 1: the mod loads and binds to Viewpoint.
class LoadTest {

    @BeforeEach
    void reset() {
        View.enabled = true;
        View.thirdPerson = false;
        // Every bridge field goes back to zero, so a lean set by one test never shows in the next.
        CameraBridge.leanX = CameraBridge.leanY = CameraBridge.leanDrop = CameraBridge.dip = CameraBridge.roll = 0f;
        // A 1.6 m eye sits well above the 0.2 m cut-off, so a test starts with a usable eye.
        Eye.motion().update(0f, 0f, 1.6f, 0f, 1.6f, false, 1f);
    }

    @AfterEach
    void restore() {
        // These are statics shared with other test classes, so they are reset again after each
        // test.
        reset();
    }

    @Test
    void mainBindsToViewpointAndFollowsItsView() {
        Main.main(new String[0]);

        assertTrue(Api.available());
        assertEquals(Main.VERSION, Api.version());
        assertTrue(Api.viewOn());
        assertTrue(Api.firstPerson());

        View.thirdPerson = true;
        assertTrue(Api.viewOn());
        assertFalse(Api.firstPerson());

        View.enabled = false;
        View.thirdPerson = false;
        assertFalse(Api.viewOn());
        assertFalse(Api.firstPerson());
    }

    // The eye state is read live from Viewpoint's own eye-motion object, and a low eye counts as none.
    @Test
    void eyeStateIsReadFromViewpointsEyeMotion() {
        Main.main(new String[0]);
        float[] out = new float[4];

        // Updated after the bind: the bridge must see the new values, not a copy from init.
        Eye.motion().update(0.1f, -0.2f, 1.7f, 0.05f, 1.5f, false, 1f);
        assertTrue(VP.eyeState(out));
        // Only the first four values go into out; the fifth value, the flag and the last argument
        // are not reported.
        assertArrayEquals(new float[] { 0.1f, -0.2f, 1.7f, 0.05f }, out, 1e-6f);

        // 0.2 m or lower is no usable eye (the head-bone eye is used instead).
        Eye.motion().update(0f, 0f, 0.2f, 0f, 0.2f, true, 0f);
        assertFalse(VP.eyeState(out));
    }

    // Advanced Movement writes its lean into Viewpoint's eye, so only its roll is added here,
    // unless the lean is asked for (peek) - then with the crouch dip added to the drop.
    @Test
    void advancedMovementOffsetsSkipTheLeanItAlreadyPutInTheEye() {
        Main.main(new String[0]);
        CameraBridge.leanX = 0.3f;
        CameraBridge.leanY = -0.1f;
        CameraBridge.leanDrop = 0.05f;
        CameraBridge.dip = 0.02f;
        CameraBridge.roll = 0.2f;
        // Filled with 9s so the check shows every slot is written, including the zeros.
        float[] out = { 9f, 9f, 9f, 9f };

        assertTrue(VP.movementOffsets(out));
        assertArrayEquals(new float[] { 0f, 0f, 0f, 0.2f }, out, 1e-6f);

        assertTrue(VP.movementOffsets(out, true));
        // The drop reported is 0.05 + 0.02 = 0.07: the crouch dip is added to the lean drop.
        assertArrayEquals(new float[] { 0.3f, -0.1f, 0.07f, 0.2f }, out, 1e-6f);
    }
}
