package dorrodex;

import host.World;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.core.Frame;
import viewpoint.input.Camera;
import viewpoint.input.Eye;
import viewpoint.input.EyePoint;
import viewpoint.input.Look;
import zombie.characters.IsoPlayer;

/**
 * A 4x scope raised on the local player as the game and the Lua side raise it: settings and the
 * scope's profile from Lua, the wish for sights, then frames of Viewpoint's eye and the posed
 * skeleton, each followed by the mod's hooks.
 */
final class Sights {
    private Sights() {}

    /** The local player facing +x with a scoped rifle, sights fully up; lensScale sizes the lens. */
    static IsoPlayer scopeUp(double lensScale) {
        // Drops any cell and players left by an earlier test, so slot 0 holds only this player.
        World.clear();
        World.build(0, 0, 20, 20);
        IsoPlayer p = World.local(10.5f, 10.5f, 0f, true);
        // The mod is loaded only after the world and the local player exist, the same order
        // Stage.local keeps.
        Main.main(new String[0]);
        Look.yaw = 0f;
        Look.pitch = 0f;
        KahluaTable st = new KahluaTable();
        st.rawset("speedMul", 4.0);
        Api.setSettings(st);
        Api.setProfile(scopeProfile(lensScale));
        // The scope's own magnification at once, not eased in.
        Api.setScopeMag(0.0, true);
        Api.setWant(true);
        // State 2 is sights fully up. 400 frames of at least 2 ms each give 0.8 s or more, well
        // beyond the 0.05 s adsTime.
        for (int i = 0; i < 400 && ADS.state != 2; i++) {
            frame(p);
            sleep();
        }
        if (ADS.state != 2) throw new AssertionError("sights did not come up: " + ADS.lastIssue);
        // The loop stops right after the frame that reached state 2, so this frame runs every hook
        // with the sights already up.
        frame(p);
        return p;
    }

    /** The 4x scope's profile as Lua sends it. */
    static KahluaTable scopeProfile(double lensScale) {
        return Stage.table("weaponId", "Base.AssaultRifle", "opticId", "Base.x4Scope", "mode", "scope", "mag", 4.0,
                "adsTime", 0.05, "lensScale", lensScale);
    }

    /** Lowers the sights and drops the world. */
    static void down(IsoPlayer p) {
        Api.setWant(false);
        // With no player, this does not wait, but the world is still cleared.
        for (int i = 0; i < 400 && ADS.state != 0 && p != null; i++) {
            frame(p);
            sleep();
        }
        World.clear();
    }

    /** One frame's eye and pose, each with the hook Viewpoint's patched method runs on exit. */
    static void frame(IsoPlayer p) {
        // The EyePlace hook must adjust the eye before Camera.eye reads it. Posing comes last, as
        // in Host's frame.
        EyePoint eye = new EyePoint();
        Eye.place(p, eye);
        Patches.EyePlace.exit(p, eye);
        Frame f = new Frame();
        float[] out = new float[3];
        Camera.eye(f, eye, out);
        Patches.Eye.exit(f, out);
        World.pose(p);
        Patches.Posed.exit(p.getAnimationPlayer());
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
