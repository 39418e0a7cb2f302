package dorrodex;

import java.util.Locale;
import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.scripting.objects.ModelAttachment;

/**
 * Weapon length and bore position. Sources, in order: an explicit override, the vertical
 * extent of the captured mesh (sub-model parts pushed through their attachment transforms),
 * the generator profile, and finally a length by weapon family.
 */
final class WeaponDims {

    /** What the caller hands in. Every field a cache KEY: change any one and re-solve. */
    static final class Info {
        String key = "";
        String family = "carbine";
        float genLength;        // generator length (0 = none)
        float genMuzzleY;       // bore Y from the generator (0 = unknown)
        float overrideM;        // explicit override; beats everything
        float muzzleOffsetM;    // added to the final length
    }

    float rearY, muzzleY;
    float boreX, boreZ;
    float extraM;
    /**
     * The family source is stored as "family " followed by the family name.
     */
    String source = "none";     // override / model / profile / family

    private ModelInstance cachedFor; private int cachedParts = -1; private float cachedScale = Float.NaN;
    private String cachedKey; private String cachedFamily; private float cachedOverride, cachedGenLength;
    private float cachedGenMuzzleY, cachedMuzzleOffset;

    private final Matrix4f LO = new Matrix4f(), LA = new Matrix4f();
    private final Vector3f tv = new Vector3f();

    // -- fallback lengths by weapon family, in metres ----------------------------
    static float familyLength(String family) {
        if (family == null) return 0.85f;
        switch (family) {
            case "pistol":  return 0.22f;
            case "smg":     return 0.55f;
            case "carbine": return 0.85f;
            case "assault": return 0.95f;
            case "shotgun": return 1.05f;
            case "battlerifle": return 1.05f;
            case "machinegun": return 1.15f;
            case "sniper":  return 1.2f;
            default:        return 0.85f;
        }
    }

    /**
     * Clearing cachedFor alone is enough to force a re-solve, because the identity check then
     * fails.
     */
    void invalidate() { cachedFor = null; cachedParts = -1; cachedKey = null; }

    /** Re-resolves on a model/config/scale change. Returns true when any source answered. */
    boolean resolve(ModelInstance instance, float scale, Info info) {
        // The negated test also rejects a NaN scale, and it leaves the cached state and source
        // untouched.
        if (instance == null || info == null || !(scale > 1e-6f)) return false;
        int parts = partsSignature(instance);
        // The scale only has to match within 1e-4, so tiny float drift does not trigger a
        // re-solve. The return value reflects the last solve.
        if (instance == cachedFor && parts == cachedParts && Math.abs(scale - cachedScale) < 1e-4f
            && info.overrideM == cachedOverride && info.genLength == cachedGenLength
            && info.genMuzzleY == cachedGenMuzzleY && info.muzzleOffsetM == cachedMuzzleOffset
            && Objects.equals(info.key, cachedKey) && Objects.equals(info.family, cachedFamily))
            return !"none".equals(source);
        cachedFor = instance; cachedParts = parts; cachedScale = scale; cachedKey = info.key;
        cachedFamily = info.family; cachedOverride = info.overrideM; cachedGenLength = info.genLength;
        cachedGenMuzzleY = info.genMuzzleY; cachedMuzzleOffset = info.muzzleOffsetM;
        extraM = info.muzzleOffsetM;

        // Model units times scale times 1.5 give metres. lengthM uses the same factor.
        float mScale = scale * 1.5f;
        ModelAttachment muzzle = instance.getAttachmentById("muzzle");
        boolean haveMuzzle = muzzle != null && muzzle.getOffset() != null;
        // Bore offset from the muzzle attachment when there is one.
        boreX = haveMuzzle ? muzzle.getOffset().x : 0f;
        boreZ = haveMuzzle ? muzzle.getOffset().z : 0f;

        float[] mb = meshBounds(instance);
        // Overrides of 0.05 m or less are treated as absent.
        if (info.overrideM > 0.05f) {
            // Bore Y: muzzle attachment, else mesh top, else generator value or a share of the length.
            float bore = haveMuzzle ? muzzle.getOffset().y
                       : (mb != null ? mb[1]
                       : (info.genMuzzleY > 0 ? info.genMuzzleY : info.overrideM / mScale * 0.6f));
            // A NaN muzzle Y from the attachment or the mesh falls back to the generator value or
            // 60% of the length.
            if (Float.isNaN(bore))
                bore = info.genMuzzleY > 0 ? info.genMuzzleY : info.overrideM / mScale * 0.6f;
            muzzleY = bore;
            // The rear is placed one override length below the bore, in model units. Example: 0.9
            // m at an mScale of 1.5 gives 0.6 units.
            rearY = bore - info.overrideM / mScale;
            source = "override";
        } else if (mb != null && (mb[1] - mb[0]) * mScale > 0.1f && (mb[1] - mb[0]) * mScale < 2.2f) {
            rearY = mb[0]; muzzleY = mb[1];
            if (!haveMuzzle) { boreX = mb[2]; boreZ = mb[3]; }   // bore XZ from the mesh when the model has no muzzle attachment
            source = "model";
        } else if (info.genLength > 0.05f) {
            muzzleY = haveMuzzle ? muzzle.getOffset().y
                                 : (info.genMuzzleY > 0 ? info.genMuzzleY : info.genLength * 0.6f);
            rearY = muzzleY - info.genLength;
            source = "profile";
        } else {
            float fl = familyLength(info.family);
            muzzleY = haveMuzzle ? muzzle.getOffset().y : fl / mScale * 0.6f;
            rearY = muzzleY - fl / mScale;
            source = "family " + info.family;
        }
        float len = (muzzleY - rearY) * scale * 1.5f;
        Log.dev(String.format(Locale.ROOT, "presence: %s length %.2f m (%s), bore x %.3f z %.3f",
            info.key, len, source, boreX, boreZ));
        // Always true here, because the family step always gives an answer.
        return true;
    }

