// Stand-in for Viewpoint's viewpoint.core.Frame: one frame's camera, the eye in world coordinates
// (x, y in tiles, z in levels).
package viewpoint.core;

public final class Frame {
    public float camX, camY, camZ;

    public Frame() {}

    public Frame(float camX, float camY, float camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }
}
