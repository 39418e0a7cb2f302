package dorrodex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import host.World;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;

/** Job 19: both crosshairs are hidden while the sights are up, and only then. */
class CrosshairTest {

    @BeforeEach
    void rifle() {
        World.build(0, 0, 20, 20);
        World.local(10.5f, 10.5f, 0f, false);
        Main.main(new String[0]);
        Api.setSettings(new KahluaTable());
        KahluaTable pr = new KahluaTable();
        pr.rawset("weaponId", "Base.AssaultRifle");
        pr.rawset("adsTime", 0.05);
        Api.setProfile(pr);
    }

    @AfterEach
    void lower() {
        Api.setWant(false);
        Host.frames(10);
        World.clear();
    }

    @Test
    void hiddenWhileSightsUp() {
        Host.frames(2);
        assertFalse(Patches.Crosshair.enter());
        assertFalse(Patches.VanillaReticle.enter());
        Api.setWant(true);
        Host.frames(10);
        assertTrue(Patches.Crosshair.enter());
        assertTrue(Patches.VanillaReticle.enter());
    }

    @Test
    void shownWithTheSettingOff() {
        KahluaTable st = new KahluaTable();
        st.rawset("hideCrosshair", false);
        Api.setSettings(st);
        Api.setWant(true);
        Host.frames(10);
        assertFalse(Patches.Crosshair.enter());
        assertFalse(Patches.VanillaReticle.enter());
    }
}
