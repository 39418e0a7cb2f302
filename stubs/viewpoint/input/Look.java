// Stand-in for Viewpoint's viewpoint.input.Look: the first-person look angles and the mouse grab.
package viewpoint.input;

public final class Look {
    /** Look angles in radians: yaw in the world's x/y plane, pitch > 0 looks up. */
    public static float yaw, pitch;
    /** Whether Viewpoint holds the mouse (a free cursor does not turn the view). */
    public static boolean captured = true;

    /** Pitch stops short of straight up or down. */
    static final float PITCH_LIMIT = 1.5f;

    private static float pendingYaw, pendingPitch;

    private Look() {}

    /** The host's mouse movement since the last read, in radians. */
    public static void mouse(float dYaw, float dPitch) {
        pendingYaw += dYaw;
        pendingPitch += dPitch;
    }

    /** Applies the pending mouse movement to the look angles, once per frame. */
    public static void read() {
        float dy = pendingYaw, dp = pendingPitch;
        pendingYaw = pendingPitch = 0f;
        if (!captured) return;
        yaw += dy;
        pitch = Math.max(-PITCH_LIMIT, Math.min(PITCH_LIMIT, pitch + dp));
    }
}
