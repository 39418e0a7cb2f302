// Stand-in for Viewpoint's viewpoint.render.ModelDraws: which meshes Viewpoint's model pass cannot
// draw. It needs texture coordinates, so a loaded mesh without them is refused.
package viewpoint.render;

import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.VertexBufferObject;

public final class ModelDraws {
    private ModelDraws() {}

    public static boolean refused(ModelMesh mesh) {
        VertexBufferObject.VertexArray va = mesh == null ? null : mesh.getVertices();
        return va != null && va.format.indexOf(VertexBufferObject.VertexType.TextureCoordArray) < 0;
    }
}
