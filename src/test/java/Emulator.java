import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs CTmidlet inside MicroEmulator in this JVM and presses keys the way the emulator hands a
 * user's keys to the MIDlet. The game's own thread runs the frames; the helpers wait for them.
 */
public class Emulator {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int TOP = 0x80000000;

    static GameCanvas game;

    /** Starts the MIDlet on a new, empty record store and returns while the title runs. */
    static GameCanvas start() {
        stop();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CTmidlet"});
        return started();
    }

    /** Quits the game and starts the MIDlet again on the same record store. */
    static GameCanvas restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    static GameCanvas started() {
        assertTrue("the MIDlet started", GameCanvas.instance != null && GameCanvas.instance != game);
        game = GameCanvas.instance;
        return game;
    }

    /** Has the host destroy a running MIDlet and lets its game thread see that it quit. */
    static void stop() {
        if (game != null && CTmidlet.instance.screen != null) {
            try {
                host().destroyApp(true);
                Thread.sleep(200);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the game, skips the title with select and waits for the menu to take keys. */
    static GameCanvas startToMenu() {
        start();
        return skipTitle();
    }

    static GameCanvas skipTitle() {
        frames(3);
        press(SELECT);
        waitFor("the loading stage", () -> game.stage == 1 && !game.transitionPending);
        press(SELECT);
        waitFor("the menu", () -> game.screenState == 1 && game.ready);
        return game;
    }

    /** Starts the game and chooses English at the first start's language scene. */
    static GameCanvas startToTopMenu() {
        startToMenu();
        press(SELECT);
        waitFor("the top menu", () -> game.currentScene == TOP);
        return game;
    }

    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(CTmidlet.instance);
    }

    static DisplayAccess display() {
        return host().getDisplayAccess();
    }

    /** Presses and releases a key before the next frame, then lets three frames run. */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        frames(3);
    }

    /** Presses key while held stays down. */
    static void pressHolding(int held, int key) {
        display().keyPressed(held);
        press(key);
        display().keyReleased(held);
        frames(2);
    }

    /** Moves the menu cursor to row and selects it. */
    static void choose(int row) {
        while (game.cursor != row) {
            press(DOWN);
        }
        press(SELECT);
    }

    static void frames(int n) {
        final int target = game.frameNum + n;
        waitFor(n + " frames", () -> game.frameNum >= target || game.quit);
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, done, 30000);
    }

    static void waitFor(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
