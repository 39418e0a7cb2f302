// Stand-in for the game's zombie.scripting.objects.ModelAttachment: a named point on a model, an
// offset in the model's units and a rotation in degrees about x, y, z.
package zombie.scripting.objects;

import org.joml.Vector3f;

public class ModelAttachment {
    private final String id;
    private final Vector3f offset = new Vector3f();
    private final Vector3f rotate = new Vector3f();

    public ModelAttachment(String id) {
        this.id = id;
    }

    public ModelAttachment(String id, float ox, float oy, float oz) {
        this(id);
        offset.set(ox, oy, oz);
    }

    public String getId() {
        return id;
    }

    public Vector3f getOffset() {
        return offset;
    }

    /** Rotation in degrees about x, y and z. */
    public Vector3f getRotate() {
        return rotate;
    }

    public ModelAttachment rotate(float degX, float degY, float degZ) {
        rotate.set(degX, degY, degZ);
        return this;
    }

    @Override
    public String toString() {
        return id;
    }
}
