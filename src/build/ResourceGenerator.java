import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into the root of the class path, in the formats GameCanvas
 * reads: the data file "16" from strings.txt, scenes.txt and gamedata.txt, the sprite files "3",
 * "6" and "7", the PNG files "5" and "11", and the seven sounds. The art is placeholder art:
 * plain single-colour images, and font glyphs rendered from the JDK's own font. The sounds are
 * short silent files. Run by the Maven build: java ResourceGenerator.java DATA_DIR OUTPUT_DIR
 */
public class ResourceGenerator {

    static final int TABLE_START = 0xea0;

    static File dataDir;
    static File outDir;

    public static void main(String[] args) throws IOException {
        dataDir = new File(args[0]);
        outDir = new File(args[1]);
        outDir.mkdirs();
        writeDataFile();
        writeTitleSprites();
        writeFontSprites();
        writeMatchSprites();
        write("5", png(plain(240, 320, 0xdde8f4)));
        write("11", png(plain(200, 160, 0x2a6b3c)));
        for (String name : new String[] {"17", "12", "14", "13", "4"}) {
            write(name, silentMidi());
        }
        for (String name : new String[] {"0", "15"}) {
            write(name, silentAmr());
        }
    }

    // ---- data file "16" ----

    static void writeDataFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> strings = readStrings();
        out.writeShort(strings.size());
        for (String s : strings) {
            byte[] text = s.getBytes(StandardCharsets.ISO_8859_1);
            // The stored length counts one more byte than the text, and that byte is skipped.
            out.writeShort(text.length + 1);
            out.write(text);
            out.writeByte(0);
        }
        if (out.size() > TABLE_START) {
            throw new IOException("the strings take " + out.size() + " bytes, more than 0xea0");
        }
        while (out.size() < TABLE_START) {
            out.writeByte(0);
        }
        List<Integer> layouts = new ArrayList<>();
        List<Integer> scripts = new ArrayList<>();
        readScenes(layouts, scripts);
        byte[][] tables = {new byte[0], readGameData(), new byte[0], ints(layouts), ints(scripts)};
        int[] lengths = {0, tables[1].length, 0, layouts.size(), scripts.size()};
        // Entry i at TABLE_START + 2i holds the distance from its end to table i's data, and the
        // two bytes before the data hold the table's length.
        int data = TABLE_START + 2 * tables.length;
        for (int i = 0; i < tables.length; i++) {
            data += 2;
            out.writeShort(data - (TABLE_START + 2 * i + 2));
            data += tables[i].length;
        }
        for (int i = 0; i < tables.length; i++) {
            out.writeShort(lengths[i]);
            out.write(tables[i]);
        }
        write("16", bytes.toByteArray());
    }

    static List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static List<String> readStrings() throws IOException {
        List<String> strings = new ArrayList<>();
        for (String line : lines("strings.txt")) {
            if (line.startsWith("@")) {
                int index = Integer.parseInt(line.substring(1).trim());
                if (strings.size() > index) {
                    throw new IOException("strings.txt: index " + strings.size() + " is past @" + index);
                }
                while (strings.size() < index) {
                    strings.add("");
                }
                continue;
            }
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\' && i + 1 < line.length()) {
                    c = line.charAt(++i);
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                }
                s.append(c);
            }
            strings.add(s.toString());
        }
        return strings;
    }

    static byte[] readGameData() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : lines("gamedata.txt")) {
            for (String field : line.trim().split("\\s+")) {
                out.write(Integer.parseInt(field));
            }
        }
        return out.toByteArray();
    }

    /**
     * Scene layouts: scene code, header (mode in bits 0-3, cursor in bits 4-7), item words, -1.
     * Scripts: the item code, operation words (opcode in bits 28-31), -1.
     */
    static void readScenes(List<Integer> layouts, List<Integer> scripts) throws IOException {
        List<Integer> open = null;
        for (String line : lines("scenes.txt")) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "scene":
                    open = close(open, layouts);
                    int cursor = w[5].equals("saved") ? 15 : Integer.parseInt(w[5]);
                    layouts.add(0x80000000 | Integer.parseInt(w[1]));
                    layouts.add(Integer.parseInt(w[3]) | cursor << 4);
                    break;
                case "item":
                    layouts.add(Integer.parseInt(w[1]) | label(w, 2) << 12);
                    break;
                case "script":
                    open = close(open, scripts);
                    scripts.add(Integer.parseInt(w[1]));
                    break;
                case "if":
                    scripts.add(op(1, w[1], w[2]));
                    break;
                case "else":
                    scripts.add(0x20000000);
                    break;
                case "end":
                    scripts.add(0x30000000);
                    break;
                case "goto":
                    scripts.add(op(7, w[1], "0"));
                    break;
                case "set":
                    scripts.add(op(8, w[1], w[2]));
                    break;
                case "relabel":
                    scripts.add(0xa0000000 | label(w, 0));
                    break;
                case "drop":
                    scripts.add(0xb0000000 | Integer.parseInt(w[1]));
                    break;
                case "music":
                    scripts.add(0xc0000000);
                    break;
                case "silence":
                    scripts.add(0xd0000000);
                    break;
                case "vibrate":
                    scripts.add(0xe0000000);
                    break;
                case "back":
                    scripts.add(0xf0000000);
                    break;
                case "":
                    break;
                default:
                    throw new IOException("scenes.txt: unknown line '" + line + "'");
            }
        }
        close(open, null);
    }

    /** Ends the open scene or script with -1 and returns the table that is opened next. */
    static List<Integer> close(List<Integer> open, List<Integer> next) {
        if (open != null) {
            open.add(-1);
        }
        return next;
    }

    static int op(int opcode, String index, String value) {
        return opcode << 28 | Integer.parseInt(index) << 8 | Integer.parseInt(value);
    }

    /** String index in bits 0-10, gameState index in bits 11-16, suffix kind in bits 17-19. */
    static int label(String[] w, int at) {
        int text = Integer.parseInt(w[at + 1]);
        if (w.length <= at + 2) {
            return text;
        }
        int kind = w[at + 2].equals("number") ? 1 : w[at + 2].equals("onoff") ? 2 : 3;
        return text | Integer.parseInt(w[at + 3]) << 11 | kind << 17;
    }

    static byte[] ints(List<Integer> values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    // ---- sprite files ----

    /**
     * A sprite file: its images, its sprites ({image, shift, width, height, x offset, y offset},
     * or {source} for a copy of an earlier sprite) and its animations ({loop, sprite, duration,
     * sprite, duration ...}).
     */
    static class SpriteFile {
        List<BufferedImage> images = new ArrayList<>();
        List<int[]> sprites = new ArrayList<>();
        List<int[]> animations = new ArrayList<>();

        /** Adds a plain image of the given colour and one sprite that shows all of it. */
        void block(int w, int h, int rgb, int offsetX, int offsetY) {
            sprites.add(new int[] {images.size(), 0, w, h, offsetX, offsetY});
            images.add(plain(w, h, rgb));
        }

        byte[] bytes() throws IOException {
            int frames = 0;
            for (int[] a : animations) {
                frames += (a.length - 1) / 2;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(0);
            out.writeShort(animations.size());
            out.writeShort(frames);
            out.writeShort(sprites.size());
            out.writeShort(images.size());
            for (BufferedImage image : images) {
                byte[] data = png(image);
                out.writeShort(data.length);
                out.write(data);
            }
            for (int[] s : sprites) {
                if (s.length == 1) {
                    out.writeShort(0x4000 | s[0]);
                    continue;
                }
                for (int field : s) {
                    out.writeShort(field);
                }
            }
            for (int[] a : animations) {
                out.writeShort((a.length - 1) / 2 << 8 | a[0]);
                for (int i = 1; i < a.length; i += 2) {
                    out.writeShort(0);
                    out.writeShort(a[i] << 8 | a[i + 1]);
                }
            }
            return bytes.toByteArray();
        }
    }

    /** Sprites 0 and 5 are the flickering marks, 1-4 the 32x32 background tiles. */
    static void writeTitleSprites() throws IOException {
        SpriteFile file = new SpriteFile();
        file.block(64, 24, 0xf0c020, 0, 0);
        int[] tiles = {0x1d4e2b, 0x24603a, 0x2c7345, 0x24603a};
        for (int rgb : tiles) {
            file.block(32, 32, rgb, 0, 0);
        }
        file.block(96, 12, 0xffffff, 0, 0);
        write("3", file.bytes());
    }

    /**
     * Sprites 0-2 are the soft keys (select, back, exit), 3 + (c - 32) the glyph of character c
     * from 32 to 255, and 245 and 246 the scroll marks (up, down). The glyphs are windows into one
     * tall image, one band a character, so each is raised by its band's top.
     */
    static void writeFontSprites() throws IOException {
        SpriteFile file = new SpriteFile();
        file.block(40, 18, 0x3a8a3a, 0, 0);
        file.block(40, 18, 0x3a5a9a, 0, 0);
        file.block(40, 18, 0xa03030, 0, 0);
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 13);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(font);
        int height = metrics.getAscent() + metrics.getDescent();
        BufferedImage glyphs = new BufferedImage(metrics.getMaxAdvance(), 224 * height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = glyphs.createGraphics();
        g.setFont(font);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        for (int c = 32; c < 256; c++) {
            int top = (c - 32) * height;
            g.drawString(String.valueOf((char) c), 0, top + metrics.getAscent());
            file.sprites.add(new int[] {file.images.size(), top, Math.max(1, metrics.charWidth(c)), height, 0, 0});
        }
        g.dispose();
        file.images.add(glyphs);
        while (file.sprites.size() < 245) {
            file.sprites.add(new int[] {3});
        }
        file.block(20, 12, 0x3a5a9a, 0, 0);
        file.block(20, 12, 0x3a5a9a, 0, 0);
        write("6", file.bytes());
    }

    /**
     * Animations 0-3 are the player, the opponent, the ball and its shadow, one sprite each, drawn
     * around the feet or the centre of their position.
     */
    static void writeMatchSprites() throws IOException {
        SpriteFile file = new SpriteFile();
        file.block(14, 24, 0x2040c0, -7, -24);
        file.block(14, 24, 0xc02020, -7, -24);
        file.block(6, 6, 0xf0f000, -3, -3);
        file.block(6, 3, 0x305030, -3, -1);
        for (int i = 0; i < 4; i++) {
            file.animations.add(new int[] {1, i, 1});
        }
        write("7", file.bytes());
    }

    // ---- images and sounds ----

    static BufferedImage plain(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A format 0 MIDI file with one track that holds only its end. */
    static byte[] silentMidi() {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0
        };
    }

    /** An AMR file of fifty empty (no data) frames, one second of silence. */
    static byte[] silentAmr() {
        byte[] data = new byte[6 + 50];
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1), 0, data, 0, 6);
        for (int i = 6; i < data.length; i++) {
            data[i] = 0x7c;
        }
        return data;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(outDir, name).toPath(), data);
    }
}
