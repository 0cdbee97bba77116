/*
 * Drives the whole MIDlet through GameDriver as a player at the keys would: each test starts a
 * game, waits for a screen or a game field to change, then checks game state, back-buffer pixels
 * or saved records. The driver sends key codes to the canvas and polls every condition with a
 * 20-second limit, so steps wait on what the game does rather than on fixed delays. Each test
 * stores its driver in the inherited field so that GameTest's @After can suspend the game thread
 * it left running.
 */
package mivobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class JobsTest extends GameTest {
    @Test
    public void startShowsLanguagesSoundQuestionAndMainMenu() throws Exception {
        driver = GameDriver.started();
        final MainPRG game = driver.game;
        // The game thread loads the menu image by itself, so the test polls for it instead of
        // assuming it exists once startApp returns.
        driver.waitFor("the language wheel", () -> game.resources.images[game.menuImage] != null);
        // Index into the row-major back buffer of the pixel 64 rows below and 8 columns left of
        // the canvas centre; for a 240x320 canvas with centre (120,160) that is 224*240 + 112 =
        // 53872.
        final int marker = (game.canvas.centerY + 64) * game.canvas.width + game.canvas.centerX - 8;
        // screen() only returns once two grabs half a second apart agree, so the colour is read
        // from a still frame; the mask drops the alpha byte that getRGB includes.
        driver.waitFor("the English flag's red under the marker", () -> (driver.screen()[marker] & 0xFFFFFF) == 0xBE0000);
        final int[] wheel = driver.screen();
        // a QWERTY letter and a large negative key code are keys the game does not use
        driver.press('q');
        driver.press(-149);
        driver.press(-150);
        // If the unused keys had turned the wheel, the screen would already differ from the
        // snapshot, LEFT might never be pressed and the Italian-flag check below could fail.
        driver.pressUntil(driver.code(Canvas.LEFT), "the wheel turns and stops", () -> !Arrays.equals(wheel, driver.screen()));
        assertEquals("the Italian flag's green under the marker", 0x00BE00, driver.screen()[marker] & 0xFFFFFF);
        // FIRE picks the flag under the marker, which gives languageIndex 2 and the Italian
        // strings; false answers no to sound, leaving the volume at 0.
        driver.toMainMenu(false);
        assertEquals(2, game.languageIndex);
        assertEquals("Livello", game.strings[0]);
        assertEquals(0, game.sound.volume);
    }

    @Test
    public void playTurnsTheIglooCyclesColoursAndDropsTheBlocks() throws Exception {
        driver = GameDriver.started();
        final MainPRG game = driver.game;
        driver.toMainMenu(true);
        driver.toPlay();
        driver.press(driver.code(Canvas.LEFT));
        // One LEFT press turns the igloo by exactly one column angle, and moveDirection 0 shows
        // the turn has finished before the colours are read.
        driver.waitFor("the igloo turns one column", () -> game.board.heading == game.board.columnAngleDeg && game.moveDirection == 0);
        int[] colours = {game.activeBlocks[0].colour, game.activeBlocks[1].colour, game.activeBlocks[2].colour};
        driver.press(driver.code(Canvas.FIRE));
        final int column = game.board.currentColumn();
        // DOWN is pressed and released by hand rather than through hold(), so it stays down
        // however long the fall takes.
        game.canvas.keyPressed(driver.code(Canvas.DOWN));
        driver.waitFor("the blocks land", () -> game.board.cells[8][column] != -1);
        game.canvas.keyReleased(driver.code(Canvas.DOWN));
        assertEquals(3, column);
        // Without FIRE block 0 lands in row 6 and block 2 in row 8, as BoardTest shows; after one
        // FIRE each colour has moved to the next block and the last wrapped to the first, giving
        // rows 6, 7, 8 = colours 2, 0, 1.
        assertEquals(colours[2], game.board.cells[6][column]);
        assertEquals(colours[0], game.board.cells[7][column]);
        assertEquals(colours[1], game.board.cells[8][column]);
    }

    @Test
    public void gameMenuQuitSavesTheMatchThatPlayContinues() throws Exception {
        driver = GameDriver.playing();
        final MainPRG game = driver.game;
        // Set by hand so the saved record carries values that a new game would not have.
        game.level = 3;
        game.scoreBeforeLevel = 4200;
        driver.quitFromGameMenu();
        driver.waitFor("back in the main menu", () -> game.activeMenu == 0 && driver.inState(game.stateMenu));
        assertTrue(game.hasMatchRecord());
        // Progress is reset in memory so the level 3 and 4200 checked below have to come back from
        // the record.
        game.resetProgress();
        driver.choose(0);
        // Play first asks whether to continue the saved match; yes loads it.
        driver.answer(true);
        driver.waitFor("the saved level's intro", () -> game.level == 3 && driver.inState(game.statePlaying));
        // The restored score is scoreBeforeLevel, the score the level was entered with, not the
        // score at quitting.
        assertEquals(4200, game.score);
    }

    @Test
    public void rankingScoreAsksForANameAndKeepsItInTheTable() throws Exception {
        driver = GameDriver.playing();
        final MainPRG game = driver.game;
        // With the score store gone the table is empty, so 5000 is bound to take the first slot.
        game.resources.deleteRecordStore("ac3dscores");
        game.score = 5000;
        driver.quitFromGameMenu();
        driver.pressUntil(GameDriver.SOFT_LEFT, "the name entry", () -> driver.inState(game.stateNameEntry));
        // Keypad 4 gives g then h, so two presses type 'h'; 2 then types 'a', the right soft key
        // deletes it, 6 types 'm' and the left soft key confirms.
        driver.press(Canvas.KEY_NUM4);
        driver.press(Canvas.KEY_NUM4);
        GameDriver.sleep(600);
        driver.press(Canvas.KEY_NUM2);
        driver.press(GameDriver.SOFT_RIGHT);
        driver.press(Canvas.KEY_NUM6);
        driver.press(GameDriver.SOFT_LEFT);
        driver.waitFor("the high-score table", () -> driver.inState(game.stateHighScores));
        // Names are padded with spaces to six characters.
        assertEquals("hm    ", game.highScoreNames[0]);
        assertEquals(5000, game.highScores[0]);
        driver.pressUntil(GameDriver.SOFT_RIGHT, "back in the main menu", () -> game.activeMenu == 0 && driver.inState(game.stateMenu));
        driver.choose(2);
        assertTrue(driver.inState(game.stateHighScores));
        // A second quiet MIDlet reads the table back from the record store, showing the entry was
        // written there and not only kept in the fields.
        MainPRG restarted = GameDriver.quiet().game;
        restarted.loadHighScores();
        assertEquals("hm    ", restarted.highScoreNames[0]);
        assertEquals(5000, restarted.highScores[0]);
    }

    @Test
    public void soundMenuStepsTheVolumeByAQuarterAndWrapsToOff() throws Exception {
        driver = GameDriver.started();
        final MainPRG game = driver.game;
        driver.toMainMenu(true);
        assertEquals(MainPRG.STANDARD_SOUND_VOLUME, game.sound.volume);
        driver.choose(1);
        assertEquals(2, game.activeMenu);
        // The first step reaching 100 puts the standard volume one quarter below it; from 100 the
        // next step wraps to 0, then climbs to 25.
        int[] expected = {100, 0, 25};
        for (int i = 0; i < expected.length; i++) {
            final int volume = game.sound.volume;
            // The volume is captured before each press, so a press the game missed is retried but
            // the first change stops the loop.
            driver.pressUntil(driver.code(Canvas.FIRE), "the volume changes", () -> game.sound.volume != volume);
            assertEquals(expected[i], game.sound.volume);
        }
    }

    @Test
    public void helpAndCreditsScrollChangeSpeedAndLeave() throws Exception {
        driver = GameDriver.started();
        final MainPRG game = driver.game;
        driver.toMainMenu(false);
        driver.choose(3);
        driver.waitFor("the help text scrolls", () -> game.scrolling && driver.inState(game.stateCredits));
        assertEquals("HOW TO PLAY", game.creditLines[0]);
        int before = game.scrollY;
        // DOWN held for 800 ms raises scrollSpeed above its base, and scrollY must then be lower
        // than before.
        game.canvas.keyPressed(driver.code(Canvas.DOWN));
        GameDriver.sleep(800);
        assertTrue(game.scrollSpeed > game.scrollSpeedBase);
        game.canvas.keyReleased(driver.code(Canvas.DOWN));
        assertTrue(game.scrollY < before);
        // FIRE leaves the help; the credits are left with key 5, so both exit keys are exercised.
        driver.pressUntil(driver.code(Canvas.FIRE), "back in the main menu", () -> driver.inState(game.stateMenu));
        driver.choose(4);
        driver.waitFor("the credits scroll", () -> game.scrolling && driver.inState(game.stateCredits));
        assertNotNull(GameDriver.jad.getVersion());
        // The sixth credit line comes from the version in the JAD that GameDriver read, so this
        // checks that getAppProperty reaches that JAD.
        assertEquals("Version " + GameDriver.jad.getVersion(), game.creditLines[5]);
        driver.pressUntil(Canvas.KEY_NUM5, "back in the main menu", () -> driver.inState(game.stateMenu));
    }

    @Test
    public void quitFromTheMainMenuEndsTheMidlet() throws Exception {
        driver = GameDriver.started();
        final MainPRG game = driver.game;
        driver.toMainMenu(false);
        // MicroEmulator holds a context for the running MIDlet; the last assertion expects it gone
        // after quitting.
        assertNotNull(MIDletBridge.getMIDletContext(game));
        driver.pressUntil(GameDriver.SOFT_RIGHT, "really quit?", () -> driver.inState(game.stateMessage));
        driver.answer(true);
        // The join has a time limit so a thread that never ends fails the test instead of hanging
        // it.
        game.gameThread.join(10000);
        assertTrue(!game.gameThread.isAlive());
        assertNull("MicroEmulator has let the MIDlet go", MIDletBridge.getMIDletContext(game));
    }

    @Test
    public void suspendShowsThePauseUntilStarResumesPlay() throws Exception {
        driver = GameDriver.playing();
        final MainPRG game = driver.game;
        // pauseApp then startApp is a phone resuming after an interruption; the game answers with
        // its overlay instead of going straight back to play.
        game.pauseApp();
        game.startApp();
        assertTrue(game.canvas.overlayOn);
        // The first block's height staying the same for half a second shows the fall is frozen
        // under the overlay; after * it must drop below this value.
        final float height = game.dropHeight[0];
        GameDriver.sleep(500);
        assertEquals(height, game.dropHeight[0], 0.0f);
        driver.press(Canvas.KEY_STAR);
        driver.waitFor("play goes on", () -> !game.canvas.overlayOn && game.dropHeight[0] < height);
        assertTrue(driver.inState(game.statePlaying));
    }
}
