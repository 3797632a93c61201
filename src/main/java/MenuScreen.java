import javax.microedition.lcdui.Graphics;

/**
 * The tennis match. GameCanvas creates it after the versus scene, calls init() once, then
 * update() and draw(g) each frame until update() returns 1, and reads menuActive to map the soft
 * keys. Side 0 is the player on the bottom half of the court, side 1 the opponent on the top
 * half. Positions, speeds and the ball are kept in 1/256 pixels; the ball has a height above its
 * shadow. The result goes to gameState[32]: 0 won, 1 lost, 2 quit.
 */
public class MenuScreen {

    // matchState values
    static final byte SERVE = 0;
    static final byte PLAY = 1;
    static final byte POINT = 2;
    static final byte OVER = 3;

    // the court in pixels: sidelines, baselines, net and the depth of the service boxes
    static final int LEFT = 40;
    static final int RIGHT = 200;
    static final int CENTER = 120;
    static final int TOP = 66;
    static final int BOTTOM = 300;
    static final int NET = 183;
    static final int SERVICE = 64;
    static final int NET_HEIGHT = 6;
    static final int GRAVITY = 51;

    // strings: Deuce, Adv., Game, wins, Fault, Out, Net, Continue, Quit match
    static final int DEUCE_TEXT = 96;
    static final int ADVANTAGE_TEXT = 99;
    static final int GAME_TEXT = 129;
    static final int WINS_TEXT = 132;
    static final int FAULT_TEXT = 135;
    static final int OUT_TEXT = 138;
    static final int NET_TEXT = 141;
    int menuTexts[] = {
        84, 87
    };
    int pointValues[] = {
        0, 15, 30, 40
    };
    // flight time of a shot in frames for the speeds low, medium and high
    int flightTimes[] = {
        44, 36, 28
    };

    boolean menuActive;
    int menuCursor;
    byte matchState;
    int stateTimer;
    int fontBase;
    int manSprite[] = new int[2];
    int ballSprite;
    int shadowSprite;
    int manX[] = new int[2];
    int manY[] = new int[2];
    int speed[] = new int[2];
    int reach[] = new int[2];
    int swingTimer;
    int ballX;
    int ballY;
    int ballZ;
    int ballVX;
    int ballVY;
    int ballVZ;
    int bounces;
    int hitter;
    boolean serving;
    int flightTime;
    byte points[] = new byte[2];
    byte games[] = new byte[2];
    int server;
    int winner = -1;
    int message;

    /**
     * Loads the font "6" first, so that its glyphs keep the sprite numbers the level uses, then
     * the match sprites "7". The opponent's speed and reach come from gameData for gameState[6],
     * and each level step adds to its speed; the player's come from gameState[5].
     */
    public void init() {
        GameCanvas c = GameCanvas.instance;
        c.setCapacity(4, 0);
        c.releaseData();
        fontBase = c.addSpriteFile("6");
        int spriteBase = c.addSpriteFile("7");
        c.buildSpriteTables();
        c.createImages();
        shadowSprite = c.addSprite(0, spriteBase, 3, 0, 0);
        for (int i = 0; i < 2; i++) {
            manSprite[i] = c.addSprite(0, spriteBase, i, 0, 0);
        }
        ballSprite = c.addSprite(0, spriteBase, 2, 0, 0);
        speed[0] = c.gameData[c.gameState[5] * 2] << 6;
        reach[0] = c.gameData[c.gameState[5] * 2 + 1];
        speed[1] = (c.gameData[c.gameState[6] * 2] + 2 * c.gameState[1]) << 6;
        reach[1] = c.gameData[c.gameState[6] * 2 + 1];
        flightTime = flightTimes[c.gameState[2]];
        GameCanvas.hiddenFlag = false;
        server = 0;
        newPoint();
        placeSprites();
        c.playPlayer(1);
    }

