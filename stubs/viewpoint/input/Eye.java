// Stand-in for Viewpoint's viewpoint.input.Eye: places the first-person eye on the player from the
// eye motion, and keeps the anchor (the feet) it was placed from.
package viewpoint.input;

import zombie.characters.IsoGameCharacter;

public final class Eye {
    /** Height of one level in metres. */
    static final float SQRT6 = 2.4494896f;

    private static final EyeMotion eyeMotion = new EyeMotion();
    /** The anchor of the last placement: world x, y, z of the feet; NaN until placed. */
    public static float[] kept = { Float.NaN, Float.NaN, Float.NaN };

    private Eye() {}

    /** The eye motion Viewpoint updates each frame (the host drives its update). */
    public static EyeMotion motion() {
        return eyeMotion;
    }

    /** Places the eye for this character from the current eye motion. */
    public static void place(IsoGameCharacter rig, EyePoint eye) {
        float x = rig.getX(), y = rig.getY(), z = rig.getZ();
        kept = new float[] { x, y, z };
        eyeMotion.placeAt(x, y, z, eye);
    }
}
