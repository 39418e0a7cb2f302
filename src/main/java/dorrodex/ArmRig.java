package dorrodex;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import zombie.core.math.PZMath;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.SkinningBone;
import zombie.core.skinnedmodel.model.SkinningData;

/**
 * Places both arm chains so the hands reach a requested hand transform,
 * as a two-bone solve per side (upperarm, forearm) that keeps the bone
 * lengths. Bones are grouped by their place in the bone hierarchy.
 */
final class ArmRig {

    /** Bone group, assigned by the bone hierarchy. */
    static final byte FREE  = 0;    // not moved
    static final byte UP_L  = 1;    // upperarm
    static final byte FORE_L = 2;   // forearm
    static final byte HAND_L = 3;   // hand and its children
    static final byte UP_R  = 4;
    static final byte FORE_R = 5;
    static final byte HAND_R = 6;
    /**
     * A bone whose chain reaches no arm bone and no clavicle counts as PROP.
     */
    static final byte PROP  = 7;    // outside arms and clavicles: follows the hand transform

    /** Hierarchy groups of a bone list plus the arm bone indices. */
    static final class Rig {
        int[] bones;        // bone indices
        byte[] group;       // group per entry of bones
        int upL = -1, foL = -1, haL = -1, upR = -1, foR = -1, haR = -1;
        int clavL = -1, clavR = -1;     // bones below a clavicle are never PROP
        boolean complete;
    }

    static Rig build(AnimationPlayer anim, int[] catalogue) {
        Rig r = new Rig();
        r.bones = catalogue;
        r.group = new byte[catalogue.length];
        SkinningData skin = anim.getSkinningData();
        if (skin == null) {
            return r;
        }
        r.upL = anim.getSkinningBoneIndex("Bip01_L_UpperArm", -1);
        r.foL = anim.getSkinningBoneIndex("Bip01_L_Forearm", -1);
        r.haL = anim.getSkinningBoneIndex("Bip01_L_Hand", -1);
        r.upR = anim.getSkinningBoneIndex("Bip01_R_UpperArm", -1);
        r.foR = anim.getSkinningBoneIndex("Bip01_R_Forearm", -1);
        r.haR = anim.getSkinningBoneIndex("Bip01_R_Hand", -1);
        r.clavL = anim.getSkinningBoneIndex("Bip01_L_Clavicle", -1);
        r.clavR = anim.getSkinningBoneIndex("Bip01_R_Clavicle", -1);
        // A rig missing any of the six arm bones is built anyway, but apply refuses it.
        r.complete = r.upL >= 0 && r.foL >= 0 && r.haL >= 0
                && r.upR >= 0 && r.foR >= 0 && r.haR >= 0;
        int n = skin.numBones();
        for (int i = 0; i < catalogue.length; i++) {
            int bi = catalogue[i];
            byte g = FREE;
            boolean underClav = false;
            // Out-of-range or negative indices name no bone: they skip the parent walk and stay FREE.
            boolean known = bi >= 0 && bi < n;
            if (known) {
                // Walks up the parents until the first arm bone is met, so the nearest ancestor
                // decides the group; a hand's children become HAND_*.
                for (SkinningBone b = skin.getBoneAt(bi); b != null && g == FREE; b = b.parent) {
                    int x = b.index;
                    if (x == r.haL)      g = HAND_L;
                    else if (x == r.haR) g = HAND_R;
                    else if (x == r.foL) g = FORE_L;
                    else if (x == r.foR) g = FORE_R;
                    else if (x == r.upL) g = UP_L;
                    else if (x == r.upR) g = UP_R;
                    // Checked after the arm match, so a bone under a clavicle that never meets an
                    // arm bone stays FREE.
                    if (x == r.clavL || x == r.clavR) {
                        underClav = true;
                    }
                }
            }
            if (g == FREE && !underClav && known) {
                // Bones outside the arm chain follow the hand transform rigidly.
                g = PROP;
            }
            r.group[i] = g;
        }
        return r;
    }

    static final class Solver {

        private final Matrix4f B = new Matrix4f();
        private final Matrix4f X = new Matrix4f();
        private final Matrix4f X1L = new Matrix4f(), XFL = new Matrix4f();
        private final Matrix4f X1R = new Matrix4f(), XFR = new Matrix4f();

        private final Vector3f S = new Vector3f(), E = new Vector3f(), H = new Vector3f();
        private final Vector3f H2 = new Vector3f(), E2 = new Vector3f();
        private final Vector3f dir = new Vector3f(), bend = new Vector3f();
        private final Vector3f v = new Vector3f(), w = new Vector3f();
        private final Quaternionf q = new Quaternionf(), q2 = new Quaternionf();

        private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
        /** Distances below are numeric noise. */
        static final float EPS = 1e-5f;
        /** Bend directions shorter than this count as a straight arm. */
        static final float STRAIGHT = 0.02f;

