// Stand-in for the game's zombie.network.GameClient: whether this is a multiplayer client and the
// players it knows, filled by the host.
package zombie.network;

import java.util.ArrayList;

import zombie.characters.IsoPlayer;

public class GameClient {
    public static volatile boolean client;
    public static volatile GameClient instance;

    private final ArrayList<IsoPlayer> players = new ArrayList<>();

    public ArrayList<IsoPlayer> getPlayers() {
        return players;
    }
}
