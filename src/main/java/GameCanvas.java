/*
 * Runs a full-screen MIDP game on a 240x320 canvas. A thread started by the constructor ticks
 * every 40 ms, turns key events into bit masks, updates the current screen and then paints it
 * before the next tick. screenState picks the screen: 3 is the animated title sequence driven by
 * stage, 1 is a menu or text scene built from layoutTable and driven by scriptTable, and 2 passes
 * update and drawing to subScreen. Data comes from numbered class-path resources: a table
 * directory and strings in "16", sprite files merged into shared arrays, and seven sound players.
 * Settings live in the 36-byte gameState, whose first 32 bytes are kept in record 1 of store "S",
 * and the static instance gives every method the same state.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by hideNotify. The next paintLevel sets every redraw bit, so the whole level screen is
     * drawn again.
     */
    boolean wasHidden;
    public static boolean hiddenFlag;
    /**
     * Set first thing in the constructor, because the loading calls made there already go through
     * it to reach gameState, strings and sprites.
     */
    public static GameCanvas instance = null;
    /**
     * 1 is a level scene, 2 the sub-screen and 3 the title stage. updateFrame and paint switch on
     * it, and any other value does nothing.
     */
    byte screenState;
    Random random;
    byte gameData[];
    /**
     * Pairs of resource name and content type, one pair per player: player i opens entry 2i and is
     * created with the type in entry 2i + 1.
     */
    String soundResources[] = {
        "17", "audio/midi", "12", "audio/midi", "14", "audio/midi", "13", "audio/midi", "0", "audio/amr",
        "15", "audio/amr", "4", "audio/midi"
    };
    Player players[] = new Player[7];
    int currentPlayer;
    String textData;
    short stringCount;
    /**
     * textData holds every string back to back. String n is the slice from stringOffsets[n] to
     * stringOffsets[n + 1], so this array has one entry more than there are strings.
     */
    int stringOffsets[];
    /**
     * String indices read with gameState[19] in drawItems. Being below 240, they are shifted by
     * gameState[9] in getString.
     */
    int roundNames[] = {
        9, 12, 15, 18, 21, 24, 27
    };
    /**
     * Indexed by gameState[5], gameState[6] and the bytes 11 to 17. Only entry 0 is below 240, so
     * it alone is shifted by gameState[9] in getString.
     */
    int playerNames[] = {
        90, 244, 245, 246, 247, 248, 249, 250
    };
    /**
     * setupItem suffix kind 3 indexes this array with a gameState byte, so that byte must stay
     * from 0 to 2. Kind 2 indexes offOnNames and needs 0 or 1.
     */
    int settingNames[] = {
        69, 72, 75
    };
    int offOnNames[] = {
        78, 81
    };
    boolean initialized = false;
    /**
     * Script words from table 4, run by runScript. A row's script starts at the entry equal to its
     * item code.
     */
    int scriptTable[];
    Image overlayImage;
    Image backgroundImage;
    /**
     * Taken from the low four bits of a scene header. 0 is a selectable list, 1 is scrolling text,
     * 2 is text closed by key bit 0x80, 3 leaves the level on the next update, and 4 is left with
     * key bits 0x90 or 0x100.
     */
    int mode;
    int currentScene;
    int itemCount;
    int visibleCount;
    /**
     * Scene code chosen by script opcode 7. updateLevel enters it when runScript returns 1.
     */
    int nextScene;
    int pendingPops;
    /**
     * Current scene number without the high bit. It indexes savedCursors, and enterScene pushes
     * it, with the high bit added back, when moving forward.
     */
    int selectedSlot;
    int cursor;
    /**
     * Scene table from table 3. Each scene has its code, a header word, its item words and then
     * -1.
     */
    int layoutTable[];
    int savedCursors[];
    /**
     * Return stack of 13 scene codes. enterScene pushes onto it in mode 1 and pops from it in mode
     * 2, and stackTop 0 means there is no scene to go back to.
     */
    int stackArray[];
    int stackTop;
    /**
     * In mode 0 this is the y of the first list row in pixels. In mode 1 it is a line offset
     * running from 0 down to -(visibleCount - 8).
     */
    int scrollOffset;
    int drawState;
    int phase;
    int tick;
    /**
     * Up to 50 rows of the current scene, indexed in parallel. Bit 0x80 of itemFlags marks the
     * highlighted row.
     */
    short itemX[];
    short itemY[];
    short itemFlags[];
    short itemCodes[];
    String itemTexts[];
    boolean ready;
    boolean levelInitialized;
    boolean backgroundLoaded;
    int previousCode;
    boolean enabled = false;
    int level = 0;
    /**
     * Bit 1 asks paintLevel for the background and corner icons, and bit 4 asks for the rows.
     * Callers set all bits together.
     */
    int redrawFlags;
    boolean exitRequested;
    boolean transitionPending;
    int stage;
    Image frames[];
    Image titleImage;
    int titleSpriteBase;
    int levelSpriteBase;
    int capacity;
    int activeCount;
    /**
     * Sprite slot store: freeIds lists slot ids, and its first activeCount entries are live.
     * reverseIds maps an id back to its position in freeIds.
     */
    int freeIds[];
    int reverseIds[];
    int drawOrder[];
    int posX[];
    int posY[];
    int zOrder[];
    /**
     * Per-slot bits: 2 visible, 0x10000 animating, 0x20000 looping or finished, 0x10000000 text
     * sprite, 0x40000000 raw sprite index, and 0x80000000 hidden by setSpritesSuspended.
     */
    int spriteFlags[];
    short animIndex[];
    short frameIndex[];
    short frameTimer[];
    short frameSpeed[];
    String spriteTexts[];
    /**
     * Twenty text-sprite records, each indexed by a slot taken from freeSlots. spriteSlotOf maps a
     * sprite id to its record, with 0x800 meaning none.
     */
    short spriteSlot[];
    int spriteOffset[];
    int freeTop;
    short freeSlots[];
    short spriteWidth[];
    short spriteHeight[];
    short spriteStyle[];
    short spriteFontSize[];
    short spriteSlotOf[];
    byte spriteAttr[];
    /**
     * Files registered since the last reset. The running counts below them size the arrays in
     * buildSpriteTables.
     */
    String spriteFiles[];
    int spriteFileCount;
    int animCount;
    int frameCount;
    int spriteCount;
    int imageCount;
    int resourceIndexes[];
    String resourceFiles[];
    int resourceCount;
    int resourceTotal;
    /**
     * Raw byte blocks, with 16 entries reserved for each resource added through addResource.
     */
    byte frameData[][];
    int animFlags[];
    short animStart[];
    short animEnd[];
    /**
     * Per frame, the duration byte shifted left by 8. updateSprites compares it with frameTimer,
     * which grows by frameSpeed on each update.
     */
    short frameDurations[];
    short frameOffsets[][];
    short frameSprite[];
    /**
     * Global index of the first sprite of each file in the last build.
     */
    short spriteStarts[];
    short spriteWidths[];
    short spriteHeights[];
    short offsetX[];
    short offsetY[];
    short spriteImage[];
    /**
     * How far the image is drawn above the sprite origin, so a sprite can show one strip of a
     * taller image.
     */
    short imageShiftY[];
    byte imageBytes[][];
    Image images[];
    boolean imageLoaded[];
    CTmidlet midlet;
    Display display;
    /**
     * Set on the loop thread and read by paint on the event thread, so volatile makes the change
     * visible across threads.
     */
    volatile boolean quit;
    volatile boolean repaintNeeded;
    /**
     * Pending vibration length. run hands it to the display on the loop thread and then zeroes it.
     */
    int vibrateMs;
    MenuScreen subScreen;
    boolean timerActive;
    /**
     * startTimer clears inputReady until this time, and run sets inputReady again once the time
     * has passed.
     */
    long timerDeadline;
    boolean inputReady;
    int frameNum;
    long nextFrameTime;
    int spare = 0;
    /**
     * Index 0 collects presses, index 1 collects new presses, and index 2 collects releases. A
     * press also clears index 2; a release sets indices 2 and 3 and clears 4. readKeys folds them
     * into keysDown and keysPressed.
     */
    int keyStates[] = new int[5];
    /**
     * Bits of keys held at the last readKeys. A bit stays set for one frame after its release.
     */
    int keysPressed;
    /**
     * Bits of keys newly pressed since the previous readKeys, each set for a single frame.
     */
    int keysDown;
    /**
     * Settings and session state. Bytes 0 to 31 are saved, and bytes 32 to 35 are zeroed by
     * loadSettings and never saved.
     */
    byte gameState[] = new byte[36];

    /**
     * Realizes all seven players at startup, so playPlayer can start them without loading first.
     */
    public void loadPlayers() {
        for (int i = 0; i < 7; i++) {
            loadPlayer(i);
        }

        currentPlayer = -1;
    }

    void loadPlayer(int i) {
        if (i < 0) {
            return;
        }
        // If creation throws, the exception is swallowed and the entry keeps the value it had.
        try {
            InputStream inputstream = getClass().getResourceAsStream(soundResources[i * 2]);
            players[i] = Manager.createPlayer(inputstream, soundResources[i * 2 + 1]);
            players[i].realize();
        } catch (Exception exception) {
        }
    }

    /**
     * Closes the playing player and builds it again, so the next start plays from the beginning.
     */
    public void stopCurrentPlayer() {
        try {
            if (currentPlayer != -1) {
                if (players[currentPlayer] != null) {
                    players[currentPlayer].close();
                }
                loadPlayer(currentPlayer);
            }
            currentPlayer = -1;
        } catch (Exception exception) {
        }
    }

    public void playPlayer(int i) {
        // Sound stays off while gameState[7] is 0. A request for the index that is already current
        // skips the stop and calls start on the same player again.
        if (instance.gameState[7] == 0 || i < 0) {
            return;
        }
        if (i != currentPlayer) {
            stopCurrentPlayer();
        }
        // Cleared before starting, so no player is marked current if start throws.
        currentPlayer = -1;
        try {
            if (players[i] == null) {
                loadPlayer(i);
            }
            players[i].start();
            currentPlayer = i;
        } catch (Exception exception) {
        }
    }

    /**
     * Opens a resource and skips i bytes into it. The read helpers below catch every exception and
     * return -1 or leave the buffer as it was, so a failed read looks the same as stored data
     * equal to -1.
     */
    public DataInputStream openStream(String s, int i) {
        try {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(s));
            skipBytes(datainputstream, i);
            return datainputstream;
        } catch (Exception exception) {
            return null;
        }
    }

    public void skipBytes(DataInputStream datainputstream, int i) {
        if (i > 0) {
            try {
                datainputstream.skipBytes(i);
            } catch (Exception exception) {
            }
        }
    }

    public void closeStream(DataInputStream datainputstream) {
        try {
            datainputstream.close();
        } catch (Exception exception) {
        }
    }

    public short readShort(DataInputStream datainputstream) {
        try {
            return datainputstream.readShort();
        } catch (Exception exception) {
            return -1;
        }
    }

    public byte readByte(DataInputStream datainputstream) {
        try {
            return datainputstream.readByte();
        } catch (Exception exception) {
            return -1;
        }
    }

    public int readInt(DataInputStream datainputstream) {
        try {
            return datainputstream.readInt();
        } catch (Exception exception) {
            return -1;
        }
    }

    public void readBytes(DataInputStream datainputstream, byte abyte0[]) {
        try {
            datainputstream.readFully(abyte0);
        } catch (Exception exception) {
        }
    }

    /**
     * Reads the whole block at once and assembles big-endian ints: bytes 00 00 01 02 give 258.
     */
    public void readInts(DataInputStream datainputstream, int ai[]) {
        byte abyte0[] = new byte[ai.length * 4];
        readBytes(datainputstream, abyte0);
        for (int i = 0; i < ai.length; i++) {
            ai[i] = ((abyte0[i * 4] & 0xff) << 24) | ((abyte0[i * 4 + 1] & 0xff) << 16) | ((abyte0[i * 4 + 2] & 0xff) << 8) | (abyte0[i * 4 + 3] & 0xff);
        }

    }

    /**
     * Resource "16" holds a directory of shorts at byte 0xea0, and entry i is an offset counted
     * from that entry's own position. Reading the entry moves 2 bytes on, hence the -2. j = 1
     * reads a short, j = 2 reads an int, and any other value returns -1.
     */
    public int readTableValue(int i, int j) {
        int word0 = -1;
        DataInputStream datainputstream = openStream("16", 0xea0);
        skipBytes(datainputstream, i * 2);
        skipBytes(datainputstream, readShort(datainputstream) - 2);
        if (j == 2) {
            word0 = readInt(datainputstream);
        }
        if (j == 1) {
            word0 = readShort(datainputstream);
        }
        closeStream(datainputstream);
        return word0;
    }

    /**
     * Skips the full offset rather than offset - 2, so copying starts just after the length short
     * that readTableValue returns. That length is what callers use to size abyte0.
     */
    public void readTableBytes(byte abyte0[], int i) {
        DataInputStream datainputstream = openStream("16", 0xea0);
        skipBytes(datainputstream, i * 2);
        skipBytes(datainputstream, readShort(datainputstream));
        readBytes(datainputstream, abyte0);
        closeStream(datainputstream);
    }

    public void readTableInts(int ai[], int i) {
        DataInputStream datainputstream = openStream("16", 0xea0);
        skipBytes(datainputstream, i * 2);
        skipBytes(datainputstream, readShort(datainputstream));
        readInts(datainputstream, ai);
        closeStream(datainputstream);
    }

    /**
     * Starts two bytes further in than readTableBytes and fills each inner array in turn. Every
     * inner array must already have its length.
     */
    public void readTableByteArrays(byte abyte0[][], int i) {
        DataInputStream datainputstream = openStream("16", 0xea0);
        skipBytes(datainputstream, i * 2);
        skipBytes(datainputstream, readShort(datainputstream) + 2);
        for (int j = 0; j < abyte0.length; j++) {
            readBytes(datainputstream, abyte0[j]);
        }

        closeStream(datainputstream);
    }

    Image loadImage(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Format: a short count, then per string a short length that counts one trailing byte, the
     * text bytes, and that trailing byte, which is dropped. For "ab" and "xyz" this gives textData
     * "abxyz" and offsets {0, 2, 5}.
     */
    void loadStrings(String s, int i) {
        int j = 0;
        int k = 0;
        DataInputStream datainputstream = openStream(s, i);
        stringCount = readShort(datainputstream);
        stringOffsets = new int[stringCount + 1];
        textData = "";
        while (j < stringCount) {
            short word0 = (short) (readShort(datainputstream) - 1);
            byte abyte0[] = new byte[word0];
            readBytes(datainputstream, abyte0);
            readByte(datainputstream);
            String s1 = "";
            for (int l = 0; l < word0; l++) {
                // Each byte becomes the char with the same value, from 0 to 255.
                s1 += (char) (abyte0[l] & 0xff);
            }

            textData = textData + s1;
            stringOffsets[j] = k;
            k += word0;
            j++;
        }
        stringOffsets[j] = k;
        closeStream(datainputstream);
    }

    /**
     * Indices below 240 are shifted by gameState[9]: with gameState[9] = 1, getString(9) returns
     * string 10. Indices of 240 and above are used as given.
     */
    String getString(int i) {
        if (i < 240) {
            i += instance.gameState[9];
        }
        return textData.substring(stringOffsets[i], stringOffsets[i + 1]);
    }

    /**
     * Copies record 1 of store "S" into abyte0, which must hold the whole record. Returns false
     * when the store is empty or anything throws. The store is closed again either way.
     */
    boolean loadRecord(byte abyte0[]) {
        boolean flag = false;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("S", true);
            if (recordstore.getNumRecords() == 0) {
                return false;
            }
            recordstore.getRecord(1, abyte0, 0);
            flag = true;
        } catch (Exception exception) {
        } finally {
            try {
                recordstore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        return flag;
    }

    /**
     * Writes the first i bytes as record 1, adding the record on the first save. Exceptions are
     * swallowed.
     */
    void saveRecord(byte abyte0[], int i) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("S", true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(abyte0, 0, i);
            } else {
                recordstore.setRecord(1, abyte0, 0, i);
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Each table is sized from its directory entry and then filled from the same entry.
     */
    void loadTables() {
        layoutTable = new int[readTableValue(3, 1)];
        readTableInts(layoutTable, 3);
        scriptTable = new int[readTableValue(4, 1)];
        readTableInts(scriptTable, 4);
    }

    void loadBackground() {
        backgroundImage = instance.loadImage("/5");
        backgroundLoaded = true;
    }

    void addLevelSpriteFile() {
        instance.levelSpriteBase = instance.addSpriteFile("6");
    }

    void loadSprites() {
        instance.buildSpriteTables();
    }

    void loadImages() {
        instance.createImages();
    }

    /**
     * Order matters: the sprite store is emptied, the level sprite file is registered so its counts
     * are known, then tables are built and images created, which frees the raw bytes. savedCursors
     * is allocated once, so saved cursors carry over into later levels.
     */
    void startLevel() {
        redrawFlags = 0;
        tick = 0;
        exitRequested = false;
        // Capacity 0 empties the slot store before the sprite data is released and loaded again.
        instance.setCapacity(0, 0);
        instance.releaseData();
        addLevelSpriteFile();
        loadSprites();
        loadImages();
        // Slot store for the level, sized to 0x4c9 slots.
        instance.setCapacity(0, 0x4c9);
        itemX = new short[50];
        itemY = new short[50];
        itemFlags = new short[50];
        itemCodes = new short[50];
        itemTexts = new String[50];
        visibleCount = 0;
        itemCount = 0;
        stackArray = new int[13];
        stackTop = 0;
        if (!levelInitialized) {
            savedCursors = new int[9];
        }
        loadTables();
        loadBackground();
        levelInitialized = true;
        ready = false;
        System.gc();
        // Scene 0 is the default entry. When gameState[10] is 0, scene 8 opens instead and
        // enterScene highlights row gameState[9] there.
        int i = 0x80000000;
        stackTop = 0;
        if (instance.gameState[10] == 0) {
            i = 0x80000008;
        }
        // gameState[33] == 3 marks a return from a round sequence. gameState[32] == 2 drops back
        // to level 0; any other value opens scene 7 and updates the round bytes, then saves them.
        if (instance.gameState[33] == 3) {
            if (instance.gameState[32] == 2) {
                level = 0;
                instance.gameState[33] = 0;
            } else {
                i = 0x80000007;
                if (instance.gameState[32] == 0) {
                    // gameState[19] walks from 0 to 6 over the bytes 11 to 17 filled in
                    // updateLevel. For example, stepping to 2 copies gameState[13] into
                    // gameState[6].
                    level = instance.gameState[19];
                    if (instance.gameState[19] < 6) {
                        instance.gameState[19]++;
                        instance.gameState[6] = instance.gameState[11 + instance.gameState[19]];
                        instance.gameState[22] = 1;
                    } else {
                        instance.gameState[22] = 0;
                    }
                } else if (instance.gameState[19] == 0) {
                    instance.gameState[22] = 0;
                } else {
                    instance.gameState[22] = 1;
                }
                // Only bytes 0 to 31 are written, so the session bytes 32 to 35 are not kept.
                saveRecord(gameState, 32);
            }
        } else {
            instance.gameState[33] = 0;
        }
        previousCode = 0;
        // The default scene clears the return stack. Any other scene is entered with a push, so
        // going back leads to the scene whose number is in selectedSlot.
        if (i == 0x80000000) {
            enterScene(0x80000000, 0);
        } else {
            enterScene(i, 1);
        }
        drawState = 0;
        phase = 0;
    }

    /**
     * Stops sound and, unless the game is quitting, drops the level arrays and the sprite store
     * before the sub-screen starts.
     */
    void endLevel() {
        phase = 2;
        ready = false;
        backgroundImage = null;
        overlayImage = null;
        instance.stopCurrentPlayer();
        if (instance.quit) {
            return;
        }
        clearItems();
        itemCodes = null;
        itemFlags = null;
        itemY = null;
        itemX = null;
        itemTexts = null;
        stackArray = null;
        layoutTable = null;
        scriptTable = null;
        instance.setCapacity(0, 0);
        instance.releaseData();
        System.gc();
    }

    void paintLevel(Graphics g) {
        if (wasHidden) {
            redrawFlags = 65535;
            wasHidden = false;
        }
        if (!ready) {
            return;
        }
        int i = 0;
        // i and j are the sprite numbers of the bottom-left and bottom-right corner icons, and -1
        // draws none. The right icon is 2 when there is nothing to go back to or in mode 4, and 1
        // otherwise; mode 3 shows neither icon.
        int j = 1;
        if (stackTop == 0 || mode == 4) {
            j = 2;
        }
        if (mode == 3) {
            i = -1;
            j = -1;
        }
        if ((redrawFlags & 1) == 1) {
            redrawFlags &= ~1;
            // From the second tick on, mode 1 skips the white fill and only redraws the background
            // image over the old frame.
            if (mode == 1 && tick >= 1) {
                g.drawImage(backgroundImage, 0, 0, 0);
                drawState = 3;
            } else {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(backgroundImage, 0, 0, 0);
            }
            if (i >= 0) {
                instance.drawFrame(g, 0, 320 - instance.getSpriteHeight(0), i, 0, null);
            }
            if (j >= 0) {
                instance.drawFrame(g, 240 - instance.getSpriteWidth(0), 320 - instance.getSpriteHeight(0), j, 0, null);
            }
        }
        if ((redrawFlags & 4) == 4) {
            redrawFlags &= ~4;
            drawItems(g);
        }
        if (mode == 1) {
            // Sprite 245 shows that earlier lines exist, and 246 shows that later lines exist.
            // With visibleCount 12, scrollOffset runs from 0 to -4.
            if (scrollOffset < 0) {
                instance.drawFrame(g, 94, 299, 245, 0, null);
            }
            if (scrollOffset > -(visibleCount - 8)) {
                instance.drawFrame(g, 123, 299, 246, 0, null);
            }
        }
        onTick();
        tick++;
    }

    /**
     * Returns 3 to leave the level for the sub-screen, 1 to quit the game, and 0 to stay.
     */
    byte updateLevel() {
        // Checked before inputReady, so the update after mode 3 sets this flag already returns 3.
        if (exitRequested) {
            ready = false;
            return 3;
        }
        if (!instance.inputReady) {
            return 0;
        }
        // The first update with input allowed only marks the scene ready and starts player 6,
        // except in mode 3. Keys take effect from the next update.
        if (!ready) {
            ready = true;
            if (mode != 3) {
                instance.playPlayer(6);
            }
            return 0;
        }
        if (mode == 2 && (instance.keysDown & 0x80) != 0) {
            enterScene(0, 2);
            return 0;
        }
        if (mode == 1) {
            // Bits 2 and 8 scroll one line forward and bits 1 and 4 scroll one line back, within
            // the limits shown by the arrows. Bits 16 and 128 go back a scene.
            if ((instance.keysDown & 10) != 0 && scrollOffset > -(visibleCount - 8)) {
                scrollOffset--;
                redrawFlags |= 65535;
            }
            if ((instance.keysDown & 5) != 0 && scrollOffset < 0) {
                scrollOffset++;
                redrawFlags |= 65535;
            }
            if ((instance.keysDown & 0x90) != 0) {
                enterScene(0, 2);
                return 0;
            }
        }
        if (mode == 0) {
            // Bits 2 and 8 move to the next row and bits 1 and 4 to the previous one, wrapping
            // around: with 4 rows, moving on from row 3 returns to row 0.
            if ((instance.keysDown & 10) != 0) {
                setItemSelected((byte) 0, cursor);
                cursor++;
                if (cursor >= itemCount) {
                    cursor = 0;
                }
                setItemSelected((byte) 1, cursor);
            }
            if ((instance.keysDown & 5) != 0) {
                setItemSelected((byte) 0, cursor);
                cursor--;
                if (cursor < 0) {
                    cursor = itemCount - 1;
                }
                setItemSelected((byte) 1, cursor);
            }
            // Bit 16 or 128 runs the script of the highlighted row's item code.
            if ((instance.keysDown & 0x90) != 0) {
                byte byte0 = runScript(itemCodes[cursor], scriptTable);
                // A script that sets gameState[35] asks for a new draw. When gameState[33] is 3, a
                // shuffled order of 1 to 7 fills bytes 11 to 17 and the first value goes into
                // gameState[6]; otherwise gameState[6] gets one random value from 1 to 7.
                if (instance.gameState[35] == 1) {
                    instance.gameState[35] = 0;
                    if (instance.gameState[33] == 3) {
                        boolean flag = false;
                        for (int l = 0; l < 7; l++) {
                            instance.gameState[11 + l] = 0;
                        }

                        // random order of the seven opponents, without repeats
                        for (int i1 = 0; i1 < 7; i1++) {
                            while (instance.gameState[11 + i1] == 0) {
                                boolean flag1 = false;
                                // Draws a value from 1 to 7. A value already in an earlier byte is
                                // rejected, and the while loop draws again until this byte is
                                // filled.
                                byte byte1 = (byte) (1 + (random.nextInt() & 0xff) % 7);
                                for (int j1 = 0; j1 < i1; j1++) {
                                    if (instance.gameState[11 + j1] == byte1) {
                                        flag1 = true;
                                    }
                                }

                                if (!flag1) {
                                    instance.gameState[11 + i1] = byte1;
                                }
                            }
                        }

                        instance.gameState[6] = instance.gameState[11];
                    } else {
                        byte byte2 = (byte) ((random.nextInt() & 0xff) % 7);
                        instance.gameState[6] = (byte) (byte2 + 1);
                    }
                }
                // Result 1 means the script chose nextScene, which is entered with a push so that
                // going back returns here.
                if (byte0 == 1) {
                    enterScene(nextScene, 1);
                    // pendingPops, set by a script, removes that many of the newest return entries
                    // after the push, stopping at zero.
                    if (pendingPops != 0) {
                        stackTop -= pendingPops;
                        if (stackTop < 0) {
                            stackTop = 0;
                        }
                        pendingPops = 0;
                    }
                    return 0;
                }
            }
        } else if (mode == 3) {
            // Locks input for 1500 ms. exitRequested makes the next update return 3.
            instance.startTimer(1500);
            exitRequested = true;
            return 0;
        } else if (mode == 4) {
            if ((instance.keysDown & 0x90) != 0) {
                // Key bits 0x90 continue: scene 5 follows unless level is 6 or gameState[32] is
                // nonzero, in which case scene 0 follows. Bit 0x100 always goes to scene 0.
                if (instance.gameState[32] == 0) {
                    if (level == 6) {
                        enterScene(0x80000000, 0);
                    } else {
                        enterScene(0x80000005, 0);
                    }
                } else {
                    enterScene(0x80000000, 0);
                }
                return 0;
            }
            if ((instance.keysDown & 0x100) != 0) {
                enterScene(0x80000000, 0);
                return 0;
            }
        }
        // Key bit 0x100 goes back one scene. With nothing to go back to, or while gameState[10] is
        // 0, it returns 1 instead and updateFrame quits.
        if (mode != 3 && mode != 4 && (instance.keysDown & 0x100) != 0) {
            if (instance.gameState[10] == 0) {
                return 1;
            }
            if (stackTop == 0) {
                return 1;
            }
            enterScene(0, 2);
        }
        return 0;
    }

    /**
     * j = 0 enters scene code i and clears the return stack, j = 1 saves the cursor and pushes the
     * current scene, and j = 2 saves the cursor and ignores i, popping the scene to return to.
     */
    void enterScene(int i, int j) {
        clearItems();
        visibleCount = 0;
        switch (j) {
            case 0:
                stackTop = 0;
                break;

            case 1:
                savedCursors[selectedSlot] = cursor;
                stackArray[stackTop++] = selectedSlot | 0x80000000;
                break;

            case 2:
                savedCursors[selectedSlot] = cursor;
                // The popped entry is a full scene code, since a push adds the high bit to the
                // scene number.
                i = stackArray[--stackTop];
                break;
        }
        int k = 0;
        // Linear search for the entry equal to the scene code. The word after it is the scene
        // header.
        do {
            if (k >= layoutTable.length || layoutTable[k++] == i) {
                break;
            }
        } while (true);
        // The low four bits give the mode, and bits 4 to 7 choose the starting cursor. 15 restores
        // the saved cursor, 14 reads gameState at the index in bits 8 to 11, and any other value
        // is the row itself.
        int l = layoutTable[k++];
        mode = l & 0xf;
        currentScene = i;
        int i1;
        while ((i1 = layoutTable[k++]) != -1) {
            // The low 12 bits are the item code. In modes 1 and 2, setupItem may add several rows
            // for one word.
            itemCodes[itemCount] = (short) (i1 & 0xfff);
            setupItem(itemCount, i1);
            itemCount++;
        }
        selectedSlot = i & 0x7fffffff;
        // Index -1 clears the highlight of every row before the cursor is placed.
        setItemSelected((byte) 0, -1);
        if (mode == 0) {
            // Centres the list. With 4 rows the first row sits at (186 - 104) / 2 + 98 + 6 = 145,
            // and rows are 26 px apart.
            scrollOffset = (186 - 26 * itemCount) / 2 + 98 + 6;
            for (int j1 = 0; j1 < itemCount; j1++) {
                itemY[j1] = (short) (26 * j1);
            }

            if ((l & 0xf0) >> 4 == 15) {
                cursor = savedCursors[selectedSlot];
            } else if ((l & 0xf0) >> 4 == 14) {
                cursor = instance.gameState[(l & 0xf00) >> 8];
            } else {
                cursor = (l & 0xf0) >> 4;
            }
            // Coming from scene 0 straight into scene 2 puts the cursor on row 3.
            if (previousCode == 0x80000000 && i == 0x80000002) {
                cursor = 3;
            }
            if (i == 0x80000008) {
                cursor = instance.gameState[9];
            }
            setItemSelected((byte) 1, cursor);
        }
        if (mode == 1) {
            scrollOffset = 0;
        }
        redrawFlags |= 65535;
        previousCode = i;
        // Reaching the list of scene 0 ends any round sequence by clearing gameState[33].
        if (mode == 0 && i == 0x80000000) {
            instance.gameState[33] = 0;
        }
    }

    void clearItems() {
        while (itemCount > 0) {
            itemCount--;
            // Clears highlight and text. The other row arrays are overwritten by the next scene.
            itemFlags[itemCount] = 0;
            itemTexts[itemCount] = null;
        }
    }

    /**
     * Item word j holds the item code in bits 0-11, the string index in bits 12-22 and a gameState
     * index in bits 23-28. Bits 29-31 give the suffix kind: 1 appends the number gameState[l], and
     * 2 or 3 append a string looked up through offOnNames or settingNames. Modes 1 and 2 ignore i
     * and word-wrap the text into as many rows as it needs, starting at itemCount.
     */
    void setupItem(int i, int j) {
        int k = (j & 0x7ff000) >> 12;
        int l = (j & 0x1f800000) >> 23;
        if (mode == 1 || mode == 2) {
            // word-wrap the text into lines narrower than 235 pixels
            int i1 = itemCount;
            String s = instance.getString(k);
            boolean flag = false;
            boolean flag1 = false;
            boolean flag2 = false;
            boolean flag3 = false;
            String s1 = "";
            String s3 = "";
            int i3 = 1;
            int i4 = 1;
            // The first row's y is 125 plus 22 px for each row already in the scene, and later
            // rows follow 22 px apart.
            int j4 = 125 + i1 * 22;
            int k4 = 0;
            while (!flag3) {
                char c = s.charAt(k4);
                switch (c) {
                    // The middle dot is stored as '#'.
                    case '\u00b7':
                        s1 += '#';
                        break;

                    case ' ':
                        flag = true;
                        break;

                    // A tab ends the word and sets x 31 for this row and the rows after it.
                    case '\t':
                        flag = true;
                        i4 = 31;
                        i3 = 31;
                        break;

                    // A newline ends both the word and the row, and later rows go back to x 1.
                    case '\n':
                        flag1 = true;
                        flag = true;
                        i4 = 1;
                        break;

                    default:
                        s1 += c;
                        break;
                }
                // The last character ends the word and the row and stops the loop.
                if (k4 == s.length() - 1) {
                    flag1 = true;
                    flag = true;
                    flag3 = true;
                }
                // Loops until the word is placed. A word that still fits stays on the row; one
                // that would reach 235 px flushes the row through flag2 and is tried again on an
                // empty row. For example, with "aaa bbb" fitting and "aaa bbb ccc" too wide, "aaa
                // bbb" becomes a row and "ccc" starts the next one.
                while (flag || flag1 || flag2) {
                    if (flag) {
                        String s2 = s3;
                        if (s3.length() == 0) {
                            s3 = s1;
                        } else {
                            s3 = s3 + " " + s1;
                        }
                        if (instance.measureText(s3, 1, 0, 3) < 235) {
                            s1 = "";
                            flag = false;
                            if (flag3) {
                                flag1 = true;
                            }
                        } else {
                            s3 = s2;
                            flag2 = true;
                        }
                    }
                    if (flag1 || flag2) {
                        itemTexts[i1] = s3;
                        itemX[i1] = (short) i3;
                        itemY[i1] = (short) j4;
                        j4 += 22;
                        i1++;
                        s3 = "";
                        visibleCount++;
                        if (flag2) {
                            flag2 = false;
                        } else {
                            flag1 = false;
                        }
                        // i4 holds the x for the row after a flush.
                        i3 = i4;
                    }
                }

                k4++;
            }
            // One less than the rows written, because enterScene adds one after each setupItem
            // call.
            itemCount = i1 - 1;
        } else {
            switch (j & 0xe0000000) {
                case 0x20000000:
                    itemTexts[i] = instance.getString(k) + " " + instance.gameState[l];
                    break;

                case 0x40000000:
                    itemTexts[i] = instance.getString(k) + " " + instance.getString(offOnNames[instance.gameState[l]]);
                    break;

                case 0x60000000:
                    itemTexts[i] = instance.getString(k) + " " + instance.getString(settingNames[instance.gameState[l]]);
                    break;

                default:
                    itemTexts[i] = instance.getString(k);
                    break;
            }
            // Centres the row: a text 100 px wide starts at x 70.
            itemX[i] = (short) (0 + (240 - instance.measureText(itemTexts[i], 1, 0, 3)) / 2);
        }
    }

    // runs the script of the given code; the top four bits of each entry select the operation
    byte runScript(int i, int ai[]) {
        // Scans ai for the entry equal to i, then runs from that entry up to the next -1. The
        // matched entry passes through the switch too, but an item code has its top four bits zero
        // and does nothing. Word layout: bits 28-31 opcode, bits 8-15 a gameState index or scene
        // number, bits 0-7 a byte value, bits 0-27 a wide operand. Opcodes 1, 2 and 3 form IF
        // gameState[a] == b / ELSE / END blocks, nested up to ten deep in aflag. Actions run only
        // while flag is true. Result: 1 when a scene change is requested through nextScene, 5
        // after opcode 9, 0 otherwise, and 6 when no entry equals i.
        int j = 0;
        boolean aflag[] = new boolean[10];
        for (int k = 0; k < 10; k++) {
            aflag[k] = true;
        }

        boolean flag = true;
        byte byte0 = 0;
        for (int l = 0; l < ai.length; l++) {
            if (ai[l] != i) {
                continue;
            }
            for (; ai[l] != -1; l++) {
                int i1 = ai[l] & 0xfffffff;
                int j1 = (ai[l] & 0xff00) >> 8;
                byte byte1 = (byte) (ai[l] & 0xff);
                int k1 = ai[l] & 0xf0000000;
                switch (k1) {
                    case 0x10000000:
                        // Saves the enclosing state before testing. An IF inside a false branch
                        // stays false whatever its test.
                        aflag[j++] = flag;
                        if (flag) {
                            flag = instance.gameState[j1] == byte1;
                        }
                        break;

                    case 0x20000000:
                        // ELSE flips the state only when the enclosing block was running.
                        if (aflag[j - 1]) {
                            flag = !flag;
                        }
                        break;

                    case 0x30000000:
                        // END restores the state saved by the matching IF.
                        j--;
                        flag = aflag[j];
                        break;
                }
                if (!flag) {
                    continue;
                }
                switch (k1) {
                    case 0x80000000:
                        // Writes the byte and saves the first 32 bytes straight away.
                        instance.gameState[j1] = byte1;
                        saveRecord(gameState, 32);
                        break;

                    case 0x90000000:
                        byte0 = 5;
                        break;

                    case 0xa0000000:
                        // Rebuilds the highlighted row's text from the string in the operand and
                        // then forces a full redraw.
                        setupItem(cursor, i1 << 12);
                        redrawFlags |= 65535;
                        break;

                    case 0xb0000000:
                        pendingPops = i1;
                        break;

                    case 0xc0000000:
                        instance.playPlayer(6);
                        break;

                    case 0xd0000000:
                        instance.stopCurrentPlayer();
                        break;

                    case 0xe0000000:
                        instance.vibrate(333);
                        break;

                    case 0xf0000000:
                        // Goes back one scene from inside the script.
                        enterScene(0, 2);
                        break;

                    // Stops the script early with the result so far.
                    case 0x40000000:
                        return byte0;

                    case 0x50000000:
                        // Copies one gameState byte to another without saving.
                        instance.gameState[j1] = instance.gameState[byte1];
                        break;

                    case 0x70000000:
                        byte0 = 1;
                        nextScene = j1 | 0x80000000;
                        break;

                    default:
                        break;
                }
            }

            return byte0;
        }

        return 6;
    }

    void setItemSelected(byte byte0, int i) {
        if (i == -1) {
            int j = itemCount;
            while (j > 0) {
                j--;
                setItemFlag(j, byte0);
            }
        } else {
            setItemFlag(i, byte0);
        }
    }

    /**
     * j = 1 sets the highlight bit and j = 0 clears it, and both set every redraw bit. Other
     * values change nothing.
     */
    void setItemFlag(int i, int j) {
        if (j == 0) {
            itemFlags[i] &= ~0x80;
            redrawFlags |= 0xffff;
            return;
        }
        if (j == 1) {
            itemFlags[i] |= 0x80;
            redrawFlags |= 0xffff;
        }
    }

    void drawItems(Graphics g) {
        int j = 0;
        for (int k = 0; k < itemCount; k++) {
            if (mode == 1) {
                // Rows of mode 1 move in whole 22 px lines and are drawn 22 px above their stored
                // y. At scrollOffset 0, rows 0 to 7 (y 125 to 279) are drawn and row 8 at 301 is
                // not, which is why the scroll limit is visibleCount - 8.
                if (itemY[k] + scrollOffset * 22 >= 300 || itemY[k] + scrollOffset * 22 < 124) {
                    continue;
                }
                instance.drawText(g, itemTexts[k], itemX[k], itemY[k] + scrollOffset * 22 - 22, 1, 0, 3, null);
                continue;
            }
            if (mode != 0) {
                continue;
            }
            String s = itemTexts[k];
            int l = itemX[k];
            // The highlighted row gets a dark 236x20 bar under a lighter 235x19 bar, which leaves
            // a one-pixel dark edge on the right and bottom.
            if ((itemFlags[k] & 0x80) != 0) {
                g.setColor(0x68706e);
                instance.fillSlant(g, 2, scrollOffset + itemY[k], 236, 20, 1);
                g.setColor(0xc8d8d4);
                instance.fillSlant(g, 2, scrollOffset + itemY[k], 235, 19, 1);
            }
            instance.drawText(g, s, l, itemY[k] + scrollOffset + 3 - 2, 1, 0, 3, null);
        }

        // With a top of 98 and a step of (320 - 98) / 6 = 37, the four lines sit at y 98, 172, 209
        // and 246. Which strings appear depends on gameState[33].
        if (mode == 3) {
            if (instance.gameState[33] == 3) {
                int i1 = 98;
                int j1 = (320 - i1) / 6;
                drawCenteredText(g, instance.getString(roundNames[instance.gameState[19]]), i1 + j1 * 0);
                drawCenteredText(g, instance.getString(playerNames[instance.gameState[5]]), i1 + j1 * 2);
                drawCenteredText(g, instance.getString(93), i1 + j1 * 3);
                drawCenteredText(g, instance.getString(playerNames[gameState[11 + instance.gameState[19]]]), i1 + j1 * 4);
            } else if (instance.gameState[33] == 2) {
                int k1 = 98;
                int l1 = (320 - k1) / 6;
                drawCenteredText(g, instance.getString(playerNames[instance.gameState[5]]), k1 + l1 * 0);
                drawCenteredText(g, instance.getString(93), k1 + l1 * 1);
                drawCenteredText(g, instance.getString(playerNames[instance.gameState[6]]), k1 + l1 * 2);
                drawCenteredText(g, instance.getString(204), k1 + l1 * 4);
            } else {
                drawCenteredText(g, instance.getString(204), 160);
            }
        } else if (mode == 4) {
            // The step is (288 - 98) / 5 = 38, so the three lines land at 98, 136 and 174. The
            // strings depend on gameState[32] and on whether level is 6.
            if (instance.gameState[33] == 3) {
                int i2;
                int j2;
                int k2;
                if (instance.gameState[32] == 0) {
                    if (level == 6) {
                        i2 = 120;
                        j2 = 123;
                        k2 = 126;
                    } else {
                        i2 = 102;
                        j2 = 105;
                        k2 = 108;
                    }
                } else {
                    i2 = 111;
                    j2 = 114;
                    k2 = 117;
                }
                int l2 = 98;
                int i3 = (288 - l2) / 5;
                drawCenteredText(g, instance.getString(i2), l2 + i3 * 0);
                drawCenteredText(g, instance.getString(j2), l2 + i3 * 1);
                drawCenteredText(g, instance.getString(k2), l2 + i3 * 2);
            }
        } else if (mode == 2) {
            // Fixed text lines, 21 px apart.
            drawCenteredText(g, "TennisCup", 160);
            drawCenteredText(g, "STUDIO", 181);
            drawCenteredText(g, "1.0.8.de.en.fr", 202);
            drawCenteredText(g, "www.studio.example", 223);
        }
    }

    void drawCenteredText(Graphics g, String s, int i) {
        // Centres on the 240 px width: a 60 px text starts at x 90.
        instance.drawText(g, s, (240 - instance.measureText(s, 1, 0, 3)) / 2, i, 1, 0, 3, null);
    }

    void onTick() {
    }

    void fillRect(Graphics g, int i, int j, int k, int l) {
        g.fillRect(i, j, k, l);
    }

    /**
     * Draws i1 rectangles, each 2 px wider, 2 px shorter and 1 px lower than the last, which cuts
     * the corners. With i1 = 1 it is a plain i, j, k, l rectangle; with i1 = 2 and k = 10 it draws
     * 8 px wide at i + 1 and then 10 px wide at i.
     */
    void fillSlant(Graphics g, int i, int j, int k, int l, int i1) {
        i--;
        k += 2;
        int j1 = i + i1;
        int k1 = k - (i1 << 1);
        for (int l1 = 0; l1 < i1; l1++) {
            fillRect(g, j1, j, k1, l);
            l -= 2;
            k1 += 2;
            j1--;
            j++;
        }
    }

    void loadTitle() {
        // Loads only sprite file "3" and decodes its images at once.
        setCapacity(8, 0x1600);
        releaseData();
        titleSpriteBase = addSpriteFile("3");
        buildSpriteTables();
        createImages();
        frames = new Image[4];
        for (int i = 0; i < 4; i++) {
            // Renders sprites 1 to 4 into 32x32 tiles and keeps immutable copies of them for the
            // title background.
            frames[i] = Image.createImage(32, 32);
            drawFrame(frames[i].getGraphics(), 0, 0, 1 + i, 0, null);
            frames[i] = Image.createImage(frames[i]);
        }

        titleImage = loadImage("/11");
        // The title sequence starts at stage 3 with an 11000 ms timer.
        setStage(3, 11000);
        transitionPending = false;
    }

    void setStage(int i, int j) {
        stage = i;
        startTimer(j);
    }

    void releaseFrames() {
        frames = null;
    }

    /**
     * Stage 3 shows the tile animation until a key arrives or its timer ends. Stage 4 switches to
     * stage 1 with a 4000 ms timer and marks the level for loading. Stage 1 loads the level, then
     * waits for a key or its timer and passes through 2 to 0, which returns 2 so updateFrame shows
     * the level.
     */
    byte updateStage() {
        switch (stage) {
            case 0:
                startTimer(0);
                titleImage = null;
                return 2;

            case 1:
            case 3:
                // Player 0 starts on the first loop frame only, and nothing else happens before
                // frame 2.
                if (frameNum == 1) {
                    playPlayer(0);
                }
                if (frameNum <= 1) {
                    break;
                }
                // The title sprites are released and the level is loaded while titleImage stays
                // available for painting.
                if (transitionPending) {
                    releaseData();
                    releaseFrames();
                    transitionPending = false;
                    startLevel();
                }
                // Waits until the timer has run out or some key bit in 0x1ff arrives in this
                // frame.
                if (!inputReady && (keysDown & 0x1ff) == 0) {
                    break;
                }
                stopCurrentPlayer();
                stage++;
                break;

            case 2:
                setStage(0, 0);
                break;

            case 4:
                setStage(1, 4000);
                transitionPending = true;
                break;

            case 5:
                if (frameNum > 175) {
                    frameNum = 0;
                    stage = 1;
                }
                break;

            default:
                break;
        }
        return 0;
    }

    /**
     * Four copies in colour k, shifted 1 px left, right, up and down, form an outline, and the
     * text in colour l goes on top. The anchor is BOTTOM | LEFT, so (i, j) is the bottom-left
     * corner.
     */
    void drawOutlinedText(Graphics g, String s, int i, int j, int k, int l, Font font) {
        g.setFont(font);
        g.setColor(k);
        g.drawString(s, i - 1, j, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(s, i + 1, j, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(s, i, j - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(s, i, j + 1, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(l);
        g.drawString(s, i, j, Graphics.BOTTOM | Graphics.LEFT);
    }

    void paintStage(Graphics g) {
        switch (stage) {
            case 1:
            case 2:
                // The title image is centred on the bottom edge, and string 204 is drawn outlined
                // near the bottom-left corner.
                g.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 320 - titleImage.getHeight(), 0);
                drawOutlinedText(g, instance.getString(204), 4, 314 - (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1), 0, 0xffffff, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                break;

            case 3:
            case 4:
                int j = randomInt(15) + 1;
                // j is from 1 to 16 and frameNum % j is below j, so k is 0 or 1. k switches the
                // sprites' random jitter on or off.
                int k = (((frameNum % j) * 2) / j);
                // An 8 by 11 grid of 32 px tiles. Each tile shows (frameNum + row + column) & 3,
                // so the pattern shifts diagonally every frame.
                for (int l = 0; l < 11; l++) {
                    int i1 = frameNum + l;
                    for (int j1 = 0; j1 < 8; j1++) {
                        g.drawImage(frames[i1++ & 3], j1 * 32, l * 32, 0);
                    }

                }

                g.setColor(0x99aa00);
                // Lines on every second pixel row from 0 to 318.
                for (int k1 = 0; k1 < 160; k1++) {
                    g.drawLine(0, k1 * 2, 240, k1 * 2);
                }

                // Sprite 0 is skipped on frames that are a multiple of a fresh 30 to 35, and
                // sprite 5 on multiples of a fresh 20 to 26, so both flicker.
                if (frameNum % (30 + randomInt(5)) != 0) {
                    drawFrame(g, 30 + randomInt(4) * k, 140 + randomInt(3) * k, 0, 0, null);
                }
                if (frameNum % (20 + randomInt(6)) != 0) {
                    drawFrame(g, 140 + randomInt(2) * k, 300 + randomInt(1) * k, 5, 0, null);
                }
                break;

            default:
                return;
        }
    }

    /**
     * Returns a value from 0 to i inclusive, so randomInt(15) gives 0 to 15.
     */
    public int randomInt(int i) {
        int j = random.nextInt();
        if (j < 0) {
            j = -j;
        }
        return j % (i + 1);
    }

    void setCapacity(int i, int j) {
        capacity = i;
        allocateArrays();
    }

    /**
     * Capacity-sized arrays hold animated slots. The text records always number twenty.
     */
    void allocateArrays() {
        freeIds = new int[capacity];
        reverseIds = new int[capacity];
        drawOrder = new int[capacity];
        activeCount = 0;
        posX = new int[capacity];
        posY = new int[capacity];
        zOrder = new int[capacity];
        spriteFlags = new int[capacity];
        animIndex = new short[capacity];
        frameIndex = new short[capacity];
        frameTimer = new short[capacity];
        frameSpeed = new short[capacity];
        spriteTexts = new String[20];
        spriteAttr = new byte[20];
        spriteSlot = new short[20];
        spriteOffset = new int[20];
        freeSlots = new short[20];
        spriteWidth = new short[20];
        spriteHeight = new short[20];
        spriteStyle = new short[20];
        spriteFontSize = new short[20];
        spriteSlotOf = new short[capacity];
        // freeSlots is a stack of the twenty text records, and popFreeSlot hands out record 19
        // first.
        freeTop = 19;
        for (short word0 = 0; word0 < 20; word0++) {
            freeSlots[word0] = word0;
        }

        for (short word1 = 0; word1 < capacity; word1++) {
            spriteSlotOf[word1] = 0x800;
        }

        for (int i = 0; i < capacity; i++) {
            freeIds[i] = i;
            reverseIds[i] = i;
            // Every slot starts with flag 0x8000 and with its id at its own position in freeIds.
            spriteFlags[i] = 0x8000;
        }

    }

    /**
     * Forgets the registered sprite files and resources and drops the decoded tables. spriteStarts
     * is recreated for up to four files.
     */
    void releaseData() {
        resetSpriteTables();
        resetResourceTables();
        spriteImage = null;
        imageShiftY = null;
        imageLoaded = null;
        imageBytes = null;
        images = null;
        animFlags = null;
        animStart = null;
        animEnd = null;
        frameDurations = null;
        frameOffsets = null;
        frameSprite = null;
        spriteWidths = null;
        spriteHeights = null;
        offsetX = null;
        offsetY = null;
        spriteStarts = new short[4];
    }

    /**
     * Registers a sprite file and returns its bases packed as sprite base << 16 | animation base.
     * setFrame and addTextSprite add file-local numbers to these. spriteFiles has four entries, so
     * four files per reset.
     */
    int addSpriteFile(String s) {
        // The bases are taken before the counts grow: after a first file of 5 animations and 12
        // sprites, the second file returns 12 << 16 | 5.
        int i = (animCount & 0xffff) | (spriteCount << 16);
        DataInputStream datainputstream = openStream(s, 0);
        readShort(datainputstream);
        short word0 = readShort(datainputstream);
        short word1 = readShort(datainputstream);
        short word2 = readShort(datainputstream);
        animCount += word0;
        frameCount += word1;
        spriteCount += word2;
        short word3 = readShort(datainputstream);
        imageCount += word3;
        closeStream(datainputstream);
        spriteFiles[spriteFileCount++] = s;
        return i;
    }

    /**
     * Must follow addSpriteFile for every file, because the summed counts size the arrays. Per
     * file: one skipped short; the animation, frame, sprite and image counts; image blobs, each
     * with a short length; then the sprites, then the animations. File-local numbers become global
     * by adding the running bases. The counters are reset at the end, so files have to be
     * registered again before the next build.
     */
    void buildSpriteTables() {
        // i counts frames, l counts animations, word0 counts images and word1 counts sprites
        // across all files.
        int i = 0;
        int l = 0;
        short word0 = 0;
        short word1 = 0;
        animFlags = new int[animCount];
        animStart = new short[animCount];
        animEnd = new short[animCount];
        frameDurations = new short[frameCount];
        frameOffsets = new short[frameCount][2];
        frameSprite = new short[frameCount];
        spriteWidths = new short[spriteCount];
        spriteHeights = new short[spriteCount];
        offsetX = new short[spriteCount];
        offsetY = new short[spriteCount];
        spriteImage = new short[spriteCount];
        imageShiftY = new short[spriteCount];
        imageBytes = new byte[imageCount][];
        imageLoaded = new boolean[imageCount];
        for (int j = 0; j < spriteFileCount; j++) {
            DataInputStream datainputstream = openStream(spriteFiles[j], 0);
            readShort(datainputstream);
            short word2 = readShort(datainputstream);
            readShort(datainputstream);
            short word3 = readShort(datainputstream);
            short word4 = readShort(datainputstream);
            // Image base of this file, added to its file-local image numbers.
            short word5 = word0;
            for (int k = 0; k < word4; k++) {
                short word6 = readShort(datainputstream);
                imageBytes[word0] = new byte[word6];
                readBytes(datainputstream, imageBytes[word0]);
                imageLoaded[word0] = false;
                word0++;
            }

            spriteStarts[j] = word1;
            // Sprite base of this file, used for sprite copies and for the sprite numbers of
            // frames.
            short word7 = word1;
            for (int i1 = 0; i1 < word3; i1++) {
                short word8 = readShort(datainputstream);
                if ((word8 & 0x4000) == 0x4000) {
                    // copy of an earlier sprite of the same file
                    int j1 = (short) ((word8 & ~0x4000) + word7);
                    spriteWidths[word1] = spriteWidths[j1];
                    spriteHeights[word1] = spriteHeights[j1];
                    offsetX[word1] = offsetX[j1];
                    offsetY[word1] = offsetY[j1];
                    spriteImage[word1] = spriteImage[j1];
                    imageShiftY[word1] = imageShiftY[j1];
                } else {
                    // A new sprite record has its image shift, width, height and x and y offsets
                    // after the image number.
                    short word10 = readShort(datainputstream);
                    spriteWidths[word1] = readShort(datainputstream);
                    spriteHeights[word1] = readShort(datainputstream);
                    offsetX[word1] = readShort(datainputstream);
                    offsetY[word1] = readShort(datainputstream);
                    spriteImage[word1] = (short) (word8 + word5);
                    imageShiftY[word1] = word10;
                }
                word1++;
            }

            for (int k1 = 0; k1 < word2; k1++) {
                // The animation header's high byte is the frame count, and a low byte of 1 marks a
                // looping animation.
                short word12 = readShort(datainputstream);
                int i2 = (word12 & 0xff00) >> 8;
                int j2 = word12 & 0xff;
                animFlags[l] = 0;
                if (j2 == 1) {
                    animFlags[l] |= 1;
                }
                animStart[l] = (short) i;
                // animEnd is inclusive: 4 frames starting at frame 10 end at 13.
                animEnd[l] = (short) (animStart[l] + i2 - 1);
                for (int k2 = 0; k2 < i2; k2++) {
                    // Each frame is a short of signed x and y offset bytes, then a short with the
                    // file-local sprite in the high byte and the duration in the low byte.
                    short word15 = readShort(datainputstream);
                    byte byte0 = (byte) ((word15 & 0xff00) >> 8);
                    byte byte1 = (byte) (word15 & 0xff);
                    short word16 = readShort(datainputstream);
                    short word17 = (short) ((word16 & 0xff00) >> 8);
                    int l2 = word16 & 0xff;
                    if (k2 == i2 - 1 && (animFlags[l] & 1) == 0) {
                        l2 -= 256;
                    }
                    frameDurations[i] = (short) (l2 << 8);
                    frameOffsets[i][0] = byte0;
                    frameOffsets[i][1] = byte1;
                    frameSprite[i] = (short) (word17 + word7);
                    i++;
                }

                l++;
            }

            closeStream(datainputstream);
        }

        resetSpriteTables();
    }

    /**
     * Returns the first frameData index of the resource. The second resource added gets 16,
     * because each one reserves 16 entries.
     */
    int addResource(String s, int i) {
        int j = resourceTotal;
        resourceTotal += 16;
        resourceFiles[resourceCount] = s;
        resourceIndexes[resourceCount++] = i;
        return j;
    }

    /**
     * Each resource is read at its stored start: a short count, then blocks each led by a short
     * length, placed from its multiple of 16.
     */
    void loadResources() {
        int i = 0;
        frameData = new byte[resourceTotal][];
        for (int j = 0; j < resourceCount; j++) {
            DataInputStream datainputstream = openStream(resourceFiles[j], resourceIndexes[j]);
            short word0 = readShort(datainputstream);
            for (int k = 0; k < word0; k++) {
                short word1 = readShort(datainputstream);
                frameData[k + i] = new byte[word1];
                readBytes(datainputstream, frameData[i + k]);
            }

            i += 16;
            closeStream(datainputstream);
        }

        resetResourceTables();
    }

    short getSpriteStart(int i) {
        return spriteStarts[i];
    }

    /**
     * Allocates a slot with flags i, sets animation k of the file whose base is j, and reports the
     * position to onSpriteMove.
     */
    int addSprite(int i, int j, int k, int l, int i1) {
        int j1 = allocateSlot(i);
        setFrame(j1, j, k);
        onSpriteMove(j1, l, i1);
        return j1;
    }

    /**
     * Takes the id at position activeCount in freeIds and records that position in reverseIds. Raw
     * (0x40000000) and text (0x10000000) sprites skip the animation reset, and every new slot
     * starts visible.
     */
    int allocateSlot(int i) {
        int j = freeIds[activeCount];
        reverseIds[j] = activeCount;
        spriteFlags[j] = i;
        if ((i & 0x40000000) != 0x40000000
                && (i & 0x10000000) != 0x10000000) {
            resetSlot(j);
        }
        showSprite(j);
        activeCount++;
        return j;
    }

    void setPosition(int i, int j, int k, int l) {
        posX[i] = j;
        posY[i] = k;
        zOrder[i] = l;
    }

    void resetSlot(int i) {
        resetFrame(i, 0);
        // Speed 256 moves a frame on once the timer reaches the frame's duration byte times 256
        // updates' worth.
        frameSpeed[i] = 256;
        updateSpriteFlags(i);
    }

    /**
     * The animation number is k plus the low half of j, the base returned by addSpriteFile.
     * Setting the same animation again keeps the current frame.
     */
    void setFrame(int i, int j, int k) {
        int l = k + (j & 0xffff);
        if (animIndex[i] != l) {
            animIndex[i] = (short) l;
            resetSlot(i);
        }
    }

    void resetFrame(int i, int j) {
        // j is a frame number within the current animation, so 0 is its first frame.
        frameIndex[i] = (short) (animStart[animIndex[i]] + j);
        frameTimer[i] = 0;
    }

    int getFrameOffset(int i) {
        return frameIndex[i] - animStart[animIndex[i]];
    }

    void onSpriteMove(int i, int j, int k) {
    }

    void loadFrameBytes(int i, int j, int k, int l) {
        // For each frame of animation i plus the file base, copies block l + k of frameData into
        // the frame's image from byte 33 onward, once per image. It must run before createImages,
        // which drops both byte arrays.
        int i1 = i + (j & 0xffff);
        int j1 = l + k;
        for (int k1 = animStart[i1]; k1 <= animEnd[i1]; k1++) {
            short word0 = spriteImage[frameSprite[k1]];
            if (!imageLoaded[word0]) {
                for (int i2 = 0; i2 < frameData[j1].length; i2++) {
                    imageBytes[word0][33 + i2] = frameData[j1][i2];
                }

                imageLoaded[word0] = true;
            }
        }

    }

    void setFrameSpeed(int i, int j) {
        frameSpeed[i] = (short) j;
    }

    void updateSpriteFlags(int i) {
        // Marks the sprite as animating. Bit 0x20000 is set from the start for a looping animation
        // and cleared for a one-shot, which updateSprites sets once the animation reaches its end.
        spriteFlags[i] |= 0x10000;
        if ((animFlags[animIndex[i]] & 1) != 0) {
            spriteFlags[i] |= 0x20000;
        } else {
            spriteFlags[i] &= ~0x20000;
        }
    }

    void setSpriteStopped(int i) {
        spriteFlags[i] &= ~0x10000;
        spriteFlags[i] |= 0x20000;
    }

    boolean isSpriteStopped(int i) {
        return (spriteFlags[i] & 0x20000) != 0;
    }

    /**
     * Frame count of the current animation, e.g. 4 for frames 10 to 13.
     */
    int getFrameCount(int i) {
        return animEnd[animIndex[i]] - animStart[animIndex[i]] + 1;
    }

    void showSprite(int i) {
        spriteFlags[i] |= 2;
    }

    void hideSprite(int i) {
        spriteFlags[i] &= ~2;
    }

    void drawSprites(Graphics g) {
        // Copies the live ids, which are then sorted by z so that freeIds keeps its order.
        for (int j = 0; j < activeCount; j++) {
            drawOrder[j] = freeIds[j];
        }

        sortByZ();
        for (int k = 0; k < activeCount; k++) {
            int l = drawOrder[k];
            if ((spriteFlags[l] & 2) == 0) {
                continue;
            }
            // Text sprites are drawn as strings at their aligned origin.
            if ((spriteFlags[l] & 0x10000000) == 0x10000000) {
                drawSprite(g, l, null);
                continue;
            }
            short word0;
            short word1;
            // Raw sprites treat frameIndex as a sprite number and draw it at the plain position
            // with no frame offset.
            if ((spriteFlags[l] & 0x40000000) == 0x40000000) {
                word0 = 0;
                word1 = frameIndex[l];
            } else {
                word0 = frameIndex[l];
                word1 = frameSprite[word0];
            }
            int i1;
            int j1;
            if ((spriteFlags[l] & 0x40000000) == 0x40000000) {
                i1 = posX[l];
                j1 = posY[l];
            } else {
                i1 = posX[l] + frameOffsets[word0][0];
                j1 = posY[l] + frameOffsets[word0][1];
            }
            drawFrame(g, i1, j1, word1, 0, null);
        }

    }

    /**
     * Timers are in 1/256 of a frame step: a duration byte of 3 becomes 768, which three additions
     * of speed 256 reach.
     */
    void updateSprites() {
        for (int j = 0; j < activeCount; j++) {
            int k = freeIds[j];
            // Only sprites that are both animating (0x10000) and visible (2) advance.
            if ((spriteFlags[k] & 0x10002) != 0x10002) {
                continue;
            }
            short word0 = frameDurations[frameIndex[k]];
            short word1 = animEnd[animIndex[k]];
            if (frameTimer[k] >= word0) {
                frameTimer[k] -= word0;
                frameIndex[k]++;
                // Past the last frame, a one-shot animation holds on that frame and stops, and a
                // looping one goes back to its first frame.
                if (frameIndex[k] > word1) {
                    if ((animFlags[animIndex[k]] & 1) == 0) {
                        frameIndex[k] = word1;
                        setSpriteStopped(k);
                        spriteFlags[k] |= 0x20000;
                    } else {
                        frameIndex[k] = animStart[animIndex[k]];
                    }
                }
            }
            frameTimer[k] += frameSpeed[k];
        }

    }

    /**
     * Bubble sort by descending z that stops after a pass without swaps. For z values 1, 5 and 3
     * the order becomes 5, 3, 1, so the z = 1 sprite is drawn last and ends on top.
     */
    void sortByZ() {
        for (int j = activeCount; --j >= 0;) {
            boolean flag = false;
            for (int k = 0; k < j; k++) {
                int l = drawOrder[k];
                int i1 = drawOrder[k + 1];
                if (zOrder[l] < zOrder[i1]) {
                    int j1 = drawOrder[k];
                    drawOrder[k] = drawOrder[k + 1];
                    drawOrder[k + 1] = j1;
                    flag = true;
                }
            }

            if (!flag) {
                return;
            }
        }

    }

    void resetSpriteTables() {
        spriteFiles = new String[4];
        spriteCount = 0;
        frameCount = 0;
        animCount = 0;
        spriteFileCount = 0;
        imageCount = 0;
    }

    void resetResourceTables() {
        resourceFiles = new String[4];
        resourceIndexes = new int[4];
        resourceTotal = 0;
        resourceCount = 0;
    }

    int getSpriteWidth(int i) {
        return spriteWidths[i];
    }

    int getSpriteHeight(int i) {
        return spriteHeights[i];
    }

    int addTextSprite(int i, int j, String s, int k) {
        // The high half of i is the sprite base of a sprite file, and the glyphs start j sprites
        // after it. spriteStyle is passed to drawText as the spacing, so -2 makes glyphs overlap
        // by 2 px.
        int l = j + ((i & 0xffff0000) >> 16);
        // Flagged as text, so allocateSlot skips the animation reset and drawSprites draws it
        // through drawSprite.
        int i1 = allocateSlot(k | 0x10000000);
        short word0 = popFreeSlot();
        spriteSlotOf[i1] = word0;
        spriteTexts[word0] = s;
        spriteOffset[word0] = l;
        spriteStyle[word0] = -2;
        spriteFontSize[word0] = 3;
        // Width is in the high half and height in the low half, both measured from origin 0.
        int j1 = computeSpriteSize(word0);
        spriteWidth[word0] = (short) (j1 >> 16);
        spriteHeight[word0] = (short) j1;
        spriteAttr[word0] = 0;
        return i1;
    }

    short getSpriteTextWidth(int i) {
        return spriteWidth[spriteSlotOf[i]];
    }

    short getSpriteTextHeight(int i) {
        return spriteHeight[spriteSlotOf[i]];
    }

    void setSpriteText(int i, String s) {
        // The size is measured again, so alignment in getSpriteOrigin follows the new text.
        short word0 = spriteSlotOf[i];
        spriteTexts[word0] = s;
        int j = computeSpriteSize(word0);
        spriteWidth[word0] = (short) (j >> 16);
        spriteHeight[word0] = (short) j;
    }

    void setSpriteAttr(int i, byte byte0) {
        short word0 = spriteSlotOf[i];
        // Only the low four alignment bits are kept.
        spriteAttr[word0] &= ~0xf;
        spriteAttr[word0] |= (byte0 & 0xf);
    }

    /**
     * Hands out the record at freeTop and moves down one. allocateArrays provides twenty records.
     */
    short popFreeSlot() {
        return freeSlots[freeTop--];
    }

    int computeSpriteSize(short word0) {
        return drawText(null, spriteTexts[word0], 0, 0, spriteStyle[word0], 0, spriteOffset[word0], null);
    }

    /**
     * Bit 4 centres vertically and bit 2 puts the bottom on posY; bit 8 centres horizontally and
     * bit 1 puts the right edge on posX. A 40x10 text with bits 8 and 2 at (100, 50) starts at
     * (80, 40).
     */
    int getSpriteOrigin(short word0, int i) {
        int j = posX[i];
        int k = posY[i];
        byte byte0 = (byte) (spriteAttr[word0] & 0xf);
        if ((byte0 & 4) == 4) {
            k -= spriteHeight[word0] >> 1;
        }
        if ((byte0 & 2) == 2) {
            k -= spriteHeight[word0];
        }
        if ((byte0 & 8) == 8) {
            j -= spriteWidth[word0] >> 1;
        }
        if ((byte0 & 1) == 1) {
            j -= spriteWidth[word0];
        }
        return j << 16 | (k & 0xffff);
    }

    void drawSprite(Graphics g, int i, byte abyte0[]) {
        short word0 = spriteSlotOf[i];
        int j = getSpriteOrigin(word0, i);
        drawText(g, spriteTexts[word0], j >> 16, j & 0xffff, spriteStyle[word0], 0, spriteOffset[word0], abyte0);
    }

    void setSpritesSuspended(boolean flag) {
        // true hides visible text sprites and marks them with bit 0x80000000, and false shows only
        // the ones so marked again.
        for (int j = 0; j < activeCount; j++) {
            int k = freeIds[j];
            if ((spriteFlags[k] & 0x10000000) != 0x10000000) {
                continue;
            }
            if (flag && (spriteFlags[k] & 2) == 2) {
                spriteFlags[k] &= ~2;
                spriteFlags[k] |= 0x80000000;
                continue;
            }
            if (!flag && (spriteFlags[k] & 0x80000000) == 0x80000000) {
                spriteFlags[k] &= ~0x80000000;
                spriteFlags[k] |= 2;
            }
        }

    }

    int measureText(String s, int i, int j, int k) {
        // Measures without drawing, since drawText draws nothing when g is null, and keeps the
        // right edge.
        return drawText(null, s, 0, 0, i, j, k, null) >> 16;
    }

    // draws the text with the bitmap font (or only measures it when g is null);
    // returns the right edge in the high half and the bottom edge in the low half
    int drawText(Graphics g, String s, int i, int j, int k, int l, int i1, byte abyte0[]) {
        if (s.length() == 0) {
            return 0;
        }
        int j1 = -1;
        short word0 = -1;
        int k1 = 0;
        boolean flag3 = true;
        boolean flag5 = false;
        boolean flag4 = false;
        // Glyph base: i1 plus the high half of l. Character c uses glyph base + (c - 32), plus 128
        // after an odd number of '\b' characters.
        int l1 = i1 + ((l & 0xffff0000) >> 16);
        int i2 = i;
        int j2 = s.length();
        int k2 = 0;
        int l2 = 0;
        do {
            char c = s.charAt(l2);
            switch (c) {
                case '\b':
                    k2 ^= 0x80;
                    break;

                // Tab and newline move down at the next glyph. After a tab the step is 6 + 3 - 1 =
                // 8 px; after a newline it is the new line's first glyph height + 2.
                case '\t':
                    flag5 = true;
                    flag3 = true;
                    flag4 = true;
                    break;

                case '\n':
                    flag5 = true;
                    flag3 = true;
                    flag4 = false;
                    break;

                // Carriage return goes back to the starting x without moving down.
                case '\r':
                    i2 = i;
                    flag3 = true;
                    break;

                default:
                    int i3 = l1 + (c - 32) + k2;
                    if (c != ' ' && flag3) {
                        if (flag4) {
                            k1 = 6;
                        } else {
                            k1 = spriteHeights[i3];
                        }
                        flag4 = false;
                        k1 += 3;
                        flag3 = false;
                    }
                    if (flag5) {
                        j += k1 - 1;
                        i = i2;
                        flag5 = false;
                    }
                    if (c != ' ') {
                        if (g != null) {
                            drawFrame(g, i, j, i3, 0, abyte0);
                        }
                        int j3 = i + (spriteWidths[i3] + offsetX[i3]);
                        short word1 = (short) (spriteHeights[i3] + (j + offsetY[i3]));
                        if (j3 > j1) {
                            j1 = j3;
                        }
                        if (word1 > word0) {
                            word0 = word1;
                        }
                        // The next glyph starts at this one's right edge plus k, so a negative k
                        // makes glyphs overlap.
                        i = j3 + k;
                        break;
                    }
                    // A space moves x on 6 px and is neither drawn nor measured.
                    i += 6;
                    break;
            }
        } while (++l2 < j2);
        // The result holds the largest right and bottom edges reached. -1 in a half means no glyph
        // was placed.
        return j1 << 16 | word0 & 0xffff;
    }

    void createImages() {
        // Decodes each image and drops its bytes, then drops frameData too, so byte patches must
        // be applied before this call.
        images = new Image[imageBytes.length];
        for (int i = 0; i < imageBytes.length; i++) {
            images[i] = Image.createImage(imageBytes[i], 0, imageBytes[i].length);
            imageBytes[i] = null;
        }

        if (frameData != null) {
            for (int j = 0; j < frameData.length; j++) {
                frameData[j] = null;
            }

            frameData = null;
        }
        imageBytes = null;
    }

    void drawFrame(Graphics g, int i, int j, int k, int l, byte abyte0[]) {
        // Skips sprites entirely off the 240x320 screen. The clip limits drawing to the sprite's
        // rectangle of the shared image, and the full-screen clip is restored afterwards,
        // replacing any earlier clip.
        if (i + offsetX[k] + spriteWidths[k] >= 0 && i + offsetX[k] < 240 && j + offsetY[k] + spriteHeights[k] >= 0 && j + offsetY[k] < 320) {
            g.clipRect(i + offsetX[k], j + offsetY[k], spriteWidths[k], spriteHeights[k]);
            g.drawImage(images[spriteImage[k]], i + offsetX[k], (j + offsetY[k]) - imageShiftY[k], 0);
            g.setClip(0, 0, 240, 320);
        }
    }

    public GameCanvas(CTmidlet midlet, Display display) {
        // Loading order: players, settings and strings, the table-1 bytes, then the title sprites,
        // before the screen is shown and the loop thread starts.
        instance = this;
        this.midlet = midlet;
        this.display = display;
        System.gc();
        repaintNeeded = false;
        timerActive = false;
        inputReady = true;
        random = new Random(System.currentTimeMillis());
        loadPlayers();
        loadSettings();
        gameData = new byte[readTableValue(1, 1)];
        readTableBytes(gameData, 1);
        loadTitle();
        screenState = 3;
        System.gc();
        frameNum = 0;
        nextFrameTime = 0L;
        quit = false;
        repaintNeeded = false;
        display.setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public void run() {
        while (!quit) {
            // Yields until the next 40 ms slot, for about 25 updates a second.
            do {
                Thread.yield();
            } while (nextFrameTime > System.currentTimeMillis());
            nextFrameTime = System.currentTimeMillis() + 40L;
            frameNum++;
            // Timer expiry gives input back to the screens.
            if (timerActive && System.currentTimeMillis() >= timerDeadline) {
                timerActive = false;
                inputReady = true;
            }
            if (vibrateMs != 0) {
                display.vibrate(vibrateMs);
                vibrateMs = 0;
            }
            updateFrame();
            if (!quit) {
                repaintNeeded = true;
                repaint();
                // serviceRepaints waits for paint, so the update and paint of one frame never
                // overlap.
                serviceRepaints();
            }
        }
        setFullScreenMode(false);
        midlet.destroyApp(true);
    }

    protected void paint(Graphics g) {
        if (quit) {
            return;
        }
        // Each update paints once. Repaints requested by the system in between draw nothing.
        if (repaintNeeded) {
            switch (screenState) {
                case 1:
                    paintLevel(g);
                    break;

                case 2:
                    subScreen.draw(g);
                    break;

                case 3:
                    paintStage(g);
                    break;

                default:
                    break;
            }
            repaintNeeded = false;
        }
    }

    void quitGame() {
        // Only the first call acts. The loop then ends and destroys the application.
        if (!quit) {
            stopCurrentPlayer();
            display.vibrate(0);
            subScreen = null;
            quit = true;
        }
    }

    protected void hideNotify() {
        // Stops sound and vibration and drops held keys, so nothing stays pressed after the screen
        // returns.
        if (!quit) {
            stopCurrentPlayer();
            display.vibrate(0);
            if (screenState == 2) {
                subScreen.clearKeys();
            }
            clearKeys();
            wasHidden = true;
            hiddenFlag = true;
        }
    }

    /**
     * Reads the keys once, then updates the screen named by screenState and switches screens on
     * the returned codes, clearing keys on each switch.
     */
    void updateFrame() {
        readKeys();
        switch (screenState) {
            case 1:
                switch (updateLevel()) {
                    case 1:
                        quitGame();
                        break;

                    case 3:
                        endLevel();
                        // The level is torn down before the sub-screen is created, so both never
                        // hold memory at once.
                        subScreen = new MenuScreen();
                        subScreen.init();
                        screenState = 2;
                        clearKeys();
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (subScreen.update()) {
                    case 1:
                        subScreen = null;
                        // The sub-screen is dropped before the level is loaded again.
                        startLevel();
                        screenState = 1;
                        clearKeys();
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                switch (updateStage()) {
                    case 2:
                        screenState = 1;
                        clearKeys();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * A press shows in keysDown for one frame and in keysPressed until a frame after release. A
     * press and release between two reads still yield one frame of keysDown.
     */
    synchronized void readKeys() {
        keysDown = keyStates[1];
        keysPressed = keyStates[0];
        keyStates[1] &= ~keyStates[0];
        keyStates[0] &= ~keyStates[2];
        keyStates[2] = 0;
    }

    void clearKeys() {
        for (int i = 0; i < 5; i++) {
            keyStates[i] = 0;
        }

        keysDown = keysPressed = 0;
    }

    protected void keyPressed(int i) {
        // Presses are recorded at index 0, releases at index 2.
        handleKey(i, 0);
    }

    protected void keyReleased(int i) {
        handleKey(i, 2);
    }

    /**
     * Bits: 1 up, 2 down, 4 left, 8 right and 16 fire from the arrow and number keys, with 32 for
     * star, 1 and 7 and 64 for pound, 3 and 9. Other negative codes map to 128 or 256 depending on
     * the screen and on subScreen.menuActive.
     */
    synchronized void handleKey(int i, int j) {
        int k = -1;
        switch (i) {
            case -3:
            case KEY_NUM4:
                k = 4;
                break;

            case -2:
            case KEY_NUM8:
                k = 2;
                break;

            case -1:
            case KEY_NUM2:
                k = 1;
                break;

            case -4:
            case KEY_NUM6:
                k = 8;
                break;

            case -5:
            case KEY_NUM0:
            case KEY_NUM5:
                k = 16;
                break;

            case KEY_STAR:
            case KEY_NUM1:
            case KEY_NUM7:
                k = 32;
                break;

            case KEY_POUND:
            case KEY_NUM3:
            case KEY_NUM9:
                k = 64;
                break;

            default:
                if (screenState == 2) {
                    if (subScreen.menuActive) {
                        switch (i) {
                            case -8:
                            case -7:
                            case -11:
                                k = 256;
                                break;

                            case -6:
                                k = 128;
                                break;

                            default:
                                break;
                        }
                        break;
                    }
                    switch (i) {
                        case -6:
                            k = 32;
                            break;

                        case -7:
                            k = 64;
                            break;

                        case -8:
                            k = 256;
                            break;

                        case -11:
                            k = 128;
                            break;

                        default:
                            break;
                    }
                    break;
                }
                switch (i) {
                    case -7:
                    case -11:
                        k = 256;
                        break;

                    case -6:
                        k = 128;
                        break;

                    default:
                        break;
                }
                break;
        }
        // Sets the event and its new-press or release index and clears the opposite index.
        // Unmapped codes are ignored.
        if (k != -1) {
            keyStates[j] |= k;
            keyStates[j + 1] |= k;
            keyStates[j + 2] &= ~k;
        }
    }

    void initGameState() {
        // Fresh defaults, saved at once so the next load finds a record.
        for (int i = 0; i < gameState.length; i++) {
            gameState[i] = 0;
        }

        gameState[0] = 2;
        gameState[1] = 1;
        gameState[27] = 1;
        gameState[23] = 1;
        gameState[2] = 2;
        gameState[28] = 2;
        gameState[24] = 2;
        gameState[3] = 1;
        gameState[29] = 1;
        gameState[25] = 1;
        gameState[5] = 0;
        gameState[6] = 1;
        gameState[7] = 1;
        gameState[8] = 1;
        gameState[26] = 0;
        saveRecord(gameState, 32);
    }

    void loadSettings() {
        // Strings come from the start of "16", and the settings record replaces defaults when it
        // exists.
        loadStrings("16", 0);
        if (!loadRecord(gameState)) {
            initGameState();
        }
        // While gameState[10] is 0, string indices are shifted by 1.
        if (gameState[10] == 0) {
            gameState[9] = 1;
        }
        // Clears the session bytes, which the record also covers because the whole array is read.
        for (int i = 32; i < gameState.length; i++) {
            gameState[i] = 0;
        }

    }

    void startTimer(int i) {
        // Input stays locked for i ms, and 0 unlocks it on the next frame.
        timerDeadline = System.currentTimeMillis() + i;
        timerActive = true;
        inputReady = false;
    }

    void vibrate(int i) {
        // Vibration is off while gameState[8] is 0, and the request is carried out on the loop
        // thread.
        if (gameState[8] != 0) {
            vibrateMs = i;
        }
    }
}