        /** Applies the two-bone solve of both arms to the bone transforms; hands and
         *  PROP bones get {@code haW}. Returns false for rigs that are not solvable. */
        boolean apply(AnimationPlayer anim, Rig R, Matrix4f haW) {
            if (R == null || !R.complete || R.bones == null) {
                return false;
            }
            // Both chains read the unmodified model transforms, so they must run before the loop
            // below writes them back.
            chain(anim, R.upL, R.foL, R.haL, haW, X1L, XFL);
            chain(anim, R.upR, R.foR, R.haR, haW, X1R, XFR);
            for (int b = 0; b < R.bones.length; b++) {
                Matrix4f x;
                switch (R.group[b]) {
                case UP_L:
                    x = X1L;
                    break;
                case FORE_L:
                    x = XFL;
                    break;
                case UP_R:
                    x = X1R;
                    break;
                case FORE_R:
                    x = XFR;
                    break;
                case HAND_L:
                case HAND_R:
                case PROP:
                    x = haW;
                    break;
                default:
                    continue;
                }
                // The game matrix is stored transposed relative to JOML, hence the transpose pair
                // around the multiply.
                org.lwjgl.util.vector.Matrix4f lwjgl = anim.getModelTransformAt(R.bones[b]);
                PZMath.convertMatrix(lwjgl, B);
                B.transpose();
                x.mul(B, B);
                B.transpose();
                PZMath.convertMatrix(B, lwjgl);
            }
            return true;
        }

        /** Origin of a bone in model space. */
        private void origin(AnimationPlayer anim, int bone, Vector3f out) {
            PZMath.convertMatrix(anim.getModelTransformAt(bone), B);
            B.transpose();
            B.getTranslation(out);
        }

        /**
         * Two-bone solve of one arm: XA moves the upperarm so the elbow lands on
         * the intersection of the upperarm sphere around the shoulder and the
         * forearm sphere around the requested hand position; XF additionally
         * turns the forearm toward that hand position. Degenerate arms get
         * {@code haW} for both.
         */
        private void chain(AnimationPlayer anim, int upper, int fore, int hand,
                Matrix4f haW, Matrix4f XA, Matrix4f XF) {
            origin(anim, upper, S);
            origin(anim, fore, E);
            origin(anim, hand, H);
            haW.transformPosition(H, H2);   // requested hand position
            float l1 = E.distance(S);
            float l2 = H.distance(E);
            dir.set(H2).sub(S);
            float d = dir.length();
            // Negated comparisons also catch NaN lengths; a degenerate arm just moves rigidly with
            // the hand.
            if (!(l1 > EPS) || !(l2 > EPS) || !(d > EPS) || !Float.isFinite(d)) {
                XA.set(haW);
                XF.set(haW);
                return;
            }
            // Reach clamped so a triangle with sides l1, l2 exists.
            float reach = Math.max(Math.abs(l1 - l2) + 0.0001f, Math.min(l1 + l2 - 0.0001f, d));
            // Elbow: a along the aim direction, h along the bend direction.
            float a = (l1 * l1 - l2 * l2 + reach * reach) / (2f * reach);
            // Clamped at 0 so rounding at full reach cannot give a NaN.
            float h = (float) Math.sqrt(Math.max(0f, l1 * l1 - a * a));
            dir.div(d);                                  // shoulder → target direction
            v.set(H).sub(S);
            float t2 = v.lengthSquared();                // rest arm axis
            bend.set(E).sub(S);
            if (t2 > EPS) {
                bend.fma(-bend.dot(v) / t2, v);          // rest bend direction ⟂ axis
            }
            if (bend.length() < STRAIGHT) {              // straight resting arm
                // Only the fallback when the rest pose gives no usable bend; a bent rest arm keeps
                // its own bend side.
                bend.set(UP).negate();                   // elbow points down
            }
            bend.fma(-bend.dot(dir), dir);               // ⟂ aim direction
            if (bend.lengthSquared() < 1e-8f) {          // bend parallel to the aim
                dir.cross(UP, bend);
                if (bend.lengthSquared() < 1e-8f) {      // aim straight up or down
                    bend.set(1f, 0f, 0f);
                }
            }
            bend.normalize();
            E2.set(S).fma(a, dir).fma(h, bend);          // new elbow position
            v.set(E).sub(S);
            w.set(E2).sub(S);
            q.rotationTo(v, w);
            // Rotates about the shoulder, so S stays fixed and the rest elbow lands on E2.
            XA.identity().translate(S).rotate(q).translate(-S.x, -S.y, -S.z);
            v.set(H).sub(E);                             // rest forearm direction after XA
            q.transform(v);
            w.set(H2).sub(E2);                           // requested forearm direction
            if (w.lengthSquared() > EPS * EPS) {
                q2.rotationTo(v, w);
            } else {
                q2.identity();
            }
            // The forearm turn is applied after XA, so forearm bones get both rotations and the
            // hand ends near H2.
            XF.identity().translate(E2).rotate(q2).translate(-E2.x, -E2.y, -E2.z).mul(XA);
        }
    }

    private ArmRig() {
    }
}
