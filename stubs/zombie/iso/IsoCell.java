// Stand-in for the game's zombie.iso.IsoCell: the loaded part of the map, its squares by (x, y, z)
// and its chunks by chunk coordinates (tile / 8), with builders to lay out a place.
package zombie.iso;

import java.util.HashMap;
import java.util.Map;

import zombie.vehicles.BaseVehicle;

public class IsoCell {
    private final Map<Long, IsoGridSquare> squares = new HashMap<>();
    private final Map<Long, IsoChunk> chunks = new HashMap<>();

    private static long key(int x, int y, int z) {
        return ((long) (x & 0xFFFFFF) << 40) | ((long) (y & 0xFFFFFF) << 16) | (z & 0xFFFF);
    }

    /** The square at (x, y) on level z, or null where none exists. */
    public IsoGridSquare getGridSquare(int x, int y, int z) {
        return squares.get(key(x, y, z));
    }

    /** The chunk at chunk coordinates (wx, wy) (tiles wx*8 .. wx*8+7), or null. */
    public IsoChunk getChunk(int wx, int wy) {
        return chunks.get(key(wx, wy, 0));
    }

    /** The square at (x, y, z), made (with its chunk) when missing. */
    public IsoGridSquare createSquare(int x, int y, int z) {
        IsoGridSquare sq = squares.get(key(x, y, z));
        if (sq == null) {
            sq = new IsoGridSquare(x, y, z);
            squares.put(key(x, y, z), sq);
            chunkAt(x, y);
        }
        return sq;
    }

    /** Squares for every tile of [x0, x0+w) x [y0, y0+h) on level z. */
    public IsoCell floor(int x0, int y0, int w, int h, int z) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) createSquare(x, y, z);
        }
        return this;
    }

    /**
     * Puts an edge on a side of the square (x, y, z): 'N' (toward -y), 'S', 'W' (toward -x) or 'E'.
     * The square across is made when missing.
     */
    public IsoCell edge(int x, int y, int z, char side, IsoGridSquare.Edge kind) {
        switch (Character.toUpperCase(side)) {
            case 'N': createSquare(x, y, z).setNorth(kind); createSquare(x, y - 1, z); break;
            case 'S': createSquare(x, y + 1, z).setNorth(kind); createSquare(x, y, z); break;
            case 'W': createSquare(x, y, z).setWest(kind); createSquare(x - 1, y, z); break;
            case 'E': createSquare(x + 1, y, z).setWest(kind); createSquare(x, y, z); break;
            default: throw new IllegalArgumentException("side " + side);
        }
        return this;
    }

    /** Puts an object on the square (x, y, z), made when missing. */
    public IsoCell object(int x, int y, int z, IsoObject o) {
        createSquare(x, y, z).addObject(o);
        return this;
    }

    /** Parks a vehicle in the chunk under its centre. */
    public IsoCell addVehicle(BaseVehicle v) {
        chunkAt((int) Math.floor(v.getX()), (int) Math.floor(v.getY())).vehicles.add(v);
        return this;
    }

    private IsoChunk chunkAt(int x, int y) {
        int wx = Math.floorDiv(x, IsoChunk.SIZE), wy = Math.floorDiv(y, IsoChunk.SIZE);
        return chunks.computeIfAbsent(key(wx, wy, 0), k -> new IsoChunk(wx, wy));
    }
}
