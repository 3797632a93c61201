/*
 * Tests a match two ways: by playing it through the menus with the Emulator key helpers, and by
 * calling MenuScreen's scoring and ball methods by hand on an instance that is not running. The
 * menu helpers build on one another: startMatch sets up a one-game, low-level match and waits for
 * input, playPoint serves and waits through the point, and playToTheEnd repeats points until the
 * match screen closes. The rule tests first stop the game thread through idleMatch so that only
 * the test moves the state. Positions and speeds there are fixed point with eight fraction bits.
 * Each test is followed by stop() in quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The match played from the menus, and the scoring and ball rules of MenuScreen.
 */
public class MatchTest extends Emulator {

    @After
    public void quit() {
        // Runs after every test, so each test starts with no game left running from the one
        // before.
        stop();
    }

    /** From the top menu row: one game wins, level low, then Start. */
    static void startMatch(int row) {
        // The row picks the mode from the top menu, and the settings screen follows. Each SELECT
        // on a settings row moves its value to the next one in a cycle, so the loops press until
        // the wanted text shows.
        choose(row);
        choose(0);
        while (!game.itemTexts[0].equals("Games: 1")) {
            press(SELECT);
        }
        choose(1);
        while (!game.itemTexts[1].equals("Level: low")) {
            press(SELECT);
        }
        // Row 3 is Start. The match is playable only once screenState is 2 and inputReady is set.
        choose(3);
        waitFor("the match", () -> game.screenState == 2 && game.inputReady);
    }

    static MenuScreen match() {
        return game.subScreen;
    }

    static void waitForServe() {
        // A null subScreen also ends the wait, because the match screen can already be gone after
        // the last point.
        waitFor("a serve or the end", () -> {
            MenuScreen m = game.subScreen;
            return m == null || m.matchState == MenuScreen.SERVE || m.matchState == MenuScreen.OVER;
        });
    }

    /** Serves, aimed wide while RIGHT is held, and checks who took the point. */
    static void playPoint(boolean wide, int side) {
        MenuScreen m = match();
        // The side's points and games are read before the serve. The last point of a game resets
        // points to 0 and adds a game, so the check after the point accepts either change. For
        // example, going from 40 to a won game turns points 3 into 0 and games 0 into 1.
        int points = m.points[side];
        int games = m.games[side];
        if (wide) {
            // Holding RIGHT while SELECT is pressed aims the serve to the side.
            pressHolding(RIGHT, SELECT);
        } else {
            press(SELECT);
        }
        waitFor("the point", () -> m.matchState == MenuScreen.POINT);
        assertTrue(m.points[side] == points + 1 || m.games[side] == games + 1);
        waitForServe();
    }

    /** Serves straight and lets the return pass: a point to the opponent. */
    static void losePoint() {
        playPoint(false, 1);
    }

    /** Serves wide, out of the slow opponent's reach: a point to the player. */
    static void winPoint() {
        playPoint(true, 0);
    }

    static void playToTheEnd(boolean win) {
        // When the result is up, SELECT closes it. Points keep being played until the screen
        // leaves state 2.
        while (game.screenState == 2) {
            if (match().matchState == MenuScreen.OVER) {
                press(SELECT);
            } else if (win) {
                winPoint();
            } else {
                losePoint();
            }
        }
        waitFor("the menus", () -> game.ready);
    }

    @Test
    public void exhibitionGoesThroughTheVersusSceneToTheMatchAndBack() {
        startToTopMenu();
        choose(2);
        press(SELECT);
        assertEquals(0x80000006, game.currentScene);
        assertEquals(2, game.gameState[33]);
        assertTrue(game.gameState[6] >= 1 && game.gameState[6] <= 7);
        waitFor("the match to load", () -> game.screenState == 2);
        // Input stays off while the versus scene is still drawn over the loading match.
        assertTrue(!game.inputReady);
        int[] pixel = new int[1];
        // The match is drawn into an off-screen 240 by 320 image, and one pixel at (10, 160) is
        // read from it.
        Image screen = Image.createImage(240, 320);
        match().draw(screen.getGraphics());
        screen.getRGB(pixel, 0, 1, 10, 160, 1, 1);
        assertEquals("the versus scene stays up", 0xffffff, pixel[0] & 0xffffff);
        waitFor("the match", () -> game.screenState == 2 && game.inputReady);
        // SOFT_LEFT opens the match menu, and the second entry in it leaves the match.
        press(SOFT_LEFT);
        press(DOWN);
        press(SELECT);
        waitFor("the menus", () -> game.screenState == 1 && game.ready);
        assertEquals(2, game.gameState[32]);
        assertEquals(TOP, game.currentScene);
        assertEquals(0, game.gameState[33]);
    }

