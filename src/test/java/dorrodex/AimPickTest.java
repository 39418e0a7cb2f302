package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.World;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.core.View;
import viewpoint.input.CrosshairAim;
import viewpoint.input.FreeCam;
import viewpoint.input.Look;
import viewpoint.render.MousePick;
import zombie.characters.IsoPlayer;

// Job 24: with the sights (partly) up, a crosshair pick right at the player - on the gun itself -
// is dropped before Viewpoint's aim snapshot, so the shot takes the game's own aim instead.
class AimPickTest {

    private IsoPlayer p;

    @BeforeEach
    void reset() {
        World.clear();
        World.build(0, 0, 20, 20);
        p = World.local(10.5f, 10.5f, 0f, false);
        View.enabled = true;
        View.thirdPerson = false;
        FreeCam.active = false;
        Look.yaw = 0f;
        Look.pitch = 0f;
        MousePick.aimHit = null;
        Main.main(new String[0]);
        Api.setSuspended(false);
        KahluaTable st = new KahluaTable();
        st.rawset("speedMul", 4.0);
        Api.setSettings(st);
        KahluaTable pr = new KahluaTable();
        pr.rawset("weaponId", "Base.AssaultRifle");
        pr.rawset("adsTime", 0.3);
        Api.setProfile(pr);
        lower();
    }

    @AfterEach
    void restore() {
        lower();
        MousePick.aimHit = null;
        Api.clearProfile();
        World.clear();
    }

    private static void lower() {
        Api.setWant(false);
        // This waits up to 400 steps for both state 0 and a fully lowered eShared.
        for (int i = 0; i < 400 && (ADS.state != 0 || ADS.eShared > 0f); i++) step();
    }

    /** Raises until the sights have started to come up. */
    private static void raiseALittle() {
        Api.setWant(true);
        for (int i = 0; i < 400 && !(ADS.eShared > 0.02f); i++) step();
        assertTrue(ADS.eShared > 0.02f, "sights did not start up: " + ADS.lastIssue);
        // With no further frames, eShared stays where it stopped, between 0 and 1.
        Api.setWant(false);   // no more frames run while the picks are checked
    }

    private static void step() {
        Host.frame();
        try {
            // A short sleep keeps consecutive frames apart in time.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Viewpoint's aim snapshot for a pick at (x, y, z), with the mod's hook on entry. */
    private static void snapshot(IsoPlayer shooter, double x, double y, double z) {
        MousePick.aimHit = new MousePick.Hit(x, y, z);
        // The hook must run before CrosshairAim.snapshot, because that call reads
        // MousePick.aimHit.
        Patches.AimSnapshot.enter(shooter);
        CrosshairAim.snapshot(0, shooter);
    }

    @Test
    void nearPickIsDroppedWhileTheSightsComeUp() {
        raiseALittle();
        assertTrue(ADS.eShared < 1f);
        int dropped = AimPick.dropped;

        snapshot(p, 11.0, 10.6, 0.0);           // half a tile ahead: on the gun
        assertNull(MousePick.aimHit);
        assertFalse(CrosshairAim.fromPick);
        assertEquals(dropped + 1, AimPick.dropped);

        snapshot(p, 18.0, 10.5, 0.0);           // out in the world: kept
        assertTrue(CrosshairAim.fromPick);
        assertEquals(18.0, CrosshairAim.aimX);
    }

    // The distance is the horizontal one (1.2 tiles, both axes together); height does not count.
    @Test
    void nearMeansWithinAHorizontalRadius() {
        raiseALittle();
        // hypot(0.8, 0.8) is about 1.13, inside the 1.2 radius.
        snapshot(p, 10.5 + 0.8, 10.5 + 0.8, 0.0);    // 1.13 tiles off the diagonal
        assertNull(MousePick.aimHit);
        snapshot(p, 10.5 + 0.5, 10.5, 1.0);          // a level up, right above the gun
        assertNull(MousePick.aimHit);
        // hypot(1.0, 0.7) is about 1.22, just outside the radius.
        snapshot(p, 10.5 + 1.0, 10.5 + 0.7, 0.0);    // 1.22 tiles
        assertNotNull(MousePick.aimHit);
        // A pick 1.25 tiles away on one axis alone is also outside.
        snapshot(p, 10.5, 10.5 - 1.25, 0.0);
        assertNotNull(MousePick.aimHit);
    }

    // Only the local player's shot, and only with the sights on their way up.
    @Test
    void pickIsKeptWithSightsDownOrForAnotherPlayer() {
        assertEquals(0f, ADS.eShared);
        // With the sights fully down, even a pick half a tile away is kept.
        snapshot(p, 11.0, 10.5, 0.0);
        assertTrue(CrosshairAim.fromPick);

        raiseALittle();
        IsoPlayer other = World.other(12.5f, 10.5f, 0f, false);
        snapshot(other, 13.0, 10.5, 0.0);
        assertTrue(CrosshairAim.fromPick);
        assertSame(other, CrosshairAim.shooter);
    }
}
