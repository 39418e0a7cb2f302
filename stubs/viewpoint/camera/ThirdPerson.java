// Stand-in for Viewpoint's viewpoint.camera.ThirdPerson: the first/third person switch. A flip
// starts the camera's transit; the host lands it (land()) once the camera has moved, and only then
// does View.thirdPerson change.
package viewpoint.camera;

import viewpoint.core.View;

public final class ThirdPerson {
    /** A flip is under way and has not landed yet. */
    private static boolean flipping;

    private ThirdPerson() {}

    /** Starts a switch to the other side; a flip already under way is not restarted. */
    public static void flip() {
        if (flipping) return;
        flipping = true;
    }

    /** The camera has arrived: the view shows the other side. Nothing happens without a flip. */
    public static void land() {
        if (!flipping) return;
        flipping = false;
        View.thirdPerson = !View.thirdPerson;
    }
}
