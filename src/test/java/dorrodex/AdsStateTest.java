package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.viewpointmovement.core.CameraBridge;

import host.Host;
import host.World;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.core.View;
import viewpoint.input.FreeCam;
import viewpoint.input.Look;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.vehicles.BaseVehicle;

// Jobs 2, 6, 7, 12 and the magnification and zero of job 9: the sights' blend and what blocks it,
// the profile and settings from Lua, steady aim; through Api and the host's frames.
class AdsStateTest {
    static IsoPlayer p;

    /** The local player with a rifle (scoped or not), default settings, a quick iron-sight profile. */
    static void start(boolean scope) {
        // The world and the local player exist before Main.main runs, and settings are reset
        // before the profile is set. The quick 0.1 s profile lets down() settle fast.
        World.clear();
        World.build(0, 0, 20, 20);
        p = World.local(10.5f, 10.5f, 0f, scope);
        Main.main(new String[0]);
        Api.setSettings(new KahluaTable());
        Api.setProfile(table("adsTime", 0.1));
        down();
        // down() may run frames that move the view, so the look angles are zeroed only after it.
        Look.yaw = Look.pitch = 0f;
    }

    /**
     * Api, View, FreeCam, Look and CameraBridge keep static state across tests. Every switch a
     * test may flip is put back here, so the next start() begins from defaults.
     */
    static void stop() {
        Api.setSteady(false);
        Api.setBipod(false);
        CameraBridge.prone = false;
        Api.presenceTick();
        Api.setSuspended(false);
        Api.setSwayFactor(1.0);
        Api.setDeveloper(false);
        View.enabled = true;
        FreeCam.active = false;
        // Settings are reset before lowering, so a test's speedMul or enabled=false cannot slow or
        // block the lowering.
        Api.setSettings(new KahluaTable());
        down();
        View.thirdPerson = false;
        World.clear();
        Look.yaw = Look.pitch = 0f;
    }

    @BeforeEach
    void setUp() {
        start(false);
    }

    @AfterEach
    void tearDown() {
        stop();
    }

    static KahluaTable table(Object... kv) {
        KahluaTable t = new KahluaTable();
        for (int i = 0; i < kv.length; i += 2) t.rawset(kv[i], kv[i + 1]);
        return t;
    }

    /**
     * getState builds a new table on each call. A key it does not set gives null, and unboxing
     * that null throws NullPointerException.
     */
    static double num(String key) {
        return (Double) Api.getState(new KahluaTable()).rawget(key);
    }

    static String issue() {
        return (String) Api.getState(new KahluaTable()).rawget("issue");
    }

    static double steady(String key) {
        return (Double) Api.getSteady(new KahluaTable()).rawget(key);
    }

    /** Frames until getState's state is s; seconds taken. */
    static double until(int s) {
        long t0 = System.nanoTime();
        for (int i = 0; i < 300 && num("state") != s; i++) {
            Host.frames(1);
        }
        assertEquals(s, num("state"), issue());
        return (System.nanoTime() - t0) / 1e9;
    }

    static void up() {
        Api.setWant(true);
        until(2);
        Host.frames(2);
    }

    /** Down, with steady aim let go and the view still (sway gone, any recoil settled). */
    static void down() {
        Api.setWant(false);
        until(0);
        // This waits up to 30 frames for steady aim to drop, then up to 200 frames for a frame in
        // which yaw and pitch together move less than 1e-7.
        for (int i = 0; i < 30 && steady("steady") > 0; i++) Host.frames(1);
        for (int i = 0; i < 200; i++) {
            float yaw = Look.yaw, pitch = Look.pitch;
            Host.frames(1);
            if (Math.abs(Look.yaw - yaw) + Math.abs(Look.pitch - pitch) < 1e-7f) break;
        }
    }

    /** Frames for about that many seconds. */
    static void run(double sec) {
        // Wall clock, not a frame count, so how many frames run depends on how fast the machine
        // is.
        long end = System.nanoTime() + (long) (sec * 1e9);
        while (System.nanoTime() < end) Host.frames(1);
    }

