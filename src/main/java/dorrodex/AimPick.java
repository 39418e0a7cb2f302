package dorrodex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;

/**
 * While ADS, clears Viewpoint's {@code MousePick.aimHit} when the pick lies
 * closer than {@link #MIN_DIST} to the local player, so such a shot falls back
 * to vanilla aiming instead of converging on the gun.
 */
public final class AimPick {

    /** Picks closer than this (in tiles, horizontally) to the player are dropped. */
    static final double MIN_DIST = 1.2;

    private static Field aimHit;
    private static Method hitX;
    private static Method hitY;
    private static volatile boolean broken;
    /** Frames in which the pick was dropped. */
    static volatile int dropped;

    /**
     * Runs before the snapshot so a dropped pick is not seen by that frame's shot.
     */
    public static void beforeSnapshot(Object character) {
        // Written as !(x > 0.02f) so a NaN blend also skips.
        if (broken || !(ADS.eShared > 0.02f) || character == null
                || character != IsoPlayer.players[0]) {
            return;   // only the local player
        }
        try {
            if (aimHit == null) {
                aimHit = VP.cls("viewpoint.render.MousePick").getField("aimHit");
            }
            Object pick = aimHit.get(null);
            if (pick == null) {
                return;
            }
            if (hitX == null) {
                // Resolved from the first pick's runtime class and reused, which assumes aimHit
                // always holds the same class.
                hitX = pick.getClass().getMethod("x");
                hitY = pick.getClass().getMethod("y");
            }
            double dx = ((Number) hitX.invoke(pick)).doubleValue() - ((IsoGameCharacter) character).getX();
            double dy = ((Number) hitY.invoke(pick)).doubleValue() - ((IsoGameCharacter) character).getY();
            // Squared distances avoid a square root; 1.2 tiles gives a threshold of 1.44.
            if (dx * dx + dy * dy < MIN_DIST * MIN_DIST) {
                aimHit.set(null, null);
                dropped++;
            }
        } catch (Throwable t) {
            // Any reflection or cast error stops the pick check for the session.
            broken = true;
            Log.error("aim pick (shots may converge on the gun while ADS)", t);
        }
    }

    private AimPick() {}
}
