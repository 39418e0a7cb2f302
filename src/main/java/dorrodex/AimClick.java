package dorrodex;

import zombie.characters.CharacterInputKeyBinding;
import zombie.characters.CharacterInputMode;
import zombie.characters.component.CharacterInputComponent;
import zombie.ui.UIManager;

/**
 * Turns a short right-button tap into a latched sights-up state while a longer hold falls through
 * to the game's own hold-to-aim.
 */
public final class AimClick {

    /** A press released after this is a hold, not a tap. */
    static final long TAP_MS = 250;

    /** Mouse button index of the right mouse button. */
    static final int RIGHT = 1;

    /** Click-aim option switch. */
    static volatile boolean enabled;
    /** Whether a sights lock is currently allowed. */
    static volatile boolean allowed;
    /** Why it is not allowed, for the log lines. */
    static volatile String blockedWhy = "";
    /** Whether sights are currently forced up. */
    static volatile boolean locked;

    /** When the right button last went down. */
    private static volatile long pressAt;
    /** Whether that press landed on the world (not over an inventory, cursor captured). */
    private static volatile boolean pressInWorld;
    /** Whether a right-button press is currently open. */
    private static volatile boolean pressDown;
    /**
     * Set once by fail and never cleared, so after one error click aiming stays off for the
     * session.
     */
    private static boolean failed;
    private static boolean hookLogged;
    private static boolean eventsLogged;
    private static boolean holdLogged;

    private AimClick() {}

    /** Mouse-button event. A press arms the stopwatch; a release within {@link #TAP_MS}
     *  is a tap, which toggles the sights lock. */
    public static void button(int button, boolean down) {
        try {
            // Checked before the one-time log, so other buttons never count as the events being
            // hooked.
            if (button != RIGHT || failed) {
                return;
            }
            if (!eventsLogged) {
                eventsLogged = true;
                Log.info("aim: mouse button events hooked (taps are timed from the events, not the per-frame poll)");
            }
            if (!enabled) {
                return;
            }
            long now = System.currentTimeMillis();
            if (down) {
                pressDown = true;
                pressAt = now;
                holdLogged = false;
                // Sampled at press time, so a cursor that moves onto an inventory before release
                // still counts as a world click.
                pressInWorld = inWorld();
                return;
            }
            // A release whose press came before the option was enabled, or was already consumed,
            // is dropped here.
            if (!pressDown) {
                return;
            }
            pressDown = false;
            long held = now - pressAt;
            // Exactly 250 ms still counts as a tap; 251 ms is a hold.
            if (held > TAP_MS) {
                // A hold: vanilla aiming handles it.
                return;
            }
            if (!pressInWorld) {
                Log.info("aim: click (" + held + " ms) over an inventory window / free cursor -> ignored");
                return;
            }
            // An existing lock is always dropped on a world tap, even while allowed is false.
            if (locked) {
                locked = false;
                Log.info("aim: click detected (" + held + " ms) -> sights lowered");
            } else if (allowed) {
                locked = true;
                Log.info("aim: click detected (" + held + " ms) -> sights up and locked");
            } else {
                Log.info("aim: click detected (" + held + " ms) -> ignored (" + blockedWhy + ")");
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** A click only counts when the mouse is not over an inventory and the cursor is captured
     *  by the game. */
    private static boolean inWorld() {
        if (UIManager.isMouseOverInventory()) {
            return false;
        }
        return VP.mouseCaptured();
    }

    /** Hook on {@code CharacterInputComponent.isForceAim}; {@code result} is the vanilla answer. */
    public static boolean forceAim(Object input, boolean result) {
        try {
            if (!hookLogged) {
                hookLogged = true;
                Log.info("aim: click-aim hook active on CharacterInputComponent.isForceAim (the aim key itself is not touched)");
            }
            // Clearing the latch here means switching the option off never leaves sights stuck up.
            if (failed || !enabled) {
                if (locked) {
                    locked = false;     // switched off while aiming: drop the latch
                }
                return result;
            }
            // Only keyboard-and-mouse input gets the latch; every other mode returns the game's
            // answer untouched.
            if (!(input instanceof CharacterInputComponent ci)
                    || ci.getInputMode() != CharacterInputMode.KEYBOARD) {
                return result;          // controller keeps vanilla hold-to-aim
            }
            // A lock that becomes disallowed is dropped on the next poll rather than waiting for a
            // tap.
            if (!allowed && locked) {
                locked = false;
                Log.info("aim: sights lock released (" + blockedWhy + ")");
            }
            // Logged once per press, and only when the aim key is really held in the world past
            // the tap window.
            if (pressDown && !holdLogged && !locked
                    && System.currentTimeMillis() - pressAt > TAP_MS
                    && CharacterInputKeyBinding.Aim.isKeyDownInWorld()) {
                holdLogged = true;
                Log.info("aim: hold detected -> vanilla hip aim");
            }
            // The latch can only add aiming; it never turns off aiming the game already wants.
            return result || locked;
        } catch (Throwable t) {
            fail(t);
            return result;
        }
    }

    /**
     * Logs only the first failure, but still forces enabled and locked off on every call.
     */
    private static void fail(Throwable t) {
        if (!failed) {
            failed = true;
            Log.error("click aiming (switched off; holding right mouse still aims)", t);
        }
        enabled = false;
        locked = false;
    }

    /** Drops the sights lock. */
    static void clear() {
        locked = false;
    }
}
