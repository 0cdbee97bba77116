// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    /**
     * Both arguments are ignored; M3G Image2D rejects an unknown format or image.
     */
    public Image2D(int format, Object image) {
    }
}
