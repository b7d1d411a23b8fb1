/*
 * Generates every resource the game loads and writes it into the directory named by args[0]. The
 * outputs are an image container, a table of triggers, areas, spawns, arrival events, items,
 * figure sizes, monsters and objects, a map container, a text table, and a lone 16 by 16 figure
 * PNG. objects() and texts() fill the static lists triggers, objectList and textList through small
 * helpers, then serialise them. Serialising groups consecutive records by stage and consecutive
 * ids into runs, so records must be added in that grouped order. PNGs come from png, and the
 * palettes swapped into them come from paletteEntry, which relies on the layout png writes;
 * images() and maps() share the entries container.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources into the folder given as the only argument: /ojp (images), /oje
 * (triggers, areas, spawns, cell events, items, frame sizes, monsters, objects), /ojm (maps),
 * /ojd (texts) and /s.png, in the layouts that GameMidlet and MainGameCanvas read. The world is a
 * small placeholder; the art is flat-coloured indexed PNGs. The build runs it before packaging.
 */
public class GameData {
    /**
     * Stage and text owner for records tied to no map, written as the byte 240.
     */
    static final int GLOBAL = 0xF0;

    public static void main(String[] args) throws IOException {
        // Without an argument this throws ArrayIndexOutOfBoundsException before any file is
        // written; mkdirs also creates missing parent folders.
        String dir = args[0];
        new java.io.File(dir).mkdirs();
        save(dir + "/ojp", images());
        save(dir + "/oje", objects());
        save(dir + "/ojm", maps());
        save(dir + "/ojd", texts());
        // A single 16 by 16 cell, so figure draws one figure with a 4-row head, and index 0 of its
        // palette is transparent.
        save(dir + "/s.png", png(16, 16, figure(16, 16, 0, 16, 16), new int[]{0, 0xd04040, 0x602020, 0xffd0a0}, true));
    }

    static void save(String path, byte[] data) throws IOException {
        // FileOutputStream replaces any existing file at the path.
        OutputStream out = new FileOutputStream(path);
        out.write(data);
        out.close();
    }

    // ---------------------------------------------------------------- images (/ojp)

    /** Offset of the PLTE data in every PNG written here: signature 8 + IHDR 25 + length and tag 8. */
    static final int PLTE_DATA = 41;

    /** An indexed 8-bit PNG whose PLTE chunk follows IHDR; index 0 is transparent if asked. */
    static byte[] png(int width, int height, byte[] pixels, int[] palette, boolean transparent) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed eight-byte PNG signature.
        out.writeBytes(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int32(header, width);
        int32(header, height);
        // Bit depth 8 and colour type 3 (indexed), then zero compression, filter and interlace
        // methods; IHDR holds 13 bytes, which with length, tag and CRC gives the 25 counted in
        // PLTE_DATA.
        header.writeBytes(new byte[]{8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "PLTE", paletteBytes(palette));
        // A tRNS chunk with one zero byte makes palette index 0 fully transparent and leaves the
        // rest opaque; PNG requires it after PLTE and before IDAT, which this order keeps.
        if (transparent) {
            chunk(out, "tRNS", new byte[]{0});
        }
        // Each scanline gets a leading filter byte, left at 0 (no filter), so a 16 by 16 image
        // takes 17 * 16 = 272 raw bytes.
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
        // Deflater's default zlib wrapper is the stream format IDAT holds; only the bytes the
        // single deflate call produced are copied out.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        int length = deflater.deflate(buffer);
        byte[] compressed = new byte[length];
        System.arraycopy(buffer, 0, compressed, 0, length);
        chunk(out, "IDAT", compressed);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static byte[] paletteBytes(int[] palette) {
        // Three bytes per colour in R, G, B order, with anything above bit 23 dropped, so 0x5aa03c
        // gives 5a a0 3c.
        byte[] data = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            data[i * 3] = (byte) (palette[i] >> 16);
            data[i * 3 + 1] = (byte) (palette[i] >> 8);
            data[i * 3 + 2] = (byte) palette[i];
        }
        return data;
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        // The length counts only the data, while the CRC covers tag plus data, as PNG defines.
        int32(out, data.length);
        byte[] typed = typed(type, data);
        out.writeBytes(typed);
        int32(out, crc(typed));
    }

    /** A chunk's tag followed by its data: what its CRC covers. */
    static byte[] typed(String type, byte[] data) {
        byte[] typed = new byte[4 + data.length];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, typed, 0, 4);
        System.arraycopy(data, 0, typed, 4, data.length);
        return typed;
    }

