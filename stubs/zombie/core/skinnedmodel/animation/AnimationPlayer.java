// Stand-in for the game's zombie.core.skinnedmodel.animation.AnimationPlayer: a skeleton being
// animated. Each bone has a local transform (the animation's pose, relative to its parent); pose()
// turns those into the bones' model transforms in character model space (CMS), which the mod then
// edits in place. So the host calls pose() at the start of every frame, before the skeleton-posed
// hook.
package zombie.core.skinnedmodel.animation;

import org.joml.Matrix4f;

import zombie.core.math.PZMath;
import zombie.core.skinnedmodel.model.SkinningBone;
import zombie.core.skinnedmodel.model.SkinningData;

public class AnimationPlayer {
    private final SkinningData skinningData;
    private final Matrix4f[] local;
    private final Matrix4f[] global;
    // As the game keeps them: LWJGL 2 matrices holding the transpose of bone-to-CMS.
    private final org.lwjgl.util.vector.Matrix4f[] modelTransforms;
    private final Matrix4f scratch = new Matrix4f();
    private volatile float renderedAngle;

    public AnimationPlayer(SkinningData skinningData) {
        this.skinningData = skinningData;
        int n = skinningData.numBones();
        local = new Matrix4f[n];
        global = new Matrix4f[n];
        modelTransforms = new org.lwjgl.util.vector.Matrix4f[n];
        for (int i = 0; i < n; i++) {
            local[i] = new Matrix4f(skinningData.getRestLocal(i));
            global[i] = new Matrix4f();
            modelTransforms[i] = new org.lwjgl.util.vector.Matrix4f();
        }
        pose();
    }

    public SkinningData getSkinningData() {
        return skinningData;
    }

    public int getSkinningBoneIndex(String name, int defaultValue) {
        int i = name == null ? -1 : skinningData.getBoneIndex(name);
        return i < 0 ? defaultValue : i;
    }

    /** The bone's model transform: the transpose of its bone-to-CMS matrix, edited in place by callers. */
    public org.lwjgl.util.vector.Matrix4f getModelTransformAt(int i) {
        return modelTransforms[i];
    }

    /** The character's facing angle in radians (world direction (cos a, sin a)). */
    public float getRenderedAngle() {
        return renderedAngle;
    }

    public void setRenderedAngle(float a) {
        renderedAngle = a;
    }

    /** The bone's local transform in the animation's pose (relative to its parent), live. */
    public Matrix4f getLocalTransform(int i) {
        return local[i];
    }

    public void setLocalTransform(int i, Matrix4f m) {
        local[i].set(m);
    }

    /** Puts every bone back to the skeleton's rest pose (the next pose() shows it). */
    public void resetToRest() {
        for (int i = 0; i < local.length; i++) local[i].set(skinningData.getRestLocal(i));
    }

    /** Rebuilds every model transform from the local transforms, parent times local. */
    public void pose() {
        for (int i = 0; i < local.length; i++) {
            SkinningBone b = skinningData.getBoneAt(i);
            if (b.parent == null) global[i].set(local[i]);
            else global[b.parent.index].mul(local[i], global[i]);
            PZMath.convertMatrix(scratch.set(global[i]).transpose(), modelTransforms[i]);
        }
    }
}
