package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.World;
import viewpoint.input.Look;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoGridSquare.Edge;
import zombie.iso.Vector3;
import zombie.network.GameClient;
import zombie.vehicles.BaseVehicle;

// Job 15: other players' guns (RemotePresence, through the presence tick and the skeleton-posed
// hook on their skeletons) and their aim pitch sent by the Lua side (RemoteAim). The viewer
// stands at (10.5, 3.5); the other player (slot 1, online id 1) at (10.5, 10.5) faces +x with
// its rifle level at the hip, muzzle 0.83 m ahead.
class RemoteTest {
    private IsoPlayer me, other;

    @BeforeEach
    void setUp() {
        me = Stage.local(10.5f, 3.5f, false);
        other = World.other(10.5f, 10.5f, 0f, false);
    }

    @AfterEach
    void reset() {
        Stage.reset();
    }

    /** The other player's barrel pitch in degrees, from its shot's direction (z in levels). */
    private double pitchDeg() {
        Vector3 d = World.muzzle(other)[1];
        // z is in levels; scaling it by SQRT6 gives a slope in metres, so the angle compares
        // directly with the sent degrees.
        return Math.toDegrees(Math.atan2(d.z * VP.SQRT6, Math.hypot(d.x, d.y)));
    }

    private void online() {
        GameClient.client = true;
        GameClient.instance = new GameClient();
        // Both players go in the client's list, so online id 1 in setRemoteAim names the other
        // player.
        GameClient.instance.getPlayers().add(me);
        GameClient.instance.getPlayers().add(other);
    }

    @Test
    void otherPlayersGunFollowsItsSentPitchAndIsPulledBackFromAWall() {
        online();
        Look.pitch = 0.3f;
        Double sent = Api.viewPitchDeg();
        assertEquals(Math.toDegrees(0.3f), sent, 1e-4);
        // The arguments are the online id, the pitch in degrees and whether the sender is aiming.
        Api.setRemoteAim(1.0, sent, true);
        // Forty ticks let the eased pitch settle to within 0.5 degrees.
        Stage.ticks(40);
        assertEquals(sent, pitchDeg(), 0.5);

        Api.setRemoteAim(1.0, 0.0, true);
        Stage.ticks(40);
        float free = World.muzzle(other)[0].x;
        World.edgeAhead(other, 1, Edge.WALL);
        Stage.ticks(20);
        // The wall stands at x = 11, and the muzzle has to stay short of it.
        assertTrue(World.muzzle(other)[0].x < 11f, "muzzle " + World.muzzle(other)[0].x + " (free " + free + ")");
    }

    // The gun pulled back from the wall is bent; its shot still goes along the line it aims.
    @Test
    void shotOfAPulledBackGunGoesAlongItsAimedLine() {
        World.edgeAhead(other, 1, Edge.WALL);
        Stage.ticks(20);
        Vector3[] shot = World.muzzle(other);
        // Pulled back from the wall, the barrel tilts upward by a slope of more than 0.2.
        assertTrue(shot[1].z * VP.SQRT6 > 0.2f, "bent barrel " + shot[1].z);
        // exit rewrites the direction in place to the aimed line, which is level along +x.
        Patches.LeanMuzzle.exit(other.getBallisticsController(), shot[0], shot[1]);
        assertEquals(1f, shot[1].x, 1e-4f);
        assertEquals(0f, shot[1].y, 1e-4f);
        assertEquals(0f, shot[1].z, 1e-4f);
    }