    // Job 2: up over the profile's time (eased at the start), then down again.
    @Test
    void sightsComeUpOverTheProfileTimeAndGoDown() {
        Api.setProfile(table("adsTime", 0.3));
        long t0 = System.nanoTime();
        Api.setWant(true);
        Host.frames(4);
        assertEquals(1.0, num("state"));
        // Four frames into a 0.3 s raise, t trails tIntent, which shows the ease at the start.
        assertTrue(num("t") > 0 && num("t") < num("tIntent"), "eased");
        until(2);
        double sec = (System.nanoTime() - t0) / 1e9;
        // The 0.27 to 0.4 s window around adsTime 0.3 allows for frame steps and timer slack.
        assertTrue(sec > 0.27 && sec < 0.4, "raised in " + sec);
        assertEquals(1.0, num("t"));
        t0 = System.nanoTime();
        Api.setWant(false);
        Host.frames(1);
        // One frame after letting go is enough to start lowering.
        assertEquals(3.0, num("state"));
        until(0);
        sec = (System.nanoTime() - t0) / 1e9;
        assertTrue(sec > 0.27 && sec < 0.4, "lowered in " + sec);
        assertEquals(0.0, num("t"));
    }

    // Job 2: nothing in hand, no sights, and getState says why.
    @Test
    void anEmptyHandCannotAimAndSaysWhy() {
        p.setPrimaryHandItem(null);
        assertFalse(Api.canAds());
        Api.setWant(true);
        Host.frames(3);
        // tIntent stays 0 when the raise was never accepted.
        assertEquals(0.0, num("tIntent"));
        assertEquals("no aimed firearm in hand", issue());
    }

    /**
     * Runs while the sights are up. Each blocker is applied and then lifted, so the next call
     * starts from a state where canAds is true.
     */
    private static void blocks(String why, Runnable on, Runnable off) {
        on.run();
        assertFalse(Api.canAds(), why);
        assertEquals(why, issue());
        off.run();
        assertTrue(Api.canAds(), issue());
    }

    // Each blocker names itself and lifting it frees the sights; one coming while up lowers them.
    @Test
    void everyBlockerNamesItselfAndLowersRaisedSights() {
        var rifle = p.getPrimaryHandItem();
        up();
        blocks("Viewpoint view off", () -> View.enabled = false, () -> View.enabled = true);
        blocks("free camera", () -> FreeCam.active = true, () -> FreeCam.active = false);
        // An empty profile table is enough to lift the "no weapon profile" block.
        blocks("no weapon profile", Api::clearProfile, () -> Api.setProfile(table()));
        blocks("no living player", () -> p.setDead(true), () -> p.setDead(false));
        blocks("in a vehicle", () -> p.setVehicle(new BaseVehicle(10f, 10f, 0f, 0f, 4.5f, 1.8f)),
            () -> p.setVehicle(null));
        blocks("no aimed firearm in hand", () -> p.setPrimaryHandItem(new HandWeapon("Base.Axe", "Axe")),
            () -> p.setPrimaryHandItem(rifle));
        // Unlike the blockers above, suspension is checked across a frame and starts lowering
        // (state 3). until(0) leaves the sights down for tearDown.
        Api.setSuspended(true);
        Host.frames(1);
        assertEquals("suspended", issue());
        assertEquals(3.0, num("state"));
        until(0);
    }

    // Job 2: raising from third person switches to first; fully lowered switches back. Without
    // thirdAds, third person blocks the sights and stays.
    @Test
    void thirdPersonSwitchesToFirstForTheSightsAndBackWhenDown() {
        View.thirdPerson = true;
        up();
        assertFalse(View.thirdPerson);
        Api.setWant(false);
        Host.frames(2);
        assertEquals(3.0, num("state"));
        assertFalse(View.thirdPerson);
        until(0);
        // Third person comes back only at state 0, not while lowering.
        assertTrue(View.thirdPerson);
        Api.setSettings(table("thirdAds", false));
        Api.setWant(true);
        Host.frames(3);
        assertEquals(0.0, num("tIntent"));
        assertEquals("third person", issue());
        assertTrue(View.thirdPerson);
    }

