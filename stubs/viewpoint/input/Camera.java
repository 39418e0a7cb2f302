// Stand-in for Viewpoint's viewpoint.input.Camera: turns the placed eye into the frame's camera
// and the drawn eye (world x, y in tiles, z in levels).
package viewpoint.input;

import viewpoint.core.Frame;

public final class Camera {
    private Camera() {}

    public static void eye(Frame frame, EyePoint eye, float[] out) {
        frame.camX = eye.eyeX;
        frame.camY = eye.eyeZ;
        frame.camZ = eye.eyeY / Eye.SQRT6;
        out[0] = frame.camX;
        out[1] = frame.camY;
        out[2] = frame.camZ;
    }
}
