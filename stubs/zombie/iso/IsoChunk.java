// Stand-in for the game's zombie.iso.IsoChunk: an 8 by 8 tile block of the map; only the vehicles
// in it.
package zombie.iso;

import java.util.ArrayList;

import zombie.vehicles.BaseVehicle;

public class IsoChunk {
    public static final int SIZE = 8;

    public final int wx, wy;
    public final ArrayList<BaseVehicle> vehicles = new ArrayList<>();

    public IsoChunk(int wx, int wy) {
        this.wx = wx;
        this.wy = wy;
    }
}
