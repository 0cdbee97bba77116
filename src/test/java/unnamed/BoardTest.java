/*
 * Checks GlobeGrid's cell rules on an empty igloo that a quiet MIDlet builds before each test:
 * matches of three or more along rings, columns and diagonals, blocks falling into gaps, a stack
 * landing, and the fill checks. Cells hold a colour or -1 for empty, and resolveTurn, settleCells,
 * dropBlock and clearRows are called directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import mivobex.GameDriver;
import mivobex.MainPRG;

// The igloo's cells: rows 0..2 above the dome, rows 3..8 the dome from its top down; ten columns round it.
public class BoardTest {
    private MainPRG game;
    private GlobeGrid board;

    @Before
    public void emptyIgloo() throws Exception {
        game = GameDriver.quietBoard().game;
        board = game.board;
    }

    private void put(int row, int[] columns, int colour) {
        for (int i = 0; i < columns.length; i++) {
            board.cells[row][columns[i]] = colour;
        }
    }

    /**
     * Resolves with the three active blocks; the result is the number of cells that melted.
     */
    private int melt() {
        return board.resolveTurn(game.activeBlocks, 3);
    }

    @Test
    public void threeInARingMeltAcrossTheSeamAndTwoStay() {
        // Columns 9, 0 and 1 are neighbours across the seam where the ten column indices wrap, so
        // they form a run of three; the pair at 5 and 6 is too short.
        put(8, new int[] {9, 0, 1}, 1);
        put(8, new int[] {5, 6}, 2);
        assertEquals(3, melt());
        assertEquals(-1, board.cells[8][9]);
        assertEquals(-1, board.cells[8][0]);
        assertEquals(-1, board.cells[8][1]);
        assertEquals(2, board.cells[8][5]);
        assertEquals(2, board.cells[8][6]);
    }

    @Test
    public void aFullRingMeltsWhole() {
        // Ten equal cells in a ring melt as one run of 10, not as overlapping runs counted twice.
        put(8, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, 1);
        assertEquals(10, melt());
        assertEquals(-1, board.cells[8][4]);
    }

    @Test
    public void threeInAColumnMelt() {
        for (int row = 6; row <= 8; row++) {
            board.cells[row][4] = 0;
        }
        // The 3 above the run of 0s stays, so a column match takes only the matching cells.
        board.cells[5][4] = 3;
        assertEquals(3, melt());
        assertEquals(3, board.cells[5][4]);
        assertEquals(-1, board.cells[8][4]);
    }

    @Test
    public void threeOnEachDiagonalMelt() {
        // The 3s run down-right through (6,0), (7,1), (8,2) and the 2s down-left through (6,7),
        // (7,6), (8,5); one call melts both, 6 cells.
        for (int i = 0; i < 3; i++) {
            board.cells[6 + i][i] = 3;
            board.cells[6 + i][7 - i] = 2;
        }
        assertEquals(6, melt());
        assertEquals(-1, board.cells[7][1]);
        assertEquals(-1, board.cells[7][6]);
    }

    @Test
    public void specialBlockMatchesAnyColourAndIceBlockNone() {
        // The -3 between two 1s completes a run of three; the -2s break the row-7 run of 0s and,
        // three in row 8, still do not melt.
        board.cells[8][0] = 1;
        board.cells[8][1] = -3;
        board.cells[8][2] = 1;
        put(7, new int[] {4, 6}, 0);
        board.cells[7][5] = -2;
        put(8, new int[] {4, 5, 6}, -2);
        assertEquals(3, melt());
        assertEquals(-1, board.cells[8][1]);
        assertEquals(-2, board.cells[7][5]);
        assertEquals(-2, board.cells[8][5]);
        assertEquals(0, board.cells[7][4]);
    }

    @Test
    public void blocksFallIntoTheGapsBelow() {
        // Rows 6 and 7 of column 3 are gaps; settleCells returns false after a call that moved
        // cells and true once nothing moves, leaving 2, 0, 1 in rows 6, 7, 8.
        board.cells[4][3] = 2;
        board.cells[5][3] = 0;
        board.cells[8][3] = 1;
        assertFalse(board.settleCells());
        while (!board.settleCells()) {
        }
        assertEquals(-1, board.cells[5][3]);
        assertEquals(2, board.cells[6][3]);
        assertEquals(0, board.cells[7][3]);
        assertEquals(1, board.cells[8][3]);
    }

    /**
     * Lowers the stack one unit per try while dropBlock returns -1 for still falling, and returns
     * its landing result.
     */
    private int fall(float[] height) {
        int landed;
        while ((landed = board.dropBlock(height)) == -1) {
            height[0] -= 1.0f;
        }
        return landed;
    }

    @Test
    public void fallingStackLandsOnTheDomeOrSticksOutAboveIt() {
        int column = board.currentColumn();
        int[] colours = {game.activeBlocks[0].colour, game.activeBlocks[1].colour, game.activeBlocks[2].colour};
        // From 180 the first stack fills rows 6 to 8 and returns 0; the same stack dropped again
        // lands on it in rows 3 to 5; the third has no room, leaves block 2 in row 2 and returns
        // 1.
        assertEquals(0, fall(new float[] {180.0f}));
        assertEquals(colours[0], board.cells[6][column]);
        assertEquals(colours[1], board.cells[7][column]);
        assertEquals(colours[2], board.cells[8][column]);
        // isEmpty looks only above the dome: true with rows 3 to 8 filled, false once row 2 holds
        // a block.
        assertTrue(board.isEmpty());
        assertEquals(0, fall(new float[] {180.0f}));
        assertEquals(colours[0], board.cells[3][column]);
        assertEquals(1, fall(new float[] {180.0f}));
        assertEquals(colours[2], board.cells[2][column]);
        assertFalse(board.isEmpty());
    }

    @Test
    public void halfFilledCountsTheTopTwoRows() {
        put(3, new int[] {0, 1, 2}, 1);
        put(4, new int[] {0, 1}, 2);
        // Five blocks in rows 3 and 4 are not enough; a sixth anywhere in those rows is.
        assertFalse(board.isHalfFilled());
        board.cells[4][7] = 0;
        assertTrue(board.isHalfFilled());
    }

    @Test
    public void clearingRowsCountsWhatMelts() {
        assertEquals(0, board.clearRows(2));
        put(7, new int[] {0, 1, 2}, 1);
        put(8, new int[] {0, 1, 2, 3, 4}, 2);
        board.cells[8][5] = -3;
        // 9 is every filled cell in rows 7 and 8 (3 + 5 + 1), the -3 included.
        assertEquals(9, board.clearRows(2));
        for (int column = 0; column < board.columns; column++) {
            assertEquals(-1, board.cells[8][column]);
        }
    }

    @Test
    public void atlasCellEdgesAreInsetInsideTheirCell() {
        for (int cell = 1; cell < 4; cell++) {
            // Atlas coordinates of each cell's start and end edge lie strictly inside its
            // 125-by-250 cell, for cells 1 to 3.
            assertTrue(cell * 125 < TerrainTile.scaledX(cell, true));
            assertTrue(TerrainTile.scaledX(cell + 1, false) < (cell + 1) * 125);
            assertTrue(cell * 250 < TerrainTile.scaledY(cell, true));
            assertTrue(TerrainTile.scaledY(cell + 1, false) < (cell + 1) * 250);
        }
    }
}
