// Stand-in for the game's zombie.inventory.types.HandWeapon: a weapon item; a firearm is ranged and
// aimed, and its swing animation names how it is held ("Rifle", "Handgun", ...).
package zombie.inventory.types;

import zombie.inventory.InventoryItem;

public class HandWeapon extends InventoryItem {
    private boolean ranged;
    private boolean aimedFirearm;
    private String swingAnim = "";

    public HandWeapon(String fullType, String displayName) {
        super(fullType, displayName);
    }

    /** A firearm held in the given way: ranged and aimed. */
    public static HandWeapon firearm(String fullType, String displayName, String swingAnim) {
        HandWeapon w = new HandWeapon(fullType, displayName);
        w.ranged = true;
        w.aimedFirearm = true;
        w.swingAnim = swingAnim;
        return w;
    }

    public boolean isRanged() { return ranged; }
    public void setRanged(boolean v) { ranged = v; }
    public boolean isAimedFirearm() { return aimedFirearm; }
    public void setAimedFirearm(boolean v) { aimedFirearm = v; }
    public String getSwingAnim() { return swingAnim; }
    public void setSwingAnim(String v) { swingAnim = v; }
}
