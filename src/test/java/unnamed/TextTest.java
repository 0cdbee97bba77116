package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import mivobex.GameDriver;
import mivobex.MainPRG;

public class TextTest {
    @Test
    public void languageFileGivesItsLinesDecodedAndWrapsToTheWidth() throws Exception {
        GameGraphics resources = GameDriver.quiet().game.resources;
        String[] lines = new String[64];
        resources.loadText("/lang_f.txt", lines, 0, 10000, false);
        assertEquals("Niveau", lines[0]);
        assertEquals("", lines[9]);
        assertEquals("À propos", lines[13]);
        assertEquals("Menu", lines[28]);
        assertNull(lines[29]);
        int width = resources.stringWidth2("Appuyez sur * pour");
        lines = new String[64];
        resources.loadText("/lang_f.txt", lines, 0, width, false);
        int last = 0;
        for (int i = 0; lines[i] != null; i++) {
            assertTrue(lines[i], resources.stringWidth2(lines[i].trim()) <= width);
            last = i;
        }
        assertEquals("Appuyez sur * pour ", lines[last - 2]);
        assertEquals("continuer", lines[last - 1]);
    }

    private static boolean type(SceneCanvas canvas, int key) {
        return canvas.handleTextKey(key);
    }

    @Test
    public void multiTapTypesLettersDeletesConfirmsAndStopsAtTheNameLength() throws Exception {
        MainPRG game = GameDriver.quiet().game;
        SceneCanvas canvas = game.canvas;
        game.nameCursor = 0;
        assertFalse(type(canvas, Canvas.KEY_NUM2));
        assertFalse(type(canvas, Canvas.KEY_NUM2));
        assertFalse(type(canvas, Canvas.KEY_NUM3));
        assertEquals("bd", canvas.typedText);
        GameDriver.sleep(600);
        type(canvas, Canvas.KEY_NUM3);
        assertEquals("bdd", canvas.typedText);
        assertFalse(type(canvas, canvas.softKeyRight));
        assertEquals("bd", canvas.typedText);
        assertEquals(2, game.nameCursor);
        for (int key = Canvas.KEY_NUM4; key <= Canvas.KEY_NUM9; key++) {
            type(canvas, key);
        }
        assertEquals("bdgjmp", canvas.typedText);
        assertEquals(game.maxNameLength, game.nameCursor);
        assertTrue(type(canvas, canvas.softKeyLeft));
    }
}
