// Stand-in for Viewpoint's viewpoint.input.EyeMotion: where the first-person eye sits on the body.
// offsetX/offsetZ: the eye's offset from the feet along world x / world y (metres); height: above
// the feet (metres); lean: the eye's roll (radians).
package viewpoint.input;

public final class EyeMotion {
    private float offsetX, offsetZ, height, lean;

    public EyeMotion() {}

    /**
     * One frame's eye: it stays over the head bone (headX, headZ) and follows the head's bob and
     * roll around the resting height by the head-movement share (0..1); while the eye is held
     * steady (a weapon raised) it does not follow the head at all.
     */
    public void update(float headX, float headZ, float headHeight, float headRoll, float restHeight,
                       boolean steady, float headMovement) {
        float follow = steady ? 0f : Math.max(0f, Math.min(1f, headMovement));
        offsetX = headX;
        offsetZ = headZ;
        height = restHeight + follow * (headHeight - restHeight);
        lean = follow * headRoll;
    }

    /** Puts the eye point at these feet (world x, y, z in levels; one level is SQRT6 metres). */
    void placeAt(float x, float y, float z, EyePoint eye) {
        eye.eyeX = x + offsetX;
        eye.eyeZ = y + offsetZ;
        eye.eyeY = z * Eye.SQRT6 + height;
    }
}
