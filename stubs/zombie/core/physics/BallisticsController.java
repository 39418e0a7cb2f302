// Stand-in for the game's zombie.core.physics.BallisticsController: works out where a character's
// shot starts and which way it goes (calculateMuzzlePosition, patched by the mod).
package zombie.core.physics;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.characters.IsoGameCharacter;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.iso.Vector3;
import zombie.scripting.objects.ModelAttachment;

public class BallisticsController {
    // Chest height in CMS units (1.3 m), where the shot starts without a weapon model.
    private static final float CHEST = 1.3f / 1.5f;

    private final IsoGameCharacter owner;
    private final Matrix4f w = new Matrix4f();
    private final Vector3f t = new Vector3f();

    public BallisticsController(IsoGameCharacter owner) {
        this.owner = owner;
    }

    public IsoGameCharacter getOwner() {
        return owner;
    }

    /**
     * muzzle: the world position of the weapon's "muzzle" attachment (x, y in tiles, z in levels);
     * direction: the unit barrel direction (weapon +Y) in the world, x, y in tiles and z in levels.
     * Without a weapon model: from chest height along the facing.
     */
    public void calculateMuzzlePosition(Vector3 muzzle, Vector3 direction) {
        AnimationPlayer ap = owner.getAnimationPlayer();
        float a = ap != null ? ap.getRenderedAngle() : 0f;
        ModelInstance mi = owner.primaryHandModel;
        if (ModelInstanceRenderData.boneModelTransform(mi, ap, w)) {
            ModelAttachment m = mi.getAttachmentById("muzzle");
            if (m != null) w.transformPosition(t.set(m.getOffset()));
            else w.transformPosition(t.set(0f, 0f, 0f));
            muzzle.set(t.x, t.y, t.z);
            w.transformDirection(t.set(0f, 1f, 0f)).normalize();
            direction.set(t.x, t.y, t.z);
        } else {
            muzzle.set(0f, CHEST, 0f);
            direction.set(0f, 0f, 1f);
        }
        Model.vectorToWorldCoords(owner.getX(), owner.getY(), owner.getZ(), a, muzzle);
        // CMS lengths come out 1.5 times larger in the world; a direction stays unit length.
        Model.vectorToWorldCoords(0f, 0f, 0f, a, direction);
        direction.x /= 1.5f;
        direction.y /= 1.5f;
        direction.z /= 1.5f;
    }
}
