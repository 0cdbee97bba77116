// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private VertexArray normals;
    private final VertexArray[] texCoords = new VertexArray[2];

    // Scale and bias only place the vertices for drawing, which the stand-in does not do.
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public VertexArray getPositions(float[] scaleBias) {
        return positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }

    public VertexArray getTexCoords(int index, float[] scaleBias) {
        return texCoords[index];
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public VertexArray getNormals() {
        return normals;
    }
}