    /**
     * Returns 1 once the match is over or quit, 0 otherwise. Nothing moves while input is
     * blocked. The keys are GameCanvas's latched bits: 1 up, 2 down, 4 left, 8 right, 16 select,
     * 32 and 64 the menu keys, and 128 (select) and 256 (close) while the menu is open.
     */
    public int update() {
        GameCanvas c = GameCanvas.instance;
        if (!c.inputReady) {
            return 0;
        }
        if (GameCanvas.hiddenFlag) {
            GameCanvas.hiddenFlag = false;
            openMenu();
        }
        int keys = c.keysDown;
        if (menuActive) {
            if ((keys & 1) != 0 && menuCursor > 0) {
                menuCursor--;
            }
            if ((keys & 2) != 0 && menuCursor < 1) {
                menuCursor++;
            }
            if ((keys & 0x90) != 0) {
                if (menuCursor == 1) {
                    c.gameState[32] = 2;
                    return 1;
                }
                menuActive = false;
            }
            if ((keys & 0x100) != 0) {
                menuActive = false;
            }
            return 0;
        }
        if ((keys & 0x60) != 0 && matchState != OVER) {
            openMenu();
            return 0;
        }
        stateTimer++;
        switch (matchState) {
            case SERVE:
                if (server == 0 ? (keys & 16) != 0 : stateTimer > 30) {
                    serve();
                }
                break;

            case PLAY:
                if ((keys & 16) != 0) {
                    swingTimer = 8;
                }
                int held = c.keysPressed | keys;
                moveMan(0, ((held & 8) != 0 ? speed[0] : 0) - ((held & 4) != 0 ? speed[0] : 0),
                        ((held & 2) != 0 ? speed[0] : 0) - ((held & 1) != 0 ? speed[0] : 0));
                moveOpponent();
                moveBall();
                if (matchState != PLAY) {
                    break;
                }
                if (swingTimer > 0) {
                    swingTimer--;
                    if (canHit(0)) {
                        hit(0);
                    }
                } else if (canHit(1)) {
                    hit(1);
                }
                break;

            case POINT:
                if (stateTimer > 30) {
                    if (winner >= 0) {
                        matchState = OVER;
                        stateTimer = 0;
                        c.playPlayer(winner == 0 ? 2 : 3);
                    } else {
                        newPoint();
                    }
                }
                break;

            case OVER:
                // about three seconds, or a key
                if (keys != 0 || stateTimer > 75) {
                    c.gameState[32] = (byte) (winner == 0 ? 0 : 1);
                    return 1;
                }
                break;
        }
        placeSprites();
        c.updateSprites();
        return 0;
    }

    void openMenu() {
        menuActive = true;
        menuCursor = 0;
        swingTimer = 0;
    }

    /**
     * Drops the swing that a press of select keeps for a few frames.
     */
    public void clearKeys() {
        swingTimer = 0;
    }

    /**
     * Both players go to their baselines and the server holds the ball above the head.
     */
    void newPoint() {
        matchState = SERVE;
        stateTimer = 0;
        message = 0;
        manX[0] = manX[1] = CENTER << 8;
        manY[0] = (BOTTOM + 6) << 8;
        manY[1] = (TOP - 4) << 8;
        ballX = manX[server];
        ballY = manY[server];
        ballZ = 28 << 8;
        ballVX = ballVY = ballVZ = 0;
        bounces = 0;
        hitter = server;
    }

    /**
     * The player serves with select, aimed wide while left or right is held; the opponent serves
     * by itself. A serve has to land in the service box across the net.
     */
    void serve() {
        GameCanvas c = GameCanvas.instance;
        if (server == 0) {
            strike(0, CENTER + aim(c.keysPressed) * 70, NET - SERVICE / 2 - 8);
        } else {
            strike(1, CENTER - 60 + c.randomInt(120), NET + SERVICE / 2 + 8);
        }
        serving = true;
        matchState = PLAY;
    }

    int aim(int keys) {
        return ((keys & 8) != 0 ? 1 : 0) - ((keys & 4) != 0 ? 1 : 0);
    }

