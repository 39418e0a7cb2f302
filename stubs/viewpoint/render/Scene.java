// Stand-in for the scene part of Viewpoint's frame snapshot and frame context: the camera
// projection one frame is drawn with (NearClip and Pip read and rewrite `projection`).
package viewpoint.render;

import org.joml.Matrix4f;

public final class Scene {
    /** View space to clip space; the camera looks down -Z. */
    public final Matrix4f projection = new Matrix4f();
}
