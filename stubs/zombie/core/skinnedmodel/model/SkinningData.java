// Stand-in for the game's zombie.core.skinnedmodel.model.SkinningData: a skeleton's bones (parents
// before children) and each bone's rest pose, its transform relative to its parent.
package zombie.core.skinnedmodel.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

public class SkinningData {
    private final List<SkinningBone> bones = new ArrayList<>();
    private final List<Matrix4f> restLocal = new ArrayList<>();
    private final Map<String, Integer> indexByName = new HashMap<>();

    /**
     * Adds a bone under an existing parent (null for a root) with its rest transform relative to the
     * parent (column vectors: bone space to parent space). Returns its index.
     */
    public int addBone(String name, String parentName, Matrix4f local) {
        if (indexByName.containsKey(name)) throw new IllegalArgumentException("bone exists: " + name);
        SkinningBone parent = null;
        if (parentName != null) {
            Integer p = indexByName.get(parentName);
            if (p == null) throw new IllegalArgumentException("no parent bone " + parentName);
            parent = bones.get(p);
        }
        int i = bones.size();
        bones.add(new SkinningBone(name, i, parent));
        restLocal.add(new Matrix4f(local));
        indexByName.put(name, i);
        return i;
    }

    public int numBones() {
        return bones.size();
    }

    public SkinningBone getBoneAt(int i) {
        return bones.get(i);
    }

    /** Index of the named bone, or -1. */
    public int getBoneIndex(String name) {
        Integer i = indexByName.get(name);
        return i == null ? -1 : i;
    }

    /** The bone's rest transform relative to its parent (the skeleton's own copy). */
    public Matrix4f getRestLocal(int i) {
        return restLocal.get(i);
    }
}
