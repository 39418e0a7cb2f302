// Stand-in for the eye point Viewpoint's viewpoint.input.Eye.place fills: scene axes, eyeX along
// world x, eyeZ along world y, eyeY up (metres from level 0).
package viewpoint.input;

public final class EyePoint {
    public float eyeX, eyeY, eyeZ;

    public EyePoint() {}
}
