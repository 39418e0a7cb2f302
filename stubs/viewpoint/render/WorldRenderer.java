// Stand-in for Viewpoint's viewpoint.render.WorldRenderer: only whether the loaded shader pack
// (Iris) has drawn a frame yet (IrisPip reads it by reflection; SceneDrawer sets it).
package viewpoint.render;

public final class WorldRenderer {
    public static boolean irisDrawn;

    private WorldRenderer() {}
}
