// Stand-in for the game's zombie.core.skinnedmodel.model.ModelInstanceRenderData: a model instance
// queued to draw, and the transforms of the attachment chain:
//   anchor (bone or parent attachment) * [self attachment, inverted] * mesh transform * scale.
package zombie.core.skinnedmodel.model;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.core.math.PZMath;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.scripting.objects.ModelAttachment;

public class ModelInstanceRenderData {
    /** The self attachment is the point of this model placed on the anchor, so it is inverted. */
    public static boolean invertAttachmentSelfTransform = true;

    public final ModelInstance modelInstance;
    public final Model model;

    public ModelInstanceRenderData(ModelInstance modelInstance) {
        this.modelInstance = modelInstance;
        this.model = modelInstance == null ? null : modelInstance.model;
    }

    /** The attachment's frame in its model: translation by the offset, then the rotation (x, then y, then z). */
    public static Matrix4f makeAttachmentTransform(ModelAttachment a, Matrix4f out) {
        Vector3f o = a.getOffset(), r = a.getRotate();
        return out.translation(o.x, o.y, o.z).rotateXYZ((float) Math.toRadians(r.x),
                (float) Math.toRadians(r.y), (float) Math.toRadians(r.z));
    }

    /** Appends the mesh's own transform. */
    public static Matrix4f postMultiplyMeshTransform(Matrix4f m, ModelMesh mesh) {
        if (mesh != null) m.mul(mesh.transform);
        return m;
    }

    /**
     * The host's own use (the ballistics and the host example): the transform of a model hanging on
     * a bone of the skeleton, model units to CMS, as the chain above with the bone as the anchor.
     * False when the bone is missing.
     */
    public static boolean boneModelTransform(ModelInstance mi, AnimationPlayer ap, Matrix4f out) {
        if (mi == null || ap == null || mi.parentBoneName == null) return false;
        int bone = ap.getSkinningBoneIndex(mi.parentBoneName, -1);
        if (bone < 0) return false;
        PZMath.convertMatrix(ap.getModelTransformAt(bone), out).transpose();
        ModelAttachment self = mi.getAttachmentById(mi.attachmentNameSelf);
        if (self == null) self = mi.getAttachmentById(mi.parentBoneName);
        if (self != null) {
            Matrix4f s = makeAttachmentTransform(self, new Matrix4f());
            if (invertAttachmentSelfTransform) s.invert();
            out.mul(s);
        }
        postMultiplyMeshTransform(out, mi.model != null ? mi.model.mesh : null);
        if (mi.scale != 0f && mi.scale != 1f) out.scale(mi.scale);
        return true;
    }
}
