package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.World;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.input.Eye;
import viewpoint.input.Look;
import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.iso.IsoGridSquare;
import zombie.iso.Vector3;
import zombie.network.GameClient;

// Jobs 3, 14 and 25: ADS's pose on the stand-in world, the hooks called as the game calls them.
class AdsPoseTest {
    /**
     * Multiplies a world z so it compares with the heights in metres that assertOnEye takes.
     */
    private static final double S6 = 2.4494896;

    @AfterEach
    void reset() {
        Stage.reset();
        Api.clearProfile();
    }

    /** The local player with the rifle at level z facing angle; settings (sway off) and profile from Lua. */
    private static IsoPlayer player(float z, float angle, KahluaTable st, Object... prof) {
        World.clear();
        World.build(0, 0, 20, 20);
        IsoPlayer p = World.player(0, 10.5f, 10.5f, z, angle, false);
        Main.main(new String[0]);
        Look.yaw = angle;
        Look.pitch = 0f;
        st.rawset("sway", false);
        Api.setSettings(st);
        KahluaTable t = new KahluaTable();
        t.rawset("weaponId", "Base.AssaultRifle");
        t.rawset("adsTime", 0.05);
        for (int i = 0; i < prof.length; i += 2) t.rawset(prof[i], prof[i + 1]);
        Api.setProfile(t);
        return p;
    }

