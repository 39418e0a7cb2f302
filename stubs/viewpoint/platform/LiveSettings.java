// Stand-in for Viewpoint's viewpoint.platform.LiveSettings: the store behind Viewpoint's settings
// window. Mods declare numbers, toggles, choices (and, through Keys, key binds) under a key and a
// "Tab/Section" address; the window lists them in declaration order and sets their values.
package viewpoint.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LiveSettings {
    /** Declared settings by key, in declaration order; a key declared again is replaced. */
    private static final Map<String, Setting> DECLARED = new LinkedHashMap<>();

    private LiveSettings() {}

    /** One declared setting. */
    public abstract static class Setting {
        private final String key, label, section;
        private String help = "";

        Setting(String key, String label, String section) {
            this.key = key;
            this.label = label;
            this.section = section;
        }

        /** The help text the window shows under the setting. */
        public Setting describe(String help) {
            this.help = help == null ? "" : help;
            return this;
        }

        public String key() { return key; }
        public String label() { return label; }
        public String section() { return section; }
        public String help() { return help; }

        /** Takes a value given as text (as stored by an older settings page); false when it does not fit. */
        abstract boolean carry(String text);
    }

    /** A slider between min and max. */
    public static final class Number extends Setting {
        private final float min, max, step;
        private float value;

        Number(String key, String label, String section, float min, float max, float step, float def) {
            super(key, label, section);
            this.min = min;
            this.max = max;
            this.step = step;
            set(def);
        }

        public float get() { return value; }

        /** Kept inside min..max. */
        public void set(float v) {
            if (Float.isNaN(v)) return;
            value = Math.max(min, Math.min(max, v));
        }

        public float step() { return step; }

        @Override
        boolean carry(String text) {
            try {
                float v = Float.parseFloat(text.trim());
                if (!Float.isFinite(v)) return false;
                set(v);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    /** An on/off box. */
    public static final class Toggle extends Setting {
        private boolean value;

        Toggle(String key, String label, String section, boolean def) {
            super(key, label, section);
            value = def;
        }

        public boolean get() { return value; }

        public void set(boolean v) { value = v; }

        @Override
        boolean carry(String text) {
            String t = text.trim();
            if (t.equalsIgnoreCase("true")) value = true;
            else if (t.equalsIgnoreCase("false")) value = false;
            else return false;
            return true;
        }
    }

    /** One of a list of option values; get() is the 0-based index of the chosen one. */
    public static final class Choice extends Setting {
        private final String[] options;
        private String[] shown;
        private int index;

        Choice(String key, String label, String section, String[] options, int def) {
            super(key, label, section);
            if (options == null || options.length == 0) throw new IllegalArgumentException(key + ": no options");
            if (def < 0 || def >= options.length) throw new IllegalArgumentException(key + ": default " + def);
            this.options = options.clone();
            this.shown = this.options;
            index = def;
        }

        /** The labels the window shows for the options, in the same order. */
        public Choice shownAs(String[] labels) {
            if (labels == null || labels.length != options.length) {
                throw new IllegalArgumentException(key() + ": " + options.length + " labels needed");
            }
            shown = labels.clone();
            return this;
        }

        public int get() { return index; }

        public void set(int i) {
            if (i >= 0 && i < options.length) index = i;
        }

        public String shown(int i) { return shown[i]; }

        @Override
        boolean carry(String text) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals(text)) {
                    index = i;
                    return true;
                }
            }
            return false;
        }
    }

    public static Number number(String key, String label, String section,
                                float min, float max, float step, float def) {
        return add(new Number(key, label, section, min, max, step, def));
    }

    public static Toggle toggle(String key, String label, String section, boolean def) {
        return add(new Toggle(key, label, section, def));
    }

    public static Choice choice(String key, String label, String section, String[] options, int def) {
        return add(new Choice(key, label, section, options, def));
    }

    static <T extends Setting> T add(T s) {
        synchronized (DECLARED) {
            DECLARED.put(s.key(), s);
        }
        return s;
    }

    /** The declared setting under this key, or null. */
    public static Setting find(String key) {
        synchronized (DECLARED) {
            return DECLARED.get(key);
        }
    }

    /** Every declared setting, in declaration order (the window's listing). */
    public static List<Setting> all() {
        synchronized (DECLARED) {
            return Collections.unmodifiableList(new ArrayList<>(DECLARED.values()));
        }
    }

    /** A value kept by an older settings page, given as text, into the declared setting under
     *  this key. False when nothing is declared there or the text does not fit it. */
    static boolean carryOver(String key, String value) {
        Setting s = find(key);
        return s != null && value != null && s.carry(value);
    }
}
