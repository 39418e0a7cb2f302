/*
 * Exercises optic calibration through Api: shipped optic-model tables keyed by model, mount and
 * gun, your own rows with undo, save, backups and reload, and a gun's userWeapon values, all
 * merged onto the weapon profile when frame() calls OpticProfiles.apply. Set-up clears the static
 * state, points the profile file into a JUnit temp folder and builds an AssaultRifle model with a
 * Scope4x sub-model on the mount "scopeMount". An edit needs an optic that apply has already
 * identified, so each test sets a profile and runs frame() before calling userOpticSet.
 */
package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.krka.kahlua.vm.KahluaTable;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.scripting.objects.ModelScript;

// Job 8: optic calibration - shipped optic tables, your own calibration (undo, save, reload) and a
// gun's own values, merged onto the weapon profile.
class OpticProfilesTest {

    @TempDir
    Path dir;
    private File file;
    private ModelInstance gun, optic;

    @BeforeEach
    void reset() {
        OpticProfiles.resetForTest();
        OpticProfiles.forget();
        // With fileOverride set, every load and save in these tests uses the temp folder, and the
        // backups land beside the file.
        file = dir.resolve("DORRODEX_OpticProfiles.txt").toFile();
        OpticProfiles.fileOverride = file;
        gun = new ModelInstance(null, new ModelScript("AssaultRifle"));
        // The mount name given here becomes the key's lowercased second part,
        // "scope4x@scopemount".
        optic = gun.addSub(new ModelInstance(null, new ModelScript("Scope4x")), "scopeMount", "attach");
    }

    @AfterEach
    void restore() {
        Api.clearProfile();
        OpticProfiles.fileOverride = null;
        OpticProfiles.resetForTest();
    }

    /**
     * Takes alternating key and value; an odd count reads past the end of kv and throws.
     */
    private static KahluaTable table(Object... kv) {
        KahluaTable t = new KahluaTable();
        for (int i = 0; i < kv.length; i += 2) t.rawset(kv[i], kv[i + 1]);
        return t;
    }

    /**
     * The weapon and optic ids and the mode are written after the caller's pairs, so they replace
     * any same keys.
     */
    private static KahluaTable weapon(Object... kv) {
        KahluaTable t = table(kv);
        t.rawset("weaponId", "Base.AssaultRifle");
        t.rawset("opticId", "Base.x4Scope");
        t.rawset("mode", "scope");
        return t;
    }

    // As ADS does each frame with the held gun and its optic.
    private void frame() {
        OpticProfiles.apply(gun, optic);
    }

    private static double eff(String field) {
        return Api.effective(field);
    }

    @Test
    void shippedOpticCalibratedByYouSavedAndUndone() throws IOException {
        Api.setOpticModelProfile("Scope4x@*", table("relief", 0.2, "pipZoom", 1.5));
        Api.setProfile(weapon("relief", 0.12));
        frame();

        assertEquals("scope4x@scopemount", Api.opticKey());
        assertEquals("scope4x on mount scopemount", Api.opticLabel());
        assertEquals("shipped optic", Api.opticSource());
        assertTrue(Api.isOpticField("relief"));
        assertFalse(Api.isOpticField("speed"));
        // The shipped optic's relief of 0.2 is placed above the weapon profile's 0.12.
        assertEquals(0.2, eff("relief"), 1e-6);
        assertEquals(1.5, eff("pipZoom"), 1e-6);
        // speed is not an optic field and nothing sets it, so there is no effective value.
        assertNull(Api.effective("speed"));

        assertTrue(Api.userOpticSet("relief", 0.3));
        assertTrue(Api.userOpticDirty());
        frame();
        assertEquals(0.3, eff("relief"), 1e-6);
        assertEquals("shipped optic + your optic calibration", Api.opticSource());
        KahluaTable mine = Api.userOpticFields(new KahluaTable());
        assertEquals(1, mine.size());
        assertEquals(0.3, (Double) mine.rawget("relief"), 1e-6);

        assertTrue(Api.userOpticSave());
        assertFalse(Api.userOpticDirty());
        assertEquals(file.getPath(), Api.opticProfileFile());
        // A saved row is key=>field=value; with five decimals, so 0.3 is written as 0.30000.
        assertTrue(Files.readString(file.toPath(), StandardCharsets.UTF_8)
            .contains("scope4x@scopemount=>relief=0.30000;"));

        // Undo returns the key of the row it changed; with relief gone from your row the shipped
        // 0.2 shows again, and the file no longer matches, so the row is dirty.
        assertEquals("scope4x@scopemount", Api.userOpticUndo());
        assertTrue(Api.userOpticDirty());
        frame();
        assertEquals(0.2, eff("relief"), 1e-6);
        assertEquals("shipped optic", Api.opticSource());
    }