    // Jobs 7 and 9: a scope level eases in, 0 is the profile's own; the zero falls back to the
    // profile's; a new profile starts again from its own of both.
    @Test
    void scopeLevelEasesZeroFallsBackAndANewProfileResetsBoth() {
        Api.setProfile(table("mode", "scope", "mag", 4.0, "zero", 100.0));
        assertEquals(4.0, num("magNow"), 1e-6);
        assertEquals(100.0, num("zero"));
        // false eases toward the new level, while true (as at 218) applies it at once. A level of
        // 0 means the profile's own mag.
        Api.setScopeMag(8.0, false);
        Host.frames(2);
        assertTrue(num("magNow") > 4 && num("magNow") < 8, "eased: " + num("magNow"));
        run(0.6);
        assertEquals(8.0, num("magNow"), 0.02);
        Api.setScopeMag(0.0, true);
        assertEquals(4.0, num("magNow"), 1e-6);
        Api.setZero(300.0);
        assertEquals(300.0, num("zero"));
        // A zero of 0 falls back to the profile's zero, here 100.
        Api.setZero(0.0);
        assertEquals(100.0, num("zero"));
        Api.setScopeMag(8.0, true);
        Api.setZero(300.0);
        Api.setProfile(table("mode", "scope", "mag", 3.0));
        assertEquals(3.0, num("magNow"), 1e-6);
        // A profile with no zero gives 0, not the previous 300.
        assertEquals(0.0, num("zero"));
    }

    // Job 6: settings, developer mode and sway factor from Lua reach the behaviour.
    @Test
    void settingsFromLuaReachTheBehaviour() {
        Api.setProfile(table("adsTime", 0.3));
        Api.setSettings(table("speedMul", 2.0));
        Host.frames(1);
        Api.setWant(true);
        double sec = until(2);
        // speedMul 2 halves the 0.3 s raise to about 0.15 s, so the window is 0.12 to 0.25 s.
        assertTrue(sec > 0.12 && sec < 0.25, "raised in " + sec);
        Api.setSettings(table("steady", false));
        Api.setSteady(true);
        Host.frames(5);
        assertEquals(0.0, steady("steady"));
        Api.setSteady(false);
        Api.setSettings(new KahluaTable());
        Api.setSwayFactor(0.0);
        Host.frames(2);
        float yaw = Look.yaw, pitch = Look.pitch;
        Host.frames(20);
        // With sway factor 0 and the sights up, 20 frames must leave the view still.
        assertEquals(0, Math.hypot(Look.yaw - yaw, Look.pitch - pitch), 1e-5);
        Api.setSettings(table("enabled", false));
        assertFalse(Api.canAds());
        assertEquals("mod disabled", issue());
        until(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is swapped to capture developer logging. It is restored in finally, so a
        // throw cannot leave output captured for later tests.
        System.setOut(new PrintStream(out, true));
        try {
            Api.setDeveloper(true);
            Api.setProfile(table("weaponId", "Base.DevOn"));
            Api.setDeveloper(false);
            Api.setProfile(table("weaponId", "Base.DevOff"));
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("Base.DevOn"));
        assertFalse(out.toString().contains("Base.DevOff"));
    }

    // Job 12: only with the sights fully up; held, it lasts one breath (5 s when full), then
    // needs a release; the breath refills in about 6 s.
    @Test
    void steadyAimLastsOneBreathThenNeedsAReleaseAndRefills() {
        // This waits up to 40 runs of 0.2 s (about 8 s) for breath to reach 0.3, so the hold
        // measured below is long enough to time.
        for (int i = 0; i < 40 && steady("breath") < 0.3; i++) run(0.2);
        Api.setSteady(true);
        Api.setWant(true);
        Host.frames(2);
        assertEquals(1.0, num("state"));
        // While raising, steady aim stays 0 even though it is held.
        assertEquals(0.0, steady("steady"));
        until(2);
        double b0 = steady("breath");
        long t0 = System.nanoTime();
        Host.frames(20);
        assertEquals(1.0, steady("steady"));
        for (int i = 0; i < 600 && steady("steady") >= 1; i++) Host.frames(1);
        double held = (System.nanoTime() - t0) / 1e9;
        // A full breath lasts 5 s, so a breath of 0.6 gives about 3 s, within 0.2 s.
        assertEquals(5 * b0, held, 0.2);
        run(0.3);
        assertEquals(0.0, steady("steady"));
        double b1 = steady("breath");
        Api.setSteady(false);
        run(0.6);
        // Refill takes about 6 s from empty to full, so 0.6 s adds about 0.1, within 0.03.
        assertEquals(b1 + 0.1, steady("breath"), 0.03);
        Api.setSteady(true);
        // After the release, holding again steadies within 18 frames.
        Host.frames(18);
        assertEquals(1.0, steady("steady"));
    }
}
