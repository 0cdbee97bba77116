// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    private boolean perspective;
    private final float[] params = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        setProjection(true, fovy, aspectRatio, near, far);
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        setProjection(false, fovy, aspectRatio, near, far);
    }

    private void setProjection(boolean perspective, float fovy, float aspectRatio, float near, float far) {
        this.perspective = perspective;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }
}