    // Seven layers, each setting the fields from its own index on: field i shows layer i.
    @Test
    void layersMergeInOrderAndTouchOnlyTheirOwnFields() throws IOException {
        // The weapon profile is layer 0 at 0.01, layers 1 to 3 are shipped tables, and userWeapon
        // is layer 6 at 0.07. For adjPitch (index 3), layers 0 to 3 set it and the last of these
        // gives 0.04.
        String[] f = { "adjX", "adjY", "adjZ", "adjPitch", "adjYaw", "adjRoll", "relief" };
        // Layers 4 and 5 (your optic-wide and your gun-model calibration) come from the file.
        Files.writeString(file.toPath(),
            "# comment\r\n"
            + "scope4x@scopemount=>adjYaw=0.05;adjRoll=0.05;relief=0.05;\r\n"
            + "scope4x@scopemount@assaultrifle=>adjRoll=0.06;relief=0.06;\r\n",
            StandardCharsets.UTF_8);
        Api.setOpticModelProfile("Scope4x@*", layer(f, 1));
        // The table for one named mount sits above the wildcard mount, and the one naming the gun
        // model sits above both.
        Api.setOpticModelProfile("Scope4x@scopeMount", layer(f, 2));
        Api.setOpticModelProfile("Scope4x@scopeMount@AssaultRifle", layer(f, 3));
        KahluaTable w = weapon();
        for (String k : f) w.rawset(k, 0.01);
        w.rawset("userWeapon", table("relief", 0.07));
        Api.setProfile(w);
        frame();

        // Field i ends at (i + 1) * 0.01, so each layer wins only on fields that no later layer
        // sets; the file rows parse with CRLF line ends and a # comment line.
        for (int i = 0; i < f.length; i++) assertEquals((i + 1) * 0.01, eff(f[i]), 1e-6, f[i]);
        assertEquals("shipped optic + your optic calibration + this gun's own calibration", Api.opticSource());
        // Your edits go to the gun-model row this pairing already has.
        assertTrue(Api.userOpticSet("adjX", 0.5));
        assertEquals(0.5, (Double) Api.userOpticFields(new KahluaTable()).rawget("adjX"), 1e-6);
        frame();
        assertEquals(0.5, eff("adjX"), 1e-6);
        // The edit changed adjX alone, so adjYaw keeps 0.05 from the optic-wide row in the file.
        assertEquals(0.05, eff("adjYaw"), 1e-6);
    }

    /**
     * Fields before index from are left unset, so the layers below show through on them.
     */
    private static KahluaTable layer(String[] f, int from) {
        KahluaTable t = new KahluaTable();
        for (int i = from; i < f.length; i++) t.rawset(f[i], (from + 1) * 0.01);
        return t;
    }

    @Test
    void undoStepsBackEachEditAndClear() {
        Api.setProfile(weapon());
        frame();
        assertTrue(Api.userOpticSet("relief", 0.3));
        assertTrue(Api.userOpticSet("relief", 0.4));
        assertTrue(Api.userOpticSet("adjX", 0.05));
        // Clear reports true only when the row has fields; after the undos below it reports false.
        assertTrue(Api.userOpticClear());
        assertEquals(0, Api.userOpticFields(new KahluaTable()).size());

        assertEquals("scope4x@scopemount", Api.userOpticUndo());   // the clear
        KahluaTable t = Api.userOpticFields(new KahluaTable());
        assertEquals(0.4, (Double) t.rawget("relief"), 1e-6);
        assertEquals(0.05, (Double) t.rawget("adjX"), 1e-6);
        Api.userOpticUndo();                                       // adjX
        assertNull(Api.userOpticFields(new KahluaTable()).rawget("adjX"));
        Api.userOpticUndo();                                       // relief 0.4
        assertEquals(0.3, (Double) Api.userOpticFields(new KahluaTable()).rawget("relief"), 1e-6);
        // Before the first edit the row had no relief, so undoing that edit removes the field.
        Api.userOpticUndo();                                       // the row's first value
        assertEquals(0, Api.userOpticFields(new KahluaTable()).size());
        // An empty string means there is nothing left to undo.
        assertEquals("", Api.userOpticUndo());
        assertFalse(Api.userOpticClear());

        // Only the last UNDO_MAX edits can be undone.
        for (int i = 0; i < OpticProfiles.UNDO_MAX + 5; i++) Api.userOpticSet("adjY", i * 0.001);
        int undone = 0;
        while (!Api.userOpticUndo().isEmpty()) undone++;
        assertEquals(OpticProfiles.UNDO_MAX, undone);
        assertEquals(0.004, (Double) Api.userOpticFields(new KahluaTable()).rawget("adjY"), 1e-6);
    }

