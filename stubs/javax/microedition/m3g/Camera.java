// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

/**
 * Values are dropped; M3G Camera keeps them and rejects invalid ones.
 */
public class Camera extends Node {
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
    }
}