    /** Length in metres, at least 0.1, with the muzzle offset added. */
    float lengthM(float scale) {
        // The 0.1 m floor keeps an inverted or collapsed extent from giving a zero or negative
        // length.
        return Math.max(0.1f, (muzzleY - rearY) * scale * 1.5f + extraM);
    }

    // ========================================================================
    //   Geometry plumbing
    // ========================================================================

    /** Identity hash over the sub-model list; changes when parts are swapped. */
    private static int partsSignature(ModelInstance instance) {
        // The hash depends on order and identity. Reordering the parts or swapping one for an
        // equal copy also changes it.
        int h = instance.sub.size();
        for (int i = 0; i < instance.sub.size(); i++) h = h * 31
            + System.identityHashCode(instance.sub.get(i));
        return h;
    }

    /** Vertical extent of the captured mesh, captured sub-model parts pushed through their
     *  attachment transforms. Also returns the mean XZ of the main mesh's vertices in the top
     *  15% of that extent: {minY, maxY, boreX, boreZ}. */
    private float[] meshBounds(ModelInstance instance) {
        float[] v = instance.model != null ? MeshGeo.verts(instance.model.mesh) : null;
        // Fewer than three vertices, three floats each, count as no mesh.
        if (v == null || v.length < 9) return null;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        // Starting at index 1 with a step of 3 reads only the Y of each xyz triple.
        for (int i = 1; i < v.length; i += 3) { min = Math.min(min, v[i]); max = Math.max(max, v[i]); }
        for (int s = 0; s < instance.sub.size(); s++) {
            ModelInstance sm = instance.sub.get(s);
            // Parts whose mesh has not been captured are skipped and do not count toward the
            // extent.
            if (sm == null || sm.model == null || !MeshGeo.captured(sm.model.mesh)) continue;
            ModelAttachment pa = sm.attachmentNameParent != null
                ? instance.getAttachmentById(sm.attachmentNameParent) : null;
            if (pa == null) continue;
            float[] cv = MeshGeo.verts(sm.model.mesh);
            if (cv == null) continue;
            partTransform(sm, pa);
            for (int i = 0; i + 2 < cv.length; i += 3) {
                LO.transformPosition(tv.set(cv[i], cv[i + 1], cv[i + 2]));
                min = Math.min(min, tv.y); max = Math.max(max, tv.y);
            }
        }
        // A flat mesh, or one with no finite Y values, gives no bounds.
        if (!(max > min)) return null;
        // The bore XZ is taken from the top 15%. Example: Y from 0 to 1 gives a cut at 0.85.
        float cut = max - 0.15f * (max - min);
        float sx = 0f, sz = 0f; int nx = 0;
        // Only the main mesh's vertices are used to find the bore centre.
        for (int i = 0; i + 2 < v.length; i += 3) if (v[i + 1] >= cut) {
            sx += v[i]; sz += v[i + 2]; nx++;
        }
        return new float[]{min, max, nx > 0 ? sx / nx : 0f, nx > 0 ? sz / nx : 0f};
    }

    /** Builds the part's attachment transform into LO, scale applied. */
    private void partTransform(ModelInstance p, ModelAttachment anchor) {
        // The order is parent anchor, then the inverted self attachment, then the mesh transform,
        // then the part's scale. Changing this order moves the parts.
        LO.identity();
        ModelInstanceRenderData.makeAttachmentTransform(anchor, LA);
        LO.mul(LA);
        ModelAttachment self = p.getAttachmentById(p.attachmentNameSelf);
        if (self == null && p.parentBoneName != null)
            self = p.getAttachmentById(p.parentBoneName);
        if (self != null) {
            ModelInstanceRenderData.makeAttachmentTransform(self, LA);
            if (ModelInstanceRenderData.invertAttachmentSelfTransform) LA.invert();
            LO.mul(LA);
        }
        ModelInstanceRenderData.postMultiplyMeshTransform(LO, p.model.mesh);
        // A scale of 0 is treated as unset and is not applied.
        if (p.scale != 0f && p.scale != 1f) LO.scale(p.scale);
    }
}
