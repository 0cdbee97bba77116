// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private int layer;
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Material material;
    private Fog fog;
    private final Texture2D[] textures = new Texture2D[2];

    public void setLayer(int layer) {
        if (layer < -63 || layer > 63) {
            throw new IndexOutOfBoundsException("layer " + layer);
        }
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