    private static double state(String key) {
        return (Double) Api.getState(new KahluaTable()).rawget(key);
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Sights up on the eye (ex, ey, eu: world, height in metres): Sight.ray starts at the eye plus the
     * view times relief and runs along the view, the rifle's muzzle hangs SIGHT_Z straight under that
     * line (so the line is the rear sight's and the gun is not rolled), no misalignment, dot centred.
     */
    private static void assertOnEye(IsoPlayer p, double ex, double ey, double eu, double relief) {
        assertOnEye(p, ex, ey, eu, relief, World.SIGHT_Z);
    }

    /** As above, with the line that height (metres) over the bore. */
    private static void assertOnEye(IsoPlayer p, double ex, double ey, double eu, double relief, double height) {
        double y = Look.yaw, pt = Look.pitch;
        // View, up and right unit vectors from yaw and pitch. They are orthogonal, so dot products
        // split an offset along them.
        double[] v = {Math.cos(pt) * Math.cos(y), Math.cos(pt) * Math.sin(y), Math.sin(pt)};
        double[] up = {-Math.sin(pt) * Math.cos(y), -Math.sin(pt) * Math.sin(y), Math.cos(pt)};
        double[] right = {Math.sin(y), -Math.cos(y), 0};
        double[] r = new double[7];
        // ADS.lastIssue explains a false ray.
        assertTrue(Sight.ray(r), ADS.lastIssue);
        double[] eye = {ex, ey, eu};
        for (int i = 0; i < 3; i++) {
            // The ray starts relief metres along the view from the eye.
            assertEquals(eye[i] + v[i] * relief, r[i], 2e-3);
            assertEquals(v[i], r[i + 3], 1e-3);
        }
        Vector3 m = World.muzzle(p)[0];
        // The muzzle's offset from the ray's start, with z in metres.
        double[] d = {m.x - r[0], m.y - r[1], m.z * S6 - r[2]};
        // The muzzle lies 0.55 m ahead along the view.
        assertEquals(0.55, dot(d, v), 0.015);
        assertEquals(-height, dot(d, up), 3e-3);
        assertEquals(0, dot(d, right), 3e-3);
        assertEquals(0, state("misalign"), 0.05);
        assertEquals(0, state("dotX"), 0.01);
        assertEquals(0, state("dotY"), 0.01);
    }

    private static void assertOnDrawnEye(IsoPlayer p, double relief) {
        float[] e = Host.DRAWN;
        assertOnEye(p, e[0], e[1], e[2] * S6, relief);
    }

    // Job 3, on level 1 facing 2.3 rad. At the hip the view is turned right of and above the gun, so the
    // gun's dot shows left of and below the centre (x right, y down, half screen heights); raised, the
    // rear sight sits on the eye's view ray at the relief (0.1 m times ironDistance 1.5).
    @Test
    void sightsComeOntoTheEyeAlongTheView() {
        KahluaTable st = new KahluaTable();
        st.rawset("ironDistance", 1.5);
        IsoPlayer p = player(1f, 2.3f, st, "sz", (double) World.SIGHT_Z, "relief", 0.1);
        Look.yaw = 1.8f;
        Look.pitch = 0.45f;
        Host.frames(5);
        // tan 35° is half of the 70° view; dot positions count in half screen heights.
        double t = Math.tan(Math.toRadians(35));
        // Yaw 1.8 against facing 2.3 is 0.5 rad: 0.546 / 0.900 / 0.700 ≈ 0.866, negative as the
        // dot is left.
        assertEquals(-Math.tan(0.5) / Math.cos(0.45) / t, state("dotX"), 0.01);
        // tan 0.45 / tan 35° ≈ 0.483 / 0.700 ≈ 0.690.
        assertEquals(Math.tan(0.45) / t, state("dotY"), 0.01);

        Api.setWant(true);
        Host.frames(20);
        assertEquals(2.0, state("state"));
        // Relief 0.1 × ironDistance 1.5 = 0.15.
        assertOnDrawnEye(p, 0.15);
    }

    // Without a fresh drawn eye (250 ms) the sights go to Viewpoint's eye state: offsets from the feet
    // along world x / y and the height, in metres.
    @Test
    void aStaleDrawnEyeGivesWayToViewpointsEyeState() throws InterruptedException {
        IsoPlayer p = player(0f, 0f, new KahluaTable(), "sz", (double) World.SIGHT_Z);
        Api.setWant(true);
        Host.frames(20);
        // 300 ms passes the 250 ms after which the drawn eye is stale.
        Thread.sleep(300);
        Eye.motion().update(0.15f, -0.05f, 1.55f, 0f, 1.55f, false, 1f);
        for (int i = 0; i < 10; i++) {
            World.pose(p);
            Patches.Posed.exit(p.getAnimationPlayer());
        }
        // The feet at (10.5, 10.5) plus offsets 0.15 and -0.05 give 10.65 and 10.45; the height is
        // 1.55.
        assertOnEye(p, 10.65, 10.45, 1.55, 0.12);
    }

    // Job 25: with ironAuto the line comes from the mesh captured as it loads, not the profile's own
    // point (20 cm up): the muzzle hangs SIGHT_Z under the line, as on the mesh.
    @Test
    void ironAutoTakesTheLineFromTheCapturedMesh() {
        IsoPlayer p = player(0f, 0.4f, new KahluaTable(), "sz", 0.2);
        raiseOnCapturedMesh(p);
        assertOnDrawnEye(p, 0.12);
    }

    /** The rifle's mesh captured as it loads, then the sights up. */
    private static void raiseOnCapturedMesh(IsoPlayer p) {
        ModelMesh mesh = p.primaryHandModel.model.mesh;
        ModelMesh.LoadedModel data = World.rifleMeshData();
        // The hook sees the mesh before onLoadedX runs, as when it loads.
        Patches.MeshLoaded.enter(mesh, data);
        mesh.onLoadedX(data);
        Api.setWant(true);
        Host.frames(20);
    }

    // A locked (hand-set) iron line stays the profile's (20 cm up) over the captured mesh's.
    @Test
    void aLockedIronLineIsNotReplacedByTheCapturedMesh() {
        IsoPlayer p = player(0f, 0.4f, new KahluaTable(), "sz", 0.2, "ironLocked", true);
        raiseOnCapturedMesh(p);
        float[] e = Host.DRAWN;
        // The line sits the profile's 0.2 m over the bore, not SIGHT_Z.
        assertOnEye(p, e[0], e[1], e[2] * S6, 0.12, 0.2);
    }

    // Job 14: a wall half a metre ahead (x = 11). The probe runs from the snapshot the pose publishes;
    // the gun is pulled back short of the wall, the sights are blocked, and the shot taken from the
    // pulled-back barrel is turned back onto the line the gun held without the wall.
    @Test
    void aWallPullsTheGunBackBlocksTheSightsAndTheShotKeepsItsLine() {
        IsoPlayer p = player(0f, 0f, new KahluaTable(), "sz", (double) World.SIGHT_Z);
        Host.frames(5);
        Vector3 free = World.muzzle(p)[1];
        // The wall stands on the edge one square ahead, at x 11.
        World.edgeAhead(p, 1, IsoGridSquare.Edge.WALL);
        Api.setWant(true);
        for (int i = 0; i < 30; i++) {
            Host.frames(1);
            Api.presenceTick();
        }
        KahluaTable pr = Api.getPresence(new KahluaTable());
        assertTrue((Double) pr.rawget("amount") > 0.5, "amount " + pr.rawget("amount"));
        assertEquals(Boolean.TRUE, pr.rawget("adsBlocked"));
        assertFalse(Api.canAds());
        assertEquals("gun blocked", ADS.lastIssue);
        // t stays 0, since the sights never came up.
        assertEquals(0.0, state("t"));

        Vector3[] shot = World.muzzle(p);
        assertTrue(shot[0].x < 11f, "muzzle at x " + shot[0].x);
        // The barrel's direction x drops under 0.9 as the pull-back turns it.
        assertTrue(shot[1].x < 0.9f, "barrel not turned by the pull-back");
        // The hook puts the pulled-back direction back onto the free one.
        Patches.LeanMuzzle.exit(p.getBallisticsController(), shot[0], shot[1]);
        assertEquals(free.x, shot[1].x, 1e-3);
        assertEquals(free.y, shot[1].y, 1e-3);
        assertEquals(free.z, shot[1].z, 1e-3);
    }

    // The arm rig leaves out catalogue entries that name no bone rather than moving them as props.
    @Test
    void theRigLeavesOutEntriesThatNameNoBone() {
        AnimationPlayer ap = new AnimationPlayer(World.skeleton());
        ap.pose();
        // -1 and 99 name no bone, and apply still succeeds.
        assertTrue(new ArmRig.Solver().apply(ap, ArmRig.build(ap, new int[]{-1, 99}), new Matrix4f()));
    }

    // Low ready lowers the gun while the player is not aiming, and only then.
    @Test
    void lowReadyLowersTheGunWhenNotAiming() {
        KahluaTable st = new KahluaTable();
        IsoPlayer p = player(0f, 0f, st);
        p.setAiming(false);
        Host.frames(20);
        float hip = World.muzzle(p)[0].z;
        st.rawset("lowReady", true);
        Api.setSettings(st);
        Host.frames(30);
        // Lowered by more than 5 cm.
        assertTrue((hip - World.muzzle(p)[0].z) * S6 > 0.05, "not lowered");
        p.setAiming(true);
        Host.frames(60);
        // Aiming again brings the muzzle back to its hip height.
        assertEquals(hip, World.muzzle(p)[0].z, 1e-3);
    }

    // Another player's skeleton, posed in the same frames, is left to RemoteAim (its received pitch,
    // its own facing) and never aligned as the local player's, whose sights stay on the local eye.
    @Test
    void anotherPlayersSkeletonIsLeftToRemoteAim() {
        IsoPlayer p = player(0f, 0f, new KahluaTable(), "sz", (double) World.SIGHT_Z);
        IsoPlayer other = World.other(12.5f, 8.5f, (float) (Math.PI / 2), false);
        // A client session holding the other player, so RemoteAim has one to pose.
        GameClient.instance = new GameClient();
        GameClient.instance.getPlayers().add(other);
        GameClient.client = true;
        Api.setRemoteAim(1.0, 20.0, true);
        Api.setWant(true);
        Host.frames(40);
        assertOnDrawnEye(p, 0.12);
        Vector3 d = World.muzzle(other)[1];
        assertEquals(0, d.x, 1e-3);
        // The other's barrel keeps x at 0, and its z holds the received 20° pitch: sin 20° ≈
        // 0.342.
        assertEquals(Math.sin(Math.toRadians(20)), d.z * S6, 0.01);
    }
}
