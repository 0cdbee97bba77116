// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

/**
 * Setters drop their values; M3G Appearance keeps them and returns them from its getters.
 */
public class Appearance extends Object3D {
    public void setLayer(int layer) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setMaterial(Material material) {
    }

    public void setFog(Fog fog) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
