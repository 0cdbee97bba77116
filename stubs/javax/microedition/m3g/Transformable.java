// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

/**
 * Setters drop values; M3G stores them.
 */
public abstract class Transformable extends Object3D {
    public void setTranslation(float tx, float ty, float tz) {
    }

    public void translate(float tx, float ty, float tz) {
    }

    public void setScale(float sx, float sy, float sz) {
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }
}
