// Stand-in for Viewpoint's viewpoint.gunplay.Gunplay: the "Gunplay Rework" setting, a toggle on
// Viewpoint's settings window (off unless the player turns it on).
package viewpoint.gunplay;

import viewpoint.platform.LiveSettings;

public final class Gunplay {
    public static final LiveSettings.Toggle ON =
        LiveSettings.toggle("viewpoint.gunplay", "Gunplay Rework (0.1.6)", "Gunplay/Gunplay", false);

    private Gunplay() {}
}