    static int crc(byte[] data) {
        // getValue returns the unsigned 32-bit CRC in a long; the int cast keeps the same four
        // bytes for int32.
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    static void int32(ByteArrayOutputStream out, int value) {
        // Big-endian; write keeps only the low eight bits of each shifted value.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * A packed palette entry as patchResource reads it: the PLTE data offset in two bytes, the
     * palette, then the CRC of the PLTE chunk it makes.
     */
    static byte[] paletteEntry(int[] palette) {
        byte[] data = paletteBytes(palette);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 41 goes out as 0x00 0x29 and only points at the PLTE data of PNGs laid out as png writes
        // them, with PLTE right after IHDR; a four-colour entry is 2 + 12 + 4 = 18 bytes.
        out.write(PLTE_DATA >> 8);
        out.write(PLTE_DATA & 0xff);
        out.writeBytes(data);
        int32(out, crc(typed("PLTE", data)));
        return out.toByteArray();
    }

    /** Four colours: transparent, body, shade, face. */
    static int[] figurePalette(int body) {
        // Shade is the body at half brightness: the shift moves each channel down one bit and the
        // mask clears bits that slid in from the channel above, so 0x3050c0 gives 0x182860.
        return new int[]{0, body, (body >> 1) & 0x7f7f7f, 0xf0c8a0};
    }

    /** A width by height image with a figure (head over body) in each frameW by frameH cell. */
    static byte[] figure(int width, int height, int top, int frameW, int frameH) {
        byte[] pixels = new byte[width * height];
        // Only whole cells are drawn, starting at row top, and leftover space keeps index 0. In a
        // 16 by 32 cell the head is 8 rows at x 4 to 11, the body covers rows 9 to 30 at x 2 to
        // 13, and the shade overwrites rows 29 and 30.
        for (int fy = top; fy + frameH <= height; fy += frameH) {
            for (int fx = 0; fx + frameW <= width; fx += frameW) {
                int head = frameH / 4;
                rect(pixels, width, fx + frameW / 4, fy + 1, frameW / 2, head, 3);
                rect(pixels, width, fx + 2, fy + 1 + head, frameW - 4, frameH - 2 - head, 1);
                rect(pixels, width, fx + 2, fy + frameH - 3, frameW - 4, 2, 2);
            }
        }
        return pixels;
    }

    static void rect(byte[] pixels, int width, int x, int y, int w, int h, int index) {
        // There is no bounds check: a rectangle past the right edge wraps into the next row and
        // one past the bottom throws, so callers keep it inside the image.
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                pixels[j * width + i] = (byte) index;
            }
        }
    }

    /**
     * Serves both as the tile sheet's PLTE and as packed palette 1; index 0 is black and, since
     * the sheet is written without tRNS, opaque.
     */
    static final int[] TILE_COLOURS = {
        0x000000, 0x5aa03c, 0xc8a060, 0xa08060, 0x2f6a2a, 0x806050, 0x3c78d8, 0x7ac850,
        0xffe040, 0xe07030, 0xb07820, 0x9050c0, 0x60d0f0, 0x909090, 0x603010, 0x304060};

