// Stand-in for Viewpoint's viewpoint.platform.Keys: declares key binds on the keys section of
// Viewpoint's settings window.
package viewpoint.platform;

public final class Keys {
    private Keys() {}

    /** A key bind under this key, bound to the key named defaultKey ("NONE" = unbound). */
    static KeyBind declare(String key, String label, String section, KeyBind.Kind kind,
                           boolean consume, String defaultKey, String help) {
        KeyBind b = new KeyBind(key, label, section, kind, consume);
        if (!b.bind(defaultKey)) throw new IllegalArgumentException(key + ": no key named " + defaultKey);
        b.describe(help);
        return LiveSettings.add(b);
    }
}
