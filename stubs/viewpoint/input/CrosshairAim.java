// Stand-in for Viewpoint's viewpoint.input.CrosshairAim: before a shot, takes the point under the
// crosshair (Viewpoint's mouse pick) as the aim; without a pick the game's own aim is used.
package viewpoint.input;

import viewpoint.render.MousePick;
import zombie.characters.IsoGameCharacter;

public final class CrosshairAim {
    /** The last snapshot: whether it came from the pick, and the aimed world point. */
    public static boolean fromPick;
    public static double aimX = Double.NaN, aimY = Double.NaN;
    public static IsoGameCharacter shooter;

    private CrosshairAim() {}

    public static void snapshot(int player, IsoGameCharacter character) {
        shooter = character;
        MousePick.Hit hit = MousePick.aimHit;
        fromPick = hit != null;
        aimX = hit != null ? hit.x() : Double.NaN;
        aimY = hit != null ? hit.y() : Double.NaN;
    }
}
