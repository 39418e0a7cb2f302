// Stand-in for Viewpoint's viewpoint.platform.KeyChord: one key of a key bind, by the game's
// (LWJGL 2) key code, with the names the settings store keeps chords under.
package viewpoint.platform;

import java.util.HashMap;
import java.util.Map;

public final class KeyChord {
    private static final Map<Integer, String> NAMES = new HashMap<>();
    private static final Map<String, Integer> CODES = new HashMap<>();

    static {
        String[] row1 = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "MINUS", "EQUALS", "BACK", "TAB",
            "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "LBRACKET", "RBRACKET", "RETURN", "LCONTROL",
            "A", "S", "D", "F", "G", "H", "J", "K", "L", "SEMICOLON", "APOSTROPHE", "GRAVE", "LSHIFT",
            "BACKSLASH", "Z", "X", "C", "V", "B", "N", "M", "COMMA", "PERIOD", "SLASH", "RSHIFT", "MULTIPLY",
            "LMENU", "SPACE", "CAPITAL", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10" };
        put(1, "ESCAPE");
        for (int i = 0; i < row1.length; i++) put(2 + i, row1[i]);
        put(87, "F11");
        put(88, "F12");
        put(157, "RCONTROL");
        put(184, "RMENU");
        put(200, "UP");
        put(203, "LEFT");
        put(205, "RIGHT");
        put(208, "DOWN");
    }

    private static void put(int code, String name) {
        NAMES.put(code, name);
        CODES.put(name, code);
    }

    private final int key;

    KeyChord(int key) {
        this.key = key;
    }

    public int key() { return key; }

    /** The stored name of a key code ("KEY_<code>" for keys without a name). */
    static String name(int code) {
        String n = NAMES.get(code);
        return n != null ? n : "KEY_" + code;
    }

    /** The key code of a stored name; 0 when no key has it. */
    static int code(String name) {
        String n = name.trim().toUpperCase(java.util.Locale.ROOT);
        Integer c = CODES.get(n);
        if (c != null) return c;
        if (n.startsWith("KEY_")) {
            try {
                int k = Integer.parseInt(n.substring(4));
                return k > 0 ? k : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
