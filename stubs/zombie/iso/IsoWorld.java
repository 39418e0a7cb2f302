// Stand-in for the game's zombie.iso.IsoWorld: the world and its current cell (null until the host
// loads one).
package zombie.iso;

public class IsoWorld {
    public static final IsoWorld instance = new IsoWorld();

    public volatile IsoCell currentCell;
}
