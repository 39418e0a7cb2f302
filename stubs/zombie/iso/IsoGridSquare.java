// Stand-in for the game's zombie.iso.IsoGridSquare: one tile of one level. It holds the objects on
// it and the edges on its north (toward -y) and west (toward -x) sides; the south and east edges
// are the neighbours' north and west. Only squares side by side on one level are "to" each other:
// any other pair has no edge between.
package zombie.iso;

import java.util.ArrayList;

public class IsoGridSquare {
    /** What stands on an edge between two squares. */
    public enum Edge {
        NONE,
        WALL,
        DOOR,       // a closed door
        OPEN_DOOR,
        WINDOW,     // a window in a wall
        OPEN_WINDOW, // an open or smashed window: its sill, nothing across
        FENCE       // a low wall or fence, hopped over
    }

    private final int x, y, z;
    private final ArrayList<IsoObject> objects = new ArrayList<>();
    private Edge north = Edge.NONE, west = Edge.NONE;

    public IsoGridSquare(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public ArrayList<IsoObject> getObjects() {
        return objects;
    }

    public IsoGridSquare addObject(IsoObject o) {
        objects.add(o);
        return this;
    }

    public Edge getNorth() { return north; }
    public Edge getWest() { return west; }
    public void setNorth(Edge e) { north = e == null ? Edge.NONE : e; }
    public void setWest(Edge e) { west = e == null ? Edge.NONE : e; }

    /** The edge between this square and a side-by-side neighbour; NONE for any other square. */
    public Edge edgeTo(IsoGridSquare o) {
        if (o == null || o.z != z) return Edge.NONE;
        if (o.x == x && o.y == y - 1) return north;
        if (o.x == x && o.y == y + 1) return o.north;
        if (o.y == y && o.x == x - 1) return west;
        if (o.y == y && o.x == x + 1) return o.west;
        return Edge.NONE;
    }

    /** Walls, windows, closed doors and fences stop walking across. */
    public boolean isBlockedTo(IsoGridSquare o) {
        Edge e = edgeTo(o);
        return e == Edge.WALL || e == Edge.DOOR || e == Edge.WINDOW || e == Edge.FENCE;
    }

    public boolean isDoorTo(IsoGridSquare o) {
        Edge e = edgeTo(o);
        return e == Edge.DOOR || e == Edge.OPEN_DOOR;
    }

    public boolean isWindowTo(IsoGridSquare o) {
        Edge e = edgeTo(o);
        return e == Edge.WINDOW || e == Edge.OPEN_WINDOW;
    }

    public boolean isHoppableTo(IsoGridSquare o) {
        return edgeTo(o) == Edge.FENCE;
    }

    public boolean HasTree() {
        for (IsoObject o : objects) if (o.isTree()) return true;
        return false;
    }

    public boolean isSolid() {
        for (IsoObject o : objects) if (o.isSolid()) return true;
        return false;
    }

    public boolean isSolidTrans() {
        for (IsoObject o : objects) if (o.isSolidTrans()) return true;
        return false;
    }

    @Override
    public String toString() {
        return "IsoGridSquare(" + x + ", " + y + ", " + z + ")";
    }
}
