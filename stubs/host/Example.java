// The host example: does the game's part and no more. A hidden GL window, a world with the local
// player on foot holding a rifle, the mod loaded as ZombieBuddy loads it, the Lua side's calls, then
// frames through the mod's hooks with one shot fired, printing the ADS state every few frames.
package host;

import dorrodex.Api;
import dorrodex.Main;
import dorrodex.Patches;

import se.krka.kahlua.vm.KahluaTable;

import zombie.characters.IsoPlayer;
import zombie.iso.Vector3;

public final class Example {
    private Example() {}

    public static void main(String[] args) {
        Host.openGl();
        World.build(0, 0, 20, 20);
        IsoPlayer p = World.local(10.5f, 10.5f, 0f, false);
        Main.main(new String[0]);
        // The Lua side: settings, this rifle's profile, then the sights wanted.
        Api.setSettings(new KahluaTable());
        KahluaTable prof = new KahluaTable();
        prof.rawset("weaponId", "Base.AssaultRifle");
        prof.rawset("sz", (double) World.SIGHT_Z);
        prof.rawset("adsTime", 0.3);
        Api.setProfile(prof);
        Api.setWant(true);
        for (int i = 1; i <= 60; i++) {
            Host.frames(1);
            if (i == 40) {
                Patches.Fire.enter(p.getPrimaryHandItem());
                Vector3[] shot = World.muzzle(p);
                Patches.LeanMuzzle.exit(p.getBallisticsController(), shot[0], shot[1]);
            }
            if (i % 10 == 0) System.out.println("frame " + i + ": " + describe(Api.getState(new KahluaTable())));
        }
        Api.setWant(false);
        Host.frames(30);
        System.out.println("lowered: " + describe(Api.getState(new KahluaTable())));
    }

    private static String describe(KahluaTable t) {
        return String.format("t=%.2f state=%.0f misalign=%.2f fov %.1f -> %.1f dot=(%.2f, %.2f) issue='%s'",
            t.rawget("t"), t.rawget("state"), t.rawget("misalign"), t.rawget("fovIn"), t.rawget("fovOut"),
            t.rawget("dotX"), t.rawget("dotY"), t.rawget("issue"));
    }
}
