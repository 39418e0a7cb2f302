package dorrodex;

import zombie.characters.IsoPlayer;
import zombie.characters.skills.PerkFactory;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;

public final class HipSpread {

    /** Whether a spread offset is currently applied to the view. */
    static volatile boolean active;
    static volatile float offYaw, offPitch;
    static volatile long setNs;
    static float lastConeDeg;

    private HipSpread() {}

    /** Offsets the view by a random angle inside the hip-fire cone. */
    public static void enter(Object owner) {
        // Undoes any earlier offset first, so offsets never stack across shots.
        if (active) {
            restore();
        }
        try {
            if (!ADS.S.hipSpread || !ADS.S.enabled || !VP.ok || !VP.viewOn()) {
                return;
            }
            // Skipped in that case so hip fire is not spread twice.
            if (VpCompat.viewpointSpreadsHip()) {
                return;   // Viewpoint already spreads hip fire
            }
            IsoPlayer p = IsoPlayer.players[0];
            if (p == null || owner != p) {
                return;
            }
            InventoryItem w = p.getPrimaryHandItem();
            if (!(w instanceof HandWeapon) || !((HandWeapon) w).isRanged()) {
                return;
            }
            float hip = 1f - ADS.viewE();
            if (hip <= 0.02f) {
                return;
            }
            // Movement widens the cone, Aiming skill narrows it.
            float move = p.isSprinting() ? 2.5f : p.isRunning() ? 2.0f
                    : p.isPlayerMoving() ? 1.5f : 1.0f;
            // Level 0 gives 1.3; the 0.55 floor is reached at level 10.
            float skill = Math.max(0.55f, 1.3f - 0.075f * p.getPerkLevel(PerkFactory.Perks.Aiming));
            // With cone 4, fully hip, running at level 0: 4 × 1 × 2.0 × 1.3 = 10.4 degrees.
            float coneDeg = ADS.P.hipCone * hip * (move * skill);
            lastConeDeg = coneDeg;
            if (!(coneDeg > 0.01f)) {
                return;
            }
            // Uniform in the cone's area, yaw widened by 1/cos(pitch) so the circle stays round on screen.
            double r = Math.toRadians(coneDeg) * Math.sqrt(Math.random());
            double phi = Math.random() * Math.PI * 2.0;
            float pitch = VP.pitch();
            // The 0.25 floor caps the yaw widening at 4× near straight up or down.
            float dh = (float) (r * Math.cos(phi) / Math.max(0.25, Math.cos(pitch)));
            // Vertical spread is scaled to 75% of the horizontal.
            float dp = (float) (r * Math.sin(phi) * 0.75);
            offYaw = dh;
            offPitch = dp;
            VP.setYaw(ADS.wrap(VP.yaw() + dh));
            VP.setPitch(pitch + dp);
            setNs = System.nanoTime();
            active = true;
        } catch (Throwable t) {
            Log.error("hip spread", t);
        }
    }

    public static void exit() {
        if (active) {
            restore();
        }
    }

    /** Undoes an offset that has stayed applied for more than 50 ms. */
    static void failsafe() {
        // Covers a missed exit so the view cannot drift permanently.
        if (active && System.nanoTime() - setNs > 50_000_000L) {
            restore();
        }
    }

    private static void restore() {
        // Cleared before the camera calls, so a failed restore is not retried and the offsets are
        // dropped.
        active = false;
        try {
            VP.setYaw(ADS.wrap(VP.yaw() - offYaw));
            VP.setPitch(VP.pitch() - offPitch);
        } catch (Throwable t) {
            Log.error("hip spread restore", t);
        }
        offYaw = 0f;
        offPitch = 0f;
    }
}
