/*
 * Tests the menus through the Emulator: the language choice on first start, cursor wrapping,
 * options that are saved, the settings cycle, help scrolling, about, and settings kept over a
 * restart. After stop() halts the game thread, the remaining tests call the canvas directly: the
 * script runner, text wrapping and the key latch. Scene ids and gameState slots are checked as the
 * raw values the code stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The menus read from data file "16", and the rules they rest on: the script
 * interpreter, word wrapping and key latching.
 */
public class MenuTest extends Emulator {

    @After
    public void quit() {
        stop();
    }

    @Test
    public void firstStartChoosesTheLanguage() {
        startToMenu();
        assertEquals(0x80000008, game.currentScene);
        // The language list opens with the cursor on English. Choosing the next entry saves it in
        // gameState[9] and [10], and the top menu is then shown in that language.
        assertEquals("English", game.itemTexts[game.cursor]);
        press(DOWN);
        press(SELECT);
        assertEquals(2, game.gameState[9]);
        assertEquals(1, game.gameState[10]);
        assertEquals(TOP, game.currentScene);
        assertEquals("Tournoi", game.itemTexts[0]);
    }

    @Test
    public void backQuitsWhileNoLanguageIsChosen() {
        startToMenu();
        // Back on the language screen ends the MIDlet, which is seen when its screen becomes null.
        press(SOFT_RIGHT);
        waitFor("the MIDlet is destroyed", () -> CTmidlet.instance.screen == null);
    }

    @Test
    public void cursorWrapsSelectEntersBackReturnsToTheRow() {
        startToTopMenu();
        assertEquals(6, game.itemCount);
        // There are six items, so UP from row 0 wraps to row 5 and DOWN from row 5 wraps back to
        // row 0.
        press(UP);
        assertEquals(5, game.cursor);
        press(DOWN);
        assertEquals(0, game.cursor);
        choose(3);
        assertEquals(0x80000001, game.currentScene);
        // Back returns to the top menu with the cursor on the row that was entered, here 3.
        press(SOFT_RIGHT);
        assertEquals(TOP, game.currentScene);
        assertEquals(3, game.cursor);
    }

    @Test
    public void optionsToggleAndSaveSoundAndVibration() {
        startToTopMenu();
        choose(3);
        assertEquals("Sound: on", game.itemTexts[0]);
        press(SELECT);
        assertEquals(0, game.gameState[7]);
        assertEquals("Sound: off", game.itemTexts[0]);
        byte[] record = new byte[32];
        // The stored record follows the toggle at once: byte 7 is 0 right after the sound is
        // switched off.
        assertTrue(game.loadRecord(record));
        assertEquals(0, record[7]);
        press(DOWN);
        press(SELECT);
        assertEquals(0, game.gameState[8]);
        assertEquals("Vibration: off", game.itemTexts[1]);
        press(SELECT);
        assertEquals("Vibration: on", game.itemTexts[1]);
        choose(2);
        assertEquals(0x80000008, game.currentScene);
    }

    @Test
    public void matchSettingsStartOnStartAndGamesCycle() {
        startToTopMenu();
        choose(2);
        assertEquals(0x80000002, game.currentScene);
        assertEquals(2, game.gameState[33]);
        // The settings screen opens with the cursor on Start, row 3. DOWN wraps it to row 0, the
        // games row.
        assertEquals(3, game.cursor);
        press(DOWN);
        assertEquals("Games: 2", game.itemTexts[0]);
        String[] cycle = {"Games: 3", "Games: 1", "Games: 2"};
        for (String text : cycle) {
            press(SELECT);
            assertEquals(text, game.itemTexts[0]);
        }
    }

    @Test
    public void helpScrollsBetweenItsLimits() {
        startToTopMenu();
        choose(4);
        assertEquals(1, game.mode);
        // Help shows 8 rows at a time, so visibleCount - 8 rows are hidden. With 3 hidden, DOWN
        // presses give -1, -2, -3 and then stay at -3, and UP gives -2, which is 1 - hidden.
        int hidden = game.visibleCount - 8;
        assertTrue(hidden > 0);
        press(UP);
        assertEquals(0, game.scrollOffset);
        for (int i = 1; i <= hidden + 1; i++) {
            press(DOWN);
            assertEquals(-Math.min(i, hidden), game.scrollOffset);
        }
        press(UP);
        assertEquals(1 - hidden, game.scrollOffset);
        press(SELECT);
        assertEquals(TOP, game.currentScene);
        assertEquals(4, game.cursor);
    }

