package dorrodex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import viewpoint.input.Look;
import zombie.characters.CharacterInputKeyBinding;
import zombie.characters.CharacterInputMode;
import zombie.characters.component.CharacterInputComponent;
import zombie.ui.UIManager;

// Job 4: click-to-aim - a short right-button tap latches the sights up (the game's force-aim
// answer), a longer hold is the game's own hold-to-aim.
class AimClickTest {

    private static final int RIGHT = 1, LEFT = 0;
    private CharacterInputComponent input;

    @BeforeEach
    void reset() {
        // Main.main sets the mod up afresh for each test.
        Main.main(new String[0]);   // the mod loaded and bound to Viewpoint (its mouse grab)
        UIManager.setMouseOverInventory(false);
        Look.captured = true;
        CharacterInputKeyBinding.Aim.setKeyDownInWorld(false);
        // Close any press another test left open, without latching, then start clean.
        Api.setClickAim(true);
        // With aiming not allowed, this tap closes any press left open without latching.
        // clearAimLock then drops any latch already set.
        Api.setAimAllowed(false, "reset");
        tap();
        Api.clearAimLock();
        Api.setAimAllowed(true, "");
        input = new CharacterInputComponent();
    }

    @AfterEach
    void restore() {
        Api.setClickAim(false);
        UIManager.setMouseOverInventory(false);
        Look.captured = true;
    }

    private static void press() {
        Patches.AimButton.enter(RIGHT, true);
    }

    private static void release() {
        Patches.AimButton.enter(RIGHT, false);
    }

    private static void tap() {
        press();
        release();
    }

    @Test
    void tapLatchesSightsHoldDoesNotAndInventoryClicksAreIgnored() throws InterruptedException {
        tap();
        assertTrue(Api.aimLocked());
        // The force-aim poll runs here first, as the game would run it.
        Patches.AimLock.exit(input, false);
        assertTrue(AimClick.forceAim(input, false));     // the game is told to aim

        press();
        // Pressing for longer than TAP_MS makes this a hold, and a hold leaves the latch
        // unchanged.
        Thread.sleep(AimClick.TAP_MS + 60);
        release();                                        // a hold: the latch stays as it was
        assertTrue(Api.aimLocked());

        tap();                                            // a second tap lowers the sights
        assertFalse(Api.aimLocked());
        assertFalse(AimClick.forceAim(input, false));

        // A press over the inventory is not counted.
        UIManager.setMouseOverInventory(true);
        tap();
        assertFalse(Api.aimLocked());

        UIManager.setMouseOverInventory(false);
        tap();
        Api.clearAimLock();
        assertFalse(Api.aimLocked());
    }

    // Where the press landed decides, not where it was let go; only the right button counts, and
    // only a press seen while the option was on.
    @Test
    void onlyRightButtonPressesInTheWorldCount() {
        UIManager.setMouseOverInventory(true);
        // The press over the inventory decides the outcome, even though the release lands in the
        // world.
        press();
        UIManager.setMouseOverInventory(false);
        release();
        assertFalse(Api.aimLocked());

        press();
        // The press in the world decides the outcome, so a release over the inventory still
        // latches.
        UIManager.setMouseOverInventory(true);
        release();
        assertTrue(Api.aimLocked());
        UIManager.setMouseOverInventory(false);
        Api.clearAimLock();

        // With no captured look, the cursor is free and taps are ignored.
        Look.captured = false;                  // a free cursor, not the game's view
        tap();
        assertFalse(Api.aimLocked());
        Look.captured = true;

        Patches.AimButton.enter(LEFT, true);
        Patches.AimButton.enter(LEFT, false);
        assertFalse(Api.aimLocked());

        Api.setClickAim(false);
        // A press made while the option was off does not count at release, even with the option
        // back on.
        press();
        Api.setClickAim(true);
        release();
        assertFalse(Api.aimLocked());
    }

    // No latch while aiming is not allowed: a tap is ignored, and a latch already up drops at the
    // next force-aim poll; switching the option off drops it too.
    @Test
    void latchFollowsPermissionAndTheOption() {
        Api.setAimAllowed(false, "in a vehicle");
        tap();
        assertFalse(Api.aimLocked());

        Api.setAimAllowed(true, "");
        tap();
        assertTrue(Api.aimLocked());
        Api.setAimAllowed(false, "in a vehicle");
        // The latch drops at this poll once aiming is not allowed.
        Patches.AimLock.exit(input, false);
        assertFalse(Api.aimLocked());

        Api.setAimAllowed(true, "");
        tap();
        Api.setClickAim(false);
        assertFalse(Api.aimLocked());
        assertFalse(AimClick.forceAim(input, false));
    }

    // The latch only adds aiming, and only for keyboard and mouse.
    @Test
    void latchOnlyAddsAimingForKeyboardAndMouse() {
        // The second argument is the game's own aim, and forceAim never turns it off.
        assertTrue(AimClick.forceAim(input, true));       // the game aims on its own: kept

        tap();
        // On a controller the latch does not force aiming but stays set, and it applies again back
        // on keyboard.
        input.setInputMode(CharacterInputMode.CONTROLLER);
        assertFalse(AimClick.forceAim(input, false));
        assertTrue(Api.aimLocked());
        input.setInputMode(CharacterInputMode.KEYBOARD);
        assertTrue(AimClick.forceAim(input, false));
    }
}
