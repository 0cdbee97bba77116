/*
 * Models a ring-shaped igloo board in an M3G scene. It keeps a grid of block cells and builds a
 * ring band mesh and a cap mesh on a dome whose levels and columns come from the constructor. The
 * constructor derives every angle, radius and array size. The subclass counts must be set before
 * allocateBuffers builds the ring and then the cap, because the cap reuses the ring's appearance.
 * rotateBy changes heading, reorients the meshes and shifts ring textures by whole columns. Blocks
 * enter through dropBlock; resolveTurn marks runs of three or more by adding 100, animateBlocks
 * plays four frames and empties them, and settleCells closes gaps one row per call.
 */
package unnamed;

import mivobex.MainPRG;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Subclasses supply levelAt, isObstructed, updateTopPositions, updateGeometry and buildMesh, and
 * set the vertex counts that allocateBuffers sizes its arrays from.
 */
public abstract class IglooRing
{
  // ---- Constants ----

  public static final int[][] defaultLayout =
    {{0,1,-1,-1,1,4,-1,-1,-1,-1},
     {0,4,-1,-1,3,4,-1,-1,-1,-1},
     {1,1,-1,-1,0,1,-1,-1,-1,-1},
     {0,4,-1,3,2,1,-1,-1,0,-1},
     {2,1,2,2,1,4,-1,-1,3,-1},
     {0,1,0,3,1,4,0,4,3,4}};