    @Test
    public void aboutOpensAndReturns() {
        startToTopMenu();
        choose(5);
        assertEquals(0x80000004, game.currentScene);
        assertEquals(2, game.mode);
        press(SOFT_LEFT);
        assertEquals(TOP, game.currentScene);
    }

    @Test
    public void aSecondStartKeepsTheLanguageAndOptions() {
        startToTopMenu();
        choose(3);
        press(SELECT);
        choose(2);
        choose(2);
        // The options now read in the chosen language. The restart must keep both that language
        // and the sound setting.
        assertEquals("Son: non", game.itemTexts[0]);
        restart();
        skipTitle();
        assertEquals(TOP, game.currentScene);
        assertEquals(2, game.gameState[9]);
        assertEquals(0, game.gameState[7]);
        assertEquals("Tournoi", game.itemTexts[0]);
    }

    @Test
    public void scriptsNestIfElseEndAndReturnEarly() {
        startToTopMenu();
        stop();
        int[] scripts = {
            7, 0x10001e01, 0x10001f01, 0x80001a01, 0x20000000, 0x80001a02, 0x30000000,
            0x20000000, 0x80001a03, 0x30000000, 0x40000000, 0x80001a09, -1,
            8, 0x70000500, 0x40000000, 0x80001a09, -1
        };
        // Each case sets gameState[30] and [31] and gives the value script 7 must leave in
        // gameState[26]: (0,1) gives 3, (1,0) gives 2, and (1,1) gives 1.
        int[][] cases = {{0, 1, 3}, {1, 0, 2}, {1, 1, 1}};
        for (int[] c : cases) {
            game.gameState[30] = (byte) c[0];
            game.gameState[31] = (byte) c[1];
            assertEquals(0, game.runScript(7, scripts));
            assertEquals(c[2], game.gameState[26]);
        }
        // Script 8 returns 1 and sets nextScene. Script 9 returns 6.
        assertEquals(1, game.runScript(8, scripts));
        assertEquals(0x80000005, game.nextScene);
        assertEquals(1, game.gameState[26]);
        assertEquals(6, game.runScript(9, scripts));
    }

    @Test
    public void wrappingBreaksAtNewlinesAndIndentsAfterATab() {
        startToTopMenu();
        stop();
        String text = "Head\n\tone two three four five six seven eight nine ten eleven twelve thirteen\nTail";
        game.textData = text;
        // One string from offset 0 to the end is the whole text, and setupItem lays it out as
        // rows.
        game.stringOffsets = new int[] {0, text.length()};
        game.gameState[9] = 0;
        game.mode = 1;
        game.itemCount = 0;
        game.setupItem(0, 0);
        int rows = game.itemCount + 1;
        assertTrue(rows >= 4);
        assertEquals("Head", game.itemTexts[0]);
        assertEquals(1, game.itemX[0]);
        assertEquals("Tail", game.itemTexts[rows - 1]);
        assertEquals(1, game.itemX[rows - 1]);
        StringBuilder words = new StringBuilder();
        for (int i = 1; i < rows - 1; i++) {
            // Rows after the tab start at x 31 instead of 1, sit 22 pixels apart from y 125, and
            // stay under 235 pixels wide.
            assertEquals(31, game.itemX[i]);
            assertEquals(125 + 22 * i, game.itemY[i]);
            assertTrue(game.measureText(game.itemTexts[i], 1, 0, 3) < 235);
            words.append(i > 1 ? " " : "").append(game.itemTexts[i]);
        }
        // "Head\n\t" is 6 characters and "\nTail" is 5, so rejoining the middle rows with spaces
        // must give the text between them.
        assertEquals(text.substring(6, text.length() - 5), words.toString());
    }

    @Test
    public void aKeyPressedAndReleasedBetweenFramesShowsOnce() {
        startToTopMenu();
        stop();
        game.clearKeys();
        // A press and a release before any readKeys must still show SELECT (16) as down for one
        // frame and then clear.
        game.handleKey(SELECT, 0);
        game.handleKey(SELECT, 2);
        game.readKeys();
        assertEquals(16, game.keysDown);
        game.readKeys();
        assertEquals(0, game.keysDown);
        assertEquals(0, game.keysPressed);
        // A press with no release shows in keysDown for one frame only, while keysPressed keeps
        // RIGHT (8) until the release is read.
        game.handleKey(RIGHT, 0);
        game.readKeys();
        game.readKeys();
        assertEquals(0, game.keysDown);
        assertEquals(8, game.keysPressed);
        game.handleKey(RIGHT, 2);
        game.readKeys();
        game.readKeys();
        assertEquals(0, game.keysPressed);
    }
}
