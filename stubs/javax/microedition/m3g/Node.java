// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Group parent;

    public Node getParent() {
        return parent;
    }

    /**
     * Flag dropped; M3G stores it.
     */
    public void setRenderingEnable(boolean enable) {
    }

    public void setPickingEnable(boolean enable) {
    }

    public void setAlphaFactor(float alphaFactor) {
    }
}