    @Test
    public void pointsGameAndMatchEndWithTheResult() {
        startToTopMenu();
        startMatch(2);
        // Side 0 serves first. One lost point shows "15" for side 1, three won points show "40"
        // for side 0, and a fourth ends the game.
        assertEquals(0, match().server);
        losePoint();
        assertEquals("15", match().pointText(1));
        for (int i = 0; i < 3; i++) {
            winPoint();
        }
        assertEquals("40", match().pointText(0));
        winPoint();
        assertEquals(1, match().games[0]);
        waitFor("the winner", () -> match().matchState == MenuScreen.OVER);
        // The 5000 ms limit gives room over the roughly three-second pause on the result.
        waitFor("the end after about three seconds", () -> game.screenState == 1, 5000);
        assertEquals(0, game.gameState[32]);
        waitFor("the menus", () -> game.ready);
        assertEquals(TOP, game.currentScene);
    }

    @Test
    public void theSoftKeyOrHidingOpensTheMatchMenu() {
        startToTopMenu();
        startMatch(2);
        press(SOFT_RIGHT);
        assertTrue(match().menuActive);
        press(SELECT);
        assertTrue(!match().menuActive);
        winPoint();
        // Pausing from the host opens the match menu without a key. SOFT_RIGHT then closes it, and
        // the match stays in state 2.
        host().pauseApp();
        frames(3);
        assertTrue(match().menuActive);
        assertTrue(!GameCanvas.hiddenFlag);
        press(SOFT_RIGHT);
        assertTrue(!match().menuActive);
        assertEquals(2, game.screenState);
    }

    @Test
    public void aTournamentRunsSevenRoundsThenALossEndsOne() {
        startToTopMenu();
        startMatch(0);
        // The seven opponents in gameState[11] to [17] must all differ. The array has 8 slots, so
        // any value from 0 to 7 can be marked.
        boolean[] drawn = new boolean[8];
        for (int i = 0; i < 7; i++) {
            assertTrue(!drawn[game.gameState[11 + i]]);
            drawn[game.gameState[11 + i]] = true;
        }
        for (int round = 0; round < 7; round++) {
            assertEquals(round, game.gameState[19]);
            // Each round plays the opponent drawn for it: round 2 plays gameState[13].
            assertEquals(game.gameState[11 + round], game.gameState[6]);
            playToTheEnd(true);
            assertEquals(0x80000007, game.currentScene);
            assertEquals(0, game.gameState[32]);
            assertEquals(round, game.level);
            press(SELECT);
            // After the seventh win there is no next round, so SELECT returns to the top menu
            // instead of the next versus screen.
            if (round < 6) {
                assertEquals(0x80000005, game.currentScene);
                choose(0);
                waitFor("the match", () -> game.screenState == 2 && game.inputReady);
            }
        }
        assertEquals(0, game.gameState[22]);
        assertEquals(TOP, game.currentScene);
        startMatch(0);
        playToTheEnd(false);
        assertEquals(0x80000007, game.currentScene);
        assertEquals(1, game.gameState[32]);
        press(SELECT);
        assertEquals(TOP, game.currentScene);
    }

    @Test
    public void continueResumesTheSavedRoundAfterARestart() {
        startToTopMenu();
        choose(1);
        assertEquals(TOP, game.currentScene);
        startMatch(0);
        playToTheEnd(true);
        press(SELECT);
        // After round 0 is won, gameState[12] holds the round-1 opponent. Continue must bring back
        // that opponent after the restart.
        int opponent = game.gameState[12];
        restart();
        skipTitle();
        choose(1);
        assertEquals(0x80000006, game.currentScene);
        assertEquals(3, game.gameState[33]);
        assertEquals(1, game.gameState[19]);
        assertEquals(opponent, game.gameState[6]);
        waitFor("the match", () -> game.screenState == 2);
    }

    /** A match that is not running, for the rules alone. */
    static MenuScreen idleMatch() {
        startToTopMenu();
        // Stops the game thread so that only the test changes the match. gameState[0] is set
        // before init so init sees it.
        stop();
        game.gameState[0] = 1;
        MenuScreen m = new MenuScreen();
        m.init();
        return m;
    }