    /**
     * Sends the ball from where it is so that it lands at (x, y) after flightTime frames.
     */
    void strike(int side, int x, int y) {
        hitter = side;
        bounces = 0;
        ballVX = ((x << 8) - ballX) / flightTime;
        ballVY = ((y << 8) - ballY) / flightTime;
        ballVZ = (GRAVITY * (flightTime + 1) / 2) - ballZ / flightTime;
        GameCanvas.instance.playPlayer(4);
    }

    /**
     * A side can hit the ball that the other side played once it has bounced on its own half and
     * is within reach. The player aims with left and right, and a ball met off centre goes
     * further to that side; the opponent plays to a random spot in the court.
     */
    boolean canHit(int side) {
        return hitter != side && bounces == 1 && Math.abs(ballX - manX[side]) <= reach[side] << 8
                && Math.abs(ballY - manY[side]) <= reach[side] << 8 && ballZ < 40 << 8;
    }

    void hit(int side) {
        GameCanvas c = GameCanvas.instance;
        if (side == 0) {
            strike(0, CENTER + aim(c.keysPressed) * 52 + ((ballX - manX[0]) * 3 >> 8), TOP + 20);
        } else {
            strike(1, LEFT + 12 + c.randomInt(RIGHT - LEFT - 24), BOTTOM - 20 - c.randomInt(40));
        }
        serving = false;
        swingTimer = 0;
    }

    /**
     * Moves a side by (dx, dy), kept to its own half with a gap before the net.
     */
    void moveMan(int side, int dx, int dy) {
        manX[side] = Math.max(8 << 8, Math.min(232 << 8, manX[side] + dx));
        if (side == 0) {
            manY[0] = Math.max((NET + 16) << 8, Math.min(316 << 8, manY[0] + dy));
        } else {
            manY[1] = Math.max(40 << 8, Math.min((NET - 16) << 8, manY[1] + dy));
        }
    }

    /**
     * The opponent runs to where the ball will be a few frames after its bounce, and back to the
     * middle of its baseline while the ball goes the other way.
     */
    void moveOpponent() {
        int x = CENTER << 8;
        int y = (TOP - 4) << 8;
        if (hitter == 0) {
            int t = bounces == 0 ? landingTime() + 6 : 4;
            x = ballX + ballVX * t;
            y = ballY + ballVY * t;
        }
        moveMan(1, Math.max(-speed[1], Math.min(speed[1], x - manX[1])), Math.max(-speed[1], Math.min(speed[1], y - manY[1])));
    }

    int landingTime() {
        int z = ballZ;
        int vz = ballVZ;
        int t = 0;
        while (z > 0 && t < 200) {
            vz -= GRAVITY;
            z += vz;
            t++;
        }
        return t;
    }

    /**
     * One frame of flight. A ball that crosses the net lower than the net, or whose first bounce
     * is outside the court half (the service box for a serve) across from its hitter, gives the
     * point to the other side; a second bounce gives it to the hitter.
     */
    void moveBall() {
        int lastY = ballY;
        ballVZ -= GRAVITY;
        ballX += ballVX;
        ballY += ballVY;
        ballZ += ballVZ;
        if ((lastY < NET << 8) != (ballY < NET << 8) && ballZ < NET_HEIGHT << 8) {
            awardPoint(1 - hitter, NET_TEXT);
            return;
        }
        if (ballZ > 0) {
            return;
        }
        ballZ = 0;
        ballVZ = -ballVZ * 5 / 8;
        bounces++;
        if (bounces == 2) {
            awardPoint(hitter, 0);
            return;
        }
        int x = ballX >> 8;
        int y = ballY >> 8;
        int near = serving ? NET - SERVICE : TOP;
        int far = serving ? NET + SERVICE : BOTTOM;
        if (x < LEFT || x > RIGHT || (hitter == 0 ? y < near || y > NET : y < NET || y > far)) {
            awardPoint(1 - hitter, serving ? FAULT_TEXT : OUT_TEXT);
        }
    }

