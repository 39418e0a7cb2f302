package dorrodex;

import static dorrodex.AdsStateTest.num;
import static dorrodex.AdsStateTest.run;
import static dorrodex.AdsStateTest.steady;
import static dorrodex.AdsStateTest.table;
import static dorrodex.AdsStateTest.up;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.viewpointmovement.core.CameraBridge;

import host.Host;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.input.Look;
import zombie.inventory.types.HandWeapon;

// Jobs 9, 10 and 11: the field of view, mouse look, sway and recoil, through the hooks as the
// game and Viewpoint call them (AdsStateTest's world, settings and frames).
class AdsCameraTest {

    @BeforeEach
    void setUp() {
        AdsStateTest.start(false);
    }

    @AfterEach
    void tearDown() {
        AdsStateTest.stop();
    }

    static double fov() {
        // The hook is given the game's 70° field of view, and the result is read back from fovOut.
        Patches.Fov.exit(false, 70f);
        return num("fovOut");
    }

    /** A field of view narrowed by a zoom as a lens does it: on the tangent of the half angle. */
    static double narrowed(double fov, double zoom) {
        // narrowed(70, 2): tan 35° is 0.700, halved 0.350, atan 19.3°, doubled 38.6°.
        return Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(fov) / 2) / zoom));
    }

    /** The yaw and pitch change of the frame that reads this mouse movement. */
    static float[] turn(float dYaw, float dPitch) {
        float yaw = Look.yaw, pitch = Look.pitch;
        Look.mouse(dYaw, dPitch);
        Host.frame();
        // Yaw is wrapped into [-π, π], so a turn across the back of the circle reads as small.
        return new float[] {(float) Math.IEEEremainder(Look.yaw - yaw, 2 * Math.PI), Look.pitch - pitch};
    }

    /** Steady aim held (with breath enough for it) until fully steady. */
    static void steadied() {
        // Waits at most 8 s, in 0.2 s steps, for breath to reach 0.3.
        for (int i = 0; i < 40 && steady("breath") < 0.3; i++) run(0.2);
        Api.setSteady(true);
        for (int i = 0; i < 60 && steady("steady") < 1; i++) Host.frames(1);
        assertEquals(1.0, steady("steady"));
    }

    static void bipod() {
        CameraBridge.prone = true;
        Api.setBipod(true);
        Api.presenceTick();
        assertEquals(3.0, Api.getRest(new KahluaTable()).rawget("state"));
        // The pose takes up the rest the sights use.
        Host.frames(1);
    }

    /** The pitch a shot of that weapon adds once its climb is in (0.4 s). */
    static double shot(Object weapon) {
        float pitch = Look.pitch;
        Patches.Fire.enter(weapon);
        run(0.4);
        return Look.pitch - pitch;
    }

    // Job 9: narrowed by fovMul while up, the game's own when down.
    @Test
    void fieldOfViewNarrowsByFovMulWhileUpAndIsTheGamesWhenDown() {
        Api.setProfile(table("adsTime", 0.1, "fovMul", 0.8));
        assertEquals(70.0, fov(), 1e-4);
        up();
        // 70 × 0.8 = 56: fovMul scales the angle itself, not its tangent.
        assertEquals(56.0, fov(), 1e-3);
        assertEquals(70.0, num("fovIn"));
        AdsStateTest.down();
        assertEquals(70.0, fov(), 1e-4);
    }

    // A magnified scope without PiP narrows by magnification x scopeZoom; with PiP the lens does
    // it and the view takes fovMul only; steady aim zooms unmagnified sights by steadyZoom.
    @Test
    void magnificationAndSteadyAimNarrowTheView() {
        AdsStateTest.start(true);
        Api.setProfile(table("adsTime", 0.1, "mode", "scope", "opticId", "Base.x4Scope", "mag", 4.0));
        Api.setSettings(table("pip", false, "scopeZoom", 2.0));
        up();
        // Magnification 4 × scopeZoom 2 = 8, applied to the 63° sights view.
        assertEquals(narrowed(63, 8), fov(), 1e-3);
        // Settings cleared, so pip is no longer off and the lens takes the magnification.
        Api.setSettings(new KahluaTable());
        assertEquals(63.0, fov(), 1e-3);
        Api.setScopeMag(1.0, true);
        steadied();
        // Unmagnified and steadied, the 63° view narrows by 1.2.
        assertEquals(narrowed(63, 1.2), fov(), 1e-3);
    }

    // Job 10: mouse look slowed by adsSens while up, not while down.
    @Test
    void mouseLookIsSlowedWhileUpAndNotWhileDown() {
        Api.setSettings(table("sway", false));
        assertArrayEquals(new float[] {0.1f, 0.05f}, turn(0.1f, 0.05f), 1e-5f);
        up();
        // Both axes are scaled by 0.85.
        assertArrayEquals(new float[] {0.085f, 0.0425f}, turn(0.1f, 0.05f), 1e-4f);
        AdsStateTest.down();
        assertArrayEquals(new float[] {0.1f, 0.05f}, turn(0.1f, 0.05f), 1e-5f);
    }

    // A magnified scope slows the look by scopeSens over the zoom it shows (magnification x
    // scopeZoom), also across yaw +-pi.
    @Test
    void scopeLookIsSlowedByItsZoomAlsoAcrossTheBackOfTheCircle() {
        Api.setSettings(table("sway", false, "scopeSens", 2.5, "scopeZoom", 1.25));
        Api.setProfile(table("adsTime", 0.1, "mode", "scope", "mag", 4.0));
        up();
        // 0.1 × 2.5 / (4 × 1.25) = 0.05, and pitch by the same ratio.
        assertArrayEquals(new float[] {0.05f, 0.025f}, turn(0.1f, 0.05f), 1e-4f);
        Look.yaw = 3.1f;
        assertEquals(0.05f, turn(0.1f, 0f)[0], 1e-4f);
        // 3.1 + 0.05 = 3.15 passes π, so yaw comes back as 3.15 − 2π, about −3.133.
        assertEquals(3.15f - 2 * (float) Math.PI, Look.yaw, 1e-4f);
    }

    // Job 10: sway moves the view while up, almost stops while steadying or on a bipod, and
    // leaves no drift once down.
    @Test
    void swayMovesTheViewWhileUpAlmostStopsSteadiedOrOnABipodAndLeavesNoDrift() {
        up();
        double free = sway(1.0);
        steadied();
        double steadied = sway(0.3);
        Api.setSteady(false);
        bipod();
        double rested = sway(0.3);
        // Steadied must at least halve the free sway, and the bipod must quarter it.
        assertTrue(free > 1e-3 && steadied < free / 2 && rested < free / 4, free + " " + steadied + " " + rested);
        AdsStateTest.down();
        // Once down, the view is back exactly on the aim.
        assertEquals(0f, Look.yaw, 1e-5f);
        assertEquals(0f, Look.pitch, 1e-5f);
    }

    /** The largest turn of the view away from where it is aimed (yaw and pitch 0) over that time. */
    static double sway(double sec) {
        double most = 0;
        // The window is measured on the wall clock, so the number of frames in it varies.
        for (long end = System.nanoTime() + (long) (sec * 1e9); System.nanoTime() < end; ) {
            Host.frames(1);
            most = Math.max(most, Math.hypot(Look.yaw, Look.pitch));
        }
        return most;
    }

    // Job 11: a shot climbs the view and the profile's recover share settles back; Viewpoint's
    // own kick is skipped meanwhile.
    @Test
    void aShotClimbsTheViewAndPartSettlesBack() {
        Api.setSettings(table("sway", false));
        up();
        assertTrue(Patches.ViewpointKick.enter());
        Patches.Fire.enter(AdsStateTest.p.getPrimaryHandItem());
        run(0.15);
        double peak = Look.pitch;
        run(1.5);
        // The peak, 0.15 s after the shot, lies between 0.7° and 1°.
        assertTrue(peak > Math.toRadians(0.7) && peak < Math.toRadians(1), "peak " + Math.toDegrees(peak));
        // After 1.65 s it has settled at 0.6°.
        assertEquals(Math.toRadians(0.6), Look.pitch, 2e-4);
        assertTrue(Math.abs(Look.yaw) < Math.toRadians(0.3) + 1e-5, "side " + Look.yaw);
    }

    // The climb scales with recoilAmount and the profile's recoilMul, and a bipod halves it.
    @Test
    void recoilScalesWithItsAmountsAndIsHalvedOnABipod() {
        Api.setSettings(table("sway", false, "recoilAmount", 2.0));
        Api.setProfile(table("adsTime", 0.1, "recoilMul", 0.75, "recover", 0.0, "side", 0.0));
        up();
        Object rifle = AdsStateTest.p.getPrimaryHandItem();
        // recoilAmount 2 × recoilMul 0.75 gives 1.5°, with recover and side at 0 so the climb
        // stays whole.
        assertEquals(Math.toRadians(1.5), shot(rifle), 1e-4);
        bipod();
        // The bipod halves it to 0.75°.
        assertEquals(Math.toRadians(0.75), shot(rifle), 1e-4);
    }

    // With the rest setting off a bipod neither halves the recoil nor cuts the sway.
    @Test
    void withRestOffABipodLeavesRecoilAndSwayWhole() {
        Api.setSettings(table("sway", false, "recoilAmount", 2.0, "rest", false));
        Api.setProfile(table("adsTime", 0.1, "recoilMul", 0.75, "recover", 0.0, "side", 0.0));
        up();
        bipod();
        assertEquals(0.0, Api.getRest(new KahluaTable()).rawget("used"));
        assertEquals(Math.toRadians(1.5), shot(AdsStateTest.p.getPrimaryHandItem()), 1e-4);
        Api.setSettings(table("rest", false));
        // Back on the aim, so sway is measured from zero.
        Look.yaw = Look.pitch = 0f;
        // Whole, the sway (0.006 rad) peaks over 0.0035 rad in any 1.5 s; a bipod's cut keeps it under 0.0006.
        assertTrue(sway(1.5) > 0.003, "sway cut");
    }

    // No camera recoil with cameraRecoil off, nor from a gun not in the local player's hands.
    // Viewpoint's kick: with recoilAmount 0 skipped only while up; never with the mod off.
    @Test
    void noCameraRecoilWhenOffOrFromAnotherGunAndViewpointKickRules() {
        Api.setSettings(table("sway", false, "cameraRecoil", false));
        up();
        assertEquals(0.0, shot(AdsStateTest.p.getPrimaryHandItem()), 1e-5);
        Api.setSettings(table("sway", false));
        // A pistol made here is not in the local player's hands.
        assertEquals(0.0, shot(HandWeapon.firearm("Base.Pistol", "Pistol", "Handgun")), 1e-5);
        Api.setSettings(table("recoilAmount", 0.0));
        assertTrue(Patches.ViewpointKick.enter());
        AdsStateTest.down();
        // With ADS down the kick is not skipped.
        assertFalse(Patches.ViewpointKick.enter());
        Api.setSettings(table("enabled", false));
        assertFalse(Patches.ViewpointKick.enter());
    }
}
