// Stand-in for Viewpoint's viewpoint.render.IrisMode: which shader pack (Iris) is loaded.
package viewpoint.render;

public final class IrisMode {
    /** The loaded pack, null when none. */
    public static IrisPipeline active;

    private IrisMode() {}

    public static IrisPipeline pipeline() {
        return active;
    }
}
