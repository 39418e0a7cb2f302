package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.krka.kahlua.vm.KahluaTable;
import viewpoint.platform.LiveSettings;
import zombie.ZomboidFileSystem;

// Job 5: the settings page on Viewpoint's settings window, with values carried over from the old
// Settings > Mods page (ModOptions.ini in the game's Lua cache folder).
class OptionsTest {

    @TempDir
    Path cache;
    private String oldCache;

    @BeforeEach
    void reset() throws Exception {
        oldCache = ZomboidFileSystem.instance.getCacheDir();
        // Reads of Lua/ModOptions.ini now come from the temp folder.
        ZomboidFileSystem.instance.setCacheDir(cache.toString());
        // Options declares once per run; each test starts from an undeclared page.
        Field tried = Options.class.getDeclaredField("tried");
        tried.setAccessible(true);
        tried.setBoolean(null, false);
        Field all = Options.class.getDeclaredField("ALL");
        all.setAccessible(true);
        ((List<?>) all.get(null)).clear();
        // Cleared together with tried and ALL, so optionsReady declares the page afresh.
        Options.ready = false;
    }

    @AfterEach
    void restore() {
        ZomboidFileSystem.instance.setCacheDir(oldCache);
    }

    private void ini(String... lines) throws IOException {
        Path dir = Files.createDirectories(cache.resolve("Lua"));
        // The lines are joined by "\n" with none after the last, so the reader has to take a final
        // line with no line end.
        Files.write(dir.resolve("ModOptions.ini"), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private static KahluaTable options() {
        return Api.getOptions(new KahluaTable());
    }

    @Test
    void pageIsDeclaredWithOldValuesCarriedOver() throws IOException {
        ini("[ProjectViewpointADS]",
            "tickbox|ProjectViewpointADS|sway|false",
            "slider|ProjectViewpointADS|adsSens|0.6",
            "combobox|ProjectViewpointADS|adsControl|2");

        assertTrue(Api.optionsReady());
        KahluaTable t = options();
        assertEquals(Boolean.FALSE, t.rawget("sway"));
        assertEquals(0.6, (Double) t.rawget("adsSens"), 1e-6);
        assertEquals(2.0, t.rawget("adsControl"));          // "holdKey", 1-based as the old page
        assertEquals(1.5, (Double) t.rawget("scopeZoom"), 1e-6); // not in the ini: declared default

        // Once the page is declared the signature is nonzero, and it follows the current values:
        // it changes with sway and comes back when sway is set back.
        double sig = Api.optionsSignature();
        assertNotEquals(0.0, sig);
        LiveSettings.Toggle sway = (LiveSettings.Toggle) LiveSettings.find("dorrodex.sway");
        sway.set(true);
        assertEquals(Boolean.TRUE, options().rawget("sway"));
        assertNotEquals(sig, Api.optionsSignature());
        sway.set(false);
        assertEquals(sig, Api.optionsSignature());
    }

    // Without an ini every setting is on the page at its default; choices go 1-based to Lua.
    @Test
    void defaultsAreDeclaredOnTheModsTab() {
        // Before optionsReady nothing is declared, so the table has no sway.
        assertNull(options().rawget("sway"));
        assertEquals(0.0, Api.optionsSignature());   // nothing before the page is declared

        // The first optionsReady call declares the page.
        assertTrue(Api.optionsReady());
        KahluaTable t = options();
        assertEquals(4.0, t.rawget("adsControl"));   // "dayz"
        assertEquals(2.0, t.rawget("pipQuality"));   // "mid"
        assertEquals(1.0, t.rawget("color"));        // "red"
        assertEquals(Boolean.TRUE, t.rawget("thirdAds"));
        assertEquals(Boolean.FALSE, t.rawget("lowReady"));
        assertEquals(0.84, (Double) t.rawget("lensSize"), 1e-6);

        int onPage = 0;
        for (LiveSettings.Setting s : LiveSettings.all()) {
            // Only this mod's settings count. Each must sit under the tab and show in the Lua
            // table without its prefix, and the count equals the table size, so the table holds
            // nothing that is not a setting.
            if (!s.key().startsWith(Options.PREFIX)) continue;
            onPage++;
            assertTrue(s.section().startsWith(Options.TAB + "/"), s.key() + " in " + s.section());
            assertTrue(t.rawget(s.key().substring(Options.PREFIX.length())) != null, s.key());
        }
        assertEquals(t.size(), onPage);
        LiveSettings.Choice control = (LiveSettings.Choice) LiveSettings.find("dorrodex.adsControl");
        // shown() is 0-based: index 3 is the fourth choice, which Lua sees as 4.0.
        assertTrue(control.shown(3).startsWith("DayZ"));
        assertFalse(control.help().isEmpty());
    }

    @Test
    void carryOverMatchesThisModsIdsAndTakesChoicesByOrdinal() throws IOException {
        ini("tickbox|ProjectViewpointADS|steady|true",
            "tickbox|ProjectViewpointADS|steady|false",        // the last line of an id wins
            "combobox|ProjectViewpointADS|color|3.0",          // ordinal written as a decimal
            "combobox|ProjectViewpointADS|pipQuality|7",       // no 7th option: default kept
            "combobox|ProjectViewpointADS|adsControl|0",       // below the first: default kept
            "tickbox|SomeOtherMod|lowReady|true",              // another mod's line
            "tickbox|ProjectViewpointADS|noSuchSetting|true",  // not on the page
            "slider|ProjectViewpointADS|presenceStart|12");

        assertTrue(Api.optionsReady());
        KahluaTable t = options();
        assertEquals(Boolean.FALSE, t.rawget("steady"));
        assertEquals(3.0, t.rawget("color"));         // "amber"
        assertEquals(2.0, t.rawget("pipQuality"));
        assertEquals(4.0, t.rawget("adsControl"));
        // The line from the other mod is ignored, so lowReady keeps its default, false.
        assertEquals(Boolean.FALSE, t.rawget("lowReady"));
        assertNull(t.rawget("noSuchSetting"));
        assertEquals(12.0, (Double) t.rawget("presenceStart"), 1e-6);

        // Carried over once, at the first declaration: a later ini is not read again.
        ini("tickbox|ProjectViewpointADS|steady|true");
        assertTrue(Api.optionsReady());
        assertEquals(Boolean.FALSE, options().rawget("steady"));
    }
}
