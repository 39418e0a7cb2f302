// Stand-in for the game's zombie.core.skinnedmodel.model.SkinningBone: a skeleton bone with its
// name, its index in the skeleton and its parent (null for the root).
package zombie.core.skinnedmodel.model;

public class SkinningBone {
    public final String name;
    public final int index;
    public final SkinningBone parent;

    public SkinningBone(String name, int index, SkinningBone parent) {
        this.name = name;
        this.index = index;
        this.parent = parent;
    }

    @Override
    public String toString() {
        return name;
    }
}