    /**
     * Tennis scoring: 15, 30, 40, then a game to the first with four points and two ahead; at
     * four all the score goes back to deuce. The server changes each game, and the first to
     * gameState[0] games wins the match.
     */
    void awardPoint(int side, int text) {
        GameCanvas c = GameCanvas.instance;
        message = text;
        matchState = POINT;
        stateTimer = 0;
        points[side]++;
        c.playPlayer(5);
        if (side == 1) {
            c.vibrate(200);
        }
        if (points[side] >= 4 && points[side] - points[1 - side] >= 2) {
            games[side]++;
            points[0] = points[1] = 0;
            server = 1 - server;
            message = GAME_TEXT;
            if (games[side] >= c.gameState[0]) {
                winner = side;
            }
        } else if (points[0] == 4 && points[1] == 4) {
            points[0] = points[1] = 3;
        }
    }

    String pointText(int side) {
        if (points[0] >= 3 && points[1] >= 3 && points[side] > points[1 - side]) {
            return GameCanvas.instance.getString(ADVANTAGE_TEXT);
        }
        return "" + pointValues[Math.min(3, (int) points[side])];
    }

    void placeSprites() {
        GameCanvas c = GameCanvas.instance;
        for (int i = 0; i < 2; i++) {
            c.setPosition(manSprite[i], manX[i] >> 8, manY[i] >> 8, -(manY[i] >> 8));
        }
        c.setPosition(shadowSprite, ballX >> 8, ballY >> 8, 1000);
        c.setPosition(ballSprite, ballX >> 8, (ballY - ballZ) >> 8, -(ballY >> 8) - 1);
    }

    /**
     * The court with plain Graphics calls, the sprites, the score bar with both names, and any
     * message or the open menu on a white panel. Like paintLevel before ready, it paints nothing
     * while input is blocked, so the versus scene stays up for its timer.
     */
    public void draw(Graphics g) {
        GameCanvas c = GameCanvas.instance;
        if (!c.inputReady) {
            return;
        }
        g.setColor(0x2f7d32);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x3f9a44);
        g.fillRect(LEFT, TOP, RIGHT - LEFT, BOTTOM - TOP);
        g.setColor(0xffffff);
        g.drawRect(LEFT, TOP, RIGHT - LEFT, BOTTOM - TOP);
        g.drawLine(LEFT, NET - SERVICE, RIGHT, NET - SERVICE);
        g.drawLine(LEFT, NET + SERVICE, RIGHT, NET + SERVICE);
        g.drawLine(CENTER, NET - SERVICE, CENTER, NET + SERVICE);
        c.drawSprites(g);
        g.setColor(0xe0e0e0);
        g.fillRect(LEFT - 8, NET - 1, RIGHT - LEFT + 16, 3);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 38);
        for (int i = 0; i < 2; i++) {
            int y = 2 + 18 * (1 - i);
            int side = i == 0 ? c.gameState[5] : c.gameState[6];
            c.drawText(g, c.getString(c.playerNames[side]), 4, y, 1, fontBase, 3, null);
            c.drawText(g, "" + games[i], 160, y, 1, fontBase, 3, null);
            c.drawText(g, pointText(i), 190, y, 1, fontBase, 3, null);
        }
        String s = null;
        if (matchState == OVER) {
            s = c.getString(c.playerNames[winner == 0 ? c.gameState[5] : c.gameState[6]]) + " " + c.getString(WINS_TEXT);
        } else if (matchState == POINT && message != 0) {
            s = c.getString(message);
        } else if (matchState == POINT && points[0] >= 3 && points[0] == points[1]) {
            s = c.getString(DEUCE_TEXT);
        }
        if (menuActive) {
            g.setColor(0xffffff);
            g.fillRect(30, 130, 180, 60);
            g.setColor(13162708);
            g.fillRect(32, 134 + 26 * menuCursor, 176, 22);
            for (int i = 0; i < 2; i++) {
                c.drawCenteredText(g, c.getString(menuTexts[i]), 136 + 26 * i);
            }
        } else if (s != null) {
            g.setColor(0xffffff);
            g.fillRect(20, 200, 200, 24);
            c.drawCenteredText(g, s, 203);
        }
    }
}