    @Test
    public void deuceAdvantageGameAndServeChange() {
        MenuScreen m = idleMatch();
        // Three points each give 40-40. The next point is an advantage, and a point for the other
        // side returns to 40-40.
        for (int i = 0; i < 3; i++) {
            m.awardPoint(0, 0);
            m.awardPoint(1, 0);
        }
        assertEquals("40", m.pointText(0));
        m.awardPoint(0, 0);
        assertEquals("Adv.", m.pointText(0));
        m.awardPoint(1, 0);
        assertEquals("40", m.pointText(0));
        assertEquals("40", m.pointText(1));
        m.awardPoint(1, 0);
        assertEquals("Adv.", m.pointText(1));
        assertEquals(-1, m.winner);
        m.awardPoint(1, 0);
        assertEquals(1, m.games[1]);
        assertEquals(0, m.points[0] + m.points[1]);
        // The serve passes to side 1 after the game, and with one game to win, side 1 has won the
        // match.
        assertEquals(1, m.server);
        assertEquals(1, m.winner);
        m.newPoint();
        // newPoint puts the ball at the server's y, here side 1.
        assertEquals(m.manY[1], m.ballY);
    }

    @Test
    public void eachSideHitsABallWithinReachAfterItsBounce() {
        MenuScreen m = idleMatch();
        for (int side = 0; side < 2; side++) {
            m.matchState = MenuScreen.PLAY;
            // The ball comes from the other side and has bounced once. It sits at the man's
            // position, 4 units high, with no speed, so one update must hit it.
            m.hitter = 1 - side;
            m.bounces = 1;
            m.ballX = m.manX[side];
            m.ballY = m.manY[side];
            m.ballZ = 4 << 8;
            m.ballVX = m.ballVY = m.ballVZ = 0;
            // the player swings with select; the opponent needs no key
            game.keysDown = side == 0 ? 16 : 0;
            m.update();
            assertEquals(side, m.hitter);
            assertEquals(0, m.bounces);
            // A hit sends the ball toward the other end: negative y from the player, positive y
            // from the opponent.
            assertTrue(side == 0 ? m.ballVY < 0 : m.ballVY > 0);
        }
    }

    /** Flies the ball from (x, y) at height z with velocity (vx, vy) until a point ends. */
    static MenuScreen fly(int hitter, boolean serve, int x, int y, int z, int vx, int vy) {
        MenuScreen m = idleMatch();
        m.hitter = hitter;
        m.serving = serve;
        m.matchState = MenuScreen.PLAY;
        // The shift makes fixed point from whole units: 120 becomes 30720.
        m.ballX = x << 8;
        m.ballY = y << 8;
        m.ballZ = z << 8;
        m.ballVX = vx << 8;
        m.ballVY = vy << 8;
        m.ballVZ = 0;
        // Stops after 200 steps at the most, or sooner when the point ends and matchState leaves
        // PLAY.
        for (int i = 0; i < 200 && m.matchState == MenuScreen.PLAY; i++) {
            m.moveBall();
        }
        return m;
    }

    @Test
    public void netOutFaultAndSecondBounce() {
        // Each case flies one ball and checks the point and message. Low toward the net gives NET,
        // far to the side at x 30 gives OUT, and a serve falling short at y 100 gives FAULT, each
        // a point to side 1.
        MenuScreen m = fly(0, false, 120, MenuScreen.NET + 6, 2, 0, -3);
        assertEquals(1, m.points[1]);
        assertEquals(MenuScreen.NET_TEXT, m.message);
        m = fly(0, false, 30, 120, 20, 0, -1);
        assertEquals(1, m.points[1]);
        assertEquals(MenuScreen.OUT_TEXT, m.message);
        m = fly(0, true, 120, 100, 10, 0, 0);
        assertEquals(1, m.points[1]);
        assertEquals(MenuScreen.FAULT_TEXT, m.message);
        // No message is shown when a ball bounces twice on its receiver's side: side 1's ball at y
        // 230 gives side 1 the point, and side 0's ball sent to y 100 and below gives side 0 the
        // point.
        m = fly(1, false, 120, 230, 20, 0, 1);
        assertEquals(1, m.points[1]);
        assertEquals(0, m.message);
        assertEquals(2, m.bounces);
        m = fly(0, false, 120, 100, 20, 0, -1);
        assertEquals(1, m.points[0]);
        assertEquals(0, m.message);
    }
}
