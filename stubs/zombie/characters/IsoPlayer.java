// Stand-in for the game's zombie.characters.IsoPlayer: a player character; players[] holds the
// local players by slot (slot 0 is the one at the keyboard).
package zombie.characters;

import java.util.HashMap;
import java.util.Map;

import zombie.characters.skills.PerkFactory;

public class IsoPlayer extends IsoGameCharacter {
    public static final IsoPlayer[] players = new IsoPlayer[4];

    private int onlineID = -1;
    private boolean playerMoving, running, sprinting;
    private final Map<PerkFactory.Perk, Integer> perks = new HashMap<>();

    public int getOnlineID() { return onlineID; }
    public void setOnlineID(int id) { onlineID = id; }

    public boolean isPlayerMoving() { return playerMoving; }
    public void setPlayerMoving(boolean v) { playerMoving = v; }
    public boolean isRunning() { return running; }
    public void setRunning(boolean v) { running = v; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }

    public int getPerkLevel(PerkFactory.Perk perk) {
        Integer l = perks.get(perk);
        return l == null ? 0 : l;
    }

    public void setPerkLevel(PerkFactory.Perk perk, int level) {
        perks.put(perk, Math.max(0, Math.min(10, level)));
    }
}
