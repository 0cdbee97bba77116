// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private VertexArray normals;
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[] positionScale = new float[4];
    private final float[][] texCoordScale = new float[2][3];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale[0] = scale;
        for (int i = 0; i < 3; i++) {
            positionScale[i + 1] = bias == null ? 0.0f : bias[i];
        }
    }

    // Answers the positions; scaleBias, when given, receives scale and bias.
    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null) {
            System.arraycopy(positionScale, 0, scaleBias, 0, 4);
        }
        return positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScale[index][0] = scale;
        for (int i = 0; bias != null && i < bias.length && i < 2; i++) {
            texCoordScale[index][i + 1] = bias[i];
        }
    }

    public VertexArray getTexCoords(int index, float[] scaleBias) {
        if (scaleBias != null) {
            System.arraycopy(texCoordScale[index], 0, scaleBias, 0, 3);
        }
        return texCoords[index];
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public VertexArray getNormals() {
        return normals;
    }
}
