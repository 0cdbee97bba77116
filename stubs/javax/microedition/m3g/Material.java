// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private final int[] colors = {0x00333333, 0xFFCCCCCC, 0x00000000, 0x00000000};

    public void setColor(int target, int argb) {
        for (int bit = 0; bit < 4; bit++) {
            if ((target & (AMBIENT << bit)) != 0) {
                colors[bit] = argb;
            }
        }
    }

    public int getColor(int target) {
        for (int bit = 0; bit < 4; bit++) {
            if (target == (AMBIENT << bit)) {
                return colors[bit];
            }
        }
        throw new IllegalArgumentException("target " + target);
    }
}