    @Test
    void editsAreRefusedWithoutAnOpticOrAValue() {
        Api.setProfile(weapon());
        // No frame has run yet, so apply has identified no optic.
        assertFalse(Api.userOpticSet("relief", 0.3));       // no optic identified yet
        frame();
        assertFalse(Api.userOpticSet("speed", 0.3));        // not an optic field
        assertFalse(Api.userOpticSet("relief", Double.NaN));
        // Only Lua numbers are taken; a string is refused even when it reads as a number.
        assertFalse(Api.userOpticSet("relief", "0.3"));     // Lua string, not a number
        assertEquals(0, Api.userOpticFields(new KahluaTable()).size());
    }

    @Test
    void saveKeepsThreeBackupsAndReloads() throws IOException {
        Api.setProfile(weapon());
        frame();
        // Five saves with relief 0.1 to 0.5: each save moves the older copies one backup down, so
        // three backups are kept and the 0.1 copy is gone.
        for (int i = 1; i <= 5; i++) {
            Api.userOpticSet("relief", i * 0.1);
            assertTrue(Api.userOpticSave());
        }
        assertTrue(read(file).contains("relief=0.50000;"));
        assertTrue(read(new File(file + ".bak1")).contains("relief=0.40000;"));
        assertTrue(read(new File(file + ".bak2")).contains("relief=0.30000;"));
        assertTrue(read(new File(file + ".bak3")).contains("relief=0.20000;"));
        assertFalse(new File(file + ".bak4").exists());
        assertFalse(new File(file + ".tmp").exists());

        // A new session reads the file back.
        OpticProfiles.resetForTest();
        Api.setProfile(weapon("relief", 0.12));
        frame();
        assertEquals(0.5, eff("relief"), 1e-6);
        assertEquals("your optic calibration", Api.opticSource());
    }

    private static String read(File f) throws IOException {
        return Files.readString(f.toPath(), StandardCharsets.UTF_8);
    }

    // A gun's own tune moves to its optic when the optic has none, so other guns get it too;
    // an edit in the calibrator then wins over the gun's own value.
    @Test
    void gunsOwnCalibrationMovesToTheOptic() throws IOException {
        // The optic has no row of yours yet, so the gun's values are written to the optic-wide row
        // and to the file during frame().
        KahluaTable w = weapon("relief", 0.12);
        w.rawset("userWeapon", table("relief", 0.25, "adjX", 0.01));
        Api.setProfile(w);
        frame();
        assertEquals(0.25, eff("relief"), 1e-6);
        assertTrue(read(file).contains("scope4x@scopemount=>adjX=0.01000;relief=0.25000;"));

        // Your edit of 0.35 outranks the gun's own 0.25.
        assertTrue(Api.userOpticSet("relief", 0.35));
        frame();
        assertEquals(0.35, eff("relief"), 1e-6);

        // Another gun with the same optic on the same mount reads the optic-wide row, so it gets
        // both the edited relief and the adjX that moved there from the first gun.
        gun = new ModelInstance(null, new ModelScript("HuntingRifle"));
        optic = gun.addSub(new ModelInstance(null, new ModelScript("Scope4x")), "scopeMount", "attach");
        KahluaTable other = weapon("relief", 0.12);
        other.rawset("weaponId", "Base.HuntingRifle");
        Api.setProfile(other);
        frame();
        assertEquals(0.35, eff("relief"), 1e-6);
        assertEquals(0.01, eff("adjX"), 1e-6);
    }
}
