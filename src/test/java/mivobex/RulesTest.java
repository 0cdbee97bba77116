/*
 * Checks single game rules by calling MainPRG's methods on a quiet MIDlet whose game thread does
 * nothing, so no frame loop changes fields between a setup and its assertion. Most tests build the
 * igloo scene with quietBoard, place cells by hand and call one rule directly; the last few start
 * the game and use keys where the result only shows as a message. showing() tells which message is
 * up from the first wrapped line.
 */
package mivobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RulesTest extends GameTest {
    @Test
    public void meltedBlocksScoreAHundredTimesTheChainAndTakeTime() throws Exception {
        MainPRG game = GameDriver.quietBoard().game;
        // Three equal colours side by side in the bottom ring make one match of three.
        game.board.cells[8][0] = game.board.cells[8][1] = game.board.cells[8][2] = 2;
        game.timeLeft = 60;
        game.chainLevel = 2;
        // The call that melts returns false; the next call, with nothing left to melt, returns
        // true.
        assertFalse(game.resolveLanding(false));
        // With chainLevel 2 the three melted blocks give 2 * 3 * BLOCK_SCORE, and timeLeft goes
        // from 60 to 57.
        assertEquals(2 * 3 * MainPRG.BLOCK_SCORE, game.score);
        assertEquals(57, game.timeLeft);
        assertTrue(game.resolveLanding(false));
    }

    @Test
    public void scoreEarnsOneStarAtATimeUpToItsThresholdAndSelectSpendsThem() throws Exception {
        MainPRG game = GameDriver.quietBoard().game;
        game.initBonusThresholds();
        assertEquals(30000, game.bonusThresholds[1]);
        game.score = 9999;
        // 9999 earns nothing, so bonusThresholds[0] is above it; 35000 passes that threshold and
        // [1] = 30000, so stars are added one per call and stop at two.
        game.updateBonus();
        assertEquals(0, game.bonusStars);
        game.score = 35000;
        game.updateBonus();
        assertEquals(1, game.bonusStars);
        game.updateBonus();
        game.updateBonus();
        assertEquals(2, game.bonusStars);
        game.board.cells[8][0] = game.board.cells[8][3] = 1;
        game.board.cells[7][0] = 0;
        // The quiet MIDlet has no game thread, so handleInput is called by hand to act on the
        // pressed key.
        game.canvas.keyPressed(GameDriver.SOFT_LEFT);
        assertFalse(game.handleInput());
        // All three placed blocks count, the one in row 7 included, and the new score becomes the
        // base for the next star.
        assertEquals(35000 + 3 * MainPRG.BLOCK_SCORE, game.score);
        assertEquals(game.score, game.lastBonusScore);
        assertEquals(0, game.bonusStars);
        assertTrue(game.board.cells[8][0] == -1 && game.board.cells[8][3] == -1);
    }

    @Test
    public void specialBlocksComeWhenNoneIsOnTheIglooAndIceBlocksFromLevelEight() throws Exception {
        MainPRG game = GameDriver.quietBoard().game;
        // At this counter a special block (-3) comes out, but while a -3 sits on the igloo the
        // same counter gives the colour passed in.
        game.blockCounter = 44;
        assertEquals(-3, game.chooseBlockColour(1));
        game.board.cells[8][0] = -3;
        game.blockCounter = 44;
        assertEquals(1, game.chooseBlockColour(1));
        game.level = 6;
        // Integer division makes level / 3 equal 2 for both 6 and 7, so the counter is the same;
        // level 7, the eighth counted from 0, gives an ice block (-2) and level 6 does not.
        game.blockCounter = 3 * game.levelCount - 6 / 3 - 1;
        assertEquals(1, game.chooseBlockColour(1));
        game.level = 7;
        game.blockCounter = 3 * game.levelCount - 7 / 3 - 1;
        assertEquals(-2, game.chooseBlockColour(1));
    }

    @Test
    public void highScoresRankAboveEqualScoresAndShiftTheTableDown() throws Exception {
        MainPRG game = GameDriver.quiet().game;
        game.clearHighScores();
        game.highScores[0] = 900;
        game.highScores[1] = 500;
        game.highScoreNames[9] = "last  ";
        assertEquals(1, game.findScoreSlot(600));
        // A score that ranks nowhere gets highScoreCount, one past the last slot.
        assertEquals(game.highScoreCount, game.findScoreSlot(0));
        game.insertHighScore(1, "ann", 600);
        assertEquals("ann   ", game.highScoreNames[1]);
        assertEquals(600, game.highScores[1]);
        assertEquals(500, game.highScores[2]);
        assertEquals(900, game.highScores[0]);
        // Inserting at slot 1 shifts every entry below down one, so 500 moves to slot 2 and slot 9
        // is replaced by the blank name shifted from slot 8.
        assertEquals(game.blankName(), game.highScoreNames[9]);
    }

    @Test
    public void messagesWrapAtSpacesAndNewlinesWithinTheWidth() throws Exception {
        MainPRG game = GameDriver.quiet().game;
        // The caller allocates wrappedLines; its length caps the line count, and formatOnTheFly
        // returns -1 when the text needs more lines.
        game.wrappedLines = new String[20];
        // The width is exactly that of the first line's words, so "game?" cannot join them; the
        // space at the break stays on the first line and the newline forces "yes" onto a third.
        int width = game.resources.stringWidth("continue the saved");
        assertEquals(3, game.formatOnTheFly("continue the saved game?\nyes", width));
        assertEquals("continue the saved ", game.wrappedLines[0]);
        assertEquals("game?", game.wrappedLines[1]);
        assertEquals("yes", game.wrappedLines[2]);
        game.wrappedLines = new String[2];
        assertEquals(-1, game.formatOnTheFly("continue the saved game?", width));
    }

    @Test
    public void savedMatchThatIsRefusedOrUnreadableGivesANewGame() throws Exception {
        MainPRG quiet = GameDriver.quiet().game;
        // A record that loadMatch cannot read as a match resets the level to 0 rather than keeping
        // 5.
        quiet.resources.openRecordStoreWrite("ac3dmatch");
        quiet.resources.addRecord("level five");
        quiet.resources.closeRecordStore();
        quiet.level = 5;
        quiet.loadMatch();
        assertEquals(0, quiet.level);
        driver = GameDriver.started();
        final MainPRG game = driver.game;
        driver.toMainMenu(false);
        game.level = 5;
        game.scoreBeforeLevel = 7000;
        // A real match is saved and then refused with no; the new game starts at level 0 with
        // score 0 and the record is deleted.
        game.saveMatch();
        game.score = 9999;
        driver.choose(0);
        driver.answer(false);
        driver.pressUntil(GameDriver.SOFT_LEFT, "the level is played", () -> driver.inState(game.statePlaying));
        assertEquals(0, game.level);
        assertEquals(0, game.score);
        assertFalse(game.hasMatchRecord());
    }

    @Test
    public void levelWonAtZeroTimeGoesOnAndTheLastIsVictory() throws Exception {
        driver = GameDriver.playing();
        final MainPRG game = driver.game;
        // With no time left, the next landing ends the level; holding DOWN for 1.5 s lets the
        // stack fall and land.
        game.timeLeft = 0;
        driver.hold(driver.code(Canvas.DOWN), 1500);
        driver.waitFor("level complete", () -> showing(game, game.strings[2]));
        driver.pressUntil(GameDriver.SOFT_LEFT, "the second level", () -> game.level == 1 && driver.inState(game.statePlaying));
        // levelCount - 1 is the last level, so winning it shows the victory message, compared on
        // its first eight characters.
        game.level = game.levelCount - 1;
        game.timeLeft = 0;
        driver.hold(driver.code(Canvas.DOWN), 1500);
        driver.waitFor("victory", () -> showing(game, game.strings[4].substring(0, 8)));
    }

    @Test
    public void blocksLeftAboveTheDomeEndTheGame() throws Exception {
        driver = GameDriver.playing();
        final MainPRG game = driver.game;
        // With DOWN held and no turning, stacks keep landing in the one column below them; as
        // BoardTest shows, the second one there leaves a block above the dome.
        game.canvas.keyPressed(driver.code(Canvas.DOWN));
        driver.waitFor("game over", () -> showing(game, game.strings[1]));
        game.canvas.keyReleased(driver.code(Canvas.DOWN));
    }

    /**
     * Only the start of the first wrapped line is compared, so a message that wraps still matches
     * on its opening words.
     */
    private static boolean showing(MainPRG game, String text) {
        String[] lines = game.wrappedLines;
        return game.state == game.stateMessage && lines != null && lines[0] != null && lines[0].startsWith(text);
    }
}
