// Stand-in for the game's zombie.core.skinnedmodel.model.VertexBufferObject: only its vertex data
// as loaded from a file, an interleaved float array described by a vertex format.
package zombie.core.skinnedmodel.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class VertexBufferObject {
    private VertexBufferObject() {}

    /** What a vertex element holds, and its float count. */
    public enum VertexType {
        VertexArray(3),
        NormalArray(3),
        TextureCoordArray(2);

        public final int components;

        VertexType(int components) {
            this.components = components;
        }
    }

    /** The elements of one vertex, in order. */
    public static final class VertexFormat {
        private final List<VertexType> elements = new ArrayList<>();
        private final int[] offsets;
        private final int stride;

        public VertexFormat(VertexType... types) {
            elements.addAll(Arrays.asList(types));
            offsets = new int[types.length];
            int o = 0;
            for (int i = 0; i < types.length; i++) {
                offsets[i] = o;
                o += types[i].components;
            }
            stride = o;
        }

        /** The element index of that type, or -1. */
        public int indexOf(VertexType type) {
            return elements.indexOf(type);
        }

        public int getNumElements() {
            return elements.size();
        }

        /** Floats per vertex. */
        public int getStride() {
            return stride;
        }

        int offset(int element) {
            return offsets[element];
        }
    }

    /** Vertices as the file gave them: numVertices vertices of format's layout. */
    public static final class VertexArray {
        public final VertexFormat format;
        public final int numVertices;
        private final float[] data;

        public VertexArray(VertexFormat format, int numVertices) {
            this.format = format;
            this.numVertices = numVertices;
            this.data = new float[numVertices * format.getStride()];
        }

        /** A vertex array of positions only, from x,y,z triples. */
        public static VertexArray positions(float[] xyz) {
            VertexArray va = new VertexArray(new VertexFormat(VertexType.VertexArray), xyz.length / 3);
            System.arraycopy(xyz, 0, va.data, 0, va.numVertices * 3);
            return va;
        }

        public float getElementFloat(int vertex, int element, int component) {
            return data[vertex * format.getStride() + format.offset(element) + component];
        }

        public void setElementFloat(int vertex, int element, int component, float v) {
            data[vertex * format.getStride() + format.offset(element) + component] = v;
        }
    }
}
