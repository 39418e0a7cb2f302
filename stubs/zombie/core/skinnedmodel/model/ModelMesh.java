// Stand-in for the game's zombie.core.skinnedmodel.model.ModelMesh: a mesh asset loaded from a
// file. onLoadedX is called with what the file loader produced (patched by the mod, which reads the
// first static mesh's vertices by reflection); the mesh keeps those vertices.
package zombie.core.skinnedmodel.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import zombie.asset.AssetPath;

public class ModelMesh {
    private final AssetPath path;
    /** The mesh's own transform, applied after the attachment chain; identity unless the file has one. */
    public final Matrix4f transform = new Matrix4f();
    private VertexBufferObject.VertexArray vertices;

    public ModelMesh(String path) {
        this.path = path == null ? null : new AssetPath(path);
    }

    public AssetPath getPath() {
        return path;
    }

    /** The loader hands over the model it read; the mesh takes the first static mesh's vertices. */
    public void onLoadedX(LoadedModel data) {
        vertices = data == null || data.staticMeshes.isEmpty() ? null : data.staticMeshes.get(0).verticesUnskinned;
    }

    public boolean isLoaded() {
        return vertices != null;
    }

    public VertexBufferObject.VertexArray getVertices() {
        return vertices;
    }

    /** A model file as read: its static (unskinned) meshes. */
    public static final class LoadedModel {
        private final List<LoadedMesh> staticMeshes = new ArrayList<>();

        public LoadedModel(LoadedMesh... meshes) {
            for (LoadedMesh m : meshes) staticMeshes.add(m);
        }

        public List<LoadedMesh> getStaticMeshes() {
            return staticMeshes;
        }
    }

    /** One mesh of a model file: its vertices before skinning. */
    public static final class LoadedMesh {
        private final VertexBufferObject.VertexArray verticesUnskinned;

        public LoadedMesh(VertexBufferObject.VertexArray vertices) {
            this.verticesUnskinned = vertices;
        }
    }

    @Override
    public String toString() {
        return "ModelMesh(" + path + ")";
    }
}
