// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

/**
 * Setters drop their values; M3G CompositingMode keeps them and rejects thresholds outside 0 to 1.
 */
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    public void setBlending(int mode) {
    }

    public void setAlphaThreshold(float threshold) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
