/*
 * Builds and updates three M3G meshes for a spherical grid of cells held in the inherited cells
 * table, where each cell code picks a texture tile and -1 marks an empty cell. The top mesh has
 * one quad per column and row. The other two hold inner quads that run from the sphere surface in
 * toward innerRadius: edgeMesh gets one quad per visible column, and edgeShadowMesh gets quads
 * along column boundaries across rows. Vertices sit at 10×radius on rings (row+1)×angleStep and
 * column angles c×columnAngle, and are stored as shorts that the vertex buffers scale back by 0.1.
 * buildMesh must run first to create the meshes, after which refresh rebuilds all buffers and
 * updateGeometry re-derives the inner quads for the current heading.
 */
package unnamed;

import mivobex.MainPRG;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GlobeGrid extends IglooRing {

    /**
     * Derives the buffer sizes from the ring geometry. For example, columns=8, levels=4 and a
     * topLevel of 3 give 96 top vertices, 1+8/2 = 5 inner faces (20 vertices) and 8/2×3 = 12 edge
     * faces (48 vertices).
     */
    public GlobeGrid(MainPRG game, Group root, int levels, int columns,
            int groundRadius) {
        super(game, root, levels, columns, groundRadius);
        this.game.addProgress(10);
        this.vertexCount = 4 * this.topLevel * this.columns;
        this.appearanceCount = 1;
        this.innerFaceCount = 1 + this.columns / 2;
        this.innerVertexCount = 4 * this.innerFaceCount;
        this.edgeFaceCount = this.columns / 2 * (this.levels - 1);
        this.edgeVertexCount = 4 * this.edgeFaceCount;
        this.innerTexRow = 2;
        this.edgeTexRow = 3;
        // The counts and texture rows are assigned before allocateBuffers() so they are in place
        // when it runs.
        allocateBuffers();
    }

    /**
     * Rewrites only the V texture coordinate of every top quad, including collapsed empty ones,
     * choosing the texture row from where the column lies relative to the heading.
     */
    public final void updateTopPositions() {
        // The column the heading points into, by integer division of the heading in degrees by the
        // per-column angle.
        int cam = this.heading / this.columnAngleDeg;

        for(int c = 0; c < this.columns; ++c) {
            // Distance of column c ahead of the camera column, wrapped into 0..columns-1. With
            // columns=8 and cam=6, c=1 gives (1-6+8)%8 = 3 and half 0, while c=5 gives 7 and half
            // 1.
            int offset = (c - cam + this.columns) % this.columns;
            // 1 for the half of the columns that lies beyond the camera's column
            int half = offset / (this.columns >> 1);

            for(int r = 0; r < this.topLevel; ++r) {
                int j = 1;
                if(half == 1) {
                    j = 3;
                }
                // Cells are read with a 3-row offset. Codes of 100 and above override the
                // half-based row and use texture row 0.
                if(this.cells[(r) + 3][(c)] >= 100) {
                    j = 0;
                }

                // Quad q = c×topLevel+r owns vertices 4q..4q+3. Each vertex has two tex shorts,
                // and the +1 selects V. Vertices 0 and 1 take the top of row j and vertices 2 and
                // 3 take the top of row j+1.
                this.topTexCoords[2 * (4 * (c * this.topLevel + r))
                        + 1] = TerrainTile.scaledY(j, true);
                this.topTexCoords[2 * (4 * (c * this.topLevel + r) + 1)
                        + 1] = TerrainTile.scaledY(j, true);
                this.topTexCoords[2 * (4 * (c * this.topLevel + r) + 2)
                        + 1] = TerrainTile.scaledY(j + 1, false);
                this.topTexCoords[2 * (4 * (c * this.topLevel + r) + 3)
                        + 1] = TerrainTile.scaledY(j + 1, false);
            }
        }

    }

    /**
     * Creates the top, inner and edge meshes on the first call and attaches them to root. Later
     * calls only rebuild their contents through refresh(false), since topMesh being non-null means
     * all three already exist.
     */
    @Override
    public final void buildMesh() {
        if(this.topMesh != null) {
            this.refresh(false);
        } else {
            // Fills topPositions and topTexCoords from cells before they are copied into the new
            // vertex arrays.
            this.fillCells(false);
            // Three 2-byte components per vertex, matching the short position array.
            VertexArray va = new VertexArray(this.topPositions.length / 3, 3, 2);
            va.set(0, this.topPositions.length / 3, this.topPositions);
            VertexArray ta = new VertexArray(this.topTexCoords.length / 2, 2, 2);
            ta.set(0, this.topTexCoords.length / 2, this.topTexCoords);
            VertexBuffer vb = new VertexBuffer();
            // The 0.1 scale undoes the 10× factor applied when positions were computed. Texture
            // shorts are multiplied by 0.001.
            vb.setPositions(va, 0.1F, null);
            vb.setTexCoords(0, ta, 0.001F, null);
            int length;
            int i;
            // One 4-index strip per top quad, columns×topLevel strips in all, so empty cells still
            // own a strip whose vertices are all zero.
            int[] stripLengths = new int[length = this.columns * this.topLevel];
            int[] indices = new int[length * 4];

            for(i = 0; i < length; ++i) {
                stripLengths[i] = 4;
            }

            for(i = 0; i < length; ++i) {
                // Order 0,1,3,2 makes the strip triangles (0,1,3) and (1,3,2), which together
                // cover the quad 0-1-2-3.
                indices[(i) * 4] = 4 * i;
                indices[(i) * 4 + 1] = 4 * i + 1;
                indices[(i) * 4 + 2] = 4 * i + 3;
                indices[(i) * 4 + 3] = 4 * i + 2;
            }

            this.topStrips[0] = new TriangleStripArray(indices, stripLengths);
            this.ensureAppearance(0);
            this.topMesh = new Mesh(vb, this.topStrips, this.sideAppearance);
            this.root.addChild(this.topMesh);
            // The inner and edge meshes are created after topMesh. refresh and updateGeometry
            // later write into all three, so none can be missing once this branch has run.
            this.createPrimaryMesh();
            this.createSecondaryMesh();
        }
    }

    /**
     * Computes one inner quad per column for innerFaceCount columns starting at startColumn. The
     * outer edge lies on ring row+1 between columns k and k+1, rotated by the heading, and the
     * inner edge is pulled toward the centre by innerRadius/radius.
     */
    private void updateVertices(boolean calcPositions) {
        double headingRad = (double) this.heading * Math.PI / 180.0D;
        // Ratio used to shrink the outer edge onto the inner radius. For example, innerRadius 6
        // and radius 10 give 0.6.
        float r_scale = (float) this.innerRadius / this.radius;

        int i;
        // Clearing positions first leaves skipped columns as collapsed quads at the origin. Their
        // texture coordinates are not cleared and keep earlier values.
        for(i = 0; i < 3 * this.innerVertexCount; ++i) {
            this.innerPositions[i] = 0;
        }

        // Columns wrap around the ring. With columns=8, innerFaceCount=5 and startColumn=6, k
        // visits 6, 7, 0, 1 and 2.
        int k = this.startColumn;

        for(int j = 0; j < this.innerFaceCount; ++j) {
            // A column whose top-level cell is empty gets no quad.
            if(this.cells[(this.topLevel - 1) + 3][(k)] != -1) {
                int row = this.findFloorRow(k);
                // The texture column comes from the cell on the row returned by findFloorRow for
                // this column.
                int texColumn = this.cells[(row) + 3][(k)];
                int texRow = this.innerTexRow;
                boolean midway = false;
                // -2 maps to texture column 4 and may sit part-way down, but only when
                // calcPositions is set. -3 maps to column 5. Codes of 100 and above use texture
                // row 0 and always check isMidStep: 300 maps to column 5, and any other such code
                // maps to code-100, so 103 gives column 3.
                if(texColumn == -2) {
                    texColumn = 4;
                    if(calcPositions) {
                        midway = this.isMidStep();
                    }
                } else if(texColumn == -3) {
                    texColumn = 5;
                } else if(texColumn >= 100) {
                    if(texColumn == 300) {
                        texColumn = 5;
                    } else {
                        texColumn = texColumn - 100;
                    }

                    texRow = 0;
                    midway = this.isMidStep();
                }

                // Height between rings row+1 and row+2 in stored units, divided by stepCount-1.
                // Lowering a vertex by step×dist2bd moves it down one such fraction per step, so
                // step = stepCount-1 drops it the full row height.
                double dist2bd = 10.0F * this.radius
                        * (Math.cos((double) (row + 1) * this.angleStep)
                                - Math.cos((double) (row + 2) * this.angleStep)) / (double) (this.stepCount - 1);
                // Spherical placement: x = 10r·sin(θ)·cos(φ), y = 10r·cos(θ), z =
                // 10r·sin(θ)·sin(φ), with θ = (row+1)×angleStep and φ the column angle minus the
                // heading in radians. The short cast truncates toward zero.
                this.innerPositions[3 * (4 * j)] = (short) ((int) (10.0F
                        * this.radius * Math.sin((double) (row + 1)
                        * this.angleStep) * Math.cos((double) k
                        * this.columnAngle - headingRad)));
                this.innerPositions[3 * (4 * j) + 1] = (short) ((int) (10.0F
                        * this.radius * Math.cos((double) (row + 1)
                        * this.angleStep)));
                this.innerPositions[3 * (4 * j)
                        + 2] = (short) ((int) (10.0F * this.radius
                        * Math.sin((double) (row + 1) * this.angleStep)
                        * Math.sin((double) k * this.columnAngle - headingRad)));
                this.innerPositions[3 * (4 * j + 1)] = (short) ((int) (10.0F
                        * this.radius * Math.sin((double) (row + 1)
                        * this.angleStep)
                        * Math.cos((double) (k + 1) * this.columnAngle - headingRad)));
                this.innerPositions[3 * (4 * j + 1)
                        + 1] = (short) ((int) (10.0F * this.radius * Math.cos((double) (row + 1) * this.angleStep)));
                this.innerPositions[3 * (4 * j + 1)
                        + 2] = (short) ((int) (10.0F
                        * this.radius
                        * Math.sin((double) (row + 1)
                        * this.angleStep)
                        * Math.sin((double) (k + 1)
                                * this.columnAngle - headingRad)));
                // lower the outer edge by the current step
                if(midway) {
                    this.innerPositions[3 * (4 * j) + 1] -= (short) ((int) (this.step * dist2bd));
                    this.innerPositions[3 * (4 * j + 1) + 1] -= (short) ((int) (this.step * dist2bd));
                }

                // inner edge: outer edge scaled to the inner radius
                for(int axis = 0; axis < 3; ++axis) {
                    this.innerPositions[3 * (4 * j + 2)
                            + axis] = (short) ((int) (r_scale * (float) this.innerPositions[3 * (4 * j)
                            + axis]));
                    this.innerPositions[3 * (4 * j + 3)
                            + axis] = (short) ((int) (r_scale * (float) this.innerPositions[3 * (4 * j + 1)
                            + axis]));
                }

                if(midway) {
                    this.innerPositions[3 * (4 * j + 2) + 1] -= (short) ((int) (r_scale * this.step * dist2bd));
                    this.innerPositions[3 * (4 * j + 3) + 1] -= (short) ((int) (r_scale * this.step * dist2bd));
                }

                // U spans texColumn to texColumn+1 from the k side (vertices 0 and 2) to the k+1
                // side (vertices 1 and 3). V spans texRow to texRow+1 from the outer edge
                // (vertices 0 and 1) to the inner edge (vertices 2 and 3).
                short texValue = TerrainTile.scaledX(texColumn, true);
                this.innerTexCoords[2 * (4 * j + 2)] = texValue;
                this.innerTexCoords[2 * (4 * j)] = texValue;
                texValue = TerrainTile.scaledX(texColumn + 1, false);
                this.innerTexCoords[2 * (4 * j + 3)] = texValue;
                this.innerTexCoords[2 * (4 * j + 1)] = texValue;
                texValue = TerrainTile.scaledY(texRow, true);
                this.innerTexCoords[2 * (4 * j + 1) + 1] = texValue;
                this.innerTexCoords[2 * (4 * j) + 1] = texValue;
                texValue = TerrainTile.scaledY(texRow + 1, false);
                this.innerTexCoords[2 * (4 * j + 3) + 1] = texValue;
                this.innerTexCoords[2 * (4 * j + 2) + 1] = texValue;
            }

            // The column index advances for every face slot j, including skipped columns.
            k = (k + 1) % this.columns;
        }

    }

    /**
     * Builds the edge quads, each lying on one column boundary at the outer and inner radius. For
     * each non-empty column, rows run from that column's floor row up to the floor row of the
     * neighbour picked by stepDirection, with one quad per row.
     */
    private void updateSecondaryVertices(boolean calcPositions) {
        double headingRad = (double) this.heading * Math.PI / 180.0D;
        float r_scale = (float) this.innerRadius / this.radius;

        int i;
        for(i = 0; i < 3 * this.edgeVertexCount; ++i) {
            this.edgePositions[i] = 0;
        }

        // With columns=8 and startColumn=6, stopAt is (6+4+1)%8 = 3, so the loop visits columns 6,
        // 7, 0, 1 and 2, the same span as updateVertices.
        int stopAt = (this.startColumn + (this.columns >> 1) + 1) % this.columns;
        int k = this.startColumn;
        int j = 0;

        do {
            if(this.cells[(this.topLevel - 1) + 3][k] != -1) {
                int base = this.findFloorRow(k);
                // dir selects which neighbour column is compared. end is that neighbour's floor
                // row, and when end is below base the row loop adds nothing.
                int dir = this.stepDirection(k);
                int end = this.findFloorRow((k + this.columns + dir)
                        % this.columns);

                // j counts faces across all columns and rows and is advanced by the for header,
                // while r advances at the bottom of the body.
                for(int r = base; r <= end; ++j) {
                    int texColumn = this.cells[r + 3][k];
                    int texRow = this.edgeTexRow;
                    boolean midway = false;
                    if(texColumn == -2) {
                        texColumn = 4;
                        if(calcPositions) {
                            midway = this.isMidStep();
                        }
                    } else if(texColumn == -3) {
                        texColumn = 5;
                    } else if(texColumn >= 100) {
                        if(texColumn == 300) {
                            texColumn = 5;
                        } else {
                            texColumn = texColumn - 100;
                        }

                        texRow = 0;
                        midway = this.isMidStep();
                    }

                    // The quad lies on the boundary facing the neighbour: column line k+1 for dir
                    // other than -1, and line k for dir -1.
                    int fix = 1;
                    if(dir == -1) {
                        fix = 0;
                    }

                    double dist2bd = 10.0F
                            * this.radius
                            * (Math.cos((double) (r + 1)
                                    * this.angleStep) - Math.cos((double) (r + 2)
                                    * this.angleStep)) / (double) (this.stepCount - 1);
                    // Vertex 0 is at ring r+1 and vertex 1 at ring r+2, both on the same boundary
                    // angle. Vertices 2 and 3 are their copies scaled to the inner radius.
                    this.edgePositions[3 * (4 * j)] = (short) ((int) (10.0F
                            * this.radius
                            * Math.sin((double) (r + 1)
                                    * this.angleStep) * Math.cos((double) (k + fix)
                            * this.columnAngle - headingRad)));
                    this.edgePositions[3 * (4 * j)
                            + 1] = (short) ((int) (10.0F * this.radius * Math.cos((double) (r + 1) * this.angleStep)));
                    this.edgePositions[3 * (4 * j) + 2] = (short) ((int) (10.0F
                            * this.radius
                            * Math.sin((double) (r + 1)
                                    * this.angleStep) * Math.sin((double) (k + fix)
                            * this.columnAngle - headingRad)));
                    // Only the upper vertices, 0 and its inner copy 2, are lowered, so the wall
                    // shrinks from the top.
                    if(midway) {
                        this.edgePositions[3 * (4 * j) + 1] -= (short) ((int) (this.step * dist2bd));
                    }

                    this.edgePositions[3 * (4 * j + 1)] = (short) ((int) (10.0F
                            * this.radius
                            * Math.sin((double) (r + 2)
                                    * this.angleStep) * Math.cos((double) (k + fix)
                            * this.columnAngle - headingRad)));
                    this.edgePositions[3 * (4 * j + 1)
                            + 1] = (short) ((int) (10.0F * this.radius * Math.cos((double) (r + 2) * this.angleStep)));
                    this.edgePositions[3
                            * (4 * j + 1)
                            + 2] = (short) ((int) (10.0F * this.radius
                            * Math.sin((double) (r + 2) * this.angleStep)
                            * Math.sin((double) (k + fix) * this.columnAngle - headingRad)));

                    for(i = 0; i < 3; ++i) {
                        this.edgePositions[3 * (4 * j + 2)
                                + i] = (short) ((int) (r_scale * (float) this.edgePositions[3 * (4 * j)
                                + i]));
                        this.edgePositions[3 * (4 * j + 3)
                                + i] = (short) ((int) (r_scale * (float) this.edgePositions[3 * (4 * j + 1)
                                + i]));
                    }

                    if(midway) {
                        this.edgePositions[3 * (4 * j + 2) + 1] -= (short) ((int) (r_scale * this.step * dist2bd));
                    }

                    // Unlike the inner quads, U runs from outer to inner (vertices 0 and 1 versus
                    // 2 and 3) and V runs from upper to lower ring (vertices 0 and 2 versus 1 and
                    // 3).
                    short texValue = TerrainTile.scaledX(texColumn, true);
                    this.edgeTexCoords[2 * (4 * j + 1)] = texValue;
                    this.edgeTexCoords[2 * (4 * j)] = texValue;
                    texValue = TerrainTile.scaledX(texColumn + 1, false);
                    this.edgeTexCoords[2 * (4 * j + 3)] = texValue;
                    this.edgeTexCoords[2 * (4 * j + 2)] = texValue;
                    this.edgeTexCoords[2 * (4 * j) + 1] = TerrainTile.scaledY(texRow, true);
                    this.edgeTexCoords[2 * (4 * j + 1) + 1] = TerrainTile.scaledY(texRow + 1, false);
                    this.edgeTexCoords[2 * (4 * j + 2) + 1] = TerrainTile.scaledY(texRow, true);
                    this.edgeTexCoords[2 * (4 * j + 3) + 1] = TerrainTile.scaledY(texRow + 1, false);
                    ++r;
                }
            }
            // The loop ends when the face budget is used or the column after the last visible one
            // is reached.
            k = (k + 1) % this.columns;
        } while(j < this.edgeFaceCount && k != stopAt);

    }

    /**
     * Re-derives the inner and edge quads for the current heading and copies them into their
     * meshes without recomputing the top mesh. It needs buildMesh to have run first.
     */
    public final void updateGeometry() {
        // Rotates capMesh about the Y axis by the remainder of the heading within one column's
        // angle. For example, heading 100 with 45 degrees per column gives 10.
        this.capMesh.setOrientation(this.heading
                % this.columnAngleDeg, 0.0F, 1.0F, 0.0F);
        // For example, heading 360 with 45 degrees per column gives 8, which wraps to 0 when there
        // are 8 columns. Only one subtraction is done.
        this.startColumn = this.heading / this.columnAngleDeg;
        if(this.startColumn >= this.columns) {
            this.startColumn -= this.columns;
        }

        // With calcPositions false, -2 cells stay at full height, while codes of 100 and above
        // still consult isMidStep.
        this.updateBuffers(false);
        this.updateSecondaryBuffers(false);
    }

    /**
     * edgeMesh carries the per-column inner quads from updateVertices, and edgeShadowMesh carries
     * the boundary quads from updateSecondaryVertices.
     */
    private void updateBuffers(boolean calcPositions) {
        this.updateVertices(calcPositions);
        VertexArray pa = this.edgeMesh.getVertexBuffer().getPositions(null);
        pa.set(0, this.innerPositions.length / 3, this.innerPositions);
        VertexArray ta = this.edgeMesh.getVertexBuffer().getTexCoords(0,
                null);
        ta.set(0, this.innerTexCoords.length / 2, this.innerTexCoords);
    }

    private void updateSecondaryBuffers(boolean calcPositions) {
        this.updateSecondaryVertices(calcPositions);
        VertexArray pa = this.edgeShadowMesh.getVertexBuffer().getPositions(
                null);
        pa.set(0, this.edgePositions.length / 3, this.edgePositions);
        VertexArray ta = this.edgeShadowMesh.getVertexBuffer().getTexCoords(0,
                null);
        ta.set(0, this.edgeTexCoords.length / 2, this.edgeTexCoords);
    }

    /**
     * Computes the inner quads once and wraps them in a new mesh, with one 4-index strip per face,
     * using the shared TerrainTile.appearances.
     */
    private void createPrimaryMesh() {
        this.updateVertices(false);
        VertexArray pa = new VertexArray(this.innerPositions.length / 3, 3, 2);
        pa.set(0, this.innerPositions.length / 3, this.innerPositions);
        VertexArray ta = new VertexArray(this.innerTexCoords.length / 2, 2, 2);
        ta.set(0, this.innerTexCoords.length / 2, this.innerTexCoords);
        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(pa, 0.1F, null);
        vb.setTexCoords(0, ta, 0.001F, null);
        int length;
        int i;
        int[] stripLengths = new int[length = this.innerFaceCount];
        int[] indices = new int[length * 4];

        for(i = 0; i < length; ++i) {
            stripLengths[i] = 4;
        }

        // Order 0,2,1,3 gives triangles (0,2,1) and (2,1,3), covering the quad whose outer edge is
        // 0-1 and inner edge is 2-3.
        for(i = 0; i < length; ++i) {
            indices[(i) * 4] = 4 * i;
            indices[(i) * 4 + 1] = 4 * i + 2;
            indices[(i) * 4 + 2] = 4 * i + 1;
            indices[(i) * 4 + 3] = 4 * i + 3;
        }

        this.innerStrips[0] = new TriangleStripArray(indices, stripLengths);
        // ensureBlockAppearance(0) is called before the mesh takes TerrainTile.appearances.
        super.game.ensureBlockAppearance(0);
        this.edgeMesh = new Mesh(vb, this.innerStrips, TerrainTile.appearances);
        this.root.addChild(this.edgeMesh);
    }

    /**
     * Same construction as createPrimaryMesh for the edge quads, with one strip per possible face
     * (edgeFaceCount). Unused slots stay as zeroed, collapsed quads.
     */
    private void createSecondaryMesh() {
        this.updateSecondaryVertices(false);
        VertexArray pa = new VertexArray(this.edgePositions.length / 3, 3, 2);
        pa.set(0, this.edgePositions.length / 3, this.edgePositions);
        VertexArray ta = new VertexArray(this.edgeTexCoords.length / 2, 2, 2);
        ta.set(0, this.edgeTexCoords.length / 2, this.edgeTexCoords);
        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(pa, 0.1F, null);
        vb.setTexCoords(0, ta, 0.001F, null);
        int length;
        int i;
        int[] stripLengths = new int[length = this.edgeFaceCount];
        int[] indices = new int[length * 4];

        for(i = 0; i < length; ++i) {
            stripLengths[i] = 4;
        }

        for(i = 0; i < length; ++i) {
            indices[(i) * 4] = 4 * i;
            indices[(i) * 4 + 1] = 4 * i + 2;
            indices[(i) * 4 + 2] = 4 * i + 1;
            indices[(i) * 4 + 3] = 4 * i + 3;
        }

        this.edgeStrips[0] = new TriangleStripArray(indices, stripLengths);
        super.game.ensureBlockAppearance(0);
        // This mesh gets its own appearance, built from the first terrain texture with the REPLACE
        // compositing and CULL_NONE polygon constants.
        Appearance[] a = new Appearance[1];
        a[0] = super.game.CreateBlockAppearance(
                TerrainTile.textures[0], CompositingMode.REPLACE, -1, PolygonMode.CULL_NONE);
        this.edgeShadowMesh = new Mesh(vb, this.edgeStrips, a);
        this.root.addChild(this.edgeShadowMesh);
    }

    /**
     * Computes the top mesh without any heading rotation. Quad c×topLevel+r has vertex 0 at ring
     * r+1 on column c, vertex 1 at ring r+1 on column c+1, vertex 2 at ring r+2 on column c+1, and
     * vertex 3 at ring r+2 on column c.
     */
    private void fillCells(boolean calcPositions) {
        double dist2bd;
        for(int c = 0; c < this.columns; ++c) {
            for(int r = 0; r < this.topLevel; ++r) {
                if(this.cells[(r) + 3][(c)] == -1) {
                    // empty cell: collapse its quad
                    for(int i = 0; i < 4; ++i) {
                        // The chained assignment zeroes x, y and z in one statement, and the next
                        // one zeroes U and V.
                        this.topPositions[3 * (4 * (c * this.topLevel + r) + i)
                                + 2] = (this.topPositions[3
                                * (4 * (c * this.topLevel + r) + i) + 1] = this.topPositions[3
                                * (4 * (c * this.topLevel + r) + i)] = 0);
                        this.topTexCoords[2 * (4 * (c * this.topLevel + r) + i)
                                + 1] = this.topTexCoords[2 * (4 * (c * this.topLevel + r) + i)] = 0;
                    }
                } else {
                    // j is texture row 1 for ordinary cells and 0 for codes of 100 and above.
                    // These V values are replaced when updateTopPositions runs at the end.
                    int j = 1;
                    int texColumn = this.cells[(r) + 3][(c)];
                    boolean midway = false;
                    if(texColumn == -2) {
                        texColumn = 4;
                        if(calcPositions) {
                            midway = this.isMidStep();
                        }
                    } else if(texColumn == -3) {
                        texColumn = 5;
                    } else if(texColumn >= 100) {
                        if(texColumn == 300) {
                            texColumn = 5;
                        } else {
                            texColumn = texColumn - 100;
                        }
                        j = 0;
                        midway = this.isMidStep();
                    }

                    // Same row-height fraction as in updateVertices. Only vertices 0 and 1 on the
                    // upper ring r+1 are lowered by it.
                    dist2bd = 10.0F
                            * this.radius
                            * (Math.cos((double) (r + 1)
                                    * this.angleStep) - Math.cos((double) (r + 2)
                                    * this.angleStep)) / (double) (this.stepCount - 1);
                    this.topPositions[3 * (4 * (c * this.topLevel + r))] = (short) ((int) (10.0F
                            * this.radius * Math.sin((double) (r + 1)
                            * this.angleStep) * Math.cos((double) c
                            * this.columnAngle)));
                    this.topPositions[3 * (4 * (c * this.topLevel + r))
                            + 1] = (short) ((int) (10.0F
                            * this.radius * Math.cos((double) (r + 1)
                            * this.angleStep)));
                    this.topPositions[3 * (4 * (c * this.topLevel + r))
                            + 2] = (short) ((int) (10.0F * this.radius
                            * Math.sin((double) (r + 1) * this.angleStep)
                            * Math.sin((double) c * this.columnAngle)));
                    if(midway) {
                        this.topPositions[3 * (4 * (c * this.topLevel + r)) + 1] -= (short) ((int) (this.step * dist2bd));
                    }

                    this.topTexCoords[2 * (4 * (c * this.topLevel + r))] = TerrainTile.scaledX(texColumn, true);
                    this.topTexCoords[2 * (4 * (c * this.topLevel + r))
                            + 1] = TerrainTile.scaledY(j, true);
                    // Vertex 1 sits on the upper ring at the next column line and takes the right
                    // U edge.
                    int vertex = 4 * (c * this.topLevel + r) + 1;
                    this.topPositions[3 * vertex] = (short) ((int) (10.0F
                            * this.radius * Math.sin((double) (r + 1)
                            * this.angleStep) * Math.cos((double) (c + 1)
                            * this.columnAngle)));
                    this.topPositions[3 * vertex
                            + 1] = (short) ((int) (10.0F * this.radius * Math.cos((double) (r + 1) * this.angleStep)));
                    this.topPositions[3 * vertex
                            + 2] = (short) ((int) (10.0F
                            * this.radius
                            * Math.sin((double) (r + 1)
                                    * this.angleStep) * Math.sin((double) (c + 1)
                            * this.columnAngle)));
                    if(midway) {
                        this.topPositions[3 * vertex + 1] -= (short) ((int) (this.step * dist2bd));
                    }

                    this.topTexCoords[2 * vertex] = TerrainTile.scaledX(texColumn + 1, false);
                    this.topTexCoords[2 * vertex
                            + 1] = TerrainTile.scaledY(j, true);
                    // Vertex 2 sits on the lower ring r+2 at column c+1 and is never lowered.
                    vertex = 4 * (c * this.topLevel + r) + 2;
                    this.topPositions[3 * vertex] = (short) ((int) (10.0F
                            * this.radius * Math.sin((double) (r + 2)
                            * this.angleStep) * Math.cos((double) (c + 1)
                            * this.columnAngle)));
                    this.topPositions[3 * vertex
                            + 1] = (short) ((int) (10.0F * this.radius * Math.cos((double) (r + 2) * this.angleStep)));
                    this.topPositions[3 * vertex
                            + 2] = (short) ((int) (10.0F
                            * this.radius
                            * Math.sin((double) (r + 2)
                                    * this.angleStep) * Math.sin((double) (c + 1)
                            * this.columnAngle)));
                    this.topTexCoords[2 * vertex] = TerrainTile.scaledX(texColumn + 1, false);
                    this.topTexCoords[2 * vertex
                            + 1] = TerrainTile.scaledY(j + 1, false);
                    // Vertex 3 sits on the lower ring at column c and takes the left U edge.
                    vertex = 4 * (c * this.topLevel + r) + 3;
                    this.topPositions[3 * vertex] = (short) ((int) (10.0F
                            * this.radius * Math.sin((double) (r + 2)
                            * this.angleStep) * Math.cos((double) c
                            * this.columnAngle)));
                    this.topPositions[3 * vertex
                            + 1] = (short) ((int) (10.0F * this.radius * Math.cos((double) (r + 2) * this.angleStep)));
                    this.topPositions[3 * vertex
                            + 2] = (short) ((int) (10.0F * this.radius
                            * Math.sin((double) (r + 2) * this.angleStep)
                            * Math.sin((double) c * this.columnAngle)));
                    this.topTexCoords[2 * vertex] = TerrainTile.scaledX(texColumn, true);
                    this.topTexCoords[2 * vertex
                            + 1] = TerrainTile.scaledY(j + 1, false);
                }
            }
        }

        // Overwrites every quad's V coordinates with the heading-dependent rows.
        this.updateTopPositions();
    }

    /**
     * Returns 1 + the row whose band holds the height, with -1 if none does. The height is
     * multiplied by 10 to match stored positions. For example, radius 10 and angleStep π/8 give
     * ring tops of 92 and 70, so height 8 (80) falls in row 0 and returns 1.
     */
    public final int levelAt(float height) {
        int level = -1;

        for(int i = 0; i < this.topLevel; ++i) {
            short rowTop = (short) ((int) (10.0F * this.radius * Math.cos((double) (i + 1)
                    * this.angleStep)));
            // The band is half-open, from the lower ring (inclusive) to the upper ring
            // (exclusive). When bands overlap, the last matching row wins.
            if(10.0F * height >= (short) ((int) (10.0F * this.radius * Math.cos((double) (i + 2)
                    * this.angleStep))) && 10.0F * height < rowTop) {
                level = i + 1;
            }
        }

        return level;
    }

    /**
     * True when the height is below the y of ring number levels. For example, radius 10, levels 4
     * and angleStep π/8 give cos(π/2) = 0, so any negative height returns true.
     */
    public final boolean isObstructed(float height) {
        short domeBottom = (short) ((int) (10.0F * this.radius * Math.cos((double) this.levels
                * this.angleStep)));
        return 10.0F * height < domeBottom;
    }

    /**
     * Recomputes the top mesh from cells, then the inner and edge quads, and copies each into its
     * existing mesh. It needs buildMesh to have created all three meshes first.
     */
    public final void refresh(boolean calcPositions) {
        this.fillCells(calcPositions);
        VertexArray pa = this.topMesh.getVertexBuffer().getPositions(null);
        pa.set(0, this.topPositions.length / 3, this.topPositions);
        VertexArray ta = this.topMesh.getVertexBuffer().getTexCoords(0,
                null);
        ta.set(0, this.topTexCoords.length / 2, this.topTexCoords);
        this.updateBuffers(calcPositions);
        this.updateSecondaryBuffers(calcPositions);
        System.gc();
    }
}
