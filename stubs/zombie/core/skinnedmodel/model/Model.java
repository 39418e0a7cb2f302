// Stand-in for the game's zombie.core.skinnedmodel.model.Model: a loaded model, its mesh, and the
// map from character model space (CMS) to the world.
package zombie.core.skinnedmodel.model;

import zombie.iso.Vector3;

public class Model {
    public ModelMesh mesh;

    public Model(ModelMesh mesh) {
        this.mesh = mesh;
    }

    /**
     * Maps a CMS vector (+Y up, +Z the facing, +X the character's left, 1 unit = 1/1.5 m) of a
     * character facing angle a (radians) standing at (ox, oy, oz) into world coordinates, in place:
     * x, y in tiles, z in levels of SQRT6 metres.
     */
    public static void vectorToWorldCoords(float ox, float oy, float oz, float a, Vector3 v) {
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        float x = ox + 1.5f * (v.z * c - v.x * s);
        float y = oy + 1.5f * (v.z * s + v.x * c);
        float z = oz + 1.5f * v.y / 2.4494896f;
        v.set(x, y, z);
    }
}
