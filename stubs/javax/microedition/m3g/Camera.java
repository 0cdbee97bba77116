// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int projection = PARALLEL;
    private final float[] params = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        setProjection(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        setProjection(PARALLEL, fovy, aspectRatio, near, far);
    }

    private void setProjection(int type, float fovy, float aspectRatio, float near, float far) {
        projection = type;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }

    public int getProjection(float[] out) {
        if (out != null) {
            System.arraycopy(params, 0, out, 0, 4);
        }
        return projection;
    }
}
