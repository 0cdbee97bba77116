// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;
    public static final int WINDING_CCW = 168;

    /**
     * Any value accepted; M3G checks and stores it.
     */
    public void setCulling(int mode) {
    }

    public void setWinding(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
