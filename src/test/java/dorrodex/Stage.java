package dorrodex;

import com.viewpointmovement.core.CameraBridge;

import host.Host;
import host.World;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.input.Look;
import zombie.characters.IsoPlayer;
import zombie.network.GameClient;

/**
 * The rest, presence, remote, hip and lean tests' world: the local player with a rifle on a
 * floor of 20 by 20 tiles, the mod loaded, the Lua side's settings and rifle profile, and frames
 * of the host each followed by the Lua side's presence tick.
 */
final class Stage {
    private Stage() {}

    /** The local player at (x, y) facing +x, the mod loaded with these settings (key, value...). */
    static IsoPlayer local(float x, float y, boolean scope, Object... settings) {
        World.clear();
        World.build(0, 0, 20, 20);
        IsoPlayer p = World.local(x, y, 0f, scope);
        Main.main(new String[0]);
        // Chained assignment sets pitch to 0, then yaw to the same value.
        Look.yaw = Look.pitch = 0f;
        Api.setSettings(table(settings));
        Api.setProfile(table("weaponId", "Base.AssaultRifle", "opticId", scope ? "Base.x4Scope" : "",
                "mode", scope ? "scope" : "iron", "sz", (double) World.SIGHT_Z, "adsTime", 0.05));
        return p;
    }

    static KahluaTable table(Object... kv) {
        KahluaTable t = new KahluaTable();
        // A trailing key with no value is dropped: ("a", 1, "b") sets only a.
        for (int i = 0; i + 1 < kv.length; i += 2) t.rawset(kv[i], kv[i + 1]);
        return t;
    }

    /** Lowers the whole skeleton (and so the eye and the gun) by m metres, as a crouch. */
    static void crouch(IsoPlayer p, float m) {
        // Bone 0 is the root, so every bone moves with it. m / 1.5 converts metres to CMS units of
        // 1.5 m, so a 0.3 m crouch moves the root by 0.2.
        p.getAnimationPlayer().getLocalTransform(0).translateLocal(0f, -m / 1.5f, 0f);
    }

    /** n host frames, each followed by the Lua side's presence tick. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Host.frames(1);
            Api.presenceTick();
        }
    }

    /** Sights wanted and frames until they are fully up. */
    static void raise() {
        Api.setWant(true);
        // 100 ticks of about 16 ms each is roughly 1.6 s.
        for (int i = 0; i < 100 && ADS.state != 2; i++) ticks(1);
        if (ADS.state != 2) throw new AssertionError("sights did not come up: " + ADS.lastIssue);
    }

    /** Sights down, every host and mod state these tests touch back to its start, no world. */
    static void reset() {
        Api.setWant(false);
        // Lowered while the world still exists. Waiting stops early if there is no local player.
        for (int i = 0; i < 100 && ADS.state != 0 && IsoPlayer.players[0] != null; i++) ticks(1);
        Api.setBipod(false);
        CameraBridge.prone = false;
        CameraBridge.leanX = CameraBridge.leanY = CameraBridge.leanDrop = CameraBridge.dip = 0f;
        GameClient.client = false;
        GameClient.instance = null;
        Look.yaw = Look.pitch = 0f;
        Api.setSettings(new KahluaTable());
        Rest.clear();
        Presence.reset();
        PresenceProbe.clear(PresenceProbe.LOCAL);
        RemotePresence.clear();
        RemoteAim.clear();
        // Cleared last, after everything above that lowers and resets state.
        World.clear();
    }
}
