// The host's frame: calls the mod's hooks in the order the game and Viewpoint run them (look read,
// eye, field of view, skeletons posed, frame snapshot, frame drawn), as ZombieBuddy would around the
// patched methods. What a writable hook returns is the loader's to hand back; it has none here.
package host;

import dorrodex.Patches;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryUtil;

import viewpoint.FP;
import viewpoint.SceneDrawer;
import viewpoint.camera.ThirdPerson;
import viewpoint.core.Frame;
import viewpoint.core.View;
import viewpoint.input.Camera;
import viewpoint.input.Eye;
import viewpoint.input.EyePoint;
import viewpoint.input.Look;

import zombie.characters.IsoPlayer;

public final class Host {
    public static final Frame FRAME = new Frame();
    public static final EyePoint EYE = new EyePoint();
    public static final FP.Snapshot SNAPSHOT = new FP.Snapshot();
    public static SceneDrawer drawer = new SceneDrawer(SNAPSHOT);
    public static final float[] DRAWN = new float[3];
    /** The screen; frames are drawn only once a GL context is current. */
    public static int width = 320, height = 240;
    private static long window;

    private Host() {}

    /** A hidden GLFW window whose context is made current, as the game's window would be (Xvfb). */
    public static void openGl() {
        if (window != 0) return;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(width, height, "host", MemoryUtil.NULL, MemoryUtil.NULL);
        if (window == 0) throw new IllegalStateException("no GL window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    /** Runs n frames, about 60 a second. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void frame() {
        IsoPlayer p = IsoPlayer.players[0];
        Patches.LookRead.enter();
        Look.read();
        Patches.LookRead.exit();
        World.poseAll();
        if (p != null) eye(p);
        Patches.Fov.exit(false, View.fovY(false));
        for (IsoPlayer q : IsoPlayer.players) {
            if (q != null) Patches.Posed.exit(q.getAnimationPlayer());
        }
        FP.snapshot(SNAPSHOT, width, height);
        Patches.NearProjection.exit(SNAPSHOT);
        if (window != 0) {
            drawer.drawFrame();
            Patches.PipFrame.exit(drawer);
        }
        // Viewpoint's camera finishes a first/third person flip started in this frame.
        ThirdPerson.land();
    }

    /** Viewpoint's eye: the eye motion follows the head bone, then the eye is placed and drawn. */
    private static void eye(IsoPlayer p) {
        Vector3f head = World.headWorld(p);
        float restHeight = (head.z - p.getZ()) * 2.4494896f + 0.08f;
        Patches.EyeMotionUpdate.enter(false, 1f);
        Eye.motion().update(head.x - p.getX(), head.y - p.getY(), restHeight, 0f, restHeight, false, 1f);
        Patches.EyeMotionUpdate.exit(Eye.motion());
        Eye.place(p, EYE);
        Patches.EyePlace.exit(p, EYE);
        Camera.eye(FRAME, EYE, DRAWN);
        Patches.Eye.exit(FRAME, DRAWN);
    }
}