    // An animation holding the gun 20 degrees down: the sent pitch is taken up and given back
    // smoothly from the animation's own line, never in one jump.
    @Test
    void aimTurnsSmoothlyFromAndBackToATiltedAnimation() {
        online();
        // Rotating bone 0 by 20 degrees holds the gun 20 degrees down, as checked on tilted below.
        other.getAnimationPlayer().getLocalTransform(0).rotateLocalX((float) Math.toRadians(20));
        Stage.ticks(1);
        double last = pitchDeg(), tilted = last, step = 0;
        for (int i = 0; i < 80; i++) {
            // The sender aims for the first 40 ticks and stops for the last 40.
            Api.setRemoteAim(1.0, 10.0, i < 40);
            Stage.ticks(1);
            step = Math.max(step, Math.abs(pitchDeg() - last));
            last = pitchDeg();
            if (i == 39) assertEquals(10.0, last, 0.5);
        }
        assertEquals(-20.0, tilted, 0.5);
        assertEquals(tilted, last, 0.1);
        // From -20 to 10 degrees is 30 degrees, so a step limit of 6 degrees means at least five
        // ticks each way.
        assertTrue(step < 6, "jump of " + step + " degrees");
    }

    // Only players near the viewer (40 m, 1.5 levels), on foot and aiming a firearm are handled,
    // and none when the setting for other players is off.
    @Test
    void onlyNearbyPlayersOnFootAimingAFirearmAreHandled() {
        Runnable[] cases = {
            () -> other.setPosition(50.5f, 10.5f, 0f),
            () -> other.setPosition(10.5f, 10.5f, 2f),
            () -> other.setVehicle(new BaseVehicle(10.5f, 10.5f, 0f, 0f, 4.5f, 1.8f)),
            () -> ((HandWeapon) other.getPrimaryHandItem()).setAimedFirearm(false),
            () -> Api.setSettings(Stage.table("presenceOthers", false)),
        };
        for (int i = 0; i < cases.length; i++) {
            // The world is rebuilt 60 squares wide for each case, so x = 50.5 stays inside it.
            World.build(0, 0, 60, 20).floor(0, 0, 60, 20, 2);
            cases[i].run();
            float free = World.muzzle(other)[0].x - other.getX();
            World.edgeAhead(other, 1, Edge.WALL);
            Stage.ticks(15);
            // An unchanged muzzle offset in front of a wall means the player was not handled.
            assertEquals(free, World.muzzle(other)[0].x - other.getX(), 1e-4f, "case " + i);
            Stage.reset();
            // The reset clears both players, so they are placed again.
            setUp();
        }
    }

    // A pitch row is followed only while under 2.5 s old and both sides say the player aims;
    // otherwise the gun goes back to the animation's line. A player unheard for 60 s is dropped
    // when another's row comes; unknown ids change nothing.
    @Test
    @SuppressWarnings("unchecked")
    void aimRowsAreFollowedOnlyWhileFreshAndAimingAndDroppedWhenLongStale() throws Exception {
        online();
        // Id 7 names no player; the row for it must change nothing.
        Api.setRemoteAim(7.0, 30.0, true);
        Api.setRemoteAim(1.0, 30.0, false);
        Stage.ticks(20);
        assertEquals(0.0, pitchDeg(), 0.1, "sender not aiming");

        Api.setRemoteAim(1.0, 30.0, true);
        other.setAiming(false);
        Stage.ticks(20);
        assertEquals(0.0, pitchDeg(), 0.1, "not aiming here");

        other.setAiming(true);
        Stage.ticks(40);
        assertEquals(30.0, pitchDeg(), 0.5);
        java.lang.reflect.Field f = RemoteAim.class.getDeclaredField("byId");
        f.setAccessible(true);
        java.util.Map<?, RemoteAim.State> rows = (java.util.Map<?, RemoteAim.State>) f.get(null);
        // Ageing the stamp by STALE_NS makes the row stale.
        rows.get(1).stampNs -= RemoteAim.STALE_NS;
        Stage.ticks(40);
        assertEquals(0.0, pitchDeg(), 0.1, "stale row");

        // A further 60 s passes the drop limit; the drop happens on player 2's row, so only id 2
        // remains.
        rows.get(1).stampNs -= 60_000_000_000L;
        GameClient.instance.getPlayers().add(World.player(2, 14.5f, 10.5f, 0f, 0f, false));
        Api.setRemoteAim(2.0, 10.0, true);
        assertEquals(java.util.Set.of(2), rows.keySet());
    }
}
