/*
 * Declares this mod's settings in Viewpoint's LiveSettings store through reflection, then copies
 * their live values into a Lua table on request. One synchronized init call resolves the store's
 * factory and getter methods, declares every setting, marks the class ready, and then imports
 * values from an older ModOptions.ini file. Each declared setting goes into one shared list
 * together with its kind and the handle the store returned. After init, fill and signature read
 * each handle through the cached getters. Both do nothing until ready is set, and init never
 * retries after its first attempt, whether it succeeded or failed.
 */
package dorrodex;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;

/**
 * The settings page. Everything this mod can be configured with is declared on
 * Viewpoint's settings window (page Recoil & ADS) through Viewpoint's own LiveSettings
 * store, reached by reflection.
 *
 * If Viewpoint's LiveSettings is not there ({@link #init()} fails), this class stays
 * dark and Settings > Mods remains the fallback.
 */
public final class Options {

    /** The page name on Viewpoint's settings window. */
    static final String TAB = "Recoil & ADS";

    /** LiveSettings key prefix: dorrodex.speed, dorrodex.scopeZoom, ... */
    static final String PREFIX = "dorrodex.";

    // ---- setting kinds (which LiveSettings subclass each declaration returned) ----
    private static final int NUM = 0, TOGGLE = 1, CHOICE = 2, KEY = 3;

    /** One declared setting: its short id (its key in the per-tick table), its model and kind. */
    private static final class Entry {
        /**
         * Holds the id without the prefix. The store key is PREFIX + id, while the per-tick table
         * and ModOptions.ini both use the bare id.
         */
        final String id;
        /**
         * One of NUM, TOGGLE, CHOICE or KEY. value() switches on it to choose the getter and the
         * conversion to a table value.
         */
        final int kind;
        /**
         * The model object returned by the store's factory method. The cached getters are invoked
         * on it, and carryOver reads a choice's options field from it.
         */
        final Object handle;
        Entry(String id, int kind, Object handle) {
            this.id = id;
            this.kind = kind;
            this.handle = handle;
        }
    }

    /**
     * Filled in declaration order by the helpers and written only inside the synchronized init.
     * fill, signature and carryOver all walk it in this order, so the signature depends on the
     * order too.
     */
    private static final List<Entry> ALL = new ArrayList<>();

    /** True once declarations are made; until then nothing is filled in. Read from
     *  other threads, hence volatile. */
    static volatile boolean ready;

    /** Init has been attempted (success or not). */
    private static boolean tried;

    // ---- reflective handles, resolved once in init ----
    private static Method mNumber, mToggle, mChoice, mDescribe, mShownAs;
    /**
     * No-argument getters on each setting model, invoked by value() on the entry's handle.
     */
    private static Method mNumGet, mTogGet, mChoGet;
    private static Method mDeclare, mChords, mChordKey, mChordName;
    private static Object kindPress, kindHold; // KeyBind.Kind enum constants

    /**
     * Holds static state only and is never instantiated.
     */
    private Options() {
    }

