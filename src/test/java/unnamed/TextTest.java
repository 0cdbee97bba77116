/*
 * Checks text loading and multi-tap name entry on a quiet MIDlet. loadText fills a caller-given
 * array from a resource file, one line per entry, wrapping lines wider than the width and leaving
 * unused entries null; handleTextKey feeds keys one at a time into the canvas's typedText.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import mivobex.GameDriver;
import mivobex.MainPRG;

public class TextTest {
    @Test
    public void textFilesGiveTheirLinesDecodedWrappedToTheWidthWhateverTheLineEnds() throws Exception {
        GameGraphics resources = GameDriver.quiet().game.resources;
        String[] lines = new String[64];
        // Width 10000 wraps nothing, so entries follow the file's lines one for one, ending with
        // 29 lines.
        resources.loadText("/lang_f.txt", lines, 0, 10000, false);
        assertEquals("Niveau", lines[0]);
        assertEquals("", lines[9]);
        assertEquals("À propos", lines[13]);
        assertEquals("Menu", lines[28]);
        assertNull(lines[29]);
        int width = resources.stringWidth("Appuyez sur * pour");
        lines = new String[64];
        resources.loadText("/lang_f.txt", lines, 0, width, false);
        int last = 0;
        for (int i = 0; lines[i] != null; i++) {
            assertTrue(lines[i], resources.stringWidth(lines[i].trim()) <= width);
            last = i;
        }
        // The last line wraps after the space, with that space kept at the end of the first part.
        assertEquals("Appuyez sur * pour ", lines[last - 2]);
        assertEquals("continuer", lines[last - 1]);
        lines = new String[64];
        resources.loadText("/lines_lf.txt", lines, 0, 10000, false);
        assertEquals("Game over", lines[1]);
        assertEquals("Menu", lines[2]);
        assertNull(lines[3]);
    }

    @Test
    public void multiTapANewKeyOrADeleteEndsTheLetterBeforeItAndTheNameStopsAtItsLength() throws Exception {
        MainPRG game = GameDriver.quiet().game;
        SceneCanvas canvas = game.canvas;
        game.nameCursor = 0;
        // A new key ends the letter before it, giving 'a' then 'd'; the delete removes the 'd', so
        // the next 3 starts a letter again.
        canvas.handleTextKey(Canvas.KEY_NUM2);
        canvas.handleTextKey(Canvas.KEY_NUM3);
        assertEquals("ad", canvas.typedText);
        canvas.handleTextKey(canvas.softKeyRight);
        canvas.handleTextKey(Canvas.KEY_NUM3);
        assertEquals("the same key after a delete starts a letter", "ad", canvas.typedText);
        for (int key = Canvas.KEY_NUM4; key <= Canvas.KEY_NUM9; key++) {
            canvas.handleTextKey(key);
        }
        // Six letters fill the name, so keys 8 and 9 add nothing and the cursor stops at
        // maxNameLength.
        assertEquals("adgjmp", canvas.typedText);
        assertEquals(game.maxNameLength, game.nameCursor);
    }
}
