// Stand-in for the game's zombie.iso.IsoObject: a thing standing on a square (furniture, a tree...)
// with the height of its top surface and whether it blocks.
package zombie.iso;

public class IsoObject {
    private final String name;
    private float surfaceOffset;
    private boolean solid, solidTrans, tree;

    public IsoObject(String name) {
        this.name = name;
    }

    /** A table, counter or crate: a low solid thing with a top at heightM metres above the floor. */
    public static IsoObject surface(String name, float heightM) {
        return new IsoObject(name).setSurfaceOffset(heightM / 2.4494896f * 96f).setSolidTrans(true);
    }

    public String getName() {
        return name;
    }

    /** Height of the top surface above the floor in the game's units: 96 is one level (SQRT6 m). */
    public float getSurfaceOffsetNoTable() {
        return surfaceOffset;
    }

    public IsoObject setSurfaceOffset(float offset) {
        surfaceOffset = offset;
        return this;
    }

    /** Blocks at any height (a wall-high shelf). */
    public boolean isSolid() {
        return solid;
    }

    public IsoObject setSolid(boolean v) {
        solid = v;
        return this;
    }

    /** Blocks low down only (a table, a counter). */
    public boolean isSolidTrans() {
        return solidTrans;
    }

    public IsoObject setSolidTrans(boolean v) {
        solidTrans = v;
        return this;
    }

    public boolean isTree() {
        return tree;
    }

    public IsoObject setTree(boolean v) {
        tree = v;
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
