import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the game's packed resource files from the readable sources beside it: each "x.txt" here
 * becomes the file "x" in the output folder (the MIDlet jar's root). Run by the build:
 * java src/data/MakeData.java src/data target/classes
 *
 * A source lists the file's blocks in order, one directive each ('#' starts a comment line):
 *   empty                          a block of no bytes
 *   png W H RRGGBB                 a PNG image of one flat colour
 *   font RGB444...                 a bitmap font, one palette per colour, one box per glyph
 *   charmap                        256 bytes, character code to glyph (ASCII 32..127)
 *   cosine                         256 little-endian ints, 256 * cos(2 pi i / 256)
 *   bytes v...                     one byte array (u8 count, s8 values)
 *   bytearrays|shortarrays|intarrays ... end     one array a line (u8 count, then u8 n + values)
 *   texts ... end                  one string a line ("quoted" to keep spaces), each ended by a zero byte
 *   data ... end                   raw values: lines of "u8|s8|s16|u16|s32 v..."
 *   midi NOTE...                   a Standard MIDI File playing the notes one after another
 *   sheet MODE ... end             a sprite sheet (see sheet())
 * "repeat N rest-of-line" repeats a line inside a block; "v*N" repeats a value inside arrays.
 */
public final class MakeData {
    /**
     * Source lines of the file being built, without blank and '#' lines; at is the next one to
     * read. block() and body() share it, so a block that reads its body up to "end" moves the main
     * loop past that body.
     */
    private static List<String> lines;
    private static int at;

    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : in.listFiles()) {
            String name = f.getName();
            if (!name.endsWith(".txt")) {
                continue;
            }
            lines = new ArrayList<String>();
            // Lines are trimmed, so a text's own leading and trailing spaces are lost unless the
            // line is quoted.
            for (String l : Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.US_ASCII)) {
                String t = l.trim();
                if (t.length() > 0 && !t.startsWith("#")) {
                    lines.add(t);
                }
            }
            at = 0;
            List<byte[]> blocks = new ArrayList<byte[]>();
            while (at < lines.size()) {
                blocks.add(block(lines.get(at++)));
            }
            // Drops the four characters ".txt": "b.txt" becomes the file "b".
            FileOutputStream o = new FileOutputStream(new File(out, name.substring(0, name.length() - 4)));
            o.write(pack(blocks));
            o.close();
        }
    }

    /** Header: u16 entry count, one u32 offset per block plus a final one = the data length. */
    static byte[] pack(List<byte[]> blocks) {
        Out o = new Out();
        // The count is blocks + 1 because the closing offset is an entry too: block i runs from
        // offset i to offset i + 1. Blocks of 3 and 5 bytes give count 3 and offsets 0, 3, 8,
        // counted from the end of the header.
        o.u16(blocks.size() + 1);
        int offset = 0;
        for (byte[] b : blocks) {
            o.s32(offset);
            offset += b.length;
        }
        o.s32(offset);
        for (byte[] b : blocks) {
            o.write(b, 0, b.length);
        }
        return o.toByteArray();
    }

    /** The lines of a block up to its "end", with "repeat N" lines expanded. */
    static List<String> body() {
        List<String> b = new ArrayList<String>();
        // A body with no "end" line runs past the last line and throws IndexOutOfBoundsException.
        for (String l; !(l = lines.get(at++)).equals("end");) {
            int n = 1;
            if (l.startsWith("repeat ")) {
                // Split into at most 3 parts so the repeated line keeps its own spacing: "repeat 4
                // u8 1 2" adds "u8 1 2" four times. "repeat 0" drops the line.
                String[] p = l.split("\\s+", 3);
                n = num(p[1]);
                l = p[2];
            }
            for (int i = 0; i < n; i++) {
                b.add(l);
            }
        }
        return b;
    }

    static byte[] block(String line) throws Exception {
        String[] p = line.split("\\s+");
        Out o = new Out();
        String kind = p[0];
        // Writes nothing, so its offset equals the next block's.
        if (kind.equals("empty")) {
        } else if (kind.equals("png")) {
            BufferedImage img = new BufferedImage(num(p[1]), num(p[2]), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new Color(Integer.parseInt(p[3], 16)));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            ImageIO.write(img, "png", o);
        } else if (kind.equals("font")) {
            // One palette of two colours (black, the text colour) per argument, 96 glyphs for
            // ASCII 32..127: advance 4 and one 3x5 box in colour 1; the space has no box.
            int palettes = p.length - 1;
            // Palette count in the high nibble, colours per palette in the low one. write keeps
            // only 8 bits, so 16 or more palettes do not fit.
            o.write(palettes << 4 | 2);
            for (int i = 1; i < p.length; i++) {
                int c = num(p[i]);
                // Each colour is two bytes: F then the R, G and B nibbles. Black is F0 00, and
                // 0x4A8 becomes F4 A8. Bits above 0xFFF are dropped.
                o.write(0xF0);
                o.write(0x00);
                o.write(0xF0 | c >> 8 & 15);
                o.write((c >> 4 & 15) << 4 | c & 15);
            }
            o.write(96);
            o.write(6);
            for (int ch = 32; ch < 128; ch++) {
                o.write(0x40);
                // The space gets a single zero. Every other glyph gets 1, 0 and the 3x5 box, so it
                // takes two bytes more.
                if (ch == 32) {
                    o.write(0x00);
                } else {
                    o.write(0x01);
                    o.write(0x00);
                    o.write(0x35);
                }
            }
        } else if (kind.equals("charmap")) {
            for (int ch = 0; ch < 256; ch++) {
                // Codes outside 32..127 map to glyph 0, the space.
                o.write(ch >= 32 && ch < 128 ? ch - 32 : 0);
            }
        } else if (kind.equals("cosine")) {
            for (int i = 0; i < 256; i++) {
                // floor(x + 0.5) rounds to the nearest value. i = 0 gives 256, i = 128 gives -256,
                // and i = 64 gives 0 despite the tiny floating-point remainder.
                o.s32((int) Math.floor(256 * Math.cos(2 * Math.PI * i / 256) + 0.5));
            }
        } else if (kind.equals("bytes")) {
            // Skips the five characters "bytes". Each value keeps only its low byte, so 300 is
            // written as 44.
            array(o, line.substring(5), 1);
        } else if (kind.endsWith("arrays")) {
            // Only the prefix sets the width, so any "...arrays" kind other than byte or short is
            // written as ints.
            int size = kind.startsWith("byte") ? 1 : kind.startsWith("short") ? 2 : 4;
            List<String> b = body();
            // The line count is one byte: 256 lines would be written as 0.
            o.write(b.size());
            for (String l : b) {
                array(o, l, size);
            }
        } else if (kind.equals("texts")) {
            for (String l : body()) {
                // A quoted line keeps its spaces at either end.
                if (l.length() > 1 && l.startsWith("\"") && l.endsWith("\"")) {
                    l = l.substring(1, l.length() - 1);
                }
                o.write(l.getBytes("US-ASCII"), 0, l.length());
                // The zero ends each string, so an empty line or "" gives just the zero byte.
                o.write(0);
            }
        } else if (kind.equals("data")) {
            for (String l : body()) {
                String[] v = l.split("\\s+");
                // The width comes from the suffix: "u8"/"s8" one byte, "u16"/"s16" two, anything
                // else four. The sign only matters to the reader.
                int size = v[0].endsWith("8") ? 1 : v[0].endsWith("16") ? 2 : 4;
                for (int i = 1; i < v.length; i++) {
                    o.le(num(v[i]), size);
                }
            }
        } else if (kind.equals("midi")) {
            midi(o, p);
        } else if (kind.equals("sheet")) {
            sheet(o, num(p[1]), body());
        } else {
            throw new IllegalArgumentException("unknown block: " + line);
        }
        return o.toByteArray();
    }

    /** u8 count, then the values; "v*N" stands for N values v. */
    static void array(Out o, String values, int size) {
        List<Integer> v = new ArrayList<Integer>();
        // Trimmed before the split so leading spaces give no empty token. An all-blank list still
        // gives one empty token, skipped below, so its count is 0.
        for (String t : values.trim().split("\\s+")) {
            if (t.length() == 0) {
                continue;
            }
            int star = t.indexOf('*');
            // "3*4" adds four 3s, and "3*0" adds none.
            int n = star < 0 ? 1 : num(t.substring(star + 1));
            for (int i = 0; i < n; i++) {
                v.add(num(star < 0 ? t : t.substring(0, star)));
            }
        }
        // The count is one byte: 256 values would be written as 0.
        o.write(v.size());
        for (int x : v) {
            o.le(x, size);
        }
    }

    /**
     * A sprite sheet for SpriteFont.loadFrames. Lines:
     *   rect W H ARGB4444      a filled rectangle module
     *   frame m,x,y[,flags[,palette]]...   a frame of cells placing modules (none: an empty frame)
     *   anim f[,time]...       an animation of steps showing frames (time 0 = hold)
     * Tables are written column by column; mode 2 cells carry a palette column. One palette of one
     * colour is written.
     */
    static void sheet(Out o, int mode, List<String> body) {
        List<int[]> modules = new ArrayList<int[]>();
        List<int[]> cells = new ArrayList<int[]>();
        List<Integer> frameStart = new ArrayList<Integer>();
        List<int[]> steps = new ArrayList<int[]>();
        List<Integer> animStart = new ArrayList<Integer>();
        for (String l : body) {
            String[] p = l.split("\\s+");
            if (p[0].equals("rect")) {
                modules.add(new int[] { num(p[1]), num(p[2]), num(p[3]) });
            } else if (p[0].equals("frame")) {
                // The index of the frame's first cell; its cells run to the next frame's start or
                // to the end. A "frame" line with no cells gives two equal starts.
                frameStart.add(cells.size());
                for (int i = 1; i < p.length; i++) {
                    // Fields not given stay 0: "2,10,5" is module 2 at 10,5 with flags and palette
                    // 0. More than five fields throw.
                    int[] c = new int[5];
                    String[] v = p[i].split(",");
                    for (int k = 0; k < v.length; k++) {
                        c[k] = num(v[k]);
                    }
                    cells.add(c);
                }
            } else if (p[0].equals("anim")) {
                animStart.add(steps.size());
                for (int i = 1; i < p.length; i++) {
                    String[] v = p[i].split(",");
                    // A step without a time gets 0, which holds the frame.
                    steps.add(new int[] { num(v[0]), v.length > 1 ? num(v[1]) : 0 });
                }
            } else {
                throw new IllegalArgumentException("unknown sheet line: " + l);
            }
        }
        o.u16(modules.size());
        for (int[] m : modules) {
            // write keeps the low 8 bits, so -2 goes out as 0xFE before every module.
            o.write(-2);
            o.u16(m[2]);
            o.write(m[0]);
            o.write(m[1]);
        }
        o.u16(cells.size());
        // Column by column: all module bytes, then all x, all y and all flags, and in mode 2 all
        // palettes. Each value is one byte.
        for (int col = 0; col < (mode == 2 ? 5 : 4); col++) {
            for (int[] c : cells) {
                o.write(col == 4 ? c[4] : c[col]);
            }
        }
        o.u16(frameStart.size());
        for (int s : frameStart) {
            o.u16(s);
        }
        o.u16(steps.size());
        for (int col = 0; col < 5; col++) {
            for (int[] s : steps) {
                // Five step columns: the frame's low byte, the time, two zero columns, then the
                // frame's bits above 8 moved to bit 6. Frame 300 gives 44 and 64, and frames from
                // 1024 up lose bits.
                o.write(col == 0 ? s[0] & 255 : col == 1 ? s[1] : col == 4 ? (s[0] >> 8) << 6 : 0);
            }
        }
        o.u16(animStart.size());
        for (int s : animStart) {
            o.u16(s);
        }
        // One palette of the colour 0xF000, then a zero u16 for each module.
        o.write(1);
        o.write(1);
        o.u16(0xF000);
        for (int i = 0; i < modules.size(); i++) {
            o.u16(0);
        }
    }

    /** Format 0, one track, 96 ticks a beat: each note a quarter note, then the end of the track. */
    static void midi(Out o, String[] notes) {
        Out t = new Out();
        // Delta 0, then the tempo meta event (FF 51 with three data bytes).
        t.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 }, 0, 7);
        for (int i = 1; i < notes.length; i++) {
            int n = num(notes[i]);
            // Note on at velocity 0x40, then after a delta of 0x60 = 96 ticks (one beat) its note
            // off. Notes must be 0..127 to stay MIDI data bytes.
            t.write(new byte[] { 0, (byte) 0x90, (byte) n, 0x40, 0x60, (byte) 0x80, (byte) n, 0 }, 0, 8);
        }
        // The end-of-track meta event at delta 0; the standard requires it last.
        t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 }, 0, 4);
        o.write("MThd".getBytes(), 0, 4);
        o.be(6);
        // Format 0, one track, division 0x60 = 96 ticks a quarter note.
        o.write(new byte[] { 0, 0, 0, 1, 0, 0x60 }, 0, 6);
        o.write("MTrk".getBytes(), 0, 4);
        // Chunk lengths in a Standard MIDI File are big-endian, hence be() rather than s32().
        o.be(t.size());
        o.write(t.toByteArray(), 0, t.size());
    }

    /**
     * Takes decimal, 0x hex and a leading minus on either: "-0x10" is -16. The hex digits are read
     * as a positive int, so "0xFFFFFFFF" throws NumberFormatException while "-1" works.
     */
    static int num(String s) {
        boolean neg = s.startsWith("-");
        String v = neg ? s.substring(1) : s;
        int n = v.startsWith("0x") ? Integer.parseInt(v.substring(2), 16) : Integer.parseInt(v);
        return neg ? -n : n;
    }

    static final class Out extends ByteArrayOutputStream {
        /**
         * Low byte first, and write keeps 8 bits of each shift: le(0x1234, 2) writes 34 12.
         */
        void le(int v, int size) {
            for (int i = 0; i < size; i++) {
                write(v >> 8 * i);
            }
        }

        void u16(int v) {
            le(v, 2);
        }

        void s32(int v) {
            le(v, 4);
        }

        /**
         * Four bytes, high byte first.
         */
        void be(int v) {
            for (int i = 3; i >= 0; i--) {
                write(v >> 8 * i);
            }
        }
    }
}