  /**
   * Used by resetCells when boardSeed is 1, as defaultLayout is for 0. Both hold six rows of ten
   * values copied into block rows 3 and up, so they fit boards of at most ten columns and seven
   * levels. The -2 entries are pending cells that clearPendingMarks later empties.
   */
  public static final int[][] defaultOverlay =
    {{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
     {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
     {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
     {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
     {-1,-1,-1,-1,-1,-1,-1,-2,-1,-1},
     {1,2,-2,0,-2,0,3,-2,3,2}};


  // ---- Fields ----

  public int columns;
  public int levels;
  /**
   * Vertex total of the top surface; left at zero here, so it must hold the real count before
   * allocateBuffers and refreshTopMesh use it.
   */
  public int vertexCount;
  public int topLevel;
  /**
   * Three rows outside the igloo plus levels-1 block rows, i.e. levels+2 in all; 5 levels give
   * rows 0..6.
   */
  public int rowCount;
  /**
   * Polar angle between adjacent levels: a quarter turn split into levels+1 parts. 5 levels give
   * 15 degrees, and level levels+1 then lies on the equator at height zero.
   */
  public double angleStep;
  public double columnAngle;
  /**
   * Truncated to an int, so 10 columns give exactly 36, but 7 columns give 51 instead of about
   * 51.4; currentColumn and rotateBy inherit that truncation.
   */
  public int columnAngleDeg;
  public int radius;
  public int innerRadius;
  /**
   * Half the chord of one level step on the outer shell, truncated; extentAt uses it for heights
   * at or above the shell.
   */
  public int outerHalfSpan;
  public int innerHalfSpan;
  /**
   * Length of the per-colour appearance and strip arrays; ensureAppearance indexes sideAppearance
   * by colour code, so codes must stay below it.
   */
  public int appearanceCount = 1;
  /**
   * Four vertices per column, two on each column edge, which sizes ringPositions and
   * ringTexCoords.
   */
  public int quadCount;

  // Ring mesh (side band)
  public short[] ringPositions;
  public int innerFaceCount;
  public int innerVertexCount;
  public int edgeFaceCount;
  public int edgeVertexCount;
  public int innerTexRow;
  public int edgeTexRow;
  /**
   * Four vertices for each of columns/2+1 cap segments; 10 columns give 24.
   */
  public int capVertexCount;

  public int baseIndex = 0;
  public int startColumn = baseIndex;
  public int offsetDeg = baseIndex * columnAngleDeg;

  // Board cells, indexed [row][column]:
  //   row 0..2  = rows outside the igloo blocks
  //   row 3..   = the igloo's block rows
  // Cell values:
  //   -1  empty          -2  pending removal      -3  special block matching any colour
  //  >=0  block colour, +100 if marked for clearing, 300 = marked special block
  public int[][] cells;

  // Top surface mesh
  public Mesh topMesh = null;
  public short[] topPositions;
  public short[] topTexCoords;
  public TriangleStripArray[] topStrips;

  // Inner rim mesh
  public Mesh edgeMesh = null;
  public short[] innerPositions;
  public short[] innerTexCoords;
  public TriangleStripArray[] innerStrips;

  // Edge shadow strip
  public Mesh edgeShadowMesh = null;
  public short[] edgePositions;
  public short[] edgeTexCoords;
  public TriangleStripArray[] edgeStrips;

  // Cap
  public Mesh capMesh = null;
  public short[] capPositions;
  public short[] capTexCoords;

  // Animation state
  public int step = 0;
  /**
   * Frame count of the collapse and clearing animations; animateBlocks resets it to 4, and step
   * runs 0..stepCount-1.
   */
  public int stepCount = 4;

  // Ring mesh objects
  public Mesh ringMesh = null;
  public short[] ringTexCoords;

  // Appearances
  public Appearance[] sideAppearance;

  // Misc
  public Appearance baseAppearance = null;
  /**
   * Ring rotation in whole degrees, kept in 0..359 by rotateBy and advanced half a column angle
   * per call.
   */
  public int heading;
  public MainPRG game;
  public Group root;


  // ---- Constructor ----

  public IglooRing(MainPRG p_game, Group p_group, int levels, int columns, int groundRadius)
  {
    game = p_game;
    root = p_group;
    this.levels = levels;
    this.columns = columns;
    topLevel = this.levels - 1;
    rowCount = topLevel + 3;
    cells = new int[rowCount][this.columns];

    angleStep        = 0.5 * Math.PI / (this.levels + 1);
    columnAngle      = (Math.PI * 2) / this.columns;
    columnAngleDeg   = (int)(180 * columnAngle / Math.PI);

    radius      = groundRadius;
    innerRadius = radius - 10;

    outerHalfSpan = (int)(radius * Math.sin(angleStep));
    innerHalfSpan = (int)(innerRadius * Math.sin(angleStep));

    TerrainTile.setSize(outerHalfSpan, innerHalfSpan);

    quadCount = 4 * this.columns;

    ringPositions = new short[3 * quadCount];

    // The cap covers columns/2+1 segments, a little over half the ring.
    capVertexCount   = 4 * (this.columns / 2 + 1);
    ringTexCoords    = new short[2 * quadCount];
  }


  // ================================================================
  // Initialization
  // ================================================================

  public final void allocateBuffers()
  {
    // Each vertex takes three position shorts and two texture shorts; innerVertexCount and
    // edgeVertexCount must likewise be set before this runs.
    topPositions  = new short[3 * vertexCount];
    topTexCoords  = new short[2 * vertexCount];

    topStrips = new TriangleStripArray[appearanceCount];
    sideAppearance = new Appearance[appearanceCount];
    // Passes 10 to game.addProgress four times, 40 in all, around the two mesh builds.
    game.addProgress(10);
    // Must run before buildCapMesh, because it creates baseAppearance, which the cap mesh reuses;
    // in the other order the cap would get a null appearance.
    buildRingMesh();
    game.addProgress(10);
    innerPositions = new short[3 * innerVertexCount];
    innerTexCoords = new short[2  * innerVertexCount];
    innerStrips = new TriangleStripArray[appearanceCount];

    edgePositions = new short[3 * edgeVertexCount];
    edgeTexCoords = new short[2  * edgeVertexCount];
    edgeStrips = new TriangleStripArray[appearanceCount];

    capPositions = new short[3 * capVertexCount];
    capTexCoords = new short[2 * capVertexCount];

    game.addProgress(10);
    buildCapMesh();
    game.addProgress(10);
  }

  public final void buildCapMesh()
  {
    fillCapVertices((short)0, false);

    // Positions are shorts holding ten times the world coordinate and the 1/10 scale restores
    // them; texture coordinates likewise use 0..1000 with a 1/1000 scale.
    VertexArray capPositionArray = new VertexArray(capPositions.length / 3, 3, 2);
    capPositionArray.set(0, capPositions.length / 3, capPositions);

    VertexArray capTexCoordsArray = new VertexArray(capTexCoords.length / 2, 2, 2);
    capTexCoordsArray.set(0, capTexCoords.length / 2, capTexCoords);

    VertexBuffer capVb = new VertexBuffer();
    capVb.setPositions(capPositionArray, 1f / 10f, null);
    capVb.setTexCoords(0, capTexCoordsArray, 1f / 1000f, null);

    // All segments share one strip. Each quad is ordered outer c, inner c, outer c+1, inner c+1,
    // and at each seam the next quad starts on positions equal to the last one's, so the joining
    // triangles have zero area.
    int degrees = columns / 2 + 1;
    int[] indices      = new int[4* degrees];
    int[] stripLengths = new int[]{4* degrees};
    for(int i = 0; i < degrees; i++)
    {
      indices[4*i]   = 4*i;
      indices[4*i+1] = 4*i+2;
      indices[4*i+2] = 4*i+1;
      indices[4*i+3] = 4*i+3;
    }

    TriangleStripArray capStrip = new TriangleStripArray(indices, stripLengths);
    capMesh = new Mesh(capVb, capStrip, baseAppearance);
    root.addChild(capMesh);
  }

  public final void fillCapVertices(short dropOfs, boolean ringHasBaseVertices)
  {
    // Stop index for the first build: with 10 columns segments 0..5 are filled, six in all,
    // matching capVertexCount/4.
    int maxIndex = (columns/2 + 1) % columns;
    int circulateIndex = 0;
    int vertexNum = 0;
    int i;
    do
    {
      // Every cap vertex sits at polar angle levels*angleStep, the height of the ring band's top
      // edge; the first two vertices of a segment use radius and the last two innerRadius.
      i = levels;
      capPositions[3*(4*vertexNum)]   = (short)(10.f * radius * Math.sin(i*angleStep)*Math.cos(circulateIndex*columnAngle));
      capPositions[3*(4*vertexNum)+1] = (short)(10.f * radius * Math.cos(i*angleStep));
      capPositions[3*(4*vertexNum)+2] = (short)(10.f * radius * Math.sin(i*angleStep)*Math.sin(circulateIndex*columnAngle));
          // dropOfs lowers the vertex in the same fixed-point units, so animateCollapse can sink
          // the cap together with the ring's top edge.
          capPositions[3*(4*vertexNum)+1] -= dropOfs;
          // The outer edge takes v 0 and the inner edge v 250, while u runs from 500 at the
          // segment's first angle to 0 at the next.
          capTexCoords[2*(4*vertexNum)]   = 500;
          capTexCoords[2*(4*vertexNum)+1] = 0;

      capPositions[3*(4*vertexNum+1)]   = (short)(10.f * radius * Math.sin(i*angleStep)*Math.cos((circulateIndex+1)*columnAngle));
      capPositions[3*(4*vertexNum+1)+1] = (short)(10.f * radius * Math.cos(i*angleStep));
      capPositions[3*(4*vertexNum+1)+2] = (short)(10.f * radius * Math.sin(i*angleStep)*Math.sin((circulateIndex+1)*columnAngle));
          capPositions[3*(4*vertexNum+1)+1] -= dropOfs;
          capTexCoords[2*(4*vertexNum+1)]   = 0;
          capTexCoords[2*(4*vertexNum+1)+1] = 0;

      capPositions[3*(4*vertexNum+2)]   = (short)(10.f * innerRadius * Math.sin(i*angleStep)*Math.cos(circulateIndex*columnAngle));
      capPositions[3*(4*vertexNum+2)+1] = (short)(10.f * innerRadius * Math.cos(i*angleStep));
      capPositions[3*(4*vertexNum+2)+2] = (short)(10.f * innerRadius * Math.sin(i*angleStep)*Math.sin(circulateIndex*columnAngle));
          capPositions[3*(4*vertexNum+2)+1] -= dropOfs;
          capTexCoords[2*(4*vertexNum+2)]   = 500;
          capTexCoords[2*(4*vertexNum+2)+1] = 250;

      capPositions[3*(4*vertexNum+3)]   = (short)(10.f * innerRadius * Math.sin(i*angleStep)*Math.cos((circulateIndex+1)*columnAngle));
      capPositions[3*(4*vertexNum+3)+1] = (short)(10.f * innerRadius * Math.cos(i*angleStep));
      capPositions[3*(4*vertexNum+3)+2] = (short)(10.f * innerRadius * Math.sin(i*angleStep)*Math.sin((circulateIndex+1)*columnAngle));
          capPositions[3*(4*vertexNum+3)+1] -= dropOfs;
          capTexCoords[2*(4*vertexNum+3)]   = 0;
          capTexCoords[2*(4*vertexNum+3)+1] = 250;

      circulateIndex = (++circulateIndex)%columns;
      vertexNum++;
      // Both exits stop after columns/2+1 segments; this one counts written quads instead of
      // comparing column indices.
      if(ringHasBaseVertices)
      {
        if (vertexNum * 4 == capVertexCount)
        {
          break;
        }
      }
      else if(circulateIndex == maxIndex)
      {
        break;
      }
    }
    while(true);
  }



  // ================================================================
  // Rotation / appearances
  // ================================================================

  public final int stepDirection(int p_direction)
  {
    int stepDirection;

    stepDirection = 1;
    // Returns 1 when p_direction lies at most a quarter ring ahead of startColumn, counted forward
    // with wrap, otherwise -1. With 10 columns and startColumn 0, columns 0..2 give 1 and 3..9
    // give -1.
    if ((p_direction - startColumn + columns) % columns > (columns >> 2))
    {
      stepDirection = -1;
    }

    return stepDirection;
  }

  public final void ensureAppearance(int colorCode)
  {
    // Appearances are made once per colour and cached. game loads the texture only when
    // TerrainTile holds none for that colour yet, and the slot is read right after that call.
    if (sideAppearance[colorCode] == null)
    {
      if(TerrainTile.textures[colorCode] == null)
      {
        game.loadBlockTexture(colorCode);
      }

      sideAppearance[colorCode] = game.CreateBlockAppearance(TerrainTile.textures[colorCode], CompositingMode.REPLACE, -1, PolygonMode.CULL_NONE);
      // Layer 1 puts block faces after the base ring on layer 0, since M3G renders lower layers
      // first.
      sideAppearance[colorCode].setLayer(1);
    }
  }

  public final boolean isHalfFilled()
  { // Counts the occupied cells in the first two block rows
    // Rows 3 and 4; with 10 columns, six or more of their twenty cells must be filled for true.
    int mask = 0;
    for(int j=0; j<2; j++)
      for (int i = 0; i < columns; i++) if (cells[3+j][i] != -1) mask++;
    return mask > (columns >> 1);
  }


  // ================================================================
  // Board setup and block placement
  // ================================================================

  public final void resetCells(int boardSeed)
  {
    // boardSeed 0 copies defaultLayout, 1 copies defaultOverlay and any other value leaves the
    // block rows empty; rows 0..2 are always emptied.
    for (int j = 0; j < rowCount; j++)
    {
      for (int i = 0; i < columns; i++)
      {
        if(j >= 3)
        {
          cells[j][i] = (boardSeed == 0 ? defaultLayout[j-3][i] :
                  (boardSeed == 1 ? defaultOverlay[j-3][i] : -1));
        }
        else
        {
          cells[j][i] = -1;
        }
      }
    }
  }

  /**
   * dropBlock treats -1 specially, and isBlocked acts only on results above zero.
   */
  public abstract int levelAt(float height);

  public abstract boolean isObstructed(float height);

  // Column currently facing the player
  public final int currentColumn()
  {
    // Integer division picks the column; with 36-degree columns, heading 0 gives 90/36 = 2 and
    // heading 180 gives 270/36 = 7. Adding columns before the modulo keeps a small negative
    // quotient in range.
    return ((heading - offsetDeg + 90) / columnAngleDeg + columns) % columns;
  }

  public final boolean isBlocked(float height, int direction)
  {
    // Checks the next column on the side given by direction's sign, in row level+2, the same row
    // dropBlock stores a block at that level into. Levels of zero or below never block.
    int side = 1;
    if (direction < 0)
    {
      side = -1;
    }
    int column = currentColumn();
    int level = levelAt(height);
    int neighbour = (column + columns + side) % columns;
    if (level > 0)
    {
      if (cells[3 + level - 1][neighbour] != -1) return true;
      return false;
    }
    return false;
  }

  // Raises the height until the block rests, then stores it in the board
  public final int dropBlock(float[] height)
  {
    int column = currentColumn();
    int lastLevel = -1;
    int level;
    // Because && binds tighter than ||, the loop keeps rising while the level is within
    // 1..levels-1 and its row in this column is occupied, or while isObstructed holds. Each pass
    // adds 2 to height[0], which the caller reads back through the array, and records the level
    // seen. It ends only when levelAt and isObstructed allow.
    for (level = levelAt(height[0]); level > 0 && level < levels && cells[level - 1 + 3][column] != -1 || isObstructed(height[0]); level = levelAt(height[0]))
    {
      height[0] += 2.0f;
      lastLevel = level;
    }
    // When levelAt gives -1 and the last occupied level was 1, the block is stored in outer row 2
    // and 1 is returned; otherwise nothing is stored.
    if (level == -1)
    {
      if (lastLevel == 1)
      {
        game.castBlockVectorIntoIglooMatrix(2, column);
        return 1;
      }
      return -1;
    }
    // The order of the test matters: at the top level, level+3 equals rowCount, so the cell read
    // is skipped. Below the top, an empty cell at row level+3 means nothing is stored.
    if (level != levels - 1 && cells[level + 3][column] == -1)
    {
      return -1;
    }
    // Stores into row level+2 and returns 1 for levels below 3, else 0; level 4 stores into row 6
    // and returns 0.
    game.castBlockVectorIntoIglooMatrix(level - 1 + 3, column);
    if (level < 3)
    {
      return 1;
    }
    return 0;
  }

  public final void getDropPositions(boolean[] present, float[] radii)
  {
    // One slot per occupied outer cell in row-major order, so both arrays need room for 3*columns
    // entries; slots after the last found cell keep their old values.
    int count = 0;
    for (int row = 0; row < 3; row++)
    {
      for (int column = 0; column < columns; column++)
      {
        if (cells[row][column] != -1)
        {
          radii[count] = rowRadius(row);
          present[count] = true;
          count++;
        }
      }
    }
  }

  public final int rowRadius(int rowIndex)
  {
    // Rows 0..2 lie 20, 10 and 0 units outside the shell; radius 100 gives 120, 110 and 100.
    return radius + (2-rowIndex)*10;
  }

	public final boolean isEmpty()
	{
    // Only the three outer rows are checked; block rows 3 and up are ignored, as in clearCells.
    for(int i=0; i<3; i++)
    {
      for (int j = 0; j < columns; j++)
      {
        if(cells[i][j] != -1) return false;
      }
    }
		return true;
	}

  public final void clearCells()
  {
    for(int i=0; i<3; i++)
    {
      for (int j = 0; j < columns; j++)
      {
        cells[i][j] = -1;
      }
    }
  }

	public final void refreshRing()
	{
		// Dividing the heading by the column angle truncates half-column headings to a whole
		// column offset: 54 degrees with 36-degree columns gives 1. The result is written into the
		// mesh's existing texture array.
		rotateTexCoords(heading / columnAngleDeg);
		VertexArray ringTexCoordArray = ringMesh.getVertexBuffer().getTexCoords(0, null);
		ringTexCoordArray.set(0, ringTexCoords.length / 2, ringTexCoords);
	}

	public final void rotateTexCoords(int columnOfs)
	{
		float half = 0.5f;
		for(int i = 0; i < columns; i++)
		{
			// Each column takes half the texture width, picked by its shifted index. The first
			// columns/2 shifted columns get u 0..500 and the rest 500..1000, with the larger u on
			// the edge at angle i. v is 0 on the upper edge and 1000 on the lower. Example: 10
			// columns, columnOfs 2, i 0: texOfs 8, col 1, u 1000 and 500.
			int texOfs = (i - columnOfs + columns) % columns;
			for(int y = 0; y < 2; y++)
			{
				int col = texOfs / (columns >> 1);
				ringTexCoords[2*(2*(2*i)+y)]   = (short)(1000.f * (col+1)*half);
				ringTexCoords[2*(2*(2*i)+y)+1] = (short)(1000.f * y);

				ringTexCoords[2*(2*(2*i+1)+y)]   = (short)(1000.f * col*half);
				ringTexCoords[2*(2*(2*i+1)+y)+1] = (short)(1000.f * y);
			}
		}
	}

  public final float nextHeight(float height)
  {
    return nextStepHeightAt(height, radius);
  }

  // Moves a point on the shell of the given radius one level step further
  public final float nextStepHeightAt(float height, int shellRadius)
  {
    double ratio;
    // ratio is the cosine of the point's polar angle and the square root below is its sine, so the
    // result is shellRadius*cos(angle - angleStep), one level higher. With radius 100 and
    // 15-degree steps, height 0 gives about 25.9; at ratio 0.95 or more a flat 10 is added
    // instead.
    if ((ratio = height / shellRadius) < 0.95)
    {
      double cosine = Math.sqrt(1.0 - ratio * ratio);
      return (float)(shellRadius * (ratio * Math.cos(angleStep) + cosine * Math.sin(angleStep)));
    }
    return height + 10.0f;
  }

  public final float rowHeight(int row)
  {
    if (row >= 3)
    {
      // Block row r sits at polar angle (r-1)*angleStep, so rows further down the array sit lower.
      // Radius 100 with 15-degree steps gives row 3 about 86.6 and row 4 about 70.7; rows 0..2
      // return the same as rowRadius.
      return (float)(radius * Math.cos((row - 3 + 2) * angleStep));
    }
    return radius + (2 - row) * 10;
  }

  public final void computeSpan(float height, float[] xs, float[] zs)
  {
    extentAt(height, xs, zs, radius);
  }

  public final void computeInnerSpan(float height, float[] xs, float[] zs)
  {
    extentAt(height, xs, zs, innerRadius);
  }

  // Half width and depth of a column slice at the given height
  public final void extentAt(float height, float[] xs, float[] zs, int shellRadius)
  {
    // At or above the shell top, a fixed footprint from outerHalfSpan is used whatever shell
    // radius was passed, halved with integer division.
    if (height >= shellRadius)
    {
      xs[0] = -outerHalfSpan / 2;
      xs[1] = outerHalfSpan / 2;
      zs[0] = zs[1] = outerHalfSpan;
      return;
    }
    float ringRadius;
    // ringRadius is the shell's horizontal radius at this height; a column spans columnAngle, so
    // halfWidth is half its chord and depth the distance from the axis to the chord's midpoint.
    // Shell 100 at height 60 gives 80, and with 10 columns about 24.7 and 76.1.
    float halfWidth = (float)((ringRadius = (float)Math.sqrt(shellRadius * shellRadius - height * height)) * Math.sin(columnAngle / 2.0));
    float depth = (float)(ringRadius * Math.cos(columnAngle / 2.0));
    xs[0] = -halfWidth;
    xs[1] = halfWidth;
    zs[1] = depth;
    zs[0] = depth;
  }

  public final void animateCollapse()
  {
    // Since (levels+1)*angleStep is a right angle, this is 10*radius*sin(angleStep)/(stepCount-1),
    // the band's full height split over the frames, so the last frame brings its top edge and the
    // cap down to y 0. Radius 100, 15-degree steps and 4 frames give offsets 0, 86, 172 and 258.
    double iglooROfs = 10.f * radius * (Math.cos((levels+1)*angleStep) - Math.cos((levels+2)*angleStep)) / (stepCount-1);

    for(step=0; step<stepCount; step++)
    {
      fillRingPositions((short)(step * iglooROfs));
      VertexArray ringPositionArray = ringMesh.getVertexBuffer().getPositions(null);
      ringPositionArray.set(0, ringPositions.length/3, ringPositions);

      fillCapVertices((short)(step * iglooROfs), true);
      VertexArray capPositionArray = capMesh.getVertexBuffer().getPositions(null);
      capPositionArray.set(0, capPositions.length/3, capPositions);

      // Pending cells are emptied during the last frame, before its board update.
      if(step == stepCount-1) clearPendingMarks();

      game.updateBoard(true);
    }
    // After the loop step equals stepCount; both meshes stay hidden until showRing.
    ringMesh.setRenderingEnable(false);
    capMesh.setRenderingEnable(false);
  }

  public final void clearPendingMarks()
  {
    // Turn pending cells (-2) back into empty ones
    for(int i=3; i<rowCount; i++)
    {
      for (int j = 0; j < columns; j++)
      {
        if(cells[i][j] == -2) cells[i][j] = -1;
      }
    }
  }

  public final void showRing()
  {
    // Undoes animateCollapse: positions return to zero drop and both meshes render again.
    fillRingPositions((short)0);
    VertexArray ringPositionArray = ringMesh.getVertexBuffer().getPositions(null);
    ringPositionArray.set(0, ringPositions.length/3, ringPositions);
    ringMesh.setRenderingEnable(true);

    fillCapVertices((short)0, true);
    VertexArray capPositionArray = capMesh.getVertexBuffer().getPositions(null);
    capPositionArray.set(0, capPositions.length/3, capPositions);
    capMesh.setRenderingEnable(true);
  }

  public final void fillRingPositions(short verticalOfs)
  {
    for(int j=0; j<columns; j++)
    {
      for(int i=levels; i<levels+2; i++)
      {
        // Column j owns vertices 4j..4j+3: 4j and 4j+1 at angle j on levels and levels+1, 4j+2 and
        // 4j+3 at angle j+1. Only the upper edge is lowered, because the lower edge's polar angle
        // is a right angle and already sits at y 0.
        int vertexIndex = 2*j*2+(i-levels);
        ringPositions[3*vertexIndex]   = (short)(10.f * radius * Math.sin(i*angleStep)*Math.cos(j*columnAngle));
        ringPositions[3*vertexIndex+1] = (short)(10.f * radius * Math.cos(i*angleStep));
        ringPositions[3*vertexIndex+2] = (short)(10.f * radius * Math.sin(i*angleStep)*Math.sin(j*columnAngle));
        if(i == levels)
          ringPositions[3*vertexIndex+1] -= verticalOfs;
        vertexIndex = (2*j+1)*2+(i-levels);
        ringPositions[3*vertexIndex]   = (short)(10.f * radius * Math.sin(i*angleStep)*Math.cos((j+1)*columnAngle));
        ringPositions[3*vertexIndex+1] = (short)(10.f * radius * Math.cos(i*angleStep));
        ringPositions[3*vertexIndex+2] = (short)(10.f * radius * Math.sin(i*angleStep)*Math.sin((j+1)*columnAngle));
        if(i == levels)
          ringPositions[3*vertexIndex+1] -= verticalOfs;
      }
    }
  }

  public final void buildRingMesh()
  {
    fillRingPositions((short)0);

    VertexArray ringPositionArray = new VertexArray(ringPositions.length / 3, 3, 2);
    ringPositionArray.set(0, ringPositions.length / 3, ringPositions);

    rotateTexCoords(0);
    VertexArray ringTexCoordsArray = new VertexArray(ringTexCoords.length / 2, 2, 2);
    ringTexCoordsArray.set(0, ringTexCoords.length / 2, ringTexCoords);

    VertexBuffer ringVb = new VertexBuffer();
    ringVb.setPositions(ringPositionArray, 1f / 10f, null);
    ringVb.setTexCoords(0, ringTexCoordsArray, 1f / 1000f, null);

    // Each column is its own 4-index strip, so neighbouring columns share no triangles, unlike the
    // cap's single strip.
    int[] indices      = new int[4* columns];
    int[] stripLengths = new int[columns];
    for(int i = 0; i < columns; i++)
    {
      stripLengths[i] = 4;
      indices[4*i]   = 4*i;
      indices[4*i+1] = 4*i+2;
      indices[4*i+2] = 4*i+1;
      indices[4*i+3] = 4*i+3;
    }

    TriangleStripArray ringStrip = new TriangleStripArray(indices, stripLengths);
    Texture2D ringTexture      = game.loadTexture("/base.png", null);
    // Shared with capMesh through buildCapMesh, and drawn on layer 0 before block appearances.
    baseAppearance = game.CreateBlockAppearance(ringTexture, CompositingMode.REPLACE, -1, PolygonMode.CULL_NONE);
    baseAppearance.setLayer(0);
    ringMesh = new Mesh(ringVb, ringStrip, baseAppearance);
    root.addChild(ringMesh);
  }

	public final int findFloorRow(int x) {
		// Walks down from the top level while the cell below is filled
		int k = levels - 2;
		boolean blockFound = false;
		while(k > 0 && !blockFound)
			if(cells[k-1+3][x] != -1) k--;
			else blockFound = true;
		return k;
	}

  public final void releaseMeshes()
  {
    // topMesh and ringMesh are detached from root before their references are dropped, while
    // edgeMesh and edgeShadowMesh only have their references cleared.
    if(topMesh != null)
    {
      root.removeChild(topMesh);
      topMesh = null;
    }
    if(ringMesh != null)
    {
      root.removeChild(ringMesh);
      ringMesh = null;
    }
    if(edgeMesh != null)
    {
      edgeMesh = null;
    }
    if(edgeShadowMesh != null)
    {
      edgeShadowMesh = null;
    }
    System.gc();
  }


  // ================================================================
  // Top surface and transforms
  // ================================================================

  public abstract void updateTopPositions();

  public final void refreshTopMesh()
  {
    // After updateTopPositions, topTexCoords (vertexCount entries) overwrite topMesh's existing
    // texture array, so topMesh must already exist.
    updateTopPositions();
    VertexArray topTexCoordArray = topMesh.getVertexBuffer().getTexCoords(0, null);
    topTexCoordArray.set(0, vertexCount, topTexCoords);
  }

  public final void applyOrientation()
  {
    // M3G orientation angles are in degrees, so heading turns topMesh and ringMesh about Y
    // directly; the ring's textures are then shifted by whole columns.
    topMesh.setOrientation(heading, 0.0f, 1.0f, 0.0f);
    ringMesh.setOrientation(heading, 0.0f, 1.0f, 0.0f);
    refreshTopMesh();
    refreshRing();
    updateGeometry();
  }

  public abstract void updateGeometry();

  public abstract void buildMesh();


  // ================================================================
  // Animation controller
  // ================================================================

  public final int rotateBy(int direction)
  {
    int previousHeading = heading;
    // Adds half a column angle in the sign of direction and wraps into 0..359. The result is 0
    // once heading lands on a column boundary, so a full column turn takes two calls: with
    // 36-degree columns, heading 0 goes to 18 and returns 1, then to 36 and returns 0.
    heading = ((columnAngleDeg/2 * direction) + 360 + heading) % 360;
    applyOrientation();

    game.rotateAnimal(heading - previousHeading);
    return heading % columnAngleDeg == 0 ? 0 : direction;
  }


  // ================================================================
  // Board logic
  // ================================================================

  public final void setCell(int levelIndex, int columnIndex, int state)
  {
    cells[levelIndex][columnIndex] = state;
  }

  public final int getCell(int levelIndex, int columnIndex)
  {
    return cells[levelIndex][columnIndex];
  }

  public final boolean markCell(int levelIndex, int columnIndex)
  {
    // Colours 0..99 are marked by adding 100 and the wildcard -3 becomes 300. Empty, pending or
    // already marked cells return false unchanged.
    if(cells[levelIndex][columnIndex] >= 0 && cells[levelIndex][columnIndex] < 100) cells[levelIndex][columnIndex] += 100;
    else if(cells[levelIndex][columnIndex] == -3) cells[levelIndex][columnIndex] = 300;
    else return false;

    return true;
  }


  // ================================================================
  // Block animation
  // ================================================================

  public final boolean isMidStep()
  {
    return (step > 0 && step < stepCount - 1);
  }

  public final void animateBlocks(TerrainTile[] blocks, int floorOffset)
  {
    stepCount = 4;
    for(step = 0; step < stepCount; step++)
    {
      // Each frame scans for marked cells (100 or more, 300 included). Frames before the last pass
      // progress to the tile of outer rows 0..2, at index row minus floorOffset and skipped when
      // negative; the last frame empties them. A frame with no marks ends the loop without a board
      // update. clearRows passes null with floorOffset 3, so every index is negative and the array
      // is never read.
      boolean cleared = false;
      for(int j = 0; j < rowCount; j++)
      {
        for (int i = 0; i < columns; i++)
        {
          if (cells[j][i] >= 100)
          {
            cleared = true;
            if(step == stepCount -1) cells[j][i] = -1;
            else if(j < 3) { if (j - floorOffset >= 0) blocks[j - floorOffset].setProgress(step, stepCount); }
          }
        }
      }

      if(cleared)
        game.updateBoard(false);
      else
        break;
    }
  }


  // ================================================================
  // Match-3 detection
  // ================================================================

  public final boolean clearRunAround(int levelIndex, int ringIndex)
  {
    // Empty, pending and wildcard start cells mark nothing and return true. The run wraps around
    // the ring: walk left to the first mismatch, then count rightward from the cell after it;
    // false means three or more were marked. Colour 2 at columns 8, 9, 0 and 1 of 10, started at
    // 0: the walk stops at 7 and marks 8, 9, 0 and 1.
    if(cells[levelIndex][ringIndex] < 0 || cells[levelIndex][ringIndex] == 300) return true;
    int cleared = cells[levelIndex][ringIndex] % 100;
    int j = (columns + ringIndex - 1) % columns;
    // Stopping at ringIndex ends the walk when the whole ring matches; the count then covers every
    // column.
    while(j != ringIndex && matchesColor(levelIndex, j, cleared))
    {
      j = (j + columns - 1) % columns;
    }
    j = (j + 1) % columns;
    int count = 1;
    int k = (j + 1) % columns;
    while (k != j && matchesColor(levelIndex, k, cleared))
    {
      count++;
      k = (k + 1) % columns;
    }
    if (count >= 3)
    {
      for (int i = 0; i < count; i++)
        markCell(levelIndex, (j + i) % columns);
    }
    else return true;
    return false;
  }

  public final boolean clearColumnRun(int levelIndex, int ringIndex)
  {
    // stepDir 0 keeps the column fixed, so this is a vertical run through all rows, outer rows
    // 0..2 included.
    return clearRunInDirection(levelIndex, ringIndex, 0);
  }

  public final boolean clearDiagonalRuns(int levelIndex, int ringIndex)
  {
    // Direction 1 pairs rising row with rising column and -1 with falling column; true only when
    // neither call marked anything.
    if (clearRunInDirection(levelIndex, ringIndex, 1)
        && clearRunInDirection(levelIndex, ringIndex, -1))
      return true;
    return false;
  }

  public final boolean clearRunInDirection(int levelIndex, int ringIndex, int stepDir)
  {
    if(cells[levelIndex][ringIndex] < 0 || cells[levelIndex][ringIndex] == 300) return true;
    int cleared = cells[levelIndex][ringIndex] % 100;
    // Walks back (row -1, column -stepDir) to the first mismatch or row -1, steps back onto the
    // first matching cell, then walks forward to rowCount or a mismatch. len counts steps between
    // the end cells, so len 2 means three cells. From (5,4) with stepDir 1, where (4,3) and (6,5)
    // match but (3,2) and (7,6) do not: origin (4,3), len 2, marks (4,3), (5,4) and (6,5).
    int cursor = levelIndex, cursorRing = ringIndex;
    boolean stop = false;
    while (!stop)
    {
      cursor--;
      cursorRing = ((cursorRing - stepDir) + columns) % columns;
      if ((stop = (cursor < 0)) == false) stop = !matchesColor(cursor,cursorRing, cleared);
    }
    cursor++;
    int origLevel = cursor;
    int origRing = ((cursorRing + stepDir) + columns) % columns;
    cursorRing = origRing;
    stop = false;
    while (!stop)
    {
      cursor++;
      cursorRing = ((cursorRing + stepDir) + columns) % columns;
      if ((stop = (cursor == rowCount)) == false) stop = !matchesColor(cursor,cursorRing, cleared);
    }
    cursor--;
    int len = cursor - origLevel;
    if(len >= 2)
    {
      for (int i = 0; i <= len; i++)
        markCell(origLevel + i, ((origRing + i * stepDir) + columns) % columns);
    }
    else return true;
    return false;
  }

  public final boolean matchesColor(int row, int col, int cleared)
  {
    // Empty and pending cells never match, and plain or marked wildcards match any colour. Other
    // cells compare colour modulo 100, so marked cells still join runs.
    if(cells[row][col] == -1 || cells[row][col] == -2) return false;
    if(cells[row][col] == -3 || cells[row][col] == 300) return true;
    int color = cells[row][col] % 100;

    if(color == cleared) return true;
    else return false;
  }


  // ================================================================
  // Gravity / settle
  // ================================================================

  public final boolean settleCells()
  {
    boolean settled = true;

    // In each column, finds the first filled row from row 0, skips that filled run and the gap
    // after it, then moves every row from the run's start to the gap's end one place toward higher
    // indices, emptying the run's first row. The column -1, 5, -1, -1, 2 becomes -1, -1, 5, -1, 2.
    // False means something moved, so callers repeat until true.
    for(int i=0; i<columns; i++)
    {
      int j;
      for(j=0; j<rowCount; j++)
      {
        if(cells[j][i] != -1) break;
      }
      if(j<rowCount)
      {
        int startUnspacePos = j;
        while(j<rowCount && cells[j][i] != -1) j++;
        if(j<rowCount)
        {
          while(j<rowCount && cells[j][i] == -1)
            j++;
	        settled = false;
	        for(int k=j-1; k>=startUnspacePos; k--)
	        {
						if(k>0)
	          	cells[k][i] = cells[k-1][i];
	          else
	            cells[k][i] = -1;
					}
        }
      }
    }
        
    return settled;
  }


  // ================================================================
  // Special cells
  // ================================================================

  public final boolean hasSpecialCell()
  {
    boolean hasBomb = false;
    // Only unmarked wildcards (-3) count; a marked one (300) does not. The scan stops at the first
    // found.
    for(int j = 0; j < rowCount && hasBomb == false; j++)
    {
      for (int i = 0; i < columns && hasBomb == false; i++)
      {
        if(cells[j][i] == -3) { hasBomb = true; }
      }
    }
    return hasBomb;
  }

	public final int firstFilledRow() {
		// Any value other than -1 counts, pending and marked cells included; -1 means every block
		// row is empty.
		for(int i=3; i<rowCount; i++) {
			for(int j=0; j<columns; j++) {
				if(cells[i][j] != -1) return i;
			}
		}
		return -1;
	}


  // ================================================================
  // Block clearing
  // ================================================================

  public final void clearTopRows()
  {
    // topLevel equals levels-1, the number of block rows.
    clearRows(topLevel);
  }

  public final int clearRows(int count)
  {
    int clearedCount = 0;
    int startRow;
    // startRow is fixed once. Each pass marks every colour or wildcard cell in row startRow+i and
    // runs the clearing frames. If anything was marked, each column is settled once before the
    // board update. Rows past the board are skipped, and the return is the total marked.
    // animateBlocks empties every marked cell on the board, not only this row's.
    if ((startRow = firstFilledRow()) == -1) return 0;
    for (int i = 0; i < count; i++)
    {
      if (startRow + i >= rowCount) continue;
      int rowCleared = 0;
      for (int j = 0; j < columns; j++)
      {
        if(markCell(startRow + i, j)) rowCleared++;
      }
      clearedCount = clearedCount + rowCleared;
      animateBlocks(null, 3);
      if(rowCleared > 0)
      {
        settleCells();
        game.updateBoard(false);
      }
    }
    return clearedCount;
  }


  // ================================================================
  // Full turn resolution
  // ================================================================

  public final int countMarked()
  {
    int markedCount = 0;
    for(int j = 0; j < rowCount; j++)
    {
      for (int i = 0; i < columns; i++)
      {
        // Counts plain marked colours and marked wildcards (300).
        if(cells[j][i] >= 100) markedCount++;
      }
    }
    return markedCount;
  }

  public final int resolveTurn(TerrainTile[] blocks, int floorOffset)
  {
    // Every non-negative cell starts all three checks. Marks are written during the scan, and
    // marked cells still match by colour, so later starts can run through them. The count is taken
    // before animateBlocks empties the marked cells.
    for (int j = 0; j < rowCount; j++)
    {
      for (int i = 0; i < columns; i++)
      {
        if(cells[j][i] >= 0)
        {
          clearRunAround(j, i);
          clearColumnRun(j, i);
          clearDiagonalRuns(j, i);
        }
      }
    }
    int markedCount = countMarked();
    animateBlocks(blocks, floorOffset);
    return markedCount;
  }


}
