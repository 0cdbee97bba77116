// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    /**
     * Arguments unchecked; M3G rejects null.
     */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }
}
