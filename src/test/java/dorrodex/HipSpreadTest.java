package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.World;
import viewpoint.gunplay.Gunplay;
import viewpoint.input.Look;
import zombie.characters.IsoPlayer;
import zombie.characters.skills.PerkFactory;
import zombie.inventory.types.HandWeapon;

// Job 16: a shot from the hip goes through the attack collision check with the view turned by a
// random angle inside the hip cone (the profile's 2.5 degrees, times 1.3 at Aiming level 0 while
// standing), then the view is turned back. The view looks up 0.9 rad, where a yaw step shows
// cos 0.9 of its size on screen.
class HipSpreadTest {
    /**
     * 0.9 rad keeps cos pitch near 0.62, far enough from 1 that a yaw offset not widened by 1 /
     * cos pitch fails the 90% "across" check.
     */
    private static final float YAW = 1f, PITCH = 0.9f;
    private IsoPlayer p;

    @BeforeEach
    void setUp() {
        p = Stage.local(10.5f, 10.5f, false);
        Stage.ticks(1);
        Look.yaw = YAW;
        Look.pitch = PITCH;
    }

    @AfterEach
    void reset() {
        Gunplay.ON.set(false);
        HipSpread.exit();
        Stage.reset();
    }

    /** One shot's offset {yaw as seen on screen, pitch / 0.75} in degrees; the view turned back after. */
    private float[] shot() {
        float yaw = Look.yaw, pitch = Look.pitch;
        Patches.HipFire.enter(p);
        // The yaw change is wrapped so a turn across the angle seam reads as a small offset, not
        // one near a full turn, then scaled by cos pitch to its size on screen.
        float[] off = {(float) Math.toDegrees(ADS.wrap(Look.yaw - yaw) * Math.cos(pitch)),
            (float) Math.toDegrees((Look.pitch - pitch) / 0.75f)};
        Patches.HipFire.exit();
        // Each shot must leave the view where it found it, or the next shot's offset would be
        // measured from a drifted view.
        assertEquals(yaw, Look.yaw, 1e-6f);
        assertEquals(pitch, Look.pitch, 1e-6f);
        return off;
    }

    /** Of 300 shots, the widest offset and the widest across and up (degrees, on screen). */
    private float[] spread() {
        // Starts at zero, so a run with no turn at all returns 0; the no-spread test relies on
        // that.
        float[] max = new float[3];
        for (int i = 0; i < 300; i++) {
            float[] o = shot();
            max[0] = Math.max(max[0], (float) Math.hypot(o[0], o[1]));
            max[1] = Math.max(max[1], Math.abs(o[0]));
            max[2] = Math.max(max[2], Math.abs(o[1]));
        }
        return max;
    }

    // Uniform over the cone, the widest of 300 comes within 5% of its edge (and within 10% across
    // and up: a yaw not widened by 1 / cos pitch stays under 62% across).
    private float widest() {
        return spread()[0];
    }

    @Test
    void hipShotIsTurnedInsideTheConeForTheCheckAndBackAfter() {
        Patches.HipFire.enter(p);
        assertTrue(Look.yaw != YAW || Look.pitch != PITCH, "view not turned");
        Patches.HipFire.exit();
        assertEquals(YAW, Look.yaw, 1e-6f);
        assertEquals(PITCH, Look.pitch, 1e-6f);

        // 2.5 * 1.3 = 3.25 degrees; the top bound allows only float rounding, the bottom is 95% of
        // it, 3.0875.
        float cone = 2.5f * 1.3f;
        float[] w = spread();
        assertTrue(w[0] <= cone * 1.0001f && w[0] > cone * 0.95f, "widest " + w[0] + " of " + cone);
        assertTrue(w[1] > cone * 0.9f && w[2] > cone * 0.9f, "across " + w[1] + ", up " + w[2]);
    }

    // Walking, running and sprinting widen the cone 1.5, 2 and 2.5 times; each Aiming level
    // narrows it by 0.075 of its size from 1.3, down to 0.55.
    @Test
    void coneIsWidenedByMovementAndNarrowedBySkill() {
        float base = 2.5f;
        // Level 4 takes 4 * 0.075 = 0.3 off 1.3, leaving 1.0; level 10 would take 0.75, which is
        // where the floor of 0.55 lies.
        float[][] cases = { // moving, running, sprinting, Aiming level, factor
            {1, 0, 0, 0, 1.5f * 1.3f}, {1, 1, 0, 0, 2f * 1.3f}, {1, 1, 1, 0, 2.5f * 1.3f},
            {0, 0, 0, 4, 1.3f - 0.3f}, {1, 1, 1, 10, 2.5f * 0.55f},
        };
        for (float[] c : cases) {
            p.setPlayerMoving(c[0] > 0);
            p.setRunning(c[1] > 0);
            p.setSprinting(c[2] > 0);
            p.setPerkLevel(PerkFactory.Perks.Aiming, (int) c[3]);
            float cone = base * c[4], w = widest();
            assertTrue(w <= cone * 1.0001f && w > cone * 0.95f, java.util.Arrays.toString(c) + ": widest " + w);
        }
    }

    // No turn when Viewpoint's gunplay already spreads hip fire, with the sights up, for a
    // melee weapon, for another character, or with the setting off.
    @Test
    void noSpreadFromGunplayRaisedSightsMeleeOthersOrTheSettingOff() {
        Gunplay.ON.set(true);
        assertEquals(0f, widest());
        Gunplay.ON.set(false);

        // A plain Object checks that a non-player argument is let through with no turn.
        Object[] others = {World.other(12.5f, 10.5f, 0f, false), new Object()};
        for (Object o : others) {
            Patches.HipFire.enter(o);
            assertEquals(YAW, Look.yaw);
            assertEquals(PITCH, Look.pitch);
            Patches.HipFire.exit();
        }

        ((HandWeapon) p.getPrimaryHandItem()).setRanged(false);
        assertEquals(0f, widest());
        ((HandWeapon) p.getPrimaryHandItem()).setRanged(true);

        Api.setSettings(Stage.table("hipSpread", false));
        assertEquals(0f, widest());
        Api.setSettings(Stage.table());

        Look.pitch = 0f;
        Stage.raise();
        float yaw = Look.yaw, pitch = Look.pitch;
        Patches.HipFire.enter(p);
        assertEquals(yaw, Look.yaw);
        assertEquals(pitch, Look.pitch);
        Patches.HipFire.exit();
    }

    // A turn whose exit never came is undone by the next frame once 50 ms have passed, and a
    // second shot first undoes the first one's turn.
    @Test
    void aTurnLeftBehindIsUndone() throws InterruptedException {
        Patches.HipFire.enter(p);
        // The second enter undoes the first turn before making its own, so one exit brings the
        // view back to YAW.
        Patches.HipFire.enter(p);
        float yaw = Look.yaw;
        HipSpread.exit();
        assertEquals(YAW, Look.yaw, 1e-6f, "turned from " + yaw);

        Patches.HipFire.enter(p);
        // This frame comes before 50 ms have passed, so the turn must still be there; the 60 ms
        // sleep passes the limit.
        Host.frame();
        assertTrue(Look.yaw != YAW || Look.pitch != PITCH, "undone too early");
        Thread.sleep(60);
        Host.frame();
        assertEquals(YAW, Look.yaw, 1e-6f);
        assertEquals(PITCH, Look.pitch, 1e-6f);
    }
}
