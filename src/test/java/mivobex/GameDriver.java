package mivobex;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

import unnamed.GlobeGrid;

// Drives the MIDlet on MicroEmulator's headless device, as a player would with the keys.
public final class GameDriver {
    /**
     * Raw key codes handed straight to keyPressed; they are not game actions, so code() does not
     * map to them.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /**
     * Shared by every driver in the JVM, so the emulator is set up only once.
     */
    private static boolean booted;

    // The JAD that the README's start command hands MicroEmulator with --propertiesjad.
    public static final JadProperties jad = new JadProperties();

    public final MainPRG game;

    public interface Condition {
        boolean holds();
    }

    // The device MicroEmulator's own headless start sets up, with record stores in memory,
    // and the JAD it reads for the MIDlet's getAppProperty.
    private static synchronized void boot() throws Exception {
        // Later drivers reuse the device, the JAD and the in-memory record stores of the first
        // one.
        if (booted) {
            return;
        }
        Headless headless = new Headless();
        // Headless keeps its Common in a field named "emulator"; if that name changes this throws
        // NoSuchFieldException.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(headless);
        // Record stores then last as long as the JVM, so tests that need an empty store delete it
        // first.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Read relative to the working directory, so the build must have written the JAD before
        // the tests run.
        jad.read(new FileInputStream("target/igloo.jad"));
        Field properties = Common.class.getDeclaredField("jad");
        properties.setAccessible(true);
        properties.set(common, jad);
        // Set last: if any step throws, the next driver tries the whole boot again.
        booted = true;
    }

    public GameDriver(MainPRG game) throws Exception {
        // The next MIDlet made on this thread, the emulator's launcher too, gets a context of its own.
        MIDletBridge.setThreadMIDletContext(null);
        boot();
        this.game = game;
        MIDletBridge.setCurrentMIDlet(game);
    }

    // The MIDlet as the emulator starts it: startApp, through the ad stand-in, runs the game thread.
    public static GameDriver started() throws Exception {
        GameDriver driver = new GameDriver(new MainPRG());
        driver.game.startApp();
        return driver;
    }

    // A started MIDlet taken through the start and the main menu into play, without sound.
    public static GameDriver playing() throws Exception {
        GameDriver driver = started();
        driver.toMainMenu(false);
        driver.toPlay();
        return driver;
    }

    // A MIDlet set up as runGame sets it up, whose game thread does nothing, for calling its rules directly.
    public static GameDriver quiet() throws Exception {
        // The empty run ends the game thread at once, so the rules run on the test thread alone.
        GameDriver driver = new GameDriver(new MainPRG() {
            public void run() {
            }
        });
        MainPRG game = driver.game;
        game.startApp();
        game.resources.loadFonts();
        game.resources.graphics = game.canvas.backGraphics;
        game.resources.loadImage(game.menuImage, "/menu.png");
        game.resources.loadImage(game.loadingImage, "/loading.png");
        // A non-zero index counts as a picked language, as toMainMenu waits for.
        game.languageIndex = 1;
        game.layoutMenu();
        return driver;
    }

    // The quiet MIDlet with the level scene of playCampaign and playLevel, and an empty igloo.
    public static GameDriver quietBoard() throws Exception {
        GameDriver driver = quiet();
        MainPRG game = driver.game;
        game.canvas.initScene();
        game.board = new GlobeGrid(game, game.canvas.world, 7, 10, 60);
        game.initLevelScene();
        game.loadAnimal();
        // -1 is the empty cell the tests look for.
        game.board.resetCells(-1);
        game.board.buildMesh();
        game.board.applyOrientation();
        game.spawnBlocks(true);
        return driver;
    }

    public int code(int gameAction) {
        return game.canvas.getKeyCode(gameAction);
    }

    /**
     * The pause after the release keeps two presses of the same key apart.
     */
    public void hold(int keyCode, long ms) {
        game.canvas.keyPressed(keyCode);
        sleep(ms);
        game.canvas.keyReleased(keyCode);
        sleep(150);
    }

    public void press(int keyCode) {
        hold(keyCode, 150);
    }

    // Presses the key again and again, as a waiting player would, until the game answers.
    public void pressUntil(int keyCode, String what, Condition condition) {
        // Each press takes about 300 ms, so the 20-second limit can be overrun by one press.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            press(keyCode);
        }
    }

    public void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            sleep(50);
        }
    }

    public boolean inState(int state) {
        return game.state == state;
    }

    // The back buffer once it has shown the same picture for half a second.
    public int[] screen() {
        // The null first frame never matches, so there are two reads at least; 60 reads 500 ms
        // apart give about 30 seconds.
        int[] last = null;
        for (int i = 0; i < 60; i++) {
            int[] pixels = new int[game.canvas.width * game.canvas.height];
            game.canvas.backBuffer.getRGB(pixels, 0, game.canvas.width, 0, 0, game.canvas.width, game.canvas.height);
            if (Arrays.equals(last, pixels)) {
                return pixels;
            }
            last = pixels;
            sleep(500);
        }
        throw new AssertionError("timed out: the screen stays still");
    }

    // Logo, splash, the language wheel (FIRE picks the flag under the marker), the sound question.
    public void toMainMenu(boolean sound) {
        pressUntil(code(Canvas.FIRE), "a language is picked", () -> game.languageIndex != 0);
        answer(sound);
        waitFor("the main menu", () -> game.appReady && inState(game.stateMenu));
    }

    // Answers the yes/no question on the screen, again until the game has taken the answer.
    public void answer(boolean yes) {
        waitFor("a question", () -> inState(game.stateMessage) && game.messageType == MainPRG.MESSAGE_BOX_CHOICE
                && game.wrappedLines != null);
        pressUntil(yes ? SOFT_LEFT : SOFT_RIGHT, "the answer is taken",
                () -> game.wrappedLines == null || game.messageType != MainPRG.MESSAGE_BOX_CHOICE);
    }

    // Moves the selector down to the item, then picks it; each press again until the game has taken it.
    public void choose(int item) {
        // Read before picking, since picking changes activeMenu, which the second wait watches
        // for.
        final int menu = game.activeMenu;
        pressUntil(code(Canvas.DOWN), "the selector on item " + item, () -> game.menuSelection[menu] == item);
        pressUntil(code(Canvas.FIRE), "item " + item + " is picked", () -> game.activeMenu != menu || !inState(game.stateMenu));
    }

    // From the main menu into a new game's first level.
    public void toPlay() {
        // With no saved match, item 0 starts a new game instead of asking whether to continue one.
        game.deleteMatchRecord();
        choose(0);
        pressUntil(SOFT_LEFT, "the level is played", () -> inState(game.statePlaying));
    }

    // F2 in play opens the game menu; its third item quits, and yes confirms.
    public void quitFromGameMenu() {
        pressUntil(SOFT_RIGHT, "the game menu", () -> game.activeMenu == 1 && inState(game.stateMenu));
        choose(2);
        answer(true);
    }

    // The game's own suspend: its thread then sleeps until * is pressed.
    public void park() {
        if (game.canvas != null) {
            game.canvas.enableOverlay();
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
