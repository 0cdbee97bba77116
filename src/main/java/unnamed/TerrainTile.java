package unnamed;

import mivobex.MainPRG;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TerrainTile {
    public static Texture2D[] textures = new Texture2D[4];

    public static Appearance[] appearances = new Appearance[4];

    /**
     * Eight vertices in hundredths of a unit: 0-3 form a 20 by 10 upright face at z 0, and 4-7
     * form a 20 by 10 floor running back to z -10. Vertices 2/3 and 4/5 share positions so that
     * each face gets its own texture coordinates.
     */
    private static short[] basePositions = new short[]{
        0, 1000, 0,
        2000, 1000, 0,
        0, 0, 0,
        2000, 0, 0,
        0, 0, 0,
        2000, 0, 0,
        0, 0, -1000,
        2000, 0, -1000
    };

    /**
     * Shared by all tiles and filled only by setSize, so setElevation collapses the mesh to a
     * point until setSize has run.
     */
    private static short[] positions = new short[24];
    /**
     * Shared by all tiles; each updateCurve call overwrites it completely before copying it into
     * its own mesh.
     */
    private static short[] curvePositions = new short[24];
    private short[] texCoords = new short[16];
    private static int width, depth;

    private MainPRG program;
    private Group group;

    public int colour;
    public int mode;
    public Mesh mesh = null;

    public TerrainTile(final MainPRG program, final Group group,
            int appearanceIndex) {
        this.program = program;
        this.group = group;
        this.colour = appearanceIndex;

        VertexArray posVA = new VertexArray(basePositions.length / 3, 3, 2);
        posVA.set(0, basePositions.length / 3, basePositions);
        fillTexCoords(1);
        VertexArray textureVA = new VertexArray(texCoords.length / 2, 2, 2);
        textureVA.set(0, texCoords.length / 2, texCoords);
        VertexBuffer vb = new VertexBuffer();
        // Scale 0.01 turns the shorts into units; scale 0.001 on texture coordinates makes 1000
        // equal 1.0.
        vb.setPositions(posVA, 0.01f, null);
        vb.setTexCoords(0, textureVA, 0.001f, null);

        int[] stripLength = new int[] {4, 4};
        // Two separate 4-vertex strips draw one quad per face, so the two faces are not stitched
        // together.
        int[] indices = new int[] {0, 2, 1, 3, 4, 6, 5, 7};
        TriangleStripArray stripArray = new TriangleStripArray(indices,
                stripLength);

        program.ensureBlockAppearance(0);
        mesh = new Mesh(vb, stripArray, appearances[appearanceIndex]);
        attach();
        setMode(0);
    }

    /**
     * Initializes the mesh with non-deformed position values
     */
    public final void resetPositions() {
        // Only the vertices are restored; translation and scale stay as they were.
        VertexArray posVA = mesh.getVertexBuffer().getPositions(null);
        posVA.set(0, basePositions.length / 3, basePositions);
    }

    /**
     * Initializes the mesh with the default texture coordinates
     */
    public final void refresh() {
        fillTexCoords(1);
        VertexArray textureVA = mesh.getVertexBuffer().getTexCoords(0, null);
        textureVA.set(0, texCoords.length / 2, texCoords);
    }

    /**
     * Adds the mesh to the world.
     */
    public final void attach() {
        group.addChild(mesh);
    }

    /**
     * Removes the mesh from the world.
     */
    public final void detach() {
        group.removeChild(mesh);
    }

    /**
     * Calls detach() and removes the mesh.
     */
    public final void dispose() {
        detach();
        // After this, every method that touches mesh throws NullPointerException.
        mesh = null;
    }

    /**
     * Transforms a column of the texture atlas to a texture U coordinate,
     * slightly inset from the column edge.
     *
     * @param x Column of the texture atlas
     * @param left True - inset to the right of the edge, False - inset to the
     * left of the edge
     *
     * @return Texture X coordinate
     */
    public static short scaledX(int x, boolean left) {
        // The atlas has 8 columns of 125 thousandths each, inset by 1 to keep sampling off the
        // neighbouring column. Column 2 on the left gives 251, and column 3 on the right gives
        // 374.
        return (short) (1000.0f
                * x * 0.125f + (left ? 1 : -1));
    }

    /**
     * Transforms a row of the texture atlas to a texture V coordinate,
     * slightly inset from the row edge.
     *
     * @param y Row of the texture atlas
     * @param top True - inset below the edge, False - inset above the edge
     *
     * @return Texture Y coordinate
     */
    public static short scaledY(int y, boolean top) {
        // The atlas has 4 rows of 250 thousandths each, inset by 2. Row 1 at the top gives 252,
        // and row 2 at the bottom gives 498.
        return (short) (1000.0f
                * y * 0.25f + (top ? 2 : -2));
    }
    /**
     * Maps the texture coordinates to the atlas cell of this tile's
     * colour in the given row.
     * @param level Row of the texture atlas
     */
    private void fillTexCoords(int level) {
        // Colours -2 and -3 use columns 4 and 5; any other value is used as the column itself.
        int position = this.colour;
        if (colour == -2) {
            position = 4;
        } else if (colour == -3) {
            position = 5;
        }
        short left = scaledX(position, true);
        short right = scaledX(position + 1, false);

        final short G = 750;
        // Vertices at x 0 take the right edge of the cell, so U runs mirrored along x.
        texCoords[12] = texCoords[8] = texCoords[4] = texCoords[0] = right; //u
        texCoords[14] = texCoords[10] = texCoords[6] = texCoords[2] = left; //u

        texCoords[1] = texCoords[3] = scaledY(level, true);
        texCoords[5] = texCoords[7] = scaledY(level + 1, false);
        // The floor face always samples V from 750 to 1000 with no inset, whatever the level.
        texCoords[9] = texCoords[11] = G;
        texCoords[13] = texCoords[15] = 1000;
    }

    public static void setSize(int width, int depth) {
        TerrainTile.width = width;
        TerrainTile.depth = depth;

        positions[0] = 0;
        positions[1] = 1000;
        positions[2] = 0;

        // 100 per unit matches the 0.01 position scale; widths above 327 overflow the short.
        positions[3] = (short)(100 * TerrainTile.width);
        positions[4] = 1000;
        positions[5] = 0;

        positions[6] = 0;
        positions[7] = 0;
        positions[8] = 0;

        positions[9] = (short)(100 * TerrainTile.width);
        positions[10] = 0;
        positions[11] = 0;

        positions[12] = 0;
        positions[13] = 0;
        positions[14] = 0;

        positions[15] = (short)(100 * TerrainTile.width);
        positions[16] = 0;
        positions[17] = 0;

        positions[18] = (short)(100 * TerrainTile.depth);
        positions[19] = 0;
        positions[20] = -1000;

        positions[21] = (short)(100 * (TerrainTile.width - TerrainTile.depth));
        positions[22] = 0;
        positions[23] = -1000;
    }

    /**
     * Sets the tile mode to mode and resets the mesh scale.
     *
     * @param mode Mode to be set.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        mesh.setScale(1, 1, 1);
    }

    /**
     * Sets the elevation of the tile surface to height.
     *
     * @param height Distance from ambient surface
     */
    public final void setElevation(float height) {
        // setMode resets the scale, which clears any squash applied by setProgress.
        setMode(1);
        VertexArray posVA = mesh.getVertexBuffer().getPositions(null);
        posVA.set(0, positions.length / 3, positions);
        // width / 2 is integer division, so a width of 5 shifts the mesh by -2.
        mesh.setTranslation(-width / 2,
            height, width);
    }

    /**
     * Sets the scaling factor of the vertical scaling, or resets the
     * texture coordinates when parts is zero.
     */
    public final void setProgress(int parts, int total) {
        if (mode != 1) return;
        if (parts == 0) {
            VertexArray texCoordsVA = mesh.getVertexBuffer().getTexCoords(0, null);
            // Moves the upright face to atlas row 0; refresh() restores row 1.
            fillTexCoords(0);
            texCoordsVA.set(0, texCoords.length / 2, texCoords);
            return;
        }
        // Shrinks towards 0 as parts nears total; parts 1 of 3 gives 2 / 4 = 0.5.
        float newScale = (float) (total - parts) / (parts + total);
        mesh.setScale(1, newScale, 1);
    }

    public final void rotateX(float angle) {
        mesh.postRotate(angle, 1, 0, 0);
    }

    public final void translateY(float height) {
        mesh.translate(0, height, 0);
    }

    /**
     * Bends the tile onto the given ring between a lower and an upper height.
     *
     */
    public final void updateCurve(float lowerHeight, float upperHeight, IglooRing ring) {
        // Mode 0 also makes later setProgress calls do nothing.
        setMode(0);
        curvePositions[1] = curvePositions[4] = (short) (100 * upperHeight);
        for (int i = 2; i < 8; i++) {
            curvePositions[i * 3 + 1] = (short) (100 * lowerHeight);
        }

        float[] offsetX = new float[2];
        float[] offsetZ = new float[2];

        ring.computeSpan(upperHeight, offsetX, offsetZ);
        curvePositions[0] = (short) (100 * offsetX[0]);
        curvePositions[2] = (short) (100 * offsetZ[0]);
        curvePositions[3] = (short) (100 * offsetX[1]);
        curvePositions[5] = (short) (100 * offsetZ[1]);

        ring.computeSpan(lowerHeight, offsetX, offsetZ);
        // Vertices 2/3 and 4/5 get equal positions, so both faces meet at the lower edge.
        curvePositions[6] = curvePositions[12] = (short) (100 * offsetX[0]);
        curvePositions[8] = curvePositions[14] = (short) (100 * offsetZ[0]);
        curvePositions[9] = curvePositions[15] = (short) (100 * offsetX[1]);
        curvePositions[11] = curvePositions[17] = (short) (100 * offsetZ[1]);

        ring.computeInnerSpan(lowerHeight, offsetX, offsetZ);
        curvePositions[18] = (short) (100 * offsetX[0]);
        curvePositions[20] = (short) (100 * offsetZ[0]);
        curvePositions[21] = (short) (100 * offsetX[1]);
        curvePositions[23] = (short) (100 * offsetZ[1]);

        VertexArray posVA = mesh.getVertexBuffer().getPositions(null);
        posVA.set(0, positions.length / 3, curvePositions);
    }

}
