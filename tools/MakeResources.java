/*
 * Generates every binary resource the game loads and writes each one as a table file under OUT.
 * Pictures and sprite sheets are PNG-encoded filled rectangles, texts are UTF-16LE, tunes are tiny
 * MIDI files, and animations, tile maps and stage scripts are packed records. Each section builds
 * a list of byte arrays, then table wraps the list with a count and offsets, and write saves it.
 * Bytes is the shared little-endian writer that every builder uses. Sprite frames and sheet images
 * are built together, so r.bin and actorPng.bin entries pair up by index, and the frame numbers in
 * animations follow the order spriteSheets lays them out.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files, src/main/resources/res/*.bin, in the layouts the readers expect
 * (see the README). The art is missing, so every picture and sprite frame is a plainly filled
 * rectangle, and the texts are placeholders that say what each entry is.
 *
 * Run from the repository root: java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * The path is relative, so it resolves against the working directory.
     */
    static final File OUT = new File("src/main/resources/res");

    /**
     * One call fills the frame and sheet lists before either file is written, because entry i of
     * r.bin describes the image at entry i of actorPng.bin. The maps go in the order stages use:
     * the tileset index passed to build is the map's position here, so 0 is the 33x26-tile map and
     * 1 is the 22x26 one.
     */
    public static void main(String[] args) throws IOException {
        // Makes any missing parent folders too; a folder that already exists is kept.
        OUT.mkdirs();
        write("g.bin", table(pictures(), true));
        write("x.bin", table(texts(), true));
        write("u.bin", table(tunes(), false));
        List<byte[]> frames = new ArrayList<>();
        List<byte[]> sheets = new ArrayList<>();
        spriteSheets(frames, sheets);
        write("r.bin", table(frames, false));
        write("actorPng.bin", table(sheets, true));
        write("a.bin", table(animations(), false));
        List<byte[]> maps = new ArrayList<>();
        maps.add(map(33, 26, 0));
        maps.add(map(22, 26, 1));
        write("m.bin", table(maps, false));
        write("s.bin", table(stages(), false));
    }

    // ---- table files ----

    /** int count, count offsets from the end of the table, then the entries; LSB first. */
    static byte[] table(List<byte[]> entries, boolean endOffset) {
        Bytes out = new Bytes();
        // With endOffset, an extra offset marks where the last entry ends, so each entry's length
        // is the difference between neighbouring offsets. For example, entries of 3 and 5 bytes
        // give count 3 and offsets 0, 3, 8 with endOffset, and count 2 and offsets 0, 3 without
        // it.
        int count = entries.size() + (endOffset ? 1 : 0);
        out.i32(count);
        // Offsets count from the first byte after the offset table, not from the start of the
        // file.
        int offset = 0;
        for (byte[] entry : entries) {
            out.i32(offset);
            offset += entry.length;
        }
        if (endOffset) {
            out.i32(offset);
        }
        // Entries are joined in list order with no padding, which keeps each offset equal to the
        // sum of the lengths before it.
        for (byte[] entry : entries) {
            out.raw(entry);
        }
        return out.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // Replaces any existing file of that name; try-with-resources closes the stream even when
        // write throws.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }

    /**
     * A little-endian writer on top of ByteArrayOutputStream; every method returns this, so fields
     * chain in file order.
     */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            // Only the low eight bits are kept, so a negative value becomes its two's complement
            // byte: -1 writes 0xff and -7 writes 0xf9.
            write(v & 0xff);
            return this;
        }

        Bytes i16(int v) {
            // Writes the low byte first, then the next eight bits; bits above 16 are dropped, so
            // 0x12345 writes 45 23.
            return u8(v).u8(v >> 8);
        }

        Bytes i32(int v) {
            // Writes two little-endian halves, low half first, giving the four bytes of v least
            // significant first.
            return i16(v).i16(v >> 16);
        }

        Bytes raw(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        /**
         * Writes each UTF-16 code unit as a little-endian pair, with no byte-order mark and no
         * terminator. A character outside the BMP comes out as its two surrogate units, which is
         * why callers give lengths as length() * 2.
         */
        Bytes utf16(String s) {
            for (char c : s.toCharArray()) {
                i16(c);
            }
            return this;
        }
    }

    // ---- pictures ----

    static byte[] png(int w, int h, int color) throws IOException {
        // Uses ARGB so that fill can write fully opaque pixels; the result is one solid rectangle
        // with a darker one-pixel border, encoded as PNG.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        fill(image, 0, 0, w, h, color);
        return encode(image);
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, int color) {
        // Halves each channel for the border. Shifting the whole RGB value right lets the low bit
        // of red and of green drop into the top of the next channel, and the 0x7f7f7f mask clears
        // those carried bits. For example, 0xee1921 gives 0x770c10, drawn opaque.
        int border = 0xff000000 | (color >> 1 & 0x7f7f7f);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // A rectangle one pixel wide or tall is all edge, so it is drawn entirely in the
                // border colour.
                boolean edge = i == 0 || j == 0 || i == w - 1 || j == h - 1;
                // Coordinates are offsets from (x, y), so callers must keep x + w and y + h inside
                // the image.
                image.setRGB(x + i, y + j, edge ? border : 0xff000000 | color);
            }
        }
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses ImageIO's built-in PNG writer; the returned bytes are a complete PNG file.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 0-3 splash pictures, 4 the intro picture, 5 the menu and map background (176x160). */
    static List<byte[]> pictures() throws IOException {
        // Each entry is a PNG of the given size in pixels, filled with one colour and bordered
        // with that colour at half brightness.
        List<byte[]> list = new ArrayList<>();
        list.add(png(60, 40, 0xee1921));
        list.add(png(146, 80, 0x9ba6ad));
        list.add(png(104, 30, 0x5a6470));
        list.add(png(120, 80, 0x3070c0));
        list.add(png(176, 204, 0x202850));
        list.add(png(176, 160, 0x507040));
        return list;
    }

    // ---- texts ----

    static List<byte[]> texts() {
        // Entry order is the index readers use; entries 5 to 7 hold 15, 16 and 14 dialog pairs, so
        // 30, 32 and 28 lines.
        List<byte[]> list = new ArrayList<>();
        list.add(text(book("帮助", 50)));
        list.add(text(book("关于", 26)));
        // The sound line must hold character 22, which the menu replaces with on or off.
        list.add(text("继续游戏", "保存", "新游戏", "读取", "音乐：开", "帮助", "关于", "退出"));
        list.add(text("第一章", "第二章", "第三章", "第四章", "第五章", "第六章", "第七章", "第八章"));
        list.add(text(numbered("开场介绍第", "行", 12)));
        list.add(text(pairs("过场一", 15)));
        list.add(text(pairs("过场二", 16)));
        list.add(text(pairs("过场三", 14)));
        list.add(text(pairs("起点村剧情", 3)));
        list.add(text(numbered("关卡提示", "", 8)));
        return list;
    }

    /** FF FE, then UTF-16LE lines joined by CR LF, none after the last. */
    static byte[] text(String... lines) {
        Bytes out = new Bytes();
        // The byte-order mark FF FE, which marks the text that follows as UTF-16 little endian.
        out.u8(0xff).u8(0xfe);
        // Lines are joined rather than terminated, so the line count is the number of CR LF pairs
        // plus one.
        out.utf16(String.join("\r\n", lines));
        return out.toByteArray();
    }

    /**
     * Returns exactly lines strings, numbered from 1, so the help entry has 50 lines and the about
     * entry has 26.
     */
    static String[] book(String name, int lines) {
        String[] page = new String[lines];
        for (int i = 0; i < lines; i++) {
            page[i] = name + "第" + (i + 1) + "行";
        }
        return page;
    }

    /**
     * Uses the same numbering as book, with a prefix and suffix from the caller; an empty suffix
     * leaves the number last.
     */
    static String[] numbered(String prefix, String suffix, int count) {
        String[] lines = new String[count];
        for (int i = 0; i < count; i++) {
            lines[i] = prefix + (i + 1) + suffix;
        }
        return lines;
    }

    /** Speaker and text lines, in pairs. */
    static String[] pairs(String name, int count) {
        // count is the number of speaker and line pairs, so the array is twice as long:
        // pairs(name, 15) gives 30 strings.
        String[] lines = new String[count * 2];
        for (int i = 0; i < count; i++) {
            // Speakers alternate by pair, with the first of the two names on even pairs.
            lines[2 * i] = i % 2 == 0 ? "苏菲" : "诺尔";
            lines[2 * i + 1] = name + "对白" + (i + 1);
        }
        return lines;
    }

    // ---- tunes ----

    static List<byte[]> tunes() {
        List<byte[]> list = new ArrayList<>();
        // Each inner array is one tune, played one note at a time; the values are MIDI note
        // numbers, where 60 is middle C.
        int[][] notes = {{60, 64, 67, 72}, {72}, {76, 79}, {67, 71}, {60, 67, 72}, {55, 52, 48},
                {64, 62, 60, 62, 64}, {48, 55, 60}};
        for (int[] tune : notes) {
            list.add(midi(tune));
        }
        return list;
    }

    /** A format 0 MIDI file playing the notes one after another. */
    static byte[] midi(int[] notes) {
        Bytes track = new Bytes();
        // Delta 0, then a program change on channel 0 to program 0, so every tune uses the default
        // instrument.
        track.u8(0).u8(0xc0).u8(0);
        for (int note : notes) {
            // A note on at once with velocity 100, then a note off after a delta of 0x60, which is
            // 96 ticks. Since 96 is below 128 it fits a one-byte variable-length delta, and each
            // note lasts one quarter note at the 96-tick division set below.
            track.u8(0).u8(0x90).u8(note).u8(100);
            track.u8(0x60).u8(0x80).u8(note).u8(0);
        }
        // The end-of-track meta event, which MIDI requires as the last event of an MTrk chunk.
        track.u8(0).u8(0xff).u8(0x2f).u8(0);
        Bytes out = new Bytes();
        // The header chunk length 6, written big-endian as MIDI requires, unlike the little-endian
        // table fields.
        out.raw("MThd".getBytes()).u8(0).u8(0).u8(0).u8(6);
        // Format 0, one track, 96 ticks per quarter note.
        out.u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);
        out.raw("MTrk".getBytes());
        int length = track.size();
        // The track length in big-endian order; u8 keeps only the low byte of each shift.
        out.u8(length >> 24).u8(length >> 16).u8(length >> 8).u8(length);
        out.raw(track.toByteArray());
        return out.toByteArray();
    }

    // ---- sprite sheets and animations ----

    /** Size and colour of each animation id 0-35. */
    static int[] look(int anim) {
        // Returns {width, height, colour}; width and height later go through u8, so they must stay
        // below 256. The checks run in order, so each range below catches only the ids that
        // earlier checks left.
        if (anim == 0) return new int[] {14, 28, 0xf06090};
        if (anim == 1) return new int[] {12, 20, 0x4080f0};
        if (anim == 9) return new int[] {18, 14, 0xb08030};
        // Must come before the next check, which would otherwise also take 12 to 14.
        if (anim >= 12 && anim <= 14) return new int[] {28, 36, 0x802080 + anim * 0x10};
        // Covers 2 to 8, 10 and 11, since 0, 1 and 9 return above. For example, anim 2 gives
        // 0xc03020 + 0x2010 = 0xc05030.
        if (anim <= 14) return new int[] {16, 20, 0xc03020 + anim * 0x1008};
        // Covers anims 15 to 20, stepping by 0x180c00 per id, so 20 gives 0x30a040 + 5 * 0x180c00
        // = 0xa8dc40.
        if (anim <= 20) return new int[] {14, 26, 0x30a040 + (anim - 15) * 0x180c00};
        if (anim == 21) return new int[] {24, 24, 0xe0f0ff};
        if (anim == 22) return new int[] {20, 20, 0x60c0ff};
        if (anim == 23) return new int[] {12, 12, 0x909090};
        // Anims 24 to 34 shade from 0xffd020 at 24 to 0xff30e8 at 34; 35 falls through to the
        // default.
        if (anim <= 34) return new int[] {10, 10, 0xffd020 - (anim - 24) * 0x1000 + (anim - 24) * 0x14};
        return new int[] {8, 8, 0xa0a0a0};
    }

    /** Animations 0-16 use sheets 0-16; 17-35 share sheet 17. Two frames each: body, action. */
    static int sheetOf(int anim) {
        return Math.min(anim, 17);
    }

    static int firstFrame(int anim) {
        // Frames on sheet 17 sit two per animation in id order, starting from 17, so animation 25
        // uses frames 16 and 17. Animations below 17 always start at frame 0 on their own sheet.
        return anim < 17 ? 0 : (anim - 17) * 2;
    }

    static int brighter(int color) {
        // Halves each channel and adds 0x80, so every channel lands in 0x80 to 0xff with no carry
        // between channels: 0xf06090 gives 0xf8b0c8.
        return (color >> 1 & 0x7f7f7f) + 0x808080;
    }

    /**
     * Appends nineteen entries to both lists in step: sheets 0 to 17 from the animations, then
     * sheet 18 of interface pieces.
     */
    static void spriteSheets(List<byte[]> frames, List<byte[]> sheets) throws IOException {
        for (int sheet = 0; sheet < 18; sheet++) {
            List<int[]> rects = new ArrayList<>();
            // Visiting animations in ascending id keeps the frame order that firstFrame assumes:
            // two rects per animation, the plain colour first and then the brighter one.
            for (int anim = 0; anim < 36; anim++) {
                if (sheetOf(anim) == sheet) {
                    int[] l = look(anim);
                    rects.add(new int[] {l[0], l[1], l[2]});
                    rects.add(new int[] {l[0], l[1], brighter(l[2])});
                }
            }
            addSheet(rects, frames, sheets);
        }
        // Must run last, so the interface sheet gets index 18.
        addSheet(interfaceFrames(), frames, sheets);
    }

    /** Sheet 18: 0-3 HUD, 4-7 corners, 8 skill slot, 9-12 elements, 13-14 arrows, 15 blink,
     * 16 cursor, 17-56 damage digits in four styles, 57-59 labels. */
    static List<int[]> interfaceFrames() {
        // Builds sixty rects, and their order sets each piece's frame number, so inserting one
        // shifts every later number.
        List<int[]> rects = new ArrayList<>();
        rects.add(new int[] {84, 24, 0x402010});
        rects.add(new int[] {80, 24, 0x402010});
        rects.add(new int[] {20, 20, 0xf06090});
        rects.add(new int[] {16, 16, 0x4080f0});
        for (int i = 0; i < 4; i++) {
            rects.add(new int[] {8, 8, 0xdf8800});
        }
        rects.add(new int[] {10, 10, 0x606060});
        int[] elements = {0xffffa0, 0xa040ff, 0xff3020, 0x60e0ff};
        for (int color : elements) {
            rects.add(new int[] {6, 6, color});
        }
        rects.add(new int[] {6, 10, 0xffffff});
        rects.add(new int[] {6, 10, 0xffffff});
        rects.add(new int[] {6, 6, 0xffffff});
        rects.add(new int[] {10, 10, 0xffff00});
        int[] digitColors = {0xffffff, 0xffff40, 0xff4040, 0x40ff40};
        for (int color : digitColors) {
            // Ten digits per style, so digit d of style s is frame 17 + 10 * s + d.
            for (int digit = 0; digit < 10; digit++) {
                rects.add(new int[] {5, 7, color});
            }
        }
        rects.add(new int[] {28, 9, 0x808080});
        rects.add(new int[] {24, 14, 0xc0c0c0});
        rects.add(new int[] {24, 14, 0xa0a0a0});
        return rects;
    }

    /** r.bin entry: u8, u8, s16 count, then x, y, w, h per frame; the PNG lays them in a row. */
    static void addSheet(List<int[]> rects, List<byte[]> frames, List<byte[]> sheets)
            throws IOException {
        Bytes table = new Bytes();
        // The two leading bytes are always zero, and the count is the number of frames.
        table.u8(0).u8(0).i16(rects.size());
        int width = 0;
        // Starting at 1 keeps the image at least one pixel tall for an empty list; the Math.max
        // below does the same for the width.
        int height = 1;
        for (int[] r : rects) {
            // A frame's x is the running width, so this loop and the fill loop below must walk the
            // rects in the same order. Width and height are stored as single bytes and x as 16
            // bits.
            table.i16(width).i16(0).u8(r[0]).u8(r[1]);
            width += r[0];
            height = Math.max(height, r[1]);
        }
        BufferedImage image = new BufferedImage(Math.max(width, 1), height,
                BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        for (int[] r : rects) {
            fill(image, x, 0, r[0], r[1], r[2]);
            x += r[0];
        }
        // The table and the image are added together, which keeps both lists aligned by index.
        frames.add(table.toByteArray());
        sheets.add(encode(image));
    }

    /**
     * Tag 17, sheet, two groups (body, action) of one part each, then ten frames: frames 4 and 5
     * show the action group and carry a hit box. Every sequence is nine steps long: an odd length,
     * so that an enemy that checks its finished rest animation every other tick does not always
     * check on the wrong one.
     */
    static List<byte[]> animations() {
        List<byte[]> list = new ArrayList<>();
        // One entry per animation id 0 to 35, the same ids that look uses.
        for (int anim = 0; anim < 36; anim++) {
            int[] l = look(anim);
            int w = l[0];
            int h = l[1];
            Bytes out = new Bytes();
            out.u8(17).u8(sheetOf(anim));
            out.i16(2);
            for (int group = 0; group < 2; group++) {
                // Each group is one part: that group's frame and an offset of (-w/2, -h), which
                // puts the anchor at the bottom centre of the rectangle. For anim 0 (14x28) the
                // offset is (-7, -28), written as the bytes f9 and e4.
                out.i16(1).i16(firstFrame(anim) + group).u8(-w / 2).u8(-h);
            }
            out.i16(10);
            // The box depth is a third of the height, capped at 10: a height of 28 gives 9 and 36
            // gives 10.
            int depth = Math.min(h / 3, 10);
            for (int frame = 0; frame < 10; frame++) {
                boolean action = frame == 4 || frame == 5;
                // The box runs from -w/2+1 to w/2-1 across, one pixel inside each side of the
                // sprite, and from -depth to 0 down; a width of 14 gives -6 to 6.
                out.u8(-w / 2 + 1).u8(w / 2 - 1).u8(-depth).u8(0);
                if (action) {
                    // Flag 1, then the box bounds: 20 to either side and 24 up and down.
                    out.u8(1).u8(-20).u8(20).u8(-24).u8(24);
                } else {
                    out.u8(0);
                }
                // The step count, then one group index per step: 0 shows the body frame and 1 the
                // action frame.
                out.i16(9);
                for (int step = 0; step < 9; step++) {
                    out.u8(action ? 1 : 0);
                }
            }
            // The sprite's extents from the anchor; for an odd width the first value gets the
            // extra pixel, so 15 gives 8 and -7.
            out.i16(w - w / 2).i16(-w / 2).i16(0).i16(-h);
            list.add(out.toByteArray());
        }
        return list;
    }

    // ---- maps and stages ----

    static final int TILE = 16;

    /**
     * s16 tile width, height, columns, rows, then one byte per tile: a wall around the edge and a
     * few blocks inside (1), a pond that only walkers avoid (2) and a patch that hides the
     * marker (3).
     */
    static byte[] map(int cols, int rows, int layout) {
        // Tiles are stored row by row: tile (x, y) sits at y * cols + x.
        byte[] tiles = new byte[cols * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int v = 0;
                // The border check runs first, so no inner block can open the edge.
                if (x == 0 || y == 0 || x == cols - 1 || y == rows - 1) {
                    v = 1;
                } else if (layout == 0) {
                    // Later checks overwrite earlier ones where they overlap; the four rectangles
                    // of layout 0 do not overlap.
                    if (x >= 14 && x <= 16 && y >= 9 && y <= 10) v = 1;
                    if (x >= 6 && x <= 9 && y >= 15 && y <= 16) v = 2;
                    if (x >= 10 && x <= 14 && y >= 17 && y <= 20) v = 3;
                    if (x >= 24 && x <= 25 && y >= 18 && y <= 22) v = 1;
                } else if (x >= 9 && x <= 12 && y >= 6 && y <= 8) {
                    v = 1;
                }
                tiles[y * cols + x] = (byte) v;
            }
        }
        Bytes out = new Bytes();
        // The tile size in pixels twice, then the column and row counts; stage builders multiply
        // the counts by TILE to pass the map size in pixels.
        out.i16(TILE).i16(TILE).i16(cols).i16(rows).raw(tiles);
        return out.toByteArray();
    }

    /**
     * Each stage is cut into cells of this size; build needs the map's pixel size to count them.
     */
    static final int CELL_W = 88;
    static final int CELL_H = 104;

    /**
     * Collects one stage's pools, spawn zones, actors and texts, and build serializes them all at
     * once. Actor ids and text indices are positions in these lists, so they depend on the order
     * of calls.
     */
    static class Stage {
        /**
         * Three bytes per pool: animation id, dynamic count and size.
         */
        Bytes pools = new Bytes();
        int poolCount;
        /**
         * Animation ids that already have a pool; build checks this list so that an actor's type
         * never gets a second pool.
         */
        List<Integer> pooled = new ArrayList<>();
        /**
         * The pool of each actor, listed by actor id; duplicates are kept so that build can count
         * them.
         */
        List<Integer> actorPools = new ArrayList<>();
        List<byte[]> zones = new ArrayList<>();
        List<byte[]> actors = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        /**
         * The ids of the last actors added with pool 0 and pool 1; each stays 0 if no such actor
         * was added.
         */
        int hero;
        int partner;

        void pool(int anim, int dynamic, int size) {
            pools.u8(anim).u8(dynamic).u8(size);
            poolCount++;
            pooled.add(anim);
        }

        /** The eleven spell and effect pools, 24-34, that code fetches without a check. */
        void spellPools() {
            int[] sizes = {2, 5, 2, 2, 1, 2, 1, 1, 1, 1, 1};
            for (int i = 0; i < sizes.length; i++) {
                // Dynamic count and size are equal for each pool; pool 25, for example, gets 5 and
                // 5.
                pool(24 + i, sizes[i], sizes[i]);
            }
        }

        int text(String s) {
            texts.add(s);
            // Returns the index to use in event entries; adding the same string twice gives two
            // indices.
            return texts.size() - 1;
        }

        /**
         * Record: pool, x, y, frame, colour, then two extra bytes; a name; events of
         * {threshold, entries}, an entry being a text index, 0x1000 set when the actor speaks.
         */
        void actor(int pool, int x, int y, int extra7, int extra8, String name, int[][] events) {
            // The id is recorded before the actor is appended, so it equals the list size at this
            // moment.
            if (pool == 0) {
                hero = actors.size();
            } else if (pool == 1) {
                partner = actors.size();
            }
            actorPools.add(pool);
            Bytes out = new Bytes();
            out.u8(2);
            // x and y are signed 16-bit values; extra7 and extra8 go through u8, so -1 is stored
            // as 0xff.
            out.u8(pool).i16(x).i16(y).u8(0).u8(0).u8(extra7).u8(extra8);
            // The name length is in bytes, twice the char count; an empty name writes only 00 00.
            out.i16(name.length() * 2).utf16(name);
            out.u8(events.length);
            for (int[] event : events) {
                // The threshold is one byte, followed by the entry count; each entry is 16 bits,
                // so the 0x1000 bit fits beside the text index.
                out.u8(event[0]).u8(event.length - 1);
                for (int i = 1; i < event.length; i++) {
                    out.i16(event[i]);
                }
            }
            actors.add(out.toByteArray());
        }

        /** Spawn zone: two extra points, the rectangle, eight enemy types (0 past the given ones). */
        void zone(int[] points, int[] rect, int[] types) {
            Bytes out = new Bytes();
            out.u8(8).u8(0).u8(0);
            // Values are written in order as signed 16-bit; the callers pass four in each array.
            for (int v : points) {
                out.i16(v);
            }
            for (int v : rect) {
                out.i16(v);
            }
            for (int i = 0; i < 8; i++) {
                // Types past the eighth are dropped; ids of 100 and above still fit in the byte.
                out.u8(i < types.length ? types[i] : 0);
            }
            zones.add(out.toByteArray());
        }

        /**
         * Every cell lists every actor id but the hero's, except that the partner is listed only
         * in every other cell, like a chessboard: each step into a cell that lists it fetches it
         * again, so it joins once the rank allows. The hero and the partner are persistent. A
         * pool not listed yet is added with one sprite for each actor of that type.
         */
        byte[] build(int tileset, int mapW, int mapH) {
            // Pools added here come after any explicit ones, in the order their first actor was
            // added. Because pool() also records the id in pooled, a type used by several actors
            // gets one pool, sized by how many actors use it. In plain, actors of types 0, 1, 21
            // and 9 give pools of size 1, 1, 1 and the number of chests.
            for (int pool : actorPools) {
                if (!pooled.contains(pool)) {
                    pool(pool, 0, Collections.frequency(actorPools, pool));
                }
            }
            Bytes out = new Bytes();
            // The two zero bytes and the tileset index sit between the cell size and the pool
            // list.
            out.i16(CELL_W).i16(CELL_H).u8(0).u8(0).u8(tileset);
            // The pool count is one byte, so a stage can have at most 255 pools.
            out.u8(poolCount).raw(pools.toByteArray());
            out.u8(zones.size());
            for (byte[] z : zones) {
                out.raw(z);
            }
            out.u8(actors.size());
            for (byte[] a : actors) {
                out.raw(a);
            }
            // Integer division drops partial cells. Map 0 is 528x416 pixels, which gives 6 columns
            // and 4 rows, or 24 cells; map 1 is 352x416, which gives 4 by 4, or 16 cells.
            int columns = mapW / CELL_W;
            int cells = (mapH / CELL_H) * columns;
            for (int c = 0; c < cells; c++) {
                out.u8(zones.size());
                for (int z = 0; z < zones.size(); z++) {
                    out.u8(z);
                }
            }
            // Two persistent actors follow: the hero's id, then the partner's.
            out.u8(2).u8(hero).u8(partner);
            for (int c = 0; c < cells; c++) {
                // Squares alternate by row plus column. On map 1, with 4 columns, cell 0 (row 0,
                // column 0) lists the partner, cell 1 does not, and cell 4 (row 1, column 0) does
                // not.
                boolean listsPartner = (c / columns + c % columns) % 2 == 0;
                // The count always leaves out the hero, and leaves out the partner on odd squares;
                // it matches the ids written below only when the hero and the partner are
                // different actors.
                out.u8(actors.size() - (listsPartner ? 1 : 2));
                for (int id = 0; id < actors.size(); id++) {
                    if (id != hero && (id != partner || listsPartner)) {
                        out.u8(id);
                    }
                }
            }
            // One text block follows, then its strings, each preceded by its byte length.
            out.u8(1).u8(texts.size());
            for (String s : texts) {
                out.i16(s.length() * 2).utf16(s);
            }
            out.u8(0);
            return out.toByteArray();
        }
    }

    /**
     * A shared empty event list for actors without events.
     */
    static final int[][] NONE = {};

    /**
     * Stage 0, where a new game begins: the heroine's own event raises the rank to 1, and walking
     * up to the villager (id 5) at rank 1 plays the scripted dialog. The partner joins on stage 2.
     */
    static byte[] stageZero() {
        Stage s = new Stage();
        // Every pool is listed by hand here, so build adds none; types 5 and 8 are pooled for the
        // spawn zone's enemies.
        s.pool(0, 0, 1);
        s.pool(1, 0, 1);
        s.pool(5, 1, 1);
        s.pool(8, 1, 1);
        s.pool(9, 0, 2);
        s.pool(12, 0, 1);
        s.pool(13, 0, 1);
        s.pool(15, 0, 2);
        s.pool(16, 0, 1);
        s.pool(17, 0, 1);
        s.pool(18, 0, 1);
        s.pool(19, 0, 1);
        s.pool(20, 0, 2);
        s.pool(21, 0, 2);
        s.pool(22, 0, 1);
        s.pool(23, 0, 1);
        s.spellPools();
        s.zone(new int[] {300, 150, 380, 240}, new int[] {260, 120, 420, 260},
                new int[] {5, 8, 0, 0, 0, 0, 0, 0});
        int wake = s.text("（苏菲醒来，开始冒险）");
        int greet = s.text("（村民的问候）");
        int heal = s.text("（治疗师：对话后进入治疗）");
        int items = s.text("（道具商：对话后进入道具店）");
        int gear = s.text("（装备商：对话后进入装备店）");
        int filler = s.text("（占位对话）");
        // The same bit as SPEAKS.
        int actor = 0x1000;
        // Actor ids follow the call order: 0 the heroine, 1 the partner, 2 the healer, 3 the item
        // seller, 4 the equipment seller, 5 the villager.
        s.actor(0, 60, 90, 0, 0, "苏菲", new int[][] {{0, wake}});
        s.actor(1, 40, 100, 0, 0, "诺尔", NONE);
        // The values 5, 3 and 4 in extra7 match the codes that shops gives the healer, item seller
        // and equipment seller.
        s.actor(20, 300, 60, 5, 0, "治疗师", new int[][] {{0, actor | heal}, {60, actor | heal},
                {61, actor | heal}});
        s.actor(19, 360, 60, 3, 0, "道具商", new int[][] {{0, actor | items}, {61, actor | items}});
        s.actor(20, 420, 60, 4, 0, "装备商", new int[][] {{0, actor | gear}});
        s.actor(18, 200, 80, 0, 0, "村民", new int[][] {{0, actor | greet}});
        s.actor(22, 120, 200, 0, 0, "", new int[][] {{60, filler}, {61, filler}});
        // Pool 21 actors are exits, and extra7 is the stage an exit leads to, here 1; a value of
        // -1 leads back to the chapter map.
        s.actor(21, 500, 200, 1, -1, "", new int[][] {{60, filler}, {61, filler}, {62, filler}});
        s.actor(21, 40, 380, -1, -1, "", new int[][] {{60, filler}});
        // Pool 9 actors are chests; here extra7 is 1, where chests() uses 2 with an equipment id.
        s.actor(9, 250, 200, 1, 0, "", new int[][] {{60, filler}});
        s.actor(9, 300, 330, 3, 30, "", new int[][] {{60, filler}, {61, filler}, {62, filler},
                {63, filler}});
        s.actor(23, 200, 300, 0, 0, "", NONE);
        s.actor(15, 150, 350, 0, 0, "", NONE);
        s.actor(16, 100, 250, 0, 0, "", NONE);
        s.actor(17, 450, 300, 0, 0, "", NONE);
        s.actor(15, 380, 380, 0, 0, "", new int[][] {{60, filler}, {61, filler}});
        // Tileset 0 with the pixel size of map 0, 33 by 26 tiles.
        return s.build(0, 33 * TILE, 26 * TILE);
    }

    /** Stage 1, behind the first exit: the two heroes, a villager, the way back and on to 2. */
    static byte[] stageOne() {
        Stage s = new Stage();
        s.pool(0, 0, 1);
        s.pool(1, 0, 1);
        s.pool(15, 0, 1);
        s.pool(21, 0, 2);
        s.spellPools();
        s.text("（占位对话）");
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", NONE);
        s.actor(15, 200, 300, 0, 0, "", NONE);
        s.actor(21, 300, 200, 0, -1, "", NONE);
        s.actor(21, 300, 340, 2, -1, "", NONE);
        // Two chests, at x 100 and 160, giving equipment 2 and 21.
        chests(s, 2, 21);
        return s.build(1, 22 * TILE, 26 * TILE);
    }


    // ---- the story stages ----

    /** Dialog entry flag: the actor speaks, not the heroine. */
    static final int SPEAKS = 0x1000;

    /**
     * Entries 0-24 by stage id. The chapter map opens 0, 22, 13, 4, 23, 18, 24 and 8; exits lead
     * on through each chapter, 0 → 1 → 2 → 3, 13 → 14 → 15 → 16 → 17, 4 → 5 → 6 → 7 → 17,
     * 18 → 19 → 20 → 21 and 8 → 9 → 10 → 11 → 12, and every other exit goes back to the map, which
     * then opens one entry more. The middle stages of a chapter hold its fights: enemy types of
     * statTable rows 2-8, 100 + type for the stronger colour, stronger stage by stage.
     */
    static List<byte[]> stages() {
        // Indexed by stage id; every slot must be filled, because table reads each entry's length.
        byte[][] byId = new byte[25][];
        byId[0] = stageZero();
        byId[1] = stageOne();
        byId[2] = stageTwo();
        byId[3] = stageThree();
        // Stage 4 exits to 5, has one zone of types 6 and 8, and chests giving 22 and 23.
        byId[4] = plain(5, new int[][] {{6, 8}}, 22, 23);
        byId[5] = plain(6, new int[][] {{2, 2, 4}, {2, 102, 4}});
        byId[6] = plain(7, new int[][] {{4, 4, 102}, {102, 4, 102}});
        byId[7] = stageSeven();
        byId[8] = stageEight();
        byId[9] = plain(10, new int[][] {{7, 104, 7}, {107, 7}});
        byId[10] = plain(11, new int[][] {{7, 107, 104}, {107, 107, 7}});
        byId[11] = plain(12, new int[][] {{107, 107, 104}, {107, 7, 107}});
        byId[12] = stageTwelve();
        byId[13] = stageThirteen();
        byId[14] = plain(15, new int[][] {{5, 6, 6}, {6, 6, 105}, {105, 6, 5}});
        byId[15] = plain(16, new int[][] {{6, 3, 3}, {3, 3, 106}, {106, 3, 6}});
        byId[16] = plain(17, new int[][] {{3, 2, 2}, {2, 2, 103}, {103, 2, 3}});
        byId[17] = stageSeventeen();
        byId[18] = plain(19, new int[][] {{8, 10}}, 11, 5);
        byId[19] = plain(20, new int[][] {{4, 104, 4}, {7, 104}});
        byId[20] = plain(21, new int[][] {{7, 7, 104}, {104, 7, 107}});
        byId[21] = stageTwentyOne();
        byId[22] = stageTwentyTwo();
        byId[23] = stageTwentyThree();
        byId[24] = stageTwentyFour();
        return Arrays.asList(byId);
    }

    /** A stage on stage 1's map, with the spell pools; build adds the pools of its actors. */
    static Stage story() {
        Stage s = new Stage();
        // The spell pools are added first, so they take the first pool slots; actor pools follow
        // in build.
        s.spellPools();
        return s;
    }

    /**
     * Tileset 1 with the pixel size of map 1, 352x416.
     */
    static byte[] onStoryMap(Stage s) {
        return s.build(1, 22 * TILE, 26 * TILE);
    }

    /**
     * Spawn zones of a plain stage, by their order there: two extra spawn points, then the
     * rectangle. The first lies below the way to the exit, the others across it.
     */
    static final int[][][] ZONES = {
            {{250, 300, 300, 350}, {200, 250, 330, 390}},
            {{110, 150, 150, 250}, {100, 120, 180, 280}},
            {{230, 60, 270, 120}, {200, 40, 300, 160}}};

    /**
     * A stage on the way: the two heroes, spawn zones of these enemy types, the exit to the next
     * stage and chests that give these equipment ids. Each enemy pool holds as many as one zone
     * spawns of that type at once.
     */
    static byte[] plain(int exitTo, int[][] zones, int... equipment) {
        Stage s = story();
        // Indexed by type % 100, so a stronger colour (100 + type) shares its type's pool; rows
        // must stay below 15.
        int[] poolSizes = new int[15];
        for (int z = 0; z < zones.length; z++) {
            // Counts restart for each zone, so a pool holds the most of one type in any single
            // zone, not the total over all zones. Stage 6's zones {4, 4, 102} and {102, 4, 102}
            // give pool 4 a size of 2 and pool 2 a size of 2.
            int[] count = new int[15];
            for (int type : zones[z]) {
                int row = type % 100;
                poolSizes[row] = Math.max(poolSizes[row], ++count[row]);
            }
            // The zone's position comes from ZONES by index, so a plain stage has at most three
            // zones.
            s.zone(ZONES[z][0], ZONES[z][1], zones[z]);
        }
        // Starts at 2, skipping the hero rows 0 and 1.
        for (int type = 2; type < poolSizes.length; type++) {
            if (poolSizes[type] > 0) {
                s.pool(type, poolSizes[type], poolSizes[type]);
            }
        }
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", NONE);
        // The exit stands near the top of the map and leads to exitTo.
        s.actor(21, 300, 60, exitTo, -1, "", NONE);
        chests(s, equipment);
        return onStoryMap(s);
    }

    /** Chests (actionType 2) that give these equipment ids, in a row near the foot of the map. */
    static void chests(Stage s, int... equipment) {
        for (int i = 0; i < equipment.length; i++) {
            // extra7 holds actionType 2 and extra8 the equipment id; chests are spaced 60 pixels
            // apart, starting at x 100.
            s.actor(9, 100 + 60 * i, 360, 2, equipment[i], "", NONE);
        }
    }

    /** Stage 2: the partner (id 2) waits at rank 1 and joins (rank 2) when the heroine comes up. */
    static byte[] stageTwo() {
        Stage s = story();
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        // s.text is called inline, so texts are numbered in the order actors are added: the
        // villager gets 0 and the partner 1.
        s.actor(18, 200, 300, 0, 0, "村民", new int[][] {{0, SPEAKS | s.text("（村民：诺尔在东北边等你）")}});
        s.actor(1, 280, 80, 0, 0, "诺尔", new int[][] {{1, SPEAKS | s.text("（诺尔加入队伍）")}});
        s.actor(21, 300, 340, 3, -1, "", NONE);
        return onStoryMap(s);
    }

    /**
     * Stage 3, the first chapter's guardians: once no enemy is left the partner (id 4) talks, once
     * (partnerQuest 20 → 21). The exit leads to the chapter map.
     */
    static byte[] stageThree() {
        Stage s = story();
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        // Two enemies of type 6, which build pools together as one pool of size 2.
        s.actor(6, 240, 250, 0, 0, "", NONE);
        s.actor(6, 280, 320, 0, 0, "", NONE);
        s.actor(21, 300, 380, -1, -1, "", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", new int[][] {{20, SPEAKS | s.text("（诺尔：守卫都倒下了）")}});
        // Chests giving equipment 14 and 3.
        chests(s, 14, 3);
        return onStoryMap(s);
    }

    /**
     * Stage 7: the heroine is id 1, whose event the story sets to rank 7. A kill at rank 5 or 6
     * sets rank 7, her talk rank 8, which brings item 16. The exit goes back to stage 17.
     */
    static byte[] stageSeven() {
        Stage s = story();
        // The partner is added first, so here it is id 0 and the heroine id 1; build's hero and
        // partner fields follow the pools, not the ids.
        s.actor(1, 40, 210, 0, 0, "诺尔", NONE);
        // This entry has no SPEAKS bit.
        s.actor(0, 60, 200, 0, 0, "苏菲", new int[][] {{7, s.text("（苏菲：怪物被打退了）")}});
        s.actor(7, 240, 250, 0, 0, "", NONE);
        s.actor(7, 280, 320, 0, 0, "", NONE);
        s.actor(21, 300, 380, 17, -1, "", NONE);
        return onStoryMap(s);
    }

    /** Stage 8: the partner (id 1) talks by itself at rank 14 (rank 15); the exit leads to 9. */
    static byte[] stageEight() {
        Stage s = story();
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", new int[][] {{14, SPEAKS | s.text("（诺尔：最后的地方就在前面）")}});
        s.actor(21, 300, 380, 9, -1, "", NONE);
        return onStoryMap(s);
    }

    /**
     * Stage 12, the end: its one enemy (id 2) holds the rank at 15 and talks when the heroine comes
     * near (rank 16); then cutscene C (rank 17) ends the story on the chapter map.
     */
    static byte[] stageTwelve() {
        Stage s = story();
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", NONE);
        // A type 10 actor with id 2.
        s.actor(10, 250, 260, 0, 0, "魔王", new int[][] {{15, SPEAKS | s.text("（魔王的最后对白）")}});
        s.actor(17, 100, 350, 0, 0, "", NONE);
        s.actor(21, 300, 380, -1, -1, "", NONE);
        return onStoryMap(s);
    }

    /**
     * Stage 13: the partner (id 2) talks by itself at rank 2 (rank 3); the chest sets chestQuest to
     * 32 for the elder of town 22. The exit leads to 14.
     */
    static byte[] stageThirteen() {
        Stage s = story();
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        // extra7 is 1 and extra8 is -1 here, unlike chests(), which passes 2 and an equipment id.
        s.actor(9, 200, 300, 1, -1, "", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", new int[][] {{2, SPEAKS | s.text("（诺尔讲起自己的来历）")}});
        s.actor(21, 300, 380, 14, -1, "", NONE);
        // Two more chests, at x 100 and 160, giving 10 and 15.
        chests(s, 10, 15);
        return onStoryMap(s);
    }

    /**
     * Stage 17: the guardian (type 11, id 2) fights below rank 4 and sets rank 4 when beaten; then
     * it talks at ranks 4, 5 and 8 (ranks 5, 6 and 9, and item 17). The exit shows from rank 5.
     */
    static byte[] stageSeventeen() {
        Stage s = story();
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", NONE);
        // Three events with one text each, so texts 0 to 2 in order.
        s.actor(11, 250, 260, 0, 0, "守护者", new int[][] {{4, SPEAKS | s.text("（守护者认输）")},
                {5, SPEAKS | s.text("（守护者指路）")}, {8, SPEAKS | s.text("（守护者交出宝物）")}});
        s.actor(21, 300, 380, -1, -1, "", NONE);
        return onStoryMap(s);
    }

    /**
     * Stage 21: the boss (type 13) is id 0, which cutscene B switches off. It cannot fall, and on
     * its 201st update below rank 14 it sets rank 14 and plays B. Types 15 and 16 show from 14.
     */
    static byte[] stageTwentyOne() {
        Stage s = story();
        // Added first, so the boss is id 0 and the heroine and partner become ids 1 and 2.
        s.actor(13, 250, 260, 0, 0, "", NONE);
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", NONE);
        s.actor(15, 100, 330, 0, 0, "", NONE);
        s.actor(16, 150, 350, 0, 0, "", NONE);
        s.actor(21, 300, 380, -1, -1, "", NONE);
        return onStoryMap(s);
    }

    /** A town's item shop and equipment shop, and with a healer its healer. */
    static void shops(Stage s, boolean healer) {
        // Each call adds new texts, so every town that uses shops keeps its own copies, and the
        // shop ids depend on where in the stage the call comes.
        s.actor(19, 120, 60, 3, 0, "道具商", new int[][] {{0, SPEAKS | s.text("（道具商：对话后进入道具店）")}});
        s.actor(20, 200, 60, 4, 0, "装备商", new int[][] {{0, SPEAKS | s.text("（装备商：对话后进入装备店）")}});
        // Without a healer the town gets two shop actors and with one it gets three, which shifts
        // every later id.
        if (healer) {
            s.actor(20, 280, 60, 5, 0, "治疗师", new int[][] {{0, SPEAKS | s.text("（治疗师：对话后进入治疗）")}});
        }
    }

    /**
     * Town 22: the elder (id 7) talks by chestQuest (30 → 31; after the chest of stage 13, 32 → 33
     * → 34); ids 5, 6, 8 and 9 talk at rank 4 (rank 5), and 8 and 9 show only from rank 4.
     */
    static byte[] stageTwentyTwo() {
        Stage s = story();
        // Shared texts: several actors point at the same index.
        int hello = SPEAKS | s.text("（镇民的问候）");
        int rumour = SPEAKS | s.text("（镇民说起守护者，等级提升）");
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", NONE);
        s.actor(21, 300, 380, -1, -1, "", NONE);
        // The shops become ids 3 and 4.
        shops(s, false);
        s.actor(18, 100, 300, 0, 0, "镇民", new int[][] {{0, hello}, {4, rumour}});
        s.actor(19, 280, 300, 0, 0, "镇民", new int[][] {{0, hello}, {4, rumour}});
        // The elder is id 7, after the hero, partner, exit, two shops and two townsfolk.
        s.actor(18, 220, 200, 0, 0, "长老", new int[][] {{30, SPEAKS | s.text("（长老托付寻找宝箱）")},
                {32, SPEAKS | s.text("（长老收下宝箱里的信）")}, {33, SPEAKS | s.text("（长老道谢）")}});
        s.actor(20, 250, 160, 0, 0, "旅人", new int[][] {{4, rumour}});
        s.actor(18, 160, 380, 0, 0, "旅人", new int[][] {{4, rumour}});
        return onStoryMap(s);
    }

    /**
     * Town 23: the ferryman (id 10) talks at ranks 9, 11, 12 and 14 (at rank 10 a talk pays 50
     * coins for rank 11, or marks the debt as 15); the smith (id 3) talks by tradeQuest at 40
     * and 44 (items 9 and 4 follow). The exit shows from rank 12.
     */
    static byte[] stageTwentyThree() {
        Stage s = story();
        int hello = SPEAKS | s.text("（镇民的问候）");
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", NONE);
        s.actor(21, 300, 380, -1, -1, "", NONE);
        // The smith is added before the shops, so it is id 3 and the shops take 4 to 6.
        s.actor(18, 280, 300, 0, 0, "铁匠", new int[][] {{40, SPEAKS | s.text("（铁匠托付外衣，请送到南边的镇子）")},
                {44, SPEAKS | s.text("（铁匠听说外衣送到，回赠武器）")}});
        shops(s, true);
        s.actor(22, 100, 300, 0, 0, "", NONE);
        s.actor(18, 220, 200, 0, 0, "镇民", new int[][] {{0, hello}});
        s.actor(19, 160, 380, 0, 0, "镇民", new int[][] {{0, hello}});
        // The ferryman is id 10, after the pool 22 actor and the two townsfolk at 7 to 9.
        s.actor(18, 240, 150, 0, 0, "船夫", new int[][] {{9, SPEAKS | s.text("（船夫：渡河要五十经验）")},
                {11, SPEAKS | s.text("（船夫收下报酬）")}, {12, SPEAKS | s.text("（船夫：出口已经打开）")},
                {14, SPEAKS | s.text("（船夫：还要再付一次）")}});
        return onStoryMap(s);
    }

    /** Town 24: the friend (id 15) talks by tradeQuest; at 42 it takes the coat, item 9 (44). */
    static byte[] stageTwentyFour() {
        Stage s = story();
        int hello = SPEAKS | s.text("（镇民的问候）");
        s.actor(0, 60, 200, 0, 0, "苏菲", NONE);
        s.actor(1, 40, 210, 0, 0, "诺尔", NONE);
        s.actor(21, 300, 380, -1, -1, "", NONE);
        shops(s, true);
        s.actor(22, 100, 300, 0, 0, "", NONE);
        s.actor(18, 220, 200, 0, 0, "镇民", new int[][] {{0, hello}});
        s.actor(19, 160, 380, 0, 0, "镇民", new int[][] {{0, hello}});
        s.actor(18, 60, 330, 0, 0, "镇民", new int[][] {{0, hello}});
        s.actor(19, 300, 250, 0, 0, "镇民", new int[][] {{0, hello}});
        s.actor(15, 100, 160, 0, 0, "", NONE);
        s.actor(16, 250, 160, 0, 0, "", NONE);
        s.actor(17, 300, 120, 0, 0, "", NONE);
        s.actor(15, 60, 380, 0, 0, "", NONE);
        // The friend is id 15: three fixed actors, three shop actors, the pool 22 actor and eight
        // more come before it.
        s.actor(18, 240, 330, 0, 0, "朋友", new int[][] {{0, SPEAKS | s.text("（朋友在等一件外衣）")},
                {42, SPEAKS | s.text("（朋友收下外衣）")}});
        return onStoryMap(s);
    }
}
