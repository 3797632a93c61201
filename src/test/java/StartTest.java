/*
 * Tests the start and the host's life-cycle calls. The title (stage 3) and the loading stage
 * (stage 1) can each be passed by a key or by waiting out their timers. The host's pause clears
 * held keys and sound, resume keeps the same canvas and scene, and destroy or Back on the top menu
 * stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start, and pause and exit from the host. */
public class StartTest extends Emulator {

    @After
    public void quit() {
        stop();
    }

    @Test
    public void titleThenLoadingThenMenuByKeys() {
        start();
        frames(3);
        // The title shows with screenState 3 and stage 3, and SELECT moves on to stage 1.
        assertEquals(3, game.screenState);
        assertEquals(3, game.stage);
        press(SELECT);
        waitFor("the loading stage", () -> game.stage == 1 && !game.transitionPending);
        assertEquals(3, game.screenState);
        press(SELECT);
        waitFor("the menu", () -> game.screenState == 1 && game.ready);
        // the first start asks for the language
        assertEquals(0x80000008, game.currentScene);
        press(SELECT);
        assertEquals(TOP, game.currentScene);
    }

    @Test
    public void titleThenLoadingThenMenuByTimers() {
        startToTopMenu();
        restart();
        frames(3);
        assertEquals(3, game.stage);
        // Long limits, 14000 ms and 7000 ms, let the title and loading timers run out without a
        // key.
        waitFor("the loading stage", () -> game.stage == 1, 14000);
        assertEquals(3, game.screenState);
        waitFor("the menu", () -> game.screenState == 1 && game.ready, 7000);
        assertEquals(TOP, game.currentScene);
        assertEquals(0, game.mode);
    }

    @Test
    public void pauseClearsKeysAndSoundResumeKeepsTheGameThenDestroyEndsTheThread() {
        startToTopMenu();
        display().keyPressed(DOWN);
        frames(2);
        // A held DOWN shows as 2 in keyStates[0]. Pausing sets it and the next four slots back to
        // 0, and resets currentPlayer to -1.
        assertEquals(2, game.keyStates[0]);
        game.currentPlayer = 6;
        host().pauseApp();
        assertTrue(GameCanvas.hiddenFlag);
        assertEquals(-1, game.currentPlayer);
        for (int i = 0; i < 5; i++) {
            assertEquals(0, game.keyStates[i]);
        }
        try {
            // the host resumes the paused game: the same canvas goes on where it was
            host().startApp();
            frames(2);
            assertSame(game, GameCanvas.instance);
            assertEquals(TOP, game.currentScene);
            host().destroyApp(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        assertTrue(game.quit);
        int frame = game.frameNum;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // After destroy, the frame counter may still move once for a frame already running, but no
        // further over 300 ms.
        assertTrue("the game thread stopped", game.frameNum <= frame + 1);
        game = null;
    }

    @Test
    public void backOnTheTopMenuQuits() {
        startToTopMenu();
        press(SOFT_RIGHT);
        waitFor("the MIDlet is destroyed", () -> CTmidlet.instance.screen == null);
        assertTrue(game.quit);
    }
}
