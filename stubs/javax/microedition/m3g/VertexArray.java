// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private final int componentCount;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.componentCount = numComponents;
        this.values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] src) {
        if (firstVertex < 0 || numVertices < 0 || (firstVertex + numVertices) * componentCount > values.length
                || src.length < numVertices * componentCount) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(src, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }
}
