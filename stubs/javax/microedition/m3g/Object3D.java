// Stand-in for the JSR-184 (M3G) class of the same name: the phone's 3D engine is not
// rebuilt. It keeps the state the game reads back and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    public int getUserID() {
        return 0;
    }

    // No animation tracks are loaded, so animating changes nothing.
    public int animate(int time) {
        return 0;
    }
}
