// Stand-in for Viewpoint's viewpoint.far.Relief: the terrain relief in use, null when the far
// terrain has none.
package viewpoint.far;

import viewpoint.render.FarRelief;

public final class Relief {
    public static FarRelief.Lift active;

    private Relief() {}

    public static FarRelief.Lift current() {
        return active;
    }
}
