// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

/**
 * Setters drop their values; M3G Background keeps them and has getters.
 */
public class Background extends Object3D {
    public void setColorClearEnable(boolean enable) {
    }

    public void setDepthClearEnable(boolean enable) {
    }

    public void setColor(int argb) {
    }
}