    /** Palette index of each tile: grass 0, path 1, floor 2, tree 4, wall 5, water 6, tall grass 7. */
    static int tileColour(int tile) {
        // Tiles not listed fall to index 0, black, and several tile numbers share a colour, such
        // as 4, 28 and 67.
        switch (tile) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 3;
            case 4: case 28: case 67: return 4;
            case 5: return 5;
            case 6: return 6;
            case 7: return 7;
            case 11: case 12: case 54: case 65: case 24: return 8;
            case 20: return 9;
            case 21: return 10;
            case 22: return 11;
            case 23: return 12;
            case 25: return 13;
            case 26: return 14;
            case 51: return 15;
            default: return 0;
        }
    }

    static byte[] images() {
        List<byte[]> packed = new ArrayList<>();
        // 36 palette slots come first, each empty unless set below; empty entries are still
        // written with size 0, so later indices do not shift.
        for (int i = 0; i < 36; i++) {
            packed.add(new byte[0]);
        }
        int[] clothes = {0x3050c0, 0xc03030, 0x30a040, 0x8040b0};
        // Slots 24 to 35 hold three banks of four clothing palettes; the third bank lightens each
        // colour by setting 0x20 in every channel, so 0x3050c0 becomes 0x3070e0.
        for (int k = 0; k < 4; k++) {
            packed.set(24 + k, paletteEntry(figurePalette(clothes[k])));
            packed.set(28 + k, paletteEntry(figurePalette(clothes[k])));
            packed.set(32 + k, paletteEntry(figurePalette(clothes[k] | 0x202020)));
        }
        packed.set(0, paletteEntry(figurePalette(0x508080)));
        packed.set(1, paletteEntry(TILE_COLOURS));
        packed.set(2, paletteEntry(new int[]{0, 0x403020, 0x201008, 0xe0c080}));
        packed.set(3, paletteEntry(figurePalette(0x907050)));
        packed.set(4, paletteEntry(figurePalette(0x303030)));
        packed.set(5, paletteEntry(figurePalette(0x806040)));
        packed.set(6, paletteEntry(figurePalette(0x40a060)));
        packed.set(7, paletteEntry(figurePalette(0x202020)));
        packed.set(8, paletteEntry(figurePalette(0xa01010)));

        int[] grey = figurePalette(0x808080);
        List<byte[]> chunks = new ArrayList<>();
        byte[] splash = new byte[128 * 128];
        rect(splash, 128, 0, 0, 128, 128, 1);
        rect(splash, 128, 0, 48, 128, 32, 2);
        // The PNG entries follow the palettes and their order fixes each one's index, so the empty
        // placeholders here and below keep later images in place.
        chunks.add(png(128, 128, splash, new int[]{0, 0x203050, 0xc0a040, 0}, false));
        chunks.add(new byte[0]);
        chunks.add(new byte[0]);
        byte[] frame = new byte[48 * 48];
        rect(frame, 48, 0, 0, 48, 48, 1);
        rect(frame, 48, 16, 16, 16, 16, 2);
        chunks.add(png(48, 48, frame, new int[]{0, 0x806040, 0x7080a0, 0}, false));
        // Two identical 16 by 288 sheets, each of nine 16 by 32 figure frames.
        chunks.add(png(16, 288, figure(16, 288, 0, 16, 32), grey, true));
        chunks.add(png(16, 288, figure(16, 288, 0, 16, 32), grey, true));
        byte[] sheet = new byte[128 * 144];
        // 72 tiles of 16 by 16 in rows of eight, each filled with its colour, so tile 20 lands at
        // x 64, y 32.
        for (int tile = 0; tile < 72; tile++) {
            rect(sheet, 128, tile % 8 * 16, tile / 8 * 16, 16, 16, tileColour(tile));
        }
        chunks.add(png(128, 144, sheet, TILE_COLOURS, false));
        byte[] bar = new byte[128 * 20];
        rect(bar, 128, 0, 0, 128, 20, 1);
        rect(bar, 128, 5, 1, 14, 14, 2);
        // Four 22 by 6 bars at x 22, 48, 74 and 100, beside a 14-pixel square.
        for (int n = 0; n < 4; n++) {
            rect(bar, 128, 22 + 26 * n, 8, 22, 6, 3);
        }
        chunks.add(png(128, 20, bar, new int[]{0, 0x403020, 0x201008, 0xe0c080}, false));
        // Each battle bank is two frame widths wide and three frame heights high, with figures
        // starting at row fh in cells fw by 2 * fh, so two stand side by side under an empty
        // strip. Bank 3 (24 by 20) gives a 48 by 60 image with its figures in rows 20 to 59.
        for (int bank = 0; bank < FRAMES.length; bank++) {
            int fw = FRAMES[bank][0];
            int fh = FRAMES[bank][1];
            chunks.add(png(2 * fw, 3 * fh, figure(2 * fw, 3 * fh, fh, fw, 2 * fh), grey, true));
        }
        chunks.add(new byte[0]);
        chunks.add(new byte[0]);
        byte[] spark = new byte[16 * 16];
        rect(spark, 16, 4, 4, 8, 8, 1);
        chunks.add(png(16, 16, spark, new int[]{0, 0xffff60, 0, 0}, true));

        // entries is told there are 36 packed entries, so the reader can tell palettes from PNGs.
        List<byte[]> all = new ArrayList<>(packed);
        all.addAll(chunks);
        return entries(packed.size(), all);
    }

    /**
     * The container /ojp and /ojm share: three skipped bytes, the entry count, the packed count
     * (skipped in /ojm), two-byte sizes, then each entry after one skipped byte.
     */
    static byte[] entries(int packedCount, List<byte[]> all) {
        // Counts are single bytes and sizes two bytes, so more than 255 entries or an entry over
        // 65535 bytes would not fit; an 18-byte palette entry writes 0x00 0x12. images() passes 53
        // entries here and maps() passes 3.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[3]);
        out.write(all.size());
        out.write(packedCount);
        for (byte[] entry : all) {
            out.write(entry.length >> 8);
            out.write(entry.length);
        }
        for (byte[] entry : all) {
            out.write(0);
            out.writeBytes(entry);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- objects (/oje)

    /** Battle figure banks: frame width and height. */
    static final int[][] FRAMES = {{16, 16}, {16, 16}, {16, 16}, {24, 20}, {32, 24}, {40, 28}};

    /** Sprite bytes: the top two bits pick tile, second sheet, mirrored tile or label/shape. */
    static final int TILE = 0, SHEET = 64, LABEL = 192;
    /** Dialog icon bytes: the top two bits pick second sheet, walking sheet, tile or none. */
    static final int ICON_SHEET = 0, ICON_WALK = 64, ICON_TILE = 128, NO_ICON = 192;
    /** Object flags. */
    static final int SPRITE = 2, HIDDEN = 8, HIDE_DONE = 32, TWO_PHASES = 64;

    /**
     * Both lists fill while objects() runs and are never cleared, so a second objects() call in
     * the same run would write every record twice.
     */
    static List<int[]> triggers = new ArrayList<>();
    static List<int[]> objectList = new ArrayList<>();

    static void trigger(int stage, int col, int row, int width, int height, int... links) {
        // t[3] packs width and height as four-bit halves, so trigger(1, 9, 12, 3, 1, 10) stores
        // 0x31. The stage in t[0] is written once per group header, not with each trigger.
        int[] t = new int[5 + links.length];
        t[0] = stage;
        t[1] = col;
        t[2] = row;
        t[3] = width << 4 | height;
        t[4] = links.length;
        System.arraycopy(links, 0, t, 5, links.length);
        triggers.add(t);
    }

    /** An object record: stage, id, type, flags, then sprite, column and row if sprite >= 0, then payload. */
    static void shown(int stage, int id, int type, int flags, int sprite, int col, int row, int... payload) {
        // id & 0xff turns the global record's id -13 into 243.
        List<Integer> record = new ArrayList<>();
        record.add(stage);
        record.add(id & 0xff);
        record.add(type);
        // A record with a sprite gets the SPRITE flag whatever flags the caller passed.
        record.add(sprite >= 0 ? flags | SPRITE : flags);
        if (sprite >= 0) {
            record.add(sprite);
            // The position goes out as row then column, the reverse of the parameter order.
            record.add(row);
            record.add(col);
        }
        for (int value : payload) {
            record.add(value);
        }
        objectList.add(record.stream().mapToInt(Integer::intValue).toArray());
    }

    static void object(int stage, int id, int type, int flags, int... payload) {
        // Without a sprite the record carries no position bytes, so the payload follows the flags
        // directly.
        shown(stage, id, type, flags, -1, 0, 0, payload);
    }

    static void dialog(int stage, int id, int flags, int icon, int text) {
        // A dialog is type 2 with a two-byte payload: the icon byte, then the text id, such as 64
        // to 69 in the village.
        object(stage, id, 2, flags, icon, text);
    }

    static byte[] objects() {
        // Stage 1, the village: scene 0 and its dialogs, then the village's objects.
        object(1, 0, 16, HIDE_DONE, 0);
        dialog(1, 1, 0, ICON_WALK, 64);
        dialog(1, 2, 0, ICON_SHEET | 1, 65);
        dialog(1, 3, 0, ICON_TILE | 20, 66);
        dialog(1, 4, 0, NO_ICON, 67);
        dialog(1, 5, 0, ICON_WALK, 68);
        shown(1, 6, 2, 0, TILE | 20, 4, 4, ICON_TILE | 20, 69);
        shown(1, 7, 5, HIDE_DONE, TILE | 21, 11, 3, 2, 2, 5, 0, 99);
        shown(1, 8, 15, 0, TILE | 22, 2, 9, 8, 0, 1, 3, 4, 9, 10, 19, 33);
        shown(1, 9, 12, 0, TILE | 23, 13, 9);
        object(1, 10, 3, 0, 4, 5, 1, 1, 2);
        object(1, 11, 4, 0, 0x11, 0, 3);
        shown(1, 13, 19, 0, TILE | 24, 2, 2, 0x09, 1, 14);
        // Object 14 starts HIDDEN; object 13's payload ends with 14, and VillageTest expects
        // reaching object 13 to show it.
        object(1, 14, 5, HIDDEN | HIDE_DONE, 1, 1, 6);
        object(1, 15, 21, 0, 16);
        shown(1, 16, 5, HIDE_DONE, TILE | 21, 13, 1, 1, 10, 99);
        shown(1, 17, 7, 0, LABEL | 10, 9, 6);
        shown(1, 18, 7, 0, LABEL, 4, 12);
        trigger(1, 4, 4, 0, 0, 6);
        trigger(1, 11, 3, 0, 0, 7);
        trigger(1, 2, 9, 0, 0, 8);
        trigger(1, 13, 9, 0, 0, 9);
        trigger(1, 9, 12, 3, 1, 10);
        // Column 15, rows 7 and 8, are the path tiles at the village's right edge; this trigger
        // leads to object 11.
        trigger(1, 15, 7, 0, 1, 11);
        trigger(1, 2, 2, 0, 0, 13);
        trigger(1, 7, 1, 0, 0, 14);
        trigger(1, 13, 1, 0, 0, 16);
        trigger(1, 9, 6, 1, 0, 17);
        trigger(1, 4, 12, 2, 1, 18);

        // Stage 3, the forest.
        object(3, 0, 16, HIDE_DONE, 4);
        dialog(3, 1, 0, ICON_SHEET | 1, 70);
        dialog(3, 2, 0, ICON_WALK, 71);
        dialog(3, 3, 0, NO_ICON, 72);
        shown(3, 4, 3, TWO_PHASES | HIDE_DONE, SHEET | 2, 20, 4, 5, 20, 1, 1, 35);
        object(3, 5, 4, 0, 0x02, 0, 0);
        object(3, 6, 4, 0, 0x13, 1, 1);
        object(3, 7, 16, HIDE_DONE, 1);
        object(3, 8, 16, HIDE_DONE, 2);
        object(3, 9, 16, HIDE_DONE, 3);
        object(3, 10, 16, HIDE_DONE, 5);
        dialog(3, 11, HIDE_DONE, ICON_SHEET | 1, 73);
        object(3, 12, 17, 0, 74);
        object(3, 13, 16, HIDE_DONE, 6);
        shown(3, 14, 7, 0, TILE | 25, 7, 14);
        object(3, 15, 16, HIDE_DONE, 7);
        dialog(3, 16, HIDDEN | HIDE_DONE, ICON_SHEET | 1, 75);
        object(3, 17, 16, HIDE_DONE, 8);
        object(3, 18, 16, HIDE_DONE, 9);
        object(3, 19, 20, 0);
        object(3, 20, 3, 0, 6, 8, 0);
        shown(3, 36, 7, 0, TILE | 26, 6, 10);
        dialog(3, 38, HIDDEN | HIDE_DONE, NO_ICON, 76);
        // The forest's left edge is path at column 0, rows 8 to 10, and this trigger sits on that
        // column.
        trigger(3, 0, 8, 0, 2, 6);
        trigger(3, 16, 3, 0, 3, 0);
        trigger(3, 20, 4, 0, 0, 4);
        trigger(3, 10, 3, 0, 0, 7);
        trigger(3, 6, 3, 0, 0, 8);
        trigger(3, 12, 6, 0, 0, 9);
        trigger(3, 14, 12, 0, 0, 10);
        trigger(3, 8, 12, 0, 0, 13);
        trigger(3, 7, 14, 0, 0, 14);
        trigger(3, 4, 10, 0, 0, 15);
        // One cell can link several objects, here 36 and then 38, the second of which starts
        // hidden.
        trigger(3, 6, 10, 0, 0, 36, 38);
        // Links are written in the given order, 18 before 17.
        trigger(3, 21, 16, 0, 0, 18, 17);
        trigger(3, 12, 17, 0, 0, 19);
        trigger(3, 15, 14, 2, 1, 20);
        trigger(3, 1, 18, 0, 0, 5);

        // Stage 0, the hint map: ten hint tiles, two of them with a hint.
        object(0, 0, 5, HIDE_DONE, 1, 1, 30);
        object(0, 1, 4, 0, 0x01, 1, 3);
        for (int id = 2; id <= 9; id++) {
            object(0, id, 7, 0);
        }

        // Global: the battle that item 33 starts from the status screen.
        object(GLOBAL, -13, 3, 0, 6, 8, 0);

        // Trigger table: three zero bytes and a two-byte count (26 here). Each group of triggers
        // on one stage gets a stage byte and a count, (1, 11) then (3, 15), and each trigger
        // follows without its stage. A stage that came back later would start a second group.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[3]);
        out.write(triggers.size() >> 8);
        out.write(triggers.size());
        int groupStage = -1;
        for (int i = 0; i < triggers.size(); i++) {
            int[] t = triggers.get(i);
            if (t[0] != groupStage) {
                groupStage = t[0];
                int count = 0;
                for (int j = i; j < triggers.size() && triggers.get(j)[0] == groupStage; j++) {
                    count++;
                }
                out.write(groupStage);
                out.write(count);
            }
            for (int k = 1; k < t.length; k++) {
                out.write(t[k]);
            }
        }

        // Area records by stage: map, bounds in tiles, underlay (255: the map's base tile).
        int[][] areas = {{2, 0, 0, 7, 17, 255}, {0, 0, 0, 15, 15, 255}, {0, 0, 0, 15, 15, 255}, {1, 0, 0, 23, 19, 255}};
        out.write(areas.length);
        for (int[] area : areas) {
            for (int value : area) {
                out.write(value);
            }
        }
        // Spawns: facing << 5 | area, stage, column, row.
        int[][] spawns = {{0 << 5 | 0, 1, 7, 6}, {1 << 5 | 1, 1, 13, 7}, {2 << 5 | 0, 3, 1, 8}, {3 << 5 | 1, 3, 4, 16}, {3 << 5 | 0, 0, 4, 14}};
        out.write(spawns.length);
        for (int[] spawn : spawns) {
            for (int value : spawn) {
                out.write(value);
            }
        }
        // Cell events on arrival: area, stage, then the objects queued in order.
        int[][] cells = {{0, 1, 15, 0}, {0, 3, 11, 12}};
        // Each cell record is preceded by its own length, 4 for both here; {0, 3, 11, 12} queues
        // objects 11 and 12 on reaching the forest.
        out.write(cells.length);
        for (int[] cell : cells) {
            out.write(cell.length);
            for (int value : cell) {
                out.write(value);
            }
        }
        // Each item gets its name text id 100 + i in two bytes, then its price as price / 1024 and
        // price % 1024 / 4, read back as a * 1024 + b * 4, so 1300 becomes 1 and 69. A price that
        // is not a multiple of 4 would lose the remainder; every price here is a multiple of 4.
        out.write(ITEMS.length);
        for (int i = 0; i < ITEMS.length; i++) {
            int price = ITEMS[i][2];
            out.write((100 + i) >> 8);
            out.write(100 + i);
            out.write(price / 1024);
            out.write(price % 1024 / 4);
            // Flag byte as in the ITEMS note: 28 has bit 4 and owner bits 3, a 30 percent restore
            // for anyone, while 193 has bit 7 and stat 2, a raise of 1 * 256 + 244 = 500.
            out.write(ITEMS[i][0]);
            out.write(ITEMS[i][1]);
        }
        out.write(FRAMES.length);
        for (int[] frame : FRAMES) {
            out.write(frame[0]);
            out.write(frame[1]);
        }
        // Monsters: name text, category * 100 + level, bank << 10 | palette.
        int[][] monsters = {{10, 0, 28}, {13, 1, 32}, {10, 2, 3}, {10, 3, 4}, {8, 4, 5}, {112, 5, 7}, {209, 4, 6}};
        out.write(monsters.length);
        for (int i = 0; i < monsters.length; i++) {
            int image = monsters[i][1] << 10 | monsters[i][2];
            out.write(0);
            out.write(140 + i);
            out.write(monsters[i][0]);
            out.write(image >> 8);
            out.write(image);
        }

        // Object table: a two-byte count, then a stage byte and count at each change of stage, and
        // a start id and run length at each break in consecutive ids, then the record from its
        // type on. Stage 1 has ids 0 to 11 and 13 to 18, giving runs (0, 12) and (13, 6); stage 3
        // gives (0, 21), (36, 1) and (38, 1).
        out.write(objectList.size() >> 8);
        out.write(objectList.size());
        for (int i = 0; i < objectList.size(); i++) {
            int[] o = objectList.get(i);
            if (i == 0 || objectList.get(i - 1)[0] != o[0]) {
                int count = 0;
                for (int j = i; j < objectList.size() && objectList.get(j)[0] == o[0]; j++) {
                    count++;
                }
                out.write(o[0]);
                out.write(count);
            }
            if (i == 0 || objectList.get(i - 1)[0] != o[0] || objectList.get(i - 1)[1] + 1 != o[1]) {
                int count = 1;
                for (int j = i + 1; j < objectList.size() && objectList.get(j)[0] == o[0] && objectList.get(j)[1] == o[1] + count; j++) {
                    count++;
                }
                out.write(o[1]);
                out.write(count);
            }
            for (int k = 2; k < o.length; k++) {
                out.write(o[k]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Items by slot: flags, amount, price. Flags: bit 7 a permanent raise of the stat in bits 5-6
     * by (bits 0-4) * 256 + amount; else bits 2-3 the owner (3 anyone), bit 4 a restore of amount
     * percent, or without it equipment for the slot in bits 5-6.
     */
    static final int[][] ITEMS = {
        {28, 30, 100}, {28, 60, 200}, {28, 100, 400}, {60, 30, 120}, {60, 60, 240}, {60, 100, 480},
        {76, 10, 600}, {76, 20, 900}, {76, 30, 1200},
        {44, 5, 300}, {44, 8, 500}, {44, 12, 800}, {44, 15, 1000}, {44, 18, 1300}, {44, 22, 1600},
        {44, 26, 2000}, {32, 30, 2400}, {36, 30, 2400},
        {0, 5, 0},
        {12, 10, 500}, {12, 14, 700}, {12, 18, 900}, {12, 22, 1100}, {12, 26, 1400}, {12, 30, 1700},
        {12, 35, 2000}, {12, 40, 2400}, {12, 45, 2800}, {12, 50, 3200},
        {193, 244, 0}, {193, 44, 1000}, {225, 44, 1000}, {128, 200, 800}, {12, 0, 200},
        {160, 200, 800}, {193, 244, 1500}, {226, 0, 1500}};

    // ---------------------------------------------------------------- maps (/ojm)

    static byte[] map(String[] rows, int baseTile, int... walkable) {
        // Header: width and height in tiles as single bytes, three zero bytes, the base tile, then
        // the count and list of walkable tiles. Next come two zero bytes and a zero, then one tile
        // byte per cell, row by row. Every row must be as long as the first, and a character
        // missing from LEGEND gives index -1 and throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(rows[0].length());
        out.write(rows.length);
        out.writeBytes(new byte[3]);
        out.write(baseTile);
        out.write(walkable.length);
        for (int tile : walkable) {
            out.write(tile);
        }
        out.writeBytes(new byte[2]);
        out.write(0);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                out.write(LEGEND_TILES[LEGEND.indexOf(c)]);
            }
        }
        return out.toByteArray();
    }

    /** Map legend: . grass, , path, : floor, T tree, # wall, ~ water, " tall grass. */
    static final String LEGEND = ".,:T#~\"";
    /**
     * Same positions as LEGEND, so '~' at index 5 becomes tile 6.
     */
    static final int[] LEGEND_TILES = {0, 1, 2, 4, 5, 6, 7};

    static byte[] maps() {
        // Base tile grass; walkable tiles are grass, path, floor and tall grass, so trees, wall
        // and water block.
        byte[] village = map(new String[]{
            "TTTTTTTTTTTTTTTT",
            "T..............T",
            "T..............T",
            "T..#####.......T",
            "T..............T",
            "T..............T",
            "T..............T",
            "T,,,,,,,,,,,,,,,",
            "T..............,",
            "T..............T",
            "T..............T",
            "T..............T",
            "T........\"\"\"\"..T",
            "T........\"\"\"\"..T",
            "T..............T",
            "TTTTTTTTTTTTTTTT"}, 0, 0, 1, 2, 7);
        // Walkable tiles are grass, path and tall grass; the path runs in from column 0 along row
        // 8.
        byte[] forest = map(new String[]{
            "TTTTTTTTTTTTTTTTTTTTTTTT",
            "T......................T",
            "T......................T",
            "T......................T",
            "T......................T",
            "T......................T",
            "T......................T",
            "T......................T",
            ",,,,,,,,,,,,,,,,.......T",
            ",......................T",
            ",......................T",
            "T......................T",
            "T......................T",
            "T......................T",
            "T..............\"\"\"\"....T",
            "T..............\"\"\"\"....T",
            "T......................T",
            "T......................T",
            "T......................T",
            "TTTTTTTTTTTTTTTTTTTTTTTT"}, 0, 0, 1, 7);
        // All floor except path at column 3 of row 16 and column 6 of row 17; it is the third map,
        // index 2.
        String[] hintRows = new String[18];
        for (int row = 0; row < 18; row++) {
            hintRows[row] = "::::::::";
        }
        hintRows[16] = ":::,::::";
        hintRows[17] = "::::::,:";
        byte[] hint = map(hintRows, 2, 1, 2);
        // Maps carry no palettes, so the packed count is 0.
        return entries(0, java.util.Arrays.asList(village, forest, hint));
    }

    // ---------------------------------------------------------------- texts (/ojd)

    static List<Object[]> textList = new ArrayList<>();

    static void text(int owner, int id, String... strings) {
        // The strings get consecutive ids from id, each tagged with the owner, so six strings from
        // 64 cover 64 to 69.
        for (int i = 0; i < strings.length; i++) {
            textList.add(new Object[]{owner, id + i, strings[i]});
        }
    }

    static byte[] texts() {
        text(1, 64,
            "村长：孩子，你终于醒了。昨夜山里来了一伙强人。",
            "师兄：师父让我们下山看看，别怕。",
            "村口的老树下，有人看见黑影。",
            "……风声越来越紧了。",
            "慕容天：好，我这就去林子里看看！",
            "村民：前面的店里能买到丹药。草丛里常有山贼出没，小心行事。拉一拉村边的机关，也许有好东西。");
        text(3, 70,
            "师兄：小心，他们人多！",
            "慕容天：看我的！",
            "一阵烟雾散去，强人不见了踪影。",
            "师兄：师弟，我来帮你一把！",
            "密林深处黑风寨",
            "师兄：我去引开他们，你先走！",
            "石门开了，前面有路。");
        text(GLOBAL, 0,
            "山村剑影",
            "操作说明：方向键行走，5键确认，9键返回。在地图上按9键查看人物状态和物品，按左软键打开菜单，可以保存进度。遇到村民会对话，碰到宝箱会得到物品。草丛里会遇到敌人，战斗时左右键选择攻击、绝技、物品和逃跑，上下键换人。1键和3键可以直接使用丹药。",
            "山村工作室\n版本 1.0\n仅供学习交流",
            "通关记录密码：");
        text(GLOBAL, 10, "村口");
        String[] items = {
            "恢复三成生命/n小还丹", "恢复六成生命/n大还丹", "恢复全部生命/n九转丹",
            "恢复三成气力/n清心散", "恢复六成气力/n凝神散", "恢复全部气力/n归元散",
            "绝技威力加一成/n玉佩", "绝技威力加两成/n香囊", "绝技威力加三成/n护身符",
            "防御加五/n布衣", "防御加八/n皮甲", "防御加十二/n锦袍", "防御加十五/n铁甲",
            "防御加十八/n银甲", "防御加二十二/n金丝甲", "防御加二十六/n宝衣",
            "慕容天专用/n天蚕衣", "师兄专用/n道袍", "慕容天的佩剑/n青锋剑",
            "攻击加十/n铁剑", "攻击加十四/n钢刀", "攻击加十八/n长枪", "攻击加二十二/n短剑",
            "攻击加二十六/n铜锤", "攻击加三十/n飞刀", "攻击加三十五/n宝剑", "攻击加四十/n银枪",
            "攻击加四十五/n金刀", "攻击加五十/n神剑",
            "生命上限加五百/n旧玉坠", "生命上限加三百/n铜钱串", "气力上限加三百/n古书",
            "生命加二百/n灵芝", "向青蛇下战书/n战书", "气力加二百/n雪莲",
            "生命上限加五百/n兽牙", "气力上限加五百一十二/n仙露"};
        // Item names take ids 100 to 136, the same 100 + i the item table writes; each string
        // holds two parts joined by /n.
        text(GLOBAL, 100, items);
        // Ids 140 to 146 are the seven names the monster table points at as 140 + i.
        text(GLOBAL, 140, "慕容天", "大师兄", "村长", "神秘人", "山贼", "黑风寨主", "青蛇");
        String[] credits = {
            "山村剑影", "", "策划  山村工作室", "程序  山村工作室", "美术  山村工作室", "音乐  山村工作室",
            "测试  山村工作室", "", "感谢游玩", "", "", "",
            "黑风寨散了。", "山村又安静下来。", "师兄回到了师父身边，", "慕容天站在湖边，", "望着远方的山。", "",
            "江湖路远，", "后会有期。", "", "", "", "", "", "", "", "", "", "", "全剧终"};
        text(GLOBAL, 202, credits);
        text(GLOBAL, 254, "MIDlet-Info-URL", "www.");
        text(GLOBAL, 335,
            "一剑三连击/n连环剑", "穿透敌阵/n破甲刺", "为同伴疗伤/n疗伤术",
            "剑气爆发/n剑气诀", "横扫千军/n横扫式", "致命一击/n绝命斩");

        // Text table: three zero bytes and a two-byte count, then an owner byte per string (240
        // for GLOBAL) and a length byte per string, then runs of consecutive ids, each with a
        // two-byte first id and a count.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[3]);
        out.write(textList.size() >> 8);
        out.write(textList.size());
        for (Object[] t : textList) {
            out.write((Integer) t[0]);
        }
        for (Object[] t : textList) {
            // Lengths count chars, not bytes; each char later takes two bytes, and a string over
            // 255 chars would not fit in the byte.
            out.write(((String) t[2]).length());
        }
        for (int i = 0; i < textList.size(); i++) {
            int first = (Integer) textList.get(i)[1];
            int count = 1;
            // Runs follow ids only, not owners: the village's 64 to 69 and the forest's 70 to 76
            // form one run of 13, while GLOBAL 0 starts a new one; a run stops at 255 entries.
            while (i + count < textList.size() && (Integer) textList.get(i + count)[1] == first + count && count < 255) {
                count++;
            }
            out.write(first >> 8);
            out.write(first);
            out.write(count);
            for (int j = i; j < i + count; j++) {
                for (char c : ((String) textList.get(j)[2]).toCharArray()) {
                    // Each char goes out low byte then high byte, each XORed with 0x80, so 'A'
                    // (0x0041) becomes 0xC1 0x80.
                    out.write((c & 0xff) ^ 0x80);
                    out.write((c >> 8) ^ 0x80);
                }
            }
            // Skips the rest of the run, so the loop's own increment lands on the next run's first
            // string.
            i += count - 1;
        }
        return out.toByteArray();
    }
}
