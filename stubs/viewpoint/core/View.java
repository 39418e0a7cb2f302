// Stand-in for Viewpoint's viewpoint.core.View: the view switches and the field of view.
package viewpoint.core;

public final class View {
    /** Viewpoint's first-person view is on. */
    public static boolean enabled = true;
    /** The camera is behind the player instead of in the head. */
    public static boolean thirdPerson;
    /** The game's vertical field of view in degrees (the player's setting). */
    public static float fov = 70f;

    private View() {}

    /** The vertical field of view in degrees; ads asks for the one the sights' pass uses, which
     *  the stand-in keeps equal to the game's (the mod narrows it in its hook). */
    public static float fovY(boolean ads) {
        return fov;
    }
}
