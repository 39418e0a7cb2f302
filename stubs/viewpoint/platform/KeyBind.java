// Stand-in for Viewpoint's viewpoint.platform.KeyBind: a key bind on Viewpoint's settings window,
// held in the same store as the other settings; bound to zero or more key chords.
package viewpoint.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class KeyBind extends LiveSettings.Setting {
    /** A press acts once; a hold acts while the key is down. */
    public enum Kind { PRESS, HOLD }

    private final Kind kind;
    /** Whether the press is kept from the game. */
    private final boolean consume;
    private final List<KeyChord> chords = new ArrayList<>();

    KeyBind(String key, String label, String section, Kind kind, boolean consume) {
        super(key, label, section);
        this.kind = kind;
        this.consume = consume;
    }

    public Kind kind() { return kind; }

    public boolean consumes() { return consume; }

    /** The chords bound, first one first; empty when unbound. */
    public List<KeyChord> chords() {
        return Collections.unmodifiableList(chords);
    }

    /** Bound to the key named so; "" or "NONE" unbinds. False for a name no key has. */
    public boolean bind(String name) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty() || n.equalsIgnoreCase("NONE")) {
            chords.clear();
            return true;
        }
        int code = KeyChord.code(n);
        if (code <= 0) return false;
        chords.clear();
        chords.add(new KeyChord(code));
        return true;
    }

    @Override
    boolean carry(String text) {
        return bind(text);
    }
}
