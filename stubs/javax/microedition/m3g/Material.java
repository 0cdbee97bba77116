// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;

    /**
     * Color ignored; M3G stores it.
     */
    public void setColor(int target, int argb) {
    }
}
