// Stand-in for the game's zombie.characters.IsoGameCharacter: a character in the world with a
// position, a skeleton (AnimationPlayer), the item and model in its primary hand, and the
// ballistics controller its shots go through.
package zombie.characters;

import zombie.core.physics.BallisticsController;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.inventory.InventoryItem;
import zombie.vehicles.BaseVehicle;

public class IsoGameCharacter {
    // Feet position: x, y in tiles, z in levels.
    private float x, y, z;
    private boolean dead;
    private boolean aiming;
    private BaseVehicle vehicle;
    private InventoryItem primaryHandItem;
    private AnimationPlayer animationPlayer;
    private final BallisticsController ballistics = new BallisticsController(this);

    /** The model drawn in the primary hand (the weapon), hanging on a skeleton bone. */
    public ModelInstance primaryHandModel;

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public void setX(float x) { this.x = x; }
    public void setY(float y) { this.y = y; }
    public void setZ(float z) { this.z = z; }

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean isDead() { return dead; }
    public void setDead(boolean dead) { this.dead = dead; }

    public boolean isAiming() { return aiming; }
    public void setAiming(boolean aiming) { this.aiming = aiming; }

    public BaseVehicle getVehicle() { return vehicle; }
    public void setVehicle(BaseVehicle vehicle) { this.vehicle = vehicle; }

    public InventoryItem getPrimaryHandItem() { return primaryHandItem; }
    public void setPrimaryHandItem(InventoryItem item) { primaryHandItem = item; }

    public AnimationPlayer getAnimationPlayer() { return animationPlayer; }
    public void setAnimationPlayer(AnimationPlayer ap) { animationPlayer = ap; }

    public BallisticsController getBallisticsController() { return ballistics; }

    /** Where a shot starts, x (patched by the mod's lean shot); plainly the feet position. */
    public float getAimOriginPosX() { return x; }

    /** Where a shot starts, y. */
    public float getAimOriginPosY() { return y; }
}