    /** Declare everything on Viewpoint's settings window. True when there is something
     *  for the caller to read (declared now or on an earlier call). */
    static synchronized boolean init() {
        // A second call returns the first result without declaring again, so settings are never
        // registered twice.
        if (tried) {
            return ready;
        }
        // Set before anything can throw, so a failed first attempt is not retried by later calls.
        tried = true;
        try {
            // If any class or method in this outer block is missing, the whole page is abandoned:
            // the outer catch leaves ready false.
            final Class<?> live = VP.cls("viewpoint.platform.LiveSettings");
            final Class<?> settingCls = VP.cls("viewpoint.platform.LiveSettings$Setting");
            final Class<?> numberCls = VP.cls("viewpoint.platform.LiveSettings$Number");
            final Class<?> toggleCls = VP.cls("viewpoint.platform.LiveSettings$Toggle");
            final Class<?> choiceCls = VP.cls("viewpoint.platform.LiveSettings$Choice");

            // The four floats are min, max, step and default, in the order num() passes them.
            mNumber = live.getMethod("number", String.class, String.class, String.class,
                    float.class, float.class, float.class, float.class);
            mToggle = live.getMethod("toggle", String.class, String.class, String.class, boolean.class);
            // The int is a 0-based default index; cho() converts its own 1-based argument before
            // passing it here.
            mChoice = live.getMethod("choice", String.class, String.class, String.class,
                    String[].class, int.class);
            mDescribe = settingCls.getMethod("describe", String.class);
            mShownAs = choiceCls.getMethod("shownAs", String[].class);
            mNumGet = numberCls.getMethod("get");
            mTogGet = toggleCls.getMethod("get");
            mChoGet = choiceCls.getMethod("get");

            // Key binds need Keys/KeyBind/KeyChord. If any of it is missing the rest of
            // the page still works.
            try {
                final Class<?> keys = VP.cls("viewpoint.platform.Keys");
                final Class<?> bind = VP.cls("viewpoint.platform.KeyBind");
                final Class<?> kind = VP.cls("viewpoint.platform.KeyBind$Kind");
                final Class<?> chord = VP.cls("viewpoint.platform.KeyChord");
                // declare is not public inside Keys; reflection reaches it.
                mDeclare = keys.getDeclaredMethod("declare", String.class, String.class,
                        String.class, kind, boolean.class, String.class, String.class);
                // Without setAccessible, invoking a non-public method would throw
                // IllegalAccessException.
                mDeclare.setAccessible(true);
                mChords = bind.getMethod("chords");
                mChordKey = chord.getMethod("key");
                mChordName = chord.getDeclaredMethod("name", int.class);
                mChordName.setAccessible(true);
                kindPress = enumValue(kind, "PRESS");
                kindHold = enumValue(kind, "HOLD");
            } catch (Throwable t) {
                mDeclare = null; // no keys section; everything else still works
            }

            // The order matters: declareAll fills ALL, ready is set only after every declaration
            // succeeded, and carryOver then walks the complete list. If a declaration throws, the
            // entries already added stay in ALL, but ready remains false, so fill and signature
            // ignore them.
            declareAll();
            ready = true;
            carryOver();
            Log.info("options: " + ALL.size() + " settings on the '" + TAB + "' page of Viewpoint's settings window");
        } catch (Throwable t) {
            // Catching Throwable also routes linkage errors from the reflective lookups here
            // instead of letting them reach the caller.
            ready = false;
            Log.warn("options: Viewpoint's settings window not available (" + t
                    + "); using Settings > Mods instead");
        }
        return ready;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(final Class<?> enumClass, final String name) {
        // The raw Class cast lets Enum.valueOf accept an enum class known only at runtime. An
        // unknown name throws IllegalArgumentException, which the surrounding catch absorbs.
        return Enum.valueOf((Class) enumClass, name);
    }

    /** Section address (Tab/Section) for one of this page's sections. */
    private static String sec(final String section) {
        // For example, sec("Optics") gives "Recoil & ADS/Optics".
        return TAB + "/" + section;
    }

    // ---- declaration helpers: register the setting, then decorate it with a description ----

    private static void num(final String id, final String label, final String section,
            final float min, final float max, final float step, final float def,
            final String help) throws Exception {
        // The float arguments are boxed for invoke, and the returned handle is what value() reads
        // later. A null help skips describe, so the setting has no description.
        final Object h = mNumber.invoke(null, PREFIX + id, label, sec(section), min, max, step, def);
        if (help != null) {
            mDescribe.invoke(h, help);
        }
        ALL.add(new Entry(id, NUM, h));
    }

    private static void tog(final String id, final String label, final String section,
            final boolean def, final String help) throws Exception {
        // Same register, describe, record order as num; the boolean default is boxed.
        final Object h = mToggle.invoke(null, PREFIX + id, label, sec(section), def);
        if (help != null) {
            mDescribe.invoke(h, help);
        }
        ALL.add(new Entry(id, TOGGLE, h));
    }

    private static void cho(final String id, final String label, final String section,
            final String[] values, final String[] shown, final int defIndex,
            final String help) throws Exception {
        // defIndex is 1-based here, matching how the table and ModOptions.ini store choices, so
        // the store receives defIndex - 1.
        final Object h = mChoice.invoke(null, PREFIX + id, label, sec(section), values, defIndex - 1);
        if (shown != null) {
            // The cast to Object makes invoke pass the array as the single argument instead of
            // spreading it over varargs.
            mShownAs.invoke(h, (Object) shown);
        }
        if (help != null) {
            mDescribe.invoke(h, help);
        }
        ALL.add(new Entry(id, CHOICE, h));
    }

    /** Declares a key bind in the keys section of Viewpoint's settings window. */
    private static void key(final String id, final String label, final int defaultKey,
            final boolean hold, final String help) throws Exception {
        final String name = defaultKey <= 0 ? "NONE" : (String) mChordName.invoke(null, defaultKey);
        final Object h = mDeclare.invoke(null, PREFIX + id, label, "Keys/" + TAB,
                hold ? kindHold : kindPress, false, name, help != null ? help : "");
        ALL.add(new Entry(id, KEY, h));
    }

    // ---- the page ----
    // ModOptions.ini carry-over matches settings by id, not by section.

    private static void declareAll() throws Exception {
        // Each section string becomes a Tab/Section address through sec(). Two entries with the
        // same id would write the same table key, and the later one would win in fill.
        final String sAim = "Aiming";
        final String sHandle = "Handling";
        final String sPres = "Weapon presence";
        final String sOptics = "Optics";
        final String sScope = "Scope zoom and zeroing";
        final String sDev = "Developer";

        // The values array holds the stored strings and the shown array holds their labels, paired
        // by position. The default 4 becomes store index 3, which is dayz.
        cho("adsControl", "ADS control", sAim,
                new String[]{"aim", "holdKey", "toggleKey", "dayz"},
                new String[]{"Aim (right mouse) raises the sights", "Hold the ADS key while aiming",
                        "Hip fire; ADS key toggles sights", "DayZ: click right mouse = sights, hold = hip fire"},
                4, "How sights are raised with a firearm. DayZ style: click the aim button (right mouse)"
                + " to bring the sights up and keep them there, click again to lower them; hold it"
                + " for ordinary hip aiming. Leave the game's own 'Toggle aim' option off with it.");
        tog("aimPriority", "Aiming takes priority over menus", sAim, true,
                "While you hold a firearm, the ADS key does not open the vehicle / animal radial"
                + " menu that shares it (V), and Viewpoint Interface's interaction prompt and"
                + " action menu step aside while you aim. Lower the gun or holster it to use them.");
        tog("thirdAds", "ADS from third person switches to first person", sAim, true,
                "In third person, raising the sights switches to first person and lowering them"
                + " switches back. Hip fire stays in third person.");
        // After the section come min, max, step and default: here 0.5 to 2.0 in steps of 0.05,
        // with a default of 1.0.
        num("speed", "ADS transition speed", sAim, 0.5f, 2.0f, 0.05f, 1.0f,
                "Multiplies every weapon's raise time (higher = faster).");
        // A null help declares the setting without calling describe.
        num("adsSens", "ADS mouse sensitivity", sAim, 0.3f, 1.5f, 0.05f, 0.85f, null);
        num("scopeSens", "Magnified scope sensitivity", sAim, 0.3f, 2.0f, 0.05f, 1.0f,
                "1.0 keeps the same feel per degree of view at every magnification.");
        tog("hideCrosshair", "Hide Viewpoint's crosshair while aiming down sights", sAim, true, null);
        tog("closeClip", "Stop the gun clipping open near the camera while aiming", sAim, true,
                "Moves the camera's near clip plane from 5 cm to about 1 cm while sights are up, so"
                + " the receiver and stock right under your eye are drawn instead of being cut open.");
        tog("adsSharp", "No depth-of-field blur while aiming down sights", sAim, true,
                "Viewpoint shader packs with depth of field focus on the screen centre, which is"
                + " your sights when ADS, so the world blurs. This keeps the view sharp while sights"
                + " are up.");
        num("ironDist", "Iron sight / red dot distance (long guns)", sAim, 0.8f, 1.6f, 0.05f, 1.0f,
                "How far in front of your eye the gun sits when aiming down sights. Higher = smaller"
                + " front sight, more of the target visible and less of your hands near the camera,"
                + " but past about 1.3 the arms stretch to reach. Pistols are not affected. Does not"
                + " change where you hit.");

        tog("sway", "Weapon sway", sHandle, true,
                "Breathing sway, affected by aiming skill, endurance, fatigue, panic, movement and weapon weight.");
        num("swayAmount", "Sway amount", sHandle, 0.0f, 2.0f, 0.05f, 1.0f, null);
        tog("cameraRecoil", "Camera recoil", sHandle, true,
                "Each shot climbs the view and pushes it a little sideways. Part of it settles back,"
                + " the rest stays: hold the gun down on full auto. Every weapon kicks its own way"
                + " (pistols snap, rifles push, snipers and shotguns punch).");
        num("recoilAmount", "Recoil amount", sHandle, 0.0f, 2.0f, 0.05f, 1.0f,
                "Scales the view climb and the visible gun kick. Above 0, Viewpoint's own camera"
                + " recoil and weapon recoil are replaced by this mod's.");
        tog("hipSpread", "Hip-fire spread", sHandle, true,
                "Shots from the hip go somewhere inside a cone that depends on the weapon (wide for"
                + " snipers and machine guns, tight for pistols), grows while moving or running and"
                + " shrinks with Aiming skill. Aim down the sights to hit at range."
                + " Works with Viewpoint True Ballistics. Not added while Viewpoint's own"
                + " 'Gunplay Rework (0.1.6)' setting is on: its aim ring already spreads hip fire.");
        tog("inertia", "Weapon inertia when turning", sHandle, true, null);
        tog("steady", "Steady aim (hold breath)", sHandle, true,
                "With the sights fully up, hold the Steady aim key (Left Shift by default, in the"
                + " game's Options > Keybinds) to hold your breath: the sway almost stops for up to"
                + " 5 seconds, then you breathe out with a short shake and have to let go of the key"
                + " before you can steady again. Breath comes back in about 6 seconds. Magnified"
                + " scopes are only steadied; iron sights, red dots and holo sights also zoom in a"
                + " little. The eye and the gun do not move, so nothing clips.");
        tog("rest", "Weapon rest and bipods", sHandle, true,
                "Rest the gun's handguard on a table, counter, low wall, fence or window sill with"
                + " the sights up, or go prone (Viewpoint Advanced Movement), and the sway settles;"
                + " with a deployed bipod it all but stops and the recoil is halved. Needs 'Physical"
                + " weapon collision' on for surfaces.");
        tog("bipodAuto", "Deploy bipods automatically", sHandle, true,
                "Guns with a bipod (Guns of Marz, Gael's Gun Store, VFE M60) put it down by the gun"
                + " pack's own action when you go prone or rest the gun on something, and fold it"
                + " when you walk off. The Bipod key in Options > Keybinds toggles it by hand.");
        num("steadyZoom", "Iron sight / red dot zoom while steadying", sHandle, 1.0f, 1.5f, 0.05f, 1.2f,
                "Iron sights, red dots, holo sights and other unmagnified sights. 1.0 = no zoom.");

        tog("presence", "Physical weapon collision", sPres, true,
                "Your gun occupies real space: near walls, closed doors and windows, tall furniture"
                + " and vehicles it slides back and rises into a compressed ready instead of passing"
                + " through, and returns exactly to your sights when there is room again. Long"
                + " rifles need more room than pistols. First and third person, hip and ADS. Visual"
                + " and handling only (client side); shots still leave along your aim. Untick to"
                + " switch the whole system off.");
        tog("presenceOthers", "Other players' guns collide too", sPres, true,
                "Other players' guns also give way at walls, doors and furniture on your screen."
                + " Worked out on your own game from what it already knows about them (no network"
                + " traffic, nothing needed on the server); players who run this mod see yours the"
                + " same way. Up to 12 nearest aiming players within 40 tiles.");
        num("presenceStart", "Collision start distance (cm)", sPres, 0.0f, 20.0f, 1.0f, 8.0f,
                "How far in front of an obstacle the muzzle starts giving way.");
        num("presenceStrength", "Compressed pose strength", sPres, 0.5f, 1.5f, 0.05f, 1.0f,
                "How far the gun pulls back and rises when it meets something.");
        num("presenceSmoothing", "Collision smoothing", sPres, 0.5f, 2.0f, 0.05f, 1.0f,
                "Lower = snappier, higher = softer movement into and out of the compressed pose.");
        tog("lowReady", "Low ready when not aiming (first person)", sPres, false,
                "Lowers the muzzle a little while you hold a firearm without aiming. Off by default.");
        num("lowReadyAmount", "Low ready amount", sPres, 0.1f, 1.0f, 0.05f, 0.5f, null);
        tog("eyeBox", "Scope eye box (lens shadow when misaligned)", sOptics, true, null);
        num("lensSize", "Scope lens size on screen", sOptics, 0.5f, 1.1f, 0.02f, 0.84f, null);
        num("scopeZoom", "Scope zoom", sOptics, 1.0f, 2.5f, 0.05f, 1.5f,
                "Multiplies the zoom of 2x/4x/8x scopes. 1.0 = the scope's own number against"
                + " Viewpoint's wide view; 1.5 = a 4x scope zooms 6x.");
        num("brightness", "Reticle brightness", sOptics, 0.2f, 1.5f, 0.05f, 1.0f, null);
        // The default 1 selects index 0, which is red.
        cho("color", "Illuminated reticle colour", sOptics,
                new String[]{"red", "green", "amber", "black"},
                new String[]{"Red", "Green", "Amber", "Black"}, 1, null);
        tog("pipScopes", "Picture-in-picture scopes and sights", sOptics, true,
                "Scopes show their magnified view inside the scope's glass, and red dots / holo sights"
                + " show the world clearly through their window with the lit reticle, while the rest"
                + " of the screen, the gun and your hands stay normal. Renders the world a second"
                + " time while aiming through an optic, so it costs some frame rate. Off: magnified"
                + " scopes magnify the whole first-person view behind a lens mask. If it ever fails"
                + " it switches itself off and the classic view is used.");
        // The default 2 selects index 1, mid, which matches the label marked as the default.
        cho("pipQuality", "Picture-in-picture quality", sOptics,
                new String[]{"high", "mid", "low"},
                new String[]{"High", "Mid (default)", "Low"}, 2,
                "How much work the view inside scopes and sights costs. All levels only draw the part"
                + " of the world the lens shows. High: everything, every frame (rain and object"
                + " outlines in the lens too). Mid: no rain particles or outlines inside the lens."
                + " Low: like Mid, but the lens picture is redrawn every other frame (can lag a"
                + " little when turning fast).");

        tog("variableZoom", "Variable zoom on high-power scopes", sScope, true,
                "Scopes of 4x and up zoom in steps: an 8x goes 2x / 4x / 8x, a 6x 1.5x / 3x / 6x,"
                + " a 4x 2x / 4x. Optics registered with their own zoom levels always use them.");
        tog("wheelZoom", "Mouse wheel changes scope zoom", sScope, true,
                "While looking through a variable scope: wheel up zooms in, wheel down zooms out.");
        tog("scopeHud", "Show zoom and zero when changed", sScope, true,
                "A small readout in the lower right corner for a moment after you change the zoom or the zero.");

        tog("developer", "Developer / calibration mode", sDev, false,
                "Enables the calibration window, extra logging and the validator.");
        tog("presenceDebug", "Debug weapon collision (needs developer mode)", sDev, false,
                "Shows the weapon's measured length, its rear, pivot and muzzle, the probe hit, the"
                + " obstruction amount and the pose on screen, and logs state changes.");
    }

    /** Carry values over from the old Settings > Mods page by reading ModOptions.ini
     *  directly. Choices are stored there as 1-based ordinals and key binds as key codes;
     *  both are translated to the setting's own values. Runs once, after the first
     *  declare. */
    private static void carryOver() {
        try {
            // The ini is looked up in the game's Lua cache directory. String.valueOf turns a null
            // directory into the text "null" instead of throwing.
            final File ini = new File(String.valueOf(LuaManager.getLuaCacheDir()),
                    "ModOptions.ini");
            // There is nothing to import when the file is absent.
            if (!ini.isFile()) {
                return;
            }
            final String text = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
            // Latest occurrence of each id wins.
            final Matcher m = Pattern.compile(
                    "(tickbox|slider|combobox|keybind)\\|ProjectViewpointADS\\|([A-Za-z0-9_]+)\\|"
                    + "(true|false|-?[0-9]+(?:\\.[0-9]+)?)").matcher(text);
            // Group 2 is the setting id and group 3 its raw value, which is true, false or a
            // signed decimal. For example, slider|ProjectViewpointADS|speed|1.25 maps speed to
            // 1.25. Lines with any other widget word or second field are not matched.
            final Map<String, String> old = new LinkedHashMap<>();
            while (m.find()) {
                old.put(m.group(2), m.group(3));
            }
            if (old.isEmpty()) {
                return;
            }

            // Looked up only after the file has yielded values. It is reached with
            // getDeclaredMethod and setAccessible, so it does not have to be public. It takes the
            // full prefixed key and a string value.
            final Method carry = VP.cls("viewpoint.platform.LiveSettings")
                    .getDeclaredMethod("carryOver", String.class, String.class);
            carry.setAccessible(true);
            // The choice model's options array lists the stored values in index order and turns an
            // old ordinal into its string.
            final Field choiceOptions = VP.cls("viewpoint.platform.LiveSettings$Choice")
                    .getDeclaredField("options");
            choiceOptions.setAccessible(true);

            int n = 0;
            for (final Entry e : ALL) {
                final String raw = old.get(e.id);
                // Settings that were never saved on the old page keep their current value.
                if (raw == null) {
                    continue;
                }
                final String value;
                if (e.kind == CHOICE) {
                    final String[] modes = (String[]) choiceOptions.get(e.handle);
                    // Old choices are 1-based and may be written as decimals. For example, raw 2.0
                    // rounds to 2 and gives index 1, so pipQuality would receive mid. Out-of-range
                    // ordinals are skipped, not clamped.
                    final int ord = (int) Math.round(Double.parseDouble(raw)) - 1;
                    if (ord < 0 || ord >= modes.length) {
                        continue;
                    }
                    value = modes[ord];
                } else if (e.kind == KEY) {
                    final int code = (int) Math.round(Double.parseDouble(raw));
                    value = code <= 0 ? "" : (String) mChordName.invoke(null, code);
                } else {
                    // Numbers and toggles are passed as the same text the ini held, such as true
                    // or 0.85, and the store parses them.
                    value = raw;
                }
                carry.invoke(null, PREFIX + e.id, value);
                // n counts the values handed to the store, not whether the store accepted each
                // one.
                n++;
            }
            Log.info("options: " + n + " values carried over from the old Settings > Mods page (" + ini + ")");
        } catch (Throwable t) {
            // A parse or reflection error partway through stops the import, but values carried
            // before the error stay applied.
            Log.warn("options: old Settings > Mods values not carried over (" + t + ")");
        }
    }

    /** Copy every declared value into the per-tick table: numbers as doubles, toggles
     *  as they are, a choice as its 1-based ordinal, a key bind as its first key code. */
    static void fill(final KahluaTable t) {
        // Before a successful init there is nothing to read, and a null table is accepted so
        // callers need not check it.
        if (!ready || t == null) {
            return;
        }
        for (final Entry e : ALL) {
            try {
                // A failed read for one entry is swallowed and leaves that table key as it was, so
                // the remaining settings are still copied.
                t.rawset(e.id, value(e));
            } catch (final Throwable ignored) {
            }
        }
    }

    private static Object value(final Entry e) throws Exception {
        switch (e.kind) {
            case NUM:
                // Numbers go into the table as doubles. A float such as 0.85f widens to a double
                // close to 0.85, not exactly 0.85.
                return ((Number) mNumGet.invoke(e.handle)).doubleValue();
            case TOGGLE:
                return mTogGet.invoke(e.handle);
            case CHOICE:
                // The store index is 0-based, and adding 1 restores the 1-based ordinal used by
                // the table and the old ini. So adsControl at dayz (index 3) reads as 4.0.
                return (double) (((Number) mChoGet.invoke(e.handle)).intValue() + 1);
            default: { // KEY: key of the first chord, 0 when unbound
                final List<?> chords = (List<?>) mChords.invoke(e.handle);
                if (chords == null || chords.isEmpty()) {
                    return 0.0d;
                }
                return (double) ((Number) mChordKey.invoke(chords.get(0))).intValue();
            }
        }
    }

    /** A checksum over the current values of all declared settings; 0 until ready. */
    static double signature() {
        if (!ready) {
            return 0.0d;
        }
        // Starts from a fixed seed and folds in each entry's value text in ALL order, so changing
        // a value or the declaration order changes the result. Long overflow wraps silently.
        long h = 1125899906842597L;
        for (final Entry e : ALL) {
            try {
                // String.valueOf gives the same text for equal values, such as true or 1.0, so the
                // hash follows values rather than object identity. A failed read is skipped and
                // adds nothing.
                h = h * 31 + String.valueOf(value(e)).hashCode();
            } catch (final Throwable ignored) {
            }
        }
        // Keeping only the low 48 bits lets the result fit exactly in a double's 53-bit mantissa,
        // so every bit survives when the value is returned as a double.
        return h & 0xFFFFFFFFFFFFL;
    }
}
